/*
 * Runs up to eight enemy slots on a 5-column by 6-row grid owned by the game screen. loadLevel
 * builds one sprite per layout entry from the static tables, and applyLayout then places the grid
 * walkers and arms the timed enemies. On each tick, updateMovers chooses moves and spawns, and
 * advanceSprites then moves the sprites pixel by pixel. A sprite's frameNo acts as its motion
 * state: -1 resting on a cell, 0 stepping along a path, 1 falling, 2 crossing a row. The private
 * helpers all work on the slot held in the scratch field current, so they only make sense inside
 * the loops that set it.
 */
import javax.microedition.lcdui.Image;

public final class EnemyManager {

    /**
     * Number of entries in the current level layout, which is the number of slots the per-tick
     * loops walk; it is static, so every instance shares it.
     */
    public static byte layerCount;
    public Sprite[] sprites = new Sprite[8]; //array of enemy sprites
    public boolean[] active = new boolean[8]; //whether sprites are active
    public short[] columns = new short[8]; //track grid column for enemies
    public short[] rows = new short[8]; //grid row for enemies
    public byte[] types = new byte[8]; // enemy type index
    /**
     * After each grid move the timer is reset to this value minus half the level number.
     */
    public short[] widths = new short[8]; //base delay between grid moves
    /**
     * Grid walkers act once this drops below zero, and timed enemies spawn on the tick it reaches
     * exactly -1. A walker whose move is blocked keeps counting down into negative values, and
     * steerTowardPlayer reads that.
     */
    public short[] timers = new short[8]; //timers for actions
    /**
     * For the row-crossing type this holds the pixel x of the row's left grid edge instead.
     */
    public short[] offsetX = new short[8]; //horizontal pixel offset
    public short[] offsetY = new short[8]; //vertical pixel offset
    public byte[] pathLengths = new byte[8]; //lengths of enemy paths
    /**
     * Each slot points at one of the shared path tables; every entry is a {dx, dy} pixel delta
     * applied for one tick.
     */
    public short[][][] paths = new short[8][][]; // movement paths for each enemy
    public short[] pathIndex = new short[8]; //current index in path
    /**
     * +1 plays the path forwards and -1 plays it backwards, which is used for vertical steps with
     * dir -1.
     */
    public short[] pathStep = new short[8]; // step direction in path
    /**
     * Each path x delta is multiplied by this, so -1 mirrors a hop to the left; the row-crossing
     * type stores half its sprite width here instead.
     */
    public int[] dxScale = new int[8]; //horizontal movement scaling
    public int[] dyScale = new int[8]; //vertical movement scaling
    /**
     * Cells added to the column or row when a step path finishes: the direction times one or two.
     */
    public int[] moveStep = new int[8]; //movement step size
    /**
     * Last horizontal direction (-1, 0 or 1), which the jump moves repeat doubled; the
     * row-crossing type stores the grid width in pixels here.
     */
    public int[] hMove = new int[8]; //horizontal move state
    /**
     * After any plain move a walker has at most one of hMove and vMove nonzero, because starting a
     * move on one axis clears the other.
     */
    public int[] vMove = new int[8]; //vertical move state
    public byte[] kinds = new byte[8]; //0 moves on the grid, 1 appears on a timer
    /**
     * Falling enemies clear this once they land on a pit cell. reportPositions sends moving
     * sprites to addEffect and records a still one in game.spriteIndex.
     */
    public boolean[] moving = new boolean[8]; // movement active

    private int playerCol, playerRow; //track player position
    private LevelScreen game; //reference to game screen

    /**
     * Scratch fields shared by every method; current is the slot index that the helpers read.
     */
    private int current, temp, choice; //temp variables
    private int frame, dCol, dRow; //frame index and direction deltas
    /**
     * Set for a two-cell jump that repeats the last direction; any range or pit clamp clears it,
     * which turns the attempt into no move.
     */
    private boolean forced; 

    /**
     * Falling enemies follow their loop path only while posY is in [startY, endY); outside that
     * band they drop straight by speed pixels per tick.
     */
    private short startY = 32; //starting Y for vertical movement
    private short endY = 116; //ending Y for vertical movement

    private byte speed = 2; //movement speed

