package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the HTTP hosts the tests call (Kubernetes API, Azure login and ARM, AWS query
 * APIs, ShareFile, vCloud Director, App Volumes Manager, XenServer XML-RPC, the Node.js agent).
 * It answers each request with a recorded answer from a data folder, one folder per host:
 * the file &lt;folder&gt;/&lt;request path&gt;[/&lt;action&gt;].&lt;METHOD&gt;, where the action is the
 * AWS "Action" parameter (query or form body) or the XML-RPC methodName, when the request has
 * one. The path "/" is the file "root". A file whose first line is "HTTP &lt;code&gt;" answers with that
 * status and the rest of the file; others answer 200. No file gives 404. A file whose first line
 * is "REQUIRE &lt;text&gt;" answers only requests whose URL-decoded query or body, or one of whose
 * headers, contains the text (a password, a Basic or Bearer credential, say); others get the file
 * &lt;name&gt;.denied.&lt;METHOD&gt;. The file parts of a multipart/form-data upload are kept in
 * {@link #uploads}; an upload whose body is not a complete multipart body with a file gets 400. A
 * file beside the answer file named as it plus ".headers" holds "Name: value" lines sent as
 * response headers (a session token, a cookie).
 * Where that name is also a folder, the answer may come from inside it: the file or folder whose
 * name is the longest one the URL-decoded query and body contain is taken, again and again, and
 * the deepest such file that exists answers (so GetMetricStatistics/vol-1/VolumeReadBytes.POST
 * answers for that metric of that volume, GetMetricStatistics.POST for the others).
 * "{{base}}" in an answer becomes the stand-in's own URL (for links back to it, such as nextLink).
 * With "https" it serves HTTPS with a self-signed key made by keytool at start.
 *
 * Usage: HttpStandIn dataFolder port [https]
 */
public class HttpStandIn {
    private static final Pattern ACTION = Pattern.compile("(?:^|[?&])Action=([^&]+)");
    private static final Pattern METHOD_NAME = Pattern.compile("<methodName>\\s*([^<\\s]+)\\s*</methodName>");

    private final File folder;
    private final HttpServer server;

    public HttpStandIn(File folder, int port) throws IOException {
        this(folder, port, false);
    }

    public HttpStandIn(File folder, int port, boolean https) throws IOException {
        this.folder = folder;
        this.server = https ? HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0) : HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        if (https) {
            ((HttpsServer) server).setHttpsConfigurator(new HttpsConfigurator(selfSigned()));
        }
        server.createContext("/", this::answer);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBase() {
        return (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + getPort();
    }

    private static SSLContext selfSigned() throws IOException {
        try {
            File store = File.createTempFile("standin", ".p12");
            store.delete();
            store.deleteOnExit();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "standin", "-keyalg", "RSA",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "3650", "-storetype", "PKCS12",
                    "-keystore", store.getPath(), "-storepass", "standin", "-keypass", "standin").inheritIO().start();
            keytool.waitFor();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (java.io.InputStream in = Files.newInputStream(store.toPath())) {
                keys.load(in, "standin".toCharArray());
            }
            KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            managers.init(keys, "standin".toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(managers.getKeyManagers(), null, null);
            return context;
        } catch (Exception e) {
            throw new IOException("No HTTPS key: " + e, e);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        byte[] bytes = exchange.getRequestBody().readAllBytes();
        String body = new String(bytes, StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        String name = path.equals("/") ? "root" : path.substring(1);
        Matcher action = ACTION.matcher(exchange.getRequestURI().getRawQuery() == null ? body : exchange.getRequestURI().getRawQuery() + "&" + body);
        Matcher methodName = METHOD_NAME.matcher(body);
        if (action.find()) {
            name += "/" + URLDecoder.decode(action.group(1), StandardCharsets.UTF_8);
        } else if (methodName.find()) {
            name += "/" + methodName.group(1);
        }
        String request = URLDecoder.decode((exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery()) + "&" + body, StandardCharsets.UTF_8);
        String method = "." + exchange.getRequestMethod();
        String found = name;
        for (String best = ""; best != null && new File(folder, name).isDirectory(); name += "/" + best) {
            best = null;
            for (String child : new File(folder, name).list()) {
                String key = child.endsWith(method) ? child.substring(0, child.length() - method.length()) : new File(folder, name + "/" + child).isDirectory() ? child : null;
                if (key != null && request.contains(key) && (best == null || key.length() > best.length())) {
                    best = key;
                }
            }
            if (best != null && new File(folder, name + "/" + best + method).isFile()) {
                found = name + "/" + best;
            }
        }
        name = found;
        File file = new File(folder, name + "." + exchange.getRequestMethod());
        int status = 404;
        byte[] answer = ("No recorded answer for " + exchange.getRequestMethod() + " " + name).getBytes(StandardCharsets.UTF_8);
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        boolean rejected = file.isFile() && contentType != null && contentType.startsWith("multipart/form-data") && !receiveFiles(contentType, bytes);
        if (rejected) {
            status = 400;
            answer = "Incomplete multipart upload".getBytes(StandardCharsets.UTF_8);
        }
        if (!rejected && file.isFile() && Files.readString(file.toPath(), StandardCharsets.ISO_8859_1).startsWith("REQUIRE ")) {
            String text = Files.readString(file.toPath(), StandardCharsets.ISO_8859_1);
            String required = text.substring(8, text.indexOf('\n')).trim();
            String query = exchange.getRequestURI().getRawQuery();
            boolean given = URLDecoder.decode((query == null ? "" : query) + "&" + body, StandardCharsets.UTF_8).contains(required)
                    || exchange.getRequestHeaders().values().toString().contains(required);
            file = given ? file : new File(folder, name + ".denied." + exchange.getRequestMethod());
        }
        if (!rejected && file.isFile()) {
            byte[] data = Files.readAllBytes(file.toPath());
            String text = new String(data, StandardCharsets.ISO_8859_1);
            status = 200;
            if (text.startsWith("REQUIRE ")) {
                data = Arrays.copyOfRange(data, text.indexOf('\n') + 1, data.length);
                text = text.substring(text.indexOf('\n') + 1);
            }
            if (text.startsWith("HTTP ")) {
                status = Integer.parseInt(text.substring(5, text.indexOf('\n')).trim());
                data = Arrays.copyOfRange(data, text.indexOf('\n') + 1, data.length);
                text = text.substring(text.indexOf('\n') + 1);
            }
            if (text.contains("{{base}}")) {
                data = new String(data, StandardCharsets.UTF_8).replace("{{base}}", getBase()).getBytes(StandardCharsets.UTF_8);
            }
            answer = data;
            String type = text.trim().startsWith("<") ? "text/xml" : text.trim().startsWith("{") || text.trim().startsWith("[") ? "application/json" : "text/plain";
            exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
            File headers = new File(file.getPath() + ".headers");
            for (String header : headers.isFile() ? Files.readAllLines(headers.toPath()) : java.util.List.<String>of()) {
                if (header.indexOf(':') > 0) {
                    exchange.getResponseHeaders().add(header.substring(0, header.indexOf(':')).trim(), header.substring(header.indexOf(':') + 1).trim());
                }
            }
        }
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /** The files received in multipart/form-data uploads: file name to its bytes. */
    public final Map<String, byte[]> uploads = new ConcurrentHashMap<String, byte[]>();

    /**
     * Keeps the file parts of a multipart/form-data body; false when the body is not a complete
     * multipart body holding a file.
     */
    private boolean receiveFiles(String contentType, byte[] body) {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
        if (!boundary.find()) {
            return false;
        }
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary.group(1);
        if (!text.contains("\r\n" + delimiter + "--")) {
            return false;
        }
        boolean received = false;
        for (int start = text.indexOf(delimiter); start >= 0 && !text.startsWith("--", start + delimiter.length()); ) {
            int headersEnd = text.indexOf("\r\n\r\n", start);
            int end = text.indexOf("\r\n" + delimiter, start + delimiter.length());
            if (headersEnd < 0 || end < 0 || headersEnd > end) {
                return false;
            }
            Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(text.substring(start, headersEnd));
            if (fileName.find()) {
                uploads.put(fileName.group(1), Arrays.copyOfRange(body, headersEnd + 4, end));
                System.out.println("Received upload " + fileName.group(1) + " (" + (end - headersEnd - 4) + " bytes)");
                received = true;
            }
            start = end + 2;
        }
        return received;
    }

    public static void main(String[] args) throws IOException {
        HttpStandIn standIn = new HttpStandIn(new File(args[0]), Integer.parseInt(args[1]), args.length > 2 && args[2].equalsIgnoreCase("https"));
        System.out.println("Serving " + args[0] + " on " + standIn.getBase());
    }
}
