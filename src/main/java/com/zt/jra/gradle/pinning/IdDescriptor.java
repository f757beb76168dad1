/*
 * Serves as the key both in symbol maps read from disk and in sets of resources found now, so
 * lookups between the two must ignore the implicit flag.
 */
package com.zt.jra.gradle.pinning;

/**
 * A resource by type and name, e.g. string/app_name. Equality and hash code use type and name
 * only, so an id found through "@+id/" (implicit) equals the same id read from a previous build.
 */
public final class IdDescriptor {
    public final String type;
    public final String name;
    /** True for an id that only an "@+id/" reference introduces. */
    public final boolean implicit;

    public IdDescriptor(String type, String name) {
        this(type, name, false);
    }

    public IdDescriptor(String type, String name, boolean implicit) {
        this.type = type;
        this.name = name;
        this.implicit = implicit;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof IdDescriptor)) {
            return false;
        }
        IdDescriptor that = (IdDescriptor) o;
        // Both fields are dereferenced, so neither may be null.
        return type.equals(that.type) && name.equals(that.name);
    }

    @Override
    public int hashCode() {
        // Consistent with equals: for type "id" and name "b" it is 31 * "id".hashCode() +
        // "b".hashCode(), whatever implicit holds.
        return 31 * type.hashCode() + name.hashCode();
    }

    @Override
    public String toString() {
        return type + "/" + name;
    }
}
