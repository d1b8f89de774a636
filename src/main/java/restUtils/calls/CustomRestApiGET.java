/*
 * Two blocking HTTP GET helpers built on HttpURLConnection. Each reads the whole response body as
 * UTF-8 and pulls one value out of it. The repository search returns the id of the first match, or
 * null on any failure. The manifest reader converts the XML body to JSON and rethrows failures as
 * IllegalStateException. Each call opens its own connection and disconnects it in finally.
 */
package restUtils.calls;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.json.XML;

public class CustomRestApiGET {

    public String getAndParseRepoId(String baseUrl, String repoName, Map<String, String> headers) {
        final String restApiToSearch = "/rest/api/1.0/repository?searchTerm=";
        // The name is encoded so it is safe in a query, so "my repo" becomes "my+repo".
        final String fullUrl = baseUrl + restApiToSearch + URLEncoder.encode(repoName, StandardCharsets.UTF_8);
        HttpURLConnection http = null;
        try {
            URL url = new URL(fullUrl);
            http = (HttpURLConnection) url.openConnection();

            // Headers must be set before getInputStream, because that call sends the request.
            headers.forEach(http::setRequestProperty);

            // HttpURLConnection throws IOException here for 4xx and 5xx statuses, and the catch
            // turns that into null.
            InputStream inputStream = http.getInputStream();

            final String text = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))
                    .lines()
                    .collect(Collectors.joining("\n"));

            //Parsing of the repository Id from GET response text
            final JsonObject jsonObject = JsonParser.parseString(text).getAsJsonObject();
            final JsonArray searchResults = jsonObject.get("searchResults").getAsJsonArray();
            // Only the first match is used when several names fit the term. An empty array throws
            // here, which also yields null.
            final JsonObject firstResult = searchResults.get(0).getAsJsonObject();

            // toString keeps the JSON text, so the number 42 becomes "42" and a JSON string would
            // keep its quotes.
            return firstResult.get("id").toString();

        } catch (Exception e) {
            // Every failure (bad URL, error status, missing field) collapses to null, which
            // BalHandler reports as "Repository not found".
            return null;

        } finally {
            if (http != null) http.disconnect();
        }
    }

    /**
     * Sends the given token as a bearer header to manifestUrl, which BalraObject derives from the
     * clone URL.
     */
    public String getLinkFieldFromManifest(String adminToken, String manifestUrl, final String field) {

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", "Bearer " + adminToken);
        headers.put("Content-Type", "application/json");
        HttpURLConnection http = null;
        try {
            URL url = new URL(manifestUrl);
            http = (HttpURLConnection) url.openConnection();

            headers.forEach(http::setRequestProperty);
            InputStream inputStream = http.getInputStream();

            final String xml = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))
                    .lines()
                    .collect(Collectors.joining("\n"));

            //Parsing of the field from XML Manifest
            final JSONObject jsonObject = XML.toJSONObject(xml);
            // XML.toJSONObject keys the root <manifest> element as "manifest" and its child
            // elements by their names. A missing field throws, and the catch wraps it.
            return jsonObject.getJSONObject("manifest").getString(field);

        } catch (Exception e) {

            // Unlike the search, a failure here is not swallowed. The unchecked exception passes
            // through the BalraObject getters to their caller.
            throw new IllegalStateException(e);

        } finally {
            if (http != null) http.disconnect();
        }
    }
}
