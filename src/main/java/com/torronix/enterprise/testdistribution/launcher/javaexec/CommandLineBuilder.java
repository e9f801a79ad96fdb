package com.torronix.enterprise.testdistribution.launcher.javaexec;

import com.torronix.enterprise.testdistribution.worker.obfuscated.process.CommandLine;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Builds a java command line. Whatever the call order, the JVM arguments come first, then the
 * class path, then the module path, then the program arguments.
 */
public final class CommandLineBuilder {

    private final Path executable;
    private final List<String> jvmArgs = new ArrayList<>();
    private final List<String> args = new ArrayList<>();
    private ForkedClasspath classpath = ForkedClasspath.of(List.of());
    private ForkedClasspath modulePath = ForkedClasspath.of(List.of());

    private CommandLineBuilder(Path executable) {
        this.executable = executable;
    }

    public static CommandLineBuilder forExecutable(Path executable) {
        return new CommandLineBuilder(executable);
    }

    public CommandLineBuilder jvmArgs(List<String> arguments) {
        jvmArgs.addAll(arguments);
        return this;
    }

    public CommandLineBuilder jvmArg(String argument) {
        jvmArgs.add(argument);
        return this;
    }

    public CommandLineBuilder classpath(ForkedClasspath classpath) {
        this.classpath = classpath;
        return this;
    }

    public CommandLineBuilder modulePath(ForkedClasspath modulePath) {
        this.modulePath = modulePath;
        return this;
    }

    public CommandLineBuilder args(String... arguments) {
        args.addAll(Arrays.asList(arguments));
        return this;
    }

    public CommandLine build() {
        List<String> command = new ArrayList<>();
        command.add(executable.toString());
        command.addAll(jvmArgs);
        addPath(command, "-cp", classpath);
        addPath(command, "--module-path", modulePath);
        command.addAll(args);
        return new CommandLine(command);
    }

    private static void addPath(List<String> command, String option, ForkedClasspath path) {
        if (!path.getEntries().isEmpty()) {
            command.add(option);
            command.add(path.getEntries().stream().map(Path::toString).collect(Collectors.joining(File.pathSeparator)));
        }
    }
}
