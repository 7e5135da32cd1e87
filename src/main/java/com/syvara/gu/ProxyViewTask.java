/*
 * Carries one operation on a native Android view inside the activity's guRelativeLayout, chosen by
 * the action code. Action 1 adds a JavaScript-enabled WebView that loads url, 2 and 3 add a text
 * field showing text (3 single-line), 4 moves and resizes an existing view, and 5 removes it.
 * Created views are stored in activity.proxyViews under viewId, which is how later action 4 and 5
 * tasks find them. The constructor does not set url or text, so callers assign them before run.
 */
package com.syvara.gu;

import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.RelativeLayout;

class ProxyViewTask implements Runnable {

    public int viewId, action, leftMargin, topMargin, width, height;
    public String url, text;
    final MainGUActivity activity;

    ProxyViewTask(MainGUActivity activity, int vid, int left, int top, int width, int height, int action) {
        this.activity = activity;
        this.viewId = vid;
        // -1 asks for a fresh id: a counter at 7 gives this task id 7 and leaves 8 for the next
        // task.
        if (viewId == -1) {
            viewId = activity.nextProxyViewID;
            activity.nextProxyViewID++;
        }
        this.leftMargin = left;
        this.topMargin = top;
        this.width = width;
        this.height = height;
        this.action = action;
    }

    @Override
	public void run() {
        // Placed at fixed margins 20,40 with the layout's current width and a height of 150; the
        // task's own geometry fields are ignored until an action 4 task repositions the view.
        if (action == 1) {
            WebView webview = new WebView(activity);

            webview.setWebViewClient(new WebViewClient());

            webview.setWebChromeClient(new WebChromeClient());
            webview.getSettings().setJavaScriptEnabled(true);

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    activity.guRelativeLayout.getWidth(),
                    150
            );
            lp.leftMargin = 20;
            lp.topMargin = 40;
            activity.guRelativeLayout.addView(webview, lp);

            webview.loadUrl(url);
            activity.proxyViews.put(viewId, webview);
        }

        if (action == 2 || action == 3) {
            EditText textField = new EditText(activity);
            textField.setText(text);
            if (action == 3)
                textField.setSingleLine();
            textField.setBackgroundColor(0xFF00FF00);
            // Width 0 at insertion, so the field has no usable bounds until an action 4 task sizes
            // it; the listener below reacts only once the width exceeds 1.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    0, // width
                    150
            );
            lp.leftMargin = 20;
            lp.topMargin = 40;
            activity.guRelativeLayout.addView(textField, lp);
            activity.proxyViews.put(viewId, textField);

            // The listener keeps this task as owner to reach the activity's surface view before
            // waking the render thread.
            LayoutChangeListener listener = new LayoutChangeListener(this);
            listener.viewId = viewId;
            textField.addOnLayoutChangeListener(listener);
        }

        if (action == 4) {
            // An id missing from proxyViews is silently ignored here and in action 5.
            View view = activity.proxyViews.get(viewId);
            if (view != null) {
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        width,
                        height
                );
                lp.leftMargin = leftMargin;
                lp.topMargin = topMargin;
                // Measured from the layout's right edge. For example, layout width 500, left 20
                // and width 300 give a right margin of 180.
                lp.rightMargin = activity.guRelativeLayout.getWidth() - (leftMargin + width);
                activity.guRelativeLayout.updateViewLayout(view, lp);
                Log.d(
                        "glsupport",
                        "updatedViewLayout: w:" + Float.toString(lp.width) + " h:" + Float.toString(lp.height)
                        + " vid:" + Integer.toString(viewId)
                );
            }
        }

        if (action == 5) {
            View view = activity.proxyViews.get(viewId);
            if (view != null) {
                activity.guRelativeLayout.removeView(view);
                // Dropping the map entry makes any later action 4 or 5 for this id a no-op.
                activity.proxyViews.remove(viewId);
            }
        }

    }

}
