// The profile endpoints of the replacement of the app's backend (for the tests and the start): a user's
// profile and its lists (liked, uploaded, comments, events, followers), the avatar and background uploads,
// the info and help pages, and the moderator's user tools.
package stubserver;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import javax.imageio.ImageIO;
import stubserver.State.Comment;
import stubserver.State.Post;
import stubserver.State.User;
import stubserver.StubServer.Handler;
import stubserver.StubServer.Reply;
import stubserver.StubServer.Req;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static stubserver.StubServer.obj;

final class Profiles {
    static void register(StubServer s) {
        s.route("/profile.php", Profiles::profile);
        s.route("/user_liked.php", r -> posts(r, p -> likedOrFavourite(r, p)));
        s.route("/user_created.php", r -> posts(r, p -> p.author == uid(r) && (p.state == 1 || mine(r))));
        s.route("/user_comments.php", Profiles::comments);
        s.route("/user_events.php", Profiles::events);
        s.route("/user_follow.php", Profiles::follow);
        s.route("/users.php", Profiles::users);
        s.route("/user_data/up_ava.php", r -> upload(r, r.st.avatars));
        s.route("/user_data/up_bg.php", r -> upload(r, r.st.backgrounds));
        s.route("/user_data/del.php", r -> {
            int type = r.i("type", 0);
            if (!Feed.member(r.user) || type != 2 && type != 3) return "ERROR";
            (type == 3 ? r.st.backgrounds : r.st.avatars).put(r.user.id, new byte[0]);
            r.user.avaTm = State.now();
            return "OK";
        });
        image(s, "/ava.php", s.state.avatars);
        image(s, "/bg.php", s.state.backgrounds);
        s.route("/user_info.php", Profiles::history);
        s.route("/login_as.php", Profiles::loginAs);
        s.route("/find.php", r -> moderator(r) ? listOf(r, List.of(r.st.post(r.i("post_id", 0)))) : List.of());
        s.route("/list.php", r -> moderator(r) ? listOf(r, errorPosts(r)) : List.of());
        s.route("/help/help.php", r -> page(r.s("lang"), "Help", "Swipe the feed, tap a picture to see it whole, "
                + r.st.tags.size() + " tags to pick from; your profile keeps what you liked, wrote and uploaded."));
        s.route("/info.php", r -> page(null, "About", "A feed of " + r.st.posts.stream().filter(p -> p.state == 1).count() + " posts."));
        s.route("/privacy.php", r -> page(null, "Terms of Service", "We keep your login, e-mail and what you post."));
        s.route("/content.php", r -> page(null, "Rules", "No spam, no violence, no copies of posts already in the feed. Blocked posts stay in your profile only."));
    }

    /** The user a list asks for: uid, or the caller when it is 0. */
    static int uid(Req r) {
        int uid = r.i("uid", 0);
        return uid == 0 && r.user != null ? r.user.id : uid;
    }

    static boolean mine(Req r) { return r.user != null && r.user.id == uid(r); }
    static boolean moderator(Req r) { return r.user != null && r.user.moderator; }

    /** profile.php?uid=: the user (0: the caller), whether it is the caller, the counters, the caller's own ban; another member's visit is an event. */
    static Object profile(Req r) {
        User u = r.st.user(uid(r));
        if (u == null || r.i("uid", 0) == 0 && !Feed.member(r.user)) return obj("status", "ERROR");
        boolean me = u == r.user;
        if (!me && Feed.member(r.user)) {
            State.Visit v = new State.Visit();
            v.id = State.nextId(r.st.visits, x -> x.id);
            v.user = u.id;
            v.guest = r.user.id;
            v.date = State.now();
            r.st.visits.add(v);
        }
        long likes = 0, dislikes = 0;
        for (Post p : r.st.posts) if (p.author == u.id) { likes += p.likes.size(); dislikes += p.dislikes.size(); }
        Map<String, Object> info = obj("posts", r.st.posts.stream().filter(p -> p.author == u.id && p.state == 1).count(),
                "cnt", likes, "dcnt", dislikes, "comments", r.st.comments.stream().filter(c -> c.author == u.id).count(),
                "followings", u.follows.size(), "followers", r.st.users.stream().filter(x -> x.follows.contains(u.id)).count(),
                "ready_cnt", r.st.posts.stream().filter(p -> p.state == 0).count());
        return obj("status", "OK", "state", 1, "me", me ? 1 : 0, "token", me ? u.token : null,
                "user", obj("user_id", u.id, "name", u.name, "ava_tm", u.avaTm),
                "blocked", !me && r.user != null && r.user.blockedUsers.contains(u.id) ? 1 : 0, "info", info, "ban", me ? Account.ban(u) : null);
    }

