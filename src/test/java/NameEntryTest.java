/*
 * Sets a saved game on level 2 with 120000 points and one life, continues it and loses that life,
 * so the game ends with a table score. It then types a name in name entry and reads the record
 * store back. b checks that a new game afterwards still takes input. savedConfig also serves
 * MenuTest.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Job 7: a game over with a table score opens name entry; the name is typed on the keypad and saved.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NameEntryTest extends Host {
    @Test
    public void a_aNameTypedOnTheKeypadStandsInTheSavedTable() throws Exception {
        waitForMenu(112);
        // Set on the language menu, so the main menu that chooseLanguage opens has Continue on top
        // for FIRE.
        GameCanvas.savedLevel = 2; // a saved game on its last life: Continue, then fall off
        GameCanvas.savedScore = 120000;
        GameCanvas.savedLives = 1;
        GameCanvas.savedBonusThreshold = 135000;
        chooseLanguage(0);
        press(FIRE);
        playIntro();
        EnemyManager.layerCount = 0;
        // With no enemies, RIGHT from column 4, the last of five, takes the player off the grid.
        press(RIGHT);
        waitFor("the game over screen", () -> game.screenState == 2 && entry() != null);
        Thread.sleep(500);
        press(FIRE);
        waitFor("name entry", () -> ((Byte) get(entry(), "state")).intValue() == 10);
        Thread.sleep(500);
        // The digits are the character codes of '4' to '9'. With RIGHT, LEFT and CLEAR between
        // them, the sequence is expected to leave "PUNKG" in table row 2.
        int[] keys = {55, RIGHT, 57, 57, CLEAR, 56, 56, RIGHT, 54, 54, RIGHT, 53, 53, RIGHT, LEFT, RIGHT, 52};
        for (int i = 0; i < keys.length; i++) {
            press(keys[i]);
        }
        assertEquals("PUNKG", GameCanvas.cfgNames[2].toString());
        press(SOFT_RIGHT);
        waitForMenu(100);
        DataInputStream in = savedConfig();
        // Skips row 0 as UTF, int and two bytes, checks the row 1 name, then reads row 2's name,
        // score 120000 and level 2.
        in.readUTF();
        in.readInt();
        in.readByte();
        in.readByte();
        assertEquals("ORIC", in.readUTF());
        in.readInt();
        in.readByte();
        in.readByte();
        assertEquals("PUNKG", in.readUTF());
        assertEquals(120000, in.readInt());
        assertEquals(2, in.readByte());
        assertEquals(0, GameCanvas.stage);
    }

    @Test
    public void b_theNextGameTakesInput() throws Exception {
        newGame();
        hop(LEFT);
        assertEquals(3, level().cellX);
    }

    static DataInputStream savedConfig() throws Exception {
        RecordStore store = RecordStore.openRecordStore("CfgDataCP", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(data));
    }
}
