/*
 * Runs a role-playing game on a MIDP GameCanvas. run() first loads every resource through
 * loadGameData, then loops: each pass calls drawScreen, which dispatches on state and on the key
 * command of that frame, and each frame lasts at least 60 ms. Screens nest through pushState and
 * popState on stateStack, so every push must be undone by a pop or by popStateUntil. A bytecode
 * interpreter (runScript, runCommand) drives the field. It and most screens share the char array
 * dataTable, reached through data values relative to gameVars[65]. Battles keep every combatant in
 * unitStats blocks of 7, and saves and passwords serialize ranges of dataTable.
 */
package srpg.save;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

// GameSession — the main gameplay canvas. Runs the game loop and draws the world,
// its units and dialogue text.
public final class GameSession extends GameCanvas implements Runnable {
	/**
	 * Upper bound of the search in findLevel, which walks expTable from index 2 up to and
	 * including this value.
	 */
	private static final int MAX_LEVEL = 100;
	/**
	 * Field menu state. drawScreen case 11 draws it, and both hideNotify and script command 2 push
	 * it.
	 */
	private static final int STATE_MENU = 11;
	/**
	 * Dialogue page state. Script command 5 pushes it, and drawStatusIcons leaves out the icon bar
	 * in it and in state 3.
	 */
	private static final int STATE_DIALOGUE = 28;
    /**
     * One row per stage, indexed by stage minus one, listing ids of "/bm<id>" background grids; a
     * row starting with -1 has none. loadMapData loads every id in the row and initBattle loads
     * one at random. run sets bgmId to 0 or 3 depending on whether the first entry is -1.
     */
    private final byte[][] overlayResources;
    /**
     * X positions of the six battle slots, indexed like the unitStats blocks: slots 0 to 2 are the
     * party at x 192 to 224, and slots 3 to 5 are the enemies at x 16 to 48.
     */
    private final short[] battleSlotX;
    /**
     * Pose rows for party slot 0, indexed by the pose that setActingPose stores. getPoseOffset
     * negates an entry, which moves a negative frame key forward by that many frames.
     */
    private final byte[][] firstSlotPoses;
    /**
     * Pose rows for every battle slot other than 0, read the same way as firstSlotPoses.
     */
    private final byte[][] otherSlotPoses;
    /**
     * Frame sequences indexed first by animation (0, 1 or 2), then by direction minus one;
     * setUnitAnim hands one of these arrays to setAnimSequence. Animation 0 holds one frame per
     * direction, and animations 1 and 2 cycle through four.
     */
    private final int[][][] spriteFrames;
    /**
     * Bound and rank pairs read by raiseRank. With these values, level 8 falls in [6, 10) and
     * gives rank 4.
     */
    private final byte[] rankThresholds;
    /**
     * Per stage, indexed by stage minus one: the digit of the "/t" file for lowerTiles, the digit
     * for upperTiles, and 1 when the lower tiles animate.
     */
    private final byte[][] stageTileSets;
    /**
     * Per stage: the paletteBank indexes used by the lower and upper tile sets in loadStage.
     */
    private final byte[][] stagePalettes;
    /**
     * Maps the high nibble of a map cell's attribute byte to the transform passed to drawRegion.
     * With the standard Sprite constants, nibble 1 gives 2 (mirror) and nibble 2 gives 1 (mirror
     * plus rotate 180).
     */
    private final int[] tileTransforms;
    /**
     * Set by loadStage from stageTileSets. drawMapTile cycles tile groups 1 to 15 of lowerTiles
     * only while this is true.
     */
    boolean animatedTiles;
    /**
     * Makes state 3 redraw every map cell on its next frame instead of only the dirty ones. It is
     * set when menus, dialogue and battles close.
     */
    private boolean needsRedraw;
    /**
     * Loop condition of run. Main-menu choice 5 clears it, after which run stops the current track
     * and calls MIDletApp.quit.
     */
    private boolean running;
    /**
     * Set when a mapped key is released. heldAction is cleared at the end of the following
     * drawScreen rather than here, so a press shorter than a frame still acts once.
     */
    private boolean keyWasReleased;
    /**
     * Set by runAction when unit 1 takes a step. State 3 clears it after runScript, so the
     * encounter roll of script command 25 sees whether the player moved on the previous frame.
     */
    private boolean playerMoved;
    /**
     * True when updateCamera moved the view this frame; state 3 then redraws all cells.
     */
    private boolean cameraMoved;
    /**
     * Set after a stage loads, so the next updateCamera centres on unit 0 instead of scrolling by
     * whole screens.
     */
    private boolean recentreCamera;
    /**
     * Set by equipment whose type has low nibble 8 (see applyEffects) and cleared by each
     * initBattle. While it is set, drawUnitIcon adds an icon next to enemies.
     */
    private boolean showEnemyStatus;
    /**
     * Tells loadUnits to place unit 1 at the saved position in gameVars[36] and gameVars[37].
     */
    private boolean resumePending;
    /**
     * Portraits of party slots 0 to 2, drawn on the battle cards by drawUnitCard.
     */
    private Image[] battleImages;
    /**
     * Scratch for getFacingFrame: one candidate palette per status mask, -1 where that status is
     * off.
     */
    private int[] facingFrames;
    /**
     * Icons indexed by the attack element value in unitStats block 63.
     */
    private Image[] statusIcons;
    // Unit stats, stored as one block of 7 entries per stat
    private int[] unitStats;
    /**
     * Label drawn beside the HP bar of each battle card; mpLabelImage serves the MP bar.
     */
    private Image hpLabelImage;
    /**
     * Cache of images that drawTile builds from negative frame keys: 32 pairs of slots keyed by
     * frame id (cacheKeysA) and palette (cacheKeysB). releaseImages drops it before each stage
     * load.
     */
    private Image[] cachedImages;
    /**
     * Per slot pair: true when the first slot of the pair was filled last, so the next miss goes
     * into the second slot.
     */
    private boolean[] cacheUsed;
    private int[] cacheKeysA;
    private int[] cacheKeysB;
    private Image mpLabelImage;
    /**
     * Ids and counts of the items dropped in the last won battle. State 36 fills them and state 50
     * lists them; gameVars[32] holds how many there are.
     */
    private int[] dropItemIds;
    private int[] dropItemCounts;
    Image cornerImage;
    /**
     * Static flag written by stopSound. It is true only when the last stopSound stopped a track
     * that was playing, and showNotify restarts music only then.
     */
    private static boolean initialized;
    /**
     * Field track to resume: 0 or 3, set by run when a stage loads.
     */
    private byte bgmId;
    private Display display;
    /**
     * True only while showLoadProgress draws a frame; drawScreen then draws the load bar instead
     * of any state.
     */
    private boolean loading;
    /**
     * Twelve battle effect slots of eight ints each: type, x, y, x velocity, y velocity, frames
     * left, animation frame and number value. Slots 0 to 5 follow the unit slots, and slots 6 to
     * 11 hold the hit overlays.
     */
    private int[] effectSlots;
    /**
     * Text printed by drawScreen's default case; run writes the exception text here.
     */
    String statusText;
    /**
     * Seven ints per trigger of the current stage, filled by loadTriggers: facing, kind, x1, y1,
     * x2, y2 and script address. gameVars[63] holds the count.
     */
    private int[] triggers;
    /**
     * Minimum experience for each level, built in loadGameData and read by findLevel and
     * getExpNeeded.
     */
    private int[] expTable;
    private final Font font;
    /**
     * Set by script command 24. When nonzero, the next victory in state 36 uses getExpNeeded of
     * this value instead of the summed enemy experience.
     */
    private int expOverride;
    /**
     * Header drawn by state 29 above scrolling text; null draws the text without a header.
     */
    private String helpTitle;
    /**
     * Per unit kind (row) and frame: the tile drawn at the unit's position, with its drawRegion
     * transform in baseTransforms. partTiles and partTransforms give the second tile, used by
     * kinds whose classSizes value is 2 or 3.
     */
    short[][] baseTiles;
    int[][] baseTransforms;
    /**
     * Size type per unit kind, read from "/r": 1 is a single tile, 2 adds a tile above, 3 adds a
     * tile to the right. loadUnits turns it into a width and a height.
     */
    byte[] classSizes;
    short[][] partTiles;
    int[][] partTransforms;
    /**
     * Per-unit rows indexed by unit: 0 behaviour flags, 1 current frame, 2 palette, 4 talk script
     * address, 5 queue head, 6 queued action count, 7 position in the animation sequence, 8
     * nonzero to draw and collide, 9 layer, 10 animation id.
     */
    private int[][] unitAttributes;
    /**
     * 71 shared ints. gameVars[65] is the base that getDataValue and setRecordChar add to every
     * index; most other entries hold the working state of one screen or of the battle.
     */
    private int[] gameVars;
    private Graphics graphics;
    /**
     * Scroll step of the description line drawn by drawMessage.
     */
    private int messageScroll;
    /**
     * Frames left in the battle intro of state 5; initBattle sets it to 9.
     */
    private int fadeTimer;
    /**
     * Pixel data of variable-size sprites read from "/e", two 4-bit pixels per byte. Sprite id n
     * starts at spriteOffsets[n], with its size in spriteWidths and spriteHeights. Negative frame
     * keys index these tables.
     */
    private byte[] spritePixels;
    private byte[] spriteHeights;
    private int[] spriteOffsets;
    private byte[] spriteWidths;
    private byte[] spriteFlags;
    /**
     * Current screen, the key of drawScreen's switch.
     */
    public int state;
    /**
     * Saved states. stateStackTop starts at 0, so the first pushState writes index 1, and the 16
     * entries allow at most 15 nested pushes.
     */
    private int[] stateStack;
    private int stateStackTop;
    /**
     * Frame counter, incremented once per loop pass in run and reset by hideNotify.
     */
    private int frameTick;
    /**
     * 24x24 tiles read from "/i", 288 bytes each. drawTile draws these for positive frame keys.
     */
    private byte[] tilePixels;
    /**
     * Action of the key being held, used by updateUnitAi for continuous walking; cleared the frame
     * after its key is released.
     */
    private int heldAction;
    private Image splashImage;
    /**
     * Action the current frame reacts to. drawScreen copies lastKey into it and zeroes it at the
     * end of the frame.
     */
    private int command;
    /**
     * 32-entry table that writeCode indexes and readCode searches. Its order decides every
     * password character, so changing it changes every code written or read.
     */
    private byte[] alphabet;
    private Random random;
    /**
     * Dialog for the score upload, opened by state 55.
     */
    private SaveTransferMenu transferMenu;
    /**
     * Soft key icons indexed by icon id minus one, loaded from "/i1.png" to "/i5.png". State 27
     * also uses entry 0 to mark enabled settings.
     */
    private Image[] iconImages;
    /**
     * Cache for drawTile's positive frame keys, laid out like cachedImages and paired with
     * spriteKeysA, spriteKeysB and spriteCacheUsed.
     */
    private Image[] effectImages;
    private boolean[] spriteCacheUsed;
    private int[] spriteKeysA;
    private int[] spriteKeysB;
    /**
     * Track last started by playMusic. Tracks below 4 play under the music setting and tracks from
     * 4 up under the sound setting.
     */
    private static byte currentTrack;
    /**
     * Action of the last key pressed. It is set on the event thread and consumed by the next
     * drawScreen.
     */
    public static int lastKey;
    /**
     * Set in state 51 when a level-up teaches a skill; state 52 then shows a message.
     */
    private boolean learnedNewSkill;
    /**
     * Points spent on each of the five rows in state 52.
     */
    private int[] statPoints;
    /**
     * Phase and tick counters of the animated tile groups. drawMapTile advances them once per
     * animated tile it draws.
     */
    int animPhase3To4;
    int animTick3To4;
    int animPhase5To6;
    int animTick5To6;
    int animPhase1To2;
    int animTick1To2;
    int animPhase10To12;
    int animTick10To12;
    int animPhase13To15;
    int animTick13To15;
    int animPhase7To9;
    int animTick7To9;
    /**
     * Item ids shown by the equipment list (runMenu menu 4). Entry 0 is the choice that leaves the
     * slot empty.
     */
    private int[] menuItems;
    /**
     * Per list menu, [0] is the cursor row and [1] the first visible row. Menu 0 buys, 1 lists the
     * inventory, 2 skills, 3 text choices and 4 equipment. pushState zeroes the pair when a state
     * using that menu opens.
     */
    private int[][] menuCursors;
    /**
     * Text drawn by the timed banner of state 41.
     */
    private String messageText;
    /**
     * Sub-tile correction computed by canMove for the player. updateUnitAi queues a snap onto the
     * corrected tile before the step.
     */
    private int alignOffsetX;
    private int alignOffsetY;
    /**
     * Six players created once per application by loadMusicPlayers, indexed by track.
     */
    private static Player[] musicPlayers;
    private int loadProgress;
    /**
     * Per stage: the digit of the "/r" file holding its map, and the byte offset of the map inside
     * that file.
     */
    private byte[] stageMapFiles;
    private short[] stageMapOffsets;
    /**
     * Startup copy of the dataTable ranges listed at data value 23, followed by the four
     * interpreter registers. loadMapHeader copies it back so a new game starts from the same data.
     */
    private char[] dataChars;
    /**
     * Unit indexes in drawing order, sorted by y in drawUnitsLayer.
     */
    private int[] unitDrawOrder;
    /**
     * Battle background grids of 256 tile ids and transforms each. loadPaletteResource fills them
     * and drawTileGrid draws them.
     */
    private int[] bgTileIndexA;
    private int[] bgTileIndexB;
    private int[] bgTransformsA;
    private int[] bgTransformsB;
    /**
     * Palettes of 256 ARGB colours each: spritePalettes for map units and portraits, uiPalettes
     * for battle and interface tiles. getPaletteTable chooses index 1 for palette numbers above
     * 15.
     */
    private int[][] spritePalettes;
    private int[][] uiPalettes;
    /**
     * Map layers with one entry per cell (row times mapWidth plus column, at most 2252 cells):
     * tile ids, transforms and dirty flags. Layer 1 is drawn before the units on layer 1, and
     * layer 2 after them.
     */
    private int[] layer1TileIds;
    private int[] layer2TileIds;
    /**
     * One attribute byte per tile id, where bit 0 set means passable. Ids 0 to 127 come from the
     * lower tile set and 128 to 255 from the upper.
     */
    private byte[] tileAttributes;
    private int mapHeight;
    /**
     * 2-bit layer code per cell. getTileType returns it, and a unit standing on a positive code
     * takes it as its layer.
     */
    private byte[] heightCodes;
    private int[][] paletteBank;
    private boolean[] layer1Dirty;
    private boolean[] layer2Dirty;
    private int[] layer1Transforms;
    private int[] layer2Transforms;
    private int mapWidth;
    /**
     * Top-left of the view, in map pixels.
     */
    private int cameraX;
    private int cameraY;
    /**
     * Field units, at most 20. Index 0 copies the unit named by data value 37 and serves as the
     * camera target; it is not drawn and other units do not collide with it.
     */
    private byte[] unitKinds;
    private int unitCount;
    private byte[] unitDirs;
    private short[] unitLabels;
    private byte[] labelSteps;
    private int[][] animSequences;
    private int[] unitHeights;
    private int[][] actionQueues;
    private int[] unitWidths;
    /**
     * Unit positions in pixels: x is the left edge and y the bottom edge.
     */
    private int[] unitX;
    private int[] unitY;
    /**
     * Images of the two tile sets of the current stage, indexed by tile id (upper ids minus 128).
     * Entries for ids that no map cell uses stay null.
     */
    private Image[] lowerTiles;
    private Image[] upperTiles;
    /**
     * True while an event script started by a trigger or by talking is running; checkTriggers does
     * nothing meanwhile.
     */
    private boolean eventsDisabled;
    /**
     * Count already held of each shop entry. Script command 21 fills it, and a purchase refreshes
     * it.
     */
    private int[] choices;
    /**
     * Colours chosen by the digit after a \b colour code: black, white, red, green and blue.
     */
    private final int[] textColors;
    // Length of each laid-out text line
    byte[] lineLengths;
    // Start offset of each laid-out text line
    int[] lineStarts;
    /**
     * Array that holds the currently laid-out text: stringTable for negative ids, dataTable
     * otherwise.
     */
    char[] layoutChars;
    /**
     * Interpreter registers. framePointer indexes callFrames in steps of 4, scriptPc points into
     * scriptCode, stackTop into scriptStack, and argCount holds the argument count for the next
     * call.
     */
    private int framePointer;
    private int[] callFrames;
    /**
     * Bytecode read from "/s".
     */
    private byte[] scriptCode;
    /**
     * Main game data, read from "/s" as 16-bit chars. Unit records, inventory, party list, item,
     * skill and enemy tables, flag bits and texts all live here, at offsets held in data values.
     */
    private char[] dataTable;
    private int scriptPc;
    /**
     * Start of each string of the current stage inside stringTable.
     */
    private int[] stringOffsets;
    private int stackTop;
    private int[] scriptStack;
    private char[] stringTable;
    private int argCount;
    private boolean suspendResult;

    /**
     * Builds the constant tables and the display objects. Game data is loaded later by run through
     * loadGameData, so nothing here touches dataTable.
     */
    GameSession() {
        // Passing false keeps key events flowing to keyPressed and keyReleased.
        super(false);
        this.random = new Random();
        this.alphabet = new byte[]{49, 97, 50, 115, 51, 109, 100, 52, 102, 98, 53, 103, 54, 104, 121, 116, 114, 101, 119, 113, 106, 55, 107, 56, 108, 57, 112, 105, 122, 110, 117, 118};
        this.gameVars = new int[71];
        this.menuCursors = new int[5][2];
        this.rankThresholds = new byte[]{1, 1, 3, 2, 5, 2, 6, 4, 10, 5, 17, 6, 20, 7};
        byte[][] rows = new byte[4][];
        rows[0] = new byte[]{0, 0, 0, 0};
        rows[1] = new byte[]{0, 0, 2, 3};
        rows[2] = new byte[]{0, 0, 2, 3};
        rows[3] = new byte[]{0, 0, 2, 3};
        this.otherSlotPoses = rows;
        rows = new byte[4][];
        rows[0] = new byte[]{0, 0, 0, 0};
        rows[1] = new byte[]{2, 3, 4, 5, 5, 3};
        rows[2] = new byte[]{2, 3, 4, 5, 5, 3};
        rows[3] = new byte[]{2, 3, 4, 5, 5, 3};
        this.firstSlotPoses = rows;
        this.facingFrames = new int[8];
        this.bgTileIndexA = new int[256];
        this.bgTransformsA = new int[256];
        this.bgTileIndexB = new int[256];
        this.bgTransformsB = new int[256];
        this.tileTransforms = new int[]{0, 2, 1, 3, 4, 5, 6, 7};
        this.overlayResources = new byte[][]{new byte[]{-1}, new byte[]{0, 1, 4, 5, 6}, new byte[]{0, 1, 4, 5, 6}, new byte[]{-1}, new byte[]{-1}, new byte[]{-1}, new byte[]{-1}, new byte[]{-1}, new byte[]{-1}, new byte[]{-1}, new byte[]{-1}, new byte[]{-1}, new byte[]{-1}, new byte[]{-1}, new byte[]{-1}, new byte[]{0, 1, 4, 5, 6}, new byte[]{2, 3, 7, 8, 9}, new byte[]{0, 1, 4, 5, 6}, new byte[]{-1}, new byte[]{-1}, new byte[]{-1}, new byte[]{-1}, new byte[]{2, 3, 7, 8, 9}};
        this.stageTileSets = new byte[][]{new byte[]{0, 2, 0}, new byte[]{0, 1, 1}, new byte[]{0, 1, 1}, new byte[]{0, 1, 1}, new byte[]{0, 1, 1}, new byte[]{0, 1, 1}, new byte[]{0, 1, 1}, new byte[]{0, 2, 0}, new byte[]{0, 2, 0}, new byte[]{0, 2, 0}, new byte[]{0, 2, 0}, new byte[]{0, 2, 0}, new byte[]{0, 1, 1}, new byte[]{0, 2, 0}, new byte[]{0, 2, 0}, new byte[]{0, 1, 1}, new byte[]{0, 3, 0}, new byte[]{0, 1, 1}, new byte[]{0, 2, 0}, new byte[]{0, 2, 0}, new byte[]{0, 2, 0}, new byte[]{0, 2, 0}, new byte[]{0, 3, 1}, new byte[]{0, 1, 1}};
        this.stagePalettes = new byte[][]{new byte[]{0, 2}, new byte[]{0, 1}, new byte[]{0, 1}, new byte[]{0, 1}, new byte[]{0, 1}, new byte[]{0, 1}, new byte[]{0, 1}, new byte[]{0, 2}, new byte[]{0, 2}, new byte[]{0, 2}, new byte[]{0, 2}, new byte[]{0, 2}, new byte[]{0, 1}, new byte[]{0, 2}, new byte[]{0, 2}, new byte[]{0, 1}, new byte[]{0, 3}, new byte[]{0, 1}, new byte[]{0, 2}, new byte[]{0, 2}, new byte[]{0, 2}, new byte[]{0, 2}, new byte[]{0, 3}, new byte[]{0, 1}};
        this.unitAttributes = new int[11][];
        this.spriteFrames = new int[][][]{
                new int[][]{new int[]{1}, new int[]{0}, new int[]{2}, new int[]{3}},
                new int[][]{new int[]{1, 6, 1, 7}, new int[]{0, 4, 0, 5}, new int[]{2, 8, 2, 9}, new int[]{3, 10, 3, 11}},
                new int[][]{new int[]{1, 6, 1, 7}, new int[]{0, 4, 0, 5}, new int[]{2, 8, 2, 9}, new int[]{3, 10, 3, 11}}};
        this.textColors = new int[]{0, -1, 16711680, 65280, 255};
        this.battleSlotX = new short[]{224, 192, 224, 16, 48, 16};
        // All drawing in this class assumes a fixed 240x320 area.
        setFullScreenMode(true);
        // Proportional, plain, small font; every text width below is measured with it.
        this.font = Font.getFont(32, 0, 8);
        this.display = Display.getDisplay(MIDletApp.instance);
        this.transferMenu = new SaveTransferMenu(this, this.display);
        try {
            // If the image is missing, cornerImage stays null.
            this.cornerImage = Image.createImage("/f.png");
        } catch (IOException e) {
        }
    }

    /**
     * One roll is shared by both skill entries, tried in order: the low byte is the skill id and
     * the second byte is the threshold. The second entry can only fire when the roll is at or above the
     * first threshold and below its own.
     */
    private final void selectAttack() {
        int roll = nextRandomByte();
        // Enemy id of the acting slot gameVars[11].
        int unit = unitStats[0 + gameVars[11]];
        for (int i = 0; i < 2; i++) {
            // The two skill entries are enemy fields 10 and 11.
            int skillEntry = getEnemyField(unit, 10 + i);
            int skillId = skillEntry & 0xff;
            if (roll < extractSecondByte(skillEntry)) {
                int flags = readRecordShort(skillId, 2);
                int pose;
                // Flag 0x1000 targets a whole side and 0x2000 the opposing side, which for an
                // enemy is the party. Target mode -1 covers slots 0 to 2 and -2 covers slots 3 to
                // 5, as states 23 to 26 read them.
                if ((flags & 0x1000) != 0) {
                    if ((flags & 0x2000) != 0) {
                        gameVars[16] = -1;
                        gameVars[15] = -1;
                        pose = 3;
                    } else {
                        gameVars[16] = -2;
                        gameVars[15] = -2;
                        pose = 2;
                    }
                } else {
                    int target;
                    if ((flags & 0x2000) != 0) {
                        target = pickRandomPartySlot();
                        pose = 3;
                    } else {
                        target = pickRandomEnemySlot();
                        pose = 2;
                    }
                    gameVars[16] = target;
                }
                gameVars[18] = skillId;
                // gameVars[7] = 4 makes drawBattleFrame black out alternate frames, and
                // gameVars[29] = 4 is the wait of state 43.
                gameVars[7] = 4;
                gameVars[29] = 4;
                // Because of the stack order, state 42 runs first. It plays the pose until
                // gameVars[28] runs out and pops to 43, which waits four frames and then becomes
                // state 25 to cast skill gameVars[18].
                pushState(43);
                setActingPose(pose);
                pushState(42);
                return;
            }
        }
        // When neither skill fires, the enemy makes a plain attack on a random party member
        // through state 18, again behind the pose state 42.
        gameVars[16] = pickRandomPartySlot();
        pushState(18);
        setActingPose(1);
        pushState(42);
    }

    /**
     * Gives each living enemy slot (3 to 5) a random byte and keeps the highest, so ties go to the
     * earlier slot. Returns -1 when every enemy is down. unitStats[10 + i] is enemy HP, because
     * the HP block starts at 7.
     */
    private final int pickRandomEnemySlot() {
        int highestRoll = -9999;
        int chosenSlot = -1;
        for (int i = 0; i < 3; i++) {
            if (unitStats[10 + i] > 0) {
                int roll = nextRandomByte();
                if (roll > highestRoll) {
                    chosenSlot = 3 + i;
                    highestRoll = roll;
                }
            }
        }
        return chosenSlot;
    }

    /**
     * Same scheme over party slots 0 up to the party size, returning the slot itself.
     */
    private final int pickRandomPartySlot() {
        int highestRoll = -9999;
        int chosenSlot = -1;
        for (int i = 0; i < getDataValue(10); i++) {
            if (unitStats[7 + i] > 0) {
                int roll = nextRandomByte();
                if (roll > highestRoll) {
                    chosenSlot = i;
                    highestRoll = roll;
                }
            }
        }
        return chosenSlot;
    }

