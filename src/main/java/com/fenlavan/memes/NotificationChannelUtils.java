/*
 * Wraps the NotificationChannel constructor in a static helper that returns a new channel built
 * from the given id, name and importance.
 */
package com.fenlavan.memes;

import android.app.NotificationChannel;

public abstract class NotificationChannelUtils {
    public static NotificationChannel createChannel(
            String id,
            CharSequence name,
            int importance
    ) {
        return new NotificationChannel(id, name, importance);
    }
}
