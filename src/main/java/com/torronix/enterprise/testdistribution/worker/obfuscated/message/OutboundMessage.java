package com.torronix.enterprise.testdistribution.worker.obfuscated.message;

import java.io.Serializable;

/**
 * A message from the worker to the build.
 */
public interface OutboundMessage extends Serializable {
}
