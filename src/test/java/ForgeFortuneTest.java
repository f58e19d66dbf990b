import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts the MIDlet in headless MicroEmulator on the Siemens profile and plays it with the
 * phone's keys. A known board comes in as a saved game, and saveGame's bytes show the board.
 */
public class ForgeFortuneTest {

	private MIDlet midlet;

	@Before
	public void start() throws Exception {
		Headless.main(new String[]{"--appclassloader", "system", "--device", "siemens/device.xml", "ForgeFortune"});
		midlet = MIDletBridge.getCurrentMIDlet();
		assertTrue(midlet instanceof ForgeFortune);
	}

	@After
	public void stop() {
		((ForgeFortuneCanvas) field(midlet, "canvas")).destroy();
	}

	private static Object field(Object o, String name) {
		try {
			Field f = o.getClass().getSuperclass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	private ForgeFortuneCanvas game() {
		assertTrue(current() instanceof ForgeFortuneCanvas);
		return (ForgeFortuneCanvas) current();
	}

	private String[] items() {
		return (String[]) field(midlet, "items");
	}

	/** Presses and releases a button of the phone, then gives the game two ticks. */
	private void press(String... names) throws InterruptedException {
		J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
		java.util.Vector buttons = new java.util.Vector(DeviceFactory.getDevice().getButtons());
		buttons.addAll(DeviceFactory.getDevice().getSoftButtons());
		for (String name : names) {
			for (Object b : buttons) {
				if (((J2SEButton) b).getName().equals(name)) {
					input.buttonPressed((J2SEButton) b, '\0');
					input.buttonReleased((J2SEButton) b, '\0');
				}
			}
			Thread.sleep(250);
		}
	}

	/** Moves down the shown menu to the item and chooses it. */
	private void choose(String item) throws InterruptedException {
		int i = Arrays.asList(items()).indexOf(item);
		assertTrue(item, i >= 0);
		for (; i > 0; i--) {
			press("DOWN");
		}
		press("SELECT");
	}

	/**
	 * A saved game in saveGame's format: columns from row 0 (-1 an empty cell, and a nugget over
	 * one is falling), held types, counters and score.
	 */
	private static byte[] saved(int x, int difficulty, int[][] columns, int[] held, int newRowAt, int score) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream(), drops = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		o.writeByte(x);
		o.writeByte(10);
		o.writeByte(difficulty);
		for (int c = 0; c < 7; c++) {
			int[] column = c < columns.length ? columns[c] : new int[0];
			boolean gap = false;
			for (int y = 0; y < 20; y++) {
				int t = y < column.length ? column[y] : -1;
				o.writeByte(t);
				gap |= t == -1;
				if (gap && t != -1) {
					drops.write(c);
					drops.write(y);
				}
			}
		}
		o.writeByte(drops.size() / 2);
		drops.writeTo(o);
		o.writeByte(0);
		o.writeByte(held.length);
		for (int t : held) {
			o.writeByte(t);
		}
		o.writeInt(newRowAt);
		o.writeInt(0);
		o.writeInt(score);
		return b.toByteArray();
	}

	/** Stores the saved game and loads it from the menu of a game under way. */
	private void load(byte[] saved) throws Exception {
		RecordStore r = RecordStore.openRecordStore("savegame", true);
		if (r.getNumRecords() == 0) {
			r.addRecord(saved, 0, saved.length);
		} else {
			r.setRecord(1, saved, 0, saved.length);
		}
		r.closeRecordStore();
		press("SELECT", "SELECT", "SOFT2");
		choose("Load game");
	}

	/**
	 * saveGame's bytes read back: [0] to [6] the nuggets of each column, bottom first; [7] the player's x, the
	 * counts of dropping and vanishing nuggets, newRowAt, newRowCounter and the score; [8] the
	 * held types.
	 */
	private int[][] state() throws Exception {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(game().saveGame(null)));
		int[][] s = new int[9][];
		int x = in.readByte();
		in.skip(2);
		for (int c = 0; c < 7; c++) {
			int[] column = new int[20];
			int n = 0;
			for (int y = 0; y < 20; y++) {
				byte t = in.readByte();
				if (t != -1) {
					column[n++] = t;
				}
			}
			s[c] = Arrays.copyOf(column, n);
		}
		int drops = in.readByte();
		in.skip(drops * 2);
		int vanishing = in.readByte();
		in.skip(vanishing * 2);
		s[8] = new int[in.readByte()];
		for (int i = 0; i < s[8].length; i++) {
			s[8][i] = in.readByte();
		}
		s[7] = new int[]{x, drops, vanishing, in.readInt(), in.readInt(), in.readInt()};
		return s;
	}

	/**
	 * Waits, five seconds at most, until no nugget drops or vanishes on two reads a tick apart:
	 * within one tick a merged group leaves the vanishing list before its new nugget drops.
	 */
	private void settle() throws Exception {
		for (int quiet = 0, i = 0; quiet < 2 && i < 50; i++) {
			Thread.sleep(100);
			int[] counts = state()[7];
			quiet = counts[1] + counts[2] == 0 ? quiet + 1 : 0;
		}
	}

	@Test
	public void startShowsTheMainMenu() {
		assertFalse(current() instanceof ForgeFortuneCanvas);
		assertArrayEquals(new String[]{"New game", "Exit"}, items());
	}

	@Test
	public void newGameAsksTheDifficultyAndStartsIt() throws Exception {
		press("SELECT");
		assertArrayEquals(new String[]{"Easy", "Medium", "Hard"}, items());
		press("DOWN", "DOWN", "SELECT");
		int[][] s = state();
		for (int c = 0; c < 7; c++) {
			assertEquals(4, s[c].length);
		}
		assertEquals(150, s[7][3]);
	}

