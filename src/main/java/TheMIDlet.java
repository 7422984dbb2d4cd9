/*
 * Starts the game: the first startApp shows a splash canvas and starts GameCanvas's thread, which
 * takes over the display once set up. Settings, score table and saved game persist as one record,
 * written and read from GameCanvas statics in a field order that configSave and configLoad must
 * keep identical. It also offers a random helper, a length-prefixed string reader, a guarded
 * vibration call and an in-place image darkening routine.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class TheMIDlet extends MIDlet {
    public static final byte QUICKSTART = 0;
    public static final byte PROJECT_LANGUAGE = -1;
    public static final int SCREENWIDTH = 128;
    public static final int SCREENHEIGHT = 160;
    public static final byte SOFTKEY_LEFT = -6;
    public static final byte SOFTKEY_RIGHT = -7;
    public static final byte SOFTKEY_DELETE = -8;
    public static final short KEYDELAY = (short)200;
    public static final short DARK_LEVEL = (short)8;
    /**
     * Length of one game tick in ms; the run loop and animation durations use it.
     */
    public static final short TICK_MS = (short)100;
    public static final short FPS = (short)10;
    private GameCanvas game;
    /**
     * Set by the game thread after its first setup, so later startApp calls and thread starts skip
     * that setup.
     */
    public static boolean started = false;
    private static Display display;
    private static RecordStore recordStore = null;
    private static Random random = new Random();

    public final void startApp() {
        if(!started) {
            TheMIDlet.display = Display.getDisplay(this);
            this.game = new GameCanvas(this);
            Canvas splash = new SplashCanvas();
            TheMIDlet.display.setCurrent(splash);
            // Asks the splash to paint before the game thread begins its setup.
            splash.repaint();
            splash.serviceRepaints();
            this.game.start();
            this.setLight(true);
        }

    }

    public final void pauseApp() {
    }

    public void exitMIDlet() {
        this.notifyDestroyed();
    }

    public final void destroyApp(boolean unconditional) {
        this.game.stopThread();
        if (unconditional) {
            configSave();
        }

    }

    /**
     * Replaces the store: deletes it when the device lists any store, reopens it empty and adds
     * one record, which takes the first record ID that configLoad reads. Layout: 16 × (UTF name,
     * int score, byte level, byte won), UTF last name, byte volume, boolean vibrate, bytes
     * language, stage and savedLevel, int savedScore, byte savedLives, int savedBonusThreshold.
     * Levels and won flags keep one byte, reading back as -128 to 127.
     */
    public static boolean configSave() {
        try {
            if(RecordStore.listRecordStores() != null) {
                RecordStore.deleteRecordStore("CfgDataCP");
            }

            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            TheMIDlet.recordStore = RecordStore.openRecordStore("CfgDataCP", true);

            for(int i = 0; i < 16; i++) {
                dataoutputstream.writeUTF(GameCanvas.cfgNames[i].toString());
                dataoutputstream.writeInt(GameCanvas.cfgScores[i]);
                dataoutputstream.writeByte(GameCanvas.cfgLevels[i]);
                dataoutputstream.writeByte(GameCanvas.cfgWon[i]);
            }

            dataoutputstream.writeUTF(GameCanvas.cfgLastName.toString());
            dataoutputstream.writeByte(GameCanvas.volume);
            dataoutputstream.writeBoolean(GameCanvas.vibrateEnabled);
            dataoutputstream.writeByte(GameCanvas.language);
            dataoutputstream.writeByte(GameCanvas.stage);
            dataoutputstream.writeByte(GameCanvas.savedLevel);
            dataoutputstream.writeInt(GameCanvas.savedScore);
            dataoutputstream.writeByte(GameCanvas.savedLives);
            dataoutputstream.writeInt(GameCanvas.savedBonusThreshold);
            dataoutputstream.close();
            byte[] data = bytearrayoutputstream.toByteArray();
            TheMIDlet.recordStore.addRecord(data, 0, data.length);
            TheMIDlet.recordStore.closeRecordStore();
            return true;
        } catch(Exception e) {
            return false;
        }
    }

    public static boolean configLoad() {
        try {
            // A false result makes init write defaults.
            if(RecordStore.listRecordStores() == null) {
                return false;
            }

            // Opening with create set to true makes an empty store if none exists; getRecord(1)
            // then throws and the catch returns false.
            TheMIDlet.recordStore = RecordStore.openRecordStore("CfgDataCP", true);
            byte[] data = TheMIDlet.recordStore.getRecord(1);
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(data);
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);

            for(int i = 0; i < 16; i++) {
                GameCanvas.cfgNames[i].setLength(0);
                GameCanvas.cfgNames[i].append(datainputstream.readUTF());
                GameCanvas.cfgScores[i] = datainputstream.readInt();
                GameCanvas.cfgLevels[i] = datainputstream.readByte();
                GameCanvas.cfgWon[i] = datainputstream.readByte();
            }

            GameCanvas.cfgLastName.setLength(0);
            GameCanvas.cfgLastName.append(datainputstream.readUTF());
            GameCanvas.volume = datainputstream.readByte();
            GameCanvas.vibrateEnabled = datainputstream.readBoolean();
            GameCanvas.language = datainputstream.readByte();
            GameCanvas.stage = datainputstream.readByte();
            GameCanvas.savedLevel = datainputstream.readByte();
            GameCanvas.savedScore = datainputstream.readInt();
            GameCanvas.savedLives = datainputstream.readByte();
            GameCanvas.savedBonusThreshold = datainputstream.readInt();
            datainputstream.close();
            TheMIDlet.recordStore.closeRecordStore();
            return true;
        } catch(Exception e) {
            try {
                TheMIDlet.recordStore.closeRecordStore();
            } catch(Exception ignored) {
            }
            return false;
        }
    }

    public static int rnd(int range) {
        // The unsigned shift drops the sign, so the result is 0 to range - 1; range must be
        // positive, as 0 throws ArithmeticException.
        return (TheMIDlet.random.nextInt() >>> 1) % range;
    }

    // Each record is a length byte followed by that many UTF-8 bytes.
    public String[] loadStringsFromFile(String resource, int skipRecords, int recordCount) {
        String[] results = new String[recordCount];
        int length = 0;
        byte[] bytes = new byte[255];
        InputStream stream = null;

        try {
            stream = this.getClass().getResourceAsStream(resource);
            // Skipped records are read into a scratch buffer; 255 bytes holds the longest length a
            // single byte can give.
            if(recordCount > 0) {
                for(int skip = 0; skip < skipRecords; ++skip) {
                    length = stream.read();
                    stream.read(bytes, 0, length);
                }
            }

            for(int record = 0; record < recordCount; ++record) {
                // At end of stream read gives -1, the array allocation throws, and loading stops
                // with the remaining entries null.
                length = stream.read();
                byte[] recordBytes = new byte[length];
                stream.read(recordBytes);
                results[record] = new String(recordBytes, "UTF-8");
            }

            stream.close();
        } catch(Exception ignored) {
            try {
                stream.close();
            } catch(Exception e) {
            }
        }

        return results;
    }

    public static void trigVibrator(int unused, int milliseconds) {
        if(!GameCanvas.vibrateEnabled) {
            return;
        }

        try {
            TheMIDlet.display.vibrate(milliseconds);
        } catch(Exception e) {
            // A failed vibrate switches vibrateEnabled off, so later calls return at once and the
            // next configSave stores it off.
            GameCanvas.vibrateEnabled = false;
        }

    }

    public void setLight(boolean level) {
    }

    // Scales each colour channel by level/16 inside the given area.
    public static void fadeImage(Image image, int level, int startY, int startX, int endX, int endY) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);

        for(int y = startY; y < endY; ++y) {
            for(int x = startX; x < endX; ++x) {
                int index = y * width + x;
                // Each channel is multiplied by level and then shifted right by 4: at level 8, 200
                // becomes 100; level 16 keeps the colour and 0 gives black. Alpha is dropped.
                int rgb = ((pixels[index] & 0xff0000) >> 16) * level >> 4 << 16
                        | ((pixels[index] & 0xff00) >> 8) * level >> 4 << 8
                        | (pixels[index] & 255) * level >> 4;
                pixels[y * width + x] = rgb;
            }
        }

        // The whole array is drawn back, so pixels outside the area are rewritten unchanged.
        image.getGraphics().drawRGB(pixels, 0, width, 0, 0, width, height, false);
    }
}
