/*
 * Drives one tick of the game screen as a state machine keyed on state[0], with a substate in
 * state[1] for the result screens. The loading states choose which image sets and event scripts to
 * load. The playing state advances timers, collisions, triggers and every live actor's movement
 * and animation. The result states commit scores into engine.vars and lay out score tables.
 * Positions are fixed point with 8 fractional bits, so x >> 8 is a pixel and HUD_WIDTH * 256 is
 * one screen width. Branches share data only through state, engine.vars, engine.flags, actors and
 * frames, and most ticks end in handleKeys.
 */
import javax.microedition.lcdui.Displayable;

public class GameView implements Screen {
    // Constants
    private static final int STATE_LOADING = 12;
    /**
     * Values held in state[0]. The switch in update also handles the unnamed value 4, which picks
     * one of the loading states, and returns at once for any value it does not list.
     */
    private static final int STATE_LEVEL_INTRO = 13;
    private static final int STATE_LOAD_IMAGES_2 = 14;
    private static final int STATE_PLAYING = 15;
    private static final int STATE_LOAD_IMAGES_1 = 16;
    private static final int STATE_DIALOG = 19;
    private static final int STATE_LEVEL_COMPLETE = 23;
    private static final int STATE_GAME_COMPLETE = 24;

    /**
     * Substate codes held in state[1] by the dialog and result screens. INIT builds the screen and
     * falls through to RUN in the same tick. update never stores STATE_SUB_DONE itself; once
     * state[1] holds it, the next tick leaves the screen.
     */
    private static final int STATE_SUB_INIT = 0;
    private static final int STATE_SUB_RUN = 1;
    private static final int STATE_SUB_DONE = 2;

    /**
     * Logical view size in pixels. It bounds actor culling, off-screen spawn and exit points, and
     * the centring of the result tables, so changing it moves all of these together.
     */
    private static final int HUD_WIDTH = 240;
    private static final int HUD_HEIGHT = 320;

    // References
    private SnoopyRedBaron game;
    private GameEngine engine;
    private GameAssets resources;

    private TextItem dialog;
    /**
     * Shared numbered registers. state[0] and state[1] hold the screen state and substate,
     * state[10] and state[11] hold the camera origin in fixed point, and state[245] holds the slot
     * of the actor that other actors track and spawn from.
     */
    public int[] state = new int[380];
    public static boolean paused = false;

    /**
     * The loading branches test this for null to choose between calling loadEvents and calling
     * runEvents. The script is therefore loaded again on every tick until this field becomes
     * non-null.
     */
    private int[][][] layers;

    private int[] slots;
    private int[] counters2;
    private int[] indices;
    /**
     * Actors by slot. In each data array, data[0] selects the movement kind, data[1] indexes
     * templates, data[2] and data[3] are the width and height in pixels, data[7] is the phase (0
     * means skipped), and data[13] and data[14] give the count and first row of the actor's
     * entries in frames.
     */
    private Actor[] actors;
    /**
     * Per-type defaults indexed by an actor's data[1]. Direction-reversal timers are reloaded from
     * the template's matching field each time they expire.
     */
    private Actor[] templates = new Actor[83];
    /**
     * Each actor owns data[13] consecutive rows starting at data[14]. Column 4 is the current
     * frame, and column 5 is the time spent on it, which grows by 100 per tick.
     */
    private short[][] frames;  // [item][image, x, y, extra, frame, frame time, visible]

    /**
     * Rows of the score tables: column 0 holds the label, column 1 the count or value, and column
     * 2 the points. state[99] counts the rows filled, and state[100] counts how many of them fit
     * on screen.
     */
    private String[][] hudText = new String[22][3];
    private int hudCount = 0;

    public static boolean ready = false;

