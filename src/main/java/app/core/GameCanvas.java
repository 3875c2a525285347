/*
 * Acts as the single full-screen canvas that the game shows, and as the base class whose
 * subclasses are the individual screens. Platform key and pointer callbacks only record the latest
 * event. processKey and processPointer later pass that event to the static currentScreen through
 * onKeyAction and onPointer. enterScreen switches screens and starts two GameLoop timers that call
 * back into onTimer: id 1 repaints and id 2 repeats a held direction. Sound clips are preloaded
 * into byte arrays and played through one shared SoundPlayer. After hideNotify, the next input
 * replays the last sound instead of reaching the screen.
 */
package app.core;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import tool.GameLoop;

public class GameCanvas extends Canvas {
	/**
	 * Consulted only when useKeyCodes is false; it exchanges the soft key codes 99 and 98 in
	 * mapKeyCode.
	 */
	public static boolean swapSoftKeys = false;
	/**
	 * When true, mapKeyCode picks soft keys only by comparing against leftSoftKeyCode and
	 * rightSoftKeyCode, and skips the swap and the GAME_A/GAME_B mapping.
	 */
	public static boolean useKeyCodes = false;
	public static boolean menuIntroPlaying = true;
	public static boolean showHelp = false;
	/**
	 * True only while requestRepaint is inside repaint and serviceRepaints; a sync request that
	 * arrives then is dropped.
	 */
	public static boolean repainting = false;

	private static String resourcePath = "/res/";

	public static boolean amrSupported=false;

	public static boolean soundEnabled;

	public static boolean musicEnabled;

	public static boolean effectsEnabled=true;

	/**
	 * Starts at -6 and is overwritten when getKeyName reports SOFT1 or SOFTKEY1 for some key.
	 */
	public static int leftSoftKeyCode=-6;

	public static int rightSoftKeyCode=-7;

	public static boolean pointerEnabled=true;

	public static Font menuFont;

	public static Font textFont;

	public static int fontHeight;
	public static int textFontHeight;

	public static int screenWidth;
	public static int screenHeight;

	public static boolean hasPointer;

	public static boolean hasRepeat;

	/**
	 * Volatile so that a value set in keyPressed on the platform event thread is seen by the
	 * thread that calls processKey.
	 */
	public volatile boolean keyPending;

	public volatile boolean pointerPending;

	private int keyCode;
	private int gameAction;

	private int pointerX;
	private int pointerY;

	/**
	 * These flags are only set when hasRepeat is false, and at most one is true because
	 * clearKeyHeld runs before one is set.
	 */
	private boolean upHeld;
	private boolean downHeld;
	private boolean leftHeld;
	private boolean rightHeld;


	public GameCanvas() {
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();

		// Static and only ever raised to true, so a later canvas keeps the capability once any
		// canvas has reported it.
		if (!hasPointer) {
			hasPointer = hasPointerEvents();
		}
		if (!hasRepeat) {
			hasRepeat = hasRepeatEvents();
		}

		menuFont = Font.getFont(Font.FACE_SYSTEM,
				Font.STYLE_PLAIN, Font.SIZE_LARGE);
		fontHeight = this.menuFont.getHeight();
		textFont = Font.getFont(Font.FACE_SYSTEM,
				Font.STYLE_PLAIN, Font.SIZE_LARGE);
		textFontHeight = this.textFont.getHeight();

		// Sounds are loaded before the AMR check, so clips are buffered even on devices that will
		// never play them.
		loadSounds();

		clearKeyHeld();

		if (!amrSupported) {
			checkAmrSupport();
		}
	}

	public static boolean rankingPending=false;
	public static GameLoop frameTimer=null;
	public static GameLoop repeatTimer=null;
	public static boolean resourcesLoaded=false;
	/**
	 * Parallel to soundSizes: each size is the exact buffer length allocated and read for the name
	 * at the same index.
	 */
	public static String[] soundNames={ "menu_music.mid", "sel.amr", "boom.amr", "shengji.amr", "shifa.amr", "zhadan.amr" };
	public static int[] soundSizes={ 7358, 294, 710, 1670, 2118,1574 };
	public static byte[][] soundData;
	public static boolean suspended=false;
	public static String pendingSound;

