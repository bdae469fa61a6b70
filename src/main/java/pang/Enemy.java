/*
 * Drives one enemy of kind 0, 1 or 2 (the walker, jumper and diver logic), with update advancing
 * it one tick and draw rendering it from the shared sprite tables. Each update lowers the
 * cooldown, tests overlaps with GameCanvas.balls and the zone mask, runs the kind's movement state
 * machine, and then advances the animation, which sets spriteIndex for both draw and the hit
 * boxes. State is split between phase (0 is normal movement, higher values are hit and death
 * stages), action (the current move) and animState (the animation row chosen through setState).
 * spawn has to run before update or draw, since it sets kind, the timers and, for kind 1, the
 * effects array. Score, tickCounter, blinkTimer, spawnCount and the ball and enemy arrays are
 * static state shared through GameCanvas.
 */
package pang;

public final class Enemy implements GameConstants {

	/**
	 * Index into the animation row animState; advanceFrame steps it every second tick and wraps it
	 * at frameCount.
	 */
	public byte frame;
	
	/**
	 * The frame whose sprite advanceFrame chose this tick, kept after frame moves on; updateDiver
	 * and draw index ARC_STEPS and FRAME_MAP with it.
	 */
	public byte prevFrame;
	
	/**
	 * savedFrame, savedAction and savedTimer hold kind 2 state that checkHits stores for its
	 * 18-tick hit reaction and stepAction restores.
	 */
	public byte savedFrame;
	
	public byte frameCount;
	
	public byte animState;
	
	/**
	 * Kind 1 only: four slots of (x, y, age); age 0 marks a free slot, and draw shows a slot of
	 * age n with sprite 23 + n.
	 */
	public short[] effects;
	
	/**
	 * For kind 0 the stages run 1 stunned, 2 launched, 3 flattened; for kinds 1 and 2, phase 1 is
	 * a hit reaction and phase 2 ends in removal.
	 */
	public byte phase;

	public boolean alive;
	
	public int posX;
	
	public int posY;
	
	/**
	 * 1 means moving toward smaller x and is drawn mirrored with transform 2; 2 means toward
	 * larger x.
	 */
	public byte facing;
	
	public byte kind;
	
	public byte action;
	
	public byte savedAction;
	
	public byte spriteIndex;
	
	public byte hitCount;
	
	/**
	 * Per-tick displacement, set by aimToward or by the sway and walk code in updateJumper.
	 */
	public short stepX;
	
	public short stepY;
	
	/**
	 * Upward speed of a launched kind 0 enemy; it drops by one on every even tick, so the arc
	 * peaks and then falls.
	 */
	public byte fallSpeed;
	
	/**
	 * Kinds 1 and 2 decrement this every update and change action once it is used up.
	 */
	public short actionTimer;
	
	public short pauseTimer;
	
	public short savedTimer;

	/**
	 * While nonzero, checkHits ignores balls in phase 0; update lowers it by one each tick.
	 */
	public byte cooldown;

	/**
	 * Picks the sprite for the current frame before moving frame on, so each frame shows for two
	 * ticks and prevFrame names the frame just used; a flattened kind 0 enemy is removed when its
	 * animation wraps.
	 */
	private void advanceFrame()
	{
		if (kind == 0)
		{
			spriteIndex = WALKER_FRAMES[animState][frame];
		}
		else if (kind == 1)
		{
			spriteIndex = JUMPER_FRAMES[animState][frame];
		}
		else if (kind == 2)
		{
			spriteIndex = DIVER_FRAMES[animState][frame];
		}

		prevFrame = frame;

		if (GameCanvas.tickCounter %2 == 0 && ++frame == frameCount) {
			if (kind == 0 && phase == 3)
			{
				alive = false;
			}
			
			frame = 0;
		}	
	}

