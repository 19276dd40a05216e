/*
 * Robolectric tests for image sharing: NativeShare.ShareImage is called while a GameActivity is
 * running, the intent it starts is replayed into a real NativeShareActivity, and the test checks
 * the chooser that activity opens and what the share callback receives. Each test writes a small
 * file into the app's files or cache folder before sharing it. The callback stores its answer in
 * m_shared, and the last test checks both that answer and whether the share activity finishes.
 */
package com.lorbeza.arcreation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.lorbeza.ludianet.GameActivity;

import android.support.v4.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class NativeShareTest
{
    /**
     * Stays null until the share callback runs, so a test can tell "no answer yet" apart from a
     * false answer.
     */
    private Boolean m_shared;

    @Before
    public void forgetFoldersOfEarlierTests()
    {
        // Robolectric gives each test new folders, and FileProvider keeps the first ones it saw.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }

    /**
     * ShareImage takes no activity argument, yet the test reads the intent it started from the
     * game activity; that intent is then built into a NativeShareActivity, and setup() runs its
     * create, start and resume steps.
     */
    private NativeShareActivity share(GameActivity game, File file)
    {
        NativeShare.ShareImage(file.getPath(), "image/png", "Title", "Subject", "Share with", shared -> m_shared = shared);
        Intent started = shadowOf(game).getNextStartedActivity();
        return Robolectric.buildActivity(NativeShareActivity.class, started).setup().get();
    }

    @Test
    public void aFileIsSharedThroughTheChooser() throws Exception
    {
        // The game activity must be set up before sharing, because the share's first intent is
        // looked for on it.
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        File file = new File(game.getFilesDir(), "shot.png");
        // One byte is enough; only the file's existence matters here.
        Files.write(file.toPath(), new byte[]{1});

        NativeShareActivity activity = share(game, file);
        // The share activity opens the chooser for a result and carries the real send intent
        // inside it as EXTRA_INTENT.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.lorbeza.story.fileprovider/files/shot.png", uri.toString());

        // An OK result from the chooser reports true to the callback and closes the share
        // activity.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertTrue(m_shared);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aMissingFileStartsNothing()
    {
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // For a file that does not exist, nothing is started and the callback is given false at
        // once.
        NativeShare.ShareImage(new File(game.getFilesDir(), "none.png").getPath(), "image/png", "T", "S", "C", shared -> m_shared = shared);
        assertNull(shadowOf(game).getNextStartedActivity());
        assertFalse(m_shared);
    }

    @Test
    public void onlyTheChoosersResultEndsTheShareAndOnlyOkCountsAsShared() throws Exception
    {
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // The cache folder is also shareable; this test uses it instead of the files folder.
        File file = new File(game.getCacheDir(), "clip.png");
        Files.write(file.toPath(), new byte[]{1});
        NativeShareActivity activity = share(game, file);

        // A result under a different request code is ignored: the callback is not called and the
        // activity stays open.
        activity.onActivityResult(NativeShareActivity.SHARE_REQUEST_CODE + 1, Activity.RESULT_OK, null);
        assertNull(m_shared);
        assertFalse(activity.isFinishing());

        // A cancelled chooser counts as not shared but still finishes the activity.
        activity.onActivityResult(NativeShareActivity.SHARE_REQUEST_CODE, Activity.RESULT_CANCELED, null);
        assertFalse(m_shared);
        assertTrue(activity.isFinishing());
    }
}
