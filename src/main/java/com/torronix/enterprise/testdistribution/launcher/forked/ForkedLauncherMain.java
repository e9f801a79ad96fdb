package com.torronix.enterprise.testdistribution.launcher.forked;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.platform.engine.DiscoverySelector;
import org.junit.platform.engine.TestExecutionResult;
import org.junit.platform.engine.discovery.DiscoverySelectors;
import org.junit.platform.engine.support.descriptor.MethodSource;
import org.junit.platform.launcher.TestExecutionListener;
import org.junit.platform.launcher.TestIdentifier;
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder;
import org.junit.platform.launcher.core.LauncherFactory;

/**
 * The main class of a test JVM. It connects back to the worker on the port of its first program
 * argument, reads the test class names, runs them on the JUnit Platform and writes back each
 * test's name, status and failure message, each behind a true; a false ends the results.
 */
public final class ForkedLauncherMain {

    private ForkedLauncherMain() {
    }

    public static void main(String[] args) throws IOException {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0]));
             DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
             DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()))) {
            List<DiscoverySelector> selectors = new ArrayList<>();
            for (int count = in.readInt(); count > 0; count--) {
                selectors.add(DiscoverySelectors.selectClass(in.readUTF()));
            }
            LauncherFactory.create().execute(LauncherDiscoveryRequestBuilder.request().selectors(selectors).build(), new TestExecutionListener() {
                @Override
                public void executionSkipped(TestIdentifier test, String reason) {
                    write(out, test, "SKIPPED", reason);
                }

                @Override
                public void executionFinished(TestIdentifier test, TestExecutionResult result) {
                    write(out, test, result.getStatus().name(), result.getThrowable().map(String::valueOf).orElse(""));
                }
            });
            out.writeBoolean(false);
        }
    }

    private static void write(DataOutputStream out, TestIdentifier test, String status, String message) {
        if (test.isTest()) {
            try {
                out.writeBoolean(true);
                out.writeUTF(test.getSource().filter(MethodSource.class::isInstance).map(MethodSource.class::cast)
                    .map(source -> source.getClassName() + "#" + source.getMethodName()).orElse(test.getDisplayName()));
                out.writeUTF(status);
                out.writeUTF(message);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
