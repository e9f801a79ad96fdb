package com.torronix.enterprise.testdistribution.agent.protocol;

/**
 * A worker that the agent loads: it gets the build's commands and the agent's shutdown requests.
 */
public interface Worker {

    void handle(byte[] commandBytes);

    void initiateShutdown(String reasonMessage);
}
