package pang;

/**
 * Tables shared by the game classes: screen and sprite sheet layouts, texts, and the per-level
 * settings for 20 levels. Some values are read under several names; those names are the same
 * array.
 */
public interface GameConstants {

    // Playfield of 29 x 22 cells of 4 x 5 px, drawn at (6, 11) on the 128 x 160 screen.
    short[] FIELD_SIZE = {116, 110};
    short[] fieldSize = FIELD_SIZE;
    short[] playfieldSize = FIELD_SIZE;
    short[] FIELD_BOUNDS = FIELD_SIZE;

    short[] CELL_SIZE = {4, 5};
    short[] TILE_SIZE = CELL_SIZE;
    short[] tileSize = CELL_SIZE;
    short[] TILE_FRAME_SIZE = CELL_SIZE;

    // Sheet arguments that Sprite does not read.
    byte[] FULLSCREEN_SPRITE_X = null;
    boolean[] FULLSCREEN_SPRITE_Y = null;
    byte[] FONT_SPRITE_X = null;
    boolean[] FONT_SPRITE_Y = null;
    byte[] SCREEN_SHEET_DATA = null;
    byte[] TITLE_SHEET_DATA = null;
    byte[] ENEMY_SHEET_DATA = null;
    byte[] BALL_SHEET_DATA = null;
    byte[] HUD_SHEET_DATA = null;
    byte[] BLOCK_SHEET_DATA = null;
    byte[] ICON_SHEET_DATA = null;
    byte[] PLAYER_SHEET_DATA = null;
    byte[] SHOT_SHEET_DATA = null;
    boolean[] BACKGROUND_SHEET_OPTIONS = null;
    boolean[] ACTOR_SHEET_OPTIONS = null;

    // Font: glyphs for ASCII 32..122, packed in columns, and their advances.
    short[] FONT_GLYPH_SIZES = {5, 8, 5, 8, 5, 8, 5, 8, 5, 8, 5, 8, 5, 8, 5, 8, 5, 8, 5, 8, 5, 8, 5,
        8, 5, 8, 5, 8, 5, 8, 5, 8, 5, 8, 5, 8, 5, 8, 5, 8, 5, 8, 5, 8, 5, 8, 5, 8, 5, 8, 5, 8, 5, 8,
        5, 8, 5, 8, 5, 8, 5, 8, 5, 8, 5, 8, 5, 8, 5, 8, 5, 8, 5, 8, 5, 8, 5, 8, 5, 8, 5, 8, 5, 8, 5,
        8, 5, 8, 5, 8, 5, 8, 5, 8, 5, 8, 5, 8, 5, 8, 5, 8, 5, 8, 5, 8, 5, 8, 5, 8, 5, 8, 5, 8, 5, 8,
        5, 8, 5, 8, 5, 8, 5, 8, 5, 8, 5, 8, 5, 8, 5, 8, 5, 8, 5, 8, 5, 8, 5, 8, 5, 8, 5, 8, 5, 8, 5,
        8, 5, 8, 5, 8, 5, 8, 5, 8, 5, 8, 5, 8, 5, 8, 5, 8, 5, 8, 5, 8, 5, 8, 5, 8, 5, 8, 5, 8, 5, 8,
        5, 8, 5, 8};
    byte[] CHAR_WIDTHS = {6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6,
        6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6,
        6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6,
        6, 6, 6, 6};

    // Player sheet, 13 frames, and the offsets from the player's centre to each frame's corner.
    short[] PLAYER_FRAMES = {8, 15};
    short[] playerSize = PLAYER_FRAMES;
    short[] PLAYER_HITBOX = {6, 13};
    byte[] PLAYER_ANCHORS = {4, 7, 4, 7, 4, 7, 4, 7, 4, 7, 4, 7, 4, 7, 4, 7, 4, 7, 4, 7, 4, 7, 4, 7,
        4, 7};
    short[] SHIELD_FRAMES = {12, 19};
    byte[] SHIELD_ANCHOR = {6, 9};

    // Player animations 0..8 (stand, walk, climb up, climb down, fire, death, win, step up, climb
    // over): frame count and hold flag, then the frames.
    byte[] ANIM_INFO = {1, 0, 4, 0, 2, 0, 2, 0, 2, 1, 2, 1, 2, 0, 2, 0, 2, 0};
    byte[][] ANIM_FRAMES = {{0}, {1, 2, 3, 4}, {5, 6}, {6, 5}, {7, 7}, {8, 9}, {10, 11}, {12, 12},
        {12, 5}};

    // Shot sheet: wire tip and segment pairs 0..5, hook 6..9, spread shot 10..11.
    short[] SHOT_FRAMES = {3, 6, 3, 6, 3, 6, 3, 6, 3, 6, 3, 6, 3, 6, 3, 6, 3, 6, 3, 6, 5, 5, 5, 5};
    short[] spriteSizes = SHOT_FRAMES;

    // Items and HUD icons.
    short[] ICON_FRAMES = {8, 8};
    short[] ITEM_SIZE = ICON_FRAMES;

