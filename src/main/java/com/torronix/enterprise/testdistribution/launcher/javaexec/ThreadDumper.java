package com.torronix.enterprise.testdistribution.launcher.javaexec;

import com.torronix.enterprise.testdistribution.worker.obfuscated.process.CommandLine;
import com.torronix.enterprise.testdistribution.worker.obfuscated.process.ProcessLauncher;

import java.io.IOException;

/**
 * Dumps the threads of a running JVM with the JDK's jstack, found beside the fork's java.
 */
public class ThreadDumper {

    private final ForkOptions forkOptions;
    private final ProcessLauncher processLauncher;

    public ThreadDumper(ForkOptions forkOptions, ProcessLauncher processLauncher) {
        this.forkOptions = forkOptions;
        this.processLauncher = processLauncher;
    }

    public String dumpThreads(long pid) throws InterruptedException {
        StringBuffer dump = new StringBuffer();
        try {
            CommandLine jstack = CommandLineBuilder.forExecutable(forkOptions.getJavaExecutable().resolveSibling("jstack")).args(String.valueOf(pid)).build();
            processLauncher.launch(jstack, forkOptions, (stream, line) -> dump.append(line).append(System.lineSeparator())).waitFor();
        } catch (IOException e) {
            return "Failed to dump the threads of process " + pid + ": " + e;
        }
        return dump.toString();
    }
}
