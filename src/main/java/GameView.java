/*
 * Builds a game screen for one level: the constructor resets a shared int state array, then
 * loadMapData reads that level's record out of a packed binary map resource. The record is split
 * into state slots, per-type actor counts and ids, an entry table, an object table and a list of
 * sky colour bands. Many later values are addressed only by their index in state, so the slot
 * layout set here must match whatever reads it. After loading, the constructor calls loadObjects
 * and then updateState, in that order, because both run on the tables filled here.
 */
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;

public class GameView implements Screen {
	// A reference to the main application class.
	private SnoopyRedBaron game;
	// A reference to the Game Engine.
	private GameEngine engine;
	// Resource manager.
	private GameAssets resources;
	/**
	 * Flat store of level values; 380 slots exactly fit the three 83-wide per-type blocks at 131
	 * (count), 214 (start offset) and 297 (id), since 297+83 = 380.
	 *
	 * For template x (0 to 82), state[297+x] is its object index (negative skips it), state[214+x]
	 * its first actor slot and state[131+x] its copy count.
	 *
	 * Shared numbered registers. state[0] and state[1] hold the screen state and substate,
	 * state[10] and state[11] hold the camera origin in fixed point, and state[245] holds the slot
	 * of the actor that other actors track and spawn from.
	 *
	 * Global state slots read and written by index; in moveActor slot 0 is the global mode, 22 the
	 * speed and 23 the heading.
	 *
	 * Shared state read by paint: slot 0 is the mode, 10 and 11 the camera in fixed point, 128 to
	 * 130 the box, tile and text counts, and 60 to 63 the dialog rectangle.
	 *
	 * Shared screen state read and written by index throughout; for example [0] and [7] choose the
	 * input handler, [245] is the index of the actor that input steers, and [76], [77], [79],
	 * [80], [81] tally what processSequence clears.
	 *
	 * Shared int slots read by index. state[0] picks behaviour, state[4] is 1 while setState runs,
	 * state[6] keeps the last menu selection, state[7] the current screen id, state[12] and
	 * state[13] the range ahead of and behind the player, and state[245] the player's actor index.
	 *
	 * Shared game state of 380 int slots; speed and angle values in it are kept shifted left by 8,
	 * and the code shifts them right by 8 before comparing or showing them.
	 *
	 * Game state values. Indices 10 and 11 hold the camera position in 8.8 fixed point.
	 *
	 * Numbered slots shared between methods in place of separate fields. Here 120 and 122 are the
	 * sub-block and record cursors used while parsing, and 121 is the sub-block count read from
	 * the block header. Slots 128 to 130 are zeroed whenever boxes, tiles and textBlocks are
	 * allocated or released.
	 *
	 * Shared integer state addressed by index. Here, 120 is the current step, 121 the step count,
	 * 122 the entry count of that step and 123 the step-finished flag. 124 holds an interpolation
	 * percentage, 128 to 130 hold the record counts of boxes, tiles and textBlocks, and 214
	 * onward maps script actor ids to indices in actors.
	 */
	public int[] state = new int[380];
	/**
	 * The loading branches test this for null to choose between calling loadEvents and calling
	 * runEvents. The script is therefore loaded again on every tick until this field becomes
	 * non-null.
	 *
	 * Read by the drawSprites helper, not directly here.
	 *
	 * Parsed event records as [sub-block][record][field]. Field 0 is the command type, field 1 is
	 * set to 0, and the command's own values start at field 2 or 3. Null means no block is loaded,
	 * which is what lets loadEvents run.
	 *
	 * Script data indexed as [step][entry][field]. Field 0 is the event type, and type 0 ends the
	 * step. Field 1 is the done flag, field 2 is usually a countdown, and the remaining fields are
	 * type-specific arguments.
	 */
	private int[][][] events;
	/**
	 * Flat records of 8 ints: [1] fill color, [2..5] x, y, width, height in fixed point, [6]
	 * border color or negative for none, [7] visible flag.
	 *
	 * Flat table of 8-int records keyed by field 0. Field 1 is the value animated by type 6 and
	 * field 7 is the active flag.
	 */
	private int[] boxes;
	/**
	 * Flat records of 7 ints: [1] low 12 bits are the image, [2..3] fixed-point position, [4..5]
	 * repeat counts minus one, [6] visible flag.
	 *
	 * Flat table of 7-int records keyed by field 0, with field 6 as the active flag.
	 */
	private int[] tiles;
	/**
	 * Flat records of 11 ints: [2] font, [3..6] fixed-point box, [7] alignment code, [8] line
	 * count, [9] first index into textLines, [10] visible flag.
	 *
	 * Flat table of 11-int records keyed by field 0. Fields 8 and 9 hold a line count and where
	 * those lines start in textLines, and field 10 is an active flag.
	 */
	private int[] textBlocks;
	private String[] textLines;
	// Actor data lists.
	/**
	 * Actors by slot. In each data array, data[0] selects the movement kind, data[1] indexes
	 * templates, data[2] and data[3] are the width and height in pixels, data[7] is the phase (0
	 * means skipped), and data[13] and data[14] give the count and first row of the actor's
	 * entries in frames.
	 *
	 * The entry at index state[274] is the actor whose attributes 19 and 22 both loadEvents and
	 * releaseEvents reset.
	 */
	private Actor[] actors;
	/**
	 * Entry rows: column 0 holds the type that processSequence matches, and column 3 is set to -1
	 * to mark a row as cleared.
	 *
	 * Level entries: performAction and checkTriggers use index 0 as the type to spawn, 1 and 2 as
	 * a position that is shifted left by 8 when spawned, and 3 as a status where 0 means
	 * spawnable, 1 means spawned and -1 means never spawn again.
	 *
	 * Map entries referenced by an actor's data[16]. On release, setState sets column 3 to -1 if
	 * the actor was in mode 3; otherwise it sets it to 0 unless it is already -1.
	 */
	private short[][] entries;
	/**
	 * One slot per actor type; 83 matches the type range used by the per-type blocks in state.
	 *
	 * Per-type defaults indexed by an actor's data[1]. Direction-reversal timers are reloaded from
	 * the template's matching field each time they expire.
	 *
	 * Template actors; performAction copies data[19] and data[20] from template 32 into new actors
	 * spawned from it.
	 *
	 * Indexed by spawn group; spawn copies data[29] from templates[group] into type 4 actors.
	 */
	private Actor[] templates = new Actor[83];
	/**
	 * Track segments, one row each: [0] type choosing the edge sprite, [1] slope subtracted from Y
	 * per step, [2] step width, [3] start X, [4] start Y, in pixels. The scans assume [3] ascends
	 * from row to row.
	 */
	private short[][] trackSegments;
	// Render items: [0] sprite id, [1] x, [2] y, [3] layer, [6] visible.
	/**
	 * Each actor owns data[13] consecutive rows starting at data[14]. Column 4 is the current
	 * frame, and column 5 is the time spent on it, which grows by 100 per tick.
	 */
	private short[][] frames;  // [item][image, x, y, extra, frame, frame time, visible]
	/**
	 * Indices into frames of the visible items, sorted and ended by -1, so it must hold one more
	 * slot than the number of visible items.
	 */
	private short[] drawOrder;
	/**
	 * Colour bands as {colour, height} pairs, filled at the end of loadMapData.
	 *
	 * Bands are read in order from index 0, each one starting where the previous one ended.
	 */
	private int[][] skyBands;
	/**
	 * 72-entry sin/cos tables cover 0 to 355 degrees, so index i means i*5 degrees, e.g. index 18
	 * gives 256 (1.0) for sine.
	 */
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
	// tan(i * 5 degrees) scaled by 256
	private final int[] tanTable = {0, 22, 45, 68, 93, 119, 147, 179, 214, 255, 305, 365, 443, 548, 703, 955, 1451, 2926};
	/**
	 * Rows of the score tables: column 0 holds the label, column 1 the count or value, and column
	 * 2 the points. state[99] counts the rows filled, and state[100] counts how many of them fit
	 * on screen.
	 *
	 * List rows for modes 23 and 24, up to 22 rows of three strings; state[75] is the first
	 * visible row.
	 *
	 * Rows of display text: column 0 holds a wrapped line and column 1 a value string, both filled
	 * by appendText.
	 */
	private String[][] tableRows = new String[22][3];
	/**
	 * Shown after the "x" in the mode 24 header unless the first list row holds otherText[78].
	 */
	private int entryCount = 0;
	/**
	 * Seven key sequences; a row's length is the number of matching keys in a row needed to
	 * complete it.
	 */
	private final int[][] keySequences;
	/**
	 * Current position within each row of keySequences, one slot per sequence; it must have at
	 * least seven slots because processSequence always walks seven.
	 */
	private int[] stepCounters;
	
