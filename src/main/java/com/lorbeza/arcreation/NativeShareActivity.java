/*
 * Short-lived activity that turns the extras it receives into an ACTION_SEND intent and shows it
 * in a system chooser. When the chooser returns under its request code, it forwards the result to
 * NativeShare and closes itself.
 */
package com.lorbeza.arcreation;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class NativeShareActivity extends Activity
{
    /**
     * Pairs startActivityForResult below with the check in onActivityResult.
     */
    public static final int SHARE_REQUEST_CODE = 23;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Intent shareIntent = new Intent();

        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType(intent.getStringExtra(Intent.EXTRA_MIME_TYPES));
        shareIntent.putExtra(Intent.EXTRA_TITLE, intent.getStringExtra(Intent.EXTRA_TITLE));
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, intent.getStringExtra(Intent.EXTRA_SUBJECT));
        shareIntent.putExtra(Intent.EXTRA_STREAM, (Uri)intent.getParcelableExtra(Intent.EXTRA_STREAM));
        Intent chooserIntent = Intent.createChooser(shareIntent, intent.getStringExtra(NativeShare.EXTRA_CHOOSER_TEXT));

        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startActivityForResult(chooserIntent, SHARE_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results with any other code are ignored, and the activity stays open.
        if (requestCode == SHARE_REQUEST_CODE)
        {
            NativeShare.onActivityResult(requestCode, resultCode, data);
            finish();
        }
    }
}
