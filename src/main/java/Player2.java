/*
 * Runs the player's shot, whose mode comes from PangCanvas.bonusType in start. Modes 0 and 1 fire
 * one shot rising 4 px a tick. Mode 3 rises to a tile and then holds for two timed phases. Mode 2
 * fires four shots, with x in 16.16 fixed point, that rise 6 px a tick while the outer two drift
 * sideways. update asks advanceSlot about the top, edges and tiles, hitBall about balls and
 * hitEnemy about enemies, passing positions through curX and curY. The shot ends when deactivate
 * clears active, or in mode 2 when every slot is idle.
 */
import javax.microedition.lcdui.Graphics;

public final class Player2 {
    public boolean active = false;

    public byte mode;

    public byte frame;

    /**
     * Pixel line set by start for single shots. It is the clip height and the lower end of the
     * shot's vertical span in hit tests.
     */
    public int floorY;

    /**
     * Scratch position shared by update and the helpers. It is set before a call and holds
     * advanceSlot's stop point after it; curY = -1 marks a broken tile.
     */
    private int curX;

    private int curY;

    /**
     * Per mode 2 shot: 0 idle, 1 flying, 2 stuck until slotTimer runs out.
     */
    public byte[] slotState;

    /**
     * Mode 3 stage: 0 rising, 1 holding for 30 ticks, 2 holding for 15 more.
     */
    public byte phase;

    public int[] slotX = new int[4];

    public byte[] slotTimer;

    public int[] slotY = new int[4];

    public byte phaseTimer;

    public Player2() {
        slotState = new byte[4];
        slotTimer = new byte[4];
    }

    /**
     * Returns true when shot i must stop, leaving the stop point in curX/curY. Mode 2 stops at the
     * left or right screen edge. A shot with y2 ≤ 0 stops at the top. Otherwise tiles below the
     * shot tip are tested, and solid ones stop it.
     */
    private boolean advanceSlot(byte i) {
        int x2 = slotX[i];
        int y2 = slotY[i];
        boolean stop = false;
        if (x2 < 0 && mode == 2) {
            curY = y2;
            // Clamps to half the shot width from the edge, in fixed point.
            curX = (PangCanvas.instance.shotSizes[10] / 2) << 16;
            stop = true;
        } else if ((x2 >> 16) + PangCanvas.instance.shotSizes[10] / 2 >= PangCanvas.instance.screenSize[0] && mode == 2) {
            curY = y2;
            curX = (PangCanvas.instance.screenSize[0] - PangCanvas.instance.shotSizes[10] / 2) << 16;
            stop = true;
        } else {
            if (y2 > 0) {
                if (mode == 2) {
                    int x = curX;
                    int y = curY;
                    // Samples rows curY to curY + 5. Outer shots shift 6666 per row, and 6 × 6666
                    // = 39996 matches the 40000 sideways drift per tick in update.
                    for (int j = 0; j < 6; j++) {
                        if (i == 0) {
                            x -= 6666;
                        } else if (i == 3) {
                            x += 6666;
                        }
                        short col = (short) ((x >> 16) / PangCanvas.instance.spriteSizes[0]);
                        short row = (short) ((y + j) / PangCanvas.instance.spriteSizes[1]);
                        short bp;
                        if (((bp = PangCanvas.blockGrid[row * 29 + col]) & 0x1f) == 0
                                || (bp & 0x1f) >= 23 && (bp & 0x1f) <= 25) {
                            continue;
                        }
                        // Stops just under the tile: the row's bottom edge minus half of
                        // shotSizes[11].
                        curY = (row + 1) * PangCanvas.instance.spriteSizes[1] - PangCanvas.instance.shotSizes[11] / 2;
                        curX = x;
                        stop = true;
                        return stop;
                    }
                    return stop;
                }
                int y = curY;
                // Non-mode-2 x2 is in pixels, so one column is used while four rows from curY are
                // tested.
                short col = (short) (x2 / PangCanvas.instance.spriteSizes[0]);
                for (int j = 0; j < 4; j++) {
                    short row = (short) ((y + j) / PangCanvas.instance.spriteSizes[1]);
                    short bp;
                    if (((bp = PangCanvas.blockGrid[row * 29 + col]) & 0x1f) == 0
                            || (bp & 0x1f) >= 23 && (bp & 0x1f) <= 25) {
                        continue;
                    }
                    curY = (row + 1) * PangCanvas.instance.spriteSizes[1];
                    // Tiles below 10 are breakable
                    if ((bp & 0x1f) < 10) {
                        // Scores 500 + 500·stage/40 by integer division, for example 512 on stage
                        // 1 and 1000 on stage 40.
                        PangCanvas.score += 500 + 500 * PangCanvas.currentStage / 40;
                        // Cleared first, so a nonzero value afterward comes from the calls in
                        // between.
                        PangCanvas.droppedBonus = 0;
                        PangCanvas.instance.fillBlocks(col, row);
                        PangCanvas.instance.playMusic(PangCanvas.breakBrickMusic);
                        if (PangCanvas.droppedBonus != 0) {
                            byte bType;
                            // droppedBonus − 1 is the bonus code. 6 becomes 8 + nextRandom(5), 4
                            // becomes 5, and 5 becomes 7, or a random 8 + nextRandom(5) when
                            // menuReturn is 0.
                            if ((bType = (byte) (PangCanvas.droppedBonus - 1)) == 6) {
                                bType = (byte) (8 + PangCanvas.instance.nextRandom(5));
                            } else if (bType == 4) {
                                bType = 5;
                            } else if (bType == 5) {
                                bType = 7;
                                if (PangCanvas.menuReturn == 0) {
                                    bType = (byte) (8 + PangCanvas.instance.nextRandom(5));
                                }
                            }
                            PangCanvas.instance.spawnBonusAt(bType, x2, y);
                        }
                        // Signals to mode 3 that the tile broke, so the shot ends instead of
                        // holding.
                        curY = -1;
                    }
                    stop = true;
                    return stop;
                }
                return stop;
            }
            // Reaching y ≤ 0 stops the shot at the top.
            curY = 0;
            curX = x2;
            stop = true;
        }
        return stop;
    }

