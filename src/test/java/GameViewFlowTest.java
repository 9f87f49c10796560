import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * A level's flow in GameView, on the MIDlet started headless (HeadlessTest). The flow tests let the
 * engine's tick thread run the view and feed keys through the engine; the others keep the thread
 * held and call update() or paint() themselves. Where the level data cannot be chosen, the case is
 * set up in the view's own tables (state, and the private actors, entries and boxes).
 */
public class GameViewFlowTest extends HeadlessTest {

	/** A level whose data does not parse would load forever. */
	@Rule
	public Timeout timeout = Timeout.seconds(60);

	/** Issue 4 item 2: a world's first level opens its briefing; closing it sets the soft keys. */
	@Test
	public void worldFirstLevelOpensBriefing() throws Exception {
		GameEngine.vars[43] = 2;
		GameEngine.vars[42] = 6;
		engine.startScene(1, 16);
		final GameView view = (GameView) engine.screen;
		waitFor("briefing 44", new Check() {
			public boolean ok() {
				return view.state[0] == 15 && view.state[7] == 44;
			}
		});
		assertSame(GameAssets.otherText[182], engine.leftLabel);
		press(engine.getKeyCode(Canvas.FIRE));
		waitFor("briefing closed", new Check() {
			public boolean ok() {
				return view.state[7] == -1;
			}
		});
		assertSame(GameAssets.otherText[175], engine.leftLabel);
		assertSame(GameAssets.otherText[179], engine.rightLabel);
	}

	/**
	 * Issue 4 item 1: a level's end opens the choices 45, both tables return to them, and Next
	 * starts the next level. The end is what moveActor sets when the plane is through.
	 */
	@Test
	public void levelEndOffersChoices() throws Exception {
		final GameView view = playStage();
		engine.beginUpdate();
		Thread.sleep(150);
		view.state[0] = 19;
		view.state[1] = 0;
		engine.endUpdate();
		Check choices = new Check() {
			public boolean ok() {
				return view.state[0] == 19 && view.state[7] == 45;
			}
		};
		waitFor("choices 45 at the end", choices);
		int down = engine.getKeyCode(Canvas.DOWN);
		int fire = engine.getKeyCode(Canvas.FIRE);
		for (int row = 1; row <= 2; row++) {
			for (int i = 0; i < row; i++)
				press(down);
			press(fire);
			final int table = 22 + row;
			waitFor("table " + table, new Check() {
				public boolean ok() {
					return view.state[0] == table && view.state[1] == 1;
				}
			});
			press(-7);
			waitFor("choices 45 back from table " + table, choices);
		}
		press(fire);
		waitFor("next level", new Check() {
			public boolean ok() {
				return engine.screen != view;
			}
		});
		assertEquals(2, GameEngine.vars[42]);
		assertTrue(engine.screen instanceof GameView);
	}

	/**
	 * Issue 4 item 9: at the end of a world's first level the best percentage counts the world's
	 * own three targets, not the slots before vars[86].
	 */
	@Test
	public void levelEndPercentageOfWorldTargets() throws Exception {
		GameEngine.vars[43] = 0;
		GameEngine.vars[42] = 0;
		GameView view = new GameView(engine, midlet, 16);
		view.update();
		GameEngine.vars[84] = 0;
		GameEngine.vars[85] = 0;
		GameEngine.vars[86] = 6;
		GameEngine.vars[87] = 6;
		GameEngine.vars[88] = 6;
		GameEngine.vars[44] = 0;
		GameEngine.vars[133] = 0;
		view.state[49] = 6;
		view.state[0] = 19;
		view.state[1] = 0;
		view.update();
		assertEquals(6, GameEngine.vars[44]);
		assertEquals(6 * 100 / 18, GameEngine.vars[133]);
	}

