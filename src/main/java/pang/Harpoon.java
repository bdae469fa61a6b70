/*
 * Moves, collides and draws the player's shot in the weapon mode held in mode. Modes 0 and 1 fire
 * one wire that rises until a tile or the ceiling stops it. Mode 3 fires a wire that hooks where
 * it stops and lasts through two timed phases. Mode 2 fires four projectiles that spread upward.
 * reset must run first to copy GameCanvas.weaponMode and place the shot from the player; update
 * then advances it once per tick and render draws it while active is true. trySlotMove finds tile
 * and edge stops, checkBallHit and checkEnemyHit pop balls, add score and trigger enemies through
 * GameCanvas's shared arrays, and scanX and scanY carry positions between them.
 */
package pang;

import javax.microedition.lcdui.Graphics;

public final class Harpoon implements GameConstants {

    /**
     * In mode 2 slotX holds 16.16 fixed-point x (pixel shifted left by 16); other modes use only
     * index 0, in whole pixels. slotY is always in pixels from the playfield top, shrinking as the
     * shot rises.
     */
    public int[] slotX = new int[4];
    public int[] slotY = new int[4];
    /**
     * Mode 2 projectile state: 0 gone, 1 flying, 2 stopped at a tile or edge; render draws sheet
     * frame 10 for 1 and 11 for 2.
     */
    public byte[] slotState;
    /**
     * Ticks a stopped projectile stays visible; when the count reaches 0 its state is cleared.
     */
    public byte[] slotTimer;
    public byte mode;
    public byte frame;
    /**
     * Mode 3 only: 0 rising, 1 hooked, 2 final stage; phaseTimer holds the ticks left in phase 1
     * or 2.
     */
    public byte phase;
    public byte phaseTimer;
    /**
     * Player's bottom edge at reset; wire modes treat the wire as spanning from slotY[0] down to
     * here, both for hits and for the render clip.
     */
    public int floorY;
    /**
     * Scratch position shared by update, trySlotMove and checkBallHit: update loads the slot
     * position, trySlotMove overwrites it with the stop point when it returns true, and a scanY of
     * -1 means a block was broken.
     */
    private int scanX;
    private int scanY;
    public boolean active = false;

    public Harpoon() {
        slotState = new byte[4];
        slotTimer = new byte[4];
    }