	@Test
	public void playerPicksUpMovesAndDrops() throws Exception {
		load(saved(3, 0, new int[][]{{}, {}, {}, {1, 2}, {3}}, new int[0], 250, 0));
		press("UP", "RIGHT", "DOWN");
		int[][] s = state();
		assertArrayEquals(new int[]{1}, s[3]);
		assertArrayEquals(new int[]{3, 2}, s[4]);
		assertEquals(4, s[7][0]);
		assertArrayEquals(new int[]{}, s[8]);
		press("4", "2", "6", "8");
		assertArrayEquals(new int[]{}, state()[3]);
		assertArrayEquals(new int[]{3, 2, 1}, state()[4]);
	}

	@Test
	public void menuDuringPlayContinuesAndWaitsForAKey() throws Exception {
		press("SELECT", "SELECT", "LEFT", "SOFT2");
		assertArrayEquals(new String[]{"Continue", "Save game", "New game", "Exit"}, items());
		press("SELECT");
		int ticks = state()[7][4];
		Thread.sleep(500);
		assertEquals(ticks, state()[7][4]);
		press("LEFT");
		Thread.sleep(300);
		assertTrue(state()[7][4] > ticks);
	}

	@Test
	public void saveGameStoresTheBoardAndOffersLoad() throws Exception {
		press("SELECT", "SELECT", "SOFT2");
		ForgeFortuneCanvas canvas = (ForgeFortuneCanvas) field(midlet, "canvas");
		choose("Save game");
		RecordStore r = RecordStore.openRecordStore("savegame", false);
		assertArrayEquals(canvas.saveGame(null), r.getRecord(1));
		r.closeRecordStore();
		assertEquals("Load game", items()[3]);
	}

	@Test
	public void loadGameShowsTheSavedBoard() throws Exception {
		// the type 2 nugget is falling over a gap
		byte[] saved = saved(2, 1, new int[][]{{0, 1}, {}, {5, -1, -1, 2}}, new int[]{3, 3}, 100, 42);
		load(saved);
		assertArrayEquals(saved, game().saveGame(null));
		// a cut-off saved game is not shown, and leaves no game to continue
		load(Arrays.copyOf(saved, 50));
		assertFalse(current() instanceof ForgeFortuneCanvas);
		assertArrayEquals(new String[]{"New game", "Load game", "Exit"}, items());
	}

	@Test
	public void columnAtTheCutOffEndsTheGameWithTheScore() throws Exception {
		load(saved(3, 0, new int[][]{{}, {}, {}, {0, 2, 0, 2, 0, 2, 0, 2, 0}}, new int[]{4}, 250, 1234));
		press("DOWN");
		for (int i = 0; i < 100 && current() instanceof ForgeFortuneCanvas; i++) {
			Thread.sleep(50);
		}
		assertEquals("Score 1234", field(midlet, "title"));
		press("SELECT");
		assertArrayEquals(new String[]{"New game", "Load game", "Exit"}, items());
	}

	@Test
	public void pausedGameStandsStillUntilContinued() throws Exception {
		press("SELECT", "SELECT");
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
		MIDletBridge.getMIDletAccess(midlet).startApp();
		assertTrue(game().paused);
		press("LEFT");
		assertEquals(3, state()[7][0]);
		press("SOFT2", "SELECT", "LEFT");
		assertFalse(game().paused);
		assertEquals(2, state()[7][0]);
	}

	@Test
	public void exitEndsTheMIDlet() throws Exception {
		press("DOWN", "SELECT");
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void mergeRules() throws Exception {
		// a pair of type 1 merges into a type 2, 5 x (difficulty + 1) for each nugget
		load(saved(3, 1, new int[][]{{}, {}, {}, {1}}, new int[]{1}, 250, 0));
		press("DOWN");
		settle();
		assertArrayEquals(new int[]{2}, state()[3]);
		assertEquals(20, game().score);
		// four linked type 0 stay, five merge
		load(saved(3, 0, new int[][]{{}, {}, {}, {0, 0, 0}, {}, {0}}, new int[]{0}, 250, 0));
		press("DOWN");
		settle();
		assertArrayEquals(new int[]{0, 0, 0, 0}, state()[3]);
		press("RIGHT", "RIGHT", "UP", "LEFT", "LEFT", "DOWN");
		settle();
		assertArrayEquals(new int[]{1}, state()[3]);
		assertEquals(5, game().score);
		// a type 5 pair vanishes and leaves nothing
		load(saved(3, 0, new int[][]{{}, {}, {}, {5}}, new int[]{5}, 250, 0));
		press("DOWN");
		settle();
		assertArrayEquals(new int[]{}, state()[3]);
		assertEquals(1000, game().score);
		// the second link of a chain doubles: the pair of 1s gives 10, the merged 2 links four 2s
		load(saved(3, 0, new int[][]{{}, {}, {}, {2, 2, 2, 2, 1}}, new int[]{1}, 250, 0));
		press("DOWN");
		settle();
		assertArrayEquals(new int[]{3}, state()[3]);
		assertEquals(10 + 5 * 10 * 2, game().score);
	}

	@Test
	public void newRowRisesWhenTheTicksReachNewRowAt() throws Exception {
		load(saved(3, 0, new int[][]{{}, {}, {}, {1}}, new int[0], 5, 0));
		press("LEFT");
		long end = System.currentTimeMillis() + 2000;
		while (state()[7][3] == 5 && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		int[][] s = state();
		assertEquals(4, s[7][3]);
		assertEquals(1, s[0].length);
		assertEquals(1, s[3][1]);
	}
}
