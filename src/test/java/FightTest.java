/*
 * Each test passes a nested Runnable to Midlet.run, which starts the game afresh and runs the
 * Runnable in the MIDlet's class loader, so it sees the game's statics. Each Runnable waits for
 * the first menu with Play.screen, then seeds Rocky.g_random (except Best) so fights repeat. It
 * moves through menus with Play.choose and steps fights by hand with Play.fight. It reads private
 * fight state through Play.field, and checks what was saved by clearing a value and reading the
 * save back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Career, training and survival played to their end from the menus. */
public class FightTest
{
	@Test
	public void careerFightWonMovesTheStageOnAndSavesIt() throws Exception
	{
		Midlet.run(Career.class);
	}

	public static class Career implements Runnable
	{
		public void run()
		{
			Play.screen();
			Rocky.g_random = new java.util.Random(1);
			Rocky.g_pr_stage = 3;
			// On the main menu the first item (601) opens screen 6; its first item (612) starts a
			// fight in mode 0 here, since stage 3 is odd.
			Play.choose(0);
			Play.choose(0);
			FightScreen fight = Rocky.g_fightScreen;
			Play.load();
			Play.readStory();
			// Play.field returns the boxed field value, so each cast must match the field's
			// declared type: Byte for the round index, Integer for the others.
			int round = ((Byte)Play.field(fight, "roundIndex")).intValue();
			int clock = ((Integer)Play.field(fight, "roundTimer")).intValue();
			int health = ((Integer)Play.field(fight, "opponentHealth")).intValue();
			Play.fight(100, true);
			assertTrue(((Integer)Play.field(fight, "roundTimer")).intValue() < clock);
			assertTrue(((Integer)Play.field(fight, "opponentHealth")).intValue() < health);
			// Play.fight stops early once the fight screen is gone, so 20000 is only an upper
			// bound on the ticks.
			Play.fight(20000, true);
			assertTrue(((Byte)Play.field(fight, "roundIndex")).intValue() > round);
			assertNull(Rocky.g_fightScreen);
			assertEquals(4, Rocky.g_fightOutcome);
			assertEquals(4, Rocky.g_pr_stage);
			assertEquals(4, Rocky.g_pr_bestStage);
			assertEquals(26, Rocky.g_frontEnd.screenId);
			// Clearing the stage first means the later 4 can only come from the save.
			Rocky.g_pr_stage = 0;
			assertTrue(Rocky.readSave());
			assertEquals(4, Rocky.g_pr_stage);
		}
	}

	@Test
	public void trainingRaisesTheStatsUpToTheirCaps() throws Exception
	{
		Midlet.run(Training.class);
	}

	public static class Training implements Runnable
	{
		public void run()
		{
			Play.screen();
			Rocky.g_random = new java.util.Random(2);
			// Lowering the cap to 2 lets a training run reach it, so power must end at exactly 2.
			Rocky.g_maxPower = 2;
			Play.choose(0);
			Play.choose(0);
			Play.load();
			Play.fight(40000, true);
			assertNull(Rocky.g_fightScreen);
			assertEquals(2, Rocky.g_pr_power);
			assertTrue(Rocky.g_pr_speed > 0);
			assertEquals(1, Rocky.g_pr_stage);
			assertEquals(6, Rocky.g_frontEnd.screenId);
			Rocky.g_pr_power = 0;
			Rocky.readSave();
			assertEquals(2, Rocky.g_pr_power);
		}
	}

	@Test
	public void survivalRunGoesFromOpponentToOpponentUntilALoss() throws Exception
	{
		Midlet.run(Survival.class);
	}

	public static class Survival implements Runnable
	{
		public void run()
		{
			Play.screen();
			Rocky.g_random = new java.util.Random(3);
			// A player with survival power and health.
			Rocky.g_survivalPower = 100;
			Rocky.g_survivalHealth = 100;
			// Down once reaches item 602, which opens the fighter list (screen 4). Its first
			// fighter, id 630, is always offered because its unlock stage is 0. This gives fighter
			// 630 - 624 = 6 and a carried health of 100 + 100 = 200.
			Play.choose(1);
			Play.choose(0);
			FightScreen first = Rocky.g_fightScreen;
			// Single ticks let the loop notice the moment the KO replaces the fight screen.
			for (int i = 0; i < 40000 && first == Rocky.g_fightScreen; i++) Play.fight(1, true);
			// A KO: the next opponent, with the health carried over.
			assertEquals(1, Rocky.g_survivalWins);
			assertNotSame(first, Rocky.g_fightScreen);
			assertEquals(Play.field(first, "playerHealth"), new Integer(Rocky.g_carriedHealth));
			assertTrue(Rocky.g_survivalTime > 0);
			// Standing still loses: the run is the best so far and the name is asked for.
			Play.fight(100000, false);
			assertNull(Rocky.g_fightScreen);
			assertEquals(10, Rocky.g_frontEnd.screenId);
			assertEquals(Rocky.g_survivalWins, Rocky.g_pr_bestWins);
			assertEquals(Rocky.g_survivalTime / 1000, Rocky.g_pr_bestTime);
		}
	}

	@Test
	public void survivalLossKeepsTheRunOnlyWhereItIsNotWorseThanTheBest() throws Exception
	{
		Midlet.run(Best.class);
	}

	public static class Best implements Runnable
	{
		/** Starts a survival run, then loses it with the given wins and time. */
		static void lose(int wins, int millis)
		{
			Play.choose(1);
			Play.choose(0);
			Play.load();
			Rocky.g_survivalWins = wins;
			Rocky.g_survivalTime = millis;
			// Each call loses with the given record; the three calls show 4 wins keeping the best,
			// equal wins taking the new time (42000 ms gives 42), and 6 wins replacing both.
			Rocky.g_fightOutcome = 3;
			Rocky.g_fightScreen.endRound(true);
			// The lost run leaves a front-end screen open; it is swapped for the main menu so the
			// next call's choose starts from screen 0.
			Rocky.g_frontEnd.close();
			Rocky.g_frontEnd = new FrontEndScreen(0);
		}

		public void run()
		{
			Play.screen();
			Rocky.g_pr_bestWins = 5;
			Rocky.g_pr_bestTime = 100;
			lose(4, 30000);
			assertEquals(5, Rocky.g_pr_bestWins);
			assertEquals(100, Rocky.g_pr_bestTime);
			lose(5, 42000);
			assertEquals(5, Rocky.g_pr_bestWins);
			assertEquals(42, Rocky.g_pr_bestTime);
			lose(6, 90000);
			assertEquals(6, Rocky.g_pr_bestWins);
			assertEquals(90, Rocky.g_pr_bestTime);
			Rocky.g_pr_bestWins = 0;
			Rocky.readSave();
			assertEquals(6, Rocky.g_pr_bestWins);
		}
	}
}
