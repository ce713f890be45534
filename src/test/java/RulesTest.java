/*
 * Drives game scenarios through the shared harness and checks the rules they trigger: equal
 * colours meeting across a gap chain into another pop with bonus points, unequal colours push the
 * chain back before play resumes, absent pack entries or files give null, and key codes map to
 * state bits.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RulesTest extends Harness {
	
	/**
	 * Pops nodes 3 and 4 with a ball of their colour, leaving node 2 and the old node 5 of colour
	 * 1 facing across the gap, and node 6 of the given colour behind them.
	 */
	private GameScreen popBetweenEqualColours(final int sixth) throws Exception
	{
		GameScreen s = aimAtTwoOfColourZero(0);
		node(s, 5).color = 1;
		node(s, 6).color = (byte) sixth;
		press(FIRE);
		return s;
	}
	
	@Test
	public void equalColoursAcrossAGapCloseItAndPopAsAChain() throws Exception
	{
		GameScreen s = popBetweenEqualColours(1);
		int score = GameScreen.score;
		// The loop is capped so that a rule that never reaches the awaited phase fails the
		// assertion instead of hanging the test.
		for (int i = 0; i < 60 && s.phase != 4; i++)
		{
			frame();
		}
		assertEquals(4, s.phase);
		frame();
		assertEquals(75, s.nodes.size());
		assertEquals(6, s.bonusPoints);
		frames(10);
		// Expects a gain of 72: 3*8 plus the 6 bonus points times 8.
		assertEquals(score + 3 * 8 + 6 * 8, GameScreen.score);
	}
	
	@Test
	public void aClosedGapWithoutAPopRecoilsThenRollsOn() throws Exception
	{
		GameScreen s = popBetweenEqualColours(2);
		for (int i = 0; i < 60 && s.phase != 5; i++)
		{
			frame();
		}
		assertEquals(5, s.phase);
		// The landing position is recorded so that the recoil shows up as a smaller pos for node
		// 1.
		int landed = node(s, 1).pos;
		for (int i = 0; i < 30 && s.phase == 5; i++)
		{
			frame();
		}
		assertTrue("the joined chain is pushed back", node(s, 1).pos < landed);
		assertEquals(0, s.phase);
		assertEquals(78, s.nodes.size());
		assertClosed(s);
	}
	
	@Test
	public void aPackWithoutTheEntryGivesNull() throws Exception
	{
		assertNull(SaveStorage.loadData("/MapData/MapData.pak", "15"));
		assertNull(SaveStorage.loadData("/Missing.pak", "00"));
		assertNotNull(SaveStorage.loadData("/MapData/MapData.pak", "14"));
	}
	
	@Test
	public void sharedKeyCodesGiveOneBitAndUnknownCodesNone() throws Exception
	{
		menu(MenuScreen.MAIN_MENU);
		press(-11);
		assertTrue(MainCanvas.isKeyPressed(131072));
		// Codes -11 and -7 must both set the same bit, 131072.
		press(-7);
		assertTrue(MainCanvas.isKeyPressed(131072));
		press(999);
		assertFalse(MainCanvas.isKeyPressed(-1));
		canvas.keyPressed('4');
		// The unknown code 999 must not disturb bit 16, which '4' sets.
		canvas.keyPressed(999);
		frame();
		assertTrue(MainCanvas.isKeyHeld(16));
	}
}
