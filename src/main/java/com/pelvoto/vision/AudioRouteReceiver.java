package com.pelvoto.vision;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

/**
 * Routes call audio for live view and playback: saves the audio mode, speaker and microphone state,
 * switches to communication mode with the microphone on and the speaker on unless a wired headset
 * is plugged in, and restores the saved state on leave. Registered for headset plug events, it
 * moves the sound between speaker and headset while the speaker is in use.
 */
class AudioRouteReceiver extends BroadcastReceiver {
    private final AudioManager audioManager;
    /**
     * Ensures only the state from before the first change is kept, so later calls cannot overwrite
     * it with values this class already changed.
     */
    private boolean saved = false;
    private int savedMode;
    private boolean savedSpeakerphone;
    private boolean savedMicrophoneMute;
    private boolean speakerRequested = false;

    AudioRouteReceiver(Application application) {
        audioManager = (AudioManager) application.getSystemService(Context.AUDIO_SERVICE);
    }

    private void saveState() {
        if (saved) {
            return;
        }
        savedMode = audioManager.getMode();
        savedSpeakerphone = audioManager.isSpeakerphoneOn();
        savedMicrophoneMute = audioManager.isMicrophoneMute();
        saved = true;
    }

    void setCommunicationMode() {
        saveState();
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    void unmuteMicrophone() {
        saveState();
        audioManager.setMicrophoneMute(false);
    }

    @SuppressWarnings("deprecation")
    void enableSpeakerphone() {
        saveState();
        speakerRequested = true;
        // The speaker stays off while a wired headset is plugged in, so the sound goes to the
        // headset.
        audioManager.setSpeakerphoneOn(!audioManager.isWiredHeadsetOn());
    }

    void restore() {
        // Cleared even when nothing was saved, so headset events stop moving the sound after
        // leave.
        speakerRequested = false;
        if (!saved) {
            return;
        }
        audioManager.setMode(savedMode);
        audioManager.setSpeakerphoneOn(savedSpeakerphone);
        audioManager.setMicrophoneMute(savedMicrophoneMute);
        saved = false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Plug events only matter between enableSpeakerphone and restore.
        if (!Intent.ACTION_HEADSET_PLUG.equals(intent.getAction()) || !speakerRequested) {
            return;
        }
        // A missing "state" extra counts as unplugged, which turns the speaker on.
        boolean plugged = intent.getIntExtra("state", 0) == 1;
        audioManager.setSpeakerphoneOn(!plugged);
    }
}
