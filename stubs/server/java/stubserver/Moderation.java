// The support and moderation endpoints of the replacement of the app's backend (for the tests and the start):
// the users' support threads, the lists of reported posts, comments and users, the moderation log, the bad
// users, the approval buffer and bans. A moderator's endpoints answer others with nothing.
package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import stubserver.State.Act;
import stubserver.State.Comment;
import stubserver.State.Post;
import stubserver.State.Report;
import stubserver.State.Support;
import stubserver.State.User;
import stubserver.StubServer.Handler;
import stubserver.StubServer.Req;

import static stubserver.StubServer.obj;

final class Moderation {
    /** The reasons of post and user reports (doreport.php type) and of comment reports (rep_comment.php type). */
    static final String[] REASONS = {"", "spam", "insult", "violence", "porn", "copyright", "other", "", "detailed"};
    static final String[] COMMENT_REASONS = {"", "spam", "insult", "inadmissible content"};

    static void register(StubServer s) {
        s.route("/user_reports.php", Moderation::thread);
        s.route("/user_reports_post.php", Moderation::write);
        s.route("/user_reports_del.php", r -> {
            Support m = message(r, r.i("comment_id", 0));
            if (m == null || !Feed.member(r.user) || m.author != r.user.id && !r.user.moderator) return "ERROR";
            m.state = 0;
            return "DONE";
        });
        Handler rep = s.routes.get("/rep_comment.php");
        s.route("/rep_comment.php", r -> {
            Support m = message(r, r.i("comment_id", 0));
            int type = r.i("type", 0);
            if (m == null) {
                Object o = rep.handle(r);
                if ("DONE".equals(o)) report(r, State.find(r.st.comments, c -> c.id == r.i("comment_id", 0)), type);
                return o;
            }
            if (!Feed.member(r.user) || m.owner != r.user.id && !r.user.moderator || type < 1 || type > 3) return "ERROR";
            m.reports.put(r.user.id, type);
            return "DONE";
        });
        s.route("/get_report_content.php", r -> reports(r, x -> x.post != 0 && x.user == 0 && x.comment == 0, x -> {
            Map<String, Object> row = postRow(r, r.st.post(x.post));
            User from = r.st.user(x.from);
            row.putAll(obj("report_id", x.id, "author_id", x.from, "author", from == null ? "Guest" : from.name,
                    "meta_name", REASONS[x.type], "meta_date", x.date, "ava_tm", from == null ? 0 : from.avaTm));
            return row;
        }));
        s.route("/get_report_comment.php", r -> reports(r, x -> x.comment != 0 && Comments.comment(r, x.comment) != null, x -> {
            Comment c = Comments.comment(r, x.comment);
            User a = r.st.user(c.author);
            Map<String, Object> row = postRow(r, r.st.post(c.post));
            row.putAll(obj("report_id", x.id, "comment_id", c.id, "author_id", a.id, "author", a.name, "comment", c.text,
                    "meta_type", COMMENT_REASONS[x.type], "comment_date", c.date, "ava_tm", a.avaTm));
            return row;
        }));
        s.route("/get_report_users.php", r -> reports(r, x -> x.user != 0, x -> {
            User from = r.st.user(x.from);
            return obj("report_id", x.id, "author_id", x.from, "reported_id", x.user, "author", from == null ? "Guest" : from.name,
                    "type", REASONS[x.type], "date", x.date, "ava_tm", from == null ? 0 : from.avaTm);
        }));
        s.route("/del_report.php", Moderation::dismiss);
        Handler dev = s.routes.get("/dev.php");
        s.route("/dev.php", r -> {
            Object o = dev.handle(r);
            if (Posts.moderator(r.user) && o.toString().startsWith("#")) {
                Act a = new Act();
                a.id = State.nextId(r.st.acts, x -> x.id);
                a.post = r.i("img", 0);
                a.moderator = r.user.id;
                a.act = r.i("act", 0);
                a.date = State.now();
                r.st.acts.add(a);
            }
            return o;
        });
        s.route("/user_moderation.php", Moderation::log);
        s.route("/bad_users.php", Moderation::badUsers);
        s.route("/user_buffer.php", r -> {
            List<Object> out = new ArrayList<>();
            if (!Posts.moderator(r.user)) return out;
            List<Post> waiting = new ArrayList<>();
            for (Post p : r.st.posts) if (p.state == 0) waiting.add(p);
            waiting.sort(Comparator.comparingLong((Post p) -> p.date).reversed());
            for (Post p : waiting) {
                Map<String, Object> row = Feed.post(r, p);
                row.put("state", p.state);
                out.add(row);
            }
            return out;
        });
        s.route("/ban_user.php", Moderation::ban);
        Handler find = s.routes.get("/find.php");
        // find.php?tag_id=: a tag's posts, newest first: the feed's for everyone, all of them for a moderator
        s.route("/find.php", r -> {
            if (!r.p.containsKey("tag_id")) return find.handle(r);
            List<Post> tagged = new ArrayList<>();
            for (Post p : r.st.posts) if (p.tags.contains(r.i("tag_id", 0)) && (p.state == 1 || Posts.moderator(r.user))) tagged.add(p);
            tagged.sort(Comparator.comparingLong((Post p) -> p.date).reversed());
            return Profiles.listOf(r, tagged);
        });
    }

