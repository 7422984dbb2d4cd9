/*
 * Paints a white screen with a black loading message centred in a fixed 128 by 160 pixel area,
 * using the graphics context's current font.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class SplashCanvas extends Canvas {

    public final void paint(Graphics g) {
        String text = "Canny Punky is loading";
        Font font = g.getFont();
        g.setColor(0xffffff);
        g.fillRect(0, 0, 128, 160);
        // Centring uses that fixed size, not the canvas's reported size; text wider than 128
        // pixels gives a negative x.
        int x = (128 - font.stringWidth(text)) / 2;
        int y = (160 - font.getHeight()) / 2;
        g.setColor(0);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
