/*
 * Models one ball kept in the shared PangCanvas.balls pool of 20 slots, with positions in 16.16
 * fixed point and whole-pixel copies. activate places a ball. Each tick, move adds velocity, and
 * in mode 0 also a per-kind vertical increment. resolveTileCollision and clampToBounds then
 * reflect the ball off grid tiles and screen edges, and updateHitCoeffs refreshes the circle terms
 * that shot tests read. When hit, launch shrinks the ball to the next kind and spawns a twin in a
 * free slot, or puts kind 3 into state 1. tickAnimation counts the burst down to deactivation
 * while drawExplosion shows it at the saved position.
 */
import javax.microedition.lcdui.Graphics;

public final class Enemy2 {
    /**
     * Burst counter: 0 means idle. launch sets it to 1, and tickAnimation advances it each call
     * until it passes 4 and returns to 0.
     */
    public byte animTimer;

    /**
     * Whole pixels of posX (posX >> 16), refreshed by activate, move and clampToBounds. launch
     * edits it directly and then rebuilds posX from it.
     */
    public int pixelX;

    public int pixelY;

    /**
     * 0 while the ball moves, collides and draws. 1 after a kind 3 ball is hit, which stops all of
     * those while the burst plays.
     */
    public byte state;

    /**
     * Step index into ballFrameSize and the per-stage tables. launch increments it, except for
     * kind 3, which bursts instead of splitting.
     */
    public byte kind;

    /**
     * 0 takes speeds from stage tables and adds the vertical increment in move. 1 uses fixed
     * speeds of 45000 and 70000 per tick and cycles frame.
     */
    public byte mode;

    public byte frame;

    /**
     * One-shot horizontal nudge that move adds to velX once and then clears. It is set randomly
     * after a tile bounce.
     */
    public int delay;

    public int velX;

    /**
     * Indexed by currentStage % 4 and passed as the fourth argument of drawSpriteFlipped.
     */
    private static final int[] FRAMES = new int[] { 0, 1, 2, 1 };

    /**
     * Radius in pixels: half the kind's frame width from ballFrameSize.
     */
    public byte size;

    /**
     * 16.16 fixed-point centre, where 65536 is one pixel.
     */
    public int posX;

    public int posY;

    public int velY;

    /**
     * hitA, hitB and hitC are the terms of x² + y² + hitA·x + hitB·y + hitC in sixteenths of a
     * pixel, as set by updateHitCoeffs. A point is inside the ball when this sum is negative.
     */
    public int hitA;

    public int hitB;

    public int hitC;

    /**
     * Pixel position at the moment of the hit. The explosion and the bonus drop use it after
     * pixelX has moved.
     */
    public int savedX;

    public int savedY;

    public boolean active;

    /**
     * Mode 1 live balls cycle frame through 0, 1, 2. A running burst counter goes 1→2→3→4→5 and
     * then resets to 0, freeing the slot if state is 1.
     */
    public final void tickAnimation() {
        if (!active) {
            return;
        }
        if (state == 0 && mode == 1 && ++frame == 3) {
            frame = 0;
        }
        if (animTimer != 0 && ++animTimer > 4) {
            animTimer = 0;
            if (state == 1) {
                active = false;
            }
        }
    }

