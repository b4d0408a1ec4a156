/*
 * Drives ConfigureFIPS against a real copy of an installation. prepare rebuilds target/test-home
 * with stubs/prepare.sh, points user.dir at its bin folder so that SDDataManager and the handler
 * resolve files there, and starts a UEMServer over HTTPS on a free port. configure and stops feed
 * an answer through System.in and capture System.out, while sql reads or changes the database
 * through ConnectionUtil. Each test changes one input, such as a conf key, a row or the UEM build,
 * and then asserts the console text and the files left behind.
 */
package com.calvodex.servicedesk.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.sun.net.httpserver.HttpServer;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.mickey.fips.ConfigureFIPS;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import uem.UEMServer;

/**
 * Each test runs the handler as ConfigureFIPS joins it, from the bin folder of a fresh copy of
 * the sample installation made by stubs/prepare.sh, on the database of stubs/setup-db.sh.
 */
class CommonFIPSHandlerTest {

    /**
     * Resolved once from the JVM's starting directory, before any test changes user.dir; restore
     * sets user.dir back to this path.
     */
    private static final Path PROJECT = Paths.get("").toAbsolutePath();
    private static final Path HOME = PROJECT.resolve("target/test-home");
    /**
     * The lowest UEM build that lets the run go on: uemBelowTheMinimumBuildStopsTheRun shows that
     * one less stops it.
     */
    private static final long COMPATIBLE_BUILD = 113242701L;
    /**
     * Printed when the answer is not yes; onlyYesGoesOn checks for it after both "n" and empty
     * input.
     */
    private static final String NO_CONSENT = "INFO: User has not given consent to proceed with FIPS Configuration";

    /**
     * Collects everything printed to System.out during a test; configure resets it before each
     * run.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    /**
     * JUnit makes a new instance per test, so this is read before captureConsole replaces
     * System.out.
     */
    private final PrintStream console = System.out;
    /**
     * Only prepare sets this, and restore stops it unconditionally, so every test must call
     * prepare first.
     */
    private HttpServer uem;

    @BeforeEach
    void captureConsole() {
        // Autoflush makes each println reach the buffer before the test reads it.
        System.setOut(new PrintStream(output, true, StandardCharsets.UTF_8));
    }

    @AfterEach
    void restore() {
        System.setOut(console);
        // Without this, SDDataManager would keep resolving into the copied installation after the
        // test.
        System.setProperty("user.dir", PROJECT.toString());
        uem.stop(0);
    }

