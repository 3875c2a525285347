package game;

import app.core.GameCanvas;

public final class LevelConfig
{
  public static int bannerHeight;
  public static int panelHeight;
  public static int boardBottom;
  public static int hudHeight;
  public static int scaleDivisor;
  public static int boardRows;
  public static int centerY;
  public static int centerOffset;

  // per level group, five levels to a group
  public static final int[] levelBonuses = { 2000, 1500, 1000, 1000, 500 };

  /**
   * This table and the two below are indexed by (level - 1) / 5 and capped at 5, so levels 26 and
   * above share the last entry.
   */
  public static final int[] levelDelays = { 100, 80, 60, 40, 30, 20 };

  public static final int[] levelCounts = { 16, 16, 16, 16, 16, 10 };

  public static final int[] levelLimits = { 5, 3, 2, 2, 7, 8 };

  public static int startLives;
  public static int maxSlots;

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
  public static int menuTop;
  public static int spacing;
  public static int buttonY;
  public static int panelWidth;
  public static int labelY;
  public static int centerX;
  public static int iconSize;
  public static int barWidth;
  public static int padding;
  public static int smallGap;
  public static int lineHeight;
  public static int pageY;
  public static int titleY;
  public static int buttonWidth;
  public static int arrowSize;
  public static int fontHeight;
  public static int titleHeight;
  public static int markerSize;
  public static int footerY;
  public static int cardWidth;
  public static int cursorX;
  public static int scrollOffset;
  public static int cursorPad;
  public static int innerPad;
  public static int textWidth;
  public static int textLimit;
  public static int cellSize;
  public static int cellGap;
  public static int inset;
  public static int cellLeft;
  public static int cellRight;
  public static int cellSpan;
  public static int listTop;

  public static final void initLayout()
  {
    // Computed once; later screen-size changes are not picked up unless layoutReady is cleared.
    if (layoutReady)
    {
      return;
    }

    // space left after the margins and the top and bottom bars
    final int boxWidth = GameCanvas.screenWidth - 20;
    final int boxHeight = GameCanvas.screenHeight - 49 - 39 - 20;

    // cells on a 55 pixel pitch
    columns = (boxWidth + 5) / 55;
    rows = (boxHeight + 5) / 55;

    // center the grid
    gridStartX = GameCanvas.screenWidth - columns * 55 + 5 >> 1;
    // Height 320 gives boxHeight 212, 3 rows, and (212 + 20 - 165 + 5) / 2 + 49 = 85.
    gridStartY = (boxHeight + 20 - rows * 55 + 5 >> 1) + 49;

    leftMargin = gridStartX - 5 >> 1;

    rightEdge = GameCanvas.screenWidth - leftMargin - 5;

    midY = 49 + (gridStartY - 49 - 5 >> 1);

    bottomGap = GameCanvas.screenHeight - 39 - (gridStartY - midY);

    gridSpanX = GameCanvas.screenWidth - 2 * gridStartX;
    gridSpanY = GameCanvas.screenHeight - 2 * gridStartY;

    // Same span as the 55n - 5 used when counting cells: 4 columns give 215.
    gridWidth = 55 * columns - 5;
    gridHeight = 55 * rows - 5;

    layoutReady = true;
  }

  // default values
  static
  {
    bannerHeight = 46;
    panelHeight = 54;
    boardBottom = 119;
    hudHeight = 60;
    scaleDivisor = 15;
    boardRows = 40;
    centerY = GameCanvas.screenHeight + hudHeight >> 1;
    centerOffset = centerY * boardRows / scaleDivisor;

    boxWidth = 60;
    boxHeight = 80;
    menuTop = 165;
    spacing = 5;

    buttonY = 90;
    panelWidth = 228;
    labelY = 61;
    centerX = GameCanvas.screenWidth - panelWidth >> 1;

    iconSize = 27;
    barWidth = 192;
    padding = 15;
    smallGap = 34;
    lineHeight = 21;
    pageY = 62;
    titleY = 50;
    buttonWidth = 60;
    arrowSize = 28;
    fontHeight = 39;

    titleHeight = 49;
    markerSize = 23;
    footerY = 119;
    cardWidth = 60;
    cursorX = 96;
    scrollOffset = -256;
    cursorPad = 7;
    innerPad = 23;
    textWidth = 150;
    textLimit = 152;

    cellSize = 60;
    cellGap = 5;
    inset = 18;
    cellLeft = GameCanvas.screenHeight - cellSize >> 1;
    cellRight = GameCanvas.screenHeight + cellSize >> 1;
    cellSpan = cellRight * inset / cellGap;
    listTop = 165;

    startLives = 5;
    maxSlots = 12;
    layoutReady = false;
  }

  public static final int getDelayForLevel(int level)
  {
    // Integer division truncates toward zero, so levels 0 to -3 still map to group 0, while levels
    // of -4 or lower give a negative index and throw ArrayIndexOutOfBoundsException.
    int groupIndex = (level - 1) / 5;

    if (groupIndex > 5)
    {
      groupIndex = 5;
    }

    return levelDelays[groupIndex];
  }

  public static final int getBonusForLevel(int level)
  {
    int groupIndex = (level - 1) / 5;

    // The cap is 4 rather than 5 because levelBonuses has only five entries.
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

    // Limits are stored in tenths of the compared unit: level 12 falls in group 2, so values up to
    // 20 pass.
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
