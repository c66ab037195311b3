package srpg.save;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

// GameSession — the main gameplay canvas. Runs the game loop and draws the world,
// its units and dialogue text.
public final class GameSession extends GameCanvas implements Runnable {
    private final byte[][] charData;
    private final short[] shortTable;
    private final int[][][] spriteFrames;
    private final byte[][] dataBlocks;
    private final byte[][] stagePalettes;
    boolean paused;
    private boolean isRedrawNeeded;
    private boolean isBattleOver;
    private boolean needsRedraw;
    private boolean isMenuOpen;
    private boolean autoMode;
    private boolean isItemMode;
    private boolean busy;
    private boolean hasSave;
    private Image[] battleImages;
    private int[] paletteIndex;
    private Image[] spriteImages;
    Image backImage;
    private static boolean isFirstFrame;
    private byte currentPhase;
    String statusText;
    private final Font font;
    short[][] levelData;
    int[][] intTable;
    byte[] byteData;
    short[][] altLevelData;
    int[][] altIntTable;
    private int[][] grid;
    private int[] gameVars;
    private Graphics graphics;
    public int state;
    private int directionBits;
    private int fadeLevel;
    private int command;
    private Random random;
    private static byte currentTrack;
    public static int stepCounter;
    int countL;
    int cameraX2;
    int cameraY2;
    int cursorY;
    int actionIndex;
    int cursorY2;
    int scrollX;
    int scrollY;
    int levelCounter;
    int mapRows;
    private int attackDx;
    private int attackDy;
    private static Player[] musicPlayers;
    private byte[] kinds;
    private short[] kindValues;
    private int[][] animFrames;
    private byte[] flagBytes;
    private int mapHeight;
    private int[][] colorFrames;
    private boolean[] blockedTiles;
    private boolean[] active;
    private int bonusCount;
    private int cameraX;
    private int cameraY;
    private byte[] eventScripts;
    private byte[] unitDirs;
    private short[] dialogSpeakers;
    private byte[] bytesW;
    private int[][] animSequences;
    private int[] unitHeights;
    private int[][] actionQueues;
    private int[] unitWidths;
    private int[] unitX;
    private int[] unitY;
    private Image[] menuIcons;
    private Image[] extraImages;
    private final int[] colorPalette;
    byte[] dataBytes;
    int[] dataInts;
    char[] textChars;
    private char[] dataChars2;
    private int eventParam;
    private int[] dialogOffsets;
    private char[] stringTable;

    private final boolean loadStage(int stage) throws Exception {
        this.setScene(0);
        this.releaseImages();
        final int[] imap = new int[256];
        this.setScene(5);
        InputStream stream;
        (stream = this.getClass().getResourceAsStream("/r" + this.kinds[stage - 1])).skip(this.kindValues[stage - 1]);
        // Entries left at -1 make loadImages skip that tile.
        for (int k = 0; k < imap.length; ++k) {
            imap[k] = -1;
        }
        this.loadMapData(stream, stage - 1, imap);
        this.setScene(30);
        int k;
        // Dialogue tables are replaced only when the stage has any; otherwise the previous ones
        // stay.
        if ((k = this.readShort(stream)) > 0) {
            this.gameVars[52] = 0;
            this.dialogOffsets = new int[k];
            this.stringTable = new char[this.readShort(stream)];
            for (k = 0; k < this.dialogOffsets.length; ++k) {
                // Offsets are stored as unsigned 16-bit values.
                this.dialogOffsets[k] = (this.readShort(stream)) & 65535;
            }
            for (k = 0; k < this.stringTable.length; ++k) {
                this.stringTable[k] = (char)(this.readShort(stream));
            }
        }
        this.setScene(55);
        this.loadTriggers(this.getDataValue(34));
        this.setScene(60);
        stream.close();
        System.gc();
        this.paused = this.dataBlocks[stage - 1][2] == 1;
        InputStream stream1;
        final int[] array = this.colorFrames[this.stagePalettes[stage - 1][0]];
        // The first byte of the tileset file is its tile count.
        k = (stream1 = this.getClass().getResourceAsStream("/t" + dataBlocks[stage - 1][0])).read() & 255;
        // Dropping the old images before allocating lets the old tileset be collected before the
        // new one is built.
        this.menuIcons = null;
        System.gc();
        this.menuIcons = new Image[k];
        this.loadImages(stream1, array, 0, imap, this.menuIcons);
        this.setScene(80);
        InputStream stream2;
        final int[] array2 = this.colorFrames[this.stagePalettes[stage - 1][1]];
        k = (stream2 = this.getClass().getResourceAsStream("/t" + dataBlocks[stage - 1][1])).read() & 255;
        this.extraImages = null;
        System.gc();
        this.extraImages = new Image[k];
        this.loadImages(stream2, array2, 1, imap, this.extraImages);
        this.setScene(100);
        this.push((short)1);
        return true;
    }

