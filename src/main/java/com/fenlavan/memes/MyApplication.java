/*
 * Sets up the app process and serves as a shared store for app-wide state that other code reaches
 * through static helpers, each of which casts the given context's application context to this
 * class. At startup it prepares preferences, Firebase, the ad SDKs and the Ion HTTP client; Ion
 * gets a middleware that stamps identification and language headers on each request. The media
 * cache and the OkHttp client are created lazily on first use and then reused, and preloadUrl
 * downloads media into that cache ahead of playback. Language setters write to preferences and can
 * set recreateNeeded, which recreateIfNeeded later consumes once.
 */
package com.fenlavan.memes;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.LocaleList;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.WebView;

import com.facebook.ads.AudienceNetworkAds;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.util.Locale;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import com.koushikdutta.ion.Ion;

import androidx.media3.datasource.cache.SimpleCache;

public class MyApplication extends Application
{
    /**
     * Created lazily by getHttpClient and shared by every preload, so connections are pooled
     * across calls.
     */
    okhttp3.OkHttpClient httpClient;
    public SharedPreferences prefs;
    /**
     * Only one SimpleCache may be open on a folder at a time, so this single instance is kept for
     * the whole process; it stays null until getMediaCache first runs.
     */
    SimpleCache mediaCache;
    /**
     * Set by the language and intro setters and cleared by recreateIfNeeded, so one request causes
     * one activity recreation.
     */
    boolean recreateNeeded = false;
    boolean adsEnabled=true;
    /**
     * 0 means no pending value; setPendingUid relies on this when deciding whether a second call
     * may overwrite it.
     */
    int pendingUid=0;

    public boolean nsfwCoverEnabled = true;


