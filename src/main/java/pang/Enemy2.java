/*
 * Simulates and draws one ball, kept in 16.16 fixed point (fixedX/fixedY) with whole-pixel copies
 * (pixelX/pixelY). spawn sets the kind, size and start speed; move adds speed, a one-step
 * knockback and, in mode 0, capped gravity; collideTiles pushes the ball out of solid tiles;
 * bounce clamps it to the field and refreshes the pixel copies. pop splits the ball into the next
 * kind, using the first inactive entry of GameCanvas.balls for the second half, or puts a kind-3
 * ball into state 1. Through popTimer, tick and paintEffect then play a short burst at the saved
 * spot, and tick clears active for state 1.
 */
package pang;

import javax.microedition.lcdui.Graphics;

// One ball, bouncing (mode 0) or floating (mode 1)
public final class Enemy2 implements GameConstants {
    /**
     * Levels 4 to 7 repeat this cycle, so level 5 and level 7 both draw with palette 1.
     */
    private static final int[] PALETTE_CYCLE = {0, 1, 2, 1}; // by level % 4
    /**
     * savedX/savedY keep the pixel position at the moment of pop, so the burst stays put while
     * this object moves on as one of the halves.
     */
    public int savedX, savedY, pixelX, pixelY;
    /**
     * knockback is extra X speed that move adds once and then clears; collideTiles sets it after a
     * contact.
     */
    public int hitA, hitB, hitC, knockback;
    public int velX, velY;
    /**
     * popTimer is 0 when there is no burst and runs 1 to 4 after a pop; state 0 is a live ball and
     * state 1 only shows the burst before vanishing.
     */
    public byte popTimer, state, mode, kind, size, frame;
    public boolean active;
    public int fixedX, fixedY;

    // advance animation frame and effect timer
    public final void tick() {
        if (!this.active) return;
        // Only live floating balls animate, cycling frame through 0, 1 and 2, which paint adds to
        // the floating frame index.
        if (this.state == 0 && this.mode == 1) {
            this.frame++;
            if (this.frame == 3) this.frame = 0;
        }
        // pop sets the timer to 1, so it reads 1 to 4 over the next ticks and returns to 0 on the
        // fourth tick, when a state-1 ball also goes inactive.
        if (this.popTimer != 0) {
            this.popTimer++;
            if (this.popTimer > 4) {
                this.popTimer = 0;
                if (this.state == 1) this.active = false;
            }
        }
    }

    // split: a free slot takes one half, this object becomes the other
    public final void pop() {
        this.popTimer = 1;
        this.savedX = this.pixelX;
        this.savedY = this.pixelY;
        // Kind 3 does not split and returns before pickDrop, so it never drops an item.
        if (this.kind == 3) {
            this.state = 1;
            return;
        }
        // The new size is half the first entry of the next kind's frame pair in BALL_FRAMES; both
        // halves get it.
        this.size = (byte)(BALL_FRAMES[(this.kind + 1) * 2] >> 1);
        int divisor = 4;
        int slot = 0;
        while (slot < GameCanvas.ballCount && GameCanvas.balls[slot].active) slot++;
        if (slot < GameCanvas.ballCount) {
            // The new half starts size pixels right of the old centre with flip 1, while this
            // object moves size pixels left with a negative velX.
            GameCanvas.balls[slot].spawn(this.fixedX + (this.size << 16), this.fixedY, (byte)1, this.mode, (byte)(this.kind + 1));
            if (this.mode == 0) {
                // dy is how far the new half sits above the player's vertical middle. Within 1.5
                // player heights the divisor drops from 4. For a height of 30 (limit 45): dy 10
                // gives 20/45+2 = 2, dy 30 gives 3 and dy 45 gives 4, so halves close to the
                // player jump higher.
                int dy = (GameCanvas.playerY >> 16) + (playerSize[1] >> 1) - GameCanvas.balls[slot].pixelY;
                if (dy > 0 && dy <= playerSize[1] + (playerSize[1] >> 1))
                    divisor = (dy * 2) / (playerSize[1] + (playerSize[1] >> 1)) + 2;
                GameCanvas.balls[slot].velY = -(bounceSpeeds[levelParams[GameCanvas.currentLevel * 4 + 1]][this.kind + 1] / divisor);
            } else {
                // Floating halves rise at a fixed 70000, about 1.07 pixels per move since one
                // pixel is 65536.
                GameCanvas.balls[slot].velY = -70000;
            }
        }
        this.kind++;
        this.pixelX -= this.size;
        // fixedX is rebuilt from whole pixels, which drops the sub-pixel fraction; fixedY is left
        // as it was.
        this.fixedX = this.pixelX << 16;
        this.knockback = 0;
        if (this.mode == 0) {
            this.velX = -(baseSpeeds[levelParams[GameCanvas.currentLevel * 4]] + this.kind * speedSteps[levelParams[GameCanvas.currentLevel * 4 + 2]]);
            // The divisor found for the new half is reused here, so both halves rise at the same
            // speed.
            this.velY = -(bounceSpeeds[levelParams[GameCanvas.currentLevel * 4 + 1]][this.kind] / divisor);
        } else {
            this.velX = -45000;
            this.velY = -70000;
        }
        this.frame = 0;
        int drop = pickDrop();
        if (drop != 127) GameCanvas.spawnBubble((byte)drop, this.savedX, this.savedY);
    }

