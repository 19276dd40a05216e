/*
 * Records frames and audio into an MP4 file by copying each frame into a pooled GL texture on the
 * caller's GL thread and queuing it for a render thread, which works with an encoder thread
 * through shared pixel-buffer queues and an audio queue. initialize must run with a GL context
 * current before startRecording, because it creates the queues and GL objects that recording uses.
 * Textures and int buffers move between free and used queues shared with the worker threads.
 * Recording stops when the maximum duration is reached or an error cancels it, and the result is
 * reported through onMuxerDone.
 */
package com.lorbeza.arcreation;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.os.Environment;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.concurrent.ConcurrentLinkedQueue;

public class VideoCapture {
    /**
     * Size of the texture pool; once all of them are in the used queue, pushFrame drops frames.
     */
    static final int m_freeTextureQueueSize = 20;
    /**
     * Each pooled buffer holds width*height ints; for example, 1280x720 gives 921,600 ints per
     * buffer.
     */
    private static final int m_freeBufferQueueSize = 20;
    private ConcurrentLinkedQueue<RenderTextureData> m_usedTextureQueue;
    private ConcurrentLinkedQueue<RenderTextureData> m_freeTextureQueue;
    private ConcurrentLinkedQueue<RenderBufferData> m_usedBufferQueue;
    private ConcurrentLinkedQueue<RenderBufferData> m_freeBufferQueue;
    private ConcurrentLinkedQueue<AudioBufferData> m_audioBufferQueue;
    private int[] m_glTexture;
    private int[] m_frameBuffer;
    private volatile boolean m_isRecording;
    private VideoEncoderThread m_encoderThread;
    private VideoRenderThread m_renderThread;
    private volatile String m_filePath;
    private volatile VideoRecordingCallback m_callback = null;
    private volatile int m_width;

    private volatile int m_height;
    /**
     * Wall-clock milliseconds of the first frame after starting; 0 means not yet set.
     */
    private volatile long m_videoStartTime;
    private volatile long m_audioStartTime;
    /**
     * Limit in milliseconds; 0 or a negative value disables the limit.
     */
    private volatile long m_maxDuration;

    public VideoCapture()
    {
        reset();
    }

    /**
     * Must run on a thread with a current GL context, since it generates one framebuffer and the
     * whole texture pool.
     */
    public void initialize(int width, int height) {
        m_width = width;
        m_height = height;

        m_frameBuffer = new int[1];
        m_glTexture = new int[m_freeTextureQueueSize];

        m_usedTextureQueue = new ConcurrentLinkedQueue<>();
        m_freeTextureQueue = new ConcurrentLinkedQueue<>();
        m_usedBufferQueue = new ConcurrentLinkedQueue<>();
        m_freeBufferQueue = new ConcurrentLinkedQueue<>();
        m_audioBufferQueue = new ConcurrentLinkedQueue<>();

        GLES20.glGenFramebuffers(1, m_frameBuffer, 0);
        VideoRenderThread.checkGlError("glGenFramebuffers");
        GLES20.glGenTextures(m_freeTextureQueueSize, m_glTexture, 0);
        VideoRenderThread.checkGlError("glGenTextures");
        for (int i=0 ; i < m_freeTextureQueueSize; ++i) {
            // The timestamp 0 is a placeholder; pushFrame queues a new object that carries the
            // real duration.
            m_freeTextureQueue.add(new RenderTextureData(m_glTexture[i], 0));
        }
        for (int i = 0; i < m_freeBufferQueueSize; i++) {
            m_freeBufferQueue.add(new RenderBufferData(new int[m_width * m_height], 0));
        }
    }

    /**
     * Zeroed start times make the next pushFrame and pushAudioBuffer restart their clocks at 0.
     */
    private void reset() {
        m_videoStartTime = 0;
        m_audioStartTime = 0;
        m_isRecording = false;
        m_maxDuration = 0;
    }

    private boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private String prepareFile(String outputFileName) {
        if (!isExternalStorageWritable()) {
            Logger.LogError("Video: PrepareFile, external storage isn't writable.");
            return null;
        }

        Context context = UnityPlayer.currentActivity.getApplicationContext();
        File externalDir = context.getExternalCacheDir();
        if (externalDir == null) {
            Logger.LogError("Video: PrepareFile, cache directory is null.");
            return null;
        }

        // mkdir creates only this one level, which works because getExternalCacheDir returned an
        // existing directory.
        File folder = new File(externalDir.getPath(), "Capture");
        if (!folder.exists()) {
            if (!folder.mkdir()) {
                Logger.LogError("Video: PrepareFile, can't create folder " + folder.getPath());
                return null;
            }
        } else if (!folder.isDirectory()) {
            Logger.LogError("Video: PrepareFile, file isn't a directory " + folder.getPath());
            return null;
        }

        // For example, "clip" becomes <cache>/Capture/clip.mp4; an existing file at that path is
        // not checked.
        File file = new File(folder, outputFileName + ".mp4");
        Logger.LogError(file.getPath());
        return file.getPath();
    }

    private static boolean stringIsNullOrEmpty(String str) {
        return str == null || str.isEmpty();
    }

