/*
 * Runs one timed board animation chosen by type, advanced by advance and painted by draw on a grid
 * of 55-pixel cells. Type 1 blinks a black square over a cell, 2 draws a link path between two
 * tiles with elimination sprites at both ends, 4 and 5 blink cursors or bomb sprites over listed
 * cells, 7 plays elimination sprites, and 3 slides tiles into a cell from one of four directions
 * and finally writes them into game.board. Types 2 and 4 to 7 finish once elapsed passes
 * threshold; type 3 steps through the pairs in params, rebuilding pathCells with buildPath between
 * steps and calling placePath at the end. Once done is set, advance does nothing.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.core.GameCanvas;
import app.core.GraphicsUtil;

/**
 * 游戏小工具类
 * 负责处理游戏中的各种小工具效果，包括：
 * 1. 方块闪烁遮挡
 * 2. 消除效果
 * 3. 路径构建
 * 4. 特殊方块效果
 */
public final class Gadget {
    /**
     * Picks the slide direction of type 3: 0 moves tiles down a column, 1 rightwards along a row,
     * 2 up a column and 3 leftwards along a row, with the new path values entering from the far
     * end.
     */
    private int direction;
    /** 小工具图片 */
    public static Image bomboImage;
    /** 消除效果图片 */
    public static Image eliminationImage;
    /** 水平连接图片 */
    public static Image conHorizontalImage;
    /** 垂直连接图片 */
    public static Image conVerticalImage;
    /** 小工具类型 */
    public int type;
    /** 每帧时长 */
    private int frameLength;
    /** 持续时间阈值 */
    private int threshold;
    /** 已用时间 */
    private int elapsed;
    /** 参数数组 */
    public int[] params;
    /** 路径值数组 */
    private int[] path;
    /**
     * Even index of the current (column, row) pair in params for type 3; it advances by two per
     * step.
     */
    private int stepIndex;
    /** 是否完成 */
    public boolean done;
    /** 路径单元格数组 */
    private int[] pathCells;

    /**
     * 构造函数，初始化小工具
     *
     * @param type 小工具类型
     * @param value 初始化值
     */
    public Gadget(int type, int[][] value) {
        this.type = type;
        elapsed = 0;
        done = false;
        // For every type but 2, params holds pairs of cell coordinates, column first; for type 2
        // params[0] is a segment count.
        switch (type) {
            case 1:
                frameLength = value[0][0];
                params = value[1];
                break;
            case 2:
            case 4:
            case 5:
            case 7:
                frameLength = value[0][0];
                threshold = value[0][1];
                params = value[1];
                break;
            case 3:
                threshold = value[0][0];
                direction = value[0][1];
                stepIndex = 0;
                params = value[1];
                // pathCells is filled only by buildPath, which this constructor never calls, so
                // buildPath must run before a type 3 gadget is drawn or placed.
                path = value[2];
            // Type 3 falls through to this empty case; type 6 itself keeps threshold at 0, so
            // advance ends it on its first positive deltaTime.
            case 6:
        }
    }

    /**
     * 为类型7的小工具随机生成路径值
     *
     * @param game 游戏实例
     */
    public final void randomizePath(PairMatchGame game) {
        // Only type 7 gets new path values; any other type returns with path unchanged.
        switch (type) {
            case 7:
                path = new int[16 * params.length];
                for (int i = 0; i < params.length * 8; i++) {
                    // Each pair entry is randomTwoDigits() % 2. The loop fills 8 * params.length
                    // pairs, which is exactly 16 * params.length entries.
                    path[2 * i] = game.randomTwoDigits() % 2;
                    path[2 * i + 1] = game.randomTwoDigits() % 2;
                }
            default:
                return;
        }
    }

