/*
 * Runs a debug overlay as a state machine: update reads touches once per frame and draw renders
 * the current state. State 0 shows a button at the top centre. Pressing it opens the top list
 * (state 1), whose items open a stage list (state 5) or a grid of 640 interpreter flags (state 6),
 * or act on the StageScene at once. A tap on screen but outside the open list's background backs
 * out one level. topMenu and stageMenu are assigned elsewhere and are used without null checks
 * once the state leaves 0.
 */
package jp.co.cymevan.henri_eng;

public final class DebugMenu
{
	public SelectionList topMenu;
	public SelectionList stageMenu;
	public SelectionList listMenu;
	/**
	 * Holds the x offset from the design-width centre, then y, width and height; -60 and 80 make
	 * the button span from 60 left of centre to 20 right of it.
	 */
	public int[] menuRect = new int[] {-60, 0, 80, 75};
	/**
	 * Set only in the update where a type-1 press hit the button, because every update clears it
	 * before reading input.
	 */
	public boolean confirmed = false;
	/**
	 * Overlay alpha, moved 35 per draw toward 0 in states 0 and 9 and toward 180 otherwise, so
	 * fading in takes six draws.
	 */
	private int fadeAlpha = 0;
	public boolean active = false;
	public String[][] debugItems;
	public String[] stageNames;
	public int state;
	
	public DebugMenu(){
		// Rows line up with top-list indices; the third row holds a label followed by two
		// suffixes, picked by that item's toggle flag plus one.
		this.debugItems = new String[][] {{"エリア移動"}, {"フラグ操作"}, {"BackKey FPS Change", "[無効]", "[有効 30/5/60]"}, {"残機99"}, {"残機1"}, {"経験値max"}};
		this.stageNames = new String[] {"AREA_D1_1", "AREA_D1_2", "AREA_D1_3", "AREA_D1_4", "AREA_D1_5", "AREA_D1_6", "AREA_D2_1", "AREA_D2_2", "AREA_D2_3", "AREA_D2_4", "AREA_D2_5", "AREA_D2_6", "AREA_D3_1", "AREA_D3_2", "AREA_D3_3", "AREA_D3_4", "AREA_D3_5", "AREA_D3_6", "AREA_D4_1", "AREA_D4_2", "AREA_D4_3", "AREA_D4_4", "AREA_D4_5", "AREA_D4_6", "AREA_D5_1", "AREA_D5_2", "AREA_D5_3", "AREA_D5_4", "AREA_D5_5", "AREA_D5_6", "AREA_D6_1", "AREA_D6_2", "AREA_D6_3", "AREA_D6_4", "AREA_D6_5", "AREA_D6_6", "AREA_D7_1", "AREA_D7_2", "AREA_D7_3", "AREA_D7_4", "AREA_D7_5", "AREA_D7_6", "AREA_D8_1", "AREA_D8_2", "AREA_D8_3", "AREA_D8_4", "AREA_D8_5"};
		this.state = 0;
	}

