/*
 * Checks the rules under the jobs directly on the game's classes. Path finding, dealing, cursor
 * moves, scoring and the level tables run on a fresh PairMatchGame, and the text layout and key
 * mapping run on TextImageUtil and the canvas. The static block sets a 480-by-800 screen and the
 * level layout before any test runs. Tests of the ranking store, fonts and the canvas first go
 * through Phone, which runs the MIDlet in the emulator.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.Test;

import app.core.GameCanvas;
import app.core.Phone;
import tool.TextImageUtil;

/** The rules that the jobs rest on, on the game's classes outside the running MIDlet. */
public class RulesTest {
    static {
        // Set before initLayout runs, to the same size Phone starts the emulator with.
        GameCanvas.screenWidth = 480;
        GameCanvas.screenHeight = 800;
        LevelConfig.initLayout();
    }

    static PairMatchGame game() {
        PairMatchGame game = new PairMatchGame();
        game.startLevel(true);
        return game;
    }

    /** Rows of a grid: A the two tiles to join, # a blocking tile, . an empty cell. */
    static int[] path(String... rows) {
        // Maps A to 7, # to 9 and . to -1, and collects the ends in reading order, so the grid
        // must contain exactly two A cells. The ends are passed to findPath as x, y, x, y.
        int[][] grid = new int[rows.length][rows[0].length()];
        int[] ends = new int[4];
        int found = 0;
        for (int y = 0; y < rows.length; y++) {
            for (int x = 0; x < rows[y].length(); x++) {
                char c = rows[y].charAt(x);
                grid[y][x] = c == '.' ? -1 : c == 'A' ? 7 : 9;
                if (c == 'A') {
                    ends[found++] = x;
                    ends[found++] = y;
                }
            }
        }
        return game().findPath(grid, grid[0].length, grid.length, ends[0], ends[1], ends[2], ends[3]);
    }

    @Test
    public void findPathJoinsWithAtMostThreeSegments() {
        // The result holds the two corner points of the path. A straight row gives the two ends
        // themselves, an L gives its one corner twice, here (0, 2), and a Z gives both turns, (1,
        // 0) and (1, 2).
        assertArrayEquals(new int[] {0, 1, 3, 1}, path("####", "A..A", "####"));
        assertArrayEquals(new int[] {0, 2, 0, 2}, path("A##", ".##", "..A"));
        assertArrayEquals(new int[] {1, 0, 1, 2}, path("A.#", "#.#", "#.A"));
    }

    @Test
    public void findPathGoesAroundEachEdgeOfTheBoard() {
        // Corners may lie one cell outside the board: row -1 above, row 2 below a 2-row grid,
        // column -1 on the left and column 2 right of a 2-column grid.
        assertArrayEquals(new int[] {0, -1, 2, -1}, path("A#A", "###"));
        assertArrayEquals(new int[] {0, 2, 2, 2}, path("###", "A#A"));
        assertArrayEquals(new int[] {-1, 0, -1, 2}, path("A#", "##", "A#"));
        assertArrayEquals(new int[] {2, 0, 2, 2}, path("#A", "##", "#A"));
    }

    @Test
    public void findPathFindsNoneThroughTiles() {
        // Both ends walled in, then two diagonal ends with no free cell between them: no path.
        assertNull(path("###", "#A#", "###", "#A#", "###"));
        assertNull(path("A#", "#A"));
    }

    static int[] counts(int[][] board) {
        // Slot value + 1, so empty cells (-1) count at index 0 and values 0 to 9 at indices 1 to
        // 10.
        int[] counts = new int[11];
        for (int[] row : board) {
            for (int value : row) {
                counts[value + 1]++;
            }
        }
        return counts;
    }

    @Test
    public void generateBoardDealsPairsAndOneBlankOnAnOddBoard() {
        // 8 × 12 = 96 cells must leave no blank, 3 × 3 = 9 cells must leave exactly one, and every
        // value must appear an even number of times.
        int[] even = counts(game().generateBoard(8, 12, 0));
        assertEquals(0, even[0]);
        int[] odd = counts(game().generateBoard(3, 3, 1));
        assertEquals(1, odd[0]);
        for (int value = 1; value < 11; value++) {
            assertEquals(0, even[value] % 2);
            assertEquals(0, odd[value] % 2);
        }
    }

    @Test
    public void moveCursorWrapsAndSkipsEmptyLines() {
        // Columns 1 and 2 are emptied in every row and rows 1 to 10 entirely, so the only tiles
        // left are in rows 0 and 11, columns 0 and 3 to 7. moveCursor takes MIDP game actions:
        // RIGHT (5) from column 0 skips to 3, LEFT (2) returns to 0 and then wraps to 7, DOWN (6)
        // skips to row 11, and UP (1) wraps to row 0.
        PairMatchGame game = game();
        for (int[] row : game.board) {
            Arrays.fill(row, 1, 3, -1);
        }
        for (int row = 1; row < 11; row++) {
            Arrays.fill(game.board[row], -1);
        }
        game.moveCursor(5);
        assertEquals(3, game.cursorCol);
        game.moveCursor(2);
        assertEquals(0, game.cursorCol);
        game.moveCursor(2);
        assertEquals(7, game.cursorCol);
        game.moveCursor(6);
        assertEquals(11, game.cursorRow);
        game.moveCursor(1);
        assertEquals(0, game.cursorRow);
    }

