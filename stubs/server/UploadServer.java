/*
 * Stand-in for the crash-log upload server: listens on 8012 and saves each POSTed body under the
 * file name given as ?name=, in the folder named on the command line.
 * Start: java stubs/server/UploadServer.java target/uploads
 */
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class UploadServer {
    public static void main(String[] args) throws Exception {
        final File folder = new File(args[0]);
        folder.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress(8012), 0);
        server.createContext("/upload", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            String name = query != null && query.startsWith("name=")
                    ? new File(URLDecoder.decode(query.substring(5), StandardCharsets.UTF_8)).getName()
                    : "";
            int status = 400;
            if ("POST".equals(exchange.getRequestMethod()) && !name.isEmpty()) {
                try (InputStream body = exchange.getRequestBody()) {
                    Files.copy(body, new File(folder, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                status = 200;
                System.out.println("saved " + name);
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        System.out.println("upload server on 8012, saving into " + folder);
    }
}
