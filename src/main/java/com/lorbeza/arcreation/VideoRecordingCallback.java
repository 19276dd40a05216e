/*
 * Callbacks for recording start, stop and completion, two carrying the path.
 */
package com.lorbeza.arcreation;

public interface VideoRecordingCallback
{
    void	onRecordingStarted(String recordingFilePath);
    void	onRecordingStopped();
    void	onRecordingDone(String recordingFilePath);
}
