/*
 * Drives the running MIDlet through Phone with one JUnit test per job, run in name order so each
 * test can start from where the previous one left the MIDlet; Phone.ensureMenu starts a new MIDlet
 * whenever that is not an idle main menu. Tests press keys and touch points through the canvas,
 * wait on conditions with until, and read or overwrite private fields by reflection. The helpers
 * play, pair, tap, clear, leave and lose combine these steps into player actions: open a game,
 * find a pair the game's own findPath can join, tap both ends, and return to the menu. Many tests
 * call paint once a screen is reached, so a fault in its drawing fails the test.
 */
package app.core;

import static app.core.Phone.call;
import static app.core.Phone.get;
import static app.core.Phone.key;
import static app.core.Phone.menu;
import static app.core.Phone.paint;
import static app.core.Phone.records;
import static app.core.Phone.set;
import static app.core.Phone.touch;
import static app.core.Phone.until;
import static javax.microedition.lcdui.Canvas.KEY_NUM2;
import static javax.microedition.lcdui.Canvas.KEY_NUM4;
import static javax.microedition.lcdui.Canvas.KEY_NUM5;
import static javax.microedition.lcdui.Canvas.KEY_NUM6;
import static javax.microedition.lcdui.Canvas.KEY_NUM8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** One test for each job of JOBS.md, played on the running MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
    /**
     * Raw key codes of the left and right soft keys as the canvas receives them; Phone.start
     * answers the music prompt with -6.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /**
     * A fresh start answered with the left soft key must leave both the sound and music flags on
     * and the canvas on the main menu.
     */
    @Test
    public void job01StartAsksForMusicThenShowsTheMenu() throws Exception {
        Phone.start();
        assertTrue((Boolean) get("app.core.GameCanvas", "soundEnabled"));
        assertTrue((Boolean) get("app.core.GameCanvas", "musicEnabled"));
        assertSame(menu(), Phone.screen());
        paint();
    }

    /**
     * From item 6, the right key wraps to item 0 and the left key wraps back to 6; the test
     * expects a touch at (390, 750) to step forward and one at (90, 750) to step back in the same
     * way.
     */
    @Test
    public void job02MainMenuCyclesWithWrapByKeyAndTouch() throws Exception {
        Phone.ensureMenu();
        Phone.select(6);
        key(KEY_NUM6);
        assertEquals(0, get(menu(), "selectedItem"));
        key(KEY_NUM4);
        assertEquals(6, get(menu(), "selectedItem"));
        touch(390, 750);
        assertEquals(0, get(menu(), "selectedItem"));
        touch(90, 750);
        assertEquals(6, get(menu(), "selectedItem"));
        paint();
    }

    /**
     * Only records with the ph prefix are listed, with the prefix cut off and sorted by score,
     * highest first, so other#100 is left out even though its score is highest. With three rows,
     * up from row 0 wraps to row 2 and down wraps back to 0. The third name is long enough that
     * its entry in nameScroll must grow over time.
     */
    @Test
    public void job03RankingListsStoredScoresHighestFirst() throws Exception {
        records("phBob#90", "phAnn#40", "other#100", "phA very long player name#7");
        Phone.open(1);
        assertEquals(1, get(menu(), "mode"));
        assertArrayEquals(new String[] {"Bob", "Ann", "A very long player name"}, (String[]) get(menu(), "rankNames"));
        assertArrayEquals(new String[] {"90", "40", "7"}, (String[]) get(menu(), "rankScores"));
        key(KEY_NUM2);
        assertEquals(2, get(menu(), "cursorIndex"));
        key(KEY_NUM8);
        assertEquals(0, get(menu(), "cursorIndex"));
        until("the long name to scroll", () -> ((int[]) get(menu(), "nameScroll"))[2] > 0);
        paint();
        key(RIGHT_SOFT);
        assertEquals(-1, get(menu(), "mode"));

        // With no arguments records empties the store; item 1 is still selected, so 5 reopens the
        // ranking with zero rows, and down and paint must then cope with the empty list.
        records();
        key(KEY_NUM5);
        assertEquals(0, ((String[]) get(menu(), "rankNames")).length);
        key(KEY_NUM8);
        paint();
        key(RIGHT_SOFT);
        assertEquals(-1, get(menu(), "mode"));
    }

    /**
     * Each of 5, left, right and the left soft key flips soundEnabled once, and statusText follows
     * the new state; four flips restore the value the test started with. Leaving with the right
     * soft key must keep item 2 selected.
     */
    @Test
    public void job04SettingsToggleMusic() throws Exception {
        Phone.open(2);
        assertEquals(2, get(menu(), "mode"));
        boolean on = (Boolean) get("app.core.GameCanvas", "soundEnabled");
        for (int code : new int[] {KEY_NUM5, KEY_NUM4, KEY_NUM6, LEFT_SOFT}) {
            key(code);
            on = !on;
            assertEquals(on, get("app.core.GameCanvas", "soundEnabled"));
            assertEquals("音乐：" + (on ? "开" : "关"), get(menu(), "statusText"));
        }
        paint();
        key(RIGHT_SOFT);
        assertEquals(-1, get(menu(), "mode"));
        assertEquals(2, get(menu(), "selectedItem"));
    }

    /**
     * The pointer flag is off while both texts are shown and is switched back on at the end. Items
     * 3 and 5 open help and about; joining the wrapped lines must give the dialog text minus its
     * backslash-n markers, so wrapping only splits the text and drops markers. Help has more lines
     * than visibleRows, so down scrolls by one row and up scrolls back.
     */
    @Test
    public void job05HelpAndAboutShowTheWrappedText() throws Exception {
        set("app.core.GameCanvas", "hasPointer", false);
        for (int item : new int[] {3, 5}) {
            Phone.open(item);
            String title = (String) get(menu(), "title");
            assertEquals(item == 3 ? "游戏帮助" : "关于我们", title);
            String[] lines = (String[]) get(menu(), "aboutLines");
            String text = (String) call("app.core.GraphicsUtil", "getDialogText", title);
            assertEquals(text.replace("\\n", ""), String.join("", lines));
            if (item == 3) {
                assertTrue(lines.length > (Integer) get(menu(), "visibleRows"));
                key(KEY_NUM8);
                assertEquals(1, get(menu(), "scrollOffset"));
                key(KEY_NUM2);
                assertEquals(0, get(menu(), "scrollOffset"));
            }
            paint();
            key(RIGHT_SOFT);
            assertEquals(-1, get(menu(), "mode"));
        }
        set("app.core.GameCanvas", "hasPointer", true);
    }

    /**
     * Only messages that arrive after the clear count; opening item 4 must make the host receive a
     * message that contains LayoutConfig.gameUrl.
     */
    @Test
    public void job06MoreGamesAsksTheHostToOpenTheUrl() throws Exception {
        Phone.messages.clear();
        Phone.open(4);
        String url = (String) get("app.core.LayoutConfig", "gameUrl");
        until("the URL request", () -> Phone.messages.toString().contains(url));
    }

    /**
     * On the main menu the right soft key opens the exit prompt and a second press closes it; item
     * 6 opens it too. Left soft then shows the more-games prompt, and a second left soft sends the
     * URL request and ends the MIDlet, so the next test's ensureMenu starts a new one.
     */
    @Test
    public void job07ExitAsksThenLeavesThroughMoreGames() throws Exception {
        Phone.ensureMenu();
        key(RIGHT_SOFT);
        assertTrue((Boolean) get(menu(), "showExitConfirm"));
        paint();
        key(RIGHT_SOFT);
        assertFalse((Boolean) get(menu(), "showExitConfirm"));
        Phone.open(6);
        assertTrue((Boolean) get(menu(), "showExitConfirm"));
        key(LEFT_SOFT);
        assertTrue((Boolean) get(menu(), "showMoreGames"));
        paint();
        Phone.messages.clear();
        key(LEFT_SOFT);
        String url = (String) get("app.core.LayoutConfig", "gameUrl");
        until("the URL request", () -> Phone.messages.toString().contains(url));
        until("the MIDlet to end", () -> !Phone.running());
    }

    /** Opens the game; with settle, waits until the effect that greets a new board is over. */
    static Object play(boolean settle) throws Exception {
        // The game screen object is fetched before the wait so the wait compares against that
        // instance. State 12 is the one the pause menu's continue returns to in job11. When settle
        // is false the second wait holds at once.
        Phone.open(0);
        Object screen = Phone.gameScreen();
        until("the game", () -> Phone.screen() == screen);
        assertEquals(12, get(screen, "state"));
        Object game = get(screen, "game");
        Object events = get(game, "events");
        until("the first effect to end", () -> !settle || !(Boolean) get(game, "idleArmed") && !(Boolean) get(events, "busy"));
        return game;
    }

    /**
     * The board is indexed [row][col].
     */
    static int[][] board(Object game) throws Exception {
        return (int[][]) get(game, "board");
    }

    /** Finds two equal tiles that findPath joins: {col, row, col, row}. */
    static int[] pair(Object game) throws Exception {
        // Tries every unordered pair of the 96 cells of the 8-by-12 board, where index a gives
        // column a % 8 and row a / 8 (a = 13 gives column 5, row 1). It skips empty cells (-1),
        // requires equal values and takes the first pair for which findPath returns a non-null
        // path. When no pair exists it throws, so callers need a board that holds a joinable pair.
        int[][] board = board(game);
        for (int a = 0; a < 96; a++) {
            for (int b = a + 1; b < 96; b++) {
                int[] cells = {a % 8, a / 8, b % 8, b / 8};
                if (board[cells[1]][cells[0]] != -1 && board[cells[1]][cells[0]] == board[cells[3]][cells[2]]
                        && call(game, "findPath", board, 8, 12, cells[0], cells[1], cells[2], cells[3]) != null) {
                    return cells;
                }
            }
        }
        throw new AssertionError("no pair");
    }

    /** Touches the board cell at (col, row). */
    static void tap(int col, int row) throws Exception {
        // Cells are 55 pixels apart from the grid origin, and 25 more lands inside the cell;
        // column 2, for example, is touched at gridStartX + 135.
        touch((Integer) get("game.LevelConfig", "gridStartX") + col * 55 + 25,
                (Integer) get("game.LevelConfig", "gridStartY") + row * 55 + 25);
    }

    /**
     * Both cells must already read -1 right after the second tap, so the clear has to reach the
     * board array before any animation ends.
     */
    static void clear(Object game, int[] pair) throws Exception {
        tap(pair[0], pair[1]);
        tap(pair[2], pair[3]);
        assertEquals(-1, board(game)[pair[1]][pair[0]]);
        assertEquals(-1, board(game)[pair[3]][pair[2]]);
    }

    /** Leaves the game for the menu through the pause menu, as a player would. */
    static void leave() throws Exception {
        // Up wraps the pause selection to option 4, as job11 also shows, and the two left soft
        // presses accept it and then the next prompt. If that reaches state 16, the ranking entry
        // that lose answers, the right soft key skips it, and the main menu must then be showing.
        Object screen = Phone.gameScreen();
        key(RIGHT_SOFT);
        key(KEY_NUM2);
        key(LEFT_SOFT);
        key(LEFT_SOFT);
        if ((Integer) get(screen, "state") == 16) {
            key(RIGHT_SOFT);
        }
        assertSame(menu(), Phone.screen());
    }

    /**
     * From (0, 0) left and up wrap the cursor to column 7 and row 11, and right and down wrap it
     * back. Tapping a tile of another value and then one end of the pair must move the selection
     * to that end and leave the first tile on the board. Tapping the other end clears both cells
     * and resets the selection to -1.
     */
    @Test
    public void job08PlayMovesWithWrapAndClearsJoinedPairs() throws Exception {
        Object game = play(true);
        key(KEY_NUM4);
        key(KEY_NUM2);
        assertEquals(7, get(game, "cursorCol"));
        assertEquals(11, get(game, "cursorRow"));
        key(KEY_NUM6);
        key(KEY_NUM8);
        assertEquals(0, get(game, "cursorCol"));
        assertEquals(0, get(game, "cursorRow"));

        int[] pair = pair(game);
        int[][] board = board(game);
        int other = 0;
        // Starts at cell 0 and steps forward until a cell's value differs from the pair's value.
        while (board[other / 8][other % 8] == board[pair[1]][pair[0]]) {
            other++;
        }
        tap(other % 8, other / 8);
        tap(pair[0], pair[1]);
        assertEquals(pair[0], get(game, "selectedCol"));
        assertEquals(pair[1], get(game, "selectedRow"));
        assertNotEquals(-1, board[other / 8][other % 8]);
        tap(pair[2], pair[3]);
        // The board local was fetched before the taps, so these checks also require the game to
        // clear cells in that same array.
        assertEquals(-1, board[pair[1]][pair[0]]);
        assertEquals(-1, board[pair[3]][pair[2]]);
        assertEquals(-1, get(game, "selectedCol"));
        clear(game, pair(game));
        paint();
        leave();
    }

    /**
     * The first clear of two cells scores 10. A second clear right after it counts as a combo
     * (comboCount 1) and doubles the gain to 20, for 30 in total, and it raises the energy that
     * was set to 50000.
     */
    @Test
    public void job09ScoreComboLevelsAndTime() throws Exception {
        records();
        Object game = play(true);
        clear(game, pair(game));
        assertEquals(10, get(game, "score"));
        set(game, "energy", 50000);
        clear(game, pair(game));
        assertEquals(1, get(game, "comboCount"));
        assertEquals(30, get(game, "score"));
        assertTrue((Integer) get(game, "energy") > 50000);

        set(game, "score", 95);
        // With score set to 95, this clear must reach level 2, set targetScore to 300 and turn on
        // the bonus.
        clear(game, pair(game));
        assertEquals(2, get(game, "level"));
        assertEquals(300, get(game, "targetScore"));
        assertTrue((Boolean) get(game, "bonusActive"));
        paint();

        // Energy falls on its own while playing; forced to 0 it makes the game lost (state 14).
        // The first right soft press moves to the ranking entry (16) on the same screen, and the
        // second goes back to the menu.
        int before = (Integer) get(game, "energy");
        until("the time bar to drain", () -> (Integer) get(game, "energy") < before);
        set(game, "energy", 0);
        Object screen = Phone.gameScreen();
        until("the game to be lost", () -> (Integer) get(screen, "state") == 14);
        paint();
        key(RIGHT_SOFT);
        assertEquals(16, get(screen, "state"));
        assertSame(screen, Phone.screen());
        key(RIGHT_SOFT);
        assertSame(menu(), Phone.screen());
    }

    /**
     * True when no cell is -1.
     */
    static boolean full(int[][] board) {
        return Arrays.stream(board).flatMapToInt(Arrays::stream).noneMatch(v -> v == -1);
    }

    @Test
    public void job10RefillRedealAndEffects() throws Exception {
        Object game = play(true);
        // Two equal tiles under the top row: the refill shifts the top tiles down and counts only
        // the new ones.
        board(game)[1][1] = board(game)[1][0];
        ((int[][]) get(game, "displayBoard"))[1][1] = board(game)[1][0];
        // Clearing (0, 1) and (1, 1) must be followed by phase 1 and a board with every cell
        // filled.
        clear(game, new int[] {0, 1, 1, 1});
        until("the refill", () -> (Integer) get(game, "phase") == 1 && full(board(game)));
        assertEquals(0, get(game, "removedCount"));

        // A board with one tile at (0, 0) and every other cell empty holds no pair. With
        // refillPending off, the board must still be dealt full again.
        int[][] stuck = new int[12][8];
        for (int[] row : stuck) {
            Arrays.fill(row, -1);
        }
        stuck[0][0] = 3;
        set(game, "board", stuck);
        set(game, "refillPending", false);
        until("a new deal", () -> full(board(game)));

        Object events = get(game, "events");
        // Each poll pushes autoTickCount to its limit and gives the game 100 ms, until an effect
        // is pending; that effect's index must then be marked in usedSlots.
        until("a random effect", () -> {
            set(game, "autoTickCount", get(game, "autoTickLimit"));
            Thread.sleep(100);
            return get(events, "pendingEffect") != null;
        });
        Object effect = get(events, "pendingEffect");
        assertTrue(((boolean[]) get(events, "usedSlots"))[(Integer) get(effect, "effectIndex")]);
        paint();
        // Waits until pendingEffect no longer holds this effect object.
        until("the effect to end", () -> get(events, "pendingEffect") != effect);

        until("play to settle", () -> !(Boolean) get(events, "busy") && ((int[][]) get(events, "effects"))[1][0] == 0);
        // The pause menu holds play while the rules run by hand: a lock ends under the hiding, the
        // hiding ends under a lock, then a free match is made in the reshaped view.
        key(RIGHT_SOFT);
        Object rules = get(game, "effects");
        int[][] view = (int[][]) get(game, "displayBoard");
        call(game, "useItem", 21);
        call(rules, "update", 3000, game);
        call(game, "useItem", 10);
        call(rules, "update", 2000, game);
        // After a 21 has run for 3000 ms and a 10 for 2000 ms, no cell of the effects' view may
        // hold 10.
        assertTrue(Arrays.stream((int[][]) get(rules, "cells")).flatMapToInt(Arrays::stream).noneMatch(v -> v == 10));
        call(game, "useItem", 21);
        call(rules, "update", 3000, game);
        int[][] cells = (int[][]) get(rules, "cells");
        int[] free = new int[4];
        // Each cell is either 10 or the value from the board view. The first two cells that are
        // neither 10 nor -1 fill free as column, row, column, row; the found < 4 check stops the
        // search after two cells.
        for (int cell = 0, found = 0; cell < 96; cell++) {
            int value = cells[cell / 8][cell % 8];
            assertTrue(value == 10 || value == view[cell / 8][cell % 8]);
            if (value != 10 && value != -1 && found < 4) {
                free[found++] = cell % 8;
                free[found++] = cell / 8;
            }
        }
        // With item 19 in use, FIRE (8 in the MIDP game actions) pressed at the two free cells
        // must clear both, even though their values were never compared.
        call(game, "useItem", 19);
        for (int end = 0; end < 4; end += 2) {
            set(game, "cursorCol", free[end]);
            set(game, "cursorRow", free[end + 1]);
            call(game, "moveCursor", 8);
        }
        assertEquals(-1, board(game)[free[1]][free[0]]);
        assertEquals(-1, board(game)[free[3]][free[2]]);
        // Closes the pause menu before leave opens it again.
        key(RIGHT_SOFT);
        leave();
    }

    /**
     * Pause shows state 13, up wraps the selection to option 4, down returns to option 0, and the
     * left soft key continues play (12). Option 2 is the sound switch: 5 flips soundEnabled and
     * left flips it back. On option 3, with the pointer flag off only for the press of 5, help
     * opens as state 18; down scrolls one row, and the right soft key returns to pause with option
     * 3 still selected.
     */
    @Test
    public void job11PauseMenuContinuesRestartsTogglesSoundAndHelps() throws Exception {
        records();
        Object game = play(true);
        Object screen = Phone.gameScreen();
        key(RIGHT_SOFT);
        assertEquals(13, get(screen, "state"));
        key(KEY_NUM2);
        assertEquals(4, get(screen, "selectedOption"));
        key(KEY_NUM8);
        key(LEFT_SOFT);
        assertEquals(12, get(screen, "state"));

        key(RIGHT_SOFT);
        key(KEY_NUM8);
        key(KEY_NUM8);
        boolean sound = (Boolean) get("app.core.GameCanvas", "soundEnabled");
        key(KEY_NUM5);
        assertEquals(!sound, get("app.core.GameCanvas", "soundEnabled"));
        key(KEY_NUM4);
        assertEquals(sound, get("app.core.GameCanvas", "soundEnabled"));
        paint();

        key(KEY_NUM8);
        set("app.core.GameCanvas", "hasPointer", false);
        key(KEY_NUM5);
        set("app.core.GameCanvas", "hasPointer", true);
        assertEquals(18, get(screen, "state"));
        key(KEY_NUM8);
        assertEquals(1, get(screen, "scrollOffset"));
        paint();
        key(RIGHT_SOFT);
        assertEquals(13, get(screen, "state"));
        assertEquals(3, get(screen, "selectedOption"));

        set(game, "score", 50);
        // Up twice from option 3 reaches option 1. Pressing 5 there restarts: play resumes with
        // score 0 and a new board array, not the old one.
        int[][] board = board(game);
        key(KEY_NUM2);
        key(KEY_NUM2);
        key(KEY_NUM5);
        assertEquals(12, get(screen, "state"));
        assertEquals(0, get(game, "score"));
        assertTrue(board != board(game));

        // Up from a new pause menu reaches option 4, and 5 shows state 19. The right soft key
        // returns to pause on option 4, and 5 followed by the left soft key reaches the ranking
        // entry (16), which the right soft key skips.
        key(RIGHT_SOFT);
        key(KEY_NUM2);
        key(KEY_NUM5);
        assertEquals(19, get(screen, "state"));
        paint();
        key(RIGHT_SOFT);
        assertEquals(13, get(screen, "state"));
        assertEquals(4, get(screen, "selectedOption"));
        key(KEY_NUM5);
        key(LEFT_SOFT);
        assertEquals(16, get(screen, "state"));
        key(RIGHT_SOFT);
        assertSame(menu(), Phone.screen());
    }

    /** Loses a game with this score and answers the name box with name; returns the MIDlet's ranking. */
    static String[] lose(int score, String name) throws Exception {
        // Plays without waiting for the greeting effect, sets the score and drops energy below
        // zero so the game is lost. It then waits for the ranking entry and accepts it, which
        // brings up a TextBox for the name. The box's command list is read by reflection, and
        // every command of type OK is sent to the display as if pressed. After that the canvas
        // must show the menu. The ranking names are returned only if the menu is in ranking mode
        // 1, and the right soft key leaves that mode; otherwise the result is null.
        Object game = play(false);
        Object screen = Phone.gameScreen();
        set(game, "score", score);
        set(game, "energy", -1);
        until("the ranking entry", () -> (Integer) get(screen, "state") == 16);
        paint();
        key(LEFT_SOFT);
        Display display = (Display) get("app.core.MM", "display");
        until("the name box", () -> display.getCurrent() instanceof TextBox);
        TextBox box = (TextBox) display.getCurrent();
        box.setString(name);
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object command : (Vector) commands.invoke(box)) {
            if (((Command) command).getCommandType() == Command.OK) {
                MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command) command, box);
            }
        }
        until("the menu", () -> display.getCurrent() == Phone.canvas() && Phone.screen() == menu());
        String[] ranking = (Integer) get(menu(), "mode") == 1 ? (String[]) get(menu(), "rankNames") : null;
        if (ranking != null) {
            key(RIGHT_SOFT);
        }
        return ranking;
    }

    @Test
    public void job12RankingEntrySavesOrReplacesANamedScore() throws Exception {
        // Nine stored scores from 10 to 90 plus 55 give ten rows, with Ann fifth (90, 80, 70, 60,
        // 55). Adding 65 to a full ten places Bob fourth, drops the lowest, P1#10, and leaves P2
        // last.
        records("phP1#10", "phP2#20", "phP3#30", "phP4#40", "phP5#50", "phP6#60", "phP7#70", "phP8#80", "phP9#90");
        String[] ranking = lose(55, "Ann");
        assertEquals(10, ranking.length);
        assertEquals("Ann", ranking[4]);

        ranking = lose(65, "Bob");
        assertEquals(10, ranking.length);
        assertEquals("Bob", ranking[3]);
        assertEquals("P2", ranking[9]);
        assertTrue(Phone.stored().contains("phBob#65"));
        assertFalse(Phone.stored().contains("phP1#10"));

        // An empty name must bring the menu back outside ranking mode, with the store unchanged.
        Vector before = Phone.stored();
        assertEquals(null, lose(75, ""));
        assertEquals(-1, get(menu(), "mode"));
        assertEquals(before, Phone.stored());
    }

    @Test
    public void job13UnpaidActivationEndsTheMidlet() throws Exception {
        // With pointerEnabled off and level forced to 4, the test expects the game screen to reach
        // state 17; the left soft key there ends the MIDlet.
        Object game = play(false);
        Object screen = Phone.gameScreen();
        set("app.core.GameCanvas", "pointerEnabled", false);
        set(game, "level", 4);
        until("the activation screen", () -> (Integer) get(screen, "state") == 17);
        paint();
        key(LEFT_SOFT);
        until("the MIDlet to end", () -> !Phone.running());
    }

    @Test
    public void job14SuspendFreezesPlayUntilTheNextKey() throws Exception {
        // Showing a Form hides the canvas, which must set suspended; energy must then stay the
        // same for 300 ms.
        Object game = play(true);
        Display display = (Display) get("app.core.MM", "display");
        display.setCurrent(new Form("call"));
        until("the suspend", () -> (Boolean) get("app.core.GameCanvas", "suspended"));
        paint();
        int energy = (Integer) get(game, "energy");
        Thread.sleep(300);
        assertEquals(energy, get(game, "energy"));

        // Once the canvas is back, the first right key only clears suspended and leaves the cursor
        // in column 0. Energy then drains again, and the next right key moves the cursor to column
        // 1.
        call("app.core.MM", "showCurrent");
        until("the canvas", () -> display.getCurrent() == Phone.canvas());
        key(KEY_NUM6);
        assertFalse((Boolean) get("app.core.GameCanvas", "suspended"));
        assertEquals(0, get(game, "cursorCol"));
        until("play to go on", () -> (Integer) get(game, "energy") < energy);
        key(KEY_NUM6);
        assertEquals(1, get(game, "cursorCol"));
        leave();
    }

    @Test
    public void job15EverySoundIsReadAtStart() throws Exception {
        // For each sound name, the bytes from a single read of the first 64 bytes of /res/name
        // must match the start of soundData at the same index.
        Phone.ensureMenu();
        String[] names = (String[]) get("app.core.GameCanvas", "soundNames");
        byte[][] data = (byte[][]) get("app.core.GameCanvas", "soundData");
        for (int i = 0; i < names.length; i++) {
            try (InputStream file = getClass().getResourceAsStream("/res/" + names[i])) {
                byte[] bytes = new byte[64];
                int length = file.read(bytes);
                assertArrayEquals(names[i], Arrays.copyOf(bytes, length), Arrays.copyOf(data[i], length));
            }
        }
    }
}
