/*
 * A falling pickup. spawn places it with a 16.16 fixed-point height and a 100-tick life. update
 * moves it down each tick until it rests on the screen bottom or a solid grid cell, steps its
 * animation phase, and applies a per-type effect to PangCanvas statics when hitTest returns 3.
 * render draws it and blinks it during its last 30 ticks.
 */
import javax.microedition.lcdui.Graphics;

public final class Bonus {
	public boolean alive = false;
	public int x;
	public int yFixed;
	public byte type;
	public short life;
	public byte frame;
	private byte phase;
	private byte dir;

	/**
	 * Type 3 runs phase 0,1,2,1,0,1… Type 4 alternates 0,1.
	 * Other types keep phase 0.
	 */
	private void stepPhase() {
		if (type == 3) {
			phase += dir;
			if (phase < 0 || phase > 2) {
				dir = (byte) (-dir);
				// Adding dir twice after the flip moves phase back inside 0..2: phase 2 with dir 1
				// becomes 3, dir turns to -1, and phase then goes to 1.
				phase += dir + dir;
			}
		} else if (type == 4) {
			phase++;
			if (phase == 2) {
				phase = 0;
			}
		}
	}

	public final void spawn(int vx, int vy, byte vtype) {
		alive = true;
		x = vx;
		yFixed = vy << 16;
		type = vtype;
		life = 100;
		phase = 0;
		dir = 1;
		// This is the same sprite index that render computes, taken at phase 0: type 5 gives 5+2+1
		// = 8, and type 8 gives 8+2+1+4 = 15.
		frame = (byte) (type + phase);

		if (type > 3)
			frame += 2;
		if (type > 4)
			frame = (byte) (frame + 1);
		if (type > 7) {
			frame += 4;
		}
	}

	public final void update() {
		if (!alive) {
			return;
		}
		life--;
		// Life starts at 100, so the pickup expires on its 100th update, and that update still
		// runs to the end.
		if (life == 0) {
			alive = false;
		}
		// 130000/65536 is just under 2 pixels of fall per tick.
		yFixed += 130000;
		stepPhase();

		if ((yFixed >> 16)
				+ PangCanvas.instance.iconBounds[1] >= PangCanvas.instance.screenSize[1]) {
			yFixed = PangCanvas.instance.screenSize[1]
					- PangCanvas.instance.iconBounds[1] << 16;
		} else {
			short tx = (short) (x / PangCanvas.instance.spriteSizes[0]);
			short ty = (short) (((yFixed >> 16) + PangCanvas.instance.iconBounds[1]) / PangCanvas.instance.spriteSizes[1]);
			// The grid is 29 cells wide and holds the cell type in the low 5 bits. Types 23 to 25
			// let the pickup keep falling; any other nonzero type stops it on the cell's top edge.
			int cell = PangCanvas.blockGrid[ty * 29 + tx] & 31;
			if (cell != 0) {
				if (cell != 23 && cell != 24 && cell != 25) {
					yFixed = ty * PangCanvas.instance.spriteSizes[1]
							- PangCanvas.instance.iconBounds[1] << 16;
				}
			}
		}

		byte result = PangCanvas.instance.hitTest(x
				- ((PangCanvas.instance.iconBounds[0] >> 1) - 2),
				(yFixed >> 16)
						- ((PangCanvas.instance.iconBounds[1] >> 1) - 2),
				PangCanvas.instance.iconBounds[0] - 4,
				PangCanvas.instance.iconBounds[1] - 4);
		if (result == 3) {
			alive = false;
			PangCanvas.instance.playMusic(PangCanvas.breakBrickMusic);
			// Integer division applies here: at stage 20 this adds 500*20/40 = 250, for 750 in
			// all.
			PangCanvas.score += 500 + 500 * PangCanvas.currentStage / 40;
			if (type < 3) {
				PangCanvas.lastHundreds = type;
				PangCanvas.bonusType = (byte) (type + 1);
			} else if (type == 3) {
				PangCanvas.shieldLevel = 1;
			} else if (type == 4) {
				PangCanvas.powerTimer = 1;
			} else if (type == 5) {
				PangCanvas.ballTimer = 70;
			} else if (type == 6) {
				PangCanvas.invulnTimer = 70;
				PangCanvas.stageTime += 100;
			} else if (type == 7) {
				if (PangCanvas.lives < 4) {
					PangCanvas.lives++;
					PangCanvas.menuReturn = 0;
				}
			} else if (type > 7) {
				PangCanvas.score += 2000 + 2000 * PangCanvas.currentStage / 20;
				PangCanvas.bonusTimer = 8;
				PangCanvas.scoreX = (short) (x + (PangCanvas.instance.iconBounds[0] >> 1));
				PangCanvas.scoreY = (short) ((short) (yFixed >> 16) + 3);
			}
		}
	}

	public final void render(Graphics g) {
		if (!alive) {
			return;
		}
		int frame = (int) (type + phase);
		if (type > 3)
			frame += 2;
		if (type > 4)
			frame++;
		if (type > 7)
			frame += 4;
		if (life > 30 || PangCanvas.frameCounter % 4 == 0) {
			PangCanvas.instance.drawSpriteAt(PangCanvas.graphics,
					PangCanvas.iconImages, frame,
					x + (6 - (PangCanvas.instance.iconBounds[0] >> 1)),
					(yFixed >> 16) + 3, 0, 0);
		}
	}
}
