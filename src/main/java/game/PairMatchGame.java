/*
 * Runs a tile-pairing puzzle on a grid of values, with -1 for an empty cell. FIRE on two equal
 * tiles removes them when findPath joins them with up to three straight legs, and onPairsCleared
 * scores the clear with combo multipliers, energy and rising level targets. update drives the
 * timers each frame, regenerates a board with no joinable pair, offers hints and, after a quiet
 * spell, lets dropPieces refill emptied cells from one of four rotating directions. board holds
 * the logical tiles and displayBoard what is drawn during a refill, and removals write both. The
 * shared Grid and EffectManager carry mode flags, gadgets and the stored hint, and
 * startLevel(true) must run before anything else.
 */
package game;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.core.GameCanvas;
import app.core.GraphicsUtil;
import app.core.SaveData;

public final class PairMatchGame {
    /**
     * Drives the item, idle-effect and random-cell draws; generateBoard and takeMatched use a
     * separate Random of their own.
     */
    public Random random = new Random();

    /**
     * Overwritten with the same constant on every scaleRandom call; only its low 16 bits take part
     * in the multiply.
     */
    public int scrambleKey;
    /**
     * While its busy flag is set, update only ticks the effects, and cursor moves and auto hints
     * do nothing. selectAt ignores taps while effects[1][0] is nonzero, and moveCursor ignores
     * input while it is 1.
     */
    public EffectManager events;
    /**
     * Milliseconds counted toward the next events.chooseEffect call; the limit is the level's
     * count from LevelConfig times 1000.
     */
    private int autoTickCount;
    private int autoTickLimit;
    /**
     * Holds the animated gadgets and the rule flags. rules[0] and rules[1] switch drawing and
     * cursor movement to its own cells grid, rules[1] also holds back refills, and rules[2] lets
     * any two tiles be removed without a path.
     */
    public Grid effects;
    /**
     * Logical tiles indexed [row][col]; generateBoard fills them with 0 to 9. Matching, the stuck
     * check and refill scanning all read this array.
     */
    public int[][] board;
    /**
     * Used by drawing and cursor movement while animating is set. dropPieces blanks the cells
     * ahead of each refill here, so during a refill it can differ from board.
     */
    public int[][] displayBoard;

    /**
     * Set by dropPieces and cleared only by advancePhase. While it is set, no new drop, stuck
     * check, bomb or refill timer runs.
     */
    public boolean animating;
    /**
     * One flag per column in phases 0 and 2, or per row in phases 1 and 3, for each line that
     * received a refill gadget; advancePhase waits until every flag of the current orientation is
     * false.
     */
    public boolean[] columnDone;
    public boolean[] rowDone;
    /**
     * Number of empty cells gathered by the current dropPieces call, summed across all lines.
     */
    public int removedCount;
    /**
     * Phase 0 scans columns top to bottom, 1 scans rows left to right, 2 scans columns bottom to
     * top and 3 scans rows right to left when collecting empty cells.
     */
    public int phase; // refill direction, cycles through 0..3

    public int level;
    public int score;
    /**
     * Cumulative: each startLevel adds level * 100, so levels 1, 2 and 3 need 100, 300 and 600
     * points since the last full reset.
     */
    public int targetScore;
    /**
     * Milliseconds the level-up banner has been shown; drawBonus positions the banner from it.
     */
    public int bonusTimer;
    /**
     * Serves two roles, both in milliseconds: the longest gap between clears that still continues
     * a combo, and the quiet time updateCombo waits before refilling.
     */
    public int timeLimit;
    /**
     * Counts down from comboTime after each combo step; the combo number is drawn only while this
     * is positive.
     */
    private int comboTimeLeft;
    /**
     * Left edge of the combo display, computed once per combo step so the digits and label are
     * centred together.
     */
    private int comboBarX;
    private int comboTier;
    /**
     * Falls by the elapsed milliseconds in each non-busy update. A normal clear restores 500 per
     * coordinate value, so a pair of four values gives 2000, and the total is capped at maxEnergy,
     * the level's delay from LevelConfig times 1000.
     */
    public int energy;
    public int maxEnergy;
    /**
     * Cells cleared since the last refill, counted as coordinate-array length / 2. takeMatched
     * hands that many new values to dropPieces and then resets it.
     */
    int matchedCount;

    /**
     * Time of the previous normal clear; 0 means none yet this level, and startLevel resets it to
     * 0.
     */
    long lastComboMillis;
    /**
     * Milliseconds since the last refill or combo step; updateCombo triggers dropPieces once this
     * passes timeLimit.
     */
    long idleMillis;
    /**
     * comboCount drops back to 0 after a slow clear, while comboCountShown keeps the last value
     * reached for the display.
     */
    int comboCount;
    int comboCountShown;
    Image comboImage;

    int idleTime;
    /**
     * Lets the one-time idle effect fire once per full reset.
     */
    boolean idleArmed = true;
    SaveData store;
    int[] rankScores = null;
    String[] rankNames = null;
    /**
     * True when the ranking table is full and the new score beats an entry, so saveRanking
     * replaces the lowest record instead of adding one.
     */
    boolean rankLoaded;
    /**
     * Set after each stuck check so that the check runs once per clear or finished refill;
     * onPairsCleared and advancePhase clear it.
     */
    boolean refillPending = false;

    /**
     * -1 means nothing is selected. selectedCol and selectedRow are always assigned together.
     */
    public int selectedCol = -1;
    public int selectedRow = -1;
    public int cursorCol = 0;
    public int cursorRow = 0;

    Image selectIcon;
    /**
     * Milliseconds since the current selection began. drawBoard shows the selection icon during
     * even 200 ms windows, so resetting this makes the highlight appear at once.
     */
    private int elapsedTime;
    private Image djImage;
    public boolean bonusActive;
    /**
     * Frame index passed to every tile draw; startLevel sets it to 0.
     */
    public int animFrame = 1;
    static Image cursorImage;

    /**
     * With fullReset, the board, both effect managers, the line flags, score and counters are
     * rebuilt. Without it, only the per-level values below change, so score and board carry across
     * a level-up. A board with an odd cell count gets one blank so that the remaining cells split
     * into pairs.
     */
    public final void startLevel(boolean fullReset) {
        if (fullReset) {
            idleTime = 0;
            idleArmed = true;
            events = new EffectManager();
            effects = new Grid();
            board = generateBoard(LevelConfig.columns, LevelConfig.rows, LevelConfig.rows * LevelConfig.columns % 2 == 0 ? 0 : 1);
            displayBoard = new int[LevelConfig.rows][LevelConfig.columns];
            for (int row = 0; row < LevelConfig.rows; row++) {
                for (int col = 0; col < LevelConfig.columns; col++) {
                    displayBoard[row][col] = board[row][col];
                }
            }
            columnDone = new boolean[LevelConfig.columns];
            rowDone = new boolean[LevelConfig.rows];
            score = 0;
            level = 0;
            targetScore = 0;
            phase = 0;
            idleMillis = 0L;
            cursorCol = 0;
            cursorRow = 0;
            matchedCount = 0;
            refillPending = false;
            animating = false;
        }
        // Per-level part: combo state is dropped and the next level's timers come from
        // LevelConfig.
        comboCount = 0;
        lastComboMillis = 0L;
        animFrame = 0;
        // Incremented before use, so a full reset yields level 1 with targetScore 100, and the
        // next level-up gives level 2 with targetScore 300.
        level++;
        targetScore += level * 100;
        autoTickCount = 0;
        autoTickLimit = LevelConfig.getCountForLevel(level) * 1000;
        bonusTimer = 0;
        maxEnergy = LevelConfig.getDelayForLevel(level) * 1000;
        // Each level starts with full energy.
        energy = maxEnergy;
        timeLimit = LevelConfig.getBonusForLevel(level);
    }

