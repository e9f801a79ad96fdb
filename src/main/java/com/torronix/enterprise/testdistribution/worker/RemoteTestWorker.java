/*
 * Carries out test work for a build agent: commands arrive as encoded bytes, are decoded, and are
 * passed to the current state object held in an atomic reference. The states are STOPPED, STARTED,
 * SESSION_OPENED and RUNNING_TESTS, and each gets its behaviour from default methods in small
 * interfaces, while commands a state does not handle are logged as warnings. A state asks for a
 * move through maybeTransition, whose compare-and-set drops a move based on an outdated state,
 * whereas stop sets STOPPED unconditionally. start has to be called before commands are handled,
 * because STOPPED rejects every command. Replies and progress go out through WorkerCommunicator,
 * and WorkspaceProvisioner keeps one workspace directory that later sessions reuse while it stays
 * compatible.
 */
package com.torronix.enterprise.testdistribution.worker;

import com.torronix.enterprise.testdistribution.agent.protocol.Worker;
import com.torronix.enterprise.testdistribution.agent.protocol.WorkerContext;
import com.torronix.enterprise.testdistribution.worker.obfuscated.codec.Codecs;
import com.torronix.enterprise.testdistribution.worker.obfuscated.command.CloseJdwpConnection;
import com.torronix.enterprise.testdistribution.worker.obfuscated.command.CloseSession;
import com.torronix.enterprise.testdistribution.worker.obfuscated.command.ExecuteTests;
import com.torronix.enterprise.testdistribution.worker.obfuscated.command.JdwpPacket;
import com.torronix.enterprise.testdistribution.worker.obfuscated.command.OpenSession;
import com.torronix.enterprise.testdistribution.worker.obfuscated.command.Request;
import com.torronix.enterprise.testdistribution.worker.obfuscated.command.ShutdownNotice;
import com.torronix.enterprise.testdistribution.worker.obfuscated.command.WorkspaceOptions;
import com.torronix.enterprise.testdistribution.worker.obfuscated.launcher.DefaultTestLauncher;
import com.torronix.enterprise.testdistribution.worker.obfuscated.launcher.TestLauncher;
import com.torronix.enterprise.testdistribution.worker.obfuscated.message.InboundMessage;
import com.torronix.enterprise.testdistribution.worker.obfuscated.message.OutboundMessage;
import com.torronix.enterprise.testdistribution.worker.obfuscated.util.Closeables;
import com.torronix.nullability.Nullable;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This implementation uses an explicit state machine to react to commands from the build agent.
 */
public class RemoteTestWorker implements Worker {

    private static final Logger LOGGER = LoggerFactory.getLogger(RemoteTestWorker.class);

    /**
     * Called on each start, so every start gets a new launcher, which the onStop of the later
     * states closes.
     */
    private final Supplier<TestLauncher> launcherFactory;

    private final AtomicReference<WorkerState> state = new AtomicReference<>(WorkerState.STOPPED);

    public RemoteTestWorker() {
        this(DefaultTestLauncher::new);
    }

    RemoteTestWorker(Supplier<TestLauncher> launcherFactory) {
        this.launcherFactory = launcherFactory;
    }

    /**
     * The move is made only from STOPPED; from any other state it is refused with a warning and
     * the worker keeps its current state.
     */
    public void start(WorkerContext workerContext) {
        WorkerCommunicator communicator = new WorkerCommunicator(workerContext);
        maybeTransition(WorkerState.STOPPED, new StartedState(workerContext, launcherFactory.get(), communicator, new WorkspaceProvisioner(communicator)));
    }

