/*
 * Runs one falling pickup whose y is kept in 16.16 fixed point. launch arms it and picks its
 * sprite frame. update counts down its 100-tick life, drops it onto the floor or a solid tile, and
 * applies its effect to GameCanvas's shared static state once GameCanvas.overlapMask returns 3.
 * render draws it, blinking in its last 30 ticks.
 */
package pang;

public final class Bubble implements GameConstants {
    public boolean active = false;
    public int x;
    // 16.16 fixed point
    public int y;
    public byte type;
    public short lifeTicks;
    public byte frameIndex;
    private byte animFrame;
    private byte animDir;

    /**
     * Only types 3 and 4 animate. Type 3 bounces animFrame across 0..2: from 2 with animDir 1 it
     * reaches 3, the direction flips to -1, and two steps back give 1. Type 4 alternates between 0
     * and 1.
     */
    private void animate() {
        if (type == 3) {
            animFrame = (byte) (animFrame + animDir);
            if (animFrame < 0 || animFrame > 2) {
                animDir = (byte) (-animDir);
                animFrame = (byte) (animFrame + animDir + animDir);
            }
        } else if (type == 4) {
            animFrame++;
            if (animFrame == 2) {
                animFrame = 0;
            }
        }
    }

    public final void launch(int nx, int ny, byte ntype) {
        active = true;
        x = nx;
        y = ny << 16;
        type = ntype;
        lifeTicks = 100;
        animFrame = 0;
        animDir = 1;
        // The offsets leave room for the animated types: type 3 uses frames 3 to 5, type 4 uses 6
        // and 7, types 5 to 7 map to 8 to 10, and type 8 maps to 8+2+1+4 = 15.
        frameIndex = (byte) (type + animFrame);
        if (type > 3) {
            frameIndex += 2;
        }

        if (type > 4) {
            frameIndex = (byte) (frameIndex + 1);
        }

        if (type > 7) {
            frameIndex += 4;
        }
    }

    public final void update() {
        if (!active) {
            return;
        }
        lifeTicks--;

        if (lifeTicks == 0) {
            active = false;
        }

        // 130000 in 16.16 fixed point is just under two pixels per tick.
        y += 130000;
        animate();

        if ((y >> 16) + ITEM_SIZE[1] >= FIELD_BOUNDS[1]) {
            y = (FIELD_BOUNDS[1] - ITEM_SIZE[1]) << 16;
        } else {
            short tileX = (short) (x / TILE_SIZE[0]);
            short tileY = (short) (((y >> 16) + ITEM_SIZE[1]) / TILE_SIZE[1]);
            int tile;

            // tileMap rows are 29 entries wide and the low five bits hold the tile id. Ids 0, 23,
            // 24 and 25 let the item fall through; any other id snaps its bottom edge to that
            // tile's top.
            if ((tile = GameCanvas.tileMap[tileY * 29 + tileX] & 31) != 0 && tile != 23 && tile != 24 && tile != 25) {
                y = (tileY * TILE_SIZE[1] - ITEM_SIZE[1]) << 16;
            }
        }

        byte hit;
        // The test box is centred on x and inset by two pixels on each side. Only a result of 3
        // collects the item, and every pickup first adds 500 plus a level share, which is 625 at
        // level 10.
        if ((hit = GameCanvas.overlapMask(x - ((ITEM_SIZE[0] >> 1) - 2), (y >> 16) - ((ITEM_SIZE[1] >> 1) - 2), ITEM_SIZE[0] - 4, ITEM_SIZE[1] - 4)) == 3) {
            active = false;
            GameCanvas.playMusic(GameCanvas.musicBreak);
            GameCanvas.score += 500 + 500 * GameCanvas.currentLevel / 40;
            if (type < 3) {
                GameCanvas.redrawIcon = type;
                GameCanvas.weaponMode = (byte) (type + 1);
                return;
            }

            if (type == 3) {
                GameCanvas.shield = 1;
                return;
            }

            if (type == 4) {
                GameCanvas.dynamiteStage = 1;
                return;
            }

            if (type == 5) {
                GameCanvas.stopTimer = 70;
                return;
            }

            if (type == 6) {
                GameCanvas.slowTimer = 70;
                GameCanvas.timeRemaining += 100;
                return;
            }

            if (type == 7) {
                // At four lives, an extra-life item gives only the pickup score.
                if (GameCanvas.lives < 4) {
                    GameCanvas.lives++;
                    GameCanvas.lifeArmed = 0;
                    return;
                }
            } else if (type > 7) {
                // The same amount the rising score shows: at level 10 this adds 2000 + 500 = 2500.
                GameCanvas.score += 2000 + 2000 * GameCanvas.currentLevel / 40;
                GameCanvas.bonusTimer = 8;
                GameCanvas.bonusX = (short) (x + (ITEM_SIZE[0] >> 1));
                GameCanvas.bonusY = (short) (y >> 16);
            }
        }
    }

    public final void render() {
        if (!active) {
            return;
        }

        frameIndex = (byte) (type + animFrame);
        if (type > 3) {
            frameIndex += 2;
        }

        if (type > 4) {
            frameIndex = (byte) (frameIndex + 1);
        }

        if (type > 7) {
            frameIndex += 4;
        }

        // In the last 30 ticks it is drawn only when tickCounter is a multiple of 4, so it blinks
        // before it vanishes.
        if (lifeTicks > 30 || GameCanvas.tickCounter % 4 == 0) {
            GameCanvas.instance.drawFrame(GameCanvas.currentGraphics, GameCanvas.iconSheet, frameIndex, x + 6 - (ITEM_SIZE[0] >> 1), (y >> 16) + 11, 0, 0);
        }
    }
}
