/*
 * Builds a game screen for one level: the constructor resets a shared int state array, then
 * loadMapData reads that level's record out of a packed binary map resource. The record is split
 * into state slots, per-type actor counts and ids, an entry table, an object table and a list of
 * sky colour bands. Many later values are addressed only by their index in state, so the slot
 * layout set here must match whatever reads it. After loading, the constructor calls loadObjects
 * and then updateState, in that order, because both run on the tables filled here.
 */
import java.io.InputStream;

public class GameView implements Screen {
	private SnoopyRedBaron game;
	private GameEngine engine;
	private GameAssets resources;
	private Hud hud;
	private Layer foreground;
	private Layer background;
	/**
	 * Flat store of level values; 380 slots exactly fit the three 83-wide per-type blocks at 131
	 * (count), 214 (start offset) and 297 (id), since 297+83 = 380.
	 */
	public int[] state = new int[380];
	public static boolean staticFlag = false;
	private int[][][] frameSets;
	private int[] offsetsX;
	private int[] offsetsY;
	private int[] indices;
	private String[] messages;
	private Actor[] actors;
	private short[][] entries;
	/**
	 * One slot per actor type; 83 matches the type range used by the per-type blocks in state.
	 */
	private Actor[] templates = new Actor[83];
	private short[][] objects;
	private short[][] frames;
	private short[] flags;
	/**
	 * Colour bands as {colour, height} pairs, filled at the end of loadMapData.
	 */
	private int[][] routes;
	// Sine table in 5 degree steps, scaled by 256
	private final int[] sinTable = {0, 22, 44, 66, 87, 108, 127, 146, 164, 181, 196, 209, 221, 232, 240, 247, 252, 255, 256,
			255, 252, 247, 240, 232, 221, 209, 196, 181, 164, 146, 127, 108, 87, 66, 44, 22, 0, -22, -44, -66, -87,
			-108, -128, -146, -164, -181, -196, -209, -221, -232, -240, -247, -252, -255, -256, -255, -252, -247, -240,
			-232, -221, -209, -196, -181, -164, -146, -128, -108, -87, -66, -44, -22};
	// Cosine table in 5 degree steps, scaled by 256
	private final int[] cosTable = {256, 255, 252, 247, 240, 232, 221, 209, 196, 181, 164, 146, 128, 108, 87, 66, 44, 22, 0,
			-22, -44, -66, -87, -108, -127, -146, -164, -181, -196, -209, -221, -232, -240, -247, -252, -255, -256,
			-255, -252, -247, -240, -232, -221, -209, -196, -181, -164, -146, -128, -108, -87, -66, -44, -22, 0, 22, 44,
			66, 87, 108, 128, 146, 164, 181, 196, 209, 221, 232, 240, 247, 252, 255};
	// Tangent table in 5 degree steps, scaled by 256
	private final int[] tanTable = {0, 22, 45, 68, 93, 119, 147, 179, 214, 255, 305, 365, 443, 548, 703, 955, 1451, 2926};
	/**
	 * 72-entry sin/cos tables cover 0 to 355 degrees, so index i means i*5 degrees, e.g. index 18
	 * gives 256 (1.0) for sine.
	 */
	private String[][] texts = new String[22][3];
	private boolean active = false;
	private int tick = 0;
	private final int ZERO;
	private final int ONE;
	private final int TWO;
	private final int THREE;
	private final int FOUR;
	private final int FIVE;
	private final int SIX;
	private final int SEVEN;
	private final int[][] scaleSteps;
	private int[] stepCounters;
	public static boolean staticToggle = false;
	
