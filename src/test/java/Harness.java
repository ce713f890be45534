import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * The game's canvas inside MicroEmulator without a window, set up as org.microemu.app.Headless
 * does it, with an in-memory record store. Frames are run by hand: refresh, then paint on an
 * off-screen image.
 */
public abstract class Harness {
	
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	
	static Common emulator;
	
	MainCanvas canvas;
	Image image;
	Graphics g;
	
	@Before
	public final void boot() throws Exception
	{
		if (emulator == null)
		{
			Field field = Headless.class.getDeclaredField("emulator");
			field.setAccessible(true);
			emulator = (Common) field.get(new Headless());
			emulator.initParams(new ArrayList(Arrays.asList("--rms", "memory", "--appclassloader", "system", "GameMIDlet")),
					new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		}
		try {
			RecordStore.deleteRecordStore(SaveStorage.RECORD_STORE);
		} catch (Exception none) {
		}
		MenuScreen.menuState = MenuScreen.MAIN_MENU;
		MenuScreen.selectedItem = 0;
		GameScreen.lastLevel = false;
		GameMIDlet.exitRequested = false;
		canvas = new MainCanvas();
		image = Image.createImage(MainCanvas.width, MainCanvas.height);
		g = image.getGraphics();
	}
	
	final void frame()
	{
		canvas.refresh();
		canvas.paint(g);
	}
	
	final void frames(final int n)
	{
		for (int i = 0; i < n; i++)
		{
			frame();
		}
	}
	
	final void press(final int key)
	{
		canvas.keyPressed(key);
		frame();
		canvas.keyReleased(key);
	}
	
	final void hold(final int key, final int n)
	{
		canvas.keyPressed(key);
		frames(n);
		canvas.keyReleased(key);
	}
	
	/**
	 * Runs frames until no switch or wipe is under way.
	 */
	final void settle()
	{
		for (int i = 0; i < 100; i++)
		{
			frame();
			if (!MainCanvas.transitioning && MainCanvas.ready)
			{
				return;
			}
		}
		assertTrue("the screen never settled", false);
	}
	
	static final Object screen() throws Exception
	{
		Field field = MainCanvas.class.getDeclaredField("currentScreen");
		field.setAccessible(true);
		return field.get(null);
	}
	
	final MenuScreen menu(final int state) throws Exception
	{
		settle();
		MenuScreen.menuState = state;
		MainCanvas.switchTo(2);
		settle();
		return (MenuScreen) screen();
	}
	
	final GameScreen level(final int level) throws Exception
	{
		menu(MenuScreen.MAIN_MENU);
		GameScreen.level = level;
		MainCanvas.switchTo(6);
		settle();
		return (GameScreen) screen();
	}
	
	static final Node node(final GameScreen s, final int i)
	{
		return (Node) s.nodes.elementAt(i);
	}
	
	/**
	 * Lays the whole chain 16 apart with node a right above the launcher on the lowest row, at
	 * speed 1, coloured 2, 1, 2, 1... from node 1 on.
	 */
	static final void lay(final GameScreen s, final int a)
	{
		int base = 0;
		while (s.xs[base] != s.launcherX || s.ys[base] != 168)
		{
			base++;
		}
		for (int i = 0; i < s.nodes.size(); i++)
		{
			node(s, i).pos = base + 16 * (a - i);
			node(s, i).color = (byte) (i == 0 ? -1 : i % 2 + 1);
		}
		s.speed = 1;
	}
	
	/**
	 * Level 1 with node 3 above the launcher, nodes 3 and 4 of colour 0 and the given ball loaded.
	 */
	final GameScreen aimAtTwoOfColourZero(final int ball) throws Exception
	{
		GameScreen s = level(0);
		lay(s, 3);
		node(s, 3).color = 0;
		node(s, 4).color = 0;
		s.nextBubble = ball;
		return s;
	}
	
	static final void assertClosed(final GameScreen s)
	{
		for (int i = 2; i < s.nodes.size(); i++)
		{
			assertTrue("gap behind node " + (i - 1), node(s, i - 1).pos - node(s, i).pos <= 16);
		}
	}
}
