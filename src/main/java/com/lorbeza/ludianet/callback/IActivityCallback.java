package com.lorbeza.ludianet.callback;

/**
 * Implemented by the game's script; GameActivity forwards its lifecycle to it.
 */
public interface IActivityCallback
{
    void onNewIntent();
    void onStart();
    void onResume();
    void onPause();
    void onStop();
}
