/*
 * Drives the start-up, menu, selection and download screens that lead into engine.startScene. The
 * constructor loads saved data and the fixed tables in game.bin, then a mode machine in state[0]
 * takes over: update advances it each tick, paint draws from it and onKeyEvent steers it. Overlay
 * dialogs are built by changeState, which records the dialog id in state[7] and keeps the
 * resulting OptionMenu or TextItem in menu and popup. onKeyEvent dispatches first on state[7] and,
 * when no dialog is open (-1), on state[0]. Shared data lives in engine.vars and in the state
 * array, whose slots 60 to 63 hold box or strip geometry that layout code writes and paint reads;
 * mode 17 fetches an image strip through the midlet's request calls, polling its netState array.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen implements Screen {

	private SnoopyRedBaron midlet;
	private GameEngine engine;
	/**
	 * Scratch slots shared by update, paint, onKeyEvent and changeState. state[0] is the mode,
	 * state[1] its phase and state[3] a countdown. state[4] is 1 while changeState rebuilds a
	 * dialog, state[6] holds the selection of the last replaced menu, and state[7] is the open
	 * dialog id, or -1 for none.
	 */
	private int[] state = new int[380];
	private OptionMenu menu;
	/**
	 * menu and popup are the open dialog's parts, and both null means no dialog; each dialog id
	 * that changeState builds sets both of them.
	 */
	private TextItem popup;
	/**
	 * Holds 40 colours, one per 8-pixel band of the 320-pixel background; the constructor fills
	 * it.
	 */
	private int[] gradient;
	/**
	 * Cleared while a network request runs and set again when it ends; the playSound(3) restart at
	 * the top of update requires it.
	 */
	private boolean resumeAllowed = true;
	/**
	 * Value of vars[53] when dialog 31 opened; on leaving the dialog it is compared to decide
	 * whether strings and images must be reloaded.
	 */
	private int savedLanguage = 0;
	/**
	 * Each row is a five-step sequence that applyCheatCode matches against whole newKeys values;
	 * the rows share their first four steps and differ only in the last.
	 */
	private final int[][] keySequences = {
			{ 256, 131072, 131072, 256, 512 },
			{ 256, 131072, 131072, 256, 1024 },
			{ 256, 131072, 131072, 256, 2048 } };
	/**
	 * Number of keys matched so far for each row of keySequences, always below that row's length.
	 */
	private int[] stepCounters = new int[3];

	/**
	 * Loads the saved file, reads game.bin into engine.vars and the palette, builds the sky
	 * gradient and loads image group 1, reporting progress 30, 45, 65 and 99 on the way. A level
	 * of 0 starts in mode 4, which update moves on to the timed mode 6; any other level becomes
	 * the starting mode directly.
	 */
	public GameScreen(GameEngine engine, SnoopyRedBaron midlet, int level) {
		try {

			this.engine = engine;
			this.midlet = midlet;

			this.engine.setProgress(30);

			// No dialog is open yet; onKeyEvent and paint treat a state[7] of -1 as that case.
			state[7] = -1;
			this.engine.loadFile("redGMD");
			this.engine.setProgress(45);
			if (level == 0)
				state[0] = 4;
			else
				state[0] = level;

			try {
				// A non-negative vars[47] makes update wait 10 calls (1000 in steps of 100) before
				// it may call playSound(3).
				if (this.engine.vars[47] >= 0)
					state[119] = 1000;
				System.gc();
				// Fixed part of game.bin is 4 + 3*4 + 24*4 + 8*4 + 10*4 + 2 = 186 bytes, which
				// leaves room for at most 50 palette colours in 386 bytes.
				byte[] dataBuff = new byte[386];
				InputStream gameFileIS = getClass().getResourceAsStream(
						"/game.bin");
				GameEngine.readFully(gameFileIS, dataBuff);
				gameFileIS.close();

				int offset = 0;
				// The first four bytes of the file are skipped.
				offset += 4;
				// Each value is four bytes in big-endian order; for example, bytes 00 00 01 2C
				// give 300.
				this.engine.vars[35] = (dataBuff[offset++] & 0xff) << 24
						| (dataBuff[offset++] & 0xff) << 16
						| (dataBuff[offset++] & 0xff) << 8
						| (dataBuff[offset++] & 0xff) << 0;
				this.engine.vars[36] = (dataBuff[offset++] & 0xff) << 24
						| (dataBuff[offset++] & 0xff) << 16
						| (dataBuff[offset++] & 0xff) << 8
						| (dataBuff[offset++] & 0xff) << 0;
				this.engine.vars[37] = (dataBuff[offset++] & 0xff) << 24
						| (dataBuff[offset++] & 0xff) << 16
						| (dataBuff[offset++] & 0xff) << 8
						| (dataBuff[offset++] & 0xff) << 0;
				// Reads 24 values, three for each of the eight values of vars[43]. paint compares
				// them with vars[54..77] to decide where to draw sprite 74.
				for (int i = 0; i < 24; i++)
					this.engine.vars[86 + i] = (dataBuff[offset++] & 0xff) << 24
							| (dataBuff[offset++] & 0xff) << 16
							| (dataBuff[offset++] & 0xff) << 8
							| (dataBuff[offset++] & 0xff) << 0;
				for (int i = 0; i < 8; i++)
					this.engine.vars[110 + i] = (dataBuff[offset++] & 0xff) << 24
							| (dataBuff[offset++] & 0xff) << 16
							| (dataBuff[offset++] & 0xff) << 8
							| (dataBuff[offset++] & 0xff) << 0;
				for (int i = 0; i < 10; i++)
					this.engine.vars[141 + i] = (dataBuff[offset++] & 0xff) << 24
							| (dataBuff[offset++] & 0xff) << 16
							| (dataBuff[offset++] & 0xff) << 8
							| (dataBuff[offset++] & 0xff) << 0;

				// Unsigned 16-bit count of the palette colours that follow.
				int colorCount = (dataBuff[offset++] & 0xff) << 8
						| (dataBuff[offset++] & 0xff) << 0;
				// The palette is replaced by a new array sized by the count just read.
				this.engine.assets.palette = new int[colorCount];

				for (int i = 0; i < colorCount; i++)
					this.engine.assets.palette[i] = (dataBuff[offset++] & 0xff) << 24
							| (dataBuff[offset++] & 0xff) << 16
							| (dataBuff[offset++] & 0xff) << 8
							| (dataBuff[offset++] & 0xff) << 0;

				// sky gradient between two colours from game.bin
				int startColour = this.engine.assets.palette[12];
				// Needs at least 14 palette colours. Otherwise the index throws into the empty handler
				// and gradient stays null.
				int endColour = this.engine.assets.palette[13];
				// The third blendColor argument is i*100/40 in 8.8 fixed point, so it runs 0, 2, 5
				// and so on up to 97. For i = 20 it is 100*5120/40 >> 8 = 50.
				gradient = new int[40];
				for (int i = 0; i < 40; i++)
					gradient[i] = this.engine.blendColor(startColour, endColour, 100
							* (i << 8) / 40 >> 8);

				// The buffer is dropped before System.gc so its memory can be reclaimed before
				// loadImages(1).
				dataBuff = null;
				System.gc();
				this.engine.assets.loadImages(1);
				this.engine.setProgress(65);

				// When vars[28] is 0 the engine shows dialog 70 and vars[49] becomes -1; the sound
				// restart in update also requires vars[28] to be non-zero.
				if (this.engine.vars[28] == 0) {
					this.engine.showDialog(70, 20);
					this.engine.vars[49] = -1;
				}
				this.engine.setProgress(99);

			} catch (Exception e) {

			}
		} catch (Exception s) {

		} catch (Error r) {

		}
	}

	/**
	 * Acts on vars[22]. A value of 34 opens the help-topic dialog and clears state[25], 39 writes
	 * the save file, and any other value does nothing.
	 */
	public void init() {

		try {
			switch (engine.vars[22]) {
			case 34:
				changeState(34, false);
				state[25] = 0;
				break;
			case 39:
				engine.saveFile("redGMD", null);
				break;
			default:
				break;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Timers here count down by 100 per call. Modes 4 and 5 break out of the switch to the shared
	 * tail, which refreshes the engine and starts mode 6 with a countdown of 2500; every other
	 * handled mode returns from inside the switch.
	 */
	public void update() {
		try {

			// Restarts playback with playSound(3) only when all of these hold: vars[21] is 0, one
			// of vars[17] or vars[18] is set, vars[29] and vars[47] are negative, the mode is past
			// 9, and vars[28] is non-zero.
			if (engine.vars[21] == 0
					&& (engine.vars[17] != 0 || engine.vars[18] != 0)
					&& engine.vars[29] < 0
					&& state[0] > 9
					&& engine.vars[47] < 0
					&& engine.vars[28] != 0) {

				// state[119], set to 1000 in the constructor, delays the restart by 10 calls.
				if (state[119] > 0)
					state[119] -= 100;
				else if (engine.isShown()) {
					// The restart is skipped while vars[15] or vars[52] is set, while a network
					// request has cleared resumeAllowed, or once release has set
					// GameEngine.exiting.
					if (engine.vars[15] == 0
							&& engine.vars[52] == 0
							&& resumeAllowed && !GameEngine.exiting)
						engine.playSound(3);
				}
			}

			switch (state[0]) {
			// Modes 4 and 5 both leave the switch by break and so reach the tail below.
			case 4:
				state[0] = 5;
				break;
			case 5:
				break;
			// Mode 6 shows sprite 84 for 25 calls (2500 / 100). After that, a zero vars[53] opens
			// the five-choice dialog 59 that sets it; otherwise mode 7 starts with a countdown of
			// 5000.
			case 6:
				// The countdown is frozen while vars[21] is non-zero.
				if (engine.vars[21] != 0)
					return;
				state[3] -= 100;
				if (state[3] <= 0) {
					if (engine.vars[53] == 0) {
						changeState(59, false);
						state[0] = 8;
						return;
					}
					state[0] = 7;
					state[3] = 5000;
				}
				return;
			// Mode 7 waits 50 calls, or less if a key with bit 0x10 zeroes state[3]. It then opens
			// the two-choice dialog 37 and moves to mode 8 to wait for the answer.
			case 7:
				if (engine.vars[21] != 0)
					return;
				state[3] -= 100;
				if (state[3] <= 0) {
					changeState(37, false);
					state[0] = 8;
				}
				// Input is polled from vars[7] and vars[6], which are passed as newKeys and keys.
				onKeyEvent(engine.vars[7], engine.vars[6]);
				return;
			case 8:
				onKeyEvent(engine.vars[7], engine.vars[6]);
				return;
			// Mode 9 runs once. If vars[47] is non-negative it reopens the twelve-entry dialog 51;
			// otherwise it sets the labels. Either way it resets vars[43] to 0 and, unless
			// state[119] is still counting, calls playSound(3), then falls into mode 10.
			case 9:
				if (engine.vars[47] >= 0) {
					state[0] = 10;
					changeState(51, false);
				} else {
					state[0] = 10;
					engine.setLabels(GameAssets.otherText[175], null);
				}
				engine.vars[43] = 0;
				if (state[119] <= 0) {
					if (engine.vars[29] != 3)
						engine.playSound(-1);
					engine.playSound(3);
				}
				// falls through
			case 10: {
				// With no dialog open, state[102] flips every 5 calls (500 / 100); paint shows the
				// two prompt lines only while it is 1.
				if (menu == null && popup == null) {
					state[101] -= 100;
					if (state[101] <= 0) {
						state[102] ^= 1;
						state[101] = 500;
					}
				}
				onKeyEvent(engine.vars[7], engine.vars[6]);
				return;
			}
			// Mode 17 runs the image-strip download. state[1] is 0 to send, 1 while waiting, 2
			// while showing the strip and 3 after the error dialog.
			case 17: {
				switch (state[1]) {
				case 0:
					// Dialog 49 resets the connection, stamps netState[8] with the time and sends
					// request 10.
					changeState(49, false);
					state[1] = 1;
					break;
				case 1:
					// request timed out after a minute
					if (midlet.netState[8] > 0
							&& midlet.netState[8] + 60000 <= (int) (0x7fffffffL & System.currentTimeMillis())) {
						changeState(50, false);
						state[1] = 3;
						midlet.cancelRequest();
						break;
					}
					// netState[2] of 10 marks the reply to request 10. Once netState[1] is 3 (its
					// result is fetched) or 4, or the minute has passed, the strip is requested
					// with vars[38] and vars[39]: as request 8 when state[59] is 1, or request 9
					// when it is 0.
					if (midlet.netState[2] == 10) {
						if (midlet.netState[1] != 3 && midlet.netState[1] != 4
								&& (midlet.netState[8] <= 0
										|| midlet.netState[8] + 60000 > (int) (0x7fffffffL & System.currentTimeMillis())))
							break;
						if (midlet.netState[1] == 3)
							midlet.fetchResult();
						else
							midlet.cancelRequest();
						String[] params = new String[4];
						params[0] = Integer.toString(engine.vars[38]);
						params[1] = Integer.toString(engine.vars[39]);
						params[2] = "png";
						params[3] = "large";
						if (state[59] != 0) {
							midlet.sendRequest(8, params);
							break;
						}
						midlet.sendRequest(9, params);
						break;
					}
					// A reply to request 8 or 9 is parsed in this order: two bytes give vars[38],
					// one byte gives the image count state[58], two more give vars[40], then each
					// image follows as a four-byte length and that many encoded bytes.
					if (midlet.netState[1] == 3) {
						byte[] data = (byte[]) midlet.fetchResult();
						// A result that belongs to any request other than the current one counts
						// as empty.
						if (midlet.currentRequest != midlet.completedRequest)
							data = null;
						int offset = 0;
						try {
							if (data == null || data.length < 1) {
								changeState(50, false);
								state[1] = 3;
								midlet.resetConnection(true);
								break;
							}
							// For example, bytes 00 07 give 7. A value above vars[39] raises
							// vars[39] to it, sets flags[5] and bumps vars[131], which stops at
							// Integer.MAX_VALUE instead of wrapping.
							engine.vars[38] = (data[offset++] & 0xff) << 8
									| (data[offset++] & 0xff) << 0;
							if (engine.vars[39] < engine.vars[38]) {
								engine.vars[39] = engine.vars[38];
								if (engine.vars[131] < Integer.MAX_VALUE)
									engine.vars[131]++;
								engine.flags[5] = 1;
							}
							state[58] = data[offset++];
							engine.vars[40] = (data[offset++] & 0xff) << 8
									| (data[offset++] & 0xff) << 0;
							// A fresh array is sized by the count, and state[62] restarts at 0 to
							// sum the strip's width.
							engine.downloadedImages = new Image[state[58]];
							state[62] = 0;
						} catch (Exception e) {
						}
						try {
							// The images sit side by side, so state[62] ends as the sum of their
							// widths; three images of 200 pixels give 600.
							for (int i = 0; i < state[58]; i++) {
								int length = (data[offset++] & 0xff) << 24
										| (data[offset++] & 0xff) << 16
										| (data[offset++] & 0xff) << 8
										| (data[offset++] & 0xff) << 0;
								engine.downloadedImages[i] = Image.createImage(data, offset, length);
								state[62] += engine.downloadedImages[i].getWidth();
								offset += length;
							}
						} catch (Exception e) {
							// A cut or undecodable strip fails like an empty reply, before any
							// charge.
							changeState(50, false);
							state[1] = 3;
							midlet.resetConnection(true);
							break;
						}
						try {
							data = null;
							System.gc();
							// Only the state[59] = 0 choice, shown in the options as "x1000",
							// takes 1000 from the balance vars[41]. It also bumps vars[132],
							// capped at Integer.MAX_VALUE, and sets flags[6].
							if (state[59] == 0) {
								engine.vars[41] -= 1000;
								if (engine.vars[132] < Integer.MAX_VALUE)
									engine.vars[132]++;
								engine.flags[6] = 1;
							}
						} catch (Exception e) {
						}
						try {
							// Both save files are written so the new balance and counters persist.
							engine.saveFile("redGMD", null);
							engine.saveFile("redSTA", null);
						} catch (Exception e) {
						}
						try {
							// The strip starts at its left edge, and its height is taken from the
							// first image.
							state[60] = 0;
							state[63] = engine.downloadedImages[0].getHeight();
						} catch (Exception e) {
						}
						try {
							// If the strip and arrow sprite 19 fit in 305 pixels, the leftover is
							// split into three equal gaps. For example, a 200-pixel strip and a
							// 20-pixel arrow give a top of (305-200-20)/3 = 28, and paint puts the
							// arrows 28 pixels below the strip. Otherwise the strip is centred in
							// 305.
							if (305 - engine.assets.getSpriteHeight(19) >= state[63])
								state[61] = (305 - state[63] - engine.assets.getSpriteHeight(19)) / 3;
							else
								state[61] = (305 - state[63]) / 2;
						} catch (Exception e) {
						}
						try {
							// The wait popup is closed and the phase becomes 2, in which the left
							// and right keys scroll.
							changeState(-1, false);
							engine.setLabels(null, GameAssets.otherText[177]);
							state[1] = 2;
						} catch (Exception e) {
						}
						try {
							engine.playSound(-3);
							resumeAllowed = true;
							break;
						} catch (Exception e) {
							break;
						}
					}
					// The request is still pending: netState[1] is not 4 and the minute has not
					// passed.
					if (midlet.netState[1] != 4
							&& (midlet.netState[8] <= 0
									|| midlet.netState[8] + 60000 > (int) (0x7fffffffL & System.currentTimeMillis())))
						break;
					try {
						if (midlet.netState[1] != 4
								&& (midlet.netState[8] <= 0
										|| midlet.netState[8] + 60000 > (int) (0x7fffffffL & System.currentTimeMillis())))
							break;
						// The request ended without a usable reply, so the sound restart is
						// allowed again and error dialog 50 offers a retry.
						engine.playSound(-3);
						resumeAllowed = true;
						if (midlet.netState[1] == 4) {
						}
						changeState(50, false);
						state[1] = 3;
						break;
					} catch (Exception e) {
						break;
					}
				// state[67] reaches 100 on every call, so phase 2 advances state[66] through 0 to
				// 3 each call; paint uses it for an arrow bob of 0 to 6 pixels.
				case 2:
					state[67] += 100;
					if (state[67] >= 100) {
						state[67] = 0;
						if (++state[66] >= 4)
							state[66] = 0;
					}
					break;
				default:
					break;
				}
				onKeyEvent(engine.vars[7], engine.vars[6]);
				return;
			}
			// Mode 18 shows a panel for vars[43] in 0 to 7. Phase 0 lays it out and may first show
			// dialog 55 for a non-zero vars[51], phase 1 animates and waits for keys, and phase 2
			// starts the scene.
			case 18: {
				switch (state[1]) {
				case 0:
					changeState(-1, false);
					engine.setLabels(GameAssets.otherText[176], GameAssets.otherText[177]);
					layoutListMetrics();
					if (engine.vars[51] != 0)
						changeState(55, false);
					state[1] = 1;
					// falls through
				case 1:
					state[67] += 100;
					if (state[67] >= 100) {
						state[67] = 0;
						if (++state[66] >= 4)
							state[66] = 0;
					}
					break;
				case 2:
					// vars[42] becomes the first of the three entries for this vars[43]; for
					// example, vars[43] = 2 gives 6. vars[48] is cleared before the save.
					engine.vars[42] = engine.vars[43] * 3;
					engine.vars[44] = 0;
					engine.vars[48] = 0;
					engine.saveFile("redGMD", null);

					engine.playSound(-1);
					engine.setLabels(null, null);
					engine.startScene(1, 4);
					break;
				default:
					break;
				}
				onKeyEvent(engine.vars[7], engine.vars[6]);
				return;
			}
			// Mode 22 offers the two download options. Phase 0 lays out the box and resets the
			// choice state[75] to the left option.
			case 22: {
				switch (state[1]) {
				case 0:
					changeState(-1, false);
					layoutMenuMetrics();
					state[75] = 0;

					engine.setLabels(GameAssets.otherText[176], GameAssets.otherText[177]);
					state[1] = 1;
					// falls through
				case 1:
					// The counter reaches 100, 200 and then 300, which is at least 250, so
					// state[73] alternates 0 and 1 every third call and the cursor switches
					// between sprites 24 and 25.
					state[74] += 100;
					if (state[74] >= 250) {
						state[74] = 0;
						if (++state[73] >= 2)
							state[73] = 0;
					}
					break;
				default:
					break;
				}
				onKeyEvent(engine.vars[7], engine.vars[6]);
				return;
			}
			default:
				return;
			}
			// Only modes 4 and 5 get here.
			engine.refresh();
			state[3] = 2500;
			state[0] = 6;
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Sizes the mode-22 box from the title text, sprite 17 and three font lines, then centres it
	 * on the 240 by 320 screen through state[60] to state[63].
	 */
	private void layoutMenuMetrics() {
		state[62] = 30 + engine.assets.stringWidth(2, GameAssets.otherText[20])
				+ engine.assets.getSpriteWidth(17);
		state[63] = 34
				+ engine.assets.getSpriteHeight(17)
				+ 3
				* engine.assets.getFontHeight(0);
		state[60] = (240 - state[62]) / 2;
		state[61] = (320 - state[63]) / 2;
	}

	/**
	 * Sizes the mode-18 panel. The width fits sprites 74 and 16, the widest row label
	 * (otherText[19] followed by the digit 3) and a sample count; the height fits a title line, a
	 * font line and three rows of sprite 74. The panel is then centred through state[60] and
	 * state[61].
	 */
	private void layoutListMetrics() {
		state[62] = 42 + engine.assets.getSpriteWidth(74)
				+ engine.assets.getSpriteWidth(16)
				+ engine.assets.stringWidth(1, GameAssets.otherText[19] + 3)
				+ engine.assets.stringWidth(0, "000 / 000");
		state[63] = engine.assets.getFontLineHeight(2)
				+ engine.assets.getFontHeight(0)
				+ 3
				* engine.assets.getSpriteHeight(74) + 25 + 16;
		state[60] = (240 - state[62]) / 2;
		state[61] = (320 - state[63]) / 2;
	}

	/**
	 * Clears to black and draws the current mode. The dialog is drawn last, unless changeState is
	 * in the middle of a rebuild.
	 */
	public void paint(Graphics g) {
		try {
			int sx, sy;
			sx = 0;
			sy = 0;
			g.setColor(0);
			g.setClip(sx, sy, 240, 320);
			g.fillRect(sx, sy, 240, 320);

			switch (state[0]) {
			// Mode 6 draws sprite 84 centred on white.
			case 6:
				g.setColor(0xffffff);
				g.fillRect(0, 0, 240, 320);
				sx = (240 - engine.assets.getSpriteWidth(84)) / 2;
				sy = (320 - engine.assets.getSpriteHeight(84)) / 2;
				engine.assets.drawSprite(g, 84, sx, sy);
				break;
			// Mode 7 draws sprite 65 against the bottom edge and sprite 83 five pixels from the
			// top.
			case 7:
				sx = (240 - engine.assets.getSpriteWidth(65)) / 2;
				sy = 320 - engine.assets.getSpriteHeight(65) + 0;
				engine.assets.drawSprite(g, 65, sx, sy);
				sx = (240 - engine.assets.getSpriteWidth(83)) / 2;
				sy = 5;
				engine.assets.drawSprite(g, 83, sx, sy);
				break;

			case 8:
			case 10:
				paintBackground(g);

				// The prompt is drawn only when no dialog is open and the blink flag state[102] is
				// set.
				if (menu == null && popup == null
						&& state[7] == -1
						&& state[102] != 0) {
					engine.assets.drawText(g, 1, GameAssets.otherText[146], 120, 145, 33);
					engine.assets.drawText(g, 1, GameAssets.otherText[147], 120, 145, 17);
				}

				break;

			case 17: {
				paintBackground(g);
				if (state[1] == 2) {
					sx = state[60];
					// Only images reaching into the 240-pixel width are drawn, and the loop stops
					// once the next x is past the right edge. Anchor 20 is Graphics.TOP |
					// Graphics.LEFT.
					for (int i = 0; i < engine.downloadedImages.length; i++) {
						int width = engine.downloadedImages[i].getWidth();
						if (sx + width >= 0)
							g.drawImage(engine.downloadedImages[i], sx, state[61], 20);
						sx += width;
						if (sx >= 240)
							break;
					}
					int pad = (240 - 2 * engine.assets.getSpriteWidth(19)) / 3;
					int gap = (305 - state[63] - engine.assets.getSpriteHeight(19)) / 3;
					int arrowY;
					if (305 - engine.assets.getSpriteHeight(19) >= state[63])
						arrowY = gap + (state[61] + state[63]);
					else
						arrowY = 305 - engine.assets.getSpriteHeight(19);
					// The left arrow appears only when the strip is scrolled (state[60] < 0), and
					// the right arrow only while part of the strip lies past 240; both bob outward
					// by 2*state[66].
					if (state[60] < 0)
						engine.assets.drawSprite(g, 19, pad - 2 * state[66], arrowY);
					int rightX = 240 - pad - engine.assets.getSpriteWidth(20);
					if (state[60] + state[62] > 240)
						engine.assets.drawSprite(g, 20, rightX + 2 * state[66], arrowY);
				}
				break;
			}
			case 18: {
				paintBackground(g);
				// A state[1] of 0 means the panel is not laid out yet, so only the background is
				// drawn.
				if (state[1] != 0) {
					// A zero vars[118+n] picks box style 8 and any other value picks style 9;
					// onKeyEvent refuses to start an entry whose value is 0.
					if (engine.vars[118 + engine.vars[43]] == 0)
						engine.assets.drawBox(g, 8, state[60], state[61], state[62], state[63]);
					else
						engine.assets.drawBox(g, 9, state[60], state[61], state[62], state[63]);
					sx = state[60] + 10;
					sy = state[61] + 10;
					sy += engine.assets.getFontLineHeight(2) / 2;
					engine.assets.drawSprite(g, 75 + engine.vars[43], sx,
							sy - engine.assets.getSpriteHeight(75) / 2);
					int textX = sx + (engine.assets.getSpriteWidth(75) + 5);
					engine.assets.drawText(g, 2, GameAssets.otherText[18] + (engine.vars[43] + 1),
							textX, sy, 6);
					int rankX = state[60] + state[62] - 5
							- engine.assets.getSpriteWidth(71) / 2;
					// Each value maps to a sprite: 4 to 71, 3 to 72, 2 to 73 and 0 to 70. A value
					// of 1 or any other value draws none.
					int rank = -1;
					if (engine.vars[118 + engine.vars[43]] == 4)
						rank = 71;
					else if (engine.vars[118 + engine.vars[43]] == 3)
						rank = 72;
					else if (engine.vars[118 + engine.vars[43]] == 2)
						rank = 73;
					else if (engine.vars[118 + engine.vars[43]] == 0)
						rank = 70;
					if (rank >= 0)
						engine.assets.drawSprite(g, rank, rankX
								- engine.assets.getSpriteWidth(rank) / 2, sy
								- engine.assets.getSpriteHeight(rank) / 2);
					int titleY = sy + (5 + engine.assets.getFontHeight(2) / 2);
					engine.assets.drawText(g, 0,
							engine.assets.gameText[29 + engine.vars[43]], 120, titleY, 17);
					int boxX = state[60] + 10;
					int boxY = titleY + (engine.assets.getFontHeight(0) + 5);
					int boxW = state[62] - 20;
					engine.assets.drawBox(g, 6, boxX, boxY, boxW,
							3 * engine.assets.getSpriteHeight(74) + 16);
					// Each vars[43] owns three consecutive entries. For example, vars[43] = 1
					// shows vars[57..59] against the targets vars[89..91], with tick 74 wherever
					// the two are equal.
					int first = engine.vars[43] * 3;
					int rowY = boxY + (4 + engine.assets.getSpriteHeight(74) / 2);
					for (int ii = 0; ii < 3; ii++) {
						int labelX = state[60] + 10 + 4;
						engine.assets.drawText(g, 1, GameAssets.otherText[19] + (ii + 1),
								labelX, rowY, 6);
						int tickX = state[60] + state[62]
								- engine.assets.getSpriteWidth(74) - 10 - 4;
						if (engine.vars[54 + first + ii] == engine.vars[86 + first + ii])
							engine.assets.drawSprite(g, 74, tickX,
									rowY - engine.assets.getSpriteHeight(74) / 2);
						int countX = tickX - (engine.assets.getSpriteWidth(16) + 2);
						engine.assets.drawSprite(g, 16, countX,
								rowY - engine.assets.getSpriteHeight(16) / 2);
						countX -= 2;
						engine.assets.drawText(g, 0, engine.vars[54 + first + ii] + "/"
								+ engine.vars[86 + first + ii], countX, rowY, 10);
						int lineY = rowY + (engine.assets.getSpriteHeight(74) / 2 + 2);
						// Separators are drawn only between rows, so three rows get two lines.
						if (ii < 2) {
							g.setColor(0xcacaca);
							g.drawLine(state[60] + 10 + 2, lineY,
									state[60] + state[62] - 10 - 2, lineY);
						}
						rowY = lineY + (engine.assets.getSpriteHeight(74) / 2 + 2);
					}

					// previous world panel
					int prev = engine.vars[43] - 1;
					// The panels above and below preview the neighbouring values of vars[43] using
					// the same box and sprite rules. Each has an arrow sprite, 68 above and 69
					// below, that bobs by 2*state[66].
					int panelH = engine.assets.getSpriteHeight(71) + 10;
					if (prev >= 0) {
						int px = state[60];
						int py = state[61] - 10 - panelH;
						if (engine.vars[118 + prev] == 0)
							engine.assets.drawBox(g, 8, px, py, state[62], panelH);
						else
							engine.assets.drawBox(g, 9, px, py, state[62], panelH);
						px += 10;
						int pcy = py + panelH / 2;
						engine.assets.drawSprite(g, 75 + prev, px,
								pcy - engine.assets.getSpriteHeight(75) / 2);
						int ptx = px + (engine.assets.getSpriteWidth(75) + 5);
						engine.assets.drawText(g, 1, GameAssets.otherText[18] + (prev + 1),
								ptx, pcy, 6);
						int prevRank = -1;
						int prx = state[60] + state[62] - 5
								- engine.assets.getSpriteWidth(71) / 2;
						if (engine.vars[118 + prev] == 4)
							prevRank = 71;
						else if (engine.vars[118 + prev] == 3)
							prevRank = 72;
						else if (engine.vars[118 + prev] == 2)
							prevRank = 73;
						else if (engine.vars[118 + prev] == 0)
							prevRank = 70;
						if (prevRank >= 0)
							engine.assets.drawSprite(g, prevRank, prx
									- engine.assets.getSpriteWidth(prevRank) / 2, pcy
									- engine.assets.getSpriteHeight(prevRank) / 2);
						int arrowX = (240 - engine.assets.getSpriteWidth(68)) / 2;
						int arrowBase = state[61] - 20 - panelH;
						int arrowY = arrowBase - engine.assets.getSpriteHeight(68)
								+ 2 * state[66];
						// The arrow is moved down by half its height at a time until it lies on
						// screen.
						while (arrowY < 0)
							arrowY += engine.assets.getSpriteHeight(68) / 2;
						engine.assets.drawSprite(g, 68, arrowX, arrowY);
					}

					// next world panel
					int next = engine.vars[43] + 1;
					// vars[43] stops at 7, so the lower panel is skipped for the last value.
					if (next < 8) {
						int nx = state[60];
						int ny = state[61] + state[63] + 10;
						if (engine.vars[118 + next] != 0)
							engine.assets.drawBox(g, 9, nx, ny, state[62], panelH);
						else
							engine.assets.drawBox(g, 8, nx, ny, state[62], panelH);
						nx += 10;
						int ncy = ny + panelH / 2;
						engine.assets.drawSprite(g, 75 + next, nx,
								ncy - engine.assets.getSpriteHeight(75) / 2);
						int ntx = nx + (engine.assets.getSpriteWidth(75) + 5);
						engine.assets.drawText(g, 1, GameAssets.otherText[18] + (next + 1),
								ntx, ncy, 6);
						int nextRank = -1;
						int nrx = state[60] + state[62] - 5
								- engine.assets.getSpriteWidth(71) / 2;
						if (engine.vars[118 + next] == 4)
							nextRank = 71;
						else if (engine.vars[118 + next] == 3)
							nextRank = 72;
						else if (engine.vars[118 + next] == 2)
							nextRank = 73;
						else if (engine.vars[118 + next] == 0)
							nextRank = 70;
						if (nextRank >= 0)
							engine.assets.drawSprite(g, nextRank, nrx
									- engine.assets.getSpriteWidth(nextRank) / 2, ncy
									- engine.assets.getSpriteHeight(nextRank) / 2);
						int arrowX = (240 - engine.assets.getSpriteWidth(69)) / 2;
						int arrowY = state[61] + state[63] + 20 + panelH - 2 * state[66];
						// The arrow is moved up by half its height at a time until its bottom is
						// within 320.
						while (arrowY + engine.assets.getSpriteHeight(69) > 320)
							arrowY -= engine.assets.getSpriteHeight(69) / 2;
						engine.assets.drawSprite(g, 69, arrowX, arrowY);
					}
				}
				break;
			}
			case 22: {
				paintBackground(g);
				if (state[1] != 0) {
					engine.assets.drawBox(g, 9, state[60], state[61], state[62], state[63]);
					sx = state[60] + 10;
					sy = state[61] + 5;
					sy += engine.assets.getSpriteHeight(17) / 2;
					engine.assets.drawText(g, 2, GameAssets.otherText[20], sx, sy, 6);
					int iconX = state[60] + state[62]
							- engine.assets.getSpriteWidth(17) - 10;
					engine.assets.drawSprite(g, 17, iconX,
							sy - engine.assets.getSpriteHeight(17) / 2);
					int boxX = state[60] + 10;
					int boxY = sy + (5 + engine.assets.getSpriteHeight(17) / 2);
					int boxW = state[62] - 20;
					int boxH = 19 + 3 * engine.assets.getFontHeight(0);
					engine.assets.drawBox(g, 6, boxX, boxY, boxW, boxH);
					// A negative vars[38] leaves only the left, "x1000" option, drawn centred,
					// because onKeyEvent then cannot toggle state[75]. Otherwise both options are
					// drawn, with the cursor on the one chosen in state[75].
					if (engine.vars[38] < 0) {
						int areaW = 240 - engine.assets.stringWidth(0, GameAssets.otherText[60]) - 4;
						int cursorX = (areaW - engine.assets.getSpriteWidth(24)) / 2;
						boxY += 7;
						engine.assets.drawSprite(g, 24 + state[73], cursorX, boxY);
						int labelX = cursorX + (engine.assets.getSpriteWidth(24) + 4);
						engine.assets.drawText(g, 0, GameAssets.otherText[58], labelX, boxY, 20);
						engine.assets.drawText(g, 0, GameAssets.otherText[60], labelX,
								boxY + engine.assets.getFontHeight(0), 20);
						int costX = 120;
						int costY = boxY + (2 * engine.assets.getFontHeight(0) + 5);
						engine.assets.drawText(g, 0, "x1000", costX + 2, costY, 20);
						int coinX = costX - (2 + engine.assets.getSpriteWidth(18));
						engine.assets.drawSprite(g, 18, coinX,
								costY - engine.assets.getFontHeight(0) / 2 + 0);
					} else {
						int cursorX;
						if (state[75] == 0)
							cursorX = boxX + 5 + 2;
						else
							cursorX = 125;
						boxY += 7;
						engine.assets.drawSprite(g, 24 + state[73], cursorX, boxY);
						int leftX = state[60] + 15 + 6 + engine.assets.getSpriteWidth(24);
						engine.assets.drawText(g, 0, GameAssets.otherText[58], leftX, boxY, 20);
						engine.assets.drawText(g, 0, GameAssets.otherText[60], leftX,
								boxY + engine.assets.getFontHeight(0), 20);
						int rightX = 129 + engine.assets.getSpriteWidth(24);
						engine.assets.drawText(g, 0, GameAssets.otherText[59], rightX, boxY, 20);
						engine.assets.drawText(g, 0, GameAssets.otherText[60], rightX,
								boxY + engine.assets.getFontHeight(0), 20);
						// The two cost labels sit a quarter of the inner width left and right of
						// centre; for example, boxW 180 puts them at 75 and 165.
						int leftCostX = 120 - boxW / 4;
						int costY = boxY + (2 * engine.assets.getFontHeight(0) + 5);
						engine.assets.drawText(g, 0, "x1000", leftCostX + 2, costY, 20);
						int leftCoinX = leftCostX - (2 + engine.assets.getSpriteWidth(18));
						engine.assets.drawSprite(g, 18, leftCoinX,
								costY - engine.assets.getFontHeight(0) / 2 + 0);
						int rightCostX = 120 + boxW / 4;
						engine.assets.drawText(g, 0, "x0", rightCostX + 2, costY, 20);
						int rightCoinX = rightCostX - (2 + engine.assets.getSpriteWidth(18));
						engine.assets.drawSprite(g, 18, rightCoinX,
								costY - engine.assets.getFontHeight(0) / 2 + 0);
					}
					// coin balance above the panel
					int balanceW = 240 - engine.assets.getSpriteWidth(18) - 5;
					int balanceX = (balanceW - engine.assets.stringWidth(3, "x" + engine.vars[41])) / 2;
					int balanceY = state[61] / 2;
					engine.assets.drawSprite(g, 18, balanceX,
							balanceY - engine.assets.getSpriteHeight(18) / 2);
					int balanceTextX = balanceX + (engine.assets.getSpriteWidth(18) + 5);
					engine.assets.drawText(g, 3, "x" + engine.vars[41], balanceTextX, balanceY, 6);
				}
				break;
			}
			default:
				break;
			}
			// Dialogs are skipped while state[4] marks a rebuild, so paint never shows a
			// half-built menu.
			if (state[4] == 0) {
				if (menu != null)
					menu.paint(g);
				if (popup != null)
					popup.paint(g);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Advances a row's counter when the code equals that row's next step and resets it otherwise.
	 * Completing row 0 sets vars[118..125] to 1, so every panel entry can be started; row 1 adds
	 * 1000 to vars[41]; row 2 has no action. A zero code returns early, so calls without a new key
	 * leave the counters as they are.
	 */
	public void applyCheatCode(int code) {
		if (code == 0)
			return;

		for (int i = 0; i < keySequences.length; i++) {
			// The rows share their first four steps, so the same presses advance all three
			// counters together until the fifth step decides which row completes.
			if (keySequences[i][stepCounters[i]] == code) {
				stepCounters[i]++;

				if (stepCounters[i] == keySequences[i].length) {
					stepCounters[i] = 0;
					switch (i) {
					case 0:

						for (int ii = 0; ii < 8; ii++)
							engine.vars[118 + ii] = 1;
						break;
					case 1:
						engine.vars[41] += 1000;
						break;
					default:
						break;
					}
				}
			} else
				stepCounters[i] = 0;
		}
	}

	/**
	 * newKeys holds keys pressed this tick and keys holds keys held down. Synchronized with
	 * changeState so input never sees a menu mid-rebuild.
	 */
	public synchronized void onKeyEvent(int newKeys, int keys) {
		// Codes are matched before the state[4] check, so sequences advance even during a rebuild.
		applyCheatCode(newKeys);
		try {

			// All other input is ignored while changeState is rebuilding.
			if (state[4] != 0) {

				return;
			}

			// Bit 0x40000 toggles the vars[17]/vars[18] pair in any mode. When both are off, it
			// ends with vars[18] set and vars[17] cleared. Otherwise the flag that was on is
			// recorded in vars[20] and both are cleared. An open dialog 31 has row 0 updated to
			// match, and the file is saved.
			if ((newKeys & 0x40000) != 0) {
				if (engine.vars[17] == 0 && engine.vars[18] == 0) {

					if (engine.vars[20] == 0) {
						engine.vars[17] = 0;
						engine.vars[18] = 1;
					} else {
						engine.vars[engine.vars[20]] = 1;
						engine.vars[17] = 0;
						engine.vars[18] = 1;
					}

					if (state[0] > 9)
						engine.playSound(3);

					if (state[7] == 31) {
						int option = 0;
						if (engine.vars[18] != 0)
							menu.setSelectedOption(0, option);
						option++;
						if (engine.vars[18] == 0 && engine.vars[17] == 0)
							menu.setSelectedOption(0, option);
					}
					engine.saveFile("redGMD", null);
					return;
				}

				if (engine.vars[18] != 0)
					engine.vars[20] = 18;
				else if (engine.vars[17] != 0)
					engine.vars[20] = 17;

				engine.playSound(-1);
				engine.vars[17] = 0;
				engine.vars[18] = 0;
				if (state[7] == 31) {
					int option = 0;
					option++;
					menu.setSelectedOption(0, option);
				}
				engine.saveFile("redGMD", null);
				return;
			}

			// Bit 0x80000 flips vars[19] and vibrates for 500. Dialog 31 has three rows, so
			// getItemCount() - 2 is row 1, the row that shows vars[19].
			if ((newKeys & 0x80000) != 0) {
				if (engine.vars[19] == 0)
					engine.vars[19] = 1;
				else
					engine.vars[19] = 0;
				engine.vibrate(500);
				if (state[7] == 31)
					menu.setSelectedOption(menu.getItemCount() - 2, engine.vars[19]);
				engine.saveFile("redGMD", null);
				return;
			}

			// New key 2 or 1 moves the selection down or up. In text mode, holding the key repeats
			// every call, because state[5] only counts up from 0. New key 4 or 8 cycles the
			// selected row's choice back or forward.
			if (menu != null) {
				if (newKeys == 2 || (keys == 2 && menu.isTextMode() && state[5]++ >= 0)) {
					state[5] = 0;
					menu.moveSelection(1);
				} else if (newKeys == 1 || (keys == 1 && menu.isTextMode() && state[5]++ >= 0)) {
					state[5] = 0;
					menu.moveSelection(-1);
				}

				else if (newKeys == 4) {
					menu.cycleOption(-1);

					// Dialog 31 applies the change at once. In row 0, choice 0 sets vars[18] and
					// choice 1 clears both flags; row 1 flips vars[19]; row 2 steps vars[53] down.
					if (state[7] == 31) {
						int selected = menu.getSelectedIndex();
						int row = 0;
						if (selected == row++) {
							int value = menu.getSelectedOption(0);
							int choice = 0;
							if (value == choice++) {
								engine.vars[17] = 0;
								engine.vars[18] = 1;
								if (engine.vars[29] != 3) {
									engine.playSound(-1);
									engine.playSound(3);
								}
							} else {
								engine.vars[17] = 0;
								engine.vars[18] = 0;
								engine.playSound(-1);
							}

							if (engine.vars[18] != 0)
								engine.vars[20] = 18;
							else if (engine.vars[17] != 0)
								engine.vars[20] = 17;
						} else if (selected == row++) {
							engine.vars[19] ^= 1;
							engine.vibrate(500);
						} else if (selected == row++) {
							// Stepping down wraps: 1 - 1 = 0 becomes 5.
							engine.vars[53]--;
							if (engine.vars[53] < 1)
								engine.vars[53] = 5;
						}

						engine.saveFile("redGMD", null);
					}
				}

				else if (newKeys == 8) {
					menu.cycleOption(1);

					if (state[7] == 31) {
						int selected = menu.getSelectedIndex();
						int row = 0;
						if (selected == row++) {
							int value = menu.getSelectedOption(0);
							int choice = 0;
							if (value == choice++) {
								engine.vars[17] = 0;
								engine.vars[18] = 1;
								if (engine.vars[29] != 3) {
									engine.playSound(-1);
									engine.playSound(3);
								}
							} else {
								engine.vars[17] = 0;
								engine.vars[18] = 0;
								engine.playSound(-1);
							}

							if (engine.vars[18] != 0)
								engine.vars[20] = 18;
							else if (engine.vars[17] != 0)
								engine.vars[20] = 17;
						} else if (selected == row++) {
							engine.vars[19] ^= 1;
							engine.vibrate(500);
						} else if (selected == row++) {
							// Stepping up wraps from 5 back to 1, keeping the value one more than
							// a valid index into the five choices of row 2.
							engine.vars[53]++;
							if (engine.vars[53] > 5)
								engine.vars[53] = 1;
						}
						engine.saveFile("redGMD", null);
					}
				}
			}

			// Next, the open dialog decides what the key does, or the mode does when no dialog is
			// open (-1). In most handlers bits 0x20 and 0x10 accept the selection and bit 0x40
			// leaves.
			switch (state[7]) {

			case -1:
				switch (state[0]) {
				case 7:
					// Bit 0x10 cuts the mode-7 wait short.
					if ((newKeys & 0x10) != 0)
						state[3] = 0;
					break;
				case 10:
					// In mode 10, either accept bit opens menu 30.
					if ((newKeys & 0x20) == 0 && (newKeys & 0x10) == 0)
						break;
					changeState(30, false);
					break;
				case 17:
					switch (state[1]) {
					case 2:
						// Left and right scroll the strip 5 pixels at a time, with held keys
						// repeating each call. Scrolling stops once the left edge reaches 0 or the
						// right edge reaches 240, so a 600-pixel strip goes down to -360. Bit 0x40
						// returns to the mode-22 options.
						if ((newKeys & 4) != 0 || ((keys & 4) != 0 && state[5]++ >= 0)) {
							state[5] = 0;
							if (state[60] < 0)
								state[60] += 5;
						} else if ((newKeys & 8) != 0 || ((keys & 8) != 0 && state[5]++ >= 0)) {
							state[5] = 0;
							if (state[60] + state[62] > 240)
								state[60] -= 5;
						} else if ((newKeys & 0x40) != 0) {
							state[0] = 22;
							state[1] = 0;
						}
						break;
					default:
						break;
					}
					break;
				case 18:
					if (state[1] == 1) {
						// Bits 1 and 2 step vars[43] within 0 to 7.
						if ((newKeys & 1) != 0) {
							if (engine.vars[43] > 0)
								engine.vars[43]--;
						} else if ((newKeys & 2) != 0) {
							if (engine.vars[43] < 7)
								engine.vars[43]++;
						} else if ((newKeys & 0x20) != 0 || (newKeys & 0x10) != 0) {
							// An entry whose vars[118+n] is 0 only plays sound 8; any other entry
							// goes to phase 2, which starts the scene on the next update.
							if (engine.vars[118 + engine.vars[43]] == 0)
								engine.playSound(8);
							else
								state[1] = 2;
						} else if ((newKeys & 0x40) != 0) {
							state[0] = 10;
							changeState(30, false);
						}
					}
					break;
				case 22:
					if (state[1] != 0) {
						// The choice toggles only when vars[38] is non-negative, which is when
						// both options are drawn.
						if ((newKeys & 8) != 0 || (newKeys & 4) != 0) {
							if (engine.vars[38] >= 0)
								state[75] ^= 1;
						} else if ((newKeys & 0x20) != 0 || (newKeys & 0x10) != 0) {
							// The left option needs 1000 in vars[41]; with less, dialog 52 is
							// shown instead of a request. The charge itself happens in update,
							// only after the images decode.
							if (state[75] == 0 && engine.vars[41] < 1000) {
								changeState(52, false);
								break;
							}
							engine.playSound(-1);
							// resumeAllowed is cleared while the request runs, which holds off the
							// playSound(3) restart in update.
							resumeAllowed = false;
							state[59] = state[75];
							state[0] = 17;
							state[1] = 0;
							engine.setLabels(null, null);
						} else if ((newKeys & 0x40) != 0) {
							// Leaving drops the downloaded images and reopens menu 30 with its
							// earlier selection.
							engine.downloadedImages = null;
							System.gc();
							state[0] = 10;
							changeState(30, true);
						}
					}
					break;
				default:
					break;
				}
				break;

			case 30: {
				if ((newKeys & 0x20) == 0 && (newKeys & 0x10) == 0) {
					if ((newKeys & 0x40) != 0)
						changeState(-1, false);
					break;
				}
				int selected = menu.getSelectedIndex();
				// Indices are counted the same way the list is built in changeState(30). An entry
				// gated by hasShop or hasExtraLink takes an index only when present.
				int item = 0;
				// Entry 0 opens dialog 53 when vars[48] is non-zero, and mode 18 otherwise.
				if (selected == item++) {
					if (engine.vars[48] != 0) {
						changeState(53, false);
						break;
					}
					state[0] = 18;
					state[1] = 0;
					break;
				}
				if (engine.hasShop && selected == item++) {
					state[0] = 22;
					state[1] = 0;
					break;
				}
				if (selected == item++) {
					changeState(31, false);
					break;
				}
				if (selected == item++) {
					changeState(33, false);
					break;
				}
				if (engine.hasExtraLink && selected == item++) {
					// Hands the entry to the midlet; nothing else changes here.
					midlet.openExtraItem();
					break;
				}
				if (selected == item++)
					changeState(38, false);
				break;
			}

			case 31:
				// Accept cycles the selected row forward with the same effects as key 8, except
				// that a row-2 change is not saved until the dialog is left.
				if ((newKeys & 0x20) != 0 || (newKeys & 0x10) != 0) {
					menu.cycleOption(1);
					int selected = menu.getSelectedIndex();
					int row = 0;
					if (selected == row++) {
						int value = menu.getSelectedOption(0);
						int choice = 0;
						if (value == choice++) {
							engine.vars[17] = 0;
							engine.vars[18] = 1;
							if (engine.vars[29] != 3) {
								engine.playSound(-1);
								engine.playSound(3);
							}
						} else {
							engine.vars[17] = 0;
							engine.vars[18] = 0;
							engine.playSound(-1);
						}
						if (engine.vars[18] != 0)
							engine.vars[20] = 18;
						else if (engine.vars[17] != 0)
							engine.vars[20] = 17;
						engine.saveFile("redGMD", null);
					} else if (selected == row++) {
						engine.vars[19] ^= 1;
						engine.vibrate(500);
						engine.saveFile("redGMD", null);
					} else if (selected == row++) {
						engine.vars[53]++;
						if (engine.vars[53] > 5)
							engine.vars[53] = 1;
					}
				}
				if ((newKeys & 0x40) != 0) {
					// reload text and images when the language changed
					if (savedLanguage != engine.vars[53]) {
						GameAssets.unloadStrings();
						GameAssets.loadStrings(getClass());
						engine.assets.unloadImages(1);
						// Sprite 83's image slot is also cleared before loadImages(1).
						engine.assets.images[engine.assets.spriteInfo[83][0]] = null;
						engine.assets.loadImages(1);
					}
					engine.saveFile("redGMD", null);
					// softReset restores menu 30's earlier selection.
					changeState(30, true);
				}
				break;

			case 33:
				if ((newKeys & 0x20) == 0 && (newKeys & 0x10) == 0) {
					if ((newKeys & 0x40) != 0) {
						changeState(30, true);
						// Reselects the help entry of menu 30, which is at index 3 when the
						// hasShop entry precedes it and at 2 otherwise.
						menu.selectIndex(engine.hasShop ? 3 : 2);
					}
					break;
				}
				// Entry 2 of this list is otherText[21], the same title as dialog 51, so it opens
				// that list instead of a topic.
				if (menu.getSelectedIndex() == 2) {
					changeState(51, false);
					break;
				}
				changeState(34, false);
				break;

			case 34:
				// Leaving a topic restores the list selection through softReset.
				if ((newKeys & 0x40) != 0)
					changeState(33, true);
				break;

			case 37: {
				if ((newKeys & 0x20) == 0 && (newKeys & 0x10) == 0)
					break;
				int selected = menu.getSelectedIndex();
				int row = 0;
				// Choice 0 sets vars[18] if both flags were off. Choice 1, selected by default,
				// clears both and records 17 in vars[20]. Either way mode 9 follows.
				if (selected == row++) {
					if (engine.vars[17] == 0 && engine.vars[18] == 0) {
						engine.vars[17] = 0;
						engine.vars[18] = 1;
					}
				} else {
					engine.vars[17] = 0;
					engine.vars[18] = 0;
					engine.vars[20] = 17;
				}
				engine.saveFile("redGMD", null);
				changeState(-1, false);
				state[0] = 9;
				engine.setLabels(null, null);
				break;
			}

			case 38:
				// Accept on index 0 ends the app; accept on index 1, or bit 0x40, returns to menu
				// 30. Any other key is ignored.
				if ((newKeys & 0x20) == 0 && (newKeys & 0x10) == 0 || menu.getSelectedIndex() != 0) {
					if ((newKeys & 0x40) == 0
							&& ((newKeys & 0x20) == 0 && (newKeys & 0x10) == 0 || menu.getSelectedIndex() != 1))
						break;
					changeState(30, true);
					break;
				}
				engine.playSound(-1);
				midlet.destroyApp(true);
				break;

			case 49:
				// Once a cancel is pending (netState[10] = 1), keys are ignored until netState[1]
				// reaches 5; the request is then cancelled and the mode-22 options reopen.
				if (midlet.netState[10] != 0) {
					if (midlet.netState[1] == 5) {
						midlet.netState[10] = 0;
						midlet.cancelRequest();
						changeState(-1, false);
						state[0] = 22;
						state[1] = 0;
					}
					break;
				}
				// Bit 0x40 asks to cancel: the sound restart is allowed again and the popup text
				// is replaced.
				if ((newKeys & 0x40) != 0) {
					engine.playSound(-3);
					resumeAllowed = true;
					popup = new TextItem(GameAssets.otherText[131]);
					engine.setLabels(null, null);
					midlet.netState[10] = 1;
				}
				break;

			case 50:
				if ((newKeys & 0x20) == 0 && (newKeys & 0x10) == 0) {
					if ((newKeys & 0x40) != 0) {
						engine.playSound(-3);
						resumeAllowed = true;
						state[0] = 22;
						state[1] = 0;
						// Backing out clears the timestamp, so update's timeout checks no longer
						// fire for it.
						midlet.netState[8] = 0;
					}
					break;
				}
				// Accept retries: phase 0 makes update reopen dialog 49 and send again.
				state[1] = 0;
				midlet.netState[8] = (int) (0x7fffffffL & System.currentTimeMillis());
				engine.playSound(-1);
				resumeAllowed = false;
				break;

			case 51: {
				if ((newKeys & 0x20) == 0 && (newKeys & 0x10) == 0) {
					if ((newKeys & 0x40) != 0) {
						changeState(33, false);
						// Returns to the help list with entry 2 selected and vars[47] cleared.
						menu.selectIndex(2);
						engine.vars[47] = -1;
					}
					break;
				}
				engine.playSound(-1);
				// The chosen index is kept in vars[47] and vars[45]. Mode 9 reopens dialog 51
				// preselected from vars[47], and changeState then resets vars[47] to -1.
				int selected = menu.getSelectedIndex();
				state[0] = 10;
				engine.vars[47] = selected;
				engine.vars[45] = selected;
				engine.vars[43] = 0;
				engine.vars[42] = 0;
				engine.setLabels(null, null);
				engine.startScene(1, 14);
				break;
			}

			case 52:
				if ((newKeys & 0x20) == 0 && (newKeys & 0x10) == 0)
					break;
				changeState(-1, false);
				engine.setLabels(GameAssets.otherText[176], GameAssets.otherText[177]);
				break;

			case 53:
				if ((newKeys & 0x20) == 0 && (newKeys & 0x10) == 0) {
					if ((newKeys & 0x40) != 0)
						changeState(30, true);
					break;
				}
				// Continuing maps the saved position vars[48] to vars[43] = vars[48] / 3 and
				// vars[42] = 3 * vars[43] + vars[48] % 3. For example, 7 gives 2 and 7, matching
				// the "3-2" label built for it.
				if (menu.getSelectedIndex() == 0) {
					engine.playSound(-1);
					engine.vars[43] = engine.vars[48] / 3;
					engine.vars[42] = engine.vars[43] * 3 + engine.vars[48] % 3;
					engine.setLabels(null, null);
					engine.startScene(1, 4);
					break;
				}
				// Starting afresh resets both values to 0 and opens mode 18.
				engine.vars[43] = 0;
				engine.vars[42] = 0;
				state[0] = 18;
				state[1] = 0;
				break;

			case 55:
				if ((newKeys & 0x20) == 0 && (newKeys & 0x10) == 0)
					break;
				changeState(-1, false);
				engine.setLabels(GameAssets.otherText[176], GameAssets.otherText[177]);
				engine.vars[51] = 0;
				break;

			case 58: {
				if ((newKeys & 0x20) == 0 && (newKeys & 0x10) == 0) {
					if ((newKeys & 0x40) != 0)
						changeState(30, true);
					break;
				}
				int selected = menu.getSelectedIndex();
				int row = 0;
				if (selected == row++) {
					midlet.confirmExtraItem();
					break;
				}
				changeState(30, true);
				break;
			}

			case 59:
				if ((newKeys & 0x20) == 0 && (newKeys & 0x10) == 0)
					break;
				// The chosen row plus 1 becomes vars[53], so it lies in 1 to 5. Strings and image
				// group 1 are then reloaded, the file is saved, and mode 7 starts with a countdown
				// of 5000.
				engine.vars[53] = menu.getSelectedIndex() + 1;
				changeState(-1, false);
				state[0] = 7;
				state[3] = 5000;
				engine.setLabels(null, null);
				GameAssets.unloadStrings();
				GameAssets.loadStrings(getClass());
				engine.assets.unloadImages(1);
				engine.assets.loadImages(1);
				engine.saveFile("redGMD", null);
				engine.refresh();
				break;

			default:
				break;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Calls playSound(-1); any exception is dropped.
	 */
	public void reset() {
		try {
			engine.playSound(-1);
		} catch (Exception e) {
		}
	}

	public void release() {
		try {
			// GameEngine.exiting is set first; update checks it before calling playSound(3).
			GameEngine.exiting = true;
			engine.playSound(-1);
		} catch (Exception e) {
		}
	}

	/**
	 * Builds the menu or popup for dialog id state. With softReset, the previous selection index
	 * is restored.
	 */
	public synchronized void changeState(int state, boolean softReset) {
		// Marks the rebuild so paint and onKeyEvent skip the dialog. The flag is cleared at the
		// end even if building throws.
		this.state[4] = 1;

		try {
			// state[6] still holds the selection of the menu replaced last time, and is then
			// overwritten with the current one. So going from 30 to 31 stores menu 30's index, and
			// going from 31 back to 30 with softReset restores it.
			int previousSelection = this.state[6];
			if (menu != null)
				this.state[6] = menu.getSelectedIndex();
			this.state[7] = state;
			switch (state) {
			case -1:
				menu = null;
				popup = null;

				// Closing any dialog in mode 10 restores that mode's labels.
				if (this.state[0] == 10)
					engine.setLabels(GameAssets.otherText[175], null);
				break;
			case 30: {
				// The list has four fixed entries plus one each for hasShop and hasExtraLink. With
				// both set it is six long, and the last entry, otherText[10], is index 5.
				int count = 4;
				int index = 0;
				if (engine.hasShop)
					count++;
				if (engine.hasExtraLink)
					count++;
				String[] optionStrings = new String[count];
				optionStrings[index++] = GameAssets.otherText[2];
				if (engine.hasShop)
					optionStrings[index++] = GameAssets.otherText[3];
				optionStrings[index++] = GameAssets.otherText[4];
				optionStrings[index++] = GameAssets.otherText[5];
				if (engine.hasExtraLink)
					optionStrings[index++] = GameAssets.otherText[7];
				optionStrings[index++] = GameAssets.otherText[10];
				popup = null;
				menu = new OptionMenu(GameAssets.otherText[0], optionStrings, null, 1, 17);
				engine.setLabels(GameAssets.otherText[176], GameAssets.otherText[177]);
				break;
			}
			case 31: {
				popup = null;
				String[] optionStrings = { GameAssets.otherText[32], GameAssets.otherText[34],
						"  Language  " };
				String[][] options = {
						{ GameAssets.otherText[31], GameAssets.otherText[32] },
						{ GameAssets.otherText[34], GameAssets.otherText[33] },
						{ GameAssets.otherText[116], GameAssets.otherText[117], GameAssets.otherText[118],
								GameAssets.otherText[119], GameAssets.otherText[120] } };

				menu = new OptionMenu(GameAssets.otherText[4], optionStrings, null, 1, 17);

				// Every row receives its choice list starting at choice 0; the saved values below
				// then set each row.
				for (int i = 0; i < options.length; i++)
					menu.setOptions(i, options[i], 0);

				// Row 0 shows choice 0 when vars[18] is set and choice 1 when both flags are
				// clear; with only vars[17] set it stays at 0.
				int option = 0;
				int row = 0;
				if (engine.vars[18] != 0)
					menu.setSelectedOption(0, option);
				option++;

				if (engine.vars[18] == 0 && engine.vars[17] == 0)
					menu.setSelectedOption(0, option);
				row++;

				menu.setSelectedOption(row, engine.vars[19]);
				row++;

				// Remembered so that leaving the dialog can tell whether this value changed.
				savedLanguage = engine.vars[53];

				// vars[53] holds 1 to 5, so 1 is subtracted to get the row's choice index.
				menu.setSelectedOption(row, engine.vars[53] - 1);
				engine.setLabels(GameAssets.otherText[176], GameAssets.otherText[177]);
				break;
			}
			case 33: {
				String[] optionStrings;
				// With hasShop the help list has nine entries; without it there are eight, leaving
				// out otherText[27].
				if (engine.hasShop)
					optionStrings = new String[] { GameAssets.otherText[22], GameAssets.otherText[23],
							GameAssets.otherText[21], GameAssets.otherText[24], GameAssets.otherText[25],
							GameAssets.otherText[26], GameAssets.otherText[27], GameAssets.otherText[28],
							GameAssets.otherText[29] };
				else
					optionStrings = new String[] { GameAssets.otherText[22], GameAssets.otherText[23],
							GameAssets.otherText[21], GameAssets.otherText[24], GameAssets.otherText[25],
							GameAssets.otherText[26], GameAssets.otherText[28], GameAssets.otherText[29] };
				menu = new OptionMenu(GameAssets.otherText[5], optionStrings, null, 1, 17);
				popup = null;
				engine.setLabels(GameAssets.otherText[176], GameAssets.otherText[177]);
				break;
			}
			case 34: {
				// For example, without hasShop, list entry 6 (otherText[28]) becomes i = 5 and
				// shows helpText[6], the same text as entry 7 shows with hasShop.
				int i = menu.getSelectedIndex();
				// the help list has one extra entry before the topics
				if (i > 2)
					i--;
				String[] optionStrings;
				String[] text;
				if (engine.hasShop) {
					optionStrings = new String[] { GameAssets.otherText[22], GameAssets.otherText[23],
							GameAssets.otherText[24], GameAssets.otherText[25], GameAssets.otherText[26],
							GameAssets.otherText[27], GameAssets.otherText[28], GameAssets.otherText[29] };
					text = GameAssets.helpText[i];
				} else {
					optionStrings = new String[] { GameAssets.otherText[22], GameAssets.otherText[23],
							GameAssets.otherText[24], GameAssets.otherText[25], GameAssets.otherText[26],
							GameAssets.otherText[28], GameAssets.otherText[29] };
					if (i > 4)
						text = GameAssets.helpText[i + 1];
					else
						text = GameAssets.helpText[i];
				}

				try {

					// The replacement and the appended version line are written into the
					// GameAssets.helpText array itself, so they stay for later visits.
					if (optionStrings[i].equals(GameAssets.otherText[29])) {

						String version = midlet.getAppProperty("MIDlet-Version");
						if (version != null)
							for (int ii = 0; ii < text.length; ii++)
								text[ii] = GameAssets.replaceAll(text[ii],
										"SET_VERSION_STRING", version);
						String internal = midlet.getAppProperty("Internal-Version");
						if (internal != null && !text[text.length - 1].endsWith("<BR><BR>" + internal))
							text[text.length - 1] += "<BR><BR>" + internal;
					}

				} catch (Exception e) {
				}

				// The topic dialog shows a title and text with no selectable options.
				menu = new OptionMenu(GameAssets.otherText[9], null, null, 1, 17);
				menu.setContent(optionStrings[i], text);

				popup = null;
				engine.setLabels(null, GameAssets.otherText[177]);
				break;
			}
			case 37: {
				// Dialogs 37, 38 and 58 share one layout: the menu origin at y 160, the popup 5
				// pixels above it, and the second option preselected.
				String[] optionStrings = { GameAssets.otherText[52], GameAssets.otherText[53] };
				menu = new OptionMenu(null, optionStrings, null, 0, 17);
				popup = new TextItem(GameAssets.otherText[126]);
				menu.selectIndex(1);
				menu.setOriginY(160);
				popup.top = menu.originY - popup.boxHeight - 5;
				engine.setLabels(GameAssets.otherText[176], null);
				break;
			}
			case 38: {
				menu = null;
				String[] optionStrings = { GameAssets.otherText[52], GameAssets.otherText[53] };
				menu = new OptionMenu(null, optionStrings, null, 0, 17);
				popup = new TextItem(GameAssets.otherText[128]);
				menu.selectIndex(1);
				menu.setOriginY(160);
				popup.top = menu.originY - popup.boxHeight - 5;
				engine.setLabels(GameAssets.otherText[176], null);
				break;
			}
			case 49:
				menu = null;
				midlet.resetConnection(true);
				// The timestamp is masked to a non-negative 31-bit int, the same masking update
				// uses for its one-minute timeout.
				midlet.netState[8] = (int) (0x7fffffffL & System.currentTimeMillis());
				midlet.sendRequest(10, null);
				popup = new TextItem(GameAssets.otherText[142]);
				engine.setLabels(null, GameAssets.otherText[185]);
				break;
			case 50:
				menu = null;
				popup = new TextItem(GameAssets.otherText[143]);
				engine.setLabels(GameAssets.otherText[184], GameAssets.otherText[185]);
				break;
			case 51: {
				String[] optionStrings = new String[12];
				optionStrings[0] = engine.assets.gameText[12];
				optionStrings[1] = engine.assets.gameText[13];
				optionStrings[2] = engine.assets.gameText[14];
				optionStrings[3] = engine.assets.gameText[15];
				optionStrings[4] = engine.assets.gameText[16];
				optionStrings[5] = engine.assets.gameText[17];
				optionStrings[6] = engine.assets.gameText[18];
				optionStrings[7] = engine.assets.gameText[19];
				optionStrings[8] = engine.assets.gameText[20];
				optionStrings[9] = engine.assets.gameText[21];
				optionStrings[10] = engine.assets.gameText[22];
				optionStrings[11] = engine.assets.gameText[23];
				menu = new OptionMenu(GameAssets.otherText[21], optionStrings, null, 1, 17);

				popup = null;

				// The remembered entry is preselected once, then vars[47] is cleared so later
				// openings start at the top.
				if (engine.vars[47] >= 0
						&& engine.vars[47] < optionStrings.length) {

					menu.selectIndex(engine.vars[47]);

					engine.vars[47] = -1;
				}

				engine.setLabels(GameAssets.otherText[176], GameAssets.otherText[177]);
				break;
			}
			case 52:
				menu = null;
				popup = new TextItem(GameAssets.otherText[145]);
				engine.setLabels(GameAssets.otherText[182], null);
				break;
			case 53: {
				popup = null;
				String[] optionStrings = new String[2];
				// For example, vars[48] = 4 gives the suffix "2-2".
				optionStrings[0] = GameAssets.otherText[81]
						+ Integer.toString(1 + engine.vars[48] / 3) + "-"
						+ Integer.toString(1 + engine.vars[48] % 3);
				optionStrings[1] = GameAssets.otherText[82];
				menu = new OptionMenu(GameAssets.otherText[2], optionStrings, null, 1, 17);
				engine.setLabels(GameAssets.otherText[176], GameAssets.otherText[177]);
				break;
			}
			case 55:
				menu = null;
				popup = new TextItem(GameAssets.otherText[149] + engine.vars[51]
						+ GameAssets.otherText[150]);
				// vars[51] is cleared here, and again when the popup is dismissed.
				engine.vars[51] = 0;
				engine.setLabels(GameAssets.otherText[182], null);
				break;
			case 58: {
				String[] optionStrings = { GameAssets.otherText[52], GameAssets.otherText[53] };
				menu = new OptionMenu(null, optionStrings, null, 0, 17);
				popup = new TextItem(GameAssets.otherText[129]);
				menu.selectIndex(1);
				menu.setOriginY(160);
				popup.top = menu.originY - popup.boxHeight - 5;
				engine.setLabels(GameAssets.otherText[176], GameAssets.otherText[177]);
				break;
			}
			case 59: {
				menu = null;
				String[] optionStrings = { GameAssets.otherText[116], GameAssets.otherText[117],
						GameAssets.otherText[118], GameAssets.otherText[119], GameAssets.otherText[120] };
				menu = new OptionMenu(null, optionStrings, null, 0, 17);
				menu.selectIndex(0);
				popup = null;
				engine.setLabels(GameAssets.otherText[182], null);
				break;
			}
			default:
				break;
			}

			// The restored index was saved from a different menu, so it matches only when
			// returning to the menu that was open before the current one.
			if (softReset && menu != null)
				menu.selectIndex(previousSelection);
		} catch (Exception e) {
		}

		// This runs after the catch, so a failed build still re-enables input and dialog painting.
		this.state[4] = 0;
	}

	/**
	 * Fills the screen with 40 gradient bands of 8 pixels, tiles sprite 26 along y 266, and fills
	 * the 54 pixels below with green. Mode 10 adds sprite 83 at the top and, with no dialog open,
	 * sprites 66 and 67.
	 */
	private void paintBackground(Graphics g) {
		int sx, sy;
		sx = sy = 0;
		try {
			int h = 8;
			for (int i = 0; i < 40; i++) {
				g.setColor(gradient[i]);
				g.fillRect(0, sy, 240, h);
				sy += 8;
			}

			sy = 266;
			for (; sx < 240; sx += engine.assets.getSpriteWidth(26))
				engine.assets.drawSprite(g, 26, sx, sy);

			int grassHeight = 320 - sy;
			g.setColor(0x197d0d);
			g.fillRect(0, sy, 240, grassHeight);

			if (state[0] == 10) {

				if (state[7] == -1) {

					// The two sprites stand on the middle of the ground strip, at cy = 266 + 27 =
					// 293, centred 40 pixels in from each side.
					int cx = 40;
					int cy = sy + grassHeight / 2;
					sx = cx - engine.assets.getSpriteWidth(66) / 2;
					engine.assets.drawSprite(g, 66, sx, cy - engine.assets.getSpriteHeight(66));
					sx = 240 - cx
							- (engine.assets.getSpriteWidth(67) >> 1);
					engine.assets.drawSprite(g, 67, sx, cy - engine.assets.getSpriteHeight(67));
				}

				sx = (240 - engine.assets.getSpriteWidth(83)) / 2;
				sy = 5;
				engine.assets.drawSprite(g, 83, sx, sy);
			}
		} catch (Exception e) {
		}
	}
}
