/*
 * Carries no data; its only behaviour is a fixed toString of "SessionClosed", so a printed list of
 * messages shows it by name.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.command;

import com.torronix.enterprise.testdistribution.worker.obfuscated.message.OutboundMessage;

/**
 * The reply to a closed session.
 */
public final class SessionClosed implements OutboundMessage {

    @Override
    public String toString() {
        return "SessionClosed";
    }
}