    /**
     * 更新小工具状态
     *
     * @param deltaTime 时间增量
     * @param game 游戏实例
     */
    public final void advance(int deltaTime, PairMatchGame game) {
        if (done) {
            return;
        }
        switch (type) {
            // Type 1 never sets done here; it keeps blinking until done is set from outside, for
            // example by Grid.dismissGadget.
            case 1:
                elapsed += deltaTime;
                break;
            case 2:
            case 4:
            case 5:
            case 6:
            case 7:
                elapsed += deltaTime;
                // Strictly greater: with threshold 500 and 100 ms ticks, done is set on the sixth
                // tick, at elapsed 600.
                if (elapsed > threshold) {
                    done = true;
                    return;
                }
                break;
            case 3:
                elapsed += deltaTime;
                // Type 3 uses >= and then either finishes or restarts elapsed at 0, so time beyond
                // threshold is not carried into the next step.
                if (elapsed >= threshold) {
                    stepIndex += 2;
                    // Nothing is written to the board until the last pair: placePath uses the pair
                    // before stepIndex, which is then the last one, so earlier pairs are only
                    // shown sliding.
                    if (stepIndex == params.length) {
                        placePath(game);
                        done = true;
                        return;
                    } else {
                        elapsed = 0;
                        buildPath(game);
                    }
                }
        }
    }

    /**
     * 放置路径到游戏板上
     *
     * @param game 游戏实例
     */
    public final void placePath(PairMatchGame game) {
        // The pair is read from stepIndex - 2 because advance has already moved stepIndex past it.
        int col = params[stepIndex - 2];
        int lastRow = params[stepIndex - 1];
        int k = 0;
        switch (direction) {
            case 0:
                // Writes pathCells from the target cell outward, gathered tiles first and new path
                // values after, stopping at the board edge even if entries remain. Example:
                // lastRow 3, one gathered tile and a path of length 2 write rows 3, 2 and 1, and
                // removedCount drops twice.
                for (int r = lastRow; r > -1 && k < pathCells.length; r--) {
                    game.board[r][col] = pathCells[k++];
                    game.displayBoard[r][col] = game.board[r][col];
                    // removedCount drops once per new tile written back (the shifted tiles come
                    // first in pathCells), and the line's done flag is cleared, because those cells
                    // are occupied again.
                    if (k > pathCells.length - path.length) game.removedCount--;
                }
                game.columnDone[col] = false;
                break;
            case 1:
                for (int c = col; c > -1 && k < pathCells.length; c--) {
                    game.board[lastRow][c] = pathCells[k++];
                    game.displayBoard[lastRow][c] = game.board[lastRow][c];
                    if (k > pathCells.length - path.length) game.removedCount--;
                }
                game.rowDone[lastRow] = false;
                break;
            case 2:
                for (int r = lastRow; r < LevelConfig.rows && k < pathCells.length; r++) {
                    game.board[r][col] = pathCells[k++];
                    game.displayBoard[r][col] = game.board[r][col];
                    if (k > pathCells.length - path.length) game.removedCount--;
                }
                game.columnDone[col] = false;
                break;
            case 3:
                for (int c = col; c < LevelConfig.columns && k < pathCells.length; c++) {
                    game.board[lastRow][c] = pathCells[k++];
                    game.displayBoard[lastRow][c] = game.board[lastRow][c];
                    if (k > pathCells.length - path.length) game.removedCount--;
                }
                game.rowDone[lastRow] = false;
        }
        // advancePhase is called once, after the board has been updated.
        game.advancePhase();
    }

