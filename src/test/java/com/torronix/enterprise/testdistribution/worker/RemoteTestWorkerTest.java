/*
 * Drives a real RemoteTestWorker end to end: commands are encoded with the message codec and given
 * to handle, and each message the worker sends back is decoded into a queue that await drains up
 * to a wanted type. The worker runs SampleCases in test JVMs; that class prints its pid and
 * java.io.tmpdir, which printed and workspaceOf read back from the message text to find each JVM's
 * workspace and check whether it was deleted or reused. Progress messages are recorded, and the
 * listener can be held at "Closing session" through the closing future to test overlapping
 * sessions.
 */
package com.torronix.enterprise.testdistribution.worker;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torronix.enterprise.testdistribution.agent.protocol.WorkerContext;
import com.torronix.enterprise.testdistribution.worker.obfuscated.codec.Codecs;
import com.torronix.enterprise.testdistribution.worker.obfuscated.command.CloseJdwpConnection;
import com.torronix.enterprise.testdistribution.worker.obfuscated.command.CloseSession;
import com.torronix.enterprise.testdistribution.worker.obfuscated.command.ExecuteTests;
import com.torronix.enterprise.testdistribution.worker.obfuscated.command.JdwpPacket;
import com.torronix.enterprise.testdistribution.worker.obfuscated.command.OpenSession;
import com.torronix.enterprise.testdistribution.worker.obfuscated.command.PartitionResults;
import com.torronix.enterprise.testdistribution.worker.obfuscated.command.SessionClosed;
import com.torronix.enterprise.testdistribution.worker.obfuscated.command.ShutdownNotice;
import com.torronix.enterprise.testdistribution.worker.obfuscated.command.WorkspaceOptions;
import com.torronix.enterprise.testdistribution.worker.obfuscated.message.OutputEvent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RemoteTestWorkerTest {

    private static final String SAMPLE = SampleCases.class.getName();
    /**
     * The first test waits until this progress text has been reported four times.
     */
    private static final String WAITING = "Waiting for test execution requests";

    /**
     * Filled from the worker's communicator and drained by await on the test thread, so it has to
     * be a thread-safe blocking queue.
     */
    private final BlockingQueue<Object> sent = new LinkedBlockingQueue<>();
    private final List<String> progress = new CopyOnWriteArrayList<>();
    private final RemoteTestWorker worker = new RemoteTestWorker();
    /**
     * Already complete by default so the listener never blocks; a test swaps in an incomplete
     * future to stall a session's close, and volatile makes that swap visible to the worker's
     * thread.
     */
    private volatile CompletableFuture<Void> closing = CompletableFuture.completedFuture(null);

    @BeforeEach
    void start() {
        worker.start(new WorkerContext() {
            @Override
            public BuildCommunicator getBuildCommunicator() {
                return bytes -> sent.add(Codecs.messageCodec().decode(bytes));
            }

            @Override
            public ProgressListener getProgressListener() {
                return message -> {
                    progress.add(message.get());
                    if (message.get().equals("Closing session")) {
                        // Blocks the worker thread that reported the close until the test
                        // completes the future.
                        closing.join();
                    }
                };
            }
        });
    }

    @AfterEach
    void stop() {
        // Completed before stop, or a close still held in the listener would keep blocking.
        closing.complete(null);
        worker.stop();
    }

    @Test
    void runsPartitionOnClassPathThenClosesTemporaryWorkspace() throws Exception {
        open("a", false, false);
        handle(new ExecuteTests(1, List.of(SAMPLE), false));
        handle(new CloseSession());

        // Everything up to SessionClosed, so the results, the output and the workspace path all
        // come from this one list.
        List<Object> messages = await(SessionClosed.class);
        assertTrue(messages.stream().anyMatch(PartitionResults.class::isInstance), messages::toString);
        assertTrue(messages.toString().contains(SAMPLE + "#passes SUCCESSFUL"), messages::toString);
        assertTrue(messages.toString().contains(SAMPLE + "#fails FAILED: org.opentest4j.AssertionFailedError: expected failure"), messages::toString);
        assertTrue(messages.toString().contains("OutputEvent[STDOUT] sample output"), messages::toString);
        assertFalse(Files.exists(workspaceOf(messages)));
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            while (Collections.frequency(progress, WAITING) < 4) {
                Thread.sleep(10);
            }
        });
    }

    @Test
    void runsPartitionWithJUnitOnModulePath() throws Exception {
        // JUnit jars go on the module path only; the partition must still report both sample
        // results.
        open("a", false, true);
        handle(new ExecuteTests(1, List.of(SAMPLE), false));

        String results = await(PartitionResults.class).toString();
        assertTrue(results.contains(SAMPLE + "#passes SUCCESSFUL") && results.contains(SAMPLE + "#fails FAILED"), results);
    }

    @Test
    void reusesWorkspaceOnlyForSameOptions() throws Exception {
        open("a", true, false);
        handle(new ExecuteTests(1, List.of(SAMPLE), false));
        handle(new CloseSession());
        Path root = workspaceOf(await(SessionClosed.class));
        // A reusable workspace keeps its copied test classes after its session closes.
        assertTrue(Files.exists(root.resolve("classpath/0/test-classes")));

        open("a", true, false);
        handle(new ExecuteTests(2, List.of(SAMPLE), false));
        // Same key and reusable flag give equal WorkspaceOptions, and the second session is
        // expected in the same directory.
        assertEquals(root, workspaceOf(await(PartitionResults.class)));
        handle(new CloseSession());
        await(SessionClosed.class);

        open("b", true, false);
        // Checked right after handle returns, so the test expects opening with other options to
        // have deleted the previous reusable workspace by then.
        assertFalse(Files.exists(root));
    }

    @Test
    void opensSessionWhileTemporaryOneIsStillClosing() throws Exception {
        // An incomplete future stalls the first session's close in the listener while the second
        // session opens and runs.
        closing = new CompletableFuture<>();
        open("a", false, false);
        handle(new ExecuteTests(1, List.of(SAMPLE), false));
        Path first = workspaceOf(await(PartitionResults.class));
        handle(new CloseSession());
        open("a", false, false);
        handle(new ExecuteTests(2, List.of(SAMPLE), false));
        Path root = workspaceOf(await(PartitionResults.class));
        // Releasing the stalled close lets the first session finish; its SessionClosed is the one
        // awaited next.
        closing.complete(null);
        await(SessionClosed.class);
        // The first, temporary workspace is gone, while the second one, opened with equal options
        // during that close, still has its classes.
        assertFalse(Files.exists(first));
        assertTrue(Files.exists(root.resolve("classpath/0/test-classes")));

        handle(new CloseSession());
        await(SessionClosed.class);
        assertFalse(Files.exists(root));
    }

    @Test
    void shutdownNoticeExecuteWithoutSessionAndStopWhileRunning() throws Exception {
        worker.initiateShutdown("reason");
        assertEquals("ShutdownNotice[reason]", await(ShutdownNotice.class).get(0).toString());

        handle(new ExecuteTests(1, List.of(SAMPLE), false));
        // With no open session the execute request is expected to send nothing back.
        assertTrue(sent.isEmpty());

        // sample.hang makes hangsWhenAsked sleep without end, so the test JVM is still busy when
        // stop is called.
        open("a", true, false, "-Dsample.hang=true");
        handle(new ExecuteTests(1, List.of(SAMPLE), false));
        // The first OutputEvent is expected to be the line SampleCases prints before its tests,
        // which holds the pid and tmpdir.
        List<Object> messages = await(OutputEvent.class);
        long pid = Long.parseLong(printed(messages, "pid"));
        worker.stop();
        // An absent handle counts as not alive, so a process that has already ended passes.
        assertFalse(ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false));
        assertFalse(Files.exists(workspaceOf(messages)));
    }

    @Test
    void forwardsJdwpBytesOfDebuggingPartition() throws Exception {
        byte[] handshake = "JDWP-Handshake".getBytes(StandardCharsets.US_ASCII);
        open("a", false, false);
        handle(new ExecuteTests(1, List.of(SAMPLE), true));
        handle(new JdwpPacket(handshake));
        ByteArrayOutputStream debuggee = new ByteArrayOutputStream();
        // receive may gather more than the handshake, so only its first bytes are compared.
        assertArrayEquals(handshake, Arrays.copyOf(receive(debuggee, handshake.length), handshake.length));

        // VirtualMachine.Version command with id 7; the VM_START event may come before its reply
        handle(new JdwpPacket(ByteBuffer.allocate(11).putInt(11).putInt(7).put(new byte[] {0, 1, 1}).array()));
        // Walks the JDWP packets after the handshake: each starts with a 4-byte length and a
        // 4-byte id, and byte 8 holds the flags, where 0x80 marks a reply. Other packets, such as
        // events, are skipped by their length; a 20-byte event at offset 14 moves the offset to
        // 34, and receive then waits for at least 45 bytes.
        for (int offset = handshake.length; ; ) {
            // Waits until a whole 11-byte header is buffered at the current offset; receive
            // returns every byte so far, not just the new ones.
            ByteBuffer packets = ByteBuffer.wrap(receive(debuggee, offset + 11));
            if (packets.getInt(offset + 4) == 7 && packets.get(offset + 8) == (byte) 0x80) {
                break;
            }
            offset += packets.getInt(offset);
        }

        // After the debugger side closes, the partition is expected to run to the end and report
        // its results.
        handle(new CloseJdwpConnection());
        assertTrue(await(PartitionResults.class).toString().contains(SAMPLE + "#passes SUCCESSFUL"));
    }

    /**
     * Commands travel as byte arrays through the same codec that decodes the worker's replies.
     */
    private void handle(Serializable command) {
        worker.handle(Codecs.messageCodec().encode(command));
    }

    private void open(String workspaceKey, boolean reusable, boolean junitOnModulePath, String... jvmArguments) throws IOException {
        List<Path> junit;
        // try-with-resources closes the directory stream that Files.list holds open.
        try (Stream<Path> jars = Files.list(Paths.get("target/junit"))) {
            junit = jars.collect(Collectors.toList());
        }
        List<Path> classpath = new ArrayList<>(List.of(Paths.get("target/test-classes")));
        // In the module-path case the JUnit jars stay off the classpath, so JUnit can only come
        // from the module path.
        if (!junitOnModulePath) {
            classpath.addAll(junit);
        }
        WorkspaceOptions options = new WorkspaceOptions(workspaceKey, reusable);
        // Every session uses the id "session"; extra JVM arguments such as -Dsample.hang=true go
        // in last.
        handle(OpenSession.of("session", options, classpath, junitOnModulePath ? junit : List.of(), List.of(jvmArguments)));
    }

    /**
     * The messages sent from now on, up to the first of the given type.
     */
    private List<Object> await(Class<?> type) throws InterruptedException {
        List<Object> messages = new ArrayList<>();
        do {
            // Fails the test after 60 seconds without a message; the assertion text lists what did
            // arrive.
            Object message = sent.poll(60, TimeUnit.SECONDS);
            assertNotNull(message, "No " + type.getSimpleName() + " after " + messages);
            messages.add(message);
        } while (!type.isInstance(messages.get(messages.size() - 1)));
        return messages;
    }

    private byte[] receive(ByteArrayOutputStream debuggee, int atLeast) throws InterruptedException {
        // JDWP bytes can arrive split over several JdwpPacket messages, so they are appended until
        // enough are buffered; other messages that come in between are dropped.
        while (debuggee.size() < atLeast) {
            List<Object> messages = await(JdwpPacket.class);
            debuggee.writeBytes(((JdwpPacket) messages.get(messages.size() - 1)).getBytes());
        }
        return debuggee.toByteArray();
    }

    /**
     * The workspace of the test JVM whose first line, from SampleCases, is among the messages.
     */
    private static Path workspaceOf(List<Object> messages) {
        // The JVM's tmpdir is taken to sit directly in its workspace, so tmpdir /w/abc/tmp gives
        // the root /w/abc.
        return Paths.get(printed(messages, "tmpdir")).getParent();
    }

    private static String printed(List<Object> messages, String key) {
        // Searches the toString of the whole list; the value stops at whitespace or a comma, since
        // List.toString separates elements with ", ". For "pid 4242 tmpdir /x/t" and key pid the
        // result is 4242.
        Matcher matcher = Pattern.compile(key + " ([^\\s,]+)").matcher(messages.toString());
        assertTrue(matcher.find(), messages::toString);
        return matcher.group(1);
    }
}