    /**
     * Tests shot i against each live state-0 ball of the 20 and handles only the first hit, adding
     * score and calling the ball's launch.
     */
    private boolean hitBall(byte i) {
        int x2 = slotX[i];
        int y2 = slotY[i];
        boolean hit = false;
        for (int j = 0; j < 20; j++) {
            if (!PangCanvas.balls[j].active || PangCanvas.balls[j].state != 0) {
                continue;
            }
            if (mode == 2) {
                x2 = curX;
                y2 = curY;
                for (int k = 0; k < 6; k++) {
                    if (i == 0) {
                        x2 -= 6666;
                    } else if (i == 3) {
                        x2 += 6666;
                    }
                    // + binds before <<, so this is (y2 + k) << 4. That is sixteenths of a pixel,
                    // the unit of hitA and hitB, matching x2 >> 12.
                    int y = y2 + k << 4;
                    int x;
                    // Point lies inside the ball's circle
                    if ((x = x2 >> 12)
                            * x
                            + y
                            * y
                            + PangCanvas.balls[j].hitA
                            * x
                            + PangCanvas.balls[j].hitB
                            * y
                            + PangCanvas.balls[j].hitC < 0) {
                        int bs;
                        // Mode 2 scores half the kind's bonusScores value plus stage scaling. For
                        // example, 200 halves to 100, and stage 20 adds 100·20/40 = 50. Only this
                        // slot is freed.
                        PangCanvas.score += (bs = PangCanvas.instance.bonusScores[PangCanvas.balls[j].kind] >> 1) + bs
                                * PangCanvas.currentStage / 40;
                        PangCanvas.balls[j].launch();
                        slotState[i] = 0;
                        hit = true;
                        break;
                    }
                }
                if (hit) {
                    break;
                }
                continue;
            }
            // Outside mode 2, x2 and y2 are whole pixels.
            int y = y2 << 4;
            int x = x2 << 4;
            int dx;
            if ((dx = x2 - PangCanvas.balls[j].pixelX) < 0) {
                dx = -dx;
            }
            // Besides the circle test, a hit also counts when the ball is within size + 2 px
            // sideways and its pixelY lies between the tip y2 and floorY, treating the shot as a
            // vertical segment.
            if (x * x + y * y + PangCanvas.balls[j].hitA * x
                    + PangCanvas.balls[j].hitB * y
                    + PangCanvas.balls[j].hitC >= 0
                    && (dx > PangCanvas.balls[j].size + 2
                    || y2 > PangCanvas.balls[j].pixelY
                    || floorY <= PangCanvas.balls[j].pixelY)) {
                continue;
            }
            int bs;
            PangCanvas.score += (bs = PangCanvas.instance.bonusScores[PangCanvas.balls[j].kind]) + bs
                    * PangCanvas.currentStage / 40;
            PangCanvas.balls[j].launch();
            PangCanvas.instance.playMusic(PangCanvas.breakBrickMusic);
            deactivate();
            hit = true;
            break;
        }
        return hit;
    }

