// The chat host of the replacement of the app's backend (for the tests and the start), under the path
// prefix /chat that AppHelper.chatUrl points at.
package stubserver;

import stubserver.State.Chat;
import stubserver.State.User;
import stubserver.StubServer.Req;

import static stubserver.StubServer.obj;

final class ChatHost {
    static void register(StubServer s) {
        s.route("/chat/check.php", ChatHost::check);
    }

    /** check.php: with uid, opens (or makes) the chat with that user; with blocked or only, sets mine; then my status. */
    static Object check(Req r) {
        User me = r.user;
        boolean member = Feed.member(me);
        if (r.p.containsKey("uid")) {
            User other = r.st.user(r.i("uid", 0));
            if (!member) return obj("login", 1);
            if (other == null || other == me) return obj("error", "No such user");
            if (other.chatOff || other.chatOnlyFollowing && !other.follows.contains(me.id)) return obj("error", other.name + " does not accept messages");
            Chat c = State.find(r.st.chats, x -> x.users.contains(me.id) && x.users.contains(other.id));
            if (c == null) {
                c = new Chat();
                c.id = State.nextId(r.st.chats, x -> x.id);
                c.users.add(me.id);
                c.users.add(other.id);
                r.st.chats.add(c);
            }
            return obj("chat_id", c.id, "uid", me.id);
        }
        if (!member) return obj("uid", 0, "cnt", 0, "is_user", false);
        if (r.p.containsKey("blocked")) me.chatOff = r.i("blocked", 0) == 1;
        if (r.p.containsKey("only")) me.chatOnlyFollowing = r.i("only", 0) == 1;
        long unread = r.st.chats.stream().filter(c -> c.users.contains(me.id))
                .flatMap(c -> c.messages.stream()).filter(m -> m.from != me.id && !m.read).count();
        return obj("uid", me.id, "cnt", unread, "is_user", true);
    }
}