    /**
     * Resolves one attack on slot defender and returns 0 on a miss, 1 on a hit and 2 when the hit drops
     * HP to zero. elementScale is 128 plus a signed byte, so 128 is neutral and scales both hit chance and
     * damage by elementScale/128.
     */
    private int attackUnit(int power, int element, int accuracy, int attacker, int defender, boolean magic) {
        // The row is the attack element and the column the defender's element from block 70. A
        // modifier of +32 gives 160, which raises both hit chance and damage by a quarter.
        int elementScale = 128 + getElementModifier(element, unitStats[70 + defender]);
        // Flag 0x10000 is set by the defend command in state 6. Here it cuts accuracy to 204/256,
        // so 255 becomes 203.
        if ((unitStats[56 + defender] & 0x10000) != 0) {
            accuracy = accuracy * 204 >> 8;
        }
        // A hit needs a random byte below the scaled accuracy. Accuracy 255 at the neutral scale
        // gives 255, so only a roll of 255 misses.
        if (nextRandomByte() < accuracy * elementScale >> 7) {
            // Magic uses blocks 35 and 42, physical attacks blocks 21 and 28. power is 0 for plain
            // attacks and the negated amount for spells.
            int attack = (magic ? unitStats[35 + attacker] : unitStats[21 + attacker]) + power;
            int diff = attack - (magic ? unitStats[42 + defender] : unitStats[28 + defender]);
            int baseDamage = diff * elementScale >> 7;
            if ((unitStats[56 + defender] & 0x10000) != 0) {
                baseDamage >>= 1;
            }
            // The random byte taken as a signed byte and shifted by 3 lies in -16..15, so damage
            // ranges from 240/256 to 271/256 of baseDamage. A diff of 40 gives 37 to 42.
            int damage = baseDamage * (256 + ((byte) nextRandomByte() >> 3)) >> 8;
            // A zero or negative result still deals 5 to 8.
            if (damage <= 0) {
                damage = (nextRandomByte() & 3) + 5;
            }
            // Frame keys in unitStats[91+] are stored negated, as initBattle shows with -(entry &
            // 255), so negating again gives the index into spriteHeights and spriteWidths.
            byte height = spriteHeights[-unitStats[91 + defender]];
            byte width = spriteWidths[-unitStats[91 + defender]];
            int xOff = computeOffset(defender, width, 12);
            // The damage number starts 12 px in from the sprite's left edge and rises 2 px a frame
            // for 8 frames. drawNumberText draws a negative value in palette 11.
            queueEffect(defender, 1, unitStats[77 + defender] + xOff, unitStats[84 + defender] - height, 0, -2, 8, -damage);
            // Physical hits also queue the overlay of effect row 10, in the overlay slot unit + 6.
            if (!magic) {
                int panelXOff = computeOffset(defender, width, 0);
                queueOverlayEffect(defender, unitStats[77 + defender] + panelXOff, unitStats[84 + defender]);
            }
            // HP is clamped at 0 so bars and the revive in storePartyHpMp never see a negative
            // value.
            unitStats[7 + defender] -= damage;
            if (unitStats[7 + defender] <= 0) {
                unitStats[7 + defender] = 0;
                return 2;
            }
            // Any hit that leaves the unit alive removes flag 1, the turn-skipping status read by
            // state 14 and processTurn.
            if ((unitStats[56 + defender] & 1) != 0) {
                unitStats[56 + defender] &= ~1;
            }
            return 1;
        }
        // On a miss, a 0 is queued, which drawNumberText shows as tile -7 alone.
        byte height2 = spriteHeights[-unitStats[91 + defender]];
        int xOff2 = computeOffset(defender, spriteWidths[-unitStats[91 + defender]], 12);
        queueEffect(defender, 1, unitStats[77 + defender] + xOff2, unitStats[84 + defender] - height2, 0, -2, 8, 0);
        return 0;
    }

    /**
     * Draws one 58-px-wide party card along the bottom (name, portrait, HP and MP bars), then the
     * unit's battle sprite at spriteX and spriteY. raise lifts the acting member's card by 8 px.
     * The 36-px bar boxes leave a 32-px track, which matches the hp*32/maxHp fill.
     */
    private final void drawUnitCard(int spriteX, int spriteY, int raise, int slot, int frame) {
        int hp = unitStats[7 + slot];
        int maxHp = unitStats[126 + slot];
        // getFacingFrame returns a palette number, which is passed to drawTile as the palette, so
        // statuses recolour the sprite.
        int sheet = getFacingFrame(slot, false);
        int x = 58 * slot;
        int y = 257 - raise;
        fillRectBox(x, y, 59, 46, true);
        drawTextById(x + 25, y + 4, readShort(unitStats[0 + slot], 2));
        graphics.drawImage(battleImages[slot], x + 7, y + 4, 0);
        drawStatusBar(x + 15, y + 23, 36, 5, hp * 32 / maxHp, 2944000, 1336321);
        graphics.drawImage(hpLabelImage, x + 7, y + 23, 0);
        drawStatusBar(x + 15, y + 31, 36, 5, unitStats[14 + slot] * 32 / unitStats[133 + slot], 58607, 26740);
        graphics.drawImage(mpLabelImage, x + 7, y + 31, 0);
        drawTile(frame, sheet, spriteX - 0, spriteY, 0, uiPalettes[getPaletteTable(sheet)]);
    }

    /**
     * Draws the target cursor (tile -6 of UI sheet 15) beside a unit, 8 px above the middle of its
     * sprite.
     */
    private void drawUnitIcon(int unit) {
        byte height = spriteHeights[-unitStats[91 + unit]];
        byte width = spriteWidths[-unitStats[91 + unit]];
        int xOff = computeOffset(unit, width, -12);
        // With -12, computeOffset places the cursor 12 px left of the sprite's left edge on both
        // sides.
        drawTile(-6, 15, unitStats[77 + unit] + xOff, unitStats[84 + unit] - (height >> 1) - 8, 0, uiPalettes[getPaletteTable(15)]);
        // Status icons are drawn only for enemy slots while showEnemyStatus is set, and icon 0 means none.
        if (showEnemyStatus && unit >= 3) {
            int iconIndex = unitStats[63 + unit];
            int iconXOff = computeOffset(unit, width, 6);
            if (iconIndex != 0) {
                graphics.drawImage(statusIcons[iconIndex], unitStats[77 + unit] + width + iconXOff, unitStats[84 + unit] - (height >> 1) - 8, 0);
            }
        }
    }

    /**
     * length is in pixels, not a percent, and should not exceed width - 4; callers pass 28
     * and fill up to 24. The latent colour is drawn one pixel above and below the fill line, and a
     * three-pixel tick marks the end.
     */
    private final void drawStatusBar(int x, int y, int width, int height, int length, int fillColor, int latentColor) {
        // Centres the three drawn rows in the given height: a height of 5 draws rows y+1 to y+3.
        y += height >> 1;
        width -= 4;
        // The grey track spans the full width first, so the coloured fill shows how much of it is
        // used.
        graphics.setColor(72, 72, 72);
        graphics.drawLine(x, y, x + width, y);
        y--;
        graphics.setColor(latentColor);
        graphics.drawLine(x, y, x + length, y);
        y += 2;
        graphics.drawLine(x, y, x + length, y);
        y--;
        graphics.setColor(fillColor);
        graphics.drawLine(x, y, x + length, y);
        // Three-pixel tick at the right end of the track.
        graphics.drawLine(x + width, y - 1, x + width, y + 1);
    }

    /**
     * Sets up a battle against the up to three enemies listed at enemyListOffset, places everyone,
     * seeds the speed gauges, loads a background variant, and pushes the intro state 5.
     */
    private final void initBattle(int enemyListOffset) {
        // Party size, from data value 10.
        int numPlayerUnits = getDataValue(10);
        // gameVars[9] collects the highest speed (block 49) of everyone in the battle, starting
        // from 1.
        gameVars[9] = 1;
        // unitStats is a set of 7-wide blocks: slots 0..2 are player units, 3..5 are enemies and 6
        // is scratch. The blocks start at 0 (id), 7 (HP), 14, 21/28 (physical attack/defense), 35/42
        // (magic attack/defense), 49, 77/84 (x/y), 91 (frame key) and so on. Clearing it all
        // first keeps stale enemies from a previous battle out of empty slots.
        for (int i = 0; i < unitStats.length; i++) {
            unitStats[i] = 0;
        }
        clearEffects();
        showEnemyStatus = false;
        for (int i = 0; i < numPlayerUnits; i++) {
            // Party stats come from each member's record and equipment through loadPartyStats.
            loadPartyStats(i, getPartyMember(i));
            if (unitStats[49 + i] > gameVars[9]) {
                gameVars[9] = unitStats[49 + i];
            }
        }
        // Stacks the party 60 px apart, centred in 266 px below y 8. With 3 members startY takes
        // 81, 141 and 201; with 1 member it is 141. Each unit's y is that value plus half its
        // sprite height.
        int startY = 8 + ((266 - (60 * (numPlayerUnits - 1))) >> 1);
        for (int i = 0; i < numPlayerUnits; i++) {
            int key = unitStats[91 + i];
            unitStats[77 + i] = this.battleSlotX[i];
            unitStats[84 + i] = startY + (spriteHeights[-key] >> 1);
            startY += 60;
        }
        gameVars[8] = 0;
        for (int c = 0; c < 3; c++) {
            // Three enemy ids come from the list. An id of 0 leaves the slot empty and out of
            // gameVars[8], the count of living enemies.
            int enemyId = dataTable[enemyListOffset + c];
            if (enemyId != 0) {
                gameVars[8] = gameVars[8] + 1;
                unitStats[3 + c] = enemyId;
                loadUnitStats(3 + c);
                // Max HP (129 + c is block 126 of slot 3 + c) and current HP (10 + c is block 7)
                // both come from enemy field 3.
                unitStats[129 + c] = getEnemyField(enemyId, 3);
                unitStats[10 + c] = unitStats[129 + c];
                // Offsets 143, 108, 66, 73, 94, 178 and 101 are blocks 140, 105, 63, 70, 91, 175
                // and 98 of slot 3 + c: passive flags, shake timer, attack element, defence
                // element, frame key, pose and fallback palette.
                unitStats[143 + c] = 0;
                unitStats[108 + c] = 0;
                unitStats[66 + c] = getEnemyField(enemyId, 8);
                unitStats[73 + c] = getEnemyField(enemyId, 8);
                // Frame keys are negated, so drawTile and the size lookups read them from the
                // sprite tables.
                unitStats[94 + c] = -(getEnemyField(enemyId, 4) & 255);
                unitStats[178 + c] = 0;
                unitStats[101 + c] = extractSecondByte(getEnemyField(enemyId, 4)) & 15;
                if (unitStats[52 + c] > gameVars[9]) {
                    gameVars[9] = unitStats[52 + c];
                }
            }
        }
        // Enemies are stacked the same way by their count. Empty slots are placed too, with frame
        // key 0.
        startY = 8 + ((266 - (60 * (gameVars[8] - 1))) >> 1);
        for (int i = 3; i < 6; i++) {
            int key = unitStats[91 + i];
            unitStats[77 + i] = this.battleSlotX[i];
            unitStats[84 + i] = startY + (spriteHeights[-key] >> 1);
            startY += 60;
        }
        gameVars[9] = gameVars[9] * 16;
        for (int i = 0; i < 6; i++) {
            unitStats[112 + i] = (gameVars[9] * nextRandomByte()) >> 9;
        }
        try {
            // The palette variant is a random index into that stage's overlayResources row, and a
            // one-entry row such as {-1} always gives variant 0.
            loadPaletteResource((int[]) null, getDataValue(32) - 1, nextRandomByte() % overlayResources[getDataValue(32) - 1].length);
        } catch (IOException e) {
        }
        this.fadeTimer = 9;
        pushState(5);
    }

    /**
     * Returns an offset to add to a negative frame key, so it is negated to step forward. Row 0 is
     * the idle loop driven by frameTick. Other rows use frame, and any out-of-range frame
     * gives 0, the base pose.
     */
    private final int getPoseOffset(int row, int frame, boolean first) {
        int index;
        byte[][] table = first ? this.firstSlotPoses : this.otherSlotPoses;
        if (row == 0) {
            index = this.frameTick % table[row].length;
        } else {
            index = frame;
        }
        if (index < 0 || index >= table[row].length) {
            return 0;
        }
        return -table[row][index];
    }

    private final void drawCommandMenu() {
        int x = 73;
        setDrawColor(255);
        // Five battle command icons, 18 px apart. The current one, gameVars[62], is widened to 22 px,
        // lowered by 2 and given a name box.
        for (int i = 0; i < 5; i++) {
            int step = 18;
            int yOff = 0;
            if (i == gameVars[62]) {
                step = 22;
                yOff = 2;
                fillRectBox(x - 4, 28, 44, 24, true);
                setDrawColor(-1);
                drawTextById(x, 30, dataTable[getDataValue(49) + i]);
            }
            int colorTableIndex = getPaletteTable(15);
            drawTile(-(i + 1), 15, x, yOff + 2, 0, uiPalettes[colorTableIndex]);
            x += step;
        }
    }

    private final void drawBattleFrame() {
        if (gameVars[7] > 0) {
            gameVars[7]--;
        }
        if ((gameVars[7] & 1) != 0) {
            fillRect(0, 0, 240, 320, 0);
        } else {
            renderScene(true, false, true);
        }
        for (int i = 0; i < 3; i++) {
            int enemySlot = 3 + i;
            if (unitStats[0 + enemySlot] != 0 && (unitStats[7 + enemySlot] > 0 || unitStats[105 + enemySlot] > 0)) {
                int shift = 0;
                if (unitStats[105 + enemySlot] > 0) {
                    shift = unitStats[105 + enemySlot] & 1;
                    unitStats[105 + enemySlot]--;
                    if (shift == 0) {
                        shift = -1;
                    }
                }
                int x = unitStats[77 + enemySlot];
                int baseY = unitStats[84 + enemySlot];
                int frame = unitStats[91 + enemySlot];
                int pose = unitStats[175 + enemySlot];
                int poseOffset = 0;
                if (unitStats[7 + enemySlot] > 0) {
                    poseOffset = getPoseOffset(pose, gameVars[28], false);
                }
                int topY = baseY - spriteHeights[-(frame + poseOffset)];
                int sheet = getFacingFrame(enemySlot, true);
                drawTile(frame + poseOffset, sheet, x + shift, topY, 0, uiPalettes[getPaletteTable(sheet)]);
                if (unitStats[7 + enemySlot] > 0) {
                    topY -= 6;
                    int barX = x + ((spriteWidths[-frame] - 24) >> 1);
                    if (enemySlot != gameVars[11] && unitStats[119 + enemySlot] == 0) {
                        drawStatusBar(barX, topY, 28, 5, 24 * unitStats[112 + enemySlot] / gameVars[9], -1, 12632256);
                    } else {
                        drawStatusBar(barX, topY, 28, 5, 24, -1, 12632256);
                    }
                    topY -= 6;
                    drawStatusBar(barX, topY, 28, 5, 24 * unitStats[7 + enemySlot] / unitStats[126 + enemySlot], 2944000, 1336321);
                }
                drawEffects(enemySlot);
            }
        }
        fillRectBox(0, 256, 240, 47, true);
        for (int i = 0; i < getDataValue(10); i++) {
            int shift = 0;
            if (unitStats[105 + i] > 0) {
                shift = unitStats[105 + i] & 1;
                unitStats[105 + i]--;
                if (shift == 0) {
                    shift = -1;
                }
            }
            int x = unitStats[77 + i];
            int y = unitStats[84 + i];
            int pose = unitStats[175 + i];
            int frame = unitStats[91 + i];
            if (unitStats[7 + i] > 0) {
                // Only slot 0 uses firstSlotPoses for poses; other slots use otherSlotPoses, matching
                // setActingPose.
                frame += getPoseOffset(pose, gameVars[28], i == 0);
            }
            byte height = spriteHeights[-frame];
            int xOff = computeOffset(i, spriteWidths[-frame], 0);
            int pct;
            int raise;
            if (i == gameVars[11]) {
                pct = 24;
                raise = 8;
            } else {
                pct = 24 * unitStats[112 + i] / gameVars[9];
                raise = 0;
            }
            drawUnitCard(x + shift + xOff, y - height, raise, i, frame);
            byte baseHeight = spriteHeights[-unitStats[91 + i]];
            byte baseWidth = spriteWidths[-unitStats[91 + i]];
            int baseXOff = computeOffset(i, baseWidth, 0);
            drawStatusBar(x + (baseXOff + ((baseWidth - 24) >> 1)), y - baseHeight - 6, 28, 5, pct, -1, 12632256);
            drawEffects(i);
        }
        updateEffects();
        drawStatusIcons();
        this.graphics.setClip(0, 0, 240, 320);
    }

    private void storePartyHpMp() {
        for (int i = 0; i < getDataValue(10); i++) {
            if (unitStats[7 + i] <= 0) {
                unitStats[7 + i] = 1;
            }
            setRecordEntry(getPartyMember(i), 0, unitStats[7 + i]);
            setRecordEntry(getPartyMember(i), 1, unitStats[14 + i]);
        }
    }

    /**
     * Slot 6 is scratch space: loadPartyStats fills its block, and entries 27, 34, 41, 48 and 55 are
     * 21, 28, 35, 42 and 49 plus 6. Enemies instead take defense as half of the matching attack
     * table value.
     */
    private final void loadUnitStats(int unit) {
        int id = unitStats[0 + unit];
        if (unit < 3) {
            loadPartyStats(6, id);
            unitStats[21 + unit] = unitStats[27];
            unitStats[28 + unit] = unitStats[34];
            unitStats[35 + unit] = unitStats[41];
            unitStats[42 + unit] = unitStats[48];
            unitStats[49 + unit] = unitStats[55];
        } else {
            unitStats[21 + unit] = getEnemyField(id, 5);
            unitStats[28 + unit] = getEnemyField(id, 5) >> 1;
            unitStats[35 + unit] = getEnemyField(id, 7);
            unitStats[42 + unit] = getEnemyField(id, 7) >> 1;
            unitStats[49 + unit] = getEnemyField(id, 6);
        }
    }

    private void chooseEnemyTarget(boolean allTargets) {
        if (!allTargets) {
            gameVars[15] = 3;
            for (int i = 3; i < 6; i++) {
                if (unitStats[7 + i] > 0) {
                    gameVars[16] = i;
                    break;
                }
            }
        } else {
            gameVars[15] = -2;
            gameVars[16] = -2;
        }
        pushState(8);
    }

    private void chooseAllyTarget(boolean toAll) {
        if (toAll) {
            this.gameVars[16] = -1;
            this.gameVars[15] = -1;
        } else {
            this.gameVars[15] = 0;
            this.gameVars[16] = 0;
        }
        pushState(8);
    }

    private final void setActingPose(int pose) {
        unitStats[175 + gameVars[11]] = pose;
        // gameVars[28] is set to the pose row length, which is one past the last index, so
        // getPoseOffset returns 0 until the counter is moved into range.
        gameVars[28] = gameVars[11] == 0 ? this.firstSlotPoses[pose].length : this.otherSlotPoses[pose].length;
    }

    /**
     * Runs at start-up. dataTable must be read from "/s" before runScript and before the gather
     * of entry 23, which builds dataChars from it.
     */
    private final void loadGameData() throws Exception {
        showLoadProgress(0);
        this.gameVars[57] = -1;
        this.gameVars[66] = 24;
        this.effectSlots = new int[96];
        this.stateStack = new int[16];
        this.paletteBank = new int[4][256];
        this.spritePalettes = new int[2][256];
        this.uiPalettes = new int[2][256];
        this.unitStats = new int[220];
        showLoadProgress(5);
        this.layer1TileIds = new int[2252];
        this.layer2TileIds = new int[2252];
        this.layer1Transforms = new int[2252];
        this.layer2Transforms = new int[2252];
        this.layer1Dirty = new boolean[2252];
        this.layer2Dirty = new boolean[2252];
        this.heightCodes = new byte[2252];
        this.tileAttributes = new byte[256];
        showLoadProgress(15);
        loadColorTables();
        loadResources();
        showLoadProgress(45);
        // "/r": entry count, row offsets, then per row a byte and pairs of packed shorts
        InputStream resourceStream = getClass().getResourceAsStream("/r");
        int numEntries = resourceStream.read() & 0xff;
        this.classSizes = new byte[numEntries];
        int[] offsets = new int[numEntries + 1];
        for(int row = 0; row < numEntries; row++) {
            offsets[row] = readShort(resourceStream);
        }
        short total = readShort(resourceStream);
        offsets[numEntries] = total;

        this.partTiles = new short[total][];
        this.baseTiles = new short[total][];
        this.partTransforms = new int[total][];
        this.baseTransforms = new int[total][];
        int[] shifts = {0, 5, 2, 7, 1, 5, 3, 4};
        for(int row = 0; row < numEntries; row++) {
            int rowLen = offsets[row+1] - offsets[row];
            classSizes[row] = (byte)resourceStream.read();
            if(rowLen > 0) {
                partTiles[row] = new short[rowLen];
                partTransforms[row] = new int[rowLen];
                baseTiles[row] = new short[rowLen];
                baseTransforms[row] = new int[rowLen];
                for(int col = 0; col < rowLen; col++) {
                    // low 9 bits hold the value, top 4 bits index the shift table
                    int packed = readShort(resourceStream) & 0xffff;
                    this.partTiles[row][col] = (short)(packed & 511);
                    this.partTransforms[row][col] = shifts[packed >> 12];
                    packed = readShort(resourceStream) & 0xffff;
                    this.baseTiles[row][col] = (short)(packed & 511);
                    this.baseTransforms[row][col] = shifts[packed >> 12];
                }
            }
        }
        int[] extra = new int[resourceStream.read()];
        for(int idx = 0; idx < extra.length; idx++) {
            extra[idx] = readShort(resourceStream);
        }
        int kindCount = resourceStream.read();
        stageMapFiles = new byte[kindCount];
        stageMapOffsets = new short[kindCount];
        for(int t = 0; t < kindCount; t++) {
            stageMapFiles[t] = (byte)resourceStream.read();
            resourceStream.read();
            stageMapOffsets[t] = readShort(resourceStream);
        }
        showLoadProgress(50);
        resourceStream.close();
        callFrames = new int[48];
        scriptStack = new int[128];
        showLoadProgress(90);
        InputStream scriptStream = getClass().getResourceAsStream("/s");
        int sectionLength;
        if((sectionLength = readShort(scriptStream) & 0xffff) > 0) {
            scriptCode = new byte[sectionLength];
            for (int c = 0; c < sectionLength; c = c + 1) {
                scriptCode[c] = (byte)scriptStream.read();
            }
        }
        if((sectionLength = readShort(scriptStream) & 0xffff) > 0) {
            dataTable = new char[sectionLength];
            for(int c = 0; c < sectionLength; c++) {
                dataTable[c] = (char)readShort(scriptStream);
            }
        }
        scriptStream.close();
        unitX = new int[20];
        unitY = new int[20];
        actionQueues = new int[20][];
        for(int k = 0; k < 20; k++) {
            actionQueues[k] = new int[16];
        }
        for(int k = 0; k <= 10; k++) {
            // unitAttributes must already hold at least 11 rows. Only rows 0 to 10 get 20 ints here.
            unitAttributes[k] = new int[20];
        }
        unitWidths = new int[20];
        unitHeights = new int[20];
        animSequences = new int[20][];
        unitKinds = new byte[20];
        unitDirs = new byte[20];
        unitLabels = new short[20];
        labelSteps = new byte[20];
        unitDrawOrder = new int[20];
        unitCount = 1;
        unitDirs[0] = 1;
        unitAttributes[8][0] = 1;
        lineStarts = new int[256];
        lineLengths = new byte[256];
        System.gc();
        showLoadProgress(95);
        runScript();
        // entry 23 lists (start, length) pairs of chars to gather into one table
        int offset = getDataValue(23);
        char entryCount = dataTable[offset];
        offset += 1;
        int pos = offset;
        int len = 0;
        for(int i = 0; i < entryCount; ++i) {
            len += dataTable[pos + 1];
            pos += 2;
        }
        dataChars = new char[len + 4];
        int cursor = offset;
        int dstPos = 0;
        for(int j = 0; j < entryCount; ++j) {
            int srcStart = dataTable[cursor] & 0xFFFF;
            char srcLen = dataTable[cursor + 1];
            for(int k = 0; k < srcLen; ++k) {
                dataChars[dstPos] = dataTable[srcStart + k];
                ++dstPos;
            }
            cursor += 2;
        }
        dataChars[dstPos] = (char)framePointer;
        dataChars[dstPos + 1] = (char)argCount;
        dataChars[dstPos + 2] = (char)scriptPc;
        dataChars[dstPos + 3] = (char)stackTop;
        expTable = new int[100];
        for(int level = 2; level < expTable.length; ++level) {
            // Shift binds after the product, so each step adds (level-1)^2 * 64 plus the previous
            // entry divided by level. Entry 2 is 0 + 64 + 0 = 64, and entry 3 is 64 + 256 + 21 = 341.
            expTable[level] = expTable[level - 1] + ((level - 1) * (level - 1) << 6) + expTable[level - 1] / level;
        }
        expTable[2] = 149;
        loadMusicPlayers();
        showLoadProgress(100);
        loadBattleImages();
        loadIcons();
        running = true;
        return;
    }

    private final void loadBattleImages() {
        this.battleImages = new Image[3];
        this.statusIcons = new Image[6];
        int i = 0;
        try {
            // One try covers every load, so the first image that fails leaves itself and all later
            // images, including hpLabelImage and mpLabelImage, null.
            while (i < this.battleImages.length) {
                this.battleImages[i] = Image.createImage(new StringBuffer().append("/bah").append(i).append(".png").toString());
                i++;
            }
            // Index 0 of statusIcons is never loaded.
            for (int i2 = 1; i2 < this.statusIcons.length; i2++) {
                this.statusIcons[i2] = Image.createImage(new StringBuffer().append("/b").append(i2).append(".png").toString());
            }
            this.hpLabelImage = Image.createImage("/bah.png");
            this.mpLabelImage = Image.createImage("/bam.png");
        } catch (IOException e) {
        }
    }

    private final void loadIcons() {
        this.iconImages = new Image[5];
        int i = 0;
        try {
            while (i < 5) {
                this.iconImages[i] = Image.createImage(new StringBuffer().append("/i").append(i + 1).append(".png").toString());
                i++;
            }
        } catch (IOException e) {
        }
    }

    private final void loadMusicPlayers() {
        if (musicPlayers != null) {
            return;
        }
        musicPlayers = new Player[6];
        for (int i = 0; i < 6; i++) {
            try {
                musicPlayers[i] = Manager.createPlayer(getClass().getResourceAsStream(new StringBuffer().append("/s").append(i).append(".mid").toString()), "audio/midi");
                musicPlayers[i].realize();
                showLoadProgress(95 + i);
            } catch (Exception e) {
            }
        }
    }

    private final void ensureCache() {
        if (this.cachedImages == null) {
            this.cachedImages = new Image[64];
            this.cacheKeysA = new int[64];
            this.cacheKeysB = new int[64];
            this.cacheUsed = new boolean[64];
        }
    }

    // Unpacks 5-bit codes from value into chars via the alphabet table.
    private void writeCode(int value, char[] chars, int pos, int count) {
        for(int i = 0; i < count; ++i) {
            chars[pos] = (char)alphabet[value >>> (i * 5) & 31];
            ++pos;
        }
    }

    private static boolean isAnimatedTile3To4(int code) {
        return code >= 3 && code < 5;
    }

    private static boolean isAnimatedTile5To6(int code) {
        return code >= 5 && code < 7;
    }

    private static boolean isAnimatedTile1To2(int code) {
        return code >= 1 && code < 3;
    }

    private static boolean isAnimatedTile10To12(int code) {
        return code >= 10 && code < 13;
    }

    private static boolean isAnimatedTile13To15(int code) {
        return code >= 13 && code < 16;
    }

    private static boolean isAnimatedTile7To9(int code) {
        return code >= 7 && code < 10;
    }

    private static boolean isInvisibleTile(int code) {
        return code == 126 || code == 127 || code == 254 || code == 255;
    }

    private void addItem(int itemId, int amount) {
        int slot = 0;
        if(itemId == 0) {
            return;
        }
        int quantity = 0;
        for(slot = 0; slot < 120; ++slot) {
            int entry = getInventoryEntry(slot);
            if(entry == 0) {
                quantity = amount;
                break;
            }
            if((entry & 0xff) == itemId) {
                quantity = extractSecondByte(entry) + amount;
                break;
            }
        }
        quantity = quantity > 99 ? 99 : quantity;
        this.setRecordField(slot, itemId | quantity << 8);
    }

