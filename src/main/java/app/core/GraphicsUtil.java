package app.core;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * <p>graphics help Class or method.</p>
 */

public final class GraphicsUtil {


    public static String resourcePrefix = "/res/";

    /**
     * count a int number digit.<br>
     *
     * @param num - the int literal
     * @return int                the digit of the num
     */
    public static final int countDigits(int num) {
        int digits = 0;
        do {
            num /= 10;
            digits++;
        } while (num > 0);
        return digits;
    }

    /***
     *Print number using given font image, from the lowest digit leftwards
     *@param g Graphics object
     *@param fontImage Font image
     *@param frames number of digit frames in a row of the font image
     *@param x X coordinate right of the lowest digit
     *@param y Y coordinate
     *@param number number
     *@param digitCount number of digits drawn
     *@param step horizontal step between digits
     */
    public static final void drawDigits(Graphics g, Image fontImage, int frames, int x, int y, int number, int digitCount, int step) {
        for (int i = 0; i < digitCount; i++) {
            // Only the last digitCount digits are drawn. A shorter number is padded on the left
            // with frame 0, and higher digits are dropped. A negative number gives a negative
            // remainder and so a negative frame index.
            int digit = number % 10;
            x -= step;
            // Each digit is drawn step pixels left of the one before, so the first digit ends step
            // left of the starting x.
            drawClippedImage(g, fontImage, x, y, frames, 1, digit, 0);
            number /= 10;
        }
    }

    /**
     * Fill a black region whose alpha is transrate * 16, capped at 255.
     */
    public static final void fillTranslucentRect(Graphics g, int x, int y, int width, int height, int transrate) {
        int color = 0xFF000000;
        // The alpha value is transrate * 16 shifted into the top byte, with RGB left at zero,
        // which gives black. For example, transrate 8 gives alpha 128, which is 0x80000000. When
        // transrate is 16 or more, the value stays fully opaque black.
        if (transrate * 16 < 256) color = transrate * 16 << 24;
        // A new 10x10 image is built on every call and tiled across the rectangle.
        tileImage(g, createColorImage(10, 10, color), x, y, width, height);
    }

    /**
     * create a translucent Image
     *
     * @param width  the width of Image
     * @param height the height of Image
     * @param color  the color of Image
     * @return the translucent Image
     */
    public static final Image createColorImage(int width, int height, int color) {
        try {

            int[] rgb = new int[width * height];

            for (int i = 0; i < rgb.length; i++) {
                rgb[i] = color;
            }
            Image rgbImage = Image.createRGBImage(rgb, width, height, true);
            return rgbImage;
        } catch (Exception e) {

            return null;
        }
    }

    /**
     * Tile a image
     *
     * @param g      Graphics object
     * @param image  the image to be tile
     * @param x      upper left X coordinat of tile region
     * @param y      upper left Y coordinat of tile region
     * @param width  width of tile region
     * @param height height of tile region
     */
    public static final void tileImage(Graphics g, Image image, int x, int y, int width, int height) {
        if (image == null) {
            return;
        }

        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        // The clip is replaced, not intersected, so tiles can draw outside the caller's earlier
        // clip inside this rectangle.
        g.setClip(x, y, width, height);
        int imgW = image.getWidth();
        int imgH = image.getHeight();
        int ntx = width / imgW;
        int nty = height / imgH;
        // The loops run to ntx and nty inclusive, so one extra tile covers any remainder. For
        // example, a width of 25 with 10-pixel tiles draws 3 columns, and the clip trims the last
        // one. An image with zero width or height makes the division above throw.
        for (int j = 0; j <= ntx; j++) {
            for (int k = 0; k <= nty; k++) {
                g.drawImage(image, x + j * imgW, y + k * imgH, Graphics.TOP | Graphics.LEFT);
            }
        }
        // The caller's clip is restored, so the clip change does not leak.
        g.setClip(cx, cy, cw, ch);
    }

