/*
 * Runs the game's main menu screen: an intro animation, then one centred button for the selected
 * item between two arrows, plus sub-screens for ranking, settings, help and about, and two
 * full-screen exit overlays. Key and pointer input both end in onKeyAction, which sends events to
 * onAction while mode is -1 and to navigate inside a sub-screen; pointer touches are turned into
 * LEFT, RIGHT, UP, DOWN, FIRE, 99 (confirm) or 98 (back). advance receives elapsed milliseconds
 * and reports whether a repaint is due, and drawContent paints by overlay flags, intro flag and
 * mode. Entering a list sub-screen must set mode before layoutList, whose positions and row counts
 * the paint methods and pointer hit tests read. scrollOffset and hasMoreItems are rewritten by
 * each list paint and then read by the pointer code.
 */
package app.core;

import static app.core.GraphicsUtil.drawClippedImage;
import static app.core.GraphicsUtil.fillTranslucentRect;
import static app.core.GraphicsUtil.fillTriangleDown;
import static app.core.GraphicsUtil.fillTriangleUp;

import java.util.Vector;

import game.LevelConfig;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import tool.TextImageUtil;

/**
 * 游戏主菜单
 */
final public class MainMenu extends GameCanvas {

    /**
     * Both stay -1 until drawContent measures the overlay labels on its first paint of an overlay;
     * onPointer uses them as the size of the bottom-left and bottom-right touch areas.
     */
    int confirmButtonWidth = -1;
    int confirmButtonHeight = -1;

    /**
     * menuItemFrame chooses between these as the count passed with buttonFrame to drawClippedImage
     * when cutting fontImage; paintButtons indexes up to 8 on the large sheet and up to 6 on the
     * small one.
     */
    int largeButtonSize = 9;
    int smallButtonSize = 7;
    int buttonFrame = 1;

    /**
     * tickCounter collects milliseconds for throttled repaints (100 ms on the main menu, 1000 ms
     * on the ranking screen); animFrame drives the arrow bob and, during the intro, the animation
     * phase.
     */
    int tickCounter, animFrame;

    /**
     * Always kept in 0..itemCount-1; LEFT and RIGHT wrap at both ends.
     */
    int selectedItem;
    int itemCount = 7;

    /**
     * A sub-screen's mode equals the selectedItem that opened it (1 ranking, 2 settings, 3 help, 5
     * about), so navigate can restore the selection with selectedItem = mode.
     */
    int mode = -1;//当前子界面，-1为主菜单
    /**
     * scrollTimer counts milliseconds since the last LEFT or RIGHT; advance clears scrollDirection
     * after 300 ms, which puts the arrows back to their idle frames.
     */
    int scrollTimer, scrollDirection;//菜单切换计时及方向(1向前,2向后)

    //图片
    Image backgroundImage, frame1Image, frame2Image, frame3Image,
            buttonImage, fontImage, panelImage, softKeyImage;

    /**
     * Rewritten on every paint by paintRanking and paintAbout; onPointer reads it to enable the
     * top arrow, and navigate moves it for help and about.
     */
    int scrollOffset = 0; // 消息正文显示时的起始行号
    boolean hasMoreItems = false; //消息正文是否还有后移部分
    /**
     * Cleared by the first main-menu paint that starts the music; onEnter uses it so music is
     * restarted only on later entries.
     */
    boolean firstFrame = true;
    /**
     * While either overlay is set, advance never asks for a repaint and drawContent paints only
     * that overlay.
     */
    boolean showExitConfirm, showMoreGames;

    /**
     * 界面标题与设置区当前音乐状态
     */
    String title, statusText;

    /**
     * 游戏帮助/关于我们文字内容
     */
    String[] aboutLines;
    /**
     * Filled by layoutList for the current mode. cursorIndex is the highlighted ranking row, and
     * aboutScroll is the help or about line the visible window is centred on.
     */
    private int titleY, listX, listY, listHeight, listWidth, rowHeight, visibleRows, cursorIndex, aboutScroll;

    /**
     * 排行榜数组
     */
    String[] rankNames,
            rankScores;
    /**
     * 方便显示横向滚动文字
     */
    int[] scoreScroll, nameScroll;

    /**
     * 退出界面的标志图片
     */
    Image logo12Image, logo13Image;

    /**
     * resetState must run before resetCounters: resetCounters may open the ranking screen, and
     * running resetState afterwards would set mode back to -1.
     */
    public final void onEnter() {
        resetState();
        resetCounters();
        // 非首次进入时恢复菜单音乐
        if (!firstFrame && GameCanvas.soundEnabled) {
            playSound("menu_music.mid");
        }
    }

    /**
     * 重置计时器，必要时直接进入排行榜
     */
    private final void resetCounters() {
        // Also called after the ranking screen is opened. In that case mode is already 1, so the
        // FIRE fed below goes to navigate, does nothing for mode 1, and the chain stops.
        tickCounter = 0;
        animFrame = 0;
        resetTiming();
        if (GameCanvas.rankingPending) {
            selectedItem = 1;
            // With a ranking pending, the menu opens the ranking screen directly by selecting
            // item 1 and feeding the confirm key.
            onKeyAction(999, FIRE);
        }
    }

    /**
     * 初始化游戏界面状态属性
     */
    private final void resetState() {
        scrollDirection = 0;
        selectedItem = 0;
        mode = -1;
    }

    /**
     * 按经过的时间推进动画，返回是否需要重绘
     */
    public final boolean advance(int elapsedMs) {
        // The overlays are static pictures, so time passing never calls for a repaint.
        if (showExitConfirm || showMoreGames) {
            return false;
        }
        boolean repaint = false;
        // During the intro, animFrame steps a fixed 30 per call whatever the elapsed time, and
        // every call repaints. drawContent ends the intro once animFrame plus 30 reaches the total
        // phase length.
        if (menuIntroPlaying) {
            animFrame += 30;
            repaint = true;
        } else {
            if (this.mode == -1/*此值只设置在主菜单界面*/) {
                //累计时间，除100后求余决定动态按钮的偏移
                animFrame += elapsedMs;
                // In a scroll transition, repaint each time scrollTimer crosses a 40 ms boundary.
                // For example, going from 35 to 45 gives 35/40 = 0 and 45/40 = 1, so a repaint is
                // requested. At 300 ms the direction is cleared with one final repaint.
                if (scrollDirection != 0) {
                    int tmp = scrollTimer;
                    this.scrollTimer += elapsedMs;
                    if (this.scrollTimer >= 300) {
                        scrollDirection = 0;
                        repaint = true;
                    } else if (scrollTimer / 40 != tmp / 40) {
                        repaint = true;
                    }
                } else {
                    // When idle, repaint once per 100 ms, the same step as the animFrame/100 arrow
                    // bob; subtracting 100 keeps the leftover milliseconds.
                    this.tickCounter += elapsedMs;
                    if (tickCounter >= 100) {
                        tickCounter -= 100;
                        repaint = true;
                    }
                }
            } else if (this.mode == 1) {
                // The ranking marquee steps once a second. Resetting to 0 rather than subtracting
                // drops any excess time.
                this.tickCounter += elapsedMs;
                if (tickCounter < 1000) {
                    return false;
                }
                tickCounter = 0;
                // Each row marked for scrolling moves its start character on by one. It wraps to 0
                // once both the text from the previous start and from the new start fit within a
                // third of the list width. With 10 px per character and a 30 px column, "ABCDEF"
                // shows starts 0,1,2,3,4, and at 5 "EF" (20) and "F" (10) both fit, so it goes
                // back to 0.
                for (int i = 0; i < rankNames.length; i++) {
                    if (nameScroll[i] != -1 || scoreScroll[i] != -1) {
                        if (nameScroll[i] != -1) {
                            nameScroll[i]++;
                            if (GameCanvas.menuFont.stringWidth(rankNames[i].substring(nameScroll[i] - 1))
                                    < listWidth / 3
                                    && GameCanvas.menuFont.stringWidth(rankNames[i].substring(nameScroll[i]))
                                    < listWidth / 3) {
                                nameScroll[i] = 0;
                            }
                            repaint = true;
                        }
                        if (scoreScroll[i] != -1) {
                            scoreScroll[i]++;
                            if (GameCanvas.menuFont.stringWidth(rankScores[i].substring(scoreScroll[i] - 1))
                                    < listWidth / 3
                                    && GameCanvas.menuFont.stringWidth(rankScores[i].substring(scoreScroll[i]))
                                    < listWidth / 3) {
                                scoreScroll[i] = 0;
                            }
                            repaint = true;
                        }
                    }
                }
            }
        }
        return repaint;
    }