    /**
     * lastCol, shots and fireChance are single fields rather than per-slot arrays, so one set of
     * values covers whichever row-crossing enemy is active.
     */
    private short lastCol;//column for tracking previous position
    private short shots; // number of cells left to drain
    /**
     * Starts at 5 on each crossing and drops by one for each new column, down to a floor of 1.
     */
    private short fireChance; //odds (1 in n) of draining a cell

    //animation entries, four values each
    public final short[] spawnTable = {0, 1, 0, 0, 1, 1, 0, 0, 2, 1, 0, 0, 3, 1, 0, 0, 4, 1, 0, 0, 5, 1, 0, 0, 6, 1, 0, 0, 7, 1, 0, 0, 8, 2, 1, 500, 9, 1, 0, 0, 10, 2, 1, 500, 11, 1, 0, 0, 12, 2, 1, 500, 13, 1, 0, 0, 14, 2, 1, 500, 15, 1, 0, 0, 16, 2, 1, 500, 18, 2, 3, 200, 16, 2, 1, 500, 20, 2, 1, 250, 22, 2, 1, 250, 24, 3, 2, 300};

    //image regions, four values each (x, y, width, height)
    public final short[] frameTable = {56, 0, 13, 16, 84, 0, 13, 16, 70, 0, 13, 16, 98, 0, 13, 16, 56, 16, 13, 16, 84, 16, 13, 16, 70, 16, 13, 16, 98, 16, 13, 16, 0, 0, 14, 17, 14, 0, 14, 17, 28, 0, 14, 17, 42, 0, 14, 17, 0, 17, 13, 18, 14, 17, 13, 18, 28, 17, 13, 18, 42, 17, 13, 18, 54, 59, 11, 25, 66, 59, 11, 25, 12, 35, 11, 25, 0, 35, 11, 25, 40, 35, 15, 12, 40, 47, 15, 12, 24, 35, 15, 12, 24, 47, 15, 12, 32, 59, 20, 10, 0, 70, 20, 11, 20, 70, 20, 11};
    //per enemy type: offsets, size, move delay, animation indexes, kind and collision rule
    public final byte[][] typeTable = {{3, -10, 13, 16, 13, 0, 1, 2, 3, 0, 0}, {3, -10, 13, 16, 13, 4, 1, 2, 3, 0, 0}, {3, -11, 14, 17, 13, 8, 2, 1, 3, 0, 0}, {3, -12, 13, 18, 11, 12, 2, 1, 3, 0, 0}, {4, -17, 11, 25, 15, 16, 0, 1, 1, 0, 1}, {1, -4, 15, 12, -1, 19, 0, 0, 0, 1, 2}, {1, -4, 15, 12, -1, 20, 0, 0, 0, 1, 2}, {0, -5, 20, 11, -1, 21, 0, 0, 0, 1, 2}};

    //movement paths for horizontal and vertical movement 
    private short[][] horizontalPath = {{1, -2}, {1, -2}, {2, -2}, {3, -1}, {4, 0}, {3, 1}, {2, 2}, {1, 2}, {1, 2}};
    //one-cell horizontal arc

    private short[][] horizontalLoop = {{1, -2}, {2, -2}, {2, -2}, {3, -2}, {3, -1}, {3, -1}, {4, 0}, {4, 0}, {3, 1}, {3, 1}, {3, 2}, {2, 2}, {2, 2}, {1, 2}};
    //longer horizontal arc for two-cell jumps

    private short[][] verticalPath = {{-1, -2}, {-2, 1}, {-1, 2}, {0, 2}, {-1, 1}, {0, 2}, {0, 3}, {0, 3}, {0, 3}};
    // vertical path specifies deltas for how sprites should move vertically
    private short[][] verticalLoop = {{-1, -1}, {-2, 0}, {-1, 1}, {-1, 2}, {-1, 2}, {-1, 2}, {-1, 3}, {0, 3}, {-1, 3}, {0, 3}, {-1, 3}, {0, 3}, {0, 3}, {0, 3}};
    //longer vertical path for two-cell jumps

    private short[][][] loopPaths = {{{-1, 2}, {0, 2}, {-1, 2}, {-1, 3}, {-1, 2}, {0, 2}, {-1, 2}}, {{-1, 3}, {-1, 2}, {-1, 3}, {0, 2}, {-1, 2}, {-1, 3}}};
    //repeating paths for enemies falling down the screen

