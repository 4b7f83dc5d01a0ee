/* Stand-in for the Fusion server, which cannot be had here: only the endpoints the modules call. */
package fusion.stub;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves on localhost: POST /api/session, POST /api/apps/{app}/webapps and
 * PUT /api/apps/{app}/webapps/{id}/war. Its settings: port (8764 by default), users
 * (name:password,...), jwt.key and jwt.issuer, and war.dir, the folder of the uploaded WARs.
 */
public class FusionServer {

    private static final Pattern WEBAPPS = Pattern.compile("/api/apps/([^/]+)/webapps");
    private static final Pattern WAR = Pattern.compile("/api/apps/([^/]+)/webapps/([^/]+)/war");

    private final ObjectMapper mapper = new ObjectMapper();
    private final Map<String, String> users = new HashMap<>();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final Map<String, Map<?, ?>> webapps = new ConcurrentHashMap<>();
    private final String jwtKey;
    private final String jwtIssuer;
    private final File warDir;
    private final HttpServer server;

    public FusionServer(Properties settings) throws IOException {
        for (String user : settings.getProperty("users", "").split(",")) {
            String[] nameAndPassword = user.trim().split(":", 2);
            if (nameAndPassword.length == 2) {
                users.put(nameAndPassword[0], nameAndPassword[1]);
            }
        }
        jwtKey = settings.getProperty("jwt.key", "");
        jwtIssuer = settings.getProperty("jwt.issuer", "");
        warDir = new File(settings.getProperty("war.dir", "fusion-wars"));
        int port = Integer.parseInt(settings.getProperty("port", "8764"));
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/api/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        Properties settings = new Properties();
        try (Reader reader = new FileReader(args.length > 0 ? args[0] : "fusion.properties")) {
            settings.load(reader);
        }
        FusionServer fusion = new FusionServer(settings);
        fusion.start();
        System.out.println("Fusion stand-in listening on http://localhost:" + fusion.getPort());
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

    /**
     * The WAR uploaded for a webapp, where it is kept.
     */
    public File warFile(String app, String webapp) {
        return new File(new File(warDir, app), webapp + ".war");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Matcher webappsPath = WEBAPPS.matcher(path);
            Matcher warPath = WAR.matcher(path);
            if (method.equals("POST") && path.equals("/api/session")) {
                createSession(exchange);
            } else if (!authorised(exchange)) {
                send(exchange, 401, Map.of("message", "Unauthorized"));
            } else if (method.equals("POST") && webappsPath.matches()) {
                Map<?, ?> webapp = mapper.readValue(exchange.getRequestBody(), Map.class);
                String id = webappsPath.group(1) + "/" + webapp.get("id");
                if (webapps.putIfAbsent(id, webapp) != null) {
                    send(exchange, 409, Map.of("message", "Webapp " + webapp.get("id") + " already exists"));
                } else {
                    send(exchange, 200, webapp);
                }
            } else if (method.equals("PUT") && warPath.matches()) {
                if (!webapps.containsKey(warPath.group(1) + "/" + warPath.group(2))) {
                    send(exchange, 404, Map.of("message", "No webapp " + warPath.group(2)));
                    return;
                }
                File war = warFile(warPath.group(1), warPath.group(2));
                war.getParentFile().mkdirs();
                Files.write(war.toPath(), exchange.getRequestBody().readAllBytes());
                send(exchange, 200, Map.of("id", warPath.group(2)));
            } else {
                send(exchange, 404, Map.of("message", "Not found: " + method + " " + path));
            }
        }
    }

    private void createSession(HttpExchange exchange) throws IOException {
        Map<?, ?> login = mapper.readValue(exchange.getRequestBody(), Map.class);
        Object password = login.get("password");
        if (password == null || !password.equals(users.get(String.valueOf(login.get("username"))))) {
            send(exchange, 401, Map.of("message", "Invalid username or password"));
            return;
        }
        String id = UUID.randomUUID().toString();
        sessions.add(id);
        exchange.getResponseHeaders().add("Set-Cookie", "id=" + id + "; Path=/; HttpOnly");
        send(exchange, 201, Map.of("user", login.get("username")));
    }

    private boolean authorised(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : header.split(";")) {
                String[] nameAndValue = cookie.trim().split("=", 2);
                if (nameAndValue.length == 2 && nameAndValue[0].equals("id") && sessions.contains(nameAndValue[1])) {
                    return true;
                }
            }
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith("Basic ")) {
            String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
                    StandardCharsets.UTF_8).split(":", 2);
            return credentials.length == 2 && credentials[1].equals(users.get(credentials[0]));
        }
        if (authorization != null && authorization.startsWith("Bearer ") && !jwtKey.isEmpty()) {
            try {
                Jwts.parserBuilder().setSigningKey(Keys.hmacShaKeyFor(jwtKey.getBytes(StandardCharsets.UTF_8)))
                        .requireIssuer(jwtIssuer).build().parseClaimsJws(authorization.substring(7).trim());
                return true;
            } catch (RuntimeException e) {
                return false;
            }
        }
        return false;
    }

    private void send(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = mapper.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
