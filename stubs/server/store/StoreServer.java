/*
 * Stand-in for the store's web server and its REST endpoint, which can't be had here: a small HTTP
 * server on loopback that tests start and stop in-process, at the address that R.string.SERVER
 * names. It keeps users, sessions, CSRF tokens and devices in memory; the catalogue comes from
 * catalogue.tsv beside it and the icons from icons/. It is the store's billing record too: no
 * user owns a game until grant() is called.
 */
package store;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StoreServer {
    static final Path DIR = Paths.get("stubs/server/store");
    static final String SESSION_NAME = "SESSikoid";

    private final HttpServer http;
    private final String base;
    private final List<String[]> catalogue = new ArrayList<>();
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, User> sessions = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Set<String> devices = new HashSet<>();
    private final SecureRandom random = new SecureRandom();
    private boolean maintenance;

    static class User {
        int uid;
        String mail;
        String pass;
        Set<String> games = new HashSet<>();
    }

    /** @param server the address that R.string.SERVER names */
    public StoreServer(String server) throws IOException {
        base = server;
        for (String line : Files.readAllLines(DIR.resolve("catalogue.tsv")))
            if (!line.startsWith("#"))
                catalogue.add(line.split("\t"));
        int port = URI.create(server).getPort();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", exchange -> {
            try {
                handle(exchange);
            } finally {
                exchange.close();
            }
        });
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    /** The user with this mail buys or redeems the game with this package name. */
    public synchronized void grant(String mail, String packageName) {
        users.get(mail).games.add(packageName);
    }

    /** In maintenance every call answers a 503 HTML page, as the real site does. */
    public synchronized void setMaintenance(boolean maintenance) {
        this.maintenance = maintenance;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (maintenance) {
            reply(ex, 503, "text/html", "<html><body><h1>Site under maintenance</h1></body></html>");
        } else if (path.startsWith("/icons/") && Files.isRegularFile(DIR.resolve(path.substring(1)))) {
            ex.getResponseHeaders().set("Content-Type", "image/png");
            byte[] png = Files.readAllBytes(DIR.resolve(path.substring(1)));
            ex.sendResponseHeaders(200, png.length);
            ex.getResponseBody().write(png);
        } else if (path.startsWith("/api/")) {
            String call = ex.getRequestMethod() + " " + path.substring("/api/".length());
            Map<String, String> form = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            form.putAll(parse(ex.getRequestURI().getRawQuery()));
            String sid = cookie(ex.getRequestHeaders().getFirst("Cookie"));
            api(ex, call, form, sid, sessions.get(sid));
        } else {
            reply(ex, 404, "text/html", "<html><body>Not found</body></html>");
        }
    }

    private void api(HttpExchange ex, String call, Map<String, String> form, String sid, User user) throws IOException {
        // a signed-in session's calls carry its CSRF token, but for the token itself and login
        if (user != null && !call.startsWith("GET ") && !call.equals("POST user/token.json") && !call.equals("POST user/login.json")
                && !tokens.get(sid).equals(ex.getRequestHeaders().getFirst("X-CSRF-Token"))) {
            json(ex, 401, "[\"CSRF validation failed\"]");
        } else if (call.equals("POST user/token.json")) {
            json(ex, 200, "{\"token\":" + quote(user != null ? tokens.get(sid) : newId()) + "}");
        } else if (call.equals("POST system/connect.json")) {
            json(ex, 200, "{\"sessid\":" + quote(user != null ? sid : "") + ",\"session_name\":" + quote(SESSION_NAME)
                    + ",\"user\":{\"uid\":" + (user != null ? user.uid + ",\"name\":" + quote(user.mail) : "0") + "}}");
        } else if (call.equals("POST user/login.json")) {
            User login = users.get(form.get("username"));
            if (login == null || !login.pass.equals(form.get("password"))) {
                json(ex, 401, "[\"Wrong username or password.\"]");
                return;
            }
            sid = newId();
            sessions.put(sid, login);
            tokens.put(sid, newId());
            ex.getResponseHeaders().set("Set-Cookie", SESSION_NAME + "=" + sid + "; path=/");
            json(ex, 200, "{\"sessid\":" + quote(sid) + ",\"session_name\":" + quote(SESSION_NAME) + ",\"token\":"
                    + quote(tokens.get(sid)) + ",\"user\":{\"uid\":" + login.uid + ",\"name\":" + quote(login.mail) + "}}");
        } else if (call.equals("POST user/logout.json")) {
            if (user == null) {
                json(ex, 406, "[\"User is not logged in.\"]");
                return;
            }
            sessions.remove(sid);
            tokens.remove(sid);
            json(ex, 200, "[true]");
        } else if (call.equals("POST user/register.json")) {
            register(ex, form.getOrDefault("mail", ""), form.getOrDefault("pass", ""));
        } else if (call.equals("GET views/commerce_license_my_files.json") && "service".equals(form.get("display_id"))) {
            StringBuilder games = new StringBuilder();
            for (String[] game : catalogue)
                if (user != null && ("" + user.uid).equals(form.get("args[0]")) && user.games.contains(game[5]))
                    games.append(games.length() == 0 ? "" : ",").append("{\"title\":").append(quote(game[0]))
                            .append(",\"developer\":").append(quote(game[1])).append(",\"apk\":").append(quote(base + "apk/" + game[2]))
                            .append(",\"img\":").append(quote(base + "icons/" + game[3])).append(",\"size\":").append(quote(game[4]))
                            .append(",\"package\":").append(quote(game[5])).append(",\"version\":").append(game[6]).append("}");
            json(ex, 200, "[" + games + "]");
        } else if (call.equals("POST push_notifications.json") && "android".equals(form.get("type"))) {
            if (devices.add(form.get("token")))
                json(ex, 200, "{\"success\":1,\"message\":\"This device token was successfully stored in the database.\"}");
            else
                json(ex, 200, "{\"success\":0,\"message\":\"This device token is already stored.\"}");
        } else if (call.startsWith("DELETE push_notifications/") && call.endsWith(".json")) {
            String token = URLDecoder.decode(call.substring("DELETE push_notifications/".length(), call.length() - 5), "UTF-8");
            if (devices.remove(token))
                json(ex, 200, "{\"success\":1,\"message\":\"This device token was successfully removed from the database.\"}");
            else
                json(ex, 200, "{\"success\":0,\"message\":\"This device token was not found.\"}");
        } else {
            json(ex, 404, "[\"Could not find the controller.\"]");
        }
    }

    private void register(HttpExchange ex, String mail, String pass) throws IOException {
        List<String> errors = new ArrayList<>();
        if (mail.isEmpty())
            errors.add("\"mail\":" + quote("<em class=\"placeholder\">E-mail address</em> field is required."));
        else if (users.containsKey(mail))
            errors.add("\"mail\":" + quote("The e-mail address <em class=\"placeholder\">" + mail + "</em> is already taken."));
        if (pass.isEmpty())
            errors.add("\"pass\":" + quote("<em class=\"placeholder\">Password</em> field is required."));
        if (!errors.isEmpty()) {
            json(ex, 406, "{\"form_errors\":{" + String.join(",", errors) + "}}");
            return;
        }
        User user = new User();
        user.uid = users.size() + 1;
        user.mail = mail;
        user.pass = pass;
        users.put(mail, user);
        json(ex, 200, "{\"uid\":" + user.uid + ",\"uri\":" + quote(base + "api/user/" + user.uid) + "}");
    }

    private String newId() {
        return new BigInteger(128, random).toString(36);
    }

    private static String cookie(String header) {
        if (header != null)
            for (String pair : header.split(";\\s*"))
                if (pair.startsWith(SESSION_NAME + "="))
                    return pair.substring(SESSION_NAME.length() + 1);
        return "";
    }

    private static Map<String, String> parse(String form) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (form != null && !form.isEmpty())
            for (String pair : form.split("&")) {
                String[] kv = pair.split("=", 2);
                values.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        return values;
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void json(HttpExchange ex, int status, String body) throws IOException {
        reply(ex, status, "application/json", body);
    }

    private static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