    /**
     * 构建路径：收集当前位置之外已有的方块，再接上路径值
     *
     * @param game 游戏实例
     */
    public final void buildPath(PairMatchGame game) {
        // s counts the gathered non-empty tiles; collected is sized for the case where every cell
        // on that side is filled, and only its first s entries are copied.
        int s = 0;
        int[] collected;
        int c;
        switch (direction) {
            case 0: {
                // Direction 0 gathers the tiles above row r in column c, nearest first, so the
                // nearest one lands in the target cell when placed.
                collected = new int[params[stepIndex + 1] + 1];
                c = params[stepIndex];
                int r = params[stepIndex + 1];
                for (int i = r - 1; i > -1; i--) {
                    if (game.board[i][c] != -1) {
                        collected[s++] = game.board[i][c];
                    }
                }
                // pathCells lists the gathered tiles followed by path, the order in which
                // placePath writes them and draw paints them.
                pathCells = new int[path.length + s];
                System.arraycopy(collected, 0, pathCells, 0, s);
                System.arraycopy(path, 0, pathCells, s, path.length);
                break;
            }
            case 1: {
                // Direction 1 gathers tiles in row params[stepIndex + 1] to the left of column c,
                // nearest first; collected has room for all c of them.
                collected = new int[params[stepIndex]];
                c = params[stepIndex];
                int dstCol = params[stepIndex + 1];
                for (int j = c - 1; j > -1; j--) {
                    if (game.board[dstCol][j] != -1) {
                        collected[s++] = game.board[dstCol][j];
                    }
                }
                pathCells = new int[path.length + s];
                System.arraycopy(collected, 0, pathCells, 0, s);
                System.arraycopy(path, 0, pathCells, s, path.length);
                break;
            }
            case 2: {
                // Direction 2 gathers the tiles below the target row, nearest first; collected
                // holds rows - row - 1 entries, zero when the target is the bottom row.
                collected = new int[LevelConfig.rows - params[stepIndex + 1] - 1];
                c = params[stepIndex];
                for (int r = params[stepIndex + 1] + 1; r < LevelConfig.rows; r++) {
                    if (game.board[r][c] != -1) {
                        collected[s++] = game.board[r][c];
                    }
                }
                pathCells = new int[path.length + s];
                System.arraycopy(collected, 0, pathCells, 0, s);
                System.arraycopy(path, 0, pathCells, s, path.length);
                break;
            }
            case 3: {
                // Direction 3 gathers the tiles to the right of column c in the same row, nearest
                // first.
                collected = new int[LevelConfig.columns - params[stepIndex] - 1];
                c = params[stepIndex];
                int dstCol = params[stepIndex + 1];
                for (int j = c + 1; j < LevelConfig.columns; j++) {
                    if (game.board[dstCol][j] != -1) {
                        collected[s++] = game.board[dstCol][j];
                    }
                }
                pathCells = new int[path.length + s];
                System.arraycopy(collected, 0, pathCells, 0, s);
                System.arraycopy(path, 0, pathCells, s, path.length);
            }
        }
    }

