/*
 * Replacement for the app's API server and its GeoIP lookup, for runs and tests on this machine.
 * It serves http://127.0.0.1:<port>/api/<call> and /json/ from accounts kept in memory, written
 * from what ApiWrapper sends and what its callers read back. Sign-in services are not rebuilt:
 * a provider's stand-in token "<provider>:<email>" names the identity signed in.
 * Started by ApiServer.start(port) (0 takes a free port); the start and the tests do so and point
 * the app at it with the setting velvirex.server=http://127.0.0.1:<port>/.
 */
package replacement;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

public class ApiServer {
    static final ObjectMapper JSON = new ObjectMapper();
    static final int DEFAULT_PLAN_CONTACTS = 10;

    private final HttpServer server;
    private final Map<String, ObjectNode> accounts = new HashMap<String, ObjectNode>();
    private final Map<String, String> passwords = new HashMap<String, String>();
    private final Map<String, String> services = new HashMap<String, String>();
    private final List<Map<String, String>> records = new ArrayList<Map<String, String>>();
    /** New passwords sent by forgot_password, by email address. */
    public final Map<String, String> mailed = new HashMap<String, String>();
    /** While true every call answers 503, as a server that is down. */
    public volatile boolean refusing = false;
    /** The URL of each request, oldest first. */
    public final List<String> urls = Collections.synchronizedList(new ArrayList<String>());

    private ApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static ApiServer start(int port) throws IOException {
        return new ApiServer(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The account stored for an email address, or null. */
    public synchronized ObjectNode account(String email) {
        String user = userByEmail(email);
        return user == null ? null : accounts.get(user);
    }

    /** The parameters of each recorded call of that name, oldest first. */
    public synchronized List<Map<String, String>> records(String call) {
        List<Map<String, String>> found = new ArrayList<Map<String, String>>();
        for (Map<String, String> r : records)
            if (call.equals(r.get("call")))
                found.add(r);
        return found;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        urls.add(exchange.getRequestURI().toString());
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String answer = null;
        if (!refusing) {
            if (path.startsWith("/json/"))
                answer = geo(exchange.getRemoteAddress().getAddress().getHostAddress());
            else if (path.startsWith("/api/"))
                answer = answer(path.substring(5), params);
        }
        byte[] body = (answer == null ? "" : answer).getBytes(StandardCharsets.UTF_8);
        String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (answer != null && accept != null && accept.contains("gzip")) {
            ByteArrayOutputStream packed = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(packed)) {
                gzip.write(body);
            }
            body = packed.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer == null ? (refusing ? 503 : 404) : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<String, String>();
        if (query == null || query.isEmpty())
            return params;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    static String geo(String ip) {
        // Region and city are always empty strings here, whereas a GeoIP lookup service fills them
        // in for the address it is given.
        return JSON.createObjectNode().put("ip", ip).put("region_name", "").put("city", "").toString();
    }

    static String error(String message) {
        return JSON.createObjectNode().put("error", message).toString();
    }

    static String success(String message) {
        return JSON.createObjectNode().put("success", message).toString();
    }

    synchronized String answer(String call, Map<String, String> p) {
        String user;
        switch (call) {
        case "login":
            user = userByEmail(p.get("email"));
            if (user == null || !p.getOrDefault("password", "").equals(passwords.get(user)))
                return error("Wrong email or password");
            return accounts.get(user).toString();
        case "register_user":
            String email = p.getOrDefault("email", "").trim();
            if (email.isEmpty() || p.getOrDefault("password", "").isEmpty())
                return error("Email and password are required");
            if (userByEmail(email) != null)
                return error("An account already uses this email");
            user = create(email, p, "inhouse");
            passwords.put(user, p.get("password"));
            return accounts.get(user).toString();
        case "authenticate_user":
            return authenticate(p);
        case "retrieve_account":
            ObjectNode account = accounts.get(p.get("user"));
            return account == null ? error("Unknown user") : account.toString();
        case "login_check":
            user = userByEmail(p.get("email"));
            return user == null ? error("Unknown email") : JSON.createObjectNode().put("service", services.get(user)).toString();
        case "forgot_password":
            user = userByEmail(p.get("email"));
            if (user == null)
                return error("No account uses this email");
            if (!"inhouse".equals(services.get(user)))
                return error("This account signs in with " + services.get(user));
            String fresh = UUID.randomUUID().toString().substring(0, 8);
            passwords.put(user, fresh);
            mailed.put(p.get("email"), fresh);
            return success("A new password was emailed");
        case "change_password":
            user = p.get("user");
            if (!accounts.containsKey(user))
                return error("Unknown user");
            if ("inhouse".equals(services.get(user)) && !p.getOrDefault("oldPassword", "").equals(passwords.get(user)))
                return error("The old password is wrong");
            if (p.getOrDefault("newPassword", "").isEmpty())
                return error("Enter a new password");
            passwords.put(user, p.get("newPassword"));
            return success("Password changed");
        case "set_profile":
        case "set_contact":
        case "set_appointment":
        case "set_template":
            return store(call.substring(4), p.get("item"));
        case "batch_call":
            ArrayNode results = JSON.createArrayNode();
            for (JsonNode entry : read(p.get("calls"))) {
                for (Iterator<Map.Entry<String, JsonNode>> it = entry.fields(); it.hasNext();) {
                    Map.Entry<String, JsonNode> inner = it.next();
                    results.add(String.valueOf(answer(inner.getKey(), parse(inner.getValue().asText()))));
                }
            }
            ObjectNode batch = JSON.createObjectNode().put("success", "true");
            batch.set("results", results);
            return batch.toString();
        case "play_subscription_purchase":
            account = accounts.get(p.get("user"));
            if (account == null)
                return error("Unknown user");
            ((ObjectNode) account.get("profile")).set("plan", read(p.get("plan")));
            return success("Subscription stored");
        case "register_device":
        case "register_geo":
            account = accounts.get(p.get("user"));
            if (account != null && call.equals("register_device"))
                ((ObjectNode) account.get("profile")).put("device", p.get("device"));
            else if (account != null)
                ((ObjectNode) account.get("profile")).set("geo", read(p.get("geo")));
            // recorded below as well
        case "misc_log":
        case "store_error":
        case "sms_sent":
            Map<String, String> record = new HashMap<String, String>(p);
            record.put("call", call);
            records.add(record);
            return success("Recorded");
        default:
            return null;
        }
    }

    /** A token query from a provider's redirect carries the token and state within it. */
    private String authenticate(Map<String, String> p) {
        String state = p.getOrDefault("state", "");
        String token = p.getOrDefault("access_token", "");
        if (token.contains("access_token=")) {
            Map<String, String> inner = parse(token);
            token = inner.getOrDefault("access_token", "");
            state = inner.getOrDefault("state", state);
        }
        token = URLDecoder.decode(token, StandardCharsets.UTF_8);
        String identity = token.startsWith(state + ":") ? token.substring(state.length() + 1) : "";
        if (state.isEmpty() || !identity.contains("@"))
            return error("Invalid token");
        String user = userByEmail(identity);
        if (user == null)
            user = create(identity, p, state);
        return accounts.get(user).toString();
    }

    /** An item of only user and id deletes the stored one with that id. */
    private String store(String kind, String itemJson) {
        JsonNode item = read(itemJson);
        ObjectNode account = accounts.get(item.path("user").asText());
        if (account == null)
            return error("Unknown user");
        if (kind.equals("profile")) {
            account.set("profile", item);
            return success("Stored");
        }
        ArrayNode list = (ArrayNode) account.get(kind + "s");
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).path("id").asText().equals(item.path("id").asText())) {
                list.remove(i);
                break;
            }
        }
        if (item.size() > 2)
            list.add(item);
        return success("Stored");
    }

