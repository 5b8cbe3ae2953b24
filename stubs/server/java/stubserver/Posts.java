// The post actions of the replacement of the app's backend (for the tests and the start): likes, favourites,
// tags, follows, blocks, reports, shares, and the moderator's calls on a post.
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import stubserver.State.Post;
import stubserver.State.Report;
import stubserver.State.Tag;
import stubserver.State.User;
import stubserver.StubServer.Handler;
import stubserver.StubServer.Req;

import static stubserver.StubServer.obj;

final class Posts {
    static void register(StubServer s) {
        s.route("/dolike.php", Posts::like);
        s.route("/add_tag.php", Posts::addTag);
        s.route("/del_tag.php", Posts::delTag);
        s.route("/tags.php", Posts::tags);
        s.route("/dofollow.php", Posts::follow);
        s.route("/doblock.php", Posts::block);
        s.route("/user_blocked.php", Posts::blocked);
        s.route("/doreport.php", Posts::report);
        s.route("/share.php", r -> { r.p.put("uid", "" + (r.user == null ? 0 : r.user.id)); r.st.shares.add(r.p); return "OK"; });
        s.route("/img.php", r -> {
            Post p = r.st.post(r.i("id", 0));
            return p == null || !"image".equals(p.type) ? null : s.routes.get("/" + p.content).handle(r);
        });
        s.route("/dev.php", Posts::dev);
        s.route("/history.php", Posts::history);
        s.route("/similar.php", Posts::similar);
        s.route("/post_state.php", Posts::postState);
        Handler edit = s.routes.get("/edit.php");
        s.route("/edit.php", r -> {
            Post p = r.st.post(r.i("id", 0));
            if (p == null || !"video".equals(p.type)) return edit == null ? null : edit.handle(r);
            return rights(r.user, p) ? "Video #" + p.id + ": videos are edited on the site" : "No rights to edit #" + p.id;
        });
        s.route("/admin/report.php", r -> {
            Post p = r.st.post(r.i("id", 0));
            return p == null ? null : new StubServer.Reply(200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><body><h1>Report #" + p.id
                    + "</h1><form action=\"/doreport.php\"><input type=\"hidden\" name=\"id\" value=\"" + p.id + "\"><input type=\"hidden\" name=\"act\" value=\"1\">"
                    + "<input type=\"hidden\" name=\"type\" value=\"8\"><textarea name=\"text\"></textarea><button>Send</button></form></body></html>")
                    .getBytes(java.nio.charset.StandardCharsets.UTF_8));
        });
    }

    static boolean moderator(User u) { return Feed.member(u) && u.moderator; }
    static boolean rights(User u, Post p) { return moderator(u) || Feed.member(u) && u.id == p.author; }

    /**
     * dolike.php?id=&act=&list=: 2 toggles a like, 4 a dislike, 5 adds to the favourites, 6 removes from them
     * (these need a member, else need_login); 0 counts a view; 1, 8, 10 and 11 only read. The answer is the row's state.
     */
    @SuppressWarnings("unchecked")
    static Object like(Req r) {
        Post p = r.st.post(r.i("id", 0));
        int act = r.i("act", -1);
        User me = r.user;
        if (p != null && (act == 2 || act == 4 || act == 5 || act == 6)) {
            if (!Feed.member(me)) {
                Map<String, Object> m = (Map<String, Object>) Feed.like(r);
                m.put("need_login", true);
                return m;
            }
            Integer id = me.id;
            if (act == 2 || act == 4) {
                List<Integer> on = act == 2 ? p.likes : p.dislikes, off = act == 2 ? p.dislikes : p.likes;
                if (!on.remove(id)) on.add(id);
                off.remove(id);
            } else if (act == 5) {
                if (!me.favorites.contains(p.id)) me.favorites.add(p.id);
            } else me.favorites.remove((Integer) p.id);
        }
        return Feed.like(r);
    }

    /** add_tag.php?post_id=&tag=name: a member adds a tag by name to a post, making the tag if it is new. */
    static Object addTag(Req r) {
        Post p = r.st.post(r.i("post_id", 0));
        String name = r.s("tag") == null ? "" : r.s("tag").trim();
        if (!Feed.member(r.user)) return obj("status", "ERROR", "need_login", true);
        if (p == null || name.length() < 3) return obj("status", "ERROR");
        Tag t = State.find(r.st.tags, x -> x.name.equalsIgnoreCase(name));
        if (t == null) {
            t = new Tag();
            t.id = State.nextId(r.st.tags, x -> x.id);
            t.name = name;
            r.st.tags.add(t);
        }
        if (!p.tags.contains(t.id)) p.tags.add(t.id);
        return obj("status", "OK", "tag_id", t.id);
    }

    /** del_tag.php?post_id=&tag_id=: a moderator or the post's author removes a tag from it. */
    static Object delTag(Req r) {
        Post p = r.st.post(r.i("post_id", 0));
        if (p == null || !rights(r.user, p)) return obj("status", "ERROR");
        p.tags.remove((Integer) r.i("tag_id", 0));
        return obj("status", "OK");
    }

    /** tags.php?search=: the tags whose name holds the text, with how many posts carry each. */
    static Object tags(Req r) {
        String q = r.s("search") == null ? "" : r.s("search").toLowerCase();
        List<Object> out = new ArrayList<>();
        for (Tag t : r.st.tags)
            if (t.name.toLowerCase().contains(q))
                out.add(obj("tag_id", t.id, "tag_name", t.name, "cnt", r.st.posts.stream().filter(p -> p.tags.contains(t.id)).count()));
        return out;
    }

    /** dofollow.php?uid=&act=: 1 follow, 2 unfollow; 3 the user follows me again, 4 the user no longer follows me. state = act. */
    static Object follow(Req r) {
        User me = r.user, u = r.st.user(r.i("uid", 0));
        int act = r.i("act", 0);
        if (!Feed.member(me)) return obj("state", 0, "isUser", false);
        if (u == null || u == me || act < 1 || act > 4) return obj("state", 0);
        List<Integer> list = act <= 2 ? me.follows : u.follows;
        Integer id = act <= 2 ? u.id : me.id;
        list.remove(id);
        if (act == 1 || act == 3) list.add(id);
        return obj("state", act);
    }

    /** doblock.php?blocked_id=&act=1|0&type=1 (a tag) or 2 (a user)&bt=[&uid=]: blocks or unblocks for the member (a moderator: for uid). */
    static Object block(Req r) {
        User me = listOwner(r);
        int id = r.i("blocked_id", 0), type = r.i("type", 2);
        if (!Feed.member(me)) return obj("status", "ERROR", "need_login", true);
        boolean known = type == 1 ? r.st.tag(id) != null : r.st.user(id) != null && id != me.id;
        if (!known) return obj("status", "ERROR");
        List<Integer> list = type == 1 ? me.blockedTags : me.blockedUsers;
        list.remove((Integer) id);
        if (r.i("act", 1) == 1) list.add(id);
        return obj("status", "OK", "blocked", list.contains(id), "state", list.contains(id) ? 1 : 0);
    }

    /** Whose blocked lists a request names: uid's for a moderator, else the member's own. */
    static User listOwner(Req r) { User u = r.st.user(r.i("uid", 0)); return moderator(r.user) && u != null ? u : r.user; }

    /** user_blocked.php?uid=&type=1|2: the member's own blocked tags or users (type 1: blocked, as doblock's bt 2 and 1 make); a moderator's uid's. */
    static Object blocked(Req r) {
        List<Object> out = new ArrayList<>();
        User me = listOwner(r);
        if (!Feed.member(me)) return out;
        if (r.i("type", 1) == 1) for (int id : me.blockedTags) out.add(obj("tag_id", id, "tag_name", r.st.tag(id).name));
        else for (int id : me.blockedUsers) {
            User u = r.st.user(id);
            out.add(obj("user_id", id, "name", u.name, "type", 1, "ava_tm", u.avaTm));
        }
        return out;
    }

    /** doreport.php?id=&act=&type=&uid=: a report of a post, or of a user (uid), from the sender (0: a guest). */
    static Object report(Req r) {
        Post p = r.st.post(r.i("id", 0));
        int uid = r.i("uid", 0);
        if (p == null && r.st.user(uid) == null) return obj("status", "ERROR");
        Report x = new Report();
        x.id = State.nextId(r.st.reports, y -> y.id);
        x.post = p == null ? 0 : p.id;
        x.user = uid;
        x.type = r.i("type", 0);
        x.from = r.user == null ? 0 : r.user.id;
        x.date = State.now();
        r.st.reports.add(x);
        return obj("status", "OK", "report_id", x.id);
    }

    /** dev.php?img=&act=: a moderator sets a post's state (1, 6, 8 the feed; 2, 5, 10 blocked; 3 the sandbox; 7 waiting; 11 the author's profile only); its author may block (act 2) it. */
    static Object dev(Req r) {
        Post p = r.st.post(r.i("img", 0));
        int act = r.i("act", 0);
        if (p == null) return "No post";
        if (!moderator(r.user) && !(act == 2 && rights(r.user, p))) return "No rights";
        int[] state = {-1, 1, 2, 3, -1, 2, 1, 0, 1, -1, 2, 4};
        if (act < 0 || act >= state.length || state[act] < 0) return "Unknown act " + act;
        p.state = state[act];
        return "#" + p.id + ": " + stateName(p.state);
    }

    static String stateName(int state) {
        return new String[]{"waiting", "in the feed", "blocked", "in the sandbox", "in the profile only"}[state];
    }

    /** history.php?id=: what the server knows of a post, for a moderator. */
    static Object history(Req r) {
        Post p = r.st.post(r.i("id", 0));
        if (p == null || !moderator(r.user)) return "No rights";
        long reports = r.st.reports.stream().filter(x -> x.post == p.id).count();
        return "#" + p.id + " by " + r.st.user(p.author).name + ", " + stateName(p.state) + "\nviews " + p.views
                + ", likes " + p.likes.size() + ", dislikes " + p.dislikes.size() + ", reports " + reports;
    }

    /** similar.php?post_id=: the other posts of the feed that share a tag with the post, newest first. */
    static Object similar(Req r) {
        Post p = r.st.post(r.i("post_id", 0));
        List<Post> same = new ArrayList<>();
        if (p != null) for (Post x : r.st.posts) if (x != p && x.state == 1 && x.tags.stream().anyMatch(p.tags::contains)) same.add(x);
        same.sort((a, b) -> Long.compare(b.date, a.date));
        return Profiles.listOf(r, same);
    }

    /** post_state.php?post_id=&act=: act 1 (a moderator) toggles whether comments are blocked; act 0 reads it. */
    static Object postState(Req r) {
        Post p = r.st.post(r.i("post_id", 0));
        if (p == null) return obj("status", "ERROR");
        if (r.i("act", 0) == 1) {
            if (!moderator(r.user)) return obj("status", "ERROR", "blocked", p.commentsBlocked);
            p.commentsBlocked = !p.commentsBlocked;
        }
        return obj("status", "OK", "blocked", p.commentsBlocked);
    }
}
