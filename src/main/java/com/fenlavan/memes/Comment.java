package com.fenlavan.memes;

/**
 * One comment or support message, as parseComment fills it. CommentsActivity and ReportsActivity
 * read the same data under their own field names, so both sets are here.
 */
public class Comment {
    int state, commentId, rootId, parentId, authorId, likes;
    String text;
    long avatarTime;
    boolean hasReport;

    // ReportsActivity's names
    int expanded, childCount;
    String author;
    long timeAgo;
    boolean isLiked, isDisliked, isMain;

    // CommentsActivity's names
    int expandState, replyCount, type;
    String authorName, stickerUrl;
    long ageSeconds;
    boolean liked, disliked;
}
