/*
 * Wraps rich text into lines no wider than a pixel width. A backslash followed by n marks a break
 * and img= followed by a name up to png marks an inline image; each pass takes the span to the
 * nearer marker, splitting it character by character when it overflows. layoutRichText returns the
 * line strings, a height per line and the loaded images, with each image token rewritten as
 * img=<index>.png into that image array. Images come from /res/ through loadImage.
 */
package tool;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class TextImageUtil {
    static String resPath = "/res/";

    public static final Object[] layoutRichText(String text, int width, Font font) {
        int totalLen;
        int segStart, segEnd, nextPos, lineW, i;
        StringBuffer line;
        Vector lines;
        boolean forceBreak;
        int brPos, imgPos;
        String imgSrc;
        Image img;
        Image[] image;
        Vector tmpImgs;
        int[] lineHeights;
        int defaultH;
        String lineStr;
        String[] outLines;

        lineW = 0;
        totalLen = text.length();
        imgPos = 0;
        brPos = segStart = 0;
        line = new StringBuffer();
        lines = new Vector();
        tmpImgs = new Vector();
        int imgCount = 0;

        do {
            forceBreak = false;
            boolean newLine = false;
            boolean withImg = false;
            // Marker positions are searched again only once the cursor has passed them; a missing
            // marker counts as the text end.
            if (brPos <= segStart) {
                brPos = text.indexOf("\\n", segStart);
                if (brPos == -1) {
                    brPos = totalLen;
                }
            }

            if (imgPos <= segStart) {
                imgPos = text.indexOf("img=", segStart);
                if (imgPos == -1) {
                    imgPos = totalLen;
                }
            }

            // The two markers cannot start at the same index, so equality means neither remains
            // and the rest of the text is one segment.
            if (brPos < imgPos) {
                segEnd = brPos;
                // Skips the two-character break marker.
                nextPos = brPos + "\\n".length();
                newLine = true;
            } else if (imgPos < brPos) {
                segEnd = imgPos;
                nextPos = text.indexOf("png", segStart) + 3;
                withImg = true;
            } else {
                segEnd = nextPos = totalLen;
            }

            if ((lineW + font.substringWidth(text, segStart, segEnd - segStart)) > width) {
                forceBreak = true;
            }

            // With width 100, an empty line and 12-pixel characters, 8 characters measure 96 and
            // fit, the ninth makes 108, so 8 are taken and the line ends.
            if (forceBreak) {
                // advance one character at a time until the line would overflow or the text ends
                nextPos = segStart;
                while (true) {
                    nextPos++;
                    if ((lineW + font.substringWidth(text, segStart, nextPos - segStart)) <= width) {
                        if (nextPos < totalLen) {
                            continue;
                        }
                    } else {
                        nextPos--;
                    }
                    // A forced split closes the line, so an image marker further on is handled in
                    // a later pass.
                    newLine = true;
                    break;
                }
            }

            int k;
            if (forceBreak) {
                k = font.substringWidth(text, segStart, nextPos - segStart);
                line = line.append(text.substring(segStart, nextPos));
            } else {
                k = font.substringWidth(text, segStart, segEnd - segStart);
                line = line.append(text.substring(segStart, segEnd));
            }

            // lineW holds the pixel width already on the buffered line, against which the next
            // segment is measured.
            lineW += k;
            if (newLine) {
                lines.addElement(line.toString());
                line = new StringBuffer();
                lineW = 0;
            } else if (withImg) {
                imgSrc = text.substring(imgPos + 4, text.indexOf("png", segStart) + 3);
                img = loadImage(imgSrc);
                // An image that does not fit on the current line moves to the next pass; the
                // cursor is rewound to imgPos so its token is parsed again. On an empty line it is
                // taken even when wider than the line, or it would never be placed.
                if (lineW + img.getWidth() <= width || line.length() == 0) {
                    tmpImgs.addElement(img);
                    // the image is referenced in the line by its index in the returned image array
                    line = line.append("img=").append(imgCount).append(".png");
                    ++imgCount;
                    lineW += img.getWidth();
                    nextPos = text.indexOf("png", segStart) + 3;
                } else {
                    // The buffered line, which already ends with the text before the image, is
                    // closed.
                    lines.addElement(line.toString());
                    line = new StringBuffer();
                    lineW = 0;
                    nextPos = imgPos;
                }
            }

            segStart = nextPos;
        } while (nextPos < totalLen);

        // Text after the last break is kept unless empty.
        if (!line.toString().equals("")) {
            lines.addElement(line.toString());
        }

        image = new Image[tmpImgs.size()];

        int num;
        for (num = 0; num < image.length; ++num) {
            image[num] = (Image) tmpImgs.elementAt(num);
        }
        lineHeights = new int[lines.size()];
        defaultH = font.getHeight();
        outLines = new String[lines.size()];

        for (i = 0; i < lines.size(); ++i) {
            lineStr = (String) lines.elementAt(i);
            outLines[i] = lineStr;
            // Only the first image token on a line sets its height; the number between img= and
            // .png indexes the image array.
            if ((num = lineStr.indexOf("img=")) != -1) {
                img = image[Integer.parseInt(lineStr.substring(num + 4, lineStr.indexOf(".png")))];
                // With font height 16, an image 12 high gives 16, one 30 high gives 34, and a text
                // line gets 26.
                if (img.getHeight() < defaultH) {
                    lineHeights[i] = defaultH;
                } else {
                    lineHeights[i] = 4 + img.getHeight();
                }
            } else {
                lineHeights[i] = 10 + defaultH;
            }
        }

        // Slot 0 holds the line strings, slot 1 the heights and slot 2 the images in token order.
        Object[] result = new Object[3];
        result[0] = outLines;
        result[1] = lineHeights;
        result[2] = image;
        return result;
    }

    public static final Image loadImage(String fileName) {
        Image image = null;

        try {
            // Paths are relative to /res/; on IOException the trace is printed and null is
            // returned.
            image = Image.createImage(resPath + fileName);
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return image;
    }
}
