package com.melterio.commands;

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

/**
 * Starts stubs/portal/PortalStub.java as a process on a free port of 127.0.0.1, with a fresh data
 * folder whose users.txt holds alice:secret.
 */
public class StubPortal {
    public final int port;
    public final File data;
    private final Process mProcess;

    private StubPortal(int port, File data, Process process) {
        this.port = port;
        this.data = data;
        mProcess = process;
    }

    public static StubPortal start(String... options) throws Exception {
        File data = Files.createTempDirectory("portal").toFile();
        Files.write(new File(data, "users.txt").toPath(), "alice:secret\n".getBytes(StandardCharsets.UTF_8));
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        ProcessBuilder builder = new ProcessBuilder(java, new File("stubs/portal/PortalStub.java").getAbsolutePath(),
                String.valueOf(port), data.getAbsolutePath());
        for (String option : options) {
            builder.command().add(option);
        }
        Process process = builder.redirectErrorStream(true).redirectOutput(new File(data, "portal.log")).start();
        for (int i = 0; i < 600; i++) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", port), 200);
                return new StubPortal(port, data, process);
            } catch (java.io.IOException notYet) {
                if (!process.isAlive()) {
                    break;
                }
                Thread.sleep(100);
            }
        }
        process.destroy();
        throw new IllegalStateException("portal stub did not start: "
                + new String(Files.readAllBytes(new File(data, "portal.log").toPath()), StandardCharsets.UTF_8));
    }

    public String address() {
        return "127.0.0.1:" + port;
    }

    public File userFile(String path) {
        return new File(data, "files/alice/" + path);
    }

    /** SHA-1 of the stub's certificate, as CertificateAndHostVerifier computes it. */
    public String thumbprint() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(data, "portal.p12"))) {
            keyStore.load(in, "changeit".toCharArray());
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA1").digest(keyStore.getCertificate("portal").getEncoded())) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    public void stop() {
        mProcess.destroy();
    }
}