	/**
	 * Allocates one buffer per clip and fills it with a single read from the resource under
	 * resourcePath. A failed read prints the trace and leaves that buffer allocated.
	 * resourcesLoaded is set after the loop in every case, so later calls do nothing.
	 */
	public static final void loadSounds() {
		if (resourcesLoaded) {
			return;
		}

		soundData=new byte[soundNames.length][];
		for (int i=0;i<soundSizes.length;i++){
			DataInputStream soundReader=null;
			soundData[i]=new byte[soundSizes[i]];
			try {
				soundReader=new DataInputStream("s".getClass().getResourceAsStream(
						resourcePath + soundNames[i]));
				soundReader.read(soundData[i]);
				soundReader.close();
			} catch (IOException err) {
				err.printStackTrace();
			}
		}

		resourcesLoaded=true;
	}

	/**
	 * Returns the first matching index, or soundNames.length when nothing matches, for example 6
	 * for an unknown name.
	 */
	public static final int indexOfSound(String name) {
		int index=0;
		for (index=0;index<soundNames.length;index++) {
			if (soundNames[index].equals(name)) {
				break;
			}
		}
		return index;
	}

	public final void sizeChanged(int w, int h) {
		if (w != screenWidth) {
			screenWidth = w;
		}
		if (h != screenHeight) {
			screenHeight = h;
		}
	}

	public static final void setRankingPending(boolean param) {
		rankingPending = param;
	}

	/**
	 * musicEnabled changes only when music is true, and then copies sound. For example, (false,
	 * true, true) turns both off, while (true, true, false) leaves music as it was.
	 */
	public static final void setSoundFlags(boolean sound, boolean effects,
			boolean music) {
		soundEnabled = sound;

		effectsEnabled = effects;
		if (music) {
			musicEnabled = sound;
		}
	}

	public static final void setMenuIntroPlaying(boolean param) {
		menuIntroPlaying = param;
	}

	private static GameCanvas currentScreen;

	public final GameCanvas getCurrentScreen() {
		return currentScreen;
	}

	/**
	 * onEnter runs before currentScreen is switched, so during onEnter the previous screen is
	 * still the one that receives input and paint.
	 */
	public static final void enterScreen(GameCanvas comp) {
		repainting = false;

		comp.onEnter();

		currentScreen = comp;

		MM.instance.resetTiming();

		startTimers();
	}

	public void onEnter() {
	}

	private final void clearKeyHeld() {
		upHeld = false;
		downHeld = false;
		leftHeld = false;
		rightHeld = false;
	}

	public final void keyPressed(int keyCode) {
		// Key events are dropped unless this canvas is the displayed one and a screen is set; the
		// press is only recorded here and handled later in processKey, once the key is stored.
		if (MM.display.getCurrent() != MM.canvas) {
			return;
		}

		if (currentScreen == null) {
			return;
		}

		this.keyCode = keyCode;

		gameAction = mapKeyCode(keyCode);

		keyPending = true;
	}

	/**
	 * Passing false discards both a pending key and a pending pointer event.
	 */
	public final void setInputPending(boolean param) {
		keyPending = param;
		pointerPending = param;
	}

	public final void processKey() {
		if (!keyPending) {
			return;
		}

		// While suspended, the first key press is used up to replay pendingSound and clear the
		// suspension; the screen never sees it.
		if(suspended){
			GameCanvas.playSound(pendingSound);
			suspended=false;

			keyPending=false;
			return;
		}

		currentScreen.onKeyAction(keyCode, gameAction);

		keyPending = false;

		// Without platform key repeat, the pressed direction is remembered and repeatTimer is
		// rearmed so onTimer can fire it again after 300 ms.
		if (hasRepeat) {
			return;
		}

		// Cleared first so that only the most recent direction is repeated.
		clearKeyHeld();

		switch (gameAction) {
		case UP:
			upHeld = true;
			break;

		case LEFT:
			leftHeld = true;
			break;

		case RIGHT:
			rightHeld = true;
			break;

		case DOWN:
			downHeld = true;
			break;
		}

		repeatTimer.setTiming(System.currentTimeMillis(), 300);
	}

	public boolean advance(int elapsedMs) {
		return false;
	}

