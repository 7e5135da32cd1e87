/*
 * Runnable that shows an alert titled Error with the given message and an OK button on the billing
 * activity; showErrorAlert posts it with runOnUiThread, since dialogs are built on the UI thread.
 */
package com.syvara.gu;

import android.app.AlertDialog;

class ErrorAlertTask implements Runnable
{
    final String message;
    final InAppBilling billing;
    
    ErrorAlertTask(InAppBilling ia, String message)
    {
        this.message = message;
        this.billing = ia;
    }
    
    public void run()
    {
        AlertDialog alertDialog = new AlertDialog.Builder(billing.activity)
        .setTitle("Error")
        .setMessage(message)
        .setPositiveButton("OK", new ErrorDismissListener(this))
        .setIcon(android.R.drawable.ic_dialog_alert).show();
    }
    
}
