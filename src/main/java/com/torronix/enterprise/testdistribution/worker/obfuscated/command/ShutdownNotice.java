/*
 * Holds a reason that can only be set through the static create factory, since the constructor is
 * private; toString wraps it as ShutdownNotice[reason], which the worker test compares exactly,
 * and a null reason prints as ShutdownNotice[null].
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.command;

import com.torronix.enterprise.testdistribution.worker.obfuscated.message.OutboundMessage;

/**
 * Tells the build that the worker is shutting down, and why.
 */
public final class ShutdownNotice implements OutboundMessage {

    private final String reason;

    private ShutdownNotice(String reason) {
        this.reason = reason;
    }

    public static ShutdownNotice create(String reason) {
        return new ShutdownNotice(reason);
    }

    @Override
    public String toString() {
        return "ShutdownNotice[" + reason + "]";
    }
}
