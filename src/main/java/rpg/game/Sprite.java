/*
 * Base for animated battle actors: holds world position, size, velocity and animation state, and
 * leaves the frame data lookups to subclasses. paint uses frameGroup and frameValue to find the
 * current frame, then draws each part from partData and partBox with a transform chosen from the
 * part's signs and getFlip. tick and lastFrame step the frame and wrap it.
 */
package rpg.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Sprite {
  int posX;
  
  int posY;
  
  int width;
  
  int height;
  
  int kind;
  
  int actionId;
  
  int frameSet;
  
  int frameIndex;
  
  byte state;
  
  byte nextState;
  
  int baseFrame;
  
  int dx;
  
  int dy;
  
  boolean fresh;
  
  /**
   * computeBounds reuses this array, so each call overwrites the result of the previous one.
   */
  private int[] bounds = new int[4];
  
  abstract short frameValue(int index);
  
  abstract int frameGroup(int code);
  
  abstract short[] partData(int index);
  
  abstract short[] partBox(int part, int bank);
  
  abstract Image getImage(int index);
  
  int getFlip() {
        return 0;
    }
  
  
  
  /**
   * defaultDelay is shared by every sprite; delay is each instance's own countdown.
   */
  public static byte defaultDelay = 4;
  
  public byte delay = 4;
  
  static GameCanvas game;
  
  static ResourceLoader helper;
  
  static final void setGame(GameCanvas game) {
      Sprite.game = game;
      helper = GameCanvas.loader;
  }
  
  /**
   * The box is anchored at bottom center: posX 100, width 20 and height 30 give x 90 and y posY -
   * 30. With moved set, it uses the next position after adding dx and dy.
   */
  int[] computeBounds(boolean moved) {
      int i = moved ? (this.posX + this.dx) : this.posX;
      int j = moved ? (this.posY + this.dy) : this.posY;
      this.bounds[0] = i - (this.width >> 1);
      this.bounds[1] = j - this.height;
      this.bounds[2] = this.width;
      this.bounds[3] = this.height;
      return this.bounds;
  }
  
  public void advance() {
      this.posX += this.dx;
      this.posY += this.dy;
  }
  
  public void setPosition(int x, int y) {
      this.posX = x;
      this.posY = y;
  }
  
 
  
  public void setFrameSet(int frameSet) {
      this.frameSet = frameSet;
  }
  
 
  
  public int lastFrame()
  {
    return ResourceLoader.roleFrames[this.kind][frameGroup(this.state) + this.frameSet].length - 1;
  }

  // 按两个值的符号选择绘制变换
  private static final int transformFor(int first, int second) {
      // Returns 0 when both values are non-negative, 1 when only the second is negative, 2 when
      // only the first is, and 3 when both are.
      if (first >= 0 && second >= 0) {
          return 0;
      }
      if (first >= 0 && second < 0) {
          return 1;
      }
      if (first < 0 && second >= 0) {
          return 2;
      }
      return 3;
  }

  /**
   * A frame is a run of four shorts per part: image index (also the box bank), part id, x offset
   * and y offset. A mirrored axis negates its offset, subtracts the box size and flips the sign
   * passed to transformFor. Any exception is printed with the last part's image index and the rest
   * of the frame is skipped.
   */
  void paint(Graphics graphics) {
      short part = 0;
      try {
          int x = 0;
          int y = 0;
          int transform = 0;
          short[] frame = partData(frameValue(frameGroup(this.state) + this.frameSet));
          for (int k = 0; k < frame.length >> 2; k++) {
              short[] box = partBox(frame[(k << 2) + 1], frame[k << 2]);
              part = frame[k << 2];
              Image image = getImage(frame[k << 2]);
              switch (getFlip()) {
                  case 0:
                      transform = transformFor(frame[k << 2], frame[(k << 2) + 1]);
                      x = ResourceLoader.toScreenX(this.posX) + frame[k * 4 + 2];
                      y = ResourceLoader.toScreenY(this.posY) + frame[k * 4 + 3];
                      break;
                  case 1:
                      transform = transformFor(frame[k << 2], -frame[(k << 2) + 1]);
                      x = ResourceLoader.toScreenX(this.posX) - frame[k * 4 + 2] - box[2];
                      y = ResourceLoader.toScreenY(this.posY) + frame[k * 4 + 3];
                      break;
                  case 2:
                      transform = transformFor(-frame[k << 2], frame[(k << 2) + 1]);
                      x = ResourceLoader.toScreenX(this.posX) + frame[k * 4 + 2];
                      y = ResourceLoader.toScreenY(this.posY) - frame[k * 4 + 3] - box[3];
                      break;
                  case 3:
                      transform = transformFor(-frame[k << 2], -frame[(k << 2) + 1]);
                      x = ResourceLoader.toScreenX(this.posX) - frame[k * 4 + 2] - box[2];
                      y = ResourceLoader.toScreenY(this.posY) - frame[k * 4 + 3] - box[3];
                      break;
                  default:
                      break;
              }
              ResourceLoader.drawTransformed(graphics, box, x, y, transform, image);
          }
          return;
      } catch (Exception ex) {
          System.out.println(new StringBuffer().append(" paint err: ").append(ex).append(" kk :").append(part).toString());
      }
  }

  void tick() {
      // Post-decrement: with delay 4 the frame steps on every fifth call, and past the last frame
      // it wraps to 0.
      if (this.delay-- <= 0) {
          this.delay = defaultDelay;
          this.frameIndex++;
      }
      if (this.frameIndex > lastFrame()) {
          this.frameIndex = 0;
      }
  }
}