    // Tiles are 16x16 with 4-bit palette indices packed two per byte; index 0 is transparent.
    private final void loadImages(final InputStream stream, final int[] array, int index, final int[] array2, final Image[] array3) throws Exception {
        final int[] rgb = new int[256];
        int k = 0;
        int n = 0;
        int n2 = 0;
        int m = 0;
        // The second set reads the map from entry 128, so each set may hold at most 128 tiles
        // within the 256-entry map.
        for (int i = 0; i < array3.length; ++i) {
            // Slot 0 and tiles with a negative map entry still consume their 128 bytes, which
            // keeps the stream aligned; their image stays null.
            if ((n = array2[i + index * 128]) >= 0 && i > 0) {
                k = 0;
                while (k < 256) {
                    // The low nibble is the left pixel of each pair and the high nibble the right.
                    // A nonzero nibble is offset by the palette base taken from the map entry.
                    m = (n2 = ((byte)stream.read())) & 15;
                    rgb[k] = (m == 0) ? 0 : array[m + n];
                    m = 15 & (n2 >> 4);
                    rgb[k + 1] = (m == 0) ? 0 : array[m + n];
                    k += 2;
                }
                array3[i] = Image.createRGBImage(rgb, 16, 16, true);
            }
            else {
                stream.skip(128);
                array3[i] = null;
            }
        }
        System.gc();
        // Per-tile flags follow the pixel data, 126 bytes per set.
        for (int n3 = 0; n3 < 126; ++n3) {
            this.flagBytes[n3 + index * 128] = (byte)stream.read();
        }
        // These four entries are not read from the stream; every call sets them here.
        this.flagBytes[126] = 1;
        this.flagBytes[127] = 0;
        this.flagBytes[254] = 1;
        this.flagBytes[255] = 0;
        stream.close();
    }

	private final void advanceFrame(int unit) {
		int k;
		// The frame index wraps to 0 after the sequence's last frame.
		if ((k = grid[7][unit]) >= animSequences[unit].length - 1) {
			k = 0;
		} else {
			++k;
		}
		setAnimFrame(unit, k);
	}

