/*
 * Plays the real game end to end, one test per job a player can do. Each test begins with a new
 * game whose records are wiped (Game.start or Game.toMainMenu with false), then drives it only
 * through key presses sent by Game.press and Game.choose. Progress is read back by reflection from
 * the screen's fields, chiefly the phase in state2 and the menu position. Every wait goes through
 * Game.until, which polls and fails with the wait's name on timeout, so no step relies on a fixed
 * delay. Only savedStateSurvivesRestart starts a second game with true to keep the saved record.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** One test for each job of the game, played through the real MIDlet in MicroEmulator. */
public class JobsTest {

	// 1. publisher logo, animated splash, title, the sound question, the loading bar, the main menu
	@Test
	public void startShowsSplashesSoundQuestionLoadingAndMainMenu() throws Exception {
		// Game.start rather than toMainMenu, so that the splash screens shown before the sound
		// question can still be observed.
		Game g = Game.start(false);
		List<Integer> splashes = new ArrayList<Integer>();
		// Splash indexes are sampled only while loadStep is 1, and each of 0 to 2 is added once in
		// the order first seen. The assertion below therefore checks both that all three splashes
		// appeared and that they came in order.
		Game.until("the sound question", 30000, () -> {
			int s = g.integer("splashIndex");
			if (g.integer("loadStep") == 1 && s >= 0 && s < 3 && !splashes.contains(s))
				splashes.add(s);
			// Phase 70 with menu position 5 is the sound question, the same condition
			// Game.toMainMenu waits on.
			return g.phase() == 70 && g.screen.menuPosition == 5;
		});
		assertEquals(Arrays.asList(0, 1, 2), splashes);
		// The question offers label 5 and then label 6; label 6 is the answer toMainMenu uses, and
		// the volume of 0 checked at the end shows it turns sound off.
		assertArrayEquals(new String[] { g.label(5), g.label(6) }, g.screen.items);
		g.choose(g.label(6));
		// The loading bar must appear within 2 s of the answer: phase 90 with loadStep at least 3.
		Game.until("the loading bar", 2000, () -> g.phase() == 90 && g.integer("loadStep") >= 3);
		Game.until("the main menu", 30000, () -> g.inMenu(0));
		assertArrayEquals(new String[] { g.label(1), g.label(2), g.label(7), g.label(3), g.label(4) }, g.screen.items);
		assertEquals(0, g.integer("volume"));
	}

	// 2. New game, difficulty with its worlds, loading label, tutorial, stage label, play
	@Test
	public void newGameGoesThroughDifficultyAndStageIntroToPlay() throws Exception {
		// The difficulty menu is menu 9, with three entries and the middle one, index 1,
		// preselected.
		Game g = Game.toMainMenu(false);
		g.choose(g.label(1));
		Game.until("the difficulty menu", 5000, () -> g.inMenu(9));
		assertArrayEquals(new String[] { g.label(34), g.label(35), g.label(36) }, g.screen.items);
		assertEquals(1, g.screen.selectedIndex);
		// The subtitle follows the selection: 4 worlds for the preselected entry, 3 after one UP
		// to the first entry.
		Game.until("the subtitle", 2000, () -> "4 worlds".equals(g.get("subtitle")));
		g.press(Game.UP);
		Game.until("the subtitle", 2000, () -> "3 worlds".equals(g.get("subtitle")));
		g.press(Game.FIRE);
		// After the choice the game goes through the loading label (phase 10), the tutorial (phase
		// 32, left with SOFT_LEFT), and the stage label (phase 20 with screenPhase 2) before play
		// (phase 0).
		Game.until("the loading label", 5000, () -> g.phase() == 10);
		Game.until("the tutorial text", 15000, () -> g.phase() == 32);
		g.press(Game.SOFT_LEFT);
		Game.until("the stage label", 5000, () -> g.phase() == 20 && g.integer("screenPhase") == 2);
		Game.until("play", 10000, () -> g.phase() == 0);
		assertEquals(0, g.screen.roundIndex);
		assertEquals(0, g.screen.worldIndex);
		assertEquals(0, g.screen.stageIndex);
	}

