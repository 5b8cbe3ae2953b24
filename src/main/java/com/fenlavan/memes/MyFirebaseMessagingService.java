/*
 * Receives Firebase Cloud Messaging messages and turns their data payloads into notifications,
 * preference updates and in-app refresh signals. onMessageReceived first handles any confirmation
 * hash, then reloads the user's notification switches and, when the master switch is on, passes
 * the data to handleDataMessage. That method picks one branch from the first matching data key.
 * The branches either write counters or settings to preferences and send an "Events" local
 * broadcast, or post notifications whose tap opens MainActivity through createPendingIntent with a
 * request code and an optional parameter.
 */
package com.fenlavan.memes;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

public class MyFirebaseMessagingService extends FirebaseMessagingService
{
    /**
     * Delivers the "Events" intent inside the app so that open screens can refresh after counters
     * change.
     */
    private LocalBroadcastManager broadcastManager;
    SharedPreferences prefs;
    /**
     * Reloaded from preferences on every message, with 1 meaning enabled, so a switch changed in
     * settings applies to the next message.
     */
    int notifyEnabled,imageNotifyEnabled , commentsNotifyEnabled, answerNotifyEnabled,countNotifyEnabled;
    /**
     * Holds the parameter parsed from the last image url; each load callback keeps its own copy.
     */
    int notifyParam = 0;


    private void showNotification(String title, String messageBody,String channelId)
    {
        Log.i("***NOTIFYYYY","Title:"+title+"  BODY:"+messageBody);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this,channelId)
                        .setSmallIcon(R.drawable.notification)
                        .setContentTitle(title)
                        .setAutoCancel(true)
                        .setStyle( new NotificationCompat.BigTextStyle().bigText(messageBody))
                        .setSound(defaultSoundUri)
                        .setContentIntent(createPendingIntent(0,0));