    public final void onPointer(int pointerX, int pointerY) {
        if (showExitConfirm || showMoreGames) {
            // Overlay touches use the two bottom corner boxes. Without swapSoftKeys, left is 99
            // and right is 98, matching the labels drawContent puts on those corners.
            if (isInRect(pointerX, pointerY, 0, screenHeight - confirmButtonHeight,
                    confirmButtonWidth, confirmButtonHeight)) {
                if (!swapSoftKeys) {
                    onKeyAction(-1, 99);
                } else {
                    onKeyAction(-1, 98);
                }
            }
            if (isInRect(pointerX, pointerY, screenWidth - confirmButtonWidth, screenHeight - confirmButtonHeight,
                    confirmButtonWidth, confirmButtonHeight)) {
                if (!swapSoftKeys) {
                    onKeyAction(-1, 98);
                } else {
                    onKeyAction(-1, 99);
                }
            }
        } else {
            // This geometry must match paintButtons, which computes the same button rectangle and
            // places the arrows around it.
            int buttonHeight = effectsEnabled ? LayoutConfig.wideButtonHeight : LayoutConfig.narrowButtonHeight;
            int buttonWidth = effectsEnabled ? (LayoutConfig.wideButtonHalfWidth * 2) : LayoutConfig.narrowButtonWidth;
            int x = (screenWidth - buttonWidth) >> 1;
            int buttonY = screenHeight - buttonHeight - LayoutConfig.buttonBottomGap;
            if (mode == -1) { // 主菜单屏幕
                if (isInRect(pointerX, pointerY, x, buttonY, buttonWidth, buttonHeight)) {
                    this.onKeyAction(999, FIRE);
                }
                // This is the area left of the centre button, over the left arrow. A touch here
                // acts like LEFT, the previous item.
                if (isInRect(pointerX, pointerY, x - LayoutConfig.arrowBob - LayoutConfig.arrowGap
                        - LayoutConfig.arrowWidth, buttonY,
                        LayoutConfig.arrowBob + LayoutConfig.arrowWidth, buttonHeight)) {
                    this.onKeyAction(-1, LEFT);
                }
                // This is the area right of the centre button, over the right arrow. A touch here
                // acts like RIGHT, the next item.
                if (isInRect(pointerX, pointerY, x + buttonWidth + LayoutConfig.arrowGap, buttonY,
                        LayoutConfig.arrowBob + LayoutConfig.arrowWidth, buttonHeight)) {
                    this.onKeyAction(-1, RIGHT);
                }
            } else {
                switch (mode) {
                    case 1: // 排行榜界面
                    case 3: // 游戏帮助界面
                    case 5: // 关于我们界面
                        // Ranking pages through rankScores; help and about page through
                        // aboutLines.
                        int iCount = mode == 1 ? rankScores.length : aboutLines.length;
                        // 向上滚动箭头
                        if (iCount > visibleRows) {
                            // These arrow boxes sit on the rows layoutList reserved above and
                            // below the list, where the paint methods draw the triangles. They are
                            // live only while scrollOffset and hasMoreItems from the last paint
                            // allow. A hit skips both the soft keys and the row test.
                            if (isInRect(pointerX, pointerY, (screenWidth / 2) - fontHeight,
                                    listY - rowHeight + ((rowHeight - fontHeight) >> 1), 2 * fontHeight, fontHeight)
                                    && scrollOffset > 0) {
                                this.onKeyAction(-1, UP); // 向上滚动
                                break;
                            }

                            // 向下滚动箭头
                            if (isInRect(pointerX, pointerY, (screenWidth / 2) - fontHeight,
                                    listY + listHeight + ((rowHeight - fontHeight) >> 1), 2 * fontHeight, fontHeight)
                                    && hasMoreItems) {
                                this.onKeyAction(-1, DOWN); // 向下滚动
                                break;
                            }
                        }

                        // 右软键
                        if (isInRect(pointerX, pointerY, screenWidth - LayoutConfig.buttonWidth,
                                screenHeight - LayoutConfig.footerHeight,
                                LayoutConfig.buttonWidth, LayoutConfig.footerHeight)) {
                            // List screens offer only back (98), on the right soft key normally
                            // and on the left when swapSoftKeys is set, matching the footer frame
                            // paintFooter draws.
                            if (!swapSoftKeys) {
                                this.onKeyAction(999, 98); // 返回
                            }
                        }

                        // 左软键
                        if (isInRect(pointerX, pointerY, 0, screenHeight - LayoutConfig.footerHeight,
                                LayoutConfig.buttonWidth, LayoutConfig.footerHeight)) {
                            if (swapSoftKeys) {
                                this.onKeyAction(999, 98); // 返回
                            }
                        }

                        // This finds the first visible row the same way paintRanking does: centre
                        // on cursorIndex, then clamp. With 10 names, 5 rows and the cursor at 9,
                        // iBase = 7, then 7+5 >= 10 gives 5.
                        if (mode == 1) {
                            // 排行榜列表
                            int iBase = 0;
                            if (rankNames.length > visibleRows) {
                                iBase = cursorIndex - (visibleRows >> 1);
                                if (iBase < 0) {
                                    iBase = 0;
                                }
                                if (iBase + visibleRows >= rankNames.length) {
                                    iBase = rankNames.length - visibleRows;
                                }
                            }

                            // The loop stops at the touched row. If no row is hit it runs until
                            // iBase + j equals the length, and the check below then leaves the
                            // cursor unchanged.
                            int j = 0;
                            for (j = 0; j < rankScores.length; j++) {
                                if (iBase + j >= rankScores.length) {
                                    break;
                                }

                                if (isInRect(pointerX, pointerY, this.listX, this.listY + j * rowHeight,
                                        LayoutConfig.innerWidth, rowHeight)) {
                                    break;
                                }
                            }

                            if (iBase + j == rankScores.length) {
                                break;
                            }

                            if (iBase + j != cursorIndex) {
                                cursorIndex = iBase + j;
                                requestRepaint(false);
                            }
                        }

                        break;

                    case 2: // 系统设置界面
                        // 左软键
                        if (isInRect(pointerX, pointerY, 0, screenHeight - LayoutConfig.footerHeight,
                                LayoutConfig.buttonWidth, LayoutConfig.footerHeight)) {
                            // Settings has both soft keys: confirm (toggle music) on the left and
                            // back on the right, mirrored when swapSoftKeys is set.
                            if (!swapSoftKeys) {
                                this.onKeyAction(999, 99); // 确定
                            } else {
                                this.onKeyAction(999, 98); // 返回
                            }
                        }

                        // 右软键
                        if (isInRect(pointerX, pointerY, screenWidth - LayoutConfig.buttonWidth,
                                screenHeight - LayoutConfig.footerHeight,
                                LayoutConfig.buttonWidth, LayoutConfig.footerHeight)) {
                            if (!swapSoftKeys) {
                                this.onKeyAction(999, 98); // 返回
                            } else {
                                this.onKeyAction(999, 99); // 确定
                            }
                        }

                        break;
                }
            }
        }
    }

