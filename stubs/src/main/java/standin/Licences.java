/* Stand-in host: the plugin licence manager. It answers "no licence"; only a test's own call installs one. */
package standin;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.license.event.PluginLicenseAddedEvent;
import com.atlassian.upm.api.util.Option;

final class Licences implements PluginLicenseManager {
    private final String pluginKey;
    private final Listeners licenceEvents;
    private volatile PluginLicense license;

    Licences(String pluginKey, Listeners licenceEvents) {
        this.pluginKey = pluginKey;
        this.licenceEvents = licenceEvents;
    }

    @Override
    public Option<PluginLicense> getLicense() {
        PluginLicense installed = license;
        return installed == null ? Option.none() : Option.some(installed);
    }

    @Override
    public String getPluginKey() {
        return pluginKey;
    }

    /**
     * For tests only: nothing in the host calls this, so no start, setting or seed installs a
     * licence.
     */
    void install(PluginLicense license) {
        this.license = license;
        licenceEvents.publish(new PluginLicenseAddedEvent(license));
    }
}
