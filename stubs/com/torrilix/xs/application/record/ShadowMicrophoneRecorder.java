/*
 * Stand-in for the recording device (microphone) under Robolectric: a shadow of MediaRecorder.
 * Robolectric's own shadow records no sound and writes no file; this one writes a recording of
 * the elapsed time (one byte a millisecond) to the output file on stop(), reports
 * MEDIA_RECORDER_INFO_MAX_DURATION_REACHED once the max duration has passed on the main looper,
 * and registers the written file with ShadowMediaPlayer so that it can be played back.
 * As on a device, prepare() works only on a configured recorder, and while another app holds the
 * microphone (busy) start() fails and leaves the recorder unusable until it is reset.
 */
package com.torrilix.xs.application.record;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.io.IOException;

@Implements(MediaRecorder.class)
public class ShadowMicrophoneRecorder extends ShadowMediaRecorder {
    public static boolean busy;
    @RealObject
    private MediaRecorder recorder;
    private long startedAt;

    @Implementation
    @Override
    protected void prepare() {
        if (getState() != STATE_DATA_SOURCE_CONFIGURED) {
            throw new IllegalStateException();
        }
        super.prepare();
    }

    @Implementation
    @Override
    protected void start() {
        if (busy) {
            throw new RuntimeException("start failed.");
        }
        super.start();
        startedAt = SystemClock.uptimeMillis();
        if (getMaxDuration() > 0) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getState() == STATE_RECORDING && getInfoListener() != null) {
                        getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
                    }
                }
            }, getMaxDuration());
        }
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        // This writes one byte a millisecond rather than encoded audio, and a stop right after
        // start gives an empty file, where MediaRecorder throws a RuntimeException.
        int duration = (int) (SystemClock.uptimeMillis() - startedAt);
        byte[] sound = new byte[duration];
        for (int i = 0; i < duration; i++) {
            sound[i] = (byte) i;
        }
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            out.write(sound);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(getOutputPath()), new ShadowMediaPlayer.MediaInfo(duration, 0));
    }
}
