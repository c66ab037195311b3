package game.savedata;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class SrpgCanvas extends FullCanvas implements Runnable {
	private final byte[][] bbBinaryOfMap;
	private final int[][][] bigImageForStageDataListForAllImage;
	boolean active;
	private boolean requireMapRepaintFlags;
	private boolean sportFlag;
	private boolean waitFlag;
	private boolean playerMoved;
	private boolean mapInitializeFlags;
	private boolean mapInitializeTypeFlag;
	private boolean imageMountingFlag;
	private boolean refreshFlag;
	private Image[] images;
	private int[] unitStats;
	Image normalText;
	Image enterText;
	private static boolean initialized;
	private byte currentSound;
	String start;
	private final Font font;
	short[][] imageData05;
	int[][] actedCountForMapItemImage;
	byte[] imageTypeForMapImage;
	short[][] tilesetRectForMapImage;
	int[][] targetUnitRectForMapImage;
	private int[][] actionFlags;
	private int[] playerState;
	private Graphics g;
	public int gameState;
	private int clockCount;
	private int keyDirection;
	private int keyAction;
	private Random rand;
	private static byte bgSoundIndex;
	int cursorToPlayerDistanceX;
	int cursorToPlayerDistanceY;
	int coordinatedOfPlayerX;
	int coordinatedOfPlayerY;
	int speedCounterForMoveAction;
	int moveActionTryCount;
	int selectItem;
	int sx;
	int sy;
	int gameStartState;
	int groundColor;
	private int alignOffsetX;
	private int alignOffsetY;
	private static Player[] sounds;
	private short[][] tilesetRectForBigImage;
	private int bigImageHeightOfOnTile;
	private boolean[] collisionFlags;
	private boolean[] attackFlags;
	private int bigImageWidthOfOnTile;
	private int bdMapScrollOffsetX;
	private int bdMapScrollOffsetY;
	private byte[] bdTypeForBigImage;
	private byte[] unitDirections;
	private short[] bdFrameFotBigImage;
	private byte[] bdFlagForBigImage;
	private int[][] indexForBigImage;
	private int[] bigImageHeight;
	private int[][] dataInfo;
	private int[] bigImageWidth;
	private int[] bigImageX;
	private int[] bigImageY;
	private final int[] itemColor;
	byte[] bytesInfo;
	int[] intsInfo;
	char[] mapIntroductionText;
	private char[] myStageName;
	private int currentEventArg;
	private int[] otherStageDialogMsgStartCharacterOfStageDate;
	private char[] otherStageName;

	/** 检查某角色在当前方向上移动时，是否碰到障碍物或其他角色 */
	private final boolean collisionDetect(int index, int eventType) {
		int adjust = 0;
		int bigImageType = this.actionFlags[9][index];
		boolean result_1 = false;
		boolean result_2 = false;
		if (eventType == 1) { // 上
			// Each direction tests both ends of the edge being entered, just beyond it. adjust
			// keeps the sub-tile offset along that edge, 0 to 15.
			int y_axis = this.bigImageY[index] - 16 - 1;
			result_1 = this.canPass(this.bigImageX[index], y_axis, bigImageType);
			result_2 = this.canPass(this.bigImageX[index] + this.bigImageWidth[index] - 1, y_axis, bigImageType);
			adjust = this.bigImageX[index] & 0xF;
		} else if (eventType == 2) { // 下
			result_1 = this.canPass(this.bigImageX[index], this.bigImageY[index], bigImageType);
			result_2 = this.canPass(this.bigImageX[index] + this.bigImageWidth[index] - 1, this.bigImageY[index], bigImageType);
			adjust = this.bigImageX[index] & 0xF;
		} else if (eventType == 3) { // 左
			int x_axis = this.bigImageX[index] - 1;
			result_1 = this.canPass(x_axis, this.bigImageY[index] - 16, bigImageType);
			result_2 = this.canPass(x_axis, this.bigImageY[index] - 1, bigImageType);
			adjust = (this.bigImageY[index] - 16) & 0xF;
		} else if (eventType == 4) { // 右
			int x_axis = this.bigImageX[index] + this.bigImageWidth[index];
			result_1 = this.canPass(x_axis, this.bigImageY[index] - 16, bigImageType);
			result_2 = this.canPass(x_axis, this.bigImageY[index] - 1, bigImageType);
			adjust = (this.bigImageY[index] - 16) & 0xF;
		}
		if (index != 1) {
			if (!result_1 || !result_2) {
				return false;
			}
		} else {
			// Offsets are reset on every check so a stale alignment is never queued.
			this.alignOffsetX = 0;
			this.alignOffsetY = 0;
			// Player only: when one leading corner is blocked but the unit sits 4, 8 or 12 pixels
			// off the tile grid, it slides onto the grid toward the free side instead of stopping.
			// For example, x 36 (offset 4) moving up with only the left corner free gives
			// alignOffsetX -4 and snaps to 32.
			if (!result_1 || !result_2) {
				// 主角只差半格时自动对齐
				if (((adjust == 4) || (adjust == 8)) && result_1) {
					if ((eventType == 1) || (eventType == 2)) {
						this.alignOffsetX = 0 - adjust;
					} else {
						this.alignOffsetY = 0 - adjust;
					}
				} else if (((adjust == 8) || (adjust == 12)) && result_2) {
					if ((eventType == 1) || (eventType == 2)) {
						this.alignOffsetX = 16 - adjust;
					} else {
						this.alignOffsetY = 16 - adjust;
					}
				} else {
					return false;
				}
			}
		}
		// Even on passable terrain, the move succeeds only when actionGenerate returns 0 for this
		// direction.
		if (this.actionGenerate(index, eventType) == 0) {
			return true;
		} else {
			return false;
		}
	}

	/** 画角色 */
	private final void paint(int index) {
		// Units with [8] at 0 (set by command 6) are not drawn.
		if (this.actionFlags[8][index] == 0) {
			return;
		}
		int frameNumber = this.actionFlags[1][index];
		byte iItemNumber = this.bdTypeForBigImage[index];
		int actionCount = this.actedCountForMapItemImage[iItemNumber][frameNumber];
		int actionCommand = this.actionFlags[2][index];
		int screenX = this.bigImageX[index] - this.bdMapScrollOffsetX;
		int screenY = this.bigImageY[index] - this.bdMapScrollOffsetY;

		// draw character
		this.draw1616
				(this.imageData05[iItemNumber][frameNumber]
						& 0x3FF, (actionCommand & 0xF) << 4, screenX, screenY
						- 24, actionCount, 256, this.tilesetRectForBigImage[getTilesetIndex(actionCommand)]);

		// draw the extra part
		switch (this.imageTypeForMapImage[iItemNumber]) {
			// Type 2 stacks a part 48 pixels above the foot and draws the unit there, returning
			// before the default position. Type 3 puts the part 24 pixels to the right.
			case 2 : {
				int partCount = this.targetUnitRectForMapImage[iItemNumber][frameNumber];
				this.draw1616
						(this.tilesetRectForMapImage[iItemNumber][frameNumber]
								& 0x3FF, (actionCommand & 0xF) << 4, screenX, screenY
								- 48, partCount, 256, this.tilesetRectForBigImage[getTilesetIndex(actionCommand)]);
				this.drawUnit(index, screenX, screenY - 48);
				return;
			}
			case 3 : {
				int partCount = this.targetUnitRectForMapImage[iItemNumber][frameNumber];
				this.draw1616
						(this.tilesetRectForMapImage[iItemNumber][frameNumber]
								& 0x3FF, (actionCommand & 0xF) << 4, screenX
								+ 24, screenY - 24, partCount, 256, this.tilesetRectForBigImage[getTilesetIndex(actionCommand)]);
				break;
			}
			default :
				break;
		}
		this.drawUnit(index, screenX, screenY - 24);
	}

	/** 从队列中移除当前动作 */
	private final void removalActionSequence(int index) {
		if (this.actionFlags[6][index] > 0) {
			this.actionFlags[6][index]--; // [6][index] 队列中有几个动作
			// Moving the head one slot, wrapping at 16, discards the finished command. An empty
			// queue is left as is.
			this.actionFlags[5][index] += 4; // [5][index] 当前动作在队列中的指针
			if (this.actionFlags[5][index] >= 16) {
				this.actionFlags[5][index] -= 16;
			}
		}
	}

	/** 将行为数字加入队列 */
	private final void additionToActionSequence(int index, int action, int x, int y, int flag) {
		int actionCommandCount = this.actionFlags[6][index];
		int[] commandList = this.dataInfo[index];

		// A fifth command is dropped without notice.
		if (actionCommandCount >= 4) {
			return;
		}
		int i;
		// Each unit owns a 16-int ring of four 4-int slots: remaining ticks, command, two
		// arguments. The free slot lies count*4 past the head. Head is at most 12 and count at
		// most 3, so one wrap of 16 suffices: head 12 with count 2 gives 20, stored at 4.
		if ((i = this.actionFlags[5][index] + (actionCommandCount << 2)) >= 16) {
			i -= 16;
		}
		commandList[i] = action;
		commandList[i + 1] = x;
		commandList[i + 2] = y;
		commandList[i + 3] = flag;
		this.actionFlags[6][index] = (actionCommandCount + 1);
	}

	/** 标记人物位置 */
	private final void markActorLocation(int dataIndex) {
		int bigImageX = this.bigImageX[dataIndex];
		int bigImageY = this.bigImageY[dataIndex];

		int screenX = bigImageX - this.bdMapScrollOffsetX;
		int screenY = bigImageY - this.bdMapScrollOffsetY;
		// Units wholly outside the 176 by 208 view are not marked.
		if ((screenX + this.bigImageWidth[dataIndex] < 0)
				|| (screenX >= 176)) {
			return;
		}else if ((screenY <= 0)
				|| (screenY - this.bigImageHeight[dataIndex] > 208)) {
			return;
		}
		int nTileXOfBigImageOfBottom = 0;
		int nTileYOfBigImageOfBottom = 0;
		switch (this.unitDirections[dataIndex]) {
			case 1 :
				nTileYOfBigImageOfBottom = 16;
				break;
			case 4 :
				nTileXOfBigImageOfBottom = -16;
				break;
			default :
				break;
		}
		bigImageX = bigImageX + nTileXOfBigImageOfBottom + 1;
		bigImageY = bigImageY + nTileYOfBigImageOfBottom - 1;
		// Marks a block 3 tiles wide and 4 tall whose bottom row is the foot tile. Direction 1
		// shifts it one tile down and direction 4 one tile left; the 1-pixel nudges keep positions
		// on a tile edge inside the intended tile. Only the linear index is range-checked, so a
		// block at the right map edge spills into the next row.
		for (int j = 0; j < 3; j++) {
			for (int k = 0; k < 4; k++) {
				int l;
				if ((l = ((bigImageY >> 4) - k) * this.bigImageWidthOfOnTile + (bigImageX >> 4) + j) >= 0) {
					if (l < this.collisionFlags.length) {
						this.collisionFlags[l] = true;
						this.attackFlags[l] = true;
					}
				}
			}
		}
	}

	/** 清除人物位置的碰撞标记 */
	private final void rebuildCollisionArea() {
		for (int i = 0; i < this.collisionFlags.length; i++) {
			this.collisionFlags[i] = false;
			this.attackFlags[i] = false;
		}
	}

	/** 根据镜头目标的位置卷动地图 */
	private void scroll() {
		int mapMoveX = this.bdMapScrollOffsetX;
		int mapMoveY = this.bdMapScrollOffsetY;
		this.mapInitializeFlags = false;

		int i;

		// A nonzero readGameData(37) names the unit the camera follows. Its box is copied into
		// slot 0, which every check below reads.
		if ((i = readGameData(37)) != 0) {
			this.bigImageX[0] = this.bigImageX[i];
			this.bigImageY[0] = this.bigImageY[i];
			this.bigImageWidth[0] = this.bigImageWidth[i];
			this.bigImageHeight[0] = this.bigImageHeight[i];
		}
		if (this.mapInitializeTypeFlag) {
			this.mapInitializeTypeFlag = false;

			this.requireMapRepaintFlags = true;

			// On a fresh map the target is placed 80 pixels from the left and 128 from the top of
			// the 176 by 208 view. The view is clamped to the map, whose width is
			// bigImageWidthOfOnTile tiles of 16 pixels.
			if (this.bigImageX[0] <= 80) {
				this.bdMapScrollOffsetX = 0;
			} else if (this.bigImageX[0] >= (this.bigImageWidthOfOnTile << 4) - 96) {
				this.bdMapScrollOffsetX = (this.bigImageWidthOfOnTile << 4) - 176;
			} else {
				this.bdMapScrollOffsetX = (this.bigImageX[0] - 80);
			}
			if (this.bigImageY[0] <= 128) {
				this.bdMapScrollOffsetY = 0;
			} else if (this.bigImageY[0] >= (this.bigImageHeightOfOnTile << 4) - 80) {
				this.bdMapScrollOffsetY = (this.bigImageHeightOfOnTile << 4) - 208;
			} else {
				this.bdMapScrollOffsetY = (this.bigImageY[0] - 128);
			}
		} else {
			// Otherwise the view pages: when the target comes within 16 pixels of an edge, it
			// jumps 112 pixels horizontally or 144 vertically, then is clamped.
			if (this.bigImageX[0] - this.bdMapScrollOffsetX < 16) {
				this.bdMapScrollOffsetX -= 112;
			} else if (this.bigImageX[0] + this.bigImageWidth[0] + 16
					- this.bdMapScrollOffsetX >= 176) {
				this.bdMapScrollOffsetX += 112;
			}
			if (this.bdMapScrollOffsetX < 0) {
				this.bdMapScrollOffsetX = 0;
			} else if (this.bdMapScrollOffsetX + 176 > this.bigImageWidthOfOnTile << 4) {
				this.bdMapScrollOffsetX = (this.bigImageWidthOfOnTile << 4) - 176;
			}
			if (this.bigImageY[0] - this.bigImageHeight[0] - 16 < this.bdMapScrollOffsetY) {
				this.bdMapScrollOffsetY -= 144;
			} else if (this.bigImageY[0] + 16 - this.bdMapScrollOffsetY >= 208) {
				this.bdMapScrollOffsetY += 144;
			}
			if (this.bdMapScrollOffsetY < 0) {
				this.bdMapScrollOffsetY = 0;
			} else if (this.bdMapScrollOffsetY + 208 > this.bigImageHeightOfOnTile << 4) {
				this.bdMapScrollOffsetY = (this.bigImageHeightOfOnTile << 4) - 208;
			}
			// Only an actual offset change requests a map rebuild.
			if ((mapMoveX != this.bdMapScrollOffsetX)
					|| (mapMoveY != this.bdMapScrollOffsetY)) {
				this.mapInitializeFlags = true;
			}
		}
	}

	/** 设定人物当前动图 */
	private final void setpart(int bigImageItemNumber, int number) {
		this.actionFlags[7][bigImageItemNumber] = number;
		this.actionFlags[1][bigImageItemNumber] = this.indexForBigImage[bigImageItemNumber][number];
	}

	/** 设定人物为某动图 */
	private void startAction(int index, int action) {
		this.actionFlags[10][index] = (byte) action;
		// Directions run 1 to 4, so subtracting 1 indexes the per-direction lists.
		this.setImages(index,
				this.bigImageForStageDataListForAllImage[action][(this.unitDirections[index] - 1)]);
	}

	/** 设定人物动图种类 */
	private final void setImages(int index, int[] source) {
		// Compared by reference: setting the same frame list again keeps the animation running
		// instead of rewinding to frame 0.
		if (this.indexForBigImage[index] != source) {
			this.indexForBigImage[index] = source;
			setpart(index, 0);
		}
	}

	/** 决定该人物的下一个动作 */
	private final void testAction(int index) {
		// tadd[dir] is dx and tadd[dir+4] is dy for directions 1 to 4, so up moves (0,-4) and left
		// moves (-4,0) per tick.
		int[] tadd = {0, 0, 0, -4, 4, -4, 4, 0, 0};

		byte terrain;
		// The terrain at the foot becomes the passability class canPass receives. Terrain 0 keeps
		// the previous class.
		if ((terrain = this
				.getTerrain(this.bigImageX[index], this.bigImageY[index] - 1)) > 0) {
			this.actionFlags[9][index] = terrain;
		}
		if (this.actionFlags[6][index] <= 0) {
			// Keys steer only unit 1, only when readGameData(42) is 0, and only once its queue is
			// empty, so input is ignored mid-step.
			if ((index == 1) && (readGameData(42) == 0)) {
				switch (this.keyDirection) {
					case 1 :
					case 2 :
					case 3 :
					case 4 :
						if (this.unitDirections[index] != this.keyDirection) {
							this.unitDirections[index] = (byte) this.keyDirection;
						}
						if (collisionDetect(index, this.keyDirection)) {
							if ((this.alignOffsetX != 0)
									|| (this.alignOffsetY != 0)) {
								// Command 7 takes tile coordinates, so the aligned pixel position
								// is shifted right by 4 bits. It is queued ahead of the 4-pixel
								// step.
								this.additionToActionSequence(
										index,
										1,
										7,
										this.bigImageX[index]
												+ this.alignOffsetX >> 4,
										this.bigImageY[index]
												+ this.alignOffsetY >> 4);
							}
							this.additionToActionSequence(index, 1, 3,
									tadd[this.keyDirection],
									tadd[(this.keyDirection + 4)]);
						} else {
							startAction(index, 0);
						}
						break;
					default :
						startAction(index, 0);
						break;
				}
				int target;
				if ((this.keyAction == 6)
						&& ((target = this.actionGenerate(1,
								this.unitDirections[1])) > 1)) {
					int eventId = this.actionFlags[4][target];
					if (eventId > 0) {
						if ((this.actionFlags[0][target] & 0x1) != 0) {
							// Maps each direction to its opposite (1 with 2, 3 with 4), so a unit
							// with flag bit 0 turns toward the player before its event runs.
							byte[] dir = {0, 2, 1, 4, 3};
							byte tmp = dir[this.unitDirections[index]];
							if (this.unitDirections[index] != tmp) {
								this.unitDirections[target] = tmp;
							}
						}
						startAction(target, 0);
						this.naiveEventInvoke(eventId, 1, 0,
								this.currentEventArg);
					}
				}
				return;
			}
			byte dir = this.unitDirections[index];
			int eventType = this.actionFlags[0][index] & 0x7E;
			switch (eventType) {
				case 2 :
					int i;
					// nextInt may be negative, but every field is masked: idle length (i & 0x1F0)
					// >> 4 is 0 to 31 ticks, and the turn direction ((i & 0x300) >> 8) + 1 is 1 to
					// 4.
					if (((i = this.rand.nextInt()) & 0xF) < 4) {
						this.additionToActionSequence(index,
								(i & 0x1F0) >> 4, 5, 0, 0);
					} else if ((i & 0xF) <= 2) {
						this.additionToActionSequence(index, 1, 1,
								((i & 0x300) >> 8) + 1, 0);
					} else if (collisionDetect(index, dir)) {
						this.additionToActionSequence(index, 1, 3,
								tadd[dir], tadd[(dir + 4)]);
					} else if ((i & 0xF000) >> 12 < 8) {
						this.additionToActionSequence(index, 1, 1,
								((i & 0x300) >> 8) + 1, 0);
					} else {
						startAction(index, 0);
					}
					break;

				case 4 :
					// Animates on odd clock ticks only, so at half the frame rate.
					if ((this.clockCount & 0x1) != 0) {
						this.animate(index);
					}
					break;
				case 6 :
					startAction(index, 2);
					if ((this.clockCount & 0x1) != 0) {
						this.animate(index);
					}
					break;
				default :
					break;
			}
		}
	}

	/** 执行行为命令 */
	private final void bigImageManage(int i) {
		int[] action = this.dataInfo[i];

		if (this.actionFlags[6][i] > 0) { // 执行队列中的行为
			this.animate(i);
			int commandCountForCommandSequence = this.actionFlags[5][i];
			switch (action[(commandCountForCommandSequence + 1)]) {
				default :
					break;
				case 1 :
					this.unitDirections[i] = (byte) action[(commandCountForCommandSequence + 2)];
					// Restarts the current action type so its frames follow the new direction.
					this.startAction(i, this.actionFlags[10][i]);
					break;
				case 2 :
					this.startAction(i, 0);
					break;
				case 3 :
					this.startAction(i, 1);
					this.bigImageX[i] += action[(commandCountForCommandSequence + 2)];
					this.bigImageY[i] += action[(commandCountForCommandSequence + 3)];
					if (i == 1) {
						this.playerMoved = true;
					}
					break;
				case 5 :
					this.startAction(i, 0);
					break;
				case 6 :
					this.actionFlags[8][i] = action[(commandCountForCommandSequence + 2)];
					break;

				case 7 :
					// Tile coordinates are masked to 0..255, then scaled to pixels.
					this.bigImageX[i] = (action[(commandCountForCommandSequence + 2)] & 0xFF)
							* 16;
					this.bigImageY[i] = (action[(commandCountForCommandSequence + 3)] & 0xFF)
							* 16;
					break;
				case 8 :
					this.bdFlagForBigImage[i] = 0;
					this.bdFrameFotBigImage[i] = ((short) -action[(commandCountForCommandSequence + 2)]);
					break;
			}
			// Word 0 of the slot counts the ticks left. The command is executed again every tick
			// until it reaches 0, so a count of 1 runs exactly once.
			--action[commandCountForCommandSequence];
			if (action[commandCountForCommandSequence] <= 0) { // 结束行为,指针后移4个单位
				this.removalActionSequence(i);
			}
		}
	}

	/** Game Loop */
	public final void run() {
		try {
			this.initGame();
			this.gameState = 62;
			this.playerState[19] = 20;
			// Each frame lasts at least 50 ms, about 20 per second. The pause state yields without
			// that wait.
			while (this.sportFlag) {
				long lStartTime = System.currentTimeMillis();
				this.clockCount += 1;
				if (this.gameState == 54) {
					Thread.yield(); // 暂停线程
					continue;
				}
				if ((this.gameState == 3 || this.gameState == 28)
						&& (this.clockCount & 0xF) == 0
						&& this.nextRandomByte() < 15) {
					this.playSound(this.currentSound, 1, 5);
				}
				this.repaint();
				this.serviceRepaints();

				// A non-negative playerState[57] is a pending stage load. Sound 2 or 3 is chosen
				// from the first byte of that stage's map, the request is reset to -1, and the
				// frame wait is skipped so the camera recentres at once.
				if (this.playerState[57] >= 0) {
					this.loadStage(this.playerState[57]);

					this.currentSound = (this.bbBinaryOfMap[(this.playerState[57] - 1)][0] == -1 ? (byte) 2 : (byte) 3);

					this.playSound(this.currentSound, 1, 5);

					this.playerState[57] = -1;

					this.mapInitializeTypeFlag = true;
					continue;
				}
				while (System.currentTimeMillis() - lStartTime < 50L) {
					Thread.yield();
				}
			}
			stopSound(bgSoundIndex);
			MIDletApp.quit();
			return;
		} catch (Exception e) {
			return;
		}
	}

	/** 存档 */
	private final void writeSaveFile(int i) {
		int createType = 0;
		try {
			RecordStore recordStore;
			try {
				// The first save creates the store and adds record 1; later saves overwrite record
				// 1. Any failure is swallowed and the save is lost.
				recordStore = RecordStore.openRecordStore("s_mask", false);
			} catch (RecordStoreNotFoundException e) {
				recordStore = RecordStore.openRecordStore("s_mask", true);
				createType = 1;
			}
			ByteArrayOutputStream bos = new ByteArrayOutputStream(); // 创建字节输出流
			DataOutputStream dos = new DataOutputStream(bos); // 创建数据输出流
			// Layout: int, short, byte, player x and y as shorts (kept to 16 bits), the listed
			// table blocks as shorts, then one final short. Any reader must keep this order.
			dos.writeInt(this.playerState[5]);
			dos.writeShort(this.readGameData(32));
			dos.writeByte(this.readGameData(10));
			dos.writeShort(this.bigImageX[1]); // 保存我的坐标x
			dos.writeShort(this.bigImageY[1]); // 保存我的坐标y
			// From i, myStageName holds a block count followed by (start, length) pairs.
			int j = (char) this.myStageName[(i++)]; // 要保存的数据块个数
			for (int k = 0; k < j; k++) {
				int l = (char) this.myStageName[i]; // 数据块起点
				int i1 = (char) this.myStageName[(i + 1)]; // 数据块长度
				for (int j1 = 0; j1 < i1; j1++) {
					dos.writeShort(this.myStageName[(l + j1)]);
				}
				i += 2;
			}
			dos.writeShort(this.readGameData(52));
			if (createType != 0) {
				recordStore.addRecord(bos.toByteArray(), 0, bos.size()); // 保存到存档1
			} else {
				recordStore.setRecord(1, bos.toByteArray(), 0, bos.size()); // 覆盖存档1
			}
			dos.close();
			bos.close();
			recordStore.closeRecordStore();
			return;
		} catch (Exception e) {
			return;
		}
	}

	/** 设置graphics参数 */
	private final void setDrawColor(int c) {
		this.g.setColor(c);
	}

	private final void setNameTabTableNode(int int_1, int int_2) {
		this.myStageName[(this.playerState[65] + int_1)] = (char) int_2;
	}

	private void initDialogTable(int index, int number, int value) {
		// Dialog records are 17 chars apart.
		this.myStageName[(readGameData(8) + index * 17 + number)] = ((char) value);
	}

	private void setMyContentTable(int number, int position) {
		this.myStageName[(readGameData(17) + number)] = ((char) position);
	}

	private void initMapNode(int number, int position, int value) {
		this.myStageName[(this.getMapName(number, 11) + position + 1)] = ((char) value);
	}

	public final void showNotify() {
		if (initialized) {
			this.playSound(bgSoundIndex, 1, 5);
		}
	}

	/** 查找 数据 */
	private int searchData(int pdi, int di) {
		int node = readGameData(25) + 6 * pdi;
		// Records are 6 chars apart. The short cast restores negative values.
		return (short) this.myStageName[(node + di)];
	}

	/** 停止正在播放的声音，返回它此前是否在播放 */
	private static boolean stopSound(byte bgm) {
		initialized = false;
		if (sounds[bgm] != null) {
			// 400 is Player.STARTED. initialized ends true only if a playing sound was stopped, so
			// showNotify resumes music only when it had been playing.
			if (sounds[bgm].getState() == 400) {
				try {
					sounds[bgm].stop();
					sounds[bgm].setMediaTime(0L);
					initialized = true;
				} catch (Exception e) {
				}
			}
		}
		return initialized;
	}

	/** 按已分好的行画对话文字 */
	private void draw(int textStart, int DialogTableStartNum,
			int dialogTableNode, boolean is) {
		// x is passed as the vertical coordinate of drawChars and y as the horizontal one. Lines
		// are 16 pixels apart, centred using playerState[55] and the widest line in
		// playerState[54].
		int x = dialogTableNode + (this.playerState[55] - this.playerState[51] * 16 >> 1);
		int y = DialogTableStartNum + (this.playerState[54] == 0 ? 0 : this.playerState[53] - this.playerState[54] >> 1);
		boolean isTitle = true;
		for (int i = 0; (i < this.playerState[51])
				&& (textStart + i < this.playerState[56]); i++) {
			int charCount;
			if ((charCount = this.bytesInfo[(textStart + i)]) > 0) {
				int charStart = this.intsInfo[(textStart + i)];
				while (true) {
					char c;
					// Colour codes count only before a line's first printable character. '\b', or
					// a backslash then 'b', followed by a digit selects itemColor[digit]; any
					// other character selects colour 1. The trailing increment skips the digit.
					if ((c = this.mapIntroductionText[charStart]) == '\b') {
						charStart++;
						charCount--;
						int color;
						if (((color = this.mapIntroductionText[charStart]) >= '0')
								&& (color <= '9')) {
							color -= '0';
						} else {
							color = 1;
						}
						setDrawColor(this.itemColor[color]);
					} else if (c == '\\') {
						charStart++;
						charCount--;
						if (this.mapIntroductionText[charStart] == 'b') {
							charStart++;
							charCount--;
							int color;
							if (((color = this.mapIntroductionText[charStart]) >= '0')
									&& (color <= '9')) {
								color -= '0';
							} else {
								color = 1;
							}
							setDrawColor(this.itemColor[color]);
						}
					} else {
						// On a titled text, the first line draws the title in a fixed colour and
						// then restores the previous colour.
						if ((textStart == 0) && isTitle
								&& (this.playerState[70] != 0)) {
							isTitle = false;
							int color = this.g.getColor();
							this.g.setColor(13005350);
							idrawString(y, x,
									this.playerState[70]);
							this.g.setColor(color);
						} else if (charCount > 0) {
							this.g.drawChars(this.mapIntroductionText,
									charStart, charCount, y, x, 0);
						}
						break;
					}
					charStart++;
					charCount--;
				}
			}
			x += 16;
		}
		if (is) {
			drawPop(DialogTableStartNum +
					this.playerState[53],
					dialogTableNode, this.playerState[55],
					this.playerState[56],
					this.playerState[51],
					textStart);
		}
	}

	/** 按宽度把一段文字分成多行 */
	private void resetUpDataTransfer(int di, int ts, int pw) {
		// Cached by text id in playerState[52]: the same id again does nothing.
		if (this.playerState[52] == di) {
			return;
		}
		this.playerState[52] = di;

		this.playerState[53] = ts;

		this.playerState[55] = pw;
		this.playerState[54] = 0;

		// [51] is lines per page (pw/16), [56] the line count, [54] the widest line. bytesInfo and
		// intsInfo hold each line's length and start.
		this.playerState[51] = (pw / 16);

		int i = di;

		// Negative ids read otherStageName through its offset table. The first char at the start
		// holds the text length.
		if (i < 0) {
			this.mapIntroductionText = this.otherStageName;
			i = this.otherStageDialogMsgStartCharacterOfStageDate[(-i)];
		} else {
			this.mapIntroductionText = this.myStageName;
		}
		int end = this.mapIntroductionText[i] + i + 1;
		i++;
		this.playerState[56] = 0;
		for (int k = 0; k < this.playerState[51]; k++) {
			this.bytesInfo[k] = 0;
		}
		boolean flag = true;
		do {
			int width = 0;
			this.intsInfo[this.playerState[56]] = i;
			while (this.mapIntroductionText[i] == '\b') {
				i += 2;
			}
			if ((this.playerState[70] != 0) && (flag)) {
				flag = false;
				this.bytesInfo[this.playerState[56]] = ((byte) (i
						+ 1 - this.intsInfo[this.playerState[56]]));
				this.playerState[56] += 1;
				continue;
			}
			while (true) {
				char c;
				int k = 0;
				if ((c = this.mapIntroductionText[i]) == '\n') {
					this.bytesInfo[this.playerState[56]] = ((byte) (i - this.intsInfo[this.playerState[56]]));
					this.playerState[56] += 1;
					i++;
					break;
				}
				if ((c == '\f') || (c == '\r')) {
					this.bytesInfo[this.playerState[56]] = ((byte) (i - this.intsInfo[this.playerState[56]]));
					this.playerState[56] += 1;
					break;
				}
				if (c == '\b') {
					i += 2;
				} else {
					k = this.font.charWidth(c);
					width += k;
					i++;
				}
				// The overflowing character is pushed back to begin the next line, and its width
				// is left out of the line width.
				if (width > ts) {
					this.bytesInfo[this.playerState[56]] = ((byte) (i
							- this.intsInfo[this.playerState[56]] - 1));
					this.playerState[56] += 1;
					i--;
					int lineWidth = width - k;
					if (lineWidth > this.playerState[54]) {
						this.playerState[54] = lineWidth;
					}
					break;
				}
				if (width == ts) {
					this.bytesInfo[this.playerState[56]] = ((byte) (i
							- this.intsInfo[this.playerState[56]]));
					this.playerState[56] += 1;
					if (width > this.playerState[54]) {
						this.playerState[54] = width;
					}
					break;
				}
				if (i >= end) {
					if (width > 0) {
						this.bytesInfo[this.playerState[56]] = ((byte) (i
								- this.intsInfo[this.playerState[56]]));
						this.playerState[56] += 1;
					}
					int l = this.readGameData(41);

					// A partly filled last page is padded with readGameData(41) minus the
					// remainder empty lines.
					int rest = this.playerState[56] % this.playerState[51];
					if (rest != 0) {
						for (; rest < l; rest++) {
							this.bytesInfo[this.playerState[56]] = 0;
							this.playerState[56] += 1;
						}
					}
					return;
				}
			}
		} while (true);
	}

	/** 设置特技、物品效果 */
	private void setInventory(int k, int pi) {
		for (int pdi = 0; pdi < 4; pdi++) {
			int d;
			if ((d = this.getMapName(pi, 12 + pdi)) == 0) {
				continue;
			}
			int value;
			// Stats are groups of 7 units, so group g for unit k is unitStats[g*7 + k]. Attribute
			// 2 with 0x100 adds attribute 3 to group 3 and keeps its low nibble in group 9; 0x300
			// does the same for groups 4 and 10.
			if (((value = this.setCurrentDiAttributeGameValue(d, 2)) & 0xF00) == 256) {
				unitStats[21 + k] += this.setCurrentDiAttributeGameValue(d,
						3);
				unitStats[63 + k] = value & 0xF;
			} else if ((value & 0xF00) == 768) {
				unitStats[28 + k] += this.setCurrentDiAttributeGameValue(d,
						3);
				unitStats[70 + k] = value & 0xF;
			} else if ((value & 0xF) == 8) {
				this.imageMountingFlag = true;
			} else {
				int l;
				// Otherwise the low nibble picks a group, scaled by the signed byte attribute 3 in
				// 128ths: 100 with 64 becomes 150, and with -64 becomes 50.
				unitStats[(l = k + (value & 0xF) * 7)] += unitStats[l] * ((byte) this.setCurrentDiAttributeGameValue(
						d, 3)) >> 7;
			}
		}
		for (int pdi = 0; pdi < 4; pdi++) {
			int d;
			if ((d = this.getMapName(pi, 12 + pdi)) == 0) {
				continue;
			}
			int value;
			if (((value = this.setCurrentDiAttributeGameValue(d, 5)) & 0xF000) == 4096) {
				int l;
				// Top nibble 1 picks a group from bits 8-11 and changes it by the low 7 bits in
				// 128ths, with bit 7 making it a loss: 0x1240 raises group 2 by half. This pass
				// runs after the first, so it scales values already adjusted there. Other values
				// are OR-ed into group 20.
				unitStats[(l = k + (((value & 0xF00) >> 8) * 7))] += (value & 0xFF) >= 128 ? -(unitStats[l] * (value & 0x7F) >> 7)
						: unitStats[l] * (value & 0xFF) >> 7;
			} else {
				unitStats[140 + k] |= value;
			}
		}
	}

	/** 设置角色信息 */
	private void setRoleInfo(int index, int frame) {
		// Fills unit slot index (0 to 6) from record frame. Equipment is applied last so it
		// modifies these base values.
		unitStats[0 + index] = frame;
		unitStats[21 + index] = getMapName(frame, 5);
		unitStats[28 + index] = (getMapName(frame, 6) >> 1);
		unitStats[35 + index] = getMapName(frame, 7);
		unitStats[42 + index] = (getMapName(frame, 7) >> 1);
		unitStats[49 + index] = getMapName(frame, 6);
		unitStats[56 + index] = 0;
		unitStats[126 + index] = getMapName(frame, 3);
		unitStats[133 + index] = getMapName(frame, 4);
		unitStats[7 + index] = getMapName(frame, 0);
		unitStats[14 + index] = getMapName(frame, 1);
		// Fields 9 and 10 are packed into the high and low 16 bits.
		unitStats[154 + index] = (getMapName(frame, 9)
				<< 16 | getMapName(frame, 10) & 0xFFFF);
		unitStats[147 + index] = getDi(unitStats[(154 + index)]);
		int flag = getMapName(frame, 8);
		unitStats[161 + index] = (flag & 0xFF & 0xF0);
		unitStats[168 + index] = unitStats[(161 + index)];
		unitStats[91 + index] = (-(getMapName(frame, 16) & 0xFF));
		unitStats[175 + index] = 0;
		unitStats[98 + index] = ((getHightFF(getMapName(frame, 16))
				<< 4 & 0xFF));
		setInventory(index, frame);
	}
}