    /**
     * Tests shot i against active enemies with subState at most 1, using a box of enemyBounds
     * centred on each. Mode 2 needs the tip inside the box and frees only its slot. Other modes
     * need the span y2..floorY to reach the box, and mode 3 survives hits on kind 2.
     */
    private boolean hitEnemy(byte i) {
        int x2 = slotX[i];
        if (mode == 2) {
            // Mode 2 x is fixed point; this converts it to pixels to match enemy coordinates.
            x2 >>= 16;
        }
        int y2 = slotY[i];
        boolean hit = false;
        for (int j = 0; j < 4; j++) {
            if (!PangCanvas.enemies[j].active
                    || PangCanvas.enemies[j].subState > 1) {
                continue;
            }
            int ex = PangCanvas.enemies[j].x
                    - (PangCanvas.instance.enemyBounds[0] >> 1);
            int ey = PangCanvas.enemies[j].y
                    - (PangCanvas.instance.enemyBounds[1] >> 1);
            if (x2 < ex || x2 > ex + PangCanvas.instance.enemyBounds[0]
                    || y2 > ey + PangCanvas.instance.enemyBounds[1]) {
                continue;
            }
            if (mode == 2) {
                if (y2 < ey) {
                    continue;
                }
                slotState[i] = 0;
            } else {
                if (floorY < ey) {
                    continue;
                }
                if (mode == 3) {
                    if (PangCanvas.enemies[j].kind != 2) {
                        deactivate();
                    }
                } else {
                    deactivate();
                }
            }
            PangCanvas.enemies[j].onHit();
            hit = true;
            break;
        }
        return hit;
    }

    public final void deactivate() {
        active = false;
    }

    /**
     * Fires from PangCanvas.ballX/ballY (16.16), with mode taken from bonusType. Single shots
     * start 12 px above ballY, with floorY half of playerSizes[1] below it.
     */
    public final void start() {
        mode = PangCanvas.bonusType;
        active = true;
        phase = 0;
        phaseTimer = 0;
        if (mode == 2) {
            for (int i = 0; i < 4; ++i) {
                slotY[i] = (PangCanvas.ballY >> 16) + (PangCanvas.instance.playerSizes[1] >> 1) - 6;
            }
            // Slots 0 and 1 start at the left x, and slots 2 and 3 at the right. Only slots 0 and
            // 3 later drift, leftward and rightward.
            slotX[0] = ((PangCanvas.ballX >> 16) - PangCanvas.instance.shotSizes[10] + 3) << 16;
            slotState[0] = 1;
            slotTimer[0] = 0;
            slotX[1] = ((PangCanvas.ballX >> 16) - PangCanvas.instance.shotSizes[10] + 3) << 16;
            slotState[1] = 1;
            slotTimer[1] = 0;
            slotX[2] = ((PangCanvas.ballX >> 16) + 3) << 16;
            slotState[2] = 1;
            slotTimer[2] = 0;
            slotX[3] = ((PangCanvas.ballX >> 16) + 3) << 16;
            slotState[3] = 1;
            slotTimer[3] = 0;
        } else {
            frame = 0;
            floorY = (PangCanvas.ballY >> 16) + (PangCanvas.instance.playerSizes[1] >> 1);
            slotY[0] = floorY - (PangCanvas.instance.playerSizes[1] >> 1) - 12;
            slotX[0] = PangCanvas.ballX >> 16;
        }
    }

