/*
 * Lets other apps receive an existing, readable file through the system share sheet. ShareImage
 * checks the path, turns it into a content URI through a FileProvider, and starts
 * NativeShareActivity with the title, subject, URI, MIME type and chooser text as extras. The
 * outcome arrives later, when NativeShareActivity calls onActivityResult. That method reports to
 * the callback kept in a static field, so only the callback from the latest ShareImage call is
 * notified.
 */
package com.lorbeza.arcreation;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;

public class NativeShare
{
    /**
     * Shared between ShareImage and onActivityResult, and overwritten on each share request.
     */
    private static NativeShareCallback s_callback;

    /**
     * Extra key that NativeShareActivity reads to title the chooser.
     */
    public static final String EXTRA_CHOOSER_TEXT = "CHOOSER_TEXT";

    public static void ShareImage(String filePath, String mimeType, String title, String subject, String chooserText, NativeShareCallback callback)
    {
        // Stored before the checks; an early return reports not shared to it at once.
        s_callback = callback;

        File shareFile = new File(filePath);

        if (!shareFile.exists())
        {
            Log.d(ContentValues.TAG, "NativeShare: File does not exist");
            Log.d(ContentValues.TAG, filePath);
            callback.onNativeShareDone(false);
            return;
        }

        if (!shareFile.canRead())
        {
            Log.d(ContentValues.TAG, "NativeShare: File is not readable");
            callback.onNativeShareDone(false);
            return;
        }

        final Activity unityActivity = UnityPlayer.currentActivity;
        final Context application = unityActivity.getApplicationContext();
        String packageName = application.getPackageName();
        // For a package named x.y, the authority is x.y.fileprovider. It must match a FileProvider
        // declared for the app, or getUriForFile throws.
        String authority = packageName + ".fileprovider";

        // We have to convert simple file path to content:/... uri to be accessable from other activities.
        Uri uri = FileProvider.getUriForFile(unityActivity, authority, shareFile);
        if (uri == null)
        {
            Log.d(ContentValues.TAG, "NativeShare: Could not retrieve file URI");
            callback.onNativeShareDone(false);
            return;
        }

        Intent shareIntent = new Intent(application, NativeShareActivity.class);

        shareIntent.putExtra(Intent.EXTRA_TITLE, title);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        // The MIME type travels as a single String under this key, and NativeShareActivity uses it
        // as the share type.
        shareIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeType);
        shareIntent.putExtra(EXTRA_CHOOSER_TEXT, chooserText);

        // Returns at once; success or failure is reported asynchronously through onActivityResult.
        unityActivity.startActivity(shareIntent);
    }

    /**
     * RESULT_OK becomes true, and any other result code becomes false.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        s_callback.onNativeShareDone(resultCode == Activity.RESULT_OK);
    }
}
