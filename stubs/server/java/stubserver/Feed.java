// The feed endpoints of the replacement of the app's backend (for the tests and the start): the post
// lists, the status check, the counters of a row, the pictures of posts and users, the account and device calls.
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import stubserver.State.Post;
import stubserver.State.User;
import stubserver.StubServer.Req;

import static stubserver.StubServer.obj;

final class Feed {
    /** Page size when cnt is missing or 0; "best" holds the feed's posts with this many more likes than dislikes. */
    static final int PAGE = 10, BEST = 2;

    static void register(StubServer s) {
        for (String list : new String[]{"new", "best", "sand", "approve"}) s.route("/" + list + ".php", r -> list(r, list));
        s.route("/check.php", Feed::check);
        s.route("/dolike.php", Feed::like);
        s.route("/user.php", r -> member(r.user) ? obj("status", "OK", "state", 1, "user", obj("user_id", r.user.id, "name", r.user.name)) : obj("status", "OK", "state", 0));
        s.route("/fcm.php", Feed::fcm);
        s.route("/extra.php", r -> { r.st.extras.add(r.p); return "OK"; });
        s.route("/post_error.php", r -> { r.st.errors.add(r.p); return "OK"; });
        s.route("/thumb.php", r -> {
            Post p = r.st.post(r.i("id", 0));
            return p == null ? null : Media.picture(160, 160 * p.ratio / 1000, p.id, "#" + p.id, "png");
        });
        s.route("/ava.php", r -> {
            User u = r.st.user(r.i("uid", 0));
            int size = r.i("full", 0) == 1 ? 256 : 96;
            return u == null ? null : Media.picture(size, size, u.id + 20, u.name.substring(0, 1), "png");
        });
        s.route("/bg.php", r -> {
            User u = r.st.user(r.i("uid", 0));
            return u == null ? null : Media.picture(480, 160, u.id + 40, u.name, "png");
        });
    }

    static boolean member(User u) { return u != null && u.login != null; }
    static boolean follows(User u, int author) { return u != null && u.follows.contains(author); }

    /** Whether p is in the named list for this user, and of a kind the filter lets through (bit 0 GIFs, bit 1 videos). */
    static boolean inList(Post p, String list, User me, int filter) {
        if (p.content.endsWith(".gif") ? (filter & 1) == 0 : "video".equals(p.type) && (filter & 2) == 0) return false;
        switch (list) {
            case "new": return p.state == 1;
            case "best": return p.state == 1 && p.likes.size() - p.dislikes.size() >= BEST;
            case "sand": return p.state == 3;
            default: return p.state == 0 && me != null && me.moderator; // approve: the moderation queue
        }
    }

    /**
     * A page of a list, newest first: the posts older than dt when the client holds some (dt is the date
     * of its last one), else from offset; cnt posts at most. A post_id target comes first.
     */
    static Object list(Req r, String list) {
        int filter = r.i("filter", 3), cnt = r.i("cnt", 0), skip = r.i("offset", 0);
        long dt = r.l("dt", 0);
        List<Post> posts = new ArrayList<>(r.st.posts);
        posts.sort((a, b) -> a.date != b.date ? Long.compare(b.date, a.date) : b.id - a.id);
        List<Object> out = new ArrayList<>();
        Post target = r.st.post(r.i("post_id", 0));
        if (target != null) out.add(post(r, target));
        for (Post p : posts) {
            if (out.size() >= (cnt > 0 ? cnt : PAGE)) break;
            if (p == target || !inList(p, list, r.user, filter) || dt > 0 && p.date >= dt) continue;
            if (p.lang != null && !p.lang.equals(r.ex.getRequestHeaders().getFirst("lc"))) continue;
            if (dt == 0 && skip-- > 0) continue;
            out.add(post(r, p));
        }
        return out;
    }

    /** The post object of the lists (map 2, 1.5). The counters come from dolike.php. */
    static Map<String, Object> post(Req r, Post p) {
        User a = r.st.user(p.author);
        return obj("post_id", p.id, "post_content", r.srv.baseUrl + "/" + p.content, "type", p.type, "ratio", p.ratio,
                "author", a.id, "author_name", a.name, "ava_tm", a.avaTm, "is_followed", follows(r.user, a.id),
                "tags", tags(r, p), "fg_add", member(r.user), "post_date", p.date);
    }

    static List<Object> tags(Req r, Post p) {
        List<Object> out = new ArrayList<>();
        for (int id : p.tags) out.add(obj("tag_id", id, "tag_name", r.st.tag(id).name));
        return out;
    }

    /** dolike.php?id=&act=: act 0 (a row is shown) counts a view; the answer is the row's counters and state. */
    static Object like(Req r) {
        Post p = r.st.post(r.i("id", 0));
        if (p == null) return obj("status", "ERROR");
        if (r.i("act", -1) == 0) p.views++;
        User me = r.user;
        return obj("status", "OK", "post_id", p.id,
                "is_liked", me != null && p.likes.contains(me.id), "is_disliked", me != null && p.dislikes.contains(me.id),
                "likes", p.likes.size(), "dis_likes", p.dislikes.size(), "comments", r.st.comments.stream().filter(c -> c.post == p.id).count(),
                "is_followed", follows(me, p.author), "tags", tags(r, p), "fg_add", member(me), "views", p.views, "nsfw", p.nsfw);
    }

    /**
     * check.php?filter=&first=&lc=: how many posts of "new" are newer than the client's first one (a reload
     * when there are any), and the server's settings: side margin, ad type, adding and ads on or off, work banner.
     */
    static Object check(Req r) {
        Post first = r.st.post(r.i("first", 0));
        long n = first == null ? 0 : r.st.posts.stream().filter(p -> inList(p, "new", r.user, r.i("filter", 3)) && p.date > first.date).count();
        return obj("uid", r.user == null ? 0 : r.user.id, "state", n > 0 ? "NEW" : "OK", "new_num", n,
                "reload", n > 0 ? 1 : null, "last_check", State.now(), "margin", r.st.margin > 0 ? r.st.margin : null,
                "ad_type", r.st.adType, "allow_add", !r.st.addClosed, "hide_ad", r.st.adsOff, "work_info", r.st.workInfo);
    }

    /** fcm.php (form code, fcm, year): keeps the device's push token; a guest gets a device account and its token. */
    static Object fcm(Req r) {
        User u = r.user;
        if (u == null) {
            u = new User();
            u.id = State.nextId(r.st.users, x -> x.id);
            u.token = UUID.randomUUID().toString();
            u.name = "Guest " + u.id;
            r.st.users.add(u);
        }
        u.fcm = r.s("fcm");
        return obj("status", 1, "token", u.token);
    }
}
