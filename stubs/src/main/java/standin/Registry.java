/* Stand-in host: its component registry, which ContainerManager (by name) and OsgiServices (by type) answer from. */
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Registry {
    private static final Map<String, Object> COMPONENTS = new LinkedHashMap<>();

    private Registry() {
    }

    public static synchronized void register(String name, Object component) {
        COMPONENTS.put(name, component);
    }

    public static synchronized void unregister(String name) {
        COMPONENTS.remove(name);
    }

    static synchronized void clear() {
        COMPONENTS.clear();
    }

    public static synchronized Object component(String name) {
        return COMPONENTS.get(name);
    }

    /**
     * The first registered component of that type; a plugin that imports a service the host does
     * not have fails to start, as it would on the host.
     */
    public static synchronized <T> T service(Class<T> type) {
        List<Object> all = new ArrayList<>(COMPONENTS.values());
        for (Object component : all) {
            if (type.isInstance(component)) {
                return type.cast(component);
            }
        }
        throw new IllegalStateException("The host has no service " + type.getName());
    }
}