    @Override
    public void handle(byte[] commandBytes) {
        // A decoded message that is not an InboundMessage fails this cast with a
        // ClassCastException.
        InboundMessage command = (InboundMessage) Codecs.messageCodec().decode(commandBytes);
        LOGGER.debug("Received message {}", command);

        // Message types other than the five handled below are dropped without any log entry.
        if (command instanceof OpenSession) {
            state.get().onOpenSession((OpenSession) command, this::maybeTransition);

        } else if (command instanceof ExecuteTests) {
            state.get().onExecuteTests((ExecuteTests) command, this::maybeTransition);

        } else if (command instanceof CloseSession) {
            state.get().onCloseSession((CloseSession) command, this::maybeTransition);

        } else if (command instanceof JdwpPacket) {
            state.get().onJdwpPacket((JdwpPacket) command, this::maybeTransition);

        } else if (command instanceof CloseJdwpConnection) {
            state.get().onCloseJdwp(this::maybeTransition);

        }
    }

    @Override
    public void initiateShutdown(String reasonMessage) {
        // Only states that can reach the build pass the reason on as a notice; in STOPPED the
        // request has no effect.
        state.get().onShutdownRequest(reasonMessage, this::maybeTransition);
    }

    public void stop() {
        // The current state releases its resources first, and the worker then becomes STOPPED
        // whatever that state was.
        state.get().onStop();
        transition(WorkerState.STOPPED);
    }

    private void maybeTransition(WorkerState from, WorkerState to) {
        // States are compared by identity. RunningTestsState returns itself as its next state, so
        // a move from it to itself succeeds as long as it is still the current state.
        if (state.compareAndSet(from, to)) {
            LOGGER.debug("{} > {}", from.getDisplayName(), to.getDisplayName());
        } else {
            LOGGER.warn("Failed to transition from {} to {}", from.getDisplayName(), to.getDisplayName());
        }
    }

    private void transition(WorkerState to) {
        LOGGER.debug("{} > {}", state.get().getDisplayName(), to.getDisplayName());
        state.set(to);
    }

    @FunctionalInterface
    private interface StateTransition {
        void apply(WorkerState from, WorkerState to);
    }

    private interface WorkerState {
        /**
         * Has nothing but a name: every command falls through to the warning defaults, and
         * shutdown and stop do nothing.
         */
        WorkerState STOPPED = () -> "STOPPED";

        String getDisplayName();

        default void onShutdownRequest(String reasonMessage, StateTransition transition) {
        }

        default void onStop() {
        }

        default void onOpenSession(OpenSession cmd, StateTransition stateTransition) {
            warnUnexpected("open remote session");
        }

        default void onExecuteTests(ExecuteTests cmd, StateTransition stateTransition) {
            warnUnexpected("execute tests remotely");
        }

        default void onCloseSession(CloseSession cmd, StateTransition stateTransition) {
            warnUnexpected("close remote session");
        }

        default void onJdwpPacket(JdwpPacket cmd, StateTransition stateTransition) {
            warnUnexpected("forward JDWP packet");
        }

        default void onCloseJdwp(StateTransition stateTransition) {
            warnUnexpected("close JDWP connection");
        }

        default void warnUnexpected(String action) {
            LOGGER.warn("Received an unexpected command to {} in the {} test worker state", action, getDisplayName());
        }
    }

    /**
     * States that hold a communicator send a shutdown request on to the build as a ShutdownNotice
     * carrying the reason text.
     */
    private interface CommunicatingState extends WorkerState {
        WorkerCommunicator getCommunicator();

        @Override
        default void onShutdownRequest(String reasonMessage, StateTransition transition) {
            getCommunicator().sendStatus(reasonMessage);
        }
    }

    private interface SessionState extends WorkerState {

        WorkerContext getContext();

        TestLauncher getLauncher();

        WorkerCommunicator getCommunicator();

        WorkspaceProvisioner getWorkspaceProvisioner();

        RemoteTestExecution getRemoteExecution();

