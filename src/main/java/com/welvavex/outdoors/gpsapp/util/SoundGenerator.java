/*
 * Plays app tones through the platform media player, which is fetched once when the class loads
 * and shared by every method. A tone plays only when the sound setting is on and a player exists;
 * start and resume reuse the high tone, pause and stop the low one, and lap uses the notification
 * tone.
 */
package com.welvavex.outdoors.gpsapp.util;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.media.MediaPlayer;

/**
 * Wrapper class to play all the sound.
 *
 */
public class SoundGenerator {

    private static MediaPlayer mediaPlayer;

    static {
        // Each play method checks this for null, so a missing player silences tones instead of
        // throwing.
        mediaPlayer = Application.getPlatformProvider().getMediaPlayer();
    }

    private static boolean playSounds() {
        // Read on every call, so toggling the setting takes effect on the next tone.
        return ConfigurationManager.sound.get();
    }

    public static void playGpsFoundTone() {
        if (playSounds() && mediaPlayer != null) {
            mediaPlayer.playGpsFoundTone();
        }
    }

    public static void playGpsLostTone() {
        if (playSounds() && mediaPlayer != null) {
            mediaPlayer.playGpsLostTone();
        }
    }

    public static void playLapTone() {
        if (playSounds() && mediaPlayer != null) {
            mediaPlayer.playNotificationTone();
        }
    }

    public static void playStartTone() {
        playHighTone();
    }

    public static void playResumeTone() {
        playHighTone();
    }

    public static void playPauseTone() {
        playLowTone();
    }

    public static void playStopTone() {
        playLowTone();
    }

    public static void playHighTone() {
        if (playSounds() && mediaPlayer != null) {
            mediaPlayer.playHighTone();
        }
    }

    public static void playLowTone() {
        if (playSounds() && mediaPlayer != null) {
            mediaPlayer.playLowTone();
        }
    }
}
