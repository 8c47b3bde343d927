/*
 * Stands in for the cloud file portal the app signs in to, which can't be had here.
 *
 * A small HTTPS server on 127.0.0.1 that keeps each user's files in a real folder and answers the
 * app's commands (com.melterio.commands.CommandFormatter) in the shapes Parser.java and
 * SessionCommands.java read. Plain JDK, one file:
 *
 *     java stubs/portal/PortalStub.java <port> <data folder> [--web-sso]
 *
 * <data folder>/users.txt holds one "user:password" a line (made with "alice:secret" when missing);
 * <data folder>/files/<user>/ is that user's root, with "My Files" (home) and "Shared With Me".
 * Public links are also recorded in <data folder>/links.txt, a line each: token, access mode, expiry, file.
 * A folder holding a ".passphrase" file is protected by the passphrase written in it. The
 * self-signed certificate is made with keytool into <data folder>/portal.p12 when missing.
 * With --web-sso the portal offers web sign-on: /ServicesPortal/sso is a plain sign-in page that
 * ends at /ServicesPortal/sso/done?code=<activation code>.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PortalStub {

    static final String WEBDAV = "/ServicesPortal/webdav/";
    static final String COOKIE = "PORTALSESSION";
    static final String PASSPHRASE_FILE = ".passphrase";
    static final int MAX_PASSPHRASE_TRIES = 3;
    static final int MAX_LOGIN_TRIES = 5;
    /** A 1x1 grey PNG, the avatar of every user. */
    static final byte[] AVATAR = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAAAAAA6fptVAAAACklEQVR4nGNoAAAAggCBd81ytgAAAABJRU5ErkJggg==");

    static class UserSession {
        final String user;
        final Set<String> unlocked = new HashSet<>();
        int wrongPassphrases;

        UserSession(String user) {
            this.user = user;
        }
    }

    /** A public link: the file, "ReadOnly" or "ReadWrite", and its expiry ("" for none, else UTC "yyyy-MM-ddTHH:mm:ssZ"). */
    static final class Link {
        final Path file;
        final String accessMode;
        final String expiration;

        Link(Path file, String accessMode, String expiration) {
            this.file = file;
            this.accessMode = accessMode;
            this.expiration = expiration;
        }
    }

    final int port;
    final Path data;
    final boolean webSso;
    final Map<String, String> passwords = new LinkedHashMap<>();
    final Map<String, UserSession> sessions = new ConcurrentHashMap<>();
    final Map<String, String> activationCodes = new ConcurrentHashMap<>();
    final Map<String, Integer> failedLogins = new ConcurrentHashMap<>();
    final Map<Integer, String> tasks = new ConcurrentHashMap<>();
    final Map<String, Link> links = new ConcurrentHashMap<>();
    final Map<Long, String> folderUids = new ConcurrentHashMap<>();
    final AtomicInteger taskIds = new AtomicInteger();
    final SecureRandom random = new SecureRandom();

    PortalStub(int port, Path data, boolean webSso) {
        this.port = port;
        this.data = data;
        this.webSso = webSso;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java PortalStub.java <port> <data folder> [--web-sso]");
            System.exit(2);
        }
        boolean webSso = args.length > 2 && args[2].equals("--web-sso");
        PortalStub stub = new PortalStub(Integer.parseInt(args[0]), Paths.get(args[1]).toAbsolutePath(), webSso);
        stub.start();
        System.out.println("Portal stub on https://127.0.0.1:" + stub.port + " serving " + stub.data);
    }

    void start() throws Exception {
        Files.createDirectories(data);
        Path usersFile = data.resolve("users.txt");
        if (!Files.exists(usersFile)) {
            Files.write(usersFile, "alice:secret\n".getBytes(StandardCharsets.UTF_8));
        }
        for (String line : Files.readAllLines(usersFile)) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                String user = line.substring(0, colon).trim();
                passwords.put(user, line.substring(colon + 1).trim());
                Files.createDirectories(userRoot(user).resolve("My Files"));
                Files.createDirectories(userRoot(user).resolve("Shared With Me"));
            }
        }

        Path sessionsFile = data.resolve("sessions.txt");
        if (Files.exists(sessionsFile)) {
            for (String line : Files.readAllLines(sessionsFile)) {
                String[] tokenAndUser = line.split(" ", 2);
                if (tokenAndUser.length == 2) {
                    sessions.put(tokenAndUser[0], new UserSession(tokenAndUser[1]));
                }
            }
        }

        Path keyStoreFile = data.resolve("portal.p12");
        if (!Files.exists(keyStoreFile)) {
            String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "portal", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "3650", "-dname", "CN=127.0.0.1",
                    "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-keystore", keyStoreFile.toString(),
                    "-storetype", "PKCS12", "-storepass", "changeit", "-keypass", "changeit")
                    .redirectErrorStream(true).start();
            p.getInputStream().readAllBytes();
            if (p.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStoreFile)) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    Path userRoot(String user) {
        return data.resolve("files").resolve(user);
    }

    // ------------------------------------------------------------------ dispatch

    void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            String method = ex.getRequestMethod();
            if (path.equals("/ServicesPortal/public/info")) {
                Map<String, Object> info = new LinkedHashMap<>();
                info.put("name", "Stub portal");
                info.put("hasWebSSO", webSso);
                sendJson(ex, 200, info);
            } else if (path.equals("/ServicesPortal/public/attach")) {
                attach(ex, form(ex));
            } else if (path.equals("/ServicesPortal/public/login")) {
                login(ex, form(ex));
            } else if (path.startsWith("/ServicesPortal/sso")) {
                webSignOn(ex, path);
            } else if (path.startsWith("/ServicesPortal/link/")) {
                Link link = links.get(path.substring("/ServicesPortal/link/".length()));
                if (link != null && !link.expiration.isEmpty() && java.time.Instant.parse(link.expiration).isBefore(java.time.Instant.now())) {
                    send(ex, 410, "text/plain", "Link expired");
                } else {
                    sendFile(ex, link == null ? null : link.file);
                }
            } else {
                UserSession session = sessionOf(ex);
                if (session == null) {
                    send(ex, 401, "text/xml", error("Session expired"));
                } else if (path.startsWith(WEBDAV) && method.equals("PUT")) {
                    Path file = resolve(session.user, path);
                    if (!Files.exists(file)) {
                        Files.createFile(file);
                    }
                    send(ex, 201, "text/plain", "");
                } else if (path.startsWith(WEBDAV)) {
                    sendFile(ex, resolve(session.user, path));
                } else if (path.equals("/ServicesPortal/upload")) {
                    upload(ex, session);
                } else if (path.startsWith("/ServicesPortal/avatar/getUserAtar/")) {
                    send(ex, 200, "image/png", AVATAR);
                } else if (path.startsWith("/ServicesPortal/api/objs/")) {
                    objectCommand(ex, session, Long.parseLong(path.substring("/ServicesPortal/api/objs/".length())), form(ex));
                } else if (path.startsWith("/ServicesPortal/api/users/")) {
                    userCommand(ex, session, method.equals("GET") ? null : form(ex));
                } else if (path.equals("/ServicesPortal/api") || path.equals("/ServicesPortal/api/")) {
                    apiCommand(ex, session, form(ex));
                } else {
                    send(ex, 404, "text/plain", "Not found");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/xml", error(String.valueOf(e.getMessage())));
        } finally {
            ex.close();
        }
    }

    void apiCommand(HttpExchange ex, UserSession session, Map<String, List<String>> form) throws IOException {
        String name = first(form, "name");
        switch (name) {
            case "getSessionParams":
                sendJson(ex, 200, sessionParams(session));
                break;
            case "fetchResources":
                sendJson(ex, 200, fetch(session, form));
                break;
            case "createFolder": {
                Path folder = resolve(session.user, first(form, "parent")).resolve(first(form, "folderName"));
                if (Files.exists(folder)) {
                    send(ex, 200, "text/xml", "<obj><att id=\"rc\"><val>FileWithTheSameNameExist</val></att></obj>");
                } else {
                    Files.createDirectory(folder);
                    send(ex, 200, "text/xml", "<obj><att id=\"rc\"><val>ok</val></att></obj>");
                }
                break;
            }
            case "deleteResources":
            case "copyResources":
            case "moveResources":
            case "renameResources":
                int id = taskIds.incrementAndGet();
                tasks.put(id, runTask(id, name, session.user, form));
                send(ex, 200, "text/xml", "<obj><att id=\"task\"><val>servers/main/bgTasks/" + id + "</val></att></obj>");
                break;
            case "getTaskStatus": {
                String task = first(form, "task");
                String status = tasks.get(Integer.parseInt(task.substring(task.lastIndexOf('/') + 1)));
                send(ex, status == null ? 404 : 200, "application/json", status == null ? "{}" : status);
                break;
            }
            case "createPublicLink": {
                Path file = resolve(session.user, first(form, "href"));
                if (!Files.exists(file)) {
                    send(ex, 500, "text/xml", error("Resource does not exist"));
                } else {
                    String token = UUID.randomUUID().toString().replace("-", "");
                    Link made = new Link(file, first(form, "accessMode"), first(form, "expiration"));
                    links.put(token, made);
                    // Recorded in the data folder too, as sessions.txt is.
                    Files.write(data.resolve("links.txt"), (token + "\t" + made.accessMode + "\t" + made.expiration
                            + "\t" + file + "\n").getBytes(StandardCharsets.UTF_8),
                            java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
                    Map<String, Object> link = new LinkedHashMap<>();
                    link.put("publicLink", "https://127.0.0.1:" + port + "/ServicesPortal/link/" + token);
                    sendJson(ex, 200, link);
                }
                break;
            }
            default:
                send(ex, 400, "text/xml", error("Unknown command " + name));
        }
    }

    // ------------------------------------------------------------------ sign in

    String secretOf(String user) throws Exception {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        byte[] digest = sha.digest(("stub:" + user + ":" + passwords.get(user)).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    void attach(HttpExchange ex, Map<String, List<String>> form) throws Exception {
        String code = first(form, "activationCode");
        String user = first(form, "username");
        if (!code.isEmpty()) {
            user = activationCodes.remove(code);
            if (user == null) {
                send(ex, 400, "text/xml", error("Invalid credentials"));
                return;
            }
        } else if (failedLogins.getOrDefault(user, 0) >= MAX_LOGIN_TRIES) {
            send(ex, 400, "text/xml", error("Too many failed login attempts. Login temporarily disabled"));
            return;
        } else if (!first(form, "password").equals(passwords.get(user))) {
            failedLogins.merge(user, 1, Integer::sum);
            send(ex, 400, "text/xml", error("Invalid username or password"));
            return;
        }
        failedLogins.remove(user);
        String device = Integer.toHexString(first(form, "deviceId").hashCode());
        send(ex, 200, "text/xml", "<obj><att id=\"sharedSecret\"><val>" + secretOf(user)
                + "</val></att><att id=\"deviceUID\"><val>" + device + "</val></att></obj>");
    }

    /** The shared secret names the user, whatever user name comes with it. */
    void login(HttpExchange ex, Map<String, List<String>> form) throws Exception {
        String secret = first(form, "sharedSecret");
        for (String user : passwords.keySet()) {
            if (secretOf(user).equals(secret)) {
                String token = UUID.randomUUID().toString();
                sessions.put(token, new UserSession(user));
                // Kept in the data folder, so a session outlives a restart of the portal as on a real one.
                Files.write(data.resolve("sessions.txt"), (token + " " + user + "\n").getBytes(StandardCharsets.UTF_8),
                        java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
                ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + token + "; Path=/; Secure; HttpOnly");
                send(ex, 200, "text/xml", "<obj><att id=\"msg\"><val>Login succeed</val></att></obj>");
                return;
            }
        }
        send(ex, 403, "text/xml", error("Invalid credentials"));
    }

    void webSignOn(HttpExchange ex, String path) throws Exception {
        String page;
        if (path.equals("/ServicesPortal/sso/done")) {
            String query = ex.getRequestURI().getRawQuery();
            String code = query == null ? "" : decode(query.replaceFirst("^code=", ""));
            page = "<p>Signed in. Activation code: <b id=\"code\">" + html(code) + "</b></p>";
        } else if (ex.getRequestMethod().equals("POST")) {
            Map<String, List<String>> form = form(ex);
            String user = first(form, "username");
            if (passwords.containsKey(user) && first(form, "password").equals(passwords.get(user))) {
                String code = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
                activationCodes.put(code, user);
                ex.getResponseHeaders().add("Location", "/ServicesPortal/sso/done?code=" + code);
                send(ex, 302, "text/html", "");
                return;
            }
            page = "<p>Invalid username or password</p>" + signOnForm();
        } else {
            page = signOnForm();
        }
        send(ex, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><title>Sign in</title></head><body>"
                + page + "</body></html>");
    }

    String signOnForm() {
        return "<form method=\"post\" action=\"/ServicesPortal/sso\">"
                + "<p><input name=\"username\" placeholder=\"User\"></p>"
                + "<p><input name=\"password\" type=\"password\" placeholder=\"Password\"></p>"
                + "<p><button type=\"submit\">Sign in</button></p></form>";
    }

    UserSession sessionOf(HttpExchange ex) {
        String cookies = ex.getRequestHeaders().getFirst("Cookie");
        if (cookies == null) {
            return null;
        }
        for (String cookie : cookies.split(";")) {
            String[] pair = cookie.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals(COOKIE)) {
                return sessions.get(pair[1]);
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ user

    Map<String, Object> sessionParams(UserSession session) {
        SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date now = new Date();
        Map<String, Object> current = new LinkedHashMap<>();
        current.put("userRef", "users/" + session.user);
        Map<String, Object> time = new LinkedHashMap<>();
        time.put("LocalTime", local.format(now));
        time.put("GMTTime", gmt.format(now));
        Map<String, Object> invitation = new LinkedHashMap<>();
        invitation.put("inviteLifetime", 30);
        invitation.put("invitationMaxValidityDuration", 90);
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("currentSession", current);
        res.put("currentTime", time);
        res.put("general", Map.of("invitationSettings", invitation));
        return res;
    }

    void userCommand(HttpExchange ex, UserSession session, Map<String, List<String>> form) throws IOException {
        if (form == null) {
            String user = session.user;
            Map<String, Object> res = new LinkedHashMap<>();
            res.put("firstName", Character.toUpperCase(user.charAt(0)) + user.substring(1));
            res.put("lastName", "Stub");
            res.put("email", user + "@example.com");
            res.put("calculatedSla", Map.of("calculatedQuota", 10L * 1024 * 1024 * 1024));
            long used;
            try (Stream<Path> files = Files.walk(userRoot(user))) {
                used = files.filter(Files::isRegularFile).mapToLong(p -> p.toFile().length()).sum();
            }
            res.put("userStats", Map.of("foldersSize", used));
            res.put("userAvatarName", user);
            sendJson(ex, 200, res);
            return;
        }
        List<Object> dates = new ArrayList<>();
        for (String href : form.getOrDefault("path", List.of())) {
            Path file = resolve(session.user, href);
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("path", href);
            entry.put("status", Files.exists(file) ? "OK" : "NotFound");
            entry.put("lastModified", Files.exists(file) ? date(file) : "");
            dates.add(entry);
        }
        sendJson(ex, 200, dates);
    }

    void objectCommand(HttpExchange ex, UserSession session, long uid, Map<String, List<String>> form) throws IOException {
        if (!"validatePassphrase".equals(first(form, "name"))) {
            send(ex, 200, "application/json", "{}");
            return;
        }
        String rel = folderUids.get(uid);
        if (rel == null) {
            send(ex, 404, "application/json", "{}");
            return;
        }
        Path folder = userRoot(session.user).resolve(rel);
        synchronized (session) {
            if (session.wrongPassphrases >= MAX_PASSPHRASE_TRIES) {
                send(ex, 200, "application/json", "\"locked\"");
            } else if (first(form, "passphrase").equals(passphraseOf(folder))) {
                session.unlocked.add(rel);
                session.wrongPassphrases = 0;
                send(ex, 200, "application/json", "\"true\"");
            } else {
                session.wrongPassphrases++;
                send(ex, 200, "application/json", "\"false\"");
            }
        }
    }

    String passphraseOf(Path folder) throws IOException {
        Path file = folder.resolve(PASSPHRASE_FILE);
        return Files.isRegularFile(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8).trim() : null;
    }

    // ------------------------------------------------------------------ listing

    Map<String, Object> fetch(UserSession session, Map<String, List<String>> form) throws IOException {
        String user = session.user;
        Path folder = resolve(user, first(form, "href"));
        Path root = userRoot(user);
        if (!Files.isDirectory(folder)) {
            return Map.of("errorType", "ResourceNotFound");
        }
        // Every protected folder on the way down needs its passphrase, once a session.
        for (Path p = folder; p.startsWith(root); p = p.getParent()) {
            String passphrase = passphraseOf(p);
            String rel = rel(user, p);
            if (passphrase != null && !session.unlocked.contains(rel)) {
                if (!passphrase.equals(first(form, "passphrase"))) {
                    return Map.of("errorType", "PassphraseRequire");
                }
                session.unlocked.add(rel);
            }
        }

        List<Path> entries = new ArrayList<>();
        String search = first(form, "search");
        if (!search.isEmpty()) {
            String query = search.toLowerCase();
            try (Stream<Path> all = Files.walk(folder)) {
                all.filter(p -> !p.equals(folder) && !hidden(p)
                        && p.getFileName().toString().toLowerCase().contains(query)).forEach(entries::add);
            }
        } else {
            try (DirectoryStream<Path> children = Files.newDirectoryStream(folder)) {
                for (Path child : children) {
                    if (!hidden(child)) {
                        entries.add(child);
                    }
                }
            }
        }

        int sort = parseInt(first(form, "sort"), 0);
        Comparator<Path> order = Comparator.comparing(p -> p.getFileName().toString().toLowerCase());
        if (sort == 1) {
            order = Comparator.comparingLong(p -> p.toFile().length());
        } else if (sort == 2) {
            order = Comparator.comparingLong(p -> p.toFile().lastModified());
        }
        if ("false".equals(first(form, "ascending"))) {
            order = order.reversed();
        }
        entries.sort(Comparator.comparing((Path p) -> !Files.isDirectory(p)).thenComparing(order));

        int start = Math.min(parseInt(first(form, "start"), 0), entries.size());
        int limit = parseInt(first(form, "limit"), entries.size());
        int end = Math.min(entries.size(), start + limit);
        List<Object> items = new ArrayList<>();
        for (Path entry : entries.subList(start, end)) {
            items.add(item(user, entry));
        }
        Map<String, Object> rootInfo = new LinkedHashMap<>();
        rootInfo.put("name", folder.equals(root) ? "" : folder.getFileName().toString());
        rootInfo.put("href", WEBDAV + href(rel(user, folder)));
        rootInfo.put("permission", "ReadWrite");
        rootInfo.put("actionsAllowed", actionsAllowed());
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("hasMore", end < entries.size());
        res.put("root", rootInfo);
        res.put("items", items);
        return res;
    }

    static boolean hidden(Path p) {
        return p.getFileName().toString().startsWith(".");
    }

    Map<String, Object> actionsAllowed() {
        Map<String, Object> actions = new LinkedHashMap<>();
        for (String action : new String[]{"_delete", "copy", "move", "createFile", "createFolder", "createPublicLink", "download"}) {
            actions.put(action, true);
        }
        actions.put("allowShowDeleted", false);
        actions.put("invitePermissions", Map.of("allowedAccess", "ReadWrite"));
        return actions;
    }

    Map<String, Object> item(String user, Path p) throws IOException {
        String rel = rel(user, p);
        boolean folder = Files.isDirectory(p);
        String name = p.getFileName().toString();
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("name", name);
        item.put("isFolder", folder);
        item.put("actionsAllowed", actionsAllowed());
        item.put("scope", rel.equals("Shared With Me") ? "SharedContainer" : "Personal");
        item.put("size", folder ? 0L : Files.size(p));
        item.put("lastmodified", date(p));
        int dot = name.lastIndexOf('.');
        item.put("extension", folder || dot <= 0 ? "" : name.substring(dot + 1));
        item.put("permission", "ReadWrite");
        item.put("href", WEBDAV + href(rel));
        if (folder) {
            long uid = rel.hashCode() & 0x7fffffffL;
            folderUids.put(uid, rel);
            Map<String, Object> cloud = new LinkedHashMap<>();
            cloud.put("uid", uid);
            cloud.put("groupUid", "");
            cloud.put("isShared", "false");
            cloud.put("name", name);
            cloud.put("ownerFriendlyName", user);
            cloud.put("ownerUid", user);
            cloud.put("passphraseProtected", String.valueOf(passphraseOf(p) != null));
            cloud.put("type", "Personal");
            item.put("cloudFolderInfo", cloud);
        }
        item.put("hasLinks", links.values().stream().anyMatch(link -> link.file.equals(p)));
        item.put("isAttachmentsFolder", false);
        item.put("isCompleted", true);
        item.put("isDeleted", false);
        item.put("isShared", false);
        item.put("lastActionBy", Map.of("action", "Modify", "user", user));
        return item;
    }

    static String date(Path p) throws IOException {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(Files.getLastModifiedTime(p).toMillis()));
    }

    // ------------------------------------------------------------------ background tasks

    /**
     * Does the whole task at once; its status, read by getTaskStatus, is final. A copy or move onto
     * an existing name fails with progstring "Conflict" until retried with a handler: Override
     * replaces, Rename takes the suggested name, Skip leaves both.
     */
    String runTask(int id, String name, String user, Map<String, List<String>> form) {
        List<String> srcs = form.getOrDefault("src", List.of());
        String handler = first(form, "handler");
        Map<String, Object> cursor = new LinkedHashMap<>();
        int processed = 0;
        String inProgress = "";
        String status = "completed";
        String progress = "Done";
        try {
            for (int i = 0; i < srcs.size(); i++) {
                Path src = resolve(user, srcs.get(i));
                if (!Files.exists(src)) {
                    status = "failed";
                    progress = "Resource does not exist";
                    break;
                }
                cursor.put("srcResource", item(user, src));
                inProgress = src.getFileName().toString();
                if (name.equals("deleteResources")) {
                    deleteTree(src);
                    processed++;
                    continue;
                }
                Path dst = name.equals("renameResources")
                        ? src.resolveSibling(form.get("newName").get(i))
                        : resolve(user, form.get("dst").get(i));
                if (!dst.equals(src) && dst.startsWith(src)) {
                    status = "failed";
                    progress = "Cannot copy a folder into itself";
                    break;
                }
                if (Files.exists(dst)) {
                    if (handler.equals("Skip") || dst.equals(src) && (!name.equals("copyResources") || handler.equals("Override"))) {
                        cursor.put("destResource", item(user, dst));
                        continue;
                    } else if (handler.equals("Override")) {
                        deleteTree(dst);
                    } else if (handler.equals("Rename")) {
                        dst = suggestName(dst);
                    } else {
                        status = "failed";
                        progress = "Conflict";
                        cursor.put("destResource", item(user, dst));
                        cursor.put("newSuggestedName", suggestName(dst).getFileName().toString());
                        break;
                    }
                }
                if (name.equals("copyResources")) {
                    copyTree(src, dst);
                } else {
                    Files.move(src, dst);
                }
                cursor.put("destResource", item(user, dst));
                processed++;
            }
        } catch (IOException e) {
            status = "failed";
            progress = String.valueOf(e.getMessage());
        }
        cursor.put("filesCount", String.valueOf(processed));
        cursor.put("totalFiles", String.valueOf(srcs.size()));
        Map<String, Object> task = new LinkedHashMap<>();
        task.put("id", id);
        task.put("name", name);
        task.put("status", status);
        task.put("percentage", 100);
        task.put("progstring", progress);
        task.put("filesProcessed", processed);
        task.put("fileInProgress", inProgress);
        task.put("cursor", cursor);
        return json(task);
    }

    static Path suggestName(Path dst) {
        String name = dst.getFileName().toString();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        Path candidate = dst;
        for (int n = 1; Files.exists(candidate); n++) {
            candidate = dst.resolveSibling(base + " (" + n + ")" + ext);
        }
        return candidate;
    }

    static void deleteTree(Path p) throws IOException {
        try (Stream<Path> all = Files.walk(p)) {
            for (Path q : (Iterable<Path>) all.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(q);
            }
        }
    }

    static void copyTree(Path src, Path dst) throws IOException {
        try (Stream<Path> all = Files.walk(src)) {
            for (Path q : (Iterable<Path>) all::iterator) {
                Files.copy(q, dst.resolve(src.relativize(q).toString()), StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
    }

    // ------------------------------------------------------------------ files

    void sendFile(HttpExchange ex, Path file) throws IOException {
        if (file == null || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain", "Not found");
            return;
        }
        ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, Files.size(file));
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(file, out);
        }
    }

    /**
     * The multipart fields "fullpath" (encoded, "ServicesPortal/webdav/&lt;folder&gt;/&lt;name&gt;") and the
     * file part; an existing file is replaced.
     */
    void upload(HttpExchange ex, UserSession session) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.UTF_8);
        byte[] body = ex.getRequestBody().readAllBytes();
        Map<String, String> fields = new LinkedHashMap<>();
        byte[] content = null;
        int at = indexOf(body, boundary, 0);
        while (at >= 0) {
            int headStart = at + boundary.length + 2;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), headStart);
            int next = indexOf(body, boundary, headStart);
            if (headEnd < 0 || next < 0) {
                break;
            }
            String head = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
            int partStart = headEnd + 4;
            int partEnd = next - 2;
            String fieldName = head.replaceAll("(?s).*?name=\"([^\"]*)\".*", "$1");
            if (head.contains("filename=")) {
                content = java.util.Arrays.copyOfRange(body, partStart, partEnd);
            } else {
                fields.put(fieldName, new String(body, partStart, partEnd - partStart, StandardCharsets.UTF_8));
            }
            at = next;
        }
        String fullPath = fields.get("fullpath");
        Path file = fullPath == null ? null : resolve(session.user, "/" + fullPath.replaceFirst("^/", ""));
        if (content == null || file == null || !Files.isDirectory(file.getParent())) {
            send(ex, 200, "text/xml", error("Folder does not exist"));
            return;
        }
        Files.write(file, content);
        send(ex, 200, "text/xml", "<obj><att id=\"rc\"><val>0</val></att></obj>");
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ------------------------------------------------------------------ paths

    /** "/ServicesPortal/webdav/My%20Files/a.txt" or "My%20Files/a.txt" to the user's file. */
    Path resolve(String user, String href) throws IOException {
        String rel = href.replaceFirst("\\?.*$", "").replaceFirst("^/?ServicesPortal/webdav/?", "").replaceFirst("^/+", "");
        Path root = userRoot(user);
        Path p = root.resolve(decode(rel)).normalize();
        if (!p.startsWith(root)) {
            throw new IOException("Path outside the user's folder");
        }
        return p;
    }

    String rel(String user, Path p) {
        return userRoot(user).relativize(p).toString().replace('\\', '/');
    }

    /** Encoded as the app encodes names (StringUtils.getEncodedHref). */
    static String href(String rel) {
        try {
            return new URI(null, null, rel, null).toASCIIString().replace("&", "%26").replace("$", "%24");
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    // ------------------------------------------------------------------ wire helpers

    static Map<String, List<String>> form(HttpExchange ex) throws IOException {
        Map<String, List<String>> form = new LinkedHashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            if (!pair.isEmpty()) {
                String[] kv = pair.split("=", 2);
                form.computeIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), k -> new ArrayList<>())
                        .add(kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return form;
    }

    static String first(Map<String, List<String>> form, String key) {
        List<String> values = form.get(key);
        return values == null || values.isEmpty() ? "" : values.get(0);
    }

    static int parseInt(String s, int def) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static String error(String msg) {
        return "<obj><att id=\"rc\"><val>1</val></att><att id=\"msg\"><val>" + html(msg) + "</val></att></obj>";
    }

    static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", " ");
    }

    static void sendJson(HttpExchange ex, int status, Object value) throws IOException {
        send(ex, status, "application/json", json(value));
    }

    static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    static String json(Object value) {
        if (value == null) {
            return "null";
        } else if (value instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                sb.append(sb.length() > 1 ? "," : "").append(json(e.getKey().toString())).append(':').append(json(e.getValue()));
            }
            return sb.append('}').toString();
        } else if (value instanceof List) {
            StringBuilder sb = new StringBuilder("[");
            for (Object o : (List<?>) value) {
                sb.append(sb.length() > 1 ? "," : "").append(json(o));
            }
            return sb.append(']').toString();
        } else if (value instanceof String) {
            StringBuilder sb = new StringBuilder("\"");
            for (char c : ((String) value).toCharArray()) {
                if (c == '"' || c == '\\') {
                    sb.append('\\').append(c);
                } else if (c < 0x20) {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
            return sb.append('"').toString();
        }
        return value.toString();
    }
}
