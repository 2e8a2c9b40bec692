package com.lanvitro.remote.utils.shaky;

import android.app.Activity;
import android.content.Intent;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Sends the feedback as an email to one address, with the screenshot attached.
 */
public class EmailShakeDelegate {

    private final String to;

    public EmailShakeDelegate(String to) {
        this.to = to;
    }

    /**
     * Opens the email chooser. The screenshot is attached through the app's FileProvider; a null
     * screenshot sends the email without it.
     */
    void submit(Activity activity, File screenshot) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // Typed as an email message so the chooser offers mail apps.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, "App feedback");
        if (screenshot != null) {
            // The authority has to match the manifest's provider. getUriForFile throws for any
            // file outside that provider's shared paths.
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", screenshot));
            // Lets the chosen app read the attachment's content uri.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        activity.startActivity(Intent.createChooser(intent, null));
    }
}
