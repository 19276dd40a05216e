package com.lorbeza.arcreation;

/**
 * Implemented by the game's script; tells whether the share sheet reported a share.
 */
public interface NativeShareCallback
{
    void onNativeShareDone(boolean shared);
}