	private final boolean canMove(int unit, int dir) {
		int offset = 0;
		int tile = grid[9][unit];
		boolean topHit = false;
		boolean bottomHit = false;
		if (dir == 1) {
			// unitY lies just below the 16-pixel-high collision box, which spans unitY - 16 to
			// unitY - 1. Moving up tests one pixel above the box and moving down tests the row at
			// unitY.
			int edge = unitY[unit] - 16 - 1;
			topHit = isPassable(unitX[unit], edge, tile);
			bottomHit = isPassable(unitX[unit] + unitWidths[unit] - 1, edge, tile);
			// offset is the position inside its 16-pixel tile along the axis across the move.
			offset = unitX[unit] & 0xF;
		} else if (dir == 2) {
			topHit = isPassable(unitX[unit], unitY[unit], tile);
			bottomHit = isPassable(unitX[unit] + unitWidths[unit] - 1, unitY[unit], tile);
			offset = unitX[unit] & 0xF;
		} else if (dir == 3) {
			int edge = unitX[unit] - 1;
			topHit = isPassable(edge, unitY[unit] - 16, tile);
			bottomHit = isPassable(edge, unitY[unit] - 1, tile);
			offset = unitY[unit] - 16 & 0xF;
		} else if (dir == 4) {
			int edge = unitX[unit] + unitWidths[unit];
			topHit = isPassable(edge, unitY[unit] - 16, tile);
			bottomHit = isPassable(edge, unitY[unit] - 1, tile);
			offset = unitY[unit] - 16 & 0xF;
		}

		if (unit == 1) {
			attackDx = 0;
			attackDy = 0;
			// When only one side is blocked, the sub-tile offset lets the player slide past the corner.
			if (!topHit || !bottomHit) {
				// Offsets 4, 8 and 12 are the only ones possible because units move 4 pixels per
				// step. If the first corner is open, the shift goes back onto its tile: moving up
				// at x offset 4 gives attackDx = -4. Offset 8 prefers this corner over the second.
				if ((offset == 4 || offset == 8) && topHit) {
					if (dir != 1 && dir != 2) {
						attackDy = -offset;
					} else {
						attackDx = -offset;
					}
				} else if ((offset == 8 || offset == 12) && bottomHit) {
					if (dir != 1 && dir != 2) {
						attackDy = 16 - offset;
					} else {
						attackDx = 16 - offset;
					}
				} else {
					return false;
				}
			}
		} else if (!topHit || !bottomHit) {
			return false;
		}

		// Open terrain is not enough; the move also fails while another unit stands in the way,
		// and findCollidingUnit returns 0 for none.
		return findCollidingUnit(unit, dir) == 0;
	}

	private final void drawUnit(int unit) {
		if (grid[8][unit] != 0) {
			int frame = grid[1][unit];
			byte mapIndex = eventScripts[unit];
			int baseTile = intTable[mapIndex][frame];
			int palette = grid[2][unit];
			int drawX = unitX[unit] - cameraX;
			int drawY = unitY[unit] - cameraY - 24;
			// The tile number is the low 10 bits of the level entry, and sprites are drawn 24
			// pixels above the unit's base point.
			drawTile(levelData[mapIndex][frame] & 0x3FF, palette, drawX, drawY, baseTile, animFrames[isHighLevel(palette)]);
			switch (byteData[mapIndex]) {
				// Type 2 adds a second tile 24 pixels above and returns, so the effect is placed
				// at the top tile only. Type 3 adds it 24 pixels to the right.
				case 2: {
					int upperTile = altIntTable[mapIndex][frame];
					drawTile(altLevelData[mapIndex][frame] & 0x3FF, palette, drawX, drawY - 24, upperTile, animFrames[isHighLevel(palette)]);
					updateEffect(unit, drawX, drawY - 24);
					return;
				}
				case 3: {
					int upperTile = altIntTable[mapIndex][frame];
					drawTile(altLevelData[mapIndex][frame] & 0x3FF, palette, drawX + 24, drawY, upperTile, animFrames[isHighLevel(palette)]);
					break;
				}
				default:
					break;
			}
			updateEffect(unit, drawX, drawY);
		}
	}

    private final void decrementTimer(int index) {
        if (this.grid[6][index] > 0) {
            final int[] array = this.grid[6];
            final int n = index;
            --array[n];
            final int[] array2 = this.grid[5];
            final int n2 = index;
            // Pops the head entry by moving the head 4 ints on, wrapping from 16 back to 0.
            array2[n2] += 4;
            if (this.grid[5][index] >= 16) {
                final int[] array3 = this.grid[5];
                final int n3 = index;
                array3[n3] -= 16;
            }
        }
    }