    private final short[][] animFrames = {{4, 11, 5, 4}, {4, 11, 5, 4}, {4, 12, 6, 4}, {4, 13, 5, 4}, {3, 20, 5, 3}, {4, 6, 7, 4}, {4, 6, 7, 4}, {5, 8, 7, 8}};
    //hit box for each enemy type

    private final byte[][][] levelLayouts = {{{-1}}, {{4, 0, 0, 16}, {0, 2, 2, 1}}, {{4, 0, 0, 16}, {0, 2, 1, 1}, {0, 1, 2, 1}}, {{4, 0, 0, 16}, {1, 2, 1, 5}, {0, 1, 2, 1}, {6, -1, -1, -1}}, {{4, 0, 0, 16}, {0, 2, 0, 1}, {0, 1, 1, 1}, {0, 0, 2, 1}, {6, -1, -1, -1}}, {{4, 0, 0, 16}, {0, 2, 1, 1}, {1, 1, 2, 5}, {7, -1, -1, -1}}, {{4, -2, -2, 16}, {0, 3, 1, 1}, {1, 1, 2, 5}, {6, -1, -1, -1}}, {{4, 1, 1, 16}, {1, 3, 1, 5}, {1, 1, 3, 5}, {6, -1, -1, -1}, {7, -1, -1, -1}}, {{4, 0, 0, 16}, {2, 2, 1, 10}, {2, 1, 2, 10}, {6, -1, -1, -1}}, {{4, 0, 0, 16}, {1, 2, 1, 5}, {2, 1, 2, 10}, {0, 2, 2, 1}, {6, -1, -1, -1}}, {{4, 0, 0, 16}, {2, 2, 1, 10}, {2, 1, 2, 10}, {1, -2, -3, 5}, {5, -1, -1, -1}, {7, -1, -1, -1}}, {{4, 1, 1, 16}, {0, 3, 1, 1}, {3, 1, 3, 14}, {6, -1, -1, -1}}, {{4, 0, 0, 16}, {3, 2, 1, 14}, {1, 1, 2, 5}, {0, 2, 3, 1}, {5, -1, -1, -1}}, {{4, 1, 1, 16}, {2, -2, -5, 10}, {3, -4, 4, 14}, {5, -1, -1, -1}}, {{4, -2, -3, 16}, {3, 3, 1, 14}, {3, -3, -2, 14}, {6, -1, -1, -1}, {7, -1, -1, -1}}, {{4, -3, -3, 16}, {1, 2, 1, 5}, {3, -1, -3, 14}, {2, -3, -1, 10}, {7, -1, -1, -1}}};

    // level layouts describe enemy types, positions and animations
    public EnemyManager(LevelScreen game) {

        this.game = game;
    }

    /**
     * Drops all eight sprites and deactivates every slot regardless of layerCount; the other slot
     * arrays keep their values until the next loadLevel and applyLayout.
     */
    public final void clearSprites() {

        for (current = 0; current < 8; current++) {
            sprites[current] = null;
            active[current] = false;
        }

    }//end clearSprites()

    /**
     * Sets up one slot per layout entry: element 0 of the entry picks the type, and that type's
     * typeTable row supplies the offsets, the move delay (element 4) and the kind (element 9).
     * This must run before applyLayout, which reads kinds and uses the sprites created here.
     */
    public final void loadLevel(int level, Image[] images) {
        // The longest layout holds six entries, which fits within the eight slots.
        layerCount = (byte) levelLayouts[level].length;
        for (current = 0; current < layerCount; current++) {
            temp = levelLayouts[level][current][0]; // get enemy type from level layout
            types[current] = (byte) temp;
            offsetX[current] = (short) typeTable[temp][0]; // set the x offset for enemy
            offsetY[current] = (short) typeTable[temp][1]; // set the y offset for enemy
            widths[current] = (short) typeTable[temp][4]; //set move delay specific to enemy
            kinds[current] = typeTable[temp][9]; // set the enemy kind

            //creating new sprite instance for each enemy
            sprites[current] = new Sprite(images, (short) 2);
            sprites[current].setData(0, frameTable); //assign frame table 
            sprites[current].hitBoxes = animFrames; //assign collision hitboxes to enemy 
        }
    }

