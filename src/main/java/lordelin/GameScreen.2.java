package lordelin;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
	private static final int MAX_LEVEL = 100;
	private static final int STATE_STORY = 11;
	private static final int STATE_META = 28;
	private final byte[] expThresholds;
	private final byte[][] dataBlocks;
	boolean active;
	private boolean needsRedraw;
	private Image[] spriteImages;
	private int[] unitStats;
	private Image[] cachedImages;
	private boolean[] cacheUsed;
	private int[] cacheKeysA;
	private int[] cacheKeysB;
	Image backImage;
	private boolean wasConnected;
	String statusText;
	private int[] addressTable;
	private final Font font;
	short[][] eventData;
	byte[] encodedStr;
	short[][] mappings;
	int[][] valueTables;
	private int[] gameVars;
	private Graphics graphics;
	private int frameCounter;
	private byte[] frameData;
	private byte[] frameHeights;
	private int[] frameOffsets;
	private byte[] frameWidths;
	private byte[] frameFlags;
	public int state;
	private int directionBits;
	private byte[] attackPatterns;
	private int fadeLevel;
	private Image cursorImage2;
	private int command;
	private Random random;
	private Image[] iconImages;
	private Image[] effectImages;
	private boolean[] spriteCacheUsed;
	private int[] spriteKeysA;
	private int[] spriteKeysB;
	private static byte currentTrack;
	public static int animTick;
	int countK;
	int countL;
	int oplevel;
	int aicommand;
	int cameraX2;
	int cameraY2;
	int temp_x;
	int tile_y;
	int cursorY;
	int cursorX2;
	int cursorY2;
	int scrollX;
	private int[][] actionCounters;
	private int brightness;
	private int[][] animFrames;
	private int[][] actionColors;
	private byte[] eventScripts;
	private char[] dataChars2;
	
	/**
	 * addressTable[l] is the smallest experience for level l and needs at least 101 entries.
	 * Experience below addressTable[2] gives level 1. At or above addressTable[100] this still
	 * returns 99.
	 */
	private int findLevel(int exp) {
	    for (int l = 2; l <= MAX_LEVEL; l++) {
	        if (exp < this.addressTable[l]) {
	            return l - 1;
	        }
	    }
	    return 99;
	}
	
	private int readShort(int row, int col) {
	    // Records are 17 chars long. Row 2, column 5 reads base + 39. The short cast makes chars
	    // of 0x8000 and above negative.
	    return (short) this.dataChars2[getDataValue(8) + row * 17 + col];
	}
	
	private int nextRandomByte() {
	    return this.random.nextInt() & 0xFF;
	}
	
	private int readTableByteA(int index) {
	    return this.dataChars2[getDataValue(11) + index];
	}
	
	private int readTableByteB(int index) {
	    return this.dataChars2[getDataValue(17) + index];
	}
	
	/**
	 * A zero entry ends the table. The low byte is the code and the high byte is the result, so
	 * entry 0x0305 with code 5 returns 3. A result of 0 cannot be told apart from not found.
	 */
	private int findIdByCode(int code) {
	    for (int i = 0; i < 120; i++) {
	        int entry = readTableByteB(i);
	        if (entry == 0) {
	            return 0;
	        }
	        if ((entry & 0xFF) == code) {
	            return extractSecondByte(entry);
	        }
	    }
	    return 0;
	}
	
	private int readTableByteAt(int row, int col) {
	    // Column 11 of the row holds a start offset, and col 0 maps to the char just after it.
	    return this.dataChars2[readShort(row, 11) + col + 1];
	}
	
	private static int extractSecondByte(int value) {
	    return (value >> 8) & 0xFF;
	}
	
	/**
	 * Three nested lines are drawn 0, 1 and 2 pixels inside the edge. They stop 8 pixels short of
	 * each end to leave room for corners. The clip is saved because drawCorner changes it. The
	 * colour is left white, not restored.
	 */
	private final void drawBorderedBox(int x, int y, int width, int height) {
	    int[] clip = new int[] { this.graphics.getClipX(), this.graphics.getClipY(), this.graphics.getClipWidth(), this.graphics.getClipHeight() };
	    setDrawColor(13408563);
	    drawLine(x + 8, y, x + width - 8, y);
	    drawLine(x + 8, y + height - 1, x + width - 8, y + height - 1);
	    drawLine(x, y + 8, x, y + height - 8);
	    drawLine(x + width - 1, y + 8, x + width - 1, y + height - 8);
	    setDrawColor(10053120);
	    drawLine(x + 8, y + 1, x + width - 8, y + 1);
	    drawLine(x + 8, y + height - 2, x + width - 8, y + height - 2);
	    drawLine(x + 1, y + 8, x + 1, y + height - 8);
	    drawLine(x + width - 2, y + 8, x + width - 2, y + height - 8);
	    setDrawColor(0);
	    drawLine(x + 8, y + 2, x + width - 8, y + 2);
	    drawLine(x + 8, y + height - 3, x + width - 8, y + height - 3);
	    drawLine(x + 2, y + 8, x + 2, y + height - 8);
	    drawLine(x + width - 3, y + 8, x + width - 3, y + height - 8);
	    drawCorner(x, y, 0);
	    drawCorner(x + width - 8, y, 8);
	    drawCorner(x, y + height - 8, 24);
	    drawCorner(x + width - 8, y + height - 8, 16);
	    this.graphics.setColor(-1);
	    this.graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
	}
	
	/**
	 * The clip shows one 8x8 cell of backImage, and dx picks its column: 0 top-left, 8 top-right,
	 * 16 bottom-right, 24 bottom-left.
	 */
	private final void drawCorner(int cx, int cy, int dx) {
	    this.graphics.setClip(cx, cy, 8, 8);
	    this.graphics.drawImage(this.backImage, cx - dx, cy, 0);
	}
	
	private final void drawStatusIcons() {
	    // In state 3 and STATE_META the icons are drawn without the bar behind them.
	    if (this.state != 3 && this.state != STATE_META) {
	        fillRectBox(0, 302, 240, 18, true);
	    }
	    
	    setDrawColor(-1);
	    
	    // Icon ids count from 1, and 0 means no icon. Icons sit on y 317, and the right one is
	    // right-aligned at x 236.
	    int leftIcon = getDataValue(2);
	    if (leftIcon > 0) {
	        this.graphics.drawImage(this.iconImages[leftIcon - 1], 4, 317 - this.iconImages[leftIcon - 1].getHeight(), 0);
	    }
	    
	    int rightIcon = getDataValue(3);
	    if (rightIcon > 0) {
	        this.graphics.drawImage(this.iconImages[rightIcon - 1], 236 - this.iconImages[rightIcon - 1].getWidth(), 317 - this.iconImages[rightIcon - 1].getHeight(), 0);
	    }
	}
	
	private void drawSymbol(int x, int y) {
	    drawTile(-6, 15, x, y, 0, this.actionColors[isHighLevel(15)]);
	}
	
	private final void drawMessage(int id) {
	    String msg = getText(id);
	    if (msg == null) return;
	    
	    this.graphics.setClip(18, 302, 204, 20);
	    // The text moves 4 pixels per frame from x 222. With a 100-pixel text it restarts once
	    // frameCounter reaches 77.
	    int xPos = 222 - (this.frameCounter << 2);
	    drawStringAt(msg, xPos, 302);
	    
	    this.frameCounter++;
	    
	    if (222 - (this.frameCounter << 2) + this.font.stringWidth(msg) < 18) {
	        this.frameCounter = 0;
	    }
	    
	    // The full screen clip is set afterwards, not the caller's clip.
	    this.graphics.setClip(0, 0, 240, 320);
	}
	
	private final void drawUnitRows(int unit, int x, int y, int xStart, int yStart, int width, int height, boolean isFirst) {
	    for (int row = 0; row < 4; row++) {
	        // The highlight is drawn before the row text so the text stays on top of it.
	        if (this.gameVars[33] == row) {
	            drawTabHeader(xStart, y, width);
	        }
	        
	        int valueIdx = readShort(unit, 12 + row);
	        
	        setDrawColor(55512);
	        int colorIdx = getDataValue(47) + row;
	        drawTextById(x, y, this.dataChars2[colorIdx]);
	        
	        setDrawColor(-1);
	        if (valueIdx == 0) {
	            drawEncodedText(xStart + width - 2, y, this.dataChars2[getDataValue(7)]);
	        } else {
	            drawEncodedText(xStart + width - 2, y, getShortValue(valueIdx, 0));
	        }
	        
	        y += 20;
	    }
	    
	    if (isFirst) {
	        drawBorderedBox(xStart, yStart, width, height);
	    }
	}
	
	private final void drawUnitPanel(int unit, int x, int y, int xStart, int yStart, int width, int height, boolean isFirst) {
	    setDrawColor(55512);
	    drawTextList(x, y, getDataValue(45));
	    
	    setDrawColor(-1);
	    // unitStats holds blocks that start at multiples of 7, each indexed by a unit. A unit
	    // index of 7 or more would read the next block.
	    int[] values = new int[] {
	        this.unitStats[21 + this.gameVars[49]],
	        this.unitStats[28 + this.gameVars[49]],
	        readShort(unit, 5),
	        this.unitStats[49 + this.gameVars[49]],
	        readShort(unit, 7),
	    };
	    
	    drawNumbers(xStart + width - 8, y, values);
	    
	    if (isFirst) {
	        drawBorderedBox(xStart, yStart, width, height);
	    }
	}
	
	/**
	 * The arguments are x, y, width and height in that order, whatever their names.
	 */
	private final void fillRectBox(int color, int start, int end, int width, boolean isFirst) {
	    setDrawColor(736104);
	    this.graphics.fillRect(color, start, end, width);
	    
	    if (isFirst) {
	        drawBorderedBox(color, start, end, width);
	    }
	}
	
	/**
	 * 显示屏幕文字
	 */
	private void drawScreenText(String text) {
	    drawLabeledBox(0, 0, 240, 303, text);
	}
	
	private final void drawCharacterSprite(int unit, int x, int y, int width, int height) {
	    this.graphics.setClip(x, y, width, height);
	    
	    int frameIdx = 0;
	    switch (unit) {
	        case 0:
	            frameIdx = 0;
	            break;
	        case 1:
	            frameIdx = 3;
	            break;
	        case 2:
	            frameIdx = 4;
	            break;
	    }
	    
	    byte frameHeight = this.frameHeights[unit + 1 + 57];
	    // This centres the sprite: width 60 and frame width 40 give x + 10. Units 0 to 2 are drawn
	    // from frame entries 58 to 60.
	    int finalX = x + (width - (int) this.frameWidths[unit + 1 + 57] >> 1);
	    int finalY = y + (height - (int) frameHeight >> 1);
	    
	    int layerIdx = isHighLevel(frameIdx);
	    drawTile(-(unit + 1 + 57), frameIdx, finalX, finalY, 0, this.animFrames[layerIdx]);
	    
	    drawBorderedBox(x, y, width, height);
	    this.graphics.setClip(0, 0, 240, 320);
	}
	
	private final void drawStatsPanel(int unit, int x, int y, int xStart, int yStart, int width, int height, boolean isFirst) {
	    drawTextById(x, y, readShort(readTableByteA(unit), 2));
	    
	    setDrawColor(55512);
	    drawStringAt("\u7b49\u7ea7", x + 48, y);
	    
	    setDrawColor(-1);
	    drawShadowedText(x + 48 + 48, y, Integer.toString(this.unitStats[147 + unit]));
	    y += 20;
	    
	    setDrawColor(55512);
	    drawStringAt("\u751f\u547d", x, y);
	    
	    setDrawColor(-1);
	    int baseX = x + 48;
	    drawStringAt(Integer.toString(this.unitStats[7 + unit]), baseX, y);
	    drawStringAt("/", baseX + 24, y);
	    drawStringAt(Integer.toString(this.unitStats[126 + unit]), baseX + 32, y);
	    y += 20;
	    
	    setDrawColor(55512);
	    drawStringAt("\u6cd5\u672f", x, y);
	    
	    setDrawColor(-1);
	    baseX = x + 48;
	    drawStringAt(Integer.toString(this.unitStats[14 + unit]), baseX, y);
	    drawStringAt("/", baseX + 24, y);
	    drawStringAt(Integer.toString(this.unitStats[133 + unit]), baseX + 32, y);
	    
	    if (isFirst) {
	        drawBorderedBox(xStart, yStart, width, height);
	    }
	}
	
	private void drawColorBands(int x, int y, int width, int color1, int color2, int color3) {
	    setDrawColor(color1);
	    drawLine(x, y + 1, x + width - 1, y + 1);
	    setDrawColor(color2);
	    drawLine(x, y + 2, x + width - 1, y + 2);
	    setDrawColor(color3);
	    drawLine(x, y + 3, x + width - 1, y + 3);
	}
	
	private void drawTitleBanner(String text, int yPos) {
	    if (text == null) return;
	    if (yPos < 0) yPos = 146;
	    
	    int textWidth = this.font.stringWidth(text);
	    // The box and the text are both centred on the 240-pixel screen. A text 100 wide gives a
	    // box at 66 that is 108 wide, with the text at 70.
	    int rectX = 232 - textWidth >> 1;
	    int rectWidth = textWidth + 8;
	    
	    fillRectBox(rectX, yPos, rectWidth, 28, true);
	    
	    setDrawColor(-1);
	    int textX = 240 - textWidth >> 1;
	    drawStringAt(text, textX, yPos + 4);
	}
	
	private void drawMoneyBox(int x, int y) {
	    fillRectBox(132, y, 108, 24, true);
	    setDrawColor(-1);
	    drawStringAt("\u94b1", 136, y + 2);
	    
	    int moneyValue = this.gameVars[5];
	    drawShadowedText(236, y + 2, Integer.toString(moneyValue));
	}
	
	private void drawNumberText(int x, int z, int y) {
	    int colorStart = 0;
	    
	    // Negative numbers use palette 11 and positive ones palette 10. Zero draws one tile and no
	    // digits.
	    if (y < 0) {
	        y = -y;
	        colorStart = 11;
	    } else if (y > 0) {
	        colorStart = 10;
	    } else {
	        drawTile(-7, 2, x, z, 0, this.actionColors[isHighLevel(2)]);
	    }
	    
	    byte[] digits = new byte[8];
	    int digitIdx = 0;
	    
	    while (y != 0) {
	        // Digit d uses frame entry 7+d. The digits are collected least significant first and
	        // drawn in reverse, 6 pixels apart.
	        digits[digitIdx] = (byte) (-7 - y % 10);
	        y /= 10;
	        digitIdx++;
	    }
	    
	    digitIdx--;
	    
	    while (digitIdx >= 0) {
	        drawTile(digits[digitIdx], colorStart, x, z, 0, this.actionColors[isHighLevel(colorStart)]);
	        x += 6;
	        digitIdx--;
	    }
	}
	
	private void setScene(int brightness) {
	    // wasConnected is true only while this frame is drawn and flushed.
	    this.wasConnected = true;
	    this.brightness = brightness;
	    
	    drawScreen();
	    ((GameCanvas) this).flushGraphics();
	    
	    this.wasConnected = false;
	    
	    if (brightness == 100) {
	        delay(400);
	    } else {
	        delay(10);
	    }
	}
	
	private final void drawGauge(int x, int y, int height, int total, int current, int start) {
	    int trackColor = 0xA0A0A0;
	    
	    fillRect(x, y, 2, height, trackColor);
	    
	    // This returns when everything is visible or start is out of range. When current is not
	    // negative it also keeps total from being zero before the divisions.
	    if (current >= total || start < 0 || start >= total) {
	        return;
	    }
	    
	    // Total 20, current 5, start 10 and height 100 put the thumb at y+50 with a height of 25.
	    // At start 18 it is clamped to 10.
	    int thumbStart = y + (start * height / total);
	    int thumbHeight;
	    
	    if (start + current >= total) {
	        thumbHeight = (total - start) * height / total;
	    } else {
	        thumbHeight = (height * current) / total;
	    }
	    
	    fillRect(x - 1, thumbStart, 4, thumbHeight, -1);
	}
	
	private void drawTabHeader(int x, int y, int width) {
	    int bgColor = 16740864;
	    
	    // The caller's colour is restored so the text drawn next keeps it.
	    int savedColor = this.graphics.getColor();
	    
	    fillRect(x, y, width + 1, 20, bgColor);
	    drawLine(x, y + 20, x + width, y + 20);
	    
	    setDrawColor(savedColor);
	}
	
	private void drawBackground() {
	    fillRect(0, 0, 240, 320, 0);
	    
	    if (this.cursorImage2 != null) {
	        int x = 240 - this.cursorImage2.getWidth() >> 1;
	        this.graphics.drawImage(this.cursorImage2, x, 50, 0);
	    }
	}
	
	/**
	 * Here height is the box width and width its height. With a label, the body overlaps the
	 * 21-pixel title strip by one pixel.
	 */
	private void drawLabeledBox(int x, int y, int height, int width, String label) {
	    fillRectBox(x, y, height, width, false);
	    
	    if (label != null) {
	        setDrawColor(16748544);
	        int labelX = x + (height - this.font.stringWidth(label) >> 1);
	        drawStringAt(label, labelX, y + 1);
	        
	        drawBorderedBox(x, y, height, 21);
	        drawBorderedBox(x, y + 21 - 1, height, width + 1 - 21);
	    } else {
	        drawBorderedBox(x, y, height, width);
	    }
	}

	/**
	 * y is the direction: 0 up, 1 down, 2 left, 3 right. id is the vertical position, and the
	 * triangle fits a 7x7 box.
	 */
	private final void drawArrow(int x, int id, int y) {
	    byte[][] start = {
	        { 3, 0, 0, 3, 6, 3 },
	        { 3, 6, 0, 3, 6, 3 },
	        { 0, 3, 3, 0, 3, 6 },
	        { 6, 3, 3, 0, 3, 6 }
	    };
	    
	    byte[][] end = {
	        { 0, -1 },
	        { 0, 1 },
	        { -1, 0 },
	        { 1, 0 }
	    };
	    
	    // In two of the four phases of the low two bits, the arrow moves one pixel in its own
	    // direction.
	    if ((this.directionBits & 3) < 2) {
	        x += end[y][0];
	        id += end[y][1];
	    }
	    
	    setDrawColor(-1);
	    this.graphics.fillTriangle(
	        x + start[y][0],
	        id + start[y][1],
	        x + start[y][2],
	        id + start[y][3],
	        x + start[y][4],
	        id + start[y][5]
	    );
	}
	
	private final void setCursorPos(int x, int y) {
	    setRecordChar(2, x);
	    setRecordChar(3, y);
	}
	
	public final void hideNotify() {
	    // Input state is cleared so keys held when the screen was hidden do not stay down.
	    this.fadeLevel = 0;
	    this.command = 0;
	    this.directionBits = 0;
	    
	    if (this.state != 0) {
	        stopSound(currentTrack);
	        
	        // States 0, STATE_STORY and 54 keep their state, and any other state pushes
	        // STATE_STORY.
	        if (this.state != STATE_STORY && this.state != 54) {
	            pushState(STATE_STORY);
	            this.actionCounters[3][0] = 0;
	        }
	    }
	    
	    this.needsRedraw = true;
	}
	
	private final void drawTile(int frame, int palette, int x, int y, int transform, int[] colors) {
	    if (frame == 0) {
	        return;
	    }
	    byte width = frame < 0 ? this.frameWidths[-frame] : (byte) 24;
	    byte height = frame < 0 ? this.frameHeights[-frame] : (byte) 24;
	    
	    if (x < -width || y < -height || x >= 240 || y >= 320) {
	        return;
	    }
	    
	    if (frame < 0) {
	        int frameId = -frame;
	        byte[] data = this.frameData;
	        int offset = this.frameOffsets[frameId];
	        initFrameCache();
	        // two cache slots per key; the newer entry goes into the second slot
	        int slot = (frameId + palette & 0x1F) << 1;
	        Image image;
	        if (this.cacheKeysA[slot] == frameId && this.cacheKeysB[slot] == palette) {
	            image = this.cachedImages[slot];
	        } else if (this.cacheKeysA[slot + 1] != frameId || this.cacheKeysB[slot + 1] != palette) {
	            // The flag on the even slot decides which of the two slots a miss overwrites.
	            // Misses alternate between the two, so the older image of the pair is replaced.
	            if (this.cacheUsed[slot]) {
	                this.cacheUsed[slot] = false;
	                slot++;
	            }
	            // The old image is dropped before gc so it can be freed before the new pixel
	            // buffer is allocated.
	            this.cachedImages[slot] = null;
	            System.gc();
	            this.cacheKeysA[slot] = frameId;
	            this.cacheKeysB[slot] = palette;
	            this.cacheUsed[slot] = true;
	            
	            int[] pixels = new int[width * height];
	            int pixel = 0;
	            // Each palette has 16 colours. For example, palette 2 with nibble 5 reads
	            // colors[37]. Only the low four bits of palette pick colours, but the cache key
	            // uses the whole value.
	            int paletteBase = (palette & 0xF) << 4;
	            // each byte packs two 4-bit palette indices; index 0 is transparent
	            for (int remaining = (width * height >> 1) - 1; remaining >= 0; remaining--) {
	                byte packed = data[offset];
	                int low = packed & 0xF;
	                if (low != 0) {
	                    pixels[pixel] = colors[low + paletteBase];
	                }
	                pixel++;
	                int high = (packed & 0xF0) >> 4;
	                if (high != 0) {
	                    pixels[pixel] = colors[high + paletteBase];
	                }
	                pixel++;
	                offset++;
	            }
	            image = this.cachedImages[slot] = Image.createRGBImage(pixels, width, height, true);
	        } else {
	            image = this.cachedImages[slot + 1];
	        }
	        this.graphics.drawRegion(image, 0, 0, width, height, transform, x, y, 0);
	        return;
	    }
	    
	    byte[] tileData = this.attackPatterns;
	    // Each 24x24 tile takes 288 bytes. Frame 3 starts at byte 864, and frame 0 never reaches
	    // this point.
	    int offset = frame * 24 * 24 / 2;
	    
	    if (this.effectImages == null) {
	        this.effectImages = new Image[64];
	        this.spriteKeysA = new int[64];
	        this.spriteKeysB = new int[64];
	        this.spriteCacheUsed = new boolean[64];
	    }
	    
	    // Here the palette plays no part in the slot, so a tile drawn in several palettes competes
	    // for one pair.
	    int slot = (frame & 0x1F) << 1;
	    
	    Image image;
	    if (this.spriteKeysA[slot] == frame && this.spriteKeysB[slot] == palette) {
	        image = this.effectImages[slot];
	    } else if (this.spriteKeysA[slot + 1] != frame || this.spriteKeysB[slot + 1] != palette) {
	        if (this.spriteCacheUsed[slot]) {
	            this.spriteCacheUsed[slot] = false;
	            slot++;
	        }
	        
	        this.effectImages[slot] = null;
	        System.gc();
	        this.spriteKeysA[slot] = frame;
	        this.spriteKeysB[slot] = palette;
	        this.spriteCacheUsed[slot] = true;
	        
	        int paletteBase = (palette & 0xF) << 4;
	        int[] pixels = new int[576];
	        int pixel = 0;
	        while (pixel < pixels.length) {
	            byte packed = tileData[offset];
	            int low = packed & 0xF;
	            if (low != 0) {
	                pixels[pixel] = colors[low + paletteBase];
	            }
	            pixel++;
	            int high = (packed & 0xF0) >> 4;
	            if (high != 0) {
	                pixels[pixel] = colors[high + paletteBase];
	            }
	            pixel++;
	            offset++;
	        }
	        
	        image = this.effectImages[slot] = Image.createRGBImage(pixels, 24, 24, true);
	    } else {
	        image = this.effectImages[slot + 1];
	    }
	    
	    this.graphics.drawRegion(image, 0, 0, 24, 24, transform, x, y, 0);
	}
	
	private final void loadResources() throws Exception {
	    InputStream stream = getClass().getResourceAsStream("/i");
	    // The first byte is a count of 288-byte tiles. They are stored from index 288, so tile n
	    // in the file is frame n+1. For example, a count of 5 gives 1440 bytes in a 1728-byte
	    // array. A count of 0 leaves attackPatterns null.
	    int dataSize = (stream.read() & 0xFF) * 288;
	    stream.read();
	    
	    if (dataSize > 0) {
	        this.attackPatterns = new byte[dataSize + 288];
	        for (int i = 0; i < dataSize; i++) {
	            this.attackPatterns[i + 288] = (byte) stream.read();
	        }
	    }
	    
	    setScene(25);
	    stream.close();
	    setScene(30);
	    stream = getClass().getResourceAsStream("/e");
	    
	    // Entry 0 is left empty because the loop starts at 1. A negative frame -k in drawTile
	    // reads entry k.
	    int imageCount = stream.read() + 1;
	    short lowWord = readStreamShort(stream);
	    short highWord = readStreamShort(stream);
	    int totalSize = (highWord & 0xFFFF) << 16 | lowWord & 0xFFFF;
	    
	    if (totalSize < 0) {
	        totalSize += 65536;
	    }
	    
	    this.frameData = new byte[totalSize];
	    this.frameOffsets = new int[imageCount];
	    this.frameWidths = new byte[imageCount];
	    this.frameHeights = new byte[imageCount];
	    this.frameFlags = new byte[imageCount];
	    
	    int offset = 0;
	    // Frames are packed back to back at two pixels per byte, and each offset is the running
	    // total. For example, a 16x24 frame takes 192 bytes.
	    for (int i = 1; i < imageCount; i++) {
	        this.frameOffsets[i] = offset;
	        this.frameWidths[i] = (byte) stream.read();
	        this.frameHeights[i] = (byte) stream.read();
	        this.frameFlags[i] = (byte) stream.read();
	        
	        for (int j = (this.frameWidths[i] * this.frameHeights[i] >> 1) - 1; j >= 0; j--) {
	            this.frameData[offset] = (byte) stream.read();
	            offset++;
	        }
	    }
	    
	    stream.close();
	    setScene(40);
	}
}
