/*
 * Runs the game on the GameView frame loop. onUpdate reads keys, then handles the pause menu,
 * purchase dialogs and script menus, advances the interpreter and message window, and finally
 * steps the platform stage. onRender then draws these in layers. Script commands call the public
 * methods here to load stage tables, place objects, open dialogs and start or end a run, sharing
 * state through the variable arrays, the parallel object arrays and flags such as playing, dialog
 * and gameMessage. Flags, variables, challenge lives, unlocks and the life-recovery time go to a
 * fixed byte layout through saveGame and loadGame, and many state changes save at once.
 */
package jp.co.cymevan.henri_eng;

import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import android.util.Log;
import android.view.View;

import jp.co.cymevan.effect.Effect;
import jp.co.cymevan.library.GameView;
import jp.co.cymevan.library.GlCanvas;
import jp.co.cymevan.library.SoundManager;
import jp.co.cymevan.library.SpriteAnimator;
import jp.co.cymevan.library.TextureTile;
import jp.co.cymevan.library.TouchTextureManager;

// ============================================
// 【ゲーム本体】
//   スクリプト、メッセージ、メニュー、ステージを毎フレーム進めて描画する
// ============================================
public final class StageScene extends GameView
{
	public static final int MODE_CHALLENGE = 0;
	public static final int MODE_PRACTICE = 1;
	public static final int MODE_CRAZY = 2;
	public static final int OBJ_START = 0, OBJ_GOAL = 1, OBJ_STAR = 2, OBJ_ENEMY = 3, OBJ_SWITCH = 4, OBJ_TRIGGER = 5;
	static final int MAX_OBJECTS = 64;
	static final int SAVE_SIZE = 1024;
	static final int SOUND_EFFECTS = 2;
	/**
	 * Frame rates that the back key cycles through while debugging with backKeyFpsChange set: 30,
	 * then 5, then 60, then back to 30; fpsIndex points into it.
	 */
	static final int[] DEBUG_FPS = {30, 5, 60};

	public GActivity activity;
	public GlCanvas screen;
	public TouchTextureManager graphics;
	public SoundManager soundPlayer;
	public PaletteLayer messageWindow;
	public int[] variablesA = new int[100];		// スクリプト変数（[0]=メニューの選択結果, [12]=実行中スロット数）
	public int[] variablesB = new int[100];		// スクリプト変数（[1]=現在のステージ）
	public int[] bitFlags = new int[20];		// 640フラグ
	public SelectionList[] menus = new SelectionList[8];
	public SpriteAnimator[] animators = new SpriteAnimator[8];
	public Effect[] effects = new Effect[8];
	public ScriptInterpreter interpreter;
	public TextureTile[] images = new TextureTile[16];		// [12]メニューのカーソル [13]ダイアログのボタン
	public String[][] textTable = new String[2][47];
	public int stageIndex = 0;					// 0:通常 1:クレイジー
	public AppBilling billing;
	public StageMap map;
	public DebugMenu debugMenu;
	public TimeRecord timeRecord;

	public boolean buttonLocked = false;
	public boolean paused = false;
	public boolean signInPending = false;
	public boolean signInDone = false;
	public boolean webViewActive = false;
	public boolean webViewOpened = false;
	public boolean redrawPending = false;
	public boolean ended = false;
	public boolean backKeyFpsChange = false;
	public boolean billingReady = false;
	public boolean systemUiPending = false;

	// プレイ状態
	public int playMode = MODE_CHALLENGE;
	public boolean playing = false;
	public int stageCount = 0;
	public int lives = 0;
	public int maxLife = 3;
	public int stars = 0;
	public int playFrames = 0;
	/**
	 * Stage counts per table (0 normal, 1 crazy), filled by resetFromTable; every stage number is
	 * checked against stageCounts[stageIndex] before use.
	 */
	public int[] stageCounts = new int[2];
	public boolean cleared = false;
	public boolean resultPending = false;
	public boolean gameMessage = false;
	public int dialog = 0;						// 表示中のダイアログ（GameMessagesの番号）、0はなし
	public int dialogResult = 0;
	public boolean billingWait = false;
	public PurchaseState purchase = new PurchaseState();	// 買っている商品（index）と、答えで解放したものの数（count）
	public Sprite button = new Sprite();
	public boolean practiceUnlocked = false;
	public boolean crazyUnlocked = false;
	public boolean freePlayUsed = false;
	public int savedLives = 3;					// チャレンジモードのライフ（プレイをまたいで持ち越す）
	public SelectionList pauseMenu;
	public SelectionList setupMenu;
	public int cameraX = 0;
	/**
	 * The camera eases toward a target in map units; cameraX is its integer copy, used both to
	 * shift drawing and to place touches in the map.
	 */
	public SmoothMover camera = new SmoothMover();
	static StageScene current;
	public int lapStart = 0;
	public int titleTimer = 0;
	/**
	 * Hero position and vertical speed in map units; the hero is a 20 by 20 box and drawing
	 * doubles every coordinate.
	 */
	public int heroX, heroY, velocityY;
	public boolean onGround = false;
	public boolean playerActive = true;
	public boolean objectsLocked = false;
	/**
	 * Multiplies horizontal speed: 4 units per frame normally, 8 after scaleSpeeds.
	 */
	public int speedScale = 1;
	/**
	 * Trigger objects set their flag only while this is 1.
	 */
	public int triggerState = 1;
	/**
	 * Index of the object last placed or touched, or -1; clearCurrentObject, setTriggerFlag and
	 * clearTarget act on it.
	 */
	public int currentObject = -1;
	public int objectCount = 0;
	/**
	 * Parallel arrays for up to MAX_OBJECTS objects; only entries below objectCount are live, and
	 * state 0 means hidden and not touchable.
	 */
	public int[] objType = new int[MAX_OBJECTS];
	public int[] objX = new int[MAX_OBJECTS];
	public int[] objY = new int[MAX_OBJECTS];
	public int[] objState = new int[MAX_OBJECTS];
	public int[] objFlag = new int[MAX_OBJECTS];
	public String[] talkLines = null;
	public int fpsIndex = 0;
	/**
	 * Counts down the first two frames of a newly opened script menu, during which touches cannot
	 * pick an item.
	 */
	private int menuDelay = 0;
	/**
	 * Save buffer shared by saveGame and loadGame: 220 ints of flags and variables, six progress
	 * ints, one length byte, then the recovery time text.
	 */
	public byte[] saveData = new byte[SAVE_SIZE];

	public StageScene(GActivity activity)
	{
		super(activity);
		this.activity = activity;
		signInPending = true;
		billing = new AppBilling(activity, activity, new KeyBuilder().buildKey());
	}

