/*
 * Runs timed special effects on a PairMatchGame and the intro animation that announces each one.
 * chooseEffect draws a random unused effect index, gated by a level-dependent roll, and wraps it
 * in an IntroAnimation; queueEffect queues a label-only animation instead. tick counts down the
 * five rows of effects, adjusts game.energy for the time-related rows, advances the pending
 * animation and, once it is finished, applies its effect and clears busy. draw paints the
 * blindfold overlay, the centred image for effect 1 and the pending animation.
 */
package game;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.core.GameCanvas;
import app.core.GraphicsUtil;

/**
 * 游戏效果管理器
 * 负责管理游戏中的各种特殊效果，包括效果的生效、时间更新、随机选择等，支持以下功能：
 * 1. 管理多种游戏效果的状态
 * 2. 控制效果的播放和持续时间
 * 3. 处理特殊效果的视觉呈现
 * 4. 提供效果的随机选择机制
 */
public final class EffectManager {
    /** 效果总数量 */
    private static final int EFFECT_COUNT = 22;

    static {
        // 效果类型名称
        String[] effectTypeNames = {
                "蒙眼", "禁手", "提示", "炸弹", "瞬间补满", "时间到达50%",
                "消除两对", "消除一对", "补充一对", "补充两个", "交替消失", "积分加100",
                "积分减150", "洗牌", "时间静止", "时间递减加速", "时间递减减速",
                "时间减少2秒", "时间增加3秒", "玩法转换", "同一花色消失", "冻结"
        };
        int[] perPuzzleLimits = {3, 5};
    }

    /** JS效果使用的图片 */
    public static Image jsImage;
    /** 效果状态数组：[效果类型][状态, 持续时间, 当前时间, 参数] */
    public int[][] effects = {
            {0, 4000, 0, 255},  // 蒙眼效果：状态, 持续时间, 当前时间, 最大透明度
            {0, 4000, 0},       // 禁手效果：状态, 持续时间, 当前时间
            {0, 5000, 0},       // 时间静止效果：状态, 持续时间, 当前时间
            {0, 5000, 0, 2},    // 时间递减加速效果：状态, 持续时间, 当前时间, 倍率
            {0, 5000, 0, 2}     // 时间递减减速效果：状态, 持续时间, 当前时间, 除数
    };
    /** 效果使用状态数组 */
    public boolean[] usedSlots;
    /** 当前使用的效果数量 */
    int usedCount;
    /** 当前等待播放的效果 */
    IntroAnimation pendingEffect;
    /** 效果管理器是否繁忙 */
    public boolean busy = false;

    /** 构造函数，初始化效果管理器 */
    public EffectManager() {
        reset();
    }

    /** 重置效果管理器状态 */
    public final void reset() {
        usedSlots = new boolean[EFFECT_COUNT];
        // Slots 8 and 9 start marked as used and usedCount counts them, so chooseEffect can only
        // draw from the other 20 indices until the next reset.
        usedSlots[8] = true;
        usedSlots[9] = true;
        usedCount = 2;
    }

    /**
     * 更新效果状态
     *
     * @param deltaTime 时间增量
     * @param game      游戏实例
     */
    public final void tick(int deltaTime, PairMatchGame game) {
        // Rows 0 and 1 are pure timers: they add deltaTime until the duration is reached, then
        // switch off; their visible part is in draw.
        if (effects[0][0] == 1) {
            effects[0][2] += deltaTime;
            if (effects[0][2] >= effects[0][1]) {
                effects[0][0] = 0;
            }
        }

        if (effects[1][0] == 1) {
            effects[1][2] += deltaTime;
            if (effects[1][2] >= effects[1][1]) {
                effects[1][0] = 0;
            }
        }

        if (effects[2][0] == 1) {
            effects[2][2] += deltaTime;
            if (effects[2][2] >= effects[2][1]) {
                effects[2][0] = 0;
            } else {
                // On the tick that reaches the duration the row switches off without touching
                // energy; before that each tick adds deltaTime to energy.
                game.energy += deltaTime;
            }
        }

        if (effects[3][0] == 1) {
            effects[3][2] += deltaTime;
            if (effects[3][2] >= effects[3][1]) {
                effects[3][0] = 0;
            } else {
                game.energy += deltaTime;
                // The net change per tick is deltaTime times (1 - multiplier): with multiplier 2
                // and deltaTime 100, energy falls by 100 here.
                game.energy -= effects[3][3] * deltaTime;
            }
        }

        if (effects[4][0] == 1) {
            effects[4][2] += deltaTime;
            if (effects[4][2] >= effects[4][1]) {
                effects[4][0] = 0;
            } else {
                game.energy += deltaTime;
                // Integer division: with divisor 2 and deltaTime 100 energy rises by 50, but with
                // deltaTime 1 the division gives 0 and the full 1 is added.
                game.energy -= deltaTime / effects[4][3];
            }
        }

        if (pendingEffect == null) {
            return;
        }

        pendingEffect.advance(deltaTime);
        triggerPending(game);
    }