        @Override
        default void onCloseSession(CloseSession cmd, StateTransition transition) {
            // The transition to STARTED happens immediately, without waiting for the close to
            // finish. When the close completes, this session's workspace is deleted if it is not
            // reusable and no next session has replaced it yet, the reply is sent, and the
            // execution is stopped. A reusable workspace stays available to the next compatible
            // session.
            getRemoteExecution().closeSession(this::announceClosing)
                .whenComplete((result, error) -> {
                    // The identity check deletes only when the provisioner still holds this
                    // session's workspace; if an incompatible later session has already been given
                    // a new one, nothing is deleted here.
                    getWorkspaceProvisioner().disposeIf(workspace -> workspace == getRemoteExecution().getWorkspace() && !workspace.isReusable());
                    getCommunicator().onResult(cmd, result, error);
                    // The reply goes out before the execution is stopped.
                    getRemoteExecution().stop();
                });
            transition.apply(this, new StartedState(getContext(), getLauncher(), getCommunicator(), getWorkspaceProvisioner()));
        }

        default void announceClosing() {
            getCommunicator().reportProgress(() -> "Closing session");
            LOGGER.info("Closing current session");
        }
    }

    private interface ExecutingState extends WorkerState {
        WorkerCommunicator getCommunicator();

        RemoteTestExecution getRemoteExecution();

        @Override
        default void onExecuteTests(ExecuteTests cmd, StateTransition transition) {
            // The result is reported when the future completes. The handler itself returns at once
            // and moves to nextState, so another ExecuteTests can arrive while this one is still
            // running.
            getRemoteExecution().executeTests(cmd, () -> {
                announceExecuting();
                LOGGER.info("Executing partition {}", cmd.getPartitionNumber());
            })
                .whenComplete((result, error) -> getCommunicator().onResult(cmd, result, error));
            transition.apply(this, nextState());
        }

        WorkerState nextState();

        default void announceExecuting() {
            getCommunicator().reportProgress(() -> "Executing tests");
        }
    }

    private interface DebugState extends WorkerState {
        /**
         * Forwards debugger traffic to the execution and keeps the current state.
         */
        RemoteTestExecution getRemoteExecution();

        @Override
        default void onJdwpPacket(JdwpPacket cmd, StateTransition transition) {
            getRemoteExecution().forwardJdwpPacket(cmd);
        }

        @Override
        default void onCloseJdwp(StateTransition transition) {
            getRemoteExecution().closeJdwpConnection();
        }
    }

    /**
     * Waits between sessions: it handles only opening a session and shutdown notices, and has no
     * execution to stop.
     */
    private static final class StartedState implements CommunicatingState {
        private final WorkerCommunicator communicator;
        private final WorkspaceProvisioner workspaceProvisioner;
        private final WorkerContext context;
        private final TestLauncher launcher;

        private StartedState(WorkerContext context, TestLauncher launcher, WorkerCommunicator communicator, WorkspaceProvisioner workspaceProvisioner) {
            this.communicator = communicator;
            this.workspaceProvisioner = workspaceProvisioner;
            this.context = context;
            this.launcher = launcher;

            // Every new STARTED state reports "waiting", including the one created when a session
            // closes.
            communicator.announceWaiting();
        }

        @Override
        public String getDisplayName() {
            return "STARTED";
        }

        @Override
        public WorkerCommunicator getCommunicator() {
            return communicator;
        }

        @Override
        public void onOpenSession(OpenSession cmd, StateTransition transition) {
            // The workspace is obtained synchronously. If creating the directory throws, no
            // transition happens and the worker stays in STARTED.
            Workspace workspace = workspaceProvisioner.getOrCreateWorkspace(cmd.getWorkspaceOptions());
            RemoteTestExecution remoteExecution = new RemoteTestExecution(workspace, launcher, context, communicator::reportProgress);
            // The move comes before openSession, so commands that arrive while the session is
            // opening are handled by the new SESSION_OPENED state.
            transition.apply(this, new SessionOpenedState(context, launcher, communicator, workspaceProvisioner, remoteExecution));
            remoteExecution.openSession(cmd, () -> {
                announceOpening();
                LOGGER.info("Opening session {}", cmd.getSessionId());
            })
                .whenComplete((result, error) -> communicator.onResult(cmd, result, error));
        }

