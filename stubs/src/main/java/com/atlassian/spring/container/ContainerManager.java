/* Stand-in for the host API com.atlassian.spring.container.ContainerManager: the host's components by name, from the host's registry. */
package com.atlassian.spring.container;

import standin.Registry;

public final class ContainerManager {
    private ContainerManager() {
    }

    /**
     * The host component with that name, or null.
     */
    public static Object getComponent(String name) {
        return Registry.component(name);
    }
}