    /**
     * Returns true when the slot stops this tick: at a playfield side (mode 2), on a solid tile
     * within the next few pixels, or at the ceiling, leaving the stop point in scanX and scanY.
     * update must set scanY to the tip's y before the call.
     */
    private boolean trySlotMove(byte slot) {
        int curX = slotX[slot];
        int curY = slotY[slot];

        // curX is 16.16 here; a negative value means the projectile drifted past the left side, so
        // it is pinned half a sprite width inside.
        if (curX < 0 && mode == 2) {
            scanX = (spriteSizes[20] / 2) << 16;
            scanY = curY;
            return true;
        }

        if ((curX >> 16) + spriteSizes[20] / 2 >= playfieldSize[0] && mode == 2) {
            scanX = (playfieldSize[0] - spriteSizes[20] / 2) << 16;
            scanY = curY;
            return true;
        }

        if (curY > 0) {
            // Rows probed downward from the tip: 4 in wire modes and 6 in mode 2, matching how far
            // each rises per tick so no tile row is skipped.
            int wallDist = 4;

            if (mode == 2) {
                wallDist = 6;

                int probeX = scanX;
                int probeY = scanY;
                for (int d = 0; d < wallDist; d++) {
                    if (slot == 0) {
                        // Slots 0 and 3 drift sideways, so each probed row shifts x by 6666 (about
                        // a tenth of a pixel in 16.16) to follow the diagonal path.
                        probeX -= 6666;
                    } else if (slot == 3) {
                        probeX += 6666;
                    }

                    // The tile map is 29 tiles wide, indexed row times 29 plus column; the low 5
                    // bits are the tile type and 0 is empty.
                    short tileX = (short) ((probeX >> 16) / tileSize[0]);
                    short tileY = (short) ((probeY + d) / tileSize[1]);
                    short tile = GameCanvas.tileMap[tileY * 29 + tileX];

                    // tile types 23 to 25 do not stop the shot
                    if ((tile & 31) != 0 && ((tile & 31) < 23 || (tile & 31) > 25)) {
                        // Stops the projectile with its centre half a sprite height below the
                        // bottom of the hit tile row.
                        scanY = (tileY + 1) * tileSize[1] - spriteSizes[21] / 2;
                        scanX = probeX;
                        return true;
                    }
                }
            } else {
                int probeY = scanY;
                // In wire modes curX is in whole pixels, so the column stays fixed for every
                // probed row.
                short tileX = (short) (curX / tileSize[0]);

                for (int d = 0; d < wallDist; d++) {
                    short tileY = (short) ((probeY + d) / tileSize[1]);
                    short tile = GameCanvas.tileMap[tileY * 29 + tileX];

                    if ((tile & 31) != 0 && ((tile & 31) < 23 || (tile & 31) > 25)) {
                        // The tip rests on the bottom edge of the tile row it hit.
                        scanY = (tileY + 1) * tileSize[1];

                        // Types 1 to 9 break; the bonus is 500 plus 500 times level / 40, so level
                        // 20 adds 750.
                        if ((tile & 31) < 10) {
                            GameCanvas.score += 500 + (500 * GameCanvas.currentLevel / 40);
                            // Cleared first so that a nonzero value afterwards can only come from
                            // breakBlock.
                            GameCanvas.itemCode = 0;

                            GameCanvas.instance.breakBlock(tileX, tileY);
                            GameCanvas.playMusic(GameCanvas.musicBreak);

                            if (GameCanvas.itemCode != 0) {
                                // itemCode is one above the spawn type. 6, and 5 when
                                // lifeArmed is 0, become 8 plus randomUpTo(13); 4 becomes 5.
                                byte spawnType = (byte) (GameCanvas.itemCode - 1);

                                if (spawnType == 6) {
                                    spawnType = (byte) (8 + GameCanvas.randomUpTo(13));
                                } else if (spawnType == 4) {
                                    spawnType = 5;
                                } else if (spawnType == 5) {
                                    spawnType = 7;
                                    if (GameCanvas.lifeArmed == 0) {
                                        spawnType = (byte) (8 + GameCanvas.randomUpTo(13));
                                    }
                                }

                                // Spawns at the wire's column and the tip row the probes started
                                // from.
                                GameCanvas.spawnBubble(spawnType,
                                        curX, probeY);
                            }

                            // Marks a broken block so mode 3 ends the wire instead of hooking;
                            // modes 0 and 1 end on any true return anyway.
                            scanY = -1;
                        }

                        return true;
                    }
                }
            }
        } else {
            // Tip at or above the top stops at y 0.
            scanY = 0;
            scanX = curX;
            return true;
        }

        return false;
    }