	// 3. numbers shoot monsters for their reward, 5 recentres the crosshair, a digit with no target is a miss
	@Test
	public void playShootsNumberedMonstersRecentresAndMisses() throws Exception {
		Game g = Game.toMainMenu(false);
		g.newGame(1);
		// One-element array because the lambda can only write into an effectively final variable;
		// the unit it finds is used after the wait.
		Unit[] target = new Unit[1];
		Game.until("a numbered monster", 20000, () -> (target[0] = g.numbered()) != null);
		// Money and reward are read before the key press so the sum can be checked exactly after
		// the death.
		int money = g.integer("totalScore");
		int reward = target[0].reward;
		// Digit key code for the monster's number, e.g. attackIndex 3 gives '0' + 3, the key code
		// of '3'.
		g.press('0' + target[0].attackIndex);
		Game.until("the monster's death", 5000, () -> target[0].state >= 6);
		assertEquals(money + reward, g.integer("totalScore"));

		// After the shot crosshairB has left x 600, and key 5 brings it back to (600, 500).
		MovingActor crosshair = (MovingActor) g.get("crosshairB");
		assertTrue(crosshair.isActive() && crosshair.x != 600);
		g.press('5');
		Game.until("the crosshair at the centre", 3000, () -> crosshair.x == 600 && crosshair.y == 500);

		// Finds the lowest digit that no unit and no effect sprite carries, e.g. with 1 and 2 in
		// use it stops at 3, so pressing it can hit nothing.
		int kills = g.integer("shotCount");
		int free = 1;
		while (Unit.findByAttackIndex(free) != null || EffectSprite.findById(free) != null)
			free++;
		g.press('0' + free);
		// A miss still counts as a shot and clears noMiss, while lives stay at 3.
		assertEquals(kills + 1, g.integer("shotCount"));
		assertFalse(g.bool("noMiss"));
		assertEquals(3, g.integer("lives"));
	}

	// 4. stage end: bonus tally counted into the money, key 0 hurries it, left soft key opens the shop
	@Test
	public void stageEndTalliesBonusesThenOpensShop() throws Exception {
		Game g = Game.toMainMenu(false);
		g.newGame(1);
		// Shoots at most one numbered monster per poll until phase 11, the stage end, allowing up
		// to two minutes of play.
		Game.until("the stage end", 120000, () -> {
			g.shootOne();
			return g.phase() == 11;
		});
		// The bonus amounts are in place as soon as phase 11 is reached; entries 0 and 2 are fixed
		// at 100 and 50 in this play.
		int[] cash = (int[]) g.get("bonusCash");
		assertEquals(100, cash[0]);
		assertEquals(50, cash[2]);
		// Read at the stage end and compared again in the shop, which shows the tally and the
		// opening of the shop add nothing to totalScore.
		int total = g.integer("totalScore");
		Game.until("the first bonus", 5000, () -> g.phase() == 12);
		// Key 0 during the first bonus (phase 12) sets actionLocked at once, before the tally
		// finishes.
		g.press('0');
		assertTrue(g.bool("actionLocked"));
		Game.until("the end of the tally", 30000, () -> g.phase() == 14);
		assertEquals(0, g.integer("roundScore"));
		// The shop key is sent only after the money counter stops, as Game.buy also waits.
		Game.until("the counter", 5000, () -> !((DigitCounter) g.get("hudPanel")).changed);
		g.press(Game.SOFT_LEFT);
		Game.until("the shop", 5000, () -> g.phase() == 35);
		assertEquals(total, g.integer("totalScore"));
		// stageIndex is already 1 in the shop, so the stage counter moves on before the shop is
		// shown.
		assertEquals(1, g.screen.stageIndex);
	}

