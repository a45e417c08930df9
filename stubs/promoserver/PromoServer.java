// Stand-in for the promo server, which can't be had here. On the JDK's HTTP server it answers the GET that
// PromoManager sends (code, app, app_version, os, os_version) with JSON {status, code, hints}, looking the code up
// in codes.txt beside it: status 0 and the code's hints for a code it holds, status 1 otherwise.
package promoserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class PromoServer {
    public static HttpServer start(int port, Path codesFile) throws IOException {
        final Map<String, Integer> codes = new HashMap<>();
        for (String line : Files.readAllLines(codesFile)) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length == 2 && !fields[0].startsWith("#")) {
                codes.put(fields[0], Integer.parseInt(fields[1]));
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String code = "";
                String query = exchange.getRequestURI().getQuery();
                for (String param : (query == null ? "" : query).split("&")) {
                    if (param.startsWith("code=")) code = param.substring(5).replaceAll("[^A-Za-z0-9]", "");
                }
                Integer hints = codes.get(code);
                byte[] body = String.format("{\"status\":%d,\"code\":\"%s\",\"hints\":%d}",
                        hints == null ? 1 : 0, code, hints == null ? 0 : hints).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        start(port, Paths.get(args.length > 1 ? args[1] : "stubs/promoserver/codes.txt"));
        System.out.println("Promo server stand-in: http://127.0.0.1:" + port + "/promo.php");
    }
}
