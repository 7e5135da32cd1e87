/*
 * Hosts the OpenGL render surface and bridges it to native code. onCreate starts the native side,
 * then places the surface in a vertical LinearLayout whose growing child is the render container,
 * leaving room for an optional banner. Lifecycle changes reach native code as tasks queued on the
 * render thread, while the public helpers hand view, banner and interstitial work to the UI thread
 * through runOnUiThread. Gallery and camera results go to Pictures and purchase results to
 * InAppBilling; the task and listener classes read and write this activity's fields directly.
 */
package com.syvara.gu;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.h;

import java.util.Map;
import java.util.TreeMap;

public class MainGUActivity extends Activity {
    protected WrapperSurfaceView guSurfaceView;
    protected RelativeLayout guRelativeLayout;
    protected Rect lastVisibleRect;
    /**
     * Static, so onCreate replaces it with a new empty map for each activity instance.
     */
    protected static Map<Integer, View> proxyViews;
    static int nextProxyViewID = 1;

    static {
        System.loadLibrary("c++_shared");
        System.loadLibrary("glndkwrapper");
    }

    /**
     * Called once from onCreate with the surface view, the shorter screen side in dp as pixels and
     * the display density as dpi.
     */
    public static native int startNDK(android.app.Activity activity, View view, float pixels, float dpi);
    public static native void activityStarted();
    public static native void activityStopped();
    public static native void editTextSizeChanged(int viewId, int height, int maxLines);

    public static final int SELECT_PICTURE = 94125;
    public static final int TAKE_CAMERA_PICTURE = 94126;
 
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set first, before super.onCreate, and cleared again in onDestroy.
        AppInfo.mainActivity = this;
        super.onCreate(savedInstanceState);
        new com.b.a.a(this).b(5L).a(10L).a(false).a();

        Pictures.mainActivity = this;

        adView = null;
        // Must come before setContentView, which runs later only on the ES 2.0 branch.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        proxyViews = new TreeMap<Integer, View>();
        guSurfaceView = new WrapperSurfaceView(this);

        WindowManager windowMgr = this.getWindowManager();
        Display disp = windowMgr.getDefaultDisplay();
        Point sizePoint = new Point();
        disp.getSize(sizePoint);
        int smallerDimension = Math.min(sizePoint.x, sizePoint.y);
        DisplayMetrics dm = new DisplayMetrics();
        disp.getMetrics(dm);
        // Holds the shorter screen side in dp: 1080 px at density 3.0 gives 360.
        float dpi = smallerDimension / dm.density;
        // Native startup runs before the OpenGL ES check below, so it happens on unsupported
        // devices too.
        startNDK(this, guSurfaceView, dpi, dm.density);
        Log.d("glsupport", "start NDK ran");
        final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();

        // reqGlEsVersion keeps the major version in its upper 16 bits, so 0x20000 means ES 2.0.
        boolean supportsEs2 = configurationInfo.reqGlEsVersion >= 0x20000;

