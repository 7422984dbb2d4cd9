/*
 * Starts MicroEmulator headless once per JVM, then polls until it finds the running TheMIDlet and
 * its GameCanvas. Tests press keys by calling keyPressed and keyReleased directly, and waitFor
 * polls a condition until it holds. Private fields and methods are read and called through
 * reflection. The helpers build on each other: chooseLanguage leads to the main menu, newGame goes
 * through playIntro to waitForPlay, and quitLevel returns to menu state 100. The screen states
 * used here are 0 for play, 1 for menus, 2 for the end screens and 3 for the level intro.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;

// Runs the game in MicroEmulator's headless host, one start per JVM, and plays it as a person would.
public abstract class Host {
    /**
     * KEY_2 and KEY_6 are the character codes of '2' and '6'. The negative values are the
     * direction and soft key codes passed to the game.
     */
    public static final int KEY_2 = 50, KEY_6 = 54;
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, CLEAR = -8;
    protected static TheMIDlet midlet;
    protected static GameCanvas game;

    @BeforeClass
    public static void startHost() throws Exception {
        // Every test class runs this @BeforeClass. Once game is set, later classes reuse the
        // running emulator instead of starting it again.
        if (game != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "TheMIDlet"});
        // Polls for up to 20 s. If the MIDlet or its game field never appears, game stays null
        // afterwards.
        long end = System.currentTimeMillis() + 20000;
        while (game == null && System.currentTimeMillis() < end) {
            midlet = (TheMIDlet) org.microemu.MIDletBridge.getCurrentMIDlet();
            if (midlet != null) {
                game = (GameCanvas) get(midlet, "game");
            }
            Thread.sleep(50);
        }
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    protected static void waitFor(String what, Check check) throws Exception {
        // Checks every 20 ms for up to 30 s. An exception thrown by the check propagates at once,
        // so a check that reads fields of a null screen fails instead of waiting.
        long end = System.currentTimeMillis() + 30000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    // Held long enough for the game's 100 ms poll to see it once.
    protected static void press(int key) throws Exception {
        game.keyPressed(key);
        Thread.sleep(200);
        game.keyReleased(key);
        Thread.sleep(150);
    }

    protected static Object get(Object target, String name) throws Exception {
        Field field = field(target.getClass(), name);
        return field.get(target);
    }

    protected static void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    protected static Object call(Object target, String name, Object[] args) throws Exception {
        // Takes the first declared method whose name and argument count match, without looking at
        // parameter types. Boxed arguments are unboxed by invoke for primitive parameters.
        Method[] methods = target.getClass().getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
                methods[i].setAccessible(true);
                return methods[i].invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Looks only at fields declared on the object's own class, not on its superclasses.
     * setAccessible opens private fields.
     */
    private static Field field(Class type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    protected static MenuScreen title() throws Exception {
        return (MenuScreen) get(game, "menuScreen");
    }

    protected static LevelScreen level() throws Exception {
        return (LevelScreen) get(game, "levelScreen");
    }

    protected static NameEntryScreen entry() throws Exception {
        return (NameEntryScreen) get(game, "nameEntryScreen");
    }

    protected static int menuState() throws Exception {
        MenuScreen title = title();
        return title == null ? -1 : ((Byte) get(title, "state")).intValue();
    }

    protected static void waitForMenu(final int state) throws Exception {
        // The menu counts as ready when the menu screen shows, its state matches and no command is
        // pending. It then waits 300 ms more before keys are sent.
        waitFor("menu state " + state, () -> game.screenState == 1 && menuState() == state && game.pendingCommand == -1);
        Thread.sleep(300);
    }

    protected static void chooseLanguage(int language) throws Exception {
        // State 112 is the language menu the game opens on, and each DOWN moves to the next
        // language.
        waitForMenu(112);
        for (int i = 0; i < language; i++) {
            press(DOWN);
        }
        press(FIRE);
        waitForMenu(100);
    }

    // From the main menu: New game (the first row unless Continue stands above it), through the intro.
    protected static void newGame() throws Exception {
        // A saved game adds Continue above New game, so one DOWN is needed to reach New game.
        if (GameCanvas.savedLevel != -1) {
            press(DOWN);
        }
        press(FIRE);
        playIntro();
    }

    protected static void playIntro() throws Exception {
        waitFor("the level intro", () -> game.screenState == 3);
        // Presses FIRE until the intro leaves state 3, so the number of intro pages does not
        // matter.
        while (game.screenState == 3) {
            press(FIRE);
        }
        waitForPlay();
    }

    // The start popup is gone and the player stands still on a cube.
    protected static void waitForPlay() throws Exception {
        // Ready for input means screen 0, no popup (-1), no hop animating (frameNo -1) and
        // stateTimer at 0.
        waitFor("play", () -> game.screenState == 0 && ((Byte) get(level(), "popupState")).intValue() == -1
                && level().player.frameNo == -1 && ((Short) get(level(), "stateTimer")).intValue() == 0);
    }

    protected static void hop(int key) throws Exception {
        press(key);
        waitForPlay();
    }

    protected static void quitLevel() throws Exception {
        press(SOFT_LEFT);
        // SOFT_LEFT pauses, and SOFT_RIGHT in the pause goes back to the main menu.
        press(SOFT_RIGHT);
        waitForMenu(100);
    }

    protected static int score() throws Exception {
        return ((Integer) get(level(), "score")).intValue();
    }

    protected static int lives() throws Exception {
        return ((Byte) get(level(), "lives")).intValue();
    }

    // Every cube done but the one at col, row, which needs one more hop.
    protected static void clearAllButOneCube(int col, int row) throws Exception {
        // With no enemy layers, nothing can end the level before the last hop.
        EnemyManager.layerCount = 0;
        LevelScreen level = level();
        for (int c = 0; c < 5; c++) {
            for (int r = 0; r < 6; r++) {
                // Cells holding 16 are skipped, and every other cell gets the level number. The
                // chosen cell gets one less, and remainingTargets 1 matches it. For example, on
                // level 2 the cubes become 2 and the one at 4,4 becomes 1.
                if (level.grid[c][r][0] != 16) {
                    level.grid[c][r][0] = GameCanvas.level;
                }
            }
        }
        level.grid[col][row][0] = (short) (GameCanvas.level - 1);
        level.remainingTargets = 1;
    }
}
