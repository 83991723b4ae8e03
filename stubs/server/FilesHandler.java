/*
 * Part of the content API stand-in (see ContentServer): files/<site id>/<path> serves
 * sites/<site id>/files/<path> (images, SVG maps). An image URL may end in the app's size suffix
 * "=s<px>": a PNG or JPEG larger than px on its longer side is scaled down to px there, a smaller
 * one is served as it is; SVG and other text files are served with {base} filled in.
 */
package server;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

class FilesHandler implements ContentServer.Endpoint {
    private static final Pattern SIZED = Pattern.compile("(.*)=s(\\d+)");
    private final SiteData data;

    FilesHandler(SiteData data) {
        this.data = data;
    }

    @Override
    public void handle(ContentServer.Call call) throws Exception {
        String rest = call.path.substring("/files/".length());
        int size = 0;
        Matcher sized = SIZED.matcher(rest);
        if (sized.matches()) {
            rest = sized.group(1);
            size = Integer.parseInt(sized.group(2));
        }
        int slash = rest.indexOf('/');
        if (slash <= 0 || rest.contains("..")) {
            throw new ContentServer.NotFound(call.path);
        }
        File file = new File(new File(new File(new File(data.root, "sites"), rest.substring(0, slash)), "files"),
                rest.substring(slash + 1));
        if (!file.isFile()) {
            throw new ContentServer.NotFound(call.path);
        }
        String name = file.getName().toLowerCase();
        if (name.endsWith(".svg")) {
            call.send(200, "image/svg+xml", SiteData.text(file, call.base).getBytes("UTF-8"));
        } else if (name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg")) {
            String type = name.endsWith(".png") ? "png" : "jpeg";
            call.send(200, "image/" + type, scaled(file, size, type));
        } else {
            call.send(200, name.endsWith(".html") ? "text/html; charset=utf-8"
                    : SiteData.isText(name) ? "text/plain; charset=utf-8" : "application/octet-stream",
                    SiteData.isText(name) ? SiteData.text(file, call.base).getBytes("UTF-8") : Files.readAllBytes(file.toPath()));
        }
    }

    /** The image with its longer side at most size pixels (size 0: as it is). */
    private static byte[] scaled(File file, int size, String type) throws Exception {
        byte[] original = Files.readAllBytes(file.toPath());
        if (size <= 0) {
            return original;
        }
        System.setProperty("java.awt.headless", "true");
        BufferedImage image = ImageIO.read(file);
        int w = image.getWidth();
        int h = image.getHeight();
        if (Math.max(w, h) <= size) {
            return original;
        }
        double f = (double) size / Math.max(w, h);
        int sw = Math.max(1, (int) Math.round(w * f));
        int sh = Math.max(1, (int) Math.round(h * f));
        BufferedImage out = new BufferedImage(sw, sh, type.equals("png") ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, sw, sh, null);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(out, type, bytes);
        return bytes.toByteArray();
    }
}
