/*
 * A title-less dialog, built from the dialog_message layout, with a rate button and a later button
 * that share one click handler. The Activity is kept apart from the Context because the handler
 * needs it for the package name, the package manager and starting the store.
 */
package com.briveria.metaldetector;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

public class DialogMessage extends Dialog implements View.OnClickListener {

    private final Activity activity;

    public DialogMessage(Activity activity, Context context) {
        super(context);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_message);
        findViewById(R.id.dialog_rate).setOnClickListener(this);
        findViewById(R.id.dialog_later).setOnClickListener(this);
    }

    /**
     * Rate opens this app's store page when some activity can handle it; both buttons close the
     * dialog.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.dialog_rate) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
            // A null result means no installed app handles the market scheme; skipping the start
            // avoids an ActivityNotFoundException.
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(intent);
            }
        }
        dismiss();
    }
}