    public final void update() {
        if (!active) {
            return;
        }
        if (mode == 0 || mode == 1) {
            curY = slotY[0];
            // The top, a tile or an enemy ends the shot. A ball hit ends it inside hitBall.
            if (advanceSlot((byte) 0) || hitEnemy((byte) 0)) {
                deactivate();
                return;
            }
            if (hitBall((byte) 0) || hitEnemy((byte) 0)) {
                return;
            }
            slotY[0] -= 4;
            return;
        }
        // Mode 3 checks hits every tick, counts phaseTimer down to move from phase 1 to 2 and then
        // deactivate, and rises only in phase 0 until advanceSlot stops it.
        if (mode == 3) {
            curY = slotY[0];
            if (hitBall((byte) 0) || hitEnemy((byte) 0)) {
                return;
            }
            if (phaseTimer != 0) {
                if (--phaseTimer == 0) {
                    if (phase == 1) {
                        phase = 2;
                        phaseTimer = 15;
                    } else {
                        deactivate();
                    }
                }
            }
            if (phase == 0) {
                if (advanceSlot((byte) 0)) {
                    if (curY == -1) {
                        deactivate();
                        return;
                    }
                    // Holds at the stop point for 30 ticks.
                    slotY[0] = curY;
                    phase = 1;
                    phaseTimer = 30;
                    return;
                }
                slotY[0] -= 4;
                return;
            }
            return;
        }
        byte cnt = 0;
        for (int i = 0; i < 4; i++) {
            // A stuck slot frees when its 3-tick timer reaches 0.
            if (slotTimer[i] != 0 && --slotTimer[i] == 0) {
                slotState[i] = 0;
            }
            if (slotState[i] == 1) {
                curX = slotX[i];
                curY = slotY[i];
                if (advanceSlot((byte) i)) {
                    slotY[i] = curY;
                    slotX[i] = curX;
                    slotState[i] = 2;
                    slotTimer[i] = 3;
                } else if (!hitBall((byte) i) && !hitEnemy((byte) i)) {
                    // Moves 6 px up. The outer shots also move 40000 sideways, about 0.61 px.
                    slotY[i] -= 6;
                    if (i == 0) {
                        slotX[0] -= 40000;
                    } else if (i == 3) {
                        slotX[3] += 40000;
                    }
                }
            }
            if (slotState[i] != 0)
                cnt++;
        }
        // The shot ends once no slot is flying or stuck.
        if (cnt == 0)
            deactivate();
    }

    /**
     * Clips to the play area offset by (6, 3). Mode 2 draws each used slot with sprite 5 +
     * slotState/2, so 5 when flying and 6 when stuck, passing flip 2 for slots 2 and 3. Mode 3
     * uses sprite 3 + phase. Other modes are clipped at floorY and cycle frames 0–2 while shotMode
     * is 0.
     */
    public final void draw(Graphics g) {
        if (!active) {
            return;
        }
        if (mode == 2) {
            g.setClip(6, 3, PangCanvas.instance.screenSize[0], PangCanvas.instance.screenSize[1]);
            for (int i = 0; i < 4; i++) {
                int flip = 0;
                if (i > 1) {
                    flip = 2;
                }
                if (slotState[i] != 0) {
                    PangCanvas.instance.drawSpriteAt(PangCanvas.graphics, PangCanvas.shotImages,
                            5 + (slotState[i] >> 1), (slotX[i] >> 16) + 6 - PangCanvas.instance.shotSizes[10] / 2,
                            slotY[i] + 3, 0, flip);
                }
            }
            return;
        }
        g.setClip(6, 3, PangCanvas.instance.screenSize[0], floorY);
        if (mode == 3) {
            int f = 3;
            if (phase != 0) {
                f += phase;
            }
            PangCanvas.instance.drawSpriteAt(PangCanvas.graphics, PangCanvas.shotImages,
                    f, slotX[0] + 6 - PangCanvas.instance.shotSizes[0] / 2, slotY[0] + 3, 0, 0);
            return;
        }
        PangCanvas.instance.drawSpriteAt(PangCanvas.graphics, PangCanvas.shotImages,
                frame, slotX[0] + 6 - PangCanvas.instance.shotSizes[0] / 2, slotY[0] + 3, 0, 0);
        if (PangCanvas.shotMode == 0 && ++frame > 2) {
            frame = 0;
        }
    }
}
