package com.torronix.enterprise.testdistribution.agent.protocol;

import java.util.function.Supplier;

/**
 * What the agent hands its worker: the way back to the build and the way to report progress.
 */
public interface WorkerContext {

    BuildCommunicator getBuildCommunicator();

    ProgressListener getProgressListener();

    interface BuildCommunicator {
        void sendMessage(byte[] messageBytes);
    }

    interface ProgressListener {
        void onWorkerProgress(Supplier<String> progressMessage);
    }
}