    /**
     * Tests the slot against every active ball in state 0. In mode 2 the first hit clears only the
     * slot; in other modes it ends the harpoon.
     */
    private boolean checkBallHit(byte slot) {
        boolean hit = false;
        int ox = slotX[slot];
        int oy = slotY[slot];

        for (int i = 0; i < GameCanvas.ballCount; i++) {
            if (!GameCanvas.balls[i].active
                    || GameCanvas.balls[i].state != 0) {
                continue;
            }

            if (mode == 2) {
                int probeX = scanX;
                int probeY = scanY;
                int steps = 6;

                for (int d = 0; d < steps; d++) {
                    if (slot == 0) {
                        probeX -= 6666;
                    } else if (slot == 3) {
                        probeX += 6666;
                    }

                    // Both coordinates go to 1/16-pixel units (y shifted left 4, 16.16 x shifted
                    // right 12); the quadratic with hitA, hitB and hitC is negative for points
                    // inside the ball.
                    int probeYFixed = (probeY + d) << 4;
                    int dx = probeX >> 12;

                    if (dx * dx + probeYFixed * probeYFixed
                            + GameCanvas.balls[i].hitA * dx
                            + GameCanvas.balls[i].hitB * probeYFixed
                            + GameCanvas.balls[i].hitC < 0) {
                        // Mode 2 kills earn half the ball's score plus level/40 of that half; a
                        // score of 200 at level 40 gives 100 + 100.
                        int killScore = ballScores[GameCanvas.balls[i].kind] >> 1;
                        GameCanvas.score += killScore + (killScore * GameCanvas.currentLevel / 40);
                        GameCanvas.balls[i].pop();
                        slotState[slot] = 0;
                        hit = true;
                        break;
                    }
                }
                if (hit) {
                    break;
                }
            } else {
                // The wire tip is in pixels, scaled by 16 to the same units as the mode 2 probe.
                int dy = oy << 4;
                int dx = ox << 4;
                int absDx = ox - GameCanvas.balls[i].pixelX;
                if (absDx < 0) {
                    absDx = -absDx;
                }

                // A hit is either the tip passing the ball's quadratic test, or the ball's
                // pixelX within size+2 px of the wire with pixelY between the tip and floorY.
                if (dx * dx + dy * dy
                        + GameCanvas.balls[i].hitA * dx
                        + GameCanvas.balls[i].hitB * dy
                        + GameCanvas.balls[i].hitC < 0
                        || (absDx <= GameCanvas.balls[i].size + 2
                        && oy <= GameCanvas.balls[i].pixelY
                        && floorY > GameCanvas.balls[i].pixelY)) {

                    // Wire kills earn the ball's full score plus the same level bonus.
                    short killScore = ballScores[GameCanvas.balls[i].kind];
                    GameCanvas.score += killScore + (killScore * GameCanvas.currentLevel / 40);
                    GameCanvas.balls[i].pop();

                    GameCanvas.playMusic(GameCanvas.musicBreak);
                    deactivate();
                    return true;
                }
            }
        }

        return hit;
    }

    /**
     * Box test against GameCanvas.enemies, a creature box centred on posX/posY. Only the first
     * matching entry is triggered.
     */
    private boolean checkEnemyHit(byte slot) {
        // Mode 2 stores x in 16.16, so it is brought to pixels to compare with posX.
        int x = slotX[slot];
        if (mode == 2) {
            x >>= 16;
        }
        int y = slotY[slot];

        for (int i = 0; i < GameCanvas.enemyCount; i++) {
            if (!GameCanvas.enemies[i].alive || GameCanvas.enemies[i].phase > 1) {
                continue;
            }

            int boxLeft = GameCanvas.enemies[i].posX - (ENEMY_FRAMES[0] >> 1);
            int boxTop = GameCanvas.enemies[i].posY - (ENEMY_FRAMES[1] >> 1);

            // Skips the enemy when x is outside the box's width or the tip lies below the box.
            if (x < boxLeft || x > boxLeft + ENEMY_FRAMES[0]
                    || y > boxTop + ENEMY_FRAMES[1]) {
                continue;
            }

            // Mode 2 needs the tip inside the box; wire modes accept any overlap of the span from
            // tip to floorY with the box.
            if (mode == 2) {
                if (y < boxTop) {
                    continue;
                }
                slotState[slot] = 0;
            } else {
                if (floorY < boxTop) {
                    continue;
                }
                // A mode 3 wire survives touching an enemy of kind 2; every other wire hit ends
                // the shot.
                if (mode != 3 || GameCanvas.enemies[i].kind != 2) {
                    deactivate();
                }
            }

            GameCanvas.enemies[i].trigger();
            return true;
        }

        return false;
    }

