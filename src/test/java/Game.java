import java.io.File;
import java.lang.reflect.Field;

import org.junit.Assert;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the real MIDlet Main in MicroEmulator's headless runner and plays it with the phone's key codes. */
final class Game {

	/**
	 * Key codes are negative, as the emulator sends them. Digits go in as their character codes,
	 * as in press('0' + n).
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	private static Game current;

	final GameScreen screen;

	private Game(GameScreen screen) {
		this.screen = screen;
	}

	/** Starts the game; without keepRecords the record store of earlier runs is wiped first. */
	static Game start(boolean keepRecords) throws Exception {
		if (current != null)
			current.stop();
		if (!keepRecords)
			delete(new File(System.getProperty("user.home"), ".microemulator"));
		Headless.main(new String[] { "--rms", "file", "--usesystemclassloader", "--propertiesjad", "game.jad", "Main" });
		// This is a one-element array because the lambda can only write to a captured array, not
		// to a local.
		final Object[] found = new Object[1];
		until("the MIDlet shows its canvas", 10000, () -> {
			Object m = MIDletBridge.getCurrentMIDlet();
			if (m instanceof Main) {
				Object d = ((Main) m).display.getCurrent();
				// The check against current.screen stops a restart from taking the previous run's
				// canvas, which can still be the display's current one.
				if (d instanceof GameScreen && (current == null || d != current.screen))
					found[0] = d;
			}
			return found[0] != null;
		});
		current = new Game((GameScreen) found[0]);
		return current;
	}

	/** Starts the game and answers the sound question with Off, up to the main menu. */
	static Game toMainMenu(boolean keepRecords) throws Exception {
		Game g = start(keepRecords);
		g.until("the sound question", 30000, () -> g.phase() == 70 && g.screen.menuPosition == 5);
		// The Off answer; the tests then expect volume 0.
		g.choose(g.label(6));
		g.until("the main menu", 30000, () -> g.inMenu(0));
		return g;
	}

	/** From the main menu: New game, the difficulty (0 easy, 1 normal, 2 hard), on to play. */
	void newGame(int difficulty) throws Exception {
		choose(label(1));
		until("the difficulty menu", 5000, () -> inMenu(9));
		// Difficulty labels 34 to 36 follow the menu order.
		choose(label(34 + difficulty));
		until("the tutorial text", 15000, () -> phase() == 32);
		press(SOFT_LEFT);
		until("play", 15000, () -> phase() == 0);
	}

	/** From the main menu: the cheat keys, then the cheats menu. */
	void cheats() throws Exception {
		for (int k : new int[] { '1', '0', '0', '4' })
			press(k);
		choose(label(22));
		until("the cheats menu", 5000, () -> inMenu(8));
	}

	/** From the main or cheats menu: stage select, to the shop before that stage (money 10000). */
	void shopAt(int world, int stage) throws Exception {
		if (!inMenu(8))
			cheats();
		// There are four stages to a world, so world 1 stage 0 takes 4 presses and world 3 stage 3
		// takes 15.
		for (int i = world * 4 + stage; --i >= 0;)
			press(RIGHT);
		press(FIRE);
		until("the shop", 5000, () -> phase() == 35);
	}

	/** In the shop: moves to the item and buys it once the money counter has stopped. */
	void buy(int item) throws Exception {
		while (integer("itemIndex") != item)
			press(RIGHT);
		until("the money counter", 5000, () -> !((DigitCounter) get("hudPanel")).changed);
		press(FIRE);
	}

	/** In the shop: Continue, on to play the next stage. */
	void continueToPlay() throws Exception {
		buy(0);
		until("play", 15000, () -> phase() == 0);
	}

	/** Moves the menu selection to the item and selects it. */
	void choose(String item) throws Exception {
		int i = java.util.Arrays.asList(screen.items).indexOf(item);
		Assert.assertTrue(item + " in " + java.util.Arrays.toString(screen.items), i >= 0);
		while (screen.selectedIndex != i)
			press(DOWN);
		press(FIRE);
		// This waits for the phase to leave 71, so the caller sees the screen the choice leads to.
		until("the menu choice", 5000, () -> phase() != 71);
	}

	boolean inMenu(int menu) {
		return bool("gameReady") && phase() == 70 && screen.menuPosition == menu;
	}

	/** A live monster (or none) that has a number and no crosshair flying to it yet. */
	Unit numbered() {
		// A unit counts as numbered when attackIndex > 0. The tests treat state 6 and above as
		// dead.
		for (int i = Unit.unitCount; --i >= 0;) {
			Unit u = Unit.units[i];
			if (u.attackIndex > 0 && u.state < 6 && u.crosshair == null)
				return u;
		}
		return null;
	}

	/** Shoots the next numbered monster, if any. */
	void shootOne() throws Exception {
		Unit u = numbered();
		if (u != null)
			press('0' + u.attackIndex);
	}

	String label(int id) {
		return ((String[]) get("labelTexts"))[id];
	}

	String text(int id) {
		return ((String[]) get("menuTexts"))[id];
	}

	void stop() throws Exception {
		// The thread is read before stop(). The join gives it 5 s and does not fail if the thread
		// is still alive.
		Thread t = (Thread) get("thread");
		screen.stop();
		if (t != null)
			t.join(5000);
	}

	void press(int key) throws Exception {
		// Keys are held back while flashMs is above zero. The 150 ms waits give the game loop time
		// to see the press and the release.
		until("the screen flash", 3000, () -> integer("flashMs") <= 0);
		screen.keyPressed(key);
		Thread.sleep(150);
		screen.keyReleased(key);
		Thread.sleep(150);
	}

	int phase() {
		return integer("state2");
	}

	int integer(String name) {
		return ((Integer) get(name)).intValue();
	}

	boolean bool(String name) {
		return ((Boolean) get(name)).booleanValue();
	}

	Object get(String name) {
		return field(screen, name);
	}

	void set(String name, Object value) throws Exception {
		// Field.set unwraps boxed values for primitive fields.
		find(screen.getClass(), name).set(screen, value);
	}

	static Object field(Object o, String name) {
		try {
			return find(o.getClass(), name).get(o);
		} catch (Exception e) {
			// Reflection failures surface as a test failure naming the field.
			throw new AssertionError(name, e);
		}
	}

	/**
	 * This walks up the superclass chain, since getDeclaredField sees one class only.
	 * setAccessible lets private fields be read and written.
	 */
	static Field find(Class<?> c, String name) throws NoSuchFieldException {
		while (true) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				c = c.getSuperclass();
				if (c == null)
					throw e;
			}
		}
	}

	interface Check {
		boolean ok() throws Exception;
	}

	/**
	 * The check runs before the clock is read, so a condition that already holds returns at once.
	 * The test fails only after a false check past the deadline. Exceptions from the check
	 * propagate.
	 */
	static void until(String what, long ms, Check check) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end)
				Assert.fail("timed out waiting for " + what);
			Thread.sleep(50);
		}
	}

	/**
	 * Contents go before the folder, because File.delete does not remove a non-empty directory.
	 * listFiles gives null for a missing path or a plain file, so a first run with no folder
	 * passes.
	 */
	private static void delete(File f) {
		File[] files = f.listFiles();
		if (files != null)
			for (File c : files)
				delete(c);
		f.delete();
	}
}
