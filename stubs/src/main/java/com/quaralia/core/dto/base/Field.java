// Stand-in for the vendor framework's Field: a field named for the page's field sync.
package com.quaralia.core.dto.base;

import java.util.Objects;

public class Field {
    private final String name;

    public Field(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Field && Objects.equals(name, ((Field) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }
}
