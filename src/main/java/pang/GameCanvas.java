/*
 * Runs the whole game on one full-screen MIDP canvas: a screen state machine (intro, loading,
 * menus, level map, play, game over and the screen after the last level), per-tick game logic,
 * drawing, key handling and MIDI playback. run() spaces ticks at least 80 ms apart, calls tick()
 * for logic and repaint()/serviceRepaints() for drawing, then queues itself again with
 * callSerially, so logic and painting alternate on one schedule. Screen changes are requested
 * through pendingState and applied by changeScreen at the start of the next tick. Most state sits
 * in public static fields, and the ball, enemy, harpoon and bubble pools are updated from
 * updateFrame and drawn from drawGame. Palette variants of images are rebuilt at draw time from
 * chunked .tpng resources into ordinary PNG bytes.
 */
package pang;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable, GameConstants
{
  /**
   * The single MIDI player in use; startMusic replaces it and stopMusic steps it down from STARTED
   * towards closed.
   */
  static Player musicPlayer;
  /**
   * 0 while no pause menu is shown, 255 while it is open; while open, tick() does not advance
   * tickCounter or run game updates.
   */
  public static int menuState;
  /**
   * Ticks left during which balls neither move nor hit the player; updateFrame counts it down and
   * drawBalls flashes the balls in its last 20 ticks.
   */
  public static byte stopTimer;
  /**
   * Ticks left during which each ball takes one movement step per tick instead of two.
   */
  public static byte slowTimer;
  /**
   * 0 means no shield; any non-zero value absorbs one ball hit, and while positive it also serves
   * as the shield frame counter (1 to 3).
   */
  public static byte shield;
  /**
   * 0 when idle, otherwise the current step of the ball-popping sequence run by tickDynamite.
   */
  public static byte dynamiteStage;
  public static Sprite textSheet;
  public static Sprite darkTextSheet;
  private static int textStyle;
  /**
   * Pool sizes are fixed in initialize: 20 balls, 4 enemies, 8 harpoons, 5 bubbles and 66
   * block-effect records.
   */
  public static byte ballCount;
  public static short effectCount;
  public static byte enemyCount;
  /**
   * Loading steps left; set to 5 on entering the loading screen and decremented once per tick by
   * loadScreenAssets, which also drives the progress bar.
   */
  private byte loadStage;
  public static byte bubbleCount;
  public static byte harpoonCount;
  /**
   * Index into ANIM_FRAMES[animState]; animLength and animHold come from the animation's pair in
   * ANIM_INFO.
   */
  public static byte animFrame;
  public static byte animLength;
  /**
   * Frame counter for the spare-life icons during the hit and level-cleared sequences.
   */
  public static byte pulseFrame;
  /**
   * Row of ANIM_FRAMES in use: 0 to 6 follow gameState through setAnimState, while 7 and 8 are
   * step animations that apply pendingPlayerY when they end.
   */
  public static byte animState;
  public static byte animHold;
  /**
   * Eight-byte scratch buffer for each stored chunk's length and type, filled by readPngChunk.
   */
  byte[] pngHeaderBuf;
  /**
   * Time the previous tick started; run() sleeps until 80 ms after it.
   */
  private long lastFrameTime;
  /**
   * Patch of the world map under the current world's marker, captured and blinked on the level map
   * screen.
   */
  public static Image levelPreview;
  /**
   * Off-screen playfield image holding background and blocks, with broken blocks patched back
   * over; drawGame copies it to the screen each frame.
   */
  private Image levelBuffer;
  public static Sprite ballSheet;
  public static Enemy2[] balls;
  public static byte spawnCount;
  public static Sprite blockSheet;
  /**
   * Points per remaining second awarded on clearing a level, computed in startLevel.
   */
  private int pointsMultiplier;
  public static Sprite borderSheet;
  /**
   * Shared chunk buffer that readPngChunk returns; the next read overwrites it, so callers copy
   * out what they keep.
   */
  static byte[] pngScratch;
  /**
   * Receives the image-data chunk found by readChunks.
   */
  public static byte[] idatBuffer;
  byte[] pngTrailer;
  /**
   * Receives the header chunk found while reading a .tpng.
   */
  public static byte[] pngHeaderData;
  /**
   * Up to five palette chunks from one .tpng; the palette index given to drawing picks one of
   * them.
   */
  byte[][] palettes;
  /**
   * Rebuilt PNG bytes; assemblePng writes from offset 0 on each call.
   */
  static byte[] pngOutBuffer;
  byte[] currentChunk;
  byte[] pngSignature;
  byte[] transparency;
  /**
   * These four are 1 while the matching direction key is held during play; keyPressed marks only
   * the latest direction and keyReleased clears it.
   */
  private byte downHeld;
  private byte leftHeld;
  private byte rightHeld;
  private byte upHeld;
  /**
   * Highlighted pause-menu row: 0 resumes, 1 returns to the main menu.
   */
  public static byte menuSelection;
  /**
   * breakBlock ORs bits 5 to 7 of each broken tile into this value.
   */
  public static byte itemCode;
  private byte pageIndex;
  private long lastTickTime;
  /**
   * 29 by 22 cells stored row by row (index row * 29 + column); breakBlock documents the bit
   * layout.
   */
  public static short[] tileMap;
  /**
   * Low five bits (tile kind) of the cells around the player, refreshed by resolvePlayerMove; the
   * three below-cells stay -1 when the player is on the bottom row.
   */
  public static short tileHere;
  public static short tileBelow;
  public static short tileAbove;
  public static short tileLeft;
  public static short tileBelowLeft;
  public static short tileAboveLeft;
  public static short tileRight;
  public static short tileBelowRight;
  public static short tileAboveRight;
  /**
   * Background patch shared by level 6 cells above row 11; placeBlock copies into it and
   * updateEffects repaints those cells from it.
   */
  public static Image blankTile;
  /**
   * Saved background patches, 11 per sheet across 6 sheets, addressed by the index kept in bits 8
   * to 14 of a tile.
   */
  public static Image[] tileSheets;
  /**
   * Countdown for the hit and time-up sequences; initGameplay sets it to 16.
   */
  public static byte transitionTimer;
  /**
   * effectCount records of four shorts each: timer (0 free, 1 to 3 running), saved patch index,
   * column and row.
   */
  public static short[] effects;
  /**
   * Last time digits drawn by drawHud; 127 is never a digit, so storing it forces a redraw.
   */
  public static byte hundredsDigit;
  public static byte tensDigit;
  public static byte onesDigit;
  public static byte effectColumns;
  public static Sprite enemySheet;
  public static Enemy[] enemies;
  public static byte lifeArmed;
  public static Sprite backgroundSheet;
  private Font normalFont;
  private Font boldFont;
  /**
   * While non-zero, drawGame shows the bonus points near bonusX, bonusY and updateFrame counts it
   * down.
   */
  public static short bonusTimer;
  public static short bonusX;
  public static short bonusY;
  public static Graphics currentGraphics;
  /**
   * 7 intro, 2 loading, 1 menus, 3 level map, 4 play, 6 game over, 8 the screen after the last
   * level; changeScreen moves between them.
   */
  public static byte screenState;
  /**
   * Non-zero (toggled by handleCheatKey) makes checkBallHits ignore balls and zeroes the score on
   * the map and end screens.
   */
  public static byte cheatEnabled;
  public static Bubble[] bubbles;
  public static Sprite iconSheet;
  /**
   * Ticks of immunity after the shield absorbs a hit.
   */
  public static byte safeTimer;
  /**
   * Next free background patch index handed out by placeBlock; reset per level in initLevelScreen.
   */
  public static short effectIndex;
  public static GameCanvas instance;
  /**
   * Latest direction or fire as KEY_NUM2, KEY_NUM8, KEY_NUM4, KEY_NUM6 or KEY_NUM5, 0 for none; it
   * stays set while a direction is held and is read every tick by the game and menu handlers.
   */
  private int pendingKey;
  /**
   * Resource path of the loaded tune; playSound compares it by reference, so a request counts as
   * the same tune only when it passes the same String object.
   */
  static String currentMidi = null;
  private byte[] itemWidths;
  /**
   * lastLives caches the value drawn by drawHud; 127 forces the lives area to redraw.
   */
  public static byte lives;
  public static byte lastLives;
  /**
   * 1 faces left and draws the player mirrored, 2 faces right, 0 at level start.
   */
  public static byte moveDirection;
  public static short playerFrame;
  /**
   * Player state during play: 5 moving up, 6 moving down, 7 walking, 8 at rest, 9 firing, 10 hit
   * by a ball, 11 level cleared, 12 time ran out.
   */
  public static byte gameState;
  public static Sprite playerSheet;
  /**
   * Player centre in 16.16 fixed point, in playfield pixels; playerY likewise.
   */
  public static int playerX;
  public static int playerY;
  public static Sprite shieldSheet;
  public static String musicBreak;
  public static String musicWin;
  public static String musicDeath;
  public static String musicGameOver;
  public static String musicIntro;
  public static String musicMenu;
  /**
   * 0 for none, 127 to advance along changeScreen's sequence, any other value a screen to jump to;
   * applied at the start of the next tick.
   */
  private byte pendingState;
  public static byte redrawIcon;
  /**
   * Target y (16.16) applied when step animation 7 or 8 ends; 0 means none.
   */
  public static int pendingPlayerY;
  /**
   * While non-zero the player is drawn 2 ticks out of 4 and cannot fire.
   */
  public static byte blinkTimer;
  /**
   * Palette chosen by level % 4, so the four levels of a world use palettes 0, 1, 2 and 1.
   */
  int[] paletteCycle = { 0, 1, 2, 1 };
  /**
   * Position in the key sequence being typed; 31 means no sequence in progress.
   */
  public static byte cheatStep;
  public static Sprite presentsSheet;
  public static byte bonusArmed;
  /**
   * The current level's 638 source bytes, copied out of levelData.
   */
  public static byte[] levelTiles;
  /**
   * 0 while the hit player flies towards a wall; from the first wall contact it counts up to 40
   * during the falling arc.
   */
  public static byte deathStep;
  /**
   * Set after the canvas was hidden; screens that draw only changes redraw in full while it is
   * non-zero, and paint() decrements it.
   */
  private int repaintFrames;
  /**
   * 1 makes drawGame clear and redraw the background and border on its next frame.
   */
  public static byte forceRedraw;
  public static Random random;
  public static Sprite noiseSheet;
  public static int score;
  /**
   * Score last drawn by drawHud; -1 forces a redraw.
   */
  public static int lastScoreDrawn;
  public static Sprite digitSheet;
  public static Sprite hudSheet;
  /**
   * Graphics of levelBuffer, created in createBuffer.
   */
  private Graphics offscreen;
  public static int screenHeight;
  public static int screenWidth;
  public static Sprite screenSheet;
  public static Sprite frameSheet;
  private byte menuIndex;
  /**
   * Chooses the harpoon limit in fireHarpoon and the HUD icon frame (weaponMode - 1).
   */
  public static byte weaponMode;
  public static Harpoon[] harpoons;
  public static Sprite shotSheet;
  /**
   * Which page screenState 1 shows: 0 score table, 1 scrolling menu, 2 help, 5 level select.
   */
  private byte subScreen;
  private Thread gameThread;
  /**
   * Index into MESSAGE_SPACING for the time-up and cleared texts, counted down to 0 one step per
   * frame.
   */
  public static byte messageIndex;
  static long musicStartTime;
  /**
   * Ticks since the last reset; many screens redraw only on tick 1, so setting it to 0 makes them
   * redraw on the next tick.
   */
  public static int tickCounter;
  public static Sprite titleSheet;
  /**
   * 20 levels of 638 tile bytes each, read from the level resource during loading.
   */
  public static byte[] levelData;
  /**
   * All item labels of the current menu concatenated and then repeated three times, so the
   * scrolling strip can be centred on its middle copy.
   */
  private String menuText;
  private short menuTextX;
  /**
   * Level time in ticks; the HUD and the time bonus show it divided by 10.
   */
  public static int timeRemaining;
  /**
   * Ticks left after a level is cleared; updatePlayerState advances the level when it reaches 1.
   */
  public static byte transitionCountdown;
  /**
   * Ticks before trySpawnEnemy may spawn again; set to 100 after a spawn attempt that found a free
   * slot.
   */
  public static byte spawnCooldown;
  /**
   * 0 for the main menu, 1 for the options menu with the sound item.
   */
  private byte menuType;
  /**
   * Zero-based level index, 0 to 19.
   */
  public static int currentLevel;
  /**
   * Soft or fire key code stored by keyPressed for the menu handlers; 0 once consumed.
   */
  private int lastKey;
  public static byte cheatChoice;
  /**
   * 0 standing on a surface, 1 on a climbable tile, 2 with nothing underneath (falling).
   */
  public static byte onGround;

  /**
   * Sets up the canvas and all game state; anything thrown by initialize is swallowed, which
   * leaves the remaining fields unset.
   */
  public GameCanvas()
  {
    // Written first into every image rebuilt by assemblePng.
    pngSignature = new byte[] { -119, 80, 78, 71, 13, 10, 26, 10 };
    pngHeaderBuf = new byte[8];
    instance = this;
    // Full-screen mode is set before initialize reads getWidth and getHeight.
    setFullScreenMode(true);
    try {
      initialize();
    }
    catch (Exception localException) {}
  }

  /**
   * Draws one frame in one of three ways chosen by the sprite's flags: a separate .png per frame,
   * a separate .tpng per frame rebuilt with the requested palette, or a region of the preloaded
   * sheet frames[palette]. Any exception is swallowed, so a missing or bad frame draws nothing.
   */
  private void drawSprite(Graphics graphics, Sprite sprite, int frame, int palette, int x, int y, int anchor, int transform)
  {
    try {
      if (sprite.loadPngPerFrame) {
        // Per-frame images are loaded and dropped on every draw; the gc calls around them free the
        // previous image before the next one is made.
        System.gc();
        Image image = null;
        try {
          image = Image.createImage(sprite.path + frame + ".png");
        } catch (Exception localException) {}
        graphics.drawImage(image, x, y, anchor);
        System.gc();
        return;
      }
      if (sprite.loadTpngPerFrame) {
        System.gc();
        Image image = null;
        try {
          // The .tpng calls must run in this order on one stream: readPngHeader gathers palettes
          // and the end chunk, loadPngData reads the image data, createPngImage joins them, and
          // clearPngBuffers then releases the palettes.
          InputStream stream = openResource(sprite.path + frame + ".tpng");
          readPngHeader(stream);
          loadPngData(stream);
          image = createPngImage(pngHeaderData, idatBuffer, palette);
          closeStream(stream);
          clearPngBuffers();
        } catch (Exception localException) {}
        graphics.drawImage(image, x, y, anchor);
        System.gc();
        return;
      }
      short width;
      short height;
      int srcX;
      int srcY;
      if (sprite.frameInfo.length <= 2) {
        // uniform grid of frames
        width = sprite.frameInfo[0];
        height = sprite.frameInfo[1];
        // Example: a 64-pixel-wide sheet of 16-pixel frames has 4 columns, so in row-major order
        // frame 6 comes from (32, height); column-major order fills each column top to bottom
        // first.
        if (!sprite.columnMajor) {
          int columns = sprite.frames[palette].getWidth() / width;
          srcX = frame % columns * width;
          srcY = frame / columns * height;
        } else {
          int rows = sprite.frames[palette].getHeight() / height;
          srcX = frame / rows * width;
          srcY = frame % rows * height;
        }
      } else {
        // per-frame width, height, x, y
        width = sprite.frameInfo[frame * 4 + 0];
        height = sprite.frameInfo[frame * 4 + 1];
        srcX = sprite.frameInfo[frame * 4 + 2];
        srcY = sprite.frameInfo[frame * 4 + 3];
      }
      // The transform is a Graphics.drawRegion transform; 2 mirrors the frame horizontally.
      graphics.drawRegion(sprite.frames[palette], srcX, srcY, width, height, transform, x, y, anchor);
    } catch (Exception localException) {}
  }

  /**
   * Reads a leading two-byte little-endian value, then stored chunks until the first IEND or nend
   * chunk, keeping each palette, the tRNS chunk, the header chunk and the end chunk; other chunks
   * are read and dropped. The end chunk is the loop's only exit, so it must be present.
   */
  private short readPngChunks(InputStream stream)
  {
    char[] type = new char[4];
    short header = 0;
    try {
      // Example: bytes 16 and 2 give 16 + 2 * 256 = 528.
      header = (short) ((stream.read() & 0xff) + ((stream.read() & 0xff) << 8));
    } catch (Exception localException) {}
    // New storage per image, holding at most five palette chunks.
    palettes = new byte[5][];
    transparency = null;
    pngTrailer = null;
    int paletteCount = 0;
    int done = 0;
    while (done == 0) {
      currentChunk = readPngChunk(stream, true);
      type[0] = (char) currentChunk[4];
      type[1] = (char) currentChunk[5];
      type[2] = (char) currentChunk[6];
      type[3] = (char) currentChunk[7];
      String name = new String(type);
      if (name.compareTo("PLTE") == 0) {
        // Chunks are copied out because currentChunk is the shared pngScratch, overwritten by the
        // next read.
        palettes[paletteCount] = new byte[chunkLength(currentChunk)];
        appendChunk(palettes[paletteCount], currentChunk, 0);
        paletteCount++;
      }
      if (name.compareTo("tRNS") == 0) {
        transparency = new byte[chunkLength(currentChunk)];
        appendChunk(transparency, currentChunk, 0);
      }
      if (name.compareTo("IHDR") == 0 || name.compareTo("nhdr") == 0) {
        // pngHeaderData is reused rather than allocated, so it must already be large enough for
        // the header chunk.
        appendChunk(pngHeaderData, currentChunk, 0);
      }
      if (name.compareTo("IEND") == 0 || name.compareTo("nend") == 0) {
        pngTrailer = new byte[chunkLength(currentChunk)];
        appendChunk(pngTrailer, currentChunk, 0);
        done = 1;
      }
      currentChunk = null;
    }
    return header;
  }

  /**
   * Draws text with the bitmap font: each character's frame is its code minus 32 and the pen
   * advances by CHAR_WIDTHS plus spacing. align 8 treats x as the right edge and 1 as the centre,
   * anything else as the left edge; textStyle 3 picks textSheet and any other value darkTextSheet.
   */
  private void drawText(String text, int x, int y, int spacing, int align)
  {
    byte[] bytes = text.getBytes();
    int width = measureText(text, spacing);
    // Example: centred text 40 pixels wide at x = 64 starts at 44.
    if (align == 8) {
      x -= width;
    } else if (align == 1) {
      x -= width / 2;
    }
    for (int i = 0; i < text.length(); i++) {
      if (x > -10 || x < screenWidth) {
        if (textStyle == 3) {
          drawFrame(currentGraphics, textSheet, bytes[i] - 32, x, y, 20, 0);
        } else {
          drawFrame(currentGraphics, darkTextSheet, bytes[i] - 32, x, y, 20, 0);
        }
      }
      x += CHAR_WIDTHS[bytes[i] - 32] + spacing;
    }
  }

  /**
   * Sets playerFrame from the current animation and moves on one frame every second tick, or every
   * tick for animations 2 and 3. At the end, step animations (7 and up) land the player at
   * pendingPlayerY and return to the state's animation, held animations stay on their last frame,
   * and the rest loop.
   */
  private void advanceAnimation()
  {
    if (gameState == 12) return;
    playerFrame = (short) ANIM_FRAMES[animState][animFrame];
    if ((tickCounter % 2 == 0 || animState == 2 || animState == 3) && ++animFrame == animLength) {
      if (animState >= 7) {
        if (pendingPlayerY != 0) {
          playerY = pendingPlayerY;
          pendingPlayerY = 0;
          // The landing cell is checked straight away so the tile neighbours and onGround match
          // the new row.
          resolvePlayerMove();
        }
        setAnimState((byte) 127);
        return;
      }
      if (animHold == 1) {
        animFrame = (byte) (animLength - 1);
        // When the firing animation ends, pendingKey is rebuilt from the held direction, or 0 if
        // none; this is what lets handleGameInput leave state 9.
        if (animState == 4) {
          pendingKey = 0;
          if (upHeld != 0) { pendingKey = KEY_NUM2; return; }
          if (downHeld != 0) { pendingKey = KEY_NUM8; return; }
          if (leftHeld != 0) { pendingKey = KEY_NUM4; return; }
          if (rightHeld != 0) { pendingKey = KEY_NUM6; return; }
        }
      } else {
        animFrame = 0;
      }
    }
  }

  /**
   * Runs one step of the ball-popping sequence per call: the first step acts at once, later ones
   * only on ticks divisible by 6, and nothing happens in states 10 and 12.
   */
  private static void tickDynamite()
  {
    if (dynamiteStage == 0 || gameState == 10 || gameState == 12 || (dynamiteStage != 1 && tickCounter % 6 != 0))
      return;
    // Stage n pops the active balls of kind n - 1, so successive steps reach kinds 0, 1, 2
    // and so on.
    byte kind = (byte) (dynamiteStage - 1);
    byte activeCount = 0;
    for (int i = 0; i < ballCount; i++) {
      if (balls[i].active && balls[i].kind != 3) activeCount++;
    }
    // Ends once only kind-3 balls, or none, remain active.
    if (activeCount == 0) {
      dynamiteStage = 0;
      return;
    }
    for (int i = 0; i < ballCount; i++) {
      if (balls[i].active && balls[i].kind == kind) balls[i].pop();
    }
    dynamiteStage++;
  }

  /**
   * Applies a screen change. newState 127 advances along 7 → 2 → 1 → 3 → 4, and from 6 or 8 back
   * to 1; from 4 it does nothing. Any other value jumps straight to that screen, and the second
   * half prepares whichever screen is now current.
   */
  private void changeScreen(byte newState)
  {
    System.gc();
    int showMenu = 1;
    if (newState != 127) {
      screenState = newState;
      tickCounter = 0;
    } else if (screenState == 7) {
      screenState = 2;
      tickCounter = 0;
      startMusic(musicMenu);
    } else if (screenState == 2) {
      screenState = 1;
    } else if (screenState == 1) {
      screenState = 3;
      // The playfield buffer is made when leaving the menus for a new game; createBuffer also
      // resets lives to 3.
      createBuffer();
      tickCounter = 0;
    } else if (screenState == 3) {
      screenState = 4;
      tickCounter = 0;
    } else {
      if (screenState != 8 && screenState != 6) return;
      screenState = 1;
      // After game over or the final screen, a new high score leads to the score table instead of
      // the scrolling menu.
      if (insertHighScore()) showMenu = 0;
    }
    if (screenState == 2) {
      stopMusic();
      musicIntro = null;
      titleSheet = null;
      presentsSheet = null;
      noiseSheet = null;
      System.gc();
      // The intro sheets are dropped before the menu and level graphics load; loadStage 5 spreads
      // the remaining loading over the following ticks.
      backgroundSheet = new Sprite(null, "/pang/Resources/fondos?", 5, 0, SCREEN_SHEET_DATA, BACKGROUND_SHEET_OPTIONS, (byte) 0, null);
      screenSheet = new Sprite(null, "/pang/Resources/screens*", 2, 0, SCREEN_SHEET_DATA, BACKGROUND_SHEET_OPTIONS, (byte) 0, null);
      frameSheet = new Sprite(null, "/pang/Resources/pang_scr.png", 1, 0, TITLE_SHEET_DATA, BACKGROUND_SHEET_OPTIONS, (byte) 0, null);
      loadStage = 5;
      return;
    }
    if (screenState == 1) {
      if (showMenu == 1) {
        openMenu((byte) 0, MENU_DEFAULTS[0]);
        // Resets any key sequence typed earlier.
        cheatStep = 31;
      } else if (showMenu == 0) {
        showMainMenu();
      }
      tickCounter = 0;
      return;
    }
    if (screenState == 3) {
      lifeArmed = 1;
      if (musicMenu != null) {
        stopMusic();
        musicMenu = null;
        return;
      }
    } else if (screenState == 4) {
      // Entering play always restarts the current level, which is also how a lost life restarts it
      // (pendingState 4).
      startLevel();
    }
  }

  // positions are 16.16 fixed point; looks at the tiles around the player's cell
  private void resolvePlayerMove()
  {
    // row is the cell holding the player's lower part: with the feet exactly on the boundary r *
    // cell height, row is r - 1 and row + 1 is the cell underfoot. Example with 8-pixel cells and
    // a 16-pixel-tall frame centred at y = 32: (32 + 8 - 8) / 8 = 4, and the feet at 40 rest on
    // row 5.
    short column = (short) ((playerX >> 16) / CELL_SIZE[0]);
    short row = (short) (((playerY >> 16) + (PLAYER_FRAMES[1] >> 1) - CELL_SIZE[1]) / CELL_SIZE[1]);
    short twoAboveLeft = 0;
    short twoAboveRight = 0;
    tileBelow = -1;
    tileBelowLeft = -1;
    tileBelowRight = -1;
    tileAboveLeft = 0;
    tileAboveRight = 0;
    tileLeft = 0;
    tileRight = 0;
    // Tile kinds above 22 are climbable and 0 is empty; kinds 23 to 25 are also ignored by the
    // side checks below.
    tileHere = (short) (tileMap[row * 29 + column] & 0x1f);
    tileAbove = (short) (tileMap[(row - 1) * 29 + column] & 0x1f);
    if (column > 0) {
      tileLeft = (short) (tileMap[row * 29 + column - 1] & 0x1f);
      tileAboveLeft = (short) (tileMap[(row - 1) * 29 + column - 1] & 0x1f);
      twoAboveLeft = (short) (tileMap[(row - 2) * 29 + column - 1] & 0x1f);
    }
    if (column < 28) {
      tileRight = (short) (tileMap[row * 29 + column + 1] & 0x1f);
      tileAboveRight = (short) (tileMap[(row - 1) * 29 + column + 1] & 0x1f);
      twoAboveRight = (short) (tileMap[(row - 2) * 29 + column + 1] & 0x1f);
    }
    if (row < 21) {
      tileBelow = (short) (tileMap[(row + 1) * 29 + column] & 0x1f);
      if (column > 0) tileBelowLeft = (short) (tileMap[(row + 1) * 29 + column - 1] & 0x1f);
      if (column < 28) tileBelowRight = (short) (tileMap[(row + 1) * 29 + column + 1] & 0x1f);
    }
    // A solid tile two rows up beside the player, or one row up while not climbing, acts as a wall
    // on that side and resets playerX from the column; the shift applies to the whole sum, turning
    // pixels into 16.16.
    if ((twoAboveLeft != 0 && twoAboveLeft != 23 && twoAboveLeft != 24 && twoAboveLeft != 25)
        || (tileAboveLeft != 0 && tileAboveLeft != 23 && tileAboveLeft != 24 && tileAboveLeft != 25 && gameState != 5 && gameState != 6))
    {
      playerX = (column - 1) * CELL_SIZE[0] + (PLAYER_FRAMES[0] >> 1) << 16;
    }
    if ((twoAboveRight != 0 && twoAboveRight != 23 && twoAboveRight != 24 && twoAboveRight != 25)
        || (tileAboveRight != 0 && tileAboveRight != 23 && tileAboveRight != 24 && tileAboveRight != 25 && gameState != 5 && gameState != 6))
    {
      playerX = (column + 2) * CELL_SIZE[0] - (PLAYER_FRAMES[0] >> 1) << 16;
    }
    // Nothing in the three cells underfoot means falling (onGround 2); on the bottom row the -1
    // defaults keep this branch from being taken.
    if ((tileBelow | tileBelowLeft | tileBelowRight) == 0) {
      onGround = 2;
      if (gameState == 6) {
        gameState = 8;
        setAnimState((byte) 127);
      }
    } else if (tileHere > 22) {
      if (tileBelow < 23 && gameState == 6) {
        gameState = 8;
        setAnimState((byte) 127);
      }
      if (tileAbove < 23 && gameState == 5 && animState != 8) {
        pendingPlayerY = row * CELL_SIZE[1] - (PLAYER_FRAMES[1] >> 1) << 16;
        gameState = 8;
        setAnimState((byte) 8);
      }
      onGround = 1;
    } else {
      // On a surface, a block beside the player with space above it starts step animation 7 up
      // onto it; otherwise the feet snap to the top of the row below, e.g. row 4 with 8-pixel
      // cells puts them at y = 40.
      if ((tileLeft != 0 && tileAboveLeft == 0 && animState != 7) || (tileRight != 0 && tileAboveRight == 0 && animState != 7))
      {
        pendingPlayerY = row * CELL_SIZE[1] - (PLAYER_FRAMES[1] >> 1) << 16;
        setAnimState((byte) 7);
      } else {
        playerY = (row + 1) * CELL_SIZE[1] - (PLAYER_FRAMES[1] >> 1) << 16;
      }
      onGround = 0;
    }
  }

  /**
   * Keeps the player inside the playfield horizontally, letting the frame overhang each side by 2
   * pixels, and returns true when it had to move the player. Example with a 16-pixel-wide frame: x
   * stays between 6 and FIELD_SIZE[0] - 6.
   */
  private static boolean clampPlayerX()
  {
    int edge;
    int inset;
    if ((playerX >> 16) - ((PLAYER_FRAMES[0] >> 1) - 2) < 0) {
      edge = PLAYER_FRAMES[0] >> 1;
      inset = 2;
    } else {
      if ((playerX >> 16) + ((PLAYER_FRAMES[0] >> 1) - 2) <= FIELD_SIZE[0]) {
        return false;
      }
      edge = FIELD_SIZE[0];
      inset = (PLAYER_FRAMES[0] >> 1) - 2;
    }
    playerX = edge - inset << 16;
    return true;
  }

  // bit 1: overlap on x, bit 2: overlap on y
  public static byte overlapMask(int x, int y, int width, int height)
  {
    byte mask = 0;
    if (gameState != 10) {
      int left = (playerX >> 16) - (PLAYER_HITBOX[0] >> 1);
      int top = (playerY >> 16) - (PLAYER_HITBOX[1] >> 1);
      // Interval test per axis: a player starting right of x overlaps when it starts before x +
      // width, otherwise when x lies before the player's right end. Example: x = 10, width 5,
      // player left 12 gives 12 < 15, an overlap; both bits (3) mean the rectangles intersect, and
      // 0 is returned while the player is dying.
      if (left > x ? left < x + width : x < left + PLAYER_HITBOX[0])
        mask = 1;
      if (top > y ? top < y + height : y < top + PLAYER_HITBOX[1])
        mask |= 2;
    }
    return mask;
  }

  private void checkBallHits()
  {
    // No hits in a level's first 20 ticks, in states 10-12, while stopTimer or safeTimer
    // runs, or with the cheat on.
    if (tickCounter < 20 || gameState == 10 || gameState == 12 || gameState == 11 || stopTimer != 0 || safeTimer != 0 || cheatEnabled != 0)
    {
      return;
    }
    for (int i = 0; i < ballCount; i++) {
      if (balls[i].overlaps((playerX >> 16) - (PLAYER_HITBOX[0] >> 1), (playerY >> 16) - (PLAYER_HITBOX[1] >> 1), PLAYER_HITBOX[0], PLAYER_HITBOX[1]))
      {
        // A non-zero shield absorbs one hit: the ball pops and 40 ticks of immunity follow.
        if (shield != 0) {
          balls[i].pop();
          shield = 0;
          safeTimer = 40;
          return;
        }
        // A hit starts the death sequence: state 10, the matching animation and all harpoons
        // removed.
        gameState = 10;
        pulseFrame = 0;
        setAnimState((byte) 0);
        clearHarpoons();
      }
    }
  }

  // big-endian length plus 12 bytes of length, type and CRC
  private static int chunkLength(byte[] chunk)
  {
    // Example: bytes 0, 0, 0, 13 give 13 + 12 = 25 bytes to copy.
    return (chunk[3] & 0xFF) + ((chunk[2] & 0xFF) << 8) + ((chunk[1] & 0xFF) << 16) + ((chunk[0] & 0xFF) << 24) + 12;
  }

  public static void closeStream(InputStream stream)
  {
    try {
      stream.close();
    }
    catch (Exception localException) {}
  }

  /**
   * Draws a whole menu page frame: the frame sheet, an inner panel, a title strip with
   * TEXTS[title] centred, and the bottom bar with one label at each corner.
   */
  private void drawTopBar(Graphics graphics, byte title, byte leftLabel, byte rightLabel)
  {
    drawFrameSheet((byte) 0);
    int[] ys = { 9, 9, screenHeight - 9, screenHeight - 9 };
    int[] xs = { 4, screenWidth - 4 + 1, screenWidth - 4 + 1, 4 };
    currentGraphics.setColor(-816491179);
    currentGraphics.fillRect(xs[0], ys[0], xs[1] - xs[0], ys[2] - ys[0]);
    textStyle = 3;
    graphics.setColor(-33024);
    graphics.fillRect(xs[0], xs[0], screenWidth - xs[0] * 2, 17);
    drawText(TEXTS[title], screenWidth / 2, xs[0] + 2, 0, 1);
    graphics.setColor(-11184811);
    graphics.fillRect(0, 144, screenWidth, screenHeight - 144);
    graphics.setColor(0);
    graphics.fillRect(0, 144, screenWidth, 1);
    drawText(TEXTS[leftLabel], 2, 144, 0, 4);
    drawText(TEXTS[rightLabel], screenWidth - 2, 144, 0, 8);
  }

  /**
   * Copies all of source into target at offset and returns the offset just past it, so calls can
   * be chained.
   */
  private static int appendBytes(byte[] target, byte[] source, int offset)
  {
    System.arraycopy(source, 0, target, offset, source.length);
    return offset + source.length;
  }

  /**
   * Copies a whole chunk, including the 12 bytes of length, type and CRC, and returns the offset
   * just past it.
   */
  private int appendChunk(byte[] target, byte[] chunk, int offset)
  {
    System.arraycopy(chunk, 0, target, offset, chunkLength(chunk));
    return offset + chunkLength(chunk);
  }

  // rebuilds a regular PNG from the stored header, palette, transparency, data and end chunks
  private Image assemblePng(byte[] header, byte[] data, int palette)
  {
    // Chunks are joined in PNG order after the signature; the same data with a different palette
    // index gives the colour variants that drawFramePalette asks for.
    int offset = appendBytes(pngOutBuffer, pngSignature, 0);
    offset = appendChunk(pngOutBuffer, header, offset);
    offset = appendChunk(pngOutBuffer, palettes[palette], offset);
    if (transparency != null) {
      offset = appendChunk(pngOutBuffer, transparency, offset);
    }
    offset = appendChunk(pngOutBuffer, data, offset);
    offset = appendChunk(pngOutBuffer, pngTrailer, offset);
    Image image = null;
    try {
      // Only the bytes written in this call are decoded; on failure null is returned, and drawing
      // a null image throws, which drawSprite swallows.
      image = Image.createImage(pngOutBuffer, 0, offset);
    } catch (Exception localException) {}
    return image;
  }

  public final Image createPngImage(byte[] header, byte[] data, int palette)
  {
    return assemblePng(header, data, palette);
  }

  /**
   * Animates broken blocks on levelBuffer: each running record repaints the saved background over
   * its cell, then, while its timer is above 1, draws a break frame on top. Timer 3 draws
   * blockSheet frame 9 and timer 2 frame 10, each lasting two ticks; timer 1 only restores the
   * background and frees the record.
   */
  private void updateEffects()
  {
    for (int i = 0; i < effectCount; i++) {
      if (effects[i * 4] != 0) {
        int x = effects[i * 4 + 2] * CELL_SIZE[0];
        int y = effects[i * 4 + 3] * CELL_SIZE[1];
        short tile = effects[i * 4 + 1];
        if (currentLevel == 6 && effects[i * 4 + 3] < 11) {
          offscreen.drawRegion(blankTile, 0, 0, CELL_SIZE[0], CELL_SIZE[1], 0, x, y, 20);
        } else {
          // Patch lookup example: index 23 with 11 columns reads sheet 2 at x =
          // TILE_FRAME_SIZE[0].
          offscreen.drawRegion(tileSheets[tile / effectColumns], tile % effectColumns * TILE_FRAME_SIZE[0], 0, CELL_SIZE[0], CELL_SIZE[1], 0, x, y, 20);
        }
        if (effects[i * 4] != 1) {
          drawFramePalette(offscreen, blockSheet, 10 - (effects[i * 4] - 2), paletteCycle[currentLevel % 4], x, y, 20, 0);
          if (tickCounter % 2 != 0) continue;
          effects[i * 4] = (short) (effects[i * 4] - 1);
        } else {
          effects[i * 4] = 0;
        }
      }
    }
  }

  /**
   * Drops the per-image palettes, transparency and end chunk once an image is built; the header
   * and data buffers stay for reuse.
   */
  public final void clearPngBuffers()
  {
    palettes = null;
    transparency = null;
    pngTrailer = null;
  }

  public final void drawFrame(Graphics graphics, Sprite sprite, int frame, int x, int y, int anchor, int transform)
  {
    drawSprite(graphics, sprite, frame, 0, x, y, anchor, transform);
  }

  public final void drawFramePalette(Graphics graphics, Sprite sprite, int frame, int palette, int x, int y, int anchor, int transform)
  {
    drawSprite(graphics, sprite, frame, palette, x, y, anchor, transform);
  }

  /**
   * Continues on the same stream until the first image-data chunk (IDAT or one of the n-prefixed
   * data types), copying a header chunk met on the way into pngHeaderData and the data chunk into
   * idatBuffer; reading stops at the first data chunk.
   */
  private void readChunks(InputStream stream, boolean readData)
  {
    char[] type = new char[4];
    int found = 0;
    while (found == 0) {
      currentChunk = readPngChunk(stream, readData);
      type[0] = (char) currentChunk[4];
      type[1] = (char) currentChunk[5];
      type[2] = (char) currentChunk[6];
      type[3] = (char) currentChunk[7];
      String name = new String(type);
      if (name.compareTo("IHDR") == 0 || name.compareTo("nhdr") == 0) {
        appendChunk(pngHeaderData, currentChunk, 0);
      }
      if (name.compareTo("IDAT") == 0 || name.compareTo("nda6") == 0 || name.compareTo("nda4") == 0 || name.compareTo("nda3") == 0) {
        appendChunk(idatBuffer, currentChunk, 0);
        found = 1;
      }
    }
    currentChunk = null;
  }

  private void checkLevelCleared()
  {
    int cleared = 1;
    for (int i = 0; i < ballCount; i++) {
      // Balls that are popping (popTimer non-zero) already count as cleared.
      if (balls[i].active && balls[i].popTimer == 0) {
        cleared = 0;
        break;
      }
    }
    // The transitionCountdown check stops this from firing again during the 30 ticks that
    // updatePlayerState counts before moving on.
    if (cleared != 0 && transitionCountdown == 0) {
      gameState = 11;
      setAnimState((byte) 127);
      pulseFrame = 0;
      transitionCountdown = 30;
      clearHarpoons();
      shield = 0;
      playMusic(musicWin);
      messageIndex = (byte) (MESSAGE_SPACING.length - 1);
    }
  }

  // removes a block and the blocks chained to it
  public final void breakBlock(int column, int row)
  {
    // Tile layout: bits 0-4 are the kind, bits 5-7 are added to itemCode, bits 8-14 hold the
    // saved background index, and bit 15 is the neighbourhood flag set by placeBlock.
    short tile = tileMap[row * 29 + column];
    itemCode |= tile >> 5 & 7;
    if (tile == 0) return;
    // Uses the first free effect record; if all 66 are busy the cell is still cleared in tileMap
    // but its image on levelBuffer is not repainted.
    for (int i = 0; i < effectCount; i++) {
      if (effects[i * 4] == 0) {
        effects[i * 4] = 3;
        effects[i * 4 + 1] = (short) (tile >> 8 & 0x7f);
        effects[i * 4 + 2] = (short) column;
        effects[i * 4 + 3] = (short) row;
        break;
      }
    }
    // Cleared before the recursive calls, so neighbours that link back stop at the tile == 0
    // check. Kinds 1 to 4 link sideways and 5 to 8 up and down: a row of kinds 1, 2, 3, 4 breaks
    // whole whichever cell is hit.
    tileMap[row * 29 + column] = 0;
    int kind = tile & 0x1f;
    if (kind == 1) {
      breakBlock(column + 1, row);
    } else if (kind == 4) {
      breakBlock(column - 1, row);
    } else if (kind == 2 || kind == 3) {
      breakBlock(column + 1, row);
      breakBlock(column - 1, row);
    }
    if (kind == 5) {
      breakBlock(column, row + 1);
    } else if (kind == 8) {
      breakBlock(column, row - 1);
    } else if (kind == 6 || kind == 7) {
      breakBlock(column, row + 1);
      breakBlock(column, row - 1);
    }
  }

  /**
   * Rolls once per tick for a new enemy: 69 rolls in 100 pass the first check, and only after 40
   * seconds of the level. The kind comes from the level's three cumulative chances: with 20, 30
   * and 10, a roll of 35 passes 20 and falls below 50, giving kind 1, while 60 or more spawns
   * nothing.
   */
  private static void trySpawnEnemy()
  {
    if (spawnCooldown != 0 || randomUpTo(100) <= 30) return;
    if (gameState == 10 || gameState == 12 || gameState == 11 || LEVEL_TIMES[currentLevel] - timeRemaining / 10 <= 40) return;
    byte kind = (byte) randomUpTo(100);
    int total = 0;
    int chosen = 0;
    for (int i = 0; i < 3; i++) {
      total += ENEMY_SPAWN_CHANCES[currentLevel * 3 + i];
      if (kind < total) {
        kind = (byte) i;
        chosen = 1;
        break;
      }
    }
    if (chosen == 0) return;
    byte aliveCount = 0;
    byte freeSlot = 127;
    for (int i = 0; i < enemyCount; i++) {
      if (enemies[i].alive) {
        aliveCount++;
      } else if (freeSlot == 127) {
        freeSlot = (byte) i;
      }
    }
    if (freeSlot == 127) return;
    // The cooldown starts once a free slot exists, even when the kind's own limit below then
    // blocks the spawn.
    spawnCooldown = 100;
    // Kind 0: at most 3 alive; the spawn point's x is scaled by 4/6 and the enemy stands on the
    // floor, or at y = 10 when the level's flag is 0, and half the time it starts from the
    // opposite side.
    if (kind == 0 && aliveCount < 3) {
      int direction = 2;
      int x = ENEMY_SPAWN_POINTS[currentLevel << 1] * 4 / 6;
      int y = FIELD_SIZE[1] - (ENEMY_FRAMES[1] >> 1);
      if (ENEMY_SPAWN_POINTS[(currentLevel << 1) + 1] == 0) y = 10;
      if (randomUpTo(100) < 50) {
        direction = 1;
        x = FIELD_SIZE[0] - x;
      }
      enemies[freeSlot].spawn(x, y, (byte) 0, (byte) direction, (byte) 0);
      return;
    }
    if (kind == 1 && aliveCount < 2) {
      // Kind 1: at most 2 alive, at a random point with x from 20 to 100 and y from 10 to 50.
      enemies[freeSlot].spawn(randomUpTo(40) * 2 + 20, randomUpTo(40) + 10, (byte) 1, (byte) 2, (byte) 0);
      return;
    }
    // Kind 2 only when no enemy is alive: slots 0 to 3 are filled along a line spaced by four
    // times the kind's speeds, with 17, 21, 25 and 29 as the last spawn argument.
    if (kind == 2 && aliveCount == 0) {
      int y = 50 + randomUpTo(30);
      spawnCount = 4;
      for (int i = 0; i < spawnCount; i++) {
        enemies[i].spawn(-i * (ENEMY_SPEED_X[2] * 4), y + i * (ENEMY_SPEED_Y[2] * 4), (byte) 2, (byte) 2, (byte) (17 + i * 4));
      }
    }
  }

  /**
   * At most once per level (bonusArmed), on levels flagged in LEVEL_HAS_BONUS, after 10 seconds
   * and on a 20-in-100 roll each tick, launches a random item of type 8 to 21 from the top centre.
   * Nothing drops while an item of type above 7 is active or while the last bubble slot is busy.
   */
  private void maybeDropBonus()
  {
    if (randomUpTo(100) >= 20 || bonusArmed == 0 || LEVEL_HAS_BONUS[currentLevel] != 1 || LEVEL_TIMES[currentLevel] - timeRemaining / 10 <= 10)
    {
      return;
    }
    for (int i = 0; i < bubbleCount; i++) {
      if (bubbles[i].type > 7 && bubbles[i].active) return;
    }
    if (!bubbles[bubbleCount - 1].active) {
      spawnBubble((byte) (8 + randomUpTo(13)), FIELD_SIZE[0] >> 1, ICON_FRAMES[1] >> 1);
      bonusArmed = 0;
    }
  }

  /**
   * Keeps hiScores as five entries from high to low: the first entry below score takes it and the
   * lower ones shift down, dropping the last. Example: 500, 400, 300, 200, 100 with 350 becomes
   * 500, 400, 350, 300, 200; an equal score does not enter, and the record is saved only when the
   * table changes.
   */
  private static boolean insertHighScore()
  {
    boolean inserted = false;
    for (int i = 0; i < 5; i++) {
      if (MainClass.instance.hiScores[i] < score) {
        inserted = true;
        break;
      }
    }
    if (inserted) {
      for (int i = 0; i < 5; i++) {
        if (MainClass.instance.hiScores[i] < score) {
          for (int j = 0; j < 4 - i; j++) {
            MainClass.instance.hiScores[4 - j] = MainClass.instance.hiScores[3 - j];
          }
          MainClass.instance.hiScores[i] = score;
          break;
        }
      }
      MainClass.instance.saveRecord((byte) 0);
      return inserted;
    }
    return inserted;
  }

  /**
   * When the canvas is hidden outside the menus and loading screen, the pause menu opens; the next
   * two paints redraw whole screens, since most screens draw only changes.
   */
  protected final void hideNotify()
  {
    if (screenState != 1 && screenState != 2) {
      menuState = 255;
      menuSelection = 0;
    }
    repaintFrames = 2;
  }

  // 127 picks the animation that matches the current game state
  private static void setAnimState(byte state)
  {
    animState = state;
    if (state == 127) {
      if (gameState == 8) animState = 0;
      else if (gameState == 7) animState = 1;
      else if (gameState == 5) animState = 2;
      else if (gameState == 6) animState = 3;
      else if (gameState == 9) animState = 4;
      else if (gameState == 10) animState = 5;
      else if (gameState == 11) animState = 6;
    }
    // ANIM_INFO holds a length and a hold flag per animation; animFrame restarts at 0 even when
    // the state is unchanged.
    animLength = ANIM_INFO[animState * 2];
    animHold = ANIM_INFO[animState * 2 + 1];
    animFrame = 0;
    playerFrame = (short) ANIM_FRAMES[animState][animFrame];
  }

  /**
   * Draws the world background (one per four levels, palette from paletteCycle) into levelBuffer
   * before loading tiles, because placeBlock copies the background under each breakable block out
   * of this same image.
   */
  private void initLevelScreen()
  {
    int world = currentLevel / 4;
    System.gc();
    drawFramePalette(offscreen, backgroundSheet, world, paletteCycle[currentLevel % 4], 0, 0, 20, 0);
    // Drawing into offscreen is clipped to the playfield from here on.
    offscreen.setClip(0, 0, FIELD_SIZE[0], FIELD_SIZE[1]);
    System.gc();
    effectIndex = 0;
    for (int i = 0; i < effectCount; i++) {
      effects[i * 4] = 0;
      effects[i * 4 + 1] = 0;
      effects[i * 4 + 2] = 0;
      effects[i * 4 + 3] = 0;
    }
    loadLevelTiles();
  }

  /**
   * LEVEL_BALLS holds triples of x, y and ball type; positions are scaled by 4/6 and 5/7 into
   * pixels and shifted into 16.16, so x 60, y 70 becomes 40, 50. A ball type whose second value is
   * 1 also has its vertical speed multiplied by its fourth value.
   */
  private static void spawnBalls()
  {
    for (int i = 0; i < ballCount; i++) {
      balls[i].active = false;
    }
    for (int i = 0; i < LEVEL_BALLS[currentLevel].length / 3; i++) {
      balls[i].spawn(LEVEL_BALLS[currentLevel][i * 3] * 4 / 6 << 16, LEVEL_BALLS[currentLevel][i * 3 + 1] * 5 / 7 << 16,
          BALL_TYPES[LEVEL_BALLS[currentLevel][i * 3 + 2]][0], BALL_TYPES[LEVEL_BALLS[currentLevel][i * 3 + 2]][1],
          BALL_TYPES[LEVEL_BALLS[currentLevel][i * 3 + 2]][2]);
      if (BALL_TYPES[LEVEL_BALLS[currentLevel][i * 3 + 2]][1] == 1) {
        balls[i].velY *= BALL_TYPES[LEVEL_BALLS[currentLevel][i * 3 + 2]][3];
      }
    }
  }

  private void openHelp()
  {
    subScreen = 2;
    // tickCounter 0 makes drawHelp redraw on the next tick.
    tickCounter = 0;
    pageIndex = 0;
  }

  private static void resetEnemies()
  {
    for (int i = 0; i < enemyCount; i++) {
      enemies[i].alive = false;
    }
  }

  /**
   * Starts a new game: 3 lives, a fresh playfield buffer with its Graphics, and cleared keys and
   * pause state.
   */
  private void createBuffer()
  {
    lives = 3;
    System.gc();
    levelBuffer = Image.createImage(FIELD_SIZE[0], FIELD_SIZE[1]);
    offscreen = levelBuffer.getGraphics();
    pendingKey = 0;
    lastKey = 0;
    tickCounter = 0;
    menuState = 0;
  }

  private void showMainMenu()
  {
    // subScreen 0 is the score table drawn by drawHighScores.
    subScreen = 0;
    tickCounter = 0;
  }

  /**
   * Launches into the first free bubble slot; with all five busy the request is dropped.
   */
  public static void spawnBubble(byte type, int x, int y)
  {
    for (int i = 0; i < bubbleCount; i++) {
      if (!bubbles[i].active) {
        bubbles[i].launch(x, y, type);
        return;
      }
    }
  }

  private static void resetBubbles()
  {
    for (int i = 0; i < bubbleCount; i++) {
      bubbles[i].active = false;
    }
  }

  /**
   * Builds the scrolling menu strip for menuType; selection 127 keeps the current menuIndex, as
   * used when the sound item relabels itself.
   */
  private void openMenu(byte type, byte selection)
  {
    if (selection != 127) menuIndex = selection;
    menuType = type;
    subScreen = 1;
    menuText = "";
    itemWidths = new byte[MENU_ITEMS[menuType].length];
    for (int i = 0; i < MENU_ITEMS[menuType].length; i++) {
      String str = MENU_ITEMS[menuType][i];
      // The sound item's label includes its on/off text, so its width follows the setting.
      if (menuType == 1 && i == 0) {
        str = str + ON_OFF_LABELS[MainClass.instance.soundOn];
      }
      menuText = menuText + str;
      itemWidths[i] = (byte) measureText(str, 0);
    }
    menuText = menuText + menuText + menuText;
  }

  /**
   * Places the player at the centre of the level's start cell, one pixel low, at rest, with the
   * default weapon and the 16-tick transition timer armed.
   */
  private void initGameplay()
  {
    gameState = 8;
    moveDirection = 0;
    onGround = 0;
    // Example: start cell (3, 5) with 8-pixel cells gives x 28 and y 45; each shift converts the
    // whole sum to 16.16.
    playerX = PLAYER_STARTS[currentLevel * 2] * CELL_SIZE[0] + CELL_SIZE[0] / 2 << 16;
    playerY = PLAYER_STARTS[currentLevel * 2 + 1] * CELL_SIZE[1] + CELL_SIZE[1] / 2 + 1 << 16;
    pendingPlayerY = 0;
    setAnimState((byte) 127);
    weaponMode = 0;
    blinkTimer = 0;
    shield = 0;
    safeTimer = 0;
    deathStep = 0;
    transitionTimer = 16;
    transitionCountdown = 0;
  }

  /**
   * Resets one level's timers, pools, player and map; it serves both a new level and a restart
   * after a lost life.
   */
  private void startLevel()
  {
    forceRedraw = 1;
    // Ten ticks per shown second.
    timeRemaining = LEVEL_TIMES[currentLevel] * 10;
    // Level 0 gives 100, level 19 gives 100 + 1900 / 40 = 147.
    pointsMultiplier = 100 + 100 * currentLevel / 40;
    stopTimer = 0;
    dynamiteStage = 0;
    slowTimer = 0;
    spawnCooldown = 0;
    bonusTimer = 0;
    bonusArmed = 1;
    pendingKey = 0;
    upHeld = 0;
    downHeld = 0;
    rightHeld = 0;
    leftHeld = 0;
    spawnBalls();
    clearHarpoons();
    resetBubbles();
    initGameplay();
    initLevelScreen();
    resetEnemies();
    startMusic(musicBreak);
  }

  /**
   * Draws the map frame of the screen sheet shifted by (x, y), so the top-left of the target holds
   * the map around that point; this sheet's frame numbers start at 5.
   */
  private void drawScreenSheetOffset(int frame, int x, int y)
  {
    drawFrame(offscreen, screenSheet, frame - 5, -x, -y, 20, 0);
  }

  private static boolean fireHarpoon()
  {
    short activeCount = 0;
    for (int i = 0; i < harpoonCount; i++) {
      if (harpoons[i].active) activeCount++;
    }
    // Limits per weaponMode: 0 and 3 allow one harpoon at a time, 1 allows two, and 2 allows all 8
    // slots. Returns true only if a free slot was reset.
    if (weaponMode == 2 || (weaponMode == 3 && activeCount == 0) || (weaponMode == 0 && activeCount == 0) || (weaponMode == 1 && activeCount < 2))
    {
      for (int i = 0; i < harpoonCount; i++) {
        if (!harpoons[i].active) {
          harpoons[i].reset();
          return true;
        }
      }
      return false;
    }
    return false;
  }

  private static void clearHarpoons()
  {
    for (int i = 0; i < harpoonCount; i++) {
      harpoons[i].active = false;
    }
  }

  /**
   * Opens level select at the first level only when not already there, so repeated calls keep the
   * current choice.
   */
  private void enterLevelSelect()
  {
    if (subScreen != 5) {
      subScreen = 5;
      tickCounter = 0;
      currentLevel = 0;
    }
  }

  /**
   * Allocates every pool and buffer once with fixed sizes: 12760 bytes is 20 levels of 29 × 22 =
   * 638 tiles, and 66 effect records share 6 tile sheets of 11 patches. The screen size is read
   * here, then the intro screen is entered.
   */
  private void initialize() throws Exception
  {
    System.gc();
    lastFrameTime = System.currentTimeMillis();
    lastTickTime = lastFrameTime;
    random = new Random();
    levelData = new byte[12760];
    tileMap = new short[638];
    levelTiles = new byte[638];
    ballCount = 20;
    balls = new Enemy2[ballCount];
    for (int i = 0; i < ballCount; i++) {
      balls[i] = new Enemy2();
    }
    enemyCount = 4;
    enemies = new Enemy[enemyCount];
    for (int i = 0; i < enemyCount; i++) {
      enemies[i] = new Enemy();
    }
    harpoonCount = 8;
    harpoons = new Harpoon[harpoonCount];
    for (int i = 0; i < harpoonCount; i++) {
      harpoons[i] = new Harpoon();
    }
    bubbleCount = 5;
    bubbles = new Bubble[bubbleCount];
    for (int i = 0; i < bubbleCount; i++) {
      bubbles[i] = new Bubble();
    }
    effectCount = 66;
    effectColumns = 11;
    tileSheets = new Image[effectCount / effectColumns];
    for (int i = 0; i < effectCount / effectColumns; i++) {
      tileSheets[i] = Image.createImage(TILE_FRAME_SIZE[0] * effectColumns, TILE_FRAME_SIZE[1]);
    }
    blankTile = Image.createImage(TILE_FRAME_SIZE[0], TILE_FRAME_SIZE[1]);
    levelPreview = Image.createImage(HUD_FRAMES[12], HUD_FRAMES[13]);
    effects = new short[effectCount * 4];
    screenWidth = getWidth();
    screenHeight = getHeight();
    normalFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    changeScreen((byte) 7);
    pendingState = 0;
    cheatEnabled = 0;
  }

  protected final synchronized void keyPressed(int keyCode)
  {
    // The key-sequence matcher sees each key before any other handling.
    handleCheatKey(keyCode);

    // -6, -7 and FIRE act as selection keys. The exception is FIRE during play
    // with no menu, which falls through and fires.
    if (keyCode == -6 || keyCode == -7 || (keyCode == getKeyCode(FIRE) && (screenState != 4 || menuState != 0))) {
      if (screenState == 2) return;
      if ((screenState != 3 && screenState != 8 && screenState != 6 && screenState != 7) || menuState != 0) {
        // The soft key waits in lastKey for the next tick, and the immediate repaint lets
        // drawMenuBar show the pressed soft-key box.
        lastKey = (byte) keyCode;
        repaint();
        serviceRepaints();
        return;
      }
      // On the intro, map, game-over and final screens, a selection key with no menu open advances
      // the screen.
      pendingState = 127;
      return;
    }

    // Directions map to the number keys 2, 8, 4, 6 (up, down, left, right). Only the
    // latest direction is marked held.
    if (keyCode == getKeyCode(UP) || keyCode == KEY_NUM2) {
      pendingKey = KEY_NUM2; upHeld = 1; downHeld = 0; leftHeld = 0; rightHeld = 0;
    } else if (keyCode == getKeyCode(DOWN) || keyCode == KEY_NUM8) {
      pendingKey = KEY_NUM8; upHeld = 0; downHeld = 1; leftHeld = 0; rightHeld = 0;
    } else if (keyCode == getKeyCode(LEFT) || keyCode == KEY_NUM4) {
      pendingKey = KEY_NUM4; upHeld = 0; downHeld = 0; leftHeld = 1; rightHeld = 0;
    } else if (keyCode == getKeyCode(RIGHT) || keyCode == KEY_NUM6) {
      pendingKey = KEY_NUM6; upHeld = 0; downHeld = 0; leftHeld = 0; rightHeld = 1;
    } else if ((screenState == 4 && keyCode == KEY_NUM1) || keyCode == KEY_NUM3 || keyCode == KEY_NUM5 || keyCode == getKeyCode(FIRE)) {
      pendingKey = KEY_NUM5;
    }
    // On those same screens, with no menu open, any other key, directions included, also advances;
    // the map screen ignores keys for its first two ticks so it gets drawn first.
    if (menuState != 0 || screenState == 4 || screenState == 1 || screenState == 2 || (screenState == 3 && tickCounter < 2))
    {
      return;
    }

    pendingKey = 0;

    pendingState = 127;
  }

  /**
   * Only during play and not after a hit: releasing a direction clears its held flag and
   * pendingKey, which stops the movement; releasing any other key changes nothing, as the firing
   * animation resets pendingKey itself.
   */
  protected final synchronized void keyReleased(int keyCode)
  {
    if (screenState == 4 && gameState != 10) {
      if (keyCode == getKeyCode(UP) || keyCode == KEY_NUM2) {
        upHeld = 0;
      } else if (keyCode == getKeyCode(DOWN) || keyCode == KEY_NUM8) {
        downHeld = 0;
      } else if (keyCode == getKeyCode(LEFT) || keyCode == KEY_NUM4) {
        leftHeld = 0;
      } else if (keyCode == getKeyCode(RIGHT) || keyCode == KEY_NUM6) {
        rightHeld = 0;
      } else {
        return;
      }
      pendingKey = 0;
    }
  }

  // loads one group of sprite sheets per call, counting down from 5
  private void loadScreenAssets()
  {
    // Stage 4 loads nothing; stage 3 also reads the tile bytes of all 20 levels.
    if (loadStage == 5)
    {
      enemySheet = new Sprite(null, "/pang/Resources/enemigos.png", 41, 0, ENEMY_SHEET_DATA, ACTOR_SHEET_OPTIONS, (byte) 0, ENEMY_FRAMES);
    }
    else if (loadStage == 3)
    {
      ballSheet = new Sprite(null, "/pang/Resources/bolas.tpng", 802, 0, BALL_SHEET_DATA, ACTOR_SHEET_OPTIONS, (byte) 0, BALL_FRAMES);

      try
      {
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/pang/Resources/fases.bin"));
        // readFully needs all 12760 bytes; a short or missing resource is swallowed and the unread
        // bytes stay zero.
        stream.readFully(levelData);
        stream.close();
      }
      catch (Exception localException) {}

      digitSheet = new Sprite(null, "/pang/Resources/varios1.png", 22, 0, HUD_SHEET_DATA, BACKGROUND_SHEET_OPTIONS, (byte) 0, DIGIT_FRAMES);

      hudSheet = new Sprite(null, "/pang/Resources/varios2.png", 132, 0, HUD_SHEET_DATA, BACKGROUND_SHEET_OPTIONS, (byte) 0, HUD_FRAMES);
    }
    else if (loadStage == 2)
    {
      blockSheet = new Sprite(null, "/pang/Resources/bloques.tpng", 808, 0, BLOCK_SHEET_DATA, BACKGROUND_SHEET_OPTIONS, (byte) 0, TILE_FRAME_SIZE, true);

      borderSheet = new Sprite(null, "/pang/Resources/borde.tpng", 520, 0, BLOCK_SHEET_DATA, BACKGROUND_SHEET_OPTIONS, (byte) 0, TILE_FRAME_SIZE, true);

      iconSheet = new Sprite(null, "/pang/Resources/iconos.png", 29, 0, ICON_SHEET_DATA, ACTOR_SHEET_OPTIONS, (byte) 0, ICON_FRAMES, true);
    }
    else if (loadStage == 1)
    {
      playerSheet = new Sprite(null, "/pang/Resources/prota_t.png", 13, 0, PLAYER_SHEET_DATA, ACTOR_SHEET_OPTIONS, (byte) 0, PLAYER_FRAMES, true);

      shieldSheet = new Sprite(null, "/pang/Resources/escudo_t.png", 3, 0, PLAYER_SHEET_DATA, ACTOR_SHEET_OPTIONS, (byte) 0, SHIELD_FRAMES);

      shotSheet = new Sprite(null, "/pang/Resources/disparos.png", 12, 0, SHOT_SHEET_DATA, ACTOR_SHEET_OPTIONS, (byte) 0, SHOT_FRAMES);
    }
    loadStage--;
  }

  /**
   * Copies the level's 638 bytes (offset currentLevel * 638), empties tileMap and places each
   * non-zero cell; the map must be emptied first because placeBlock ORs a flag into neighbouring
   * cells.
   */
  private void loadLevelTiles()
  {
    for (int i = 0; i < 638; i++) {
      levelTiles[i] = levelData[currentLevel * 29 * 22 + i];
    }
    for (int i = 0; i < 22; i++) {
      for (int j = 0; j < 29; j++) {
        tileMap[i * 29 + j] = 0;
      }
    }
    for (int i = 0; i < 22; i++) {
      for (int j = 0; j < 29; j++) {
        byte value = levelTiles[i * 29 + j];
        if (value != 0) placeBlock(j, i, value);
      }
    }
  }

  private static void updateBalls()
  {
    for (int i = 0; i < ballCount; i++) {
      if (stopTimer == 0 && gameState != 10 && gameState != 12 && gameState != 11) {
        // Two move and collision steps per tick normally, one while slowTimer runs.
        // stopTimer stops movement, but the hit circle and tick still update.
        int steps = 1;
        if (slowTimer == 0) steps++;
        for (int k = 0; k < steps; k++) {
          balls[i].move();
          balls[i].collideTiles();
        }
        balls[i].bounce();
      }
      balls[i].updateHitCoeffs();
      balls[i].tick();
    }
  }

  /**
   * Enemies and bubbles (below) are frozen during states 10, 11 and 12.
   */
  private static void updateEnemies()
  {
    if (gameState == 10 || gameState == 12 || gameState == 11) return;
    for (int i = 0; i < enemyCount; i++) {
      enemies[i].update();
    }
  }

  private static void updateBubbles()
  {
    if (gameState == 10 || gameState == 12 || gameState == 11) return;
    for (int i = 0; i < bubbleCount; i++) {
      bubbles[i].update();
    }
  }

  /**
   * Moves the player for the current state. The time-up, hit and cleared states run their own
   * sequences and request the next screen through pendingState; the other states walk, climb or
   * fall and then re-check tiles.
   */
  private void updatePlayerState()
  {
    if (gameState == 12) {
      // Time-up: the 16-tick timer drops every second tick, so 32 ticks pass before a life is
      // lost; no lives left goes to game over (6), otherwise the level restarts (4).
      if (transitionTimer == 0) {
        lives--;
        if (lives == 0) {
          pendingState = 6;
          return;
        }
        pendingState = 4;
        return;
      }
      if (tickCounter % 2 == 0) {
        transitionTimer--;
      }
    } else if (gameState == 10) {
      // Hit: the player holds for 16 ticks while the border flashes, then the death animation and
      // tune start.
      if (transitionTimer != 0) {
        transitionTimer--;
        if (transitionTimer == 0) {
          setAnimState((byte) 127);
          playMusic(musicDeath);
        }
      } else {
        // Flight towards a wall: about 10.7 pixels sideways and 4.3 up per tick in 16.16 units.
        int speedX = 700000;
        int speedY = -280000;
        // After the wall: about 3.4 pixels sideways, and vertical speed -400000 + 40000 * step,
        // rising until step 10 and falling after; past step 40 a life is lost, and pendingState
        // takes effect at the start of the next tick.
        if (deathStep > 0) {
          speedX = 220000;
          speedY = -400000 + deathStep * 40000;
          deathStep++;
          if (deathStep > 40) {
            lives--;
            if (lives == 0) {
              pendingState = 6;
            } else {
              pendingState = 4;
            }
          }
        }
        if (moveDirection == 2) speedX = -speedX;
        playerX += speedX;
        playerY += speedY;
        // The first wall contact turns the flight around and starts the falling arc.
        if (deathStep == 0 && clampPlayerX()) {
          moveDirection = moveDirection == 2 ? (byte) 1 : (byte) 2;
          deathStep = 1;
        }
      }
    } else if (gameState == 11) {
      if (transitionCountdown != 0) {
        transitionCountdown--;
        // At countdown 1 the level advances; after level 20 the final screen follows without a
        // time bonus. Otherwise the bonus is seconds left times pointsMultiplier, e.g. 45 × 100 =
        // 4500, and levelReached is saved when exceeded.
        if (transitionCountdown == 1) {
          currentLevel++;
          if (currentLevel == 20) {
            pendingState = 8;
            return;
          }
          score += timeRemaining / 10 * pointsMultiplier;
          pendingState = 3;
          if (currentLevel > MainClass.instance.levelReached) {
            MainClass.instance.levelReached = currentLevel;
            MainClass.instance.saveRecord((byte) 0);
          }
        }
      }
    } else {
      // With nothing underfoot the player falls about 3 pixels per tick (200000 in 16.16).
      if (gameState == 8 && onGround == 2) {
        playerY += 200000;
      }
      if (gameState == 7) {
        // Walking moves about 2.5 pixels per tick, half that while falling.
        int step = 165000;
        if (onGround == 2) {
          step >>= 1;
          playerY += 200000;
        }
        if (moveDirection == 2) {
          playerX += step;
        } else if (moveDirection == 1) {
          playerX -= step;
        }
      } else if (gameState == 5) {
        // Climbing moves half a cell per tick: CELL_SIZE[1] << 15 is half a cell in 16.16.
        playerY -= CELL_SIZE[1] << 15;
      } else if (gameState == 6 && animState < 7) {
        playerY += CELL_SIZE[1] << 15;
      }
      // Clamped before the cell lookups too, so a step into the right wall stays inside the map.
      clampPlayerX();
      resolvePlayerMove();
      clampPlayerX();
    }
  }

  private static void updateHarpoons()
  {
    for (int i = 0; i < harpoonCount; i++) {
      harpoons[i].update();
    }
  }

  /**
   * Returns null when the resource is missing or the lookup throws.
   */
  public final InputStream openResource(String path)
  {
    InputStream stream;
    try {
      stream = getClass().getResourceAsStream(path);
    }
    catch (Exception localException) {
      stream = null;
    }
    return stream;
  }

  /**
   * Each paint draws the current screen and uses up one of the full-redraw frames requested by
   * hideNotify.
   */
  protected final void paint(Graphics graphics)
  {
    drawScreen(graphics);
    if (repaintFrames != 0) {
      repaintFrames--;
    }
  }

  /**
   * Redraws the whole game-over screen on each paint: the tune starts on tick 5, 30 balls are
   * scattered on a 4-pixel grid while no menu is open, then the titles, score and level reached
   * follow.
   */
  private void drawGameOver(Graphics graphics)
  {
    if (tickCounter == 5) {
      playMusic(musicGameOver);
    }
    graphics.setColor(0);
    graphics.fillRect(0, 0, screenWidth, screenHeight);

    if (menuState == 0) {
      for (int i = 0; i < 30; i++) {
        int x = randomUpTo(screenWidth >> 2) << 2;
        int y = randomUpTo(screenHeight >> 2) << 2;
        instance.drawFrame(currentGraphics, ballSheet, 0, x - BALL_FRAMES[0] + 6, y - BALL_FRAMES[1] + 11, 0, 0);
      }
    }

    textStyle = 3;
    drawText(TEXTS[17], screenWidth / 2, 20, 0, 1);
    drawText(TEXTS[22], screenWidth / 2, 40, 0, 1);
    drawText(Integer.toString(score), screenWidth / 2, 60, 0, 1);
    drawText(TEXTS[3] + Integer.toString(currentLevel + 1), screenWidth / 2, 80, 0, 1);

    drawBottomBar(graphics);
    if (menuState != 0) drawPauseMenu(graphics);
  }

  private static void drawBalls()
  {
    // While stopTimer is 1..20, balls show on 2 ticks out of 4.
    if (stopTimer == 0 || stopTimer > 20 || tickCounter % 4 < 2) {
      for (int i = 0; i < ballCount; i++) {
        balls[i].paint();
      }
    }
  }

  // copies the background under a breakable block and records the tile
  private void placeBlock(int column, int row, byte value)
  {
    // tile keeps the byte's kind and bits 5 to 7; breakable kinds (below 10) also get their
    // background patch index from bit 8 up. Example: patch index 11 sets tile |= 11 << 8 and is
    // stored in sheet 1, column 0.
    short tile = (short) (value & 0xFF);
    int x = column * CELL_SIZE[0];
    int y = row * CELL_SIZE[1];
    if ((value & 0x1F) < 10) {
      // On level 6, rows above 11 copy into blankTile and carry no patch index; updateEffects
      // repaints those cells from blankTile.
      if (currentLevel == 6 && row < 11) {
        blankTile.getGraphics().drawRegion(levelBuffer, x, y, TILE_FRAME_SIZE[0], TILE_FRAME_SIZE[1], 0, 0, 0, 20);
      }
      else
      {
        tileSheets[effectIndex / effectColumns].getGraphics().drawRegion(levelBuffer, x, y, TILE_FRAME_SIZE[0], TILE_FRAME_SIZE[1], 0, effectIndex % effectColumns * TILE_FRAME_SIZE[0], 0, 20);
        tile |= effectIndex << 8;
        effectIndex++;
      }
    }

    // Block frames are numbered from kind 1 and drawn with the level's palette into levelBuffer.
    drawFramePalette(offscreen, blockSheet, (value & 0x1F) - 1, paletteCycle[currentLevel % 4], x, y, 20, 0);

    tileMap[row * 29 + column] = tile;
    // Each placed tile except byte values 23 to 25 sets bit 15 on every cell within two rows and
    // two columns, limited to the map.
    if (value != 23 && value != 24 && value != 25) {
      for (int m = row - 2; m <= row + 2; m++) {
        if (m >= 0 && m < 22)
          for (int k = column - 2; k <= column + 2; k++) {
            if (k >= 0 && k < 29) {
              tileMap[m * 29 + k] |= 0x8000;
            }
          }
      }
    }
  }

  /**
   * Draws the border around the playfield clockwise from the top-left corner: top edge, right
   * edge, bottom edge leftwards, left edge upwards, each edge alternating two frames. During the
   * hit and time-up timers, every fourth timer value switches to palette 1, so the border flashes.
   */
  private void drawPlayfield(Graphics graphics)
  {
    int palette = 0;
    if ((gameState == 10 || gameState == 12) && transitionTimer != 0 && transitionTimer % 4 == 0) {
      palette = 1;
    }
    graphics.setClip(0, 0, screenWidth, FIELD_SIZE[1] + 11 + 8);
    drawFramePalette(currentGraphics, borderSheet, 4, palette, 2, 6, 20, 0);
    int x = 2 + TILE_FRAME_SIZE[0];
    for (int i = 0; i < 29; i++) {
      drawFramePalette(currentGraphics, borderSheet, 3 - i % 2, palette, x, 6, 20, 0);
      x += TILE_FRAME_SIZE[0];
    }
    drawFramePalette(currentGraphics, borderSheet, 5, palette, x, 6, 20, 0);
    int y = 6 + TILE_FRAME_SIZE[1];
    for (int i = 0; i < 22; i++) {
      drawFramePalette(currentGraphics, borderSheet, 1 - i % 2, palette, x, y, 20, 0);
      y += TILE_FRAME_SIZE[1];
    }
    drawFramePalette(currentGraphics, borderSheet, 6, palette, x, y, 20, 0);
    x -= TILE_FRAME_SIZE[0];
    for (int i = 0; i < 29; i++) {
      drawFramePalette(currentGraphics, borderSheet, 3 - i % 2, palette, x, y, 20, 0);
      x -= TILE_FRAME_SIZE[0];
    }
    drawFramePalette(currentGraphics, borderSheet, 7, palette, x, y, 20, 0);
    y -= TILE_FRAME_SIZE[1];
    for (int i = 0; i < 22; i++) {
      drawFramePalette(currentGraphics, borderSheet, i % 2, palette, x, y, 20, 0);
      y -= TILE_FRAME_SIZE[1];
    }
    graphics.setClip(0, 0, screenWidth, screenHeight);
  }

  private static void drawEnemies()
  {
    for (int i = 0; i < enemyCount; i++) {
      enemies[i].draw();
    }
  }

  private static void drawBallPops()
  {
    for (int i = 0; i < ballCount; i++) {
      balls[i].paintEffect();
    }
  }

  /**
   * Draws one play frame. The background, border and level banner are redrawn only on tick 1,
   * after forceRedraw or while repaintFrames lasts; otherwise levelBuffer, the changed HUD parts
   * and the sprites are drawn over the previous frame.
   */
  private void drawGame(Graphics graphics)
  {
    if (tickCounter == 1 || forceRedraw == 1 || repaintFrames != 0) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      drawPlayfield(graphics);
      drawLevelBanner();
      forceRedraw = 0;
    }
    if ((gameState == 10 || gameState == 12) && transitionTimer != 0) {
      drawPlayfield(graphics);
    }
    // Break effects are applied to levelBuffer before it is copied, so patches appear in the same
    // frame.
    updateEffects();
    // levelBuffer sits at (6, 11) on screen; drawPlayer adds the same 6 and 11 to playfield
    // positions.
    graphics.drawImage(levelBuffer, 6, 11, 0);
    drawHud();
    drawHarpoons(graphics);
    graphics.setClip(6, 11, FIELD_SIZE[0], FIELD_SIZE[1]);
    drawBubbles();
    drawPlayer();
    drawBalls();
    drawBallPops();
    drawEnemies();

    // The level's bonus value (2000 + 2000 * level / 40, e.g. 2500 on level 10) rises one pixel
    // per tick as bonusTimer counts down: at 8 it is at bonusY, at 1 seven pixels higher.
    if (bonusTimer != 0) {
      int textY = bonusY - (8 - bonusTimer);
      graphics.setFont(normalFont);
      graphics.setColor(0);
      graphics.drawString(Integer.toString(2000 + 2000 * currentLevel / 40), bonusX + 1, textY + 1, 17);
      graphics.setColor(-1);
      graphics.drawString(Integer.toString(2000 + 2000 * currentLevel / 40), bonusX, textY, 17);
    }

    graphics.setClip(6, 11, FIELD_SIZE[0] - 1, FIELD_SIZE[1]);

    if (menuState != 0) {
      drawPauseMenu(graphics);
    }
    else if (tickCounter < 20) {
      if (currentLevel + 1 == 20) {
        drawMessage(TEXTS[18], graphics, 263127034, (short) 80, (short) ((FIELD_SIZE[1] >> 1) - 16));
      }
      else {
        drawMessage(TEXTS[3] + Integer.toString(currentLevel + 1), graphics, 263127034, (short) 80, (short) ((FIELD_SIZE[1] >> 1) - 16));
      }
    }
    else
    {
      // The time-up and cleared texts take their letter spacing from MESSAGE_SPACING, stepping
      // from the last entry to the first, one per frame.
      if (gameState == 12) {
        drawText(TEXTS[15], screenWidth / 2, 50, MESSAGE_SPACING[messageIndex], 1);
        if (messageIndex != 0) messageIndex--;
      }
      else if (gameState == 11) {
        drawText(TEXTS[16], screenWidth / 2, 50, MESSAGE_SPACING[messageIndex], 1);
        if (messageIndex != 0) messageIndex--;
      }
    }
    graphics.setClip(0, 0, screenWidth, screenHeight);
  }

  private static void drawBubbles()
  {
    for (int i = 0; i < bubbleCount; i++) {
      bubbles[i].render();
    }
  }

  private void drawLevelBanner()
  {
    // Draws the bar below the playfield: two HUD frames and the level number.
    drawFrame(currentGraphics, hudSheet, 1, 76, FIELD_SIZE[1] + 11 + 4 + 8, 20, 0);
    drawFrame(currentGraphics, hudSheet, 0, 1, FIELD_SIZE[1] + 11 + 4 + 8, 20, 0);
    currentGraphics.setColor(251701484);
    currentGraphics.setFont(boldFont);
    currentGraphics.drawString(TEXTS[3] + Integer.toString(currentLevel + 1), 0, 159, 36);

    // 127 forces the HUD parts to be drawn again
    redrawIcon = 127;
    hundredsDigit = 127;
    tensDigit = 127;
    onesDigit = 127;
    lastLives = 127;
    lastScoreDrawn = -1;
  }

  /**
   * Animates the intro: 32-pixel noise tiles cycling four frames, a line on every second pixel
   * row, and the title and presents images nudged by random offsets and skipped on an occasional
   * tick so they flicker. jitter is 0 or 1: with a period of 6, ticks 0 to 2 of each period give 0
   * and 3 to 5 give 1.
   */
  private void drawBackground(Graphics graphics)
  {
    int phase = tickCounter % 4;
    int period = randomUpTo(15) + 1;
    int jitter = tickCounter % period * 2 / period;
    int row = 0;
    for (int y = 0; y < 160; y += 32) {
      int frame = phase + row % 2 * 2;
      if (frame >= 4) {
        frame = 0;
      }
      for (int x = 0; x < 128; x += 32) {
        drawFrame(currentGraphics, noiseSheet, frame, x, y, 0, 0);
        if (++frame >= 4) {
          frame = 0;
        }
      }
      row++;
    }
    graphics.setColor(153, 170, 0);
    for (int i = 0; i < screenHeight / 2; i++) {
      graphics.fillRect(0, i * 2, screenWidth, 1);
    }
    if (tickCounter % (30 + randomUpTo(5)) != 0) {
      drawFrame(currentGraphics, titleSheet, 0, randomUpTo(4) * jitter, 59 + randomUpTo(3) * jitter, 0, 0);
    }
    if (tickCounter % (20 + randomUpTo(6)) != 0) {
      drawFrame(currentGraphics, presentsSheet, 0, 41 + randomUpTo(2) * jitter, 100 + randomUpTo(1) * jitter, 0, 0);
    }
  }

  /**
   * The bar fills one fifth per finished loading step: with loadStage 2, three fifths are filled.
   */
  private void drawLoadingScreen(Graphics graphics)
  {
    if (tickCounter == 0) {
      drawFrameSheet((byte) 0);
      graphics.setColor(-11184811);
      graphics.fillRect(0, 144, screenWidth, screenHeight - 144);
      graphics.setColor(0);
      graphics.fillRect(0, 144, screenWidth, 1);
      textStyle = 3;
      drawText(TEXTS[2], 4, 144, 0, 4);
    }
    int barX = measureText(TEXTS[2], 0) + 4 + 2;
    int barWidth = 122 - barX;
    graphics.setColor(0);
    graphics.fillRect(barX, 148, barWidth + 2, 8);
    graphics.setColor(-65536);
    graphics.fillRect(barX + 1, 149, barWidth / 5 * (5 - loadStage), 6);
  }

  private void drawPlayer()
  {
    // shield is also the shield frame counter, cycling 1, 2, 3 every 2 ticks while the shield
    // lasts.
    if (shield > 0) {
      int x = (playerX >> 16) - SHIELD_ANCHOR[0] + 6;
      int y = (playerY >> 16) - SHIELD_ANCHOR[1] + 11;
      drawFrame(currentGraphics, shieldSheet, shield - 1, x, y, 0, 0);
      if (tickCounter % 2 == 0) shield++;
      if (shield == 4) shield = 1;
    }
    // blinkTimer makes the player visible 2 ticks out of 4; moveDirection 1 mirrors the frame.
    if (blinkTimer == 0 || tickCounter % 4 > 1) {
      int x = (playerX >> 16) - PLAYER_ANCHORS[playerFrame * 2] + 6;
      int y = (playerY >> 16) - PLAYER_ANCHORS[playerFrame * 2 + 1] + 11;
      int transform = 0;
      if (moveDirection == 1) transform = 2;
      drawFrame(currentGraphics, playerSheet, playerFrame, x, y, 0, transform);
    }
  }

  private void drawMenu(Graphics graphics)
  {
    if (subScreen == 1) {
      drawMenuBar(graphics);
      return;
    }
    if (subScreen == 0) {
      drawHighScores(graphics);
      return;
    }
    if (subScreen == 2) {
      drawHelp(graphics);
      return;
    }
    if (subScreen == 5) {
      drawLevelSelect(graphics);
    }
  }

  /**
   * Pages 0 and 1 are text under a title line; pages 2 to 9 show an item icon on a HUD frame with
   * text below. The ^ and _ glyphs show that earlier or later pages exist.
   */
  private void drawHelp(Graphics graphics)
  {
    if (tickCounter == 1 || repaintFrames != 0) {
      drawTopBar(graphics, (byte) 7, (byte) 8, (byte) 4);

      if (pageIndex < 2) {
        drawText(HELP_PAGES[pageIndex][0], screenWidth / 2, 30, 0, 1);
        for (int i = 2; i < HELP_PAGES[pageIndex].length; i++) {
          drawText(HELP_PAGES[pageIndex][i], 8, 38 + 18 * (i - 1), 0, 4);
        }
      }
      else if (pageIndex < 10) {
        drawFrame(currentGraphics, hudSheet, 1, screenWidth / 2 - HUD_FRAMES[4] / 2, 30, 20, 0);

        drawFrame(currentGraphics, iconSheet, HELP_ICONS[pageIndex - 2], screenWidth / 2 - ICON_FRAMES[0] / 2, 30 + (HUD_FRAMES[5] - ICON_FRAMES[0]) / 2, 0, 0);

        for (int i = 0; i < HELP_PAGES[pageIndex].length; i++) {
          drawText(HELP_PAGES[pageIndex][i], 8, 30 + (10 + (ICON_FRAMES[1] << 1)) + 18 * i, 0, 4);
        }
      }
    }

    if (pageIndex > 0) {
      drawText("^", screenWidth / 2, 144, 0, 1);
    }
    if (pageIndex < HELP_PAGES.length - 1) {
      drawText("_", screenWidth / 2, 149, 0, 1);
    }
  }

  /**
   * The score table is drawn once on tick 1 or while a full redraw is pending.
   */
  private void drawHighScores(Graphics graphics)
  {
    if (tickCounter == 1 || repaintFrames != 0) {
      drawTopBar(graphics, (byte) 6, (byte) 5, (byte) 4);
      for (int i = 0; i < 5; i++) {
        drawText(Integer.toString(i + 1) + ".  ", 25, 34 + i * 20, 0, 4);
        drawText(Integer.toString(MainClass.instance.hiScores[i]), 60, 34 + i * 20, 0, 4);
      }
    }
  }

  // scrolling menu line with the selected item centred
  private void drawMenuBar(Graphics graphics)
  {
    if (tickCounter == 1 || repaintFrames != 0) {
      drawFrameSheet((byte) 0);
    }
    if (tickCounter >= 1) {
      // The strip is redrawn only when no soft key is pending, so the press highlight drawn from
      // keyPressed stays visible.
      if (lastKey == 0) {
        // menuTextX starts at the centre minus the whole first copy, so the middle copy is used,
        // then moves left past the items before menuIndex and half the selected one. Example:
        // widths 30, 40, 20, menuIndex 1 and centre 64 give 64 - 90 - 30 - 20 plus half the width
        // of '>'.
        menuTextX = (short) (screenWidth / 2);
        for (int i = 0; i < MENU_ITEMS[menuType].length; i++) {
          menuTextX -= itemWidths[i];
        }
        for (int i = 0; i < menuIndex; i++) {
          menuTextX -= itemWidths[i];
        }
        menuTextX -= itemWidths[menuIndex] / 2 - measureText(">", 0) / 2;
        graphics.setColor(-11184811);
        graphics.fillRect(0, 144, screenWidth, screenHeight - 144);
        textStyle = 4;
        drawText(menuText, menuTextX, 144, 0, 4);
        textStyle = 3;
        // The selected item is drawn again in the bright style over its place in the strip, with a
        // '<' in front.
        String selected = "<" + MENU_ITEMS[menuType][menuIndex];
        if (menuType == 1 && menuIndex == 0) {
          selected = selected + ON_OFF_LABELS[MainClass.instance.soundOn];
        }
        drawText(selected, screenWidth / 2 - itemWidths[menuIndex] / 2 - measureText(">", 0) / 2 - 1, 144, 0, 4);
      }
      graphics.setColor(0);
      graphics.fillRect(0, 144, screenWidth, 1);
      graphics.fillRect(0, 144, 20, screenHeight - 144);
      if (lastKey == -6 || lastKey == getKeyCode(FIRE)) {
        graphics.setColor(-33024);
        graphics.fillRect(1, 145, 18, screenHeight - 144 - 2);
      }
      graphics.setColor(0);
      graphics.fillRect(screenWidth - 20, 144, 20, screenHeight - 144);
      if (lastKey == -7 || lastKey == getKeyCode(FIRE)) {
        graphics.setColor(-33024);
        graphics.fillRect(screenWidth - 19, 145, 18, screenHeight - 144 - 2);
      }
      drawText(TEXTS[9], 3, 144, 0, 4);
      drawText(TEXTS[9], screenWidth - 17, 144, 0, 4);
    }
  }

  /**
   * Levels beyond levelReached show TEXTS[21] in the bar and their number in the dim style (4);
   * reached levels show the two soft-key labels instead.
   */
  private void drawLevelSelect(Graphics graphics)
  {
    if (tickCounter == 1 || repaintFrames != 0) {
      drawTopBar(graphics, (byte) 20, (byte) 9, (byte) 4);
      drawText(TEXTS[19], screenWidth / 2, 57, 0, 1);
      drawText("<", 35, 96, 0, 1);
      drawText(">", 93, 96, 0, 1);
    }
    if (tickCounter >= 1) {
      graphics.setColor(-33024);
      graphics.fillRect(46, 94, 36, 18);
      graphics.setColor(-11184811);
      graphics.fillRect(47, 95, 34, 16);
      graphics.setColor(-11184811);
      graphics.fillRect(0, 144, screenWidth, screenHeight - 144);
      graphics.setColor(0);
      graphics.fillRect(0, 144, screenWidth, 1);
      textStyle = 3;
      if (currentLevel > MainClass.instance.levelReached) {
        drawText(TEXTS[21], screenWidth / 2, 144, 0, 1);
        textStyle = 4;
      } else {
        drawText(TEXTS[9], 2, 144, 0, 4);
        drawText(TEXTS[4], screenWidth - 2, 144, 0, 8);
      }
      drawText(Integer.toString(currentLevel + 1), screenWidth / 2, 96, 0, 1);
    }
  }

  /**
   * Two 16-pixel rows centred on the playfield; menuSelection 0 highlights the upper row and 1 the
   * lower.
   */
  private void drawPauseMenu(Graphics graphics)
  {
    if (menuState == 0) return;
    graphics.setColor(0);
    graphics.fillRect(27, (FIELD_SIZE[1] >> 1) - 16 - 1, 74, 34);

    graphics.setColor(-11184811);
    graphics.fillRect(28, (FIELD_SIZE[1] >> 1) - 16, 72, 32);

    graphics.setColor(-33024);
    graphics.fillRect(28, (FIELD_SIZE[1] >> 1) - 16 + menuSelection * 16, 72, 16);

    graphics.setFont(boldFont);
    graphics.setColor(-1);
    graphics.drawString(TEXTS[0], screenWidth / 2, (FIELD_SIZE[1] >> 1) - 16 + 3 + 10 + 2, 33);

    graphics.drawString(TEXTS[1], screenWidth / 2, (FIELD_SIZE[1] >> 1) - 16 + 3 + 10 + 16 + 2, 33);
  }

  private void drawFrameSheet(byte frame)
  {
    drawFrame(currentGraphics, frameSheet, frame, 0, 0, 20, 0);
  }

  private void drawBottomBar(Graphics graphics)
  {
    graphics.setColor(-11184811);
    graphics.fillRect(0, 144, screenWidth, screenHeight - 144);
    graphics.setColor(0);
    graphics.fillRect(0, 144, screenWidth, 1);
    drawText(TEXTS[10], screenWidth / 2, 144, 0, 1);
  }

  /**
   * Paints whichever screen screenState names; currentGraphics is set first because the drawing
   * helpers draw through it.
   */
  private synchronized void drawScreen(Graphics graphics)
  {
    currentGraphics = graphics;
    if (screenState == 7) {
      drawBackground(graphics);
      return;
    }
    if (screenState == 2) {
      drawLoadingScreen(graphics);
      return;
    }
    if (screenState == 1) {
      drawMenu(graphics);
      return;
    }
    if (screenState == 8) {
      if (cheatEnabled != 0) {
        score = 0;
      }
      drawScreenSheet((byte) 6);
      drawBottomBar(graphics);
      if (menuState != 0) {
        drawPauseMenu(graphics);
      }
      return;
    }
    if (screenState == 6) {
      if (cheatEnabled != 0) {
        score = 0;
      }
      drawGameOver(graphics);
      return;
    }
    if (screenState == 3) {
      // Level map: on tick 0 the map is drawn, the patch around this world's marker is captured
      // into levelPreview through levelBuffer, and passed worlds are marked; from tick 2 the
      // marker alternates between the preview and HUD frame 2 every 4 ticks.
      int worldX = WORLD_MAP_POSITIONS[currentLevel / 4 * 2] + 2;
      int worldY = WORLD_MAP_POSITIONS[currentLevel / 4 * 2 + 1] + 10;
      if (tickCounter < 1) {
        drawScreenSheetOffset(5, worldX, worldY);
        levelPreview.getGraphics().drawRegion(levelBuffer, 0, 0, HUD_FRAMES[12], HUD_FRAMES[13], 0, 0, 0, 20);
        drawScreenSheet((byte) 5);
        for (int i = 0; i < 5; i++) {
          drawFrame(currentGraphics, hudSheet, 2, WORLD_MAP_POSITIONS[i * 2] + 2, WORLD_MAP_POSITIONS[i * 2 + 1] + 10, 20, 0);
          if (i < currentLevel / 4) {
            drawFrame(currentGraphics, hudSheet, 3, WORLD_MAP_POSITIONS[i * 2] - 1 + 2, WORLD_MAP_POSITIONS[i * 2 + 1] - 1 + 10, 20, 0);
          }
        }
      }
      if (tickCounter < 1) {
        graphics.setColor(251701484);
        graphics.setFont(boldFont);
        // The bonus line shows seconds left, multiplier and product, e.g. 45x100 : 4500; with the
        // key-sequence flag on, the score is zeroed and another text is shown.
        if (cheatEnabled != 0) {
          score = 0;
          graphics.drawString(TEXTS[48], screenWidth / 2, 131, 33);
        } else if (score != 0) {
          graphics.drawString(TEXTS[23] + Integer.toString(timeRemaining / 10) + "x" + Integer.toString(pointsMultiplier)
              + " : " + Integer.toString(timeRemaining / 10 * pointsMultiplier), screenWidth / 2, 123, 33);
          graphics.drawString(TEXTS[13] + Integer.toString(score), screenWidth / 2, 140, 33);
        } else {
          graphics.drawString(TEXTS[24], screenWidth / 2, 131, 33);
        }
      }
      if (tickCounter >= 2) {
        if (tickCounter % 8 > 3) {
          currentGraphics.drawImage(levelPreview, worldX, worldY, 20);
        } else {
          drawFrame(currentGraphics, hudSheet, 2, worldX, worldY, 20, 0);
        }
        drawBottomBar(graphics);
      }
      if (menuState != 0) {
        drawPauseMenu(graphics);
      }
      return;
    }
    if (screenState == 4) {
      drawGame(graphics);
    }
  }

  // redraws only the HUD parts that changed
  private void drawHud()
  {
    int hudY = FIELD_SIZE[1] + 11 + 4 + 8 + 1;
    // Seconds left split into digits: 127 seconds gives 1, 2 and 7.
    int seconds = timeRemaining / 10;
    byte ones = (byte) (seconds % 10);
    byte tens = (byte) (seconds % 100 / 10);
    byte hundreds = (byte) (seconds / 100);
    if (hundreds != hundredsDigit) {
      hundredsDigit = hundreds;
      drawFrame(currentGraphics, digitSheet, hundredsDigit, 44, hudY, 20, 0);
    }
    int x = 44 + DIGIT_FRAMES[0];
    if (tens != tensDigit) {
      tensDigit = tens;
      drawFrame(currentGraphics, digitSheet, tensDigit, x, hudY, 20, 0);
    }
    x += DIGIT_FRAMES[0];
    if (ones != onesDigit) {
      onesDigit = ones;
      drawFrame(currentGraphics, digitSheet, onesDigit, x, hudY, 20, 0);
    }
    if (score != lastScoreDrawn) {
      // The score is drawn from the ones place leftwards for seven places, leading zeros included,
      // so 1234 shows as 0001234 and larger scores show only their last seven digits.
      int digitX = 128 - DIGIT_FRAMES[20];
      int digitY = 160 - DIGIT_FRAMES[21] - 3;
      int divisor = 1;
      for (int i = 0; i < 7; i++) {
        int digit = score / divisor % 10;
        drawFrame(currentGraphics, digitSheet, digit + 10, digitX, digitY, 20, 0);
        digitX -= DIGIT_FRAMES[digit << 1];
        divisor *= 10;
      }
      lastScoreDrawn = score;
    }
    if (redrawIcon != 127) {
      drawFrame(currentGraphics, iconSheet, weaponMode - 1, 78, FIELD_SIZE[1] + 11 + 4 + 8 + 1, 0, 0);
      redrawIcon = 127;
    }
    // Icons show lives - 1, the spare lives; the area is repainted only when the count changes and
    // not during states 10 and 12.
    if (lives != lastLives && gameState != 10 && gameState != 12) {
      currentGraphics.setColor(0);
      currentGraphics.fillRect(128 - 3 * ICON_FRAMES[0], FIELD_SIZE[1] + 11 + 4 + 8 + 1, ICON_FRAMES[0] * 3, ICON_FRAMES[1]);
      lastLives = lives;
      for (int i = 0; i < lives - 1; i++) {
        drawFrame(currentGraphics, iconSheet, 10, 128 - 3 * ICON_FRAMES[0] + ICON_FRAMES[0] * i, FIELD_SIZE[1] + 11 + 4 + 8 + 1, 0, 0);
      }
    }

    // After a hit, the spare-life icons step through frames 10 to 13, one every 4 ticks, then
    // stop.
    if (gameState == 10 && transitionTimer == 0) {
      if (pulseFrame > 3) return;
      currentGraphics.setColor(0);
      currentGraphics.fillRect(128 - 3 * ICON_FRAMES[0], FIELD_SIZE[1] + 11 + 4 + 8 + 1, ICON_FRAMES[0] * 3, ICON_FRAMES[1]);
      for (int i = 0; i < lives - 1; i++) {
        drawFrame(currentGraphics, iconSheet, 10 + pulseFrame, 128 - 3 * ICON_FRAMES[0] + ICON_FRAMES[0] * i, FIELD_SIZE[1] + 11 + 4 + 8 + 1, 0, 0);
      }
      if (tickCounter % 4 != 0) return;
      pulseFrame = (byte) (pulseFrame + 1);
    } else if (gameState == 11) {
      currentGraphics.setColor(0);
      currentGraphics.fillRect(128 - 3 * ICON_FRAMES[0], FIELD_SIZE[1] + 11 + 4 + 8 + 1, ICON_FRAMES[0] * 3, ICON_FRAMES[1]);
      int frameOffset = 0;
      int transform = 0;
      if (pulseFrame == 1) frameOffset = 4;
      if (pulseFrame == 3) {
        frameOffset = 4;
        transform = 2;
      }
      for (int i = 0; i < lives - 1; i++) {
        drawFrame(currentGraphics, iconSheet, 10 + frameOffset, 128 - 3 * ICON_FRAMES[0] + ICON_FRAMES[0] * i, FIELD_SIZE[1] + 11 + 4 + 8 + 1, 0, transform);
      }
      // The post-increment runs only on ticks divisible by 3, and a value of 4 wraps back to 0.
      if (tickCounter % 3 != 0 || pulseFrame++ != 4) return;
      pulseFrame = 0;
    }
  }

  private void drawScreenSheet(byte frame)
  {
    drawFrame(currentGraphics, screenSheet, frame - 5, 0, 0, 20, 0);
  }

  private static void drawHarpoons(Graphics graphics)
  {
    for (int i = 0; i < harpoonCount; i++) {
      harpoons[i].render(graphics);
    }
  }

  public static void playMusic(String name)
  {
    // Plays only when MainClass.instance.soundOn is 1 and no pause menu is open.
    if (MainClass.instance.soundOn == 1 && menuState == 0) {
      playSound(name);
    }
  }

  /**
   * -7 returns to the main menu; up and down change page within range. Any change zeroes
   * tickCounter so drawHelp redraws on the next tick.
   */
  private void handleHelpInput()
  {
    if (lastKey == -7) {
      openMenu((byte) 0, MENU_DEFAULTS[0]);
      lastKey = 0;
    } else {
      if (pendingKey == KEY_NUM2 && pageIndex != 0) {
        pageIndex = (byte) (pageIndex - 1);
      } else if (pendingKey == KEY_NUM8 && pageIndex < HELP_PAGES.length - 1) {
        pageIndex = (byte) (pageIndex + 1);
      } else {
        return;
      }
      pendingKey = 0;
    }
    tickCounter = 0;
  }

  /**
   * Hits are tested against last tick's positions before the balls move, and input is read last,
   * so a state it sets first affects movement on the next tick.
   */
  private void updateFrame()
  {
    if (screenState == 4) {
      checkLevelCleared();
      if (stopTimer != 0) stopTimer--;
      if (slowTimer != 0) slowTimer--;
      if (safeTimer != 0) safeTimer--;
      if (spawnCooldown != 0) spawnCooldown--;
      if (blinkTimer != 0) blinkTimer--;
      if (bonusTimer != 0) bonusTimer--;
      updateTimeLeft();
      checkBallHits();
      tickDynamite();
      updateBalls();
      updateHarpoons();
      updateBubbles();
      updateEnemies();
      advanceAnimation();
      trySpawnEnemy();
      maybeDropBonus();
      updatePlayerState();
      handleGameInput();
    }
  }

  /**
   * -7 or fire returns to the main menu; -6 restores DEFAULT_HI_SCORES and saves them.
   */
  private void handleHighScoreInput()
  {
    if (lastKey == -7 || lastKey == getKeyCode(FIRE)) {
      openMenu((byte) 0, MENU_DEFAULTS[0]);
    } else if (lastKey == -6) {
      for (int i = 0; i < 5; i++) {
        MainClass.instance.hiScores[i] = DEFAULT_HI_SCORES[i];
      }
      MainClass.instance.saveRecord((byte) 0);
    }

    tickCounter = 0;
  }

  /**
   * Turns pendingKey into a player state; nothing changes while hit, cleared, out of time or in a
   * step animation. A direction matching the current walk is ignored, so holding it does not
   * restart the animation each tick.
   */
  private void handleGameInput()
  {
    if (gameState == 10 || gameState == 12 || gameState == 11 || animState >= 7) {
      return;
    }
    if (pendingKey == KEY_NUM4 && (moveDirection != 1 || gameState != 7))
    {
      moveDirection = 1;
      gameState = 7;
      setAnimState((byte) 127);
    } else if (pendingKey == KEY_NUM6 && (moveDirection != 2 || gameState != 7))
    {
      moveDirection = 2;
      gameState = 7;
      setAnimState((byte) 127);
    } else if (pendingKey == KEY_NUM2 && gameState != 5 && onGround == 1) {
      gameState = 5;
      setAnimState((byte) 127);
      nudgePlayer(tileHere);
    } else if (pendingKey == KEY_NUM8 && gameState != 6 && tileBelow >= 23)
    {
      if (onGround == 1) {
        gameState = 6;
        setAnimState((byte) 127);
        nudgePlayer(tileHere);
      }
      else {
        gameState = 6;
        playerY += CELL_SIZE[1] << 16;
        pendingPlayerY = playerY + (CELL_SIZE[1] << 16);
        setAnimState((byte) 8);
        nudgePlayer(tileBelow);
      }
    }
    else if (pendingKey == KEY_NUM5 && gameState != 9) {
      int fired = 0;
      // A shot needs blinkTimer 0 and a harpoon allowed by weaponMode; failing that, pendingKey
      // falls back to the held direction so movement continues.
      if (blinkTimer == 0 && fireHarpoon()) {
        gameState = 9;
        setAnimState((byte) 127);
        fired = 1;
      }
      if (fired == 0) {
        pendingKey = 0;
        if (upHeld != 0) { pendingKey = KEY_NUM2; return; }
        if (downHeld != 0) { pendingKey = KEY_NUM8; return; }
        if (leftHeld != 0) { pendingKey = KEY_NUM4; return; }
        if (rightHeld != 0) { pendingKey = KEY_NUM6; return; }
      }
    } else if (pendingKey == 0 && gameState != 8) {
      gameState = 8;
      setAnimState((byte) 127);
    }
  }

  /**
   * Main menu (type 0): item 0 shows the score table, 1 help, 2 starts play (through level select
   * once a later level has been reached), 3 the options menu, 4 quits. Options (type 1): item 0
   * toggles sound, any other item saves and returns.
   */
  private void activateMenuItem()
  {
    if (menuType == 0) {
      if (menuIndex == 0) {
        showMainMenu();
      } else if (menuIndex == 1) {
        openHelp();
      } else if (menuIndex == 2) {
        // Level select appears only once a level past the first is reached.
        if (MainClass.instance.levelReached != 0) {
          enterLevelSelect();
        } else {
          pendingState = 127;
          currentLevel = 0;
        }
        score = 0;
      } else if (menuIndex == 3) {
        openMenu((byte) 1, MENU_DEFAULTS[1]);
      } else if (menuIndex == 4) {
        MainClass.quit();
      }
    } else if (menuType == 1) {
      if (menuIndex == 0) {
        // Flips between 0 and 1: ~1 & 1 = 0 and ~0 & 1 = 1.
        MainClass.instance.soundOn = (byte) (~MainClass.instance.soundOn & 1);
        openMenu((byte) 1, (byte) 127);
      } else {
        openMenu((byte) 0, MENU_DEFAULTS[0]);
        MainClass.instance.saveRecord((byte) 0);
      }
    }
  }

  /**
   * On the scrolling menu a pending soft key activates the selected item, and left/up or
   * right/down step menuIndex with wrap-around; reaching the default item again rebuilds the menu.
   */
  private void handleMenuInput()
  {
    if (subScreen == 1) {
      if (lastKey != 0) {
        activateMenuItem();
        lastKey = 0;
        return;
      }
      if (pendingKey == KEY_NUM4 || pendingKey == KEY_NUM2) {
        menuIndex--;
        if (menuIndex < 0) {
          menuIndex = (byte) (MENU_ITEMS[menuType].length - 1);
        }
        menuTextX += itemWidths[menuIndex];
        if (MENU_DEFAULTS[menuType] == menuIndex) {
          openMenu(menuType, MENU_DEFAULTS[menuType]);
        }
        pendingKey = 0;
        return;
      }
      if (pendingKey == KEY_NUM6 || pendingKey == KEY_NUM8) {
        menuTextX -= itemWidths[menuIndex];
        menuIndex++;
        if (menuIndex > MENU_ITEMS[menuType].length - 1) {
          menuIndex = 0;
        }
        if (MENU_DEFAULTS[menuType] == menuIndex) {
          openMenu(menuType, MENU_DEFAULTS[menuType]);
        }
        pendingKey = 0;
      }
    } else {
      if (subScreen == 0 && lastKey != 0) {
        handleHighScoreInput();
        lastKey = 0;
        return;
      }
      if (subScreen == 2) {
        handleHelpInput();
        return;
      }
      if (subScreen == 5) {
        handleLevelSelectInput();
      }
    }
  }

  /**
   * A soft or selection key opens the pause menu or closes it: row 1 returns to the main menu
   * (pendingState 1), row 0 resumes, and resuming on the map screen zeroes tickCounter so the map
   * is drawn again.
   */
  private void handlePausedInput()
  {
    if (lastKey != 0) {
      if (menuState == 0) {
        menuState = 255;
        menuSelection = 0;
      } else {
        if (menuSelection != 0) {
          pendingState = 1;
        } else if (screenState == 3) {
          tickCounter = 0;
        }
        menuState = 0;
      }
      lastKey = 0;
      return;
    }
    if (pendingKey == KEY_NUM2 && menuState != 0 && menuSelection != 0) {
      menuSelection = 0;
    } else if (pendingKey == KEY_NUM8 && menuState != 0 && menuSelection != 1) {
      menuSelection = 1;
    } else {
      return;
    }
    pendingKey = 0;
  }

  /**
   * One logic step per run(): a pending screen change uses the whole tick; otherwise tickCounter
   * advances (only with no pause menu) and the current screen's input or game logic runs.
   */
  private synchronized void tick()
  {
    if (pendingState != 0) {
      changeScreen(pendingState);
      pendingState = 0;
      return;
    }
    if (menuState == 0) {
      tickCounter++;
      // On int overflow the counter jumps to 5000, so the tick 0 and tick 1 cases do not run
      // again.
      if (tickCounter == 0) {
        tickCounter = 5000;
      }
    }
    if (screenState == 7) {
      if (tickCounter == 4) {
        playMusic(musicIntro);
      }
      // The intro ends by itself after 90 ticks.
      if (tickCounter > 90) {
        pendingState = 127;
      }
    } else if (screenState == 2) {
      if (tickCounter == 1) {
        playMusic(musicMenu);
      }
      if (loadStage != 0) {
        loadScreenAssets();
        return;
      }
      pendingState = 127;
    } else if (screenState == 3 || screenState == 8 || screenState == 6) {
      handlePausedInput();
    } else if (screenState == 1) {
      handleMenuInput();
    } else if (screenState == 4) {
      handlePausedInput();
      // Game logic waits until tick 21, while the level banner shows.
      if (tickCounter > 20 && menuState == 0) {
        updateFrame();
      }
    }
  }

  /**
   * -7 returns to the menu and -6 or fire starts the chosen level, each only for a reached level.
   * Browsing wraps between indices 0 and 19.
   */
  private void handleLevelSelectInput()
  {
    if (lastKey == -7) {
      if (currentLevel <= MainClass.instance.levelReached) {
        openMenu((byte) 0, MENU_DEFAULTS[0]);
        lastKey = 0;
        tickCounter = 0;
      }
    }
    else if ((lastKey == -6 || lastKey == getKeyCode(FIRE)) && currentLevel <= MainClass.instance.levelReached) {
      pendingState = 127;
      score = 0;
      lastKey = 0;
      tickCounter = 0;
    }
    // A soft key pressed on a locked level is dropped, so browsing on does not act on it later.
    lastKey = 0;

    if (pendingKey == KEY_NUM6 || pendingKey == KEY_NUM8) {
      currentLevel++;
      if (currentLevel >= 20) currentLevel = 0;
    } else if (pendingKey == KEY_NUM4 || pendingKey == KEY_NUM2) {
      currentLevel--;
      if (currentLevel < 0) currentLevel = 19;
    } else {
      return;
    }
    pendingKey = 0;
  }

  /**
   * Takes one tick off the level time; at 0 the time-up sequence starts and harpoons are cleared.
   */
  private static void updateTimeLeft()
  {
    if (gameState == 10 || gameState == 12 || gameState == 11) {
      return;
    }
    timeRemaining--;
    if (timeRemaining == 0) {
      gameState = 12;
      messageIndex = (byte) (MESSAGE_SPACING.length - 1);
      clearHarpoons();
    }
  }

  // key sequences typed on the main menu
  private void handleCheatKey(int keyCode)
  {
    if (screenState == 1 && subScreen == 1 && menuType == 0) {
      // cheatStep 31 is idle, and the first key of either sequence in CHEAT_CODES selects it. Each
      // further key must match the next code; a wrong key resets to idle without being tried as a
      // new start.
      if (cheatStep == 31) {
        if (keyCode == CHEAT_CODES[0][0]) {
          cheatChoice = 0;
          cheatStep = 1;
        } else if (keyCode == CHEAT_CODES[1][0]) {
          cheatChoice = 1;
          cheatStep = 1;
        }
      } else {
        if (keyCode == CHEAT_CODES[cheatChoice][cheatStep]) {
          cheatStep++;
          if (cheatStep != CHEAT_CODES[cheatChoice].length) return;
          if (cheatChoice == 0) {
            // XOR with all ones toggles between 0 and -1.
            cheatEnabled ^= 0xffffffff;
          } else if (cheatChoice == 1) {
            // levelReached 20 makes every level selectable in level select.
            MainClass.instance.levelReached = 20;
          }
          playMusic(musicBreak);
        }
        cheatStep = 31;
      }
    }
  }

  public final void loadPngData(InputStream stream)
  {
    readChunks(stream, true);
  }

  /**
   * Call this before loadPngData on the same stream.
   */
  public final short readPngHeader(InputStream stream)
  {
    return readPngChunks(stream);
  }

  // stored chunks have a little-endian length; rebuilt here in PNG order.
  // chunk types starting with 'n' carry no CRC
  private byte[] readPngChunk(InputStream stream, boolean readData)
  {
    try {
      // The stored length is little-endian and is written back big-endian into pngScratch: stored
      // 13, 0, 0, 0 becomes 0, 0, 0, 13; the type bytes are copied unchanged.
      stream.read(pngHeaderBuf);
      int length = (pngHeaderBuf[0] & 0xff) + ((pngHeaderBuf[1] & 0xff) << 8) + ((pngHeaderBuf[2] & 0xff) << 16) + ((pngHeaderBuf[3] & 0xff) << 24);
      pngScratch[0] = pngHeaderBuf[3];
      pngScratch[1] = pngHeaderBuf[2];
      pngScratch[2] = pngHeaderBuf[1];
      pngScratch[3] = pngHeaderBuf[0];
      pngScratch[4] = pngHeaderBuf[4];
      pngScratch[5] = pngHeaderBuf[5];
      pngScratch[6] = pngHeaderBuf[6];
      pngScratch[7] = pngHeaderBuf[7];
      // 110 is ASCII 'n'; such chunks are followed by their data only, others by data plus a
      // 4-byte CRC. With readData false the bytes are skipped instead of read.
      if (pngHeaderBuf[4] == 110) {
        if (!readData) {
          stream.skip(length);
        } else if (length != 0) {
          stream.read(pngScratch, 8, length);
        }
      } else if (!readData) {
        stream.skip(length + 4);
      } else {
        stream.read(pngScratch, 8, length + 4);
      }
    } catch (Exception localException) {}
    // Each call returns the same shared buffer, valid only until the next call.
    return pngScratch;
  }

  /**
   * Returns 0 to max for max from 0 to 100: a value in 0..99 is divided by 101 / (max + 1) and
   * capped. Example: max 3 divides by 25 giving 0 to 3; max 15 divides by 6 giving 0 to 16, capped
   * at 15; max 100 divides by 1 giving 0 to 99.
   */
  public static int randomUpTo(int max)
  {
    int value = random.nextInt();
    if (value < 0) {
      value = -value;
    }
    int result = value % 100 / (101 / (max + 1));
    if (result > max) {
      result = max;
    }
    return result;
  }

  /**
   * One frame: two short yields, a sleep so ticks start at least 80 ms apart, tick(), a repaint
   * served at once, then callSerially to queue the next run on the display's event thread. Nothing
   * is queued once MainClass.instance is null.
   */
  public final void run()
  {
    try
    {
      Thread.yield();
      Thread.sleep(1L);
    }
    catch (Exception localException1) {}

    try
    {
      Thread.yield();
      Thread.sleep(1L);
    }
    catch (InterruptedException localInterruptedException1) {}

    lastTickTime = System.currentTimeMillis();

    if (lastTickTime < lastFrameTime + 80L) {
      try {
        Thread.sleep(lastFrameTime + 80L - lastTickTime);
      }
      catch (InterruptedException localInterruptedException2) {}
    }
    lastFrameTime = System.currentTimeMillis();

    // tick(), drawScreen and the key handlers are synchronized on this canvas, so key events never
    // interleave with a half-done update.
    tick();

    repaint();
    serviceRepaints();
    if (MainClass.instance != null)
      Display.getDisplay(MainClass.instance).callSerially(this);
  }

  /**
   * Fills a centred box of the given width, 18 pixels high from y, and centres the text in it.
   */
  private void drawMessage(String text, Graphics graphics, int color, short width, short y)
  {
    int[] xs = { screenWidth / 2 - width / 2, screenWidth / 2 + width / 2, screenWidth / 2 + width / 2, screenWidth / 2 - width / 2 };

    int[] ys = { y, y, y + 18, y + 18 };

    currentGraphics.setColor(-1269476011);
    currentGraphics.fillRect(xs[0], ys[0], xs[1] - xs[0], ys[2] - ys[0]);

    graphics.setColor(color);
    graphics.setFont(normalFont);
    graphics.drawString(text, screenWidth / 2, y + 4 + 10 + 2, 33);
  }

  /**
   * On the intro the pause menu opened by hideNotify is closed, since with it open tickCounter
   * would not advance and the intro would never end.
   */
  protected final void showNotify()
  {
    if (screenState == 7 && menuState != 0) {
      menuState = 0;
    }
  }

  static String passString(String text)
  {
    return text;
  }

  /**
   * A different tune is loaded and started; the same tune follows the restart rule below and
   * starts only from the PREFETCHED state.
   */
  private static void playSound(String name)
  {
    try
    {
      if (currentMidi != name) {
        startMusic(name);
        musicPlayer.start();
        musicStartTime = System.currentTimeMillis();
        return;
      }

      long elapsed = System.currentTimeMillis() - musicStartTime;
      // A tune playing for over 1.5 s is stopped and started again. A repeat request within 1.5 s
      // does nothing.
      if (musicPlayer.getState() == Player.STARTED && elapsed > 1500L) {
        musicPlayer.stop();
        try
        {
          Thread.sleep(100L);
        }
        catch (Exception localException1) {}
      }

      if (musicPlayer.getState() != Player.PREFETCHED) {
        return;
      }

      musicPlayer.start();
      musicStartTime = System.currentTimeMillis();
    }
    catch (Exception localException2) {}
  }

  /**
   * Replaces the current player with a new MIDI player for the resource and prepares it (realize,
   * prefetch) without starting it; errors are swallowed.
   */
  private static void startMusic(String name)
  {
    stopMusic();
    try {
      currentMidi = name;
      InputStream stream = new Object().getClass().getResourceAsStream(name);
      musicPlayer = Manager.createPlayer(stream, "audio/midi");
      musicPlayer.realize();
      musicPlayer.prefetch();
    }
    catch (Exception localException) {}
  }

  /**
   * Steps the player down through the MMAPI states: stop moves STARTED to PREFETCHED, deallocate
   * PREFETCHED to REALIZED, close REALIZED to CLOSED; each check reads the state left by the
   * previous step.
   */
  private static void stopMusic()
  {
    if (musicPlayer != null) {
      try {
        if (musicPlayer.getState() == Player.STARTED) {
          musicPlayer.stop();
        }
        if (musicPlayer.getState() == Player.PREFETCHED) {
          musicPlayer.deallocate();
        }
        if (musicPlayer.getState() == Player.REALIZED) {
          musicPlayer.close();
        }
        currentMidi = null;
      } catch (Exception localException) {
        currentMidi = null;
      }
    }
  }

  // centres the player on its cell, then steps along a ladder end
  private static void nudgePlayer(short tile)
  {
    // Example: x 21 with 8-pixel cells becomes 20, cell 2's centre; tiles 23 and 26 then move it
    // to 28, tiles 25 and 28 to 12.
    playerX = (playerX >> 16) / CELL_SIZE[0] * CELL_SIZE[0] + (CELL_SIZE[0] >> 1) << 16;
    if (tile == 23 || tile == 26) {
      playerX += CELL_SIZE[0] << 16;
    } else if (tile == 25 || tile == 28) {
      playerX -= CELL_SIZE[0] << 16;
    }
  }

  /**
   * Starts the first run() on a new thread; later frames are queued with callSerially.
   */
  public final synchronized void startThread()
  {
    gameThread = new Thread(this);
    gameThread.start();
  }

  /**
   * Sums CHAR_WIDTHS for each character plus spacing after each one, the last included: "AB" with
   * spacing 1 is the two widths plus 2.
   */
  private static int measureText(String text, int spacing)
  {
    byte[] bytes = text.getBytes();
    int length = text.length();
    int width = 0;
    for (int i = 0; i < length; i++) {
      width += CHAR_WIDTHS[bytes[i] - 32] + spacing;
    }
    return width;
  }
}
