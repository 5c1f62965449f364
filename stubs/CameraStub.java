// Stand-in for the network camera, a device that isn't here: an HTTP server on this machine that
// answers GET /jpg/image.jpg with a JPEG when the request's Basic credentials match, 401 otherwise.
// The camera's RTSP video is not rebuilt. Start: java stubs/CameraStub.java PORT LOGIN PASSWORD
package stubs;

import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.Base64;
import javax.imageio.ImageIO;

public class CameraStub {

    public static HttpServer start(int port, String login, String password) throws Exception {
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
        String auth = "Basic " + Base64.getEncoder().encodeToString((login + ":" + password).getBytes());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/jpg/image.jpg", ex -> {
            boolean ok = auth.equals(ex.getRequestHeaders().getFirst("Authorization"));
            ex.getResponseHeaders().set("Content-Type", "image/jpeg");
            ex.sendResponseHeaders(ok ? 200 : 401, ok ? jpg.size() : -1);
            if (ok) ex.getResponseBody().write(jpg.toByteArray());
            ex.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), args[1], args[2]);
    }
}