    // Queues one 4-int action in the unit's ring buffer of up to four entries.
    private final void pushAction(final int n, final int n2, final int n3, final int n4, final int n5) {
        final int n6 = this.grid[6][n];
        final int[] array = this.actionQueues[n];
        // A full queue drops the action without notice.
        if (n6 >= 4) {
            return;
        }
        int slot;
        // Slots wrap within 16 ints: with head 12 and two queued actions, the new one starts at 12
        // + 8 - 16 = 4.
        if ((slot = this.grid[5][n] + n6 * 4) >= 16) {
            slot -= 16;
        }
        array[slot] = n2;
        array[slot + 1] = n3;
        array[slot + 2] = n4;
        array[slot + 3] = n5;
        this.grid[6][n] = n6 + 1;
    }

	private final void markBlockedTiles(final int n) {
        int xo=unitX[n],yo=unitY[n],n2;
        xo -= cameraX;
        n2 = yo - cameraY;
		// Only units overlapping the 240x320 view mark tiles.
		if (xo + this.unitWidths[n] >= 0 && xo < 240) {
			if (n2 > 0 && n2 - this.unitHeights[n] <= 320) {
				int oX = 0;
				int oY = 0;
				switch (this.unitDirs[n]) {
					case 1: {
						oX = 0;
						oY = 16;
						break;
					}
					case 4: {
						oX = -16;
						oY = 0;
						break;
					}
					default:
						break;
				}
				final int startX = unitX[n] + oX + 1;
				final int startY = unitY[n] + oY - 1;
				// Marks a block 3 tiles wide and 4 high ending at the unit's bottom row. It moves
				// down one tile when facing 1 and left one tile when facing 4. Indexes outside the
				// array are skipped.
				for (int i = 0; i < 3; ++i) {
					for (int j = 0; j < 4; ++j) {
						final int tileX = startX >> 4;
						final int tileY = (startY >> 4) - j;
						final int index = tileY * this.bonusCount + tileX + i;
						if (index >= 0 && index < this.blockedTiles.length) {
							this.active[index] = (this.blockedTiles[index] = true);
						}
					}
				}
			}
		}
	}

    private void updateCamera() {
        int cameraX = this.cameraX;
        int cameraY = this.cameraY;
        this.autoMode=false;
        int index;
        // Unit 0 is the camera target; a nonzero data value 37 makes it copy that unit's box.
        if ((index = this.getDataValue(37)) != 0) {
            this.unitX[0] = this.unitX[index];
            this.unitY[0] = this.unitY[index];
            this.unitWidths[0] = this.unitWidths[index];
            this.unitHeights[0] = this.unitHeights[index];
        }
        if (this.isItemMode) {
            this.isItemMode = false;
            this.isRedrawNeeded = true;
            // On a fresh stage, the camera centres the target at 112,184 from the view's top left,
            // clamped to the map. With a 40-tile-wide map, cameraX stays between 0 and 640 - 240 =
            // 400.
            if (this.unitX[0] <= 112) {
                this.cameraX = 0;
            }
            else if (this.unitX[0] >= (this.bonusCount << 4) - 128) {
                this.cameraX = (this.bonusCount << 4) - 240;
            }
            else {
                this.cameraX = this.unitX[0] - 112;
            }
            if (this.unitY[0] <= 184) {
                this.cameraY = 0;
            }
            else {
                if (this.unitY[0] < (this.mapHeight << 4) - 136 + 0) {
                    this.cameraY = this.unitY[0] - 184;
                    // Returning here leaves autoMode false.
                    return;
                }
                this.cameraY = (this.mapHeight << 4) - 320 + 0;
            }
        }
        else {
            // Otherwise the view flips by 176 pixels horizontally or 256 vertically when the
            // target comes within 16 pixels of an edge. It is then clamped so the 240x320 view
            // stays inside the map.
            if (this.unitX[0] - this.cameraX < 16) {
                this.cameraX-=176;
            }
            else if (this.unitX[0] + this.unitWidths[0] + 16 - this.cameraX >= 240) {
                this.cameraX+=176;
            }
            if (this.cameraX + 240 > this.bonusCount << 4) {
                this.cameraX = (this.bonusCount << 4) - 240;
            }
            if (this.cameraX < 0) {
                this.cameraX = 0;
            }
            if (this.unitY[0] - this.unitHeights[0] - 16 < this.cameraY) {
                this.cameraY-=256;
            }
            else if (this.unitY[0] + 16 - this.cameraY >= 320) {
                this.cameraY+=256;
            }
            if (this.cameraY + 320 > this.mapHeight << 4) {
                this.cameraY = (this.mapHeight << 4) - 320;
            }
            if (this.cameraY < 0) {
                this.cameraY = 0;
            }
            // autoMode reports that a flip moved the camera this frame.
            if (cameraX != this.cameraX || cameraY != this.cameraY) {
                this.autoMode=true;
            }
        }
    }

