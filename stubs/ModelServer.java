/*
 * Stand-in for the server behind Voice.MODEL_URL, which these machines can't reach. It serves the
 * files of one folder by name over HTTP on localhost, with Content-Length, and answers 404 for a
 * name that the folder doesn't hold. The tests start it; by hand:
 * java stubs/ModelServer.java <folder> <port>
 */
package com.norrovex.ledger;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class ModelServer {

    /** Starts serving folder on port (0 picks a free one); the caller stops the server. */
    public static HttpServer start(File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream out = exchange.getResponseBody()) { Files.copy(file.toPath(), out); }
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("serving " + args[0] + " at http://localhost:" + server.getAddress().getPort() + "/");
    }
}
