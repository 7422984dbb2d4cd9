import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// Plays the sounds /s0.mid .. /s<count-1>.mid through MMAPI, one at a time:
// a sound asked for replaces the one playing, at most once every minGap ms.
public final class SoundPlayer {
    private Player[] players;
    private GameCanvas canvas;
    private int minGap;
    private int volume;
    /**
     * -1 in current means no sound is playing, and -1 in requested means no sound is waiting to
     * start.
     */
    private int current = -1;
    private int requested = -1;
    private boolean looping;
    private long startTime;

    public SoundPlayer(int count, int minGap, GameCanvas canvas) {
        this.players = new Player[count];
        this.minGap = minGap;
        this.canvas = canvas;
    }

    // Volume 0..10, 0 is silent.
    public final void setVolume(int volume) {
        this.volume = volume;
        if(volume == 0) {
            // Only the playing sound is stopped here. A waiting request stays set until update
            // drops it at zero volume.
            this.stop(this.current);
        } else if(this.current != -1) {
            this.applyVolume(this.players[this.current]);
        }
    }

    public final void play(int sound) {
        this.requested = sound;
        this.looping = false;
    }

    // Music loops until it is stopped or another sound replaces it.
    public final void playMusic(int sound) {
        this.requested = sound;
        this.looping = true;
    }

    public final void stop(int sound) {
        if(sound == this.requested) {
            this.requested = -1;
        }
        // The -1 guard keeps players[-1] from being indexed when nothing is playing.
        if(sound != -1 && sound == this.current) {
            try {
                this.players[sound].stop();
            } catch(Exception e) {
            }
            this.current = -1;
        }
    }

    // Called once a tick with the volume from Options: starts the sound asked for, if the volume allows it.
    public final void update(byte volume) {
        if(volume != this.volume) {
            this.setVolume(volume);
        }
        // The gap counts from the last start. A play call made sooner waits, and a later call
        // overwrites it, so only the newest request in the gap is played.
        if(this.requested == -1 || System.currentTimeMillis() - this.startTime < this.minGap) {
            return;
        }
        if(volume == 0) {
            this.requested = -1;
            return;
        }
        int sound = this.requested;
        this.requested = -1;
        // Asking for the sound already playing stops it and starts it again from media time 0.
        this.stop(this.current);
        this.current = sound;
        this.startTime = System.currentTimeMillis();
        Player player = this.players[this.current];
        try {
            // Each sound gets one player, created on first use and then reused. A closed player is
            // built again.
            if(player == null || player.getState() == Player.CLOSED) {
                player = Manager.createPlayer(this.canvas.getClass().getResourceAsStream("/s" + this.current + ".mid"), "audio/midi");
                player.realize();
                player.prefetch();
                this.players[this.current] = player;
            }
            this.applyVolume(player);
            // MMAPI takes -1 as "loop until stopped".
            player.setLoopCount(this.looping ? -1 : 1);
            player.setMediaTime(0);
            player.start();
        } catch(Exception e) {
            // a player that fails is closed, so that the next request creates it anew
            if(player != null) {
                player.close();
            }
            this.current = -1;
        }
    }

    private void applyVolume(Player player) {
        VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
        if(control != null) {
            // Maps 0..10 onto MMAPI's 0..100, so volume 5 becomes level 50.
            control.setLevel(this.volume * 10);
        }
    }
}
