/* Stand-in for the host API com.atlassian.plugins.osgi.javaconfig.ExportOptions. */
package com.atlassian.plugins.osgi.javaconfig;

public final class ExportOptions {
    private final Class<?> serviceInterface;

    private ExportOptions(Class<?> serviceInterface) {
        this.serviceInterface = serviceInterface;
    }

    public static ExportOptions as(Class<?> serviceInterface) {
        return new ExportOptions(serviceInterface);
    }

    public Class<?> getServiceInterface() {
        return serviceInterface;
    }
}
