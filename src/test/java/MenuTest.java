import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.microemu.MIDletBridge;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/**
 * Issue 8: the menus and dialogs a player goes through, played with keys on the MIDlet started
 * headless (HeadlessTest). The menu tests begin at the title (GameScreen mode 9) and open the main
 * menu with fire.
 */
public class MenuTest extends HeadlessTest {

	private int up, down, fire;

	@Rule
	public Timeout timeout = Timeout.seconds(60);

	@Before
	public void keys() {
		GameEngine.vars[47] = -1;
		up = engine.getKeyCode(Canvas.UP);
		down = engine.getKeyCode(Canvas.DOWN);
		fire = engine.getKeyCode(Canvas.FIRE);
	}

	/** Help lists its topics (33); a topic opens its page (34); About shows MIDlet-Version. */
	@Test
	public void helpTopicsAndAbout() throws Exception {
		GameScreen screen = mainMenu();
		pick(3);
		waitDialog(screen, 33);
		assertSame(GameAssets.otherText[5], get(menu(screen), "title"));
		press(fire);
		waitDialog(screen, 34);
		assertNull(engine.leftLabel);
		assertSame(GameAssets.otherText[177], engine.rightLabel);
		press(-7);
		waitDialog(screen, 33);
		// With the shop offered, About is the ninth topic.
		pick(8);
		waitDialog(screen, 34);
		String page = String.valueOf(Arrays.asList((String[]) get(menu(screen), "labels")));
		assertTrue(page, page.contains(midlet.getAppProperty("MIDlet-Version")));
		assertFalse(page, page.contains("SET_VERSION_STRING"));
	}

	/** Help > Lessons (51): lesson 3 opens its scene, and OK returns to the list with it selected. */
	@Test
	public void lessonReturnsToList() throws Exception {
		GameScreen screen = mainMenu();
		pick(3);
		waitDialog(screen, 33);
		pick(2);
		waitDialog(screen, 51);
		pick(3);
		final GameView lesson = waitScreen(GameView.class);
		assertEquals(3, GameEngine.vars[45]);
		waitFor("lesson scene", new Check() {
			public boolean ok() {
				return lesson.state[0] == 14;
			}
		});
		press(fire);
		GameScreen list = waitScreen(GameScreen.class);
		waitDialog(list, 51);
		assertEquals(3, menu(list).getSelectedIndex());
	}

	/**
	 * World select: a locked world is refused; 0 9 9 0 1 in the menus opens all eight worlds, and
	 * then the chosen world starts at its first stage.
	 */
	@Test
	public void lockedWorldUntilCheatOpensAll() throws Exception {
		final GameScreen screen = mainMenu();
		GameEngine.vars[48] = 0;
		GameEngine.vars[51] = 0;
		for (int w = 1; w < 8; w++)
			GameEngine.vars[118 + w] = 0;
		pick(0);
		waitFor("world select", new Check() {
			public boolean ok() {
				return state(screen)[0] == 18 && state(screen)[1] == 1;
			}
		});
		press(down);
		press(down);
		press(fire);
		Thread.sleep(300);
		assertSame(screen, engine.screen);
		assertEquals(1, state(screen)[1]);
		assertEquals(2, GameEngine.vars[43]);

		cheat(Canvas.KEY_NUM1);
		for (int w = 0; w < 8; w++)
			assertEquals("world " + w, 1, GameEngine.vars[118 + w]);
		press(fire);
		waitScreen(GameView.class);
		assertEquals(6, GameEngine.vars[42]);
	}

	/**
	 * After world 1's first stage, which is not the world's last, Play offers to continue (53)
	 * at 1-2, and choosing it starts that stage.
	 */
	@Test
	public void continueAfterFirstStage() throws Exception {
		GameEngine.vars[43] = 0;
		GameEngine.vars[42] = 0;
		GameView stage = new GameView(engine, midlet, 16);
		stage.update();
		stage.state[0] = 19;
		stage.state[1] = 0;
		stage.update();

		GameScreen screen = mainMenu();
		pick(0);
		waitDialog(screen, 53);
		TextItem entry = ((TextItem[]) get(menu(screen), "items"))[1];
		assertEquals(GameAssets.otherText[81] + "1-2", ((String[]) get(entry, "lines"))[0]);
		press(fire);
		waitScreen(GameView.class);
		assertEquals(0, GameEngine.vars[43]);
		assertEquals(1, GameEngine.vars[42]);
	}

	/**
	 * In a stage the left soft key opens the paused menu (35). Restart asks (54) and Yes starts the
	 * stage again; Quit asks (36), No goes back to 35, and Yes returns to GameScreen.
	 */
	@Test
	public void pausedMenuRestartAndQuit() throws Exception {
		final GameView stage = playStage();
		press(-6);
		waitDialog(stage, 35);
		assertSame(GameAssets.otherText[176], engine.leftLabel);
		press(down);
		press(fire);
		waitDialog(stage, 54);
		press(up);
		press(fire);
		waitFor("stage started again", new Check() {
			public boolean ok() {
				return engine.screen != stage;
			}
		});
		GameView again = (GameView) engine.screen;
		assertEquals(1, GameEngine.vars[42]);
		waitFor("playing again", playing(again));

		press(-6);
		waitDialog(again, 35);
		for (int i = 0; i < 4; i++)
			press(down);
		press(fire);
		waitDialog(again, 36);
		assertSame(GameAssets.otherText[180], engine.leftLabel);
		assertSame(GameAssets.otherText[181], engine.rightLabel);
		press(-7);
		waitDialog(again, 35);
		press(fire);
		waitDialog(again, 36);
		press(-6);
		waitScreen(GameScreen.class);
	}

