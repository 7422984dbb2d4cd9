/*
 * Draws one animation frame by clipping to its rectangle in a sheet image and drawing the image
 * shifted to match, and steps animations once per game tick. setData picks the sheet and its frame
 * table and must come before draw or the size getters. setFrame loads an animation entry and
 * resets its progress, and advance moves it on. collidesWith tests a fixed box inside this sprite
 * against one of another sprite's hitBoxes.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    public int x;
    public int y;
    public int posX;
    public int posY;
    public int hits;
    public int tickLimit;
    public byte animType;
    public int frameNo;
    /**
     * First frame of the current animation; the frame shown is baseFrame + frameOffset.
     */
    public short baseFrame;
    public short frameSpan;
    public short frameOffset;
    public byte animMode;
    public short step;
    /**
     * Completed cycles, capped at 32767; play-once sets it to 1 when finished.
     */
    public short loops;
    public short ticksPerFrame;
    public short tickCounter;
    private short[] frameData;
    private short imageIndex;
    public short[][] hitBoxes;
    public Image[] images;
    public int dataOffset;

    public Sprite(Image[] images, short scale) {
        this.images = images;
    }

    public final short getFrameWidth() {
        return this.frameData[(this.baseFrame + this.frameOffset) * 4 + 2];
    }

    public final short getFrameHeight() {
        return this.frameData[(this.baseFrame + this.frameOffset) * 4 + 3];
    }

    // frameData holds four values per frame: source x, source y, width, height.
    public final void draw(Graphics target) {
        this.dataOffset = (this.baseFrame + this.frameOffset) * 4;
        target.setClip(this.x, this.y, this.frameData[this.dataOffset + 2], this.frameData[this.dataOffset + 3]);

        target.drawImage(this.images[this.imageIndex], this.x - this.frameData[this.dataOffset], this.y - this.frameData[this.dataOffset + 1], Graphics.TOP | Graphics.LEFT);
    }

    /**
     * animData holds four shorts per animation: first frame, frame count, mode, duration in ms.
     * Duration becomes ticks by integer division, so 250 ms is 2 ticks; below 100 ms gives 0, and
     * advance then steps every tick.
     */
    public final void setFrame(int frame, short[] animData) {
        int offset = frame * 4;
        this.frameNo = frame;

        this.baseFrame = animData[offset];
        this.frameSpan = animData[offset + 1];
        this.animMode = (byte) animData[offset + 2];
        this.ticksPerFrame = (short) (animData[offset + 3] / TheMIDlet.TICK_MS);
        this.frameOffset = 0;
        this.tickCounter = 0;
        this.loops = 0;
        switch(this.animMode) {
            case 0:
                this.step = 0;
                return;
            case 1:
            case 2:
            case 3:
                this.step = 1;
                return;
        }
    }

    // Modes: 0 still, 1 loop, 2 ping-pong, 3 play once.
    public final void advance() {
        if(++this.tickCounter < this.ticksPerFrame) {
            return;
        }
        this.tickCounter = 0;
        this.frameOffset += this.step;
        switch(this.animMode) {
            case 0:
                return;
            case 1:
                if(this.frameOffset < this.frameSpan) {
                    return;
                } else {
                    this.frameOffset = 0;

                    if(this.loops < 32767) {
                        ++this.loops;
                    }
                }
                return;
            case 2:
                // Reverses at either end, so span 3 runs 0, 1, 2, 1, 0, 1, and loops grows at each
                // end.
                if(this.frameOffset == 0 || this.frameOffset == this.frameSpan - 1) {
                    this.step = (short) (-this.step);
                    if(this.loops < 32767) {
                        ++this.loops;
                    }
                }
                return;
            case 3:
                // Holds the last frame: span 4 reaches 4, returns to 3 and stops.
                if(this.frameOffset >= this.frameSpan) {
                    --this.frameOffset;
                    this.step = 0;
                    this.loops = 1;
                }
        }
    }

    /**
     * This sprite's box is fixed at x+4 to x+12 and y+11 to y+14; other's box boxIndex is x, y,
     * width, height relative to other. Edges that only touch do not collide.
     */
    public final boolean collidesWith(Sprite other, int boxIndex) {
        if(this.x + 4 + 8 <= other.x + other.hitBoxes[boxIndex][0]) {
            return false;
        }
        if(this.x + 4 >= other.x + other.hitBoxes[boxIndex][0] + other.hitBoxes[boxIndex][2]) {
            return false;
        }
        if(this.y + 11 + 3 <= other.y + other.hitBoxes[boxIndex][1]) {
            return false;
        }
        return this.y + 11 < other.y + other.hitBoxes[boxIndex][1] + other.hitBoxes[boxIndex][3];
    }

    public final void setData(int imageIndex, short[] frameData) {
        this.imageIndex = (short) imageIndex;
        this.frameData = frameData;
    }
}
