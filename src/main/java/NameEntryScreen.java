/*
 * Runs the end-of-game screen: it shows a game-over or victory page, then, if the final score
 * earned a place in the shared 16-row high-score table, lets the player type a name for that row
 * with multi-tap keypad input. init must run first; it picks the page, inserts the score into the
 * GameCanvas tables and positions the visible window. update and render are then called each frame
 * and share the state byte: 0 is the loss page, 1 the victory page, 10 name entry. Confirming the
 * name copies it to GameCanvas.cfgLastName and asks the canvas to save.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class NameEntryScreen
{
	private GameCanvas game;
	private long waitTicks;
	private byte state;
	private boolean rowsDrawn;
	/**
	 * Keypad group index of the most recent digit key, or -1 when no multi-tap cycle is running;
	 * prevDigit keeps the value from the previous key press.
	 */
	private int pendingDigit;
	private int prevDigit;
	private int cycleIndex;
	private int cursorPos;
	private byte blinkPhase;
	private short blinkTimer;
	private boolean fresh;
	private boolean editing;
	private short editTimer;
	private Image[] images;
	private byte selectedRow;
	private byte scrollTop;
	private byte rankValue;
	private short rowY;
	private Sprite winSprite;
	/**
	 * Shared scratch loop variable reused by the constructor, update and render, so it has no
	 * meaning between calls.
	 */
	public int counter;
	public int textX;
	public int lineY;
	public int score;
	private short animTick;
	private boolean musicStarted;
	private short speedTick;
	private short speedLevel;
	private short speedLimit;
	// characters cycled by each keypad key, indexed by key group
	private final String[][] keyChars = {
		{"&@-1"}, {"ABC2"}, {"DEF3"},
		{"GHI4"}, {"JKL5"}, {"MNO6"},
		{"PQRS7"}, {"TUV8"}, {"WXYZ9"},
		{" !.:0"} };
	private short[] winAnim = {0, 1, 0, 0};
	private short[] winFrame = {32, 0, 40, 16};

	public NameEntryScreen(GameCanvas game)
	{
		this.images = new Image[3];
		this.game = game;
		try
		{
			this.counter = 0;
			while (this.counter < 3)
			{
				// Images e0..e2 serve as the name-entry background tile, the loss picture and the
				// victory banner. If a load throws, that entry and any later ones stay null.
				this.images[this.counter] = Image.createImage("/e" + this.counter + ".png");
				++this.counter;
			}
		}
		catch (Exception ex)
		{
		}
	}

	public final void init()
	{
		GameCanvas.clearSavedGame();
		this.score = GameCanvas.finalScore;
		if (!GameCanvas.gameWon)
		{
			this.state = 0;
		} else
		{
			this.state = 1;
		}
		if (this.state == 1)
		{
			this.winSprite = new Sprite(this.images, (short) 2);
			this.winSprite.setData(0,
									this.winFrame);
			this.winSprite.setFrame(0, this.winAnim);
			this.winSprite.y = 12;
			this.winSprite.x = 80;
			this.animTick = 0;
			this.speedTick = 0;
			this.speedLevel = 0;
			this.speedLimit = 0;
			GameCanvas.sound.play(6);
		}
		// findSlot already writes the new score into the table, so by the time the name is entered
		// the row exists under the last used name.
		this.selectedRow = findSlot();
		if (this.selectedRow > -1)
		{
			this.rankValue = 3;
			// Places the new row about three lines below the top of the seven visible rows,
			// clamped so that scrollTop stays within 0..9 (9 + 7 = 16). For example, row 1 gives
			// -2, clamped to scrollTop 0 with rankValue 1. Row 14 gives 11, clamped to 9 with
			// rankValue 5, so rowY = 24 + 5 * 16 = 104.
			this.scrollTop =
					(byte) (selectedRow - rankValue);
			if (this.scrollTop < 0)
			{
				this.rankValue = (byte) (rankValue + scrollTop);
				this.scrollTop = 0;
			}
			if (this.scrollTop > 9)
			{
				this.rankValue =
						(byte) (this.rankValue + (scrollTop - 9));
				this.scrollTop =
						(byte) (this.scrollTop - (scrollTop - 9));
			}
			this.rowY = (short) (24 + rankValue * 16);
			this.fresh = true;
			this.blinkPhase = 0;
			this.blinkTimer = 5;
			this.pendingDigit = -1;
			this.cursorPos = 0;
			this.editing = false;
			this.editTimer = 0;
		}
		this.musicStarted = false;
		this.rowsDrawn = false;
		// Frames skipped before input is read, so a key still held from the game is not taken at
		// once.
		this.waitTicks = 3L;
	}

	public final void update()
	{
		if (waitTicks > 0L)
		{
			--waitTicks;
		} else
		{
			switch (this.state)
			{
			case 0:
			case 1:
				if (this.state == 1)
				{
					// Moves the banner sprite one pixel left every 7 frames and wraps it to x =
					// 138 once it has fully left the screen.
					if (++this.animTick >= 7)
					{
						this.animTick = 0;
						if (--winSprite.x < -winSprite.getFrameWidth())
						{
							winSprite.x = 138;
						}
					}
					// speedLimit starts at 0, so the first frame passes this test without
					// advancing the level and sets the limit to 3500. After that the level cycles
					// 1, 2, 0 every speedLimit / 100 frames, which is 25 or 35.
					if (++this.speedTick >= this.speedLimit / 100)
					{
						this.speedTick = 0;
						if (this.speedLimit != 0 &&
							++this.speedLevel > 2)
						{
							this.speedLevel = 0;
						}
						if (this.speedLevel == 0)
						{
							this.speedLimit = 3500;
						}
						if (this.speedLevel == 1)
						{
							this.speedLimit = 2500;
						}
						if (this.speedLevel == 2)
						{
							this.speedLimit = 3500;
						}
					}
					if (!this.musicStarted)
					{
						GameCanvas.sound.playMusic(8);
						this.musicStarted = true;
					}
				}
				if (game.keyDown == 1)
				{
					// FIRE counts as the right soft key, so either one leaves the result page.
					if (game.gameAction == Canvas.FIRE)
					{
						game.lastKey = TheMIDlet.SOFTKEY_RIGHT;
					}
					if (game.lastKey == TheMIDlet.SOFTKEY_RIGHT)
					{
						// With no high-score row there is nothing to name, so the screen hands
						// control straight back through pendingCommand.
						if (this.selectedRow == -1)
						{
							game.pendingCommand = 0;
							game.pleaseWait = true;
						} else
						{
							this.state = 10;
							this.waitTicks = 3L;
						}
						// Consumes the key so it is not handled again on the next frame.
						game.keyReleased(0);
					}
				}
				break;
			case 10:
				if (game.keyDown == 1)
				{
					// Saves the previous digit before clearing, so a repeat press of the same key
					// can be told apart from a new key below.
					this.prevDigit = this.pendingDigit;
					this.pendingDigit = -1;
					switch (game.lastKey)
					{
					case TheMIDlet.SOFTKEY_DELETE:
					case TheMIDlet.SOFTKEY_LEFT:
						this.clearIfFresh();
						// A '.' marks an empty position. If the cursor sits on one and no letter
						// is being cycled, delete steps back and blanks the previous character.
						// Otherwise it blanks the character under the cursor.
						if (GameCanvas.cfgNames[this.selectedRow].charAt(this.cursorPos) == '.' &&
							!this.editing)
						{
							if (this.cursorPos > 0)
							{
								--this.cursorPos;
							}
							this.counter = this.cursorPos;
						} else
						{
							this.counter = this.cursorPos;
						}
						GameCanvas.cfgNames[this.selectedRow].setCharAt(this.counter, '.');
						this.blinkPhase = 0;
						this.blinkTimer = 5;
						this.editing = false;
						this.fresh = false;
						this.waitTicks = 2L;
						game.keyReleased(0);
						break;
					case TheMIDlet.SOFTKEY_RIGHT:
						GameCanvas.cfgLastName.setLength(0);
						GameCanvas.cfgLastName.append((Object) GameCanvas.cfgNames[this.selectedRow]);
						game.pleaseWait = true;
						game.saveRequested = true;
						game.pendingCommand = 0;
						game.keyReleased(0);
						break;
					case Canvas.KEY_NUM0:
						this.pendingDigit = 9;
						break;
					case Canvas.KEY_NUM1:
						this.pendingDigit = 0;
						break;
					case Canvas.KEY_NUM2:
						this.pendingDigit = 1;
						break;
					case Canvas.KEY_NUM3:
						this.pendingDigit = 2;
						break;
					case Canvas.KEY_NUM4:
						this.pendingDigit = 3;
						break;
					case Canvas.KEY_NUM9:
						this.pendingDigit = 8;
						break;
					case Canvas.KEY_NUM7:
						this.pendingDigit = 6;
						break;
					case Canvas.KEY_NUM8:
						this.pendingDigit = 7;
						break;
					case Canvas.KEY_NUM5:
						this.pendingDigit = 4;
						break;
					case Canvas.KEY_NUM6:
						this.pendingDigit = 5;
						break;
					default:
						break;
					}
					if (this.pendingDigit != -1)
					{
						this.clearIfFresh();
						// A new key starts from letterIndex. Pressing the same key again before
						// the edit timer expires advances through its letters and wraps to 0 at
						// the end of the group.
						if (this.prevDigit != this.pendingDigit)
						{
							this.cycleIndex = this.letterIndex();
						} else
						{
							++this.cycleIndex;
						}
						if (this.cycleIndex >= this.keyChars[this.pendingDigit][0].length())
						{
							this.cycleIndex = 0;
						}
						GameCanvas.cfgNames[this.selectedRow].setCharAt(this.cursorPos, this.keyChars[this.pendingDigit][0].charAt(this.cycleIndex));
						this.blinkPhase = 0;
						this.blinkTimer = 5;
						this.editing = true;
						this.editTimer = 0;
						this.waitTicks = 2L;
					} else
					{
						switch (game.gameAction)
						{
							case Canvas.LEFT:
								// The left soft key reaches this switch after its delete handling,
								// so it is excluded here to keep it from also moving the cursor.
								if (game.lastKey != TheMIDlet.SOFTKEY_LEFT && this.cursorPos > 0)
								{
									--this.cursorPos;
									this.blinkPhase = 0;
									this.blinkTimer = 5;
									this.waitTicks = 2L;
									this.fresh = false;
									this.editing = false;
								}
								break;
							case Canvas.RIGHT:
								// Names have five positions, 0..4.
								if (this.cursorPos < 4)
								{
									++this.cursorPos;
									this.blinkPhase = 0;
									this.blinkTimer = 5;
									this.waitTicks = 2L;
									this.fresh = false;
									this.editing = false;
								}
								break;
							default:
								break;
						}
					}
				}
				// After 12 frames without another press of the same key, the letter is committed
				// and the cursor moves on; pendingDigit is cleared so the next press starts a
				// fresh cycle.
				if (this.editing && ++this.editTimer >= 12)
				{
					if (this.cursorPos < 4)
					{
						++this.cursorPos;
					}
					this.blinkPhase = 0;
					this.blinkTimer = 5;
					this.editing = false;
					this.pendingDigit = -1;
				}
				break;
			default:
				break;
			}
		}
	}

	public final void render(Graphics g)
	{
		switch (this.state)
		{
		case 0:
			g.setColor(0);
			g.fillRect(0, 0, 128, 160);

			// Anchor 20 is TOP|LEFT, and the shift centres the picture on the 128-pixel-wide
			// screen.
			g.drawImage(this.images[1], 128 - this.images[1].getWidth() >> 1, 32, 20);
			game.font.drawCentered(game.strings[11], -1, 10, g);
			this.textX = 64 - game.font.measureText(game.strings[10] + " : ", -1);
			game.font.drawText(game.strings[10] + " : ", -1, this.textX, 102, g);
			game.font.drawNumber(this.score, 6, -1, 64, 102, g);
			this.textX = 64 - game.font.measureText(game.strings[3] + " : ", -1);
			game.font.drawText(game.strings[3] + " : ", -1, this.textX, 118, g);
			game.font.drawNumber(GameCanvas.level, 2, -1, 64, 118, g);

			game.drawSoftKeys(null, game.strings[32], g);
			break;
		case 1:
			g.setColor(0, 0, 0);
			g.fillRect(0, this.images[2].getHeight(), 128, 160 - this.images[2].getHeight());
			g.drawImage(this.images[2], 0, 0, 20);
			this.winSprite.draw(g);
			this.counter = 0;
			this.lineY = 1;
			while (this.counter < 3)
			{
				game.font.drawCentered(game.strings[12 + this.counter], -1, this.lineY, g);
				++this.counter;
				this.lineY += game.font.lineHeight;
			}
			this.textX = 64 - game.font.measureText(game.strings[10] + " : ", -1);

			game.font.drawText(game.strings[10] + " : ", -1, this.textX, 120, g);

			game.font.drawNumber(this.score, 6, -1, 64, 120, g);

			game.drawSoftKeys(null, game.strings[30], g);
			break;
		case 10:
			// The tiled background and the table are only repainted on the first frame or when the
			// canvas asks for a full redraw. Each later frame repaints just the name cell, cursor
			// and soft keys.
			if (!this.rowsDrawn || game.redrawAll)
			{
				this.textX = 0;
				while (this.textX < 128)
				{
					this.lineY = 0;
					while (this.lineY < 160)
					{
						g.setClip(this.textX, this.lineY, 32, 32);
						g.drawImage(this.images[0], this.textX, this.lineY, 20);
						this.lineY += 32;
					}
					this.textX += 32;
				}
				game.font.drawCentered(game.strings[9], -1, 6, g);
				g.setColor(192, 0, 0);
				g.fillRect(0, this.rowY - 1, 128, game.font.lineHeight + 2);
				this.lineY = 24;
				this.counter = this.scrollTop;
				// Draws the seven table rows from scrollTop, with rank, name, score and level in
				// fixed columns 16 pixels apart vertically.
				for (; this.counter < this.scrollTop + 7; this.counter++)
				{
					game.font.drawNumber(this.counter + 1, 2, -1, 2, this.lineY, g);
					game.font.drawGlyph(46, 15, this.lineY, g);
					game.font.drawText(GameCanvas.cfgNames[this.counter].toString(), -1, 20, this.lineY, g);
					game.font.drawNumber(GameCanvas.cfgScores[this.counter], 6, -1, 70, this.lineY, g);
					game.font.drawGlyph(47, 107, this.lineY, g);
					game.font.drawNumber(GameCanvas.cfgLevels[this.counter], 2, -1, 113, this.lineY, g);
					this.lineY += 16;
				}
				this.rowsDrawn = true;
				game.redrawAll = false;
			}
			g.setColor(192, 0, 0);
			// Clears the 50-pixel name cell before redrawing it, because the rest of the row is
			// not repainted every frame.
			g.fillRect(20, this.rowY - 1, 50, game.font.lineHeight + 2);
			this.drawCursor(g);
			game.font.drawText(GameCanvas.cfgNames[this.selectedRow].toString(), 0, 20, this.rowY, g);
			game.drawSoftKeys(game.strings[7], game.strings[32], g);
			break;
		default:
			break;
		}
	}

	/**
	 * Finds the first row whose score is strictly lower, so a tie ranks below the existing entry.
	 * It shifts rows slot..14 down by one, dropping row 15, and writes the last name, score, level
	 * and won flag into the freed row. It returns that row, or -1 if no row qualifies. The inner
	 * loop ends with row = slot - 1, so the outer loop resumes at slot, where slot != -1 blocks a
	 * second insert.
	 */
	private byte findSlot()
	{
		byte slot = -1;
		for (byte row = 0; row < 16; row++)
		{
			if (this.score > GameCanvas.cfgScores[row] &&
				slot == -1)
			{
				slot = row;
				for (row = 14; row >= slot; row--)
				{

					GameCanvas.cfgNames[ row + 1 ].setLength(0);
					GameCanvas.cfgNames[ row + 1 ].append((Object) GameCanvas.cfgNames[row]);
					GameCanvas.cfgScores[ row + 1 ] = GameCanvas.cfgScores[row];
					GameCanvas.cfgLevels[ row + 1 ] =
							GameCanvas.cfgLevels[row];
					GameCanvas.cfgWon[ row + 1 ] =
							GameCanvas.cfgWon[row];
				}
				GameCanvas.cfgNames[slot].setLength(0);
				GameCanvas.cfgNames[slot].append((Object) GameCanvas.cfgLastName);
				GameCanvas.cfgScores[slot] = this.score;
				GameCanvas.cfgLevels[slot] = GameCanvas.level;
				if (!GameCanvas.gameWon)
				{
					GameCanvas.cfgWon[slot] = 0;
				} else
				{
					GameCanvas.cfgWon[slot] = 1;
				}
			}
		}
		return slot;
	}

	/**
	 * Returns the position after the cursor's character within the pressed key's group, or 0 if
	 * the character is not in that group. For example, key 2 on 'A' gives 0 + 1 = 1, so the next
	 * letter is 'B'.
	 */
	private int letterIndex()
	{
		int indexOf;
		if ((indexOf = this.keyChars[this.pendingDigit][0].indexOf(GameCanvas.cfgNames[this.selectedRow].charAt(this.cursorPos))) == -1)
		{
			return 0;
		}
		return indexOf + 1;
	}

	private void drawCursor(Graphics g)
	{
		// Callers reset blinkTimer to 5 and blinkPhase to 0, so the next frame toggles to phase 1
		// and the cursor shows right after any edit. It then toggles every 5 frames.
		if (++this.blinkTimer >= 5)
		{
			this.blinkTimer -= 5;
			this.blinkPhase = (byte) (1 - this.blinkPhase);
		}
		if (this.blinkPhase == 1)
		{
			// The cursor box starts after the width of the text before the cursor and is as wide
			// as the glyph under it; glyphWidth is indexed from character code 32.
			int cursorX = 20 + game.font.measureText(GameCanvas.cfgNames[this.selectedRow].toString().substring(0, this.cursorPos), 0);
			short glyphW = game.font.glyphWidth[GameCanvas.cfgNames[this.selectedRow].charAt(cursorPos) - 32];
			g.setColor(255, 255, 64);
			g.fillRect(cursorX, this.rowY - 1, glyphW, game.font.lineHeight + 2);
		}
	}

	private void clearIfFresh()
	{
		// Only the first edit at position 0 on a fresh entry replaces the whole name, with
		// defaultTable[16][0]. Any cursor move or delete clears fresh first.
		if (this.fresh && this.cursorPos == 0)
		{
			GameCanvas.cfgNames[this.selectedRow].setLength(0);
			GameCanvas.cfgNames[this.selectedRow].append(GameCanvas.defaultTable[16][0]);
			this.fresh = false;
		}
	}
}
