/**
 * Runs a scripted event sequence one tick at a time, and keeps a small list of text rows for
 * display. runEvents is meant to be called once per tick. When a step finishes, it prepares the
 * next step's entries. Each later call advances every unfinished entry of the current step: it
 * moves the view position in state[10] and state[11], moves actors, and inserts or toggles records
 * in the flat slots, counters2 and indices tables. All progress is kept in the shared state array,
 * so the sequence resumes correctly across calls. appendText fills hudText rows starting at the
 * cursor kept in state[99].
 */
public class GameView implements Screen
{
	private GameEngine engine;
	private Actor[] actors;
	private GameAssets resources;
	private String[] labels;
	/**
	 * Shared integer state addressed by index. Here, 120 is the current step, 121 the step count,
	 * 122 the entry count of that step and 123 the step-finished flag. 124 holds an interpolation
	 * percentage, 128 to 130 hold the record counts of slots, counters2 and indices, and 214
	 * onward maps script actor ids to indices in actors.
	 */
	public int[] state = new int[380];
	public static boolean paused = false;
	
	/**
	 * Flat table of 11-int records keyed by field 0. Fields 8 and 9 hold a line count and where
	 * those lines start in labels, and field 10 is an active flag.
	 */
	private int[] indices;
	private short[][] frames;
	/**
	 * Flat table of 7-int records keyed by field 0, with field 6 as the active flag.
	 */
	private int[] counters2;
	/**
	 * Script data indexed as [step][entry][field]. Field 0 is the event type, and type 0 ends the
	 * step. Field 1 is the done flag, field 2 is usually a countdown, and the remaining fields are
	 * type-specific arguments.
	 */
	private int[][][] layers;
	/**
	 * Flat table of 8-int records keyed by field 0. Field 1 is the value animated by type 6 and
	 * field 7 is the active flag.
	 */
	private int[] slots;
	/**
	 * Rows of display text: column 0 holds a wrapped line and column 1 a value string, both filled
	 * by appendText.
	 */
	private String[][] hudText = new String[22][3];
	private int hudCount = 0;
	public static boolean ready = false;