	/**
	 * Kind 2 transitions when actionTimer runs out: the rise (action 0) becomes the arc (1), the
	 * arc becomes a fly-off toward larger x (2), and after a hit phase 1 restores the enemy while
	 * phase 2 removes it.
	 */
	private void stepAction()
	{
		if (action == 0)
		{
			action = 1;
			setState((byte)1);
			// Frames take two ticks each, so this lasts about one pass of the arc animation.
			actionTimer = (short)((DIVER_FRAME_COUNTS[1] - 1) << 1);
		}
		else if (action == 1)
		{
			facing = 2;
			action = 2;
			setState((byte)0);
			actionTimer = 50 ;
		}
		else if (phase == 1)
		{
			// Phase 1 restores the action, frame and timer that checkHits saved before its 18-tick
			// hit reaction, and the animation of that action: action 2 flies with animation 0.
			action = savedAction;
			setState((byte) (action == 2 ? 0 : action));
			frame = savedFrame;
			phase = 0;
			actionTimer = savedTimer;
		}
		else if (phase == 2)
		{
			alive = false;
		}
	}

	/**
	 * Sets facing, actionTimer and a per-tick step so the larger axis distance is covered at v
	 * units a tick; e.g. from (100, 50) to (55, 60) with v 4: dX -45, dY 10, timer 45 / 4 = 11,
	 * stepX -4, stepY 0, facing 1, and integer division leaves 1 unit of x and all 10 of y
	 * uncovered.
	 */
	private void aimToward(int tX, int tY, int v)
	{
		int dX = tX - posX;
		int dY = tY - posY;
		facing = 2;
		if (dX < 0)
		{
			facing = 1;
		}

		int absX = dX;
		if (dX < 0)
		{
			absX = -absX;
		}

		int absY = dY;
		if (dY < 0)
		{
			absY = -absY;
		}

		int v2 = absX;
		if (absX < absY)
		{
			v2 = absY;
		}

		actionTimer = (short)(byte) (v2 / v);
		// A target nearer than v would give 0 steps and a division by zero below.
		if (actionTimer == 0)
		{
			actionTimer = 1;
		}

		// signed per-step movement toward the target
		stepX = (short)(dX / actionTimer);
		stepY = (short)(dY / actionTimer);
	}

	private void checkHits()
	{
		// Runs in phase 0 once cooldown is spent, or on every tick for a flattened kind 0 enemy.
		if (phase == 0 && cooldown == 0 || kind == 0 && phase == 3)
		{
			int posSX = (posX - SPRITE_SIZES[spriteIndex *2] / 2);
			int posSY = (posY - SPRITE_SIZES[spriteIndex *2 + 1] / 2);
			int sizeW = SPRITE_SIZES[spriteIndex *2] ;
			int sizeH = SPRITE_SIZES[spriteIndex *2 + 1] ;

			// A flattened kind 0 body is drawn across two sprite widths starting at posX - width;
			// its box starts 5 units in, is just under half a sprite width wide and 5 units
			// shorter.
			if (kind == 0 && phase == 3)
			{
				posSX = (posX - SPRITE_SIZES[spriteIndex *2] + 5);
				posSY += 5 ;
				sizeW = (SPRITE_SIZES[spriteIndex *2] - 5) >> 1;
				sizeH -= 5 ;

			}

			for (int i = 0; i < GameCanvas.ballCount; ++i)
			{
				boolean collision = GameCanvas.balls[i].overlaps(posSX, posSY, sizeW, sizeH);
				if (collision)
				{
					// A kind 2 hit also gives every live kind 2 enemy among the first four of
					// GameCanvas.enemies, itself included, a 100-tick cooldown.
					if (kind == 2) {
						savedFrame = frame;
						setState((byte) 2);
						phase = 1;
						savedAction = action;
						action = 3;
						savedTimer = actionTimer;
						actionTimer = 18;
						for (int j = 0; j < 4 ; ++j) {
							if (GameCanvas.enemies[j].kind == 2 && GameCanvas.enemies[j].alive)
							{
								GameCanvas.enemies[j].cooldown = 100;
							}
						}
					}

					// Kinds 0 and 1 pop the ball and ignore balls for 20 ticks; only kind 1 calls
					// trigger from here.
					if (kind == 0)
					{
						cooldown = 20;
						GameCanvas.balls[i].pop();
					}
					if (kind == 1)
					{
						cooldown = 20;
						GameCanvas.balls[i].pop();
						trigger();
					}
					// Only the first overlapping entry of GameCanvas.balls is handled in each
					// tick.
					break;
				}
			}
		}
	}

