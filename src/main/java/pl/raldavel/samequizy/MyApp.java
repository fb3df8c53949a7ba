/*
 * Sets up process-wide services at start: a static app context, an analytics tracker built on a
 * background thread, a Room database and the "sameQuizy" preferences, both held statically.
 * saveTimeStamp and getElapsedTime use those preferences to log at most one activity entry per
 * five minutes, and setAlarm, started on its own thread, reads the most common activity hour from
 * that database to schedule a service for the next day. The static helpers write nothing until
 * onCreate has set the preferences.
 */
package pl.raldavel.samequizy;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDexApplication;
import androidx.room.Room;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class MyApp extends MultiDexApplication {


    /**
     * Starts with "&", so it is appended to a URL that already has a query string.
     */
    public static final String itemsList = "&items=id,title,date,status,categories,author,excerpt,featured_media,slug,link,tags,quiz,featured_image_url,tagsList,child,parent,likes,comments_count,author_avatar,author_name,ads,parts_count";

    private static Tracker tracker;
    /**
     * Held only in memory, so it restarts at 0 with each process.
     */
    private int ratecounter = 0;
    private static Context context;

    private static AppDatabase db;


    private static GoogleAnalytics analytics;

    @Override
    public void onCreate() {
        super.onCreate();

        MyApp.context = getApplicationContext();

        // Any failure here is swallowed and can leave the tracker null, so getTracker may return
        // null.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    analytics = GoogleAnalytics.getInstance(getApplicationContext());
                    analytics.setLocalDispatchPeriod(1800);
                    tracker = analytics.newTracker("UA-00000000-0");
                    tracker.enableExceptionReporting(true);
                    tracker.enableAdvertisingIdCollection(true);
                    tracker.enableAutoActivityTracking(true);
                } catch (Exception ignored) {
                    // ignored
                }
            }
        }).start();

        ProcessLifecycleOwner.get().getLifecycle().addObserver(new AppLifecycleListener());

        // Main-thread queries are allowed; migrations cover schema versions 1 to 2 and 2 to 3.
        MyApp.db = Room.databaseBuilder(getApplicationContext(),
                AppDatabase.class, "sq-database")
                .addMigrations(AppDatabase.MIGRATION_1_2, AppDatabase.MIGRATION_2_3)
                .allowMainThreadQueries()
                .build();
        // Assigned after the database, so saveTimeStamp, which checks only this field, finds the
        // database already built.
        MyApp.sPreference = getSharedPreferences("sameQuizy", MODE_PRIVATE);
        try {
            new Thread(this::setAlarm).start();
        } catch (Exception e) {
            // ignored
        }



    }

    public static Context getAppContext() {
        return MyApp.context;
    }

    public Tracker getTracker() {
        return tracker;
    }



    public int getRatecounter() {
        return ratecounter;
    }

    public void setRatecounter(int rc) {
        ratecounter = rc;
    }

    public AppDatabase getDb() {
        return MyApp.db;
    }

    private static SharedPreferences sPreference;

    public static void saveTimeStamp() {
        new Thread(() -> {
            // 300000 ms is five minutes: a call four minutes after the last stored run writes
            // nothing. The database row stores seconds, the preference milliseconds.
            if (getElapsedTime()>300000) {

                if(sPreference!=null) {
                    sPreference.edit().putLong("lastRun", timeNow()).apply();
                    db.activityDao().insert(new ActivityEntry(timeNow() / 1000));
                }
            }
        }).start();
    }

  public static long getElapsedTime() {
        if(sPreference!=null) {
            return timeNow() - sPreference.getLong("lastRun", 0);
        }else {
            return timeNow();
        }
    }

    private static long timeNow() {
        Calendar now = Calendar.getInstance();
        return now.getTimeInMillis();
    }

    @SuppressLint("UnspecifiedImmutableFlag")
    public void setAlarm() {
        Intent i = new Intent(this, CheckRecentRun.class);
        // The same request code in every branch, with FLAG_CANCEL_CURRENT, replaces any earlier
        // pending intent instead of adding a second.
        PendingIntent scheduledIntent;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            scheduledIntent = PendingIntent.getService(this,131313, i, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            scheduledIntent = PendingIntent.getService(this,131313, i, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }else
            scheduledIntent = PendingIntent.getService(this, 131313, i, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        String mostCommonActivityHour = ((MyApp)getApplicationContext()).getDb().activityDao().getMostCommonActivityHour();

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date()); // Now use today date.
        calendar.add(Calendar.DATE, 1); // Adding 1 day

        // With a known hour the alarm fires tomorrow at that hour with a random minute 0 to 9,
        // e.g. hour "20" gives 20:00 to 20:09; without one it fires exactly a day from now.
        if (mostCommonActivityHour != null){
            calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(mostCommonActivityHour));
            calendar.set(Calendar.MINUTE, new Random().nextInt(10));

        }

        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), scheduledIntent);
        Log.v("SQ", "Alarm set " + calendar.getTime().toString());
    }

}
