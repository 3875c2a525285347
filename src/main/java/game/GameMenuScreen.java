/*
 * Runs the play screen of a pair-matching game as a state machine kept in `state`: 12 is play, 13
 * the pause menu, 14 the fail banner, 16 the store panel, 17 a scrolling record list, 18 help text
 * and 19 the remove panel. onEnter sets up the layout and a level; after that, advance ticks the
 * game each frame and switches to 14 or 17 when play ends. onPointer mostly turns taps into
 * onKeyAction calls with game actions 98 and 99 for the two soft keys, and onKeyAction changes
 * state. The open and load methods fill the shared layout fields that the draw methods read, so
 * they must run before their state is drawn. drawContent always paints the background, HUD and
 * board, then the overlay for the current state, then the soft-key bar.
 */
package game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.core.GameCanvas;
import app.core.MM;
import app.core.GraphicsUtil;
import app.core.LayoutConfig;
import tool.TextImageUtil;

public final class GameMenuScreen extends GameCanvas {
    /**
     * Screen-sized composite of the background art plus the top border, built once by
     * buildBackground and drawn centered every frame.
     */
    private Image backgroundImage;
    private Image timeBarTile;
    private Image timeIcon;
    private Image gaugeImage;
    private Image gaugeDataImage;
    private Image panelImage;
    private Image storeImage;
    private Image softKeyImage;
    /**
     * Heading of the record list, taken from LayoutConfig.dialogTexts[0].
     */
    private String title;
    private String helpTitle;
    private int cursorIndex;
    /**
     * Index of the first visible line in the help or record list; both draw methods recompute it
     * on every paint.
     */
    private int scrollOffset;
    /**
     * Set by drawRecordList and drawHelpList when lines remain below the window; key and tap
     * handlers read it before scrolling down.
     */
    boolean canScrollDown;
    private int titleY;
    private int listTextX;
    private int listTopY;
    private int listWidth;
    private int listHeight;
    private int rowHeight;
    private int visibleRows;
    /**
     * Highlighted pause-menu row, from 0 to pauseRows - 1; drawRecordList also centers its scroll
     * window on it.
     */
    private int selectedOption;
    public static Image tilesImage;
    /**
     * menuItemsA, B and C hold the wrapped lines of dialogTexts[1], [2] and [3]; the record list
     * shows them as one run, with A and B left-aligned and C centered.
     */
    private String[] menuItemsA;
    private String[] menuItemsB;
    private String[] menuItemsC;
    private String[] helpLines;
    /**
     * Help line to keep in the middle of the window; drawHelpList derives scrollOffset from it.
     */
    private int cursorPosition;
    private int state;
    /**
     * Milliseconds spent in the current state; reset when entering 14 or 17 and used for the fail
     * wait.
     */
    private int timer;
    static Image failImage;
    private PairMatchGame game;
    /**
     * Pause row restored by openPauseMenu, so leaving a sub-screen and coming back keeps the same
     * row highlighted.
     */
    int savedSelection = 0;
    Image removeImage;
    Image pauseImage;
    Image pauseFontImage;
    Image flagImage;

    Image switchImage;

    public final void onEnter() {
        // Layout comes first, so the LevelConfig metrics used by drawing and hit-testing are set
        // before any frame or tap.
        LevelConfig.initLayout();
        this.game = new PairMatchGame();
        this.game.startLevel(true);
        loadImages();
        // Play begins only after the level and images are ready.
        this.state = 12;
    }

    private final void loadImages() {

        buildBackground();

        tilesImage = GraphicsUtil.loadImage(tilesImage, "sicon.png");
        this.timeBarTile = GraphicsUtil.loadImage(this.timeBarTile, "tt.png");
    }

    private final void buildBackground() {
        // Early return keeps the composite across repeated onEnter calls; releaseImages nulls it
        // so the next entry rebuilds it.
        if (backgroundImage != null) {
            return;
        }

        Image source = GraphicsUtil.loadImage(backgroundImage, "game_back.png");

        this.backgroundImage = Image.createImage(screenWidth, screenHeight);
        // Anchor 3 centers the art, so a source larger than the screen is cropped evenly on all
        // sides.
        this.backgroundImage.getGraphics().drawImage(source, screenWidth / 2, screenHeight / 2, 3);

        // The border is baked into the composite, so a frame only needs one drawImage for both.
        drawTopBorder(this.backgroundImage.getGraphics());
    }

