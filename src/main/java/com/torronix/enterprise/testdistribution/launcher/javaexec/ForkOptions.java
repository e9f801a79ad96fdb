package com.torronix.enterprise.testdistribution.launcher.javaexec;

import com.torronix.nullability.Nullable;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

/**
 * How to start a forked JVM.
 */
public final class ForkOptions {

    private final Path javaExecutable;
    private final List<String> jvmArguments;
    @Nullable
    private final Path temporaryDirectory;
    private final ForkedClasspath modulePath;
    private final ForkedClasspath classpath;
    private final boolean connectionTimeoutDisabled;
    private final Duration terminationTimeout;
    private final Path workingDirectory;

    public ForkOptions(Path javaExecutable, List<String> jvmArguments, @Nullable Path temporaryDirectory, ForkedClasspath modulePath, ForkedClasspath classpath,
                       boolean connectionTimeoutDisabled, Duration terminationTimeout, Path workingDirectory) {
        this.javaExecutable = javaExecutable;
        this.jvmArguments = List.copyOf(jvmArguments);
        this.temporaryDirectory = temporaryDirectory;
        this.modulePath = modulePath;
        this.classpath = classpath;
        this.connectionTimeoutDisabled = connectionTimeoutDisabled;
        this.terminationTimeout = terminationTimeout;
        this.workingDirectory = workingDirectory;
    }

    public Path getJavaExecutable() {
        return javaExecutable;
    }

    public List<String> getJvmArguments() {
        return jvmArguments;
    }

    @Nullable
    public Path getTemporaryDirectory() {
        return temporaryDirectory;
    }

    public ForkedClasspath getModulePath() {
        return modulePath;
    }

    public ForkedClasspath getClasspath() {
        return classpath;
    }

    /**
     * True when the fork may take any time to connect back, such as while it waits for a debugger.
     */
    public boolean isConnectionTimeoutDisabled() {
        return connectionTimeoutDisabled;
    }

    public Duration getTerminationTimeout() {
        return terminationTimeout;
    }

    public Path getWorkingDirectory() {
        return workingDirectory;
    }
}