    // HUD digits: time 0..9, score 10..19.
    short[] DIGIT_FRAMES = {5, 7, 5, 7, 5, 7, 5, 7, 5, 7, 5, 7, 5, 7, 5, 7, 5, 7, 5, 7,
        5, 7, 5, 7, 5, 7, 5, 7, 5, 7, 5, 7, 5, 7, 5, 7, 5, 7, 5, 7};

    // HUD pieces as width, height, x, y: time panel, weapon box, world marker, cleared world.
    short[] HUD_FRAMES = {40, 10, 0, 0, 12, 10, 0, 10, 10, 10, 12, 10, 12, 12, 22, 10};

    // Ball sheet: balls 0..3, floating balls 4..15 (three frames a size), pops 16..21.
    short[] BALL_FRAMES = {16, 16, 12, 12, 8, 8, 6, 6,
        16, 16, 16, 16, 16, 16, 12, 12, 12, 12, 12, 12, 8, 8, 8, 8, 8, 8, 6, 6, 6, 6, 6, 6,
        16, 16, 16, 16, 12, 12, 12, 12, 8, 8, 8, 8};

    // Creature sheet, 41 frames: kind 0 in 0..8 and 36, kind 1 in 9..23 with its trail in 24..27,
    // kind 2 in 28..35 and 37..40.
    short[] ENEMY_FRAMES = {12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12,
        12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12,
        12, 12, 12, 12, 12, 12, 12, 12, 8, 8, 8, 8, 8, 8, 8, 8, 12, 12, 12, 12, 12, 12, 12, 12,
        12, 12, 12, 12, 12, 12, 12, 12, 8, 6, 12, 12, 12, 12, 12, 12, 12, 12};
    short[] SPRITE_SIZES = ENEMY_FRAMES;

    // Creature animations: kind 0 walk, fall, stunned, thrown, flattened.
    byte[][] WALKER_FRAMES = {{0, 1, 2, 3}, {4}, {5, 6}, {7, 8}, {36, 36, 36, 36}};
    byte[] WALKER_FRAME_COUNTS = {4, 1, 2, 2, 4};
    // Kind 1: appear, fly, hover, knocked away, sway down, end.
    byte[][] JUMPER_FRAMES = {{9, 10, 11, 12}, {13, 14, 15}, {16, 17}, {18, 19}, {20, 21}, {22,
        23}};
    byte[] JUMPER_FRAME_COUNTS = {4, 3, 2, 2, 2, 2};
    // Kind 2: fly in, loop, stunned, end.
    byte[][] DIVER_FRAMES = {{28, 29}, {30, 31, 32, 33, 30, 31, 32, 33, 30, 31, 32, 33}, {34, 35},
        {37, 38, 39, 40}};
    byte[] DIVER_FRAME_COUNTS = {2, 12, 2, 4};
    // Kind 2's loop: a step per loop frame, and the frame's transform.
    byte[] ARC_STEPS = {3, 0, 3, -2, 2, -3, 0, -3, -2, -3, -3, -2, -3, 0, -3, 2, -2, 3, 0, 3, 2, 3,
        3, 2};
    byte[] FRAME_MAP = {0, 0, 0, 2, 2, 2, 2, 2, 2, 2, 0, 0};
    // Kind 1's circle.
    byte[] WAVE_STEPS = {2, 0, 1, 1, 0, 2, -1, 1, -2, 0, -1, -1, 0, -2, 1, -1};
    byte[] HORIZONTAL_STEPS = {1, 1, 3};
    byte[] ENEMY_SPEED_X = HORIZONTAL_STEPS;
    byte[] VERTICAL_STEPS = {3, 1, 1};
    byte[] ENEMY_SPEED_Y = VERTICAL_STEPS;

    // Ball types for LEVEL_BALLS: direction, floating (1), size, and the floating ball's vertical
    // direction.
    byte[][] BALL_TYPES = {{1, 0, 0, 0}, {-1, 0, 0, 0}, {1, 0, 1, 0}, {-1, 0, 1, 0}, {1, 1, 0, 1},
        {-1, 1, 1, -1}};

    // Ball physics in 16.16 per move step, chosen per level through levelParams.
    int[] baseSpeeds = {30000, 35000, 40000};
    int[] speedSteps = {4000, 5000, 6000};
    int[][] bounceSpeeds = {{429100, 369900, 307700, 251300}, {474100, 408600, 340000, 277600},
        {530100, 456900, 380100, 310400}};
    int[][] gravities = {{6554, 6554, 6554, 6554}, {8000, 8000, 8000, 8000}, {10000, 10000, 10000,
        10000}};
    short[] ballScores = {50, 100, 150, 200};

