import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Jobs 1, 2 and 3: the first start, the language choice, the title sequence.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends Host {
    /**
     * The labels as stored, marks included, indexed by language 0 to 3.
     */
    private static final String[] NEW_GAME = {"New game", "Neues Sp|i.el", "Nuovo g|i.oco", "Nuevo juego"};

    @Test
    public void a_theFirstStartShowsTheLanguageMenu() throws Exception {
        waitForMenu(112);
        assertSame(game, Display.getDisplay(midlet).getCurrent());
        // Before the first choice, no language is set.
        assertEquals(-1, GameCanvas.language);
        assertEquals("New game", game.strings[16]);
    }

    @Test
    public void b_theChosenLanguageIsSavedAndTheTitleSequenceEndsInTheMainMenu() throws Exception {
        press(DOWN);
        press(FIRE);
        // The title runs logo, wipe and title drop, as states 0, 1 and 2, before reaching the main
        // menu.
        waitFor("the logo", () -> menuState() == 0);
        waitFor("the wipe", () -> menuState() == 1);
        waitFor("the title drop", () -> menuState() == 2);
        waitForMenu(100);
        assertEquals(1, GameCanvas.language);
        assertEquals(NEW_GAME[1], game.strings[16]);
        DataInputStream saved = NameEntryTest.savedConfig();
        // Skips the 16 rows, the extra string, volume and vibration to reach the language byte.
        for (int i = 0; i < 16; i++) {
            saved.readUTF();
            saved.readInt();
            saved.readShort();
        }
        saved.readUTF();
        saved.readByte();
        saved.readBoolean();
        assertEquals(1, saved.readByte());
    }

    @Test
    public void c_eachLanguageFromOptionsLoadsItsTableAndLabel() throws Exception {
        // Starts on the main menu where test b left it, and each pass ends back there.
        for (int language = 0; language < 4; language++) {
            press(SOFT_RIGHT);
            waitForMenu(101);
            for (int i = 0; i < 3; i++) {
                press(DOWN);
            }
            press(FIRE);
            waitForMenu(112);
            for (int i = 0; i < 3; i++) {
                press(UP);
            }
            for (int i = 0; i < language; i++) {
                press(DOWN);
            }
            press(FIRE);
            waitForMenu(101);
            assertEquals(language, GameCanvas.language);
            assertEquals(NEW_GAME[language], game.strings[16]);
            press(SOFT_RIGHT);
            waitForMenu(100);
            press(FIRE);
            waitFor("the level intro", () -> game.screenState == 3);
            Image label = (Image) get(level(), "levelImage");
            // The level label is the image for the chosen language.
            assertEquals(Image.createImage("/cto" + language + ".png").getWidth(), label.getWidth());
            playIntro();
            quitLevel();
        }
    }

    // A record's length byte goes up to 255: a long record is skipped whole.
    @Test
    public void d_aRecordLongerThan128BytesIsSkipped() throws Exception {
        // The file is written beside the test classes, on the class path.
        File table = new File(new File(StartTest.class.getResource("StartTest.class").toURI()).getParent(), "long.bin");
        FileOutputStream out = new FileOutputStream(table);
        // 200 is above 127, so the length byte must be read unsigned for the 200 bytes to be
        // skipped.
        out.write(200);
        out.write(new byte[200]);
        out.write(2);
        out.write("OK".getBytes("UTF-8"));
        out.close();
        // The only string returned is the record that follows the skipped one.
        assertEquals("OK", midlet.loadStringsFromFile("long.bin", 1, 1)[0]);
    }
}