    /**
     * Draws the title strip from a three-piece sprite: piece 0 at the left edge, piece 1 repeated
     * across the middle, and piece 2 at the right edge.
     */
    private final void drawTopBorder(Graphics graphics) {
        Image borderBitmap = null;
        Image topBorderBitmap = null;

        borderBitmap = GraphicsUtil.loadImage(borderBitmap, "gj.png");
        topBorderBitmap = GraphicsUtil.loadImage(topBorderBitmap, "up_border.png");

        GraphicsUtil.drawClippedImage(graphics, topBorderBitmap, 0, 0, 3, 1, 0, 0);

        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();

        // One middle tile per cornerWidth step. For example, a width of 240 with a step of 16 gives
        // 14 tiles.
        int borderTileCount = screenWidth / LevelConfig.cornerWidth - 1;
        // The clip limits the middle tiles to the band between the two corners, so the last tile
        // cannot spill over the right corner.
        graphics.setClip(LevelConfig.cornerWidth, 0, screenWidth - 2 * LevelConfig.cornerWidth, LevelConfig.titleHeight);
        for (int i = 1; i <= borderTileCount; ++i) {
            GraphicsUtil.drawClippedImage(graphics, topBorderBitmap, i * LevelConfig.cornerWidth, 0, 3, 1, 1, 0);
        }
        // The caller's clip must come back before the right corner is drawn, or that corner would
        // fall outside the band and vanish.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        GraphicsUtil.drawClippedImage(graphics, topBorderBitmap, screenWidth - LevelConfig.cornerWidth, 0, 3, 1, 2, 0);
    }

    /**
     * Hit-tests a tap according to state and forwards it as a game action; taps that hit no region
     * are ignored.
     */
    public final void onPointer(int pointerX, int pointerY) {
        switch (this.state) {
            case 12:
                // Taps on the board go straight to the game; the return keeps them from also
                // counting as soft-key presses.
                if (isInRect(pointerX, pointerY, LevelConfig.gridStartX, LevelConfig.gridStartY, LevelConfig.gridSpanX, LevelConfig.gridSpanY)) {
                    this.game.selectAt(pointerX, pointerY);
                    return;
                }
                if (isInRect(pointerX, pointerY, screenWidth - LevelConfig.softKeyWidth, screenHeight - LevelConfig.softKeyHeight, LevelConfig.softKeyWidth, LevelConfig.softKeyHeight)) {
                    // In play, the pause key (98) sits on the right, or on the left when
                    // swapSoftKeys is set; the other side does nothing.
                    if (!swapSoftKeys) {
                        onKeyAction(-1, 98);
                    }
                }
                if (isInRect(pointerX, pointerY, 0, screenHeight - LevelConfig.softKeyHeight, LevelConfig.softKeyWidth, LevelConfig.softKeyHeight)) {
                    if (swapSoftKeys) {
                        onKeyAction(-1, 98);
                        return;
                    }
                }
                break;
            case 13:
            case 16:
            case 19:
                // Right and left soft keys send 98 and 99, swapped when swapSoftKeys is set;
                // without the swap, right is 98 and left is 99.
                if (isInRect(pointerX, pointerY, screenWidth - LevelConfig.softKeyWidth, screenHeight - LevelConfig.softKeyHeight, LevelConfig.softKeyWidth, LevelConfig.softKeyHeight)) {
                    if (!swapSoftKeys) {
                        onKeyAction(-1, 98);
                    } else {
                        onKeyAction(-1, 99);
                    }
                }
                if (isInRect(pointerX, pointerY, 0, screenHeight - LevelConfig.softKeyHeight, LevelConfig.softKeyWidth, LevelConfig.softKeyHeight)) {
                    if (!swapSoftKeys) {
                        onKeyAction(-1, 99);
                    } else {
                        onKeyAction(-1, 98);
                    }
                }
                // State is read again here, so a soft-key tap that already left the pause menu
                // does not also pick a row.
                if (state != 13) {
                    return;
                }
                // The shift binds after the subtraction, so this tests the half-width of
                // (screenWidth - pauseTouchWidth). With a width of 240 and pauseTouchWidth 100, x
                // must be between 70 and 170.
                if (pointerX >= screenWidth - LevelConfig.pauseTouchWidth >> 1) {
                    if (pointerX > screenWidth + LevelConfig.pauseTouchWidth >> 1) {
                        return;
                    }
                    int touchRow;
                    // Integer division truncates toward zero, so a tap up to one row above the
                    // list still maps to row 0. With listTopY 100 and rowHeight 30, y 95 gives 0
                    // and y 165 gives row 2.
                    if ((touchRow = (pointerY - this.listTopY) / this.rowHeight) >= 0) {
                        if (touchRow >= LevelConfig.pauseRows) {
                            return;
                        }
                        // The first tap on a row only moves the highlight; a second tap on the
                        // same row acts as FIRE.
                        if (touchRow == this.selectedOption) {
                            onKeyAction(-1, FIRE);
                            return;
                        }
                        this.selectedOption = touchRow;
                        requestRepaint(false);
                        return;
                    }
                }
                break;
            case 14:
            case 18:
                // These screens use the LayoutConfig button size and send keyCode 999, and only
                // the 98 key is live.
                if (isInRect(pointerX, pointerY, screenWidth - LayoutConfig.buttonWidth, screenHeight - LayoutConfig.footerHeight, LayoutConfig.buttonWidth, LayoutConfig.footerHeight)) {
                    if (!swapSoftKeys) {
                        onKeyAction(999, 98);
                    }
                }
                if (isInRect(pointerX, pointerY, 0, screenHeight - LayoutConfig.footerHeight, LayoutConfig.buttonWidth, LayoutConfig.footerHeight)) {
                    if (swapSoftKeys) {
                        onKeyAction(999, 98);
                    }
                }
                if (state != 18) {
                    return;
                }
                // The arrow hot spots exist only when the help text overflows; they are 2 *
                // fontHeight wide, centered, one row above the list and just below it, matching
                // where drawHelpList puts its markers.
                if (this.helpLines.length > this.visibleRows) {
                    if (isInRect(pointerX, pointerY, screenWidth / 2 - fontHeight, this.listTopY - this.rowHeight + (this.rowHeight - fontHeight >> 1), 2 * fontHeight, fontHeight) && this.scrollOffset > 0) {
                        onKeyAction(-1, UP);
                        return;
                    }
                    if (isInRect(pointerX, pointerY, screenWidth / 2 - fontHeight, this.listTopY + this.listHeight + (this.rowHeight - fontHeight >> 1), 2 * fontHeight, fontHeight)
                            && this.canScrollDown) {
                        onKeyAction(-1, DOWN);
                    }
                }
                break;
        }
    }

