// The push endpoints of the replacement of the app's backend (for the tests and the start).
package stubserver;

import stubserver.StubServer.Req;

import static stubserver.StubServer.obj;

final class Push {
    static void register(StubServer s) {
        s.route("/confirmation.php", Push::confirmation);
    }

    /** confirmation.php (form hash): the device of the token's user sends back the hash its confirmation push carried. */
    static Object confirmation(Req r) {
        if (r.user == null || r.user.confirmation == null || !r.user.confirmation.equals(r.s("hash"))) return obj("status", "ERROR");
        r.user.confirmed = true;
        return obj("status", "OK");
    }
}
