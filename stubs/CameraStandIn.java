/*
 * Stand-in for the 360° camera (a device, not to be had here): the camera's Wi-Fi HTTP API as the
 * app and network.HttpConnector call it. Pictures are real JPEG images in the 2:1 shape of a
 * panorama, drawn when they are taken; the live preview is a motion-JPEG stream of real frames.
 * Usage: java stubs/CameraStandIn.java [port]   (default 8091, on 127.0.0.1; JDK only)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CameraStandIn {
    static final Map<String, byte[]> files = new ConcurrentHashMap<>();
    static final Map<String, String> commands = new ConcurrentHashMap<>(); // command id -> file name, once done
    static volatile String latestFile = "";
    static volatile int state = 0, pictures = 0, sessions = 0;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", CameraStandIn::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    static void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath();
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String host = x.getRequestHeaders().getFirst("Host");
            if (x.getRequestMethod().equals("GET") && path.startsWith("/files/") && files.containsKey(path.substring(7))) {
                send(x, 200, "image/jpeg", files.get(path.substring(7)));
            } else if (path.equals("/osc/state")) {
                String url = latestFile.isEmpty() ? "" : "http://" + host + "/files/" + latestFile;
                // The battery level is always 0.8 here, where a real camera reports its actual
                // charge.
                json(x, "{\"fingerprint\":\"FIG_" + state + "\",\"state\":{\"batteryLevel\":0.8,\"_latestFileUrl\":\"" + url + "\"}}");
            } else if (path.equals("/osc/commands/status")) {
                String id = field(body, "id"), file = commands.get(id);
                json(x, file == null
                        ? "{\"name\":\"camera.takePicture\",\"state\":\"inProgress\",\"id\":\"" + id + "\",\"progress\":{\"completion\":0.5}}"
                        : "{\"name\":\"camera.takePicture\",\"state\":\"done\",\"results\":{\"fileUrl\":\"http://" + host + "/files/" + file + "\"}}");
            } else if (path.equals("/osc/commands/execute")) {
                execute(x, field(body, "name"));
            } else {
                send(x, 404, "text/plain", "no such call".getBytes());
            }
        } catch (IOException e) {
            System.err.println("camera: " + e);
        } finally {
            x.close();
        }
    }

    static void execute(HttpExchange x, String name) throws IOException {
        switch (String.valueOf(name)) {
            case "camera.startSession":
                json(x, "{\"name\":\"camera.startSession\",\"state\":\"done\",\"results\":{\"sessionId\":\"SID_" + (++sessions) + "\",\"timeout\":180}}");
                break;
            case "camera.setOptions":
                // The options in the request body are ignored here and the answer is always done,
                // where a real camera applies them.
                json(x, "{\"name\":\"camera.setOptions\",\"state\":\"done\"}");
                break;
            case "camera.takePicture":
                String id = String.valueOf(++pictures), file = String.format("R%07d.JPG", pictures);
                new Thread(() -> { // the camera stitches for a moment before the file is there
                    pause(1000);
                    files.put(file, jpeg(1024, 512, "R" + id));
                    latestFile = file;
                    state++;
                    commands.put(id, file);
                }).start();
                json(x, "{\"name\":\"camera.takePicture\",\"state\":\"inProgress\",\"id\":\"" + id + "\",\"progress\":{\"completion\":0}}");
                break;
            case "camera.getLivePreview":
                x.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=frame");
                x.sendResponseHeaders(200, 0);
                OutputStream out = x.getResponseBody();
                for (int i = 0; i < 3000; i++) { // bounded: ten minutes at five frames a second
                    byte[] frame = jpeg(320, 160, "LIVE " + i);
                    out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + frame.length + "\r\n\r\n").getBytes());
                    out.write(frame);
                    out.write("\r\n".getBytes());
                    out.flush();
                    pause(200);
                }
                break;
            default:
                send(x, 400, "application/json", ("{\"name\":\"" + name + "\",\"state\":\"error\",\"error\":{\"code\":\"unknownCommand\",\"message\":\"unknown command\"}}").getBytes());
        }
    }

    static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    static byte[] jpeg(int width, int height, String label) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setPaint(new GradientPaint(0, 0, new Color(30, 80, 160), width, height, new Color(240, 200, 80)));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.WHITE); // a sun whose place tells the pictures and the frames apart
        g.fillOval(Math.floorMod(label.hashCode(), width - height / 4), height / 3, height / 4, height / 4);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    static void json(HttpExchange x, String body) throws IOException {
        send(x, 200, "application/json;charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length);
        x.getResponseBody().write(body);
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
