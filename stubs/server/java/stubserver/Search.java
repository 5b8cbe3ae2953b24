// The search endpoints of the replacement of the app's backend (for the tests and the start): the search
// catalog with its tag groups, the posts of a tag or a text, and the posts of the authors a user follows.
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import stubserver.State.Post;
import stubserver.State.Tag;
import stubserver.StubServer.Req;

import static stubserver.StubServer.obj;

final class Search {
    static void register(StubServer s) {
        s.route("/search.php", Search::search);
        s.route("/follow.php", r -> page(r, p -> Feed.inList(p, "new", r.user, r.i("filter", 3)) && Feed.follows(r.user, p.author)));
    }

    /**
     * search.php?tag_id=&text=&filter=: with cat=1 the catalog of a tag group (0: the root), else the feed's
     * posts that carry the tag (0: any) and a tag whose name holds the text.
     */
    static Object search(Req r) {
        int tagId = r.i("tag_id", 0), filter = r.i("filter", 3);
        String text = r.s("text") == null ? "" : r.s("text").toLowerCase();
        if (r.i("cat", 0) == 1) return catalog(r, tagId, filter);
        return page(r, p -> Feed.inList(p, "new", r.user, filter) && (tagId == 0 || p.tags.contains(tagId))
                && (text.isEmpty() || p.tags.stream().anyMatch(t -> r.st.tag(t).name.toLowerCase().contains(text))));
    }

    /** The tiles of a catalog: at the root the lists, then the tags of no group; else the group's tags. A group keeps the catalog. */
    static List<Object> catalog(Req r, int group, int filter) {
        List<Object> out = new ArrayList<>();
        if (group == 0) {
            out.add(obj("list", "best", "list_name", "best", "url", thumb(r, p -> Feed.inList(p, "best", r.user, filter))));
            out.add(obj("list", "sand", "list_name", "sandbox", "url", thumb(r, p -> Feed.inList(p, "sand", r.user, filter))));
            if (Feed.member(r.user))
                out.add(obj("list", "follow", "list_name", "following", "url", thumb(r, p -> Feed.inList(p, "new", r.user, filter) && Feed.follows(r.user, p.author))));
        }
        Tag g = r.st.tag(group);
        for (Tag t : r.st.tags)
            if (g != null ? g.sub.contains(t.id) : group == 0 && r.st.tags.stream().noneMatch(x -> x.sub.contains(t.id)))
                out.add(obj("tag_id", t.id, "tag_name", t.name, "keep", t.sub.isEmpty() ? null : 1, "url", thumb(r, p -> Feed.inList(p, "new", r.user, filter)
                        && (p.tags.contains(t.id) || p.tags.stream().anyMatch(t.sub::contains)))));
        return out;
    }

    /** The thumbnail address of the newest post that the test lets through (none: null). */
    static String thumb(Req r, Predicate<Post> in) {
        Post newest = null;
        for (Post p : r.st.posts) if (in.test(p) && (newest == null || p.date > newest.date)) newest = p;
        return newest == null ? null : r.srv.baseUrl + "/thumb.php?id=" + newest.id;
    }

    /**
     * A page of posts, newest first: those after the client's last one (its date dt and id lpid) when it
     * holds some, else from offset; cnt posts at most.
     */
    static List<Object> page(Req r, Predicate<Post> in) {
        int cnt = r.i("cnt", 0), skip = r.i("offset", 0), lpid = r.i("lpid", 0);
        long dt = r.l("dt", 0);
        List<Post> posts = new ArrayList<>(r.st.posts);
        posts.sort((a, b) -> a.date != b.date ? Long.compare(b.date, a.date) : b.id - a.id);
        List<Object> out = new ArrayList<>();
        for (Post p : posts) {
            if (out.size() >= (cnt > 0 ? cnt : Feed.PAGE)) break;
            if (!in.test(p) || dt > 0 && (p.date > dt || p.date == dt && (lpid == 0 || p.id >= lpid))) continue;
            if (dt == 0 && skip-- > 0) continue;
            out.add(Feed.post(r, p));
        }
        return out;
    }
}
