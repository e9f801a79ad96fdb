/*
 * Starts a child Java process that runs a given main class with extra launcher jars copied out of
 * bundled resources, and returns a handle for talking to that child over a loopback socket. launch
 * prepares the jars once per launcher, opens a server socket on a free port, passes that port as
 * the child's last program argument, and wraps the started process in two layers.
 * ForkedProcessImpl accepts the child's connection, explains communication failures and terminates
 * the process. ExecutorForkedProcess runs the blocking calls on its own executor, so an
 * interrupted caller can stop the child, and terminates the inner layer once the process exits.
 */
package com.torronix.enterprise.testdistribution.launcher.javaexec;

import com.torronix.enterprise.testdistribution.worker.obfuscated.concurrent.ExecutorFactory;
import com.torronix.enterprise.testdistribution.worker.obfuscated.message.OutputEvent;
import com.torronix.enterprise.testdistribution.worker.obfuscated.net.SocketAcceptor;
import com.torronix.enterprise.testdistribution.worker.obfuscated.process.CommandLine;
import com.torronix.enterprise.testdistribution.worker.obfuscated.process.ProcessLauncher;
import com.torronix.nullability.Nullable;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;

import javax.annotation.concurrent.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Safe to share between callers: the copied launcher classpath is built under the instance lock,
 * and each launch gets its own server socket and process wrappers.
 */
@ThreadSafe
public class ForkedJavaLauncher implements AutoCloseable {

    private static final Logger LOGGER = LoggerFactory.getLogger(ForkedJavaLauncher.class);
    /**
     * One process launcher serves every launch and is also handed to each ThreadDumper, so closing
     * this launcher closes it for all of them.
     */
    private final ProcessLauncher processLauncher = new ProcessLauncher();

    /**
     * Null until the first launch fills it in prepareClasspath; every later launch reuses the same
     * copied jars.
     */
    @Nullable
    private ForkedClasspath forkedClasspath;

    @Override
    public void close() {
        processLauncher.close();
    }

    /**
     * prepareClasspath must run before buildCommandLine, because getClasspath fails on a null
     * classpath. Until the process is launched this method owns the server socket and closes it on
     * failure so the port is released. After that the socket belongs to ForkedProcessImpl, which
     * closes it on terminate.
     */
    public ForkedProcess launch(ForkOptions forkOptions, String mainClass, BiConsumer<OutputEvent.Stream, String> outputConsumer) throws IOException {
        prepareClasspath();
        ServerSocket serverSocket = openLoopbackServer();
        ProcessLauncher.LaunchedProcess process;
        try {
            CommandLine command = buildCommandLine(forkOptions, mainClass, serverSocket);
            process = processLauncher.launch(command, forkOptions, outputConsumer);
        } catch (IOException e) {
            serverSocket.close();
            throw e;
        }
        // The child gets two minutes to connect back unless timeouts are disabled, in which case
        // an empty Optional reaches the socket accept.
        Optional<Duration> connectionTimeout = forkOptions.isConnectionTimeoutDisabled() ? Optional.empty() : Optional.of(Duration.ofMinutes(2));
        return new ExecutorForkedProcess(process, new ForkedProcessImpl(process, forkOptions.getTerminationTimeout(), new ThreadDumper(forkOptions, processLauncher), serverSocket, connectionTimeout));
    }