	public GameView(GameEngine setup, SnoopyRedBaron game, int level) {
		ZERO = 0;
		ONE = 1;
		TWO = 2;
		THREE = 3;
		FOUR = 4;
		FIVE = 5;
		SIX = 6;
		SEVEN = 7;
		// In each row only the last value changes, doubling from 2048 up to 131072 over the seven
		// rows; stepCounters has one counter per row.
		scaleSteps = new int[][]{{256, 131072, 131072, 256, 2048}, {256, 131072, 131072, 256, 4096},
				{256, 131072, 131072, 256, 8192}, {256, 131072, 131072, 256, 16384}, {256, 131072, 131072, 256, 32768},
				{256, 131072, 131072, 256, 65536}, {256, 131072, 131072, 256, 131072}};
		stepCounters = new int[7];
		this.engine = setup;
		this.game = game;
		this.resources = this.engine.assets;

		this.state[7] = -1;

		this.state[0] = level;

		// Drops any earlier level tables and marks assets uninitialised before the heap-heavy load
		// below, so the collector can reclaim them first.
		this.actors = null;
		this.entries = null;
		this.objects = null;
		this.frames = null;
		this.flags = null;
		GameAssets.initialised = 0;

		this.routes = null;
		System.gc();

		this.state[25] = 3;
		this.state[27] = 3;
		this.state[28] = 0;
		this.state[23] = 0;
		this.state[20] = 0;
		this.state[21] = 0;
		this.state[29] = 0;
		this.state[19] = 1;
		this.state[109] = -1;
		this.state[111] = 0;
		this.state[110] = 0;
		
		this.state[12] = 122880;
		this.state[13] = 61440;
		
		// Progress climbs from 40 here through 47, 50, 52, 55 to 65 inside loadMapData.
		this.engine.setProgress(40);
		
		this.loadMapData();
		
		this.loadObjects();
		
		this.updateState();
		
	}

