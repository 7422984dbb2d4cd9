/*
 * Runs the play screen of a grid-hopping game on a 128x160 display. Each tick, update reads keys,
 * moves the player along per-tick pixel paths between cells of a 5-column by 6-row grid, scores
 * and raises tile values, and runs the bonus timer, enemies, popups and background animation;
 * render then draws the result. The grid array is the shared state: movement, scoring, shaking and
 * level setup all write its per-cell tile value, pixel position and hit count. A level is entered
 * through advanceLevel, shown by updateIntro/renderIntro, and set up by startNewLevel before
 * update and render take over. resetLevel starts or resumes a game, and syncStatus hands the
 * outcome back to the canvas.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelScreen {

	private GameCanvas canvas;
	public boolean paused;
	/**
	 * Debounce counter for the soft keys, decremented each update. updatePopup and dispose hold it
	 * at 666 to lock input. The intro code reuses it as a tick counter.
	 */
	public short keyCooldown;

	//objects
	private int moveX;
	private int moveY;
	private boolean actionPressed;
	private Image background;
	private Image[] objectImages = new Image[1];
	private Image fontImage;
	public BitmapFont numberFont = new BitmapFont();
	public Sprite player;
	private boolean playerHidden;
	
	//status
	private int bonusThreshold;
	private int score;
	private byte lives;
	/**
	 * While positive, input is not read and AI/input are not re-enabled. Move starts set it to 666
	 * so keys are ignored until landing resets it to 0.
	 */
	private short stateTimer;
	public short cellX;
	public short cellY;
	public short targetX;
	public short targetY;
	/**
	 * Current hop path: a table of per-tick x,y pixel steps, walked by pathIndex in pathDirection.
	 * Each step is scaled by moveFactorX/Y.
	 */
	private short[][] path;
	private byte pathLength;
	private short pathIndex;
	private short pathDirection;
	private int moveFactorX;
	private int moveFactorY;
	private short lastHop;
	private int turnDirX;
	private int turnDirY;
	private Sprite shadowSprite;
	private Sprite targetSprite;
	/**
	 * 0 in normal play, 1 after collecting the bonus. Mode 1 doubles points in addScore and
	 * selects the second, shorter row of the movement tables.
	 */
	public byte mode;
	private boolean blinking;
	public boolean bonusActive;
	public byte bonusCellX;
	public byte bonusCellY;
	/**
	 * Shared countdown, in updates. In mode 0 it is the wait for the next bonus or the bonus
	 * lifetime; in mode 1 it is the time left in the doubled-score phase. -1 marks expiry.
	 */
	private short bonusTimer;
	/**
	 * Tile value 16 marks a blocked cell: landing on it makes the player fall, and the bonus never
	 * appears there.
	 */
	public short[][][] grid = new short[5][6][5]; //tile, x, y, hit count, reserved

	//tile
	private Image[] tileImages = new Image[17];
	/**
	 * Signed cell distance of the last move (±1 hop, ±2 jump). fillCell uses its absolute value as
	 * a score multiplier.
	 */
	public int moveDelta;
	private boolean shaking;
	private int shakeDirX;
	private int shakeDirY;
	/**
	 * Vertical offset added to the HUD while the board shakes. It alternates between 2 and 0 and
	 * ends at 0 after the seven toggles.
	 */
	private int shakeOffsetY;
	private short shakeTick;
	private byte shakeCount;
	
	//ui
	private Image frameImage;
	private Image levelImage;
	private short levelLabelX;
	private Sprite popupSprite;
	/**
	 * Value of popupSprite.loops at which the current popup ends; set per state in startPopup.
	 */
	private byte popupTargetFrame;
	private Image[] popupImages = new Image[1];
	private byte popupState;
	private short popupShown;
	private short popupTick;
	private byte pendingSound;
	/**
	 * Horizontal scroll of each of the three background strips, kept within -127..127 by the wrap
	 * in update.
	 */
	private short[] waveOffsetX = new short[3];
	private short[] waveTick = new short[3];
	private byte waveStart;
	private byte waveEnd;
	private byte waveIndex;

	//effects
	private boolean inputEnabled;
	public byte remainingTargets;
	/**
	 * Up to nine sprites for the current tick, sorted by a depth key in effectYs. effectCount is
	 * the highest used index, or -1 when empty.
	 */
	private Sprite[] effects = new Sprite[9];
	private short[] effectYs = new short[9];
	private int slotIndex;

	private short effectCount;
	/**
	 * Index into the actor manager's sprites drawn directly in render; -1 draws none.
	 */
	public byte spriteIndex;
	private boolean aiActive;
	private EnemyManager actorManager;
	private Image[] introImages = new Image[1];
	private Sprite[] introSprites = new Sprite[2];
	private byte introTick;
	private Image boardImage;
	private Image[] boardTileImages = new Image[1];
	private Sprite[] birdSprites = new Sprite[2];
	
	private boolean[] birdActive = new boolean[2];
	private short[] birdTimer = new short[2];
	private short[] birdFrameTick = new short[2];
	private short[] birdFlapTick = new short[2];
	/**
	 * Loop counters and scratch values kept as fields and shared by many methods. A method must
	 * not call another one that loops on the same field while its own loop is still running.
	 */
	private int loopI;
	private int loopJ;
	private int col;
	private int row;
	private int tempX;
	private int tempY;
	private int introY;
	private boolean boostActive;
	private short boostTimer;
	
	/**
	 * Six values per background strip: tick delay, scroll step, clip top, clip height, x distance
	 * of the second copy, and draw y. For example, strip 0 moves -1 px each time its tick passes
	 * 3, so once every 4 updates.
	 */
	private short[] animParams = {3, -1, 50, 60, 128, 24, 1, 1, 0, 26, -128, 0, 2, 1, 130, 30, -128, 44};
	private boolean introDrawn;
	private int introRowIndex;
	private int introRowY;
	private byte introAlign; //1 = left, 0 = center
	private byte introOffsetX;
	private byte introOffsetY;
	private short introSpeedTimer;
	private short introSpeed;
	/**
	 * In the intro, either a tile index drawn on the title card, or a countdown before the timed
	 * title card starts counting.
	 */
	private short titleFrame;
	private short titleFrame2;
	private short titleStep;

	private short[][] introPath;
	
	//intro
	public short[] introOffset = { 0, 1, 0, 0 };
	
	private short[] introSpriteAnim = { 32, 0, 40, 16 };

	private short[] jumpAnim = { 0, 1, 0, 0, 1, 1, 0, 0, 2, 1, 0, 0, 3, 1, 0, 0, 4, 1, 0, 0, 5, 2, 1, 250, 7, 2, 1,
			250, 9, 3, 1, 200, 12, 2, 1, 350 };
	
	private short[] walkAnim = { 78, 32, 16, 16, 78, 48, 16, 16, 94, 32, 16, 16, 94, 48, 16, 16, 56, 32, 21, 26, 0, 60,
			16, 10, 16, 60, 16, 10, 78, 64, 16, 10, 94, 64, 16, 10, 78, 75, 8, 7, 86, 75, 8, 7, 94, 75, 8, 7, 78, 48,
			16, 16, 94, 48, 16, 16 };
	
	// x,y
	public short[][][] sidewaysMoves = { { { 1, -3 }, { 2, -2 }, { 3, -2 }, { 6, 0 }, { 3, 2 }, { 2, 2 }, { 1, 3 } },
			{ { 3, -5 }, { 6, -2 }, { 6, 2 }, { 3, 5 } } };
	
	// x,y
	public short[][][] sidewaysTurns = { { { 1, -3 }, { 2, -2 }, { 2, -2 }, { 4, -2 }, { 5, -1 }, { 8, 0 },
			{ 5, 1 }, { 4, 2 }, { 2, 2 }, { 2, 2 }, { 1, 3 } }, { { 3, -5 }, { 4, -3 }, { 7, -2 }, { 8, 0 },
					{ 7, 2 }, { 4, 3 }, { 3, 5 } } };
	
	// x,y
	public short[][][] forwardMoves = { { { -1, -2 }, { -2, 1 }, { -1, 2 }, { -1, 4 }, { 0, 3 }, { 0, 3 }, { 0, 4 } },
			{ { -2, -2 }, { -2, 4 }, { -1, 6 }, { 0, 7 } } };
	
	// x,y
	public short[][][] forwardTurns = { { { -1, -1 }, { -2, 0 }, { -2, 2 }, { -1, 2 }, { -1, 3 }, { -1, 4 },
			{ -1, 4 }, { 0, 4 }, { -1, 4 }, { 0, 4 }, { 0, 4 } }, { { -3, -1 }, { -2, 3 }, { -2, 4 }, { -1, 5 },
					{ -1, 6 }, { -1, 7 }, { 0, 6 } } };

	// x,y
	private byte[][][] levelLayouts = { { { -2, 0 }, { -1, 0 }, { -2, 1 }, { -1, 1 }, { 0, -2 }, { 1, -2 }, { 0, -1 },
			{ 1, -1 } }, { { -1, 0 }, { -1, 1 }, { 0, -2 }, { 0, -1 } }, { { -1, 0 }, { 0, -1 } }, { { -1 } }, { { -1 } },
			{ { -1 } }, { { 2, 1 }, { 2, -2 } }, { { -1 } }, { { -1, 2 }, { 0, -3 } }, { { -1 } },
					{ { 2, 0 }, { 2, 1 }, { 2, -2 } }, { { -1 } }, { { -1, 2 }, { -2, 2 }, { 0, 3 }, { 1, 3 } },
					{ { 0, 0 }, { 1, 1 } }, { { -2, 0 }, { 0, 1 }, { 1, 1 }, { -2, -2 } } };

	/**
	 * Three 4-value entries, selected by popup state 0, 1 and 2 in startPopup.
	 */
	private short[] popupAnim = { 0, 3, 2, 150, 3, 3, 2, 150, 6, 3, 2, 150 }; //start, win, game over
	
	private short[] birdSwoopAnim = { 0, 7, 2, 300, 7, 7, 2, 300 };
	
	private short[] popupIdleAnim = { 0, 0, 78, 16, 0, 54, 70, 14, 0, 42, 62, 12, 64, 30, 78, 16, 72, 16, 70, 14, 78, 0,
			60, 12, 70, 46, 80, 16, 0, 16, 72, 14, 0, 30, 64, 12 };
	
	private short[] birdIdleAnim = {
			0, 0, 12, 9,
			0, 0, 12, 9,
			0, 0, 12, 9,
			0, 9, 12, 9,
			0, 18, 12, 9,
			0, 18, 12, 9,
			0, 18, 12, 9,
			12, 0, 12, 9,
			12, 0, 12, 9,
			12, 0, 12, 9,
			12, 9, 12, 9,
			12, 18, 12, 9,
			12, 18, 12, 9,
			12, 18, 12, 9
	};

	/**
	 * Loads every image the screen uses and builds the static board background. It also creates
	 * the player, shadow, bonus, popup and two bird sprites, plus the actor manager, which
	 * receives this screen.
	 */
	public LevelScreen(GameCanvas canvas) {
		this.canvas = canvas;

		try {
			//load object images
			objectImages[0] = Image.createImage("/gobj.png");
			background = Image.createImage("/gbg.png");
	
			
			//load the tile images
			
			for(loopI = 0; loopI < 17; loopI++)
				tileImages[loopI] = Image.createImage("/t" + loopI + ".png");
			
			frameImage = Image.createImage("/lv.png");
	
			//screens (popup)
			
			popupImages[0] = Image.createImage("/gm.png");
			
			levelImage = Image.createImage("/cto" + canvas.language + ".png");

			//board tile image
			boardTileImages[0] = Image.createImage("/gxtr.png");
			
			// The board background is composed once into an offscreen image, so render needs only
			// one drawImage for it.
			boardImage = Image.createImage(128, 160);
			Graphics graph = boardImage.getGraphics();
	
			//fill the entire background with the board tile
			 for(row = 0; row < 160; row += 32)
			 {
	             for(col = 0; col < 128; col += 32)
	             {
	            	 graph.setClip(col, row, 32, 32);
	            	 // The clip keeps each draw to one 32x32 cell. Drawing the sheet 24 px to the
	            	 // left makes the 32 px region that starts 24 px into gxtr.png the repeated
	            	 // tile.
	            	 graph.drawImage(boardTileImages[0], col - 24, row, Graphics.TOP | Graphics.LEFT);
	             }
			 }

			 //set up number font
			 fontImage = Image.createImage("/fnum.png");
			 numberFont.load(fontImage, "/fnum.bin");
			 
	
			// Player, shadow and bonus target all share the object sheet. The target is fixed on
			// frame 7 of jumpAnim.
			player = new Sprite(objectImages, (short) 2);
			shadowSprite = new Sprite(objectImages, (short) 2);
			shadowSprite.setData(0, walkAnim);
			targetSprite = new Sprite(objectImages, (short) 2);
			targetSprite.setData(0, walkAnim);
			targetSprite.setFrame(7, jumpAnim);
			
			
			popupSprite = new Sprite(popupImages, (short) 2);
			popupSprite.setData(0, popupIdleAnim);
	
			for (loopI = 0; loopI < 2; loopI++) {
				birdSprites[loopI] = new Sprite(boardTileImages, (short) 2);
				birdSprites[loopI].setData(0, birdIdleAnim);
			}
			
			actorManager = new EnemyManager(this);
		} catch (Exception e) {
		}

	}

	/**
	 * Starts a game (level 0 with no save, or any non-zero level) with 5 lives and a first extra
	 * life at 15000. Otherwise it resumes from the values saved by advanceLevel.
	 */
	public final void resetLevel(int level) {
	
		if (level == 0 && canvas.savedLevel != -1)
		{
			// One less than the saved level, because advanceLevel increments canvas.level before
			// the level starts.
			canvas.level = (byte) (canvas.savedLevel - 1);
			
			score = canvas.savedScore;
			lives = canvas.savedLives;
			bonusThreshold = canvas.savedBonusThreshold;
			
		} else {
			canvas.level = 0;
			score = 0;
			lives = 5;
			bonusThreshold = 15000;
		}
		for (loopI = 0; loopI < 3; loopI++) {
			waveOffsetX[loopI] = 0;
			waveTick[loopI] = 0;
		}
		// Right-aligns the level label so it ends at x 105, just left of the level tile drawn at x
		// 109.
		levelLabelX = (short) (105 - levelImage.getWidth());
		initBirds();
		paused = false;
	}

	/**
	 * Level 16 is only reached after level 15 is cleared; it counts as a win and is stepped back
	 * to 15.
	 */
	public final void syncStatus() {
		canvas.finalScore = score;
	
		if (canvas.level == 16) {
			canvas.gameWon = true;
			canvas.level--;
			return;
		}
		canvas.gameWon = false;
	
	}

	/**
	 * One game tick. Order matters: keys are read, then the move in progress is stepped, landing
	 * is resolved, the fall and shake are run, the bonus phase is updated, and a new move can
	 * start. Next come enemies, the depth list rebuild, popups, wave scroll and birds. A pause
	 * returns before anything moves.
	 */
	public final void update() {
	
		// Soft-left toggles pause. Soft-right while paused asks the canvas to quit via
		// pendingCommand 0. A 2-update cooldown stops one press from toggling twice.
		if (keyCooldown > 0) {
			keyCooldown--;
		} else {
			if (canvas.keyDown == 1 && canvas.lastKey == TheMIDlet.SOFTKEY_LEFT) {
				keyCooldown = 2;
				paused = !paused;
				canvas.keyReleased(0);
			}
			if (paused && canvas.keyDown == 1 && canvas.lastKey == TheMIDlet.SOFTKEY_RIGHT) {
				canvas.pleaseWait = true;
				canvas.pendingCommand = 0;
				canvas.keyReleased(0);
			}
		}
	
		if (paused)
			return;
	
		moveX = 0;
		moveY = 0;
		actionPressed = false;
		// Input is only read once stateTimer has run out, which also turns AI and input back on
		// after a reset, bonus or extra life.
		if (stateTimer > 0) {
			stateTimer--;
		} else {
			aiActive = true;
			inputEnabled = true;
	
			// boostTimer only counts while stateTimer is 0, so a boost started mid-move ends 6
			// idle ticks after landing unless landing clears it first.
			if (boostActive) {
				boostTimer++;
				if (boostTimer >= 6) // num of frame to boost
					boostActive = false;
	
			}
	
			//input
			
			if (canvas.keyDown == 1 && canvas.stage == 0)
			{
		      switch (canvas.lastKey)
		      {
		      case Canvas.KEY_NUM2: 
		        actionPressed = true;
		        turnDirY = -1;
		        turnDirX = 0;
		        break;
		      case Canvas.KEY_NUM6: 
		        actionPressed = true;
		        turnDirX = 1;
		        turnDirY = 0;
		        break;
		      case Canvas.KEY_NUM4: 
		        if (canvas.lastKey == TheMIDlet.SOFTKEY_LEFT) break;
		        actionPressed = true;
		        turnDirX = -1;
		        turnDirY = 0;
		        break;
		      case Canvas.KEY_NUM8: 
		        actionPressed = true;
		        turnDirY = 1;
		        turnDirX = 0;
		      }
		      
		      // Number keys 2/4/6/8 request a two-cell jump (turnDirX/Y). Only when none of them
		      // is pressed do the direction game actions request a one-cell hop.
		      if (!actionPressed)
		      {
		        switch (canvas.gameAction)
		        {
		        case Canvas.RIGHT: 
		          moveX = 1;
		          break;
		        case Canvas.LEFT: 
		          if (canvas.lastKey == TheMIDlet.SOFTKEY_LEFT) break;
		          moveX = -1;
		          break;
		        case Canvas.UP: 
		          moveY = -1;
		          break;
		        case Canvas.DOWN: 
		          moveY = 1;
		        }
		      }
		    }
		}

		// frameNo 98 marks a hop and 99 a jump in progress; both step one path entry per update.
		if (player.frameNo >= 98) {
	
			// boost
			if (!boostActive && canvas.gameAction == Canvas.FIRE
					&& canvas.keyDown == 1) {
				boostActive = true;
				boostTimer = 0;
			}
	
			// A forward move toward the top starts at pathLength with direction -1, so it walks
			// the same table backwards with negated steps.
			pathIndex += pathDirection;
	
			if ((pathDirection == 1 && pathIndex < pathLength)
					|| (pathDirection == -1 && pathIndex > -1)) {
				player.posX += path[pathIndex][0] * moveFactorX;
				player.posY += path[pathIndex][1] * moveFactorY;
			} else {
				// Path finished: the player is now on the target cell. Landing off the 5x6 grid or
				// on a blocked cell starts the fall. The bounds test must come first so the grid
				// is never indexed out of range.
				cellX = targetX;
				cellY = targetY;
				if (cellX < 0 || cellX >= 5 || cellY < 0 || cellY >= 6
						|| grid[cellX][cellY][0] == 16) {
					respawn();
				} else {
					if (canvas.keyDown != 1)
						boostActive = false;
	
					moveX = 0;
					moveY = 0;
					stateTimer = 0;
					// lastHop keeps 98 or 99 so collectBonus can pay more for a jump. frameNo must
					// be -1 before collectBonus, which only pays out to a standing player, and is
					// set to -1 again because setFrame runs in between.
					lastHop = (short) player.frameNo;
					player.frameNo = -1;
					collectBonus();
					if (player.animType == -1)
						player.setFrame(0, jumpAnim);
					else
						player.setFrame(1, jumpAnim);
	
					player.frameNo = -1;
					// Presses the landed cell 2 px down; startSidewaysMove/startForwardMove lift
					// it again when the player leaves.
					grid[cellX][cellY][2] += 2;
					fillCell(cellX, cellY);
				}
			}
		}
		// Drops 6 px per update until y 148, then shakes the board. The shake's last step calls
		// loseLife.
		if (player.frameNo == 4) // falling
		{
			moveX = 0;
			moveY = 0;
			player.advance();
			if (player.posY < 148)
				player.posY += 6;
	
			if (!shaking && player.posY >= 148) {
				player.posY = 148;
				startShake();
			}
	
			if (shaking)
				updateShake();
	
		}
	
		if (inputEnabled) {
			if (mode == 0)
				updateBonus();
			// The doubled-score phase ends only once the player is standing, so a move in progress
			// is never cut off.
			if (mode == 1 && bonusTimer == -1 && player.frameNo == -1) {
				resetPhase(false);
			}
		}
		// turnDirX is checked before turnDirY. Each key press sets one and zeroes the other, so
		// only one jump starts.
		if (player.frameNo == -1) {
			if (actionPressed) {
				moveX = 0;
				moveY = 0;
				if (turnDirX != 0)
					startSidewaysMove(sidewaysTurns[mode], turnDirX, 2);
				if (turnDirY != 0)
					startForwardMove(forwardTurns[mode], turnDirY, 2);
			} else if (moveX != 0) {
				turnDirY = 0;
				startSidewaysMove(sidewaysMoves[mode], moveX, 1);
			} else if (moveY != 0) {
				turnDirX = 0;
				startForwardMove(forwardMoves[mode], moveY, 1);
			}
		}

		//snap the player onto the current cell while standing
		
		if(player.frameNo == -1)
		{
 	        // Standing position follows the cell, including shake and press offsets. For example,
 	        // cell (4,5) after resetGrid has x 79 and pressed y 115, so the player is at x 80, y
 	        // 105.
 	        player.posX = grid[cellX][cellY][1] + 1;
	        player.posY = 38 + cellY * 15 - 8;
		}
		
		player.x = player.posX;
		player.y = player.posY;
		// Mode 1 counts down the phase only while input is enabled. During its last 25 updates the
		// shadow blink flips every second update.
		if (mode == 1) {
			if (inputEnabled && bonusTimer > -1) {
				bonusTimer--;
				if (bonusTimer < 25 && bonusTimer % 2 == 0)
					blinking = !blinking;
			}
	
			shadowSprite.advance();
			if (player.animType == -1)
				shadowSprite.x = player.x + 1;
			else
				shadowSprite.x = player.x - 1;
			if (player.frameNo >= 98)
				shadowSprite.y = player.y + 3;
			else
				shadowSprite.y = player.y + 5;
		}
	
		// Enemies freeze during the fall and while a popup is up. A hit starts the same fall as a
		// bad landing.
		if (player.frameNo != 4 && aiActive && popupState == -1) {
			actorManager.updateMovers();
			actorManager.advanceSprites();
			if (actorManager.hitsPlayer())
				respawn();
		}
	
		clearEffects();
		// True in normal play: the player is drawn through the depth list, after the tiles.
		// respawn clears it, so the falling player is drawn in render before the tiles and ends up
		// behind them.
		if (playerHidden) {
			addEffect(player, 16);
			// The shadow sits 3 or 5 px below the player, so its key is player.y+22 or +26, larger
			// than the player's +16, and it lands after the player in the list.
			if (blinking)
				addEffect(shadowSprite, 16 - (player.y - shadowSprite.y));
		}
		
		actorManager.reportPositions();
	
		if (bonusActive)
			addEffect(targetSprite, 8);
	
		if (popupState != -1)
			updatePopup();
	
		loopI = 0;
		loopJ = 0;
	
		//scroll the background waves
		
		while (loopI < 3) {
			// Each strip has its own tick. Its 6-value block in animParams gives the delay and
			// step, hence loopJ advancing by 6.
			waveTick[loopI]++;
			if (waveTick[loopI] > animParams[loopJ]) {
				waveTick[loopI] = 0;
				waveOffsetX[loopI] += animParams[loopJ + 1];
				// Wrapping by 128 works with drawWaves drawing a second copy 128 px away, so the
				// strip always covers the screen.
				if (waveOffsetX[loopI] >= 128)
					waveOffsetX[loopI] -= 128;
				else if (waveOffsetX[loopI] <= -128)
					waveOffsetX[loopI] += 128;
	
			}
			loopI++;
			loopJ += 6;
		}
		updateBirds();
	}
	
	/**
	 * Draws back to front: board, waves, birds, the player when falling, one actor sprite, tiles
	 * from row 5 up to row 0 and column 4 to 0, depth list from effectCount down to 0, then the
	 * HUD and popup.
	 */
	public final void render(Graphics graph)
	{
		graph.drawImage(boardImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		
		drawWaves(graph);
		
		if (birdActive[0])
			birdSprites[0].draw(graph);
		if (birdActive[1])
			birdSprites[1].draw(graph);
		
		if (!playerHidden)
			player.draw(graph);
		
		if (spriteIndex != -1)
			actorManager.sprites[spriteIndex].draw(graph);
		
		//draw cells
		graph.setClip(0, 0, 128, 160);
		// Each tile is placed at its stored pixel position, so shake offsets and presses need no
		// extra work here.
		for(row = 5; row >= 0; row--)
		{
			for(col = 4; col >= 0; col--)
			{
				graph.drawImage(tileImages[grid[col][row][0]], grid[col][row][1], grid[col][row][2], Graphics.TOP | Graphics.LEFT);
			}
		}
		
		//depth-sorted sprites
		for (slotIndex = effectCount; slotIndex >= 0; slotIndex--)
			effects[slotIndex].draw(graph);
	
		//UI
		graph.setClip(0, 0, 128, 160);
		graph.drawImage(frameImage, 2, 3 + shakeOffsetY, Graphics.TOP | Graphics.LEFT);
		// Lives are drawn as a single character code from '0'; addScore keeps lives at most 9.
		numberFont.drawGlyph(0x30 + lives, 17, 4 + shakeOffsetY, graph);
		numberFont.drawNumber(score, 6, -1, 46, 4 + shakeOffsetY, graph);
		numberFont.drawNumber(canvas.level, 2, -1, 111, 4 + shakeOffsetY, graph);
	
		graph.drawImage(levelImage, levelLabelX, 147 + shakeOffsetY, Graphics.TOP | Graphics.LEFT);
		graph.drawImage(tileImages[canvas.level], 109, 144 + shakeOffsetY, Graphics.TOP | Graphics.LEFT);
	
		if (popupShown == 1) {
			// Subtraction binds tighter than the shift, so this is (128 - width) / 2, centering
			// the popup.
			popupSprite.x = 128 - popupSprite.getFrameWidth()
					>> 1;
			popupSprite.y = 160 - popupSprite.getFrameHeight()
					>> 1;
			popupSprite.draw(graph);
		}
	
		if (paused)
			canvas.drawSoftKeys(canvas.strings[1], canvas.strings[2], graph);

	}

	/**
	 * Depth keys reset to -1 so that any sprite with a key of 0 or more is inserted ahead of empty
	 * slots.
	 */
	public final void clearEffects() {
		effectCount = -1;
		for (slotIndex = 8; slotIndex >= 0; slotIndex--) {
			effects[slotIndex] = null;
			effectYs[slotIndex] = -1;
		}
	}

	//insert the sprite keeping the list sorted by depth, nearest first
	public final void addEffect(Sprite sprite, int offset)
	{
		// Finds the first slot with a smaller key, so keys stay in descending order. render walks
		// from effectCount down to 0, so larger keys are drawn later.
		for (slotIndex = 0; slotIndex < 9; slotIndex++) {
			if (sprite.y + offset > effectYs[slotIndex]) {
				int insertIndex = slotIndex;
				// Shifts slots from 7 down to the insert point by one; whatever was in slot 8 is
				// overwritten.
				for (loopJ = 7; loopJ >= insertIndex; loopJ--) {
					effects[loopJ + 1] = effects[loopJ];
					effectYs[loopJ + 1] = effectYs[loopJ];
				}
				effects[insertIndex] = sprite;
				effectYs[insertIndex] = (short) (sprite.y + offset);
				effectCount++;
				return;
			}
		}
	}

	/**
	 * Places the player on cell (4,5), the bottom-right of the grid, and puts it back in the depth
	 * list. AI and input stay off for 2 ticks, and any bonus phase is cleared.
	 */
	private void resetPlayer() {
		player.setData(0, walkAnim);
		player.setFrame(0, jumpAnim);
		player.animType = -1;
		player.frameNo = -1;
		cellX = 4;
		cellY = 5;
		playerHidden = true;
		stateTimer = 2;
		aiActive = false;
		inputEnabled = false;
		boostActive = false;
		turnDirY = 0;
		turnDirX = 0;
		resetPhase(false);
	}

	/**
	 * Begins a fall from the current position: phase reset, falling frame 4, player drawn under
	 * the tiles, sound 0.
	 */
	private void respawn() {
		resetPhase(false);
		player.setFrame(4, jumpAnim);
		player.x -= 2;
		playerHidden = false;
		canvas.sound.play(0);
	}

	/**
	 * With lives left, the board positions and actors are reset but tile values are kept, and the
	 * start popup is shown again. Otherwise the game-over popup (state 2) ends the game.
	 */
	private void loseLife() {
		lives--;
		if (lives > 0) {
			resetPlayer();
			resetGrid();
			actorManager.applyLayout(canvas.level);
			actorManager.advanceSprites();
			startPopup(0, 4);
		} else
			startPopup(2, 7);
	}

	/**
	 * Crossing the threshold gives an extra life, or 5000 points at 9 lives, then moves the
	 * threshold up by 15000. Play pauses for 15 ticks. Only one threshold is handled per call.
	 */
	private void addScore(int points) {
		if (mode == 1)
			points <<= 1;
		score += points;
		if (score >= bonusThreshold) {
			if (lives < 9)
				lives++;
			else
				score += 5000;
			bonusThreshold += 15000;
			stateTimer = 15;
			aiActive = false;
			inputEnabled = false;
			canvas.sound.play(3);
		}
	}

	/**
	 * Recomputes every cell's pixel position, which undoes shake offsets, and presses the player's
	 * current cell. The player's cell must be set first.
	 */
	private void resetGrid() {
		tempY = 38;
		for (row = 0; row < 6; row++) {
			// Each row shifts 5 px left and 15 px down, and each column is 18 px apart. Row 0
			// spans x 32..104 at y 38, and row 5 starts at x 7, y 113. These match the movement
			// tables, whose one-cell steps sum to 18 px sideways and to (-5, 15) forward.
			tempX = 32 + row * -5;
			for (col = 0; col < 5; col++) {
				grid[col][row][1] = (short) tempX;
				grid[col][row][2] = (short) tempY;
				grid[col][row][4] = -1;
				tempX += 18;
			}
			tempY += 15;
		}
		grid[cellX][cellY][2] += 2;
		shaking = false;
		shakeOffsetY = 0;
	}

	/**
	 * Resets phase, player and board, zeroes every tile and hit count, blocks this level's listed
	 * cells, and loads the actors. 30 is one target per cell of the 5x6 grid, less the blocked
	 * ones.
	 */
	public final void startNewLevel() {
		resetPhase(true);
		resetPlayer();
		resetGrid();
		remainingTargets = 30;
		for (row = 0; row < 6; row++) {
			for (col = 0; col < 5; col++) {
				grid[col][row][0] = 0;
				grid[col][row][3] = 0;
			}
		}

		//block the level's frozen cells
		if (levelLayouts[canvas.level-1][0].length > 1)
		{
			// levelLayouts is indexed by level - 1. An entry whose first pair has one element
			// ({-1}) has no blocked cells. Negative coordinates count from the far edge, so {-2,
			// 0} on level 1 blocks cell (3, 0).
			for (loopI = 0; loopI < levelLayouts[canvas.level-1].length; loopI++) 
			{
				tempX = levelLayouts[canvas.level-1][loopI][0];
				tempY = levelLayouts[canvas.level-1][loopI][1];
				
				if (tempX < 0)
					tempX += 5;
				
				if (tempY < 0)
					tempY += 6;
				
				grid[tempX][tempY][0] = 16;
				remainingTargets--;
			}
		}
		// The actor manager is cleared before the level's actors are loaded and placed, and
		// advanced once so its sprites are ready before the first render.
		actorManager.clearSprites();
		actorManager.loadLevel(canvas.level, objectImages);
		actorManager.applyLayout(canvas.level);
		actorManager.advanceSprites();
		chooseWaveRange();

	}

	/**
	 * Landing on a cell below the level's target value raises it by one and pays 10 x new value x
	 * cell distance. For example, a jump (moveDelta 2) onto a tile going from 2 to 3 pays 60, or
	 * 120 in mode 1. A tile that reaches the level's value counts down remainingTargets, and the
	 * last one starts the win popup.
	 */
	private void fillCell(int cellCol, int cellRow) {
		if (grid[cellCol][cellRow][0] < canvas.level) {
			grid[cellCol][cellRow][0]++;
			addScore(10 * grid[cellCol][cellRow][0] * Math.abs(moveDelta));
			if (grid[cellCol][cellRow][0] == canvas.level
					&& --remainingTargets == 0) {
				startPopup(1, 6);
			}
		} else {
			addScore(5 * Math.abs(moveDelta));
			// From level 13, the third landing on a finished cell drains it. Its counter is then
			// set to -1, so each cell drains at most once per level.
			if (canvas.level >= 13 && grid[cellCol][cellRow][3] != -1) {
				grid[cellCol][cellRow][3]++;
				if (grid[cellCol][cellRow][3] == 3) {
					grid[cellCol][cellRow][3] = -1;
					drainCell(cellCol, cellRow);
				}
			}
		}
	}

	/**
	 * Lowers the tile by 3 plus TheMIDlet.rnd(4), never below 0. A cell that was complete is
	 * counted as a target again first.
	 */
	public final void drainCell(int cellCol, int cellRow) {
		if (grid[cellCol][cellRow][0] > 0) {
			if (grid[cellCol][cellRow][0] == canvas.level)
				remainingTargets++;
			grid[cellCol][cellRow][0] -= (3 + TheMIDlet.rnd(4));
			if (grid[cellCol][cellRow][0] < 0)
				grid[cellCol][cellRow][0] = 0;
		}
	}

	/**
	 * From level 4, the bonus appears on a random unblocked cell once the wait runs out. If a
	 * blocked cell is picked, bonusTimer stays at or below -1 and a new cell is tried next update.
	 * The bonus's lifetime (for example (8000 + 3*500)/100 = 95 updates on level 4) ends through
	 * resetPhase.
	 */
	private void updateBonus() {
		if (canvas.level >= 4) {
			if (!bonusActive) {
				bonusTimer--;
				if (bonusTimer <= -1) {
					bonusCellX = (byte) TheMIDlet.rnd(5);
					bonusCellY = (byte) TheMIDlet.rnd(6);
					if (grid[bonusCellX][bonusCellY][0] != 16) {
						bonusActive = true;
						// collectBonus right after placing it pays out at once if the player
						// already stands on the chosen cell.
						bonusTimer = (short) ((8000 + (canvas.level - 1) * 500) / 100);
						targetSprite.x = grid[bonusCellX][bonusCellY][1] + 5;
						targetSprite.y = grid[bonusCellX][bonusCellY][2] - 1;
						canvas.sound.play(9);
						collectBonus();
					}
				}
			}
	
			if (bonusActive) {
				targetSprite.advance();
				bonusTimer--;
				if (bonusTimer == -1)
					resetPhase(false);
			}
		}
	}

	/**
	 * Always returns to mode 0. The next bonus wait restarts only when forced, when leaving mode
	 * 1, or when the timer has expired. For example, level 4 waits (30000 - 3*857)/100 = 274
	 * updates.
	 */
	private void resetPhase(boolean force) {
		if (mode == 1)
			force = true;
		mode = 0;
		blinking = false;
		if (force || bonusTimer == -1) {
			bonusActive = false;
			bonusTimer = (short) ((30000 - (canvas.level - 1) * 857) / 100);
		}
	}

	/**
	 * Pays 2000 if the player arrived by a two-cell jump (lastHop 99), else 1000; this is paid
	 * before mode becomes 1, so it is not doubled. It then starts the doubled phase, lasting
	 * (10000 + 3*714)/100 = 121 updates on level 4, and pauses play for 15 ticks.
	 */
	private void collectBonus() {
		if (bonusActive && player.frameNo == -1 && cellX == bonusCellX
				&& cellY == bonusCellY) {
			canvas.sound.play(2);
			if (lastHop == 99)
				addScore(2000);
			else
				addScore(1000);
			
			mode = 1;
			blinking = true;
			bonusActive = false;
			bonusTimer = (short) ((10000 + (canvas.level - 1) * 714) / 100);
			if (player.animType == -1)
				shadowSprite.setFrame(5, jumpAnim);
			else
				shadowSprite.setFrame(6, jumpAnim);
			stateTimer = 15;
			aiActive = false;
			inputEnabled = false;
		}
	}

	/**
	 * Starts a hop (steps 1) or jump (steps 2) left or right. Each one-cell table sums to 18 px in
	 * x and 0 in y, and each turn table to 36 px, so dir only flips x. The shorter mode 1 rows,
	 * such as 4 entries against 7, make moves finish in fewer ticks.
	 */
	public final void startSidewaysMove(short[][] path, int dir, int steps) {
		this.path = path;
		this.pathLength = (byte) path.length;
		this.pathIndex = -1;
		this.pathDirection = 1;
		player.animType = (byte) dir;
		this.moveFactorX = dir;
		this.moveFactorY = 1;
		if (dir == -1)
			player.setFrame(2, jumpAnim);
		else
			player.setFrame(3, jumpAnim);
		if (mode == 1) {
			if (dir == -1)
				shadowSprite.setFrame(5, jumpAnim);
			else
				shadowSprite.setFrame(6, jumpAnim);
		}
		if (steps == 1) {
			player.frameNo = 98;
			if (mode == 1)
				canvas.sound.play(1);
		}
		if (steps == 2) {
			player.frameNo = 99;
			canvas.sound.play(1);
		}
		turnDirX = dir;
		moveDelta = steps * dir;
		// The target may lie off the grid; update only checks it on landing.
		targetX = (short) (cellX + moveDelta);
		targetY = cellY;
		// Lifts the departing cell back up, undoing the 2 px press made on landing.
		grid[cellX][cellY][2] -= 2;
		stateTimer = 666;
	}

	/**
	 * Starts a hop or jump toward the bottom (dir 1) or top (dir -1) along the forward tables.
	 * These sum to (-5, 15) per cell, matching the row offsets in resetGrid.
	 */
	public final void startForwardMove(short[][] path, int dir, int steps) {
		this.path = path;
		this.pathLength = (byte) path.length;
		// Moving up plays the table from its end with both factors -1, exactly retracing a
		// downward move.
		if (dir == -1) {
			player.setFrame(3, jumpAnim);
			player.animType = 1;
			pathIndex = pathLength;
			pathDirection = -1;
			moveFactorX = -1;
			moveFactorY = -1;
		} else {
			player.setFrame(2, jumpAnim);
			player.animType = -1;
			pathIndex = -1;
			pathDirection = 1;
			moveFactorX = 1;
			moveFactorY = 1;
		}
		if (mode == 1) {
			if (dir == -1)
				shadowSprite.setFrame(6, jumpAnim);
			else
				shadowSprite.setFrame(5, jumpAnim);
		}
		if (steps == 1) {
			player.frameNo = 98;
			if (mode == 1)
				canvas.sound.play(1);
		}
		if (steps == 2) {
			player.frameNo = 99;
			canvas.sound.play(1);
		}
		turnDirY = dir;
		moveDelta = steps * turnDirY;
		targetX = cellX;
		targetY = (short) (cellY + moveDelta);
		grid[cellX][cellY][2] -= 2;
		stateTimer = 666;
	}
	
	/**
	 * State 0 is the start popup, 1 the win popup and 2 the game-over popup. The sound is queued
	 * and the popup stops AI and input until updatePopup finishes it.
	 */
	private void startPopup(int state, int sound) {
		popupState = (byte) state;
		popupShown = 0;
		popupTick = 0;
		pendingSound = (byte) sound;
		aiActive = false;
		inputEnabled = false;
		popupSprite.setFrame(state, popupAnim);
		if (popupState == 0)
			popupTargetFrame = 27;
		if (popupState == 1)
			popupTargetFrame = 51;
		if (popupState == 2)
			popupTargetFrame = 33;
	}
	
	/**
	 * Holds keyCooldown and stateTimer at 666 every tick so nothing else reacts until the popup
	 * ends.
	 */
	private void updatePopup() {
		keyCooldown = 666;
		stateTimer = 666;
		// popupTick starts at 0, so the queued sound plays on the popup's first update.
		if (pendingSound != -1 && popupTick % 10 == 0) {
			canvas.sound.play(pendingSound);
			pendingSound = -1;
		}
		popupSprite.advance();
		popupTick++;
		popupShown = 1;
		// End actions: start resumes play (checking the bonus under the player), win asks the
		// canvas for command 2, and game over asks for command 1 with pleaseWait set.
		if (popupSprite.loops == popupTargetFrame) {
			if (popupState == 0)
				collectBonus();
			if (popupState == 1)
				canvas.pendingCommand = 2;
			if (popupState == 2) {
				canvas.pendingCommand = 1;
				canvas.pleaseWait = true;
			}
			popupState = -1;
			popupShown = 0;
			keyCooldown = 0;
			stateTimer = 0;
			inputEnabled = true;
			aiActive = true;
		}
	}
	/**
	 * Seven toggles, one per update because shakeTick starts at 0 and is reset to 0.
	 */
	private void startShake() {
		TheMIDlet.trigVibrator(100, 500);	
		shaking = true;
		shakeDirX = 1;
		shakeDirY = 2;
		shakeOffsetY = 2;
		shakeTick = 0;
		shakeCount = 7;
	}
	/**
	 * Each toggle moves every cell by ±1 x and ±2 y in alternating directions. loseLife runs on
	 * the seventh toggle and rebuilds the positions with resetGrid when lives remain.
	 */
	private void updateShake() {
		if (shakeCount > 0) {
			shakeTick--;
			if (shakeTick < 0) {
				shakeTick = 0;
				shakeDirX = -shakeDirX;
				shakeDirY = -shakeDirY;
				// Flips the HUD offset between 2 and 0.
				shakeOffsetY = 2 - shakeOffsetY;
				for (row = 0; row < 6; row++) {
					for (col = 0; col < 5; col++) {
						grid[col][row][1] += shakeDirX;
						grid[col][row][2] += shakeDirY;
					}
				}
				shakeCount--;
				if (shakeCount == 0)
					loseLife();
			}
		}
	}

	/**
	 * Picks which background strips drawWaves shows: strips 1–2 (animParams from index 6) or all
	 * three. update scrolls all three either way.
	 */
	private void chooseWaveRange() {
		
		canvas.extraWaves = true;
		if (canvas.extraWaves) {
			if (canvas.level <= 2)
				loopJ = 1;
			else
				loopJ = 2;
			
			// Levels up to 2 pass 1 to TheMIDlet.rnd, others 2, choosing between the two cases.
			switch (TheMIDlet.rnd(loopJ)) {
			case 0:
				waveStart = 1;
				waveEnd = 3;
				waveIndex = 6;
				break;
			case 1: 
				waveStart = 0;
				waveEnd = 3;
				waveIndex = 0;
			}
			return;
		}
		if (TheMIDlet.rnd(2) == 0) {
			waveStart = 0;
			waveEnd = 1;
			waveIndex = 0;
			return;
		}
		waveStart = 1;
		waveEnd = 3;
		waveIndex = 6;
	}

	/**
	 * Each strip is clipped to its band and drawn twice, 128 px apart, so the scrolled image wraps
	 * around.
	 */
	private void drawWaves(Graphics graph) {
	
		loopI = waveStart;
		loopJ = waveIndex;
		while (loopI < waveEnd) {
			graph.setClip(0, animParams[loopJ + 2], 128, animParams[loopJ + 3]);
			graph.drawImage(background, waveOffsetX[loopI], animParams[loopJ + 5],
					Graphics.TOP | Graphics.LEFT);
			graph.drawImage(background, waveOffsetX[loopI] + animParams[loopJ + 4],
					animParams[loopJ + 5], Graphics.TOP | Graphics.LEFT);
			loopI++;
			loopJ += 6;
		}
	}

	/**
	 * Each bird starts inactive with its own random wait.
	 */
	private void initBirds() {
		
		for (loopI = 0; loopI < 2; loopI++) {
			birdActive[loopI] = false;
			scheduleBird(loopI);
		}
	}

	/**
	 * Wait of (12000 + rnd(10000)) / 100 updates before the bird appears.
	 */
	private void scheduleBird(int index) {
		birdTimer[index] = (short) ((12000 + TheMIDlet.rnd(10000)) / 100);
	}

	/**
	 * A waiting bird counts down and then launches from a random side. An active bird moves each
	 * update and returns to waiting once fully off screen.
	 */
	private void updateBirds() {
		for (loopI = 1; loopI >= 0; loopI--) {
			if (!birdActive[loopI]) {
				birdTimer[loopI]--;
				if (birdTimer[loopI] == -1) {
					birdActive[loopI] = true;
					birdFrameTick[loopI] = 0;
					birdFlapTick[loopI] = 0;
					loopJ = TheMIDlet.rnd(2);
					birdSprites[loopI].setFrame(loopJ, birdSwoopAnim);
					if (loopJ == 0)
						birdSprites[loopI].x = -birdSprites[loopI].getFrameWidth();
					else 
						birdSprites[loopI].x = 128;
						
					// Retries the height until it is at least 20 px from the other bird when that
					// one is flying.
					do {
						birdSprites[loopI].y = 20 + TheMIDlet.rnd(120);
					} while (birdActive[1 - loopI] && Math.abs(birdSprites[loopI].y - birdSprites[1 - loopI].y) < 20);
					// hits is reused as horizontal speed, 1 plus rnd(2), negated for birds
					// starting on the right.
					birdSprites[loopI].hits = 1 + TheMIDlet.rnd(2);
					if (loopJ == 1)
						birdSprites[loopI].hits *= -1;
						
					// tickLimit is reused as vertical drift of ±1 per 12 updates. Birds near the
					// top are forced down and those near the bottom forced up.
					birdSprites[loopI].tickLimit = TheMIDlet.rnd(2);
					if (birdSprites[loopI].tickLimit == 0)
						birdSprites[loopI].tickLimit = -1;
					if (birdSprites[loopI].y < 30)
						birdSprites[loopI].tickLimit = 1;
					if (birdSprites[loopI].y > 130)
						birdSprites[loopI].tickLimit = -1;
				}
			} else {
				birdSprites[loopI].advance();
				birdFlapTick[loopI]++;
				if (birdFlapTick[loopI] == 12) {
					birdSprites[loopI].y += birdSprites[loopI].tickLimit;
					birdFlapTick[loopI] = 0;
				}
				birdFrameTick[loopI]++;
				// The counter resets at 1, so x changes on every update.
				if (birdFrameTick[loopI] == 1) {
					birdSprites[loopI].x += birdSprites[loopI].hits;
					birdFrameTick[loopI] = 0;
				}
				if (birdSprites[loopI].x >= 128 || birdSprites[loopI].x <= -birdSprites[loopI].getFrameWidth()) {
					birdActive[loopI] = false;
					scheduleBird(loopI);
				}
			}
		}
	}
	
	/**
	 * Moves to the next level and prepares its title card. It returns false after level 15, with
	 * nothing else changed. slotIndex is reused as the number of intro text lines: 0 for a plain
	 * timed title, 2 or 3 for the animated scene.
	 */
	public final boolean advanceLevel() {
		canvas.level++;
		if (canvas.level == 16) {
			return false;
		}
	
		try {
			introImages[0] = Image.createImage("/e0.png");
			for (loopI = 0; loopI < 2; loopI++) {
				introSprites[loopI] = new Sprite(introImages, (short) 2);
			}
		} catch (Exception e) {
		}
	
		// Progress is saved for resetLevel to resume at this level.
		if (canvas.level >= 2) {
			canvas.savedLevel = canvas.level;
			canvas.savedScore = score;
			canvas.savedLives = lives;
			canvas.savedBonusThreshold = bonusThreshold;
		}
		
		// Each level has three strings from index 44. For example, level 3 uses 50–52. "<null>" as
		// the first gives no lines, and "<free>" as the third leaves two.
		slotIndex = 3;
		introRowIndex = 44 + (canvas.level - 1) * 3;
		if (canvas.strings[introRowIndex].compareTo("<null>") == 0)
			slotIndex = 0;
		else if (canvas.strings[introRowIndex + 2].compareTo("<free>") == 0)
			slotIndex = 2;
		
		// Centers the plain title in both axes. titleFrame counts down 18 ticks before keyCooldown
		// begins counting; the keyCooldown = 5 at the end of this method overrides the 0 here.
		if (slotIndex == 0) {
			tempX = (160 - canvas.font.lineHeight) / 2;
			tempY = tempX;
			titleFrame = 18;
			keyCooldown = 0;
		} else {
			for (loopI = 0; loopI < 2; loopI++) {
				introSprites[loopI].setData(0, introSpriteAnim);
				introSprites[loopI].setFrame(0, introOffset);
				introSprites[loopI].x = 4 + loopI * 70;
				// Speeds 3 and 2; both intro sprites only move right.
				introSprites[loopI].hits = 3 + loopI * -1;
			}
			if (slotIndex == 2)
				introY = 42;
			if (slotIndex == 3)
				introY = 34;
	
			loopI = -1;
			titleFrame = -1;
			tempX = -1;
			tempY = -1;
			introAlign = -1;
			introOffsetX = 0;
			introOffsetY = -1;

			// Per-level scene. Cases that set loopI show an actor frame as the player. Cases that
			// set titleFrame without tempY use it as a row of typeTable to place the tile, and the
			// tile then shows the level number.
			switch (canvas.level) {
			case 1: 
			case 15:
				player.setData(0, walkAnim);
				player.setFrame(8, jumpAnim);
				player.y = 86;
				introOffsetX = -1;
				introOffsetY = 6;
				break;

			case 7: 
			case 2: 
			case 13:
				player.setData(0, walkAnim);
				player.setFrame(8, jumpAnim);
				if (canvas.level == 2 || canvas.level == 7) {
					// Levels 2 and 7 jump two columns (36 px) and level 13 hops one (18 px),
					// starting left of center so the player lands on the title tiles.
					introPath = sidewaysTurns[0];
					player.x = (128 - player.getFrameWidth()) / 2
							- tileImages[0].getWidth() / 2
							- tileImages[0].getWidth() / 2;
				}
				if (canvas.level == 13) {
					introPath = sidewaysMoves[0];
					player.x = (128 - player.getFrameWidth()) / 2
							- tileImages[0].getWidth() / 2;
				}
				player.y = 90;
				// Level 13 shows two tiles whose values updateIntro cycles separately.
				titleFrame = titleFrame2 = (short) canvas.level;
				tempX = player.x;
				tempY = player.y + 8;
				titleStep = 0;
				pathIndex = -1;
				moveX = 1;
				break;
		
			case 3:
				loopI = 20;
				player.y = 88;
				introOffsetX = 1;
				introOffsetY = 2;
				break;
			case 5: 
				loopI = 21;
				introAlign = 1;
				player.y = 88;
				titleFrame = 7;
				introOffsetY = 4;
				introSpeed = 1;
				break;
			
			case 4:
				player.setData(0, walkAnim);
				player.setFrame(7, jumpAnim);
				introAlign = 0;
				player.y = 88;
				introOffsetY = 4;
				tempY = player.y + 2;
				titleFrame = (short) canvas.level;
				break;

			case 6: 
				loopI = 18;
				introAlign = 0;
				player.y = 84;
				titleFrame = 4;
				introOffsetX = 0;
				introOffsetY = 4;
				break;
			case 8: 
				loopI = 10;
				introAlign = 0;
				player.y = 86;
				titleFrame = 2;
				break;
		
			case 11: 
				loopI = 14;
				introAlign = 0;
				player.y = 86;
				titleFrame = 3;
				break;

			}
			// The player sprite is switched to the actor manager's frames for levels whose scene
			// is an actor.
			if (loopI != -1) {
				player.setData(0, actorManager.frameTable);
				player.setFrame(loopI, actorManager.spawnTable);
			}
	
			if (introAlign == 0)
				player.x = (128 - player.getFrameWidth()) / 2 + introOffsetX;
			if (introAlign == 1)
				player.x = -player.getFrameWidth();
			// tempY places the tile above the actor by that actor type's height from typeTable.
			if (titleFrame != -1 && tempY == -1) {
				tempY = player.y
						- actorManager.typeTable[titleFrame][1];
				titleFrame = (short) canvas.level;
			}
			if (titleFrame != -1 && tempX == -1) {
				tempX = ((128 - tileImages[titleFrame].getWidth()) / 2);
			}
	
			introSpeedTimer = introSpeed;
	
			// loopJ = -1 arms level 5's one-time tile change for the first pass of the walking
			// actor.
			loopI = -1;
			loopJ = -1;
			
			introSprites[0].y = 8;
			if (introOffsetY == -1)
				introSprites[1].y = player.y + 2;
			else
				introSprites[1].y = player.y + introOffsetY;
			introTick = 0;
		}
		keyCooldown = 5;
		introDrawn = false;
		return true;
	}
	
	/**
	 * Plain title: waits out titleFrame, then counts keyCooldown up and leaves at 40. Scene:
	 * scrolls the intro sprites every second update, runs the level's animation, and leaves on a
	 * key press once keyCooldown has run down.
	 */
	public final void updateIntro() {
		
		if (slotIndex == 0) {
			if (titleFrame > -1) {
				titleFrame--;
				return;
			}
			// renderIntro hides the text once this reaches 30, so it vanishes 10 ticks before
			// leaving.
			keyCooldown++;
			if (keyCooldown >= 40) {
				canvas.pendingCommand = 0;
			}
		} else {
			introTick++;
			// The sprites wrap to their width plus 10 px left of the screen after passing x 128.
			if (introTick >= 2) {
				introTick = 0;
				for (loopI = 0; loopI < 2; loopI++) {
					introSprites[loopI].x += introSprites[loopI].hits;
					if (introSprites[loopI].x >= 128)
						introSprites[loopI].x = -(introSprites[loopI].getFrameWidth() + 10);
				}
			}
	
			introRowY = player.y;
	
			switch (canvas.level) {
			case 1: 
			case 3: 
			case 15:
				// Levels 1, 3 and 15 keep the player centered on the lower scrolling sprite.
				player.x = introSprites[1].x
					+ (introSprites[1].getFrameWidth() - player.getFrameWidth()) / 2
					+ introOffsetX;
				break;
		
			case 13: 
			case 7: 
			case 2:
				// Steps the intro path one entry per update, then reverses direction. introPath
				// steps sum to 0 in y, so the player returns to the same height.
				pathIndex++;
				if (pathIndex < (byte) introPath.length) {
					player.x += introPath[pathIndex][0] * moveX;
					player.y += introPath[pathIndex][1];
					break;
				}
				// Every third round trip on level 13, the right tile advances after the outward
				// hop and the left tile after the return, each wrapping after 15.
				if (canvas.level == 13) {
					if (moveX == 1) {
						titleStep++;
						if (titleStep == 3) {
							titleFrame2++;
							if (titleFrame2 >= 16)
								titleFrame2 = 0;
						}
					}
					if (moveX == -1 && titleStep == 3) {
						titleStep = 0;
						titleFrame++;
						if (titleFrame >= 16)
							titleFrame = 0;
					}
				}
				pathIndex = -1;
				moveX = -moveX;
				break;
			case 5:
				introSpeedTimer--;
				if (introSpeedTimer <= 0) {
					introSpeedTimer = introSpeed;
					player.x++;
					if (player.x >= 128) {
						player.x = -player.getFrameWidth() - 20;
						loopJ = -1;
					}
				}
				// Level 5 changes the tile once per pass, when the walker's right edge reaches
				// mid-screen; loopJ latches this until the walker wraps.
				if (loopJ == -1 && player.x + player.getFrameWidth() >= 64) {
					titleFrame++;
					if (titleFrame >= canvas.level)
						titleFrame = 0;
					loopJ = 0;
				}
			}
		
			if (keyCooldown > 0) {
				keyCooldown--;
				return;
			}
		
			if (canvas.keyDown == 1)
				canvas.pendingCommand = 0;
		}
	}
	
	/**
	 * The plain title redraws the full screen every frame. The scene draws its static parts once
	 * (or when the canvas asks), then each frame repaints only the band above the text and the
	 * area from the player's last y down to 120 before drawing moving parts.
	 */
	public final void renderIntro(Graphics graph) {
	
		// intro
		if (slotIndex == 0) {
			//plain blue background
			graph.setColor(0x0, 0x0, 0x80);
			graph.fillRect(0, 0, 128, 160);
			tempX = canvas.font.centerOffset("- " + canvas.strings[3] + "  " + canvas.level + " -", 128, titleFrame);
			// The text disappears once keyCooldown reaches 30.
			if (keyCooldown < 30)
				canvas.font.drawText("- " + canvas.strings[3] + "  " + canvas.level + " -", titleFrame, tempX, tempY, graph);
			
		} else {
			if (!introDrawn || canvas.redrawAll) //draw the static background once
			{
				graph.setColor(0x3030A5);
				graph.fillRect(0, 0, 128, 120);
				for (col = 0; col < 128; col += 32)
					for (row = 120; row < 160; row += 32) {
						graph.setClip(col, row, 32, 32);
						graph.drawImage(introImages[0], col, row, Graphics.TOP | Graphics.LEFT);
				}
				
				graph.setColor(0x008000);
				graph.setClip(0, 0, 128, 160);
				graph.fillRect(0, 120, 128, 4);
				for (loopI = 0; loopI < 3; loopI++) {
					if (loopI < slotIndex) {
						canvas.font.drawText(canvas.strings[introRowIndex + loopI], -1,
								canvas.font.centerOffset(canvas.strings[introRowIndex + loopI], 128, -1),
								introY + loopI * (canvas.font.lineHeight + 1), graph);
					}
				}
				canvas.font.drawText(canvas.strings[4], -1,
						canvas.font.centerOffset(canvas.strings[4], 128, -1), 136, graph);
				introDrawn = true;
				canvas.redrawAll = false;
			}
			// The top fill also covers the level line at y 10, which is redrawn below every frame.
			graph.setColor(0x3030A5);
			graph.fillRect(0, 0, 128, introY);
			graph.fillRect(0, introRowY, 128, 120 - introRowY);
			for (loopI = 0; loopI < 2; loopI++) {
				introSprites[loopI].draw(graph);
			}

			canvas.font.drawText("- " + canvas.strings[3] + " " + canvas.level + " -", -1,
					canvas.font.centerOffset("- " + canvas.strings[3] + " " + canvas.level + " -", 128, -1), 10, graph);
	
			if (titleFrame != -1)
				graph.drawImage(tileImages[titleFrame], tempX, tempY, Graphics.TOP | Graphics.LEFT);
	
			switch (canvas.level) {
			// Level 2 has no break, so it also runs level 7's draw: level 2 shows tiles at +0, +18
			// and +36, and level 7 at +0 and +36.
			case 2: 
				graph.drawImage(tileImages[titleFrame], tempX + 18, tempY,
						Graphics.TOP | Graphics.LEFT);
			case 7:
				
				graph.drawImage(tileImages[titleFrame], tempX + 18 + 18, tempY,
						Graphics.TOP | Graphics.LEFT);
				break;
			case 13:
				graph.drawImage(tileImages[titleFrame2], tempX + 18, tempY,
						Graphics.TOP | Graphics.LEFT);
				break;
			}
			player.advance();
			player.draw(graph);
		}
	}

	/**
	 * Drops the intro images and locks input by queuing the start popup, so the level opens with
	 * that popup; updatePopup releases keyCooldown when it ends.
	 */
	public final void dispose() {
		introImages[0] = null;
		for (loopI = 0; loopI < 2; loopI++)
			introSprites[loopI] = null;
		canvas.sound.stop(5);
		keyCooldown = 666;
		startPopup(0, 4);
	}
}