    private final void setAnimFrame(final int n, final int n2) {
        this.grid[7][n] = n2;
        this.grid[1][n] = this.animSequences[n][n2];
    }

    private void setUnitAnim(final int n, final int n2) {
        this.grid[10][n] = (byte)n2;
        this.setAnimSequence(n, this.spriteFrames[n2][this.unitDirs[n] - 1]);
    }

    private final void setAnimSequence(int n, final int[] animSequence) {
        // Sequences are compared by reference, so requesting the running animation again does not
        // restart it.
        if (this.animSequences[n] != animSequence) {
            this.animSequences[n] = animSequence;
            this.setAnimFrame(n, 0);
        }
    }

    private final void updateUnitAi(final int n) {
        final int n2 = -4;
        final int n3 = 4;
        // array[dir] is the x step and array[dir + 4] the y step for directions 1 to 4: up (0,-4),
        // down (0,4), left (-4,0), right (4,0).
        final int[] array = { 0, 0, 0, n2, n3, n2, n3, 0, 0 };
        final byte tileType;
        // grid[9] keeps the last positive tile type under the unit, and canMove uses it for
        // passability.
        if ((tileType = this.getTileType(this.unitX[n], this.unitY[n] - 1)) > 0) {
            this.grid[9][n] = tileType;
        }
        // New decisions are made only once the action queue is empty.
        if (this.grid[6][n] <= 0) {
            if (n == 1 && this.getDataValue(42) == 0) {
                switch (this.fadeLevel) {
                    case 1: case 2: case 3: case 4: {
                        if (this.unitDirs[n] != this.fadeLevel) {
                            this.unitDirs[n] = (byte)this.fadeLevel;
                        }
                        if (this.canMove(n, this.fadeLevel)) {
                            if (this.attackDx != 0 || this.attackDy != 0) {
                                // The corner shift is queued first as a tile placement, so action
                                // 7 puts the unit on the grid before the 4-pixel step runs.
                                this.pushAction(n, 1, 7, this.unitX[n] + this.attackDx >> 4, this.unitY[n] + this.attackDy >> 4);
                            }
                            this.pushAction(n, 1, 3, array[this.fadeLevel], array[this.fadeLevel + 4]);
                            break;
                        }
                        this.setUnitAnim(n, 0);
                        break;
                    }
                    default:
                        this.setUnitAnim(n, 0);
                        break;
                }
                int findCollidingUnit;
                // Only units above 1 can be talked to, so the camera unit and the player are never
                // targets. A value of 0 in grid[4] means nothing runs.
                if (this.command == 5 && (findCollidingUnit = this.findCollidingUnit(1, this.unitDirs[1])) > 1) {
                    final int n4 = this.grid[4][findCollidingUnit];
                    if (n4 > 0) {
                        if ((this.grid[0][findCollidingUnit] & 0x1) != 0x0) {
                            // Turn the other unit to face the player.
                            final byte[] array2 = new byte[] { 0, 2, 1, 4, 3 };
                            final byte b = array2[this.unitDirs[n]];
                            if (this.unitDirs[n] != b) {
                                this.unitDirs[findCollidingUnit] = b;
                            }
                        }
                        this.setUnitAnim(findCollidingUnit, 0);
                        this.pushFrame(n4, 1, 0, this.eventParam);
                    }
                }
            }
            else {
                final byte b4 = this.unitDirs[n];
                int n6;
                // Mode 2 wanders at random, mode 6 loops animation 2, and mode 4 steps its current
                // animation; frames advance only on odd ticks.
                if ((n6 = this.grid[0][n] & 0x7E) != 2) {
                    if (n6 == 6) {
                        this.setUnitAnim(n, 2);
                        if ((this.directionBits & 1) != 0x0) {
                            this.advanceFrame(n);
                            return;
                        }
                        return;
                    }
                }
                else {
                    n6 = this.random.nextInt();
                    // A low nibble below 4 makes the unit wait for 0 to 31 ticks, taken from bits
                    // 4-8.
                    if ((n6 & 0xF) < 4) {
                        this.pushAction(n, (n6 & 0x1F0) >> 4, 5, 0, 0);
                        return;
                    }
                    if ((n6 & 0xF) <= 2) {
                        this.pushAction(n, 1, 1, ((n6 & 0x300) >> 8) + 1, 0);
                        return;
                    }
                    // Walks ahead when possible; otherwise it either idles or turns to a random
                    // direction 1 to 4 from bits 8-9.
                    if (this.canMove(n, b4)) {
                        this.pushAction(n, 1, 3, array[b4], array[b4 + 4]);
                        return;
                    }
                    if ((n6 & 0xF000) >> 12 >= 8) {
                        this.setUnitAnim(n, 0);
                        return;
                    }
                    this.pushAction(n, 1, 1, ((n6 & 0x300) >> 8) + 1, 0);
                    return;
                }
                if (n6 == 4 && (this.directionBits & 1) != 0x0) {
                    this.advanceFrame(n);
                }
            }
        }
    }

