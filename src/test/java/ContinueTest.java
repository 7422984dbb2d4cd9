import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Jobs 8 and 13: a game saved from level 2 on is continued, and the record store brings it back after a restart.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContinueTest extends Host {
    @Test
    public void a_continueResumesTheSavedLevelScoreLivesAndThreshold() throws Exception {
        chooseLanguage(0);
        assertEquals(3, ((StringBuffer[]) get(title(), "itemText")).length);
        newGame();
        set(level(), "score", Integer.valueOf(14990));
        set(level(), "lives", Byte.valueOf((byte) 3));
        clearAllButOneCube(4, 4);
        // The last cube brings the score from 14990 to 15000. That gives one life, so 3 becomes 4,
        // and the next threshold becomes 30000.
        press(UP); // the last cube: 15000 points bring a life, the next one comes at 30000
        waitFor("the next intro", () -> game.screenState == 3);
        playIntro();
        quitLevel();
        StringBuffer[] rows = (StringBuffer[]) get(title(), "itemText");
        // Clearing level 1 saved the game, so Continue (strings[15]) now stands in the first row.
        assertEquals(game.strings[15], rows[0].toString());
        press(FIRE);
        waitFor("the level intro", () -> game.screenState == 3);
        assertEquals(2, GameCanvas.level);
        assertEquals(15000, score());
        assertEquals(4, lives());
        assertEquals(30000, ((Integer) get(level(), "bonusThreshold")).intValue());
        playIntro();
        quitLevel();
    }

    @Test
    public void b_settingsTableAndSavedGameSurviveARestart() throws Exception {
        GameCanvas.cfgNames[3].setLength(0);
        GameCanvas.cfgNames[3].append("ME");
        GameCanvas.volume = 4;
        // The values checked below are the ones test a saved. The name order runs a first.
        midlet.destroyApp(true); // as the phone does when the game is closed
        // This clears the statics, so the asserts below can only pass if the values came back from
        // the record store.
        GameCanvas.resetConfig(); // what a new start holds before it reads the record store
        assertTrue(TheMIDlet.configLoad());
        assertEquals("ME", GameCanvas.cfgNames[3].toString());
        assertEquals(4, GameCanvas.volume);
        assertEquals(0, GameCanvas.language);
        assertEquals(2, GameCanvas.savedLevel);
        assertEquals(15000, GameCanvas.savedScore);
        assertEquals(4, GameCanvas.savedLives);
        assertEquals(30000, GameCanvas.savedBonusThreshold);
    }
}
