/* Stand-in for the host API com.atlassian.plugin.web.api.descriptors.WebSectionModuleDescriptor. */
package com.atlassian.plugin.web.api.descriptors;

import com.atlassian.plugin.ModuleDescriptor;

public interface WebSectionModuleDescriptor extends ModuleDescriptor<Void> {
    String getLocation();
}
