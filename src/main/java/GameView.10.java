/*
 * Holds a screen's event table and a coarse vector-to-angle helper, with most bookkeeping kept in
 * the shared numbered state array. loadEvents reads one block of the bundled /event.bin resource
 * into layers, a table indexed by sub-block, record and field. It then rewinds the read cursors in
 * state and allocates the small work arrays slots, counters2 and indices. reset2 undoes that: it
 * clears the same arrays and their counters, resets two attributes of the actor at index
 * state[274], and nulls layers. Because loadEvents does nothing while layers is non-null, a new
 * block can only be loaded after reset2 has run. angleBetween is independent and turns an (x, y)
 * pair into whole degrees in 5-degree steps.
 */
import java.io.InputStream;

public class GameView implements Screen {

    private SnoopyRedBaron game;
    private GameEngine engine;
    private GameAssets resources;
    /**
     * Numbered slots shared between methods in place of separate fields. Here 120 and 122 are the
     * sub-block and record cursors used while parsing, and 121 is the sub-block count read from
     * the block header. Slots 128 to 130 are zeroed whenever slots, counters2 and indices are
     * allocated or released.
     */
    public int[] state = new int[380];
    /**
     * The entry at index state[274] is the actor whose attributes 19 and 22 both loadEvents and
     * reset2 reset.
     */
    private Actor[] actors;
    private short[][] frames;
    public static boolean ready = false;

    /**
     * Parsed event records as [sub-block][record][field]. Field 0 is the command type, field 1 is
     * set to 0, and the command's own values start at field 2 or 3. Null means no block is loaded,
     * which is what lets loadEvents run.
     */
    private int[][][] layers;
    private int[] slots;
    private int[] counters2;
    private int[] indices;
    private String[] labels;

    // tan(i * 5 degrees) scaled by 256
    private final int[] angleThresholds = {0, 22, 45, 68, 93, 119, 147, 179, 214, 255, 305, 365, 443, 548, 703, 955, 1451, 2926};

