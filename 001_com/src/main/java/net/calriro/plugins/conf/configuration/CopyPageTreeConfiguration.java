/*
 * Wires a Confluence plugin's Spring context: most bean methods look up a service that the host
 * publishes in the OSGi registry, and the rest build the plugin's own services from those lookups.
 * Construction flows from the imported services through UsersServiceImpl and
 * ConfigurationDaoServiceImpl to ContentPermissionValidator, which PageHierarchyServiceImpl and
 * PagesDAOServiceImpl both receive. One object, the cloud migration listener, goes the other way
 * and is published back to the OSGi registry. The dependency graph has no cycles, so the container
 * can build every bean through plain constructor calls.
 */
package net.calriro.plugins.conf.configuration;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.CommentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.longrunning.LongRunningTaskManager;
import com.atlassian.migration.app.listener.DiscoverableListener;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.xsrf.XsrfTokenAccessor;
import com.atlassian.sal.api.xsrf.XsrfTokenValidator;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.user.GroupManager;
import com.selravik.confluence.plugins.tree.entity.admin.CopyPageTreeTaskStatusCleanupJob;
import com.selravik.confluence.plugins.tree.migration.cloud.CopyPageTreeAppCloudMigrationListener;
import com.selravik.confluence.plugins.tree.services.ConfigurationDaoService;
import com.selravik.confluence.plugins.tree.services.ConfigurationDaoServiceImpl;
import com.selravik.confluence.plugins.tree.services.ContentPermissionValidator;
import com.selravik.confluence.plugins.tree.services.PageHierarchyService;
import com.selravik.confluence.plugins.tree.services.PageHierarchyServiceImpl;
import com.selravik.confluence.plugins.tree.services.PagesDAOService;
import com.selravik.confluence.plugins.tree.services.PagesDAOServiceImpl;

import net.calriro.plugins.conf.users.UsersService;
import net.calriro.plugins.conf.users.UsersServiceImpl;

import org.osgi.framework.ServiceRegistration;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import static com.atlassian.plugins.osgi.javaconfig.ExportOptions.as;
import static com.atlassian.plugins.osgi.javaconfig.OsgiServices.exportOsgiService;
import static com.atlassian.plugins.osgi.javaconfig.OsgiServices.importOsgiService;

/**
 * Spring proxies a full configuration class, so a bean method called from another bean method
 * returns the container's single instance instead of running again. The repeated calls to
 * activeObjects(), usersService() and the like therefore each share one object.
 */
@Configuration
public class CopyPageTreeConfiguration {

    @Bean
    public ActiveObjects activeObjects() {
        // importOsgiService returns a reference to the host's service for that interface. The
        // plugin relies on the host to provide it at runtime rather than constructing it.
        return importOsgiService(ActiveObjects.class);
    }

    @Bean
    public AttachmentManager attachmentManager() {
        return importOsgiService(AttachmentManager.class);
    }

    @Bean
    public CommentManager commentManager() {
        return importOsgiService(CommentManager.class);
    }

    @Bean
    public ConfigurationDaoService configurationDaoService() {
        // usersService() here resolves to the same UsersServiceImpl that pageHierarchyService()
        // receives, so both work with one user helper.
        return new ConfigurationDaoServiceImpl(
                activeObjects(),
                groupManager(),
                usersService(),
                i18nResolver(),
                pluginLicenseManager()
        );
    }

    @Bean
    public ContentPermissionValidator contentPermissionValidator() {
        // Takes the configuration service built above, so configurationDaoService and, in turn,
        // usersService must be constructible before any permission check or page service can
        // exist.
        return new ContentPermissionValidator(
                configurationDaoService(),
                permissionManager(),
                spacePermissionManager(),
                userAccessor(),
                groupManager(),
                pageManager()
        );
    }

    @Bean
    public ContentPropertyManager contentPropertyManager() {
        return importOsgiService(ContentPropertyManager.class);
    }

    @Bean
    public CopyPageTreeTaskStatusCleanupJob copyPageTreeTaskStatusCleanupJob() {
        // Receives the same ActiveObjects and TransactionalExecutorFactory instances as the other
        // beans that use them.
        return new CopyPageTreeTaskStatusCleanupJob(
                activeObjects(),
                transactionalExecutorFactory()
        );
    }

