/*
 * Runs the game on its own thread at a fixed tick and sends each tick's update, each paint and key
 * input to the screen picked by screenState: 0 level play, 1 menu, 2 name entry, 3 the level's
 * intro. A screen asks to leave by setting pendingCommand; after that frame is painted, run saves
 * settings or reloads strings if flagged, builds the next screen and nulls the field of any screen
 * it leaves. Key handlers only record the latest key. Static fields hold the settings, score table
 * and saved game that TheMIDlet stores and loads.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private TheMIDlet midlet;
    private boolean running;
    private boolean paused;
    public short frameMs;
    private long lastTick;
    public short renderMs;
    public long startTime;
    public byte screenState;
    /**
     * Set just before each tick's repaint and cleared after a screen switch, so paint draws
     * nothing between a switch and the next update.
     */
    private boolean painted;
    public boolean redrawAll;
    /**
     * Shows strings[43] on the switch fill for one paint, then clears itself.
     */
    public boolean pleaseWait;
    /**
     * saveRequested and reloadRequested are acted on only while a command is pending.
     */
    public boolean saveRequested;
    public boolean reloadRequested;
    /**
     * -1 means none; the meaning of other values depends on screenState, as the switch in run
     * shows.
     */
    public byte pendingCommand;
    public int lastKey;
    public int keyDown;
    public int gameAction;
    public static SoundPlayer sound;
    public BitmapFont font;
    private Image fontImage;
    private LevelScreen levelScreen;
    private MenuScreen menuScreen;
    private NameEntryScreen nameEntryScreen;
    public static byte language;
    public static byte volume;
    public static boolean vibrateEnabled;
    public static byte level;
    public static byte stage;
    public static byte savedLevel;
    public static int savedScore;
    public static byte savedLives;
    public static int savedBonusThreshold;
    public static int[] cfgScores=new int[16];
    public static int[] cfgLevels=new int[16];
    public static int[] cfgWon=new int[16];
    public static StringBuffer[] cfgNames=new StringBuffer[16];
    public static StringBuffer cfgLastName=new StringBuffer();
    /**
     * Rows 0-15 seed the score table; row 16 only supplies the default last name.
     */
    public static final String[][] defaultTable={{"ENIAC","150000","00","0"},{"ORIC","130000","00","0"},
    {"BBC-B","110000","00","0"},{"CBM64","100000","00","0"},{"ZX81","090000","00","0"},
    {"AMSTR","080000","00","0"},{"ATARI","070000","00","0"},{"DRA32","060000","00","0"},
    {"M.S.X","050000","00","0"},{"ACORN","040000","00","0"},{"VIC20","030000","00","0"},
    {"J.ACE","025000","00","0"},{"ADAM","020000","00","0"},{"AQUAR","015000","00","0"},
    {"LYNX","010000","00","0"},{"TANDY","005000","00","0"},{".....","000000","00","0"}};
    public static int finalScore=0;
    public static boolean gameWon;
    public static boolean extraWaves;
    /**
     * Loop counter in init and language file number in loadStrings.
     */
    private int languageIndex;
    public String[] strings;
    public static byte optionCount=5;

    public GameCanvas(TheMIDlet midlet) {
        this.midlet = midlet;
        this.setFullScreenMode(true);
    }

    /**
     * Runs once on the game thread. The name buffers must exist before configLoad or loadDefaults
     * append into them. If no settings load, defaults are written at once so the next start finds
     * a record. An exception skips the remaining setup steps, but the menu is still created in
     * mode 0.
     */
    public final void init() {
        GameCanvas.sound = new SoundPlayer(10, 200, this);
        try {
            cfgLastName=new StringBuffer();
            languageIndex = 0;
            while(languageIndex<16) {
                cfgNames[languageIndex]=new StringBuffer();
                languageIndex++;
            }
            this.loadFont();
            if(!TheMIDlet.configLoad()) {
                GameCanvas.resetConfig();
                TheMIDlet.configSave();
            }
            GameCanvas.applySound();
            this.loadStrings();
            this.resetStage();
        } catch(Exception e) {
        }

        this.menuScreen = new MenuScreen(this, 0);
        this.screenState = 1;
        this.menuScreen.setMode(0);
        this.pendingCommand = -1;
        this.painted = false;
        this.redrawAll = false;
    }

    public final void start() {
        this.startThread();
        this.paused = false;
    }

    public final synchronized void startThread() {
        this.running = true;
        (new Thread(this)).start();
    }

    /**
     * Only clears the flag; the loop ends after its current tick.
     */
    public final void stopThread() {
        this.running = false;
    }

    public final void run() {
        // First start only: initialise, then replace the splash with this canvas; later starts
        // just resume the loop.
        if(!TheMIDlet.started) {
            this.init();
            Display.getDisplay(this.midlet).setCurrent(this);
        }

        TheMIDlet.started = true;
        this.lastTick = System.currentTimeMillis();

        while(this.running) {
            // Sleeps for what is left of TICK_MS: 30 ms of work sleeps 70 ms, and a tick over 100
            // ms does not sleep. lastTick is taken after the sleep, so frameMs measures only the
            // work time.
            this.frameMs = (short) (System.currentTimeMillis() - this.lastTick);
            if(this.frameMs < TheMIDlet.TICK_MS) {
                try {
                    Thread.sleep(TheMIDlet.TICK_MS - this.frameMs);
                } catch(Exception e) {
                }
            }
            this.lastTick = System.currentTimeMillis();

            switch(this.screenState) {
                case 0:
                    this.levelScreen.update();
                    break;
                case 1:
                    this.menuScreen.update();
                    break;
                case 2:
                    this.nameEntryScreen.update();
                    break;
                case 3:
                    this.levelScreen.updateIntro();
                    break;
            }
            // serviceRepaints waits for paint, so the switch below cannot change screens while
            // this frame draws.
            this.painted = true;
            this.repaint();
            this.serviceRepaints();

            // A pending command switches between screens.
            if(this.pendingCommand != -1) {
                if(this.saveRequested) {
                    TheMIDlet.configSave();
                    GameCanvas.applySound();
                    this.saveRequested = false;
                }

                if(this.reloadRequested) {
                    this.loadStrings();
                    this.reloadRequested = false;
                }

                switch(this.screenState) {
                    case 0:
                        // From play, 2 goes to the next level's intro, or becomes 1 when
                        // advanceLevel returns false.
                        if(this.pendingCommand == 2) {
                            if(this.levelScreen.advanceLevel()) {
                                this.screenState = 3;
                            } else {
                                this.pendingCommand = 1;
                            }
                        }

                        // 0 opens the menu in mode 1 and 1 opens name entry, each after syncStatus
                        // and before the level is dropped.
                        if(this.pendingCommand < 2) {
                            this.levelScreen.syncStatus();
                            if(this.pendingCommand == 0) {
                                this.menuScreen = new MenuScreen(this, 1);
                                this.menuScreen.setMode(1);
                                this.screenState = 1;
                            }
                            if(this.pendingCommand == 1) {
                                this.nameEntryScreen = new NameEntryScreen(this);
                                this.nameEntryScreen.init();
                                this.screenState = 2;
                            }
                            this.levelScreen = null;
                        }
                        break;
                    case 1:
                        // In the menu, 10 resets it to mode 0; 0 and 1 start play through
                        // resetLevel with that value and then an intro; 2 exits the application.
                        if(this.pendingCommand == 10) {
                            this.menuScreen.setMode(0);
                            break;
                        }

                        if(this.pendingCommand == 0 || this.pendingCommand == 1) {
                            this.menuScreen = null;
                            this.levelScreen = new LevelScreen(this);
                            this.levelScreen.resetLevel(this.pendingCommand);
                            this.levelScreen.advanceLevel();
                            this.screenState = 3;
                        }
                        if(this.pendingCommand == 2) {
                            this.menuScreen = null;
                            this.midlet.exitMIDlet();
                            this.running = false;
                        }
                        break;
                    case 2:
                        // Name entry returns to the menu in mode 1 whatever the command.
                        this.nameEntryScreen = null;
                        this.menuScreen = new MenuScreen(this, 1);
                        this.menuScreen.setMode(1);
                        this.screenState = 1;
                        break;
                    case 3:
                        // Leaving the intro keeps the same LevelScreen and starts its level.
                        this.levelScreen.dispose();
                        this.levelScreen.startNewLevel();
                        this.screenState = 0;
                }

                this.pendingCommand = -1;
                // Clearing keyDown stops a key held over the switch from acting on the new screen;
                // resetting lastTick keeps the switch time out of the next tick's sleep
                // calculation.
                this.keyDown = 0;
                this.painted = false;
                System.gc();
                this.lastTick = System.currentTimeMillis();
            }

            Thread.yield();
            GameCanvas.sound.update(GameCanvas.volume);
        }
    }

    /**
     * While a command is pending, this frame shows a dark blue fill, plus the wait message if
     * asked, instead of the screen.
     */
    public final void paint(Graphics target) {
        if(this.painted) {
            if(this.pendingCommand != -1) {
                target.setColor(0, 0, 128);
                target.fillRect(0, 0, TheMIDlet.SCREENWIDTH, TheMIDlet.SCREENHEIGHT);
                if(this.pleaseWait) {
                    this.font.drawCentered(this.strings[43], -1, (TheMIDlet.SCREENHEIGHT - this.font.lineHeight) / 2, target);
                    this.pleaseWait = false;
                    return;
                }
            } else {
                switch(this.screenState) {
                    case 0:
                        this.levelScreen.render(target);
                        return;
                    case 1:
                        this.menuScreen.render(target);
                        break;
                    case 2:
                        this.nameEntryScreen.render(target);
                        break;
                    case 3:
                        this.levelScreen.renderIntro(target);
                }
            }
        }

    }

    /**
     * Keeps only the latest key; a second press overwrites the first.
     */
    public final void keyPressed(int keyCode) {
        this.lastKey = keyCode;
        this.gameAction = this.getGameAction(keyCode);
        // Soft keys carry no game action.
        if(this.lastKey == TheMIDlet.SOFTKEY_LEFT || this.lastKey == TheMIDlet.SOFTKEY_RIGHT) {
            this.gameAction = 0;
        }
        this.keyDown = 1;
    }

    /**
     * Any release clears all three values, even while another key is still down.
     */
    public final void keyReleased(int keyCode) {
        this.keyDown = 0;
        this.lastKey = 0;
        this.gameAction = 0;
    }

    /**
     * paused is cleared only by start, so after one hide every later showNotify requests a full
     * redraw.
     */
    public final void hideNotify() {
        this.paused = true;
        if(this.screenState == 0) {
            this.levelScreen.paused = true;
        }
    }

    public final void showNotify() {
        if(this.paused) {
            this.redrawAll = true;
            if(this.screenState == 0) {
                this.levelScreen.paused = true;
                this.levelScreen.keyCooldown = 0;
            }
        }
    }

    /**
     * Builds the font once; later calls keep the existing one.
     */
    public final void loadFont() {
        try {
            if(this.font == null) {
                this.font = new BitmapFont();
                this.fontImage = Image.createImage("/fnice.png");
                this.font.load(this.fontImage, "/fnice.bin");
            }
        } catch(Exception e) {
        }

    }

    /**
     * Each non-null label is centred with spacing -1 in a 60 px box; the boxes end at the screen's
     * bottom and, for the right one, at its right edge (68 + 60 = 128, 142 + 18 = 160). The clip
     * is reset first so the fills are not cut by an earlier clip.
     */
    public final void drawSoftKeys(String leftLabel, String rightLabel, Graphics target) {
        target.setClip(0, 0, TheMIDlet.SCREENWIDTH, TheMIDlet.SCREENHEIGHT);
        target.setColor(8588);
        if(leftLabel != null) {
            target.fillRect(0, 142, 60, 18);
            this.font.drawText(leftLabel, -1, 0 + this.font.centerOffset(leftLabel, 60, -1), 144, target);
        }
        if(rightLabel != null) {
            target.fillRect(68, 142, 60, 18);
            this.font.drawText(rightLabel, -1, 68 + this.font.centerOffset(rightLabel, 60, -1), 144, target);
        }
    }

    /**
     * language -1 makes loadStrings use file 0; the saved game is cleared to -1 in each field.
     */
    public static final void resetConfig() {
        GameCanvas.loadDefaults();
        GameCanvas.volume = 7;
        GameCanvas.vibrateEnabled = true;
        GameCanvas.language = -1;
        GameCanvas.stage = 0;
        GameCanvas.clearSavedGame();
    }

    /**
     * Scores parse from zero-padded text, so "090000" becomes 90000.
     */
    public static final void loadDefaults() {
        byte i;

        for(i = 0; i < 16; ++i) {
            GameCanvas.cfgNames[i].setLength(0);
            GameCanvas.cfgNames[i].append(GameCanvas.defaultTable[i][0]);
            GameCanvas.cfgScores[i] = Integer.parseInt(GameCanvas.defaultTable[i][1]);
            GameCanvas.cfgLevels[i] = Integer.parseInt(GameCanvas.defaultTable[i][2]);
            GameCanvas.cfgWon[i] = Integer.parseInt(GameCanvas.defaultTable[i][3]);
        }
        GameCanvas.cfgLastName.setLength(0);
        GameCanvas.cfgLastName.append(GameCanvas.defaultTable[16][0]);
    }

    public static final void clearSavedGame() {
        GameCanvas.savedLevel = -1;
        GameCanvas.savedScore = -1;
        GameCanvas.savedLives = -1;
        GameCanvas.savedBonusThreshold = -1;
    }

    private static void applySound() {
        GameCanvas.sound.setVolume(GameCanvas.volume);
    }

    /**
     * Loads 130 strings from l<N>.bin, N being the language or 0 while it is unset (-1); language
     * 2 gives l2.bin.
     */
    public final void loadStrings() {
        if(GameCanvas.language == -1) {
            this.languageIndex = 0;
        } else {
            this.languageIndex = GameCanvas.language;
        }

        this.strings = this.midlet.loadStringsFromFile("l" + this.languageIndex + ".bin", 0, 130);
    }

    private void resetStage() {
        GameCanvas.stage = 0;
    }
}
