// The state of the replacement of the app's backend (for the tests and the start): users, tags, posts,
// comments and chats in memory, read from the seed file at each start; JSON keys are the fields in snake_case.
package stubserver;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

public class State {
    static final Gson GSON = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

    /** A user; one with no login is a device account that fcm.php made for a guest. */
    public static class User {
        public int id; public String login, password, token, name, mail, fcm; public long avaTm;
        public boolean moderator, chatOff, chatOnlyFollowing;
        public List<Integer> follows = new ArrayList<>();
        public List<Integer> favorites = new ArrayList<>(), blockedUsers = new ArrayList<>(), blockedTags = new ArrayList<>();
        /** Account: a ban runs from banDate for banFree seconds; verify asks for a check of the person; "type:uid" of social accounts. */
        public int notify = 1; public long banDate, banFree; public String banReason; public boolean verify, deleted;
        public List<String> socials = new ArrayList<>();
        /** The last ban_user.php on the account (1 blocked, 2 banned, 4 a timeout, 5 confirmed; 0 free) and the moderator who made it. */
        public int ban, banBy;
        /** The hash of the confirmation push sent to the user's device, and whether the device sent it back. */
        public String confirmation; public boolean confirmed;
    }
    /** A tag; a group's tags (sub) open from its search tile as a catalog of their own. */
    public static class Tag { public int id; public String name; public List<Integer> sub = new ArrayList<>(); }
    /** A post; state 0 waits for moderation, 1 is in the feed, 2 blocked, 3 in the sandbox, 4 in its author's profile only. */
    public static class Post {
        public int id, author, state, views, ratio = 1000; public long date; public String type, content; public boolean nsfw;
        public List<Integer> tags = new ArrayList<>(), likes = new ArrayList<>(), dislikes = new ArrayList<>();
        public boolean commentsBlocked;
        /** Its content language (null: any), matched with the lc header of list requests. */
        public String lang;
    }
    public static class Comment { public int id, post, author; public long date; public String text;
        /** root: the top-level comment of its thread (0: it is one); parent: the one it answers; type 1: a sticker (text is its URL); state 0: deleted. */
        public int root, parent, type, state = 1;
        public List<Integer> likes = new ArrayList<>(), dislikes = new ArrayList<>();
        /** user id to report type (1..3) */
        public Map<Integer, Integer> reports = new java.util.HashMap<>();
    }
    public static class Chat { public int id; public List<Integer> users = new ArrayList<>(); public List<Message> messages = new ArrayList<>();
        /** user id to that user's state of the chat (1 muted, 2 blocked), and to when the user last read it (seconds). */
        public Map<Integer, Integer> states = new java.util.HashMap<>(); public Map<Integer, Long> seen = new java.util.HashMap<>(); }
    /** type 1: a sticker (text is its picture's URL); replyTo: the message it answers (0: none). */
    public static class Message { public int id, from, type, replyTo; public long date; public String text; public boolean read; }

    public List<User> users; public List<Tag> tags; public List<Post> posts; public List<Comment> comments; public List<Chat> chats;
    /** The forms sent to post_error.php and extra.php. */
    public List<Map<String, String>> errors = new ArrayList<>(), extras = new ArrayList<>();

    static State load(String file) throws IOException {
        return GSON.fromJson(Files.readString(Paths.get(file)), State.class);
    }

    public static <T> T find(List<T> list, Predicate<T> test) {
        for (T t : list) if (test.test(t)) return t;
        return null;
    }

    public static <T> int nextId(List<T> list, ToIntFunction<T> id) {
        return list.stream().mapToInt(id).max().orElse(0) + 1;
    }

    public static long now() { return System.currentTimeMillis() / 1000; }

    public User user(int id) { return find(users, u -> u.id == id); }
    public User byToken(String token) { return token == null || token.isEmpty() ? null : find(users, u -> token.equals(u.token)); }
    public Post post(int id) { return find(posts, p -> p.id == id); }
    public Tag tag(int id) { return find(tags, t -> t.id == id); }

    /** The settings check.php sends: a work banner (none: null), the side margin of rows (dp), the ad type, adding and ads closed. */
    public String workInfo; public int margin, adType; public boolean addClosed, adsOff;
    /** A report of a post (user 0) or of its author, or of a user from a profile (post 0), by the user `from` (0: a guest). */
    public static class Report { public int id, post, user, type, from; public long date;
        /** A report of a comment (rep_comment.php): the comment's id, post and user 0. */
        public int comment; }
    public List<Report> reports = new ArrayList<>();
    /** The forms sent to share.php (id, type), each with the sender's id under "uid". */
    public List<Map<String, String>> shares = new ArrayList<>();
    /** A member's visit to another's profile (an event of the visited user). */
    public static class Visit { public int id, user, guest; public long date; }
    public List<Visit> visits = new ArrayList<>();
    /** Uploaded avatars and backgrounds by user id; an empty one was deleted. */
    public Map<Integer, byte[]> avatars = new java.util.HashMap<>(), backgrounds = new java.util.HashMap<>();
    /** A message of a user's support thread (owner); its ids lie apart from the comments', as rep_comment.php takes both. */
    public static class Support extends Comment { public int owner; }
    public List<Support> support = new ArrayList<>();
    /** A moderator's act on a post through dev.php (its act code). */
    public static class Act { public int id, post, moderator, act; public long date; }
    public List<Act> acts = new ArrayList<>();
}