    /** user_liked.php: state 2 the caller's own favourites, any other state the user's likes. */
    static boolean likedOrFavourite(Req r, Post p) {
        if (r.i("state", 1) == 2) return mine(r) && r.user.favorites.contains(p.id);
        return p.state == 1 && p.likes.contains(uid(r));
    }

    /** A page of posts, newest first, older than dt when given, else from offset; with labels of their state. */
    static Object posts(Req r, java.util.function.Predicate<Post> test) {
        List<Post> list = new ArrayList<>();
        int filter = r.i("filter", 3);
        for (Post p : r.st.posts) if (test.test(p) && kind(p, filter)) list.add(p);
        list.sort(Comparator.comparingLong((Post p) -> p.date).reversed());
        List<Object> out = new ArrayList<>();
        for (Post p : page(r, list, p -> p.date)) {
            Map<String, Object> o = Feed.post(r, p);
            o.put("state", p.state);
            if (p.state != 1) {
                o.put("state_name", new String[]{"on review", "", "blocked", "sandbox", "profile only"}[Math.min(p.state, 4)]);
                o.put("state_color", p.state == 2 ? "#E53935" : "#43A047");
            }
            out.add(o);
        }
        return out;
    }

    static boolean kind(Post p, int filter) {
        return p.content.endsWith(".gif") ? (filter & 1) != 0 : !"video".equals(p.type) || (filter & 2) != 0;
    }

    /** The rows of a page: those older than dt when dt is given (the profile tabs), else from offset; cnt at most. */
    static <T> List<T> page(Req r, List<T> rows, Function<T, Long> date) {
        long dt = r.p.containsKey("filter") ? 0 : r.l("dt", 0);
        int skip = dt > 0 ? 0 : r.i("offset", 0), cnt = r.i("cnt", 0) > 0 ? r.i("cnt", 0) : Feed.PAGE;
        List<T> out = new ArrayList<>();
        for (T t : rows) {
            if (out.size() >= cnt) break;
            if (dt > 0 && date.apply(t) >= dt || skip-- > 0) continue;
            out.add(t);
        }
        return out;
    }

    static List<Object> listOf(Req r, List<Post> posts) {
        List<Object> out = new ArrayList<>();
        for (Post p : page(r, posts, p -> p.date)) if (p != null) out.add(Feed.post(r, p));
        return out;
    }

    /** user_comments.php: the user's comments, newest first; with filter (the viewer) the post of each row. */
    static Object comments(Req r) {
        List<Comment> list = new ArrayList<>();
        for (Comment c : r.st.comments) if (c.author == uid(r)) list.add(c);
        list.sort(Comparator.comparingLong((Comment c) -> c.date).reversed());
        if (r.p.containsKey("filter")) return listOf(r, list.stream().map(c -> r.st.post(c.post)).collect(java.util.stream.Collectors.toList()));
        List<Object> out = new ArrayList<>();
        for (Comment c : page(r, list, c -> c.date))
            out.add(obj("comment_id", c.id, "post_id", c.post, "comment", c.text, "comment_date", c.date));
        return out;
    }

    /** user_events.php: the caller's own events, newest first: visits of other members (type 1), their comments on the user's posts (2). */
    static Object events(Req r) {
        List<Map<String, Object>> list = new ArrayList<>();
        if (mine(r)) {
            for (State.Visit v : r.st.visits) if (v.user == r.user.id) list.add(event(r, v.id, 1, v.date, v.guest, null));
            for (Comment c : r.st.comments) {
                Post p = r.st.post(c.post);
                if (p != null && p.author == r.user.id && c.author != r.user.id) list.add(event(r, 100000 + c.id, 2, c.date, c.author, c));
            }
        }
        list.sort(Comparator.comparingLong((Map<String, Object> e) -> (Long) e.get("date")).reversed());
        if (r.p.containsKey("filter")) {
            // the viewer: offset counts the rows of the events list, visits included, as the Events tab does; cnt counts posts
            List<Object> posts = new ArrayList<>();
            int skip = r.i("offset", 0), cnt = r.i("cnt", 0) > 0 ? r.i("cnt", 0) : Feed.PAGE;
            for (Map<String, Object> e : list)
                if (skip-- <= 0 && posts.size() < cnt && (Integer) e.get("type") != 1)
                    posts.add(Feed.post(r, r.st.post((Integer) ((Map<?, ?>) e.get("event_data")).get("post_id"))));
            return posts;
        }
        return page(r, list, e -> (Long) e.get("date"));
    }

    static Map<String, Object> event(Req r, int id, int type, long date, int author, Comment c) {
        User a = r.st.user(author);
        return obj("id", id, "type", type, "date", date, "event_data", obj("author_id", a.id, "author_name", a.name, "ava_tm", a.avaTm,
                "post_id", c == null ? null : c.post, "comment_id", c == null ? null : c.id, "comment", c == null ? null : c.text));
    }