    private String create(String email, Map<String, String> p, String service) {
        String user = UUID.randomUUID().toString();
        String template = UUID.randomUUID().toString();
        ObjectNode account = JSON.createObjectNode();
        ObjectNode profile = account.putObject("profile").put("user", user).put("email", email)
                .put("firstName", p.getOrDefault("firstName", "")).put("lastName", p.getOrDefault("lastName", ""))
                .put("phone", p.getOrDefault("phone", "")).put("timezone", p.getOrDefault("timezone", ""))
                .put("template", template).put("joinDate", System.currentTimeMillis() / 1000);
        profile.putObject("plan").put("id", "default").put("contacts", DEFAULT_PLAN_CONTACTS).put("price", 0)
                .put("description", "Free");
        ObjectNode messaging = profile.putObject("messaging");
        messaging.putObject("sms").put("priority", p.getOrDefault("smsPriority", ""))
                .put("replyForwarding", p.getOrDefault("smsReplyForwarding", ""));
        messaging.putObject("email").put("subjectText", "Appointment reminder");
        account.putArray("contacts");
        account.putArray("appointments");
        account.putArray("templates").addObject().put("user", user).put("id", template).put("key", "Default")
                .put("name", "Appointment").put("recurring", "once").put("ccMe", "none")
                .put("format", "Hi {contact first name}, this is a reminder of your appointment on {appointment day} at {appointment time}.")
                .put("notifications", "sms").put("confirmation", "none").put("reminder", 60).put("duration", 60);
        accounts.put(user, account);
        services.put(user, service);
        return user;
    }

    private String userByEmail(String email) {
        for (Map.Entry<String, ObjectNode> e : accounts.entrySet())
            if (e.getValue().path("profile").path("email").asText().equalsIgnoreCase(String.valueOf(email)))
                return e.getKey();
        return null;
    }

    private static JsonNode read(String text) {
        try {
            return JSON.readTree(text == null ? "{}" : text);
        } catch (IOException e) {
            return JSON.createObjectNode();
        }
    }
}
