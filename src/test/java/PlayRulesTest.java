/*
 * Checks rules that need a game in play, each test starting its own game through the Game helper.
 * Some tests write the screen's fields with Game.set to force a situation, such as one life left
 * or a nearly expired boss clock, instead of playing it out; others play until it happens, with
 * long timeouts.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules under the jobs that need a game in play, each on a game of its own. */
public class PlayRulesTest {

	@Test
	public void shopSellsOnlyWhatIsAffordableAndEnabledUpToItsCap() throws Exception {
		Game g = Game.toMainMenu(false);
		g.shopAt(0, 1);
		// The game's live arrays, so they reflect each purchase without being read again.
		boolean[] enabled = (boolean[]) g.get("itemEnabled");
		int[] ammo = (int[]) g.get("ammo");
		assertFalse("extra life with all lives", enabled[1]);
		assertFalse("ammo before its weapon", enabled[6]);
		// Item 3 costs 1500 (10000 to 8500), then disables itself and enables its ammo, item 6.
		g.buy(3);
		assertEquals(8500, g.integer("totalScore"));
		assertFalse(enabled[3]);
		assertTrue(enabled[6]);
		// Only three of the four boxes are charged at 150 each: 8500 - 450 = 8050, with ammo[1]
		// capped at 200.
		for (int i = 0; i < 4; i++)
			g.buy(6);
		assertEquals(200, ammo[1]);
		assertEquals("the fourth box is past the cap", 8050, g.integer("totalScore"));
		// Ten of the eleven buys are charged at 400: 8050 - 4000 = 4050, with ammo[3] capped at
		// 10.
		for (int i = 0; i < 11; i++)
			g.buy(5);
		assertEquals(10, ammo[3]);
		assertEquals(4050, g.integer("totalScore"));
		// Item 4 costs 3000 (4050 to 1050), then two lives at 500 each leave 50, so the third is
		// refused and lifeSlots ends at 5.
		g.buy(4);
		g.buy(2);
		g.buy(2);
		g.buy(2);
		assertEquals("500 is not affordable with 50", 50, g.integer("totalScore"));
		assertEquals(5, g.integer("lifeSlots"));
	}

	@Test
	public void stageEndBonusesFollowThePlay() throws Exception {
		Game g = Game.toMainMenu(false);
		g.newGame(1);
		int money = g.integer("totalScore");
		// Fields forced before the stage ends: timeLeft 0 closes the stage at once, and the other
		// values decide each bonus.
		g.set("lives", 1);
		g.set("noMiss", false);
		g.set("girlReachedEnd", true);
		g.set("maxCombo", 3);
		g.set("bestStreak", 2);
		g.set("bossClockMs", 7000);
		g.set("timeLeft", 0);
		Game.until("the stage end", 3000, () -> g.phase() != 0);
		// The seven bonuses add up to 100 + 250 + 0 + 100 + 150 + 100 + 175 = 875, all of which
		// reaches totalScore.
		assertArrayEquals(new int[] { 100, 250, 0, 100, 150, 100, 175 }, (int[]) g.get("bonusCash"));
		assertEquals(money + 875, g.integer("totalScore"));
	}

	@Test
	public void bossCountdownRunningOutEndsTheGame() throws Exception {
		Game g = Game.toMainMenu(false);
		g.shopAt(0, 3);
		g.continueToPlay();
		// With 50 ms left the boss clock runs out within a few ticks; the game ends with timeUp
		// set and all 3 lives kept.
		g.set("bossClockMs", 50);
		Game.until("time up", 5000, () -> g.phase() == 15);
		assertTrue(g.bool("timeUp"));
		assertEquals(3, g.integer("lives"));
	}

	@Test
	public void newGameWithProgressAsksFirst() throws Exception {
		Game g = Game.toMainMenu(false);
		g.shopAt(0, 1);
		// buy(8) in the shop returns to the main menu and keeps progress at stage 1, so New game
		// now asks first, in menu 4 with text 4.
		g.buy(8);
		Game.until("the main menu", 3000, () -> g.inMenu(0));
		g.choose(g.label(1));
		Game.until("the confirmation", 3000, () -> g.inMenu(4));
		assertEquals(g.text(4), g.get("subtitle"));
		g.choose(g.label(9));
		Game.until("the main menu", 3000, () -> g.inMenu(0));
		assertEquals(1, g.screen.stageIndex);
		g.choose(g.label(1));
		Game.until("the confirmation", 3000, () -> g.inMenu(4));
		g.choose(g.label(8));
		Game.until("the difficulty menu", 3000, () -> g.inMenu(9));
	}

	@Test
	public void zombieThrowsANumberedThingThatCanBeShot() throws Exception {
		Game g = Game.toMainMenu(false);
		// Invincibility is switched on first, so play can last the up to 90 s needed for a throw.
		g.cheats();
		g.choose(g.label(25));
		Game.until("the cheats menu", 3000, () -> g.inMenu(8));
		g.shopAt(2, 1);
		g.continueToPlay();
		EffectSprite[] thrown = new EffectSprite[1];
		// A thrown thing is an effect sprite carrying one of the digits 1 to 9.
		Game.until("a thrown thing with a number", 90000, () -> {
			for (int id = 1; id <= 9; id++)
				if ((thrown[0] = EffectSprite.findById(id)) != null)
					return true;
			return false;
		});
		g.press('0' + thrown[0].targetId);
		// The thrower is the type 7 unit whose lane equals the sprite's startPos.
		Unit zombie = null;
		for (int i = Unit.unitCount; --i >= 0;)
			if (Unit.units[i].type == 7 && Unit.units[i].lane == thrown[0].startPos)
				zombie = Unit.units[i];
		assertEquals("thrown from the zombie's x", zombie.getMarkX(), thrown[0].startX, 10);
		assertEquals("thrown from the zombie's depth", zombie.posY, thrown[0].startY, 70);
		// Once shot the sprite's targetId turns negative, and finished stays false because it
		// never landed.
		Game.until("the thing gone", 3000, () -> thrown[0].targetId < 0);
		assertFalse("shot down before it landed", thrown[0].finished);
	}

	@Test
	public void girlHasNoNumberAndCaughtCostsALife() throws Exception {
		Game g = Game.toMainMenu(false);
		g.shopAt(1, 1);
		// Six extra lives bought so the stage can be played until a girl is caught; every poll
		// also checks that no type 8 unit has a number.
		for (int i = 0; i < 6; i++)
			g.buy(2);
		g.continueToPlay();
		Game.until("a girl caught", 120000, () -> {
			for (int i = Unit.unitCount; --i >= 0;)
				assertFalse(Unit.units[i].type == 8 && Unit.units[i].attackIndex > 0);
			return !g.bool("noGirlLost");
		});
		assertTrue(g.integer("lives") < 9);
	}
}
