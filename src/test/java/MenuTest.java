/*
 * Walks the Options menu, the high-score table and exit with key presses, in name order. Each test
 * begins and ends on main menu 100, so the next can start there. The volume 9 and vibration off
 * set in a are what c reads back from the record store after exit. c ends the MIDlet.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Jobs 10, 9 and 12: Options, the high-score table, exit.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends Host {
    @BeforeClass
    public static void toTheMainMenu() throws Exception {
        chooseLanguage(0);
    }

    @Test
    public void a_optionsSetVolumeAndVibrationAndShowTheirPages() throws Exception {
        // SOFT_RIGHT opens Options (101), and DOWN moves to the volume row. Four RIGHT presses end
        // at 10, and one LEFT gives 9.
        press(SOFT_RIGHT);
        waitForMenu(101);
        press(DOWN);
        for (int i = 0; i < 4; i++) {
            press(RIGHT);
        }
        assertEquals(10, GameCanvas.volume);
        press(LEFT);
        assertEquals(9, GameCanvas.volume);
        // The row below volume toggles vibration with FIRE.
        press(DOWN);
        press(FIRE);
        assertFalse(GameCanvas.vibrateEnabled);
        press(UP);
        press(UP);
        press(FIRE);
        waitForMenu(111);
        // On pages state 111, SOFT_LEFT steps forward and SOFT_RIGHT steps back. The pairs trace
        // subChoice after each press: 1, 2, back to 1, then 2, 3.
        int[] pages = {SOFT_LEFT, SOFT_LEFT, SOFT_RIGHT, SOFT_LEFT, SOFT_LEFT};
        int[] shown = {1, 2, 1, 2, 3};
        for (int i = 0; i < pages.length; i++) {
            press(pages[i]);
            assertEquals(shown[i], ((Byte) get(title(), "subChoice")).intValue());
        }
        press(SOFT_LEFT);
        waitForMenu(101);
        // Three DOWNs and FIRE open the language menu 112. From Options, one DOWN and FIRE open
        // state 113. SOFT_RIGHT backs out each time.
        for (int i = 0; i < 3; i++) {
            press(DOWN);
        }
        press(FIRE);
        waitForMenu(112);
        press(SOFT_RIGHT);
        waitForMenu(101);
        press(DOWN);
        press(FIRE);
        waitForMenu(113);
        press(SOFT_RIGHT);
        waitForMenu(101);
        press(SOFT_RIGHT);
        waitForMenu(100);
    }

    @Test
    public void b_theTableHasTwoPagesAndResetsAfterYes() throws Exception {
        // A changed name in row 0 lets the reset be seen restoring "ENIAC".
        GameCanvas.cfgNames[0].setLength(0);
        GameCanvas.cfgNames[0].append("ME");
        press(DOWN);
        press(FIRE);
        waitForMenu(110);
        press(SOFT_RIGHT);
        assertEquals(1, ((Byte) get(title(), "subChoice")).intValue());
        press(SOFT_LEFT);
        assertEquals(2, ((Byte) get(title(), "subChoice")).intValue());
        press(SOFT_LEFT);
        assertEquals(1, ((Byte) get(title(), "subChoice")).intValue());
        assertEquals("ME", GameCanvas.cfgNames[0].toString());
        // SOFT_LEFT then SOFT_RIGHT leave subChoice at 0 and put the default names back.
        press(SOFT_LEFT);
        press(SOFT_RIGHT);
        assertEquals(0, ((Byte) get(title(), "subChoice")).intValue());
        assertEquals("ENIAC", GameCanvas.cfgNames[0].toString());
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        waitForMenu(100);
    }

    @Test
    public void c_exitAsksThenSavesAndEnds() throws Exception {
        press(DOWN);
        press(DOWN);
        press(FIRE);
        // State 105 is the exit question: SOFT_LEFT returns to 100 and SOFT_RIGHT ends the MIDlet.
        waitForMenu(105);
        press(SOFT_LEFT);
        waitForMenu(100);
        press(FIRE);
        waitForMenu(105);
        press(SOFT_RIGHT);
        waitFor("the end", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != midlet && !((Boolean) get(game, "running")).booleanValue());
        // Reads the first name, then skips 15 groups of int, short and UTF, one more int and
        // short, and a UTF. That reaches the volume byte and the vibration flag.
        DataInputStream saved = NameEntryTest.savedConfig();
        assertEquals("ENIAC", saved.readUTF());
        for (int i = 0; i < 15; i++) {
            saved.readInt();
            saved.readShort();
            saved.readUTF();
        }
        saved.readInt();
        saved.readShort();
        saved.readUTF();
        assertEquals(9, saved.readByte());
        assertFalse(saved.readBoolean());
    }
}
