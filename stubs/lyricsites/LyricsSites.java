/*
 * Stand-in for the lyrics websites: one local server that answers the URLs of the LyricGetFrom*
 * tasks from the invented songs in songs.txt beside this file. It is an HTTP proxy on 127.0.0.1:
 * plain requests come with an absolute URL, https ones through a CONNECT tunnel ending in TLS
 * with a self-signed certificate. It forwards nothing: hosts it does not serve get 502.
 * Call start() before the JVM's first TLS use, since it sets the proxy and trust-store properties.
 */
package lyricsites;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public final class LyricsSites {
    private static final String PASS = "changeit";
    private static final String HTML = "text/html; charset=UTF-8";
    private static final String JSON = "application/json; charset=UTF-8";
    private static final String PORT_PROPERTY = "lyricsites.port";
    private static final List<String> HTTP_HOSTS = List.of("search.azlyrics.com", "www.azlyrics.com",
            "search2.j-lyric.net", "j-lyric.net", "www.lyrics.co.kr", "www.lyricsfreak.com",
            "www.lyricsted.com", "megalyrics.ru", "mojim.com", "www.musica.com", "www.songteksten.nl",
            "www.testimania.com");
    private static final List<String> HTTPS_HOSTS = List.of("liriklaguindonesia.net", "www.lyrics.com",
            "www.lyricsmint.com", "www.musixmatch.com", "petitlyrics.com", "api.vagalume.com.br");
    private static LyricsSites instance;

    private final int port;
    private final List<Song> songs = loadSongs();
    private final String token = Long.toHexString(new SecureRandom().nextLong());
    private SSLContext tls;

    private record Song(String key, String artist, String title, List<String> lines) {
        String lyrics() {
            return String.join("\n", lines);
        }
    }

    private record Request(String method, String host, String path, String rawQuery, Map<String, String> query,
            Map<String, String> headers) {
    }

    private record Reply(int status, String type, String body) {
    }

    private LyricsSites(int port) {
        this.port = port;
    }

    /**
     * Starts the one server of this JVM (later calls, also from another class loader, find it
     * again) and points the JVM's proxy and trust-store properties at it. Call it before any TLS
     * use in the JVM: the default SSL context reads the trust store only once.
     */
    public static synchronized LyricsSites start() {
        if (instance != null) {
            return instance;
        }
        synchronized (System.getProperties()) {
            String running = System.getProperty(PORT_PROPERTY);
            if (running != null) {
                instance = new LyricsSites(Integer.parseInt(running));
                return instance;
            }
            try {
                ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
                LyricsSites sites = new LyricsSites(server.getLocalPort());
                sites.tls = sites.makeCertificates();
                Thread accept = new Thread(() -> sites.acceptLoop(server), "lyricsites-accept");
                accept.setDaemon(true);
                accept.start();
                String port = String.valueOf(sites.port);
                System.setProperty("http.proxyHost", "127.0.0.1");
                System.setProperty("http.proxyPort", port);
                System.setProperty("https.proxyHost", "127.0.0.1");
                System.setProperty("https.proxyPort", port);
                System.setProperty(PORT_PROPERTY, port);
                instance = sites;
                return instance;
            } catch (Exception e) {
                throw new IllegalStateException("lyrics-site stand-in could not start", e);
            }
        }
    }

    public int port() {
        return port;
    }

    /** The stored lyrics of a song, lines joined by "\n", or null when the store has no such song. */
    public static String lyrics(String artist, String title) {
        return loadSongs().stream().filter(s -> s.artist.equals(artist) && s.title.equals(title)).findFirst()
                .map(Song::lyrics).orElse(null);
    }

    public static void main(String[] args) throws InterruptedException {
        System.out.println(start().port());
        Thread.currentThread().join();
    }

    private static List<Song> loadSongs() {
        List<Song> list = new ArrayList<>();
        try (InputStream in = LyricsSites.class.getResourceAsStream("songs.txt")) {
            List<String> lines = null;
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\r?\n")) {
                if (line.startsWith("## ")) {
                    String[] f = line.substring(3).split("\\|");
                    lines = new ArrayList<>();
                    list.add(new Song(f[0].trim(), f[1].trim(), f[2].trim(), lines));
                } else if (lines != null && !line.isBlank() && !line.startsWith("#")) {
                    lines.add(line.trim());
                }
            }
        } catch (IOException | NullPointerException e) {
            throw new IllegalStateException("lyricsites/songs.txt is not readable", e);
        }
        return list;
    }

    /** A key pair made by keytool, and a trust store of the JDK's cacerts plus its certificate. */
    private SSLContext makeCertificates() throws Exception {
        File dir = Files.createTempDirectory("lyricsites").toFile();
        dir.deleteOnExit();
        File keys = new File(dir, "server.p12");
        File trust = new File(dir, "trust.p12");
        keys.deleteOnExit();
        trust.deleteOnExit();
        String home = System.getProperty("java.home");
        String san = "SAN=dns:" + String.join(",dns:", HTTPS_HOSTS);
        Process p = new ProcessBuilder(new File(home, "bin/keytool").getPath(), "-genkeypair",
                "-alias", "lyricsites", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=lyrics-site stand-in", "-ext", san, "-storetype", "PKCS12",
                "-keystore", keys.getPath(), "-storepass", PASS, "-keypass", PASS)
                .redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed: " + output);
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            keyStore.load(in, PASS.toCharArray());
        }
        Certificate cert = keyStore.getCertificate("lyricsites");
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        File cacerts = new File(home, "lib/security/cacerts");
        if (cacerts.exists()) {
            KeyStore jdk = KeyStore.getInstance(cacerts, PASS.toCharArray());
            for (String alias : java.util.Collections.list(jdk.aliases())) {
                if (jdk.isCertificateEntry(alias)) {
                    trustStore.setCertificateEntry(alias, jdk.getCertificate(alias));
                }
            }
        }
        trustStore.setCertificateEntry("lyricsites-stand-in", cert);
        try (OutputStream out = new FileOutputStream(trust)) {
            trustStore.store(out, PASS.toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", trust.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASS);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keyStore, PASS.toCharArray());
        SSLContext context;
        try {
            // Making a socket now sets up the JDK's TLS classes before any other provider (such as
            // the one Robolectric installs first) could take over the EC parameters they read.
            context = SSLContext.getInstance("TLS", "SunJSSE");
            context.init(kmf.getKeyManagers(), null, null);
            context.getSocketFactory().createSocket().close();
        } catch (Exception | LinkageError e) {
            context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
        }
        return context;
    }

    private void acceptLoop(ServerSocket server) {
        while (true) {
            try {
                Socket socket = server.accept();
                Thread t = new Thread(() -> serve(socket), "lyricsites-connection");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (socket) {
            // Each connection carries one request and one reply and is then closed, whereas
            // HTTP/1.1 keeps connections open for further requests by default.
            socket.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            List<String> head = readHead(in);
            if (head.isEmpty()) {
                return;
            }
            String[] line = head.get(0).split(" ");
            if (line.length < 3) {
                write(socket.getOutputStream(), new Reply(400, HTML, "Bad request"));
                return;
            }
            if ("CONNECT".equals(line[0])) {
                String host = line[1].replaceFirst(":443$", "").toLowerCase(Locale.ROOT);
                // Only port 443 of a listed https host gets a tunnel, while a general proxy would
                // also tunnel to other hosts and ports.
                if (!line[1].endsWith(":443") || !HTTPS_HOSTS.contains(host)) {
                    write(socket.getOutputStream(), new Reply(502, HTML, "Not served here"));
                    return;
                }
                socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n"
                        .getBytes(StandardCharsets.ISO_8859_1));
                socket.getOutputStream().flush();
                // The certificate is self-signed rather than issued by a public authority, so JVM
                // clients accept it through the trust store that start() names in the system
                // properties.
                try (SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(socket, host, 443, true)) {
                    ssl.setUseClientMode(false);
                    InputStream tin = new BufferedInputStream(ssl.getInputStream());
                    List<String> inner = readHead(tin);
                    if (!inner.isEmpty()) {
                        write(ssl.getOutputStream(), answer(inner, tin, "https", host));
                    }
                }
                return;
            }
            write(socket.getOutputStream(), answer(head, in, "http", null));
        } catch (IOException | RuntimeException e) {
            // The client went away or sent garbage: nothing more to say to it.
        }
    }

    private static List<String> readHead(InputStream in) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String l = readLine(in); l != null && !l.isEmpty(); l = readLine(in)) {
            lines.add(l);
        }
        return lines;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (buf.size() > 65536) {
                throw new IOException("line too long");
            }
            buf.write(c);
        }
        return c < 0 && buf.size() == 0 ? null : buf.toString(StandardCharsets.UTF_8).replaceFirst("\\r$", "");
    }

    /** Reads the rest of a request (headers, Content-Length body) and routes it. */
    private Reply answer(List<String> head, InputStream in, String scheme, String tunnelHost) throws IOException {
        String[] line = head.get(0).split(" ");
        Map<String, String> headers = new HashMap<>();
        for (String h : head.subList(1, head.size())) {
            int colon = h.indexOf(':');
            if (colon > 0) {
                headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
            }
        }
        // Only a Content-Length body is read; a chunked request body, which HTTP/1.1 servers must
        // accept, is not decoded.
        byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
        String target = line[1];
        String host = tunnelHost;
        if (target.startsWith("http://")) {
            int slash = target.indexOf('/', 7);
            host = target.substring(7, slash < 0 ? target.length() : slash);
            target = slash < 0 ? "/" : target.substring(slash);
        } else if (host == null) {
            host = headers.getOrDefault("host", "");
        }
        host = host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        // Each host is served only over its listed scheme: a plain request to an https host gets
        // 502, where real sites commonly redirect it to https.
        if (!(scheme.equals("https") ? HTTPS_HOSTS : HTTP_HOSTS).contains(host)) {
            return new Reply(502, HTML, "Not served here: " + host);
        }
        int mark = target.indexOf('?');
        Map<String, String> query = new HashMap<>();
        try {
            form(mark < 0 ? "" : target.substring(mark + 1), query);
            if (headers.getOrDefault("content-type", "").startsWith("application/x-www-form-urlencoded")) {
                form(new String(body, StandardCharsets.UTF_8), query);
            }
            Reply reply = route(new Request(line[0], host, mark < 0 ? target : target.substring(0, mark),
                    mark < 0 ? null : target.substring(mark + 1), query, headers));
            return reply != null ? reply : new Reply(404, HTML, "Not found");
        } catch (IllegalArgumentException e) {
            return new Reply(400, HTML, "Bad request");
        }
    }

    private static void form(String text, Map<String, String> into) {
        for (String pair : text.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                into.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
    }

    private static void write(OutputStream out, Reply reply) throws IOException {
        byte[] body = reply.body.getBytes(StandardCharsets.UTF_8);
        String reason = switch (reply.status) {
            case 200 -> "OK";
            case 400 -> "Bad Request";
            case 403 -> "Forbidden";
            case 404 -> "Not Found";
            default -> "Bad Gateway";
        };
        out.write(("HTTP/1.1 " + reply.status + " " + reason + "\r\nContent-Type: " + reply.type
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    /**
     * Search pages: host and path (a group there is the query), the query parameter (two names:
     * separate artist and title fields), page head, one hit, page end, and optionally a block for
     * the best hit put before the head. In a template {key}, {artist}, {title} and {a} (the artist
     * URL-encoded) stand for the hit's fields.
     */
    private static final String[][] SEARCHES = {
        {"search\\.azlyrics\\.com/search\\.php", "q", "<div class=\"panel\"><div class=\"panel-heading\">"
                + "<b>Song results:</b></div><table class=\"table\">", "<tr><td><a href=\"http://www.azlyrics.com/"
                + "lyrics/{key}.html\"><b>{title}</b></a> by <b>{artist}</b></td></tr>", "</table></div>"},
        {"search2\\.j-lyric\\.net/index\\.php", "ka kt", "<div id=\"mnb\">", "<p class=\"mid\"><a href=\"http://"
                + "j-lyric.net/lyric/{key}.html\" title=\"{title}\">{title}</a> <a href=\"http://j-lyric.net/artist/"
                + "{a}/\">{artist}</a></p>", "</div>"},
        {"liriklaguindonesia\\.net/", "s", "<div id=\"site-content\">", "<article><h2><a href=\"https://"
                + "liriklaguindonesia.net/{key}/\"><span class=\"title\">{artist} - {title}</span></a></h2></article>",
                "</div>"},
        {"www\\.lyricsfreak\\.com/search\\.php", "q", "<div class=\"lf-list\">", "<div class=\"lf-list__row\">"
                + "<a href=\"/artist/{a}/\">{artist}</a> <a class=\"song\" href=\"/song/{key}.html\">{title}</a></div>",
                "</div>"},
        {"www\\.lyricsmint\\.com/search", "query", "<div class=\"container mx-auto my-2\">",
                "<a href=\"/song/{key}\">{title} - {artist}</a>", "</div>"},
        {"megalyrics\\.ru/search", "search", "<div id=\"search_index\"><table><tbody>", "<tr><td class=\"st-title\">"
                + "<a href=\"/lyric/{key}.htm\">{title}</a></td><td class=\"st-artist\">{artist}</td></tr>",
                "</tbody></table></div>"},
        {"mojim\\.com/([^/]+)\\.html", "", "<dl><dd class=\"mxsh_dd0\">歌名 / 歌手</dd>", "<dd class=\"mxsh_dd1\">"
                + "<span class=\"mxsh_ss4\"><a href=\"/song/{key}.htm\" title=\"{title}\">{title}</a></span> "
                + "<span class=\"mxsh_ss2\">{artist}</span></dd>", "</dl>"},
        {"www\\.musixmatch\\.com/search/(.+)", "", "<div id=\"search-all-results\">", "<div class=\"media-card-text\">"
                + "<a class=\"title\" href=\"/lyrics/song/{key}\">{title}</a> <span class=\"artist\">{artist}</span>"
                + "</div>", "</div>", "<div class=\"box box-style-plain\"><h2>Best Result</h2><a class=\"title\" "
                + "href=\"/lyrics/song/{key}\">{title}</a></div>"},
        {"petitlyrics\\.com/search_lyrics", "artist title", "<table id=\"lyrics_list\">", "<tr><td><a href=\"/lyrics/"
                + "{key}\">{title}</a> <a href=\"/artist/{a}\">{artist}</a></td></tr>", "</table>"},
        {"www\\.songteksten\\.nl/search", "query", "<table class=\"results\"><tbody>", "<tr><td><a href=\"/artist/"
                + "{a}.htm\">{artist}</a></td><td><a href=\"/songtekst/{key}/t.htm\">{title}</a></td></tr>",
                "</tbody></table>"},
        {"www\\.testimania\\.com/searchesp\\.php", "keyword", "<div id=\"content\"><ul class=\"search-list\">",
                "<li><a href=\"/testo/{key}\">{artist} - {title}</a></li>", "</ul></div>"},
    };

    /**
     * Lyric pages: host, path and query, whose group is the song key; the page, where {lines} stands
     * for the lyric lines joined by the separator ("<br>" and a newline unless a third one is given).
     */
    private static final String[][] PAGES = {
        {"www\\.azlyrics\\.com/lyrics/(.+)\\.html", "<h1>{title} lyrics</h1><h2>{artist}</h2><div>{lines}</div>"},
        {"j-lyric\\.net/lyric/(.+)\\.html", "<h1>{title}</h1><p id=\"Lyric\">{lines}</p>"},
        {"liriklaguindonesia\\.net/([^/]+)/", "<div id=\"site-content\"><h1 class=\"title\">{artist} - {title}</h1>"
                + "<blockquote><h2>Lirik Lagu {title}</h2>{lines}<div>Lagu lain dari {artist}</div></blockquote></div>"},
        {"www\\.lyrics\\.co\\.kr/\\?p=(.+)", "<h1 class=\"blog-title\">{artist} - {title}</h1>"
                + "<div class=\"blog-content\">{lines}</div>"},
        {"www\\.lyrics\\.com/lyric/(.+)", "<h1 id=\"lyric-title-text\">{title}</h1><div id=\"lyric-body-text\">"
                + "{lines}</div>"},
        {"www\\.lyricsfreak\\.com/song/(.+)\\.html", "<h1>{title}</h1><div id=\"content\">{lines}</div>"},
        {"www\\.lyricsmint\\.com/song/(.+)", "<div id=\"lyrics\"><h2>{title}</h2><p>{lines}</p></div>"},
        {"www\\.lyricsted\\.com/song-lyrics-(.+)/", "<div class=\"entry-content\"><h2>{title} - {artist}</h2>"
                + "<p><em>{lines}</em></p><div class=\"tags\"></div></div>", "</em><br><em>"},
        {"megalyrics\\.ru/lyric/(.+)\\.htm", "<h1>{artist} - {title}</h1><div class=\"text_inner\">{lines}</div>"},
        {"mojim\\.com/song/(.+)\\.htm", "<h1>{title}</h1><dl id=\"fsZx1\">{lines}</dl>", "<br>"},
        {"www\\.musica\\.com/letras\\.asp\\?letra=(.+)", "<h1>{title} - {artist}</h1><div id=\"letra\"><p>{lines}"
                + "</p></div>"},
        {"www\\.musixmatch\\.com/lyrics/song/(.+)", "<h1>{title}</h1><p class=\"mxm-lyrics__content\">"
                + "<span class=\"lyrics__content__ok\">{lines}</span></p>", "\n"},
        {"petitlyrics\\.com/lyrics/(.+)", "<h1>{title}</h1><div id=\"lyrics\"></div>"},
        {"www\\.songteksten\\.nl/songtekst/([^/]+)/.*\\.htm", "<div id=\"content\"><h1>{title}</h1><h5>{artist}</h5>"
                + "{lines}</div>"},
        {"www\\.testimania\\.com/testo/(.+)", "<div id=\"content\"><h1>{title}</h1><div id=\"lyrics\">{lines}</div>"
                + "</div>"},
    };

    /** One site's answer for a request, or null for an unknown address (404). */
    private Reply route(Request r) {
        String where = r.host + r.path;
        for (String[] search : SEARCHES) {
            Matcher m = Pattern.compile(search[0]).matcher(where);
            if (m.matches()) {
                String[] names = search[1].split(" ");
                List<Song> hits = m.groupCount() > 0 ? words(decode(m.group(1))) : names.length == 2
                        ? fields(r.query.get(names[0]), r.query.get(names[1])) : words(r.query.get(names[0]));
                StringBuilder b = new StringBuilder(search.length > 5 && !hits.isEmpty()
                        ? fill(search[5], hits.get(0), "") : "").append(search[2]);
                for (Song h : hits) {
                    b.append(fill(search[3], h, ""));
                }
                return page(b.append(search[4]));
            }
        }
        for (String[] page : PAGES) {
            Matcher m = Pattern.compile(page[0]).matcher(where + (r.rawQuery == null ? "" : "?" + r.rawQuery));
            if (m.matches()) {
                Song s = byKey(m.group(1));
                return s == null ? null : page(fill(page[1], s, page.length > 2 ? page[2] : "<br>\n"));
            }
        }
        switch (where) {
            case "www.lyrics.com/serp.php":
                Set<String> artists = new LinkedHashSet<>();
                fields(r.query.get("st"), "").forEach(h -> artists.add(h.artist));
                StringBuilder b = new StringBuilder("<table class=\"tdata\"><tbody>");
                for (String a : artists) {
                    b.append("<tr><td><a href=\"artist/").append(enc(a)).append("\" title=\"").append(esc(a))
                            .append("\">").append(esc(a)).append("</a></td></tr>");
                }
                return page(b.append("</tbody></table>"));
            case "petitlyrics.com/lib/pl-lib.js":
                return new Reply(200, "application/javascript; charset=UTF-8",
                        "$.ajaxSetup({headers: {'X-CSRF-Token': '" + token + "'}});\n");
            case "petitlyrics.com/com/get_lyrics.ajax":
                return petitlyricsAjax(r);
            case "api.vagalume.com.br/search.php":
                return vagalume(r.query.get("art"), r.query.get("mus"));
            default:
                break;
        }
        Matcher m = Pattern.compile("www\\.lyrics\\.com/artist/([^/]+)").matcher(where);
        StringBuilder b = new StringBuilder("<table class=\"tdata-ext\"><tbody>");
        for (Song h : m.matches() ? songs : List.<Song>of()) {
            if (h.artist.equalsIgnoreCase(decode(m.group(1)))) {
                b.append(fill("<tr><td><a href=\"lyric/{key}\">{title}</a></td></tr>", h, ""));
            }
        }
        return b.indexOf("<tr>") < 0 ? null : page(b.append("</tbody></table>"));
    }

    private Reply petitlyricsAjax(Request r) {
        if (!r.method.equals("POST") || !token.equals(r.headers.get("x-csrf-token"))) {
            return new Reply(403, HTML, "Forbidden");
        }
        Song s = byKey(r.query.get("lyrics_id"));
        if (s == null) {
            return null;
        }
        List<String> items = new ArrayList<>();
        for (String line : s.lines) {
            items.add("{\"lyrics\":\"" + Base64.getEncoder().encodeToString(line.getBytes(StandardCharsets.UTF_8))
                    + "\"}");
        }
        return new Reply(200, JSON, "[" + String.join(",", items) + "]\n");
    }

    private Reply vagalume(String art, String mus) {
        List<Song> hits = fields(art, mus);
        Song exact = hits.stream().filter(h -> h.artist.equalsIgnoreCase(art) && h.title.equalsIgnoreCase(mus))
                .findFirst().orElse(null);
        Song s = exact != null ? exact : hits.isEmpty() ? null : hits.get(0);
        // Only the fields built here are sent, while the real API's answer carries more, such as
        // the URLs of the artist and the song.
        return new Reply(200, JSON, s == null ? "{\"type\":\"notfound\"}" : "{\"type\":\""
                + (exact != null ? "exact" : "aprox") + "\",\"art\":{\"name\":" + json(s.artist) + "},\"mus\":[{\"id\":"
                + json(s.key) + ",\"name\":" + json(s.title) + ",\"text\":" + json(s.lyrics()) + "}]}");
    }

    /** Songs whose "artist title" holds every word of the query, ignoring case. */
    private List<Song> words(String query) {
        String[] words = (query == null ? "" : query).toLowerCase(Locale.ROOT).trim().split("\\s+");
        return songs.stream().filter(s -> Arrays.stream(words)
                .allMatch((s.artist + " " + s.title).toLowerCase(Locale.ROOT)::contains)).toList();
    }

    /** Songs whose artist holds the artist field and whose title holds the title field, ignoring case. */
    private List<Song> fields(String artist, String title) {
        String a = artist == null ? "" : artist.trim().toLowerCase(Locale.ROOT);
        String t = title == null ? "" : title.trim().toLowerCase(Locale.ROOT);
        return songs.stream().filter(s -> s.artist.toLowerCase(Locale.ROOT).contains(a)
                && s.title.toLowerCase(Locale.ROOT).contains(t)).toList();
    }

    private Song byKey(String key) {
        return songs.stream().filter(s -> s.key.equals(key)).findFirst().orElse(null);
    }

    /**
     * Every page sits in this one minimal shell titled "Lyrics", unlike the real sites, whose
     * pages carry their own titles, scripts and navigation.
     */
    private static Reply page(CharSequence body) {
        return new Reply(200, HTML, "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                + "<title>Lyrics</title></head><body>" + body + "</body></html>\n");
    }

    private static String fill(String template, Song s, String separator) {
        List<String> lines = new ArrayList<>();
        for (String line : s.lines) {
            lines.add(esc(line));
        }
        return template.replace("{key}", s.key).replace("{a}", enc(s.artist)).replace("{artist}", esc(s.artist))
                .replace("{title}", esc(s.title)).replace("{lines}", String.join(separator, lines));
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String json(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\t", "\\t") + "\"";
    }

    private static String enc(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }
}
