/*
 * Plays one frame sequence of a TileSet, one tick per advance call, and draws the current frame.
 * start must come first: it picks the sequence and loads frame 0's duration from the tile set's
 * flat frame tables. Each advance counts down and moves on at zero, then wraps or stops on the
 * last frame.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimationPlayer implements SpriteConstants {

   TileSet tiles;

   int sequence;

   int frame;

   private int frameTicks;

   int originX;

   int originY;

   private boolean looping;

   boolean finished;

   public AnimationPlayer(TileSet tiles) {
      this.tiles = tiles;
      // Starts finished, so advance does nothing until start is called.
      this.finished = true;
   }

   final void setPosition(int x, int y) {
      this.originX = x;
      this.originY = y;
   }

   final void start(int sequence, boolean looping) {
      this.sequence = sequence;
      this.looping = looping;
      this.frame = 0;
      this.frameTicks = this.tiles.frameDurations[(this.tiles.sequenceStarts[this.sequence] & 0xffff) + this.frame] & 255;
      this.finished = false;
   }

   final void advance() {
      if (this.finished) {
         return;
      }
      this.frameTicks--;

      if (this.frameTicks <= 0) {
         this.frame++;
         if (this.frame >= (this.tiles.sequenceLengths[this.sequence] & 0xff)) {
            if (this.looping) {
               this.frame = 0;
            }
            else {
               // Steps back so frame stays the last valid index for the duration lookup below and
               // for later draws.
               this.frame--;
               this.finished = true;
            }
         }
         this.frameTicks = this.tiles.frameDurations[(this.tiles.sequenceStarts[this.sequence] & 0xffff) + this.frame] & 255;
      }
   }

   final void draw(Graphics graphics, int x, int y, int transform) {
      this.tiles.drawSequenceFrame(graphics, this.sequence, this.frame, x, y, transform);
   }

}