    /**
     * Each layout entry is {type, column, row, start frame}. A frame of -1 marks an enemy that
     * starts hidden; for timed kinds its countdown is set to 200, so it appears after 201 ticks.
     */
    public final void applyLayout(int level) {

        for (current = 0; current < layerCount; current++) {
            if (levelLayouts[level][current][3] == -1) {
                active[current] = false;
                if (kinds[current] == 1) {
                    timers[current] = 200;
                }
            } else {
                active[current] = true;
                if (kinds[current] == 0) {
                    moving[current] = true;
                    // With a countdown of 15 the first move comes on the 16th tick of play,
                    // because the walker waits until the timer drops below zero.
                    timers[current] = 15;
                    columns[current] = (short) levelLayouts[level][current][1];
                    rows[current] = (short) levelLayouts[level][current][2];
                    // Negative layout positions count back from the far edge: column -2 becomes 3
                    // and row -3 becomes 3.
                    if (columns[current] < 0) {
                        columns[current] += 5;
                    }
                    if (rows[current] < 0) {
                        rows[current] += 6;
                    }
                    frame = levelLayouts[level][current][3];
                    // Writes the type into element 4 of the starting cell; updateMovers clears and
                    // refills this same element on every move.
                    game.grid[columns[current]][rows[current]][4] = (short) types[current];
                    sprites[current].setFrame(frame, spawnTable);
                    syncSprite();
                }
            }
            // Every slot starts at rest; timed kinds leave this state only when their countdown
            // spawns them.
            sprites[current].frameNo = -1;
        }

    }//end applyLayout(