    private final void runAction(final int n) {
        final int[] array = this.actionQueues[n];
        if (this.grid[6][n] > 0) {
            // Every tick with a queued action also steps the animation.
            this.advanceFrame(n);
            final int n2 = array[this.grid[5][n] + 1];
            switch (n2) {
                case 1: {
                    this.unitDirs[n] = (byte)array[this.grid[5][n] + 2];
                    this.setUnitAnim(n, this.grid[10][n]);
                    break;
                }
                case 2: {
                    this.setUnitAnim(n, 0);
                    break;
                }
                case 3: {
                    this.setUnitAnim(n, 1);
                    final int[] array2 = this.unitX;
                    final int n3 = n;
                    array2[n3] += array[this.grid[5][n] + 2];
                    final int[] array3 = this.unitY;
                    final int n4 = n;
                    array3[n4] += array[this.grid[5][n] + 3];
                    if (n == 1) {
                        this.isMenuOpen = true;
                        break;
                    }
                    break;
                }
                case 5: {
                    this.setUnitAnim(n, 0);
                    break;
                }
                case 6: {
                    this.grid[8][n] = array[this.grid[5][n] + 2];
                    break;
                }
                case 7: {
                    // Places the unit on a tile position, using only the low 8 bits of each
                    // coordinate.
                    this.unitX[n] = (array[this.grid[5][n] + 2] & 0xFF) * 16;
                    this.unitY[n] = (array[this.grid[5][n] + 3] & 0xFF) * 16;
                    break;
                }
                case 8: {
                    this.bytesW[n] = 0;
                    this.dialogSpeakers[n] = (short)(-array[this.grid[5][n] + 2]);
                    break;
                }
            }
            // The first int of each entry is its remaining tick count. The entry is popped once it
            // reaches zero or below, so a count of 0 still runs once.
            final int head = this.grid[5][n];
            --array[head];
            if (array[head] <= 0) {
                this.decrementTimer(n);
            }
        }
    }