    static Support message(Req r, int id) { return State.find(r.st.support, m -> m.id == id && m.state == 1); }

    static boolean banned(User u) { return u.banDate + u.banFree > State.now(); }

    /**
     * user_reports.php?uid=: a support thread, newest first; uid 0 is the caller's own, or for a moderator one main
     * row a thread (its newest message under the name of the thread's user); another's thread is a moderator's.
     */
    static Object thread(Req r) {
        User me = r.user;
        int uid = r.i("uid", 0);
        List<Object> out = new ArrayList<>();
        if (!Feed.member(me) || uid != 0 && uid != me.id && !me.moderator) return out;
        List<Support> all = new ArrayList<>(r.st.support);
        all.sort(Comparator.comparingLong((Support m) -> m.date).thenComparingInt(m -> m.id).reversed());
        List<Integer> owners = new ArrayList<>();
        for (Support m : all) {
            boolean main = uid == 0 && me.moderator;
            if (main ? owners.contains(m.owner) : m.owner != (uid == 0 ? me.id : uid)) continue;
            owners.add(m.owner);
            User a = r.st.user(main ? m.owner : m.author);
            out.add(obj("state", main ? 1 : m.state, "comment_id", m.id, "root_id", main ? 0 : m.root, "parent_id", main ? 0 : m.parent,
                    "author_id", a.id, "author", a.name, "comment", m.state == 1 || me.moderator ? m.text : "Message deleted",
                    "comment_date", m.date, "ava_tm", a.avaTm, "has_report", m.reports.containsKey(me.id), "isMain", main));
        }
        return out;
    }

    /** user_reports_post.php (form text, root_id, parent_id, uid): a message or answer in the caller's thread (uid 0) or, by a moderator, in uid's. */
    static Object write(Req r) {
        User me = r.user;
        String text = r.s("text") == null ? "" : r.s("text").trim();
        int owner = r.i("uid", 0) == 0 && me != null ? me.id : r.i("uid", 0), rootId = r.i("root_id", 0), parentId = r.i("parent_id", 0);
        if (!Feed.member(me)) return obj("comment_id", 0, "error", "Log in to write to support");
        if (banned(me)) return obj("comment_id", 0, "error", "The account is banned");
        if (text.isEmpty()) return obj("comment_id", 0, "error", "The message is empty");
        if (owner != me.id && !me.moderator || r.st.user(owner) == null) return obj("comment_id", 0, "error", "No rights");
        Support parent = message(r, parentId);
        if (parentId != 0 && (parent == null || parent.owner != owner || rootId != (parent.root == 0 ? parent.id : parent.root))
                || parentId == 0 && rootId != 0) return obj("comment_id", 0, "error", "No such message to answer");
        Support m = new Support();
        m.id = Math.max(State.nextId(r.st.support, x -> x.id), State.nextId(r.st.comments, x -> x.id));
        m.owner = owner;
        m.author = me.id;
        m.date = State.now();
        m.text = text;
        m.root = rootId;
        m.parent = parentId;
        r.st.support.add(m);
        return obj("comment_id", m.id);
    }

    /** A report of a comment for the moderators' list; one a reporter and comment. */
    static void report(Req r, Comment c, int type) {
        r.st.reports.removeIf(x -> x.comment == c.id && x.from == r.user.id);
        Report x = new Report();
        x.id = State.nextId(r.st.reports, y -> y.id);
        x.comment = c.id;
        x.type = type;
        x.from = r.user.id;
        x.date = State.now();
        r.st.reports.add(x);
    }

    /** The reports a test lets through, newest first, each as row makes it; a moderator's. */
    static Object reports(Req r, java.util.function.Predicate<Report> test, java.util.function.Function<Report, Object> row) {
        List<Object> out = new ArrayList<>();
        if (!Posts.moderator(r.user)) return out;
        for (int i = r.st.reports.size() - 1; i >= 0; i--) if (test.test(r.st.reports.get(i))) out.add(row.apply(r.st.reports.get(i)));
        return out;
    }

