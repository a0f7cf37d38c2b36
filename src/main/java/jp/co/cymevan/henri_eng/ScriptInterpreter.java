/*
 * Runs event-script commands for a StageScene on top of the inherited slot machinery. onEvent
 * takes a command number, reads its arguments from the current slot through readUnsigned and
 * readString, and passes the work to the game object or to slot loading and release; some commands
 * move slotPos back so they are read again. updateSlots counts the loaded slots and calls
 * runScript on them, and onCommand passes text to the message window. The slot arrays here use the
 * same slot numbers as the inherited slotPos.
 */
package jp.co.cymevan.henri_eng;

import jp.co.cymevan.effect.EventScene;
import jp.co.cymevan.library.GlCanvas;
import jp.co.cymevan.library.TouchTextureManager;

// ============================================
// 【スクリプトインタプリタ】
//   イベントスクリプトの命令を解釈・実行する。
// ============================================
public final class ScriptInterpreter extends EventScene {

	/**
	 * Being static and read as each instance is built, changing it later does not resize arrays
	 * already created.
	 */
	public static int slotCapacity = 5;
	
	private int[] argBuffer = new int[20];
	/**
	 * Indexed by slot like the inherited slotPos; after construction only command 90 uses it.
	 */
	private short[] counters = new short[slotCapacity];	// スロットごとのウェイト残り
	
	StageScene game;
	public int[] slotValues = new int[slotCapacity];
	public int[] slotTimers = new int[slotCapacity];
	public int cursorX = 0;
	public int cursorY = 0;
	public int offsetX = 0;
	public int offsetY = 0;
	GlCanvas screen;

	ScriptInterpreter(StageScene parent) 
	{
		super(parent.graphics, parent.messageWindow, parent.variablesA, parent.variablesB, parent.bitFlags, parent.menus, parent.animators, parent.effects);

		game = parent;
		screen = parent.screen;
		
		// 初期化
		for (int i = 0; i < slotCapacity; i++)
		{
			counters[i] = 0;
			slotValues[i] = 0;
			slotTimers[i] = 0;
		}

		cursorX = 0;
		cursorY = 0;
		offsetX = 0;
		offsetY = 0;
	}

	@Override
	public final void onCommand(String script, String comment)
	{
		// Ideographic commas in the comment text become ASCII commas before the pair goes to the
		// message window.
		if (comment.indexOf("\u3001") >= 0)
		{
			// 文字列中の"、"を","に変える
			comment = TouchTextureManager.replaceAll(comment, "\u3001", ",");
		}
		
		game.messageWindow.setMessage(script, comment);
	}