    /**
     * Handles a hit. It records the hit point and starts the burst counter. Kind 3 only switches
     * to state 1. Other kinds spawn a rightward twin of the next kind, step this ball to that kind
     * moving left, and give both an upward speed. A bonus drop is then rolled.
     */
    public final void launch() {
        animTimer = 1;
        savedX = pixelX;
        savedY = pixelY;
        if (kind == 3) {
            state = 1;
            return;
        }
        // Radius of the next kind. The twin is placed this far right of the centre, and this ball
        // is moved this far left, so the halves start apart.
        size = (byte) (PangCanvas.instance.ballFrameSize[(kind + 1) * 2] >> 1);
        // Divisor of the upward speed. It stays 4 unless a twin is spawned close enough below the
        // reference height checked next.
        int yDiv = 4;
        int j = 0;
        // Spawn the second half into the first free slot
        for (int i = 0; i < 20; i++) {
            // If all 20 slots are active, no twin is created, yet this ball still shrinks below.
            if (!PangCanvas.balls[i].active) {
                PangCanvas.balls[i].activate(posX + (size << 16), posY, (byte) 1, mode, (byte) (kind + 1));
                if (mode == 0) {
                    // j is how far the twin's pixelY lies above PangCanvas.ballY in pixels plus
                    // half of playerSizes[1].
                    j = (PangCanvas.ballY >> 16) + (PangCanvas.instance.playerSizes[1] >> 1) - PangCanvas.balls[i].pixelY;
                    // Only 0 < j ≤ 1.5·playerSizes[1] changes yDiv. With playerSizes[1] = 20 the
                    // limit is 30, so j = 15 gives 30/30 + 2 = 3 and j = 5 gives 10/30 + 2 = 2 by
                    // integer division.
                    if (j > 0 && j <= PangCanvas.instance.playerSizes[1] + (PangCanvas.instance.playerSizes[1] >> 1)) {
                        yDiv = 2 * j / (PangCanvas.instance.playerSizes[1] + (PangCanvas.instance.playerSizes[1] >> 1)) + 2;
                    }
                    PangCanvas.balls[i].velY = -(PangCanvas.scoreTable[PangCanvas.instance.unusedData[PangCanvas.currentStage * 4 + 1]][kind + 1] / yDiv);
                } else {
                    // Mode 1 twins rise at the fixed 70000.
                    PangCanvas.balls[i].velY = -70000;
                }
                break;
            }
        }
        // Shrinks in place: kind advances, the ball shifts left by the new radius, and posX is
        // rebuilt from whole pixels, dropping its fraction.
        kind++;
        pixelX -= size;
        posX = pixelX << 16;
        delay = 0;
        if (mode == 0) {
            // Leftward mirror of the speed activate gives the twin: a base from enemyCounts plus
            // kind times a step from enemyOffsets.
            velX = -(PangCanvas.instance.enemyCounts[PangCanvas.instance.unusedData[PangCanvas.currentStage * 4]] + kind * PangCanvas.instance.enemyOffsets[PangCanvas.instance.unusedData[PangCanvas.currentStage * 4 + 2]]);
            // kind now equals the twin's kind and yDiv is shared, so both halves get the same
            // upward speed.
            velY = -(PangCanvas.scoreTable[PangCanvas.instance.unusedData[PangCanvas.currentStage * 4 + 1]][kind] / yDiv);
        } else {
            velX = -45000;
            velY = -70000;
        }
        frame = 0;
        // 127 from pickBonus means nothing drops.
        j = pickBonus();
        if (j != 127) {
            PangCanvas.instance.spawnBonusAt((byte) j, savedX, savedY);
        }
    }

    // Returns 127 when no bonus should drop
    private byte pickBonus() {
        byte bonus = 127;
        // If any of the stage's seven weights in iconFlags equals 100, a drop is forced; bonus = 0
        // marks this.
        for (int i = 0; i < 7; i++) {
            if (PangCanvas.instance.iconFlags[PangCanvas.currentStage * 7 + i] == 100) {
                bonus = 0;
                break;
            }
        }
        // Without a forced drop, a drop is rolled only when nextRandom(100) returns above 30.
        if (PangCanvas.instance.nextRandom(100) > 30 || bonus == 0) {
            byte roll = (byte) PangCanvas.instance.nextRandom(100);
            int j = 0;
            // Walks cumulative weights. With weights 20, 30, … a roll of 35 passes 20 and stops at
            // 50, choosing index 1. If the roll reaches the total, bonus keeps 127, or 0 when
            // forced.
            for (int i = 0; i < 7; i++) {
                j += PangCanvas.instance.iconFlags[PangCanvas.currentStage * 7 + i];
                if (roll < j) {
                    bonus = (byte) i;
                    break;
                }
            }
            // Drops matching an effect already running are cancelled: indices 0–2 against
            // bonusType 1–3, and indices 3–6 against a nonzero shieldLevel, powerTimer, ballTimer
            // or invulnTimer.
            if (bonus == 0 && PangCanvas.bonusType == 1) {
                bonus = 127;
            } else if (bonus == 1 && PangCanvas.bonusType == 2) {
                bonus = 127;
            } else if (bonus == 2 && PangCanvas.bonusType == 3) {
                bonus = 127;
            } else if (bonus == 3 && PangCanvas.shieldLevel != 0) {
                bonus = 127;
            } else if (bonus == 4 && PangCanvas.powerTimer != 0) {
                bonus = 127;
            } else if (bonus == 5 && PangCanvas.ballTimer != 0) {
                bonus = 127;
            } else if (bonus == 6 && PangCanvas.invulnTimer != 0) {
                bonus = 127;
            }
        }
        return bonus;
    }

