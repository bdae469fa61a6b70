/*
 * Three kinds of enemy share this class, selected by kind: 0 walks along the block grid under
 * gravity, 1 moves through timed flights and dives, and 2 follows table-driven patrol steps. Each
 * tick, update lowers cooldown, tests ball overlaps and the hitTest box, runs the kind's movement,
 * and then advances the animation. timer counts down the current step, mode, subState and animSeq
 * choose the next step, and setState swaps the animation sequence and resets its frame.
 */
import javax.microedition.lcdui.Graphics;

public final class Enemy {
	public boolean active;
	public int x;
	public int y;
	public byte facing;
	public byte kind;
	public byte mode;
	public byte spriteId;
	public byte frameIdx;
	public byte frameCount;
	public byte animSeq;

	public byte subState;
	public byte lastFrame;
	/**
	 * Holds four slots of three shorts each (x, y and age); an age of 0 marks a free slot.
	 */
	public short[] trail;

	public byte hits;
	public byte startFrame;
	public short timer;
	public short counter;
	public short dx;
	public short dy;
	public byte fallSpeed;
	public byte savedMode;
	public short savedTimer;
	/**
	 * While this is nonzero, checkCollisions ignores balls; for kind 1, spawn sets it equal to the
	 * first timer.
	 */
	public byte cooldown;

	/**
	 * lastFrame keeps the frame chosen before the index advances on every second frameCounter
	 * tick, so patrol and paint read the frame being shown.
	 */
	private void updateFrame() {
		if (kind == 0) {
			spriteId = PangCanvas.turretFrames[animSeq][frameIdx];
		} else if (kind == 1) {
			spriteId = PangCanvas.shotFrames[animSeq][frameIdx];
		} else if (kind == 2) {
			spriteId = PangCanvas.enemyFrames[animSeq][frameIdx];
		}
		lastFrame = frameIdx;
		if (PangCanvas.frameCounter % 2 == 0) {
			frameIdx++;
			if (frameIdx == frameCount) {
				frameIdx = 0;
			}
		}
	}

	/**
	 * Kind 2 calls this when its timer runs out. Mode 0 becomes mode 1 for one pass of animation
	 * 1, and mode 1 becomes the 50-tick mode 2 facing right. A hit reaction restores the saved
	 * mode, frame and timer, and a dying enemy is removed.
	 */
	private void nextPhase() {
		if (mode == 0) {
			mode = 1;
			setState((byte) 1);
			// Frames advance every second tick, so (count-1)*2 ticks covers one pass: 6 frames
			// give 10 ticks.
			timer = (short) ((PangCanvas.instance.ballTable2[1] - 1) * 2);
		} else if (mode == 1) {
			facing = 2;
			mode = 2;
			setState((byte) 0);
			timer = 50;
		} else if (subState == 1) {
			mode = savedMode;
			setState((byte) (mode == 2 ? 0 : mode));
			frameIdx = startFrame;
			subState = 0;
			timer = savedTimer;
		} else if (subState == 2) {
			active = false;
		}
	}

	/**
	 * Moves along the longer axis at speed pixels per tick. From (10,10) to (70,40) at speed 6,
	 * the longer axis is 60, so timer is 10 and dx, dy are 6 and 3.
	 */
	private void aimAt(int tx, int ty, int speed) {
		int dx1 = tx - x;
		int dy1 = ty - y;
		int adx;
		int ady;

		facing = 2;
		if (dx1 < 0)
			facing = 1;
		adx = dx1;
		if (dx1 < 0)
			adx = -adx;
		ady = dy1;
		if (dy1 < 0)
			ady = -ady;
		int longer = adx;
		if (adx < ady)
			longer = ady;
		timer = (byte) (longer / speed);
		// The minimum of 1 keeps the divisions below from dividing by zero when the target is
		// closer than speed.
		if (timer == 0)
			timer = 1;
		this.dx = (short) (dx1 / timer);
		this.dy = (short) (dy1 / timer);
	}

