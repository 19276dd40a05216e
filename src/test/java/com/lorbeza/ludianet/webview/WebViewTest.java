/*
 * Tests the game activity and its web view under Robolectric. The deep-link tests launch the
 * activity with VIEW intents and read DeepLink's URL and the activity's open-tracking string. The
 * web-view test drives GameWebView as game code would, idles the main looper so queued UI work
 * runs, and then checks the views, the started activities and the messages printed to System.out,
 * which is captured for each test.
 */
package com.lorbeza.ludianet.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.lorbeza.ludianet.deeplink.DeepLink;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest
{
    /**
     * Buffer for every line printed during a test. JUnit builds a new test object for each method,
     * so nothing carries over between tests.
     */
    private final ByteArrayOutputStream m_sentToUnity = new ByteArrayOutputStream();
    private PrintStream m_out;

    @Before
    public void listenToUnity()
    {
        // Unity's stand-in prints each UnitySendMessage.
        m_out = System.out;
        // Autoflush sends each println to the buffer at once.
        System.setOut(new PrintStream(m_sentToUnity, true));
    }

    @After
    public void stopListening()
    {
        // Restores the real stream so later tests do not print into this buffer.
        System.setOut(m_out);
    }

    private static Intent view(String url)
    {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    @Test
    public void theDeepLinkIsTheLatestIntentsUntilReset()
    {
        // setup() runs create, start and resume, so the launching intent's URL is already
        // recorded.
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class, view("story://a")).setup();
        assertEquals("story://a", DeepLink.getUrl());
        // A new intent sent to the running activity replaces the stored URL.
        controller.newIntent(view("story://b"));
        assertEquals("story://b", DeepLink.getUrl());
        DeepLink.reset();
        assertNull(DeepLink.getUrl());
    }

    @Test
    public void openTrackingTellsAnOpenFromANotificationOnCreateFromOneOnResume()
    {
        Intent fromNotification = view("story://a").putExtra("ludianet_local_notif", "open_by_notification");
        assertEquals("OpenFromLocalNotificationCreate",
                Robolectric.buildActivity(GameActivity.class, fromNotification).setup().get().getOpenTrackingInfo());
        // Without the extra, the tracking string is empty, not null.
        assertEquals("", Robolectric.buildActivity(GameActivity.class, view("story://a")).setup().get().getOpenTrackingInfo());

        // Only create has run, so swapping the intent before start and resume shows that resume
        // reads the new intent.
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class, view("story://a")).create();
        controller.get().setIntent(fromNotification);
        assertEquals("OpenFromLocalNotificationResume", controller.start().resume().get().getOpenTrackingInfo());
    }

    @Test
    public void theWebViewShowsPagesOverTheGameAndReportsToIt() throws InterruptedException
    {
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        GameWebView web = new GameWebView();
        // Before AddWebView, these calls and the idled looper neither initialise nor show
        // anything.
        web.OpenUrl("https://story.example/early");
        web.SetVisible(true);
        web.call("CallOnMessage", "early");
        ShadowLooper.idleMainLooper();
        assertFalse(web.IsInitialized());

        web.AddWebView("WebObject");
        web.OpenUrl("https://story.example/news");
        web.SetVisible(true);
        web.SetRect(10, 20, 30, 40);
        ShadowLooper.idleMainLooper();
        FrameLayout frame = (FrameLayout) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
        WebView view = (WebView) frame.getChildAt(0);
        ShadowWebView shadow = shadowOf(view);
        assertEquals("https://story.example/news", shadow.getLastLoadedUrl());
        assertEquals(View.VISIBLE, view.getVisibility());
        // SetRect's third argument, 30, ends up as the right margin.
        assertEquals(30, ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).rightMargin);

        // The description string, not the code, is what reaches the game through CallOnError.
        shadow.getWebViewClient().onReceivedError(view, -2, "net::ERR_NAME_NOT_RESOLVED", "https://story.example/news");
        shadow.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://shop.example/"));
        // A tapped link starts an ACTION_VIEW activity for its URL, and returning false means
        // WebView makes no new window.
        assertFalse(shadow.getWebChromeClient().onCreateWindow(view, false, true, null));
        assertEquals(view("https://shop.example/").toUri(0), shadowOf(game).getNextStartedActivity().toUri(0));
        // A window opened by script has no link under the finger, and no URL.
        shadow.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null));
        assertFalse(shadow.getWebChromeClient().onCreateWindow(view, false, false, null));
        // With no user gesture and no URL, nothing is started.
        assertNull(shadowOf(game).getNextStartedActivity());

        // The game thread closes and refreshes before the UI thread runs either.
        Thread gameThread = new Thread(() -> { web.Close(); web.Refresh(); });
        // join makes both calls finish before the looper is idled, so the UI work they queue runs
        // in that order.
        gameThread.start();
        gameThread.join();
        ShadowLooper.idleMainLooper();
        assertFalse(web.IsInitialized());
        // The frame stays empty, so Refresh after Close does not bring the view back.
        assertEquals(0, frame.getChildCount());
        // The CallOnMessage sent before AddWebView printed nothing, so only the error and the
        // close appear.
        assertEquals("UnitySendMessage WebObject.CallOnError(\"net::ERR_NAME_NOT_RESOLVED\")\n"
                + "UnitySendMessage WebObject.CallOnClose(\"\")\n", m_sentToUnity.toString());
    }
}
