/*
 * Keeps the service provider certificate and its key as two PEM files in conf/saml, inside the
 * folder that SDDataManager derives from user.dir. generateCertificate makes a fresh pair and
 * overwrites both files. checkForCertificateExists reads the certificate text back,
 * getCertificateAttributes parses such text, writeCertToFile copies the stored file elsewhere, and
 * clearSPCertificate removes both files. Paths are resolved on every call, so a change to user.dir
 * moves them.
 */
package com.calvodex.servicedesk.authentication.saml.util;

import com.adventnet.servicedesk.server.utils.SDDataManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONObject;

/**
 * The SAML service provider certificate, stored in PEM form with its private key under
 * conf/saml of the installation.
 */
public final class SDPSamlUtil {

    private static final SDPSamlUtil INSTANCE = new SDPSamlUtil();
    /**
     * Both files live in the same conf/saml folder: generateCertificate writes them as a pair and
     * clearSPCertificate deletes both.
     */
    private static final String CERTIFICATE = "sp_certificate.pem";
    private static final String PRIVATE_KEY = "sp_private_key.pem";

    private SDPSamlUtil() {
    }

    public static SDPSamlUtil getInstance() {
        return INSTANCE;
    }

    private static Path samlFile(final String name) {
        return Paths.get(SDDataManager.getInstance().getConfDir(), "saml", name);
    }

    /** The stored certificate's content, or null when none is stored. */
    public String checkForCertificateExists(final String detail) throws IOException {
        // Files.readString decodes the whole file as UTF-8.
        final Path certificate = samlFile(CERTIFICATE);
        return Files.exists(certificate) ? Files.readString(certificate) : null;
    }

    /** The certificate's attributes: sigAlgName. */
    public JSONObject getCertificateAttributes(final String certificateContent) throws Exception {
        // The PEM text is ASCII, so US_ASCII bytes are enough. Text that is not a certificate
        // makes generateCertificate throw a CertificateException.
        final X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(certificateContent.getBytes(StandardCharsets.US_ASCII)));
        // For a certificate made by generateCertificate below, this value is SHA256withRSA.
        return new JSONObject().put("sigAlgName", certificate.getSigAlgName());
    }

    public void clearSPCertificate() throws IOException {
        // deleteIfExists makes clearing repeatable: a missing file is not an error, so calling
        // this with nothing stored succeeds.
        Files.deleteIfExists(samlFile(CERTIFICATE));
        Files.deleteIfExists(samlFile(PRIVATE_KEY));
    }

    /** Stores a new RSA key pair and its self-signed certificate, signed SHA256withRSA. */
    public void generateCertificate() throws Exception {
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        final KeyPair keyPair = generator.generateKeyPair();
        final X500Name subject = new X500Name("CN=ServiceDesk SAML Service Provider");
        final Instant now = Instant.now();
        // The serial number is the current time in milliseconds, and subject and issuer are the
        // same name, which makes the certificate self-signed. It is valid from now for 3650 days.
        final X509CertificateHolder certificate = new JcaX509v3CertificateBuilder(subject, BigInteger.valueOf(now.toEpochMilli()),
                Date.from(now), Date.from(now.plus(3650, ChronoUnit.DAYS)), subject, keyPair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate()));
        // Creates conf/saml when it is missing, before either file is written.
        Files.createDirectories(samlFile(CERTIFICATE).getParent());
        // newBufferedWriter truncates an existing file by default, so both PEM files are
        // overwritten.
        writePem(samlFile(CERTIFICATE), certificate);
        writePem(samlFile(PRIVATE_KEY), keyPair.getPrivate());
    }

    /** Writes the stored certificate to the file, making its folder when missing. */
    public void writeCertToFile(final String filePath) throws IOException {
        final Path target = Paths.get(filePath);
        // This requires filePath to have a folder part: for a bare file name getParent is null,
        // and createDirectories cannot take null.
        Files.createDirectories(target.getParent());
        // Throws NoSuchFileException when no certificate is stored; an existing target is
        // replaced.
        Files.copy(samlFile(CERTIFICATE), target, StandardCopyOption.REPLACE_EXISTING);
    }

    private static void writePem(final Path file, final Object object) throws IOException {
        // Closing the PEM writer also closes the file writer beneath it, which flushes the PEM
        // text to disk.
        try (JcaPEMWriter writer = new JcaPEMWriter(Files.newBufferedWriter(file))) {
            writer.writeObject(object);
        }
    }
}
