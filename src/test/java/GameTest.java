/*
 * Plays one game in the running host, in name order, so each test starts where the one before left
 * the level: hops on level 1, a fall, leaving and returning to the display, pause and quit, then a
 * fresh game cleared up to level 15. The level, score and lives carry over between tests, so
 * running one alone or in another order changes what it starts from.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Jobs 4, 5, 6 and 14 played in the host, then the level rules they rest on.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest extends Host {
    @BeforeClass
    public static void toTheFirstLevel() throws Exception {
        chooseLanguage(0);
        newGame();
        EnemyManager.layerCount = 0; // no enemy crosses the hops below
    }

    @Test
    public void a_hopsColourCubesAndScore() throws Exception {
        assertEquals(1, GameCanvas.level);
        assertEquals(4, level().cellX);
        // A hop left from column 4 colours the cube at 3,5 once and scores 10. KEY_2 then moves
        // the player to row 3, and that second cube brings the score from 10 to 30.
        hop(LEFT);
        assertEquals(3, level().cellX);
        assertEquals(1, level().grid[3][5][0]);
        assertEquals(10, score());
        hop(KEY_2);
        assertEquals(3, level().cellY);
        assertEquals(1, level().grid[3][3][0]);
        assertEquals(30, score());
        // The count is 30 - 8 here, and each of the two coloured cubes lowers it by one.
        assertEquals(30 - 8 - 2, level().remainingTargets);
    }

    @Test
    public void b_fallingOffTheEdgeCostsALife() throws Exception {
        press(KEY_6);
        // KEY_6 takes the player off the grid. After lives fall to 4, waitForPlay waits until the
        // player stands again, and the asserts expect the restart cell 4,5.
        waitFor("the fall", () -> lives() == 4);
        waitForPlay();
        assertEquals(4, level().cellX);
        assertEquals(5, level().cellY);
    }

    @Test
    public void c_leavingAndComingBackPausesAndRedraws() throws Exception {
        Display display = Display.getDisplay(midlet);
        display.setCurrent(new Form("call"));
        // Showing another screen should pause the level, and showing the game again sets
        // redrawAll. While paused, LEFT does not move the player, and SOFT_LEFT resumes.
        waitFor("hideNotify", () -> level().paused);
        display.setCurrent(game);
        waitFor("showNotify", () -> game.redrawAll);
        press(LEFT);
        assertEquals(4, level().cellX);
        assertTrue(level().paused);
        press(SOFT_LEFT);
        assertFalse(level().paused);
    }

    @Test
    public void d_pauseResumeAndQuit() throws Exception {
        press(SOFT_LEFT);
        assertTrue(level().paused);
        press(LEFT);
        assertEquals(4, level().cellX);
        press(SOFT_LEFT);
        hop(LEFT);
        assertEquals(3, level().cellX);
        // Quitting on level 1 leaves no saved game. That -1 is what newGame in the next test
        // relies on to press FIRE without DOWN.
        quitLevel();
        assertEquals(-1, GameCanvas.savedLevel);
    }

    @Test
    public void e_clearedLevelsLeadToTheNextIntroAndAfter15ToTheCongratulations() throws Exception {
        newGame();
        clearAllButOneCube(4, 4);
        press(UP);
        waitFor("the next intro", () -> game.screenState == 3);
        assertEquals(2, GameCanvas.level);
        assertEquals(2, GameCanvas.savedLevel);
        playIntro();
        // Setting level 15 makes clearing it end the game as won, with screen state 2. The test
        // expects name entry state 1 and the saved game cleared.
        GameCanvas.level = 15;
        clearAllButOneCube(4, 4);
        press(UP);
        waitFor("the congratulations", () -> game.screenState == 2);
        assertTrue(GameCanvas.gameWon);
        assertEquals(1, ((Byte) get(entry(), "state")).intValue());
        assertEquals(-1, GameCanvas.savedLevel);
        // Waits before SOFT_RIGHT, which should lead back to main menu state 100.
        Thread.sleep(500);
        press(SOFT_RIGHT);
        waitForMenu(100);
    }
}
