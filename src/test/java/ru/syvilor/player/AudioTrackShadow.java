package ru.syvilor.player;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * An AudioTrack that plays its frames at its sample rate on the app's clock, as on a device;
 * Robolectric's counts every written frame as played at once, so the player ran far ahead of time.
 */
@Implements(AudioTrack.class)
public class AudioTrackShadow extends ShadowAudioTrack {
    @RealObject private AudioTrack track;
    private long played;
    private long lastMs;

    @Implementation
    @Override
    protected void play() {
        super.play();
        lastMs = SystemClock.uptimeMillis();
    }

    @Implementation
    @Override
    protected int getPlaybackHeadPosition() {
        long now = SystemClock.uptimeMillis();
        if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) played += (now - lastMs) * track.getSampleRate() / 1000;
        lastMs = now;
        played = Math.min(played, super.getPlaybackHeadPosition());
        return (int) played;
    }

    @Implementation
    @Override
    protected void flush() {
        super.flush();
        played = 0;
    }
}
