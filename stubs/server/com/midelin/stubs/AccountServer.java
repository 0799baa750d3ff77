// Stand-in for the account and content servers the app calls (see the class comment below).
package com.midelin.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's account and content servers, on 127.0.0.1 (a free port):
 * - the form endpoints *_cli.php (register, login, forgot-password, change_email, change_password,
 *   resend-activation), answering flat JSON with "result" and "reason"/"error_description";
 * - the REST calls of restful.ApiTask under /api (status, signin, forgot_password, users, profile);
 * - the content update calls under /sdlpack (version_get, file/image/library lists, the files).
 * Accounts live in memory; mail the real server would send is only recorded.
 */
public class AccountServer {

    static class Account {
        String userId;
        String username;
        String email;
        String password;
        String firstName;
        String lastName;
        String location;
        String token;
        boolean verified;
    }

    private final HttpServer server;
    private final List<Account> accounts = new ArrayList<>();
    private final List<String> sentMail = new ArrayList<>();
    private final Map<String, String> versions = new HashMap<>();
    /** list name ("file", "image", "library") + "/" + version -> file name -> content */
    private final Map<String, Map<String, byte[]>> content = new HashMap<>();
    private final Gson gson = new Gson();
    private final Map<String, CountDownLatch> held = new ConcurrentHashMap<>();
    private String emptyPath;

    public AccountServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** The address to give the app's server setting, e.g. http://127.0.0.1:41234 */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The mail the server has sent, one "address: subject" entry each. */
    public synchronized List<String> sentMail() {
        return new ArrayList<>(sentMail);
    }

    /** Makes version the current one for version_get.php?what=type (1 pages, 4 library). */
    public synchronized void setVersion(int type, String version) {
        versions.put(String.valueOf(type), version);
    }

    /** Adds a file to the "file", "image" or "library" list of a version. */
    public synchronized void addFile(String list, String version, String name, byte[] data) {
        content.computeIfAbsent(list + "/" + version, k -> new LinkedHashMap<>()).put(name, data);
    }

    /** Answers path (e.g. "/sdlpack/file_list.php") with status 200 and an empty body; null ends it. */
    public synchronized void answerEmpty(String path) {
        emptyPath = path;
    }

    /** Keeps back the answers to path (e.g. "/api/profile") until release(path), as a slow network would. */
    public void hold(String path) {
        held.put(path, new CountDownLatch(1));
    }