    // Releases the event data loaded by loadEvents.
    private void reset2() {
        // Walks state[265] through state[296] and passes each stored value to setState with 0, -1,
        // -1.
        for (int i = 51; i < 83; i++) {
            setState(state[214 + i], 0, -1, -1);
        }
        state[23] = 0;
        // Puts the actor at index state[274] back to the same values loadEvents sets after
        // parsing: attribute 19 to -1 and 22 to 0.
        actors[state[274]].attributes[19] = -1;
        actors[state[274]].attributes[22] = 0;
        // Nulling layers is what re-arms loadEvents, which skips all work while layers is set.
        // Each work array's counter in state is zeroed alongside it.
        layers = null;
        slots = null;
        state[128] = 0;
        counters2 = null;
        state[129] = 0;
        indices = null;
        labels = null;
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
                    // k is the tangent scaled by 256, the same scale as angleThresholds. Integer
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
                        if (angleThresholds[r] >= k) {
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
        // Does nothing while a block is already loaded; reset2 must null layers first.
        if (this.layers == null) {
            int off = 0;
            byte[] head = new byte[8];
            int size = 0;
            int cols = 0;
            int rows = 0;
            byte[] mapData = null;
            try {
                int b0 = 0;
                int b1 = 0;
                // If the resource is absent, getResourceAsStream returns null. The read below then
                // throws, and the catch returns before anything is allocated.
                InputStream in = this.getClass().getResourceAsStream("/event.bin");
                // Every 8-byte header starts with the block's total size including the header, as
                // a big-endian 16-bit value. Skipping size - 8 bytes after the header therefore
                // lands on the next header.
                for (int bi = 0; bi < block; bi++) {
                    in.read(head, 0, 8);
                    size = (head[0] & 0xFF) << 8
                            | (head[1] & 0xFF) << 0;
                    b0 = (head[2] & 0xFF) << 8
                            | (head[3] & 0xFF) << 0;
                    b1 = (head[4] & 0xFF) << 8
                            | (head[5] & 0xFF) << 0;
                    state[121] = (head[6] & 0xFF) << 8
                            | (head[7] & 0xFF) << 0;
                    off += size;
                    in.skip(size - 8);
                }
                // The requested block's header supplies the three dimensions of layers. state[121]
                // is the number of sub-blocks, rows the records per sub-block, and cols the record
                // width less 3.
                in.read(head, 0, 8);
                size = (head[0] & 0xFF) << 8
                        | (head[1] & 0xFF) << 0;
                cols = (head[2] & 0xFF) << 8
                        | (head[3] & 0xFF) << 0;
                rows = (head[4] & 0xFF) << 8
                        | (head[5] & 0xFF) << 0;
                state[121] = (head[6] & 0xFF) << 8
                        | (head[7] & 0xFF) << 0;
                // Only the payload after the header remains, so size - 8 bytes are read into
                // mapData.
                size -= 8;
                mapData = new byte[size];
                in.read(mapData, 0, size);
                in.close();
                in = null;
                head = null;
                System.gc();
            } catch (Exception e) {
                return;
            }
            int ix = 0;
            int x = 0;
            // Each record row gets cols + 3 ints. The widest command, type 14, writes up to field
            // 9, so cols must be at least 7 for it.
            this.layers = new int[state[121]][rows][cols + 3];
            // state[120] is the current sub-block and state[122] the record within it; both start
            // at 0.
            state[120] = 0;
            state[122] = 0;
            try {
                // Each record is a 16-bit command type followed by its fields; type 0 moves on to the next block.
                while (ix < mapData.length) {
                    // Fields 0 and 1 are written before the switch, so a type-0 terminator also
                    // occupies the row after its sub-block's last record. rows must therefore
                    // exceed every sub-block's record count, or the write overflows and the catch
                    // ends the load.
                    int type = (mapData[ix++] & 0xFF) << 8
                            | (mapData[ix++] & 0xFF) << 0;
                    String tabOut = new StringBuffer().append("Block=").append(state[120]).append(". Command type ").append(type).append(": {").toString();
                    this.layers[state[120]][state[122]][0] = type;
                    this.layers[state[120]][state[122]][1] = 0;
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
                            // engine.constants[37], and field 4 is a 16-bit value, for 10 payload
                            // bytes.
                            for (int j = 0; j < 2; j++) {
                                if (j == 0 || j == 1) {
                                    // Adding the four shifted bytes equals OR-ing them, because
                                    // each byte occupies its own 8 bits.
                                    x = ((mapData[ix++] & 0xFF) << 24) + ((mapData[ix++] & 0xFF) << 16) + ((mapData[ix++] & 0xFF) << 8) + ((mapData[ix++] & 0xFF) << 0);
                                    x *= engine.constants[37];
                                }
                                this.layers[state[120]][state[122]][j + 2] = x;
                                tabOut = new StringBuffer().append(tabOut).append(x).append(" ").toString();
                            }
                            x = (mapData[ix++] & 0xFF) << 8
                                    | (mapData[ix++] & 0xFF) << 0;
                            this.layers[state[120]][state[122]][4] = x;
                            tabOut = new StringBuffer().append(tabOut).append(x).append(" ").toString();
                            break;
                        case 2:
                            // Type 2: one unscaled 32-bit value in field 2.
                            x = ((mapData[ix++] & 0xFF) << 24) + ((mapData[ix++] & 0xFF) << 16) + ((mapData[ix++] & 0xFF) << 8) + ((mapData[ix++] & 0xFF) << 0);
                            this.layers[state[120]][state[122]][2] = x;
                            tabOut = new StringBuffer().append(tabOut).append(x).append(" ").toString();
                            break;
                        case 3:
                            // Type 3 leaves field 2 at 0 and puts a 16-bit value in field 3.
                            // Fields 4 and 5 get scaled 32-bit values and fields 6 and 7 get
                            // 16-bit values, for 14 payload bytes.
                            x = (mapData[ix++] & 0xFF) << 8
                                    | (mapData[ix++] & 0xFF) << 0;
                            this.layers[state[120]][state[122]][3] = x;
                            tabOut = new StringBuffer().append(tabOut).append(x).append(" ").toString();
                            for (int j = 1; j < 3; j++) {
                                if (j == 1 || j == 2) {
                                    x = ((mapData[ix++] & 0xFF) << 24) + ((mapData[ix++] & 0xFF) << 16) + ((mapData[ix++] & 0xFF) << 8) + ((mapData[ix++] & 0xFF) << 0);
                                    x *= engine.constants[37];
                                }
                                this.layers[state[120]][state[122]][j + 3] = x;
                                tabOut = new StringBuffer().append(tabOut).append(x).append(" ").toString();
                            }
                            for (int j = 3; j < 5; j++) {
                                x = (mapData[ix++] & 0xFF) << 8
                                        | (mapData[ix++] & 0xFF) << 0;
                                this.layers[state[120]][state[122]][j + 3] = x;
                                tabOut = new StringBuffer().append(tabOut).append(x).append(" ").toString();
                            }
                            break;
                        case 4:
                            // Type 4: a 16-bit field 2, an unscaled 32-bit field 3, four scaled
                            // 32-bit values in fields 4 to 7, and an unscaled 32-bit field 8, for
                            // 26 payload bytes.
                            int j = 0;
                            x = (mapData[ix++] & 0xFF) << 8
                                    | (mapData[ix++] & 0xFF) << 0;
                            this.layers[state[120]][state[122]][j + 2] = x;
                            tabOut = new StringBuffer().append(tabOut).append(x).append(" ").toString();
                            j++;
                            x = ((mapData[ix++] & 0xFF) << 24) + ((mapData[ix++] & 0xFF) << 16) + ((mapData[ix++] & 0xFF) << 8) + ((mapData[ix++] & 0xFF) << 0);
                            this.layers[state[120]][state[122]][j + 2] = x;
                            tabOut = new StringBuffer().append(tabOut).append(x).append(" ").toString();
                            for (j = 2; j < 6; j++) {
                                if (j == 2 || j == 4) {
                                    x = ((mapData[ix++] & 0xFF) << 24) + ((mapData[ix++] & 0xFF) << 16) + ((mapData[ix++] & 0xFF) << 8) + ((mapData[ix++] & 0xFF) << 0);
                                    x *= engine.constants[37];
                                } else {
                                    if (j == 3 || j == 5) {
                                        x = ((mapData[ix++] & 0xFF) << 24) + ((mapData[ix++] & 0xFF) << 16) + ((mapData[ix++] & 0xFF) << 8) + ((mapData[ix++] & 0xFF) << 0);
                                        x *= engine.constants[37];
                                    }
                                }
                                this.layers[state[120]][state[122]][j + 2] = x;
                                tabOut = new StringBuffer().append(tabOut).append(x).append(" ").toString();
                            }
                            j = 6;
                            x = ((mapData[ix++] & 0xFF) << 24) + ((mapData[ix++] & 0xFF) << 16) + ((mapData[ix++] & 0xFF) << 8) + ((mapData[ix++] & 0xFF) << 0);
                            this.layers[state[120]][state[122]][j + 2] = x;
                            tabOut = new StringBuffer().append(tabOut).append(x).append(" ").toString();
                            break;
                        case 5:
                        case 8:
                        case 10:
                        case 15:
                            // Types 5, 8, 10 and 15 share one layout: a single 16-bit value in
                            // field 2.
                            int data = (mapData[ix++] & 0xFF) << 8
                                    | (mapData[ix++] & 0xFF) << 0;
                            this.layers[state[120]][state[122]][2] = data;
                            tabOut = new StringBuffer().append(tabOut).append(data).append(" ").toString();
                            break;
                        case 6:
                            // Type 6 starts at field 3 with two 16-bit values, then puts two
                            // unscaled 32-bit values in fields 5 and 6.
                            for (j = 0; j < 2; j++) {
                                x = (mapData[ix++] & 0xFF) << 8
                                        | (mapData[ix++] & 0xFF) << 0;
                                this.layers[state[120]][state[122]][j + 3] = x;
                                tabOut = new StringBuffer().append(tabOut).append(x).append(" ").toString();
                            }
                            for (j = 2; j < 4; j++) {
                                if (j == 2 || j == 3) {
                                    x = ((mapData[ix++] & 0xFF) << 24) + ((mapData[ix++] & 0xFF) << 16) + ((mapData[ix++] & 0xFF) << 8) + ((mapData[ix++] & 0xFF) << 0);
                                }
                                this.layers[state[120]][state[122]][j + 3] = x;
                                tabOut = new StringBuffer().append(tabOut).append(x).append(" ").toString();
                            }
                            break;
                        case 7:
                            // Type 7: 16-bit fields 2 and 3, scaled 32-bit fields 4 and 5, and
                            // 16-bit fields 6 and 7.
                            for (j = 0; j < 2; j++) {
                                x = (mapData[ix++] & 0xFF) << 8
                                        | (mapData[ix++] & 0xFF) << 0;
                                this.layers[state[120]][state[122]][j + 2] = x;
                                tabOut = new StringBuffer().append(tabOut).append(x).append(" ").toString();
                            }
                            for (j = 2; j < 4; j++) {
                                if (j == 2 || j == 3) {
                                    x = ((mapData[ix++] & 0xFF) << 24) + ((mapData[ix++] & 0xFF) << 16) + ((mapData[ix++] & 0xFF) << 8) + ((mapData[ix++] & 0xFF) << 0);
                                    x *= engine.constants[37];
                                }
                                this.layers[state[120]][state[122]][j + 2] = x;
                                tabOut = new StringBuffer().append(tabOut).append(x).append(" ").toString();
                            }
                            for (j = 4; j < 6; j++) {
                                x = (mapData[ix++] & 0xFF) << 8
                                        | (mapData[ix++] & 0xFF) << 0;
                                this.layers[state[120]][state[122]][j + 2] = x;
                                tabOut = new StringBuffer().append(tabOut).append(x).append(" ").toString();
                            }
                            break;
                        case 9:
                            // Type 9: a 16-bit field 2 followed by scaled 32-bit fields 3 and 4.
                            int gi = 0;
                            x = (mapData[ix++] & 0xFF) << 8
                                    | (mapData[ix++] & 0xFF) << 0;
                            this.layers[state[120]][state[122]][gi + 2] = x;
                            tabOut = new StringBuffer().append(tabOut).append(x).append(" ").toString();
                            for (gi = 1; gi < 3; gi++) {
                                if (gi == 1 || gi == 2) {
                                    x = ((mapData[ix++] & 0xFF) << 24) + ((mapData[ix++] & 0xFF) << 16) + ((mapData[ix++] & 0xFF) << 8) + ((mapData[ix++] & 0xFF) << 0);
                                    x *= engine.constants[37];
                                }
                                this.layers[state[120]][state[122]][gi + 2] = x;
                                tabOut = new StringBuffer().append(tabOut).append(x).append(" ").toString();
                            }
                            break;
                        case 11:
                            // Type 11: three 16-bit values in fields 2 to 4.
                            for (j = 0; j < 3; j++) {
                                x = (mapData[ix++] & 0xFF) << 8
                                        | (mapData[ix++] & 0xFF) << 0;
                                this.layers[state[120]][state[122]][j + 2] = x;
                                tabOut = new StringBuffer().append(tabOut).append(x).append(" ").toString();
                            }
                            break;
                        case 12:
                            for (j = 0; j < 3; j++) {
                                x = (mapData[ix++] & 0xFF) << 8
                                        | (mapData[ix++] & 0xFF) << 0;
                                this.layers[state[120]][state[122]][j + 2] = x;
                                tabOut = new StringBuffer().append(tabOut).append(x).append(" ").toString();
                            }
                            // Type 12 reads the same three 16-bit values, then replaces field 3
                            // with the tessellateCurve result, with bit 13 set. The inputs are
                            // field 3's low 13 bits, field 4 and engine.constants[37]. The short
                            // cast keeps only 16 bits and sign-extends, so a result with bit 15
                            // set is stored as a negative number.
                            this.layers[state[120]][state[122]][3] = (short) (0x2000 | (resources.tessellateCurve(this.layers[state[120]][state[122]][3] & 0x1FFF, this.layers[state[120]][state[122]][4], engine.constants[37])));
                            break;
                        case 13:
                            // Type 13 has type 7's layout shifted one field to the right, filling
                            // fields 3 to 8 and leaving field 2 at 0.
                            for (j = 0; j < 2; j++) {
                                x = (mapData[ix++] & 0xFF) << 8
                                        | (mapData[ix++] & 0xFF) << 0;
                                this.layers[state[120]][state[122]][j + 3] = x;
                                tabOut = new StringBuffer().append(tabOut).append(x).append(" ").toString();
                            }
                            for (j = 2; j < 4; j++) {
                                if (j == 2 || j == 3) {
                                    x = ((mapData[ix++] & 0xFF) << 24) + ((mapData[ix++] & 0xFF) << 16) + ((mapData[ix++] & 0xFF) << 8) + ((mapData[ix++] & 0xFF) << 0);
                                    x *= engine.constants[37];
                                }
                                this.layers[state[120]][state[122]][j + 3] = x;
                                tabOut = new StringBuffer().append(tabOut).append(x).append(" ").toString();
                            }
                            for (j = 4; j < 6; j++) {
                                x = (mapData[ix++] & 0xFF) << 8
                                        | (mapData[ix++] & 0xFF) << 0;
                                this.layers[state[120]][state[122]][j + 3] = x;
                                tabOut = new StringBuffer().append(tabOut).append(x).append(" ").toString();
                            }
                            break;
                        case 14:
                            // Type 14: 16-bit fields 2 to 4, four scaled 32-bit values in fields 5
                            // to 8, and a 16-bit field 9, for 24 payload bytes.
                            for (j = 0; j < 3; j++) {
                                x = (mapData[ix++] & 0xFF) << 8
                                        | (mapData[ix++] & 0xFF) << 0;
                                this.layers[state[120]][state[122]][j + 2] = x;
                                tabOut = new StringBuffer().append(tabOut).append(x).append(" ").toString();
                            }
                            for (j = 3; j < 7; j++) {
                                if (j == 3 || j == 5) {
                                    x = ((mapData[ix++] & 0xFF) << 24) + ((mapData[ix++] & 0xFF) << 16) + ((mapData[ix++] & 0xFF) << 8) + ((mapData[ix++] & 0xFF) << 0);
                                    x *= engine.constants[37];
                                } else if (j == 4 || j == 6) {
                                    x = ((mapData[ix++] & 0xFF) << 24) + ((mapData[ix++] & 0xFF) << 16) + ((mapData[ix++] & 0xFF) << 8) + ((mapData[ix++] & 0xFF) << 0);
                                    x *= engine.constants[37];
                                }
                                this.layers[state[120]][state[122]][j + 2] = x;
                                tabOut = new StringBuffer().append(tabOut).append(x).append(" ").toString();
                            }
                            j = 7;
                            x = (mapData[ix++] & 0xFF) << 8
                                    | (mapData[ix++] & 0xFF) << 0;
                            this.layers[state[120]][state[122]][j + 2] = x;
                            tabOut = new StringBuffer().append(tabOut).append(x).append(" ").toString();
                            break;
                        case 16:
                            // Type 16 stores one 16-bit value in field 2, and type 18 stores one
                            // in field 3.
                            x = (mapData[ix++] & 0xFF) << 8
                                    | (mapData[ix++] & 0xFF) << 0;
                            this.layers[state[120]][state[122]][2] = x;
                            tabOut = new StringBuffer().append(tabOut).append(x).append(" ").toString();
                            break;
                        case 18:
                            x = (mapData[ix++] & 0xFF) << 8
                                    | (mapData[ix++] & 0xFF) << 0;
                            this.layers[state[120]][state[122]][3] = x;
                            tabOut = new StringBuffer().append(tabOut).append(x).append(" ").toString();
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
                    tabOut = new StringBuffer().append(tabOut).append("}").toString();
                }
            } catch (Exception e) {
                // A block whose records overrun the payload or the table stops parsing here.
                // layers stays allocated, so the cursor reset and work arrays below are skipped,
                // and later calls do nothing until reset2 runs.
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
            // and state[130] zeroed. reset2 releases the same arrays.
            slots = new int[8];
            state[128] = 0;
            counters2 = new int[7];
            state[129] = 0;
            indices = new int[11];
            state[130] = 0;
            // The same actor reset as in reset2, so the actor at state[274] starts each loaded
            // block with attribute 19 at -1 and attribute 22 at 0.
            actors[state[274]].attributes[19] = -1;
            actors[state[274]].attributes[22] = 0;
            System.gc();
        }
    }
}
