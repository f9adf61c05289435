// Stand-in for a remote photo media server on the network: lists the photos of a folder (GET /:
// one line per photo, "title<TAB>last-modified millis<TAB>URL") and serves each as a JPEG scaled
// to fit the width and height asked (GET /<name>?format=JPEG,width=W,height=H).
//   java -cp stubs/target/classes servers.PhotoMediaServer [port] [folder]
package servers;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class PhotoMediaServer {
    private static final Pattern SIZE = Pattern.compile("width=(\\d+),height=(\\d+)");
    private final HttpServer server;
    private final File folder;

    public PhotoMediaServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }
    public int getPort() { return server.getAddress().getPort(); }
    public void stop() { server.stop(0); }

    private void handle(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring(1);
        try {
            if (name.isEmpty()) {
                StringBuilder list = new StringBuilder();
                String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
                File[] files = folder.listFiles((d, n) -> n.toLowerCase().matches(".*\\.(jpe?g|gif|png)"));
                Arrays.sort(files);
                for (File f : files) {
                    list.append(f.getName()).append('\t').append(f.lastModified()).append('\t').append(base)
                            .append(URLEncoder.encode(f.getName(), StandardCharsets.UTF_8).replace("+", "%20"))
                            .append("?format=JPEG,width=640,height=480\n");
                }
                reply(ex, 200, "text/plain; charset=utf-8", list.toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            File file = new File(folder, new File(name).getName());
            BufferedImage image = file.isFile() ? ImageIO.read(file) : null;
            if (image == null) {
                reply(ex, 404, "text/plain", ("No photo " + name).getBytes(StandardCharsets.UTF_8));
                return;
            }
            Matcher m = SIZE.matcher(String.valueOf(ex.getRequestURI().getQuery()));
            double scale = 1;
            if (m.find()) {
                scale = Math.min(1, Math.min(Double.parseDouble(m.group(1)) / image.getWidth(),
                        Double.parseDouble(m.group(2)) / image.getHeight()));
            }
            int w = Math.max(1, (int) Math.round(image.getWidth() * scale));
            int h = Math.max(1, (int) Math.round(image.getHeight() * scale));
            BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = scaled.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(image, 0, 0, w, h, null);
            g.dispose();
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            ImageIO.write(scaled, "jpg", jpeg);
            reply(ex, 200, "image/jpeg", jpeg.toByteArray());
        } catch (Exception e) {
            reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }
    private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8082;
        File folder = new File(args.length > 1 ? args[1] : ".");
        PhotoMediaServer s = new PhotoMediaServer(port, folder);
        System.out.println("Photo media server on http://127.0.0.1:" + s.getPort() + "/ serving " + folder.getAbsolutePath());
    }
}