	/**
	 * Advances the event script by one tick. It returns 1 only on the call that finds every step
	 * finished; otherwise it returns 0, including when any exception is thrown. phase only selects
	 * the mode that type 16 passes to engine.setMode.
	 */
	private int runEvents(int phase)
	{
		try
		{
			// A step is running. It counts as finished only when all its entries are flagged done
			// and, for actor state[274], either its curve has reached the last point or, with no
			// curve, state[125] is nonzero.
			if(state[123] == 0)
			{
				int ec = 1;
				int i = 0;
				while(i < state[122])
				{
					if(layers[state[120]][i][1] == 0)
						ec = 0;
					i++;
				}
				// Attribute 19 is the curve set by type 12 and attribute 22 the current point on
				// it. Reaching point count - 1 clears both, so the next step starts with no curve.
				short[] a = actors[state[274]].attributes;
				if(a[19] >= 0)
				{
					if(a[22] < resources.getCurvePointCount((a[19])) - 1)
						ec = 0;
					if(a[22] >= resources.getCurvePointCount((a[19])) - 1)
					{
						a[19] = -1;
						a[22] = 0;
						ec = 1;
						state[123] = 1;
					}
				} else if(state[125] == 0)
					ec = 0;
				if(ec == 1)
				{
					state[123] = 1;
					state[120]++;
				}
			}
			// At a step boundary, either finish the whole script, resetting the cursors so the
			// next call starts again at step 0, or prepare the new step's entries.
			if(state[123] != 0)
			{
				if(state[120] > (state[121] - 1))
				{
					state[124] = 0;
					state[122] = 0;
					state[120] = 0;
					return 1;
				}
				state[123] = 0;
				state[122] = 0;
				// This setup loop leaves state[122] equal to the number of entries before the type
				// 0 terminator, which bounds the per-tick loop below.
				int type = layers[state[120]][state[122]][0];
				// type 0 ends the step list
				while(type != 0)
				{
					layers[state[120]][state[122]][1] = 0;
					switch(type)
					{
					// Countdowns drop by 100 per tick, so a duration of 500 lasts 5 ticks. The
					// per-tick delta divides before scaling: moving from 2560 to 5120 over 500
					// gives 100 * (2560 / 500) = 500 per tick, and the final snap covers the
					// remainder. An axis whose values agree above the low 8 bits keeps whatever
					// delta the entry already holds.
					case 3: // '\003'
						layers[state[120]][state[122]][2] = layers[state[120]][state[122]][3];
						if(layers[state[120]][state[122]][4] >> 8 != state[10] >> 8)
							layers[state[120]][state[122]][6] = 100 * ((layers[state[120]][state[122]][4] - state[10]) / layers[state[120]][state[122]][3]);
						if(layers[state[120]][state[122]][5] >> 8 != state[11] >> 8)
							layers[state[120]][state[122]][7] = 100 * ((layers[state[120]][state[122]][5] - state[11]) / layers[state[120]][state[122]][3]);
						type = layers[state[120]][++state[122]][0];
						break;

					case 6: // '\006'
						layers[state[120]][state[122]][2] = layers[state[120]][state[122]][4];
						type = layers[state[120]][++state[122]][0];
						break;

					case 18: // '\022'
						layers[state[120]][state[122]][2] = layers[state[120]][state[122]][3];
						type = layers[state[120]][++state[122]][0];
						break;

					// Uses the same delta scheme as type 3, but for the actor mapped by state[214
					// + field 3], with field 4 as the duration. The deltas are also copied to
					// actor attributes 17 and 18, which are cleared when the move ends.
					case 13: // '\r'
						layers[state[120]][state[122]][2] = layers[state[120]][state[122]][4];
						if(layers[state[120]][state[122]][5] != actors[(state[214 + layers[state[120]][state[122]][3]])].x)
						{
							layers[state[120]][state[122]][7] = 100 * ((layers[state[120]][state[122]][5] - actors[(state[214 + layers[state[120]][state[122]][3]])].x) / layers[state[120]][state[122]][4]);
							actors[(state[214 + layers[state[120]][state[122]][3]])].attributes[17] = (short)layers[state[120]][state[122]][7];
						}
						if(layers[state[120]][state[122]][6] != actors[(state[214 + layers[state[120]][state[122]][3]])].y)
						{
							layers[state[120]][state[122]][8] = 100 * ((layers[state[120]][state[122]][6] - actors[(state[214 + layers[state[120]][state[122]][3]])].y) / layers[state[120]][state[122]][4]);
							actors[(state[214 + layers[state[120]][state[122]][3]])].attributes[18] = (short)layers[state[120]][state[122]][8];
						}
						type = layers[state[120]][++state[122]][0];
						break;

					case 9: // '\t'
					case 12: // '\f'
						
					case 14: // '\016'
					case 1: // '\001'
						
					case 17: // '\021'
						
					case 10: // '\n'
						
					case 16: // '\020'
					case 15: // '\017'
						
					case 11: // '\013'
					case 2: // '\002'
						
					case 8: // '\b'
						
					case 5: // '\005'
						
					case 7: // '\007'
					case 4: // '\004'
						
					// no setup needed, just advance to the next step
						type = layers[state[120]][++state[122]][0];
						break;

					}
				}
				System.gc();
			}
			// Per-tick pass over the current step. Entries whose done flag is 1 are skipped, and
			// the loop does not run on a call that has just finished a step.
			for(int i = 0; i < state[122] && state[123] == 0; i++)
				if(layers[state[120]][i][1] != 1)
				{
					switch(layers[state[120]][i][0])
					{
					case 1: // '\001'
						state[10] = layers[state[120]][i][2];
						state[11] = layers[state[120]][i][3];
						layers[state[120]][i][1] = 1;
						break;

					case 2: // '\002'
						layers[state[120]][i][1] = 1;
						break;

					// Steps the view position toward the target in fields 4 and 5, clamping so it
					// never passes the target in the direction of travel. When the countdown runs
					// out, each axis with a nonzero delta snaps to its target.
					case 3: // '\003'
						layers[state[120]][i][2] -= 100;
						if(layers[state[120]][i][2] <= 0)
						{
							if(layers[state[120]][i][6] != 0)
								state[10] = layers[state[120]][i][4];
							if(layers[state[120]][i][7] != 0)
								state[11] = layers[state[120]][i][5];
							layers[state[120]][i][1] = 1;
						} else
						{

							state[10] += layers[state[120]][i][6];
							state[11] += layers[state[120]][i][7];
							if(layers[state[120]][i][6] > 0)
							{
								if(state[10] > layers[state[120]][i][4])
									state[10] = layers[state[120]][i][4];
							} else if(layers[state[120]][i][6] < 0 && state[10] < layers[state[120]][i][4])
								state[10] = layers[state[120]][i][4];
							if(layers[state[120]][i][7] > 0)
							{
								if(state[11] > layers[state[120]][i][5])
									state[11] = layers[state[120]][i][5];
							} else if(layers[state[120]][i][7] < 0 && state[11] < layers[state[120]][i][5])
								state[11] = layers[state[120]][i][5];
							if(state[10] == layers[state[120]][i][4] && state[11] == layers[state[120]][i][5])
								layers[state[120]][i][1] = 1;
						}
						break;

					// Inserts or updates the slots record keyed by field 2. An existing record is
					// overwritten with entry fields 2 to 8 and marked active; otherwise the table
					// is rebuilt one record larger with the new record at the end.
					case 4: // '\004'
						int ff = -1;
						if(state[128] != 0)
						{
							for(int j = 0; j < state[128] && ff == -1; j++)
								if(slots[j * 8 + 0] == layers[state[120]][i][2])
								{
									ff = j;
									slots[j * 8 + 7] = 1;
									for(int k = 0; k < 7; k++)
										slots[j * 8 + k] = layers[state[120]][i][2 + k];

								}

						}
						if(ff == -1)
						{
							int[] ti = new int[(state[128] + 1) * 8];
							int t = 0;
							for(int j = 0; j < state[128] * 8; j++)
								ti[t++] = slots[j];

							for(int j = 0; j < 7; j++)
								ti[t++] = layers[state[120]][i][2 + j];

							ti[t++] = 1;
							slots = new int[(state[128] + 1) * 8];
							System.arraycopy(ti, 0, slots, 0, (state[128] + 1) * 8);
							state[128]++;
						}
						layers[state[120]][i][1] = 1;
						break;

					case 5: // '\005'
						for(int j = 0; j < state[128]; j++)
							if(slots[j * 8 + 0] == layers[state[120]][i][2])
								slots[j * 8 + 7] = 0;

						layers[state[120]][i][1] = 1;
						break;

					// Animates field 1 of the slots record keyed by field 3, from field 5 to field
					// 6. The percentage in state[124] grows by 100 / (duration / 100) per tick, so
					// a duration of 1000 adds 10 per tick and reaches 100 in 10 ticks, while
					// durations of 10000 or more add only 1. When the countdown ends, the exact
					// end value is written and the percentage resets.
					case 6: // '\006'
						layers[state[120]][i][2] -= 100;
						int ii = -1;
						for(int j = 0; j < state[128] && ii == -1; j++)
							if(slots[j * 8 + 0] == layers[state[120]][i][3])
							{
								ii = j;
								slots[j * 8 + 7] = 1;
							}

						if(layers[state[120]][i][2] <= 0)
						{

							slots[ii * 8 + 1] = layers[state[120]][i][6];
							state[124] = 0;
							layers[state[120]][i][1] = 1;
						} else
						{
							// numeric animation step


							if(layers[state[120]][i][4] / 100 >= 100)
								state[124]++;
							else
								state[124] += 100 / (layers[state[120]][i][4] / 100);
							if(state[124] > 100)
								state[124] = 100;

							slots[ii * 8 + 1] = engine.interpolate(layers[state[120]][i][5], layers[state[120]][i][6], state[124]);

						}
						break;

					// Uses the same insert-or-update scheme as type 4, but for counters2, copying
					// 6 fields and keeping the active flag in field 6.
					case 7: // '\007'
						int lc = -1;
						if(state[129] != 0)
						{
							for(int j = 0; j < state[129] && lc == -1; j++)
								if(counters2[j * 7 + 0] == layers[state[120]][i][2])
								{
									lc = j;
									counters2[j * 7 + 6] = 1;
									for(int k = 0; k < 6; k++)
										counters2[j * 7 + k] = layers[state[120]][i][2 + k];

								}

						}
						if(lc == -1)
						{
							int[] ti = new int[(state[129] + 1) * 7];
							int t = 0;
							for(int j = 0; j < state[129] * 7; j++)
								ti[t++] = counters2[j];

							for(int j = 0; j < 6; j++)
								ti[t++] = layers[state[120]][i][2 + j];

							ti[t++] = 1;
							counters2 = new int[(state[129] + 1) * 7];
							System.arraycopy(ti, 0, counters2, 0, (state[129] + 1) * 7);
							state[129]++;
						}
						layers[state[120]][i][1] = 1;
						break;

					case 8: // '\b'
						for(int j = 0; j < state[129]; j++)
							if(counters2[j * 7 + 0] == layers[state[120]][i][2])
								counters2[j * 7 + 6] = 0;

						layers[state[120]][i][1] = 1;
						break;

					// The actor index is read from state[214 + id] before spawn is called, and
					// that same index is then activated and rebuilt.
					case 9: // '\t'
						int l = state[214 + layers[state[120]][i][2]];
						spawn(layers[state[120]][i][2], -1, layers[state[120]][i][3], layers[state[120]][i][4]);
						setState(l, 1, -1, -1);
						buildRenderItems(l);
						layers[state[120]][i][1] = 1;
						break;

					case 10: // '\n'
						setState(state[214 + layers[state[120]][i][2]], 0, -1, -1);
						layers[state[120]][i][1] = 1;
						break;

					// Field 3 is 1-based, so a value of 1 writes actor attribute 23.
					case 11: // '\013'
						actors[(state[214 + layers[state[120]][i][2]])].attributes[7] = 1;
						actors[(state[214 + layers[state[120]][i][2]])].attributes[23 + (layers[state[120]][i][3] - 1)] = (short)layers[state[120]][i][4];
						buildRenderItems(state[214 + layers[state[120]][i][2]]);
						layers[state[120]][i][1] = 1;
						break;

					// Starts the actor on curve field 3, masked to its low 13 bits, at point 0.
					// Its position is its base from attributes 20 and 21 shifted left by 8, plus
					// the curve point offset. The completion check above waits for this curve to
					// reach its last point.
					case 12: // '\f'
						int n = state[214 + layers[state[120]][i][2]];
						short[] aa = actors[n].attributes;
						short fno = (short) (layers[state[120]][i][3] & 8191);
						aa[7] = 1;
						aa[19] = fno;
						aa[22] = 0;
						actors[n].x = (aa[20] << 8) + resources.getCurveX((aa[19]), (aa[22]));
						actors[n].y = (aa[21] << 8) + resources.getCurveY((aa[19]), (aa[22]));
						layers[state[120]][i][1] = 1;
						break;

					case 13: // '\r'
						layers[state[120]][i][2] -= 100;
						if(layers[state[120]][i][2] <= 0)
						{
							if(layers[state[120]][i][7] != 0)
								actors[(state[214 + layers[state[120]][i][3]])].x = layers[state[120]][i][5];
							if(layers[state[120]][i][8] != 0)
								actors[(state[214 + layers[state[120]][i][3]])].y = layers[state[120]][i][6];
							actors[(state[214 + layers[state[120]][i][3]])].attributes[17] = 0;
							actors[(state[214 + layers[state[120]][i][3]])].attributes[18] = 0;
							layers[state[120]][i][1] = 1;
						} else
						{
							actors[(state[214 + layers[state[120]][i][3]])].attributes[7] = 1;
							actors[(state[214 + layers[state[120]][i][3]])].x += layers[state[120]][i][7];
							actors[(state[214 + layers[state[120]][i][3]])].y += layers[state[120]][i][8];
							if(layers[state[120]][i][7] > 0)
							{
								if(actors[(state[214 + layers[state[120]][i][3]])].x > layers[state[120]][i][5])
									actors[(state[214 + layers[state[120]][i][3]])].x = layers[state[120]][i][5];
							} else if(layers[state[120]][i][7] < 0 && actors[(state[214 + layers[state[120]][i][3]])].x < layers[state[120]][i][5])
								actors[(state[214 + layers[state[120]][i][3]])].x = layers[state[120]][i][5];
							if(layers[state[120]][i][8] > 0)
							{
								if(actors[(state[214 + layers[state[120]][i][3]])].y > layers[state[120]][i][6])
									actors[(state[214 + layers[state[120]][i][3]])].y = layers[state[120]][i][6];
							} else if(layers[state[120]][i][8] < 0 && actors[(state[214 + layers[state[120]][i][3]])].y < layers[state[120]][i][6])
								actors[(state[214 + layers[state[120]][i][3]])].y = layers[state[120]][i][6];
							if(actors[(state[214 + layers[state[120]][i][3]])].x == layers[state[120]][i][5] && actors[(state[214 + layers[state[120]][i][3]])].y == layers[state[120]][i][6])
								layers[state[120]][i][1] = 1;
						}
						break;

					// An existing indices record is only reactivated, not refreshed. A new record
					// copies entry fields 2 to 9, then wraps the game text chosen by field 3 and
					// appends its lines to labels, storing the line count and the offset where
					// they begin. For example, with 3 labels present and a text wrapping to 2
					// lines, the record stores 2 and 3 and labels grows to 5.
					case 14: // '\016'
						int l1 = -1;
						if(state[130] != 0)
						{
							for(int j = 0; j < state[130] && l1 == -1; j++)
								if(indices[j * 11 + 0] == layers[state[120]][i][2])
								{
									l1 = j;
									indices[j * 11 + 10] = 1;
								}

						}
						if(l1 == -1)
						{
							int[] ti = new int[(state[130] + 1) * 11];
							int t = 0;
							for(int j = 0; j < state[130] * 11; j++)
								ti[t++] = indices[j];

							for(int j = 0; j < 8; j++)
								ti[t++] = layers[state[120]][i][2 + j];

							String s[] = (String[])resources.wrapTaggedLine((layers[state[120]][i][4]), resources.gameText[layers[state[120]][i][3]], 0 + (layers[state[120]][i][7] >> 8))[0];
							ti[t++] = s.length;
							if(labels != null)
							{
								ti[t++] = labels.length;
								String[] l3 = new String[labels.length + s.length];
								int m = 0;
								System.arraycopy(labels, 0, l3, 0, labels.length);
								for(int j = labels.length; j < labels.length + s.length; j++)
									l3[j] = s[m++];

								labels = new String[labels.length + s.length];
								System.arraycopy(l3, 0, labels, 0, labels.length);
							} else
							{
								ti[t++] = 0;
								labels = new String[s.length];
								for(int m = 0; m < s.length; m++)
									labels[m] = s[m];

							}
							ti[t++] = 1;
							indices = new int[(state[130] + 1) * 11];
							System.arraycopy(ti, 0, indices, 0, (state[130] + 1) * 11);
							state[130]++;
						}
						layers[state[120]][i][1] = 1;
						break;

					case 15: // '\017'
						for(int j = 0; j < state[130]; j++)
							if(indices[j * 11 + 0] == layers[state[120]][i][2])
								indices[j * 11 + 10] = 0;

						layers[state[120]][i][1] = 1;
						break;

					// Phase 0 selects mode 1, and phases 1 and 2 select mode 2. Any other phase
					// changes no mode but still marks the entry done.
					case 16: // '\020'
						if(phase == 0)
							engine.setMode(1);
						else
						if(phase == 1 || phase == 2)
							engine.setMode(2);
						layers[state[120]][i][1] = 1;
						break;

					case 17: // '\021'
						engine.setMode(-1);
						layers[state[120]][i][1] = 1;
						break;

					// Pure wait: it only counts down, holding the step open until it finishes.
					case 18: // '\022'
						layers[state[120]][i][2] -= 100;
						if(layers[state[120]][i][2] <= 0)
							layers[state[120]][i][1] = 1;
						break;
					}
				}

		}
		catch(Exception e)
		{
			return 0;
		}


		return 0;
	}

	/**
	 * Wraps t with resources.wrapText and writes each line into the next hudText row from the
	 * cursor state[99]. v is written as a string beside the last line only, so one value belongs
	 * to a whole wrapped block. hudCount counts calls, not rows.
	 */
	private void appendText(String t, int gid, int align, int v)
	{
		String[] lines = resources.wrapText(gid, t, align);
		int i = 0;
		for(; i < lines.length; i++)
		{
			hudText[state[99]][0] = lines[i];
			hudText[state[99]][1] = "";
			state[99]++;
		}


		hudText[state[99] - 1][1] = v + "";
		hudCount++;
	}

}
