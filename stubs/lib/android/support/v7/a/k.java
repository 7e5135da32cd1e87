// Stand-in for the support library's AppCompat alert dialog builder (obfuscated name k), handing
// on to android.app.AlertDialog.Builder.
package android.support.v7.a;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class k {
    private final AlertDialog.Builder builder;

    public k(Context context) {
        builder = new AlertDialog.Builder(context);
    }

    /** Sets the message. */
    public k b(CharSequence message) {
        builder.setMessage(message);
        return this;
    }

    /** Sets the positive button; a null listener just dismisses the dialog. */
    public k a(CharSequence text, DialogInterface.OnClickListener listener) {
        builder.setPositiveButton(text, listener);
        return this;
    }

    /** Builds the dialog, shows it and returns it. */
    public j c() {
        AlertDialog dialog = builder.create();
        dialog.show();
        return new j(dialog);
    }
}