    public final void run() {
        try {
            this.graphics = this.getGraphics();
            this.graphics.setFont(this.font);
            this.loadGameData();
            this.state = -1;
            this.gameVars[19] = 20;
            while (this.isBattleOver) {
                final long iTime = System.currentTimeMillis();
                // directionBits counts frames; its low bits pace animation and ambient sound.
                ++this.directionBits;
                if (this.state == 54) {
                    Thread.yield();
                    continue;
                }
                // In states 3 and 28, a sound may replay on every 16th frame when the random byte
                // is under 15.
                if ((this.state == 3 || this.state == 28) && (this.directionBits & 0xF) == 0x0 && this.nextRandomByte() < 15) {
                    playMusic(this.currentPhase, 1, 5);
                }
				this.drawScreen();
                this.flushGraphics();
                // gameVars[57] holds a pending stage number, and -1 means none. The frame that
                // loads a stage skips the 60 ms wait.
                if (this.gameVars[57] >= 0) {
                    this.loadStage(this.gameVars[57]);
                    this.currentPhase = ((this.charData[this.gameVars[57] - 1][0] == -1) ? (byte) 0 : (byte) 3);
                    playMusic(this.currentPhase, 1, 5);
                    this.gameVars[57] = -1;
                    // Makes the next camera update centre on the target instead of flipping.
                    this.isItemMode = true;
                }
				else while ((System.currentTimeMillis()) - iTime < 60) {
					Thread.yield();
				}
			}
            stopSound(GameSession.currentTrack);
            MIDletApp.quit();
        }
        catch (Exception ex) {
            this.statusText = "iGameState: " + this.state + " " + ex.toString();
            // State 12345 makes paint show the error text.
            this.state = 12345;
            this.paint(this.graphics);
            this.flushGraphics();
        }
    }

    private final void saveMaskRecord(int n) {
        RecordStore recordStore = null;
        boolean b = false;
        try {
            try {
                recordStore = RecordStore.openRecordStore("s_mask", false);
            }
            catch (RecordStoreNotFoundException ex) {
                recordStore = RecordStore.openRecordStore("s_mask", true);
                b = true;
            }
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            // Record layout: int, short, byte, the player's x and y as shorts, the ranges, then a
            // final short. Reading it back has to follow the same order.
            dataOutputStream.writeInt(this.gameVars[5]);
            dataOutputStream.writeShort(this.getDataValue(32));
            dataOutputStream.writeByte(this.getDataValue(10));
            dataOutputStream.writeShort(this.unitX[1]);
            dataOutputStream.writeShort(this.unitY[1]);
            // dataChars2[n] holds the number of ranges, followed by (start, length) pairs. With n
            // = 10 and dataChars2[10] = 2, the pairs are read from 11-12 and 13-14. The
            // pre-increment leaves n on the first pair.
            final char c = this.dataChars2[++n - 1];
            for (int i = 0; i < c; ++i) {
                final char c2 = this.dataChars2[n];
                final char c3 = this.dataChars2[n + 1];
                for (int j = 0; j < c3; ++j) {
                    dataOutputStream.writeShort(this.dataChars2[c2 + j]);
                }
                n += 2;
            }
            dataOutputStream.writeShort(this.getDataValue(52));
            // A newly created store gets its first record through addRecord, and an existing one
            // has record 1 overwritten, so the save always sits in record 1.
            if (b) {
                recordStore.addRecord(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.size());
            }
            else {
                recordStore.setRecord(1, byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.size());
            }
            dataOutputStream.close();
            byteArrayOutputStream.close();
            recordStore.closeRecordStore();
        }
        catch (Exception ex2) {
        }
    }

    private final void setDrawColor(final int color) {
        this.graphics.setColor(color);
    }

    private final void setRecordChar(final int n, final int n2) {
        this.dataChars2[this.gameVars[65] + n] = (char)n2;
    }

    private void setRecordEntry(final int n, final int n2, final int n3) {
        // Entries are rows of 17 chars, starting at the offset in data value 8.
        this.dataChars2[this.getDataValue(8) + n * 17 + n2] = (char)n3;
    }

    private void setRecordField(final int n, final int n2) {
        this.dataChars2[this.getDataValue(17) + n] = (char)n2;
    }

