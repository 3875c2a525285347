/*
 * Holds the tile layout that is drawn for the board (cells), three timed grid rules and the list
 * of active Gadget animations. setGrid rebuilds cells from a source board, hiding alternate tiles
 * while rule 0 runs and overwriting a row or column with the lock value 10 while rule 1 runs.
 * update advances the rule timers, rebuilding cells whenever a rule changes state, then advances
 * each unfinished gadget and drops finished ones. storeSnapshot and addBombo add gadgets, and
 * dismissGadget ends one early.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.core.GraphicsUtil;

/**
 * 游戏网格类
 * 负责管理游戏中的网格状态、小工具效果和视觉表现，包括：
 * 1. 网格单元格的管理和更新
 * 2. 特殊效果和小工具的实现
 * 3. 游戏状态的快照和恢复
 * 4. 视觉效果的绘制和动画
 */
public final class Grid {
    /** 游戏规则参数数组 */
    public int[][] rules = new int[][]{{0, 5000, 2000, 0, -1}, {0, 5000, 0, -1, -1}, {0, 5000, 0}};
    /** 存储状态数组 */
    public int[][] storedState = new int[2][0];
    /** 网格单元格数组 */
    public int[][] cells;
    /** 小工具列表 */
    private Vector gadgets;

    /**
     * 添加小工具
     *
     * @param gadget 小工具对象
     */
    public final void addGadget(Gadget gadget) {
        if (gadgets == null) {
            gadgets = new Vector();
        }
        gadgets.addElement(gadget);
    }

    /**
     * 设置网格状态
     *
     * @param value 网格数据
     */
    public final void setGrid(int[][] value) {
        // cells takes the shape of value, but only LevelConfig.rows by LevelConfig.columns entries
        // are copied.
        cells = new int[value.length][value[0].length];
        int index = 0;
        for (int r = 0; r < LevelConfig.rows; r++) {
            for (int c = 0; c < LevelConfig.columns; c++) {
                int cell = value[r][c];
                cells[r][c] = cell;
                // While rule 0 is active, non-empty cells are counted in row-major order and
                // hidden where count + parity is even: with parity -1 or 1 the 1st, 3rd and later
                // odd-counted tiles hide, and with parity 0 the even-counted ones do.
                if (cell != -1 && rules[0][0] == 1 && (++index + rules[0][4]) % 2 == 0) {
                    cells[r][c] = -1;
                }
            }
        }

        if (rules[1][0] != 1) {
            return;
        }

        // A lock row in rules[1][3] takes precedence; otherwise the column in rules[1][4] is
        // filled with 10, which drawGrid paints as the lock image.
        if (rules[1][3] != -1) {
            for (int c = 0; c < LevelConfig.columns; c++) {
                cells[rules[1][3]][c] = 10;
            }
        } else {
            for (int r = 0; r < LevelConfig.rows; r++) {
                cells[r][rules[1][4]] = 10;
            }
        }

    }

    /**
     * 更新网格和小工具状态
     *
     * @param deltaTime 时间增量
     * @param game      游戏实例
     */
    public final void update(int deltaTime, PairMatchGame game) {
        if (rules[0][0] == 1) {
            // 记录更新前的时间
            int beforeTime = rules[0][3];
            // 更新时间
            rules[0][3] += deltaTime;
            // 检查是否超出持续时间
            if (rules[0][3] >= rules[0][1]) {
                // 结束该规则
                rules[0][0] = 0;
                setGrid(game.displayBoard);
            } else if (beforeTime / rules[0][2] != rules[0][3] / rules[0][2]) {
                rules[0][4] = ++rules[0][4] % 2;
                setGrid(game.displayBoard);
            }
        }

        if (rules[1][0] == 1) {
            rules[1][2] += deltaTime;
            if (rules[1][2] >= rules[1][1]) {
                // The row and column are reset to -1, so the next lock must set one of them before
                // being enabled. The grid is rebuilt after that, without the lock.
                rules[1][0] = 0;
                rules[1][3] = -1;
                rules[1][4] = -1;
                setGrid(game.displayBoard);
            }
        }

        if (rules[2][0] == 1) {
            rules[2][2] += deltaTime;
            if (rules[2][2] >= rules[2][1]) {
                rules[2][0] = 0;
            }
        }

        if (gadgets == null) {
            return;
        }

        // Only unfinished gadgets advance; finished ones stay in the list until purgeDone.
        for (int i = 0; i < gadgets.size(); i++) {
            Gadget gadget;
            if (!(gadget = (Gadget) gadgets.elementAt(i)).done) {
                gadget.advance(deltaTime, game);
            }
        }

        purgeDone();
    }