	/**
	 * Tests the box centred on x, y, sized by the enemyBounds pair for the current spriteId,
	 * against all 20 balls. The first overlapping ball ends the scan.
	 */
	private void checkCollisions() {
		if (subState != 0 || cooldown != 0) {
			return;
		}
		for (int i = 0; i < 20; i++) {
			if (PangCanvas.balls[i].overlaps(x
					- (PangCanvas.instance.enemyBounds[spriteId * 2] >> 1), y
					- (PangCanvas.instance.enemyBounds[spriteId * 2 + 1] >> 1),
					PangCanvas.instance.enemyBounds[spriteId * 2],
					PangCanvas.instance.enemyBounds[spriteId * 2 + 1])) {
				if (kind == 0) {
					cooldown = 20;
					PangCanvas.balls[i].launch();
				}
				if (kind == 1) {
					cooldown = 20;
					PangCanvas.balls[i].launch();
					onHit();
					return;
				}
				// Kind 2 enters an 18-tick hit reaction and saves mode, timer and frame for
				// nextPhase to restore. It also gives every active kind 2 enemy in slots 0 to 3,
				// itself included, 100 ticks of cooldown.
				if (kind == 2) {
					startFrame = frameIdx;
					setState((byte) 2);
					subState = 1;
					savedMode = mode;
					mode = 3;
					savedTimer = timer;
					timer = 18;
					for (int j = 0; j < 4; j++) {
						if (PangCanvas.enemies[j].kind == 2
								&& PangCanvas.enemies[j].active) {
							PangCanvas.enemies[j].cooldown = 100;
						}
					}
					return;
				}
				return;
			}
		}
	}

	private void checkDanger() {
		// hitTimer is set to 60 only when hitTest returns 3; the check is skipped for kind 0, for
		// dying enemies, and while hitTimer is already running.
		if (subState == 2 || PangCanvas.hitTimer != 0 || kind == 0) {
			return;
		}
		int result = PangCanvas.instance.hitTest(x
				- (PangCanvas.instance.enemyBounds[spriteId * 2] >> 1), y
				- (PangCanvas.instance.enemyBounds[spriteId * 2 + 1] >> 1),
				PangCanvas.instance.enemyBounds[spriteId * 2],
				PangCanvas.instance.enemyBounds[spriteId * 2 + 1]);
		if (result == 3) {
			PangCanvas.hitTimer = 60;
		}
	}

	/**
	 * Returns true when the enemy is supported and false while it falls. subState 2 always counts
	 * as supported, and so does a position outside the grid, where cell stays -1.
	 */
	private boolean applyGravity() {
		if (subState == 2) {
			return true;
		}
		short tx = (short) (x / PangCanvas.instance.spriteSizes[0]);
		// Row ty+1 is the row holding the bottom edge. With cell height 8, height 16 and y 30, the
		// bottom is at 38, ty is 3, and row 4 spans 32 to 39; landing then sets y to 24 so the
		// bottom rests on 32.
		short ty = (short) ((y + (PangCanvas.instance.enemyBounds[1] >> 1) - PangCanvas.instance.spriteSizes[1]) / PangCanvas.instance.spriteSizes[1]);
		short cell = -1;
		if (ty < 21 && tx >= 0 && tx < 28) {
			cell = (short) (PangCanvas.blockGrid[(ty + 1) * 29 + tx] & 31);
		}
		if (cell == 0) {
			y += PangCanvas.instance.enemySizesB[kind];
			if (animSeq != 1 && subState == 0) {
				setState((byte) 1);
			}
			return false;
		} else {
			if (animSeq != 0) {
				if (cell == 23 || cell == 24 || cell == 25) {
					return true;
				}
				y = (ty + 1) * PangCanvas.instance.spriteSizes[1]
						- (PangCanvas.instance.enemyBounds[1] >> 1);
				if (subState == 0) {
					setState((byte) 0);
				}
			}
			return true;
		}
	}

	/**
	 * Stores the position in the first free trail slot with age 1; when all four slots are in use,
	 * the position is dropped.
	 */
	private void recordPosition() {
		for (int i = 0; i < 4; i++) {
			if (trail[i * 3 + 2] == 0) {
				trail[i * 3] = (short) x;
				trail[i * 3 + 1] = (short) y;
				trail[i * 3 + 2] = 1;
				return;
			}
		}
	}