	/**
	 * Repetition stops only when the released key maps to the direction that is currently held;
	 * releasing any other key leaves the repeat running.
	 */
	public final void keyReleased(int keyCode) {
		if (hasRepeat) {
			return;
		}

		switch (this.getGameAction(keyCode)) {

		case UP:
			if (upHeld) {
				upHeld = false;

				repeatTimer.setTiming(0, 0);
			}
			return;
		case LEFT:
			if (leftHeld) {
				leftHeld = false;

				repeatTimer.setTiming(0, 0);
			}

			return;
		case RIGHT:
			if (rightHeld) {
				rightHeld = false;

				repeatTimer.setTiming(0, 0);
			}

			return;
		case DOWN:
			if (downHeld) {
				downHeld = false;

				repeatTimer.setTiming(0, 0);
			}
			return;
		}

	}

	/**
	 * Starts from the platform game action, then lets the number keys override it. When no action
	 * was found, it falls back to key names and then to the remembered soft key codes. For
	 * example, a key named "SOFT1" with code -6 yields 99 and stores -6 as leftSoftKeyCode; with
	 * swapSoftKeys set it yields 98 instead.
	 */
	public final int mapKeyCode(int keyCode) {
		int gameKey = 0;

		try {
			gameKey = this.getGameAction(keyCode);
		} catch (Exception err) {
		}

		// 99, 98 and 97 stand for the left, right and middle soft keys, 96 for key 7
		switch (keyCode) {
		case Canvas.KEY_NUM5:
			gameKey = FIRE;
			break;

		case Canvas.KEY_NUM2:
			gameKey = UP;
			break;

		case Canvas.KEY_NUM4:
			gameKey = LEFT;
			break;

		case Canvas.KEY_NUM8:
			gameKey = DOWN;
			break;

		case Canvas.KEY_NUM6:
			gameKey = RIGHT;
			break;

		case Canvas.KEY_NUM7:
			gameKey = 96;
			break;

		default:
			try {
				// Key names are read only when the platform gave no game action, so a soft key
				// that also maps to an action keeps that action here.
				if (gameKey <= 0) {
					String keyName = this.getKeyName(keyCode);
					if (keyName != null) {
						keyName = keyName.toUpperCase();

						if ("SOFT1".equals(keyName)
								|| "SOFTKEY1".equals(keyName)) {
							GameCanvas.leftSoftKeyCode = keyCode;

							gameKey = 99;
						} else if ("SOFT2".equals(keyName)
								|| "SOFTKEY2".equals(keyName)) {
							gameKey = 98;

							GameCanvas.rightSoftKeyCode = keyCode;
						} else if ("SOFT3".equals(keyName)
								|| "SOFTKEY3".equals(keyName)) {
							gameKey = 97;
						}
					}
				}
			} catch (Exception err) {
				err.printStackTrace();
			}
		}
		// Uses the codes learned from earlier key names, or the -6/-7 defaults, when nothing else
		// matched.
		if (gameKey <= 0) {
			if (keyCode == GameCanvas.leftSoftKeyCode) {
				gameKey = 99;
			}
			if (keyCode == GameCanvas.rightSoftKeyCode) {
				gameKey = 98;
			}
		}

		if (GameCanvas.useKeyCodes) {
			if (keyCode == GameCanvas.leftSoftKeyCode) {
				gameKey = 99;
			}
			if (keyCode == GameCanvas.rightSoftKeyCode) {
				gameKey = 98;
			}
		} else {
			if (GameCanvas.swapSoftKeys) {
				if (gameKey == 99) {
					gameKey = 98;
				} else if (gameKey == 98) {
					gameKey = 99;
				}
			} else {
				// Without swapping, the platform's GAME_A and GAME_B actions are treated as the
				// left and right soft keys.
				if (gameKey == Canvas.GAME_A) {
					gameKey = 99;
				}
				if (gameKey == Canvas.GAME_B) {
					gameKey = 98;
				}
			}
		}

		return gameKey;
	}

	/**
	 * Platform repeats go through keyPressed, so each one counts as a fresh press and still gets
	 * the same display checks.
	 */
	protected final void keyRepeated(int keyCode) {
		keyPressed(keyCode);
	}

