/**
 * Advances one moving actor by one frame in a side-scrolling track game, using a shared int array
 * of game state and a per-actor short array of parameters. updateCar branches first on a global
 * mode in state[0], then on the actor's own mode in car[7]: following a scripted curve point by
 * point, coasting, braking, or free steering. Positions, speed and heading are fixed-point values
 * scaled by 256, and heading is degrees times 256, wrapping at 92160 (360 degrees). After moving,
 * it checks track height via getTrackY, triggers actions or mode changes via performAction and
 * setState, and places the camera offset around the actor.
 */
public class GameView implements Screen {
	private SnoopyRedBaron game;
	private GameEngine engine;
	private GameAssets resources;
	private TextItem dialog;
	/**
	 * Global state slots read and written by index; in updateCar slot 0 is the global mode, 22 the
	 * speed and 23 the heading.
	 */
	public int[] state = new int[380];
	public static boolean paused = false;
	private int[][][] layers;
	private Actor[] actors;
	public static boolean ready = false;

	/**
	 * Moves actor id for one frame; car holds its per-instance parameters and frameDelta scales
	 * every increment, and an exception ends the frame's update before the camera step.
	 */
	private void updateCar(int id, short[] car, int frameDelta) {
		try {
			// In global mode 14 only the heading is refreshed, from the chord between the points
			// on either side of car[22]; first and last points are skipped so both neighbours
			// exist.
			if (state[0] == 14) {
				if (car[19] < 0)
					return;
				if (car[22] == 0)
					return;
				if (car[22] == this.resources.getCurvePointCount(car[19]) - 1)
					return;
				int dx0 = this.resources.getCurveX(car[19], car[22] - 1);
				int dy0 = this.resources.getCurveY(car[19], car[22] - 1);
				int dx1 = this.resources.getCurveX(car[19], car[22] + 1) - dx0;
				int dy1 = this.resources.getCurveY(car[19], car[22] + 1) - dy0;
				this.state[23] = this.angleBetween(dx1, dy1) << 8;
				return;
			}

			switch (car[7]) {
			case 14:
				// A non-negative car[29] names a curve to follow; car[32] is the current point,
				// and car[30], car[31] give an origin in whole units that is added to the curve
				// offsets.
				if (car[29] >= 0) {
					car[32]++;
					if (car[32] >= this.resources.getCurvePointCount(car[29])) {
						car[29] = -1;
						this.setState(id, 13, -1, -1);
						break;
					}
					actors[id].x = (car[30] << 8) + this.resources.getCurveX(car[29], car[32]);
					actors[id].y = (car[31] << 8) + this.resources.getCurveY(car[29], car[32]);
					this.performAction(id, -1, this.resources.getCurveFlag(car[29], car[32]));
				} else {
					// Without a curve the actor coasts at table index 62, which is 310 degrees at
					// five degrees per entry, slowing by 5 per frame unit while speed exceeds
					// car[19] scaled by 256.
					if (state[22] > car[19] << 8)
						this.state[22] -= frameDelta * 5;
					int angle = 62;
					int vx = this.state[22] * cosTable[angle] >> 8;
					int vy = this.state[22] * sinTable[angle] >> 8;
					actors[id].x += vx * frameDelta >> 8;
					actors[id].y -= vy * frameDelta >> 8;
					int x = actors[id].x >> 8;
					// When the bottom edge (centre y plus half of car[3]) reaches the track, the
					// actor snaps onto it and the action in state[57] fires.
					if ((actors[id].y >> 8) + car[3] / 2 >= this.getTrackY(x)) {
						actors[id].y = (this.getTrackY(x) - car[3] / 2) << 8;
						this.performAction(id, -1, this.state[57]);
					}
				}
				break;
			case 15:
				actors[id].x += this.state[22] * frameDelta >> 8;
				// Once x passes state[8] whole units and state[110] is at least 21, the dialog is
				// cleared and the global mode becomes 19.
				if (actors[id].x >= state[8] << 8 && this.state[110] >= 21) {
					dialog = null;
					this.state[0] = 19;
					this.state[1] = 0;
				}
				break;
			case 13:
				// Speed drops by 30 per frame unit; on the frame it reaches zero the run ends with
				// mode 19 and no final move.
				if (this.state[22] > 0) {
					this.state[22] -= frameDelta * 30;
					if (this.state[22] <= 0) {
						this.state[0] = 19;
						this.state[1] = 0;
						break;
					}
				}
				actors[id].x += this.state[22] * frameDelta >> 8;
				break;
			case 1:
			case 9:
			case 10:
			case 11:
			case 12:
				if (this.state[36] > 0)
					this.state[36] -= 100;
				if (car[29] >= 0) {
					// While state[20] is zero a curve-following actor holds at its current point.
					if (this.state[20] == 0)
						break;
					car[32]++;
					if (car[32] < this.resources.getCurvePointCount(car[29])) {
						actors[id].x = (car[30] << 8) + this.resources.getCurveX(car[29], car[32]);
						actors[id].y = (car[31] << 8) + this.resources.getCurveY(car[29], car[32]);

						this.performAction(id, -1, this.resources.getCurveFlag(car[29], car[32]));
						// Only modes 1 and 9 also turn the heading toward the curve tangent.
						if (car[7] != 1 && car[7] != 9)
							break;

						int x1, y1, x2, y2;
						// The tangent uses a one-sided difference at either end of the curve and
						// the central chord elsewhere.
						if (car[32] == 0) {
							x1 = this.resources.getCurveX(car[29], 0);
							y1 = this.resources.getCurveY(car[29], 0);
							x2 = this.resources.getCurveX(car[29], 1);
							y2 = this.resources.getCurveY(car[29], 1);
						} else if (car[32] == this.resources.getCurvePointCount(car[29]) - 1) {
							x1 = this.resources.getCurveX(car[29], car[32] - 1);
							y1 = this.resources.getCurveY(car[29], car[32] - 1);
							x2 = this.resources.getCurveX(car[29], car[32]);
							y2 = this.resources.getCurveY(car[29], car[32]);
						} else {
							x1 = this.resources.getCurveX(car[29], car[32] - 1);
							y1 = this.resources.getCurveY(car[29], car[32] - 1);
							x2 = this.resources.getCurveX(car[29], car[32] + 1);
							y2 = this.resources.getCurveY(car[29], car[32] + 1);
						}

						int ta = this.angleBetween(x2 - x1, y2 - y1) << 8;
						// Once state[34] is set the heading snaps to the tangent; before that it
						// turns 10 degrees (2560) per frame the shorter way round. Example:
						// heading 350 degrees (89600) and target 10 degrees (2560) give d =
						// -87040, below -46080, so heading rises to 92160 and wraps to 0.
						if (this.state[34] != 0) {
							this.state[23] = ta;
						} else {
							int d = ta - this.state[23];
							if (d > 0) {
								if (d > 46080) {
									this.state[23] -= 2560;
									if (this.state[23] < 0)
										this.state[23] += 92160;
								} else {
									this.state[23] += 2560;
									// Overshooting the target sets state[34], so later frames snap
									// to it.
									if (this.state[23] > ta)
										this.state[34] = 1;
									if (this.state[23] >= 92160)
										this.state[23] -= 92160;
								}
							} else {
								if (d < -46080) {
									this.state[23] += 2560;
									if (this.state[23] >= 92160)
										this.state[23] -= 92160;
								} else {
									this.state[23] -= 2560;
									if (this.state[23] < ta)
										this.state[34] = 1;
									if (this.state[23] < 0)
										this.state[23] += 92160;
								}
							}
						}

						if (car[7] == 1 || car[7] == 9) {
							this.buildRenderItems(id);
						}
						break;
					}
					// End of the scripted curve: continue with free steering
					car[29] = -1;
				}

				// A nonzero state[29] runs a fixed turn: at 180 degrees or more the heading is
				// held at 180 while state[28] is drained by distance, with sound 18 once it goes
				// negative; otherwise heading grows at (360 * speed) / (car[27] * 3) until 300
				// degrees ends the turn.
				if (this.state[29] != 0) {
					if (this.state[23] >> 8 >= 180 && this.state[28] >= 0) {
						this.state[23] = 46080;
						this.state[28] -= this.state[22] * frameDelta >> 8;
						if (this.state[28] < 0)
							this.engine.playSound(18);
					} else {
						int rv = (360 * this.state[22]) / (car[27] * 3);
						this.state[23] += rv * frameDelta >> 8;
						if (this.state[23] >> 8 >= 300)
							this.state[29] = 0;
					}
				} else if (this.state[20] != 0) {
					// state[21] picks the turn direction, zero decreasing the heading and nonzero
					// increasing it; the first frame of a direction resets its ramp (state[26] or
					// state[24]) to 256 and clears the other.
					if (this.state[21] == 0
							|| (this.state[21] != 0 && this.state[33] != 0 && this.state[23] >> 8 <= 60
									&& this.state[23] >> 8 > 0)) {
						if (this.state[26] == 0) {
							this.state[26] = 256;
							this.state[24] = 0;
						}
						// The ramp grows by car[24] * frameDelta / 100 until it passes (state[27]
						// * car[24]) scaled by 256, so turning speeds up while input lasts.
						if (this.state[26] < this.state[27] * car[24] << 8) {
							this.state[26] += car[24] * frameDelta / 100;
						}

						// Headings in (90, 300] degrees are clamped to 300.
						if (this.state[23] >> 8 > 90 && this.state[23] >> 8 <= 300) {
							this.state[23] = 76800;
						} else {
							// A positive state[38] scales the turn by state[54] / 256.
							if (this.state[38] > 0)
								this.state[23] -= ((this.state[26] * car[23] * this.state[54]) >> 8) * frameDelta >> 8;
							else
								this.state[23] -= this.state[26] * car[23] * frameDelta >> 8;

							// Below zero the heading wraps to 360 unless state[33] and state[21]
							// are both set, which pins it at 0.
							if (this.state[23] < 0) {
								if (this.state[33] != 0 && this.state[21] != 0)
									this.state[23] = 0;
								else
									this.state[23] += 92160;
							}
						}
					} else if (this.state[21] != 0
							&& (this.state[33] == 0 || (this.state[33] != 0 && this.state[23] >> 8 != 0))) {
						if (this.state[24] == 0) {
							this.state[24] = 256;
							this.state[26] = 0;
						}
						if (this.state[24] < this.state[25] * car[22] << 8) {
							this.state[24] += car[22] * frameDelta / 100;
						}

						// Headings in [60, 270) degrees are clamped to 60.
						if (this.state[23] >> 8 >= 60 && this.state[23] >> 8 < 270) {
							this.state[23] = 15360;
						} else {
							if (this.state[38] > 0)
								this.state[23] += ((this.state[24] * car[21] * this.state[53]) >> 8) * frameDelta >> 8;
							else
								this.state[23] += this.state[24] * car[21] * frameDelta >> 8;
							if (this.state[23] >> 8 >= 360) {
								if (this.state[33] != 0)
									this.state[23] = 0;
								else
									this.state[23] -= 92160;
							}
						}
					}
				}

				this.state[33] = 0;
				// Heading in degrees divided by 5 indexes the tables; speed is reduced by car[26]
				// times the sine at 180 degrees or more and by car[25] below, each scaled by
				// state[56] or state[55] when state[38] is positive.
				int ai = (this.state[23] >> 8) / 5;
				int ac;
				if (this.state[23] >> 8 >= 180) {
					if (this.state[38] > 0)
						ac = (((car[26] * sinTable[ai]) * this.state[56]) >> 8) * frameDelta >> 8;
					else
						ac = (car[26] * sinTable[ai]) * frameDelta >> 8;
				} else {
					if (this.state[38] > 0)
						ac = (((car[25] * sinTable[ai]) * this.state[55]) >> 8) * frameDelta >> 8;
					else
						ac = (car[25] * sinTable[ai]) * frameDelta >> 8;
				}

				this.state[22] -= ac;
				// state[97] records the highest whole-unit speed reached.
				if (this.state[22] >> 8 >= this.state[97])
					this.state[97] = this.state[22] >> 8;
				// Above car[18] speed bleeds off by car[20] per frame unit, then it is clamped
				// between car[19] and car[17], all scaled by 256.
				if (this.state[22] > car[18] << 8)
					this.state[22] -= car[20] * frameDelta;
				if (this.state[22] > car[17] << 8)
					this.state[22] = car[17] << 8;
				else if (this.state[22] < car[19] << 8)
					this.state[22] = car[19] << 8;

				int vx = (this.state[22] * cosTable[ai]) >> 8;
				int vy = (this.state[22] * sinTable[ai]) >> 8;
				vx = vx * frameDelta >> 8;
				vy = vy * frameDelta >> 8;

				actors[id].x += vx;
				if (this.state[33] == 0 || vy < 0)
					actors[id].y -= vy;
				int sx = actors[id].x >> 8;
				int sy = actors[id].y >> 8;

				// The sprite frame is 181 plus heading in tens of degrees; 95 degrees (24320)
				// gives 181 + 9 = 190, whose size forms the box tested against the track.
				int frame = 181 + (((this.state[23] << 8) / 2560) >> 8);
				int tw = GameAssets.getSpriteWidth(frame);
				int th = GameAssets.getSpriteHeight(frame);
				int left = sx - tw / 2;
				int bottom = sy + th / 2;

				// Either bottom corner below the track counts a hit in state[94], plays sound 8
				// and fires actions 3 and 19.
				if (bottom > this.getTrackY(left) || bottom > this.getTrackY(left + tw)) {
					this.state[94]++;
					this.engine.playSound(8);
					this.performAction(id, -1, 3);
					this.performAction(id, -1, 19);
				}

				if (this.state[51] > 0) {
					// Passing state[51] on a frame where counters[42] % 3 == 2 resets slots 109 to
					// 111 and switches to mode 14.
					if (GameEngine.counters[42] % 3 == 2 && sx >= this.state[51]) {
						this.state[109] = 0;
						this.state[111] = 0;
						this.state[110] = 0;
						this.setState(id, 14, -1, -1);
						break;
					}
				}

				if (sx >= this.state[8] - 160) {
					this.state[109] = 0;
					this.state[111] = 0;
					this.state[110] = 0;
					this.setState(id, 15, -1, -1);
					break;
				}

				if (car[7] == 1 || car[7] == 9) {
					this.buildRenderItems(id);
				}
			}

			// The camera sits 80 units left of and 160 above the actor (20480 and 40960), clamped
			// to 0 on the left and to state[8] - 240 on the right; vertically only the lower limit
			// state[9] - 320 applies.
			this.state[10] = actors[id].x - 20480;
			this.state[11] = actors[id].y - 0 - 40960;
			if (actors[id].x < 20480) {
				this.state[10] = 0;
			} else if (actors[id].x > this.state[8] - 160 << 8) {
				this.state[10] = this.state[8] - 240 << 8;
			}
			if (actors[id].y > this.state[9] - 160 << 8) {
				this.state[11] = this.state[9] - 320 << 8;
			}
		} catch (Exception ex) {
			// ignore
		}
	}

}
