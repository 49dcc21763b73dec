import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Story scenes before a training or fight, after a won fight, and the credits. */
public class StoryTest
{
	@Test
	public void openingStoryTypesOutThenTheTrainingGoesOn() throws Exception
	{
		Midlet.run(Opening.class);
	}

	public static class Opening implements Runnable
	{
		public void run()
		{
			Play.screen();
			Play.choose(0);
			Play.choose(0);
			FightScreen fight = Rocky.g_fightScreen;
			Play.load();
			StoryScene story = Rocky.g_storyScene;
			assertEquals(0, story.level);
			assertEquals(story, BaseCanvas.screens.lastElement());
			assertEquals(Boolean.TRUE, Play.field(fight, "paused"));
			Play.storyState(3);
			Play.paint();
			String full = Rocky.g_strings.get(700);
			assertTrue(story.textView.text.length() < full.length());
			// Fire completes the page, fire again turns it: the last page ends the story.
			Play.key(Play.FIRE);
			assertEquals(4, story.state);
			Play.paint();
			assertEquals(full, story.textView.text);
			Play.key(Play.FIRE);
			Play.sleep(1000);
			assertNull(Rocky.g_storyScene);
			assertFalse(BaseCanvas.screens.contains(story));
			assertEquals(Boolean.FALSE, Play.field(fight, "paused"));
			assertEquals(fight, Rocky.g_fightScreen);
		}
	}

	@Test
	public void closingStoryAfterAWonFightMovesTheCareerOn() throws Exception
	{
		Midlet.run(Closing.class);
	}

	public static class Closing implements Runnable
	{
		public void run()
		{
			Play.screen();
			Rocky.g_pr_stage = 5;
			Play.choose(0);
			Play.choose(0);
			FightScreen fight = Rocky.g_fightScreen;
			Play.load();
			Play.readStory();
			// Won on points, as the fight's own decision ends it.
			Rocky.g_fightOutcome = 2;
			fight.endRound(true);
			assertEquals(21 + 2, Rocky.g_storyScene.level);
			assertEquals(fight, Rocky.g_fightScreen);
			Play.readStory();
			assertNull(Rocky.g_fightScreen);
			assertEquals(6, Rocky.g_pr_stage);
			assertEquals(6, Rocky.g_frontEnd.screenId);
		}
	}

	@Test
	public void creditsFollowTheLastFightWithTheMusic() throws Exception
	{
		Midlet.run(Credits.class);
	}

	public static class Credits implements Runnable
	{
		public void run()
		{
			Play.screen();
			Rocky.g_pr_stage = 13;
			Rocky.g_pr_bestStage = 14;
			Play.choose(0);
			Play.choose(0);
			FightScreen fight = Rocky.g_fightScreen;
			Play.load();
			assertEquals(20, Rocky.g_storyScene.level);
			Play.readStory();
			Rocky.g_fightOutcome = 0;
			fight.endRound(true);
			StoryScene story = Rocky.g_storyScene;
			assertEquals(27, story.level);
			Play.storyState(3);
			Play.key(Play.FIRE);
			Play.key(Play.FIRE);
			assertTrue(story.showingCredits);
			assertTrue(Rocky.g_storyMusicStarted);
			Play.storyState(4);
			assertTrue(Play.texts(story).indexOf(Rocky.g_strings.get(599)) >= 0);
			// Only fire leaves the credits.
			Play.key(Play.UP);
			assertEquals(story, Rocky.g_storyScene);
			Play.key(Play.FIRE);
			Play.readStory();
			assertNull(Rocky.g_storyScene);
			assertEquals(0, Rocky.g_pr_stage);
			assertEquals(20, Rocky.g_frontEnd.screenId);
			Play.key(Play.FIRE);
			assertEquals(4, Rocky.g_frontEnd.screenId);
		}
	}

	@Test
	public void aStoryWithNoPagesOrSkippedAtOnceStillEnds() throws Exception
	{
		Midlet.run(Early.class);
	}

	public static class Early implements Runnable
	{
		public void run()
		{
			Play.screen();
			// A level with no pages closes by itself.
			Rocky.g_storyScene = new StoryScene(1, Rocky.g_frontEnd);
			for (int i = 0; i < 300 && null != Rocky.g_storyScene; i++) Play.sleep(20);
			assertNull(Rocky.g_storyScene);
			// The last level skipped before its first page goes to the credits.
			StoryScene story = new StoryScene(27, Rocky.g_frontEnd);
			Rocky.g_storyScene = story;
			story.handleKey(265, 101, 0);
			assertTrue(story.showingCredits);
			Play.storyState(4);
			assertTrue(Play.texts(story).indexOf(Rocky.g_strings.get(599)) >= 0);
		}
	}
}