    /**
     * Bounces a live ball off solid tiles around its centre. The call ends early when the centre
     * cell is inside the 29×22 grid and lacks bit 0x8000. Otherwise a square of cells around the
     * centre is scanned. Each tile can flip velY on a top or bottom face, velX on a left or right
     * face, or both on a corner.
     */
    public final void resolveTileCollision() {
        if (!active || state != 0) {
            return;
        }
        short col = (short) (pixelX / PangCanvas.instance.spriteSizes[0]);
        short row = (short) (pixelY / PangCanvas.instance.spriteSizes[1]);
        if (col >= 0 && col < 29 && row >= 0 && row < 22
                && (PangCanvas.blockGrid[row * 29 + col] & 0x8000) == 0) {
            return;
        }
        // Bit 1: vertical bounce done, bit 2: horizontal bounce done
        byte bounced = 0;
        // m is the scan width and n the offset from the centre cell: 3 and 1 for kind 3, 5 and 2
        // otherwise. For example, centre cell (10, 5) scans columns 8–12 and rows 3–7.
        int m = 3;
        int n = 1;
        if (kind != 3) {
            m = 5;
            n = 2;
        }
        short i = (short) (col - n);
        short j = (short) (row - n);
        // Grid index of the scan row's first cell, at 29 cells per row.
        int k = j * 29 + i;
        for (int dy = 0; dy < m; dy++) {
            short cellCol = i;
            int cellIdx = k;
            // Rows outside 0..21 are skipped whole, but j and k still advance at the bottom.
            if (j >= 0 && j < 22) {
                for (int dx = 0; dx < m; dx++) {
                    short tile;
                    // Off-grid columns and tiles whose low five bits are 0, 23, 24 or 25 only move
                    // the cursor on.
                    if (cellCol < 0 || cellCol >= 29
                            || (tile = (short) (PangCanvas.blockGrid[cellIdx] & 0x1f)) == 0 || tile == 23 || tile == 24 || tile == 25) {
                        cellCol++;
                        cellIdx++;
                    } else {
                        int axis = 0;
                        // Tile edges in 16.16 fixed point.
                        int left = cellCol * (PangCanvas.instance.spriteSizes[0] << 16);
                        int top = j * (PangCanvas.instance.spriteSizes[1] << 16);
                        int right = left + (PangCanvas.instance.spriteSizes[0] << 16);
                        int bottom = top + (PangCanvas.instance.spriteSizes[1] << 16);
                        // Absolute distances from the centre to each tile edge line, used to pick
                        // the nearest face.
                        int distTop = posY - top;
                        if (distTop < 0) {
                            distTop = -distTop;
                        }
                        int distBottom = posY - bottom;
                        if (distBottom < 0) {
                            distBottom = -distBottom;
                        }
                        int distLeft = posX - left;
                        if (distLeft < 0) {
                            distLeft = -distLeft;
                        }
                        int distRight = posX - right;
                        if (distRight < 0) {
                            distRight = -distRight;
                        }
                        // margin widens the face test by a sixth of the radius. radius is size in
                        // fixed point.
                        int margin = (size / 6) << 16;
                        int radius = size << 16;
                        // Outcome for this tile. 3 means bounced; 1 or 2 mean a top or bottom face
                        // was missed sideways; 4 or 8 are added for a left or right face missed
                        // vertically. The sums 5, 6, 9 and 10 name corners.
                        byte h2 = 0;
                        // Vertical faces are skipped once a vertical bounce happened in this call.
                        if (bounced != 1) {
                            if (distTop < distBottom && distTop < radius) {
                                // Set when the cell across this face is solid or off the grid, so
                                // faces shared between adjacent tiles never bounce.
                                int ffHit = 0;
                                if (j - 1 < 0) {
                                    ffHit = 1;
                                } else {
                                    short bpT = (short) (PangCanvas.blockGrid[cellIdx - 29] & 0x1f);
                                    if (bpT != 0 && bpT != 23 && bpT != 24 && bpT != 25) {
                                        ffHit = 1;
                                    }
                                }
                                if (ffHit == 0 && posX >= left - margin && posX <= right + margin) {
                                    // Only a falling ball reflects off a top face. It is snapped
                                    // above the tile first so it cannot re-enter.
                                    if (velY >= 0) {
                                        posY = top - radius;
                                        // Outside stage 6 in mode 0, twice the per-tick increment
                                        // that move adds is taken off before flipping.
                                        if (PangCanvas.currentStage != 6 && mode != 1) {
                                            velY -= PangCanvas.stageTimes[PangCanvas.instance.unusedData[PangCanvas.currentStage * 4 + 3]][kind] << 1;
                                        }
                                        velY = -velY;
                                        h2 = 3;
                                        axis = 1;
                                    }
                                } else if (ffHit == 0) {
                                    h2 = 1;
                                }
                            } else if (distBottom < radius) {
                                int ffHit = 0;
                                if (j + 1 >= 22) {
                                    ffHit = 1;
                                } else {
                                    short bpT = (short) (PangCanvas.blockGrid[cellIdx + 29] & 0x1f);
                                    if (bpT != 0 && bpT != 23 && bpT != 24 && bpT != 25) {
                                        ffHit = 1;
                                    }
                                }
                                if (ffHit == 0 && posX >= left - margin && posX <= right + margin) {
                                    if (velY < 0) {
                                        posY = bottom + radius;
                                        velY = -velY;
                                        h2 = 3;
                                        axis = 1;
                                    }
                                } else if (ffHit == 0) {
                                    h2 = 2;
                                }
                            }
                        }
                        // Horizontal faces are tested only when this tile gave no vertical bounce
                        // and no horizontal bounce happened yet.
                        if (h2 != 3 && bounced != 2) {
                            if (distLeft < distRight && distLeft < radius) {
                                int ffHit = 0;
                                if (cellCol - 1 < 0) {
                                    ffHit = 1;
                                } else {
                                    short bpL = (short) (PangCanvas.blockGrid[cellIdx - 1] & 0x1f);
                                    if (bpL != 0 && bpL != 23 && bpL != 24 && bpL != 25) {
                                        ffHit = 1;
                                    }
                                }
                                if (ffHit == 0
                                        && posY >= top - margin
                                        && posY <= bottom + margin) {
                                    if (velX >= 0) {
                                        posX = left - radius;
                                        velX = -velX;
                                        h2 = 3;
                                        axis = 2;
                                    }
                                } else if (ffHit == 0) {
                                    h2 |= 4;
                                }
                            } else if (distRight < radius) {
                                int ffHit = 0;
                                if (cellCol + 1 >= 29) {
                                    ffHit = 1;
                                } else {
                                    short bpR = (short) (PangCanvas.blockGrid[cellIdx + 1] & 0x1f);
                                    if (bpR != 0 && bpR != 23 && bpR != 24 && bpR != 25) {
                                        ffHit = 1;
                                    }
                                }
                                if (ffHit == 0
                                        && posY >= top - margin
                                        && posY <= bottom + margin) {
                                    if (velX < 0) {
                                        posX = right + radius;
                                        velX = -velX;
                                        h2 = 3;
                                        axis = 2;
                                    }
                                } else if (ffHit == 0) {
                                    h2 |= 8;
                                }
                            }
                        }
                        // Corner hits: bounce off both axes when the corner lies inside the ball
                        if (bounced == 0 && h2 > 4) {
                            // Uses whole-pixel distances against half the radius. With size 12, p
                            // = 6, so a corner 3 px across and 4 px down gives 9 + 16 = 25 < 36
                            // and bounces.
                            int p = size >> 1;
                            int ay = distTop >> 16;
                            int by2 = distBottom >> 16;
                            int ax = distLeft >> 16;
                            int bx = distRight >> 16;
                            if (h2 == 5) {
                                if (ay * ay + ax * ax < p * p) {
                                    // Each component is turned away from the corner only if it
                                    // currently points toward it.
                                    if (velX > 0) {
                                        velX = -velX;
                                    }
                                    if (velY > 0) {
                                        velY = -velY;
                                    }
                                    h2 = 3;
                                    axis = 3;
                                }
                            } else if (h2 == 6) {
                                if (by2 * by2 + ax * ax < p * p) {
                                    if (velX > 0) {
                                        velX = -velX;
                                    }
                                    if (velY < 0) {
                                        velY = -velY;
                                    }
                                    h2 = 3;
                                    axis = 3;
                                }
                            } else if (h2 == 9) {
                                if (ay * ay + bx * bx < p * p) {
                                    if (velX < 0) {
                                        velX = -velX;
                                    }
                                    if (velY > 0) {
                                        velY = -velY;
                                    }
                                    h2 = 3;
                                    axis = 3;
                                }
                            } else if (h2 == 10 && by2 * by2 + bx * bx < p * p) {
                                if (velX < 0) {
                                    velX = -velX;
                                }
                                if (velY < 0) {
                                    velY = -velY;
                                }
                                h2 = 3;
                                axis = 3;
                            }
                        }
                        // After a bounce outside stage 6, a random nudge is queued in delay,
                        // scaled by 200 in mode 0 and by 100 otherwise.
                        if (PangCanvas.currentStage != 6 && h2 == 3) {
                            if (mode == 0) {
                                delay = PangCanvas.instance.nextRandom(100) * 200;
                            } else {
                                delay = PangCanvas.instance.nextRandom(100) * 100;
                            }
                        }
                        // bounced collects axis bits, with corners counting as both. Once it
                        // reaches 3, the scan ends by forcing dy to m and breaking.
                        if (axis != 0) {
                            bounced |= axis;
                            if (bounced == 3) {
                                dy = m;
                                break;
                            }
                        }
                        cellCol++;
                        cellIdx++;
                    }
                }
            }
            j++;
            k += 29;
        }
    }