	/**
	 * Issue 4 item 10: the world-end count runs up to the world total (15 here) before state[125]
	 * lets the scene's step end.
	 */
	@Test
	public void worldEndCountsToTotal() throws Exception {
		GameEngine.vars[43] = 0;
		GameEngine.vars[42] = 2;
		GameEngine.vars[44] = 15;
		GameEngine.vars[46] = 1;
		GameView view = new GameView(engine, midlet, 13);
		view.state[49] = 0;
		Actor counter = ((Actor[]) get(view, "actors"))[view.state[271]];
		for (int tick = 0; tick < 60 && view.state[127] < 15 << 8; tick++) {
			// The counter stands still at the top, as the scene shows it.
			counter.data[7] = 1;
			counter.data[18] = 0;
			counter.y = 0;
			view.update();
			if (view.state[127] < 15 << 8)
				assertEquals("step ended at " + (view.state[127] >> 8) + " of 15", 0, view.state[125]);
		}
		assertEquals(15 << 8, view.state[127]);
		assertEquals(1, view.state[125]);
	}

	/**
	 * Issue 4 items 12 and 8: a type 4 actor entering from the right starts half its width past
	 * the edge; action 20 against the actor in slot 0 also spawns at that actor.
	 */
	@Test
	public void spawnsPlacedAtTheirActors() throws Exception {
		GameView view = secondStage();
		Actor[] actors = (Actor[]) get(view, "actors");
		// A 40x10 type 4 actor heading right, at the level's only entry.
		Actor flyer = actors[view.state[214 + 82]];
		flyer.data[0] = 4;
		flyer.data[2] = 40;
		flyer.data[3] = 10;
		flyer.data[6] = 0;
		flyer.data[7] = 0;
		flyer.data[19] = 20;
		set(view, "entries", new short[][] { { 82, 100, 50, 0 } });
		view.update();
		assertEquals(7, flyer.data[7]);
		assertEquals((240 + 40 / 2) << 8, flyer.x);

		int player = view.state[245];
		assertTrue("slot 0 is the player", player != 0);
		// Slot 0 touches the player and holds action 20; type 45 has two free lasting actors.
		Actor other = actors[0];
		other.data[0] = 0;
		other.data[7] = 1;
		other.data[4] = 16;
		other.data[5] = 16;
		other.data[18] = 0;
		other.data[19] = 0;
		for (int i = 22; i <= 26; i++)
			other.data[i] = 0;
		other.data[22] = 20;
		other.x = actors[player].x;
		other.y = actors[player].y;
		int first = view.state[214 + 45];
		view.state[131 + 45] = 2;
		for (int k = first; k < first + 2; k++) {
			actors[k].data[0] = 7;
			actors[k].data[7] = 0;
			actors[k].data[17] = 1000;
		}
		view.update();
		assertTrue("no spawn at the player", actors[first].data[7] != 0);
		assertTrue("no spawn at slot 0", actors[first + 1].data[7] != 0);
	}

	/**
	 * Issue 4 item 11: a board (mode 12) keeps its screen-wide clip on the screen's left edge after
	 * each box.
	 */
	@Test
	public void boardClipKeepsLeftEdge() throws Exception {
		GameEngine.vars[43] = 2;
		GameEngine.vars[42] = 6;
		// Scale 16 centres the board 4 px right of the screen's left edge.
		GameEngine.vars[37] = 16;
		GameView view = new GameView(engine, midlet, 12);
		view.update();
		view.state[10] = 0;
		view.state[11] = 0;
		// One box, no tiles or texts.
		set(view, "boxes", new int[] { 1, 0xff00ff, 100 << 8, 200 << 8, 40 << 8, 20 << 8, -1, 1 });
		view.state[128] = 1;
		view.state[129] = 0;
		view.state[130] = 0;
		ClipLog g = new ClipLog();
		view.paint(g);
		assertTrue("box not painted", g.wideLefts.size() >= 3);
		for (int i = 0; i < g.wideLefts.size(); i++)
			assertEquals("left edge of clip " + i, 0, g.wideLefts.get(i).intValue());
	}

