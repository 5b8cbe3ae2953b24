package text;

import android.net.Uri;

/**
 * Helpers for a post's content URL.
 */
public abstract class ContentTextUtils {

    /**
     * The part of a media URL that names the file on any host: the path without scheme, host,
     * query or fragment. For example "https://cdn.example/media/p2.mp4?t=1" gives "/media/p2.mp4",
     * so the same file served from another host still ends with it. A URL without a path is
     * returned trimmed, so the result is never empty for a non-empty input.
     */
    public static String normalize(String content) {
        if (content == null) return "";
        String path = Uri.parse(content.trim()).getPath();
        return (path == null || path.isEmpty() || path.equals("/")) ? content.trim() : path;
    }
}