	/**
	 * Kind 1 calls this when its timer runs out outside mode 3. From animation 0 it dives to
	 * height 60 plus random(30). A dive leads to a looping move in mode 1, then an aimed flight in
	 * mode 2, then a pause in animation 2. After the pause it dives again when random(100) is
	 * below 30, and otherwise drifts sideways in mode 3 until it leaves the screen.
	 */
	private void chooseAction() {
		if (animSeq == 0) {
			setState((byte) 4);
			aimAt(x, 60 + PangCanvas.instance.random(30), PangCanvas.instance.enemySizesB[kind]);
			mode = 0;
		} else if (animSeq != 4 && mode == 0) {
			if (animSeq == 2) {
				int choice = PangCanvas.instance.random(100);
				if (choice < 30) {
					setState((byte) 4);
					aimAt(x, 60 + PangCanvas.instance.random(30),
							PangCanvas.instance.enemySizesB[kind]);
					mode = 0;
				} else {
					setState((byte) 1);
					mode = 3;
				}
			} else if (subState == 1) {
				if (counter-- != 0) {
					aimAt(20 + PangCanvas.instance.random(40) * 2,
							10 + PangCanvas.instance.random(40), 8);
					mode = 0;
				} else {
					setState((byte) 2);
					timer = (byte) (20 + PangCanvas.instance.random(40));
					mode = 0;
					subState = 0;
				}
			} else if (subState == 2) {
				active = false;
			}
		} else if (mode == 0) {
			setState((byte) 1);
			timer = (byte) (20 + PangCanvas.instance.random(40));
			mode = 1;
		} else if (mode == 1) {
			setState((byte) 1);
			aimAt(20 + PangCanvas.instance.random(40) * 2, 10 + PangCanvas.instance.random(10), 4);
			mode = 2;
		} else if (mode == 2) {
			setState((byte) 2);
			timer = (byte) (20 + PangCanvas.instance.random(40));
			mode = 0;
		}
	}

	private void setState(byte state) {
		animSeq = state;
		frameIdx = 0;
		lastFrame = 0;
		if (kind == 0) {
			frameCount = PangCanvas.instance.turretSheet[animSeq];
			spriteId = PangCanvas.turretFrames[animSeq][frameIdx];
		} else if (kind == 1) {
			frameCount = PangCanvas.instance.enemyPalette[animSeq];
			spriteId = PangCanvas.shotFrames[animSeq][frameIdx];
		} else if (kind == 2) {
			frameCount = PangCanvas.instance.ballTable2[animSeq];
			spriteId = PangCanvas.enemyFrames[animSeq][frameIdx];
		}
	}

	public final void spawn(int px, int py, byte type, byte dir, byte t) {
		x = px;
		y = py;
		kind = type;
		facing = dir;
		subState = 0;
		cooldown = 0;
		setState((byte) 0);
		hits = 0;

		if (kind == 0) {
			// counter sets how long a walker turns back at the screen edges; once it reaches zero,
			// the walker may leave the screen and is removed.
			counter = (short) (100 + PangCanvas.instance.random(50));
		} else if (kind == 1) {
			trail = new short[12];
			for (int i = 0; i < 12; i++) {
				trail[i] = 0;
			}
			timer = (byte) (PangCanvas.instance.enemyPalette[0] * 2);
			cooldown = (byte) timer;
			mode = 0;
		} else if (kind == 2) {
			timer = t;
			mode = 0;
		}
		active = true;
	}

	public final void onHit() {
		PangCanvas.score += 500 + 500 * PangCanvas.currentStage / 40;
		if (kind == 0) {
			// A walker's first hit stuns it for 30 ticks. The second hit throws it upward with
			// fallSpeed 5 for the 10-tick arc in updateWalker.
			if (subState == 0) {
				subState = 1;
				timer = 30;
				setState((byte) 2);
				return;
			}
			if (subState == 1) {
				subState = 2;
				fallSpeed = 5;
				counter = 10;
				setState((byte) 3);
			}
		} else if (kind == 1) {
			// Hits are ignored before the enemy appears (animation 0) and during a dash or death.
			// The second counted hit starts the death animation, after which chooseAction removes
			// the enemy.
			if (animSeq == 0 || subState != 0) {
				return;
			}
			hits++;
			mode = 0;
			if (hits == 1) {
				setState((byte) 3);
				aimAt(20 + PangCanvas.instance.random(40) * 2, 10 + PangCanvas.instance.random(40), 6);
				counter = 4;
				subState = 1;
			} else {
				timer = (byte) ((PangCanvas.instance.enemyPalette[5] - 1) * 2);
				setState((byte) 5);
				subState = 2;
			}
		} else if (kind == 2) {
			PangCanvas.enemyCount--;
			// Destroying the last counted enemy adds a larger bonus: at stage 20 it is
			// 2000+2000*20/40 = 3000.
			if (PangCanvas.enemyCount == 0) {
				PangCanvas.score += 2000 + 2000 * PangCanvas.currentStage / 40;
			}
			timer = (byte) ((PangCanvas.instance.ballTable2[3] - 1) * 2);
			setState((byte) 3);
			mode = 3;
			subState = 2;
		}
	}