        private void announceOpening() {
            communicator.reportProgress(() -> "Opening session");
        }

        @Override
        public void onStop() {
            // Closing the provisioner deletes any workspace still held, reusable or not.
            Closeables.closeAll(workspaceProvisioner, launcher);
        }
    }

    /**
     * Holds an open session. Executing tests moves the worker to RUNNING_TESTS, and closing the
     * session moves it back to STARTED.
     */
    private static final class SessionOpenedState implements DebugState, SessionState, CommunicatingState, ExecutingState {
        private final WorkerContext context;
        private final TestLauncher launcher;
        private final WorkerCommunicator communicator;
        private final WorkspaceProvisioner workspaceProvisioner;
        private final RemoteTestExecution remoteExecution;

        private SessionOpenedState(WorkerContext context, TestLauncher launcher, WorkerCommunicator communicator, WorkspaceProvisioner workspaceProvisioner, RemoteTestExecution remoteTestExecution) {
            this.context = context;
            this.launcher = launcher;
            this.communicator = communicator;
            this.workspaceProvisioner = workspaceProvisioner;
            this.remoteExecution = remoteTestExecution;
        }

        @Override
        public String getDisplayName() {
            return "SESSION_OPENED";
        }

        @Override
        public WorkerContext getContext() {
            return context;
        }

        @Override
        public TestLauncher getLauncher() {
            return launcher;
        }

        @Override
        public WorkerCommunicator getCommunicator() {
            return communicator;
        }

        @Override
        public WorkspaceProvisioner getWorkspaceProvisioner() {
            return workspaceProvisioner;
        }

        @Override
        public RemoteTestExecution getRemoteExecution() {
            return remoteExecution;
        }

        @Override
        public WorkerState nextState() {
            return new RunningTestsState(context, launcher, communicator, workspaceProvisioner, remoteExecution);
        }

        @Override
        public void onStop() {
            // The execution is stopped before the provisioner deletes the workspace it was created
            // with and before the launcher is closed.
            Closeables.closeAll(remoteExecution::stop, workspaceProvisioner, launcher);
        }
    }

    /**
     * Same behaviour as SESSION_OPENED, except that further ExecuteTests commands keep the worker
     * in this state.
     */
    private static final class RunningTestsState implements DebugState, SessionState, CommunicatingState, ExecutingState {
        private final WorkerContext context;
        private final TestLauncher launcher;
        private final WorkerCommunicator communicator;
        private final WorkspaceProvisioner workspaceProvisioner;
        private final RemoteTestExecution remoteExecution;

        private RunningTestsState(WorkerContext context, TestLauncher launcher, WorkerCommunicator communicator, WorkspaceProvisioner workspaceProvisioner, RemoteTestExecution remoteTestExecution) {
            this.context = context;
            this.launcher = launcher;
            this.communicator = communicator;
            this.workspaceProvisioner = workspaceProvisioner;
            this.remoteExecution = remoteTestExecution;
        }

        @Override
        public String getDisplayName() {
            return "RUNNING_TESTS";
        }

        @Override
        public WorkerContext getContext() {
            return context;
        }

        @Override
        public TestLauncher getLauncher() {
            return launcher;
        }

        @Override
        public WorkerCommunicator getCommunicator() {
            return communicator;
        }

        @Override
        public WorkspaceProvisioner getWorkspaceProvisioner() {
            return workspaceProvisioner;
        }

        @Override
        public RemoteTestExecution getRemoteExecution() {
            return remoteExecution;
        }

        @Override
        public WorkerState nextState() {
            return this;
        }

        @Override
        public void onStop() {
            Closeables.closeAll(remoteExecution::stop, workspaceProvisioner, launcher);
        }
    }

    /**
     * Provides access to communication channel with the build.
     */
    private static final class WorkerCommunicator {
        private final WorkerContext context;

