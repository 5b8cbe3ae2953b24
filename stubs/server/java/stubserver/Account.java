// The account endpoints of the replacement of the app's backend (for the tests and the start): log in,
// register, social sign-in, log out, account settings, the user's state (ban, verify), and the small
// admin pages (restore, delete, verify) that the app's in-app browser shows. The social providers'
// tokens can't be checked here: a non-empty token is taken as the provider's word.
package stubserver;

import java.util.List;
import java.util.UUID;
import stubserver.State.User;
import stubserver.StubServer.Reply;
import stubserver.StubServer.Req;

import static java.nio.charset.StandardCharsets.UTF_8;
import static stubserver.StubServer.obj;

final class Account {
    static void register(StubServer s) {
        s.route("/login.php", Account::login);
        s.route("/register.php", Account::register);
        s.route("/add_acc.php", Account::social);
        s.route("/logout.php", r -> {
            if (r.user != null) r.user.token = null;
            return obj("status", "OK", "state", 1);
        });
        s.route("/settings.php", Account::settings);
        s.route("/user.php", Account::user);
        s.route("/admin/restore.php", Account::restore);
        s.route("/admin/delete.php", Account::delete);
        s.route("/admin/verify.php", Account::verify);
    }

    static Object error(String code) { return obj("status", "OK", "state", 0, "error", List.of(code)); }

    static User byLogin(Req r, String login) { return State.find(r.st.users, u -> login.equalsIgnoreCase(u.login)); }

    static User byMail(Req r, String mail) { return State.find(r.st.users, u -> mail.equalsIgnoreCase(u.mail)); }

    static String token(User u) {
        if (u.token == null) u.token = UUID.randomUUID().toString();
        return u.token;
    }

    /** login.php (form login, password): e0001 for an unknown login, a wrong password or a deleted account. */
    static Object login(Req r) {
        User u = byLogin(r, r.p.getOrDefault("login", ""));
        if (u == null || u.deleted || !u.password.equals(r.s("password"))) return error("e0001");
        return obj("status", "OK", "state", 1, "token", token(u), "user", obj("user_mail", u.mail, "name", u.name, "notify", u.notify));
    }

    /** The first error of a login, password and mail, against the other users (e0002–e0006), or null. */
    static String check(Req r, User me, String login, String password, String mail) {
        if (login != null && !login.matches("[A-Za-z0-9_]{3,20}")) return "e0002";
        if (login != null && byLogin(r, login) != null) return "e0003";
        if (password != null && password.length() < 6) return "e0004";
        if (mail == null || !mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return "e0005";
        User other = byMail(r, mail);
        return other != null && other != me ? "e0006" : null;
    }

    /** register.php (form mail, login, password): a new member; a device account that fcm.php made becomes it. */
    static Object register(Req r) {
        String err = check(r, null, r.p.getOrDefault("login", ""), r.p.getOrDefault("password", ""), r.s("mail"));
        if (err != null) return error(err);
        User u = r.user != null && r.user.login == null ? r.user : newUser(r);
        u.login = r.s("login"); u.password = r.s("password"); u.mail = r.s("mail"); u.name = u.login;
        return obj("status", "OK", "state", 1);
    }

    static User newUser(Req r) {
        User u = new User();
        u.id = State.nextId(r.st.users, x -> x.id);
        r.st.users.add(u);
        return u;
    }

    /**
     * add_acc.php (form type 1 Facebook or 4 Google, token, uid, email): an account already joined to the
     * provider's uid gets its token; else one is made (or the member with that mail joined) and its
     * credentials come back for login.php.
     */
    static Object social(Req r) {
        String uid = r.s("uid"), mail = r.s("email"), key = r.s("type") + ":" + uid;
        if (uid == null || uid.isEmpty() || r.s("token") == null || r.s("token").isEmpty()) return error("e0001");
        User u = State.find(r.st.users, x -> x.socials.contains(key));
        if (u != null) return obj("status", "OK", "state", 1, "token", token(u));
        u = mail == null || mail.isEmpty() ? null : byMail(r, mail);
        if (u == null) {
            u = newUser(r);
            u.login = "user" + u.id; u.password = UUID.randomUUID().toString().substring(0, 8); u.mail = mail == null ? "" : mail; u.name = u.login;
        }
        u.socials.add(key);
        return obj("status", "OK", "state", 1, "user", u.login, "pass", u.password, "mail", u.mail, "name", u.name);
    }

    /** settings.php (form name, email, full): the member's display name and mail. */
    static Object settings(Req r) {
        User u = r.user;
        if (!Feed.member(u)) return error("e0001");
        String name = r.s("name") == null ? "" : r.s("name").trim();
        if (name.isEmpty()) return error("e0002");
        String err = check(r, u, null, null, r.s("email"));
        if (err != null) return error(err);
        u.name = name; u.mail = r.s("email");
        return obj("status", "OK", "state", 1);
    }

    /** user.php: the member, with the ban while it runs and whether a check of the person is due. */
    static Object user(Req r) {
        User u = r.user;
        if (!Feed.member(u)) return obj("status", "OK", "state", 0);
        return obj("status", "OK", "state", 1, "user", obj("user_id", u.id, "name", u.name, "ava_tm", u.avaTm),
                "ban", ban(u), "verify", u.verify);
    }

    /** The member's ban while it runs (null: none), as user.php and the own profile.php send it. */
    static Object ban(User u) {
        return Moderation.banned(u) ? obj("date", u.banDate, "free_time", u.banFree, "reason_name", u.banReason) : null;
    }

    static Reply page(String title, String body) {
        return new Reply(200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\"><title>"
                + title + "</title></head><body><h2>" + title + "</h2>" + body + "</body></html>").getBytes(UTF_8));
    }