    /** A fresh copy with its rows, used as the working installation, and the UEM stand-in. */
    private void prepare(final long uemBuild) throws Exception {
        // A second prepare in the same test stops the earlier UEM server before a new one binds a
        // new port.
        if (uem != null) {
            uem.stop(0);
        }
        final int port;
        // Binding port 0 lets the OS pick a free port. The socket is closed again so UEMServer can
        // bind that port, and its address goes to prepare.sh.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        final Process prepare = new ProcessBuilder("bash", "stubs/prepare.sh", HOME.toString(), "https://localhost:" + port)
                .directory(PROJECT.toFile()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // A non-zero exit from the script fails the test before any run; the script's output is
        // discarded.
        assertEquals(0, prepare.waitFor());
        // From here on, SDDataManager resolves the server home to HOME, since it takes the parent
        // of user.dir.
        System.setProperty("user.dir", file("bin").toString());
        // Serves HTTPS with the copy's keystore and reports the given build number; tests vary
        // that number to drive the compatibility check.
        uem = UEMServer.start(port, file("conf/ssl/1/DCAPIChannel.keystore").toString(), "uemchannel2026".toCharArray(),
                "uem-sample-access-token", uemBuild);
    }

    private static Path file(final String path) {
        return HOME.resolve(path);
    }

    /** Runs all phases with the answer as standard input; gives the console output. */
    private String configure(final String answer) throws Exception {
        // Reset first so the returned text holds only this run's output.
        output.reset();
        // The consent answer is read from System.in, so each run gets a fresh stream; an empty
        // string means end of input at once.
        System.setIn(new ByteArrayInputStream(answer.getBytes(StandardCharsets.UTF_8)));
        // Only the cold-start test passes true.
        ConfigureFIPS.run(false);
        return output.toString(StandardCharsets.UTF_8);
    }

    /** Runs as configure does, expecting the run to stop; gives its message and the console output. */
    private String stops(final String answer) {
        // Any RuntimeException counts as stopping. The message comes first in the result, so
        // startsWith checks look at the message itself.
        final RuntimeException stop = assertThrows(RuntimeException.class, () -> configure(answer));
        return stop.getMessage() + "\n" + output.toString(StandardCharsets.UTF_8);
    }

    /** Runs the SQL on the installation's database; gives the first value of its result, if any. */
    private static String sql(final String sql, final Object... values) throws Exception {
        // Each call opens a new connection through ConnectionUtil, and try-with-resources closes
        // it again.
        try (Connection connection = ConnectionUtil.getConnection("postgres");
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            // execute returns false for UPDATE, DELETE and DDL, so those calls give null.
            if (!statement.execute()) {
                return null;
            }
            try (ResultSet result = statement.getResultSet()) {
                // Only the first column of the first row is returned, or null when the result is
                // empty.
                return result.next() ? result.getString(1) : null;
            }
        }
    }

    private static void setAppPassword(final String password) throws Exception {
        // ALTER ROLE takes no bind parameters. The inner query therefore uses PostgreSQL's format
        // with %L to quote the password as a literal, and the outer call runs the statement it
        // produces.
        sql(sql("SELECT format('ALTER ROLE sdpadmin PASSWORD %L', ?)", password));
        // Keeps database_params.conf in step with the role, so later connections built from the
        // conf log in with the new password.
        PersistenceUtil.addKeyInDBConf("password", CryptoUtil.encrypt(password));
    }

    @Test
    void serverStatusStopsColdStartsAndRunningServersBeforeThePrompt() throws Exception {
        prepare(COMPATIBLE_BUILD);
        // Cold start is refused before the consent prompt: the error is printed, but the question
        // never is.
        assertThrows(RuntimeException.class, () -> ConfigureFIPS.run(true));
        assertTrue(output.toString(StandardCharsets.UTF_8).contains("ERROR: FIPS not supported in Cold Start."));
        assertFalse(output.toString(StandardCharsets.UTF_8).contains("Do you wish to continue?"));

        // Once STATUS is set to 1, the run stops and asks for the application to be stopped, still
        // before the prompt.
        sql("UPDATE ServerStatus SET STATUS = ?", 1);
        final String running = stops("y\n");
        assertTrue(running.contains("SOLUTION: Please stop the application and run the FIPS script"));
        assertFalse(running.contains("Do you wish to continue?"));

        // With no ServerStatus row at all, the run reports cold start, just as run(true) did.
        sql("DELETE FROM ServerStatus");
        assertTrue(stops("y\n").contains("ERROR: FIPS not supported in Cold Start."));
    }

    @Test
    void onlyYesGoesOn() throws Exception {
        prepare(COMPATIBLE_BUILD);
        // Saved so the test can show that a refused run leaves server.xml untouched.
        final String serverXml = Files.readString(file("conf/server.xml"));
        assertTrue(stops("n\n").contains(NO_CONSENT));
        // Empty input is refused just like "n".
        assertTrue(stops("").contains(NO_CONSENT));
        assertEquals(serverXml, Files.readString(file("conf/server.xml")));

        // Surrounding spaces and a capital letter still count as yes.
        assertFalse(configure(" Yes \n").contains(NO_CONSENT));
    }

    @Test
    void externalPostgresIsRefused() throws Exception {
        prepare(COMPATIBLE_BUILD);
        // bundledDB false makes the PostgresDBAdapter from RelationalAPI report that the database
        // is not bundled.
        PersistenceUtil.addKeyInDBConf("bundledDB", "false");
        assertTrue(stops("y\n").contains("ERROR: FIPS not supported with External PostgreSQL"));
    }

    @Test
    void shortPostgresPasswordAndSqlServerWithoutSslAreRefused() throws Exception {
        prepare(COMPATIBLE_BUILD);
        // With DBName mssql, RelationalAPI hands out a plain DBAdapter rather than the PostgreSQL
        // one.
        PersistenceUtil.addKeyInDBConf("DBName", "mssql");
        assertTrue(stops("y\n").contains("ERROR: FIPS configuration failed. FIPS not supported for SQL server without SSL"));

        PersistenceUtil.addKeyInDBConf("DBName", "postgres");
        // Kept in clear text because the role lives in the shared database, not in the copied
        // files, so the finally block must restore both the role and the conf for later tests.
        final String appPassword = CryptoUtil.decrypt(PersistenceInitializer.getConfigurationValue("password"));
        // This password has 15 characters, one short of the 16 the error message names.
        setAppPassword("fifteen-chars-!");
        try {
            assertTrue(stops("y\n").contains("ERROR: Password of postgres database user sdpadmin is less than 16 characters."));
        } finally {
            setAppPassword(appPassword);
        }
    }

    @Test
    void httpsKeystoreBecomesJks() throws Exception {
        prepare(COMPATIBLE_BUILD);
        final String serverXml = Files.readString(file("conf/server.xml"));
        // Switching the connector's scheme to http makes the run stop as not being in HTTPS mode.
        Files.writeString(file("conf/server.xml"), serverXml.replace("scheme=\"https\"", "scheme=\"http\""));
        assertTrue(stops("y\n").contains("ERROR: FIPS configuration script failed to execute. Application is not running in HTTPS mode"));

        // The original server.xml is restored so the next run passes the HTTPS check and goes on
        // to convert the keystore.
        Files.writeString(file("conf/server.xml"), serverXml);
        configure("y\n");
        final String rewritten = Files.readString(file("conf/server.xml"));
        // The rewritten keystorePass is stored encrypted; once decrypted, it must open the new JKS
        // file.
        final Matcher keystorePass = Pattern.compile("keystorePass=\"([^\"]+)\"").matcher(rewritten);
        assertTrue(keystorePass.find());
        final KeyStore jks = KeyStore.getInstance("JKS");
        try (InputStream in = Files.newInputStream(file("conf/sdp.keystore"))) {
            jks.load(in, CryptoUtil.decrypt(keystorePass.group(1)).toCharArray());
        }
        // The converted store holds the key entry under the alias server and a trusted certificate
        // under ca.
        assertTrue(jks.isKeyEntry("server"));
        assertTrue(jks.isCertificateEntry("ca"));
        assertTrue(rewritten.contains("keystoreFile=\"conf/sdp.keystore\""));
        // The keystoreType attribute is dropped, and the old calvodex.keystore file no longer
        // exists.
        assertFalse(rewritten.contains("keystoreType"));
        assertFalse(Files.exists(file("conf/calvodex.keystore")));
    }

    @Test
    void uemBelowTheMinimumBuildStopsTheRun() throws Exception {
        // A build one below the minimum makes the run stop.
        prepare(COMPATIBLE_BUILD - 1);
        assertTrue(stops("y\n").contains("UEM service Integrated is not compatible"));
        // Without ServiceActionConfig rows, no UEM service counts as configured and the run goes
        // on.
        sql("DELETE FROM ServiceActionConfig");
        assertTrue(configure("y\n").contains("No UEM service is configured in the product"));

        // A fresh prepare brings back the rows and starts a server at exactly the minimum build,
        // which passes the version check.
        prepare(COMPATIBLE_BUILD);
        assertTrue(configure("y\n").contains("Checking for UEM version"));
    }

    @Test
    void onlyRemoteServersImportedWithinNinetyDaysAreAcknowledged() throws Exception {
        prepare(COMPATIBLE_BUILD);
        assertTrue(configure("y\n").contains("ACKNOWLEDGEMENT: Remote Server is connected with the Central Server"));

        prepare(COMPATIBLE_BUILD);
        // 91L keeps the product in long: 91 × 24 × 60 × 60 × 1000 = 7,862,400,000, which would
        // overflow an int. That is one day past 90, so no acknowledgement is printed.
        sql("UPDATE CentralDataInfo SET IMPORTEDTIME = ?", System.currentTimeMillis() - 91L * 24 * 60 * 60 * 1000);
        assertFalse(configure("y\n").contains("ACKNOWLEDGEMENT"));
    }

    @Test
    void readOnlyRoleMovesToScram() throws Exception {
        prepare(COMPATIBLE_BUILD);
        configure("y\n");
        // After the run, the conf holds a read-only password of at least 16 characters, and the
        // role must log in with it.
        final String newPassword = CryptoUtil.decrypt(PersistenceInitializer.getConfigurationValue("rodatasource.password"));
        assertTrue(newPassword.length() >= 16);
        assertReadOnlyRoleIsScramWith(newPassword);

        prepare(COMPATIBLE_BUILD);
        // This password has 25 characters; the run must keep it, leaving even its encrypted form
        // in the conf unchanged.
        final String longPassword = CryptoUtil.encrypt("a-long-read-only-password");
        PersistenceUtil.addKeyInDBConf("rodatasource.password", longPassword);
        configure("y\n");
        assertEquals(longPassword, PersistenceInitializer.getConfigurationValue("rodatasource.password"));
        assertReadOnlyRoleIsScramWith("a-long-read-only-password");
    }

    private static void assertReadOnlyRoleIsScramWith(final String password) throws Exception {
        // The SCRAM-SHA-256$ prefix on the stored hash shows the role's password is kept as a
        // SCRAM hash.
        assertTrue(sql("SELECT rolpassword FROM pg_authid WHERE rolname = ?", "sdpreader").startsWith("SCRAM-SHA-256$"));
        // A successful login proves the password matches the role; the connection is closed at
        // once.
        DriverManager.getConnection(PersistenceInitializer.getConfigurationValue("url"), "sdpreader", password).close();
    }

    @Test
    void wrapperIncludesTheFipsWrapperOnce() throws Exception {
        prepare(COMPATIBLE_BUILD);
        configure("y\n");
        // The installed copy must match the source in tools/fips/conf exactly.
        assertEquals(Files.readString(file("tools/fips/conf/common_fips_wrapper.conf")),
                Files.readString(file("conf/common_fips_wrapper.conf")));
        // The include must sit on its own line at the very end of wrapper.conf.
        final String include = "\n#include ../conf/common_fips_wrapper.conf";
        assertTrue(Files.readString(file("conf/wrapper.conf")).endsWith(include));

        // A second run stops with the copy error, and the check below shows the include is still
        // there only once.
        assertTrue(stops("y\n").startsWith("Error while copying common_fips_wrapper.conf"));
        final String wrapper = Files.readString(file("conf/wrapper.conf"));
        // When the first and last index are equal, the include appears exactly once.
        assertEquals(wrapper.indexOf(include), wrapper.lastIndexOf(include));
    }

    @Test
    void samlCertificateIsRenewedUnlessSha256() throws Exception {
        prepare(COMPATIBLE_BUILD);
        configure("y\n");
        final Path stored = file("conf/saml/sp_certificate.pem");
        final Path upload = file("conf/SamlCertUpgrade/sdp_public_new.cer");
        final String certificate = Files.readString(stored);
        try (InputStream in = Files.newInputStream(stored)) {
            assertEquals("SHA256withRSA", ((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in)).getSigAlgName());
        }
        // The same certificate text is also placed under SamlCertUpgrade as sdp_public_new.cer.
        assertEquals(certificate, Files.readString(upload));

        Files.delete(upload);
        // Run alone while a SHA256withRSA certificate is stored, migration leaves that certificate
        // as it is and writes no upload file.
        new CommonFIPSHandler().handleSamlCertMigration();
        assertEquals(certificate, Files.readString(stored));
        assertFalse(Files.exists(upload));

        Files.delete(stored);
        // With no stored certificate, migration creates neither file.
        new CommonFIPSHandler().handleSamlCertMigration();
        assertFalse(Files.exists(stored) || Files.exists(upload));
    }

    @Test
    void runScriptGetsTheFipsLinesOnceAndWindowsTheHaFile() throws Exception {
        prepare(COMPATIBLE_BUILD);
        final List<String> original = Files.readAllLines(file("bin/run.sh"));
        configure("y\n");
        final List<String> runSh = Files.readAllLines(file("bin/run.sh"));
        // The two FIPS lines must come directly after the CLASS_PATH line, and these are the only
        // lines added.
        final int classPath = original.indexOf("CLASS_PATH=\"$SERVER_HOME/lib/*\"");
        assertEquals(original.size() + 2, runSh.size());
        assertEquals("CLASS_PATH=\"$SERVER_HOME/lib/fips/*:$CLASS_PATH\"", runSh.get(classPath + 1));
        assertTrue(runSh.get(classPath + 2).startsWith("JAVA_OPTS=\"$JAVA_OPTS -Djava.security.properties=../conf/fips.security"));
        // run_original.sh keeps the script as it was before the run.
        assertEquals(original, Files.readAllLines(file("bin/run_original.sh")));
        // The rewritten script keeps its execute permission.
        assertTrue(Files.isExecutable(file("bin/run.sh")));

        final String osName = System.getProperty("os.name");
        // An os.name starting with Windows sends postHandle down the run.bat path; the finally
        // block restores it so later tests see the real OS.
        System.setProperty("os.name", "Windows Server 2022");
        try {
            new CommonFIPSHandler().postHandle();
        } finally {
            System.setProperty("os.name", osName);
        }
        final List<String> runBat = Files.readAllLines(file("bin/run.bat"));
        final int setClassPath = runBat.indexOf("set CLASS_PATH=%SERVER_HOME%\\lib\\*");
        assertEquals("set CLASS_PATH=%SERVER_HOME%\\lib\\fips\\*;%CLASS_PATH%", runBat.get(setClassPath + 1));
        assertTrue(runBat.get(setClassPath + 2).startsWith("set JAVA_OPTS=%JAVA_OPTS% -Djava.security.properties=../conf/fips.security"));
        assertTrue(Files.exists(file("bin/run_original.bat")));
        // On that Windows path, postHandle also writes encrypt_share at the server home.
        assertTrue(Files.readString(file("encrypt_share")).contains("shareName=CalvoDex"));
    }

    @Test
    void wholeRunEndsWithTheClosingLine() throws Exception {
        prepare(COMPATIBLE_BUILD);
        // A separate JVM runs ConfigureFIPS.main with the copy's bin folder as its working
        // directory, so its user.dir points there without setting the property.
        final Process run = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), ConfigureFIPS.class.getName())
                .directory(file("bin").toFile()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Closing stdin after "y" ends the input the prompt reads.
        try (OutputStream answer = run.getOutputStream()) {
            answer.write("y\n".getBytes(StandardCharsets.UTF_8));
        }
        final String console = new String(run.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, run.waitFor());
        // The last thing printed must be the closing message, followed by the platform's line
        // separator.
        assertTrue(console.endsWith("FIPS configuration completed." + System.lineSeparator()));
    }
}