	@Override
	public final boolean onEvent(int eventNo) {
		switch (eventNo)	// スクリプトから指定されたイベント命令番号
		{
		case 50:	// ---------- (0x32) ----------
			// Each two-byte argument is cast to short, which turns values above 32767 negative.
			argBuffer[0] = (short)readUnsigned(2);
			game.loadSection(argBuffer[0]);
			break;
			
		case 51:	// ---------- dungeon script loading (0x33) ----------
			// An empty name falls back to the textTable entry for the current stage and
			// variablesB[1]; any other name is loaded as given, whether or not it matches that
			// entry. A negative loadScript result returns false and keeps the slot; otherwise the
			// current slot is released.
			stringArgs[0] = readString();
			stringArgs[1] = game.textTable[game.stageIndex][game.variablesB[1]];
			if (stringArgs[0].equals(stringArgs[1]))
			{
				if (loadScript(stringArgs[0], "SET_DANGEON") < 0) {return false;}
				releaseSlot(currentSlot);
				return true;
			}
			else
			if (stringArgs[0].equals(""))
			{
				if (loadScript(stringArgs[1], "SET_DANGEON") < 0) {return false;}
				releaseSlot(currentSlot);
				return true;
			}
			else
			{
				if (loadScript(stringArgs[0], "SET_DANGEON") < 0) {return false;}
				releaseSlot(currentSlot);
				return true;
			}
			
		case 52:	// ---------- (0x34) ----------
			game.spawnObject(eventNo);
			return false;
			
		case 53:	// ---------- 自分以外のスクリプトを停止 (0x35) ----------
			// Releases every slot but the one running this command, then returns whatever
			// resetFrameTimer returns.
			for (int index = 0; index < slotCount; index++)
			{
				if (currentSlot == index) {continue;}
				releaseSlot(index);
			}
			return game.resetFrameTimer();
			
		case 54:	// ---------- (0x36) ---------------
			game.stopSound();
			return false;
			
		case 55:	// ---------- ステージを変更 (0x37) -----------
			argBuffer[0] = (short)readUnsigned(2);
			return game.startLevel(argBuffer[0]);
			
		case 56:	// ---------- (0x38) ----------
			return game.onEvent(eventNo);
			
		case 57:	// ---------- フラグON (0x39) ----------
			argBuffer[0] = (short)readUnsigned(2);
			game.setBitFlag(argBuffer[0]);
			return false;
			
		case 58:	// ---------- フラグOFF (0x3A) ----------
			argBuffer[0] = (short)readUnsigned(2);
			game.clearBitFlag(argBuffer[0]);
			return false;
			
		case 59:	// ---------- フラグON（counters用） (0x3B) ----------
			// Sets the bit numbered by the argument in variablesA[15]; an argument of 3 ORs in 8.
			// Command 60 clears the same bit.
			game.variablesA[15] |= (1 << (short)readUnsigned(2));
			return false;
			
		case 60:	// ---------- フラグOFF（counters用） (0x3C) ----------
			argBuffer[0] = (short)readUnsigned(2);
			game.variablesA[15] &= ~(1 << argBuffer[0]);
			return false;
			
		case 61:	// ---------- (0x3D) ----------
			argBuffer[0] = (short)readUnsigned(2);
			game.resetState(argBuffer[0]);
			return false;

		case 62:	// ---------- text messages (0x3E) ---------------
			// If the window is active, it is deactivated and hidden, with any pending scroll
			// cleared, before endMessage runs.
			if (game.messageWindow.active)
			{
				game.messageWindow.visible = game.messageWindow.keyWait;
				if (game.messageWindow.scrollPending)
				{
					game.messageWindow.scrollPending = false;
				}
				game.messageWindow.active = false;
				game.messageWindow.visible = false;
			}
			game.messageWindow.endMessage();
			break;
			
		case 64:	// ---------- (0x40) ----------
			game.spawnObjects();
			break;
			
		case 67:	// ---------- オブジェクト配置 (0x43) ----------
			tempArgs[0] = (short)readUnsigned(2);
			tempArgs[1] = (short)readUnsigned(2);
			tempArgs[2] = (short)readUnsigned(2);
			game.addObject(tempArgs[0], tempArgs[1], tempArgs[2]);
			return false;
			
		case 69:	// ---------- (0x45) ----------
			game.handleCommand();
			break;
			
		case 70:	// ---------- (0x46) ----------
			game.skipResponse();
			break;
			
		case 74:	// ---------- (0x4A) ----------
			game.beginRequest();
			break;
			
		case 76:	// ---------- (0x4C) ----------
			game.pollResponse();
			break;
			
		case 79:	// ---------- (0x4F) ----------
			game.setupGame();
			break;
			
		case 81:	// ---------- (0x51) ----------
			StageScene.releaseGame();
			break;
			
		case 82:	// ---------- (0x52) ----------
			game.variablesA[12] = 0;
			game.ended = true;
			game.initEgl();
			return false;
			
		case 83:	// ---------- 失敗したら同じ命令を繰り返す (0x53) ----------
			game.variablesA[12] = 0;
			if (!game.destroyEgl())
			{
				// The step back makes this command repeat until destroyEgl returns true.
				slotPos[currentSlot] -= 2;	// 前に戻る
			}
			break;
			
		case 84:	// ---------- 成功するまで同じ処理を繰り返す (0x54) ----------
			if (!game.checkRowReset() || !game.checkAllDefeated())
			{
				// Repeats until both checkRowReset and checkAllDefeated return true.
				slotPos[currentSlot] -= 2;	// 前に戻る
			}
			break;
			
		case 85:	// ---------- (0x55) ---------------
			stringArgs[1] = readString();
			loadSlot("", stringArgs[1], 0);
			return false;
			
		case 86:	// ---------- (0x56) ----------
			game.variablesA[12] = 0;
			argBuffer[0] = (short)readUnsigned(2);
			game.activateLinks();
			return false;
			
		case 87:	// ---------- (0x57) ----------
			game.variablesA[12] = 0;
			game.clearCurrentObject();
			return false;
			
		case 88:	// ---------- (0x58) ----------
			game.variablesA[12] = 0;
			game.setTriggerState(1);
			return false;
			
		case 89:	// ---------- (0x59) ----------
			game.variablesA[12] = 0;
			game.setTriggerState(0);
			return false;
			
		case 90:	// ---------- ウェイト (0x5A) ----------
			game.variablesA[12] = 0;
			// First pass: the counter is zero, so the count is read and the two rewinds leave
			// slotPos two before where the argument starts. Later passes only decrement and step
			// back two; when the counter reaches zero, +2 skips the argument. With a count of 3
			// the command takes four passes. A count of 0 leaves the counter at zero, so the
			// argument is read again on every pass.
			if (counters[currentSlot] > 0) {
				counters[currentSlot] --;
				if (counters[currentSlot] <= 0) {
					slotPos[currentSlot] += 2;	// 次の命令へ進む
					return true;
				}
			} else {
				counters[currentSlot] = (short)readUnsigned(2);
				slotPos[currentSlot] -= 2;
			}
			slotPos[currentSlot] -= 2;	// 前に戻る
			return true;
			
		case 91:	// ---------- (0x5B) ----------
			game.variablesA[12] = 0;
			game.setPlayerState(1);
			return false;
			
		case 92:	// ---------- (0x5C) ----------
			game.variablesA[12] = 0;
			game.setPlayerState(0);
			return false;
			
		case 93:	// ---------- ステージ更新 (0x5D) ----------
			game.variablesA[12] = 0;
			argBuffer[0] = (short)readUnsigned(2);
			game.updateStage(argBuffer[0]);
			return false;
			
		case 94:	// ---------- (0x5E) ----------
			game.variablesA[12] = 0;
			argBuffer[0] = (short)readUnsigned(2);
			game.activateLinks();
			return false;
			
		case 96:	// ---------- (0x60) ---------------
			game.resetFromTable(eventNo);
			return false;
			
		case 97:	// ---------- (0x61) ---------------
			game.markLowHealth();
			break;
			
		case 98:	// ---------- (0x62) ----------
			game.scaleSpeeds();
			return false;
			
		case 99:	// ---------- (0x63) ----------
			game.setAllDefeated();
			return false;
			
		case 100:	// ---------- 処理中断 (0x64) ----------
			return false;
			
		case 101:	// ---------- トリガーフラグON (0x65) ----------
			argBuffer[0] = (short)readUnsigned(2);
			game.setTriggerFlag(argBuffer[0]);
			return false;
			
		case 102:	// ---------- (0x66) ----------
			argBuffer[0] = (short)readUnsigned(2);
			game.setSwitchState(argBuffer[0]);
			return false;
			
		case 103:	// ---------- (0x67) ---------------
			game.hideSystemUi();
			break;
			
		case 104:	// ---------- (0x68) ----------
			String message = readString();
			game.splitMessage(message);
			break;

		case 105:	// ---------- (0x69) ----------
			argBuffer[0] = (short)readUnsigned(2);
			game.shiftWarp(argBuffer[0]);
			return false;
			
		case 106:	// ---------- slot cursor position (0x6A) ---------------
			cursorX = (short)readUnsigned(2);
			cursorY = (short)readUnsigned(2);
			offsetX = 0;
			offsetY = 0;
			return false;
			
		case 107:	// ---------- (0x6B) ---------------
			argBuffer[0] = (short)readUnsigned(2);
			argBuffer[1] = (short)readUnsigned(2);
			game.setStateById(argBuffer[0], argBuffer[1]);
			return false;
			
		case 108:	// ---------- 別スクリプトを読み込んで自分を解放 (0x6C) ----------
			stringArgs[0] = readString();
			stringArgs[1] = readString();
			tempArgs[0] = (short)readUnsigned(2);
			// When loadSlot returns a negative number this slot stays loaded and false is
			// returned. Otherwise, if this slot was pendingSlot the new slot takes that role, then
			// this slot is released.
			int slotNum = loadSlot(stringArgs[0], stringArgs[1], tempArgs[0]);
			if (slotNum >= 0)
			{
				if (pendingSlot == currentSlot) {
					pendingSlot = slotNum;
				}
				releaseSlot(currentSlot);
				return true;
			}
			return false;
			
		case 109:	// ---------- 自分以外のスクリプトを停止 (0x6D) ---------------
			for (int index = 0; index < slotCount; index++) {
				if (currentSlot == index) {continue;}
				releaseSlot(index);
			}
			game.clearTarget();
			break;
			
		case 110:	// ---------- (0x6E) ---------------
			game.lockObject();
			break;
			
		case 111:	// ---------- (0x6F) ---------------
			game.unlockObject();
			break;
			
		case 112:	// ---------- (0x70) ---------------
			tempArgs[0] = (short)readUnsigned(2);
			tempArgs[1] = (short)readUnsigned(2);
			game.setMapImage(tempArgs[0], tempArgs[1]);
			break;
			
		case 114:	// ---------- (0x72) ----------
			game.openTalkWindow();
			return false;
			
		case 115:	// ---------- (0x73) ----------
			game.closeTalkWindow();
			return false;
			
		case 116:	// ---------- (0x74) ---------------
			tempArgs[0] = (short)readUnsigned(2);
			game.submitScore(tempArgs[0]);
			return true;
			
		case 117:	// ---------- (0x75) ----------
			tempArgs[0] = (short)readUnsigned(2);
			game.unlockAchievement(tempArgs[0]);
			return true;
		}
		return true;
	}
	
