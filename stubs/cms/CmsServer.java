/*
 * Stand-in for the magazine CMS: a GET serves the file under its data folder at the request's
 * path (the feed at /api/magazines/1, the images, the PDFs); a POST to /api/push/google takes the
 * form fields token and magazineID, keeps each registration and prints it. The app reaches it
 * through the JVM's http.proxyHost / http.proxyPort, so request paths arrive whole.
 *
 * From the command line: java -cp target/classes cms.CmsServer stubs/cms/data 8080
 */
package cms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CmsServer {
    private final File dataDir;
    private final HttpServer server;
    private final List<Map<String, String>> registrations =
            Collections.synchronizedList(new ArrayList<Map<String, String>>());

    public CmsServer(File dataDir, int port) throws IOException {
        this.dataDir = dataDir.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        CmsServer cms = new CmsServer(new File(args[0]), Integer.parseInt(args[1]));
        cms.start();
        System.out.println("CMS stand-in serving " + args[0] + " on 127.0.0.1:" + cms.getPort());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public List<Map<String, String>> getRegistrations() {
        return registrations;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if ("POST".equals(exchange.getRequestMethod())) {
                if (!"/api/push/google".equals(path)) {
                    send(exchange, 404, "not found");
                    return;
                }
                Map<String, String> form = parseForm(exchange.getRequestBody());
                if (form.get("token") == null || form.get("magazineID") == null) {
                    send(exchange, 400, "token and magazineID are needed");
                    return;
                }
                registrations.add(form);
                System.out.println("CMS stand-in: registered " + form);
                send(exchange, 200, "ok");
            } else if ("GET".equals(exchange.getRequestMethod())) {
                File file = new File(dataDir, path).getCanonicalFile();
                if (!file.toPath().startsWith(dataDir.toPath()) || !file.isFile()) {
                    send(exchange, 404, "not found");
                    return;
                }
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                send(exchange, 405, "method not allowed");
            }
        } finally {
            exchange.close();
        }
    }

    private static Map<String, String> parseForm(InputStream in) throws IOException {
        String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
    }
}