	// 5. shop: browse, buy what is affordable and enabled, description, continue to the next stage
	@Test
	public void shopBuysShowsInfoAndContinues() throws Exception {
		Game g = Game.toMainMenu(false);
		// shopAt(0, 1) uses the cheats' stage select, which puts 10000 money in the shop.
		g.shopAt(0, 1);
		assertEquals(10000, g.integer("totalScore"));
		// Item 1 is refused while all lives are left, so the money is unchanged.
		g.buy(1);
		assertEquals("extra life needs a lost life", 10000, g.integer("totalScore"));
		// Item 2 costs 500 and adds a life slot, taking lifeSlots from 3 to 4.
		g.buy(2);
		assertEquals(9500, g.integer("totalScore"));
		assertEquals(4, g.integer("lifeSlots"));
		// Item 3 costs 1500 (9500 to 8000) and is then marked bought, so the following FIRE on it
		// charges nothing.
		g.buy(3);
		assertEquals(8000, g.integer("totalScore"));
		assertTrue(((boolean[]) g.get("itemBought"))[3]);
		g.press(Game.FIRE);
		assertEquals("a bought weapon is not sold twice", 8000, g.integer("totalScore"));
		// SOFT_RIGHT switches to the description (phase 36) and back to the shop (phase 35).
		g.press(Game.SOFT_RIGHT);
		Game.until("the description", 2000, () -> g.phase() == 36);
		g.press(Game.SOFT_RIGHT);
		Game.until("the shop", 2000, () -> g.phase() == 35);
		// Three LEFT presses browse from item 3 back towards item 0; continueToPlay presses RIGHT
		// only while the index is not yet 0.
		g.press(Game.LEFT);
		g.press(Game.LEFT);
		g.press(Game.LEFT);
		g.continueToPlay();
		assertEquals(1, g.screen.stageIndex);
	}

	// 6. weapons: bought weapon with ammo, two crosshairs, grenade kills every numbered monster
	@Test
	public void weaponsUseAmmoTwoCrosshairsAndGrenades() throws Exception {
		Game g = Game.toMainMenu(false);
		g.shopAt(0, 1);
		// Items 4 and 5 together leave play with weapon 2 selected and both crosshairs active.
		g.buy(4);
		g.buy(5);
		g.continueToPlay();
		// The game's own ammo array, so the later reads and the write below see and change live
		// values.
		int[] ammo = (int[]) g.get("ammo");
		assertEquals(2, g.integer("weapon"));
		assertTrue(((MovingActor) g.get("crosshairA")).isActive() && ((MovingActor) g.get("crosshairB")).isActive());
		Unit[] target = new Unit[1];
		Game.until("a numbered monster", 20000, () -> (target[0] = g.numbered()) != null);
		g.press('0' + target[0].attackIndex);
		// One shot with the bought weapon takes its ammo from 50 to 49.
		Game.until("the shot", 5000, () -> ammo[2] == 49);

		// Collects the live numbered monsters, including any with a crosshair already flying,
		// until at least two are on screen at once.
		List<Unit> numbered = new ArrayList<Unit>();
		Game.until("two numbered monsters", 30000, () -> {
			numbered.clear();
			for (int i = Unit.unitCount; --i >= 0;)
				if (Unit.units[i].attackIndex > 0 && Unit.units[i].state < 6)
					numbered.add(Unit.units[i]);
			return numbered.size() >= 2;
		});
		int money = g.integer("totalScore");
		// Key 0 throws the grenade: ammo[3] goes to 0 and the current weapon stays 2.
		g.press('0');
		Game.until("the grenade", 5000, () -> ammo[3] == 0 && g.integer("weapon") == 2);
		int killed = 0;
		// Every collected monster must have died or lost its number; at least one death and a
		// higher totalScore show the grenade paid out.
		for (Unit u : numbered) {
			assertTrue("no number left after the grenade", u.state >= 6 || u.attackIndex < 0);
			if (u.state >= 6)
				killed++;
		}
		assertTrue(killed > 0 && g.integer("totalScore") > money);

		// Ammo written straight to 1, so the next shot empties it and the game falls back to
		// weapon 0.
		ammo[2] = 1;
		Game.until("a numbered monster", 20000, () -> (target[0] = g.numbered()) != null);
		g.press('0' + target[0].attackIndex);
		Game.until("the pistol", 5000, () -> g.integer("weapon") == 0);
	}

