package com.lorbeza.arcreation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Copies images into a public Pictures album named after the app and asks the media scanner to
 * index them.
 */
public class PhotoGallery
{
	/**
	 * We use this so that we can clearly identify Unity related logs
	 */
	private static final String LOG_TAG = "Unity-Native";

	/**
	 * Checks if external storage is available for read and write
	 */
	private static boolean isExternalStorageAvailable()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Gets the album file on the device where the images should be moved to.
	 *
	 * @param albumName name of the album directory
	 * @return File
	 */
	private static File getPublicAlbumStorageDir(String albumName)
	{
		// Reuses an existing directory; returns null only when it cannot be created.
		File file = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES), albumName);

		if (!file.exists())
		{
			if (!file.mkdirs())
			{
				Log.e(LOG_TAG, "Failed to create directory: " + file.getPath());
				return null;
			}
		}

		return file;
	}

	/**
	 * Moves a file from source to a destination
	 *
	 * @param sourceFile      the file that we want to move
	 * @param destinationFile the file that we want to move the sourceFile to
	 * @return True if file has been moved successfully, False otherwise
	 */
	private static boolean moveFile(File sourceFile, File destinationFile)
	{
		boolean success = false;
		InputStream inputStream = null;
		OutputStream outputStream = null;
		// Copies in chunks of 1024 bytes; copyOfRange passes only the bytes actually read, for
		// example 300 on a final partial read of a 2348-byte file.
		byte[] buffer = new byte[1024];

		try
		{
			inputStream = new FileInputStream(sourceFile);
			outputStream = new FileOutputStream(destinationFile);

			int bytesRead;

			// read returns -1 at end of stream, which ends the loop.
			while ((bytesRead = inputStream.read(buffer)) > 0)
			{
				byte[] bytesToWrite = Arrays.copyOfRange(buffer, 0, bytesRead);
				outputStream.write(bytesToWrite);
			}

			success = true;

			outputStream.flush();
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, "Failed to move file.", e);
		}
		finally
		{
			try
			{
				if (inputStream != null)
				{
					inputStream.close();
				}
				if (outputStream != null)
				{
					outputStream.close();
				}

				if (success)
				{
					sourceFile.delete();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		return success;
	}

	/**
	 * Moves a file from source to a photo library on the device.
	 *
	 * @param sourceFile      the file that we want to move
	 * @param destinationFile the file that we want to move the sourceFile to
	 * @return The path that the file was moved to, on success. null on failure.
	 */
	public static String moveFileToPhotos(String sourceFile, String destinationFile)
	{
		if (!isExternalStorageAvailable())
		{
			Log.e(LOG_TAG, "External storage unavailable.");
			return null;
		}

		final Activity unityActivity = UnityPlayer.currentActivity;

		// The album is named after the app's display label, so a different label gives a different
		// album.
		File albumDirectory = getPublicAlbumStorageDir(getApplicationName(unityActivity
				.getApplicationContext()));

		if (albumDirectory == null || !albumDirectory.exists())
		{
			Log.e(LOG_TAG, "Can't access album directory");
			return null;
		}

		File destinationFilePath = new File(albumDirectory, destinationFile);
		File sourceFilePath = new File(sourceFile);

		boolean isFileMoved = moveFile(sourceFilePath, destinationFilePath);

		if (!isFileMoved)
		{
			return null;
		}

		// update gallery
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		Uri contentUri = Uri.fromFile(destinationFilePath);
		intent.setData(contentUri);
		unityActivity.sendBroadcast(intent);

		sourceFilePath.delete();
		return destinationFilePath.toString();
	}

	/**
	 * Gets the Name of the Android application the script is placed in (whether it be
	 * a user defined name or default Unity setting)
	 *
	 * @param context The application context (since this is a static call)
	 * @return The application display name
	 */
	private static String getApplicationName(Context context)
	{
		ApplicationInfo applicationInfo = context.getApplicationInfo();
		int stringId = applicationInfo.labelRes;
		// labelRes is 0 when the label is a literal string, so nonLocalizedLabel is used instead
		// of a resource lookup.
		return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString()
				: context.getString(stringId);
	}
}
