/*
 * Stand-in for the app's backend (gateway.example, api-gw.example, service.example and the other
 * hosts the app names), which can't be had. A small HTTPS server on this machine's port 443 that
 * keeps the accounts and notices of stubs/data, issues and checks session keys, serves the
 * version file and what it points to, and stores and checks the uploads. A JVM setting maps the
 * hosts to 127.0.0.1 (see README).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import net.lingala.zip4j.core.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    public static final int EXPIRED = 460;

    private static StubServer running;

    public final File dataDir;
    public final File uploadDir;

    /** Accounts by member code: password, nick_name, app_cd. */
    public final Map<String, JSONObject> accounts = new ConcurrentHashMap<>();
    /** Session key to member code, for the keys this server issued and that are still valid. */
    public final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** Auth key to member code. */
    public final Map<String, String> authKeys = new ConcurrentHashMap<>();
    /** Registered push tokens by member code. */
    public final Map<String, List<String>> devices = new ConcurrentHashMap<>();
    /** Every handled request as "path TAG member", in order. */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    /** Return-notice choice by member code. */
    public final Map<String, String> returnNotify = new ConcurrentHashMap<>();
    /** The data part of each page submission it took, newest last. */
    public final List<JSONObject> submissions = Collections.synchronizedList(new ArrayList<JSONObject>());
    /** Stored uploads, newest last. */
    public final List<File> uploads = Collections.synchronizedList(new ArrayList<File>());
    /** Bodies served instead of a data file, by path; for a test to change what the server holds. */
    public final Map<String, String> replacedFiles = new ConcurrentHashMap<>();

    private final SecureRandom random = new SecureRandom();

    /**
     * Starts the server once per JVM, on the port in stub.port (443 by default), with the key
     * store in stub.keystore and the data in stub.data.
     */
    public static synchronized StubServer start() throws Exception {
        if (running == null) {
            running = new StubServer(new File(System.getProperty("stub.data", "stubs/data")),
                    new File(System.getProperty("stub.keystore", "target/stub/keystore.p12")),
                    Integer.parseInt(System.getProperty("stub.port", "443")));
        }
        return running;
    }

    public StubServer(File dataDir, File keyStoreFile, int port) throws Exception {
        this.dataDir = dataDir;
        this.uploadDir = new File(System.getProperty("stub.uploads", "target/stub/uploads"));
        uploadDir.mkdirs();
        loadAccounts();
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Makes the member's session keys and auth keys invalid, as when they expire on the real
     * server: the member has to log in again.
     */
    public void expireSessions(String memberCode) {
        sessions.values().removeIf(memberCode::equals);
        authKeys.values().removeIf(memberCode::equals);
    }

    private void loadAccounts() throws Exception {
        JSONObject data = new JSONObject(read(new File(dataDir, "accounts.json")));
        JSONArray list = data.getJSONArray("accounts");
        for (int i = 0; i < list.length(); i++) {
            JSONObject account = list.getJSONObject(i);
            accounts.put(account.getString("member_code"), account);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if ("GET".equals(exchange.getRequestMethod())) {
                get(exchange, path);
            } else if (path.startsWith("/camerabackend/")) {
                post(exchange, path.substring("/camerabackend/".length()).replaceAll("/+$", ""));
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private void get(HttpExchange exchange, String path) throws Exception {
        if (path.equals("/dortalio/camera/speaking/login")) {
            // Signs in to the speaking page: a valid session gets a redirect with a page cookie.
            Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
            String member = sessions.get(String.valueOf(query.get("session")));
            calls.add(path + " SPEAKING_LOGIN " + member);
            if (member == null) {
                send(exchange, EXPIRED, "text/plain", new byte[0]);
                return;
            }
            exchange.getResponseHeaders().add("Set-Cookie", "speaking_session=" + newKey() + "; Path=/");
            exchange.getResponseHeaders().add("Location", "/dortalio/camera/speaking/page?kadai_code=" + query.get("kadai_code"));
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
            exchange.sendResponseHeaders(302, -1);
            return;
        }
        calls.add("GET " + path);
        if (replacedFiles.containsKey(path)) {
            send(exchange, 200, "application/json; charset=UTF-8", replacedFiles.get(path).getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = path.replaceFirst("^/dortalio/camera/android/", "/").replaceFirst("^/dortalio/camera/speaking/page$", "/speaking/page.html");
        File file = new File(dataDir, name);
        if (name.contains("..") || !file.isFile()) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        String type = "text/plain; charset=UTF-8";
        if (name.startsWith("/faq/")) {
            // The app reads the FAQ as Shift_JIS.
            body = new String(body, StandardCharsets.UTF_8).getBytes(Charset.forName("Shift_JIS"));
            type = "text/csv; charset=Shift_JIS";
        } else if (name.endsWith(".json")) {
            type = "application/json; charset=UTF-8";
        } else if (name.endsWith(".html")) {
            type = "text/html; charset=UTF-8";
        }
        send(exchange, 200, type, body);
    }

    private void post(HttpExchange exchange, String service) throws Exception {
        byte[] body = readAll(exchange.getRequestBody());
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Map<String, String> fields = new HashMap<>();
        Map<String, byte[]> files = new HashMap<>();
        if (contentType.startsWith("multipart/form-data")) {
            parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9), fields, files);
        } else {
            fields.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
        }
        JSONObject data = fields.containsKey("data") ? new JSONObject(fields.get("data")) : new JSONObject();
        String tag = data.optString("TAG");
        calls.add(service + " " + tag + " " + data.optString("user_name"));
        if (service.equals("loginService")) {
            login(exchange, data);
            return;
        }
        String key = exchange.getRequestHeaders().getFirst("X-LOCAL-APP-HTTPS-KEY");
        if (key == null) {
            key = fields.get("session");
        }
        String member = key == null ? null : sessions.get(key);
        if (service.equals("updateSessionService")) {
            updateSession(exchange, data);
            return;
        }
        if (service.equals("checkSessionService")) {
            sendJson(exchange, member != null ? ok() : ok().put("result", "NG"));
            return;
        }
        if (member == null) {
            send(exchange, EXPIRED, "text/plain", new byte[0]);
            return;
        }
        JSONObject answer = ok();
        switch (service) {
            case "registDeviceService":
                devices.computeIfAbsent(member, m -> Collections.synchronizedList(new ArrayList<String>()))
                        .add(data.getString("token_id"));
                break;
            case "deleteDeviceService":
                List<String> tokens = devices.get(member);
                if (tokens != null) {
                    tokens.remove(data.optString("token_id"));
                }
                break;
            case "returnNotifyService":
                returnNotify.put(member, data.getString("return_notify_flg"));
                break;
            case "oneTimeIdService":
                String oneTimeId = newKey();
                answer.put("one_time_id", oneTimeId).put("room_url", "https://service.example/dortalio/room?one_time_id=" + oneTimeId);
                break;
            case "getAnswerErrorListService":
                answer.put("errors", notices(member));
                break;
            case "remotelogManagementService":
                if (!storeZip(files.get("logfile"), "log")) {
                    answer = refused("LOG0001");
                }
                break;
            case "answerReceptionServices/camera":
                if (!storeZip(files.get("imagefile"), "answer") || !data.has("tiff_data")) {
                    answer = refused("SUBMIT0001");
                } else {
                    submissions.add(data);
                }
                break;
            case "speakingReceptionServices/camera":
                if (storeZip(files.get("audiofile"), "speaking")) {
                    answer.put("speak_token", newKey());
                } else {
                    answer = refused("SPEAK0001");
                }
                break;
            default:
                send(exchange, 404, "text/plain", new byte[0]);
                return;
        }
        sendJson(exchange, answer);
    }

    private void login(HttpExchange exchange, JSONObject data) throws Exception {
        JSONObject account = accounts.get(data.optString("user_name"));
        if (account == null || !account.getString("password").equals(data.optString("password"))) {
            sendJson(exchange, refused("LOGIN0001"));
            return;
        }
        String member = account.getString("member_code");
        String authKey = newKey();
        authKeys.put(authKey, member);
        sendJson(exchange, ok().put("session_key", newSession(member)).put("auth_key", authKey)
                .put("identifier_app", "camera-" + member).put("nick_name", account.getString("nick_name"))
                .put("app_cd", account.getString("app_cd")));
    }

    private void updateSession(HttpExchange exchange, JSONObject data) throws Exception {
        String member = authKeys.get(data.optString("auth_key"));
        if (member == null || !member.equals(data.optString("user_name"))) {
            // An auth key this server does not know: the member has to log in again.
            sendJson(exchange, refused("UPDATE0001"));
            return;
        }
        sendJson(exchange, ok().put("session_key", newSession(member)));
    }

    private JSONArray notices(String member) throws Exception {
        JSONObject data = new JSONObject(read(new File(dataDir, "accounts.json")));
        JSONArray all = data.getJSONArray("notices");
        JSONArray mine = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject notice = all.getJSONObject(i);
            if (member.equals(notice.getString("member_code"))) {
                mine.put(new JSONObject().put("kadai_code", notice.getString("kadai_code"))
                        .put("content_error_code", notice.getString("content_error_code"))
                        .put("receipt_date", notice.getString("receipt_date")));
            }
        }
        return mine;
    }

    private boolean storeZip(byte[] content, String kind) throws IOException {
        if (content == null) {
            return false;
        }
        File file = new File(uploadDir, kind + "-" + System.nanoTime() + ".zip");
        Files.write(file.toPath(), content);
        try {
            if (!new ZipFile(file).isValidZipFile()) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        uploads.add(file);
        return true;
    }

    private String newSession(String member) {
        String key = newKey();
        sessions.put(key, member);
        return key;
    }

    private String newKey() {
        return UUID.nameUUIDFromBytes(random.generateSeed(16)).toString().replace("-", "");
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("result_code", "0").put("result", "OK");
    }

    private static JSONObject refused(String code) throws Exception {
        return new JSONObject().put("result_code", code).put("result", "NG");
    }

    private static void sendJson(HttpExchange exchange, JSONObject json) throws IOException {
        send(exchange, 200, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    static Map<String, String> parseForm(String form) throws IOException {
        Map<String, String> fields = new HashMap<>();
        if (form == null) {
            return fields;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }

    /**
     * Splits a multipart body at its boundary; text parts go to fields, parts with a file name
     * to files.
     */
    static void parseMultipart(byte[] body, String boundary, Map<String, String> fields, Map<String, byte[]> files) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headerStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headerStart);
            if (next < 0) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
            String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.ISO_8859_1);
            byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, next - 2);
            String name = attribute(headers, "name");
            String fileName = attribute(headers, "filename");
            if (fileName != null) {
                files.put(name, content);
            } else if (name != null) {
                fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
            start = next;
        }
    }

    private static String attribute(String headers, String attribute) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + attribute + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Runs the server until the process is stopped. */
    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stub server on https://127.0.0.1:" + System.getProperty("stub.port", "443"));
        Thread.currentThread().join();
    }
}
