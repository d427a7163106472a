/*
 * Runs every enemy and friendly unit on a three-lane, 1200-unit-long field from a fixed pool of 20
 * objects. Live units occupy units[0..unitCount); obtain resets the next one with setType, then
 * placeOnLane or spawn positions it. Once per frame, updateAll calls tick, which advances three
 * ByteSequencePlayers and a state machine, and swaps finished units past unitCount. Spawn-time
 * pacing makes a non-friendly unit trail a friendly one so that it catches it within attackRange.
 * The static counters, slowMode, difficulty and bossLives are shared with the GameScreen held in
 * world. loadFrames must fill sheets[type][lane] before a unit of that type is placed on that
 * lane.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 单位实例。管理一个单位从出生、移动、攻击到死亡的生命周期。
 * 同一类型的单位可在不同车道上各自保留一套贴图，故贴图以 [类型][车道] 缓存。
 */
public final class Unit implements ThemeTables {
    // ---------- 车道几何 ----------
    private static final int[] laneOffset = {70, 35, 0};
    // 初始化时由以下长度计算填充
    private static final int[] laneLength = new int[3];   // 车道总长度（扣除两端偏移）
    /**
     * Filled with laneLength in the static block; spawn copies these into halfDist/halfDistSq for
     * the type 5 arc in computeOffset.
     */
    private static final int[] laneHalf = new int[3];   // 车道一半长度（用于抛物线高度计算）
    private static final int[] laneHalfSq = new int[3];   // 车道一半长度的平方（用于抛物线高度计算）
    /**
     * Gap at which a chasing unit catches its friendly target: tick fires when target.distance +
     * attackRange exceeds the chaser's remaining distance.
     */
    public static final int[] attackRange = {80, 115, 150};   // 每条车道上的攻击距离
    // 按类型划分的绘制分层
    private static final int[] laneGroupByType = {0, 0, 0, 0, 0, 0, 0, 1, 2};
    /**
     * Per-frame step before scaling by speedScale in moveSpeed (non-boss); bossSpeed is used
     * instead when the spawn is a boss.
     */
    private static final int[] baseSpeed = {28, 30, 26, 30, 26, 36, 22, 0, 12};
    /**
     * Unscaled step used only by placeOnLane.
     */
    private static final int[] speedByType = {4, 5, 4, 5, 4, 8, 3, 0, 3};
    private static final int[] bossSpeed = {20, 20, 26, 30, 0, 0, 18, 0, 0};
    // 杀死此单位的奖励
    private static final int[] rewardByType = {10, 20, 5, 15, 5, 50, 10, 40, 0};
    // 各车道的速度比例上下限
    private static final int[] minRatio = {10, 12, 14};
    /**
     * maxRatio is also the speed ceiling a chaser may be given in spawn.
     */
    private static final int[] maxRatio = {22, 26, 30};
    /**
     * Slowest step a friendly unit may be slowed to so that a capped chaser can still catch it.
     */
    private static final int[] minHits = {6, 7, 8};
    /**
     * Indexed by difficulty, not lane; caps the boss type 1 speed that grows as lives are lost.
     */
    private static final int[] maxBossSpeed = {32, 34, 36};
    // 标记点的横向与纵向偏移
    private static final int[] labelOffset = {9};
    private static final int[] labelYOffset = {14};
    // 纵向偏移每帧累积的增量
    private static final int[] stepIncrement = {3};
    private static final int[] stepIncrementAlt = {1};
    // 动画帧
    private static final byte[][] hitAnim = {{-6, -9, -11, -12}};
    private static final byte[][] spawnAnim = {{-8, -12, -15, -17, -18}};
    private static final byte[][] dyingAnim = {{-8, -12, -15, -17}};
    private static final byte[][] attackAnim = {{0, -2, -4, -5, -6, -7, -7, -6, -4, -2}};
    private static final byte[][] chargeAnim = {{2, 3, 3, 4, 4, 3, 2, 0, -2, -3, -3, -4, -4, -3, -2, 0}};
    // 类型 5 的弧线幅度与起始偏移
    private static final byte[] wobbleAmp = {15};
    /**
     * Starting timer for type 5, so that with wobbleAmp its height is -15 at the lane ends and 0
     * at mid-lane.
     */
    private static final byte[] startOffset = {-15};
    // 偏移序列
    private static final byte[][] walkAnim = {{30, 24, 18, 12, 6, 0}};
    // 血量条贴图尺寸
    private static final int[] frameWidth = {35, 35, 35};
    private static final int[] frameHeight = {35, 35, 35};
    /**
     * Indexed by dirIndex: facing 0 moves toward smaller x, facing 1 toward larger x.
     */
    public static final int[] direction = {-1, 1};          // 按朝向的移动方向
    /**
     * Lanes 0 and 2 start at their left offset moving right; lane 1 starts at 1200 minus its
     * offset moving left, and loadFrames mirrors its frames.
     */
    public static final int[] initialFacing = {1, 0, 1};          // 每条车道的出生朝向
    // 动画帧序列，按朝向索引
    private static final byte[][] idleAnim = {{2, 1}, {0, 1}};
    private static final byte[][] moveAnim = {{0}, {2}};
    private static final byte[][] deadAnim = moveAnim;
    private static final byte[][] aimAnim = {{1}, {0}};
    private static final byte[][] stunAnim = {{0}, {1}};
    private static final byte[] siegeAnim = {2};
    private static final byte[] restAnim = {0};
    /**
     * Body frames of the type 7 attack; the value 2 at index 2 triggers the attack event in state
     * 4.
     */
    private static final byte[] preAttackAnim = {1, 1, 2, 2, 2};
    private static final byte[] healthBarAnim = {0, 1, 2, 3};
    private static final byte[] blankAnim = {0};
    // 速度倍率：[难度][变体][车道]，按 1/32 缩放
    public static final int[][][] speedScale = {
            {{20, 24, 28}, {18, 22, 26}, {16, 20, 24}},
            {{24, 28, 32}, {20, 25, 30}, {16, 20, 28}},
            {{28, 30, 32}, {24, 28, 32}, {20, 26, 30}},
    };
    // 各难度下攻击前的等待帧数
    private static final int[] cooldownByLevel = {10, 8, 8};
    // 完整攻击过程的节拍（= 预攻击 + 攻击步骤 + 返回步骤）
    private static final int preAnimLength = preAttackAnim.length;
    /**
     * 6 + 5 + 6 = 17 frames; with the cooldown it estimates how long a type 7 attack cycle lasts
     * in maxWaitTicks and pickLane.
     */
    private static final int attackTicks = 6 + preAnimLength + 6;
    /**
     * Copied into isFriendly by setType, so only type 8 units are friendly.
     */
    public static final boolean[] airborne = {false, false, false, false, false, false, false, false, true};
    public static final boolean[] special = {false, false, false, false, false, false, false, true, true};
    // 每种类型按车道各有一套贴图
    public static SpriteSheet[][] sheets = new SpriteSheet[9][3];
    // 血量条 Sprite
    public static SpriteSheet[] healthBarFrames = new SpriteSheet[3];
    // 单位对象池
    public static Unit[] units;
    /**
     * Number of live units at the front of units; updateAll moves dead ones behind this index.
     */
    public static int unitCount = 0;
    public static GameScreen world;
    public static int removedCount;   // collectRewards 中被清除的单位数
    /**
     * Read only in state 0 of tick, which halves movement; state 1 ignores it.
     */
    public static int slowMode;      // 大于 0 表示减速
    public static int difficulty;
    /**
     * Counts non-boss kills and a boss only when its last life goes.
     */
    public static int killedCount;     // 被击中的单位数
    public static int escapedCount; // 走完车道的非己方单位数
    public static int savedCount; // 走完车道的己方单位数
    public static int bossLivesMax;
    /**
     * Decremented in kill for a boss; at 0 the boss is knocked out and updateAll then knocks out
     * every other non-friendly unit.
     */
    public static int bossLives;
    // ---------- 单体状态 ----------
    public int type;
    public int lane;
    public int reward;
    /**
     * setupAnim puts type 7 straight into state 2; kill sends type 7 to 8 and others to 6;
     * startDying uses 7; states 6 and 7 both lead to 8.
     */
    public int state;      // 状态：0-移动 1-加速移动 2..5-攻击流程 6..8-被击中
    public int animIndex;
    public int dirIndex;
    public int posX;     // 单位横坐标
    public int posY;       // 单位纵坐标
    public int baseY;
    public int swayPhase;
    /**
     * Vertical offset that computeOffset adds to the current weaponAnim value; in state 8 it
     * accumulates the fall.
     */
    public int timer;
    public int spawnX;
    /**
     * Sprite size from ThemeTables.sizes; a non-boss falling in state 8 is dead once timer reaches
     * it, and markers are drawn this far above the unit.
     */
    public int threshold;
    public int healthOffset;
    public boolean isFriendly;
    public boolean dead;
    public int delay;          // 开始行动前的等待帧数
    /**
     * Slot granted by world.assignSlot, or -1 when the unit holds none; releaseSlot is always
     * followed by resetting it to -1.
     */
    public int attackIndex;
    public MovingActor crosshair;
    /**
     * True only for non-friendly units until they catch a target; tick asks for a slot only while
     * it is set.
     */
    public boolean canEngage;
    public boolean isBoss;
    private SpriteSheet frame;
    /**
     * bodyAnim picks the sprite frame, weaponAnim feeds the vertical offset, and healthAnim drives
     * the health bar while not finished.
     */
    private ByteSequencePlayer bodyAnim = new ByteSequencePlayer();
    private ByteSequencePlayer healthAnim = new ByteSequencePlayer();
    private ByteSequencePlayer weaponAnim = new ByteSequencePlayer();
    private int distance;      // 还剩多远
    /**
     * Unsigned per-frame step; velocity is this times direction[dirIndex], so both must be updated
     * together.
     */
    private int moveStep;
    private int velocity;  // 移动速度
    private int halfDist;
    private int halfDistSq;
    /**
     * Draw layer from laneGroupByType; drawAll paints group 0, then 1, then 2.
     */
    private int group;
    /**
     * In states 0/1, each positive value makes tick undo that frame's x step; in state 3 it counts
     * down the attack cooldown.
     */
    public int holdTicks;
    private int age;       // 已运行的帧数
    /**
     * Friendly unit this chaser was paced against in spawn.
     */
    private Unit target;
    /**
     * Set on a friendly unit while a chaser is paced against it, so later spawns leave it out of
     * speed sliding and pickLane scoring.
     */
    private boolean engaged;
    /**
     * Set only by spawn; units placed by placeOnLane send no events and never request slots.
     */
    private boolean spawned;