    /**
     * Applies a key or soft-key action to the current state; gameAction 98 and 99 are the two soft
     * keys, and keyCode is not read here.
     */
    public final void onKeyAction(int keyCode, int gameAction) {
        if (this.state == 12) {
            switch (gameAction) {
                case UP:
                case LEFT:
                case RIGHT:
                case DOWN:
                case FIRE:
                case 99:
                    // In play, directions, FIRE and 99 all go to the game cursor; only 98 leaves
                    // play.
                    this.game.moveCursor(gameAction);
                    return;
                case 98:
                    openPauseMenu();
                default:
                    return;
            }
        } else if (this.state == 18) {
            if (gameAction == 98) {
                // Back from help returns to the pause menu, with savedSelection still pointing at
                // the help row.
                this.state = 13;
                openPauseMenu();
                return;
            }
            switch (gameAction) {
                case UP:
                    if (this.scrollOffset > 0) {
                        --this.scrollOffset;
                        // Keeps cursorPosition in the middle of the window so the next
                        // drawHelpList gets the same offset back. With visibleRows 6 and
                        // scrollOffset 2, cursorPosition is 5, and the draw computes 5 - 3 = 2.
                        this.cursorPosition = this.scrollOffset + (this.visibleRows >> 1);
                        requestRepaint(false);
                        return;
                    }
                    break;
                case DOWN:
                    // Scrolling stops once the last line is visible; with 10 lines and 6 rows, the
                    // largest offset is 4.
                    if (this.scrollOffset + this.visibleRows < this.helpLines.length) {
                        ++this.scrollOffset;
                        this.cursorPosition = this.scrollOffset + (this.visibleRows >> 1);
                        requestRepaint(false);
                        return;
                    }
                    break;
            }
            return;
        } else if (this.state == 19) {
            switch (gameAction) {
                case FIRE:
                case 99:
                    // Confirming on the remove panel clears the saved row and goes to the ranking
                    // offer.
                    this.savedSelection = 0;
                    offerRanking();
                    return;
                case 98:
                    // Back returns to the pause menu; savedSelection was set to 4 on entry, so the
                    // remove row stays highlighted.
                    openPauseMenu();
                default:
                    return;
            }
        } else if (this.state == 13) {
            if (gameAction == 98) {
                // Back resumes play and forgets the menu row, so the next pause opens on row 0.
                this.state = 12;
                this.savedSelection = 0;
                return;
            }
            if (gameAction == 99) {
                gameAction = FIRE;
            }
            switch (gameAction) {
                case UP:
                    --this.selectedOption;
                    if (this.selectedOption < 0) {
                        // UP wraps from row 0 to row 4, while DOWN wraps at LevelConfig.pauseRows.
                        this.selectedOption = 4;
                    }
                    break;
                case LEFT:
                case RIGHT:
                    // Row 2 is the sound toggle; left, right and FIRE all flip soundEnabled and
                    // leave effectsEnabled as it is.
                    if (this.selectedOption == 2) {
                        setSoundFlags(!soundEnabled, effectsEnabled, true);
                    }
                    break;
                case DOWN:
                    ++this.selectedOption;
                    if (this.selectedOption == LevelConfig.pauseRows) {
                        this.selectedOption = 0;
                    }
                    break;
                case FIRE:
                    switch (this.selectedOption) {
                        case 0:
                            this.state = 12;
                            this.savedSelection = 0;
                            break;
                        case 1:
                            // Row 1 restarts the level with the same startLevel(true) call used by
                            // onEnter.
                            this.game.startLevel(true);
                            this.savedSelection = 0;
                            this.state = 12;
                            break;
                        case 2:
                            setSoundFlags(!soundEnabled, effectsEnabled, true);
                            break;
                        case 3:
                            openHelpScreen();
                            requestRepaint(false);
                            break;
                        case 4:
                            // Row 4 moves to the remove panel (19) and saves its row for a later
                            // Back.
                            this.savedSelection = 4;
                            this.state = 19;
                            requestRepaint(false);
                            break;
                    }
                    break;
            }
            requestRepaint(false);
            return;
        } else {
            // Back on the fail screen skips its wait; the key is not handled again by the store.
            if(this.state == 14 && gameAction == 98){
                offerRanking();
                return;
            }
        }
        // States 12, 13, 18 and 19 have already returned; control reaches here for 14 with any key
        // other than 98, for 16 and for 17.
        if (this.state == 16) {
            switch (gameAction) {
                case 98: {
                    quitGame();
                    break;
                }
                case 99: {
                    // Timers 1 and 2 stop and pending input is cleared before the TextBox replaces
                    // the canvas; NameInputListener finishes the flow.
                    stopTimer(1);
                    stopTimer(2);
                    MM.canvas.setInputPending(false);
                    new NameInputListener(this, this.game).showNameInput();
                    break;
                }
            }
        }
        if (this.state != 17) {
            return;
        }
        switch (gameAction) {
            case UP:
                if (this.scrollOffset > 0) {
                    // UP and DOWN here step cursorIndex, and the bounds come from the scrollOffset
                    // and canScrollDown values left by the last drawRecordList.
                    --this.cursorIndex;
                }
                requestRepaint(false);
                return;
            case DOWN:
                if (this.canScrollDown) {
                    ++this.cursorIndex;
                }
                requestRepaint(false);
                return;
            case 99:
                // 短信计费，发送失败则退出
                boolean ok = false;
                // The result of sendSms decides whether the application quits; state is set back
                // to 12 in either case.
                if (!(ok = app.core.GameCanvas.sendSms("BILLING_CODE_PLACEHOLDER", "10690000000"))) {
                    MM.instance.quit(true);
                }
                this.state = 12;
                return;
            case 98:
                // Back on the record list quits the whole application, not just this screen.
                MM.instance.quit(true);
                return;
        }
    }

