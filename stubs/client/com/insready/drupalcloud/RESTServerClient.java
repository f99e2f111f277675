/*
 * Stand-in for the drupalcloud client library's RESTServerClient, which no registry serves: a
 * plain HTTP client of the store's REST endpoint with only the calls that RESTcall makes. Each
 * call hands back a JsonReader on the reply body, whatever the HTTP status, and throws
 * ServiceNotAvailableException when the server can't be reached.
 */
package com.insready.drupalcloud;

import android.content.Context;
import android.util.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class RESTServerClient {
    private final String endpoint;
    private String session;
    private String token;

    public RESTServerClient(String server, String endpoint, Context ctx) {
        this.endpoint = server + endpoint;
    }

    /** The session cookie, as "session_name=sessid". */
    public void setSession(String session) {
        this.session = session;
    }

    public String getSession() {
        return session;
    }

    /** The CSRF token sent with the calls that follow. */
    public void setToken(String token) {
        this.token = token;
    }

    public JsonReader retrieveToken() throws ServiceNotAvailableException {
        return call("POST", "user/token.json", null);
    }

    public JsonReader systemConnect() throws ServiceNotAvailableException {
        return call("POST", "system/connect.json", null);
    }

    public JsonReader userLogin(String username, String password) throws ServiceNotAvailableException {
        return call("POST", "user/login.json", form("username", username, "password", password));
    }

    public JsonReader userLogout() throws ServiceNotAvailableException {
        return call("POST", "user/logout.json", null);
    }

    public JsonReader userRegister(String mail, String pass) throws ServiceNotAvailableException {
        return call("POST", "user/register.json", form("name", mail, "mail", mail, "pass", pass));
    }

    public JsonReader gamesGet(String view, String display, int uid) throws ServiceNotAvailableException {
        return call("GET", "views/" + view + ".json?" + form("display_id", display, "args[0]", "" + uid), null);
    }

    public JsonReader registerDevice(String regid) throws ServiceNotAvailableException {
        return call("POST", "push_notifications.json", form("token", regid, "type", "android"));
    }

    public JsonReader unregisterDevice(String regid) throws ServiceNotAvailableException {
        return call("DELETE", "push_notifications/" + encode(regid) + ".json", null);
    }

    private JsonReader call(String method, String path, String body) throws ServiceNotAvailableException {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(endpoint + path).openConnection();
            connection.setRequestMethod(method);
            if (session != null)
                connection.setRequestProperty("Cookie", session);
            if (token != null)
                connection.setRequestProperty("X-CSRF-Token", token);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes("UTF-8"));
                }
            }
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            // a new session comes as a cookie: keep its name and value
            String cookie = connection.getHeaderField("Set-Cookie");
            if (cookie != null)
                session = cookie.split(";")[0];
            return new JsonReader(new InputStreamReader(in, "UTF-8"));
        } catch (IOException e) {
            throw new ServiceNotAvailableException(endpoint + path, e);
        }
    }

    private static String form(String... pairs) {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2)
            form.append(i == 0 ? "" : "&").append(encode(pairs[i])).append('=').append(encode(pairs[i + 1]));
        return form.toString();
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
