/*
 * Holds one animation bank read from a binary stream and draws its frames. load fills the
 * rectangle table, the per-frame piece lists and the sequences of cell pairs. selectImage then
 * picks the GameCanvas image for the bank and must run before drawFrame, which reads that image's
 * size. Each frame is built from pieces that copy one source rectangle, possibly mirrored or
 * rotated, to an offset from the given point. setNumberParams and drawNumber form a separate path
 * that draws a value of up to four digits from a glyph row in stageImage.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteSheet {
   int bankIndex;
   /**
    * Four unsigned bytes per source rectangle: x, y, width and height in the image.
    */
   byte[] rects;
   /**
    * Per frame, four bytes per piece: rectangle index, transform bits, then signed x and y
    * offsets.
    */
   byte[][] frames;
   byte[] sequenceTags;
   /**
    * Eight bytes per frame, read after that frame's pieces and stored from index frame * 8.
    */
   byte[] frameBoxes;
   /**
    * Per sequence, two bytes per cell: the value getCellFrame returns, then the value
    * getCellDuration returns.
    */
   byte[][] cellPairs;
   byte[] cellCounts;
   Image image;
   /**
    * Four 16-bit slots per sequence starting at sequence * 4; load fills only as many as each
    * block holds.
    */
   short[] motionTable;
   /**
    * Seven ints written by setNumberParams: slot 0 is the value, 1 and 2 the position, 6 the saved
    * x.
    */
   int[] numberParams;

   public SpriteSheet() {
      this.numberParams = new int[]{0, 0, 0, 0, 0, 0, 0};
      // -1 matches no case in selectImage, so image stays unset until load reads a bank index.
      this.bankIndex = -1;
   }

   public final int getCellDuration(int index, int cell) {
      // Returns -1 when either index is out of range; stored bytes come back sign-extended, from
      // -128 to 127.
      if (index >= 0 && index < this.cellCounts.length) {
         return cell >= 0 && cell < this.cellCounts[index] ? this.cellPairs[index][cell * 2 + 1] : -1;
      } else {
         return -1;
      }
   }

   public final int getCellFrame(int index, int cell) {
      if (index >= 0 && index < this.cellCounts.length) {
         return cell >= 0 && cell < this.cellCounts[index] ? this.cellPairs[index][cell * 2] : -1;
      } else {
         return -1;
      }
   }

   /**
    * Banks 0 to 32 map to images, some shared (3 and 23; 24, 26 and 27); any other index leaves
    * image unchanged. The result is true in every case.
    */
   final boolean selectImage() {
      switch(this.bankIndex) {
      case 0:
         this.image = GameCanvas.mainCharImage;
         break;
      case 1:
         this.image = GameCanvas.mainCharImageAlt;
         break;
      case 2:
         this.image = GameCanvas.saberSoldierImage;
         break;
      case 3:
         this.image = GameCanvas.spearSoldierImage;
         break;
      case 4:
         this.image = GameCanvas.littleMonkImage;
         break;
      case 5:
         this.image = GameCanvas.npcImage;
         break;
      case 6:
         this.image = GameCanvas.chiefImage;
         break;
      case 7:
         this.image = GameCanvas.bossImage;
         break;
      case 8:
         this.image = GameCanvas.ironHeadMonkImage;
         break;
      case 9:
         this.image = GameCanvas.archerImage;
         break;
      case 10:
         this.image = GameCanvas.buttonImage3;
         break;
      case 11:
         this.image = GameCanvas.grassImage;
         break;
      case 12:
         this.image = GameCanvas.bladeImage;
         break;
      case 13:
         this.image = GameCanvas.floorImage;
         break;
      case 14:
         this.image = GameCanvas.spikeImage;
         break;
      case 15:
         this.image = GameCanvas.fireImage;
         break;
      case 16:
         this.image = GameCanvas.swordImage;
         break;
      case 17:
         this.image = GameCanvas.keyImage;
         break;
      case 18:
         this.image = GameCanvas.fallingRockImage;
         break;
      case 19:
         this.image = GameCanvas.doorImage;
         break;
      case 20:
         this.image = GameCanvas.flameImage;
         break;
      case 21:
         this.image = GameCanvas.ironBallImage;
         break;
      case 22:
         this.image = GameCanvas.stageImage;
         break;
      case 23:
         this.image = GameCanvas.spearSoldierImage;
         break;
      case 24:
         this.image = GameCanvas.armorImage;
         break;
      case 25:
         this.image = GameCanvas.masterImage;
         break;
      case 26:
         this.image = GameCanvas.armorImage;
         break;
      case 27:
         this.image = GameCanvas.armorImage;
         break;
      case 28:
         this.image = GameCanvas.fireEffectImage;
         break;
      case 29:
         this.image = GameCanvas.spikeImageAlt;
         break;
      case 30:
         this.image = GameCanvas.ceoImage;
         break;
      case 31:
         this.image = GameCanvas.magicImage;
         break;
      case 32:
         this.image = GameCanvas.magicImage2;
      }

      return true;
   }

   public final int load(InputStream stream) throws Exception {
      // Reads, in order, the bank index, the rectangles, the frames and the sequences; the
      // returned count starts at 4 for the two leading shorts and adds what each readBytes call
      // returns.
      this.bankIndex = GameCanvas.readStreamShort(stream);
      int rectCount = GameCanvas.readStreamShort(stream);
      this.rects = new byte[rectCount * 4];
      int bytesRead = 4 + GameCanvas.readBytes(stream, this.rects, 0, rectCount * 4);
      int frameCount = GameCanvas.readStreamShort(stream);
      bytesRead += 2;
      this.frameBoxes = new byte[frameCount * 8];
      this.frames = new byte[frameCount][];

      for(int i = 0; i < frameCount; ++i) {
         // The first byte of each frame header is read and dropped; only the piece count is kept.
         GameCanvas.readByte(stream);
         int pieceCount = GameCanvas.readByte(stream);
         bytesRead += 2;
         this.frames[i] = new byte[pieceCount * 4];
         // Each frame is followed by 8 bytes stored at frameBoxes[i * 8].
         bytesRead = bytesRead + GameCanvas.readBytes(stream, this.frames[i], 0, pieceCount * 4) + GameCanvas.readBytes(stream, this.frameBoxes, i * 8, 8);
      }

      int sequenceCount = GameCanvas.readStreamShort(stream);
      bytesRead += 2;
      this.cellCounts = new byte[sequenceCount];
      this.cellPairs = new byte[sequenceCount][];
      this.sequenceTags = new byte[sequenceCount];
      this.motionTable = new short[sequenceCount * 4];

      for(int i = 0; i < sequenceCount; ++i) {
         // blockLength counts the bytes after itself: the cell-count byte, the pairs, the tag byte
         // and the 16-bit values.
         int blockLength = GameCanvas.readByte(stream);
         int cellCount = GameCanvas.readByte(stream);
         bytesRead += 2;
         this.cellCounts[i] = (byte)cellCount;
         this.cellPairs[i] = new byte[cellCount * 2];
         bytesRead += GameCanvas.readBytes(stream, this.cellPairs[i], 0, cellCount * 2);
         this.sequenceTags[i] = (byte)GameCanvas.readByte(stream);
         ++bytesRead;

         // remaining bytes of the block are 16-bit extra values
         int motionCount = (blockLength - 1 - cellCount * 2 - 1) / 2;
         // For blockLength 10 and 2 cells, (10 - 1 - 4 - 1) / 2 = 2 values; only four slots exist
         // per sequence.
         for(int k = 0; k < motionCount; ++k) {
            this.motionTable[i * 4 + k] = (short)GameCanvas.readStreamShort(stream);
            bytesRead += 2;
         }
      }

      return bytesRead;
   }

   public final void drawFrame(int x, int y, boolean flipH, boolean flipV, int frameIndex) {
      // frameIndex must index frames, and image must already be set by selectImage.
      byte[] records = this.frames[frameIndex];
      int imgW = this.image.getWidth();
      int imgH = this.image.getHeight();

      for(int p = 0; p < records.length; p += 4) {
         // Piece bytes are read unsigned except the offsets at p + 2 and p + 3, which stay signed
         // so a piece can sit left of or above the point.
         int rectIdx = (records[p] & 255) * 4;
         int transform = records[p + 1] & 255;
         int srcX = this.rects[rectIdx] & 255;
         int srcY = this.rects[rectIdx + 1] & 255;
         int w = this.rects[rectIdx + 2] & 255;
         int h = this.rects[rectIdx + 3] & 255;
         // A rectangle running past the image edge is trimmed to it; one lying wholly outside ends
         // with zero or negative size and is skipped.
         if (srcX + w > imgW) {
            w = imgW - srcX;
         }

         if (srcY + h > imgH) {
            h = imgH - srcY;
         }

         if (w > 0 && h > 0) {
            int destX = x;
            int destY = y;
            // Flipping the whole frame mirrors each piece's offset and toggles the matching
            // transform bit: 1 for horizontal, 2 for vertical.
            if (flipH) {
               destX -= records[p + 2];
               transform ^= 1;
            } else {
               destX += records[p + 2];
            }

            if (flipV) {
               destY -= records[p + 3];
               transform ^= 2;
            } else {
               destY += records[p + 3];
            }

            int clipW;
            int clipH;
            // Bit 4 swaps the on-screen width and height, and the x shift then applies when bit 1
            // is clear instead of set; the destination moves back by the piece's size so it
            // extends from the offset in the mirrored direction.
            if ((transform & 4) != 0) {
               clipW = h;
               clipH = w;
               if ((transform & 1) == 0) {
                  destX -= h;
               }

               if ((transform & 2) != 0) {
                  destY -= w;
               }
            } else {
               clipW = w;
               clipH = h;
               if ((transform & 1) != 0) {
                  destX -= w;
               }

               if ((transform & 2) != 0) {
                  destY -= h;
               }
            }

            int rotation;
            int tmp;
            // drawRegion draws the whole transformed image, so srcX and srcY are moved to where
            // the piece lies in that transformed image; drawing at dest minus src then lands it at
            // dest. For transform 1 on a 100-pixel-wide image, srcX 10 with width 20 becomes 100 -
            // 10 - 20 = 70.
            switch(transform) {
            case 1:
               rotation = Sprite.TRANS_MIRROR;
               srcX = imgW - srcX - w;
               break;
            case 2:
               rotation = Sprite.TRANS_MIRROR_ROT180;
               srcY = imgH - srcY - h;
               break;
            case 3:
               rotation = Sprite.TRANS_ROT180;
               srcX = imgW - srcX - w;
               srcY = imgH - srcY - h;
               break;
            case 4:
               rotation = Sprite.TRANS_ROT90;
               tmp = srcX;
               srcX = imgH - srcY - h;
               srcY = tmp;
               break;
            case 5:
               rotation = Sprite.TRANS_MIRROR_ROT270;
               tmp = srcX;
               srcX = srcY;
               srcY = tmp;
               break;
            case 6:
               rotation = Sprite.TRANS_MIRROR_ROT90;
               tmp = srcX;
               srcX = imgH - srcY - h;
               srcY = imgW - tmp - w;
               break;
            case 7:
               rotation = Sprite.TRANS_ROT270;
               tmp = srcX;
               srcX = srcY;
               srcY = imgW - tmp - w;
               break;
            default:
               rotation = Sprite.TRANS_NONE;
            }

            // Pieces lying wholly above y 0 or starting at or below 320 are skipped, and the clip
            // is cut to the 0 to 320 band; x is not limited.
            if (destY + clipH >= 0 && destY < 320) {
               if (destY < 0) {
                  GameCanvas.graphics.setClip(destX, 0, clipW, clipH + destY);
                  GameCanvas.graphics.clipRect(destX, 0, clipW, clipH + destY);
               } else if (destY + clipH > 320) {
                  GameCanvas.graphics.setClip(destX, destY, clipW, 320 - destY);
                  GameCanvas.graphics.clipRect(destX, destY, clipW, 320 - destY);
               } else {
                  GameCanvas.graphics.setClip(destX, destY, clipW, clipH);
                  GameCanvas.graphics.clipRect(destX, destY, clipW, clipH);
               }

               if (rotation == Sprite.TRANS_NONE) {
                  // With no transform the plain drawImage is used; anchor 20 is Graphics.TOP |
                  // Graphics.LEFT.
                  GameCanvas.graphics.drawImage(this.image, destX - srcX, destY - srcY, 20);
               } else {
                  GameCanvas.graphics.drawRegion(this.image, 0, 0, this.image.getWidth(), this.image.getHeight(), rotation, destX - srcX, destY - srcY, 20);
               }
            }
         }
      }

   }

   public final void setNumberParams(int value, int x, int y, int numberKind, int digitH, int order) {
      this.numberParams[0] = value;
      this.numberParams[1] = x;
      this.numberParams[2] = y;
      this.numberParams[3] = numberKind;
      this.numberParams[4] = digitH;
      this.numberParams[5] = order;
      // numberParams[6] keeps the original x so drawNumber can restore it after centring.
      this.numberParams[6] = x;
   }

   /**
    * A yOffset of 0 draws nothing; otherwise the digits are drawn at y + yOffset.
    */
   public final void drawNumber(int yOffset) {
      // Values are clamped to 4 digits. The clamp is stored back into numberParams[0].
      if (this.numberParams[0] > 9999) {
         this.numberParams[0] = 9999;
      }

      if (yOffset != 0) {
         // The clip sits at y while the image is drawn at y - 86, so the glyphs come from row 86
         // of stageImage, each 9 by 13 pixels, digit d at column 9 * d.
         int imageY = this.numberParams[2] - 86;
         int[] digits = new int[4];
         digits[3] = this.numberParams[0] / 1000;
         digits[2] = this.numberParams[0] / 100 % 10;
         digits[1] = this.numberParams[0] / 10 % 10;
         digits[0] = this.numberParams[0] % 10;

         // drop leading zeros, keeping at least two digits
         int digitCount;
         // For 305 the digits are {5, 0, 3, 0}; digits[3] is 0 so the count falls to 3 and stops
         // at the 3. For 7 it stops at 2 and shows 07.
         for(digitCount = 4; digitCount > 2 && digits[digitCount - 1] <= 0; --digitCount) {
         }

         // Centres the number on x: three digits move it left by 3 * 9 / 2 = 13 pixels.
         this.numberParams[1] -= digitCount * 9 / 2;

         int startX = this.numberParams[1];
         for(int k = 0; k < digitCount; ++k) {
            GameCanvas.graphics.setClip(this.numberParams[1] + k * 9, this.numberParams[2] + yOffset, 9, 13);
            // digits is stored lowest first, so slot k draws digits[digitCount - 1 - k]; shifting
            // the image left by that digit times 9 puts its glyph under slot k's clip.
            GameCanvas.graphics.drawImage(GameCanvas.stageImage, startX + (k - digits[digitCount - 1 - k]) * 9, imageY + yOffset, 0);
         }

         this.numberParams[1] = this.numberParams[6];
      }
   }
}
