/*
 * Draws the in-game screen and keeps the render list in step with the actor pool. Actor changes go
 * through setState or spawn, which both call buildRenderItems to rewrite that actor's slice of
 * frames. sortRenderItems gathers the visible frames into flags, ordered by layer, X, Y and id,
 * and drawSprites walks that list offset by the camera in state[10] and state[11]. The background
 * is built from drawStripes colour bands, drawTiles repeating tiles and drawTrack sloped segments
 * from objects, whose geometry getTrackY also interpolates. Every method catches and drops
 * exceptions, so a bad index ends the current call quietly.
 */
import javax.microedition.lcdui.Graphics;

// In-game screen: actor rendering, background drawing and spawning.
public class GameView implements Screen
{

    // A reference to the main application class.
    private SnoopyRedBaron game;

    // A reference to the Game Engine.
    private GameEngine engine;

    // Resource manager.
    private GameAssets resources;

    // Game state values. Indices 10 and 11 hold the camera position in 8.8 fixed point.
    public int[] state = new int[380];

    public static boolean paused = false;

    private int[][][] layers;
    private int[] slots;

    // Actor data lists.
    private Actor[] actors;
    /**
     * Map entries referenced by an actor's attrs[16]. On release, setState sets column 3 to -1 if
     * the actor was in mode 3; otherwise it sets it to 0 unless it is already -1.
     */
    private short[][] entries;
    /**
     * Indexed by spawn group; spawn copies attrs[29] from templates[group] into type 4 actors.
     */
    private Actor[] templates = new Actor[83];
    /**
     * Track segments, one row each: [0] type choosing the edge sprite, [1] slope subtracted from Y
     * per step, [2] step width, [3] start X, [4] start Y, in pixels. The scans assume [3] ascends
     * from row to row.
     */
    private short[][] objects;
    // Render items: [0] sprite id, [1] x, [2] y, [3] layer, [6] visible.
    private short[][] frames;
    /**
     * Indices into frames of the visible items, sorted and ended by -1, so it must hold one more
     * slot than the number of visible items.
     */
    private short[] flags;
    /**
     * Bands are read in order from index 0, each one starting where the previous one ended.
     */
    private int[][] routes;

