/* Stand-in for the host API com.atlassian.confluence.labels.Label. */
package com.atlassian.confluence.labels;

import java.util.Objects;

public class Label {
    private final String name;

    public Label(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        // Name alone decides equality; host labels also carry a namespace.
        return o instanceof Label other && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
