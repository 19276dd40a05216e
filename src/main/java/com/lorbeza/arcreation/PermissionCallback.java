package com.lorbeza.arcreation;

/**
 * Implemented by the game's script; called once a permission request has been answered.
 */
public interface PermissionCallback
{
    void onPermissionResultReceived();
}
