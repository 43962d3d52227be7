/*
 * Unpacks a byte blob into parallel tables: tile sizes, groups of offset parts, sequences of
 * frames, colour palettes and packed pixel indices. Drawing runs frame to group to part to tile,
 * and groups may nest through part flag 8. Each tile is either decoded on every draw and drawn
 * with drawRGB, or built once per palette into a cached Image. The text routines read bytes as
 * group codes, with 255 as a line break and 254 as a palette switch. totalWidth, totalHeight,
 * tilePixels and runBuffer are static, so every instance shares them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileSet implements SpriteConstants {

   private int tileCount;

   private int groupCount;

   private int sequenceCount;

   private byte[] tileWidths;

   private byte[] tileHeights;

   private byte[] groupSizes;

   private byte[] partTiles;

   private byte[] partFlags;

   private byte[] partX;

   private byte[] partY;

   private short[] groupStarts;

   byte[] sequenceLengths;

   private byte[] frameTiles;

   byte[] frameDurations;

   private byte[] frameFlags;

   private byte[] frameX;

   private byte[] frameY;

   short[] sequenceStarts;

   private int colorFormat;

   private int paletteCount;

   private int indexBits;

   private int indexMask;

   int paletteIndex;

   private int[][] palettes;

   private byte[] pixelIndices;

   private short[] tileOffsets;

   private int flags;

   static RaceCar currentCar = null;

   private static int[] tilePixels = new int[4096];

   private static int[] runBuffer = new int[75];

   static int totalWidth = 0;

   private static int totalHeight = 0;

   Image[][] imageCache;

   /**
    * Reads the blob in a fixed order, with pos at the next byte: counts at bytes 1 to 3, widths,
    * heights, a 16-bit part count, group sizes, part tiles, x/y pairs, part flags, a 16-bit frame
    * count, sequence lengths, frame tiles, x/y pairs, durations, frame flags, a format byte, a
    * palette size byte, palettes, tile end offsets and pixel bytes.
    */
   public TileSet(byte[] bs, int offset, int flags) {
      this.flags = flags;
      this.tileCount = bs[1] & 0xff;
      this.groupCount = bs[2] & 0xff;
      this.sequenceCount = bs[3] & 0xff;
      this.tileWidths = new byte[this.tileCount];
      this.tileHeights = new byte[this.tileCount];
      System.arraycopy(bs, 4, this.tileWidths, 0, this.tileCount);
      int pos = 4 + this.tileCount;
      System.arraycopy(bs, pos, this.tileHeights, 0, this.tileCount);
      pos += this.tileCount;
      int partCount = Game.readShort(bs, pos) & 0xffff;
      pos += 2;
      if (this.groupCount > 0) {
         this.groupSizes = new byte[this.groupCount];
         this.groupStarts = new short[this.groupCount];
         System.arraycopy(bs, pos, this.groupSizes, 0, this.groupCount);
         pos += this.groupCount;
         int partStart = 0;
         // Starts are running sums of the sizes, so sizes 3, 2, 4 give starts 0, 3, 5, and group 1
         // owns parts 3 and 4.
         for (int g = 0; g < this.groupCount; g++) {
            this.groupStarts[g] = (short)partStart;
            partStart += this.groupSizes[g] & 0xff;
         }

      }
      if (partCount > 0) {
         this.partTiles = new byte[partCount];
         this.partFlags = new byte[partCount];
         this.partX = new byte[partCount];
         this.partY = new byte[partCount];
         System.arraycopy(bs, pos, this.partTiles, 0, partCount);
         int k = pos + partCount;
         // Offsets come as interleaved signed x,y bytes, so parts may sit left of or above their
         // origin.
         for (int p = 0; p < partCount; p++) {
            this.partX[p] = bs[k++];
            this.partY[p] = bs[k++];
         }

         System.arraycopy(bs, k, this.partFlags, 0, partCount);
         pos = k + partCount;
      }
      int flatCount = Game.readShort(bs, pos) & 0xffff;
      pos += 2;
      if (this.sequenceCount > 0) {
         this.sequenceLengths = new byte[this.sequenceCount];
         this.sequenceStarts = new short[this.sequenceCount];
         System.arraycopy(bs, pos, this.sequenceLengths, 0, this.sequenceCount);
         pos += this.sequenceCount;
         int frameStart = 0;
         int s = 0;
         // Same running sum as for groups; sequence s owns flat frames sequenceStarts[s] onward,
         // sequenceLengths[s] of them.
         while (s < this.sequenceCount) {
            this.sequenceStarts[s] = (short)frameStart;
            frameStart += this.sequenceLengths[s] & 0xff;
            s++;
         }

      }
      if (flatCount > 0) {
         this.frameTiles = new byte[flatCount];
         this.frameDurations = new byte[flatCount];
         this.frameFlags = new byte[flatCount];
         this.frameX = new byte[flatCount];
         this.frameY = new byte[flatCount];
         System.arraycopy(bs, pos, this.frameTiles, 0, flatCount);
         int k = pos + flatCount;
         for (int f = 0; f < flatCount; f++) {
            this.frameX[f] = bs[k++];
            this.frameY[f] = bs[k++];
         }

         System.arraycopy(bs, k, this.frameDurations, 0, flatCount);
         k += flatCount;
         System.arraycopy(bs, k, this.frameFlags, 0, flatCount);
         pos = k + flatCount;
      }
      int formatByte = bs[pos++] & 0xff;
      // The top three bits give the colour format and the low five the palette count; 0x43 gives
      // format 2 with 3 palettes.
      this.colorFormat = formatByte >> 5 & 0x7;
      this.paletteCount = formatByte & 0x1f;
      int paletteSize = bs[pos++] & 0xff;
      int basePaletteCount = this.paletteCount;
      // flag 4 reserves one extra, initially empty palette
      if ((this.flags & 4) != 0) {
         this.paletteCount++;
      }
      this.palettes = new int[this.paletteCount][paletteSize];
      int pal;
      int ent;
      int color;
      // ARGB1555
      if (this.colorFormat == 0) {
         pal = 0;
         while (pal < basePaletteCount) {
            for (ent = 0; ent < paletteSize; ent++) {
               color = Game.readShort(bs, pos) & 0xffff;
               pos += 2;
               // Alpha is one bit, so each colour is fully opaque or fully clear; 5-bit channels
               // scale to 0..255, 31 giving 255 and 16 giving 131.
               int alpha = (color & 0x8000) == 32768 ? 255 : 0;
               int red = (color & 0x7c00) >> 10;
               red = red * 255 / 31;
               int green = (color & 0x3e0) >> 5;
               green = green * 255 / 31;
               int blue = color & 0x1f;
               blue = blue * 255 / 31;
               this.palettes[pal][ent] = alpha << 24 | red << 16 | green << 8 | blue;
            }
            pal++;
         }
      }
      // ARGB4444
      if (this.colorFormat == 1) {
         pal = 0;
         while (pal < basePaletteCount) {
            for (ent = 0; ent < paletteSize; ent++) {
               color = Game.readShort(bs, pos) & 0xffff;
               pos += 2;
               int alpha = (color & 0xf000) >> 12;
               // Each 4-bit channel scales to 0..255, so 15 gives 255 and 8 gives 136.
               alpha = alpha * 255 / 15;
               int red = (color & 0xf00) >> 8;
               red = red * 255 / 15;
               int green = (color & 0xf0) >> 4;
               green = green * 255 / 15;
               int blue = color & 0xf;
               blue = blue * 255 / 15;
               this.palettes[pal][ent] = alpha << 24 | red << 16 | green << 8 | blue;
            }
            pal++;
         }
      }
      // ARGB8888
      if (this.colorFormat == 2) {
         pal = 0;
         while (pal < basePaletteCount) {
            for (ent = 0; ent < paletteSize; ent++) {
               this.palettes[pal][ent] = Game.readInt(bs, pos);
               pos += 4;
            }
            pal++;
         }
      }
      // RGBA8888, rotated into ARGB
      if (this.colorFormat == 3) {
         pal = 0;
         while (pal < basePaletteCount) {
            for (ent = 0; ent < paletteSize; ent++) {
               color = Game.readInt(bs, pos);
               pos += 4;
               // The low byte moves to the top, so 0x11223344 becomes 0x44112233.
               this.palettes[pal][ent] = (color & 0xff) << 24 | color >>> 24 << 16 | (color >> 16 & 0xff) << 8 | color >> 8 & 0xff;
            }
            pal++;
         }
      }
      // indexBits counts the bits needed for the largest index paletteSize-1: size 16 gives 4 bits
      // and mask 15, size 128 gives 7, size 256 gives 8.
      int bits = paletteSize - 1;
      this.indexBits = 0;
      while (bits > 0) {
         this.indexBits++;
         bits >>= 1;
      }
      this.indexMask = (1 << this.indexBits) - 1;
      // tileOffsets holds tileCount+1 boundaries, so tile t's packed bytes run from tileOffsets[t]
      // to tileOffsets[t+1]; the last boundary is the pixel byte count.
      this.tileOffsets = new short[this.tileCount + 1];
      this.tileOffsets[0] = 0;
      int r = 1;
      while (r <= this.tileCount) {
         this.tileOffsets[r] = Game.readShort(bs, pos);
         pos += 2;
         r++;
      }
      int pixelCount = this.tileOffsets[this.tileCount] & 0xffff;
      this.pixelIndices = new byte[pixelCount];
      System.arraycopy(bs, pos, this.pixelIndices, 0, pixelCount);
      // Flag 2 builds an Image for every tile in every palette, the flag-4 palette included as it
      // stands now, then drops the decode tables.
      if ((this.flags & 2) != 0) {
         for (pal = 0; pal < this.paletteCount; pal++) {
            this.cacheTile(pal, -1, -1);
         }

         this.releaseTables();
      }
   }

   /**
    * After this, decodeTile, tintPalette and cacheTile on tiles not yet cached would dereference
    * null.
    */
   final void releaseTables() {
      this.palettes = null;
      this.pixelIndices = null;
      this.tileOffsets = null;
   }

   /**
    * The low three transform bits are mirror bits: 2 flips horizontally, 1 vertically. Each part's
    * flags are XORed in, so a flipped part inside a flipped group comes out upright.
    */
   final void drawGroup(Graphics graphics, int group, int x, int y, int transform) {
      int start;
      int end = (start = this.groupStarts[group] & 0xffff) + (this.groupSizes[group] & 0xff);
      int mirror = transform & 0x7;

      for (int i = start; i < end; i++) {
         int tile = this.partTiles[i] & 0xff;
         int px = this.partX[i];
         int py = this.partY[i];
         int tileFlags = this.partFlags[i] ^ mirror;
         int dx;
         int dy;

         // flag 8 marks a part that is itself a group
         if ((tileFlags & 8) != 0) {
            // A nested group's offset is only negated here, because the recursive call mirrors
            // that group's own parts.
            if ((mirror & 2) != 0)
               dx = x - px;
            else
               dx = x + px;
            if ((mirror & 1) != 0)
               dy = y - py;
            else
               dy = y + py;
            // Only the low three bits of tileFlags act as mirror bits in the call, so flag 8 does
            // not carry down.
            drawGroup(graphics, tile, dx, dy, tileFlags);
         }
         else
         {
            // With currentCar set, tile 36 is replaced by the first part of group 83 plus rank (rank
            // 255 hides it), and tile 35 by the first part of group 95 plus level.
            if (currentCar != null) {
               if (tile == 36) {
                  if (currentCar.rank == 255) {
                     continue;
                  }
                  int idx = this.groupStarts[83 + currentCar.rank] & 0xffff;
                  // In group 77 the replacement is right-aligned within tile 36's width: width 40,
                  // replacement offset 2 and width 10 add 28.
                  if (group == 77) {
                     px += (this.tileWidths[tile] & 0xff) - this.partX[idx] - (this.tileWidths[this.partTiles[idx] & 0xff] & 0xff);
                  } else {
                     px += this.partX[idx];
                  }

                  py += this.partY[idx];
                  tile = this.partTiles[idx] & 0xff;
               } else if (tile == 35) {
                  tile = this.partTiles[this.groupStarts[95 + currentCar.level] & 0xffff] & 0xff;
               }
            }

            // A flip moves the tile's far edge onto the origin, so the size is subtracted to find
            // the top-left corner; x 100, px 5 and width 20 give dx 75.
            if ((mirror & 2) != 0) {
               dx = x - px - (this.tileWidths[tile] & 0xff);
            } else {
               dx = px + x;
            }

            if ((mirror & 1) != 0) {
               dy = y - py - (this.tileHeights[tile] & 0xff);
            } else {
               dy = py + y;
            }

            drawTile(graphics, tile, dx, dy, tileFlags);
         }
      }

   }
   /**
    * Finds the frame's flat index and offsets the origin by the frame's x,y, negated under the
    * same mirror bits. It then draws the frame's group with the frame flags XORed into those bits.
    */
   final void drawSequenceFrame(Graphics graphics, int sequence, int frame, int x, int y, int transform) {
      int index = (this.sequenceStarts[sequence] & 0xffff) + frame;
      int mirror;
      int ox;
      if (((mirror = transform & 0x7) & 2) != 0) {
         ox = x - this.frameX[index];
      } else {
         ox = x + this.frameX[index];
      }

      int oy;
      if ((mirror & 1) != 0) {
         oy = y - this.frameY[index];
      } else {
         oy = y + this.frameY[index];
      }

      this.drawGroup(graphics, this.frameTiles[index] & 0xff, ox, oy, mirror ^ this.frameFlags[index]);
   }

   /**
    * Decodes a whole tile into the shared tilePixels. The next call overwrites it, so
    * use the result at once.
    */
   private int[] decodeTile(int palette, int tile) {
      int start = this.tileOffsets[tile] & 0xffff;
      int end = this.tileOffsets[tile + 1] & 0xffff;
      int outIndex = 0;
      int last = 0;
      int[] colors = this.palettes[palette];
      int i = start;
      int code;
      int color;
      if (this.indexBits == 8) {
         // one palette index per byte
         for (; i < end; i++) {
            tilePixels[outIndex] = colors[this.pixelIndices[i] & 0xff];
            outIndex++;
         }
      } else if (this.indexBits == 7) {
         // non-negative bytes are palette indices, negative bytes repeat the last color
         while (i < end) {
            // Bytes 5 then -3 write colour 5 once, then three more times.
            if ((code = this.pixelIndices[i++]) >= 0) {
               last = colors[code];
               tilePixels[outIndex++] = last;
               continue;
            }

            for (; code < 0; code++) {
               tilePixels[outIndex++] = last;
            }
         }
      }
      else {
         // low bits hold the palette index, high bits the number of extra repeats
         while (i < end) {
            // With 4 index bits, byte 0x23 writes colour 3 plus two repeats, three pixels in all.
            code = this.pixelIndices[i++] & 255;
            color = colors[code & this.indexMask];
            int repeat = code >> this.indexBits;
            tilePixels[outIndex++] = color;

            for (; repeat > 0; repeat--) {
               tilePixels[outIndex++] = color;
            }
         }
      }
      return tilePixels;
   }

   // code 255 is a line break, 254 is followed by a palette index byte
   final void measureText(byte[] bs, int start, int end) {
      // The first tile of group 36 sets the line height, and each code adds its group's first tile
      // width. Codes A, B, 255, C with widths 5, 6, 9 and line height 8 leave totalWidth 11 and
      // totalHeight 16.
      totalWidth = 0;
      totalHeight = this.tileHeights[this.partTiles[this.groupStarts[36] & 0xffff] & 0xff] & 0xff;
      int maxWidth = 0;

      int pos;
      for (pos = start; pos < end; ++pos) {
         int code;
         if ((code = bs[pos] & 0xff) == 255) {
            if (maxWidth < totalWidth) {
               maxWidth = totalWidth;
            }

            totalWidth = 0;
            totalHeight += this.tileHeights[this.partTiles[this.groupStarts[36] & 0xffff] & 0xff] & 0xff;
         } else {
            if (code == 254) {
               ++pos;
               continue;
            }

            totalWidth += this.tileWidths[this.partTiles[this.groupStarts[code] & 0xffff] & 0xff] & 0xff;
         }
      }


      if (totalWidth < maxWidth) {
         totalWidth = maxWidth;
      }
   }

   /**
    * Draws each code's group left to right, moving on by its first tile's width. 255 returns to
    * startX one line lower, and 254 sets paletteIndex from the next byte, which still holds after
    * the call.
    */
   final void drawCodes(Graphics graphics, byte[] bs, int start, int end, int x, int y) {
      int startX = x;
      int i = start;

      while (i < end) {
         int code;
         if ((code = bs[i] & 0xff) == 254) {
            ++i;
            this.paletteIndex = bs[i] & 0xff;
            ++i;
         } else if (code == 255) {
            y += this.tileHeights[this.partTiles[this.groupStarts[36] & 0xffff] & 0xff] & 0xff;
            x = startX;
            ++i;
         } else {
            drawGroup(graphics, code, x, y, 0);
            x += this.tileWidths[this.partTiles[this.groupStarts[code] & 0xffff] & 0xff] & 0xff;
            ++i;
         }
      }

   }

   /**
    * Here transform bits are anchors, not mirrors: 1 centres, 8 right-aligns, 2 centres vertically
    * and 32 bottom-aligns, while 0 skips measuring. Centring 30-wide text at x 100 starts it at
    * 85. The caller's paletteIndex comes back at the end.
    */
   final void drawTextAligned(Graphics graphics, byte[] bs, int start, int end, int x, int y, int transform, int palette) {
      int savedIndex = this.paletteIndex;
      this.paletteIndex = palette;
      if (transform != 0) {
         this.measureText(bs, start, end);
         if ((transform & 1) != 0) {
            x -= totalWidth >> 1;
         } else if ((transform & 8) != 0) {
            x -= totalWidth;
         }

         if ((transform & 2) != 0) {
            y -= totalHeight >> 1;
         } else if ((transform & 32) != 0) {
            y -= totalHeight;
         }
      }

      this.drawCodes(graphics, bs, start, end, x, y);
      this.paletteIndex = savedIndex;
   }
   // runBuffer holds triples of line start, line end and line width; code 36 is a break point
   final void drawWrappedText(Graphics graphics, byte[] bs, int start, int end, int x, int y, int wrapWidth, int unused1, int transform, int unused2, int length) {
      // length caps the total bytes drawn over all lines, control codes included; a negative value
      // means the whole range.
      if (length == 0) {
         return;
      }

      if (length < 0) {
         length = end - start;
      }

      int lineHeight = this.tileHeights[this.partTiles[this.groupStarts[36] & 0xffff] & 0xff] & 0xff;
      int runCount = 0;
      int lines = 1;
      int breakStart = -1;
      int lastBreak = -1;
      int pos = start;
      runBuffer[0] = start;
      runBuffer[2] = 0;
      while (pos < end) {
         int code;
         if ((code = bs[pos] & 0xff) == 254) {
            pos += 2;
            continue;
         }

         // An explicit break ends the current run here and opens the next one just after it, with
         // width 0.
         if (code == 255) {
            runBuffer[runCount + 1] = pos;
            runBuffer[runCount + 3] = pos + 1;
            runBuffer[runCount + 5] = 0;
            pos++;
            runCount += 3;
            lines++;
            breakStart = -1;
            continue;
         }

         // Remembers the latest break code and the line width before it, so a later overflow can
         // split the line there.
         if (code == 36) {
            breakStart = pos;
            lastBreak = runBuffer[runCount + 2];
            runBuffer[runCount + 2] += this.tileWidths[this.partTiles[this.groupStarts[code] & 0xffff] & 0xff] & 0xff;
            pos++;
            continue;
         }

         runBuffer[runCount + 2] += this.tileWidths[this.partTiles[this.groupStarts[code] & 0xffff] & 0xff] & 0xff;

         // Past wrapWidth, and only after a break code, the line ends at that break. What followed
         // the break, less the break's own width, carries over: width 20 before a 4-wide break and
         // 35 in all give a 20-wide line with 11 carried.
         if (runBuffer[runCount + 2] > wrapWidth && breakStart >= 0) {
            int overflow = runBuffer[runCount + 2] - lastBreak - (this.tileWidths[this.partTiles[this.groupStarts[36] & 0xffff] & 0xff] & 0xff);
            runBuffer[runCount + 1] = breakStart;
            runBuffer[runCount + 2] = lastBreak;
            runCount += 3;
            lines++;
            runBuffer[runCount] = breakStart + 1;
            runBuffer[runCount + 2] = overflow;
            breakStart = -1;
         }

         ++pos;
      }

      // Closes the last run at the end of the scanned bytes.
      runBuffer[runCount + 1] = pos;
      if ((transform & 2) != 0) {
         y -= lines * lineHeight >> 1;
      } else if ((transform & 32) != 0) {
         y -= lines * lineHeight;
      }

      int savedIndex = this.paletteIndex;
      // Each call starts from palette 0, but a 254 inside one line carries into later lines.
      this.paletteIndex = 0;
      int run = 0;
      for (int line = 0; line < lines; line++) {
         int lineX;
         if ((transform & 1) != 0) {
            lineX = x - (runBuffer[run + 2] >> 1);
         } else if ((transform & 8) != 0) {
            lineX = x - runBuffer[run + 2];
         } else {
            lineX = x;
         }

         // Once length runs out, this line's end is pulled back by the excess: 7 bytes left and a
         // 10-byte line draw 7. Later lines then end before they start and draw nothing.
         if ((length -= runBuffer[run + 1] - runBuffer[run]) <= 0) {
            runBuffer[run + 1] -= Math.abs(length);
         }

         this.drawCodes(graphics, bs, runBuffer[run], runBuffer[run + 1], lineX, y);
         run += 3;
         y += lineHeight;
      }

      this.paletteIndex = savedIndex;
   }
   /**
    * Scales the alpha of palette 0 in place by alpha/255 and keeps RGB, so calls compound: alpha
    * 128 twice takes 255 to 64. Images already built keep their old colours.
    */
   final void tintPalette(int unused1, int unused2, int alpha) {
      int[] source = this.palettes[0];
      int[] target;
      int length = (target = this.palettes[0]).length;

      for (int i = 0; i < length; i++) {
         int color;
         target[i] = ((color = source[i]) >>> 24) * alpha / 255 << 24 | (color >> 16 & 0xff) << 16 | (color >> 8 & 0xff) << 8 | (color & 0xff);
      }
   }
   /**
    * -1 stands for the first or last tile. Only Images still missing are built, from decodeTile
    * output with alpha kept, and the outer array is sized to paletteCount on first use.
    */
   final void cacheTile(int palette, int from, int to) {
      if (from == -1) {
         from = 0;
      }

      if (to == -1) {
         to = this.tileCount - 1;
      }

      if (this.imageCache == null) {
         this.imageCache = new Image[this.paletteCount][];
      }

      if (this.imageCache[palette] == null) {
         this.imageCache[palette] = new Image[this.tileCount];
      }

      for (int t = from; t <= to; t++) {
         if (this.imageCache[palette][t] == null) {
            this.imageCache[palette][t] = Image.createRGBImage(this.decodeTile(palette, t), this.tileWidths[t] & 0xff, this.tileHeights[t] & 0xff, true);
         }
      }
   }

   /**
    * Drops every cached Image, so later draws decode again or, under flag 1, rebuild, which needs
    * the decode tables.
    */
   final void clearImageCache(int unused) {
      this.imageCache = null;
   }

   /**
    * Uses the cached Image for the current palette when present. Otherwise flag 1 caches this tile
    * first, and without it the tile is decoded and drawn unmirrored with drawRGB, skipped when
    * wholly outside the clip.
    */
   final void drawTile(Graphics graphics, int tile, int x, int y, int transform) {
      int w = this.tileWidths[tile] & 255;
      int h = this.tileHeights[tile] & 255;
      if (this.imageCache == null || this.imageCache[this.paletteIndex] == null || this.imageCache[this.paletteIndex][tile] == null) {
         if ((this.flags & 1) == 0) {
            if (x + w >= graphics.getClipX() && x <= graphics.getClipX() + graphics.getClipWidth() && y + h >= graphics.getClipY() && y <= graphics.getClipY() + graphics.getClipHeight()) {
               graphics.drawRGB(this.decodeTile(this.paletteIndex, tile), 0, w, x, y, w, h, true);
            }

            return;
         }

         this.cacheTile(this.paletteIndex, tile, tile);
      }

      // drawGroup has already found the top-left corner, so anchor 0 places that corner at x,y
      // while the low three bits flip the image.
      graphics.drawRegion(this.imageCache[this.paletteIndex][tile], 0, 0, w, h, transform & 7, x, y, 0);
   }

}
