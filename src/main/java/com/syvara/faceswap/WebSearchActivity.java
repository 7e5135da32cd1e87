/*
 * Shows a Google image search for the intent's term in a WebView and scans every resource request
 * the page makes for an imgurl= parameter. When that decodes to a URL not yet failed and no
 * download is running, it shows a progress dialog, downloads and decodes the image on an AsyncTask
 * worker and hands the bitmap to CameraTexActivity.useBitmapForFace. A result of 1 closes the
 * activity; anything else records the URL as failed, shows a retry message and allows the next
 * download. The downloading flag, dialog field and static imageUrl are shared by the request,
 * worker and UI threads.
 */
package com.syvara.faceswap;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class WebSearchActivity extends Activity {
    /**
     * Synchronized because the worker adds to it while request callbacks read it; it stops a URL
     * from being fetched again after its face search fails.
     */
    public Set<String> failedUrls;
    /**
     * Set on the request thread just before the worker starts, and the worker copies it into a
     * local at once.
     */
    public static URL imageUrl;
    public String searchTerm = "";
    /**
     * Volatile because the worker clears it while request callbacks test it; while true, no
     * further download starts.
     */
    public volatile boolean downloading = false;
    public AlertDialog dialog;
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_search);

        failedUrls = Collections.synchronizedSet(new HashSet<String>());
        Log.d("websearch", "onCreate websearchview");
        WebView mywebView = findViewById(R.id.searchWebView);
        WebSettings webSettings = mywebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        mywebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String requestUrl) {
                view.loadUrl(requestUrl);
                return false;
            }
            @Override
            public synchronized WebResourceResponse shouldInterceptRequest (final WebView  view, String requestUrl)
            {
                String marker = "imgurl=";
                if (requestUrl.indexOf(marker) > 0)
                {
                    // Example: a request ending in ?imgurl=abc&w=1 gives tmp abc&w=1 and image
                    // abc.
                    String tmp = requestUrl.substring(requestUrl.indexOf(marker) + marker.length());
                    // The parameter runs to the next "&", or to the end when it is the last one.
                    String image = tmp.indexOf("&") < 0 ? tmp : tmp.substring(0, tmp.indexOf("&"));

                    String urlStr = "";
                    try {
                        // A value that is not an absolute URL after decoding, such as abc, throws
                        // here and leaves urlStr empty, so no download starts.
                        URL img = new URL(URLDecoder.decode(image));
                        urlStr = img.toString();
                    } catch (Exception e) {

                    }
                    if (!downloading && !failedUrls.contains(urlStr) && urlStr != "")
                    {
                        Log.d("websearch", "*** image : " + image);
                        downloading = true;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog = new AlertDialog.Builder(WebSearchActivity.this)
                                        .setMessage("Downloading...").show();
                            }
                        });
                        try {
                            imageUrl = new URL(URLDecoder.decode(image));
                            AsyncTask.execute(new Runnable() {
                                @Override
                                public void run() {
                                    final URL url = imageUrl;
                                    try
                                    {
                                        Bitmap btmp = null;
                                        // A failed connection or undecodable stream leaves btmp
                                        // null, and that null is still passed on.
                                        try { btmp = BitmapFactory.decodeStream(url.openConnection().getInputStream()); } catch (Exception e) { }
                                        int r = CameraTexActivity.useBitmapForFace(btmp, 0);
                                        Log.d("camtex", "use downloaded bitmap: " + r);
                                        if (r == 1) {
                                            // The dialog goes first, so its window is not leaked.
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    dialog.dismiss();
                                                }
                                            });
                                            // finish() is called from the worker thread;
                                            // downloading stays true, so no second download starts
                                            // before the activity closes.
                                            finish();
                                        } else {
                                            Log.d("camtex", "failed url: " + url.toString());
                                            // Recording the failure before clearing downloading
                                            // means the same image is not tried again in this
                                            // activity.
                                            failedUrls.add(url.toString());
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    dialog.hide();
                                                    dialog = new AlertDialog.Builder(WebSearchActivity.this)
                                                            .setMessage("Could not find a face on this picture, please try an other one.")
                                                            .setPositiveButton("OK", null).show();
                                                }
                                            });
                                            downloading = false;
                                        }
                                    }
                                    catch(Exception e){ }
                                }
                            });
                        }catch(Exception e){ }

                    }
                }
                return null;
            }

        });
    }
    protected void onResume()
    {
        super.onResume();
        WebView mywebView = findViewById(R.id.searchWebView);
        String term = getIntent().getExtras().getString("term");

        // Runs on every resume, so returning to this activity reloads the search; the term extra
        // must be present, and it is URL-encoded into the q parameter.
        mywebView.loadUrl("https://www.google.com/search?q=" + URLEncoder.encode(term) + "&prmd=inv&source=lnms&tbm=isch&sa=X&biw=412&bih=603&dpr=3.5");

    }
}