	private void checkZone()
	{
		// Only kinds 1 and 2 outside phase 2 take part, and only while blinkTimer is 0, so the
		// 60-tick timer is not restarted while it runs.
		if (phase != 2 && GameCanvas.blinkTimer == 0 && kind != 0)
		{
			int posSX = posX - SPRITE_SIZES[spriteIndex *2] / 2;
			int posSY = posY - SPRITE_SIZES[spriteIndex *2 + 1] / 2;
			int sizeW = SPRITE_SIZES[spriteIndex *2] ;
			int sizeH = SPRITE_SIZES[spriteIndex *2 + 1] ;
			byte zoneMask = GameCanvas.overlapMask(posSX, posSY, sizeW, sizeH);
			if (zoneMask == 3)
			{
				GameCanvas.blinkTimer = 60;
			}
		}
	}

	/**
	 * Returns false after dropping the enemy by VERTICAL_STEPS[kind] over an empty tile; otherwise
	 * returns true, and a landing on a tile other than 23 to 25 snaps the feet to the top of that
	 * tile and, in phase 0, switches to animation 0.
	 */
	private boolean moveVertically()
	{
		boolean isMobile = true;

		// tile directly below the sprite's feet
		short tileX = (short)(posX / TILE_SIZE[0]);
		short pivotY = (short)((posY + SPRITE_SIZES[1] / 2 - TILE_SIZE[1]) / TILE_SIZE[1]);
		short tileByte = (short) -1;
		// Rows from 21 on keep tileByte -1, which counts as ground; columns outside 0 to 27 read
		// as 0, so the enemy falls there.
		if (pivotY < 21)
		{
			if (tileX >= 0 && tileX < 28)
			{
				tileByte = (short)(GameCanvas.tileMap[(pivotY + 1) * 29 + tileX] & 31);
			}
			else
			{
				tileByte = (short)0;
			}
		}

		if (tileByte == 0)
		{
			posY += VERTICAL_STEPS[kind];
			if (animState != 1 && phase == 0)
			{
				setState((byte)1);
			}
			isMobile = false;
		}
		else if (animState != 0 && tileByte != 23 && tileByte != 24 && tileByte != 25)
		{
			// E.g. with tile height 8, sprite-0 height 16 and posY 101: pivotY is (101 + 8 - 8) /
			// 8 = 12, so posY becomes 13 * 8 - 8 = 96.
			posY = (pivotY + 1) * TILE_SIZE[1] - SPRITE_SIZES[1] / 2;
			if (phase == 0)
			{
				setState((byte)0);
			}
		}

		return isMobile;
	}

	private void addEffect()
	{
		// When all four slots are in use, nothing is added.
		for (int i = 0; i < 4; ++i)
		{
			if (effects[i*3 + 2] == 0)
			{
				effects[i*3] = (short)posX;
				effects[i*3 + 1] = (short)posY;
				effects[i*3 + 2] = 1;
				break;
			}
		}
	}