    static public void preloadUrl(Context context, String url,int pos)
    {
        try
        {
            if(url!=null)
            {
                SimpleCache cache = getMediaCache(context);
                // Spans come back ordered by position, so pollFirst takes the piece that starts
                // lowest in the resource. Only that first span is checked below.
                NavigableSet<androidx.media3.datasource.cache.CacheSpan> spans = cache.getCachedSpans(url);
                androidx.media3.datasource.cache.CacheSpan span = spans.pollFirst();
                // already fully cached, nothing to download
                if(span!=null&&span.isCached&&span.file!=null&&span.file.exists())
                {
                    if(AppHelper.debug)Log.i("*****CACHE","HAS:"+pos+" URL:"+url);
                    return;
                }
                if(AppHelper.debug)Log.i("*****CACHE","NEED PREEE:"+pos+" URL:"+url);
                Uri uri = Uri.parse(url);
                // The data spec covers the whole resource from position 0 with unset length, so
                // the writer fetches until the end of the stream.
                androidx.media3.datasource.DataSpec dataSpec = new androidx.media3.datasource.DataSpec.Builder().setFlags(12).setUri(uri).build();

                androidx.media3.datasource.okhttp.OkHttpDataSource upstream =new androidx.media3.datasource.okhttp.OkHttpDataSource.Factory(getHttpClient(context)).setUserAgent(AppHelper.userAgent).createDataSource();
                // Reads go through the cache first and fall back to the OkHttp upstream, and
                // fetched bytes are written into the cache.
                androidx.media3.datasource.cache.CacheDataSource source = new androidx.media3.datasource.cache.CacheDataSource(cache, upstream);
                androidx.media3.datasource.cache.CacheWriter cacheWriter = new androidx.media3.datasource.cache.CacheWriter(source,dataSpec,null,null);
                // This call blocks the calling thread until the data is written or an error
                // occurs. Any exception is printed and swallowed, so a failed preload leaves at
                // most partial data in the cache.
                cacheWriter.cache();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    static public void clearMediaCache(Context context)
    {
        try
        {
            // a cache in use drops its files itself, so its index stays true
            SimpleCache cache = ((MyApplication)context.getApplicationContext()).mediaCache;
            if(cache!=null)
            {
                for(String key:cache.getKeys())
                    cache.removeResource(key);
                return;
            }
            // With no open instance, the folder and its database entries can be removed directly.
            // getMediaCacheDir must return the same folder that getMediaCache opens.
            File dir = getMediaCacheDir(context);
            SimpleCache.delete(dir,new androidx.media3.database.StandaloneDatabaseProvider(context));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Returns 0 both when preferences are not yet loaded and when no year has been stored.
     */
    static public int getBornYear(Context context)
    {
        MyApplication application = (MyApplication)context.getApplicationContext();
        if(application.prefs!=null)
            return application.prefs.getInt(AppHelper.bornYearKey,0);
        else
            return 0;
    }

    /**
     * The single source for the cache folder path, shared by getMediaCache and clearMediaCache so
     * that both act on the same directory.
     */
    static File getMediaCacheDir(Context context)
    {
        return new File(context.getCacheDir(), "media");
    }


    @Override
    public void onCreate() {
        super.onCreate();

        try
        {
            // From Android P on, WebView cannot share one data directory between processes. Each
            // process other than the main one, whose name equals the package name, gets its own
            // suffix.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            {
                String processName = Application.getProcessName();
                if (!Objects.equals(getPackageName(),processName))
                    WebView.setDataDirectorySuffix(processName);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Must be set before anything else reads prefs. The request middleware and the static
        // getters all read this field.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        com.google.firebase.FirebaseApp.initializeApp(this);
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setUserId(AppHelper.getDeviceId(this));

        if(AppHelper.debug)Log.i("***AD INIT","INIT");

        AudienceNetworkAds.initialize(this);
        MobileAds.initialize(this);

        Ion client = Ion.getDefault(this);
        // 262144000 bytes is 250 × 1024 × 1024, or 250 MiB, the same limit the media cache evictor
        // uses.
        client.getCache().setMaxSize(262144000L);
        client.configure().userAgent(AppHelper.userAgent);
        // adds the app's identification headers to every request
        client.getHttpClient().insertMiddleware(new com.koushikdutta.async.http.SimpleMiddleware() {
            @Override
            public void onRequest(com.koushikdutta.async.http.AsyncHttpClientMiddleware.OnRequestData request)
            {
                // Header values are computed on every request, so a language changed through
                // setLocale or setContentLanguage shows up on the next request without a restart.
                request.request.setHeader("signature", AppHelper.getSignature(MyApplication.this));
                request.request.setHeader("device-id", AppHelper.getDeviceId(MyApplication.this));
                request.request.setHeader("token", AppHelper.getToken(MyApplication.this));
                request.request.setHeader("ver", "21");
                request.request.setHeader("os", "" + Build.VERSION.SDK_INT);
                request.request.setHeader("lang", getLocale());
                request.request.setHeader("lc", getContentLanguage());

                super.onRequest(request);
            }
        });
    }


    public static  okhttp3.OkHttpClient getHttpClient(Context context)
    {
        MyApplication application = (MyApplication)context.getApplicationContext();
        if(application.httpClient==null)
            application.httpClient = new okhttp3.OkHttpClient.Builder().connectTimeout(5L, TimeUnit.SECONDS).build();

        return application.httpClient;

    }

    public static  SimpleCache getMediaCache(Context context)
    {
        MyApplication application = (MyApplication)context.getApplicationContext();
        if(application.mediaCache==null)
        {
            // Least recently used entries are evicted once the cache passes 250 MiB.
            androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor evictor = new androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor(262144000L);
            application.mediaCache = new SimpleCache(getMediaCacheDir(context),evictor,new androidx.media3.database.StandaloneDatabaseProvider(context));
        }

        return application.mediaCache;
    }



    public static void recreateIfNeeded(Activity activity)
    {
        MyApplication application = (MyApplication)activity.getApplicationContext();
        if(application!=null&&application.recreateNeeded)
        {
            // The flag is cleared before recreate so the recreated activity does not trigger
            // another recreation when it calls this again.
            application.recreateNeeded=false;
            activity.recreate();
        }
    }

    public static void refreshFirebaseToken(Context context)
    {
        MyApplication application = (MyApplication)context.getApplicationContext();
        if(application!=null)
        {

            // A missing timestamp reads as 0, so on the very first call the elapsed time is huge
            // and the token is deleted.
            long lastTm = application.prefs.getLong("KEY_FIREBASE_TOKEN_TIME",0);
            long tm = System.currentTimeMillis()-lastTm;
            if(AppHelper.debug)Log.i("***FIREBASE TOKEN","TM:"+tm);
            // refresh the token at most once every ten days
            if(tm>10*24*3600*1000)
            {
                FirebaseMessaging.getInstance().deleteToken();
                SharedPreferences.Editor editor = application.prefs.edit();
                editor.putLong("KEY_FIREBASE_TOKEN_TIME", System.currentTimeMillis());
                editor.apply();
            }
        }
    }



    public static void setAdsEnabled(Activity activity,boolean enabled)
    {
        MyApplication application = (MyApplication)activity.getApplicationContext();
        if(application!=null)
        {
            // Kept in memory only; it returns to true when the process restarts.
            application.adsEnabled = enabled;
        }
    }




    public static void setBornYear(Activity activity,int year)
    {
        MyApplication application = (MyApplication)activity.getApplicationContext();
        if(application.prefs!=null)
        {
            if(AppHelper.debug)Log.i("***SET BORN YEAR","YEAR:"+year);
            SharedPreferences.Editor editor = application.prefs.edit();
            editor.putInt(AppHelper.bornYearKey, year);
            // commit writes synchronously, so the year is on disk before the method returns.
            editor.commit();
        }

    }

    public static void setIntroFlag(Activity activity,int fg)
    {
        MyApplication application = (MyApplication)activity.getApplicationContext();
        if(application.prefs!=null)
        {
            if(AppHelper.debug)Log.i("***SET INTRO","FG:"+fg);
            SharedPreferences.Editor editor = application.prefs.edit();
            editor.putInt(AppHelper.showIntroKey, fg);
            editor.apply();
            // Only the value 1 asks for the activity to be recreated; any other value is stored
            // without that effect.
            if(fg==1)
                application.recreateNeeded = true;
        }

    }

    public static void setContentLanguage(Activity activity,String lang,boolean recreate)
    {
        MyApplication application = (MyApplication)activity.getApplicationContext();
        if(application.prefs!=null)
        {
            if(AppHelper.debug)Log.i("***SET LANG CONTENT","LANG:"+lang);
            // The old value must be read before the new one is written, because
            // reportLanguageChange moves topic subscriptions from the old language to the new one.
            application.reportLanguageChange(application.prefs.getString(AppHelper.languageContentKey, AppHelper.defaultLanguageContent),lang);
            SharedPreferences.Editor editor = application.prefs.edit();
            editor.putString(AppHelper.languageContentKey, lang);
            // The synchronous commit makes sure the MainActivity started below already reads the
            // new language.
            editor.commit();
            if(recreate)
            {
                application.recreateNeeded = true;
                // CLEAR_TOP brings MainActivity back to the top of a fresh or existing task, and
                // recreateNeeded makes it recreate when it calls recreateIfNeeded.
                activity.startActivity(
                        new Intent(activity, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
        }
    }

    public static void setLocale(Activity activity,String lang,boolean recreate)
    {
        MyApplication application = (MyApplication)activity.getApplicationContext();
        if(application.prefs!=null)
        {
            if(AppHelper.debug)Log.i("***SET LOCALE","LOCALE:"+lang);
            SharedPreferences.Editor editor = application.prefs.edit();
            // Unlike setContentLanguage, this method changes no topic subscriptions; it only
            // stores the interface language used by getLocale and getLanguage.
            editor.putString(AppHelper.languageKey, lang);
            editor.commit();
            if(recreate)
            {
                application.recreateNeeded = true;
                activity.startActivity(
                        new Intent(activity, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
        }
    }








    public static void setPendingUid(Context context,int pendingUid,boolean isSecond)
    {
        MyApplication application = (MyApplication)context.getApplicationContext();

        // A call marked second never replaces a value that is already set. For example, first(5)
        // then second(9) keeps 5, while second(9) on 0 stores 9.
        if(application.pendingUid!=0&&isSecond)
            return;

        application.pendingUid = pendingUid;
    }

    /**
     * Read by the request middleware for the "lc" header, with the app default as the fallback.
     */
    String getContentLanguage()
    {
        if(prefs!=null)
            return prefs.getString(AppHelper.languageContentKey, AppHelper.defaultLanguageContent);
        return AppHelper.defaultLanguageContent;
    }


    public String getLocale()
    {
        if(prefs!=null)
            return prefs.getString(AppHelper.languageKey, AppHelper.defaultLanguage);
        return AppHelper.defaultLanguage;

    }


    /**
     * Falls back to the device language when nothing is stored, unlike getLocale, which falls back
     * to the app default.
     */
    public static String getLanguage(Context context)
    {
        String language = Locale.getDefault().getLanguage();
        MyApplication application = (MyApplication)context.getApplicationContext();
        if(application.prefs!=null)
            language = application.prefs.getString(AppHelper.languageKey, language);
        return language;
    }


    public static Configuration createLocaleConfig(Context context)
    {
        String language = getLanguage(context);
        Locale locale ;
        Log.i("***BASE ACTIVITY","LOCALE:"+language+" ACT:"+context);

        // The stored string is used as a bare language code, with no country part.
        locale = new Locale(language);
        Configuration conf = new Configuration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            LocaleList ll = new LocaleList(locale);
            // Side effect: on Android O and later this also changes the process-wide default
            // LocaleList, not just the returned configuration.
            LocaleList.setDefault(ll);
            conf.setLocale(locale);
            conf.setLocales(ll);
        }
        else
        {
            conf.setLocale(locale);
        }
        // The returned Configuration holds only the locale fields, and callers apply it
        // themselves.
        return conf;

    }


    /**
     * Relies on prefs being non-null; both callers check this before calling.
     */
    void reportLanguageChange(String lastLanguage,String language)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {

            // The old language's topics are called with 0, and the new language's topics get the
            // stored notify settings, which default to 1. Nothing happens before Android O.
            AppHelper.subscribeTopic("update",0,lastLanguage);
            AppHelper.subscribeTopic("cnt",0,lastLanguage);

            int nn = prefs.getInt(AppHelper.notifyUpdateKey,1);
            AppHelper.subscribeTopic("update",nn,language);
            nn = prefs.getInt(AppHelper.notifyCountKey,1);
            AppHelper.subscribeTopic("cnt",nn,language);

            if(AppHelper.debug)FirebaseMessaging.getInstance().subscribeToTopic("develop");
        }

    }




}
