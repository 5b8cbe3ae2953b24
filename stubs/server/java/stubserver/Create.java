// The create and edit endpoints of the replacement of the app's backend (for the tests and the start):
// the upload of a new post, the tag search, the re-edit of a post's picture, and a stand-in of the
// photo site's "?__a=1" JSON (the real site can't be reached) that describes this server's posts.
package stubserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;
import stubserver.State.Post;
import stubserver.State.Tag;
import stubserver.StubServer.Reply;
import stubserver.StubServer.Req;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static stubserver.StubServer.obj;

final class Create {
    static void register(StubServer s) {
        s.route("/upload.php", Create::upload);
        s.route("/edit.php", Create::edit);
        for (Post p : s.state.posts) s.route("/p/" + p.id + "/", r -> shortcode(r, p));
    }

    /** The bytes of a post's file, as Media serves them. */
    static byte[] file(Req r, Post p) throws Exception {
        return ((Reply) r.srv.routes.get("/" + p.content).handle(r)).body;
    }

    /** upload.php?type=<1 picture, 2 video>&tags[]=name..., multipart part "filename": a new post in the feed. */
    static Object upload(Req r) throws Exception {
        if (!Feed.member(r.user)) return "ERROR: login";
        byte[] file = part(r, "filename");
        if (file == null || file.length == 0) return "ERROR: no file";
        Post p = new Post();
        p.id = State.nextId(r.st.posts, x -> x.id);
        p.author = r.user.id;
        p.state = 1;
        p.date = State.now();
        p.type = r.i("type", 1) == 2 ? "video" : "image";
        for (String name : queryAll(r, "tags[]")) p.tags.add(tag(r.st, name).id);
        store(r, p, file, "u");
        r.st.posts.add(p);
        return "DONE " + p.id;
    }

    /** edit.php?id=: the post's picture; with set=1 (multipart "filename") the author or a moderator replaces it. */
    static Object edit(Req r) throws Exception {
        Post p = r.st.post(r.i("id", 0));
        if (p == null || !"image".equals(p.type)) return null;
        if (r.i("set", 0) != 1) return new Reply(200, "image/jpeg", file(r, p));
        if (r.user == null || r.user.id != p.author && !r.user.moderator) return "ERROR: rights";
        byte[] file = part(r, "filename");
        if (file == null || file.length == 0) return "ERROR: no file";
        store(r, p, file, "e");
        return "DONE";
    }

    /** Keeps the file under a new path of the post, served from there; a picture sets the post's ratio. */
    static void store(Req r, Post p, byte[] file, String kind) throws Exception {
        String ext = p.type.equals("video") ? "mp4" : file.length > 3 && new String(file, 0, 3, ISO_8859_1).equals("GIF") ? "gif" : "jpg";
        p.content = "media/" + kind + p.id + "-" + System.nanoTime() + "." + ext;
        BufferedImage image = ext.equals("jpg") ? ImageIO.read(new ByteArrayInputStream(file)) : null;
        if (image != null) p.ratio = image.getHeight() * 1000 / image.getWidth();
        Reply y = new Reply(200, ext.equals("mp4") ? "video/mp4" : "image/" + (ext.equals("gif") ? "gif" : "jpeg"), file);
        r.srv.route("/" + p.content, x -> y);
    }

    /** The photo site's post description for one of this server's posts. */
    static Object shortcode(Req r, Post p) {
        String url = r.srv.baseUrl + "/" + p.content;
        boolean video = "video".equals(p.type);
        return obj("graphql", obj("shortcode_media", obj("is_video", video, video ? "video_url" : "display_url", url)));
    }

    static Tag tag(State st, String name) {
        Tag t = State.find(st.tags, x -> x.name.equalsIgnoreCase(name));
        if (t != null) return t;
        t = new Tag();
        t.id = State.nextId(st.tags, x -> x.id);
        t.name = name;
        st.tags.add(t);
        return t;
    }

    /** Every value of a query parameter that may repeat. */
    static List<String> queryAll(Req r, String key) {
        List<String> out = new ArrayList<>();
        String q = r.ex.getRequestURI().getRawQuery();
        if (q != null)
            for (String kv : q.split("&")) {
                String[] a = kv.split("=", 2);
                if (a.length == 2 && URLDecoder.decode(a[0], UTF_8).equals(key)) out.add(URLDecoder.decode(a[1], UTF_8));
            }
        return out;
    }

    /** The bytes of a named part of a multipart/form-data body, or null. */
    static byte[] part(Req r, String name) throws Exception {
        String type = r.ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.startsWith("multipart/form-data")) return null;
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        byte[] body = r.ex.getRequestBody().readAllBytes();
        String text = new String(body, ISO_8859_1); // one char a byte, so indexes are byte offsets
        for (int at = text.indexOf(boundary); at >= 0; ) {
            int next = text.indexOf(boundary, at + boundary.length());
            int head = text.indexOf("\r\n\r\n", at);
            if (next < 0 || head < 0 || head > next) break;
            if (text.substring(at, head).contains("name=\"" + name + "\"")) return Arrays.copyOfRange(body, head + 4, next - 2);
            at = next;
        }
        return null;
    }
}
