/*
 * Drives the menu: a main carousel of items plus level-select, options, help and about pages,
 * picked by the static menuState. Every page change sets menuState and calls
 * MainCanvas.switchTo(2), which builds a fresh MenuScreen. Its constructor restarts the music,
 * reloads the save record and prepares only the page that menuState names, and update and render
 * then dispatch on the same value. Settings, progress, scores and per-level stars live in a
 * 128-byte record read by loadSaveData and written by writeSaveData.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen implements GameState {
	
	/**
	 * Static, so the chosen page survives the rebuild that each switchTo(2) performs.
	 */
	public static int menuState = 0;
	
	// RMS
	public static byte[] saveData;
	
	public static int musicVolume = 50;
	public static int effectVolume = 50;
	
	public static int unlockedLevel = 0;
	/**
	 * Stars for each of the 15 levels. A value above 0 marks the level as cleared and makes it
	 * selectable in level select.
	 */
	public static int[] levelStars = new int[15];
	
	
	/**
	 * Copies of the game-area origin and size taken when the screen is built; only the command
	 * bars use them.
	 */
	public int originX = MainCanvas.originX;
	public int originY = MainCanvas.originY;
	public int width = MainCanvas.gameWidth;
	public int height = MainCanvas.gameHeight;
	private Image menuImage;
	
	/**
	 * Evaluated once, when the class loads. After that, loadAssets moves it to item 1 whenever a
	 * level is unlocked.
	 */
	public static int selectedItem = GameScreen.level > 0 ? 1 : 0;
	
	public static final int MAIN_MENU = 0,
	LEVEL_SELECT = 1,
	OPTION_SELECT = 2,
	HELP_SELECT = 3,
	ABOUT_SELECT = 4;
	
	public String[] mainMenuItems = {"\u65b0\u7684\u5f00\u59cb", "\u7ee7\u7eed\u6e38\u620f", "\u5173\u5361\u9009\u62e9", "\u8bbe\u7f6e", "\u5e2e\u52a9",
		"\u5173\u4e8e", "\u9000\u51fa"};
	
	/**
	 * Static, so the row survives the rebuild; on entering level select, normalizeCursor splits it
	 * into a page and a row.
	 */
	public static int cursorRow;
	public int pageIndex; // page of the level list (0 or 1)
	
	//option menu var
	public int optionIndex = 0;
	public String[] optionLabels = {"\u97f3\u4e50\u97f3\u91cf\uff1a", "\u97f3\u6548\u97f3\u91cf\uff1a"};
	public String[] optionValues = new String[optionLabels.length];
	
	// help menu var
	public int helpPage = 0;
	public String[][] helpTexts = {
		{"\u628a\u677f\u4e2d\u7684\u73e0\u5b50\u53d1\u5c04\u5230", "\u5f69\u7403\u7684\u961f\u4f0d\u91cc\uff0c\u4e09\u79cd", "\u4ee5\u4e0a\u540c\u8272\u7684\u7403\u78b0\u5230\u4e00", "\u8d77\uff0c\u5c31\u53ef\u6d88\u6389\u3002", "\u4e0d\u8981\u8ba9\u7403\u8fdb\u5230\u6d1e\u91cc\u3002"},
		{"\u65b9\u5411\u5de6\u952e\u62164\u952e\uff1a", "\u5411\u5de6\u79fb\u52a8\u677f\u5b50", "\u65b9\u5411\u53f3\u952e\u62166\u952e\uff1a", "\u5411\u53f3\u79fb\u52a8\u6273\u5b50", "\u786e\u5b9a\u952e\u62165\u952e\uff1a", "\u53d1\u5c04\u9f99\u73e0"},
		{"\u5de6\u8f6f\u952e\uff1a", "\u8fd4\u56de\u4e3b\u83dc\u5355", "\u53f3\u8f6f\u952e\uff1a", "\u6682\u505c/\u7ee7\u7eed"}
	};
	
	// about menu var
	public int aboutPage = 0;
	public String[][] aboutTexts = {
	{"", "\u793a\u4f8b\u516c\u53f8\u5ba2\u670d\u4fe1\u606f", "\u5ba2\u670d\u7535\u8bdd", "12345678", "\u7535\u5b50\u90ae\u4ef6", "support@mail.example", "", ""},
	{"", "\u793a\u4f8b\u5de5\u4f5c\u5ba4\u00b7\u8363\u8a89\u51fa\u54c1", "\u7b56\u5212 \u8d75\u7532", "\u7a0b\u5e8f \u94b1\u4e59", "\u5173\u5361 \u8d75\u7532", "\u7f8e\u672f \u5b59\u4e19", "", ""},			
	};
	
	
	/**
	 * Runs on every switch into the menu: restarts the music and turns the canvas frame gates back
	 * on, since a covering transition leaves them off. It then reloads progress from storage and
	 * prepares the current page.
	 */
	public MenuScreen()
	{
		// BGM
		GameScreen.sounds[1] = null;
		GameScreen.sounds[0] = new MidiPlayer("/sound/bgm.mid", "audio/midi", -1);
		GameScreen.sounds[0].setVolume(musicVolume);
		GameMIDlet.pendingTrack = 33;
		MainCanvas.ready = true;
		MainCanvas.updating = true;
		MainCanvas.rendering = true;
		MainCanvas.frameCount = 0;
		loadSaveData();
		
		// Only the main page needs its image, and options need their value strings filled before
		// the first render.
		switch (menuState)
		{
			case LEVEL_SELECT:
				normalizeCursor();
				break;
			case OPTION_SELECT:
				syncOptionValues();
				break;
			case HELP_SELECT:
				break;
			case ABOUT_SELECT:
				break;
			default: //MAIN MENU
				loadAssets();
				break;
		}
		
		GameScreen.sounds[0].play();
		GameScreen.sounds[0].setVolume(musicVolume);
	}
	
	public final void update()
	{
		switch (menuState)
		{
			case LEVEL_SELECT:
				updateLevelSelect();
				break;
			case OPTION_SELECT:
				updateOptions();
				break;
			case HELP_SELECT:
				updateHelp();
				break;
			case ABOUT_SELECT:
				updateAbout();
				break;
			default: // MAIN MENU
				updateMainMenu();
				break;
		}
	}
	
	public final void render(final Graphics g)
	{
		switch (menuState)
		{
			case LEVEL_SELECT:
				renderLevelSelect(g);
				break;
			case OPTION_SELECT:
				renderOptions(g);
				break;
			case HELP_SELECT:
				renderHelp(g);
				break;
			case ABOUT_SELECT:
				renderAbout(g);
				break;
			default: // MAIN MENU
				renderMainMenu(g);
				break;
		}
		
	}	
	
	
	// Loads the main menu image; preselects "continue" once a level is unlocked
	public final void loadAssets()
	{
		menuImage = SaveStorage.loadImage("/gfx.pak", "MainMenu.png");
		
		if (unlockedLevel > 0)
		{
			selectedItem = 1;
		}
	}
	
	
	/**
	 * Item 0 resets level, unlocked level and score before starting the game. Item 1 continues
	 * from unlockedLevel, items 2 to 5 rebuild the menu on another page, and item 6 asks the
	 * MIDlet to exit.
	 */
	public final void updateMainMenu()
	{
		// fire or left soft key
		if (MainCanvas.isKeyPressed(327680))
		{
			switch(selectedItem)
			{
				case 0:
					GameScreen.level = 0;
					unlockedLevel = 0;
					GameScreen.score = 0;
					MainCanvas.switchToWithMessage(6, "\u8f7d\u5165\u4e2d,\u8bf7\u7b49\u5f85\uff01");
					break;
				case 1:
					GameScreen.level = unlockedLevel;
					// The text shows level + 1, so stored level 0 appears as the first level.
					MainCanvas.switchToWithMessage(6, new StringBuffer("\u8f7d\u5165\u7b2c").append(GameScreen.level + 1).append("\u5173,\u8bf7\u7b49\u5f85\uff01").toString());
					break;
				case 2:
					// Level Select
					menuState = LEVEL_SELECT;
					cursorRow = 0; // start at the first level
					MainCanvas.switchTo(2);
					break;
				case 3:
					// Option Select
					menuState = OPTION_SELECT;
					MainCanvas.switchTo(2);
					break;
				case 4:
					// Help Select
					menuState = HELP_SELECT;
					MainCanvas.switchTo(2);
					break;
				case 5:
					// About Select
					menuState = ABOUT_SELECT;
					MainCanvas.switchTo(2);
					break;
				case 6:
					GameMIDlet.exitRequested = true;
					break;
			}
		}
		
		// left
		if (MainCanvas.isKeyPressed(16384))
		{
			// Left and right wrap around the seven items: left from item 0 goes to item 6, and
			// right from item 6 goes back to 0.
			if ((selectedItem - 1) < 0)
			{
				selectedItem = mainMenuItems.length - 1;
			}
			else
			{
				selectedItem -= 1;
			}
		}
		
		// right
		if (MainCanvas.isKeyPressed(32768))
		{
			if ((selectedItem + 1) > mainMenuItems.length - 1)
			{
				selectedItem = 0;
			}
			else
			{
				selectedItem += 1;
			}
		}
	}
	
	/**
	 * The selected item is centred on the full screen width, 32 pixels above the bottom of the
	 * game area, and frameCount parity switches its colour every frame. The chevrons sit 16 pixels
	 * outside the text and are shifted by Oscillator.wave / 32 in opposite directions.
	 */
	public final void renderMainMenu(final Graphics g)
	{
		g.drawImage(menuImage, MainCanvas.originX, MainCanvas.originY, 0);
		
		int textWidth = TextRenderer.textWidth(mainMenuItems[selectedItem]);
		int iX = (MainCanvas.width - textWidth) / 2;
		int iY = (MainCanvas.offsetY + MainCanvas.gameHeight) - 32;
		
		// message
		TextRenderer.drawText(g, mainMenuItems[selectedItem], iX, iY, ((MainCanvas.frameCount % 2) == 0) ? 0xFFFFFFFF : 0xFFFFFF00, 0xFF000000, 253456);
		
		// left chevron
		TextRenderer.drawText(g, "<", (iX - 16) + (Oscillator.wave(MainCanvas.frameCount * 10) / 32), iY, 0xFFFFFFFF, 0xFF000000, 253456);
		
		// right chevron
		TextRenderer.drawText(g, ">", (iX + textWidth + 16) - TextRenderer.textWidth(">") - (Oscillator.wave(MainCanvas.frameCount * 10) / 32), iY, 0xFFFFFFFF, 0xFF000000, 253456);
	}
	
	/**
	 * Turns a flat level index held in cursorRow into a page and a row: index 10 gives pageIndex 1
	 * and cursorRow 2.
	 */
	public final void normalizeCursor()
	{
		pageIndex = cursorRow / 8;
		cursorRow %= 8;
	}
	
	/**
	 * The selected level is cursorRow + pageIndex * 8, so page 0 holds levels 0–7 and page 1 holds
	 * 8–14. Row 7 of page 1 would be 15, which the < 15 test rejects before levelStars is indexed.
	 * Only levels with stars can be started.
	 */
	private void updateLevelSelect()
	{
		// If the level has been cleared, start it on fire or left soft key
		if (MainCanvas.isKeyPressed(327680) && ((cursorRow + (pageIndex * 8)) < 15) && (levelStars[cursorRow + (pageIndex * 8)] > 0))
		{
			GameScreen.level = (cursorRow + (pageIndex * 8));
			GameScreen.lastLevel = true;
			MainCanvas.switchToWithMessage(6, new StringBuffer("\u8f7d\u5165\u7b2c").append(GameScreen.level + 1).append("\u5173\uff01").toString());
		}
		
		// back to main menu
		if (MainCanvas.isKeyPressed(131072))
		{
			menuState = MAIN_MENU;
			MainCanvas.switchTo(2);
		}
		
		// cursor up, wrapping to the other page
		if (MainCanvas.isKeyPressed(4096))
		{
			// Up from row 0 lands on row 7 of the other page, and down from row 7 lands on row 0
			// of the other page. With only pages 0 and 1, wrapping either way flips the page.
			if ((cursorRow - 1) < 0)
			{
				cursorRow = 8 - 1;
				pageIndex -= 1;
				
				if (pageIndex < 0)
				{
					pageIndex = 1;
				}
			}
			else
			{
				cursorRow -= 1;
			}
		}
		
		// cursor down, wrapping to the other page
		if (MainCanvas.isKeyPressed(8192))
		{
			if ((cursorRow + 1) > (8 - 1))
			{
				cursorRow = 0;
				pageIndex += 1;
				
				if (pageIndex > 1)
				{
					pageIndex = 0;
				}
			}
			else
			{
				cursorRow += 1;
				cursorRow %= 8;
			}
			
		}
		
		// Page updated
		if (MainCanvas.isKeyPressed(16384))
		{
			// Left and right flip the page but keep the row.
			pageIndex -= 1;
			
			if (pageIndex < 0)
			{
				pageIndex = 1;
			}
		}
		
		if (MainCanvas.isKeyPressed(32768))
		{
			pageIndex += 1;
			
			if (pageIndex > 1)
			{
				pageIndex = 0;
			}
		}
	}
	
	/**
	 * Rows start 8 pixels below the game origin and are spaced lineHeight + 2 apart, with the
	 * cursor 16 pixels in and the text at 32. Cleared levels show their number (index + 1) and
	 * star count, with the selected one blinking between two colours; the others are grey. Index
	 * 15 is skipped, so row 7 of page 1 stays empty.
	 */
	private void renderLevelSelect(final Graphics g)
	{
		MainCanvas.fillScreen(0x000000);
		
		// draw cursor
		TextRenderer.drawText(g, ">", MainCanvas.originX + 16 + (Oscillator.wave(MainCanvas.frameCount * 22) / 32),
		MainCanvas.originY + 8 + (TextRenderer.lineHeight + 2) * cursorRow, 0xFF00FF00, 0xFF000000, 16);
		
		// draw list level 0 - 7, 8 - 14 depending on pageIndex
		for (int i = 0; i < 8; ++i)
		{
			if ((i + (pageIndex * 8)) < 15)
			{
				if (levelStars[i + (pageIndex * 8)] > 0) // cleared
				{
					TextRenderer.drawText(g, new StringBuffer("\u7b2c").append(i + 1 + pageIndex * 8).
					append("\u5173:").append(levelStars[i + pageIndex * 8]).toString(),
					MainCanvas.originX + 32,
					MainCanvas.originY + 8 + (TextRenderer.lineHeight + 2) * i,
					(i == cursorRow) ? ((MainCanvas.frameCount % 2) == 0 ? 0xFFFFFFFF: 0xFFFFFF00) : 0xFF00FF00,
					0xFF000000, 16);
				}
				else // not cleared
				{
					TextRenderer.drawText(g, new StringBuffer("\u7b2c").append(i + 1 + pageIndex * 8)
					.append("\u5173\u672a\u901a\u8fc7").toString(),
					MainCanvas.originX + 32, MainCanvas.originY + 8 + (TextRenderer.lineHeight + 2) * i, 0x80808080, 0xFF000000, 16);
				}
			}
		}
		
		//final command bar
		TextRenderer.drawText(MainCanvas.graphics, "\u786e\u5b9a", originX + 2,
		originY + height - TextRenderer.lineHeight - 4, 0xFFFFFFFF, 0xFF000000, 253456);
		TextRenderer.drawText(MainCanvas.graphics, "\u8fd4\u56de", originX + width - TextRenderer.textWidth("\u8fd4\u56de") - 2,
		originY + height - TextRenderer.lineHeight - 4, 0xFFFFFFFF, 0xFF000000, 253456);
	}
	
	/**
	 * Fills the value strings that renderOptions draws; updateOptions keeps them current after
	 * each change.
	 */
	public final void syncOptionValues()
	{
		optionValues[0] = new StringBuffer().append(musicVolume).toString();
		optionValues[1] = new StringBuffer().append(effectVolume).toString();
	}
	
	/**
	 * Volumes react to held keys, so each frame with left or right down moves the value by 1,
	 * clamped to 0..100: holding right from 98 for five frames stops at 100. Music changes reach
	 * the player at once, while the effect volume is only stored and saved.
	 */
	private void updateOptions()
	{
		// Customizable Music/Sound Options, left/right held changes the value
		switch(optionIndex)
		{
			case 0: // Music Volume
				if (MainCanvas.isKeyHeld(16384))
				{
					if ((musicVolume - 1) < 0)
					{
						musicVolume = 0;
					}
					else
					{
						musicVolume -= 1;
					}
					
					optionValues[0] = new StringBuffer().append(musicVolume).toString();
					GameScreen.sounds[0].setVolume(musicVolume);
				}
				
				if (MainCanvas.isKeyHeld(32768))
				{
					if ((musicVolume + 1) > 100)
					{
						musicVolume = 100;
					}
					else
					{
						musicVolume += 1;
					}
					
					optionValues[0] = new StringBuffer().append(musicVolume).toString();
					GameScreen.sounds[0].setVolume(musicVolume);
				}
				
				break;
			case 1: // SFX Volume
				if (MainCanvas.isKeyHeld(16384))
				{
					if ((effectVolume - 1) < 0)
					{
						effectVolume = 0;
					}
					else
					{
						effectVolume -= 1;
					}
					
					optionValues[1] = new StringBuffer().append(effectVolume).toString();
				}
				
				
				if (MainCanvas.isKeyHeld(32768))
				{
					if ((effectVolume + 1) > 100)
					{
						effectVolume = 100;
					}
					else
					{
						effectVolume += 1;
					}
					
					optionValues[1] = new StringBuffer().append(effectVolume).toString();
				}
				
				
				break;
			
			default:
				// commit save file
				if (MainCanvas.isKeyPressed(327680))
				{
					menuState = MAIN_MENU;
					writeSaveData();
					MainCanvas.switchTo(2);
				}
				break;
		}
		
		// up
		if (MainCanvas.isKeyPressed(4096))
		{
			// Up and down wrap over the two option rows.
			if ((optionIndex - 1) < 0)
			{
				optionIndex = optionLabels.length - 1;
			}
			else
			{
				optionIndex -= 1;
			}
		}
		
		// down
		if (MainCanvas.isKeyPressed(8192))
		{
			if ((optionIndex + 1) > (optionLabels.length - 1))
			{
				optionIndex = 0;
			}
			else
			{
				optionIndex += 1;
			}
		}
		
		// save and go back to main menu
		if (MainCanvas.isKeyPressed(65536))
		{
			// Left soft key saves the volumes, together with the rest of the record, before
			// rebuilding into the main menu.
			menuState = MAIN_MENU;
			writeSaveData();
			MainCanvas.switchTo(2);
		}
	}
	
	/**
	 * Labels sit 8 pixels in and values at half the game width on the same rows. The chevrons wrap
	 * only the selected value, with the right one placed past that value's text width.
	 */
	private void renderOptions(final Graphics g)
	{
		MainCanvas.fillScreen(0x000000);
		
		for(int i = optionLabels.length - 1; i >= 0; --i)
		{
			TextRenderer.drawText(g, optionLabels[i],
			MainCanvas.originX + 8,
			MainCanvas.originY + 8 + (TextRenderer.lineHeight + 2) * i,
			(i == optionIndex) ? ((MainCanvas.frameCount % 2) == 0) ? 0xFFFFFFFF: 0xFFFFFF00 : 0xFF00FF00,
			0xFF000000,
			16);
			
			// draw value
			TextRenderer.drawText(g, optionValues[i], MainCanvas.originX + (MainCanvas.gameWidth / 2),
			MainCanvas.originY + 8 + (TextRenderer.lineHeight + 2) * i,
			(i == optionIndex) ? ((MainCanvas.frameCount % 2) == 0) ? 0xFFFFFFFF: 0xFFFFFF00 : 0xFF00FF00,
			0xFF000000,
			16);
		}
		
		// draw left chevron
		TextRenderer.drawText(g, "<", (MainCanvas.originX + (MainCanvas.gameWidth / 2)) - 16 + (Oscillator.wave(MainCanvas.frameCount * 22) / 32),
		MainCanvas.originY + 8 + (TextRenderer.lineHeight + 2) * optionIndex,
		0xFF00FF00,
		0xFF000000,
		16);
		
		// draw right chevron
		TextRenderer.drawText(g, ">",
		(MainCanvas.originX + (MainCanvas.gameWidth / 2)) + TextRenderer.textWidth(optionValues[optionIndex]) + 16 - (Oscillator.wave(MainCanvas.frameCount * 22) / 32),
		MainCanvas.originY + 8 + (TextRenderer.lineHeight + 2) * optionIndex,
		0xFF00FF00,
		0xFF000000,
		16);
		
		//final command bar
		TextRenderer.drawText(MainCanvas.graphics, "\u786e\u5b9a", originX + 2,
		originY + height - TextRenderer.lineHeight - 4, 0xFFFFFFFF, 0xFF000000, 253456);
	}
	
	/**
	 * Left soft key steps through the three help pages and wraps to the first; right soft key
	 * returns to the main menu.
	 */
	private void updateHelp()
	{
		// turn page, when reaches last page go back to first
		if (MainCanvas.isKeyPressed(65536))
		{
			helpPage++;
			helpPage %= helpTexts.length;
		}
		
		// back to main menu
		if (MainCanvas.isKeyPressed(131072))
		{
			menuState = MAIN_MENU;
			MainCanvas.switchTo(2);
		}
	}
	
	/**
	 * Lines are centred on the full screen width at y = 8 + 16 * i, measured from the top of the
	 * screen, not from the game origin.
	 */
	private void renderHelp(final Graphics g)
	{
		MainCanvas.fillScreen(0x000000);
		
		for(int i = 0; i < helpTexts[helpPage].length; ++i)
		{
			TextRenderer.drawText(g, helpTexts[helpPage][i], (MainCanvas.width - TextRenderer.textWidth(helpTexts[helpPage][i])) / 2, 8 + i * 16,
			0xFF00FF00,
			0xFF000000,
			16);
		}
		
		// final command bar
		TextRenderer.drawText(MainCanvas.graphics, "\u7ffb\u9875", originX + 2,
		originY + height - TextRenderer.lineHeight - 4, 0xFFFFFFFF, 0xFF000000, 253456);
		TextRenderer.drawText(MainCanvas.graphics, "\u8fd4\u56de", originX + width - TextRenderer.textWidth("\u8fd4\u56de") - 2,
		originY + height - TextRenderer.lineHeight - 4, 0xFFFFFFFF, 0xFF000000, 253456);
	}
	
	/**
	 * Same paging as help, over the two about pages.
	 */
	private void updateAbout()
	{
		// turn page, when reaches last page go back to first
		if (MainCanvas.isKeyPressed(65536))
		{
			aboutPage++;
			aboutPage %= aboutTexts.length;
		}
		
		// back to main menu
		if (MainCanvas.isKeyPressed(131072))
		{
			menuState = MAIN_MENU;
			MainCanvas.switchTo(2);
		}
	}
	
	private void renderAbout(final Graphics g)
	{
		// about menu - draw all lines
		MainCanvas.fillScreen(0x000000);
		
		for(int i = 0; i < aboutTexts[aboutPage].length; ++i)
		{
			TextRenderer.drawText(g, aboutTexts[aboutPage][i], (MainCanvas.width - TextRenderer.textWidth(aboutTexts[aboutPage][i])) / 2, 8 + i * 16,
			0xFF00FF00, 0xFF000000, 16);
		}
		
		// final command bar
		TextRenderer.drawText(MainCanvas.graphics, "\u7ffb\u9875", originX + 2,
		originY + height - TextRenderer.lineHeight - 4, 0xFFFFFFFF, 0xFF000000, 253456);
		TextRenderer.drawText(MainCanvas.graphics, "\u8fd4\u56de", originX + width - TextRenderer.textWidth("\u8fd4\u56de") - 2,
		originY + height - TextRenderer.lineHeight - 4, 0xFFFFFFFF, 0xFF000000, 253456);
	}
	
	//For RMS purpose and save file
	public static final void loadSaveData()
	{
		// Record layout: byte 0 holds the music volume and byte 1 the effect volume, byte 10 the
		// level and byte 11 the unlocked level. Bytes 12–13 hold the best score and 14–15 the
		// score, and from byte 20 there is one 16-bit value per level, 15 of them, ending at byte
		// 49.
		saveData = SaveStorage.readRecord();
		
		// A missing record, or one of any other length, is replaced by defaults (both volumes 50,
		// everything else 0) and written back at once, so later reads find a full-size record.
		if (saveData == null || saveData.length != 128)
		{
			System.out.println("RMS Data Init ");
			
			saveData = new byte[128];
			
			for (int i = 0; i < 128; ++i) // make sure defaults
			{
				saveData[i] = 0;
			}
			saveData[0] = 50;
			saveData[1] = 50;
			
			saveData[10] = 0; // level
			saveData[11] = 0; // unlockedLevel
			
			SaveStorage.writeShort(saveData, 12, (short) 0); // Best Score
			SaveStorage.writeShort(saveData, 14, (short) 0); // Score
			for(int i = 0; i < levelStars.length; ++i) // Level stars
			{
				SaveStorage.writeShort(saveData, 20 + i * 2, (short) 0);
			}
			
			SaveStorage.writeRecord(saveData);
		}
		
		
		// Bytes come back signed, which keeps the volumes intact because they stay within 0..100.
		// The & 0xFFFF below turns the stored shorts back into 0..65535.
		musicVolume = saveData[0];
		effectVolume = saveData[1];
		
		GameScreen.level = saveData[10];
		unlockedLevel = saveData[11];
		
		GameScreen.bestScore = SaveStorage.readShort(saveData, 12) & 0xFFFF;
		GameScreen.score = SaveStorage.readShort(saveData, 14) & 0xFFFF;
		
		for(int i = 0; i < levelStars.length; ++i)
		{
			levelStars[i] = SaveStorage.readShort(saveData, 20 + i * 2) & 0xFFFF;
		}
		
		System.out.println("Save Loaded ");
	}
	
	public static final void writeSaveData()
	{
		// Requires saveData to have been filled by loadSaveData, which the constructor does.
		// Volumes fit a byte since they stay within 0..100.
		saveData[0] = (byte) musicVolume;
		saveData[1] = (byte) effectVolume;
		
		saveData[10] = (byte) GameScreen.level;
		saveData[11] = (byte) unlockedLevel;
		
		// The short cast keeps only the low 16 bits, which loadSaveData reads back unsigned: scores
		// up to 65535 survive.
		SaveStorage.writeShort(saveData, 12, (short) GameScreen.bestScore);
		SaveStorage.writeShort(saveData, 14, (short) GameScreen.score);
		
		// Stars go into the same 16-bit slots from byte 20 that loadSaveData reads.
		for (int i = 0; i < levelStars.length; ++i)
		{
			SaveStorage.writeShort(saveData, 20 + i * 2, (short) levelStars[i]);
		}
		
		SaveStorage.writeRecord(saveData);
	}	
}
