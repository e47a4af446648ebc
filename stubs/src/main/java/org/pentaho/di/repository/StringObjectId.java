// Stand-in for the Kettle engine class StringObjectId.
package org.pentaho.di.repository;

public class StringObjectId implements ObjectId {
    private final String id;

    public StringObjectId(String id) {
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ObjectId && java.util.Objects.equals(id, ((ObjectId) o).getId());
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