    private void deactivate() {
        this.active = false;
    }

    /**
     * Copies weaponMode, activates the shot and places it from playerX and playerY, which are
     * 16.16 fixed point.
     */
    public final void reset() {
        this.mode = GameCanvas.weaponMode;
        this.active = true;
        this.phase = 0;
        this.phaseTimer = 0;

        if (mode == 2) {
            for (int i = 0; i < 4; i++) {
                // All four projectiles start 6 px above the player's bottom edge.
                this.slotY[i] = (GameCanvas.playerY >> 16) + (playerSize[1] >> 1) - 6;
            }
            // Slots 0 and 1 start a sprite width minus 3 px left of playerX, slots 2 and 3 at
            // playerX + 3; slots 0 and 3 later drift outward.
            this.slotX[0] = ((GameCanvas.playerX >> 16) - spriteSizes[20] + 3) << 16;
            this.slotX[1] = ((GameCanvas.playerX >> 16) - spriteSizes[20] + 3) << 16;
            this.slotState[0] = 1;
            this.slotTimer[0] = 0;
            this.slotState[1] = 1;
            this.slotTimer[1] = 0;
            this.slotX[2] = ((GameCanvas.playerX >> 16) + 3) << 16;
            this.slotState[2] = 1;
            this.slotTimer[2] = 0;
            this.slotX[3] = ((GameCanvas.playerX >> 16) + 3) << 16;
            this.slotState[3] = 1;
            this.slotTimer[3] = 0;
            return;
        }

        this.frame = 0;
        this.floorY = (GameCanvas.playerY >> 16) + (playerSize[1] >> 1);
        // The tip starts one tip-sprite height above the player's top edge.
        this.slotY[0] = floorY - (playerSize[1] >> 1) - spriteSizes[1];
        this.slotX[0] = GameCanvas.playerX >> 16;
    }

    public final void update() {
        if (!active) {
            return;
        }

        if (mode == 0 || mode == 1) {
            scanY = slotY[0];

            // Tiles and the ceiling are checked before balls, so a blocked shot ends without
            // popping anything that tick.
            if (trySlotMove((byte) 0) || checkEnemyHit((byte) 0)) {
                deactivate();
                return;
            }

            if (checkBallHit((byte) 0) || checkEnemyHit((byte) 0)) {
                return;
            }

            // An unblocked wire rises 4 px per tick.
            slotY[0] -= 4;
            return;
        }

        if (mode == 3) {
            scanY = slotY[0];

            // Runs even while hooked, so a held wire still pops balls and hits enemies.
            if (checkBallHit((byte) 0) || checkEnemyHit((byte) 0)) {
                return;
            }

            // A hook lasts 30 ticks in phase 1, then 15 in phase 2, then ends, 45 ticks in all.
            if (phaseTimer != 0) {
                phaseTimer--;
                if (phaseTimer == 0) {
                    if (phase == 1) {
                        phase = 2;
                        phaseTimer = 15;
                    } else {
                        deactivate();
                    }
                }
            }

            // A hooked wire no longer moves or probes tiles.
            if (phase != 0) {
                return;
            }

            if (trySlotMove((byte) 0)) {
                // A scanY of -1 means the tip broke a block, so the wire ends instead of hooking.
                if (scanY != -1) {
                    slotY[0] = scanY;
                    phase = 1;
                    phaseTimer = 30;
                } else {
                    deactivate();
                }
                return;
            }

            slotY[0] -= 4;
            return;
        }

        byte activeSlots = 0;

        for (int i = 0; i < 4; i++) {
            // The countdown runs before the state check, so a projectile stopped with timer 3 is
            // cleared on the third update after it stopped.
            if (slotTimer[i] != 0) {
                slotTimer[i]--;
                if (slotTimer[i] == 0) {
                    slotState[i] = 0;
                }
            }

            if (slotState[i] == 1) {
                scanX = slotX[i];
                scanY = slotY[i];

                if (trySlotMove((byte) i)) {
                    slotY[i] = scanY;
                    slotX[i] = scanX;
                    slotState[i] = 2;
                    slotTimer[i] = 3;
                } else {
                    if (!checkBallHit((byte) i) && !checkEnemyHit((byte) i)) {
                        // Flying projectiles rise 6 px per tick; slot 0 drifts left and slot 3
                        // right by 40000 in 16.16, about 0.61 px.
                        slotY[i] -= 6;
                        if (i == 0) {
                            slotX[i] -= 40000;
                        } else if (i == 3) {
                            slotX[i] += 40000;
                        }
                    }
                }
            }

            if (slotState[i] != 0) {
                activeSlots++;
            }
        }

        // The whole shot ends once all four slots are gone.
        if (activeSlots == 0) {
            deactivate();
        }
    }

