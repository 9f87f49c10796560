/*
 * Turns numeric action codes into game effects, draws the heads-up display and spawns level
 * entries as they come into view. All of it works on the shared int array state, the actors array
 * and the entries table. performAction masks out codes with bit 0x1000 for the engine and codes
 * with bit 0x2000 to start a curve. Every other code runs a switch that changes score, counters,
 * speed and angle values, and spawns or re-states actors. drawHud reads the same state slots and
 * GameEngine.settings to lay out icons and text, and checkTriggers walks entries to spawn the ones
 * whose column falls inside a window around one actor. Each method runs inside a try block whose
 * catch is empty, so an exception ends that call early and any changes made before it remain.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Holds the game state and actor tables that all three methods below read and change.
 */
public class GameView  implements Screen {
	
	private GameEngine engine;
	private GameAssets resources;
    
	/**
	 * Names for slots in the state array; other slots are used by raw index.
	 */
	public static final int STA_SCORE 		= 18;
	public static final int STA_COUNTER 		= 19;
	public static final int STA_SP 			= 22;
	public static final int STA_ANGLE 			= 23;
	public static final int STA_SPEEDTIME 		= 37;
	public static final int STA_ELIXIRTIME 		= 38;
	public static final int STA_CANON 			   = 49;
	public static final int STA_GAMEMODE 		= 106;

	/**
	 * Shared game state of 380 int slots; speed and angle values in it are kept shifted left by 8,
	 * and the code shifts them right by 8 before comparing or showing them.
	 */
	public int state [] = new int[380];
	public static boolean paused = false;
    
	private int [][][] layers; 
	private Actor [] actors;
    /**
     * Level entries: performAction and checkTriggers use index 0 as the type to spawn, 1 and 2 as
     * a position that is shifted left by 8 when spawned, and 3 as a status where 0 means
     * spawnable, 1 means spawned and -1 means never spawn again.
     */
    private short [][] entries;
	/**
	 * Template actors; performAction copies data[19] and data[20] from template 32 into new actors
	 * spawned from it.
	 */
	private Actor [] templates = new Actor[83]; 
	private short [][] frames;
	public static boolean ready = false;
	