	/**
	 * Unlike keyPressed, this does not check which displayable is current. Only the latest
	 * position is kept until processPointer runs.
	 */
	public final void pointerPressed(int x, int y) {
		if (currentScreen == null) {
			return;
		}

		pointerX = x;
		pointerY = y;

		pointerPending = true;
	}

	public final void processPointer() {
		if (!pointerPending) {
			return;
		}
		// Mirrors processKey: the first tap after suspension only replays the last sound.
		if(suspended){
			GameCanvas.playSound(pendingSound);
			suspended=false;

			pointerPending=false;
			return;
		}

		currentScreen.onPointer(pointerX, pointerY);

		pointerPending = false;
	}

	public void onPointer(int x, int y) {
	}

	protected final void pointerReleased(int x, int y) {
	}

	/**
	 * The suspended flag also makes paint overlay the resume image until the next input clears it.
	 */
	protected final void hideNotify() {
		suspended=true;

		stopSound();
	}

	public final static void stopSound() {
		if (soundPlayer != null) {
			soundPlayer.stop();
		}
	}

	private static SoundPlayer soundPlayer;

	/**
	 * Any supported content type that contains "audio/amr", ignoring case, turns AMR playback on.
	 * This check never turns it off once it is on.
	 */
	public final void checkAmrSupport() {
		String[] types=Manager.getSupportedContentTypes(null);
		if ((types==null) || (types.length==0)) {
			this.amrSupported=false;
		}

		for (int i=0;i<types.length;i++) {
			String type=types[i].toLowerCase();
			if (type.indexOf("audio/amr")>=0) {
				this.amrSupported=true;
			}
		}
	}

	/**
	 * Names that contain "menu_music" play as MIDI or WAV with a loop count of -1, meaning they
	 * loop indefinitely; every other name plays once as AMR. pendingSound is stored even when
	 * sound is disabled, so that it can be replayed on resume.
	 */
	public static final void playSound(String name) {
		stopSound();

		pendingSound=name;

		if (name.indexOf("menu_music")!=-1) {
			playMidiOrWav(name,-1);
		} else {
			playAmr(name,1);
		}
	}

	public static final void playMidiOrWav(String name, int loops) {
		if (!soundEnabled) {
			return;
		}
		boolean isWav=false;
		// The MIME type is chosen only from a ".wav" suffix; every other name is sent as MIDI.
		if (name.toLowerCase().endsWith(".wav")) {
			isWav=true;
		}

		try {
			if (soundPlayer==null){
				soundPlayer=new SoundPlayer();
			}
			int index=indexOfSound(name);
			// Fills a buffer lazily if loadSounds left that slot null.
			if (soundData[index]==null) {
				soundData[index]=new byte[soundSizes[index]];
				DataInputStream soundReader=null;

				soundReader=new DataInputStream("s".getClass().getResourceAsStream(
						soundNames[index]));
				soundReader.read(soundData[index]);
			}
			if (!isWav) {
				soundPlayer.playData(soundData[index],"audio/midi",loops);
			} else {
				soundPlayer.playData(soundData[index],"audio/x-wav",loops);
			}
		} catch (Exception err) {
			err.printStackTrace();
		}
	}

	public static final void playAmr(String name, int loops) {
		// AMR clips need both device support and the sound setting; either one being false
		// silently skips playback.
		if (!amrSupported) {
			return;
		}
		if (!soundEnabled) {
			return;
		}

		stopSound();
		try {
			if (soundPlayer==null){
				soundPlayer=new SoundPlayer();
			}
			int index=indexOfSound(name);
			if (soundData[index]==null) {
				soundData[index]=new byte[soundSizes[index]];
				DataInputStream soundReader=null;

				soundReader=new DataInputStream("s".getClass().getResourceAsStream(
						soundNames[index]));
				soundReader.read(soundData[index]);
			}

			soundPlayer.playData(soundData[index],"audio/amr",loops);
		} catch (Exception err) {
			err.printStackTrace();
		}
	}

