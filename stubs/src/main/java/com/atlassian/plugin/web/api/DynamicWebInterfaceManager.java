/* Stand-in for the host API com.atlassian.plugin.web.api.DynamicWebInterfaceManager. */
package com.atlassian.plugin.web.api;

import com.atlassian.plugin.web.api.descriptors.WebSectionModuleDescriptor;

import java.util.List;

public interface DynamicWebInterfaceManager {
    /**
     * The web sections at that location, in the order they were registered.
     */
    List<WebSectionModuleDescriptor> getSections(String location);
}
