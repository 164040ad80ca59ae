/*
 * Wires the plugin's Spring context. Most beans are host services imported from OSGi with
 * importOsgiService, two DAOs are read by name from the Confluence container, and the plugin's own
 * services are built by passing those beans into their constructors. Because the class is a
 * @Configuration, a call such as activeObjects() inside another bean method goes through Spring's
 * proxy and yields the one shared singleton. So ContentPermissionValidator, PageHierarchyService
 * and PagesDAOService all work on the same instances. Two of the plugin's objects, the migration
 * listener and the pre-migration check repository, are then published back to OSGi so the host can
 * find them by interface.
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
        // Each bean method of this shape imports the host's OSGi service for the given interface
        // and exposes it as a bean, so it can be injected by type as well as called from the other
        // bean methods here.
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
        // Depends on usersService(), so UsersServiceImpl is created before this service. The
        // license manager passed here is the same imported instance that the migration listener
        // receives.
        return new ConfigurationDaoServiceImpl(activeObjects(), groupManager(), usersService(), i18nResolver(), pluginLicenseManager());
    }

    @Bean
    ContentPermissionDao contentPermissionDao() {
        return (ContentPermissionDao) ContainerManager.getComponent("contentPermissionDao");
    }

    @Bean
    ContentPermissionSetDao contentPermissionSetDao() {
        return (ContentPermissionSetDao) ContainerManager.getComponent("contentPermissionSetDao");
    }

    @Bean
    public ContentPermissionValidator contentPermissionValidator() {
        // Built from the configuration DAO service plus the host permission, space permission,
        // user, group and page managers. Both pageHierarchyService() and pagesDAOService() receive
        // this same instance.
        return new ContentPermissionValidator(configurationDaoService(), permissionManager(), spacePermissionManager(), userAccessor(), groupManager(), pageManager());
    }

    @Bean
    public CopyPageTreeTaskStatusCleanupJob copyPageTreeTaskStatusCleanupJob() {
        // Shares the ActiveObjects and transactional executor factory singletons that
        // pagesDAOService() and configurationDaoService() also use.
        return new CopyPageTreeTaskStatusCleanupJob(activeObjects(), transactionalExecutorFactory());
    }

    @Bean
    public DiscoverableListener discoverableListener() {
        // The PluginAccessor here is looked up by name from the container rather than taken from
        // the pluginAccessor() bean. This is the only DiscoverableListener bean in the class,
        // which is what lets exportDiscoverableListener receive it by type.
        return new CopyPageTreeAppCloudMigrationListener((PluginAccessor) ContainerManager.getComponent("pluginAccessor"), pluginLicenseManager());
    }

    @Bean
    public FactoryBean<ServiceRegistration> exportDiscoverableListener(final DiscoverableListener copyPageTreeAppCloudMigrationListener) {
        // Spring fills the parameter by type with the discoverableListener() bean, so the
        // parameter name need not match the bean name. The returned FactoryBean registers the
        // listener in OSGi under the DiscoverableListener interface.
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
        // Takes the two container DAOs, the shared permission validator, the page, attachment,
        // label, long-running-task and comment managers, the user service and the i18n resolver.
        // All of these are the singletons defined in this class.
        return new PageHierarchyServiceImpl(contentPermissionDao(), contentPermissionSetDao(), contentPermissionValidator(), pageManager(), attachmentManager(), labelManager(), longRunningTaskManager(), commentManager(), usersService(), i18nResolver());
    }

    @Bean
    public PageManager pageManager() {
        return OsgiServices.importOsgiService(PageManager.class);
    }

    @Bean
    public PagesDAOService pagesDAOService() {
        // Gets the same transactional executor factory and permission validator instances as the
        // other services.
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
        // Has a no-argument constructor, so unlike the migration listener it needs nothing from
        // this context.
        return new CopyPageTreeAppCloudPreMigrationCheckRepository();
    }

    @Bean
    public FactoryBean<ServiceRegistration> exportPreMigrationCheckRepository(final PreMigrationCheckRepository copyPageTreeAppCloudPreMigrationCheckRepository) {
        // Follows the same export pattern as exportDiscoverableListener: the repository is matched
        // by type and registered under the PreMigrationCheckRepository interface.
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
        // Built from four imported host services. Because calls are proxied,
        // configurationDaoService() and pageHierarchyService() both get this same instance.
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

}
