import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * Issue 3: the generated resources parse through the game's own loaders, with the sizes the code
 * expects, on the MIDlet started headless. The GameAssets tables and texts the other tests see are
 * put back after each test.
 */
public class ResourcesTest extends HeadlessTest {

	/** A level whose data does not parse makes loadMapData or loadObjects retry forever. */
	@Rule
	public Timeout timeout = Timeout.seconds(30);

	/** sprite.bin: sprites, fonts, frames and curves all parse, each section as large as its users. */
	@Test
	public void spriteBinParses() {
		int[][] sprites = GameAssets.spriteInfo;
		short[] codes = GameAssets.fontSprites;
		byte[][] fonts = GameAssets.fontData;
		short[][][] frames = GameAssets.frameData;
		int[][][] curves = GameAssets.curvePoints;
		int[][][] cache = GameAssets.curveCache;
		int[][] info = GameAssets.curveInfo;
		int cached = GameAssets.curveCount;
		GameAssets.spriteInfo = null;
		GameAssets.fontData = null;
		GameAssets.frameData = null;
		GameAssets.curvePoints = null;
		try {
			new GameAssets();
			assertNotNull("sprites", GameAssets.spriteInfo);
			assertEquals(456, GameAssets.spriteInfo.length);
			assertNotNull("fonts", GameAssets.fontData);
			assertEquals(4, GameAssets.fontData.length);
			// Each font holds at least the header and the direct table for codes 32..127.
			for (int f = 0; f < 4; f++)
				assertTrue("font " + f, GameAssets.fontData[f].length > 204);
			assertNotNull("frames", GameAssets.frameData);
			// performAction's multiplier label cycles frame sets 111..113.
			assertTrue("frame sets " + GameAssets.frameData.length, GameAssets.frameData.length > 113);
			for (int k = 111; k <= 113; k++)
				assertTrue("frame set " + k, GameAssets.frameData[k].length > 0);
			assertNotNull("curves", GameAssets.curvePoints);
			// Take-off and landing; tessellateCurve samples nothing below four points.
			assertTrue("curves " + GameAssets.curvePoints.length, GameAssets.curvePoints.length > 8);
			assertTrue("take-off curve", GameAssets.curvePoints[7].length >= 4);
			assertTrue("landing curve", GameAssets.curvePoints[8].length >= 4);
		} finally {
			GameAssets.spriteInfo = sprites;
			GameAssets.fontSprites = codes;
			GameAssets.fontData = fonts;
			GameAssets.frameData = frames;
			GameAssets.curvePoints = curves;
			GameAssets.curveCache = cache;
			GameAssets.curveInfo = info;
			GameAssets.curveCount = cached;
		}
	}

	/** Every string loadStrings reads is there in each language, the help pages in their groups. */
	@Test
	public void textsLoadInEveryLanguage() {
		String[] other = GameAssets.otherText;
		String[][] help = GameAssets.helpText;
		String[] game = GameAssets.gameText;
		int[] groups = { 9, 24, 15, 8, 14, 3, 12, 7 };
		try {
			for (int l = 1; l <= 5; l++) {
				GameEngine.vars[53] = l;
				if (GameAssets.helpText != null)
					GameAssets.unloadStrings();
				GameAssets.loadStrings(GameAssets.class);
				assertAllLoaded("othertext, language " + l, GameAssets.otherText, 197);
				assertNotNull("helptext, language " + l, GameAssets.helpText);
				for (int g = 0; g < groups.length; g++)
					assertAllLoaded("helptext group " + g + ", language " + l, GameAssets.helpText[g], groups[g]);
				assertAllLoaded("text, language " + l, GameAssets.gameText, 37);
			}
		} finally {
			GameAssets.otherText = other;
			GameAssets.helpText = help;
			GameAssets.gameText = game;
		}
	}

