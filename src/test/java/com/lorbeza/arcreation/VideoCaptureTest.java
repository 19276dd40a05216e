/*
 * Robolectric tests for VideoCapture: each test initializes a 64 by 48 capture, starts a
 * recording, pushes frames and audio, and checks the callback events in the order they arrive. The
 * callbacks are written as strings into a blocking queue, because they may come from another
 * thread, and next() waits for each one. A finished recording reports "stopped" and then "done"
 * with the file path, while a failure reports "done" with an empty path. Because stopRecording is
 * private, the tests reach it through reflection.
 */
package com.lorbeza.arcreation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.lorbeza.ludianet.GameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VideoCaptureTest
{
    /**
     * A blocking queue lets the test wait for events that are posted from other threads.
     */
    private final BlockingQueue<String> m_events = new LinkedBlockingQueue<>();
    private final VideoRecordingCallback m_callback = new VideoRecordingCallback()
    {
        public void onRecordingStarted(String path) { m_events.add("started " + path); }
        public void onRecordingStopped() { m_events.add("stopped"); }
        public void onRecordingDone(String path) { m_events.add("done " + path); }
    };

    @Before
    public void startTheGameOnAPhone() throws Exception
    {
        // The start's phone: mounted storage, an H.264 and an AAC encoder.
        Class.forName("UnityHost").getMethod("setUpPhone").invoke(null);
        // The phone set-up runs before the game activity is built, so the activity starts with
        // that storage and those encoders in place.
        Robolectric.buildActivity(GameActivity.class).setup();
    }

    private String next() throws InterruptedException
    {
        // Gives up after five seconds and returns null, so a missing event fails an assertion
        // instead of hanging the test.
        return m_events.poll(5, TimeUnit.SECONDS);
    }

    /**
     * Each round pushes one frame and eight audio samples and then waits 100 ms, so three rounds
     * take about 300 ms.
     */
    private void pushFrames(VideoCapture capture, int count) throws InterruptedException
    {
        for (int i = 0; i < count; i++)
        {
            capture.pushFrame(7);
            capture.pushAudioBuffer(new float[]{0.1f, 0.2f, -0.3f, 0.4f, 0.5f, -0.6f, 0.7f, 0.8f});
            Thread.sleep(100);
        }
    }

    private static void stopRecording(VideoCapture capture) throws Exception
    {
        Method stop = VideoCapture.class.getDeclaredMethod("stopRecording");
        stop.setAccessible(true);
        stop.invoke(capture);
    }

    @Test
    public void framesAndAudioAreRecordedIntoTheCaptureFile() throws Exception
    {
        VideoCapture capture = new VideoCapture();
        capture.initialize(64, 48);
        // Starts the recording named "clip" with 0 as the second argument, unlike the 1000 the
        // duration test passes.
        capture.startRecording("clip", 0, 30, 44100, m_callback);
        String started = next();
        String path = started.substring("started ".length());
        // The file goes into a Capture folder and is named after the recording with ".mp4" added.
        assertTrue(path.endsWith("/Capture/clip.mp4"));

        pushFrames(capture, 3);
        stopRecording(capture);

        // "stopped" comes before "done", and both report the same path that "started" gave.
        assertEquals("stopped", next());
        assertEquals("done " + path, next());
        assertTrue(new File(path).length() > 0);
        capture.release();
    }

    @Test
    public void anAudioChunkTooBigForTheEncoderIsDroppedAndTheRecordingGoesOn() throws Exception
    {
        VideoCapture capture = new VideoCapture();
        capture.initialize(64, 48);
        capture.startRecording("loud", 0, 30, 44100, m_callback);
        String path = next().substring("started ".length());

        // The phone's AAC encoder takes 512 bytes, 256 samples, at a time.
        capture.pushAudioBuffer(new float[300]);
        pushFrames(capture, 3);
        stopRecording(capture);

        assertEquals("stopped", next());
        assertEquals("done " + path, next());
    }

    @Test
    public void aFailedEncoderSetUpEndsTheRecordingWithNoPathAndNoCrash() throws Exception
    {
        // Records exceptions from every thread through the default handler, and the finally block
        // puts the previous handler back.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try
        {
            VideoCapture capture = new VideoCapture();
            capture.initialize(64, 48);
            // The muxer can't create a file in a folder that doesn't exist.
            capture.startRecording("week1/clip", 0, 30, 44100, m_callback);
            pushFrames(capture, 3);

            // No waiting is done here; the 300 ms of pushed frames gives the failed set-up time to
            // report "done" with an empty path.
            assertTrue(m_events.contains("done "));
            assertEquals(Collections.emptyList(), crashes);
            // Ends the render thread too, if the recording had started when the set-up failed.
            stopRecording(capture);
        }
        finally
        {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void theMaximumDurationStopsTheRecording() throws Exception
    {
        VideoCapture capture = new VideoCapture();
        capture.initialize(64, 48);
        // With a limit of 1000 ms, the recording should end by itself.
        capture.startRecording("short", 1000, 30, 44100, m_callback);
        String path = next().substring("started ".length());

        pushFrames(capture, 3);
        // About 300 ms in, the limit has not been reached, so no event has arrived yet.
        assertTrue(m_events.isEmpty());
        Thread.sleep(1000);
        // After the extra second, the test expects this frame, pushed past the limit, to end the
        // recording.
        capture.pushFrame(7);

        assertEquals("stopped", next());
        assertEquals("done " + path, next());
    }

    @Test
    public void aFailureBeforeTheStartReportsDoneWithNoPath() throws Exception
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        VideoCapture capture = new VideoCapture();
        capture.initialize(64, 48);
        capture.startRecording("clip", 0, 30, 44100, m_callback);

        // With storage removed, "started" is never sent and "done" comes with an empty path.
        assertEquals("done ", next());
        capture.pushFrame(7);
        // After a failed start, a pushed frame produces no further events.
        assertTrue(m_events.isEmpty());
    }
}