        if (supportsEs2){
            mainLayout = new LinearLayout(this);
            mainLayout.setOrientation(LinearLayout.VERTICAL);

            // set up big render
            guRelativeLayout = new RelativeLayout(this);
            RelativeLayout.LayoutParams pm = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            pm.leftMargin = 0;
            pm.topMargin = 0;
            guRelativeLayout.addView(guSurfaceView, pm);
            // Zero height with weight 1 lets the render container take whatever vertical space a
            // banner leaves.
            LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
            plp.weight = 1;
            mainLayout.addView(guRelativeLayout, plp);

            // The previous activity's root layout is emptied before this one takes its place in
            // the static AppInfo field.
            if (AppInfo.rootRelativeLayout != null)
                AppInfo.rootRelativeLayout.removeAllViews();
            AppInfo.rootRelativeLayout = guRelativeLayout;

            setContentView(mainLayout);

            // Starts empty, so the listener's first layout pass with a non-empty frame counts as a
            // change.
            lastVisibleRect = new Rect();
            mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(new KeyboardHeightListener(this, mainLayout));

            GUNativeViews.activityCreated();
        }else{
            Toast.makeText(this, "This device does not support OpenGL ES 2.0.",
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDestroy() {
        // Native views are told first, then the static activity reference is dropped.
        GUNativeViews.activityDestroyed();
        AppInfo.mainActivity = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (guSurfaceView == null) {
            Log.d("glsupport", "surfaceview is null");
        }
        super.onPause();
    }

    @Override
    public void onStart() {
        Log.d("actv", "activity onStart");
        // The render thread is static and may not exist yet, so both lifecycle hooks check it
        // before queueing.
        if ((guSurfaceView != null) && (GUSurfaceView.theThread != null)) {
            // notify native code on the render thread and request a frame
            GUSurfaceView.theThread.queueDeferredEvent(new ActivityStartedTask(this));
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.d("actv", "activity onStop");
        if ((guSurfaceView != null) && (GUSurfaceView.theThread != null)) {
            // notify native code on the render thread
            GUSurfaceView.theThread.queueEvent(new ActivityStoppedTask(this));
        }
        super.onStop();
    }

    /**
     * Posts a ProxyViewTask with code 5 and an all-zero frame for this id to the UI thread.
     */
    public void removeProxyView(int viewID) {
        runOnUiThread(new ProxyViewTask(this, viewID, 0, 0, 0, 0, 5));
    }

    public void setFrameOfProxyView(int viewID, float x, float y, float width, float height) {
        Log.d("glsupport", "setFrameofproxyview: x:" + Float.toString(x) + " y:" + Float.toString(y)
                + " w:" + Float.toString(width) + " h:" + Float.toString(height)
                + " vid:" + Integer.toString(viewID));

        DisplayMetrics dm = getResources().getDisplayMetrics();
        float density = dm.density;

        // Frame values are scaled by the display density and truncated: x 10.6 at density 2.0
        // becomes 21.
        runOnUiThread(new ProxyViewTask(this, viewID, (int)(x * density), (int)(y * density), (int)(width * density), (int)(height * density), 4));
    }

    public int newProxyWebView(String address) {
        // An address without an http or https scheme is treated as an asset page name and gets the
        // asset folder prefix and an .html suffix.
        if ((address.startsWith("http://")) == false && (address.startsWith("https://")) == false) {
            address = "file:///android_asset/" + address + ".html";
        }

        ProxyViewTask newTask = new ProxyViewTask(this, -1, 0, 0, 0, 0, 1);
        newTask.url = address;
        // The id is read from the task right after construction and returned without waiting for
        // the UI thread to run it.
        int viewID = newTask.viewId;
        runOnUiThread(newTask);

        return viewID;
    }

    public int showKeyboard() {
        Log.d("glsupport", "showing kb");
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(guSurfaceView, 0);
        return 0;
    }

    public int hideKeyboard() {
        Log.d("glsupport", "hiding kb");
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(guSurfaceView.getWindowToken(), 0);
        return 0;
    }

    public void openBrowserForURL(String url) {
        if ((url.startsWith("http://") == false) && (url.startsWith("https://") == false)) {
            url = "http://" + url;
        }

        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    /**
     * Largest root view height seen, in pixels; KeyboardHeightListener raises it and measures the
     * keyboard against it.
     */
    int tallestSeen = 0;

    public String appVersionStr()  {
        String versionName;
        try {
            // Any failure, including an unknown package, yields "-".
            versionName = this.getPackageManager()
                    .getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (Exception e) {
            versionName = "-";
        }
        return versionName;
    }

    public int newProxyTextFieldView(String placeholder, boolean multiline) {
        // multiline selects code 2, otherwise 3; as in newProxyWebView, the id is returned before
        // the UI thread runs the task.
        ProxyViewTask ptask = new ProxyViewTask(this, -1, 0, 0, 0, 0, multiline ? 2 : 3);
        ptask.text = placeholder;
        int out = ptask.viewId;
        runOnUiThread(ptask);
        Log.d("glsupport", "new textfield :" + Integer.toString(out) + " ml:" + (multiline ? "Y":"N"));
        return out;
    }

    public void gotoPlayStore(String pack) {
        try {
            // The market scheme is tried first; if no activity handles it, the same package page
            // opens over https.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pack)));
        } catch (android.content.ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pack)));
        }
    }

    public void pickGalleryPicture() {
        startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), SELECT_PICTURE);
    }

