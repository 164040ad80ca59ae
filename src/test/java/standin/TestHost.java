/*
 * Runs a test host on a free local port, seeded from a JSON file, and drives it over real HTTP
 * with Basic authentication. Requests go through send, which get, postJson and postForm wrap; json
 * parses replies and await polls a task's progress path. Other methods reach into the running host
 * to install licences, publish events and run jobs. They also read pages, attachments and database
 * rows directly, so tests can check results without going through HTTP.
 */
package standin;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import net.java.ao.EntityManager;

/**
 * Starts the stand-in host on a free port with the test seed and drives it over HTTP as a user would.
 */
public final class TestHost implements AutoCloseable {
    /**
     * location holds the Location header, or null when the reply has none.
     */
    public record Reply(int status, String body, String location) {
    }

    public final Host host;
    private final HttpClient client = HttpClient.newHttpClient();

    private TestHost(Host host) {
        this.host = host;
    }

    /**
     * Binding port 0 lets the system pick a free port; the socket is closed before the host starts
     * so that the host can bind it.
     */
    public static TestHost start() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The seed path is relative, so tests must run with the project root as working directory.
        return new TestHost(Host.start(Path.of("src/test/resources/test-seed.json"), port));
    }

    /**
     * The test's own call: installs a licence, with the given error or none.
     */
    public void installLicence(LicenseError error) {
        // A null error makes a licence with no error. Every licence carries the entitlement number
        // SEN-42, which the migration test expects in its app data.
        host.licences.install(new PluginLicense() {
            @Override
            public Option<LicenseError> getError() {
                return error == null ? Option.none() : Option.some(error);
            }

            @Override
            public Option<String> getSupportEntitlementNumber() {
                return Option.some("SEN-42");
            }
        });
    }

    public Reply send(String user, String method, String path, String contentType, String body) throws IOException, InterruptedException {
        // A null body sends an empty request, and a null user sends no Authorization header, so
        // the request is anonymous; otherwise the password equals the login name.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(baseUrl() + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (user != null) {
            String credentials = user + ":" + user;
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        if (contentType != null) {
            request.header("Content-Type", contentType);
        }
        // The client made by newHttpClient does not follow redirects, so a 302 comes back as is,
        // together with its Location.
        HttpResponse<String> response = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
        return new Reply(response.statusCode(), response.body(), response.headers().firstValue("Location").orElse(null));
    }

    public Reply get(String user, String path) throws IOException, InterruptedException {
        return send(user, "GET", path, null, null);
    }

    public Reply postJson(String user, String path, String json) throws IOException, InterruptedException {
        return send(user, "POST", path, "application/json", json);
    }

    public Reply postForm(String user, String path, String form) throws IOException, InterruptedException {
        return send(user, "POST", path, "application/x-www-form-urlencoded", form);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> json(Reply reply) {
        // Gson turns JSON numbers into Double, so 100 reads back as 100.0, and nested objects into
        // maps.
        return new Gson().fromJson(reply.body(), Map.class);
    }

    /**
     * Polls the progress path until the task says it is completed.
     */
    public Map<String, Object> await(String user, String progressPath) throws Exception {
        Map<String, Object> progress = Map.of();
        // At most 200 polls 50 ms apart, about ten seconds plus request time, are made before the
        // test fails with the last progress seen.
        for (int i = 0; i < 200; i++) {
            progress = json(get(user, progressPath));
            if (Boolean.TRUE.equals(progress.get("isCompleted"))) {
                return progress;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("The task did not complete: " + progress);
    }

    public String baseUrl() {
        return host.baseUrl;
    }

    public EntityManager entityManager() {
        return host.db.entityManager();
    }

    public JobRunner job(String key) {
        // The job is found by its bean name in the host's context and must be a JobRunner.
        return host.context.getBean(key, JobRunner.class);
    }

    public void publish(Object event) {
        host.events.publish(event);
    }

    public AbstractPage content(long id) {
        // Returns the page by id whatever its status, so trashed pages can still be checked.
        return host.store.content(id);
    }

    /**
     * The current child of the page with that title.
     */
    public Page child(long parentId, String title) {
        // Takes the first child whose title matches exactly and fails the test if there is none.
        return host.store.getPage(parentId).getChildren().stream().filter(p -> p.getTitle().equals(title)).findFirst()
                .orElseThrow(() -> new AssertionError("No child " + title + " under " + parentId));
    }

    public List<String> attachments(AbstractPage page) {
        return host.store.attachmentsOf(page).stream().map(Store.Attachment::fileName).toList();
    }

    @Override
    public void close() {
        host.stop();
    }
}