	// スクリプトの読み込み位置を変更できる
	public final void jump(int jumpNo)
	{
		// The new position comes from the current slot's row of slotJumpTable, indexed by jumpNo.
		slotPos[currentSlot] = slotJumpTable[currentSlot][jumpNo];
	}
	
	public final boolean isPlaying()
	{
		return playing;
	}
	
	public final void stopPlaying()
	{
		playing = false;
	}
	
	// 絵（命令523-526）を描く: 切り出し範囲を表示位置に、指定があれば目標の大きさで
	public final void drawPictures(GlCanvas canvas)
	{
		// Slots without a name or loaded picture are skipped. A target size of zero or less falls
		// back to the source size: a 64-wide source with targetWidths 0 is drawn 64 wide. The
		// destination is targetX/targetY shifted by moveX/moveY.
		for (int slot = 0; slot < pictureNames.length; slot++)
		{
			if (pictureNames[slot] == null || pictures[slot] == null)
			{
				continue;
			}
			int w = targetWidths[slot] > 0 ? targetWidths[slot] : widths[slot];
			int h = targetHeights[slot] > 0 ? targetHeights[slot] : heights[slot];
			canvas.drawRegionRaw(pictures[slot], srcX[slot], srcY[slot], widths[slot], heights[slot],
					moveX[slot] + targetX[slot], moveY[slot] + targetY[slot], w, h, 0);
		}
	}

	// 読み込み済みのスロットを実行し、その数を返す
	public final int updateSlots()
	{
		// variablesA[12] ends holding the number of loaded slots, which is what is returned; slots
		// run only when activeObject is negative.
		int usedMask = 0;
		game.variablesA[12] = 0;
		if (activeObject < 0)
		{
			// When the controller is ready, the slot whose index equals frameCount is counted but
			// not run; e.g. frameCount 2 sets mask 4 and skips slot 2.
			if (controller.ready) {
				usedMask |= (1 << frameCount);
			}
			for (int index = 0; index < slotCount; index++)
			{
				if (!slotLoaded[index]) {continue;}
				game.variablesA[12] ++;
				if ( (1 << index & usedMask) == 0 )
				{
					runScript(index);
				}
			}
		}
		else
		{
			// With an active object no slot runs; only the loaded count is taken.
			game.variablesA[12] = countLoadedSlots();
		}
		return game.variablesA[12];
	}
}
