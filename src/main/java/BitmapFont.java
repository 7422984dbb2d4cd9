/*
 * Draws text from one font image: each glyph is shown by clipping the target to its rectangle and
 * drawing the whole image shifted so that glyph lands at the pen. load fills a header and five
 * parallel per-glyph arrays, and every other method indexes them with character code minus
 * baseChar. drawText and measureText treat '|' plus two characters the same way, so centerOffset
 * can centre drawn text by measuring it. Counters and scratch values are fields, so calls on one
 * instance must not overlap.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    public Image image;
    /**
     * Code of glyph 0; each drawn character must lie in the range baseChar to baseChar + count -
     * 1.
     */
    public short baseChar;
    public short lineHeight;
    public short quoteSpacing;
    public short accentSpacing;
    public short dotLift;
    public short[] glyphX;
    public short[] glyphY;
    public short[] glyphDy;
    public short[] glyphWidth;
    public short[] glyphHeight;
    /**
     * Scratch fields shared by all methods below; textWidth is also the centring shift in drawText
     * and the place value in drawNumber.
     */
    private short index;
    private int charCode;
    private int secondChar;
    private int length;
    private int textWidth;
    private int charWidth;

    /**
     * Reads big-endian shorts: lineHeight, baseChar, count, quoteSpacing, accentSpacing, dotLift,
     * then x, y, width, height, dy for each glyph, so 96 glyphs take 12 + 960 bytes.
     */
    public final void load(Image image, String resource) {
        DataInputStream in = null;
        try {
            in = new DataInputStream(this.getClass().getResourceAsStream(resource));
            this.image = image;
            this.lineHeight = in.readShort();
            this.baseChar = in.readShort();
            short count = in.readShort();
            this.quoteSpacing = in.readShort();
            this.accentSpacing = in.readShort();
            this.dotLift = in.readShort();
            this.glyphX = new short[count];
            this.glyphY = new short[count];
            this.glyphWidth = new short[count];
            this.glyphHeight = new short[count];
            this.glyphDy = new short[count];
            this.index = 0;

            while(this.index < count) {
                this.glyphX[this.index] = in.readShort();
                this.glyphY[this.index] = in.readShort();
                this.glyphWidth[this.index] = in.readShort();
                this.glyphHeight[this.index] = in.readShort();
                this.glyphDy[this.index] = in.readShort();
                ++this.index;
            }
            in.close();
        } catch(Exception ignored) {
            try {
                in.close();
            } catch(Exception e) {
            }
        }

    }

    /**
     * Draws one character like a plain drawText step, without advancing the pen, then restores the
     * full-screen clip.
     */
    public final void drawGlyph(int character, int x, int y, Graphics target) {
        int charIndex = character - this.baseChar;

        target.setClip(x, y + this.glyphDy[charIndex], this.glyphWidth[charIndex], this.glyphHeight[charIndex]);
        target.drawImage(this.image, x - this.glyphX[charIndex], y - this.glyphY[charIndex], Graphics.TOP | Graphics.LEFT);
        target.setClip(0, 0, TheMIDlet.SCREENWIDTH, TheMIDlet.SCREENHEIGHT);
    }

    // A '|' starts a pair of characters drawn over each other (letter plus accent).
    public final void drawText(String text, int letterSpacing, int x, int y, Graphics target) {
        this.length = text.length();
        this.index = 0;

        while(this.index < this.length) {
            this.charCode = text.charAt(this.index);
            // Plain character: advance by its width plus letterSpacing, which may be negative to
            // tighten the text.
            if(this.charCode != 124) {
                this.charCode -= this.baseChar;
                target.setClip(x, y + this.glyphDy[this.charCode], this.glyphWidth[this.charCode],
                        this.glyphHeight[this.charCode]);
                target.drawImage(this.image, x - this.glyphX[this.charCode], y - this.glyphY[this.charCode],
                        Graphics.TOP | Graphics.LEFT);
                x += this.glyphWidth[this.charCode] + letterSpacing;
            } else {
                // Pair: the base letter and the mark share one pen position, so a '|' must be
                // followed by two more characters.
                this.charCode = text.charAt(this.index + 1) - this.baseChar;
                this.secondChar = text.charAt(this.index + 2) - this.baseChar;
                int drawX = x;
                this.charWidth = this.glyphWidth[this.charCode];
                int dy = 0;

                // Half the width difference, since >> binds after the subtraction. Base 7, mark 3
                // gives 2, so the mark shifts 2 px right; base 3, mark 7 gives -2, so the base
                // shifts 2 px right and the advance takes the mark's width.
                this.textWidth = this.charWidth - this.glyphWidth[this.secondChar] >> 1;
                if(this.textWidth < 0) {
                    drawX += Math.abs(this.textWidth);
                    this.charWidth = this.glyphWidth[this.secondChar];
                }

                target.setClip(drawX, y + this.glyphDy[this.charCode], this.glyphWidth[this.charCode],
                        this.glyphHeight[this.charCode]);
                target.drawImage(this.image, drawX - this.glyphX[this.charCode], y - this.glyphY[this.charCode],
                        Graphics.TOP | Graphics.LEFT);
                drawX += this.textWidth;
                // Apostrophe (39) and backtick (96) marks get their extra shift, except over 'i'
                // (105).
                if(this.charCode != 105 - this.baseChar) {
                    if(this.secondChar == 39 - this.baseChar) {
                        drawX += this.quoteSpacing;
                    }

                    if(this.secondChar == 96 - this.baseChar) {
                        drawX += this.accentSpacing;
                    }
                }

                // A '.' mark (46) is raised by dotLift; clip and image move together, so the same
                // pixels are drawn higher.
                if(this.secondChar == 46 - this.baseChar) {
                    dy = -this.dotLift;
                }

                target.setClip(drawX, y + this.glyphDy[this.secondChar] + dy, this.glyphWidth[this.secondChar],
                        this.glyphHeight[this.secondChar]);
                target.drawImage(this.image, drawX - this.glyphX[this.secondChar],
                        y + dy - this.glyphY[this.secondChar], Graphics.TOP | Graphics.LEFT);
                x += this.charWidth + letterSpacing;
                this.index += 2;
            }

            ++this.index;
        }

        target.setClip(0, 0, TheMIDlet.SCREENWIDTH, TheMIDlet.SCREENHEIGHT);
    }

    public final int centerOffset(String text, int availableWidth, int letterSpacing) {
        // Floors half the spare width: 60 available and 41 of text give 19 >> 1 = 9; text wider
        // than the area gives a negative offset.
        return availableWidth - this.measureText(text, letterSpacing) >> 1;
    }

    public final void drawCentered(String text, int letterSpacing, int y, Graphics target) {
        this.drawText(text, letterSpacing, this.centerOffset(text, TheMIDlet.SCREENWIDTH, letterSpacing), y, target);
    }

    /**
     * Counts a '|' pair once at its wider glyph, matching drawText, then drops the trailing
     * spacing: widths 5 and 6 with spacing -1 give 4 + 5 + 1 = 10; empty text returns
     * -letterSpacing.
     */
    public final int measureText(String text, int letterSpacing) {
        this.textWidth = 0;
        this.length = text.length();

        this.index = 0;
        while(this.index < this.length) {
            this.charCode = text.charAt(this.index) - this.baseChar;
            if(this.charCode == 124 - this.baseChar) {
                this.charCode = text.charAt(this.index + 1) - this.baseChar;
                this.secondChar = text.charAt(this.index + 2) - this.baseChar;
                if(this.glyphWidth[this.secondChar] > this.glyphWidth[this.charCode]) {
                    this.charCode = this.secondChar;
                }

                this.index += 2;
            }

            this.textWidth += this.glyphWidth[this.charCode] + letterSpacing;
            ++this.index;
        }

        return this.textWidth - letterSpacing;
    }

    /**
     * Draws value zero-padded to digitCount digits, dividing by textWidth = 10^(digitCount - 1)
     * and then by ten each step: 42 with 4 digits draws 0, 0, 4, 2. value must be non-negative and
     * below 10^digitCount.
     */
    public final void drawNumber(int value, int digitCount, int letterSpacing, int x, int y, Graphics target) {
        for(this.index = 1, this.textWidth = 1; this.index < digitCount; ++this.index) {
            this.textWidth *= 10;
        }

        this.length = digitCount;

        while(this.length > 0) {
            this.charCode = '0' + value / this.textWidth - this.baseChar;
            target.setClip(x, y + this.glyphDy[this.charCode], this.glyphWidth[this.charCode], this.glyphHeight[this.charCode]);
            target.drawImage(this.image, x - this.glyphX[this.charCode], y - this.glyphY[this.charCode], Graphics.TOP | Graphics.LEFT);
            x += this.glyphWidth[this.charCode] + letterSpacing;
            value %= this.textWidth;
            --this.length;
            this.textWidth /= 10;
        }

        target.setClip(0, 0, TheMIDlet.SCREENWIDTH, TheMIDlet.SCREENHEIGHT);
    }
}
