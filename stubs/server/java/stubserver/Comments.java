// The comment endpoints of the replacement of the app's backend (for the tests and the start): a post's
// threads, writing, editing, answering, likes, deleting and reporting comments, the stickers (pictures made
// here) and the comments of the day.
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import stubserver.State.Comment;
import stubserver.State.Post;
import stubserver.State.User;
import stubserver.StubServer.Req;

import static stubserver.StubServer.obj;

final class Comments {
    /** The stickers the server holds, found by their name; a page of find.php holds STICKER_PAGE of them. */
    static final String[] STICKERS = {"cat", "dog", "laugh", "cry", "wow", "love", "cool", "angry", "sleep", "party", "ok", "no"};
    static final int STICKER_PAGE = 8;

    static void register(StubServer s) {
        s.route("/comments.php", Comments::list);
        s.route("/post_comment.php", Comments::post);
        s.route("/docommentlike.php", Comments::like);
        s.route("/del_comment.php", r -> {
            Comment c = comment(r, r.i("comment_id", 0));
            if (c == null || !Feed.member(r.user) || c.author != r.user.id && !r.user.moderator) return "ERROR";
            c.state = 0;
            return "DONE";
        });
        s.route("/rep_comment.php", r -> {
            Comment c = comment(r, r.i("comment_id", 0));
            int type = r.i("type", 0);
            if (c == null || !Feed.member(r.user) || type < 1 || type > 3) return "ERROR";
            c.reports.put(r.user.id, type);
            return "DONE";
        });
        s.route("/stickers/find.php", Comments::stickers);
        for (int i = 0; i < STICKERS.length; i++) {
            int n = i;
            s.route("/stickers/" + STICKERS[i] + ".png", r -> Media.picture(128, 128, n + 60, STICKERS[n], "png"));
        }
        s.route("/get_today.php", Comments::today);
    }

    static Comment comment(Req r, int id) { return State.find(r.st.comments, c -> c.id == id && c.state == 1); }

    /** comments.php?post_id=: the post's comments, oldest first; a deleted one keeps its place, its text kept for moderators only. */
    static Object list(Req r) {
        List<Object> out = new ArrayList<>();
        for (Comment c : r.st.comments) {
            if (c.post != r.i("post_id", 0)) continue;
            User a = r.st.user(c.author);
            boolean shown = c.state == 1 || r.user != null && r.user.moderator;
            out.add(obj("state", c.state, "comment_id", c.id, "root_id", c.root, "parent_id", c.parent, "author_id", a.id,
                    "author", a.name, "comment", shown ? c.text : "Comment deleted", "comment_date", c.date, "ava_tm", a.avaTm,
                    "has_report", r.user != null && c.reports.containsKey(r.user.id), "likes", c.likes.size(),
                    "is_liked", r.user != null && c.likes.contains(r.user.id),
                    "is_disliked", r.user != null && c.dislikes.contains(r.user.id), "type", c.type));
        }
        return out;
    }

    /**
     * post_comment.php (form text, post_id, root_id, parent_id, edit_id, type): a new comment or answer, or the
     * new text of one's own comment (a moderator's: any). The answer always holds comment_id (0 when refused).
     */
    static Object post(Req r) {
        User me = r.user;
        String text = r.s("text") == null ? "" : r.s("text").trim();
        int type = r.i("type", 0), editId = r.i("edit_id", 0), rootId = r.i("root_id", 0), parentId = r.i("parent_id", 0);
        Post p = r.st.post(r.i("post_id", 0));
        if (!Feed.member(me)) return obj("comment_id", 0, "error", "Log in to write comments");
        if (p == null) return obj("comment_id", 0, "error", "No such post");
        if (text.isEmpty()) return obj("comment_id", 0, "error", "The comment is empty");
        if (type == 1 && !text.startsWith(r.srv.baseUrl + "/stickers/")) return obj("comment_id", 0, "error", "No such sticker");
        if (editId != 0) {
            Comment c = comment(r, editId);
            if (c == null || c.post != p.id) return obj("comment_id", 0, "error", "No such comment");
            if (c.author != me.id && !me.moderator) return obj("comment_id", c.id, "error", "Only your own comments can be changed");
            c.text = text;
            c.type = type;
            return obj("comment_id", c.id);
        }
        Comment parent = comment(r, parentId);
        if (parentId != 0 && (parent == null || parent.post != p.id || rootId != (parent.root == 0 ? parent.id : parent.root)))
            return obj("comment_id", 0, "error", "No such comment to answer");
        if (parentId == 0 && rootId != 0) return obj("comment_id", 0, "error", "No such comment to answer");
        Comment c = new Comment();
        c.id = State.nextId(r.st.comments, x -> x.id);
        c.post = p.id;
        c.author = me.id;
        c.date = State.now();
        c.text = text;
        c.type = type;
        c.root = rootId;
        c.parent = parentId;
        r.st.comments.add(c);
        return obj("comment_id", c.id);
    }

    /** docommentlike.php?id=&act=: 2 likes or takes the like back, 4 the same for a dislike; the answer is the new state. */
    static Object like(Req r) {
        Comment c = comment(r, r.i("id", 0));
        User me = r.user;
        int act = r.i("act", 0);
        if (c == null || !Feed.member(me) || act != 2 && act != 4) return obj("error", "Refused");
        List<Integer> mine = act == 2 ? c.likes : c.dislikes, other = act == 2 ? c.dislikes : c.likes;
        if (!mine.remove((Integer) me.id)) mine.add(me.id);
        other.remove((Integer) me.id);
        return obj("is_liked", c.likes.contains(me.id), "is_disliked", c.dislikes.contains(me.id), "likes", c.likes.size());
    }

    /** stickers/find.php?text=&offset=: the stickers whose name holds the text; id and src are both the picture's URL. */
    static Object stickers(Req r) {
        String text = r.s("text") == null ? "" : r.s("text").trim().toLowerCase();
        List<Object> out = new ArrayList<>();
        int skip = r.i("offset", 0);
        for (String name : STICKERS) {
            if (out.size() >= STICKER_PAGE) break;
            if (!name.contains(text) || skip-- > 0) continue;
            String url = r.srv.baseUrl + "/stickers/" + name + ".png";
            out.add(obj("id", url, "src", url));
        }
        return out;
    }

    /**
     * get_today.php?all=: the text comments of the last day on the feed's posts, newest first; all=0 keeps the
     * liked ones only. Each row is also the post's object of the lists, its author under post_autor.
     */
    static Object today(Req r) {
        List<Comment> found = new ArrayList<>();
        for (Comment c : r.st.comments) {
            Post p = r.st.post(c.post);
            if (c.state == 1 && c.type == 0 && p != null && p.state == 1 && c.date > State.now() - 86400 && (r.i("all", 0) == 1 || !c.likes.isEmpty()))
                found.add(c);
        }
        found.sort((a, b) -> Long.compare(b.date, a.date));
        List<Object> out = new ArrayList<>();
        for (Comment c : found) {
            Post p = r.st.post(c.post);
            User a = r.st.user(c.author), pa = r.st.user(p.author);
            Map<String, Object> row = Feed.post(r, p);
            row.remove("author_name");
            row.putAll(obj("post_autor", obj("user_id", pa.id, "name", pa.name), "comment_id", c.id, "author_id", a.id,
                    "author", a.name, "comment", c.text, "comment_date", c.date, "ava_tm", a.avaTm));
            out.add(row);
        }
        return out;
    }
}
