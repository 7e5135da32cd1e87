/*
 * Listener for the alert's OK button; onClick does nothing, and AlertDialog closes itself after
 * the positive button is pressed.
 */
package com.syvara.gu;

import android.content.DialogInterface;

class ErrorDismissListener implements DialogInterface.OnClickListener
{
    final ErrorAlertTask owner;
    
    ErrorDismissListener(ErrorAlertTask o)
    {
        owner = o;
    }
    
    public void onClick(DialogInterface dialog, int which)
    {
    }
}