    // ---------- 车道长度预计算 ----------
    static {
        // E.g. lane 0: 1200 - 140 = 1060, half 530, square 280900; lane 2 keeps 1200, 600, 360000.
        int i = 3;

        while (--i >= 0) {
            laneLength[i] = 1200 - (laneOffset[i] << 1);
            laneHalf[i] = laneLength[i] >> 1;
            laneHalfSq[i] = laneHalf[i] * laneHalf[i];
        }

    }

    // ---------- 分析与计算 ----------
    private static final int laneSpan(int lane, boolean flag) {
        // Returns the lane length minus pct/32 of it: lane 0 gives 1060 - 795 = 265 for pct 24,
        // and 1060 - 662 = 398 for pct 20.
        int pct = flag ? 20 : 24;
        return laneLength[lane] - (pct * laneLength[lane] >> 5);
    }

    /**
     * Resets pooled state for reuse; lane, position and speed stay stale until placeOnLane or
     * spawn runs. isBoss is cleared here, so a caller must set it after this and before spawn.
     */
    public final void setType(int type) {
        this.type = type;
        this.reward = rewardByType[type];

        this.weaponAnim.start(blankAnim);

        this.group = laneGroupByType[type];
        this.isFriendly = airborne[type];
        this.dead = false;
        this.attackIndex = -1;
        this.crosshair = null;
        this.age = 0;
        this.holdTicks = 0;
        this.delay = 0;
        this.target = null;
        this.engaged = false;
        this.isBoss = false;
        this.healthAnim.stop();
        this.spawned = false;
    }

