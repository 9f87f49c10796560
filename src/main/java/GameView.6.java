/**
 * Handles key input for a game screen by updating one shared int array of screen state, a set of
 * actors and entry rows, and the engine's vars. processSequence runs first on every call of
 * handleKeys; it matches the key code against seven stored sequences and, when one is completed,
 * marks groups of entry rows as cleared, adds to tally counters and changes the state of matching
 * actors. handleKeys then returns if state[4] is non-zero. Otherwise it toggles engine flags for
 * the bits 0x40000 and 0x80000, moves the menu cursor or cycles an option, and finally runs a
 * per-screen handler chosen by state[7]. Most changes to vars[17..20] or state[49] are followed by
 * engine.saveRecord so they are written out at once.
 */
public class GameView implements Screen {

    private GameEngine engine;

    private ResourceLoader resources;

    private Menu menu;

    private TextItem dialog;

    /**
     * Shared screen state read and written by index throughout; for example [0] and [7] choose the
     * input handler, [245] is the index of the actor that input steers, and [76], [77], [79],
     * [80], [81] tally what processSequence clears.
     */
    public int[] state = new int[380];

    private int[][][] layers;

    private int[] counters2;

    private Actor[] actors;
    /**
     * Entry rows: column 0 holds the type that processSequence matches, and column 3 is set to -1
     * to mark a row as cleared.
     */
    private short[][] entries;

    /**
     * Set to true by processSequence whenever a key matches the next step of any sequence; nothing
     * shown resets it.
     */
    public static boolean ready = false;

    /**
     * Current position within each row of keySequences, one slot per sequence; it must have at
     * least seven slots because processSequence always walks seven.
     */
    private int[] counters;
    /**
     * Seven key sequences; a row's length is the number of matching keys in a row needed to
     * complete it.
     */
    private final int[][] keySequences;

