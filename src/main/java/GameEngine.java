import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * The canvas that runs the current Screen: a thread ticks every 100 ms, handing the screen the
 * keys in vars[7] (pressed since the last tick) and vars[6] (held), then repaints. It also keeps
 * the soft-key labels, the loading bar, sound, vibration and the two record stores.
 */
public class GameEngine extends Canvas implements Runnable, PlayerListener {

	/**
	 * Settings and progress shared by every screen. Slots 6, 7, 21, 22, 29, 30 and 47 are transient
	 * and are not restored from the record store.
	 */
	public static int[] vars = new int[151];
	/**
	 * Set at 4..7 when stats change; saved with the stats in "redSTA".
	 */
	public int[] flags = new int[8];
	public GameAssets assets;
	public Image[] downloadedImages;
	public boolean hasShop; // shop offered
	public boolean hasExtraLink; // extra link offered
	public static boolean exiting = false;

	public Screen screen;

	private SnoopyRedBaron midlet;
	String leftLabel; // soft-key labels, null for none
	String rightLabel;
	private int progress = -1; // loading bar percent, -1 while no screen is being built
	private boolean updating = false;
	private int newKeys;
	private int heldKeys;
	private Player player;
	private boolean looping;
	private Random random = new Random();

	/**
	 * Starts from the values of a fresh save and starts the tick thread.
	 */
	public GameEngine(SnoopyRedBaron midlet) {
		this.midlet = midlet;
		setFullScreenMode(true);
		exiting = false;
		vars[47] = -1;
		vars[38] = -1;
		vars[39] = -1;
		vars[22] = -1;
		vars[29] = -1;
		vars[30] = -1;
		vars[118] = 1;
		new Thread(this).start();
	}

