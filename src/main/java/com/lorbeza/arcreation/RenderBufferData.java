package com.lorbeza.arcreation;

/**
 * One frame's RGBA pixels, red in the low byte, and the frame's time in ms.
 */
class RenderBufferData
{
    final int[] BufferData;
    long PresentationTimeMs;

    RenderBufferData(int[] bufferData, long presentationTimeMs)
    {
        BufferData = bufferData;
        PresentationTimeMs = presentationTimeMs;
    }
}
