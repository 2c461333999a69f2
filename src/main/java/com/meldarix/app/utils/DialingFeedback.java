/*
 * Creates its ToneGenerator lazily in resume() and plays a 150 ms tone per key in giveFeedback(),
 * which stays silent until resume() has run.
 */
package com.meldarix.app.utils;

import android.app.Activity;
import android.media.AudioManager;
import android.media.ToneGenerator;

/** Plays the key's DTMF tone while the keypad is shown (0-9; 12 is #, 13 is *). */
public class DialingFeedback {

    private final Activity activity;
    private final boolean inCall;
    private ToneGenerator tones;

    public DialingFeedback(Activity activity, boolean inCall) {
        this.activity = activity;
        this.inCall = inCall;
    }

    public void resume() {
        if (tones == null) {
            // During a call the tone goes to the voice-call stream; the volume of 80 is on
            // ToneGenerator's 0 to 100 scale.
            tones = new ToneGenerator(inCall ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_DTMF, 80);
            activity.setVolumeControlStream(AudioManager.STREAM_DTMF);
        }
    }

    public void giveFeedback(int key) {
        // Keys 0 to 9 pass through unchanged, because TONE_DTMF_0 to TONE_DTMF_9 have the values 0
        // to 9.
        int tone = key == 12 ? ToneGenerator.TONE_DTMF_P : key == 13 ? ToneGenerator.TONE_DTMF_S : key;
        if (tones != null) tones.startTone(tone, 150);
    }
}
