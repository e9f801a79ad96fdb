package com.torronix.enterprise.testdistribution.worker.obfuscated.command;

import java.util.List;

/**
 * Runs a partition of test classes in a test JVM, optionally with a debugger attached.
 */
public final class ExecuteTests implements Request {

    private final int partitionNumber;
    private final List<String> testClassNames;
    private final boolean debug;

    public ExecuteTests(int partitionNumber, List<String> testClassNames, boolean debug) {
        this.partitionNumber = partitionNumber;
        this.testClassNames = List.copyOf(testClassNames);
        this.debug = debug;
    }

    public int getPartitionNumber() {
        return partitionNumber;
    }

    public List<String> getTestClassNames() {
        return testClassNames;
    }

    public boolean isDebug() {
        return debug;
    }

    @Override
    public String toString() {
        return "ExecuteTests[partition " + partitionNumber + (debug ? ", debug" : "") + "] " + testClassNames;
    }
}