	public final void update(StageScene stage)
	{
		int mode = 0;
		if(this.topMenu != null && this.topMenu.running)
		{
			this.topMenu.updateScroll(stage.graphics);
		}
		if(this.stageMenu != null && this.stageMenu.running)
		{
			this.stageMenu.updateScroll(stage.graphics);
		}
		if(this.listMenu != null && this.listMenu.running)
		{
			this.listMenu.updateScroll(stage.graphics);
		}
		this.confirmed = false;
		switch (this.state)
		{
			case 0:
				// A result of 1 only raises confirmed; 2 opens the top list and discards the flag
				// grid so it is rebuilt from the interpreter's current flags when next chosen.
				switch (stage.graphics.pressType(stage.screen.designWidth / 2 + this.menuRect[0], this.menuRect[1], this.menuRect[2], this.menuRect[3]))
				{
					case 1:
						this.confirmed = true;
						break;
					case 2:
						this.state = 1;
						this.topMenu.enable();
						if(this.listMenu != null)
						{
							this.listMenu.clear();
							this.listMenu = null;
						}
						break;
				}
				break;
			case 1:
			{
				int buttonIndex = this.topMenu.findTouched(stage.graphics);
				if(buttonIndex >= 0)
				{
					switch (buttonIndex)
					{
						case 0:
							this.stageMenu.enable();
							this.stageMenu.setSelected(stage.variablesB[1]);
							this.topMenu.disable();
							// mode 1 at the end of this case closes the top list back to state 0;
							// mode 0 keeps the state set here.
							this.state = 5;
							mode = 0;
							break;
						case 1:
							// Built only when absent, so it is rebuilt after each reopening from
							// the button: one item per flag 0 to 639, with the flag number kept in
							// flag slot 0 and text marking set flags as in the toggle below.
							if(this.listMenu == null)
							{
								this.listMenu = new SelectionList(stage, stage.screen);
								this.listMenu.reset(640, 3);
								this.listMenu.setOrigin(60, 80);
								this.listMenu.setVisibleGrid(6, 10);
								this.listMenu.setState(2);
								this.listMenu.setCellSize(100, 80);
								this.listMenu.setCellGap(8, 8);
								this.listMenu.threshold = 60;
								this.listMenu.setMode(0);
								for(int i = 0; i < 640; ++i)
								{
									int v = 0;
									v = (!stage.interpreter.isFlagSet(i)) ? this.listMenu.addItem("") : this.listMenu.addItem("　");
									this.listMenu.setFlag(v, 0, i);
								}
							}
							this.listMenu.enable();
							this.listMenu.setSelected(0);
							this.topMenu.disable();
							this.state = 6;
							mode = 0;
							break;
						case 2:
							// (flag + 1) & 1 flips slot 1 between 0 and 1, since + binds tighter
							// than &.
							this.topMenu.setFlag(buttonIndex, 1, this.topMenu.getFlag(buttonIndex, 1) + 1 & 1);
							stage.backKeyFpsChange = this.topMenu.getFlag(buttonIndex, 1) == 1;
							if(!stage.backKeyFpsChange)
							{
								stage.beginWait();
							}
							// A flag of 0 picks suffix index 1 and a flag of 1 picks index 2.
							this.topMenu.setItemText(buttonIndex, this.debugItems[buttonIndex][0] + this.debugItems[buttonIndex][this.topMenu.getFlag(buttonIndex, 1) + 1]);
							String empty = "debugFPSchange:" + (stage.backKeyFpsChange ? "true" : "false") + "  " + this.topMenu.getFlag(buttonIndex, 1);
							StageScene.traceDebug();
							mode = 0;
							break;
						case 3:
							stage.setFrameCount(99);
							mode = 1;
							break;
						case 4:
							stage.setFrameCount(1);
							mode = 1;
							break;
						case 5:
							stage.refreshReward();
							mode = 1;
							break;
					}
				}
				else
				{
					// The background box extends 2*(padding+32) left and right and 2*padding above
					// and below the list, 80 and 16 for padding 8; a tap inside the 1138x768 area
					// shifted back by the screen offset, but outside this box, closes the list.
					int bgX = this.topMenu.originX - (this.topMenu.padding + 32) * 2;
					int bgY = this.topMenu.originY - this.topMenu.padding * 2;
					int bgWidth = this.topMenu.pageWidth + (this.topMenu.padding + 32) * 4;
					int bgHeight = this.topMenu.pageHeight + this.topMenu.padding * 4;
					int offX = stage.screen.offsetX;
					int offY = stage.screen.offsetY;
					if(stage.graphics.isTapInRect(-offX, -offY, 1138, 768) && !stage.graphics.isTapInRect(bgX, bgY, bgWidth, bgHeight))
					{
						mode = 1;
					}
				}
				if(mode == 1)
				{
					this.topMenu.disable();
					this.state = 0;
				}
				break;
			}
			case 5:
			{
				int buttonIndex = this.stageMenu.findTouched(stage.graphics);
				if(buttonIndex >= 0)
				{
					mode = 2;
				}
				else
				{
					int bgX = this.stageMenu.originX - (this.stageMenu.padding + 32) * 2;
					int bgY = this.stageMenu.originY - this.stageMenu.padding * 2;
					int bgWidth = this.stageMenu.pageWidth + (this.stageMenu.padding + 32) * 4;
					int bgHeight = this.stageMenu.pageHeight + this.stageMenu.padding * 4;
					int offX = stage.screen.offsetX;
					int offY = stage.screen.offsetY;
					if(stage.graphics.isTapInRect(-offX, -offY, 1138, 768) && !stage.graphics.isTapInRect(bgX, bgY, bgWidth, bgHeight))
					{
						mode = 1;
					}
				}
				if(mode == 1)
				{
					this.stageMenu.disable();
					this.topMenu.enable();
					this.state = 1;
				}
				if(mode == 2)
				{
					// The list index is used directly as the stage number, and both lists close.
					stage.warpToStage(0 + buttonIndex);
					this.stageMenu.disable();
					this.topMenu.disable();
					this.state = 0;
				}
				break;
			}
			case 6:
			{
				int buttonIndex = this.listMenu.findTouched(stage.graphics);
				if(buttonIndex >= 0)
				{
					mode = 2;
				}
				else
				{
					int bgX = this.listMenu.originX - (this.listMenu.padding + 32) * 2;
					int bgY = this.listMenu.originY - this.listMenu.padding * 2;
					int bgWidth = this.listMenu.pageWidth + (this.listMenu.padding + 32) * 4;
					int bgHeight = this.listMenu.pageHeight + this.listMenu.padding * 4;
					int offX = stage.screen.offsetX;
					int offY = stage.screen.offsetY;
					if(stage.graphics.isTapInRect(-offX, -offY, 1138, 768) && !stage.graphics.isTapInRect(bgX, bgY, bgWidth, bgHeight))
					{
						mode = 1;
					}
				}
				if(mode == 1)
				{
					this.listMenu.disable();
					this.topMenu.enable();
					this.state = 1;
				}
				if(mode == 2)
				{
					// A full-width space marks a set flag.
					if(this.listMenu.getItemText(buttonIndex).equals(""))
					{
						this.listMenu.setItemText(buttonIndex, "　");
						stage.interpreter.setFlag(buttonIndex);
					}
					else
					{
						this.listMenu.setItemText(buttonIndex, "");
						stage.interpreter.clearFlag(buttonIndex);
					}
				}
				break;
			}
		}
		if(this.state > 0)
		{
			stage.graphics.disable();
		}
	}

