/*
 * Robolectric tests for PhotoGallery.moveFileToPhotos, which copies a file into the app's "Story"
 * album under the public Pictures folder, deletes the source, sends a media scan broadcast for the
 * new file and returns the new path. The second test covers the three ways the move can fail:
 * storage not mounted, a missing source, and a destination that cannot be written. In each of
 * those cases it returns null, keeps the source and sends no broadcast.
 */
package com.lorbeza.arcreation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.lorbeza.ludianet.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhotoGalleryTest
{
    @Test
    public void aPhotoMovesIntoTheAppsAlbumAndIsScanned() throws Exception
    {
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // The move needs mounted external storage; with any other state it returns null, as the
        // second test shows.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File source = new File(game.getCacheDir(), "shot.png");
        // An uneven size with a marked last byte, so a copy that stops short fails the byte
        // comparison.
        byte[] pixels = new byte[2348];
        pixels[2347] = 7;
        Files.write(source.toPath(), pixels);

        String path = PhotoGallery.moveFileToPhotos(source.getPath(), "photo.png");

        File moved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Story/photo.png");
        assertEquals(moved.getPath(), path);
        assertArrayEquals(pixels, Files.readAllBytes(moved.toPath()));
        // The source is deleted only after a successful copy, which makes this a move.
        assertFalse(source.exists());
        List<Intent> broadcasts = shadowOf(game.getApplication()).getBroadcastIntents();
        // The scan broadcast is the last one sent, and it names the moved file's URI.
        Intent scan = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(moved), scan.getData());
    }

    @Test
    public void nothingIsSavedWithoutStorageOrAReadableSourceAndAFailedCopyKeepsTheSource() throws Exception
    {
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        File source = new File(game.getCacheDir(), "shot.png");
        Files.write(source.toPath(), new byte[]{1});

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed, nothing is attempted and null comes back.
        assertNull(PhotoGallery.moveFileToPhotos(source.getPath(), "photo.png"));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A source that does not exist also gives null.
        assertNull(PhotoGallery.moveFileToPhotos(new File(game.getCacheDir(), "none.png").getPath(), "none.png"));
        // The album has no folder "missing", so the copy can't be written.
        assertNull(PhotoGallery.moveFileToPhotos(source.getPath(), "missing/photo.png"));
        assertTrue(source.exists());
        // None of the three failures sent a scan broadcast.
        assertEquals(0, shadowOf(game.getApplication()).getBroadcastIntents().size());
    }
}
