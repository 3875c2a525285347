/*
 * Holds static layout sizes, animation timings and dialog texts for the game's screens. The dialog
 * position is derived once, when the class is initialised, from the screen size stored in
 * GameCanvas.
 */
package app.core;

public final class LayoutConfig {
	public static String gameUrl = "http://portal.example/gamecms/go/jpgd";

	public static String[] dialogTexts = { "\u6fc0\u6d3b\u6240\u6709\u5173\u5361",
			"\u8d44\u8d39:5\u5143/\u6b21", "\u8bf4\u660e:\u6fc0\u6d3b\u6240\u6709\u5173\u5361\u9700\u4ed8\u8d395\u5143",
			"\u9009\u62e9\u5f00\u901a?" };

	public static int cardWidth = 336;
	public static int cardHeight = 139;

	public static int panelTop = 450;
	public static int frame2Y = -90;
	public static int frame2FlashY = -80;
	public static int frame2X = 142;
	public static int frame3X = 96;
	public static int frame3Y = -75;
	/**
	 * Evaluates to 336 * 10 / 3 = 1120 with integer division.
	 */
	public static int slideTime = (cardWidth * 10) / 3;

	public static int flashTime = 150;
	public static int settleTime = 150;
	public static int reflashTime = 150;

	public static int buttonWidth = 62;
	public static int footerHeight = 50;
	public static int padding = 22;
	public static int titleHeight = 25;
	public static int bottomHeight = 60;

	public static int dialogWidth = 360;
	public static int dialogHeight = 440;

	/**
	 * Evaluates to 360 - 2 * 22 = 316, the dialog width without side padding.
	 */
	public static int innerWidth = (dialogWidth - (padding * 2));
	/**
	 * Evaluates to 440 - 25 - 60 = 355, the height left between the title and the bottom area.
	 */
	public static int innerHeight = (dialogHeight - titleHeight - bottomHeight);
	/**
	 * Computed only once, at class initialisation, so later screen size changes do not move it. A
	 * 480-pixel-wide screen gives (480 - 360) >> 1 = 60.
	 */
	public static int dialogX = (GameCanvas.screenWidth - dialogWidth) >> 1;
	/**
	 * Leaves room for the footer. An 800-pixel-high screen gives (800 - 440 - 50) >> 1 = 155.
	 */
	public static int dialogY = (GameCanvas.screenHeight - dialogHeight - footerHeight) >> 1;

	public static int arrowGap = 11;
	public static int arrowBob = 10;
	public static int arrowWidth = 28;
	public static int buttonBottomGap = 17;
	public static int wideButtonHalfWidth = 121;
	public static int narrowButtonWidth = 144;
	public static int wideButtonHeight = 60;
	public static int narrowButtonHeight = 42;
}