    // chooses an item to drop, 127 for none
    private static byte pickDrop() {
        int i;
        byte result = 127;
        // If any item has a chance of exactly 100 for this level, result becomes 0, which skips
        // the early no-drop exit below.
        for (i = 0; i < 7; i++) {
            if (dropChances[GameCanvas.currentLevel * 7 + i] == 100) {
                result = 0;
                break;
            }
        }
        // Otherwise, a roll of 30 or less ends with no drop.
        if (GameCanvas.randomUpTo(100) <= 30 && result != 0) return result;
        int roll = (byte)GameCanvas.randomUpTo(100);
        int running = 0;
        // Cumulative pick: with chances 10, 20, ... a roll of 25 fails at 10 and succeeds at 30,
        // giving item 1. A roll beyond the total keeps the result from the first loop.
        for (i = 0; i < 7; i++) {
            running += dropChances[GameCanvas.currentLevel * 7 + i];
            if (roll < running) {
                result = (byte)i;
                break;
            }
        }
        // No drop when its weapon or effect is already on.
        if ((result == 0 && GameCanvas.weaponMode == 1)
                || (result == 1 && GameCanvas.weaponMode == 2)
                || (result == 2 && GameCanvas.weaponMode == 3)
                || (result == 3 && GameCanvas.shield != 0)
                || (result == 4 && GameCanvas.dynamiteStage != 0)
                || (result == 5 && GameCanvas.stopTimer != 0)
                || (result == 6 && GameCanvas.slowTimer != 0))
            result = 127;
        return result;
    }