	/**
	 * game.bin as GameScreen reads it, then each of its levels built as startScene builds them: each
	 * loads with its actors and the player, and its target is its count of the type 0..2 entries
	 * the HUD counts against it (state[49] grows only by those).
	 */
	@Test
	public void gameBinAndEveryLevelLoad() throws Exception {
		int[] colours = GameAssets.palette;
		try {
			for (int i = 35; i <= 37; i++)
				GameEngine.vars[i] = 0;
			for (int i = 86; i <= 117; i++)
				GameEngine.vars[i] = 0;
			GameAssets.palette = null;
			new GameScreen(engine, midlet, 10);
			assertNotNull("colours", GameAssets.palette);
			// 12 and 13 are the menu sky.
			assertTrue("colours " + GameAssets.palette.length, GameAssets.palette.length >= 14);
			assertEquals(24, GameEngine.vars[35]);
			assertTrue("levels per maps file", GameEngine.vars[36] > 0);
			assertEquals(16, GameEngine.vars[37]);
			for (int w = 0; w < 8; w++) {
				int total = GameEngine.vars[86 + 3 * w] + GameEngine.vars[87 + 3 * w] + GameEngine.vars[88 + 3 * w];
				assertTrue("world " + w + " threshold out of reach", GameEngine.vars[110 + w] <= total);
			}

			for (int level = 0; level < 24; level++) {
				GameEngine.vars[42] = level;
				GameEngine.vars[43] = level / 3;
				GameView view = new GameView(engine, midlet, 16);
				Actor[] actors = (Actor[]) get(view, "actors");
				assertTrue("level " + level + " has no actors", actors != null && actors.length > 0);
				for (int i = 0; i < actors.length; i++)
					assertNotNull("level " + level + " actor " + i, actors[i]);
				// state[245] is the start of type 31's block: the player, kind 3.
				assertEquals("level " + level + " players", 1, view.state[131 + 31]);
				assertEquals("level " + level + " player kind", 3, actors[view.state[245]].data[0]);
				assertTrue("level " + level + " has nothing to count", view.state[88] > 0);
				assertEquals("level " + level + " target", view.state[88], GameEngine.vars[86 + level]);
			}
		} finally {
			GameAssets.palette = colours;
		}
	}

	/**
	 * Issue 12 finds 1, 2, 11, 13, 19 and 23: a resource stream may give fewer bytes than asked for
	 * on one read or skip, as a jar's compressed entries do. The game's classes loaded again by a
	 * loader whose streams give at most 7 bytes a call still build the same tables from sprite.bin,
	 * game.bin, a maps file, object.bin and event.bin.
	 */
	@Test
	public void loadersReadStreamsThatGiveFewBytesACall() throws Exception {
		URL classes = GameView.class.getProtectionDomain().getCodeSource().getLocation();
		ClassLoader trickle = new URLClassLoader(new URL[] { classes }, getClass().getClassLoader()) {
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				// The game's own classes (default package) come from this loader.
				if (name.indexOf('.') >= 0)
					return super.loadClass(name, resolve);
				synchronized (getClassLoadingLock(name)) {
					Class<?> c = findLoadedClass(name);
					return c != null ? c : findClass(name);
				}
			}

			public InputStream getResourceAsStream(String name) {
				return new FilterInputStream(super.getResourceAsStream(name)) {
					public int read(byte[] b, int off, int len) throws IOException {
						return super.read(b, off, Math.min(len, 7));
					}

					public long skip(long n) throws IOException {
						return super.skip(Math.min(n, 7));
					}
				};
			}
		};
		Class<?> engineClass = trickle.loadClass("GameEngine");
		Class<?> assetsClass = trickle.loadClass("GameAssets");
		Object engine2 = engineClass.getConstructors()[0].newInstance((Object) null);
		int[] vars2 = (int[]) engineClass.getField("vars").get(null);
		try {
			engineClass.getField("assets").set(engine2, assetsClass.newInstance());
			String[] tables = { "spriteInfo", "fontData", "curvePoints" };
			for (int t = 0; t < tables.length; t++)
				assertTrue(tables[t], Arrays.deepEquals((Object[]) GameAssets.class.getField(tables[t]).get(null),
						(Object[]) assetsClass.getField(tables[t]).get(null)));

			trickle.loadClass("GameScreen").getConstructors()[0].newInstance(engine2, null, 10);
			assertEquals("game.bin", Arrays.toString(Arrays.copyOfRange(GameEngine.vars, 35, 118)),
					Arrays.toString(Arrays.copyOfRange(vars2, 35, 118)));

			GameEngine.vars[42] = 1;
			GameEngine.vars[43] = 0;
			System.arraycopy(GameEngine.vars, 0, vars2, 0, vars2.length);
			Object[] views = { new GameView(engine, midlet, 16),
					trickle.loadClass("GameView").getConstructors()[0].newInstance(engine2, null, 16) };
			assertEquals("level and objects", Arrays.toString((int[]) get(views[0], "state")),
					Arrays.toString((int[]) get(views[1], "state")));
			// Block 3, the first lesson, lies behind three blocks that are skipped.
			for (int v = 0; v < views.length; v++) {
				Method load = views[v].getClass().getDeclaredMethod("loadEvents", int.class);
				load.setAccessible(true);
				load.invoke(views[v], 3);
			}
			assertNotNull("events", get(views[0], "events"));
			assertTrue("events", Arrays.deepEquals((Object[]) get(views[0], "events"), (Object[]) get(views[1], "events")));
		} finally {
			engineClass.getField("exiting").set(null, true);
		}
	}

	private static void assertAllLoaded(String what, String[] strings, int count) {
		assertNotNull(what, strings);
		assertEquals(what, count, strings.length);
		for (int i = 0; i < count; i++)
			assertNotNull(what + ": string " + i, strings[i]);
	}
}