	private void chooseAction()
	{
		// From animation 0 it sinks with animation 4 toward y 60 or more at its own vertical
		// speed; in flight it cycles action 0 to 1 (wave), 1 to 2 (straight flight at speed 4) and
		// 2 to 0 (animation 2 pause).
		if (animState == 0)
		{
			setState((byte)4);
			int tx = posX ;
			int ty = 60 + GameCanvas.randomUpTo(30);
			aimToward(tx, ty, VERTICAL_STEPS[kind]);
			action = 0;
		}
		else if (animState == 4 || action != 0)
		{
			if (action == 0) 
			{
				setState((byte)1);
				actionTimer = (short)(byte)(20 + GameCanvas.randomUpTo(40));
				action = 1;
			}
			else if (action == 1)
			{
				setState((byte)1);
				int tx = 20 + GameCanvas.randomUpTo(40) * 2;
				int ty = 10 + GameCanvas.randomUpTo(10);
				aimToward(tx, ty, 4);
				action = 2;
			}
			else if (action == 2)
			{
				setState((byte)2);
				actionTimer = (short)(byte)(20 + GameCanvas.randomUpTo(40));
				action = 0;
			}
		}
		else if (animState == 2)
		if (GameCanvas.randomUpTo(100) < 30) 
		{
			setState((byte)4);
			int tx = posX ;
			int ty = 60 + GameCanvas.randomUpTo(30);
			aimToward(tx, ty, VERTICAL_STEPS[kind]);
			action = 0;
		}
		else
		{
			// updateJumper stops calling chooseAction during action 3, and only trigger sets
			// action back to 0.
			setState((byte)1);
			action = 3;
		}
		else if (phase == 1)
		{
			// The first hit leaves pauseTimer at 4, so the enemy re-aims at speed 8 on four
			// expiries and recovers on the fifth.
			if (pauseTimer-- == 0)
			{
				setState((byte)2);
				actionTimer = (short)(byte)(20+GameCanvas.randomUpTo(40));
				action = 0;
				phase = 0;
			}
			else
			{
				int tx = 20 + GameCanvas.randomUpTo(40) * 2;
				int ty = 10 + GameCanvas.randomUpTo(40);
				aimToward(tx, ty, 8);
				action = 0;
			}
		}
		else if (phase == 2)
		{
			// Reached once the second hit's animation 5 timer runs out.
			alive = false;
		}
	}

	private void setState(byte initialFrame)
	{
		// Kinds outside 0 to 2 keep the old frame count and sprite.
		this.animState = initialFrame;
		this.frame = 0;
		this.prevFrame = 0;
		
		if (kind == 0)
		{
			this.frameCount = WALKER_FRAME_COUNTS[this.animState];
			this.spriteIndex = WALKER_FRAMES[this.animState][this.frame];
		}
		else if (kind == 1)
		{
			this.frameCount = JUMPER_FRAME_COUNTS[this.animState];
			this.spriteIndex = JUMPER_FRAMES[this.animState][this.frame];
		}
		else if (kind == 2)
		{
			this.frameCount = DIVER_FRAME_COUNTS[this.animState];
			this.spriteIndex = DIVER_FRAMES[this.animState][this.frame];
		}
	}


	public final void spawn(int x, int y, byte kind, byte facing, byte timer)
	{
		this.posX = x;
		this.posY = y;
		this.kind = kind;
		this.facing = facing;
		this.phase = 0;
		this.cooldown = 0;

		this.setState((byte) 0);
		this.hitCount = 0;
		if (this.kind == 0)
		{
			this.pauseTimer = (short)(100 + GameCanvas.randomUpTo(50));
		}
		else if (this.kind == 1)
		{
			this.effects = new short[4 * 3];
			for (int i = 0; i < 12; ++i)
			{
				this.effects[i] = 0;
			}
			// Kind 1 waits out one pass of animation 0 and is immune to balls for the same number
			// of ticks.
			actionTimer = (short)(byte) ((JUMPER_FRAME_COUNTS[0]) << 1);
			cooldown = (byte)actionTimer;
			action = 0;
		}
		else if (this.kind == 2)
		{
			actionTimer = (short)timer;
			action = 0;
		}

		this.alive = true;
	}