    public static boolean ready = false;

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
            short[] attrs = actors[actorIndex].attrs;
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
                        if (attrs[7] == 9)
                        {
                        }
                        // attrs[11] is the phase. After spawn it is -1, and in Java -1 % 300 is
                        // -1, which is below 150, so a freshly spawned mode 9 actor starts hidden.
                        // A break here leaves the switch with no ids set.
                        if (attrs[7] == 9)
                        {
                            // Blink: hidden for half of each 300-tick cycle.
                            if (attrs[11] % 300 < 150)
                                break;
                        }
                        // For non-negative state[23], (state[23] << 8) / 2560 >> 8 equals
                        // state[23] / 2560 rounded down. For example, 6000 << 8 = 1536000, / 2560
                        // = 600, >> 8 = 2, so the id becomes attrs[33] + 2. The shift overflows
                        // once state[23] reaches 2^23.
                        short frameId = (short)(attrs[33] + (((state[23] << 8) / 2560) >> 8));
                        ids[count++] = frameId;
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
                        // Only actors with attrs[1] == 60 get the same state[23] offset as type 3,
                        // and only when their first id lies between 4277 and 4312.
                        if (attrs[1] == 60)
                        {
                            short id = attrs[23];
                            if (id >= 4277 && id <= 4312)
                            {
                                short shiftedId = (short)(id + (((state[23] << 8) / 2560) >> 8));
                                ids[count++] = shiftedId;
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
     * Rebuilds flags from all frames and orders it for back-to-front drawing. Run it after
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
                flags[count++] = (short)i;
            }
            // This terminator sits just past the sorted range and is never moved by the sort,
            // which only touches indices below count.
            flags[count] = -1;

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
                    current = flags[j];
                    // An earlier item is shifted right if its layer is higher. On an equal layer
                    // it is shifted if its X is higher; on equal X, if its Y is higher; on equal
                    // Y, if its id is the same or higher. The result is ascending by layer, X, Y
                    // and id.
                    while ((j >= gap) && (frames[flags[j - gap]][3] >= frames[current][3]))
                    {
                        if (frames[flags[j - gap]][3] == frames[current][3])
                        {
                            // Compare X value.
                            if (frames[flags[j - gap]][1] < frames[current][1])
                                break;
                            if (frames[flags[j - gap]][1] == frames[current][1])
                            {
                                // Compare Y value.
                                if (frames[flags[j - gap]][2] < frames[current][2])
                                    break;
                                if (frames[flags[j - gap]][2] == frames[current][2])
                                {
                                    // Compare ID.
                                    if (frames[flags[j - gap]][0] < frames[current][0])
                                        break;
                                }
                            }
                        }
                        flags[j] = flags[j - gap];
                        j = j - gap;
                    }
                    // Drops the held item into the hole left by the shifts, as in insertion sort.
                    flags[j] = current;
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
     * Draws each item listed in flags until the -1 terminator, in list order, so lower layers are
     * painted first and higher layers on top.
     */
    private void drawSprites(Graphics graphics)
    {
        try
        {
            int length = flags.length;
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
                if (flags[i] == -1)
                    break;

                // Ids with bit 0x1000 set name a sprite directly through their low 12 bits and use
                // the stored position as is. Other ids go through the frame tables in resources,
                // which give a sprite id and an X/Y offset for frame [4].
                if ((frames[flags[i]][0] & 0x1000) != 0)
                {
                    spriteId = (short)(frames[flags[i]][0] & 0xFFF);
                    x = frames[flags[i]][1];
                    y = frames[flags[i]][2];
                }
                else
                {
                    spriteId = resources.getFrameX(frames[flags[i]][0], frames[flags[i]][4]);
                    x = (short)(frames[flags[i]][1] + resources.getFrameWidth(frames[flags[i]][0], frames[flags[i]][4]));
                    y = (short)(frames[flags[i]][2] + resources.getFrameHeight(frames[flags[i]][0], frames[flags[i]][4]));
                }

                // Positions are sprite centres; subtracting half the size gives the top-left
                // corner that drawSprite takes.
                x = (short)(x - (resources.getSpriteWidth(spriteId) / 2));
                y = (short)(y - (resources.getSpriteHeight(spriteId) / 2));
                x = (short)(x - cameraX);
                y = (short)(y - cameraY);

                // Keep these sprites inside the right screen edge.
                if ((frames[flags[i]][0] == 4503) || (frames[flags[i]][0] == 4502) || (frames[flags[i]][0] == 107))
                {
                    // Let W be (240 - ((3712*v >> 8) + (128*v >> 8))) / 2, with v =
                    // engine.values[37]. If the sprite does not fit left of 237 - W - margin, x is
                    // set to 237 - margin - W - width. For example, v = 16 gives 232 + 8 = 240, so
                    // W = 0, and a sprite 20 wide ends up at x = 213.
                    if ((237 - (x + (240 - (((3712 * engine.values[37]) >> 8) + ((128 * engine.values[37]) >> 8))) / 2) - margin) < resources.getSpriteWidth(spriteId))
                    {
                        x = (short)(x - (x + resources.getSpriteWidth(spriteId) + (240 - (((3712 * engine.values[37]) >> 8) + ((128 * engine.values[37]) >> 8))) / 2 - 237 + margin));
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
        // Draw horizontal colour bands: routes[n][0] is the colour, routes[n][1] the height.
        int y = 0;
        int index = 0;
        int camY = (state[11] >> 8);
        try
        {
            // Scan until viewable location.
            while (y < camY)
            {
                // Sums band heights until y reaches the camera top; running past the end of routes
                // throws and ends the method with nothing drawn.
                y += routes[index++][1];
            }
            // Steps back one band so the band that overlaps the top edge is drawn. For heights 100
            // and 100 with camY 150, the scan stops at y 200 and index 2, then returns to y 100
            // and index 1, which is drawn from -50 on screen.
            if (index > 0)
                y -= routes[--index][1];

            // Render while on screen..
            while (y < (state[9] - engine.values[37]))
            {
                // The loop bound state[9] - engine.values[37] is in world pixels, like y, not in
                // screen pixels.
                graphics.setColor(routes[index][0]);
                graphics.fillRect(0, y - camY, 240, routes[index][1]);
                y += routes[index][1];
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
            for (int y = -(camY % tileH) - tileH; y < 320; y += tileH)
            {
                for (int x = startX; x < 240; x += tileW)
                    resources.drawSprite(graphics, state[70] + state[71], x, y);
            }
        }
        catch (Exception ex)
        { }
    }

    /**
     * Draws the track as columns of width segStep: each column is a filled rectangle below the
     * surface topped by an edge sprite chosen by segment type. Y drops by the slope per step, and
     * the next row of objects takes over once X reaches its start.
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
            while (index < (objects.length - 1))
            {
                if (objects[(index + 1)][3] >= x)
                    break;
                index++;
            }

            // Get current start
            segX = objects[index][3];
            segY = objects[index][4];
            segStep = objects[index][2];
            segSlope = objects[index][1];
            type = objects[index][0];

            // Pick the edge sprite and fill offset for the segment type.
            switch (type)
            {
                // Types 4 to 6 shift the fill by engine.values[37]. The default type shifts it by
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
                    spriteOffset = engine.values[37];
                    break;
                case 5:
                    spriteId = 370;
                    spriteOffset = engine.values[37];
                    break;
                case 6:
                    spriteId = 371;
                    spriteOffset = engine.values[37];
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
            endX = segX + 240 + 2 * segStep;
            // One colour, chosen by state[14], is used for every fill in this pass.
            graphics.setColor(resources.spareInts[state[14]]);
            while (segX < endX)
            {
                // Columns whose surface lies more than 320 pixels, plus engine.values[37], below
                // the camera top are skipped but still advance.
                if ((segY - engine.values[37] - camY) <= 320)
                {
                    // Fill.
                    graphics.fillRect((segX - camX), ((segY + spriteOffset) - camY), segStep, (320 - ((segY - spriteOffset) - camY)));

                    // Draw edge
                    resources.drawSprite(graphics, spriteId, (segX - camX), (segY - camY));
                }
                segX += segStep;
                segY -= segSlope;

                // Use the next track slice, if available
                if (index < (objects.length - 1))
                {
                    // Check ahead to see if it needs updating
                    if (segX >= objects[(index + 1)][3])
                    {
                        // The new row restarts X and Y at its own start values, which keeps
                        // segments from drifting out of line with the data.
                        index++;

                        // Get current start
                        segX = objects[index][3];
                        segY = objects[index][4];
                        segStep = objects[index][2];
                        segSlope = objects[index][1];
                        type = objects[index][0];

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
                                spriteOffset = engine.values[37];
                                break;
                            case 5:
                                spriteId = 370;
                                spriteOffset = engine.values[37];
                                break;
                            case 6:
                                spriteId = 371;
                                spriteOffset = engine.values[37];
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
     * Changes an actor's mode, phase and group, then redraws it. Mode 0 also releases the map
     * entry the actor was spawned from.
     */
    private void setState(int actorIndex, int mode, int groupId, int phase)
    {
        try
        {
            // Release map entry if needed.
            if ((actors[actorIndex].attrs[16] >= 0) && (mode == 0))
            {
                // The old mode in attrs[7] is checked before it is overwritten below, so this
                // order must be kept.
                if (actors[actorIndex].attrs[7] == 3)
                    entries[actors[actorIndex].attrs[16]][3] = -1;
                else if (entries[actors[actorIndex].attrs[16]][3] != -1)
                    entries[actors[actorIndex].attrs[16]][3] = 0;
                // Clearing the link means a second release does nothing.
                actors[actorIndex].attrs[16] = -1;
            }

            // Update information.
            actors[actorIndex].attrs[7] = (short)mode;
            // The phase feeds the mode 9 blink test in buildRenderItems.
            actors[actorIndex].attrs[11] = (short)phase;
            actors[actorIndex].attrs[12] = (short)groupId;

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
                if (actors[k].attrs[7] == 0)
                {
                    // Offset the position by half the actor's size for its anchor.
                    switch (actors[k].attrs[6])
                    {
                        // Anchors 1 to 8 move the point by half the width (attrs[2]) and/or height
                        // (attrs[3]) in 8.8. For example, width 16 gives (16 << 8) / 2 = 2048,
                        // which is 8 pixels.
                        case 1:
                            x += ((actors[k].attrs[2] << 8) / 2);
                            y += ((actors[k].attrs[3] << 8) / 2);
                            break;
                        case 2:
                            y += ((actors[k].attrs[3] << 8) / 2);
                            break;
                        case 3:
                            x -= ((actors[k].attrs[2] << 8) / 2);
                            y += ((actors[k].attrs[3] << 8) / 2);
                            break;
                        case 4:
                            x += ((actors[k].attrs[2] << 8) / 2);
                            break;
                        case 5:
                            x -= ((actors[k].attrs[2] << 8) / 2);
                            break;
                        case 6:
                            x += ((actors[k].attrs[2] << 8) / 2);
                            y -= ((actors[k].attrs[3] << 8) / 2);
                            break;
                        case 7:
                            y -= ((actors[k].attrs[3] << 8) / 2);
                            break;
                        case 8:
                            x -= ((actors[k].attrs[2] << 8) / 2);
                            y -= ((actors[k].attrs[3] << 8) / 2);
                            break;
                    }

                    // Set initial starting position.
                    if (actors[k].attrs[0] == 4)
                    {
                        // Only one of these may be active at a time.
                        if (state[35] != 0)
                            return -1;

                        // Type 4 ignores the given x and enters at the camera's left or right edge
                        // depending on the sign of attrs[19]. The right-edge case adds half of
                        // attrs[3].
                        if (actors[k].attrs[19] < 0)
                        {
                            // Enter from the left.
                            actors[k].x = (state[10]) - ((actors[k].attrs[2] << 8) / 2);
                        }
                        else
                        {
                            // Enter from the right.
                            actors[k].x = (state[10]) + (240 << 8) + ((actors[k].attrs[3] << 8) / 2);
                        }

                        // Take the y position from the actor at state[245].
                        actors[k].y = (actors[state[245]].y);
                        // The requested Y is kept in attrs[18] as whole pixels while the actor
                        // starts at the Y of actor state[245].
                        actors[k].attrs[18] = (short)((y) >> 8);
                        newMode = 7;

                        // Setting state[35] here is what makes later type 4 spawns return -1 until
                        // something clears it.
                        actors[k].attrs[29] = (templates[group].attrs[29]);
                        state[35] = 1;
                    }
                    else if (actors[k].attrs[0] == 6)
                    {
                        // Pick a random launch slot.
                        int slot = engine.randomInRange(0, 2);
                        // The launch id is chosen from attrs[18], attrs[19] and attrs[20] by an
                        // offset from engine.randomInRange(0, 2).
                        actors[k].attrs[21] = (actors[k].attrs[(18 + slot)]);
                        actors[k].x = (x);
                        actors[k].y = (y);
                    }
                    else if (actors[k].attrs[0] == 9)
                    {
                        actors[k].x = (x);
                        actors[k].y = (y);

                        // Reset the render frames to the actor's own ids.
                        short[] attrs = actors[k].attrs;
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
                            // Resetting state[23] also resets the frame offset that
                            // buildRenderItems adds for these actors.
                            state[23] = 0;
                        }
                    }
                    else if (actors[k].attrs[1] == 21)
                    {
                        // Spawn the two companion actors.
                        spawn(43, -1, (x - ((actors[k].attrs[2] << 8) / 2) - (engine.values[37] << 8) * 2), y + (engine.values[37] << 8) * 2);

                        // The companions are spawned in groups 43 and 42 before this actor is
                        // activated, and their results are ignored, so either may fail without
                        // affecting this spawn.
                        spawn(42, -1, (x - ((actors[k].attrs[2] << 8) / 2) + (engine.values[37] << 8) / 2), y + ((actors[k].attrs[3] << 8) / 2));

                        actors[k].x = (x);
                        actors[k].y = (y);
                    }
                    else
                    {
                        actors[k].x = (x);
                        actors[k].y = (y);
                    }

                    // Activate the actor.
                    actors[k].attrs[7] = (short)newMode;
                    // Phase and group start at -1; setState sets them later.
                    actors[k].attrs[11] = -1;
                    actors[k].attrs[12] = -1;

                    // Set map entry location.
                    actors[k].attrs[16] = (short)entry;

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
                // Type state[40] is placed at -engine.values[37] pixels, in 8.8.
                y = (-engine.values[37] << 8);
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
     * It returns -1 if objects is empty or the segment's step is 0, because the exception is
     * caught.
     */
    private int getTrackY(int x)
    {
        int y = -1;
        int index = 0;
        try
        {
            // Scan until correct segment.
            while (index < (objects.length - 1))
            {
                // Uses the same segment scan as drawTrack, so both agree on which segment holds X.
                if (objects[(index + 1)][3] >= x)
                    break;
                index++;
            }

            // If found.
            short segX = objects[index][3];
            short segY = objects[index][4];
            // The surface falls by [1] for every [2] pixels. For segment start (100, 200), slope
            // 4, step 8 and x 116, y = 200 - 4 * 16 / 8 = 192.
            y = segY - ((objects[index][1] * (x - segX)) / objects[index][2]);
        }
        catch (Exception ex)
        { }
        return y;
    }

}