    // Advances every key sequence; a completed one clears its group of items and actors.
    public void processSequence(int key) {
        // A zero key code means no key, so it leaves every sequence's position unchanged instead
        // of resetting it.
        if (key == 0) {
            return;
        }

        // All seven sequences are checked against the same key, so one key can advance several
        // sequences at once.
        for (int seq = 0; seq < 7; ++seq) {
            // A match advances the position; any other key resets it to 0 in the else branch, so
            // the steps have to come one after another with no other key code in between.
            if (keySequences[seq][this.counters[seq]] == key) {
                GameView.ready = true;
                ++this.counters[seq];
                // Example: for a row of length 4, the fourth matching key brings the counter to 4;
                // it is reset to 0 here and that sequence's effect runs once.
                if (this.counters[seq] == keySequences[seq].length) {
                    this.counters[seq] = 0;
                    switch (seq) {
                        case 0:
                            // Types 0 to 2 are cleared by this case; the test of column 3 against
                            // -1 keeps a row that is already cleared from being counted a second
                            // time.
                            for (int i = 0; i < this.entries.length; ++i) {
                                switch (this.entries[i][0]) {
                                    case 0:
                                    case 1:
                                    case 2: {
                                        if (this.entries[i][3] == -1) {
                                            break;
                                        }
                                        // Each newly cleared row adds one to both state[76] and
                                        // state[49].
                                        this.state[76] = this.state[76] + 1;
                                        this.state[49]++;
                                        this.entries[i][3] = -1;
                                        break;
                                    }
                                }
                            }

                            // Actors are scanned from the last index to the first, and each one
                            // whose type in attributes[1] matches gets setActorState with its own
                            // attributes[18] as the last argument.
                            for (int i = this.actors.length - 1; i >= 0; --i) {
                                switch (this.actors[i].attributes[1]) {
                                    case 0:
                                    case 1:
                                    case 2: {
                                        this.setActorState(i, 3, 0, this.actors[i].attributes[18]);
                                        break;
                                    }
                                }
                            }
                            break;

                        case 1:
                            // Actor x is stored shifted left by 8; for example, state[8] = 400
                            // gives (400 - 160) << 8 = 61440.
                            this.actors[this.state[245]].x = (this.state[8] - 160) << 8;
                            break;

                        case 2:
                            // Types 3 and 4 add to state[77] for each matching row.
                            for (int i = 0; i < this.entries.length; ++i) {
                                switch (this.entries[i][0]) {
                                    case 3:
                                    case 4: {
                                        this.state[77]++;
                                        this.entries[i][3] = -1;
                                        break;
                                    }
                                }
                            }

                            for (int i = this.actors.length - 1; i >= 0; --i) {
                                switch (this.actors[i].attributes[1]) {
                                    case 3:
                                    case 4: {
                                        this.setActorState(i, 3, 0, this.actors[i].attributes[18]);
                                        break;
                                    }
                                }
                            }
                            break;

                        case 3:
                            // Type 5 rows add to state[80].
                            for (int i = 0; i < this.entries.length; ++i) {
                                switch (this.entries[i][0]) {
                                    case 5: {
                                        this.state[80]++;
                                        this.entries[i][3] = -1;
                                        break;
                                    }
                                }
                            }

                            for (int i = this.actors.length - 1; i >= 0; --i) {
                                switch (this.actors[i].attributes[1]) {
                                    case 5: {
                                        this.setActorState(i, 3, 0, this.actors[i].attributes[18]);
                                        break;
                                    }
                                }
                            }
                            break;

                        case 4:
                            // Types 6 to 9 add to state[79], and their actors get setActorState
                            // with 2 and 5 instead of 3 and 0.
                            for (int i = 0; i < this.entries.length; ++i) {
                                switch (this.entries[i][0]) {
                                    case 6:
                                    case 7:
                                    case 8:
                                    case 9: {
                                        this.state[79]++;
                                        this.entries[i][3] = -1;
                                        break;
                                    }
                                }
                            }

                            for (int i = this.actors.length - 1; i >= 0; --i) {
                                switch (this.actors[i].attributes[1]) {
                                    case 6:
                                    case 7:
                                    case 8:
                                    case 9: {
                                        this.setActorState(i, 2, 5, this.actors[i].attributes[18]);
                                        break;
                                    }
                                }
                            }
                            break;

                        case 5:
                            for (int i = 0; i < this.entries.length; ++i) {
                                // Only type 25 is handled here; each matching row adds to
                                // state[81].
                                if (this.entries[i][0] != 25) {
                                    continue;
                                }
                                this.state[81]++;
                                this.entries[i][3] = -1;
                            }

                            for (int i = this.actors.length - 1; i >= 0; --i) {
                                if (this.actors[i].attributes[1] != 25) {
                                    continue;
                                }
                                this.setActorState(i, 3, 0, this.actors[i].attributes[18]);
                            }
                            break;

                        case 6:
                            // Combines cases 3, 4 and 5: each type keeps the same counter and the
                            // same actor arguments it has in its own case.
                            for (int i = 0; i < this.entries.length; ++i) {
                                switch (this.entries[i][0]) {
                                    case 5: {
                                        this.state[80]++;
                                        this.entries[i][3] = -1;
                                        break;
                                    }
                                    case 6:
                                    case 7:
                                    case 8:
                                    case 9: {
                                        this.state[79]++;
                                        this.entries[i][3] = -1;
                                        break;
                                    }
                                    case 25: {
                                        this.state[81]++;
                                        this.entries[i][3] = -1;
                                        break;
                                    }
                                }
                            }

                            for (int i = this.actors.length - 1; i >= 0; --i) {
                                switch (this.actors[i].attributes[1]) {
                                    case 5:
                                    case 25: {
                                        this.setActorState(i, 3, 0, this.actors[i].attributes[18]);
                                        break;
                                    }
                                    case 6:
                                    case 7:
                                    case 8:
                                    case 9: {
                                        this.setActorState(i, 2, 5, this.actors[i].attributes[18]);
                                        break;
                                    }
                                }
                            }
                            break;
                    }
                }
            } else {
                // Any non-matching non-zero key puts this sequence back to its first step.
                this.counters[seq] = 0;
            }
        }
    }