	public final void draw(StageScene stage)
	{
		if(this.state == 0 || this.state == 9)
		{
			this.fadeAlpha -= 35;
			if(this.fadeAlpha <= 0)
			{
				this.fadeAlpha = 0;
			}
		}
		else
		{
			this.fadeAlpha += 35;
			if(this.fadeAlpha >= 180)
			{
				this.fadeAlpha = 180;
			}
		}
		switch (this.state)
		{
			case 0:
				stage.screen.setFontSize(18);
				stage.screen.setColorRgb(255, 255, 255);
				stage.screen.setAlpha(160);
				stage.screen.fillRect(stage.screen.designWidth / 2 + this.menuRect[0], this.menuRect[1], this.menuRect[2], this.menuRect[3]);
				stage.screen.setColorRgb(0, 0, 0);
				stage.screen.setAlpha(255);
				// The label is drawn at the button's centre point, and the font size goes back to
				// 28 afterwards for whatever draws next.
				stage.screen.drawText("ﾃﾞﾊﾞｯｸﾞﾘｽﾄ", stage.screen.designWidth / 2 + this.menuRect[0] + this.menuRect[2] / 2, this.menuRect[1] + this.menuRect[3] / 2, 3);
				stage.screen.setFontSize(28);
				break;
			default:
				// Open states dim the screen with fadeAlpha, then reset the colour to opaque black
				// for the lists.
				stage.screen.setColorRgba(0, 0, 10, this.fadeAlpha);
				stage.screen.prepareFrame();
				stage.screen.setColorRgba(0, 0, 0, 255);
				break;
		}
		if(this.topMenu != null)
		{
			this.topMenu.draw();
		}
		if(this.stageMenu != null)
		{
			this.stageMenu.draw();
		}
		if(this.listMenu != null)
		{
			this.listMenu.draw();
		}
	}
}
