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
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;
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

    /** A picture in a colour of its own (from n) with a label in the middle, as png, jpg or gif (two frames that loop). */
    static Reply picture(int w, int h, int n, String label, String format) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (format.equals("gif")) {
            ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
            ImageOutputStream stream = ImageIO.createImageOutputStream(out);
            writer.setOutput(stream);
            writer.prepareWriteSequence(null);
            for (int i = 0; i < 2; i++) {
                BufferedImage frame = image(w, h, n + i, label);
                IIOMetadata meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(frame), null);
                String name = meta.getNativeMetadataFormatName();
                IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(name);
                IIOMetadataNode control = (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
                control.setAttribute("delayTime", "50"); // hundredths of a second
                if (i == 0) {
                    IIOMetadataNode loop = new IIOMetadataNode("ApplicationExtension");
                    loop.setAttribute("applicationID", "NETSCAPE");
                    loop.setAttribute("authenticationCode", "2.0");
                    loop.setUserObject(new byte[] {1, 0, 0}); // loop forever
                    IIOMetadataNode extensions = new IIOMetadataNode("ApplicationExtensions");
                    extensions.appendChild(loop);
                    root.appendChild(extensions);
                }
                meta.setFromTree(name, root);
                writer.writeToSequence(new IIOImage(frame, null, meta), null);
            }
            writer.endWriteSequence();
            stream.close();
        } else {
            ImageIO.write(image(w, h, n, label), format, out);
        }
        return new Reply(200, "image/" + (format.equals("jpg") ? "jpeg" : format), out.toByteArray());
    }

    static BufferedImage image(int w, int h, int n, String label) {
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
        return image;
    }
}
