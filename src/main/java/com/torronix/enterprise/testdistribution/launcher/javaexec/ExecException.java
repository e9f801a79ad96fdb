package com.torronix.enterprise.testdistribution.launcher.javaexec;

/**
 * A forked JVM that ended otherwise than its caller expected.
 */
public class ExecException extends RuntimeException {

    public ExecException(String message) {
        super(message);
    }
}
