/*
 * Drives the menus, the saved record, screen switches and the menu music through Harness, after
 * boot has deleted the record store, put the main menu at item 0 and built a fresh MainCanvas.
 * Most tests reach a screen with menu, which settles, sets MenuScreen.menuState and switches to
 * screen 2. They then send keys with press or hold and read the static fields of MenuScreen,
 * GameScreen and MainCanvas. Static fields that boot does not reset, such as GameScreen.level or
 * the volumes, carry over from earlier tests unless a test sets them. One test starts the real
 * GameMIDlet, whose own thread refreshes the canvas, so it waits with sleeps instead of running
 * frames by hand.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuJobsTest extends Harness {
	
	@Test
	public void theOpeningScreenComesFirstAndLeadsToTheMainMenu() throws Exception
	{
		// The two frame counts fall on either side of PlayScreen's limit of frameCount above 33:
		// 25 more frames is too few to leave, and 15 after that is enough.
		settle();
		assertTrue(screen() instanceof PlayScreen);
		frames(25);
		assertTrue(screen() instanceof PlayScreen);
		frames(15);
		settle();
		assertTrue(screen() instanceof MenuScreen);
		assertEquals(MenuScreen.MAIN_MENU, MenuScreen.menuState);
	}
	
	@Test
	public void theMainMenuWrapsAtBothEnds() throws Exception
	{
		menu(MenuScreen.MAIN_MENU);
		// The main menu has items 0 to 6. LEFT from item 0 wraps to 6, and RIGHT from 6 wraps back
		// to 0.
		press(LEFT);
		assertEquals(6, MenuScreen.selectedItem);
		press(RIGHT);
		assertEquals(0, MenuScreen.selectedItem);
		press(RIGHT);
		assertEquals(1, MenuScreen.selectedItem);
	}
	
	@Test
	public void newGameStartsOverAtLevelOne() throws Exception
	{
		menu(MenuScreen.MAIN_MENU);
		// FIRE on item 0 starts a new game, so the level, unlocked level and score set here must
		// all come back as 0.
		GameScreen.level = 5;
		MenuScreen.unlockedLevel = 3;
		GameScreen.score = 100;
		press(FIRE);
		settle();
		assertTrue(screen() instanceof GameScreen);
		assertEquals(0, GameScreen.level);
		assertEquals(0, MenuScreen.unlockedLevel);
		assertEquals(0, GameScreen.score);
	}
	
	@Test
	public void continueLoadsTheUnlockedLevel() throws Exception
	{
		// Loads first, so the write that follows carries the loaded or default values of every
		// other field.
		MenuScreen.loadSaveData();
		// Level 4's layer in the test resources places 143 tiles, more than a signed byte counts.
		MenuScreen.unlockedLevel = 4;
		MenuScreen.writeSaveData();
		menu(MenuScreen.MAIN_MENU);
		// With a record present, the main menu opens on item 1, the one that continues.
		assertEquals(1, MenuScreen.selectedItem);
		press(FIRE);
		settle();
		assertTrue(screen() instanceof GameScreen);
		assertEquals(4, GameScreen.level);
	}
	
	@Test
	public void levelSelectPagesAndStartsOnlyClearedLevels() throws Exception
	{
		MenuScreen.loadSaveData();
		MenuScreen.levelStars[9] = 5;
		MenuScreen.writeSaveData();
		// Only level 9 is given stars. Starting at row 0, UP wraps to row 7 of page 1, and DOWN
		// wraps back to row 0 of page 0.
		MenuScreen.cursorRow = 0;
		MenuScreen m = menu(MenuScreen.LEVEL_SELECT);
		press(UP);
		assertEquals(7, MenuScreen.cursorRow);
		assertEquals(1, m.pageIndex);
		press(DOWN);
		assertEquals(0, MenuScreen.cursorRow);
		assertEquals(0, m.pageIndex);
		press(RIGHT);
		assertEquals(1, m.pageIndex);
		// Row 0 of page 1 must not start anything: MainCanvas.ready stays true because no switch
		// has begun.
		press(FIRE);
		assertTrue("level 9 is not cleared", MainCanvas.ready);
		press(DOWN);
		press(LEFT);
		assertEquals(0, m.pageIndex);
		press(RIGHT);
		assertEquals(1, MenuScreen.cursorRow);
		// Row 1 of page 1 is level 9. Starting it from this list also sets lastLevel.
		press(FIRE);
		settle();
		assertTrue(screen() instanceof GameScreen);
		assertEquals(9, GameScreen.level);
		assertTrue(GameScreen.lastLevel);
		
		menu(MenuScreen.LEVEL_SELECT);
		// RIGHT_SOFT leaves level select for the main menu.
		press(RIGHT_SOFT);
		settle();
		assertEquals(MenuScreen.MAIN_MENU, MenuScreen.menuState);
	}
	
	@Test
	public void optionsChangeVolumesWithinRangeAndSaveThem() throws Exception
	{
		MenuScreen.loadSaveData();
		MenuScreen.musicVolume = 97;
		MenuScreen.writeSaveData();
		menu(MenuScreen.OPTION_SELECT);
		// A volume moves one step per frame held. 97 plus 5 would be 102, so this checks that it
		// is held at 100. On the next row, three frames of LEFT bring effectVolume to 47.
		hold(RIGHT, 5);
		assertEquals(100, MenuScreen.musicVolume);
		press(DOWN);
		hold(LEFT, 3);
		assertEquals(47, MenuScreen.effectVolume);
		press(LEFT_SOFT);
		// The fields are zeroed after LEFT_SOFT but before the switch ends. So the 100 and 47 seen
		// after settle are put back during the switch, not left over in the fields.
		MenuScreen.musicVolume = 0;
		MenuScreen.effectVolume = 0;
		settle();
		assertEquals(MenuScreen.MAIN_MENU, MenuScreen.menuState);
		assertEquals(100, MenuScreen.musicVolume);
		assertEquals(47, MenuScreen.effectVolume);
	}
	
	@Test
	public void helpAndAboutTurnPagesAndGoBack() throws Exception
	{
		MenuScreen m = menu(MenuScreen.HELP_SELECT);
		// Help turns forward with LEFT_SOFT and wraps from page 2 to page 0. About has pages 0 and
		// 1 only.
		press(LEFT_SOFT);
		press(LEFT_SOFT);
		assertEquals(2, m.helpPage);
		press(LEFT_SOFT);
		assertEquals(0, m.helpPage);
		press(RIGHT_SOFT);
		settle();
		assertEquals(MenuScreen.MAIN_MENU, MenuScreen.menuState);
		
		m = menu(MenuScreen.ABOUT_SELECT);
		press(LEFT_SOFT);
		assertEquals(1, m.aboutPage);
		press(LEFT_SOFT);
		assertEquals(0, m.aboutPage);
		press(RIGHT_SOFT);
		settle();
		assertEquals(MenuScreen.MAIN_MENU, MenuScreen.menuState);
	}
	
	@Test
	public void theExitItemEndsTheMIDlet() throws Exception
	{
		// The opening screen first, so only the MIDlet's own canvas can bring up a menu.
		settle();
		// initMIDlet starts GameMIDlet with its own 60 ms refresh thread. The loop then waits up
		// to ten seconds for its main menu to settle.
		emulator.initMIDlet(true);
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		assertTrue(midlet instanceof GameMIDlet);
		for (int i = 0; i < 100 && !(screen() instanceof MenuScreen && MainCanvas.ready && !MainCanvas.transitioning); i++)
		{
			Thread.sleep(100);
		}
		// Keys go to the canvas the MIDlet put on the display, not to the harness's canvas.
		MainCanvas running = (MainCanvas) Display.getDisplay(midlet).getCurrent();
		// LEFT is held for 300 ms, which spans several refreshes. It must still move only one
		// item, from 0 to 6, not further.
		running.keyPressed(LEFT);
		Thread.sleep(300);
		running.keyReleased(LEFT);
		assertEquals(6, MenuScreen.selectedItem);
		running.keyPressed(FIRE);
		// FIRE on item 6 ends the refresh loop. The emulator's current MIDlet must then change
		// within five seconds.
		for (int i = 0; i < 50 && MIDletBridge.getCurrentMIDlet() == midlet; i++)
		{
			Thread.sleep(100);
		}
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}
	
	@Test
	public void aMissingOrShortRecordIsReplacedAndWhatIsWrittenReadsBack() throws Exception
	{
		// A ten-byte record is too short, so loadSaveData uses defaults (music 50) and writes the
		// record again at its full 128 bytes.
		SaveStorage.writeRecord(new byte[10]);
		MenuScreen.musicVolume = 3;
		MenuScreen.loadSaveData();
		assertEquals(50, MenuScreen.musicVolume);
		assertEquals(128, SaveStorage.readRecord().length);
		
		MenuScreen.musicVolume = 33;
		MenuScreen.effectVolume = 44;
		GameScreen.level = 7;
		MenuScreen.unlockedLevel = 6;
		GameScreen.bestScore = 1234;
		GameScreen.score = 567;
		MenuScreen.levelStars[14] = 99;
		MenuScreen.writeSaveData();
		// Everything is zeroed, so each value asserted below can only have come from the record.
		// 1234 and 567 need more than one byte each.
		MenuScreen.musicVolume = MenuScreen.effectVolume = GameScreen.level = MenuScreen.unlockedLevel = 0;
		GameScreen.bestScore = GameScreen.score = MenuScreen.levelStars[14] = 0;
		MenuScreen.loadSaveData();
		assertEquals(33, MenuScreen.musicVolume);
		assertEquals(44, MenuScreen.effectVolume);
		assertEquals(7, GameScreen.level);
		assertEquals(6, MenuScreen.unlockedLevel);
		assertEquals(1234, GameScreen.bestScore);
		assertEquals(567, GameScreen.score);
		assertEquals(99, MenuScreen.levelStars[14]);
	}
	
	@Test
	public void aSwitchWipesOverTheOldScreenShowsItsMessageThenBuildsTheNewOne() throws Exception
	{
		Object old = menu(MenuScreen.MAIN_MENU);
		// For eight frames the wipe runs in phase 4 over the old screen, which stays current.
		MainCanvas.switchToWithMessage(6, "LOADING");
		for (int i = 0; i < 8; i++)
		{
			frame();
			assertSame(old, screen());
			assertEquals(4, MainCanvas.transitionPhase);
		}
		while (MainCanvas.transitioning)
		{
			frame();
		}
		// All is covered black but the message.
		int[] pixels = new int[MainCanvas.width * MainCanvas.height];
		image.getRGB(pixels, 0, MainCanvas.width, 0, 0, MainCanvas.width, MainCanvas.height);
		assertEquals(0, pixels[0] & 0xFFFFFF);
		boolean text = false;
		for (int i = 0; i < pixels.length; i++)
		{
			text |= (pixels[i] & 0xFFFFFF) == 0xFFFFFF;
		}
		assertTrue("the message is shown", text);
		assertSame(old, screen());
		// Only the frame after the wipe builds the GameScreen. That frame leaves the transition
		// under way in an odd phase.
		frame();
		assertTrue(screen() instanceof GameScreen);
		assertTrue(MainCanvas.transitioning && MainCanvas.transitionPhase % 2 == 1);
	}
	
	@Test
	public void theMenuMusicTakesNewVolumesAndPausesWhileHidden() throws Exception
	{
		menu(MenuScreen.OPTION_SELECT);
		// Four frames from the default 50 give 54, and sound 0 must take that level while it is
		// playing.
		hold(RIGHT, 4);
		assertEquals(54, GameScreen.sounds[0].volume);
		assertEquals(Player.STARTED, GameScreen.sounds[0].player.getState());
		// Hiding must stop the menu music. Showing the canvas again must start it, and volume must
		// still be 54 for resume to apply again.
		canvas.hideNotify();
		assertFalse(GameScreen.sounds[0].player.getState() == Player.STARTED);
		canvas.showNotify();
		assertEquals(Player.STARTED, GameScreen.sounds[0].player.getState());
		assertEquals(54, GameScreen.sounds[0].volume);
	}
}
