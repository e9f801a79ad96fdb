package com.torronix.enterprise.testdistribution.worker;

import static org.junit.jupiter.api.Assertions.fail;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The sample test class that the worker runs in its test JVMs; Surefire does not run it itself.
 */
class SampleCases {

    @BeforeAll
    static void printWhereItRuns() {
        System.out.println("pid " + ProcessHandle.current().pid() + " tmpdir " + System.getProperty("java.io.tmpdir"));
    }

    @Test
    void passes() {
        System.out.println("sample output");
    }

    @Test
    void fails() {
        fail("expected failure");
    }

    @Test
    void hangsWhenAsked() throws InterruptedException {
        assumeTrue(Boolean.getBoolean("sample.hang"));
        Thread.sleep(Long.MAX_VALUE);
    }
}
