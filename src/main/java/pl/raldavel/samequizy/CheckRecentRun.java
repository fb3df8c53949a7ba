/*
 * Decides once per start whether to request a reminder, then stops itself. onCreate first starts a
 * background thread that calls setAlarm, which schedules this same service for tomorrow, so each
 * run arms the next one. It then compares the lastRun and lastNotify times in the sameQuizy
 * preferences with today, cut to whole days. On a matching day count it calls sendNotification and
 * stores today as lastNotify. sendNotification hands the database and preferences to
 * SendNotificationAsync, which builds a reminder URL in the background from history, common tags,
 * device id and story count, then requests it with Ion on the main thread.
 */
package pl.raldavel.samequizy;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.room.util.StringUtil;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class CheckRecentRun extends Service {

    private static Long MILLISECS_PER_DAY = 24 * 60 * 60 * 1000L;
    private static Long MILLISECS_PER_MIN = 60 * 1000L;
    private static final String TAG = "CheckRecentPlay";

    @Override
    public void onCreate() {
        super.onCreate();
        Log.v(TAG, "Service started");

        final SharedPreferences sharedPref = getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);

        // Wykonaj asynchronicznie
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the main thread because setAlarm queries the Room database, which Room
                // by default refuses to do on the main thread.
                setAlarm();
            }
        });
        thread.start();

        // Defaults to true, so reminders stay on until the notify_polecane preference is set to
        // false.
        if (sharedPref.getBoolean("notify_polecane", true)) {
            Calendar lastRun = Calendar.getInstance();
            Calendar now = Calendar.getInstance();
            now.setTime(new Date());

            // A missing lastRun defaults to Long.MAX_VALUE, a far-future time, so the loop below
            // never runs and daysSinceRun stays 0, which matches none of the trigger days.
            lastRun.setTimeInMillis(sharedPref.getLong("lastRun", Long.MAX_VALUE));
            // Both calendars are cut to midnight so the loops count calendar days, not 24-hour
            // spans; a run at 23:50 yesterday still counts as 1 day at 00:10 today.
            lastRun.set(Calendar.HOUR_OF_DAY, 0);
            lastRun.set(Calendar.MINUTE, 0);
            lastRun.set(Calendar.SECOND, 0);
            lastRun.set(Calendar.MILLISECOND, 0);
            now.set(Calendar.HOUR_OF_DAY, 0);
            now.set(Calendar.MINUTE, 0);
            now.set(Calendar.SECOND, 0);
            now.set(Calendar.MILLISECOND, 0);

            Calendar lastNotify = Calendar.getInstance();
            // lastNotify is not cut to midnight here, but the value written below is already
            // today's midnight, so the count stays whole; a missing value defaults to the far
            // future and gives 0.
            lastNotify.setTimeInMillis(sharedPref.getLong("lastNotify", Long.MAX_VALUE));

            long daysSinceRun = 0;
            // Counts whole days from the last run to today, and is 0 if the last run is today or
            // later. E.g. a last run 3 days ago gives daysSinceRun = 3.
            while(lastRun.before(now)) {
                lastRun.add(Calendar.DAY_OF_MONTH, 1);
                daysSinceRun++;
            }

            long daysSinceNotify = 0;
            // Uses the same day count as above; a lastNotify stored three midnights ago gives
            // daysSinceNotify = 3.
            while(lastNotify.before(now)) {
                lastNotify.add(Calendar.DAY_OF_MONTH, 1);
                daysSinceNotify++;
            }

            int firstDay, secondDay;
            // If notified 1–5 days ago, or inactive 5+ days and last notified over 5 days ago,
            // remind on days 5 and 10. Otherwise remind on days 2 and 7. E.g. daysSinceRun = 7 and
            // daysSinceNotify = 0 gives days 2 and 7, so a reminder is sent.
            if((daysSinceNotify <= 5 && daysSinceNotify != 0) || (daysSinceRun >= 5 && daysSinceNotify > 5)) {
                // Powiadomienia często
                firstDay = 5;
                secondDay = 10;
            } else {
                // Powiadomienia rzadko
                firstDay = 2;
                secondDay = 7;
            }

            // Day 28 triggers under both schedules. E.g. daysSinceNotify = 3 picks days 5 and 10,
            // so daysSinceRun = 5 sends a reminder while daysSinceRun = 7 does not.
            if(daysSinceRun == firstDay || daysSinceRun == secondDay || daysSinceRun == 28) {
                sendNotification();
                // Stores today's midnight, so tomorrow daysSinceNotify is exactly 1 and the 5/10
                // schedule applies.
                sharedPref.edit().putLong("lastNotify", now.getTimeInMillis()).apply();
            }

        } else {
            Log.i(TAG, "Notifications are disabled");
        }

        Log.v(TAG, "Service stopped");
        // stopSelf does not wait for the alarm thread or for the notification task started above.
        this.stopSelf();
    }

    public void setAlarm() {
        // Targets this same service, so when the alarm fires onCreate runs again and the whole
        // check repeats.
        Intent intent = new Intent(this, CheckRecentRun.class);
        PendingIntent pending;
        // Every branch uses the same request code with FLAG_CANCEL_CURRENT, so each call cancels
        // the pending intent from an earlier call and replaces it. FLAG_IMMUTABLE exists only from
        // API 23, so older versions leave it out.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            pending = PendingIntent.getService(this, 131313, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            pending = PendingIntent.getService(this, 131313, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
        else
            pending = PendingIntent.getService(this, 131313, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarm = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

        // The hour comes back as a string and must parse as an integer; null leaves the alarm at
        // the current time of day, tomorrow.
        String time = ((MyApp)getApplicationContext()).getDb().activityDao().getMostCommonActivityHour();
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.DAY_OF_MONTH, 1);
        if(time != null) {
            cal.set(Calendar.HOUR_OF_DAY, Integer.valueOf(time));
            // A random minute from 0 to 9 spreads the start times. E.g. at 14:37 with a most
            // common hour of "19", the alarm is set for tomorrow between 19:00 and 19:09; the
            // seconds keep their current value.
            cal.set(Calendar.MINUTE, new Random().nextInt(10));
        }

        // RTC_WAKEUP uses wall-clock time and wakes the device; on newer Android versions set may
        // deliver the alarm inexactly.
        alarm.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pending);
        Log.v(TAG, "Alarm set " + cal.getTime().toString());
    }

    public void sendNotification() {
        final SharedPreferences sharedPref = getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);

        // Gives the task the shared database instance and the same preferences; the task runs its
        // queries off the main thread.
        new SendNotificationAsync(((MyApp)getApplicationContext()).getDb(), getApplicationContext(), sharedPref).execute();

        Log.v(TAG, "Notification sent");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Static so it holds no implicit reference to the enclosing service.
     */
    private static class SendNotificationAsync extends AsyncTask<Void, Void, String> {
        WeakReference<Context> weakContext;
        AppDatabase appDatabase;
        SharedPreferences sharedPref;

        public SendNotificationAsync(AppDatabase appDatabase, Context context, SharedPreferences sharedPref) {
            // only retain a weak reference to the context
            this.appDatabase = appDatabase;
            this.weakContext = new WeakReference<>(context);
            this.sharedPref = sharedPref;
        }

        @Override
        protected String doInBackground(Void... res) {
            // Collects the post_id of every history entry and joins them into one string for the
            // history parameter.
            final List<HHistoryEntry> historyEntryList = appDatabase.hHistoryDao().getHistory();
            List<Integer> hist = new ArrayList<>();
            for (HHistoryEntry entry : historyEntryList) {
                hist.add(entry.post_id);
            }
            String historyString = StringUtil.joinIntoString(hist);

            String tags = StringUtil.joinIntoString(appDatabase.tagsDao().getMostCommonTags());
            String deviceId = sharedPref.getString("deviceId", null);

            // With no common tags there is nothing to request, so null makes onPostExecute skip
            // the network call.
            if (tags.length() == 0)
                return null;

            int includeStories = appDatabase.tagsDao().getStoryCount();

            return "https://reminders.example/wp-json/sq/v1/reminder?tags=" + tags + "&history=" + historyString + "&deviceId=" + deviceId + "&includeStories=" + includeStories;
        }

        @Override
        protected void onPostExecute(String urltoload) {
            Context context = weakContext.get();
            // Runs on the main thread; the request is skipped if the context has been collected or
            // doInBackground returned null.
            if (context != null && urltoload != null) {
                final String token = sharedPref.getString("auth_token", null);
                // With a stored auth_token the request carries a Bearer Authorization header;
                // otherwise the same request is sent without it.
                if(token != null) {
                    Ion.with(context)
                            .load(urltoload)
                            .setHeader("Authorization", "Bearer " + token)
                            .asString()
                            .withResponse()
                            .setCallback(new FutureCallback<com.koushikdutta.ion.Response<String>>() {
                                @Override
                                public void onCompleted(Exception e, com.koushikdutta.ion.Response<String> result) {

                                }
                            });
                } else {
                    Ion.with(context)
                            .load(urltoload)
                            .asString()
                            .withResponse()
                            .setCallback(new FutureCallback<com.koushikdutta.ion.Response<String>>() {
                                @Override
                                public void onCompleted(Exception e, com.koushikdutta.ion.Response<String> result) {

                                }
                            });
                }
            }
        }
    }

}