    /**
     * 解除指定类型的小工具
     *
     * @param type      小工具类型
     * @param criteria  匹配条件数组
     */
    public final void dismissGadget(int type, int[] criteria) {
        if (gadgets == null) {
            return;
        }

        for (int index = 0; index < gadgets.size(); index++) {
            Gadget gadget;
            // Only the first gadget of this type whose first criteria.length params equal criteria
            // is marked done, and an empty criteria matches the first of the type; removal waits
            // for the next purgeDone.
            if ((gadget = (Gadget) gadgets.elementAt(index)).type == type) {
                boolean matched = true;
                for (int i = 0; i < criteria.length; i++) {
                    if (criteria[i] != gadget.params[i]) {
                        matched = false;
                        break;
                    }
                }

                if (matched) {
                    gadget.done = true;
                    break;
                }
            }
        }
    }

    /**
     * 存储网格状态快照
     *
     * @param value 网格数据
     */
    public final void storeSnapshot(int[][] value) {
        // The type 4 gadget uses value[2] for frame length and threshold and value[0] as its cell
        // list; storedState keeps its own copies of value[0] and value[1], which purgeDone clears
        // when a type 4 gadget is removed.
        Gadget gadget = new Gadget(4, new int[][]{value[2], value[0]});
        storedState[0] = new int[value[0].length];
        System.arraycopy(value[0], 0, storedState[0], 0, value[0].length);
        storedState[1] = new int[value[1].length];
        System.arraycopy(value[1], 0, storedState[1], 0, value[1].length);
        addGadget(gadget);
    }

    /**
     * 添加Bombo小工具
     *
     * @param value 网格数据
     */
    public final void addBombo(int[][] value) {
        // value[1] supplies the frame length and threshold, and value[2] the cells to blink.
        addGadget(new Gadget(5, new int[][]{value[1], value[2]}));
    }

    /**
     * 清理已完成的小工具
     */
    private void purgeDone() {
        if (gadgets == null) {
            return;
        }

        for (int index = 0; index < gadgets.size(); index++) {
            Gadget gadget;
            if ((gadget = (Gadget) gadgets.elementAt(index)).done) {
                if (gadget.type == 4) {
                    storedState = new int[2][0];
                }

                gadgets.removeElementAt(index);
                // Stepping back keeps the element that moved into this index from being skipped.
                index--;
            }
        }

    }

    /**
     * 绘制小工具
     *
     * @param g 图形对象
     * @param game 游戏实例
     */
    public final void drawGadgets(Graphics g, PairMatchGame game) {
        if (gadgets == null) {
            return;
        }
        for (int i = 0; i < gadgets.size(); i++) {
            ((Gadget) gadgets.elementAt(i)).draw(g, game);
        }
    }

    /**
     * 绘制网格
     *
     * @param g 图形对象
     * @param bricks 方块图像
     * @param lock 锁定图像
     * @param animFrame 动画帧
     */
    public final void drawGrid(Graphics g, Image bricks, Image lock, int animFrame) {
        for (int row = 0; row < LevelConfig.rows; row++) {
            int y = LevelConfig.gridStartY + row * 55;
            for (int col = 0; col < LevelConfig.columns; col++) {
                int cellValue;
                // -1 marks an empty cell, which draws nothing.
                if ((cellValue = cells[row][col]) != -1) {
                    if (cellValue == 10) {
                        g.drawImage(lock, LevelConfig.gridStartX + col * 55, y, 0);
                    } else {
                        GraphicsUtil.drawClippedImage(g, bricks, LevelConfig.gridStartX + col * 55, y, 10, 1, cellValue, animFrame);
                    }
                }
            }
        }

    }
}
