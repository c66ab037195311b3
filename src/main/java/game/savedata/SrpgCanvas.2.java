package game.savedata;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SrpgCanvas extends FullCanvas implements Runnable {

	private final byte[][] argumentBytes;

	private final int[][][] battleImageMap;

	private final byte[] bufferA;

	boolean aiEnabled;

	private boolean alwaysNull;

	private boolean dirty;

	private Image[] battleImages;

	private Image[] itemIcons;

	private int[] unitStats;

	private Image attackImage;

	private Image hitImage;

	Image background;

	Image cursorImage;

	private DirectGraphics directGraphics;

	private boolean loading;

	private int[] cursorPath;

	String statusText;

	private int[] expTable;

	private final Font font;

	short[][] battleBackgroundMap;

	int[][] battleEntityMap;

	byte[] actorFrameGroup;

	short[][] imageIndexArray;

	int[][] clickableRegions;

	private int[][] actorAttrs;

	private int[] gameVars;

	private Graphics graphics;

	private int frameTick;

	private byte[] spriteData;

	private byte[] heightTable;

	private int[] damageBuf;

	private byte[] spriteWidths;

	private byte[] spriteFlags;

	public int frameCount;

	private int[] bonusTable;

	private int frameCounter;

	private byte[] levelData;

	private int drawStep;

	private Image backgroundImage;

	private int actionMode;

	private Image[] bitmapIcons;

	private short[][] spriteCache;

	private boolean[] cacheValid;

	private int[] cachedTileIds;

	private int[] cachedPaletteOffsets;

	private static byte currentSound;

	public static int sharedValue;

	int tempX;

	int tempY;

	int tempWidth;

	int tempHeight;

	int tempIndex;

	int tempCount;

	int tempValue;

	int tempOffset;

	int tempLimit;

	int tempStep;

	private int[][] attackQueue;

	private int loadProgress;

	private byte[][] battleData;

	private byte[] eventIds;

	private short[] eventValues;

	private char[] textChars;

	private int[] drawOrder;

	private short[] paletteA;

	private short[][] characterSprites;

	private short[] palette;

	private int[] effectX;

	private int[] effectY;

	private byte[] effectFlags;

	private byte[] effectData;

	private short[][] paletteBank;

	private boolean[] blockedTiles;

	private boolean[] actedFlags;

	private int[] moveX;

	private int[] moveY;

	private byte[] actorSprite;

	private int unitCount;

	private byte[] actorDir;

	private short[] actorTimer;

	private byte[] actorFlags;

	private int[][] animFrames;

	private int[] actorHeight;

	private int[][] actorScripts;

	private int[] actorWidth;

	private int[] actorX;

	private int[] actorY;

	byte[] bytes;

	int[] fileInts;

	private int callDepth;

	private int[] callStack;

	private byte[] code;

	private char[] textTable;

	private int dialogIndex;

	private int dialogLength;

	private int[] dialogColors;

	private int fontCodeD;

	private final void drawMarker(final int n, final int n2, final int n3) {
		// The 8x8 clip shows one frame of the cursor strip, and n3 shifts the strip left to select
		// it.
		graphics.setClip(n, n2, 8, 8);
		graphics.drawImage(cursorImage, n - n3, n2, 0);
	}

	private final void drawStatusIcons() {
		if (frameCount != 3 && frameCount != 28) {
			fillArea(0, 190, 176, 18, true);
		}
		setDrawColor(-1);
		int n;
		// Icon values are 1-based and 0 means no icon. Both icons are bottom-aligned at y=205, one
		// at the left edge and one at the right.
		if ((n = readGameData(2)) > 0) {
			graphics.drawImage(bitmapIcons[n - 1], 4, 205 - bitmapIcons[n - 1].getHeight(), 0);
		}
		if ((n = readGameData(3)) > 0) {
			graphics.drawImage(bitmapIcons[n - 1], 172 - bitmapIcons[n - 1].getWidth(), 205 - bitmapIcons[n - 1].getHeight(), 0);
		}
	}

	private void drawSpriteAt(final int n, final int n2) {
		drawTile(-6, 240, n, n2, 0, 256, palette);
	}

	private final void drawMessage(final int n) {
		String s;
		if ((s = getString(n)) == null) {
			return;
		}
		graphics.setClip(36, 192, 104, 16);
		// Text scrolls left 4 px per call from x=140 inside the clip from 36 to 140. A 60 px
		// string restarts after frame 41.
		drawTextShadow(s, 140 - (frameTick << 2), 192);
		++frameTick;
		if (140 - (frameTick << 2) + font.stringWidth(s) < 36) {
			frameTick = 0;
		}
		graphics.setClip(0, 0, 176, 208);
	}

	private final void drawEquipRows(final int n, final int n2, int n3, final int n4, final int n5, final int n6, final int n7, final boolean b) {
		for (int i = 0; i < 4; ++i) {
			// The row whose index equals gameVars[33] gets the highlight bar behind it.
			if (gameVars[33] == i) {
				drawPanel(n4, n3 - 2, n6);
			}
			// A field value of 0 shows the readGameData(7) text instead of a stat.
			final int unitField = getUnitField(n, 12 + i);
			drawEncodedText(n2, n3, textTable[readGameData(47) + i]);
			if (unitField == 0) {
				drawTextById(n4 + n6 - 8, n3, textTable[readGameData(7)]);
			} else {
				drawTextById(n4 + n6 - 8, n3, getUnitStat(unitField, 0));
			}
			n3 += 16;
		}
		if (b) {
			drawWindowFrame(n4, n5, n6, n7);
		}
	}

	private final void drawStatBlock(final int n, int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final boolean b) {
		drawTextList(n2, n3, readGameData(45));
		n2 = n4 + n6 - 8;
		final int[] array = new int[5];
		final int n8 = 0;
		final int n9 = 21;
		final int n10 = gameVars[49];
		final int[] array2 = array;
		// Indexes are base plus gameVars[49], with bases 7 apart, like the other unitStats reads.
		array[n8] = unitStats[n9 + n10];
		final byte b2 = 28;
		final int n11 = gameVars[49];
		final int[] array3 = array2;
		array2[1] = unitStats[b2 + n11];
		array3[2] = getUnitField(n, 5);
		final byte b3 = 49;
		final int n12 = gameVars[49];
		final int[] array4 = array3;
		array3[3] = unitStats[b3 + n12];
		array4[4] = getUnitField(n, 7);
		drawNumbers(n2, n3, array4);
		if (b) {
			drawWindowFrame(n4, n5, n6, n7);
		}
	}

	private final void fillArea(final int n, final int n2, final int n3, final int n4, final boolean b) {
		setDrawColor(736104);
		graphics.fillRect(n, n2, n3, n4);
		if (b) {
			drawWindowFrame(n, n2, n3, n4);
		}
	}

	private void showDialog(final String s) {
		drawTitledPanel(0, 0, 176, 191, s);
		drawBackdrop(22, 38);
	}

	private final void drawPortrait(final int n, final int n2, final int n3, final int n4, final int n5) {
		graphics.setClip(n2, n3, n4, n5);
		int n6 = 0;
		// Values other than 0, 1 and 2 fall back to frame 0.
		switch (n) {
			case 0: {
				n6 = 0;
				break;
			}
			case 1: {
				n6 = 3;
				break;
			}
			case 2: {
				n6 = 4;
				break;
			}
		}
		drawTile(-(n + 1 + 57), (n6 & 0xF) << 4, n2, n3, 0, 256, characterSprites[isAboveThreshold(n6)]);
		drawWindowFrame(n2, n3, n4, n5);
		graphics.setClip(0, 0, 176, 208);
	}

	private final void drawUnitStats(final int n, final int n2, int n3, final int n4, final int n5, final int n6, final int n7, final boolean b) {
		drawEncodedText(n2, n3, getUnitField(getPlayerSlot(n), 2));
		setDrawColor(55512);
		drawTextShadow("\u7b49\u7ea7", n2 + 48, n3);
		setDrawColor(-1);
		drawShadowedText(n2 + 48 + 48, n3, Integer.toString(unitStats[147 + n]));
		n3 += 16;
		setDrawColor(55512);
		drawTextShadow("\u751f\u547d", n2, n3);
		setDrawColor(-1);
		drawTextShadow(Integer.toString(unitStats[7 + n]), n2 + 48, n3);
		drawTextShadow("/", n2 + 48 + 24, n3);
		drawTextShadow(Integer.toString(unitStats[126 + n]), n2 + 48 + 32, n3);
		n3 += 16;
		setDrawColor(55512);
		drawTextShadow("\u6cd5\u672f", n2, n3);
		setDrawColor(-1);
		drawTextShadow(Integer.toString(unitStats[14 + n]), n2 + 48, n3);
		drawTextShadow("/", n2 + 48 + 24, n3);
		drawTextShadow(Integer.toString(unitStats[133 + n]), n2 + 48 + 32, n3);
		if (b) {
			drawWindowFrame(n4, n5, n6, n7);
		}
	}

	private void drawDividers(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
		setDrawColor(n4);
		drawLineSegment(n, n2 + 1, n + n3 - 1, n2 + 1);
		setDrawColor(n5);
		drawLineSegment(n, n2 + 2, n + n3 - 1, n2 + 2);
		setDrawColor(n6);
		drawLineSegment(n, n2 + 3, n + n3 - 1, n2 + 3);
	}

	private void drawBanner(final String s, int n) {
		if (s == null) {
			return;
		}
		if (n < 0) {
			n = 92;
		}
		final int stringWidth = font.stringWidth(s);
		// (168-w)>>1 with width w+8 centres the box with 4 px padding. A negative y uses 92.
		fillArea(168 - stringWidth >> 1, n, stringWidth + 8, 24, true);
		setDrawColor(-1);
		drawTextShadow(s, 176 - stringWidth >> 1, n + 4);
	}

	private void drawMoneyLine(final int n, final int n2) {
		fillArea(80, n2, 96, 24, true);
		setDrawColor(-1);
		drawTextShadow("\u94b1", 84, n2 + 4);
		drawShadowedText(172, n2 + 4, Integer.toString(gameVars[5]));
	}

	private void drawNumber(final int n, final int n2, final int n3) {
		int n4 = n3;
		int n5 = 0;
		int n6 = n;
		// Negative values use palette offset 176 and positive values 160.
		if (n3 < 0) {
			n4 = -n3;
			n5 = 176;
		} else if (n3 > 0) {
			n5 = 160;
		} else {
			drawTile(-7, 32, n, n2, 0, 256, palette);
		}
		// digit sprites are stored in reverse order, lowest digit first
		final byte[] array = new byte[8];
		int n7 = 0;
		for (int n8 = n4; n8 != 0; ++n7, n8 /= 10) {
			array[n7] = (byte) (-7 - n8 % 10);
		}
		for (int i = n7 - 1; i >= 0; --i) {
			drawTile(array[i], n5, n6, n2, 0, 256, palette);
			n6 += 6;
		}
	}

	private void flushFrame(final int loadProgress) {
		// The loading flag is only true during the blocking serviceRepaints. The paint call made
		// then sees it together with the new progress value.
		loading = true;
		this.loadProgress = loadProgress;
		repaint();
		serviceRepaints();
		loading = false;
		// At 100 the pause is longer, so the full bar stays on screen before loading goes on.
		if (loadProgress == 100) {
			delay(400);
			return;
		}
		delay(10);
	}

	private final void drawProgressBar(final int n, int n2, final int n3, final int n4, final int n5, final int n6) {
		fillRectColor(n, n2, 2, n3, 10526880);
		// The thumb is drawn only when the content exceeds the view and the position is in range.
		// With length 100, total 10, view 4 and position 8, it sits 80 px down and is clamped to
		// 20 px high.
		if (n5 < n4 && n6 >= 0 && n6 < n4) {
			n2 = n2 + n6 * n3 / n4;
			int n7;
			if (n6 + n5 >= n4) {
				n7 = (n4 - n6) * n3 / n4;
			} else {
				n7 = n3 * n5 / n4;
			}
			fillRectColor(n - 1, n2, 4, n7, -1);
		}
	}

	private void drawPanel(final int n, final int n2, final int n3) {
		// The current colour is saved and restored, so callers keep their text colour after the
		// panel is drawn.
		final int color = graphics.getColor();
		fillRectColor(n, n2, n3 + 1, 14, 16740864);
		drawLineSegment(n, n2 + 14, n + n3, n2 + 14);
		setDrawColor(color);
	}

	private void drawSplash() {
		fillRectColor(0, 0, 176, 208, 0);
		if (backgroundImage == null) {
			try {
				backgroundImage = Image.createImage("/logo-1.png");
			} catch (final IOException ex) {
			}
		}
		graphics.drawImage(backgroundImage, 176 - backgroundImage.getWidth() >> 1, 50, 0);
	}

	private void drawTitledPanel(final int n, final int n2, final int n3, final int n4, final String s) {
		fillArea(n, n2, n3, n4, false);
		if (s != null) {
			setDrawColor(16748544);
			drawTextShadow(s, n + (n3 - font.stringWidth(s) >> 1), n2 + 4);
			// The body frame starts 1 px above the end of the 21 px title strip, so the two frames
			// share a border line.
			drawWindowFrame(n, n2, n3, 21);
			drawWindowFrame(n, n2 + 21 - 1, n3, n4 + 1 - 21);
			return;
		}
		drawWindowFrame(n, n2, n3, n4);
	}

	private final void drawArrow(final int n, final int n2, final int n3) {
		final byte[][] array;
		final byte[][] array2 = (array = new byte[][] {
			{
				3,
				0,
				0,
				3,
				6,
				3
			},
			{
				3,
				6,
				0,
				3,
				6,
				3
			},
			{
				0,
				3,
				3,
				0,
				3,
				6
			},
			{
				6,
				3,
				3,
				0,
				3,
				6
			}
		});
		int n4 = n;
		int n5 = n2;
		final byte[][] array3 = {
			{
				0,
				-1
			},
			{
				0,
				1
			},
			{
				-1,
				0
			},
			{
				1,
				0
			}
		};
		// The arrow bobs 1 px in its own direction for 2 of every 4 frames. Directions 0 to 3 are
		// up, down, left and right.
		if ((frameCounter & 0x3) < 2) {
			n4 += array3[n3][0];
			n5 += array3[n3][1];
		}
		directGraphics.fillTriangle(n4 + array[n3][0], n5 + array2[n3][1], n4 + array2[n3][2], n5 + array2[n3][3], n4 + array2[n3][4], n5 + array2[n3][5], -1);
	}

	private final void setSlots(final int n, final int n2) {
		setTextEntry(2, n);
		setTextEntry(3, n2);
	}

	/**
	 * Counters reset whenever the canvas is hidden. Unless frameCount is 0, 11 or 54, the state 11
	 * is pushed and attackQueue[3][0] is cleared.
	 */
	public final void hideNotify() {
		actionMode = (drawStep = 0);
		frameCounter = 0;
		if (frameCount != 0) {
			restartMusic(currentSound);
			if (frameCount != 11 && frameCount != 54) {
				pushState(11);
				attackQueue[3][0] = 0;
			}
		}
		alwaysNull = true;
	}

	/*
	 * Negative ids draw a sprite from the sprite sheet, positive ids a 24x24 tile.
	 * Both are stored as 4-bit palette indices, two pixels per byte; tiles are
	 * cached per id and palette offset in two slots per hash.
	 */
	private final void drawTile(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final short[] array) {
		if (n == 0) {
			return;
		}
		if (n < 0) {
			final int n7 = -n;
			int n8 = spriteWidths[n7];
			int n9 = heightTable[n7];
			final byte[] array2 = spriteData;
			int n10 = damageBuf[n7];
			final byte b = spriteFlags[n7];
			short[] array3 = new short[n8 * n9];
			int n11 = 0;
			// Each byte holds two pixels, low nibble first. Nibble 0 is left as 0, which is fully
			// transparent in the 4444 ARGB format; other nibbles index the palette from offset n2.
			for (int n12 = (n8 * n9 >> 1) - 1; n12 >= 0; --n12) {
				final byte b2;
				final int n13;
				if ((n13 = ((b2 = array2[n10]) & 0xF)) != 0) {
					array3[n11] = array[n13 + n2];
				}
				++n11;
				final int n14;
				if ((n14 = (b2 & 0xF0) >> 4) != 0) {
					array3[n11] = array[n14 + n2];
				}
				++n11;
				++n10;
			}
			// n6 is the scale in 1/256 units, so 256 draws at full size. With n6=128 a 16x16
			// sprite becomes 8x8, and the step 65536/128=512 samples every second source pixel.
			if (n6 != 256) {
				final int n15 = n8 * n6 >> 8;
				final int n16 = n9 * n6 >> 8;
				final int n17 = 65536 / n6;
				int n18 = 0;
				final short[] array4 = array3;
				final short[] array5 = new short[n15 * n16];
				for (int i = 0; i < n16; ++i) {
					for (int j = 0; j < n15; ++j) {
						array5[n18++] = array4[(i * n17 >> 8) * n8 + (j * n17 >> 8)];
					}
				}
				array3 = array5;
				n8 = n15;
				n9 = n16;
			}
			// Flag bit 0 also draws a horizontally flipped copy directly to the right of the
			// sprite. This copy skips the on-screen check below.
			if ((b & 0x1) != 0x0) {
				directGraphics.drawPixels(array3, true, 0, n8, n3 + n8, n4, n8, n9, 8192, 4444);
			}
			if (n3 >= -n8 && n4 >= -n9 && n3 < 176 && n4 < 208) {
				directGraphics.drawPixels(array3, true, 0, n8, n3, n4, n8, n9, n5, 4444);
			}
			return;
		}
		int n8 = 0;
		int n9 = 0;
		final byte[] array6 = levelData;
		int n10 = n * 24 * 24 / 2;
		int n11 = 0;
		if (spriteCache == null) {
			spriteCache = new short[128][];
			cachedTileIds = new int[128];
			cachedPaletteOffsets = new int[128];
			cacheValid = new boolean[128];
		}
		// There are 64 buckets of two slots, keyed by id and palette offset only. A different
		// palette array with the same offset reuses the cached pixels.
		int n19 = (n & 0x3F) << 1;
		short[] array7;
		if (cachedTileIds[n19] == n && cachedPaletteOffsets[n19] == n2) {
			array7 = spriteCache[n19];
		} else if (cachedTileIds[n19 + 1] != n || cachedPaletteOffsets[n19 + 1] != n2) {
			final short[] array8 = new short[576];
			// On a miss, the slot flagged valid is retired and the other slot is filled, so
			// replacement alternates between the two slots.
			if (cacheValid[n19]) {
				cacheValid[n19] = false;
				++n19;
			}
			cacheValid[n19] = true;
			while (n11 < array8.length) {
				final byte b3;
				final int n20;
				if ((n20 = ((b3 = array6[n10]) & 0xF)) != 0) {
					array8[n11] = array[n20 + n2];
				}
				++n11;
				final int n21;
				if ((n21 = (b3 & 0xF0) >> 4) != 0) {
					array8[n11] = array[n21 + n2];
				}
				++n11;
				++n10;
			}
			cachedTileIds[n19] = n;
			cachedPaletteOffsets[n19] = n2;
			spriteCache[n19] = array8;
			array7 = array8;
		} else {
			array7 = spriteCache[n19 + 1];
		}
		if (n3 >= -24 && n4 >= -24 && n3 < 176 && n4 < 208) {
			directGraphics.drawPixels(array7, true, 0, 24, n3, n4, 24, 24, n5, 4444);
		}
	}

	private final void loadTiles() throws Exception {
		InputStream inputStream;
		// The first byte is the tile count, at 288 bytes per tile (24*24/2). The data is stored
		// from offset 288, so tile id 1 starts at 288. With a count of 0, levelData stays null.
		final int n = ((inputStream = getClass().getResourceAsStream("/i")).read() & 0xFF) * 288;
		inputStream.read();
		if (n > 0) {
			levelData = new byte[n + 288];
			for (int i = 0; i < n; ++i) {
				levelData[i + 288] = (byte) inputStream.read();
			}
		}
		flushFrame(25);
		inputStream.close();
		flushFrame(30);
		// Entry 0 is unused, so the tables hold count+1 entries and sprites are numbered from 1.
		// The two shorts form a 32-bit data size, low word first.
		final int n2 = (inputStream = getClass().getResourceAsStream("/e")).read() + 1;
		final short n3 = readShort(inputStream);
		final short n4 = readShort(inputStream);
		int n5;
		if ((n5 = ((n4 & 0xFFFF) << 16 | (n3 & 0xFFFF))) < 0) {
			n5 += 65536;
		}
		spriteData = new byte[n5];
		damageBuf = new int[n2];
		spriteWidths = new byte[n2];
		heightTable = new byte[n2];
		spriteFlags = new byte[n2];
		int n6 = 0;
		for (int j = 1; j < n2; ++j) {
			damageBuf[j] = n6;
			spriteWidths[j] = (byte) inputStream.read();
			heightTable[j] = (byte) inputStream.read();
			spriteFlags[j] = (byte) inputStream.read();
			// Each sprite takes width*height/2 bytes, packed back to back; damageBuf records where
			// each one starts.
			for (int k = (spriteWidths[j] * heightTable[j] >> 1) - 1; k >= 0; --k) {
				spriteData[n6] = (byte) inputStream.read();
				++n6;
			}
		}
		inputStream.close();
		flushFrame(40);
	}

	private final void initGame() throws Exception {
		flushFrame(0);
		gameVars[57] = -1;
		gameVars[66] = 24;
		cursorPath = new int[96];
		bonusTable = new int[16];
		paletteBank = new short[4][256];
		characterSprites = new short[2][256];
		palette = new short[256];
		paletteA = new short[256];
		unitStats = new int[220];
		flushFrame(5);
		background = Image.createImage("/bg.png");
		effectX = new int[2252];
		effectY = new int[2252];
		moveX = new int[2252];
		moveY = new int[2252];
		blockedTiles = new boolean[2252];
		actedFlags = new boolean[2252];
		effectData = new byte[2252];
		effectFlags = new byte[256];
		flushFrame(15);
		loadTileGraphics();
		loadTiles();
		flushFrame(45);
		InputStream inputStream;
		final int n = (inputStream = getClass().getResourceAsStream("/r")).read() & 0xFF;
		actorFrameGroup = new byte[n];
		final int[] array = new int[n + 1];
		for (int i = 0; i < n; ++i) {
			array[i] = readShort(inputStream);
		}
		final short n2 = readShort(inputStream);
		array[n] = n2;
		imageIndexArray = new short[n2][];
		battleBackgroundMap = new short[n2][];
		clickableRegions = new int[n2][];
		battleEntityMap = new int[n2][];
		final int[] array2 = { 0, 270, 8192, 16654, 16384, 270, 24576, 16474 };
		// The group j entries run from array[j] to array[j+1]. Each entry is two shorts: the low 9
		// bits are an index, and the top 4 bits pick one of the eight array2 values, so those bits
		// must stay below 8.
		for (int j = 0; j < n; ++j) {
			final int n3 = array[j + 1] - array[j];
			actorFrameGroup[j] = (byte) inputStream.read();
			if (n3 > 0) {
				imageIndexArray[j] = new short[n3];
				clickableRegions[j] = new int[n3];
				battleBackgroundMap[j] = new short[n3];
				battleEntityMap[j] = new int[n3];
				for (int k = 0; k < n3; ++k) {
					final int n4 = readShort(inputStream) & 0xFFFF;
					imageIndexArray[j][k] = (short) (n4 & 0x1FF);
					clickableRegions[j][k] = array2[n4 >> 12];
					final int n5 = readShort(inputStream) & 0xFFFF;
					battleBackgroundMap[j][k] = (short) (n5 & 0x1FF);
					battleEntityMap[j][k] = array2[n5 >> 12];
				}
			}
		}
		final int[] array3 = new int[inputStream.read()];
		for (int l = 0; l < array3.length; ++l) {
			array3[l] = readShort(inputStream);
		}
		final int n6 = inputStream.read();
		eventIds = new byte[n6];
		eventValues = new short[n6];
		// Event record layout: id byte, one skipped byte, then a short value.
		for (int n7 = 0; n7 < n6; ++n7) {
			eventIds[n7] = (byte) inputStream.read();
			inputStream.read();
			eventValues[n7] = readShort(inputStream);
		}
		flushFrame(50);
		inputStream.close();
		battleData = new byte[array3.length][];
		// Battle files are named /r1 onward, with sizes from array3. Progress goes up 5 per file,
		// from 55.
		for (int n8 = 1; n8 <= array3.length; ++n8) {
			flushFrame(50 + n8 * 5);
			final InputStream resourceAsStream = getClass().getResourceAsStream("/r" + n8);
			battleData[n8 - 1] = new byte[array3[n8 - 1]];
			resourceAsStream.read(battleData[n8 - 1]);
			resourceAsStream.close();
		}
		callStack = new int[48];
		dialogColors = new int[128];
		flushFrame(90);
		final int n9 = readShort(inputStream = getClass().getResourceAsStream("/s")) & 0xFFFF;
		if (n9 > 0) {
			code = new byte[n9];
			for (int n10 = 0; n10 < n9; ++n10) {
				code[n10] = (byte) inputStream.read();
			}
		}
		final int n11;
		if ((n11 = readShort(inputStream) & 0xFFFF) > 0) {
			textTable = new char[n11];
			for (int n12 = 0; n12 < n11; ++n12) {
				textTable[n12] = (char) readShort(inputStream);
			}
		}
		inputStream.close();
		actorX = new int[20];
		actorY = new int[20];
		actorScripts = new int[20][];
		for (int n13 = 0; n13 < 20; ++n13) {
			actorScripts[n13] = new int[16];
		}
		for (int n14 = 0; n14 <= 10; ++n14) {
			actorAttrs[n14] = new int[20];
		}
		actorWidth = new int[20];
		actorHeight = new int[20];
		animFrames = new int[20][];
		actorSprite = new byte[20];
		actorDir = new byte[20];
		actorTimer = new short[20];
		actorFlags = new byte[20];
		drawOrder = new int[20];
		unitCount = 1;
		actorDir[0] = 1;
		actorAttrs[8][0] = 1;
		fileInts = new int[256];
		bytes = new byte[256];
		System.gc();
		flushFrame(95);
		runScript();
		// the text table lists (offset, length) pairs; join those segments into one buffer
		int n15 = readGameData(23);
		final char c1 = textTable[n15];
		n15++;
		int n16 = n15;
		int n17 = 0;
		for (int n18 = 0; n18 < c1; ++n18) {
			n17 += textTable[n16 + 1];
			n16 += 2;
		}
		textChars = new char[n17 + 4];
		int n20 = n15;
		int n19 = 0;
		for (int n21 = 0; n21 < c1; ++n21) {
			final int n22 = textTable[n20] & 0xFFFF;
			final char c2 = textTable[n20 + 1];
			for (int n23 = 0; n23 < c2; ++n23) {
				textChars[n19] = textTable[n22 + n23];
				++n19;
			}
			n20 += 2;
		}
		textChars[n19] = (char) callDepth;
		textChars[n19 + 1] = (char) fontCodeD;
		textChars[n19 + 2] = (char) dialogIndex;
		textChars[n19 + 3] = (char) dialogLength;
		expTable = new int[100];
		// Each entry is the previous one plus (n-1)^2*64 plus previous/n. For example, entry 2 is
		// 64 and entry 3 is 64+256+21=341.
		for (int n24 = 2; n24 < expTable.length; ++n24) {
			expTable[n24] = expTable[n24 - 1] + (n24 - 1) * (n24 - 1) * 64 + expTable[n24 - 1] / n24;
		}
		// This is set after the loop, so entry 3 onward is still built from the computed 64, not
		// from 149.
		expTable[2] = 149;
		initMidiPlayers();
		flushFrame(100);
		loadBattleImages();
		loadIconImages();
		dirty = true;
	}

	private final void loadBattleImages() {
		battleImages = new Image[3];
		itemIcons = new Image[6];
		try {
			for (int i = 0; i < battleImages.length; ++i) {
				battleImages[i] = Image.createImage("/bah" + i + ".png");
			}
			for (int j = 1; j < itemIcons.length; ++j) {
				itemIcons[j] = Image.createImage("/b" + j + ".png");
			}
			attackImage = Image.createImage("/bah.png");
			hitImage = Image.createImage("/bam.png");
		} catch (final IOException ex) {
		}
	}

	private final void loadIconImages() {
		bitmapIcons = new Image[5];
		try {
			for (int i = 0; i < 5; ++i) {
				bitmapIcons[i] = Image.createImage("/i" + (i + 1) + ".png");
			}
		} catch (final IOException ex) {
		}
	}
}