    /** A post's object of the lists with its author under post_autor, so that a row may name another as author. */
    static Map<String, Object> postRow(Req r, Post p) {
        Map<String, Object> row = Feed.post(r, p);
        row.remove("author_name");
        row.put("post_autor", obj("user_id", p.author, "name", r.st.user(p.author).name));
        return row;
    }

    /** del_report.php (form type 1 a comment's, 2 a post's, 3 a user's; report_id; fg 1: all of that comment): a moderator dismisses reports. */
    static Object dismiss(Req r) {
        int type = r.i("type", 0);
        Report x = State.find(r.st.reports, y -> y.id == r.i("report_id", 0));
        if (!Posts.moderator(r.user) || x == null || type != (x.comment != 0 ? 1 : x.user != 0 ? 3 : 2)) return "ERROR";
        if (type == 1 && r.i("fg", 0) == 1) r.st.reports.removeIf(y -> y.comment == x.comment);
        else r.st.reports.remove(x);
        return "DONE";
    }

    /**
     * user_moderation.php?type=&uid=&filter=&cnt=&offset=: the moderators' acts, newest first, each as its post's object with
     * act_id and state (the act); type 2 blocks, 3 hides (5), 4 approvals (1), 5 the others; uid a moderator, 100 all.
     */
    static Object log(Req r) {
        List<Act> acts = new ArrayList<>();
        if (!Posts.moderator(r.user)) return acts;
        int type = r.i("type", 1), uid = r.i("uid", 100);
        for (int i = r.st.acts.size() - 1; i >= 0; i--) {
            Act a = r.st.acts.get(i);
            int kind = a.act == 2 ? 2 : a.act == 5 ? 3 : a.act == 1 ? 4 : 5;
            if ((type == 1 || type == kind) && (uid == 100 || uid == a.moderator) && Profiles.kind(r.st.post(a.post), r.i("filter", 3))) acts.add(a);
        }
        List<Object> out = new ArrayList<>();
        for (Act a : Profiles.page(r, acts, a -> a.date)) {
            Map<String, Object> row = Feed.post(r, r.st.post(a.post));
            row.putAll(obj("act_id", a.id, "state", a.act));
            out.add(row);
        }
        return out;
    }

    static final String[] BANS = {"free", "blocked", "banned", "", "timeout", "confirmed"};

    /** bad_users.php: the users a moderator has decided on (ban_user.php), the latest first; a moderator's. */
    static Object badUsers(Req r) {
        List<Object> out = new ArrayList<>();
        if (!Posts.moderator(r.user)) return out;
        List<User> bad = new ArrayList<>();
        for (User u : r.st.users) if (u.ban != 0) bad.add(u);
        bad.sort(Comparator.comparingLong((User u) -> u.banDate).reversed());
        for (User u : bad)
            out.add(obj("user_id", u.id, "name", u.name, "moderator", r.st.user(u.banBy).name, "date", u.banDate, "ava_tm", u.avaTm,
                    "ban", u.ban, "ban_name", BANS[u.ban] + (u.ban == 4 ? " " + u.banFree / 86400 + " d" : "")));
        return out;
    }

    /**
     * ban_user.php?uid=&ban=&free=&reason=: a moderator blocks (1) or bans (2) a member for good, times him out (4) for
     * free days for a reason, frees him (0), or confirms him (5: no check of the person asked). The answer is a text.
     */
    static Object ban(Req r) {
        User u = r.st.user(r.i("uid", 0));
        int ban = r.i("ban", -1), days = r.i("free", 0), reason = r.i("reason", 0);
        if (!Posts.moderator(r.user)) return "No rights";
        if (u == null || u == r.user || ban < 0 || ban >= BANS.length || BANS[ban].isEmpty() || ban == 4 && (days < 1 || reason < 1 || reason > 2))
            return "Refused";
        u.ban = ban;
        u.banBy = r.user.id;
        u.banDate = State.now();
        u.banFree = ban == 1 || ban == 2 ? 100L * 365 * 86400 : ban == 4 ? days * 86400L : 0;
        u.banReason = ban == 4 ? REASONS[reason] : ban == 1 || ban == 2 ? BANS[ban] : null;
        if (ban == 5) u.verify = false;
        return u.name + ": " + BANS[ban] + (ban == 4 ? " for " + days + " d, " + REASONS[reason] : "");
    }
}
