/*
 * Keeps an unmodifiable copy of the arguments, so later changes to the caller's list don't reach
 * it; toString joins them with single spaces.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.process;

import java.util.List;

public final class CommandLine {

    private final List<String> arguments;

    public CommandLine(List<String> arguments) {
        this.arguments = List.copyOf(arguments);
    }

    public List<String> getArguments() {
        return arguments;
    }

    @Override
    public String toString() {
        return String.join(" ", arguments);
    }
}
