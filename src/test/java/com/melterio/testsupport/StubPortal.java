package com.melterio.testsupport;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;

import org.junit.rules.ExternalResource;

/**
 * Starts stubs/portal/PortalStub.java as a process on a free port of 127.0.0.1, with a fresh data
 * folder whose users.txt holds alice:secret. As a {@code @ClassRule} it runs for the tests of a class.
 */
public class StubPortal extends ExternalResource {
    public int port;
    public File data;
    private Process mProcess;
    private final String[] mOptions;

    public StubPortal(String... options) {
        mOptions = options;
    }

    public static StubPortal start(String... options) throws Exception {
        StubPortal portal = new StubPortal(options);
        portal.before();
        return portal;
    }

    @Override
    protected void before() throws Exception {
        data = Files.createTempDirectory("portal").toFile();
        Files.write(new File(data, "users.txt").toPath(), "alice:secret\n".getBytes(StandardCharsets.UTF_8));
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        launch();
    }

    /** Stops the portal if it runs and starts it again on the same port and data folder: the same certificate and sessions. */
    public void restart() throws Exception {
        stop();
        launch();
    }

    private void launch() throws Exception {
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        ProcessBuilder builder = new ProcessBuilder(java, "-Duser.timezone=UTC", new File("stubs/portal/PortalStub.java").getAbsolutePath(),
                String.valueOf(port), data.getAbsolutePath());
        for (String option : mOptions) {
            builder.command().add(option);
        }
        mProcess = builder.redirectErrorStream(true).redirectOutput(new File(data, "portal.log")).start();
        for (int i = 0; i < 600; i++) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", port), 200);
                return;
            } catch (java.io.IOException notYet) {
                if (!mProcess.isAlive()) {
                    break;
                }
                Thread.sleep(100);
            }
        }
        mProcess.destroy();
        throw new IllegalStateException("portal stub did not start: "
                + new String(Files.readAllBytes(new File(data, "portal.log").toPath()), StandardCharsets.UTF_8));
    }

    @Override
    protected void after() {
        stop();
    }

    public String address() {
        return "127.0.0.1:" + port;
    }

    public File userFile(String path) {
        return new File(data, "files/alice/" + path);
    }

    /** Writes the text into alice's file at this path, making its folders. */
    public File write(String path, String text) throws Exception {
        File file = userFile(path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** The text of alice's file at this path, or null while it can't be read. */
    public String read(String path) {
        try {
            return new String(Files.readAllBytes(userFile(path).toPath()), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return null;
        }
    }

    /** The stub's certificate. */
    public Certificate certificate() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(data, "portal.p12"))) {
            keyStore.load(in, "changeit".toCharArray());
        }
        return keyStore.getCertificate("portal");
    }

    /** SHA-1 of the stub's certificate, as CertificateAndHostVerifier computes it. */
    public String thumbprint() throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA1").digest(certificate().getEncoded())) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /** Holds the portal's process (SIGSTOP), or lets it go on (SIGCONT): its answers wait meanwhile. */
    public void hold(boolean held) throws Exception {
        new ProcessBuilder("kill", held ? "-STOP" : "-CONT", String.valueOf(mProcess.pid())).start().waitFor();
    }

    /** Stops the portal and waits until it has ended. */
    public void stop() {
        mProcess.destroy();
        mProcess.onExit().join();
    }
}
