/*
 * Stand-in for the app's backend, which cannot be had here: a small HTTPS server (JDK HttpsServer
 * and Gson) on 127.0.0.1:443 that answers for mob.fieldapp.example, mob.portal.example,
 * api.fieldapp.example and api.example alike (stubs/hosts points those names here).
 *
 * Its state (agents, devices, session tokens, accounts, codes, block dates, recording parameters)
 * is seeded from stubs/seed.json (or -Dstubserver.seed) and changed by what is posted; nothing is
 * canned. Every stored record of this run is printed and appended to -Dstubserver.log
 * (default target/stub-server.log) as one line: STORED <kind> <json>.
 *
 * Start alone: java -cp <classes>:<gson jar> stubserver.StubServer (from the project folder).
 * Tests call StubServer.startIfNeeded().
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {

    static final String HOST = "127.0.0.1";
    static final int PORT = 443;
    /** Password of stubs/server.p12 (store and key). */
    static final String KEYSTORE_PASSWORD = "stubserver-pass";

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final String JSON_TYPE = "application/json; charset=utf-8";
    /** Sub-paths of api/customers/{ref}/... and the kind each one stores. */
    private static final Map<String, String> CUSTOMER_KINDS = Map.of(
            "reports", "report", "aborts", "abort", "payments", "payment",
            "paymentplans", "paymentplan", "queries", "query", "ieforms", "ieform",
            "directdebits", "directdebit");
    /** Account fields that a post to api/customers/{ref} changes. */
    private static final Set<String> UPDATABLE_FIELDS = Set.of(
            "addressline1", "addressline2", "addressline3", "addressline4",
            "postcode", "phone1", "phone2", "notes");
    private static final Pattern DISPOSITION_PARAM =
            Pattern.compile(";\\s*(filename|name)\\s*=\\s*(?:\"([^\"]*)\"|([^;\\s]*))", Pattern.CASE_INSENSITIVE);

    private static StubServer running;

    private static final class Agent {
        String id, password, registrationToken, name, photo, photoModified, interval;
        final Set<String> devices = new LinkedHashSet<>();
    }

    private static final class Account {
        final JsonObject data;
        String agent;
        LocalDate visitDate;

        Account(JsonObject data, String agent, LocalDate visitDate) {
            this.data = data;
            this.agent = agent;
            this.visitDate = visitDate;
        }
    }

    private static final class Part {
        String name, fileName, contentType;
        byte[] data;
    }

    private static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    /** Thrown by helpers to answer at once with an error. */
    private static final class Fail extends Exception {
        private static final long serialVersionUID = 1L;
        final transient Reply reply;

        Fail(int status, String description) {
            super(description);
            this.reply = json(status, result(0, description));
        }
    }

    private final LocalDate today = LocalDate.now();
    private final Path photoDir;
    private final Path logFile = Paths.get(System.getProperty("stubserver.log", "target/stub-server.log"));
    private final Path uploadDir = Paths.get(System.getProperty("stubserver.uploads", "target/stub-uploads"));
    private final int minimumAppVersion;
    private final String photoBaseUrl;
    private final JsonObject recordingParameters;
    private final JsonObject codes;
    private final List<LocalDate> blockDates = new ArrayList<>();
    private final Map<String, Agent> agents = new LinkedHashMap<>();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpsServer server;

    private StubServer(Path seedFile) throws IOException {
        JsonObject seed = JsonParser.parseString(Files.readString(seedFile)).getAsJsonObject();
        photoDir = seedFile.toAbsolutePath().getParent().resolve("photos");
        minimumAppVersion = seed.get("minimumAppVersion").getAsInt();
        photoBaseUrl = seed.get("photoBaseUrl").getAsString();
        recordingParameters = seed.getAsJsonObject("recordingParameters");
        codes = seed.getAsJsonObject("codes");
        for (JsonElement offset : seed.getAsJsonArray("blockDateOffsets")) {
            blockDates.add(today.plusDays(offset.getAsLong()));
        }
        for (JsonElement e : seed.getAsJsonArray("agents")) {
            JsonObject o = e.getAsJsonObject();
            Agent agent = new Agent();
            agent.id = o.get("id").getAsString();
            agent.password = o.get("password").getAsString();
            agent.registrationToken = o.get("registrationToken").getAsString();
            agent.name = o.get("name").getAsString();
            agent.photo = o.get("photo").getAsString();
            agent.photoModified = o.get("photoModified").getAsString();
            agent.interval = o.get("interval").getAsString();
            agents.put(agent.id, agent);
        }
        for (JsonElement e : seed.getAsJsonArray("accounts")) {
            JsonObject data = e.getAsJsonObject().deepCopy();
            String agent = data.remove("agent").getAsString();
            LocalDate date = today.plusDays(data.remove("dayoffset").getAsLong());
            for (String nested : new String[] {"instructionrules", "paymentplan"}) {
                if (!data.has(nested)) data.add(nested, JsonNull.INSTANCE);
            }
            accounts.put(data.get("moorcroftreference").getAsString(), new Account(data, agent, date));
        }
    }

    // ---- starting -------------------------------------------------------------------------

    public static void main(String[] args) throws Exception {
        StubServer stub = create();
        stub.start();
        System.out.println("stub-server: listening on https://" + HOST + ":" + PORT + ", log " + stub.logFile);
        new CountDownLatch(1).await();
    }

    /** Starts the server in this JVM unless one already runs here or something listens on 443. */
    public static synchronized void startIfNeeded() {
        if (running != null || somethingListens()) return;
        StubServer stub;
        try {
            stub = create();
        } catch (IOException e) {
            throw new IllegalStateException("Could not read the stub server's seed", e);
        }
        // Started from a daemon thread, so the server's dispatcher thread is a daemon as well and
        // does not keep the calling JVM alive once its own work is done.
        Exception[] failure = new Exception[1];
        Thread starter = new Thread(() -> {
            try {
                stub.start();
            } catch (IOException | GeneralSecurityException e) {
                failure[0] = e;
            }
        }, "stub-server-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while starting the stub server", e);
        }
        if (failure[0] != null) throw new IllegalStateException("Could not start the stub server", failure[0]);
        running = stub;
    }

    private static boolean somethingListens() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(HOST, PORT), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static StubServer create() throws IOException {
        return new StubServer(Paths.get(System.getProperty("stubserver.seed", "stubs/seed.json")));
    }

    private void start() throws IOException, GeneralSecurityException {
        Files.deleteIfExists(logFile); // each run of the server starts a fresh log
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("stubserver.keystore", "stubs/server.p12")))) {
            keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(HOST, PORT), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4, task -> {
            Thread thread = new Thread(task, "stub-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    // ---- dispatch -------------------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String rawPath = exchange.getRequestURI().getRawPath();
        Reply reply;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            synchronized (this) {
                reply = route(method, rawPath, queryParameters(exchange.getRequestURI().getRawQuery()), contentType, body);
            }
        } catch (Fail f) {
            reply = f.reply;
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = json(500, result(0, "Server error: " + e));
        }
        System.out.println("stub-server: " + method + " " + rawPath + " -> " + reply.status);
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply route(String method, String rawPath, Map<String, String> query, String contentType, byte[] body)
            throws Fail {
        String[] s = pathSegments(rawPath);
        boolean get = method.equals("GET");
        boolean post = method.equals("POST");

        if (post && matches(s, "api", "agents", "*", "devices")) return registerDevice(s[2], jsonBody(body));
        if (post && matches(s, "api", "authentication", "login")) return login(jsonBody(body));
        if (get && matches(s, "api", "agents", "*", "agentphoto")) return agentPhoto(s[2]);
        if (get && matches(s, "photos", "*")) return photo(s[1]);
        if (post && matches(s, "api", "unregister", "*", "*")) return registrationCheck(s[2], s[3]);
        if (get && matches(s, "api", "blockdate")) return blockDates();
        if (post && matches(s, "api", "fieldoperator", "*", "fotracker")) return location(rawPath, s[2], jsonBody(body));

        boolean tokenPath = matches(s, "api", "recordingparameter") || matches(s, "api", "codes", "*")
                || matches(s, "api", "agents", "*", "schedules", "*") || matches(s, "api", "customers", "*")
                || matches(s, "api", "customers", "*", "*") || matches(s, "api", "audionotify")
                || matches(s, "api", "audiofile", "*", "*");
        if (!tokenPath || !(get || post)) return json(404, result(0, "No such endpoint: " + method + " " + rawPath));
        String agentId = tokens.get(query.get("token"));
        if (agentId == null) return json(401, result(0, "Invalid or expired session token"));

        if (get && matches(s, "api", "recordingparameter")) return json(200, recordingParameters.deepCopy());
        if (get && matches(s, "api", "codes", "*")) return codes(s[2]);
        if (get && matches(s, "api", "agents", "*", "schedules", "*")) return schedules(agentId, s[2], s[4]);
        if (post && matches(s, "api", "agents", "*", "schedules", "*")) {
            return reschedule(rawPath, agentId, s[2], s[4], jsonBody(body));
        }
        if (post && matches(s, "api", "customers", "*")) return customerPost(rawPath, agentId, s[2], "customer", contentType, body);
        if (post && matches(s, "api", "customers", "*", "*") && CUSTOMER_KINDS.containsKey(s[3].toLowerCase())) {
            return customerPost(rawPath, agentId, s[2], CUSTOMER_KINDS.get(s[3].toLowerCase()), contentType, body);
        }
        if (post && matches(s, "api", "audionotify")) return audioNotify(rawPath, agentId, jsonBody(body));
        if (post && matches(s, "api", "audiofile", "*", "*")) return audioFile(rawPath, agentId, s[2], s[3], contentType, body);
        return json(404, result(0, "No such endpoint: " + method + " " + rawPath));
    }

    // ---- endpoints without a token --------------------------------------------------------

    private Reply registerDevice(String agentId, JsonObject body) {
        Agent agent = agents.get(agentId);
        String username = string(body, "username");
        String deviceUid = string(body, "deviceuid");
        if (agent == null || (username != null && !username.equals(agentId))
                || !agent.password.equals(string(body, "password"))
                || !agent.registrationToken.equals(string(body, "registrationtoken"))
                || deviceUid == null || deviceUid.isEmpty()) {
            return json(200, result(0, "Invalid credentials"));
        }
        agent.devices.add(deviceUid);
        JsonObject record = record("api/agents/" + agentId + "/devices", agentId);
        record.add("body", body);
        store("device", record);
        return json(200, result(1, "Device registered"));
    }

    private Reply login(JsonObject body) {
        String agentId = string(body, "username");
        Agent agent = agentId == null ? null : agents.get(agentId);
        if (agent == null || !agent.devices.contains(string(body, "deviceuid"))) {
            return json(404, result(0, "Unknown agent or device not registered"));
        }
        int version;
        try {
            version = body.get("appversion").getAsInt();
        } catch (RuntimeException e) {
            version = 0;
        }
        if (version < minimumAppVersion) {
            return json(403, result(0, "App version " + version + " is below the minimum " + minimumAppVersion
                    + "; please update the app"));
        }
        byte[] bytes = new byte[18];
        random.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        tokens.put(token, agentId);
        JsonObject record = record("api/authentication/login", agentId);
        record.add("body", body);
        record.addProperty("token", token);
        store("login", record);
        JsonObject answer = result(1, "Login successful");
        answer.addProperty("SessionToken", token);
        answer.addProperty("Interval", agent.interval);
        return json(200, answer);
    }

    private Reply agentPhoto(String agentId) {
        Agent agent = agents.get(agentId);
        if (agent == null) return json(404, result(0, "Unknown agent " + agentId));
        JsonObject answer = new JsonObject();
        answer.addProperty("name", agent.name);
        answer.addProperty("img", agent.photo.isEmpty() ? "" : photoBaseUrl + agent.photo);
        answer.addProperty("modifieddate", agent.photoModified);
        return json(200, answer);
    }

    private Reply photo(String file) {
        for (Agent agent : agents.values()) {
            if (!agent.photo.isEmpty() && agent.photo.equals(file)) {
                try {
                    return new Reply(200, "image/png", Files.readAllBytes(photoDir.resolve(file)));
                } catch (IOException e) {
                    return json(404, result(0, "Photo file missing: " + file));
                }
            }
        }
        return json(404, result(0, "No such photo: " + file));
    }

    private Reply registrationCheck(String deviceUid, String agentId) {
        Agent agent = agents.get(agentId);
        JsonObject answer = new JsonObject();
        if (agent == null) {
            answer.addProperty("returncode", false);
            answer.addProperty("Description", "Unknown agent " + agentId);
            return json(404, answer);
        }
        boolean registered = agent.devices.contains(deviceUid);
        answer.addProperty("returncode", registered);
        answer.addProperty("Description", registered ? "Device is registered" : "Device is not registered");
        return json(200, answer);
    }

    private Reply blockDates() {
        JsonArray answer = new JsonArray();
        for (LocalDate date : blockDates) answer.add(date + "T00:00:00");
        return json(200, answer);
    }

    private Reply location(String path, String operatorId, JsonObject body) {
        if (!agents.containsKey(operatorId)) return json(404, result(0, "Unknown field operator " + operatorId));
        JsonObject record = record(path, operatorId);
        record.add("body", body);
        store("location", record);
        return json(200, result(1, "Location stored"));
    }

    // ---- endpoints with a token -----------------------------------------------------------

    private Reply codes(String type) {
        JsonElement list = codes.get(type.toLowerCase());
        if (list == null) return json(404, result(0, "Unknown code type " + type));
        return json(200, list.deepCopy());
    }

    private Reply schedules(String tokenAgent, String agentId, String day) throws Fail {
        LocalDate date = scheduleDate(tokenAgent, agentId, day);
        JsonArray answer = new JsonArray();
        for (Account account : accounts.values()) {
            if (account.agent.equals(agentId) && account.visitDate.equals(date)) {
                JsonObject item = account.data.deepCopy();
                item.addProperty("visitdate", account.visitDate + "T00:00:00");
                answer.add(item);
            }
        }
        return json(200, answer);
    }

    private Reply reschedule(String path, String tokenAgent, String agentId, String day, JsonObject body) throws Fail {
        LocalDate date = scheduleDate(tokenAgent, agentId, day);
        String reference = string(body, "moorcroftreference");
        Account account = reference == null ? null : accounts.get(reference);
        if (account == null) return json(404, result(0, "Unknown account " + reference));
        account.agent = agentId;
        account.visitDate = date;
        JsonObject record = record(path, tokenAgent);
        record.addProperty("reference", reference);
        record.addProperty("date", date.toString());
        record.add("body", body);
        store("reschedule", record);
        return json(200, result(1, "Visit for " + reference + " rescheduled to " + date));
    }

    private LocalDate scheduleDate(String tokenAgent, String agentId, String day) throws Fail {
        if (!agents.containsKey(agentId)) throw new Fail(404, "Unknown agent " + agentId);
        if (!agentId.equals(tokenAgent)) throw new Fail(403, "Token does not belong to agent " + agentId);
        try {
            return LocalDate.parse(day);
        } catch (DateTimeParseException e) {
            throw new Fail(400, "Bad date " + day + ", expected yyyy-MM-dd");
        }
    }

    private Reply customerPost(String path, String agentId, String reference, String kind, String contentType,
            byte[] body) throws Fail {
        Account account = accounts.get(reference);
        if (account == null) return json(404, result(0, "Unknown account " + reference));
        if (!account.agent.equals(agentId)) return json(403, result(0, "Account " + reference + " is not assigned to agent " + agentId));
        JsonObject record = record(path, agentId);
        record.addProperty("reference", reference);
        List<Part> parts = multipart(contentType, body);
        JsonObject fields;
        if (parts != null) {
            fields = textFields(parts);
            record.add("fields", fields);
            record.add("files", fileList(parts, saveFiles(parts)));
        } else {
            fields = jsonBody(body);
            record.add("body", fields);
        }
        if (kind.equals("customer")) {
            for (String field : UPDATABLE_FIELDS) {
                JsonElement value = fields.get(field);
                if (value != null && (value.isJsonPrimitive() || value.isJsonNull())) account.data.add(field, value);
            }
        }
        store(kind, record);
        return json(200, result(1, kind + " stored for " + reference));
    }

    private Reply audioNotify(String path, String agentId, JsonObject body) {
        JsonObject record = record(path, agentId);
        record.add("body", body);
        store("audionotify", record);
        JsonObject answer = new JsonObject();
        answer.addProperty("ReturnCode", "1");
        answer.addProperty("Description", "Audio notification stored");
        return json(200, answer);
    }

    private Reply audioFile(String path, String agentId, String operatorId, String reference, String contentType,
            byte[] body) throws Fail {
        if (!accounts.containsKey(reference)) return json(404, result(0, "Unknown account " + reference));
        List<Part> parts = multipart(contentType, body);
        if (parts == null || parts.stream().noneMatch(p -> p.fileName != null)) {
            return json(400, result(0, "Expected a multipart body with a file part"));
        }
        Map<Part, String> storedAs = saveFiles(parts);
        JsonObject record = record(path, agentId);
        record.addProperty("foid", operatorId);
        record.addProperty("reference", reference);
        record.add("fields", textFields(parts));
        record.add("files", fileList(parts, storedAs));
        store("audiofile", record);
        JsonObject answer = new JsonObject();
        answer.addProperty("ReturnCode", "1");
        answer.addProperty("Description", "Audio file stored");
        return json(200, answer);
    }

    /** Saves the file parts (an audio upload, a direct debit's signature); returns the names they got. */
    private Map<Part, String> saveFiles(List<Part> parts) {
        Map<Part, String> storedAs = new HashMap<>();
        for (Part part : parts) {
            if (part.fileName == null) continue;
            String name = part.fileName.replace('\\', '/');
            name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
            if (name.isEmpty() || name.startsWith(".")) name = "upload-" + System.nanoTime() + name;
            storedAs.put(part, name);
            try {
                Files.createDirectories(uploadDir);
                Files.write(uploadDir.resolve(name), part.data);
            } catch (IOException e) {
                System.err.println("stub-server: could not write upload " + name + ": " + e);
            }
        }
        return storedAs;
    }

    // ---- records --------------------------------------------------------------------------

    private JsonObject record(String path, String agentId) {
        JsonObject record = new JsonObject();
        record.addProperty("path", path.startsWith("/") ? path.substring(1) : path);
        record.addProperty("agent", agentId);
        record.addProperty("received", LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString());
        return record;
    }

    private void store(String kind, JsonObject record) {
        String line = "STORED " + kind + " " + GSON.toJson(record);
        System.out.println(line);
        try {
            Path parent = logFile.toAbsolutePath().getParent();
            if (parent != null) Files.createDirectories(parent);
            Files.writeString(logFile, line + System.lineSeparator(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            System.err.println("stub-server: could not write " + logFile + ": " + e);
        }
    }

    // ---- request bodies -------------------------------------------------------------------

    private static JsonObject jsonBody(byte[] body) throws Fail {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) throw new Fail(400, "Expected a JSON object body");
        try {
            JsonElement parsed = JsonParser.parseString(text);
            if (parsed.isJsonObject()) return parsed.getAsJsonObject();
        } catch (JsonParseException e) {
            // answered below
        }
        throw new Fail(400, "Expected a JSON object body");
    }

    /**
     * Splits a multipart/form-data body; null when the body is not multipart. The boundary comes
     * from the Content-Type, or from the body's first line when the header carries none.
     */
    private static List<Part> multipart(String contentType, byte[] body) {
        String boundary = null;
        if (contentType != null) {
            Matcher m = Pattern.compile("boundary=(?:\"([^\"]+)\"|([^;\\s]+))", Pattern.CASE_INSENSITIVE).matcher(contentType);
            if (m.find()) boundary = m.group(1) != null ? m.group(1) : m.group(2);
        }
        if (boundary == null) {
            int eol = indexOf(body, "\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
            if (body.length < 4 || body[0] != '-' || body[1] != '-' || eol <= 2) return null;
            boundary = new String(body, 2, eol - 2, StandardCharsets.ISO_8859_1);
        }
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
        if (pos < 0) return null;
        pos += delimiter.length - 2;
        List<Part> parts = new ArrayList<>();
        while (pos + 2 <= body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
            int headersStart = pos + 2;
            int headersEnd = indexOf(body, headerEnd, pos);
            if (headersEnd < 0) break;
            int next = indexOf(body, delimiter, headersEnd + 4);
            if (next < 0) break;
            Part part = new Part();
            String headers = headersEnd > headersStart
                    ? new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8) : "";
            for (String line : headers.split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon < 0) continue;
                String header = line.substring(0, colon).trim();
                String value = line.substring(colon + 1).trim();
                if (header.equalsIgnoreCase("Content-Type")) part.contentType = value;
                if (header.equalsIgnoreCase("Content-Disposition")) {
                    Matcher m = DISPOSITION_PARAM.matcher(value);
                    while (m.find()) {
                        String v = m.group(2) != null ? m.group(2) : m.group(3);
                        if (m.group(1).equalsIgnoreCase("name")) part.name = v;
                        else part.fileName = v;
                    }
                }
            }
            part.data = Arrays.copyOfRange(body, headersEnd + 4, next);
            parts.add(part);
            pos = next + delimiter.length;
        }
        return parts;
    }

    private static JsonObject textFields(List<Part> parts) {
        JsonObject fields = new JsonObject();
        for (Part part : parts) {
            if (part.fileName != null) continue;
            Charset charset = StandardCharsets.UTF_8;
            Matcher m = Pattern.compile("charset=\"?([^;\"\\s]+)", Pattern.CASE_INSENSITIVE)
                    .matcher(part.contentType == null ? "" : part.contentType);
            if (m.find()) {
                try {
                    charset = Charset.forName(m.group(1));
                } catch (RuntimeException e) {
                    // keep UTF-8
                }
            }
            fields.addProperty(part.name, new String(part.data, charset));
        }
        return fields;
    }

    private static JsonArray fileList(List<Part> parts, Map<Part, String> storedAs) {
        JsonArray files = new JsonArray();
        for (Part part : parts) {
            if (part.fileName == null) continue;
            JsonObject file = new JsonObject();
            file.addProperty("name", part.name);
            file.addProperty("filename", part.fileName);
            file.addProperty("contentType", part.contentType);
            file.addProperty("length", part.data.length);
            if (storedAs != null) file.addProperty("storedAs", storedAs.get(part));
            files.add(file);
        }
        return files;
    }

    // ---- small helpers --------------------------------------------------------------------

    private static String[] pathSegments(String rawPath) {
        List<String> segments = new ArrayList<>();
        for (String segment : rawPath.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8));
            }
        }
        return segments.toArray(new String[0]);
    }

    /** Literal parts match without regard to case; "*" matches any one segment. */
    private static boolean matches(String[] segments, String... pattern) {
        if (segments.length != pattern.length) return false;
        for (int i = 0; i < pattern.length; i++) {
            if (!pattern[i].equals("*") && !pattern[i].equalsIgnoreCase(segments[i])) return false;
        }
        return true;
    }

    private static Map<String, String> queryParameters(String rawQuery) {
        Map<String, String> parameters = new HashMap<>();
        if (rawQuery == null) return parameters;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                parameters.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return parameters;
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static JsonObject result(int returnCode, String description) {
        JsonObject object = new JsonObject();
        object.addProperty("ReturnCode", returnCode);
        object.addProperty("Description", description);
        return object;
    }

    private static Reply json(int status, JsonElement body) {
        return new Reply(status, JSON_TYPE, GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }
}