    /**
     * Reached from the fail timer, from Back on the fail screen and from confirm on the remove
     * panel; shows the store panel when game.loadRankings() is true, and otherwise leaves the
     * screen.
     */
    private final void offerRanking() {
        if (this.game.loadRankings()) {
            this.state = 16;
            requestRepaint(false);
            return;
        }
        quitGame();
    }

    /**
     * Releases images, then asks MM to show screen 1; NameInputListener also calls it after name
     * entry.
     */
    public final void quitGame() {
        releaseImages();
        MM.instance.showScreen(1);
    }

    private final void openHelpScreen() {
        // Saves the help row so Back from help reopens the pause menu on it.
        this.savedSelection = this.selectedOption;
        this.helpTitle = "游戏帮助";
        this.helpLines = (String[]) TextImageUtil.layoutRichText(GraphicsUtil.getDialogText(this.helpTitle), LayoutConfig.innerWidth, menuFont)[0];
        this.cursorPosition = 0;
        this.titleY = LayoutConfig.dialogY + LayoutConfig.titleHeight + textFontHeight / 4;
        this.listTopY = this.titleY + 3 * textFontHeight / 2;
        this.listHeight = LayoutConfig.innerHeight - 3 * textFontHeight / 2;
        this.listWidth = LayoutConfig.innerWidth;
        this.listTextX = LayoutConfig.dialogX + LayoutConfig.padding;
        // The row gap is min(5, fontHeight / 2). With listHeight 200 and fontHeight 16, the gap is
        // 5, visibleRows is 200 / 21 = 9 and rowHeight is 200 / 9 = 22.
        int rowGap = 5 <= fontHeight / 2 ? 5 : fontHeight / 2;
        // listHeight must hold at least one row plus its gap; otherwise visibleRows is 0 and the
        // division on the next line throws ArithmeticException.
        this.visibleRows = this.listHeight / (fontHeight + rowGap);
        this.rowHeight = this.listHeight / this.visibleRows;
        // On overflow, one row above and one below are kept for the scroll markers. In the example
        // above, that leaves 7 rows, a listHeight of 156 and a list starting 22 px lower.
        if (this.visibleRows < this.helpLines.length) {
            this.listHeight -= 2 * this.rowHeight;
            this.visibleRows -= 2;
            this.listTopY += this.rowHeight;
        }
        this.state = 18;
    }

    /**
     * Prepares the record list (state 17) with the same row math as openHelpScreen, except that
     * the title is not pushed down by a quarter text height.
     */
    private final void loadRecordLists() {
        this.title = LayoutConfig.dialogTexts[0];
        this.cursorIndex = 0;
        this.canScrollDown = false;
        this.titleY = LayoutConfig.dialogY + LayoutConfig.titleHeight;
        this.listWidth = LayoutConfig.innerWidth;
        this.listTextX = LayoutConfig.dialogX + LayoutConfig.padding;
        this.listTopY = this.titleY + 3 * textFontHeight / 2;
        this.listHeight = LayoutConfig.innerHeight - 3 * textFontHeight / 2;
        int rowGap = 5 <= fontHeight / 2 ? 5 : fontHeight / 2;
        this.visibleRows = this.listHeight / (fontHeight + rowGap);
        this.rowHeight = this.listHeight / this.visibleRows;
        this.menuItemsA = (String[]) TextImageUtil.layoutRichText(LayoutConfig.dialogTexts[1], this.listWidth, menuFont)[0];
        this.menuItemsB = (String[]) TextImageUtil.layoutRichText(LayoutConfig.dialogTexts[2], this.listWidth, menuFont)[0];
        this.menuItemsC = (String[]) TextImageUtil.layoutRichText(LayoutConfig.dialogTexts[3], this.listWidth, menuFont)[0];
        // Overflow is judged on the combined line count of the three lists, since they scroll as
        // one run.
        if (this.visibleRows < this.menuItemsA.length + this.menuItemsB.length + this.menuItemsC.length) {
            this.listHeight -= 2 * this.rowHeight;
            this.visibleRows -= 2;
            this.listTopY += this.rowHeight;
        }
    }

