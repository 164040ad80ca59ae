/*
 * Stand-in host: a plain program that does the host's part for the plugin here, since the real host
 * cannot be had. It reads the plugin's descriptor and mounts what it declares, keeps the seed's
 * content, signs users in with HTTP Basic and serves a plain page view and admin page.
 */
package standin;

import com.atlassian.confluence.event.events.plugin.PluginInstallEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.setup.settings.Settings;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.migration.app.check.CheckSpec;
import com.atlassian.migration.app.check.MigrationPlanContext;
import com.atlassian.migration.app.check.PreMigrationCheckRepository;
import com.atlassian.migration.app.gateway.MigrationDetailsV1;
import com.atlassian.migration.app.listener.DiscoverableListener;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.plugin.StateAware;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.struts.httpmethod.PermittedMethods;
import com.atlassian.upm.api.license.HostLicenseInformation;
import com.atlassian.upm.api.license.PluginLicenseEventRegistry;
import com.google.gson.GsonBuilder;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import net.java.ao.RawEntity;

import org.apache.commons.text.StringEscapeUtils;
import org.eclipse.jetty.ee10.servlet.FilterHolder;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.ServerProperties;
import org.glassfish.jersey.servlet.ServletContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class Host {
    private static final Logger LOGGER = LoggerFactory.getLogger(Host.class);
    private static final String PAGE_TOOLS = "system.content.action/modify";
    private static final String ADMIN = "system.admin";

    final Db db = new Db();
    final Directory directory = new Directory();
    final Permissions permissions = new Permissions(directory);
    final Store store = new Store(db);
    final Listeners events = new Listeners();
    final Listeners licenceEvents = new Listeners();
    final Tasks tasks = new Tasks();
    final Web web = new Web();
    final Views views = new Views();
    final Licences licences;
    final String pluginKey;
    final String baseUrl;
    private final Element descriptor;
    private final Plugin plugin;
    private I18n i18n;
    private final List<BaseConfluenceCondition> conditions = new ArrayList<>();
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    GenericXmlApplicationContext context;
    private Server server;
    private boolean stopped;

    public static void main(String[] args) throws Exception {
        Host host = start(Path.of(args.length > 0 ? args[0] : "stubs/seed.json"), args.length > 1 ? Integer.parseInt(args[1]) : 8090);
        Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
        host.server.join();
    }

    private Host(Path seed, int port) throws Exception {
        try (InputStream in = Host.class.getClassLoader().getResourceAsStream("atlassian-plugin.xml")) {
            descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
        pluginKey = descriptor.getAttribute("key");
        baseUrl = "http://127.0.0.1:" + port;
        licences = new Licences(pluginKey, licenceEvents);
        PluginInformation information = new PluginInformation(text(child(descriptor, "plugin-info"), "version"));
        plugin = new Plugin() {
            @Override
            public String getKey() {
                return pluginKey;
            }

            @Override
            public PluginInformation getPluginInformation() {
                return information;
            }
        };
        store.usePermissions(permissions);
        Seed.load(seed, directory, permissions, store);
    }

    /**
     * Starts the host on 127.0.0.1 at that port with the seed's content and loads the plugin.
     */
    public static Host start(Path seed, int port) throws Exception {
        Host host = new Host(seed, port);
        host.register();
        host.load();
        return host;
    }

    private void register() throws IOException {
        Registry.clear();
        GenericApplicationContext hostContext = new GenericApplicationContext();
        hostContext.refresh();
        // Answers only for this plugin's own key and gives null for every other key, whereas
        // Confluence's plugin accessor finds any installed plugin.
        PluginAccessor pluginAccessor = key -> pluginKey.equals(key) ? plugin : null;
        LoginUriProvider loginUriProvider = returnUri -> URI.create(baseUrl + "/login.action?os_destination="
                + URLEncoder.encode(returnUri.toString(), StandardCharsets.UTF_8));
        Element resource = children(descriptor, "resource").stream().filter(r -> r.getAttribute("type").equals("i18n")).findFirst().orElseThrow();
        i18n = new I18n(resource.getAttribute("location"));
        Map<String, Object> components = new LinkedHashMap<>();
        components.put("pageManager", store);
        components.put("contentPermissionDao", store);
        components.put("contentPermissionSetDao", store);
        components.put("permissionManager", permissions);
        components.put("userAccessor", directory);
        components.put("transactionalExecutorFactory", db);
        components.put("longRunningTaskManager", tasks);
        components.put("eventPublisher", new EventPublisher() {
            @Override
            public void publish(Object event) {
                events.publish(event);
            }

            @Override
            public void register(Object listener) {
                events.register(listener);
            }

            @Override
            public void unregister(Object listener) {
                events.unregister(listener);
            }
        });
        components.put("pluginLicenseEventRegistry", new PluginLicenseEventRegistry() {
            @Override
            public void register(Object listener) {
                licenceEvents.register(listener);
            }

            @Override
            public void unregister(Object listener) {
                licenceEvents.unregister(listener);
            }
        });
        components.put("pluginLicenseManager", licences);
        components.put("i18nResolver", i18n);
        components.put("templateRenderer", views);
        components.put("xsrfTokenAccessor", new Xsrf());
        components.put("loginUriProvider", loginUriProvider);
        components.put("webInterfaceManager", web);
        components.put("pluginAccessor", pluginAccessor);
        components.put("globalSettings", new Settings(baseUrl));
        components.put("hostLicenseInformation", new HostLicenseInformation() { });
        components.put("licenseHandler", new LicenseHandler() { });
        components.put("pluginSettingsFactory", new PluginSettingsFactory() { });
        components.put("applicationContext", hostContext);
        components.forEach(Registry::register);
    }

    @SuppressWarnings("unchecked")
    private void load() throws Exception {
        List<Class<? extends RawEntity<?>>> entities = new ArrayList<>();
        for (Element ao : children(descriptor, "ao")) {
            for (Element entity : children(ao, "entity")) {
                entities.add((Class<? extends RawEntity<?>>) Class.forName(entity.getTextContent().trim()));
            }
        }
        db.entityManager().migrate(entities.toArray(new Class[0]));

        context = new GenericXmlApplicationContext();
        context.load("classpath*:META-INF/spring/*.xml");
        context.refresh();

        for (Element item : children(descriptor, "web-item")) {
            web.add(new Web.Item(item.getAttribute("key"), item.getAttribute("section"), label(item),
                    text(item, "link"), conditions(item)));
        }
        for (Element section : children(descriptor, "web-section")) {
            web.add(new Web.Section(section.getAttribute("key"), pluginKey, section.getAttribute("location"),
                    label(section), conditions(section)));
        }

        ServletContextHandler handler = new ServletContextHandler();
        handler.setContextPath("/");
        handler.addFilter(new FilterHolder(this::signIn), "/*", EnumSet.of(DispatcherType.REQUEST));
        for (Element rest : children(descriptor, "rest")) {
            ResourceConfig config = new ResourceConfig().register(JacksonFeature.class)
                    .property(ServerProperties.RESPONSE_SET_STATUS_OVER_SEND_ERROR, true);
            children(rest, "package").forEach(p -> config.packages(false, p.getTextContent().trim()));
            handler.addServlet(new ServletHolder(new ServletContainer(config)),
                    "/rest" + rest.getAttribute("path") + "/" + rest.getAttribute("version") + "/*");
        }
        for (Element servlet : children(descriptor, "servlet")) {
            Object instance = context.getAutowireCapableBeanFactory().createBean(Class.forName(servlet.getAttribute("class")));
            handler.addServlet(new ServletHolder((HttpServlet) instance), "/plugins/servlet" + text(servlet, "url-pattern"));
        }
        for (Element struts : children(descriptor, "struts")) {
            for (Element pack : children(struts, "package")) {
                for (Element action : children(pack, "action")) {
                    Map<String, String> results = new HashMap<>();
                    children(action, "result").forEach(r -> results.put(r.getAttribute("name"), r.getTextContent().trim()));
                    handler.addServlet(new ServletHolder(action(Class.forName(action.getAttribute("class")),
                            action.getAttribute("method"), results)),
                            pack.getAttribute("namespace") + "/" + action.getAttribute("name") + ".action");
                }
            }
        }
        handler.addServlet(new ServletHolder(servlet(this::viewPage)), "/pages/viewpage.action");
        handler.addServlet(new ServletHolder(servlet(this::viewSpace)), "/spaces/viewspace.action");
        handler.addServlet(new ServletHolder(servlet(this::adminConsole)), "/admin/console.action");
        handler.addServlet(new ServletHolder(servlet(this::migrate)), "/admin/migration");
        handler.addServlet(new ServletHolder(servlet(this::login)), "/login.action");

        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(Integer.parseInt(baseUrl.substring(baseUrl.lastIndexOf(':') + 1)));
        server.addConnector(connector);
        server.setHandler(handler);
        server.start();

        events.publish(new PluginInstallEvent(pluginKey));
        events.publish(new PluginEnabledEvent(plugin));
        for (Element jobConfig : children(descriptor, "job-config")) {
            String jobKey = child(jobConfig, "job").getAttribute("key");
            JobRunner runner = context.getBean(jobKey, JobRunner.class);
            Element schedule = child(jobConfig, "schedule");
            scheduler.scheduleAtFixedRate(() -> runJob(jobKey, runner), Long.parseLong(schedule.getAttribute("jitterSecs")) * 1000,
                    Long.parseLong(schedule.getAttribute("repeat-interval")), TimeUnit.MILLISECONDS);
        }
        LOGGER.info("Stand-in host is up at {} with plugin {}", baseUrl, pluginKey);
    }

    void runJob(String jobKey, JobRunner runner) {
        try {
            // The runner is handed null in place of a job request, whereas the Atlassian scheduler
            // always passes a request that carries the job's id and configuration.
            LOGGER.info("Job {} ran: {}", jobKey, runner.runJob(null));
        } catch (RuntimeException e) {
            LOGGER.error("Job {} failed", jobKey, e);
        }
    }

    public synchronized void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        scheduler.shutdownNow();
        conditions.stream().filter(StateAware.class::isInstance).forEach(c -> ((StateAware) c).disabled());
        LOGGER.info("Closing the plugin's Spring context");
        context.close();
        try {
            server.stop();
        } catch (Exception e) {
            LOGGER.error("Could not stop the web server", e);
        }
        tasks.shutdown();
        db.dispose();
        LOGGER.info("Stand-in host stopped");
    }

    private String label(Element module) {
        // Labels are resolved once, in English, when the module is mounted, while Confluence
        // resolves them on each request in the viewer's locale.
        return i18n.getText(Locale.ENGLISH, child(module, "label").getAttribute("key"));
    }

    private List<BaseConfluenceCondition> conditions(Element module) throws ClassNotFoundException {
        List<BaseConfluenceCondition> found = new ArrayList<>();
        for (Element condition : children(module, "condition")) {
            BaseConfluenceCondition instance = (BaseConfluenceCondition) context.getAutowireCapableBeanFactory()
                    .createBean(Class.forName(condition.getAttribute("class")));
            // Each condition gets an empty parameter map, while Confluence passes it the param
            // elements declared under that condition in the descriptor.
            instance.init(Map.of());
            if (instance instanceof StateAware stateAware) {
                stateAware.enabled();
            }
            found.add(instance);
        }
        conditions.addAll(found);
        return found;
    }

    private void signIn(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;
        User user = null;
        String header = request.getHeader("Authorization");
        if (header != null && header.startsWith("Basic ")) {
            String[] pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            user = pair.length == 2 ? directory.authenticate(pair[0], pair[1]) : null;
            if (user == null) {
                challenge(response);
                return;
            }
        }
        AuthenticatedUserThreadLocal.set(user);
        ServletContextThreadLocal.set(request, response);
        try {
            chain.doFilter(req, res);
        } finally {
            AuthenticatedUserThreadLocal.set(null);
            ServletContextThreadLocal.set(null, null);
        }
    }

    private static void challenge(HttpServletResponse response) throws IOException {
        response.setHeader("WWW-Authenticate", "Basic realm=\"stand-in host\"");
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Sign in with HTTP Basic");
    }

    private interface Handler {
        void handle(HttpServletRequest request, HttpServletResponse response) throws Exception;
    }

    private static HttpServlet servlet(Handler handler) {
        return new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException {
                try {
                    handler.handle(request, response);
                } catch (Exception e) {
                    throw new ServletException(e);
                }
            }
        };
    }

    /**
     * Runs the action's method when the request's HTTP method is permitted, then renders the view
     * its result names.
     */
    private HttpServlet action(Class<?> type, String methodName, Map<String, String> results) throws NoSuchMethodException {
        Method method = type.getMethod(methodName);
        PermittedMethods permitted = method.getAnnotation(PermittedMethods.class);
        return servlet((request, response) -> {
            if (permitted != null && Arrays.stream(permitted.value()).noneMatch(m -> m.name().equals(request.getMethod()))) {
                response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
                return;
            }
            // A fresh action bean is made for each request, but none of the request's parameters
            // are set on it and no interceptors run. Struts in Confluence binds the parameters
            // through the action's setters before it calls the method.
            Object action = context.getAutowireCapableBeanFactory().createBean(type);
            String result = (String) method.invoke(action);
            if (!results.containsKey(result)) {
                throw new IllegalStateException("No view for the result " + result + " of " + type.getName());
            }
            response.setContentType("text/html;charset=utf-8");
            views.render(results.get(result), Map.of("action", action, "req", request), response.getWriter());
        });
    }

    private void viewPage(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        String id = request.getParameter("pageId");
        AbstractPage page = id != null && id.matches("\\d+") ? store.content(Long.parseLong(id)) : null;
        if (page == null || !permissions.hasPermission(user, Permission.VIEW, page)) {
            if (user == null) {
                challenge(response);
            } else {
                response.sendError(HttpServletResponse.SC_NOT_FOUND, "Page not found");
            }
            return;
        }
        StringBuilder html = new StringBuilder("<html><head><title>").append(escape(page.getTitle())).append("</title></head><body>");
        html.append("<h1 id=\"title\">").append(escape(page.getTitle())).append("</h1>");
        html.append("<p>In <a href=\"").append(page.getSpace().getUrlPath()).append("\">").append(escape(page.getSpace().getName()))
                .append("</a>, version ").append(page.getVersion()).append(page.getContentStatus().equals("current") ? "" : " (in the trash)")
                .append("</p>");
        html.append("<ul id=\"page-tools\">");
        for (Web.Item item : web.visibleItems(PAGE_TOOLS, user, page)) {
            html.append("<li><a id=\"").append(item.key()).append("\" href=\"").append(item.link()).append("\">")
                    .append(escape(item.label())).append("</a></li>");
        }
        html.append("</ul><div id=\"body\">").append(page.getBodyAsString()).append("</div>");
        html.append("<p id=\"labels\">Labels: ").append(escape(String.join(", ", page.getLabels().stream().map(Object::toString).toList()))).append("</p>");
        html.append("<ul id=\"attachments\">");
        store.attachmentsOf(page).forEach(a -> html.append("<li>").append(escape(a.fileName())).append("</li>"));
        html.append("</ul><ul id=\"properties\">");
        page.getProperties().asList().forEach(p -> html.append("<li>").append(escape(p.getName())).append(" = ").append(escape(p.getStringValue())).append("</li>"));
        html.append("</ul>");
        if (page instanceof Page p) {
            html.append("<ul id=\"children\">");
            p.getSortedChildren().stream().filter(child -> permissions.hasPermission(user, Permission.VIEW, child)).forEach(child ->
                    html.append("<li><a href=\"").append(child.getUrlPath()).append("\">").append(escape(child.getTitle())).append("</a></li>"));
            html.append("</ul>");
        }
        comments(html, page.getTopLevelComments());
        write(response, html.append("</body></html>"));
    }

    private static void comments(StringBuilder html, List<Comment> comments) {
        html.append("<ul class=\"comments\">");
        for (Comment comment : comments) {
            html.append("<li>").append(comment.getCreator() == null ? "Anonymous" : escape(comment.getCreator().getFullName()))
                    .append(": ").append(comment.getBodyAsString());
            comments(html, comment.getChildren());
            html.append("</li>");
        }
        html.append("</ul>");
    }

    private void viewSpace(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        Space space = store.getSpace(request.getParameter("key"));
        if (space == null || !permissions.hasPermission("VIEWSPACE", space, user)) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "Space not found");
            return;
        }
        StringBuilder html = new StringBuilder("<html><body><h1 id=\"title\">").append(escape(space.getName())).append("</h1><ul id=\"pages\">");
        store.pagesOf(space).stream()
                .filter(page -> !(page instanceof Page p && p.getParent() != null) && page.getContentStatus().equals("current")
                        && permissions.hasPermission(user, Permission.VIEW, page))
                .forEach(page -> html.append("<li><a href=\"").append(page.getUrlPath()).append("\">").append(escape(page.getTitle())).append("</a></li>"));
        write(response, html.append("</ul></body></html>"));
    }

    private void adminConsole(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ConfluenceUser user = signedInAdmin(response);
        if (user == null) {
            return;
        }
        StringBuilder html = new StringBuilder("<html><body><h1>Administration</h1>");
        for (Web.Section section : web.visibleSections(ADMIN, user)) {
            html.append("<h2 id=\"").append(section.getKey()).append("\">").append(escape(section.label())).append("</h2><ul>");
            web.visibleItems(ADMIN + "/" + section.getKey(), user, null).forEach(item -> html.append("<li><a id=\"").append(item.key())
                    .append("\" href=\"").append(item.link()).append("\">").append(escape(item.label())).append("</a></li>"));
            html.append("</ul>");
        }
        write(response, html.append("</body></html>"));
    }

    /**
     * POST: asks the exported check repository for its checks and runs each (and any "check" id of
     * the request), then starts the exported migration listener with a gateway that writes the app
     * data to a file under target/.
     */
    private void migrate(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (!request.getMethod().equals("POST")) {
            response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            return;
        }
        if (signedInAdmin(response) == null) {
            return;
        }
        String transferId = UUID.randomUUID().toString();
        PreMigrationCheckRepository repository = Registry.service(PreMigrationCheckRepository.class);
        MigrationPlanContext planContext = new MigrationPlanContext(transferId);
        List<String> checkIds = new ArrayList<>(repository.getAvailableChecks().stream().map(CheckSpec::getCheckId).toList());
        checkIds.addAll(Arrays.asList(request.getParameterValues("check") == null ? new String[0] : request.getParameterValues("check")));
        Map<String, String> checks = new LinkedHashMap<>();
        for (String checkId : checkIds) {
            try {
                checks.put(checkId, repository.executeCheck(checkId, planContext).getStatus().name());
            } catch (RuntimeException e) {
                checks.put(checkId, e.toString());
            }
        }
        DiscoverableListener listener = Registry.service(DiscoverableListener.class);
        Path file = Path.of("target", "migration", transferId + ".json");
        Files.createDirectories(file.getParent());
        listener.onStartAppMigration(id -> {
            try {
                return Files.newOutputStream(Path.of("target", "migration", id + ".json"));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }, transferId, new MigrationDetailsV1(transferId));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("transferId", transferId);
        answer.put("checks", checks);
        answer.put("file", file.toString());
        answer.put("appData", Files.exists(file) ? Files.readString(file) : null);
        answer.put("accessScopes", listener.getDataAccessScopes());
        answer.put("serverAppKey", listener.getServerAppKey());
        answer.put("cloudAppKey", listener.getCloudAppKey());
        response.setContentType("application/json;charset=utf-8");
        response.getWriter().write(new GsonBuilder().serializeNulls().setPrettyPrinting().create().toJson(answer));
    }

    private void login(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // No login form is ever shown here: an unsigned request gets an HTTP Basic challenge and a
        // signed one is redirected at once, whereas Confluence's login page serves a form.
        if (AuthenticatedUserThreadLocal.get() == null) {
            challenge(response);
            return;
        }
        String destination = request.getParameter("os_destination");
        response.sendRedirect(destination != null && destination.startsWith(baseUrl) ? destination : baseUrl + "/admin/console.action");
    }

    private ConfluenceUser signedInAdmin(HttpServletResponse response) throws IOException {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (user == null) {
            challenge(response);
        } else if (!directory.isAdmin(user.getKey())) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
        } else {
            return user;
        }
        return null;
    }

    private static void write(HttpServletResponse response, CharSequence html) throws IOException {
        response.setContentType("text/html;charset=utf-8");
        response.getWriter().write(html.toString());
    }

    private static String escape(String text) {
        return StringEscapeUtils.escapeHtml4(text);
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> found = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element element && element.getTagName().equals(tag)) {
                found.add(element);
            }
        }
        return found;
    }

    private static Element child(Element parent, String tag) {
        return children(parent, tag).get(0);
    }

    private static String text(Element parent, String tag) {
        return child(parent, tag).getTextContent().trim();
    }
}
