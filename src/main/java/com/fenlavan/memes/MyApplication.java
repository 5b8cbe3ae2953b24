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

import jf.m_2;

import m2.u_2;

public class MyApplication extends i4.b_2
{
    gh.x_2 httpClient;
    public SharedPreferences prefs;
    u_2 mediaCache;
    boolean recreateNeeded = false;
    boolean adsEnabled=true;
    int pendingYear=0;

    public boolean enabled = true;


    static public void preloadUrl(Context context, String url,int pos)
    {
        try
        {
            if(url!=null)
            {
                u_2 cache = getMediaCache(context);
                NavigableSet<m2.j_2> ss = cache.r(url);
                m2.j_2 as = ss.pollFirst();
                // already fully cached, nothing to download
                if(as!=null&&as.d&&as.f!=null&&as.f.exists())
                {
                    if(AppUtils.DEBUG)Log.i("*****CACHE","HAS:"+pos+" URL:"+url);
                    return;
                }
                if(AppUtils.DEBUG)Log.i("*****CACHE","NEED PREEE:"+pos+" URL:"+url);
                Uri uri = Uri.parse(url);
                l2.k_2 build = new l2.k_2.b_2().b(12).i(uri).a();

                n2.a_2 dataSourceFactory =new n2.a_2.b_2(getHttpClient(context)).c(AppUtils.USER_AGENT).a();
                m2.c_2 source = new m2.c_2(cache, dataSourceFactory);
                m2.k_2 cs = new m2.k_2(source,build,null,null);
                cs.a();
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
            File dir = getMediaCacheDir(context);
            u_2.q(dir,new k2.c_2(context));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    static public int getBornYear(Context context)
    {
        MyApplication application = (MyApplication)context.getApplicationContext();
        if(application.prefs!=null)
            return application.prefs.getInt(AppUtils.KEY_BORN_YEAR,0);
        else
            return 0;
    }

    static File getMediaCacheDir(Context context)
    {
        return new File(context.getCacheDir(), "media");
    }


    @Override
    public void onCreate() {
        super.onCreate();

        try
        {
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

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        bc.f_2.q(this);
        com.google.firebase.crashlytics.a_2.a().d(AppUtils.getDeviceId(this));

        if(AppUtils.DEBUG)Log.i("***AD INIT","INIT");

        AudienceNetworkAds.initialize(this);
        MobileAds.a(this);

        m_2 client = m_2.l(this);
        client.j().q(262144000L);
        client.g().e(AppUtils.USER_AGENT);
        // adds the app's identification headers to every request
        client.m().r(new ze.c0_2() {
            @Override
            public void f(ze.d_2.e_2 request)
            {
                request.b.y("signature", AppUtils.getSignature(MyApplication.this));
                request.b.y("device-id", AppUtils.getDeviceId(MyApplication.this));
                request.b.y("token", AppUtils.getToken(MyApplication.this));
                request.b.y("ver", "21");
                request.b.y("os", "" + Build.VERSION.SDK_INT);
                request.b.y("lang", getLocale());
                request.b.y("lc", getContentLanguage());

                super.f(request);
            }
        });
    }


    public static  gh.x_2 getHttpClient(Context context)
    {
        MyApplication application = (MyApplication)context.getApplicationContext();
        if(application.httpClient==null)
            application.httpClient = new gh.x_2.a_2().b(5L, TimeUnit.SECONDS).a();

        return application.httpClient;

    }

    public static  u_2 getMediaCache(Context context)
    {
        MyApplication application = (MyApplication)context.getApplicationContext();
        if(application.mediaCache==null)
        {
            m2.s_2 size = new m2.s_2(262144000L);
            application.mediaCache = new u_2(getMediaCacheDir(context),size,new k2.c_2(context));
        }

        return application.mediaCache;
    }



    public static void recreateIfNeeded(Activity activity)
    {
        MyApplication application = (MyApplication)activity.getApplicationContext();
        if(application!=null&&application.recreateNeeded)
        {
            application.recreateNeeded=false;
            activity.recreate();
        }
    }

    public static void refreshFirebaseToken(Context context)
    {
        MyApplication application = (MyApplication)context.getApplicationContext();
        if(application!=null)
        {

            long lastTm = application.prefs.getLong("KEY_FIREBASE_TOKEN_TIME",0);
            long tm = System.currentTimeMillis()-lastTm;
            if(AppUtils.DEBUG)Log.i("***FIREBASE TOKEN","TM:"+tm);
            // refresh the token at most once every ten days
            if(tm>10*24*3600*1000)
            {
                FirebaseMessaging.r().o();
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
            application.adsEnabled = enabled;
        }
    }




    public static void setBornYear(Activity activity,int year)
    {
        MyApplication application = (MyApplication)activity.getApplicationContext();
        if(application.prefs!=null)
        {
            if(AppUtils.DEBUG)Log.i("***SET BORN YEAR","YEAR:"+year);
            SharedPreferences.Editor editor = application.prefs.edit();
            editor.putInt(AppUtils.KEY_BORN_YEAR, year);
            editor.commit();
        }

    }

    public static void setIntroFlag(Activity activity,int fg)
    {
        MyApplication application = (MyApplication)activity.getApplicationContext();
        if(application.prefs!=null)
        {
            if(AppUtils.DEBUG)Log.i("***SET INTRO","FG:"+fg);
            SharedPreferences.Editor editor = application.prefs.edit();
            editor.putInt(AppUtils.KEY_INTRO, fg);
            editor.apply();
            if(fg==1)
                application.recreateNeeded = true;
        }

    }

    public static void setContentLanguage(Activity activity,String lang,boolean recreate)
    {
        MyApplication application = (MyApplication)activity.getApplicationContext();
        if(application.prefs!=null)
        {
            if(AppUtils.DEBUG)Log.i("***SET LANG CONTENT","LANG:"+lang);
            application.reportLanguageChange(application.prefs.getString(AppUtils.KEY_CONTENT_LANGUAGE, AppUtils.DEFAULT_CONTENT_LANGUAGE),lang);
            SharedPreferences.Editor editor = application.prefs.edit();
            editor.putString(AppUtils.KEY_CONTENT_LANGUAGE, lang);
            editor.commit();
            if(recreate)
            {
                application.recreateNeeded = true;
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
            if(AppUtils.DEBUG)Log.i("***SET LOCALE","LOCALE:"+lang);
            SharedPreferences.Editor editor = application.prefs.edit();
            editor.putString(AppUtils.KEY_LOCALE, lang);
            editor.commit();
            if(recreate)
            {
                application.recreateNeeded = true;
                activity.startActivity(
                        new Intent(activity, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
        }
    }








    public static void setPendingYear(Context context,int pendingYear,boolean isSecond)
    {
        MyApplication application = (MyApplication)context.getApplicationContext();

        if(application.pendingYear!=0&&isSecond)
            return;

        application.pendingYear = pendingYear;
    }

    String getContentLanguage()
    {
        if(prefs!=null)
            return prefs.getString(AppUtils.KEY_CONTENT_LANGUAGE, AppUtils.DEFAULT_CONTENT_LANGUAGE);
        return AppUtils.DEFAULT_CONTENT_LANGUAGE;
    }


    public String getLocale()
    {
        if(prefs!=null)
            return prefs.getString(AppUtils.KEY_LOCALE, AppUtils.DEFAULT_LOCALE);
        return AppUtils.DEFAULT_LOCALE;

    }


    public static String getLanguage2(Context context)
    {
        String language = Locale.getDefault().getLanguage();
        MyApplication application = (MyApplication)context.getApplicationContext();
        if(application.prefs!=null)
            language = application.prefs.getString(AppUtils.KEY_LOCALE, language);
        return language;
    }


    public static Configuration createLocaleConfig(Context context)
    {
        String language = getLanguage2(context);
        Locale locale ;
        Log.i("***BASE ACTIVITY","LOCALE:"+language+" ACT:"+context);

        locale = new Locale(language);
        Configuration conf = new Configuration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            LocaleList ll = new LocaleList(locale);
            LocaleList.setDefault(ll);
            conf.setLocale(locale);
            conf.setLocales(ll);
        }
        else
        {
            conf.setLocale(locale);
        }
        return conf;

    }


    void reportLanguageChange(String lastLanguage,String language)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {

            AppUtils.updateTopic("update",0,lastLanguage);
            AppUtils.updateTopic("cnt",0,lastLanguage);

            int nn = prefs.getInt(AppUtils.KEY_NOTIFY_UPDATE,1);
            AppUtils.updateTopic("update",nn,language);
            nn = prefs.getInt(AppUtils.KEY_NOTIFY_COUNT,1);
            AppUtils.updateTopic("cnt",nn,language);

            if(AppUtils.DEBUG)FirebaseMessaging.r().R("develop");
        }

    }




}
