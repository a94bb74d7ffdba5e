package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the HTTP hosts the tests call (Kubernetes API, Azure login and ARM, AWS query
 * APIs, ShareFile, vCloud Director, App Volumes Manager, XenServer XML-RPC, the Node.js agent).
 * It answers each request with a recorded answer from a data folder, one folder per host:
 * the file &lt;folder&gt;/&lt;request path&gt;[/&lt;action&gt;].&lt;METHOD&gt;, where the action is the
 * AWS "Action" parameter (query or form body) or the XML-RPC methodName, when the request has
 * one. The path "/" is the file "root". A file whose first line is "HTTP &lt;code&gt;" answers with that
 * status and the rest of the file; others answer 200. No file gives 404. A file beside the answer
 * named as the answer plus ".headers" holds "Name: value" lines sent as response headers (a
 * session token, a cookie).
 *
 * Usage: HttpStandIn dataFolder port
 */
public class HttpStandIn {
    private static final Pattern ACTION = Pattern.compile("(?:^|[?&])Action=([^&]+)");
    private static final Pattern METHOD_NAME = Pattern.compile("<methodName>\\s*([^<\\s]+)\\s*</methodName>");

    private final File folder;
    private final HttpServer server;

    public HttpStandIn(File folder, int port) throws IOException {
        this.folder = folder;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        String name = path.equals("/") ? "root" : path.substring(1);
        Matcher action = ACTION.matcher(exchange.getRequestURI().getRawQuery() == null ? body : exchange.getRequestURI().getRawQuery() + "&" + body);
        Matcher methodName = METHOD_NAME.matcher(body);
        if (action.find()) {
            name += "/" + URLDecoder.decode(action.group(1), StandardCharsets.UTF_8);
        } else if (methodName.find()) {
            name += "/" + methodName.group(1);
        }
        File file = new File(folder, name + "." + exchange.getRequestMethod());
        int status = 404;
        byte[] answer = ("No recorded answer for " + exchange.getRequestMethod() + " " + name).getBytes(StandardCharsets.UTF_8);
        if (file.isFile()) {
            String text = Files.readString(file.toPath());
            status = 200;
            if (text.startsWith("HTTP ")) {
                status = Integer.parseInt(text.substring(5, text.indexOf('\n')).trim());
                text = text.substring(text.indexOf('\n') + 1);
            }
            answer = text.getBytes(StandardCharsets.UTF_8);
            String type = text.trim().startsWith("<") ? "text/xml" : text.trim().startsWith("{") || text.trim().startsWith("[") ? "application/json" : "text/plain";
            exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
            File headers = new File(folder, name + "." + exchange.getRequestMethod() + ".headers");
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

    public static void main(String[] args) throws IOException {
        HttpStandIn standIn = new HttpStandIn(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Serving " + args[0] + " on 127.0.0.1:" + standIn.getPort());
    }
}