	public final void trigger()
	{
		// Score is added before the kind checks, so kind 1 earns it even when it returns early;
		// e.g. level 20 gives 500 + 10000 / 40 = 750.
		GameCanvas.score += 500 + 500 * GameCanvas.currentLevel / 40;
		if (kind == 0)
		{
			// A first trigger stuns for 30 ticks, a second launches; in later phases only the
			// score changes.
			if (phase == 0)
			{
				GameCanvas.playMusic(GameCanvas.musicBreak);
				phase = 1;
				actionTimer = 30;
				setState((byte)2);
			}
			else if (phase == 1)
			{
				phase = 2;
				fallSpeed = 5;
				pauseTimer = 10;
				setState((byte)3);
			}
		}
		else if (kind == 1)
		{
			// The first counted hit throws it toward a random point at speed 6 with a trail, the
			// second plays animation 5 and ends it.
			if (animState == 0 || phase != 0)
			{
				return;
			}

			hitCount += 1;
			action = 0;

			if (hitCount == 1)
			{
				GameCanvas.playMusic(GameCanvas.musicBreak);
				setState((byte)3);
				int tx = 20 + 2 * GameCanvas.randomUpTo(40);
				int ty = 10 + GameCanvas.randomUpTo(40);
				aimToward(tx, ty, 6);
				pauseTimer = 4;
				phase = 1;
			}
			else
			{
				GameCanvas.playMusic(GameCanvas.musicBreak);
				actionTimer = (short)(byte) ((JUMPER_FRAME_COUNTS[5] - 1) << 1);
				setState((byte)5);
				phase = 2;
			}
		}
		else if (kind == 2)
		{
			GameCanvas.playMusic(GameCanvas.musicBreak);
			--GameCanvas.spawnCount ; 
			if (GameCanvas.spawnCount == 0)
			{
				// Only the trigger that brings spawnCount to zero adds this bonus, e.g. 2000 +
				// 40000 / 40 = 3000 at level 20.
				GameCanvas.score += 2000 + 2000 * GameCanvas.currentLevel / 40;
			}
			
			actionTimer = (short)(byte) ((DIVER_FRAME_COUNTS[3] - 1) << 1);
			setState((byte)3);
			action = 3;
			phase = 2;
		}
	}	

	private void updateDiver()
	{
		// With the post-decrement, a timer of t acts on the (t + 1)th update; action 3 leaves the
		// enemy in place.
		if (actionTimer-- <= 0)
		{
			stepAction();
		}

		if (action == 0)
		{
			posX += HORIZONTAL_STEPS[2];
			posY -= VERTICAL_STEPS[2];
		}
		else if (action == 1)
		{
			facing = 2;
			// Frames 3 to 9 of the arc face toward smaller x.
			if (prevFrame > 2 && prevFrame < 10)
			{
				facing = 1;
			} 
			posX += ARC_STEPS[prevFrame *2];
			posY += ARC_STEPS[prevFrame *2 + 1];
		}
		else if (action == 2)
		{
			posX += HORIZONTAL_STEPS[2];
			posY += VERTICAL_STEPS[2];
			if ((posX - SPRITE_SIZES[spriteIndex *2] / 2) > FIELD_SIZE[0])
			{
				alive = false;
			}
		}
	}

	private void tickEffects()
	{
		for (int i = 0; i < 4; ++i)
		{
			if (effects[i*3 + 2] != 0)
			{
				// updateJumper adds and ages in the same tick, so a new slot leaves update at age
				// 2 and is freed once it passes 4.
				++effects[i*3 + 2];
				if (effects[i*3 + 2] > 4)
				{
					effects[i*3 + 2] = 0;
				}
			}
		}
	}

