package com.jalririx.playback.materialshowcaseview.target;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * for decoupling the concept of having a fixed target
 * or not, from the Sequence or ShowcaseView
 */
public class NoTarget implements Target {

  private int screenHeight;
  private int screenWidth;

  /**
   * A target representing no actual view. Will focus on the
   * horizontal center of the screen, one third down from the top
   * @param screenHeight the full height of the displayable screen
   * @param screenWidth the full width of the displayable screen
   */
  public NoTarget(int screenHeight, int screenWidth) {
    this.screenHeight = screenHeight;
    this.screenWidth = screenWidth;
  }

  @Override
  public Point getPoint() {
    // Integer division truncates: a 1080 x 1920 screen gives the point (540, 640).
    return new Point(screenWidth / 2, screenHeight / 3);
  }

  @Override
  public Rect getBounds() {
    // Always an empty rectangle at the origin, because this target has no area of its own.
    return new Rect(0, 0, 0, 0);
  }

}
