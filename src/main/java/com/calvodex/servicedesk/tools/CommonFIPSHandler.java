/*
 * Extends the framework's default FIPS handler with product-specific checks and file edits made
 * while switching an installation to FIPS mode. init refuses cold-started, unfinished, migrating
 * or running servers and asks the operator for consent before the base initialisation runs.
 * preHandle validates the database connection settings, the HTTPS setup, any integrated UEM build
 * and any remote servers, and converts a PKCS12 server keystore to JKS. configureJRE and
 * configureDB add the wrapper and read-only-user changes to the base steps, and postHandle writes
 * the HA touch file, regenerates the SAML certificate and patches the run script. Fatal problems
 * go through showMessage, which prints a framed message and throws a RuntimeException to stop the
 * run, while warnings print and continue.
 */
package com.calvodex.servicedesk.tools;

import com.adventnet.db.adapter.postgres.PostgresDBAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.authentication.saml.util.SDPSamlUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.framework.utils.crypto.EnDecryptAES256Impl;
import com.zoho.mickey.fips.DefaultFIPSHandler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CommonFIPSHandler extends DefaultFIPSHandler {

    private static final Logger LOGGER = Logger.getLogger(CommonFIPSHandler.class.getName());

    /**
     * Attribute names read from and written to the https Connector element of server.xml, reused
     * as keys in the map that readServerXMLFile returns.
     */
    private static final String KEYSTORE_FILE = "keystoreFile";
    private static final String KEYSTORE_PASS = "keystorePass";

    private static final String KEYSTORE_TYPE = "keystoreType";
    /**
     * File name of the UEM keystore, matched against the FILENAME column of CustomTrustStore and
     * used as the last path segment of the keystore loaded from conf/ssl.
     */
    private static final String UEM_KEYSTORE = "DCAPIChannel.keystore";

    private static final String PRODUCT_NAME;
    /**
     * Edition flags set once by the static initialiser; isMSPOrSCP is true exactly when isMSP or
     * isSCP is, and an unrecognised product name leaves all of them false, which selects the
     * default backup link and the per-helpdesk keystore path.
     */
    private static boolean isAssetBuild;
    private static boolean isMSPOrSCP;
    private static boolean isMSP;
    private static boolean isSCP;

    static {
        // Runs at class load, before any instance method, so the flags are ready for
        // getUserConsent and checkIfUEMIsCompatible; the edition comes from the product name the
        // Wield instance reports after validateInvoke against the installation root.
        final Wield wield = Wield.getInstance();
        final String homeDir = SDDataManager.getInstance().getRootDir();
        wield.validateInvoke("License Agreement", homeDir, false, "lib", true);
        PRODUCT_NAME = wield.getProductName();
        switch (PRODUCT_NAME) {
            case "AdventNet CalvoDex ServiceDesk Plus - MSP":
                isMSPOrSCP = true;
                isMSP = true;
                break;
            case "AdventNet CalvoDex SupportCenter Plus":
                isMSPOrSCP = true;
                isSCP = true;
                break;
            case "AdventNet CalvoDex AssetExplorer":
                isAssetBuild = true;
                break;
            default:
                break;
        }
    }

    @Override
    public void init(final boolean isColdStart) throws Exception {
        // showErrorMessage throws, so a cold start stops here before the server status query or
        // the consent prompt runs.
        if (isColdStart) {
            final String errorMsg = "FIPS not supported in Cold Start.";
            final String solution = "Start and stop the application once before running the FIPS script.";
            showErrorMessage(errorMsg, solution);
        }
        // The status check comes before the prompt, so an operator is not asked for consent on a
        // server in a blocked state; like the consent check, it aborts by throwing from
        // showMessage.
        validateServerStatus();
        // A refusal or an unreadable answer is shown with isExit true, which throws and ends the
        // run before the base initialisation.
        if (!this.getUserConsent()) {
            showMessage("User has not given consent to proceed with FIPS Configuration", null, "INFO", true);
        }
        try {
            // Base initialisation runs first; the three modules are loaded only if it returns
            // normally.
            super.init(isColdStart);
            PersistenceInitializer.loadModule("Authorization");
            PersistenceInitializer.loadModule("Asset");
            PersistenceInitializer.loadModule("CustomView");
        } catch (Exception e) {
            Throwable cause = e;
            // Walks the cause chain to the first SSLHandshakeException; cause ends up null when
            // there is none, which makes the Optional empty.
            while (cause != null && !(cause instanceof SSLHandshakeException)) {
                cause = cause.getCause();
            }
            final Optional<Throwable> sslException = Optional.ofNullable(cause);
            if (sslException.isPresent()) {
                // Two known handshake messages get a targeted explanation; because
                // showErrorMessage throws, for these its RuntimeException replaces e, while any
                // other failure reaches the rethrow of the original exception.
                if (sslException.get().getMessage().contains("PKIX path building failed")) {
                    final String errorMsg = "PKIX Path Building Failed due to Untrusted Certificate. ";
                    final String solution = "Kindly install a Valid SSL Certificate in the Database (or) Manually add the untrusted certificate to application's truststore ( Refer : https://help.product.example/configurations/general/generate-self-signed-certificate.html )  ";
                    showErrorMessage(errorMsg, solution);
                } else if (sslException.get().getMessage().contains("Failed to validate the server name")) {
                    final String errorMsg = "Failed to validate the server name in SSL Handshake. ";
                    final String solution = "Kindly configure a hostname which is compliant with subject alternative name of the SSL certificate presented by database server";
                    showErrorMessage( errorMsg, solution);
                }
            }
            throw e;
        }

        String dbName = PersistenceInitializer.getConfigurationValue("DBName");

        // Only a bundled PostgreSQL passes this check; other database names such as mssql skip it.
        if (dbName.equalsIgnoreCase("postgres") && !RelationalAPI.getInstance().getDBAdapter().isBundledDB()) {
            final String errorMsg = "FIPS not supported with External PostgreSQL";
            final String solution = "Please migrate the application DB to SQL Server or bundled PostgreSQL for FIPS mode. Admin Guide : https://help.product.example/database-migration-tool ";
            showErrorMessage(errorMsg, solution);
        }

    }

    @Override
    public void configureJRE() {
        super.configureJRE();
        // Runs after the base JRE configuration; a failure in either step of updateWrapperConfig
        // becomes a RuntimeException through logAndThrowException.
        updateWrapperConfig();
    }

    private void updateWrapperConfig() {
        try {
            // Files.copy without REPLACE_EXISTING fails with FileAlreadyExistsException when conf
            // already holds common_fips_wrapper.conf, so a second run stops here before
            // wrapper.conf is touched again.
            Files.copy(Paths.get(serverHome+File.separator+"tools/fips/conf/common_fips_wrapper.conf"),
                    Paths.get(serverHome+File.separator+"conf/common_fips_wrapper.conf"));
        } catch (Exception e) {
            logAndThrowException(e, "Error while copying common_fips_wrapper.conf");
        }

        Path file = Paths.get(serverHome, "conf", "wrapper.conf");
        // The leading newline keeps the include directive off the end of an unterminated last
        // line; the line is appended without checking whether wrapper.conf already contains it.
        String lineToAppend = "\n#include ../conf/common_fips_wrapper.conf";
        try {
            Files.write(file, lineToAppend.getBytes(), StandardOpenOption.APPEND);
            logAndPrintMessage("Appended the line to include common_fips_wrapper.conf in wrapper.conf", Level.INFO);
        } catch (Exception e) {
            logAndThrowException(e, "Error while updating wrapper.conf");
        }
    }

    /**
     * Called from postHandle; regenerates the SAML service provider certificate unless it is
     * missing or already signed with SHA256withRSA.
     */
    public void handleSamlCertMigration() {
        LOGGER.log(Level.INFO,"handleSamlCertMigration: enter");
        try {
            SDPSamlUtil samlUtil = SDPSamlUtil.getInstance();
            String samlCert  = samlUtil.checkForCertificateExists("getCertificateContent");
            // Null or empty certificate content means no service provider certificate is set up,
            // so there is nothing to migrate.
            if (samlCert == null || samlCert.isEmpty()) {
                LOGGER.log(Level.INFO, "handleSamlCertMigration: SAML certificate is not present. Hence returning...");
                return;
            }
            JSONObject certAttributes = samlUtil.getCertificateAttributes(samlCert);
            String sigAlgName = certAttributes.getString("sigAlgName");
            // Only a certificate signed with SHA256withRSA is kept; any other algorithm name, for
            // example SHA1withRSA, leads to regeneration.
            if ("SHA256withRSA".equals(sigAlgName)) {
                LOGGER.log(Level.INFO, "handleSamlCertMigration: SAML algorithm is already in SHA256. Hence returning...");
                return;
            }

            LOGGER.log(Level.INFO, "handleSamlCertMigration: SAML cert is present with algorithm: " + sigAlgName);
            // The steps run in the order clear, generate, write; the new certificate is exported
            // to conf/SamlCertUpgrade under the working directory's parent, so it can be uploaded
            // to the identity provider.
            samlUtil.clearSPCertificate();
            LOGGER.log(Level.INFO, "handleSamlCertMigration: Cleared old saml certificate");
            samlUtil.generateCertificate();
            LOGGER.log(Level.INFO, "handleSamlCertMigration: Generated new saml certificate");
            String filePath = System.getProperty("user.dir") + File.separator + ".." + File.separator + "conf" + File.separator + "SamlCertUpgrade" + File.separator + "sdp_public_new.cer";
            samlUtil.writeCertToFile(filePath);
            LOGGER.log(Level.INFO, "handleSamlCertMigration: wrote SAML certificate in " + filePath);
            String message = "SAML Service Provider certificate algorithm has been updated. SAML login/logout functionality may be affected.\n\n" +
                    "Upload the certificate from " + filePath + " to your Identity Provider to restore SAML functionality.";
            // isExit is false, so the run continues after the warning.
            showMessage(message, null, "Warning", false);
        } catch (Exception e) {
            // Failures are only logged, so postHandle still goes on to update the run script.
            LOGGER.log(Level.SEVERE,"handleSamlCertMigration: Exception occurred: " + e.getMessage(), e);
        }
        LOGGER.log(Level.INFO,"handleSamlCertMigration: Completed. Returning...");
    }

    @Override
    public void preHandle() {
        super.preHandle();
        LOGGER.log(Level.INFO, "In Pre-handling method");
        String dbName = PersistenceInitializer.getConfigurationValue("DBName");
        // SQL Server URLs must contain both encrypt=true and trustservercertificate=false,
        // compared case-insensitively; a URL with encrypt=true alone still aborts.
        if ("mssql".equals(dbName)) {
            String dbUrl = dbProps.getProperty("url");
            // The URL is logged at FINE, which logAndPrintMessage never prints to the console.
            logAndPrintMessage(dbUrl, Level.FINE);
            if (!dbUrl.toLowerCase().contains("encrypt=true") || !dbUrl.toLowerCase().contains("trustservercertificate=false")) {
                final String error = "FIPS configuration failed. FIPS not supported for SQL server without SSL";
                final String solution = "Enable SSL in SQL SERVER and perform the FIPS configuration";
                showErrorMessage(error, solution);
            }
        } else if ("postgres".equals(dbName)) {
            String password = dbProps.getProperty("password");
            String username = dbProps.getProperty("username");
            // The main database user's password must have at least 16 characters: 15 aborts, 16
            // passes. The check reads the password property as held in dbProps.
            if (password.length() < 16) {
                showErrorMessage(
                        "Password of postgres database user " + username + " is less than 16 characters.",
                        "Update the password to be more than or equal to 16 characters using changeDBPassword to make it FIPS compatible and run the script again."
                );
            }
        }
        //check ssl cert entries
        try {
            // A showErrorMessage call inside this try throws a RuntimeException that the catch
            // below wraps again with the server.xml message.
            HashMap<String, String> serverXMLProperties = readServerXMLFile();
            // The HTTPS check must come first: without an https Connector the map has no
            // keystoreType entry, and the next get would return null.
            if(serverXMLProperties.get("isHTTPS").equals("false")) {
                final String error = "FIPS configuration script failed to execute. Application is not running in HTTPS mode";
                final String solution = "Enable HTTPS in Application and perform the FIPS configuration";
                showErrorMessage(error, solution);
            }
            // A pkcs12 keystore is converted to JKS and server.xml is pointed at the new file;
            // other keystore types are left as they are.
            if (serverXMLProperties.get(KEYSTORE_TYPE).equals("pkcs12")) {
                // The keystoreFile attribute is treated as relative to the installation root.
                String keystoreFilePath = SDDataManager.getInstance().getRootDir() + File.separator + serverXMLProperties.get(KEYSTORE_FILE);
                String newKeystoreFile = convertPFXtoJKS(keystoreFilePath, serverXMLProperties.get(KEYSTORE_PASS).toCharArray());
                updateServerXMLFile(newKeystoreFile, serverXMLProperties.get(KEYSTORE_PASS));
            }

            String deltaSyncKeystorePath = SDDataManager.getInstance().getRootDir() + File.separator + "conf" + File.separator + "calvodex.keystore";
            // Removes this keystore file under conf if it exists; a missing file is not an error.
            if(Files.deleteIfExists(Paths.get(deltaSyncKeystorePath))){
                logAndPrintMessage("Deleted existing calvodex.keystore file", Level.INFO);
            }

        } catch (Exception e) {
            logAndThrowException(e, "Error while reading server.xml file for SSL certificate entries!");
        }
        // Both checks query the database after the server.xml handling; the UEM check can abort
        // the run, while the remote-server check only prints.
        checkIfUEMIsCompatible();
        messageForRemoteServers();
    }

    public void postHandle() {
        try {
            // The touch file is written before the SAML migration; its failures arrive wrapped in
            // a RuntimeException and skip the SAML and run-script steps, while SAML failures are
            // swallowed inside handleSamlCertMigration.
            createTouchFileForHA();
            handleSamlCertMigration();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        // Called outside the try, since includeFipsChangesInRunScript reports its own failures as
        // a warning instead of throwing.
        includeFipsChangesInRunScript();
    }

    /**
     * Copies every alias of the PKCS12 file into a new JKS store at conf/sdp.keystore under the
     * installation root.
     */
    private String convertPFXtoJKS (String pfxFilePath,char [] password) throws Exception {
        logAndPrintMessage("Converting .pfx to .jks", Level.INFO);
        // The relative path, not the absolute one, is what ends up in the keystoreFile attribute
        // of server.xml.
        String jksFileRelativePath = "conf" + File.separator + "sdp.keystore";
        String jksFilePath = SDDataManager.getInstance().getRootDir() + File.separator + jksFileRelativePath;
        if(Files.deleteIfExists(Paths.get(jksFilePath))){
            logAndPrintMessage("Deleted existing sdp.keystore file", Level.INFO);
        }
        KeyStore pfxKeyStore = KeyStore.getInstance("PKCS12");

        try (FileInputStream fis = new FileInputStream(pfxFilePath)) {
            pfxKeyStore.load(fis, password);
        }

        KeyStore jksKeyStore = KeyStore.getInstance("JKS");
        // Loading with a null stream creates an empty JKS store.
        jksKeyStore.load(null, password);

        Enumeration<String> aliases = pfxKeyStore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();

            // The store password also serves as each key's password, both when reading the PKCS12
            // entry and when writing the JKS one.
            Key key = pfxKeyStore.getKey(alias, password);
            Certificate[] chain = pfxKeyStore.getCertificateChain(alias);

            // Private keys are copied with their certificate chain under the same alias; every
            // other alias is copied as a certificate entry.
            if (key instanceof PrivateKey) {
                jksKeyStore.setKeyEntry(alias, key, password, chain);
            } else { // Trusted Certificate
                jksKeyStore.setCertificateEntry(alias, pfxKeyStore.getCertificate(alias));
            }
        }

        try (FileOutputStream fos = new FileOutputStream(jksFilePath)) {
            jksKeyStore.store(fos, password);
        }
        return jksFileRelativePath;
    }

    /**
     * Always throws after logging, so a call to it ends the calling method.
     */
    private void logAndThrowException(Exception e,String errorMsg) {
        LOGGER.log(Level.SEVERE,errorMsg,e);
        throw new RuntimeException(errorMsg,e);
    }

    /**
     * FINE messages go only to the log; every other level is also printed to the console.
     */
    private void logAndPrintMessage(String message, Level level){
        LOGGER.log(level, message);
        if(!level.equals(Level.FINE)) {
            ConsoleOut.println(message);
        }
    }

    private void showErrorMessage(final String error,final String solution) {
        showMessage(error, solution, "Error", true);
    }

    /**
     * Prints a framed block such as "ERROR: <message>" followed by "SOLUTION: <solution>" when a
     * solution is given; with isExit true it ends by throwing a RuntimeException carrying the
     * message, which is how every fatal check in this class stops the run.
     */
    private void showMessage(final String message, final String solution, final String type, final boolean isExit){
        logAndPrintMessage("\n\n*******************************************", Level.INFO);
        logAndPrintMessage(type.toUpperCase() + ": " + message,Level.INFO);
        if (solution != null) {
            logAndPrintMessage("SOLUTION: " + solution, Level.INFO);
        }
        logAndPrintMessage("*******************************************\n", Level.INFO);
        if (isExit) {
            throw new RuntimeException("Exiting the configureFIPS script. Cause : " + message);
        }
    }

    /**
     * Returns isHTTPS as the string true or false, plus the three keystore attributes when an
     * https Connector exists.
     */
    private HashMap<String, String> readServerXMLFile() throws Exception {
        HashMap <String,String> serverXMLProperties = new HashMap<>();
        try {
            boolean isHTTPS = false;
            // The file name is appended to getConfDir without adding a separator.
            String serverXMLPath = SDDataManager.getInstance().getConfDir() + "server.xml";
            DocumentBuilder docBuilder = SecurityUtil.getDocumentBuilder();
            Document document = docBuilder.parse(new File(serverXMLPath));
            // The AES-256 implementation is installed before the keystore password attribute is
            // decrypted.
            CryptoUtil.setEnDecryptInstance(new EnDecryptAES256Impl());
            Element rootElement = document.getDocumentElement();
            NodeList connectorList = rootElement.getElementsByTagName("Connector");
            int i= 0;
            // Stops at the first Connector whose scheme is https, so only that connector's
            // attributes are returned; isHTTPS stays false when there is none.
            while (i<connectorList.getLength()){
                Element connectorElement = (Element) connectorList.item(i);
                if(connectorElement.getAttribute("scheme").equals("https")) {
                    isHTTPS = true;
                    serverXMLProperties.put(KEYSTORE_FILE, connectorElement.getAttribute(KEYSTORE_FILE));
                    // The password is kept encrypted in server.xml and decrypted here;
                    // updateServerXMLFile encrypts it again when writing.
                    serverXMLProperties.put(KEYSTORE_PASS, CryptoUtil.decrypt(connectorElement.getAttribute(KEYSTORE_PASS)));
                    serverXMLProperties.put(KEYSTORE_TYPE, connectorElement.getAttribute(KEYSTORE_TYPE));
                    break;
                }
                i++;
            }
            serverXMLProperties.put("isHTTPS", String.valueOf(isHTTPS));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred when reading server.xml file for SSL certificate entries! : {0}", e.getMessage());
            throw e;
        }
        return serverXMLProperties;
    }

    private void updateServerXMLFile(String keystorePath, String keystorePassword) throws Exception {
        String serverXMLPath = Paths.get(SDDataManager.getInstance().getConfDir(), "server.xml").toString();
        DocumentBuilder docBuilder = SecurityUtil.getDocumentBuilder();
        Document document = docBuilder.parse(new File(serverXMLPath));
        CryptoUtil.setEnDecryptInstance(new EnDecryptAES256Impl());
        Element rootElement = document.getDocumentElement();
        NodeList connectorList = rootElement.getElementsByTagName("Connector");
        // Unlike the reader, this loop rewrites every https Connector, giving each one the new
        // keystore path and the re-encrypted password.
        for (int i = 0; i < connectorList.getLength(); i++) {
            Element connectorElement = (Element) connectorList.item(i);
            if ("https".equals(connectorElement.getAttribute("scheme"))) {
                connectorElement.setAttribute(KEYSTORE_FILE, keystorePath);
                connectorElement.setAttribute(KEYSTORE_PASS, CryptoUtil.encrypt(keystorePassword));
                // After this removal the attribute no longer names pkcs12 for the JKS file written
                // by convertPFXtoJKS.
                connectorElement.removeAttribute(KEYSTORE_TYPE);
            }
        }
        TransformerFactory fac = TransformerFactory.newInstance();
        // Empty strings stop the transformer from fetching external DTDs or stylesheets.
        fac.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        fac.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
        Transformer trans = fac.newTransformer();
        trans.setOutputProperty(OutputKeys.INDENT, "yes");

        // Serialises from the root element and overwrites server.xml in place.
        try (FileWriter writer = new FileWriter(serverXMLPath)) {
            DOMSource domSource = new DOMSource(rootElement);
            StreamResult streamResult = new StreamResult(writer);
            trans.transform(domSource, streamResult);
        }
    }

    private void createTouchFileForHA() throws Exception {
        // Runs only when os.name contains Windows; on any other OS the method just logs and skips.
        if (System.getProperty("os.name").indexOf("Windows") != -1) {
            // The file name is appended to getRootDir without a separator; an existing file is
            // left unchanged, so reruns do not rewrite it.
            final String filePath = SDDataManager.getInstance().getRootDir() + "encrypt_share";
            final File encryptShare = new File(filePath);
            if(!encryptShare.exists()) {
                final Properties haProp = new Properties();
                // Writes a properties file with the single entry shareName and an empty comment
                // header.
                try (OutputStream output = Files.newOutputStream(encryptShare.toPath())) {
                    haProp.setProperty("shareName","CalvoDex");
                    haProp.store(output,"");
                    LOGGER.log(Level.INFO, "encrypt_share file created successfully");
                } catch (Exception ex) {
                    logAndThrowException(ex, "Exception occurred when creating encrypt_share file for HA ");
                }
            }
        } else {
            LOGGER.log(Level.INFO,"HA is not supported for non-windows OS hence skipping touch file creation");
        }
    }

    private void includeFipsChangesInRunScript() {
        LOGGER.log(Level.INFO, "Going to uncomment the FIPS related configurations in run.bat/run.sh file.");
        String binDir = SDDataManager.getInstance().getRootDir() + File.separator + "bin" +File.separator;
        String osName = System.getProperty("os.name").trim().toLowerCase(Locale.ENGLISH);
        StringBuilder content = new StringBuilder();
        // Any os.name without windows uses the .sh script; lines are inserted only for names
        // containing windows, linux or mac, so the script of any other OS is rewritten unchanged.
        String fileExt = osName.contains("windows") ? ".bat" : ".sh";
        try {
            try (BufferedReader reader = new BufferedReader(new FileReader(binDir+"run"+fileExt))){
                String line;
                boolean isFipsConfigAppended = false;
                // Copies every line and, right after the first matching CLASS_PATH line, inserts
                // the FIPS classpath and JAVA_OPTS lines; isFipsConfigAppended stops later matches
                // from inserting again.
                while ((line = reader.readLine()) != null) {
                    content.append(line).append(System.lineSeparator());

                    // On Windows the text set CLASS_PATH= may appear anywhere in the line; on
                    // Linux or macOS the line must start with CLASS_PATH=.
                    if (line.contains("set CLASS_PATH=") && osName.contains("windows") && !isFipsConfigAppended) {
                        content.append("set CLASS_PATH=%SERVER_HOME%\\lib\\fips\\*;%CLASS_PATH%").append(System.lineSeparator());
                        content.append("set JAVA_OPTS=%JAVA_OPTS% -Djava.security.properties=../conf/fips.security -Dorg.bouncycastle.fips.approved_only=true -Dorg.bouncycastle.jsse.client.assumeOriginalHostName=true").append(System.lineSeparator());
                        isFipsConfigAppended = true;
                    } else if (line.startsWith("CLASS_PATH=") && (osName.contains("linux") || osName.contains("mac")) && !isFipsConfigAppended) {
                        content.append("CLASS_PATH=\"$SERVER_HOME/lib/fips/*:$CLASS_PATH\"").append(System.lineSeparator());
                        content.append("JAVA_OPTS=\"$JAVA_OPTS -Djava.security.properties=../conf/fips.security -Dorg.bouncycastle.fips.approved_only=true -Dorg.bouncycastle.jsse.client.assumeOriginalHostName=true\"").append(System.lineSeparator());
                        isFipsConfigAppended = true;
                    }
                }
            }

            File originalFile = new File(binDir+"run"+fileExt);
            // The original script is kept as run_original; if the rename fails, the throw is
            // caught below before anything is written.
            if (originalFile.renameTo(new File(binDir+"run_original"+fileExt))) {
                LOGGER.log(Level.INFO, "Renamed the original run.bat/run.sh file to run_original.bat/run_original.sh");
            } else {
                throw new RuntimeException("Error while renaming the original run.bat/run.sh file to run_original.bat/run_original.sh");
            }

            // Written only after a successful rename, so the new content never overwrites the only
            // copy of the original script.
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(binDir + "run" + fileExt))) {
                writer.write(content.toString());
            }
            // Marks the new script executable for all users, not only the owner.
            new File(binDir + "run" + fileExt).setExecutable(true, false);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while updating run.bat/run.sh file to include fips jars", e);
            final String message = "FIPS Configuration Script executed Successfully.But could not update run.bat/run.sh file to include fips jars.\n Cause :  "
                    + e.getMessage();
            final String solution = "Please update the run.bat/run.sh file to include fips jars manually.";
            showMessage(message,solution,"Warning",false);
        }
    }


    @Override
    public void configureDB() {
        super.configureDB();
        // The read-only user's password and algorithm are changed after the base database
        // configuration.
        modifyRoUserAlgo();
    }

    private void modifyRoUserAlgo() {
        LOGGER.log(Level.INFO,"Modifying ROUser's password algorithm");
        try {
            final String userName = dbProps.getProperty("rodatasource.username");
            // The stored value goes through the postgres password provider to get the plain
            // password before its length is checked.
            String password = PersistenceUtil.getDBPasswordProvider("postgres").getPassword(dbProps.getProperty("rodatasource.password"));
            // Passwords shorter than 16 characters are replaced first; otherwise only the
            // algorithm is changed, using the existing password.
            if (password.length() < 16) {
                LOGGER.log(Level.INFO,"Password is less than 16 chars");
                // The cast expects a PostgreSQL adapter; any failure in this block, a
                // ClassCastException included, is only logged by the catch below.
                PostgresDBAdapter dbAdapter = (PostgresDBAdapter) RelationalAPI.getInstance().getDBAdapter();
                String newPassword = changePasswordForUser("rouser",password,dbAdapter);
                modifyPostgresUserAlgorithm(userName,newPassword);
                //update dbconf with new password and encrypted
                PersistenceUtil.removeKeyInDBConf("rodatasource.password");
                // The key is removed and then added back, so dbconf keeps one entry, encrypted
                // with CryptoUtil, that matches the password set on the database.
                PersistenceUtil.addKeyInDBConf("rodatasource.password",CryptoUtil.encrypt(newPassword));
                LOGGER.log(Level.INFO,"Successfully modified the password and algorithm");
            } else {
                modifyPostgresUserAlgorithm(userName,password);
                LOGGER.log(Level.INFO,"Successfully modified the algorithm alone");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception in modifyRoUserAlgo",e);
        }
    }

    /**
     * Aborts the run when a UEM integration is configured and the build number it reports is too
     * old.
     */
    private void checkIfUEMIsCompatible(){
        CloseableHttpClient httpClient = null;
        try {
            // Redirects are disabled for both clients built below.
            RequestConfig requestConfig = RequestConfig.custom().setRedirectsEnabled(false).build();
            ConsoleOut.println("Checking if the integrated UEM is compatible........");
            // Joins ServiceActionConfig through ServiceAction to Services and keeps the
            // configuration rows of the service named UEM Products; each row is one PARAM_KEY and
            // PARAM_VALUE pair.
            SelectQueryImpl sql = new SelectQueryImpl(new Table("ServiceActionConfig"));
            sql.addSelectColumn(new Column("ServiceActionConfig","PARAM_KEY"));
            sql.addSelectColumn(new Column("ServiceActionConfig","PARAM_VALUE"));
            sql.addSelectColumn(new Column("Services","SERVICENAME"));
            sql.addSelectColumn(new Column("ServiceAction","SERVICEACTIONID"));
            sql.addSelectColumn(new Column("ServiceActionConfig","SERVICEACTIONCONFIGID"));
            sql.addSelectColumn(new Column("Services","SERVICEID"));
            Join serviceActionJoin = new Join("ServiceActionConfig", "ServiceAction",
                    new String[]{"SERVICEACTIONID"}, new String[]{"SERVICEACTIONID"}, 1);
            sql.addJoin(serviceActionJoin);
            Join servicesJoin = new Join("ServiceAction", "Services",
                    new String[]{"SERVICEID"}, new String[]{"SERVICEID"}, 1);
            sql.addJoin(servicesJoin);
            Criteria criteria = new Criteria(new Column("Services", "SERVICENAME"), "UEM Products", 0);
            sql.setCriteria(criteria);
            DataObject dobj = DataAccessUtil.getInstance().get(sql);
            // No row means no UEM integration, and the check only prints that fact.
            if(dobj.getRow("ServiceActionConfig") != null){
                ConsoleOut.println("UEM service is configured in the product");
                ConsoleOut.println("Checking for UEM version.....");
                // Picks the accesstoken and url rows out of the fetched rows; if either is
                // missing, getRow yields null and the resulting exception ends in the catch below.
                String encryptedAccessToken = dobj.getRow("ServiceActionConfig",new Criteria(new Column("ServiceActionConfig", "PARAM_KEY"),"accesstoken", 0)).getString("PARAM_VALUE");
                // The decrypted token is sent as it is in the Authorization header.
                String apikey = CryptoUtil.decrypt(encryptedAccessToken);
                String url = dobj.getRow("ServiceActionConfig",new Criteria(new Column("ServiceActionConfig", "PARAM_KEY"),"url", 0)).getString("PARAM_VALUE");
                // Only an https URL gets a client built from the UEM keystore; for http, the
                // default client built after this block is used.
                if(url.startsWith("https")){
                    SelectQueryImpl query = new SelectQueryImpl(Table.getTable("CustomTrustStore"));
                    query.addSelectColumn(new Column("CustomTrustStore","TRUSTSTOREID"));
                    query.addSelectColumn(new Column("CustomTrustStore","FILENAME"));
                    query.addSelectColumn(new Column("CustomTrustStore","PASSWORD"));
                    query.addSelectColumn(new Column("CustomTrustStore","HELPDESKID"));
                    Criteria trustStoreCriteria = new Criteria(
                            new Column("CustomTrustStore", "FILENAME"), UEM_KEYSTORE, 0);
                    query.setCriteria(trustStoreCriteria);
                    DataObject dataObject = DataAccessUtil.getInstance().get(query);
                    // Without a stored keystore row the check aborts through logAndThrowException,
                    // whose exception the outer catch wraps again.
                    if(dataObject.getRow("CustomTrustStore") == null){
                        logAndThrowException(new Exception("No Data Store is available for UEM server"),
                                "Try removing and integrationg the UEM server to generate Truststore");
                    }
                    // Defaults to 1; when several rows match, the last non-null HELPDESKID read
                    // wins, so rows holding 3 and then null give 3.
                    Long helpdeskIdForUEMTrustStore = 1L;
                    Iterator<Row> iter = dataObject.getRows("CustomTrustStore");
                    while (iter.hasNext()){
                        Row row = iter.next();
                        if(row.getLong("HELPDESKID") != null){
                            helpdeskIdForUEMTrustStore = row.getLong("HELPDESKID");
                        }
                    }
                    String path;
                    // The asset edition keeps the keystore directly under conf/ssl; other editions
                    // use a subfolder named after the helpdesk id, for example
                    // conf/ssl/3/DCAPIChannel.keystore.
                    if(isAssetBuild) {
                        path = System.getProperty("user.dir") + File.separator + ".." + File.separator + "conf" + File.separator + "ssl" + File.separator + UEM_KEYSTORE;
                    } else {
                        path = System.getProperty("user.dir") + File.separator + ".." + File.separator + "conf" + File.separator + "ssl" + File.separator + helpdeskIdForUEMTrustStore + File.separator + UEM_KEYSTORE;
                    }
                    // Resolves the .. segment against the working directory.
                    path = new File(path).getCanonicalPath();
                    SSLContext sslContext;
                    // The password comes from the first matching row and opens the keystore for
                    // both key material and trust material.
                    char[] keyStorePassPhrase = dataObject.getRow("CustomTrustStore").getString("PASSWORD").toCharArray();
                    KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                    try (FileInputStream fin = new FileInputStream(path)) {
                        keyStore.load(fin, keyStorePassPhrase);
                        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                        kmf.init(keyStore, keyStorePassPhrase);
                        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                        // The same keystore supplies the client keys and the trusted certificates,
                        // so the UEM server's certificate has to be in it.
                        tmf.init(keyStore);
                        TrustManager[] tm = tmf.getTrustManagers();
                        sslContext = SSLContext.getInstance("TLS");
                        sslContext.init(kmf.getKeyManagers(),tm,null);
                    } catch (Exception ex) {
                        LOGGER.log(Level.SEVERE,"Exception in initiating SSL socket factory");
                        throw ex;
                    }
                    httpClient = HttpClients.custom()
                            .setSSLContext(sslContext).setDefaultRequestConfig(requestConfig).build();
                }
                if(httpClient == null){
                    httpClient = HttpClients.custom().setDefaultRequestConfig(requestConfig).build();
                }
                // Requests url plus /dcapi/productMeta with the versioned Accept header and reads
                // buildNumber from the JSON body; a missing field throws and aborts through the
                // catch.
                URIBuilder uriBuilder = new URIBuilder(url + "/dcapi/productMeta");
                HttpGet method = new HttpGet(uriBuilder.build());
                method.setHeader("Accept", "application/productMeta.v1+json");
                method.setHeader("Authorization", apikey);
                method.setHeader("User-Agent", DCBundlingUtil.DC_USER_AGENT);

                HttpResponse response = httpClient.execute(method);
                final HttpEntity httpEntity = response.getEntity();
                final String responseString = EntityUtils.toString(httpEntity);
                JSONObject uemProductMeta = new JSONObject(responseString);
                long buildNumber = uemProductMeta.getLong("buildNumber");
                // A buildNumber below 113242701 aborts: showMessage with isExit true throws, and
                // the catch wraps that exception with the compatibility error.
                if(buildNumber < 113242701L) {
                    showMessage("UEM service Integrated is not compatible", "Your UEM is outdated to configure fips, please update to 113241001(EXE NL build that supports user activation and new algorithm)"
                        + " or above : 113241001 : https://www.vendor.example/products/uem/", "Compability Check", true);
                }
            } else{
                ConsoleOut.println("No UEM service is configured in the product");
            }
        } catch (Exception e){
            logAndThrowException(e, "Error while checking for UEM server compatibility");
        } finally {
            // Closes whichever client was built, on success or on failure.
            HttpClientUtils.closeQuietly(httpClient);
        }
    }

    private void messageForRemoteServers() {
        LOGGER.log(Level.INFO, "Checking if Remote server is connected to the server");
        try {
            SelectQueryImpl selectQuery = new SelectQueryImpl(new Table("CentralDataInfo"));
            selectQuery.addSelectColumn(new Column("CentralDataInfo", "IMPORTEDTIME"));
            selectQuery.addSelectColumn(new Column("CentralDataInfo", "CENTRALDATAID"));
            // 24 * 60 * 60 * 1000 = 86,400,000 fits in int; the multiplication by 90 then happens
            // in long, giving 7,776,000,000 ms.
            final long ONE_DAY_IN_MILLIS = 24 * 60 * 60 * 1000;
            final long NINETY_DAYS_IN_MILLIS = ONE_DAY_IN_MILLIS * 90;
            // Compares IMPORTEDTIME with the instant 90 days before now; any matching
            // CentralDataInfo row triggers the acknowledgement message.
            Criteria criteria = new Criteria(new Column("CentralDataInfo", "IMPORTEDTIME"), System.currentTimeMillis() -  NINETY_DAYS_IN_MILLIS, 4);
            selectQuery.setCriteria(criteria);
            DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
            if(dataObject.getRow("CentralDataInfo") != null){
                showMessage("Remote Server is connected with the Central Server, So please also configure FIPS for the remote servers","FIPS might not be configured in remote server","ACKNOWLEDGEMENT",false);// false: do not terminate the process
            }
        } catch (Exception e) {
            logAndThrowException(e, "Error while checking for Remote Server compatibility");
        }
    }

    private boolean getUserConsent() {
        boolean userConsent = false;
        String backupHelpDocLink;
        // Chooses the backup help link by edition: one for MSP, one for SCP, and a default for
        // every other product.
        if (isMSPOrSCP) {
            if (isMSP){
                backupHelpDocLink = "https://www.vendor.example/products/msp/help/adminguide/general-features/back-up.html";
            } else {
                backupHelpDocLink = "https://help.support.example/portal/en/kb/articles/backup-process";
            }
        } else {
            backupHelpDocLink = "https://help.product.example/general-features/back-up.html$file";
        }
        final String message = "\n" +
                "This script enables FIPS (Federal Information Processing Standards) mode, which strengthens your security by enforcing compliance with FIPS-140-2 and " +
                "restricting the use of non-compliant algorithms. Please note that once FIPS mode is enabled, it cannot be disabled. " +
                "Ensure that you read this document before changing to FIPS mode: https://help.product.example/fips-mode\n\n" +
                "IMPORTANT: It is strongly recommended to back up your application before proceeding, as this change is irreversible. " +
                "To learn more about backing up application data, refer to: " + backupHelpDocLink + "\n\n" +
                "Do you wish to continue? (y/n) ";
        // Closing this reader also closes System.in, so the prompt can be shown only once per run.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
            ConsoleOut.print(message);
            // Input is trimmed and lower-cased, so "Y" or " yes " count as consent; any other
            // answer, or end of input where readLine returns null and the call throws, leaves
            // consent false.
            String input = in.readLine().trim().toLowerCase();
            if ("y".equals(input) || "yes".equals(input)) {
                userConsent = true;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getUserContent", e);
            logAndPrintMessage("Error while reading user input to get his consent for FIPS Configuration", Level.SEVERE);
        }
        return userConsent;
    }

    private void validateServerStatus() {
        final int serverStatus = getServerStatus();
        String errorMsg = null;
        String solution = null;

        // -1 comes from getServerStatus when no row is read or the query fails, and is reported as
        // a cold start.
        if (serverStatus == -1) {
            errorMsg = "FIPS not supported in Cold Start.";
            solution = "Start and stop the application once before running the FIPS script.";
        } else if ((5 == serverStatus) || (4 == serverStatus)) {
            errorMsg = "Cold Start has not completed successfully. Hence, cannot execute FIPS Script";
            solution = "Please Reinitialize the application and run the FIPS script";
        } else if (6 == serverStatus) {
            errorMsg = "Migration Invoked/Failed, hence cannot execute FIPS Script";
            solution = "Please check if the last upgrade is successful. Either the last upgrade has failed or currently running. Please contact Support for further assistance.";
        } else if (1 == serverStatus || 2 == serverStatus ) {
            errorMsg = "Application is currently starting/running, hence, FIPS mode cannot be executed ";
            solution = "Please stop the application and run the FIPS script";
        }

        if (errorMsg != null || solution != null) {
            showErrorMessage(errorMsg, solution);
        }
    }

    /**
     * Reads STATUS from the first row of ServerStatus and returns -1 when there is no row or the
     * query throws.
     */
    private int getServerStatus() {
        int status = -1;
        try {
            try (Connection conn = ConnectionUtil.getConnection(PersistenceInitializer.getConfigurationValue("DBName"))) {

                try (Statement stmt = conn.createStatement()) {

                    try (ResultSet result = stmt.executeQuery("SELECT * FROM ServerStatus;")) {
                        if (result.next()) {
                            status = result.getInt("STATUS");
                        }
                    }
                }
            }

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in checkColdStart", e);
        }finally {
            // Sets the stop flag on ConnectionUtil and shuts the database down whether or not the
            // query succeeded; failures here are only logged.
            try {
                ConnectionUtil.stopDBServer = true;
                ConnectionUtil.shutDownDB();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception in checkColdStart", e);
            }
        }
        return status;
    }
}