	private void updateWalker()
	{
		if (pauseTimer != 0)
		{
			pauseTimer--;
		}

		if (phase == 3)
		{
			// Pinned to the floor by sprite 36's height until pauseTimer, set to 10 on landing,
			// runs out.
			posY = FIELD_SIZE[1] - (SPRITE_SIZES[73] / 2);
			if (pauseTimer == 0)
			{
				alive = false;
			}
		}
		else if (phase == 2)
		{
			if (moveVertically() && pauseTimer == 0)
			{

				GameCanvas.playMusic(GameCanvas.musicBreak);
				pauseTimer = 10;
				phase = 3;
				posY = FIELD_SIZE[1] - (SPRITE_SIZES[73] / 2);
				setState((byte)4);
			}
			else
			{
				int horizontalStep = HORIZONTAL_STEPS[kind];
				horizontalStep <<= 1;
				if (facing == 1)
				{
					horizontalStep = -horizontalStep;
				}
				
				posX += horizontalStep;

				if (GameCanvas.tickCounter % 2 == 0)
				{
					// From 5, dropping every second tick, the enemy rises for about ten ticks,
					// matching the 10-tick pauseTimer that blocks an early landing.
					fallSpeed--;
				}
				posY -= fallSpeed;
			}
		}
		else if (phase == 1)
		{
			moveVertically();

			// trigger sets 30, and the post-decrement reaches 0 on the 31st update.
			if (actionTimer-- == 0)
			{
				phase = 0;
				setState((byte)0);
			}
		}
		else
		{
			if (moveVertically())
			{
				int horizontalStep = HORIZONTAL_STEPS[kind];
				horizontalStep <<= 1;
				if (facing == 1)
				{
					horizontalStep = -horizontalStep;
				}
				
				posX += horizontalStep;
			}

		}

		// Launched enemies, and walkers whose spawn pauseTimer has run out, are removed on leaving
		// the field; otherwise the enemy turns around at the edges.
		if (phase == 2 || phase == 0 && pauseTimer == 0)
		{
			if (posX + (SPRITE_SIZES[spriteIndex *2] / 2) < 0 || posX > FIELD_SIZE[0])
			{
				alive = false;
			}
		}
		else if ((posX - (SPRITE_SIZES[spriteIndex *2] / 2)) < 0 && facing == 1)
		{
			posX = (SPRITE_SIZES[spriteIndex *2] / 2);
			facing = 2;
		}
		else if ((posX + SPRITE_SIZES[spriteIndex *2] / 2) > FIELD_SIZE[0] && facing == 2)
		{
			posX = FIELD_SIZE[0] - (SPRITE_SIZES[spriteIndex *2] / 2);
			facing = 1;
		}
	}

	private void updateJumper()
	{
		// actionTimer is decremented even in action 3, because its test comes before action != 3.
		if (actionTimer-- <= 0 && action != 3)
		{
			chooseAction();
		}
		else if (animState == 4)
		{
			// The horizontal step flips sign every five ticks, so the sinking enemy sways.
			stepX = (short)(HORIZONTAL_STEPS[kind]);
			if (GameCanvas.tickCounter % 10 > 4)
			{
				stepX = (short)(-stepX);
			}
			posX += stepX;
			posY += VERTICAL_STEPS[kind];
		}
		else if (animState == 1)
		{
			if (action == 1)
			{
				if (facing == 2)
				{
					// The timer is at least 0 here, so timer % 8 runs 0 to 7; facing 2 walks
					// WAVE_STEPS forward as the timer falls, facing 1 backward.
					posX += WAVE_STEPS[(7 - (actionTimer % 8)) *2];
					posY += WAVE_STEPS[(7 - (actionTimer % 8)) *2 + 1];
				}
				else
				{
					posX += WAVE_STEPS[(actionTimer % 8) *2];
					posY += WAVE_STEPS[(actionTimer % 8) *2 + 1];
				}
			}
			else if (action == 2)
			{
				posX += stepX;
				posY += stepY;
			}
			else if (action == 3)
			{
				stepX = (short)(HORIZONTAL_STEPS[kind]);
				if (facing == 1)
				{
					stepX = (short)(-stepX);
				}
				posX += stepX;
			}
		}
		else if (phase == 1)
		{
			// Phase 1 leaves a trail entry on each tick that has a free slot.
			addEffect();
			posX += stepX;
			posY += stepY;
		}

		tickEffects();

		if ((posX + (SPRITE_SIZES[spriteIndex *2] / 2)) < 0 || (posX - (SPRITE_SIZES[spriteIndex *2] / 2)) > FIELD_SIZE[0]
			|| (posY + (SPRITE_SIZES[spriteIndex *2 + 1] / 2)) < 0 || (posY - (SPRITE_SIZES[spriteIndex *2 + 1] / 2)) > FIELD_SIZE[1]
		)
		{
			alive = false;
		}
	}