    // Generate board with random tile values, some cells may be -1 (empty)
    public final int[][] generateBoard(int width, int height, int blankCount) {
        // Works in three passes. First it marks blankCount random cells as holes, then it lists
        // the remaining positions in row-major order, and finally it repeatedly takes the last
        // listed position plus a random earlier one, gives both the same value and drops them from
        // the list. If an odd number of positions remains, one listed cell stays -1, because the
        // pair loop stops when last reaches 0.
        Random rnd = new Random();
        int[][] result = new int[height][width];
        int[][] filled = new int[height][width];
        int totalCells = height * width;
        int remaining = blankCount; // Blank cells count (odd leads to 1 random blank)
        int positionCount = totalCells - remaining;

        // Fill with full cells matrix
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                filled[row][col] = 1;
            }
        }
        // Randomly assign blanks
        while (remaining > 0) {
            // Rejection sampling: a pick that is already a hole is retried, so exactly blankCount
            // distinct cells become holes.
            int rowPick = Math.abs(rnd.nextInt() % height);
            int colPick = Math.abs(rnd.nextInt() % width);
            if (filled[rowPick][colPick] == 1) {
                filled[rowPick][colPick] = 0; 
                remaining--;
            }
        }
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                result[row][col] = -1;
            }
        }

        int[][] positions = new int[positionCount][2]; 
        int idx = 0;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                if (filled[row][col] == 1) {
                    positions[idx][0] = row; // row index
                    positions[idx][1] = col; // col index
                    idx++;
                }
            }
        }
        // Each pair of cells shares a value
        int last = positionCount - 1;
        boolean hasRemainder = false;
        int half;
        // perValue caps how many pairs each of the ten values may get, rounded up. For example, 18
        // pairs give perValue 2 with hasRemainder true, while 20 pairs give exactly 2 with no
        // remainder.
        int perValue = (half = positionCount / 2) / 10;
        if (half > perValue * 10) {
            perValue++;
            hasRemainder = true;
        }
        
        // Track how many of each value used
        int[] valueCounts = new int[10];
        // Iterate in pairs
        for (; last > 0; last--, last--) {
            // Each pass uses positions[last] as the first tile and ends with the list two entries
            // shorter: one for last itself and one for the partner shifted out below it.
            int row0 = positions[last][0];
            int col0 = positions[last][1];
            
            int value;
            // Ensure each value cannot be used more than allowed
            while (true) {
                // With a remainder, a random value is accepted while it has fewer than perValue -
                // 1 pairs. Failing that, the lowest value with no pair yet is used if one exists;
                // otherwise the random value is accepted only if this pair brings it exactly to
                // perValue. For 18 pairs, every value gets one pair before eight of them get a
                // second.
                if (hasRemainder) {
                    if (valueCounts[value = Math.abs(rnd.nextInt()) % 10] + 1 < perValue) break;
                    int freeSlot;
                    if (perValue > 1) {
                        for (freeSlot = 0; freeSlot < valueCounts.length && valueCounts[freeSlot] != 0; freeSlot++) {}
                        if (freeSlot != valueCounts.length) {
                            value = freeSlot;
                            break;
                        }
                    }
                    if (valueCounts[value] + 1 != perValue) continue;
                    break;
                }
                // Without a remainder, the cap is simply perValue pairs per value.
                if (valueCounts[value = Math.abs(rnd.nextInt()) % 10] + 1 <= perValue) break;
            }
            valueCounts[value]++;
            result[row0][col0] = value;
            
            // Second tile for same value
            int swapIdx = Math.abs(rnd.nextInt()) % last;
            int swapRow = positions[swapIdx][0];
            int swapCol = positions[swapIdx][1];
            result[swapRow][swapCol] = value;
            
            // Remove used position from list
            for (int shift = swapIdx; shift < last; shift++) {
                positions[shift][0] = positions[shift + 1][0];
                positions[shift][1] = positions[shift + 1][1];
            }
        }
        return result;
    }

    // Pointer selection: moves the cursor to the cell under (x, y) and selects it
    public final void selectAt(int x, int y) {
        // Taps are ignored while events.effects[1][0] is nonzero. Tiles are 50 pixels square at a
        // 55-pixel pitch, so taps in the 5-pixel gaps hit nothing. With gridStartX 10, x = 70
        // lands in column 1 (65 to 115), while x = 62 matches no column and the tap is dropped. A
        // hit moves the cursor and then acts as FIRE, so the usual selection and matching rules
        // apply.
        if (events.effects[1][0] != 0) return;
        int col;
        for (col = 0; col < LevelConfig.columns; col++) {
            if (x >= LevelConfig.gridStartX + col * 55 
                && x <= LevelConfig.gridStartX + col * 55 + 50) {
                break;
            }
        }
        if (col == LevelConfig.columns) return;
        
        for (int row = 0; row < LevelConfig.rows; row++) {
            if (y >= LevelConfig.gridStartY + row * 55 
                && y <= LevelConfig.gridStartY + row * 55 + 50) {
                cursorCol = col;
                cursorRow = row;
                moveCursor(Canvas.FIRE);
                break;
            }
        }
    }

    /**
     * The idle, stuck and hint checks run every frame. While events.busy is set, only the effects
     * are ticked, so energy, the banner, the combo display, gadgets and the refill timer all
     * pause.
     */
    public final void update(int elapsed) {
        updateIdle(elapsed);
        regenerateIfStuck();
        updateAutoHint(elapsed);
        if (events.busy) {
            events.tick(elapsed, this);
            return;
        }
        if (bonusActive) {
            bonusTimer += elapsed;
            // When the banner time runs out, one random effect from 23 to 28 is queued through the
            // -1 sentinel of updateIdle.
            if (bonusTimer > LevelConfig.bannerTime) {
                bonusActive = false;
                updateIdle(-1);
            }
        }
        if (comboTimeLeft > 0) {
            comboTimeLeft -= elapsed;
            if (comboTimeLeft <= 0) comboTimeLeft = 0;
        }
        elapsedTime += elapsed;
        // Energy is counted in milliseconds and falls by the frame's elapsed time.
        energy -= elapsed;
        effects.update(elapsed, this);
        events.tick(elapsed, this);
        updateCombo(elapsed);
    }

    /**
     * An elapsed value of -1 is a sentinel meaning "queue a random follow-up effect"; any other
     * value advances the idle clock. The clock advances on every call, not only on idle frames.
     * Effect 22 fires once the clock reaches 1500 ms and events are not busy, and it does not fire
     * again until a full reset rearms it.
     */
    private final void updateIdle(int elapsed) {
        if (elapsed != -1) {
            if (!idleArmed) return;
            idleTime += elapsed;
            if (idleTime >= 1500 && !events.busy) {
                idleArmed = false;
                events.queueEffect(22);
            }
        } else {
            // scaleRandom never returns a negative number, so % 6 gives 0 to 5 and the effect id
            // is 23 to 28.
            int eid = 23 + scaleRandom(random.nextInt()) % 6;
            events.queueEffect(eid);
        }
    }

    /**
     * When no pair can be joined, a fresh full board replaces the current one and is copied into a
     * new displayBoard. matchedCount restarts at 0, and the selection highlight gadget is
     * dismissed.
     */
    private final void regenerateIfStuck() {
        if (animating) return;
        if (refillPending) return;
        if (!hasAvailablePair(true)) {
            board = generateBoard(LevelConfig.columns, LevelConfig.rows, LevelConfig.rows * LevelConfig.columns % 2 == 0 ? 0 : 1);
            displayBoard = new int[LevelConfig.rows][LevelConfig.columns];
            for (int row = 0; row < LevelConfig.rows; row++) {
                for (int col = 0; col < LevelConfig.columns; col++) {
                    displayBoard[row][col] = board[row][col];
                }
            }
            cursorCol = 0;
            cursorRow = 0;
            matchedCount = 0;
            if (selectedCol != -1) {
                effects.dismissGadget(1, new int[]{selectedCol, selectedRow});
            }
        }
        // Set even when a pair exists, so the nested pair search is not repeated every frame; the
        // next clear or the end of a refill clears it again.
        refillPending = true;
    }

    /**
     * Counts only non-busy time and stops once fewer than two cells remain uncleared. Each time
     * autoTickLimit ms have built up, the counter restarts and events.chooseEffect picks an
     * effect; with a count of 5 from LevelConfig, that happens every 5000 ms.
     */
    public final void updateAutoHint(int elapsed) {
        int remaining = LevelConfig.rows * LevelConfig.columns - matchedCount;
        if (remaining < 2) return;
        if (events.busy) return;
        autoTickCount += elapsed;
        if (autoTickCount < autoTickLimit) return;
        autoTickCount = 0;
        events.chooseEffect(this);
    }

    /**
     * Acts as the refill timer. After timeLimit ms with cleared cells waiting, no refill running
     * and rules[1] off, dropPieces runs. Because onPairsCleared resets idleMillis on each combo
     * step, a quick run of clears holds the refill back.
     */
    public final void updateCombo(int elapsed) {
        if (animating) return;
        if (effects.rules[1][0] == 1) return;
        if (matchedCount == 0) return;
        
        idleMillis += elapsed;
        if (idleMillis > timeLimit) {
            idleMillis = 0L;
            dropPieces();
        }
    }

    /**
     * Builds a one-row board of 2 * matchedCount cells with no blanks and keeps its first
     * matchedCount values, so refill values come from 0 to 9. Reading and resetting matchedCount
     * happen under the object lock.
     */
    private final synchronized int[] takeMatched() {
        int[] taken = new int[matchedCount];
        System.arraycopy(generateBoard(matchedCount * 2, 1, 0)[0], 0, taken, 0, matchedCount);
        matchedCount = 0;
        return taken;
    }

    /**
     * Collects the empty cells of board line by line, in the scan order of the current phase, and
     * pairs each with the next value from takeMatched. Each line's cells and values go to a type 3
     * Gadget that builds its own movement path. pieceIdx runs across all lines, so values are
     * consumed in overall scan order, and each line with a hole sets the done flag that
     * advancePhase checks.
     */
    private final void dropPieces() {
        if (matchedCount == 0) return;
        if (animating) return;
        animating = true;
        removedCount = 0;
        int[] taken = takeMatched();
        int pieceIdx = 0;
        // The refill direction depends on the current phase
        switch (phase) {
            case 0:
                for (int col = 0; col < LevelConfig.columns; col++) {
                    int lastRow = -1;
                    // coords holds col,row pairs and values holds one entry per cell; both grow by
                    // one copied array per hole.
                    int[] coords = new int[0];
                    int[] values = new int[0];
                    for (int row = 0; row < LevelConfig.rows; row++) {
                        if (board[row][col] == -1) {
                            removedCount++;
                            int[] nc = new int[coords.length + 2];
                            System.arraycopy(coords, 0, nc, 0, coords.length);
                            nc[coords.length] = col;
                            nc[coords.length + 1] = row;
                            coords = new int[nc.length];
                            System.arraycopy(nc, 0, coords, 0, nc.length);
                            int[] nv = new int[values.length + 1];
                            System.arraycopy(values, 0, nv, 0, values.length);
                            nv[values.length] = taken[pieceIdx];
                            values = new int[nv.length];
                            System.arraycopy(nv, 0, values, 0, nv.length);
                            pieceIdx++;
                            lastRow = row;
                        }
                    }
                    // displayBoard is blanked from the top of the column down to, but not
                    // including, the lowest hole. For example, holes at rows 1 and 4 blank rows 0
                    // to 3, and row 4 is already empty.
                    if (lastRow != -1) {
                        columnDone[col] = true;
                        for (int row = 0; row < lastRow; row++) {
                            displayBoard[row][col] = -1;
                        }
                        // The first entry is the time to move one 50-pixel tile, which is 50 /
                        // refillStepPx steps of refillStepMs each, followed by the phase. The
                        // division truncates first, so a refillStepPx of 15 gives 3 steps, and
                        // with refillStepMs 30 that is 90.
                        int[][] snapshot = new int[][]{{50 / LevelConfig.refillStepPx * LevelConfig.refillStepMs, phase}, coords, values};
                        Gadget gadget = new Gadget(3, snapshot);
                        gadget.buildPath(this);
                        effects.addGadget(gadget);
                    }
                }
                break;
            case 1:
                for (int row = 0; row < LevelConfig.rows; row++) {
                    int emptyCol = -1;
                    int[] cList = new int[0];
                    int[] vList = new int[0];
                    for (int col = 0; col < LevelConfig.columns; col++) {
                        if (board[row][col] == -1) {
                            removedCount++;
                            int[] nc = new int[cList.length + 2];
                            System.arraycopy(cList, 0, nc, 0, cList.length);
                            nc[cList.length] = col;
                            nc[cList.length + 1] = row;
                            cList = new int[nc.length];
                            System.arraycopy(nc, 0, cList, 0, nc.length);
                            int[] nv = new int[vList.length + 1];
                            System.arraycopy(vList, 0, nv, 0, vList.length);
                            nv[vList.length] = taken[pieceIdx];
                            vList = new int[nv.length];
                            System.arraycopy(nv, 0, vList, 0, nv.length);
                            pieceIdx++;
                            emptyCol = col;
                        }
                    }
                    // Blanks from the left edge up to, but not including, the rightmost hole in
                    // the row.
                    if (emptyCol != -1) {
                        rowDone[row] = true;
                        for (int col = 0; col < emptyCol; col++) {
                            displayBoard[row][col] = -1;
                        }
                        int[][] snapshot = new int[][]{{50 / LevelConfig.refillStepPx * LevelConfig.refillStepMs, phase}, cList, vList};
                        Gadget gadget = new Gadget(3, snapshot);
                        gadget.buildPath(this);
                        effects.addGadget(gadget);
                    }
                }
                break;
            case 2:
                for (int col = 0; col < LevelConfig.columns; col++) {
                    int emptyRow = -1;
                    int[] cList = new int[0];
                    int[] vList = new int[0];
                    for (int row = LevelConfig.rows - 1; row > -1; row--) {
                        if (board[row][col] == -1) {
                            removedCount++;
                            int[] nc = new int[cList.length + 2];
                            System.arraycopy(cList, 0, nc, 0, cList.length);
                            nc[cList.length] = col;
                            nc[cList.length + 1] = row;
                            cList = new int[nc.length];
                            System.arraycopy(nc, 0, cList, 0, nc.length);
                            int[] nv = new int[vList.length + 1];
                            System.arraycopy(vList, 0, nv, 0, vList.length);
                            nv[vList.length] = taken[pieceIdx];
                            vList = new int[nv.length];
                            System.arraycopy(nv, 0, vList, 0, nv.length);
                            pieceIdx++;
                            emptyRow = row;
                        }
                    }
                    // emptyRow ends as the topmost hole because the scan runs upward, so blanking
                    // runs from it to the bottom edge.
                    if (emptyRow != -1) {
                        columnDone[col] = true;
                        for (int row = emptyRow; row < LevelConfig.rows; row++) {
                            displayBoard[row][col] = -1;
                        }
                        int[][] snapshot = new int[][]{{50 / LevelConfig.refillStepPx * LevelConfig.refillStepMs, phase}, cList, vList};
                        Gadget gadget = new Gadget(3, snapshot);
                        gadget.buildPath(this);
                        effects.addGadget(gadget);
                    }
                }
                break;
            case 3:
                for (int row = 0; row < LevelConfig.rows; row++) {
                    int emptyCol = -1;
                    int[] cList = new int[0];
                    int[] vList = new int[0];
                    for (int col = LevelConfig.columns - 1; col > -1; col--) {
                        if (board[row][col] == -1) {
                            removedCount++;
                            int[] nc = new int[cList.length + 2];
                            System.arraycopy(cList, 0, nc, 0, cList.length);
                            nc[cList.length] = col;
                            nc[cList.length + 1] = row;
                            cList = new int[nc.length];
                            System.arraycopy(nc, 0, cList, 0, nc.length);
                            int[] nv = new int[vList.length + 1];
                            System.arraycopy(vList, 0, nv, 0, vList.length);
                            nv[vList.length] = taken[pieceIdx];
                            vList = new int[nv.length];
                            System.arraycopy(nv, 0, vList, 0, nv.length);
                            pieceIdx++;
                            emptyCol = col;
                        }
                    }
                    // emptyCol ends as the leftmost hole because the scan runs leftward, so
                    // blanking runs from it to the right edge.
                    if (emptyCol != -1) {
                        for (int col = emptyCol; col < LevelConfig.columns; col++) {
                            displayBoard[row][col] = -1;
                        }
                        rowDone[row] = true;
                        int[][] snapshot = new int[][]{{50 / LevelConfig.refillStepPx * LevelConfig.refillStepMs, phase}, cList, vList};
                        Gadget gadget = new Gadget(3, snapshot);
                        gadget.buildPath(this);
                        effects.addGadget(gadget);
                    }
                }
                break;
        }
    }

    /**
     * Ends the refill only when no flag of the current phase's orientation is still set. It then
     * clears the animation and the pending stuck check and advances the phase, wrapping 3 back to
     * 0. While any flag remains, a call changes nothing.
     */
    public final void advancePhase() {
        boolean anyDone = false;
        switch (phase) {
            case 0:
            case 2:
                for (int i = 0; i < LevelConfig.columns; i++) {
                    anyDone |= columnDone[i];
                }
                break;
            case 1:
            case 3:
                for (int i = 0; i < LevelConfig.rows; i++) {
                    anyDone |= rowDone[i];
                }
                break;
        }
        
        if (!anyDone) {
            animating = false;
            refillPending = false;
            phase++;
            phase %= 4;
        }
    }

    /**
     * dropCoords is a flat col,row list, so length / 2 is the number of cells; a normal pair of
     * four values counts as 2. Bombo clears score 5 per cell with no energy or combo effect.
     * Normal clears restore energy and use a multiplier of comboCount + 1.
     */
    public final void onPairsCleared(boolean isBombo, int[] dropCoords) {
        int scorePairs = dropCoords.length / 2;
        matchedCount += scorePairs;
        refillPending = false;
        GameCanvas.playSound("boom.amr");

        if (isBombo) {
            score += scorePairs * 5;
            checkLevelUp();
            return;
        }

        // Restore energy
        energy += dropCoords.length * 500;
        if (energy > maxEnergy) energy = maxEnergy;

        // The first normal clear of a level only starts the combo clock and scores at multiplier
        // 1, for example 10 points for a pair.
        if (lastComboMillis == 0L) {
            lastComboMillis = System.currentTimeMillis();
            comboCount = 0;
            score += scorePairs * 5 * (comboCount + 1);
            checkLevelUp();
            return;
        }
        
        long now = System.currentTimeMillis();
        int gap = (int) (now - lastComboMillis);
        lastComboMillis = now;
        
        // A clear within timeLimit ms of the previous one extends the combo and restarts the
        // refill timer. For example, the third quick pair in a row has comboCount 2 and scores 2 *
        // 5 * 3 = 30.
        if (gap <= timeLimit) {
            idleMillis = 0L;
            comboCount++;
            comboCountShown = comboCount;
            updateComboBar();
        } else {
            // A slow clear resets the multiplier but still becomes the new reference time.
            comboCount = 0;
        }
        
        score += scorePairs * 5 * (comboCount + 1);
        checkLevelUp();
    }

    private final void updateComboBar() {
        // Restarts the combo display countdown; comboTier also tells drawComboBar how many digits
        // to draw.
        comboTimeLeft = LevelConfig.comboTime;
        comboTier = GraphicsUtil.countDigits(comboCountShown);
        // Centres the combo digits, with each digit comboDigitWidth wide, plus the trailing label.
        comboBarX = (GameCanvas.screenWidth - comboTier * LevelConfig.comboDigitWidth - LevelConfig.comboLabelWidth) >> 1;
    }

    /**
     * Raises at most one level per call, because startLevel(false) adds the next increment to
     * targetScore and nothing checks again. The banner timer restarts at 0.
     */
    private final void checkLevelUp() {
        if (score < targetScore) return;
        GameCanvas.playSound("shengji.amr");
        bonusActive = true;
        bonusTimer = 0;
        startLevel(false);
    }

    // Scales a random int by a fixed multiplier into a non-negative value
    public final int scaleRandom(int value) {
        // The product may overflow, but the unsigned shift by 16 always yields 0 to 65535, so
        // callers can use % n without Math.abs.
        scrambleKey = 1142966217;
        return (value * (scrambleKey & 0xFFFF)) >>> 16;
    }

    /**
     * Keeps the leading two decimal digits of a value from 0 to 65535. For example, if countDigits
     * reports 5 for 48213, the loop divides three times and returns 48, while values with two
     * digits or fewer are returned unchanged.
     */
    public final int randomTwoDigits() {
        int raw = random.nextInt();
        if (raw < 0) raw = -raw;
        int value = scaleRandom(raw);
        int digits = GraphicsUtil.countDigits(value);
        for (int i = 0; i < digits - 2; i++) {
            value /= 10;
        }
        return value;
    }

    /**
     * Applies an item by numeric type; types not listed do nothing.
     */
    public final void useItem(int itemType) {
        switch (itemType) {
            // Type 13 reshuffles and then falls into 19, which turns on rules[2] so that the next
            // FIRE pair is removed with no value or path check.
            case 13:
                reshuffleBoard();
                // No break: fallthrough to case 19
            case 19:
                effects.rules[2][0] = 1;
                effects.rules[2][2] = 0;
                return;
            // Type 2 stores the first joinable pair as a hint; the boolean result is not used.
            case 2:
                hasAvailablePair(false);
                return;
            // These types force an early refill; dropPieces does nothing if no cells are cleared
            // or a refill is already running.
            case 4:
            case 8:
            case 9:
                dropPieces();
                return;
            case 3:
                bombNeighbors();
                return;
            // Type 6 removes up to two pairs of equal values, and type 7 removes up to one, with
            // no path test.
            case 6:
                removeTiles(false, -1, 4);
                return;
            case 7:
                removeTiles(false, -1, 2);
                return;
            // Turns on rules[0] with a random 0 or 1 in rules[0][4], drops any selection and hands
            // displayBoard to effects.setGrid. drawBoard and moveCursor then use the effects grid.
            case 10:
                effects.rules[0][0] = 1;
                effects.rules[0][3] = 0;
                effects.rules[0][4] = scaleRandom(random.nextInt()) % 2;
                if (selectedCol != -1) {
                    effects.dismissGadget(1, new int[]{selectedCol, selectedRow});
                    selectedCol = -1;
                    selectedRow = -1;
                }
                effects.setGrid(displayBoard);
                return;
            default:
                return;
            // Type 20 keeps drawing random cells until one holds a tile, so displayBoard needs at
            // least one tile for this loop to end. It then removes every tile of that value.
            case 20:
                int col, row;
                do {
                    col = scaleRandom(random.nextInt()) % LevelConfig.columns;
                    row = scaleRandom(random.nextInt()) % LevelConfig.rows;
                } while (displayBoard[row][col] == -1);
                if (selectedCol != -1) {
                    effects.dismissGadget(1, new int[]{selectedCol, selectedRow});
                }
                removeTiles(true, displayBoard[row][col], -1);
                return;
            // Type 21 picks a direction and a random index: 0 stores a row in rules[1][3], and 1
            // stores a column in rules[1][4]. A selection on that line loses its highlight, and
            // refills wait while rules[1][0] is 1.
            case 21:
                effects.rules[1][0] = 1;
                effects.rules[1][2] = 0;
                int dir = scaleRandom(random.nextInt()) % 2;
                int pos = Math.abs(random.nextInt()) % (dir == 0 ? LevelConfig.rows : LevelConfig.columns);
                effects.rules[1][3 + dir] = pos;
                if (dir == 0 && pos == selectedRow) {
                    effects.dismissGadget(1, new int[]{selectedCol, selectedRow});
                }
                if (dir == 1 && pos == selectedCol) {
                    effects.dismissGadget(1, new int[]{selectedCol, selectedRow});
                }
                effects.setGrid(displayBoard);
                return;
        }
    }

    /**
     * Scans cells in row-major order and tries each later cell with the same value through
     * findPath. With checkOnly, it reports whether any pair is joinable. Otherwise it stores the
     * first joinable pair, its path and the values 40 and 4000 as a hint and returns false, so
     * false then means either that a hint was stored or that no pair exists. A fully matched board
     * counts as having a pair.
     */
    public final boolean hasAvailablePair(boolean checkOnly) {
        if (matchedCount == LevelConfig.rows * LevelConfig.columns) {
            return true;
        }
        int total = LevelConfig.rows * LevelConfig.columns;
        for (int idx = 0; idx < total; idx++) {
            int row = idx / LevelConfig.columns;
            int col = idx % LevelConfig.columns;
            int value = board[row][col];
            if (value == -1) continue;
            for (int next = idx + 1; next < total; next++) {
                int row2 = next / LevelConfig.columns;
                int col2 = next % LevelConfig.columns;
                int v2 = board[row2][col2];
                if (v2 != value) continue;
                // findPath can also answer from a stored hint; when this pair is that hint, the
                // hint is dismissed as a side effect.
                int[] path = findPath(board, LevelConfig.columns, LevelConfig.rows, col, row, col2, row2);
                if (path == null) continue;
                if (checkOnly) return true;
                int[][] snapshot = new int[][]{{col, row, col2, row2}, path, {40, 4000}};
                effects.storeSnapshot(snapshot);
                return false;
            }
        }
        return false;
    }

    /**
     * Clears a plus shape of five cells around a random centre kept at least one cell from every
     * edge, so all four neighbours exist; this needs at least three rows and columns. With 6
     * columns, the centre column is scaleRandom % 4 + 1, which is 1 to 4.
     */
    public final void bombNeighbors() {
        if (animating) return;
        int centerC = scaleRandom(random.nextInt()) % (LevelConfig.columns - 2) + 1;
        int centerR = scaleRandom(random.nextInt()) % (LevelConfig.rows - 2) + 1;
        int col = centerC > 0 ? centerC : 1;
        int row = centerR > 0 ? centerR : 1;
        int[][] result = new int[3][0];
        int[] removed = new int[0];
        int[] tmp;
        if (board[row][col] != -1) {
            tmp = new int[removed.length + 1];
            System.arraycopy(removed, 0, tmp, 0, removed.length);
            tmp[removed.length] = board[row][col];
            removed = tmp;
            board[row][col] = -1;
            displayBoard[row][col] = -1;
        }
        if (board[row - 1][col] != -1) {
            tmp = new int[removed.length + 1];
            System.arraycopy(removed, 0, tmp, 0, removed.length);
            tmp[removed.length] = board[row - 1][col];
            removed = tmp;
            board[row - 1][col] = -1;
            displayBoard[row - 1][col] = -1;
        }
        if (board[row + 1][col] != -1) {
            tmp = new int[removed.length + 1];
            System.arraycopy(removed, 0, tmp, 0, removed.length);
            tmp[removed.length] = board[row + 1][col];
            removed = tmp;
            board[row + 1][col] = -1;
            displayBoard[row + 1][col] = -1;
        }
        if (board[row][col - 1] != -1) {
            tmp = new int[removed.length + 1];
            System.arraycopy(removed, 0, tmp, 0, removed.length);
            tmp[removed.length] = board[row][col - 1];
            removed = tmp;
            board[row][col - 1] = -1;
            displayBoard[row][col - 1] = -1;
        }
        if (board[row][col + 1] != -1) {
            tmp = new int[removed.length + 1];
            System.arraycopy(removed, 0, tmp, 0, removed.length);
            tmp[removed.length] = board[row][col + 1];
            removed = tmp;
            board[row][col + 1] = -1;
            displayBoard[row][col + 1] = -1;
        }
        // result gathers the removed values, the pair 60 and 180, and all five coordinates.
        // onPairsCleared receives all ten coordinate values, so it counts five cells and adds 25
        // points whether or not each cell held a tile.
        result[0] = removed;
        result[1] = new int[]{60, 180};
        result[2] = new int[]{col, row, col, row - 1, col, row + 1, col - 1, row, col + 1, row};
        GameCanvas.playSound("zhadan.amr");
        onPairsCleared(true, result[2]);
        effects.addBombo(result);
    }

    /**
     * For even-sized boards the blank count is always 0, so every cell is filled and matchedCount
     * starts again from 0; it only keeps its blanks on odd-sized ones.
     */
    public final void reshuffleBoard() {
        // Odd-sized boards get matchedCount + 1 blanks: the cleared cells plus the original blank.
        // Their places are redrawn at random. Rows are copied into the existing displayBoard
        // arrays rather than replacing them.
        board = generateBoard(LevelConfig.columns, LevelConfig.rows, LevelConfig.rows * LevelConfig.columns % 2 == 0 ? 0 : matchedCount + 1);
        if (LevelConfig.rows * LevelConfig.columns % 2 == 0) matchedCount = 0;
        for (int row = 0; row < LevelConfig.rows; row++) {
            System.arraycopy(board[row], 0, displayBoard[row], 0, board[row].length);
        }
    }

    /**
     * In pair mode, at most maxCells / 2 pairs of equal values are taken in row-major order with
     * no path test, and cells holds maxCells * 2 coordinates. In value mode, every tile equal to
     * value is removed and the array grows per cell. onPairsCleared counts by array length, so
     * pair mode always counts maxCells cells. A type 7 Gadget animates the removal.
     */
    public final void removeTiles(boolean byValue, int value, int maxCells) {
        int[] cells = new int[0];
        if (!byValue) {
            int pairCount = 0;
            cells = new int[maxCells * 2];
            for (int idx = 0; idx < LevelConfig.columns * LevelConfig.rows; idx++) {
                int row = idx / LevelConfig.columns;
                int col = idx % LevelConfig.columns;
                int v = board[row][col];
                if (v == -1) continue;
                for (int next = idx + 1; next < LevelConfig.columns * LevelConfig.rows; next++) {
                    int row2 = next / LevelConfig.columns;
                    int col2 = next % LevelConfig.columns;
                    int v2 = board[row2][col2];
                    if (v != v2) continue;
                    board[row][col] = -1;
                    board[row2][col2] = -1;
                    displayBoard[row][col] = -1;
                    displayBoard[row2][col2] = -1;
                    cells[pairCount * 4] = col;
                    cells[pairCount * 4 + 1] = row;
                    cells[pairCount * 4 + 2] = col2;
                    cells[pairCount * 4 + 3] = row2;
                    pairCount++;
                    break;
                }
                // Checked after each start cell, so with maxCells 2 the scan stops at the first
                // pair.
                if (pairCount == maxCells / 2) {
                    break;
                }
            }
        } else {
            for (int row = 0; row < LevelConfig.rows; row++) {
                for (int col = 0; col < LevelConfig.columns; col++) {
                    if (board[row][col] == -1 || board[row][col] != value) continue;
                    int[] tmp = cells;
                    cells = new int[tmp.length + 2];
                    System.arraycopy(tmp, 0, cells, 0, tmp.length);
                    cells[tmp.length] = col;
                    cells[tmp.length + 1] = row;
                    board[row][col] = -1;
                    displayBoard[row][col] = -1;
                }
            }
        }
        GameCanvas.playSound("boom.amr");
        onPairsCleared(true, cells);
        Gadget gadget = new Gadget(7, new int[][]{{40, 160}, cells});
        gadget.randomizePath(this);
        effects.addGadget(gadget);
    }

    /**
     * Checks columns from the lower bound up to but not including the upper one, after ordering
     * the bounds and clamping them to the row. Callers therefore pass near end + 1 and far end to
     * skip both endpoints: columns 2 and 5 check 3 and 4, and neighbours give an empty range that
     * counts as clear.
     */
    private final boolean isRowClear(int[][] grid, int row, int fromCol, int toCol) {
        boolean clear = true;
        if (fromCol > toCol) {
            int tmp = fromCol;
            fromCol = toCol;
            toCol = tmp;
        }
        int start = fromCol < 0 ? 0 : fromCol;
        int end = toCol >= grid[0].length ? grid[0].length : toCol;
        for (int col = start; col < end; col++) {
            if (grid[row][col] != -1) {
                clear = false;
                break;
            }
        }
        return clear;
    }

    /**
     * Same half-open rule as isRowClear, applied to the rows of one column; a start below 0 is
     * raised to 0 and an end past the last row is lowered to the row count.
     */
    private final boolean isColumnClear(int[][] grid, int col, int fromRow, int toRow) {
        boolean clear = true;
        int length = grid.length;
        if (fromRow > toRow) {
            int tmp = fromRow;
            fromRow = toRow;
            toRow = tmp;
        }
        int start = fromRow < 0 ? 0 : fromRow;
        int end = toRow >= length ? length : toRow;
        for (int row = start; row < end; row++) {
            if (grid[row][col] != -1) {
                clear = false;
                break;
            }
        }
        return clear;
    }

    /**
     * Tries the two L-shaped corners (x1,y2) and (x2,y1). A usable corner comes back as a
     * point repeated twice. Otherwise the array holds -2 for directions still worth trying and -1
     * for blocked ones. Index 0 means a detour to the left, 1 to the right, 2 upward and 3
     * downward, matching the order findPath tries them.
     */
    private final int[] checkCorners(int[][] grid, int x1, int y1, int x2, int y2) {
        int[] corners = new int[]{-2, -2, -2, -2};
        int flagA = 1;
        int flagB = 1;
        // For corner (x1, y2), the corner cell must be empty and both legs must be clear, with
        // endpoints excluded. Each blocked leg marks its side as -1.
        if (grid[y2][x1] != -1 || !isColumnClear(grid, x1, y1 < y2 ? y1 + 1 : y2 + 1, y2 > y1 ? y2 : y1)) {
            flagA = 0;
            if (y1 < y2) {
                corners[3] = -1;
            } else {
                corners[2] = -1;
            }
        }
        if (grid[y2][x1] != -1 || !isRowClear(grid, y2, x1 < x2 ? x1 + 1 : x2 + 1, x2 > x1 ? x2 : x1)) {
            flagB = 0;
            if (x1 < x2) {
                corners[0] = -1;
            } else {
                corners[1] = -1;
            }
        }
        if (flagA != 0 && flagB != 0) {
            // Real coordinates are 0 or more, so findPath tells a corner apart from the -2 and -1
            // flags by the first entry.
            return new int[]{x1, y2, x1, y2};
        }
        int flagC = 1;
        int flagD = 1;
        // Corner (x2, y1) is tried only after the first corner failed, with the legs swapped.
        if (grid[y1][x2] != -1 || !isColumnClear(grid, x2, y1 < y2 ? y1 + 1 : y2 + 1, y2 > y1 ? y2 : y1)) {
            flagC = 0;
            if (y1 < y2) {
                corners[2] = -1;
            } else {
                corners[3] = -1;
            }
        }
        if (grid[y1][x2] != -1 || !isRowClear(grid, y1, x1 < x2 ? x1 + 1 : x2 + 1, x2 > x1 ? x2 : x1)) {
            flagD = 0;
            if (x1 < x2) {
                corners[1] = -1;
            } else {
                corners[0] = -1;
            }
        }
        if (flagC != 0 && flagD != 0) {
            return new int[]{x2, y1, x2, y1};
        }
        return corners;
    }

    /**
     * Looks for a path with two bends inside the box spanned by the cells. It first tries a
     * vertical connector at a column strictly between them, walking from the left cell while its
     * row stays empty, then a horizontal connector at a row between them. The result holds the two
     * bend points in the caller's order, which the flip flag preserves; null means neither shape
     * exists.
     */
    private final int[] findOneTurnPath(int[][] grid, int x1, int y1, int x2, int y2) {
        int[] path = null;
        int flip = 0;
        int x;
        int y;
        if (x1 > x2) {
            flip = 1;
            x = x1;
            y = y1;
            x1 = x2;
            y1 = y2;
            x2 = x;
            y2 = y;
        }
        x = x1 + 1;
        // For column x, the bend cell in the second cell's row must be empty, the rest of that row
        // up to x2 must be clear, and the column between the rows must be clear. The walk ends at
        // the first occupied cell in the first row.
        while (x < x2 && grid[y1][x] == -1) {
            if (grid[y2][x] != -1
                || !isRowClear(grid, y2, x + 1, x2)
                || !isColumnClear(grid, x, y1 < y2 ? y1 + 1 : y2 + 1, y2 > y1 ? y2 : y1)) {
                x++;
                continue;
            }
            if (flip == 0) {
                path = new int[]{x, y1, x, y2};
            } else {
                path = new int[]{x, y2, x, y1};
            }
            break;
        }
        if (path != null) {
            return path;
        }
        // Undoes the horizontal swap so that the vertical search starts from the caller's order.
        if (flip != 0) {
            flip = 0;
            x = x1;
            y = y1;
            x1 = x2;
            y1 = y2;
            x2 = x;
            y2 = y;
        }
        if (y1 > y2) {
            flip = 1;
            x = x1;
            y = y1;
            x1 = x2;
            y1 = y2;
            x2 = x;
            y2 = y;
        }
        y = y1 + 1;
        while (y < y2 && grid[y][x1] == -1) {
            if (grid[y][x2] != -1
                || !isColumnClear(grid, x2, y + 1, y2)
                || !isRowClear(grid, y, x1 < x2 ? x1 + 1 : x2 + 1, x2 > x1 ? x2 : x1)) {
                y++;
                continue;
            }
            if (flip == 0) {
                path = new int[]{x1, y, x2, y};
            } else {
                path = new int[]{x2, y, x1, y};
            }
            break;
        }
        return path;
    }

    /**
     * Handles an outside detour between rows y1 and y2: dir 1 scans columns to the left of x, and
     * dir 2 scans to the right. A column works when both row cells and the span between them are
     * empty. Column -1 or the grid width stands for the border outside the grid and is accepted
     * once reached, so a path can leave the board. A blocked cell in either row ends the scan.
     */
    private final int[] findStraightPath(int[][] grid, int x, int y1, int y2, int dir) {
        int[] path = null;
        int length = grid[0].length;
        switch (dir) {
            case 1: {
                for (int col = x - 1; col > -2; col--) {
                    if (col != -1) {
                        if (grid[y1][col] != -1 || grid[y2][col] != -1) {
                            break;
                        }
                        // This range includes row min(y1, y2), already checked above, and excludes
                        // the other row, which was also checked.
                        if (!isColumnClear(grid, col, y1, y2)) {
                            continue;
                        }
                    }
                    path = new int[]{col, y1, col, y2};
                    break;
                }
                break;
            }
            case 2: {
                for (int col = x + 1; col <= length; col++) {
                    if (col != length) {
                        if (grid[y1][col] != -1 || grid[y2][col] != -1) {
                            break;
                        }
                        if (!isColumnClear(grid, col, y1, y2)) {
                            continue;
                        }
                    }
                    path = new int[]{col, y1, col, y2};
                    break;
                }
                break;
            }
        }
        return path;
    }

    /**
     * Row counterpart of findStraightPath: dir 1 scans rows upward and dir 2 downward for a row
     * empty at both columns and between them. Row -1 or the row count stands for the outside
     * border.
     */
    private final int[] findStraightPathVertical(int[][] grid, int y, int x1, int x2, int dir) {
        int[] path = null;
        int length = grid.length;
        switch (dir) {
            case 1: {
                for (int row = y - 1; row > -2; row--) {
                    if (row != -1) {
                        if (grid[row][x1] != -1 || grid[row][x2] != -1) {
                            break;
                        }
                        if (!isRowClear(grid, row, x1, x2)) {
                            continue;
                        }
                    }
                    path = new int[]{x1, row, x2, row};
                    break;
                }
                break;
            }
            case 2: {
                for (int row = y + 1; row <= length; row++) {
                    if (row != length) {
                        if (grid[row][x1] != -1 || grid[row][x2] != -1) {
                            break;
                        }
                        if (!isRowClear(grid, row, x1, x2)) {
                            continue;
                        }
                    }
                    path = new int[]{x1, row, x2, row};
                    break;
                }
                break;
            }
        }
        return path;
    }

    /**
     * Returns null when the cells cannot be joined. Otherwise the path's form gives its shape: the
     * two endpoints for a direct line, one bend point repeated for an L, or two bend points for
     * longer routes. Same-column and same-row pairs try a direct line and then a detour to either
     * side. Other pairs try an L, then a route inside their box, then outside detours on each side
     * not ruled out by checkCorners.
     */
    public final int[] findPath(int[][] grid, int width, int height, int x1, int y1, int x2, int y2) {
        int[] path = null;
        int[] corners;
        // A stored hint (storedState) is reused in either direction, so picking its two cells in
        // reverse order still matches. The hint is dismissed as soon as it is consumed.
        if (effects.storedState[0].length > 0) {
            boolean matched = false;
            if (effects.storedState[0][0] == x1 && effects.storedState[0][1] == y1 && effects.storedState[0][2] == x2 && effects.storedState[0][3] == y2) {
                matched = true;
                path = new int[]{effects.storedState[1][0], effects.storedState[1][1], effects.storedState[1][2], effects.storedState[1][3]};
            } else if (effects.storedState[0][0] == x2 && effects.storedState[0][1] == y2 && effects.storedState[0][2] == x1 && effects.storedState[0][3] == y1) {
                matched = true;
                path = new int[]{effects.storedState[1][2], effects.storedState[1][3], effects.storedState[1][0], effects.storedState[1][1]};
            }
            if (matched) {
                effects.dismissGadget(4, effects.storedState[0]);
                return path;
            }
        }
        if (x1 == x2) {
            if (isColumnClear(grid, x1, y1 < y2 ? y1 + 1 : y2 + 1, y2 > y1 ? y2 : y1)) {
                return new int[]{x1, y1, x2, y2};
            }
            if ((path = findStraightPath(grid, x1, y1, y2, 1)) == null) {
                path = findStraightPath(grid, x1, y1, y2, 2);
            }
        } else if (y1 == y2) {
            if (isRowClear(grid, y1, x1 < x2 ? x1 + 1 : x2 + 1, x2 > x1 ? x2 : x1)) {
                return new int[]{x1, y1, x2, y2};
            }
            if ((path = findStraightPathVertical(grid, y1, x1, x2, 1)) == null) {
                path = findStraightPathVertical(grid, y1, x1, x2, 2);
            }
        } else {
            if ((corners = checkCorners(grid, x1, y1, x2, y2))[0] > -1) {
                return corners;
            }
            if ((path = findOneTurnPath(grid, x1, y1, x2, y2)) != null) {
                return path;
            }
            // If all four directions were blocked in the L tests, no outside detour is attempted
            // and null is returned.
            if (corners[0] == -1 && corners[1] == -1 && corners[2] == -1 && corners[3] == -1) {
                return path;
            }
            boolean flipX = x1 > x2;
            boolean flipY = y1 > y2;
            // Each detour starts from the outer cell on its side; for example, the left detour
            // scans leftward from the smaller x.
            if (corners[0] != -1 && (path = findStraightPath(grid, flipX ? x2 : x1, y1, y2, 1)) != null) {
                return path;
            }
            if (corners[1] != -1 && (path = findStraightPath(grid, flipX ? x1 : x2, y1, y2, 2)) != null) {
                return path;
            }
            if (corners[2] != -1 && (path = findStraightPathVertical(grid, flipY ? y2 : y1, x1, x2, 1)) != null) {
                return path;
            }
            if (corners[3] != -1) {
                path = findStraightPathVertical(grid, flipY ? y1 : y2, x1, x2, 2);
            }
        }
        return path;
    }

    /**
     * Draws from displayBoard during a refill and from board otherwise. When rules[0] or rules[1]
     * is on, the effects grid draws itself with dj.png instead. Tiles sit at a 55-pixel pitch from
     * gridStartX and gridStartY. The selection icon blinks in 200 ms halves and is skipped if its
     * cell is empty, and the cursor frame is always drawn last.
     */
    public final void drawBoard(Graphics g, Image tiles) {
        int[][] source = animating ? displayBoard : board;
        int y;

        if (effects.rules[0][0] != 1 && effects.rules[1][0] != 1) {
            for (int row = 0; row < LevelConfig.rows; row++) {
                y = LevelConfig.gridStartY + row * 55;
                for (int col = 0; col < LevelConfig.columns; col++) {
                    if (source[row][col] != -1) {
                        GraphicsUtil.drawClippedImage(
                            g, tiles,
                            LevelConfig.gridStartX + col * 55,
                            y, 10, 1,
                            source[row][col], animFrame
                        );
                    }
                }
            }
        } else {
            djImage = GraphicsUtil.loadImage(djImage, "dj.png");
            effects.drawGrid(g, tiles, djImage, animFrame);
        }

        if (selectedCol != -1 && (elapsedTime / 200) % 2 == 0) {
            selectIcon = GraphicsUtil.loadImage(selectIcon, "sicon1.png");
            if (source[selectedRow][selectedCol] != -1) {
                y = LevelConfig.gridStartY + selectedRow * 55;
                int x = LevelConfig.gridStartX + selectedCol * 55;
                GraphicsUtil.drawClippedImage(
                    g, selectIcon,
                    x, y, 10, 1,
                    source[selectedRow][selectedCol], animFrame
                );
            }
        }
        cursorImage = GraphicsUtil.loadImage(cursorImage, "xuan.png");

        g.drawImage(
            cursorImage,
            LevelConfig.gridStartX + cursorCol * 55,
            LevelConfig.gridStartY + cursorRow * 55,
            0
        );
    }

    /**
     * Drops the ranking arrays and closes the store, so store must be open, as loadRankings leaves
     * it when it returns true.
     */
    public final void release() {
        rankScores = null;
        rankNames = null;
        store.close();
        store = null;
    }

    /**
     * Records are names made of ph, the player, # and the score. With fewer than ten records, any
     * score qualifies and a new record will be added. With ten or more, the score qualifies only
     * if it beats a stored one, which sets rankLoaded so that saveRanking replaces an entry. The
     * store is closed at once when the score does not qualify and is left open for saveRanking
     * otherwise.
     */
    public final boolean loadRankings() {
        boolean needRanking = false;
        store = new SaveData();
        store.open("nlclhkg");
        rankLoaded = false;
        Vector vector = store.listNamesWithPrefix("ph");
        if (vector.size() >= 10) {
            rankNames = new String[vector.size()];
            rankScores = new int[vector.size()];
            for (int i = 0; i < vector.size(); i++) {
                String entry = ((String) vector.elementAt(i)).substring(2);
                // Splits at the first #: the text before it is the name, and the text after it is
                // parsed as the score.
                int sep = entry.indexOf("#");
                rankNames[i] = entry.substring(0, sep);
                rankScores[i] = Integer.parseInt(entry.substring(sep + 1));
            }
            for (int i = 0; i < rankScores.length; i++) {
                if (rankScores[i] < score) {
                    needRanking = true;
                    rankLoaded = true;
                    break;
                }
            }
        } else {
            needRanking = true;
        }
        if (!needRanking) {
            release();
        }
        return needRanking;
    }

    /**
     * Adds a record while the table is short; otherwise it overwrites the lowest-scoring entry,
     * taking the first one in index order on ties, so scores 300, 120, 120, 500 replace index 1.
     * It must follow a loadRankings call that returned true, and it closes the store afterwards.
     */
    public final void saveRanking(String playerName) {
        String record = playerName + "#" + score;
        if (!rankLoaded) {
            store.addRecord("ph" + record);
        } else {
            int minIdx = 0;
            int minScore = rankScores[0];
            for (int i = 1; i < rankScores.length; i++) {
                if (rankScores[i] < minScore) {
                    minIdx = i;
                    minScore = rankScores[minIdx];
                }
            }
            store.updateRecord("ph" + record, "ph" + rankNames[minIdx] + "#" + rankScores[minIdx]);
        }
        release();
    }

    /**
     * Layers from back to front: tiles, level-up banner, combo number, gadgets, then events.
     */
    public final void render(Graphics g, Image tiles) {
        drawBoard(g, tiles);
        drawBonus(g);
        drawComboBar(g);
        effects.drawGadgets(g, this);
        events.draw(g);
    }

    private final void drawBonus(Graphics g) {
        // Drawn only while bonusActive is set; update clears it once bonusTimer passes bannerTime.
        if (!bonusActive) return;
        GameMenuScreen.failImage = GraphicsUtil.loadImage(GameMenuScreen.failImage, "sls.png");
        // The banner moves by bannerRise in proportion to bonusTimer over bannerTime.
        int y = LevelConfig.bannerStartY - LevelConfig.bannerRise * bonusTimer / LevelConfig.bannerTime;
        // The subtraction binds before >> 1, so the banner is centred: a screen of 240 and a
        // banner of 200 give x = 20. With bannerStartY 100, bannerRise 40 and half the banner time
        // gone, y is 80, and it keeps rising as bonusTimer grows.
        GraphicsUtil.drawClippedImage(
            g, GameMenuScreen.failImage,
            GameCanvas.screenWidth - LevelConfig.bannerWidth >> 1,
            y, 1, 3,
            0, 0
        );
    }

    /**
     * top falls from comboRise - comboHeight at the start to -comboHeight at the end, so the
     * display climbs up the screen as the countdown runs. x is comboBarX plus the width of all
     * comboTier digits, and the digits and the label both use it. The digits are shifted down by
     * the label-to-digit height difference so that their bottoms meet the label's bottom.
     */
    private final void drawComboBar(Graphics g) {
        if (comboTimeLeft <= 0) return;
        // The combo number moves as comboTimeLeft runs down from comboTime to zero.
        int top = comboTimeLeft * LevelConfig.comboRise / LevelConfig.comboTime - LevelConfig.comboHeight;
        comboImage = GraphicsUtil.loadImage(comboImage, "cd.png");
        int x = comboBarX + comboTier * LevelConfig.comboDigitWidth;
        GraphicsUtil.drawDigits(
            g, comboImage, 10,
            x, top + (LevelConfig.comboLabelHeight - LevelConfig.comboDigitHeight),
            comboCountShown, comboTier, LevelConfig.comboDigitWidth
        );
        GameMenuScreen.failImage = GraphicsUtil.loadImage(GameMenuScreen.failImage, "sls.png");
        GraphicsUtil.drawClippedImage(
            g, GameMenuScreen.failImage, x, top,
            1, 3, 0, 1
        );
    }

    /**
     * Directions are Canvas game actions: LEFT, RIGHT, UP and DOWN move, and FIRE selects. Moving
     * wraps at the edges, then skips lines with no tile. The skip stops at the first or last line,
     * which is why one of them may be empty.
     */
    public final void moveCursor(int direction) {
        // Input is ignored while events are busy or events.effects[1][0] is 1. The grid consulted
        // is displayBoard during a refill and the effects grid while rules[0] or rules[1] is on,
        // so skipping and selection follow what is drawn.
        if (events.busy) return;
        if (events.effects[1][0] == 1) return;
        int[][] grid = board;
        if (animating) {
            grid = displayBoard;
        }
        if (effects.rules[0][0] == 1 || effects.rules[1][0] == 1) {
            grid = effects.cells;
        }
        
        int col;
        switch (direction) {
            case Canvas.LEFT: // Move left
                if (cursorCol > 0) {
                    cursorCol--;
                } else {
                    cursorCol = LevelConfig.columns - 1;
                }
                // The skip moves cursorCol in step with col and stops at column 0 even if that
                // column is empty. For example, from column 3 with column 2 empty and column 1
                // filled, LEFT ends on column 1.
                for (col = cursorCol; col > 0; col--) {
                    boolean hasTile = false;
                    for (int row = 0; row < LevelConfig.rows; row++) {
                        if (grid[row][col] >= 0) {
                            hasTile = true;
                            break;
                        }
                    }
                    if (hasTile) break;
                    cursorCol--;
                }
                return;
            case Canvas.RIGHT: // Move right
                if (cursorCol < LevelConfig.columns - 1) {
                    cursorCol++;
                } else {
                    cursorCol = 0;
                }
                for (col = cursorCol; col < LevelConfig.columns - 1; col++) {
                    boolean hasTile = false;
                    for (int row = 0; row < LevelConfig.rows; row++) {
                        if (grid[row][col] >= 0) {
                            hasTile = true;
                            break;
                        }
                    }
                    if (hasTile) break;
                    cursorCol++;
                }
                return;
            case Canvas.UP: // Move up
                if (cursorRow > 0) {
                    cursorRow--;
                } else {
                    cursorRow = LevelConfig.rows - 1;
                }
                for (int row = cursorRow; row > 0; row--) {
                    boolean hasTile = false;
                    for (int colIndex = 0; colIndex < LevelConfig.columns; colIndex++) {
                        if (grid[row][colIndex] >= 0) {
                            hasTile = true;
                            break;
                        }
                    }
                    if (hasTile) break;
                    cursorRow--;
                }
                return;
            case Canvas.DOWN: // Move down
                if (cursorRow < LevelConfig.rows - 1) {
                    cursorRow++;
                } else {
                    cursorRow = 0;
                }
                for (int row = cursorRow; row < LevelConfig.rows - 1; row++) {
                    boolean hasTile = false;
                    for (int colIndex = 0; colIndex < LevelConfig.columns; colIndex++) {
                        if (grid[row][colIndex] >= 0) {
                            hasTile = true;
                            break;
                        }
                    }
                    if (hasTile) break;
                    cursorRow++;
                }
                return;
            case Canvas.FIRE: // Select/Match
                // FIRE on an empty cell, or on the cell already selected, does nothing.
                if (grid[cursorRow][cursorCol] == -1) return;
                if (selectedCol == cursorCol && selectedRow == cursorRow) return;
                
                if (selectedCol == -1) {
                    // First selection
                    selectedCol = cursorCol;
                    selectedRow = cursorRow;
                    elapsedTime = 0;
                    GameCanvas.playSound("sel.amr");
                    return;
                } else {
                    // Try to match
                    if (effects.rules[2][0] == 1) {
                        // In rules[2] mode, the two cells are removed whatever their values and
                        // with no path. Any hint is cleared, and the cells are scored as a bombo
                        // clear, with no combo or energy effect.
                        grid[selectedRow][selectedCol] = -1;
                        grid[cursorRow][cursorCol] = -1;
                        displayBoard[selectedRow][selectedCol] = -1;
                        displayBoard[cursorRow][cursorCol] = -1;
                        board[selectedRow][selectedCol] = -1;
                        board[cursorRow][cursorCol] = -1;
                        
                        int[][] info = new int[][]{{40, 160}, 
                            {selectedCol, selectedRow, cursorCol, cursorRow}};
                        Gadget gadget = new Gadget(7, info);
                        gadget.randomizePath(this);
                        effects.addGadget(gadget);
                        if (effects.storedState[0].length > 0) {
                            effects.dismissGadget(4, effects.storedState[0]);
                            effects.storedState = new int[2][0];
                        }
                        onPairsCleared(true, new int[]{selectedCol, selectedRow, cursorCol, cursorRow});
                        selectedCol = -1;
                        selectedRow = -1;
                        return;
                    }
                    
                    // Check if items match
                    if (grid[selectedRow][selectedCol] != grid[cursorRow][cursorCol]
                        || grid[selectedRow][selectedCol] == 10 
                        || grid[cursorRow][cursorCol] == 10) {
                        
                        // Different values, or a value of 10 on either side, cannot pair, so the
                        // selection simply moves to the cursor cell.
                        GameCanvas.playSound("sel.amr");
                        selectedRow = cursorRow;
                        selectedCol = cursorCol;
                        elapsedTime = 0;
                        return;
                    }
                    
                    if (grid[selectedRow][selectedCol] == 10) {
                        return;
                    }
                    
                    // Find path between items
                    int[] pathCoords = findPath(grid, LevelConfig.columns, LevelConfig.rows, 
                        selectedCol, selectedRow, cursorCol, cursorRow);
                    
                    // With no path, the cursor cell becomes the new selection instead.
                    if (pathCoords == null) {
                        selectedCol = cursorCol;
                        selectedRow = cursorRow;
                        elapsedTime = 0;
                        return;
                    }
                    
                    // Remove matched items
                    grid[selectedRow][selectedCol] = -1;
                    grid[cursorRow][cursorCol] = -1;
                    // grid, displayBoard and board can be three distinct arrays, so the cells are
                    // cleared in each to keep them in step.
                    displayBoard[selectedRow][selectedCol] = -1;
                    displayBoard[cursorRow][cursorCol] = -1;
                    board[selectedRow][selectedCol] = -1;
                    board[cursorRow][cursorCol] = -1;
                    
                    int[][] info;
                    Gadget gadget;
                    // The gadget type follows the path's form: a path starting at the first cell
                    // is a direct line (1), a repeated point is an L bend (2), and anything else
                    // carries two bend points (3).
                    if (pathCoords[0] == selectedCol && pathCoords[1] == selectedRow) {
                        info = new int[][]{{40, 160}, 
                            {1, selectedCol, selectedRow, cursorCol, cursorRow}};
                    } else if (pathCoords[0] == pathCoords[2] && pathCoords[3] == pathCoords[1]) {
                        info = new int[][]{{40, 160}, 
                            {2, selectedCol, selectedRow, cursorCol, cursorRow, 
                             pathCoords[0], pathCoords[1]}};
                    } else {
                        info = new int[][]{{40, 160}, 
                            {3, selectedCol, selectedRow, cursorCol, cursorRow, 
                             pathCoords[0], pathCoords[1], pathCoords[2], pathCoords[3]}};
                    }
                    gadget = new Gadget(2, info);
                    gadget.randomizePath(this);
                    effects.addGadget(gadget);
                    
                    // After every successful match, any hint gadget is dismissed and storedState
                    // is emptied.
                    if (effects.storedState[0].length > 0) {
                        effects.dismissGadget(4, effects.storedState[0]);
                        effects.storedState = new int[2][0];
                    }
                    
                    onPairsCleared(false, new int[]{selectedCol, selectedRow, cursorCol, cursorRow});
                    
                    selectedCol = -1;
                    selectedRow = -1;
                    // While a grid mode is on, its grid is reloaded from displayBoard after the
                    // removal.
                    if (effects.rules[0][0] == 1 || effects.rules[1][0] == 1) {
                        effects.setGrid(displayBoard);
                    }
                }
                return;
        }
    }
}