	private void patrol() {
		// timer-- compares the old value, so nextPhase runs once the timer was already 0 or below.
		// Mode 3 (hit reaction or death) adds no movement.
		if (timer-- <= 0) {
			nextPhase();
		}
		if (mode == 0) {
			x += PangCanvas.instance.enemySizes[2];
			y -= PangCanvas.instance.enemySizesB[2];
		} else if (mode == 1) {
			facing = 2;
			// ballTable holds one x,y step per frame, so the path follows the animation; frames 3
			// to 9 face left.
			if (lastFrame > 2 && lastFrame < 10) {
				facing = 1;
			}
			x += PangCanvas.instance.ballTable[lastFrame * 2];
			y += PangCanvas.instance.ballTable[lastFrame * 2 + 1];
		} else if (mode == 2) {
			x += PangCanvas.instance.enemySizes[2];
			y += PangCanvas.instance.enemySizesB[2];
			if (x - (PangCanvas.instance.enemyBounds[spriteId * 2] >> 1) > PangCanvas.instance.screenSize[0]) {
				active = false;
			}
		}
	}

	private void tickMarks() {
		for (int i = 0; i < 4; i++) {
			if (trail[i * 3 + 2] != 0) {
				trail[i * 3 + 2]++;
				if (trail[i * 3 + 2] > 4) {
					trail[i * 3 + 2] = 0;
				}
			}
		}
	}

	private void updateWalker() {
		if (counter != 0) {
			counter--;
		}
		// After a death arc the walker is pinned to the screen bottom until counter runs out.
		if (subState == 3) {
			y = PangCanvas.instance.screenSize[1]
					- (PangCanvas.instance.enemyBounds[73] >> 1);
			if (counter == 0) {
				active = false;
			}
		} else if (subState == 2) {
			// applyGravity returns true at once in subState 2, so landing comes exactly when
			// counter reaches 0, ten ticks after onHit set it. Until then fallSpeed drops by 1
			// every second tick, so y rises and then falls.
			if (applyGravity() && counter == 0) {
				PangCanvas.instance.playMusic(PangCanvas.breakBrickMusic);
				counter = 10;
				subState = 3;
				y = PangCanvas.instance.screenSize[1]
						- (PangCanvas.instance.enemyBounds[73] >> 1);
				setState((byte) 4);
			} else {
				int step = PangCanvas.instance.enemySizes[kind] * 2;
				if (facing == 1) {
					step = -step;
				}
				x += step;
				if (PangCanvas.frameCounter % 2 == 0) {
					fallSpeed--;
				}
				y -= fallSpeed;
			}
		} else if (subState == 1) {
			applyGravity();
			// The old timer value is compared, so a stun of 30 lasts 31 ticks.
			if (timer-- == 0) {
				subState = 0;
				setState((byte) 0);
			}
		} else {
			// A walker moves sideways only while supported, so a falling walker drops straight
			// down.
			if (applyGravity()) {
				int step = PangCanvas.instance.enemySizes[kind] * 2;
				if (facing == 1) {
					step = -step;
				}
				x += step;
			}
		}

		// Flying walkers, and walking ones whose counter is 0, are removed once they pass off
		// either side. All others turn around at the edges and are clamped inside the screen.
		if (subState == 2 || (subState == 0 && counter == 0)) {
			if (x + (PangCanvas.instance.enemyBounds[spriteId * 2] >> 1) < 0
					|| x > PangCanvas.instance.screenSize[0]) {
				active = false;
				return;
			}
		} else {
			if (x - (PangCanvas.instance.enemyBounds[spriteId * 2] >> 1) < 0
					&& facing == 1) {
				x = PangCanvas.instance.enemyBounds[spriteId * 2] >> 1;
				facing = 2;
				return;
			}
			if (x + (PangCanvas.instance.enemyBounds[spriteId * 2] >> 1) > PangCanvas.instance.screenSize[0]
					&& facing == 2) {
				x = PangCanvas.instance.screenSize[0]
						- (PangCanvas.instance.enemyBounds[spriteId * 2] >> 1);
				facing = 1;
			}
		}
	}

	public final void update() {
		if (!active) {
			return;
		}
		if (cooldown != 0) {
			cooldown--;
		}
		checkCollisions();
		checkDanger();
		if (kind == 0) {
			updateWalker();
		} else if (kind == 1) {
			updateShooter();
		} else if (kind == 2) {
			patrol();
		}
		updateFrame();
	}