    public void takeCameraPicture() {
        // The camera writes camera.jpg in the external cache dir; Pictures.onActivityPictureResult
        // rebuilds that same path, so both names must stay in step.
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new java.io.File(getExternalCacheDir(), "camera.jpg"))), TAKE_CAMERA_PICTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SELECT_PICTURE){
            if ((resultCode == Activity.RESULT_OK) && (data != null)){
                try {
                    Uri selectedImage = data.getData();

                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImage);
                    if (bitmap != null){
                        String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION};
                        Cursor cur = getContentResolver().query(selectedImage, orientationColumn, null, null, null);
                        cur.moveToFirst();
                        int orientation = cur.getInt(cur.getColumnIndex(orientationColumn[0]));
                        cur.close();
                        // The orientation column is in degrees, e.g. 90 turns the bitmap a quarter
                        // turn through preRotate, with filtering on.
                        if (orientation != 0) {
                            Matrix matrix = new Matrix();
                            matrix.preRotate(orientation);
                            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                        }
                        // requestCode is SELECT_PICTURE here, so the camera flag passed is always
                        // 0 and the pack list empty.
                        Pictures.passBitmap(bitmap, (requestCode == TAKE_CAMERA_PICTURE) ? 1 : 0, "");
                    }
                }
                catch (Exception e) {
                    // A failure while loading, querying or rotating is only printed; nothing is
                    // passed to native code.
                    System.out.println("error while handling camera result");
                    if (e.getLocalizedMessage() != null) {
                        System.out.println(e.getLocalizedMessage());
                    }
                }
            }
        }

        // Checked separately from the gallery branch; the picture is read from the cache file, not
        // from the returned intent.
        if ((requestCode == TAKE_CAMERA_PICTURE) && (resultCode == Activity.RESULT_OK)) {
            Pictures.onActivityPictureResult(data, this, true);
        }

        // A purchase from the Play Store's buy screen, started by InAppBilling.purchase.
        if ((requestCode == 1001) && (resultCode == Activity.RESULT_OK)) {
            InAppBilling.piap(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
        }
    }

    protected LinearLayout mainLayout;
    protected AdView adView;
    protected h interstitial = null;
    /**
     * 0 puts the banner first, above the render container, in the vertical main layout.
     */
    protected int adViewLayoutIndex = 0;

    /**
     * Static and null here; it must be assigned before a banner is shown, because BannerToggleTask
     * reads it.
     */
    protected static String BANNER_AD_UNIT_ID = null;
    protected static String INTERSTITIAL_AD_UNIT_ID = null;

    protected InAppBilling iab;

    protected void setad(final boolean showBanner) {
        // The banner change is posted to the UI thread, with the activity itself as the ad view's
        // context.
        runOnUiThread(new BannerToggleTask(this, showBanner, this));
    }

    public void loadInterstitial() {
        // A loader is posted only while no interstitial is held, with adLoading set true.
        if (interstitial == null) {
            InterstitialAdLoader iadloader = new InterstitialAdLoader(this);
            iadloader.adLoading = true;
            runOnUiThread(iadloader);
        }
    }

    public void showInterstitial() {
        // Always posts a loader with adLoading false, whether or not an interstitial is held.
        InterstitialAdLoader iadloader = new InterstitialAdLoader(this);
        iadloader.adLoading = false;
        runOnUiThread(iadloader);
    }
}