    /**
     * 绘制小工具效果
     */
    public final void draw(Graphics g, PairMatchGame game) {
        switch (type) {
            case 1:
                // Blinks with a period of 2*frameLength: with frameLength 200 the cell is covered
                // from 0 to 199 ms and visible from 200 to 399; the previous colour is restored
                // afterwards.
                if (elapsed / frameLength % 2 == 0) {
                    int c = g.getColor();
                    g.setColor(0);
                    g.fillRect(LevelConfig.gridStartX + params[0] * 55, LevelConfig.gridStartY + params[1] * 55, 50, 50);
                    g.setColor(c);
                    break;
                }
                break;
            case 2: {
                // params[0] is the number of segments: 1 joins the endpoints (params[1],
                // params[2]) and (params[3], params[4]) directly, 2 bends once at (params[5],
                // params[6]), and 3 bends twice via (params[5], params[6]) and (params[7],
                // params[8]).
                switch (params[0]) {
                    case 1:
                        drawConnector(g, params[1], params[2], params[3], params[4]);
                        break;
                    case 2:
                        drawConnector(g, params[1], params[2], params[5], params[6]);
                        drawConnector(g, params[5], params[6], params[3], params[4]);
                        break;
                    case 3:
                        drawConnector(g, params[1], params[2], params[5], params[6]);
                        drawConnector(g, params[7], params[8], params[3], params[4]);
                        drawConnector(g, params[5], params[6], params[7], params[8]);
                }

                eliminationImage = GraphicsUtil.loadImage(eliminationImage, "elimination.png");
                int animFrame = elapsed / frameLength;
                // i = 1 and 3 select the two endpoints; each sprite is drawn 8 px up and left of
                // the cell corner, and its frame index grows by one every frameLength ms.
                for (int i = 1; i < 5; i += 2) {
                    int x = LevelConfig.gridStartX + params[i] * 55;
                    int y = LevelConfig.gridStartY + params[i + 1] * 55;
                    GraphicsUtil.drawClippedImage(g, eliminationImage, x - 8, y - 8, 4, 1, animFrame, 0);
                }
                break;
            }
            case 3: {
                // Clipping to the grid hides tiles that are still outside it while they slide in;
                // the clip is reset to the whole screen afterwards.
                g.setClip(LevelConfig.gridStartX, LevelConfig.gridStartY, LevelConfig.gridWidth, LevelConfig.gridHeight);
                int x;
                int y;
                int animFrame;
                switch (direction) {
                    case 0:
                        x = LevelConfig.gridStartX + params[stepIndex] * 55;
                        y = LevelConfig.gridStartY + params[stepIndex + 1] * 55;
                        // The offset grows from 0 to 50 over threshold, and each tile is drawn 50
                        // px above the running y and then stepped a further 5 px, giving 55 px
                        // spacing. At half the threshold the first tile sits 25 px above the
                        // target cell; at the end it lands on it.
                        y += 50 * elapsed / threshold;
                        animFrame = game.animFrame;

                        for (int j = 0; j < pathCells.length; j++) {
                            y -= 50;
                            GraphicsUtil.drawClippedImage(g, GameMenuScreen.tilesImage, x, y, 10, 1, pathCells[j], animFrame);
                            y -= 5;
                        }
                        break;
                    case 1:
                        x = LevelConfig.gridStartX + params[stepIndex] * 55;
                        x += 50 * elapsed / threshold;
                        y = LevelConfig.gridStartY + params[stepIndex + 1] * 55;
                        animFrame = game.animFrame;

                        for (int j = 0; j < pathCells.length; j++) {
                            x -= 50;
                            GraphicsUtil.drawClippedImage(g, GameMenuScreen.tilesImage, x, y, 10, 1, pathCells[j], animFrame);
                            x -= 5;
                        }
                        break;
                    case 2:
                        x = LevelConfig.gridStartX + params[stepIndex] * 55;
                        y = LevelConfig.gridStartY + params[stepIndex + 1] * 55;
                        // Directions 2 and 3 count the offset down instead: at elapsed 0 the first
                        // tile is drawn 50 px past the target cell, and it reaches the cell when
                        // elapsed equals threshold.
                        y += 50 * (threshold - elapsed) / threshold;
                        animFrame = game.animFrame;

                        for (int j = 0; j < pathCells.length; j++) {
                            GraphicsUtil.drawClippedImage(g, GameMenuScreen.tilesImage, x, y, 10, 1, pathCells[j], animFrame);
                            y += 55;
                        }
                        break;
                    case 3:
                        x = LevelConfig.gridStartX + params[stepIndex] * 55;
                        x += 50 * (threshold - elapsed) / threshold;
                        y = LevelConfig.gridStartY + params[stepIndex + 1] * 55;
                        animFrame = game.animFrame;
                        for (int j = 0; j < pathCells.length; j++) {
                            GraphicsUtil.drawClippedImage(g, GameMenuScreen.tilesImage, x, y, 10, 1, pathCells[j], animFrame);
                            x += 55;
                        }
                        break;
                }
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                break;
            }
            case 4: {
                // Cursors are drawn only while elapsed/frameLength is even, so they blink with a
                // period of 2*frameLength.
                int animFrame = elapsed / frameLength % 2;
                if (animFrame == 1) {
                    return;
                }
                int count = params.length;
                for (int j = 0; j < count; j += 2) {
                    g.drawImage(PairMatchGame.cursorImage, LevelConfig.gridStartX + params[j] * 55, LevelConfig.gridStartY + params[j + 1] * 55, 0);
                }
                break;
            }
            case 5: {
                int animFrame = elapsed / frameLength % 2;
                if (animFrame == 1) {
                    return;
                }
                bomboImage = GraphicsUtil.loadImage(bomboImage, "bombo.png");
                // Because drawing stops on odd counts, the frame index passed here is always even:
                // 0, 2, 4 and so on.
                int frame = elapsed / frameLength;
                int count = params.length;
                for (int k = 0; k < count; k += 2) {
                    GraphicsUtil.drawClippedImage(g, bomboImage, LevelConfig.gridStartX + params[k] * 55, LevelConfig.gridStartY + params[k + 1] * 55, 3, 1, frame, 0);
                }
                break;
            }
            case 6:
            default:
                break;
            case 7: {
                eliminationImage = GraphicsUtil.loadImage(eliminationImage, "elimination.png");
                int animFrame = elapsed / frameLength;
                for (int i = 0; i < params.length; i += 2) {
                    // +25 reaches the centre of a 50-pixel cell, and -8 then offsets the sprite
                    // from that centre.
                    int x = LevelConfig.gridStartX + params[i] * 55 + 25;
                    int y = LevelConfig.gridStartY + params[i + 1] * 55 + 25;
                    GraphicsUtil.drawClippedImage(g, eliminationImage, x - 8, y - 8, 4, 1, animFrame, 0);
                }
                break;
            }
        }
    }

