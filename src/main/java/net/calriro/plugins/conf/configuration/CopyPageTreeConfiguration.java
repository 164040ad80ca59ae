/*
 * Wires the plugin's Spring context. Most beans are host services imported through OsgiServices,
 * and two data-access objects are fetched by name from the ContainerManager. The plugin's own
 * services, jobs and listeners are then built from these by constructor injection. Two migration
 * components are exported back to OSGi under their interface types. Because the class is a
 * @Configuration, a call from one @Bean method to another returns the container's single instance,
 * so every service here gets the same shared dependencies however often a factory method is
 * called, and the order of methods in the file does not set the creation order.
 */
package net.calriro.plugins.conf.configuration;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.core.persistence.ContentPermissionDao;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.CommentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.security.persistence.dao.ContentPermissionSetDao;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.longrunning.LongRunningTaskManager;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.migration.app.check.PreMigrationCheckRepository;
import com.atlassian.migration.app.listener.DiscoverableListener;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugins.osgi.javaconfig.ExportOptions;
import com.atlassian.plugins.osgi.javaconfig.OsgiServices;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.xsrf.XsrfTokenAccessor;
import com.atlassian.sal.api.xsrf.XsrfTokenValidator;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.HostLicenseInformation;
import com.atlassian.upm.api.license.PluginLicenseEventRegistry;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.user.GroupManager;
import com.selravik.confluence.plugins.tree.analytics.CopyPageTreeAnalyticsListener;
import com.selravik.confluence.plugins.tree.analytics.CopyPageTreeLifecycleListener;
import com.selravik.confluence.plugins.tree.entity.admin.CopyPageTreeTaskStatusCleanupJob;
import com.selravik.confluence.plugins.tree.migration.cloud.CopyPageTreeAppCloudMigrationListener;
import com.selravik.confluence.plugins.tree.migration.cloud.CopyPageTreeAppCloudPreMigrationCheckRepository;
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
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CopyPageTreeConfiguration {
    @Bean
    public ActiveObjects activeObjects() {
        // importOsgiService yields a bean backed by the host's OSGi service of that type rather
        // than a new object; each import below follows the same pattern.
        return OsgiServices.importOsgiService(ActiveObjects.class);
    }

    @Bean
    public ApplicationContext applicationContext() {
        return OsgiServices.importOsgiService(ApplicationContext.class);
    }

    @Bean
    public AttachmentManager attachmentManager() {
        return OsgiServices.importOsgiService(AttachmentManager.class);
    }

    @Bean
    public CommentManager commentManager() {
        return OsgiServices.importOsgiService(CommentManager.class);
    }

    @Bean
    public ConfigurationDaoService configurationDaoService() {
        // usersService() is declared further down, yet this call still resolves to the single
        // UsersServiceImpl bean, the same one later handed to pageHierarchyService.
        return new ConfigurationDaoServiceImpl(activeObjects(), groupManager(), usersService(), i18nResolver(), pluginLicenseManager());
    }

    @Bean
    ContentPermissionDao contentPermissionDao() {
        // Looked up by bean name from the host container instead of imported over OSGi; the cast
        // throws ClassCastException if that name resolves to another type. This method and the
        // next are package-private, which @Bean allows.
        return (ContentPermissionDao) ContainerManager.getComponent("contentPermissionDao");
    }

    @Bean
    ContentPermissionSetDao contentPermissionSetDao() {
        return (ContentPermissionSetDao) ContainerManager.getComponent("contentPermissionSetDao");
    }

    @Bean
    public ContentPermissionValidator contentPermissionValidator() {
        // The validator built here is the one instance shared by pageHierarchyService and
        // pagesDAOService, since both call contentPermissionValidator().
        return new ContentPermissionValidator(configurationDaoService(), permissionManager(), spacePermissionManager(), groupManager(), pageManager());
    }

    @Bean
    public CopyPageTreeTaskStatusCleanupJob copyPageTreeTaskStatusCleanupJob() {
        return new CopyPageTreeTaskStatusCleanupJob(activeObjects(), transactionalExecutorFactory());
    }

    @Bean
    public DiscoverableListener discoverableListener() {
        // The PluginAccessor passed here comes from a container lookup by name, not from the
        // imported pluginAccessor() bean below, so the two may be different objects.
        return new CopyPageTreeAppCloudMigrationListener((PluginAccessor) ContainerManager.getComponent("pluginAccessor"), pluginLicenseManager());
    }

    @Bean
    public FactoryBean<ServiceRegistration> exportDiscoverableListener(DiscoverableListener copyPageTreeAppCloudMigrationListener) {
        // Spring injects the DiscoverableListener bean above by type. exportOsgiService then
        // publishes it in the OSGi registry under the DiscoverableListener interface so other
        // bundles can look it up there. The FactoryBean produces the ServiceRegistration, not the
        // listener itself.
        return OsgiServices.exportOsgiService(copyPageTreeAppCloudMigrationListener, ExportOptions.as(DiscoverableListener.class));
    }

    @Bean
    public GroupManager groupManager() {
        return OsgiServices.importOsgiService(GroupManager.class);
    }

    @Bean
    public I18nResolver i18nResolver() {
        return OsgiServices.importOsgiService(I18nResolver.class);
    }

    @Bean
    public LabelManager labelManager() {
        return OsgiServices.importOsgiService(LabelManager.class);
    }

    @Bean
    public LocaleManager localeManager() {
        return OsgiServices.importOsgiService(LocaleManager.class);
    }

    @Bean
    public LoginUriProvider loginUriProvider() {
        return OsgiServices.importOsgiService(LoginUriProvider.class);
    }


    @Bean
    public LongRunningTaskManager longRunningTaskManager() {
        return OsgiServices.importOsgiService(LongRunningTaskManager.class);
    }

    @Bean
    public PageHierarchyService pageHierarchyService() {
        // Mixes the two name-looked-up DAOs, imported host services, and the plugin's own
        // validator and users service; each call here returns the shared bean, so this service
        // sees the same validator as pagesDAOService.
        return new PageHierarchyServiceImpl(contentPermissionDao(), contentPermissionSetDao(), contentPermissionValidator(), pageManager(), attachmentManager(), labelManager(), longRunningTaskManager(), commentManager(), usersService(), i18nResolver());
    }

    @Bean
    public PageManager pageManager() {
        return OsgiServices.importOsgiService(PageManager.class);
    }

    @Bean
    public PagesDAOService pagesDAOService() {
        // Receives the same TransactionalExecutorFactory as the cleanup job and the same validator
        // as pageHierarchyService.
        return new PagesDAOServiceImpl(transactionalExecutorFactory(), contentPermissionValidator());
    }

    @Bean
    public PermissionManager permissionManager() {
        return OsgiServices.importOsgiService(PermissionManager.class);
    }

    @Bean
    public PluginAccessor pluginAccessor() {
        return OsgiServices.importOsgiService(PluginAccessor.class);
    }

    @Bean
    public PluginLicenseManager pluginLicenseManager() {
        return OsgiServices.importOsgiService(PluginLicenseManager.class);
    }

    @Bean
    public PluginSettingsFactory pluginSettingsFactory() {
        return OsgiServices.importOsgiService(PluginSettingsFactory.class);
    }

    @Bean
    public PreMigrationCheckRepository preMigrationCheckRepository() {
        // Has no dependencies; the method below exports this instance.
        return new CopyPageTreeAppCloudPreMigrationCheckRepository();
    }

    @Bean
    public FactoryBean<ServiceRegistration> exportPreMigrationCheckRepository(PreMigrationCheckRepository copyPageTreeAppCloudPreMigrationCheckRepository) {
        // Same export pattern as for the migration listener: the repository is registered under
        // the PreMigrationCheckRepository interface, and the bean produced is the registration.
        return OsgiServices.exportOsgiService(copyPageTreeAppCloudPreMigrationCheckRepository, ExportOptions.as(PreMigrationCheckRepository.class));
    }

    @Bean
    public SpaceManager spaceManager() {
        return OsgiServices.importOsgiService(SpaceManager.class);
    }

    @Bean
    public SpacePermissionManager spacePermissionManager() {
        return OsgiServices.importOsgiService(SpacePermissionManager.class);
    }

    @Bean
    public TemplateRenderer templateRenderer() {
        return OsgiServices.importOsgiService(TemplateRenderer.class);
    }

    @Bean
    public TransactionalExecutorFactory transactionalExecutorFactory() {
        return OsgiServices.importOsgiService(TransactionalExecutorFactory.class);
    }

    @Bean
    public UserAccessor userAccessor() {
        return OsgiServices.importOsgiService(UserAccessor.class);
    }

    @Bean
    public UserManager userManager() {
        return OsgiServices.importOsgiService(UserManager.class);
    }

    @Bean
    public UsersService usersService() {
        // Built from four host services; configurationDaoService and pageHierarchyService both
        // receive this one instance.
        return new UsersServiceImpl(userManager(), userAccessor(), localeManager(), i18nResolver());
    }

    @Bean
    public XsrfTokenAccessor xsrfTokenAccessor() {
        return OsgiServices.importOsgiService(XsrfTokenAccessor.class);
    }

    @Bean
    public XsrfTokenValidator xsrfTokenValidator() {
        return OsgiServices.importOsgiService(XsrfTokenValidator.class);
    }


    @Bean
    public HostLicenseInformation hostLicenseInformation() {
        return OsgiServices.importOsgiService(HostLicenseInformation.class);
    }

    @Bean
    public LicenseHandler licenseHandler() {
        return OsgiServices.importOsgiService(LicenseHandler.class);
    }

    @Bean
    public PluginLicenseEventRegistry pluginLicenseEventRegistry() {
        return OsgiServices.importOsgiService(PluginLicenseEventRegistry.class);
    }
    
    @Bean
    public EventPublisher eventPublisher() {
        return OsgiServices.importOsgiService(EventPublisher.class);
    }

    @Bean
    public CopyPageTreeAnalyticsListener copyPageTreeAnalyticsListener() {
        // Gets the EventPublisher through its constructor and, unlike the lifecycle listener
        // below, is not registered with it in this class.
        return new CopyPageTreeAnalyticsListener(eventPublisher(), pluginLicenseManager(), hostLicenseInformation(), licenseHandler(), pluginLicenseEventRegistry());
    }

    @Bean
    public CopyPageTreeLifecycleListener copyPageTreeLifecycleListener() {
        // Gets the same license-related services as the analytics listener, minus the
        // EventPublisher.
        CopyPageTreeLifecycleListener listener = new CopyPageTreeLifecycleListener(pluginLicenseManager(), hostLicenseInformation(), licenseHandler(), pluginLicenseEventRegistry());
        // Registration happens right after construction and before the bean is returned, so the
        // listener can receive events from the moment the context creates it; eventPublisher()
        // returns the same imported publisher the analytics listener receives.
        eventPublisher().register(listener);
        return listener;
    }
}