    /** user_follow.php?uid=&state=1 (followers) | 2 (followings)&q=: ustate true where the caller is not linked to the row. */
    static Object follow(Req r) {
        User u = r.st.user(uid(r));
        if (u == null) return List.of();
        String q = r.s("q") == null ? "" : r.s("q").toLowerCase();
        boolean ownFollowers = mine(r) && r.i("state", 1) == 1;
        List<User> list = new ArrayList<>();
        for (User x : r.st.users)
            if ((r.i("state", 1) == 1 ? x.follows.contains(u.id) : u.follows.contains(x.id)) && x.name.toLowerCase().contains(q)) list.add(x);
        List<Object> out = new ArrayList<>();
        for (User x : page(r, list, x -> 0L))
            out.add(obj("user_id", x.id, "ava_tm", x.avaTm, "user_name", x.name, "user_login", x.login, "is_me", x == r.user,
                    "ustate", !ownFollowers && !Feed.follows(r.user, x.id)));
        return out;
    }

    /** users.php?search=: the members whose name or login holds the text, with the date of their last post or comment. */
    static Object users(Req r) {
        String q = r.s("search") == null ? "" : r.s("search").toLowerCase();
        List<Object> out = new ArrayList<>();
        for (User u : r.st.users)
            if (Feed.member(u) && (u.name.toLowerCase().contains(q) || u.login.toLowerCase().contains(q))) {
                long date = 0;
                for (Post p : r.st.posts) if (p.author == u.id) date = Math.max(date, p.date);
                for (Comment c : r.st.comments) if (c.author == u.id) date = Math.max(date, c.date);
                out.add(obj("user_id", u.id, "name", u.name, "ava_tm", u.avaTm, "date", date));
            }
        return out;
    }

    /** up_ava.php / up_bg.php: the multipart part "filename" must be a picture; it becomes the caller's. */
    static Object upload(Req r, Map<Integer, byte[]> images) throws Exception {
        String type = r.ex.getRequestHeaders().getFirst("Content-Type");
        if (!Feed.member(r.user) || type == null || !type.contains("boundary=")) return "ERROR";
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        String body = new String(r.ex.getRequestBody().readAllBytes(), ISO_8859_1);
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0 || !part.substring(0, head).contains("name=\"filename\"")) continue;
            byte[] bytes = part.substring(head + 4, part.length() - 2).getBytes(ISO_8859_1);
            if (ImageIO.read(new ByteArrayInputStream(bytes)) == null) return "ERROR: not a picture";
            images.put(r.user.id, bytes);
            r.user.avaTm = State.now();
            return "DONE";
        }
        return "ERROR: no file";
    }

    /** ava.php / bg.php: an uploaded picture, none after a delete, else the made one. */
    static void image(StubServer s, String path, Map<Integer, byte[]> images) {
        Handler made = s.routes.get(path);
        s.route(path, r -> {
            byte[] b = images.get(r.i("uid", 0));
            return b == null ? made.handle(r) : b.length == 0 ? null : new Reply(200, "image/jpeg", b);
        });
    }

    /** user_info.php?uid=: what the server knows of a user, for a moderator. */
    static Object history(Req r) {
        User u = r.st.user(r.i("uid", 0));
        if (u == null || !moderator(r)) return "No rights";
        return "<b>" + u.name + "</b> (" + u.login + ", #" + u.id + ")<br>posts: " + r.st.posts.stream().filter(p -> p.author == u.id).count()
                + ", blocked: " + r.st.posts.stream().filter(p -> p.author == u.id && p.state == 2).count()
                + "<br>comments: " + r.st.comments.stream().filter(c -> c.author == u.id).count()
                + "<br>follows: " + u.follows.size() + (u.moderator ? "<br>moderator" : "");
    }

    /** login_as.php (form uid): a moderator takes the token of another member. */
    static Object loginAs(Req r) {
        User u = r.st.user(r.i("uid", 0));
        if (!moderator(r)) return obj("status", "ERROR");
        if (!Feed.member(u)) return obj("status", "OK", "state", 0, "error", List.of("e0001"));
        return obj("status", "OK", "state", 1, "token", u.token);
    }

    /** The posts that post_error.php reported, newest report first. */
    static List<Post> errorPosts(Req r) {
        List<Post> out = new ArrayList<>();
        for (int i = r.st.errors.size() - 1; i >= 0; i--) {
            Post p = r.st.post((int) num(r.st.errors.get(i).get("post_id")));
            if (p != null && !out.contains(p)) out.add(p);
        }
        return out;
    }

    static long num(String s) { try { return Long.parseLong(s); } catch (Exception e) { return 0; } }

    static Object page(String lang, String title, String text) {
        return "<html><body><h2>" + title + "</h2><p>" + text + "</p>" + (lang == null ? "" : "<p>lang: " + lang + "</p>") + "</body></html>";
    }
}
