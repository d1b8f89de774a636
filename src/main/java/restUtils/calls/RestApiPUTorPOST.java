/*
 * Sends one JSON body as a PUT or POST over a new HttpURLConnection and turns the outcome into a
 * ResponsePojo; calls share no state.
 */
package restUtils.calls;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import restUtils.models.PUTORPOST_ENUM;
import restUtils.models.ResponsePojo;

public class RestApiPUTorPOST {

    public ResponsePojo create(String fullUrl, HashMap<String, String> headers, String jsonBody, PUTORPOST_ENUM method) {
        HttpURLConnection http = null;
        try {
            URL url = new URL(fullUrl);
            http = (HttpURLConnection) url.openConnection();
            http.setRequestMethod(method.name());
            http.setDoOutput(true);

            headers.forEach(http::setRequestProperty);

            try (OutputStream outputStream = http.getOutputStream()) {
                outputStream.write(jsonBody.getBytes(StandardCharsets.UTF_8));
            }
            return new ResponsePojo(http.getResponseCode(), http.getResponseMessage());

        } catch (Exception e) {
            // Any thrown failure, such as a bad URL, a refused connection or a null argument,
            // gives code -1 and the exception's message, which may be null; HTTP error statuses
            // arrive above as ordinary codes.
            return new ResponsePojo(-1, e.getMessage());

        } finally {
            if (http != null) http.disconnect();
        }
    }
}
