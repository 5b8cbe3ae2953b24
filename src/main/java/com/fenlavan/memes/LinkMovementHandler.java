package com.fenlavan.memes;

import android.content.Context;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Movement method for HTML text whose links are handled in the app: a tap on a link calls the
 * listener with the link's text as the tag (AppHelper.showInfoPage picks the page by it) instead
 * of opening a browser.
 */
public class LinkMovementHandler extends LinkMovementMethod {

    public interface LinkListener {
        void onLinkClick(String tag, LinkInfo info);

        void onLinkClick(String tag);
    }

    /**
     * The tapped link: its target and the text it covers.
     */
    public static class LinkInfo {
        public final String url;
        public final String text;

        LinkInfo(String url, String text) {
            this.url = url;
            this.text = text;
        }
    }

    final LinkListener listener;
    final Context context;

    public LinkMovementHandler(LinkListener listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_UP) return super.onTouchEvent(widget, buffer, event);
        int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
        Layout layout = widget.getLayout();
        int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
        URLSpan[] links = buffer.getSpans(offset, offset, URLSpan.class);
        if (links.length == 0) return super.onTouchEvent(widget, buffer, event);
        String text = buffer.subSequence(buffer.getSpanStart(links[0]), buffer.getSpanEnd(links[0])).toString();
        String url = links[0].getURL();
        listener.onLinkClick(text, new LinkInfo(url, text));
        return true;
    }
}