    /**
     * Axis-aligned overlap of rectangle (x, y, w, h) with a square of side size whose corner lies
     * size/2 left of and above the ball's pixel. Only live state-0 balls can overlap.
     */
    public final boolean overlaps(int x, int y, int w, int h) {
        if (!active || state != 0) {
            return false;
        }
        byte overlap = 0;
        int ey = pixelY - (size >> 1);
        int ex = pixelX - (size >> 1);
        byte esize = size;
        // An axis overlaps when the rectangle starts inside the square, or starts before it and
        // reaches past its start. With ex = 10 and esize = 8, x = 15 hits, and x = 4 with w = 7
        // hits since 10 < 11.
        if (x > ex) {
            if (x < ex + esize) {
                overlap = 1;
            }
        } else if (ex < x + w) {
            overlap = 1;
        }
        if (y > ey) {
            if (y < ey + esize) {
                overlap |= 2;
            }
        } else if (ey < y + h) {
            overlap |= 2;
        }
        return overlap == 3;
    }

    /**
     * Keeps a live ball inside screenSize by reflecting at each edge, then refreshes the pixel
     * copies.
     */
    public final void clampToBounds() {
        if (!active || state != 0) {
            return;
        }
        // At the floor, mode 0 resets the rebound to 4/7 of the stage's table speed for the kind.
        // For example, 70000·4/7 = 40000 upward, regardless of the incoming speed.
        if (posY + (size << 16) > PangCanvas.instance.screenSize[1] << 16) {
            posY = (PangCanvas.instance.screenSize[1] - size) << 16;
            if (mode == 0) {
                velY = -(PangCanvas.scoreTable[PangCanvas.instance.unusedData[PangCanvas.currentStage * 4 + 1]][kind] * 4 / 7);
            } else {
                velY = -velY;
            }
        } else if (posY - (size << 16) < 0) {
            posY = size << 16;
            int absVelY = velY;
            if (absVelY < 0) {
                absVelY = -absVelY;
            }
            if (absVelY < 3000 && mode == 0) {
                velY = 3000;
            } else {
                velY = -velY;
            }
        }
        if (posX - (size << 16) < 0) {
            posX = size << 16;
            velX = -velX;
        } else if (posX + (size << 16) > PangCanvas.instance.screenSize[0] << 16) {
            posX = (PangCanvas.instance.screenSize[0] - size) << 16;
            velX = -velX;
        }
        pixelX = posX >> 16;
        pixelY = posY >> 16;
    }

