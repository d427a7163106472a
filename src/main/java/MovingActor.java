/**
 * Moves an actor inside a fixed rectangle, one update call per tick, under a mode: 0 and 1 accept
 * moves, 1 and 2 count walkIndex down or up, 3 runs a jump that ends by throwing a grenade, and -1
 * is inactive. A move either glides to a point over a set number of updates, possibly ending in a
 * hit on an attached Unit, or chases an attached EffectSprite; both links have back-links that
 * clearTargets and copyFrom keep in step. update also steps the landing, jump and walk tables that
 * set frame and drawY, and eases progress toward a value derived from x.
 */
public final class MovingActor {

	private static final int[] startFrames		= {52, 17};
	private static final int[][] stateFrames	= {{0, 1}, {2, 2}, {0, 1}, {3, 3}};
	private static final int[] dirOffsets		= {0, 1, 2, -1};
	private static final int[] weaponSpeeds		= {55, 70, 65, 0};
	private static final int[] speedSteps		= {0, 6, 8, 10};
	private static final int[] walkSteps		= {0, 6, 20, 40, 60};
	private static final int[] jumpSteps		= {0, 24, 40, 44};
	private static final int[] stepSpan		= {0, 2, 8, 30};
	private static final int[][] shotSounds		= {GameScreen.GUN_SOUNDS, GameScreen.SHOTGUN_SOUNDS, GameScreen.GUN_SOUNDS};
	
	private GameScreen world;
	public int variant;
	private int minX, minY, maxX, maxY;

	public final boolean isActive() { 
		return (mode != 2) && (mode != -1); 
	}
	
	public final boolean hasTarget() {
		return (attachedTarget != null) || (attachedRider != null);
	}
	
	public int mode;
	public int weapon;
	public int x, y;
	public int speed;
	public boolean moving;

	private boolean travelling;
	private Unit attachedTarget;
	private EffectSprite attachedRider;
	
	private int startX, startY, originX, originY;
	private int elapsed;
	private int duration;
	
	public int frame, drawY;
	private int walkIndex;
	private int jumpIndex;
	private int landIndex;

	public int jumpTimer, cooldown;

	public int progress;
	public int velocity;

	public int animIndex;
	public int animOffset;

	public MovingActor(GameScreen world,
	int left, int top, int width, int height) {
		this.world = world;
		this.minX = left;
		this.minY = top;
		this.maxX = (left + width);
		this.maxY = (top + height);
	}

