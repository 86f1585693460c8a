// Stand-in for the VPN provider's HTTP servers, on this machine:
//   /config                     the remote-config values: "vpnSetting", the JSON text of vpnSetting.json
//                               with authURL and expireDate pointing at this server's /check and /expire
//   /check?username=..&imei=..  "correct,<expiry date>" for an account that a test added, else a refusal
//   /expire?username=..         that account's expiry date, empty for an unknown account
// Run: java stubs/server/provider/ProviderServer.java [port]   (from the project's root; port 8080 by default)
package provider;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProviderServer {
    private final HttpServer server;
    private final Map<String, String> expiryByAccount = new ConcurrentHashMap<>();

    public ProviderServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/config", exchange -> {
            String setting = Files.readString(Path.of("stubs/server/provider/vpnSetting.json")).trim();
            String self = "http://" + exchange.getRequestHeaders().getFirst("Host");
            setting = setting.substring(0, setting.lastIndexOf('}'))
                    + ", \"authURL\": \"" + self + "/check\", \"expireDate\": \"" + self + "/expire\"}";
            reply(exchange, "{\"vpnSetting\": \"" + setting.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
        });
        server.createContext("/check", exchange -> {
            String expiry = expiryByAccount.get(username(exchange));
            reply(exchange, expiry == null ? "Account not found" : "correct," + expiry);
        });
        server.createContext("/expire", exchange -> reply(exchange, expiryByAccount.getOrDefault(username(exchange), "")));
        server.start();
    }

    /** Adds an account that the account check accepts until [expiry]. */
    public void addAccount(String username, String expiry) {
        expiryByAccount.put(username, expiry);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static String username(HttpExchange exchange) {
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("username=")) {
                return URLDecoder.decode(pair.substring("username=".length()), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    private static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        ProviderServer server = new ProviderServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Provider stand-in server on http://localhost:" + server.port());
    }
}
