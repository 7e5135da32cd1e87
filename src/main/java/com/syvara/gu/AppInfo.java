package com.syvara.gu;

import android.widget.RelativeLayout;

/**
 * The app-wide facts the Java side and the native UI share: the running main activity, the app's
 * name and the layout that proxy views and overlays are added to.
 */
public class AppInfo {
    public static MainGUActivity mainActivity;
    public static String AppName;
    public static RelativeLayout rootRelativeLayout;
}
