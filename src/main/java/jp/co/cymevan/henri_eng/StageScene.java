package jp.co.cymevan.henri_eng;

import android.os.Looper;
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

	public GActivity activity;
	public GlCanvas screen;
	public TouchTextureManager graphics;
	public SoundManager soundPlayer;
	public PaletteLayer config;
	public int[] counters = new int[100];		// スクリプト変数（[0]=メニューの選択結果, [12]=実行中スロット数）
	public int[] counters2 = new int[100];		// スクリプト変数（[1]=現在のステージ）
	public int[] bitFlags = new int[20];		// 640フラグ
	public SelectionList[] actors = new SelectionList[8];
	public SpriteAnimator[] actors2 = new SpriteAnimator[8];
	public Effect[] effects = new Effect[8];
	public ScriptInterpreter dataController;
	public TextureTile[] images = new TextureTile[16];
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
	public int lapStart = 0;
	public int titleTimer = 0;
	public int heroX, heroY, velocityY;
	public boolean onGround = false;
	public boolean playerActive = true;
	public boolean objectsLocked = false;
	public int speedScale = 1;
	public int triggerState = 1;
	public int currentObject = -1;
	public int objectCount = 0;
	public int[] objType = new int[MAX_OBJECTS];
	public int[] objX = new int[MAX_OBJECTS];
	public int[] objY = new int[MAX_OBJECTS];
	public int[] objState = new int[MAX_OBJECTS];
	public int[] objFlag = new int[MAX_OBJECTS];
	public String[] talkLines = null;
	public int fpsIndex = 0;
	private int menuDelay = 0;
	public byte[] saveData = new byte[SAVE_SIZE];

	public StageScene(GActivity activity)
	{
		super(activity);
		this.activity = activity;
		billing = new AppBilling(activity, activity, new KeyBuilder().buildKey());
	}

	// ---------------------------------------------------------------- GameView
	@Override
	public void onInit()
	{
		screen = renderer;
		graphics = engine;
		soundPlayer = soundManager;
		soundPlayer.setActivity(activity);
		soundPlayer.initSound();
		config = new PaletteLayer(this);
		for (int i = 0; i < actors.length; i++)
		{
			actors[i] = new SelectionList(this, screen);
		}
		for (int i = 0; i < effects.length; i++)
		{
			effects[i] = new Effect();
		}
		for (int i = 0; i < actors2.length; i++)
		{
			actors2[i] = newAnimator(i);
		}
		for (int i = 0; i < SOUND_EFFECTS; i++)
		{
			soundPlayer.loadSound("se_" + i, i);
		}
		dataController = new ScriptInterpreter(this);
		dataController.setPalette(config.palette);
		images[12] = graphics.loadSprite("img_cursor");
		map = new StageMap();
		StageMap.loadMapImages(graphics);
		timeRecord = new TimeRecord();
		debugMenu = new DebugMenu();
		loadGame();
		dataController.loadScript("scr_title", "TITLE");
	}

	@Override
	public void onResume()
	{
		if (config != null)
		{
			config.refreshTextures();
		}
	}

	@Override
	public void onPause()
	{
		saveGame();
	}

	@Override
	public void onUpdate()
	{
		prevButtonState = buttonState;
		buttonState = graphics.consumeKeyFlags();
		buttonAFrames = isButtonAHeld() ? buttonAFrames + 1 : 0;
		buttonBFrames = isButtonBHeld() ? buttonBFrames + 1 : 0;
		buttonCFrames = isButtonCHeld() ? buttonCFrames + 1 : 0;
		buttonDFrames = isButtonDHeld() ? buttonDFrames + 1 : 0;
		buttonEFrames = isButtonEHeld() ? buttonEFrames + 1 : 0;
		if (paused || webViewActive)
		{
			return;
		}
		if (!billingReady)
		{
			billingReady = billing.runSetupStep();
		}
		if (enableDebug)
		{
			debugMenu.update(this);
			if (debugMenu.state == 0)
			{
				graphics.enable();
			}
		}
		updateMenu();
		dataController.updateSlots();
		boolean tapped = graphics.isAnyTapped() || isButtonATapped();
		config.track(tapped);
		dataController.updateController(tapped);
		updateStage();
		for (int i = 0; i < effects.length; i++)
		{
			effects[i].update();
		}
		for (int i = 0; i < actors2.length; i++)
		{
			// 未作成か、命令521で初期化されたものは作り直す（命令518で読み込まれる）
			if (actors2[i].data == null)
			{
				actors2[i] = newAnimator(i);
			}
			else if (actors2[i].visible && actors2[i].frames[0] != null)
			{
				actors2[i].moveTowardTarget();
			}
		}
	}

	// ゲームスレッドからはUIスレッドでの処理を依頼し、UIスレッド（FrameRedrawer）ではそれを行う
	@Override
	public void onPostUpdate()
	{
		if (Looper.myLooper() != Looper.getMainLooper())
		{
			if (systemUiPending && !redrawPending)
			{
				redrawPending = true;
				activity.uiHandler.post(new FrameRedrawer(this));
			}
			return;
		}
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
		screen.clearFrame();
		dataController.readJumpTable();
		if (playing)
		{
			map.drawMap(screen, 0);
			map.drawMap(screen, 1);
			drawObjects();
		}
		for (int i = 0; i < effects.length; i++)
		{
			effects[i].draw(screen);
		}
		for (int i = 0; i < actors2.length; i++)
		{
			if (actors2[i] != null && actors2[i].visible && actors2[i].frames != null && actors2[i].frames[0] != null
					&& actors2[i].animStep >= 0)
			{
				actors2[i].render(screen, actors2[i].frames[0]);
			}
		}
		dataController.drawPictures(screen);
		config.drawAt(null);
		dataController.updateActors();
		dataController.readObjectSetup();
		dataController.drawText();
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

	// ---------------------------------------------------------------- メニュー
	// 表示中のメニューを操作し、選ばれた項目をcounters[0]と表ジャンプ(命令5)のcursorに返してスクリプトを再開する
	private void updateMenu()
	{
		int index = dataController.activeObject;
		if (index < 0)
		{
			menuDelay = 2;
			return;
		}
		SelectionList menu = actors[index];
		menu.updateScroll(graphics);
		if (menuDelay > 0)
		{
			menuDelay--;
			return;
		}
		int picked = menu.findTouched(graphics);
		if (picked >= 0)
		{
			counters[0] = picked;
			dataController.cursor = picked;
			menu.disable();
			dataController.activeObject = -1;
		}
	}

	// ---------------------------------------------------------------- SelectionListから
	public final void drawStatusPanel(int value, int x, int y, int h)
	{
		screen.setColorRgb(255, 255, 255);
		screen.drawText(String.valueOf(value), x + 150, y + h / 2, 3);
	}

	public final void playStageMusic()
	{
		if (playing && soundPlayer.currentSound == null)
		{
			soundPlayer.playBgm("bgm_stage");
		}
	}

	// 選んだイベントを既読にする（counters[15]のビット、命令59/60と同じ）
	public final void markEventSeen(int n)
	{
		counters[15] |= 1 << n;
	}

	// ---------------------------------------------------------------- フラグ
	public final void setBitFlag(int n)
	{
		dataController.setFlag(n);
		saveGame();
	}

	public final void clearBitFlag(int n)
	{
		dataController.clearFlag(n);
		saveGame();
	}

	// ---------------------------------------------------------------- スクリプト命令
	// フレームの計時をやり直す（他のスクリプトを止めた直後）
	public final boolean resetFrameTimer()
	{
		setTargetFps((int) graphics.density);
		return true;
	}

	public final void stopSound()
	{
		soundPlayer.stopMusic();
	}

	public final boolean onEvent(int eventNo)
	{
		for (int i = 0; i < actors.length; i++)
		{
			actors[i].disable();
		}
		dataController.activeObject = -1;
		return true;
	}

	public final void resetState(int n)
	{
		for (int i = 0; i < counters.length; i++)
		{
			if (i != 3 && i != 12)
			{
				counters[i] = 0;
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
		talkLines = TouchTextureManager.replaceAll(message, "\u3001", ",").split(",");
	}

	// 分けた行を会話ウィンドウに出す（押下待ち）
	public final void openTalkWindow()
	{
		if (talkLines != null)
		{
			showMessage(join(talkLines));
		}
	}

	public final void closeTalkWindow()
	{
		config.endMessage();
		config.active = false;
		talkLines = null;
	}

	// ---------------------------------------------------------------- 課金・ゲームサービス
	public final void handleCommand()
	{
		billing.purchaseProduct(counters[0]);
		activity.awaitingBilling = billing.lastResponse == 0 && !billing.initialized;
	}

	public final void skipResponse()
	{
		activity.awaitingBilling = false;
	}

	public final void beginRequest()
	{
		billing.purchaseProduct(4);
	}

	public final void pollResponse()
	{
		if (activity.awaitingBilling)
		{
			dataController.slotPos[dataController.currentSlot] -= 2;
			return;
		}
		counters[1] = billing.lastResponse;
	}

	public final void submitScore(int board)
	{
		if (signInDone && activity.gamesHelper != null && playMode != MODE_PRACTICE)
		{
			activity.gamesHelper.submitScore(board, playFrames * 1000L / 30);
		}
	}

	public final void unlockAchievement2(int n)
	{
		if (signInDone && activity.gamesHelper != null)
		{
			activity.gamesHelper.unlockAchievement(n);
		}
	}

	// ---------------------------------------------------------------- ゲームの開始・終了
	public final void setupGame()
	{
		timeRecord.reset();
		playFrames = 0;
		stars = 0;
	}

	public static void releaseGame()
	{
	}

	public final void initEgl()
	{
		playing = false;
	}

	public final boolean destroyEgl()
	{
		return !playing && !config.ready;
	}

	public final void release()
	{
		saveGame();
		requestQuitSoft();
	}

	private void requestQuitSoft()
	{
		paused = true;
	}

	public static void emptyHookH()
	{
	}

	public static void traceDebug()
	{
	}

	public static void traceLoad()
	{
	}

	// ---------------------------------------------------------------- デバッグメニューから
	public final void beginWait()
	{
		setTargetFps(30);
		fpsIndex = 0;
	}

	public final void setFrameCount(int n)
	{
		lives = n;
	}

	public final void refreshReward()
	{
		stars = 99;
		maxLife = 99;
		saveGame();
	}

	public final void warpToStage(int i)
	{
		loadSection(i);
	}

	// ---------------------------------------------------------------- ステージ
	// ステージ表をスクリプトから読む: モード、ステージ数、各ステージ（スクリプト名と表の項目）、画像表
	public final void resetFromTable(int eventNo)
	{
		int mode = (short) dataController.readUnsigned(2);
		int count = (short) dataController.readUnsigned(2);
		for (int i = 0; i < count; i++)
		{
			textTable[mode][i] = dataController.readString();
			map.readStageEntry(i, dataController, mode);
		}
		stageCounts[mode] = count;
		map.readStageEvents(dataController);
	}

	public int[] stageCounts = new int[2];

	public final boolean startLevel(int mode)
	{
		playMode = mode;
		stageIndex = mode == MODE_CRAZY ? 1 : 0;
		lives = mode == MODE_CHALLENGE ? maxLife : 99;
		setupGame();
		loadSection(0);
		return true;
	}

	// ステージnを読み込んで開始する
	public final void loadSection(int n)
	{
		if (n < 0 || n >= stageCounts[stageIndex])
		{
			return;
		}
		counters2[1] = n;
		map.loadStage(graphics, n, stageIndex);
		map.loadImage(graphics, n, stageIndex);
		objectCount = 0;
		currentObject = -1;
		heroX = 20;
		heroY = 0;
		velocityY = 0;
		playerActive = true;
		playing = true;
		lapStart = playFrames;
		titleTimer = 60;
		dataController.loadScript(textTable[stageIndex][n], "SET_DANGEON");
	}

	public final void updateStage(int n)
	{
		if (playMode != MODE_PRACTICE)
		{
			timeRecord.timeFields[6 + Math.min(counters2[1], 3)] = playFrames - lapStart;
		}
		timeRecord.clearCount++;
		if (n >= stageCounts[stageIndex])
		{
			finishRun(true);
			return;
		}
		loadSection(n);
	}

	public final void shiftWarp(int n)
	{
		updateStage(counters2[1] + n);
	}

	public final void setMapImage(int stage, int mode)
	{
		map.loadImage(graphics, stage, mode);
	}

	// ---------------------------------------------------------------- オブジェクト
	public final void addObject(int type, int x, int y)
	{
		if (objectCount >= MAX_OBJECTS)
		{
			return;
		}
		objType[objectCount] = type;
		objX[objectCount] = x;
		objY[objectCount] = y;
		objState[objectCount] = 0;
		objFlag[objectCount] = 0;
		objectCount++;
	}

	// ヘンリをスタート位置に置く
	public final void spawnObject(int eventNo)
	{
		for (int i = 0; i < objectCount; i++)
		{
			if (objType[i] == OBJ_START)
			{
				heroX = objX[i];
				heroY = objY[i];
			}
		}
		velocityY = 0;
		playerActive = true;
	}

	public final void spawnObjects()
	{
		for (int i = 0; i < objectCount; i++)
		{
			objState[i] = 1;
		}
	}

	public final void activateLinks()
	{
		for (int i = 0; i < objectCount; i++)
		{
			if (objState[i] == 0 && objType[i] != OBJ_START)
			{
				objState[i] = 1;
			}
		}
	}

	public final void clearCurrentObject()
	{
		if (currentObject >= 0)
		{
			objState[currentObject] = 0;
		}
	}

	public final void setTriggerState(int state)
	{
		triggerState = state;
	}

	public final void setPlayerState(int state)
	{
		playerActive = state == 1;
	}

	public final void markLowHealth()
	{
		lives = 1;
	}

	public final void scaleSpeeds()
	{
		speedScale = 2;
	}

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

	public final boolean checkRowReset()
	{
		return onGround;
	}

	public final boolean checkAllDefeated()
	{
		for (int i = 0; i < objectCount; i++)
		{
			if (objType[i] == OBJ_ENEMY && objState[i] != 0)
			{
				return false;
			}
		}
		return true;
	}

	// 現在のトリガーに触れたときに立てるフラグ
	public final void setTriggerFlag(int n)
	{
		if (currentObject >= 0)
		{
			objFlag[currentObject] = n;
		}
	}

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

	public final void setStateById(int id, int state)
	{
		if (id >= 0 && id < objectCount)
		{
			objState[id] = state;
		}
	}

	public final void clearTarget()
	{
		currentObject = -1;
	}

	public final void lockObject()
	{
		objectsLocked = true;
	}

	public final void unlockObject()
	{
		objectsLocked = false;
	}

	// ---------------------------------------------------------------- プレイ
	private void updateStage()
	{
		if (!playing)
		{
			return;
		}
		playFrames++;
		if (titleTimer > 0)
		{
			titleTimer--;
		}
		if (!playerActive || dataController.activeObject >= 0 || config.ready)
		{
			return;
		}
		int oldX = heroX;
		int oldY = heroY;
		int dx = 0;
		if (isButtonDHeld() || (graphics.isAnyDown() && graphics.curX[graphics.activeIndex] < heroX + screen.offsetX))
		{
			dx = -4 * speedScale;
		}
		if (isButtonEHeld() || (graphics.isAnyDown() && graphics.curX[graphics.activeIndex] > heroX + 20 + screen.offsetX))
		{
			dx = 4 * speedScale;
		}
		heroX += dx;
		if (heroX < 0)
		{
			heroX = 0;
		}
		if (heroX > map.mapWidth * 20 - 20)
		{
			heroX = map.mapWidth * 20 - 20;
		}
		map.moveAndCollide(heroX, heroY, 20, 20, oldX, oldY, false, true);
		heroX = map.posX;
		if (onGround && (isButtonATapped() || graphics.isAnyTapped()))
		{
			velocityY = -12;
		}
		velocityY += 2;
		if (velocityY > 12)
		{
			velocityY = 12;
		}
		heroY += velocityY;
		map.moveAndCollide(heroX, heroY, 20, 20, heroX, oldY, false, false);
		heroY = map.posY;
		onGround = map.hitY && map.dirY < 0;
		if (map.hitY)
		{
			velocityY = 0;
		}
		if (heroY > map.mapHeight * 20)
		{
			loseLife();
			return;
		}
		touchObjects();
	}

	private void touchObjects()
	{
		for (int i = 0; i < objectCount; i++)
		{
			if (objState[i] == 0 || objectsLocked
					|| Math.abs(objX[i] - heroX) >= 20 || Math.abs(objY[i] - heroY) >= 20)
			{
				continue;
			}
			currentObject = i;
			switch (objType[i])
			{
			case OBJ_GOAL:
				updateStage(counters2[1] + 1);
				return;
			case OBJ_STAR:
				objState[i] = 0;
				addStar();
				break;
			case OBJ_ENEMY:
				loseLife();
				return;
			case OBJ_TRIGGER:
				if (triggerState == 1 && objFlag[i] > 0)
				{
					setBitFlag(objFlag[i]);
				}
				break;
			}
		}
	}

	// 星を集めると最大ライフが増える（必要数は現在の最大ライフ×2）
	private void addStar()
	{
		stars++;
		if (playMode == MODE_CHALLENGE && stars >= maxLife * 2)
		{
			stars = 0;
			int old = maxLife;
			maxLife++;
			showMessage(TouchTextureManager.replaceAll(TouchTextureManager.replaceAll(join(GameMessages.MODE_DESCRIPTIONS[8]),
					"\u3010OKIKAE2\u3011", String.valueOf(old)), "\u3010OKIKAE\u3011", String.valueOf(maxLife)));
			saveGame();
		}
	}

	public final void loseLife()
	{
		lives--;
		if (lives <= 0)
		{
			finishRun(false);
			return;
		}
		int stage = counters2[1];
		int start = lapStart;
		loadSection(stage);
		lapStart = start;
	}

	// クリアまたはゲームオーバーの結果を表示してタイトルへ戻る
	private void finishRun(boolean cleared)
	{
		playing = false;
		int index = playMode == MODE_CHALLENGE ? 0 : playMode == MODE_PRACTICE ? 2 : 4;
		if (!cleared)
		{
			index++;
		}
		else if (playMode == MODE_CHALLENGE)
		{
			setBitFlag(FLAG_CHALLENGE_CLEARED);
		}
		String text = join(GameMessages.RESULT_MESSAGES[index]);
		text = TouchTextureManager.replaceAll(text, "\u3010CLEARTIME\u3011", formatTime(playFrames));
		String[] laps = {"1st", "2nd", "3rd", "4th"};
		for (int i = 0; i < 4; i++)
		{
			text = TouchTextureManager.replaceAll(text, "\u3010" + laps[i] + "CLEARTIME\u3011", formatTime(timeRecord.timeFields[6 + i]));
		}
		text = TouchTextureManager.replaceAll(text, "\u3010STAGENAME\u3011", String.valueOf(map.stageTitles[stageIndex][counters2[1]]));
		map.unloadStage(graphics);
		dataController.resetAll();
		showMessage(text);
		dataController.loadScript("scr_title", "TITLE");
	}

	public static final int FLAG_CHALLENGE_CLEARED = 600;

	static String join(String[] lines)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lines.length; i++)
		{
			sb.append(lines[i].equals("") ? " " : lines[i]).append(i < lines.length - 1 ? "%r" : "%w");
		}
		return sb.toString();
	}

	public final void showMessage(String text)
	{
		config.setMessage("", text);
	}

	static String formatTime(int frames)
	{
		int centi = frames * 100 / 30;
		return TouchTextureManager.padTwoDigits(centi / 6000) + ":" + TouchTextureManager.padTwoDigits(centi / 100 % 60)
				+ "." + TouchTextureManager.padTwoDigits(centi % 100);
	}

	private void drawObjects()
	{
		screen.setColorRgb(255, 255, 0);
		screen.strokeRect(heroX, heroY, 20, 20);
		for (int i = 0; i < objectCount; i++)
		{
			if (objState[i] != 0)
			{
				screen.setColorRgb(objType[i] * 60, 255 - objType[i] * 40, 128);
				screen.strokeRect(objX[i], objY[i], 20, 20);
			}
		}
		if (titleTimer > 0)
		{
			screen.setColorRgb(255, 255, 255);
			screen.drawText(map.stageTitles[stageIndex][counters2[1]], screen.designWidth / 2, 100, 3);
		}
		screen.drawText("\u3010\u30cf\u3011\u00d7" + lives, 20, 20, 0);
		if (playMode != MODE_PRACTICE)
		{
			screen.drawText(formatTime(playFrames), screen.designWidth - 20, 20, 4);
		}
	}

	// ---------------------------------------------------------------- セーブデータ
	public final void saveGame()
	{
		if (graphics == null || dataController == null)
		{
			return;
		}
		int pos = 0;
		for (int i = 0; i < bitFlags.length; i++)
		{
			pos += TouchTextureManager.writeInt(bitFlags[i], saveData, pos);
		}
		for (int i = 0; i < counters2.length; i++)
		{
			pos += TouchTextureManager.writeInt(counters2[i], saveData, pos);
		}
		pos += TouchTextureManager.writeInt(maxLife, saveData, pos);
		pos += TouchTextureManager.writeInt(lives, saveData, pos);
		graphics.saveFile("henri", saveData);
	}

	public final void loadGame()
	{
		graphics.loadFile("henri", saveData);
		int pos = 0;
		for (int i = 0; i < bitFlags.length; i++, pos += 4)
		{
			bitFlags[i] = TouchTextureManager.readUnsigned(saveData, pos, 4);
		}
		for (int i = 0; i < counters2.length; i++, pos += 4)
		{
			counters2[i] = TouchTextureManager.readUnsigned(saveData, pos, 4);
		}
		int life = TouchTextureManager.readUnsigned(saveData, pos, 4);
		if (life > 0)
		{
			maxLife = life;
		}
	}
}
