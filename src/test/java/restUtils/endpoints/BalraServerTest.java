/*
 * Checks over real HTTP how BalraServer's admin and linkRepository calls answer and what ends up
 * kept in BambooBitbucketStandIn. BambooBitbucketStandIn starts once per class on a free port.
 * Each test gets its own BalraServer, and assertions read the repositories map and the manifest
 * header of BambooBitbucketStandIn directly.
 */
package restUtils.endpoints;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.BambooBitbucketStandIn;

class BalraServerTest {
    private static final String TOKEN = "admin-token";
    /**
     * Set once in startStandIn and sent as bamboo_server_url by the tests.
     */
    private static String bambooUrl;
    private static BambooBitbucketStandIn standIn;
    private HttpServer server;

    @BeforeAll
    static void startStandIn() throws Exception {
        int bambooPort;
        // Binding port 0 and closing the socket finds a free port for the Bamboo side; the
        // Bitbucket side always binds 443.
        try (ServerSocket socket = new ServerSocket(0)) {
            bambooPort = socket.getLocalPort();
        }
        bambooUrl = "http://localhost:" + bambooPort;
        standIn = new BambooBitbucketStandIn(bambooPort, TOKEN, "4f1c9a2e-link", "Bitbucket");
    }

    @AfterAll
    static void stopStandIn() {
        standIn.stop();
    }

    @BeforeEach
    void startService() {
        // A fresh server per test, on a port the system picks; post reads that port back from it.
        server = BalraServer.start(0);
    }

    @AfterEach
    void stopService() {
        server.stop(0);
    }

    private HttpResponse<String> post(String path, String json) throws Exception {
        // Every endpoint sits under the /resources base from BalraServer.start plus the balra
        // path.
        URI uri = URI.create("http://localhost:" + server.getAddress().getPort() + "/resources/balra/" + path);
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(uri).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Matches the exact name among all published repositories, or gives null when none has it; the
     * map is keyed by numeric id, not by name.
     */
    private static Map<String, Object> kept(String name) {
        return standIn.repositories.values().stream().filter(r -> name.equals(r.get("name"))).findFirst().orElse(null);
    }

    // The only test that stores credentials: the store outlives each request and each server.
    @Test
    void linksWithCredentialsStoredOnlyWhenBothAreGiven() throws Exception {
        // Passes only while no credentials are stored yet: an empty admin_token with nothing
        // stored gives 401.
        HttpResponse<String> noCredentials = post("linkRepository", "{\"admin_token\": \"\"}");
        assertEquals(401, noCredentials.statusCode());
        assertEquals("No Credentials set.", noCredentials.body());

        HttpResponse<String> missingUrl = post("admin", "{\"admin_token\": \"t\"}");
        assertEquals(500, missingUrl.statusCode());
        assertEquals("Internal error: Incorrect Value or Malformed Json", missingUrl.body());

        HttpResponse<String> stored = post("admin", "{\"admin_token\": \"" + TOKEN + "\", \"bamboo_server_url\": \"" + bambooUrl + "\"}");
        assertEquals(200, stored.statusCode());
        assertEquals("Credentials stored.", stored.body());

        // With an empty admin_token and no Bamboo URL the stored credentials are used; the
        // repository name comes from the clone URL, stored.git giving stored.
        HttpResponse<String> linked = post("linkRepository", "{\"admin_token\": \"\", "
                + "\"ssh_clone_url\": \"ssh://git@localhost:7999/KEY/stored.git\"}");
        assertEquals(200, linked.statusCode(), linked.body());
        assertEquals(1, kept("stored").get("scans"));
        // The manifest request must not carry the admin token as a bearer header; a null header
        // also passes.
        assertNotEquals("Bearer " + TOKEN, standIn.manifestAuthorization);
    }

    @Test
    void linksWithEveryFieldGiven() throws Exception {
        // Every field is given, so OTHER and other in the clone URL must not override project_key
        // and repository_slug, and the link id and name come from the request.
        HttpResponse<String> linked = post("linkRepository", "{\"admin_token\": \"" + TOKEN + "\", \"bamboo_server_url\": \""
                + bambooUrl + "\", \"repo_name\": \"given\", \"app_link_name\": \"Link\", \"app_link_id\": \"link-1\", "
                + "\"project_key\": \"KEY\", \"ssh_clone_url\": \"ssh://git@localhost:7999/OTHER/other.git\", "
                + "\"repository_slug\": \"given-slug\"}");
        assertEquals(200, linked.statusCode(), linked.body());
        Map<String, Object> repository = kept("given");
        // The reply quotes the clone URL and project key and ends with the numeric id assigned on
        // first publish.
        assertEquals("Repository ssh://git@localhost:7999/OTHER/other.git has been linked to project KEY with ID: "
                + repository.get("id"), linked.body());
        assertEquals("KEY", repository.get("projectKey"));
        assertEquals("given-slug", repository.get("repositorySlug"));
        assertEquals("link-1", repository.get("server.id"));
        assertEquals("Link", repository.get("server.name"));
        // Linking sets all four permission flags by PUT and then starts one scan, which
        // BambooBitbucketStandIn counts only once enableCi is true.
        for (String flag : new String[]{"enableCi", "enableAllRepositoriesAccess", "enableProjectCreation", "enableAllProjectsAccess"}) {
            assertEquals(true, repository.get(flag), flag);
        }
        assertEquals(1, repository.get("scans"));
    }

    @Test
    void linksWithFieldsFromCloneUrlAndManifest() throws Exception {
        // Only the token, Bamboo URL and clone URL are given: .../PRJ/derived.git yields project
        // key PRJ and slug derived, and the link id and name come from the manifest on
        // localhost:443.
        HttpResponse<String> linked = post("linkRepository", "{\"admin_token\": \"" + TOKEN + "\", \"bamboo_server_url\": \""
                + bambooUrl + "\", \"ssh_clone_url\": \"ssh://git@localhost:7999/PRJ/derived.git\"}");
        assertEquals(200, linked.statusCode(), linked.body());
        Map<String, Object> repository = kept("derived");
        assertEquals("PRJ", repository.get("projectKey"));
        assertEquals("derived", repository.get("repositorySlug"));
        assertEquals("4f1c9a2e-link", repository.get("server.id"));
        assertEquals("Bitbucket", repository.get("server.name"));

        // 127.0.0.2 serves no manifest
        HttpResponse<String> noManifest = post("linkRepository", "{\"admin_token\": \"" + TOKEN + "\", \"bamboo_server_url\": \""
                + bambooUrl + "\", \"ssh_clone_url\": \"ssh://git@127.0.0.2:7999/PRJ/unlinked.git\"}");
        assertEquals(500, noManifest.statusCode());
        // The failed link must publish nothing, so no repository named unlinked exists.
        assertNull(kept("unlinked"));
    }

    @Test
    void refusesLinkWhenBambooRefusesToken() throws Exception {
        HttpResponse<String> refused = post("linkRepository", "{\"admin_token\": \"wrong\", \"bamboo_server_url\": \""
                + bambooUrl + "\", \"ssh_clone_url\": \"ssh://git@localhost:7999/PRJ/refused.git\", "
                + "\"app_link_name\": \"Link\", \"app_link_id\": \"link-1\"}");
        // The Bamboo side answers 401 to any request without Bearer admin-token; the endpoint
        // turns that into 500 and nothing is kept.
        assertEquals(500, refused.statusCode());
        assertNull(kept("refused"));
    }
}