    /**
     * Places a display unit moving right at the unscaled speedByType step, 5 frames after
     * placement, with spawned left false.
     */
    public final void placeOnLane(int lane, int yPos) {
        this.frame = sheets[this.type][lane];
        this.lane = lane;
        this.animIndex = 0;
        this.dirIndex = 1;
        this.distance = 0;
        if (this.type == 7) {
            this.posX = 64;
        } else {
            this.posX = 0;
            // Finds the widest frame and the most negative left edge, so posX starts at a position
            // that keeps every frame left of x = 0.
            int i = this.frame.widths.length;
            while (--i >= 0) {
                int w;
                if ((w = this.frame.widths[i]) > this.distance) {
                    this.distance = w;
                }

                int off;
                if ((off = -(w + this.frame.xOffsets[i])) < this.posX) {
                    this.posX = off;
                }
            }
        }
        this.moveStep = speedByType[this.type];
        // Adds 128, the clip width used by drawLane, so the run covers the screen width plus the
        // widest frame.
        this.distance += 128;
        this.halfDist = this.distance >> 1;
        this.halfDistSq = this.halfDist * this.halfDist;
        this.threshold = ThemeTables.sizes[this.type][this.animIndex];
        this.spawnX = 0;
        this.posY = 0;
        this.baseY = yPos;
        this.healthOffset = -(this.threshold >> 1);
        setupAnim();
        this.delay = 5;
    }

