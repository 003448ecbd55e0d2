package com.lordavia.watermark.component;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ShareCompat;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.lordavia.watermark.R;
import com.lordavia.watermark.util.ShareHelper;

/**
 * Shares ShareHelper text to Google+ through an explicit component. If Play services are
 * unavailable it shows an error dialog instead. It closes on any activity result or on dialog
 * cancel.
 */
public class GooglePlusShareActivity extends FragmentActivity implements DialogInterface.OnCancelListener {
    private void shareToGooglePlus() {
        try {
            String shareText = ShareHelper.buildShareText(this, true);
            // setClassName pins the Intent to the Google+ gateway activity. If that component is
            // absent, startActivityForResult throws ActivityNotFoundException, and the catch below
            // shows a toast.
            Intent shareIntent = ShareCompat.IntentBuilder.from(this)
                    .setText(shareText)
                    .getIntent()
                    .setClassName("com.google.android.apps.plus", "com.google.android.libraries.social.gateway.GatewayActivity");
            startActivityForResult(shareIntent, 0);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), R.string.plus_generic_error, Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result closes this activity, whatever its request or result code.
        finish();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (errorCode != ConnectionResult.SUCCESS) {
            // Dialog id 1 is the only one handled in onCreateDialog.
            showDialog(1);
        } else {
            shareToGooglePlus();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id != 1) {
            return super.onCreateDialog(id);
        }
        // Availability is checked again because showDialog passes only the id, not the code from
        // onCreate. A SUCCESS result here returns no dialog.
        int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (errorCode == ConnectionResult.SUCCESS) {
            return null;
        }

        // If a recoverable error occurred, GooglePlayServicesUtil gives us a
        // Dialog that walks the user through fixing the problem. For example,
        // the dialog may ask the user to install, update, or enable the
        // service.
        if (GooglePlayServicesUtil.isUserRecoverableError(errorCode)) {
            return GooglePlayServicesUtil.getErrorDialog(errorCode, // connection
                    // error
                    // code
                    this, // parent activity
                    3, // arbitrary request code
                    this); // OnCancelListener
        }

        // If the current version of Google Play services isn't supported on
        // this device, then we show a dialog explaining the situation to the
        // user. There aren't any solutions other than closing the Activity to
        // return the user to a supported state.
        return new AlertDialog.Builder(this).setMessage(R.string.plus_generic_error).setCancelable(true)
                .setOnCancelListener(this).create();
    }

}
