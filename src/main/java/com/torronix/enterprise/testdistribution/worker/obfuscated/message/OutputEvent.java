/*
 * Immutable pairing of one printed line with the stream it came from; only toString exposes the
 * data, as OutputEvent[STDOUT] followed by a space and the line.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.message;

/**
 * One line that a test JVM printed.
 */
public final class OutputEvent implements OutboundMessage {

    private final Stream stream;
    private final String line;

    public OutputEvent(Stream stream, String line) {
        this.stream = stream;
        this.line = line;
    }

    @Override
    public String toString() {
        return "OutputEvent[" + stream + "] " + line;
    }

    public enum Stream {
        STDOUT,
        STDERR
    }
}