    // Coefficients of the ball's circle equation used for hit tests
    public final void updateHitCoeffs() {
        hitA = -(posX >> 11);
        hitB = -(posY >> 11);
        // With centre (100, 50) px and size 10 the centre is (1600, 800) in sixteenths and hitC =
        // 1600² + 800² − 25600, so a point exactly 10 px away sums to 0.
        hitC = (posX >> 12) * (posX >> 12)
                + (posY >> 12) * (posY >> 12) - (size * size << 8);
    }

    /**
     * Revives this slot at fixed-point (x, y). dir is the sign multiplied into velX, type becomes
     * mode and colorIdx becomes kind.
     */
    public final void activate(int x, int y, byte dir, byte type,
            byte colorIdx) {
        active = true;
        state = 0;
        animTimer = 0;
        posX = x;
        posY = y;
        pixelX = posX >> 16;
        pixelY = posY >> 16;
        mode = type;
        kind = colorIdx;
        delay = 0;
        size = (byte) (PangCanvas.instance.ballFrameSize[kind * 2] >> 1);
        if (mode == 0) {
            // Mode 0 starts with no vertical speed and a horizontal speed from stage tables that
            // grows with kind.
            velX = (PangCanvas.instance.enemyCounts[PangCanvas.instance.unusedData[PangCanvas.currentStage * 4]] + kind * PangCanvas.instance.enemyOffsets[PangCanvas.instance.unusedData[PangCanvas.currentStage * 4 + 2]]) * dir;
            velY = 0;
            // A mode 0 kind 3 ball gets a radius one pixel below half its frame.
            if (colorIdx == 3) {
                size--;
            }
        } else {
            // Mode 1 starts moving diagonally at fixed speeds, downward.
            velX = 45000 * dir;
            velY = 70000;
        }
        frame = 0;
    }