    private final void openPauseMenu() {
        this.state = 13;
        this.selectedOption = this.savedSelection;
        this.canScrollDown = false;
        // Shifts the title down by half of (boxHeight - boxWidth), and the menu rows start right
        // under the box.
        this.titleY = LayoutConfig.dialogY + LayoutConfig.titleHeight + (LevelConfig.boxHeight - LevelConfig.boxWidth >> 1);
        this.listTopY = LayoutConfig.dialogY + LayoutConfig.titleHeight + LevelConfig.boxHeight;
        this.listHeight = LayoutConfig.innerHeight - LevelConfig.boxHeight;
        // Rows are never shorter than pauseListMinHeight divided by pauseRows, even when the
        // dialog is small.
        if (this.listHeight > LevelConfig.pauseListMinHeight) {
            // Rows split the area below the box evenly; for example, a listHeight of 200 with 5
            // rows gives 40 px each.
            this.rowHeight = this.listHeight / LevelConfig.pauseRows;
        } else {
            this.rowHeight = LevelConfig.pauseListMinHeight / LevelConfig.pauseRows;
        }
        requestRepaint(false);
    }

    // 每帧推进游戏；能量耗尽进入失败状态，失败 3 秒后继续
    public final boolean advance(int delta) {
        boolean isConsumed = false;
        // Nothing advances while suspended, and the frame reports false.
        if (suspended) {
            return false;
        }
        switch (this.state) {
            case 12:
                // The level 4 check runs before the energy check, so without pointer input,
                // reaching level 4 opens the record list even if energy has run out.
                if (this.game.level == 4 && !pointerEnabled) {
                    this.state = 17;
                    this.timer = 0;
                    isConsumed = true;
                    loadRecordLists();
                    break;
                } else if (this.game.energy < 0) {
                    this.state = 14;
                    this.timer = 0;
                    isConsumed = true;
                    break;
                }
                // Play is the only state that updates the game; in state 14 only the timer runs.
                this.timer += delta;
                this.game.update(delta);
                isConsumed = true;
                break;
            case 14:
                this.timer += delta;
                // After 3000 ms on the fail screen, offerRanking either shows the store or quits.
                if (this.timer >= 3000) {
                    offerRanking();
                    break;
                }
                break;
        }
        // True only when the state is 12; the fail wait and all menu states return false.
        return isConsumed;
    }

    public final void drawContent(Graphics graphics) {
        switch (this.state) {
            case 12:
            case 13:
            case 14:
            case 16:
            case 17:
            case 18:
            case 19:
                drawBackground(graphics);
                drawHud(graphics);
                // Requested again here, because releaseImages can null this shared static image
                // between frames.
                tilesImage = GraphicsUtil.loadImage(tilesImage, "sicon.png");
                this.game.render(graphics, tilesImage);
                if (this.state == 12) {
                    break;
                } else if (this.state == 14) {
                    drawFailScreen(graphics);
                    break;
                } else if (this.state == 16) {
                    drawStoreScreen(graphics);
                    break;
                } else if (this.state == 13) {
                    drawPauseMenu(graphics);
                    break;
                } else if (this.state == 17) {
                    drawRecordList(graphics);
                    break;
                } else if (this.state == 19) {
                    drawRemoveScreen(graphics);
                    break;
                }
                // Only state 18 reaches this point, so the help list is the fallback overlay.
                drawHelpList(graphics);

                break;
        }
        // The soft-key bar is drawn on top of every state's overlay.
        drawBottomBar(graphics);
    }

    private final void drawBackground(Graphics graphics) {
        graphics.drawImage(this.backgroundImage, screenWidth / 2, screenHeight / 2, 3);
    }

    private final void drawHud(Graphics graphics) {
        drawGauges(graphics);
        drawTimeBar(graphics);
    }