	// 7. boss stage: name label, a boss that comes back (life pips), a countdown
	@Test
	public void bossComesBackUntilItsPipsAreGone() throws Exception {
		Game g = Game.toMainMenu(false);
		// Stage index 3 of world 0 is the boss stage; its boss starts with 9 lives.
		g.shopAt(0, 3);
		g.continueToPlay();
		assertEquals(3, g.screen.stageIndex);
		assertEquals(9, Unit.bossLives);
		int clock = g.integer("bossClockMs");
		// Play leaves phase 0 once the boss is beaten; the boss clock must have counted down below
		// its start value by then.
		Game.until("the boss beaten", 60000, () -> {
			g.shootOne();
			return g.phase() != 0;
		});
		assertEquals(0, Unit.bossLives);
		assertTrue(g.integer("bossClockMs") < clock);
		Game.until("the stage end", 10000, () -> g.phase() == 11);
		// bonusCash[6] is the time bonus, positive when the boss falls before its clock runs out.
		assertTrue("time bonus", ((int[]) g.get("bonusCash"))[6] > 0);
		assertEquals(1, g.screen.worldIndex);
	}

	// 8. game over: label, statistics, high scores with the new entry, main menu
	@Test
	public void gameOverShowsStatisticsAndHighScores() throws Exception {
		Game g = Game.toMainMenu(false);
		g.newGame(1);
		// Shoots only until the money reaches 10, then lets the monsters win so that the game ends
		// by lives and not by time.
		Game.until("two kills", 60000, () -> {
			if (g.integer("totalScore") < 10)
				g.shootOne();
			return g.integer("totalScore") >= 10;
		});
		Game.until("game over", 120000, () -> g.phase() == 15);
		assertEquals(0, g.integer("lives"));
		assertFalse(g.bool("timeUp"));
		g.press(Game.SOFT_LEFT);
		Game.until("the statistics", 3000, () -> g.phase() == 40);
		// Each kill in this play is worth 5, so 10 money means 2 kills.
		assertEquals(g.integer("totalScore") / 5, g.integer("monstersKilled"));
		g.press(Game.SOFT_LEFT);
		Game.until("the high scores", 3000, () -> g.phase() == 31);
		// The new score lands in the last high score slot, 4.
		assertEquals(4, g.integer("bestSlot"));
		assertEquals(g.integer("totalScore"), ((int[]) g.get("topScores"))[4]);
		g.press(Game.SOFT_LEFT);
		Game.until("the main menu", 3000, () -> g.inMenu(0));
	}

	// 9. winning: after the last world, congratulations, the ending, the final text, the high scores
	@Test
	public void winningLastWorldShowsEndingAndHighScores() throws Exception {
		Game g = Game.toMainMenu(false);
		// The last stage of the last world; the purchases end with buy(0), which continues to play
		// without waiting for phase 0.
		g.shopAt(3, 3);
		g.buy(4);
		g.buy(5);
		g.buy(5);
		g.buy(0);
		// Phase 14 is the end of the last stage's tally; what follows it here is the
		// congratulations (phase 40 with header 33), not the shop.
		Game.until("the last boss beaten", 150000, () -> {
			g.shootOne();
			return g.phase() == 14;
		});
		g.press(Game.SOFT_LEFT);
		Game.until("the congratulations", 3000, () -> g.phase() == 40 && g.integer("headerIndex") == 33);
		g.press(Game.SOFT_LEFT);
		Game.until("the ending", 3000, () -> g.phase() == 50);
		g.press(Game.SOFT_LEFT);
		// During phase 51 the type of endingUnit is recorded once each, in first-seen order, until
		// the final text at phase 52.
		List<Integer> shown = new ArrayList<Integer>();
		Game.until("the final text", 60000, () -> {
			Unit m = (Unit) g.get("endingUnit");
			if (g.phase() == 51 && !shown.contains(m.type))
				shown.add(m.type);
			return g.phase() == 52;
		});
		assertEquals(Arrays.asList(2, 4, 0, 3, 1, 7, 6, 5, 8), shown);
		g.press(Game.SOFT_LEFT);
		Game.until("the high scores", 3000, () -> g.phase() == 31);
		// The winning score takes slot 0, and its level is 3 * 4 + 3 = 15, the same world * 4 +
		// stage count that shopAt presses RIGHT for.
		assertEquals(0, g.integer("bestSlot"));
		assertEquals(3 * 4 + 3, ((int[]) g.get("topLevels"))[0]);
	}

