/*
 * Encodes RGB frames and float audio samples from shared queues into an MPEG-4 file on a worker
 * thread of its own. The constructor stores the settings and starts that thread. run() sets up an
 * H.264 encoder, an AAC encoder and a muxer, then keeps polling video and audio, sleeping when
 * neither had work. Frames are converted to YUV 4:2:0 and go back to the free queue once copied.
 * Audio floats become 16-bit shorts, timed from a running sample count. The muxer starts only
 * after both encoders have reported their output formats. stopEncoding() sets a flag that ends the
 * loop once a source queue is empty; encoders and muxer are then released and the capture object
 * is told whether the file was finished.
 */
package com.lorbeza.arcreation;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Constructing an instance starts its encoding thread at once; there is no separate start call.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class VideoEncoderThread implements Runnable
{
	/**
	 * Lock held by the constructor, by setup, stop checks and teardown in run(), and by
	 * stopEncoding(), so these steps never interleave.
	 */
	private final Object m_fence = new Object();
	/**
	 * True from construction until the encoding loop has exited; it is cleared just before the
	 * encoders and muxer are released.
	 */
	private volatile boolean m_running;

	private VideoCapture m_videoCapture;

	private ConcurrentLinkedQueue<AudioBufferData> m_audioBufferQueue;
	/**
	 * Holds frames filled by the producer; once a frame has been copied into the encoder it moves
	 * to m_freeVideoBufferQueue for reuse.
	 */
	private ConcurrentLinkedQueue<RenderBufferData> m_usedVideoBufferQueue;
	private ConcurrentLinkedQueue<RenderBufferData> m_freeVideoBufferQueue;

	/**
	 * Set when initialization fails, or when end of stream was requested and a source queue is
	 * found empty; checked by the loop on every pass.
	 */
	private volatile boolean m_wantsToStop;
	/**
	 * Written by stopEncoding() from another thread; volatile so the worker's unlocked reads in
	 * the process methods see it.
	 */
	private volatile boolean m_endOfStream;

	private String m_filepath;
	private int m_framerate;
	private int m_samplerate;
	private int m_width;
	private int m_height;

	private MediaCodec m_videoEncoder;
	private MediaCodec.BufferInfo m_videoBufferInfo;
	private int m_videoTrackIndex;
	private boolean m_videoTrackReady;

	/**
	 * Starts at -1 so the first frame always allocates yuvTempBuffer; after that it is reallocated
	 * only when the computed frame size changes.
	 */
	private int m_yuvBufferSize = -1;
	private byte[] yuvTempBuffer;

	/**
	 * Chroma layout used by encodeYUV420: the first U byte goes at m_uStartIndex, its V byte
	 * m_offsetBetweenUAndV further on, and each pair advances by m_uvIncrement.
	 */
	private int m_uStartIndex;
	private int m_offsetBetweenUAndV;
	private int m_uvIncrement;

	private MediaCodec m_audioEncoder;
	private MediaCodec.BufferInfo m_audioBufferInfo;
	private int m_audioTrackIndex;
	private boolean m_audioTrackReady;
	private static final int m_channelsCount = 2;
	/**
	 * Count of float samples, all channels together, already queued to the audio encoder;
	 * presentation times are derived from it.
	 */
	private long m_currentEncoderAudioTimestamp;

	private boolean m_muxerStarted;


	private MediaMuxer m_muxer;

	/**
	 * How long the loop sleeps when neither encoder had work.
	 */
	private static final long RUN_INTERVAL_MS = 30L;


	private static final String m_videoMimeType = "video/avc"; // H.264 Advanced Video
	private static final int m_videoBitrate = 4000000;
	private static final int m_iFrameInterval = 2; // IFrame interval in seconds

	private static final String m_audioMimeType = "audio/mp4a-latm";
	private static final int m_audioBitrate = 128000;


	/**
	 * run() synchronizes on m_fence too, so the thread started here cannot begin setup until the
	 * constructor has left this block and every field is assigned.
	 */
	VideoEncoderThread(VideoCapture videoCapture,
								  ConcurrentLinkedQueue<RenderBufferData> usedVideoBufferQueue,
								  ConcurrentLinkedQueue<RenderBufferData> freeVideoBufferQueue,
								  ConcurrentLinkedQueue<AudioBufferData> audioBufferQueue,
								  String path,
								  int framerate,
								  int width,
								  int height,
								  int samplerate)
	{
		synchronized (m_fence)
		{
			if(m_running)
			{
				Logger.LogError("VideoEncoderThread already running");
				return;
			}

			m_running = true;
			m_width = width;
			m_height = height;
			m_filepath = path;
			m_framerate = framerate;
			m_samplerate = samplerate;
			m_endOfStream = false;
			m_videoCapture = videoCapture;
			m_usedVideoBufferQueue = usedVideoBufferQueue;
			m_freeVideoBufferQueue = freeVideoBufferQueue;
			m_audioBufferQueue = audioBufferQueue;
			m_currentEncoderAudioTimestamp = 0L;

			Thread runningThread = new Thread(this, "VideoEncoderThread");
			runningThread.start();
		}
	}



	@Override
	public void run()
	{
		synchronized (m_fence)
		{
			try
			{
				// If any step fails, the recording is cancelled and m_wantsToStop makes the loop
				// exit at once, so releaseEncoding() still cleans up whatever was created.
				initializeEncoding();
			}
			catch (Exception e)
			{
				m_videoCapture.cancelRecording(e);
				m_wantsToStop = true;
			}
		}

		// Loops until m_wantsToStop is set, which happens once end of stream is requested and a
		// source queue is found empty, or at once when initialization failed.
		while (true)
		{
			synchronized (m_fence)
			{
				if (m_wantsToStop)
				{
					break;
				}
			}


			// audio is only processed when video had nothing to do
			boolean busy = processVideoEncoding() || processAudioEncoding();

			// The thread sleeps only when both process methods returned false.
			if (!busy)
			{
				try
				{
					Thread.sleep(RUN_INTERVAL_MS);
				}
				catch (InterruptedException e)
				{
					Logger.LogError(e.getMessage());
				}
			}

		}

		// m_running is cleared and teardown runs under the lock.
		synchronized (m_fence)
		{
			m_running = false;
			releaseEncoding();
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void initializeEncoding() throws Exception
	{
		MediaFormat format = MediaFormat.createVideoFormat(m_videoMimeType, m_width, m_height);

		MediaCodecInfo codec = selectCodec(m_videoMimeType);

		if (codec == null)
		{
			throw new Exception("Codec is null");
		}

		int colorFormat = selectColorFormat(codec, m_videoMimeType);

		// Example for a 4x2 frame: semi-planar puts U at 8 and V at 9, stepping by 2 so U and V
		// interleave; planar puts U at 8 and V at 10, stepping by 1.
		if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
		{
			m_uStartIndex = m_width * m_height;
			m_offsetBetweenUAndV = 1;
			m_uvIncrement = 2;
		}
		else if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar)
		{
			m_uStartIndex = m_width * m_height;
			int vStartIndex = m_width * m_height + (m_width * m_height / 4);
			m_offsetBetweenUAndV = vStartIndex - m_uStartIndex;
			m_uvIncrement = 1;
		}
		else
		{
			Logger.LogError("VideoEncoderThread::InitializeEncoding Unsupported color format " + colorFormat);
		}



		format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
		format.setInteger(MediaFormat.KEY_BIT_RATE, m_videoBitrate);
		format.setInteger(MediaFormat.KEY_FRAME_RATE, m_framerate);
		format.setInteger(MediaFormat.KEY_CAPTURE_RATE, m_framerate);
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, m_iFrameInterval);

		m_videoEncoder = MediaCodec.createByCodecName(codec.getName());
		m_videoEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);


		MediaFormat audioFormat = MediaFormat.createAudioFormat(m_audioMimeType, m_samplerate, m_channelsCount);
		audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
		audioFormat.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_OUT_STEREO);
		audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, m_audioBitrate);

		// find encoder which supports AAC Profile (required)
		MediaCodecList codecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
		// Picks an encoder name that accepts this format, including the AAC profile and channel
		// mask set above.
		String audioEncoder = codecList.findEncoderForFormat(audioFormat);

		m_audioEncoder = MediaCodec.createByCodecName(audioEncoder);

		audioFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, m_samplerate);
		audioFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, m_channelsCount);

		// now configure audio encoder
		m_audioEncoder.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

		// muxer
		m_muxer = new MediaMuxer(m_filepath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
		// The track indices and ready flags stay unset until each encoder reports its output
		// format.
		m_videoTrackIndex = -1;
		m_audioTrackIndex = -1;
		m_videoTrackReady = false;
		m_audioTrackReady = false;
		m_muxerStarted = false;

		m_videoBufferInfo = new MediaCodec.BufferInfo();
		m_audioBufferInfo = new MediaCodec.BufferInfo();

		m_videoEncoder.start();
		m_audioEncoder.start();
	}



	/**
	 * Reads R from bits 0-7, G from bits 8-15 and B from bits 16-23 of each int, ignoring the top
	 * byte. Y is written for every pixel, and a U/V pair for each pixel on an even row and even
	 * column. Example: 0,0,0 gives Y = (128>>8)+16 = 16, with U and V = 128.
	 */
	private void encodeYUV420(byte[] yuv, int[] argb, int width, int height)
	{
		int uIndex = m_uStartIndex;

		for (int j = 0; j < height; j++)
		{
			for (int i = 0; i < width; i++)
			{
				int yIndex = i + j * width;

				final int R = (argb[yIndex] & 0xff);
				final int G = (argb[yIndex] & 0xff00) >> 8;
				final int B = (argb[yIndex] & 0xff0000) >> 16;
				int Y = ((66 * R + 129 * G + 25  * B + 128) >> 8) +  16;
				int U = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
				int V = ((112 * R - 94 * G - 18  * B + 128) >> 8) + 128;

				// One U and one V sample are written for every 2x2 block of Y pixels:
				//    every other pixel AND every other scanline.
				yuv[yIndex] = (byte) ((Y < 0) ? 0 : ((Y > 255) ? 255 : Y));

				if (j % 2 == 0 && i % 2 == 0)
				{
					yuv[uIndex] = (byte) ((U < 0) ? 0 : ((U > 255) ? 255 : U));
					yuv[uIndex + m_offsetBetweenUAndV] = (byte) ((V < 0) ? 0 : ((V > 255) ? 255 : V));
					uIndex += m_uvIncrement;
				}

			}
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private boolean processVideoEncoding()
	{
		// A zero timeout makes every dequeue call return immediately, so the loop never blocks
		// inside a codec.
		final int TIMEOUT_USEC = 0;
		if(m_wantsToStop)
		{
			return false;
		}

		// An empty queue means idle; if a stop was also requested, it ends the encoding loop.
		if(m_usedVideoBufferQueue.size() == 0)
		{
			if(m_endOfStream)
			{
				m_wantsToStop = true;
				return false;
			}
			else
			{
				return false;
			}
		}

		// A frame is polled only after an input slot is obtained, so no frame leaves the queue
		// without somewhere to go.
		int inputBufferIndex = m_videoEncoder.dequeueInputBuffer(TIMEOUT_USEC);

		if (inputBufferIndex >= 0)
		{
			RenderBufferData rbd = m_usedVideoBufferQueue.poll();
			ByteBuffer inputBuffer = m_videoEncoder.getInputBuffer(inputBufferIndex);

			if(inputBuffer == null)
			{
				m_videoCapture.cancelRecording(new NullPointerException("Destination buffer in video encoding is null "));
				return false;
			}

			// 4:2:0 needs one and a half bytes per pixel, e.g. 1280x720 gives 1382400, capped at
			// the input buffer's limit.
			int yuvBufferSize = Math.min(m_width * m_height * 3 / 2, inputBuffer.limit());

			if(yuvBufferSize != m_yuvBufferSize)
			{
				m_yuvBufferSize = yuvBufferSize;
				yuvTempBuffer = new byte[m_yuvBufferSize];
			}

			encodeYUV420(yuvTempBuffer, rbd.BufferData, m_width, m_height);
			inputBuffer.put(yuvTempBuffer, 0, yuvBufferSize);

			// Converts the frame's millisecond timestamp to the microseconds the codec expects.
			long presentationTimeUs = rbd.PresentationTimeMs * 1000L;

			m_videoEncoder.queueInputBuffer(inputBufferIndex, 0, yuvBufferSize, presentationTimeUs, 0);
			// The converted pixels now live in yuvTempBuffer and the codec input, so the source
			// frame can be reused.
			m_freeVideoBufferQueue.add(rbd);
		}

		// While only the video track exists, video output is left undrained; returning false lets
		// processAudioEncoding run so the audio format can arrive and the muxer can start.
		if(m_videoTrackReady && !m_audioTrackReady)
		{
			return false;
		}

		int encoderStatus = m_videoEncoder.dequeueOutputBuffer(m_videoBufferInfo, TIMEOUT_USEC);

		if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER)
		{
			if(!m_endOfStream)
			{
				return true;
			}
		}
		else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
		{
			// Each encoder's track is added when its format arrives; a second format change after
			// the muxer has started cancels the recording.
			MediaFormat newFormat = m_videoEncoder.getOutputFormat();

			if (m_muxerStarted)
			{
				m_videoCapture.cancelRecording(new RuntimeException("format changed twice"));
				return false;
			}

			m_videoTrackIndex = m_muxer.addTrack(newFormat);
			m_videoTrackReady = true;

			// Whichever encoder reports its format second starts the muxer.
			if (m_audioTrackReady & !m_muxerStarted)
			{
				try
				{
					m_muxer.start();
				}
				catch (Exception e)
				{
					m_videoCapture.cancelRecording(e);
					return false;
				}

				m_muxerStarted = true;
			}
		}
		else if (encoderStatus >= 0)
		{
			if (!m_endOfStream)
			{
				ByteBuffer encodedData = m_videoEncoder.getOutputBuffer(encoderStatus);


				if (encodedData == null)
				{
					m_videoCapture.cancelRecording(new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null"));
					return false;
				}

				if ((m_videoBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)
				{
					/*
					 * The codec config data was pulled out and fed to the muxer when we got the INFO_OUTPUT_FORMAT_CHANGED status.
					 * Ignore it.
					 */
					m_videoBufferInfo.size = 0;
				}

				// Zero-size buffers, including config data cleared above, are not written but are
				// still released below.
				if (m_videoBufferInfo.size != 0)
				{
					if (!m_videoTrackReady)
					{
						m_videoCapture.cancelRecording(new RuntimeException("muxer hasn't started"));
						return false;
					}

					m_muxer.writeSampleData(m_videoTrackIndex, encodedData, m_videoBufferInfo);
				}

				m_videoEncoder.releaseOutputBuffer(encoderStatus, false);
			}

			if ((m_videoBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
			{
				return true;
			}
		}

		return true;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private boolean processAudioEncoding()
	{
		final int TIMEOUT_USEC = 0;

		if(m_wantsToStop)
		{
			return false;
		}

		if(m_audioBufferQueue.size() == 0)
		{
			if(m_endOfStream)
			{
				m_wantsToStop = true;
				return false;
			}
			else
			{
				return false;
			}
		}

		int inputBufferIndex = m_audioEncoder.dequeueInputBuffer(TIMEOUT_USEC);
		if (inputBufferIndex >= 0)
		{
			// bufferSize counts float samples; each becomes a 2-byte short, so 1024 floats need
			// 2048 bytes.
			AudioBufferData abd = m_audioBufferQueue.poll();
			int bufferSize = abd.BufferData.length;

			ByteBuffer inputBuffer = m_audioEncoder.getInputBuffer(inputBufferIndex);
			int outputBufferSize = abd.BufferData.length * Short.BYTES;

			if(inputBuffer == null)
			{
				m_videoCapture.cancelRecording(new NullPointerException("Destination buffer in audio encoding is null "));
				return false;
			}

			int inputBufferLimit = inputBuffer.limit();
			if(outputBufferSize <= inputBufferLimit)
			{
				for(int i = 0; i < abd.BufferData.length; ++i)
				{
					float audioData = abd.BufferData[i];
					// Scales a float sample to 16 bits; 0.5 gives 16383 after truncation.
					short shortData = (short) (audioData * Short.MAX_VALUE);
					inputBuffer.putShort(shortData);
				}
			}
			else
			{
				Logger.LogError("ProcessAudioEncoding audio buffer output is too small for input " + outputBufferSize + " compared to " + inputBufferLimit);
				// The chunk is dropped: the input buffer goes back empty and the audio clock moves past it.
				m_audioEncoder.queueInputBuffer(inputBufferIndex, 0, 0, m_currentEncoderAudioTimestamp * (1000 * 1000)/m_samplerate/m_channelsCount, 0);
				m_currentEncoderAudioTimestamp += bufferSize;
				return true;
			}

			// further queued buffers are assumed to have the size of the first one
			int singleBufferSize = outputBufferSize;
			// Example: with a limit of 8192 and 2048-byte chunks, three more chunks join the
			// first, filling the buffer.
			while (!m_audioBufferQueue.isEmpty() && ((outputBufferSize + singleBufferSize) <= inputBufferLimit))
			{
				outputBufferSize += singleBufferSize;

				AudioBufferData abdTmp = m_audioBufferQueue.poll();
				int extraBufferSize = abdTmp.BufferData.length;
				bufferSize += extraBufferSize;

				for(int i = 0; i < abdTmp.BufferData.length; ++i)
				{
					float audioData = abdTmp.BufferData[i];
					short shortData = (short) (audioData * Short.MAX_VALUE);
					inputBuffer.putShort(shortData);
				}
			}

			// Samples divided by rate and channel count give seconds; at 44100 Hz stereo a count
			// of 88200 gives 1000000 microseconds.
			long presentationTimeUs = m_currentEncoderAudioTimestamp * (1000 * 1000)/m_samplerate/m_channelsCount;

			m_audioEncoder.queueInputBuffer(inputBufferIndex, 0, outputBufferSize, presentationTimeUs, 0);
			// The counter advances by the floats actually queued, so the next chunk's timestamp
			// follows this one.
			m_currentEncoderAudioTimestamp += bufferSize;
		}

		// Audio output is left queued until the video track also exists, mirroring the check in
		// processVideoEncoding.
		if(m_audioTrackReady && !m_videoTrackReady)
		{
			return false;
		}

		int encoderStatus = m_audioEncoder.dequeueOutputBuffer(m_audioBufferInfo, TIMEOUT_USEC);

		if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER)
		{
			if(!m_endOfStream)
			{
				return true;
			}
		}
		else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
		{
			MediaFormat newFormat = m_audioEncoder.getOutputFormat();

			if (m_muxerStarted)
			{
				m_videoCapture.cancelRecording(new RuntimeException("format changed twice"));
				return false;
			}

			m_audioTrackIndex = m_muxer.addTrack(newFormat);
			m_audioTrackReady = true;

			if (m_videoTrackReady & !m_muxerStarted)
			{
				try
				{
					m_muxer.start();
				}
				catch (Exception e)
				{
					m_videoCapture.cancelRecording(e);
					return false;
				}

				m_muxerStarted = true;
			}
		}
		else if (encoderStatus >= 0)
		{
			if (!m_endOfStream)
			{
				ByteBuffer encodedData = m_audioEncoder.getOutputBuffer(encoderStatus);

				if (encodedData == null)
				{
					m_videoCapture.cancelRecording(new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null"));
					return false;
				}

				if ((m_audioBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)
				{
					/*
					 * The codec config data was pulled out and fed to the muxer when we got the INFO_OUTPUT_FORMAT_CHANGED status.
					 * Ignore it.
					 */
					m_audioBufferInfo.size = 0;
				}

				if (m_audioBufferInfo.size != 0)
				{
					if (!m_audioTrackReady)
					{
						m_videoCapture.cancelRecording(new RuntimeException("muxer hasn't started"));
						return false;
					}

					m_muxer.writeSampleData(m_audioTrackIndex, encodedData, m_audioBufferInfo);
				}

				m_audioEncoder.releaseOutputBuffer(encoderStatus, false);
			}

			if ((m_audioBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
			{
				return true;
			}
		}

		return true;
	}

	/**
	 * Only raises the flag; the worker finishes and releases everything later, after a source
	 * queue runs empty.
	 */
	void stopEncoding()
	{
		synchronized (m_fence)
		{
			m_endOfStream = true;
		}
	}

	/**
	 * Encoders are stopped before the muxer. onMuxerDone reports success only if the muxer's stop
	 * and release both succeeded, and it is not called at all when no muxer was created.
	 */
	private void releaseEncoding()
	{
		if (m_videoEncoder != null)
		{
			m_videoEncoder.stop();
			m_videoEncoder.release();
			m_videoEncoder = null;
		}


		if(m_audioEncoder != null)
		{
			m_audioEncoder.stop();
			m_audioEncoder.release();
			m_audioEncoder = null;
		}

		boolean success = false;

		if (m_muxer != null)
		{
			try
			{
				m_muxer.stop();
				m_muxer.release();
				m_muxer = null;

				success = true;
			}
			catch (Exception e)
			{
				Logger.LogError("Error while stopping or releasing the muxer" + e);
				m_muxer.release();
				// if this happens too bad, nothing we can do, go ahead and finish
			} finally {
				m_videoCapture.onMuxerDone(success, m_filepath);
			}
		}
	}

	/**
	 * Returns the first listed encoder whose supported types match the MIME type, ignoring case,
	 * or null, which makes initializeEncoding throw.
	 */
	private static MediaCodecInfo selectCodec(String mimeType) {
		int numCodecs = MediaCodecList.getCodecCount();
		for (int i = 0; i < numCodecs; i++)
		{
			MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
			if (codecInfo.isEncoder())
			{
				String[] types = codecInfo.getSupportedTypes();
				for (String type : types)
				{
					if (type.equalsIgnoreCase(mimeType))
					{
						return codecInfo;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns the first planar or semi-planar format in the codec's order, or 0 if it offers
	 * neither.
	 */
	private static int selectColorFormat(MediaCodecInfo codecInfo, String mimeType)
	{
		MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mimeType);
		for (int i = 0; i < capabilities.colorFormats.length; i++)
		{
			int colorFormat = capabilities.colorFormats[i];
			if (isRecognizedFormat(colorFormat))
			{
				return colorFormat;
			}
		}
		return 0;
	}

	private static boolean isRecognizedFormat(int colorFormat)
	{
		return ((colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) ||
				(colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar));
	}
}
