// Replacement for the app's backend server (accounts and tokens, ERS config and events with photos,
// location lookup on known roads, WTA config and conditions, remote settings, log uploads, aerodromes),
// written for this project. Data files come from stubs/server/data; all state is kept in memory.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Requests enter through handle, which parses the query string and body and then runs route while
 * holding this object's monitor. Sessions, events, conditions and the logged bodies therefore
 * change one request at a time, even though the executor may run requests on several threads. The
 * public accessors take the same monitor and hand back new lists. The constructor reads every data
 * file, snaps the road reference points and binds the socket; start then begins serving.
 */
public final class ReplacementServer {
    /** System property naming the data directory; default stubs/server/data (relative to the working dir). */
    public static final String DATA_PROPERTY = "stubserver.data";
    private static final String JSON = "application/json; charset=utf-8";
    /**
     * Used only by saveEvent, whose reply body is the new event id as plain text rather than JSON.
     */
    private static final String TEXT = "text/plain; charset=utf-8";

    /** One event stored by ers/SaveErsEvent: the body as received plus what the server added. */
    public record StoredEvent(long id, int typeId, String userName, String agency, long createdOn, JsonObject body,
                              List<StoredAttachment> attachments) { }

    /** One file stored by ers/AttachFile, with the decoded bytes. */
    public record StoredAttachment(String name, String contentType, String date, byte[] data) { }

    /**
     * Thrown anywhere under route to stop handling a request; handle turns it into a reply with
     * this status code and a {"Message": text} JSON body.
     */
    private static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        HttpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private record Reply(int code, String type, String body) { }
    /**
     * Expiry is in seconds since the epoch and is compared in session().
     */
    private record Session(JsonObject account, long expires) { }
    /**
     * A named reference point from roads.json after snapping onto its road: chainage is metres
     * along the line from its first point, and at is the snapped [lat, lng], not the position in
     * the file.
     */
    private record Ref(String name, double chainage, double[] at) { }
    /**
     * Line points are [lat, lng] pairs in file order, and chainage is measured along them in that
     * order.
     */
    private record Road(String name, List<double[]> line, List<Ref> refs) { }
    /** A point snapped to a road: distance to it (m), chainage along it (m), snapped lat/lng. */
    private record Snap(double distance, double chainage, double[] at) { }

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final HttpServer http;
    /**
     * A cached pool may run requests on many threads at once; handle serializes the routing part
     * on this object's monitor.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * accounts holds the accounts array and tokenLifetimeSeconds; string values in appConfig may
     * carry a {server} placeholder that settings and configurationUrl fill in.
     */
    private final JsonObject accounts, ersConfig, wtaConfig, appConfig;
    private final JsonArray aerodromes;
    private final List<Road> roads = new ArrayList<>();
    /**
     * Metres: in locate, a location whose farthest point snaps further than this from every road
     * counts as off-road.
     */
    private final double maxDistance;
    /**
     * Offset unit in pointName: "km" divides metres by 1000, and any other value divides by
     * 1609.344 (miles).
     */
    private final String units;
    /**
     * Maps each token to its session; every login adds an entry, and an expired one is removed
     * only when it is looked up again.
     */
    private final Map<String, Session> sessions = new HashMap<>();
    /**
     * Kept in save order and never removed, so an id found here stays valid.
     */
    private final List<StoredEvent> events = new ArrayList<>();
    /**
     * One live condition per WTA id, seeded from wta_config in the constructor and overwritten by
     * updateWta; the linked map keeps file order.
     */
    private final Map<Long, JsonObject> conditions = new LinkedHashMap<>();
    /**
     * Request bodies in arrival order, read from outside only through the copying accessors below.
     */
    private final List<JsonObject> wtaUpdates = new ArrayList<>();
    private final List<JsonObject> reportLogs = new ArrayList<>();
    private final List<JsonObject> exceptionReports = new ArrayList<>();
    private final List<JsonObject> smsLogins = new ArrayList<>();
    /**
     * Ids start at 1001 and go up by one per saved event; saveEvent reads and advances this inside
     * the monitor, so two requests never get the same id.
     */
    private long nextEventId = 1001;