        private WorkerCommunicator(WorkerContext context) {
            this.context = context;
        }

        void sendStatus(String message) {
            // Only shutdown requests use this; the message goes out as a ShutdownNotice.
            sendMessage(ShutdownNotice.create(message));
        }

        void sendMessage(OutboundMessage message) {
            LOGGER.debug("Sending message {}", message);
            // Encoded with the same codec that handle uses for decoding.
            context.getBuildCommunicator().sendMessage(Codecs.messageCodec().encode(message));
        }

        void announceWaiting() {
            reportProgress(() -> "Waiting for test execution requests");
        }

        void reportProgress(Supplier<String> workerProgressMessage) {
            context.getProgressListener().onWorkerProgress(workerProgressMessage);
        }

        /**
         * A result is logged; if it carries a reply, the reply is sent and the worker reports
         * itself as waiting again, and without a reply nothing is sent. A missing result means
         * failure: only the error and the truncated request are logged, and nothing goes to the
         * build.
         */
        void onResult(Request executionRequest, @Nullable RemoteTestExecution.Result executionResult, @Nullable Throwable error) {
            if (executionResult != null) {
                executionResult.log(LOGGER);
                executionResult.getReply().ifPresent(message -> {
                    sendMessage(message);
                    announceWaiting();
                });
            } else {
                LOGGER.error("Error while processing {}", truncate(executionRequest.toString()), error);
            }
        }

        private static String truncate(String str) {
            // A longer string keeps its first 14,999 characters plus an ellipsis. A request
            // printed as 20,000 characters is logged as 15,000, and one of exactly 15,000 is left
            // unchanged.
            int maxLength = 15_000;
            return str.length() > maxLength
                ? str.substring(0, maxLength - 1) + "…"
                : str;
        }
    }

    /**
     * Reuses the current workspace as long as it is compatible with the requested workspace options.
     */
    private static final class WorkspaceProvisioner implements AutoCloseable {
        @Nullable
        private volatile Workspace workspace;
        private final WorkerCommunicator communicator;

        private WorkspaceProvisioner(WorkerCommunicator communicator) {
            this.communicator = communicator;
        }

        /**
         * The field is cleared even when deleting fails, because deleteWorkspace only logs such
         * errors.
         */
        private synchronized void disposeIf(Predicate<Workspace> predicate) {
            Workspace workspace = this.workspace;
            if (workspace != null && predicate.test(workspace)) {
                deleteWorkspace(workspace);
                this.workspace = null;
            }
        }

        /**
         * A compatible workspace is returned again as the same object; an incompatible one is
         * deleted and replaced by a new temporary directory. With no workspace held, a new one is
         * always created.
         */
        private synchronized Workspace getOrCreateWorkspace(WorkspaceOptions workspaceOptions) {
            Workspace workspace = this.workspace;
            if (workspace != null && !workspace.isCompatibleWith(workspaceOptions)) {
                deleteWorkspace(workspace);
                workspace = null;
            }
            if (workspace == null) {
                workspace = new Workspace(createWorkspaceDir(), workspaceOptions);
                this.workspace = workspace;
            }
            return workspace;
        }

        private void deleteWorkspace(Workspace workspace) {
            // All exceptions are caught, so a workspace that fails to delete does not stop the
            // next one from being created.
            try {
                communicator.reportProgress(() -> "Deleting workspace");
                LOGGER.debug("Deleting temporary workspace in {}", workspace.getRoot());
                workspace.delete();
            } catch (Exception e) {
                LOGGER.warn("Failed to delete workspace", e);
            }
        }

        private static Path createWorkspaceDir() {
            try {
                // Creates a new directory prefixed "test-distribution" in the default temporary
                // location, and rethrows a failure unchecked because the callers declare no
                // IOException.
                return Files.createTempDirectory("test-distribution");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public void close() {
            // Deletes the held workspace unconditionally, whether or not it is reusable.
            disposeIf(workspace -> true);
        }
    }
}
