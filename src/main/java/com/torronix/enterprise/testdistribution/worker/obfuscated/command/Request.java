package com.torronix.enterprise.testdistribution.worker.obfuscated.command;

import com.torronix.enterprise.testdistribution.worker.obfuscated.message.InboundMessage;

/**
 * An inbound command that the worker answers with a result.
 */
public interface Request extends InboundMessage {
}
