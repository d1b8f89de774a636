/*
 * Runs BalraRestApiEndpoint through Jersey on the JDK HTTP server, under /resources on localhost.
 */
package restUtils.endpoints;

import com.sun.net.httpserver.HttpServer;

import java.net.URI;

import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;

public class BalraServer {

    /**
     * The returned server is already running; port 0 picks a free port, which callers read back
     * from its address.
     */
    public static HttpServer start(int port) {
        URI baseUri = URI.create("http://localhost:" + port + "/resources");
        return JdkHttpServerFactory.createHttpServer(baseUri, new ResourceConfig().register(BalraRestApiEndpoint.class));
    }

    public static void main(String[] args) {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    }
}