    /**
     * variant picks the middle index of speedScale; isBoss must already be set, since moveSpeed,
     * laneSpan and maxWaitTicks read it.
     */
    public final void spawn(int lane, int yPos, int baseYPos, int spawnXPos, int variant) {
        this.lane = lane;
        this.animIndex = 0;
        this.dirIndex = initialFacing[lane];

        if (this.type == 7) {
            this.posX = 350 + BaseCanvas.randomInt(500);
            this.moveStep = 0;
            this.distance = 0;
        } else {
            // Starts at the lane end matching the facing, so laneLength is exactly the distance to
            // the other end.
            this.posX = this.dirIndex == 1 ? laneOffset[lane] : 1200 - laneOffset[lane];
            this.moveStep = moveSpeed(this.type, lane, variant, this.isBoss);
            this.distance = laneLength[lane];
        }
        this.halfDist = laneHalf[lane];
        this.halfDistSq = laneHalfSq[lane];
        this.threshold = sizes[this.type][this.animIndex];
        this.posY = yPos;
        this.baseY = baseYPos;
        this.spawnX = spawnXPos;
        // Difference between the screen y of yPos and the draw base, used to lift the health bar.
        this.healthOffset = world.toScreenY(yPos) - baseYPos;
        this.frame = sheets[this.type][lane];

        this.canEngage = !this.isFriendly;

        // Paces a new non-friendly unit against each moving friendly unit on its lane; room is how
        // far it travels before it is span + attackRange from the end.
        if (!this.isFriendly && this.type != 7) {
            // 与同车道正在移动的己方单位协调速度
            int ceiling = maxRatio[lane];
            int span = laneSpan(lane, this.isBoss);
            int room = this.distance - (span + attackRange[lane]);

            int i = unitCount;
            while (--i >= 0) {
                Unit other;
                if ((other = units[i]).lane == lane && other.isFriendly && other.state == 0) {
                    boolean canSlide = false;
                    int trimmed = this.moveStep;

                    if (!other.engaged) {
                        int t1;
                        // t1 is the frames the friendly unit needs to come within span; trimmed is
                        // then the step that covers room in those frames. E.g. friendly distance
                        // 665, step 10: t1 = 40, trimmed = 715 / 40 = 17.
                        if ((t1 = (other.distance - span) / other.moveStep) > 0) {
                            canSlide = true;
                            trimmed = room / t1;

                            if (trimmed < this.moveStep) {
                                // 速度过低时改为推迟出发，最多 12 帧
                                this.delay = t1 - room / this.moveStep;
                                if (this.delay > 12) {
                                    this.delay = 12;
                                    trimmed = room / (t1 - 12);
                                } else {
                                    trimmed = this.moveStep;
                                }
                            } else if (trimmed > ceiling) {
                                // 超过速度上限时改由对方减速
                                int t2 = room / ceiling;
                                int per;
                                if ((per = (other.distance - span) / t2) >= minHits[lane]) {
                                    trimmed = ceiling;
                                    other.moveStep = per;
                                    other.velocity = direction[this.dirIndex] * per;
                                } else {
                                    canSlide = false;
                                }
                            }
                        }
                    }

                    // Later matches in this loop overwrite target, but each slid partner stays
                    // marked engaged.
                    if (canSlide) {
                        this.moveStep = trimmed;
                        this.target = other;
                        other.engaged = true;
                    } else {
                        // 否则限速，避免先于对方到达
                        int t3 = other.distance / other.moveStep;
                        int per2;
                        if (t3 > 0 && (per2 = (this.distance - attackRange[lane]) / t3) < this.moveStep) {
                            this.moveStep = per2;
                        }
                    }
                }
            }
        }

        setupAnim();

        // A delay set by the pacing above takes priority; otherwise the wait is derived from boss
        // and type 7 units on the lane, with fraction 8 meaning 8/32 of the lane.
        if (this.delay == 0) {
            this.delay = maxWaitTicks(lane, 8, this);
        }
        this.spawned = true;
    }

    /**
     * Step a chaser spawned now would need to trail this friendly unit, as in spawn; it is 0 when
     * the unit is already within span or the step falls outside minRatio..maxRatio. E.g. lane 0:
     * 715 * 10 / 400 = 17.
     */
    private int calcRatio(boolean flag) {
        int ratio = 0;
        int span = laneSpan(this.lane, flag);
        int rest = laneLength[this.lane] - (span + attackRange[this.lane]);
        int diff;
        if ((diff = this.distance - span) > 0 && ((ratio = rest * this.moveStep / diff) < minRatio[this.lane] || ratio > maxRatio[this.lane])) {
            ratio = 0;
        }

        return ratio;
    }

    private void setupAnim() {
        // Type 5 starts at startOffset, type 7 at 0, others at the spawnX passed to spawn.
        this.timer = this.type == 5 ? startOffset[this.animIndex] : (this.type == 7 ? 0 : this.spawnX);
        this.swayPhase = 0;

        this.bodyAnim.startWith(idleAnim[this.dirIndex], 5, 0);
        switch (this.type) {
            case 4:
                this.weaponAnim.start(attackAnim[this.animIndex]);
                break;
            case 5:
                this.bodyAnim.startWith(aimAnim[this.dirIndex], 5, 0);
                break;
            case 6:
                this.bodyAnim.startWith(aimAnim[this.dirIndex], 5, 0);
                this.weaponAnim.start(chargeAnim[this.animIndex]);
                break;
            // Type 7 falls through to default; it does not move and starts in state 2.
            case 7:
                this.bodyAnim.startWith(restAnim, 5, 0);
                this.weaponAnim.startWith(walkAnim[this.animIndex], 1, 1);
            default:
                break;
        }

        // Also called when a boss recovers in state 8, which puts it back into state 0 with a
        // velocity from its current moveStep.
        this.velocity = this.type == 7 ? 0 : direction[this.dirIndex] * this.moveStep;
        this.state = this.type == 7 ? 2 : 0;
    }

    /**
     * Only from state 0: raises the step so that the rest of the run takes at most about 10 frames
     * (distance 300, step 12 becomes 30), then moves to state 1, where slowMode no longer applies.
     */
    private void clampSpeed() {
        int speed;
        if (this.state != 0) {
            return;
        }
        if ((speed = this.distance / 10) > this.moveStep) {
            this.moveStep = speed;
            this.velocity = direction[this.dirIndex] * this.moveStep;
        }

        this.state = 1;
    }

