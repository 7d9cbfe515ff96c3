/*
 * Stand-in for the bank's DLL verification server (not here), which HashAndSizeDllVerifierImpl asks whether the
 * native libraries the applet is about to load are trusted: GET <verification.servlet.url>?q=NAME|SIZE|SHA1|...|
 * It answers TRUSTED when every NAME|SIZE|SHA1 triple of the query stands in the allow-list file it is given
 * (one triple a line, as the verifier writes them; '#' starts a comment), UNTRUSTED otherwise. It listens on
 * 127.0.0.1 and prints its URL. Run with Java's single-file launcher:
 *
 *     java stubs/server/DllVerificationServer.java ALLOW-LIST [PORT]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

public class DllVerificationServer
{
    public static void main(String[] args) throws IOException
    {
        final Set<String> allowed = new HashSet<String>();
        for (String line : Files.readAllLines(Paths.get(args[0])))
        {
            line = line.trim();
            if (line.length() > 0 && !line.startsWith("#"))
                allowed.add(line.toUpperCase());
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler()
        {
            public void handle(HttpExchange exchange) throws IOException
            {
                String query = exchange.getRequestURI().getRawQuery();
                String q = query != null && query.startsWith("q=") ? URLDecoder.decode(query.substring(2), "UTF-8") : "";
                String[] fields = q.split("\\|");
                boolean trusted = q.length() > 0 && fields.length % 3 == 0;
                for (int i = 0; trusted && i < fields.length; i += 3)
                    trusted = allowed.contains((fields[i] + "|" + fields[i + 1] + "|" + fields[i + 2]).toUpperCase());
                String answer = trusted ? "TRUSTED" : "UNTRUSTED";
                System.out.println(answer + " " + q);
                byte[] body = (answer + "\n").getBytes("US-ASCII");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream os = exchange.getResponseBody();
                os.write(body);
                os.close();
            }
        });
        server.start();
        System.out.println("http://127.0.0.1:" + server.getAddress().getPort() + "/verify");
    }
}