    private final void drawGauges(Graphics graphics) {
        int labelX = LevelConfig.cornerWidth;
        this.gaugeImage = GraphicsUtil.loadImage(this.gaugeImage, "gj.png");
        // Both labels sit in the title band, vertically centered by (titleHeight -
        // gaugeLabelHeight) / 2.
        GraphicsUtil.drawClippedImage(graphics, this.gaugeImage, labelX, LevelConfig.titleHeight - LevelConfig.gaugeLabelHeight >> 1, 1, 2, 0, 1);
        int scoreDigits = GraphicsUtil.countDigits(this.game.score);
        this.gaugeDataImage = GraphicsUtil.loadImage(this.gaugeDataImage, "gj_data.png");
        // Each digit takes 15 px, and the x argument moves 15 px right per score digit past the
        // label.
        GraphicsUtil.drawDigits(graphics, this.gaugeDataImage, 10, LevelConfig.cornerWidth + LevelConfig.gaugeLabelWidth + scoreDigits * 15, LevelConfig.titleHeight - LevelConfig.gaugeDigitHeight >> 1, this.game.score, scoreDigits, 15);
        int levelDigits = GraphicsUtil.countDigits(this.game.level);
        // Places the level label so that the label and its digits end at screenWidth -
        // cornerWidth. With a width of 240, a corner of 16, a label of 40 and level 12, the label
        // x is 154 and the text x is 224.
        int levelLabelX = screenWidth - LevelConfig.cornerWidth - LevelConfig.gaugeLabelWidth - levelDigits * 15;
        GraphicsUtil.drawClippedImage(graphics, this.gaugeImage, levelLabelX, LevelConfig.titleHeight - LevelConfig.gaugeLabelHeight >> 1, 1, 2, 0, 0);
        int levelTextX = levelLabelX + (LevelConfig.gaugeLabelWidth + levelDigits * 15);
        GraphicsUtil.drawDigits(graphics, this.gaugeDataImage, 10, levelTextX, LevelConfig.titleHeight - LevelConfig.gaugeDigitHeight >> 1, this.game.level, levelDigits, 15);
    }

