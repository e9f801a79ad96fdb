package com.torronix.enterprise.testdistribution.worker.obfuscated.command;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Opens a session on a worker that shares no disk with the build: the files to put into the
 * workspace, keyed by workspace-relative path, and the class path, module path and JVM arguments
 * of the session's test JVMs, with path entries relative to the workspace.
 */
public final class OpenSession implements Request {

    private final String sessionId;
    private final WorkspaceOptions workspaceOptions;
    private final HashMap<String, byte[]> files;
    private final List<String> classpath;
    private final List<String> modulePath;
    private final List<String> jvmArguments;

    public OpenSession(String sessionId, WorkspaceOptions workspaceOptions, Map<String, byte[]> files, List<String> classpath, List<String> modulePath, List<String> jvmArguments) {
        this.sessionId = sessionId;
        this.workspaceOptions = workspaceOptions;
        this.files = new HashMap<>(files);
        this.classpath = List.copyOf(classpath);
        this.modulePath = List.copyOf(modulePath);
        this.jvmArguments = List.copyOf(jvmArguments);
    }

    /**
     * Reads the class path and module path entries, jars or folders, from the build's disk. Each
     * entry goes into a folder of its own and keeps its file name.
     */
    public static OpenSession of(String sessionId, WorkspaceOptions workspaceOptions, List<Path> classpath, List<Path> modulePath, List<String> jvmArguments) throws IOException {
        Map<String, byte[]> files = new HashMap<>();
        return new OpenSession(sessionId, workspaceOptions, files, readEntries("classpath", classpath, files), readEntries("modulepath", modulePath, files), jvmArguments);
    }

    private static List<String> readEntries(String folder, List<Path> entries, Map<String, byte[]> files) throws IOException {
        List<String> names = new ArrayList<>();
        for (Path entry : entries) {
            String name = folder + "/" + names.size() + "/" + entry.getFileName();
            try (Stream<Path> paths = Files.walk(entry)) {
                for (Path file : (Iterable<Path>) paths.filter(Files::isRegularFile)::iterator) {
                    String relative = entry.relativize(file).toString().replace(File.separatorChar, '/');
                    files.put(relative.isEmpty() ? name : name + "/" + relative, Files.readAllBytes(file));
                }
            }
            names.add(name);
        }
        return names;
    }

    public String getSessionId() {
        return sessionId;
    }

    public WorkspaceOptions getWorkspaceOptions() {
        return workspaceOptions;
    }

    public Map<String, byte[]> getFiles() {
        return files;
    }

    public List<String> getClasspath() {
        return classpath;
    }

    public List<String> getModulePath() {
        return modulePath;
    }

    public List<String> getJvmArguments() {
        return jvmArguments;
    }

    @Override
    public String toString() {
        return "OpenSession[" + sessionId + ", workspace " + workspaceOptions + ", " + files.size() + " files, class path " + classpath
            + ", module path " + modulePath + ", JVM arguments " + jvmArguments + "]";
    }
}