	public final void update() {
		final int oldX = this.x;
		switch (this.mode) {
		case 1:
			// setWeapon leaves walkIndex at 4, so mode 1 lasts four updates before turning into
			// mode 0.
			if (-- this.walkIndex <= 0) {
				this.mode = 0;
			}
			break;
		
		case 2:
			if (++this.walkIndex >= walkSteps.length) {
				deactivate();
			}
			break;
			
		case 3:
			// startJump leaves jumpIndex at -1, so the first update brings it to 0 before
			// jumpSteps is read; the fifth update deactivates the actor and throws the grenade.
			if (++this.jumpIndex >= stepSpan.length) {
				deactivate();
				world.throwGrenade(this);
			}
			break;
		}
		
		// If a destination is set
		if (travelling) {
			boolean changed = false;
			boolean send = false;
			boolean remove = false;
			this.elapsed++;
			if (attachedRider != null) {
				// Chases the rider by speed + 20 per update, snapping once closer than that: with
				// speed 55 and the rider 60 across and 80 down at distance 100, the actor moves 45
				// and 60.
				final int mx = speed + 20;
				final int tx = attachedRider.getTileX();
				final int ty = attachedRider.getTileY();
				final int distance;
				if ((distance = GameScreen.distance(this.x, this.y, tx, ty)) < mx) {
					this.x = tx;
					this.y = ty;
					changed = true;
				} else {
					final int dx = tx - this.x;
					final int dy = ty - this.y;
					this.x += (dx * mx) / distance;
					this.y += (dy * mx) / distance;
				}
			
			// Interpolate coordinates
			} else if (this.elapsed < this.duration) {
				// startX and startY hold the destination; with duration 5, updates 1 to 4
				// interpolate and the fifth snaps.
				this.x = this.originX + ((this.startX - this.originX) * this.elapsed) / this.duration;
				this.y = this.originY + ((this.startY - this.originY) * this.elapsed) / this.duration;
			
			// Destination reached
			} else {
				this.x = this.startX;
				this.y = this.startY;
				if (attachedTarget != null) {
					changed = true;
				} else {
					remove = true;
				}
			}
		
			// Clip to Bounds
			if (this.x < this.minX) {
				this.x = this.minX;
				send = true;
			} else if (this.x >= this.maxX) {
				this.x = (this.maxX - 1);
				send = true;
			}
			if (this.y < this.minY) {
				this.y = this.minY;
				send = true;
			} else if (this.y >= this.maxY) {
				this.y = (this.maxY - 1);
				send = true;
			}
			
			if (changed && !send) {
				if (attachedTarget != null) {
					attachedTarget.hit(this);
				}
				if (attachedRider != null) {
					attachedRider.detach();
				}
				land(false);
			}
			
			if (send || remove) {
				clearTargets();
			}
		}
		
		// Cooldown
		if (this.cooldown > 0) {
			this.cooldown--;
		}
		if (this.jumpTimer > 0) {
			this.jumpTimer--;
		}
		if (this.landIndex > 0) {
			this.landIndex--;
		}
		this.frame = jumpSteps[this.jumpIndex];
		// land sets landIndex to speedSteps.length, one past the end; the decrement above always
		// runs first, so it is read from 3 down to 0.
		this.drawY = walkSteps[this.walkIndex] + stepSpan[this.jumpIndex] + speedSteps[this.landIndex];

		if (oldX == this.x) {
			this.velocity = 0;
		} else {
			// progress follows x but moves at most 6 per update: from 60, a new value of 81 is
			// clamped to 66.
			final int lastProgress = this.progress;
			this.progress = computeProgress();
			this.velocity = this.progress - lastProgress;
			if (-this.velocity > 6) {
				this.velocity = -6;
			} else if (this.velocity > 6) {
				this.velocity = 6;
			} else {
				return;
			}
			this.progress = (lastProgress + this.velocity);
		}
	}

	public final void deactivate() {
		this.mode = -1;
		this.landIndex = this.jumpIndex = this.walkIndex = 0;
		this.cooldown = 0;
		this.travelling = false;
		this.moving = false;
	}

	public final void setWeapon(int weapon) {
		this.weapon = weapon;
		this.speed = weaponSpeeds[weapon];
		final int lastIndex = this.animIndex;
		updateAnim();
		// A new animation, or an inactive actor, restarts the walk-in count; coming back from mode
		// 2 with the same animation keeps walkIndex and counts down from there.
		if ((lastIndex != this.animIndex) || (this.mode == -1)) {
			this.mode = 1;
			this.walkIndex = walkSteps.length;
			this.frame = 0;
			this.drawY = walkSteps[-- this.walkIndex];
		} else if ((lastIndex == this.animIndex) && (this.mode == 2)) {
			this.mode = 1;
		}
	}

	public final void setDone(boolean done) {
		if (done) {
			deactivate();
		} else {
			this.mode = 2;
		}
		clearTargets();
	}

	public final void placeAt(int x, int y) {
		// The first placement snaps and resets progress; later ones glide there over 5 updates, or
		// are ignored while an attachment is being followed.
		if (!this.moving) {
			this.x = x;
			this.y = y;
			this.progress = computeProgress();
			this.velocity = 0;
		} else if (attachedTarget != null || attachedRider != null) {
			return;
		} else {
			moveTo(x, y);
		}
		this.moving = true;
	}