    /**
     * 分发按键事件
     *
     * @param keyCode    未使用的附加参数
     * @param gameAction 按键值
     */
    public final void onKeyAction(int keyCode, int gameAction) {
        // All input is ignored while the intro animation plays.
        if (menuIntroPlaying) {
            return;
        }
        if (mode == -1) {
            onAction(keyCode, gameAction);
        } else {
            navigate(keyCode, gameAction);
        }
    }

    private final void onAction(int keyCode, int gameAction) {
        // Confirming calls quit(true) only when useKeyCodes is set. Either way the screen then
        // moves to the more-games overlay, and the button size is set back to -1 so drawContent
        // measures it again for the new labels.
        if (showExitConfirm) {
            switch (gameAction) {
                case FIRE:
                case 99:// 确认退出
                    if (GameCanvas.useKeyCodes) {
                        MM.instance.quit(true);
                    }
                    showExitConfirm = false;
                    showMoreGames = true;
                    confirmButtonWidth = -1;
                    confirmButtonHeight = -1;
                    requestRepaint(false);
                    break;
                case 98:// 取消
                    showExitConfirm = false;
                    requestRepaint(false);
                    break;
                default:
            }
        } else if (showMoreGames) { // 更多游戏
            // On this overlay, FIRE or 99 (the "更多" side) calls quit(false), and 98 (the "退出"
            // side) calls quit(true).
            switch (gameAction) {
                case FIRE:
                case 99: // 更多游戏
                    MM.instance.quit(false);
                    break;
                case 98: // 退出
                    MM.instance.quit(true);
                    break;
                default:
            }
        } else {
            switch (gameAction) {
                case LEFT:
                    // Setting the direction and zeroing the timer makes paintButtons show the
                    // pressed left arrow frame until advance clears it 300 ms later.
                    scrollDirection = 1;
                    scrollTimer = 0;
                    // Going left from 0 wraps to itemCount - 1 = 6. With useKeyCodes, item 4 is
                    // skipped in both directions: LEFT from 5 lands on 3, and RIGHT from 3 lands
                    // on 5.
                    selectedItem = selectedItem - 1 < 0 ? itemCount - 1 : selectedItem - 1;
                    if (GameCanvas.useKeyCodes) {
                        if (selectedItem == 4) {
                            selectedItem = 3;
                        }
                    }
                    break;
                case RIGHT:
                    scrollDirection = 2;
                    scrollTimer = 0;
                    // For example, 6 becomes 7 % 7 = 0.
                    selectedItem = ++selectedItem % itemCount;
                    if (GameCanvas.useKeyCodes) {
                        if (selectedItem == 4) {
                            selectedItem = 5;
                        }
                    }
                    break;
                case FIRE:
                case 99:
                    switch (selectedItem) {
                        case 0: // 开始游戏
                            // The music is stopped and the menu images released before
                            // showScreen(2) hands over.
                            GameCanvas.stopSound();
                            releaseImages();
                            MM.canvas.setInputPending(false);
                            MM.instance.showScreen(2);
                            break;
                        case 1: { // 排行榜
                            this.title = "排行榜";
                            mode = selectedItem;
                            // The ranking is rebuilt from the store on every opening. Each record
                            // name starting with "ph" has those two characters cut off and is
                            // split at its first '#'. For example, "phAmy#120" gives the name
                            // "Amy" and the score "120".
                            SaveData rms = new SaveData();
                            rms.open("nlclhkg");
                            Vector names = rms.listNamesWithPrefix("ph");
                            rms.close();
                            rankNames = new String[names.size()];
                            rankScores = new String[names.size()];
                            nameScroll = new int[names.size()];
                            scoreScroll = new int[names.size()];
                            // Called after mode is set, because layoutList switches on mode; the
                            // count decides whether arrow rows are reserved.
                            layoutList(names.size());
                            cursorIndex = 0;

                            for (int i = 0; i < names.size(); i++) {
                                String txt = ((String) names.elementAt(i)).substring(2);
                                int index = txt.indexOf("#");
                                rankNames[i] = txt.substring(0, index);
                                rankScores[i] = txt.substring(index + 1);

                                // -1 means the text fits its third-width column. 0 starts a
                                // marquee that advance moves along.
                                nameScroll[i] = -1;
                                if (GameCanvas.menuFont.stringWidth(rankNames[i]) > this.listWidth / 3) {
                                    nameScroll[i] = 0;
                                }
                                scoreScroll[i] = -1;
                                if (GameCanvas.menuFont.stringWidth(rankScores[i]) > this.listWidth / 3) {
                                    scoreScroll[i] = 0;
                                }
                            }

                            //分数降序
                            for (int i = 0; i < rankScores.length; i++) {
                                // Selection-style exchange sort on the parsed scores, swapping all
                                // four parallel arrays together so name, score and marquee state
                                // stay aligned. For example, 50,120,80 becomes 120,50,80 and then
                                // 120,80,50.
                                for (int j = i + 1; j < rankScores.length; j++) {
                                    if (Integer.parseInt(rankScores[j]) > Integer.parseInt(rankScores[i])) {
                                        String tmp = rankScores[i];
                                        rankScores[i] = rankScores[j];
                                        rankScores[j] = tmp;
                                        tmp = rankNames[i];
                                        rankNames[i] = rankNames[j];
                                        rankNames[j] = tmp;
                                        int scroll = nameScroll[i];
                                        nameScroll[i] = nameScroll[j];
                                        nameScroll[j] = scroll;
                                        scroll = scoreScroll[i];
                                        scoreScroll[i] = scoreScroll[j];
                                        scoreScroll[j] = scroll;
                                    }
                                }
                            }

                            // Zeroes tickCounter, so the first marquee step comes one full second
                            // after the screen opens.
                            resetCounters();
                            requestRepaint(false);
                            break;
                        }
                        case 2: // 系统设置
                            this.title = "设置";
                            mode = selectedItem;
                            // The label shows the current soundEnabled state; navigate rewrites it
                            // after every toggle.
                            statusText = ("音乐：" + (GameCanvas.soundEnabled ? "开" : "关"));
                            // Settings has no rows, so -1 is passed; layoutList only places the
                            // title and status area for mode 2.
                            layoutList(-1);
                            requestRepaint(false);
                            break;
                        case 3: // 游戏帮助
                        case 5: { // 关于我们
                            mode = selectedItem;
                            if (selectedItem == 5) {
                                this.title = "关于我们";
                            } else {
                                this.title = "游戏帮助";
                            }

                            // The dialog text for the current title is wrapped to innerWidth in
                            // menuFont, and element 0 of the result holds the wrapped lines.
                            // aboutScroll starts at the top.
                            aboutLines = (String[]) TextImageUtil.layoutRichText(
                                    GraphicsUtil.getDialogText(title), LayoutConfig.innerWidth, menuFont)[0];
                            aboutScroll = 0;
                            layoutList(aboutLines.length);
                            requestRepaint(false);
                            break;
                        }
                        case 4:
                            // Item 4 opens the configured URL and stays on the main menu.
                            GameCanvas.openUrl(LayoutConfig.gameUrl);
                            break;
                        case 6:
                            // Item 6 and the back key (98) both open the exit overlay.
                            showExitConfirm = true;
                            requestRepaint(false);
                            break;
                        default:
                    }
                    break;
                case 98:
                    showExitConfirm = true;
                    requestRepaint(false);
                    break;
                default:
            }
        }
    }

