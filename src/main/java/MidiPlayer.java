/*
 * Plays a MIDI resource through the Mobile Media API on a background thread. The first play call
 * starts run, which loads resourcePath, realizes and prefetches a player, applies the volume and
 * starts it, looping indefinitely if requested. Later play calls go to resume instead, so
 * resourcePath must be set before the first play. stopPlayback halts playback and drops the level
 * to zero, while resume and setVolume restore the level from volume.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer implements Runnable {
    private Thread playerThread;
    private Player player;
    private boolean playing = false;
    private boolean looping;
    /**
     * Uses a 0–10 scale, turned into a 0–100 level by multiplying by 10; a value of 0 also blocks
     * resume.
     */
    public int volume = 5;
    String resourcePath = "";

    public MidiPlayer(boolean looping) {
        this.looping = looping;
    }

    protected final void stopPlayback() {
        this.playing = false;
        try {
            if (this.player != null) {
                this.player.stop();
                VolumeControl volumeControl;
                if ((volumeControl = (VolumeControl)this.player.getControl("VolumeControl")) != null)
                    volumeControl.setLevel(0);
            }
        } catch (Exception exception) {
            // ignore
        }
    }

    public final void play() {
        if (this.playerThread != null) {
            this.resume();
            return;
        }
        (this.playerThread = new Thread(this)).start();
    }

    /**
     * Any failure, such as a missing resource, is swallowed; playing then stays false, and player
     * may stay null.
     */
    public final void run() {
        try {
            InputStream input = this.getClass().getResourceAsStream(this.resourcePath);
            this.player = Manager.createPlayer(input, "audio/midi");
            this.player.realize();
            VolumeControl volumeControl;
            if ((volumeControl = (VolumeControl)this.player.getControl("VolumeControl")) != null) {
                // For example, volume 5 gives level 50.
                int percentage = 100 * this.volume / 10;
                volumeControl.setLevel(percentage); // 볼륨 설정
            }
            this.player.prefetch();
            if (this.looping) {
                // A loop count of -1 repeats indefinitely.
                this.player.setLoopCount(-1);
            }
            this.player.start();
            this.playing = true;
        } catch (Exception exception) {
            // ignore
        }
    }

    public final void resume() {
        if (this.volume == 0) {
            return;
        }
        // If run has not created the player yet, playing still becomes true but nothing starts.
        if (this.playing) {
            return;
        }
        this.playing = true;
        if (this.player != null) {
            VolumeControl volumeControl;
            if ((volumeControl = (VolumeControl)this.player.getControl("VolumeControl")) != null) {
            volumeControl.setMute(false);
                int percentage = 100 * this.volume / 10;
                volumeControl.setLevel(percentage); // 볼륨 재설정
                try {
                    this.player.start();
                    // Rewinds to the start after restarting, so resume replays from the beginning.
                    this.player.setMediaTime(0L); // 재생 위치 초기화
                } catch (MediaException mediaException) {
                    mediaException.printStackTrace();
                }
            }
        }
    }

    public final void setVolume(int volume) {
        this.volume = volume; // 볼륨 값 업데이트
        if (this.player != null) {
            VolumeControl volumeControl;
            if ((volumeControl = (VolumeControl)this.player.getControl("VolumeControl")) != null) {
                int percentage = 100 * this.volume / 10;
                volumeControl.setLevel(percentage); // 볼륨 재설정
            }
        }
    }
}