    /**
     * actor indexes actors; other is a second actor index or -1 when there is none, and several
     * cases check for that before using it.
     */
    private void performAction(int actor, int other, int code) {
    	try {
			if (code == 0) {
				return;
			}
		
			// The low 12 bits go to the engine as an event id, and no other handling follows.
			if ((code & 0x1000) != 0) {
				engine.handleEvent(code&0x0fff);
				return;
			}
			
			// Starts a curve only when data[29] is -1; a curve already running makes the code a
			// no-op. The low 13 bits are the curve id, and data[30] and data[31] record an anchor
			// point taken from other when given, else from the actor itself.
			if ((code & 0x2000) != 0) {
            	if (actors[actor].data[29] == -1) {
            		actors[actor].data[29] = (short)(code&0x1fff);
            		actors[actor].data[32] = 0;
            		if (other >= 0) { 
                		actors[actor].data[30] = (short)(actors[other].x>>8);
                		actors[actor].data[31] = (short)(actors[other].y>>8);
            		} else {
                		actors[actor].data[30] = (short)(actors[actor].x>>8);
                		actors[actor].data[31] = (short)(actors[actor].y>>8);
            		}
            		
            		// The curve flag is run as a further action code; if it is another 0x2000 code
            		// it does nothing, because data[29] is already set.
            		performAction(actor, -1, resources.getCurveFlag((code&0x1fff), 0));
            		state[STA_SP] = resources.getCurveScale(actors[actor].data[29])<<8;
            		state[34] = 0;
            		state[20] = 1;
            	}
				return;
			}
        
			int toadd, other1;
			switch(code) {
			// Points are data[17] times STA_COUNTER, so data[17]=10 with counter 3 adds 30. The
			// switch on data[1] picks the kill tally slot and the state passed to setState.
			case 1:
				toadd = actors[other].data[17] * state[STA_COUNTER];
				state[STA_SCORE] += toadd;
				switch(actors[other].data[1]) {
				case 6: case 7: case 8: case 9: 
					setState(other, 2, 5, actors[other].data[18]);
					state[79]++;
					state[85]+= toadd;
					break;
				case 4: case 3:
					setState(other, 3, 0, actors[other].data[18]);
					state[77]++;
					state[83]+= toadd;
					break;
				case 2: case 1: case 0:
					setState(other, 3, 0, actors[other].data[18]);
					state[76]++;
					state[82]+= toadd;
					break;
				case 5:
					setState(other, 3, 0, actors[other].data[18]);
					state[80]++;
					break;
				case 10:
					setState(other, 3, 0, actors[other].data[18]);
					break;
				case 42:
					setState(other, 3, 0, actors[other].data[18]);
					// Returns before the entry is marked, so the entry for a type 42 actor keeps
					// its status.
					return;
				case 25:
					state[81]++;
					setState(other, 3, 0, actors[other].data[18]);
					break;
				} 
				// A status of -1 keeps checkTriggers from spawning this entry again, since it only
				// spawns entries with status 0.
				entries[actors[other].data[16]][3] = -1; 
				break;
			case 2:
				state[STA_CANON]++;
				break;
			case 3:
				// Applies when data[7] is 1 or when there is no other actor; in any other case the
				// action is dropped.
				if (actors[actor].data[7] != 1) {
					if (other >= 0) {
						return;
					}
				}
				// Speed loses data[19]*state[39] and is then held at a floor of data[19]<<8;
				// data[19]=4 gives a floor of 1024, which is 4 after >>8.
				state[STA_SP] -= actors[actor].data[19]*state[39];
				state[STA_ANGLE] = 15360;
				state[29] = 0;
				state[20] = 1;
				state[24] = 0;
				state[26] = 0;
				if (state[STA_SP] < actors[actor].data[19] << 8)
					state[STA_SP] = actors[actor].data[19] << 8;
			
				// Each hit spends one STA_CANON charge to spawn from template 32 at the actor. The
				// charge is used even if the spawn fails and returns a negative index.
				if (state[STA_CANON] > 0 && actors[actor].data[7] == 1) {
					int new_;
					new_ = spawn(32, -1,actors[actor].x, actors[actor].y); 
					if (new_ >= 0) {
						setState(new_, 1, 0, actors[new_].data[17]);
						actors[new_].data[18] = -1;
						actors[new_].data[19] = templates[32].data[19];
						actors[new_].data[20] = templates[32].data[20];
					}
					state[STA_CANON]--;
				}
			
				if (other >= 0) {
					setState(other, 2, 1, actors[other].data[17]);
				}
			
				if ((actors[actor].data[7] != 9) && (actors[actor].data[7] != 10)) {
					setState(actor, 10, 9, 1000);
				}
			
				state[95]++; 
			
				// Sets a 500 timer and then sends engine event 8, in that order.
				engine.setTimer(500);
				engine.handleEvent(8);
				break;
			// Same as case 3, but only for data[7]==1, with angle 76800 and state 11 in place of
			// 15360 and state 10.
			case 4:
				if (actors[actor].data[7] == 1) {
					state[STA_SP] -= actors[actor].data[19]*state[39];
					state[STA_ANGLE] = 76800;
					state[29] = 0;
					state[20] = 1;
					state[24] = 0;
					state[26] = 0;
					if (state[STA_SP] < actors[actor].data[19] << 8)
						state[STA_SP] = actors[actor].data[19] << 8;
					if (state[STA_CANON] > 0 && actors[actor].data[7] == 1) {
						int spawnid;
						spawnid = spawn(32, -1,actors[actor].x, actors[actor].y);
						if (spawnid >= 0) {
							setState(spawnid, 1, 0, actors[spawnid].data[17]);
							actors[spawnid].data[18] = -1;
							actors[spawnid].data[19] = templates[32].data[19];
							actors[spawnid].data[20] = templates[32].data[20];
						}
						state[STA_CANON]--;
					}
				
					if (other >= 0) {
						setState(other, 2, 1, actors[other].data[17]);
					}
				
					setState(actor, 11, 9, 1000); 
					state[95]++; 
				
					engine.setTimer(500);
					engine.handleEvent(8);
				}
				break;
			case 5:
				if (actors[actor].data[7] == 1) {
					state[STA_SP] -= actors[actor].data[19]*state[39];
					state[STA_ANGLE] = 76800;
					state[29] = 0;
					state[20] = 1;
					state[24] = 0;
					state[26] = 0;
					if (state[STA_SP] < actors[actor].data[19] << 8)
						state[STA_SP] = actors[actor].data[19] << 8;
					if (state[STA_CANON] > 0 && actors[actor].data[7] == 1) {
						int spawnid;
						spawnid = spawn(32, -1, actors[actor].x, actors[actor].y);
						if (spawnid >= 0) {
							setState(spawnid, 1, 0, actors[spawnid].data[17]);
							actors[spawnid].data[18] = -1;
							actors[spawnid].data[19] = templates[32].data[19];
							actors[spawnid].data[20] = templates[32].data[20];
						}
						state[STA_CANON]--;
					}
				
					int spawnid;
					// Also spawns from template 33 with no charge cost; case 5 otherwise matches
					// case 4 apart from state 12.
					spawnid = spawn(33, -1, actors[actor].x, actors[actor].y);
					if (spawnid >= 0) {
						setState(spawnid, 1, 0, actors[spawnid].data[17]);
						actors[spawnid].data[18] = -1;
					}
					setState(actor, 12, 9, 1000); 
					state[95]++; 
				
					engine.setTimer(500);
					engine.handleEvent(8);
				}
				break;
			// Spends up to three charges, one spawn each. The first spawns at other; the second
			// zeroes data[19] and the third zeroes data[20] on its spawn.
			case 6:
				if (actors[actor].data[7] == 1) {
					state[STA_SP] -= actors[actor].data[19]*state[39];
					state[STA_ANGLE] = 76800;
					state[29] = 0;
					state[20] = 1;
					state[24] = 0;
					state[26] = 0;
					if (state[STA_SP] < actors[actor].data[19] << 8)
						state[STA_SP] = actors[actor].data[19] << 8;
					if (state[STA_CANON] > 0) {
						int spawnid;
						spawnid = spawn(32, -1,actors[other].x, actors[other].y);
						if (spawnid >= 0) {
							setState(spawnid, 1, 0, actors[spawnid].data[17]);
							actors[spawnid].data[18] = -1;
							actors[spawnid].data[19] = templates[32].data[19];
							actors[spawnid].data[20] = templates[32].data[20];
						}
						state[STA_CANON]--;
					}
					if (state[STA_CANON] > 0) {
						int spawnid;
						spawnid = spawn(32, -1, actors[actor].x, actors[actor].y);
						if (spawnid >= 0) {
							setState(spawnid, 1, 0, actors[spawnid].data[17]);
							actors[spawnid].data[18] = -1;
							actors[spawnid].data[19] = 0;
							actors[spawnid].data[20] = templates[32].data[20];
						}
						state[STA_CANON]--;
					}
					if (state[STA_CANON] > 0) {
						int spawnid;
						spawnid = spawn(32, -1,actors[actor].x, actors[actor].y);
						if (spawnid >= 0) {
							setState(spawnid, 1, 0, actors[spawnid].data[17]);
							actors[spawnid].data[18] = -1;
							actors[spawnid].data[19] = templates[32].data[19];
							actors[spawnid].data[20] = 0;
						}
						state[STA_CANON]--;
					}
				
					if (other >= 0) {
						setState(other, 2, 1, actors[other].data[17]);
					}
				
					setState(actor, 11, 9, 1000); 
					state[95]++; 
					state[98]++;
					
					engine.setTimer(500);
					engine.handleEvent(8);
				}
				break;
			case 7:
				state[33] = 1;
				break;
			case 8:
				// Steering is skipped while state[29] is non-zero; cases 3 to 6 set it to 0.
				if (state[29] != 0)
					return;
				// fixed step applied to the angle and speed changes
				int dx = 25;
				// Below 180 after >>8 the angle falls and is clamped at 0. Otherwise it rises and
				// resets to 0 at 92160, which is 360<<8.
				if (state[STA_ANGLE]>>8 < 180) {
					state[STA_ANGLE] -= actors[other].data[17]*dx;
					if (state[STA_ANGLE] < 0)
						state[STA_ANGLE] = 0;
				} else {
					state[STA_ANGLE] += actors[other].data[17]*dx;
					if (state[STA_ANGLE] >= 92160)
						state[STA_ANGLE] = 0;
				}
				state[STA_SP] += (actors[other].data[18]*dx);
				toadd = state[STA_ANGLE]>>8;
				// The table index is the angle in whole units divided by 5, so an angle of 90<<8
				// reads entry 18.
				other1 = toadd/5;
				// The >>8 shifts the whole product, so the three factors are multiplied first.
				state[STA_SP] += actors[other].data[18]*this.cosTable[other1]*dx>>8;
				// state[97] keeps the highest speed seen, stored after >>8.
				if ((state[STA_SP]>>8) >= state[97])
					state[97] = state[STA_SP]>>8;
				actors[actor].x += (actors[other].data[19]*dx)>>8;
				break;
			case 9:
				if (state[29] != 0)
					return;
				dx = 25;
				state[STA_ANGLE] += actors[other].data[17]*dx;
				// Values strictly between 15360 and 46080 (60 and 180 after >>8) snap to 15360, so
				// 15000 plus 500 becomes 15360. Values at or above 92160 wrap by subtracting it.
				if ((state[STA_ANGLE] < 46080) && (state[STA_ANGLE] > 15360))
					state[STA_ANGLE] = 15360;
				else if (state[STA_ANGLE] >= 92160)
					state[STA_ANGLE] -= 92160;
				toadd = state[STA_ANGLE] >> 8;
				toadd = toadd / 5;
				state[STA_SP] += (actors[other].data[18]*this.sinTable[toadd]*dx)>>8;
				if ((state[STA_SP]>>8) >= state[97])
					state[97] = state[STA_SP]>>8;
				actors[actor].y -= (actors[other].data[19]*dx)>>8;
				break;
			case 10:
				if (state[29] != 0)
					return;
				dx = 25;
				state[STA_ANGLE] -= actors[other].data[17]*dx;
				// Mirror of case 9: values strictly between 46080 and 76800 snap to 76800, and
				// negative values wrap by adding 92160.
				if ((state[STA_ANGLE] > 46080) && (state[STA_ANGLE] < 76800))
					state[STA_ANGLE] = 76800;
				else if (state[STA_ANGLE] < 0)
					state[STA_ANGLE] += 92160;
				toadd = state[STA_ANGLE] >> 8;
				toadd = toadd / 5;
				state[STA_SP] -= (actors[other].data[18]*this.sinTable[toadd]*dx)>>8;
				if ((state[STA_SP]>>8) >= state[97])
					state[97] = state[STA_SP]>>8;
				actors[actor].y += (actors[other].data[19]*dx)>>8;
				break;
			case 11:
				// Bonus is (speed>>8)*2 divided by settings[37], plus 3 when speed>>8 reaches
				// data[17]; speed 50 with settings[37]=10 gives 10, or 13 with the extra.
				toadd = state[STA_SP]>>8;
				toadd *= 2;
				toadd = toadd/(GameEngine.settings[37]);
	            
				if ((state[STA_SP]>>8) >= actors[actor].data[17]) {
					toadd += 3;
				}
	            					
				int effectid;
				effectid = spawn(34, -1, actors[other].x, actors[other].y);
				if (effectid >= 0) {
					// A bonus of 20 or more picks the larger value for data[23]; STA_GAMEMODE 1
					// picks the other set of values.
					if ((toadd) >= 20) {
						if (state[STA_GAMEMODE] == 1) {
							actors[effectid].data[23] = 4148;
						} else {
							actors[effectid].data[23] = 4135;
						}
					} else {
						if (state[STA_GAMEMODE] == 1) {
							actors[effectid].data[23] = 4147;
						} else {
							actors[effectid].data[23] = 4134;
						}
					}
					if (state[STA_GAMEMODE] == 1) {
						// Adds the last digit of the bonus to a base, so 13 gives 43 or 56, and
						// sets bit 0x1000, the bit performAction's first branch sends to the
						// engine.
						actors[effectid].data[24] = (short)((53 + toadd % 10) | 0x1000);
					} else {
						actors[effectid].data[24] = (short)((40 + toadd % 10) | 0x1000);
					}
					setState(effectid, 1, 0, actors[effectid].data[17]);
					actors[effectid].data[18] = -1;
				}
				
				// Multiplied by the counter only after the effect is chosen, so the effect depends
				// on the bonus before multiplying.
				toadd =  toadd * state[STA_COUNTER];
				state[STA_SCORE] +=  toadd;
				state[87] += toadd;
				break;
			case 12:
				// Raises the counter that multiplies every later score, then restarts the actor
				// held in state[249] and copies its data[17] into STA_SPEEDTIME.
				state[STA_COUNTER]++;
            	
				spawn(35, -1, actors[actor].x, actors[actor].y);
				other1 = state[249];
				setState(other1, 1, 0, actors[other1].data[17]);
				actors[other1].data[18] =  (short) actor;
				state[STA_SPEEDTIME] = actors[other1].data[17]; 
				int next = spawn(48, -1, actors[actor].x, actors[actor].y);
				// Label value 113 for counter 4, 112 for counter 3 and 111 for any other count.
				if (state[STA_COUNTER] == 4) {
					actors[next].data[23] = 111+2;
				} else if (state[STA_COUNTER] == 3) {
					actors[next].data[23] = 111+1;
				} else {
					actors[next].data[23] = 111;
				}
				setState(next, 1, 0, actors[next].data[17]);
				actors[next].data[18] = -1;				
				break;
			case 13:
				spawn(36, -1, actors[actor].x, actors[actor].y);
				// Restarts the actor held in state[250] and copies its data[17] into
				// STA_ELIXIRTIME.
				other1 = state[250];
				setState(other1, 1, 0, actors[other1].data[17]);
				actors[other1].data[18] =  (short)actor;
				state[STA_ELIXIRTIME] = actors[other1].data[17]; 
				break;
			case 14:
				// A fixed 20 points times the counter. The spawn is placed at the centre of actor
				// state[235], by adding half of data[2] and data[3] shifted left by 8.
				toadd = 20 * state[STA_COUNTER];
				state[STA_SCORE] += toadd;
				state[84] += toadd;
				state[78]++; 
				other1 = state[235];
				spawn(41, -1, actors[other1].x + (actors[other1].data[2]<<8)/2, actors[other1].y +  (actors[other1].data[3]<<8)/2);
				break;
			case 15:
				setState(state[235], 8, -1, -1);
				break;
			case 16:
				setState(state[235], 1, -1, -1);
				break;
			case 17:
				setState(other, 0, -1, -1);
				break;
			case 18:
				other1 =  spawn(44, -1, actors[actor].x, actors[actor].y);
				this.setState(other1, 1, 0, actors[other1].data[17]);
				break;
			case 19:
				other1 =  spawn(46, -1, actors[actor].x, actors[actor].y + ((actors[actor].data[3]/2)<<8));
				if (other1 >= 0) {
					setState(other1, 1, 0, actors[other1].data[17]);
					actors[other1].data[18] = -1;
				}
				break;
			case 20:
				other1 =  spawn(45, -1, actors[actor].x, actors[actor].y);
				this.setState(other1, 1, 0, actors[other1].data[17]);
				if (other > 0) {
					other1 =  spawn(45, -1, actors[other].x, actors[other].y);
					this.setState(other1, 1, 0, actors[other1].data[17]);
				}
				break;
			case 21:
				if (other >= 0) {
					other1 =  spawn(49, -1, actors[other].x, actors[other].y);
				} else {
					other1 =  spawn(49, -1, actors[actor].x, actors[actor].y);
				}
				if (other1 >= 0) {
					this.setState(other1, 1, 0, actors[other1].data[17]);
					actors[other1].data[18] = -1;
				}
				break;
			case 22:
				// Cases 22 to 25 restart actor state[275] with a new data[23]. buildRenderItems is
				// called after the data change so that actor's drawing picks it up.
				this.setState(state[275], 1, -1, -1); 
				actors[state[275]].data[23] = 4502;
				buildRenderItems(state[275]);
				break;
			case 23:
				this.setState(state[275], 1, -1, -1); 
				actors[state[275]].data[23] = 4502;
				buildRenderItems(state[275]);
				break;
			case 24:
				this.setState(state[275], 1, -1, -1); 
				actors[state[275]].data[23] = 4503;
				actors[state[275]].data[24] = -1;
				buildRenderItems(state[275]);
				break;
			case 25:
				this.setState(state[275], 1, -1, -1); 
				actors[state[275]].data[23] = 107;
				actors[state[275]].data[24] = -1;
				buildRenderItems(state[275]);
				break;
			case 26:
				// Cases 26 to 29 reset the angle to 76800 and set data[23] to data[25] on the
				// acting actor; case 28 also changes actor state[287].
				state[STA_ANGLE] = 76800;
				actors[actor].data[23] = 7;
				actors[actor].data[24] = 9; 
				actors[actor].data[25] = 4429;
				break;
			case 27:
				state[STA_ANGLE] = 76800;
				actors[actor].data[23] = 7;
				actors[actor].data[24] = 9; 
				actors[actor].data[25] = -1;
				break;
			case 28:
				int trans_levelback = state[287];
				state[STA_ANGLE] = 76800;
				actors[actor].data[23] = 6;
				actors[actor].data[24] = 9; 
				actors[actor].data[25] = -1;
				actors[trans_levelback].data[23] = 2;
				actors[trans_levelback].data[24] = -1;
				buildRenderItems(trans_levelback);
				break;
			case 29:
				state[STA_ANGLE] = 76800;
				actors[actor].data[23] = 6;
				actors[actor].data[24] = 9; 
				actors[actor].data[25] = -1;
				break;
			case 30:
				trans_levelback = state[294];
				// Cases 30 to 33 give actor state[294] data[23] values 50 to 53 and then rebuild
				// its render items.
				this.setState(state[294], 1, -1, -1); 
				actors[trans_levelback].data[23] = 50;
				buildRenderItems(trans_levelback); 
				break;
			case 31:
				trans_levelback = state[294];
				this.setState(state[294], 1, -1, -1); 
				actors[trans_levelback].data[23] = 51;
				buildRenderItems(trans_levelback);
				break;
			case 32:
				trans_levelback = state[294];
				this.setState(state[294], 1, -1, -1); 
				actors[trans_levelback].data[23] = 52;
				buildRenderItems(trans_levelback);
				break;
			case 33:
				trans_levelback = state[294];
				this.setState(state[294], 1, -1, -1); 
				actors[trans_levelback].data[23] = 53;
				buildRenderItems(trans_levelback);
				break;
			case 34:
				// Cases 34 to 37 act on actor state[286]; case 35 only sets its state to 0.
				this.setState(state[286], 1, -1, -1); 
				actors[state[286]].data[23] = 78;
				buildRenderItems(state[286]);
				break;
			case 35:
				setState(state[286], 0, -1, -1); 
				break;
			case 36:
				trans_levelback = state[286];
				this.setState(state[286], 1, -1, -1); 
				actors[trans_levelback].data[23] = 4533;
				buildRenderItems(trans_levelback);
				break;
			case 37:
				trans_levelback = state[286];
				this.setState(state[286], 1, -1, -1); 
				actors[trans_levelback].data[23] = 4534;
				buildRenderItems(trans_levelback);
				break;
			}
    	} catch (Exception e) {
    		
    	}
    }
    
    
    private void drawHud(Graphics g) {
    	try {
  
        	int count = entries.length;
        	// Lays out the left group from x=5, moving x right by each item's width plus a gap.
        	int x = 5;
        	int y = 5;
            
            GameAssets.drawSprite(g, 16, x, y);
            
            x += GameAssets.getSpriteWidth(16) + 5;
            // Shows STA_CANON over a settings value chosen by settings[42].
            String counter = state[STA_CANON] +" / "+GameEngine.settings[86+GameEngine.settings[42]];
    		GameAssets.drawText(g, state[STA_GAMEMODE], counter, x, y, 20);
            
    		// Moves x by the width of "000 / 000" rather than the text drawn, so the next icons
    		// stay in place as the digits change.
    		x += GameAssets.stringWidth2(state[STA_GAMEMODE], "000 / 000") + 5;
    		
    		y = 5;
    		
    		// shown steadily above 2000, blinking below
    		if (state[STA_SPEEDTIME] > 0 && (state[STA_SPEEDTIME] > 2000 || (state[STA_SPEEDTIME]%500 < 250))) {
    			
    			GameAssets.drawSprite(g, 18, x, y);
    			x += GameAssets.getSpriteWidth(18) + 2;
    			// Sprite 412 for counter 3 and 415 for counter 4; any other count uses 409.
    			// state[64] is added as an offset to each.
    			switch (state[STA_COUNTER]) {
    			default:
    				GameAssets.drawSprite(g, 409+state[64], x, y); 
    				break;
    			case 3:
    				GameAssets.drawSprite(g, 412+state[64], x, y); 
    				break;
    			case 4:
    				GameAssets.drawSprite(g, 415+state[64], x, y); 
    				break;
    			}
    			
    			// Moves x by the width of sprite 415 whatever sprite was drawn. The else branch
    			// moves x by the same total, so the elixir icon keeps one position.
    			x += GameAssets.getSpriteWidth(415) + 5;
    		} else {
    			x += GameAssets.getSpriteWidth(18) +2+ GameAssets.getSpriteWidth(415) + 5;
    		}
    		
    		// The same rule as the speed timer: shown steadily above 2000, and below that only
    		// while the value mod 500 is under 250, which blinks it on for half of each 500 step.
    		if (state[STA_ELIXIRTIME] > 0  && (state[STA_ELIXIRTIME] > 2000 || (state[STA_ELIXIRTIME]%500 < 250))) {
    			GameAssets.drawSprite(g, 246+state[68], x, y);
    		}
    		
    		// The right group is placed right to left from 235, each sprite's own width away.
    		x = 235 - GameAssets.getSpriteWidth(251);
    		
    		if (GameEngine.settings[19] != 0) { 
				GameAssets.drawSprite(g, 251, x, y);
    		}
            x -= 2 + GameAssets.getSpriteWidth(250);
    		
    		if (GameEngine.settings[17] != 0 || GameEngine.settings[18] != 0) { 
    			GameAssets.drawSprite(g, 250, x, y);
    		}
    		
    		return;
    		
    	} catch (Exception e) { 
    	}
    } 
    