	public final void update()
	{
		// Hits and the zone are tested with last tick's sprite box before the kind logic moves the
		// enemy; advanceFrame runs last so the sprite matches any state set this tick.
		if (!alive)
		{
			return;
		}
		
		if (cooldown != 0)
		{
			cooldown--;
		}

		checkHits();
		checkZone();

		if (kind == 0)
		{
			updateWalker();
		}
		else if (kind == 1)
		{
			updateJumper();
		}
		else if (kind == 2)
		{
			updateDiver();
		}
		
		advanceFrame();
	}

	public final void draw()
	{
		if (!alive)
		{
			return;
		}
		
		// Each sprite is placed from its centre minus half its size, shifted by (6, 11); trail
		// sprites are drawn first so the body covers them.
		int trans = 0;
		if (facing == 1) 
		{
			trans = 2;
		}


		if (kind == 1)
		{
			for (int i = 0; i < 4; ++i)
			{
				if (effects[i*3 + 2] != 0)
				{
					GameCanvas.instance.drawFrame(GameCanvas.currentGraphics, GameCanvas.enemySheet, 23 + effects[i*3 + 2], effects[i*3] - SPRITE_SIZES[(23 + effects[i*3 + 2]) * 2] / 2 + 6, effects[i*3 + 1] - SPRITE_SIZES[(23 + effects[i*3 + 2]) * 2 + 1] / 2 + 11, 0, 0);
				}
			}
		}
		
		if (kind == 2)
		{
			// Kind 2 takes its transform from FRAME_MAP for the arc frame just shown, and
			// transform 1 while flying off.
			if (action == 1)
			{
				trans = FRAME_MAP[prevFrame];
			}
			else if (action == 2)
			{
				trans = 1;
			}
		}
		
		if (kind == 0 && phase == 3) 
		{
			// drawn as two halves, the right one mirrored
			int rpposX = posX - SPRITE_SIZES[spriteIndex *2] + 6;
			int rpposY = posY - (SPRITE_SIZES[spriteIndex*2+1] / 2) + 11;
			
			GameCanvas.instance.drawFrame(GameCanvas.currentGraphics, GameCanvas.enemySheet, spriteIndex, rpposX, rpposY, 0, 0);
			// The mirrored half starts where the left one ends, so the pair spans posX - width to
			// posX + width before the offset.
			rpposX = rpposX + SPRITE_SIZES[spriteIndex *2];
			GameCanvas.instance.drawFrame(GameCanvas.currentGraphics, GameCanvas.enemySheet, spriteIndex, rpposX, rpposY, 0, 2);
		}
		else
		{
			int rpposX = posX - (SPRITE_SIZES[spriteIndex *2] / 2) + 6 ;
			int rpposY = posY - (SPRITE_SIZES[spriteIndex *2 + 1] / 2) + 11 ;
			GameCanvas.instance.drawFrame(GameCanvas.currentGraphics, GameCanvas.enemySheet, spriteIndex, rpposX, rpposY, 0, trans);
		}
	}
}
