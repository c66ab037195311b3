package game.savedata;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class SrpgCanvas extends FullCanvas implements Runnable {
   private final byte[][] mapBlocks;
   private final int[][][] mapLayers;
   private final byte[] byteBuffer;
   private final byte[][] packedSprites;
   private final byte[][] messages;
   private final int[] screenOffsets;
   boolean aiEnabled;
   private boolean hasOverride;
   private boolean paused;
   private boolean patternReady;
   private boolean dirty;
   private boolean resumePending;
   private Image[] battleImages;
   private int[] damageTable;
   private int[] unitStats;
   private Image backBuffer;
   Image background;
   Image cursorImage;
   private int[] eventZones;
   private int cursorIndex;
   byte[] layerCounts;
   int[][] frameColors;
   private int[][] actorAttrs;
   private int[] gameVars;
   private Graphics graphics;
   public int frameCount;
   private int[] bonusTable;
   private int mapWidth;
   private int frameCounter;
   private int actionMode;
   private byte[] alphabet;
   private static byte currentSound;
   int animPhaseA;
   int animPhaseB;
   int animPhaseE;
   int animPhaseF;
   int animPhaseG;
   int animPhaseH;
   int animPhaseI;
   int animPhaseJ;
   int animPhaseK;
   private int[][] attackQueue;
   private static Player[] sounds;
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
   private int mapHeight;
   private byte[] effectData;
   private short[][] paletteBank;
   private boolean[] blockedTiles;
   private boolean[] actedFlags;
   private int[] moveX;
   private int[] moveY;
   private int mapWidth2;
   private int attackPower;
   private int cameraPixelY;
   private byte[] actorSprite;
   private int unitCount;
   private byte[] actorDir;
   private short[] actorTimer;
   private byte[] actorFlags;
   private int[][] animFrames;
   private int[] actorHeight;
   private int[] actorWidth;
   private int[] actorX;
   private int[] actorY;
   private short[][] battleSprites;
   private short[][] altSpriteFrames;
   private boolean eventsDisabled;
   byte[] bytes;
   private int callDepth;
   private char[] textTable;
   private int dialogIndex;
   private int[] dialogPos;
   private int dialogLength;
   private char[] nameChars;
   private int fontCodeD;

   private void playSound(byte sound, int loops, int flag) {
      if(this.readGameData(flag) == 1) {
         try {
            // 400 is Player.STARTED. A sound already playing is left alone. A sound below index 4
            // is never interrupted by one of index 4 or above. Anything else is stopped and
            // rewound before the new one starts.
            if(sounds[currentSound] != null && sounds[currentSound].getState() == 400) {
               if(currentSound == sound) {
                  return;
               }

               if(currentSound < 4 && sound >= 4) {
                  return;
               }

               sounds[currentSound].stop();
               sounds[currentSound].setMediaTime(0L);
            }

            sounds[sound].setLoopCount(loops);
            sounds[sound].start();
            currentSound = sound;
         } catch (Exception e) {
            // playback errors are ignored
         }

      }
   }

   private final boolean checkTerrainTrigger() {
      int slot = this.getPlayerSlot(0);
      int key = this.getUnitField(slot, 9) << 16;
      key |= this.getUnitField(slot, 10) & '\uffff';
      int level = this.findLevelIndex(key);
      byte trigger = -1;

      // byteBuffer holds ascending bounds at even indices, each followed by a trigger value. A
      // level in [byteBuffer[k-2], byteBuffer[k]) selects byteBuffer[k-1]. If no range matches,
      // trigger stays -1.
      for(int k = 2; k < this.byteBuffer.length; k += 2) {
         if(this.byteBuffer[k - 2] <= level && level < this.byteBuffer[k]) {
            trigger = this.byteBuffer[k + -1];
            break;
         }
      }

      // Entry 52 is only ever raised here, and true means it changed.
      if(this.readGameData(52) < trigger) {
         this.setTextEntry(52, trigger);
         return true;
      } else {
         return false;
      }
   }

   public final void popState() {
      this.frameCount = this.bonusTable[this.mapWidth];
      --this.mapWidth;
   }

   /**
    * target must already be on the stack; otherwise the index runs below zero and the array access
    * throws.
    */
   private final void popStatesUntil(int target) {
      while(this.frameCount != target) {
         this.popState();
      }

   }

   /**
    * Strings are length-prefixed: the first char is the length and the text follows. A negative
    * index reads name text through dialogPos[-index]. Zero, or a zero length, yields null.
    */
   private String getString(int index) {
      if(index < 0) {
         int start = this.dialogPos[-index];
         if(this.nameChars[start] > 0) {
            return new String(this.nameChars, start + 1, this.nameChars[start]);
         }
      } else if(index > 0 && this.textTable[index] > 0) {
         return new String(this.textTable, index + 1, this.textTable[index]);
      }

      return null;
   }

   /**
    * bonusTable is a stack of previous frame values with mapWidth as its top index, so pushState
    * and popState must stay paired. The listed frames also clear the counters of one attackQueue
    * slot.
    */
   private final void pushState(int newFrame) {
      ++this.mapWidth;
      this.bonusTable[this.mapWidth] = this.frameCount;
      this.frameCount = newFrame;
      int slot = -1;
      switch(newFrame) {
      case 7:
         slot = 4;
         break;
      case 9:
      case 21:
      case 47:
         slot = 1;
         break;
      case 10:
      case 22:
         slot = 2;
         break;
      case 27:
         this.gameVars[41] = 56;
         this.gameVars[42] = 120;
         break;
      case 32:
      case 44:
         slot = 3;
         break;
      case 45:
         slot = 0;
         break;
      default:
         break;
      }

      if(slot >= 0) {
         this.attackQueue[slot][1] = 0;
         this.attackQueue[slot][0] = 0;
      }

   }

   /**
    * Reads count base-32 digits, first digit lowest. Upper case is folded to lower case, and a
    * char missing from alphabet counts as 0. For example, digits at alphabet positions 3 and 1
    * give 3 | 1 << 5 = 35. Beyond six digits the high bits are lost.
    */
   private final int readPackedBits(char[] chars, int start, int count) {
      int result = 0;

      for(int bit = 0; bit < count; ++bit) {
         int value = 0;
         char ch;
         if((ch = chars[start]) >= 65 && ch <= 90) {
            ch = (char)(ch + 97 - 65);
         }

         for(int k = 0; k < 32; ++k) {
            if(this.alphabet[k] == ch) {
               value = k;
               break;
            }
         }

         result |= (value & 31) << bit * 5;
         ++start;
      }

      return result;
   }

   private static short readShort(InputStream stream) throws IOException {
      // Little-endian: bytes 0x34, 0x12 give 0x1234. At end of stream both reads return -1, which
      // gives -1 here.
      return (short)(stream.read() & 255 | stream.read() << 8 & '\uff00');
   }

   private final void resetStage(int offset) {
      // Layout at offset: a count, then count pairs (destination, length). Chars are taken in
      // sequence from textChars. The four chars after the copied ones set callDepth, fontCodeD,
      // dialogIndex and dialogLength.
      char count = this.textTable[offset++];
      int charPos = 0;

      for(int row = 0; row < count; ++row) {
         char destStart = this.textTable[offset];
         char destLen = this.textTable[offset + 1];

         for(int k = 0; k < destLen; ++k) {
            this.textTable[destStart + k] = this.textChars[charPos];
            ++charPos;
         }

         offset += 2;
      }

      this.callDepth = this.textChars[charPos];
      this.fontCodeD = this.textChars[charPos + 1];
      this.dialogIndex = this.textChars[charPos + 2];
      this.dialogLength = this.textChars[charPos + 3];
      this.setTextEntry(34, 20);
      this.setTextEntry(32, 0);
      this.setTextEntry(10, 1);
      this.eventZones = null;
      this.gameVars[63] = 0;
      this.eventsDisabled = false;
      this.setTextEntry(30, 0);
      this.cursorIndex = 0;
      this.actorX[1] = 0;
      this.actorY[1] = 0;
      this.setTextEntry(52, 1);
      this.gameVars[5] = 0;
   }

   private final void loadUnits(int offset) {
      char count = this.textTable[offset++];

      // Each unit record is 5 chars. Char 3 packs signed tile x in the low byte and tile y in the
      // high byte, scaled by 16 to pixels. For example, 0x0305 places the unit at (80, 48).
      for(int u = 0; u < count; ++u) {
         int unit = this.unitCount;
         int cls = getHighByte(this.textTable[offset]);
         // layerCounts[cls] picks a size: 1 gives 16x16, 2 gives 16x32, 3 gives 32x16, and 0 gives
         // no size.
         byte[] sizeX = new byte[]{0, 16, 16, 32};
         byte[] sizeY = new byte[]{0, 16, 32, 16};
         byte kind = this.layerCounts[cls];
         this.actorWidth[unit] = sizeX[kind];
         this.actorHeight[unit] = sizeY[kind];
         this.actorSprite[unit] = (byte)cls;
         this.actorAttrs[2][unit] = (short)(this.textTable[offset] & 255);
         this.actorAttrs[3][unit] = (short)this.textTable[offset + 1];
         this.actorDir[unit] = (byte)(this.textTable[offset + 2] & 255);
         this.actorAttrs[5][unit] = 0;
         this.actorAttrs[6][unit] = 0;
         this.setActorAnim(unit, 0);
         this.setAnimFrame(unit, 0);
         this.actorAttrs[8][unit] = 1;
         this.actorAttrs[0][unit] = getHighByte(this.textTable[offset + 2]);
         this.actorX[unit] = (byte)this.textTable[offset + 3] << 4;
         this.actorY[unit] = (byte)(this.textTable[offset + 3] >> 8) << 4;
         // Terrain is sampled one pixel above y, as in checkEventZones. A zero result is stored as
         // layer 1.
         this.actorAttrs[9][unit] = this.terrainAt(this.actorX[unit], this.actorY[unit] - 1);
         if(this.actorAttrs[9][unit] == 0) {
            this.actorAttrs[9][unit] = 1;
         }

         this.actorAttrs[4][unit] = this.textTable[offset + 4] & '\uffff';
         this.actorTimer[unit] = 0;
         this.actorFlags[unit] = 0;
         this.drawOrder[unit] = unit;
         ++this.unitCount;
         offset += 5;
         // The saved position of unit 1 is restored once, and only while a resume is pending.
         if(this.resumePending && unit == 1) {
            this.actorX[1] = this.gameVars[36];
            this.actorY[1] = this.gameVars[37];
            this.setTextEntry(37, 1);
            this.updateCamera();
            this.resumePending = false;
         }
      }

   }

   private final void checkEventZones() {
      if(!this.eventsDisabled && this.readGameData(30) == 0) {
         int x = this.actorX[1] >> 4;
         int y = this.actorY[1] - 1 >> 4;
         byte dir = this.actorDir[1];

         // each zone: direction, kind, x1, y1, x2, y2, script
         for(int k = (this.gameVars[63] - 1) * 7; k >= 0; k -= 7) {
            if((this.eventZones[k + 0] == 0 || this.eventZones[k + 0] == dir) && x >= this.eventZones[k + 2] && x <= this.eventZones[k + 4] && y >= this.eventZones[k + 3] && y <= this.eventZones[k + 5]) {
               int ok = 1;
               // Kinds 1 and 2 fire only in action mode 6, yet they set entry 3 either way.
               if(this.eventZones[k + 1] == 1) {
                  this.setTextEntry(3, 5);
                  if(this.actionMode != 6) {
                     ok = 0;
                  }
               } else if(this.eventZones[k + 1] == 2) {
                  this.setTextEntry(3, 5);
                  if(this.actionMode != 6) {
                     ok = 0;
                  }
               }

               if(ok != 0) {
                  this.pushCall(this.eventZones[k + 6], 1, 0, this.dialogIndex);
                  return;
               }
            }
         }

      }
   }

   private void drawUnitEffect(int unit, int x, int y) {
      short[] frameLimits = new short[]{85, 170, 256};
      byte[] offsets = new byte[]{2, 6, 10};
      short timer;
      if((timer = this.actorTimer[unit]) != 0) {
         byte flag = this.actorFlags[unit];
         this.drawTile(timer, 240, x + 2, y - offsets[flag], 0, frameLimits[flag], this.palette);
         if(flag < 2) {
            ++this.actorFlags[unit];
         }
      }

   }

   private final void paintScene(boolean skipBack, boolean drawUnits, boolean forceShow) {
      // The screen is 176x208. Rows run to 224 and columns to 192 so that one extra tile covers
      // the sub-tile scroll offset.
      if(this.readGameData(20) == 0) {
         this.fillRectColor(0, 0, 176, 208, 0);
      } else if(skipBack) {
         this.graphics.drawImage(this.backBuffer, 0, 0, 0);
      } else {
         this.graphics.translate(0, 0);
         this.graphics.setClip(0, 0, 176, 208);
         // gameVars[68] counts frames while the stage banner shows. On the frame it reaches zero,
         // every tile is drawn regardless of its flags.
         if(this.gameVars[68] > 0) {
            --this.gameVars[68];
            if(this.gameVars[68] == 0) {
               forceShow = true;
            }
         }

         int startCol = this.attackPower >> 4;
         int startRow = this.cameraPixelY >> 4;
         int offX = -(this.attackPower & 15);
         int offY = -(this.cameraPixelY & 15);
         int tileCount = this.mapWidth2 * this.mapHeight;
         this.graphics.getColor();
         this.setDrawColor(0);
         int pixY = 0;
         int tileRow = startRow;

         // lower layer first, then units, then upper layer
         while(true) {
            if(pixY >= 224) {
               if(drawUnits) {
                  this.sortAndDrawUnits(1);
               }

               int blockRow = this.cameraPixelY >> 4;
               int blockPixY = 0;

               while(true) {
                  if(blockPixY >= 224) {
                     if(drawUnits) {
                        this.sortAndDrawUnits(2);
                     }

                     this.graphics.translate(0, 0);
                     this.graphics.setClip(0, 0, 176, 208);
                     this.fillRectColor(0, 0, 176, 0, 0);
                     this.fillRectColor(0, 208, 176, 0, 0);
                     this.drawDividers(0, -4, 176, 13408563, 10053120, 0);
                     this.drawDividers(0, 207, 176, 0, 10053120, 13408563);
                     if(this.gameVars[68] > 0) {
                        this.drawBanner(this.getString(this.textTable[this.readGameData(31) + (this.readGameData(32) - 1) * 5 + 4]), 4);
                     }

                     return;
                  }

                  int pixX = 0;
                  int index = blockRow * this.mapWidth2 + startCol;

                  while(pixX < 192) {
                     if(index >= 0 && index < tileCount) {
                        int tileY = this.effectY[index];
                        boolean flag;
                        if(forceShow) {
                           flag = true;
                        } else {
                           flag = this.actedFlags[index];
                        }

                        if(!isSentinelValue(tileY)) {
                           this.drawUnitSprite(flag, tileY, index, true, offX + pixX, offY + blockPixY, this.moveY[index]);
                        }
                     }

                     pixX += 16;
                     ++index;
                  }

                  blockPixY += 16;
                  ++blockRow;
               }
            }

            int pixX = 0;
            int index = tileRow * this.mapWidth2 + startCol;

            while(pixX < 192) {
               if(index >= 0 && index < tileCount) {
                  int tileX = this.effectX[index];
                  boolean flag;
                  if(forceShow) {
                     flag = true;
                  } else {
                     flag = this.blockedTiles[index];
                  }

                  // A lower-layer cell that draws nothing, or lies off the map, is filled with
                  // color 0 so no stale pixels remain.
                  if(!isSentinelValue(tileX) && !this.drawUnitSprite(flag, tileX, index, false, offX + pixX, offY + pixY, this.moveX[index])) {
                     this.graphics.fillRect(pixX + offX, pixY + offY, 16, 16);
                  }
               } else {
                  this.graphics.fillRect(pixX + offX, pixY + offY, 16, 16);
               }

               pixX += 16;
               ++index;
            }

            pixY += 16;
            ++tileRow;
         }
      }
   }

   /**
    * Mode 1 sorts and then draws units on layer 1. Mode 2 reuses that order for layer 2, so it
    * must follow mode 1 in the same frame. Index 0 of drawOrder is never drawn.
    */
   private final void sortAndDrawUnits(int mode) {
      int swapped = 1;
      int k;
      if(mode == 1) {
         // bubble sort by y so lower units are drawn on top
         for(k = this.unitCount - 1; swapped != 0; --k) {
            swapped = 0;

            for(int idx = 1; idx < k; ++idx) {
               int first = this.drawOrder[idx];
               int second = this.drawOrder[idx + 1];
               if(this.actorY[first] > this.actorY[second]) {
                  swapped = 1;
                  int tmp = this.drawOrder[idx];
                  this.drawOrder[idx] = this.drawOrder[idx + 1];
                  this.drawOrder[idx + 1] = tmp;
               }
            }
         }
      }

      for(k = 1; k < this.unitCount; ++k) {
         if(this.actorAttrs[9][this.drawOrder[k]] == mode) {
            this.drawActor(this.drawOrder[k]);
         }
      }

   }

   private final byte terrainAt(int x, int y) {
      int idx;
      // Positions off the map count as terrain 1.
      return (idx = (y >> 4) * this.mapWidth2 + (x >> 4)) >= 0 && idx < this.effectData.length?this.effectData[idx]:1;
   }

   /**
    * Directions 1 to 4 are up, down, left and right. A match must be active (attribute 8), on the
    * same terrain layer, and exactly 24 pixels away vertically or edge to edge horizontally. 0
    * means none, since unit 0 is never matched.
    */
   private final int findAdjacentUnit(int unit, int dir) {
      int[] terrain = this.actorAttrs[9];
      int other;
      switch(dir) {
      case 1:
         for(other = 1; other < this.unitCount; ++other) {
            if(other != unit && this.actorAttrs[8][other] != 0 && terrain[other] == terrain[unit] && this.actorX[unit] < this.actorX[other] + this.actorWidth[other] && this.actorX[unit] + this.actorWidth[unit] > this.actorX[other] && this.actorY[unit] - 24 == this.actorY[other]) {
               return other;
            }
         }
         break;
      case 2:
         for(other = 1; other < this.unitCount; ++other) {
            if(other != unit && this.actorAttrs[8][other] != 0 && terrain[other] == terrain[unit] && this.actorX[unit] < this.actorX[other] + this.actorWidth[other] && this.actorX[unit] + this.actorWidth[unit] > this.actorX[other] && this.actorY[unit] == this.actorY[other] - 24) {
               return other;
            }
         }
         break;
      case 3:
         for(other = 1; other < this.unitCount; ++other) {
            if(other != unit && this.actorAttrs[8][other] != 0 && terrain[other] == terrain[unit] && this.actorY[unit] - 24 < this.actorY[other] && this.actorY[unit] > this.actorY[other] - 24 && this.actorX[unit] == this.actorX[other] + this.actorWidth[other]) {
               return other;
            }
         }
         break;
      case 4:
         for(other = 1; other < this.unitCount; ++other) {
            if(other != unit && this.actorAttrs[8][other] != 0 && terrain[other] == terrain[unit] && this.actorY[unit] - 24 < this.actorY[other] && this.actorY[unit] > this.actorY[other] - 24 && this.actorX[unit] + this.actorWidth[unit] == this.actorX[other]) {
               return other;
            }
         }
         break;
      default:
         break;
      }

      return 0;
   }

   private final int getUnitFrame(int unit, boolean right) {
      this.hasOverride = false;
      int[] flagBits = new int[]{8, 4, 2, 1, 262144, 131072, 524288, 65536};
      int[] framesRight = new int[]{144, 128, 96, 112, 160, 176, 224, 0};
      int[] framesLeft = new int[]{48, 32, 0, 16, 64, 80, 192, 208};
      int base = 0;
      int flags;
      int frame;
      // While flag bit 524288 is set, that fixed frame wins. Otherwise each set flag claims one of
      // 8 slots, and (frameCounter & 31) >> 2 cycles through the slots every 4 frames. For
      // example, 13 selects slot 3; an empty slot falls back to the base frame.
      if(((flags = this.unitStats[56 + unit]) & flagBits[6]) == 0) {
         for(int k = 0; k < flagBits.length; ++k) {
            this.damageTable[k] = -1;
            if((flags & flagBits[k]) != 0) {
               this.damageTable[k] = right?framesRight[k]:framesLeft[k];
               this.hasOverride = true;
            }
         }

         if((frame = this.damageTable[(this.frameCounter & 31) >> 2]) == -1) {
            frame = this.unitStats[98 + unit];
            this.hasOverride = false;
         }

         return frame;
      } else {
         frame = right?framesRight[6]:framesLeft[6];
         this.hasOverride = true;
         return frame;
      }
   }

   private final boolean isBlocked(int x, int y, int layer) {
      int tx = x >> 4;
      int ty = y >> 4;
      // Off-map tiles are never blocked, unlike terrainAt, which returns 1 there. Bit 0 of the
      // tile's flags marks blocking, and layer 1 reads the lower grid.
      if(tx >= 0 && ty >= 0 && tx < this.mapWidth2 && ty < this.mapHeight) {
         if(layer == 1) {
            if((this.effectFlags[this.effectX[ty * this.mapWidth2 + tx]] & 1) != 0) {
               return true;
            }
            return false;
         }

         if((this.effectFlags[this.effectY[ty * this.mapWidth2 + tx]] & 1) != 0) {
            return true;
         }

         return false;
      } else {
         return false;
      }
   }

   private final void loadEvents(int stage) {
      this.eventZones = null;
      // Stage records are 5 chars long; field 1 points to the event list, and field 4 holds the
      // stage name used by the banner. Each event takes 4 chars: x1/y1, x2/y2, direction/kind, and
      // script.
      int pos = this.textTable[this.readGameData(31) + (stage - 1) * 5 + 1];
      this.gameVars[63] = this.textTable[pos];
      ++pos;
      if(this.gameVars[63] > 0) {
         this.eventZones = new int[this.gameVars[63] * 7];
         int idx = 0;

         for(int e = 0; e < this.gameVars[63]; ++e) {
            this.eventZones[idx + 0] = this.textTable[pos + 2] & 255;
            this.eventZones[idx + 2] = this.textTable[pos] & 255;
            this.eventZones[idx + 4] = this.textTable[pos + 1] & 255;
            this.eventZones[idx + 3] = getHighByte(this.textTable[pos]);
            this.eventZones[idx + 5] = getHighByte(this.textTable[pos + 1]);
            this.eventZones[idx + 6] = this.textTable[pos + 3];
            this.eventZones[idx + 1] = getHighByte(this.textTable[pos + 2]);
            idx += 7;
            pos += 4;
         }

      }
   }

   /**
    * Each map cell is stored twice, for the lower grid then the upper grid, as a tile byte and an
    * attribute byte. The attribute's low nibble times 16 becomes that tile's palette base; if
    * cells disagree, the last one read wins. Its high nibble picks an entry of screenOffsets. The
    * two bytes after width and height are skipped.
    */
   private final void readMapData(InputStream stream, int[] tileFlags) throws Exception {
      this.mapWidth2 = stream.read() & 255;
      this.mapHeight = stream.read() & 255;
      stream.read();
      stream.read();

      for(int i = 0; i < this.mapWidth2 * this.mapHeight; ++i) {
         int tile = stream.read() & 255;
         this.effectX[i] = tile;
         int attr = stream.read() & 255;
         tileFlags[tile] = (attr & 15) << 4;
         this.moveX[i] = this.screenOffsets[attr >> 4];
      }

      for(int i = 0; i < this.mapWidth2 * this.mapHeight; ++i) {
         int tile = stream.read() & 255;
         this.effectY[i] = tile;
         int attr = stream.read() & 255;
         tileFlags[tile] = (attr & 15) << 4;
         this.moveY[i] = this.screenOffsets[attr >> 4];
      }

      // four 2-bit terrain values per byte
      for(int i = 0; i < this.mapWidth2 * this.mapHeight; i += 4) {
         byte packed = (byte)stream.read();
         this.effectData[i] = (byte)(packed & 3);
         int bits = packed >> 2;
         this.effectData[i + 1] = (byte)(bits & 3);
         int rest = bits >> 2;
         this.effectData[i + 2] = (byte)(rest & 3);
         this.effectData[i + 3] = (byte)(rest >> 2 & 3);
      }

   }

   private final void loadTileGraphics() throws Exception {
      InputStream resourceAsStream = this.getClass().getResourceAsStream("/p");

      int i;
      int k;
      for(i = 0; i < 4; ++i) {
         for(k = 0; k < 256; ++k) {
            // OR-ing 0xF000 makes every loaded color nonzero, so 0 can mark a transparent pixel in
            // readTileSet. The stream holds 4 banks, 2 character sets and two palettes, 256 colors
            // each.
            this.paletteBank[i][k] = (short)('\uf000' | readShort(resourceAsStream));
         }
      }

      for(i = 0; i < 2; ++i) {
         for(k = 0; k < 256; ++k) {
            this.characterSprites[i][k] = (short)('\uf000' | readShort(resourceAsStream));
         }
      }

      for(i = 0; i < 256; ++i) {
         this.palette[i] = (short)('\uf000' | readShort(resourceAsStream));
      }

      for(i = 0; i < 256; ++i) {
         this.paletteA[i] = (short)('\uf000' | readShort(resourceAsStream));
      }

      resourceAsStream.close();
   }

   private final boolean loadStage(int stage) throws Exception {
      this.flushFrame(0);
      int[] tileFlags = new int[256];
      this.flushFrame(5);
      // eventIds are 1-based indices into battleData, and eventValues gives the byte offset of the
      // stage within that block.
      ByteArrayInputStream stream = new ByteArrayInputStream(this.battleData[this.eventIds[stage - 1] - 1]);
      stream.skip((long)this.eventValues[stage - 1]);

      // -1 marks tiles no cell uses, which readTileSet then skips.
      for(int k = 0; k < tileFlags.length; ++k) {
         tileFlags[k] = -1;
      }

      this.flushFrame(15);
      this.readMapData(stream, tileFlags);
      this.flushFrame(30);
      short count;
      // When the count is not positive, dialogPos and nameChars from the previous stage are kept.
      if((count = readShort(stream)) > 0) {
         this.gameVars[52] = 0;
         this.dialogPos = new int[count];
         this.nameChars = new char[readShort(stream)];

         int k;
         for(k = 0; k < count; ++k) {
            this.dialogPos[k] = readShort(stream) & '\uffff';
         }

         for(k = 0; k < this.nameChars.length; ++k) {
            this.nameChars[k] = (char)readShort(stream);
         }
      }

      this.flushFrame(55);
      this.loadEvents(this.readGameData(34));
      this.flushFrame(60);
      stream.close();
      System.gc();
      // packedSprites per stage: [0] and [1] name the lower and upper tile set resources, and [2]
      // turns AI on. messages per stage selects the palette bank for each set.
      this.aiEnabled = this.packedSprites[stage - 1][2] == 1;
      InputStream resourceAsStream = this.getClass().getResourceAsStream(new StringBuffer().append("/t").append(this.packedSprites[stage - 1][0]).toString());
      short[] tilePalette = this.paletteBank[this.messages[stage - 1][0]];
      this.battleSprites = new short[resourceAsStream.read() & 255][];
      this.readTileSet(resourceAsStream, tilePalette, 0, tileFlags, this.battleSprites);
      this.flushFrame(80);
      InputStream resourceAsStream1 = this.getClass().getResourceAsStream(new StringBuffer().append("/t").append(this.packedSprites[stage - 1][1]).toString());
      short[] tilePalette1 = this.paletteBank[this.messages[stage - 1][1]];
      this.altSpriteFrames = new short[resourceAsStream1.read() & 255][];
      this.readTileSet(resourceAsStream1, tilePalette1, 1, tileFlags, this.altSpriteFrames);
      this.flushFrame(100);
      this.push((short)1);
      return true;
   }

   /**
    * Entries 128 to 255 of tileFlags belong to the upper set (half 1). Tile 0 and any tile no map
    * cell uses still take 128 bytes in the stream, which are skipped, and they stay null.
    */
   private final void readTileSet(InputStream stream, short[] colors, int half, int[] tileFlags, short[][] tiles) throws Exception {
      for(int tile = 0; tile < tiles.length; ++tile) {
         int base = tileFlags[tile + half * 128];
         if(tile > 0 && base >= 0) {
            short[] row = new short[256];

            // two 4-bit color indices per byte, 0 is transparent
            for(int px = 0; px < 256; px += 2) {
               byte packed;
               // For example, byte 0x3A gives pixel px colors[10 + base] and pixel px + 1 colors[3
               // + base].
               int lo = (packed = (byte)stream.read()) & 15;
               row[px] = lo == 0?0:colors[lo + base];
               int hi = packed >> 4 & 15;
               row[px + 1] = hi == 0?0:colors[hi + base];
            }

            tiles[tile] = row;
         } else {
            stream.skip(128L);
            tiles[tile] = null;
         }
      }

      for(int k = 0; k < 126; ++k) {
         this.effectFlags[k + half * 128] = (byte)stream.read();
      }

      // These four entries are set to fixed values after either half loads, overriding anything
      // read into 126 and 127.
      this.effectFlags[126] = (byte)1;
      this.effectFlags[127] = (byte)0;
      this.effectFlags[254] = (byte)1;
      this.effectFlags[255] = (byte)0;
      stream.close();
   }

   private final void advancePath(int unit) {
      int frame;
      // Wraps to frame 0 after the last frame.
      if((frame = this.actorAttrs[7][unit]) >= this.animFrames[unit].length - 1) {
         frame = 0;
      } else {
         ++frame;
      }

      this.setAnimFrame(unit, frame);
   }
}