    /**
     * Decision step, run from the last slot to the first. Resting grid walkers choose a cell once
     * their timer runs out, and hidden timed enemies spawn when their countdown ends. Nothing
     * happens while game.mode is non-zero or while a sprite is still in motion.
     */
    public final void updateMovers() {

        for (current = layerCount - 1; current >= 0; current--) {
            if (sprites[current].frameNo != -1 || game.mode != 0) {
                continue;
            }

            if (kinds[current] == 0) {
                timers[current]--;
                // After a blocked attempt the timer stays negative, so the walker chooses again on
                // the next tick.
                if (timers[current] > -1) {
                    continue;
                }

                dRow = dCol = 0;
                forced = false;

                playerCol = game.cellX; // the player's cell
                playerRow = game.cellY;

                switch (types[current]) {
                    case 0: // randomly moves the enemy along a grid
                        chooseRandomDirection();
                        break;
                    case 1: //mostly steers toward the player, sometimes wanders
                        chooseWanderDirection();
                        break;
                    case 2: //sometimes jumps two cells, otherwise wanders
                        chooseSpecialMove();
                        break;
                    case 3: // mixes jumps, wandering and chasing the player
                        chooseChaseMove();
                        break;
                    case 4: //always steers toward the player
                        steerTowardPlayer();
                        break;
                }

                //keep the move inside the grid and off pits
                if (columns[current] + dCol < 0) {
                    dCol = 0;
                    forced = false;
                }

                // The grid is 5 columns by 6 rows, and an out-of-range move is dropped on that
                // axis only. Example: a +2 jump from column 3 reaches 5, so dCol becomes 0, forced
                // is cleared and no move happens.
                if (columns[current] + dCol >= 5) {
                    dCol = 0;
                    forced = false;
                }

                if (rows[current] + dRow < 0) {
                    dRow = 0;
                    forced = false;
                }

                if (rows[current] + dRow >= 6) {
                    dRow = 0;
                    forced = false;
                }

                // A value of 16 in element 0 marks a pit, and moving onto one cancels the whole
                // move.
                if (game.grid[columns[current] + dCol][rows[current] + dRow][0] == 16) {
                    dRow = dCol = 0;
                    forced = false;
                }

                // A jump made while hMove and vMove are both zero still has forced set with zero
                // deltas. It passes this check, rewrites its own cell and only resets the timer.
                if (dCol == 0 && dRow == 0 && !forced) {//if no movement
                    continue;
                }

                // A target cell whose element 4 is 99 is not entered; the timer stays negative, so
                // the walker chooses again on the next tick.
                if (game.grid[columns[current] + dCol][rows[current] + dRow][4] == 99) {
                    continue;
                }

                // Occupancy moves to the destination at once, before the step animation starts, so
                // the grid shows the cell the enemy is heading for.
                game.grid[columns[current]][rows[current]][4] = -1;//clear current position
                game.grid[columns[current] + dCol][rows[current] + dRow][4] = (short) types[current]; //set new position

                // Example: a delay of 13 on level 8 gives 13 - 4 = 9 ticks. When the result is
                // clamped to 0 below, the walker acts on its first resting tick.
                timers[current] = (short) (widths[current] - GameCanvas.level / 2);// set timer for next move

                if (timers[current] < 0) {//set to 0 if it is negative value
                    timers[current] = 0;
                }
                // A jump clears the deltas and replays the last direction over two cells using the
                // longer loop paths with step size 2, so the column or row changes by two when the
                // path ends.
                if (forced) {//handles forced movement
                    dRow = dCol = 0;

                    if (hMove[current] != 0) {//repeat the last horizontal move over two cells
                        startHorizontalPath(horizontalLoop, hMove[current], 2);
                    }

                    if (vMove[current] != 0) {
                        startVerticalPath(verticalLoop, vMove[current], 2);
                    }
                } else {
                    // Each chooser sets a single axis, so only one branch runs. Clearing the other
                    // axis's last direction makes a later jump repeat this move.
                    if (dCol != 0) {
                        vMove[current] = 0; //reset vertical
                        startHorizontalPath(horizontalPath, dCol, 1);
                    }

                    if (dRow != 0) {
                        hMove[current] = 0; //reset horizontal
                        startVerticalPath(verticalPath, dRow, 1);
                    }
                }
            }//end if =0 move

            // Timed enemies count down while hidden and spawn on the tick their timer reaches
            // exactly -1.
            if (kinds[current] == 1 && !active[current]) { //enemies that appear on a timer
                timers[current]--;
                if (timers[current] != -1) {
                    continue;
                }

                active[current] = true;

                switch (types[current]) {
                    case 5: //falls down a random column
                    case 6:

                        // Picks columns until the top cell of the chosen column is not a pit; the
                        // sprite then starts above the screen by its own height (typeTable element
                        // 3).
                        do {
                            columns[current] = (short) TheMIDlet.rnd(5);
                        } while (game.grid[columns[current]][0][0] == 16);

                        sprites[current].posX = game.grid[columns[current]][0][1] + typeTable[types[current]][0];
                        sprites[current].posY = -typeTable[types[current]][3];
                        sprites[current].setFrame(typeTable[types[current]][5], spawnTable);
                        sprites[current].animMode = 0;
                        sprites[current].frameNo = 1;

                        moving[current] = true;
                        pathIndex[current] = 0;
                        // Type 5 takes the first loop path and type 6 the second. One pass of
                        // either moves the sprite 15 pixels down and 5 pixels left.
                        paths[current] = loopPaths[types[current] - 5];
                        pathLengths[current] = (byte) paths[current].length;
                        break;
                    case 7: //crosses a random row from the left
                        // The row-crossing enemy reuses per-slot arrays with other meanings:
                        // offsetX holds the row's left edge, hMove the 90-pixel grid width, and
                        // dxScale half the sprite width, which advanceSprites adds to find the
                        // sprite's centre.
                        rows[current] = (short) TheMIDlet.rnd(6);
                        offsetX[current] = game.grid[0][rows[current]][1];
                        hMove[current] = 5 * 18; //width of the grid in pixels
                        dxScale[current] = typeTable[types[current]][2] / 2;
                        // Starts fully off the left edge, by its own width.
                        sprites[current].posX = -typeTable[types[current]][2];
                        sprites[current].posY = game.grid[0][rows[current]][2] + typeTable[types[current]][1];
                        sprites[current].setFrame(typeTable[types[current]][5], spawnTable);
                        sprites[current].frameNo = 2;
                        moving[current] = true;
                        // lastCol -1 makes the first column reached count as new, and a shots
                        // value of 2 allows at most two drained cells per crossing.
                        lastCol = -1;
                        fireChance = 5;
                        shots = 2;
                        break;
                }
            }
        }//end for

    }//end updateMovers