    public final void collideTiles() {
        if (!active || state != 0) return;
        // The grid is 29 by 22 tiles, stored row-major. Neighbours are scanned only when the
        // centre is off the grid or its tile has bit 0x8000 set.
        int col = pixelX / tileSize[0];
        int row = pixelY / tileSize[1];
        if (col < 0 || col >= 29 || row < 0 || row >= 22
                || ((GameCanvas.tileMap[row * 29 + col] & 0x8000) != 0)) {
            byte sides = 0;
            // The window is 3x3 tiles for kind 3 and 5x5 otherwise, centred on the ball's tile.
            int radius = 3;
            int lo = 1;
            if (this.kind != 3) {
                radius = 5; lo = 2;
            }
            rows:
            for (int ty = (short)(row - lo), ri = (ty * 29 + (col - lo)); ty < row - lo + radius; ty++, ri += 29)
                for (int tx = (short)(col - lo), ci = ri; tx < col - lo + radius; tx++, ci++) {
                    short tt;
                    if (ty < 0 || ty >= 22 || tx < 0 || tx >= 29) continue;
                    // The low five bits are the tile type; types 0, 23, 24 and 25 are passable
                    // here and in every neighbour test below.
                    if ((tt = (short)(GameCanvas.tileMap[ci] & 31)) == 0 || tt == 23 || tt == 24 || tt == 25) continue;
                    int hit = 0;
                    int coll = tx * (tileSize[0] << 16);
                    int colt = ty * (tileSize[1] << 16);
                    int colr = coll + (tileSize[0] << 16);
                    int colb = colt + (tileSize[1] << 16);
                    int dTop = this.fixedY - colt; if (dTop < 0) dTop = -dTop;
                    int dBot = this.fixedY - colb; if (dBot < 0) dBot = -dBot;
                    int dLeft = this.fixedX - coll; if (dLeft < 0) dLeft = -dLeft;
                    int dRight = this.fixedX - colr; if (dRight < 0) dRight = -dRight;
                    // overlap lets the centre sit slightly past a tile's side and still land on
                    // its face; size 12 gives 2 pixels.
                    int overlap = (this.size / 6) << 16;
                    int fullR = this.size << 16;
                    byte blockedFrom = 0;
                    // sides records which axes already hit in this call (1 vertical, 2
                    // horizontal), so each axis is handled at most once.
                    if (sides != 1) {
                        if (dTop < dBot && dTop < fullR) {
                            boolean blocked = false;
                            short ab;
                            // A top face counts only if the tile above it is passable; faces
                            // shared with a solid neighbour or the grid edge are ignored.
                            if (ty - 1 < 0 || (ab = (short)(GameCanvas.tileMap[ci - 29] & 31)) != 0 && ab != 23 && ab != 24 && ab != 25) blocked = true;
                            if (!blocked) {
                                if (this.fixedX >= coll - overlap && this.fixedX <= colr + overlap) {
                                    if (this.velY >= 0) {
                                        this.fixedY = colt - fullR;
                                        if (GameCanvas.currentLevel != 6 && this.mode != 1)
                                            this.velY -= gravities[levelParams[GameCanvas.currentLevel * 4 + 3]][this.kind] << 1;
                                        this.velY = -this.velY;
                                        // Value 3 marks a resolved contact, which skips the side
                                        // tests and the corner test for this tile.
                                        blockedFrom |= 3;
                                        hit = 1;
                                    }
                                } else {
                                    // Bits 1, 2, 4 and 8 note a near face (top, bottom, left or
                                    // right) that the centre lies beside; together they pick a
                                    // corner below.
                                    blockedFrom |= 1;
                                }
                            }
                        } else if (dBot < fullR) {
                            boolean blocked = false;
                            short ab;
                            if (ty + 1 >= 22 || (ab = (short)(GameCanvas.tileMap[ci + 29] & 31)) != 0 && ab != 23 && ab != 24 && ab != 25) blocked = true;
                            if (!blocked) {
                                if (this.fixedX >= coll - overlap && this.fixedX <= colr + overlap) {
                                    if (this.velY < 0) {
                                        this.fixedY = colb + fullR;
                                        this.velY = -this.velY;
                                        blockedFrom |= 3;
                                        hit = 1;
                                    }
                                } else {
                                    blockedFrom |= 2;
                                }
                            }
                        }
                    }
                    // Side faces are tested unless this tile already gave a vertical hit or an
                    // earlier tile gave a horizontal one.
                    if (blockedFrom != 3 && sides != 2) {
                        if (dLeft < dRight && dLeft < fullR) {
                            boolean blocked = false;
                            short ab;
                            if (tx - 1 < 0 || (ab = (short)(GameCanvas.tileMap[ci - 1] & 31)) != 0 && ab != 23 && ab != 24 && ab != 25) blocked = true;
                            if (!blocked) {
                                if (this.fixedY >= colt - overlap && this.fixedY <= colb + overlap) {
                                    if (this.velX >= 0) {
                                        this.fixedX = coll - fullR;
                                        this.velX = -this.velX;
                                        blockedFrom |= 3;
                                        hit = 2;
                                    }
                                } else {
                                    blockedFrom |= 4;
                                }
                            }
                        } else if (dRight < fullR) {
                            boolean blocked = false;
                            short ab;
                            if (tx + 1 >= 29 || (ab = (short)(GameCanvas.tileMap[ci + 1] & 31)) != 0 && ab != 23 && ab != 24 && ab != 25) blocked = true;
                            if (!blocked) {
                                if (this.fixedY >= colt - overlap && this.fixedY <= colb + overlap) {
                                    if (this.velX < 0) {
                                        this.fixedX = colr + fullR;
                                        this.velX = -this.velX;
                                        blockedFrom |= 3;
                                        hit = 2;
                                    }
                                } else {
                                    blockedFrom |= 8;
                                }
                            }
                        }
                    }
                    // Only before any hit in this call. Values 5, 6, 9 and 10 are the top-left,
                    // bottom-left, top-right and bottom-right corners; other values do nothing.
                    if (sides == 0 && blockedFrom > 4) {
                        int rr = this.size >> 1;
                        int yT = dTop >> 16, yB = dBot >> 16;
                        int xL = dLeft >> 16, xR = dRight >> 16;
                        if (blockedFrom == 5) {
                            // This tests the squared whole-pixel distance to the corner against
                            // half the size squared. On contact each velocity part is turned to
                            // point away from that corner.
                            if (yT * yT + xL * xL < rr * rr) {
                                if (this.velX > 0) this.velX = -this.velX;
                                if (this.velY > 0) this.velY = -this.velY;
                                blockedFrom = 3; hit = 3;
                            }
                        } else if (blockedFrom == 6) {
                            if (yB * yB + xL * xL < rr * rr) {
                                if (this.velX > 0) this.velX = -this.velX;
                                if (this.velY < 0) this.velY = -this.velY;
                                blockedFrom = 3; hit = 3;
                            }
                        } else if (blockedFrom == 9) {
                            if (yT * yT + xR * xR < rr * rr) {
                                if (this.velX < 0) this.velX = -this.velX;
                                if (this.velY > 0) this.velY = -this.velY;
                                blockedFrom = 3; hit = 3;
                            }
                        } else if (blockedFrom == 10) {
                            if (yB * yB + xR * xR < rr * rr) {
                                if (this.velX < 0) this.velX = -this.velX;
                                if (this.velY < 0) this.velY = -this.velY;
                                blockedFrom = 3; hit = 3;
                            }
                        }
                    }
                    // Outside level 6 a resolved contact adds random sideways knockback; in mode 0
                    // a roll of 50 gives 10000, about 0.15 pixel for one move.
                    if (GameCanvas.currentLevel != 6 && blockedFrom == 3) {
                        this.knockback = this.mode == 0 ? (GameCanvas.randomUpTo(100) * 200) : (GameCanvas.randomUpTo(100) * 100);
                    }
                    if (hit != 0) {
                        // hit is 1 vertical, 2 horizontal or 3 corner; once both axes are covered
                        // the whole scan stops.
                        if ((sides |= hit) == 3) {
                            break rows;
                        }
                    }
                }
        }
    }

