package com.lorbeza.arcreation;

import android.annotation.TargetApi;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Build;

import java.nio.IntBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Runnable that reads the pixels of each texture queued in m_usedTextureQueue into a free
 * RenderBufferData, on its own EGL context shared with Unity's, and hands the buffer to the
 * encoder through m_usedBufferQueue; each texture goes back to m_freeTextureQueue.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class VideoRenderThread implements Runnable
{
	private volatile boolean m_wantsToStop;

	private VideoCapture m_videoCapture;
	private VideoEncoderThread m_encoderThread;
	private EGLContext m_sharedContext;

	private ConcurrentLinkedQueue<RenderTextureData> m_usedTextureQueue;
	private ConcurrentLinkedQueue<RenderTextureData> m_freeTextureQueue;
	private ConcurrentLinkedQueue<RenderBufferData> m_usedBufferQueue;
	private ConcurrentLinkedQueue<RenderBufferData> m_freeBufferQueue;

	private int m_width;
	private int m_height;

	private EGLDisplay m_eglDisplay = EGL14.EGL_NO_DISPLAY;
	private EGLContext m_eglContext = EGL14.EGL_NO_CONTEXT;
	private EGLSurface m_eglSurface = EGL14.EGL_NO_SURFACE;
	private final int[] m_frameBuffer = new int[1];

	private static final long RUN_INTERVAL_MS = 10L;

	/**
	 * Stores the settings and starts a thread named "VideoRenderThread" that runs this object.
	 */
	VideoRenderThread(VideoCapture videoCapture,
					  VideoEncoderThread encoderThread,
					  EGLContext sharedContext,
					  ConcurrentLinkedQueue<RenderTextureData> usedTextureQueue,
					  ConcurrentLinkedQueue<RenderTextureData> freeTextureQueue,
					  ConcurrentLinkedQueue<RenderBufferData> usedBufferQueue,
					  ConcurrentLinkedQueue<RenderBufferData> freeBufferQueue,
					  int width,
					  int height)
	{
		m_videoCapture = videoCapture;
		m_encoderThread = encoderThread;
		m_sharedContext = sharedContext;
		m_usedTextureQueue = usedTextureQueue;
		m_freeTextureQueue = freeTextureQueue;
		m_usedBufferQueue = usedBufferQueue;
		m_freeBufferQueue = freeBufferQueue;
		m_width = width;
		m_height = height;

		Thread runningThread = new Thread(this, "VideoRenderThread");
		runningThread.start();
	}

	@Override
	public void run()
	{
		try
		{
			initializeEgl();

			// Ends once a stop is asked and every queued frame has been read.
			while (true)
			{
				boolean stopAsked = m_wantsToStop;

				if (!processFrame())
				{
					if (stopAsked && m_usedTextureQueue.isEmpty())
					{
						break;
					}

					Thread.sleep(RUN_INTERVAL_MS);
				}
			}
		}
		catch (Exception e)
		{
			m_videoCapture.cancelRecording(e);
		}
		finally
		{
			releaseEgl();
			m_encoderThread.stopEncoding();
		}
	}

	private void initializeEgl()
	{
		m_eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		int[] version = new int[2];
		if (m_eglDisplay == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(m_eglDisplay, version, 0, version, 1))
		{
			throw new RuntimeException("Unable to initialize EGL14");
		}

		int[] configAttributes = {
				EGL14.EGL_RED_SIZE, 8,
				EGL14.EGL_GREEN_SIZE, 8,
				EGL14.EGL_BLUE_SIZE, 8,
				EGL14.EGL_ALPHA_SIZE, 8,
				EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
				EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
				EGL14.EGL_NONE
		};
		EGLConfig[] configs = new EGLConfig[1];
		int[] numConfigs = new int[1];
		if (!EGL14.eglChooseConfig(m_eglDisplay, configAttributes, 0, configs, 0, configs.length, numConfigs, 0))
		{
			throw new RuntimeException("Unable to find an RGBA8888 EGL config");
		}

		// Shared with Unity's context, so the textures that pushFrame filled can be read here.
		int[] contextAttributes = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE };
		m_eglContext = EGL14.eglCreateContext(m_eglDisplay, configs[0], m_sharedContext, contextAttributes, 0);
		checkEglError("eglCreateContext");

		int[] surfaceAttributes = { EGL14.EGL_WIDTH, m_width, EGL14.EGL_HEIGHT, m_height, EGL14.EGL_NONE };
		m_eglSurface = EGL14.eglCreatePbufferSurface(m_eglDisplay, configs[0], surfaceAttributes, 0);
		checkEglError("eglCreatePbufferSurface");

		if (!EGL14.eglMakeCurrent(m_eglDisplay, m_eglSurface, m_eglSurface, m_eglContext))
		{
			throw new RuntimeException("eglMakeCurrent failed");
		}

		GLES20.glGenFramebuffers(1, m_frameBuffer, 0);
		checkGlError("glGenFramebuffers");
	}

	/**
	 * Returns true when a frame was read, and false when there is none or no buffer is free, in
	 * which case the frame waits in its queue.
	 */
	private boolean processFrame()
	{
		RenderTextureData texture = m_usedTextureQueue.peek();
		if (texture == null)
		{
			return false;
		}

		RenderBufferData buffer = m_freeBufferQueue.poll();
		if (buffer == null)
		{
			return false;
		}

		m_usedTextureQueue.poll();

		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, m_frameBuffer[0]);
		checkGlError("glBindFramebuffer");
		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture.TextureId, 0);
		checkGlError("glFramebufferTexture2D");
		// RGBA bytes land in each int with red in the low byte, as encodeYUV420 reads them.
		GLES20.glReadPixels(0, 0, m_width, m_height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, IntBuffer.wrap(buffer.BufferData));
		checkGlError("glReadPixels");
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

		buffer.PresentationTimeMs = texture.PresentationTimeMs;
		m_usedBufferQueue.add(buffer);
		m_freeTextureQueue.add(texture);
		return true;
	}

	private void releaseEgl()
	{
		if (m_eglDisplay != EGL14.EGL_NO_DISPLAY)
		{
			GLES20.glDeleteFramebuffers(1, m_frameBuffer, 0);
			EGL14.eglMakeCurrent(m_eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
			EGL14.eglDestroySurface(m_eglDisplay, m_eglSurface);
			EGL14.eglDestroyContext(m_eglDisplay, m_eglContext);
			EGL14.eglReleaseThread();
			EGL14.eglTerminate(m_eglDisplay);
			m_eglDisplay = EGL14.EGL_NO_DISPLAY;
		}
	}

	/**
	 * Asks the thread to end once the frames already queued have been read.
	 */
	void stopRecording()
	{
		m_wantsToStop = true;
	}

	private static void checkEglError(String op)
	{
		int error = EGL14.eglGetError();
		if (error != EGL14.EGL_SUCCESS)
		{
			throw new RuntimeException(op + ": EGL error 0x" + Integer.toHexString(error));
		}
	}

	/**
	 * Logs the GL error, if any, that op left.
	 */
	static void checkGlError(String op)
	{
		int error = GLES20.glGetError();
		if (error != GLES20.GL_NO_ERROR)
		{
			Logger.LogError(op + ": glError 0x" + Integer.toHexString(error));
		}
	}
}
