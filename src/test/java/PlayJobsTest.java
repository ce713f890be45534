/*
 * Plays levels through Harness. Each test builds a level with level or aimAtTwoOfColourZero, sets
 * GameScreen's fields directly (node positions and colours, the loaded ball, phase, shot and score
 * counters), then runs frames and checks chain size, node positions, state and the saved record.
 * Level 1 starts with 80 nodes, the marker at index 0 included. A ball that joins the chain adds
 * one node, and an item ball adds none, which is what the size checks count on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayJobsTest extends Harness {
	
	@Test
	public void aBallFiredIntoTwoOfItsColourPopsAllThree() throws Exception
	{
		// Ball 0 joins nodes 3 and 4 of colour 0, so 80 + 1 - 3 = 78 nodes are left, and the score
		// rises by 24.
		GameScreen s = aimAtTwoOfColourZero(0);
		int score = GameScreen.score;
		press(FIRE);
		frames(20);
		assertEquals(78, s.nodes.size());
		assertEquals(score + 24, GameScreen.score);
		// Within 80 more frames phase goes back to 0, and the chain has closed the gap the pops
		// left.
		frames(80);
		assertEquals(0, s.phase);
		assertClosed(s);
		
		// A ball that hits the chain less than 16 steps onto the path goes in too.
		s = level(0);
		for (int i = 0; i < s.nodes.size(); i++)
		{
			// Node 1 is at pos 20 - 16 = 4, under 16 steps in. The ball is placed in flight (phase
			// 1) at path point 4, in the <<8 units used for shooter coordinates, and must still
			// join, giving 81.
			node(s, i).pos = 20 - 16 * i;
			node(s, i).color = (byte) (i == 0 ? -1 : i % 2 + 1);
		}
		s.speed = 1;
		s.currentBubble = 0;
		s.shooterX = s.xs[4] << 8;
		s.shooterY = s.ys[4] << 8;
		s.phase = 1;
		frames(10);
		assertEquals(81, s.nodes.size());
	}
	
	@Test
	public void itemsDoWhatGameScreenSays() throws Exception
	{
		// 100: every ball of the touched colour goes.
		GameScreen s = aimAtTwoOfColourZero(100);
		// Nodes 3, 4 and 20 are the only colour 0 balls, so 80 - 3 = 77 are left.
		node(s, 20).color = 0;
		press(FIRE);
		frames(3);
		assertEquals(77, s.nodes.size());
		for (int i = 1; i < s.nodes.size(); i++)
		{
			assertTrue(node(s, i).color != 0);
		}
		// With that colour the last on the path, a ball fired while the pops show runs through.
		s = aimAtTwoOfColourZero(100);
		for (int i = 1; i < s.nodes.size(); i++)
		{
			node(s, i).color = 0;
		}
		press(FIRE);
		frames(3);
		assertEquals(1, s.nodes.size());
		// press runs one frame. frameCount must rise by exactly one across it.
		int painted = MainCanvas.frameCount;
		press(FIRE);
		assertEquals(painted + 1, MainCanvas.frameCount);
		
		// 101: nothing goes, and the chain stands still for 39 updates.
		s = aimAtTwoOfColourZero(101);
		press(FIRE);
		frames(3);
		// Node 1's pos is sampled three frames after firing. It must not move in the next 30
		// frames, and must have moved by ten frames after that.
		int pos = node(s, 1).pos;
		frames(30);
		assertEquals(80, s.nodes.size());
		assertEquals(pos, node(s, 1).pos);
		frames(10);
		assertTrue(node(s, 1).pos > pos);
		
		// 102: the slots from index + 5 down to index - 4 go, never the marker.
		s = aimAtTwoOfColourZero(102);
		press(FIRE);
		frames(3);
		assertEquals(72, s.nodes.size());
		
		// 103: on firing, every ball within 16 pixels of the launcher's x goes, with no flight.
		s = aimAtTwoOfColourZero(103);
		press(FIRE);
		assertTrue(s.nodes.size() < 80);
		assertTrue(s.phase != 1);
		for (int i = 1; i < s.nodes.size(); i++)
		{
			// A pos of 0 or below is off the path and is skipped before xs is indexed with it.
			assertTrue(node(s, i).pos <= 0 || Math.abs(s.xs[node(s, i).pos] - s.launcherX) >= 16);
		}
	}
	
	@Test
	public void clearingTheLastRoundWinsAndAKeyLoadsTheNextLevel() throws Exception
	{
		GameScreen s = level(0);
		// One shot left and only the marker in the chain: the next frame must set state 1. Five
		// more frames without a key must leave state 1 unchanged.
		s.shotsLeft = 1;
		s.levelScore = 50;
		s.nodes.setSize(1);
		frame();
		assertEquals(1, s.state);
		frames(5);
		assertEquals(1, s.state);
		press(FIRE);
		settle();
		assertNotSame(s, screen());
		assertEquals(1, GameScreen.level);
		// The record then holds 1 at byte 11 and the level score 50 at bytes 20 and 21.
		byte[] record = SaveStorage.readRecord();
		assertEquals(1, record[11]);
		assertEquals(50, SaveStorage.readShort(record, 20));
	}
	
	@Test
	public void aReplayedLevelGoesBackToTheMenuWithItsBestScore() throws Exception
	{
		GameScreen.lastLevel = true;
		GameScreen s = level(2);
		s.levelScore = 80;
		// Node 0 leads the chain, so putting it at mapLength brings the chain to the path's end.
		// With lastLevel set, the level returns to level select on row 2 and records its 80 in
		// levelStars[2].
		node(s, 0).pos = s.mapLength;
		for (int i = 0; i < 200 && !(screen() instanceof MenuScreen); i++)
		{
			frame();
		}
		settle();
		assertEquals(MenuScreen.LEVEL_SELECT, MenuScreen.menuState);
		assertEquals(2, MenuScreen.cursorRow);
		assertEquals(80, MenuScreen.levelStars[2]);
	}
	
	@Test
	public void theChainReachingTheEndLosesAndAKeyLoadsTheSameLevel() throws Exception
	{
		GameScreen s = level(3);
		node(s, 0).pos = s.mapLength;
		for (int i = 0; i < 200 && s.state == 0; i++)
		{
			frame();
		}
		// State 2 is the loss. FIRE there builds a new GameScreen for the same level.
		assertEquals(2, s.state);
		press(FIRE);
		settle();
		assertNotSame(s, screen());
		assertTrue(screen() instanceof GameScreen);
		assertEquals(3, GameScreen.level);
	}
	
	@Test
	public void theSoftKeysPauseAndHideTheLevel() throws Exception
	{
		GameScreen s = level(0);
		// LEFT_SOFT pauses and the chain stays still; RIGHT_SOFT resumes. A further RIGHT_SOFT
		// sets MainCanvas.hidden, which also freezes the chain, and another clears it.
		press(LEFT_SOFT);
		int pos = node(s, 1).pos;
		frames(5);
		assertEquals(pos, node(s, 1).pos);
		press(RIGHT_SOFT);
		frames(2);
		assertTrue(node(s, 1).pos > pos);
		
		press(RIGHT_SOFT);
		assertTrue(MainCanvas.hidden);
		pos = node(s, 1).pos;
		frames(5);
		assertEquals(pos, node(s, 1).pos);
		press(RIGHT_SOFT);
		assertFalse(MainCanvas.hidden);
		
		// Pausing and then pressing LEFT_SOFT again leaves the level for the main menu.
		press(LEFT_SOFT);
		press(LEFT_SOFT);
		settle();
		assertTrue(screen() instanceof MenuScreen);
		assertEquals(MenuScreen.MAIN_MENU, MenuScreen.menuState);
	}
}