    /**
     * 排行榜等列表区域布局
     *
     * @param count 列表行数
     */
    private final void layoutList(int count) {
        // Worked example with fontHeight and textFontHeight 16 and innerHeight 200 for the
        // ranking: listHeight = 200 - 24 - 24 = 152; padding = min(5, 8) = 5; visibleRows = 152/21
        // = 7; rowHeight = 21. With 10 entries, 42 px are removed, leaving 5 rows, and listY moves
        // down 21, so one row above and one below are reserved for the scroll arrows.
        switch (mode) {
            case 1: // 排行榜
            case 3: // 游戏帮助
            case 5: // 关于我们
                this.titleY = LayoutConfig.dialogY + LayoutConfig.titleHeight;
                // 列表起始位置
                this.listY = this.titleY + ((3 * textFontHeight) >> 1);
                if (mode == 1) { // 排行榜
                    // The ranking also leaves room for the column header bar that paintRanking
                    // draws, 1.5 fontHeight tall.
                    listY += (3 * fontHeight) >> 1;
                }
                // 列表高度
                this.listHeight = LayoutConfig.innerHeight
                        - ((3 * textFontHeight) >> 1);
                if (mode == 1) { // 排行榜
                    listHeight -= (3 * fontHeight) >> 1;
                }
                this.listWidth = LayoutConfig.innerWidth;
                this.listX = LayoutConfig.dialogX + LayoutConfig.padding;

                // Row padding is the smaller of 5 px and half the font height.
                int padding = 5 <= fontHeight / 2
                        ? 5 : fontHeight / 2;
                this.visibleRows = listHeight / (fontHeight + padding);
                this.rowHeight = listHeight / this.visibleRows;
                if (visibleRows < count) { // 行数超过可显示行数
                    listHeight -= rowHeight << 1;
                    visibleRows -= 2;
                    listY += rowHeight;
                }

                break;
            case 2: // 系统设置
                // Only titleY, listY and listHeight are set here; paintSettings uses nothing else.
                this.titleY = LayoutConfig.dialogY + LayoutConfig.titleHeight;
                //列表起始位置
                this.listY = this.titleY + ((3 * textFontHeight) >> 1);
                //列表高度
                this.listHeight = LayoutConfig.innerHeight
                        - ((3 * textFontHeight) >> 1);
                break;
        }
    }

    /**
     * 子界面中的按键处理
     */
    private final void navigate(int keyCode, int gameAction) {
        switch (gameAction) {
            case 98: // 返回
                // On leaving settings, the menu music is started when soundEnabled is on and
                // musicEnabled is off, or stopped when musicEnabled is on and soundEnabled is off;
                // when they agree nothing changes.
                if (mode == 2) {
                    if (!musicEnabled) {
                        if (soundEnabled) {
                            playSound("menu_music.mid");
                        }
                    }
                    if (musicEnabled) {
                        if (!soundEnabled) {
                            stopSound();
                        }
                    }
                }
                // Leaving a sub-screen with a ranking pending goes back to item 0 and clears
                // the flag. Otherwise the item of the screen just closed becomes selected
                // again.
                if (GameCanvas.rankingPending) {
                    selectedItem = 0;
                    mode = -1;
                    resetTiming();
                    setRankingPending(false);
                } else {
                    selectedItem = mode;
                    mode = -1;
                    resetTiming();
                }
                break;
            case FIRE:
            case 99: // 确定
                // In settings, FIRE, 99, LEFT and RIGHT all toggle sound, passing effectsEnabled
                // through unchanged, then refresh the label.
                if (mode == 2) {
                    setSoundFlags(!soundEnabled, effectsEnabled, false);
                    statusText = ("音乐：" + (soundEnabled ? "开" : "关"));
                    requestRepaint(false);
                }
                break;
            case LEFT:
                switch (mode) {
                    case 2: // 系统设置
                        setSoundFlags(!soundEnabled, effectsEnabled, false);
                        statusText = ("音乐：" + (soundEnabled ? "开" : "关"));
                        requestRepaint(false);
                        break;
                }
                break;
            case RIGHT:
                switch (mode) {
                    case 2: // 系统设置
                        setSoundFlags(!soundEnabled, effectsEnabled, false);
                        statusText = ("音乐：" + (soundEnabled ? "开" : "关"));
                        requestRepaint(false);
                        break;
                }
                break;
            case UP: // 向上
                switch (mode) {
                    case 1: // 排行榜
                        // An empty ranking ignores UP and DOWN; otherwise the cursor wraps, going
                        // from 0 to the last row and from the last row to 0.
                        if (rankNames.length == 0) {
                            break;
                        }
                        cursorIndex--;
                        if (cursorIndex == -1) {
                            cursorIndex = rankNames.length - 1;
                        }
                        requestRepaint(false);
                        break;
                    case 3: // 游戏帮助
                    case 5: // 关于我们
                        // aboutScroll is set to scrollOffset plus half a page, so paintAbout,
                        // which centres on aboutScroll, computes the same offset. With 5 rows,
                        // scrollOffset 3 gives aboutScroll 5, and 5 - 2 = 3.
                        if (scrollOffset > 0) {
                            scrollOffset--;
                            aboutScroll = scrollOffset
                                    + (visibleRows >> 1);
                            requestRepaint(false);
                        }
                        break;
                }

                break;
            case DOWN: // 向下
                switch (mode) {
                    case 1: // 排行榜
                        if (rankNames.length == 0) {
                            break;
                        }
                        cursorIndex++;
                        if (cursorIndex == rankNames.length) {
                            cursorIndex = 0;
                        }
                        requestRepaint(false);
                        break;
                    case 3: // 游戏帮助
                    case 5: // 关于我们
                        // Scrolling down stops once the last line is on screen.
                        if (scrollOffset + visibleRows < aboutLines.length) {
                            scrollOffset++;
                            aboutScroll = scrollOffset
                                    + (visibleRows >> 1);
                            requestRepaint(false);
                        }
                        break;
                }
                break;
        }
    }

