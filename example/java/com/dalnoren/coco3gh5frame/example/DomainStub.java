package com.dalnoren.coco3gh5frame.example;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

/**
 * Runs the domain server's stand-in, stubs/DomainServer.java, as a process of its own (inside the
 * Robolectric JVM its TLS resets the connections), on target/domain.properties: a copy of
 * stubs/domain.properties that a caller may change. Its log is target/domain-server.log.
 */
public final class DomainStub {

    public static final Path SETTINGS = Paths.get("target", "domain.properties");
    private static Process server;

    /** Lays the settings anew, and starts the server unless it listens already. */
    public static synchronized void start() throws Exception {
        Files.copy(Paths.get("stubs", "domain.properties"), SETTINGS, StandardCopyOption.REPLACE_EXISTING);
        if (isListening()) return;
        server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/DomainServer.java", SETTINGS.toString())
                .redirectErrorStream(true)
                .redirectOutput(Paths.get("target", "domain-server.log").toFile())
                .start();
        final Process started = server;
        Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
        for (int i = 0; i < 150 && !isListening(); i++) Thread.sleep(200);
    }

    /** Sets one setting (null: leaves it out) in the copy that the server reads at each request. */
    public static void set(String key, String value) throws IOException {
        Properties settings = new Properties();
        try (Reader in = Files.newBufferedReader(SETTINGS, StandardCharsets.UTF_8)) {
            settings.load(in);
        }
        if (value == null) settings.remove(key);
        else settings.setProperty(key, value);
        try (Writer out = Files.newBufferedWriter(SETTINGS, StandardCharsets.UTF_8)) {
            settings.store(out, null);
        }
    }

    /** Sends the server a signal: STOP holds its replies back, CONT lets them go. */
    public static void signal(String name) throws Exception {
        new ProcessBuilder("kill", "-" + name, String.valueOf(server.pid())).start().waitFor();
    }

    public static synchronized void stop() {
        if (server != null) server.destroy();
        server = null;
    }

    private static boolean isListening() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", 4438), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