	/**
	 * serviceRepaints blocks until paint has finished. Only sync requests are refused while
	 * another repaint is in progress; non-sync ones always go ahead.
	 */
	public static final void requestRepaint(boolean sync) {
		if (MM.display.getCurrent() != MM.canvas) {
			return;
		}

		if (currentScreen == null) {
			return;
		}

		if ((repainting) && (sync)) {
			return;
		}

		repainting = true;

		MM.canvas.repaint();
		MM.canvas.serviceRepaints();

		repainting = false;
	}

	public void drawContent(Graphics g) {
	}

	Image resumeImage;

	/**
	 * Clears the screen to white, lets the current screen draw, then centres the resume image on
	 * top while suspended. The anchor 3 combines HCENTER and VCENTER.
	 */
	public final void paint(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, screenWidth, screenHeight);

		currentScreen.drawContent(g);

		if(suspended==true){
			resumeImage=GraphicsUtil.loadImage(resumeImage,"con_any.png");
			g.drawImage(resumeImage,screenWidth/2,screenHeight/2,3);
		}
	}

	/**
	 * Id 1 comes from frameTimer and requests a repaint; id 2 comes from repeatTimer and resends
	 * the held direction, up taking priority over down, left and right.
	 */
	public final void onTimer(int id) {
		switch (id) {
		case 1:
			requestRepaint(true);
			return;

		case 2:
			if (upHeld) {
				keyPressed(KEY_NUM2);
			} else if (downHeld) {
				keyPressed(KEY_NUM8);
			} else if (leftHeld) {
				keyPressed(KEY_NUM4);
			} else if (rightHeld) {
				keyPressed(KEY_NUM6);
			}
			break;
		}
	}

	/**
	 * Id 1 stops the frame timer and id 2 stops the repeat timer; any other id does nothing.
	 */
	public static final void stopTimer(int id) {
		switch (id) {
		case 1:
			if (frameTimer != null) {
				frameTimer.stopLoop();
			}
			break;
		case 2:
			if (repeatTimer != null) {
				repeatTimer.stopLoop();
			}
			break;
		}
	}

	/**
	 * A timer that exists but has stopped running is replaced with a new one rather than
	 * restarted. The repeat timer exists only when the platform has no key repeat, and each new
	 * one starts with setTiming(0, 500).
	 */
	public static final void startTimers() {
		if (frameTimer == null) {
			frameTimer = new GameLoop(1,
					MM.canvas, false);
			frameTimer.start();
		} else if (!frameTimer.isRunning()) {
			frameTimer = new GameLoop(1,
					MM.canvas, false);
			frameTimer.start();
		}

		if (!hasRepeat) {
			if (repeatTimer == null) {
				repeatTimer = new GameLoop(2,
						MM.canvas, true);
				repeatTimer.setTiming(0, 500);
				repeatTimer.start();
			} else if (!repeatTimer.isRunning()) {
				repeatTimer = new GameLoop(2,
						MM.canvas, true);
				repeatTimer.setTiming(0, 500);
				repeatTimer.start();
			}
		}
	}

	public final void resetTiming(){
		MM.instance.resetTiming();
	}

	public void onKeyAction(int keyCode, int gameAction) {
	}

	public final int tick() {
		return MM.instance.tick();
	}

	/**
	 * Both edges are inclusive, so the area is w+1 by h+1 pixels. For example, with x=10 and w=20,
	 * pX from 10 to 30 matches.
	 */
	public final boolean isInRect(int pX, int pY, int x, int y, int w, int h) {
		if ((pX >= x) && (pX <= x + w)) {
			if ((pY >= y) && (pY <= y + h)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Any exception from the platform request is swallowed and reported as false.
	 */
	public static final boolean openUrl(String url) {
		try {
			return MM.instance.platformRequest(url);
		} catch (Exception err) {
		}
		return false;
	}

	public static final boolean sendSms(String text, String dest) {
		boolean result = true;

		MessageConnection conn = null;
		try {
			String url = "sms://" + dest;

			conn = (MessageConnection) Connector.open(url);

			TextMessage msg = (TextMessage) conn
					.newMessage(MessageConnection.TEXT_MESSAGE);
			msg.setAddress(url);
			msg.setPayloadText(text);

			conn.send(msg);
		} catch (Exception err) {
			err.printStackTrace();

			result = false;
		}

		if (conn != null) {
			try {
				conn.close();
			} catch (Exception err) {
			}
		}

		return result;
	}

}