    // ---------- 每帧更新 ----------
    public final void tick(GameScreen world) {
        // While waiting, nothing advances, not even animations.
        if (this.delay > 0) {
            --this.delay;
            return;
        }

        ++this.age;
        this.bodyAnim.advance();
        this.weaponAnim.advance();
        this.healthAnim.advance();

        // Moves before the switch; kill and startDying zero velocity (kill leaves type 5 moving),
        // so dying units mostly stay in place.
        this.posX += this.velocity;
        switch (this.state) {
            case 0:
                if (slowMode > 0) {
                    // Takes back half the move: with step 20, x changes by 10 and distance later
                    // drops by 20 - 10 = 10.
                    this.posX -= this.velocity >> 1;
                    this.distance += this.moveStep >> 1;
                }
                break;
            case 1:
                break;
            case 2:
                // A spawned type 7 requests a slot each frame until it holds one.
                if (!(this.attackIndex >= 0 || !this.spawned)) {
                    world.assignSlot(this);
                }
                if (this.weaponAnim.finished) {
                    this.holdTicks = cooldownByLevel[difficulty];
                    this.state = 3;
                }
                return;
            case 3:
                if (--this.holdTicks <= 0) {
                    this.bodyAnim.startWith(preAttackAnim, 3, 1);
                    this.state = 4;
                }
                return;
            case 4:
                // preAttackAnim holds 2 at three positions; clearing attackIndex makes event 3
                // fire once.
                if (this.bodyAnim.current == 2 && this.attackIndex >= 0) {
                    notifyEvent(3, this);
                    this.attackIndex = -1;
                } else if (this.bodyAnim.finished) {
                    this.weaponAnim.startWith(walkAnim[this.animIndex], 1, 1);
                    this.weaponAnim.rewind();
                    this.state = 5;
                }
                return;
            case 5:
                this.dead = this.weaponAnim.finished;
                return;
            // Saves the current height into timer before blanking weaponAnim, so the fall
            // continues from the same y.
            case 6:
            case 7:
                if (this.weaponAnim.finished) {
                    this.timer = computeOffset();
                    this.weaponAnim.start(blankAnim);
                    this.state = 8;
                }
                return;
            case 8:
                // swayPhase grows by 3 a frame (1 for type 7), so the fall accelerates: after 4
                // frames timer has grown by 3 + 6 + 9 + 12 = 30.
                this.swayPhase += this.type == 7 ? stepIncrementAlt[this.animIndex] : stepIncrement[this.animIndex];
                this.timer += this.swayPhase;

                // A boss with lives left returns to movement once the bounce brings timer back to
                // 0. If it still has a target, the step closes the gap over about 15 frames: gap
                // 150 with target step 10 gives 20.
                if (this.isBoss && bossLives > 0) {
                    if (this.timer >= 0) {
                        this.holdTicks = 1;

                        if (this.target != null) {
                            int gap = this.distance - (this.target.distance + attackRange[this.lane]);
                            this.moveStep = this.target.moveStep + gap / 15;
                        }

                        setupAnim();
                    }
                } else if (this.timer >= this.threshold) {
                    this.dead = true;
                }
                return;
            default:
                return;
        }

        // Also runs after the boss recovery sets holdTicks to 1, cancelling one frame of movement.
        if (this.holdTicks > 0) {
            --this.holdTicks;
            this.posX -= this.velocity;
            return;
        }

        // A boss whose lives reached 0 elsewhere is knocked out, and tick re-runs so the new state
        // is processed this frame.
        if (this.isBoss && bossLives == 0) {
            kill(null, false);

            tick(world);
            return;
        }

        this.distance -= this.moveStep;

        if (this.target != null) {
            int screenX;
            // Pacing applies only while the target's screen x lies strictly between 0 and 128; off
            // screen, the target is freed for another chaser.
            if ((screenX = GameScreen.toScreenX(this.target.posX)) > 0 && screenX < 128) {
                // Caught: the chaser reports event 2, makes the friendly unit fall, gives up its
                // slot, and cannot engage again.
                if (this.target.distance + attackRange[this.lane] > this.distance) {
                    notifyEvent(2, this.target);
                    this.target.startDying();
                    this.target = null;
                    this.canEngage = false;

                    world.releaseSlot(crosshair, this.attackIndex, 2);
                    this.attackIndex = -1;
                }
            } else {
                this.target.engaged = false;
                this.target = null;
            }
        }

        // A boss reaching the end reports event 1 but is neither counted nor removed.
        if (this.distance <= 0) {
            notifyEvent(1, this);
            if (!this.isBoss) {
                if (this.isFriendly) {
                    ++savedCount;
                } else {
                    ++escapedCount;
                }
                this.dead = true;
            }
        }

        // Within 150 of the far end, in the direction of travel, the slot is released; between x
        // 150 and 1050, an engaging unit without a slot asks for one.
        if (this.posX <= 150 && this.dirIndex == 0 || this.posX >= 1050 && this.dirIndex == 1) {
            if (this.attackIndex >= 0) {
                world.releaseSlot(crosshair, this.attackIndex, 2);
                this.attackIndex = -1;
            }

        } else if ((this.posX <= 1050 && this.dirIndex == 0 || this.posX >= 150 && this.dirIndex == 1) && this.attackIndex < 0 && this.canEngage && this.spawned) {
            world.assignSlot(this);
        }

        // A type 6 boss holding a slot releases it and asks again every frame while more than one
        // unit is in state 0.
        if (this.isBoss && this.type == 6 && countIdle() > 1 && this.attackIndex >= 0) {
            world.releaseSlot(crosshair, this.attackIndex, 0);


            world.assignSlot(this);
        }
    }

    /**
     * Units placed by placeOnLane never notify the world; codes used here: 1 end reached, 2 target
     * caught, 3 type 7 attack, 4 killed.
     */
    private void notifyEvent(int eventType, Unit info) {
        if (this.spawned) {
            world.onUnitEvent(eventType, info);
        }
    }