    // to support cloud migration
    @Bean
    public DiscoverableListener discoverableListener() {
        // The bean's declared type is DiscoverableListener, so the container can resolve it by
        // that type when exportDiscoverableListener asks for a listener.
        return new CopyPageTreeAppCloudMigrationListener(
                pluginLicenseManager()
        );
    }

    // to support cloud migration
    @Bean
    public FactoryBean<ServiceRegistration> exportDiscoverableListener(
            final DiscoverableListener copyPageTreeAppCloudMigrationListener) {
        // The container fills the parameter with the listener bean defined just above. The
        // returned FactoryBean registers it in the OSGi registry under the DiscoverableListener
        // interface rather than its concrete class.
        return exportOsgiService(
                copyPageTreeAppCloudMigrationListener,
                as(DiscoverableListener.class)
        );
    }

    @Bean
    public GroupManager groupManager() {
        return importOsgiService(GroupManager.class);
    }

    @Bean
    public I18nResolver i18nResolver() {
        return importOsgiService(I18nResolver.class);
    }

    @Bean
    public LabelManager labelManager() {
        return importOsgiService(LabelManager.class);
    }

    @Bean
    public LocaleManager localeManager() {
        return importOsgiService(LocaleManager.class);
    }

    @Bean
    public LoginUriProvider loginUriProvider() {
        return importOsgiService(LoginUriProvider.class);
    }

    @Bean
    public LongRunningTaskManager longRunningTaskManager() {
        return importOsgiService(LongRunningTaskManager.class);
    }

    @Bean
    public PageHierarchyService pageHierarchyService() {
        // Assembles the page-tree service from the permission validator, the Confluence content
        // managers, the long-running task manager and the shared user and i18n helpers.
        return new PageHierarchyServiceImpl(
                contentPermissionValidator(),
                pageManager(),
                attachmentManager(),
                labelManager(),
                longRunningTaskManager(),
                commentManager(),
                contentPropertyManager(),
                usersService(),
                i18nResolver()
        );
    }

    @Bean
    public PageManager pageManager() {
        return importOsgiService(PageManager.class);
    }

    @Bean
    public PagesDAOService pagesDAOService() {
        // Shares its ContentPermissionValidator with pageHierarchyService(), so both apply the
        // same permission logic and configuration state.
        return new PagesDAOServiceImpl(
                transactionalExecutorFactory(),
                contentPermissionValidator()
        );
    }

    @Bean
    public PermissionManager permissionManager() {
        return importOsgiService(PermissionManager.class);
    }

    @Bean
    public PluginLicenseManager pluginLicenseManager() {
        return importOsgiService(PluginLicenseManager.class);
    }

    @Bean
    public PluginSettingsFactory pluginSettingsFactory() {
        return importOsgiService(PluginSettingsFactory.class);
    }

    @Bean
    public SpaceManager spaceManager() {
        return importOsgiService(SpaceManager.class);
    }

    @Bean
    public SpacePermissionManager spacePermissionManager() {
        return importOsgiService(SpacePermissionManager.class);
    }

    @Bean
    public TemplateRenderer templateRenderer() {
        return importOsgiService(TemplateRenderer.class);
    }

    @Bean
    public TransactionalExecutorFactory transactionalExecutorFactory() {
        return importOsgiService(TransactionalExecutorFactory.class);
    }

    @Bean
    public UserAccessor userAccessor() {
        return importOsgiService(UserAccessor.class);
    }
    @Bean
    public UserManager userManager() {
        return importOsgiService(UserManager.class);
    }
    @Bean
    public UsersService usersService() {
        // Built purely from imported host services, so it is a leaf of the plugin's own graph and
        // can be created first.
        return new UsersServiceImpl(
                userManager(),
                userAccessor(),
                localeManager(),
                i18nResolver()
        );
    }

    @Bean
    public XsrfTokenAccessor xsrfTokenAccessor() {
        return importOsgiService(XsrfTokenAccessor.class);
    }
    /**
     * Exposed for injection by type; no bean method in this class passes it to a constructor.
     */
    @Bean
    public XsrfTokenValidator xsrfTokenValidator() {
        return importOsgiService(XsrfTokenValidator.class);
    }
}