	public GameView(GameEngine engine, SnoopyRedBaron game, int level) {
		// In each row only the last value changes, doubling from 2048 up to 131072 over the seven
		// rows; stepCounters has one counter per row.
		keySequences = new int[][]{{256, 131072, 131072, 256, 2048}, {256, 131072, 131072, 256, 4096},
				{256, 131072, 131072, 256, 8192}, {256, 131072, 131072, 256, 16384}, {256, 131072, 131072, 256, 32768},
				{256, 131072, 131072, 256, 65536}, {256, 131072, 131072, 256, 131072}};
		stepCounters = new int[7];
		this.engine = engine;
		this.game = game;
		this.resources = this.engine.assets;

		this.state[7] = -1;

		this.state[0] = level;

		// Drops any earlier level tables and marks assets uninitialised before the heap-heavy load
		// below, so the collector can reclaim them first.
		this.actors = null;
		this.entries = null;
		this.trackSegments = null;
		this.frames = null;
		this.drawOrder = null;
		GameAssets.curveCount = 0;

		this.skyBands = null;
		System.gc();

		this.state[25] = 3;
		this.state[27] = 3;
		this.state[28] = 0;
		this.state[STA_ANGLE] = 0;
		this.state[20] = 0;
		this.state[21] = 0;
		this.state[29] = 0;
		this.state[STA_COUNTER] = 1;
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
		// finishes without any Exception or Error and vars[21] is 0.
		while(true) {
			byte[] data = null;
			boolean failed = false;
			try {
				// vars[42] is split into a file number and a record within it, e.g. 7 with
				// vars[36] = 5 selects maps1.bin, record 2.
				int group = this.engine.vars[42]/this.engine.vars[36];
				int record = this.engine.vars[42] % this.engine.vars[36];
				String path = "maps" + group + ".bin";
				InputStream file = this.getClass().getResourceAsStream("/"+path);
				// The stream is opened once to measure its length and again to read it, since the
				// byte array must be sized first.
				int fileLength = this.engine.streamLength(file);
				file.close();

				byte[] rawData = new byte[fileLength];
				file = this.getClass().getResourceAsStream("/"+path);
				GameEngine.readFully(file, rawData);
				file.close();

				this.engine.setProgress(47);
				int offset = 0;
				// The file starts with a 2-byte big-endian record count followed by a table of
				// 4-byte start offsets; skipping record*4 lands on this record's entry.
				int numLevels = ((rawData[offset++] & 255) << 8) | ((rawData[offset++] & 255) << 0);
				offset = offset + record*4;

				int levelStart = ((rawData[offset++] & 255) << 24) | ((rawData[offset++] & 255) << 16) | ((rawData[offset++] & 255) << 8) | ((rawData[offset++] & 255) << 0);
				int levelEnd;
				// The next table entry marks where this record ends, except for the last record,
				// which runs to the end of the file.
				if(record != numLevels-1) {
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

				// Fields multiplied by vars[37] are distances scaled by the same factor as the
				// map size and tables below.
				this.state[42] = (((data[offset++] & 255) << 24) | ((data[offset++] & 255) << 16) | ((data[offset++] & 255) << 8) | ((data[offset++] & 255) << 0))*this.engine.vars[37];
				this.state[43] = (((data[offset++] & 255) << 24) | ((data[offset++] & 255) << 16) | ((data[offset++] & 255) << 8) | ((data[offset++] & 255) << 0))*this.engine.vars[37];
				this.state[44] = ((data[offset++] & 255) << 24) | ((data[offset++] & 255) << 16) | ((data[offset++] & 255) << 8) | ((data[offset++] & 255) << 0);
				this.state[45] = (((data[offset++] & 255) << 24) | ((data[offset++] & 255) << 16) | ((data[offset++] & 255) << 8) | ((data[offset++] & 255) << 0))*this.engine.vars[37];
				this.state[46] = (((data[offset++] & 255) << 24) | ((data[offset++] & 255) << 16) | ((data[offset++] & 255) << 8) | ((data[offset++] & 255) << 0))*this.engine.vars[37];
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
				this.state[51] = this.state[51]*this.engine.vars[37];

				this.state[103] = ((data[offset++] & 255) << 24) | ((data[offset++] & 255) << 16) | ((data[offset++] & 255) << 8) | ((data[offset++] & 255) << 0);

				this.state[104] = ((data[offset++] & 255) << 24) | ((data[offset++] & 255) << 16) | ((data[offset++] & 255) << 8) | ((data[offset++] & 255) << 0);
				this.state[STA_GAMEMODE] = ((data[offset++] & 255) << 24) | ((data[offset++] & 255) << 16) | ((data[offset++] & 255) << 8) | ((data[offset++] & 255) << 0);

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
				// Map width and height, both scaled by vars[37].
				this.state[8] = ((data[offset++] & 255) << 8) | ((data[offset++] & 255) << 0);
				this.state[9] = ((data[offset++] & 255) << 8) | ((data[offset++] & 255) << 0);
				this.state[8] = this.state[8]*this.engine.vars[37];
				this.state[9] = this.state[9]*this.engine.vars[37];

				int numObjects = ((data[offset++] & 255) << 8) | ((data[offset++] & 255) << 0);
				this.entries = new short[numObjects][4];
				// Each entry holds type, scaled x, scaled y and a flag that starts at 0.
				for(int i = 0; i < numObjects; ++i) {
					this.entries[i][0] = (short) (((data[offset++] & 65280)) | ((data[offset++] & 255) << 0));
					this.entries[i][1] = (short) (((data[offset++] & 255) << 8) | ((data[offset++] & 255) << 0));
					this.entries[i][1] = (short)(this.entries[i][1]*this.engine.vars[37]);
					this.entries[i][2] = (short) (((data[offset++] & 255) << 8) | ((data[offset++] & 255) << 0));
					this.entries[i][2] = (short)(this.entries[i][2]*this.engine.vars[37]);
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
						// When the vars value selected by vars[43] is below 2, types 3 and 4
						// are flagged -1 and left out of the state[89] tally.
						if(this.engine.vars[118+this.engine.vars[43]] < 2) {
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
				this.trackSegments = new short[count][5];
				// Each object is five shorts; the last four are scaled by vars[37], the first is
				// kept as read.
				for(int i = 0; i < count; ++i) {
					this.trackSegments[i][0] = (short) (((data[offset++] & 255) << 8) | ((data[offset++] & 255) << 0));
					this.trackSegments[i][1] = (short) (((data[offset++] & 255) << 8) | ((data[offset++] & 255) << 0));
					this.trackSegments[i][1] = (short)(this.trackSegments[i][1]*this.engine.vars[37]);
					this.trackSegments[i][2] = (short) (((data[offset++] & 255) << 8) | ((data[offset++] & 255) << 0));
					this.trackSegments[i][2] = (short)(this.trackSegments[i][2]*this.engine.vars[37]);
					this.trackSegments[i][3] = (short) (((data[offset++] & 255) << 8) | ((data[offset++] & 255) << 0));
					this.trackSegments[i][3] = (short)(this.trackSegments[i][3]*this.engine.vars[37]);
					this.trackSegments[i][4] = (short) (((data[offset++] & 255) << 8) | ((data[offset++] & 255) << 0));
					this.trackSegments[i][4] = (short)(this.trackSegments[i][4]*this.engine.vars[37]);
				}

				data = null;	// release heap
				System.gc();

				// Percentages become pixel heights of the map, e.g. height 1000 at 20% gives 200.
				lowerPercent = this.state[9]*lowerPercent/100;
				upperPercent = this.state[9]*upperPercent/100;

				// Colour bands: {colour, height}, the middle band takes the remaining height
				this.skyBands = new int[(lowerBands+upperBands+1)][2];
				int band = 0;
				this.skyBands[lowerBands][0] = GameAssets.palette[this.state[117]];
				this.skyBands[lowerBands][1] = this.state[9];

				// Lower bands blend from the bottom colour toward the middle one, e.g. 4 bands
				// over 200 pixels are 50 high each with blend steps 0, 25, 50, 75.
				for(int i = 0; i < lowerBands; ++i) {
					this.skyBands[band][0] = this.engine.blendColor(GameAssets.palette[this.state[116]],GameAssets.palette[this.state[117]],(100*i)/lowerBands);
					this.skyBands[band][1] = (lowerPercent/lowerBands);
					// At least one pixel per band, so many bands over a small height still each
					// show.
					if(this.skyBands[band][1] < 1) {
						this.skyBands[band][1] = 1;
					}

					this.skyBands[lowerBands][1] -= this.skyBands[band][1];
					++band;
				}

				// Steps over the middle band so the upper bands follow it in the array.
				++band;

				// Upper bands blend from the middle colour toward the top colour, with the same
				// height rule as the lower ones.
				for(int i = 0; i < upperBands; ++i) {
					this.skyBands[band][0] = this.engine.blendColor(GameAssets.palette[this.state[117]],GameAssets.palette[this.state[118]],(100*i)/upperBands);
					this.skyBands[band][1] = (upperPercent/upperBands);
					if(this.skyBands[band][1] < 1) {
						this.skyBands[band][1] = 1;
					}

					this.skyBands[lowerBands][1] -= this.skyBands[band][1];
					++band;
				}
			}catch(Exception ex) {
				// Errors are caught too, so failures such as running out of memory also lead to
				// another pass.
				failed = true;
			}catch(Error err) {
				failed = true;
			}

			if(!failed && this.engine.vars[21] == 0) {
				return;
			}
		}
	}

/*
 * Builds this screen's object data and runs pending engine commands. loadObjects reads object.bin,
 * cuts out each selected object's bytes as a template, adjusts some type-specific fields with
 * tessellateCurve, then clones each template into the actors array. Each clone gets a running
 * offset, and the final total sizes frames and drawOrder. loadObjects and updateState retry after any
 * failure, and keep looping while vars[21] is nonzero. init handles the command code in
 * vars[22] between engine.beginUpdate and endUpdate.
 */
	private TextItem display;

	private void loadObjects() {
		boolean repeat=false;
		do {
			repeat=false;
			try {
				byte[] buf = new byte[6008];
				int pos=0;
				InputStream is = getClass().getResourceAsStream("/object.bin"); 
				GameEngine.readFully(is, buf);
				is.close();
				
				this.engine.setProgress(70);
				// header: number of objects, followed by a table of 4-byte start offsets
				final int objectCount= (buf[pos++] & 0xff) << 8 | (buf[pos++] & 0xff) << 0;
				
				int tablePos=0;
				int objectStart=0;
		
					short nextRow=0;
					for (int type=0; type < 83; type++) {
						if (this.state[297+ type] >= 0) {
							// Offset table entry i sits at 2+4*i as a big-endian int, so index 3
							// reads bytes 14 to 17.
							tablePos=2+this.state[297+ type] * 4;
							objectStart = (buf [tablePos++] & 0xff) << 24 | (buf [tablePos++] & 0xff) << 16 | (buf [tablePos++] & 0xff) << 8| (buf [tablePos++] & 0xff) << 0;
							
							int objectEnd;
							
							// the last object runs to the end of the buffer
							if (this.state[297+ type] == (objectCount-1)) {
								objectEnd = buf.length;
							} else {
								// tablePos now points at the next entry, whose start offset ends this
								// object.
								objectEnd = (buf [tablePos++] & 0xff) << 24 | (buf [tablePos++] & 0xff) << 16 | (buf [tablePos++] & 0xff) << 8| (buf [tablePos++] & 0xff) << 0;
							}

							byte[] objectData= new byte[objectEnd-objectStart];
							System.arraycopy(buf, objectStart, objectData, 0, objectData.length);
							templates[type]=new Actor(type,objectData);
							
							// data[0] picks which fields get rescaled.
							switch (templates[type].data[0]) {
							case 3:
								// Only remainders 0 and 2 set state[57]; with remainder 1 it keeps
								// its old value.
								if (GameEngine.vars[42] %3==0) {
									this.state[57]=this.resources.tessellateCurve(7, templates[type].data[19], GameEngine.vars[37]) | 0x2000;
								} else if (GameEngine.vars[42] %3==2) {
									this.state[57]=this.resources.tessellateCurve(8, templates[type].data[19], GameEngine.vars[37]) | 0x2000;
								}
								break;
							case 4:
								int speed= templates[type].data[19];
								// tessellateCurve gets the magnitude of data[19].
								if (speed<0) {
									speed=-speed;
								}
							
								templates[type].data[27]=(short) this.resources.tessellateCurve(templates[type].data[27] & 0x1fff, speed, GameEngine.vars[37]);
								templates[type].data[28]=(short) this.resources.tessellateCurve(templates[type].data[28] & 0x1fff, speed, GameEngine.vars[37]);
								// Only fields carrying the 0x2000 flag are rescaled; the low 13
								// bits go in and the flag is put back on the result.
								if ((templates[type].data[35] & 0x2000)!=0)  {
									templates[type].data[35]=(short) (this.resources.tessellateCurve(templates[type].data[35] & 0x1fff, templates[type].data[26], GameEngine.vars[37]) | 0x2000);
								}
									
								break;
							case 8:
								if ((templates[type].data[17] & 0x2000)!=0) {
									templates[type].data[17]= (short) (this.resources.tessellateCurve(templates[type].data[17] & 0x1fff, templates[type].data[18], GameEngine.vars[37]) | 0x2000);
								}
								break;
							default:
								break;
							}

							// With data[13]=4 and three copies, the copies get offsets 0, 4 and 8,
							// and nextRow advances by 12.
							for (int copy=0; copy < this.state[131 + type]; copy++) {
								this.actors[this.state[214+ type]+copy]=new Actor(templates[type]);
								this.actors[this.state[214+ type]+copy].data[14]=nextRow;
								nextRow+=this.actors[this.state[214+ type]+copy].data[13];
							}
							}
					}
					
				this.engine.setProgress(90);
				
					// One row of seven shorts for each unit counted across all copies.
					frames= new short[nextRow][7];
				drawOrder= new short[nextRow];
				
			} catch (Exception e) {
				repeat=true;
			} catch (Error err) {
				repeat=true;
			}
		} while (repeat || GameEngine.vars[21]!=0);
	}
	
	private void updateState() {
		boolean repeat;
		do {
			repeat=false;
			
			try {
				// Modes 12 and 13 load image set 2; other modes load set 3 and rebuild two sprites
				// from state[103] and state[104].
				if (state[0]!=STATE_TRACK_INTRO
						&& state[0]!=STATE_WORLD_END)
				{
					resources.loadImages(3);
					final int firstImage= GameAssets.spriteInfo[365][0];
					GameAssets.images[firstImage]=engine.createImage(firstImage, state[103]);
					final int secondImage= GameAssets.spriteInfo[372][0];
					GameAssets.images[secondImage]=engine.createImage(secondImage, state[104]);	
				} else {
					resources.loadImages(2);
				}
			} catch (final Exception e) {
				repeat=true;
			}
		} while (repeat || GameEngine.vars[21]!=0);
	}
	
	public void init() {

		try {
				engine.beginUpdate();
				// Commands 56 and 57 clear vars[22] to -1; 34 and 39 leave it set.
				switch (GameEngine.vars[22]) {
				case 34:
					this.setState(34, false);
					state[25]=0;
					break;
				case 39:
					this.engine.saveFile("redGMD", null);
					
					break;
				case 56:
					if (state[0]==STATE_TRACK_INTRO) {
						loadEvents(0);
						engine.setLabels(GameAssets.otherText[183], null);
					} else if (state[0]==STATE_WORLD_END) {
						
						loadEvents(GameEngine.vars[46]);
						engine.setLabels(GameAssets.otherText[183], null);
					} else if (state[0]==STATE_LESSON) {
						// Mode 14 loads event set 3+vars[45], and the sign of vars[47]
						// picks the message.
						loadEvents(3+GameEngine.vars[45]);
						if (GameEngine.vars[47]>=0) {
							engine.setLabels(GameAssets.otherText[182], null);
						} else {
							engine.setLabels(GameAssets.otherText[186], null);
						}
					}
				
					GameEngine.vars[22]=-1;
					break;
				case 57:
					// Mode 16 is set before releaseEvents runs.
					this.state[0]=STATE_LEVEL_SETUP;
					releaseEvents();
					this.engine.playSound(-1);
					GameEngine.vars[22]=-1;
					break;
				default:
					break;
				}
				this.engine.endUpdate();
		} catch (Exception e) {
			this.engine.endUpdate();
		}
	
	}

/*
 * Drives one tick of the game screen as a state machine keyed on state[0], with a substate in
 * state[1] for the result screens. The loading states choose which image sets and event scripts to
 * load. The playing state advances timers, collisions, triggers and every live actor's movement
 * and animation. The result states commit scores into engine.vars and lay out score tables.
 * Positions are fixed point with 8 fractional bits, so x >> 8 is a pixel and HUD_WIDTH * 256 is
 * one screen width. Branches share data only through state, engine.vars, engine.flags, actors and
 * frames, and most ticks end in handleKeys.
 */
    // Constants
    private static final int STATE_TRACK_INTRO = 12;
    /**
     * Values held in state[0]. The switch in update also handles the unnamed value 4, which picks
     * one of the loading states, and returns at once for any value it does not list.
     */
    private static final int STATE_WORLD_END = 13;
    private static final int STATE_LESSON = 14;
    private static final int STATE_PLAYING = 15;
    private static final int STATE_LEVEL_SETUP = 16;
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
    private TextItem dialog;

    // Game loop update
    public void update() {
        // The outer catch swallows any exception raised during the tick. A bad index therefore
        // skips the rest of the tick, including handleKeys, without any report.
        try {
            // Cases that break continue into the shared event-script and animation code after the
            // switch. Cases that return skip that code entirely.
            switch (state[0]) {
                // Chooses the loading path. vars[43] of 0 or 1 leads to STATE_LESSON.
                // Otherwise a level with vars[42] % 3 == 0 leads to STATE_TRACK_INTRO, and every other
                // level goes straight to STATE_LEVEL_SETUP. Example: vars[43] = 2 and vars[42] =
                // 6 give STATE_TRACK_INTRO.
                case 4: {
                    if (engine.vars[43] == 0 || engine.vars[43] == 1) {
                        // vars[45] selects the event script that the post-switch code loads as 3 +
                        // vars[45]. Example: vars[42] = 2 gives vars[45] = 4, which selects script
                        // 7.
                        engine.vars[45] = engine.vars[42] * 2;
                        state[0] = STATE_LESSON;
                        // reserved is called, the collector is run and the thread pauses for 100
                        // ms, all before loadImages. This lets memory held by the previous image
                        // set be reclaimed before the next set is allocated.
                        resources.reserved(2);
                        System.gc();

                        try {
                            Thread.sleep(100L);
                        } catch (Exception e) {}

                        resources.loadImages(3);
                        engine.playSound(-1, false);
                        break;
                    }

                    // vars[42] % 3 == 0 marks the first level of each group of three. The same
                    // test later decides where the tracked actor starts and whether sound 44
                    // plays.
                    if (engine.vars[42] % 3 == 0) {
                        state[0] = STATE_TRACK_INTRO;
                        resources.reserved(3);
                        System.gc();

                        try {
                            Thread.sleep(100L);
                        } catch (Exception e) {}

                        resources.loadImages(2);
                        engine.playSound(-1, false);
                        break;
                    }

                    // This case returns instead of breaking, so no event script runs this tick.
                    // STATE_LEVEL_SETUP does its whole setup on the next tick.
                    state[0] = STATE_LEVEL_SETUP;
                    return;
                }

                // These three states do nothing inside the switch. Their script loading and
                // running happens in the code after it.
                case STATE_TRACK_INTRO:
                    break;

                case STATE_WORLD_END:
                    break;

                case STATE_LESSON:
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
                        if (state[STA_SPEEDTIME] > 0) {
                            // state[65] reaches 100 on every step and is reset at once, so
                            // state[64] advances once per tick through 0, 1, 2 for as long as
                            // state[37] is counting down.
                            state[STA_SPEEDTIME] -= 100;
                            state[65] += 100;

                            if (state[65] >= 100) {
                                state[65] = 0;
                                if (++state[64] >= 3) {
                                    state[64] = 0;
                                }
                            }

                            if (engine.vars[17] != 0) {
                                engine.playSound(4);
                            }

                            // When the countdown reaches zero, state[19] is set and a type 50
                            // actor is spawned at the tracked actor's position. A negative slot
                            // from spawn skips the follow-up setup.
                            if (state[STA_SPEEDTIME] <= 0) {
                                state[STA_COUNTER] = 1;

                                if (engine.vars[29] == 4) {
                                    engine.playSound(-1);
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
                        if (state[STA_ELIXIRTIME] > 0) {
                            state[STA_ELIXIRTIME] -= 100;
                            state[69] += 100;

                            if (state[69] >= 400) {
                                state[69] = 0;
                                if (++state[68] >= 4) {
                                    state[68] = 0;
                                }
                            }

                            if (engine.vars[17] != 0) {
                                engine.playSound(20);
                            }

                            if (state[STA_ELIXIRTIME] <= 0 && engine.vars[29] == 20) {
                                engine.playSound(-1);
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

                        // engine is an LCDUI Canvas, so a Displayable. Event 0 fires
                        // only while that displayable is shown, vars[21] is 0 and vars[18] is set.
                        if (engine.vars[21] == 0 && engine.vars[18] != 0 && engine.isShown()) {
                            engine.playSound(0);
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
                                        moveActor(slot, data, delta);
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
                                                        engine.playSound(-1);
                                                    }

                                                    engine.playSound(2);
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
                                            short sweepTime = templates[data[1]].data[29];
                                            int trackLen = (HUD_WIDTH + 2 * data[2]) << 8;  // Range across screen width plus actor width on both sides

                                            actors[slot].x = state[10] - (data[2] << 8);

                                            if (data[19] > 0) {
                                                actors[slot].x += (trackLen * data[29]) / sweepTime;
                                            } else {
                                                actors[slot].x += (trackLen * (sweepTime - data[29])) / sweepTime;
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
                                                    engine.playSound(-1);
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
                                                int angle = (state[STA_ANGLE] >> 8) / 5;
                                                // Example: state[22] = 2560, a cosine entry of 256
                                                // and data[17] = 50 give a speed of 1280. The step
                                                // is then 1280 * 25 >> 8 = 125 units, about half a
                                                // pixel.
                                                int speed = ((state[STA_SP] * cosTable[angle]) >> 8) * data[17] / 100;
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

                                        // getFrameDuration returns the current frame's duration, in the
                                        // same units as the +100 step. A duration of 300 holds
                                        // each frame for three ticks.
                                        if (frames[index][5] >= resources.getFrameDuration(frames[index][0], frames[index][4])) {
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
                case STATE_LEVEL_SETUP: {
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
                    resources.images[image] = engine.createImage(image, state[103]);
                    image = resources.spriteInfo[372][0];
                    resources.images[image] = engine.createImage(image, state[104]);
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

                    state[STA_ANGLE] = 0;
                    state[STA_SP] = actors[state[245]].data[19] << 8;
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
                    // ahead of the tracked actor. They set the range for randomInRange when
                    // objects are placed.
                    int minX = (actors[slot].x - state[13]) >> 8;
                    int maxX = (actors[slot].x + state[12]) >> 8;

                    int type = state[41];
                    if (type >= 0) {
                        // state[131 + type] gives how many objects of that type to place. A
                        // negative type in state[41] or state[44] skips that placement.
                        for (int i = 0; i < state[131 + type]; i++) {
                            placeObject(type, engine.randomInRange(minX, maxX) << 8);
                        }
                    }

                    type = state[44];
                    if (type >= 0) {
                        for (int i = 0; i < state[131 + type]; i++) {
                            placeObject(type, engine.randomInRange(minX, maxX) << 8);
                        }
                    }

                    type = state[40];
                    if (type >= 0) {
                        // The pinned type is placed at the same x that kind 6 keeps it at, 240 px
                        // minus 5/4 of its width. A width of 32 gives 200 px.
                        placeObject(type, (HUD_WIDTH - (5 * templates[type].data[2]) / 4) << 8);
                    }

                    // Both paths enter STATE_PLAYING. A group's first level plays sound 44 and
                    // opens the world briefing (menu 44), whose closing starts music 0 and sets
                    // both soft keys; other levels do that at once.
                    if (engine.vars[42] % 3 == 0) {
                        engine.playSound(44, false);
                        state[0] = STATE_PLAYING;
                        setState(44, false);
                    } else {
                        state[0] = STATE_PLAYING;

                        if (engine.vars[18] != 0) {
                            engine.playSound(0);
                        }

                        engine.setLabels(resources.otherText[175], resources.otherText[179]);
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

                            engine.playSound(-1);

                            engine.vars[44] += state[STA_STARS];
                            engine.vars[41] += state[STA_SCORE];

                            // A new per-level best is stored in vars[54 + level]. If all three
                            // bests for the mode then match vars[86 + 3 * mode ..], the rating
                            // rises to at least 3.
                            if (engine.vars[54 + level] < state[STA_STARS]) {
                                engine.vars[54 + level] = state[STA_STARS];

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
                            int percent = (state[STA_STARS] * 100) / engine.vars[86 + level];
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

                            int total = engine.vars[86 + 3 * mode] + engine.vars[86 + 3 * mode + 1]
                                    + engine.vars[86 + 3 * mode + 2];

                            // The group's overall percentage, out of its three targets, is kept as
                            // a best in vars[133 + mode] and is only ever raised.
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
                            engine.saveFile("redGMD", null);
                            engine.saveFile("redSTA", null);

                            // The camera is repositioned relative to the track height under its
                            // current x, offset by vars[37].
                            state[11] = (getTrackY(state[10] >> 8) - HUD_HEIGHT + engine.vars[37]) << 8;
                            state[1] = STATE_SUB_RUN;

                            engine.playSound(45, false);
                        }
                        // fall through

                        case STATE_SUB_RUN:
                            // With no menu open (first RUN tick, or back from the tables 23 and
                            // 24), the end-of-level choices open: next, results, bonuses.
                            if (state[7] == -1) {
                                setState(45, false);
                            }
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
                            // and screen 13 is shown. vars[46] later selects STATE_WORLD_END's
                            // event script.
                            if (engine.vars[42] % 3 != 2 && engine.vars[42] + 1 != engine.vars[35]) {
                                engine.vars[42]++;
                                engine.startScene(1, 4);
                                engine.setLabels(null, null);
                            } else {
                                if (engine.vars[44] >= engine.vars[110 + engine.vars[43]]) {
                                    engine.vars[46] = 1;
                                } else {
                                    engine.vars[46] = 2;
                                }

                                engine.startScene(1, 13);
                                engine.setLabels(null, null);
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

                            tableRows[state[99]][0] = resources.otherText[61];
                            tableRows[state[99]][1] = "x" + state[STA_STARS];
                            tableRows[state[99]][2] = "" + state[82];

                            total += state[82];
                            state[99]++;

                            tableRows[state[99]][0] = resources.otherText[62];
                            tableRows[state[99]][1] = "x" + state[77];
                            tableRows[state[99]][2] = "" + state[83];

                            total += state[83];
                            state[99]++;

                            tableRows[state[99]][0] = resources.otherText[63];
                            tableRows[state[99]][1] = "x" + state[78];
                            tableRows[state[99]][2] = "" + state[84];

                            total += state[84];
                            state[99]++;

                            tableRows[state[99]][0] = resources.otherText[64];
                            tableRows[state[99]][1] = "x" + state[79];
                            tableRows[state[99]][2] = "" + state[85];

                            total += state[85];
                            state[99]++;

                            tableRows[state[99]][0] = resources.otherText[65];
                            tableRows[state[99]][1] = "x" + state[81];
                            tableRows[state[99]][2] = "" + state[87];

                            total += state[87];
                            state[99]++;

                            tableRows[state[99]][0] = resources.otherText[66];

                            // The percentage bonus uses the same thresholds as the dialog's INIT,
                            // but here it is only displayed and summed into the row total.
                            int percent = (state[STA_STARS] * 100) / engine.vars[86 + engine.vars[42]];
                            int bonus = 0;
                            tableRows[state[99]][1] = percent + "%";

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

                            tableRows[state[99]][2] = "" + bonus;

                            total += bonus;
                            state[99]++;

                            tableRows[state[99]][0] = resources.otherText[67];
                            tableRows[state[99]][1] = "";
                            tableRows[state[99]][2] = "" + total;

                            state[99]++;
                            // state[100] starts at the full row count and is reduced below if the
                            // panel would be too tall.
                            state[100] = state[99];

                            int maxNameWidth = 0;
                            int maxValueWidth = 0;

                            for (int i = 0; i < state[99]; i++) {
                                int width = resources.stringWidth(0, tableRows[i][0]);
                                if (width > maxNameWidth) {
                                    maxNameWidth = width;
                                }
                            }

                            state[124] = maxNameWidth;
                            // The panel width is 42 px of padding plus the widest label, plus room
                            // for a "100%" column and a "3333" points column.
                            state[62] = 14 + 28 + maxNameWidth + resources.stringWidth(0, "100%") + resources.stringWidth(1, "3333");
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
                            engine.setLabels(null, resources.otherText[177]);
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
                            engine.playSound(45, true);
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

                            entryCount = 0;

                            // col is the x of the value column: 240 - 9 - 32 px minus the width of
                            // "3333".
                            int col = HUD_WIDTH - 9 - (32 + resources.stringWidth(1, "3333"));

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
                                tableRows[0][0] = resources.otherText[78];
                                tableRows[0][1] = "0";
                                state[99]++;
                            }

                            tableRows[state[99]][0] = resources.otherText[67];
                            tableRows[state[99]][1] = "" + total;

                            state[99]++;
                            state[100] = state[99];

                            // The starting width covers the title string plus two digits. The
                            // widest label then widens it, and it never drops below 120 px.
                            int maxWidth = resources.stringWidth(2, resources.otherText[37])
                                    + resources.stringWidth(2, "33");

                            for (int i = 0; i < state[99]; i++) {
                                int width = resources.stringWidth(0, tableRows[i][0]);
                                if (width > maxWidth) {
                                    maxWidth = width;
                                }
                            }

                            if (maxWidth < 120) {
                                maxWidth = 120;
                            }

                            state[62] = 16 + maxWidth + 16 + resources.stringWidth(1, "3333");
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
                            engine.setLabels(null, resources.otherText[177]);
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
                            engine.playSound(45, true);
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

            // STATE_TRACK_INTRO loads and then runs event script 0. When runEvents returns 1, level
            // setup follows in STATE_LEVEL_SETUP and event -1 is fired.
            if (state[0] == STATE_TRACK_INTRO) {
                if (events == null) {
                    loadEvents(0);
                    engine.setLabels(resources.otherText[183], null);
                } else if (runEvents(0) == 1) {
                    state[0] = STATE_LEVEL_SETUP;
                    releaseEvents();
                    engine.playSound(-1);
                }
            } else if (state[0] == STATE_WORLD_END) {
                // The intro runs script vars[46]. When it completes, the mode advances if its
                // threshold was met and it is below 7. The group counters vars[48] and vars[44]
                // are then cleared, the game is saved and screen 18 is shown.
                if (events == null) {
                    loadEvents(engine.vars[46]);
                    engine.setLabels(resources.otherText[183], null);
                } else if (runEvents(engine.vars[46]) == 1) {
                    if ((engine.vars[44] >= engine.vars[110 + engine.vars[43]])
                            && engine.vars[43] < 7) {
                        engine.vars[43]++;
                    }

                    engine.vars[48] = 0;
                    engine.vars[44] = 0;

                    engine.saveFile("redGMD", null);
                    engine.setLabels(null, null);
                    engine.startScene(0, 18);

                    releaseEvents();
                    engine.playSound(-1);
                }

                // Runs on every intro tick, including the one that finished the script. It applies
                // to the actor in slot state[271] while that actor's phase is 1.
                if (actors[state[271]].data[7] == 1) {
                    int slot = state[271];
                    short[] data = actors[slot].data;
                    int speed = state[STA_STARS] + engine.vars[44];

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
                    // state[127] reaches its target speed << 8, checked only while data[18] is 0
                    // and the actor is above dy.
                    if (data[18] == 0 && posY < dy) {
                        if (state[127] >= speed << 8) {
                            state[125] = 1;
                        } else {
                            state[125] = 0;
                        }
                    }
                }
            } else {
                // Every other state reaching here loads or runs script 3 + vars[45]. The soft-key
                // label depends on whether vars[47] is negative.
                if (events == null) {
                    loadEvents(3 + engine.vars[45]);

                    if (engine.vars[47] >= 0) {
                        engine.setLabels(resources.otherText[182], null);
                    } else {
                        engine.setLabels(resources.otherText[186], null);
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
                if (data[1] == 60) {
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

                        moveActor(slot, data, 0);
                    }

                    int start = data[14];
                    int frameCount = data[13];

                    for (int i = 0; i < frameCount; i++) {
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
                                if (frames[index][5] >= resources.getFrameDuration(frames[index][0],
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
                    int frameCount = data[13];

                    // Template 80 copies the position of slot state[274] before its frames are
                    // updated.
                    if (data[1] == 80) {
                        actors[slot].x = actors[state[274]].x;
                        actors[slot].y = actors[state[274]].y;
                    }

                    for (int i = 0; i < frameCount; i++) {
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
                                if (frames[index][5] >= resources.getFrameDuration(frames[index][0],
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

/**
 * Advances one moving actor by one frame in a side-scrolling track game, using a shared int array
 * of game state and a per-actor short array of parameters. moveActor branches first on a global
 * mode in state[0], then on the actor's own mode in data[7]: following a scripted curve point by
 * point, coasting, braking, or free steering. Positions, speed and heading are fixed-point values
 * scaled by 256, and heading is degrees times 256, wrapping at 92160 (360 degrees). After moving,
 * it checks track height via getTrackY, triggers actions or mode changes via performAction and
 * setState, and places the camera offset around the actor.
 */
	/**
	 * Moves actor actorIndex for one frame; data holds its per-instance parameters and frameDelta scales
	 * every increment, and an exception ends the frame's update before the camera step.
	 */
	private void moveActor(int actorIndex, short[] data, int frameDelta) {
		try {
			// In global mode 14 only the heading is refreshed, from the chord between the points
			// on either side of data[22]; first and last points are skipped so both neighbours
			// exist.
			if (state[0] == STATE_LESSON) {
				if (data[19] < 0)
					return;
				if (data[22] == 0)
					return;
				if (data[22] == this.resources.getCurvePointCount(data[19]) - 1)
					return;
				int x0 = this.resources.getCurveX(data[19], data[22] - 1);
				int y0 = this.resources.getCurveY(data[19], data[22] - 1);
				int dx = this.resources.getCurveX(data[19], data[22] + 1) - x0;
				int dy = this.resources.getCurveY(data[19], data[22] + 1) - y0;
				this.state[STA_ANGLE] = this.angleBetween(dx, dy) << 8;
				return;
			}

			switch (data[7]) {
			case 14:
				// A non-negative data[29] names a curve to follow; data[32] is the current point,
				// and data[30], data[31] give an origin in whole units that is added to the curve
				// offsets.
				if (data[29] >= 0) {
					data[32]++;
					if (data[32] >= this.resources.getCurvePointCount(data[29])) {
						data[29] = -1;
						this.setState(actorIndex, 13, -1, -1);
						break;
					}
					actors[actorIndex].x = (data[30] << 8) + this.resources.getCurveX(data[29], data[32]);
					actors[actorIndex].y = (data[31] << 8) + this.resources.getCurveY(data[29], data[32]);
					this.performAction(actorIndex, -1, this.resources.getCurveFlag(data[29], data[32]));
				} else {
					// Without a curve the actor coasts at table index 62, which is 310 degrees at
					// five degrees per entry, slowing by 5 per frame unit while speed exceeds
					// data[19] scaled by 256.
					if (state[STA_SP] > data[19] << 8)
						this.state[STA_SP] -= frameDelta * 5;
					int angle = 62;
					int vx = this.state[STA_SP] * cosTable[angle] >> 8;
					int vy = this.state[STA_SP] * sinTable[angle] >> 8;
					actors[actorIndex].x += vx * frameDelta >> 8;
					actors[actorIndex].y -= vy * frameDelta >> 8;
					int x = actors[actorIndex].x >> 8;
					// When the bottom edge (centre y plus half of data[3]) reaches the track, the
					// actor snaps onto it and the action in state[57] fires.
					if ((actors[actorIndex].y >> 8) + data[3] / 2 >= this.getTrackY(x)) {
						actors[actorIndex].y = (this.getTrackY(x) - data[3] / 2) << 8;
						this.performAction(actorIndex, -1, this.state[57]);
					}
				}
				break;
			case 15:
				actors[actorIndex].x += this.state[STA_SP] * frameDelta >> 8;
				// Once x passes state[8] whole units and state[110] is at least 21, the dialog is
				// cleared and the global mode becomes 19.
				if (actors[actorIndex].x >= state[8] << 8 && this.state[110] >= 21) {
					dialog = null;
					this.state[0] = STATE_DIALOG;
					this.state[1] = STATE_SUB_INIT;
				}
				break;
			case 13:
				// Speed drops by 30 per frame unit; on the frame it reaches zero the run ends with
				// mode 19 and no final move.
				if (this.state[STA_SP] > 0) {
					this.state[STA_SP] -= frameDelta * 30;
					if (this.state[STA_SP] <= 0) {
						this.state[0] = STATE_DIALOG;
						this.state[1] = STATE_SUB_INIT;
						break;
					}
				}
				actors[actorIndex].x += this.state[STA_SP] * frameDelta >> 8;
				break;
			case 1:
			case 9:
			case 10:
			case 11:
			case 12:
				if (this.state[36] > 0)
					this.state[36] -= 100;
				if (data[29] >= 0) {
					// While state[20] is zero a curve-following actor holds at its current point.
					if (this.state[20] == 0)
						break;
					data[32]++;
					if (data[32] < this.resources.getCurvePointCount(data[29])) {
						actors[actorIndex].x = (data[30] << 8) + this.resources.getCurveX(data[29], data[32]);
						actors[actorIndex].y = (data[31] << 8) + this.resources.getCurveY(data[29], data[32]);

						this.performAction(actorIndex, -1, this.resources.getCurveFlag(data[29], data[32]));
						// Only modes 1 and 9 also turn the heading toward the curve tangent.
						if (data[7] != 1 && data[7] != 9)
							break;

						int x1, y1, x2, y2;
						// The tangent uses a one-sided difference at either end of the curve and
						// the central chord elsewhere.
						if (data[32] == 0) {
							x1 = this.resources.getCurveX(data[29], 0);
							y1 = this.resources.getCurveY(data[29], 0);
							x2 = this.resources.getCurveX(data[29], 1);
							y2 = this.resources.getCurveY(data[29], 1);
						} else if (data[32] == this.resources.getCurvePointCount(data[29]) - 1) {
							x1 = this.resources.getCurveX(data[29], data[32] - 1);
							y1 = this.resources.getCurveY(data[29], data[32] - 1);
							x2 = this.resources.getCurveX(data[29], data[32]);
							y2 = this.resources.getCurveY(data[29], data[32]);
						} else {
							x1 = this.resources.getCurveX(data[29], data[32] - 1);
							y1 = this.resources.getCurveY(data[29], data[32] - 1);
							x2 = this.resources.getCurveX(data[29], data[32] + 1);
							y2 = this.resources.getCurveY(data[29], data[32] + 1);
						}

						int targetAngle = this.angleBetween(x2 - x1, y2 - y1) << 8;
						// Once state[34] is set the heading snaps to the tangent; before that it
						// turns 10 degrees (2560) per frame the shorter way round. Example:
						// heading 350 degrees (89600) and target 10 degrees (2560) give d =
						// -87040, below -46080, so heading rises to 92160 and wraps to 0.
						if (this.state[34] != 0) {
							this.state[STA_ANGLE] = targetAngle;
						} else {
							int d = targetAngle - this.state[STA_ANGLE];
							if (d > 0) {
								if (d > 46080) {
									this.state[STA_ANGLE] -= 2560;
									if (this.state[STA_ANGLE] < 0)
										this.state[STA_ANGLE] += 92160;
								} else {
									this.state[STA_ANGLE] += 2560;
									// Overshooting the target sets state[34], so later frames snap
									// to it.
									if (this.state[STA_ANGLE] > targetAngle)
										this.state[34] = 1;
									if (this.state[STA_ANGLE] >= 92160)
										this.state[STA_ANGLE] -= 92160;
								}
							} else {
								if (d < -46080) {
									this.state[STA_ANGLE] += 2560;
									if (this.state[STA_ANGLE] >= 92160)
										this.state[STA_ANGLE] -= 92160;
								} else {
									this.state[STA_ANGLE] -= 2560;
									if (this.state[STA_ANGLE] < targetAngle)
										this.state[34] = 1;
									if (this.state[STA_ANGLE] < 0)
										this.state[STA_ANGLE] += 92160;
								}
							}
						}

						if (data[7] == 1 || data[7] == 9) {
							this.buildRenderItems(actorIndex);
						}
						break;
					}
					// End of the scripted curve: continue with free steering
					data[29] = -1;
				}

				// A nonzero state[29] runs a fixed turn: at 180 degrees or more the heading is
				// held at 180 while state[28] is drained by distance, with sound 18 once it goes
				// negative; otherwise heading grows at (360 * speed) / (data[27] * 3) until 300
				// degrees ends the turn.
				if (this.state[29] != 0) {
					if (this.state[STA_ANGLE] >> 8 >= 180 && this.state[28] >= 0) {
						this.state[STA_ANGLE] = 46080;
						this.state[28] -= this.state[STA_SP] * frameDelta >> 8;
						if (this.state[28] < 0)
							this.engine.playSound(18);
					} else {
						int turnRate = (360 * this.state[STA_SP]) / (data[27] * 3);
						this.state[STA_ANGLE] += turnRate * frameDelta >> 8;
						if (this.state[STA_ANGLE] >> 8 >= 300)
							this.state[29] = 0;
					}
				} else if (this.state[20] != 0) {
					// state[21] picks the turn direction, zero decreasing the heading and nonzero
					// increasing it; the first frame of a direction resets its ramp (state[26] or
					// state[24]) to 256 and clears the other.
					if (this.state[21] == 0
							|| (this.state[21] != 0 && this.state[33] != 0 && this.state[STA_ANGLE] >> 8 <= 60
									&& this.state[STA_ANGLE] >> 8 > 0)) {
						if (this.state[26] == 0) {
							this.state[26] = 256;
							this.state[24] = 0;
						}
						// The ramp grows by data[24] * frameDelta / 100 until it passes (state[27]
						// * data[24]) scaled by 256, so turning speeds up while input lasts.
						if (this.state[26] < this.state[27] * data[24] << 8) {
							this.state[26] += data[24] * frameDelta / 100;
						}

						// Headings in (90, 300] degrees are clamped to 300.
						if (this.state[STA_ANGLE] >> 8 > 90 && this.state[STA_ANGLE] >> 8 <= 300) {
							this.state[STA_ANGLE] = 76800;
						} else {
							// A positive state[38] scales the turn by state[54] / 256.
							if (this.state[STA_ELIXIRTIME] > 0)
								this.state[STA_ANGLE] -= ((this.state[26] * data[23] * this.state[54]) >> 8) * frameDelta >> 8;
							else
								this.state[STA_ANGLE] -= this.state[26] * data[23] * frameDelta >> 8;

							// Below zero the heading wraps to 360 unless state[33] and state[21]
							// are both set, which pins it at 0.
							if (this.state[STA_ANGLE] < 0) {
								if (this.state[33] != 0 && this.state[21] != 0)
									this.state[STA_ANGLE] = 0;
								else
									this.state[STA_ANGLE] += 92160;
							}
						}
					} else if (this.state[21] != 0
							&& (this.state[33] == 0 || (this.state[33] != 0 && this.state[STA_ANGLE] >> 8 != 0))) {
						if (this.state[24] == 0) {
							this.state[24] = 256;
							this.state[26] = 0;
						}
						if (this.state[24] < this.state[25] * data[22] << 8) {
							this.state[24] += data[22] * frameDelta / 100;
						}

						// Headings in [60, 270) degrees are clamped to 60.
						if (this.state[STA_ANGLE] >> 8 >= 60 && this.state[STA_ANGLE] >> 8 < 270) {
							this.state[STA_ANGLE] = 15360;
						} else {
							if (this.state[STA_ELIXIRTIME] > 0)
								this.state[STA_ANGLE] += ((this.state[24] * data[21] * this.state[53]) >> 8) * frameDelta >> 8;
							else
								this.state[STA_ANGLE] += this.state[24] * data[21] * frameDelta >> 8;
							if (this.state[STA_ANGLE] >> 8 >= 360) {
								if (this.state[33] != 0)
									this.state[STA_ANGLE] = 0;
								else
									this.state[STA_ANGLE] -= 92160;
							}
						}
					}
				}

				this.state[33] = 0;
				// Heading in degrees divided by 5 indexes the tables; speed is reduced by data[26]
				// times the sine at 180 degrees or more and by data[25] below, each scaled by
				// state[56] or state[55] when state[38] is positive.
				int angleIndex = (this.state[STA_ANGLE] >> 8) / 5;
				int speedLoss;
				if (this.state[STA_ANGLE] >> 8 >= 180) {
					if (this.state[STA_ELIXIRTIME] > 0)
						speedLoss = (((data[26] * sinTable[angleIndex]) * this.state[56]) >> 8) * frameDelta >> 8;
					else
						speedLoss = (data[26] * sinTable[angleIndex]) * frameDelta >> 8;
				} else {
					if (this.state[STA_ELIXIRTIME] > 0)
						speedLoss = (((data[25] * sinTable[angleIndex]) * this.state[55]) >> 8) * frameDelta >> 8;
					else
						speedLoss = (data[25] * sinTable[angleIndex]) * frameDelta >> 8;
				}

				this.state[STA_SP] -= speedLoss;
				// state[97] records the highest whole-unit speed reached.
				if (this.state[STA_SP] >> 8 >= this.state[97])
					this.state[97] = this.state[STA_SP] >> 8;
				// Above data[18] speed bleeds off by data[20] per frame unit, then it is clamped
				// between data[19] and data[17], all scaled by 256.
				if (this.state[STA_SP] > data[18] << 8)
					this.state[STA_SP] -= data[20] * frameDelta;
				if (this.state[STA_SP] > data[17] << 8)
					this.state[STA_SP] = data[17] << 8;
				else if (this.state[STA_SP] < data[19] << 8)
					this.state[STA_SP] = data[19] << 8;

				int vx = (this.state[STA_SP] * cosTable[angleIndex]) >> 8;
				int vy = (this.state[STA_SP] * sinTable[angleIndex]) >> 8;
				vx = vx * frameDelta >> 8;
				vy = vy * frameDelta >> 8;

				actors[actorIndex].x += vx;
				if (this.state[33] == 0 || vy < 0)
					actors[actorIndex].y -= vy;
				int sx = actors[actorIndex].x >> 8;
				int sy = actors[actorIndex].y >> 8;

				// The sprite frame is 181 plus heading in tens of degrees; 95 degrees (24320)
				// gives 181 + 9 = 190, whose size forms the box tested against the track.
				int frame = 181 + (((this.state[STA_ANGLE] << 8) / 2560) >> 8);
				int width = GameAssets.getSpriteWidth(frame);
				int height = GameAssets.getSpriteHeight(frame);
				int left = sx - width / 2;
				int bottom = sy + height / 2;

				// Either bottom corner below the track counts a hit in state[94], plays sound 8
				// and fires actions 3 and 19.
				if (bottom > this.getTrackY(left) || bottom > this.getTrackY(left + width)) {
					this.state[94]++;
					this.engine.playSound(8);
					this.performAction(actorIndex, -1, 3);
					this.performAction(actorIndex, -1, 19);
				}

				if (this.state[51] > 0) {
					// Passing state[51] on a frame where vars[42] % 3 == 2 resets slots 109 to
					// 111 and switches to mode 14.
					if (GameEngine.vars[42] % 3 == 2 && sx >= this.state[51]) {
						this.state[109] = 0;
						this.state[111] = 0;
						this.state[110] = 0;
						this.setState(actorIndex, 14, -1, -1);
						break;
					}
				}

				if (sx >= this.state[8] - 160) {
					this.state[109] = 0;
					this.state[111] = 0;
					this.state[110] = 0;
					this.setState(actorIndex, 15, -1, -1);
					break;
				}

				if (data[7] == 1 || data[7] == 9) {
					this.buildRenderItems(actorIndex);
				}
			}

			// The camera sits 80 units left of and 160 above the actor (20480 and 40960), clamped
			// to 0 on the left and to state[8] - 240 on the right; vertically only the lower limit
			// state[9] - 320 applies.
			this.state[10] = actors[actorIndex].x - 20480;
			this.state[11] = actors[actorIndex].y - 0 - 40960;
			if (actors[actorIndex].x < 20480) {
				this.state[10] = 0;
			} else if (actors[actorIndex].x > this.state[8] - 160 << 8) {
				this.state[10] = this.state[8] - 240 << 8;
			}
			if (actors[actorIndex].y > this.state[9] - 160 << 8) {
				this.state[11] = this.state[9] - 320 << 8;
			}
		} catch (Exception ex) {
			// ignore
		}
	}

/*
 * Renders one frame from a shared int state array, with state[0] choosing the layout: modes
 * 12 to 14 draw a scaled board of boxes, tiled images, sprites and text blocks; 15 draws the play
 * field with HUD, touch cursor and dialog; 19 draws the play field alone; 23 and 24 draw the play
 * field under a scrollable list dialog. Positions in the camera, box, tile and text arrays are
 * fixed point with 8 fractional bits, so each is shifted right by 8 before drawing, and
 * GameEngine.vars[37] scales board sizes in 1/256 steps. Every mode ends with the text display
 * and option menu when state[4] is 0, and any exception thrown while painting ends the frame
 * silently.
 */
    private OptionMenu menu;

    public void paint(Graphics g) {
        try {
        int dx = 0,dy = 0;

        switch (state[0]) {
            case STATE_TRACK_INTRO:
            case STATE_WORLD_END:
            case STATE_LESSON:
            {
                // nothing to draw: no boxes, no tiles, no texts
                if (state[128]==0 && state[129]==0 && state[130]==0) {
                    break;
                }
                // Camera offset in whole pixels, subtracted from every box, tile and text position
                // below.
                dx = (state[10]>>8);
                dy = (state[11]>>8);
                if (state[0] == STATE_LESSON) {
                    g.translate(0,0);
                    g.setColor(0xffffff);
                    g.setClip(dx,dy,250,320);
                    g.fillRect(dx,dy,250,320);
                    g.translate(0,0);
                } else {
                    int shift = 0;
                    g.translate(0,shift);
                    g.setColor(GameAssets.palette[state[117]]);
                    g.setClip(0,0,240,320-shift);
                    g.fillRect(0,0,240,320-shift);
                }
                int xshift, yshift;
                if (state[0] == STATE_LESSON) {
                    // The board is 3712 units wide, plus a 128-unit margin. With vars[37] at 16
                    // this gives 232 + 8 = 240, so xshift is 0 and the board fills the screen
                    // width.
                    int boardWidth = 3712*GameEngine.vars[37]>>8;
                    xshift = (240-(boardWidth+(128*GameEngine.vars[37]>>8)))/2;
                    g.translate(xshift,0);
                    int lineHeight = resources.getFontHeight(1)+2;
                    int lines = 0;
                    // line count of the first visible text
                    for (int i = 0; i<state[130]; i++) {
                        if (textBlocks[i*11+10]!=0) {
                            lines += textBlocks[i*11+8];
                            break;
                        }
                    }
                    int margin = 128*GameEngine.vars[37]>>8;
                    // Board height plus margin plus the text lines. With vars[37] at 16, a
                    // margin of 8, a height of 160, and 3 lines of 14 pixels, yshift = 320 - 181 -
                    // 42 = 97, which is not negative, so no upward shift is applied.
                    yshift = 320-(margin+(2560*GameEngine.vars[37]>>8)+15-2)-lines*lineHeight;
                    if (yshift < 0) g.translate(0,yshift);
                    else yshift = 0;
                } else {
                    // With vars[37] at 24, xshift = (240 - 348)/2 = -54 and yshift = 320 - 360 =
                    // -40, so the content is centred horizontally and lifted 40 pixels.
                    xshift = (240-GameEngine.vars[37]*29/2)/2;
                    g.translate(xshift,0);
                    yshift = 320-GameEngine.vars[37]*15;
                    if (yshift < 0) g.translate(0,yshift);
                    else yshift = 0;
                }
                // The clip is given in translated coordinates, so -xshift and -yshift put its
                // corner back at the physical top-left of the screen.
                g.setClip(-xshift,-yshift,240,320+50);
                for (int i = 0; i<state[128]; i++) {
                    if (boxes[(i<<3)+7]!=0) {
                        // Each box is clipped to its own rectangle, widened 5 pixels to the left,
                        // and the wider clip set above is restored right after so later boxes,
                        // tiles, sprites and texts are not cut.
                        g.setClip((boxes[(i<<3)+2]>>8)-(dx+5),(boxes[(i<<3)+3]>>8)-dy,(boxes[(i<<3)+4]>>8)+5,(boxes[(i<<3)+5]>>8));
                        g.setColor(boxes[(i<<3)+1]);
                        g.fillRect((boxes[(i<<3)+2]>>8)-(dx+5),(boxes[(i<<3)+3]>>8)-dy,(boxes[(i<<3)+4]>>8)+5,(boxes[(i<<3)+5]>>8));
                        if (boxes[(i<<3)+6]>=0) {
                            g.setColor(boxes[(i<<3)+6]);
                            g.drawRect((boxes[(i<<3)+2]>>8)-dx,(boxes[(i<<3)+3]>>8)-dy,(boxes[(i<<3)+4]>>8)-1,(boxes[(i<<3)+5]>>8)-1);
                        }
                        g.setClip(-xshift,-yshift,240,320+50);
                    }
                }
                for (int i = 0; i<state[129]; i++) {
                    if (tiles[i*7+6]!=0) {
                        int image = tiles[i*7+1]&0xFFF;
                        int x = (tiles[i*7+2]>>8);
                        int y = (tiles[i*7+3]>>8);
                        // Counts are stored minus one, so a tile with both counts at 0 draws a
                        // single image, and 1 and 2 give a 2 by 3 grid stepped by the sprite size.
                        for (int rx = 0; rx<tiles[i*7+4]+1; rx++)
                            for (int ry=0; ry<tiles[i*7+5]+1; ry++) {
                                GameAssets.drawSprite(g,image,x+rx*
                                resources.getSpriteWidth(image)-dx,y+ry*
                                resources.getSpriteHeight(image)-dy);
                            }
                    }
                }
                drawSprites(g);
                if (state[0] == STATE_LESSON) {
                    // grey frame around the board
                    g.setColor(0xffffff);
                    g.setClip(-xshift,0,250,320+50);
                    g.setColor(0x999999);
                    int topX = (0*GameEngine.vars[37]>>8)-dx;
                    int leftX = (0*GameEngine.vars[37]>>8)-dx;
                    int rightX = (3712*GameEngine.vars[37]>>8)-dx-1;
                    int bottomX = (0*GameEngine.vars[37]>>8)-dx;
                    int frameX = (128*GameEngine.vars[37]>>8)-dx;
                    int topY = (0*GameEngine.vars[37]>>8)-dy;
                    int leftY = (0*GameEngine.vars[37]>>8)-dy;
                    int rightY = (0*GameEngine.vars[37]>>8)-dy;
                    int bottomY = (2688*GameEngine.vars[37]>>8)-dy;
                    int frameY = (128*GameEngine.vars[37]>>8)-dy;
                    int topW = (4096*GameEngine.vars[37]>>8)-0;
                    int leftW = 128*GameEngine.vars[37]>>8;
                    int rightW = (128*GameEngine.vars[37]>>8)-0+1;
                    int bottomW = (4096*GameEngine.vars[37]>>8)-0;
                    int frameW = (3584*GameEngine.vars[37]>>8)-1;
                    int topH = 128*GameEngine.vars[37]>>8;
                    int leftH = 2816*GameEngine.vars[37]>>8;
                    int rightH = 2816*GameEngine.vars[37]>>8;
                    int bottomH = 320-bottomY-yshift-0;
                    int frameH = (2560*GameEngine.vars[37]>>8)-1;
                    // When the board is wider than the screen, delta moves the left pieces right,
                    // the right piece left and narrows the black frame on both sides so the frame
                    // stays 3 pixels inside the screen. With a margin of 8 and xshift -10, delta
                    // is -8 + 3 + 10 = 5.
                    if (xshift < -(128*GameEngine.vars[37]>>8)+3) {
                        int delta = -(128*GameEngine.vars[37]>>8)+3-xshift;
                        topX += delta;
                        leftX += delta;
                        rightX -= delta;
                        bottomX += delta;
                        frameX += delta;
                        frameW -= delta<<1;
                    }
                    // Likewise, when the top bar would end less than 3 pixels from the screen top,
                    // it and the frame are pushed down and the frame is shortened by the same
                    // amount.
                    if (topY+yshift+0+topH < 3) {
                        int delta = 3-(topY+yshift+0+topH);
                        topY += delta;
                        frameY += delta;
                        frameH -= delta;
                    }
                    g.fillRect(topX,topY,topW,topH);
                    g.fillRect(leftX,leftY,leftW,leftH);
                    g.fillRect(rightX,rightY,rightW,rightH);
                    g.fillRect(bottomX,bottomY,bottomW,bottomH);
                    g.setColor(0x00);
                    g.drawRect(frameX,frameY,frameW,frameH);
                }
                // Mode 13 shows two numbers only when the current item's data[7] is 1: the whole
                // part of state[127] at the top left, and vars[110 + vars[43]] at the
                // right. That second number sits low unless vars[46] is 2.
                if (state[0]==STATE_WORLD_END && actors[state[271]].data[7]==1) {
                    int y = 3328*GameEngine.vars[37]>>8;
                    String s = Integer.toString(GameEngine.vars[110+GameEngine.vars[43]]);
                    if (GameEngine.vars[46] == 2) {
                        y = 512*GameEngine.vars[37]>>8;
                    }
                    int shift = 0;
                    g.translate(0,-shift);
                    GameAssets.drawText(g,2,Integer.toString(state[127]>>8),128*GameEngine.vars[37]>>8,128*GameEngine.vars[37]>>8,20);
                    g.translate(0,shift);
                    GameAssets.drawText(g,2,s,(3840*GameEngine.vars[37]>>8)+0,y-dy,24);
                }
                // Undoes the mode 14 horizontal centring before the text blocks, so their x
                // positions are taken unshifted.
                if (state[0]==STATE_LESSON) g.translate(-xshift,0);
                for (int i = 0; i<state[130]; i++) {
                    if (textBlocks[i*11+10]!=0) {
                        int x = (textBlocks[i*11+3]>>8)-dx;
                        int y = (textBlocks[i*11+4]>>8)-dy;
                        int height = (textBlocks[i*11+6]>>8);
                        int fontNumber = textBlocks[i*11+2];
                        // A block's lines are the consecutive textLines entries starting at index
                        // [9], and [8] of them are used.
                        String blockLines[] = new String[textBlocks[i*11+8]];
                        int k = 0;
                        for (int j=textBlocks[i*11+9];j<textBlocks[i*11+9]+blockLines.length;j++) {
                            blockLines[k++] = textLines[j];
                        }
                        int line = 0;
                        int lineStep = resources.getFontHeight(fontNumber)+2;
                        int anchor;
                        // Alignment code 0 maps to anchor 17, code 5 to anchor 24, and any other
                        // code to anchor 20.
                        if (textBlocks[i*11+7] == 0) anchor = 17;
                        else if (textBlocks[i*11+7] == 5) anchor = 24;
                        else anchor = 20;
                        // Lines stop at whichever comes first, the end of the block's lines or its
                        // height. With a height of 30 and a line step of 12, at most 3 lines are
                        // drawn, at offsets 0, 12 and 24.
                        for (int ry = 0; ry <= height; ry+=lineStep) {
                            GameAssets.drawText(g,fontNumber,blockLines[line++],x,y+ry,anchor);
                            if (line>=blockLines.length) break;
                        }
                    }
                }
                if (state[0]==STATE_LESSON) {
                    g.translate(0,0);
                    g.translate(0,0);
                } else {
                    // Restores the origin shifted by xshift for modes 12 and 13, and the yshift
                    // check below restores the upward shift, so the overlays at the end draw in
                    // screen coordinates.
                    g.translate(-xshift,0);
                    g.translate(0,-0);
                }
                if (yshift < 0) {
                    g.translate(0,-yshift);
                }
                break;
            }
            case STATE_PLAYING:
            {
                g.setColor(GameAssets.palette[state[116]]);
                g.setClip(0,0,240,320);
                g.fillRect(0,0,240,320);
                drawStripes(g);
                drawSprites(g);
                drawTiles(g);
                drawTrack(g);
                drawHud(g);
                // draw multi touch cursor
                if(state[109]>=0) {
                    int mw = resources.getSpriteWidth(449);
                    int mx = (240-mw)/2;
                    int my = state[109]-resources.getSpriteHeight(449)/2;
                    if(state[110]>=7)
                        GameAssets.drawSprite(g,449, mx, my);
                    else
                        GameAssets.drawSprite(g,449+state[110], mx, my);
                }

                if(dialog!=null)
                    dialog.paint(g);
                break;
            }
            case STATE_DIALOG:
            {
                g.setColor(GameAssets.palette[state[116]]);
                g.setClip(0,0,240,320);
                g.fillRect(0,0,240,320);
                drawStripes(g);
                drawSprites(g);
                drawTiles(g);
                drawTrack(g);
                break;
            }
            case STATE_LEVEL_COMPLETE:
            {
            	g.setColor(GameAssets.palette[state[116]]);
            	g.setClip(0,0,240,320);
            	g.fillRect(0,0,240,320);
            	drawStripes(g);
            	drawSprites(g);
            	drawTiles(g);
            	drawTrack(g);
            	// The list dialog is drawn only while state[1] is non-zero; the play field
            	// beneath is always drawn.
            	if(state[1]!=0){
            		//paint dialog
            		GameAssets.drawBox(g,9, state[60], state[61], state[62], state[63]);

            		int x = state[60]+10, y = state[61]+10;
            		y += resources.getFontHeight(2)/2;
            		GameAssets.drawText(g,2,GameAssets.otherText[13],x,y,6);

            		int iconX = state[60]+state[62]-10;
            		iconX-=resources.getSpriteWidth(18);
            		int iconY = y-resources.getSpriteHeight(18)/2;
            		GameAssets.drawSprite(g,18,iconX,iconY);
            		// Five copies of icon 18, each 4 pixels further left, are stacked from the
            		// dialog's right edge.
            		iconX-=4;
            		GameAssets.drawSprite(g,18,iconX,iconY);
            		iconX-=4;
            		GameAssets.drawSprite(g,18,iconX,iconY);
            		iconX-=4;
            		GameAssets.drawSprite(g,18,iconX,iconY);
            		iconX-=4;
            		GameAssets.drawSprite(g,18,iconX,iconY);

            		x = state[60]+10;
            		int listY = state[61]+15;
            		listY += resources.getFontHeight(2);
            		int listW = state[62]-20;
            		int rows = state[100];
            		GameAssets.drawBox(g,6,x,listY,listW,rows*(4+resources.getFontHeight(1))+4);
            		listY+=2;
            		// state[100] rows are shown, starting at row state[75], each 4
            		// pixels plus one font-1 line high, with a separator under every row but the
            		// last.
            		for(int i=0;i<state[100];i++){
            			int rowY = listY+(2+resources.getFontHeight(1)/2);
            			GameAssets.drawText(g,0,tableRows[i+state[75]][0],state[60]+10+4,rowY,6);
            			GameAssets.drawText(g,0,tableRows[i+state[75]][1],state[60]+15+4+state[124],rowY,6);
            			GameAssets.drawText(g,1,tableRows[i+state[75]][2],state[60]+state[62]-10-4,rowY,10);
            			listY = rowY+(2+resources.getFontHeight(1)/2);
            			if(i<state[100]-1){
        	        		g.setColor(13290186);
        	        		g.drawLine(state[60]+10+2,listY,state[60]+state[62]-10-2,listY);
            			}
            		}

            		// The scrollbar appears only when some rows are hidden, which also keeps the
            		// divisor non-zero. With 10 rows, 4 shown and the first at 3, the position is
            		// 100*3/6 = 50.
            		if(state[100] != state[99])
            			GameAssets.drawScrollbar(g,
            				240-state[60]/2,
            				state[61],
            				state[63],
            				100*state[75]/(state[99]-state[100]));

            		{
            		// show the number of heli...
	            		int countX = 240-engine.assets.getSpriteWidth(18)-5;
	            		// Centres the icon, a 5-pixel gap and the "x" count as one group in the
	            		// width left of a 5-pixel right margin, half-way down the space above the
	            		// dialog.
	            		countX = (countX-engine.assets.stringWidth(state[STA_GAMEMODE],"x"+GameEngine.vars[41]))/2;
	            		int countY = state[61]/2;
	            		GameAssets.drawSprite(g,18,countX,countY-engine.assets.getSpriteHeight(18)/2);
	            		countX+=engine.assets.getSpriteWidth(18)+5;
	            		GameAssets.drawText(g,state[STA_GAMEMODE],"x"+GameEngine.vars[41],countX,countY,6);
             		}
            	}
            	break;
            }
            case STATE_GAME_COMPLETE:
            {
            	g.setColor(GameAssets.palette[state[116]]);
            	g.setClip(0,0,240,320);
            	g.fillRect(0,0,240,320);
            	drawStripes(g);
            	drawSprites(g);
            	drawTiles(g);
            	drawTrack(g);
            	if(state[1]!=0){
            		//paint dialog
            		GameAssets.drawBox(g,9, state[60], state[61], state[62], state[63]);

            		int x = state[60]+10, y = state[61]+10;
            		y += resources.getFontHeight(2)/2;
            		GameAssets.drawText(g,2,GameAssets.otherText[37],x,y+0,6);

             		// The count is placed 5 pixels right of the header text, measured in font 2.
             		x += 5 + resources.stringWidth(2, GameAssets.otherText[37]);
             		//draw the survivors...

             		if(GameAssets.otherText[78].equals(tableRows[0][0])){
            			GameAssets.drawText(g,1,"x0",x,y,6);
             		}else{
             			GameAssets.drawText(g,1,"x"+entryCount,x,y,6);
             		}

            		int iconX = state[60]+state[62]-10;
            		iconX-=resources.getSpriteWidth(408);
            		GameAssets.drawSprite(g,408,iconX,y-resources.getSpriteHeight(408)/2+0);

            		x = state[60]+10;
            		int listY = y+(resources.getFontHeight(2)/2+5);
            		int listW = state[62]-20;
            		int rows = state[100];
            		GameAssets.drawBox(g,6,x,listY,listW,rows*(4+resources.getFontHeight(1))+4);
            		listY+=2;
            		for(int i=0;i<state[100];i++){
            			int rowY = listY+(2+resources.getFontHeight(1)/2);
            			GameAssets.drawText(g,0,tableRows[i+state[75]][0],state[60]+10+6,rowY,6);
            			GameAssets.drawText(g,1,tableRows[i+state[75]][1],state[60]+state[62]-10-6,rowY,10);
            			listY = rowY+(2+resources.getFontHeight(1)/2);
            			if(i<state[100]-1){
        	        		g.setColor(13290186);
        	        		g.drawLine(state[60]+10+2,listY,state[60]+state[62]-10-2,listY);
            			}
            		}

            		if(state[100] != state[99])
            			GameAssets.drawScrollbar(g,
            				240-state[60]/2,
            				state[61],
            				state[63],
            				100*state[75]/(state[99]-state[100]));

            		{ // show the number of heli...
	            		int countX = 240-engine.assets.getSpriteWidth(18)-5;
	            		countX = (countX-engine.assets.stringWidth(state[STA_GAMEMODE],"x"+GameEngine.vars[41]))/2;
	            		int countY = state[61]/2;
	            		GameAssets.drawSprite(g,18,countX,countY-engine.assets.getSpriteHeight(18)/2);
	            		countX+=engine.assets.getSpriteWidth(18)+5;
	            		GameAssets.drawText(g,state[STA_GAMEMODE],"x"+GameEngine.vars[41],countX,countY,6);
             		}
            	}
            	break;
            }
            default:
                break;
        }
        // Runs after every mode, including unknown ones, so the text display and menu stay on top
        // of whatever was drawn.
        if (state[4] == 0) {
            if (display != null) {
                display.paint(g);
            }
            if (menu != null) {
                menu.paint(g);
            }
        }
        } catch (Exception e) {

        }
	}

/**
 * Handles key input for a game screen by updating one shared int array of screen state, a set of
 * actors and entry rows, and the engine's vars. processSequence runs first on every call of
 * handleKeys; it matches the key code against seven stored sequences and, when one is completed,
 * marks groups of entry rows as cleared, adds to tally counters and changes the state of matching
 * actors. handleKeys then returns if state[4] is non-zero. Otherwise it toggles engine flags for
 * the bits 0x40000 and 0x80000, moves the menu cursor or cycles an option, and finally runs a
 * per-screen handler chosen by state[7]. Most changes to vars[17..20] or state[49] are followed by
 * engine.saveFile so they are written out at once.
 */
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
            if (keySequences[seq][this.stepCounters[seq]] == key) {
                ++this.stepCounters[seq];
                // Example: for a row of length 4, the fourth matching key brings the counter to 4;
                // it is reset to 0 here and that sequence's effect runs once.
                if (this.stepCounters[seq] == keySequences[seq].length) {
                    this.stepCounters[seq] = 0;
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
                                        this.state[STA_STARS]++;
                                        this.entries[i][3] = -1;
                                        break;
                                    }
                                }
                            }

                            // Actors are scanned from the last index to the first, and each one
                            // whose type in data[1] matches gets setState with its own
                            // data[18] as the last argument.
                            for (int i = this.actors.length - 1; i >= 0; --i) {
                                switch (this.actors[i].data[1]) {
                                    case 0:
                                    case 1:
                                    case 2: {
                                        this.setState(i, 3, 0, this.actors[i].data[18]);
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
                            // Types 3 and 4 add to state[77] for each matching row. As in case
                            // 0, a row already cleared (column 3 at -1) is skipped, here and in
                            // cases 3 to 6.
                            for (int i = 0; i < this.entries.length; ++i) {
                                if (this.entries[i][3] == -1) {
                                    continue;
                                }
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
                                switch (this.actors[i].data[1]) {
                                    case 3:
                                    case 4: {
                                        this.setState(i, 3, 0, this.actors[i].data[18]);
                                        break;
                                    }
                                }
                            }
                            break;

                        case 3:
                            // Type 5 rows add to state[80].
                            for (int i = 0; i < this.entries.length; ++i) {
                                if (this.entries[i][3] == -1) {
                                    continue;
                                }
                                switch (this.entries[i][0]) {
                                    case 5: {
                                        this.state[80]++;
                                        this.entries[i][3] = -1;
                                        break;
                                    }
                                }
                            }

                            for (int i = this.actors.length - 1; i >= 0; --i) {
                                switch (this.actors[i].data[1]) {
                                    case 5: {
                                        this.setState(i, 3, 0, this.actors[i].data[18]);
                                        break;
                                    }
                                }
                            }
                            break;

                        case 4:
                            // Types 6 to 9 add to state[79], and their actors get setState
                            // with 2 and 5 instead of 3 and 0.
                            for (int i = 0; i < this.entries.length; ++i) {
                                if (this.entries[i][3] == -1) {
                                    continue;
                                }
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
                                switch (this.actors[i].data[1]) {
                                    case 6:
                                    case 7:
                                    case 8:
                                    case 9: {
                                        this.setState(i, 2, 5, this.actors[i].data[18]);
                                        break;
                                    }
                                }
                            }
                            break;

                        case 5:
                            for (int i = 0; i < this.entries.length; ++i) {
                                // Only type 25 is handled here; each matching row adds to
                                // state[81].
                                if (this.entries[i][0] != 25 || this.entries[i][3] == -1) {
                                    continue;
                                }
                                this.state[81]++;
                                this.entries[i][3] = -1;
                            }

                            for (int i = this.actors.length - 1; i >= 0; --i) {
                                if (this.actors[i].data[1] != 25) {
                                    continue;
                                }
                                this.setState(i, 3, 0, this.actors[i].data[18]);
                            }
                            break;

                        case 6:
                            // Combines cases 3, 4 and 5: each type keeps the same counter and the
                            // same actor arguments it has in its own case.
                            for (int i = 0; i < this.entries.length; ++i) {
                                if (this.entries[i][3] == -1) {
                                    continue;
                                }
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
                                switch (this.actors[i].data[1]) {
                                    case 5:
                                    case 25: {
                                        this.setState(i, 3, 0, this.actors[i].data[18]);
                                        break;
                                    }
                                    case 6:
                                    case 7:
                                    case 8:
                                    case 9: {
                                        this.setState(i, 2, 5, this.actors[i].data[18]);
                                        break;
                                    }
                                }
                            }
                            break;
                    }
                }
            } else {
                // Any non-matching non-zero key puts this sequence back to its first step.
                this.stepCounters[seq] = 0;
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
                    if (this.state[0] == STATE_PLAYING && this.state[7] == -1 && this.engine.vars[18] != 0) {
                        this.engine.playSound(0);
                    } else if (this.state[0] == STATE_TRACK_INTRO) {
                        this.engine.playSound(1);
                    } else if (this.state[0] == STATE_WORLD_END) {
                        this.engine.playSound(2);
                    }

                    // When screen 31 is shown, option 0 is kept in step with the flags: value 0
                    // while vars[18] is on, value 1 while both are off.
                    if (this.state[7] == 31) {
                        int i = 0;
                        if (this.engine.vars[18] != 0) {
                            this.menu.setSelectedOption(0, i);
                        }
                        i++;
                        if (this.engine.vars[18] == 0 && this.engine.vars[17] == 0) {
                            this.menu.setSelectedOption(0, i);
                        }
                    }

                    // The new flag values are saved at once, and the method returns so that no
                    // menu or screen handling runs for the same key bits.
                    this.engine.saveFile("redGMD", null);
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
                        this.menu.setSelectedOption(0, i);
                    }

                    this.engine.saveFile("redGMD", null);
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
                    this.menu.setSelectedOption(this.menu.getItemCount() - 1, this.engine.vars[19]);
                }
                this.engine.saveFile("redGMD", null);
                return;
            }

            // Menu movement and option cycling run before the screen handler below, so keys 4 and
            // 8 first cycle the option and then are handled again by the switch on state[7].
            if (this.menu != null) {
                // held keys repeat the cursor movement while the menu allows it
                if (keys == 2 || (prevKeys == 2 && this.menu.isTextMode() && this.state[5]++ >= 0)) {
                    // Because of the post-increment, a negative state[5] counts up by one each
                    // call while the key is held, and repeat starts only when it reaches 0; once
                    // repeat runs, state[5] is 0 again, so the cursor then moves on every call.
                    this.state[5] = 0;
                    this.menu.moveSelection(1);
                } else if (keys == 1 || (prevKeys == 1 && this.menu.isTextMode() && this.state[5]++ >= 0)) {
                    this.state[5] = 0;
                    this.menu.moveSelection(-1);
                } else if (keys == 4) {
                    // Key code 4 cycles the selected option by -1; on screen 31 the new values are
                    // then copied into the engine flags.
                    this.menu.cycleOption(-1);

                    if (this.state[7] == 31) {
                        // The selection is compared with 0 and then 1 by post-incrementing j: row
                        // 0 is the vars[17]/vars[18] option and row 1 is vars[19].
                        int i = this.menu.getSelectedIndex();
                        int j = 0;
                        if (i == j++) {
                            int k = this.menu.getSelectedOption(0);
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
                        this.engine.saveFile("redGMD", null);
                    }

                } else if (keys == 8) {
                    // Same as the key 4 branch but cycles the option by +1; the copying into the
                    // flags is the same.
                    this.menu.cycleOption(1);

                    if (this.state[7] == 31) {
                        int i = this.menu.getSelectedIndex();
                        int j = 0;
                        if (i == j++) {
                            int k = this.menu.getSelectedOption(0);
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
                        this.engine.saveFile("redGMD", null);
                    }
                }
            }

            // Per-screen input: -1 dispatches on state[0], and any other value is a menu screen
            // whose handler moves between screens through setState.
            switch (this.state[7]) {
                case -1: {
                    if (this.state[0] == STATE_TRACK_INTRO) {
                        // 0x30 is the union of bits 16 and 32, so either one confirms.
                        if (this.state[7] == -1 && (keys & 0x30) != 0) {
                            this.state[0] = STATE_LEVEL_SETUP;
                            this.engine.playSound(-1);
                            this.engine.setLabels(null, null);
                            // Confirming from state 12 moves to state 16 and clears the engine
                            // message.
                            releaseEvents();
                        }
                    } else if (this.state[0] == STATE_WORLD_END) {
                        if ((keys & 0x30) != 0) {
                            this.engine.setLabels(null, null);
                            releaseEvents();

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

                            this.engine.saveFile("redGMD", null);
                            this.engine.playSound(-1);
                            this.engine.setLabels(null, null);
                            this.engine.startScene(0, 18);
                        }
                    } else if (this.state[0] == STATE_LESSON) {
                        if ((keys & 0x30) != 0) {
                            // Confirming in state 14 picks one outcome: stage 9 if vars[47] >= 0,
                            // otherwise a bump of vars[45] when it equals twice vars[42] (for
                            // example 6 when vars[42] = 3), otherwise state 12 when vars[42] is a
                            // multiple of 3, otherwise state 16.
                            if (this.engine.vars[47] >= 0) {
                                this.engine.startScene(0, 9);
                            } else if (this.engine.vars[45] == this.engine.vars[42] * 2) {
                                this.engine.vars[45]++;
                            } else if (this.engine.vars[42] % 3 == 0) {
                                this.state[0] = STATE_TRACK_INTRO;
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
                                this.state[0] = STATE_LEVEL_SETUP;
                            }
                            this.engine.setLabels(null, null);
                            releaseEvents();
                        }

                    } else if (this.state[0] == STATE_PLAYING) {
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
                                    // 60, and the steered actor's data[7] equal to 1;
                                    // state[28] then gets that actor's data[28] shifted left
                                    // by 8.
                                    if (this.state[29] != 0 && this.state[28] > 0) {
                                        this.state[28] = 0;
                                    } else if (this.state[29] == 0 && this.state[STA_ANGLE] >> 8 >= 0
                                            && (this.state[STA_ANGLE] >> 8) <= 60
                                            && this.actors[this.state[245]].data[7] == 1) {
                                        this.state[29] = 1;
                                        this.state[96]++;
                                        this.state[28] = this.actors[this.state[245]].data[28] << 8;
                                        this.engine.playSound(17);
                                    }
                                }

                                // state[36] is set to 400 only when it is zero or negative, so an
                                // active count is never restarted.
                                if (this.state[36] <= 0) {
                                    this.state[36] = 400;
                                }
                            }

                            // The steered actor's y is checked only while the action input is
                            // present; y of zero or less sets state[33] to 1.
                            if (this.actors[this.state[245]].y <= 0) {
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

                    } else if (this.state[0] == STATE_LEVEL_COMPLETE) {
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
                                this.state[1] = STATE_SUB_DONE;
                            }
                        }

                    } else if (this.state[0] == STATE_GAME_COMPLETE) {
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
                                this.state[1] = STATE_SUB_DONE;
                            }
                        }

                    }

                    break;

                }
                case 31: {
                    // On screen 31, confirming cycles the selected option by +1 and then applies
                    // it the same way as keys 4 and 8 above.
                    if ((keys & 32) != 0 || (keys & 16) != 0) {
                        this.menu.cycleOption(1);
                        int i = this.menu.getSelectedIndex();
                        int j = 0;
                        if (i == j++) {
                            int k = this.menu.getSelectedOption(0);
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
                            this.engine.saveFile("redGMD", null);

                        } else if (i == j++) {
                            this.engine.vars[19] ^= 1;

                            this.engine.vibrate(500);

                            this.engine.saveFile("redGMD", null);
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
                        this.menu.selectIndex(3);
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
                        int i = this.menu.getSelectedIndex();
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
                            this.engine.saveFile("redGMD", null);
                        }

                        setState(-1, false);

                        this.engine.setLabels(null, null);
                        this.engine.startScene(0, 9);
                        this.engine.playSound(-1);
                        this.engine.setLabels(null, null);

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
                    if (((keys & 32) != 0 || (keys & 16) != 0) && this.menu.getSelectedIndex() == 0) {
                        this.engine.playSound(-1);
                        this.state[STA_STARS] = 0;

                        this.engine.saveFile("redGMD", null);

                        setState(-1, false);

                        this.engine.setLabels(null, null);
                        this.engine.startScene(1, 16);
                        break;
                    } else if ((keys & 64) != 0
                            || ((keys & 32) != 0 || (keys & 16) != 0) && this.menu.getSelectedIndex() == 1) {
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

                        int i = this.menu.getSelectedIndex();
                        int j = 0;

                        if (i == j++) {
                            this.state[1] = STATE_SUB_DONE;
                            setState(-1, false);
                        } else if (i == j++) {
                            this.state[0] = STATE_LEVEL_COMPLETE;
                            this.state[1] = STATE_SUB_INIT;
                            setState(-1, false);
                        } else if (i == j++) {
                            this.state[0] = STATE_GAME_COMPLETE;
                            this.state[1] = STATE_SUB_INIT;
                            setState(-1, false);
                        }

                    }
                    break;
                }
            }
        } catch (Exception e) {
        }
    }

/*
 * Builds the menu and text screens for the game and checks the player's sprite against the other
 * actors. setState picks a screen id, builds the matching OptionMenu or TextItem from GameAssets
 * strings and engine flags, and sets the soft-key labels through engine.setLabels. reset and
 * release map two input events to engine.playSound codes and can jump to the summary screen.
 * checkCollisions recycles actors that leave the range around the player and runs the action slots
 * of actors whose boxes overlap the player. All of them share the int array state and the engine's
 * vars array, and every one swallows its own exceptions.
 */
  public void reset() {
    try {
      // Screen -1 means no menu is open. In mode 15 this key sends the summary screen instead of
      // the usual request.
      if (state[0] == STATE_PLAYING && state[7] == -1) {
        engine.playSound(-1);
        setState(40, false);
      } else if (engine.vars[29] == 1 || engine.vars[29] == 2) {
        engine.playSound(-1);
      } else
        engine.playSound(-2);
    } catch (Exception e) {
    }
  }

  /**
   * Called for the opposite event to reset. Requests 1 or 2 are sent only when flag 17 or 18 is
   * set and state[0] is 12 or 13.
   */
  public void release() {
    try {
      if (state[0] == STATE_PLAYING && state[7] == -1) {
        setState(40, false);
      }
      if (engine.vars[18] != 0 || engine.vars[17] != 0) {
        if (state[0] == STATE_TRACK_INTRO)
          engine.playSound(1);
      }
      if (engine.vars[18] != 0 || engine.vars[17] != 0) {
        if (state[0] == STATE_WORLD_END)
          engine.playSound(2);
      }
    } catch (Exception e) {
    }
  }

  public synchronized void setState(int id, boolean restoreSelection) {
    state[4] = 1;
    try {
      // The selection saved when the screen before this one was left. Example: the help list is
      // left on topic 3, so state[6] becomes 3. Returning with setState(33, true) then reads 3
      // here and restores it.
      int previousSelection = state[6];
      // Records the outgoing menu's selection before the menu is replaced. An id with no case
      // below still updates state[7] but leaves the old menu and display in place.
      if (menu != null)
        state[6] = menu.getSelectedIndex();
      state[7] = id;
      switch (id) {
      case -1:
        menu = null;
        display = null;
        System.gc();
        if (state[0] == STATE_PLAYING) {
          engine.setLabels(GameAssets.otherText[175],
              GameAssets.otherText[179]);
        }
        break;

      case 31:
        display = null;
        String items[] = { GameAssets.otherText[32], GameAssets.otherText[34] };
        String options[][] = {
            { GameAssets.otherText[31], GameAssets.otherText[32] },
            { GameAssets.otherText[34], GameAssets.otherText[33] } };
        menu = new OptionMenu(GameAssets.otherText[4], items, null, 1, 17);
        for (int n = 0; n < options.length; n++)
          menu.setOptions(n, options[n], 0);

        // Row 0 ticks choice 0 when flag 18 is set, or choice 1 when flags 17 and 18 are both
        // clear. When only flag 17 is set, no choice on that row is ticked.
        int row = 0;
        int value = 0;
        if (engine.vars[18] != 0)
          menu.setSelectedOption(row, value);
        value++;
        if (engine.vars[18] == 0 && engine.vars[17] == 0)
          menu.setSelectedOption(row, value);
        row++;
        menu.setSelectedOption(row, engine.vars[19]);
        engine.setLabels(GameAssets.otherText[176],
            GameAssets.otherText[177]);
        break;

      case 33:
        String helpTopics[] = { GameAssets.otherText[22], GameAssets.otherText[23],
            GameAssets.otherText[24], GameAssets.otherText[25],
            GameAssets.otherText[26], GameAssets.otherText[28],
            GameAssets.otherText[29] };
        menu = new OptionMenu(GameAssets.otherText[5], helpTopics, null, 1, 17);
        display = null;
        engine.setLabels(GameAssets.otherText[176],
            GameAssets.otherText[177]);
        break;

      case 34:
        // Reads the selection from the help list, so this screen must follow screen 33 while that
        // menu is still current.
        int topic = menu.getSelectedIndex();
        String topics[] = { GameAssets.otherText[22], GameAssets.otherText[23],
            GameAssets.otherText[24], GameAssets.otherText[25],
            GameAssets.otherText[26], GameAssets.otherText[28],
            GameAssets.otherText[29] };
        String pages[];
        // The labels skip otherText[27], so help pages skip index 5. Topics 0 to 4 map directly
        // and topic 5 reads helpText[6].
        if (topic < 5)
          pages = GameAssets.helpText[topic];
        else
          pages = GameAssets.helpText[topic + 1];
        try {
          // The pages array is GameAssets.helpText's own row. The substitution and the appended
          // version line therefore stay in it, and later visits find no placeholder left to
          // replace and the line already there.
          if (topics[topic].equals(GameAssets.otherText[29])) {
            String version = game.getAppProperty("MIDlet-Version");
            if (version != null) {
              for (int p = 0; p < pages.length; p++)
                pages[p] = GameAssets.replaceAll(pages[p],
                    "SET_VERSION_STRING", version);

            }
            version = game.getAppProperty("Internal-Version");
            if (version != null && !pages[pages.length - 1].endsWith("<BR><BR>" + version)) {
              pages[pages.length - 1] += "<BR><BR>" + version;
            }
          }
        } catch (Exception ignored) {
        }
        menu = new OptionMenu(GameAssets.otherText[9], null, null, 0, 17);
        menu.setContent(topics[topic], pages);
        display = null;
        engine.setLabels(null, GameAssets.otherText[177]);
        break;

      case 35:
        engine.playSound(-1);
        String mainItems[] = { GameAssets.otherText[11], GameAssets.otherText[12],
            GameAssets.otherText[4], GameAssets.otherText[5],
            GameAssets.otherText[15] };
        display = null;
        menu = new OptionMenu(GameAssets.otherText[14], mainItems, null, 1, 17);
        engine.setLabels(GameAssets.otherText[176], null);
        break;

      case 36:
        menu = null;
        display = new TextItem(GameAssets.otherText[127]);
        engine.setLabels(GameAssets.otherText[180],
            GameAssets.otherText[181]);
        break;

      case 40:
        engine.playSound(-1);
        int total = 0;
        // Adds three consecutive vars for the current level from vars[43]. Example: with
        // vars[43] = 2 it adds vars 92, 93 and 94, which gives the total after the slash in
        // summary[5].
        for (int n = 0; n < 3; n++)
          total += engine.vars[86 + engine.vars[43] * 3 + n];

        String summary[] = new String[6];
        // Level and vars[42] % 3 are shown counting from 1. Example: vars[42] = 4 shows 2.
        summary[0] = GameAssets.otherText[18]
            + Integer.toString(engine.vars[43] + 1) + "  "
            + GameAssets.otherText[19]
            + Integer.toString(engine.vars[42] % 3 + 1);
        summary[1] = GameAssets.otherText[55]
            + Integer.toString(state[STA_SCORE] + engine.vars[41]);
        summary[2] = GameAssets.otherText[56];
        summary[3] = Integer.toString(engine.vars[110 + engine.vars[43]]);
        summary[4] = GameAssets.otherText[57];
        summary[5] = Integer.toString(state[STA_STARS] + engine.vars[44]) + "/"
            + Integer.toString(total);
        display = null;
        menu = new OptionMenu(GameAssets.otherText[54], summary, null, 1, 17);
        // The summary is a read-only list, so the menu is not focused.
        menu.setFocused(false);
        engine.setLabels(null, GameAssets.otherText[178]);
        break;

      case 44:
        String title = GameAssets.gameText[29 + engine.vars[43]];
        String briefing[] = { title, "", GameAssets.otherText[134]
            + Integer.toString(engine.vars[110 + engine.vars[43]]),
            GameAssets.otherText[135], GameAssets.otherText[136],
            GameAssets.otherText[137], GameAssets.otherText[138],
            GameAssets.otherText[139], "", GameAssets.otherText[140],
            GameAssets.otherText[141] };
        menu = new OptionMenu(GameAssets.otherText[18]
            + (engine.vars[43] + 1), briefing, null, 1, 20);
        menu.setFocused(false);
        display = null;
        engine.setLabels(GameAssets.otherText[182], null);
        break;

      case 54:
        String languages[] = { GameAssets.otherText[52], GameAssets.otherText[53] };
        menu = new OptionMenu(GameAssets.otherText[148], languages, null, 1, 17);
        // Starts with the second language entry highlighted.
        menu.selectIndex(1);
        engine.setLabels(GameAssets.otherText[176],
            GameAssets.otherText[177]);
        break;

      case 45:
        String quitItems[] = { GameAssets.otherText[38], GameAssets.otherText[13],
            GameAssets.otherText[37] };
        display = null;
        menu = new OptionMenu(GameAssets.otherText[36], quitItems, null, 1, 3);
        engine.setLabels(GameAssets.otherText[176], null);
        break;
      }
      if (restoreSelection && menu != null)
        menu.selectIndex(previousSelection);
    } catch (Exception e) {
    }
    // Cleared after the catch as well, so an exception inside the switch cannot leave the busy
    // flag set.
    state[4] = 0;
  }

  // Handles actors leaving the player's range and actors overlapping the player's sprite.
  private void checkCollisions() {
    try {
      int player = state[245];
      // Picks a sprite from 181 onward as state[STA_ANGLE] / 2560. Example: 5120 << 8 = 1310720,
      // divided by 2560 is 512, and >> 8 gives 2, so the sprite is 183.
      int spriteIndex = 181 + ((state[STA_ANGLE] << 8) / 2560 >> 8);
      int width = resources.getSpriteWidth(spriteIndex);
      int height = resources.getSpriteHeight(spriteIndex);
      // Positions are fixed point with 8 fractional bits. Shifting converts them to pixels, and
      // half the sprite size is taken away to get the top-left corner.
      int left = (actors[player].x >> 8) - (width >> 1);
      int top = (actors[player].y >> 8) - (height >> 1);
      if (actors[player].data[7] == 15)
        return;
      // Goes over every actor from last to first. Inactive actors (data[7] == 0) and type 3
      // are ignored.
      for (int other = actors.length - 1; other >= 0; other--) {
        if (actors[other].data[7] == 0 || actors[other].data[0] == 3)
          continue;
        int x = actors[other].x;
        int y = actors[other].y;
        short attrs[] = actors[other].data;
        // The range test compares raw fixed-point x with state[13] behind the player and state[12]
        // ahead. An actor past either edge is reset, and a type 6 actor's object is placed again
        // at the opposite edge.
        if (x < actors[player].x - state[13]) {
          setState(other, 0, -1, -1);
          if (attrs[0] == 6)
            placeObject(attrs[1], actors[player].x + state[12]);
        } else if (x > actors[player].x + state[12]) {
          setState(other, 0, -1, -1);
          if (attrs[0] == 6)
            placeObject(attrs[1], actors[player].x - state[13]);
        } else if (attrs[7] == 1) {
          int w = attrs[4];
          int h = attrs[5];
          int otherLeft = (x >> 8) - w / 2;
          int otherTop = (y >> 8) - h / 2;
          // Inclusive box test, so boxes whose edges just touch still count as a hit.
          if (otherLeft <= left + width && otherLeft + w >= left
              && otherTop <= top + height && otherTop + h >= top)
            switch (attrs[0]) {
            case 0:
              if (actors[player].data[7] == 1) {
                performAction(player, other, attrs[26]);
                performAction(player, other, attrs[25]);
                performAction(player, other, attrs[24]);
                performAction(player, other, attrs[23]);
                performAction(player, other, attrs[22]);
              }
              break;

            case 1:
              performAction(player, other, attrs[23]);
              performAction(player, other, attrs[24]);
              performAction(player, other, attrs[25]);
              performAction(player, other, attrs[26]);
              performAction(player, other, attrs[27]);
              break;

            case 2:
              if (actors[player].data[7] == 1) {
                performAction(player, other, attrs[23]);
                performAction(player, other, attrs[22]);
                performAction(player, other, attrs[21]);
                performAction(player, other, attrs[20]);
              }
              break;

            case 4:
              performAction(player, other, attrs[34]);
              performAction(player, other, attrs[33]);
              performAction(player, other, attrs[32]);
              performAction(player, other, attrs[35]);
              break;

            case 7:
              performAction(player, other, attrs[20]);
              performAction(player, other, attrs[21]);
              performAction(player, other, attrs[22]);
              performAction(player, other, attrs[23]);
              performAction(player, other, attrs[24]);
              break;

            case 8:
              performAction(player, other, attrs[17]);
              performAction(player, other, attrs[19]);
              performAction(player, other, attrs[20]);
              break;
            }
        }
      }

    } catch (Exception e) {
    }
  }

/*
 * Turns numeric action codes into game effects, draws the heads-up display and spawns level
 * entries as they come into view. All of it works on the shared int array state, the actors array
 * and the entries table. performAction masks out codes with bit 0x1000 for the engine and codes
 * with bit 0x2000 to start a curve. Every other code runs a switch that changes score, counters,
 * speed and angle values, and spawns or re-states actors. drawHud reads the same state slots and
 * GameEngine.vars to lay out icons and text, and checkTriggers walks entries to spawn the ones
 * whose column falls inside a window around one actor. Each method runs inside a try block whose
 * catch is empty, so an exception ends that call early and any changes made before it remain.
 */
/**
 * Holds the game state and actor tables that all three methods below read and change.
 */
	/**
	 * Names for slots in the state array; other slots are used by raw index.
	 */
	public static final int STA_SCORE 		= 18;
	public static final int STA_COUNTER 		= 19;
	public static final int STA_SP 			= 22;
	public static final int STA_ANGLE 			= 23;
	public static final int STA_SPEEDTIME 		= 37;
	public static final int STA_ELIXIRTIME 		= 38;
	public static final int STA_STARS 			= 49;
	public static final int STA_GAMEMODE 		= 106;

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
				engine.playSound(code&0x0fff);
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
            		state[STA_SP] = resources.getCurveSegmentSize(actors[actor].data[29])<<8;
            		state[34] = 0;
            		state[20] = 1;
            	}
				return;
			}
        
			int points, slot;
			switch(code) {
			// Points are data[17] times STA_COUNTER, so data[17]=10 with counter 3 adds 30. The
			// switch on data[1] picks the kill tally slot and the state passed to setState.
			case 1:
				points = actors[other].data[17] * state[STA_COUNTER];
				state[STA_SCORE] += points;
				switch(actors[other].data[1]) {
				case 6: case 7: case 8: case 9: 
					setState(other, 2, 5, actors[other].data[18]);
					state[79]++;
					state[85]+= points;
					break;
				case 4: case 3:
					setState(other, 3, 0, actors[other].data[18]);
					state[77]++;
					state[83]+= points;
					break;
				case 2: case 1: case 0:
					setState(other, 3, 0, actors[other].data[18]);
					state[76]++;
					state[82]+= points;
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
				state[STA_STARS]++;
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
			
				// Each hit costs one of the STA_STARS stars, spawned from template 32 at the actor. The
				// star is lost even if the spawn fails and returns a negative index.
				if (state[STA_STARS] > 0 && actors[actor].data[7] == 1) {
					int spawnid;
					spawnid = spawn(32, -1,actors[actor].x, actors[actor].y); 
					if (spawnid >= 0) {
						setState(spawnid, 1, 0, actors[spawnid].data[17]);
						actors[spawnid].data[18] = -1;
						actors[spawnid].data[19] = templates[32].data[19];
						actors[spawnid].data[20] = templates[32].data[20];
					}
					state[STA_STARS]--;
				}
			
				if (other >= 0) {
					setState(other, 2, 1, actors[other].data[17]);
				}
			
				if ((actors[actor].data[7] != 9) && (actors[actor].data[7] != 10)) {
					setState(actor, 10, 9, 1000);
				}
			
				state[95]++; 
			
				// Sets a 500 timer and then sends engine event 8, in that order.
				engine.vibrate(500);
				engine.playSound(8);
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
					if (state[STA_STARS] > 0 && actors[actor].data[7] == 1) {
						int spawnid;
						spawnid = spawn(32, -1,actors[actor].x, actors[actor].y);
						if (spawnid >= 0) {
							setState(spawnid, 1, 0, actors[spawnid].data[17]);
							actors[spawnid].data[18] = -1;
							actors[spawnid].data[19] = templates[32].data[19];
							actors[spawnid].data[20] = templates[32].data[20];
						}
						state[STA_STARS]--;
					}
				
					if (other >= 0) {
						setState(other, 2, 1, actors[other].data[17]);
					}
				
					setState(actor, 11, 9, 1000); 
					state[95]++; 
				
					engine.vibrate(500);
					engine.playSound(8);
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
					if (state[STA_STARS] > 0 && actors[actor].data[7] == 1) {
						int spawnid;
						spawnid = spawn(32, -1, actors[actor].x, actors[actor].y);
						if (spawnid >= 0) {
							setState(spawnid, 1, 0, actors[spawnid].data[17]);
							actors[spawnid].data[18] = -1;
							actors[spawnid].data[19] = templates[32].data[19];
							actors[spawnid].data[20] = templates[32].data[20];
						}
						state[STA_STARS]--;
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
				
					engine.vibrate(500);
					engine.playSound(8);
				}
				break;
			// Spends up to three charges, one spawn each. The first spawns at other (at the actor
			// when there is none); the second zeroes data[19] and the third zeroes data[20] on its
			// spawn.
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
					if (state[STA_STARS] > 0) {
						int spawnid;
						spawnid = spawn(32, -1, actors[other >= 0 ? other : actor].x, actors[other >= 0 ? other : actor].y);
						if (spawnid >= 0) {
							setState(spawnid, 1, 0, actors[spawnid].data[17]);
							actors[spawnid].data[18] = -1;
							actors[spawnid].data[19] = templates[32].data[19];
							actors[spawnid].data[20] = templates[32].data[20];
						}
						state[STA_STARS]--;
					}
					if (state[STA_STARS] > 0) {
						int spawnid;
						spawnid = spawn(32, -1, actors[actor].x, actors[actor].y);
						if (spawnid >= 0) {
							setState(spawnid, 1, 0, actors[spawnid].data[17]);
							actors[spawnid].data[18] = -1;
							actors[spawnid].data[19] = 0;
							actors[spawnid].data[20] = templates[32].data[20];
						}
						state[STA_STARS]--;
					}
					if (state[STA_STARS] > 0) {
						int spawnid;
						spawnid = spawn(32, -1,actors[actor].x, actors[actor].y);
						if (spawnid >= 0) {
							setState(spawnid, 1, 0, actors[spawnid].data[17]);
							actors[spawnid].data[18] = -1;
							actors[spawnid].data[19] = templates[32].data[19];
							actors[spawnid].data[20] = 0;
						}
						state[STA_STARS]--;
					}
				
					if (other >= 0) {
						setState(other, 2, 1, actors[other].data[17]);
					}
				
					setState(actor, 11, 9, 1000); 
					state[95]++; 
					state[98]++;
					
					engine.vibrate(500);
					engine.playSound(8);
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
				int step = 25;
				// Below 180 after >>8 the angle falls and is clamped at 0. Otherwise it rises and
				// resets to 0 at 92160, which is 360<<8.
				if (state[STA_ANGLE]>>8 < 180) {
					state[STA_ANGLE] -= actors[other].data[17]*step;
					if (state[STA_ANGLE] < 0)
						state[STA_ANGLE] = 0;
				} else {
					state[STA_ANGLE] += actors[other].data[17]*step;
					if (state[STA_ANGLE] >= 92160)
						state[STA_ANGLE] = 0;
				}
				state[STA_SP] += (actors[other].data[18]*step);
				// The table index is the angle in whole units divided by 5, so an angle of 90<<8
				// reads entry 18.
				// The >>8 shifts the whole product, so the three factors are multiplied first.
				state[STA_SP] += actors[other].data[18]*this.cosTable[(state[STA_ANGLE]>>8)/5]*step>>8;
				// state[97] keeps the highest speed seen, stored after >>8.
				if ((state[STA_SP]>>8) >= state[97])
					state[97] = state[STA_SP]>>8;
				actors[actor].x += (actors[other].data[19]*step)>>8;
				break;
			case 9:
				if (state[29] != 0)
					return;
				step = 25;
				state[STA_ANGLE] += actors[other].data[17]*step;
				// Values strictly between 15360 and 46080 (60 and 180 after >>8) snap to 15360, so
				// 15000 plus 500 becomes 15360. Values at or above 92160 wrap by subtracting it.
				if ((state[STA_ANGLE] < 46080) && (state[STA_ANGLE] > 15360))
					state[STA_ANGLE] = 15360;
				else if (state[STA_ANGLE] >= 92160)
					state[STA_ANGLE] -= 92160;
				state[STA_SP] += (actors[other].data[18]*this.sinTable[(state[STA_ANGLE] >> 8) / 5]*step)>>8;
				if ((state[STA_SP]>>8) >= state[97])
					state[97] = state[STA_SP]>>8;
				actors[actor].y -= (actors[other].data[19]*step)>>8;
				break;
			case 10:
				if (state[29] != 0)
					return;
				step = 25;
				state[STA_ANGLE] -= actors[other].data[17]*step;
				// Mirror of case 9: values strictly between 46080 and 76800 snap to 76800, and
				// negative values wrap by adding 92160.
				if ((state[STA_ANGLE] > 46080) && (state[STA_ANGLE] < 76800))
					state[STA_ANGLE] = 76800;
				else if (state[STA_ANGLE] < 0)
					state[STA_ANGLE] += 92160;
				state[STA_SP] -= (actors[other].data[18]*this.sinTable[(state[STA_ANGLE] >> 8) / 5]*step)>>8;
				if ((state[STA_SP]>>8) >= state[97])
					state[97] = state[STA_SP]>>8;
				actors[actor].y += (actors[other].data[19]*step)>>8;
				break;
			case 11:
				// Bonus is (speed>>8)*2 divided by vars[37], plus 3 when speed>>8 reaches
				// data[17]; speed 50 with vars[37]=10 gives 10, or 13 with the extra.
				points = state[STA_SP]>>8;
				points *= 2;
				points = points/(GameEngine.vars[37]);
	            
				if ((state[STA_SP]>>8) >= actors[actor].data[17]) {
					points += 3;
				}
	            					
				int effectid;
				effectid = spawn(34, -1, actors[other].x, actors[other].y);
				if (effectid >= 0) {
					// A bonus of 20 or more picks the larger value for data[23]; STA_GAMEMODE 1
					// picks the other set of values.
					if ((points) >= 20) {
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
						actors[effectid].data[24] = (short)((53 + points % 10) | 0x1000);
					} else {
						actors[effectid].data[24] = (short)((40 + points % 10) | 0x1000);
					}
					setState(effectid, 1, 0, actors[effectid].data[17]);
					actors[effectid].data[18] = -1;
				}
				
				// Multiplied by the counter only after the effect is chosen, so the effect depends
				// on the bonus before multiplying.
				points =  points * state[STA_COUNTER];
				state[STA_SCORE] +=  points;
				state[87] += points;
				break;
			case 12:
				// Raises the counter that multiplies every later score, then restarts the actor
				// held in state[249] and copies its data[17] into STA_SPEEDTIME.
				state[STA_COUNTER]++;
            	
				spawn(35, -1, actors[actor].x, actors[actor].y);
				slot = state[249];
				setState(slot, 1, 0, actors[slot].data[17]);
				actors[slot].data[18] =  (short) actor;
				state[STA_SPEEDTIME] = actors[slot].data[17]; 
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
				slot = state[250];
				setState(slot, 1, 0, actors[slot].data[17]);
				actors[slot].data[18] =  (short)actor;
				state[STA_ELIXIRTIME] = actors[slot].data[17]; 
				break;
			case 14:
				// A fixed 20 points times the counter. The spawn is placed at the centre of actor
				// state[235], by adding half of data[2] and data[3] shifted left by 8.
				points = 20 * state[STA_COUNTER];
				state[STA_SCORE] += points;
				state[84] += points;
				state[78]++; 
				slot = state[235];
				spawn(41, -1, actors[slot].x + (actors[slot].data[2]<<8)/2, actors[slot].y +  (actors[slot].data[3]<<8)/2);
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
				slot =  spawn(44, -1, actors[actor].x, actors[actor].y);
				if (slot >= 0)
					this.setState(slot, 1, 0, actors[slot].data[17]);
				break;
			case 19:
				slot =  spawn(46, -1, actors[actor].x, actors[actor].y + ((actors[actor].data[3]/2)<<8));
				if (slot >= 0) {
					setState(slot, 1, 0, actors[slot].data[17]);
					actors[slot].data[18] = -1;
				}
				break;
			case 20:
				slot =  spawn(45, -1, actors[actor].x, actors[actor].y);
				if (slot >= 0)
					this.setState(slot, 1, 0, actors[slot].data[17]);
				if (other >= 0) {
					slot =  spawn(45, -1, actors[other].x, actors[other].y);
					if (slot >= 0)
						this.setState(slot, 1, 0, actors[slot].data[17]);
				}
				break;
			case 21:
				if (other >= 0) {
					slot =  spawn(49, -1, actors[other].x, actors[other].y);
				} else {
					slot =  spawn(49, -1, actors[actor].x, actors[actor].y);
				}
				if (slot >= 0) {
					this.setState(slot, 1, 0, actors[slot].data[17]);
					actors[slot].data[18] = -1;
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
				int target = state[287];
				state[STA_ANGLE] = 76800;
				actors[actor].data[23] = 6;
				actors[actor].data[24] = 9; 
				actors[actor].data[25] = -1;
				actors[target].data[23] = 2;
				actors[target].data[24] = -1;
				buildRenderItems(target);
				break;
			case 29:
				state[STA_ANGLE] = 76800;
				actors[actor].data[23] = 6;
				actors[actor].data[24] = 9; 
				actors[actor].data[25] = -1;
				break;
			case 30:
				target = state[294];
				// Cases 30 to 33 give actor state[294] data[23] values 50 to 53 and then rebuild
				// its render items.
				this.setState(state[294], 1, -1, -1); 
				actors[target].data[23] = 50;
				buildRenderItems(target); 
				break;
			case 31:
				target = state[294];
				this.setState(state[294], 1, -1, -1); 
				actors[target].data[23] = 51;
				buildRenderItems(target);
				break;
			case 32:
				target = state[294];
				this.setState(state[294], 1, -1, -1); 
				actors[target].data[23] = 52;
				buildRenderItems(target);
				break;
			case 33:
				target = state[294];
				this.setState(state[294], 1, -1, -1); 
				actors[target].data[23] = 53;
				buildRenderItems(target);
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
				target = state[286];
				this.setState(state[286], 1, -1, -1); 
				actors[target].data[23] = 4533;
				buildRenderItems(target);
				break;
			case 37:
				target = state[286];
				this.setState(state[286], 1, -1, -1); 
				actors[target].data[23] = 4534;
				buildRenderItems(target);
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
            // Shows STA_STARS over a vars value chosen by vars[42].
            String counter = state[STA_STARS] +" / "+GameEngine.vars[86+GameEngine.vars[42]];
    		GameAssets.drawText(g, state[STA_GAMEMODE], counter, x, y, 20);
            
    		// Moves x by the width of "000 / 000" rather than the text drawn, so the next icons
    		// stay in place as the digits change.
    		x += GameAssets.stringWidth(state[STA_GAMEMODE], "000 / 000") + 5;
    		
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
    		
    		if (GameEngine.vars[19] != 0) { 
				GameAssets.drawSprite(g, 251, x, y);
    		}
            x -= 2 + GameAssets.getSpriteWidth(250);
    		
    		if (GameEngine.vars[17] != 0 || GameEngine.vars[18] != 0) { 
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
					int spawnid = spawn(type, i, entries[i][1]<<8, entries[i][2]<<8);
					// A failed spawn leaves status 0 so the entry is tried again on the next call.
					// An actor whose data[0] is 4 gets status -1 at once.
					if (spawnid != -1) {
						// set this out
						entries[i][3] = 1;
						if (actors[spawnid].data[0] == 4) {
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

/*
 * Draws the in-game screen and keeps the render list in step with the actor pool. Actor changes go
 * through setState or spawn, which both call buildRenderItems to rewrite that actor's slice of
 * frames. sortRenderItems gathers the visible frames into drawOrder, ordered by layer, X, Y and id,
 * and drawSprites walks that list offset by the camera in state[10] and state[11]. The background
 * is built from drawStripes colour bands, drawTiles repeating tiles and drawTrack sloped segments
 * from trackSegments, whose geometry getTrackY also interpolates. Every method catches and drops
 * exceptions, so a bad index ends the current call quietly.
 */
// In-game screen: actor rendering, background drawing and spawning.
    /**
     * Rewrites the actor's own slice of frames from its type (attrs[0]) and mode (attrs[7]).
     * Chosen ids fill the slots in order; any slot left at -1 is hidden. Called after every mode
     * change so that the sort and draw passes see current data.
     */
    private void buildRenderItems(int actorIndex)
    {
        try
        {
            int count = 0;

            // Read once here, so later writes to attrs inside this method would not be seen.
            short[] attrs = actors[actorIndex].data;
            short mode = attrs[7];
            // Default draw layer; only type 4 replaces it below.
            short layer = attrs[15];

            // Set up frames.
            short frameCount = attrs[13];
            short frameStart = attrs[14];
            // If a branch writes more ids than frameCount, the store throws. The catch then skips
            // the apply loop, so the actor's previous render items stay as they were.
            short[] ids = new short[frameCount];
            for (int k = 0; k < frameCount; k++)
                ids[k] = -1;

            // Select the frame ids for the actor's type and mode.
            switch (attrs[0])
            {
                // For every type, mode 0 leaves all slots at -1, which hides an inactive actor.
                case 0:
                    if (mode == 2)
                    {
                        ids[count++] = attrs[32];
                        ids[count++] = attrs[33];
                        ids[count++] = attrs[34];
                        ids[count++] = attrs[35];
                        ids[count++] = attrs[36];
                    }
                    else if (mode != 0)
                    {
                        ids[count++] = attrs[27];
                        ids[count++] = attrs[28];
                        ids[count++] = attrs[29];
                        ids[count++] = attrs[30];
                        ids[count++] = attrs[31];
                    }
                    break;
                case 1:
                    if (mode == 3)
                    {
                        ids[count++] = attrs[33];
                        ids[count++] = attrs[34];
                        ids[count++] = attrs[35];
                        ids[count++] = attrs[36];
                        ids[count++] = attrs[37];
                    }
                    else if (mode != 0)
                    {
                        ids[count++] = attrs[28];
                        ids[count++] = attrs[29];
                        ids[count++] = attrs[30];
                        ids[count++] = attrs[31];
                        ids[count++] = attrs[32];
                    }
                    break;
                case 2:
                    if (mode != 0)
                    {
                        ids[count++] = attrs[24];
                        ids[count++] = attrs[25];
                        ids[count++] = attrs[26];
                        ids[count++] = attrs[27];
                    }
                    break;
                case 3:
                    // Modes 10 to 15 each pick a fixed pair of ids. Modes 13 and 14 are tested out
                    // of numeric order, but each maps to its own pair.
                    if (mode == 10)
                    {
                        ids[count++] = attrs[34];
                        ids[count++] = attrs[35];
                    }
                    else if (mode == 11)
                    {
                        ids[count++] = attrs[36];
                        ids[count++] = attrs[37];
                    }
                    else if (mode == 12)
                    {
                        ids[count++] = attrs[38];
                        ids[count++] = attrs[39];
                    }
                    else if (mode == 14)
                    {
                        ids[count++] = attrs[40];
                        ids[count++] = attrs[41];
                    }
                    else if (mode == 13)
                    {
                        ids[count++] = attrs[42];
                        ids[count++] = attrs[43];
                    }
                    else if (mode == 15)
                    {
                        ids[count++] = attrs[44];
                        ids[count++] = attrs[45];
                    }
                    else if (mode != 0)
                    {
                        // attrs[11] is the phase. After spawn it is -1, and in Java -1 % 300 is
                        // -1, which is below 150, so a freshly spawned mode 9 actor starts hidden.
                        // A break here leaves the switch with no ids set.
                        if (attrs[7] == 9)
                        {
                            // Blink: hidden for half of each 300-tick cycle.
                            if (attrs[11] % 300 < 150)
                                break;
                        }
                        // For non-negative state[STA_ANGLE], (state[STA_ANGLE] << 8) / 2560 >> 8
                        // equals state[STA_ANGLE] / 2560 rounded down. For example, 6000 << 8 =
                        // 1536000, / 2560 = 600, >> 8 = 2, so the id becomes attrs[33] + 2. The
                        // shift overflows once state[STA_ANGLE] reaches 2^23.
                        ids[count++] = (short)(attrs[33] + (((state[STA_ANGLE] << 8) / 2560) >> 8));
                    }
                    break;
                case 4:
                    if (mode == 7)
                    {
                        // Mode 7 draws on the layer held in attrs[31] instead of attrs[15].
                        layer = attrs[31];
                        ids[count++] = attrs[39];
                        ids[count++] = attrs[40];
                        ids[count++] = attrs[41];
                    }
                    else if (mode == 1 || mode == 2)
                    {
                        // Modes 1 and 2 take their layer from attrs[21]; other modes keep the
                        // default layer but set no ids.
                        layer = attrs[21];
                        ids[count++] = attrs[36];
                        ids[count++] = attrs[37];
                        ids[count++] = attrs[38];
                    }
                    break;
                case 5:
                    if (mode != 0)
                    {
                        ids[count++] = attrs[23];
                        ids[count++] = attrs[24];
                        ids[count++] = attrs[25];
                        ids[count++] = attrs[26];
                    }
                    break;
                case 6:
                    if (mode != 0)
                        ids[count++] = attrs[21];
                    break;
                case 7:
                    if (mode == 2)
                    {
                        ids[count++] = attrs[29];
                        ids[count++] = attrs[30];
                        ids[count++] = attrs[31];
                        ids[count++] = attrs[32];
                    }
                    else if (mode == 5)
                    {
                        ids[count++] = attrs[33];
                        ids[count++] = attrs[34];
                        ids[count++] = attrs[35];
                        ids[count++] = attrs[36];
                    }
                    else if (mode != 0)
                    {
                        ids[count++] = attrs[25];
                        ids[count++] = attrs[26];
                        ids[count++] = attrs[27];
                        ids[count++] = attrs[28];
                    }
                    break;
                case 8:
                    if (mode != 0)
                    {
                        ids[count++] = attrs[21];
                        ids[count++] = attrs[22];
                        ids[count++] = attrs[23];
                    }
                    break;
                case 9:
                    if (mode != 0)
                    {
                        // Only actors with attrs[1] == 60 get the same state[STA_ANGLE] offset as
                        // type 3, and only when their first id lies between 4277 and 4312.
                        if (attrs[1] == 60)
                        {
                            short id = attrs[23];
                            if (id >= 4277 && id <= 4312)
                            {
                                ids[count++] = (short)(id + (((state[STA_ANGLE] << 8) / 2560) >> 8));
                            }
                            else
                            {
                                ids[count++] = id;
                            }
                        }
                        else
                        {
                            ids[count++] = attrs[23];
                        }
                        // Type 9 always fills ten slots, attrs[23] to attrs[32], so its frameCount
                        // must be at least ten.
                        ids[count++] = attrs[24];
                        ids[count++] = attrs[25];
                        ids[count++] = attrs[26];
                        ids[count++] = attrs[27];
                        ids[count++] = attrs[28];
                        ids[count++] = attrs[29];
                        ids[count++] = attrs[30];
                        ids[count++] = attrs[31];
                        ids[count++] = attrs[32];
                    }
                    break;
            }

            // Apply to render list.
            for (int k = 0; k < frameCount; k++)
            {
                // Hidden slots only clear the id and visible flag; position and layer keep their
                // old values.
                if (ids[k] < 0)
                {
                    frames[frameStart + k][0] = -1;
                    frames[frameStart + k][6] = 0;
                }
                else
                {
                    frames[frameStart + k][0] = ids[k];
                    // Actor coordinates are 8.8 fixed point; shifting by 8 stores whole pixels, so
                    // 0x1280 becomes 18.
                    frames[frameStart + k][1] = (short)(actors[actorIndex].x >> 8);
                    frames[frameStart + k][2] = (short)(actors[actorIndex].y >> 8);
                    frames[frameStart + k][3] = layer;
                    // The frame index always starts at 0 here, so drawSprites looks up frame 0 of
                    // the id.
                    frames[frameStart + k][4] = 0;
                    frames[frameStart + k][5] = 0;
                    frames[frameStart + k][6] = 1;
                }
            }

        }
        catch (Exception ex)
        { }
    }

    /**
     * Rebuilds drawOrder from all frames and orders it for back-to-front drawing. Run it after
     * buildRenderItems changes and before drawSprites.
     */
    private void sortRenderItems()
    {
        try
        {
            // Collect visible render items into a -1 terminated list.
            int length = frames.length;
            int count = 0;
            for (int i = 0; i < length; i++)
            {
                if (frames[i][0] < 0)
                    continue;
                if (frames[i][6] == 0)
                    continue;
                // Both a negative id and a cleared visible flag exclude an item.
                drawOrder[count++] = (short)i;
            }
            // This terminator sits just past the sorted range and is never moved by the sort,
            // which only touches indices below count.
            drawOrder[count] = -1;

            // Sort by layer, then X, Y and ID.
            // ARRAY SORT: Shell Sort.
            length = count;
            // The gap halves each pass. With 10 items it runs 5, 2, 1, then drops to 0 after the
            // gap-1 pass, which is a plain insertion sort.
            int gap = length >> 1;
            int j = 0;
            short current = 0;
            while (gap > 0)
            {
                for (int i = 0; i < length; i++)
                {
                    j = i;
                    current = drawOrder[j];
                    // An earlier item is shifted right if its layer is higher. On an equal layer
                    // it is shifted if its X is higher; on equal X, if its Y is higher; on equal
                    // Y, if its id is the same or higher. The result is ascending by layer, X, Y
                    // and id.
                    while ((j >= gap) && (frames[drawOrder[j - gap]][3] >= frames[current][3]))
                    {
                        if (frames[drawOrder[j - gap]][3] == frames[current][3])
                        {
                            // Compare X value.
                            if (frames[drawOrder[j - gap]][1] < frames[current][1])
                                break;
                            if (frames[drawOrder[j - gap]][1] == frames[current][1])
                            {
                                // Compare Y value.
                                if (frames[drawOrder[j - gap]][2] < frames[current][2])
                                    break;
                                if (frames[drawOrder[j - gap]][2] == frames[current][2])
                                {
                                    // Compare ID.
                                    if (frames[drawOrder[j - gap]][0] < frames[current][0])
                                        break;
                                }
                            }
                        }
                        drawOrder[j] = drawOrder[j - gap];
                        j = j - gap;
                    }
                    // Drops the held item into the hole left by the shifts, as in insertion sort.
                    drawOrder[j] = current;
                }
                // Halving 1 gives 0, so the gap == 1 branch ends the loop after the last pass.
                if ((gap >> 1) != 0)
                    gap = gap >> 1;
                else if (gap == 1)
                    gap = 0;
                else
                    gap = 1;
            }
        }
        catch (Exception ex)
        { }
    }

    /**
     * Draws each item listed in drawOrder until the -1 terminator, in list order, so lower layers are
     * painted first and higher layers on top.
     */
    private void drawSprites(Graphics graphics)
    {
        try
        {
            int length = drawOrder.length;
            // The camera is 8.8 fixed point; the shift turns it into pixels to match the stored
            // item positions.
            short cameraX = (short)(state[10] >> 8);
            short cameraY = (short)(state[11] >> 8);
            short spriteId;
            short x;
            short y;
            int margin = 4;
            for (int i = 0; i < length; i++)
            {
                if (drawOrder[i] == -1)
                    break;

                // Ids with bit 0x1000 set name a sprite directly through their low 12 bits and use
                // the stored position as is. Other ids go through the frame tables in resources,
                // which give a sprite id and an X/Y offset for frame [4].
                if ((frames[drawOrder[i]][0] & 0x1000) != 0)
                {
                    spriteId = (short)(frames[drawOrder[i]][0] & 0xFFF);
                    x = frames[drawOrder[i]][1];
                    y = frames[drawOrder[i]][2];
                }
                else
                {
                    spriteId = resources.getFrameSprite(frames[drawOrder[i]][0], frames[drawOrder[i]][4]);
                    x = (short)(frames[drawOrder[i]][1] + resources.getFrameOffsetX(frames[drawOrder[i]][0], frames[drawOrder[i]][4]));
                    y = (short)(frames[drawOrder[i]][2] + resources.getFrameOffsetY(frames[drawOrder[i]][0], frames[drawOrder[i]][4]));
                }

                // Positions are sprite centres; subtracting half the size gives the top-left
                // corner that drawSprite takes.
                x = (short)(x - (resources.getSpriteWidth(spriteId) / 2));
                y = (short)(y - (resources.getSpriteHeight(spriteId) / 2));
                x = (short)(x - cameraX);
                y = (short)(y - cameraY);

                // Keep these sprites inside the right screen edge.
                if ((frames[drawOrder[i]][0] == 4503) || (frames[drawOrder[i]][0] == 4502) || (frames[drawOrder[i]][0] == 107))
                {
                    // Let W be (240 - ((3712*v >> 8) + (128*v >> 8))) / 2, with v =
                    // engine.vars[37]. If the sprite does not fit left of 237 - W - margin, x is
                    // set to 237 - margin - W - width. For example, v = 16 gives 232 + 8 = 240, so
                    // W = 0, and a sprite 20 wide ends up at x = 213.
                    if ((237 - (x + (240 - (((3712 * engine.vars[37]) >> 8) + ((128 * engine.vars[37]) >> 8))) / 2) - margin) < resources.getSpriteWidth(spriteId))
                    {
                        x = (short)(x - (x + resources.getSpriteWidth(spriteId) + (240 - (((3712 * engine.vars[37]) >> 8) + ((128 * engine.vars[37]) >> 8))) / 2 - 237 + margin));
                    }
                }

                resources.drawSprite(graphics, spriteId, x, y);

            }
        }
        catch (Exception ex)
        { }
    }

    /**
     * Fills full-width bands from the top of the screen down, starting with the band that contains
     * the camera's top edge.
     */
    private void drawStripes(Graphics graphics)
    {
        // Draw horizontal colour bands: skyBands[n][0] is the colour, skyBands[n][1] the height.
        int y = 0;
        int index = 0;
        int camY = (state[11] >> 8);
        try
        {
            // Scan until viewable location.
            while (y < camY)
            {
                // Sums band heights until y reaches the camera top; running past the end of skyBands
                // throws and ends the method with nothing drawn.
                y += skyBands[index++][1];
            }
            // Steps back one band so the band that overlaps the top edge is drawn. For heights 100
            // and 100 with camY 150, the scan stops at y 200 and index 2, then returns to y 100
            // and index 1, which is drawn from -50 on screen.
            if (index > 0)
                y -= skyBands[--index][1];

            // Render while on screen..
            while (y < (state[9] - engine.vars[37]))
            {
                // The loop bound state[9] - engine.vars[37] is in world pixels, like y, not in
                // screen pixels.
                graphics.setColor(skyBands[index][0]);
                graphics.fillRect(0, y - camY, HUD_WIDTH, skyBands[index][1]);
                y += skyBands[index][1];
                index++;
            }

        }
        catch (Exception ex)
        { }
    }

    /**
     * Covers the 240 by 320 area with a repeating tile that scrolls with the camera. A negative
     * state[70] turns this layer off.
     */
    private void drawTiles(Graphics graphics)
    {
        if (state[70] < 0)
            return;
        try
        {
            int tileW = resources.getSpriteWidth(state[70]);
            int tileH = resources.getSpriteHeight(state[70]);
            int camX = (state[10] >> 8);
            int camY = (state[11] >> 8);
            // For camX 50 and tile width 32, 50 % 32 = 18, so columns start at -18, 14, 46 and so
            // on.
            int startX = -(camX % tileW);
            // Starts one extra tile above so partial rows are always covered. Sizes come from
            // state[70], but the sprite drawn is state[70] + state[71].
            for (int y = -(camY % tileH) - tileH; y < HUD_HEIGHT; y += tileH)
            {
                for (int x = startX; x < HUD_WIDTH; x += tileW)
                    resources.drawSprite(graphics, state[70] + state[71], x, y);
            }
        }
        catch (Exception ex)
        { }
    }

    /**
     * Draws the track as columns of width segStep: each column is a filled rectangle below the
     * surface topped by an edge sprite chosen by segment type. Y drops by the slope per step, and
     * the next row of trackSegments takes over once X reaches its start.
     */
    private void drawTrack(Graphics graphics)
    {
        int x = 0;
        int segX = 0;
        int segY = 0;
        short segStep = 0;
        short segSlope = 0;
        short type = 0;
        int camX = (state[10] >> 8);
        int camY = (state[11] >> 8);
        int index = 0;
        int spriteId = 0;
        int spriteOffset = 0;
        int endX = 0;
        try
        {
            // Scan until viewable location
            x = (state[10] >> 8);
            // Stops on the last segment whose successor starts at or beyond the camera's left
            // edge, or on row 0.
            while (index < (trackSegments.length - 1))
            {
                if (trackSegments[(index + 1)][3] >= x)
                    break;
                index++;
            }

            // Get current start
            segX = trackSegments[index][3];
            segY = trackSegments[index][4];
            segStep = trackSegments[index][2];
            segSlope = trackSegments[index][1];
            type = trackSegments[index][0];

            // Pick the edge sprite and fill offset for the segment type.
            switch (type)
            {
                // Types 4 to 6 shift the fill by engine.vars[37]. The default type shifts it by
                // the edge sprite's height, and the others shift it by nothing.
                case 1:
                    spriteId = 366;
                    spriteOffset = 0;
                    break;
                case 2:
                    spriteId = 367;
                    spriteOffset = 0;
                    break;
                case 3:
                    spriteId = 368;
                    spriteOffset = 0;
                    break;
                case 4:
                    spriteId = 369;
                    spriteOffset = engine.vars[37];
                    break;
                case 5:
                    spriteId = 370;
                    spriteOffset = engine.vars[37];
                    break;
                case 6:
                    spriteId = 371;
                    spriteOffset = engine.vars[37];
                    break;
                case 7:
                    spriteId = 332;
                    spriteOffset = 0;
                    break;
                default:
                    spriteId = 365;
                    spriteOffset = resources.getSpriteHeight(spriteId);
                    break;
            }

            // Skip until screen region.
            while ((segX + segStep) < x)
            {
                // Walks whole steps until the next step would pass the camera edge. segStep must
                // be positive here, or this loop never ends.
                segX += segStep;
                segY -= segSlope;
            }

            // Draws two steps past the screen width so the right edge is always covered.
            endX = segX + HUD_WIDTH + 2 * segStep;
            // One colour, chosen by state[14], is used for every fill in this pass.
            graphics.setColor(resources.palette[state[14]]);
            while (segX < endX)
            {
                // Columns whose surface lies more than 320 pixels, plus engine.vars[37], below
                // the camera top are skipped but still advance.
                if ((segY - engine.vars[37] - camY) <= HUD_HEIGHT)
                {
                    // Fill.
                    graphics.fillRect((segX - camX), ((segY + spriteOffset) - camY), segStep, (HUD_HEIGHT - ((segY - spriteOffset) - camY)));

                    // Draw edge
                    resources.drawSprite(graphics, spriteId, (segX - camX), (segY - camY));
                }
                segX += segStep;
                segY -= segSlope;

                // Use the next track slice, if available
                if (index < (trackSegments.length - 1))
                {
                    // Check ahead to see if it needs updating
                    if (segX >= trackSegments[(index + 1)][3])
                    {
                        // The new row restarts X and Y at its own start values, which keeps
                        // segments from drifting out of line with the data.
                        index++;

                        // Get current start
                        segX = trackSegments[index][3];
                        segY = trackSegments[index][4];
                        segStep = trackSegments[index][2];
                        segSlope = trackSegments[index][1];
                        type = trackSegments[index][0];

                        // Reset
                        switch (type)
                        {
                            case 1:
                                spriteId = 366;
                                spriteOffset = 0;
                                break;
                            case 2:
                                spriteId = 367;
                                spriteOffset = 0;
                                break;
                            case 3:
                                spriteId = 368;
                                spriteOffset = 0;
                                break;
                            case 4:
                                spriteId = 369;
                                spriteOffset = engine.vars[37];
                                break;
                            case 5:
                                spriteId = 370;
                                spriteOffset = engine.vars[37];
                                break;
                            case 6:
                                spriteId = 371;
                                spriteOffset = engine.vars[37];
                                break;
                            case 7:
                                spriteId = 332;
                                spriteOffset = 0;
                                break;
                            default:
                                spriteId = 365;
                                spriteOffset = resources.getSpriteHeight(spriteId);
                                break;
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        { }
    }

    /**
     * Changes an actor's mode, timer and next mode, then redraws it. Mode 0 also releases the map
     * entry the actor was spawned from.
     */
    private void setState(int actorIndex, int mode, int nextMode, int timer)
    {
        try
        {
            // Release map entry if needed.
            if ((actors[actorIndex].data[16] >= 0) && (mode == 0))
            {
                // The old mode in data[7] is checked before it is overwritten below, so this
                // order must be kept.
                if (actors[actorIndex].data[7] == 3)
                    entries[actors[actorIndex].data[16]][3] = -1;
                else if (entries[actors[actorIndex].data[16]][3] != -1)
                    entries[actors[actorIndex].data[16]][3] = 0;
                // Clearing the link means a second release does nothing.
                actors[actorIndex].data[16] = -1;
            }

            // Update information.
            actors[actorIndex].data[7] = (short)mode;
            // The timer feeds the mode 9 blink test in buildRenderItems.
            actors[actorIndex].data[11] = (short)timer;
            actors[actorIndex].data[12] = (short)nextMode;

            // Update the rendering list.
            buildRenderItems(actorIndex);
        }
        catch (Exception ex)
        { }
    }

    /**
     * Activates the first free actor in the group's pool slice and places it. It returns the actor
     * index, or -1 when no actor is free, a type 4 actor is already active, or an exception
     * occurs. x and y are 8.8 fixed point.
     */
    private int spawn(int group, int entry, int x, int y)
    {
        try
        {
            // The group's actors run from state[214 + group] for state[131 + group] slots.
            int first = state[214 + group];
            int end = first + state[131 + group];
            int newMode = 1;

            // Scan for free actor.
            for (int k = first; k < end; k++)
            {
                // Mode 0 marks a free actor; the first free one found is used.
                if (actors[k].data[7] == 0)
                {
                    // Offset the position by half the actor's size for its anchor.
                    switch (actors[k].data[6])
                    {
                        // Anchors 1 to 8 move the point by half the width (data[2]) and/or height
                        // (data[3]) in 8.8. For example, width 16 gives (16 << 8) / 2 = 2048,
                        // which is 8 pixels.
                        case 1:
                            x += ((actors[k].data[2] << 8) / 2);
                            y += ((actors[k].data[3] << 8) / 2);
                            break;
                        case 2:
                            y += ((actors[k].data[3] << 8) / 2);
                            break;
                        case 3:
                            x -= ((actors[k].data[2] << 8) / 2);
                            y += ((actors[k].data[3] << 8) / 2);
                            break;
                        case 4:
                            x += ((actors[k].data[2] << 8) / 2);
                            break;
                        case 5:
                            x -= ((actors[k].data[2] << 8) / 2);
                            break;
                        case 6:
                            x += ((actors[k].data[2] << 8) / 2);
                            y -= ((actors[k].data[3] << 8) / 2);
                            break;
                        case 7:
                            y -= ((actors[k].data[3] << 8) / 2);
                            break;
                        case 8:
                            x -= ((actors[k].data[2] << 8) / 2);
                            y -= ((actors[k].data[3] << 8) / 2);
                            break;
                    }

                    // Set initial starting position.
                    if (actors[k].data[0] == 4)
                    {
                        // Only one of these may be active at a time.
                        if (state[35] != 0)
                            return -1;

                        // Type 4 ignores the given x and enters at the camera's left or right edge
                        // depending on the sign of data[19], off screen by half its width
                        // (data[2]) on either side.
                        if (actors[k].data[19] < 0)
                        {
                            // Enter from the left.
                            actors[k].x = (state[10]) - ((actors[k].data[2] << 8) / 2);
                        }
                        else
                        {
                            // Enter from the right.
                            actors[k].x = (state[10]) + (HUD_WIDTH << 8) + ((actors[k].data[2] << 8) / 2);
                        }

                        // Take the y position from the actor at state[245].
                        actors[k].y = (actors[state[245]].y);
                        // The requested Y is kept in data[18] as whole pixels while the actor
                        // starts at the Y of actor state[245].
                        actors[k].data[18] = (short)((y) >> 8);
                        newMode = 7;

                        // Setting state[35] here is what makes later type 4 spawns return -1 until
                        // something clears it.
                        actors[k].data[29] = (templates[group].data[29]);
                        state[35] = 1;
                    }
                    else if (actors[k].data[0] == 6)
                    {
                        // Pick a random launch slot.
                        int slot = engine.randomInRange(0, 2);
                        // The launch id is chosen from data[18], data[19] and data[20] by an
                        // offset from engine.randomInRange(0, 2).
                        actors[k].data[21] = (actors[k].data[(18 + slot)]);
                        actors[k].x = (x);
                        actors[k].y = (y);
                    }
                    else if (actors[k].data[0] == 9)
                    {
                        actors[k].x = (x);
                        actors[k].y = (y);

                        // Reset the render frames to the actor's own ids.
                        short[] attrs = actors[k].data;
                        // Writes the frame ids straight from attrs[23] onward before
                        // buildRenderItems runs.
                        short firstFrame = attrs[14];
                        short frameCount = attrs[13];
                        for (int m = 0; m < frameCount; m++)
                        {
                            frames[(firstFrame + m)][0] = attrs[(23 + m)];
                        }

                        attrs[17] = 0;
                        attrs[18] = 0;

                        if (attrs[1] == 60)
                        {
                            // Resetting state[STA_ANGLE] also resets the frame offset that
                            // buildRenderItems adds for these actors.
                            state[STA_ANGLE] = 0;
                        }
                    }
                    else if (actors[k].data[1] == 21)
                    {
                        // Spawn the two companion actors.
                        spawn(43, -1, (x - ((actors[k].data[2] << 8) / 2) - (engine.vars[37] << 8) * 2), y + (engine.vars[37] << 8) * 2);

                        // The companions are spawned in groups 43 and 42 before this actor is
                        // activated, and their results are ignored, so either may fail without
                        // affecting this spawn.
                        spawn(42, -1, (x - ((actors[k].data[2] << 8) / 2) + (engine.vars[37] << 8) / 2), y + ((actors[k].data[3] << 8) / 2));

                        actors[k].x = (x);
                        actors[k].y = (y);
                    }
                    else
                    {
                        actors[k].x = (x);
                        actors[k].y = (y);
                    }

                    // Activate the actor.
                    actors[k].data[7] = (short)newMode;
                    // Timer and next mode start at -1; setState sets them later.
                    actors[k].data[11] = -1;
                    actors[k].data[12] = -1;

                    // Set map entry location.
                    actors[k].data[16] = (short)entry;

                    // Update the rendering list.
                    buildRenderItems(k);

                    // Spawned.
                    return k;
                }
            }
        }
        catch (Exception ex)
        { }
        // Reached when no free actor exists in the slice or an exception is caught.
        return -1;
    }

    /**
     * Spawns an object of one of three configured types at x, choosing Y by type. Any other type
     * is ignored.
     */
    private void placeObject(int type, int x)
    {
        try
        {
            int y;
            if (type == state[40])
            {
                // Type state[40] is placed at -engine.vars[37] pixels, in 8.8.
                y = (-engine.vars[37] << 8);
            }
            else if (type == state[41])
            {
                // Types state[41] and state[44] take a random pixel Y from their own ranges,
                // shifted into 8.8.
                y = (engine.randomInRange(state[42], state[43]) << 8);
            }
            else if (type == state[44])
            {
                y = engine.randomInRange(state[45], state[46]) << 8;
            }
            else
            {
                return;
            }

            // Spawn the object.
            spawn(type, -1, x, y);

        }
        catch (Exception ex)
        { }
    }

    /**
     * Returns the track surface Y in pixels at pixel X by linear interpolation within its segment.
     * It returns -1 if trackSegments is empty or the segment's step is 0, because the exception is
     * caught.
     */
    private int getTrackY(int x)
    {
        int y = -1;
        int index = 0;
        try
        {
            // Scan until correct segment.
            while (index < (trackSegments.length - 1))
            {
                // Uses the same segment scan as drawTrack, so both agree on which segment holds X.
                if (trackSegments[(index + 1)][3] >= x)
                    break;
                index++;
            }

            // If found.
            short segX = trackSegments[index][3];
            short segY = trackSegments[index][4];
            // The surface falls by [1] for every [2] pixels. For segment start (100, 200), slope
            // 4, step 8 and x 116, y = 200 - 4 * 16 / 8 = 192.
            y = segY - ((trackSegments[index][1] * (x - segX)) / trackSegments[index][2]);
        }
        catch (Exception ex)
        { }
        return y;
    }

/*
 * Holds a screen's event table and a coarse vector-to-angle helper, with most bookkeeping kept in
 * the shared numbered state array. loadEvents reads one block of the bundled /event.bin resource
 * into events, a table indexed by sub-block, record and field. It then rewinds the read cursors in
 * state and allocates the small work arrays boxes, tiles and textBlocks. releaseEvents undoes that: it
 * clears the same arrays and their counters, resets two attributes of the actor at index
 * state[274], and nulls events. Because loadEvents does nothing while events is non-null, a new
 * block can only be loaded after releaseEvents has run. angleBetween is independent and turns an (x, y)
 * pair into whole degrees in 5-degree steps.
 */
    // Releases the event data loaded by loadEvents.
    private void releaseEvents() {
        // Walks state[265] through state[296] and passes each stored value to setState with 0, -1,
        // -1.
        for (int i = 51; i < 83; i++) {
            setState(state[214 + i], 0, -1, -1);
        }
        state[STA_ANGLE] = 0;
        // Puts the actor at index state[274] back to the same values loadEvents sets after
        // parsing: attribute 19 to -1 and 22 to 0.
        actors[state[274]].data[19] = -1;
        actors[state[274]].data[22] = 0;
        // Nulling events is what re-arms loadEvents, which skips all work while events is set.
        // Each work array's counter in state is zeroed alongside it.
        events = null;
        boxes = null;
        state[128] = 0;
        tiles = null;
        state[129] = 0;
        textBlocks = null;
        textLines = null;
        state[130] = 0;
        System.gc();
        sortRenderItems();
    }

    // Direction of (x, y) in degrees, looked up in 5-degree steps from the tangent table.
    private int angleBetween(int x, int y) {
        // Any exception thrown in the body makes the method return 0.
        try {
            int origX = x;
            int origY = y;
            int angle = 0;
            if (x < 0) {
                // Multiplying by -256 and shifting right by 8 negates the value. x and y become
                // magnitudes, while origX and origY keep the signs for the quadrant step.
                x = x * (-1 << 8) >> 8;
            }
            if (y < 0) {
                y = y * (-1 << 8) >> 8;
            }
            // A zero x is handled before any division happens. This also covers (0, 0), which
            // therefore ends up as 270.
            if (origX == 0) {
                angle = 90;
            } else {
                if (origY == 0) {
                    angle = 0;
                } else {
                    // k is the tangent scaled by 256, the same scale as tanTable. Integer
                    // division truncates, so (100, 37) gives 94.
                    int k = (y << 8) / x;
                    if (k < 0) {
                        k = k * (-1 << 8) >> 8;
                    }
                    int r = 0;
                    // Picks the first threshold not below k, so ratios between steps round up.
                    // (100, 100) gives k = 256, which passes 255 and stops at 305, so r = 10 and
                    // the angle is 50 degrees. A k above 2926 leaves r = 18, which is 90 degrees.
                    for (r = 0; r < 18; r++) {
                        if (tanTable[r] >= k) {
                            break;
                        }
                    }
                    angle = r * 5;
                }
            }
            // Maps the first-quadrant angle into the quadrant given by the signs. Negative x and y
            // add 180, negative y alone gives 360 minus the angle, and negative x alone gives 180
            // minus it.
            if (origY < 0) {
                if (origX < 0) {
                    angle += 180;
                } else {
                    angle = 360 - angle;
                }
            } else {
                if (origX < 0) {
                    angle = 180 - angle;
                }
            }
            // Mirrors the result so angles run the other way round, and the wrap turns the 360
            // from a positive x axis back into 0. For example, (100, 100) ends as 310, (-100, 0)
            // as 180, (0, -50) as 90 and (0, 50) as 270.
            angle = 360 - angle;
            if (angle >= 360) {
                angle -= 360;
            }
            return angle;
        } catch (Exception e) {

        }
        return 0;
    }

    // Loads the given block of /event.bin: skips the earlier blocks, then parses the command records.
    private void loadEvents(int block) {
        // Does nothing while a block is already loaded; releaseEvents must null events first.
        if (this.events == null) {
            byte[] head = new byte[8];
            int size = 0;
            int cols = 0;
            int rows = 0;
            byte[] payload = null;
            try {
                int skippedCols = 0;
                int skippedRows = 0;
                // If the resource is absent, getResourceAsStream returns null. The read below then
                // throws, and the catch returns before anything is allocated.
                InputStream in = this.getClass().getResourceAsStream("/event.bin");
                // Every 8-byte header starts with the block's total size including the header, as
                // a big-endian 16-bit value. Skipping size - 8 bytes after the header therefore
                // lands on the next header.
                for (int bi = 0; bi < block; bi++) {
                    GameEngine.readFully(in, head);
                    size = (head[0] & 0xFF) << 8
                            | (head[1] & 0xFF) << 0;
                    skippedCols = (head[2] & 0xFF) << 8
                            | (head[3] & 0xFF) << 0;
                    skippedRows = (head[4] & 0xFF) << 8
                            | (head[5] & 0xFF) << 0;
                    state[121] = (head[6] & 0xFF) << 8
                            | (head[7] & 0xFF) << 0;
                    GameEngine.readFully(in, new byte[size - 8]);
                }
                // The requested block's header supplies the three dimensions of events. state[121]
                // is the number of sub-blocks, rows the records per sub-block, and cols the record
                // width less 3.
                GameEngine.readFully(in, head);
                size = (head[0] & 0xFF) << 8
                        | (head[1] & 0xFF) << 0;
                cols = (head[2] & 0xFF) << 8
                        | (head[3] & 0xFF) << 0;
                rows = (head[4] & 0xFF) << 8
                        | (head[5] & 0xFF) << 0;
                state[121] = (head[6] & 0xFF) << 8
                        | (head[7] & 0xFF) << 0;
                // Only the payload after the header remains, so size - 8 bytes are read into
                // payload.
                size -= 8;
                payload = new byte[size];
                GameEngine.readFully(in, payload);
                in.close();
                in = null;
                head = null;
                System.gc();
            } catch (Exception e) {
                return;
            }
            int ix = 0;
            int value = 0;
            // Each record row gets cols + 3 ints. The widest command, type 14, writes up to field
            // 9, so cols must be at least 7 for it.
            this.events = new int[state[121]][rows][cols + 3];
            // state[120] is the current sub-block and state[122] the record within it; both start
            // at 0.
            state[120] = 0;
            state[122] = 0;
            try {
                // Each record is a 16-bit command type followed by its fields; type 0 moves on to the next block.
                while (ix < payload.length) {
                    // Fields 0 and 1 are written before the switch, so a type-0 terminator also
                    // occupies the row after its sub-block's last record. rows must therefore
                    // exceed every sub-block's record count, or the write overflows and the catch
                    // ends the load.
                    int type = (payload[ix++] & 0xFF) << 8
                            | (payload[ix++] & 0xFF) << 0;
                    this.events[state[120]][state[122]][0] = type;
                    this.events[state[120]][state[122]][1] = 0;
                    switch (type) {
                        // Type 0 moves the cursor to the next sub-block and back to row 0, without
                        // counting the terminator's row.
                        case 0:
                            state[120] += 1;
                            if (rows < state[122] + 1) {
                                rows = state[122] + 1;
                            }
                            state[122] = 0;
                            break;
                        case 1:
                            // Type 1: fields 2 and 3 are 32-bit big-endian values scaled by
                            // engine.vars[37], and field 4 is a 16-bit value, for 10 payload
                            // bytes.
                            for (int j = 0; j < 2; j++) {
                                if (j == 0 || j == 1) {
                                    // Adding the four shifted bytes equals OR-ing them, because
                                    // each byte occupies its own 8 bits.
                                    value = ((payload[ix++] & 0xFF) << 24) + ((payload[ix++] & 0xFF) << 16) + ((payload[ix++] & 0xFF) << 8) + ((payload[ix++] & 0xFF) << 0);
                                    value *= engine.vars[37];
                                }
                                this.events[state[120]][state[122]][j + 2] = value;
                            }
                            value = (payload[ix++] & 0xFF) << 8
                                    | (payload[ix++] & 0xFF) << 0;
                            this.events[state[120]][state[122]][4] = value;
                            break;
                        case 2:
                            // Type 2: one unscaled 32-bit value in field 2.
                            value = ((payload[ix++] & 0xFF) << 24) + ((payload[ix++] & 0xFF) << 16) + ((payload[ix++] & 0xFF) << 8) + ((payload[ix++] & 0xFF) << 0);
                            this.events[state[120]][state[122]][2] = value;
                            break;
                        case 3:
                            // Type 3 leaves field 2 at 0 and puts a 16-bit value in field 3.
                            // Fields 4 and 5 get scaled 32-bit values and fields 6 and 7 get
                            // 16-bit values, for 14 payload bytes.
                            value = (payload[ix++] & 0xFF) << 8
                                    | (payload[ix++] & 0xFF) << 0;
                            this.events[state[120]][state[122]][3] = value;
                            for (int j = 1; j < 3; j++) {
                                if (j == 1 || j == 2) {
                                    value = ((payload[ix++] & 0xFF) << 24) + ((payload[ix++] & 0xFF) << 16) + ((payload[ix++] & 0xFF) << 8) + ((payload[ix++] & 0xFF) << 0);
                                    value *= engine.vars[37];
                                }
                                this.events[state[120]][state[122]][j + 3] = value;
                            }
                            for (int j = 3; j < 5; j++) {
                                value = (payload[ix++] & 0xFF) << 8
                                        | (payload[ix++] & 0xFF) << 0;
                                this.events[state[120]][state[122]][j + 3] = value;
                            }
                            break;
                        case 4:
                            // Type 4: a 16-bit field 2, an unscaled 32-bit field 3, four scaled
                            // 32-bit values in fields 4 to 7, and an unscaled 32-bit field 8, for
                            // 26 payload bytes.
                            int j = 0;
                            value = (payload[ix++] & 0xFF) << 8
                                    | (payload[ix++] & 0xFF) << 0;
                            this.events[state[120]][state[122]][j + 2] = value;
                            j++;
                            value = ((payload[ix++] & 0xFF) << 24) + ((payload[ix++] & 0xFF) << 16) + ((payload[ix++] & 0xFF) << 8) + ((payload[ix++] & 0xFF) << 0);
                            this.events[state[120]][state[122]][j + 2] = value;
                            for (j = 2; j < 6; j++) {
                                if (j == 2 || j == 4) {
                                    value = ((payload[ix++] & 0xFF) << 24) + ((payload[ix++] & 0xFF) << 16) + ((payload[ix++] & 0xFF) << 8) + ((payload[ix++] & 0xFF) << 0);
                                    value *= engine.vars[37];
                                } else {
                                    if (j == 3 || j == 5) {
                                        value = ((payload[ix++] & 0xFF) << 24) + ((payload[ix++] & 0xFF) << 16) + ((payload[ix++] & 0xFF) << 8) + ((payload[ix++] & 0xFF) << 0);
                                        value *= engine.vars[37];
                                    }
                                }
                                this.events[state[120]][state[122]][j + 2] = value;
                            }
                            j = 6;
                            value = ((payload[ix++] & 0xFF) << 24) + ((payload[ix++] & 0xFF) << 16) + ((payload[ix++] & 0xFF) << 8) + ((payload[ix++] & 0xFF) << 0);
                            this.events[state[120]][state[122]][j + 2] = value;
                            break;
                        case 5:
                        case 8:
                        case 10:
                        case 15:
                            // Types 5, 8, 10 and 15 share one layout: a single 16-bit value in
                            // field 2.
                            int data = (payload[ix++] & 0xFF) << 8
                                    | (payload[ix++] & 0xFF) << 0;
                            this.events[state[120]][state[122]][2] = data;
                            break;
                        case 6:
                            // Type 6 starts at field 3 with two 16-bit values, then puts two
                            // unscaled 32-bit values in fields 5 and 6.
                            for (j = 0; j < 2; j++) {
                                value = (payload[ix++] & 0xFF) << 8
                                        | (payload[ix++] & 0xFF) << 0;
                                this.events[state[120]][state[122]][j + 3] = value;
                            }
                            for (j = 2; j < 4; j++) {
                                if (j == 2 || j == 3) {
                                    value = ((payload[ix++] & 0xFF) << 24) + ((payload[ix++] & 0xFF) << 16) + ((payload[ix++] & 0xFF) << 8) + ((payload[ix++] & 0xFF) << 0);
                                }
                                this.events[state[120]][state[122]][j + 3] = value;
                            }
                            break;
                        case 7:
                            // Type 7: 16-bit fields 2 and 3, scaled 32-bit fields 4 and 5, and
                            // 16-bit fields 6 and 7.
                            for (j = 0; j < 2; j++) {
                                value = (payload[ix++] & 0xFF) << 8
                                        | (payload[ix++] & 0xFF) << 0;
                                this.events[state[120]][state[122]][j + 2] = value;
                            }
                            for (j = 2; j < 4; j++) {
                                if (j == 2 || j == 3) {
                                    value = ((payload[ix++] & 0xFF) << 24) + ((payload[ix++] & 0xFF) << 16) + ((payload[ix++] & 0xFF) << 8) + ((payload[ix++] & 0xFF) << 0);
                                    value *= engine.vars[37];
                                }
                                this.events[state[120]][state[122]][j + 2] = value;
                            }
                            for (j = 4; j < 6; j++) {
                                value = (payload[ix++] & 0xFF) << 8
                                        | (payload[ix++] & 0xFF) << 0;
                                this.events[state[120]][state[122]][j + 2] = value;
                            }
                            break;
                        case 9:
                            // Type 9: a 16-bit field 2 followed by scaled 32-bit fields 3 and 4.
                            int gi = 0;
                            value = (payload[ix++] & 0xFF) << 8
                                    | (payload[ix++] & 0xFF) << 0;
                            this.events[state[120]][state[122]][gi + 2] = value;
                            for (gi = 1; gi < 3; gi++) {
                                if (gi == 1 || gi == 2) {
                                    value = ((payload[ix++] & 0xFF) << 24) + ((payload[ix++] & 0xFF) << 16) + ((payload[ix++] & 0xFF) << 8) + ((payload[ix++] & 0xFF) << 0);
                                    value *= engine.vars[37];
                                }
                                this.events[state[120]][state[122]][gi + 2] = value;
                            }
                            break;
                        case 11:
                            // Type 11: three 16-bit values in fields 2 to 4.
                            for (j = 0; j < 3; j++) {
                                value = (payload[ix++] & 0xFF) << 8
                                        | (payload[ix++] & 0xFF) << 0;
                                this.events[state[120]][state[122]][j + 2] = value;
                            }
                            break;
                        case 12:
                            for (j = 0; j < 3; j++) {
                                value = (payload[ix++] & 0xFF) << 8
                                        | (payload[ix++] & 0xFF) << 0;
                                this.events[state[120]][state[122]][j + 2] = value;
                            }
                            // Type 12 reads the same three 16-bit values, then replaces field 3
                            // with the tessellateCurve result, with bit 13 set. The inputs are
                            // field 3's low 13 bits, field 4 and engine.vars[37]. The short
                            // cast keeps only 16 bits and sign-extends, so a result with bit 15
                            // set is stored as a negative number.
                            this.events[state[120]][state[122]][3] = (short) (0x2000 | resources.tessellateCurve(this.events[state[120]][state[122]][3] & 0x1FFF, this.events[state[120]][state[122]][4], engine.vars[37]));
                            break;
                        case 13:
                            // Type 13 has type 7's layout shifted one field to the right, filling
                            // fields 3 to 8 and leaving field 2 at 0.
                            for (j = 0; j < 2; j++) {
                                value = (payload[ix++] & 0xFF) << 8
                                        | (payload[ix++] & 0xFF) << 0;
                                this.events[state[120]][state[122]][j + 3] = value;
                            }
                            for (j = 2; j < 4; j++) {
                                if (j == 2 || j == 3) {
                                    value = ((payload[ix++] & 0xFF) << 24) + ((payload[ix++] & 0xFF) << 16) + ((payload[ix++] & 0xFF) << 8) + ((payload[ix++] & 0xFF) << 0);
                                    value *= engine.vars[37];
                                }
                                this.events[state[120]][state[122]][j + 3] = value;
                            }
                            for (j = 4; j < 6; j++) {
                                value = (payload[ix++] & 0xFF) << 8
                                        | (payload[ix++] & 0xFF) << 0;
                                this.events[state[120]][state[122]][j + 3] = value;
                            }
                            break;
                        case 14:
                            // Type 14: 16-bit fields 2 to 4, four scaled 32-bit values in fields 5
                            // to 8, and a 16-bit field 9, for 24 payload bytes.
                            for (j = 0; j < 3; j++) {
                                value = (payload[ix++] & 0xFF) << 8
                                        | (payload[ix++] & 0xFF) << 0;
                                this.events[state[120]][state[122]][j + 2] = value;
                            }
                            for (j = 3; j < 7; j++) {
                                if (j == 3 || j == 5) {
                                    value = ((payload[ix++] & 0xFF) << 24) + ((payload[ix++] & 0xFF) << 16) + ((payload[ix++] & 0xFF) << 8) + ((payload[ix++] & 0xFF) << 0);
                                    value *= engine.vars[37];
                                } else if (j == 4 || j == 6) {
                                    value = ((payload[ix++] & 0xFF) << 24) + ((payload[ix++] & 0xFF) << 16) + ((payload[ix++] & 0xFF) << 8) + ((payload[ix++] & 0xFF) << 0);
                                    value *= engine.vars[37];
                                }
                                this.events[state[120]][state[122]][j + 2] = value;
                            }
                            j = 7;
                            value = (payload[ix++] & 0xFF) << 8
                                    | (payload[ix++] & 0xFF) << 0;
                            this.events[state[120]][state[122]][j + 2] = value;
                            break;
                        case 16:
                            // Type 16 stores one 16-bit value in field 2, and type 18 stores one
                            // in field 3.
                            value = (payload[ix++] & 0xFF) << 8
                                    | (payload[ix++] & 0xFF) << 0;
                            this.events[state[120]][state[122]][2] = value;
                            break;
                        case 18:
                            value = (payload[ix++] & 0xFF) << 8
                                    | (payload[ix++] & 0xFF) << 0;
                            this.events[state[120]][state[122]][3] = value;
                            break;
                        // Any other type, 17 included, reads no fields, so its next two bytes are
                        // taken as the following record's type.
                        default:
                            break;
                    }
                    // Only records other than the terminator take up a row.
                    if (type != 0) {
                        this.state[122]++;
                    }
                }
            } catch (Exception e) {
                // A block whose records overrun the payload or the table stops parsing here.
                // events stays allocated, so the cursor reset and work arrays below are skipped,
                // and later calls do nothing until releaseEvents runs.
                return;
            }
            // Parsing used state[120] and state[122] as write cursors, and zeroing them rewinds
            // both to the first record of the first sub-block. state[123] and state[125] start at
            // 1, and state[124] at 0.
            state[123] = 1;
            state[124] = 0;
            state[122] = 0;
            state[120] = 0;
            state[125] = 1;
            // Fresh work arrays of 8, 7 and 11 entries, with their counters state[128], state[129]
            // and state[130] zeroed. releaseEvents releases the same arrays.
            boxes = new int[8];
            state[128] = 0;
            tiles = new int[7];
            state[129] = 0;
            textBlocks = new int[11];
            state[130] = 0;
            // The same actor reset as in releaseEvents, so the actor at state[274] starts each loaded
            // block with attribute 19 at -1 and attribute 22 at 0.
            actors[state[274]].data[19] = -1;
            actors[state[274]].data[22] = 0;
            System.gc();
        }
    }

/**
 * Runs a scripted event sequence one tick at a time, and keeps a small list of text rows for
 * display. runEvents is meant to be called once per tick. When a step finishes, it prepares the
 * next step's entries. Each later call advances every unfinished entry of the current step: it
 * moves the view position in state[10] and state[11], moves actors, and inserts or toggles records
 * in the flat boxes, tiles and textBlocks tables. All progress is kept in the shared state array,
 * so the sequence resumes correctly across calls. appendText fills tableRows rows starting at the
 * cursor kept in state[99].
 */
	/**
	 * Advances the event script by one tick. It returns 1 only on the call that finds every step
	 * finished; otherwise it returns 0, including when any exception is thrown. phase only selects
	 * the mode that type 16 passes to engine.playSound.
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
				int done = 1;
				int i = 0;
				while(i < state[122])
				{
					if(events[state[120]][i][1] == 0)
						done = 0;
					i++;
				}
				// Attribute 19 is the curve set by type 12 and attribute 22 the current point on
				// it. Reaching point count - 1 clears both, so the next step starts with no curve;
				// the step still waits for its entries.
				short[] data = actors[state[274]].data;
				if(data[19] >= 0)
				{
					if(data[22] < resources.getCurvePointCount(data[19]) - 1)
						done = 0;
					if(data[22] >= resources.getCurvePointCount(data[19]) - 1)
					{
						data[19] = -1;
						data[22] = 0;
					}
				} else if(state[125] == 0)
					done = 0;
				if(done == 1)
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
				int type = events[state[120]][state[122]][0];
				// type 0 ends the step list
				while(type != 0)
				{
					events[state[120]][state[122]][1] = 0;
					switch(type)
					{
					// Countdowns drop by 100 per tick, so a duration of 500 lasts 5 ticks. The
					// per-tick delta scales before dividing: moving from 2560 to 5120 over 500
					// gives 100 * 2560 / 500 = 512 per tick, and the final snap covers any
					// remainder. An axis whose values agree above the low 8 bits keeps whatever
					// delta the entry already holds.
					case 3: // '\003'
						events[state[120]][state[122]][2] = events[state[120]][state[122]][3];
						if(events[state[120]][state[122]][4] >> 8 != state[10] >> 8)
							events[state[120]][state[122]][6] = 100 * (events[state[120]][state[122]][4] - state[10]) / events[state[120]][state[122]][3];
						if(events[state[120]][state[122]][5] >> 8 != state[11] >> 8)
							events[state[120]][state[122]][7] = 100 * (events[state[120]][state[122]][5] - state[11]) / events[state[120]][state[122]][3];
						type = events[state[120]][++state[122]][0];
						break;

					case 6: // '\006'
						events[state[120]][state[122]][2] = events[state[120]][state[122]][4];
						type = events[state[120]][++state[122]][0];
						break;

					case 18: // '\022'
						events[state[120]][state[122]][2] = events[state[120]][state[122]][3];
						type = events[state[120]][++state[122]][0];
						break;

					// Uses the same delta scheme as type 3, but for the actor mapped by state[214
					// + field 3], with field 4 as the duration. The deltas are also copied to
					// actor attributes 17 and 18, which are cleared when the move ends.
					case 13: // '\r'
						events[state[120]][state[122]][2] = events[state[120]][state[122]][4];
						if(events[state[120]][state[122]][5] != actors[state[214 + events[state[120]][state[122]][3]]].x)
						{
							events[state[120]][state[122]][7] = 100 * (events[state[120]][state[122]][5] - actors[state[214 + events[state[120]][state[122]][3]]].x) / events[state[120]][state[122]][4];
							actors[state[214 + events[state[120]][state[122]][3]]].data[17] = (short)events[state[120]][state[122]][7];
						}
						if(events[state[120]][state[122]][6] != actors[state[214 + events[state[120]][state[122]][3]]].y)
						{
							events[state[120]][state[122]][8] = 100 * (events[state[120]][state[122]][6] - actors[state[214 + events[state[120]][state[122]][3]]].y) / events[state[120]][state[122]][4];
							actors[state[214 + events[state[120]][state[122]][3]]].data[18] = (short)events[state[120]][state[122]][8];
						}
						type = events[state[120]][++state[122]][0];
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
						type = events[state[120]][++state[122]][0];
						break;

					}
				}
				System.gc();
			}
			// Per-tick pass over the current step. Entries whose done flag is 1 are skipped, and
			// the loop does not run on a call that has just finished a step.
			for(int i = 0; i < state[122] && state[123] == 0; i++)
				if(events[state[120]][i][1] != 1)
				{
					switch(events[state[120]][i][0])
					{
					case 1: // '\001'
						state[10] = events[state[120]][i][2];
						state[11] = events[state[120]][i][3];
						events[state[120]][i][1] = 1;
						break;

					case 2: // '\002'
						events[state[120]][i][1] = 1;
						break;

					// Steps the view position toward the target in fields 4 and 5, clamping so it
					// never passes the target in the direction of travel. When the countdown runs
					// out, each axis with a nonzero delta snaps to its target.
					case 3: // '\003'
						events[state[120]][i][2] -= 100;
						if(events[state[120]][i][2] <= 0)
						{
							if(events[state[120]][i][6] != 0)
								state[10] = events[state[120]][i][4];
							if(events[state[120]][i][7] != 0)
								state[11] = events[state[120]][i][5];
							events[state[120]][i][1] = 1;
						} else
						{

							state[10] += events[state[120]][i][6];
							state[11] += events[state[120]][i][7];
							if(events[state[120]][i][6] > 0)
							{
								if(state[10] > events[state[120]][i][4])
									state[10] = events[state[120]][i][4];
							} else if(events[state[120]][i][6] < 0 && state[10] < events[state[120]][i][4])
								state[10] = events[state[120]][i][4];
							if(events[state[120]][i][7] > 0)
							{
								if(state[11] > events[state[120]][i][5])
									state[11] = events[state[120]][i][5];
							} else if(events[state[120]][i][7] < 0 && state[11] < events[state[120]][i][5])
								state[11] = events[state[120]][i][5];
							if(state[10] == events[state[120]][i][4] && state[11] == events[state[120]][i][5])
								events[state[120]][i][1] = 1;
						}
						break;

					// Inserts or updates the boxes record keyed by field 2. An existing record is
					// overwritten with entry fields 2 to 8 and marked active; otherwise the table
					// is rebuilt one record larger with the new record at the end.
					case 4: // '\004'
						int boxRow = -1;
						if(state[128] != 0)
						{
							for(int j = 0; j < state[128] && boxRow == -1; j++)
								if(boxes[j * 8 + 0] == events[state[120]][i][2])
								{
									boxRow = j;
									boxes[j * 8 + 7] = 1;
									for(int k = 0; k < 7; k++)
										boxes[j * 8 + k] = events[state[120]][i][2 + k];

								}

						}
						if(boxRow == -1)
						{
							int[] grown = new int[(state[128] + 1) * 8];
							int t = 0;
							for(int j = 0; j < state[128] * 8; j++)
								grown[t++] = boxes[j];

							for(int j = 0; j < 7; j++)
								grown[t++] = events[state[120]][i][2 + j];

							grown[t++] = 1;
							boxes = new int[(state[128] + 1) * 8];
							System.arraycopy(grown, 0, boxes, 0, (state[128] + 1) * 8);
							state[128]++;
						}
						events[state[120]][i][1] = 1;
						break;

					case 5: // '\005'
						for(int j = 0; j < state[128]; j++)
							if(boxes[j * 8 + 0] == events[state[120]][i][2])
								boxes[j * 8 + 7] = 0;

						events[state[120]][i][1] = 1;
						break;

					// Animates field 1 of the boxes record keyed by field 3, from field 5 to field
					// 6. The percentage in state[124] grows by 100 / (duration / 100) per tick, so
					// a duration of 1000 adds 10 per tick and reaches 100 in 10 ticks, while
					// durations of 10000 or more add only 1. When the countdown ends, the exact
					// end value is written and the percentage resets.
					case 6: // '\006'
						events[state[120]][i][2] -= 100;
						int animRow = -1;
						for(int j = 0; j < state[128] && animRow == -1; j++)
							if(boxes[j * 8 + 0] == events[state[120]][i][3])
							{
								animRow = j;
								boxes[j * 8 + 7] = 1;
							}

						if(events[state[120]][i][2] <= 0)
						{

							boxes[animRow * 8 + 1] = events[state[120]][i][6];
							state[124] = 0;
							events[state[120]][i][1] = 1;
						} else
						{
							// numeric animation step


							if(events[state[120]][i][4] / 100 >= 100)
								state[124]++;
							else
								state[124] += 100 / (events[state[120]][i][4] / 100);
							if(state[124] > 100)
								state[124] = 100;

							boxes[animRow * 8 + 1] = engine.interpolate(events[state[120]][i][5], events[state[120]][i][6], state[124]);

						}
						break;

					// Uses the same insert-or-update scheme as type 4, but for tiles, copying
					// 6 fields and keeping the active flag in field 6.
					case 7: // '\007'
						int tileRow = -1;
						if(state[129] != 0)
						{
							for(int j = 0; j < state[129] && tileRow == -1; j++)
								if(tiles[j * 7 + 0] == events[state[120]][i][2])
								{
									tileRow = j;
									tiles[j * 7 + 6] = 1;
									for(int k = 0; k < 6; k++)
										tiles[j * 7 + k] = events[state[120]][i][2 + k];

								}

						}
						if(tileRow == -1)
						{
							int[] grown = new int[(state[129] + 1) * 7];
							int t = 0;
							for(int j = 0; j < state[129] * 7; j++)
								grown[t++] = tiles[j];

							for(int j = 0; j < 6; j++)
								grown[t++] = events[state[120]][i][2 + j];

							grown[t++] = 1;
							tiles = new int[(state[129] + 1) * 7];
							System.arraycopy(grown, 0, tiles, 0, (state[129] + 1) * 7);
							state[129]++;
						}
						events[state[120]][i][1] = 1;
						break;

					case 8: // '\b'
						for(int j = 0; j < state[129]; j++)
							if(tiles[j * 7 + 0] == events[state[120]][i][2])
								tiles[j * 7 + 6] = 0;

						events[state[120]][i][1] = 1;
						break;

					// The actor index is read from state[214 + id] before spawn is called, and
					// that same index is then activated and rebuilt.
					case 9: // '\t'
						int spawned = state[214 + events[state[120]][i][2]];
						spawn(events[state[120]][i][2], -1, events[state[120]][i][3], events[state[120]][i][4]);
						setState(spawned, 1, -1, -1);
						buildRenderItems(spawned);
						events[state[120]][i][1] = 1;
						break;

					case 10: // '\n'
						setState(state[214 + events[state[120]][i][2]], 0, -1, -1);
						events[state[120]][i][1] = 1;
						break;

					// Field 3 is 1-based, so a value of 1 writes actor attribute 23.
					case 11: // '\013'
						actors[state[214 + events[state[120]][i][2]]].data[7] = 1;
						actors[state[214 + events[state[120]][i][2]]].data[23 + (events[state[120]][i][3] - 1)] = (short)events[state[120]][i][4];
						buildRenderItems(state[214 + events[state[120]][i][2]]);
						events[state[120]][i][1] = 1;
						break;

					// Starts the actor on curve field 3, masked to its low 13 bits, at point 0.
					// Its position is its base from attributes 20 and 21 shifted left by 8, plus
					// the curve point offset. The completion check above waits for this curve to
					// reach its last point.
					case 12: // '\f'
						int curveActor = state[214 + events[state[120]][i][2]];
						short[] data = actors[curveActor].data;
						short curve = (short) (events[state[120]][i][3] & 8191);
						data[7] = 1;
						data[19] = curve;
						data[22] = 0;
						actors[curveActor].x = (data[20] << 8) + resources.getCurveX(data[19], data[22]);
						actors[curveActor].y = (data[21] << 8) + resources.getCurveY(data[19], data[22]);
						events[state[120]][i][1] = 1;
						break;

					case 13: // '\r'
						events[state[120]][i][2] -= 100;
						if(events[state[120]][i][2] <= 0)
						{
							if(events[state[120]][i][7] != 0)
								actors[state[214 + events[state[120]][i][3]]].x = events[state[120]][i][5];
							if(events[state[120]][i][8] != 0)
								actors[state[214 + events[state[120]][i][3]]].y = events[state[120]][i][6];
							actors[state[214 + events[state[120]][i][3]]].data[17] = 0;
							actors[state[214 + events[state[120]][i][3]]].data[18] = 0;
							events[state[120]][i][1] = 1;
						} else
						{
							actors[state[214 + events[state[120]][i][3]]].data[7] = 1;
							actors[state[214 + events[state[120]][i][3]]].x += events[state[120]][i][7];
							actors[state[214 + events[state[120]][i][3]]].y += events[state[120]][i][8];
							if(events[state[120]][i][7] > 0)
							{
								if(actors[state[214 + events[state[120]][i][3]]].x > events[state[120]][i][5])
									actors[state[214 + events[state[120]][i][3]]].x = events[state[120]][i][5];
							} else if(events[state[120]][i][7] < 0 && actors[state[214 + events[state[120]][i][3]]].x < events[state[120]][i][5])
								actors[state[214 + events[state[120]][i][3]]].x = events[state[120]][i][5];
							if(events[state[120]][i][8] > 0)
							{
								if(actors[state[214 + events[state[120]][i][3]]].y > events[state[120]][i][6])
									actors[state[214 + events[state[120]][i][3]]].y = events[state[120]][i][6];
							} else if(events[state[120]][i][8] < 0 && actors[state[214 + events[state[120]][i][3]]].y < events[state[120]][i][6])
								actors[state[214 + events[state[120]][i][3]]].y = events[state[120]][i][6];
							if(actors[state[214 + events[state[120]][i][3]]].x == events[state[120]][i][5] && actors[state[214 + events[state[120]][i][3]]].y == events[state[120]][i][6])
								events[state[120]][i][1] = 1;
						}
						break;

					// An existing textBlocks record is only reactivated, not refreshed. A new record
					// copies entry fields 2 to 9, then wraps the game text chosen by field 3 and
					// appends its lines to textLines, storing the line count and the offset where
					// they begin. For example, with 3 textLines present and a text wrapping to 2
					// lines, the record stores 2 and 3 and textLines grows to 5.
					case 14: // '\016'
						int textRow = -1;
						if(state[130] != 0)
						{
							for(int j = 0; j < state[130] && textRow == -1; j++)
								if(textBlocks[j * 11 + 0] == events[state[120]][i][2])
								{
									textRow = j;
									textBlocks[j * 11 + 10] = 1;
								}

						}
						if(textRow == -1)
						{
							int[] grown = new int[(state[130] + 1) * 11];
							int t = 0;
							for(int j = 0; j < state[130] * 11; j++)
								grown[t++] = textBlocks[j];

							for(int j = 0; j < 8; j++)
								grown[t++] = events[state[120]][i][2 + j];

							String[] wrapped = (String[])resources.wrapTaggedLine(events[state[120]][i][4], resources.gameText[events[state[120]][i][3]], events[state[120]][i][7] >> 8)[0];
							grown[t++] = wrapped.length;
							if(textLines != null)
							{
								grown[t++] = textLines.length;
								String[] joined = new String[textLines.length + wrapped.length];
								int m = 0;
								System.arraycopy(textLines, 0, joined, 0, textLines.length);
								for(int j = textLines.length; j < textLines.length + wrapped.length; j++)
									joined[j] = wrapped[m++];

								textLines = new String[textLines.length + wrapped.length];
								System.arraycopy(joined, 0, textLines, 0, textLines.length);
							} else
							{
								grown[t++] = 0;
								textLines = new String[wrapped.length];
								for(int m = 0; m < wrapped.length; m++)
									textLines[m] = wrapped[m];

							}
							grown[t++] = 1;
							textBlocks = new int[(state[130] + 1) * 11];
							System.arraycopy(grown, 0, textBlocks, 0, (state[130] + 1) * 11);
							state[130]++;
						}
						events[state[120]][i][1] = 1;
						break;

					case 15: // '\017'
						for(int j = 0; j < state[130]; j++)
							if(textBlocks[j * 11 + 0] == events[state[120]][i][2])
								textBlocks[j * 11 + 10] = 0;

						events[state[120]][i][1] = 1;
						break;

					// Phase 0 selects mode 1, and phases 1 and 2 select mode 2. Any other phase
					// changes no mode but still marks the entry done.
					case 16: // '\020'
						if(phase == 0)
							engine.playSound(1);
						else
						if(phase == 1 || phase == 2)
							engine.playSound(2);
						events[state[120]][i][1] = 1;
						break;

					case 17: // '\021'
						engine.playSound(-1);
						events[state[120]][i][1] = 1;
						break;

					// Pure wait: it only counts down, holding the step open until it finishes.
					case 18: // '\022'
						events[state[120]][i][2] -= 100;
						if(events[state[120]][i][2] <= 0)
							events[state[120]][i][1] = 1;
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
	 * Wraps text with resources.wrapText and writes each line into the next tableRows row from the
	 * cursor state[99]. value is written as a string beside the last line only, so one value belongs
	 * to a whole wrapped block. entryCount counts calls, not rows.
	 */
	private void appendText(String text, int font, int width, int value)
	{
		String[] lines = resources.wrapText(font, text, width);
		int i = 0;
		for(; i < lines.length; i++)
		{
			tableRows[state[99]][0] = lines[i];
			tableRows[state[99]][1] = "";
			state[99]++;
		}


		tableRows[state[99] - 1][1] = value + "";
		entryCount++;
	}

}
