/* Stand-in for the host API com.atlassian.plugins.osgi.javaconfig.OsgiServices: imports answer from the host's registry, exports are added to it. */
package com.atlassian.plugins.osgi.javaconfig;

import java.util.Dictionary;

import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;

import standin.Registry;

public final class OsgiServices {
    private OsgiServices() {
    }

    public static <T> T importOsgiService(Class<T> type) {
        return Registry.service(type);
    }

    public static FactoryBean<ServiceRegistration> exportOsgiService(Object service, ExportOptions options) {
        return new Export(service, options.getServiceInterface());
    }

    /**
     * Registers the service with the host when the plugin's context starts and removes it when the
     * context closes.
     */
    private static final class Export implements FactoryBean<ServiceRegistration>, InitializingBean, DisposableBean,
            ServiceRegistration<Object> {
        private final Object service;
        private final Class<?> serviceInterface;

        private Export(Object service, Class<?> serviceInterface) {
            this.service = service;
            this.serviceInterface = serviceInterface;
        }

        @Override
        public void afterPropertiesSet() {
            Registry.register(serviceInterface.getName(), service);
        }

        @Override
        public void destroy() {
            unregister();
        }

        @Override
        public ServiceRegistration getObject() {
            return this;
        }

        @Override
        public Class<?> getObjectType() {
            return ServiceRegistration.class;
        }

        /**
         * OSGi's ServiceRegistration.getReference returns the reference of the registered service,
         * and setProperties updates that service's properties; in this stub both methods only
         * throw.
         */
        @Override
        public ServiceReference<Object> getReference() {
            throw new UnsupportedOperationException("The stand-in host has no service references");
        }

        @Override
        public void setProperties(Dictionary<String, ?> properties) {
            throw new UnsupportedOperationException("The stand-in host keeps no service properties");
        }

        @Override
        public void unregister() {
            Registry.unregister(serviceInterface.getName());
        }
    }
}