	// Loads the current level's data, retrying until it succeeds
	private void loadMapData() {
		// Each pass rereads the whole resource from scratch; the method returns only when a pass
		// finishes without any Exception or Error and config[21] is 0.
		while(true) {
			byte[] data = null;
			boolean failed = false;
			try {
				// config[42] is split into a file number and a record within it, e.g. 7 with
				// config[36] = 5 selects maps1.bin, record 2.
				int group = this.engine.config[42]/this.engine.config[36];
				int val_ = this.engine.config[42] % this.engine.config[36];
				String path = new StringBuffer().append("maps").append(group).append(".bin").toString();
				InputStream file = this.getClass().getResourceAsStream("/"+path);
				// The stream is opened once to measure its length and again to read it, since the
				// byte array must be sized first.
				int rawdat_l = this.engine.streamLength(file);
				file.close();

				byte[] rawData = new byte[rawdat_l];
				file = this.getClass().getResourceAsStream("/"+path);
				file.read(rawData);
				file.close();

				this.engine.setProgress(47);
				int offset = 0;
				// The file starts with a 2-byte big-endian record count followed by a table of
				// 4-byte start offsets; skipping val_*4 lands on this record's entry.
				int numLevels = ((rawData[offset++] & 255) << 8) | ((rawData[offset++] & 255) << 0);
				offset = offset + val_*4;

				int levelStart = ((rawData[offset++] & 255) << 24) | ((rawData[offset++] & 255) << 16) | ((rawData[offset++] & 255) << 8) | ((rawData[offset++] & 255) << 0);
				int levelEnd;
				// The next table entry marks where this record ends, except for the last record,
				// which runs to the end of the file.
				if(val_ != numLevels-1) {
					levelEnd = ((rawData[offset++] & 255) << 24) | ((rawData[offset++] & 255) << 16) | ((rawData[offset++] & 255) << 8) | ((rawData[offset++] & 255) << 0);
				}else {
					levelEnd = rawData.length;
				}

				data = new byte[(levelEnd-levelStart)];
				System.arraycopy(rawData, levelStart, data, 0, data.length);
				rawData = null;	// release heap
				System.gc();

				this.engine.setProgress(50);

				offset = 0;
				int version = ((data[offset++] & 255) << 8) | ((data[offset++] & 255) << 0);

				// Three palette indices: bottom, middle and top colours used by the band blending
				// at the end.
				this.state[116] = ((data[offset++] & 255) << 24) | ((data[offset++] & 255) << 16) | ((data[offset++] & 255) << 8) | ((data[offset++] & 255) << 0);
				this.state[117] = ((data[offset++] & 255) << 24) | ((data[offset++] & 255) << 16) | ((data[offset++] & 255) << 8) | ((data[offset++] & 255) << 0);
				this.state[118] = ((data[offset++] & 255) << 24) | ((data[offset++] & 255) << 16) | ((data[offset++] & 255) << 8) | ((data[offset++] & 255) << 0);

				int lowerBands = ((data[offset++] & 255) << 24) | ((data[offset++] & 255) << 16) | ((data[offset++] & 255) << 8) | ((data[offset++] & 255) << 0);
				int upperBands = ((data[offset++] & 255) << 24) | ((data[offset++] & 255) << 16) | ((data[offset++] & 255) << 8) | ((data[offset++] & 255) << 0);

				int lowerPercent = ((data[offset++] & 255) << 24) | ((data[offset++] & 255) << 16) | ((data[offset++] & 255) << 8) | ((data[offset++] & 255) << 0);
				int upperPercent = ((data[offset++] & 255) << 24) | ((data[offset++] & 255) << 16) | ((data[offset++] & 255) << 8) | ((data[offset++] & 255) << 0);
				// Invalid or oversized band percentages fall back to 20% each, keeping the sum
				// within 100.
				if(lowerPercent > 0 && upperPercent > 0 && (lowerPercent+upperPercent) <= 100) {
				}else {
					lowerPercent = 20;
					upperPercent = 20;
				}

				this.state[40] = ((data[offset++] & 255) << 24) | ((data[offset++] & 255) << 16) | ((data[offset++] & 255) << 8) | ((data[offset++] & 255) << 0);
				this.state[41] = ((data[offset++] & 255) << 24) | ((data[offset++] & 255) << 16) | ((data[offset++] & 255) << 8) | ((data[offset++] & 255) << 0);

				// Fields multiplied by config[37] are distances scaled by the same factor as the
				// map size and tables below.
				this.state[42] = (((data[offset++] & 255) << 24) | ((data[offset++] & 255) << 16) | ((data[offset++] & 255) << 8) | ((data[offset++] & 255) << 0))*this.engine.config[37];
				this.state[43] = (((data[offset++] & 255) << 24) | ((data[offset++] & 255) << 16) | ((data[offset++] & 255) << 8) | ((data[offset++] & 255) << 0))*this.engine.config[37];
				this.state[44] = ((data[offset++] & 255) << 24) | ((data[offset++] & 255) << 16) | ((data[offset++] & 255) << 8) | ((data[offset++] & 255) << 0);
				this.state[45] = (((data[offset++] & 255) << 24) | ((data[offset++] & 255) << 16) | ((data[offset++] & 255) << 8) | ((data[offset++] & 255) << 0))*this.engine.config[37];
				this.state[46] = (((data[offset++] & 255) << 24) | ((data[offset++] & 255) << 16) | ((data[offset++] & 255) << 8) | ((data[offset++] & 255) << 0))*this.engine.config[37];
				// Converts a whole percentage to 1/256 fixed point, e.g. 50 becomes (50<<8)/100 =
				// 128.
				this.state[53] = ((((data[offset++] & 255) << 24) | ((data[offset++] & 255) << 16) | ((data[offset++] & 255) << 8) | ((data[offset++] & 255) << 0)) << 8)/100;
				this.state[54] = ((((data[offset++] & 255) << 24) | ((data[offset++] & 255) << 16) | ((data[offset++] & 255) << 8) | ((data[offset++] & 255) << 0)) << 8)/100;
				this.state[55] = ((((data[offset++] & 255) << 24) | ((data[offset++] & 255) << 16) | ((data[offset++] & 255) << 8) | ((data[offset++] & 255) << 0)) << 8)/100;
				this.state[56] = ((((data[offset++] & 255) << 24) | ((data[offset++] & 255) << 16) | ((data[offset++] & 255) << 8) | ((data[offset++] & 255) << 0)) << 8)/100;

				this.state[16] = ((data[offset++] & 255) << 24) | ((data[offset++] & 255) << 16) | ((data[offset++] & 255) << 8) | ((data[offset++] & 255) << 0);
				this.state[17] = ((data[offset++] & 255) << 24) | ((data[offset++] & 255) << 16) | ((data[offset++] & 255) << 8) | ((data[offset++] & 255) << 0);

				this.state[14] = ((data[offset++] & 255) << 24) | ((data[offset++] & 255) << 16) | ((data[offset++] & 255) << 8) | ((data[offset++] & 255) << 0);

				this.state[39] = ((((data[offset++] & 255) << 24) | ((data[offset++] & 255) << 16) | ((data[offset++] & 255) << 8) | ((data[offset++] & 255) << 0)) << 8)/100;
				this.state[48] = ((data[offset++] & 255) << 24) | ((data[offset++] & 255) << 16) | ((data[offset++] & 255) << 8) | ((data[offset++] & 255) << 0);
				this.state[47] = ((data[offset++] & 255) << 24) | ((data[offset++] & 255) << 16) | ((data[offset++] & 255) << 8) | ((data[offset++] & 255) << 0);

				this.state[70] = ((data[offset++] & 255) << 24) | ((data[offset++] & 255) << 16) | ((data[offset++] & 255) << 8) | ((data[offset++] & 255) << 0);
				this.state[51] = ((data[offset++] & 255) << 24) | ((data[offset++] & 255) << 16) | ((data[offset++] & 255) << 8) | ((data[offset++] & 255) << 0);
				this.state[51] = this.state[51]*this.engine.config[37];

				this.state[103] = ((data[offset++] & 255) << 24) | ((data[offset++] & 255) << 16) | ((data[offset++] & 255) << 8) | ((data[offset++] & 255) << 0);

				this.state[104] = ((data[offset++] & 255) << 24) | ((data[offset++] & 255) << 16) | ((data[offset++] & 255) << 8) | ((data[offset++] & 255) << 0);
				this.state[106] = ((data[offset++] & 255) << 24) | ((data[offset++] & 255) << 16) | ((data[offset++] & 255) << 8) | ((data[offset++] & 255) << 0);

				this.state[50] = ((data[offset++] & 255) << 24) | ((data[offset++] & 255) << 16) | ((data[offset++] & 255) << 8) | ((data[offset++] & 255) << 0);

				// Reset per-type counts, ids and templates
				this.engine.setProgress(52);
				// Every type starts with count 0 and id -1, so types absent from the record keep
				// no slots.
				for(int i = 0; i < 83; ++i) {
					this.state[131+i] = 0;
					this.state[297+i] = -1;
					this.templates[i] = null;
				}
				
				// Per-type count and id entries
				int count = ((data[offset++] & 255) << 8) | ((data[offset++] & 255) << 0);
				
				for(int i = 0; i < count; ++i) {
					// Each record entry is three big-endian shorts: type, count, id.
					int type = ((data[offset++] & 255) << 8) | ((data[offset++] & 255) << 0);
					this.state[131+type] = ((data[offset++] & 255) << 8) | ((data[offset++] & 255) << 0);
					this.state[297+type] = ((data[offset++] & 255) << 8) | ((data[offset++] & 255) << 0);
				}

				int nextId = 53;

				// Types 51 to 82 always get exactly one slot and consecutive ids 53 to 84,
				// overriding whatever the record gave them.
				for(int i = 51; i < 83; ++i) {
					this.state[297+i] = nextId;
					this.state[131+i] = 1;
					++count;
					++nextId;
				}

				// Start offset of each type's block in the actor array
				int total = 0;
				// Prefix sum of the counts, e.g. counts 2, 0, 3 give starts 0, 2, 2 and a total of
				// 5, so each type owns a contiguous block of actors.
				for(int i = 0; i < 83; ++i) {
					this.state[214+i] = total;
					total += this.state[131+i];
				}
				this.actors = new Actor[total];

				// Map size
				this.engine.setProgress(55);
				// Map width and height, both scaled by config[37].
				this.state[8] = ((data[offset++] & 255) << 8) | ((data[offset++] & 255) << 0);
				this.state[9] = ((data[offset++] & 255) << 8) | ((data[offset++] & 255) << 0);
				this.state[8] = this.state[8]*this.engine.config[37];
				this.state[9] = this.state[9]*this.engine.config[37];

				int numObjects = ((data[offset++] & 255) << 8) | ((data[offset++] & 255) << 0);
				this.entries = new short[numObjects][4];
				// Each entry holds type, scaled x, scaled y and a flag that starts at 0.
				for(int i = 0; i < numObjects; ++i) {
					this.entries[i][0] = (short) (((data[offset++] & 65280)) | ((data[offset++] & 255) << 0));
					this.entries[i][1] = (short) (((data[offset++] & 255) << 8) | ((data[offset++] & 255) << 0));
					this.entries[i][1] = (short)(this.entries[i][1]*this.engine.config[37]);
					this.entries[i][2] = (short) (((data[offset++] & 255) << 8) | ((data[offset++] & 255) << 0));
					this.entries[i][2] = (short)(this.entries[i][2]*this.engine.config[37]);
					this.entries[i][3] = 0;
					// Tallies entries into category counters in state[88..93]; other types are
					// stored but not counted.
					switch(this.entries[i][0]) {
					case 0:
					case 1:
					case 2:
						this.state[88]++;
						break;
					case 3:
					case 4:
						// When the config value selected by config[43] is below 2, types 3 and 4
						// are flagged -1 and left out of the state[89] tally.
						if(this.engine.config[118+this.engine.config[43]] < 2) {
							this.entries[i][3] = -1;
							break;
						}
						this.state[89]++;
						break;
					case 5:
						this.state[92]++;
						break;
					case 6:
					case 7:
					case 8:
					case 9:
						this.state[91]++;
						break;
					case 21:
						this.state[90]++;
						break;
					case 25:
						this.state[93]++;
						break;
					default:
						break;
					}
				}
				this.engine.setProgress(65);
				count = ((data[offset++] & 255) << 8) | ((data[offset++] & 255) << 0);
				this.objects = new short[count][5];
				// Each object is five shorts; the last four are scaled by config[37], the first is
				// kept as read.
				for(int i = 0; i < count; ++i) {
					this.objects[i][0] = (short) (((data[offset++] & 255) << 8) | ((data[offset++] & 255) << 0));
					this.objects[i][1] = (short) (((data[offset++] & 255) << 8) | ((data[offset++] & 255) << 0));
					this.objects[i][1] = (short)(this.objects[i][1]*this.engine.config[37]);
					this.objects[i][2] = (short) (((data[offset++] & 255) << 8) | ((data[offset++] & 255) << 0));
					this.objects[i][2] = (short)(this.objects[i][2]*this.engine.config[37]);
					this.objects[i][3] = (short) (((data[offset++] & 255) << 8) | ((data[offset++] & 255) << 0));
					this.objects[i][3] = (short)(this.objects[i][3]*this.engine.config[37]);
					this.objects[i][4] = (short) (((data[offset++] & 255) << 8) | ((data[offset++] & 255) << 0));
					this.objects[i][4] = (short)(this.objects[i][4]*this.engine.config[37]);
				}

				data = null;	// release heap
				System.gc();

				// Percentages become pixel heights of the map, e.g. height 1000 at 20% gives 200.
				lowerPercent = this.state[9]*lowerPercent/100;
				upperPercent = this.state[9]*upperPercent/100;

				// Colour bands: {colour, height}, the middle band takes the remaining height
				this.routes = new int[(lowerBands+upperBands+1)][2];
				int band = 0;
				this.routes[lowerBands][0] = GameAssets.palette[this.state[117]];
				this.routes[lowerBands][1] = this.state[9];

				// Lower bands blend from the bottom colour toward the middle one, e.g. 4 bands
				// over 200 pixels are 50 high each with blend steps 0, 25, 50, 75.
				for(int i = 0; i < lowerBands; ++i) {
					this.routes[band][0] = this.engine.blendColor(GameAssets.palette[this.state[116]],GameAssets.palette[this.state[117]],(100*i)/lowerBands);
					this.routes[band][1] = (lowerPercent/lowerBands);
					// At least one pixel per band, so many bands over a small height still each
					// show.
					if(this.routes[band][1] < 1) {
						this.routes[band][1] = 1;
					}

					this.routes[lowerBands][1] -= this.routes[band][1];
					++band;
				}

				// Steps over the middle band so the upper bands follow it in the array.
				++band;

				// Upper bands blend from the middle colour toward the top colour, with the same
				// height rule as the lower ones.
				for(int i = 0; i < upperBands; ++i) {
					this.routes[band][0] = this.engine.blendColor(GameAssets.palette[this.state[117]],GameAssets.palette[this.state[118]],(100*i)/upperBands);
					this.routes[band][1] = (upperPercent/upperBands);
					if(this.routes[band][1] < 1) {
						this.routes[band][1] = 1;
					}

					this.routes[lowerBands][1] -= this.routes[band][1];
					++band;
				}
			}catch(Exception ex) {
				// Errors are caught too, so failures such as running out of memory also lead to
				// another pass.
				failed = true;
			}catch(Error err) {
				failed = true;
			}

			if(!failed && this.engine.config[21] == 0) {
				return;
			}
		}
	}
}
