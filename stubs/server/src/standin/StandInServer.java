// Stand-in for the app's server (not available here): a small HTTP server on a loopback port that
// answers every request core/network/RequestQueueManager makes, relative to the account's URL. It
// checks each request's Basic authorization against one user, keeps its folder tree in memory
// (loaded from stubs/server/tree.json) and changes it on the create, update and delete requests.
// Run alone: mvn -q test-compile exec:java -Dexec.args="PORT USER PASSWORD" (PORT 0 = any free one).
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

public class StandInServer {

    public static final Path DEFAULT_DATA = Paths.get("stubs", "server", "tree.json");

    private static final String LOWER = "abcdefghijklmnopqrstuvwxyz";
    private static final String UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final String NUMBERS = "0123456789";
    private static final String SYMBOLS = "!#$%&*+-=?@^_";

    private final HttpServer mHttpServer;
    private final String mAuthorization;
    private final JsonObject mComplications;
    private final JsonArray mRoot;
    private final SecureRandom mRandom = new SecureRandom();
    private int mNextId = 1;

    private StandInServer(int port, String user, String password, Path data) throws IOException {
        JsonObject tree = JsonParser.parseString(new String(Files.readAllBytes(data), StandardCharsets.UTF_8)).getAsJsonObject();
        mComplications = tree.getAsJsonObject("complications");
        mRoot = tree.getAsJsonArray("nodes");
        mAuthorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        mHttpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mHttpServer.createContext("/", this::handle);
        mHttpServer.start();
    }

    /** Starts a server on the loopback port (0 = any free one) that accepts this user. */
    public static StandInServer start(int port, String user, String password, Path data) throws IOException {
        return new StandInServer(port, user, password, data);
    }

    /** The URL to enter as an account's URL; request paths follow it. */
    public String getUrl() {
        return "http://127.0.0.1:" + mHttpServer.getAddress().getPort() + "/";
    }

