/*
 * Decides when to show a rate-this-app dialog and remembers the player's answer in private
 * preferences: a state (later, rated or canceled), the time of the last prompt and the version
 * code that was rated. tryToShowPopup first lets checkVersion reopen a rating made on an older
 * version, then shows the dialog only once the delay for the stored state has passed since the
 * last prompt. showRateDialog records the prompt time, and each button writes the new state, with
 * the positive button also opening the app's store page. The context must be an Activity, since
 * every preference and dialog call casts it to one.
 */
package com.lorbeza.ludianet.rateapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class RateAppManager
{
	/**
	 * Cast to Activity wherever it is used, so passing any other Context fails at the first
	 * preference read or dialog.
	 */
	private Context mActivityContext;

	/**
	 * Days to wait after the last prompt when the stored state is STATE_LATER.
	 */
	private int mLaterReminderDelay = 7;
	/**
	 * Days to wait after the last prompt when the player chose the negative button
	 * (STATE_CANCELED).
	 */
	private int mCancelReminderDelay = 30;

	private final static String STATE_KEY = "rateState";
	private final static String LAST_PROMPT_KEY = "lastPrompt";
	private final static String RATED_VERSION_KEY = "ratedVersion";

	/**
	 * Values stored under STATE_KEY; a missing key reads as STATE_LATER, so a fresh install is
	 * treated like a postponed prompt.
	 */
	private final static int STATE_LATER = 0;
	private final static int STATE_RATED = 1;
	private final static int STATE_CANCELED = 2;

	public RateAppManager(Context activityContext)
	{
		Log.d("RateAppManager", "AndroidRateAppManager.<ctor>()");

		mActivityContext = activityContext;
		// Re-applies the field defaults of 7 and 30 days; callers can change them afterwards
		// through setAppRateProperties.
		setAppRateProperties(mLaterReminderDelay, mCancelReminderDelay);
	}

	public final void setAppRateProperties(int laterReminderDelay, int cancelReminderDelay)
	{
		mLaterReminderDelay = laterReminderDelay;
		mCancelReminderDelay = cancelReminderDelay;
	}

	/**
	 * Shows the dialog without checking state or delay. The prompt time put into this editor is
	 * saved only if a button handler later commits it.
	 */
	public final void forceShowPopup(String message, String oklabel, String neutrallabel, String notlabel)
	{
		Log.d("RateAppManager", "Forcing rating popup");


		SharedPreferences prefs = getSharedPreferences(mActivityContext);
		Editor editor = prefs.edit();

		showRateDialog(editor, message, oklabel, neutrallabel, notlabel);
	}

	public final void tryToShowPopup(String message, String oklabel, String neutrallabel, String notlabel)
	{
		// Runs before the state is read, so a rating of an older version no longer blocks the
		// prompt.
		checkVersion();

		Log.d("RateAppManager", "Trying to show rating popup...");

		SharedPreferences prefs = getSharedPreferences(mActivityContext);

		int rateState = prefs.getInt(STATE_KEY, STATE_LATER);

		Log.d("RateAppState", String.valueOf(rateState));

		if (rateState == STATE_RATED)
		// Player already rated current version
		{
			Log.d("RateAppManager", "Application was already rated by player. Canceling.");
			
			return;
		}


		Editor editor = prefs.edit();

		// Zero means no prompt has been recorded, in which case the dialog is shown at once.
		long timeLastPrompt = prefs.getLong(LAST_PROMPT_KEY, 0);

		boolean nextScheduledPrompt = true;
		if (timeLastPrompt != 0)
		{
			Log.d("Last rating promt was:", getFormattedDate(timeLastPrompt));

			int daysDelay = rateState == STATE_CANCELED ? mCancelReminderDelay : mLaterReminderDelay;
			// The long literal keeps the product out of int range trouble: 30 days is
			// 2,592,000,000 ms, above the int maximum. With the 7-day delay and a last prompt at
			// T, any call before T + 604,800,000 skips the dialog.
			long timeNextPrompt = timeLastPrompt + daysDelay * 24L * 60 * 60 * 1000;
			Log.d("Next rating prompt scheduled:", getFormattedDate(timeNextPrompt));

			if (System.currentTimeMillis() < timeNextPrompt)
			{
				nextScheduledPrompt = false;
			}
		}

		if (nextScheduledPrompt)
		{
			showRateDialog(editor, message, oklabel, neutrallabel, notlabel);
		}

		// Saves the prompt time put by showRateDialog; when the dialog was skipped nothing was
		// put. The button handlers share this editor and commit it again with their state.
		editor.commit();
	}

	public final void showRateDialog(final Editor editor, final String message, final String okLabel, final String neutralLabel, final String notLabel)
	{
		Log.d("RateAppManager", "Showing rating popup.");

		// Remember when the prompt was shown, to schedule the next one
		editor.putLong(LAST_PROMPT_KEY, System.currentTimeMillis());


		final Activity activity = (Activity)mActivityContext;


		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// Not cancelable, so back or an outside tap cannot close it; the dialog ends only through
		// one of its buttons.
		builder.setMessage(message)
			.setCancelable(false)
			.setPositiveButton(okLabel, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					if (editor != null)
					{
						editor.putInt(STATE_KEY, STATE_RATED);
						// Stores the rated version so checkVersion can reopen prompting after an
						// upgrade.
						editor.putInt(RATED_VERSION_KEY, getCurrentVersion());
						editor.commit();
					}
					final String appPackageName = activity.getPackageName();
					try
					{
						// The market: scheme targets an installed store app; when no activity
						// handles it, the web store page is opened instead.
						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
					}
					catch (ActivityNotFoundException anfe)
					{
						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
					}
					dialog.dismiss();
				}
			});

		// An empty label leaves out this button.
		if (neutralLabel.length() > 0)
		{
			builder.setNeutralButton(neutralLabel, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					if (editor != null)
					{
						editor.putInt(STATE_KEY, STATE_LATER);
						editor.commit();
					}
					dialog.dismiss();
				}
			});
		}
		// An empty label leaves out this button too; pressing it selects the longer cancel delay
		// for the next prompt.
		if (notLabel.length() > 0)
		{
			builder.setNegativeButton(notLabel, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					if (editor != null)
					{
						editor.putInt(STATE_KEY, STATE_CANCELED);
						editor.commit();
					}
					dialog.dismiss();
				}
			});
		}

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Formats a millisecond timestamp in the device's default time zone, used only for log output.
	 */
	private String getFormattedDate(long timestamp)
	{
		DateFormat f = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss.SSS");
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(timestamp);
		return f.format(c.getTime());
	}

	/**
	 * Resets a rated state to later when the installed version code is higher than the stored one;
	 * e.g. rated at 5 and now at 6 resets it, and the kept last-prompt time then governs the later
	 * delay.
	 */
	private void checkVersion()
	{
		SharedPreferences prefs = getSharedPreferences(mActivityContext);
		int ratedState = prefs.getInt(STATE_KEY, STATE_LATER);

		if (ratedState == STATE_RATED)
		{
			int ratedVersion = prefs.getInt(RATED_VERSION_KEY, 0);

			int currentVersionCode = getCurrentVersion();
			if (currentVersionCode > ratedVersion)
			{
				// Version updated and not rated yet
				Log.d("RateAppManager", "New version not already rated. Resetting rating history.");


				Editor editor = prefs.edit();
				editor.putInt(STATE_KEY, STATE_LATER);
				editor.commit();
			}
		}
	}

	/**
	 * Returns the installed version code, or 0 if the package lookup throws NameNotFoundException.
	 */
	private int getCurrentVersion()
	{
		int versionCode = 0;
		try
		{
			Activity activity = (Activity)mActivityContext;
			versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{

		}

		return versionCode;
	}

	/**
	 * All three keys live in one private preferences file named "apprater".
	 */
	private SharedPreferences getSharedPreferences(Context cxt)
	{
		final Activity activity = (Activity)cxt;
		return activity.getSharedPreferences("apprater", Context.MODE_PRIVATE);
	}
}
