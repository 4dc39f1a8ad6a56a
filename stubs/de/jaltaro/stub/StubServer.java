// Stands in for the app's server (cloud/storage/files/backup-server/updates .example, one HTTPS service, in-memory state):
// login+TOTP, sessions, items, chunked uploads, versions, downloads, sharing, invitations, notifications, admin, update feed.
package de.jaltaro.stub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.file.FileStore;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class StubServer {
    public record Account(String id, String email, String password, String totpSecret) {}
    public static final String SIGNUP_PASSWORD = "signup-pass-1";
    static final String UPDATES = "https://updates.example/android/", JSON = "application/json; charset=utf-8",
            CLEAR = "jaltaro_session=; Path=/; Max-Age=0";
    static final Set<String> PSEUDO_FS = Set.of("proc", "sysfs", "tmpfs", "devtmpfs", "devpts", "cgroup", "cgroup2", "mqueue",
            "securityfs", "debugfs", "tracefs", "pstore", "bpf", "configfs", "fusectl", "hugetlbfs", "autofs", "binfmt_misc",
            "nsfs", "ramfs", "efivarfs", "rpc_pipefs", "squashfs");
    static final SecureRandom RANDOM = new SecureRandom();
    // JVM-wide registry: Robolectric loads this class once per sandbox, so a server started by another loader is found here.
    static final Logger HOOK = Logger.getLogger("de.jaltaro.stub.StubServer");
    private static StubServer running;

    static final class Fail extends RuntimeException {
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }
    record Res(int status, byte[] body, String type, String cookie) {}
    record Content(JSONObject name, JSONObject meta, List<byte[]> chunks, long size, long updatedAt) {}
    record Version(String id, Content c) {}
    static final class User {
        final String id = uuid(); String key, email, password, name, role, totp, status; long quota, createdAt;
        JSONObject vault, identity; final List<JSONObject> notes = new ArrayList<>();
    }
    static final class Item {
        final String id = uuid(), owner, kind; String parent, trash; boolean favorite; Content c;
        final List<Version> versions = new ArrayList<>();
        Item(String owner, String parent, String kind, Content c) { this.owner = owner; this.parent = parent; this.kind = kind; this.c = c; }
    }
    static final class Upload { final String id = uuid(); String owner, parent, replace, share; JSONObject name, meta; long size; byte[][] chunks; }
    static final class Share {
        final String id = uuid(); final long createdAt = now(); String owner, itemId, permission, token; Long expiresAt;
        JSONObject manifest; final List<String> itemIds = new ArrayList<>();
        final Map<String, JSONObject> recipients = new LinkedHashMap<>(); final List<Item> files = new ArrayList<>();
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> sessions = new HashMap<>();
    final Map<String, Item> items = new LinkedHashMap<>();
    final Map<String, Upload> uploads = new HashMap<>();
    final Map<String, Share> shares = new LinkedHashMap<>();
    final Set<String> invitations = new LinkedHashSet<>();
    final List<String> outbox = new ArrayList<>();
    final Map<String, byte[]> apks = new HashMap<>();
    String feed;
    private final HttpsServer http;
    private final ExecutorService pool;
    private final Handler closer;

    /** Starts the stand-in with the seeded state; one still running is ended first. */
    public static synchronized StubServer start() {
        for (Handler h : HOOK.getHandlers()) { HOOK.removeHandler(h); h.close(); }
        try { running = new StubServer(); } catch (Exception e) { throw new IllegalStateException("Stub-Server startet nicht: " + e, e); }
        HOOK.addHandler(running.closer);
        return running;
    }

    public void stop() {
        HOOK.removeHandler(closer);
        closer.close();
        synchronized (StubServer.class) { if (running == this) running = null; }
    }

    private StubServer() throws Exception {
        JSONArray seed = new JSONObject(new String(seed(), UTF_8)).getJSONArray("accounts");
        for (int n = 0; n < seed.length(); n++) {
            JSONObject a = seed.getJSONObject(n);
            User u = add(a.getString("email"), a.getString("password"), a.getString("displayName"), a.getString("role"),
                    a.getLong("quotaBytes"), a.optString("status", "active"), a.optLong("createdAt", now()));
            u.key = a.optString("key");
            u.totp = a.has("totpSecret") ? a.getString("totpSecret") : null;
        }
        publishUpdate(2026110104, "0.9.12", UPDATES + "dateihafen-2026110104.apk", new byte[0]);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; });
        http = HttpsServer.create(new InetSocketAddress(System.getProperty("stub.address", "127.0.0.1"), 443), 64);
        http.setHttpsConfigurator(new HttpsConfigurator(ssl()));
        http.createContext("/", this::exchange);
        http.setExecutor(pool);
        http.start();
        closer = new Handler() {
            boolean closed;
            @Override public void publish(LogRecord r) {}
            @Override public void flush() {}
            @Override public synchronized void close() { if (!closed) { closed = true; http.stop(0); pool.shutdownNow(); } }
        };
    }

    private static byte[] seed() throws IOException {
        Path file = Path.of("stubs/seed.json");
        if (Files.exists(file)) return Files.readAllBytes(file);
        try (InputStream in = StubServer.class.getResourceAsStream("/seed.json")) {
            if (in == null) throw new IOException("seed.json fehlt (weder stubs/seed.json noch im Klassenpfad)");
            return in.readAllBytes();
        }
    }

    private static SSLContext ssl() throws Exception {
        char[] pw = System.getProperty("stub.keystore.password", "changeit").toCharArray();
        KeyStore all = KeyStore.getInstance(new File(System.getProperty("stub.keystore", "target/stub-server.jks")), pw);
        KeyStore one = KeyStore.getInstance("PKCS12");
        one.load(null, null);
        for (String alias : Collections.list(all.aliases()))
            if (all.isKeyEntry(alias)) { one.setKeyEntry("stub", all.getKey(alias, pw), pw, all.getCertificateChain(alias)); break; }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(one, pw);
        SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
        ctx.init(kmf.getKeyManagers(), null, null);
        // Robolectric installs Conscrypt as first provider; JSSE's curve table then fails to initialise (ECFieldF2m)
        // for the whole JVM, so JSSE's static state is set up once with Conscrypt briefly removed.
        List<Provider> providers = Arrays.asList(Security.getProviders());
        Provider conscrypt = Security.getProvider("Conscrypt");
        if (conscrypt != null) Security.removeProvider("Conscrypt");
        try { ctx.createSSLEngine(); } finally { if (conscrypt != null) Security.insertProviderAt(conscrypt, providers.indexOf(conscrypt) + 1); }
        return ctx;
    }

    // ---- Java API for tests and the launcher (same state as the HTTP side) ----

    public synchronized Account account(String seedKey) {
        User u = users.values().stream().filter(x -> seedKey.equals(x.key)).findFirst().orElseThrow();
        return new Account(u.id, u.email, u.password, u.totp);
    }

    public synchronized String addPendingSignup(String email, String displayName) {
        try { return add(email, SIGNUP_PASSWORD, displayName, "member", 5L << 30, "pending", now()).id; }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    public synchronized void markFavorite(String itemId) {
        Item i = items.get(itemId);
        if (i == null) throw new IllegalArgumentException("Unbekanntes Element " + itemId);
        i.favorite = true;
    }

    public synchronized void publishUpdate(int versionCode, String versionName, String apkUrl, byte[] apk) {
        if (apkUrl.startsWith(UPDATES)) apks.put(apkUrl.substring(UPDATES.length()), apk.clone());
        feed = o("versionCode", versionCode, "versionName", versionName, "apkUrl", apkUrl, "sha256", hex(sha256(apk)),
                "notes", "Dateihafen " + versionName).toString();
    }

    public synchronized void publishFeed(String rawJson) { feed = rawJson; }

    /** RFC 6238 code (HMAC-SHA1, 6 digits, 30 s step); the server checks against System.currentTimeMillis() / 1000. */
    public static String totp(String base32Secret, long epochSeconds) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(base32(base32Secret), "HmacSHA1"));
            byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(Math.floorDiv(epochSeconds, 30)).array());
            int o = h[h.length - 1] & 15;
            int bin = (h[o] & 0x7f) << 24 | (h[o + 1] & 255) << 16 | (h[o + 2] & 255) << 8 | h[o + 3] & 255;
            return String.format(Locale.ROOT, "%06d", bin % 1_000_000);
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    // ---- HTTP ----

    static final class Req {
        final String method, path, token; final Map<String, String> query = new HashMap<>(); final byte[] body; final Headers headers;
        String[] p;
        Req(HttpExchange ex, byte[] body) {
            headers = ex.getRequestHeaders();
            String override = headers.getFirst("X-HTTP-Method-Override"); // the JDK's HttpURLConnection cannot send PATCH
            method = ex.getRequestMethod().equals("POST") && override != null ? override.toUpperCase(Locale.ROOT) : ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            this.body = body;
            String raw = ex.getRequestURI().getRawQuery();
            for (String kv : raw == null ? new String[0] : raw.split("&")) {
                String[] pair = kv.split("=", 2);
                if (pair.length == 2 && !pair[1].isEmpty()) query.put(URLDecoder.decode(pair[0], UTF_8), URLDecoder.decode(pair[1], UTF_8));
            }
            String tok = null;
            for (String h : headers.getOrDefault("Cookie", List.of()))
                for (String part : h.split(";")) if (part.trim().startsWith("jaltaro_session=")) tok = part.trim().substring(16);
            token = tok;
        }
        boolean is(String m, String pattern) {
            String[] want = pattern.split("/"), have = path.split("/");
            if (!method.equals(m) || want.length != have.length) return false;
            List<String> caps = new ArrayList<>();
            for (int n = 0; n < want.length; n++)
                if (want[n].equals("*")) caps.add(have[n]); else if (!want[n].equals(have[n])) return false;
            p = caps.toArray(new String[0]);
            return true;
        }
        JSONObject json() throws JSONException { return body.length == 0 ? new JSONObject() : new JSONObject(new String(body, UTF_8)); }
        String header(String name) { return headers.getFirst(name); }
    }

    private void exchange(HttpExchange ex) {
        Res r;
        try {
            Req q = new Req(ex, ex.getRequestBody().readAllBytes());
            synchronized (this) { r = route(q); }
        } catch (Fail f) {
            r = new Res(f.status, bytes(o("error", f.getMessage())), JSON, null);
        } catch (JSONException | NumberFormatException e) {
            r = new Res(400, bytes(o("error", "Ungültige Anfrage.")), JSON, null);
        } catch (Exception e) {
            e.printStackTrace();
            r = new Res(500, bytes(o("error", "Interner Serverfehler.")), JSON, null);
        }
        try {
            ex.getResponseHeaders().set("Content-Type", r.type);
            ex.getResponseHeaders().set("Cache-Control", "no-store");
            if (r.cookie != null) ex.getResponseHeaders().add("Set-Cookie", r.cookie);
            ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
            if (r.body.length > 0) ex.getResponseBody().write(r.body);
        } catch (IOException ignored) {
        } finally { ex.close(); }
    }

    private Res route(Req q) throws Exception {
        if (!q.method.equals("GET") && !"1".equals(q.header("X-JaltaRo-Request"))) throw new Fail(403, "Anfrage ohne Sicherheitsmerkmal abgelehnt.");
        if (q.is("GET", "/api/v1/health")) return ok(o("ok", true));
        if (q.is("GET", "/android/version.json")) return new Res(200, feed.getBytes(UTF_8), JSON, null);
        if (q.is("GET", "/android/*") && q.p[0].endsWith(".apk")) {
            byte[] apk = apks.get(q.p[0]);
            if (apk == null) throw new Fail(404, "Update nicht gefunden.");
            return new Res(200, apk, "application/vnd.android.package-archive", null);
        }
        if (q.is("POST", "/api/v1/auth/login")) return login(q.json());
        User u = users.get(sessions.get(q.token));
        if (u == null || !u.status.equals("active")) {
            if (q.token != null) sessions.remove(q.token);
            throw new Fail(401, "Bitte erneut anmelden.");
        }
        if (q.is("GET", "/api/v1/me")) return ok(session(u));
        if (q.is("POST", "/api/v1/auth/logout")) { sessions.remove(q.token); return new Res(200, bytes(o("ok", true)), JSON, CLEAR); }
        if (q.is("GET", "/api/v1/items")) return ok(o("items", list(u, q.query.get("view"), q.query.get("parentId"))));
        if (q.is("POST", "/api/v1/folders")) {
            JSONObject b = q.json();
            Item f = add(new Item(u.id, folder(u, str(b, "parentId")), "folder",
                    new Content(b.getJSONObject("encryptedName"), b.getJSONObject("encryptedMetadata"), List.of(), 0, now())));
            return json(201, o("item", itemJson(f)));
        }
        if (q.is("POST", "/api/v1/items/*/trash")) {
            Item i = own(u, q.p[0], null);
            if (i.trash == null) { String batch = uuid(); for (Item x : subtree(i)) if (x.trash == null) x.trash = batch; }
            return ok(o("item", itemJson(i)));
        }
        if (q.is("POST", "/api/v1/items/*/restore")) {
            Item i = own(u, q.p[0], null);
            if (i.trash != null) {
                String batch = i.trash;
                for (Item x : subtree(i)) if (batch.equals(x.trash)) x.trash = null;
                if (i.parent != null && items.get(i.parent).trash != null) i.parent = null; // its folder is still in the trash
            }
            return ok(o("item", itemJson(i)));
        }
        if (q.is("GET", "/api/v1/items/*/versions")) {
            List<Version> vs = new ArrayList<>(own(u, q.p[0], "file").versions);
            Collections.reverse(vs);
            vs.sort(Comparator.comparingLong((Version v) -> v.c.updatedAt).reversed());
            return ok(o("versions", arr(vs.stream().map(v -> o("id", v.id, "createdAt", v.c.updatedAt, "totalSize", v.c.size)))));
        }
        if (q.is("POST", "/api/v1/items/*/versions/*/restore")) {
            Item i = own(u, q.p[0], "file");
            Version v = i.versions.stream().filter(x -> x.id.equals(q.p[1])).findFirst().orElseThrow(() -> new Fail(404, "Version nicht gefunden."));
            i.versions.remove(v);
            i.versions.add(new Version(uuid(), i.c));
            i.c = new Content(v.c.name, v.c.meta, v.c.chunks, v.c.size, now());
            return ok(o("item", itemJson(i)));
        }
        if (q.is("POST", "/api/v1/uploads")) return upload(u, q.json(), null);
        if (q.is("PUT", "/api/v1/uploads/*/chunks/*")) return chunk(pending(u, null, q.p[0]), q);
        if (q.is("POST", "/api/v1/uploads/*/complete")) return complete(u, pending(u, null, q.p[0]));
        if (q.is("GET", "/api/v1/files/*/manifest")) {
            Item i = own(u, q.p[0], "file");
            return ok(o("item", itemJson(i), "chunks", arr(IntStream.range(0, i.c.chunks.size())
                    .mapToObj(n -> o("index", n, "sha256", hex(sha256(i.c.chunks.get(n))))))));
        }
        if (q.is("GET", "/api/v1/files/*/chunks/*")) return chunkOf(own(u, q.p[0], "file"), q.p[1]);
        if (q.is("GET", "/api/v1/account/sharing-identity")) return ok(o("identity", u.identity));
        if (q.is("PUT", "/api/v1/account/sharing-identity")) {
            JSONObject b = q.json();
            u.identity = o("publicKey", b.getJSONObject("publicKey"), "privateEnvelope", b.getJSONObject("privateEnvelope"));
            return ok(o("identity", u.identity));
        }
        if (q.is("GET", "/api/v1/share-directory"))
            return ok(o("users", arr(users.values().stream().filter(x -> x != u && x.status.equals("active")).map(x -> {
                JSONObject key = x.identity == null ? null : x.identity.optJSONObject("publicKey");
                return o("id", x.id, "email", x.email, "displayName", x.name, "role", x.role, "publicKey", key, "ready", key != null);
            }))));
        if (q.is("POST", "/api/v1/internal-shares")) {
            JSONObject b = q.json();
            Share s = share(u, b);
            JSONArray rs = b.getJSONArray("recipients");
            for (int n = 0; n < rs.length(); n++) {
                User x = users.get(rs.getJSONObject(n).getString("userId"));
                if (x == null || x == u || !x.status.equals("active")) throw new Fail(400, "Empfänger nicht gefunden.");
                s.recipients.put(x.id, rs.getJSONObject(n).getJSONObject("sealedSecret"));
            }
            if (s.recipients.isEmpty()) throw new Fail(400, "Bitte mindestens einen Empfänger auswählen.");
            shares.put(s.id, s);
            for (String id : s.recipients.keySet()) notify(users.get(id), u.name + " hat einen Ordner mit dir geteilt.");
            return json(201, o("share", o("id", s.id)));
        }
        if (q.is("GET", "/api/v1/internal-shares"))
            return ok(o("shares", arr(shares.values().stream().filter(s -> s.recipients.containsKey(u.id) && live(s)).map(s -> o(
                    "id", s.id, "owner", o("displayName", users.get(s.owner).name, "email", users.get(s.owner).email),
                    "permission", s.permission, "encryptedManifest", s.manifest, "sealedSecret", s.recipients.get(u.id),
                    "files", arr(s.files.stream().map(f -> o("id", f.id, "encryptedName", f.c.name, "encryptedMetadata", f.c.meta,
                            "totalSize", f.c.size, "chunkCount", f.c.chunks.size(), "createdAt", f.c.updatedAt))),
                    "createdAt", s.createdAt, "expiresAt", s.expiresAt)))));
        if (q.is("GET", "/api/v1/internal-shares/*/files/*/chunks/*")) {
            Share s = received(u, q.p[0]);
            Item f = s.itemIds.contains(q.p[1]) ? items.get(q.p[1]) : s.files.stream().filter(x -> x.id.equals(q.p[1])).findFirst().orElse(null);
            if (f == null) throw new Fail(404, "Datei nicht gefunden.");
            return chunkOf(f, q.p[2]);
        }
        if (q.is("POST", "/api/v1/internal-shares/*/uploads")) return upload(u, q.json(), uploadable(received(u, q.p[0])));
        if (q.is("PUT", "/api/v1/internal-shares/*/uploads/*/chunks/*")) return chunk(pending(u, q.p[0], q.p[1]), q);
        if (q.is("POST", "/api/v1/internal-shares/*/uploads/*/complete")) return complete(u, pending(u, q.p[0], q.p[1]));
        if (q.is("GET", "/api/v1/shares")) return ok(o("shares", arr(shares.values().stream().filter(s -> s.owner.equals(u.id)).map(this::ownedJson))));
        if (q.is("PATCH", "/api/v1/shares/*")) {
            Share s = mine(u, q.p[0]);
            JSONObject b = q.json();
            s.permission = permission(b.optString("permission", s.permission));
            if (b.optBoolean("unlimited")) s.expiresAt = null;
            return ok(o("share", ownedJson(s)));
        }
        if (q.is("DELETE", "/api/v1/shares/*")) {
            Share s = shares.remove(mine(u, q.p[0]).id);
            for (String id : s.recipients.keySet()) notify(users.get(id), u.name + " hat die Freigabe beendet.");
            return ok(o("ok", true));
        }
        if (q.is("DELETE", "/api/v1/shares/*/recipients/*")) {
            if (mine(u, q.p[0]).recipients.remove(q.p[1]) == null) throw new Fail(404, "Empfänger nicht gefunden.");
            return ok(o("ok", true));
        }
        if (q.is("POST", "/api/v1/share-invitations")) {
            Share s = share(u, q.json());
            s.token = token();
            shares.put(s.id, s);
            return json(201, o("shareId", s.id, "accessToken", s.token));
        }
        if (q.is("POST", "/api/v1/share-invitations/*/accept")) {
            JSONObject b = q.json(), sealed = b.getJSONObject("sealedSecret");
            Share s = shares.get(q.p[0]);
            if (s == null || s.token == null || !live(s) || !MessageDigest.isEqual(s.token.getBytes(UTF_8), b.optString("accessToken").getBytes(UTF_8)))
                throw new Fail(403, "Die Einladung ist ungültig oder abgelaufen.");
            if (s.owner.equals(u.id)) throw new Fail(400, "Das ist deine eigene Freigabe.");
            s.token = null;
            s.recipients.put(u.id, sealed);
            notify(users.get(s.owner), u.name + " hat deine Einladung angenommen.");
            return ok(o("share", o("id", s.id)));
        }
        if (q.is("GET", "/api/v1/notifications")) {
            List<JSONObject> list = new ArrayList<>(u.notes);
            Collections.reverse(list);
            return ok(o("unread", list.stream().filter(n -> !n.optBoolean("read")).count(), "notifications", arr(list.stream())));
        }
        if (q.is("POST", "/api/v1/notifications/read")) { for (JSONObject n : u.notes) n.put("read", true); return ok(o("ok", true)); }
        if (!q.path.startsWith("/api/v1/admin/") && !q.path.equals("/api/v1/invitations")) throw new Fail(404, "Nicht gefunden.");
        if (!u.role.equals("owner") && !u.role.equals("admin")) throw new Fail(403, "Dafür fehlen dir die Administratorrechte.");
        if (q.is("GET", "/api/v1/admin/users"))
            return ok(o("users", arr(users.values().stream().filter(x -> x.status.equals("active") || x.status.equals("blocked")).map(this::adminJson))));
        if (q.is("PATCH", "/api/v1/admin/users/*")) return ok(o("user", adminJson(patchUser(member(q.p[0]), q.json()))));
        if (q.is("POST", "/api/v1/admin/users/*/sessions/revoke")) {
            String id = member(q.p[0]).id;
            sessions.values().removeIf(id::equals);
            return ok(o("ok", true));
        }
        if (q.is("POST", "/api/v1/invitations")) {
            String abc = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789", code;
            do { StringBuilder sb = new StringBuilder(); for (int n = 0; n < 9; n++) sb.append(n == 4 ? '-' : abc.charAt(RANDOM.nextInt(abc.length()))); code = sb.toString(); }
            while (!invitations.add(code));
            return ok(o("code", code));
        }
        if (q.is("GET", "/api/v1/admin/overview"))
            return ok(o("disks", disks(), "pending", arr(users.values().stream().filter(x -> x.status.equals("pending"))
                    .sorted(Comparator.comparingLong(x -> x.createdAt)).map(x -> o("id", x.id, "displayName", x.name, "email", x.email, "createdAt", x.createdAt))),
                    "mail", o("queued", outbox.size(), "failed", 0)));
        if (q.is("POST", "/api/v1/admin/users/*/*") && (q.p[1].equals("approve") || q.p[1].equals("reject"))) {
            User x = users.get(q.p[0]);
            if (x == null || !x.status.equals("pending")) throw new Fail(404, "Keine offene Beta-Anfrage gefunden.");
            boolean yes = q.p[1].equals("approve");
            x.status = yes ? "active" : "rejected";
            outbox.add(x.email + ": " + (yes ? "Dein Dateihafen-Zugang ist freigeschaltet." : "Deine Beta-Anfrage wurde abgelehnt."));
            return ok(o("ok", true));
        }
        throw new Fail(404, "Nicht gefunden.");
    }

    private Res login(JSONObject b) {
        User u = byEmail(b.optString("email").trim());
        if (u == null || !MessageDigest.isEqual(u.password.getBytes(UTF_8), b.optString("password").getBytes(UTF_8)))
            throw new Fail(401, "E-Mail oder Passwort ist falsch.");
        if (u.status.equals("pending")) throw new Fail(403, "Dein Konto wartet noch auf Freigabe.");
        if (u.status.equals("rejected")) throw new Fail(403, "Deine Beta-Anfrage wurde abgelehnt.");
        if (u.status.equals("blocked")) throw new Fail(403, "Dein Konto ist gesperrt.");
        if (u.totp != null) {
            String code = b.optString("totpCode").trim();
            if (code.isEmpty()) return json(202, o("totpRequired", true));
            long t = now() / 1000;
            if (!code.equals(totp(u.totp, t - 30)) && !code.equals(totp(u.totp, t)) && !code.equals(totp(u.totp, t + 30)))
                throw new Fail(401, "Der Bestätigungscode ist ungültig.");
        }
        String tok = token();
        sessions.put(tok, u.id);
        return new Res(200, bytes(session(u)), JSON, "jaltaro_session=" + tok + "; Path=/; HttpOnly; Secure");
    }

    private JSONArray list(User u, String view, String parent) {
        if (view != null && !Set.of("favorites", "recent", "trash").contains(view)) throw new Fail(400, "Unbekannte Ansicht.");
        if (parent != null) own(u, parent, "folder");
        boolean trash = "trash".equals(view);
        Stream<Item> s = items.values().stream().filter(i -> i.owner.equals(u.id) && (i.trash != null) == trash);
        if (parent != null || view == null) s = s.filter(i -> Objects.equals(i.parent, parent));
        else if (trash) s = s.filter(i -> i.parent == null || items.get(i.parent).trash == null); // tops of trashed subtrees
        else if (view.equals("favorites")) s = s.filter(i -> i.favorite);
        else s = s.filter(i -> i.kind.equals("file")).sorted(Comparator.comparingLong((Item i) -> i.c.updatedAt).reversed()).limit(50);
        return arr(s.map(this::itemJson));
    }

    private Res upload(User u, JSONObject b, Share s) throws JSONException {
        Upload up = new Upload();
        up.owner = u.id;
        up.share = s == null ? null : s.id;
        up.name = b.getJSONObject("encryptedName");
        up.meta = b.getJSONObject("encryptedMetadata");
        up.size = b.getLong("totalSize");
        long chunkSize = b.getLong("chunkSize");
        int count = b.getInt("chunkCount");
        if (up.size < 0 || chunkSize < 1 || count != Math.max(1, (up.size + chunkSize - 1) / chunkSize)) throw new Fail(400, "Ungültige Uploadangaben.");
        up.chunks = new byte[count][];
        if (s == null) {
            up.parent = folder(u, str(b, "parentId"));
            up.replace = str(b, "replaceItemId");
            long freed = up.replace == null ? 0 : own(u, up.replace, "file").c.size;
            if (used(u) - freed + up.size > u.quota) throw new Fail(507, "Dein Speicherplatz reicht nicht aus.");
        }
        uploads.put(up.id, up);
        return json(201, o("uploadId", up.id));
    }

    private Res chunk(Upload up, Req q) {
        int n = Integer.parseInt(q.p[q.p.length - 1]);
        if (n < 0 || n >= up.chunks.length) throw new Fail(400, "Ungültiger Blockindex.");
        if (!hex(sha256(q.body)).equalsIgnoreCase(String.valueOf(q.header("X-Chunk-SHA256")))) throw new Fail(400, "Prüfsumme stimmt nicht.");
        up.chunks[n] = q.body;
        return ok(o("index", n, "received", q.body.length));
    }

    private Res complete(User u, Upload up) {
        if (Arrays.asList(up.chunks).contains(null)) throw new Fail(400, "Es fehlen noch Dateiblöcke.");
        uploads.remove(up.id);
        Content c = new Content(up.name, up.meta, List.of(up.chunks), up.size, now());
        if (up.share != null) {
            Share s = shares.get(up.share);
            Item f = new Item(u.id, null, "file", c); // encrypted under the share key, so it lives in the share only
            s.files.add(f);
            notify(users.get(s.owner), u.name + " hat eine Datei in deine Freigabe hochgeladen.");
            return ok(o("file", o("id", f.id, "totalSize", c.size, "chunkCount", c.chunks.size(), "createdAt", c.updatedAt)));
        }
        if (up.replace == null) return ok(o("item", itemJson(add(new Item(u.id, up.parent, "file", c)))));
        Item i = own(u, up.replace, "file");
        i.versions.add(new Version(uuid(), i.c));
        i.c = c;
        return ok(o("item", itemJson(i)));
    }

    private Upload pending(User u, String shareId, String uploadId) {
        Upload up = uploads.get(uploadId);
        if (up == null || !up.owner.equals(u.id) || !Objects.equals(up.share, shareId)) throw new Fail(404, "Upload nicht gefunden.");
        if (shareId != null) uploadable(received(u, shareId));
        return up;
    }

    private Res chunkOf(Item i, String index) {
        int n = Integer.parseInt(index);
        if (n < 0 || n >= i.c.chunks.size()) throw new Fail(404, "Dateiblock nicht gefunden.");
        return new Res(200, i.c.chunks.get(n), "application/octet-stream", null);
    }

    private Share share(User u, JSONObject b) throws JSONException {
        Share s = new Share();
        s.owner = u.id;
        s.itemId = own(u, b.getString("itemId"), null).id;
        JSONArray ids = b.optJSONArray("itemIds");
        for (int n = 0; ids != null && n < ids.length(); n++) s.itemIds.add(own(u, ids.getString(n), "file").id);
        s.manifest = b.getJSONObject("encryptedManifest");
        b.getJSONObject("ownerSecret");
        s.permission = permission(b.optString("permission", "read"));
        int days = b.optInt("expiresInDays", 0);
        s.expiresAt = days > 0 ? s.createdAt + days * 86_400_000L : null;
        return s;
    }

    private Share received(User u, String id) {
        Share s = shares.get(id);
        if (s == null || !s.recipients.containsKey(u.id) || !live(s)) throw new Fail(404, "Freigabe nicht gefunden.");
        return s;
    }

    private Share mine(User u, String id) {
        Share s = shares.get(id);
        if (s == null || !s.owner.equals(u.id)) throw new Fail(404, "Freigabe nicht gefunden.");
        return s;
    }

    private static Share uploadable(Share s) {
        if (!s.permission.equals("upload")) throw new Fail(403, "Diese Freigabe erlaubt keine Uploads.");
        return s;
    }

    private static boolean live(Share s) { return s.expiresAt == null || s.expiresAt > now(); }

    private static String permission(String p) {
        if (!p.equals("read") && !p.equals("upload")) throw new Fail(400, "Ungültige Berechtigung.");
        return p;
    }

    private User patchUser(User x, JSONObject b) {
        if (x.role.equals("owner")) throw new Fail(403, "Das Konto des Eigentümers kann nicht geändert werden.");
        String email = b.optString("email", x.email).trim(), name = b.optString("displayName", x.name).trim(), role = b.optString("role", x.role);
        long quota = b.optLong("quotaBytes", x.quota);
        if (!email.matches("[^@\\s]+@[^@\\s]+")) throw new Fail(400, "Bitte eine gültige E-Mail-Adresse angeben.");
        if (byEmail(email) != null && byEmail(email) != x) throw new Fail(409, "Diese E-Mail-Adresse wird bereits verwendet.");
        if (name.isEmpty()) throw new Fail(400, "Bitte einen Namen angeben.");
        if (!role.equals("admin") && !role.equals("member")) throw new Fail(400, "Ungültige Rolle.");
        if (quota < 0) throw new Fail(400, "Ungültiges Speicherkontingent.");
        x.email = email; x.name = name; x.role = role; x.quota = quota;
        x.status = b.optBoolean("active", x.status.equals("active")) ? "active" : "blocked";
        if (x.status.equals("blocked")) sessions.values().removeIf(x.id::equals);
        return x;
    }

    private User member(String id) {
        User x = users.get(id);
        if (x == null || !(x.status.equals("active") || x.status.equals("blocked"))) throw new Fail(404, "Benutzer nicht gefunden.");
        return x;
    }

    private JSONArray disks() {
        FileStore active = null;
        try { active = Files.getFileStore(Path.of("").toAbsolutePath()); } catch (IOException ignored) {}
        List<FileStore> stores = new ArrayList<>();
        if (active != null) stores.add(active);
        FileSystems.getDefault().getFileStores().forEach(stores::add);
        JSONArray out = new JSONArray();
        Set<String> seen = new HashSet<>();
        for (FileStore fs : stores) {
            if (fs != active && PSEUDO_FS.contains(fs.type())) continue;
            long total, usable, free;
            try { total = fs.getTotalSpace(); usable = fs.getUsableSpace(); free = fs.getUnallocatedSpace(); }
            catch (IOException e) { total = -1; usable = free = 0; }
            if (total == 0 || !seen.add(fs.name() + "|" + total)) continue; // bind mounts repeat a device
            String d = fs.toString(), drive = d.endsWith(")") && d.contains(" (") ? d.substring(0, d.lastIndexOf(" (")) : d;
            long reserve = Math.max(0, total / 20);
            out.put(o("drive", drive, "active", fs == active, "level", total < 0 ? "unknown" : usable < total / 10 ? "low" : "ok",
                    "freeBytes", usable, "totalBytes", Math.max(0, total), "usedBytes", Math.max(0, total - free),
                    "availableForUploadsBytes", Math.max(0, usable - reserve), "reserveBytes", reserve));
        }
        return out;
    }

    // ---- state helpers ----

    private User add(String email, String password, String name, String role, long quota, String status, long createdAt) throws Exception {
        if (byEmail(email) != null) throw new IllegalArgumentException("E-Mail bereits vergeben: " + email);
        User u = new User();
        u.email = email; u.password = password; u.name = name; u.role = role; u.quota = quota; u.status = status; u.createdAt = createdAt;
        u.vault = vault(password);
        users.put(u.id, u);
        return u;
    }

    private Item add(Item i) { items.put(i.id, i); return i; }

    private User byEmail(String email) { return users.values().stream().filter(x -> x.email.equalsIgnoreCase(email)).findFirst().orElse(null); }

    private Item own(User u, String id, String kind) {
        Item i = items.get(id);
        if (i == null || !i.owner.equals(u.id) || kind != null && !kind.equals(i.kind))
            throw new Fail(404, "folder".equals(kind) ? "Ordner nicht gefunden." : "Eintrag nicht gefunden.");
        return i;
    }

    private String folder(User u, String id) {
        if (id != null && own(u, id, "folder").trash != null) throw new Fail(404, "Ordner nicht gefunden.");
        return id;
    }

    private List<Item> subtree(Item root) {
        List<Item> out = new ArrayList<>(List.of(root));
        for (int n = 0; n < out.size(); n++) { String id = out.get(n).id; items.values().stream().filter(x -> id.equals(x.parent)).forEach(out::add); }
        return out;
    }

    private long used(User u) { return items.values().stream().filter(i -> i.owner.equals(u.id) && i.kind.equals("file")).mapToLong(i -> i.c.size).sum(); }

    private void notify(User u, String text) { u.notes.add(o("id", uuid(), "text", text, "createdAt", now(), "read", false)); }

    private JSONObject session(User u) {
        return o("user", o("id", u.id, "email", u.email, "displayName", u.name, "role", u.role, "quotaBytes", u.quota, "twoFactorEnabled", u.totp != null),
                "vaultEnvelope", u.vault, "storage", o("usedBytes", used(u), "quotaBytes", u.quota));
    }

    private JSONObject itemJson(Item i) {
        return o("id", i.id, "parentId", i.parent, "kind", i.kind, "encryptedName", i.c.name, "encryptedMetadata", i.c.meta,
                "totalSize", i.c.size, "favorite", i.favorite, "updatedAt", i.c.updatedAt, "chunkCount", i.c.chunks.size());
    }

    private JSONObject ownedJson(Share s) {
        return o("id", s.id, "itemId", s.itemId, "permission", s.permission, "recipients", arr(s.recipients.keySet().stream().map(users::get)
                .map(x -> o("userId", x.id, "displayName", x.name, "email", x.email))), "createdAt", s.createdAt, "expiresAt", s.expiresAt,
                "item", items.containsKey(s.itemId) ? o("encryptedName", items.get(s.itemId).c.name, "encryptedMetadata", items.get(s.itemId).c.meta) : null);
    }

    private JSONObject adminJson(User x) {
        return o("id", x.id, "email", x.email, "displayName", x.name, "role", x.role, "quotaBytes", x.quota, "usedBytes", used(x),
                "active", x.status.equals("active"), "sessionCount", sessions.values().stream().filter(x.id::equals).count());
    }

    // ---- crypto and JSON helpers ----

    /** Vault envelope exactly as VaultCrypto.unlockVault reads it: PBKDF2-HMAC-SHA256 wrap key, AES-256-GCM with the vault AAD. */
    static JSONObject vault(String password) throws Exception {
        byte[] salt = random(16), iv = random(12), key = random(32);
        byte[] wrap = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(password.toCharArray(), salt, 100_000, 256)).getEncoded();
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(wrap, "AES"), new GCMParameterSpec(128, iv));
        c.updateAAD("jaltaro:v1:vault-key".getBytes(UTF_8));
        return o("v", 1, "kdf", o("name", "PBKDF2", "salt", b64(salt), "iterations", 100_000),
                "wrap", o("name", "AES-256-GCM", "iv", b64(iv), "ciphertext", b64(c.doFinal(key))));
    }

    static byte[] base32(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int buf = 0, bits = 0;
        for (char ch : s.toUpperCase(Locale.ROOT).replaceAll("[\\s=-]", "").toCharArray()) {
            int v = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(ch);
            if (v < 0) throw new IllegalArgumentException("Kein Base32: " + s);
            buf = buf << 5 | v; bits += 5;
            if (bits >= 8) { bits -= 8; out.write(buf >> bits & 255); buf &= (1 << bits) - 1; }
        }
        return out.toByteArray();
    }

    static long now() { return System.currentTimeMillis(); }
    static String uuid() { return UUID.randomUUID().toString(); }
    static String token() { return b64(random(32)); }
    static byte[] random(int n) { byte[] b = new byte[n]; RANDOM.nextBytes(b); return b; }
    static String b64(byte[] b) { return Base64.getUrlEncoder().withoutPadding().encodeToString(b); }
    static String str(JSONObject b, String k) { String v = b.isNull(k) ? null : b.optString(k).trim(); return v == null || v.isEmpty() ? null : v; }
    static byte[] bytes(JSONObject j) { return j.toString().getBytes(UTF_8); }
    static Res ok(JSONObject j) { return json(200, j); }
    static Res json(int status, JSONObject j) { return new Res(status, bytes(j), JSON, null); }

    static byte[] sha256(byte[] b) {
        try { return MessageDigest.getInstance("SHA-256").digest(b); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(Character.forDigit(x >> 4 & 15, 16)).append(Character.forDigit(x & 15, 16));
        return sb.toString();
    }

    /** JSON object from key/value pairs; Java null becomes JSON null. */
    static JSONObject o(Object... kv) {
        JSONObject j = new JSONObject();
        try { for (int n = 0; n < kv.length; n += 2) j.put((String) kv[n], kv[n + 1] == null ? JSONObject.NULL : kv[n + 1]); }
        catch (JSONException e) { throw new IllegalArgumentException(e); }
        return j;
    }

    static JSONArray arr(Stream<?> s) { JSONArray a = new JSONArray(); s.forEach(a::put); return a; }
}