	/**
	 * Issue 12 finds 3 and 8: a script step ends only once its entries are done, though the curve
	 * of actor state[274] has ended; a view move shorter than its duration (400 over 500) moves and
	 * lands on its target.
	 */
	@Test
	public void scriptStepWaitsForItsViewMove() throws Exception {
		GameView view = secondStage();
		Actor[] actors = (Actor[]) get(view, "actors");
		actors[view.state[274]].data[19] = 0;
		actors[view.state[274]].data[22] = Short.MAX_VALUE;
		view.state[10] = 0;
		view.state[11] = 0;
		// One step: move the view to x 400 over 500, then the list's end.
		set(view, "events", new int[][][] { { { 3, 0, 0, 500, 400, 0, 0, 0 }, new int[8] } });
		view.state[121] = 1;
		view.state[120] = 0;
		view.state[122] = 0;
		view.state[123] = 1;
		view.state[125] = 1;
		Method run = GameView.class.getDeclaredMethod("runEvents", int.class);
		run.setAccessible(true);
		int calls = 1;
		while (((Integer) run.invoke(view, 0)).intValue() == 0 && calls < 20)
			calls++;
		assertEquals(400, view.state[10]);
		assertTrue("script ended after " + calls + " calls", calls > 5 && calls < 20);
	}

	/** Issue 12 find 6: action 6 with no other actor still spends its charges and changes state. */
	@Test
	public void actionSixWithoutOtherActor() throws Exception {
		GameView view = secondStage();
		Actor actor = ((Actor[]) get(view, "actors"))[view.state[245]];
		actor.data[7] = 1;
		view.state[GameView.STA_STARS] = 3;
		Method act = GameView.class.getDeclaredMethod("performAction", int.class, int.class, int.class);
		act.setAccessible(true);
		act.invoke(view, view.state[245], -1, 6);
		assertEquals(0, view.state[GameView.STA_STARS]);
		assertEquals(11, actor.data[7]);
	}

	/** World 1's second stage, built but not run: the tick thread is held. */
	private static GameView secondStage() {
		GameEngine.vars[43] = 0;
		GameEngine.vars[42] = 1;
		return new GameView(engine, midlet, 16);
	}

	private static void set(GameView view, String name, Object value) throws Exception {
		Field f = GameView.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(view, value);
	}

	/**
	 * Draws nothing; keeps the translation, and records the screen x of every screen-wide clip
	 * that GameView itself sets (GameAssets sets its own clips for each sprite and glyph).
	 */
	private static class ClipLog extends Graphics {
		int tx, ty;
		List<Integer> wideLefts = new ArrayList<Integer>();

		public void translate(int x, int y) {
			tx += x;
			ty += y;
		}

		public int getTranslateX() {
			return tx;
		}

		public int getTranslateY() {
			return ty;
		}

		public void setClip(int x, int y, int w, int h) {
			if (w >= 240 && new Throwable().getStackTrace()[1].getClassName().equals("GameView"))
				wideLefts.add(Integer.valueOf(x + tx));
		}

		public void clipRect(int x, int y, int w, int h) {
		}

		public int getClipX() {
			return 0;
		}

		public int getClipY() {
			return 0;
		}

		public int getClipWidth() {
			return 240;
		}

		public int getClipHeight() {
			return 320;
		}

		public void fillRect(int x, int y, int w, int h) {
		}

		public void setColor(int rgb) {
		}

		public void setColor(int r, int g, int b) {
		}

		public int getColor() {
			return 0;
		}

		public void setFont(Font font) {
		}

		public Font getFont() {
			return Font.getDefaultFont();
		}

		public void drawRect(int x, int y, int w, int h) {
		}

		public void drawLine(int x1, int y1, int x2, int y2) {
		}

		public void drawImage(Image img, int x, int y, int anchor) {
		}

		public void drawRegion(Image img, int xs, int ys, int w, int h, int t, int x, int y, int anchor) {
		}

		public void drawRGB(int[] rgb, int offset, int scan, int x, int y, int w, int h, boolean alpha) {
		}

		public void drawString(String s, int x, int y, int anchor) {
		}

		public void drawChar(char c, int x, int y, int anchor) {
		}

		public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		}

		public void fillArc(int x, int y, int w, int h, int start, int arc) {
		}

		public void drawArc(int x, int y, int w, int h, int start, int arc) {
		}

		public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) {
		}

		public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) {
		}
	}
}