    /**
     * 触发等待中的效果
     * 检查当前等待播放的效果是否已完成，若完成则执行效果并清除等待状态
     *
     * @param game 游戏实例
     */
    private void triggerPending(PairMatchGame game) {
        if (!pendingEffect.finished) {
            return;
        }

        // The first constructor argument is the effect to apply. queueEffect passes -1, so a
        // queued effect only shows its label frame.
        applyEffect(pendingEffect.effectIndex, game);
        pendingEffect = null;
        busy = false;
    }

    /**
     * 应用指定类型的游戏效果
     *
     * @param effectIndex 效果索引
     * @param game        游戏实例
     */
    private void applyEffect(int effectIndex, PairMatchGame game) {
        // Each case restarts a timer row, hands the same index to game.useItem, or changes energy
        // or score directly; an index with no case, -1 included, changes nothing.
        switch (effectIndex) {
            case 0:
                effects[0][0] = 1;
                effects[0][2] = 0;
                break;
            case 1:
                effects[1][0] = 1;
                effects[1][2] = 0;
                break;
            case 2:
            case 3:
            case 4:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 13:
            case 19:
            case 20:
            case 21:
                game.useItem(effectIndex);
                break;
            case 5:
                game.energy /= 2;
                break;
            case 14:
                effects[2][0] = 1;
                effects[2][2] = 0;
                break;
            case 15:
            case 16:
                // 15 and 16 map to rows 3 and 4 by subtracting 12, so those rows must keep that
                // order.
                effects[effectIndex - 12][0] = 1;
                effects[effectIndex - 12][2] = 0;
                break;
            case 17:
                game.energy -= 2000;
                // Clamped at zero: energy 1500 becomes -500 and then 0.
                game.energy = Math.max(game.energy, 0);
                break;
            case 18:
                game.energy += 3000;
                game.energy = Math.min(game.energy, game.maxEnergy);
                break;
            case 11:
                game.score += 100;
                break;
            case 12:
                game.score -= 150;
                // Score 100 becomes -50, then 0.
                game.score = game.score < 0 ? 0 : game.score;
        }
    }

    /**
     * 随机选择一个效果并准备播放
     *
     * @param game 游戏实例
     */
    public final void chooseEffect(PairMatchGame game) {
        Random random = new Random();
        int randomValue;
        if ((randomValue = game.scaleRandom(random.nextInt())) < 0) {
            randomValue = -randomValue;
        }
        // targetIndex picks the n-th free slot among the EFFECT_COUNT - usedCount still unused.
        // With only 8 and 9 used, 47 % 20 = 7 gives slot 7, while 48 gives 8 and the loop skips 8
        // and 9 to land on slot 10.
        int targetIndex = randomValue % (EFFECT_COUNT - usedCount);
        int roll = game.randomTwoDigits();
        // If the level rejects the roll, nothing is marked, counted or queued.
        if (!LevelConfig.isWithinLimit(game.level, roll)) {
            return;
        }

        int index = 0;
        int slotIndex = -1;
        for (int i = 0; i < EFFECT_COUNT; i++) {
            if (!usedSlots[i]) {
                if (targetIndex == index) {
                    slotIndex = i;
                    usedSlots[i] = true;
                    break;
                }
                index++;
            }
        }

        busy = true;
        pendingEffect = new IntroAnimation(slotIndex, 1, slotIndex);
        usedCount++;
        // When usedCount reaches 22 it wraps to 0 and reset marks only 8 and 9 again, so no index
        // is drawn twice within one cycle.
        usedCount %= EFFECT_COUNT;
        if (usedCount == 0) {
            reset();
        }
    }

    /**
     * 将一个效果加入到等待播放队列
     *
     * @param labelFrame 待显示的效果标签帧
     */
    public final void queueEffect(int labelFrame) {
        busy = true;
        // busy stays true until triggerPending sees this animation finished, as with chosen
        // effects.
        pendingEffect = new IntroAnimation(-1, 2, labelFrame);
    }

    /**
     * 绘制效果管理器中的特殊效果
     *
     * @param g 图形对象
     */
    public final void draw(Graphics g) {
        if (effects[0][0] == 1) {
            // The top byte of the colour grows from 0 to the stored 255 over the duration: at 2000
            // of 4000 ms it is 2000*255/4000 = 127. The overlay spans columns*55-5 pixels because
            // cells are 50 px with 5 px gaps.
            Image effectImage = GraphicsUtil.createColorImage(10, 10, effects[0][2] * effects[0][3] / effects[0][1] << 24);
            int effectWidth = LevelConfig.columns * 55 - 5;
            int effectHeight = LevelConfig.rows * 55 - 5;
            GraphicsUtil.tileImage(g, effectImage, LevelConfig.gridStartX, LevelConfig.gridStartY, effectWidth, effectHeight);
        }
        if (effects[1][0] == 1) {
            jsImage = GraphicsUtil.loadImage(jsImage, "js.png");
            // Anchor 3 is Graphics.HCENTER | VCENTER, so the image is centred on the screen.
            g.drawImage(jsImage, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 3);
        }
        if (pendingEffect == null) {
            return;
        }

        pendingEffect.paint(g);
    }
}