    /** A check, if a entry will get active in the next drawing. */
    private void checkTriggers() {
    	try {
	        // conditions for spawing an enemy:
	        // 1. not active
	    	// 2. in the drawing area
        	int i = 0;
        	int count = entries.length;
	    	
	        // skip all invisible elements
	    	short left = (short)((actors[state[245]].x - state[13])>>8);
	    	short right = (short)((actors[state[245]].x + state[12])>>8);
	        // The skip stops at count-1 so i stays a valid index even when every column lies left
	        // of the window; it depends on entries being ordered by column.
	        while ( (i<(count-1)) && (entries[i][1] < left)) 
	        	i++;
	        
	        // Visits entries until a column passes right. Only status 0 entries are spawned, at
	        // their column and row shifted left by 8, with i passed to spawn.
	        while (entries[i][1] <= right) {
				short type = entries[i][0];
				if (entries[i][3] == 0) {
					int new_ = spawn(type, i, entries[i][1]<<8, entries[i][2]<<8);
					// A failed spawn leaves status 0 so the entry is tried again on the next call.
					// An actor whose data[0] is 4 gets status -1 at once.
					if (new_ != -1) {
						// set this out
						entries[i][3] = 1;
						if (actors[new_].data[0] == 4) {
							entries[i][3] = -1;
						}
					}
				} 
				// Returns once the last entry has been checked.
				if (++i >= count)
					return;
	        }
                    
	        return;
	        
    	} catch (Exception e) {
    	}
    }
	
}
