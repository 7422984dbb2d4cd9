/*
 * Drives the front-end screens: an intro animation, then the menus, in a 128x160 screen space. The
 * constructor loads the images and font and builds a darkened copy of the background for the menu
 * box. setMode picks the starting screen and must run before update and render. update advances a
 * state machine once per tick: states below 100 play the logo, a background wipe and the title
 * drop, and states from 100 up read keys from the shared GameCanvas. render draws whatever the
 * state and the clip flags ask for, then clears those flags. buildRows, setSelection and setBox
 * fill the row texts and the box geometry (x, y, w, h) that render and drawRows read.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {

    /**
     * Shared game canvas: supplies key state, strings and font, and receives the pending commands
     * and save or reload requests set here.
     */
    private GameCanvas canvas;

    /**
     * Values below 100 are intro animation steps; 100 and above are menu screens, handled both in
     * update and in render.
     */
    private byte state;
    /**
     * Counts update ticks inside an intro state; it is reset whenever a timed step completes.
     */
    private short frameCount;
    /**
     * Number of coming update calls to skip. Input handlers set it to 2 so one key press is not
     * acted on again in the next frames.
     */
    private int frameDelay;
    /**
     * Entries 0 to 2 are loaded from resources. Entry 3 is built in the constructor as a darkened
     * copy of entry 2 with the title area of entry 1 laid over it.
     */
    private Image[] img = new Image[4];
    /**
     * Frame table passed to Sprite.setFrame; the sprites here use indices 0, 1 and 2 of it.
     */
    private short[] spriteAnim = {0, 1, 0, 0, 1, 1, 0, 0, 2, 1, 0, 0};
    /**
     * Entries 2 and 3 (62 by 43) also size the clip used when the title is copied into img[3].
     */
    private short[] spriteFrames = {0, 0, 62, 43, 62, 0, 8, 12, 70, 0, 8, 12}; // x,y,width,height
    private Sprite titleSprite;
    private Sprite itemCursor;
    /**
     * Cursor row inside the visible window, from 0 to items - 1; the selected row in itemText is
     * choice + vOffset.
     */
    private byte choice;
    /**
     * Index in itemText of the first visible row; greater than 0 only when there are more than 5
     * rows.
     */
    private byte vOffset;
    private byte selectedItem; // choice + vOffset when an item is confirmed
    public BitmapFont font;
    private Image fontImg;
    /**
     * Row texts built by buildRows for the current list screen.
     */
    private StringBuffer itemText[];
    /**
     * Number of rows actually built: rowCount, or one fewer for the main menu when savedLevel is
     * -1.
     */
    private int itemCount;
    /**
     * Screen rows below the background image's height. The wipe fills these with a flat colour
     * because the image does not cover them.
     */
    private byte fadeSpan;
    /**
     * Progress of the background wipe, counting from 0 up to 160 in steps of 2.
     */
    private short vPos;
    /**
     * Set whenever the menu needs to be drawn again. render draws nothing in menu states while
     * this and canvas.redrawAll are both false.
     */
    private boolean clip;
    /**
     * Sub-page index: the table page or reset step in state 110, and the text page in state 111.
     */
    private byte subChoice;
    /**
     * Menu box rectangle, kept by setBox. buildRows also reuses x as scratch space while measuring
     * row widths.
     */
    private short x;
    private short y;
    private short w;
    private short h;
    /**
     * Index of the last text page shown in state 111.
     */
    private byte lastPage;
    /**
     * Listed in the order of GameCanvas.language values; a selected row index is stored straight
     * into that field.
     */
    private final String[] languages = { "Engl|i.sh", "Deutsch", "Ital|i.ano", "Espa~ol"};
    /**
     * Counter shared by several loops and by the constructor.
     */
    private int loopIndex;
    /**
     * Scratch value: the first table entry or text line in render, and the bottom edge of the box
     * in buildRows.
     */
    private int cursorIndex;
    /**
     * Visible rows, capped at 5.
     */
    private int items;
    /**
     * When set, render limits the background redraw to the top 142 pixel rows and skips the
     * soft-key labels, so the soft-key bar is left as it was. It is set by moves that keep the
     * same labels and cleared after each render.
     */
    private boolean clipEnabled;
    /**
     * Keeps the intro sound from playing more than once per setMode call.
     */
    private boolean soundPlayed;
    /**
     * Drawn centred on the credits screen, one entry per value in creditLineHeights.
     */
    private final String creditsText[] = { "Canny Punky 1.01.01", "copyr|i.ght 2006 by", "Acme Soft Co", "(ACME - Per|u')", "www.acme.example", "|i.nfo@acme.example" };
    /**
     * Gaps added before each credit line, so the baselines fall at 28, 46, 60, 74, 92 and 106.
     */
    private final short[] creditLineHeights = { 28, 18, 14, 14, 18, 14 };

    /**
     * The state argument is the first image index to load, so 0 loads m0, m1 and m2; any lower
     * entries stay unloaded. Exceptions in the block are caught, so sprite setup below still runs.
     */
    public MenuScreen(GameCanvas game, int state) {
        canvas = game;

        try {
            loopIndex = state;
            while (loopIndex < 3) 
            {
                img[loopIndex] = Image.createImage("/m" + loopIndex + ".png");
                loopIndex++;
            }
            // The panel image starts as a copy of the background. The first 62x43 of img[1] is
            // drawn at (2,2), which is where the title sprite sits. The whole image is then
            // darkened, so the menu box shows a dimmed copy of the screen behind it.
            img[3] = Image.createImage(img[2].getWidth(), img[2].getHeight());
            Graphics g = img[3].getGraphics();
            g.drawImage(img[2], 0, 0, 20);
            g.setClip(0, 0, spriteFrames[2], spriteFrames[3]);
            g.drawImage(img[1], 2, 2, 20);
            TheMIDlet.fadeImage(img[3], TheMIDlet.DARK_LEVEL, 0, 0, img[3].getWidth(), img[3].getHeight());
            // For example, a background 140 pixels tall gives 20, and the wipe fills rows 140 to
            // 159.
            fadeSpan = (byte) (160 - img[2].getHeight());
            font = new BitmapFont();
            fontImg = Image.createImage("/ftiny.png");
            font.load(fontImg, "/ftiny.bin");
        } catch (Exception exception) {
        }
        // The title sprite sits at (2,2), matching the copy baked into img[3]. The cursor sprite
        // shares the same images and frame data.
        titleSprite = new Sprite(img, (short) 2);
        titleSprite.setData(1, spriteFrames);
        titleSprite.setFrame(0, spriteAnim);
        titleSprite.x = 2;
        titleSprite.y = 2;
        itemCursor = new Sprite(img, (short) 2);
        itemCursor.setData(1, spriteFrames);
        itemCursor.setFrame(2, spriteAnim);
    }

    /**
     * Mode 0 starts at the logo, mode 1 at the title drop, and mode 2 opens the main menu. When no
     * language has been chosen yet (-1), the language list replaces all three. The selection is
     * reset after the switch, so whatever screen opens starts on its first row.
     */
    public final void setMode(int mode) {
        frameCount = 0;
        frameDelay = 0;
        soundPlayed = false;
        switch (mode) {
            case 0: // splash screen
                state = 0;
                vPos = 0;
                // Places the title just above the top edge; state 2 then moves it down by 6 per
                // tick.
                titleSprite.y = -titleSprite.getFrameHeight();
                break;
            case 1: // title animation without the logo
                state = 2;
                titleSprite.y = -titleSprite.getFrameHeight();
                break;
            case 2: // main menu
                showMainMenu();
                titleSprite.y = 2;
                break;
        }
        if (GameCanvas.language == -1) {
            state = 112;
            buildRows(languages, 0, languages.length, 0);
        }
        choice = 0;
        subChoice = 0;
        vOffset = 0;
        clip = true;
        clipEnabled = false;
    }

    /**
     * Text pages start at string 90, ten lines each. A strings array of 130 entries gives (130 -
     * 90) / 10 - 1 = 3, so pages 0 to 3. The main menu rows are strings 15 to 18.
     */
    public final void showMainMenu() {
        state = 100;
        lastPage = (byte) ((canvas.strings.length - 90) / 10 - 1);
        buildRows(canvas.strings, 15, 4, 0);
        frameDelay = 2;
    }

    /**
     * Runs once per tick. It first uses up frameDelay, then advances the intro timers, or reads
     * input for the menu state when canvas.keyDown is 1. FIRE is mostly turned into a soft-key
     * press, so one code path handles both.
     */
    public final void update() {
        if (frameDelay > 0) {
            frameDelay--;
            return;
        }
        if (state < 100) {
            switch (state) {
                // The logo shows for 60 ticks; the sound starts halfway through.
                case 0:
                    frameCount++;
                    if (frameCount >= 60) {
                        frameCount = 0;
                        state++;
                    }
                    if (frameCount >= 30 && !soundPlayed) {
                        GameCanvas.sound.play(5);
                        soundPlayed = true;
                    }
                    break;
                case 1:
                    // Takes 80 ticks to reach 160.
                    vPos += 2;
                    if (vPos >= 160) {
                        frameCount = 0;
                        state++;
                    }
                    break;
                case 2:
                    frameCount++;
                    if (frameCount >= 5) {
                        // After mode 0 the flag is already set by the logo step, so the title drop
                        // plays the sound only when starting from mode 1.
                        if (!soundPlayed) {
                            GameCanvas.sound.play(5);
                            soundPlayed = true;
                        }
                        titleSprite.y += 6;
                        if (titleSprite.y >= 2) {
                            titleSprite.y = 2;
                            frameCount = 0;
                            state++;
                        }
                    }
                    break;
                case 3:
                    frameCount++;
                    if (frameCount >= 3) {
                        // renderMs comes from the last intro render; a quick draw of under 10 ms
                        // turns on GameCanvas.extraWaves.
                        if (canvas.renderMs < 10) {
                            GameCanvas.extraWaves = true;
                        }
                        showMainMenu();
                    }
                    break;
            }
        }
        if (state >= 100 && canvas.keyDown == 1) {
            switch (state) {
                case 100:
                    switch (canvas.gameAction) {
                        // At cursor row 1 with rows hidden above, the list scrolls instead, so the
                        // cursor keeps one row of margin above it while more rows exist.
                        case Canvas.UP:
                            if (choice == 1 && vOffset > 0) {
                                vOffset--;
                                clip = true;
                                clipEnabled = true;
                                break;
                            }
                            if (choice > 0) {
                                choice--;
                                clip = true;
                                clipEnabled = true;
                            }
                            break;
                        case Canvas.DOWN:
                            // Mirror of UP: at the second-to-last visible row with rows hidden
                            // below, the list scrolls. For example, with 6 rows and 5 visible, the
                            // first DOWN at row 3 sets vOffset to 1.
                            if (choice == items - 2 && vOffset < itemText.length - items) {
                                vOffset++;
                                clip = true;
                                clipEnabled = true;
                                break;
                            }
                            if (choice < items - 1) {
                                choice++;
                                clip = true;
                                clipEnabled = true;
                            }
                            break;
                        case Canvas.FIRE:
                            canvas.lastKey = TheMIDlet.SOFTKEY_LEFT;
                            break;
                    }
                    // Right soft key opens the options list built from string 20.
                    if (canvas.lastKey == TheMIDlet.SOFTKEY_RIGHT) {
                        state = 101;
                        clip = true;
                        buildRows(canvas.strings, 20, GameCanvas.optionCount, 0);
                        canvas.keyReleased(0);
                    }
                    if (canvas.lastKey == TheMIDlet.SOFTKEY_LEFT) {
                        clip = true;
                        // When savedLevel is -1, row 0 is omitted from the list, so 1 is added to
                        // keep each action tied to a fixed index from 0 to 3.
                        selectedItem = (byte) (choice + vOffset);
                        if (GameCanvas.savedLevel == -1) {
                            selectedItem++;
                        }
                        switch (selectedItem) {
                            case 0:
                                // Commands 0 and 1 are handed to the canvas through
                                // pendingCommand, with pleaseWait set.
                                canvas.pendingCommand = 0;
                                canvas.pleaseWait = true;

                                break;
                            case 1:
                                canvas.pendingCommand = 1;
                                canvas.pleaseWait = true;

                                break;
                            case 2:
                                state = 110;
                                setBox(120, 14, 120);
                                break;
                            case 3:
                                state = 105;
                                // Box of one text line plus 20, centred vertically. A lineHeight
                                // of 10 gives height 30 at y = 65.
                                setBox(102, (160 - (canvas.font.lineHeight + 20)) / 2, canvas.font.lineHeight + 20);
                                break;
                        }
                        canvas.keyReleased(0);
                    }
                    // Any change ends the tick: the table page resets and the next two ticks are
                    // skipped.
                    if (clip) {
                        subChoice = 0;
                        frameDelay = 2;
                        return;
                    }
                    break;

                case 101:
                    switch (canvas.gameAction) {
                        case Canvas.UP:
                            if (choice == 1 && vOffset > 0) {
                                vOffset--;
                                clip = true;
                                clipEnabled = true;
                                break;
                            }
                            if (choice > 0) {
                                choice--;
                                clip = true;
                                clipEnabled = true;
                            }
                            break;
                        case Canvas.LEFT:
                            // Only row 1 (volume) reacts to LEFT and RIGHT, within 0 to 10. Rows
                            // are rebuilt with selection 1 so the cursor stays on the volume row,
                            // and a save is requested.
                            if (choice + vOffset == 1 && GameCanvas.volume > 0) {
                                GameCanvas.volume--;
                                buildRows(canvas.strings, 20, GameCanvas.optionCount, 1);
                                canvas.saveRequested = true;
                                clip = true;
                                clipEnabled = true;
                            }
                            break;
                        case Canvas.RIGHT:
                            if (choice + vOffset == 1 && GameCanvas.volume < 10) {
                                GameCanvas.volume++;
                                buildRows(canvas.strings, 20, GameCanvas.optionCount, 1);
                                canvas.saveRequested = true;
                                clip = true;
                                clipEnabled = true;
                            }
                            break;
                        case Canvas.DOWN:
                            if (choice == items - 2 && vOffset < itemText.length - items) {
                                vOffset++;
                                clip = true;
                                clipEnabled = true;
                                break;
                            }
                            if (choice < items - 1) {
                                choice++;
                                clip = true;
                                clipEnabled = true;
                            }
                            break;
                        case Canvas.FIRE:
                            canvas.lastKey = TheMIDlet.SOFTKEY_LEFT;
                            break;
                    }
                    if (canvas.lastKey == TheMIDlet.SOFTKEY_RIGHT) {
                        state = 100;
                        clip = true;
                        buildRows(canvas.strings, 15, 4, 0);
                        canvas.keyReleased(0);
                    }
                    if (canvas.lastKey == TheMIDlet.SOFTKEY_LEFT) {
                        clip = true;
                        selectedItem = (byte) (choice + vOffset);
                        switch (selectedItem) {
                            // Height fits ten text lines plus 3. A lineHeight of 11 gives 113.
                            case 0: // text pages
                                state = 111;
                                setBox(118, 5, font.lineHeight * 10 + 1 + 2); 
                                break;
                            case 2: // vibrate
                                GameCanvas.vibrateEnabled = !GameCanvas.vibrateEnabled;
                                buildRows(canvas.strings, 20, GameCanvas.optionCount, 2);
                                canvas.saveRequested = true;
                                // Clearing keyDown stops the held key from acting again on later
                                // ticks.
                                canvas.keyDown = 0;
                                break;
                            case 3: // language
                                state = 112;
                                buildRows(languages, 0, languages.length, GameCanvas.language);
                                canvas.keyDown = 0;
                                break;
                            case 4: // credits
                                state = 113;
                                setBox(108, 22, 104);
                                break;
                        }
                        canvas.keyReleased(0);
                    }
                    if (clip) {
                        subChoice = 0;
                        frameDelay = 2;
                        return;
                    }
                    break;
                case 105:
                    if (canvas.lastKey == TheMIDlet.SOFTKEY_LEFT) {
                        state = 100;
                        // Returns to the main menu with row 3 selected. setSelection moves it up
                        // by one when the first row is absent.
                        buildRows(canvas.strings, 15, 4, 3);
                        frameDelay = 2;
                        clip = true;
                        clipEnabled = false;
                        canvas.keyReleased(0);
                    }
                    if (canvas.lastKey == TheMIDlet.SOFTKEY_RIGHT) {
                        // The right soft key requests a save and sets command 2 for the canvas,
                        // and the state is left unchanged.
                        canvas.saveRequested = true;
                        canvas.pendingCommand = 2;
                        canvas.keyReleased(0);
                        return;
                    }

                    break;
                case 110:
                    // subChoice 0 and 1 are the two table pages; 2 is the reset confirmation. FIRE
                    // acts as the left key on the confirmation and as the right key on the pages.
                    if (canvas.gameAction == Canvas.FIRE) {
                        if (subChoice == 2) {
                            canvas.lastKey = TheMIDlet.SOFTKEY_LEFT;
                        } else {
                            canvas.lastKey = TheMIDlet.SOFTKEY_RIGHT;
                        }
                    }
                    if (canvas.lastKey == TheMIDlet.SOFTKEY_LEFT) {
                        // Left goes from page 1 to the confirmation box and from the confirmation
                        // back to page 1. It does nothing on page 0 except redraw.
                        if (subChoice == 1) {
                            subChoice = 2;
                            setBox(120, (160 - (canvas.font.lineHeight + 20)) / 2, canvas.font.lineHeight + 20);
                        } else if (subChoice == 2) {
                            subChoice = 1;
                            setBox(120, 14, 120);
                        }
                        clip = true;
                        frameDelay = 2;
                    }
                    if (canvas.lastKey == TheMIDlet.SOFTKEY_RIGHT) {
                        // Right steps through page 0 to page 1 and then back to the main menu. On
                        // the confirmation it restores defaults, saves and returns to page 0.
                        if (subChoice == 0) {
                            subChoice = 1;
                        } else if (subChoice == 1) {
                            state = 100;
                            buildRows(canvas.strings, 15, 4, 2);
                        } else if (subChoice == 2) {
                            GameCanvas.loadDefaults();
                            canvas.saveRequested = true;
                            subChoice = 0;
                            setBox(120, 14, 120);
                        }
                        clip = true;
                        frameDelay = 2;
                    }
                    if (canvas.lastKey == TheMIDlet.SOFTKEY_LEFT || canvas.lastKey == TheMIDlet.SOFTKEY_RIGHT) {
                        canvas.keyReleased(0);
                        return;
                    }
                    break;
                case 111:
                    if (canvas.gameAction == Canvas.FIRE) {
                        canvas.lastKey = TheMIDlet.SOFTKEY_LEFT;
                    }
                    // The last-page check runs before the increment, so the press that reaches the
                    // last page stays on it, and only the next press leaves.
                    if (canvas.lastKey == TheMIDlet.SOFTKEY_LEFT) {
                        if (subChoice == lastPage) {
                            state = 101;
                            buildRows(canvas.strings, 20, GameCanvas.optionCount, 0);
                        }
                        if (subChoice < lastPage) {
                            subChoice++;
                            if (subChoice == lastPage) {
                                // Soft-key labels differ on the last page, so clipEnabled is
                                // cleared and render redraws them.
                                clipEnabled = false;
                            } else {
                                clipEnabled = true;
                            }
                        }
                        clip = true;
                        frameDelay = 2;
                    }
                    if (canvas.lastKey == TheMIDlet.SOFTKEY_RIGHT) {
                        if (subChoice == 0) {
                            state = 101;
                            buildRows(canvas.strings, 20, GameCanvas.optionCount, 0);
                        }
                        if (subChoice > 0) {
                            // Leaving the last page changes the labels back, so they must be
                            // redrawn.
                            if (subChoice == lastPage) {
                                clipEnabled = false;
                            } else {
                                clipEnabled = true;
                            }
                            subChoice--;
                        }
                        clip = true;
                        frameDelay = 2;
                    }
                    if (canvas.lastKey == TheMIDlet.SOFTKEY_LEFT || canvas.lastKey == TheMIDlet.SOFTKEY_RIGHT) {
                        canvas.keyReleased(0);
                        return;
                    }
                    break;
                case 112:
                    switch (canvas.gameAction) {
                        case Canvas.UP:
                            if (choice == 1 && vOffset > 0) {
                                vOffset--;
                                clip = true;
                                clipEnabled = true;
                                break;
                            }
                            if (choice > 0) {
                                choice--;
                                clip = true;
                                clipEnabled = true;
                            }
                            break;
                        case Canvas.DOWN:
                            if (choice == items - 2 && vOffset < itemText.length - items) {
                                vOffset++;
                                clip = true;
                                clipEnabled = true;
                                break;
                            }
                            if (choice < items - 1) {
                                choice++;
                                clip = true;
                                clipEnabled = true;
                            }
                            break;
                        case Canvas.FIRE:
                            canvas.lastKey = TheMIDlet.SOFTKEY_LEFT;
                            break;
                    }
                    // On first run either soft key confirms. The choice is saved, and a reload
                    // with command 10 is requested instead of returning to options.
                    if (GameCanvas.language == -1) {
                        if (canvas.lastKey == TheMIDlet.SOFTKEY_LEFT || canvas.lastKey == TheMIDlet.SOFTKEY_RIGHT) {
                            GameCanvas.language = (byte) (choice + vOffset);
                            canvas.saveRequested = true;
                            canvas.reloadRequested = true;
                            canvas.pendingCommand = 10;
                        }
                    } else {
                        switch (canvas.lastKey) {
                            case TheMIDlet.SOFTKEY_RIGHT:
                                state = 101;
                                clip = true;
                                buildRows(canvas.strings, 20, GameCanvas.optionCount, 3);
                                canvas.keyDown = 0;
                                canvas.keyReleased(0);
                                break;

                            case TheMIDlet.SOFTKEY_LEFT:
                                // Strings are reloaded before the options rows are rebuilt, so the
                                // rebuilt rows use the newly chosen language.
                                if (choice + vOffset != GameCanvas.language) {
                                    GameCanvas.language = (byte) (choice + vOffset);
                                    canvas.saveRequested = true;
                                    canvas.loadStrings();
                                }
                                state = 101;
                                clip = true;
                                buildRows(canvas.strings, 20, GameCanvas.optionCount, 3);
                                canvas.keyDown = 0;
                                canvas.keyReleased(0);
                                break;
                        }
                    }
                    if (clip) {
                        subChoice = 0;
                        frameDelay = 2;
                        return;
                    }
                    break;
                case 113:
                    if (canvas.gameAction == Canvas.FIRE) {
                        canvas.lastKey = TheMIDlet.SOFTKEY_RIGHT;
                    }
                    if (canvas.lastKey == TheMIDlet.SOFTKEY_RIGHT) {
                        state = 101;
                        subChoice = 0;
                        // Returns to options with row 4 (credits) selected.
                        loopIndex = 4;
                        buildRows(canvas.strings, 20, GameCanvas.optionCount, loopIndex);
                        frameDelay = 2;
                        clip = true;
                        clipEnabled = false;
                        canvas.keyReleased(0);
                    }
                    break;
            }
        }
    }

    /**
     * Intro states are drawn every call, and the draw time is stored in canvas.renderMs for the
     * performance check in state 3. Menu states draw only when clip or canvas.redrawAll is set,
     * then clear both flags and clipEnabled, so an idle menu costs nothing.
     */
    public final void render(Graphics graphics) {
        if (state < 100) {
            canvas.startTime = System.currentTimeMillis();

            switch (state) {
                case 0: // logo
                    graphics.setColor(255, 255, 255);
                    graphics.fillRect(0, 0, 128, 160);
                    // The logo is centred and then raised by a tenth of its height. A 50-pixel
                    // logo lands at y = (160 - 50) / 2 - 5 = 50.
                    graphics.drawImage(img[0], (128 - img[0].getWidth()) / 2, (160 - img[0].getHeight()) / 2 - img[0].getHeight() / 10 , 20);
                    break;

                case 1: // background wipe
                    graphics.setColor(204, 204, 255);
                    // Each frame reveals one row at vPos from the top and its mirror at 160 - vPos
                    // - 1 from the bottom, so the two wipes meet in the middle.
                    graphics.setClip(0, vPos, 128, 1);
                    graphics.drawImage(img[2], 0, 0, 20);
                    if (vPos >= 160 - fadeSpan) {
                        graphics.fillRect(0, vPos, 128, 1);
                    }
                    graphics.setClip(0, 160 - vPos - 1, 128, 1);
                    graphics.drawImage(img[2], 0, 0, 20);
                    // A true result means the bottom-up row lies at or below the image's height,
                    // the same area the top-down check covers.
                    if (vPos < fadeSpan) {
                        graphics.fillRect(0, 160 - vPos - 1, 128, 1);
                    }
                    break;
                case 2:
                case 3:
                    graphics.drawImage(img[2], 0, 0, 20);
                    titleSprite.draw(graphics);
                    break;
            }
            canvas.renderMs = (short) (System.currentTimeMillis() - canvas.startTime);
        }
        if (state >= 100) {
            if (!clip && !canvas.redrawAll) {
                return;
            }
            if (GameCanvas.language >= 0) {
                if (clipEnabled) {
                    // Keeps the soft-key bar at rows 142 to 159 untouched during moves that keep
                    // the same labels.
                    graphics.setClip(0, 0, 128, 142);
                }
                graphics.drawImage(img[2], 0, 0, 20);
                titleSprite.draw(graphics);
                // The clip stays on the box after this, so the darkened panel and the text drawn
                // next are limited to it.
                graphics.setClip(x, y, w, h);
                graphics.drawImage(img[3], 0, 0, 20);
                graphics.setColor(0);
                graphics.drawRect(x, y, w - 1, h - 1);
            }
            switch (state) {
                case 100: // main menu
                    drawRows(graphics);
                    if (!clipEnabled) {
                        canvas.drawSoftKeys(canvas.strings[29], canvas.strings[33], graphics);
                    }
                    break;
                case 101: // options menu
                    drawRows(graphics);
                    if (!clipEnabled) {
                        canvas.drawSoftKeys(canvas.strings[29], canvas.strings[31], graphics);
                    }
                    break;
                case 105:
                    canvas.font.drawCentered(canvas.strings[42], -1, (160 - canvas.font.lineHeight) / 2, graphics);
                    canvas.drawSoftKeys(canvas.strings[37], canvas.strings[38], graphics);
                    break;
                case 110: // table pages, or the reset confirmation
                    if (subChoice == 0 || subChoice == 1) {
                        canvas.font.drawText(canvas.strings[39], -1, 26, 18, graphics);
                        canvas.font.drawText(canvas.strings[40], -1, 62, 18, graphics);
                        canvas.font.drawText(canvas.strings[41], -1, 98, 18, graphics);
                        // Page 0 lists entries 0 to 7 and page 1 lists entries 8 to 15. Rows start
                        // at y 32 and step by lineHeight - 1.
                        cursorIndex = subChoice * 8;
                        int vPos = 32;
                        for (loopIndex = cursorIndex; loopIndex < cursorIndex + 8; loopIndex++) {
                            font.drawNumber(loopIndex + 1, 2, -1, 10, vPos, graphics);
                            font.drawGlyph(46, 21, vPos, graphics);
                            font.drawText(GameCanvas.cfgNames[loopIndex].toString(), -1, 26, vPos, graphics);
                            font.drawNumber(GameCanvas.cfgScores[loopIndex], 6, -1, 62, vPos, graphics);
                            font.drawNumber(GameCanvas.cfgLevels[loopIndex], 2, -1, 98, vPos, graphics);
                            if (GameCanvas.cfgWon[loopIndex] == 1) {
                                // A 9x7 window cuts the marker out of img[1] at source (64,14).
                                graphics.setClip(112, vPos + 4, 9, 7);
                                graphics.drawImage(img[1], 48, vPos + 4 - 14, 20);
                            }
                            vPos += font.lineHeight - 1;
                        }
                        if (subChoice == 0) {
                            canvas.drawSoftKeys(null, canvas.strings[30], graphics);
                        } else {
                            canvas.drawSoftKeys(canvas.strings[34], canvas.strings[32], graphics);
                        }
                    } else {
                        canvas.font.drawCentered(canvas.strings[36], -1, (160 - canvas.font.lineHeight) / 2, graphics);
                        canvas.drawSoftKeys(canvas.strings[37], canvas.strings[38], graphics);
                    }
                    break;
                case 111: // text pages
                    // Page n shows strings 90 + n*10 to 99 + n*10. A "<free>" line is skipped but
                    // keeps its slot, so the lines below it stay in place.
                    cursorIndex = 90 + subChoice * 10;

                    for (loopIndex = 0; loopIndex < 10; loopIndex++) {
                        if (canvas.strings[cursorIndex + loopIndex].compareTo("<free>") != 0) {
                            font.drawCentered(canvas.strings[cursorIndex + loopIndex], -1, 6 + loopIndex * font.lineHeight, graphics);

                        }
                    }
                    if (!clipEnabled) {
                        if (subChoice < lastPage) {
                            canvas.drawSoftKeys(canvas.strings[30], canvas.strings[31], graphics);
                        } else {
                            canvas.drawSoftKeys(canvas.strings[32], canvas.strings[31], graphics);
                        }
                    }
                    break;
                case 112: // language menu
                    if (GameCanvas.language == -1) {
                        // The first-run language screen replaces the whole display and does not
                        // use the box backdrop.
                        graphics.setColor(96, 96, 192);
                        graphics.fillRect(0, 0, 128, 160);
                        canvas.font.drawCentered("Select a language", -1, 12, graphics);
                        canvas.drawSoftKeys(canvas.strings[29], canvas.strings[29], graphics);
                    }
                    drawRows(graphics);
                    if (GameCanvas.language >= 0 && !clipEnabled) {
                        canvas.drawSoftKeys(canvas.strings[29], canvas.strings[31], graphics);
                    }
                    break;
                case 113: // credits
                    // Each line's y is the running sum of the gaps in creditLineHeights.
                    int vPos = 0;
                    for (loopIndex = 0; loopIndex < creditsText.length; loopIndex++) {
                        vPos += creditLineHeights[loopIndex];
                        canvas.font.drawCentered(creditsText[loopIndex], -1, vPos, graphics);
                    }
                    canvas.drawSoftKeys(null, canvas.strings[32], graphics);
                    break;
            }
            clip = false;
            clipEnabled = false;
            canvas.redrawAll = false;
        }
    }


    /**
     * Fills itemText from rows[firstRow] onward. firstRow 15 marks the main menu, which drops row
     * 0 when savedLevel is -1. firstRow 20 marks options, where rows 1 and 2 get the volume and
     * vibration values appended. The box is sized to the widest row and ends at y 126, or at 110
     * on first run. The cursor is then placed on selection.
     */
    private void buildRows(String[] rows, int firstRow, int rowCount, int selection) {
        loopIndex = 0;
        byte itemOffset = 0;
        w = 102;
        itemCount = rowCount;
        if ((firstRow == 15) && GameCanvas.savedLevel == -1) {
            itemCount--;
        }
        if (itemCount < 5) {
            items = itemCount;
        } else {
            items = 5;
        }
        itemText = null;
        itemText = new StringBuffer[itemCount];
        while (loopIndex < rowCount) {
            byte delta = 0;
            itemText[itemOffset] = new StringBuffer();
            itemText[itemOffset].setLength(0);
            // A skipped row gets delta 0, so the next row overwrites the empty slot and the rows
            // fit in itemCount.
            if (firstRow == 15 && loopIndex == 0) {
                if (GameCanvas.savedLevel != -1) {
                    itemText[itemOffset].append(rows[firstRow + loopIndex]);
                    delta = 1;
                }
            } else {
                itemText[itemOffset].append(rows[firstRow + loopIndex]);
                delta = 1;
            }
            if (firstRow == 20) { // row 1 shows the volume, row 2 the vibration setting
                if (loopIndex == 1) {
                    itemText[itemOffset].append(" ");
                    if (GameCanvas.volume == 0) {
                        itemText[itemOffset].append(rows[28]);
                    } else {
                        itemText[itemOffset].append(Integer.toString(GameCanvas.volume));
                    }
                } else if (loopIndex == 2) {                   
                    itemText[itemOffset].append(" ");
                    if (GameCanvas.vibrateEnabled) {
                        itemText[itemOffset].append(rows[27]);
                    } else {
                        itemText[itemOffset].append(rows[28]);
                    }
                }
            }
            // Width allows for the text, both cursor frames and 14 pixels of padding; the box
            // never gets narrower than 102.
            x = (short) (canvas.font.measureText(itemText[itemOffset].toString(), -1) + 6 + itemCursor.getFrameWidth() * 2 + 8);
            if (x > w) {
                w = x;
            }
            itemOffset += delta;
            loopIndex++;
        }
        if (GameCanvas.language == -1) {
            cursorIndex = 110;
        } else {
            cursorIndex = 126;
        }
        // Four rows at lineHeight 11 give h = 52, and with bottom 126 the box starts at y = 74.
        h = (short) (8 + items * canvas.font.lineHeight);
        setBox(w, cursorIndex - h, h);
        setSelection(selection);
    }

    /**
     * Draws the visible window itemText[vOffset] to itemText[vOffset + items - 1], each centred,
     * with a cursor on both sides of the chosen row. It also draws scroll arrows when rows are
     * hidden. The local x and w are per row; the arrows use the box fields.
     */
    private void drawRows(Graphics graphics) {
        final int textTop;
        if (GameCanvas.language == -1) {
            textTop = 110;
        } else {
            textTop = 126;
        }
        // Four below the box top set by buildRows. For example, 126 - 4 - 44 = 78 for a 52-high
        // box at 74.
        final int rowTop = textTop - 4 - items * canvas.font.lineHeight;
        for (loopIndex = 0; loopIndex < items; loopIndex++) {
            int w = canvas.font.measureText(itemText[vOffset + loopIndex].toString(), -1);
            int x = (128 - w) >> 1;  
            canvas.font.drawText(itemText[vOffset + loopIndex].toString(), -1, x, rowTop + loopIndex * canvas.font.lineHeight, graphics);
            if (loopIndex == choice) {
                itemCursor.y = rowTop + 1 + choice * canvas.font.lineHeight;
                // Frame 1 is drawn left of the text and frame 2 right of it, each 3 pixels away.
                // The sprite is left on frame 2.
                itemCursor.setFrame(1, spriteAnim);
                itemCursor.x = x - 3 - itemCursor.getFrameWidth();
                itemCursor.draw(graphics);
                itemCursor.setFrame(2, spriteAnim);
                itemCursor.x = x + w + 3;
                itemCursor.draw(graphics);
            }
        }
        if (vOffset > 0) { // scroll up indicator
            int left = x + w - 9;
            int top = 126 - h + 2;
            graphics.setClip(left, top, 7, 6);
            // Draw offsets pick the 7x6 arrow at (62,22) in img[1] for up and at (70,22) for down.
            graphics.drawImage(img[1], left - 62, top - 22, 20);
        }
        if (vOffset < itemCount - 5) { // scroll down indicator
            int left = x + w - 9;
            graphics.setClip(left, 119, 7, 6);
            graphics.drawImage(img[1], left - 70, 97, 20);
        }
    }

    /**
     * Turns a row index into choice and vOffset. On the main menu without a saved level, the index
     * drops by one to match the shortened list. With more than 5 rows the list is scrolled so the
     * cursor sits at row 3 while rows remain below. With 6 rows, index 4 becomes choice 3 and
     * vOffset 1; index 5 becomes choice 4 and vOffset 1.
     */
    private void setSelection(int index) {
        if (state == 100) {
            if (GameCanvas.savedLevel == -1) {
                if (index > 0) {
                    index--;
                }
            }
        }
        choice = (byte)index;
        vOffset = 0;

        if (itemCount <= 5) {
            return;
        }
        if (choice >= 4) {
            while (choice > 4) {
                choice--;
                vOffset++;
            }
            if ((choice == 4)) {
                if (vOffset + choice < itemCount - 1) {
                    choice--;
                    vOffset++;
                }
            }
            if (choice == 0) {
                if (vOffset > 0) {
                    choice++;
                    vOffset--;
                }
            }
        }
    }

    /**
     * Centres the box horizontally on the 128-pixel screen; width 102 gives x = 13.
     */
    private void setBox(int width, int y, int height) {
        w = (short)width;
        x = (short)((128 - w) >> 1);
        h = (short) height;
        this.y = (short)y;
    }
}