    public void release(String path) {
        held.remove(path).countDown();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery(), "UTF-8");
        byte[] body = readAll(exchange.getRequestBody());
        CountDownLatch latch = held.get(path);
        if (latch != null) {
            try {
                latch.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        Object reply;
        try {
            synchronized (this) {
                if (path.equals(emptyPath)) {
                    reply = "";
                } else if (path.endsWith("_cli.php")) {
                    reply = form(path, parseForm(new String(body, StandardCharsets.ISO_8859_1), "ISO-8859-1"));
                } else if (path.startsWith("/api/")) {
                    JsonObject json = body.length == 0 ? new JsonObject() : gson.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
                    reply = rest(path.substring(4), json);
                } else if (path.startsWith("/sdlpack/")) {
                    reply = updates(exchange, path, query);
                } else {
                    reply = null;
                }
            }
        } catch (RuntimeException e) {
            send(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8), "text/plain");
            return;
        }
        if (reply == null) {
            send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8), "text/plain");
        } else if (reply instanceof byte[]) {
            send(exchange, 200, (byte[]) reply, "application/octet-stream");
        } else if (reply instanceof String) {
            send(exchange, 200, ((String) reply).getBytes(StandardCharsets.UTF_8), "text/plain");
        } else {
            send(exchange, 200, gson.toJson(reply).getBytes(StandardCharsets.UTF_8), "application/json");
        }
    }

    // ---- form endpoints ----

    private Map<String, String> form(String path, Map<String, String> f) {
        Map<String, String> r = new LinkedHashMap<>();
        switch (path) {
            case "/register_cli.php": {
                if (byUsername(f.get("username")) != null) {
                    return fail(r, "reason", "Username " + f.get("username") + " is already in use");
                }
                if (byEmail(f.get("email")) != null) {
                    return fail(r, "reason", "Email " + f.get("email") + " is already in use");
                }
                Account a = newAccount(f.get("email"), f.get("password"));
                a.username = f.get("username");
                a.location = f.get("location");
                sentMail.add(a.email + ": activate your account");
                r.put("result", "true");
                return r;
            }
            case "/login_cli.php": {
                Account a = byUsernameOrEmail(f.get("usernameoremail"));
                if (a == null || !a.password.equals(f.get("password"))) {
                    return fail(r, "error_description", "Invalid username and password combination");
                }
                r.put("result", "true");
                r.put("username", a.username);
                r.put("email", a.email);
                r.put("verified", String.valueOf(a.verified));
                return r;
            }
            case "/forgot-password_cli.php": {
                Account a = byEmail(f.get("email"));
                if (a == null) {
                    return fail(r, "reason", "Invalid email address");
                }
                sentMail.add(a.email + ": reset your password");
                r.put("result", "true");
                return r;
            }
            case "/change_email_cli.php": {
                Account a = byUsernameOrEmail(f.get("usernameoremail"));
                if (a == null) {
                    return fail(r, "reason", "Invalid email address");
                }
                if (!a.password.equals(f.get("password"))) {
                    return fail(r, "reason", "Current password doesn't match the one we have on record");
                }
                Account other = byEmail(f.get("email"));
                if (other != null && other != a) {
                    return fail(r, "reason", "Email " + f.get("email") + " is already in use");
                }
                a.email = f.get("email");
                a.verified = false;
                sentMail.add(a.email + ": activate your account");
                r.put("result", "true");
                return r;
            }
            case "/change_password_cli.php": {
                Account a = byUsernameOrEmail(f.get("usernameoremail"));
                if (a == null) {
                    return fail(r, "reason", "Invalid email address");
                }
                if (!a.password.equals(f.get("oldpassword"))) {
                    return fail(r, "reason", "Current password doesn't match the one we have on record");
                }
                a.password = f.get("newpassword");
                r.put("result", "true");
                return r;
            }
            case "/resend-activation_cli.php": {
                Account a = byUsernameOrEmail(f.get("usernameoremail"));
                if (a == null) {
                    return fail(r, "reason", "Invalid email address");
                }
                sentMail.add(a.email + ": activate your account");
                r.put("result", "true");
                return r;
            }
            default:
                return null;
        }
    }

    private static Map<String, String> fail(Map<String, String> r, String key, String message) {
        r.put("result", "false");
        r.put(key, message);
        return r;
    }

    // ---- REST endpoints ----

    private JsonObject rest(String path, JsonObject req) {
        JsonObject r = new JsonObject();
        switch (path) {
            case "/status":
                r.addProperty("status", "success");
                return r;
            case "/signin": {
                Account a = byEmail(str(req, "email"));
                if (a == null) {
                    r.addProperty("status", "user not found");
                } else if (!a.password.equals(str(req, "password"))) {
                    r.addProperty("status", "fail");
                } else {
                    a.token = UUID.randomUUID().toString();
                    signedIn(r, a);
                }
                return r;
            }
            case "/forgot_password": {
                Account a = byEmail(str(req, "email"));
                if (a == null) {
                    r.addProperty("status", "user not found");
                } else {
                    sentMail.add(a.email + ": reset your password");
                    r.addProperty("status", "success");
                }
                return r;
            }
            case "/users": {
                if (byEmail(str(req, "email")) != null) {
                    r.addProperty("status", "fail");
                    return r;
                }
                Account a = newAccount(str(req, "email"), str(req, "password"));
                a.firstName = str(req, "firstName");
                a.lastName = str(req, "lastName");
                a.location = str(req, "location");
                a.token = UUID.randomUUID().toString();
                signedIn(r, a);
                return r;
            }
            case "/profile": {
                Account a = byUserId(str(req, "userId"));
                if (a == null || a.token == null || !a.token.equals(str(req, "authToken"))) {
                    r.addProperty("status", "fail");
                    return r;
                }
                if (req.has("firstName")) a.firstName = str(req, "firstName");
                if (req.has("lastName")) a.lastName = str(req, "lastName");
                if (req.has("location")) a.location = str(req, "location");
                if (req.has("password")) a.password = str(req, "password");
                r.addProperty("status", "success");
                return r;
            }
            default:
                return null;
        }
    }

    private void signedIn(JsonObject r, Account a) {
        r.addProperty("status", "success");
        r.addProperty("token", a.token);
        JsonObject data = new JsonObject();
        data.addProperty("userId", a.userId);
        data.addProperty("email", a.email);
        data.addProperty("firstName", a.firstName);
        data.addProperty("lastName", a.lastName);
        data.addProperty("location", a.location);
        r.add("data", data);
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    // ---- content updates ----

    private Object updates(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
        switch (path) {
            case "/sdlpack/version_get.php": {
                String v = versions.get(query.get("what"));
                return v == null ? null : v + "\n";
            }
            case "/sdlpack/file_list.php":
                return list(exchange, "file", query.get("page"));
            case "/sdlpack/image_list.php":
                return list(exchange, "image", query.get("page"));
            case "/sdlpack/library_list.php":
                return list(exchange, "library", query.get("ver"));
            default:
                // /sdlpack/files/<list>/<version>/<name>
                String[] parts = path.split("/", 6);
                if (parts.length == 6 && parts[2].equals("files")) {
                    Map<String, byte[]> files = content.get(parts[3] + "/" + decode(parts[4]));
                    return files == null ? null : files.get(decode(parts[5]));
                }
                return null;
        }
    }

    /** {"<download URL>": "<file name>"} for each file of the list. */
    private Map<String, String> list(HttpExchange exchange, String list, String version) throws UnsupportedEncodingException {
        Map<String, String> r = new LinkedHashMap<>();
        Map<String, byte[]> files = content.get(list + "/" + version);
        if (files != null) {
            for (String name : files.keySet()) {
                r.put(baseUrl() + "/sdlpack/files/" + list + "/" + URLEncoder.encode(version, "UTF-8") + "/"
                        + URLEncoder.encode(name, "UTF-8"), name);
            }
        }
        return r;
    }

    // ---- accounts ----

    private Account newAccount(String email, String password) {
        Account a = new Account();
        a.userId = String.valueOf(accounts.size() + 1);
        a.email = email;
        a.password = password;
        accounts.add(a);
        return a;
    }

    private Account byEmail(String email) {
        for (Account a : accounts) {
            if (a.email != null && a.email.equalsIgnoreCase(email)) return a;
        }
        return null;
    }

    private Account byUsername(String username) {
        for (Account a : accounts) {
            if (a.username != null && a.username.equalsIgnoreCase(username)) return a;
        }
        return null;
    }

    private Account byUsernameOrEmail(String s) {
        Account a = byUsername(s);
        return a != null ? a : byEmail(s);
    }

    private Account byUserId(String userId) {
        for (Account a : accounts) {
            if (a.userId.equals(userId)) return a;
        }
        return null;
    }

    // ---- HTTP plumbing ----

    private static Map<String, String> parseForm(String s, String charset) throws UnsupportedEncodingException {
        Map<String, String> r = new HashMap<>();
        if (s == null || s.isEmpty()) return r;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            r.put(URLDecoder.decode(k, charset), URLDecoder.decode(v, charset));
        }
        return r;
    }

    private static String decode(String s) throws UnsupportedEncodingException {
        return URLDecoder.decode(s, "UTF-8");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, byte[] data, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
        exchange.close();
    }
}
