package com.torronix.enterprise.testdistribution.launcher.javaexec;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class ForkedClasspath {

    private final List<Path> entries;

    private ForkedClasspath(List<Path> entries) {
        this.entries = List.copyOf(entries);
    }

    public static ForkedClasspath of(List<Path> entries) {
        return new ForkedClasspath(entries);
    }

    /**
     * The entries of this path followed by those of the other.
     */
    public ForkedClasspath plus(ForkedClasspath other) {
        List<Path> all = new ArrayList<>(entries);
        all.addAll(other.entries);
        return of(all);
    }

    public List<Path> getEntries() {
        return entries;
    }
}
