package com.talvatec.akatis;

public final class Walker {

	final SpriteTemplate template;
	final Path path;
	public int level;
	public int kind;
	public int speed;
	public int offset;
	public int flags;
	public int cycleLength;
	public int cycleOffset;
	public int x;
	public int y;
	public int lockedTo;
	public int phase;
	public Walker[] children;
	public int segment;
	int baseX;
	int baseY;
	private int segmentProgress;
	int pauseRemaining;
	public int peakX;
	public int peakY;
	public int airTime;
	public byte[] data;

	/**
	 * A template flags value of 16 or more takes the template cycle offset; otherwise cycleLength
	 * -1 marks no cycle. A pathID out of range leaves path null, making advance only track
	 * scrolling.
	 */
	public Walker(int kind, int elevation, int pathID, int row, int flags,
			SpriteTemplate template) {
		this.segment = -1;

		this.lockedTo = -1;
		this.phase = 0;

		this.airTime = -1;

		this.kind = kind;
		this.template = template;
		this.level = elevation;
		this.offset = row;
		this.flags = flags;

		this.speed = this.template.defaultSpeed;
		if (this.template.flags >= 16) {
			this.cycleOffset = this.template.cycleOffset;
		} else {
			this.cycleLength = -1;
		}
		if (pathID < Game.paths.length)
			this.path = Game.paths[pathID];
		else {
			this.path = null;
		}

		// Kind 9 is a group of three kind-59 walkers sharing its path, advanced together.
		if (this.kind == 9) {
			this.children = new Walker[3];
			this.children[0] = new Walker(59, this.level, pathID, this.offset,
					this.flags, this.template);

			this.children[1] = new Walker(59, this.level, pathID, this.offset,
					this.flags, this.template);

			this.children[2] = new Walker(59, this.level, pathID, this.offset,
					this.flags, this.template);
		}

		if (this.kind == 19) {
			this.data = new byte[2];
			this.offset = 0;
		}
	}

	public Walker(int kind, int row, byte[] data) {
		this.segment = -1;

		this.lockedTo = -1;
		this.phase = 0;

		this.airTime = -1;

		this.kind = kind;
		this.template = null;
		this.path = null;
		this.level = row;
		this.data = data;
	}

	/**
	 * Moves along the path by elapsed time, consuming pauses first; dx and dy scale path units
	 * into screen coordinates.
	 */
	final void advance(int currentTime, int dx, int dy) {
		if (this.path == null) {
			this.y = (Game.scrollPosition - this.level << 8);
			return;
		}
		if (this.children != null) {
			this.children[0].advance(currentTime, dx, dy);
			this.children[1].advance(currentTime, dx, dy);
			this.children[2].advance(currentTime, dx, dy);
		} else if (this.airTime >= 0) {
			this.airTime += currentTime;
			// Airborne phase lasts 96 time units; the overshoot is carried back into currentTime
			// so movement continues after landing.
			if (this.airTime >= 96) {
				currentTime -= this.airTime - 96;
				this.airTime = -1;
				this.segmentProgress = 0;
				this.baseX = this.peakX;
				this.baseY = this.peakY;
				this.x = (this.baseX * dx);
				this.y = (this.baseY * dy);
				if (this.segment >= this.path.lastIndex)
					return;
				this.segment += 1;
				this.pauseRemaining = this.path.pauses[this.segment];
			}
		}
		if (this.pauseRemaining > 0) {
			if (this.pauseRemaining > currentTime) {
				this.pauseRemaining -= currentTime;
				currentTime = 0;
			} else {
				currentTime -= this.pauseRemaining;
				this.pauseRemaining = 0;
			}
		}
		// Distance for this tick in the same 8.8 units as Path.lengths.
		int t = currentTime * this.template.moveSpeed * this.path.speeds[this.segment] >> 8;
		int segmentLength = this.path.lengths[this.segment]
				- this.segmentProgress;
		// Crosses as many segment boundaries as t covers. Kinds 20 and above wrap around the path;
		// others stop advancing at lastIndex.
		while (t > segmentLength) {
			t -= segmentLength;
			this.baseX += this.path.dxs[this.segment];
			this.baseY += this.path.dys[this.segment];
			if (this.segment < this.path.lastIndex || this.kind >= 20) {
				this.segment += 1;
				if (this.kind >= 20 && this.segment >= this.path.lastIndex) {
					this.segment -= this.path.lastIndex;
				}
				this.pauseRemaining = this.path.pauses[this.segment];
				if (this.pauseRemaining > 0) {
					// Converts leftover distance back to time so a pause eats time, not distance,
					// and any surplus becomes distance again.
					int pauseTime = (t << 8)
							/ (this.template.moveSpeed * this.path.speeds[this.segment]);
					if (pauseTime > this.pauseRemaining) {
						pauseTime -= this.pauseRemaining;
						this.pauseRemaining = 0;
						t = pauseTime * this.template.moveSpeed
								* this.path.speeds[this.segment] >> 8;
					} else {
						this.pauseRemaining -= pauseTime;
						t = 0;
					}
				}
			}
			this.segmentProgress = 0;
			segmentLength = this.path.lengths[this.segment];
		}
		this.segmentProgress += t;
		// Kind 10 leaves the ground once a quarter of the segment is covered; past the last
		// segment the peak is set to -32768 on both axes.
		if ((this.kind == 10) && (this.airTime < 0)
				&& (segmentLength >> 2 < this.segmentProgress)) {
			this.airTime = 0;
			if (this.segment < this.path.lastIndex) {
				this.peakX += this.path.dxs[this.segment];
				this.peakY += this.path.dys[this.segment];
			} else {
				this.peakY = (this.peakX = -32768);
			}
		}

		// Fraction of the segment done, 0 to 256; halfway along 1280 gives 128.
		int percent = (this.segmentProgress << 8) / this.path.lengths[this.segment];

		this.x = (((this.baseX << 8) + percent * this.path.dxs[this.segment])
				* dx >> 8);
		this.y = (((this.baseY << 8) + percent * this.path.dys[this.segment])
				* dy >> 8);
	}
}