	private void updateShooter() {
		// While timer runs, and always in mode 3, the current animation picks the move; when the
		// timer runs out, chooseAction picks the next step.
		if (timer-- > 0 || mode == 3) {
			if (animSeq == 4) {
				dx = (short) PangCanvas.instance.enemySizes[kind];
				if (PangCanvas.frameCounter % 10 > 4) {
					dx = (short) (-dx);
				}
				x += dx;
				y += PangCanvas.instance.enemySizesB[kind];
			} else if (animSeq == 1) {
				if (mode == 1) {
					// enemyIndex holds 8 x,y steps indexed by timer mod 8; facing right walks them
					// in reverse order.
					if (facing == 2) {
						x += PangCanvas.instance.enemyIndex[(7 - timer % 8) * 2];
						y += PangCanvas.instance.enemyIndex[(7 - timer % 8) * 2 + 1];
					} else {
						x += PangCanvas.instance.enemyIndex[timer % 8 * 2];
						y += PangCanvas.instance.enemyIndex[timer % 8 * 2 + 1];
					}
				} else if (mode == 2) {
					x += dx;
					y += dy;
				} else if (mode == 3) {
					dx = (short) PangCanvas.instance.enemySizes[kind];
					if (facing == 1) {
						dx = (short) (-dx);
					}
					x += dx;
				}
			} else if (subState == 1) {
				// Dashes after a hit record each position so paint can draw the trail.
				recordPosition();
				x += dx;
				y += dy;
			}
		} else {
			chooseAction();
		}
		tickMarks();

		// The enemy is removed once its box is wholly outside the screen on any side.
		if (x + (PangCanvas.instance.enemyBounds[spriteId * 2] >> 1) < 0
				|| x - (PangCanvas.instance.enemyBounds[spriteId * 2] >> 1) > PangCanvas.instance.screenSize[0]
				|| y + (PangCanvas.instance.enemyBounds[spriteId * 2 + 1] >> 1) < 0
				|| y - (PangCanvas.instance.enemyBounds[spriteId * 2 + 1] >> 1) > PangCanvas.instance.screenSize[1]) {
			active = false;
		}
	}

	public final void paint(Graphics g) {
		if (!active) {
			return;
		}
		int transform = 0;
		if (facing == 1) {
			transform = 8192;
		}

		if (kind == 1) {
			for (int i = 0; i < 4; i++) {
				// Each trail mark uses sprite 23 plus its age and is centred on the recorded
				// point, with the same +6, +3 draw offset as the enemy.
				if (trail[i * 3 + 2] != 0) {
					PangCanvas.instance.drawSpriteAt(PangCanvas.graphics,
							PangCanvas.enemyAtlas, 23 + trail[i * 3 + 2],
							trail[i * 3]
									- (PangCanvas.instance.enemyBounds[(23 + trail[i * 3 + 2]) * 2] >> 1)
									+ 6, trail[i * 3 + 1]
									- (PangCanvas.instance.enemyBounds[(23 + trail[i * 3 + 2]) * 2 + 1] >> 1)
									+ 3, 0, 0);
				}
			}
		}

		if (kind == 2) {
			if (mode == 1) {
				transform = PangCanvas.instance.ballBounds[lastFrame];
			} else if (mode == 2) {
				transform = 8372;
			}
		}

		// A landed walker is drawn as two copies side by side; the second is one sprite width to
		// the right and takes a final argument of 2.
		if (kind == 0 && subState == 3) {
			int drawX = x - PangCanvas.instance.enemyBounds[spriteId * 2] + 6;
			int drawY = y - (PangCanvas.instance.enemyBounds[spriteId * 2 + 1] >> 1)
					+ 3;
			PangCanvas.instance.drawSpriteAt(PangCanvas.graphics,
					PangCanvas.enemyAtlas, spriteId, drawX, drawY, 0, 0);
			drawX += PangCanvas.instance.enemyBounds[spriteId * 2];
			PangCanvas.instance.drawSpriteAt(PangCanvas.graphics,
					PangCanvas.enemyAtlas, spriteId, drawX, drawY, 0, 2);
			return;
		}
		PangCanvas.instance.drawSpriteAt(PangCanvas.graphics,
				PangCanvas.enemyAtlas, spriteId, x
						- (PangCanvas.instance.enemyBounds[spriteId * 2] >> 1) + 6,
				y - (PangCanvas.instance.enemyBounds[spriteId * 2 + 1] >> 1) + 3,
				0, transform);
	}

}
