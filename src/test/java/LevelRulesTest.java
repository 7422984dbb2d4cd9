/*
 * Makes separate LevelScreen objects on the running game's canvas and calls their private methods
 * through Host.call. This checks colouring, scoring, the bonus pickup, lives and enemy hits
 * without playing. startLevel writes the static GameCanvas.level, so the running game's level
 * number changes too.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

// The rules a level rests on, on a LevelScreen of its own beside the running game.
public class LevelRulesTest extends Host {
    @BeforeClass
    public static void toTheMainMenu() throws Exception {
        chooseLanguage(0);
    }

    private static LevelScreen startLevel(int number) throws Exception {
        LevelScreen level = new LevelScreen(game);
        level.resetLevel(1);
        GameCanvas.level = (byte) number;
        level.startNewLevel();
        level.moveDelta = 1;
        return level;
    }

    private static int popup(LevelScreen level) throws Exception {
        return ((Byte) get(level, "popupState")).intValue();
    }

    @Test
    public void cubesColourUpToTheLevelCountThenTheLevelEndsAndFromLevel13TheyDrain() throws Exception {
        LevelScreen level = startLevel(2);
        // Level 2 starts with 26 targets, and cell 4,0 holds 16.
        assertEquals(26, level.remainingTargets);
        assertEquals(16, level.grid[4][0][0]);
        // Trace: the first fill brings 2,2 to 1 and scores 10, but level 2 needs 2, so the count
        // stays 26. With moveDelta -2, the second fill reaches 2, lowers the count to 25 and
        // scores 40 more, giving 10 + 2 * 20. A third fill leaves the cell at 2 and adds only 10,
        // for 60.
        call(level, "fillCell", new Object[] {2, 2});
        assertEquals(1, level.grid[2][2][0]);
        assertEquals(26, level.remainingTargets);
        level.moveDelta = -2;
        call(level, "fillCell", new Object[] {2, 2});
        assertEquals(2, level.grid[2][2][0]);
        assertEquals(25, level.remainingTargets);
        assertEquals(10 + 2 * 20, get(level, "score"));
        call(level, "fillCell", new Object[] {2, 2});
        assertEquals(2, level.grid[2][2][0]);
        assertEquals(60, get(level, "score"));
        // popupState stays 0 while cubes remain. Filling the last one, cell 0,0 from 1 to 2, sets
        // it to 1.
        assertEquals(0, popup(level));
        level.remainingTargets = 1;
        level.grid[0][0][0] = 1;
        call(level, "fillCell", new Object[] {0, 0});
        assertEquals(1, popup(level));

        // From level 13 on, filling a finished cube three times brings it down to 10 or less and
        // sets its layer 3 to -1. It also counts it as a target again, so the count is one higher.
        level = startLevel(13);
        level.grid[2][2][0] = 13;
        int targets = level.remainingTargets;
        for (int i = 0; i < 3; i++) {
            call(level, "fillCell", new Object[] {2, 2});
        }
        assertTrue(level.grid[2][2][0] <= 10);
        assertEquals(-1, level.grid[2][2][3]);
        assertEquals(targets + 1, level.remainingTargets);
    }

    @Test
    public void pointsDoubleInTheBonusPhaseAndEvery15000BringALife() throws Exception {
        LevelScreen level = startLevel(1);
        // 100 in mode 0 plus 100 in the bonus mode gives 300, so the bonus mode doubles points.
        call(level, "addScore", new Object[] {100});
        level.mode = 1;
        call(level, "addScore", new Object[] {100});
        assertEquals(300, get(level, "score"));
        level.mode = 0;
        set(level, "score", 14990);
        // 14990 + 10 reaches the 15000 threshold: lives go from 5 to 6, and the threshold moves to
        // 30000.
        call(level, "addScore", new Object[] {10});
        assertEquals((byte) 6, get(level, "lives"));
        assertEquals(30000, get(level, "bonusThreshold"));
        set(level, "lives", (byte) 9);
        set(level, "score", 29990);
        // At 9 lives, reaching 30000 leaves lives at 9 and adds 5000 points instead (35000), and
        // the threshold still moves on by 15000.
        call(level, "addScore", new Object[] {10});
        assertEquals((byte) 9, get(level, "lives"));
        assertEquals(35000, get(level, "score"));
        assertEquals(45000, get(level, "bonusThreshold"));
    }

    @Test
    public void theBonusPickupScoresAndStartsDoublePointsTwiceAsMuchAfterADoubleHop() throws Exception {
        LevelScreen level = startLevel(4);
        level.bonusActive = true;
        level.bonusCellX = (byte) level.cellX;
        level.bonusCellY = (byte) level.cellY;
        // With the bonus on the player's cell, collecting it scores 1000, starts mode 1 and
        // removes the bonus.
        call(level, "collectBonus", new Object[0]);
        assertEquals(1000, get(level, "score"));
        assertEquals(1, level.mode);
        assertFalse(level.bonusActive);
        level.mode = 0;
        level.bonusActive = true;
        set(level, "lastHop", (short) 99);
        // With lastHop at 99, a second pickup adds 2000, bringing the score to 3000.
        call(level, "collectBonus", new Object[0]);
        assertEquals(3000, get(level, "score"));
    }

    @Test
    public void losingTheLastLifeEndsTheGame() throws Exception {
        LevelScreen level = startLevel(1);
        set(level, "lives", (byte) 2);
        // Two lives: the first loss leaves 1 with popup 0, and the second opens popup 2.
        call(level, "loseLife", new Object[0]);
        assertEquals((byte) 1, get(level, "lives"));
        assertEquals(0, popup(level));
        call(level, "loseLife", new Object[0]);
        assertEquals(2, popup(level));
    }

    @Test
    public void enemiesHitOnlyWhenTheirRuleAllows() throws Exception {
        LevelScreen level = startLevel(1);
        EnemyManager enemies = (EnemyManager) get(level, "actorManager");
        Sprite chaser = enemies.sprites[0];
        Sprite walker = enemies.sprites[1];
        // On level 1, sprite 0 is a type 4 chaser and sprite 1 is a type 0 walker.
        assertEquals(4, enemies.types[0]);
        assertEquals(0, enemies.types[1]);
        // The player 9 pixels below the chaser hits it, but not during a double hop, not in mode
        // 1, and not 8 pixels to the right.
        level.player.x = chaser.x;
        level.player.y = chaser.y + 9;
        assertTrue(enemies.hitsPlayer());
        level.player.frameNo = 99; // in a double hop
        assertFalse(enemies.hitsPlayer());
        level.player.frameNo = -1;
        level.mode = 1; // the bonus phase
        assertFalse(enemies.hitsPlayer());
        level.mode = 0;
        level.player.x = chaser.x + 8;
        assertFalse(enemies.hitsPlayer());
        level.player.x = walker.x;
        level.player.y = walker.y;
        assertTrue(enemies.hitsPlayer());
        walker.frameNo = 0; // the walker hits only while it stands on a cube
        assertFalse(enemies.hitsPlayer());
    }
}