	// ---------------------------------------------------------------- GameView
	@Override
	public void onInit()
	{
		// current lets the static releaseGame reach this scene.
		current = this;
		// Aliases the GameView's renderer, engine and sound manager under the names the rest of
		// this class uses.
		screen = renderer;
		graphics = engine;
		soundPlayer = soundManager;
		soundPlayer.setActivity(activity);
		soundPlayer.initSound();
		messageWindow = new PaletteLayer(this);
		for (int i = 0; i < menus.length; i++)
		{
			menus[i] = new SelectionList(this, screen);
		}
		for (int i = 0; i < effects.length; i++)
		{
			effects[i] = new Effect();
		}
		for (int i = 0; i < animators.length; i++)
		{
			animators[i] = newAnimator(i);
		}
		for (int i = 0; i < SOUND_EFFECTS; i++)
		{
			soundPlayer.loadSound("se_" + i, i);
		}
		interpreter = new ScriptInterpreter(this);
		interpreter.setPalette(messageWindow.palette);
		images[12] = graphics.loadSprite("img_cursor");
		images[13] = graphics.loadSprite("img_button");
		map = new StageMap();
		StageMap.loadMapImages(graphics);
		timeRecord = new TimeRecord();
		debugMenu = new DebugMenu();
		String[] items = new String[debugMenu.debugItems.length];
		for (int i = 0; i < items.length; i++)
		{
			// A debug label is the item name plus its optional second column, so a one-entry item
			// shows just the name.
			items[i] = debugMenu.debugItems[i][0] + (debugMenu.debugItems[i].length > 1 ? debugMenu.debugItems[i][1] : "");
		}
		debugMenu.topMenu = buildList(items, items.length);
		debugMenu.stageMenu = buildList(debugMenu.stageNames, 6);
		pauseMenu = buildList(GameMessages.MENU_LABELS, GameMessages.MENU_LABELS.length);
		// Two empty rows that showVolumes fills with volume text before the setup menu opens.
		setupMenu = buildList(new String[] {"", ""}, 2);
		// The save is loaded before the title script starts, so the script sees the stored flags
		// and variables.
		loadGame();
		interpreter.loadScript("scr_title", "TITLE");
	}

	@Override
	public void onResume()
	{
		if (messageWindow != null)
		{
			messageWindow.refreshTextures();
		}
	}

	// 画面がなくなった（GameViewのループから）。アクティビティが止まっているなら、画面ができるまで休む
	@Override
	public void onPause()
	{
		saveGame();
		// Only a paused activity sets hidden; a lost surface alone just saves.
		if (paused)
		{
			hidden = true;
		}
	}

	@Override
	public void onUpdate()
	{
		// Input is read before the paused check, so tap edges and held-frame counts stay current
		// across a pause.
		prevButtonState = buttonState;
		buttonState = graphics.consumeKeyFlags();
		// Each counter counts consecutive frames the key is held and drops to 0 on release.
		confirmFrames = isConfirmHeld() ? confirmFrames + 1 : 0;
		upFrames = isUpHeld() ? upFrames + 1 : 0;
		downFrames = isDownHeld() ? downFrames + 1 : 0;
		leftFrames = isLeftHeld() ? leftFrames + 1 : 0;
		rightFrames = isRightHeld() ? rightFrames + 1 : 0;
		if (paused || webViewActive)
		{
			return;
		}
		if (!billingReady)
		{
			// Billing setup is stepped once per frame until runSetupStep reports it is done.
			billingReady = billing.runSetupStep();
		}
		if (enableDebug)
		{
			// デバッグメニューはタッチを受け、開いている間は下のゲームに渡さない（updateがdisableする）
			graphics.enable();
			debugMenu.update(this);
			if (backKeyFpsChange && isBackPressed())
			{
				// Each back press steps to the next rate and wraps after the last.
				fpsIndex = (fpsIndex + 1) % DEBUG_FPS.length;
				setTargetFps(DEBUG_FPS[fpsIndex]);
			}
		}
		if (resultPending)
		{
			resultPending = false;
			interpreter.resetAll();
			interpreter.loadScript("scr_title", "RESULT");
		}
		// While the pause or setup menu is open, and on the frame it opens or closes, nothing
		// below runs: no dialogs, scripts, stage or effects.
		if (updatePauseMenu())
		{
			return;
		}
		// Dialogs and menus are handled before the interpreter runs, so dialogResult and
		// variablesA[0] written this frame are seen by scripts in the same frame.
		updateDialog();
		updateMenu();
		interpreter.updateSlots();
		boolean tapped = graphics.isAnyTapped() || isConfirmTapped();
		messageWindow.track(tapped);
		interpreter.updateController(tapped);
		if (gameMessage && messageWindow.isReleased())
		{
			// ゲームが出したメッセージは読み終えたら閉じる
			gameMessage = false;
			closeText();
		}
		// The stage steps after track, so text shown or released this frame already holds or frees
		// the hero through messageWindow.ready.
		updateStage();
		for (int i = 0; i < effects.length; i++)
		{
			effects[i].update();
		}
		for (int i = 0; i < animators.length; i++)
		{
			if (animators[i].visible && animators[i].frames[0] != null)
			{
				animators[i].moveTowardTarget();
			}
		}
	}