    private CommandLine buildCommandLine(ForkOptions forkOptions, String mainClass, ServerSocket serverSocket) throws IOException {
        CommandLineBuilder command = CommandLineBuilder.forExecutable(forkOptions.getJavaExecutable());

        command.jvmArgs(forkOptions.getJvmArguments());
        addTemporaryDirectoryOption(command, forkOptions.getTemporaryDirectory());
        if (needsJUnitLauncher(forkOptions)) {
            // run the forked launcher as a module when the JUnit Platform engine is on the module path
            command
                .modulePath(forkOptions.getModulePath().plus(getClasspath()))
                .classpath(forkOptions.getClasspath())
                .jvmArg("--add-modules=org.junit.platform.launcher")
                .args("-m", "com.torronix.enterprise.testdistribution.launcher.forked/" + mainClass);
        } else {
            // Without a JUnit Platform engine on the module path, the launcher jars are appended
            // to the user classpath and the main class is started by name.
            command
                .classpath(forkOptions.getClasspath().plus(getClasspath()))
                .modulePath(forkOptions.getModulePath())
                .args(mainClass);
        }

        // When this system property is "true", the child starts a JDWP agent on port 5005 with
        // suspend=y, so it waits for a debugger to attach before running.
        if (Boolean.getBoolean("develocity.testacceleration.debugForkedLauncher")) {
            command.jvmArg("-agentlib:jdwp=transport=dt_socket,server=y,suspend=y,address=5005");
        }
        // The port goes last, after the main class or module arguments, so the child receives it
        // as a program argument.
        return command
            .args(String.valueOf(serverSocket.getLocalPort()))
            .build();
    }

    /**
     * Only file names are checked: an entry whose file name contains "junit-platform-engine"
     * selects the module launch, wherever it sits.
     */
    private static boolean needsJUnitLauncher(ForkOptions forkOptions) {
        return forkOptions.getModulePath().getEntries().stream()
            .anyMatch(path -> path.getFileName().toString().contains("junit-platform-engine"));
    }

    @SuppressFBWarnings(value = "SECUSS", justification = "use of unencrypted socket is intentional since it's a local connection using the loopback interface")
    private static ServerSocket openLoopbackServer() throws IOException {
        // Port 0 lets the system pick a free port, the backlog of 1 fits the single child that
        // connects, and binding to loopback limits connections to the local host.
        return new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    }

    /**
     * A null directory adds no option, so the child keeps its default temporary directory.
     */
    private static void addTemporaryDirectoryOption(CommandLineBuilder cliBuilder, @Nullable Path temporaryDirectoryPath) {
        if (temporaryDirectoryPath == null) {
            return;
        }
        cliBuilder.jvmArg(String.format("-Djava.io.tmpdir=%s", temporaryDirectoryPath));
    }