	public final void land(boolean soft) {
		if ((this.mode != 0) && (this.mode != 1)) {
			return;
		}
		world.playRandomSound(shotSounds[weapon]);
		clearTargets();
		this.landIndex = speedSteps.length;
		world.consumeAmmo(this);
		this.cooldown = 2;
		if (soft) {
			this.jumpTimer = 6;
		}
	}

	public final void clearTargets() {
		if (attachedTarget != null) {
			// Breaks the back-links on both sides so neither object still points at this actor.
			attachedTarget.crosshair = null;
			attachedTarget = null;
		}
		if (attachedRider != null) {
			attachedRider.owner = null;
			attachedRider = null;
		}
		this.travelling = false;
	}

	public final void moveTo(int x, int y) {
		startMove(x, y, 5);
	}

	public final void attachTo(Unit target, int x, int y, int duration) {
		// Checked here as well because startMove returns silently, and the target would otherwise
		// be linked to an actor that is not moving.
		if ((this.mode != 0) && (this.mode != 1)) {
			return;
		}
		startMove(x, y, duration);
		this.attachedTarget = target;
		this.attachedTarget.crosshair = this;
	}
	
	private void startMove(int x, int y, int duration) {
		if ((this.mode != 0) && (this.mode != 1)) {
			return;
		}
		clearTargets();
		this.originX = this.x;
		this.originY = this.y;
		this.startX = x;
		this.startY = y;
		this.elapsed = 0;
		this.duration = duration;
		this.travelling = true;
	}

	public final void attachRider(EffectSprite rider) {
		if ((this.mode != 0) && (this.mode != 1)) {
			return;
		}
		clearTargets();
		// duration stays 0 because the rider branch in update ignores it; remainingTime then
		// reports 0 or less.
		this.duration = 0;
		this.elapsed = 0;
		this.attachedRider = rider;
		this.attachedRider.owner = this;
		this.travelling = true;
	}

	public final void startJump() {
		if ((this.mode != 0) && (this.mode != 1)) {
			return;
		}
		clearTargets();
		this.landIndex = this.walkIndex = 0;
		this.jumpIndex = -1;
		this.mode = 3;
	}

	public final void copyFrom(MovingActor copied) {
		this.x = copied.x;
		this.y = copied.y;
		this.moving = true;
		if (copied.travelling) {
			this.originX = copied.originX;
			this.originY = copied.originY;
			this.startX = copied.startX;
			this.startY = copied.startY;
			this.elapsed = copied.elapsed;
			this.duration = copied.duration;
			this.travelling = true;
			this.attachedTarget = copied.attachedTarget;
			if (this.attachedTarget != null) {
				this.attachedTarget.crosshair = this;
			}
			this.attachedRider = copied.attachedRider;
			if (this.attachedRider != null) {
				this.attachedRider.owner = this;
			}
			// Nulls the links on copied before its clearTargets call, so that call only stops its
			// travel and leaves the back-links pointing at this actor.
			copied.attachedTarget = null;
			copied.attachedRider = null;
		}
		copied.clearTargets();
	}
	
	public final int remainingTime() {
		return (this.duration - this.elapsed);
	}

	public final int getX() {
		return GameScreen.toScreenX(this.x);
	}

	public final int getY() {
		return world.toScreenY(this.y);
	}

	public final void toggleSide(int progress) {
		this.variant = (1 - this.variant);
		this.progress = progress;
		this.velocity = 0;
		updateAnim();
	}

	private int computeProgress() {
		// Scales x across the rectangle width by 0x3A and adds the variant's start; with minX 0,
		// maxX 100, variant 0 and x 50 this is 52 + 29 = 81.
		return (startFrames[variant] + (0x3A * (this.x - this.minX)) / (this.maxX - this.minX));
	}

	private void updateAnim() {
		this.animIndex = stateFrames[this.weapon][this.variant];
		this.animOffset = dirOffsets[this.animIndex];
	}

}
