/*
 * Decides whether a configuration web section is shown. It hands this plugin's key, read from the
 * license manager, and the web context to the Confluence util class, and returns that result
 * unchanged.
 */
package net.calriro.plugins.conf.condition;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.StateAware;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.util.Map;

import net.calriro.plugins.conf.util.Confluence;

public class ConfigWebSectionCondition extends BaseConfluenceCondition implements StateAware {

    private PluginLicenseManager pluginLicenseManager;

    public ConfigWebSectionCondition(PluginLicenseManager pluginLicenseManager) {
        this.pluginLicenseManager = pluginLicenseManager;
    }


    /**
     * Reads no parameters from the module descriptor, and enabled and disabled keep no state. So
     * the decision depends only on the plugin key and the context passed to shouldDisplay.
     */
    @Override
    public void init(Map<String, String> params) throws PluginParseException {

    }

    @Override
    protected boolean shouldDisplay(WebInterfaceContext context) {
        return Confluence.addAppfireConfigurationWebSection(pluginLicenseManager.getPluginKey(), context);
    }

    @Override
    public void enabled() {

    }

    @Override
    public void disabled() {

    }
}