    /***
     *Draw one frame of an image split into equal frames
     * @param g Graphics object
     * @param image image instance
     * @param x target X coordinate
     * @param y target Y coordinate
     * @param width number of frame columns in the image
     * @param height number of frame rows in the image
     * @param dx column index of the frame
     * @param dy row index of the frame
     */
    public static final void drawClippedImage(Graphics g, Image image, int x, int y, int width, int height, int dx, int dy) {
        if (image == null) {
            return;
        }

        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        int imgW = image.getWidth();
        int imgH = image.getHeight();
        // Frame size is the image size divided evenly. For example, a 100x20 strip with width 10
        // and height 1 gives 10x20 frames. Any leftover pixels are ignored.
        imgW = imgW / width;
        imgH = imgH / height;
        int minX = x;
        if (x < cx) {
            minX = cx;
        }
        int minY = y;
        if (y < cy) {
            minY = cy;
        }
        int maxX = x + imgW;
        if (maxX > cx + cw) {
            maxX = cx + cw;
        }
        int maxY = y + imgH;
        if (maxY > cy + ch) {
            maxY = cy + ch;
        }
        // The frame rectangle is intersected with the current clip. When they do not overlap,
        // nothing is drawn, so the clip never widens.
        if (maxX - minX > 0 && maxY - minY > 0) {
            g.setClip(minX, minY, maxX - minX, maxY - minY);
            // The whole image is shifted so that frame (dx, dy) lands at (x, y), and the clip
            // hides the other frames.
            g.drawImage(image, x - dx * imgW, y - dy * imgH, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(cx, cy, cw, ch);

    }

    /***
     *Load the image resource given image name
     *@param image image instance, returned as is when not null
     * @param s image name string
     *@return Image the loaded image, or null on failure
     */
    public static final Image loadImage(Image image, String s) {
        // A non-null image is returned unchanged, so a cached field can be passed in and only
        // loaded once.
        if (image != null) {
            return image;
        }
        try {
            // The path is resourcePrefix plus the name. Any failure returns null rather than
            // throwing.
            image = Image.createImage(resourcePrefix + s);
        } catch (Exception e) {
            return null;
        }
        return image;
    }

    /**
     * Get the string used to show dialog.
     *
     * @param key strings bundle key
     * @return String text string
     */
    public static final String getDialogText(String key) {


        // The keys are compared as literal strings. A null key throws, and an unknown key returns
        // null. The \\n sequences stay as backslash-n text in the returned string and are not real
        // line breaks.
        if (key.equals("游戏帮助")) {
            if (!GameCanvas.effectsEnabled)
                return "The player can connect two identical pictures with lines, whose lines are not more than 3. Then remove these pictures successfully.";
            else if (GameCanvas.hasPointer)
                return "1)操作说明：\\n全程通过触摸屏幕进行选择就可以完成游戏,点击画面中的图块,该图块此时为“被选中”,以特殊方式显示;再次点击其他图块,若该图块与被选中的图块图案相同,且把第一个图块到第二个图块连起来,中间的直线不超过 3 根,则消掉这一对图块,否则第一颗图块恢复成未被选中状态,而第二颗图块变成被选中状态\\n2)无尽的挑战：\\n勇攀级别的高峰，和你的伙伴比比看\\n3)失败条件：\\n超过时间未将全部图块消掉\\n4)计分规则：\\n每消除1对图块得10分\\n总分=消除图块数x10x(最大Combo数+1)\\n本游戏只支持竖屏";
            return "按键控制：\\n移动：\\n上、下、左、右键或数字键2、8、4、6\\n选中：\\n确定键或数字键5\\n左软键、右软键根据界面提示进行相应的选择\\n游戏规则：\\n玩家可以将2个相同图案的图块连接起来,连接线不多于3根直线,就可以成功将图块消除\\n1)操作说明：\\n全程利用上、下、左、右键或数字键2、8、4、6选择图块，5键确定选择就可以完成游戏,点击画面中的图块,该图块此时为“被选中”,以特殊方式显示;再次点击其他图块,若该图块与被选中的图块图案相同,且把第一个图块到第二个图块连起来,中间的直线不超过 3 根,则消掉这一对图块,否则第一颗图块恢复成未被选中状态,而第二颗图块变成被选中状态\\n2)无尽的挑战：\\n勇攀级别的高峰，和你的伙伴比比看\\n3)失败条件：\\n超过时间未将全部图块消掉\\n4)计分规则：\\n每消除1对图块得10分\\n总分=消除图块数x10x(最大Combo数+1)\\n本游戏只支持竖屏";
        } else if (key.equals("关于我们")) {
            // The language and variant are chosen from the GameCanvas flags. With effectsEnabled
            // off, the help text is in English.
            if (GameCanvas.effectsEnabled) {
                if (GameCanvas.showHelp) return "游戏关于";
                return "星河乐园，是国内最大的手机游戏对战交友平台，集游戏娱乐、竞技比赛和社区交友三大功能于一身，是当代潮人的必玩之处。\\n版权所有:\\n示例工作室\\n公司网址:\\nportal.example\\n客服电话:\\n 400-000-0000,010-00000000\\n客服邮箱:\\nservice@portal.example";
            }
            if (GameCanvas.showHelp) return "About US";

            return "All rights reserved:\\nSample Studio\\nWeb Site:\\nportal.example\\nCustomer Service:\\n400-000-0000,010-00000000";
        } else if (key.equals("音乐提示")) return "关闭音乐可以提高游戏流畅程度\\n是否开启音乐？";
        return null;
    }


    /***
     *Draw a filled triangle widening downward from its apex
     *@param g Graphics object
     *@param x triangle apex  X coordinate
     *@param y triangle apex  Y coordinate
     *@param height triangle height
     *@param color color of the triangle
     */
    public static final void fillTriangleDown(Graphics g, int x, int y, int height, int color) {
        // The graphics color is restored afterward so the caller's drawing state is unchanged.
        int originalColor = g.getColor();
        g.setColor(color);
        // Each row i is a line 2i+1 pixels wide, so the triangle is height+1 rows tall and its
        // base is 2*height+1 pixels.
        for (int i = 0; i <= height; i++) {
            g.drawLine(x - i, y + i, x + i, y + i);
        }
        g.setColor(originalColor);
    }

    /***
     *Draw a filled triangle narrowing downward to its apex
     *@param g Graphics object
     *@param x X coordinate of the middle of the top edge
     *@param y Y coordinate of the top edge
     *@param height triangle height
     *@param color color of the triangle
     */
    public static final void fillTriangleUp(Graphics g, int x, int y, int height, int color) {
        int originalColor = g.getColor();
        g.setColor(color);
        // The widest row is drawn at y and row widths shrink to a single pixel at y+height.
        for (int i = height; i > -1; i--) {
            g.drawLine(x - i, y + height - i, x + i, y + height - i);
        }
        g.setColor(originalColor);
    }
}