    /**
     * Advances a live ball one tick and spends the delay nudge.
     */
    public final void move() {
        if (!active || state != 0) {
            return;
        }
        posX += velX + delay;
        posY += velY;
        delay = 0;
        pixelX = posX >> 16;
        pixelY = posY >> 16;
        if (mode == 0) {
            velY += PangCanvas.stageTimes[PangCanvas.instance.unusedData[PangCanvas.currentStage * 4 + 3]][kind];
            int yA = velY;
            if (yA < 0) {
                yA = -yA;
            }
            // If the increment pushes |velY| above the stage's scoreTable cap, it is undone, so
            // velY stops growing past the cap.
            if (yA > PangCanvas.scoreTable[PangCanvas.instance.unusedData[PangCanvas.currentStage * 4 + 1]][kind]) {
                velY -= PangCanvas.stageTimes[PangCanvas.instance.unusedData[PangCanvas.currentStage * 4 + 3]][kind];
            }
        }
    }

    /**
     * Draws a live ball centred on its position, offset by (6, 3). Mode 0 picks image kind, and
     * mode 1 picks 4 + kind·3 + frame.
     */
    public final void draw(Graphics g) {
        if (!active || state != 0) {
            return;
        }
        int half = PangCanvas.instance.ballFrameSize[kind * 2] >> 1;
        if (mode == 0) {
            PangCanvas.instance.drawSpriteFlipped(PangCanvas.graphics, PangCanvas.ballImages, kind,
                    FRAMES[PangCanvas.currentStage % 4], (posX >> 16) - half + 6, (posY >> 16) - half + 3,
                    0, 0);
        } else {
            PangCanvas.instance.drawSpriteFlipped(PangCanvas.graphics, PangCanvas.ballImages, 4 + kind * 3 + frame,
                    FRAMES[PangCanvas.currentStage % 4], (posX >> 16) - half + 6, (posY >> 16) - half + 3,
                    0, 0);
        }
    }

    /**
     * Draws while animTimer runs, including in state 1, at the saved pixel. Ticks 1–2 use the
     * first frame and later ticks the second, from sprite 16 + (kind − 1)·2. For example, a kind 1
     * ball that is hit becomes kind 2 and shows sprites 18 then 19.
     */
    public final void drawExplosion(Graphics g) {
        if (!active || animTimer == 0) {
            return;
        }
        int expFrame = 0;
        if (animTimer > 2) {
            expFrame = 1;
        }
        short spriteIdx = (short) (16 + ((kind - 1) * 2 + expFrame));
        short w2 = (short) (PangCanvas.instance.ballFrameSize[spriteIdx * 2] >> 1);
        short h2 = (short) (PangCanvas.instance.ballFrameSize[spriteIdx * 2 + 1] >> 1);
        PangCanvas.instance.drawSpriteFlipped(PangCanvas.graphics, PangCanvas.ballImages,
                spriteIdx, FRAMES[PangCanvas.currentStage % 4],
                savedX - w2 + 6, savedY - h2 + 3, 0, 0);
    }
}