    /**
     * Failures go through cancelRecording, which reports onRecordingDone with an empty path. The
     * callback must be non-null, because onRecordingStarted is called on it directly.
     */
    public void startRecording(String outputFileName, int maxDuration, int framerate, int samplerate, VideoRecordingCallback callback) {
        if (m_isRecording) {
            Logger.LogError("Video: Cannot start recording; Capture is already in progress");
            return;
        }
        // Drops audio left over from a previous session.
        m_audioBufferQueue.clear();
        m_maxDuration = maxDuration;
        m_videoStartTime = 0;
        m_audioStartTime = 0;
        m_callback = callback;
        m_filePath = prepareFile(outputFileName);
        if (stringIsNullOrEmpty(m_filePath)) {
            cancelRecording(new FileNotFoundException(m_filePath));
            return;
        }
        // Must be called on the GL thread; its current context is handed to the render thread.
        final EGLContext context = EGL14.eglGetCurrentContext();
        if (context == EGL14.EGL_NO_CONTEXT) {
            cancelRecording(new Exception("EGL Context not found"));
            return;
        }
        m_encoderThread = new VideoEncoderThread(this, m_usedBufferQueue,m_freeBufferQueue, m_audioBufferQueue, m_filePath, framerate, m_width, m_height, samplerate);
        m_renderThread = new VideoRenderThread(this, m_encoderThread, context, m_usedTextureQueue, m_freeTextureQueue, m_usedBufferQueue,m_freeBufferQueue, m_width, m_height);
        // Set only after both threads exist, so a stopRecording triggered from pushFrame finds
        // m_renderThread assigned.
        m_isRecording = true;
        m_callback.onRecordingStarted(m_filePath);
    }

    public void pushFrame(int externalTexture) {
        if (!m_isRecording) {
            return;
        }
        // Frame times count from the first frame, not from startRecording. For example, a frame 40
        // ms after the first gets 40.
        long time = System.currentTimeMillis();
        if (m_videoStartTime == 0) {
            m_videoStartTime = time;
        }
        long duration = time - m_videoStartTime;
        // With a limit of 10000, a frame at exactly 10000 ms stops recording and is not copied.
        boolean exceededMaxDuration = m_maxDuration > 0 && duration >= m_maxDuration;

        if (exceededMaxDuration) {
            stopRecording();
            return;
        }

        // Drops the frame instead of blocking while the render thread still holds every texture.
        if (m_freeTextureQueue.size() == 0) {
            return;
        }

        RenderTextureData data = m_freeTextureQueue.poll();

        // Attaches the caller's texture to the offscreen framebuffer, so glCopyTexImage2D reads
        // its pixels into the pooled texture.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, m_frameBuffer[0]);
        VideoRenderThread.checkGlError("glBindFramebuffer");
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, externalTexture, 0);
        VideoRenderThread.checkGlError("glFramebufferTexture2D");
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, data.TextureId);
        VideoRenderThread.checkGlError("glBindTexture");
        GLES20.glCopyTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, 0,0, m_width, m_height, 0);
        VideoRenderThread.checkGlError("glCopyTexImage2D");

        // The polled object is replaced with one that carries this frame's duration.
        m_usedTextureQueue.add(new RenderTextureData(data.TextureId, duration));
    }

    /**
     * Audio keeps its own clock, which starts at its first buffer; the queue has no size limit.
     */
    public void pushAudioBuffer(float[] buffer) {
        if (!m_isRecording) {
            return;
        }
        long time = System.currentTimeMillis();
        if (m_audioStartTime == 0) {
            m_audioStartTime = time;
        }
        long duration = time - m_audioStartTime;
        AudioBufferData data = new AudioBufferData(buffer, duration);
        m_audioBufferQueue.add(data);
    }

    /**
     * The flag is cleared first so later pushes return early. The final file arrives separately
     * through onMuxerDone.
     */
    private void stopRecording() {
        if (m_isRecording) {
            m_isRecording = false;
            m_renderThread.stopRecording();
            reset();
            m_callback.onRecordingStopped();
        } else {
            Logger.LogError("Video: Recording cannot be stopped because it wasn't started.");
        }
    }

    /**
     * GL deletes must run on the thread that owns the context.
     */
    public void release() {
        m_callback = null;
        GLES20.glDeleteFramebuffers(1, m_frameBuffer, 0);
        VideoRenderThread.checkGlError("glDeleteFramebuffers");
        GLES20.glDeleteTextures(m_freeTextureQueueSize, m_glTexture, 0);
        VideoRenderThread.checkGlError("glDeleteTextures");
        m_frameBuffer = null;
        m_glTexture = null;
    }

    /**
     * Called from the encoder side once muxing finishes.
     */
    void onMuxerDone(boolean status, String filePath) {
        recordingDone(status, filePath);
    }

    /**
     * Failure is signalled to the callback as an empty path, not as a separate method.
     */
    private void recordingDone(boolean success, String filePath) {
        if (success) {
            m_callback.onRecordingDone(filePath);
        } else {
            m_callback.onRecordingDone("");
        }
    }

    /**
     * If recording had not started, stopRecording only logs, and the finally block still reports
     * failure even when stopping throws.
     */
    void cancelRecording(Exception e) {
        Logger.LogError("VideoCapture CancelRecording due to error: " + e);
        try {
            stopRecording();
        } catch (Exception ex) {
            Logger.LogError("Catched exception while cancelling recording: " + ex);
        } finally {
            recordingDone(false, m_filePath);
        }
    }
}
