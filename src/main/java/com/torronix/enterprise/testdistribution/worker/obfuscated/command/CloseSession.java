package com.torronix.enterprise.testdistribution.worker.obfuscated.command;

public final class CloseSession implements Request {

    @Override
    public String toString() {
        return "CloseSession";
    }
}
