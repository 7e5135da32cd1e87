// Stand-in for the support library's AppCompat alert dialog (obfuscated name j), wrapping a
// platform android.app.AlertDialog and handing calls on to it.
package android.support.v7.a;

import android.app.AlertDialog;

public class j {
    private final AlertDialog dialog;

    j(AlertDialog dialog) {
        this.dialog = dialog;
    }

    /** Hides the wrapped dialog. */
    public void hide() {
        dialog.hide();
    }

    /** Dismisses the wrapped dialog, removing its window. */
    public void dismiss() {
        dialog.dismiss();
    }
}