    // ---------- 绘制 ----------
    public final void draw(Graphics g, int offsetX) {
        int frameIdx = this.bodyAnim.current;
        int baseDrawY = this.baseY + computeOffset();
        this.frame.drawClipped(g, offsetX, baseDrawY, frameIdx, true);

        if (!this.healthAnim.finished) {
            int barFrame = this.healthAnim.current;
            healthBarFrames[this.animIndex].drawClipped(g, offsetX, baseDrawY + this.healthOffset, barFrame, true);
        }

    }

    /**
     * The number is drawn threshold above the unit; the world also gets whether the unit has a
     * target and whether it is a boss.
     */
    private void drawAttackMarker(Graphics g) {
        int screenX = GameScreen.toScreenX(this.posX);
        int drawY = this.baseY + computeOffset();
        if (this.attackIndex >= 0)
            world.drawNumber(g, this.attackIndex, screenX, drawY - this.threshold, this.target != null, this.isBoss);
    }

    /**
     * Used on a friendly target once caught: it freezes height, plays dyingAnim, and falls through
     * state 7 into 8.
     */
    private void startDying() {
        this.timer = computeOffset();
        this.weaponAnim.startWith(dyingAnim[this.animIndex], 1, 1);
        this.bodyAnim.startWith(deadAnim[this.dirIndex], 0, 0);
        this.state = 7;
        this.velocity = 0;
    }

    // ---------- 接口：外部调用 ----------
    public final void hit(MovingActor actor) {
        kill(actor, true);
    }

    // actor 可能为 null
    private void kill(MovingActor actor, boolean flag) {
        // A unit already in states 6 to 8 is not hit again, so counters and bossLives change once
        // per knock-out.
        if (this.state >= 6) {
            return;
        }

        world.releaseSlot(crosshair, this.attackIndex, 1);
        this.attackIndex = -1;
        // Freezes the current height, including the type 5 arc that computeOffset only adds in
        // state 0.
        this.timer = computeOffset();

        if (this.type != 7) {
            this.weaponAnim.startWith(hitAnim[this.animIndex], 1, 1);
        }

        if (this.type != 5 && this.type != 6) {
            this.bodyAnim.startWith(this.type == 7 ? siegeAnim : moveAnim[this.dirIndex], 0, 0);
        } else {
            this.bodyAnim.startWith(stunAnim[this.dirIndex], 0, 0);
        }

        if (flag) {
            this.healthAnim.startWith(healthBarAnim, 1, 1);
        }

        this.state = this.type == 7 ? 8 : 6;

        if (this.type != 5) {
            this.velocity = 0;
        }

        if (this.type == 7 && actor != null) {
            EffectSprite sprite;
            (sprite = EffectSprite.spawn(this.lane, this.lane)).setPath(actor.x, actor.y, actor.x, actor.y);
            sprite.finish();
        }

        // A boss plays spawnAnim instead of hitAnim, and its bounce ends in state 8 with recovery
        // while lives remain.
        if (this.isBoss) {
            --bossLives;
            this.weaponAnim.startWith(spawnAnim[this.animIndex], 1, 1);
        }

        // The kill event and count happen for a boss only on its last life.
        if (!this.isBoss || bossLives == 0) {
            notifyEvent(4, this);
            ++killedCount;
        }

        // Frees the friendly unit this chaser was paced against, so a later spawn can pace against
        // it.
        if (this.target != null) {
            this.target.engaged = false;
        }

    }

    // ---------- 纵向偏移 ----------
    private int computeOffset() {
        // The type 5 arc is a parabola peaking at mid-lane: on lane 0, distance 530 gives dist 0
        // and adds 15, while distance 1060 gives dist 530 and adds 0.
        int offset = this.timer + this.weaponAnim.current;

        if (this.type == 5 && this.state == 0) {
            int dist = this.distance >= this.halfDist ? this.distance - this.halfDist : (this.distance > 0 ? this.halfDist - this.distance : 0);
            int vertex = this.halfDistSq - dist * dist;
            offset += vertex * wobbleAmp[this.animIndex] / this.halfDistSq;
        }

        return offset;
    }

    // ---------- 实例外数据接口 ----------
    public final int getMarkX() {
        // Moves to screen space to add the current frame's x offset and the label offset, then
        // converts back to world x.
        return GameScreen.fromScreenX(this.frame.xOffsets[this.bodyAnim.current] + GameScreen.toScreenX(this.posX) + labelOffset[this.animIndex]);
    }

    public final int getMarkY() {
        int markY = this.frame.offsetY + this.baseY + computeOffset() + labelYOffset[this.animIndex];
        return this.world.fromScreenY(markY);
    }

    // ---------- 拦截时间 ----------
    public final int timeToHit(GameScreen world, MovingActor actor) {
        int qa = this.velocity * this.velocity - actor.speed * actor.speed;
        int qb = this.velocity * (this.posX - actor.x) << 1;
        int disc = world.sqrt((qb * qb >> 4) - (qa >> 1) * (this.posX * this.posX + this.posY * this.posY + actor.x * actor.x + actor.y * actor.y - (this.posX * actor.x + this.posY * actor.y << 1) >> 1)) << 2;

        int r1 = (-qb + disc) / (qa << 1);
        int r2 = (-qb - disc) / (qa << 1);

        // Takes the smaller root if both are non-negative, the non-negative one if only r1 is, and
        // otherwise r2 even when negative.
        int result;
        if (r1 >= 0) {
            if (r2 < 0) {
                result = r1;
            } else {
                result = r1 < r2 ? r1 : r2;
            }
        } else {
            result = r2;
        }

        return result;
    }