    public final void drawContent(Graphics g) {
        // The exit overlay blacks out the whole screen. Both logos are loaded once and cached, the
        // text and corner labels are drawn only when effectsEnabled, and the caller's colour and
        // font are put back.
        if (showExitConfirm) {
            int rgb = g.getColor();
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (logo12Image == null) {
                logo12Image = GraphicsUtil.loadImage(logo12Image, "logo12.png");
            }
            g.drawImage(logo12Image, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
            if (logo13Image == null) {
                logo13Image = GraphicsUtil.loadImage(logo13Image, "logo13.png");
            }
            g.drawImage(logo13Image, screenWidth / 2, screenHeight - 35, Graphics.TOP | Graphics.HCENTER);

            //==============================================================
            Font font = g.getFont();
            g.setFont(GameCanvas.menuFont);
            g.setColor(0xffffff);
            if (effectsEnabled) {
                // The button box is the wider of the two labels plus 10 px, with height fontHeight
                // plus 10 px; onPointer uses it as the corner touch area.
                if (this.confirmButtonWidth == -1) {
                    this.confirmButtonWidth = GameCanvas.menuFont.stringWidth("是") >= GameCanvas.menuFont.stringWidth("否") ?
                            GameCanvas.menuFont.stringWidth("是") + 10 : GameCanvas.menuFont.stringWidth("否") + 10;
                }
                if (this.confirmButtonHeight == -1) {
                    this.confirmButtonHeight = GameCanvas.fontHeight + 10;
                }
                g.drawString("确认退出？", screenWidth / 2, screenHeight / 2, Graphics.BOTTOM | Graphics.HCENTER);
                if (!swapSoftKeys) {
                    g.drawString("是", 10, screenHeight - 10, Graphics.BOTTOM | Graphics.LEFT);
                    g.drawString("否", screenWidth - 10, screenHeight - 10, Graphics.BOTTOM | Graphics.RIGHT);
                } else {
                    g.drawString("否", 10, screenHeight - 10, Graphics.BOTTOM | Graphics.LEFT);
                    g.drawString("是", screenWidth - 10, screenHeight - 10, Graphics.BOTTOM | Graphics.RIGHT);
                }
            }

            g.setColor(rgb);
            g.setFont(font);
            return;
        }

        // Same layout as the exit overlay, with three centred lines and "更多" and "退出" as corner
        // labels.
        if (showMoreGames) {
            int rgb = g.getColor();
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (logo12Image == null) {
                logo12Image = GraphicsUtil.loadImage(logo12Image, "logo12.png");
            }
            g.drawImage(logo12Image, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
            if (logo13Image == null) {
                logo13Image = GraphicsUtil.loadImage(logo13Image, "logo13.png");
            }
            g.drawImage(logo13Image, screenWidth / 2, screenHeight - 35, Graphics.TOP | Graphics.HCENTER);

            //==============================================================
            Font font = g.getFont();
            g.setFont(GameCanvas.menuFont);
            g.setColor(0xffffff);
            if (effectsEnabled) {
                if (this.confirmButtonWidth == -1) {
                    this.confirmButtonWidth = GameCanvas.menuFont.stringWidth("更多") >= GameCanvas.menuFont.stringWidth("退出") ?
                            GameCanvas.menuFont.stringWidth("更多") + 10 : GameCanvas.menuFont.stringWidth("退出") + 10;
                }
                if (this.confirmButtonHeight == -1) {
                    this.confirmButtonHeight = GameCanvas.fontHeight + 10;
                }
                // The three lines are spaced half a line plus 5 px apart around the vertical
                // centre.
                g.drawString("更多精彩游戏", screenWidth / 2, (screenHeight - 10 - (3 * GameCanvas.fontHeight)) >> 1, Graphics.TOP | Graphics.HCENTER);
                g.drawString("尽在游戏频道", screenWidth / 2, (screenHeight - GameCanvas.fontHeight) >> 1, Graphics.TOP | Graphics.HCENTER);
                g.drawString("wap.games.example", screenWidth / 2, (screenHeight + 10 + GameCanvas.fontHeight) >> 1, Graphics.TOP | Graphics.HCENTER);
                if (!swapSoftKeys) {
                    g.drawString("更多", 10, screenHeight - 10, Graphics.BOTTOM | Graphics.LEFT);
                    g.drawString("退出", screenWidth - 10, screenHeight - 10, Graphics.BOTTOM | Graphics.RIGHT);
                } else {
                    g.drawString("退出", 10, screenHeight - 10, Graphics.BOTTOM | Graphics.LEFT);
                    g.drawString("更多", screenWidth - 10, screenHeight - 10, Graphics.BOTTOM | Graphics.RIGHT);
                }
            }

            g.setColor(rgb);
            g.setFont(font);
            return;
        }

        //要放在前面
        if (firstFrame && !rankingPending) {
            // On the first main-menu paint, unless a ranking is pending, the counters are zeroed
            // and the menu music starts.
            animFrame = tickCounter = 0;
            playSound("menu_music.mid");
            firstFrame = false;
        }

        if (menuIntroPlaying) {
            backgroundImage = GraphicsUtil.loadImage(backgroundImage, showHelp ? "menu_back1.png" : "menu_back.png");
            g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);

            //动画
            int panelTop = LayoutConfig.panelTop;

            int x = 0;
            // The intro plays in phases chosen by animFrame. Only the first phase slides the frame
            // in, with x rising linearly from 0 to cardWidth as animFrame rises to
            // slideTime. The later phases draw at x 0.
            if (animFrame < LayoutConfig.slideTime) {
                // Example: slideTime 600, cardWidth 240 and animFrame 300 give x = 120. frame1 is
                // anchored by its right edge, so it enters from the left side, and frame2 is
                // placed from frame1's left edge so both move together.
                x = animFrame * LayoutConfig.cardWidth / LayoutConfig.slideTime;
                frame1Image = GraphicsUtil.loadImage(frame1Image, "mf1.png");
                g.drawImage(frame1Image, x, panelTop, Graphics.RIGHT | Graphics.BOTTOM);
                frame2Image = GraphicsUtil.loadImage(frame2Image, "mf2.png");
                g.drawImage(frame2Image, x - frame1Image.getWidth() + LayoutConfig.frame2X,
                        panelTop + LayoutConfig.frame2Y, Graphics.LEFT | Graphics.BOTTOM);
            } else if (animFrame >= LayoutConfig.slideTime
                    && animFrame < LayoutConfig.slideTime + LayoutConfig.flashTime) {
                // Flash phase: frame2 is lifted to frame2FlashY and frame3 is shown.
                frame1Image = GraphicsUtil.loadImage(frame1Image, "mf1.png");
                g.drawImage(frame1Image, x, panelTop, Graphics.LEFT | Graphics.BOTTOM);
                frame2Image = GraphicsUtil.loadImage(frame2Image, "mf2.png");
                g.drawImage(frame2Image, x + LayoutConfig.frame2X,
                        panelTop + LayoutConfig.frame2FlashY, Graphics.LEFT | Graphics.BOTTOM);
                frame3Image = GraphicsUtil.loadImage(frame3Image, "mf3.png");
                g.drawImage(frame3Image, x + LayoutConfig.frame3X,
                        panelTop + LayoutConfig.frame3Y, Graphics.LEFT | Graphics.BOTTOM);
            } else if (animFrame >= LayoutConfig.slideTime + LayoutConfig.flashTime
                    && animFrame < LayoutConfig.slideTime + LayoutConfig.flashTime + LayoutConfig.settleTime) {
                // Settle phase: frame3 is gone and frame2 is back at frame2Y.
                frame1Image = GraphicsUtil.loadImage(frame1Image, "mf1.png");
                g.drawImage(frame1Image, x, panelTop, Graphics.LEFT | Graphics.BOTTOM);
                frame2Image = GraphicsUtil.loadImage(frame2Image, "mf2.png");
                g.drawImage(frame2Image, x + LayoutConfig.frame2X,
                        panelTop + LayoutConfig.frame2Y, Graphics.LEFT | Graphics.BOTTOM);
            } else if (animFrame >= LayoutConfig.slideTime + LayoutConfig.flashTime + LayoutConfig.settleTime
                    && animFrame < LayoutConfig.slideTime + LayoutConfig.flashTime
                    + LayoutConfig.settleTime + LayoutConfig.reflashTime) {
                // Second flash, drawn the same way as the first.
                frame1Image = GraphicsUtil.loadImage(frame1Image, "mf1.png");
                g.drawImage(frame1Image, x, panelTop, Graphics.LEFT | Graphics.BOTTOM);
                frame2Image = GraphicsUtil.loadImage(frame2Image, "mf2.png");
                g.drawImage(frame2Image, x + LayoutConfig.frame2X,
                        panelTop + LayoutConfig.frame2FlashY, Graphics.LEFT | Graphics.BOTTOM);
                frame3Image = GraphicsUtil.loadImage(frame3Image, "mf3.png");
                g.drawImage(frame3Image, x + LayoutConfig.frame3X,
                        panelTop + LayoutConfig.frame3Y, Graphics.LEFT | Graphics.BOTTOM);
            } else if (animFrame + 30 >= LayoutConfig.slideTime + LayoutConfig.flashTime
                    + LayoutConfig.settleTime + LayoutConfig.reflashTime) {
                // Once all phases are over, the intro flag is cleared and the timing reset, so the
                // check below passes and the normal menu is drawn in this same call.
                GameCanvas.setMenuIntroPlaying(false);
                resetTiming();
            }
        }

        if (menuIntroPlaying) {
            return;
        }

        if (mode == 4) {
            return;
        }
        // The normal paint draws the background and both frames at rest, then the main-menu button
        // or a dimmed sub-screen panel.
        backgroundImage = GraphicsUtil.loadImage(backgroundImage, (showHelp ? "menu_back1.png" : "menu_back.png"));
        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        frame1Image = GraphicsUtil.loadImage(frame1Image, "mf1.png");
        g.drawImage(frame1Image, 0, LayoutConfig.panelTop, Graphics.LEFT | Graphics.BOTTOM);
        frame2Image = GraphicsUtil.loadImage(frame2Image, "mf2.png");
        g.drawImage(frame2Image, LayoutConfig.frame2X,
                LayoutConfig.panelTop + LayoutConfig.frame2Y, Graphics.LEFT | Graphics.BOTTOM);
        if (mode == 4 || mode == -1) {
            paintButtons(g);
        } else {
            paintPanel(g);
        }
    }

    /**
     * 渲染按钮
     *
     * @param g
     */
    private final void paintButtons(Graphics g) {
        // Both sheets are loaded only when null. Because releaseImages clears them, the font sheet
        // is picked again from the current effectsEnabled on the next load.
        if (buttonImage == null) {
            buttonImage = GraphicsUtil.loadImage(buttonImage, "menu_anniu.png");
        }
        if (fontImage == null) {
            if (GameCanvas.effectsEnabled) {
                fontImage = GraphicsUtil.loadImage(fontImage, "menu_font.png");
            } else {
                fontImage = GraphicsUtil.loadImage(fontImage, "menu_font1.png");
            }
        }
        int menuItemFrame = effectsEnabled ? largeButtonSize : smallButtonSize;
        int buttonWidth = effectsEnabled ? (LayoutConfig.wideButtonHalfWidth * 2) : LayoutConfig.narrowButtonWidth;
        int buttonHeight = effectsEnabled ? LayoutConfig.wideButtonHeight : LayoutConfig.narrowButtonHeight;
        int buttonX = (screenWidth - buttonWidth) >> 1;
        int buttonY = screenHeight - buttonHeight - LayoutConfig.buttonBottomGap;
        // 切换方向时箭头使用另一帧
        if (scrollDirection != 1) {
            // The left arrow bobs outward by (animFrame/100) % arrowBob pixels, and only on the
            // main menu. With arrowBob 3, animFrame 0, 100, 200 and 300 give offsets 0, 1, 2 and
            // 0. Frame 2 replaces frame 0 while scrolling left.
            drawClippedImage(g, buttonImage, buttonX - LayoutConfig.arrowGap - (((animFrame / 100) % LayoutConfig.arrowBob) * (mode == -1 ? 1 : 0)) - (buttonImage.getWidth() / 4), buttonY + ((buttonHeight - buttonImage.getHeight()) >> 1), 4, 1, 0, 0); // 左箭头
        } else {
            drawClippedImage(g, buttonImage, buttonX - LayoutConfig.arrowGap - (((animFrame / 100) % LayoutConfig.arrowBob) * (mode == -1 ? 1 : 0)) - (buttonImage.getWidth() / 4), buttonY + ((buttonHeight - buttonImage.getHeight()) >> 1), 4, 1, 2, 0);
        }
        // The narrow style draws one cell of the font sheet per item. The wide style draws two
        // cells, the second at half the button width. buttonX then moves past the button so the
        // right arrow starts after it.
        switch (selectedItem) {
            case 0:
                // 开始游戏
                if (!effectsEnabled) {
                    drawClippedImage(g, fontImage, buttonX, buttonY, buttonFrame, menuItemFrame, 0, 0);
                    buttonX += buttonWidth;
                } else {
                    drawClippedImage(g, fontImage, buttonX, buttonY, buttonFrame, menuItemFrame, 0, 0);
                    drawClippedImage(g, fontImage, buttonX + (buttonWidth / 2), buttonY, buttonFrame, menuItemFrame, 0, 1);
                    buttonX += buttonWidth;
                }
                break;
            case 1:
                // 排行榜
                if (!effectsEnabled) {
                    drawClippedImage(g, fontImage, buttonX, buttonY, buttonFrame, menuItemFrame, 0, 6);
                    buttonX += buttonWidth;
                } else {
                    drawClippedImage(g, fontImage, buttonX, buttonY, buttonFrame, menuItemFrame, 0, 1);
                    drawClippedImage(g, fontImage, buttonX + (buttonWidth / 2), buttonY, buttonFrame, menuItemFrame, 0, 8);
                    buttonX += buttonWidth;
                }
                break;
            case 2:
                // 系统设置
                if (!effectsEnabled) {
                    drawClippedImage(g, fontImage, buttonX, buttonY, buttonFrame, menuItemFrame, 0, 1);
                    buttonX += buttonWidth;
                } else {
                    drawClippedImage(g, fontImage, buttonX, buttonY, buttonFrame, menuItemFrame, 0, 1);
                    drawClippedImage(g, fontImage, buttonX + (buttonWidth / 2), buttonY, buttonFrame, menuItemFrame, 0, 2);
                    buttonX += buttonWidth;
                }
                break;
            case 3:
                // 游戏帮助
                if (!effectsEnabled) {
                    drawClippedImage(g, fontImage, buttonX, buttonY, buttonFrame, menuItemFrame, 0, 2);
                    buttonX += buttonWidth;
                } else {
                    drawClippedImage(g, fontImage, buttonX, buttonY, buttonFrame, menuItemFrame, 0, 1);
                    drawClippedImage(g, fontImage, buttonX + (buttonWidth / 2), buttonY, buttonFrame, menuItemFrame, 0, 3);
                    buttonX += buttonWidth;
                }
                break;
            case 4:
                // 更多游戏
                if (!effectsEnabled) {
                    drawClippedImage(g, fontImage, buttonX, buttonY, buttonFrame, menuItemFrame, 0, 4);
                    buttonX += buttonWidth;
                } else {
                    drawClippedImage(g, fontImage, buttonX, buttonY, buttonFrame, menuItemFrame, 0, 6);
                    drawClippedImage(g, fontImage, buttonX + (buttonWidth / 2), buttonY, buttonFrame, menuItemFrame, 0, 1);
                    buttonX += buttonWidth;
                }
                break;
            case 5:
                // 关于我们
                if (!effectsEnabled) {
                    drawClippedImage(g, fontImage, buttonX, buttonY, buttonFrame, menuItemFrame, 0, 3);
                    buttonX += buttonWidth;
                } else {
                    drawClippedImage(g, fontImage, buttonX, buttonY, buttonFrame, menuItemFrame, 0, 4);
                    drawClippedImage(g, fontImage, buttonX + (buttonWidth / 2), buttonY, buttonFrame, menuItemFrame, 0, 5);
                    buttonX += buttonWidth;
                }
                break;
            case 6:
                // 退出游戏
                if (!effectsEnabled) {
                    drawClippedImage(g, fontImage, buttonX, buttonY, buttonFrame, menuItemFrame, 0, 5);
                    buttonX += buttonWidth;
                } else {
                    drawClippedImage(g, fontImage, buttonX, buttonY, buttonFrame, menuItemFrame, 0, 7);
                    drawClippedImage(g, fontImage, buttonX + (buttonWidth / 2), buttonY, buttonFrame, menuItemFrame, 0, 1);
                    buttonX += buttonWidth;
                }
                break;
        }
        // 切换方向时箭头使用另一帧
        if (scrollDirection != 2) {
            // Mirrors the left arrow using frames 1 and 3, with the pressed frame shown while
            // scrolling right.
            drawClippedImage(g, buttonImage, buttonX + LayoutConfig.arrowGap + (((animFrame / 100) % LayoutConfig.arrowBob) * (mode == -1 ? 1 : 0)), buttonY + ((buttonHeight - buttonImage.getHeight()) >> 1), 4, 1, 1, 0); // 右箭头
        } else {
            drawClippedImage(g, buttonImage, buttonX + LayoutConfig.arrowGap + (((animFrame / 100) % LayoutConfig.arrowBob) * (mode == -1 ? 1 : 0)), buttonY + ((buttonHeight - buttonImage.getHeight()) >> 1), 4, 1, 3, 0);
        }
    }

    /**
     * 渲染面板
     *
     * @param g
     */
    private final void paintPanel(Graphics g) {
        // A translucent layer dims the menu behind every sub-screen, and the footer is drawn last
        // so it stays on top.
        fillTranslucentRect(g, 0, 0, screenWidth, screenHeight, 4);
        switch (mode) {
            case 1:
                paintRanking(g); // 排行榜
                break;

            case 2:
                paintSettings(g); // 系统设置
                break;

            case 3:
            case 5:
                paintAbout(g);
                break;
        }

        paintFooter(g); // 软键区
    }

    /**
     * 渲染排行榜
     *
     * @param g
     */
    private final void paintRanking(Graphics g) {
        // Font, colour and clip are saved so they can be restored after the marquee columns clip
        // themselves.
        Font oldFont = g.getFont();
        int oldRGBColor = g.getColor();
        panelImage = GraphicsUtil.loadImage(panelImage, "bmk.png");
        g.drawImage(panelImage, LayoutConfig.dialogX,
                LayoutConfig.dialogY, Graphics.LEFT | Graphics.TOP);
        g.setColor(0x000000);
        g.setFont(GameCanvas.textFont);
        g.drawString(this.title,
                screenWidth / 2,
                this.titleY + (GameCanvas.textFontHeight >> 2),
                Graphics.TOP | Graphics.HCENTER);
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        g.setFont(GameCanvas.menuFont);

        // The header bar sits where layoutList left room above listY, split into three equal
        // columns whose centres the headerX steps land on.
        int headerX = this.listX;
        int headerY = this.titleY + ((3 * textFontHeight) >> 1);
        g.setColor(0xffcc00);
        g.fillRoundRect(headerX, headerY,
                this.listWidth, ((3 * fontHeight) >> 1),
                5, 5);
        g.setColor(0x000000);
        headerY += fontHeight >> 2;

        int wValue = listWidth / 3;
        headerX += wValue >> 1;
        g.drawString("排名", headerX, headerY, Graphics.TOP | Graphics.HCENTER);

        headerX += wValue;
        g.drawString("姓名", headerX, headerY, Graphics.TOP | Graphics.HCENTER);

        headerX += wValue;
        g.drawString("积分", headerX, headerY, Graphics.TOP | Graphics.HCENTER);

        // An empty ranking shows only the header and returns with the font and colour restored.
        if (rankNames.length == 0) {
            g.setFont(oldFont);
            g.setColor(oldRGBColor);
            return;
        }

        // The visible window centres on cursorIndex and is clamped to the list ends. With 10
        // entries, 5 rows and the cursor at 9, 9 - 2 = 7 is clamped to 5, so hasMoreItems is false
        // and only the top arrow is drawn.
        scrollOffset = 0;
        hasMoreItems = false;

        if (rankNames.length > this.visibleRows) {
            scrollOffset = cursorIndex - (this.visibleRows >> 1);
            if (scrollOffset < 0) {
                scrollOffset = 0;
            }
            if (scrollOffset + this.visibleRows >= rankNames.length) {
                scrollOffset = rankNames.length - this.visibleRows;
                hasMoreItems = false;
            } else {
                hasMoreItems = true;
            }
            if (scrollOffset > 0) {
                fillTriangleDown(g, (screenWidth / 2),
                        listY - rowHeight + ((rowHeight - fontHeight) >> 1), fontHeight, 255);
            }
        }
        int rowY = 0;
        // Rows stop at visibleRows, at the end of the data, or when the next row would pass
        // listHeight.
        for (int i = 0; i < visibleRows
                && scrollOffset + i < rankScores.length
                && rowY + rowHeight <= this.listHeight; i++) {
            if (scrollOffset + i == cursorIndex) {
                g.setColor(0xffcc00);
                g.fillRect(this.listX, this.listY + rowY + ((rowHeight - fontHeight) >> 1),
                        this.listWidth, fontHeight);
                g.setColor(0x000000);
            } else {
                g.setColor(0x000000);
            }
            //左侧排名
            String txt = "" + (scrollOffset + i + 1);
            headerX = listX + (wValue / 2);
            headerY = listY + rowY + ((rowHeight - fontHeight) >> 1);
            g.drawString(txt, headerX, headerY, Graphics.TOP | Graphics.HCENTER);
            //排行榜内容
            txt = rankNames[scrollOffset + i];
            headerX += wValue;
            // A marquee cell clips to its column and draws left-aligned from the current start
            // character, then the saved clip is put back so later rows are not cut.
            if (nameScroll[scrollOffset + i] == -1) {
                g.drawString(txt, headerX, headerY, Graphics.TOP | Graphics.HCENTER);
            } else {
                txt = txt.substring(nameScroll[scrollOffset + i]);
                g.setClip(headerX - (wValue / 2), 0, wValue, screenHeight);
                g.drawString(txt, headerX - (wValue / 2), headerY,
                        Graphics.TOP | Graphics.LEFT);
                g.setClip(clipX, clipY, clipWidth, clipHeight);
            }


            headerX += wValue;
            txt = rankScores[scrollOffset + i];
            if (scoreScroll[scrollOffset + i] == -1) {
                g.drawString(txt, headerX, headerY, Graphics.TOP | Graphics.HCENTER);
            } else {
                txt = txt.substring(scoreScroll[scrollOffset + i]);
                g.setClip(headerX - (wValue / 2), 0, wValue, screenHeight);
                g.drawString(txt, headerX - (wValue / 2), headerY,
                        Graphics.TOP | Graphics.LEFT);
                g.setClip(clipX, clipY, clipWidth, clipHeight);
            }
            rowY += rowHeight;
        }
        if (hasMoreItems) {
            fillTriangleUp(g, (screenWidth / 2),
                    listY + listHeight + ((rowHeight - fontHeight) >> 1), fontHeight, 255);
        }
        g.setFont(oldFont);
        g.setColor(oldRGBColor);
    }

    private final void paintSettings(Graphics g) {
        Font oldFont = g.getFont();
        int oldRGBColor = g.getColor();
        panelImage = GraphicsUtil.loadImage(panelImage, "bmk.png");
        g.drawImage(panelImage, LayoutConfig.dialogX,
                LayoutConfig.dialogY, Graphics.LEFT | Graphics.TOP);
        g.setFont(GameCanvas.textFont);
        g.setColor(0x000000);
        g.drawString(this.title,
                screenWidth / 2,
                this.titleY + (GameCanvas.textFontHeight >> 2),
                Graphics.TOP | Graphics.HCENTER);

        g.setFont(GameCanvas.menuFont);
        // The status line sits a quarter of the way into the space left after one font height.
        g.drawString(this.statusText,
                screenWidth / 2,
                this.listY + ((this.listHeight - GameCanvas.fontHeight) >> 2),
                Graphics.TOP | Graphics.HCENTER);

        g.setFont(oldFont);
        g.setColor(oldRGBColor);
    }

    private final void paintAbout(Graphics g) {
        Font oldFont = g.getFont();
        int oldRGBColor = g.getColor();
        panelImage = GraphicsUtil.loadImage(panelImage, "bmk.png");
        g.drawImage(panelImage, LayoutConfig.dialogX,
                LayoutConfig.dialogY, Graphics.LEFT | Graphics.TOP);
        g.setColor(0x000000);
        g.setFont(GameCanvas.textFont);
        g.drawString(this.title,
                screenWidth / 2,
                this.titleY + (GameCanvas.textFontHeight >> 2),
                Graphics.TOP | Graphics.HCENTER);

        scrollOffset = 0;
        hasMoreItems = false;

        // The same window logic as the ranking, but centred on aboutScroll, which navigate keeps
        // at half a page past scrollOffset.
        if (aboutLines.length > this.visibleRows) {
            scrollOffset = aboutScroll - (this.visibleRows >> 1);
            if (scrollOffset < 0) {
                scrollOffset = 0;
            }
            if (scrollOffset + this.visibleRows >= aboutLines.length) {
                scrollOffset = aboutLines.length - this.visibleRows;
                hasMoreItems = false;
            } else {
                hasMoreItems = true;
            }
            if (scrollOffset > 0) {
                fillTriangleDown(g, (screenWidth / 2),
                        listY - rowHeight + ((rowHeight - fontHeight) >> 1), fontHeight, 255);
            }
        }

        int rowY = 0;
        g.setFont(GameCanvas.menuFont);
        for (int i = 0; i < visibleRows
                && scrollOffset + i < aboutLines.length
                && rowY + rowHeight <= this.listHeight; i++) {
            String txt = aboutLines[scrollOffset + i];

            g.setColor(0x000000);
            // Help and about lines are left-aligned at listX and centred vertically in their row.
            g.drawString(txt, listX, listY + rowY + ((rowHeight - fontHeight) >> 1), Graphics.TOP | Graphics.LEFT);
            rowY += rowHeight;
        }
        if (hasMoreItems) {
            fillTriangleUp(g, ((screenWidth) / 2),
                    listY + listHeight + ((rowHeight - fontHeight) >> 1), fontHeight, 255);
        }
        g.setFont(oldFont);
        g.setColor(oldRGBColor);
    }

    private final void paintFooter(Graphics g) {
        // The soft-key sheet is cut into three rows. Row 0 (confirm) appears only in settings, and
        // row 2 (back) always appears on the other side. swapSoftKeys mirrors the sides, as
        // onPointer does.
        softKeyImage = GraphicsUtil.loadImage(softKeyImage, "cpr.png");
        int footerY = screenHeight - LevelConfig.softKeyHeight;
        if (mode == 2) {
            if (!swapSoftKeys) {
                drawClippedImage(g, softKeyImage, 0, footerY, 1, 3, 0, 0);
            } else {
                drawClippedImage(g, softKeyImage, screenWidth - LevelConfig.softKeyWidth, footerY, 1, 3, 0, 0);
            }
        }
        if (!swapSoftKeys) {
            drawClippedImage(g, softKeyImage, screenWidth - LevelConfig.softKeyWidth, footerY, 1, 3, 0, 2);
        } else {
            drawClippedImage(g, softKeyImage, 0, footerY, 1, 3, 0, 2);
        }
    }

    public final void releaseImages() {
        // Only the background, button and font images are dropped; the frame, panel, soft-key and
        // logo images stay loaded.
        backgroundImage = null;
        buttonImage = fontImage = null;
    }
}
