import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The MIDlet started headless once per test class, as README's headless command starts it, until
 * GameScreen has read game.bin and the texts. Each test begins with the engine's tick thread held
 * (beginUpdate); after it the vars and their store ("redGMD") are put back. The flow tests let the
 * thread run again and feed keys through the engine with press and waitFor.
 */
public abstract class HeadlessTest {

	static GameEngine engine;
	static SnoopyRedBaron midlet;
	private int[] savedVars;

	@BeforeClass
	public static void startHeadless() throws Exception {
		String[] needed = { "/maps0.bin", "/object.bin", "/text_en.bin", "/othertext_en.bin" };
		for (int i = 0; i < needed.length; i++)
			assertNotNull("resource missing: " + needed[i], HeadlessTest.class.getResourceAsStream(needed[i]));
		// Ends the tick thread of an engine an earlier test class may have left running.
		GameEngine.exiting = true;
		Thread.sleep(300);
		engine = null;
		Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "240", "320",
				"SnoopyRedBaron", "--propertiesjad", "game.jad" });
		for (int i = 0; i < 100 && (engine == null || engine.screen == null); i++) {
			Thread.sleep(100);
			midlet = (SnoopyRedBaron) MIDletBridge.getCurrentMIDlet();
			engine = (GameEngine) Display.getDisplay(midlet).getCurrent();
		}
		assertNotNull("no GameScreen", engine.screen);
		assertNotNull("no text", GameAssets.otherText);
	}

	@AfterClass
	public static void stopEngine() throws Exception {
		GameEngine.exiting = true;
		Thread.sleep(300);
	}

	@Before
	public void hold() throws Exception {
		engine.beginUpdate();
		Thread.sleep(150);
		savedVars = (int[]) GameEngine.vars.clone();
		// Shown, and no keys left over from the last tick.
		GameEngine.vars[21] = 0;
		GameEngine.vars[7] = 0;
		GameEngine.vars[6] = 0;
	}

	@After
	public void restore() throws Exception {
		engine.beginUpdate();
		Thread.sleep(150);
		System.arraycopy(savedVars, 0, GameEngine.vars, 0, savedVars.length);
		engine.saveFile("redGMD", null);
	}

	interface Check {
		boolean ok();
	}

	/** Waits for check, then lets the tick that met it finish. */
	static void waitFor(String what, Check check) throws Exception {
		for (int i = 0; i < 250; i++) {
			if (check.ok()) {
				Thread.sleep(100);
				return;
			}
			Thread.sleep(20);
		}
		fail("no " + what);
	}

	/** One press, seen by the next tick as newly pressed keys (vars[7]). */
	static void press(int keyCode) throws Exception {
		engine.keyPressed(keyCode);
		engine.keyReleased(keyCode);
		Thread.sleep(250);
	}

	/** World 1's second stage, which opens no briefing, once it is being played. */
	static GameView playStage() throws Exception {
		GameEngine.vars[43] = 0;
		GameEngine.vars[42] = 1;
		engine.startScene(1, 16);
		GameView stage = (GameView) engine.screen;
		waitFor("playing", playing(stage));
		return stage;
	}

	static Check playing(final GameView stage) {
		return new Check() {
			public boolean ok() {
				return stage.state[0] == 15 && stage.state[7] == -1;
			}
		};
	}

	/** A field of the game's own, private ones included. */
	static Object get(Object owner, String name) {
		try {
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