    public final boolean overlaps(int px, int py, int hitRadius, int hitSkip) {
        if (!this.active || state != 0) return false;
        boolean contact = false;
        // The ball is tested as a size-by-size square around its centre.
        int bx = this.pixelX - (this.size >> 1);
        int by = this.pixelY - (this.size >> 1);
        // Per axis, the box that starts later must begin before the other ends. With bx 90, size
        // 20 and px 105, 105 < 110 counts as contact; on the other axis hitSkip serves as the box
        // height.
        if ((px > bx) ? (px < bx + this.size) : (bx < px + hitRadius)) contact = true;
        boolean hit = contact;
        contact = (py > by) ? (py < by + this.size) : (by < py + hitSkip);
        return hit && contact;
    }

    public final void bounce() {
        if (!this.active || this.state != 0) return;
        if (this.fixedY + (this.size << 16) > fieldSize[1] << 16) {
            this.fixedY = (fieldSize[1] - this.size) << 16;
            // A grounded mode-0 ball always leaves at 4/7 of its table speed, whatever the impact
            // speed; 70000 gives 40000. Floating balls simply reflect.
            this.velY = this.mode == 0
                    ? -(bounceSpeeds[levelParams[GameCanvas.currentLevel * 4 + 1]][this.kind] * 4 / 7)
                    : -this.velY;
        } else if (this.fixedY - (this.size << 16) < 0) {
            this.fixedY = this.size << 16;
            // A slow mode-0 ball at the top is sent down at 3000 instead of being reflected, so it
            // cannot hover at the ceiling.
            if ((this.velY < 0 ? -this.velY : this.velY) < 3000 && this.mode == 0) {
                this.velY = 3000;
            } else {
                this.velY = -this.velY;
            }
        }
        if (this.fixedX - (this.size << 16) < 0) {
            this.fixedX = this.size << 16;
            this.velX = -this.velX;
        } else if (this.fixedX + (this.size << 16) > fieldSize[0] << 16) {
            this.fixedX = (fieldSize[0] - this.size) << 16;
            this.velX = -this.velX;
        }
        // The pixel copies are refreshed after clamping so that overlaps and paint see the
        // corrected spot.
        this.pixelX = this.fixedX >> 16;
        this.pixelY = this.fixedY >> 16;
    }