    private final void drawTimeBar(Graphics graphics) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // The filled width is in proportion to the energy left; it is 0 at zero energy and
        // timeFillWidth at maxEnergy.
        int filledPixels = this.game.energy * LevelConfig.timeFillWidth / this.game.maxEnergy;
        int timeColorCode = 0;
        // The color cell is 1 above half of maxEnergy, 0 at or below a third, and 2 in between.
        // With a max of 90, energy 50 gives 1, 40 gives 2 and 30 gives 0.
        if (this.game.energy > this.game.maxEnergy / 2) {
            timeColorCode = 1;
        } else if (this.game.energy <= this.game.maxEnergy / 3) {
            timeColorCode = 0;
        } else {
            timeColorCode = 2;
        }
        int offsetX = LevelConfig.timeBarX;
        int offsetY = screenHeight - LevelConfig.timeBarRise;
        if (this.state == 12) {
            // During play, the bar moves half a soft-key width away from the pause key: left when
            // the key is on the right, right when swapSoftKeys puts it on the left.
            offsetX -= (!swapSoftKeys ? 1 : -1) * LevelConfig.softKeyWidth / 2;
        }
        this.timeIcon = GraphicsUtil.loadImage(this.timeIcon, "time_k.png");
        graphics.drawImage(this.timeIcon, offsetX, offsetY, 0);
        int iconX = offsetX + LevelConfig.timeFillX;
        int iconY = offsetY + LevelConfig.timeFillY;
        this.timeBarTile = GraphicsUtil.loadImage(this.timeBarTile, "tt.png");
        // The clip is only as wide as the filled part, so whole tiles can be drawn and then
        // trimmed.
        graphics.setClip(iconX, iconY, filledPixels, LevelConfig.timeFillHeight);
        // One extra tile covers the partial tail. For example, 50 px with 16 px tiles draws 4
        // tiles over 64 px, and the clip trims them to 50.
        int tileCount = filledPixels / LevelConfig.timeTileWidth + 1;
        for (int i = 0; i < tileCount; i++) {
            GraphicsUtil.drawClippedImage(graphics, this.timeBarTile, iconX + i * LevelConfig.timeTileWidth, iconY, 3, 1, timeColorCode, 0);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private final void drawFailScreen(Graphics graphics) {
        this.panelImage = GraphicsUtil.loadImage(this.panelImage, "bmk.png");
        graphics.drawImage(this.panelImage, screenWidth / 2, screenHeight / 2, 3);
        failImage = GraphicsUtil.loadImage(failImage, "fail.png");
        // The x value centers a sprite that is bannerWidth wide.
        GraphicsUtil.drawClippedImage(graphics, failImage, screenWidth-LevelConfig.bannerWidth >> 1, screenHeight-50 >> 1, 1, 3, 0, 1);
    }

    private final void drawRemoveScreen(Graphics graphics) {
        // The remove panel and the store panel share the mk.png frame and center their own art on
        // it.
        this.panelImage = GraphicsUtil.loadImage(this.panelImage, "mk.png");
        graphics.drawImage(this.panelImage, screenWidth / 2, screenHeight / 2, 3);
        this.removeImage = GraphicsUtil.loadImage(this.removeImage, "rm.png");
        graphics.drawImage(this.removeImage, screenWidth / 2, screenHeight / 2, 3);
    }

    private final void drawStoreScreen(Graphics graphics) {
        this.panelImage = GraphicsUtil.loadImage(this.panelImage, "mk.png");
        graphics.drawImage(this.panelImage, screenWidth / 2, screenHeight / 2, 3);
        this.storeImage = GraphicsUtil.loadImage(this.storeImage, "store.png");
        graphics.drawImage(this.storeImage, screenWidth / 2, screenHeight / 2, 3);
    }

    private final void drawPauseMenu(Graphics graphics) {
        this.panelImage = GraphicsUtil.loadImage(this.panelImage, "bmk.png");
        // Anchor 0 puts the panel's top-left at the dialog origin, and the pause title hangs
        // centered from titleY.
        graphics.drawImage(this.panelImage, LayoutConfig.dialogX, LayoutConfig.dialogY, 0);
        this.pauseImage = GraphicsUtil.loadImage(this.pauseImage, "pause.png");
        graphics.drawImage(this.pauseImage, screenWidth / 2, this.titleY, 17);
        this.pauseFontImage = GraphicsUtil.loadImage(this.pauseFontImage, "pause_font.png");
        int spriteStartX = screenWidth - this.pauseFontImage.getWidth() >> 1;
        for (int i = 0; i < LevelConfig.pauseRows; i++) {
            // pause_font.png holds one label per option, stacked five high; row i of the sprite is
            // drawn in menu row i.
            GraphicsUtil.drawClippedImage(graphics, this.pauseFontImage, spriteStartX, this.listTopY + i * this.rowHeight, 1, 5, 0, i);
            if(i == 2){
                this.switchImage = GraphicsUtil.loadImage(this.switchImage, "switch.png");
                // On row 2, a two-cell switch sprite shows cell 0 when sound is on and cell 1 when
                // it is off.
                if(soundEnabled) {
                    GraphicsUtil.drawClippedImage(graphics, this.switchImage, spriteStartX+LevelConfig.switchOffsetX, this.listTopY + i * this.rowHeight, 2, 1, 0, 0);
                }else{
                    GraphicsUtil.drawClippedImage(graphics, this.switchImage, spriteStartX+LevelConfig.switchOffsetX, this.listTopY + i * this.rowHeight, 2, 1, 1, 0);
                }
            }
        }
        this.flagImage = GraphicsUtil.loadImage(this.flagImage, "mflag.png");
        // The marker sits 10 px left of the label column, on the selected row.
        graphics.drawImage(this.flagImage, (screenWidth - this.pauseFontImage.getWidth() >> 1) - 10 - this.flagImage.getWidth(), this.listTopY + this.selectedOption * this.rowHeight, 0);
    }

    private final void drawRecordList(Graphics graphics) {
        this.panelImage = GraphicsUtil.loadImage(this.panelImage, "bmk.png");
        graphics.drawImage(this.panelImage, LayoutConfig.dialogX, LayoutConfig.dialogY, 0);
        Font originFont = graphics.getFont();
        int originColor = graphics.getColor();
        graphics.setColor(0xFFFFFF);
        graphics.setFont(textFont);
        graphics.drawString(this.title, screenWidth / 2, this.titleY + textFontHeight / 4, 17);
        graphics.setFont(menuFont);
        // The scroll state is rebuilt on every paint from selectedOption, so the window follows it
        // rather than any stored offset.
        this.scrollOffset = 0;
        this.canScrollDown = false;
        int totalLines;
        if ((totalLines = this.menuItemsA.length + this.menuItemsB.length + this.menuItemsC.length) > this.visibleRows) {
            // Centers the window on selectedOption, then clamps it to 0 and to totalLines -
            // visibleRows.
            if ((this.scrollOffset = this.selectedOption - (this.visibleRows >> 1)) < 0) {
                this.scrollOffset = 0;
            }
            if (this.scrollOffset + this.visibleRows >= totalLines) {
                this.scrollOffset = totalLines - this.visibleRows;
                this.canScrollDown = false;
            } else {
                this.canScrollDown = true;
            }
            if (this.scrollOffset > 0) {
                GraphicsUtil.fillTriangleDown(graphics, screenWidth / 2, this.listTopY - this.rowHeight + (this.rowHeight - fontHeight >> 1), fontHeight, 255);
            }
        }
        int currentRowY = 0;
        graphics.setFont(menuFont);
        int i = 0;
        while (i < this.visibleRows && this.scrollOffset + i < totalLines && currentRowY + this.rowHeight <= this.listHeight) {
            String lineText = null;
            // Maps the combined index into the three arrays. With lengths 3, 4 and 2, index 5 is
            // menuItemsB[2] and index 7 is menuItemsC[0].
            if (this.scrollOffset + i < this.menuItemsA.length) {
                lineText = this.menuItemsA[this.scrollOffset + i];
            } else if (this.scrollOffset + i >= this.menuItemsA.length && this.scrollOffset + i < this.menuItemsA.length + this.menuItemsB.length) {
                lineText = this.menuItemsB[this.scrollOffset + i - this.menuItemsA.length];
            } else if (this.scrollOffset + i >= this.menuItemsA.length + this.menuItemsB.length && this.scrollOffset + i < this.menuItemsA.length + this.menuItemsB.length + this.menuItemsC.length) {
                lineText = this.menuItemsC[this.scrollOffset + i - this.menuItemsA.length - this.menuItemsB.length];
            }
            graphics.setColor(0xFFFFFF);
            // Lines from the first two lists are left-aligned (anchor 20); the third list is
            // centered (anchor 17).
            if (this.scrollOffset + i < this.menuItemsA.length + this.menuItemsB.length) {
                graphics.drawString(lineText, this.listTextX, this.listTopY + currentRowY + (this.rowHeight - fontHeight >> 1), 20);
            } else {
                graphics.drawString(lineText, screenWidth / 2, this.listTopY + currentRowY + (this.rowHeight - fontHeight >> 1), 17);
            }
            i++;
            currentRowY += this.rowHeight;
        }
        if (this.canScrollDown) {
            GraphicsUtil.fillTriangleUp(graphics, screenWidth / 2, this.listTopY + this.listHeight + (this.rowHeight - fontHeight >> 1), fontHeight, 255);
        }
        // The caller's color and font are restored so later drawing is not affected.
        graphics.setColor(originColor);
        graphics.setFont(originFont);
    }

    /**
     * Paints help text in black over the dialog panel, scrolled so that cursorPosition sits
     * mid-window and clamped like the record list.
     */
    private final void drawHelpList(Graphics graphics) {
        Font originFont = graphics.getFont();
        int originColor = graphics.getColor();
        this.panelImage = GraphicsUtil.loadImage(this.panelImage, "bmk.png");
        graphics.drawImage(this.panelImage, LayoutConfig.dialogX, LayoutConfig.dialogY, 0);
        graphics.setColor(0);
        graphics.setFont(textFont);
        graphics.drawString(this.helpTitle, screenWidth / 2, this.titleY, 17);
        int totalLines;
        this.scrollOffset = 0;
        this.canScrollDown = false;
        if ((totalLines = this.helpLines.length) > this.visibleRows) {
            if ((this.scrollOffset = this.cursorPosition - (this.visibleRows >> 1)) < 0) {
                this.scrollOffset = 0;
            }
            if (this.scrollOffset + this.visibleRows >= totalLines) {
                this.scrollOffset = totalLines - this.visibleRows;
                this.canScrollDown = false;
            } else {
                this.canScrollDown = true;
            }
            if (this.scrollOffset > 0) {
                GraphicsUtil.fillTriangleDown(graphics, screenWidth / 2, this.listTopY - this.rowHeight + (this.rowHeight - fontHeight >> 1), fontHeight, 255);
            }
        }
        int y = 0;
        graphics.setFont(menuFont);
        int i = 0;
        // The loop stops at the row count, at the end of the text, or when the next row would pass
        // listHeight, whichever comes first.
        while (i < this.visibleRows && this.scrollOffset + i < this.helpLines.length && y + this.rowHeight <= this.listHeight) {
            String lineText = this.helpLines[this.scrollOffset + i];
            graphics.setColor(0);
            graphics.drawString(lineText, this.listTextX, this.listTopY + y + (this.rowHeight - fontHeight >> 1), 20);
            i++;
            y += this.rowHeight;
        }
        if (this.canScrollDown) {
            GraphicsUtil.fillTriangleUp(graphics, screenWidth / 2, this.listTopY + this.listHeight + (this.rowHeight - fontHeight >> 1), fontHeight, 255);
        }
        graphics.setFont(originFont);
        graphics.setColor(originColor);
    }

    /**
     * Draws soft-key cells from a three-cell strip: cell 2 on the side that sends 98, cell 0 on
     * the side that sends 99, and cell 1 alone during play.
     */
    private final void drawBottomBar(Graphics graphics) {
        this.softKeyImage = GraphicsUtil.loadImage(this.softKeyImage, "cpr.png");
        int correctY = screenHeight - LevelConfig.softKeyHeight;
        switch (this.state) {
            case 12:
                if (!swapSoftKeys)
                    GraphicsUtil.drawClippedImage(graphics, this.softKeyImage, screenWidth - LevelConfig.softKeyWidth, correctY, 1, 3, 0, 1);
                else
                    GraphicsUtil.drawClippedImage(graphics, this.softKeyImage, 0, correctY, 1, 3, 0, 1);
                return;
            case 13:
            case 16:
            case 17:
            case 19:
                if (!swapSoftKeys) {
                    GraphicsUtil.drawClippedImage(graphics, this.softKeyImage, 0, correctY, 1, 3, 0, 0);
                    GraphicsUtil.drawClippedImage(graphics, this.softKeyImage, screenWidth - LevelConfig.softKeyWidth, correctY, 1, 3, 0, 2);
                } else {
                    GraphicsUtil.drawClippedImage(graphics, this.softKeyImage, 0, correctY, 1, 3, 0, 2);
                    GraphicsUtil.drawClippedImage(graphics, this.softKeyImage, screenWidth - LevelConfig.softKeyWidth, correctY, 1, 3, 0, 0);
                }
                break;
            case 14:
            case 18:
                if (!swapSoftKeys)
                    GraphicsUtil.drawClippedImage(graphics, this.softKeyImage, screenWidth - LevelConfig.softKeyWidth, correctY, 1, 3, 0, 2);
                else
                    GraphicsUtil.drawClippedImage(graphics, this.softKeyImage, 0, correctY, 1, 3, 0, 2);
        }
    }

    /**
     * Drops several image references, including the two shared statics, so the background
     * composite and those images are rebuilt or reloaded the next time they are needed.
     */
    public final void releaseImages() {
        tilesImage = null;
        this.timeBarTile = null;
        this.backgroundImage = null;
        this.gaugeDataImage = null;
        this.panelImage = null;
        this.storeImage = null;
        this.softKeyImage = null;
        failImage = null;
    }
}
