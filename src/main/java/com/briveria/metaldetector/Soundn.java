/*
 * Wraps one MediaPlayer built from a resource id on the music stream. playNote rewinds it and
 * starts it only while DetectorActivity's soundEnabled is set and paused is clear. stopPlaying
 * pauses it and rel releases it.
 */
package com.briveria.metaldetector;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

public class Soundn {



    /**
     * Static, so each new instance replaces the context for all of them.
     */
    public static Context ctx;
    MediaPlayer sound;
    int sound_id;



    public Soundn(int id, Context ctx) {
        this.sound_id = id;
        this.ctx = ctx;
        this.sound = MediaPlayer.create(ctx, sound_id);
        sound.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    public void rel() {
        try {
            sound.release();
        }
        catch (Exception e) {

        }
    }

    public void stopPlaying() {
        try {
            if(sound.isPlaying()) {
                sound.pause();
            }
        }
        catch (Exception e) {

        }


    }

    public void playNote() {
        try
        {
            // Rewinding first makes each call restart the note from the beginning.
            sound.seekTo(0);
        }
        catch (Exception e) {

        }


        if(DetectorActivity.soundEnabled && !DetectorActivity.paused) {

            sound.start();

        }

    }



}
