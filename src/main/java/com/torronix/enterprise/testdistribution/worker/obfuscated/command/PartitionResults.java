package com.torronix.enterprise.testdistribution.worker.obfuscated.command;

import com.torronix.enterprise.testdistribution.worker.obfuscated.message.OutboundMessage;

import java.io.Serializable;
import java.util.List;

/**
 * The reply to an executed partition: each test's result.
 */
public final class PartitionResults implements OutboundMessage {

    private final int partitionNumber;
    private final List<TestResult> results;

    public PartitionResults(int partitionNumber, List<TestResult> results) {
        this.partitionNumber = partitionNumber;
        this.results = List.copyOf(results);
    }

    @Override
    public String toString() {
        return "PartitionResults[partition " + partitionNumber + "] " + results;
    }

    /**
     * A test's name, its status (SUCCESSFUL, FAILED, ABORTED or SKIPPED) and the failure message.
     */
    public static final class TestResult implements Serializable {
        private final String testName;
        private final String status;
        private final String message;

        public TestResult(String testName, String status, String message) {
            this.testName = testName;
            this.status = status;
            this.message = message;
        }

        @Override
        public String toString() {
            return testName + " " + status + (message.isEmpty() ? "" : ": " + message);
        }
    }
}
