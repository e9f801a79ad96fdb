package com.torronix.enterprise.testdistribution.worker.obfuscated.message;

import java.io.Serializable;

/**
 * A message from the build to the worker.
 */
public interface InboundMessage extends Serializable {
}
