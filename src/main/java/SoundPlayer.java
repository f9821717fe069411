import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * One MMAPI player at a time over the MIDI file of a plain resource id. A phone or a machine
 * without audio only stays silent: every failure is swallowed, so the game goes on.
 */
public class SoundPlayer {

    private Player player;
    private boolean enabled = true;
    // The id last started and not stopped since, -1 for none; a phone without audio still knows
    // what it was asked to play
    int playing = -1;

    /**
     * loops is the number of plays, -1 for forever.
     */
    public void playSoundEffect(int id, int loops) {
        if (!this.enabled) {
            return;
        }
        // This also resets playing, so playing is set after the call.
        stop();
        // Set before the read, so it holds even when the file is missing or the player fails.
        this.playing = id;
        try {
            byte[] data = Resources.readBytes(id);
            if (data == null) {
                return;
            }
            this.player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
            this.player.realize();
            // The loop count must be set before start, because MMAPI rejects it on a started
            // player.
            this.player.setLoopCount(loops);
            this.player.start();
        } catch (Throwable e1) {
            this.player = null;
        }
    }

    public void playSoundEffect(int id) {
        playSoundEffect(id, 1);
    }

    public void stop() {
        this.playing = -1;
        if (this.player != null) {
            try {
                this.player.close();
            } catch (Throwable e1) {
            }
            this.player = null;
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Turning sound back on does not restart what was stopped.
        if (!enabled) {
            stop();
        }
    }
}
