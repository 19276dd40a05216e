package com.lorbeza.arcreation;

/**
 * Interleaved float samples from the game, and their time in ms since the first buffer.
 */
class AudioBufferData
{
    final float[] BufferData;
    final long PresentationTimeMs;

    AudioBufferData(float[] bufferData, long presentationTimeMs)
    {
        BufferData = bufferData;
        PresentationTimeMs = presentationTimeMs;
    }
}