    private void setRecordSlot(final int n, final int n2, final int n3) {
        this.dataChars2[this.getRecordOffset(n, 11) + n2 + 1] = (char)n3;
    }

    public final void showNotify() {
        if (GameSession.isFirstFrame) {
            playMusic(GameSession.currentTrack, 1, 5);
        }
    }

    private int readRecordShort(final int n, final int n2) {
        // Rows are 6 chars wide; the cast makes the value signed.
        return (short)this.dataChars2[this.getDataValue(25) + n * 6 + n2];
    }

    private static boolean stopSound(final byte b) {
        GameSession.isFirstFrame = false;
        // 400 is Player.STARTED. The flag ends true only when a playing track was stopped, and
        // only then does showNotify replay currentTrack. Rewinding makes that replay start from
        // the beginning.
        if (GameSession.musicPlayers[b] != null && GameSession.musicPlayers[b].getState() == 400) {
            try {
                GameSession.isFirstFrame = true;
                GameSession.musicPlayers[b].stop();
                GameSession.musicPlayers[b].setMediaTime(0L);
            }
            catch (Exception ex) {}
        }
        return GameSession.isFirstFrame;
    }

    // Draws the visible text lines; "\b<digit>" and "\\b<digit>" switch the colour.
    private void drawText(final int n, final int x, final int y, final boolean b) {
        // Centres the visible lines vertically at 20 pixels each: with a box height of 100 and 3
        // lines, the text starts 20 pixels down.
        int cy = y + (this.gameVars[55] - this.gameVars[51] * 20 >> 1);
        // Horizontal centring applies only when gameVars[54] is nonzero.
        final int cx = x + ((this.gameVars[54] == 0) ? 0 : (this.gameVars[53] - this.gameVars[54] >> 1));
        boolean b2 = true;
        for (int i = 0; i < this.gameVars[51] && n + i < this.gameVars[56]; ++i) {
            final int n2 = n + i;
            int n4;
            if ((n4 = this.dataBytes[n2]) > 0) {
                int n3 = this.dataInts[n2];
                while (true) {
                    final char c = this.textChars[n3];
                    if (c == '\b') {
                        ++n3;
                        --n4;
                        int digit;
                        if ((digit = this.textChars[n3]) >= '0' && digit <= '9') {
                            digit -= 48;
                        }
                        else {
                            // A non-digit after the code falls back to palette colour 1.
                            digit = 1;
                        }
                        this.setDrawColor(this.colorPalette[digit]);
                    }
                    else {
                        if (c != '\\') {
                            // On the first page, the first drawable line is replaced by the text
                            // whose id is in gameVars[70], drawn in its own colour. The previous
                            // colour is restored afterwards.
                            if (n == 0 && b2 && this.gameVars[70] != 0) {
                                b2 = false;
                                final int color = this.graphics.getColor();
                                this.graphics.setColor(13005350);
                                this.drawTextById(cx, cy, this.gameVars[70]);
                                this.graphics.setColor(color);
                            }
                            else if (n4 > 0) {
                                // Once the first ordinary character is reached, the rest of the
                                // line goes out in one drawChars call. Colour codes therefore only
                                // take effect at the start of a line; later ones are drawn as
                                // text.
                                this.graphics.drawChars(this.textChars, n3, n4, cx, cy, 0);
                            }
                            break;
                        }
                        ++n3;
                        --n4;
                        if (this.textChars[n3] == 'b') {
                            ++n3;
                            --n4;
                            int digit;
                            if ((digit = this.textChars[n3]) >= '0' && digit <= '9') {
                                digit -= 48;
                            }
                            else {
                                digit = 1;
                            }
                            this.setDrawColor(this.colorPalette[digit]);
                        }
                    }
                    ++n3;
                    --n4;
                }
            }
            cy += 20;
        }
        if (b) {
            this.drawGauge(x + this.gameVars[53], y, this.gameVars[55], this.gameVars[56], this.gameVars[51], n);
        }
    }
}
