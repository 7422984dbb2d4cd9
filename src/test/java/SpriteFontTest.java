/*
 * Tests Sprite and BitmapFont without the host. run gives a sprite the frame definition {0, 3,
 * mode, 100} and collects frameOffset after each advance. Collision and measuring use fixed
 * positions and the font from /fnice.bin.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// Sprite animation and collision, and BitmapFont measuring, on the game's own font metrics.
public class SpriteFontTest {
    private static int[] run(int mode, int ticks) {
        Sprite sprite = new Sprite(null, (short) 2);
        sprite.setFrame(0, new short[] {0, 3, (short) mode, 100});
        int[] offsets = new int[ticks];
        for (int i = 0; i < ticks; i++) {
            sprite.advance();
            offsets[i] = sprite.frameOffset;
        }
        // Returns the last offset, the loop count, and the offsets after the first, third and
        // fourth advances.
        return new int[] {offsets[ticks - 1], sprite.loops, offsets[0], ticks > 2 ? offsets[2] : 0, ticks > 3 ? offsets[3] : 0};
    }

    @Test
    public void animationModesStillLoopPingPongAndOnce() {
        // Traced: mode 0 stays at 0. Mode 1 gives 1, then 0, 1 with one loop. Mode 2 gives 1, then
        // 1, 0 with two loops. Mode 3 over five advances gives 1, then 2, 2 and ends at 2 with one
        // loop.
        assertArrayEquals(new int[] {0, 0, 0, 0, 0}, run(0, 4));
        assertArrayEquals(new int[] {1, 1, 1, 0, 1}, run(1, 4));
        assertArrayEquals(new int[] {0, 2, 1, 1, 0}, run(2, 4));
        assertArrayEquals(new int[] {2, 1, 1, 2, 2}, run(3, 5));
        Sprite slow = new Sprite(null, (short) 2);
        // With 300 as the fourth value, the offset changes on the third advance instead of the
        // first.
        slow.setFrame(0, new short[] {0, 3, 1, 300});
        slow.advance();
        slow.advance();
        assertEquals(0, slow.frameOffset);
        slow.advance();
        assertEquals(1, slow.frameOffset);
    }

    @Test
    public void collisionsNeedTheFeetInsideTheHitBox() {
        Sprite enemy = new Sprite(null, (short) 2);
        enemy.hitBoxes = new short[][] {{0, 0, 10, 10}};
        Sprite player = new Sprite(null, (short) 2);
        // The box is 0,0 to 10,10. Traced hits: x 5 or -11 at y -2 hit, while y -1, x 6, x -12 and
        // y -14 miss.
        int[][] at = {{5, -2}, {5, -1}, {6, -2}, {-11, -2}, {-12, -2}, {5, -14}};
        boolean[] hit = {true, false, false, true, false, false};
        for (int i = 0; i < at.length; i++) {
            player.x = at[i][0];
            player.y = at[i][1];
            assertEquals("at " + at[i][0] + "," + at[i][1], hit[i], player.collidesWith(enemy, 0));
        }
    }

    @Test
    public void textIsMeasuredWithSpacingAndMarkedLetters() {
        BitmapFont font = new BitmapFont();
        font.load(null, "/fnice.bin");
        int a = font.glyphWidth['A' - 32];
        int b = font.glyphWidth['b' - 32];
        // Two glyphs measure a + b - 1 with spacing -1 and a + b + 2 with spacing 2. "|i."
        // measures the wider of 'i' and '.', and "A|i.b" measures the same as "Aib".
        assertEquals(a + b - 1, font.measureText("Ab", -1));
        assertEquals(a + b + 2, font.measureText("Ab", 2));
        assertEquals(Math.max(font.glyphWidth['i' - 32], font.glyphWidth['.' - 32]), font.measureText("|i.", -1));
        assertEquals(a + font.glyphWidth['~' - 32] + b - 2, font.measureText("A~b", -1));
        assertEquals(font.measureText("A|i.b", -1), font.measureText("Aib", -1));
        // The offset is half of what the width leaves of 128, with the halving done by a right
        // shift.
        assertEquals((128 - (a + b - 1)) >> 1, font.centerOffset("Ab", 128, -1));
    }
}