    // ---------- 若干帧后的横坐标 ----------
    public final int posAfter(int time) {
        // Straight-line x after time frames at the current velocity; delays and holds are ignored.
        return this.posX + this.velocity * time;
    }

    // ---------- 对象池 ----------
    public static void initPool() {
        units = new Unit[20];
        int i = 20;
        while (--i >= 0) {
            units[i] = new Unit();
        }

    }

    /**
     * Reuses the slot just past the live units; the caller must then place the unit.
     */
    public static Unit obtain(int type) {
        Unit unit;
        (unit = units[unitCount++]).setType(type);
        return unit;
    }

    // ---------- 更新全部单位 ----------
    public static void updateAll(boolean flag) {
        int idle = 0;
        boolean bossDead = false;
        int i = unitCount;
        while (--i >= 0) {
            Unit unit;
            (unit = units[i]).tick(world);

            if (unit.dead) {
                --unitCount;
                units[i] = units[unitCount];
                units[unitCount] = unit;
                bossDead |= unit.isBoss;
            } else if (unit.isFriendly) {
                ++idle;
            }
        }

        int k = unitCount;
        while (--k >= 0) {
            Unit unit = units[k];

            if (flag && idle == unitCount) {
                units[k].clampSpeed();
            }

            // Once a boss is removed, every other non-friendly unit is knocked out without reward
            // or health bar.
            if (bossDead && !unit.isFriendly) {
                unit.kill(null, false);
            }
        }
    }

    // ---------- 统计正在移动的单位 ----------
    private static int countIdle() {
        // Counts units of any side in state 0.
        int count = 0;

        int i = unitCount;
        while (--i >= 0) {
            if (units[i].state == 0) {
                ++count;
            }
        }

        return count;
    }

    // ---------- 重置 ----------
    public static void resetWorld(int diff) {
        // Pooled objects are kept; only the live count, counters and difficulty are reset.
        unitCount = 0;
        removedCount = 0;
        slowMode = 0;
        killedCount = 0;
        escapedCount = 0;
        savedCount = 0;
        difficulty = diff;
    }

    // ---------- 绘制 ----------
    public static void drawAll(Graphics g, int lane, int clipHeight) {
        // Layers are painted in order 0, 1, 2, so type 8 appears over type 7, which appears over
        // all others.
        for (int group = 0; group < 3; ++group) {
            drawLane(g, lane, clipHeight, group);
        }

    }

    /**
     * Clips to the 128-wide view before painting one layer of one lane.
     */
    private static void drawLane(Graphics g, int lane, int clipHeight, int group) {
        g.setClip(0, 0, 128, clipHeight);

        int i = unitCount;
        while (--i >= 0) {
            Unit unit;
            if ((unit = units[i]).lane == lane && unit.group == group) {
                unit.draw(g, GameScreen.toScreenX(unit.posX));
            }
        }

    }

    public static void drawMarkers(Graphics g, int lane) {
        int i = unitCount;
        while (--i >= 0) {
            Unit unit;
            if ((unit = units[i]).lane == lane) {
                unit.drawAttackMarker(g);
            }
        }
    }

    // ---------- 回收奖励 ----------
    public static int collectRewards(int lane) {
        // Gives the reward of every slotted non-friendly unit on the lane, or on all lanes when
        // lane is negative, then zeroes it so the reward is collected once.
        int total = 0;
        removedCount = 0;

        int i = unitCount;
        while (--i >= 0) {
            Unit unit;
            if ((unit = units[i]).attackIndex > 0 && !unit.isFriendly && (lane < 0 || unit.lane == lane)) {
                total += unit.reward;
                unit.reward = 0;
                unit.kill(null, false);
                ++removedCount;
            }
        }

        return total;
    }

    // ---------- 加载贴图 ----------
    public static void loadFrames(Image image, int type, int lane) {
        SpriteSheet sheet = new SpriteSheet();
        // Lanes facing 0 (lane 1) store frames in reverse order with mirrored x offsets; type 7 is
        // never mirrored.
        int flip = (initialFacing[lane] == 0 && type != 7) ? 1 : 0;

        int length;
        int[] widths = new int[length = frames[type][0].length];
        int[] xOffs = new int[length];
        for (int i = 0; i < length; ++i) {
            int w = ThemeTables.frames[type][0][i];
            int off = ThemeTables.frameBoxes[type][0][i];

            if (flip != 0) {
                widths[length - (i + 1)] = w;
                xOffs[length - (i + 1)] = -off;
            } else {
                widths[i] = w;
                xOffs[i] = -off;
            }
        }

        if (flip != 0) {
            for (int i = 0; i < length; ++i) {
                // Mirrors each frame's span about x = 0: with width 20 and box offset 5, the left
                // edge moves from -5 to 5 - 20 = -15.
                xOffs[i] = -(xOffs[i] + widths[i]);
            }

        }

        int size = sizes[type][0];
        sheet.setFrameHeights(image, widths, size);
        sheet.xOffsets = xOffs;
        // Anchors frames at their bottom edge, using the type's size as height.
        sheet.offsetY = -size;
        sheets[type][lane] = sheet;
    }

