/*
 * Shows a Confluence web section only when this plugin's key, taken from the license manager, owns
 * the first system-admin section registered under the shared key, so just one plugin renders it.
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
	 * Parameters are ignored; the condition needs no configuration.
	 */
	@Override
	public void init(Map<String, String> params) throws PluginParseException {

	}

	@Override
	protected boolean shouldDisplay(WebInterfaceContext context) {
		// Rechecked on every render; a null or empty key, or any lookup error, hides the section.
		return Confluence.addAppfireConfigurationWebSection(pluginLicenseManager.getPluginKey());
	}

	@Override
	public void enabled() {
	}

	@Override
	public void disabled() {
	}

}
