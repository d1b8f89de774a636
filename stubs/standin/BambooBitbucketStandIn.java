// Stand-in for the Bamboo and Bitbucket Server servers, which can't be had here.
// Bamboo side (HTTP, localhost): keeps the repositories that bamboo-specs publishes, finds them by name,
// sets their permission flags and starts scans; every request needs "Bearer <admin token>".
// Bitbucket side (HTTPS, localhost:443, certificate stubs/localhost.p12): serves the application-link manifest
// and keeps the Authorization header of the last request for it.
// Arguments: Bamboo port, admin token, application link id, application link name.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BambooBitbucketStandIn {
    private static final List<String> FLAGS = List.of("enableCi", "enableAllRepositoriesAccess",
            "enableProjectCreation", "enableAllProjectsAccess");
    private static final List<String> FIELDS = List.of("name", "projectKey", "repositorySlug", "sshCloneUrl",
            "server.id", "server.name");
    private static final char[] PASSWORD = "changeit".toCharArray();

    /**
     * Held in memory only, for the life of this object, unlike Bamboo, which keeps linked
     * repositories in its database across restarts.
     */
    public final Map<String, Map<String, Object>> repositories = new ConcurrentHashMap<>();
    public volatile String manifestAuthorization;
    private final AtomicInteger nextId = new AtomicInteger(1);
    private final String adminToken;
    private final HttpServer bamboo;
    private final HttpsServer bitbucket;

    public BambooBitbucketStandIn(int bambooPort, String adminToken, String linkId, String linkName) throws Exception {
        this.adminToken = adminToken;
        bamboo = HttpServer.create(new InetSocketAddress("localhost", bambooPort), 0);
        bamboo.createContext("/rest/api/", this::bamboo);
        bamboo.start();

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/localhost.p12")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        bitbucket = HttpsServer.create(new InetSocketAddress("localhost", 443), 0);
        bitbucket.setHttpsConfigurator(new HttpsConfigurator(ssl));
        bitbucket.createContext("/rest/applinks/2.0/manifest", exchange -> {
            manifestAuthorization = exchange.getRequestHeaders().getFirst("Authorization");
            answer(exchange, 200, "<manifest><id>" + linkId + "</id><name>" + linkName + "</name></manifest>");
        });
        bitbucket.start();
    }

    public void stop() {
        bamboo.stop(0);
        bitbucket.stop(0);
    }

    private void bamboo(HttpExchange exchange) throws IOException {
        if (!("Bearer " + adminToken).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            answer(exchange, 401, "Unauthorized");
            return;
        }
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String[] parts = path.split("/");
        if (method.equals("POST") && path.equals("/rest/api/latest/import/repository")) {
            publish(body);
            answer(exchange, 200, "{}");
        } else if (method.equals("GET") && path.equals("/rest/api/1.0/repository")) {
            String term = URLDecoder.decode(exchange.getRequestURI().getRawQuery().replaceFirst("^searchTerm=", ""), StandardCharsets.UTF_8);
            List<Map<String, Object>> found = repositories.values().stream()
                    .filter(repository -> repository.get("name").toString().contains(term))
                    .collect(Collectors.toList());
            answer(exchange, 200, new Gson().toJson(Map.of("searchResults", found)));
        } else if (parts.length == 7 && path.startsWith("/rest/api/1.0/repository/")) {
            Map<String, Object> repository = repositories.get(parts[5]);
            if (repository == null) {
                answer(exchange, 404, "No repository " + parts[5]);
            } else if (method.equals("PUT") && FLAGS.contains(parts[6])) {
                repository.put(parts[6], JsonParser.parseString(body).getAsJsonObject().get("enable").getAsBoolean());
                changed(repository);
                answer(exchange, 200, "{}");
            } else if (method.equals("POST") && parts[6].equals("scanNow") && Boolean.TRUE.equals(repository.get("enableCi"))) {
                repository.merge("scans", 1, (a, b) -> (Integer) a + 1);
                changed(repository);
                answer(exchange, 204, "");
            } else {
                answer(exchange, 400, "Not allowed: " + method + " " + parts[6]);
            }
        } else {
            answer(exchange, 404, "Not found");
        }
    }

    // Keeps the fields at two spaces' indent, and server's id and name at four, from the published YAML.
    private synchronized void publish(String yaml) {
        Map<String, Object> fields = new ConcurrentHashMap<>();
        String section = "";
        for (String line : yaml.split("\n")) {
            String[] keyValue = line.trim().split(":( |$)", 2);
            int indent = line.indexOf(keyValue[0]);
            if (indent == 2) section = keyValue[0];
            String key = indent == 2 ? keyValue[0] : indent == 4 ? section + "." + keyValue[0] : "";
            if (keyValue.length == 2 && FIELDS.contains(key)) fields.put(key, keyValue[1]);
        }
        Map<String, Object> repository = repositories.values().stream()
                .filter(kept -> kept.get("name").equals(fields.get("name"))).findFirst().orElseGet(() -> {
                    int id = nextId.getAndIncrement();
                    repositories.put(String.valueOf(id), new ConcurrentHashMap<>(Map.of("id", id)));
                    return repositories.get(String.valueOf(id));
                });
        repository.putAll(fields);
        changed(repository);
    }

    private static void changed(Map<String, Object> repository) {
        System.out.println("repository " + repository);
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, status == 204 ? -1 : bytes.length);
        if (status != 204) exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    public static void main(String[] args) throws Exception {
        new BambooBitbucketStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8085,
                args.length > 1 ? args[1] : "admin-token",
                args.length > 2 ? args[2] : "7d7f1c2e-0b4a-4d3e-9f1a-2c6b8e5d4a10",
                args.length > 3 ? args[3] : "Bitbucket");
    }
}