    public final void render(Graphics g) {
        if (!active) {
            return;
        }

        if (mode == 2) {
            // All positions here add 6 and 11, the playfield's origin on screen.
            g.setClip(6, 11, playfieldSize[0], playfieldSize[1]);
            for (int i = 0; i < 4; i++) {
                int flipX = 0;
                if (i > 1) {
                    flipX = 2;
                }
                if (slotState[i] != 0) {
                    GameCanvas.instance.drawFrame(GameCanvas.currentGraphics,
                            GameCanvas.shotSheet, 10 + (slotState[i] >> 1),
                            6 + (slotX[i] >> 16) - spriteSizes[20] / 2,
                            slotY[i] + 11, 0, flipX);
                }
            }
            return;
        }

        // The clip ends at the player's bottom edge on screen, so wire segments never draw below
        // it.
        g.setClip(6, 11, playfieldSize[0], floorY);

        if (mode == 3) {
            int rung = 0;
            if (phase != 0) {
                // Tip frame 0 while rising, 6 when hooked, 8 in phase 2.
                rung = 4 + phase * 2;
            }
            GameCanvas.instance.drawFrame(GameCanvas.currentGraphics,
                    GameCanvas.shotSheet, rung,
                    6 + slotX[0] - spriteSizes[0] / 2, slotY[0] + 11, 0, 0);

            // Segments stack downward below the tip: the first comes 11 px lower (the screen
            // offset), each next one spriteSizes[1] further, until the player's bottom edge on
            // screen.
            int seg = slotY[0] + spriteSizes[1];
            int padH = 11;

            while ((seg += padH) < floorY + 11) {
                // Segment frame 7 in phases 0 and 1, 9 in phase 2.
                int step = ((3 + phase / 2) << 1) + 1;
                GameCanvas.instance.drawFrame(GameCanvas.currentGraphics,
                        GameCanvas.shotSheet, step,
                        6 + slotX[0] - spriteSizes[0] / 2, seg, 20, 0);
                padH = spriteSizes[1];
            }
            return;
        }

        // Tip frames 0, 2, 4 and segment frames 1, 3, 5 follow frame, which cycles 0 to 2.
        GameCanvas.instance.drawFrame(GameCanvas.currentGraphics,
                GameCanvas.shotSheet, frame << 1,
                6 + slotX[0] - spriteSizes[0] / 2, slotY[0] + 11, 0, 0);

        int seg = slotY[0] + spriteSizes[1];
        int padH = 11;

        while ((seg += padH) < floorY + 11) {
            int step = (frame << 1) + 1;
            GameCanvas.instance.drawFrame(GameCanvas.currentGraphics,
                    GameCanvas.shotSheet, step,
                    6 + slotX[0] - spriteSizes[0] / 2, seg, 20, 0);
            padH = spriteSizes[1];
        }

        // The animation advances only while menuState is 0 and holds still otherwise.
        if (GameCanvas.menuState == 0) {
            frame++;
            if (frame > 2) {
                frame = 0;
            }
        }
    }
}