	/** In a stage, 0 9 9 0 3 takes all its stars and 0 9 9 0 4 ends it at the choices 45. */
	@Test
	public void stageCheats() throws Exception {
		final GameView stage = playStage();
		press(Canvas.KEY_NUM0);
		press(Canvas.KEY_NUM9);
		press(Canvas.KEY_NUM9);
		press(Canvas.KEY_NUM0);
		engine.beginUpdate();
		Thread.sleep(150);
		short[][] entries = (short[][]) get(stage, "entries");
		int stars = stage.state[49];
		for (int i = 0; i < entries.length; i++)
			if (entries[i][0] <= 2 && entries[i][3] != -1)
				stars++;
		assertTrue("no stars left to take", stars > stage.state[49]);
		engine.keyPressed(Canvas.KEY_NUM3);
		engine.keyReleased(Canvas.KEY_NUM3);
		engine.endUpdate();
		Thread.sleep(250);
		assertEquals(stars, stage.state[49]);
		for (int i = 0; i < entries.length; i++)
			if (entries[i][0] <= 2)
				assertEquals("star " + i, -1, entries[i][3]);

		cheat(Canvas.KEY_NUM4);
		waitDialog(stage, 45);
	}

	/** Website asks (58); No asks the device nothing, Yes asks it to open Extra-URL. */
	@Test
	public void websiteAsksThenOpensLink() throws Exception {
		final List<String> requests = new ArrayList<String>();
		LoggerAppender device = new LoggerAppender() {
			public void append(LoggingEvent event) {
				if (event.getMessage().indexOf("handle the following URL") >= 0)
					requests.add(event.getMessage());
			}
		};
		Logger.addAppender(device);
		try {
			GameScreen screen = mainMenu();
			pick(4);
			waitDialog(screen, 58);
			press(fire);
			waitDialog(screen, 30);
			Thread.sleep(300);
			assertEquals(0, requests.size());
			press(fire);
			waitDialog(screen, 58);
			press(up);
			press(fire);
			waitDialog(screen, 30);
			Thread.sleep(300);
			assertEquals(1, requests.size());
			assertTrue(requests.get(0), requests.get(0).endsWith(midlet.getAppProperty("Extra-URL")));
		} finally {
			Logger.removeAppender(device);
		}
	}

	/**
	 * Exit asks (38): No keeps the game at the main menu; Yes destroys the MIDlet and the device
	 * goes back to its launcher. The MIDlet is then started again for the other tests.
	 */
	@Test
	public void exitAsksThenQuits() throws Exception {
		GameScreen screen = mainMenu();
		// Up from the top entry wraps to the last, Exit.
		press(up);
		press(fire);
		waitDialog(screen, 38);
		press(fire);
		waitDialog(screen, 30);
		assertSame(midlet, MIDletBridge.getCurrentMIDlet());
		press(fire);
		waitDialog(screen, 38);
		press(up);
		press(fire);
		waitFor("MIDlet destroyed", new Check() {
			public boolean ok() {
				return MIDletBridge.getCurrentMIDlet() != midlet;
			}
		});
		assertTrue(GameEngine.exiting);
		startHeadless();
	}

	/** The title, then fire: the main menu (30) of a fresh GameScreen, with the tick thread running. */
	/**
	 * Issue 12 find 7: a paging list unfocused after its cursor left the first page lays out its
	 * page again, which then starts at the cursor.
	 */
	@Test
	public void unfocusedPagingListStartsAtCursor() {
		String[] rows = new String[20];
		for (int i = 0; i < rows.length; i++)
			rows[i] = "Row " + i;
		OptionMenu list = new OptionMenu("Title", rows, null, 1, 17);
		list.selectIndex(15);
		list.setFocused(false);
		list.paint(null);
		TextItem[] items = (TextItem[]) get(list, "items");
		assertFalse(items[15].visible);
		assertTrue(items[16].visible);
	}

	private GameScreen mainMenu() throws Exception {
		engine.startScene(0, 9);
		final GameScreen screen = (GameScreen) engine.screen;
		engine.endUpdate();
		waitFor("title", new Check() {
			public boolean ok() {
				return state(screen)[0] == 10;
			}
		});
		press(fire);
		waitDialog(screen, 30);
		assertSame(GameAssets.otherText[176], engine.leftLabel);
		return screen;
	}

	/** Moves down from the top entry to entry index and confirms it. */
	private void pick(int index) throws Exception {
		for (int i = 0; i < index; i++)
			press(down);
		press(fire);
	}

	/** 0 9 9 0 and the row's last key. */
	private static void cheat(int last) throws Exception {
		int[] keys = { Canvas.KEY_NUM0, Canvas.KEY_NUM9, Canvas.KEY_NUM9, Canvas.KEY_NUM0, last };
		for (int i = 0; i < keys.length; i++)
			press(keys[i]);
	}

	private static void waitDialog(final Object screen, final int dialog) throws Exception {
		waitFor("dialog " + dialog, new Check() {
			public boolean ok() {
				return state(screen)[7] == dialog;
			}
		});
	}

	private static <T> T waitScreen(final Class<T> type) throws Exception {
		waitFor(type.getName(), new Check() {
			public boolean ok() {
				return type.isInstance(engine.screen);
			}
		});
		return type.cast(engine.screen);
	}

	private static int[] state(Object screen) {
		return (int[]) get(screen, "state");
	}

	private static OptionMenu menu(Object screen) {
		return (OptionMenu) get(screen, "menu");
	}
}
