/*
 * Stand-in: a small working replacement of the cloud data-access server that the gizdataaccess SDK
 * talks to, which can't be had here. It runs on the JDK's own HTTP server on 127.0.0.1 and keeps
 * everything in memory: users with passwords and user info (user name, phone, e-mail), one
 * anonymous user per phone id, third-party users (a plain sign-in stand-in: any non-empty uid and
 * token is accepted), tokens, verify codes per phone number (the text message is a stand-in: the
 * code is printed, and verifyCode() reads it), and data points per product key and device id with
 * their time. Its errors carry GizDataAccessErrorCode's numbers.
 */
package dataaccess;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DataAccessServer {
    static final int INVALID_APP_ID = 9003;
    static final int INVALID_TOKEN = 9004;
    static final int USER_NOT_EXIST = 9005;
    static final int CODE_INVALID = 9010;
    static final int PHONE_UNAVAILABLE = 9018;
    static final int USER_NAME_UNAVAILABLE = 9019;
    static final int USERNAME_OR_PASSWORD_ERROR = 9020;
    static final int OTHERWISE = 9999;

    /** A refusal, answered as its error code. */
    private static class Refusal extends Exception {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static class User {
        final String uid = UUID.randomUUID().toString();
        final Map<String, String> info = new HashMap<>(); // "normal", "phone", "email", "anonymous", "third"
        String password;
    }

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final List<User> users = new ArrayList<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, List<JSONObject>> dataPoints = new HashMap<>();

    public DataAccessServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The verify code last sent to this phone number, or null. */
    public synchronized String verifyCode(String phone) {
        return codes.get(phone);
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        DataAccessServer server = new DataAccessServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Data-access stand-in listening at " + server.getUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject reply;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                reply = route(exchange, body.isEmpty() ? new JSONObject() : new JSONObject(body));
            }
        } catch (Refusal e) {
            status = 400;
            reply = error(e.code, e.getMessage());
        } catch (JSONException | RuntimeException e) {
            status = 400;
            reply = error(OTHERWISE, String.valueOf(e.getMessage()));
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject error(int code, String message) {
        try {
            return new JSONObject().put("error_code", code).put("error_message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject route(HttpExchange exchange, JSONObject in) throws Refusal, JSONException {
        if (isEmpty(exchange.getRequestHeaders().getFirst("X-Application-Id")))
            throw new Refusal(INVALID_APP_ID, "no application id");
        String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        String token = exchange.getRequestHeaders().getFirst("X-User-Token");
        switch (request) {
        case "POST /app/login": {
            User user = find(null, in.optString("username"));
            if (user == null || !in.optString("password").equals(user.password))
                throw new Refusal(USERNAME_OR_PASSWORD_ERROR, "wrong user name or password");
            return login(user);
        }
        case "POST /app/login/anonymous":
            return login(findOrCreate("anonymous", exchange.getRequestHeaders().getFirst("X-Phone-Id")));
        case "POST /app/login/third":
            required(in, "token"); // the sign-in stand-in takes any token
            return login(findOrCreate("third", required(in, "src") + ":" + required(in, "uid")));
        case "POST /app/users": {
            User user = new User();
            setName(user, in);
            user.password = required(in, "password");
            users.add(user);
            return login(user);
        }
        case "POST /app/verify_codes": {
            String phone = required(in, "phone");
            String code = String.format("%06d", random.nextInt(1000000));
            codes.put(phone, code);
            System.out.println("Verify code for " + phone + ": " + code);
            return new JSONObject();
        }
        case "PUT /app/users/password": {
            User user = user(token);
            if (!in.optString("old_pwd").equals(user.password))
                throw new Refusal(USERNAME_OR_PASSWORD_ERROR, "wrong password");
            user.password = required(in, "new_pwd");
            return new JSONObject();
        }
        case "PUT /app/reset_password": {
            String name = required(in, "username");
            checkCode(name, in.optString("code"));
            User user = find(in.optString("type"), name);
            if (user == null)
                throw new Refusal(USER_NOT_EXIST, "no such user");
            user.password = required(in, "new_pwd");
            return new JSONObject();
        }
        case "PUT /app/users":
            setName(user(token), in);
            return new JSONObject();
        case "PUT /app/users/trans": {
            User user = user(token);
            setName(user, in);
            user.password = required(in, "password");
            user.info.remove("anonymous");
            return new JSONObject();
        }
        case "POST /app/data": {
            user(token);
            List<JSONObject> points = points(required(in, "product_key"), required(in, "did"));
            JSONArray data = in.getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                JSONObject point = data.getJSONObject(i);
                point.put("ts", point.optLong("ts", System.currentTimeMillis()));
                points.add(point);
            }
            points.sort((a, b) -> Long.compare(a.optLong("ts"), b.optLong("ts")));
            return new JSONObject();
        }
        case "GET /app/data": {
            user(token);
            Map<String, String> query = query(exchange.getRequestURI());
            long start = Long.parseLong(query.get("start_time"));
            long end = Long.parseLong(query.get("end_time"));
            int skip = Integer.parseInt(query.get("skip"));
            int limit = Integer.parseInt(query.get("limit"));
            JSONArray objects = new JSONArray();
            for (JSONObject point : points(query.get("product_key"), query.get("did"))) {
                long ts = point.getLong("ts");
                if (ts < start || ts > end || skip-- > 0)
                    continue;
                if (limit > 0 && objects.length() == limit)
                    break;
                objects.put(point);
            }
            return new JSONObject().put("objects", objects);
        }
        default:
            throw new Refusal(OTHERWISE, "unknown request " + request);
        }
    }

    private static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }

    private static String required(JSONObject in, String key) throws Refusal {
        String value = in.optString(key);
        if (isEmpty(value))
            throw new Refusal(OTHERWISE, key + " is missing");
        return value;
    }

    private JSONObject login(User user) throws JSONException {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user);
        return new JSONObject().put("uid", user.uid).put("token", token);
    }

    private User user(String token) throws Refusal {
        User user = token == null ? null : tokens.get(token);
        if (user == null)
            throw new Refusal(INVALID_TOKEN, "invalid token");
        return user;
    }

    /** The user with this name of the given kind, or of any kind when the kind is null. */
    private User find(String kind, String name) {
        for (User user : users) {
            for (Map.Entry<String, String> entry : user.info.entrySet()) {
                if ((kind == null || kind.equals(entry.getKey())) && entry.getValue().equals(name))
                    return user;
            }
        }
        return null;
    }

    private User findOrCreate(String kind, String name) throws Refusal {
        if (isEmpty(name))
            throw new Refusal(OTHERWISE, kind + " id is missing");
        User user = find(kind, name);
        if (user == null) {
            user = new User();
            user.info.put(kind, name);
            users.add(user);
        }
        return user;
    }

    private void checkCode(String phone, String code) throws Refusal {
        if (isEmpty(code) || !code.equals(codes.get(phone)))
            throw new Refusal(CODE_INVALID, "wrong verify code");
        codes.remove(phone);
    }

    /** Gives the user the name of the request's kind, once no other user holds it. */
    private void setName(User user, JSONObject in) throws Refusal {
        String kind = required(in, "type");
        String name = required(in, "username");
        User holder = find(null, name);
        if (holder != null && holder != user)
            throw new Refusal("phone".equals(kind) ? PHONE_UNAVAILABLE : USER_NAME_UNAVAILABLE,
                    name + " is taken");
        if ("phone".equals(kind))
            checkCode(name, in.optString("code"));
        user.info.put(kind, name);
    }

    private List<JSONObject> points(String productKey, String did) {
        return dataPoints.computeIfAbsent(productKey + "/" + did, key -> new ArrayList<>());
    }

    private static Map<String, String> query(URI uri) {
        Map<String, String> query = new HashMap<>();
        for (String pair : uri.getRawQuery().split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(parts[0], URLDecoder.decode(parts.length > 1 ? parts[1] : "", StandardCharsets.UTF_8));
        }
        return query;
    }
}