	public void run() {
		while (!exiting) {
			long start = System.currentTimeMillis();
			try {
				// Skipped between beginUpdate and endUpdate.
				if (!updating && screen != null) {
					synchronized (this) {
						vars[7] = newKeys;
						vars[6] = heldKeys;
						newKeys = 0;
					}
					screen.update();
					repaint();
				}
			} catch (Exception e) {
			}
			try {
				long wait = 100 - (System.currentTimeMillis() - start);
				Thread.sleep(wait > 10 ? wait : 10);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Draws the loading bar while a screen is being built, otherwise the screen; then the labels
	 * on a light bottom bar (y 305..320), so the dark font reads on any screen.
	 */
	protected void paint(Graphics g) {
		try {
			if (progress >= 0) {
				g.setClip(0, 0, 240, 320);
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				g.setColor(0xffffff);
				g.drawRect(40, 154, 160, 12);
				g.fillRect(42, 156, 157 * progress / 100, 9);
			} else if (screen != null)
				screen.paint(g);
			g.setClip(0, 0, 240, 320);
			if (leftLabel != null || rightLabel != null) {
				g.setColor(0xe8e8e8);
				g.fillRect(0, 305, 240, 15);
			}
			if (leftLabel != null)
				GameAssets.drawText(g, 0, leftLabel, 2, 318, Graphics.LEFT | Graphics.BOTTOM);
			if (rightLabel != null)
				GameAssets.drawText(g, 0, rightLabel, 238, 318, Graphics.RIGHT | Graphics.BOTTOM);
		} catch (Exception e) {
		}
	}

	/**
	 * Number keys first (each sets only its own bit), then * and #, the soft keys, and last the
	 * game actions.
	 */
	private int keyBits(int keyCode) {
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
			return 0x100 << (keyCode - KEY_NUM0);
		if (keyCode == KEY_STAR)
			return 0x40000;
		if (keyCode == KEY_POUND)
			return 0x80000;
		if (keyCode == -6)
			return 0x20;
		if (keyCode == -7)
			return 0x40;
		try {
			switch (getGameAction(keyCode)) {
			case UP:
				return 1;
			case DOWN:
				return 2;
			case LEFT:
				return 4;
			case RIGHT:
				return 8;
			case FIRE:
				return 0x10;
			default:
				break;
			}
		} catch (Exception e) {
		}
		return 0;
	}

	protected synchronized void keyPressed(int keyCode) {
		int bits = keyBits(keyCode);
		newKeys |= bits;
		heldKeys |= bits;
	}

	protected synchronized void keyReleased(int keyCode) {
		heldKeys &= ~keyBits(keyCode);
	}

	protected void hideNotify() {
		vars[21] = 1;
		try {
			screen.reset();
		} catch (Exception e) {
		}
	}

	protected void showNotify() {
		vars[21] = 0;
	}

	/**
	 * Soft-key labels drawn in the bottom bar; null draws none.
	 */
	public void setLabels(String left, String right) {
		leftLabel = left;
		rightLabel = right;
	}

	/**
	 * Builds the screen of that kind (0 GameScreen, 1 GameView) for level under the loading bar,
	 * runs its init(), then makes it current.
	 */
	public void startScene(int kind, int level) {
		progress = 0;
		refresh();
		Screen next;
		if (kind == 0)
			next = new GameScreen(this, midlet, level);
		else
			next = new GameView(this, midlet, level);
		next.init();
		screen = next;
		progress = -1;
		refresh();
	}

	public void setProgress(int percent) {
		progress = percent;
		refresh();
	}

	/**
	 * Repaints now.
	 */
	public void refresh() {
		repaint();
		serviceRepaints();
	}

	public void beginUpdate() {
		updating = true;
	}

	public void endUpdate() {
		updating = false;
	}

	/**
	 * Open: its one caller is GameScreen's constructor while vars[28] is 0, and nothing tells
	 * what it shows, so it does nothing.
	 */
	public void showDialog(int a, int b) {
	}

	public void playSound(int id) {
		playSound(id, false);
	}

	/**
	 * id >= 0 plays /snd<id>.wav while sound is on (vars[18] or vars[17]) and keeps id in
	 * vars[29]; the sound already playing is not restarted, and vars[29] returns to -1 when a
	 * sound that does not loop ends. -1 stops (vars[29] and vars[30] -1), -2 pauses the playing
	 * sound into vars[30], -3 resumes vars[30]. The bookkeeping is done first, and a missing
	 * audio device or file is ignored.
	 */
	public void playSound(int id, boolean loop) {
		try {
			if (id == -1) {
				vars[29] = -1;
				vars[30] = -1;
				Player p = player;
				player = null;
				p.close();
			} else if (id == -2) {
				if (vars[29] >= 0) {
					vars[30] = vars[29];
					vars[29] = -1;
					player.stop();
				}
			} else if (id == -3) {
				if (vars[30] >= 0) {
					vars[29] = vars[30];
					vars[30] = -1;
					player.start();
				}
			} else if (id >= 0 && (vars[18] != 0 || vars[17] != 0) && id != vars[29]) {
				vars[29] = id;
				vars[30] = -1;
				looping = loop;
				if (player != null)
					player.close();
				player = null;
				InputStream is = getClass().getResourceAsStream("/snd" + id + ".wav");
				Player p = Manager.createPlayer(is, "audio/x-wav");
				p.addPlayerListener(this);
				if (loop)
					p.setLoopCount(-1);
				player = p;
				p.start();
			}
		} catch (Throwable t) {
		}
	}

	public void playerUpdate(Player p, String event, Object data) {
		if (p == player && !looping && PlayerListener.END_OF_MEDIA.equals(event))
			vars[29] = -1;
	}

	/**
	 * Vibrates for ms while vibration (vars[19]) is on.
	 */
	public void vibrate(int ms) {
		try {
			if (vars[19] != 0)
				Display.getDisplay(midlet).vibrate(ms);
		} catch (Exception e) {
		}
	}

	/**
	 * "redGMD" holds all of vars, "redSTA" the stats vars[130..140] and flags, each as one record
	 * of big-endian ints. data is unused: the engine writes its own values.
	 */
	public void saveFile(String name, byte[] data) {
		RecordStore rs = null;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			if (name.equals("redSTA")) {
				for (int i = 130; i <= 140; i++)
					out.writeInt(vars[i]);
				for (int i = 0; i < flags.length; i++)
					out.writeInt(flags[i]);
			} else
				for (int i = 0; i < vars.length; i++)
					out.writeInt(vars[i]);
			byte[] record = bytes.toByteArray();
			rs = RecordStore.openRecordStore(name, true);
			if (rs.getNumRecords() == 0)
				rs.addRecord(record, 0, record.length);
			else
				rs.setRecord(1, record, 0, record.length);
		} catch (Exception e) {
		}
		try {
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Reads back what saveFile wrote, leaving the transient slots as they are: vars[47], the lesson
	 * picked from the list, must outlive the GameScreen that loads the store after the lesson.
	 * Without a store the values stay as they are (a fresh save's, at the start).
	 */
	public void loadFile(String name) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(name, false);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
			if (name.equals("redSTA")) {
				for (int i = 130; i <= 140; i++)
					vars[i] = in.readInt();
				for (int i = 0; i < flags.length; i++)
					flags[i] = in.readInt();
			} else
				for (int i = 0; i < vars.length; i++) {
					int value = in.readInt();
					if (i != 6 && i != 7 && i != 21 && i != 22 && i != 29 && i != 30 && i != 47)
						vars[i] = value;
				}
		} catch (Exception e) {
		}
		try {
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * A copy of GameAssets.images[image] with every pixel that is not fully transparent in colour,
	 * keeping its alpha.
	 */
	public Image createImage(int image, int colour) {
		Image source = GameAssets.images[image];
		int w = source.getWidth();
		int h = source.getHeight();
		int[] rgb = new int[w * h];
		source.getRGB(rgb, 0, w, 0, 0, w, h);
		for (int i = 0; i < rgb.length; i++)
			if ((rgb[i] & 0xff000000) != 0)
				rgb[i] = (rgb[i] & 0xff000000) | (colour & 0xffffff);
		return Image.createRGBImage(rgb, w, h, true);
	}

	/**
	 * min..max, both included.
	 */
	public int randomInRange(int min, int max) {
		return min + random.nextInt(max - min + 1);
	}

	/**
	 * Each channel percent of the way from c1 to c2.
	 */
	public int blendColor(int c1, int c2, int percent) {
		int color = 0;
		for (int shift = 0; shift <= 16; shift += 8) {
			int a = (c1 >> shift) & 0xff;
			int b = (c2 >> shift) & 0xff;
			color |= (a + (b - a) * percent / 100) << shift;
		}
		return color;
	}

	public int interpolate(int a, int b, int percent) {
		return a + (b - a) * percent / 100;
	}

	/**
	 * Reads into buf until it is full or the stream ends, since one read call may return fewer
	 * bytes than asked for (as a compressed resource stream does).
	 */
	public static void readFully(InputStream is, byte[] buf) throws IOException {
		for (int n = 0, r; n < buf.length && (r = is.read(buf, n, buf.length - n)) > 0; n += r)
			;
	}

	/**
	 * Reads the stream to its end and returns the number of bytes read.
	 */
	public int streamLength(InputStream is) {
		int length = 0;
		try {
			byte[] buffer = new byte[1024];
			int n;
			while ((n = is.read(buffer)) != -1)
				length += n;
		} catch (Exception e) {
		}
		return length;
	}
}
