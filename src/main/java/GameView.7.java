/*
 * Builds the menu and text screens for the game and checks the player's sprite against the other
 * actors. setState picks a screen id, builds the matching OptionMenu or TextItem from GameAssets
 * strings and engine flags, and sets the soft-key labels through engine.showScreen. reset and
 * release map two input events to engine.request codes and can jump to the summary screen.
 * checkCollisions recycles actors that leave the range around the player and runs the action slots
 * of actors whose boxes overlap the player. All of them share the int array state and the engine's
 * flags array, and every one swallows its own exceptions.
 */
import javax.microedition.midlet.MIDlet;

public class GameView implements Screen {
  private SnoopyRedBaron game;

  private GameEngine engine;

  private GameAssets resources;

  private OptionMenu menu;

  private TextItem display;

  private TextItem dialog;

  /**
   * Shared int slots read by index. state[0] picks behaviour, state[4] is 1 while setState runs,
   * state[6] keeps the last menu selection, state[7] the current screen id, state[12] and
   * state[13] the range ahead of and behind the player, and state[245] the player's actor index.
   */
  public int[] state = new int[380];

  public static boolean paused = false;

  private int[][][] layers;

  private Actor[] actors;

  private short[][] frames;

  public static boolean ready = false;

  public void reset() {
    try {
      // Screen -1 means no menu is open. In mode 15 this key sends the summary screen instead of
      // the usual request.
      if (state[0] == 15 && state[7] == -1) {
        engine.request(-1);
        setState(40, false);
      } else if (engine.flags[29] == 1 || engine.flags[29] == 2) {
        engine.request(-1);
      } else
        engine.request(-2);
    } catch (Exception e) {
    }
  }

