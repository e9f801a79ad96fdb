package com.torronix.enterprise.testdistribution.worker.obfuscated.launcher;

import com.torronix.enterprise.testdistribution.launcher.javaexec.ForkOptions;
import com.torronix.enterprise.testdistribution.launcher.javaexec.ForkedJavaLauncher;
import com.torronix.enterprise.testdistribution.worker.obfuscated.message.OutputEvent;

import java.io.IOException;
import java.util.function.BiConsumer;

/**
 * The worker's way to start a test JVM. Closing it ends every test JVM it started.
 */
public interface TestLauncher extends AutoCloseable {

    ForkedJavaLauncher.ForkedProcess launch(ForkOptions forkOptions, BiConsumer<OutputEvent.Stream, String> outputConsumer) throws IOException;

    @Override
    void close();
}
