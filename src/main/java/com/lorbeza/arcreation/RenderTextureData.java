package com.lorbeza.arcreation;

/**
 * A texture holding one copied frame, and the frame's time in ms since the first frame.
 */
class RenderTextureData
{
    final int TextureId;
    final long PresentationTimeMs;

    RenderTextureData(int textureId, long presentationTimeMs)
    {
        TextureId = textureId;
        PresentationTimeMs = presentationTimeMs;
    }
}
