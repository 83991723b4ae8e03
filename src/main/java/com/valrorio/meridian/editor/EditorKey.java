/*
 * Identifies an app, map or placemark as a chain of ids. Equality, hashing and printing all walk
 * the whole parent chain, so two keys match only when every id along it matches.
 */
package com.valrorio.meridian.editor;

import java.io.Serializable;

/**
 * A hierarchical identifier: an app key has no parent, a map key's parent is its app and a
 * placemark key's parent is its map.
 */
public class EditorKey implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String id;
    private final EditorKey parent;

    public EditorKey(String id, EditorKey parent) {
        this.id = id;
        this.parent = parent;
    }

    public String getId() {
        return id;
    }

    public EditorKey getParent() {
        return parent;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof EditorKey)) {
            return false;
        }
        EditorKey other = (EditorKey) o;
        // Null ids and null parents compare equal to null, and the parent comparison recurses up
        // the chain.
        return (id == null ? other.id == null : id.equals(other.id))
                && (parent == null ? other.parent == null : parent.equals(other.parent));
    }

    @Override
    public int hashCode() {
        return (id == null ? 0 : id.hashCode()) * 31 + (parent == null ? 0 : parent.hashCode());
    }

    @Override
    public String toString() {
        // Prints the root first. For example, a placemark "p" on map "m" of app "a" prints as
        // "a/m/p".
        return parent == null ? String.valueOf(id) : parent + "/" + id;
    }
}
