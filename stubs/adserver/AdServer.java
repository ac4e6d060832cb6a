/*
 * Stand-in for the ad network's server (sdk.api.adnet.example) and the game download site
 * (www.gamesite.example), which can't be had here. It answers every request, whatever its host,
 * with the file under its folder that the request's path names, or 404. The SDK reaches it as
 * the JVM's HTTP proxy: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>.
 *
 * Run: java stubs/adserver/AdServer.java <folder> <port>
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdServer {

    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final Path folder;
    private final HttpServer server;

    public AdServer(Path folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String uri = exchange.getRequestURI().toString();
        String url = uri.startsWith("/") ? "http://" + exchange.getRequestHeaders().getFirst("Host") + uri : uri;
        System.out.println(url);
        requests.add(url);
        Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1));
        byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        new AdServer(Path.of(args[0]), Integer.parseInt(args[1]));
    }
}
