/*
 * Holds static layout sizes and per-level tuning tables. The static initializer sets fixed pixel
 * sizes when the class loads, along with values derived from the screen size. initLayout then
 * computes the grid geometry once, guarded by layoutReady. The level lookups map a level to a
 * group of five levels and clamp the group to the last table entry.
 */
package game;

import app.core.GameCanvas;

public final class LevelConfig
{
  public static int comboDigitWidth;
  public static int comboDigitHeight;
  public static int comboLabelWidth;
  public static int comboHeight;
  public static int comboStepPx;
  public static int comboStepMs;
  public static int comboRise;
  public static int comboTime;

  // per level group, five levels to a group
  public static final int[] levelBonuses = { 2000, 1500, 1000, 1000, 500 };

  /**
   * Six entries, one per group. The delay, count and limit lookups clamp to index 5, so levels 26
   * and up all share the last entry.
   */
  public static final int[] levelDelays = { 100, 80, 60, 40, 30, 20 };

  public static final int[] levelCounts = { 16, 16, 16, 16, 16, 10 };

  public static final int[] levelLimits = { 5, 3, 2, 2, 7, 8 };

  public static int refillStepPx;
  public static int refillStepMs;

  // grid layout (computed once)
  public static boolean layoutReady;
  public static int columns;
  public static int rows;
  public static int gridStartX;
  public static int gridStartY;
  public static int gridWidth;
  public static int gridHeight;
  public static int leftMargin;
  public static int rightEdge;
  public static int midY;
  public static int bottomGap;
  public static int gridSpanX;
  public static int gridSpanY;

  public static int boxWidth;
  public static int boxHeight;
  public static int pauseListMinHeight;
  public static int pauseRows;
  public static int switchOffsetX;
  public static int timeBarWidth;
  public static int timeBarRise;
  public static int timeBarX;
  public static int timeFillX;
  public static int timeFillWidth;
  public static int timeFillY;
  public static int timeFillHeight;
  public static int timeTileWidth;
  public static int softKeyWidth;
  public static int softKeyHeight;
  public static int gaugeLabelWidth;
  public static int gaugeLabelHeight;
  public static int cornerWidth;
  public static int titleHeight;
  public static int gaugeDigitHeight;
  public static int bannerWidth;
  public static int comboLabelHeight;
  public static int labelBoxX;
  public static int labelBoxY;
  public static int labelInsetX;
  public static int labelInsetY;
  public static int frame4Width;
  public static int frame4Height;
  public static int bannerHeight;
  public static int bannerStepPx;
  public static int bannerStepMs;
  public static int bannerStartY;
  public static int bannerRise;
  public static int bannerTime;
  public static int pauseTouchWidth;

  /**
   * Later calls return at once while layoutReady is true. The local boxWidth and boxHeight shadow
   * the static fields of the same names, so those fields keep their initializer values of 60 and
   * 80.
   */
  public static final void initLayout()
  {
    if (layoutReady)
    {
      return;
    }

    // space left after the margins and the top and bottom bars
    final int boxWidth = GameCanvas.screenWidth - 20;
    // Subtracts 49 for the top bar, 39 for the bottom bar and 20 for the margins.
    final int boxHeight = GameCanvas.screenHeight - 49 - 39 - 20;

    // cells on a 55 pixel pitch
    columns = (boxWidth + 5) / 55;
    rows = (boxHeight + 5) / 55;

    // center the grid
    gridStartX = GameCanvas.screenWidth - columns * 55 + 5 >> 1;
    gridStartY = (boxHeight + 20 - rows * 55 + 5 >> 1) + 49;

    leftMargin = gridStartX - 5 >> 1;

    rightEdge = GameCanvas.screenWidth - leftMargin - 5;

    midY = 49 + (gridStartY - 49 - 5 >> 1);

    bottomGap = GameCanvas.screenHeight - 39 - (gridStartY - midY);

    gridSpanX = GameCanvas.screenWidth - 2 * gridStartX;
    gridSpanY = GameCanvas.screenHeight - 2 * gridStartY;

    // The span without the trailing gap, so 4 columns give 215 pixels.
    gridWidth = 55 * columns - 5;
    gridHeight = 55 * rows - 5;

    layoutReady = true;
  }

  // default values
  static
  {
    comboDigitWidth = 46;
    comboDigitHeight = 54;
    comboLabelWidth = 119;
    comboHeight = 60;
    comboStepPx = 15;
    comboStepMs = 40;
    // The shift binds after the addition. For example, a 320 pixel screen gives (320 + 60) >> 1 =
    // 190, and comboTime = 190 * 40 / 15 = 506 in integer math.
    comboRise = GameCanvas.screenHeight + comboHeight >> 1;
    comboTime = comboRise * comboStepMs / comboStepPx;

    boxWidth = 60;
    boxHeight = 80;
    pauseListMinHeight = 165;
    pauseRows = 5;

    switchOffsetX = 90;
    timeBarWidth = 228;
    timeBarRise = 61;
    timeBarX = GameCanvas.screenWidth - timeBarWidth >> 1;

    timeFillX = 27;
    timeFillWidth = 192;
    timeFillY = 15;
    timeFillHeight = 34;
    timeTileWidth = 21;
    softKeyWidth = 62;
    softKeyHeight = 50;
    gaugeLabelWidth = 60;
    gaugeLabelHeight = 28;
    cornerWidth = 39;

    titleHeight = 49;
    gaugeDigitHeight = 23;
    bannerWidth = 119;
    comboLabelHeight = 60;
    labelBoxX = 96;
    labelBoxY = -256;
    labelInsetX = 7;
    labelInsetY = 23;
    frame4Width = 150;
    frame4Height = 152;

    bannerHeight = 60;
    bannerStepPx = 5;
    bannerStepMs = 18;
    bannerStartY = GameCanvas.screenHeight - bannerHeight >> 1;
    bannerRise = GameCanvas.screenHeight + bannerHeight >> 1;
    bannerTime = bannerRise * bannerStepMs / bannerStepPx;
    pauseTouchWidth = 165;

    refillStepPx = 5;
    refillStepMs = 12;
    layoutReady = false;
  }

  public static final int getDelayForLevel(int level)
  {
    // Levels 1 to 5 map to group 0 and levels 6 to 10 to group 1. Integer division truncates
    // toward zero, so levels 0 down to -3 also land in group 0. Lower levels give a negative
    // index, which the array access rejects with an exception.
    int groupIndex = (level - 1) / 5;

    if (groupIndex > 5)
    {
      groupIndex = 5;
    }

    return levelDelays[groupIndex];
  }

  public static final int getBonusForLevel(int level)
  {
    // Clamps to 4 because levelBonuses has only five entries, so every level from 21 up gets 500.
    int groupIndex = (level - 1) / 5;

    if (groupIndex > 4)
    {
      groupIndex = 4;
    }

    return levelBonuses[groupIndex];
  }

  public static final int getCountForLevel(int level)
  {
    int groupIndex = (level - 1) / 5;

    if (groupIndex > 5)
    {
      groupIndex = 5;
    }

    return levelCounts[groupIndex];
  }

  public static final boolean isWithinLimit(int level, int value)
  {
    int groupIndex = (level - 1) / 5;

    if (groupIndex > 5)
    {
      groupIndex = 5;
    }

    // The limit is the table entry times ten. For example, level 12 is in group 2, giving a limit
    // of 20: a value of 20 passes and 21 fails.
    if (value <= levelLimits[groupIndex] * 10)
    {
      return true;
    }
    else
    {
      return false;
    }
  }
}
