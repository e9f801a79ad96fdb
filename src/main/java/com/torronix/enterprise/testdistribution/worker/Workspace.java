package com.torronix.enterprise.testdistribution.worker;

import com.torronix.enterprise.testdistribution.worker.obfuscated.command.WorkspaceOptions;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * The folder that a session's files and test JVMs work in.
 */
public final class Workspace {

    private final Path root;
    private final WorkspaceOptions options;

    public Workspace(Path root, WorkspaceOptions options) {
        this.root = root;
        this.options = options;
    }

    public Path getRoot() {
        return root;
    }

    public boolean isReusable() {
        return options.isReusable();
    }

    /**
     * Only a reusable workspace serves another session, and only one with the same options.
     */
    public boolean isCompatibleWith(WorkspaceOptions other) {
        return isReusable() && options.equals(other);
    }

    public void delete() throws IOException {
        try (Stream<Path> paths = Files.walk(root)) {
            for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(path);
            }
        }
    }
}