	// ゲームスレッドからはUIスレッドでの処理を依頼し、UIスレッド（FrameRedrawer）ではそれを行う
	@Override
	public void onPostUpdate()
	{
		// Off the UI thread it only posts a FrameRedrawer; redrawPending keeps further posts from
		// being queued while it is set.
		if (Looper.myLooper() != Looper.getMainLooper())
		{
			if (systemUiPending && !redrawPending)
			{
				redrawPending = true;
				activity.uiHandler.post(new FrameRedrawer(this));
			}
			return;
		}
		// On the UI thread the immersive full-screen flags are applied once per hideSystemUi
		// request.
		if (systemUiPending)
		{
			systemUiPending = false;
			activity.getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}

	@Override
	public void onRender()
	{
		// Later calls draw over earlier ones: the stage first, then effects, sprites, the message
		// window, the dialog button, the menus, and the debug overlay last.
		screen.clearFrame();
		interpreter.readJumpTable();
		if (playing)
		{
			drawStage();
		}
		for (int i = 0; i < effects.length; i++)
		{
			effects[i].draw(screen);
		}
		for (int i = 0; i < animators.length; i++)
		{
			// A sprite draws only with its first frame loaded and a non-negative animStep.
			if (animators[i] != null && animators[i].visible && animators[i].frames != null && animators[i].frames[0] != null
					&& animators[i].animStep >= 0)
			{
				animators[i].render(screen, animators[i].frames[0]);
			}
		}
		interpreter.drawPictures(screen);
		messageWindow.drawAt(null);
		if (dialog != 0 && button.active)
		{
			button.draw(screen, images[13]);
			screen.setColorRgb(255, 255, 255);
			// The label is the first entry of the dialog's PURCHASE_LABELS row, centred on the
			// button.
			screen.drawText(GameMessages.PURCHASE_LABELS[dialog][0], button.getCenterX(), button.getCenterY(), 3);
		}
		interpreter.updateActors();
		pauseMenu.draw();
		setupMenu.draw();
		interpreter.readObjectSetup();
		interpreter.drawText();
		if (enableDebug)
		{
			debugMenu.draw(this);
		}
	}

	@Override
	public void onRelease()
	{
		saveGame();
		map.unloadStage(graphics);
	}

	// スプライトiはspr_dataのi番のデータとspr_sheetのi番の絵を使う
	private SpriteAnimator newAnimator(int i)
	{
		SpriteAnimator animator = new SpriteAnimator(graphics);
		animator.setSource("spr_data", i, "spr_sheet", i);
		animator.visible = false;
		return animator;
	}

	// 一覧のメニュー（デバッグメニュー、ポーズメニュー。項目ごとに値を2つ持てる）
	private SelectionList buildList(String[] items, int rows)
	{
		SelectionList list = new SelectionList(this, screen);
		list.reset(items.length, 2);
		list.setOrigin(330, 100);
		list.setVisibleGrid(rows, 1);
		list.setCellSize(300, 60);
		list.setCellGap(8, 8);
		list.threshold = 60;
		list.setMode(0);
		for (int i = 0; i < items.length; i++)
		{
			list.addItem(items[i]);
		}
		return list;
	}

	// ---------------------------------------------------------------- メニュー
	// 表示中のメニューを操作し、選ばれた項目をcounters[0]と表ジャンプ(命令5)のcursorに返してスクリプトを再開する
	private void updateMenu()
	{
		// activeObject holds the index of the open script menu, or -1 when none is open.
		int index = interpreter.activeObject;
		if (index < 0)
		{
			// While no menu is open the delay is reloaded to 2: a new menu scrolls on its first
			// two frames but can only be picked from the third.
			menuDelay = 2;
			return;
		}
		SelectionList menu = menus[index];
		menu.updateScroll(graphics);
		if (menuDelay > 0)
		{
			menuDelay--;
			return;
		}
		int picked = menu.findTouched(graphics);
		if (picked >= 0)
		{
			variablesA[0] = picked;
			interpreter.cursor = picked;
			menu.disable();
			// Clearing activeObject closes the menu from the next frame on, which also re-arms
			// menuDelay.
			interpreter.activeObject = -1;
		}
	}

	// ---------------------------------------------------------------- ポーズメニュー
	// プレイ中のBACKで開き、もう一度のBACKで閉じる。開いている間はプレイが止まる
	private boolean updatePauseMenu()
	{
		// backPressed is consumed on every call, so a back press when no run is in progress is
		// dropped.
		boolean back = activity.backPressed;
		activity.backPressed = false;
		if (!pauseMenu.running && !setupMenu.running)
		{
			// While backKeyFpsChange is set, back never opens the pause menu.
			if (back && playing && !backKeyFpsChange)
			{
				pauseMenu.enable();
				// Item 1, resume, is preselected.
				pauseMenu.setSelected(1);
				return true;
			}
			return false;
		}
		// The setup menu takes precedence; back from it reopens the pause menu, and back from the
		// pause menu resumes play.
		SelectionList menu = setupMenu.running ? setupMenu : pauseMenu;
		menu.updateScroll(graphics);
		if (back)
		{
			menu.disable();
			if (menu == setupMenu)
			{
				pauseMenu.enable();
			}
			return true;
		}
		int picked = menu.findTouched(graphics);
		if (menu == setupMenu && picked >= 0)
		{
			// 押すたびに音量を25ずつ下げ、0の次は100
			if (picked == 0)
			{
				// For example (75+100)%125 gives 50 and (0+100)%125 gives 100.
				soundPlayer.setMusicVolume((soundPlayer.musicVolume + 100) % 125);
			}
			else
			{
				soundPlayer.setEffectVolume((soundPlayer.effectVolume + 100) % 125);
			}
			showVolumes();
		}
		else if (picked == 0)
		{
			pauseMenu.disable();
			returnToTitle();
		}
		else if (picked == 1)
		{
			pauseMenu.disable();
		}
		else if (picked == 2)
		{
			pauseMenu.disable();
			showVolumes();
			setupMenu.enable();
		}
		return true;
	}

	private void showVolumes()
	{
		setupMenu.setItemText(0, "Music " + soundPlayer.musicVolume + "%");
		setupMenu.setItemText(1, "Effects " + soundPlayer.effectVolume + "%");
	}

	// プレイをやめてタイトルへ（チャレンジモードの残りライフは持ち越す）
	private void returnToTitle()
	{
		playing = false;
		// Only challenge mode carries lives over; the other modes start each run with 99.
		if (playMode == MODE_CHALLENGE)
		{
			savedLives = lives;
			saveGame();
		}
		interpreter.resetAll();
		releaseGame();
		interpreter.loadScript("scr_title", "TITLE");
	}

	// ---------------------------------------------------------------- SelectionListから
	public final void drawStatusPanel(int value, int x, int y, int h)
	{
		screen.setColorRgb(255, 255, 255);
		// Draws the value 150 pixels right of x and centred in a row of height h.
		screen.drawText(String.valueOf(value), x + 150, y + h / 2, 3);
	}

	public final void playStageMusic()
	{
		// Music starts only during a run and only when nothing is playing, so repeated calls do
		// not restart the track.
		if (playing && soundPlayer.currentSound == null)
		{
			soundPlayer.playBgm("bgm_stage");
		}
	}

	// 選んだイベントを既読にする（variablesA[15]のビット、命令59/60と同じ）
	public final void markEventSeen(int n)
	{
		// Java shifts an int by n mod 32; e.g. n=3 ORs 8 into variablesA[15].
		variablesA[15] |= 1 << n;
	}

	// ---------------------------------------------------------------- フラグ
	public final void setBitFlag(int n)
	{
		interpreter.setFlag(n);
		// The flag is saved at once, so it outlasts an immediate quit.
		saveGame();
	}

	public final void clearBitFlag(int n)
	{
		interpreter.clearFlag(n);
		saveGame();
	}

	// ---------------------------------------------------------------- スクリプト命令
	// フレームの計時をやり直す（他のスクリプトを止めた直後）
	public final boolean resetFrameTimer()
	{
		setTargetFps((int) graphics.frameRate);
		return true;
	}

	public final void stopSound()
	{
		soundPlayer.stopMusic();
	}

	public final boolean onEvent(int eventNo)
	{
		// Closes every script menu and clears the active one; eventNo is not used.
		for (int i = 0; i < menus.length; i++)
		{
			menus[i].disable();
		}
		interpreter.activeObject = -1;
		return true;
	}

	public final void resetState(int n)
	{
		for (int i = 0; i < variablesA.length; i++)
		{
			// Keeps variablesA[3] and [12]; bit flags are cleared only when n is nonzero.
			if (i != 3 && i != 12)
			{
				variablesA[i] = 0;
			}
		}
		if (n != 0)
		{
			for (int i = 0; i < bitFlags.length; i++)
			{
				bitFlags[i] = 0;
			}
		}
	}

	// システムUIを隠す（UIスレッドで、onPostUpdateから）
	public final void hideSystemUi()
	{
		systemUiPending = true;
	}

	// 「、」区切りのメッセージを会話ウィンドウの行に分ける
	public final void splitMessage(String message)
	{
		// The 、 separator is first turned into a comma, so either one splits a line; split drops
		// trailing empty lines.
		talkLines = TouchTextureManager.replaceAll(message, "\u3001", ",").split(",");
	}

	// 分けた行を会話ウィンドウに出す（押下待ち）
	public final void openTalkWindow()
	{
		if (talkLines != null)
		{
			// Shown through showMessage, so the window closes by itself once the player releases
			// the text.
			showMessage(join(talkLines));
		}
	}

	public final void closeTalkWindow()
	{
		messageWindow.endMessage();
		messageWindow.active = false;
		talkLines = null;
	}

	// ---------------------------------------------------------------- ダイアログと課金
	// 命令69: variablesB[2]で選んだもの（0-2:モード 3:お知らせ 4:ゲームサービス）を遊べるなら1を返し、
	//   そうでなければそのダイアログを出す（結果は命令76で受け取る）
	public final void handleCommand()
	{
		// dialogResult stays 0 unless the mode may be played now or the free practice is taken.
		dialogResult = 0;
		switch (variablesB[2])
		{
		case MODE_CHALLENGE:
			// Time-based recovery runs first, so lives restored by the clock count toward the
			// check below.
			if (recoverLives())
			{
				showMessage(join(GameMessages.MODE_DESCRIPTIONS[9]));
			}
			if (savedLives > 0)
			{
				dialogResult = 1;
			}
			else
			{
				// With no lives left, dialog 3 opens; its button buys product 1, which refills
				// lives to maxLife.
				openDialog(3);
			}
			break;
		case MODE_PRACTICE:
			if (practiceUnlocked)
			{
				dialogResult = 1;
			}
			else
			{
				// Dialog 1 offers the single free practice run; once freePlayUsed is set, dialog 4
				// offers the practice purchase instead.
				openDialog(freePlayUsed ? 4 : 1);
			}
			break;
		case MODE_CRAZY:
			// Crazy mode opens by purchase or by the challenge-cleared flag.
			if (crazyUnlocked || interpreter.isFlagSet(FLAG_CHALLENGE_CLEARED))
			{
				dialogResult = 1;
			}
			else
			{
				openDialog(5);
			}
			break;
		default:
			// Value 3 gives dialog 11, whose button calls scheduleWebLoad; any other value gives
			// dialog 12, which pressButton only closes.
			openDialog(variablesB[2] == 3 ? 11 : 12);
			break;
		}
	}

	// 命令70: 応答を待たずにダイアログを閉じる
	public final void skipResponse()
	{
		closeDialog();
		// Also drops a pending purchase wait, so updateDialog stops watching for a billing answer.
		activity.awaitingBilling = false;
		billingWait = false;
	}

	// 命令74: 購入状態の復元を尋ねる
	public final void beginRequest()
	{
		dialogResult = 0;
		// Dialog 10's button runs restorePurchases.
		openDialog(10);
	}

	// 命令76: ダイアログ、課金の応答、その結果のメッセージが済むまで繰り返し、結果をcounters[1]に返す
	public final void pollResponse()
	{
		if (dialog != 0 || billingWait || gameMessage)
		{
			// Moving the current slot's position back 2 repeats this command next frame, so the
			// script waits until the dialog, the purchase and its result message are all done.
			interpreter.slotPos[interpreter.currentSlot] -= 2;
			return;
		}
		variablesA[1] = dialogResult;
	}

	// GameMessagesのn番の説明を出し、ボタンがあれば（STAGE_HAS_JUMP）その名前のボタンを置く
	private void openDialog(int n)
	{
		dialog = n;
		// The lines end with a line break instead of a wait, and gameMessage is not set, so the
		// text stays up until closeDialog removes it.
		showText(join(GameMessages.MODE_DESCRIPTIONS[n], "%r"));
		button.init(200, 60, 380, 560);
		button.fadeIn();
		// Without a button, confirm, any tap or back just closes the dialog.
		button.active = GameMessages.STAGE_HAS_JUMP[n] == 1;
	}

	private void closeDialog()
	{
		dialog = 0;
		button.active = false;
		closeText();
	}

	// ボタンを押せば（タップか決定キー）その処理、ほかを押すかBACKで閉じる。課金は応答を待つ
	private void updateDialog()
	{
		// The dialog is already closed during a purchase, so only the activity's awaitingBilling
		// flag is watched; once it goes false, finishPurchase reports the result.
		if (billingWait)
		{
			if (!activity.awaitingBilling)
			{
				finishPurchase();
			}
			return;
		}
		if (dialog == 0)
		{
			return;
		}
		button.animate();
		// The button test comes first, so a tap on the button presses it instead of closing the
		// dialog.
		if (button.active && (button.updateCollision(graphics) || isConfirmTapped()))
		{
			pressButton(dialog);
		}
		else if (isBackPressed() || graphics.isAnyTapped() || (!button.active && isConfirmTapped()))
		{
			closeDialog();
		}
	}

	private void pressButton(int n)
	{
		// The dialog closes before acting, so a purchase's own message replaces the dialog text.
		closeDialog();
		// Dialogs without a case here, such as 12, only close.
		switch (n)
		{
		case 1:
			freePlayUsed = true;
			saveGame();
			dialogResult = 1;
			break;
		case 3:
			purchase(1);
			break;
		case 4:
			purchase(0);
			break;
		case 5:
			purchase(2);
			break;
		case 10:
			restorePurchases();
			break;
		case 11:
			activity.scheduleWebLoad();
			break;
		}
	}

	// 商品p（0:henri_1_eng 練習モード 1:henri_3_eng ライフ回復 2:henri_2_eng クレイジーモード）を買う
	private void purchase(int p)
	{
		purchase.reset();
		purchase.index = p;
		// Reset to -1 so a value left from an earlier purchase cannot match this one in
		// finishPurchase.
		billing.failedIndex = -1;
		billingWait = true;
		activity.awaitingBilling = true;
		// With no service, purchaseProduct is never called; billingWait stays true, so the next
		// updateDialog runs finishPurchase at once.
		if (billing.service == null || billing.purchaseProduct(p) || billing.status == 1)
		{
			// その場で答えが出た（持っていた、断られた、サービスがない）
			activity.awaitingBilling = false;
		}
	}

	private void finishPurchase()
	{
		billingWait = false;
		// The purchase counts only with response 0 and failedIndex equal to the product requested;
		// anything else shows NOTHING_CHANGED.
		if (billing.lastResponse == 0 && billing.failedIndex == purchase.index)
		{
			unlock(purchase.index);
			// The hint ends in a wait, so the message holds until released, and pollResponse keeps
			// waiting until then.
			showMessage(GameMessages.MODE_HINTS[purchase.index] + "%w");
		}
		else
		{
			showMessage(NOTHING_CHANGED);
		}
	}

	// 購入履歴から練習モードとクレイジーモードを戻す
	private void restorePurchases()
	{
		StringBuilder hints = new StringBuilder();
		purchase.reset();
		// purchaseProduct(4) serves as the query; each record's third field is compared with the
		// IDs of products 0 and 2 only, so a life refill is never restored.
		if (billing.service != null && billing.purchaseProduct(4))
		{
			for (int i = 0; i < billing.purchaseIndex; i++)
			{
				for (int p = 0; p < 3; p += 2)
				{
					if (billing.purchaseRecords[i][2].equals(billing.productDetails[p][0]))
					{
						unlock(p);
						hints.append(GameMessages.MODE_HINTS[p]).append("%r");
					}
				}
			}
		}
		// purchase.count is zero only when no record matched.
		showMessage(purchase.count == 0 ? NOTHING_CHANGED : hints + "%w");
	}

	private void unlock(int p)
	{
		purchase.count++;
		// Product 0 unlocks practice, 1 refills challenge lives to maxLife, and any other value
		// unlocks crazy; each unlock is saved at once.
		if (p == 0)
		{
			practiceUnlocked = true;
		}
		else if (p == 1)
		{
			savedLives = maxLife;
		}
		else
		{
			crazyUnlocked = true;
		}
		saveGame();
	}

	static final String NOTHING_CHANGED = "Nothing has changed.%w";
	static final long RECOVERY_MILLIS = 10 * 60 * 1000L;
	/**
	 * Locale.US keeps the stored digits ASCII whatever the device language.
	 */
	static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

	// チャレンジモードのライフは、保存した時刻（TimeRecord.savedTime）から10分ごとに1つ、最大まで戻る。
	//   読めない時刻は今からやり直す。最大まで戻ったらtrue
	public final boolean recoverLives()
	{
		if (savedLives >= maxLife)
		{
			// At full lives the clock is cleared, so the next loss starts a fresh ten minutes in
			// finishRun.
			TimeRecord.savedTime = "";
			return false;
		}
		long now = System.currentTimeMillis();
		for (int i = 0; i < 6; i++)
		{
			// The six date fields are zeroed first, so t[0] stays 0 when no time is read.
			timeRecord.timeFields[i] = 0;
		}
		timeRecord.loadTime();
		int[] t = timeRecord.timeFields;
		if (t[0] == 0)
		{
			TimeRecord.savedTime = TIME_FORMAT.format(new Date(now));
			saveGame();
			return false;
		}
		Calendar since = Calendar.getInstance();
		// Calendar months are zero-based, hence t[1] - 1.
		since.set(t[0], t[1] - 1, t[2], t[3], t[4], t[5]);
		since.set(Calendar.MILLISECOND, 0);
		// Example: 25 minutes after the stored time gives 2 lives; a time in the future counts as
		// 0.
		int recovered = (int) Math.max(0, (now - since.getTimeInMillis()) / RECOVERY_MILLIS);
		if (recovered == 0)
		{
			return false;
		}
		savedLives = Math.min(maxLife, savedLives + recovered);
		// The clock moves forward by whole intervals only, so leftover minutes carry over: 25
		// minutes with 2 recovered sets the new start 20 minutes after the old one.
		TimeRecord.savedTime = savedLives >= maxLife ? ""
				: TIME_FORMAT.format(new Date(since.getTimeInMillis() + recovered * RECOVERY_MILLIS));
		saveGame();
		return savedLives >= maxLife;
	}

	// ---------------------------------------------------------------- ゲームサービス
	// 命令116: チャレンジ・クレイジーモードのクリアタイム（ミリ秒）をリーダーボードnへ（サインイン済みのとき）
	public final void submitScore(int board)
	{
		// Practice runs and uncleared runs submit nothing.
		if (signInDone && cleared && playMode != MODE_PRACTICE && activity.gamesHelper != null)
		{
			// Frames become milliseconds at 30 frames per second: 900 frames submit 30000.
			activity.gamesHelper.submitScore(board, playFrames * 1000L / 30);
		}
	}

	// 命令117: 実績nを解除する（サインイン済みのとき）
	public final void unlockAchievement(int n)
	{
		if (signInDone && activity.gamesHelper != null)
		{
			activity.gamesHelper.unlockAchievement(n);
		}
	}

	// ---------------------------------------------------------------- ゲームの開始・終了
	// 命令79: variablesB[2]のモード（0:チャレンジ 1:練習 2:クレイジー）で一回のプレイを始める
	public final void setupGame()
	{
		playMode = variablesB[2];
		stageIndex = playMode == MODE_CRAZY ? 1 : 0;
		// Challenge uses the carried-over lives; practice and crazy get 99.
		lives = playMode == MODE_CHALLENGE ? savedLives : 99;
		timeRecord.reset();
		// Fields 6 to 9 hold the lap times of the first four stages, which initEgl prints.
		for (int i = 6; i < 10; i++)
		{
			timeRecord.timeFields[i] = 0;
		}
		playFrames = 0;
		cleared = false;
		ended = false;
		speedScale = 1;
		if (playMode == MODE_CHALLENGE)
		{
			// The placeholder gets maxLife - 1 - stars, the stars still needed for another life:
			// with maxLife 3 and 1 star it shows 1.
			showMessage(TouchTextureManager.replaceAll(join(GameMessages.MODE_DESCRIPTIONS[2]),
					"\u3010OKIKAE\u3011", String.valueOf(maxLife - 1 - stars)));
		}
	}

	// 命令81: プレイで使ったものを解放する
	public static void releaseGame()
	{
		// Static, so it works without a scene reference; it does nothing before onInit sets
		// current.
		if (current != null)
		{
			current.map.unloadStage(current.graphics);
			current.soundPlayer.stopMusic();
			current.objectCount = 0;
		}
	}

	// 命令82: プレイの終わり。結果（クリアタイム、ラップ、ステージ名）を表示する
	public final void initEgl()
	{
		playing = false;
		// Result text index: challenge 0, practice 2, crazy 4, plus 1 when not cleared; a failed
		// practice run uses 3.
		int index = playMode == MODE_CHALLENGE ? 0 : playMode == MODE_PRACTICE ? 2 : 4;
		if (!cleared)
		{
			index++;
		}
		String text = join(GameMessages.RESULT_MESSAGES[index]);
		text = TouchTextureManager.replaceAll(text, "\u3010CLEARTIME\u3011", formatTime(playFrames));
		String[] laps = {"1st", "2nd", "3rd", "4th"};
		for (int i = 0; i < laps.length; i++)
		{
			// Each lap placeholder gets a frame count from timeFields 6 to 9 in the same time
			// format.
			text = TouchTextureManager.replaceAll(text, "\u3010" + laps[i] + "CLEARTIME\u3011", formatTime(timeRecord.timeFields[6 + i]));
		}
		// The title shown is that of the stage in variablesB[1], the one the run ended on.
		text = TouchTextureManager.replaceAll(text, "\u3010STAGENAME\u3011", String.valueOf(map.stageTitles[stageIndex][variablesB[1]]));
		showMessage(text);
	}

	// 命令83: 結果を読み終えたらウィンドウを閉じて終わる（それまで繰り返す）
	public final boolean destroyEgl()
	{
		// ready stays true while the result is shown and until it is released, so returning false
		// keeps the command repeating.
		if (messageWindow.ready)
		{
			return false;
		}
		gameMessage = false;
		closeText();
		return true;
	}

	// 最後のステージをクリアしたか、ライフがなくなった: 結果のスクリプトへ
	//   （スクリプトの命令から呼ばれることがあるので、切り替えは次のフレームの頭で行う）
	private void finishRun(boolean clear)
	{
		playing = false;
		cleared = clear;
		// variablesB[4] tells the result script whether the run was cleared.
		variablesB[4] = clear ? 1 : 0;
		resultPending = true;
		if (playMode == MODE_CHALLENGE)
		{
			// Lives are clamped at 0 before being carried over.
			savedLives = Math.max(lives, 0);
			// A loss below the maximum starts the recovery clock only when none is running, so an
			// earlier start time is kept.
			if (savedLives < maxLife && TimeRecord.savedTime.equals(""))
			{
				TimeRecord.savedTime = TIME_FORMAT.format(new Date());
			}
			saveGame();
		}
		if (clear && playMode == MODE_CHALLENGE)
		{
			setBitFlag(FLAG_CHALLENGE_CLEARED);
		}
	}

	// アクティビティの終わり: 保存してゲームのスレッドを終える
	public final void release()
	{
		saveGame();
		joinOnDestroy = true;
		surfaceDestroyed(getHolder());
	}

	public static void emptyHookH()
	{
	}

	public static void traceDebug()
	{
		if (enableDebug)
		{
			Log.d("henri", "debug menu");
		}
	}

	public static void traceLoad()
	{
		if (enableDebug)
		{
			Log.d("henri", "stage image reloaded");
		}
	}

	// ---------------------------------------------------------------- デバッグメニューから
	public final void beginWait()
	{
		// Back to 30 fps, the rate at DEBUG_FPS[0].
		setTargetFps(30);
		fpsIndex = 0;
	}

	public final void setFrameCount(int n)
	{
		// Sets both the current and the carried-over lives.
		lives = n;
		savedLives = n;
		saveGame();
	}

	public final void refreshReward()
	{
		stars = 0;
		// Clears stars and raises maxLife to 99, saved at once.
		maxLife = 99;
		saveGame();
	}

	// タイトルからでも、選んでいるモードでそのステージを始める
	public final void warpToStage(int i)
	{
		if (i < 0 || i >= stageCounts[stageIndex])
		{
			return;
		}
		interpreter.resetAll();
		messageWindow.endMessage();
		messageWindow.active = false;
		// When no run is in progress, one is set up in variablesB[2]'s mode before the stage
		// starts.
		if (!playing)
		{
			setupGame();
		}
		startLevel(i);
	}

	// ---------------------------------------------------------------- ステージ
	// 命令96: ステージ表をスクリプトから読む: モード、ステージ数、各ステージのスクリプト名と表の項目、チップ画像の表
	public final void resetFromTable(int eventNo)
	{
		// Each value is cast to short, so a raw 0xFFFF reads as -1; count may not exceed the 47
		// names that textTable holds per table.
		int mode = (short) interpreter.readUnsigned(2);
		int count = (short) interpreter.readUnsigned(2);
		for (int i = 0; i < count; i++)
		{
			textTable[mode][i] = interpreter.readString();
			map.readStageEntry(i, interpreter, mode);
		}
		stageCounts[mode] = count;
		map.readStageEvents(interpreter);
	}

	// 命令50: ステージnの地図と絵を読み込む
	public final void loadSection(int n)
	{
		if (n < 0 || n >= stageCounts[stageIndex])
		{
			return;
		}
		// Stores the stage in variablesB[1] and empties the object list, so the stage script
		// places its objects again after every load.
		variablesB[1] = n;
		map.loadStage(graphics, n, stageIndex);
		map.loadImage(graphics, n, stageIndex);
		objectCount = 0;
		currentObject = -1;
	}

	// 命令55: ステージnを始める（地図、ステージのスクリプト、タイトル表示）
	public final boolean startLevel(int n)
	{
		if (n < 0 || n >= stageCounts[stageIndex])
		{
			return false;
		}
		loadSection(n);
		heroX = 0;
		heroY = 0;
		velocityY = 0;
		onGround = false;
		playerActive = true;
		objectsLocked = false;
		triggerState = 1;
		playing = true;
		// lapStart marks the frame count at stage start; loseLife restores the old value so a
		// retry keeps the same lap running.
		lapStart = playFrames;
		// The title shows for 60 frames, two seconds at the 30 fps the timers assume.
		titleTimer = 60;
		camera.setPosition(0, 0);
		// Loads the stage's script name from textTable at the SET_DANGEON label.
		interpreter.loadScript(textTable[stageIndex][n], "SET_DANGEON");
		return true;
	}

	// 命令93: ステージnへ進む（今のステージのラップを記録する）。表の先ならクリア
	public final void updateStage(int n)
	{
		if (playMode != MODE_PRACTICE && variablesB[1] < 4)
		{
			// Only the first four stages keep lap times, and practice keeps none: leaving stage 2
			// at frame 1500 after starting it at 900 stores 600 in timeFields[8].
			timeRecord.timeFields[6 + variablesB[1]] = playFrames - lapStart;
		}
		timeRecord.clearCount++;
		// Moving past the last stage ends the run as cleared.
		if (n >= stageCounts[stageIndex])
		{
			finishRun(true);
			return;
		}
		startLevel(n);
	}

	// 命令105: n先のステージへワープする
	public final void shiftWarp(int n)
	{
		updateStage(variablesB[1] + n);
	}

	// 命令112: ステージの絵を替える
	public final void setMapImage(int stage, int mode)
	{
		map.loadImage(graphics, stage, mode);
	}

	// ---------------------------------------------------------------- オブジェクト
	// 命令67: オブジェクトを置く（置いたものが現在のオブジェクトになる）
	public final void addObject(int type, int x, int y)
	{
		// Beyond MAX_OBJECTS the object is dropped and currentObject keeps its earlier value.
		if (objectCount >= MAX_OBJECTS)
		{
			return;
		}
		objType[objectCount] = type;
		objX[objectCount] = x;
		objY[objectCount] = y;
		objState[objectCount] = 0;
		objFlag[objectCount] = 0;
		currentObject = objectCount;
		objectCount++;
	}

	// 命令52: ヘンリをスタート位置に置く
	public final void spawnObject(int eventNo)
	{
		for (int i = 0; i < objectCount; i++)
		{
			// With several start objects the last one wins; with none the hero stays where it is.
			if (objType[i] == OBJ_START)
			{
				heroX = objX[i];
				heroY = objY[i];
			}
		}
		velocityY = 0;
		playerActive = true;
	}

	// 命令64: 置いたオブジェクトを出す
	public final void spawnObjects()
	{
		for (int i = 0; i < objectCount; i++)
		{
			// Every object except switches is shown, start objects included; switches keep their
			// state.
			objState[i] = objType[i] == OBJ_SWITCH ? objState[i] : 1;
		}
	}

	// 命令86/94: まだ出ていないオブジェクトを出す
	public final void activateLinks()
	{
		for (int i = 0; i < objectCount; i++)
		{
			// Unlike spawnObjects, this leaves start objects and switches as they are.
			if (objState[i] == 0 && objType[i] != OBJ_START && objType[i] != OBJ_SWITCH)
			{
				objState[i] = 1;
			}
		}
	}

	// 命令87: ヘンリが最後に触れたオブジェクトを消す
	public final void clearCurrentObject()
	{
		if (currentObject >= 0)
		{
			objState[currentObject] = 0;
		}
	}

	// 命令88/89: トリガーを有効・無効にする
	public final void setTriggerState(int state)
	{
		triggerState = state;
	}

	// 命令91/92: ヘンリを操作できる・できない
	public final void setPlayerState(int state)
	{
		playerActive = state == 1;
	}

	// 命令97: ライフを1にする
	public final void markLowHealth()
	{
		lives = 1;
	}

	// 命令98: 速さを倍にする（クレイジー）
	public final void scaleSpeeds()
	{
		speedScale = 2;
	}

	// 命令99: 敵をすべて倒したことにする
	public final void setAllDefeated()
	{
		for (int i = 0; i < objectCount; i++)
		{
			if (objType[i] == OBJ_ENEMY)
			{
				objState[i] = 0;
			}
		}
	}

	// 命令84: ヘンリが着地していて
	public final boolean checkRowReset()
	{
		return onGround;
	}

	// 敵が残っていない（命令84はそうなるまで繰り返す）
	public final boolean checkAllDefeated()
	{
		for (int i = 0; i < objectCount; i++)
		{
			if (objType[i] == OBJ_ENEMY && objState[i] != 0)
			{
				return false;
			}
		}
		// An empty stage counts as all defeated.
		return true;
	}

	// 命令101: 現在のオブジェクト（トリガー）に触れたとき立てるフラグ
	public final void setTriggerFlag(int n)
	{
		if (currentObject >= 0)
		{
			objFlag[currentObject] = n;
		}
	}

	// 命令102: スイッチを出す・消す
	public final void setSwitchState(int state)
	{
		for (int i = 0; i < objectCount; i++)
		{
			if (objType[i] == OBJ_SWITCH)
			{
				objState[i] = state;
			}
		}
	}

	// 命令107: id番のオブジェクトを出す・消す
	public final void setStateById(int id, int state)
	{
		// Ids follow the order of addObject calls; out-of-range ids are ignored.
		if (id >= 0 && id < objectCount)
		{
			objState[id] = state;
		}
	}

	// 命令109: 現在のオブジェクトをなくす
	public final void clearTarget()
	{
		currentObject = -1;
	}

	// 命令110/111: オブジェクトに触れても何も起きない・起きる
	public final void lockObject()
	{
		objectsLocked = true;
	}

	public final void unlockObject()
	{
		objectsLocked = false;
	}

	// ---------------------------------------------------------------- プレイ
	// ヘンリを動かし（左右キーか、ヘンリの左右を押す）、落とし、決定キーかタップで跳ばせる
	private void updateStage()
	{
		if (!playing)
		{
			return;
		}
		// The title countdown runs even while the hero is frozen.
		if (titleTimer > 0)
		{
			titleTimer--;
		}
		// The hero and the play timer freeze while controls are off, a script menu is open, or
		// text waits for release.
		if (!playerActive || interpreter.activeObject >= 0 || messageWindow.ready)
		{
			return;
		}
		playFrames++;
		int oldX = heroX;
		int oldY = heroY;
		// Touch x is halved into map units and shifted by the camera, matching drawStage's
		// doubling: screen x 300 with cameraX 50 lands on map x 200.
		int touchX = graphics.curX[graphics.activeIndex] / 2 + cameraX;
		boolean touching = graphics.isAnyDown();
		int dx = 0;
		// Right is tested after left, so holding both moves right; a touch within the hero's
		// 20-unit width moves neither way.
		if (isLeftHeld() || (touching && touchX < heroX))
		{
			dx = -4 * speedScale;
		}
		if (isRightHeld() || (touching && touchX >= heroX + 20))
		{
			dx = 4 * speedScale;
		}
		// The hero is 20 wide, so x is clamped to 0 through mapWidth*20-20.
		heroX = Math.max(0, Math.min(map.mapWidth * 20 - 20, heroX + dx));
		// Horizontal motion is resolved first from the old position, and the vertical pass then
		// starts from the resolved x.
		map.moveAndCollide(heroX, heroY, 20, 20, oldX, oldY, false, true);
		heroX = map.posX;
		if (onGround && (isConfirmTapped() || graphics.isAnyTapped()))
		{
			// A jump can only start on the ground.
			velocityY = -JUMP_SPEED;
		}
		// Gravity adds 2 per frame up to a fall speed of 12: a jump moves up 14, 12, ..., 2,
		// rising 56 units over 7 frames.
		velocityY = Math.min(velocityY + 2, 12);
		heroY += velocityY;
		map.moveAndCollide(heroX, heroY, 20, 20, heroX, oldY, false, false);
		heroY = map.posY;
		// onGround needs a vertical hit with dirY below 0, while any vertical hit stops the fall
		// or the rise.
		onGround = map.hitY && map.dirY < 0;
		if (map.hitY)
		{
			velocityY = 0;
		}
		// Dropping below the bottom row of the map costs a life.
		if (heroY >= map.mapHeight * 20)
		{
			loseLife();
			return;
		}
		// 画面はヘンリを追って滑らかに動く
		camera.moveTo(Math.max(0, Math.min(map.mapWidth * 20 - screen.designWidth / 2, heroX - screen.designWidth / 4)), 0, 0, false);
		camera.step();
		cameraX = (int) camera.posX;
		touchObjects();
	}

	private void touchObjects()
	{
		for (int i = 0; i < objectCount; i++)
		{
			// Hidden objects, and every object while locked, are skipped; a touch is two 20-unit
			// squares overlapping on both axes.
			if (objState[i] == 0 || objectsLocked
					|| Math.abs(objX[i] - heroX) >= 20 || Math.abs(objY[i] - heroY) >= 20)
			{
				continue;
			}
			// currentObject is set before the effect, so commands run later act on the object
			// touched.
			currentObject = i;
			switch (objType[i])
			{
			case OBJ_GOAL:
				// After the goal, objectCount is 0 from the new stage's load, so checking stops
				// here.
				interpreter.resetAll();
				updateStage(variablesB[1] + 1);
				return;
			case OBJ_STAR:
				objState[i] = 0;
				addStar();
				break;
			case OBJ_ENEMY:
				// 上から踏めば倒せる
				if (velocityY > 0 && heroY < objY[i])
				{
					objState[i] = 0;
					velocityY = -JUMP_SPEED / 2;
					break;
				}
				// Any other contact with an enemy costs a life and ends this frame's checks, as
				// the stage has restarted.
				loseLife();
				return;
			case OBJ_SWITCH:
				objState[i] = 0;
				activateLinks();
				break;
			case OBJ_TRIGGER:
				// A trigger sets its flag on every frame of contact while triggers are on and its
				// flag number is above 0.
				if (triggerState == 1 && objFlag[i] > 0)
				{
					setBitFlag(objFlag[i]);
				}
				break;
			}
		}
	}

	// 星を集めるとチャレンジモードの最大ライフが増える（必要数は最大ライフ-1）
	private void addStar()
	{
		stars++;
		// Only challenge mode turns stars into more lives: with maxLife 3 the second star raises
		// it to 4, and the count restarts toward 3.
		if (playMode == MODE_CHALLENGE && stars >= maxLife - 1)
		{
			stars = 0;
			int old = maxLife;
			maxLife++;
			showMessage(TouchTextureManager.replaceAll(TouchTextureManager.replaceAll(join(GameMessages.MODE_DESCRIPTIONS[8]),
					"\u3010OKIKAE2\u3011", String.valueOf(old)), "\u3010OKIKAE\u3011", String.valueOf(maxLife)));
		}
		// Saved on every star, in every mode.
		saveGame();
	}

	// ライフを一つ失ってステージをやり直す。なくなればゲームオーバー
	public final void loseLife()
	{
		lives--;
		// At 0 or below the run ends as failed; otherwise scripts reset and the same stage
		// restarts.
		if (lives <= 0)
		{
			finishRun(false);
			return;
		}
		int start = lapStart;
		interpreter.resetAll();
		startLevel(variablesB[1]);
		// startLevel resets lapStart, so the old value is put back and the lap keeps counting from
		// the first attempt.
		lapStart = start;
	}

	public static final int FLAG_CHALLENGE_CLEARED = 600;
	static final int JUMP_SPEED = 16;

	// 行を%rでつなぎ、最後に押下待ちを置く
	static String join(String[] lines)
	{
		return join(lines, "%w");
	}

	static String join(String[] lines, String end)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lines.length; i++)
		{
			// Empty lines become a space so they still take a row: {"A", "", "B"} gives A%r %rB%w.
			sb.append(lines[i].equals("") ? " " : lines[i]).append(i < lines.length - 1 ? "%r" : end);
		}
		return sb.toString();
	}

	public final void showMessage(String text)
	{
		showText(text);
		// gameMessage makes onUpdate close the text once released, and keeps pollResponse waiting
		// until then.
		gameMessage = true;
	}

	// ゲームのテキストは全行が入る高さのウィンドウに出す（閉じたら元の3行に戻す）
	private void showText(String text)
	{
		// Limit -1 keeps trailing empty pieces, so text ending in %r counts one more line.
		int lines = text.split("%r", -1).length;
		messageWindow.endMessage();
		messageWindow.setLineCount(Math.max(3, lines));
		// The window's top moves up so all lines fit above y 600, but never lower than 253: with
		// lineHeight 26, 14 lines put it at 236.
		messageWindow.setOrigin(messageWindow.originX, Math.min(253, 600 - lines * messageWindow.lineHeight), messageWindow.centerX);
		messageWindow.setMessage("", text);
	}

	private void closeText()
	{
		messageWindow.endMessage();
		messageWindow.active = false;
		messageWindow.setLineCount(3);
		messageWindow.setOrigin(messageWindow.originX, 253, messageWindow.centerX);
	}

	static String formatTime(int frames)
	{
		// Frames become hundredths at 30 fps: 1234 frames give 4113 hundredths, shown as 00:41.13;
		// minutes are not capped.
		int centi = frames * 100 / 30;
		return TouchTextureManager.padTwoDigits(centi / 6000) + ":" + TouchTextureManager.padTwoDigits(centi / 100 % 60)
				+ "." + TouchTextureManager.padTwoDigits(centi % 100);
	}

	// 地図（2層）、オブジェクト、ヘンリ、ステージ名、ライフ、タイムを描く
	private void drawStage()
	{
		// The world is drawn at twice map scale, so the origin shifts by twice the camera x.
		screen.moveOrigin(-cameraX * 2, 0);
		map.drawMap(screen, 0);
		map.drawMap(screen, 1);
		for (int i = 0; i < objectCount; i++)
		{
			if (objState[i] != 0)
			{
				// Objects are boxes tinted by type: type 3, the enemy, is 180, 135, 128.
				screen.setColorRgb(objType[i] * 60, 255 - objType[i] * 40, 128);
				screen.fillRect(objX[i] * 2, objY[i] * 2, 40, 40);
			}
		}
		screen.setColorRgb(255, 255, 0);
		screen.fillRect(heroX * 2, heroY * 2, 40, 40);
		// The origin is reset so the HUD is drawn in screen space.
		screen.moveOrigin(0, 0);
		screen.setColorRgb(255, 255, 255);
		if (titleTimer > 0)
		{
			screen.drawText(map.stageTitles[stageIndex][variablesB[1]], screen.designWidth / 2, 100, 3);
		}
		screen.drawText("\u3010\u30cf\u3011\u00d7" + lives, 20, 20, 0);
		// Practice runs show no timer.
		if (playMode != MODE_PRACTICE)
		{
			screen.drawText(formatTime(playFrames), screen.designWidth - 20, 20, 4);
		}
	}

	// ---------------------------------------------------------------- セーブデータ
	// フラグ、変数、最大ライフ、持ち越しライフ、星、解放したモード、無料の練習、ライフ回復の基準時刻
	public final void saveGame()
	{
		// Does nothing before onInit has created the engine and interpreter.
		if (graphics == null || interpreter == null)
		{
			return;
		}
		int pos = 0;
		for (int i = 0; i < bitFlags.length; i++)
		{
			// pos advances by what writeInt returns; loadGame reads 4 bytes per int.
			pos += TouchTextureManager.writeInt(bitFlags[i], saveData, pos);
		}
		for (int i = 0; i < variablesA.length; i++)
		{
			pos += TouchTextureManager.writeInt(variablesA[i], saveData, pos);
		}
		for (int i = 0; i < variablesB.length; i++)
		{
			pos += TouchTextureManager.writeInt(variablesB[i], saveData, pos);
		}
		int[] progress = {maxLife, savedLives, stars, practiceUnlocked ? 1 : 0, crazyUnlocked ? 1 : 0, freePlayUsed ? 1 : 0};
		for (int i = 0; i < progress.length; i++)
		{
			pos += TouchTextureManager.writeInt(progress[i], saveData, pos);
		}
		byte[] time = TimeRecord.savedTime.getBytes();
		// After 880 bytes of flags and variables and 24 of progress, the length sits at byte 904
		// and the text in the default charset starts at 905.
		saveData[pos++] = (byte) time.length;
		System.arraycopy(time, 0, saveData, pos, time.length);
		graphics.saveFile("henri", saveData);
	}

	// 初めての起動（空のセーブ）なら初期値のまま
	public final void loadGame()
	{
		graphics.loadFile("henri", saveData);
		int pos = (bitFlags.length + variablesA.length + variablesB.length) * 4;
		// pos points at the stored maxLife; zero there marks an empty save, so every field keeps
		// its default.
		if (TouchTextureManager.readUnsigned(saveData, pos, 4) == 0)
		{
			return;
		}
		for (int i = 0; i < bitFlags.length; i++)
		{
			bitFlags[i] = TouchTextureManager.readUnsigned(saveData, i * 4, 4);
		}
		for (int i = 0; i < variablesA.length; i++)
		{
			variablesA[i] = TouchTextureManager.readUnsigned(saveData, (bitFlags.length + i) * 4, 4);
		}
		for (int i = 0; i < variablesB.length; i++)
		{
			variablesB[i] = TouchTextureManager.readUnsigned(saveData, (bitFlags.length + variablesA.length + i) * 4, 4);
		}
		maxLife = TouchTextureManager.readUnsigned(saveData, pos, 4);
		savedLives = TouchTextureManager.readUnsigned(saveData, pos + 4, 4);
		stars = TouchTextureManager.readUnsigned(saveData, pos + 8, 4);
		practiceUnlocked = TouchTextureManager.readUnsigned(saveData, pos + 12, 4) == 1;
		crazyUnlocked = TouchTextureManager.readUnsigned(saveData, pos + 16, 4) == 1;
		freePlayUsed = TouchTextureManager.readUnsigned(saveData, pos + 20, 4) == 1;
		// Reads the text back from pos+25, using the length byte at pos+24, matching saveGame's
		// layout.
		TimeRecord.savedTime = new String(saveData, pos + 25, saveData[pos + 24]);
	}
}
