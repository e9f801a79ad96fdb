package com.torronix.enterprise.testdistribution.worker.obfuscated.command;

import com.torronix.enterprise.testdistribution.worker.obfuscated.message.InboundMessage;

public final class CloseJdwpConnection implements InboundMessage {

    @Override
    public String toString() {
        return "CloseJdwpConnection";
    }
}
