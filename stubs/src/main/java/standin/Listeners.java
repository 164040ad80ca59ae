/* Stand-in host: hands each published event to the registered listeners' annotated methods that take it. */
package standin;

import com.atlassian.event.api.EventListener;
import com.atlassian.plugin.event.PluginEventListener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class Listeners {
    private static final Logger LOGGER = LoggerFactory.getLogger(Listeners.class);

    private final List<Object> listeners = new CopyOnWriteArrayList<>();

    void register(Object listener) {
        listeners.add(listener);
    }

    void unregister(Object listener) {
        listeners.remove(listener);
    }

    void publish(Object event) {
        for (Object listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                boolean annotated = method.isAnnotationPresent(EventListener.class) || method.isAnnotationPresent(PluginEventListener.class);
                if (annotated && method.getParameterCount() == 1 && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        LOGGER.error("Listener {} failed on {}", listener, event, e);
                    }
                }
            }
        }
    }
}
