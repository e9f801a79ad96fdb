/*
 * Runs a command line in the fork options' working directory and starts two daemon threads that
 * pass each line of its standard output and error to one shared consumer. Started processes sit in
 * a concurrent set until they exit, so close kills only those still alive. LaunchedProcess keeps
 * the reader threads so its waits can join them after the process ends.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.process;

import com.torronix.enterprise.testdistribution.launcher.javaexec.ForkOptions;
import com.torronix.enterprise.testdistribution.worker.obfuscated.message.OutputEvent;
import com.torronix.enterprise.testdistribution.worker.obfuscated.util.Closeables;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts processes and feeds each line they print to a consumer. Closing it kills every process
 * it started that is still running.
 */
public class ProcessLauncher implements AutoCloseable {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProcessLauncher.class);
    /**
     * Concurrent because onExit callbacks remove entries from other threads while close may be
     * streaming over the set.
     */
    private final Set<LaunchedProcess> running = ConcurrentHashMap.newKeySet();

    public LaunchedProcess launch(CommandLine commandLine, ForkOptions forkOptions, BiConsumer<OutputEvent.Stream, String> outputConsumer) throws IOException {
        LOGGER.debug("Starting {}", commandLine);
        Process process = new ProcessBuilder(commandLine.getArguments())
            .directory(forkOptions.getWorkingDirectory().toFile())
            .start();
        LaunchedProcess launched = new LaunchedProcess(process, List.of(
            readLines(process.getInputStream(), OutputEvent.Stream.STDOUT, outputConsumer),
            readLines(process.getErrorStream(), OutputEvent.Stream.STDERR, outputConsumer)));
        running.add(launched);
        // If the process has already ended, thenRun runs the removal at once, so even a very fast
        // exit leaves the set.
        process.onExit().thenRun(() -> running.remove(launched));
        return launched;
    }

    private static Thread readLines(InputStream output, OutputEvent.Stream stream, BiConsumer<OutputEvent.Stream, String> outputConsumer) {
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(output, Charset.defaultCharset()))) {
                String line;
                // readLine gives null at end of stream, once every holder of the process's output
                // has closed it.
                while ((line = lines.readLine()) != null) {
                    // Both reader threads call the same consumer, possibly at the same time, so it
                    // must be thread-safe.
                    outputConsumer.accept(stream, line);
                }
            } catch (IOException e) {
                LOGGER.debug("Stopped reading {} of a process", stream, e);
            }
        }, "TestDistribution-ProcessOutput-" + stream);
        reader.setDaemon(true);
        reader.start();
        return reader;
    }

    @Override
    public void close() {
        // Each kill is wrapped as an AutoCloseable so closeAll tries every process even after one
        // throws; each kill waits up to ten seconds, so several stuck processes add up.
        Closeables.closeAll(running.stream().<AutoCloseable>map(process -> process::kill).toArray(AutoCloseable[]::new));
    }

    /**
     * A started process. Waiting for its exit also waits until all it printed has been consumed.
     */
    public static final class LaunchedProcess {
        private final Process process;
        private final List<Thread> outputReaders;

        private LaunchedProcess(Process process, List<Thread> outputReaders) {
            this.process = process;
            this.outputReaders = outputReaders;
        }

        public int waitFor() throws InterruptedException {
            int exitValue = process.waitFor();
            awaitOutput();
            return exitValue;
        }

        public Optional<Integer> waitFor(Duration timeout) throws InterruptedException {
            // On timeout the readers are not joined and the process is left running for the caller
            // to handle.
            if (!process.waitFor(timeout.toMillis(), TimeUnit.MILLISECONDS)) {
                return Optional.empty();
            }
            awaitOutput();
            return Optional.of(process.exitValue());
        }

        private void awaitOutput() throws InterruptedException {
            for (Thread reader : outputReaders) {
                // Joins with no time limit, so anything that inherited the output streams and
                // keeps them open delays this wait.
                reader.join();
            }
        }

        public void kill() throws InterruptedException, TimeoutException {
            process.destroyForcibly();
            // destroyForcibly only requests the end; this bounded wait turns a process that stays
            // alive into a TimeoutException.
            if (!process.waitFor(10, TimeUnit.SECONDS)) {
                throw new TimeoutException("Process " + getPid() + " did not end within 10 seconds of being killed");
            }
        }

        public long getPid() {
            return process.pid();
        }
    }
}
