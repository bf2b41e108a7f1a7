// Stand-in for the Aliyun OSS service, which can't be had here: keeps what the SDK's putObject sends and answers its getObjectMetadata.
package oss;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class OssServer {
    // PUT /bucket/key keeps the body at folder/bucket/key; HEAD /bucket/key answers its length, or 404.
    public static HttpServer start(int port, String folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath());
            // Any method other than PUT is answered like a HEAD, with no body, and no request
            // signature is checked, unlike OSS, which verifies the Authorization header.
            if ("PUT".equals(exchange.getRequestMethod())) {
                file.getParentFile().mkdirs();
                Files.copy(exchange.getRequestBody(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                exchange.sendResponseHeaders(200, -1);
            } else if (file.isFile()) {
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(file.length()));
                exchange.sendResponseHeaders(200, -1);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args[1]);
    }
}