    private ReplacementServer(int port) throws IOException {
        // A relative default resolves against the JVM's working directory, so the server has to be
        // started from the directory that holds stubs/ or be given -Dstubserver.data.
        Path dir = Paths.get(System.getProperty(DATA_PROPERTY, "stubs/server/data"));
        accounts = read(dir, "accounts.json");
        ersConfig = read(dir, "ers_config.json");
        wtaConfig = read(dir, "wta_config.json");
        appConfig = read(dir, "app_config.json");
        // Only the aerodromes array of the file is kept, and it is returned as is.
        aerodromes = read(dir, "aerodromes.json").getAsJsonArray("aerodromes");
        JsonObject roadData = read(dir, "roads.json");
        // roads.json must provide maxDistanceMeters and units, and for each road a name, a line of
        // [lat, lng] arrays and named points; a missing member makes the constructor throw.
        maxDistance = roadData.get("maxDistanceMeters").getAsDouble();
        units = roadData.get("units").getAsString();
        for (JsonElement e : roadData.getAsJsonArray("roads")) {
            JsonObject r = e.getAsJsonObject();
            List<double[]> line = new ArrayList<>();
            for (JsonElement p : r.getAsJsonArray("line")) {
                line.add(latLng(p.getAsJsonArray()));
            }
            List<Ref> refs = new ArrayList<>();
            // Each named point is snapped once here so that later lookups compare stored
            // chainages; a point far off the line still gets the chainage of its nearest spot on
            // it.
            for (JsonElement p : r.getAsJsonArray("points")) {
                Snap s = snap(line, latLng(p.getAsJsonObject().getAsJsonArray("at")));
                refs.add(new Ref(p.getAsJsonObject().get("name").getAsString(), s.chainage, s.at));
            }
            roads.add(new Road(r.get("name").getAsString(), line, refs));
        }
        // Seconds since the epoch: every WTA starts with its configured statuses and comments,
        // lastUpdated at server start and an empty lastUpdatedBy.
        long now = System.currentTimeMillis() / 1000;
        for (JsonElement e : wtaConfig.getAsJsonArray("wtas")) {
            JsonObject w = e.getAsJsonObject();
            JsonObject c = new JsonObject();
            c.add("statuses", w.get("statuses").deepCopy());
            c.add("comments", w.get("comments"));
            c.addProperty("lastUpdated", now);
            c.addProperty("lastUpdatedBy", "");
            conditions.put(w.get("id").getAsLong(), c);
        }
        // Bound to loopback only; port 0 lets the system choose, and root reads back the real
        // port.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // A single context for "/" sends every path to handle, and route decides what the path
        // means.
        http.createContext("/", this::handle);
        http.setExecutor(executor);
    }

    /** Starts a server on 127.0.0.1 (port 0 = any free port). */
    public static ReplacementServer start(int port) throws IOException {
        // The constructor has already bound the socket; requests are served only after http.start.
        ReplacementServer server = new ReplacementServer(port);
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        // The port comes from the first argument, or 8080 when there is none; a non-numeric
        // argument throws before anything starts.
        ReplacementServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Replacement server: base_url_domain " + server.baseUrl());
        System.out.println("configuration_url " + server.configurationUrl());
    }

    public String baseUrl() {
        return root() + "/api/";
    }

    public String configurationUrl() {
        return appConfig.get("configuration_url").getAsString().replace("{server}", root());
    }

    public void stop() {
        // Stops at once without waiting for open exchanges, then interrupts the worker threads.
        http.stop(0);
        executor.shutdownNow();
    }

    /**
     * A new list, so callers can iterate while requests continue; the StoredEvent records inside
     * are the ones kept here, and their attachment lists still grow as AttachFile calls arrive.
     */
    public synchronized List<StoredEvent> events() {
        return new ArrayList<>(events);
    }

    /**
     * An unknown id gives an empty list rather than an error.
     */
    public synchronized List<StoredAttachment> attachments(long eventId) {
        StoredEvent event = findEvent(eventId);
        return event == null ? Collections.emptyList() : new ArrayList<>(event.attachments);
    }

    public synchronized List<JsonObject> wtaUpdates() {
        return new ArrayList<>(wtaUpdates);
    }

    public synchronized List<JsonObject> reportLogs() {
        return new ArrayList<>(reportLogs);
    }

    public synchronized List<JsonObject> exceptionReports() {
        return new ArrayList<>(exceptionReports);
    }

    public synchronized List<JsonObject> smsLogins() {
        return new ArrayList<>(smsLogins);
    }