    /**
     * Called with the current key bits and the previous call's key bits; the previous bits are
     * used only for held-key repeat of the cursor and for the held action key in state[0] == 15.
     */
    public synchronized void handleKeys(int keys, int prevKeys) {
        // Sequence tracking runs before the state[4] check, so key sequences are still recorded
        // while the rest of the input is ignored.
        processSequence(keys);

        try {
            // While state[4] is non-zero, no other input is handled, including the two toggle
            // bits.
            if (this.state[4] != 0) {
                return;
            }

            // Bit 0x40000 toggles the pair vars[17]/vars[18]: if both are off it turns vars[18]
            // on, otherwise it records which flag was on in vars[20] and turns both off.
            if ((keys & 0x40000) != 0) {
                // Both paths end with vars[17] = 0 and vars[18] = 1; for example, with vars[20] =
                // 17, vars[17] is set to 1 and then set back to 0 at once.
                if (this.engine.vars[17] == 0 && this.engine.vars[18] == 0) {
                    if (this.engine.vars[20] == 0) {
                        this.engine.vars[17] = 0;
                        this.engine.vars[18] = 1;
                    } else {
                        this.engine.vars[this.engine.vars[20]] = 1;
                        this.engine.vars[17] = 0;
                        this.engine.vars[18] = 1;
                    }

                    // The sound played after switching on depends on state[0]: 15 with no menu
                    // open (state[7] == -1) gives sound 0, 12 gives sound 1, and 13 gives sound 2.
                    if (this.state[0] == 15 && this.state[7] == -1 && this.engine.vars[18] != 0) {
                        this.engine.playSound(0);
                    } else if (this.state[0] == 12) {
                        this.engine.playSound(1);
                    } else if (this.state[0] == 13) {
                        this.engine.playSound(2);
                    }

                    // When screen 31 is shown, option 0 is kept in step with the flags: value 0
                    // while vars[18] is on, value 1 while both are off.
                    if (this.state[7] == 31) {
                        int i = 0;
                        if (this.engine.vars[18] != 0) {
                            this.menu.setOptionValue(0, i);
                        }
                        i++;
                        if (this.engine.vars[18] == 0 && this.engine.vars[17] == 0) {
                            this.menu.setOptionValue(0, i);
                        }
                    }

                    // The new flag values are saved at once, and the method returns so that no
                    // menu or screen handling runs for the same key bits.
                    this.engine.saveRecord("redGMD", null);
                    return;
                } else {
                    // remember which flag was on before switching both off
                    this.engine.vars[20] = (this.engine.vars[18] != 0)
                            ? 18
                            : (this.engine.vars[17] != 0)
                                    ? 17
                                    : 0;

                    // Sound -1 is played when both flags are switched off.
                    this.engine.playSound(-1);

                    this.engine.vars[17] = 0;
                    this.engine.vars[18] = 0;

                    // Option 0 of screen 31 shows value 1 once both flags are off, matching the
                    // value that the option handlers below read as off.
                    if (this.state[7] == 31) {
                        int i = 0;
                        i++;
                        this.menu.setOptionValue(0, i);
                    }

                    this.engine.saveRecord("redGMD", null);
                    return;
                }

            } else if ((keys & 0x80000) != 0) {
                // Bit 0x80000 flips vars[19] between 0 and 1 and always calls vibrate(500),
                // whatever the new value.
                this.engine.vars[19] = (this.engine.vars[19] == 0)
                        ? 1
                        : 0;
                this.engine.vibrate(500);
                if (this.state[7] == 31) {
                    // On screen 31 the last menu option mirrors vars[19].
                    this.menu.setOptionValue(this.menu.getOptionCount() - 1, this.engine.vars[19]);
                }
                this.engine.saveRecord("redGMD", null);
                return;
            }

            // Menu movement and option cycling run before the screen handler below, so keys 4 and
            // 8 first cycle the option and then are handled again by the switch on state[7].
            if (this.menu != null) {
                // held keys repeat the cursor movement while the menu allows it
                if (keys == 2 || (prevKeys == 2 && this.menu.allowsKeyRepeat() && this.state[5]++ >= 0)) {
                    // Because of the post-increment, a negative state[5] counts up by one each
                    // call while the key is held, and repeat starts only when it reaches 0; once
                    // repeat runs, state[5] is 0 again, so the cursor then moves on every call.
                    this.state[5] = 0;
                    this.menu.moveSelection(1);
                } else if (keys == 1 || (prevKeys == 1 && this.menu.allowsKeyRepeat() && this.state[5]++ >= 0)) {
                    this.state[5] = 0;
                    this.menu.moveSelection(-1);
                } else if (keys == 4) {
                    // Key code 4 cycles the selected option by -1; on screen 31 the new values are
                    // then copied into the engine flags.
                    this.menu.cycleOptionValue(-1);

                    if (this.state[7] == 31) {
                        // The selection is compared with 0 and then 1 by post-incrementing j: row
                        // 0 is the vars[17]/vars[18] option and row 1 is vars[19].
                        int i = this.menu.getSelection();
                        int j = 0;
                        if (i == j++) {
                            int k = this.menu.getOptionValue(0);
                            int l = 0;

                            // Option value 0 means vars[18] on, and any other value means both
                            // flags off, so vars[17] is never set to 1 here.
                            if (k == l++) {
                                this.engine.vars[17] = 0;
                                this.engine.vars[18] = 1;
                            } else {
                                this.engine.vars[17] = 0;
                                this.engine.vars[18] = 0;
                            }

                            // vars[20] is updated only when a flag is on, so after switching off
                            // it keeps its last value.
                            if (this.engine.vars[18] != 0) {
                                this.engine.vars[20] = 18;
                            } else if (this.engine.vars[17] != 0) {
                                this.engine.vars[20] = 17;
                            }
                        } else if (i == j++) {
                            // Row 1 flips vars[19] directly, and the menu value is not read.
                            this.engine.vars[19] ^= 1;
                            this.engine.vibrate(500);
                        }
                        // The record is saved on screen 31 even when the selection is neither row
                        // 0 nor row 1.
                        this.engine.saveRecord("redGMD", null);
                    }

                } else if (keys == 8) {
                    // Same as the key 4 branch but cycles the option by +1; the copying into the
                    // flags is the same.
                    this.menu.cycleOptionValue(1);

                    if (this.state[7] == 31) {
                        int i = this.menu.getSelection();
                        int j = 0;
                        if (i == j++) {
                            int k = this.menu.getOptionValue(0);
                            int l = 0;

                            if (k == l++) {
                                this.engine.vars[17] = 0;
                                this.engine.vars[18] = 1;
                            } else {
                                this.engine.vars[17] = 0;
                                this.engine.vars[18] = 0;
                            }

                            if (this.engine.vars[18] != 0) {
                                this.engine.vars[20] = 18;
                            } else if (this.engine.vars[17] != 0) {
                                this.engine.vars[20] = 17;
                            }
                        } else if (i == j++) {
                            this.engine.vars[19] ^= 1;
                            this.engine.vibrate(500);
                        }
                        this.engine.saveRecord("redGMD", null);
                    }
                }
            }

            // Per-screen input: -1 dispatches on state[0], and any other value is a menu screen
            // whose handler moves between screens through setState.
            switch (this.state[7]) {
                case -1: {
                    if (this.state[0] == 12) {
                        // 0x30 is the union of bits 16 and 32, so either one confirms.
                        if (this.state[7] == -1 && (keys & 0x30) != 0) {
                            this.state[0] = 16;
                            this.engine.playSound(-1);
                            this.engine.setMessage(null, null);
                            // Confirming from state 12 moves to state 16 and clears the engine
                            // message.
                            reset2();
                        }
                    } else if (this.state[0] == 13) {
                        if ((keys & 0x30) != 0) {
                            this.engine.setMessage(null, null);
                            reset2();

                            // vars[43] goes up by one only while it is below 7, so it never goes
                            // past 7; for example, with vars[43] = 2, vars[44] is compared with
                            // vars[112].
                            if (this.engine.vars[44] >= this.engine.vars[110 + this.engine.vars[43]]
                                    && this.engine.vars[43] < 7) {
                                this.engine.vars[43]++;
                            }
                            // vars[48] and vars[44] are cleared on every confirm, even when
                            // vars[43] does not go up, and then saved.
                            this.engine.vars[48] = 0;
                            this.engine.vars[44] = 0;

                            this.engine.saveRecord("redGMD", null);
                            this.engine.playSound(-1);
                            this.engine.setMessage(null, null);
                            this.engine.loadStage(0, 18);
                        }
                    } else if (this.state[0] == 14) {
                        if ((keys & 0x30) != 0) {
                            // Confirming in state 14 picks one outcome: stage 9 if vars[47] >= 0,
                            // otherwise a bump of vars[45] when it equals twice vars[42] (for
                            // example 6 when vars[42] = 3), otherwise state 12 when vars[42] is a
                            // multiple of 3, otherwise state 16.
                            if (this.engine.vars[47] >= 0) {
                                this.engine.loadStage(0, 9);
                            } else if (this.engine.vars[45] == this.engine.vars[42] * 2) {
                                this.engine.vars[45]++;
                            } else if (this.engine.vars[42] % 3 == 0) {
                                this.state[0] = 12;
                                // Before loading image set 2, the resources are given reserved(3),
                                // then a garbage collection and a 100 ms pause, and only after
                                // that is the screen state reset.
                                this.resources.reserved(3);
                                System.gc();
                                try {
                                    Thread.sleep(100);
                                } catch (Exception e) {
                                };
                                this.resources.loadImages(2);
                                this.setState(-1, false);
                            } else {
                                this.state[0] = 16;
                            }
                            this.engine.setMessage(null, null);
                            reset2();
                        }

                    } else if (this.state[0] == 15) {
                        // In state 15, bit 32 opens screen 35 and bit 64 opens screen 40; only
                        // when neither is set are bits 16 and 8192, current or held from the
                        // previous call, used as the action input.
                        if ((keys & 32) != 0) {
                            setState(35, false);
                        } else if ((keys & 64) != 0) {
                            setState(40, false);
                        } else if ((keys & 16) != 0 || (prevKeys & 16) != 0 || (keys & 8192) != 0
                                || (prevKeys & 8192) != 0) {
                            // state[20] is set to 1 on the first new press and is never cleared
                            // here.
                            if (this.state[20] == 0 && (((keys & 16) != 0) || (keys & 8192) != 0)) {
                                this.state[20] = 1;
                            }

                            if ((keys & 16) != 0 || (keys & 8192) != 0) {
                                // The first press only sets state[36] to 400 at the next check;
                                // later presses, while state[36] > 0, either clear a running
                                // state[28] or start a new one.
                                if (this.state[36] > 0) {
                                    // Starting needs state[29] clear, state[23] >> 8 between 0 and
                                    // 60, and the steered actor's attributes[7] equal to 1;
                                    // state[28] then gets that actor's attributes[28] shifted left
                                    // by 8.
                                    if (this.state[29] != 0 && this.state[28] > 0) {
                                        this.state[28] = 0;
                                    } else if (this.state[29] == 0 && this.state[23] >> 8 >= 0
                                            && (this.state[23] >> 8) <= 60
                                            && this.actors[this.state[245]].attributes[7] == 1) {
                                        this.state[29] = 1;
                                        this.state[96]++;
                                        this.state[28] = this.actors[this.state[245]].attributes[28] << 8;
                                        this.engine.playSound(17);
                                    }
                                }

                                // state[36] is set to 400 only when it is zero or negative, so an
                                // active count is never restarted.
                                if (this.state[36] <= 0) {
                                    this.state[36] = 400;
                                }
                            }

                            // The steered actor's health is checked only while the action input is
                            // present; health of zero or less sets state[33] to 1.
                            if (this.actors[this.state[245]].health <= 0) {
                                this.state[33] = 1;
                            }

                            // While the input is held, state[21] is 1, state[24] is set to 256 if
                            // it was 0, and state[26] is cleared; the else branch does the
                            // reverse.
                            this.state[21] = 1;
                            if (this.state[24] == 0) {
                                this.state[24] = 256;
                            }
                            this.state[26] = 0;
                        } else {
                            this.state[21] = 0;
                            if (this.state[26] == 0) {
                                this.state[26] = 256;
                            }

                            // On release, state[24] is cleared only if state[29] is not set.
                            if (this.state[29] == 0) {
                                this.state[24] = 0;
                            }
                        }

                    } else if (this.state[0] == 23) {
                        if (this.state[1] != 0) {
                            if ((keys & 1) != 0) {
                                // Screens 23 and 24 share this list scrolling: state[75] stays
                                // between 0 and state[99] - state[100]; for example, with 10 items
                                // and 4 shown it stops at 6.
                                if (this.state[75] > 0) {
                                    this.state[75]--;
                                }
                            } else if ((keys & 2) != 0) {
                                if (this.state[75] + this.state[100] < this.state[99]) {
                                    this.state[75]++;
                                }
                            } else if ((keys & 64) != 0) {
                                // Bit 64 sets state[1] to 2.
                                this.state[1] = 2;
                            }
                        }

                    } else if (this.state[0] == 24) {
                        // Same scrolling as state 23.
                        if (this.state[1] != 0) {
                            if ((keys & 1) != 0) {
                                if (this.state[75] > 0) {
                                    this.state[75]--;
                                }
                            } else if ((keys & 2) != 0) {
                                if (this.state[75] + this.state[100] < this.state[99]) {
                                    this.state[75]++;
                                }
                            } else if ((keys & 64) != 0) {
                                this.state[1] = 2;
                            }
                        }

                    }

                    break;

                }
                case 31: {
                    // On screen 31, confirming cycles the selected option by +1 and then applies
                    // it the same way as keys 4 and 8 above.
                    if ((keys & 32) != 0 || (keys & 16) != 0) {
                        this.menu.cycleOptionValue(1);
                        int i = this.menu.getSelection();
                        int j = 0;
                        if (i == j++) {
                            int k = this.menu.getOptionValue(0);
                            int l = 0;
                            if (k == l++) {
                                this.engine.vars[17] = 0;
                                this.engine.vars[18] = 1;
                            } else {
                                this.engine.vars[17] = 0;
                                this.engine.vars[18] = 0;
                            }

                            if (this.engine.vars[18] != 0) {
                                this.engine.vars[20] = 18;
                            } else if (this.engine.vars[17] != 0) {
                                this.engine.vars[20] = 17;
                            }
                            this.engine.saveRecord("redGMD", null);

                        } else if (i == j++) {
                            this.engine.vars[19] ^= 1;

                            this.engine.vibrate(500);

                            this.engine.saveRecord("redGMD", null);
                        }

                    }

                    // Bit 64 goes back to screen 35; this is checked even after a confirm on the
                    // same call.
                    if ((keys & 64) != 0) {
                        setState(35, true);
                    }

                    break;
                }
                case 33: {
                    // Screen 33 confirms to 34, and screen 34's back key returns to 33.
                    if ((keys & 32) != 0 || (keys & 16) != 0) {
                        setState(34, false);
                    } else if ((keys & 64) != 0) {
                        setState(35, false);
                        // back in menu 35 the cursor returns to the entry that leads here
                        this.menu.setSelection(3);
                    }

                    break;
                }
                case 34: {
                    if ((keys & 64) != 0) {
                        setState(33, true);
                    }
                    break;
                }
                case 35: {
                    // On screen 35 the selection picks the target: 0 closes the menu, 1 opens 54,
                    // 2 opens 31, 3 opens 33 and 4 opens 36.
                    if ((keys & 32) != 0 || (keys & 16) != 0) {
                        int i = this.menu.getSelection();
                        int j = 0;
                        // For selection 0 the chain below still runs, but it cannot match because
                        // j is already 1.
                        if (i == j++) {
                            setState(-1, false);
                            // Sound 0 is played when closing only if vars[18] is on and vars[30]
                            // is negative.
                            if (this.engine.vars[18] != 0 && this.engine.vars[30] < 0) {
                                this.engine.playSound(0);
                            }
                        }

                        if (i == j++) {
                            setState(54, false);
                        } else if (i == j++) {
                            setState(31, false);
                        } else if (i == j++) {
                            setState(33, false);
                        } else if (i == j++) {
                            setState(36, false);
                        }

                    } else if ((keys & 64) != 0) {

                        // Going back from screen 35 also closes the menu, playing sound 0 under
                        // the same test as above, or sound -3 otherwise.
                        setState(-1, false);

                        if (this.engine.vars[18] != 0 && this.engine.vars[30] < 0) {
                            this.engine.playSound(0);
                        } else {
                            this.engine.playSound(-3);
                        }
                    }

                    break;
                }
                case 36: {
                    if ((keys & 32) != 0 || (keys & 16) != 0) {
                        // vars[48] and vars[44] are cleared and saved only when vars[42] is a
                        // multiple of 3; the menu is closed and stage 9 is loaded in every case.
                        if (this.engine.vars[42] % 3 == 0) {
                            this.engine.vars[48] = 0;
                            this.engine.vars[44] = 0;
                            this.engine.saveRecord("redGMD", null);
                        }

                        setState(-1, false);

                        this.engine.setMessage(null, null);
                        this.engine.loadStage(0, 9);
                        this.engine.playSound(-1);
                        this.engine.setMessage(null, null);

                    } else if ((keys & 64) != 0) {
                        setState(35, true);
                    }

                    break;
                }
                case 40: {
                    // Screen 40 reacts only to bit 64, and sound 0 follows under the same vars[18]
                    // and vars[30] test as screen 35.
                    if ((keys & 64) != 0) {

                        setState(-1, false);

                        if (this.engine.vars[18] != 0 && this.engine.vars[30] < 0) {
                            if (this.engine.vars[18] != 0) {
                                this.engine.playSound(0);
                            }

                        }
                    }

                    break;
                }
                case 44: {
                    // Screen 44 closes on confirm and plays sound 0 whenever vars[18] is on,
                    // without the vars[30] test.
                    if ((keys & 32) != 0 || (keys & 16) != 0) {
                        setState(-1, false);
                        if (this.engine.vars[18] != 0) {
                            this.engine.playSound(0);
                        }
                    }
                    break;
                }
                case 54: {
                    // Confirming row 0 clears state[49], which processSequence also adds to, saves
                    // it, and loads stage (1, 16); row 1 or bit 64 goes back to screen 35.
                    if (((keys & 32) != 0 || (keys & 16) != 0) && this.menu.getSelection() == 0) {
                        this.engine.playSound(-1);
                        this.state[49] = 0;

                        this.engine.saveRecord("redGMD", null);

                        setState(-1, false);

                        this.engine.setMessage(null, null);
                        this.engine.loadStage(1, 16);
                        break;
                    } else if ((keys & 64) != 0
                            || ((keys & 32) != 0 || (keys & 16) != 0) && this.menu.getSelection() == 1) {
                        setState(35, true);
                        break;
                    }
                    break;
                }
                case 45: {
                    // Screen 45 closes after setting state: row 0 sets state[1] to 2, while rows 1
                    // and 2 set state[0] to 23 or 24 with state[1] = 0, which then enables the
                    // list scrolling above.
                    if ((keys & 32) != 0 || (keys & 16) != 0) {

                        int i = this.menu.getSelection();
                        int j = 0;

                        if (i == j++) {
                            this.state[1] = 2;
                            setState(-1, false);
                        } else if (i == j++) {
                            this.state[0] = 23;
                            this.state[1] = 0;
                            setState(-1, false);
                        } else if (i == j++) {
                            this.state[0] = 24;
                            this.state[1] = 0;
                            setState(-1, false);
                        }

                    }
                    break;
                }
            }
        } catch (Exception e) {
        }
    }

}
