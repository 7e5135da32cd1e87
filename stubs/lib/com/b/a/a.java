// Stand-in for the rate-this-app prompt library's entry class (obfuscated name a). It does the
// real work: counts launches in its own SharedPreferences, records crashes, and once the app has
// been used long and often enough asks the user to rate it on the Play Store.
package com.b.a;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class a {
    static final String PREFS = "rate_prompt";
    static final String KEY_FIRST_LAUNCH = "first_launch";
    static final String KEY_LAUNCHES = "launches";
    static final String KEY_RATED = "rated";
    static final String KEY_DECLINED = "declined";
    static final String KEY_CRASHED = "crashed";
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private static boolean crashHandlerInstalled;
    private static Context crashContext;

    private final Activity activity;
    private long days = 7;
    private long launches = 10;
    private boolean askAfterCrash = true;

    public a(Activity activity) {
        this.activity = activity;
    }

    /** Days since the first launch before it asks. */
    public a b(long days) {
        this.days = days;
        return this;
    }

    /** Launches (counting this one) before it asks. */
    public a a(long launches) {
        this.launches = launches;
        return this;
    }

    /** Whether it may ask once a crash has been recorded. */
    public a a(boolean askAfterCrash) {
        this.askAfterCrash = askAfterCrash;
        return this;
    }

    /** Counts this launch, installs the crash recorder, and asks for a rating when due. */
    public void a() {
        final SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        long first = prefs.getLong(KEY_FIRST_LAUNCH, -1L);
        SharedPreferences.Editor editor = prefs.edit();
        if (first < 0) {
            first = now;
            editor.putLong(KEY_FIRST_LAUNCH, first);
        }
        long count = prefs.getLong(KEY_LAUNCHES, 0L) + 1;
        editor.putLong(KEY_LAUNCHES, count).apply();
        installCrashRecorder(activity.getApplicationContext());

        boolean due = (now - first) / DAY_MS >= days && count >= launches;
        boolean answered = prefs.getBoolean(KEY_RATED, false) || prefs.getBoolean(KEY_DECLINED, false);
        boolean crashBlocks = !askAfterCrash && prefs.getBoolean(KEY_CRASHED, false);
        if (due && !answered && !crashBlocks) {
            show(prefs);
        }
    }

    private void show(final SharedPreferences prefs) {
        new AlertDialog.Builder(activity)
                .setTitle("Rate this app")
                .setMessage("If you enjoy this app, would you take a moment to rate it? Thanks for your support!")
                .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(KEY_RATED, true).apply();
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + activity.getPackageName()));
                        try {
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // No store app on this device: nothing to open.
                        }
                    }
                })
                .setNeutralButton("Later", null) // asks again on the next launch
                .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(KEY_DECLINED, true).apply();
                    }
                })
                .show();
    }

    /** Once per process: record any uncaught exception as a crash, then hand on. */
    private static synchronized void installCrashRecorder(Context appContext) {
        crashContext = appContext;
        if (crashHandlerInstalled) {
            return;
        }
        crashHandlerInstalled = true;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable error) {
                // the process is about to die, so the flag is written at once
                crashContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_CRASHED, true).commit();
                if (previous != null) {
                    previous.uncaughtException(thread, error);
                }
            }
        });
    }
}
