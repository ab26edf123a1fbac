// Stand-in for the log server, which can't be had: keeps each POST body it gets and answers 200.
// Run: java -cp target/test-classes cn.uc.paysdk.stub.LogServer PORT [FILE]
// (FILE gets each body on a line of its own); tests start it on port 0 and read bodies().
package cn.uc.paysdk.stub;

import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LogServer {
    private final HttpServer server;
    private final List<String> bodies = Collections.synchronizedList(new ArrayList<String>());

    private LogServer(int port, final String file) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            bodies.add(new String(body, StandardCharsets.UTF_8));
            if (file != null) {
                try (OutputStream out = new FileOutputStream(file, true)) {
                    out.write(body);
                    out.write('\n');
                }
            }
            System.out.println("log server got " + body.length + " bytes at " + exchange.getRequestURI());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    public static LogServer start(int port, String file) throws IOException {
        return new LogServer(port, file);
    }

    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/log";
    }

    public List<String> bodies() {
        return bodies;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        LogServer server = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null);
        System.out.println("log server listening at " + server.url());
    }
}