    // Per level: base speed, bounce, speed step and gravity indices.
    byte[] levelParams = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1,
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
        2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2};

    // Balls as x, y (for 6 x 7 cells) and ball type, per level.
    short[][] LEVEL_BALLS = {
        {45, 28, 0},
        {45, 28, 0, 129, 28, 1},
        {45, 28, 0, 129, 28, 1, 87, 28, 2},
        {45, 28, 0, 129, 28, 1, 87, 28, 2, 69, 70, 5},
        {150, 28, 1},
        {150, 28, 1, 90, 28, 0},
        {150, 28, 1, 90, 28, 0, 150, 70, 3},
        {150, 28, 1, 90, 28, 0, 150, 70, 3, 45, 63, 4},
        {45, 28, 0, 144, 42, 1},
        {45, 28, 0, 144, 42, 1, 87, 84, 2},
        {45, 28, 0, 144, 42, 1, 87, 84, 2, 60, 28, 3},
        {45, 28, 0, 144, 42, 1, 87, 84, 2, 60, 28, 3, 135, 70, 5},
        {87, 56, 0, 30, 112, 4},
        {87, 56, 0, 30, 112, 4, 144, 112, 5},
        {87, 56, 0, 30, 112, 4, 144, 112, 5, 45, 28, 2},
        {87, 56, 0, 30, 112, 4, 144, 112, 5, 45, 28, 2, 120, 28, 3},
        {45, 42, 0, 129, 42, 1},
        {45, 42, 0, 129, 42, 1, 87, 28, 0},
        {45, 42, 0, 129, 42, 1, 87, 28, 0, 36, 98, 4},
        {45, 42, 0, 129, 42, 1, 87, 28, 0, 36, 98, 4, 144, 98, 5},
    };

    short[] LEVEL_TIMES = {100, 100, 100, 100, 110, 110, 110, 110, 120, 120, 120, 120, 130, 130,
        130, 130, 140, 140, 140, 140};
    byte[] LEVEL_HAS_BONUS = {0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1};
    // Player start cell, column and row.
    byte[] PLAYER_STARTS = {14, 20, 14, 20, 14, 20, 14, 20, 14, 20, 14, 20, 14, 20, 14, 20, 14, 20,
        14, 20,
        14, 20, 14, 20, 14, 20, 14, 20, 14, 20, 14, 20, 14, 20, 14, 20, 14, 20, 14, 20};
    // Item drop chances per level: the three weapons, shield, dynamite, stop, slow.
    byte[] dropChances = {5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
        5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
        5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
        5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
        5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
        5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
        5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
    // Creature chances per level, kinds 0, 1 and 2.
    byte[] ENEMY_SPAWN_CHANCES = {30, 0, 0, 30, 0, 0, 30, 0, 0, 30, 0, 0,
        20, 20, 0, 20, 20, 0, 20, 20, 0, 20, 20, 0,
        20, 20, 10, 20, 20, 10, 20, 20, 10, 20, 20, 10,
        20, 20, 10, 20, 20, 10, 20, 20, 10, 20, 20, 10,
        20, 20, 10, 20, 20, 10, 20, 20, 10, 20, 20, 10};
    // Kind 0's entry per level: x (for 6 x 7 cells), and 0 to enter at the top.
    short[] ENEMY_SPAWN_POINTS = {30, 1, 30, 1, 30, 1, 30, 1, 150, 0, 150, 0, 150, 0, 150, 0,
        30, 1, 30, 1, 30, 1, 30, 1, 30, 0, 30, 0, 30, 0, 30, 0, 30, 1, 30, 1, 30, 1, 30, 1};

    // Map screen marker of each world.
    short[] WORLD_MAP_POSITIONS = {14, 70, 40, 30, 62, 80, 88, 40, 100, 90};

    int[] DEFAULT_HI_SCORES = {50000, 40000, 30000, 20000, 10000};

    // Two key sequences typed on the main menu.
    int[][] CHEAT_CODES = {{49, 51, 55, 57}, {57, 55, 51, 49}};

    // Letter spacing of the time-up and clear messages, shrinking to 0.
    byte[] MESSAGE_SPACING = {0, 1, 2, 3, 4, 5, 6, 8};

    String[][] MENU_ITEMS = {{"Scores", "Help", "Play", "Options", "Exit"}, {"Sound: ", "Back"}};
    byte[] MENU_DEFAULTS = {2, 0};
    String[] ON_OFF_LABELS = {"off", "on"};

    String[] TEXTS = {"Continue", "Quit", "Loading", "Level ", "Back", "Reset", "High scores", "Help", "",
        "OK", "Press a key", "", "", "Score: ", "", "Time up!", "Stage clear!", "Game over", "Final level",
        "Choose level", "Play", "Locked", "Your score", "Time bonus ", "Get ready!",
        "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
        "Cheat on"};

    // Help: two text pages (title, unused line, then text), then eight item pages.
    String[][] HELP_PAGES = {
        {"Playing", "", "Left, right: walk", "Up, down: ladders", "Fire: shoot a wire", "Soft key: pause"},
        {"Balls", "", "A hit splits a ball", "in two smaller ones.", "Pop them all to", "clear the level."},
        {"Double wire", "Two wires at once."},
        {"Spread shot", "Four shots fan out."},
        {"Hook", "The wire holds on", "where it stops."},
        {"Shield", "Takes one hit."},
        {"Dynamite", "Pops every ball", "to the smallest."},
        {"Stop", "Balls freeze."},
        {"Slow", "Balls slow down,", "10 more seconds."},
        {"Extra life", "One more try."}};
    byte[] HELP_ICONS = {0, 1, 2, 3, 6, 8, 9, 10};
}
