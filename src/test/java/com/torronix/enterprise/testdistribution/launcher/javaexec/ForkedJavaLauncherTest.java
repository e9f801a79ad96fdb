/*
 * Exercises ForkedJavaLauncher against real JVMs running ForkedMain, whose fork.mode property
 * chooses how each ends: exit with 3, hang, or connect back and exit with 5. Each test checks the
 * message of the exception that waitForExit or execute throws; the shared launcher is closed after
 * every test.
 */
package com.torronix.enterprise.testdistribution.launcher.javaexec;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torronix.enterprise.testdistribution.launcher.javaexec.ForkedJavaLauncher.ForkedProcess;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ForkedJavaLauncherTest {

    private final ForkedJavaLauncher launcher = new ForkedJavaLauncher();

    @AfterEach
    void close() {
        launcher.close();
    }

    private ForkedProcess launch(String mode, Duration terminationTimeout) throws IOException {
        // Uses the java binary of the JVM running the test, and target/test-classes so that
        // ForkedMain can be loaded.
        ForkOptions options = new ForkOptions(Paths.get(System.getProperty("java.home"), "bin", "java"), List.of("-Dfork.mode=" + mode), null,
            ForkedClasspath.of(List.of()), ForkedClasspath.of(List.of(Paths.get("target/test-classes"))), false, terminationTimeout, Paths.get("."));
        return launcher.launch(options, ForkedMain.class.getName(), (stream, line) -> { });
    }

    @Test
    void nonZeroExitFailsWaitForExit() throws IOException {
        ForkedProcess process = launch("exit", Duration.ofSeconds(30));
        ExecException e = assertThrows(ExecException.class, process::waitForExit);
        assertTrue(e.getMessage().contains("non-zero exit value 3"), e.getMessage());
    }

    @Test
    void jvmThatDoesNotEndTimesOutWithThreadDump() throws IOException {
        // The one-second termination timeout keeps the wait short; try-with-resources closes the
        // still-hanging process afterwards.
        try (ForkedProcess process = launch("hang", Duration.ofSeconds(1))) {
            TimeoutException e = assertThrows(TimeoutException.class, process::waitForExit);
            assertTrue(e.getMessage().contains("Thread Dump:") && e.getMessage().contains("\"main\""), e.getMessage());
        }
    }

    @Test
    void jvmThatDiesWhileTalkingFailsWithItsExitValue() throws Exception {
        ForkedProcess process = launch("die", Duration.ofSeconds(30));
        Socket socket = process.getSocket();
        // In the default mode ForkedMain connects to the loopback port in its first argument and
        // exits with 5 without writing, so readInt fails and execute reports that exit value.
        ExecException e = assertThrows(ExecException.class, () -> process.execute(() -> new DataInputStream(socket.getInputStream()).readInt()));
        assertTrue(e.getMessage().contains("terminated unexpectedly with exit value 5"), e.getMessage());
    }
}