    @Test
    public void clearsScoreFivePerCellTimesTheCombo() {
        // Traced gains: an array of 4 counts two cells and one of 10 counts five. Once the combo
        // window has passed, two cells score 10 and add 2000 energy (1000 to 3000). The true call
        // adds 25 and no energy, and the next two cells within the window score 20 at comboCount
        // 1, with energy capped at maxEnergy.
        PairMatchGame game = game();
        game.onPairsCleared(false, new int[4]);
        game.lastComboMillis -= game.timeLimit + 1;
        game.energy = 1000;
        game.onPairsCleared(false, new int[4]);
        assertEquals(0, game.comboCount);
        assertEquals(20, game.score);
        assertEquals(3000, game.energy);
        game.onPairsCleared(true, new int[10]);
        assertEquals(45, game.score);
        assertEquals(3000, game.energy);
        game.energy = game.maxEnergy - 100;
        game.onPairsCleared(false, new int[4]);
        assertEquals(1, game.comboCount);
        assertEquals(65, game.score);
        assertEquals(game.maxEnergy, game.energy);
    }

    @Test
    public void levelsAddUpTargetsAndTheTablesStopAtTheirCaps() {
        // 295 plus one cell's 5 reaches 300, moving to level 3 with targetScore 600. Starting
        // level 25 must give maxEnergy 20000 and timeLimit 500, and each table is checked at its
        // level and at 100; isWithinLimit turns false between 80 and 81 when the first argument is
        // 100.
        PairMatchGame game = game();
        game.level = 2;
        game.targetScore = 300;
        game.score = 295;
        game.onPairsCleared(true, new int[2]);
        assertEquals(3, game.level);
        assertEquals(600, game.targetScore);

        game.level = 25;
        game.startLevel(false);
        assertEquals(20000, game.maxEnergy);
        assertEquals(500, game.timeLimit);
        assertEquals(30, LevelConfig.getDelayForLevel(25));
        assertEquals(20, LevelConfig.getDelayForLevel(100));
        assertEquals(1000, LevelConfig.getBonusForLevel(20));
        assertEquals(500, LevelConfig.getBonusForLevel(100));
        assertEquals(16, LevelConfig.getCountForLevel(25));
        assertEquals(10, LevelConfig.getCountForLevel(100));
        assertTrue(LevelConfig.isWithinLimit(100, 80));
        assertFalse(LevelConfig.isWithinLimit(100, 81));
    }

    @Test
    public void aScoreThatBeatsNoneOfTenRecordsIsNotRanked() throws Exception {
        // Ten stored records whose lowest score is 10: a score of only 10 must not rank, and the
        // store must stay unchanged.
        Phone.records("phP0#10", "phP1#10", "phP2#20", "phP3#30", "phP4#40", "phP5#50", "phP6#60", "phP7#70", "phP8#80", "phP9#90");
        Vector stored = Phone.stored();
        PairMatchGame game = game();
        game.score = 10;
        assertFalse(game.loadRankings());
        assertEquals(stored, Phone.stored());
    }

    @Test(timeout = 20000)
    public void layoutRichTextBreaksAtMarkersAndWraps() throws Exception {
        // The MIDlet is started first so that the layout runs with the emulator up. A backslash-n
        // marker splits lines, and text with no spaces wraps within 100 pixels without losing
        // characters. Image names become index markers in order of use, and a list of two entries
        // comes back in slot 2.
        Phone.ensureMenu();
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        assertArrayEquals(new String[] {"ab", "cd"}, (String[]) TextImageUtil.layoutRichText("ab\\ncd", 400, font)[0]);
        String text = "全程通过触摸屏幕进行选择就可以完成游戏点击画面中的图块";
        String[] lines = (String[]) TextImageUtil.layoutRichText(text, 100, font)[0];
        assertTrue(lines.length > 1);
        assertEquals(text, String.join("", lines));
        for (String line : lines) {
            assertTrue(line, font.stringWidth(line) <= 100);
        }
        Object[] images = TextImageUtil.layoutRichText("img=dj.pngab img=logo7.png", 100, font);
        assertArrayEquals(new String[] {"img=0.pngab ", "img=1.png"}, (String[]) images[0]);
        assertEquals(2, ((Object[]) images[2]).length);
    }

    @Test
    public void mapKeyCodeGivesSoftKeysNumbersAndTheirSwap() throws Exception {
        Phone.ensureMenu();
        Object canvas = Phone.canvas();
        // Soft keys map to 99 and 98, number keys to the MIDP game actions, and KEY_NUM7 to 96.
        // With swapSoftKeys on, the two soft keys trade codes, and the finally block clears the
        // flag so later tests see the default.
        int[] codes = {-6, -7, Canvas.KEY_NUM2, Canvas.KEY_NUM4, Canvas.KEY_NUM6, Canvas.KEY_NUM8, Canvas.KEY_NUM5, Canvas.KEY_NUM7};
        int[] actions = {99, 98, Canvas.UP, Canvas.LEFT, Canvas.RIGHT, Canvas.DOWN, Canvas.FIRE, 96};
        for (int i = 0; i < codes.length; i++) {
            assertEquals(actions[i], Phone.call(canvas, "mapKeyCode", codes[i]));
        }
        Phone.set("app.core.GameCanvas", "swapSoftKeys", true);
        try {
            assertEquals(98, Phone.call(canvas, "mapKeyCode", -6));
            assertEquals(99, Phone.call(canvas, "mapKeyCode", -7));
        } finally {
            Phone.set("app.core.GameCanvas", "swapSoftKeys", false);
        }
    }
}