    // Game loop update
    public void update() {
        // The outer catch swallows any exception raised during the tick. A bad index therefore
        // skips the rest of the tick, including handleKeys, without any report.
        try {
            // Cases that break continue into the shared event-script and animation code after the
            // switch. Cases that return skip that code entirely.
            switch (state[0]) {
                // Chooses the loading path. vars[43] of 0 or 1 leads to STATE_LOAD_IMAGES_2.
                // Otherwise a level with vars[42] % 3 == 0 leads to STATE_LOADING, and every other
                // level goes straight to STATE_LOAD_IMAGES_1. Example: vars[43] = 2 and vars[42] =
                // 6 give STATE_LOADING.
                case 4: {
                    if (engine.vars[43] == 0 || engine.vars[43] == 1) {
                        // vars[45] selects the event script that the post-switch code loads as 3 +
                        // vars[45]. Example: vars[42] = 2 gives vars[45] = 4, which selects script
                        // 7.
                        engine.vars[45] = engine.vars[42] * 2;
                        state[0] = STATE_LOAD_IMAGES_2;
                        // reserved is called, the collector is run and the thread pauses for 100
                        // ms, all before loadImages. This lets memory held by the previous image
                        // set be reclaimed before the next set is allocated.
                        resources.reserved(2);
                        System.gc();

                        try {
                            Thread.sleep(100L);
                        } catch (Exception e) {}

                        resources.loadImages(3);
                        playSound(-1, false);
                        break;
                    }

                    // vars[42] % 3 == 0 marks the first level of each group of three. The same
                    // test later decides where the tracked actor starts and whether sound 44
                    // plays.
                    if (engine.vars[42] % 3 == 0) {
                        state[0] = STATE_LOADING;
                        resources.reserved(3);
                        System.gc();

                        try {
                            Thread.sleep(100L);
                        } catch (Exception e) {}

                        resources.loadImages(2);
                        playSound(-1, false);
                        break;
                    }

                    // This case returns instead of breaking, so no event script runs this tick.
                    // STATE_LOAD_IMAGES_1 does its whole setup on the next tick.
                    state[0] = STATE_LOAD_IMAGES_1;
                    return;
                }

                // These three states do nothing inside the switch. Their script loading and
                // running happens in the code after it.
                case STATE_LOADING:
                    break;

                case STATE_LEVEL_INTRO:
                    break;

                case STATE_LOAD_IMAGES_2:
                    break;

                // In this state every timer moves by 100 per tick, while positions move by
                // velocity times delta. A timer holding 1000 therefore expires after ten ticks.
                case STATE_PLAYING: {
                    // delta scales fixed-point velocities. A velocity of 10 moves an actor 250
                    // units per tick, just under one pixel (256).
                    int delta = 25;  // Fixed time step
                    int n = actors.length;

                    // Only state[7] == -1 runs the simulation. Any other value freezes actors and
                    // timers, while the state[70] cycle and input handling keep running.
                    if (state[7] == -1) {
                        // Update timers
                        if (state[37] > 0) {
                            // state[65] reaches 100 on every step and is reset at once, so
                            // state[64] advances once per tick through 0, 1, 2 for as long as
                            // state[37] is counting down.
                            state[37] -= 100;
                            state[65] += 100;

                            if (state[65] >= 100) {
                                state[65] = 0;
                                if (++state[64] >= 3) {
                                    state[64] = 0;
                                }
                            }

                            if (engine.vars[17] != 0) {
                                engine.triggerEvent(4);
                            }

                            // When the countdown reaches zero, state[19] is set and a type 50
                            // actor is spawned at the tracked actor's position. A negative slot
                            // from spawn skips the follow-up setup.
                            if (state[37] <= 0) {
                                state[19] = 1;

                                if (engine.vars[29] == 4) {
                                    engine.triggerEvent(-1);
                                }

                                int slot = spawn(50, -1, actors[state[245]].x, actors[state[245]].y);  // Spawn at the position of actor state[245]

                                if (slot >= 0) {
                                    // data[18] = -1 matters to the kind 5 branch: with a negative
                                    // data[18] the actor moves by its own velocity instead of
                                    // copying another slot's position.
                                    setState(slot, 1, 0, actors[slot].data[17]);
                                    actors[slot].data[18] = -1;
                                }
                            }
                        }

                        // This follows the same countdown pattern as state[37]. Here state[69]
                        // crosses 400 only every fourth tick, so state[68] advances through 0..3
                        // once per four ticks.
                        if (state[38] > 0) {
                            state[38] -= 100;
                            state[69] += 100;

                            if (state[69] >= 400) {
                                state[69] = 0;
                                if (++state[68] >= 4) {
                                    state[68] = 0;
                                }
                            }

                            if (engine.vars[17] != 0) {
                                engine.triggerEvent(20);
                            }

                            if (state[38] <= 0 && engine.vars[29] == 20) {
                                engine.triggerEvent(-1);
                            }
                        }

                        // state[109] slides toward a target equal to half of (160 minus the height
                        // of sprite 449), adding 2 * 25 * target >> 8 per tick. With a target of
                        // 50 it adds 9 each tick, reaches 54 after six ticks, and from then on
                        // state[110] counts ticks.
                        if (state[109] >= 0) {
                            if (state[109] < (160 - resources.getSpriteHeight(449)) / 2) {
                                state[109] += (2 * delta * ((160 - resources.getSpriteHeight(449)) / 2)) >> 8;
                            } else {
                                state[111] += 100;
                                if (state[111] >= 100) {
                                    state[111] = 0;
                                    state[110]++;
                                }
                            }
                        }

                        // The cast requires engine to also be an LCDUI Displayable. Event 0 fires
                        // only while that displayable is shown, vars[21] is 0 and vars[18] is set.
                        if (engine.vars[21] == 0 && engine.vars[18] != 0 && ((Displayable) engine).isShown()) {
                            engine.triggerEvent(0);
                        }

                        // Collisions and triggers run before any actor moves, so they see the
                        // positions left by the previous tick.
                        checkCollisions();
                        checkTriggers();

                        // The per-slot try means an exception in one actor skips only that actor's
                        // remaining work for this tick. The remaining slots are still processed.
                        for (int slot = 0; slot < n; slot++) {
                            try {
                                if (actors[slot] == null || actors[slot].data[7] == 0)
                                    continue;

                                short[] data = actors[slot].data;

                                switch (data[0]) {
                                    // Kind 0 patrols. Each axis moves by its velocity, and when
                                    // that axis's timer runs out the timer is reloaded from the
                                    // template and the velocity is negated. A negative timer
                                    // disables the reversal. The x timer flips at <= 0 but the y
                                    // timer at < 0, so from the same start the y reversal lands
                                    // one tick later.
                                    case 0:
                                        if (data[18] != 0) {
                                            actors[slot].x += data[18] * delta;

                                            if (data[20] >= 0) {
                                                data[20] -= 100;
                                                if (data[20] <= 0) {
                                                    data[20] = templates[data[1]].data[20];
                                                    data[18] = (short)(-data[18]);
                                                }
                                            }
                                        }

                                        if (data[19] != 0) {
                                            actors[slot].y += data[19] * delta;

                                            if (data[21] >= 0) {
                                                data[21] -= 100;
                                                if (data[21] < 0) {
                                                    data[21] = templates[data[1]].data[21];
                                                    data[19] = (short)(-data[19]);
                                                }
                                            }
                                        }
                                        break;

                                    // Kind 1 shares kind 0's patrol rule but one field later:
                                    // velocities are in data[19] and data[20], and timers in
                                    // data[21] and data[22]. Template types 0, 1 and 2 instead
                                    // home in on the tracked actor while they are within state[47]
                                    // pixels of it.
                                    case 1: {
                                        int dx = (actors[slot].x - actors[state[245]].x) >> 8;
                                        int dy = (actors[slot].y - actors[state[245]].y) >> 8;

                                        if ((data[1] == 0 || data[1] == 1 || data[1] == 2)
                                                && dx * dx + dy * dy <= state[47] * state[47]) {
                                            // dx and dy are pixel offsets shifted back to fixed
                                            // point before the angle is computed. Dividing the
                                            // result by 5 gives the index into cosTable and
                                            // sinTable. x is reduced by the cosine term while y
                                            // grows by the sine term, so changing either sign
                                            // reverses that axis of travel.
                                            int angle = angleBetween(dx << 8, dy << 8) / 5;
                                            int vx = (state[48] * cosTable[angle] * delta) >> 8;
                                            int vy = (state[48] * sinTable[angle] * delta) >> 8;
                                            actors[slot].x -= vx;
                                            actors[slot].y += vy;
                                        } else {
                                            if (data[19] != 0) {
                                                actors[slot].x += data[19] * delta;

                                                if (data[21] >= 0) {
                                                    data[21] -= 100;
                                                    if (data[21] <= 0) {
                                                        data[21] = templates[data[1]].data[21];
                                                        data[19] = (short)(-data[19]);
                                                    }
                                                }
                                            }

                                            if (data[20] != 0) {
                                                actors[slot].y += data[20] * delta;

                                                if (data[22] >= 0) {
                                                    data[22] -= 100;
                                                    if (data[22] < 0) {
                                                        data[22] = templates[data[1]].data[22];
                                                        data[20] = (short)(-data[20]);
                                                    }
                                                }
                                            }
                                        }
                                        break;
                                    }

                                    case 3:
                                        updateCar(slot, data, delta);
                                        break;

                                    // Kind 4 runs in three phases taken from data[7]. Phase 6
                                    // counts down data[17] and then re-enters from a screen edge.
                                    // Phase 7 sweeps across the view while drifting toward the
                                    // tracked actor's row. Any other phase follows a curve or a
                                    // straight velocity until it leaves the view.
                                    case 4: {
                                        int phase = data[7];

                                        if (phase == 6) {
                                            data[17] -= 100;

                                            if (data[17] <= 0) {
                                                data[15] = data[21];
                                                setState(slot, 1, -1, -1);

                                                if (engine.vars[17] == 1) {
                                                    if (engine.vars[29] == 5) {
                                                        engine.triggerEvent(-1);
                                                    }

                                                    engine.triggerEvent(2);
                                                }

                                                // The re-entry point is off screen by half the
                                                // actor's width, on the side opposite its heading. A
                                                // negative data[19] starts past the right edge
                                                // (camera x + 240 px + half width), and any other
                                                // value starts past the left edge.
                                                if (data[19] < 0) {
                                                    actors[slot].x = state[10] + HUD_WIDTH * 256 + (data[2] << 8) / 2;
                                                } else {
                                                    actors[slot].x = state[10] - (data[2] << 8) / 2;
                                                }

                                                // The curve in data[22] is picked from data[27] or
                                                // data[28], depending on whether the actor starts
                                                // below or above the tracked actor. data[24] and
                                                // data[25] then record the pixel origin that the
                                                // curve offsets are added to.
                                                if (actors[slot].y > actors[state[245]].y) {
                                                    data[22] = data[27];
                                                } else {
                                                    data[22] = data[28];
                                                }

                                                if (data[30] == 0) {
                                                    actors[slot].y = actors[state[245]].y;
                                                }

                                                // data[18] is the lowest allowed pixel row for this
                                                // actor, enforced both on re-entry and during the
                                                // sweep.
                                                if ((actors[slot].y >> 8) > data[18]) {
                                                    actors[slot].y = data[18] << 8;
                                                }

                                                data[23] = 0;
                                                data[24] = (short)(actors[slot].x >> 8);
                                                data[25] = (short)(actors[slot].y >> 8);

                                                break;
                                            } else if (data[19] > 0) {
                                                actors[slot].x = state[10];
                                            }
                                        } else if (phase == 7) {
                                            if ((actors[slot].y >> 8) < (actors[state[245]].y >> 8)) {
                                                // The actor moves toward the tracked actor's row by
                                                // data[30] * delta per tick. It can overshoot by up
                                                // to one step and come back on the next tick.
                                                actors[slot].y += data[30] * delta;
                                            } else if ((actors[slot].y >> 8) > (actors[state[245]].y >> 8)) {
                                                actors[slot].y -= data[30] * delta;
                                            }

                                            if ((actors[slot].y >> 8) > data[18]) {
                                                actors[slot].y = data[18] << 8;
                                            }

                                            data[29] -= 100;

                                            // When the sweep timer expires, the actor returns to
                                            // phase 6 with a wait of state[50] loaded into
                                            // data[17].
                                            if (data[29] <= 0) {
                                                data[17] = (short)state[50];
                                                setState(slot, 6, -1, -1);
                                            }

                                            // x is rebuilt from the camera on every tick as a
                                            // fraction of trackLen. Example: width 40 px, template
                                            // time 2000 and data[29] = 1000 give trackLen = 320 <<
                                            // 8 = 81920. A rightward heading then places the actor
                                            // at -40 px + 160 px = 120 px from the camera.
                                            short maxAnimTime = templates[data[1]].data[29];
                                            int trackLen = (HUD_WIDTH + 2 * data[2]) << 8;  // Range across screen width plus actor width on both sides

                                            actors[slot].x = state[10] - (data[2] << 8);

                                            if (data[19] > 0) {
                                                actors[slot].x += (trackLen * data[29]) / maxAnimTime;
                                            } else {
                                                actors[slot].x += (trackLen * (maxAnimTime - data[29])) / maxAnimTime;
                                            }

                                            break;
                                        } else {
                                            // data[23] is incremented before use, so curve point 0
                                            // is never applied. Once the index reaches the curve's
                                            // point count, data[22] becomes -1 and the actor moves
                                            // by its straight velocity from then on.
                                            if (data[22] >= 0) {
                                                data[23]++;
                                                if (data[23] >= resources.getCurvePointCount(data[22])) {
                                                    data[22] = -1;
                                                } else {
                                                    actors[slot].x = (data[24] << 8) + resources.getCurveX(data[22], data[23]);
                                                    actors[slot].y = (data[25] << 8) + resources.getCurveY(data[22], data[23]);
                                                }
                                            } else {
                                                if (data[19] != 0) {
                                                    actors[slot].x += data[19] * delta;
                                                }
                                                if (data[20] != 0) {
                                                    actors[slot].y += data[20] * delta;
                                                }
                                            }

                                            // The actor counts as gone once it passes half its
                                            // width beyond the edge it is heading toward. It is
                                            // then put into phase 0 by setState and state[35] is
                                            // cleared. The continue skips its timer and frame
                                            // updates for this tick.
                                            boolean out = false;

                                            if (data[19] < 0 && actors[slot].x < state[10] - (data[2] << 8) / 2) {
                                                out = true;
                                            } else if (data[19] > 0 && actors[slot].x > state[10] + HUD_WIDTH * 256 + (data[2] << 8) / 2) {
                                                out = true;
                                            }

                                            if (out) {
                                                setState(slot, 0, -1, -1);

                                                if (engine.vars[29] == 2) {
                                                    engine.triggerEvent(-1);
                                                }

                                                state[35] = 0;

                                                continue;
                                            }
                                        }
                                        break;
                                    }

                                    // Kind 5 copies the position of slot data[18] while that index
                                    // is non-negative. Otherwise it uses kind 1's patrol fields:
                                    // velocities in data[19] and data[20], timers in data[21] and
                                    // data[22].
                                    case 5:
                                        if (data[18] >= 0) {
                                            actors[slot].x = actors[data[18]].x;
                                            actors[slot].y = actors[data[18]].y;
                                        } else {
                                            if (data[19] != 0) {
                                                actors[slot].x += data[19] * delta;

                                                if (data[21] >= 0) {
                                                    data[21] -= 100;
                                                    if (data[21] <= 0) {
                                                        data[21] = templates[data[1]].data[21];
                                                        data[19] = (short)(-data[19]);
                                                    }
                                                }
                                            }

                                            if (data[20] != 0) {
                                                actors[slot].y += data[20] * delta;

                                                if (data[22] >= 0) {
                                                    data[22] -= 100;
                                                    if (data[22] < 0) {
                                                        data[22] = templates[data[1]].data[22];
                                                        data[20] = (short)(-data[20]);
                                                    }
                                                }
                                            }
                                        }
                                        break;

                                    case 6:
                                        // Kind 6 moves only while the tracked actor is more than
                                        // 80 px (20480 >> 8) from the left and less than state[8]
                                        // - 160 px. The template type held in state[40] is pinned
                                        // at 240 - 5/4 of its width from the camera. Other types
                                        // drift with speed state[22], scaled by the cosine of
                                        // state[23] and by data[17] percent.
                                        if (actors[state[245]].x > 20480 && actors[state[245]].x < (state[8] - 160) << 8) {
                                            if (data[1] == state[40]) {
                                                actors[slot].x = state[10] + ((HUD_WIDTH - (5 * data[2]) / 4) << 8);
                                            } else {
                                                int angle = (state[23] >> 8) / 5;
                                                // Example: state[22] = 2560, a cosine entry of 256
                                                // and data[17] = 50 give a speed of 1280. The step
                                                // is then 1280 * 25 >> 8 = 125 units, about half a
                                                // pixel.
                                                int speed = ((state[22] * cosTable[angle]) >> 8) * data[17] / 100;
                                                actors[slot].x += (speed * delta) >> 8;
                                            }
                                        }
                                        break;

                                    case 7:
                                        // Kind 7 moves horizontally only while its phase is 2.
                                        if (data[7] == 2) {
                                            actors[slot].x += data[19] * delta;
                                        }
                                        break;
                                }

                                // data[11] is a delayed phase change. It counts down by 100, and
                                // once negative it moves the actor to phase data[12]; phases 9 and
                                // 5 get extra arguments. Because data[11] is left negative, the
                                // change happens once unless setState sets it again.
                                if (data[11] >= 0) {
                                    data[11] -= 100;
                                    if (data[11] < 0) {
                                        if (data[12] == 9) {
                                            setState(slot, 9, 1, 2500);
                                        } else if (data[12] == 5) {
                                            setState(slot, 5, 0, 2000);
                                        } else {
                                            setState(slot, data[12], -1, -1);
                                        }
                                    }
                                }

                                int start = data[14];
                                int frameCount = data[13];

                                int screenX = (actors[slot].x - state[10]) >> 8;
                                int screenY = (actors[slot].y - state[11]) >> 8;
                                int halfWidth = data[2] / 2;
                                int halfHeight = data[3] / 2;
                                // onScreen compares the actor's half extents with the 240 by 320
                                // view. An actor 10 px wide at screen x -4 still counts as visible
                                // because -4 + 5 >= 0.
                                boolean onScreen = screenX + halfWidth >= 0 && screenX - halfWidth <= HUD_WIDTH
                                        && screenY + halfHeight >= 0 && screenY - halfHeight <= HUD_HEIGHT;

                                for (int i = 0; i < frameCount; i++) {
                                    int index = start + i;
                                    int imageIndex = frames[index][0];

                                    frames[index][6] = onScreen ? (short)1 : (short)0;
                                    // Rows store world pixel positions, not screen positions;
                                    // screenX and screenY are used only for the visibility flag.
                                    frames[index][1] = (short)(actors[slot].x >> 8);
                                    frames[index][2] = (short)(actors[slot].y >> 8);

                                    // A non-looping animation stops on its last frame
                                    if ((imageIndex & 0x1000) == 0
                                            && ((frames[index][4] + 1) != GameAssets.frameData[imageIndex].length
                                            || GameAssets.frameData[imageIndex][0][4] != 0)) {
                                        frames[index][5] += 100;

                                        // getFrameY returns the current frame's duration, in the
                                        // same units as the +100 step. A duration of 300 holds
                                        // each frame for three ticks.
                                        if (frames[index][5] >= resources.getFrameY(frames[index][0], frames[index][4])) {
                                            frames[index][4]++;
                                            frames[index][5] = 0;

                                            if (frames[index][4] >= GameAssets.frameData[imageIndex].length) {
                                                frames[index][4] = 0;
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {}
                        }

                        // Sorting runs after every actor has moved, so the draw order reflects
                        // this tick's positions.
                        sortRenderItems();
                    }

                    // This cycle of state[71] through 0..3, one step per tick, also runs in every
                    // result screen. It keeps going even while the simulation is frozen.
                    if (state[70] >= 0) {
                        state[72] += 100;
                        if (state[72] >= 100) {
                            state[72] = 0;
                            if (++state[71] >= 4) {
                                state[71] = 0;
                            }
                        }
                    }

                    handleKeys(engine.vars[7], engine.vars[6]);
                    return;
                }

                // One-tick setup for a level. It loads images, positions the tracked actor and the
                // camera, places objects, builds the render list and switches to STATE_PLAYING.
                case STATE_LOAD_IMAGES_1: {
                    resources.reserved(2);
                    System.gc();

                    try {
                        Thread.sleep(100L);
                    } catch (Exception e) {}

                    resources.loadImages(3);

                    // Recolored copies of two sprite images
                    int image = resources.spriteInfo[365][0];
                    // The recoloured copies are given state[103] and state[104] and overwrite the
                    // loaded images array entries in place.
                    resources.images[image] = engine.createSprite(image, state[103]);
                    image = resources.spriteInfo[372][0];
                    resources.images[image] = engine.createSprite(image, state[104]);
                    spawn(31, -1, 0, (state[9] << 8) / 2);

                    int slot = state[245];

                    if (engine.vars[42] % 3 == 0) {
                        // On a group's first level the tracked actor starts on the track. startX
                        // is a third of vars[37] * 15, or 80 px when that product exceeds 240.
                        // Example: vars[37] = 10 gives 150 and startX = 50, while vars[37] = 20
                        // gives 300 and startX = 80.
                        int startX = engine.vars[37] * 15 > HUD_WIDTH ? HUD_WIDTH / 3 : engine.vars[37] * 15 / 3;
                        actors[slot].x = startX << 8;
                        // Subtracting half the height keeps the actor's centre above the track, so
                        // its lower edge rests on the track.
                        actors[slot].y = (getTrackY(startX) << 8) - ((actors[slot].data[3] << 8) / 2);

                        performAction(slot, -1, state[57]);

                        state[34] = 1;
                        state[20] = 0;
                    } else {
                        // Every other level starts the tracked actor at x 0, halfway down
                        // state[9], with data[29] set to -1.
                        actors[slot].x = 0;
                        actors[slot].y = (state[9] << 8) / 2;
                        actors[slot].data[29] = -1;
                    }

                    state[23] = 0;
                    state[22] = actors[state[245]].data[19] << 8;
                    state[10] = 0;
                    // The camera's top is placed 40 px above the tracked actor.
                    state[11] = actors[state[245]].y - (40 << 8);

                    // When the actor is in the last 160 px of state[9], the camera's top becomes
                    // state[9] - 320 instead, so the view ends exactly at state[9].
                    if (actors[slot].y > (state[9] - 160) << 8) {
                        state[11] = (state[9] - HUD_HEIGHT) << 8;
                    }

                    checkTriggers();

                    // minX and maxX bound a pixel window running state[13] behind and state[12]
                    // ahead of the tracked actor. They set the range for getTileHeight when
                    // objects are placed.
                    int minX = (actors[slot].x - state[13]) >> 8;
                    int maxX = (actors[slot].x + state[12]) >> 8;

                    int type = state[41];
                    if (type >= 0) {
                        // state[131 + type] gives how many objects of that type to place. A
                        // negative type in state[41] or state[44] skips that placement.
                        for (int i = 0; i < state[131 + type]; i++) {
                            placeObject(type, engine.getTileHeight(minX, maxX) << 8);
                        }
                    }

                    type = state[44];
                    if (type >= 0) {
                        for (int i = 0; i < state[131 + type]; i++) {
                            placeObject(type, engine.getTileHeight(minX, maxX) << 8);
                        }
                    }

                    type = state[40];
                    if (type >= 0) {
                        // The pinned type is placed at the same x that kind 6 keeps it at, 240 px
                        // minus 5/4 of its width. A width of 32 gives 200 px.
                        placeObject(type, (HUD_WIDTH - (5 * templates[type].data[2]) / 4) << 8);
                    }

                    // Both paths enter STATE_PLAYING. Only a group's first level plays sound 44;
                    // other levels may fire event 0 and set both soft keys.
                    if (engine.vars[42] % 3 == 0) {
                        playSound(44, false);
                        state[0] = STATE_PLAYING;
                    } else {
                        state[0] = STATE_PLAYING;

                        if (engine.vars[18] != 0) {
                            engine.triggerEvent(0);
                        }

                        engine.setSoftKeys(resources.otherText[175], resources.otherText[179]);
                    }

                    // The render list is built only after all spawns and placements, so it
                    // includes every actor created during this setup.
                    buildRenderItems(slot);
                    sortRenderItems();
                    return;
                }

                case STATE_DIALOG: {
                    switch (state[1]) {
                        // INIT runs once at the end of a level. It commits the level's results
                        // into engine.vars, updates bests and unlocks, adds bonuses, saves, and
                        // then falls through to RUN.
                        case STATE_SUB_INIT: {
                            int level = engine.vars[42];
                            int mode = engine.vars[43];
                            // completed captures the mode's rating before anything below raises
                            // it. A rating below 2 on entry is what lets vars[51] be set further
                            // down.
                            boolean completed = engine.vars[118 + mode] < 2;

                            // vars[48] becomes 0 after a group's last level (level % 3 == 2) and
                            // level + 1 otherwise.
                            engine.vars[48] = engine.vars[42] % 3 == 2 ? 0 : level + 1;

                            setState(state[245], 0, -1, -1);
                            sortRenderItems();

                            engine.triggerEvent(-1);

                            engine.vars[44] += state[49];
                            engine.vars[41] += state[18];

                            // A new per-level best is stored in vars[54 + level]. If all three
                            // bests for the mode then match vars[86 + 3 * mode ..], the rating
                            // rises to at least 3.
                            if (engine.vars[54 + level] < state[49]) {
                                engine.vars[54 + level] = state[49];

                                if (engine.vars[86 + 3 * mode] == engine.vars[54 + 3 * mode]
                                        && engine.vars[86 + 3 * mode + 1] == engine.vars[54 + 3 * mode + 1]
                                        && engine.vars[86 + 3 * mode + 2] == engine.vars[54 + 3 * mode + 2]) {
                                    if (engine.vars[118 + mode] < 3) {
                                        engine.vars[118 + mode] = 3;
                                    }
                                }
                            }

                            // On a group's third level, the running total in vars[44] is compared
                            // with the group's three maxima. Matching their sum sets rating 4.
                            // Reaching vars[110 + mode] sets rating at least 2, and it also
                            // unlocks the next mode (rating 1) as long as the mode stays below 8.
                            if (level % 3 == 2) {
                                if (engine.vars[78 + mode] < engine.vars[44]) {
                                    engine.vars[78 + mode] = engine.vars[44];
                                }

                                if (engine.vars[78 + mode] == engine.vars[86 + level] + engine.vars[86 + level - 1]
                                        + engine.vars[86 + level - 2]) {
                                    engine.vars[118 + mode] = 4;
                                } else if (engine.vars[44] >= engine.vars[110 + mode]) {
                                    if (engine.vars[118 + mode] < 2) {
                                        engine.vars[118 + mode] = 2;
                                    }
                                }

                                if (engine.vars[44] >= engine.vars[110 + mode]) {
                                    if (mode + 1 < 8 && engine.vars[118 + mode + 1] == 0) {
                                        engine.vars[118 + mode + 1] = 1;
                                    }

                                    if (completed) {
                                        engine.vars[51] = mode + 1;
                                    }

                                    // The counter stops at Integer.MAX_VALUE instead of wrapping
                                    // to a negative value.
                                    if (engine.vars[130] < Integer.MAX_VALUE) {
                                        engine.vars[130]++;
                                    }

                                    engine.flags[4] = 1;
                                }
                            }

                            // Integer division floors the percentage, so 89.9 counts as 89.
                            // Example: state[49] = 18 out of vars[86 + level] = 20 gives 90 and a
                            // bonus of 180 points.
                            int percent = (state[49] * 100) / engine.vars[86 + level];
                            int bonus = 0;

                            if (percent == 100) {
                                bonus = 250;
                            } else if (percent >= 90) {
                                bonus = 180;
                            } else if (percent >= 80) {
                                bonus = 160;
                            } else if (percent >= 70) {
                                bonus = 140;
                            } else if (percent >= 50) {
                                bonus = 100;
                            }

                            engine.vars[41] += bonus;

                            int total = engine.vars[86 + level] + engine.vars[86 + level - 1]
                                    + engine.vars[86 + level - 2];

                            // The group's overall percentage is kept as a best in vars[133 + mode]
                            // and is only ever raised.
                            percent = (engine.vars[44] * 100) / total;

                            if (engine.vars[133 + mode] < percent) {
                                engine.vars[133 + mode] = percent;
                            }

                            engine.flags[7] = 1;

                            // Each condition adds a fixed bonus from vars[141..150].
                            // STATE_GAME_COMPLETE builds its rows from the same ten tests in the
                            // same order, so the two lists must change together.
                            if (state[94] == 0) {
                                engine.vars[41] += engine.vars[141];
                            }
                            if (state[95] == 0) {
                                engine.vars[41] += engine.vars[142];
                            }
                            if (state[76] == 0) {
                                engine.vars[41] += engine.vars[143];
                            }
                            if (state[91] > 0 && state[79] == state[91]) {
                                engine.vars[41] += engine.vars[144];
                            }
                            if (state[92] > 0 && state[80] == state[92]) {
                                engine.vars[41] += engine.vars[145];
                            }
                            if (state[96] >= 5) {
                                engine.vars[41] += engine.vars[146];
                            }
                            if (state[89] > 0 && state[77] == state[89]) {
                                engine.vars[41] += engine.vars[147];
                            }
                            if (state[89] > 0 && state[77] == 0) {
                                engine.vars[41] += engine.vars[148];
                            }
                            if (state[93] > 0 && state[81] == state[93]) {
                                engine.vars[41] += engine.vars[149];
                            }
                            if (state[97] >= templates[31].data[17]) {
                                engine.vars[41] += engine.vars[150];
                            }

                            // Saving comes after every vars update above, so the stored records
                            // include this level's results.
                            engine.saveRecord("redGMD", (byte[])null);
                            engine.saveRecord("redSTA", (byte[])null);

                            // The camera is repositioned relative to the track height under its
                            // current x, offset by vars[37].
                            state[11] = (getTrackY(state[10] >> 8) - 320 + engine.vars[37]) << 8;
                            state[1] = STATE_SUB_RUN;

                            playSound(45, false);
                        }
                        // fall through

                        case STATE_SUB_RUN:
                            if (state[70] >= 0) {
                                state[72] += 100;

                                if (state[72] >= 100) {
                                    state[72] = 0;

                                    if (++state[71] >= 4) {
                                        state[71] = 0;
                                    }
                                }
                            }
                            break;

                        case STATE_SUB_DONE:
                            // DONE moves to the next level of the group, unless this was the
                            // group's last level or the next index equals vars[35]. Otherwise
                            // vars[46] records pass (1) or fail (2) against the mode's threshold
                            // and screen 13 is shown. vars[46] later selects STATE_LEVEL_INTRO's
                            // event script.
                            if (engine.vars[42] % 3 != 2 && engine.vars[42] + 1 != engine.vars[35]) {
                                engine.vars[42]++;
                                engine.setScreen(1, 4);
                                engine.setSoftKeys(null, null);
                            } else {
                                if (engine.vars[44] >= engine.vars[110 + engine.vars[43]]) {
                                    engine.vars[46] = 1;
                                } else {
                                    engine.vars[46] = 2;
                                }

                                engine.setScreen(1, 13);
                                engine.setSoftKeys(null, null);
                            }
                            break;
                    }

                    handleKeys(engine.vars[7], engine.vars[6]);
                    return;
                }

                case STATE_LEVEL_COMPLETE: {
                    switch (state[1]) {
                        // Builds seven rows: five counted items, the percentage bonus, and a
                        // total. Each count is shown with an "x" prefix next to its points.
                        case STATE_SUB_INIT: {
                            int total = 0;

                            state[99] = 0;
                            state[75] = 0;

                            hudText[state[99]][0] = resources.otherText[61];
                            hudText[state[99]][1] = "x" + state[49];
                            hudText[state[99]][2] = "" + state[82];

                            total += state[82];
                            state[99]++;

                            hudText[state[99]][0] = resources.otherText[62];
                            hudText[state[99]][1] = "x" + state[77];
                            hudText[state[99]][2] = "" + state[83];

                            total += state[83];
                            state[99]++;

                            hudText[state[99]][0] = resources.otherText[63];
                            hudText[state[99]][1] = "x" + state[78];
                            hudText[state[99]][2] = "" + state[84];

                            total += state[84];
                            state[99]++;

                            hudText[state[99]][0] = resources.otherText[64];
                            hudText[state[99]][1] = "x" + state[79];
                            hudText[state[99]][2] = "" + state[85];

                            total += state[85];
                            state[99]++;

                            hudText[state[99]][0] = resources.otherText[65];
                            hudText[state[99]][1] = "x" + state[81];
                            hudText[state[99]][2] = "" + state[87];

                            total += state[87];
                            state[99]++;

                            hudText[state[99]][0] = resources.otherText[66];

                            // The percentage bonus uses the same thresholds as the dialog's INIT,
                            // but here it is only displayed and summed into the row total.
                            int percent = (state[49] * 100) / engine.vars[86 + engine.vars[42]];
                            int bonus = 0;
                            hudText[state[99]][1] = percent + "%";

                            if (percent == 100) {
                                bonus = 250;
                            } else if (percent >= 90) {
                                bonus = 180;
                            } else if (percent >= 80) {
                                bonus = 160;
                            } else if (percent >= 70) {
                                bonus = 140;
                            } else if (percent >= 50) {
                                bonus = 100;
                            }

                            hudText[state[99]][2] = "" + bonus;

                            total += bonus;
                            state[99]++;

                            hudText[state[99]][0] = resources.otherText[67];
                            hudText[state[99]][1] = "";
                            hudText[state[99]][2] = "" + total;

                            state[99]++;
                            // state[100] starts at the full row count and is reduced below if the
                            // panel would be too tall.
                            state[100] = state[99];

                            int maxNameWidth = 0;
                            int maxValueWidth = 0;

                            for (int i = 0; i < state[99]; i++) {
                                int width = resources.stringWidth2(0, hudText[i][0]);
                                if (width > maxNameWidth) {
                                    maxNameWidth = width;
                                }
                            }

                            state[124] = maxNameWidth;
                            // The panel width is 42 px of padding plus the widest label, plus room
                            // for a "100%" column and a "3333" points column.
                            state[62] = 14 + 28 + maxNameWidth + resources.stringWidth2(0, "100%") + resources.stringWidth2(1, "3333");
                            // The height is 24 px of padding plus the title font height, plus each
                            // row's font height and 4 px. With a 20 px title and 12 px rows, seven
                            // rows need 24 + 20 + 7 * 16 = 156 px.
                            state[63] = 12 + 12 + resources.getFontHeight(2) + state[99] * (4 + resources.getFontHeight(1));

                            // Rows are dropped from the visible count until the panel fits in
                            // HUD_HEIGHT - 107 = 213 px, but at least one row always remains.
                            while (state[63] > HUD_HEIGHT - 107 && state[100] != 1) {
                                state[100]--;
                                state[63] -= 4 + resources.getFontHeight(1);
                            }

                            state[60] = (HUD_WIDTH - state[62]) / 2;
                            state[61] = (HUD_HEIGHT - state[63]) / 2;
                            engine.setSoftKeys(null, resources.otherText[177]);
                            state[1] = STATE_SUB_RUN;
                        }
                        // fall through

                        case STATE_SUB_RUN:
                            if (state[70] >= 0) {
                                state[72] += 100;

                                if (state[72] >= 100) {
                                    state[72] = 0;

                                    if (++state[71] >= 4) {
                                        state[71] = 0;
                                    }
                                }
                            }
                            break;

                        case STATE_SUB_DONE:
                            // This goes to STATE_DIALOG directly in its RUN substate, so the
                            // dialog's INIT bookkeeping is not run by this transition.
                            state[0] = STATE_DIALOG;
                            state[1] = STATE_SUB_RUN;
                            playSound(45, true);
                            break;
                    }

                    handleKeys(engine.vars[7], engine.vars[6]);
                    return;
                }

                case STATE_GAME_COMPLETE: {
                    switch (state[1]) {
                        // Lists only the bonuses actually earned, using the same ten tests as the
                        // dialog's INIT, and appends a total row.
                        case STATE_SUB_INIT: {
                            int total = 0;

                            state[99] = 0;
                            state[75] = 0;

                            hudCount = 0;

                            // col is the x of the value column: 240 - 9 - 32 px minus the width of
                            // "3333".
                            int col = HUD_WIDTH - 9 - (32 + resources.stringWidth2(1, "3333"));

                            if (state[94] == 0) {
                                total += engine.vars[141];

                                appendText(resources.otherText[68], 0, col, engine.vars[141]);
                            }
                            if (state[95] == 0) {
                                total += engine.vars[142];

                                appendText(resources.otherText[69], 0, col, engine.vars[142]);
                            }
                            if (state[76] == 0) {
                                total += engine.vars[143];

                                appendText(resources.otherText[70], 0, col, engine.vars[143]);
                            }
                            if (state[91] > 0 && state[79] == state[91]) {
                                total += engine.vars[144];

                                appendText(resources.otherText[71], 0, col, engine.vars[144]);
                            }
                            if (state[92] > 0 && state[80] == state[92]) {
                                total += engine.vars[145];

                                appendText(resources.otherText[72], 0, col, engine.vars[145]);
                            }
                            if (state[96] >= 5) {
                                total += engine.vars[146];

                                appendText(resources.otherText[73], 0, col, engine.vars[146]);
                            }
                            if (state[89] > 0 && state[77] == state[89]) {
                                total += engine.vars[147];

                                appendText(resources.otherText[74], 0, col, engine.vars[147]);
                            }
                            if (state[89] > 0 && state[77] == 0) {
                                total += engine.vars[148];

                                appendText(resources.otherText[75], 0, col, engine.vars[148]);
                            }
                            if (state[93] > 0 && state[81] == state[93]) {
                                total += engine.vars[149];

                                appendText(resources.otherText[76], 0, col, engine.vars[149]);
                            }
                            if (state[97] >= templates[31].data[17]) {
                                total += engine.vars[150];

                                appendText(resources.otherText[77], 0, col, engine.vars[150]);
                            }

                            // If no bonus row was added, state[99] is still 0 and a single
                            // placeholder row showing 0 is used.
                            if (state[99] == 0) {
                                hudText[0][0] = resources.otherText[78];
                                hudText[0][1] = "0";
                                state[99]++;
                            }

                            hudText[state[99]][0] = resources.otherText[67];
                            hudText[state[99]][1] = "" + total;

                            state[99]++;
                            state[100] = state[99];

                            // The starting width covers the title string plus two digits. The
                            // widest label then widens it, and it never drops below 120 px.
                            int maxWidth = resources.stringWidth2(2, resources.otherText[37])
                                    + resources.stringWidth2(2, "33");

                            for (int i = 0; i < state[99]; i++) {
                                int width = resources.stringWidth2(0, hudText[i][0]);
                                if (width > maxWidth) {
                                    maxWidth = width;
                                }
                            }

                            if (maxWidth < 120) {
                                maxWidth = 120;
                            }

                            state[62] = 16 + maxWidth + 16 + resources.stringWidth2(1, "3333");
                            state[63] = 14 + 15 + resources.getFontHeight(2) + state[99] * (4 + resources.getFontHeight(1));

                            // The panel is capped at 231 px so that it never exceeds the view
                            // width minus 9 px.
                            if (state[62] > HUD_WIDTH - 9) {
                                state[62] = HUD_WIDTH - 9;
                            }

                            while (state[63] > HUD_HEIGHT - 107 && state[100] != 1) {
                                state[100]--;
                                state[63] -= 4 + resources.getFontHeight(1);
                            }

                            state[60] = (HUD_WIDTH - state[62]) / 2;
                            state[61] = (HUD_HEIGHT - state[63]) / 2;
                            state[1] = STATE_SUB_RUN;
                            engine.setSoftKeys(null, resources.otherText[177]);
                        }
                        // fall through

                        case STATE_SUB_RUN:
                            if (state[70] >= 0) {
                                state[72] += 100;
                                if (state[72] >= 100) {
                                    state[72] = 0;
                                    if (++state[71] >= 4) {
                                        state[71] = 0;
                                    }
                                }
                            }
                            break;

                        case STATE_SUB_DONE:
                            // This mirrors STATE_LEVEL_COMPLETE: it returns to the dialog's RUN
                            // substate and plays sound 45.
                            state[0] = STATE_DIALOG;
                            state[1] = STATE_SUB_RUN;
                            playSound(45, true);
                            break;
                    }

                    handleKeys(engine.vars[7], engine.vars[6]);
                    return;
                }

                default:
                    return;
            }

            int n = actors.length;

            // Nothing below runs while vars[21] is non-zero, the same flag that blocks event 0 in
            // the playing state.
            if (engine.vars[21] != 0)
                return;

            // STATE_LOADING loads and then runs event script 0. When runEvents returns 1, level
            // setup follows in STATE_LOAD_IMAGES_1 and event -1 is fired.
            if (state[0] == STATE_LOADING) {
                if (layers == null) {
                    loadEvents(0);
                    engine.setSoftKeys(resources.otherText[183], (String)null);
                } else if (runEvents(0) == 1) {
                    state[0] = STATE_LOAD_IMAGES_1;
                    reset2();
                    engine.triggerEvent(-1);
                }
            } else if (state[0] == STATE_LEVEL_INTRO) {
                // The intro runs script vars[46]. When it completes, the mode advances if its
                // threshold was met and it is below 7. The group counters vars[48] and vars[44]
                // are then cleared, the game is saved and screen 18 is shown.
                if (layers == null) {
                    loadEvents(engine.vars[46]);
                    engine.setSoftKeys(resources.otherText[183], (String)null);
                } else if (runEvents(engine.vars[46]) == 1) {
                    if ((engine.vars[44] >= engine.vars[110 + engine.vars[43]])
                            && engine.vars[43] < 7) {
                        engine.vars[43]++;
                    }

                    engine.vars[48] = 0;
                    engine.vars[44] = 0;

                    engine.saveRecord("redGMD", (byte[])null);
                    engine.setSoftKeys((String)null, (String)null);
                    engine.setScreen(0, 18);

                    reset2();
                    engine.triggerEvent(-1);
                }

                // Runs on every intro tick, including the one that finished the script. It applies
                // to the actor in slot state[271] while that actor's phase is 1.
                if (actors[state[271]].data[7] == 1) {
                    int slot = state[271];
                    short[] data = actors[slot].data;
                    int speed = state[49] + engine.vars[44];

                    int posY = actors[slot].y >> 8;
                    int dy = 4096 * engine.vars[37] >> 8;
                    // time is the wait between steps: 2800 / speed, or 2800 when speed is 0.
                    // Example: speed 10 gives 280, so state[127] gains 256 on about every third
                    // tick, with the leftover kept in state[126].
                    int time = speed == 0 ? 2800 : 2800 / speed;

                    if (time <= 100) {
                        // This reduces to speed * 256 / 28, so speed 56 gives 512. Values from
                        // -256 to 255 become 256 and more negative values are negated, so every
                        // step is at least 256.
                        int delta = (speed << 8) * 25600 / 716800;

                        if (delta < -256) {
                            delta = -delta;
                        } else if (delta >= -256 && delta < 256) {
                            delta = 256;
                        }

                        state[127] += delta;
                    } else {
                        state[126] += 100;

                        if (state[126] >= time) {
                            state[127] += 256;
                            state[126] -= time;
                        }
                    }

                    // state[127] is capped at speed << 8, its fixed-point target.
                    if (state[127] > speed << 8) {
                        state[127] = speed << 8;
                    }

                    // dy is 16 * vars[37] pixels, since 4096 >> 8 = 16. state[125] becomes 1 once
                    // state[127] reaches speed (not speed << 8), checked only while data[18] is 0
                    // and the actor is above dy.
                    if (data[18] == 0 && posY < dy) {
                        if (state[127] >= speed) {
                            state[125] = 1;
                        } else {
                            state[125] = 0;
                        }
                    }
                }
            } else {
                // Every other state reaching here loads or runs script 3 + vars[45]. The soft-key
                // label depends on whether vars[47] is negative.
                if (layers == null) {
                    loadEvents(3 + engine.vars[45]);

                    if (engine.vars[47] >= 0) {
                        engine.setSoftKeys(resources.otherText[182], (String)null);
                    } else {
                        engine.setSoftKeys(resources.otherText[186], (String)null);
                    }
                } else {
                    runEvents(3 + engine.vars[45]);
                }
            }

            for (int slot = 0; slot < n; slot++) {
                // Only active actors of kind 9 with template index 51 or above are animated here,
                // because the playing loop does not run in these states.
                if ((actors[slot].data[1] < 51) || (actors[slot].data[0] != 9)
                        || (actors[slot].data[7] == 0))
                    continue;

                short[] data = actors[slot].data;

                // Template 60 steps along curve data[19] using point index data[22], with data[20]
                // and data[21] as the pixel origin. Each point's flag is passed to performAction.
                // At the curve's end, data[19] becomes -1 and the index returns to 0.
                if ((data[1] == 60)) {
                    if (data[19] >= 0) {
                        data[22]++;
                        if (data[22] >= resources.getCurvePointCount(data[19])) {
                            data[19] = -1;
                            data[22] = 0;
                        } else {
                            actors[slot].x = (data[20] << 8)
                                    + resources.getCurveX(data[19], data[22]);
                            actors[slot].y = (data[21] << 8)
                                    + resources.getCurveY(data[19], data[22]);
                            performAction(slot, -1, resources.getCurveFlag(data[19], data[22]));
                        }

                        updateCar(slot, data, 0);
                    }

                    int start = data[14];
                    int n2 = data[13];

                    for (int i = 0; i < n2; i++) {
                        int index = start + i;

                        // These actors take each row's image from data[23 + i], so the image can
                        // change every tick. data[15] is copied into column 3.
                        frames[index][0] = data[23 + i];

                        int imageIndex = frames[index][0];

                        frames[index][6] = 1;
                        frames[index][1] = (short)(actors[slot].x >> 8);
                        frames[index][2] = (short)(actors[slot].y >> 8);
                        frames[index][3] = data[15];

                        if ((imageIndex & 0x1000) == 0) {
                            if ((frames[index][4] + 1) < GameAssets.frameData[imageIndex].length
                                    || GameAssets.frameData[imageIndex][0][4] != 0) {
                                frames[index][5] += 100;
                                if (frames[index][5] >= resources.getFrameY(frames[index][0],
                                        frames[index][4])) {
                                    frames[index][4]++;
                                    frames[index][5] = 0;
                                    if (frames[index][4] >= GameAssets.frameData[imageIndex].length) {
                                        frames[index][4] = 0;
                                    }
                                }
                            }
                        }
                    }

                    // Both 4277 and 4312 include bit 0x1000 (4096), so this range always denotes
                    // static images. While the first image is in the range, the render list is
                    // rebuilt for this slot every tick.
                    if (data[23] >= 4277 && data[23] <= 4312) {
                        buildRenderItems(slot);
                    }
                } else {
                    int start = data[14];
                    int n2 = data[13];

                    // Template 80 copies the position of slot state[274] before its frames are
                    // updated.
                    if (data[1] == 80) {
                        actors[slot].x = actors[state[274]].x;
                        actors[slot].y = actors[state[274]].y;
                    }

                    for (int i = 0; i < n2; i++) {
                        int index = start + i;

                        frames[index][0] = data[23 + i];

                        int imageIndex = frames[index][0];

                        frames[index][6] = 1;
                        frames[index][1] = (short)(actors[slot].x >> 8);
                        frames[index][2] = (short)(actors[slot].y >> 8);
                        frames[index][3] = data[15];

                        if ((imageIndex & 0x1000) == 0) {
                            if ((frames[index][4] + 1) < GameAssets.frameData[imageIndex].length
                                    || GameAssets.frameData[imageIndex][0][4] != 0) {
                                frames[index][5] += 100;
                                if (frames[index][5] >= resources.getFrameY(frames[index][0],
                                        frames[index][4])) {
                                    frames[index][4]++;
                                    frames[index][5] = 0;
                                    if (frames[index][4] >= GameAssets.frameData[imageIndex].length) {
                                        frames[index][4] = 0;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The list is sorted again after these animation updates, before input is handled.
            sortRenderItems();

            handleKeys(engine.vars[7], engine.vars[6]);
        } catch (Exception e) {}
    }

}
