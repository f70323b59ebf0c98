// Stand-in for the EIAC authentication server, which cannot be had here: it answers UidPlugin's
// token checks from the token table in tokens.txt beside it. Run from the project root:
// java stubs/eiac/EiacServer.java
package eiac;

import com.sun.net.httpserver.HttpServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

public class EiacServer {

    private static final AtomicLong serial = new AtomicLong();

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("EIAC stand-in listening; stop it with Ctrl+C");
    }

    /** Starts the stand-in at the EIACServer address of the shipped UidPlugin.properties. */
    public static HttpServer start() throws IOException {
        Properties prop = new Properties();
        try (InputStream in = new FileInputStream("src/main/resources/com/quanorex/plugin/UidPlugin.properties")) {
            prop.load(in);
        }
        URL url = new URL(prop.getProperty("EIACServer"));
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", url.getPort()), 0);
        server.createContext(url.getPath(), exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "GBK"));
            }
            byte[] reply = answer(query.get("EIACSSOToken"), query.get("AppKeyword")).getBytes("GBK");
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=GBK");
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        return server;
    }

    private static String answer(String token, String appKeyword) throws IOException {
        for (String line : Files.readAllLines(Paths.get("stubs/eiac/tokens.txt"), StandardCharsets.UTF_8)) {
            String[] f = line.split("\\|", -1);
            if (line.startsWith("#") || !f[0].equals(token)) continue;
            if (!f[1].equals(appKeyword)) return "<authnum>0</authnum><error>Token不属于该应用</error>";
            String timelimit = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 1800000));
            return "<authnum>1</authnum><serialnum>" + serial.incrementAndGet() + "</serialnum>"
                    + "<username>" + f[2] + "</username><corpname>" + f[3] + "</corpname>"
                    + "<deptname>" + f[4] + "</deptname><role>" + f[5] + "</role>"
                    + "<timelimit>" + timelimit + "</timelimit>";
        }
        return "<authnum>0</authnum><error>Token无效或已过期</error>";
    }
}