    private boolean consumeItem(int itemId, int amount, boolean checkOnly) {
        for(int slot = 0; slot < 120; ++slot) {
            int entry = getInventoryEntry(slot);
            if((entry & 0xff) == itemId) {
                int count = extractSecondByte(entry);
                if(amount <= count && count > 0) {
                    if(checkOnly) {
                        return true;
                    }
                    int remaining = count - amount;
                    if(remaining <= 0) {
                        setRecordField(slot, 0);
                        int shift = slot;
                        while(shift < 119) {
                            int nextEntry = getInventoryEntry(shift + 1);
                            if((nextEntry & 0xff) == 0) {
                                setRecordField(shift, 0);
                                return true;
                            }
                            setRecordField(shift, nextEntry);
                            ++shift;
                        }
                        return true;
                    }
                    setRecordField(slot, itemId | remaining << 8);
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    // Maps soft keys, game keys and keypad digits to action codes.
    private static int mapKeyToAction(int key) {
        switch(key) {
            case -11:
            case -7:
            case 22:
                return 6;
            case -6:
            case -5:
            case 21:
            case 23:
            case 53:
                return 5;
            case -4:
            case 5:
            case 54:
                return 4;
            case -3:
            case 2:
            case 52:
                return 3;
            case -2:
            case 6:
            case 56:
                return 2;
            case -1:
            case 1:
            case 50:
                return 1;
            case 42:
                return 8;
            default:
                return 0;
        }
    }

    protected final void keyPressed(int key) {
        heldAction = GameSession.mapKeyToAction(key);
        GameSession.lastKey = heldAction;
        if (state != 0 && GameSession.lastKey >= 1 && GameSession.lastKey <= 4) {
            playMusic((byte)4, 1, 6);
        }
    }

    protected final void keyReleased(int key) {
        int action = GameSession.mapKeyToAction(key);
        if (action != 0) {
            keyWasReleased = true;
        }
    }

    private final boolean loadSaveData(int offset) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("s_mask", false);
            byte[] data = store.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            gameVars[5] = dis.readInt();
            setRecordChar(34, dis.readShort());
            setRecordChar(32, 0);
            setRecordChar(10, dis.readByte());
            // resumePending is set before the remaining reads, so a later failure still leaves it true,
            // along with the fields already restored.
            resumePending = true;
            gameVars[36] = dis.readShort();
            gameVars[37] = dis.readShort();
            char groupCount = dataTable[offset];
            ++offset;
            for(int g = 0; g < groupCount; ++g) {
                int start = dataTable[offset] & 0xffff;
                char len = dataTable[offset + 1];
                for(int c = 0; c < len; ++c) {
                    dataTable[start + c] = (char)dis.readShort();
                }
                offset += 2;
            }
            setRecordChar(52, dis.readShort());
            dis.close();
            bais.close();
            store.closeRecordStore();
            return true;
        }
        catch(Exception e) {
            if(store != null) {
                try {
                    store.closeRecordStore();
                }
                catch(Exception exception) {}
            }
            return false;
        }
    }

    private void learnSkillsUpToLevel(int unit) {
        int expHighWord = readShort(unit, 9) << 16;
        int exp = expHighWord | readShort(unit, 10) & 0xFFFF;
        for(int slot = 0; slot < dataTable[readShort(unit, 11)]; ++slot) {
            int skillEntry = getSkillEntry(unit, slot);
            int level = findLevel(exp);
            if(extractSecondByte(skillEntry) > 0 && extractSecondByte(skillEntry) <= level) {
                setRecordSlot(unit, slot, skillEntry & 0xFF);
            }
        }
    }

    private void buildEquipList(int unit, int equipSlot) {
        char[] classBitsBase = new char[]{161, 168, 0, 0};
        char[] slotKinds = new char[]{256, 768, 1280, 1280};
        int classBits = 0;
        if(classBitsBase[equipSlot] != 0) {
            classBits = unitStats[classBitsBase[equipSlot] + unit];
        }
        int kind = slotKinds[equipSlot];
        // slot 0 of the list stays empty
        int count = 1;
        for(int i = 0; i < 120; ++i) {
            int itemId = getInventoryEntry(i) & 0xFF;
            int itemFlags = getItemField(itemId, 2);
            if((itemFlags & 0x8000) != 0 || (itemFlags & 0xF00) != kind || classBits != 0 && (itemFlags & 0xF0 & classBits) == 0) continue;
            ++count;
        }
        menuItems = new int[count];
        int menuIdx = 1;
        for(int i = 0; i < 120; ++i) {
            int itemId = getInventoryEntry(i) & 0xFF;
            int itemFlags = getItemField(itemId, 2);
            if((itemFlags & 0x8000) != 0 || (itemFlags & 0xF00) != kind || classBits != 0 && (itemFlags & 0xF0 & classBits) == 0) continue;
            menuItems[menuIdx] = itemId;
            ++menuIdx;
        }
    }

    /**
     * Draws one frame of menu type 0 to 4 and applies this.command to the cursor state kept in
     * menuCursors[menu]. It returns the cursor index on confirm, -1 when nothing was chosen or
     * the entry is not selectable, and -2 on command 6.
     */
    private final int runMenu(int menu, int start) {
        int count = 0;
        int width = 228;
        int listX = 4;
        int rowY = 28;
        int hasGauge = 1;
        boolean unselectable = false;
        int[] cursor = menuCursors[menu];
        int cursorRow = cursor[0];
        int listHeight = 272;
        int visibleRows = 13;
        int gaugeY = 24;
        switch(menu) {
            case 0: {
                count = dataTable[start++];
                break;
            }
            case 1: {
                count = 120;
                break;
            }
            case 2: {
                rowY = 67;
                gaugeY = 67;
                listHeight = 231;
                visibleRows = 11;
                start = readShort(start, 11);
                count = dataTable[start];
                ++start;
                break;
            }
            case 3: {
                width = 0;
                for(int i = 0; i < dataTable[start]; ++i) {
                    int entryWidth;
                    if((entryWidth = 18 * dataTable[dataTable[start + i + 1]]) <= width) continue;
                    width = entryWidth;
                }
                count = dataTable[start++];
                // Up to 13 entries fit without a scroll gauge. hasGauge 0 turns the gauge off and
                // narrows the box border from 14 to 8.
                if(count <= 13) {
                    visibleRows = count;
                    hasGauge = 0;
                }
                listHeight = visibleRows * 20;
                // Subtraction binds before the shift, so this centres the box: a width of 90 gives
                // listX = 75.
                listX = 240 - width >> 1;
                rowY = 320 - listHeight >> 1;
                this.fillRectBox(listX - 4, rowY - 4, width + (hasGauge != 0 ? 14 : 8), listHeight + 8, true);
                break;
            }
            case 4: {
                width = 165;
                listX = 4;
                rowY = 145;
                gaugeY = 143;
                count = this.menuItems.length;
                visibleRows = 7;
                listHeight = 140;
                if(count <= 7) {
                    hasGauge = 0;
                }
                this.fillRectBox(0, 142, 174, 161, true);
            }
        }
        // lc[0] is the cursor row and lc[1] the first visible row, and the window moves just
        // enough to contain the cursor. With cursorRow 15 and 13 rows, a top of 2 becomes 3, showing
        // rows 3 to 15.
        if(cursor[1] <= cursorRow - visibleRows) {
            cursor[1] = cursorRow - visibleRows + 1;
        } else if(cursor[1] > cursorRow) {
            cursor[1] = cursorRow;
        }
        // The top is then kept between 0 and count - visibleRows, and at 0 for a list shorter
        // than a page.
        if(cursor[1] > count - visibleRows) {
            cursor[1] = count - visibleRows;
        }
        if(cursor[1] <= 0) {
            cursor[1] = 0;
        }
        this.setSoftKeyIcons(1, menu == 3 ? 0 : 2);
        this.drawStatusIcons();
        int i = 0;
        while(i < visibleRows) {
            int idx;
            if((idx = cursor[1] + i) >= count) {
                if(cursorRow >= count) {
                    unselectable = true;
                }
                break;
            }
            if(idx == cursorRow) {
                this.drawRowHighlight(listX, rowY, width);
            }
            char entry = this.dataTable[start + idx];
            int nameId = 0;
            int descriptionId = 0;
            this.setDrawColor(-1);
            // rows left through "break drawRow" are neither drawn nor advance rowY
            drawRow: {
                switch(menu) {
                    case 1: {
                        if(entry == 0) break drawRow;
                        int flags = getItemField(entry & 0xFF, 2);
                        if(this.state == 47) {
                            int price;
                            if((price = getItemField(entry & 0xFF, 1) & 0xFFFF) == 0) {
                                this.setDrawColor(12632256);
                                if(idx == cursorRow) {
                                    unselectable = true;
                                }
                            }
                            if(price > 0) {
                                this.drawShadowedText(192, rowY, Integer.toString(price >> 1));
                            }
                        } else if((flags & 0x8000) == 0) {
                            this.setDrawColor(12632256);
                            if(idx == cursorRow) {
                                unselectable = true;
                            }
                        } else if(this.state == 9 && (flags & 0x4000) != 0) {
                            this.setDrawColor(12632256);
                            if(idx == cursorRow) {
                                unselectable = true;
                            }
                        }
                        if(idx == cursorRow) {
                            this.gameVars[4] = GameSession.extractSecondByte(entry);
                        }
                        nameId = getItemField(entry & 0xFF, 0);
                        this.drawShadowedText(224, rowY, Integer.toString(entry >> 8));
                        descriptionId = getItemField(entry & 0xFF, 6);
                        break;
                    }
                    case 2: {
                        // Entries with a non-zero high byte are neither drawn nor advance rowY, but
                        // they still block selection while the cursor is on them.
                        if((entry & 0xFF00) != 0) {
                            if(idx == cursorRow) {
                                unselectable = true;
                            }
                            break drawRow;
                        }
                        nameId = readRecordShort(entry, 0);
                        descriptionId = readRecordShort(entry, 5);
                        int mpCost = readRecordShort(entry, 1);
                        int flags = readRecordShort(entry, 2);
                        int unitIdx = this.gameVars[11];
                        if(this.unitStats[14 + unitIdx] < mpCost) {
                            this.setDrawColor(12632256);
                            if(idx == cursorRow) {
                                unselectable = true;
                            }
                        } else if(!(this.state != 10 ? true : (flags & 0x4000) == 0)) {
                            this.setDrawColor(12632256);
                            if(idx == cursorRow) {
                                unselectable = true;
                            }
                        }
                        this.drawShadowedText(224, rowY, Integer.toString(mpCost));
                        break;
                    }
                    case 0: {
                        nameId = getItemField(entry, 0);
                        descriptionId = getItemField(entry, 6);
                        int cost = getItemField(entry, 1) & 0xFFFF;
                        if(cost > this.gameVars[5] || this.choices[idx] >= 99) {
                            this.setDrawColor(12632256);
                            if(idx == cursorRow) {
                                unselectable = true;
                            }
                        }
                        this.drawShadowedText(192, rowY, Integer.toString(cost));
                        this.drawShadowedText(224, rowY, Integer.toString(this.choices[idx]));
                        break;
                    }
                    case 3: {
                        nameId = entry;
                        break;
                    }
                    case 4: {
                        if(idx == 0) {
                            nameId = this.dataTable[this.getDataValue(7)];
                            break;
                        }
                        nameId = getItemField(this.menuItems[idx], 0);
                        descriptionId = getItemField(this.menuItems[idx], 6);
                        if(this.gameVars[33] != 0 && this.gameVars[33] != 1) break;
                        int equipSlot = this.gameVars[33];
                        int member = this.gameVars[49];
                        int unitId = this.getPartyMember(member);
                        int equippedItem = this.readShort(unitId, 12 + equipSlot);
                        int equippedPower = getItemField(equippedItem, 3);
                        int itemPower = getItemField(this.menuItems[idx], 3);
                        if(equippedPower > itemPower) {
                            this.setDrawColor(0xFF0000);
                            break;
                        }
                        if(equippedPower >= itemPower) break;
                        this.setDrawColor(65280);
                        break;
                    }
                }
                this.drawTextById(listX, rowY, nameId);
                if(idx == cursorRow) {
                    this.drawMessage(descriptionId);
                }
                rowY += 20;
            }
            ++i;
        }
        if(hasGauge != 0) {
            this.drawGauge(listX + width, gaugeY, listHeight, count, visibleRows, cursor[1]);
        }
        if(menu == 0 || this.state == 9) {
            int delta = 0;
            if((delta = cursor[0] - cursor[1]) * 20 + 20 + 8 >= visibleRows * 20) {
                this.gameVars[66] = 20;
            } else if(delta * 20 < 28) {
                this.gameVars[66] = 279;
            }
            this.drawMoneyBox(131, this.gameVars[66]);
        }
        if(this.command == 1) {
            --cursor[0];
            if(cursor[0] < 0) {
                cursor[0] = 0;
            }
        } else if(this.command == 2) {
            ++cursor[0];
            if(cursor[0] >= count) {
                cursor[0] = count - 1;
            }
        } else if(this.command == 3) {
            cursor[0] -= visibleRows;
            if(cursor[0] < 0) {
                cursor[0] = 0;
            }
        } else if(this.command == 4) {
            cursor[0] += visibleRows;
            if(cursor[0] >= count) {
                cursor[0] = count - 1;
            }
        } else if(this.command == 5) {
            if(unselectable) {
                return -1;
            }
            return cursorRow;
        }
        if(this.command == 6) {
            return -2;
        }
        return -1;
    }

    private boolean applyEffect(int unit, int code, int amount) {
        int unitId;
        boolean applied = false;
        if((code & 0xF00) == 256) {
            applied = true;
            unitId = unitStats[0 + unit];
            if((code & 0xF) == 1) {
                int hp = unitStats[7 + unit];
                if(hp == unitStats[126 + unit]) {
                    return false;
                }
                hp += amount * unitStats[126 + unit] >> 8;
                if(hp > unitStats[126 + unit]) {
                    hp = unitStats[126 + unit];
                }
                this.setRecordEntry(unitId, 0, hp);
                unitStats[7 + unit] = hp;
            } else if((code & 0xF) == 2) {
                int mp = unitStats[14 + unit];
                if(mp == unitStats[133 + unit]) {
                    return false;
                }
                mp += amount * unitStats[133 + unit] >> 8;
                if(mp > unitStats[133 + unit]) {
                    mp = unitStats[133 + unit];
                }
                this.setRecordEntry(unitId, 1, mp);
                unitStats[14 + unit] = mp;
            }
        }
        return applied;
    }

    // Draws the screen of the current state and handles the pending key command for it.
    private void drawScreen() {
        // A pending lastKey replaces the key command for this frame. Both are cleared at the end,
        // so each value is acted on at most once.
        if (lastKey != 0) {
            command = lastKey;
        }
        if (loading) {
            graphics.setClip(0, 0, 240, 320);
            fillRect(0, 0, 240, 320, 0);
            int barWidth = (loadProgress * 128) / 100;
            int barColor = ((((198 * barWidth) >> 7) << 16) | (((114 * barWidth) >> 7) << 8)) | ((38 * barWidth) >> 7);
            fillRect(56, 152, barWidth, 16, barColor);
            drawBorderedBox(56, 152, 128, 16);
            command = 0;
            lastKey = 0;
            if (keyWasReleased) {
                heldAction = 0;
                keyWasReleased = false;
            }
            return;
        }
        graphics.setClip(0, 0, 240, 320);
        switch (state) {
            case -3:
                drawBackground();
                setDrawColor(0x898989);
                graphics.drawString("\u6309\u4efb\u610f\u952e\u5f00\u59cb",
                        240 - font.stringWidth("\u63095\u53f7\u952e\u5f00\u59cb") >> 1, 298, 0);
                if (command != 0) {
                    System.gc();
                    menuCursors[3][0] = 0;
                    pushState(31);
                }
                break;

            case -2:
            case 1:
            case 2:
                fillRect(0, 0, 240, 320, -1);
                if (splashImage == null) {
                    try {
                        if (state == 1) {
                            splashImage = Image.createImage("/l0.png");
                        } else if (state == 2) {
                            splashImage = Image.createImage("/l1.png");
                        } else {
                            splashImage = Image.createImage("/l2.png");
                        }
                    } catch (Exception ignored) {
                    }
                }
                graphics.drawImage(splashImage, (240 - splashImage.getWidth()) >> 1,
                        (320 - splashImage.getHeight()) >> 1, 0);
                gameVars[19]--;
                if ((command != 0) || (gameVars[19] <= 0)) {
                    splashImage = null;
                    if (state == 1) {
                        gameVars[19] = 20;
                        state = 2;
                    } else if (state == 2) {
                        gameVars[19] = 20;
                        state = -2;
                    } else {
                        try {
                            splashImage = Image.createImage("/logo-1.png");
                        } catch (IOException ignored) {
                        }
                        state = -3;
                        playMusic((byte) 2, 1, 5);
                    }
                    break;
                }
                break;

            case -1:
                fillRect(0, 0, 240, 320, -1);
                graphics.setColor(0xc67226);
                graphics.drawString("\u5f00\u542f\u6e38\u620f\u58f0\u6548\uff1f",
                        240 - font.stringWidth("\u5f00\u542f\u6e38\u620f\u58f0\u6548\uff1f") >> 1,
                        320 - font.getHeight() >> 1, 0);
                graphics.drawString("\u662f", 2, 320 - font.getHeight(), 0);
                graphics.drawString("\u5426", 238 - font.stringWidth("\u5426"), 320 - font.getHeight(), 0);
                if (command == 5) {
                    setRecordChar(5, 1);
                    setRecordChar(6, 1);
                    playMusic((byte) 4, 1, 6);
                    state = 1;
                    break;
                }
                if (command == 6) {
                    setRecordChar(5, 0);
                    setRecordChar(6, 0);
                    state = 1;
                }
                break;

            case 3: {
                // runScript can switch state. Stopping here keeps the field from drawing over
                // the new screen.
                runScript();
                if (state != 3)
                    break;
                playerMoved = false;
                updateCamera();
                if (needsRedraw) {
                    renderScene(false, true, true);
                    needsRedraw = false;
                } else {
                    renderScene(false, true, cameraMoved);
                }
                boolean triggered = checkTriggers();
                for (int unit = 0; unit < unitCount; unit++) {
                    updateUnitAi(unit);
                    runAction(unit);
                    markBlockedTiles(unit);
                }
                if (triggered) {
                    setSoftKeyIcons(5, 3);
                } else {
                    setSoftKeyIcons(4, 3);
                }
                drawStatusIcons();
                break;
            }

            case 5: {
                fadeTimer--;
                if (fadeTimer <= 0) {
                    state = 12;
                } else if (fadeTimer > 4) {
                    if ((fadeTimer & 1) == 1) {
                        renderScene(false, true, true);
                    } else {
                        fillRect(0, 0, 240, 320, -1);
                    }
                } else {
                    renderScene(true, false, false);
                    drawHud();
                    int curtainWidth = (120 * (fadeTimer - 1)) / 4;
                    fillRect(0, 0, curtainWidth, 320, -1);
                    fillRect(240 - curtainWidth, 0, curtainWidth, 320, -1);
                }
                setSoftKeyIcons(0, 0);
                drawStatusIcons();
                break;
            }

            case 6:
                setSoftKeyIcons(1, 0);
                drawBattleFrame();
                drawCommandMenu();
                if (command == 3) {
                    gameVars[62]--;
                    if (gameVars[62] < 0) {
                        gameVars[62] = 4;
                    }
                } else if (command == 4) {
                    gameVars[62]++;
                    if (gameVars[62] > 4) {
                        gameVars[62] = 0;
                    }
                } else if (command == 5) {
                    switch (gameVars[62]) {
                        case 0:
                            gameVars[13] = 18;
                            chooseEnemyTarget(false);
                            break;

                        case 1:
                            pushState(22);
                            break;

                        case 2:
                            pushState(21);
                            break;

                        case 3:
                            unitStats[56 + gameVars[11]] |= 0x10000;
                            popState();
                            break;

                        case 4: {
                            int partyTotal = 0;
                            int enemyTotal = 1;
                            for (int member = 0; member < getDataValue(10); member++)
                                partyTotal += unitStats[49 + member];

                            for (int enemy = 0; enemy < 3; enemy++)
                                if (unitStats[10 + enemy] > 0)
                                    enemyTotal += unitStats[52 + enemy];

                            if ((getDataValue(51) == 0) && ((enemyTotal * 144) / partyTotal < nextRandomByte())) {
                                storePartyHpMp();
                                pushState(39);
                                messageText = "\u9003\u8dd1\u6210\u529f";
                                gameVars[64] = 10;
                                pushState(41);
                                drawBattleFrame();
                            } else {
                                pushState(40);
                                messageText = "\u9003\u8dd1\u5931\u8d25";
                                gameVars[64] = 10;
                                pushState(41);
                                drawBattleFrame();
                            }
                            break;
                        }
                    }
                }
                break;

            case 7: {
                int selected = runMenu(4, 0);
                if (selected >= 0) {
                    int unit = getPartyMember(gameVars[49]);
                    addItem(readShort(unit, 12 + gameVars[33]), 1);
                    if (menuItems[selected] > 0) {
                        consumeItem(menuItems[selected], 1, false);
                    }
                    setRecordEntry(unit, 12 + gameVars[33], menuItems[selected]);
                    loadPartyStats(gameVars[49], unit);
                    popState();
                } else if (selected == -2) {
                    popState();
                }
                break;
            }

            case 8:
                setSoftKeyIcons(1, 2);
                drawBattleFrame();
                switch (gameVars[15]) {
                    case -1:
                        for (int slot = 0; slot >= 0 && slot < 3; slot++)
                            if (unitStats[7 + slot] > 0)
                                drawUnitIcon(slot);

                        break;

                    case 0: {
                        int step = 0;
                        if (command == 1)
                            step = -1;
                        else if (command == 2)
                            step = 1;
                        if (step != 0) {
                            for (int slot = gameVars[16] + step; slot >= 0 && slot < 3; slot += step)
                                if (unitStats[7 + slot] > 0) {
                                    gameVars[16] = slot;
                                    break;
                                }

                        }
                        drawUnitIcon(gameVars[16]);
                        break;
                    }

                    case -2:
                        for (int slot = 0; slot >= 0 && slot < 3; slot++)
                            if (unitStats[10 + slot] > 0)
                                drawUnitIcon(3 + slot);

                        break;

                    case 3: {
                        int step = 0;
                        if (command == 1)
                            step = -1;
                        else if (command == 2)
                            step = 1;
                        if (step != 0) {
                            for (int slot = gameVars[16] + step; slot >= 3 && slot < 6; slot += step)
                                if (unitStats[7 + slot] > 0) {
                                    gameVars[16] = slot;
                                    break;
                                }

                        }
                        drawUnitIcon(gameVars[16]);
                        break;
                    }
                }
                if (command == 5) {
                    if (gameVars[13] == 43) {
                        gameVars[7] = 4;
                        gameVars[29] = 4;
                    }
                    pushState(gameVars[13]);
                    if (gameVars[13] == 18) {
                        setActingPose(1);
                    } else {
                        switch (gameVars[15]) {
                            case 0:
                            case -1:
                                setActingPose(2);
                                break;

                            case -2:
                            case 3:
                                setActingPose(3);
                                break;
                        }
                    }
                    pushState(42);
                } else if (command == 6) {
                    popState();
                }
                break;

            case 9:
            case 21:
            case 47: {
                if (state == 47)
                    drawScreenText("\u5356\u51fa");
                else
                    drawScreenText("\u7269\u54c1");
                int selected;
                if ((selected = runMenu(1, getDataValue(17))) >= 0 && (getInventoryEntry(selected) & 0xff) > 0) {
                    int item = getInventoryEntry(selected) & 0xff;
                    if (state == 47) {
                        gameVars[17] = item;
                        gameVars[6] = (0xffff & getItemField(item, 1)) >> 1;
                        gameVars[3] = 1;
                        pushState(48);
                    } else {
                        gameVars[17] = item;
                        int flags = getItemField(item, 2);
                        // Flag 0x1000 targets every unit on a side. Flag 0x2000 routes through
                        // chooseEnemyTarget instead of chooseAllyTarget.
                        boolean allTargets = (flags & 0x1000) != 0;
                        if (state == 21) {
                            gameVars[13] = 23;
                            if ((flags & 0x2000) != 0)
                                chooseEnemyTarget(allTargets);
                            else
                                chooseAllyTarget(allTargets);
                        } else if (state == 9) {
                            gameVars[44] = 17;
                            if (allTargets) {
                                gameVars[50] = 1;
                                gameVars[49] = 1;
                            } else {
                                gameVars[50] = 0;
                                gameVars[49] = 0;
                            }
                            pushState(13);
                        }
                    }
                } else if (selected == -2)
                    popState();
                break;
            }

            case 10:
            case 22: {
                drawScreenText(null);
                int unit = state != 22 ? getPartyMember(gameVars[49]) : unitStats[0 + gameVars[11]];
                drawCharacterSprite(unit, 0, 0, 50, 60);
                drawStatsPanel(unit, 57, 0, 49, 0, 191, 60, true);
                int selected = runMenu(2, unit);
                drawBorderedBox(0, 59, 240, 244);
                if (selected >= 0) {
                    int skill = getSkillEntry(unit, selected);
                    int flags = readRecordShort(skill, 2);
                    boolean allTargets = (flags & 0x1000) != 0;
                    gameVars[18] = skill;
                    if (state == 22) {
                        gameVars[13] = 43;
                        if ((flags & 0x2000) != 0)
                            chooseEnemyTarget(allTargets);
                        else
                            chooseAllyTarget(allTargets);
                    } else {
                        gameVars[44] = 16;
                        if (allTargets) {
                            gameVars[50] = 1;
                            gameVars[49] = 1;
                        } else {
                            gameVars[50] = 0;
                            gameVars[49] = 0;
                        }
                        pushState(13);
                    }
                } else if (selected == -2)
                    popState();
                break;
            }

            case 11: {
                drawScreenText("\u83dc\u5355");
                int selected = runMenu(3, getDataValue(54));
                if (command == 5) {
                    switch (selected) {
                        case 0:
                            needsRedraw = true;
                            popState();
                            break;

                        case 1:
                            saveMaskRecord(getDataValue(23));
                            messageText = "\u4fdd\u5b58\u5b8c\u6bd5";
                            gameVars[64] = 10;
                            pushState(41);
                            break;

                        case 2:
                            pushState(27);
                            break;

                        case 3:
                            gameVars[23] = getDataValue(12);
                            gameVars[22] = 0;
                            helpTitle = "\u5e2e\u52a9";
                            pushState(29);
                            break;

                        case 4:
                            menuCursors[3][0] = 5;
                            popStateUntil(31);
                            break;
                    }
                }
                break;
            }

            case 12:
                playMusic((byte) 1, -1, 5);
                pushState(19);
                break;

            case 13:
            case 53:
                drawScreenText(null);
                drawMenuBar(false);
                drawPartyList(true);
                setSoftKeyIcons(1, 2);
                drawStatusIcons();
                if (gameVars[50] == 0) {
                    if (command == 1) {
                        if (gameVars[49] > 0)
                            gameVars[49]--;
                    } else if ((command == 2) && (gameVars[49] < getDataValue(10) - 1))
                        gameVars[49]++;
                }
                if (command == 5)
                    pushState(gameVars[44]);
                else if (command == 6)
                    popState();
                break;

            case 14:
                if (unitStats[7 + gameVars[11]] == 0)
                    popState();
                else if ((unitStats[56 + gameVars[11]] & 2) != 0) {
                    if (nextRandomByte() < 76)
                        state = 6;
                    else
                        popState();
                } else if ((unitStats[56 + gameVars[11]] & 1) != 0)
                    popState();
                else
                    state = 6;
                break;

            case 15:
                selectAttack();
                break;

            case 16:
            case 17: {
                int first;
                int last;
                if (gameVars[50] == 0)
                    first = last = gameVars[49];
                else {
                    first = 0;
                    last = getDataValue(10) - 1;
                }
                boolean extraPop = false;
                if (state == 17) {
                    consumeItem(gameVars[17], 1, false);
                    if (getItemCount(gameVars[17]) == 0)
                        extraPop = true;
                } else {
                    int unit = getPartyMember(gameVars[49]);
                    int cost = readRecordShort(gameVars[18], 1);
                    setRecordEntry(unit, 1, readShort(unit, 1) - cost);
                    if (readShort(unit, 1) < cost)
                        extraPop = true;
                }
                for (int target = first; target <= last; target++) {
                    int effect;
                    int power;
                    if (state == 17) {
                        effect = getItemField(gameVars[17], 2);
                        power = getItemField(gameVars[17], 3);
                    } else {
                        effect = readRecordShort(gameVars[18], 2);
                        power = readRecordShort(gameVars[18], 3);
                    }
                    applyEffect(target, effect, power);
                }

                if (extraPop)
                    popState();
                popState();
                break;
            }

            case 18:
                gameVars[14] = setActionDelay(attackUnit(0, unitStats[63 + gameVars[11]], 0xff, gameVars[11],
                        gameVars[16], false), gameVars[16]);
                popStateUntil(19);
                pushState(20);
                break;

            case 19: {
                gameVars[11] = -1;
                setSoftKeyIcons(0, 0);
                drawBattleFrame();
                if (gameVars[8] <= 0) {
                    pushState(36);
                    break;
                }
                boolean partyDefeated = true;
                for (int member = 0; member < getDataValue(10); member++)
                    if (unitStats[7 + member] > 0) {
                        partyDefeated = false;
                        break;
                    }

                if (partyDefeated) {
                    pushState(37);
                    break;
                }
                processTurn();
                break;
            }

            case 20:
                setSoftKeyIcons(0, 0);
                drawBattleFrame();
                if (gameVars[14] > 0)
                    gameVars[14]--;
                else
                    popState();
                break;

            case 23:
            case 24:
            case 25:
            case 26: {
                int first;
                int last;
                if (gameVars[15] == -2) {
                    first = 3;
                    last = 5;
                } else if (gameVars[15] == -1) {
                    first = 0;
                    last = 2;
                } else
                    first = last = gameVars[16];
                int effect = 0;
                int power = 0;
                boolean animationPhase = false;
                if (state == 23) {
                    consumeItem(gameVars[17], 1, false);
                    effect = getItemField(gameVars[17], 4);
                    animationPhase = true;
                    popStateUntil(19);
                    pushState(24);
                } else if (state == 25) {
                    effect = readRecordShort(gameVars[18], 4);
                    if (gameVars[11] < 3)
                        unitStats[14 + gameVars[11]] -= readRecordShort(gameVars[18], 1);
                    animationPhase = true;
                    popStateUntil(19);
                    pushState(26);
                } else if (state == 24) {
                    effect = getItemField(gameVars[17], 2);
                    power = getItemField(gameVars[17], 3);
                    popStateUntil(19);
                } else if (state == 26) {
                    effect = readRecordShort(gameVars[18], 2);
                    power = readRecordShort(gameVars[18], 3);
                    popStateUntil(19);
                }
                gameVars[14] = 0;
                for (int target = first; target <= last; target++)
                    if ((unitStats[7 + target] > 0) || ((effect & 0xf00) == 1280)) {
                        if (animationPhase) {
                            int frames = queueUnitEffect(effect, target);
                            gameVars[14] = frames + 8;
                        } else {
                            int delay = setActionDelay(applyAction(target, effect, power), target);
                            if (delay > gameVars[14])
                                gameVars[14] = delay;
                        }
                    }

                pushState(20);
                break;
            }

            case 27: {
                int y = gameVars[42];
                drawLabeledBox(gameVars[41] - 4, gameVars[42], 85, 68, "\u8bbe\u5b9a");
                String musicLabel = "\u97f3\u4e50";
                String soundLabel = "\u97f3\u6548";
                int[] settings = {getDataValue(5), getDataValue(6)};
                y += 6 * 4;
                for (int row = 0; row < 2; row++) {
                    if (gameVars[59] == row)
                        drawRowHighlight(gameVars[41], y, 76);
                    setDrawColor(-1);
                    drawStringAt(row == 0 ? musicLabel : soundLabel, gameVars[41], y);
                    if (settings[row] != 0)
                        graphics.drawImage(iconImages[0], 146, y + 4, 0);
                    y += 20;
                }

                setSoftKeyIcons(1, 2);
                drawStatusIcons();
                if ((command == 1) || (command == 2)) {
                    if (gameVars[59] == 0)
                        gameVars[59] = 1;
                    else
                        gameVars[59] = 0;
                } else if (command == 5) {
                    switch (gameVars[59]) {
                        case 0:
                            if (settings[0] != 0) {
                                setRecordChar(5, 0);
                                if (currentTrack < 4)
                                    stopSound(currentTrack);
                            } else {
                                setRecordChar(5, 1);
                                playMusic((byte) 4, 1, 5);
                            }
                            break;

                        case 1:
                            if (settings[1] != 0) {
                                setRecordChar(6, 0);
                                if (currentTrack >= 4)
                                    stopSound(currentTrack);
                            } else {
                                setRecordChar(6, 1);
                                playMusic((byte) 4, 1, 6);
                            }
                            break;
                    }
                } else if (command == 6)
                    popState();
                break;
            }

            case 28:
                renderScene(false, true, true);
                fillRectBox(0, 252, 240, 68, true);
                setDrawColor(-1);
                layoutText(gameVars[45], 228, 60);
                drawText(gameVars[46], 8, 256, false);
                if (gameVars[47] != 0) {
                    int frame = gameVars[47] + 57;
                    byte frameWidth = spriteWidths[frame];
                    byte frameHeight = spriteHeights[frame];
                    int faceX = gameVars[69] == 3 ? 4 : 240 - frameWidth - 4;
                    drawTile(-frame, gameVars[48], faceX, 252 - frameHeight,
                            gameVars[69] == 3 ? 2 : 0,
                            spritePalettes[getPaletteTable(gameVars[48])]);
                }
                setSoftKeyIcons(1, 0);
                drawStatusIcons();
                if ((command == 5) || (command == 6)) {
                    if (gameVars[46] >= gameVars[56] - 3) {
                        needsRedraw = true;
                        popState();
                    } else {
                        gameVars[46] += 3;
                    }
                }
                break;

            case 29:
                drawScreenText(helpTitle);
                layoutText(gameVars[23], 230, 302 - (helpTitle != null ? 24 : 4));
                drawText(gameVars[22], 4, helpTitle != null ? 24 : 4, true);
                setSoftKeyIcons(1, 0);
                drawStatusIcons();
                switch (command) {
                    default:
                        break;

                    case 1:
                        gameVars[22]--;
                        break;

                    case 2:
                        gameVars[22]++;
                        break;

                    case 3:
                        gameVars[22] -= gameVars[51];
                        break;

                    case 4:
                        gameVars[22] += gameVars[51];
                        break;

                    case 5:
                    case 6:
                        popState();
                        break;
                }
                if (gameVars[22] > gameVars[56] - gameVars[51])
                    gameVars[22] = gameVars[56] - gameVars[51];
                if (gameVars[22] < 0)
                    gameVars[22] = 0;
                break;

            case 30: {
                drawScreenText(null);
                int unit = getPartyMember(gameVars[49]);
                drawCharacterSprite(unit, 0, 0, 50, 60);
                drawStatsPanel(unit, 57, 0, 49, 0, 191, 60, true);
                drawBorderedBox(0, 59, 240, 244);
                setDrawColor(-1);
                int level = unitStats[147 + gameVars[49]];
                if (gameVars[40] == 0) {
                    setDrawColor(0xd8d8);
                    drawTextList(4, 64, getDataValue(46));
                    setDrawColor(-1);
                    if (level < 99) {
                        drawShadowedText(236, 64, Integer.toString((expTable[level + 1] - unitStats[154 + gameVars[49]])));
                    } else {
                        drawEncodedText(236, 64, dataTable[getDataValue(7)]);
                    }
                    drawNumbers(236, 84, new int[]{unitStats[21 + gameVars[49]], unitStats[28 + gameVars[49]],
                            unitStats[35 + gameVars[49]], unitStats[42 + gameVars[49]], readShort(unit, 5),
                            unitStats[49 + gameVars[49]], readShort(unit, 7)});
                }
                setSoftKeyIcons(0, 2);
                drawStatusIcons();
                if (command == 6)
                    popState();
                break;
            }

            case 31:
                drawBackground();
                switch (runMenu(3, getDataValue(26))) {
                    case 0:
                        loadMapHeader(getDataValue(23));
                        // A new game teaches units 0 to 3 the skills of their levels before the field starts.
                        for (int unitId = 0; unitId < 4; unitId++)
                            learnSkillsUpToLevel(unitId);

                        pushState(3);
                        break;

                    case 1:
                        loadMapHeader(getDataValue(23));
                        if (loadSaveData(getDataValue(23))) {
                            setRecordChar(20, 0);
                            pushState(3);
                        } else {
                            resumePending = false;
                            gameVars[64] = 8;
                            messageText = "\u65e0\u5b58\u6863";
                            pushState(41);
                        }
                        break;

                    case 2:
                        pushState(27);
                        break;

                    case 3:
                        gameVars[23] = getDataValue(12);
                        gameVars[22] = 0;
                        helpTitle = "\u5e2e\u52a9";
                        pushState(29);
                        break;

                    case 4:
                        gameVars[23] = getDataValue(13);
                        gameVars[22] = 0;
                        helpTitle = "\u5173\u4e8e";
                        pushState(29);
                        break;

                    case 5:
                        running = false;
                        break;
                }
                break;

            case 32: {
                int selected = runMenu(3, gameVars[35]);
                if (selected != -1) {
                    push((short) selected);
                    needsRedraw = true;
                    popState();
                }
                break;
            }

            case 34:
                renderScene(false, true, true);
                if (gameVars[34] > 0)
                    gameVars[34]--;
                else
                    popState();
                drawFadePattern(gameVars[34]);
                break;

            case 35:
                if (gameVars[34] > 0)
                    gameVars[34]--;
                else
                    popState();
                drawFadePattern(4 - gameVars[34]);
                break;

            case 36:
                storePartyHpMp();
                gameVars[30] = gameVars[31] = 0;
                dropItemIds = new int[3];
                dropItemCounts = new int[3];
                gameVars[32] = 0;
                for (int slot = 0; slot < 3; slot++) {
                    int enemy;
                    if ((enemy = unitStats[3 + slot]) > 0) {
                        gameVars[30] += getEnemyField(enemy, 1);
                        gameVars[31] += getEnemyField(enemy, 0);
                        int drop = getEnemyField(enemy, 9);
                        if (nextRandomByte() < extractSecondByte(drop)) {
                            int range = getEnemyField(enemy, 12);
                            int minCount = range & 0xff;
                            int maxCount = extractSecondByte(range);
                            int count = minCount + (nextRandomByte() % ((maxCount - minCount) + 1));
                            dropItemIds[gameVars[32]] = drop & 0xff;
                            dropItemCounts[gameVars[32]] = count;
                            addItem(dropItemIds[gameVars[32]], count);
                            gameVars[32]++;
                        }
                    }
                }

                // A nonzero expOverride replaces the summed experience once and is then cleared.
                if (expOverride != 0) {
                    gameVars[30] = getExpNeeded(expOverride);
                    expOverride = 0;
                }
                gameVars[30] /= getDataValue(10);
                addMoney(gameVars[31]);
                pushState(49);
                pushState(50);
                stopSound((byte) 1);
                playMusic((byte) 5, 1, 6);
                break;

            case 37:
                drawTitleBanner("\u4f5c\u6218\u5931\u8d25", -1);
                setSoftKeyIcons(1, 0);
                drawStatusIcons();
                if (command != 0) {
                    push((short) 0);
                    stopSound((byte) 1);
                    popStateUntil(3);
                }
                break;

            case 38:
                fillRect(0, 0, 240, 320, 0);
                setDrawColor(0xff0000);
                drawStringAt("\u6e38\u620f\u7ed3\u675f", 84, 150);
                setSoftKeyIcons(1, 0);
                drawStatusIcons();
                if (command == 5)
                    popStateUntil(-3);
                break;

            case 39:
                push((short) 1);
                stopSound((byte) 1);
                playMusic(bgmId, 1, 5);
                needsRedraw = true;
                popStateUntil(3);
                break;

            case 40:
                popStateUntil(19);
                break;

            case 41:
                drawTitleBanner(messageText, -1);
                setSoftKeyIcons(1, 0);
                drawStatusIcons();
                gameVars[64]--;
                if ((gameVars[64] <= 0) || (command == 5))
                    popState();
                break;

            case 42:
                setSoftKeyIcons(0, 0);
                gameVars[28]--;
                drawBattleFrame();
                if (gameVars[28] <= 0) {
                    gameVars[28] = -1;
                    unitStats[175 + gameVars[11]] = 0;
                    popState();
                }
                break;

            case 43:
                setSoftKeyIcons(0, 0);
                drawBattleFrame();
                gameVars[29]--;
                if (gameVars[29] <= 0)
                    state = 25;
                break;

            case 44:
                drawScreenText("\u5546\u5e97");
                gameVars[2] = runMenu(3, getDataValue(27));
                if (gameVars[2] == 0)
                    pushState(45);
                else if (gameVars[2] == 1)
                    pushState(47);
                else if ((gameVars[2] == 2) || (gameVars[2] == -2))
                    popState();
                break;

            case 45: {
                drawScreenText("\u4e70\u5165");
                int selected;
                if ((selected = runMenu(0, gameVars[1])) >= 0) {
                    gameVars[17] = dataTable[(gameVars[1] + 1) + selected];
                    gameVars[6] = 0xffff & getItemField(gameVars[17], 1);
                    gameVars[4] = choices[selected];
                    gameVars[3] = 1;
                    pushState(46);
                } else if (selected == -2) {
                    popState();
                }
                break;
            }

            case 46:
            case 48: {
                drawMoneyBox(131, 279);
                drawLabeledBox(44, 116, 152, 88,
                        state == 46 ? "\u8d2d\u4e70\u786e\u8ba4" : "\u5356\u51fa\u786e\u8ba4");
                setDrawColor(0xff9000);
                drawTextById(48, 140, getItemField(gameVars[17], 0));
                setDrawColor(-1);
                drawTextList(48, 160, getDataValue(43));
                int totalPrice = gameVars[3] * gameVars[6];
                drawNumbers(188, 160, new int[]{gameVars[3], totalPrice});
                drawArrow(152, 160 + 4, 2);
                drawArrow(184, 160 + 4, 3);
                setSoftKeyIcons(1, 2);
                drawStatusIcons();
                if (command == 5) {
                    if (state == 46) {
                        addItem(gameVars[17], gameVars[3]);
                        addMoney(-totalPrice);
                        int slot = menuCursors[0][0];
                        choices[slot] = getItemCount(dataTable[(gameVars[1] + slot) + 1]);
                    } else {
                        consumeItem(gameVars[17], gameVars[3], false);
                        addMoney(totalPrice);
                    }
                    popState();
                    break;
                }
                if (command == 6) {
                    popState();
                    break;
                }
                if (command == 3) {
                    gameVars[3]--;
                    if (gameVars[3] <= 0)
                        gameVars[3] = 1;
                    break;
                }
                if (command == 4) {
                    gameVars[3]++;
                    if (state == 46) {
                        if ((gameVars[3] * gameVars[6] > gameVars[5]) || (gameVars[3] > 99 - gameVars[4])) {
                            gameVars[3]--;
                        }
                    } else if (gameVars[3] > gameVars[4])
                        gameVars[3] = gameVars[4];
                }
                break;
            }

            case 49:
                push((short) 1);
                playMusic(bgmId, 1, 5);
                needsRedraw = true;
                popStateUntil(3);
                break;

            case 50: {
                drawScreenText("\u6218\u6597\u62a5\u544a");
                int y = 24;
                int[] totals = {gameVars[30], gameVars[31]};
                drawTextList(4, 24, getDataValue(44));
                drawNumbers(236, 24, totals);
                y += 60;
                if (gameVars[32] != 0) {
                    for (int drop = 0; drop < gameVars[32]; drop++) {
                        drawTextById(8, y, getItemField(dropItemIds[drop], 0));
                        drawShadowedText(233, y, Integer.toString(dropItemCounts[drop]));
                        y += 20;
                    }

                } else {
                    drawStringAt("\u65e0", 4 + 4, 60 + 24);
                }
                setSoftKeyIcons(1, 0);
                drawStatusIcons();
                if (command != 0) {
                    for (int member = 0; member < getDataValue(10); member++) {
                        int exp = unitStats[154 + member] + gameVars[30];
                        setRecordEntry(getPartyMember(member), 9, (exp >> 16) & 0xffff);
                        setRecordEntry(getPartyMember(member), 10, exp & 0xffff);
                    }

                    pushState(51);
                }
                break;
            }

            case 51: {
                boolean allChecked = true;
                for (int member = 0; member < getDataValue(10); member++) {
                    int unit = getPartyMember(member);
                    int exp = (readShort(unit, 9) << 16) | (readShort(unit, 10) & 0xffff);
                    int oldLevel = findLevel(unitStats[154 + member]);
                    int newLevel;
                    if ((unitStats[154 + member] != exp) && ((newLevel = findLevel(exp)) > oldLevel)) {
                        String text = getText(readShort(unit, 2)) + "\u5347\u7ea7\u4e86";
                        int boxWidth = font.stringWidth(text) + 16;
                        int boxX = (240 - boxWidth) >> 1;
                        fillRectBox(boxX, 146, boxWidth, 28, true);
                        setDrawColor(-1);
                        drawStringAt(text, boxX + ((boxWidth - font.stringWidth(text)) >> 1), 150);
                        setSoftKeyIcons(1, 0);
                        drawStatusIcons();
                        if (command != 0) {
                            unitStats[154 + member] = exp;
                            unitStats[147 + member] = newLevel;
                            gameVars[21] = unit;
                            gameVars[24] = oldLevel;
                            gameVars[25] = newLevel;
                            learnedNewSkill = false;
                            gameVars[26] = (newLevel - oldLevel) * 5;
                            statPoints = new int[5];
                            gameVars[27] = 0;
                            gameVars[20] = 0;
                            learnedNewSkill = false;
                            for (int skillSlot = 0; skillSlot < dataTable[readShort(unit, 11)]; skillSlot++) {
                                int skill = getSkillEntry(unit, skillSlot);
                                if ((extractSecondByte(skill) > 0) && (extractSecondByte(skill) <= newLevel)) {
                                    setRecordSlot(unit, skillSlot, skill & 0xff);
                                    learnedNewSkill = true;
                                }
                            }

                            pushState(52);
                        }
                        allChecked = false;
                        break;
                    }
                }

                if (allChecked) {
                    // When everyone has been shown, state 61 runs if raiseRank reports a
                    // change; otherwise the stack unwinds to 49.
                    if (raiseRank())
                        pushState(61);
                    else
                        popStateUntil(49);
                }
                break;
            }

            case 52: {
                int y = 86;
                fillRectBox(44, 82, 152, 156, true);
                drawColorBands(44 + 1, 82 + 26, 152 - 2, 13408563, 10053120, 0);
                drawColorBands(44 + 1, (82 + 156) - 26, 152 - 2, 0, 10053120, 13408563);
                setDrawColor(0xff9000);
                drawTextById(48, 82 + 6, readShort(gameVars[21], 2));
                drawStringAt("\u7b49\u7ea7", 78, 82 + 6);
                drawStringAt("=>", 164, 82 + 6);
                drawShadowedText(160, 82 + 6, Integer.toString(gameVars[24]));
                drawShadowedText(160 + 32, 82 + 6, Integer.toString(gameVars[25]));
                y += 20;
                y += 4;
                int[] stats = new int[10];
                int[] statFields = new int[5];
                for (int row = 0; row < 5; row++) {
                    statFields[row] = row + 3;
                    stats[row] = readShort(gameVars[21], statFields[row]);
                }

                stats[5] = stats[0] + (statPoints[0] * 4) + statPoints[2];
                stats[6] = stats[1] + (statPoints[1] * 2) + statPoints[4];
                stats[7] = stats[2] + statPoints[2];
                stats[8] = stats[3] + statPoints[3];
                stats[9] = stats[4] + statPoints[4];
                for (int row = 5; row < 10; row++)
                    if (stats[row] > 999)
                        stats[row] = 999;

                for (int row = 0; row < 5; row++) {
                    if (row == gameVars[20]) {
                        drawRowHighlight(48, y, 144);
                        setDrawColor(0xff9000);
                        drawArrow(44, y + 4, 2);
                        drawArrow(188, y + 4, 3);
                    }
                    setDrawColor(-1);
                    if (stats[row + 5] > stats[row])
                        setDrawColor(0xff00);
                    drawShadowedText(192, y, Integer.toString(stats[row + 5]));
                    y += 20;
                }

                setDrawColor(-1);
                drawTextList(48, (y - 100) + 2, getDataValue(50));
                setDrawColor(-1);
                y += 6;
                drawStringAt("\u53ef\u5206\u914d\u70b9\u6570", 48, y);
                drawShadowedText(192, y, new StringBuffer().append(gameVars[26] - gameVars[27])
                        .append("/").append(gameVars[26]).toString());
                if (gameVars[27] == gameVars[26])
                    setSoftKeyIcons(1, 0);
                else
                    setSoftKeyIcons(0, 0);
                drawStatusIcons();
                switch (command) {
                    default:
                        break;

                    case 1:
                        if (gameVars[20] > 0)
                            gameVars[20]--;
                        break;

                    case 2:
                        if (gameVars[20] < 4)
                            gameVars[20]++;
                        break;

                    case 3:
                        if (statPoints[gameVars[20]] > 0) {
                            statPoints[gameVars[20]]--;
                            gameVars[27]--;
                        }
                        break;

                    case 4:
                        if (gameVars[27] < gameVars[26]) {
                            gameVars[27]++;
                            statPoints[gameVars[20]]++;
                        }
                        break;

                    case 5:
                        if (gameVars[27] == gameVars[26]) {
                            for (int row = 0; row < 5; row++)
                                setRecordEntry(gameVars[21], statFields[row], stats[row + 5]);

                            popState();
                            if (learnedNewSkill) {
                                messageText = "\u5b66\u4f1a\u65b0\u6cd5\u672f";
                                gameVars[64] = 30;
                                pushState(41);
                            }
                        }
                        break;
                }
                break;
            }

            case 55: {
                int total = 0;
                int entry;
                for (int slot = 0; (slot < 120) && ((entry = getInventoryEntry(slot)) != 0); slot++)
                    total += (0xffff & getItemField(entry & 0xff, 1)) * ((entry >> 8) & 0xff);

                for (int unitId = 0; unitId < 4; unitId++)
                    for (int equipSlot = 0; equipSlot < 4; equipSlot++) {
                    int equipped;
                    if ((equipped = readShort(unitId, 12 + equipSlot)) > 0)
                        total += getItemField(equipped, 1);
                }

                int score = total + gameVars[5];
                if (score > 9999999)
                    score = 9999999;
                state = 56;
                pushState(54);
                transferMenu.setPassword(createShortPassword(score));
                transferMenu.showUploadMenu();
                break;
            }

            case 56:
                popStateUntil(-3);
                break;

            case 57:
                drawScreenText(null);
                drawMenuBar(true);
                drawPartyList(false);
                setSoftKeyIcons(1, 2);
                drawStatusIcons();
                if (command == 3) {
                    if (gameVars[60] > 0)
                        gameVars[60]--;
                } else if (command == 4) {
                    if (gameVars[60] < 4)
                        gameVars[60]++;
                } else if (command == 5) {
                    switch (gameVars[60]) {
                        case 0:
                            pushState(9);
                            break;

                        case 1:
                            gameVars[50] = 0;
                            gameVars[49] = 0;
                            pushState(53);
                            gameVars[44] = 10;
                            break;

                        case 2:
                            gameVars[50] = 0;
                            gameVars[49] = 0;
                            gameVars[33] = 0;
                            pushState(53);
                            gameVars[44] = 58;
                            break;

                        case 3:
                            gameVars[50] = 0;
                            gameVars[49] = 0;
                            gameVars[40] = 0;
                            gameVars[33] = 0;
                            pushState(53);
                            gameVars[44] = 30;
                            break;

                        case 4:
                            pushState(59);
                            break;
                    }
                } else if ((command == 6) || (command == 8)) {
                    needsRedraw = true;
                    popState();
                }
                break;

            case 58: {
                drawScreenText(null);
                int unit = getPartyMember(gameVars[49]);
                drawCharacterSprite(unit, 0, 0, 50, 60);
                drawStatsPanel(unit, 57, 0, 49, 0, 191, 60, true);
                drawUnitRows(unit, 3, 60, 0, 59, 174, 82, true);
                drawUnitPanel(unit, 180, 67, 173, 59, 67, 244, true);
                setSoftKeyIcons(1, 2);
                drawStatusIcons();
                if (command == 5) {
                    buildEquipList(gameVars[49], gameVars[33]);
                    pushState(7);
                } else if (command == 1) {
                    gameVars[33]--;
                    if (gameVars[33] < 0)
                        gameVars[33] = 3;
                } else if (command == 2) {
                    gameVars[33]++;
                    if (gameVars[33] > 3)
                        gameVars[33] = 0;
                } else if (command == 6)
                    popState();
                break;
            }

            case 59: {
                drawScreenText(null);
                int unit = getPartyMember(0);
                drawCharacterSprite(unit, 0, 0, 50, 60);
                drawStatsPanel(unit, 57, 0, 49, 0, 191, 60, true);
                drawBorderedBox(0, 59, 240, 244);
                setDrawColor(-1);
                drawStringAt("\u5f53\u524d\u79f0\u53f7\uff1a", 4, 60 + 4);
                drawColoredText(84, 64);
                setSoftKeyIcons(0, 2);
                drawStatusIcons();
                if (command == 6)
                    popState();
                break;
            }

            case 61: {
                drawScreenText("\u79f0\u53f7\u63d0\u5347");
                String text = "\u5c24\u6797\u79f0\u53f7\u5f97\u5230\u63d0\u5347:";
                int boxWidth = font.stringWidth(text) + 16;
                int boxX = (240 - boxWidth) >> 1;
                setDrawColor(-1);
                int textX = boxX + ((boxWidth - font.stringWidth(text)) >> 1);
                drawStringAt(text, textX, 150);
                drawColoredText(textX, 170);
                setSoftKeyIcons(1, 0);
                drawStatusIcons();
                if (command != 0)
                    popStateUntil(49);
                break;
            }

            default:
                graphics.setColor(-1);
                graphics.drawString(statusText, 0, 0, 0);
                break;
        }
        // Clearing here makes each key and lastKey act for only this frame.
        command = 0;
        lastKey = 0;
        if (keyWasReleased) {
            heldAction = 0;
            keyWasReleased = false;
        }
    }

	
	private void playMusic(final byte track, final int loopCount, final int settingKey) {
        if (this.getDataValue(settingKey) != 1) {
            return;
        }
        try {
            if (track == GameSession.currentTrack) {
                if (GameSession.musicPlayers[GameSession.currentTrack].getState() != 400) {
                    GameSession.musicPlayers[track].setLoopCount(loopCount);
                    GameSession.musicPlayers[track].start();
                }
            }
            else {
                if (GameSession.musicPlayers[GameSession.currentTrack].getState() == 400 && GameSession.currentTrack < 4 && track >= 4) {
                    return;
                }
                GameSession.musicPlayers[GameSession.currentTrack].deallocate();
                GameSession.musicPlayers[track].setLoopCount(loopCount);
                GameSession.musicPlayers[track].start();
                GameSession.currentTrack = track;
            }
        }
        catch (Exception e) {
            return;
        }
    }
	
	private final boolean raiseRank() {
        final int record = this.getPartyMember(0);
        final int level = this.findLevel(this.readShort(record, 9) << 16 | (this.readShort(record, 10) & 0xFFFF));
        byte rank = -1;
        for (int k = 2; k < this.rankThresholds.length; k += 2) {
            // rankThresholds alternates bound and rank: {b0, r0, b1, r1, b2, ...}, where rank r0
            // applies to levels in [b0, b1). With {0, 3, 10, 5, 20}, level 12 gives rank 5. If no
            // range matches, rank stays -1.
            if (this.rankThresholds[k - 2] <= level && level < this.rankThresholds[k]) {
                rank = this.rankThresholds[k - 1];
                break;
            }
        }
        if (this.getDataValue(52) < rank) {
            this.setRecordChar(52, rank);
            return true;
        }
        return false;
    }
	
	public final void popState() {
        this.state = this.stateStack[this.stateStackTop];
        --this.stateStackTop;
    }
	
	private final void popStateUntil(final int target) {
        while (this.state != target) {
            this.popState();
        }
    }
	
	private String getText(final int id) {
        if (id < 0) {
            final int offset = this.stringOffsets[-id];
            if (this.stringTable[offset] > '\0') {
                return new String(this.stringTable, offset + 1, this.stringTable[offset]);
            }
        }
        else if (id > 0 && this.dataTable[id] > '\0') {
            return new String(this.dataTable, id + 1, this.dataTable[id]);
        }
        return null;
    }
	
	private final void pushState(final int newState) {
        // stateStack is a stack with stateStackTop as its top index. Push saves the current state before
        // replacing it, and popState restores it, so calls must pair up.
        ++this.stateStackTop;
        this.stateStack[this.stateStackTop] = this.state;
        this.state = newState;
        int counterSlot = -1;
        switch (newState) {
            case 7: {
                counterSlot = 4;
                break;
            }
            case 9:
            case 21:
            case 47: {
                counterSlot = 1;
                break;
            }
            case 10:
            case 22: {
                counterSlot = 2;
                break;
            }
            case 27: {
                this.gameVars[41] = 82;
                this.gameVars[42] = 212;
            }
            default: {
                counterSlot = -1;
                break;
            }
            case 32:
            case 44: {
                counterSlot = 3;
                break;
            }
            case 45: {
                counterSlot = 0;
                break;
            }
        }
        if (counterSlot >= 0) {
            this.menuCursors[counterSlot][1] = 0;
            this.menuCursors[counterSlot][0] = 0;
        }
    }
	
	// Packs characters into 5-bit alphabet codes, lower case and upper case alike.
	private final int readCode(final char[] chars, int offset, final int length) {
        int packed = 0;
        for (int n = 0; n < length; ++n) {
            int code = 0;
            char ch = chars[offset];
            if (ch >= 'A' && ch <= 'Z') {
                ch += (char)(97 - 65);
            }
            for (int k = 0; k < 32; ++k) {
                if (this.alphabet[k] == ch) {
                    code = k;
                    break;
                }
            }
            packed |= (code & 0x1F) << n * 5;
            ++offset;
        }
        return packed;
    }
	
	private static short readShort(final InputStream stream) throws IOException {
        final int low = stream.read();
        final int high = stream.read();
        return (short)(low & 0xFF | high << 8 & 0xFF00);
    }
	
	private final void releaseImages() {
        if (this.cachedImages != null) {
            for (int k = 0; k < this.cachedImages.length; ++k) {
                this.cachedImages[k] = null;
            }
            this.cachedImages = null;
            this.cacheKeysA = null;
            this.cacheKeysB = null;
            this.cacheUsed = null;
            System.gc();
        }
    }
	
	private final void loadMapHeader(final int offset) {
        final char blockCount = this.dataTable[offset];
        int pos = offset + 1;
        int source = 0;
        for (int block = 0; block < blockCount; ++block) {
            final char target = this.dataTable[pos];
            final char length = this.dataTable[pos + 1];
            for (int k = 0; k < length; ++k) {
                this.dataTable[target + k] = this.dataChars[source];
                ++source;
            }
            pos += 2;
        }
        this.framePointer = this.dataChars[source];
        this.argCount = this.dataChars[source + 1];
        this.scriptPc = this.dataChars[source + 2];
        this.stackTop = this.dataChars[source + 3];
        this.setRecordChar(34, 20);
        this.setRecordChar(32, 0);
        this.setRecordChar(10, 1);
        this.triggers = null;
        this.gameVars[63] = 0;
        this.eventsDisabled = false;
        this.setRecordChar(30, 0);
        this.expOverride = 0;
        this.unitX[1] = 0;
        this.unitY[1] = 0;
        this.setRecordChar(52, 1);
        this.gameVars[5] = 0;
    }
	
	private final void loadUnits(final int offset) {
        final char count = this.dataTable[offset];
        int pos = offset + 1;
        // Each unit record is 5 chars. Units are appended at unitCount, so index 0 is never
        // filled here.
        for (int entry = 0; entry < count; ++entry) {
            final int unit = this.unitCount;
            final int kind = extractSecondByte(this.dataTable[pos]);
            final byte[] widths = { 0, 16, 16, 32 };
            final byte[] heights = { 0, 16, 32, 16 };
            final byte sizeType = this.classSizes[kind];
            this.unitWidths[unit] = widths[sizeType];
            this.unitHeights[unit] = heights[sizeType];
            this.unitKinds[unit] = (byte)kind;
            this.unitAttributes[2][unit] = (short)(this.dataTable[pos] & 0xFF);
            this.unitAttributes[3][unit] = (short)this.dataTable[pos + 1];
            this.unitDirs[unit] = (byte)(this.dataTable[pos + 2] & 0xFF);
            this.unitAttributes[5][unit] = 0;
            this.unitAttributes[6][unit] = 0;
            this.setUnitAnim(unit, 0);
            this.setAnimFrame(unit, 0);
            this.unitAttributes[8][unit] = 1;
            this.unitAttributes[0][unit] = extractSecondByte(this.dataTable[pos + 2]);
            // Tile coordinates are signed bytes scaled to pixels. A low byte of 3 puts unitX at
            // 48.
            this.unitX[unit] = (byte)this.dataTable[pos + 3] << 4;
            this.unitY[unit] = (byte)(this.dataTable[pos + 3] >> 8) << 4;
            this.unitAttributes[9][unit] = this.getTileType(this.unitX[unit], this.unitY[unit] - 1);
            if (this.unitAttributes[9][unit] == 0) {
                this.unitAttributes[9][unit] = 1;
            }
            this.unitAttributes[4][unit] = (this.dataTable[pos + 4] & 0xFFFF);
            this.unitLabels[unit] = 0;
            this.labelSteps[unit] = 0;
            this.unitDrawOrder[unit] = unit;
            ++this.unitCount;
            pos += 5;
            // A saved position replaces unit 1's start only once; resumePending is then cleared.
            if (this.resumePending && unit == 1) {
                this.unitX[1] = this.gameVars[36];
                this.unitY[1] = this.gameVars[37];
                this.setRecordChar(37, 1);
                this.updateCamera();
                this.resumePending = false;
            }
        }
    }
	
	private final boolean checkTriggers() {
        boolean actionTriggerFound = false;
        if (this.eventsDisabled || this.getDataValue(30) != 0) {
            return false;
        }
        final int tileX = this.unitX[1] >> 4;
        // unitY is the unit's bottom edge, so the pixel row above it picks the tile. y = 32 gives
        // tile row 1.
        final int tileY = this.unitY[1] - 1 >> 4;
        final byte facing = this.unitDirs[1];
        for (int k = (this.gameVars[63] - 1) * 7; k >= 0; k -= 7) {
            if ((this.triggers[k + 0] == 0 || this.triggers[k + 0] == facing) && tileX >= this.triggers[k + 2] && tileX <= this.triggers[k + 4] && tileY >= this.triggers[k + 3] && tileY <= this.triggers[k + 5]) {
                boolean fire = true;
                if (this.triggers[k + 1] == 1) {
                    this.setRecordChar(2, 5);
                    actionTriggerFound = true;
                    if (this.command != 5) {
                        fire = false;
                    }
                }
                else if (this.triggers[k + 1] == 2) {
                    this.setRecordChar(2, 5);
                    actionTriggerFound = true;
                    if (this.command != 5) {
                        fire = false;
                    }
                }
                if (fire) {
                    this.pushFrame(this.triggers[k + 6], 1, 0, this.scriptPc);
                    break;
                }
            }
        }
        return actionTriggerFound;
    }
	
	private final void drawTileGrid(final int[] tiles, final int[] colors, final boolean backLayer) {
        for (int row = 0; row < 16; ++row) {
            int cell = row * 16 + 0;
            for (int col = 0; col < 16; ++col) {
                final int tile = tiles[cell];
                if (!isInvisibleTile(tile)) {
                    this.drawMapTile(true, tile, cell, backLayer, col << 4, row << 4, colors[cell]);
                }
                ++cell;
            }
        }
    }
	
	private void updateEffect(final int unit, final int x, final int y) {
        final short[] scales = { 85, 170, 256 };
        final byte[] lifts = { 2, 6, 10 };
        final short speaker;
        if ((speaker = this.unitLabels[unit]) != 0) {
            final byte step = this.labelSteps[unit];
            this.drawTile(speaker, 15, x + 2, y - lifts[step], 0, this.uiPalettes[this.getPaletteTable(15)]);
            if (step < 2) {
                ++this.labelSteps[unit];
            }
        }
    }
	
	private final void renderScene(final boolean overlayOnly, final boolean drawUnits, boolean revealAll) {
        final int rowSpan = 256;
        final int viewHeight = 320;
        if (this.getDataValue(20) == 0) {
            fillRect(0, 0, 240, 320, 0);
            return;
        }
        if (overlayOnly) {
            this.drawTileGrid(this.bgTileIndexA, this.bgTransformsA, false);
            this.drawTileGrid(this.bgTileIndexB, this.bgTransformsB, true);
            return;
        }
        this.graphics.translate(0, 0);
        this.graphics.setClip(0, 0, 240, viewHeight);
        if (this.gameVars[68] > 0 && --this.gameVars[68] == 0) {
            revealAll = true;
        }
        final int tileCol = this.cameraX >> 4;
        int tileRow = this.cameraY >> 4;
        final int offsetX = -(this.cameraX & 0xF);
        final int offsetY = -(this.cameraY & 0xF);
        final int cellCount = this.mapWidth * this.mapHeight;
        this.graphics.getColor();
        setDrawColor(0);
        for (int y = 0; y < viewHeight + 16; y += 16, ++tileRow) {
            for (int x = 0, cell = tileRow * this.mapWidth + tileCol; x < rowSpan; x += 16, ++cell) {
                if (cell >= 0 && cell < cellCount) {
                    final int tile = this.layer1TileIds[cell];
                    final boolean lit = (revealAll || this.layer1Dirty[cell]);
                    if (!isInvisibleTile(tile) && !this.drawMapTile(lit, tile, cell, false, offsetX + x, offsetY + y, this.layer1Transforms[cell])) {
                        this.graphics.fillRect(x + offsetX, y + offsetY, 16, 16);
                    }
                }
                else {
                    this.graphics.fillRect(x + offsetX, y + offsetY, 16, 16);
                }
            }
        }
        if (drawUnits) {
            this.drawUnitsLayer(1);
        }
        int backRow = this.cameraY >> 4;
        for (int y = 0; y < viewHeight + 16; y += 16, ++backRow) {
            for (int x = 0, cell = backRow * this.mapWidth + tileCol; x < rowSpan; x += 16, ++cell) {
                if (cell >= 0 && cell < cellCount) {
                    final int tile = this.layer2TileIds[cell];
                    final boolean lit = revealAll || this.layer2Dirty[cell];
                    if (!isInvisibleTile(tile)) {
                        this.drawMapTile(lit, tile, cell, true, offsetX + x, offsetY + y, this.layer2Transforms[cell]);
                    }
                }
            }
        }
        if (drawUnits) {
            this.drawUnitsLayer(2);
        }
        this.graphics.translate(0, 0);
        this.graphics.setClip(0, 0, 240, 320);
        fillRect(0, 0, 240, 0, 0);
        fillRect(0, viewHeight, 240, 0, 0);
        // Colour bands along the top and bottom edges
        drawColorBands(0, -4, 240, 13408563, 10053120, 0);
        drawColorBands(0, 319, 240, 0, 10053120, 13408563);
        if (this.gameVars[68] > 0) {
            this.drawTitleBanner(this.getText(this.dataTable[this.getDataValue(31) + (this.getDataValue(32) - 1) * 5 + 4]), 4);
        }
    }
	
	private final void drawUnitsLayer(final int layer) {
        if (layer == 1) {
            boolean swapped = true;
            int last = this.unitCount - 1;
            while (swapped) {
                swapped = false;
                for (int k = 1; k < last; ++k) {
                    final int first = this.unitDrawOrder[k];
                    final int second = this.unitDrawOrder[k + 1];
                    if (this.unitY[first] > this.unitY[second]) {
                        swapped = true;
                        final int tmp = this.unitDrawOrder[k];
                        this.unitDrawOrder[k] = this.unitDrawOrder[k + 1];
                        this.unitDrawOrder[k + 1] = tmp;
                    }
                }
                --last;
            }
        }
        for (int k = 1; k < this.unitCount; ++k) {
            if (this.unitAttributes[9][this.unitDrawOrder[k]] == layer) {
                this.drawUnit(this.unitDrawOrder[k]);
            }
        }
    }
	
	private final void drawHud() {
        fillRectBox(0, 256, 240, 47, true);
    }
	
	private final byte getTileType(final int x, int y) {
        final int cell;
        if ((cell = (y >> 4) * this.mapWidth + (x >> 4)) < 0 || cell >= this.heightCodes.length) {
            return 1;
        }
        y = this.heightCodes[cell];
        return (byte)y;
    }
	
	private final int findCollidingUnit(final int unit, final int direction) {
        final int[] layers = this.unitAttributes[9];
        switch (direction) {
            case 1: {
                for (int other = 1; other < this.unitCount; ++other) {
                    // Stacked neighbours are detected by a fixed 24-pixel vertical step rather
                    // than by unitHeights. Returns 0 when no unit qualifies, because loops start
                    // at 1. Units with unitAttributes[8] of 0, or on another layer, are ignored.
                    if (other != unit && this.unitAttributes[8][other] != 0 && layers[other] == layers[unit] && this.unitX[unit] < this.unitX[other] + this.unitWidths[other] && this.unitX[unit] + this.unitWidths[unit] > this.unitX[other] && this.unitY[unit] - 24 == this.unitY[other]) {
                        return other;
                    }
                }
                break;
            }
            case 2: {
                for (int other = 1; other < this.unitCount; ++other) {
                    if (other != unit && this.unitAttributes[8][other] != 0 && layers[other] == layers[unit] && this.unitX[unit] < this.unitX[other] + this.unitWidths[other] && this.unitX[unit] + this.unitWidths[unit] > this.unitX[other] && this.unitY[unit] == this.unitY[other] - 24) {
                        return other;
                    }
                }
                break;
            }
            case 3: {
                for (int other = 1; other < this.unitCount; ++other) {
                    if (other != unit && this.unitAttributes[8][other] != 0 && layers[other] == layers[unit] && this.unitY[unit] - 24 < this.unitY[other] && this.unitY[unit] > this.unitY[other] - 24 && this.unitX[unit] == this.unitX[other] + this.unitWidths[other]) {
                        return other;
                    }
                }
                break;
            }
            case 4: {
                for (int other = 1; other < this.unitCount; ++other) {
                    if (other != unit && this.unitAttributes[8][other] != 0 && layers[other] == layers[unit] && this.unitY[unit] - 24 < this.unitY[other] && this.unitY[unit] > this.unitY[other] - 24 && this.unitX[unit] + this.unitWidths[unit] == this.unitX[other]) {
                        return other;
                    }
                }
                break;
            }
        }
        return 0;
    }
	
	private final int getFacingFrame(final int slot, final boolean alternate) {
        final int[] masks = { 8, 4, 2, 1, 262144, 131072, 524288, 65536 };
        final int[] framesA = { 25, 24, 22, 23, 26, 27, 30, 16 };
        final int[] framesB = { 19, 18, 16, 17, 20, 21, 28, 29 };
        final int flags = this.unitStats[56 + slot];
        int frame = 0;
        if ((flags & masks[6]) == 0) {
            for (int k = 0; k < masks.length; ++k) {
                this.facingFrames[k] = -1;
                if ((flags & masks[k]) != 0x0) {
                    this.facingFrames[k] = (alternate ? framesA[k] : framesB[k]);
                }
            }
            final int picked;
            // Bits 0 to 4 of frameTick, divided by 4, select one of 8 directions. For example,
            // 0x0C gives index 3, which is mask 1 and frame 23 or 17. A direction with no flag
            // falls back to unitStats[98 + slot].
            if ((picked = this.facingFrames[(this.frameTick & 0x1F) >> 2]) == -1) {
                return this.unitStats[98 + slot];
            }
            frame = picked;
        }
        else {
            frame = (alternate ? framesA[6] : framesB[6]);
        }
        return frame;
    }
	
	private final boolean isPassable(final int x, final int y, final int layer) {
        final int tileX = x >> 4;
        final int tileY = y >> 4;
        // Cells outside the map are never passable. Bit 0 of the tile's flag byte decides the
        // rest. Layer 1 checks layer1TileIds, and any other layer checks layer2TileIds.
        if (tileX < 0 || tileY < 0 || tileX >= this.mapWidth || tileY >= this.mapHeight) {
            return false;
        }
        if (layer == 1) {
            if ((this.tileAttributes[this.layer1TileIds[tileY * this.mapWidth + tileX]] & 0x1) != 0x0) {
                return true;
            }
        }
        else if ((this.tileAttributes[this.layer2TileIds[tileY * this.mapWidth + tileX]] & 0x1) != 0x0) {
            return true;
        }
        return false;
    }
	
	private final void loadTriggers(final int stage) {
        this.triggers = null;
        int pos = this.dataTable[this.getDataValue(31) + (stage - 1) * 5 + 1];
        this.gameVars[63] = this.dataTable[pos];
        ++pos;
        if (this.gameVars[63] > 0) {
            this.triggers = new int[this.gameVars[63] * 7];
            int base = 0;
            for (int k = 0; k < this.gameVars[63]; ++k) {
                // Each trigger is stored as 4 chars. Char 0 holds x1 (low byte) and y1, char 1
                // holds x2 and y2, char 2 holds the facing (low byte) and kind, and char 3 holds the
                // script id.
                this.triggers[base + 0] = (this.dataTable[pos + 2] & 0xFF);
                this.triggers[base + 2] = (this.dataTable[pos] & 0xFF);
                this.triggers[base + 4] = (this.dataTable[pos + 1] & 0xFF);
                this.triggers[base + 3] = extractSecondByte(this.dataTable[pos]);
                this.triggers[base + 5] = extractSecondByte(this.dataTable[pos + 1]);
                this.triggers[base + 6] = this.dataTable[pos + 3];
                this.triggers[base + 1] = extractSecondByte(this.dataTable[pos + 2]);
                base += 7;
                pos += 4;
            }
        }
    }
	
	private final void loadPaletteResource(final int[] tileOffsets, final int set, final int part) throws IOException {
        byte resourceId = 0;
        if ((resourceId = this.overlayResources[set][part]) == -1) {
            return;
        }
        final String path = new StringBuffer().append("/bm").append(resourceId).toString();
        final InputStream stream = this.getClass().getResourceAsStream(path);
        stream.read();
        stream.read();
        stream.read();
        stream.read();
        for (int k = 0; k < 256; ++k) {
            final int tile = stream.read() & 0xFF;
            this.bgTileIndexA[k] = tile;
            final int attr = stream.read() & 0xFF;
            if (tileOffsets != null) {
                // The low attribute nibble × 16 becomes the tile's offset, and the high nibble
                // selects a colour from tileTransforms. For example, 0x23 gives offset 48 and colour
                // entry 2.
                tileOffsets[tile] = ((attr & 0xF) << 4);
            }
            this.bgTransformsA[k] = this.tileTransforms[attr >> 4];
        }
        for (int k = 0; k < 256; ++k) {
            final int tile = stream.read() & 0xFF;
            this.bgTileIndexB[k] = tile;
            final int attr = stream.read() & 0xFF;
            if (tileOffsets != null) {
                tileOffsets[tile] = ((attr & 0xF) << 4);
            }
            this.bgTransformsB[k] = this.tileTransforms[attr >> 4];
        }
        stream.close();
    }
	
	private final void loadMapData(final InputStream stream, final int set, final int[] tileOffsets) throws Exception {
        if (this.overlayResources[set][0] != -1) {
            for (int k = 0; k < this.overlayResources[set].length; ++k) {
                this.loadPaletteResource(tileOffsets, set, k);
            }
        }
        this.mapWidth = (stream.read() & 0xFF);
        this.mapHeight = (stream.read() & 0xFF);
        stream.read();
        stream.read();
        for (int cell = 0; cell < this.mapWidth * this.mapHeight; ++cell) {
            final int tile = stream.read() & 0xFF;
            this.layer1TileIds[cell] = tile;
            final int attr = stream.read() & 0xFF;
            tileOffsets[tile] = ((attr & 0xF) << 4);
            this.layer1Transforms[cell] = this.tileTransforms[attr >> 4];
        }
        for (int cell = 0; cell < this.mapWidth * this.mapHeight; ++cell) {
            final int tile = stream.read() & 0xFF;
            this.layer2TileIds[cell] = tile;
            final int attr = stream.read() & 0xFF;
            tileOffsets[tile] = ((attr & 0xF) << 4);
            this.layer2Transforms[cell] = this.tileTransforms[attr >> 4];
        }
        // Four 2-bit height codes are packed into each byte
        for (int cell = 0; cell < this.mapWidth * this.mapHeight; cell += 4) {
            int packed = (byte)stream.read();
            this.heightCodes[cell] = (byte)(packed & 0x3);
            packed >>= 2;
            this.heightCodes[cell + 1] = (byte)(packed & 0x3);
            packed >>= 2;
            this.heightCodes[cell + 2] = (byte)(packed & 0x3);
            packed >>= 2;
            this.heightCodes[cell + 3] = (byte)(packed & 0x3);
        }
    }
	
	private final void loadColorTables() throws Exception {
        final InputStream stream = this.getClass().getResourceAsStream("/p");
        for (int table = 0; table < 4; ++table) {
            for (int k = 0; k < 256; ++k) {
                final short rgb = (short)(readShort(stream) | 0xF000);
                this.paletteBank[table][k] = (0xFF000000 | (rgb >> 8 & 0xF) << 16 << 4 | (rgb >> 4 & 0xF) << 8 << 4 | (rgb & 0xF) << 4);
            }
        }
        for (int table = 0; table < 2; ++table) {
            for (int k = 0; k < 256; ++k) {
                final short rgb = (short)(readShort(stream) | 0xF000);
                this.spritePalettes[table][k] = (0xFF000000 | (rgb >> 8 & 0xF) << 16 << 4 | (rgb >> 4 & 0xF) << 8 << 4 | (rgb & 0xF) << 4);
            }
        }
        for (int table = 0; table < 2; ++table) {
            for (int k = 0; k < 256; ++k) {
                final short rgb = (short)(readShort(stream) | 0xF000);
                this.uiPalettes[table][k] = (0xFF000000 | (rgb >> 8 & 0xF) << 16 << 4 | (rgb >> 4 & 0xF) << 8 << 4 | (rgb & 0xF) << 4);
            }
        }
        stream.close();
    }

    private final boolean loadStage(int stage) throws Exception {
        this.showLoadProgress(0);
        this.releaseImages();
        final int[] tileOffsets = new int[256];
        this.showLoadProgress(5);
        InputStream stream;
        (stream = this.getClass().getResourceAsStream("/r" + this.stageMapFiles[stage - 1])).skip(this.stageMapOffsets[stage - 1]);
        for (int k = 0; k < tileOffsets.length; ++k) {
            tileOffsets[k] = -1;
        }
        this.loadMapData(stream, stage - 1, tileOffsets);
        this.showLoadProgress(30);
        int k;
        if ((k = this.readShort(stream)) > 0) {
            this.gameVars[52] = 0;
            this.stringOffsets = new int[k];
            this.stringTable = new char[this.readShort(stream)];
            for (k = 0; k < this.stringOffsets.length; ++k) {
                this.stringOffsets[k] = (this.readShort(stream)) & 65535;
            }
            for (k = 0; k < this.stringTable.length; ++k) {
                this.stringTable[k] = (char)(this.readShort(stream));
            }
        }
        this.showLoadProgress(55);
        this.loadTriggers(this.getDataValue(34));
        this.showLoadProgress(60);
        stream.close();
        System.gc();
        this.animatedTiles = this.stageTileSets[stage - 1][2] == 1;
        InputStream firstTileStream;
        final int[] firstPalette = this.paletteBank[this.stagePalettes[stage - 1][0]];
        k = (firstTileStream = this.getClass().getResourceAsStream("/t" + stageTileSets[stage - 1][0])).read() & 255;
        this.lowerTiles = null;
        System.gc();
        this.lowerTiles = new Image[k];
        this.loadImages(firstTileStream, firstPalette, 0, tileOffsets, this.lowerTiles);
        this.showLoadProgress(80);
        InputStream secondTileStream;
        final int[] secondPalette = this.paletteBank[this.stagePalettes[stage - 1][1]];
        k = (secondTileStream = this.getClass().getResourceAsStream("/t" + stageTileSets[stage - 1][1])).read() & 255;
        this.upperTiles = null;
        System.gc();
        this.upperTiles = new Image[k];
        this.loadImages(secondTileStream, secondPalette, 1, tileOffsets, this.upperTiles);
        this.showLoadProgress(100);
        this.push((short)1);
        return true;
    }

    // Tiles are 16x16 with 4-bit palette indices packed two per byte; index 0 is transparent.
    private final void loadImages(final InputStream stream, final int[] palette, int tileSet, final int[] tileOffsets, final Image[] images) throws Exception {
        final int[] rgb = new int[256];
        int pixel = 0;
        int paletteBase = 0;
        int packed = 0;
        int colorIndex = 0;
        for (int i = 0; i < images.length; ++i) {
            if ((paletteBase = tileOffsets[i + tileSet * 128]) >= 0 && i > 0) {
                pixel = 0;
                while (pixel < 256) {
                    colorIndex = (packed = ((byte)stream.read())) & 15;
                    rgb[pixel] = (colorIndex == 0) ? 0 : palette[colorIndex + paletteBase];
                    colorIndex = 15 & (packed >> 4);
                    rgb[pixel + 1] = (colorIndex == 0) ? 0 : palette[colorIndex + paletteBase];
                    pixel += 2;
                }
                images[i] = Image.createRGBImage(rgb, 16, 16, true);
            }
            else {
                stream.skip(128);
                images[i] = null;
            }
        }
        System.gc();
        for (int tile = 0; tile < 126; ++tile) {
            this.tileAttributes[tile + tileSet * 128] = (byte)stream.read();
        }
        this.tileAttributes[126] = 1;
        this.tileAttributes[127] = 0;
        this.tileAttributes[254] = 1;
        this.tileAttributes[255] = 0;
        stream.close();
    }

	private final void advanceFrame(int unit) {
		int frame;
		if ((frame = unitAttributes[7][unit]) >= animSequences[unit].length - 1) {
			frame = 0;
		} else {
			++frame;
		}
		setAnimFrame(unit, frame);
	}

	private final boolean canMove(int unit, int dir) {
		int offset = 0;
		int layer = unitAttributes[9][unit];
		boolean firstCornerOpen = false;
		boolean secondCornerOpen = false;
		if (dir == 1) {
			int edge = unitY[unit] - 16 - 1;
			firstCornerOpen = isPassable(unitX[unit], edge, layer);
			secondCornerOpen = isPassable(unitX[unit] + unitWidths[unit] - 1, edge, layer);
			offset = unitX[unit] & 0xF;
		} else if (dir == 2) {
			firstCornerOpen = isPassable(unitX[unit], unitY[unit], layer);
			secondCornerOpen = isPassable(unitX[unit] + unitWidths[unit] - 1, unitY[unit], layer);
			offset = unitX[unit] & 0xF;
		} else if (dir == 3) {
			int edge = unitX[unit] - 1;
			firstCornerOpen = isPassable(edge, unitY[unit] - 16, layer);
			secondCornerOpen = isPassable(edge, unitY[unit] - 1, layer);
			offset = unitY[unit] - 16 & 0xF;
		} else if (dir == 4) {
			int edge = unitX[unit] + unitWidths[unit];
			firstCornerOpen = isPassable(edge, unitY[unit] - 16, layer);
			secondCornerOpen = isPassable(edge, unitY[unit] - 1, layer);
			offset = unitY[unit] - 16 & 0xF;
		}

		if (unit == 1) {
			alignOffsetX = 0;
			alignOffsetY = 0;
			// When only one side is blocked, the sub-tile offset lets the player slide past the corner.
			if (!firstCornerOpen || !secondCornerOpen) {
				// Offsets 4, 8 and 12 are the only ones possible because units move 4 pixels per
				// step. If the first corner is open, the shift goes back onto its tile: moving up
				// at x offset 4 gives alignOffsetX = -4. Offset 8 prefers this corner over the second.
				if ((offset == 4 || offset == 8) && firstCornerOpen) {
					if (dir != 1 && dir != 2) {
						alignOffsetY = -offset;
					} else {
						alignOffsetX = -offset;
					}
				} else if ((offset == 8 || offset == 12) && secondCornerOpen) {
					if (dir != 1 && dir != 2) {
						alignOffsetY = 16 - offset;
					} else {
						alignOffsetX = 16 - offset;
					}
				} else {
					return false;
				}
			}
		} else if (!firstCornerOpen || !secondCornerOpen) {
			return false;
		}

		return findCollidingUnit(unit, dir) == 0;
	}

	private final void drawUnit(int unit) {
		if (unitAttributes[8][unit] != 0) {
			int frame = unitAttributes[1][unit];
			byte kind = unitKinds[unit];
			int baseTransform = baseTransforms[kind][frame];
			int palette = unitAttributes[2][unit];
			int drawX = unitX[unit] - cameraX;
			int drawY = unitY[unit] - cameraY - 24;
			drawTile(baseTiles[kind][frame] & 0x3FF, palette, drawX, drawY, baseTransform, spritePalettes[getPaletteTable(palette)]);
			switch (classSizes[kind]) {
				case 2: {
					int partTransform = partTransforms[kind][frame];
					drawTile(partTiles[kind][frame] & 0x3FF, palette, drawX, drawY - 24, partTransform, spritePalettes[getPaletteTable(palette)]);
					updateEffect(unit, drawX, drawY - 24);
					return;
				}
				case 3: {
					int partTransform = partTransforms[kind][frame];
					drawTile(partTiles[kind][frame] & 0x3FF, palette, drawX + 24, drawY, partTransform, spritePalettes[getPaletteTable(palette)]);
					break;
				}
				default:
					break;
			}
			updateEffect(unit, drawX, drawY);
		}
	}

    private final void popAction(int unit) {
        if (this.unitAttributes[6][unit] > 0) {
            --this.unitAttributes[6][unit];
            this.unitAttributes[5][unit] += 4;
            if (this.unitAttributes[5][unit] >= 16) {
                this.unitAttributes[5][unit] -= 16;
            }
        }
    }

    // Queues one 4-int action in the unit's ring buffer of up to four entries.
    private final void pushAction(final int unit, final int ticks, final int action, final int firstArgument, final int secondArgument) {
        final int queued = this.unitAttributes[6][unit];
        final int[] queue = this.actionQueues[unit];
        if (queued >= 4) {
            return;
        }
        int slot;
        if ((slot = this.unitAttributes[5][unit] + queued * 4) >= 16) {
            slot -= 16;
        }
        queue[slot] = ticks;
        queue[slot + 1] = action;
        queue[slot + 2] = firstArgument;
        queue[slot + 3] = secondArgument;
        this.unitAttributes[6][unit] = queued + 1;
    }

	private final void markBlockedTiles(final int unit) {
        int screenX=unitX[unit],mapY=unitY[unit],screenY;
        screenX -= cameraX;
        screenY = mapY - cameraY;
		if (screenX + this.unitWidths[unit] >= 0 && screenX < 240) {
			if (screenY > 0 && screenY - this.unitHeights[unit] <= 320) {
				int shiftX = 0;
				int shiftY = 0;
				switch (this.unitDirs[unit]) {
					case 1: {
						shiftX = 0;
						shiftY = 16;
						break;
					}
					case 4: {
						shiftX = -16;
						shiftY = 0;
						break;
					}
					default:
						break;
				}
				final int startX = unitX[unit] + shiftX + 1;
				final int startY = unitY[unit] + shiftY - 1;
				for (int i = 0; i < 3; ++i) {
					for (int j = 0; j < 4; ++j) {
						final int tileX = startX >> 4;
						final int tileY = (startY >> 4) - j;
						final int index = tileY * this.mapWidth + tileX + i;
						if (index >= 0 && index < this.layer1Dirty.length) {
							this.layer2Dirty[index] = (this.layer1Dirty[index] = true);
						}
					}
				}
			}
		}
	}

    private void updateCamera() {
        int previousCameraX = this.cameraX;
        int previousCameraY = this.cameraY;
        this.cameraMoved=false;
        int followedUnit;
        if ((followedUnit = this.getDataValue(37)) != 0) {
            this.unitX[0] = this.unitX[followedUnit];
            this.unitY[0] = this.unitY[followedUnit];
            this.unitWidths[0] = this.unitWidths[followedUnit];
            this.unitHeights[0] = this.unitHeights[followedUnit];
        }
        if (this.recentreCamera) {
            this.recentreCamera = false;
            this.needsRedraw = true;
            if (this.unitX[0] <= 112) {
                this.cameraX = 0;
            }
            else if (this.unitX[0] >= (this.mapWidth << 4) - 128) {
                this.cameraX = (this.mapWidth << 4) - 240;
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
                    // Returning here leaves cameraMoved false.
                    return;
                }
                this.cameraY = (this.mapHeight << 4) - 320 + 0;
            }
        }
        else {
            if (this.unitX[0] - this.cameraX < 16) {
                this.cameraX-=176;
            }
            else if (this.unitX[0] + this.unitWidths[0] + 16 - this.cameraX >= 240) {
                this.cameraX+=176;
            }
            if (this.cameraX + 240 > this.mapWidth << 4) {
                this.cameraX = (this.mapWidth << 4) - 240;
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
            // cameraMoved reports that a flip moved the camera this frame.
            if (previousCameraX != this.cameraX || previousCameraY != this.cameraY) {
                this.cameraMoved=true;
            }
        }
    }

    private final void setAnimFrame(final int unit, final int frame) {
        this.unitAttributes[7][unit] = frame;
        this.unitAttributes[1][unit] = this.animSequences[unit][frame];
    }

    private void setUnitAnim(final int unit, final int animation) {
        this.unitAttributes[10][unit] = (byte)animation;
        this.setAnimSequence(unit, this.spriteFrames[animation][this.unitDirs[unit] - 1]);
    }

    private final void setAnimSequence(int unit, final int[] animSequence) {
        if (this.animSequences[unit] != animSequence) {
            this.animSequences[unit] = animSequence;
            this.setAnimFrame(unit, 0);
        }
    }

    private final void updateUnitAi(final int unit) {
        final int negativeStep = -4;
        final int positiveStep = 4;
        final int[] steps = { 0, 0, 0, negativeStep, positiveStep, negativeStep, positiveStep, 0, 0 };
        final byte tileType;
        // unitAttributes[9] keeps the last positive tile type under the unit, and canMove uses it for
        // passability.
        if ((tileType = this.getTileType(this.unitX[unit], this.unitY[unit] - 1)) > 0) {
            this.unitAttributes[9][unit] = tileType;
        }
        if (this.unitAttributes[6][unit] <= 0) {
            if (unit == 1 && this.getDataValue(42) == 0) {
                switch (this.heldAction) {
                    case 1: case 2: case 3: case 4: {
                        if (this.unitDirs[unit] != this.heldAction) {
                            this.unitDirs[unit] = (byte)this.heldAction;
                        }
                        if (this.canMove(unit, this.heldAction)) {
                            if (this.alignOffsetX != 0 || this.alignOffsetY != 0) {
                                this.pushAction(unit, 1, 7, this.unitX[unit] + this.alignOffsetX >> 4, this.unitY[unit] + this.alignOffsetY >> 4);
                            }
                            this.pushAction(unit, 1, 3, steps[this.heldAction], steps[this.heldAction + 4]);
                            break;
                        }
                        this.setUnitAnim(unit, 0);
                        break;
                    }
                    default:
                        this.setUnitAnim(unit, 0);
                        break;
                }
                int facedUnit;
                // Only units above 1 can be talked to, so the camera unit and the player are never
                // targets. A value of 0 in unitAttributes[4] means nothing runs.
                if (this.command == 5 && (facedUnit = this.findCollidingUnit(1, this.unitDirs[1])) > 1) {
                    final int scriptAddress = this.unitAttributes[4][facedUnit];
                    if (scriptAddress > 0) {
                        if ((this.unitAttributes[0][facedUnit] & 0x1) != 0x0) {
                            // Turn the other unit to face the player.
                            final byte[] oppositeDirections = new byte[] { 0, 2, 1, 4, 3 };
                            final byte oppositeDirection = oppositeDirections[this.unitDirs[unit]];
                            if (this.unitDirs[unit] != oppositeDirection) {
                                this.unitDirs[facedUnit] = oppositeDirection;
                            }
                        }
                        this.setUnitAnim(facedUnit, 0);
                        this.pushFrame(scriptAddress, 1, 0, this.scriptPc);
                    }
                }
            }
            else {
                final byte direction = this.unitDirs[unit];
                int n6;
                if ((n6 = this.unitAttributes[0][unit] & 0x7E) != 2) {
                    if (n6 == 6) {
                        this.setUnitAnim(unit, 2);
                        if ((this.frameTick & 1) != 0x0) {
                            this.advanceFrame(unit);
                            return;
                        }
                        return;
                    }
                }
                else {
                    n6 = this.random.nextInt();
                    if ((n6 & 0xF) < 4) {
                        this.pushAction(unit, (n6 & 0x1F0) >> 4, 5, 0, 0);
                        return;
                    }
                    if ((n6 & 0xF) <= 2) {
                        this.pushAction(unit, 1, 1, ((n6 & 0x300) >> 8) + 1, 0);
                        return;
                    }
                    if (this.canMove(unit, direction)) {
                        this.pushAction(unit, 1, 3, steps[direction], steps[direction + 4]);
                        return;
                    }
                    if ((n6 & 0xF000) >> 12 >= 8) {
                        this.setUnitAnim(unit, 0);
                        return;
                    }
                    this.pushAction(unit, 1, 1, ((n6 & 0x300) >> 8) + 1, 0);
                    return;
                }
                if (n6 == 4 && (this.frameTick & 1) != 0x0) {
                    this.advanceFrame(unit);
                }
            }
        }
    }

    private final void runAction(final int unit) {
        final int[] queue = this.actionQueues[unit];
        if (this.unitAttributes[6][unit] > 0) {
            this.advanceFrame(unit);
            final int action = queue[this.unitAttributes[5][unit] + 1];
            switch (action) {
                case 1: {
                    this.unitDirs[unit] = (byte)queue[this.unitAttributes[5][unit] + 2];
                    this.setUnitAnim(unit, this.unitAttributes[10][unit]);
                    break;
                }
                case 2: {
                    this.setUnitAnim(unit, 0);
                    break;
                }
                case 3: {
                    this.setUnitAnim(unit, 1);
                    this.unitX[unit] += queue[this.unitAttributes[5][unit] + 2];
                    this.unitY[unit] += queue[this.unitAttributes[5][unit] + 3];
                    if (unit == 1) {
                        this.playerMoved = true;
                        break;
                    }
                    break;
                }
                case 5: {
                    this.setUnitAnim(unit, 0);
                    break;
                }
                case 6: {
                    this.unitAttributes[8][unit] = queue[this.unitAttributes[5][unit] + 2];
                    break;
                }
                case 7: {
                    this.unitX[unit] = (queue[this.unitAttributes[5][unit] + 2] & 0xFF) * 16;
                    this.unitY[unit] = (queue[this.unitAttributes[5][unit] + 3] & 0xFF) * 16;
                    break;
                }
                case 8: {
                    this.labelSteps[unit] = 0;
                    this.unitLabels[unit] = (short)(-queue[this.unitAttributes[5][unit] + 2]);
                    break;
                }
            }
            final int head = this.unitAttributes[5][unit];
            --queue[head];
            if (queue[head] <= 0) {
                this.popAction(unit);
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
            while (this.running) {
                final long frameStartTime = System.currentTimeMillis();
                // frameTick counts frames; its low bits pace animation and ambient sound.
                ++this.frameTick;
                if (this.state == 54) {
                    Thread.yield();
                    continue;
                }
                if ((this.state == 3 || this.state == 28) && (this.frameTick & 0xF) == 0x0 && this.nextRandomByte() < 15) {
                    playMusic(this.bgmId, 1, 5);
                }
				this.drawScreen();
                this.flushGraphics();
                if (this.gameVars[57] >= 0) {
                    this.loadStage(this.gameVars[57]);
                    this.bgmId = ((this.overlayResources[this.gameVars[57] - 1][0] == -1) ? (byte) 0 : (byte) 3);
                    playMusic(this.bgmId, 1, 5);
                    this.gameVars[57] = -1;
                    this.recentreCamera = true;
                }
				else while ((System.currentTimeMillis()) - frameStartTime < 60) {
					Thread.yield();
				}
			}
            stopSound(GameSession.currentTrack);
            MIDletApp.quit();
        }
        catch (Exception ex) {
            this.statusText = "iGameState: " + this.state + " " + ex.toString();
            this.state = 12345;
            this.paint(this.graphics);
            this.flushGraphics();
        }
    }

    private final void saveMaskRecord(int offset) {
        RecordStore recordStore = null;
        boolean isNewStore = false;
        try {
            try {
                recordStore = RecordStore.openRecordStore("s_mask", false);
            }
            catch (RecordStoreNotFoundException ex) {
                recordStore = RecordStore.openRecordStore("s_mask", true);
                isNewStore = true;
            }
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeInt(this.gameVars[5]);
            dataOutputStream.writeShort(this.getDataValue(32));
            dataOutputStream.writeByte(this.getDataValue(10));
            dataOutputStream.writeShort(this.unitX[1]);
            dataOutputStream.writeShort(this.unitY[1]);
            // dataTable[n] holds the number of ranges, followed by (start, length) pairs. With n
            // = 10 and dataTable[10] = 2, the pairs are read from 11-12 and 13-14. The
            // pre-increment leaves n on the first pair.
            final char blockCount = this.dataTable[++offset - 1];
            for (int i = 0; i < blockCount; ++i) {
                final char blockStart = this.dataTable[offset];
                final char blockLength = this.dataTable[offset + 1];
                for (int j = 0; j < blockLength; ++j) {
                    dataOutputStream.writeShort(this.dataTable[blockStart + j]);
                }
                offset += 2;
            }
            dataOutputStream.writeShort(this.getDataValue(52));
            if (isNewStore) {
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
            if (recordStore != null) try {
                recordStore.closeRecordStore();
            } catch (Exception ignored) {
            }
        }
    }

    private final void setDrawColor(final int color) {
        this.graphics.setColor(color);
    }

    private final void setRecordChar(final int index, final int value) {
        this.dataTable[this.gameVars[65] + index] = (char)value;
    }

    private void setRecordEntry(final int row, final int column, final int value) {
        this.dataTable[this.getDataValue(8) + row * 17 + column] = (char)value;
    }

    private void setRecordField(final int index, final int value) {
        this.dataTable[this.getDataValue(17) + index] = (char)value;
    }

    private void setRecordSlot(final int row, final int column, final int value) {
        this.dataTable[this.readShort(row, 11) + column + 1] = (char)value;
    }

    public final void showNotify() {
        if (GameSession.initialized) {
            playMusic(GameSession.currentTrack, 1, 5);
        }
    }

    private int readRecordShort(final int row, final int column) {
        return (short)this.dataTable[this.getDataValue(25) + row * 6 + column];
    }

    private static boolean stopSound(final byte track) {
        GameSession.initialized = false;
        if (GameSession.musicPlayers[track] != null && GameSession.musicPlayers[track].getState() == 400) {
            try {
                GameSession.initialized = true;
                GameSession.musicPlayers[track].stop();
                GameSession.musicPlayers[track].setMediaTime(0L);
            }
            catch (Exception ex) {}
        }
        return GameSession.initialized;
    }

    // Draws the visible text lines; "\b<digit>" and "\\b<digit>" switch the colour.
    private void drawText(final int firstLine, final int x, final int y, final boolean showGauge) {
        int cy = y + (this.gameVars[55] - this.gameVars[51] * 20 >> 1);
        final int cx = x + ((this.gameVars[54] == 0) ? 0 : (this.gameVars[53] - this.gameVars[54] >> 1));
        boolean headerPending = true;
        for (int i = 0; i < this.gameVars[51] && firstLine + i < this.gameVars[56]; ++i) {
            final int line = firstLine + i;
            int remaining;
            if ((remaining = this.lineLengths[line]) > 0) {
                int position = this.lineStarts[line];
                while (true) {
                    final char c = this.layoutChars[position];
                    if (c == '\b') {
                        ++position;
                        --remaining;
                        int digit;
                        if ((digit = this.layoutChars[position]) >= '0' && digit <= '9') {
                            digit -= 48;
                        }
                        else {
                            digit = 1;
                        }
                        this.setDrawColor(this.textColors[digit]);
                    }
                    else {
                        if (c != '\\') {
                            if (firstLine == 0 && headerPending && this.gameVars[70] != 0) {
                                headerPending = false;
                                final int color = this.graphics.getColor();
                                this.graphics.setColor(13005350);
                                this.drawTextById(cx, cy, this.gameVars[70]);
                                this.graphics.setColor(color);
                            }
                            else if (remaining > 0) {
                                this.graphics.drawChars(this.layoutChars, position, remaining, cx, cy, 0);
                            }
                            break;
                        }
                        ++position;
                        --remaining;
                        if (this.layoutChars[position] == 'b') {
                            ++position;
                            --remaining;
                            int digit;
                            if ((digit = this.layoutChars[position]) >= '0' && digit <= '9') {
                                digit -= 48;
                            }
                            else {
                                digit = 1;
                            }
                            this.setDrawColor(this.textColors[digit]);
                        }
                    }
                    ++position;
                    --remaining;
                }
            }
            cy += 20;
        }
        if (showGauge) {
            this.drawGauge(x + this.gameVars[53], y, this.gameVars[55], this.gameVars[56], this.gameVars[51], firstLine);
        }
    }

    // Script interpreter (value stack, call frames and command dispatch), text layout and unit stat helpers.
    private void layoutText(int textId, int maxWidth, int maxHeight) {
        if (this.gameVars[52] == textId) {
            return;
        }
        this.gameVars[52] = textId;
        this.gameVars[53] = maxWidth;
        this.gameVars[55] = maxHeight;
        this.gameVars[54] = 0;
        // Lines per page, 20 pixels each
        this.gameVars[51] = maxHeight / 20;
        if (textId < 0) {
            this.layoutChars = this.stringTable;
            // A negative id picks stringTable, starting at stringOffsets[-textId], so -3 uses
            // entry 3. An id of 0 or more is an offset into dataTable.
            textId = this.stringOffsets[-textId];
        } else {
            this.layoutChars = this.dataTable;
        }

        // The first char holds the text length
        int end = this.layoutChars[textId] + textId + 1;
        ++textId;
        this.gameVars[56] = 0;

        for (int line = 0; line < this.gameVars[51]; ++line) {
            this.lineLengths[line] = 0;
        }

        int headerDone = 0;

        while (true) {
            int lineWidth = 0;
            this.lineStarts[this.gameVars[56]] = textId;

            // Skip two-char control codes at the line start
            while (this.layoutChars[textId] == '\b') {
                ++textId;
                ++textId;
            }

            if (this.gameVars[70] != 0 && headerDone == 0) {
                headerDone = 1;
                this.lineLengths[this.gameVars[56]] = (byte)(textId + 1 - this.lineStarts[this.gameVars[56]]);
                ++this.gameVars[56];
                continue;
            }

            while (true) {
                char ch = this.layoutChars[textId];
                int charWidth = 0;
                if (ch == '\n') {
                    this.lineLengths[this.gameVars[56]] = (byte)(textId - this.lineStarts[this.gameVars[56]]);
                    ++this.gameVars[56];
                    ++textId;
                    break;
                }

                if (ch == '\f' || ch == '\r') {
                    this.lineLengths[this.gameVars[56]] = (byte)(textId - this.lineStarts[this.gameVars[56]]);
                    ++this.gameVars[56];
                    break;
                }

                if (ch == '\b') {
                    textId += 2;
                } else {
                    charWidth = this.font.charWidth(ch);
                    lineWidth += charWidth;
                    ++textId;
                }

                if (lineWidth > maxWidth) {
                    this.lineLengths[this.gameVars[56]] = (byte)(textId - this.lineStarts[this.gameVars[56]] - 1);
                    ++this.gameVars[56];
                    --textId;
                    int fittedWidth = lineWidth - charWidth;
                    if (fittedWidth > this.gameVars[54]) {
                        this.gameVars[54] = fittedWidth;
                    }
                    break;
                }

                if (lineWidth == maxWidth) {
                    this.lineLengths[this.gameVars[56]] = (byte)(textId - this.lineStarts[this.gameVars[56]]);
                    ++this.gameVars[56];
                    if (lineWidth > this.gameVars[54]) {
                        this.gameVars[54] = lineWidth;
                    }
                    break;
                }

                if (textId >= end) {
                    if (lineWidth > 0) {
                        this.lineLengths[this.gameVars[56]] = (byte)(textId - this.lineStarts[this.gameVars[56]]);
                        ++this.gameVars[56];
                    }

                    int pageLines = this.getDataValue(41);
                    int filled = this.gameVars[56] % this.gameVars[51];
                    if (filled != 0) {
                        // Pad the last page with empty lines
                        for (; filled < pageLines; ++filled) {
                            this.lineLengths[this.gameVars[56]] = 0;
                            ++this.gameVars[56];
                        }
                        return;
                    }

                    return;
                }
            }
        }
    }

    private void applyEffects(int unitIndex, int record) {
        int effectIndex;
        int effect;
        int effectType;

        for (effectIndex = 0; effectIndex < 4; ++effectIndex) {
            effect = readShort(record, 12 + effectIndex);
            if (effect != 0) {
                effectType = getItemField(effect, 2);

                if ((effectType & 0xF00) == 256) {
                    unitStats[21 + unitIndex] += getItemField(effect, 3);
                    unitStats[63 + unitIndex] = effectType & 15;
                } else if ((effectType & 0xF00) == 768) {
                    unitStats[28 + unitIndex] += getItemField(effect, 3);
                    unitStats[70 + unitIndex] = effectType & 15;
                } else if ((effectType & 15) == 8) {
                    showEnemyStatus = true;
                } else {
                    int statIndex = unitIndex + (effectType & 15) * 7;
                    unitStats[statIndex] += unitStats[statIndex] * (byte) getItemField(effect, 3) >> 7;
                }
            }
        }

        for (effectIndex = 0; effectIndex < 4; ++effectIndex) {
            effect = readShort(record, 12 + effectIndex);
            if (effect != 0) {
                effectType = getItemField(effect, 5);

                if ((effectType & 0xF000) == 4096) {
                    int statIndex = unitIndex + ((effectType & 0xF00) >> 8) * 7;
                    int effectValue = effectType & 0xFF;
                    // Bit 7 selects a reduction instead of a boost
                    if ((effectValue & 0x80) != 0) {
                        unitStats[statIndex] -= unitStats[statIndex] * (effectValue & 0x7F) >> 7;
                    } else {
                        unitStats[statIndex] += unitStats[statIndex] * effectValue >> 7;
                    }
                } else {
                    unitStats[140 + unitIndex] |= effectType;
                }
            }
        }

    }

    /**
     * Every block is 7 entries wide, so slot must be 0..6.
     */
    private void loadPartyStats(int slot, int record) {
        unitStats[0 + slot] = record;
        unitStats[21 + slot] = readShort(record, 5);
        unitStats[28 + slot] = readShort(record, 6) >> 1;
        unitStats[35 + slot] = readShort(record, 7);
        unitStats[42 + slot] = readShort(record, 7) >> 1;
        unitStats[49 + slot] = readShort(record, 6);
        unitStats[56 + slot] = 0;
        unitStats[126 + slot] = readShort(record, 3);
        unitStats[133 + slot] = readShort(record, 4);
        unitStats[7 + slot] = readShort(record, 0);
        unitStats[14 + slot] = readShort(record, 1);
        unitStats[154 + slot] = readShort(record, 9) << 16 | readShort(record, 10) & 0xFFFF;
        unitStats[147 + slot] = findLevel(unitStats[154 + slot]);
        int flags = readShort(record, 8);
        unitStats[161 + slot] = flags & 0xFF & 0xF0;
        unitStats[168 + slot] = unitStats[161 + slot];
        unitStats[91 + slot] = -(readShort(record, 16) & 0xFF);
        unitStats[175 + slot] = 0;
        unitStats[98 + slot] = extractSecondByte(readShort(record, 16)) & 15;
        applyEffects(slot, record);
    }

    private void addMoney(int amount) {
        gameVars[5] += amount;
        if (gameVars[5] > 9999999) {
            gameVars[5] = 9999999;
        } else {
            if (gameVars[5] < 0) {
                gameVars[5] = 0;
            }
        }

    }

    // Each call frame holds four ints: flags, stack top, return address and argument count
    private final void pushFrame(int address, int flags, int argc, int returnAddress) {
        if (address != 0) {
            if (flags == 1) {
                this.eventsDisabled = true;
            }

            this.framePointer += 4;
            this.callFrames[this.framePointer + 1] = this.stackTop;
            this.callFrames[this.framePointer + 3] = argc;
            this.callFrames[this.framePointer + 2] = returnAddress;
            this.callFrames[this.framePointer + 0] = flags;
            this.argCount = 0;
            this.scriptPc = address;
        }

    }

    // Little-endian 16-bit value from the script code
    private final short readShort(int offset) {
        return (short)(this.scriptCode[offset] & 0xFF | this.scriptCode[offset + 1] << 8 & 0xFF00);
    }

    private final int pop() {
        short value = (short)this.scriptStack[this.stackTop];
        --this.stackTop;
        return value;
    }

    private final void push(short value) {
        ++this.stackTop;
        this.scriptStack[this.stackTop] = value;
    }

    private int popFrame() {
        this.scriptPc = this.callFrames[this.framePointer + 2];
        this.stackTop = this.callFrames[this.framePointer + 1] - this.callFrames[this.framePointer + 3];
        int flags = this.callFrames[this.framePointer + 0];
        this.framePointer -= 4;
        return flags;
    }

    private boolean runScript() {
        int value = 0;

        while (true) {
            byte opcode = this.scriptCode[this.scriptPc];
            switch (opcode) {
                case 1:
                    value = this.pop();
                    this.scriptStack[this.stackTop] += value;
                    break;
                case 2:
                    value = this.pop();
                    this.scriptStack[this.stackTop] -= value;
                    break;
                case 3:
                    value = this.pop();
                    this.scriptStack[this.stackTop] *= value;
                    break;
                case 6:
                    value = this.pop();
                    this.scriptStack[this.stackTop] &= value;
                    break;
                case 7:
                    value = this.pop();
                    this.scriptStack[this.stackTop] |= value;
                    break;
                case 8:
                    value = this.pop();
                    this.scriptStack[this.stackTop] ^= value;
                    break;
                case 9:
                    this.scriptStack[this.stackTop] = ~this.scriptStack[this.stackTop];
                    break;
                case 10:
                    this.scriptStack[this.stackTop] = -this.scriptStack[this.stackTop];
                    break;
                case 11: {
                    int shift = this.pop();
                    this.scriptStack[this.stackTop] <<= shift;
                    break;
                }
                case 12: {
                    int shift = this.pop();
                    this.scriptStack[this.stackTop] >>= shift;
                    break;
                }
                case 13: {
                    int shift = this.pop();
                    this.scriptStack[this.stackTop] >>>= shift;
                    break;
                }
                case 14:
                    // Load a frame-local value
                    value = this.callFrames[this.framePointer + 1] + this.pop();
                    this.push((short)this.scriptStack[value]);
                    break;
                case 15:
                    // Store a frame-local value
                    value = this.callFrames[this.framePointer + 1] + this.pop();
                    this.scriptStack[value] = this.pop();
                    break;
                case 17:
                    this.push(this.readShort(this.scriptPc + 1));
                    this.scriptPc += 3;
                    continue;
                case 18:
                    this.push((short)this.dataTable[this.pop()]);
                    break;
                case 19: {
                    int address = this.pop();
                    this.dataTable[address] = (char)this.pop();
                    break;
                }
                case 22:
                    --this.stackTop;
                    break;
                case 23:
                    this.push((short)this.scriptStack[this.stackTop]);
                    break;
                case 24:
                    ++this.scriptPc;
                    return false;
                case 25:
                    ++this.scriptPc;
                    if (this.runCommand(this.scriptCode[this.scriptPc] & 0xFF)) {
                        ++this.scriptPc;
                        return this.suspendResult;
                    }
                    break;
                case 26:
                case 28: {
                    // Return, with a value for opcode 26
                    if (opcode == 26) {
                        value = this.pop();
                    }

                    int frameFlags = this.popFrame();
                    if (opcode == 26) {
                        this.push((short)value);
                    }

                    if ((frameFlags & 1) != 0) {
                        this.eventsDisabled = false;
                        return false;
                    }
                    continue;
                }
                case 27:
                    value = 0;
                    this.pushFrame(this.readShort(this.scriptPc + 1), 0, this.argCount, this.scriptPc + 3);
                    continue;
                case 30:
                    this.pushFrame(this.pop(), 0, this.argCount, this.scriptPc + 1);
                    continue;
                case 31:
                    this.scriptPc += this.readShort(this.scriptPc + 1);
                    continue;
                case 32:
                    if (this.pop() != 0) {
                        this.scriptPc += this.readShort(this.scriptPc + 1);
                        continue;
                    }
                    this.scriptPc += 3;
                    continue;
                case 33:
                    if (this.pop() == 0) {
                        this.scriptPc += this.readShort(this.scriptPc + 1);
                        continue;
                    }
                    this.scriptPc += 3;
                    continue;
                case 34:
                    if (this.pop() > 0) {
                        this.scriptPc += this.readShort(this.scriptPc + 1);
                        continue;
                    }
                    this.scriptPc += 3;
                    continue;
                case 35:
                    if (this.pop() >= 0) {
                        this.scriptPc += this.readShort(this.scriptPc + 1);
                        continue;
                    }
                    this.scriptPc += 3;
                    continue;
                case 36:
                    if (this.pop() < 0) {
                        this.scriptPc += this.readShort(this.scriptPc + 1);
                        continue;
                    }
                    this.scriptPc += 3;
                    continue;
                case 37:
                    if (this.pop() <= 0) {
                        this.scriptPc += this.readShort(this.scriptPc + 1);
                        continue;
                    }
                    this.scriptPc += 3;
                    continue;
                case 38: {
                    // Jump table: entry count followed by 16-bit offsets
                    int count = this.scriptCode[this.scriptPc + 1] & 0xFF;
                    int index = this.pop();
                    if (index >= 0 && index < count) {
                        this.scriptPc += this.readShort(this.scriptPc + (1 + index << 1));
                        continue;
                    }
                    // An index outside 0..count-1 takes no entry and moves scriptPc on by 2 +
                    // 2*count, past the opcode, the count byte and the table.
                    this.scriptPc += 2 + (count << 1);
                    continue;
                }
                case 41:
                    this.argCount = this.pop();
                    break;
                case 42:
                    this.stackTop += this.pop();
                    break;
                default:
                    // Small constants are packed into the opcode itself
                    if (opcode < -96) {
                        this.push((short)(112 + opcode));
                        break;
                    }
                    if (opcode < 0) {
                        this.push((short)((-1 - opcode << 8 | this.scriptCode[this.scriptPc + 1] & 0xFF) + 16));
                        this.scriptPc += 2;
                        continue;
                    }
                    if (this.runCommand(127 - opcode)) {
                        ++this.scriptPc;
                        return this.suspendResult;
                    }
                    break;
            }
            ++this.scriptPc;
        }
    }

    // Returns true when the script has to pause
    private final boolean runCommand(int commandId) {
        switch (commandId) {
            case 0: {
                int remaining = this.pop();
                if (this.gameVars[67] == 0) {
                    this.gameVars[67] = this.getDataValue(42) != 0 ? 10 : 20;
                    this.setRecordChar(42, 1);
                }

                if (remaining <= 0) {
                    this.setRecordChar(42, 0);
                    this.gameVars[67] = 0;
                    break;
                }

                // Repeat this command with the counter decremented
                this.push((short)(remaining - 1));
                --this.scriptPc;
                return true;
            }
            case 1: {
                this.pop();
                break;
            }
            case 2:
                if (this.command == 6) {
                    this.menuCursors[3][0] = 0;
                    this.pushState(STATE_MENU);
                    break;
                }
                if (this.command == 8) {
                    for (int i = 0; i < this.getDataValue(10); ++i) {
                        this.loadPartyStats(i, this.getPartyMember(i));
                    }

                    this.gameVars[60] = 0;
                    this.pushState(57);
                }
                break;
            case 3:
                this.unitCount = 1;
                break;
            case 4:
                this.loadUnits(this.pop());
                break;
            case 5:
                this.gameVars[45] = this.pop();
                this.gameVars[46] = 0;
                this.pushState(STATE_DIALOGUE);
                return true;
            case 6:
                this.gameVars[35] = this.pop();
                this.pushState(32);
                return true;
            case 7:
                this.gameVars[65] = this.pop();
                break;
            case 8: {
                int target = this.pop();
                int param = this.pop();
                this.pushAction(extractSecondByte(target), target & 0xFF, 3, (byte)(param & 0xFF), (byte)extractSecondByte(param));
                break;
            }
            case 9: {
                int target = this.pop();
                int param = this.pop();
                this.pushAction(target, 1, 7, (byte)(param & 0xFF), (byte)extractSecondByte(param));
                break;
            }
            case 10: {
                int target = this.pop();
                this.pushAction(extractSecondByte(target), 1, 6, target & 0xFF, 0);
                break;
            }
            case 11: {
                int target = this.pop();
                this.pushAction(extractSecondByte(target), 1, 8, target & 0xFF, target & 0xFF);
                break;
            }
            case 12: {
                int target = this.pop();
                this.pushAction(extractSecondByte(target), 1, 1, target & 0xFF, 0);
                break;
            }
            case 13: {
                int flag = this.pop();
                this.push((short)(this.isFlagSet(this.getDataValue(36), flag) ? 1 : 0));
                break;
            }
            case 14: {
                // Set or clear a bit in the flag area
                int flag = this.pop();
                int set = this.pop();
                int address = this.getDataValue(36) + (flag >> 4);
                int bit = flag & 15;
                if (set != 0) {
                    this.dataTable[address] |= 1 << bit;
                    break;
                }
                this.dataTable[address] &= ~(1 << bit);
                break;
            }
            case 15:
                if (this.consumeItem(this.pop(), this.pop(), false)) {
                    this.push((short)1);
                    break;
                }
                this.push((short)0);
                break;
            case 16:
                this.addItem(this.pop(), this.pop());
                break;
            case 17:
                this.pushState(38);
                return true;
            case 18:
                this.gameVars[57] = this.pop();
                return true;
            case 19:
                this.gameVars[34] = 4;
                this.setRecordChar(20, 1);
                this.pushState(34);
                return true;
            case 20:
                this.gameVars[34] = 4;
                this.setRecordChar(20, 0);
                this.pushState(35);
                return true;
            case 21: {
                this.gameVars[2] = 0;
                int offset = this.pop();
                this.gameVars[1] = offset;
                char count = this.dataTable[offset++];
                this.choices = new int[count];
                int i = 0;
                while (i < count) {
                    this.choices[i] = this.getItemCount(this.dataTable[offset]);
                    ++i;
                    ++offset;
                }
                this.pushState(44);
                return true;
            }
            case 22: {
                // Append a member to the party list
                int member = this.pop();
                int size = this.getDataValue(10);
                this.dataTable[this.getDataValue(11) + size] = (char)member;
                this.setRecordChar(10, size + 1);
                break;
            }
            case 23: {
                // Remove a member from the party list
                int member = this.pop();
                int size = this.getDataValue(10);
                for (int i = 0; i < size; ++i) {
                    if (this.getPartyMember(i) == member) {
                        for (int j = i; j < size - 1; ++j) {
                            this.dataTable[this.getDataValue(11) + j] = this.dataTable[this.getDataValue(11) + j + 1];
                        }
                    }
                }
                this.setRecordChar(10, size - 1);
                break;
            }
            case 24:
                this.expOverride = this.pop();
                this.push(this.bgmId);
                // The phase pushed just above is popped straight back, so initBattle receives
                // bgmId as a 16-bit value.
                this.initBattle(this.pop());
                return true;
            case 25: {
                // Random encounter roll
                short table = (short)this.dataTable[this.getDataValue(31) + (this.getDataValue(32) - 1) * 5 + 2];
                int spawnBase = this.getDataValue(33);
                // Bit 0 of unitAttributes[7][1] suppresses encounters, and 0 is pushed.
                if (table != 0 && (this.unitAttributes[7][1] & 1) == 0) {
                    char header = this.dataTable[table];
                    int roll = this.nextRandomByte();
                    if (this.gameVars[58] > 0) {
                        --this.gameVars[58];
                    }

                    // An encounter needs the cooldown gameVars[58] at zero, playerMoved set and the
                    // roll below the header's low byte. The cooldown still counts down on rolls
                    // that miss.
                    if (this.gameVars[58] <= 0 && this.playerMoved && roll < (header & 0xFF)) {
                        for (int i = 0; i < 3; ++i) {
                            this.dataTable[spawnBase + i] = '\0';
                        }

                        int count = (this.random.nextInt() & 3) + 1;
                        if (count > 3) {
                            count = 3;
                        }

                        for (int i = 0; i < count; ++i) {
                            int pick = this.nextRandomByte();
                            for (int j = 1; j <= extractSecondByte(header); ++j) {
                                char entry = this.dataTable[table + j];
                                if (pick <= extractSecondByte(entry)) {
                                    this.dataTable[spawnBase + i] = (char)(entry & 0xFF);
                                    break;
                                }
                            }
                        }

                        this.push((short)1);
                        break;
                    }
                }

                this.push((short)0);
                break;
            }
            case 26:
                this.gameVars[23] = this.pop();
                this.gameVars[22] = 0;
                this.helpTitle = this.getText(this.pop());
                this.pushState(29);
                return true;
            case 27:
                this.gameVars[68] = 36;
                break;
            case 28:
                this.pushState(55);
                return true;
            case 29: {
                int range = this.pop();
                this.push((short)(this.nextRandomByte() % range));
                break;
            }
            case 30: {
                this.pop();
                break;
            }
            case 31: {
                int packed = this.pop();
                this.gameVars[47] = extractSecondByte(packed);
                this.gameVars[48] = (packed & 0xFF) >> 3;
                this.gameVars[69] = packed & 7;
                this.gameVars[70] = this.pop();
                break;
            }
            case 32:
                if (this.consumeItem(this.pop(), this.pop(), true)) {
                    this.push((short)1);
                    break;
                }
                this.push((short)0);
                break;
            default:
                break;
        }

        return false;
    }

    private final void processTurn() {
        gameVars[11] = -1;
        gameVars[28] = -1;
        if (gameVars[10] <= 0) {
            for (int i = 0; i < 6; ++i) {
                if (unitStats[7 + i] > 0) {
                    unitStats[112 + i] += unitStats[49 + i];
                    if (unitStats[112 + i] >= gameVars[9]) {
                        unitStats[112 + i] -= gameVars[9];
                        unitStats[119 + i] = 1;
                        ++gameVars[10];
                    }
                }
            }

            if (gameVars[10] <= 0) {
                return;
            }
        }

        int best = -1;

        for (int i = 0; i < 6; ++i) {
            if (unitStats[119 + i] != 0 && unitStats[7 + i] > 0 && unitStats[112 + i] > best) {
                gameVars[11] = i;
                best = unitStats[112 + i];
            }
        }

        if (gameVars[11] >= 0) {
            --gameVars[10];
            unitStats[119 + gameVars[11]] = 0;
            if (gameVars[11] < 3) {
                gameVars[62] = 0;
                pushState(14);
            } else if ((unitStats[56 + gameVars[11]] & 3) != 0) {
                if ((unitStats[56 + gameVars[11]] & 2) != 0 && nextRandomByte() < 76) {
                    unitStats[56 + gameVars[11]] &= -3;
                    pushState(15);
                }
            } else {
                pushState(15);
            }

            if ((unitStats[56 + gameVars[11]] & 12) != 0) {
                int hp = unitStats[7 + gameVars[11]];
                int damage;
                if ((unitStats[56 + gameVars[11]] & 4) != 0) {
                    if (nextRandomByte() < 76) {
                        return;
                    }

                    damage = unitStats[126 + gameVars[11]] >> 4;
                } else {
                    damage = unitStats[126 + gameVars[11]] >> 3;
                }

                byte height = spriteHeights[-unitStats[91 + gameVars[11]]];
                byte width = spriteWidths[-unitStats[91 + gameVars[11]]];
                int offset = computeOffset(gameVars[11], width, 12);
                queueEffect(gameVars[11], 1, unitStats[77 + gameVars[11]] + offset, unitStats[84 + gameVars[11]] - height, 0, -2, 8, -damage);
                int remaining;
                // Hit points never go below 0. Reaching 0 pops the action state, if one was pushed,
                // and switches to the knockout delay.
                if ((remaining = hp - damage) <= 0) {
                    remaining = 0;
                    if (state == 14 || state == 15)
                        popState();
                    gameVars[14] = setActionDelay(2, gameVars[11]);
                } else {
                    gameVars[14] = setActionDelay(1, gameVars[11]);
                }

                pushState(20);
                unitStats[7 + gameVars[11]] = remaining;
            }
        } else {
            gameVars[10] = 0;
        }

    }

    private int applyAction(int unit, int action, int amount) {
        switch (action & 3840) {
            case 256: {
                int isHp = 0;
                int isPool = 0;
                int statBase;
                switch (action & 15) {
                    case 1:
                        statBase = 7;
                        isHp = 1;
                        isPool = 1;
                        break;
                    case 2:
                        statBase = 14;
                        isPool = 1;
                        break;
                    case 3:
                        statBase = 21;
                        break;
                    case 4:
                        statBase = 28;
                        break;
                    case 5:
                        statBase = 35;
                        break;
                    case 6:
                        statBase = 42;
                        break;
                    case 7:
                        statBase = 49;
                        break;
                    default:
                        return 0;
                }

                if (isPool != 0) {
                    int change;
                    if (isHp != 0) {
                        change = unitStats[126 + unit] * amount >> 8;
                        unitStats[7 + unit] += change;
                        if (unitStats[7 + unit] > unitStats[126 + unit]) {
                            unitStats[7 + unit] = unitStats[126 + unit];
                        } else if (unitStats[7 + unit] <= 0) {
                            unitStats[7 + unit] = 0;
                            return 2;
                        }
                    } else {
                        change = unitStats[133 + unit] * amount >> 8;
                        unitStats[14 + unit] += change;
                        if (unitStats[14 + unit] > unitStats[133 + unit]) {
                            unitStats[14 + unit] = unitStats[133 + unit];
                        } else if (unitStats[14 + unit] < 0) {
                            unitStats[14 + unit] = 0;
                        }
                    }

                    byte height = spriteHeights[-unitStats[91 + unit]];
                    int offset = computeOffset(unit, spriteWidths[-unitStats[91 + unit]], 12);
                    queueEffect(unit, 1, unitStats[77 + unit] + offset, unitStats[84 + unit] - height, 0, -2, 8, change);
                    return 0;
                }

                unitStats[statBase + unit] += unitStats[statBase + unit] * amount >> 8;
                if (unitStats[statBase + unit] <= 0) {
                    unitStats[statBase + unit] = 1;
                }

                unitStats[56 + unit] |= 131072;
                return 1;
            }
            case 512:
                if ((action & 240) + 15 < nextRandomByte()) {
                    return 0;
                }

                unitStats[56 + unit] |= action & 15;
                return 1;
            case 768:
                if ((action & 240) + 15 < nextRandomByte()) {
                    return 0;
                }

                if ((action & 15) == 1) {
                    unitStats[56 + unit] &= -16;
                } else {
                    loadUnitStats(unit);
                }

                return 0;
            case 1024:
                return attackUnit(-(short) amount, action & 15, 255, gameVars[11], unit, true);
            case 1280:
                if (unitStats[7 + unit] == 0) {
                    unitStats[7 + unit] = unitStats[126 + unit] * amount >> 8;
                    unitStats[56 + unit] &= -524289;
                }

                return 0;
            default:
                return 0;
        }
    }

    private final int setActionDelay(int actionType, int slot) {
        if (actionType == 0) {
            return 4;
        } else if (actionType == 1) {
            unitStats[105 + slot] = 6;
            return 6;
        } else if (actionType == 2) {
            unitStats[56 + slot] |= 524288;
            unitStats[105 + slot] = 12;
            if (unitStats[119 + slot] != 0) {
                unitStats[119 + slot] = 0;
                --gameVars[10];
            }

            if (slot >= 3) {
                --gameVars[8];
            }

            return 12;
        } else {
            return 0;
        }
    }

    private String createShortPassword(int score) {
        int masked = score & 0x3fffffff;
        char[] chars = new char[80];
        int seed;
        int key = (seed = random.nextInt() & 0xfffff) ^ 0xe3456;
        byte[] fields = {3, 4, 5, 6, 7};
        writeCode(seed, chars, 0, 4);
        int pos = 4;
        int checksum = seed;
        for (int unit = 0; unit < 4; unit++) {
            for (int field = 0; field < fields.length; field++) {
                int attribute = readShort(unit, fields[field]);
                checksum += attribute << 5;
                writeCode((attribute ^ key) & 0x3ff, chars, pos, 2);
                pos += 2;
            }
            // Attributes 9 and 10 are packed as the high and low 16-bit halves, the same packing that
            // getExpNeeded uses.
            int combined = (readShort(unit, 9) & 0xffff) << 16 | readShort(unit, 10) & 0xffff;
            checksum += combined;
            writeCode(combined ^ key << 4, chars, pos, 6);
            pos += 6;
        }
        int total = checksum + masked;
        writeCode(masked ^ key << 5, chars, pos, 6);
        pos += 6;
        writeCode((total ^ key) & 0xfffff, chars, pos, 4);
        pos += 4;
        writeCode(random.nextInt(), chars, pos, 2);
        return new String(chars);
    }

    public final String createPassword() {
        char[] chars = new char[726];
        try {
            int seed;
            int key = (seed = random.nextInt() & 0xfffff) ^ 0x6543e;
            writeCode(seed, chars, 0, 4);
            int pos = 4;
            int checksum = seed;
            for (int unit = 0; unit < 4; unit++) {
                for (int field = 0; field < 16; field++) {
                    if (field != 11 && field != 2) {
                        int attribute = readShort(unit, field);
                        checksum += attribute << 5;
                        writeCode((attribute ^ key) & 0xffff, chars, pos, 4);
                        pos += 4;
                    }
                }
            }
            for (int index = 0; index < 120; index++) {
                int word = getInventoryEntry(index);
                checksum += word;
                writeCode((word ^ key) & 0xffff, chars, pos, 4);
                pos += 4;
            }
            int total = checksum + gameVars[5];
            writeCode(gameVars[5] ^ key << 5, chars, pos, 6);
            pos += 6;
            int finalTotal = total + getDataValue(52);
            writeCode(getDataValue(52) ^ key << 5, chars, pos, 6);
            pos += 6;
            writeCode((finalTotal ^ key) & 0xfffff, chars, pos, 4);
            pos += 4;
            writeCode(random.nextInt(), chars, pos, 2);
        } catch (Exception e) {
            return null;
        }
        return new String(chars);
    }

    public final boolean loadPassword(String password) {
        try {
            char[] chars = password.toCharArray();
            int seed;
            int key = (seed = readCode(chars, 0, 4)) ^ 0x6543e;
            int pos = 4;
            int checksum = seed;
            for (int unit = 0; unit < 4; unit++) {
                for (int field = 0; field < 16; field++) {
                    if (field != 11 && field != 2) {
                        int attribute = (readCode(chars, pos, 4) ^ key) & 0xffff;
                        setRecordEntry(unit, field, attribute);
                        checksum += attribute << 5;
                        pos += 4;
                    }
                }
                learnSkillsUpToLevel(unit);
            }
            for (int index = 0; index < 120; index++) {
                int word = (readCode(chars, pos, 4) ^ key) & 0xffff;
                setRecordField(index, word);
                checksum += word;
                pos += 4;
            }
            gameVars[5] = (readCode(chars, pos, 6) ^ key << 5) & 0x3fffffff;
            int total = checksum + gameVars[5];
            pos += 6;
            int stored = (readCode(chars, pos, 6) ^ key << 5) & 0x3fffffff;
            setRecordChar(52, stored);
            int finalTotal = total + stored;
            pos += 6;
            if ((readCode(chars, pos, 4) ^ key) != (finalTotal & 0xfffff)) {
                return false;
            }
            dataTable[getDataValue(36)] |= 1;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final boolean loadShortPassword(String password) {
        try {
            char[] chars = password.toCharArray();
            int seed;
            int key = (seed = readCode(chars, 0, 4)) ^ 0xe3456;
            byte[] fields = {3, 4, 5, 6, 7};
            int pos = 4;
            int checksum = seed;
            for (int unit = 0; unit < 4; unit++) {
                for (int field = 0; field < fields.length; field++) {
                    int attribute = (readCode(chars, pos, 2) ^ key) & 0x3ff;
                    checksum += attribute << 5;
                    setRecordEntry(unit, fields[field], attribute);
                    if (fields[field] == 3) {
                        setRecordEntry(unit, 0, attribute);
                    } else if (fields[field] == 4) {
                        setRecordEntry(unit, 1, attribute);
                    }
                    pos += 2;
                }
                int combined = (readCode(chars, pos, 6) ^ key << 4) & 0x3fffffff;
                checksum += combined;
                setRecordEntry(unit, 9, 0xffff & combined >> 16);
                setRecordEntry(unit, 10, combined & 0xffff);
                pos += 6;
                // learnSkillsUpToLevel runs only after all of the unit's fields are set.
                learnSkillsUpToLevel(unit);
            }
            gameVars[5] = (readCode(chars, pos, 6) ^ key << 5) & 0x3fffffff;
            int total = checksum + gameVars[5];
            pos += 6;
            if ((readCode(chars, pos, 4) ^ key) != (total & 0xfffff)) {
                return false;
            }
            dataTable[getDataValue(36)] |= 1;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void delay(int millis) {
        long startTime = System.currentTimeMillis();
        while (System.currentTimeMillis() - startTime < millis) {
            Thread.yield();
        }
    }

    /**
     * Draws a 16x16 tile icon, advancing the animation counters of animated tile groups.
     */
    private final boolean drawMapTile(boolean draw, int tile, int cell, boolean backLayer, int destX, int destY, int transform) {
        // Indices 0 and 128 are empty: nothing is drawn and false is returned. Indices above 128
        // select upperTiles with 128 subtracted.
        if (tile != 0 && tile != 128) {
            boolean shouldDraw = draw;
            Image[] images;
            if (tile > 128) {
                images = this.upperTiles;
                tile -= 128;
            } else {
                images = lowerTiles;
            }

            // Animation applies only to lowerTiles while animatedTiles is set. Each group's counter advances once
            // per tile drawn, not once per frame, so the animation runs faster when more such
            // tiles are on screen.
            if (animatedTiles && images == lowerTiles) {
                if (isAnimatedTile7To9(tile)) {
                    layer2Dirty[cell] = true;
                    shouldDraw = true;
                    ++animTick7To9;
                    if ((animTick7To9 & 3) == 0) {
                        ++animPhase7To9;
                        if (animPhase7To9 >= 3) {
                            animPhase7To9 = 0;
                        }
                    }

                    tile += animPhase7To9;
                    if (tile >= 10) {
                        tile -= 3;
                    }
                } else if (isAnimatedTile10To12(tile)) {
                    layer2Dirty[cell] = true;
                    shouldDraw = true;
                    ++animTick10To12;
                    if ((animTick10To12 & 3) == 0) {
                        ++animPhase10To12;
                        if (animPhase10To12 >= 3) {
                            animPhase10To12 = 0;
                        }
                    }

                    tile += animPhase10To12;
                    if (tile >= 13) {
                        tile -= 3;
                    }
                } else if (isAnimatedTile13To15(tile)) {
                    layer2Dirty[cell] = true;
                    shouldDraw = true;
                    ++animTick13To15;
                    if ((animTick13To15 & 3) == 0) {
                        ++animPhase13To15;
                        if (animPhase13To15 >= 3) {
                            animPhase13To15 = 0;
                        }
                    }

                    tile += animPhase13To15;
                    if (tile >= 16) {
                        tile -= 3;
                    }
                } else if (isAnimatedTile1To2(tile)) {
                    shouldDraw = true;
                    ++animTick1To2;
                    if ((animTick1To2 & 31) == 0) {
                        ++animPhase1To2;
                        if (animPhase1To2 >= 2) {
                            animPhase1To2 = 0;
                        }
                    }

                    tile += animPhase1To2;
                    if (tile >= 3) {
                        tile -= 2;
                    }
                } else if (isAnimatedTile3To4(tile)) {
                    shouldDraw = true;
                    ++animTick3To4;
                    if ((animTick3To4 & 15) == 0) {
                        ++animPhase3To4;
                        if (animPhase3To4 >= 2) {
                            animPhase3To4 = 0;
                        }
                    }

                    tile += animPhase3To4;
                    if (tile >= 5) {
                        tile -= 2;
                    }
                } else if (isAnimatedTile5To6(tile)) {
                    shouldDraw = true;
                    ++animTick5To6;
                    if ((animTick5To6 & 7) == 0) {
                        ++animPhase5To6;
                        if (animPhase5To6 >= 2) {
                            animPhase5To6 = 0;
                        }
                    }

                    tile += animPhase5To6;
                    if (tile >= 7) {
                        tile -= 2;
                    }
                }
            }

            // backLayer picks which dirty flag is reset after drawing. Animated tiles set layer2Dirty
            // so they are redrawn.
            if (shouldDraw) {
                graphics.drawRegion(images[tile], 0, 0, 16, 16, transform, destX, destY, 0);
                if (backLayer) {
                    layer2Dirty[cell] = false;
                } else {
                    layer1Dirty[cell] = false;
                }
            }

            return true;
        }

        return false;
    }

    private final void drawNumbers(int x, int y, int[] values) {
        for (int i = 0; i < values.length; ++i) {
            drawShadowedText(x, y, Integer.toString(values[i]));
            y += 20;
        }

    }

    private final void drawEncodedText(int x, int y, int textIndex) {
        drawShadowedText(x, y, getText(textIndex));
    }

    /**
     * Draws shadowed text right-aligned to x.
     */
    private final void drawShadowedText(int x, int y, String text) {
        if (text != null) {
            int color = graphics.getColor();
            int left = x - font.stringWidth(text);
            graphics.setColor(0);
            graphics.drawString(text, left + 1, y + 1, 0);
            graphics.setColor(color);
            graphics.drawString(text, left, y, 0);
        }

    }

    private final void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    private final void drawColoredText(int x, int y) {
        int base = getDataValue(53);
        int rank = getDataValue(52);
        String encodedText;
        if ((encodedText = getText(dataTable[base + rank])) != null) {
            graphics.setColor(0);
            graphics.drawString(encodedText.substring(3), x + 1, y + 1, 0);
            graphics.setColor(textColors[Integer.parseInt(encodedText.substring(2, 3))]);
            graphics.drawString(encodedText.substring(3), x, y, 0);
        }

    }

    private final void drawTextById(int x, int y, int textId) {
        drawStringAt(getText(textId), x, y);
    }

    private final void drawStringAt(String text, int x, int y) {
        if (text != null) {
            int color = graphics.getColor();
            graphics.setColor(0);
            graphics.drawString(text, x + 1, y + 1, 0);
            graphics.setColor(color);
            graphics.drawString(text, x, y, 0);
        }

    }

    private final void drawTextList(int x, int y, int listOffset) {
        // dataTable[listOffset] holds the count, and the text ids follow it directly.
        for (int i = 0; i < dataTable[listOffset]; ++i) {
            drawTextById(x, y, dataTable[listOffset + i + 1]);
            y += 20;
        }
    }

    /**
     * Covers the screen with a grid of black squares whose size grows with the step.
     */
    private void drawFadePattern(int step) {
        graphics.setClip(0, 0, 240, 320);
        int size = 8 * step / 4;
        int inset = 8 - size >> 1;
        for (int y = 0; y < 320; y += 8) {
            for (int x = 0; x < 240; x += 8) {
                fillRect(x + inset, y + inset, size, size, 0);
            }
        }
    }

    private void drawMenuBar(boolean drawButtons) {
        if (drawButtons) {
            int x = 4;

            for (int i = 0; i < 5; ++i) {
                if (i == gameVars[60]) {
                    setDrawColor(16748544);
                } else {
                    setDrawColor(-1);
                }

                drawTextById(x, 1, dataTable[getDataValue(48) + i + 1]);
                x += 49;
                setDrawColor(10053120);
            }
        }

        drawBorderedBox(0, 0, 240, 21);
    }

    private void drawPartyList(boolean highlight) {
        int y = 26;

        for (int i = 0; i < getDataValue(10); ++i) {
            drawCharacterSprite(getPartyMember(i), 13, y, 44, 50);
            y += 185;
        }

        y = 26;

        for (int i = 0; i < getDataValue(10); ++i) {
            drawStatsPanel(i, 96, y, 0, 0, 0, 0, false);
            if (highlight) {
                int symbolY = i * 185 + 45;
                if (gameVars[50] == 0) {
                    if (i == gameVars[49]) {
                        drawSymbol(2, symbolY);
                    }
                } else {
                    drawSymbol(2, symbolY);
                }
            }

            y += 185;
        }

        drawBorderedBox(0, 20, 240, 283);
    }

    private void queueEffect(int slotIndex, int effectType, int x, int y, int velX, int velY, int lifetime, int value) {
        slotIndex <<= 3;
        if (effectSlots[slotIndex + 0] == 0) {
            effectSlots[slotIndex + 0] = effectType;
            effectSlots[slotIndex + 1] = x;
            effectSlots[slotIndex + 2] = y;
            effectSlots[slotIndex + 3] = velX;
            effectSlots[slotIndex + 4] = velY;
            effectSlots[slotIndex + 5] = lifetime;
            effectSlots[slotIndex + 6] = 0;
            effectSlots[slotIndex + 7] = value;
        }

    }

    private int queueUnitEffect(int effect, int unitSlot) {
        int baseX;
        int offset;
        int baseY;
        if ((effect & 0x8000) != 0) {
            effect &= ~0x8000;
            baseX = 0;
            offset = 0;
            baseY = 0;
        } else {
            baseX = unitStats[77 + unitSlot];
            offset = computeOffset(unitSlot, unitSlot < 3 ? spriteWidths[-unitStats[91 + unitSlot]] : 0, 0);
            baseY = unitStats[84 + unitSlot];
        }

        queueEffect(unitSlot, getPackedValue(effect, 0), baseX + getPackedValue(effect, 2) + offset, baseY + getPackedValue(effect, 3), getPackedValue(effect, 4), getPackedValue(effect, 5), getPackedValue(effect, 1), 0);
        return getPackedValue(effect, 1);
    }

    private int getFrameCount(int effectType) {
        if (effectType <= 1) {
            return effectType;
        }
        return dataTable[dataTable[getDataValue(40) + getPackedValue(effectType, 0)]] & 255;
    }

    private final int getPackedValue(int index, int byteIndex) {
        char packed = dataTable[getDataValue(16) + index * 3 + (byteIndex >> 1)];
        return (byte) ((byteIndex & 1) != 0 ? extractSecondByte(packed) : packed & 255);
    }

    private void queueOverlayEffect(int unit, int x, int y) {
        queueEffect(unit + 3 + 3, getPackedValue(10, 0), x + getPackedValue(10, 2), y + getPackedValue(10, 3), getPackedValue(10, 4), getPackedValue(10, 5), getPackedValue(10, 1), 0);
    }

    private void drawEffects(int startSlot) {
        for (int pass = 0; pass < 2; ++pass) {
            int base = (startSlot + pass * 6) * 8;
            int type;
            if ((type = effectSlots[base + 0]) == 1) {
                drawNumberText(effectSlots[base + 1], effectSlots[base + 2], effectSlots[base + 7]);
            } else if (type != 0) {
                char animBase = dataTable[getDataValue(40) + getPackedValue(type, 0)];
                char frame = dataTable[animBase + 1 + effectSlots[base + 6]];
                byte height = spriteHeights[frame];
                int flip = effectSlots[base + 1] > 120 ? 2 : 0;
                drawTile(-frame, extractSecondByte(dataTable[animBase]), effectSlots[base + 1], effectSlots[base + 2] - height, flip, spritePalettes[1]);
                if (type == 5) {
                    // repeats the frame upwards to the top of the screen
                    int y = effectSlots[base + 2] - height;
                    while (y >= 0) {
                        y -= height;
                        drawTile(-frame, extractSecondByte(dataTable[animBase]), effectSlots[base + 1], y, flip, spritePalettes[1]);
                    }
                }
            }
        }
    }

    private final void clearEffects() {
        for (int i = 0; i < 12; ++i) {
            effectSlots[i * 8 + 0] = 0;
        }

    }

    private void updateEffects() {
        for (int i = 0; i < 12; ++i) {
            int base = i * 8;
            int type;
            if ((type = effectSlots[base + 0]) > 0) {
                effectSlots[base + 1] += effectSlots[base + 3];
                effectSlots[base + 2] += effectSlots[base + 4];
                int frame;
                if ((frame = effectSlots[base + 6] + 1) >= getFrameCount(type)) {
                    frame = 0;
                }

                effectSlots[base + 6] = frame;
                int remaining;
                if ((remaining = effectSlots[base + 5] - 1) < 0) {
                    effectSlots[base + 0] = 0;
                } else {
                    effectSlots[base + 5] = remaining;
                }
            }
        }
    }

    private int getEnemyField(int row, int column) {
        return dataTable[getDataValue(14) + row * 13 + column];
    }

    private final void fillRect(int x, int y, int width, int height, int color) {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }

    private boolean isFlagSet(int baseIndex, int bitIndex) {
        int mask = 1 << (bitIndex & 15);
        return (dataTable[baseIndex + (bitIndex >> 4)] & mask) != 0;
    }

    private static int computeOffset(int unit, int width, int base) {
        int shift = unit < 3 ? width : 0;
        return -shift + base;
    }

    private static int getPaletteTable(int palette) {
        if (palette > 15) {
            return 1;
        }
        return 0;
    }

    private final int getExpNeeded(int offset) {
        int leader = getPartyMember(0);
        // Uses the same packing of attributes 9 and 10 as the short code. The result is the
        // experience still needed for the level offset levels above the current one.
        int exp = readShort(leader, 9) << 16 | readShort(leader, 10) & 0xffff;
        int index = findLevel(exp) + offset;
        return expTable[index] - exp;
    }

    private int getElementModifier(int row, int column) {
        return (byte) dataTable[getDataValue(24) + row * 6 + column];
    }

    private final int getDataValue(int index) {
        return dataTable[gameVars[65] + index];
    }

    /**
     * Rows are 7 chars, read as signed 16-bit values. getElementModifier uses 6-char rows cut to a
     * signed byte, and getEnemyField uses unsigned 13-char rows.
     */
    private int getItemField(int row, int column) {
        return (short) dataTable[getDataValue(9) + row * 7 + column];
    }
	
	/**
	 * expTable[l] is the smallest experience for level l and needs at least 101 entries.
	 * Experience below expTable[2] gives level 1. At or above expTable[100] this still
	 * returns 99.
	 */
	private int findLevel(int exp) {
	    for (int level = 2; level <= MAX_LEVEL; level++) {
	        if (exp < this.expTable[level]) {
	            return level - 1;
	        }
	    }
	    return 99;
	}
	
	private int readShort(int unit, int field) {
	    return (short) this.dataTable[getDataValue(8) + unit * 17 + field];
	}
	
	private int nextRandomByte() {
	    return this.random.nextInt() & 0xFF;
	}
	
	private int getPartyMember(int slot) {
	    return this.dataTable[getDataValue(11) + slot];
	}
	
	private int getInventoryEntry(int index) {
	    return this.dataTable[getDataValue(17) + index];
	}
	
	/**
	 * A zero entry ends the table. The low byte is the item id and the high byte is the count, so
	 * entry 0x0305 with item 5 returns 3. A count of 0 cannot be told apart from not found.
	 */
	private int getItemCount(int itemId) {
	    for (int i = 0; i < 120; i++) {
	        int entry = getInventoryEntry(i);
	        if (entry == 0) {
	            return 0;
	        }
	        if ((entry & 0xFF) == itemId) {
	            return extractSecondByte(entry);
	        }
	    }
	    return 0;
	}
	
	private int getSkillEntry(int unit, int index) {
	    return this.dataTable[readShort(unit, 11) + index + 1];
	}
	
	private static int extractSecondByte(int value) {
	    return (value >> 8) & 0xFF;
	}
	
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
	 * The clip shows one 8x8 cell of cornerImage, and dx picks its column: 0 top-left, 8 top-right,
	 * 16 bottom-right, 24 bottom-left.
	 */
	private final void drawCorner(int cx, int cy, int dx) {
	    this.graphics.setClip(cx, cy, 8, 8);
	    this.graphics.drawImage(this.cornerImage, cx - dx, cy, 0);
	}
	
	private final void drawStatusIcons() {
	    // In state 3 and STATE_DIALOGUE the icons are drawn without the bar behind them.
	    if (this.state != 3 && this.state != STATE_DIALOGUE) {
	        fillRectBox(0, 302, 240, 18, true);
	    }
	    
	    setDrawColor(-1);
	    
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
	    drawTile(-6, 15, x, y, 0, this.uiPalettes[getPaletteTable(15)]);
	}
	
	private final void drawMessage(int id) {
	    String msg = getText(id);
	    if (msg == null) return;
	    
	    this.graphics.setClip(18, 302, 204, 20);
	    // The text moves 4 pixels per frame from x 222. With a 100-pixel text it restarts once
	    // messageScroll reaches 77.
	    int xPos = 222 - (this.messageScroll << 2);
	    drawStringAt(msg, xPos, 302);
	    
	    this.messageScroll++;
	    
	    if (222 - (this.messageScroll << 2) + this.font.stringWidth(msg) < 18) {
	        this.messageScroll = 0;
	    }
	    
	    this.graphics.setClip(0, 0, 240, 320);
	}
	
	private final void drawUnitRows(int unit, int x, int y, int xStart, int yStart, int width, int height, boolean withBorder) {
	    for (int row = 0; row < 4; row++) {
	        if (this.gameVars[33] == row) {
	            drawRowHighlight(xStart, y, width);
	        }
	        
	        int itemId = readShort(unit, 12 + row);
	        
	        setDrawColor(55512);
	        int labelOffset = getDataValue(47) + row;
	        drawTextById(x, y, this.dataTable[labelOffset]);
	        
	        setDrawColor(-1);
	        if (itemId == 0) {
	            drawEncodedText(xStart + width - 2, y, this.dataTable[getDataValue(7)]);
	        } else {
	            drawEncodedText(xStart + width - 2, y, getItemField(itemId, 0));
	        }
	        
	        y += 20;
	    }
	    
	    if (withBorder) {
	        drawBorderedBox(xStart, yStart, width, height);
	    }
	}
	
	private final void drawUnitPanel(int unit, int x, int y, int xStart, int yStart, int width, int height, boolean withBorder) {
	    setDrawColor(55512);
	    drawTextList(x, y, getDataValue(45));
	    
	    setDrawColor(-1);
	    int[] values = new int[] {
	        this.unitStats[21 + this.gameVars[49]],
	        this.unitStats[28 + this.gameVars[49]],
	        readShort(unit, 5),
	        this.unitStats[49 + this.gameVars[49]],
	        readShort(unit, 7),
	    };
	    
	    drawNumbers(xStart + width - 8, y, values);
	    
	    if (withBorder) {
	        drawBorderedBox(xStart, yStart, width, height);
	    }
	}
	
	private final void fillRectBox(int x, int y, int boxWidth, int boxHeight, boolean withBorder) {
	    setDrawColor(736104);
	    this.graphics.fillRect(x, y, boxWidth, boxHeight);
	    
	    if (withBorder) {
	        drawBorderedBox(x, y, boxWidth, boxHeight);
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
	    
	    int palette = 0;
	    switch (unit) {
	        case 0:
	            palette = 0;
	            break;
	        case 1:
	            palette = 3;
	            break;
	        case 2:
	            palette = 4;
	            break;
	    }
	    
	    byte frameHeight = this.spriteHeights[unit + 1 + 57];
	    int finalX = x + (width - this.spriteWidths[unit + 1 + 57] >> 1);
	    int finalY = y + (height - frameHeight >> 1);
	    
	    int paletteTable = getPaletteTable(palette);
	    drawTile(-(unit + 1 + 57), palette, finalX, finalY, 0, this.spritePalettes[paletteTable]);
	    
	    drawBorderedBox(x, y, width, height);
	    this.graphics.setClip(0, 0, 240, 320);
	}
	
	private final void drawStatsPanel(int unit, int x, int y, int xStart, int yStart, int width, int height, boolean withBorder) {
	    drawTextById(x, y, readShort(getPartyMember(unit), 2));
	    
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
	    
	    if (withBorder) {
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
	
	private void drawNumberText(int x, int top, int number) {
	    int palette = 0;
	    
	    if (number < 0) {
	        number = -number;
	        palette = 11;
	    } else if (number > 0) {
	        palette = 10;
	    } else {
	        drawTile(-7, 2, x, top, 0, this.uiPalettes[getPaletteTable(2)]);
	    }
	    
	    byte[] digits = new byte[8];
	    int digitIdx = 0;
	    
	    while (number != 0) {
	        digits[digitIdx] = (byte) (-7 - number % 10);
	        number /= 10;
	        digitIdx++;
	    }
	    
	    digitIdx--;
	    
	    while (digitIdx >= 0) {
	        drawTile(digits[digitIdx], palette, x, top, 0, this.uiPalettes[getPaletteTable(palette)]);
	        x += 6;
	        digitIdx--;
	    }
	}
	
	private void showLoadProgress(int loadProgress) {
	    // loading is true only while this frame is drawn and flushed.
	    this.loading = true;
	    this.loadProgress = loadProgress;
	    
	    drawScreen();
	    flushGraphics();
	    
	    this.loading = false;
	    
	    if (loadProgress == 100) {
	        delay(400);
	    } else {
	        delay(10);
	    }
	}
	
	private final void drawGauge(int x, int y, int height, int total, int visible, int start) {
	    int trackColor = 0xA0A0A0;
	    
	    fillRect(x, y, 2, height, trackColor);
	    
	    if (visible >= total || start < 0 || start >= total) {
	        return;
	    }
	    
	    int thumbStart = y + (start * height / total);
	    int thumbHeight;
	    
	    if (start + visible >= total) {
	        thumbHeight = (total - start) * height / total;
	    } else {
	        thumbHeight = (height * visible) / total;
	    }
	    
	    fillRect(x - 1, thumbStart, 4, thumbHeight, -1);
	}
	
	private void drawRowHighlight(int x, int y, int width) {
	    int bgColor = 16740864;
	    
	    int savedColor = this.graphics.getColor();
	    
	    fillRect(x, y, width + 1, 20, bgColor);
	    drawLine(x, y + 20, x + width, y + 20);
	    
	    setDrawColor(savedColor);
	}
	
	private void drawBackground() {
	    fillRect(0, 0, 240, 320, 0);
	    
	    if (this.splashImage != null) {
	        int x = 240 - this.splashImage.getWidth() >> 1;
	        this.graphics.drawImage(this.splashImage, x, 50, 0);
	    }
	}
	
	/**
	 * With a label, the body overlaps the 21-pixel title strip by one pixel.
	 */
	private void drawLabeledBox(int x, int y, int boxWidth, int boxHeight, String label) {
	    fillRectBox(x, y, boxWidth, boxHeight, false);
	    
	    if (label != null) {
	        setDrawColor(16748544);
	        int labelX = x + (boxWidth - this.font.stringWidth(label) >> 1);
	        drawStringAt(label, labelX, y + 1);
	        
	        drawBorderedBox(x, y, boxWidth, 21);
	        drawBorderedBox(x, y + 21 - 1, boxWidth, boxHeight + 1 - 21);
	    } else {
	        drawBorderedBox(x, y, boxWidth, boxHeight);
	    }
	}

	/**
	 * direction: 0 up, 1 down, 2 left, 3 right. top is the vertical position, and the
	 * triangle fits a 7x7 box.
	 */
	private final void drawArrow(int x, int top, int direction) {
	    byte[][] vertices = {
	        { 3, 0, 0, 3, 6, 3 },
	        { 3, 6, 0, 3, 6, 3 },
	        { 0, 3, 3, 0, 3, 6 },
	        { 6, 3, 3, 0, 3, 6 }
	    };
	    
	    byte[][] step = {
	        { 0, -1 },
	        { 0, 1 },
	        { -1, 0 },
	        { 1, 0 }
	    };
	    
	    if ((this.frameTick & 3) < 2) {
	        x += step[direction][0];
	        top += step[direction][1];
	    }
	    
	    setDrawColor(-1);
	    this.graphics.fillTriangle(
	        x + vertices[direction][0],
	        top + vertices[direction][1],
	        x + vertices[direction][2],
	        top + vertices[direction][3],
	        x + vertices[direction][4],
	        top + vertices[direction][5]
	    );
	}
	
	private final void setSoftKeyIcons(int leftIcon, int rightIcon) {
	    setRecordChar(2, leftIcon);
	    setRecordChar(3, rightIcon);
	}
	
	public final void hideNotify() {
	    this.heldAction = 0;
	    this.command = 0;
	    this.frameTick = 0;
	    
	    if (this.state != 0) {
	        stopSound(currentTrack);
	        
	        // States 0, STATE_MENU and 54 keep their state, and any other state pushes
	        // STATE_MENU.
	        if (this.state != STATE_MENU && this.state != 54) {
	            pushState(STATE_MENU);
	            this.menuCursors[3][0] = 0;
	        }
	    }
	    
	    this.needsRedraw = true;
	}
	
	private final void drawTile(int frame, int palette, int x, int y, int transform, int[] colors) {
	    if (frame == 0) {
	        return;
	    }
	    byte width = frame < 0 ? this.spriteWidths[-frame] : 24;
	    byte height = frame < 0 ? this.spriteHeights[-frame] : 24;
	    
	    if (x < -width || y < -height || x >= 240 || y >= 320) {
	        return;
	    }
	    
	    if (frame < 0) {
	        int frameId = -frame;
	        byte[] data = this.spritePixels;
	        int offset = this.spriteOffsets[frameId];
	        ensureCache();
	        // two cache slots per key; the newer entry goes into the second slot
	        int slot = (frameId + palette & 0x1F) << 1;
	        Image image;
	        if (this.cacheKeysA[slot] == frameId && this.cacheKeysB[slot] == palette) {
	            image = this.cachedImages[slot];
	        } else if (this.cacheKeysA[slot + 1] != frameId || this.cacheKeysB[slot + 1] != palette) {
	            if (this.cacheUsed[slot]) {
	                this.cacheUsed[slot] = false;
	                slot++;
	            }
	            this.cachedImages[slot] = null;
	            System.gc();
	            this.cacheKeysA[slot] = frameId;
	            this.cacheKeysB[slot] = palette;
	            this.cacheUsed[slot] = true;
	            
	            int[] pixels = new int[width * height];
	            int pixel = 0;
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
	    
	    byte[] tileData = this.tilePixels;
	    int offset = frame * 24 * 24 / 2;
	    
	    if (this.effectImages == null) {
	        this.effectImages = new Image[64];
	        this.spriteKeysA = new int[64];
	        this.spriteKeysB = new int[64];
	        this.spriteCacheUsed = new boolean[64];
	    }
	    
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
	    // array. A count of 0 leaves tilePixels null.
	    int dataSize = (stream.read() & 0xFF) * 288;
	    stream.read();
	    
	    if (dataSize > 0) {
	        this.tilePixels = new byte[dataSize + 288];
	        for (int i = 0; i < dataSize; i++) {
	            this.tilePixels[i + 288] = (byte) stream.read();
	        }
	    }
	    
	    showLoadProgress(25);
	    stream.close();
	    showLoadProgress(30);
	    stream = getClass().getResourceAsStream("/e");
	    
	    int imageCount = stream.read() + 1;
	    short lowWord = readShort(stream);
	    short highWord = readShort(stream);
	    int totalSize = (highWord & 0xFFFF) << 16 | lowWord & 0xFFFF;
	    
	    if (totalSize < 0) {
	        totalSize += 65536;
	    }
	    
	    this.spritePixels = new byte[totalSize];
	    this.spriteOffsets = new int[imageCount];
	    this.spriteWidths = new byte[imageCount];
	    this.spriteHeights = new byte[imageCount];
	    this.spriteFlags = new byte[imageCount];
	    
	    int offset = 0;
	    for (int i = 1; i < imageCount; i++) {
	        this.spriteOffsets[i] = offset;
	        this.spriteWidths[i] = (byte) stream.read();
	        this.spriteHeights[i] = (byte) stream.read();
	        this.spriteFlags[i] = (byte) stream.read();
	        
	        for (int j = (this.spriteWidths[i] * this.spriteHeights[i] >> 1) - 1; j >= 0; j--) {
	            this.spritePixels[offset] = (byte) stream.read();
	            offset++;
	        }
	    }
	    
	    stream.close();
	    showLoadProgress(40);
	}
}