        Notification notification = notificationBuilder.build();
        // Assigned after build, so the platform defaults for sound and vibration are set directly
        // on the notification object.
        notification.defaults= Notification.DEFAULT_SOUND |Notification.DEFAULT_VIBRATE;
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Uptime in milliseconds, cast to int, serves as the id, so successive notifications
        // usually get different ids and stack instead of replacing each other.
        notificationManager.notify((int) SystemClock.uptimeMillis(), notification);
    }


    void showChatNotification(int count,String title,String message)
    {
        // Nothing is shown below Android O, where notification channels do not exist.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            try
            {
                NotificationManager mNotificationManager =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(), "memes_chat")
                        .setSmallIcon(R.drawable.notification)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setSmallIcon(R.drawable.notification)
                        .setContentIntent(createPendingIntent(AppHelper.requestCodeChat,0))
                        .setNumber(count);


                // Id 0 is also used by the count and image notifications, so posting any of them
                // replaces whichever of the three is currently shown.
                mNotificationManager.notify(0, mBuilder.build());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    void showCountNotification(int count,String title,String message)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            try
            {

                NotificationManager mNotificationManager =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(), "memes_cnt")
                        .setSmallIcon(R.drawable.notification)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setSmallIcon(R.drawable.notification)
                        .setContentIntent(createPendingIntent(AppHelper.requestCodeCount,0))
                        .setNumber(count);
                // setNumber carries the running total computed by the caller, not the increment
                // from this message.
                mNotificationManager.notify(0, mBuilder.build());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }


    /**
     * Runs for every incoming message, before and regardless of the user's notification switches.
     */
    void handleConfirmation(Map<String, String> data)
    {
        if(data==null)
            return;
        try
        {
            if(data.containsKey("confirmation"))
            {

                if(AppHelper.debug)Log.i("***CONFIRMATION","DATA:"+data.toString());
                String hash = data.get("confirmation");
                String url = AppHelper.baseUrl+"/confirmation.php";
                // The hash is posted as a form field; the server reply is only logged and nothing
                // else depends on it.
                Ion.with(this).load(url).setBodyParameter("hash",hash).asString().setCallback(new FutureCallback<String>()
                {
                    @Override
                    public void onCompleted(Exception e,String result)
                    {
                        if(AppHelper.debug)Log.i("***CONFIRMATION","RESULT:"+result);
                    }
                });
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    @Override
    public void onCreate()
    {
        // Both fields must be ready before onMessageReceived runs, since every branch reads prefs
        // and several send broadcasts.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
    }


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        if(AppHelper.debug)Log.i("***NOTIFYYYY","MESSAGE:"+ remoteMessage);

        handleConfirmation(remoteMessage.getData());

        notifyEnabled = prefs.getInt(AppHelper.notifyKey,1);
        imageNotifyEnabled = prefs.getInt(AppHelper.notifyUpdateKey,1);
        commentsNotifyEnabled = prefs.getInt(AppHelper.notifyPostCommentsKey,1);
        answerNotifyEnabled = prefs.getInt(AppHelper.notifyAnswerCommentsKey,1);
        countNotifyEnabled = prefs.getInt(AppHelper.notifyCountKey,1);


        // With the master switch off, the whole message is dropped except for the confirmation
        // handled above, including settings changes and counter updates.
        if(notifyEnabled ==1)
        {
            handleDataMessage(remoteMessage.getData());
            if(remoteMessage.getNotification()!=null)
            {
                try
                {
                    // Covers messages that carry a notification payload, which are shown on the
                    // "memes_new" channel alongside any data handling done above.
                    showNotification(remoteMessage.getNotification().getTitle(),remoteMessage.getNotification().getBody(),"memes_new");
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

    }


    @Override
    public void onNewToken(String s)
    {
        super.onNewToken(s);
        // Each new token is passed to AppHelper.sendFcmToken; after refreshFirebaseToken deletes
        // the token, a new one may arrive here.
        AppHelper.sendFcmToken(this,s);
    }


    PendingIntent createPendingIntent(int todo,int param)
    {
        Log.i("***FIREBASE","PENDING INTENT:"+todo+" PARAM:"+param);
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if(todo!=0)
            intent.putExtra("TODO",todo);
        if(param!=0)
            intent.putExtra("PARAM",param);

        // From Android S on, every PendingIntent must declare whether it is mutable or immutable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            return PendingIntent.getActivity(this, todo, intent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_MUTABLE);
        else
            return PendingIntent.getActivity(this, todo, intent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_ONE_SHOT);

    }


    void handleDataMessage(Map<String, String> data)
    {
        try
        {
            if(AppHelper.debug)Log.i("***REMOTE","DATA:"+data.toString());
            // The branches are exclusive and checked in order, so only the first matching key is
            // handled. For example, a message with both "url" and "cnt" only produces the image
            // notification.
            if(data.containsKey("log"))
            {
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.ITEM_ID, "1");
                mFirebaseAnalytics.logEvent("set_id", params);

                if(AppHelper.debug)Log.i("***LOG EVENT", "SET ID");

            }
            else if(data.containsKey("settings"))
            {
                // remote change of a single preference value
                SharedPreferences.Editor editor = prefs.edit();

                String key = data.get("key");

                // An unknown or missing type removes the key. An "I" value that is not a number
                // throws before commit, so nothing is written.
                if("S".equals(data.get("type")))
                    editor.putString(key, data.get("val"));
                else if("I".equals(data.get("type")))
                    editor.putInt(key, Integer.parseInt(data.get("val")));
                else
                    editor.remove(key);
                Log.i("***REMOTE SETTINGS","KEY:"+key+" TYPE:"+data.get("type")+" VAL:"+data.get("val"));
                editor.commit();
            }
            else if(data.containsKey("url"))
            {
                if(imageNotifyEnabled !=1) return;
                String url = data.get("url");
                String title = data.containsKey("title")?data.get("title"):" ";
                String body = data.containsKey("body")?data.get("body"):" ";
                Log.i("***IMG NOTIFY","titile:"+title+"  body:"+body+" URL:"+url);
                showImageNotification(title,body,url);
            }
            else if(data.containsKey("cnt"))
            {
                if(countNotifyEnabled !=1) return;

                int cnt = Integer.parseInt(data.get("cnt"));
                int lastCount = prefs.getInt(AppHelper.newCountKey,0);
                SharedPreferences.Editor editor = prefs.edit();
                // Counts add up across messages. For example, a stored 3 plus an incoming cnt of 2
                // stores 5 and shows 5 on the notification.
                editor.putInt(AppHelper.newCountKey,lastCount+cnt);
                editor.commit();

                String title = data.containsKey("title")?data.get("title"):" ";
                String body = data.containsKey("body")?data.get("body"):" ";
                Log.i("***NEW COUNT","CNT:"+cnt+"  LAST:"+lastCount+" titile:"+title+"  body:"+body);
                showCountNotification(lastCount+cnt,title,body);
                Intent intent = new Intent("Events");
                broadcastManager.sendBroadcast(intent);
            }
            else if(data.containsKey("unread"))
            {
                int count = Integer.parseInt(data.get("unread"));

                if(AppHelper.debug)Log.i("***FCM UNREAD","CNT:"+count+"  HAS MESSAGE:"+data.containsKey("message"));
                SharedPreferences.Editor editor = prefs.edit();
                // Unlike "cnt", the unread value replaces the stored count instead of adding to
                // it, and it is stored even when messages are disabled.
                editor.putInt(AppHelper.unreadMessageCountKey,count);
                editor.commit();

                // When messages are not allowed, the count is still saved but no notification or
                // broadcast follows.
                if(prefs.getInt(AppHelper.allowMessagesKey,1)==1)
                {
                    if(data.containsKey("message"))
                    {
                        String msg = data.get("message");
                        if(prefs.getInt(AppHelper.showMessagesNotificationKey,1)==1)
                            showChatNotification(count,getString(R.string.chat_str_notify_new_message),msg);

                    }
                    Intent intent = new Intent("Events");
                    broadcastManager.sendBroadcast(intent);
                }

            }
            else if(data.containsKey("title")&&data.containsKey("body"))
            {
                String type = data.containsKey("type")?data.get("type"):"0";

                // Type 1 and type 2 each depend on their own switch, while type 0 is always shown,
                // on the answer channel. Any other type shows nothing but still goes through the
                // state handling below.
                if("1".equals(type)&& commentsNotifyEnabled ==1)
                    showNotification(data.get("title"),data.get("body"),"memes_comments");
                if("2".equals(type)&& answerNotifyEnabled ==1)
                    showNotification(data.get("title"),data.get("body"),"memes_answer");
                if("0".equals(type))
                    showNotification(data.get("title"),data.get("body"),"memes_answer");
                String state = data.containsKey("state")?data.get("state"):"0";
                // State 0 ends here without a broadcast. State 2 sets the report flag, and every
                // other state adds one to the events count.
                if("0".equals(state))
                    return;
                if("2".equals(state))
                {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean(AppHelper.eventsReportKey,true);
                    editor.commit();
                }
                else
                {
                    int cnt = prefs.getInt(AppHelper.eventsCountKey,0);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt(AppHelper.eventsCountKey,cnt+1);
                    editor.commit();
                }
                Intent intent = new Intent("Events");
                broadcastManager.sendBroadcast(intent);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    void showImageNotification(String title,String message,String url)
    {
        notifyParam = 0;
        try
        {
            // the last "=" separated part of the url is the parameter passed on to the activity
            String[] parts = url.split("=");
            if(parts.length>1)
            {
                // For example, a url ending in "?id=42" splits so that the last part is "42",
                // giving 42. A non-numeric last part throws here, so notifyParam stays 0.
                notifyParam = Integer.parseInt(parts[parts.length-1]);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }



        // This message's own parameter: the field is overwritten by the next image message.
        final int param = notifyParam;
        // The bitmap loads asynchronously. If loading fails, bmp is null and no notification is
        // posted at all.
        Ion.with(getApplicationContext()).load(url)
                .asBitmap().setCallback(new FutureCallback<Bitmap>() {
            @Override
            public void onCompleted(Exception e, Bitmap bmp)
            {
                if(bmp!=null)
                {
                    try
                    {
                        AppHelper.prepareNotifications(MyFirebaseMessagingService.this);
                        // Called with param, the parameter of this message; the same value is
                        // passed to createPendingIntent below as the post to open.
                        AppHelper.saveNotificationId(prefs, param);
                        NotificationCompat.Builder notificationBuilder =
                                new NotificationCompat.Builder(getApplicationContext(),"memes_new")
                                        .setSmallIcon(R.drawable.notification)
                                        .setContentTitle(title)
                                        .setContentText(message)
                                        .setLargeIcon(bmp)
                                        .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bmp))
                                        .setContentIntent(createPendingIntent(AppHelper.requestCodePost,param));

                        Notification notification = notificationBuilder.build();
                        NotificationManager mNotificationManager =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        // Shares id 0 with the chat and count notifications, so it replaces
                        // whichever of them is showing.
                        mNotificationManager.notify(0, notification);
                    }
                    catch (Exception ee)
                    {
                        ee.printStackTrace();
                    }
                }
            }
        });
    }











}
