/*
 * Robolectric tests for the rating prompt, which RateAppManager shows as an AlertDialog with
 * positive, neutral and negative buttons. The tests move the stored "lastPrompt" time in the
 * "apprater" preferences backwards to fake the passing of days. They check that the wait depends
 * on the button last pressed and that a rating holds until the app's version code rises.
 * forceShowPopup shows the prompt even after a rating.
 */
package com.lorbeza.ludianet.rateapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;

import com.lorbeza.ludianet.GameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RateAppManagerTest
{
    /**
     * One day is 86,400,000 ms.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    private GameActivity m_game;
    private RateAppManager m_rate;

    @Before
    public void startTheGame()
    {
        m_game = Robolectric.buildActivity(GameActivity.class).setup().get();
        m_rate = new RateAppManager(m_game);
    }

    private AlertDialog tryToShow()
    {
        // Clears the last dialog, so the getter returns null when this call shows nothing.
        ShadowAlertDialog.reset();
        m_rate.tryToShowPopup("Enjoying the story?", "Rate", "Later", "Never");
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(AlertDialog dialog, int button)
    {
        dialog.getButton(button).performClick();
        // Runs the main looper so the work the click handler posts has finished.
        ShadowLooper.idleMainLooper();
    }

    /** Moves the last prompt back, as if the days had passed. */
    private void daysPass(double days)
    {
        SharedPreferences prefs = m_game.getSharedPreferences("apprater", 0);
        // For example, 2.9 days moves the stored time back by 250,560,000 ms; the cast to long
        // drops any fraction of a millisecond.
        prefs.edit().putLong("lastPrompt", prefs.getLong("lastPrompt", 0) - (long) (days * DAY_MS)).commit();
    }

    @Test
    public void aRatingOpensTheStoreAndHoldsUntilTheVersionCodeRises()
    {
        AlertDialog dialog = tryToShow();
        assertEquals("Enjoying the story?", shadowOf(dialog).getMessage());
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        // Rating opens the store page for this app's package.
        assertEquals(Uri.parse("market://details?id=com.lorbeza.story"), shadowOf(m_game).getNextStartedActivity().getData());

        daysPass(365);
        // Even a year later there is no prompt after a rating.
        assertNull(tryToShow());
        // Raising the installed version code to 2 lets the prompt return.
        shadowOf(m_game.getPackageManager()).getInternalMutablePackageInfo("com.lorbeza.story").versionCode = 2;
        assertNotNull(tryToShow());
    }

    @Test
    public void laterAndNeverWaitTheirOwnNumberOfDays()
    {
        // Here "Later" waits 3 days and "Never" waits 10.
        m_rate.setAppRateProperties(3, 10);
        press(tryToShow(), AlertDialog.BUTTON_NEUTRAL);
        daysPass(2.9);
        // 2.9 days is still short of the 3 days after "Later".
        assertNull(tryToShow());
        daysPass(0.2);
        // 3.1 days have passed, so the prompt shows, and this time "Never" is pressed.
        press(tryToShow(), AlertDialog.BUTTON_NEGATIVE);
        daysPass(9.9);
        assertNull(tryToShow());
        daysPass(0.2);
        // 9.9 days gave no prompt, and 10.1 days shows it again.
        assertNotNull(tryToShow());
    }

    @Test
    public void aForcedPromptShowsWhenRatedAndLeavesOutEmptyButtons()
    {
        press(tryToShow(), AlertDialog.BUTTON_POSITIVE);
        m_rate.forceShowPopup("Rate us?", "Rate", "", "Never");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Rate us?", shadowOf(dialog).getMessage());
        // An empty label hides its button instead of showing it blank.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
        assertEquals("Never", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    }
}
