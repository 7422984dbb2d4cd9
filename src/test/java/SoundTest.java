/*
 * Sets the volume in Options and watches SoundPlayer's private players through reflection. Sound 3
 * starts and keeps playing when asked again, and sound 4 replaces it. At volume 0 playing stops,
 * and a new request creates no player.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

// Job 11: SoundPlayer plays the sound it is asked for at the volume from Options.
public class SoundTest extends Host {
    @Test
    public void theNamedSoundPlaysAtTheSetVolumeAndNothingAtZero() throws Exception {
        chooseLanguage(0);
        press(SOFT_RIGHT);
        waitForMenu(101);
        press(DOWN);
        press(LEFT);
        press(LEFT);
        // update passes the Options volume on each tick, so SoundPlayer's own field follows it to
        // 5.
        waitFor("the volume", () -> ((Integer) get(GameCanvas.sound, "volume")).intValue() == 5);
        GameCanvas.sound.play(3);
        waitFor("sound 3", () -> players()[3] != null && players()[3].getState() == Player.STARTED);
        GameCanvas.sound.play(3); // the same sound again starts over
        Thread.sleep(400);
        assertEquals(3, get(GameCanvas.sound, "current"));
        assertEquals(Player.STARTED, players()[3].getState());
        GameCanvas.sound.play(4);
        waitFor("sound 4", () -> players()[4] != null && players()[4].getState() == Player.STARTED);
        // A replaced sound is stopped, not closed, so it goes back to PREFETCHED and can restart
        // without being created again.
        assertEquals(Player.PREFETCHED, players()[3].getState());
        for (int i = 0; i < 5; i++) {
            press(LEFT);
        }
        assertEquals(0, GameCanvas.volume);
        // Volume 0 stops the current sound. Later requests are dropped, so players[6] stays null.
        waitFor("silence", () -> players()[4].getState() == Player.PREFETCHED);
        GameCanvas.sound.play(6);
        Thread.sleep(500);
        assertNull(players()[6]);
    }

    private static Player[] players() throws Exception {
        return (Player[]) get(GameCanvas.sound, "players");
    }
}
