package game;

import app.core.GameCanvas;
import app.core.GraphicsUtil;
import app.core.LayoutConfig;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Intro sequence in three phases: images slide in and settle (0), a hold with the meg images drawn
 * (1), then a short four-frame sequence (2), after which finished is set.
 */
public final class IntroAnimation
{
  int effectIndex;
  int labelFrame;
  int phase;
  int phaseTimer;
  int phaseDuration;
  public boolean finished;
  public static Image frame1Image;
  public static Image frame2Image;
  public static Image frame3Image;
  public static Image frame4Image;
  public static Image megKImage;
  public static Image megImage;

  /**
   * The second argument is never stored; labelFrame is later passed as the last argument when
   * meg.png is drawn in phase 1.
   */
  public IntroAnimation(int effectIndex, int unused, int labelFrame)
  {
    this.effectIndex = effectIndex;
    this.labelFrame = labelFrame;
    this.finished = false;
    this.phase = 0;
    // Phase 0 ends when the timer passes all three sub-intervals that paint() tests: slide, third
    // image shown, final positions.
    this.phaseDuration = LayoutConfig.slideTime + LayoutConfig.flashTime + LayoutConfig.settleTime;
  }

  /**
   * Advance by one step.
   *
   * @param delta time increment
   */
  public final void advance(int delta)
  {
    this.phaseTimer += delta;

    switch (this.phase)
    {
      case 0:
        // phase 0 always advances by a fixed 30 per step, whatever the delta
        this.phaseTimer += 30 - delta;

        // Reaching the limit resets the timer, so each later phase counts from zero.
        if (this.phaseTimer >= this.phaseDuration)
        {
          this.phase = 1;
          this.phaseDuration = 2000;
          this.phaseTimer = 0;
        }
        break;

      case 1:
        if (this.phaseTimer >= this.phaseDuration)
        {
          this.phaseTimer = 0;
          this.phase = 2;
          // 160 units at 40 per frame covers frame indices 0 to 3, matching the four frames drawn
          // in phase 2.
          this.phaseDuration = 160;
        }
        break;

      case 2:
        if (this.phaseTimer >= this.phaseDuration)
        {
          // The phase stays 2 and the timer keeps growing, so paint() can be called again after
          // finishing.
          this.finished = true;
        }
        break;

      default:
    }
  }

  /**
   * Paint the animation frame.
   *
   * @param g graphics context
   */
  public final void paint(Graphics g)
  {
    // background fill
    GraphicsUtil.fillTranslucentRect(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 12);

    // drawing position (offset upward)
    int drawX = 0;
    int drawY = LayoutConfig.panelTop - 20;

    switch (this.phase)
    {
      case 0:
      {
        // Sub-interval boundaries must match the sum used for phaseDuration in the constructor.
        if (this.phaseTimer < LayoutConfig.slideTime)
        {
          // first image slides in from the left
          int slideX = (this.phaseTimer * LayoutConfig.cardWidth) / LayoutConfig.slideTime;

          frame1Image = GraphicsUtil.loadImage(frame1Image, "mf1.png");
          // Anchor 40 is BOTTOM|RIGHT, so the image's right edge sits at slideX and it enters from
          // off-screen left.
          g.drawImage(frame1Image, slideX, drawY, 40);

          // second image follows behind
          frame2Image = GraphicsUtil.loadImage(frame2Image, "mf2.png");
          g.drawImage(frame2Image, slideX - LayoutConfig.cardWidth + LayoutConfig.frame2X, drawY + LayoutConfig.frame2Y, 36);
        }
        else if (this.phaseTimer >= LayoutConfig.slideTime && this.phaseTimer < LayoutConfig.slideTime + LayoutConfig.flashTime)
        {
          frame1Image = GraphicsUtil.loadImage(frame1Image, "mf1.png");
          // Anchor 36 is BOTTOM|LEFT, so the image rests flush with the left edge once the slide
          // ends.
          g.drawImage(frame1Image, 0, drawY, 36);

          frame2Image = GraphicsUtil.loadImage(frame2Image, "mf2.png");
          g.drawImage(frame2Image, 0 + LayoutConfig.frame2X, drawY + LayoutConfig.frame2FlashY, 36);

          // third image shown only in this interval
          frame3Image = GraphicsUtil.loadImage(frame3Image, "mf3.png");
          g.drawImage(frame3Image, 0 + LayoutConfig.frame3X, drawY + LayoutConfig.frame3Y, 36);
        }
        else if (this.phaseTimer >= LayoutConfig.slideTime + LayoutConfig.flashTime)
        {
          // final positions
          frame1Image = GraphicsUtil.loadImage(frame1Image, "mf1.png");
          g.drawImage(frame1Image, 0, drawY, 36);

          frame2Image = GraphicsUtil.loadImage(frame2Image, "mf2.png");
          g.drawImage(frame2Image, 0 + LayoutConfig.frame2X, drawY + LayoutConfig.frame2Y, 36);
        }
        break;
      }

      case 1:
      {
        // phase 1: images in place, with the meg images drawn on top
        frame1Image = GraphicsUtil.loadImage(frame1Image, "mf1.png");
        g.drawImage(frame1Image, 0, drawY, 36);

        frame2Image = GraphicsUtil.loadImage(frame2Image, "mf2.png");
        g.drawImage(frame2Image, 0 + LayoutConfig.frame2X, drawY + LayoutConfig.frame2Y, 36);

        megKImage = GraphicsUtil.loadImage(megKImage, "meg_k.png");
        // Anchor 0 is treated as TOP|LEFT.
        g.drawImage(megKImage, LevelConfig.labelBoxX, LayoutConfig.panelTop + LevelConfig.labelBoxY, 0);

        megImage = GraphicsUtil.loadImage(megImage, "meg.png");
        GraphicsUtil.drawClippedImage(g, megImage, LevelConfig.labelBoxX + LevelConfig.labelInsetX, LayoutConfig.panelTop + LevelConfig.labelBoxY + LevelConfig.labelInsetY, 1, 29, 0, this.labelFrame);
        break;
      }

      case 2:
      {
        // phase 2: frame index advances every 40 time units and holds the last of the four
        // frames once the timer reaches 160
        frame4Image = GraphicsUtil.loadImage(frame4Image, "mf4.png");
        // The shift binds after the subtraction, so this is (cardWidth - frame4Width) / 2, centering
        // the frame horizontally.
        GraphicsUtil.drawClippedImage(g, frame4Image, LayoutConfig.cardWidth - LevelConfig.frame4Width >> 1,
                                          drawY - LayoutConfig.cardHeight + (LayoutConfig.cardHeight - LevelConfig.frame4Height >> 1),
                                          4, 1, Math.min(this.phaseTimer / 40, 3), 0);
        break;
      }

      default:
        break;
    }
  }
}
