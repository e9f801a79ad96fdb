/*
 * Value object pairing a workspace key with a reusable flag; equals and hashCode both use the two
 * fields, so options built from the same key and flag match as map or set keys. toString appends
 * (reusable) or (temporary) to the key.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.command;

import java.io.Serializable;
import java.util.Objects;

/**
 * Sessions whose options are equal can share a reusable workspace.
 */
public final class WorkspaceOptions implements Serializable {

    private final String key;
    private final boolean reusable;

    public WorkspaceOptions(String key, boolean reusable) {
        this.key = key;
        this.reusable = reusable;
    }

    public boolean isReusable() {
        return reusable;
    }

    @Override
    public boolean equals(Object o) {
        // Null and instances of other classes give false at the instanceof check, before either
        // cast runs.
        return o instanceof WorkspaceOptions && key.equals(((WorkspaceOptions) o).key) && reusable == ((WorkspaceOptions) o).reusable;
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, reusable);
    }

    @Override
    public String toString() {
        return key + (reusable ? " (reusable)" : " (temporary)");
    }
}
