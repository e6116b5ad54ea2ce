package licenseserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the licence server (the real one can't be had here). It REFUSES EVERY KEY: a POST
 * of {"license_key": …} to /activate is answered {"active": false, …}; a request without a key
 * gets HTTP 400. It listens on 127.0.0.1 only.
 * Start it for a try: java -cp target/classes licenseserver.RefusingLicenseServer [port]
 * then point the preference "license_server_url" at http://127.0.0.1:port/activate.
 */
public final class RefusingLicenseServer {
    public static final String PATH = "/activate";

    private RefusingLicenseServer() {
    }

    /** Starts the server on the given port (0 = any free one); stop it with stop(0). */
    public static HttpServer start(final int port) throws IOException {
        final HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, RefusingLicenseServer::handle);
        server.start();
        return server;
    }

    private static void handle(final HttpExchange exchange) throws IOException {
        final String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "{\"error\":\"POST a license key\"}");
        } else if (!body.contains("\"license_key\"")) {
            answer(exchange, 400, "{\"error\":\"license_key missing\"}");
        } else {
            answer(exchange, 200, "{\"active\":false,\"plan\":null,"
                    + "\"message\":\"This license server refuses every key\"}");
        }
    }

    private static void answer(final HttpExchange exchange, final int code, final String json)
            throws IOException {
        final byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(final String[] args) throws IOException {
        final HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Refusing license server at http://127.0.0.1:"
                + server.getAddress().getPort() + PATH);
    }
}
