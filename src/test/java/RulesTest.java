/*
 * Checks the rules behind the jobs on a single game started in @BeforeClass and left in its main
 * menu. Tests call the screen's and the helpers' methods directly, reaching private ones by
 * reflection, and several set shared fields before calling them. The static Unit state is shared
 * by every test, so @After resets it with resetWorld(1), and the tests that spawn units reset it
 * again themselves.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the jobs, checked on the game started once and left in its main menu. */
public class RulesTest {

	private static Game g;
	private static GameScreen screen;

	@BeforeClass
	public static void startGame() throws Exception {
		g = Game.toMainMenu(false);
		screen = g.screen;
	}

	@After
	public void clearUnits() {
		Unit.resetWorld(1);
	}

	/**
	 * Appends the current value before each advance, so steps advances give steps + 1 characters.
	 */
	private static String played(ByteSequencePlayer p, int steps) {
		StringBuilder b = new StringBuilder().append(p.current);
		while (--steps >= 0) {
			p.advance();
			b.append(p.current);
		}
		return b.toString();
	}

	@Test
	public void byteSequencePlayerRepeatsLoopsAndRewinds() {
		byte[] data = { 1, 2, 3 };
		ByteSequencePlayer p = new ByteSequencePlayer();
		// With 2 each value is held for two steps; the 0 lets the sequence loop, while 1 below
		// plays it once and stops on the last value.
		p.startWith(data, 2, 0);
		assertEquals("each value held two steps, looping", "1122331", played(p, 6));
		p.startWith(data, 1, 1);
		assertEquals("one pass, then it stays on the last value", "12333", played(p, 4));
		assertTrue(p.finished);
		p.startWith(data, 1, 1);
		p.rewind();
		assertEquals("backwards", "32111", played(p, 4));
		assertTrue(p.finished);
	}

	@Test
	public void digitCounterRollsEachChangedDigitToTheTarget() {
		// Five digit places, e.g. 123 shows as 00123; moving to 130 takes exactly 10 step calls
		// before changed turns false.
		DigitCounter c = new DigitCounter(screen.font, "0123456789".toCharArray(), 5, 10);
		c.reset(123);
		c.setTarget(130);
		assertTrue(c.changed);
		int steps = 0;
		do {
			c.step();
		} while (c.changed && ++steps < 100);
		assertEquals(10, steps);
		assertEquals("00130", new String((char[]) Game.field(c, "current")));
	}

	/**
	 * From index 2 the array holds groups of four per line: width, y, start and length, ended by a
	 * negative width; lines turns each into its text @ y.
	 */
	private static String[] lines(String s, int[] ln) {
		java.util.List<String> out = new java.util.ArrayList<String>();
		for (int i = 2; ln[i] >= 0; i += 4)
			out.add(s.substring(ln[i + 2], ln[i + 2] + ln[i + 3]) + "@" + ln[i + 1]);
		return out.toArray(new String[0]);
	}

	@Test
	public void layoutTextWrapsAtWordsBreaksOnTagsAndCutsLongWords() {
		BitmapFont f = screen.font;
		int[] ln = new int[64];
		String s = "aaa bbb ccc";
		screen.layoutText(s, f.stringWidth("aaa bbb"), ln);
		assertEquals("[aaa bbb@0, ccc@" + f.baseline + "]", java.util.Arrays.toString(lines(s, ln)));
		// ln[0] is the widest line's width and ln[1] the total height, baseline + height for these
		// two lines.
		assertEquals(f.stringWidth("aaa bbb"), ln[0]);
		assertEquals(f.baseline + f.height, ln[1]);

		s = "one<brk>two";
		screen.layoutText(s, 122, ln);
		// The <brk> tag forces a break, and the next line starts two baselines down.
		assertEquals("[one@0, two@" + 2 * f.baseline + "]", java.util.Arrays.toString(lines(s, ln)));

		// A word wider than 30 is cut into pieces no wider than 30 that join back to the whole
		// word.
		s = "abcdefghijklmnopqrstuvwxyz";
		screen.layoutText(s, 30, ln);
		StringBuilder joined = new StringBuilder();
		for (int i = 2; ln[i] >= 0; i += 4) {
			assertTrue(ln[i] <= 30);
			joined.append(s.substring(ln[i + 2], ln[i + 2] + ln[i + 3]));
		}
		assertEquals(s, joined.toString());
	}

