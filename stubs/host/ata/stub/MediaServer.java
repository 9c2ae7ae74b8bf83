package ata.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Stand-in for the media server that the media client (RemoteClient on http://<media_url>:80/,
 * the port fixed by the code) and the avatar upload call: plain HTTP on loopback. Any .png path
 * (AssetManager asks for <media_prefix>/images/<density>/<name>.png, the cross promo for its logo
 * and banner) gets a placeholder: one solid square whose colour follows the name, so different
 * pictures tell apart. POST /upload/<file id> (the url of game/file/upload_image_start) keeps the
 * multipart file for the game server's avatar answers. Anything else is 404.
 *
 * Run alone: java ata.stub.MediaServer [port] (default 80).
 */
public class MediaServer {

    private static final Pattern UPLOAD_PATH = Pattern.compile("/upload/(\\d+)/?");
    private static final Map<Long, byte[]> UPLOADS = new ConcurrentHashMap<>();

    private final HttpServer server;

    public static MediaServer start(int port) throws IOException {
        return new MediaServer(port);
    }

    public MediaServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The file uploaded under this id, or null. */
    static byte[] upload(long fileId) {
        return UPLOADS.get(fileId);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        Matcher upload = UPLOAD_PATH.matcher(path);
        if (exchange.getRequestMethod().equals("POST") && upload.matches()) {
            byte[] file = multipartFile(body, exchange.getRequestHeaders().getFirst("Content-Type"));
            if (file == null) {
                send(exchange, 400, "text/plain", "No file in the upload".getBytes(StandardCharsets.UTF_8));
            } else {
                UPLOADS.put(Long.parseLong(upload.group(1)), file);
                send(exchange, 201, "text/plain", new byte[0]);
            }
        } else if (path.endsWith(".png")) {
            send(exchange, 200, "image/png", png(96, 96, 0x404040 | (path.hashCode() & 0xbfbfbf), false));
        } else {
            send(exchange, 404, "text/plain", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The content of the part that carries a filename, or null. */
    private static byte[] multipartFile(byte[] body, String contentType) {
        if (contentType == null || !contentType.contains("boundary=")) {
            return null;
        }
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).trim();
        int header = text.indexOf("filename=");
        int start = header < 0 ? -1 : text.indexOf("\r\n\r\n", header);
        int end = start < 0 ? -1 : text.indexOf("\r\n" + boundary, start);
        return end < 0 ? null : text.substring(start + 4, end).getBytes(StandardCharsets.ISO_8859_1);
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * A PNG of the given size holding one solid shape in the colour rgb: the whole square, or a
     * disc on a transparent ground.
     */
    static byte[] png(int width, int height, int rgb, boolean disc) {
        try {
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            for (int y = 0; y < height; y++) {
                pixels.write(0);
                for (int x = 0; x < width; x++) {
                    double dx = x + 0.5 - width / 2.0;
                    double dy = y + 0.5 - height / 2.0;
                    boolean inside = !disc || dx * dx + dy * dy <= width * width / 4.0;
                    pixels.write(rgb >> 16 & 0xff);
                    pixels.write(rgb >> 8 & 0xff);
                    pixels.write(rgb & 0xff);
                    pixels.write(inside ? 0xff : 0);
                }
            }
            Deflater deflater = new Deflater();
            deflater.setInput(pixels.toByteArray());
            deflater.finish();
            ByteArrayOutputStream compressed = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            while (!deflater.finished()) {
                compressed.write(buffer, 0, deflater.deflate(buffer));
            }
            deflater.end();

            ByteArrayOutputStream png = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(png);
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream headerOut = new DataOutputStream(header);
            headerOut.writeInt(width);
            headerOut.writeInt(height);
            headerOut.write(new byte[] {8, 6, 0, 0, 0});
            chunk(out, "IHDR", header.toByteArray());
            chunk(out, "IDAT", compressed.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.writeInt(data.length);
        out.write(name);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    public static void main(String[] args) throws IOException {
        MediaServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 80);
        System.out.println("Media stand-in at http://127.0.0.1:" + server.getPort() + "/");
    }
}