    /**
     * Synchronized so that concurrent first launches copy the jars only once. Each line of the
     * listing resource names another resource next to this class, which is copied into a new
     * temporary directory. If any step throws, the field stays null and the next launch starts
     * again in a fresh directory.
     */
    private synchronized void prepareClasspath() throws IOException {
        if (forkedClasspath == null) {
            List<Path> classpath = new ArrayList<>();
            Path tmpDir = Files.createTempDirectory("test-distribution-test-launcher-forked");
            // The directory is registered before its files; deleteOnExit works in reverse order of
            // registration, so the files are removed first and the directory is empty when its
            // turn comes.
            tmpDir.toFile().deleteOnExit();
            // A missing listing resource fails here with a NullPointerException rather than
            // producing an empty classpath.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(Objects.requireNonNull(ForkedJavaLauncher.class.getResourceAsStream("forked-launcher.classpath")), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    Path dst = tmpDir.resolve(line);
                    try (
                        InputStream is = ForkedJavaLauncher.class.getResourceAsStream(line)
                    ) {
                        // Files.copy without options refuses an existing target, so a name listed
                        // twice makes the copy throw.
                        Files.copy(Objects.requireNonNull(is), dst);
                    }
                    dst.toFile().deleteOnExit();
                    classpath.add(dst);
                }
            }
            this.forkedClasspath = ForkedClasspath.of(classpath);
        }
    }

    /**
     * Throws a NullPointerException when called before prepareClasspath has filled the field.
     */
    private ForkedClasspath getClasspath() {
        return Objects.requireNonNull(this.forkedClasspath);
    }

    public interface ForkedProcess extends Closeable {

        Socket getSocket() throws IOException, InterruptedException, TimeoutException;

        <T> T execute(IoAction<T> action) throws IOException, InterruptedException, TimeoutException;

        void waitForExit() throws InterruptedException, TimeoutException;

        /**
         * Closing is the same as a regular termination.
         */
        @Override
        default void close() throws IOException {
            terminate(StopReason.REGULAR);
        }

        void terminate(StopReason reason) throws IOException;

        /**
         * The reason recorded first decides how later communication failures are logged:
         * INTERRUPTED turns them into debug messages.
         */
        enum StopReason {
            INTERRUPTED,
            REGULAR
        }
    }

    static class ForkedProcessImpl implements ForkedProcess {
        /**
         * Null while the process is live; the first terminate call stores its reason here, and
         * later calls change nothing.
         */
        private final AtomicReference<StopReason> stopReason = new AtomicReference<>();
        private final ProcessLauncher.LaunchedProcess process;
        private final Duration terminationTimeout;
        private final ThreadDumper threadDumper;
        private final ServerSocket serverSocket;
        private final Optional<Duration> connectionTimeout;

        ForkedProcessImpl(ProcessLauncher.LaunchedProcess process, Duration terminationTimeout, ThreadDumper threadDumper, ServerSocket serverSocket, Optional<Duration> connectionTimeout) {
            this.process = process;
            this.terminationTimeout = terminationTimeout;
            this.threadDumper = threadDumper;
            this.serverSocket = serverSocket;
            this.connectionTimeout = connectionTimeout;
        }

        @Override
        public Socket getSocket() throws IOException {
            // Blocks until the child connects, the connection timeout runs out, or terminate
            // closes the server socket.
            return SocketAcceptor.accept(serverSocket, connectionTimeout);
        }

        @Override
        public <T> T execute(IoAction<T> action) throws InterruptedException, IOException, TimeoutException {
            // On a failure the process gets five seconds to show whether it has exited, and the
            // outcome selects one of three paths.
            try {
                return action.execute();
            } catch (IOException | RuntimeException e) {
                // figure out if the process exited unexpectedly
                Optional<Integer> exitValue = process.waitFor(Duration.ofSeconds(5));
                if (exitValue.isPresent()) {
                    // The process has exited after the caller interrupted it, so the failure is
                    // expected; the original exception is rethrown unchanged.
                    if (stopReason.get() == StopReason.INTERRUPTED) {
                        // the process was cancelled, so the failure is only logged at debug level
                        LOGGER.debug("Failure while communicating with forked test JVM after being cancelled (exit value {})", exitValue.get(), e);
                        throw e;
                    } else {
                        // An exit nobody asked for is reported as an ExecException carrying the
                        // exit value, with the original failure attached as suppressed.
                        LOGGER.error("Failure while communicating with forked test JVM; process has terminated unexpectedly with exit value {}", exitValue.get(), e);
                        ExecException ee = new ExecException("Forked test JVM terminated unexpectedly with exit value " + exitValue.get());
                        ee.addSuppressed(e);
                        throw ee;
                    }
                } else {
                    // The process is still running but the channel failed, so it is killed before
                    // the original exception is rethrown.
                    LOGGER.error("Failure while communicating with forked test JVM; will forcibly stop process", e);
                    process.kill();
                    throw e;
                }
            }
        }

        @Override
        public void waitForExit() throws InterruptedException, TimeoutException {
            // A child that outlives the termination timeout gets a thread dump in the
            // TimeoutException. getSeconds drops the fraction, so a timeout of 1500 ms is reported
            // as 1 second.
            Optional<Integer> exitValue = process.waitFor(terminationTimeout);
            if (!exitValue.isPresent()) {
                String threadDump = threadDumper.dumpThreads(process.getPid());
                throw new TimeoutException(String.format("Forked test JVM did not terminate cleanly within %d seconds%nThread Dump:%n%s", terminationTimeout.getSeconds(), threadDump));
            }
            // An exit value other than zero fails, even though the process did end in time.
            if (exitValue.get() != 0) {
                throw new ExecException("Forked test JVM finished with non-zero exit value " + exitValue.get());
            }
        }

        @Override
        public void terminate(StopReason reason) throws IOException {
            // The compare-and-set lets only the first caller do the shutdown. Both steps are
            // attempted even when the first fails: a socket close error is kept, and a kill
            // failure is attached to it as suppressed, or wrapped in an IOException if the close
            // succeeded.
            if (stopReason.compareAndSet(null, reason)) {
                IOException exception = null;
                try {
                    // Closing the server socket makes a blocked getSocket accept fail at once
                    // instead of waiting out the connection timeout.
                    serverSocket.close();
                } catch (IOException e) {
                    exception = e;
                }
                try {
                    process.kill();
                } catch (InterruptedException | TimeoutException e) {
                    if (exception != null) {
                        exception.addSuppressed(e);
                    } else {
                        exception = new IOException(e);
                    }
                }
                if (exception != null) {
                    throw exception;
                }
            }
        }
    }

    static class ExecutorForkedProcess implements ForkedProcess {
        /**
         * Each process gets its own executor, which runs both the exit watcher and the calls
         * submitted from getSocket and execute.
         */
        private final ExecutorService executor = ExecutorFactory.newExecutor("TestDistribution-JavaProcessLauncher-%s");
        private final ForkedProcess delegate;

        private ExecutorForkedProcess(ProcessLauncher.LaunchedProcess process, ForkedProcess delegate) {
            this.delegate = delegate;
            // The watcher starts in the constructor, so a child that exits on its own terminates
            // the inner layer with REGULAR. That closes the server socket and makes a later
            // terminate with INTERRUPTED a no-op.
            watchProcess(process);
        }

        private void watchProcess(ProcessLauncher.LaunchedProcess process) {
            // whenComplete runs whether the wait ended normally or threw, so the inner layer is
            // stopped in both cases.
            CompletableFuture.runAsync(() -> awaitExit(process), executor)
                .whenComplete((aVoid, throwable) -> stopDelegate(StopReason.REGULAR));
        }

        /**
         * The interruption, for example from shutdownNow, is wrapped unchecked because runAsync
         * takes a Runnable; the completion handler still runs.
         */
        private static void awaitExit(ProcessLauncher.LaunchedProcess process) {
            try {
                process.waitFor();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public Socket getSocket() throws InterruptedException, IOException, TimeoutException {
            return submit(delegate::getSocket);
        }

        @Override
        public <T> T execute(IoAction<T> action) throws InterruptedException, IOException, TimeoutException {
            return submit(() -> delegate.execute(action));
        }

        @Override
        public void waitForExit() throws InterruptedException, TimeoutException {
            // Runs on the caller's thread, since the inner wait is already bounded by the
            // termination timeout.
            delegate.waitForExit();
        }

        /**
         * The work runs on the executor so the caller's wait can be interrupted. On interruption
         * the inner layer is terminated first, which kills the child and closes the socket and so
         * unblocks the task, and only then is the task cancelled. Causes that are IOException,
         * RuntimeException or TimeoutException are rethrown as they are; any other cause,
         * including an Error or an InterruptedException raised inside the task, is wrapped in a
         * RuntimeException.
         */
        private <T> T submit(Callable<T> callable) throws InterruptedException, IOException, TimeoutException {
            Future<T> future = executor.submit(callable);
            try {
                return future.get();
            } catch (InterruptedException e) {
                stopDelegate(StopReason.INTERRUPTED);
                future.cancel(true);
                throw e;
            } catch (ExecutionException e) {
                Throwable cause = e.getCause();
                if (cause instanceof IOException) {
                    throw (IOException) cause;
                } else if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                } else if (cause instanceof TimeoutException) {
                    throw (TimeoutException) cause;
                } else {
                    throw new RuntimeException(cause);
                }
            }
        }

        /**
         * Called from the interrupt path and from the exit watcher, where a close failure has
         * nowhere to go, so it is dropped.
         */
        private void stopDelegate(StopReason reason) {
            try {
                delegate.terminate(reason);
            } catch (IOException e) {
                // ignore
            }
        }

        @Override
        public void terminate(StopReason reason) throws IOException {
            // The inner layer is terminated before the executor is shut down so that tasks blocked
            // on the socket or process can finish. The wait for the executor is capped at five
            // seconds, and an interruption during that wait sets the thread's interrupt flag
            // again.
            this.delegate.terminate(reason);
            this.executor.shutdownNow();
            try {
                this.executor.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @FunctionalInterface
    public interface IoAction<T> {
        T execute() throws IOException;
    }
}
