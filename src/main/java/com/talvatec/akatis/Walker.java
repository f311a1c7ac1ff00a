/*
 * Moves a game object along a Path in fixed-point steps driven by elapsed time or, without a path,
 * just tracks the scroll position. update turns time into distance through the template moveSpeed
 * and per-point speeds, pays off pauses, crosses segment ends and writes scaled x and y. Type 9
 * also drives three child walkers. Type 10 starts a 96-unit ghost phase a quarter into a segment,
 * after which its base resets to a stored target point. Types 20 and up loop the path.
 */
package com.talvatec.akatis;

public final class Walker {

	final SpriteTemplate template;
	final Path path;
	public int level;
	public int type;
	public int health;
	public int dx;
	public int dy;
	public int cycleLength;
	public int fireInterval;
	public int x;
	public int y;
	public int dyingTimer;
	public int hitFlash;
	public Walker[] children;
	public int pathIndex;
	int baseX;
	int baseY;
	private int segmentProgress;
	int pauseRemaining;
	public int fxGhost;
	public int fyGhost;
	public int ghostPhase;
	public byte[] data;

	/**
	 * A template firePattern of 16 or more takes the template fireInterval; otherwise cycleLength
	 * -1 marks no cycle. A pathID out of range leaves path null, making update only track
	 * scrolling.
	 */
	public Walker(int kind, int elevation, int pathID, int row, int flags,
			SpriteTemplate template) {
		this.pathIndex = -1;

		this.dyingTimer = -1;
		this.hitFlash = 0;

		this.ghostPhase = -1;

		this.type = kind;
		this.template = template;
		this.level = elevation;
		// The row and flags arguments are kept in the dx and dy fields, which update's scale
		// parameters of the same name shadow.
		this.dx = row;
		this.dy = flags;

		this.health = this.template.maxHealth;
		if (this.template.firePattern >= 16) {
			this.fireInterval = this.template.fireInterval;
		} else {
			this.cycleLength = -1;
		}
		if (pathID < Game.paths.length)
			this.path = Game.paths[pathID];
		else {
			this.path = null;
		}

		if (this.type == 9) {
			this.children = new Walker[3];
			this.children[0] = new Walker(59, this.level, pathID, this.dx,
					this.dy, this.template);

			this.children[1] = new Walker(59, this.level, pathID, this.dx,
					this.dy, this.template);

			this.children[2] = new Walker(59, this.level, pathID, this.dx,
					this.dy, this.template);
		}

		if (this.type == 19) {
			this.data = new byte[2];
			this.dx = 0;
		}
	}

	public Walker(int kind, int row, byte[] data) {
		this.pathIndex = -1;

		this.dyingTimer = -1;
		this.hitFlash = 0;

		this.ghostPhase = -1;

		this.type = kind;
		this.template = null;
		this.path = null;
		this.level = row;
		this.data = data;
	}

	final void update(int currentTime, int dx, int dy) {
		if (this.path == null) {
			// Subtraction binds before the shift: scrollTile 10 and level 4 give 6 << 8 = 1536.
			this.y = (Game.scrollTile - this.level << 8);
			return;
		}
		if (this.children != null) {
			this.children[0].update(currentTime, dx, dy);
			this.children[1].update(currentTime, dx, dy);
			this.children[2].update(currentTime, dx, dy);
		} else if (this.ghostPhase >= 0) {
			this.ghostPhase += currentTime;
			if (this.ghostPhase >= 96) {
				// Time past the 96 mark carries on: a phase of 90 plus 10 elapsed leaves 4 for
				// movement.
				currentTime = this.ghostPhase - 96;
				this.ghostPhase = -1;
				this.segmentProgress = 0;
				this.baseX = this.fxGhost;
				this.baseY = this.fyGhost;
				this.x = (this.baseX * dx);
				this.y = (this.baseY * dy);
				if (this.pathIndex >= this.path.lastIndex)
					return;
				this.pathIndex += 1;
				this.pauseRemaining = this.path.pauses[this.pathIndex];
			}
		}
		if (this.pauseRemaining > 0) {
			// Elapsed time first pays off any pause: 50 elapsed against a pause of 30 leaves 20 to
			// move.
			if (this.pauseRemaining > currentTime) {
				this.pauseRemaining -= currentTime;
				currentTime = 0;
			} else {
				currentTime -= this.pauseRemaining;
				this.pauseRemaining = 0;
			}
		}
		// Distance is in the same 8-bit fixed point as Path lengths.
		int t = currentTime * this.template.moveSpeed * this.path.speeds[this.pathIndex] >> 8;
		int segmentLength = this.path.lengths[this.pathIndex]
				- this.segmentProgress;
		while (t > segmentLength) {
			t -= segmentLength;
			this.baseX += this.path.dxs[this.pathIndex];
			this.baseY += this.path.dys[this.pathIndex];
			// Below type 20 the index stops at lastIndex, whose copied delta keeps the walker
			// stepping in the final direction; from type 20 the index wraps to 0 on reaching
			// lastIndex.
			if (this.pathIndex < this.path.lastIndex || this.type >= 20) {
				this.pathIndex += 1;
				if (this.type >= 20 && this.pathIndex >= this.path.lastIndex) {
					this.pathIndex -= this.path.lastIndex;
				}
				this.pauseRemaining = this.path.pauses[this.pathIndex];
				if (this.pauseRemaining > 0) {
					// Leftover distance converts back to time so a pause at the new point can
					// absorb it, and any time left after the pause converts to distance again.
					int pauseTime = (t << 8)
							/ (this.template.moveSpeed * this.path.speeds[this.pathIndex]);
					if (pauseTime > this.pauseRemaining) {
						pauseTime -= this.pauseRemaining;
						this.pauseRemaining = 0;
						t = pauseTime * this.template.moveSpeed
								* this.path.speeds[this.pathIndex] >> 8;
					} else {
						this.pauseRemaining -= pauseTime;
						t = 0;
					}
				}
			}
			this.segmentProgress = 0;
			segmentLength = this.path.lengths[this.pathIndex];
		}
		this.segmentProgress += t;
		if ((this.type == 10) && (this.ghostPhase < 0)
				&& (segmentLength >> 2 < this.segmentProgress)) {
			this.ghostPhase = 0;
			if (this.pathIndex < this.path.lastIndex) {
				this.fxGhost += this.path.dxs[this.pathIndex];
				this.fyGhost += this.path.dys[this.pathIndex];
			} else {
				this.fyGhost = (this.fxGhost = -32768);
			}
		}

		// percent runs from 0 to 256. With baseX 10, delta 4, progress 640 of 1280 and scale 2,
		// percent is 128 and x is ((2560 + 512) * 2) >> 8 = 24.
		int percent = (this.segmentProgress << 8) / this.path.lengths[this.pathIndex];

		this.x = (((this.baseX << 8) + percent * this.path.dxs[this.pathIndex])
				* dx >> 8);
		this.y = (((this.baseY << 8) + percent * this.path.dys[this.pathIndex])
				* dy >> 8);
	}
}