  /**
   * Called for the opposite event to reset. Requests 1 or 2 are sent only when flag 17 or 18 is
   * set and state[0] is 12 or 13.
   */
  public void release() {
    try {
      if (state[0] == 15 && state[7] == -1) {
        setState(40, false);
      }
      if (engine.flags[18] != 0 || engine.flags[17] != 0) {
        if (state[0] == 12)
          engine.request(1);
      }
      if (engine.flags[18] != 0 || engine.flags[17] != 0) {
        if (state[0] == 13)
          engine.request(2);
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
      int previousState = state[7];
      if (menu != null)
        state[6] = menu.getSelectedIndex();
      state[7] = id;
      switch (id) {
      case -1:
        menu = null;
        display = null;
        System.gc();
        if (state[0] == 15) {
          engine.showScreen(GameAssets.otherText[175],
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
        int first = 0;
        for (int n = 0; n < options.length; n++)
          menu.setOptions(n, options[n], 0);

        // Row 0 ticks choice 0 when flag 18 is set, or choice 1 when flags 17 and 18 are both
        // clear. When only flag 17 is set, no choice on that row is ticked.
        int row = 0;
        int value = 0;
        if (engine.flags[18] != 0)
          menu.setSelectedOption(row, value);
        value++;
        if (engine.flags[18] == 0 && engine.flags[17] == 0)
          menu.setSelectedOption(row, value);
        row++;
        menu.setSelectedOption(row, engine.flags[19]);
        engine.showScreen(GameAssets.otherText[176],
            GameAssets.otherText[177]);
        break;

      case 33:
        String helpTopics[] = { GameAssets.otherText[22], GameAssets.otherText[23],
            GameAssets.otherText[24], GameAssets.otherText[25],
            GameAssets.otherText[26], GameAssets.otherText[28],
            GameAssets.otherText[29] };
        menu = new OptionMenu(GameAssets.otherText[5], helpTopics, null, 1, 17);
        display = null;
        engine.showScreen(GameAssets.otherText[176],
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
          // The pages array is GameAssets.helpText's own row. The substitution therefore stays in
          // it, and later visits find no placeholder left to replace.
          if (topics[topic].equals(GameAssets.otherText[29])) {
            String version = ((MIDlet) game).getAppProperty("MIDlet-Version");
            if (version != null) {
              for (int p = 0; p < pages.length; p++)
                pages[p] = GameAssets.replaceAll(pages[p],
                    "SET_VERSION_STRING", version);

            }
            version = ((MIDlet) game).getAppProperty("Internal-Version");
            if (version != null) {
              pages[pages.length - 1] = "<BR><BR>" + version;
            }
          }
        } catch (Exception ignored) {
        }
        menu = new OptionMenu(GameAssets.otherText[9], null, null, 0, 17);
        menu.setContent(topics[topic], pages);
        display = null;
        engine.showScreen(null, GameAssets.otherText[177]);
        break;

      case 35:
        engine.request(-1);
        String mainItems[] = { GameAssets.otherText[11], GameAssets.otherText[12],
            GameAssets.otherText[4], GameAssets.otherText[5],
            GameAssets.otherText[15] };
        display = null;
        menu = new OptionMenu(GameAssets.otherText[14], mainItems, null, 1, 17);
        engine.showScreen(GameAssets.otherText[176], (String) null);
        break;

      case 36:
        menu = null;
        display = new TextItem(GameAssets.otherText[127]);
        engine.showScreen(GameAssets.otherText[180],
            GameAssets.otherText[181]);
        break;

      case 40:
        engine.request(-1);
        int total = 0;
        // Adds three consecutive flags for the current level from flags[43]. Example: with
        // flags[43] = 2 it adds flags 92, 93 and 94, which gives the total after the slash in
        // summary[5].
        for (int n = 0; n < 3; n++)
          total += engine.flags[86 + engine.flags[43] * 3 + n];

        String summary[] = new String[6];
        // Level and flags[42] % 3 are shown counting from 1. Example: flags[42] = 4 shows 2.
        summary[0] = GameAssets.otherText[18]
            + Integer.toString(engine.flags[43] + 1) + "  "
            + GameAssets.otherText[19]
            + Integer.toString(engine.flags[42] % 3 + 1);
        summary[1] = GameAssets.otherText[55]
            + Integer.toString(state[18] + engine.flags[41]);
        summary[2] = GameAssets.otherText[56];
        summary[3] = Integer.toString(engine.flags[110 + engine.flags[43]]);
        summary[4] = GameAssets.otherText[57];
        summary[5] = Integer.toString(state[49] + engine.flags[44]) + "/"
            + Integer.toString(total);
        display = null;
        menu = new OptionMenu(GameAssets.otherText[54], summary, null, 1, 17);
        // The summary is a read-only list, so the menu is not focused.
        menu.setFocused(false);
        engine.showScreen(null, GameAssets.otherText[178]);
        break;

      case 44:
        String title = GameAssets.gameText[29 + engine.flags[43]];
        String briefing[] = { title, "", GameAssets.otherText[134]
            + Integer.toString(engine.flags[110 + engine.flags[43]]),
            GameAssets.otherText[135], GameAssets.otherText[136],
            GameAssets.otherText[137], GameAssets.otherText[138],
            GameAssets.otherText[139], "", GameAssets.otherText[140],
            GameAssets.otherText[141] };
        menu = new OptionMenu(GameAssets.otherText[18]
            + (engine.flags[43] + 1), briefing, null, 1, 20);
        menu.setFocused(false);
        display = null;
        engine.showScreen(GameAssets.otherText[182], (String) null);
        break;

      case 54:
        String languages[] = { GameAssets.otherText[52], GameAssets.otherText[53] };
        menu = new OptionMenu(GameAssets.otherText[148], languages, null, 1, 17);
        // Starts with the second language entry highlighted.
        menu.selectIndex(1);
        engine.showScreen(GameAssets.otherText[176],
            GameAssets.otherText[177]);
        break;

      case 45:
        String quitItems[] = { GameAssets.otherText[38], GameAssets.otherText[13],
            GameAssets.otherText[37] };
        display = null;
        menu = new OptionMenu(GameAssets.otherText[36], quitItems, null, 1, 3);
        engine.showScreen(GameAssets.otherText[176], (String) null);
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
      int player = state[235 + 10];
      // Picks a sprite from 181 onward as state[23] / 2560. Example: 5120 << 8 = 1310720, divided
      // by 2560 is 512, and >> 8 gives 2, so the sprite is 183.
      int spriteIndex = 181 + ((state[23] << 8) / 2560 >> 8);
      int width = resources.getSpriteWidth(spriteIndex);
      int height = resources.getSpriteHeight(spriteIndex);
      // Positions are fixed point with 8 fractional bits. Shifting converts them to pixels, and
      // half the sprite size is taken away to get the top-left corner.
      int left = (actors[player].x >> 8) - (width >> 1);
      int top = (actors[player].y >> 8) - (height >> 1);
      if (actors[player].attributes[7] == 15)
        return;
      // Goes over every actor from last to first. Inactive actors (attributes[7] == 0) and type 3
      // are ignored.
      for (int other = actors.length - 1; other >= 0; other--) {
        if (actors[other].attributes[7] == 0 || actors[other].attributes[0] == 3)
          continue;
        int x = actors[other].x;
        int y = actors[other].y;
        short attrs[] = actors[other].attributes;
        // The range test compares raw fixed-point x with state[13] behind the player and state[12]
        // ahead. An actor past either edge is reset, and a type 6 actor's object is placed again
        // at the opposite edge.
        if (x < actors[player].x - state[13]) {
          setActorState(other, 0, -1, -1);
          if (attrs[0] == 6)
            placeObject(attrs[1], actors[player].x + state[12]);
        } else if (x > actors[player].x + state[12]) {
          setActorState(other, 0, -1, -1);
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
              if (actors[player].attributes[7] == 1) {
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
              if (actors[player].attributes[7] == 1) {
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

}