    // The ball is the circle x*x + y*y + hitA*x + hitB*y + hitC < 0 in 1/16-pixel units.
    public final void updateHitCoeffs() {
        this.hitA = -(this.fixedX >> 11);
        this.hitB = -(this.fixedY >> 11);
        // For a centre at pixel 10, fixedX >> 12 is 160 and hitA is -320. Size 8 gives a radius of
        // 128 sixteenths, and (8*8) << 8 = 16384 = 128 squared.
        this.hitC = (this.fixedX >> 12) * (this.fixedX >> 12)
                + (this.fixedY >> 12) * (this.fixedY >> 12)
                - ((this.size * this.size) << 8);
    }

    public final void spawn(int fx, int fy, byte flip, byte floating, byte tier) {
        this.active = true;
        this.state = 0;
        this.popTimer = 0;
        this.fixedX = fx;
        this.fixedY = fy;
        this.pixelX = this.fixedX >> 16;
        this.pixelY = this.fixedY >> 16;
        this.mode = floating;
        this.kind = tier;
        this.knockback = 0;
        // size is half the first entry of this kind's frame pair; a mode-0 kind-3 ball is one
        // pixel smaller.
        this.size = (byte)(BALL_FRAMES[this.kind * 2] >> 1);
        if (this.mode == 0) {
            // flip gives the direction, and speed grows by one step per kind; vertical speed
            // starts at 0 and move builds it with gravity.
            this.velX = flip * (baseSpeeds[levelParams[GameCanvas.currentLevel * 4]] + this.kind * speedSteps[levelParams[GameCanvas.currentLevel * 4 + 2]]);
            this.velY = 0;
            if (tier == 3) this.size = (byte)(this.size - 1);
        } else {
            this.velX = 45000 * flip;
            // pop overrides this downward speed with -70000 for split floating balls.
            this.velY = 70000;
        }
        this.frame = 0;
    }

    public final void move() {
        if (!this.active || this.state != 0) return;
        this.fixedX += this.velX + this.knockback;
        this.fixedY += this.velY;
        this.knockback = 0;
        this.pixelX = this.fixedX >> 16;
        this.pixelY = this.fixedY >> 16;
        if (this.mode == 0) {
            // Gravity that would push the speed above the table bounce speed is taken back: with a
            // cap of 70000, 69000 plus 2000 returns to 69000.
            this.velY += gravities[levelParams[GameCanvas.currentLevel * 4 + 3]][this.kind];
            int absVy = (this.velY < 0 ? -this.velY : this.velY);
            if (absVy > bounceSpeeds[levelParams[GameCanvas.currentLevel * 4 + 1]][this.kind])
                this.velY -= gravities[levelParams[GameCanvas.currentLevel * 4 + 3]][this.kind];
        }
    }

    public final void paint() {
        if (!this.active || this.state != 0) return;
        // drawR moves the drawing from the centre to the frame's corner; 6 and 11 offset the field
        // on screen.
        int drawR = BALL_FRAMES[this.kind * 2] >> 1;
        if (this.mode == 0) {
            GameCanvas.instance.drawFramePalette(GameCanvas.currentGraphics, GameCanvas.ballSheet, this.kind,
                    PALETTE_CYCLE[GameCanvas.currentLevel % 4], (this.fixedX >> 16) - drawR + 6, (this.fixedY >> 16) - drawR + 11, 0, 0);
        } else {
            // Floating balls have three frames per kind starting at 4, so kind 1 with frame 2
            // draws frame 9.
            GameCanvas.instance.drawFramePalette(GameCanvas.currentGraphics, GameCanvas.ballSheet, 4 + this.kind * 3 + this.frame,
                    PALETTE_CYCLE[GameCanvas.currentLevel % 4], (this.fixedX >> 16) - drawR + 6, (this.fixedY >> 16) - drawR + 11, 0, 0);
        }
    }

    public final void paintEffect() {
        if (!this.active || this.popTimer == 0) return;
        // Burst frames start at 16, two per kind: the first for timer 1 and 2, the second for 3
        // and 4. Kind 2 at timer 3 draws frame 19.
        int fi = 16 + ((this.kind - 1) * 2 + (this.popTimer > 2 ? 1 : 0));
        // rx and ry are half that frame's pair, so the burst is centred on the saved position.
        short rx = (short)(BALL_FRAMES[fi * 2] >> 1);
        short ry = (short)(BALL_FRAMES[fi * 2 + 1] >> 1);
        GameCanvas.instance.drawFramePalette(GameCanvas.currentGraphics, GameCanvas.ballSheet, fi,
                PALETTE_CYCLE[GameCanvas.currentLevel % 4], this.savedX - rx + 6, this.savedY - ry + 11, 0, 0);
    }
}