    /**
     * Motion step for every slot, driven by frameNo: following a step path, falling, or crossing a
     * row, while resting sprites only animate. Path steps advance even when game.mode is non-zero.
     * Afterwards the sprite animates during play if animMode is non-zero, and posX and posY are
     * copied into x and y.
     */
    public final void advanceSprites() {
        for (current = layerCount - 1; current >= 0; current--) {

            switch (sprites[current].frameNo) {
                case 0: //following a step path between cells
                    pathIndex[current] += pathStep[current]; //update the position in the path

                    // The path ends once the index leaves its range: reaching the length when
                    // going forwards, or -1 when going backwards. A 9-entry path therefore gives 9
                    // ticks of pixel movement and commits the move on the 10th.
                    if (!((pathStep[current] == 1 && pathIndex[current] < pathLengths[current])
                            || (pathStep[current] == -1 && pathIndex[current] > -1))) {

                        // Commits the grid move by moveStep. The resting frame is then the type's
                        // base animation, plus element 6 when the last move set animType to 1.
                        // Snapping to the cell position removes any drift left by the path.
                        if (hMove[current] != 0) {
                            columns[current] += moveStep[current];
                        }
                        if (vMove[current] != 0) {
                            rows[current] += moveStep[current];
                        }
                        frame = typeTable[types[current]][5];
                        if (sprites[current].animType == 1) {
                            frame += typeTable[types[current]][6];
                        }
                        sprites[current].setFrame(frame, spawnTable);
                        sprites[current].frameNo = -1;
                        syncSprite();
                    } else {
                        // Deltas are scaled per axis. For a left hop dxScale is -1, which mirrors
                        // the horizontal arc, while dyScale stays 1 so the rise and fall are kept.
                        sprites[current].posX += paths[current][pathIndex[current]][0] * dxScale[current];
                        sprites[current].posY += paths[current][pathIndex[current]][1] * dyScale[current];
                    }

                    break;
                case 1: //falling down the screen along a looping path
                    if (game.mode
                            == 0) {
                        // Outside the band, or after landing on a pit, the enemy drops straight at
                        // 2 pixels per tick with its animation stopped.
                        if (!(sprites[current].posY >= startY && sprites[current].posY < endY && moving[current])) {
                            sprites[current].animMode = 0;
                            sprites[current].posY += speed;
                          
                        } else {
                            sprites[current].animMode = 1;
                            sprites[current].posX += paths[current][pathIndex[current]][0];
                            sprites[current].posY += paths[current][pathIndex[current]][1];

                            if (++pathIndex[current]
                                    == pathLengths[current]) {
                                pathIndex[current] = 0;
                              
                            }
                            // The row is the distance below the grid top divided into 15-pixel
                            // rows, so 45 pixels gives row 3. Together with the column chosen at
                            // spawn, it is used to test for a pit.
                            rows[current] = (short) ((sprites[current].posY - game.grid[0][0][2]) / 15);

                            if (game.grid[columns[current]][rows[current]][0] == 16) {
                                moving[current] = false;
                    
                            }
                        }
                        // Below y 160 the enemy is hidden again with a countdown of (12000 -
                        // level*333)/100, for example 110 ticks on level 3.
                        if (sprites[current].posY
                                >= 160) {
                            sprites[current].frameNo = -1;
                            active[current] = false;
                            timers[current] = (short) ((12000 - GameCanvas.level * 333) / 100);
                        
                        }
                    }
                    break;
                case 2:
                    if (game.mode == 0) {
                        if (shots > 0) {
                            // The centre x relative to the row's left edge (temp + dxScale) gives
                            // the column, at 18 pixels per column, while it lies inside the
                            // 90-pixel grid width.
                            temp = (short) (sprites[current].posX - offsetX[current]);
                            if (temp + dxScale[current] >= 0 && temp + dxScale[current] < hMove[current]) {

                                columns[current] = (short) ((temp + dxScale[current]) / 18);

                                if (lastCol != columns[current]) {//entered a new column

                                    // On each new column a drain is tried unless the cell is a
                                    // pit, and it happens when rnd(fireChance) returns 0.
                                    // fireChance then drops whatever the result, so five
                                    // successive columns are tried with 5, 4, 3, 2 and 1, until
                                    // shots reaches zero.
                                    if (game.grid[columns[current]][rows[current]][0] != 16 && TheMIDlet.rnd(fireChance) == 0) {//drain the cell with a 1 in fireChance chance
                                        shots--;
                                        game.drainCell(columns[current], rows[current]);
                                    }

                                    lastCol = columns[current];

                                    if (fireChance >= 2) {//raises the chance for the next column
                                        fireChance--;
                                    }
                                }
                            }//end range check
                        }

                        sprites[current].posX += 2;

                 

                        // Past x 128 the enemy hides with a countdown of (25000 -
                        // (level-1)*357)/100, for example 250 ticks on level 1 and 235 on level 5.
                        if (sprites[current].posX >= 128) {
                            sprites[current].frameNo = -1;
                            active[current] = false;
                            timers[current] = (short) ((25000 - (GameCanvas.level - 1) * 357) / 100);
                            
                        }
                    }
                    break;
            }
            // animMode 0 freezes the animation, as it does for a falling enemy outside its path
            // band.
            if (game.mode == 0 && sprites[current].animMode != 0) {
                sprites[current].advance();
            }

            sprites[current].x = sprites[current].posX;// determining x and y of the sprite
            sprites[current].y = sprites[current].posY;

        }

    }//end advanceSprites()

    
    /**
     * Returns true when any active enemy that is allowed to hurt the player overlaps it. It is
     * never true while the player's frameNo is 99, in mode 1, or while the bonus is active and its
     * cell equals the target cell.
     */
    public final boolean hitsPlayer() {
        if (game.player.frameNo == 99 || game.mode == 1) {
            return false;
        }

        if (game.bonusActive && game.bonusCellX == game.targetX && game.bonusCellY == game.targetY) {
            return false;
        }

        for (current = layerCount - 1; current >= 0; current--) {
            if (!active[current]) {
                continue;
            }

            // typeTable element 10 is the collision rule. Rule 0 (the walker types) hurts only
            // while resting, not mid-step; rule 1 always hurts; rule 2 (the timed types) hurts
            // unless the player's frameNo is 98. Because && binds tighter than ||, each rule is
            // paired with its own condition.
            if (typeTable[types[current]][10] == 0 && sprites[current].frameNo == -1 || typeTable[types[current]][10] == 1 || typeTable[types[current]][10] == 2 && game.player.frameNo != 98) {

                if (game.player.collidesWith(sprites[current], types[current])) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Places the sprite of slot current at its cell's pixel position (grid elements 1 and 2) plus
     * the type's drawing offsets.
     */
    private void syncSprite() {
        sprites[current].posX = game.grid[columns[current]][rows[current]][1] + offsetX[current];
        sprites[current].posY = game.grid[columns[current]][rows[current]][2] + offsetY[current];
    }

    /**
     * Sets one delta to ±1 and leaves the other as the caller cleared it: results 0 and 1 change
     * the row by -1 and +1, results 2 and 3 change the column by -1 and +1.
     */
    private void chooseRandomDirection() {
        choice = TheMIDlet.rnd(4);
        if (choice == 0) {
            dRow = -1;
        } else if (choice == 1) {
            dRow = 1;
        } else if (choice == 2) {
            dCol = -1;
        } else if (choice == 3) {
            dCol = 1;
        }
    }

    /**
     * A result of 0 from rnd(3) moves at random; 1 or 2 steers toward the player.
     */
    private void chooseWanderDirection() {
        choice = TheMIDlet.rnd(3);
        if (choice == 0) {
            chooseRandomDirection();
        } else if (choice >= 1) {
            steerTowardPlayer();
        }
    }

    /**
     * A result of 0 jumps two cells in the last direction (hMove or vMove doubled, with forced
     * set); any other result moves at random.
     */
    private void chooseSpecialMove() {
        choice = TheMIDlet.rnd(4);
        if (choice == 0) {
            dCol = hMove[current] * 2;
            dRow = vMove[current] * 2;
            forced = true;
        } else if (choice >= 1) {
            chooseRandomDirection();
        }
    }

    /**
     * A result of 0 jumps, 1 or 2 moves at random, and 3 or more steers toward the player.
     */
    private void chooseChaseMove() {
        choice = TheMIDlet.rnd(5);
        if (choice == 0) {
            dCol = hMove[current] * 2;
            dRow = vMove[current] * 2;
            forced = true;
        } else if (choice >= 1 && choice <= 2) {
            chooseRandomDirection();
        } else if (choice >= 3) {
            steerTowardPlayer();
        }
    }

    /**
     * Closes the gap on one axis only, either rows first or columns first. Below level 6, rows
     * come first until a blocked walker's timer has fallen to -60; after that, and on every level
     * from 6 up, rnd(2) picks the order. At the player's own cell it sets no move.
     */
    private void steerTowardPlayer() {
        if (GameCanvas.level < 6 && timers[current] > -60 || TheMIDlet.rnd(2) != 0) {
            if (rows[current] < playerRow) {
                dRow = 1;
            } else if (rows[current] > playerRow) {
                dRow = -1;
            } else if (columns[current] < playerCol) {
                dCol = 1;
            } else if (columns[current] > playerCol) {
                dCol = -1;
            }
        } else if (columns[current] < playerCol) {
            dCol = 1;
        } else if (columns[current] > playerCol) {
            dCol = -1;
        } else if (rows[current] < playerRow) {
            dRow = 1;
        } else if (rows[current] > playerRow) {
            dRow = -1;
        }
    }

    /**
     * Runs from the last slot to the first. Each active moving sprite goes to game.addEffect with
     * its type's height (element 3). An active stopped sprite, such as a faller that landed on a
     * pit, is stored in game.spriteIndex, where the lowest such slot ends up and -1 means none.
     */
    public final void reportPositions() {
        game.spriteIndex = -1;
        for (current = layerCount - 1; current >= 0; current--) {
            if (active[current]) {
                if (moving[current]) {
                    game.addEffect(sprites[current], typeTable[types[current]][3]);
                } else {
                    game.spriteIndex = (byte) current;
                }
            }
        }
    }

    /**
     * The path plays forwards from index -1, so the first advance reads entry 0, with x deltas
     * scaled by dir. The x deltas of horizontalPath add up to 18 and its y deltas to 0, one cell;
     * those of horizontalLoop add up to 36, two cells. The frame adds element 7 for dir -1 or
     * element 8 for dir 1, and frameNo 0 hands the sprite to advanceSprites.
     */
    private void startHorizontalPath(short[][] path, int dir, int stepSize) {
        paths[current] = path;
        pathLengths[current] = (byte) path.length;
        pathIndex[current] = -1;
        pathStep[current] = 1;
        sprites[current].animType = (byte) dir;
        dxScale[current] = dir;
        dyScale[current] = 1;
        frame = typeTable[types[current]][5];
        if (dir == -1) {
            frame += typeTable[types[current]][7];
        }
        if (dir == 1) {
            frame += typeTable[types[current]][8];
        }
        sprites[current].setFrame(frame, spawnTable);
        sprites[current].frameNo = 0;
        hMove[current] = dir;
        moveStep[current] = stepSize * dir;
    }

    /**
     * dir 1 plays the path forwards, and verticalPath then adds 15 to y and -5 to x; verticalLoop
     * adds 30 to y over two rows. dir -1 starts at index length with both scales -1, retracing the
     * same motion in reverse. The x drift is removed by the snap when the path ends.
     */
    public final void startVerticalPath(short[][] path, int dir, int stepSize) {
        paths[current] = path;
        pathLengths[current] = (byte) path.length;
        frame = typeTable[types[current]][5];
        if (dir == -1) {
            frame += typeTable[types[current]][8];
            sprites[current].animType = 1;
            pathIndex[current] = (short) pathLengths[current];
            pathStep[current] = -1;
            dxScale[current] = -1;
            dyScale[current] = -1;
        } else {
            frame += typeTable[types[current]][7];
            sprites[current].animType = -1;
            pathIndex[current] = -1;
            pathStep[current] = 1;
            dxScale[current] = 1;
            dyScale[current] = 1;
        }
        sprites[current].setFrame(frame, spawnTable);
        sprites[current].frameNo = 0;
        vMove[current] = dir;
        moveStep[current] = stepSize * dir;
    }

}//end EnemyManager