	// 10. pause: right soft key opens the menu with Continue; hiding shows the paused screen, 0 resumes
	@Test
	public void pauseMenuAndHiddenScreenResume() throws Exception {
		Game g = Game.toMainMenu(false);
		g.newGame(1);
		// In play SOFT_RIGHT opens menu position 0, but with label 0 first and header 14 instead
		// of the main menu's items.
		g.press(Game.SOFT_RIGHT);
		Game.until("the pause menu", 3000, () -> g.inMenu(0));
		assertEquals(g.label(0), g.screen.items[0]);
		assertEquals(14, g.integer("headerIndex"));
		g.choose(g.label(0));
		Game.until("play", 3000, () -> g.phase() == 0);
		// Called directly as the platform would when the canvas is hidden; the game then shows the
		// paused screen, phase 80.
		g.screen.hideNotify();
		Game.until("the paused screen", 3000, () -> g.phase() == 80);
		g.press('0');
		Game.until("play", 3000, () -> g.phase() == 0);
		assertTrue(g.bool("gameActive"));
	}

	// 11. help: four topics, each a text that scrolls, back to the list
	@Test
	public void helpTopicsScrollAndGoBack() throws Exception {
		Game g = Game.toMainMenu(false);
		g.choose(g.label(2));
		Game.until("the help menu", 3000, () -> g.inMenu(1));
		assertArrayEquals(new String[] { g.label(27), g.label(28), g.label(29), g.label(30) }, g.screen.items);
		g.choose(g.label(28));
		Game.until("the help text", 3000, () -> g.phase() == 72);
		// At the top of the help text scrollFlags is exactly 2; after one DOWN the low bit is set
		// too.
		assertEquals(2, g.screen.scrollFlags());
		g.press(Game.DOWN);
		Game.until("the scroll", 3000, () -> (g.screen.scrollFlags() & 1) > 0);
		g.press(Game.SOFT_RIGHT);
		Game.until("the help menu", 3000, () -> g.inMenu(1));
		// Going back keeps the chosen topic, label 28, selected at index 1.
		assertEquals(1, g.screen.selectedIndex);
	}

	// 12. about: text with the version from the MIDlet's attributes
	@Test
	public void aboutShowsVersionFromJad() throws Exception {
		Game g = Game.toMainMenu(false);
		g.choose(g.label(7));
		Game.until("the about text", 3000, () -> g.phase() == 72);
		// The version comes from game.jad, which Game.start passes to the emulator through
		// --propertiesjad.
		String text = (String) g.get("text");
		assertTrue(text, text.contains("Version 1.0.0"));
		g.press(Game.SOFT_RIGHT);
		Game.until("the main menu", 3000, () -> g.inMenu(0));
		// Going back leaves About selected in the main menu.
		assertEquals(g.label(7), g.screen.items[g.screen.selectedIndex]);
	}

	// 13. options: sound, vibration, high scores, reset high scores with a confirmation
	@Test
	public void optionsSetSoundVibrationAndResetScores() throws Exception {
		Game g = Game.toMainMenu(false);
		g.choose(g.label(3));
		Game.until("the options", 3000, () -> g.inMenu(2));
		assertArrayEquals(new String[] { g.label(19), g.label(38), g.label(16), g.label(17) }, g.screen.items);
		g.choose(g.label(19));
		Game.until("the sound menu", 3000, () -> g.inMenu(5));
		// Label 5 in the sound menu sets volume 100, the opposite of the Off answer given at
		// start.
		g.choose(g.label(5));
		Game.until("the options", 3000, () -> g.inMenu(2));
		assertEquals(100, g.integer("volume"));
		g.choose(g.label(38));
		Game.until("the vibration menu", 3000, () -> g.inMenu(10));
		g.choose(g.label(40));
		Game.until("the options", 3000, () -> g.inMenu(2));
		assertFalse(g.bool("vibrationEnabled"));
		g.choose(g.label(16));
		Game.until("the high scores", 3000, () -> g.phase() == 31);
		g.press(Game.SOFT_RIGHT);
		Game.until("the options", 3000, () -> g.inMenu(2));
		// The live high score array: 9999 is written into slot 0 so the reset can be seen to
		// replace it with 500.
		int[] scores = (int[]) g.get("topScores");
		scores[0] = 9999;
		g.choose(g.label(17));
		Game.until("the confirmation", 3000, () -> g.inMenu(6));
		// The confirmation preselects label 9, the No that returns; label 8 confirms.
		assertEquals(g.label(9), g.screen.items[g.screen.selectedIndex]);
		g.choose(g.label(8));
		Game.until("the options", 3000, () -> g.inMenu(2));
		assertEquals(500, scores[0]);
	}