    private String root() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /**
     * The file's top level must be a JSON object; its _comment member is dropped so it never
     * appears in replies such as the whole ersConfig or the settings built from appConfig.
     */
    private static JsonObject read(Path dir, String name) throws IOException {
        JsonObject o = JsonParser.parseString(Files.readString(dir.resolve(name))).getAsJsonObject();
        o.remove("_comment");
        return o;
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            // The body is read in full for every method, before routing.
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> query = new HashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) {
                // Pairs are split on &, and each pair on its first =, so "a=1&b&c=x%3Dy" gives
                // a="1", b="" and c="x=y"; a repeated key keeps its last value, and URLDecoder
                // turns + into a space.
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                    query.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            // Only routing, and with it every read and change of the in-memory state, runs under
            // the monitor; reading the body and parsing the query stay outside it.
            synchronized (this) {
                reply = route(ex, ex.getRequestURI().getPath(), query, body);
            }
        } catch (HttpError e) {
            reply = new Reply(e.code, JSON, message(e.getMessage()));
        } catch (RuntimeException e) {
            // Any other runtime failure becomes 500 with the exception's text; an IOException
            // while reading the body is not caught here and goes on to the HttpServer.
            reply = new Reply(500, JSON, message("Server error: " + e));
        }
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        // A length of -1 tells HttpExchange there is no body; writing the empty array then sends
        // nothing.
        ex.sendResponseHeaders(reply.code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String message(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("Message", text);
        return gson.toJson(o);
    }

    private Reply ok(JsonElement json) {
        return new Reply(200, JSON, gson.toJson(json));
    }

    private Reply route(HttpExchange ex, String path, Map<String, String> q, String body) {
        // The app puts "api/" on top of a base ending in "api/" for some WTA calls: serve both forms.
        String p = path.startsWith("/api/api/") ? path.substring(4) : path;
        // For protected paths auth runs first and throws on a bad token, so the handler after it
        // never runs without a valid session. Login, the road condition lookup, the ext_api paths
        // and aerodromes take no header token; smsLogin checks a token taken from its body
        // instead.
        switch (p) {
            case "/api/AuthenticateUser": return login(q);
            case "/api/wta/GetWTAConfig": auth(ex, 401); return ok(wtaConfigResponse());
            case "/api/wta/GetWTA": auth(ex, 401); return ok(wtaAreas());
            case "/api/wta/UpdateWTAConditions": return updateWta(auth(ex, 401), body);
            case "/api/GetWinterRoadConditionByLatLng": return roadCondition(q);
            case "/api/ers/GetErsConfig": auth(ex, 401); return ok(ersConfig);
            case "/api/ers/GetEventsByType": auth(ex, 401); return eventsByType(q);
            case "/api/ers/GetLocationInformation": auth(ex, 401); return locationInformation(q);
            case "/api/ers/SaveErsEvent": return saveEvent(auth(ex, 401), body);
            // 401 would make Volley resend the photo three times: a bad token answers 400 here.
            case "/api/ers/AttachFile": auth(ex, 400); return attachFile(body);
            default: break;
        }
        // [^/]+ accepts any single path segment in place of the middle name.
        if (p.matches("/ext_api/[^/]+/config_setting/v1/get")) {
            return settings(ex);
        } else if (p.matches("/ext_api/[^/]+/mobile_report_log/submit")) {
            return received(reportLogs, body);
        } else if (p.matches("/ext_api/[^/]+/mobile_exception_report/submit")) {
            return received(exceptionReports, body);
        } else if (p.matches("/ext_api/[^/]+/sms/login_info")) {
            return smsLogin(body);
        } else if (p.endsWith("/aerodrome/v1/get")) {
            return ok(aerodromes);
        }
        // Map tiles (map/mapWta, MileMarkers) and anything else: none here.
        throw new HttpError(404, "Not found: " + path);
    }

    /**
     * Malformed JSON, an empty body, or a top-level array or primitive all end as 400 rather than
     * 500.
     */
    private static JsonObject object(String body) {
        try {
            return JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new HttpError(400, "The body is not a JSON object");
        }
    }

    /**
     * A missing member or JSON null gives null, and a number gives its text (5 gives "5"); an
     * object member throws, and the request ends as 500.
     */
    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /**
     * A missing key reaches parseDouble as null and, like unparsable text, ends as 400 naming the
     * key.
     */
    private static double number(Map<String, String> q, String key) {
        try {
            return Double.parseDouble(q.get(key));
        } catch (RuntimeException e) {
            throw new HttpError(400, "Missing or bad parameter " + key);
        }
    }

    // ---- accounts and tokens ----

    private Reply login(Map<String, String> q) {
        // Credentials come from the query string, not the body.
        String user = q.get("username"), password = q.get("password");
        if (user == null || password == null) {
            throw new HttpError(400, "username and password are required");
        }
        for (JsonElement e : accounts.getAsJsonArray("accounts")) {
            JsonObject account = e.getAsJsonObject();
            // The given user name is trimmed and then matched without regard to case, while the
            // password must match exactly; the first matching account wins, and every account
            // needs both members or the comparison throws.
            if (str(account, "userName").equalsIgnoreCase(user.trim()) && str(account, "password").equals(password)) {
                // 32 hex digits: a random UUID without its dashes.
                String token = UUID.randomUUID().toString().replace("-", "");
                // Seconds since the epoch: at 1000 with tokenLifetimeSeconds 3600, the token
                // expires at 4600. Each login adds a new token, and the user's earlier tokens stay
                // valid.
                long expires = System.currentTimeMillis() / 1000 + accounts.get("tokenLifetimeSeconds").getAsLong();
                sessions.put(token, new Session(account, expires));
                JsonObject o = new JsonObject();
                o.addProperty("token", token);
                o.addProperty("expires", expires);
                return ok(o);
            }
        }
        throw new HttpError(401, "Incorrect user name or password");
    }

    private Session session(String token) {
        // The token is trimmed before lookup. A session stays valid through its expiry second:
        // expires 4600 still passes at 4600 and is removed at 4601.
        Session s = token == null ? null : sessions.get(token.trim());
        if (s != null && s.expires < System.currentTimeMillis() / 1000) {
            sessions.remove(token.trim());
            return null;
        }
        return s;
    }

    private JsonObject auth(HttpExchange ex, int code) {
        // The whole header value, trimmed, is the token, so a value with a scheme word in front of
        // it matches no session. The code argument lets each route pick its status: AttachFile
        // asks for 400, the rest for 401.
        Session s = session(ex.getRequestHeaders().getFirst("Authorization"));
        if (s == null) {
            throw new HttpError(code, "Missing, invalid or expired token");
        }
        return s.account;
    }

    private Reply smsLogin(String body) {
        JsonObject request = object(body);
        Session s = session(str(request, "token"));
        // The body's token must name a live session whose account userName equals the body's id,
        // ignoring case; a missing id is compared as the text "null".
        if (s == null || !str(s.account, "userName").equalsIgnoreCase(String.valueOf(str(request, "id")))) {
            throw new HttpError(400, "Unknown user or token");
        }
        // The request is stored only after the check passes, and the reply gives the account's
        // numeric userId.
        smsLogins.add(request);
        JsonObject o = new JsonObject();
        o.addProperty("id", s.account.get("userId").getAsInt());
        return ok(o);
    }

    // ---- settings and logs ----

    private Reply settings(HttpExchange ex) {
        // URLs are built from the Host header so they point at the address the client actually
        // used; without that header, the loopback address and bound port are used.
        String host = ex.getRequestHeaders().getFirst("Host");
        String server = "http://" + (host != null ? host : "127.0.0.1:" + http.getAddress().getPort());
        JsonObject o = new JsonObject();
        for (Map.Entry<String, JsonElement> e : appConfig.entrySet()) {
            JsonElement v = e.getValue();
            boolean text = v.isJsonPrimitive() && v.getAsJsonPrimitive().isString();
            // Only top-level string values get {server} replaced; numbers, booleans, arrays and
            // objects go out unchanged, including any {server} inside them.
            o.add(e.getKey(), text ? new JsonPrimitive(v.getAsString().replace("{server}", server)) : v);
        }
        return ok(o);
    }

    /**
     * A body that is not a JSON object is refused with 400 and not stored.
     */
    private Reply received(List<JsonObject> store, String body) {
        store.add(object(body));
        JsonObject o = new JsonObject();
        o.addProperty("Message", "Received");
        return ok(o);
    }

    // ---- ERS events ----

    private StoredEvent findEvent(long id) {
        for (StoredEvent e : events) {
            if (e.id == id) {
                return e;
            }
        }
        return null;
    }

    private Reply saveEvent(JsonObject account, String body) {
        JsonObject event = object(body);
        // A missing TypeId counts as 0 and is refused; a non-numeric one throws, and the request
        // ends as 500.
        int typeId = event.has("TypeId") ? event.get("TypeId").getAsInt() : 0;
        if (typeId != 14 && typeId != 15) {
            throw new HttpError(400, "TypeId must be 14 or 15");
        }
        long now = System.currentTimeMillis() / 1000;
        // userName and agency come from the token's account, not from the body, and createdOn is
        // in seconds since the epoch; the body is kept as parsed, with no further checks.
        StoredEvent stored = new StoredEvent(nextEventId++, typeId, str(account, "userName"), str(account, "agency"), now, event,
                new ArrayList<>());
        events.add(stored);
        // The plain-text id: the first saved event answers 1001.
        return new Reply(200, TEXT, String.valueOf(stored.id));
    }

    private Reply attachFile(String body) {
        JsonObject request = object(body);
        // A missing or unknown eventId ends as 404; when the member is absent, the message shows
        // "null".
        StoredEvent event = request.has("eventId") ? findEvent(request.get("eventId").getAsLong()) : null;
        if (event == null) {
            throw new HttpError(404, "Unknown event " + str(request, "eventId"));
        }
        JsonObject meta = request.has("metaData") ? request.getAsJsonObject("metaData") : new JsonObject();
        String value = str(request, "value");
        byte[] data;
        try {
            // The MIME decoder skips line breaks and other characters outside the base64 alphabet,
            // so wrapped data is accepted; a missing value stores an empty byte array.
            data = Base64.getMimeDecoder().decode(value == null ? "" : value);
        } catch (IllegalArgumentException e) {
            throw new HttpError(400, "value is not base64");
        }
        StoredAttachment a = new StoredAttachment(str(meta, "name"), str(meta, "contentType"), str(meta, "date"), data);
        // A resent request (Volley retry, lost reply) must not add the same photo twice.
        boolean known = false;
        // An attachment counts as a repeat when its name, its date (nulls compared as the text
        // "null") and its bytes all match; either way, the reply reports the current attachment
        // count.
        for (StoredAttachment old : event.attachments) {
            known |= String.valueOf(old.name).equals(String.valueOf(a.name)) && String.valueOf(old.date).equals(String.valueOf(a.date))
                    && Arrays.equals(old.data, a.data);
        }
        if (!known) {
            event.attachments.add(a);
        }
        JsonObject o = new JsonObject();
        o.addProperty("eventId", event.id);
        o.addProperty("attachments", event.attachments.size());
        return ok(o);
    }

    private Reply eventsByType(Map<String, String> q) {
        // The parameter is parsed as a double and truncated, so "14.0" selects 14; events come
        // back in save order.
        int typeId = (int) number(q, "typeId");
        JsonArray list = new JsonArray();
        for (StoredEvent e : events) {
            if (e.typeId == typeId) {
                list.add(tuple(e));
            }
        }
        return ok(list);
    }

    /** The stored event as an EventTuple: what was submitted plus Id, attachments, links and agency. */
    private JsonObject tuple(StoredEvent e) {
        // Only the listed members are copied, and only when the body has them.
        JsonObject b = e.body, t = new JsonObject();
        t.addProperty("Id", e.id);
        t.addProperty("TypeId", e.typeId);
        for (String key : new String[]{"Type", "SubType", "RoadwayName", "Polyline", "FromPoint", "ToPoint", "MajorEvent", "MajorEventId"}) {
            if (b.has(key)) {
                t.add(key, b.get(key));
            }
        }
        // When a polyline or roadway name was not submitted, both are derived from FromPoint and
        // ToPoint. Points lacking Latitude or Longitude are skipped, locate runs without failing,
        // and its results fill only the missing members; when the points are off every road, both
        // stay absent.
        if (!t.has("Polyline") || !t.has("RoadwayName")) {
            List<double[]> points = new ArrayList<>();
            for (String key : new String[]{"FromPoint", "ToPoint"}) {
                JsonObject p = b.has(key) && b.get(key).isJsonObject() ? b.getAsJsonObject(key) : null;
                if (p != null && p.has("Latitude") && p.has("Longitude")) {
                    points.add(new double[]{p.get("Latitude").getAsDouble(), p.get("Longitude").getAsDouble()});
                }
            }
            JsonObject found = points.isEmpty() ? null : locate(points, false);
            if (found != null) {
                t.add("Polyline", t.has("Polyline") ? t.get("Polyline") : found.get("Polyline"));
                t.add("RoadwayName", t.has("RoadwayName") ? t.get("RoadwayName") : found.get("RoadwayName"));
            }
        }
        JsonObject rsda = new JsonObject();
        // roadstatus is taken from Extensions.rsda.roadstatus when rsda is an object; otherwise an
        // empty array is sent.
        JsonElement sent = b.has("Extensions") && b.get("Extensions").isJsonObject() ? b.getAsJsonObject("Extensions").get("rsda") : null;
        JsonElement status = sent != null && sent.isJsonObject() ? sent.getAsJsonObject().get("roadstatus") : null;
        rsda.add("roadstatus", status != null ? status : new JsonArray());
        JsonArray attachments = new JsonArray();
        for (StoredAttachment a : e.attachments) {
            JsonObject o = new JsonObject();
            o.addProperty("name", a.name);
            o.addProperty("date", a.date);
            o.addProperty("contentType", a.contentType);
            attachments.add(o);
        }
        rsda.add("attachment", attachments);
        JsonObject extensions = new JsonObject();
        extensions.add("rsda", rsda);
        t.add("Extensions", extensions);
        // Links go both ways: the event's own LinkedEvents, plus the id of every event whose
        // LinkedEvents names this one, matched as text so 1001 and "1001" both count.
        JsonArray linked = b.has("LinkedEvents") && b.get("LinkedEvents").isJsonArray() ? b.getAsJsonArray("LinkedEvents").deepCopy() : new JsonArray();
        for (StoredEvent other : events) {
            JsonElement links = other.body.get("LinkedEvents");
            if (links != null && links.isJsonArray()) {
                for (JsonElement id : links.getAsJsonArray()) {
                    if (id.isJsonPrimitive() && id.getAsString().equals(String.valueOf(e.id))) {
                        linked.add(other.id);
                    }
                }
            }
        }
        t.add("LinkedEvents", linked);
        t.addProperty("StartDate", b.has("StartDate") ? b.get("StartDate").getAsLong() : e.createdOn);
        t.addProperty("CreatedOn", e.createdOn);
        t.addProperty("CreatorAgency", e.agency);
        return t;
    }

    // ---- location lookup on the roads of roads.json ----

    private Reply locationInformation(Map<String, String> q) {
        List<double[]> points = new ArrayList<>();
        // lat1 selects the two-point form, which then needs all four of lat1, lng1, lat2 and lng2;
        // otherwise a single lat and lng are used.
        if (q.containsKey("lat1")) {
            points.add(new double[]{number(q, "lat1"), number(q, "lng1")});
            points.add(new double[]{number(q, "lat2"), number(q, "lng2")});
        } else if (q.containsKey("lat")) {
            points.add(new double[]{number(q, "lat"), number(q, "lng")});
        } else {
            throw new HttpError(400, "No location given (lat1,lng1,lat2,lng2 or lat,lng)");
        }
        // fail is true here, so a location off every road ends as 500.
        return ok(locate(points, true));
    }

    /** From/to point names with offsets and the road polyline between them; null or 500 when off every road. */
    private JsonObject locate(List<double[]> points, boolean fail) {
        // Each road is scored by the largest snap distance among the points, so with two points
        // both must be near the same road. The lowest score wins and an equal score keeps the
        // earlier road; best stays null only when there are no roads.
        Road best = null;
        List<Snap> bestSnaps = null;
        double bestDistance = Double.MAX_VALUE;
        for (Road road : roads) {
            List<Snap> snaps = new ArrayList<>();
            double worst = 0;
            for (double[] p : points) {
                Snap s = snap(road.line, p);
                snaps.add(s);
                worst = Math.max(worst, s.distance);
            }
            if (worst < bestDistance) {
                bestDistance = worst;
                best = road;
                bestSnaps = snaps;
            }
        }
        if (best == null || bestDistance > maxDistance) {
            if (fail) {
                throw new HttpError(500, "The selected location is not on a known road");
            }
            return null;
        }
        // With one point, from and to are the same snap: ToPoint is null, and the polyline holds
        // that single point.
        Snap from = bestSnaps.get(0), to = bestSnaps.get(bestSnaps.size() - 1);
        JsonObject o = new JsonObject();
        o.add("FromPoint", pointName(best, from));
        o.add("ToPoint", bestSnaps.size() > 1 ? pointName(best, to) : null);
        o.addProperty("Polyline", encode(between(best.line, from, to)));
        o.addProperty("RoadwayName", best.name);
        return o;
    }

    private JsonObject pointName(Road road, Snap s) {
        // The nearest reference is chosen by chainage along the road, not by straight-line
        // distance, and a tie keeps the earlier one; a road with no points makes this throw.
        Ref near = road.refs.get(0);
        for (Ref r : road.refs) {
            if (Math.abs(r.chainage - s.chainage) < Math.abs(near.chainage - s.chainage)) {
                near = r;
            }
        }
        // Metres to the unit: 2414 m with units mi gives 2414 / 1609.344 = 1.49999, shown as "1.5
        // mi".
        double d = Math.abs(s.chainage - near.chainage) / ("km".equals(units) ? 1000.0 : 1609.344);
        String text = String.format(Locale.US, "%.1f %s", d, units);
        // Below 0.05 units no direction is added, so 40 m with units km reads "0.0 km".
        if (d >= 0.05) {
            double[] a = near.at, b = s.at;
            // The bearing from the reference to the point, taken in a flat frame where the
            // longitude difference is scaled by cos(latitude); 0 is north and 90 is east.
            double bearing = Math.toDegrees(Math.atan2((b[1] - a[1]) * Math.cos(Math.toRadians(a[0])), b[0] - a[0]));
            // One of eight 45-degree sectors: 100 degrees gives 2.2, which rounds to 2, "E"; -30
            // becomes 330, 7.3, "NW"; 350 rounds to 8, which % 8 turns into "N".
            text += " " + new String[]{"N", "NE", "E", "SE", "S", "SW", "W", "NW"}[(int) Math.round((bearing + 360) % 360 / 45) % 8];
        }
        JsonObject offset = new JsonObject();
        offset.addProperty("PointName", text);
        JsonObject o = new JsonObject();
        // Names the reference point: road "A" and reference "B" give "A @ B", and the offset text
        // is a separate member.
        o.addProperty("PointName", road.name + " @ " + near.name);
        o.add("Offset", offset);
        return o;
    }

    /**
     * Arrays in the data are [lat, lng]; index 0 is latitude everywhere in this class.
     */
    private static double[] latLng(JsonArray a) {
        return new double[]{a.get(0).getAsDouble(), a.get(1).getAsDouble()};
    }

    /** Great-circle distance in metres. */
    private static double distance(double[] a, double[] b) {
        // Haversine with a mean Earth radius of 6371008.8 m; Math.min keeps rounding from pushing
        // the asin argument past 1.
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371008.8 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    private static Snap snap(List<double[]> line, double[] p) {
        // The first line point is the starting best, so a one-point line snaps there with chainage
        // 0; an empty line throws.
        Snap best = new Snap(distance(p, line.get(0)), 0, line.get(0));
        // k scales longitude differences so they match latitude degrees at the point's latitude.
        double chainage = 0, k = Math.cos(Math.toRadians(p[0]));
        for (int i = 0; i + 1 < line.size(); i++) {
            double[] a = line.get(i), b = line.get(i + 1);
            double dx = (b[1] - a[1]) * k, dy = b[0] - a[0], len2 = dx * dx + dy * dy;
            // t is the projection of p onto segment a-b in that flat frame, clamped to 0..1 to
            // stay on the segment; a zero-length segment uses a. For segment (0,0)-(0,1) and p =
            // (1,0.5): dy = 0, dx is about 1, t = 0.5, q = (0,0.5), about 111 km away.
            double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((p[1] - a[1]) * k * dx + (p[0] - a[0]) * dy) / len2));
            double[] q = {a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t};
            double d = distance(p, q);
            // Only a strictly closer spot replaces the best, so where the line passes equally near
            // twice the earlier segment wins; chainage is the length of the earlier segments plus
            // the part of this one up to q.
            if (d < best.distance) {
                best = new Snap(d, chainage + distance(a, q), q);
            }
            chainage += distance(a, b);
        }
        return best;
    }

