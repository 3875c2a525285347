/*
 * Runs the start-up screen in two phases driven by the stage counter. While intro is true,
 * drawContent shows two stacked images above where the tip text goes. After the intro a yes/no
 * prompt adds the wrapped text and two soft-key labels, and advance stops counting until
 * onKeyAction gets an answer from a key or a tap. Once answered, drawContent hands off to
 * paintIntro for a timed logo animation, and at stage 40 advance frees the images and opens screen
 * 1.
 */
package app.core;

import tool.TextImageUtil;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LogoScreen extends GameCanvas {
    /**
     * Running sum of the frame times passed to advance; it is never reset, so stage steps follow
     * the 100 ms boundaries of this sum.
     */
    int timer = 0;
    int stage = 0;
    /**
     * imgA to imgC are reused slots: the prompt and each animation phase put different files into
     * them.
     */
    Image logoImage, imgA, imgB, imgC;
    public boolean promptShown = false;
    boolean intro = true;
    String[] tipLines;
    int tipTop;
    int lineHeight;
    /**
     * Stays -1 until the prompt is first painted, which sizes both buttons; onPointer hit-tests
     * with these values.
     */
    int buttonWidth = -1;
    int buttonHeight = -1;

    public LogoScreen() {
        stage = 0;
        initTips();
    }

    /**
     * Fed the frame time. Each crossing of a 100 ms boundary advances
     * stage by one and asks for a redraw. The intro ends at stage 10, for example after about 1 s;
     * when not in the intro, stage 40 (about 4 s) releases the images and opens screen 1.
     */
    public final boolean advance(int nFrameMs) {
        boolean redraw = false;
        // While the prompt waits after the intro, neither timer nor stage moves, so the animation
        // starts from stage 0 once answered.
        if(promptShown && !intro){
            return false;
        }
        int lastTimer = timer;
        timer += nFrameMs;
        // At most one step per call: a 250 ms frame taking timer from 80 to 330 crosses three
        // boundaries but adds one.
        if (lastTimer / 100 != timer / 100){
            stage++;
            redraw = true;
        }

        // Because stage rises by one, it meets 10 exactly; the reset gives paintIntro a fresh
        // count.
        if(intro && stage == 10) {
            stage = 0;
            intro = false;
            promptShown = true;
            redraw = true;
        }else{
            if(stage >= 40){
                releaseImages();
                MM.instance.showScreen(1);
            }
        }
        return redraw;
    }

    private final void initTips() {
        // Wraps the dialog text at 80% of the screen width and keeps only the line strings.
        tipLines = (String[]) TextImageUtil.layoutRichText(GraphicsUtil.getDialogText("音乐提示"), screenWidth * 8 / 10, menuFont)[0];
        lineHeight = fontHeight * 3 / 2;
        // Ends the text fontHeight + 15 above the bottom, leaving the soft-key row free;
        // screenHeight 320, fontHeight 16 and 3 lines give 320 - 16 - 15 - 72 = 217.
        tipTop = screenHeight - fontHeight - 15 - tipLines.length * lineHeight;
        promptShown = true;
    }

    public final void onPointer(int tapX, int tapY) {
        if(!promptShown) {
            return;
        }
        // Bottom-left and bottom-right map to 99 and 98 in the order drawContent draws the labels,
        // so swapSoftKeys swaps both.
        if(isInRect(tapX, tapY, 0, screenHeight - buttonHeight, buttonWidth, buttonHeight)){
            if(!swapSoftKeys) {
                onKeyAction(-1, 99);
            } else {
                onKeyAction(-1, 98);
            }
        }
        if(isInRect(tapX, tapY, screenWidth - buttonWidth, screenHeight - buttonHeight, buttonWidth, buttonHeight)) {
            if(!swapSoftKeys) {
                onKeyAction(-1, 98);
            } else {
                onKeyAction(-1, 99);
            }
        }
    }

    public final void onKeyAction(int keyCode, int gameAction) {
        if(!promptShown){
            return;
        }

        boolean handled = false;
        switch (gameAction) {
            case FIRE:
            // Yes passes true as the first sound flag and no passes false; effectsEnabled is
            // passed through unchanged.
            case 99:
                setSoundFlags(true, effectsEnabled, true);
                handled = true;
                break;
            case 98:
                setSoundFlags(false, effectsEnabled, true);
                handled = true;
            default:
        }

        // Answering clears the prompt images and promptShown, so drawContent switches to paintIntro
        // and advance starts counting again.
        if(handled) {
            imgA = null;
            imgB = null;
            imgC = null;
            promptShown = false;
        }

    }

    public final void drawContent(Graphics g) {
        int c = g.getColor();
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(c);
        // intro is true before the prompt opens, so this branch also paints the intro; paintIntro
        // runs only after an answer.
        if(promptShown || intro) {
            if(!intro) {
                imgA = GraphicsUtil.loadImage(imgA, "logo13.png");
                g.drawImage(imgA, screenWidth / 2, screenHeight - 35, 17);
            }

            imgB = GraphicsUtil.loadImage(imgB, "MainPic.png");
            imgC = GraphicsUtil.loadImage(imgC, "logo2.png");
            // Space left above the text after both images, halved above the first; tipTop 217 with
            // images 80 and 40 high gives 97, drawn at 48.
            int top = tipTop - imgB.getHeight() - imgC.getHeight();
            g.drawImage(imgB, screenWidth / 2, top / 2, 17);
            g.drawImage(imgC, screenWidth / 2, top / 2 + 10 + imgB.getHeight(), 17);
            if(intro) {
                return;
            }

            Font font = g.getFont();
            g.setFont(menuFont);
            g.setColor(16777215);

            for (int nI = 0; nI < tipLines.length; nI++) {
                g.drawString(tipLines[nI], screenWidth / 2, tipTop + nI * lineHeight, 17);
            }

            if(buttonWidth == -1) {
                // Wider label plus 10, so one size serves both buttons.
                buttonWidth = menuFont.stringWidth("是") < menuFont.stringWidth("否")?menuFont.stringWidth("否") + 10:menuFont.stringWidth("是") + 10;
            }

            if(buttonHeight == -1) {
                buttonHeight = fontHeight + 10;
            }

            if(!swapSoftKeys) {
                // Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, pinning the labels 10 pixels in
                // from the bottom corners.
                g.drawString("是", 10, screenHeight - 10, 36);
                g.drawString("否", screenWidth - 10, screenHeight - 10, 40);
            } else {
                g.drawString("否", 10, screenHeight - 10, 36);
                g.drawString("是", screenWidth - 10, screenHeight - 10, 40);
            }

            g.setFont(font);
            g.setColor(c);
        } else {
            paintIntro(g);
        }

    }

    public final void paintIntro(Graphics g) {
        logoImage = GraphicsUtil.loadImage(logoImage, "logo7.png");
        int nX = (screenWidth - logoImage.getWidth()) / 2;
        int nY = (screenHeight - logoImage.getHeight()) / 2;
        if(logoImage != null) {
            g.drawImage(logoImage, nX, nY, 20);
        }

        // The animated images are placed from this shifted origin.
        nX += 33;
        nY += 54;
        if(stage < 10) {
            imgA = GraphicsUtil.loadImage(imgA, "logo2.png");
            imgB = GraphicsUtil.loadImage(imgB, "logo0.png");
            imgC = GraphicsUtil.loadImage(imgC, "logo1.png");
            if(imgA != null) {
                g.drawImage(imgA, nX + 11, nY + 80, 20);
            }

            if(imgB != null) {
                g.drawImage(imgB, nX + 63, nY + 87, 20);
            }

            if(imgC != null) {
                g.drawImage(imgC, nX + 115, nY + 87, 20);
            }
        } else if(stage < 30) {
            // Entering the phase empties the slots so the next loads start from null instead of
            // keeping the first set.
            if(stage == 10) {
                imgA = null;
                imgB = null;
                imgC = null;
            }

            imgA = GraphicsUtil.loadImage(imgA, "logo5.png");
            imgB = GraphicsUtil.loadImage(imgB, "logo8.png");
            imgC = GraphicsUtil.loadImage(imgC, "logo9.png");
            // Frames rotate with stage % 3, left and right always matching: stage 12 shows logo5,
            // logo8, logo5; stage 13 logo8, logo9, logo8; stage 14 logo9, logo5, logo9.
            if(imgA != null && stage % 3 == 0) {
                g.drawImage(imgA, nX + 10, nY + 72, 20);
            } else if(imgB != null && stage % 3 == 1) {
                g.drawImage(imgB, nX + 10, nY + 72, 20);
            } else if(imgC != null) {
                g.drawImage(imgC, nX + 10, nY + 72, 20);
            }

            if(imgB != null && stage % 3 == 0) {
                g.drawImage(imgB, nX + 62, nY + 72, 20);
            } else if(imgC != null && stage % 3 == 1) {
                g.drawImage(imgC, nX + 62, nY + 72, 20);
            } else if(imgA != null) {
                g.drawImage(imgA, nX + 62, nY + 72, 20);
            }

            if(imgA != null && stage % 3 == 0) {
                g.drawImage(imgA, nX + 114, nY + 72, 20);
            } else if(imgB != null && stage % 3 == 1) {
                g.drawImage(imgB, nX + 114, nY + 72, 20);
            } else if(imgC != null) {
                g.drawImage(imgC, nX + 114, nY + 72, 20);
            }
        } else if(stage < 40) {
            // imgA keeps its last frame from the previous phase but is not drawn here.
            if(imgC == null || stage == 30) {
                imgB = null;
                imgC = null;
            }

            imgB = GraphicsUtil.loadImage(imgB, "logo2.png");
            imgC = GraphicsUtil.loadImage(imgC, "logo4.png");
            if(imgC != null) {
                g.drawImage(imgC, nX + 11, nY + 80, 20);
            }

            if(imgB != null) {
                g.drawImage(imgB, nX + 63, nY + 80, 20);
            }

            if(imgC != null) {
                g.drawImage(imgC, nX + 115, nY + 80, 20);
            }
        }
    }

    public final void releaseImages() {
        // Called by advance just before switching to screen 1.
        logoImage = null;
        imgA = null;
        imgB = null;
        imgC = null;
    }
}