    /**
     * 绘制连接器
     */
    private void drawConnector(Graphics g, int col1, int row1, int col2, int row2) {
        int x;
        int y;
        int startX;
        int endX;
        int startY;
        int endY;
        // Equal columns mean a vertical segment; any other segment is drawn horizontally at row1.
        // A coordinate of -1, or one equal to columns or rows, stands for a position just outside
        // the grid, mapped to leftMargin, rightEdge, midY or bottomGap.
        if (col1 == col2) {
            conVerticalImage = GraphicsUtil.loadImage(conVerticalImage, "con_v.png");
            if (col1 == -1) {
                x = LevelConfig.leftMargin;
            } else if (col1 == LevelConfig.columns) {
                x = LevelConfig.rightEdge;
            } else {
                x = LevelConfig.gridStartX + col1 * 55 + 22;
            }
            // The rows are swapped so that the strip is always drawn downwards with a non-negative
            // height.
            if (row1 > row2) {
                int tmp = row1;
                row1 = row2;
                row2 = tmp;
            }
            if (row1 == -1) {
                startY = LevelConfig.midY + 5;
            } else {
                // The strip runs from 27 px into the upper cell to 22 px into the lower one: rows
                // 0 and 2 give 27 to 132 px below gridStartY, a height of 105.
                startY = LevelConfig.gridStartY + row1 * 55 + 27;
            }
            if (row2 == LevelConfig.rows) {
                endY = LevelConfig.bottomGap;
            } else {
                endY = LevelConfig.gridStartY + row2 * 55 + 22;
            }

            GraphicsUtil.tileImage(g, conVerticalImage, x, startY, 5, endY - startY);
        } else {
            conHorizontalImage = GraphicsUtil.loadImage(conHorizontalImage, "con_h.png");
            if (row1 == -1) {
                y = LevelConfig.midY;
            } else if (row1 == LevelConfig.rows) {
                y = LevelConfig.bottomGap;
            } else {
                y = LevelConfig.gridStartY + row1 * 55 + 25;
            }
            if (col1 > col2) {
                // x serves only as a swap temporary in this branch.
                x = col1;
                col1 = col2;
                col2 = x;
            }
            if (col1 == -1) {
                startX = LevelConfig.leftMargin + 5;
            } else {
                startX = LevelConfig.gridStartX + col1 * 55 + 27;
            }
            if (col2 == LevelConfig.columns) {
                endX = LevelConfig.rightEdge;
            } else {
                endX = LevelConfig.gridStartX + col2 * 55 + 22;
            }

            // Connector strips are 5 px thick and are tiled along their length.
            GraphicsUtil.tileImage(g, conHorizontalImage, startX, y, endX - startX, 5);
        }

    }
}
