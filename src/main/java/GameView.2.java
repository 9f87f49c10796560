/*
 * Builds this screen's object data and runs pending engine commands. loadObjects reads object.bin,
 * cuts out each selected object's bytes as a template, adjusts some type-specific fields with
 * tessellateCurve, then clones each template into the actors array. Each clone gets a running
 * offset, and the final total sizes frames and flags. loadObjects and updateState retry after any
 * failure, and keep looping while gameVars[21] is nonzero. init handles the command code in
 * gameVars[22] between engine.beginUpdate and endUpdate.
 */
import java.io.InputStream;

public class GameView implements Screen
{
	private SnoopyRedBaron game;
	private GameEngine engine;
	private GameAssets resources;
	private TextItem display;

	/**
	 * For template x (0 to 82), state[297+x] is its object index (negative skips it), state[214+x]
	 * its first actor slot and state[131+x] its copy count.
	 */
	public int[] state = new int[380];

	public static boolean paused=false;

	private int[][][] layers;
	private int[] counters2;

	private Actor[] actors;
	private Actor[] templates = new Actor[83];

	private short[][] frames;
	private short[] flags;

	public static boolean ready= false;
	
	private void loadObjects() {
		boolean repeat=false;
		do {
			repeat=false;
			try {
				byte[] buf = new byte[6008];
				int pos=0;
				InputStream is = getClass().getResourceAsStream("/object.bin"); 
				is.read(buf);
				is.close();
				
				this.engine.setLoadProgress(70);
				// header: number of objects, followed by a table of 4-byte start offsets
				final int els= (buf[pos++] & 0xff) << 8 | (buf[pos++] & 0xff) << 0;
				
				int at=0;
				int bt=0;
		
					short actor=0;
					for (int x=0; x < 83; x++) {
						if (this.state[297+ x] >= 0) {
							// Offset table entry i sits at 2+4*i as a big-endian int, so index 3
							// reads bytes 14 to 17.
							at=2+this.state[297+ x] * 4;
							bt = (buf [at++] & 0xff) << 24 | (buf [at++] & 0xff) << 16 | (buf [at++] & 0xff) << 8| (buf [at++] & 0xff) << 0;
							
							int ce;
							
							// the last object runs to the end of the buffer
							if (this.state[297+ x] == (els-1)) {
								ce = buf.length;
							} else {
								// at now points at the next entry, whose start offset ends this
								// object.
								ce = (buf [at++] & 0xff) << 24 | (buf [at++] & 0xff) << 16 | (buf [at++] & 0xff) << 8| (buf [at++] & 0xff) << 0;
							}

							byte[] ad= new byte[ce-bt];
							System.arraycopy(buf, bt, ad, 0, ad.length);
							templates[x]=new Actor(x,ad);
							
							// data[0] picks which fields get rescaled.
							switch (templates[x].data[0]) {
							case 3:
								final short score= templates[x].data[19];
								// Only remainders 0 and 2 set state[57]; with remainder 1 it keeps
								// its old value.
								if (GameEngine.gameVars[42] %3==0) {
									this.state[57]=this.resources.tessellateCurve(7, score, GameEngine.gameVars[37]) | 0x2000;
								} else if (GameEngine.gameVars[42] %3==2) {
									this.state[57]=this.resources.tessellateCurve(8, score, GameEngine.gameVars[37]) | 0x2000;
								}
								break;
							case 4:
								int angle= templates[x].data[19];
								// tessellateCurve gets the magnitude of data[19].
								if (angle<0) {
									angle=-angle;
								}
							
								templates[x].data[27]=(short) this.resources.tessellateCurve(templates[x].data[27] & 0x1fff, angle, GameEngine.gameVars[37]);
								templates[x].data[28]=(short) this.resources.tessellateCurve(templates[x].data[28] & 0x1fff, angle, GameEngine.gameVars[37]);
								final short score1= templates[x].data[26];
								// Only fields carrying the 0x2000 flag are rescaled; the low 13
								// bits go in and the flag is put back on the result.
								if ((templates[x].data[35] & 0x2000)!=0)  {
									templates[x].data[35]=(short) (this.resources.tessellateCurve(templates[x].data[35] & 0x1fff, score1, GameEngine.gameVars[37]) | 0x2000);
								}
									
								break;
							case 8:
								final short score2= templates[x].data[18];
								
								if ((templates[x].data[17] & 0x2000)!=0) {
									templates[x].data[17]= (short) (this.resources.tessellateCurve(templates[x].data[17] & 0x1fff, score2, GameEngine.gameVars[37]) | 0x2000);
								}
								break;
							default:
								break;
							}

							// With data[13]=4 and three copies, the copies get offsets 0, 4 and 8,
							// and actor advances by 12.
							for (int z=0; z < this.state[131 + x]; z++) {
								this.actors[this.state[214+ x]+z]=new Actor(templates[x]);
								this.actors[this.state[214+ x]+z].data[14]=actor;
								actor+=this.actors[this.state[214+ x]+z].data[13];
							}
							}
					}
					
				this.engine.setLoadProgress(90);
				
					// One row of seven shorts for each unit counted across all copies.
					frames= new short[actor][7];
				flags= new short[actor];
				
			} catch (Exception e) {
				repeat=true;
			} catch (Error err) {
				repeat=true;
			}
		} while (repeat || GameEngine.gameVars[21]!=0);
	}
	
	private void updateState() {
		boolean repeat;
		do {
			repeat=false;
			
			try {
				// Modes 12 and 13 load image set 2; other modes load set 3 and rebuild two sprites
				// from state[103] and state[104].
				if (state[0]!=12
						&& state[0]!=13)
				{
					resources.loadImages(3);
					final int j= GameAssets.spriteInfo[365][0];
					GameAssets.images[j]=engine.createImage(j, state[103]);
					final int k= GameAssets.spriteInfo[372][0];
					GameAssets.images[k]=engine.createImage(k, state[104]);	
				} else {
					resources.loadImages(2);
				}
				onFrame();
			} catch (final Exception e) {
				repeat=true;
			}
		} while (repeat || GameEngine.gameVars[21]!=0);
	}
	
	private void onFrame() {
		
	}
	public void init() {

		try {
				engine.beginUpdate();
				// Commands 56 and 57 clear gameVars[22] to -1; 34 and 39 leave it set.
				switch (GameEngine.gameVars[22]) {
				case 34:
					this.setState(34, false);
					state[25]=0;
					break;
				case 39:
					this.engine.saveData("redGMD", null);
					
					break;
				case 56:
					if (state[0]==12) {
						loadEvents(0);
						engine.showMessage(GameAssets.otherText[183], null);
					} else if (state[0]==13) {
						
						loadEvents(GameEngine.gameVars[46]);
						engine.showMessage(GameAssets.otherText[183], null);
					} else if (state[0]==14) {
						// Mode 14 loads event set 3+gameVars[45], and the sign of gameVars[47]
						// picks the message.
						loadEvents(3+GameEngine.gameVars[45]);
						if (GameEngine.gameVars[47]>=0) {
							engine.showMessage(GameAssets.otherText[182], null);
						} else {
							engine.showMessage(GameAssets.otherText[186], null);
						}
					}
				
					GameEngine.gameVars[22]=-1;
					break;
				case 57:
					// Mode 16 is set before reset2 runs.
					this.state[0]=16;
					reset2();
					this.engine.setCommand(-1);
					GameEngine.gameVars[22]=-1;
					break;
				default:
					break;
				}
				this.engine.endUpdate();
		} catch (Exception e) {
		}
	
	}
	


}