    public void stop() {
        mHttpServer.stop(0);
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = start(Integer.parseInt(args[0]), args[1], args[2],
                args.length > 3 ? Paths.get(args[3]) : DEFAULT_DATA);
        System.out.println("Server stand-in running. Account URL: " + server.getUrl() + "  user: " + args[1] + "  password: " + args[2]);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!mAuthorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                reply(exchange, 401, message("Wrong user name or password"));
                return;
            }
            String method = exchange.getRequestMethod();
            String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
            JsonObject body = "POST".equals(method) || "PUT".equals(method) ? readBody(exchange) : null;
            JsonElement answer;
            synchronized (this) {
                answer = answer(method, path, body);
            }
            if (answer == null) {
                reply(exchange, 404, message("Not found: " + method + " " + exchange.getRequestURI().getPath()));
            } else {
                reply(exchange, 200, answer);
            }
        } catch (RuntimeException e) {
            reply(exchange, 400, message("Bad request: " + e.getMessage()));
        }
    }

    /** Routes a request: node/{id} and key/{id} carry an id, every other path is matched whole. */
    private JsonElement answer(String method, String[] path, JsonObject body) {
        boolean withId = path.length == 2 && (path[0].equals("node") || path[0].equals("key"));
        String id = withId ? path[1] : null;
        switch (method + " " + (withId ? path[0] + "/{id}" : String.join("/", path))) {
            case "GET nodes":
                return mRoot;
            case "GET node/{id}":
                JsonObject folder = find(mRoot, id, "FOLDER");
                return folder == null ? null : folder.getAsJsonArray("descendants");
            case "POST node":
                return add(body, "FOLDER", "parent_id");
            case "PUT node/{id}":
                return update(id, "FOLDER", body);
            case "DELETE node/{id}":
                return remove(mRoot, id, "FOLDER");
            case "POST key":
                return add(body, "PASSWORD", "folder");
            case "PUT key/{id}":
                return update(id, "PASSWORD", body);
            case "DELETE key/{id}":
                return remove(mRoot, id, "PASSWORD");
            case "GET password/complication":
                return mComplications;
            case "POST password/generate":
                return generate(body);
            case "GET secret":
                byte[] salt = new byte[16];
                mRandom.nextBytes(salt);
                JsonObject secret = new JsonObject();
                secret.addProperty("secret", Base64.getEncoder().encodeToString(salt));
                return secret;
            default:
                return null;
        }
    }

    /** Adds a folder or key under the folder its parent field names ("root" or none: the root). */
    private JsonObject add(JsonObject item, String type, String parentField) {
        JsonElement parentId = item.get(parentField);
        JsonArray siblings = mRoot;
        if (parentId != null && !parentId.isJsonNull() && !"root".equals(parentId.getAsString())) {
            JsonObject parent = find(mRoot, parentId.getAsString(), "FOLDER");
            if (parent == null) {
                return null;
            }
            siblings = parent.getAsJsonArray("descendants");
        }
        item.addProperty("id", (type.equals("FOLDER") ? "f-" : "k-") + mNextId++);
        item.addProperty("type", type);
        if (type.equals("FOLDER")) {
            item.addProperty("access", "write");
            item.add("descendants", new JsonArray());
        }
        siblings.add(item);
        return item;
    }

    /** Replaces the fields the request gives, keeping the id, type and place in the tree. */
    private JsonObject update(String id, String type, JsonObject changes) {
        JsonObject item = find(mRoot, id, type);
        if (item != null) {
            for (String field : changes.keySet()) {
                if (!field.equals("id") && !field.equals("type") && !field.equals("descendants") && !changes.get(field).isJsonNull()) {
                    item.add(field, changes.get(field));
                }
            }
        }
        return item;
    }

    private static JsonObject find(JsonArray items, String id, String type) {
        for (JsonElement element : items) {
            JsonObject item = element.getAsJsonObject();
            if (id.equals(item.get("id").getAsString()) && type.equals(item.get("type").getAsString())) {
                return item;
            }
            if (item.has("descendants")) {
                JsonObject found = find(item.getAsJsonArray("descendants"), id, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Removes the item (a folder with all it holds) and returns it; null when it isn't there. */
    private static JsonElement remove(JsonArray items, String id, String type) {
        for (int i = 0; i < items.size(); i++) {
            JsonObject item = items.get(i).getAsJsonObject();
            if (id.equals(item.get("id").getAsString()) && type.equals(item.get("type").getAsString())) {
                return items.remove(i);
            }
            if (item.has("descendants")) {
                JsonElement removed = remove(item.getAsJsonArray("descendants"), id, type);
                if (removed != null) {
                    return removed;
                }
            }
        }
        return null;
    }

    /**
     * A random password of the asked length from the asked kinds of characters (lower case letters
     * when no kind is asked); "secure" puts at least one character of each asked kind in it.
     */
    private JsonObject generate(JsonObject options) {
        int length = options.has("length") ? options.get("length").getAsInt() : 0;
        if (length <= 0) {
            throw new IllegalArgumentException("length must be positive");
        }
        List<String> kinds = new ArrayList<>();
        String[][] offered = {{"lower_case", LOWER}, {"upper_case", UPPER}, {"numbers", NUMBERS}, {"symbols", SYMBOLS}};
        for (String[] kind : offered) {
            if (flag(options, kind[0])) {
                kinds.add(kind[1]);
            }
        }
        if (kinds.isEmpty()) {
            kinds.add(LOWER);
        }
        String characters = String.join("", kinds);
        List<Character> password = new ArrayList<>();
        if (flag(options, "secure")) {
            for (String kind : kinds.subList(0, Math.min(kinds.size(), length))) {
                password.add(kind.charAt(mRandom.nextInt(kind.length())));
            }
        }
        while (password.size() < length) {
            password.add(characters.charAt(mRandom.nextInt(characters.length())));
        }
        Collections.shuffle(password, mRandom);
        StringBuilder text = new StringBuilder();
        for (char c : password) {
            text.append(c);
        }
        JsonObject result = new JsonObject();
        result.addProperty("password", text.toString());
        return result;
    }

    private static boolean flag(JsonObject options, String name) {
        return options.has(name) && options.get(name).getAsBoolean();
    }

    private static JsonObject readBody(HttpExchange exchange) {
        return JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static JsonObject message(String text) {
        JsonObject message = new JsonObject();
        message.addProperty("message", text);
        return message;
    }

    private static void reply(HttpExchange exchange, int status, JsonElement body) throws IOException {
        byte[] bytes = new Gson().toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