	@Test
	public void readBytesTakesABlobThatArrivesInChunks() throws Exception {
		// The stream gives at most 2 bytes per read, so readBytes has to keep reading: the length
		// 3, then 7, 8 and 9, leaving the int 5 for the next read.
		screen.reader = new DataInputStream(new ByteArrayInputStream(new byte[] { 0, 0, 0, 3, 7, 8, 9, 0, 0, 0, 5 }) {
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 2));
			}
		});
		assertArrayEquals(new byte[] { 7, 8, 9 }, screen.readBytes());
		assertEquals("the next read starts after the blob", 5, screen.reader.readInt());
	}

	@Test
	public void replaceFillsEveryPlaceholder() {
		assertEquals("a12b12", BaseCanvas.replace("a%n%b%n%", "%n%", "12"));
		assertEquals("Level 2 - Stage 3", BaseCanvas.replaceAll("Level %level% - Stage %stage%",
				new String[] { "%level%", "%stage%" }, new int[] { 2, 3 }));
		assertEquals("no tag", BaseCanvas.replaceInt("no tag", "%n%", 5));
	}

	@Test
	public void sqrtIsTheSquareRootInEveryRange() {
		// Every x up to 299, then steps of 5/4 up to Integer.MAX_VALUE; long keeps x * 5 from
		// overflowing. The tolerance is root / 60 + 1, e.g. 2 for x = 3600.
		for (long x = 0; x <= Integer.MAX_VALUE; x = x < 300 ? x + 1 : x * 5 / 4) {
			double root = Math.sqrt(x);
			int n = screen.sqrt((int) x);
			assertTrue(x + " -> " + n, Math.abs(n - root) <= root / 60 + 1);
		}
		// A negative input gives -1.
		assertEquals(-1, screen.sqrt(-5));
	}

	@Test
	public void distanceIsSymmetricAndCloseToEuclid() {
		int[][] points = { { 0, 0, 3, 4 }, { 10, 10, 110, 10 }, { 0, 0, 100, 100 }, { 50, 900, 600, 20 }, { 7, 7, 7, 7 } };
		for (int[] p : points) {
			int d = GameScreen.distance(p[0], p[1], p[2], p[3]);
			assertEquals(d, GameScreen.distance(p[2], p[3], p[0], p[1]));
			double e = Math.hypot(p[2] - p[0], p[3] - p[1]);
			// Allowed error is 8 % plus 1, e.g. (0, 0) to (3, 4) must give 5 within 1.4.
			assertTrue(d + " vs " + e, Math.abs(d - e) <= e * 0.08 + 1);
		}
	}

	@Test
	public void worldAndScreenCoordinatesRoundTrip() {
		for (int p = 0; p < 1200; p += 7) {
			// World to screen and back is exact to 12 in y and 7 in x; screen rows under 116 go
			// there and back within 1.
			assertTrue(p + "", Math.abs(screen.fromScreenY(screen.toScreenY(p)) - p) <= 12);
			assertTrue(p + "", Math.abs(GameScreen.fromScreenX(GameScreen.toScreenX(p)) - p) <= 7);
		}
		for (int v = 0; v < 116; v++)
			assertEquals(v, screen.toScreenY(screen.fromScreenY(v)), 1);
		assertEquals(0, screen.toScreenY(0));
		assertEquals(-30, GameScreen.toScreenX(0));
	}

	/**
	 * Calls the private spawnUnit with a null first argument, the given type and lane, then 0 and
	 * false.
	 */
	private static Unit spawn(int type, int lane) throws Exception {
		Method m = GameScreen.class.getDeclaredMethod("spawnUnit", Unit.class, int.class, int.class, int.class, boolean.class);
		m.setAccessible(true);
		return (Unit) m.invoke(screen, null, type, lane, 0, false);
	}

	/**
	 * Each pick is repeated 30 times so that a lane chosen only now and then would still show up.
	 */
	@Test
	public void pickLaneSkipsTheExcludedLaneBusyLanesAndSecondZombies() throws Exception {
		Unit.resetWorld(1);
		for (int i = 0; i < 30; i++)
			assertNotEquals(1, Unit.pickLane(0, 0, 1, false));
		spawn(2, 1);
		for (int i = 0; i < 30; i++)
			assertNotEquals("lane 1 has a monster on its way", 1, Unit.pickLane(2, 0, -1, false));
		Unit.resetWorld(1);
		spawn(7, 0);
		for (int i = 0; i < 30; i++)
			assertNotEquals("one zombie a lane", 0, Unit.pickLane(7, 0, -1, false));
	}

	@Test
	public void spawnMatchesMonsterSpeedToTheGirlInItsLane() throws Exception {
		Unit.resetWorld(1);
		Unit girl = spawn(8, 1);
		// The girl, type 8, gets no number and cannot be engaged.
		assertEquals(-1, girl.attackIndex);
		assertFalse("the girl is never shot", girl.canEngage);
		// The first monster in her lane takes her as its target and gets delay 12; a second one
		// gets no target.
		Unit first = spawn(0, 1);
		assertTrue((Boolean) Game.field(girl, "engaged"));
		assertEquals(girl, Game.field(first, "target"));
		assertEquals(12, first.delay);
		Unit second = spawn(0, 1);
		assertEquals(null, Game.field(second, "target"));
		// The second monster is slowed so that in the ticks the girl needs, it covers no more than
		// its distance minus attackRange[1].
		int girlTicks = (Integer) Game.field(girl, "distance") / (Integer) Game.field(girl, "moveStep");
		int step = (Integer) Game.field(second, "moveStep");
		assertTrue("not there before her", step * girlTicks <= (Integer) Game.field(second, "distance") - Unit.attackRange[1]);

		Unit.resetWorld(1);
		int free = (Integer) Game.field(spawn(0, 1), "moveStep");
		Unit.resetWorld(1);
		girl = spawn(8, 1);
		// With less than one step left to walk, the girl no longer slows a new monster below the
		// free speed.
		Game.find(Unit.class, "distance").setInt(girl, (Integer) Game.field(girl, "moveStep") - 1);
		assertEquals("her last step slows no monster", free, Game.field(spawn(0, 1), "moveStep"));
	}

	@Test
	public void anyBossDeathInATickStopsTheOtherMonsters() throws Exception {
		Unit.resetWorld(1);
		Unit other = spawn(0, 0), boss = spawn(0, 1), survivor = spawn(0, 2);
		boss.isBoss = true;
		other.dead = boss.dead = true;
		other.delay = boss.delay = survivor.delay = 5;
		// Both dead units are removed in one update, and the boss's death knocks the survivor into
		// state 6.
		Unit.updateAll(false);
		assertEquals(1, Unit.unitCount);
		assertEquals("hit by the boss's fall", 6, survivor.state);
	}

	@Test
	public void copyFromHandsTheFlightAndItsTargetOver() throws Exception {
		Unit.resetWorld(1);
		Unit target = spawn(0, 1);
		MovingActor from = new MovingActor(screen, 0, 0, 1200, 1200), to = new MovingActor(screen, 0, 0, 1200, 1200);
		// Flight to target ending at (600, 500) in 5; copyFrom moves it to the second actor along
		// with the target's crosshair link.
		from.attachTo(target, 600, 500, 5);
		to.copyFrom(from);
		assertEquals(to, target.crosshair);
		assertEquals(5, to.remainingTime());
		assertTrue(to.hasTarget());
		assertFalse(from.hasTarget());
	}

	@Test
	public void saveRecordRoundTrip() throws Exception {
		// writeSave and loadSave are private and reached by reflection; both return true on
		// success.
		Method write = GameScreen.class.getDeclaredMethod("writeSave");
		Method load = GameScreen.class.getDeclaredMethod("loadSave");
		write.setAccessible(true);
		load.setAccessible(true);
		int[] scores = (int[]) g.get("topScores");
		int[] ammo = (int[]) g.get("ammo");
		screen.worldIndex = 2;
		screen.stageIndex = 1;
		screen.vibrationEnabled = false;
		scores[2] = 333;
		ammo[1] = 77;
		assertTrue((Boolean) write.invoke(screen));
		screen.worldIndex = 0;
		screen.stageIndex = 0;
		screen.vibrationEnabled = true;
		scores[2] = 0;
		ammo[1] = 0;
		assertTrue((Boolean) load.invoke(screen));
		assertEquals(2, screen.worldIndex);
		assertEquals(1, screen.stageIndex);
		assertFalse(screen.vibrationEnabled);
		// Volume 0 comes from the Off answer given when the shared game started.
		assertEquals(0, screen.volume);
		assertEquals(333, scores[2]);
		assertEquals(77, ammo[1]);
	}
}
