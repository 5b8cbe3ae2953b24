// The media of the replacement of the app's backend (for the tests and the start): pictures made here
// with javax.imageio (posts, thumbnails, avatars, backgrounds), a small web page, and the one file that
// can't be made here, the video clip stubs/server/clip.mp4 (2 s, 64x64, H.264), served under each video post.
package stubserver;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import javax.imageio.ImageIO;
import stubserver.State.Post;
import stubserver.StubServer.Reply;

import static java.nio.charset.StandardCharsets.UTF_8;

final class Media {
    /** Makes the file of each post's content (a path such as media/p1.jpg) and serves it there. */
    static void register(StubServer s) throws IOException {
        System.setProperty("java.awt.headless", "true");
        byte[] clip = Files.readAllBytes(Paths.get("stubs/server/clip.mp4"));
        for (Post p : s.state.posts) {
            String ext = p.content.substring(p.content.lastIndexOf('.') + 1);
            Reply y = ext.equals("mp4") ? new Reply(200, "video/mp4", clip)
                    : ext.equals("html") ? new Reply(200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><body><h1>#" + p.id
                            + "</h1><p>A web page post.</p><script>function onPageFinished(){}</script></body></html>").getBytes(UTF_8))
                    : picture(320, 320 * p.ratio / 1000, p.id, "#" + p.id + " " + ext, ext);
            s.route("/" + p.content, r -> y);
        }
    }

    /** A picture in a colour of its own (from n) with a label in the middle, as png, jpg or gif. */
    static Reply picture(int w, int h, int n, String label, String format) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor(n * 0.13f % 1, 0.5f, 0.85f));
        g.fillRect(0, 0, w, h);
        try {
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.min(h / 2, w * 3 / (2 * label.length() + 2))));
            FontMetrics m = g.getFontMetrics();
            g.setColor(Color.WHITE);
            g.drawString(label, (w - m.stringWidth(label)) / 2, (h + m.getAscent() - m.getDescent()) / 2);
        } catch (Throwable e) {
            // a machine with no fonts: the colour alone tells the pictures apart
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return new Reply(200, "image/" + (format.equals("jpg") ? "jpeg" : format), out.toByteArray());
    }
}
