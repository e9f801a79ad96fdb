package com.torronix.enterprise.testdistribution.worker.obfuscated.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Closeables {

    private static final Logger LOGGER = LoggerFactory.getLogger(Closeables.class);

    private Closeables() {
    }

    /**
     * Closes each in order, also after one failed. Failures are logged, not thrown.
     */
    public static void closeAll(AutoCloseable... closeables) {
        for (AutoCloseable closeable : closeables) {
            try {
                closeable.close();
            } catch (Exception e) {
                LOGGER.warn("Failed to close {}", closeable, e);
            }
        }
    }
}