    // ---------- 血量条 Sprite ----------
    public static void loadHealthBar(Image image, int type) {
        int w = frameWidth[type];
        int h = frameHeight[type];
        SpriteSheet sheet;
        (sheet = new SpriteSheet(image, w, h, 0)).offsetX = -(w >> 1);
        sheet.offsetY = -(h >> 1);

        Unit.healthBarFrames[type] = sheet;
    }

    // ---------- 查找与返回 ----------
    public static Unit findByAttackIndex(int attackIdx) {
        Unit unit = null;

        int i = unitCount;
        while (--i >= 0) {
            if ((unit = units[i]).attackIndex == attackIdx) {
                break;
            }

            unit = null;
        }

        return unit;
    }

    // ---------- 出发前的等待帧数 ----------
    private static int maxWaitTicks(int lane, int fraction, Unit simulator) {
        int result = 0;
        int fullLen = laneLength[lane];
        int laneLen = laneLength[lane] - (fullLen * fraction >> 5);

        int i = unitCount;
        while (--i >= 0) {
            Unit other;
            if ((other = units[i]) != simulator && other.lane == lane && !other.isFriendly) {
                int waitTicks = 0;

                int wait;
                if (simulator.isBoss && other.type == 7) {
                    wait = attackTicks + cooldownByLevel[difficulty] - other.age;
                    waitTicks = wait;
                } else if (simulator.isBoss || other.isBoss) {
                    wait = (other.distance - laneLen) / other.moveStep + other.delay;
                    waitTicks = wait;
                }

                if (waitTicks > result) {
                    result = waitTicks;
                }
            }
        }

        return result;
    }

    // ---------- 选择车道 ----------
    public static int pickLane(int type, int variant, int excludedLane, boolean preferred) {
        boolean air = airborne[type];
        int[] scores = new int[3];
        boolean[] allowed = new boolean[3];
        int i = 3;
        while (--i >= 0) {
            allowed[i] = (i != excludedLane);
        }

        int k = unitCount;
        while (--k >= 0) {
            Unit unit;
            if ((unit = units[k]).state >= 6) {
                continue;
            }

            int ln = unit.lane;
            int attackTime;
            if (type == 7) {
                // For type 7, attackTime is lane length per attack cycle; otherwise it is the step
                // the new unit would move at on that lane.
                attackTime = laneLength[ln] / (attackTicks + cooldownByLevel[difficulty]);
            } else {
                attackTime = moveSpeed(type, ln, variant, preferred);
            }

            int score = 0;
            if (unit.type == 7) {
                if (type == 7) {
                    allowed[ln] = false;
                    continue;
                }
                score = (laneOffset[ln] << 1) + attackTime * (attackTicks + cooldownByLevel[difficulty] - unit.age);
            } else {
                boolean discountEligible = false;
                if (unit.isFriendly) {
                    // An unengaged friendly unit scores negative when a chase is possible, so its
                    // lane is preferred. Otherwise it falls back to the time-based score cut to
                    // 7/8: 940 becomes 822.
                    if (!air && !unit.engaged) {
                        if (type == 7) {
                            score = 1200;
                        } else {
                            score = -unit.calcRatio(preferred);
                            discountEligible = true;
                        }
                    }
                }

                if (score == 0) {
                    // Lane offset doubled plus the new step times the other unit's remaining
                    // frames: step 20, distance 600, step 15 gives 140 + 20 × 40 = 940.
                    score = (laneOffset[ln] << 1) + attackTime * (unit.distance / unit.moveStep + unit.delay);
                    if (discountEligible) {
                        score = score * 7 >> 3;
                    }
                }
            }

            // A negative score is kept only while the lane score is still 0; otherwise the larger
            // score wins.
            if ((score < 0 && scores[ln] == 0) || score > scores[ln]) {
                scores[ln] = score;
            }
        }

        // Starts the scan at a random lane; the strict comparison keeps the first of equal scores,
        // so ties fall randomly.
        int start = BaseCanvas.randomInt(3);
        int best = -1;

        int j = 3;
        while (--j >= 0) {
            if (--start < 0) {
                start = 2;
            }

            if (allowed[start] && (best < 0 || scores[start] < scores[best])) {
                best = start;
            }
        }

        return best;
    }

    // ---------- BOSS 次数 ----------
    public static void setBossLives(int count) {
        bossLivesMax = bossLives = count;
    }

    // ---------- 速度计算 ----------
    private static int moveSpeed(int type, int lane, int sub, boolean flag) {
        int stat;
        if (flag) {
            stat = bossSpeed[type];
            if (type == 1) {
                stat += (bossLivesMax - bossLives) * 2;
                if (stat > maxBossSpeed[difficulty]) {
                    stat = maxBossSpeed[difficulty];
                }
            }
        } else {
            stat = baseSpeed[type];
        }
        return stat * speedScale[difficulty][sub][lane] >> 5;
    }
}