    /** The road's points from one snapped point to another, in that direction. */
    private static List<double[]> between(List<double[]> line, Snap from, Snap to) {
        // Works in rising chainage and reverses at the end when from lies further along, so the
        // output always runs from from to to.
        Snap lo = from.chainage <= to.chainage ? from : to, hi = lo == from ? to : from;
        List<double[]> out = new ArrayList<>();
        out.add(lo.at);
        double chainage = 0;
        for (int i = 0; i < line.size(); i++) {
            // Vertex i's chainage is the sum of the segment lengths before it; the strict
            // comparisons keep a vertex lying exactly at a snapped point from appearing twice.
            if (chainage > lo.chainage && chainage < hi.chainage) {
                out.add(line.get(i));
            }
            chainage += i + 1 < line.size() ? distance(line.get(i), line.get(i + 1)) : 0;
        }
        // An identity test: when from and to are the same Snap object, the point is written once,
        // while two separate snaps at the same chainage both appear.
        if (hi != lo) {
            out.add(hi.at);
        }
        if (lo != from) {
            Collections.reverse(out);
        }
        return out;
    }

    /** Google encoded polyline, precision 1e5. */
    private static String encode(List<double[]> points) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            // Each coordinate is rounded to 1e-5 degrees and coded as the difference from the
            // previous point, starting from 0.
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            for (long v : new long[]{lat - lastLat, lng - lastLng}) {
                // Sign folding doubles the value and inverts it when negative, so 1 becomes 2 and
                // -1 becomes 1.
                v = v < 0 ? ~(v << 1) : v << 1;
                // Five bits per character, low bits first; 0x20 marks that more characters follow,
                // and adding 63 moves each into printable ASCII. A single point (0.00001, 0) gives
                // "A?", and (-0.00001, 0) gives "@?".
                while (v >= 0x20) {
                    sb.append((char) ((0x20 | (v & 0x1f)) + 63));
                    v >>= 5;
                }
                sb.append((char) (v + 63));
            }
            lastLat = lat;
            lastLng = lng;
        }
        return sb.toString();
    }

    // ---- WTA ----

    private JsonObject wtaConfigResponse() {
        // Only statusGroups and areas are sent; the wtas list, with its roads and reference names,
        // stays on the server.
        JsonObject o = new JsonObject();
        o.add("statusGroups", wtaConfig.get("statusGroups"));
        o.add("areas", wtaConfig.get("areas"));
        return o;
    }

    /**
     * Areas in config order, each with the conditions of the WTAs whose areaId equals its id as
     * text; a WTA naming no listed area never appears.
     */
    private JsonArray wtaAreas() {
        JsonArray list = new JsonArray();
        for (JsonElement a : wtaConfig.getAsJsonArray("areas")) {
            String areaId = str(a.getAsJsonObject(), "id");
            JsonArray areaConditions = new JsonArray();
            for (JsonElement e : wtaConfig.getAsJsonArray("wtas")) {
                JsonObject w = e.getAsJsonObject();
                if (areaId.equals(str(w, "areaId"))) {
                    JsonObject wta = new JsonObject();
                    for (String key : new String[]{"id", "roadway", "description", "reporting"}) {
                        wta.add(key, w.get(key));
                    }
                    // A copy, so adding the wta member here leaves the stored condition unchanged.
                    JsonObject c = conditions.get(w.get("id").getAsLong()).deepCopy();
                    c.add("wta", wta);
                    areaConditions.add(c);
                }
            }
            JsonObject area = new JsonObject();
            area.addProperty("areaId", areaId);
            area.add("conditions", areaConditions);
            list.add(area);
        }
        return list;
    }

    /**
     * Maps each status id to {group name, status name}, rebuilt from the config on each call; an
     * id repeated in a later group overwrites the earlier entry.
     */
    private Map<Long, String[]> statusNames() {
        Map<Long, String[]> names = new HashMap<>();
        for (JsonElement g : wtaConfig.getAsJsonArray("statusGroups")) {
            String group = str(g.getAsJsonObject().getAsJsonObject("group"), "name");
            for (JsonElement s : g.getAsJsonObject().getAsJsonArray("statuses")) {
                names.put(s.getAsJsonObject().get("id").getAsLong(), new String[]{group, str(s.getAsJsonObject(), "statusName")});
            }
        }
        return names;
    }

    private Reply updateWta(JsonObject account, String body) {
        JsonObject request = object(body);
        JsonArray wtaIds = request.has("wtaIds") ? request.getAsJsonArray("wtaIds") : new JsonArray();
        JsonArray statusIds = request.has("statusIds") ? request.getAsJsonArray("statusIds") : new JsonArray();
        // Every WTA id and status id is checked before any condition changes, so one bad id leaves
        // all conditions as they were.
        if (wtaIds.isEmpty()) {
            throw new HttpError(400, "wtaIds is empty");
        }
        for (JsonElement id : wtaIds) {
            if (!conditions.containsKey(id.getAsLong())) {
                throw new HttpError(400, "Unknown WTA " + id);
            }
        }
        Map<Long, String[]> names = statusNames();
        for (JsonElement id : statusIds) {
            if (!names.containsKey(id.getAsLong())) {
                throw new HttpError(400, "Unknown status " + id);
            }
        }
        // A positive timestamp from the request is used as given, in seconds; zero, a negative
        // value or a missing one means now.
        long timestamp = request.has("timestamp") && request.get("timestamp").getAsLong() > 0
                ? request.get("timestamp").getAsLong() : System.currentTimeMillis() / 1000;
        for (JsonElement id : wtaIds) {
            JsonObject c = conditions.get(id.getAsLong());
            // Every listed WTA gets the same status list, which an empty statusIds clears; missing
            // comments are stored as JSON null.
            c.add("statuses", statusIds.deepCopy());
            c.add("comments", request.has("comments") ? request.get("comments") : null);
            c.addProperty("lastUpdated", timestamp);
            c.addProperty("lastUpdatedBy", str(account, "userName"));
        }
        // The request is kept as sent; the count includes repeated ids, so [5, 5] reports 2.
        wtaUpdates.add(request);
        JsonObject o = new JsonObject();
        o.addProperty("updated", wtaIds.size());
        return ok(o);
    }

    /** The condition of the WTA roadway nearest lat/lng (within distance km, default 10), as RoadConditionDetail. */
    private Reply roadCondition(Map<String, String> q) {
        double[] p = {number(q, "lat"), number(q, "lng")};
        // distance is in km, so 2.5 gives 2500 m; the default is 10000 m.
        double limit = q.containsKey("distance") ? number(q, "distance") * 1000 : 10000;
        JsonObject nearest = null;
        double nearestDistance = limit;
        for (JsonElement e : wtaConfig.getAsJsonArray("wtas")) {
            JsonObject w = e.getAsJsonObject();
            for (Road road : roads) {
                // A WTA is matched to a road by name, and all roads sharing that name are tried.
                if (road.name.equals(str(w, "road"))) {
                    Snap a = null, b = null;
                    for (Ref r : road.refs) {
                        if (r.name.equals(str(w, "from"))) {
                            a = new Snap(0, r.chainage, r.at);
                        }
                        if (r.name.equals(str(w, "to"))) {
                            b = new Snap(0, r.chainage, r.at);
                        }
                    }
                    // When both the from and to reference names are found, only the section
                    // between them counts; otherwise the whole road does.
                    Snap s = snap(a != null && b != null ? between(road.line, a, b) : road.line, p);
                    // <= keeps a point lying exactly at the limit and lets a later WTA at equal
                    // distance replace an earlier one.
                    if (s.distance <= nearestDistance) {
                        nearestDistance = s.distance;
                        nearest = w;
                    }
                }
            }
        }
        if (nearest == null) {
            throw new HttpError(404, "No winter travel area near this point");
        }
        JsonObject c = conditions.get(nearest.get("id").getAsLong());
        Map<Long, String[]> names = statusNames();
        JsonArray statuses = new JsonArray();
        for (JsonElement id : c.getAsJsonArray("statuses")) {
            // A status id missing from the config shows the id as its name, with a null group.
            String[] n = names.get(id.getAsLong());
            JsonObject s = new JsonObject();
            s.addProperty("GroupName", n == null ? null : n[0]);
            s.addProperty("StatusName", n == null ? String.valueOf(id) : n[1]);
            statuses.add(s);
        }
        JsonObject o = new JsonObject();
        o.add("Description", nearest.get("description"));
        o.add("Roadway", nearest.get("roadway"));
        // Month/day/year and 12-hour time with AM/PM, in the JVM's default time zone.
        o.addProperty("LastUpdated", new SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.US).format(new Date(c.get("lastUpdated").getAsLong() * 1000)));
        o.add("Statuses", statuses);
        o.add("WtaId", nearest.get("id"));
        o.add("comments", c.get("comments"));
        return ok(o);
    }
}