	// 14. exit: a confirmation; No returns, Yes saves and closes the game
	@Test
	public void exitAsksAndClosesOnYes() throws Exception {
		Game g = Game.toMainMenu(false);
		g.choose(g.label(4));
		Game.until("the confirmation", 3000, () -> g.inMenu(3));
		assertEquals(g.label(9), g.screen.items[g.screen.selectedIndex]);
		g.choose(g.label(9));
		Game.until("the main menu", 3000, () -> g.inMenu(0));
		assertEquals(g.label(4), g.screen.items[g.screen.selectedIndex]);
		// The game loop thread is taken before Yes, since Yes ends it; join waits up to 5 s and
		// the thread must be gone.
		Thread loop = (Thread) g.get("thread");
		g.choose(g.label(4));
		Game.until("the confirmation", 3000, () -> g.inMenu(3));
		g.choose(g.label(8));
		loop.join(5000);
		assertFalse(loop.isAlive());
		// Record 0 exists afterwards, written when the exit was confirmed.
		assertNotNull(BaseCanvas.loadRecord(0));
	}

	// 15. settings, progress and high scores survive a restart; Continue leads to the saved stage's shop
	@Test
	public void savedStateSurvivesRestart() throws Exception {
		Game g = Game.toMainMenu(false);
		// Progress is world 1, stage 0 with 10000 money; a high score of 7777 is set by hand
		// before buy(8) returns to the main menu.
		g.shopAt(1, 0);
		((int[]) g.get("topScores"))[0] = 7777;
		g.buy(8);
		Game.until("the main menu", 3000, () -> g.inMenu(0));
		g.choose(g.label(4));
		Game.until("the confirmation", 3000, () -> g.inMenu(3));
		g.choose(g.label(8));

		// true keeps the saved record; Game.start waits for a screen other than the previous one,
		// so r drives a new GameScreen.
		Game r = Game.toMainMenu(true);
		assertNotEquals(g.screen, r.screen);
		assertEquals(0, r.integer("volume"));
		assertEquals(7777, ((int[]) r.get("topScores"))[0]);
		// With saved progress the main menu starts with label 0, which goes straight to the saved
		// stage's shop with the saved money.
		assertEquals(r.label(0), r.screen.items[0]);
		r.choose(r.label(0));
		Game.until("the shop", 5000, () -> r.phase() == 35);
		assertEquals(1, r.screen.worldIndex);
		assertEquals(0, r.screen.stageIndex);
		assertEquals(10000, r.integer("totalScore"));
	}

	// 16. cheats: 1 0 0 4 adds the item; stage select, sound test, invincibility, the ending
	@Test
	public void cheatsMenuSelectsStageSoundInvincibilityAndEnding() throws Exception {
		Game g = Game.toMainMenu(false);
		// The cheats entry, label 22, is only added after the keys 1 0 0 4.
		assertFalse(Arrays.asList(g.screen.items).contains(g.label(22)));
		g.cheats();
		// LEFT and RIGHT change the stage entry's text in place, e.g. Stage 1-1 to Stage 1-2 and
		// back.
		assertEquals("Stage 1-1", g.screen.items[0]);
		g.press(Game.RIGHT);
		assertEquals("Stage 1-2", g.screen.items[0]);
		g.press(Game.LEFT);
		assertEquals("Stage 1-1", g.screen.items[0]);
		// DOWN then RIGHT sets the sound test to 1; FIRE plays it and stays in menu 8.
		g.press(Game.DOWN);
		g.press(Game.RIGHT);
		assertEquals("Sound test 1", g.screen.items[1]);
		assertEquals(1, g.screen.selectedIndex);
		g.press(Game.FIRE);
		assertTrue(g.inMenu(8));
		// Label 25 turns invincibility on, and entry 2 then reads label 24.
		g.choose(g.label(25));
		Game.until("the cheats menu", 3000, () -> g.inMenu(8));
		assertTrue(g.bool("invincible"));
		assertEquals(g.label(24), g.screen.items[2]);
		g.choose(g.label(33));
		Game.until("the ending", 3000, () -> g.phase() == 50);
	}
}