    static String esc(String s) { return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); }

    /** admin/restore.php: a deleted account comes back with its login and password (form by GET, so the app's browser follows it). */
    static Object restore(Req r) {
        String form = "<form method=\"get\"><p><input name=\"login\" placeholder=\"Login\" value=\"" + esc(r.s("login"))
                + "\"></p><p><input name=\"password\" type=\"password\" placeholder=\"Password\"></p><p><button>Restore</button></p></form>";
        if (r.s("login") == null) return page("Restore account", form);
        User u = byLogin(r, r.s("login"));
        if (u == null || !u.password.equals(r.s("password"))) return page("Restore account", "<p>Wrong login or password.</p>" + form);
        if (!u.deleted) return page("Restore account", "<p>This account is active.</p><p><a href=\"#action.finish\">Close</a></p>");
        u.deleted = false;
        return page("Account restored", "<p>Log in as " + esc(u.login) + ".</p><p><a href=\"#action.finish\">Close</a></p>");
    }

    /** admin/delete.php: the member's account, after a confirming link; it can be restored. */
    static Object delete(Req r) {
        User u = r.user;
        if (!Feed.member(u)) return page("Delete account", "<p>Log in first.</p><p><a href=\"#action.finish\">Close</a></p>");
        if (r.i("confirm", 0) != 1)
            return page("Delete account", "<p>Delete the account " + esc(u.login) + "?</p><p><a href=\"?confirm=1\">Delete</a> &nbsp; <a href=\"#action.finish\">Cancel</a></p>");
        u.deleted = true; u.token = null;
        return page("Account deleted", "<p>It can be restored from the login screen.</p><p><a href=\"#action.finish\">Close</a></p>");
    }

    /** admin/verify.php: the member confirms being a person; support is one link away. */
    static Object verify(Req r) {
        User u = r.user;
        if (!Feed.member(u)) return page("Verify", "<p>Log in first.</p><p><a href=\"#action.finish\">Close</a></p>");
        if (r.i("confirm", 0) != 1 && u.verify)
            return page("Verify", "<p>Confirm that you are a person to write comments.</p><p><a href=\"?confirm=1\">I am a person</a></p><p><a href=\"#action.feedback\">Support</a></p>");
        u.verify = false;
        return page("Verified", "<p>Thank you.</p><p><a href=\"#action.finish\">Close</a></p>");
    }
}
