/*
 * Implements TestLauncher by delegating to one ForkedJavaLauncher that it creates and owns,
 * passing the same fixed main class on every launch, so each started JVM runs that class. Output
 * lines go straight to the caller's consumer, and close passes through to the owned launcher.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.launcher;

import com.torronix.enterprise.testdistribution.launcher.javaexec.ForkOptions;
import com.torronix.enterprise.testdistribution.launcher.javaexec.ForkedJavaLauncher;
import com.torronix.enterprise.testdistribution.worker.obfuscated.message.OutputEvent;

import java.io.IOException;
import java.util.function.BiConsumer;

/**
 * Starts test JVMs that run the forked launcher's main class.
 */
public class DefaultTestLauncher implements TestLauncher {

    /**
     * Given as a fully qualified name string; the forked JVM loads it from the classpath in the
     * fork options.
     */
    private static final String FORKED_MAIN_CLASS = "com.torronix.enterprise.testdistribution.launcher.forked.ForkedLauncherMain";
    private final ForkedJavaLauncher launcher = new ForkedJavaLauncher();

    @Override
    public ForkedJavaLauncher.ForkedProcess launch(ForkOptions forkOptions, BiConsumer<OutputEvent.Stream, String> outputConsumer) throws IOException {
        return launcher.launch(forkOptions, FORKED_MAIN_CLASS, outputConsumer);
    }

    @Override
    public void close() {
        launcher.close();
    }
}
