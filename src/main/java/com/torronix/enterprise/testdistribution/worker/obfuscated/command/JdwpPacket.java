package com.torronix.enterprise.testdistribution.worker.obfuscated.command;

import com.torronix.enterprise.testdistribution.worker.obfuscated.message.InboundMessage;
import com.torronix.enterprise.testdistribution.worker.obfuscated.message.OutboundMessage;

/**
 * Raw debugger bytes: from the build's debugger to the test JVM, or back.
 */
public final class JdwpPacket implements InboundMessage, OutboundMessage {

    private final byte[] bytes;

    public JdwpPacket(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    public byte[] getBytes() {
        return bytes.clone();
    }

    @Override
    public String toString() {
        return "JdwpPacket[" + bytes.length + " bytes]";
    }
}
