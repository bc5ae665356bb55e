/**
 * 游戏场景中的角色和物件：玩家、敌人、机关、道具以及剧情触发器等。
 * 坐标和速度使用定点数（低8位为小数部分）。
 * 每帧由 update() 根据 type 分派到对应的行为方法。
 */
public final class Actor {
    /**
     * move() sets all four collide fields to -1 before stepping, and the tile probes fill them in.
     * A field still at -1 after the stepping loop gets a one-pixel look-ahead probe. The probes
     * treat 3 as the solid tile type, which is why the player states test collideDown == 3 for
     * standing on ground.
     */
    public int collideDown; // 下方碰撞的地块类型（-1表示本帧尚未检测）

    /**
     * Written by probeHorizontal(-1, ...). It holds 3 for a solid tile, 4 for a solid tile with
     * another solid tile directly above it, and otherwise the last tile type read. The airborne
     * player states 36 and 37 allow their 6-pixel sidestep only while this is below 2.
     */
    public int collideLeft; // 左侧碰撞的地块类型

    /**
     * Same encoding as collideLeft, written by the right-hand probe. Player state 37 lands only
     * when neither side field is 3.
     */
    public int collideRight; // 右侧碰撞的地块类型

    /**
     * Written by probeVertical(-1, ...). Player states 3, 4 and 36 treat a value of 3 as a ceiling
     * and switch at once to their next state (5 or 37).
     */
    public int collideUp; // 上方碰撞的地块类型

    public int persistent;

    /**
     * Fixed point like posX, 256 units per pixel per frame. setState() loads it from the sheet's
     * motionTable and negates it when flags[0] is set. A table value of 512 therefore moves 2
     * pixels a frame, with the sign following flags[0].
     */
    public int velocityX; // 当前X方向速度
    /**
     * update() adds this to velocityX once per frame, after move() has already used the old
     * velocity.
     */
    public int accelX; // X方向加速度

    /**
     * The pixel position is posX >> 8; for example 32768 is pixel 128. Tile lookups, box tests and
     * drawing all work on the shifted value.
     */
    public int posX; // 当前X坐标位置（定点数）

    /**
     * update() adds accelY every frame and caps the result at 4096, which is 16 pixels per frame
     * downward. The upward direction has no cap.
     */
    public int velocityY; // 当前Y方向速度
    /**
     * move() clears this when a downward step is blocked. A landed actor then stops accelerating
     * until the next setState() reloads the value from motionTable.
     */
    public int accelY; // Y方向加速度

    /**
     * Fixed point with 8 fractional bits; probeVertical() snaps it to whole pixels against floor
     * and ceiling tiles.
     */
    public int posY; // 当前Y坐标位置（定点数）

    /**
     * Supplies the frame boxes, motion table, animation cell data and damage-number drawing.
     * load() takes it from SpriteManager.sheets[type] and initActor() clears it. setState(),
     * render() and the box readers all dereference it, so load() must run before them.
     */
    SpriteSheet sprite; //精灵表单引用

    /**
     * load() fills both entries from the record as signed bytes.
     */
    public int[] moveParams; // 移动参数

    /**
     * Set while a combo hold state sees a fire press, or by checkHitByPlayer() on the player when
     * its hit lands while fire or attack is pressed. The hold states read and clear it when their
     * animation ends, to decide whether to chain to the next hit.
     */
    boolean hitPending; //连击中是否有待处理的攻击输入

    /**
     * The flyer, shooter and skirmisher clear this when they enter state 6 and set it again when
     * state 3 finishes. Another roll for state 6 therefore needs a finished state 3 in between.
     */
    public boolean attackReady;  //是否可以攻击

    /**
     * Fixed point like posX, because load() shifts the stored pixel value left by 8. Patrol states
     * turn at these bounds, and move() clamps to them only when both are above zero. Respawns take
     * a random value modulo rangeMaxX - rangeMinX, so those paths need rangeMaxX greater than
     * rangeMinX.
     */
    public int rangeMinX;
    public int rangeMaxX;  //X方向巡逻范围

    /**
     * Read only by hasActiveTrigger(), which looks for a type 9 actor with this set. While such an
     * actor exists, the player's walk and landing states do not drop into fall state 24.
     */
    boolean active; //是否活动状态

    /**
     * advanceFrame() checks this when the cell index runs past the end: true keeps the last cell,
     * false wraps to cell 0. setState() clears it, so a hold lasts only for the current state.
     */
    public boolean holdLastFrame; //动画播放完后停在最后一帧
    /**
     * advanceFrame() sets this on a wrap or hold, and only setState() clears it. Behaviour code
     * reads it as "the current state has played through once". Because setState() clears it, a
     * second animFinished test after a setState() in the same frame fails, and several death
     * handlers depend on that.
     */
    public boolean animFinished;  //动画是否已播放完一轮

    /**
     * load() unpacks these from bits 1, 2, 4 and 8 of one byte, and writeFlags() packs them back
     * the same way. flags[3] gates update() and applyPush(). setFacing() changes flags[0] together
     * with velocity, acceleration and camera offset.
     */
    public boolean[] flags; // 0:水平翻转（朝左） 1:垂直翻转 2,3:其他标志（3为是否启用）

    /**
     * The flyer, shooter, crawler and skirmisher count exits from hurt state 4 here. They force
     * state 5 once it passes 6 (7 for the skirmisher). The sentry instead counts frames spent in
     * state 4 and forces state 5 after 40.
     */
    public int hurtCounter; //受击计数

    /**
     * A negative value pauses animation: advanceFrame() returns without stepping.
     * stopAnimation(true) sets it to -1.
     */
    public byte frameTimer; //帧计时器

    /**
     * Offsets in pixels from (posX >> 8, posY >> 8), rebuilt from the current frame by
     * updateCollisionBox() and mirrored when flags[0] is set. The tile probes, applyPush() and
     * boxOverlaps() (as the defending box) all read it.
     */
    public int[] collisionBox; // 实体碰撞箱：[左,上,右,下]
    /**
     * getAttackBox() overwrites this buffer on every call, so a caller holding the array sees it
     * change on the next call.
     */
    public int[] attackBox; // 攻击判定框：[左,上,右,下]

    /**
     * Decremented on each respawn. When it is 0 or less at the end of a death animation, the actor
     * hides itself (flags[3] = false) or, for some types, enters a scripted state instead.
     */
    public int lives; // 剩余复活次数
    /**
     * Indexes the sheet's per-state tables (cellCounts, motionTable and the cell lists). -1 is the
     * empty state: setState(-1, ...) sets frameId to -1, and update() then skips the actor.
     */
    public int state; // 当前状态机状态
    /**
     * Position within the current state's cell list. advanceFrame() wraps it to 0, or holds it,
     * when it reaches cellCounts[state].
     */
    public int frameIndex; // 当前动画序列中的帧序号
    /**
     * Counts state-0 frames on which a move key is held. The third counted frame starts walking,
     * and only turnAndSetState() resets the count.
     */
    public int moveHoldFrames; //移动键按下计数
    /**
     * Index of the frame record in sprite.frameBoxes, 8 bytes per record. A value of -1 disables
     * update(), box reading and animation.
     */
    public int frameId; // 当前帧ID
    /**
     * load() scales the stored byte by 50 or 500, and respawns usually reset it to 20 (5000 for
     * the sentry). Most enemies force state 5 when a hurt ends with 7 to 9 left. The door and
     * lever compare this field with GameCanvas.cameraTarget.
     */
    public int health; // 生命值
    /**
     * Frames during which the actor ignores new hits. update() counts it down once per frame.
     * takeDamage() and checkHitByPlayer() return early while it is nonzero.
     */
    public int cooldown; //受击冷却计数器
    /**
     * General per-state frame counter, used for the idle attack delays, the 100-frame respawn
     * waits and the player's stat regeneration. initActor() sets it to -1, and setState() does not
     * reset it, so each transition that needs a fresh count sets it to 0 itself.
     */
    public int stateTicks; //状态持续时间计数
    public int type; // 角色类型标识
    /**
     * Frame counter for the skill states of the player (22 and 23) and of the skill actor (3 to
     * 7). Each of those states resets it to 0 when it moves on.
     */
    public int skillTicks;
    /**
     * While true, move() skips the pre-step wall probes and the patrol clamp, and patrol code
     * stops turning at rangeMinX and rangeMaxX. Most enemies set it while the player is within 64
     * pixels horizontally and 10 vertically, some only when GameCanvas.scrollEnabled is set. The
     * swimmer and the guard use a 128-pixel window.
     */
    public boolean engaged; //是否参与战斗

    /**
     * Vertical offset passed to sprite.drawNumber(). render() shrinks it every frame, and once
     * numberHoldFrames reaches 0 it is set to 0.
     */
    public int numberOffsetY;
    /**
     * showDamage() resets this to 0, and render() halves it each frame while it is not negative.
     */
    public int shakeOffset;
    /**
     * Frames the number stays up once numberOffsetY has shrunk to 1. showDamage() uses 8 and the
     * pickups use 4.
     */
    public int numberHoldFrames;

    /**
     * Kept at +44 or -44 in step with flags[0]. load(), setFacing() and turnAndSetState() set or
     * flip it together with the facing flag, and switchToActor() copies it to the actor taking
     * control.
     */
    public int cameraOffsetX = 44; // 随朝向翻转符号的偏移量
    public int cameraOffsetY = -50; // 默认偏移量
    public boolean cameraFrozen = false; //是否停止镜头跟随

    /**
     * 构造函数
     * 初始化所有数组成员，设置默认值
     */
    public Actor() {
        this.numberOffsetY = 0;
        this.shakeOffset = 0;
        this.numberHoldFrames = 0;
        this.active = false;  //初始状态为未激活
        this.hitPending = false;
        // Starts true so that the first in-range roll of a flyer, shooter or skirmisher can choose
        // state 6.
        this.attackReady = true;
        // Four entries each: flags holds the four bits of the record's flag byte, and both boxes
        // store left, top, right, bottom.
        this.flags = new boolean[4];
        this.collisionBox = new int[4];
        this.attackBox = new int[4];
        this.moveParams = new int[2];
    }

    /**
     * Checks the tile column at one side of the collision box and, on a solid tile, snaps posX so
     * the box sits flush against it. dir is -1 for the left side and 1 for the right. near moves
     * the test point one pixel outward so that the column just beyond the box is read. Returns
     * true for tile types 3 and 4. It writes collideLeft or collideRight when near is set or when
     * a solid tile was found.
     */
    private boolean probeHorizontal(int dir, boolean near) {
        // 当 type=25 时直接返回 false（禁用水平碰撞）
        if (type == 25) {
            return false;
        }
        // Works in whole pixels; the fractional part of posX does not affect which column is
        // tested.
        int x = posX >> 8;
        int edgeX;
        if (dir == -1) {
            edgeX = x + collisionBox[0];
            if (near) {
                edgeX--;
            }
        } else {
            edgeX = x + collisionBox[2];
            if (near) {
                edgeX++;
            }
        }
        int tileX;
        // Integer division rounds toward zero, so a negative edge such as -5 would fall in column
        // 0; it is mapped to column -1 instead.
        if (edgeX < 0) {
            tileX = -1;
        } else {
            tileX = edgeX / GameCanvas.cellSize;
        }
        // The +1 means a box whose top pixel is the last pixel of a row starts scanning at the
        // next row down. Example with a cellHeight of 16: a top at pixel 31 gives row 2, not row
        // 1.
        int topY = ((posY >> 8) + collisionBox[1] + 1) / GameCanvas.cellHeight;
        int bottomY = ((posY >> 8) + collisionBox[3]) / GameCanvas.cellHeight;
        byte tile = 0;
        int y = bottomY;
        // Rows are scanned from the bottom of the box upward, and the scan stops at the first tile
        // of type 3.
        while (y >= topY) {
            if ((tile = GameCanvas.getTileType(tileX, y)) != 3) {
                y--;
                continue;
            }
            // A type 3 tile with another type 3 tile above it is reported as 4. The airborne
            // sidestep (collide < 2) and the landing test (!= 3) treat the two values differently.
            if (y != topY && GameCanvas.getTileType(tileX, y - 1) == 3) {
                tile = 4;
            }
            // 贴靠到墙体边缘
            if (dir != -1 && (dir != 0 || !flags[0])) {
                // For the right side, and for dir 0 when flags[0] is clear, the right box edge is
                // placed one pixel before the tile column. Otherwise the left box edge is placed
                // on the first pixel after it. Example with a cellSize of 16, tileX 5 and a right
                // offset of 7: posX becomes pixel 80 - 1 - 7 = 72, so the right edge sits on pixel
                // 79.
                posX = tileX * GameCanvas.cellSize - 1 - collisionBox[2] << 8;
            } else {
                posX = (tileX + 1) * GameCanvas.cellSize - collisionBox[0] << 8;
            }
            // Forces the side field to be written below, even when the caller did not ask for a
            // near probe.
            near = true;
            break;
        }
        if (near) {
            if (dir == -1) {
                collideLeft = tile;
            } else if (dir == 1) {
                collideRight = tile;
            }
        }
        // If no solid tile was found, tile holds the type read at the top row, or 0 when the box
        // spans no rows. Only 3 and 4 count as blocking here.
        if (tile >= 3) {
            return true;
        }
        return false;
    }

    /**
     * Vertical counterpart of probeHorizontal(): dir -1 tests the row at the box top, dir 1 the
     * row at the box bottom, and near shifts the test one pixel outward. Only actors of type 0,
     * type 1 or negative types take part. For every other type it returns false without writing
     * collideUp or collideDown, so those fields keep the -1 that move() set.
     */
    private boolean probeVertical(int dir, boolean near) {
        if (type > 1) {
            return false;
        }
        // Columns are scanned left to right across the whole box width, and the scan stops at the
        // first tile of type 3.
        int leftX = ((posX >> 8) + collisionBox[0]) / GameCanvas.cellSize;
        int rightX = ((posX >> 8) + collisionBox[2]) / GameCanvas.cellSize;
        int edgeY = posY >> 8;
        if (dir < 0) {
            edgeY += collisionBox[1];
            if (near) {
                edgeY--;
            }
        } else if (dir > 0) {
            edgeY += collisionBox[3];
            if (near) {
                edgeY++;
            }
        }
        int tileY = edgeY / GameCanvas.cellHeight;
        byte tile = 0;
        int x = leftX;
        while (x <= rightX) {
            if ((tile = GameCanvas.getTileType(x, tileY)) != 3) {
                x++;
                continue;
            }
            // A ceiling hit places the box top on the first pixel under the tile row, and a floor
            // hit places the box bottom one pixel above it. Example with a cellHeight of 16, tileY
            // 10 and a bottom offset of 0: posY becomes pixel 159.
            if (dir == -1) {
                posY = (tileY + 1) * GameCanvas.cellHeight - collisionBox[1] << 8;
            } else if (dir == 1) {
                posY = tileY * GameCanvas.cellHeight - 1 - collisionBox[3] << 8;
            }
            near = true;
            break;
        }
        // As in the horizontal probe, a hit forces near and so records the tile even for a plain
        // probe.
        if (near) {
            if (dir < 0) {
                collideUp = tile;
            } else if (dir > 0) {
                collideDown = tile;
            }
        }
        // Unlike the horizontal probe, only type 3 counts as blocking here; a stacked tile is
        // never reported as 4 vertically.
        if (tile == 3) {
            return true;
        }
        return false;
    }

    /**
     * 将玩家控制切换到另一个角色，并把朝向、标志和位置交给它。
     *
     * @param targetIndex 目标角色在 SpriteManager.sprites 中的索引
     * @param ownState 本角色切换后的状态
     * @param targetState 目标角色切换后的状态
     * @param visible 本角色的 flags[3]
     */
    public final void switchToActor(int targetIndex, int ownState, int targetState, boolean visible) {
        // Switching to the actor that already has control only changes this actor's state. The
        // target's flags, position and state are left alone.
        if (GameCanvas.playerIndex == targetIndex) {
            setState(ownState, 1);
            return;
        }
        // From here on GameCanvas.playerIndex names the new actor, so the enemies' contact damage
        // and the pickups follow it.
        GameCanvas.playerIndex = targetIndex;
        // targetState 5 is a switch that keeps the current cameraTarget. All other switches set
        // cameraTarget to the new player index.
        if (targetState != 5) {
            GameCanvas.cameraTarget = GameCanvas.playerIndex;
        }
        // Flags are copied before next.setState(), so the motion loaded for targetState takes its
        // sign from the copied facing.
        Actor next = SpriteManager.sprites[GameCanvas.playerIndex];
        next.flags[0] = flags[0];
        next.flags[1] = flags[1];
        next.flags[2] = flags[2];
        next.flags[3] = flags[3];
        // targetState 4 leaves the new actor where it already is; every other switch moves it onto
        // this actor's position.
        if (targetState != 4) {
            next.posX = posX;
            next.posY = posY;
        }
        // Copying the offset keeps its sign consistent with the copied flags[0].
        next.cameraOffsetX = cameraOffsetX;
        next.setState(targetState, 1);
        setState(ownState, 1);
        // These are set after the target's state, so this actor ends with flags[2] set and the
        // visibility the caller asked for. The skill actor passes false for skill 2, where
        // sprites[2] is shown instead.
        flags[2] = true;
        flags[3] = visible;
    }

    /**
     * 检查攻击键（0x200）是否有效。玩家死亡或有待处理动作时返回false。
     *
     * @param pressed true检查本帧按下的键，false检查按住的键
     */
    private static boolean hasAttackFlag(boolean pressed) {
        // Every key helper returns false while playerStats[3] (player health, per takeDamage()) is
        // negative, or while cutsceneActive is set. Input is dead during scripted pauses and after
        // death.
        if (GameCanvas.playerStats[3] < 0 || GameCanvas.cutsceneActive) {
            return false;
        }
        // inputFlags holds this frame's key presses and rawHeldKeys the keys held down. The other
        // key helpers follow the same pattern, except that isMovePressed() and
        // isSkillCyclePressed() read rawHeldKeys when their argument is true.
        int input = pressed ? GameCanvas.inputFlags : GameCanvas.rawHeldKeys;
        return (input & 0x200) != 0;
    }

    /**
     * 检查特殊键（0x80000）是否有效。
     *
     * @param held true检查按住的键，false检查本帧按下的键
     */
    private static boolean isSkillCyclePressed(boolean held) {
        if (GameCanvas.playerStats[3] < 0 || GameCanvas.cutsceneActive) {
            return false;
        }
        // The argument's sense is the reverse of hasAttackFlag(): true reads held keys. Player
        // state 0 calls it with false, so each press moves skillIndex by exactly one.
        int input = held ? GameCanvas.rawHeldKeys : GameCanvas.inputFlags;
        return (input & 0x80000) != 0;
    }

    /**
     * Type 5 enemy. Each frame it first applies contact damage when its attack box touches the
     * controlling actor in a hittable state, then runs its state machine. State 0 leads to 1; 1
     * decides whether to turn, start state 3 or go to 2; 2 walks until the player is in reach or a
     * patrol bound is met; 3 returns to 1; 4 is the hurt state set by checkHitByPlayer(); 5 leads
     * to 8; 8 dies or respawns; 6 waits 100 frames before restarting at 0. GameCanvas.suspended
     * stops all of it, including the contact damage.
     */
    private void updateWalker() {
        if (GameCanvas.suspended) {
            return;
        }
        // The target is whichever actor has control, sprites[0] or the skill actor, not
        // necessarily the main player.
        Actor target = SpriteManager.sprites[GameCanvas.playerIndex];
        boolean hit = target.isHitBy(this);
        // The main player is only hurt here in states 0 and 1. When sprites[1] has control, it is
        // only hurt in its state 7.
        if (hit && (GameCanvas.playerIndex == 0 && (target.state == 0 || target.state == 1)
                || GameCanvas.playerIndex == 1 && target.state == 7)) {
            // Damage is the level's base contact damage minus playerStats[2]. takeDamage() replaces
            // results of 0 or less with a small random value.
            target.takeDamage(GameCanvas.contactDamage[GameCanvas.levelIndex] - GameCanvas.playerStats[2],
                    target.posX < posX, target.flags[0] == flags[0]);
        }
        switch (state) {
            case 0:
                if (animFinished) {
                    setState(1, 1);
                    return;
                }
                break;
            case 1:
                // applyPush() runs before the hit check, so the player is pushed out of the body
                // even on the frame the enemy is hit.
                applyPush();
                // checkHitByPlayer() applies damage and switches to the hurt state. When it
                // returns true, the rest of this state's logic is skipped for the frame.
                if (!checkHitByPlayer(target)) {
                    if (animFinished && isNearPlayer()) {
                        // stateTicks only counts on frames where the animation has finished at
                        // least once and the player is within 264 pixels horizontally
                        // (isNearPlayer()).
                        stateTicks++;
                        // 16384 is 64 pixels in fixed point. Within that distance the actor either
                        // acts or turns; beyond it, after more than 6 counted frames, it switches
                        // to patrol state 2.
                        if (Math.abs(posX - target.posX) <= 16384) {
                            if (posX - target.posX > 0 ? !flags[0] : flags[0]) { // 玩家在前方
                                // Acting also needs the player idle or walking (states 0 to 1), or
                                // sprites[1] in state 7, and more than 6 counted frames. With
                                // extraMode set no state starts, but the counter is still reset.
                                if ((GameCanvas.playerIndex == 0 && target.state <= 1
                                        || GameCanvas.playerIndex == 1 && target.state == 7) && stateTicks > 6) {
                                    if (!GameCanvas.extraMode) {
                                        if (type == 17) {
                                            if (Math.abs(GameCanvas.random.nextInt()) % 2 == 0) {
                                                setState(0, 1);
                                            } else {
                                                setState(3, 1);
                                            }
                                        } else {
                                            setState(3, 1);
                                        }
                                    }
                                    stateTicks = 0;
                                }
                                break;
                            }
                            // When the facing test fails, the actor only flips flags[0] this
                            // frame; the next counted frame re-runs the test with the new facing.
                            setFacing(!flags[0]);
                        } else if (stateTicks > 6) {
                            // Resetting stateTicks gives patrol a fresh count for the next return
                            // to state 1.
                            setState(2, 1);
                            stateTicks = 0;
                        }
                    }
                    return;
                }
                break;
            case 2:
                applyPush();
                if (!checkHitByPlayer(target) && isNearPlayer()) {
                    // engaged is set only while scrolling is enabled, but it is cleared as soon as
                    // the player leaves the 64 by 10 pixel window, whatever the scroll state.
                    if (Math.abs(posX - target.posX) <= 16384 && isWithinRangeY(2560)) {
                        if (GameCanvas.scrollEnabled) {
                            engaged = true;
                        }
                    } else {
                        engaged = false;
                    }
                    if (Math.abs(posX - target.posX) <= 16384 && isWithinRangeY(2560)) {
                        setState(1, 1);
                        break;
                    }
                    // When not engaged, reaching a patrol bound while moving outward turns the
                    // actor and restarts state 1. Both bounds are fixed point, like posX.
                    if (!engaged && (posX <= rangeMinX && !flags[0] || posX >= rangeMaxX && flags[0])) {
                        setFacing(!flags[0]);
                        setState(1, 1);
                    }
                    return;
                }
                break;
            case 3:
                applyPush();
                if (animFinished) {
                    setState(1, 1);
                    return;
                }
                break;
            case 4:
                applyPush();
                engaged = false;
                if (animFinished) {
                    // The second test overrides the first: any health from 7 to 9 ends the hurt
                    // state in 5 rather than 1.
                    if (health > 0) {
                        setState(1, 1);
                    } else {
                        setState(5, 1);
                    }
                    if (health > 6 && health < 10) {
                        setState(5, 1);
                    }
                    return;
                }
                break;
            case 5:
                engaged = false;
                applyPush();
                if (animFinished) {
                    setState(8, 1);
                    return;
                }
                break;
            case 6:
                if (animFinished) {
                    // The post-increment compares the old value, so once the animation has
                    // finished the switch comes on the frame the count first exceeds 100.
                    if (stateTicks++ > 100) {
                        setState(0, 1);
                        stateTicks = 0;
                    }
                    return;
                }
                break;
            case 7:
                // State 7 resumes with state 3 when health remains and otherwise stays put.
                if (animFinished) {
                    if (health > 0) {
                        setState(3, 1);
                    }
                    return;
                }
                break;
            case 8:
                applyPush();
                if (animFinished) {
                    // setState() clears animFinished, so when health is above zero the respawn
                    // block below is skipped this frame. It runs only on the zero-health path.
                    if (health > 0) {
                        setState(7, 1);
                    } else {
                        GameCanvas.gainExp(GameCanvas.levelExp[GameCanvas.levelIndex]);
                    }
                }
                // With no lives left the actor hides, and update() ignores it from then on because
                // flags[3] is false.
                if (animFinished) {
                    if (lives <= 0) {
                        flags[3] = false;
                        return;
                    }
                    // 在巡逻范围内随机位置复活
                    posX = rangeMinX + Math.abs(GameCanvas.random.nextInt()) % (rangeMaxX - rangeMinX);
                    lives--;
                    // A respawn restarts at 20 health, not at the scaled value load() produced.
                    health = 20;
                    flags[2] = false;
                    // flags[2] is cleared first. State 6 then waits for its animation and 100 more
                    // frames before restarting at 0.
                    setState(6, 1);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Type 1 enemy. It is the only enemy type whose movement uses probeVertical(), so it lands on
     * floors and stops at ceilings. Its states 0 to 4 follow the walker's pattern, but the reach
     * for acting is 32 pixels (64 for type 17). State 5 either starts the recovery chain 8, 6, 9
     * or handles death, which can advance the story, and states 7 and 10 are timed waits.
     */
    private void updateChaser() {
        Actor target = SpriteManager.sprites[GameCanvas.playerIndex];
        boolean hit = target.isHitBy(this);
        // When sprites[1] has control, this type hurts it in state 2, not in state 7 as the walker
        // does.
        if (hit && (GameCanvas.playerIndex == 0 && (target.state == 0 || target.state == 1)
                || GameCanvas.playerIndex == 1 && target.state == 2)) {
            target.takeDamage(GameCanvas.contactDamage[GameCanvas.levelIndex] - GameCanvas.playerStats[2],
                    target.posX < posX, target.flags[0] == flags[0]);
        }
        switch (state) {
            case 0:
                if (animFinished) {
                    setState(1, 1);
                    return;
                }
                return;
            case 1:
                applyPush();
                if (!checkHitByPlayer(target)) {
                    if (animFinished && isNearPlayer()) {
                        // 8192 is 32 pixels; type 17 widens the reach to 64. engaged keeps its own
                        // fixed 64-pixel window regardless of range.
                        int range = 8192;
                        if (Math.abs(posX - target.posX) <= 16384 && isWithinRangeY(2560)) {
                            if (GameCanvas.scrollEnabled) {
                                engaged = true;
                            }
                        } else {
                            engaged = false;
                        }
                        if (type == 17) {
                            range = 16384;
                        }
                        stateTicks++;
                        // Horizontal reach and a 10-pixel vertical window (2560) must both hold
                        // before the actor turns or acts.
                        if (Math.abs(posX - target.posX) <= range && isWithinRangeY(2560)) {
                            if (posX - target.posX > 0 ? !flags[0] : flags[0]) {
                                if ((GameCanvas.playerIndex == 0 && target.state <= 1
                                        || GameCanvas.playerIndex == 1 && target.state == 7) && stateTicks > 6) {
                                    if (!GameCanvas.extraMode) {
                                        if (type == 17) {
                                            if (Math.abs(GameCanvas.random.nextInt()) % 2 == 0) {
                                                setState(0, 1);
                                            } else {
                                                setState(3, 1);
                                            }
                                        } else {
                                            setState(3, 1);
                                        }
                                    }
                                    stateTicks = 0;
                                }
                                return;
                            }
                            setFacing(!flags[0]);
                        } else if (stateTicks > 6) {
                            setState(2, 1);
                            stateTicks = 0;
                        }
                    }
                    return;
                }
                return;
            case 2:
                applyPush();
                if (!checkHitByPlayer(target) && isNearPlayer()) {
                    int range = 8192;
                    if (Math.abs(posX - target.posX) <= 16384 && isWithinRangeY(2560)) {
                        if (GameCanvas.scrollEnabled) {
                            engaged = true;
                        }
                    } else {
                        engaged = false;
                    }
                    if (type == 17) {
                        range = 16384;
                    }
                    if (Math.abs(posX - target.posX) <= range && isWithinRangeY(2560)) {
                        setState(1, 1);
                        return;
                    }
                    if (!engaged && (posX <= rangeMinX && !flags[0] || posX >= rangeMaxX && flags[0])) {
                        setFacing(!flags[0]);
                        setState(1, 1);
                    }
                    return;
                }
                return;
            case 3:
                applyPush();
                if (animFinished) {
                    setState(1, 1);
                    return;
                }
                return;
            case 4:
                applyPush();
                engaged = false;
                if (animFinished) {
                    if (health > 0) {
                        setState(1, 1);
                    } else {
                        setState(5, 1);
                    }
                    if (health > 6 && health < 10) {
                        setState(5, 1);
                    }
                    return;
                }
                return;
            case 5:
                applyPush();
                engaged = false;
                if (animFinished) {
                    // With health left it starts the recovery chain 8, 6, 9. At zero health it
                    // grants the level's experience and, for the listed goal and scene
                    // combinations, advances the story. The dialogueIndex values in these tests
                    // all differ, so at most one advanceScene() runs per death.
                    if (health > 0) {
                        setState(8, 1);
                    } else {
                        GameCanvas.gainExp(GameCanvas.levelExp[GameCanvas.levelIndex]);
                        if (GameCanvas.dialogueIndex == 27 && GameCanvas.sceneId == 15 && !GameCanvas.scrollEnabled) {
                            GameCanvas.advanceScene(5);
                        }
                        if (GameCanvas.dialogueIndex == 28 && GameCanvas.levelIndex == 5 && GameCanvas.sceneId == 15) {
                            GameCanvas.advanceScene(6);
                        }
                        if (GameCanvas.dialogueIndex == 38) {
                            GameCanvas.advanceScene(4);
                        }
                        if (GameCanvas.dialogueIndex == 51 && GameCanvas.sceneId == 17) {
                            GameCanvas.advanceScene(2);
                        }
                        if (GameCanvas.dialogueIndex == 52) {
                            GameCanvas.advanceScene(4);
                        }
                        if (GameCanvas.dialogueIndex == 65 && !GameCanvas.scrollEnabled) {
                            GameCanvas.advanceScene(4);
                        }
                    }
                }
                // This block still sees animFinished only on the zero-health path, because
                // setState(8) above clears it.
                if (animFinished) {
                    if (lives <= 0) {
                        flags[3] = false;
                        setState(10, 1);
                        return;
                    }
                    // On goal 72 it respawns at pixel 346 (88576 >> 8) and keeps flags[2].
                    // Otherwise it stays where it is and clears flags[2]. Both paths refill health
                    // to 20 and wait in state 10.
                    if (GameCanvas.dialogueIndex == 72) {
                        posX = 88576;
                        lives--;
                        health = 20;
                        setState(10, 1);
                        return;
                    }
                    flags[2] = false;
                    lives--;
                    health = 20;
                    setState(10, 1);
                    return;
                }
                return;
            case 6:
                applyPush();
                if (animFinished) {
                    // nextInt() can be negative, so the remainder ranges over -99 to 99. The test
                    // passes for -99 through 30, which is 130 of the 199 possible remainders, so
                    // state 9 is chosen roughly two times in three.
                    if (GameCanvas.random.nextInt() % 100 <= 30) {
                        setState(9, 1);
                        break;
                    }
                    setState(1, 1);
                }
                break;
            case 7:
                break;
            case 8:
                applyPush();
                if (animFinished) {
                    setState(6, 1);
                    return;
                }
                return;
            case 9:
                applyPush();
                if (animFinished) {
                    setState(1, 1);
                    return;
                }
                return;
            case 10:
                // State 10 stays frozen unless the goal is 29 or 72.
                if (GameCanvas.dialogueIndex != 29 && GameCanvas.dialogueIndex != 72) {
                    return;
                }
                // stateTicks rises by one here and again inside the test once the animation has
                // finished. That wait runs about twice as fast as the 100-frame waits elsewhere.
                stateTicks++;
                if (animFinished && stateTicks++ > 100) {
                    setState(0, 1);
                    stateTicks = 0;
                }
                return;
            default:
                return;
        }
        // Only states 6 and 7 break out of the switch. State 6 has already called setState() if
        // its animation ended, which clears animFinished, so in practice this 100-frame wait
        // serves state 7.
        if (animFinished) {
            if (stateTicks++ > 100) {
                setState(0, 1);
                stateTicks = 0;
            }
            return;
        }
    }

    /**
     * Behaviour for type 23. Flat contact damage of 10 minus playerStats[2]. It is also hit while
     * the player is in states 10..16.
     */
    private void updateFlyer() {
        // Every enemy behaviour fetches the controlling actor this way at the start of each frame.
        Actor target = SpriteManager.sprites[GameCanvas.playerIndex];
        boolean hit = target.isHitBy(this);
        if (hit && (GameCanvas.playerIndex == 0
                && (target.state == 0 || target.state == 1 || target.state > 9 && target.state <= 16)
                || GameCanvas.playerIndex == 1 && target.state == 7)) {
            target.takeDamage(10 - GameCanvas.playerStats[2], target.posX < posX, target.flags[0] == flags[0]);
        }
        switch (state) {
            case 0:
                // Stays dormant until dialogueIndex reaches 3 and the player is past x 128 px. An
                // actor at exactly x 690 px never wakes.
                if (GameCanvas.dialogueIndex >= 3 && target.posX >> 8 > 128 && posX >> 8 != 690) {
                    if (animFinished) {
                        setState(1, 1);
                    }
                    return;
                }
                return;
            case 1:
                applyPush();
                if (!checkHitByPlayer(target)) {
                    if (animFinished && isNearPlayer()) {
                        int range = 8192;
                        // 8192 is 32 pixels; type 20 widens the reach to 64.
                        if (type == 20) {
                            range = 16384;
                        }
                        stateTicks++;
                        if (Math.abs(posX - target.posX) <= range && isWithinRangeY(2560)) {
                            if (posX - target.posX > 0 ? !flags[0] : flags[0]) {
                                // Unlike the ground enemies, this type targets the main player in
                                // any state up to 17.
                                if ((GameCanvas.playerIndex == 0 && target.state <= 17
                                        || GameCanvas.playerIndex == 1 && target.state == 7) && stateTicks > 6) {
                                    if (!GameCanvas.extraMode) {
                                        setState(3, 1);
                                    }
                                    stateTicks = 0;
                                }
                                return;
                            }
                            setFacing(!flags[0]);
                        } else if (stateTicks > 6) {
                            setState(2, 1);
                            stateTicks = 0;
                        }
                    }
                    return;
                }
                return;
            case 2:
                // On goal 11, once past x 250 px it hides and freezes all updates through
                // cutsceneActive.
                if (GameCanvas.dialogueIndex == 11 && posX >> 8 > 250) {
                    flags[3] = false;
                    GameCanvas.cutsceneActive = true;
                }
                applyPush();
                if (!checkHitByPlayer(target) && isNearPlayer()) {
                    int range = 8192;
                    if (Math.abs(posX - target.posX) <= 16384 && isWithinRangeY(2560)) {
                        engaged = true;
                    } else {
                        engaged = false;
                    }
                    if (type == 20) {
                        range = 16384;
                    }
                    if (Math.abs(posX - target.posX) <= range && isWithinRangeY(2560)) {
                        // With the same negative-remainder effect, > 30 passes only for 31 to 99,
                        // which is 69 of 199 remainders. About a third of in-range checks
                        // therefore return to state 1, and the rest start state 6 when attackReady
                        // allows it.
                        if (GameCanvas.random.nextInt() % 100 > 30 || !attackReady) {
                            setState(1, 1);
                            return;
                        }
                        setState(6, 1);
                        attackReady = false;
                    } else if (!engaged && (posX <= rangeMinX && !flags[0] || posX >= rangeMaxX && flags[0])) {
                        setFacing(!flags[0]);
                        setState(1, 1);
                    }
                    return;
                }
                return;
            case 3:
                applyPush();
                if (animFinished) {
                    setState(1, 1);
                    attackReady = true;
                    return;
                }
                return;
            case 4:
                applyPush();
                engaged = false;
                if (animFinished) {
                    if (health > 0) {
                        setState(1, 1);
                    } else {
                        setState(5, 1);
                    }
                    // Health from 7 to 9 after a hit diverts into the 11, 12, 3 chain. hurtCounter
                    // then overrides both choices with state 5 on every seventh hurt since its
                    // last reset.
                    if (health > 6 && health < 10) {
                        setState(11, 1);
                    }
                    hurtCounter++;
                    if (hurtCounter > 6) {
                        setState(5, 1);
                        hurtCounter = 0;
                    }
                    return;
                }
                return;
            case 5:
                applyPush();
                engaged = false;
                if (animFinished) {
                    // State 13 handles death or respawn, and hurtCounter starts again from 0.
                    setState(13, 1);
                    hurtCounter = 0;
                    return;
                }
                return;
            case 6:
                break;
            case 7:
                applyPush();
                if (animFinished) {
                    // On level 0 it returns to 1. Elsewhere the remainder test sends it back to 1
                    // about a third of the time and otherwise restarts state 6.
                    if (GameCanvas.levelIndex == 0 || GameCanvas.random.nextInt() % 100 > 30) {
                        setState(1, 1);
                        break;
                    }
                    setState(6, 1);
                }
                break;
            case 8:
            case 9:
            case 10:
                applyPush();
                if (animFinished) {
                    // States 8, 9 and 10 play in sequence. After 10 it goes to 3, or to 1 on level
                    // 0, where the second setState() replaces the first.
                    if (state != 10) {
                        setState(state + 1, 1);
                        return;
                    }
                    setState(3, 1);
                    if (GameCanvas.levelIndex == 0) {
                        setState(1, 1);
                    }
                    return;
                }
                return;
            case 11:
                applyPush();
                if (animFinished) {
                    setState(12, 1);
                    return;
                }
                return;
            case 12:
                applyPush();
                if (animFinished) {
                    setState(3, 1);
                    return;
                }
                return;
            case 13:
                applyPush();
                if (animFinished) {
                    if (health > 0) {
                        setState(7, 1);
                    } else {
                        GameCanvas.gainExp(GameCanvas.levelExp[GameCanvas.levelIndex]);
                        // These tests form one else-if chain, so only the first matching scene or
                        // goal advances the story.
                        if (GameCanvas.sceneId == 0) {
                            GameCanvas.advanceScene(2);
                        } else if (GameCanvas.sceneId == 1) {
                            GameCanvas.advanceScene(5);
                        } else if (GameCanvas.sceneId == 2) {
                            GameCanvas.advanceScene(5);
                        } else if (GameCanvas.sceneId == 13) {
                            GameCanvas.advanceScene(2);
                        } else if (GameCanvas.dialogueIndex == 19) {
                            GameCanvas.advanceScene(7);
                        }
                    }
                }
                // Like the other death handlers, this block runs only when the block above did not
                // call setState(), that is, at zero health. With lives left it moves to a random X
                // in the patrol range and spends a life; with none left it hides.
                if (animFinished) {
                    if (lives <= 0) {
                        flags[3] = false;
                        return;
                    }
                    posX = rangeMinX + Math.abs(GameCanvas.random.nextInt()) % (rangeMaxX - rangeMinX);
                    lives--;
                }
                return;
            default:
                return;
        }
        // 状态6、7在动画结束后进入状态8
        if (animFinished) {
            setState(8, 1);
            return;
        }
    }

    /**
     * Type 3 enemy sharing the flyer's state layout. State 6 leads to 8, 9, 10 and back to 3; 11
     * and 12 follow a low-health hit; 13 handles death or respawn; 14 is a resting state with no
     * behaviour. On top of that, goal 10 advances the scene when the player comes into reach, goal
     * 13 holds it in place, and goals 14 and 12 move the story on when its last life is spent.
     */
    private void updateShooter() {
        Actor target = SpriteManager.sprites[GameCanvas.playerIndex];
        boolean hit = target.isHitBy(this);
        if (hit && (GameCanvas.playerIndex == 0
                && (target.state == 0 || target.state == 1 || target.state > 9 && target.state <= 16)
                || GameCanvas.playerIndex == 1 && target.state == 7)) {
            target.takeDamage(GameCanvas.contactDamage[GameCanvas.levelIndex] - GameCanvas.playerStats[2],
                    target.posX < posX, target.flags[0] == flags[0]);
        }
        switch (state) {
            case 0:
                // It wakes only from goal 2 onward, with the player past pixel 128, when it is not
                // at pixel 690 itself, and outside scene 6.
                if (GameCanvas.dialogueIndex >= 2 && target.posX >> 8 > 128 && posX >> 8 != 690
                        && GameCanvas.sceneId != 6) {
                    if (animFinished) {
                        setState(1, 1);
                    }
                    return;
                }
                return;
            case 1:
                applyPush();
                if (!checkHitByPlayer(target)) {
                    if (animFinished && isNearPlayer()) {
                        int range = 8192;
                        if (type == 20) {
                            range = 16384;
                        }
                        stateTicks++;
                        if (Math.abs(posX - target.posX) <= range && isWithinRangeY(2560)) {
                            if (posX - target.posX > 0 ? !flags[0] : flags[0]) {
                                if ((GameCanvas.playerIndex == 0 && target.state <= 17
                                        || GameCanvas.playerIndex == 1 && target.state == 7) && stateTicks > 6) {
                                    if (!GameCanvas.extraMode) {
                                        setState(3, 1);
                                    }
                                    stateTicks = 0;
                                }
                                return;
                            }
                            setFacing(!flags[0]);
                        } else if (stateTicks > 6) {
                            setState(2, 1);
                            stateTicks = 0;
                        }
                    }
                    return;
                }
                return;
            case 2:
                // Scene 8 freezes the patrol state entirely.
                if (GameCanvas.sceneId != 8) {
                    // On goal 13 it does not push the player, and the in-range branch chooses no
                    // new state.
                    if (GameCanvas.dialogueIndex != 13) {
                        applyPush();
                    }
                    if (!checkHitByPlayer(target) && isNearPlayer()) {
                        int range = 8192;
                        if (Math.abs(posX - target.posX) <= 16384 && isWithinRangeY(2560)) {
                            engaged = true;
                        } else {
                            engaged = false;
                        }
                        if (type == 20) {
                            range = 16384;
                        }
                        if (Math.abs(posX - target.posX) <= range && isWithinRangeY(2560)) {
                            // On goal 10, the first frame the player is in reach switches it to 1
                            // and advances the scene by 3.
                            if (GameCanvas.dialogueIndex == 10) {
                                setState(1, 1);
                                GameCanvas.advanceScene(3);
                                return;
                            }
                            if (GameCanvas.dialogueIndex != 13) {
                                if (GameCanvas.random.nextInt() % 100 <= 30 && attackReady) {
                                    setState(6, 1);
                                    attackReady = false;
                                    return;
                                }
                                setState(1, 1);
                            }
                        } else if (!engaged && (posX <= rangeMinX && !flags[0] || posX >= rangeMaxX && flags[0])) {
                            setFacing(!flags[0]);
                            setState(1, 1);
                        }
                    }
                    return;
                }
                return;
            case 3:
                applyPush();
                if (animFinished) {
                    setState(1, 1);
                    attackReady = true;
                    return;
                }
                return;
            case 4:
                applyPush();
                engaged = false;
                if (animFinished) {
                    if (health > 0) {
                        setState(1, 1);
                    } else {
                        setState(5, 1);
                    }
                    if (health > 6 && health < 10) {
                        setState(11, 1);
                    }
                    hurtCounter++;
                    if (hurtCounter > 6) {
                        setState(5, 1);
                        hurtCounter = 0;
                    }
                    return;
                }
                return;
            case 5:
                applyPush();
                engaged = false;
                if (animFinished) {
                    setState(13, 1);
                    hurtCounter = 0;
                    return;
                }
                return;
            case 6:
                break;
            case 7:
                applyPush();
                if (animFinished) {
                    if (GameCanvas.levelIndex == 0 || GameCanvas.random.nextInt() % 100 > 30) {
                        setState(1, 1);
                        break;
                    }
                    setState(6, 1);
                }
                break;
            case 8:
            case 9:
            case 10:
                applyPush();
                if (animFinished) {
                    if (state != 10) {
                        setState(state + 1, 1);
                        return;
                    }
                    setState(3, 1);
                    if (GameCanvas.levelIndex == 0) {
                        setState(1, 1);
                    }
                    return;
                }
                return;
            case 11:
                applyPush();
                if (animFinished) {
                    setState(12, 1);
                    return;
                }
                return;
            case 12:
                applyPush();
                if (animFinished) {
                    setState(3, 1);
                    return;
                }
                return;
            case 13:
                applyPush();
                if (animFinished) {
                    if (health > 0) {
                        // On level 0 it goes back to 1 instead of to recovery state 7.
                        if (GameCanvas.levelIndex == 0) {
                            setState(1, 1);
                        } else {
                            setState(7, 1);
                        }
                    } else {
                        GameCanvas.gainExp(GameCanvas.levelExp[GameCanvas.levelIndex]);
                    }
                }
                if (animFinished) {
                    // With no lives left, goals 14 and 12 advance the story before it hides and
                    // rests in state 14.
                    if (lives <= 0) {
                        if (GameCanvas.dialogueIndex == 14) {
                            GameCanvas.advanceScene(4);
                        } else if (GameCanvas.dialogueIndex == 12) {
                            GameCanvas.advanceScene(3);
                        }
                        flags[3] = false;
                        setState(14, 1);
                        return;
                    }
                    // At zero health with lives left, it moves to a random X in the patrol range,
                    // refills to 20, clears flags[2] and rests in state 14 until another actor or
                    // the script sets its state.
                    posX = rangeMinX + Math.abs(GameCanvas.random.nextInt()) % (rangeMaxX - rangeMinX);
                    health = 20;
                    lives--;
                    flags[2] = false;
                    setState(14, 1);
                    return;
                }
                return;
            case 14:
                return;
            case 15:
                // State 15 waits for a goal: 10 restarts patrol and 14 starts state 3.
                if (GameCanvas.dialogueIndex == 10) {
                    setState(2, 1);
                }
                if (GameCanvas.dialogueIndex == 14) {
                    setState(3, 1);
                }
                return;
            default:
                return;
        }
        if (animFinished) {
            setState(8, 1);
            return;
        }
    }

    /**
     * Type 2 enemy with walker-style decisions but a wider engagement window: engaged is tested
     * over 128 pixels, while the reach for acting stays at 64. Death runs through 5 and 10 into
     * waiting state 8, which only counts on goals 29 and 72. Recovery state 7 leads to 3 or 1.
     */
    private void updateSwimmer() {
        Actor target = SpriteManager.sprites[GameCanvas.playerIndex];
        boolean hit = target.isHitBy(this);
        if (hit && (GameCanvas.playerIndex == 0 && (target.state == 0 || target.state == 1)
                || GameCanvas.playerIndex == 1 && target.state == 7)) {
            target.takeDamage(GameCanvas.contactDamage[GameCanvas.levelIndex] - GameCanvas.playerStats[2],
                    target.posX < posX, target.flags[0] == flags[0]);
        }
        switch (state) {
            case 0:
                if (animFinished) {
                    setState(1, 1);
                    return;
                }
                break;
            case 1:
                applyPush();
                if (!checkHitByPlayer(target)) {
                    if (animFinished && isNearPlayer()) {
                        // In state 1, engaged is set without the scrollEnabled check that state 2
                        // uses.
                        if (Math.abs(posX - target.posX) <= 16384 * 2 && isWithinRangeY(2560)) {
                            engaged = true;
                        } else {
                            engaged = false;
                        }
                        stateTicks++;
                        if (Math.abs(posX - target.posX) <= 16384 && isWithinRangeY(2560)) {
                            if (posX - target.posX > 0 ? !flags[0] : flags[0]) {
                                if ((GameCanvas.playerIndex == 0 && target.state <= 1
                                        || GameCanvas.playerIndex == 1 && target.state == 7) && stateTicks > 6) {
                                    if (!GameCanvas.extraMode) {
                                        if (type == 17) {
                                            if (Math.abs(GameCanvas.random.nextInt()) % 2 == 0) {
                                                setState(0, 1);
                                            } else {
                                                setState(3, 1);
                                            }
                                        } else {
                                            setState(3, 1);
                                        }
                                    }
                                    stateTicks = 0;
                                }
                                break;
                            }
                            setFacing(!flags[0]);
                        } else if (stateTicks > 6) {
                            setState(2, 1);
                            stateTicks = 0;
                        }
                    }
                    return;
                }
                break;
            case 2:
                applyPush();
                if (!checkHitByPlayer(target) && isNearPlayer()) {
                    if (Math.abs(posX - target.posX) <= 16384 * 2 && isWithinRangeY(2560)) {
                        if (GameCanvas.scrollEnabled) {
                            engaged = true;
                        }
                    } else {
                        engaged = false;
                    }
                    if (Math.abs(posX - target.posX) <= 16384 && isWithinRangeY(2560)) {
                        setState(1, 1);
                        break;
                    }
                    if (!engaged && (posX <= rangeMinX && !flags[0] || posX >= rangeMaxX && flags[0])) {
                        setFacing(!flags[0]);
                        setState(1, 1);
                    }
                    return;
                }
                break;
            case 3:
                applyPush();
                if (animFinished) {
                    setState(1, 1);
                    return;
                }
                break;
            case 4:
                engaged = false;
                applyPush();
                if (animFinished) {
                    if (health > 0) {
                        setState(1, 1);
                    } else {
                        setState(5, 1);
                    }
                    if (health > 6 && health < 10) {
                        setState(5, 1);
                    }
                    return;
                }
                break;
            case 5:
                engaged = false;
                // State 5 does not push the player and goes straight to 10 after its animation.
                if (animFinished) {
                    setState(10, 1);
                    return;
                }
                break;
            case 7:
                if (animFinished) {
                    // The test passes for remainders -99 to 30, so about two times in three it
                    // goes to state 3, otherwise back to 1.
                    if (GameCanvas.random.nextInt() % 100 <= 30) {
                        setState(3, 1);
                        break;
                    }
                    setState(1, 1);
                    return;
                }
                break;
            case 8:
                // Any other goal leaves it waiting in state 8.
                if (GameCanvas.dialogueIndex != 29 && GameCanvas.dialogueIndex != 72) {
                    break;
                }
                // Once the animation has finished, the second increment in the test doubles the
                // counting speed.
                stateTicks++;
                if (animFinished && stateTicks++ > 100) {
                    setState(0, 1);
                    stateTicks = 0;
                }
                return;
            case 10:
                applyPush();
                if (animFinished) {
                    if (health > 0) {
                        setState(7, 1);
                    } else {
                        GameCanvas.gainExp(GameCanvas.levelExp[GameCanvas.levelIndex]);
                        // The goals tested here all differ, so at most one advanceScene() runs per
                        // death.
                        if (GameCanvas.dialogueIndex == 28 && GameCanvas.levelIndex == 5) {
                            GameCanvas.advanceScene(6);
                        }
                        if (GameCanvas.dialogueIndex == 38) {
                            GameCanvas.advanceScene(4);
                        }
                        if (GameCanvas.dialogueIndex == 52) {
                            GameCanvas.advanceScene(4);
                        }
                        if (GameCanvas.dialogueIndex == 65 && !GameCanvas.scrollEnabled) {
                            GameCanvas.advanceScene(4);
                        }
                    }
                }
                if (animFinished) {
                    if (lives <= 0) {
                        flags[3] = false;
                        setState(8, 1);
                        return;
                    }
                    if (GameCanvas.dialogueIndex == 72) {
                        // 5120 >> 8 is pixel 20.
                        posX = 5120;
                        lives--;
                        health = 20;
                        setState(8, 1);
                        return;
                    }
                    flags[2] = false;
                    lives--;
                    health = 20;
                    setState(8, 1);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Type 31 enemy with doubled contact damage. Its patrol turns at the bounds without checking
     * engaged, and its hurt state leads to 5. From 5 it starts the 8, 6, 9 chain, diverts to 12 on
     * goals 36 and 42, or dies; while lives remain it respawns at pixel 1200.
     */
    private void updateDasher() {
        Actor target = SpriteManager.sprites[GameCanvas.playerIndex];
        boolean hit = target.isHitBy(this);
        if (hit && (GameCanvas.playerIndex == 0 && (target.state == 0 || target.state == 1)
                || GameCanvas.playerIndex == 1 && target.state == 2)) {
            // contactDamage is doubled before playerStats[2] is subtracted. Example: a base of 6
            // with 4 in playerStats[2] gives 8.
            target.takeDamage(GameCanvas.contactDamage[GameCanvas.levelIndex] * 2 - GameCanvas.playerStats[2],
                    target.posX < posX, target.flags[0] == flags[0]);
        }
        switch (state) {
            case 0:
                if (animFinished) {
                    setState(1, 1);
                    return;
                }
                return;
            case 1:
                applyPush();
                if (!checkHitByPlayer(target)) {
                    if (animFinished && isNearPlayer()) {
                        int range = 8192;
                        if (type == 17) {
                            range = 16384;
                        }
                        stateTicks++;
                        if (Math.abs(posX - target.posX) <= range && isWithinRangeY(2560)) {
                            if (posX - target.posX > 0 ? !flags[0] : flags[0]) {
                                if ((GameCanvas.playerIndex == 0 && target.state <= 1
                                        || GameCanvas.playerIndex == 1 && target.state == 7) && stateTicks > 6) {
                                    if (!GameCanvas.extraMode) {
                                        if (type == 17) {
                                            if (Math.abs(GameCanvas.random.nextInt()) % 2 == 0) {
                                                setState(0, 1);
                                            } else {
                                                setState(3, 1);
                                            }
                                        } else {
                                            setState(3, 1);
                                        }
                                    }
                                    stateTicks = 0;
                                }
                                return;
                            }
                            setFacing(!flags[0]);
                        } else if (stateTicks > 6) {
                            setState(2, 1);
                            stateTicks = 0;
                        }
                    }
                    return;
                }
                return;
            case 2:
                applyPush();
                if (!checkHitByPlayer(target) && isNearPlayer()) {
                    int range = 8192;
                    if (type == 17) {
                        range = 16384;
                    }
                    if (Math.abs(posX - target.posX) <= range && isWithinRangeY(2560)) {
                        setState(1, 1);
                        return;
                    }
                    // Unlike most patrols, this turn does not wait for engaged to be clear.
                    if (posX <= rangeMinX && !flags[0] || posX >= rangeMaxX && flags[0]) {
                        setFacing(!flags[0]);
                        setState(1, 1);
                    }
                    return;
                }
                return;
            case 3:
                applyPush();
                if (animFinished) {
                    setState(1, 1);
                    return;
                }
                return;
            case 4:
                applyPush();
                if (animFinished) {
                    if (health > 0) {
                        setState(1, 1);
                    } else {
                        setState(5, 1);
                    }
                    if (health > 6 && health < 10) {
                        setState(5, 1);
                    }
                    return;
                }
                return;
            case 5:
                applyPush();
                if (animFinished) {
                    if (health > 0) {
                        setState(8, 1);
                        // Goals 36 and 42 replace the state 8 just set with 12.
                        if (GameCanvas.dialogueIndex == 36) {
                            setState(12, 1);
                        }
                        if (GameCanvas.dialogueIndex == 42) {
                            setState(12, 1);
                        }
                    } else {
                        GameCanvas.gainExp(GameCanvas.levelExp[GameCanvas.levelIndex]);
                        if (GameCanvas.dialogueIndex == 38) {
                            GameCanvas.advanceScene(4);
                        }
                        if (GameCanvas.dialogueIndex == 39) {
                            GameCanvas.advanceScene(5);
                        }
                    }
                }
                if (animFinished) {
                    if (lives <= 0) {
                        flags[3] = false;
                        return;
                    }
                    // It respawns at the fixed pixel 1200 (307200 >> 8), not at a random patrol
                    // position, and waits in state 10, which only counts on goal 29.
                    posX = 307200;
                    lives--;
                    health = 20;
                    setState(10, 1);
                    return;
                }
                return;
            case 6:
                applyPush();
                if (animFinished) {
                    // Both branches go to state 9. Goal 37 also freezes updates through
                    // cutsceneActive.
                    if (GameCanvas.dialogueIndex == 37) {
                        setState(9, 1);
                        GameCanvas.cutsceneActive = true;
                        break;
                    }
                    setState(9, 1);
                }
                break;
            case 7:
                break;
            case 8:
                applyPush();
                if (animFinished) {
                    setState(6, 1);
                    return;
                }
                return;
            case 9:
                applyPush();
                if (animFinished) {
                    setState(1, 1);
                    return;
                }
                return;
            case 10:
                if (GameCanvas.dialogueIndex == 29) {
                    // Here stateTicks rises once per frame after the animation ends, so the wait
                    // lasts just over 100 frames.
                    if (animFinished && stateTicks++ > 100) {
                        setState(0, 1);
                        stateTicks = 0;
                    }
                    return;
                }
                return;
            case 12:
                if (animFinished) {
                    // Goal 36 starts a cutscene and sets extraMode, which makes update() skip the
                    // main player unless it is in state 20. Goal 42 instead puts sprites[15] into
                    // its state 15.
                    if (GameCanvas.dialogueIndex == 36) {
                        GameCanvas.cutsceneActive = true;
                        GameCanvas.extraMode = true;
                        setState(8, 1);
                    }
                    if (GameCanvas.dialogueIndex == 42) {
                        GameCanvas.cutsceneActive = true;
                        SpriteManager.sprites[15].setState(15, 1);
                        return;
                    }
                }
                return;
            default:
                return;
        }
        if (animFinished) {
            if (stateTicks++ > 100) {
                setState(0, 1);
                stateTicks = 0;
            }
            return;
        }
    }

    /**
     * Type 29 enemy with doubled contact damage. States 0 to 4 follow the walker's pattern, and 5
     * leads to 10 for death or respawn. Recovery state 7 either starts state 3 again or, at zero
     * health, enters scripted state 11. On goals 28, 30 and 41 its patrol state does nothing at
     * all, not even push-out.
     */
    private void updateGuard() {
        Actor target = SpriteManager.sprites[GameCanvas.playerIndex];
        boolean hit = target.isHitBy(this);
        if (hit && (GameCanvas.playerIndex == 0 && (target.state == 0 || target.state == 1)
                || GameCanvas.playerIndex == 1 && target.state == 7)) {
            // The main player is hurt in states 0 and 1, and sprites[1] only in state 7.
            target.takeDamage(GameCanvas.contactDamage[GameCanvas.levelIndex] * 2 - GameCanvas.playerStats[2],
                    target.posX < posX, target.flags[0] == flags[0]);
        }
        switch (state) {
            case 0:
                if (animFinished) {
                    setState(1, 1);
                    return;
                }
                break;
            case 1:
                applyPush();
                if (!checkHitByPlayer(target)) {
                    if (animFinished && isNearPlayer()) {
                        stateTicks++;
                        if (Math.abs(posX - target.posX) <= 16384 && isWithinRangeY(2560)) {
                            if (posX - target.posX > 0 ? !flags[0] : flags[0]) {
                                if ((GameCanvas.playerIndex == 0 && target.state <= 1
                                        || GameCanvas.playerIndex == 1 && target.state == 7) && stateTicks > 6) {
                                    if (!GameCanvas.extraMode) {
                                        if (type == 17) {
                                            if (Math.abs(GameCanvas.random.nextInt()) % 2 == 0) {
                                                setState(0, 1);
                                            } else {
                                                setState(3, 1);
                                            }
                                        } else {
                                            setState(3, 1);
                                        }
                                    }
                                    stateTicks = 0;
                                }
                                break;
                            }
                            setFacing(!flags[0]);
                        } else if (stateTicks > 6) {
                            setState(2, 1);
                            stateTicks = 0;
                        }
                    }
                    return;
                }
                break;
            case 2:
                if (GameCanvas.dialogueIndex != 28 && GameCanvas.dialogueIndex != 30 && GameCanvas.dialogueIndex != 41) {
                    applyPush();
                    if (!checkHitByPlayer(target) && isNearPlayer()) {
                        if (Math.abs(posX - target.posX) <= 16384 * 2 && isWithinRangeY(2560)) {
                            if (GameCanvas.scrollEnabled) {
                                engaged = true;
                            }
                        } else {
                            engaged = false;
                        }
                        if (Math.abs(posX - target.posX) <= 16384 && isWithinRangeY(2560)) {
                            setState(1, 1);
                            break;
                        }
                        if (!engaged && (posX <= rangeMinX && !flags[0] || posX >= rangeMaxX && flags[0])) {
                            setFacing(!flags[0]);
                            setState(1, 1);
                        }
                    }
                    return;
                }
                break;
            case 3:
                applyPush();
                if (animFinished) {
                    setState(1, 1);
                    return;
                }
                break;
            case 4:
                if (animFinished) {
                    if (health > 0) {
                        setState(1, 1);
                    } else {
                        setState(5, 1);
                    }
                    if (health > 6 && health < 10) {
                        setState(5, 1);
                    }
                    return;
                }
                break;
            case 5:
                if (animFinished) {
                    setState(10, 1);
                    return;
                }
                break;
            case 7:
                if (animFinished) {
                    // Zero or negative health sends it to the scripted state 11 instead of another
                    // attack.
                    if (health <= 0) {
                        setState(11, 1);
                        break;
                    }
                    setState(3, 1);
                    return;
                }
                break;
            case 8:
                if (animFinished) {
                    if (stateTicks++ > 100) {
                        setState(0, 1);
                        stateTicks = 0;
                    }
                    return;
                }
                break;
            case 10:
                applyPush();
                if (animFinished) {
                    if (health > 0) {
                        setState(7, 1);
                    } else {
                        GameCanvas.gainExp(GameCanvas.levelExp[GameCanvas.levelIndex]);
                    }
                }
                if (animFinished) {
                    if (lives <= 0) {
                        // Out of lives at zero health, it idles the player if it is standing or
                        // walking, sets extraMode and hides sprites 15 and 16. It still goes to
                        // state 7, whose zero-health branch then enters 11.
                        if (health <= 0) {
                            if (target.state <= 1) {
                                target.setState(0, 1);
                                GameCanvas.extraMode = true;
                            }
                            setState(7, 1);
                            SpriteManager.sprites[15].flags[3] = false;
                            SpriteManager.sprites[16].flags[3] = false;
                        }
                        break;
                    }
                    // With lives left it respawns at a random X in the patrol range with 20 health
                    // and goes to 7.
                    posX = rangeMinX + Math.abs(GameCanvas.random.nextInt()) % (rangeMaxX - rangeMinX);
                    lives--;
                    health = 20;
                    setState(7, 1);
                    return;
                }
                break;
            case 11:
                // On goal 29, with the player idle or walking, it stops the player, sets the
                // player's facing from their relative X and pauses everything through
                // cutsceneActive.
                if (target.state <= 1 && GameCanvas.dialogueIndex == 29) {
                    target.setState(0, 1);
                    if (posX > target.posX) {
                        target.setFacing(false);
                    } else {
                        target.setFacing(true);
                    }
                    GameCanvas.extraMode = true;
                    GameCanvas.cutsceneActive = true;
                }
                // Goal 30 restarts patrol with flags[0] set.
                if (GameCanvas.dialogueIndex == 30) {
                    setState(2, 1);
                    setFacing(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Type 6 enemy with doubled contact damage. Besides the usual idle, patrol and hurt states, it
     * runs the chain 7 to 13 after recovering, respawns with 5000 health, and uses state 15 for
     * several scripted scenes. Patrol stops on goals 44, 46, 54 and 57.
     */
    private void updateSentry() {
        Actor target = SpriteManager.sprites[GameCanvas.playerIndex];
        boolean hit = target.isHitBy(this);
        if (hit && (GameCanvas.playerIndex == 0 && (target.state == 0 || target.state <= 17)
                || GameCanvas.playerIndex == 1 && target.state == 7)) {
            target.takeDamage(GameCanvas.contactDamage[GameCanvas.levelIndex] * 2 - GameCanvas.playerStats[2],
                    target.posX < posX, target.flags[0] == flags[0]);
        }
        switch (state) {
            case 0:
                if (animFinished) {
                    setState(1, 1);
                    return;
                }
                break;
            case 1:
                applyPush();
                if (!checkHitByPlayer(target)) {
                    if (animFinished && isNearPlayer()) {
                        int range = 8192;
                        if (type == 20) {
                            range = 16384;
                        }
                        stateTicks++;
                        if (Math.abs(posX - target.posX) <= range && isWithinRangeY(2560)) {
                            if (posX - target.posX > 0 ? !flags[0] : flags[0]) {
                                if ((GameCanvas.playerIndex == 0 && target.state <= 17
                                        || GameCanvas.playerIndex == 1 && target.state == 7) && stateTicks > 6) {
                                    // Unlike the other enemies, the sentry starts state 3 even
                                    // while extraMode is set.
                                    setState(3, 1);
                                    stateTicks = 0;
                                }
                                break;
                            }
                            setFacing(!flags[0]);
                        } else if (stateTicks > 1) {
                            setState(2, 1);
                            stateTicks = 0;
                        }
                    }
                    return;
                }
                break;
            case 2:
                if (GameCanvas.dialogueIndex != 44 && GameCanvas.dialogueIndex != 46 && GameCanvas.dialogueIndex != 54
                        && GameCanvas.dialogueIndex != 57) {
                    // In scene 6, once it is more than 176 pixels past the camera's X, it idles
                    // the main player, hides itself and shows sprites 24 to 27 with flags[0] set.
                    if (posX >> 8 > SpriteManager.cameraX + 176 && GameCanvas.sceneId == 6) {
                        SpriteManager.sprites[0].setState(0, 1);
                        SpriteManager.sprites[0].setFacing(true);
                        flags[3] = false;
                        flags[2] = false;
                        SpriteManager.sprites[24].flags[3] = true;
                        SpriteManager.sprites[24].setFacing(true);
                        SpriteManager.sprites[25].flags[3] = true;
                        SpriteManager.sprites[25].setFacing(true);
                        SpriteManager.sprites[26].flags[3] = true;
                        SpriteManager.sprites[26].setFacing(true);
                        SpriteManager.sprites[27].flags[3] = true;
                        SpriteManager.sprites[27].setFacing(true);
                    }
                    // On goal 1, passing pixel 260 pauses everything through cutsceneActive.
                    if (GameCanvas.dialogueIndex == 1 && posX >> 8 > 260) {
                        GameCanvas.cutsceneActive = true;
                    }
                    applyPush();
                    if (!checkHitByPlayer(target) && isNearPlayer()) {
                        int range = 8192;
                        if (type == 20) {
                            range = 16384;
                        }
                        if (Math.abs(posX - target.posX) <= range && isWithinRangeY(2560)) {
                            setState(1, 1);
                            break;
                        }
                        if (posX <= rangeMinX && !flags[0] || posX >= rangeMaxX && flags[0]) {
                            setFacing(!flags[0]);
                            setState(1, 1);
                        }
                    }
                    return;
                }
                break;
            case 3:
                applyPush();
                if (animFinished) {
                    setState(1, 1);
                    return;
                }
                break;
            case 4:
                // hurtCounter here counts frames in state 4, so a hurt lasting more than 40 frames
                // ends in state 5 whatever the health.
                hurtCounter++;
                if (hurtCounter > 40) {
                    setState(5, 1);
                    hurtCounter = 0;
                }
                applyPush();
                if (animFinished) {
                    if (health > 0) {
                        setState(1, 1);
                    } else {
                        setState(5, 1);
                    }
                    if (health > 6 && health < 10) {
                        setState(5, 1);
                    }
                    return;
                }
                break;
            case 5:
                if (animFinished) {
                    setState(6, 1);
                    return;
                }
                break;
            case 6:
                applyPush();
                if (animFinished) {
                    if (health > 0) {
                        setState(7, 1);
                    } else {
                        GameCanvas.gainExp(GameCanvas.levelExp[GameCanvas.levelIndex]);
                    }
                }
                if (animFinished) {
                    if (lives <= 0) {
                        // Out of lives it rests in 15. Goal 71 refills health to 5000. Goal 75
                        // marks the level complete and uses the 100-frame wait of state 14.
                        setState(15, 1);
                        if (GameCanvas.dialogueIndex == 71) {
                            health = 5000;
                        }
                        if (GameCanvas.dialogueIndex == 75) {
                            GameCanvas.levelComplete = true;
                            setState(14, 1);
                        }
                        break;
                    }
                    // Respawns refill to 5000 rather than 20, and the actor replays state 6.
                    posX = rangeMinX + Math.abs(GameCanvas.random.nextInt()) % (rangeMaxX - rangeMinX);
                    lives--;
                    health = 5000;
                    setState(6, 1);
                    return;
                }
                break;
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                // States 7 to 12 each step to the next when their animation ends. State 13 closes
                // the chain: in scene 4 it puts the main player in state 20 and itself in 15;
                // elsewhere it returns to 1.
                if (animFinished) {
                    if (state == 13) {
                        if (GameCanvas.sceneId == 4) {
                            SpriteManager.sprites[0].setState(20, 1);
                            setState(15, 1);
                        } else {
                            setState(1, 1);
                        }
                    } else {
                        setState(state + 1, 1);
                    }
                }
                // Push-out runs after the state change, so it uses the new state's collision box.
                applyPush();
                return;
            case 14:
                if (animFinished) {
                    if (stateTicks++ > 100) {
                        setState(0, 1);
                        stateTicks = 0;
                    }
                    return;
                }
                break;
            case 15:
                // In scene 4 it waits in 15 until the player's pixel X plus 60 exceeds 1416, that
                // is, the player is past pixel 1356, then replays state 13.
                if (GameCanvas.sceneId == 4) {
                    if ((target.posX >> 8) + 60 > 1416) {
                        setState(13, 1);
                    }
                    return;
                }
                // Scene 5 advances the story, sets flags[0] and resumes state 1.
                if (GameCanvas.sceneId == 5) {
                    GameCanvas.advanceScene(1);
                    setState(1, 1);
                    setFacing(true);
                    return;
                }
                // Goals 56, 71 and 72 each stop an idle or walking player and set both actors'
                // facing from their relative X. Goal 71 also wakes sprites 9 and 10 and itself.
                // Goal 72 hides sprites 9 and 10 and points the camera at index 5.
                if (GameCanvas.dialogueIndex == 56) {
                    if (target.state <= 1) {
                        if (posX > target.posX) {
                            setFacing(false);
                            target.setFacing(false);
                        } else {
                            setFacing(true);
                            target.setFacing(true);
                        }
                        GameCanvas.cutsceneActive = true;
                        target.setState(0, 1);
                        GameCanvas.extraMode = true;
                    }
                    return;
                }
                if (GameCanvas.dialogueIndex == 71) {
                    if (target.state <= 1) {
                        if (posX > target.posX) {
                            setFacing(false);
                            target.setFacing(false);
                        } else {
                            setFacing(true);
                            target.setFacing(true);
                        }
                        GameCanvas.cutsceneActive = true;
                        target.setState(0, 1);
                        SpriteManager.sprites[9].setState(1, 1);
                        SpriteManager.sprites[10].setState(1, 1);
                        setState(1, 1);
                    }
                    return;
                }
                if (GameCanvas.dialogueIndex == 72 && target.state <= 1) {
                    if (posX > target.posX) {
                        setFacing(false);
                        target.setFacing(false);
                    } else {
                        setFacing(true);
                        target.setFacing(true);
                    }
                    GameCanvas.cutsceneActive = true;
                    target.setState(0, 1);
                    SpriteManager.sprites[9].flags[3] = false;
                    SpriteManager.sprites[10].flags[3] = false;
                    GameCanvas.extraMode = true;
                    GameCanvas.scrollEnabled = true;
                    GameCanvas.cameraTarget = 5;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Type 4 enemy, which update() runs even off screen. State 3 leads through 13 back to 1, and
     * hurts lead through 5 and 9 into recovery state 7. States 8, 11, 12 and 14 are scripted for
     * scene 7 and goals 9, 66 and 67.
     */
    private void updateCrawler() {
        Actor target = SpriteManager.sprites[GameCanvas.playerIndex];
        boolean hit = target.isHitBy(this);
        if (hit && (GameCanvas.playerIndex == 0 && (target.state == 0 || target.state == 1)
                || GameCanvas.playerIndex == 1 && target.state == 7)) {
            // Contact damage is doubled, as for the other late enemy types.
            target.takeDamage(GameCanvas.contactDamage[GameCanvas.levelIndex] * 2 - GameCanvas.playerStats[2],
                    target.posX < posX, target.flags[0] == flags[0]);
        }
        switch (state) {
            case 0:
                if (animFinished) {
                    setState(1, 1);
                    return;
                }
                break;
            case 1:
                applyPush();
                if (!checkHitByPlayer(target)) {
                    if (animFinished && isNearPlayer()) {
                        int range = 8192;
                        if (type == 17) {
                            range = 16384;
                        }
                        stateTicks++;
                        if (Math.abs(posX - target.posX) <= range && isWithinRangeY(2560)) {
                            if (posX - target.posX > 0 ? !flags[0] : flags[0]) {
                                if ((GameCanvas.playerIndex == 0 && target.state <= 1
                                        || GameCanvas.playerIndex == 1 && target.state == 7) && stateTicks >= 6) {
                                    if (!GameCanvas.extraMode) {
                                        if (type == 17) {
                                            if (Math.abs(GameCanvas.random.nextInt()) % 2 == 0) {
                                                setState(0, 1);
                                            } else {
                                                setState(3, 1);
                                            }
                                        } else {
                                            setState(3, 1);
                                        }
                                    }
                                    stateTicks = 0;
                                }
                                break;
                            }
                            setFacing(!flags[0]);
                        } else if (stateTicks > 6) {
                            setState(2, 1);
                            stateTicks = 0;
                        }
                    }
                    return;
                }
                break;
            case 2:
                // Goal 64 halts its patrol state.
                if (GameCanvas.dialogueIndex != 64) {
                    applyPush();
                    if (!checkHitByPlayer(target) && isNearPlayer()) {
                        int range = 8192;
                        if (type == 17) {
                            range = 16384;
                        }
                        if (Math.abs(posX - target.posX) <= range && isWithinRangeY(2560)) {
                            setState(1, 1);
                            break;
                        }
                        if (posX <= rangeMinX && !flags[0] || posX >= rangeMaxX && flags[0]) {
                            setFacing(!flags[0]);
                            setState(1, 1);
                        }
                    }
                    return;
                }
                break;
            case 3:
                applyPush();
                if (animFinished) {
                    // State 3 leads into 13, which returns to 1 and, on goal 9, puts the player in
                    // state 20.
                    setState(13, 1);
                    return;
                }
                break;
            case 4:
                applyPush();
                if (animFinished) {
                    if (health > 0) {
                        setState(1, 1);
                    } else {
                        setState(5, 1);
                    }
                    if (health > 6 && health < 10) {
                        setState(5, 1);
                    }
                    hurtCounter++;
                    if (hurtCounter > 6) {
                        setState(5, 1);
                        hurtCounter = 0;
                    }
                    return;
                }
                break;
            case 5:
                applyPush();
                if (animFinished) {
                    // Both branches go to 9; on goal 67 hurtCounter is not reset.
                    if (GameCanvas.dialogueIndex == 67) {
                        setState(9, 1);
                        break;
                    }
                    setState(9, 1);
                    hurtCounter = 0;
                    return;
                }
                break;
            case 6:
                return;
            case 7:
                applyPush();
                if (animFinished) {
                    // Outside goal 9 and scene 7 it goes to state 3, or to 11 on goal 66;
                    // otherwise it goes to 14.
                    if (GameCanvas.dialogueIndex != 9 && GameCanvas.sceneId != 7) {
                        if (GameCanvas.dialogueIndex == 66) {
                            setState(11, 1);
                            break;
                        }
                        setState(3, 1);
                        return;
                    }
                    setState(14, 1);
                }
                break;
            case 8:
                // On goal 67 it waits until its pixel X is more than 30 pixels left of the
                // player's and less than 50 pixels right of it. It then sends itself to 5 and the
                // player to 19.
                if (GameCanvas.dialogueIndex == 67) {
                    if ((posX >> 8) + 30 > target.posX >> 8 && posX >> 8 < (target.posX >> 8) + 50) {
                        setState(5, 1);
                        target.setState(19, 1);
                    }
                    return;
                }
                // The two branches mirror each other by which side the player is on. Each puts the
                // main player in state 20 when close, and moves this actor to 11 with sprites 24
                // to 26 in state 2 once its pixel X crosses SpriteManager.cameraX in that branch's
                // direction.
                if (target.posX > posX) {
                    if ((posX >> 8) + 20 > target.posX >> 8) {
                        setFacing(false);
                        SpriteManager.sprites[0].setState(20, 1);
                    }
                    if (posX >> 8 < SpriteManager.cameraX) {
                        setState(11, 1);
                        GameCanvas.cutsceneActive = true;
                        SpriteManager.sprites[24].setState(2, 1);
                        SpriteManager.sprites[25].setState(2, 1);
                        SpriteManager.sprites[26].setState(2, 1);
                    }
                    break;
                }
                if (posX >> 8 < target.posX >> 8) {
                    setFacing(true);
                    SpriteManager.sprites[0].setState(20, 1);
                }
                if (posX >> 8 > SpriteManager.cameraX) {
                    setState(11, 1);
                    GameCanvas.cutsceneActive = true;
                    SpriteManager.sprites[24].setState(2, 1);
                    SpriteManager.sprites[25].setState(2, 1);
                    SpriteManager.sprites[26].setState(2, 1);
                }
                return;
            case 9:
                if (GameCanvas.dialogueIndex != 67 && GameCanvas.dialogueIndex != 68) {
                    applyPush();
                    if (animFinished) {
                        if (health > 0) {
                            setState(7, 1);
                        } else {
                            // This path grants a fixed 200 experience rather than the level's
                            // table value.
                            GameCanvas.gainExp(200);
                        }
                    }
                    if (animFinished) {
                        if (lives <= 0) {
                            // With no lives left, and outside goal 63, it advances the scene and
                            // sets sprites[1] to state 0. Every path here ends in state 7.
                            if (GameCanvas.dialogueIndex != 63) {
                                GameCanvas.advanceScene(1);
                                setState(7, 1);
                                SpriteManager.sprites[1].setState(0, 1);
                            }
                            setState(7, 1);
                            break;
                        }
                        setState(7, 1);
                    }
                    return;
                }
                break;
            case 10:
                if (animFinished) {
                    if (stateTicks++ > 100) {
                        setState(0, 1);
                        stateTicks = 0;
                    }
                    return;
                }
                break;
            case 11:
                if (GameCanvas.dialogueIndex == 66) {
                    if (target.state <= 1) {
                        target.setState(0, 1);
                        if (target.posX > posX) {
                            target.setFacing(true);
                            setFacing(true);
                        } else {
                            target.setFacing(false);
                            setFacing(false);
                        }
                        GameCanvas.cutsceneActive = true;
                        setState(12, 1);
                        // Hides sprites 41 to 43.
                        for (int i = 0; i < 3; i++) {
                            SpriteManager.sprites[41 + i].flags[3] = false;
                        }
                        return;
                    }
                    return;
                }
                // Outside goal 66, it advances the scene once the player's pixel X reaches 1250
                // with flags[0] set and the animation done, except on level 13.
                if (target.posX >> 8 >= 1250 && target.flags[0] && animFinished && GameCanvas.levelIndex != 13) {
                    GameCanvas.advanceScene(2);
                    setState(12, 1);
                }
                return;
            case 12:
                if (animFinished) {
                    setState(8, 1);
                    return;
                }
                break;
            case 13:
                applyPush();
                if (animFinished) {
                    if (GameCanvas.dialogueIndex == 9) {
                        target.setState(20, 1);
                    }
                    setState(1, 1);
                    return;
                }
                break;
            case 14:
                // In scene 7 it turns back and forth until its pixel X is between 1151 and 1155,
                // then sets flags[0] and enters 11.
                if (GameCanvas.sceneId == 7) {
                    if (posX >> 8 <= 1150) {
                        setFacing(true);
                        return;
                    }
                    if (posX >> 8 >= 1156) {
                        setFacing(false);
                        return;
                    }
                    setFacing(true);
                    setState(11, 1);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Type 32 enemy with doubled contact damage. Hurt leads to 5, which, depending on goal 60,
     * starts the 6, 7, 8 chain or goes to state 10. State 10 attacks again, or, once health is
     * below zero, enters state 11, which stops the player in a scripted pause.
     */
    private void updateTurret() {
        Actor target = SpriteManager.sprites[GameCanvas.playerIndex];
        boolean hit = target.isHitBy(this);
        if (hit && (GameCanvas.playerIndex == 0 && (target.state == 0 || target.state == 1)
                || GameCanvas.playerIndex == 1 && target.state == 2)) {
            // When sprites[1] has control, this type hurts it in state 2.
            target.takeDamage(GameCanvas.contactDamage[GameCanvas.levelIndex] * 2 - GameCanvas.playerStats[2],
                    target.posX < posX, target.flags[0] == flags[0]);
        }
        switch (state) {
            case 0:
                if (animFinished) {
                    setState(1, 1);
                    return;
                }
                break;
            case 1:
                applyPush();
                if (!checkHitByPlayer(target)) {
                    if (animFinished && isNearPlayer()) {
                        int range = 8192;
                        if (type == 17) {
                            range = 16384;
                        }
                        stateTicks++;
                        if (Math.abs(posX - target.posX) <= range && isWithinRangeY(2560)) {
                            if (posX - target.posX > 0 ? !flags[0] : flags[0]) {
                                if ((GameCanvas.playerIndex == 0 && target.state <= 1
                                        || GameCanvas.playerIndex == 1 && target.state == 7) && stateTicks > 6) {
                                    if (!GameCanvas.extraMode) {
                                        if (type == 17) {
                                            if (Math.abs(GameCanvas.random.nextInt()) % 2 == 0) {
                                                setState(0, 1);
                                            } else {
                                                setState(3, 1);
                                            }
                                        } else {
                                            setState(3, 1);
                                        }
                                    }
                                    stateTicks = 0;
                                }
                                break;
                            }
                            setFacing(!flags[0]);
                        } else if (stateTicks > 6) {
                            setState(2, 1);
                            stateTicks = 0;
                        }
                    }
                    return;
                }
                break;
            case 2:
                // Goal 61 halts its patrol state.
                if (GameCanvas.dialogueIndex != 61) {
                    applyPush();
                    if (!checkHitByPlayer(target) && isNearPlayer()) {
                        int range = 8192;
                        if (Math.abs(posX - target.posX) <= 16384 && isWithinRangeY(2560)) {
                            if (GameCanvas.scrollEnabled) {
                                engaged = true;
                            }
                        } else {
                            engaged = false;
                        }
                        if (type == 17) {
                            range = 16384;
                        }
                        if (Math.abs(posX - target.posX) <= range && isWithinRangeY(2560)) {
                            setState(1, 1);
                            break;
                        }
                        if (posX <= rangeMinX && !flags[0] || posX >= rangeMaxX && flags[0]) {
                            setFacing(!flags[0]);
                            setState(1, 1);
                        }
                    }
                    return;
                }
                break;
            case 3:
                applyPush();
                if (animFinished) {
                    setState(1, 1);
                    return;
                }
                break;
            case 4:
                engaged = false;
                applyPush();
                if (animFinished) {
                    if (health > 0) {
                        setState(1, 1);
                    } else {
                        setState(5, 1);
                    }
                    if (health > 6 && health < 10) {
                        setState(5, 1);
                    }
                    return;
                }
                break;
            case 5:
                applyPush();
                if (animFinished) {
                    if (health > 0) {
                        // Goal 60 runs the chain 6, 7, 8 back to 1; otherwise it goes to 10.
                        if (GameCanvas.dialogueIndex == 60) {
                            setState(6, 1);
                        } else {
                            setState(10, 1);
                        }
                    } else {
                        GameCanvas.gainExp(GameCanvas.levelExp[GameCanvas.levelIndex]);
                    }
                }
                if (animFinished) {
                    // With no lives left it hides, except on goal 60, where it goes to 10.
                    if (lives <= 0) {
                        if (GameCanvas.dialogueIndex != 60) {
                            flags[3] = false;
                            break;
                        }
                        setState(10, 1);
                    } else {
                        // With lives left it hides, spends a life, refills to 20 and goes to 10.
                        flags[3] = false;
                        lives--;
                        health = 20;
                        setState(10, 1);
                    }
                    return;
                }
                break;
            case 6:
                applyPush();
                if (animFinished) {
                    setState(7, 1);
                }
                // 继续执行状态7
            case 7:
                applyPush();
                if (animFinished) {
                    setState(8, 1);
                    return;
                }
                break;
            case 8:
                applyPush();
                if (animFinished) {
                    setState(1, 1);
                    return;
                }
                break;
            case 9:
                applyPush();
                if (animFinished) {
                    setState(1, 1);
                    return;
                }
                break;
            case 10:
                if (animFinished) {
                    // The test is strictly below zero; a health of exactly 0 goes back to state 3.
                    if (health < 0) {
                        setState(11, 1);
                        break;
                    }
                    setState(3, 1);
                    return;
                }
                break;
            case 11:
                // With health below zero, this pauses an idle or walking player, sets both actors'
                // facing from their relative X and returns itself to state 0.
                if (health < 0 && target.state <= 1) {
                    if (posX > target.posX) {
                        setFacing(false);
                        target.setFacing(false);
                    } else {
                        setFacing(true);
                        target.setFacing(true);
                    }
                    GameCanvas.cutsceneActive = true;
                    target.setState(0, 1);
                    GameCanvas.extraMode = true;
                    setState(0, 1);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Type 28 enemy; update() runs updateBounds() for it afterwards. It mirrors the flyer's
     * layout: 6 leads into 8, 9, 10 and 3; 11 and 12 form a chain that here ends in scripted state
     * 15; 13 handles death or respawn. Zero health in the hurt state grants 200 experience, and
     * goal 21 in state 15 completes the level.
     */
    private void updateSkirmisher() {
        Actor target = SpriteManager.sprites[GameCanvas.playerIndex];
        boolean hit = target.isHitBy(this);
        if (hit && (GameCanvas.playerIndex == 0
                && (target.state == 0 || target.state == 1 || target.state > 9 && target.state <= 16)
                || GameCanvas.playerIndex == 1 && target.state == 7)) {
            // Damage is doubled, and the main player is also hit in states 10 to 16.
            target.takeDamage(GameCanvas.contactDamage[GameCanvas.levelIndex] * 2 - GameCanvas.playerStats[2],
                    target.posX < posX, target.flags[0] == flags[0]);
        }
        switch (state) {
            case 0:
                if (animFinished) {
                    setState(1, 1);
                    return;
                }
                return;
            case 1:
                applyPush();
                if (!checkHitByPlayer(target)) {
                    if (animFinished && isNearPlayer()) {
                        int range = 8192;
                        if (type == 20) {
                            range = 16384;
                        }
                        stateTicks++;
                        if (Math.abs(posX - target.posX) <= range && isWithinRangeY(2560)) {
                            if (posX - target.posX > 0 ? !flags[0] : flags[0]) {
                                if ((GameCanvas.playerIndex == 0 && target.state <= 17
                                        || GameCanvas.playerIndex == 1 && target.state == 7) && stateTicks > 6) {
                                    if (!GameCanvas.extraMode) {
                                        setState(3, 1);
                                    }
                                    stateTicks = 0;
                                }
                                return;
                            }
                            setFacing(!flags[0]);
                        } else if (stateTicks > 6) {
                            setState(2, 1);
                            stateTicks = 0;
                        }
                    }
                    return;
                }
                return;
            case 2:
                if (GameCanvas.dialogueIndex == 11 && posX >> 8 > 250) {
                    flags[3] = false;
                    GameCanvas.cutsceneActive = true;
                }
                if (GameCanvas.sceneId != 8) {
                    applyPush();
                    if (!checkHitByPlayer(target) && isNearPlayer()) {
                        int range = 8192;
                        if (type == 20) {
                            range = 16384;
                        }
                        if (Math.abs(posX - target.posX) <= range && isWithinRangeY(2560)) {
                            if (GameCanvas.dialogueIndex == 10) {
                                setState(1, 1);
                                GameCanvas.advanceScene(3);
                                return;
                            }
                            // The remainder test passes for -99 to 30, so state 6 is picked about
                            // two times in three when attackReady allows it.
                            if (GameCanvas.random.nextInt() % 100 <= 30 && attackReady) {
                                setState(6, 1);
                                attackReady = false;
                                return;
                            }
                            setState(1, 1);
                        } else if (posX <= rangeMinX && !flags[0] || posX >= rangeMaxX && flags[0]) {
                            setFacing(!flags[0]);
                            setState(1, 1);
                        }
                    }
                    return;
                }
                return;
            case 3:
                applyPush();
                if (animFinished) {
                    setState(1, 1);
                    attackReady = true;
                    return;
                }
                return;
            case 4:
                applyPush();
                if (animFinished) {
                    if (health > 0) {
                        setState(1, 1);
                    } else {
                        // At zero health it grants 200 experience and starts 11. hurtCounter can
                        // still override that with 5 on the eighth hurt since its reset.
                        setState(11, 1);
                        GameCanvas.gainExp(200);
                    }
                    hurtCounter++;
                    if (hurtCounter > 7) {
                        setState(5, 1);
                        hurtCounter = 0;
                    }
                    return;
                }
                return;
            case 5:
                applyPush();
                if (animFinished) {
                    setState(13, 1);
                    hurtCounter = 0;
                    return;
                }
                return;
            case 6:
                break;
            case 7:
                applyPush();
                if (animFinished) {
                    // > 50 passes for remainders 51 to 99, 49 of 199, so off level 0 it returns to
                    // 1 about a quarter of the time and otherwise restarts 6.
                    if (GameCanvas.levelIndex == 0 || GameCanvas.random.nextInt() % 100 > 50) {
                        setState(1, 1);
                        break;
                    }
                    setState(6, 1);
                }
                break;
            case 8:
            case 9:
            case 10:
                applyPush();
                if (animFinished) {
                    if (state != 10) {
                        setState(state + 1, 1);
                        return;
                    }
                    setState(3, 1);
                    if (GameCanvas.levelIndex == 0) {
                        setState(1, 1);
                    }
                    return;
                }
                return;
            case 11:
                applyPush();
                if (animFinished) {
                    setState(12, 1);
                    return;
                }
                return;
            case 12:
                applyPush();
                if (animFinished) {
                    setState(15, 1);
                    return;
                }
                return;
            case 13:
                applyPush();
                if (animFinished) {
                    if (health > 0) {
                        if (GameCanvas.levelIndex == 0) {
                            setState(1, 1);
                        } else {
                            setState(7, 1);
                        }
                    } else {
                        GameCanvas.gainExp(GameCanvas.levelExp[GameCanvas.levelIndex]);
                        // At zero health it also grants the level's experience and starts the 11,
                        // 12, 15 chain.
                        setState(11, 1);
                    }
                }
                if (animFinished) {
                    if (lives <= 0) {
                        flags[3] = false;
                        return;
                    }
                    posX = rangeMinX + Math.abs(GameCanvas.random.nextInt()) % (rangeMaxX - rangeMinX);
                    lives--;
                    return;
                }
                return;
            case 14:
                return;
            case 15:
                // Goal 21 pauses an idle or walking player, sets extraMode and completes the
                // level.
                if (GameCanvas.dialogueIndex == 21 && target.state <= 1) {
                    GameCanvas.extraMode = true;
                    GameCanvas.cutsceneActive = true;
                    target.setState(0, 1);
                    GameCanvas.levelComplete = true;
                }
                if (GameCanvas.dialogueIndex == 14) {
                    setState(3, 1);
                }
                return;
            default:
                return;
        }
        if (animFinished) {
            setState(8, 1);
            return;
        }
    }

    /**
     * 玩家角色的主状态机：站立、行走、跳跃、连击、技能和受击等。
     */
    private void updatePlayerControl() {
        Actor target = SpriteManager.sprites[GameCanvas.playerIndex];
        // Writes the pixel X to standard output every frame.
        System.out.println(posX >> 8);
        // comboTimer is set to 20 by each landed hit (checkHitByPlayer). The combo states go on
        // only while it is above zero.
        if (GameCanvas.comboTimer > 0) {
            GameCanvas.comboTimer--;
        }
        // On goal 2 the player is stopped once its pixel X is within 128 to 134 while idle or
        // walking, with flags[0] cleared and a cutscene started.
        if (GameCanvas.dialogueIndex == 2 && posX >> 8 >= 128 && posX >> 8 <= 134 && state <= 1) {
            GameCanvas.cutsceneActive = true;
            setFacing(false);
            setState(0, 1);
        }
        switch (state) {
            case 0:
                // The long condition lists the scenes and goals in which state 0 is under script
                // control; input is read only outside them.
                if (GameCanvas.sceneId != 4 && GameCanvas.dialogueIndex != 1 && GameCanvas.dialogueIndex != 7
                        && GameCanvas.dialogueIndex != 9 && GameCanvas.sceneId != 7 && GameCanvas.dialogueIndex != 11
                        && (GameCanvas.dialogueIndex != 13 || GameCanvas.scrollEnabled)
                        && GameCanvas.dialogueIndex != 35 && GameCanvas.dialogueIndex != 67) {
                    // 站立时缓慢恢复 playerStats[5]
                    if (++stateTicks % 20 == 19 && GameCanvas.playerStats[5] < 100) {
                        // playerStats[5] goes up by 1 about every 20 standing frames, to at most
                        // 100. The reset to 0 means the next gain comes after 19 more frames.
                        GameCanvas.playerStats[5]++;
                        stateTicks = 0;
                    }
                    // Input checks run in a fixed order, and several do not return, so a later
                    // setState() can replace an earlier one in the same frame.
                    if (isFirePressed(true)) {
                        setState(26, 1);
                        return;
                    }
                    if (GameCanvas.dialogueIndex != 51) {
                        if (isUpPressed(true)) {
                            setState(3, 1);
                        }
                    } else if (SpriteManager.sprites[34].state != 2 && isUpPressed(true)) {
                        setState(3, 1);
                    }
                    // Cycles skillIndex through 0, 1, 2 and back to 0. Each press uses up the
                    // frame.
                    if (isSkillCyclePressed(false)) {
                        GameCanvas.skillIndex++;
                        GameCanvas.skillIndex %= 3;
                        return;
                    }
                    // The third state-0 frame with a move key held, counted since the last reset,
                    // starts walking. Only turnAndSetState() resets the count.
                    if (isMovePressed(true) && ++moveHoldFrames > 2) {
                        // 44 is the camera lead size; turnAndSetState() gives it the sign of the
                        // new facing.
                        turnAndSetState(1, 44);
                        stateTicks = 0;
                        return;
                    }
                    // The costs match the deductions in updateSkillActor(): skill 0 needs 20, skill
                    // 1 needs 30, skill 2 needs 50 of playerStats[5].
                    if (GameCanvas.dialogueIndex != 8 && hasAttackFlag(true)
                            && (GameCanvas.playerStats[5] >= 20 && GameCanvas.skillIndex == 0
                                    || GameCanvas.playerStats[5] >= 30 && GameCanvas.skillIndex == 1
                                    || GameCanvas.playerStats[5] >= 50 && GameCanvas.skillIndex == 2)) {
                        // Does not return, so the move check and ground check below can still
                        // replace state 17 in the same frame.
                        setState(17, 1);
                    }
                    // A fresh move press turns the player at once and restarts the current state's
                    // animation with the new facing.
                    if (isMovePressed(false)) {
                        setFacing(isLeftPressed(true));
                        setState(state, 1);
                        stateTicks = 0;
                        return;
                    }
                    // collideDown is 3 on ground, and 0 is accepted here as well, so only other
                    // tile types start fall state 24.
                    if (collideDown != 3 && collideDown != 0) {
                        setState(24, 1);
                    }
                    return;
                }
                // In the scripted cases, state 0 hands over to automatic walking in state 1; scene
                // 7 also wakes sprites[3].
                if (GameCanvas.sceneId == 7) {
                    setState(1, 1);
                    SpriteManager.sprites[3].setState(5, 1);
                    return;
                }
                if (GameCanvas.sceneId == 4) {
                    setState(1, 1);
                    return;
                }
                if (GameCanvas.dialogueIndex == 2) {
                    setState(1, 1);
                    setFacing(true);
                    return;
                }
                if (GameCanvas.sceneId == 7) {
                    setState(1, 1);
                    return;
                }
                break;
            case 1:
                if (GameCanvas.sceneId != 4 && GameCanvas.sceneId != 3 && (posX >> 8 < 128 || GameCanvas.dialogueIndex != 2)
                        && GameCanvas.dialogueIndex != 22 && GameCanvas.sceneId != 7 && GameCanvas.dialogueIndex != 13
                        && (GameCanvas.dialogueIndex != 18 || posX >> 8 < 1700)
                        && (GameCanvas.dialogueIndex != 27 || GameCanvas.levelIndex == 4)
                        && GameCanvas.dialogueIndex != 30 && GameCanvas.dialogueIndex != 34 && GameCanvas.dialogueIndex != 36
                        && GameCanvas.dialogueIndex != 41 && GameCanvas.dialogueIndex != 44 && GameCanvas.dialogueIndex != 53
                        && GameCanvas.dialogueIndex != 58 && GameCanvas.dialogueIndex != 68
                        && (target.posX >> 8 < 2300 || GameCanvas.dialogueIndex != 48)) {
                    // Releasing the move key returns to 0, and an up press in the same frame
                    // starts state 3 instead.
                    if (!isMovePressed(true)) {
                        setState(0, 1);
                        if (isUpPressed(false)) {
                            setState(3, 1);
                        }
                    }
                    // Walking off ground falls into 24 unless an active type 9 actor exists.
                    if (collideDown != 3 && !hasActiveTrigger()) {
                        setState(24, 1);
                    }
                    return;
                }
                // 剧情中自动行走
                if (GameCanvas.sceneId == 4) {
                    setFacing(false);
                    break;
                }
                // On goal 13 it walks with flags[0] clear up to pixel 500, stops once in 500 to
                // 510, and walks back with flags[0] set if it is past 510.
                if (GameCanvas.dialogueIndex == 13) {
                    if (posX >> 8 < 500) {
                        setFacing(false);
                    } else {
                        if (posX >> 8 <= 510) {
                            setFacing(false);
                            setState(0, 1);
                            break;
                        }
                        setFacing(true);
                    }
                } else if (GameCanvas.sceneId == 7) {
                    // In scene 7 it walks up to pixel 1260. Within 1260 to 1265 it sets flags[0],
                    // enters 25, advances the scene and wakes sprites[3].
                    if (posX >> 8 < 1260) {
                        setFacing(false);
                    } else {
                        if (posX >> 8 <= 1265) {
                            setFacing(true);
                            setState(25, 1);
                            GameCanvas.advanceScene(2);
                            SpriteManager.sprites[3].setState(5, 1);
                            break;
                        }
                        setFacing(true);
                    }
                } else {
                    // On goal 27 in level 5, passing pixel 90 stops the player, sets extraMode and
                    // sends sprites 5 to 10 into patrol, with 5 to 7 also getting flags[0].
                    if (GameCanvas.dialogueIndex == 27) {
                        if (posX >> 8 > 90 && GameCanvas.levelIndex == 5) {
                            setState(0, 1);
                            GameCanvas.extraMode = true;
                            for (int i = 0; i < 6; i++) {
                                SpriteManager.sprites[5 + i].setState(2, 1);
                            }
                            for (int i = 0; i < 3; i++) {
                                SpriteManager.sprites[5 + i].setFacing(true);
                            }
                        }
                        break;
                    }
                    // On goal 36, passing pixel 120 starts player state 18 and sends sprites[6] to
                    // 5.
                    if (posX >> 8 > 120 && GameCanvas.dialogueIndex == 36) {
                        setState(18, 1);
                        SpriteManager.sprites[6].setState(5, 1);
                    }
                }
                return;
            case 3:
                // Animation end and ceiling hit are checked in that order, so a ceiling on the
                // last frame goes to 5 rather than 4.
                if (animFinished) {
                    setState(4, 1);
                }
                if (collideUp == 3) {
                    setState(5, 1);
                    return;
                }
                break;
            case 4:
                if (animFinished) {
                    setState(5, 1);
                }
                // stateTicks is not reset by setState(). While it is nonzero, the animation of
                // state 4 is set to hold its last cell.
                if (stateTicks != 0) {
                    stopAnimation(false);
                }
                if (collideUp == 3) {
                    setState(5, 1);
                }
                // A fire or attack press in this state switches to air attack 38.
                if (!isFirePressed(true) && !isAttackPressed(true)) {
                    break;
                }
                setState(38, 1);
                return;
            case 5:
                if (isFirePressed(true) || isAttackPressed(true)) {
                    setState(38, 1);
                }
                // Landing normally returns to 0; the listed goals and scenes resume scripted
                // walking in state 1 instead.
                if (collideDown == 3) {
                    if (GameCanvas.dialogueIndex == 5) {
                        setState(1, 1);
                        setFacing(false);
                        break;
                    }
                    if (GameCanvas.dialogueIndex == 2) {
                        setState(1, 1);
                        setFacing(true);
                        break;
                    }
                    if (GameCanvas.sceneId == 7) {
                        setState(1, 1);
                        break;
                    }
                    if (GameCanvas.dialogueIndex == 13) {
                        setState(1, 1);
                        break;
                    }
                    if (GameCanvas.dialogueIndex == 18 && posX >> 8 > 1700) {
                        setState(1, 1);
                        break;
                    }
                    setState(0, 1);
                    return;
                }
                break;
            case 6:
                if (animFinished) {
                    setState(0, 1);
                    return;
                }
                break;
            case 7:
                if (animFinished) {
                    setState(0, 1);
                }
                if (collideDown != 3 && !hasActiveTrigger()) {
                    setState(24, 1);
                    return;
                }
                break;
            case 8:
                if (animFinished) {
                    setState(21, 1);
                    return;
                }
                break;
            // State 9 runs its animation once and then enters 10, the gate of the first combo
            // chain.
            case 9:
                if (animFinished) {
                    setState(10, 1);
                    return;
                }
                break;
            case 10:
                if (animFinished) {
                    // With comboTimer still running the chain moves on to 11; once it has run out
                    // the combo ends in 0.
                    if (GameCanvas.comboTimer > 0) {
                        if (state != 11) {
                            setState(state + 1, 1);
                        }
                    } else {
                        setState(0, 1);
                    }
                }
                // Facing can change between combo hits without restarting the state.
                if (isLeftPressed(true)) {
                    setFacing(true);
                    return;
                }
                if (isRightPressed(true)) {
                    setFacing(false);
                    return;
                }
                break;
            case 11:
            case 13:
            case 15:
                if (animFinished) {
                    if (state == 15) {
                        SpriteManager.startShake(3);
                    }
                    setState(state + 1, 1);
                }
                // Losing ground during these combo states sends the player to state 17.
                if (collideDown != 3) {
                    setState(17, 1);
                }
                if (isLeftPressed(true)) {
                    setFacing(true);
                    return;
                }
                if (isRightPressed(true)) {
                    setFacing(false);
                    return;
                }
                break;
            case 12:
            case 14:
            case 16:
                // A fire press at any time during the hold state queues the next hit, which is
                // consumed at the animation end.
                if (isFirePressed(true)) {
                    hitPending = true;
                }
                if (animFinished) {
                    if (hitPending) {
                        // State 16 is the last link: a queued hit there is dropped. Because
                        // animFinished stays set, the next frame without a fire press returns to
                        // 0.
                        if (state != 16) {
                            // onComboHit() is told of each chained hit before the next link
                            // starts.
                            GameCanvas.onComboHit(1);
                            setState(state + 1, 1);
                        }
                        hitPending = false;
                    } else {
                        setState(0, 1);
                    }
                }
                if (isLeftPressed(true)) {
                    setFacing(true);
                    return;
                }
                if (isRightPressed(true)) {
                    setFacing(false);
                    return;
                }
                break;
            case 17:
                // State 17 is the skill wind-up entered from state 0. Its end starts 23, where
                // control passes to the skill actor.
                if (animFinished) {
                    setState(23, 1);
                    return;
                }
                break;
            case 18:
                if (animFinished) {
                    setState(25, 1);
                    return;
                }
                break;
            case 19:
                if (animFinished) {
                    setState(0, 1);
                    GameCanvas.cutsceneActive = true;
                    return;
                }
                break;
            case 20:
                if (animFinished) {
                    setState(21, 1);
                    return;
                }
                break;
            case 21:
                // playerStats[3] is player health. Zero or less when the death animation runs ends
                // the game.
                if (GameCanvas.playerStats[3] > 0) {
                    if (animFinished) {
                        // Scene 4 is moved on to scene 5 here.
                        if (GameCanvas.sceneId == 4) {
                            GameCanvas.sceneId = 5;
                        }
                        if (GameCanvas.dialogueIndex == 9) {
                            GameCanvas.cutsceneActive = true;
                            SpriteManager.sprites[24].setState(1, 1);
                            SpriteManager.sprites[24].setFacing(false);
                        }
                        if (GameCanvas.dialogueIndex == 35) {
                            GameCanvas.cutsceneActive = true;
                        }
                        if (GameCanvas.dialogueIndex == 36) {
                            setState(1, 1);
                        }
                    }
                    return;
                }
                GameCanvas.showGameOver();
                return;
            case 22:
                if (GameCanvas.skillIndex == 2 && GameCanvas.skillIndex == 3) {
                    return;
                }
                // Skill cool-down after control comes back: more than 20 frames and a finished
                // animation before walking resumes.
                skillTicks++;
                if (skillTicks > 20 && animFinished) {
                    skillTicks = 0;
                    setState(1, 1);
                    return;
                }
                return;
            case 23:
                // skillTicks counts the frames spent in 23; after 10 frames and a finished
                // animation the player moves to 22.
                skillTicks++;
                if (skillTicks > 10 && animFinished) {
                    skillTicks = 0;
                    setState(22, 1);
                    return;
                }
                // 根据当前技能切换到技能角色
                switch (GameCanvas.skillIndex) {
                    case 0:
                        GameCanvas.showSkillName(0, (posX >> 8) - SpriteManager.cameraX,
                                (posY >> 8) - SpriteManager.cameraY, 12);
                        // targetState 5, 6 or 7 picks the skill actor's branch. Skill 3 uses the
                        // same 7 as skill 2, and the skill actor tells them apart by skillIndex.
                        switchToActor(1, 23, 5, true);
                        return;
                    case 1:
                        GameCanvas.showSkillName(1, (posX >> 8) - SpriteManager.cameraX,
                                (posY >> 8) - SpriteManager.cameraY, 12);
                        switchToActor(1, 23, 6, true);
                        return;
                    case 2:
                        GameCanvas.showSkillName(2, (posX >> 8) - SpriteManager.cameraX,
                                (posY >> 8) - SpriteManager.cameraY, 12);
                        switchToActor(1, 23, 7, true);
                        return;
                    case 3:
                        GameCanvas.showSkillName(3, (posX >> 8) - SpriteManager.cameraX,
                                (posY >> 8) - SpriteManager.cameraY, 12);
                        switchToActor(1, 23, 7, true);
                        break;
                    default:
                        break;
                }
                return;
            case 24:
                // State 24 is the fall. Landing goes to 6, which returns to 0 when its animation
                // ends.
                if (collideDown == 3) {
                    setState(6, 1);
                    return;
                }
                break;
            case 25:
                if (animFinished) {
                    if (GameCanvas.dialogueIndex == 16) {
                        GameCanvas.cutsceneActive = true;
                        return;
                    }
                    return;
                }
                break;
            case 26:
                if (animFinished) {
                    setState(27, 1);
                    return;
                }
                break;
            case 27:
                if (animFinished) {
                    // Same combo gate as state 10, for the second chain 26, 27, 28 and onward.
                    if (GameCanvas.comboTimer > 0) {
                        if (state != 28) {
                            setState(state + 1, 1);
                        }
                    } else {
                        setState(0, 1);
                    }
                }
                if (isLeftPressed(true)) {
                    setFacing(true);
                    return;
                }
                if (isRightPressed(true)) {
                    setFacing(false);
                    return;
                }
                break;
            case 28:
            case 30:
            case 31:
            case 33:
            case 34:
                if (animFinished) {
                    // State 34 shakes the screen before 35. From state 32 on, leaving the ground
                    // ends the chain in fall state 24.
                    if (state == 34) {
                        SpriteManager.startShake(3);
                    }
                    setState(state + 1, 1);
                }
                if (isLeftPressed(true)) {
                    setFacing(true);
                } else if (isRightPressed(true)) {
                    setFacing(false);
                }
                if (collideDown != 3 && state > 31) {
                    setState(24, 1);
                    return;
                }
                break;
            case 29:
            case 32:
            case 35:
                // Hold states of the second chain; 35 is the last link and is handled like 16.
                if (isFirePressed(true)) {
                    hitPending = true;
                }
                if (animFinished) {
                    if (hitPending) {
                        if (state != 35) {
                            GameCanvas.onComboHit(1);
                            setState(state + 1, 1);
                        }
                        hitPending = false;
                    } else {
                        setState(0, 1);
                    }
                }
                if (isLeftPressed(true)) {
                    setFacing(true);
                } else if (isRightPressed(true)) {
                    setFacing(false);
                }
                if (collideDown != 3) {
                    setState(24, 1);
                    return;
                }
                break;
            case 36:
                if (animFinished) {
                    setState(37, 1);
                }
                if (stateTicks != 0) {
                    stopAnimation(false);
                }
                if (collideUp == 3) {
                    setState(37, 1);
                }
                // Held left or right moves the player 6 pixels a frame in the air, unless that
                // side's probe reported a tile type of 2 or more. The shift drops the sub-pixel
                // part of posX.
                if (isLeftPressed(false)) {
                    setFacing(true);
                    if (collideLeft < 2) {
                        posX = (posX >> 8) - 6 << 8;
                    }
                }
                if (isRightPressed(false)) {
                    setFacing(false);
                    if (collideRight < 2) {
                        posX = (posX >> 8) + 6 << 8;
                    }
                }
                if (!isFirePressed(true) && !isAttackPressed(true)) {
                    break;
                }
                setState(38, 1);
                return;
            case 37:
                if (isFirePressed(true) || isAttackPressed(true)) {
                    setState(38, 1);
                }
                if (isLeftPressed(false)) {
                    setFacing(true);
                    if (collideLeft < 2) {
                        posX = (posX >> 8) - 6 << 8;
                    }
                }
                if (isRightPressed(false)) {
                    setFacing(false);
                    if (collideRight < 2) {
                        posX = (posX >> 8) + 6 << 8;
                    }
                }
                // Landing needs ground below and no tile of type 3 on either side.
                if (collideDown == 3 && collideRight != 3 && collideLeft != 3) {
                    setState(0, 1);
                    if (GameCanvas.dialogueIndex == 2 && posX >> 8 >= 130) {
                        setState(1, 1);
                        setFacing(true);
                        break;
                    }
                    if (GameCanvas.sceneId == 7) {
                        setState(1, 1);
                        break;
                    }
                    if (GameCanvas.dialogueIndex == 13) {
                        setState(1, 1);
                    }
                    return;
                }
                break;
            case 38:
                if (isLeftPressed(true)) {
                    setFacing(true);
                } else if (isRightPressed(true)) {
                    setFacing(false);
                }
                // The air attack keeps running until landing, then ends in 0 or in the scripted
                // walk for the listed goals.
                if (collideDown == 3) {
                    setState(0, 1);
                    if (GameCanvas.dialogueIndex == 2 && posX >> 8 >= 130) {
                        setState(1, 1);
                        setFacing(true);
                        return;
                    }
                    if (GameCanvas.sceneId == 7) {
                        setState(1, 1);
                        return;
                    }
                    if (GameCanvas.dialogueIndex == 13) {
                        setState(1, 1);
                        return;
                    }
                    if (GameCanvas.dialogueIndex == 18 && posX >> 8 > 1700) {
                        setState(1, 1);
                    }
                }
                break;
            case 39:
                if (animFinished) {
                    setState(0, 1);
                }
                // Same fall rule as walking: ground lost without an active type 9 actor means
                // state 24.
                if (collideDown != 3 && !hasActiveTrigger()) {
                    setState(24, 1);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Type 18 actor with a flat contact damage of 5. In state 2 it pushes the player and, on goal
     * 51 once left of pixel 2301, shows the go banner and moves to 4, where it only pushes.
     */
    private void updateScript() {
        Actor target = SpriteManager.sprites[GameCanvas.playerIndex];
        boolean hit = target.isHitBy(this);
        if (hit && (GameCanvas.playerIndex == 0 && (target.state >= 0 || target.state == 1)
                || GameCanvas.playerIndex == 1 && target.state == 7)) {
            target.takeDamage(5, target.posX < posX, target.flags[0] == flags[0]);
        }
        switch (state) {
            case 0:
                return;
            case 2:
                applyPush();
                // The pixel test works on the integer part of posX only.
                if (posX >> 8 < 2301 && GameCanvas.dialogueIndex == 51) {
                    setState(4, 1);
                    GameCanvas.showGoBanner(false, true, 1);
                    return;
                }
                break;
            case 4:
                applyPush();
                break;
            default:
                break;
        }
    }

    /**
     * Type 10 actor with a flat contact damage of 5. State 0 replays its animation and switches to
     * 2 once the player's pixel X plus 40 passes its own; other states have no behaviour here.
     * GameCanvas.suspended stops it.
     */
    private void updateScene() {
        if (GameCanvas.suspended) {
            return;
        }
        Actor target = SpriteManager.sprites[GameCanvas.playerIndex];
        boolean hit = target.isHitBy(this);
        if (hit && (GameCanvas.playerIndex == 0 && (target.state == 0 || target.state == 1)
                || GameCanvas.playerIndex == 1 && target.state == 7)) {
            target.takeDamage(5, target.posX < posX, target.flags[0] == flags[0]);
        }
        switch (state) {
            case 0:
                if (animFinished) {
                    // Restarting state 0 at animation end clears animFinished and loops the
                    // animation.
                    setState(0, 1);
                }
                if ((target.posX >> 8) + 40 > posX >> 8) {
                    setState(2, 1);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 上锁的门：玩家带钥匙靠近时开门。
     */
    private void updateDoor() {
        if (GameCanvas.suspended) {
            return;
        }
        Actor target = SpriteManager.sprites[GameCanvas.playerIndex];
        switch (state) {
            case 0:
                applyPush();
                // The player must be less than 30 pixels to the left, less than 16 to the right
                // and less than 16 vertically, and must hold a key. One key is used and the door
                // opens into state 2.
                if ((target.posX >> 8) + 30 > posX >> 8 && target.posX >> 8 < (posX >> 8) + 16
                        && (target.posY >> 8) + 16 > posY >> 8 && target.posY >> 8 < (posY >> 8) + 16
                        && GameCanvas.keyCount >= 1) {
                    GameCanvas.keyCount--;
                    setState(2, 1);
                }
                // Two fixed camera positions also open it without a key, when sprites 19 or 8 is
                // in state 1.
                if (SpriteManager.cameraX == 1480 && SpriteManager.sprites[19].state == 1) {
                    setState(2, 1);
                }
                if (SpriteManager.cameraX == 584 && SpriteManager.sprites[8].state == 1) {
                    setState(2, 1);
                    return;
                }
                break;
            case 2:
                applyPush();
                if (animFinished) {
                    setState(1, 1);
                    // health is compared with cameraTarget here, not used as hit points.
                    if (GameCanvas.cameraTarget != health) {
                        // cameraTarget is pointed back at index 0 unless it already equals this
                        // actor's health field.
                        GameCanvas.cameraTarget = 0;
                        return;
                    }
                    if (!GameCanvas.cameraMoved) {
                        setState(1, 1);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Type 17 actor with a flat contact damage of 5. In state 1 it turns until the facing test
     * passes, then after 2 counted frames starts state 0 or 2 at random. Out of reach for more
     * than 6 frames it restarts state 1. State 2 returns to 1 when its animation ends.
     */
    private void updateRunner() {
        Actor target = SpriteManager.sprites[GameCanvas.playerIndex];
        boolean hit = target.isHitBy(this);
        if (hit && (GameCanvas.playerIndex == 0 && (target.state == 0 || target.state == 1)
                || GameCanvas.playerIndex == 1 && target.state == 7)) {
            target.takeDamage(5, target.posX < posX, target.flags[0] == flags[0]);
        }
        switch (state) {
            case 0:
                if (animFinished) {
                    setState(1, 1);
                    return;
                }
                break;
            case 1:
                applyPush();
                if (!checkHitByPlayer(target)) {
                    if (animFinished && isNearPlayer()) {
                        stateTicks++;
                        if (Math.abs(posX - target.posX) <= 16384 && isWithinRangeY(2560)) {
                            if (posX - target.posX > 0 ? !flags[0] : flags[0]) {
                                if ((GameCanvas.playerIndex == 0 && target.state <= 1
                                        || GameCanvas.playerIndex == 1 && target.state == 7) && stateTicks > 1) {
                                    if (!GameCanvas.extraMode) {
                                        // Math.abs of a random int modulo 2 picks state 0 on an
                                        // even value and state 2 on an odd one.
                                        if (type == 17) {
                                            if (Math.abs(GameCanvas.random.nextInt()) % 2 == 0) {
                                                setState(0, 1);
                                            } else {
                                                setState(2, 1);
                                            }
                                        } else {
                                            setState(2, 1);
                                        }
                                    }
                                    stateTicks = 0;
                                }
                                break;
                            }
                            setFacing(!flags[0]);
                        } else if (stateTicks > 6) {
                            setState(1, 1);
                            stateTicks = 0;
                        }
                    }
                    return;
                }
                break;
            case 2:
                if (animFinished) {
                    setState(1, 1);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Type 9 actor whose only behaviour is a flat contact damage of 5. It hurts the main player in
     * states 0 and 1 and in any other state except 3, 4, 5, 7 and 17, and sprites[1] only in state
     * 7.
     */
    private void updateCollidable() {
        Actor target = SpriteManager.sprites[GameCanvas.playerIndex];
        boolean hit = target.isHitBy(this);
        if (hit && (GameCanvas.playerIndex == 0
                && (target.state <= 1 || target.state != 7 && target.state != 17 && target.state != 3
                        && target.state != 4 && target.state != 5)
                || GameCanvas.playerIndex == 1 && target.state == 7)) {
            target.takeDamage(5, target.posX < posX, target.flags[0] == flags[0]);
        }
    }

    /**
     * Type 8 actor whose only behaviour is a flat contact damage of 5, against the main player in
     * states up to 20 or sprites[1] in state 7.
     */
    private void updateLatch() {
        Actor target = SpriteManager.sprites[GameCanvas.playerIndex];
        boolean hit = target.isHitBy(this);
        if (hit && (GameCanvas.playerIndex == 0 && (target.state == 0 || target.state <= 20)
                || GameCanvas.playerIndex == 1 && target.state == 7)) {
            target.takeDamage(5, target.posX < posX, target.flags[0] == flags[0]);
        }
    }

    /**
     * Runs for types 25 and 28. In state 1 it watches a camera window from 10 pixels before
     * cameraX to 186 pixels past it. Leaving that window resets the main player and this actor to
     * state 0.
     */
    private void updateBounds() {
        switch (state) {
            case 0:
                return;
            case 1:
                //在摄像机范围内则不处理
                if (posX >> 8 > SpriteManager.cameraX - 10 && posX >> 8 < SpriteManager.cameraX + 186) {
                    return;
                }
                SpriteManager.sprites[0].setState(0, 1);
                setState(0, 1); //超出相机边界则重置
                break;
            default:
                break;
        }
    }

    /**
     * Type 21 actor that takes control during a skill. Player state 23 hands control here in state
     * 5, 6 or 7 (skill 0, 1, or 2 and 3). After 10 frames and a finished animation it charges
     * playerStats[5] and hands control back to sprites[0] in state 22. It then runs a follow-up:
     * state 1 once, 3 then 4 (timed 30 and 50 frames), or 2 while on camera.
     */
    private void updateSkillActor() {
        Actor target = SpriteManager.sprites[GameCanvas.playerIndex];
        switch (state) {
            case 0:
                return;
            case 1:
                // State 1 plays once and then goes idle in 0.
                if (animFinished) {
                    setState(0, 1);
                    return;
                }
                break;
            case 2:
                // The window runs from 10 pixels before cameraX to 176 pixels past it; leaving it
                // resets the main player and this actor to 0.
                if (posX >> 8 > SpriteManager.cameraX - 10 && posX >> 8 < SpriteManager.cameraX + 176) {
                    return;
                }
                SpriteManager.sprites[0].setState(0, 1);
                setState(0, 1);
                return;
            case 3:
                // State 3 lasts more than 30 frames and until its animation finishes, then hands
                // over to 4.
                skillTicks++;
                if (skillTicks > 30) {
                    if (animFinished) {
                        skillTicks = 0;
                        setState(4, 1);
                        return;
                    }
                    return;
                }
                break;
            case 4:
                // State 4 lasts more than 50 frames and until its animation finishes, then goes
                // idle.
                skillTicks++;
                if (skillTicks > 50) {
                    if (animFinished) {
                        skillTicks = 0;
                        setState(0, 1);
                        return;
                    }
                    return;
                }
                break;
            case 5:
                skillTicks++;
                if (skillTicks > 10) {
                    if (animFinished) {
                        skillTicks = 0;
                        setState(1, 1);
                        // ownState 1 matches the setState() just above, so this actor stays in 1
                        // after control returns.
                        switchToActor(0, 1, 22, true);
                        GameCanvas.playerStats[5] -= 20;
                        // (c6 * 100 - c6 * 70) / 100 is 30% of playerStats[6]. Example: 100 gives
                        // 30.
                        if (GameCanvas.playerStats[5] < (GameCanvas.playerStats[6] * 100 - GameCanvas.playerStats[6] * 70) / 100) {
                            return;
                        }
                        break;
                    }
                    return;
                }
                break;
            case 6:
                skillTicks++;
                if (skillTicks > 10) {
                    if (animFinished) {
                        skillTicks = 0;
                        // Skill 1 follows up with the timed 3 and 4 sequence.
                        setState(3, 1);
                        GameCanvas.playerStats[5] -= 30;
                        switchToActor(0, 3, 22, true);
                        return;
                    }
                    return;
                }
                break;
            case 7:
                skillTicks++;
                if (skillTicks > 10 && animFinished) {
                    if (GameCanvas.skillIndex == 2) {
                        skillTicks = 0;
                        setState(3, 1);
                        GameCanvas.playerStats[5] -= 50;
                        // For skill 2 this actor hides itself (visible false), and sprites[2]
                        // takes its flags and camera offset and is shown instead.
                        switchToActor(0, 0, 22, false);
                        //把标志和位置交给 sprites[2]
                        SpriteManager.sprites[2].flags[0] = flags[0];
                        SpriteManager.sprites[2].flags[1] = flags[1];
                        SpriteManager.sprites[2].flags[2] = flags[2];
                        SpriteManager.sprites[2].flags[3] = flags[3];
                        SpriteManager.sprites[2].cameraOffsetX = cameraOffsetX;
                        SpriteManager.sprites[2].setState(1, 1);
                        SpriteManager.sprites[2].flags[2] = true;
                        SpriteManager.sprites[2].flags[3] = true;
                        // sprites[2] is placed at the camera's left edge or 180 pixels past it,
                        // depending on the player's flags[0], and 100 pixels below cameraY.
                        if (!target.flags[0]) {
                            SpriteManager.sprites[2].posX = SpriteManager.cameraX << 8;
                        } else {
                            SpriteManager.sprites[2].posX = SpriteManager.cameraX + 180 << 8;
                        }
                        SpriteManager.sprites[2].posY = SpriteManager.cameraY + 100 << 8;
                        return;
                    }
                    // This branch serves skillIndex 3, which shares state 7 with skill 2.
                    skillTicks = 0;
                    setState(2, 1);
                    GameCanvas.playerStats[5] -= 50;
                    if (GameCanvas.playerStats[5] < (GameCanvas.playerStats[6] * 100 - GameCanvas.playerStats[6] * 70) / 100) {
                        // When playerStats[5] falls under 30% of playerStats[6], manaPool pays the
                        // shortfall and playerStats[5] is refilled to playerStats[6].
                        GameCanvas.manaPool -= GameCanvas.playerStats[6] - GameCanvas.playerStats[5];
                        // Example: playerStats[6] of 100 and playerStats[5] of 25 after the cost:
                        // 25 < 30, so manaPool drops by 75 and playerStats[5] becomes 100.
                        GameCanvas.playerStats[5] = GameCanvas.playerStats[6];
                    }
                    switchToActor(0, 2, 22, true);
                    // Placed after control is handed back: at the camera's left edge or 240 pixels
                    // past it, depending on the player's flags[0], and 160 pixels below cameraY.
                    if (!target.flags[0]) {
                        posX = SpriteManager.cameraX << 8;
                    } else {
                        posX = SpriteManager.cameraX + 240 << 8;
                    }
                    posY = 160 + SpriteManager.cameraY << 8; //用于定位的定点数
                }
                break;
            default:
                break;
        }
    }

    /**
     * Type 13 actor. In state 0 it reacts when the player's attack box touches it, outside player
     * state 38, on level 12 with sprites[4] or level 2 with sprites[27] in state 0. It then plays
     * 2, and in state 3 it stops the player, sets extraMode and points the camera at the linked
     * actor. It finally settles in 1, which clears extraMode once the camera has stopped moving.
     */
    private void updateLever() {
        Actor target = SpriteManager.sprites[GameCanvas.playerIndex];
        switch (state) {
            case 0:
                if (animFinished) {
                    setState(0, 1);
                }
                // isHitBy(target) tests the player's attack box against this actor's body, so the
                // player has to strike the lever, not just touch it.
                if (isHitBy(target) && target.state != 38
                        && (GameCanvas.levelIndex == 12 && SpriteManager.sprites[4].state == 0
                                || GameCanvas.levelIndex == 2 && SpriteManager.sprites[27].state == 0)) {
                    setState(2, 1);
                    target.setState(0, 1);
                    GameCanvas.extraMode = true;
                    return;
                }
                break;
            case 1:
                // extraMode is cleared every frame in state 1 while the camera is still, not just
                // once.
                if (!GameCanvas.cameraMoved) {
                    GameCanvas.extraMode = false;
                    return;
                }
                break;
            case 2:
                if (animFinished) {
                    setState(3, 1);
                    return;
                }
                break;
            case 3:
                GameCanvas.extraMode = true;
                target.setState(0, 1);
                // Same health-versus-cameraTarget comparison as in updateDoor().
                if (GameCanvas.cameraTarget != health) {
                    // The camera goes to index 27, or to index 4 on level 12, the same actors
                    // whose state 0 the trigger test checks.
                    GameCanvas.cameraTarget = 27;
                    if (GameCanvas.levelIndex == 12) {
                        GameCanvas.cameraTarget = 4;
                    }
                }
                setState(1, 1);
                break;
            default:
                break;
        }
    }

    /**
     * 可拾取物品：回复、道具和钥匙等。
     */
    private void updateCollect() {
        // Pickup actor for type 22. States are item kinds: 1 heals, 2 restores skill power, 5
        // counts playerStats[7], 11 gives a key, 12 uses a key.
        Actor target = SpriteManager.sprites[GameCanvas.playerIndex];
        switch (state) {
            case 0:
                return;
            case 1:
                // The pickup box is exclusive in both axes: the player's pixel X and Y must each
                // be less than 16 pixels from this actor's.
                if ((target.posX >> 8) + 16 > posX >> 8 && target.posX >> 8 < (posX >> 8) + 16
                        && (target.posY >> 8) + 16 > posY >> 8 && target.posY >> 8 < (posY >> 8) + 16) {
                    // Four held frames instead of showDamage()'s 8.
                    numberHoldFrames = 4;
                    numberOffsetY = 20;
                    sprite.setNumberParams(GameCanvas.playerStats[4] / 5, (target.posX >> 8) + 5 - SpriteManager.cameraX,
                            (target.posY >> 8) - 80 - SpriteManager.cameraY, 1, 0, 1);
                    setState(0, 1);
                    // Heals a fifth of playerStats[4], capped at playerStats[4]. Example: a cap of
                    // 100 heals 20.
                    GameCanvas.playerStats[3] += GameCanvas.playerStats[4] / 5;
                    if (GameCanvas.playerStats[3] >= GameCanvas.playerStats[4]) {
                        GameCanvas.playerStats[3] = GameCanvas.playerStats[4];
                    }
                    return;
                }
                break;
            case 2:
                if ((target.posX >> 8) + 16 > posX >> 8 && target.posX >> 8 < (posX >> 8) + 16
                        && (target.posY >> 8) + 16 > posY >> 8 && target.posY >> 8 < (posY >> 8) + 16) {
                    numberHoldFrames = 4;
                    numberOffsetY = 20;
                    sprite.setNumberParams(GameCanvas.playerStats[6] / 5, (target.posX >> 8) + 5 - SpriteManager.cameraX,
                            (target.posY >> 8) - 80 - SpriteManager.cameraY, 2, 0, 1);
                    setState(0, 1);
                    // Example: a playerStats[6] of 100 restores 20, capped at 100.
                    GameCanvas.playerStats[5] += GameCanvas.playerStats[6] / 5;
                    if (GameCanvas.playerStats[5] >= GameCanvas.playerStats[6]) {
                        GameCanvas.playerStats[5] = GameCanvas.playerStats[6];
                    }
                    return;
                }
                break;
            case 5:
                if ((target.posX >> 8) + 16 > posX >> 8 && target.posX >> 8 < (posX >> 8) + 16
                        && (target.posY >> 8) + 16 > posY >> 8 && target.posY >> 8 < (posY >> 8) + 16) {
                    // Counted only while the player is idle or walking, and the player is also
                    // stopped.
                    if (target.state <= 1) {
                        setState(0, 1);
                        target.setState(0, 1);
                        GameCanvas.playerStats[7]++;
                        sprite.setNumberParams(1, (target.posX >> 8) + 5 - SpriteManager.cameraX,
                                (target.posY >> 8) - 80 - SpriteManager.cameraY, 2, 0, 1);
                    }
                    return;
                }
                break;
            case 11:
                if ((target.posX >> 8) + 16 > posX >> 8 && target.posX >> 8 < (posX >> 8) + 16
                        && (target.posY >> 8) + 16 > posY >> 8 && target.posY >> 8 < (posY >> 8) + 16
                        && target.state <= 1) {
                    // Each key pickup adds one to keyCount, which the door and the key-use state
                    // spend.
                    GameCanvas.keyCount++;
                    setState(0, 1);
                    target.setState(0, 1);
                    if (GameCanvas.dialogueIndex == 17) {
                        GameCanvas.cutsceneActive = true;
                    }
                }
                return;
            case 12:
                // Using a key needs a horizontal reach of 32 pixels and a fire press; the item
                // then becomes the state 5 kind.
                if ((target.posX >> 8) + 32 > posX >> 8 && target.posX >> 8 < (posX >> 8) + 32
                        && (target.posY >> 8) + 16 > posY >> 8 && target.posY >> 8 < (posY >> 8) + 16
                        && isFirePressed(true) && GameCanvas.keyCount > 0) {
                    GameCanvas.keyCount--;
                    setState(5, 1);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Type 14 actor with a flat contact damage of 5. In state 0 it moves until its pixel Y reaches
     * 319, then parks at pixel 1850 (473600 >> 8) in state 3. On goal 20 it drops again from pixel
     * Y 150 (38400 >> 8) at a random X.
     */
    private void updateFaller() {
        Actor target = SpriteManager.sprites[GameCanvas.playerIndex];
        boolean hit = target.isHitBy(this);
        if (hit && (GameCanvas.playerIndex == 0 && (target.state == 0 || target.state <= 17)
                || GameCanvas.playerIndex == 1 && target.state == 7)) {
            target.takeDamage(5, target.posX < posX, target.flags[0] == flags[0]);
        }
        switch (state) {
            case 0:
                applyPush();
                // move() probes floors only for types up to 1, so the fall is stopped by this Y
                // test, not by tiles.
                if (posY >> 8 >= 319) {
                    setState(3, 1);
                    posX = 473600;
                    return;
                }
                break;
            case 1:
                if (animFinished) {
                    flags[3] = false;
                    return;
                }
                break;
            case 2:
                applyPush();
                // State 2 switches to 0 once it is behind the player's X.
                if (posX < target.posX) {
                    setState(0, 1);
                    return;
                }
                break;
            case 3:
                if (GameCanvas.dialogueIndex == 20) {
                    setState(0, 1);
                    // The modulo is taken before Math.abs, so the offset is 0 to 399 and the new
                    // pixel X is 1780 to 2179.
                    posX = 1780 + Math.abs(GameCanvas.random.nextInt() % 400) << 8;
                    posY = 38400;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Starts the pop-up (20 frames of decay, then 8 frames held) that shows the number above the
     * actor. kind picks the number style.
     */
    private void showDamage(int value, int kind) {
        numberOffsetY = 20;
        shakeOffset = 0;
        numberHoldFrames = 8;
        // The number is placed 5 pixels right of and 60 pixels above the actor, in screen
        // coordinates.
        sprite.setNumberParams(value, (posX >> 8) + 5 - SpriteManager.cameraX, (posY >> 8) - 60 - SpriteManager.cameraY,
                kind, 0, 0);
    }

    /**
     * 跟随玩家的剧情控制器，按关卡进度触发事件。
     */
    private void updateEventScript() {
        Actor target = SpriteManager.sprites[GameCanvas.playerIndex];
        // Copies the player's position every frame; isOnScreen() also reports type 24 as visible.
        posX = target.posX;
        posY = target.posY;
        switch (state) {
            case 0:
            case 1:
            case 2:
                // States 0, 1 and 2 share one trigger test, where triggerX[state] is the pixel X
                // the player must pass. Passing it stops scrolling, and eventPending lets the
                // spawn call run only once.
                if (GameCanvas.triggerX[state] < target.posX >> 8) {
                    GameCanvas.scrollEnabled = false;
                    // State 2 starts timed spawns with argument 5, state 1 with 0, and state 0
                    // only stops scrolling.
                    if (state == 2 && GameCanvas.eventPending) {
                        GameCanvas.eventPending = false;
                        GameCanvas.startTimedSpawns(50, true, 5);
                        // The event at triggerX[2] also clears bonusValues[0..4], so bonusValues
                        // needs at least 5 entries.
                        for (int i = 0; i <= 4; i++) {
                            GameCanvas.bonusValues[i] = 0;
                        }
                    }
                    if (state == 1 && GameCanvas.eventPending) {
                        GameCanvas.eventPending = false;
                        GameCanvas.startTimedSpawns(50, true, 0);
                    }
                }
                // Goals 14 and 20 jump straight to states 9 and 12.
                if (GameCanvas.dialogueIndex == 14) {
                    setState(9, 1);
                    return;
                }
                if (GameCanvas.dialogueIndex == 20) {
                    setState(12, 1);
                    return;
                }
                break;
            case 3:
                // State 3 stops the player once it passes its trigger and moves to 4.
                if (GameCanvas.triggerX[state] < target.posX >> 8) {
                    GameCanvas.cutsceneActive = true;
                    target.setState(0, 1);
                    setState(4, 1);
                    return;
                }
                break;
            case 4:
                // State 4 compares its trigger with the camera's X rather than the player's.
                if (GameCanvas.triggerX[state] > SpriteManager.cameraX && GameCanvas.dialogueIndex == 7) {
                    GameCanvas.cutsceneActive = true;
                    SpriteManager.sprites[24].setState(1, 1);
                    GameCanvas.scrollEnabled = false;
                    return;
                }
                break;
            case 5:
                // Sprites 25, 26 and 27 each enter 15 once they pass the player's pixel X minus
                // 40, 25 and 10. Only sprite 25 advances the scene and moves this script to 6.
                if (SpriteManager.sprites[25].posX >> 8 > (target.posX >> 8) - 40) {
                    SpriteManager.sprites[25].setState(15, 1);
                    GameCanvas.advanceScene(1);
                    setState(6, 1);
                }
                if (SpriteManager.sprites[26].posX >> 8 > (target.posX >> 8) - 25) {
                    SpriteManager.sprites[26].setState(15, 1);
                }
                if (SpriteManager.sprites[27].posX >> 8 > (target.posX >> 8) - 10) {
                    SpriteManager.sprites[27].setState(15, 1);
                    return;
                }
                break;
            case 6:
                // Scrolling stays off while the player is past triggerX[6] on goal 12, and is
                // switched back on every other frame of this state.
                if (GameCanvas.triggerX[state] < target.posX >> 8 && GameCanvas.dialogueIndex == 12) {
                    GameCanvas.scrollEnabled = false;
                    return;
                }
                GameCanvas.scrollEnabled = true;
                return;
            case 7:
                // On goal 13, once the camera passes triggerX[7], scrolling stops. When the player
                // is idle or walking, sprites 8 to 11 wake and this script moves to 8.
                if (GameCanvas.triggerX[state] < SpriteManager.cameraX && GameCanvas.dialogueIndex == 13) {
                    GameCanvas.scrollEnabled = false;
                    if (target.state <= 1) {
                        setState(8, 1);
                        SpriteManager.sprites[8].setState(1, 1);
                        SpriteManager.sprites[9].setState(1, 1);
                        SpriteManager.sprites[10].setState(1, 1);
                        SpriteManager.sprites[11].setState(1, 1);
                    }
                    return;
                }
                break;
            case 8:
                // Sprites 8 to 11 each enter 15 at their own pixel position; sprite 8 also
                // advances the story and moves this script to 9.
                if (SpriteManager.sprites[8].posX >> 8 > 440) {
                    SpriteManager.sprites[8].setState(15, 1);
                    setState(9, 1);
                    GameCanvas.advanceScene(1);
                }
                if (SpriteManager.sprites[9].posX >> 8 > 480) {
                    SpriteManager.sprites[9].setState(15, 1);
                }
                if (SpriteManager.sprites[10].posX >> 8 < 530) {
                    SpriteManager.sprites[10].setState(15, 1);
                }
                if (SpriteManager.sprites[11].posX >> 8 < 570) {
                    SpriteManager.sprites[11].setState(15, 1);
                    return;
                }
                break;
            case 9:
                // States 9 and 10 use triggerX[8] and triggerX[9] rather than triggerX[state].
                if (GameCanvas.triggerX[8] < target.posX >> 8 && GameCanvas.levelIndex == 2) {
                    if (SpriteManager.sprites[18].state == 0 && SpriteManager.cameraX > 440) {
                        setState(10, 1);
                        GameCanvas.scrollEnabled = false;
                        SpriteManager.sprites[24].setState(1, 1);
                        SpriteManager.sprites[25].setState(1, 1);
                    }
                    return;
                }
                break;
            case 10:
                // Passing triggerX[9] stops scrolling, pauses the player and moves to 11.
                if (GameCanvas.triggerX[9] < target.posX >> 8) {
                    GameCanvas.scrollEnabled = false;
                    setState(11, 1);
                    target.setState(0, 1);
                    GameCanvas.cutsceneActive = true;
                    return;
                }
                break;
            case 11:
                if (GameCanvas.dialogueIndex == 20) {
                    // On goal 20, scrolling is held off until the player's pixel X reaches 1890.
                    if (1890 > target.posX >> 8) {
                        GameCanvas.scrollEnabled = false;
                        break;
                    }
                    GameCanvas.scrollEnabled = true;
                    return;
                }
                break;
            case 12:
                // State 12 reacts to goals 22 to 26. Each block tests its own goal, so only the
                // blocks for the current goal run.
                if (target.posX >> 8 > 240 && GameCanvas.dialogueIndex == 22) {
                    target.setState(0, 1);
                    GameCanvas.cutsceneActive = true;
                    GameCanvas.cameraTarget = 5;
                    GameCanvas.extraMode = true;
                    SpriteManager.sprites[4].setFacing(true);
                    SpriteManager.sprites[5].setFacing(true);
                }
                if (GameCanvas.dialogueIndex == 23) {
                    // On goal 23 this actor follows sprites[5] rather than the player for the rest
                    // of the frame.
                    posX = SpriteManager.sprites[5].posX;
                }
                if (!GameCanvas.cameraMoved && GameCanvas.dialogueIndex == 23) {
                    GameCanvas.cutsceneActive = true;
                }
                if (GameCanvas.dialogueIndex == 24 && SpriteManager.sprites[4].state == 11) {
                    SpriteManager.sprites[4].setState(1, 1);
                    SpriteManager.sprites[5].setState(1, 1);
                }
                if (GameCanvas.dialogueIndex == 25 && !GameCanvas.cameraMoved) {
                    GameCanvas.cutsceneActive = true;
                    SpriteManager.sprites[7].setState(1, 1);
                    SpriteManager.sprites[8].setState(1, 1);
                    SpriteManager.sprites[9].setState(1, 1);
                    SpriteManager.sprites[10].setState(1, 1);
                    SpriteManager.sprites[11].setState(1, 1);
                    SpriteManager.sprites[15].flags[3] = false;
                    SpriteManager.sprites[16].flags[3] = false;
                }
                if (GameCanvas.dialogueIndex == 26 && SpriteManager.sprites[7].posX >> 8 < 300) {
                    SpriteManager.sprites[7].setState(3, 1);
                    GameCanvas.cutsceneActive = true;
                    GameCanvas.extraMode = false;
                    GameCanvas.scrollEnabled = false;
                    SpriteManager.sprites[4].flags[3] = false;
                    SpriteManager.sprites[5].flags[3] = false;
                    setState(13, 1);
                    return;
                }
                break;
            case 13:
                // State 13 acts only on level 5. Its blocks cover goals 27, 28 and 30, and several
                // can fire in the same frame.
                if (GameCanvas.levelIndex == 5) {
                    if (SpriteManager.sprites[5].posX >> 8 > 40 && GameCanvas.dialogueIndex == 27) {
                        SpriteManager.sprites[5].setState(11, 1);
                    }
                    if (SpriteManager.sprites[8].posX >> 8 < 150 && GameCanvas.dialogueIndex == 27) {
                        SpriteManager.sprites[8].setState(11, 1);
                    }
                    if (SpriteManager.sprites[10].state == 1 && SpriteManager.sprites[4].state == 8) {
                        SpriteManager.sprites[4].setState(2, 1);
                    }
                    if (SpriteManager.sprites[4].state == 1 && GameCanvas.dialogueIndex == 27) {
                        GameCanvas.cutsceneActive = true;
                    }
                    if (SpriteManager.sprites[4].posX >> 8 > 250 && GameCanvas.dialogueIndex == 28 && GameCanvas.extraMode) {
                        GameCanvas.extraMode = false;
                        SpriteManager.sprites[8].setState(3, 1);
                        SpriteManager.sprites[5].setState(3, 1);
                        SpriteManager.sprites[4].flags[3] = false;
                    }
                    if (SpriteManager.cameraX > 1126 && GameCanvas.dialogueIndex == 28) {
                        GameCanvas.scrollEnabled = false;
                        if (target.state <= 1) {
                            target.setState(0, 1);
                            target.setFacing(false);
                            GameCanvas.cutsceneActive = true;
                            SpriteManager.sprites[11].setState(3, 1);
                            SpriteManager.sprites[12].flags[3] = false;
                            SpriteManager.sprites[13].flags[3] = false;
                            SpriteManager.sprites[14].flags[3] = false;
                            SpriteManager.sprites[15].setState(2, 1);
                            SpriteManager.sprites[16].setState(2, 1);
                        }
                    }
                    if (GameCanvas.dialogueIndex == 30) {
                        if (SpriteManager.sprites[11].posX >> 8 > 1320 && GameCanvas.extraMode) {
                            SpriteManager.sprites[11].flags[3] = false;
                            target.setState(1, 1);
                            target.setFacing(false);
                            GameCanvas.extraMode = false;
                            GameCanvas.scrollEnabled = true;
                        }
                        if (target.posX >> 8 > 1360) {
                            GameCanvas.cutsceneActive = true;
                            target.setState(0, 1);
                            GameCanvas.levelComplete = true;
                        }
                    }
                    return;
                }
                break;
            case 14:
                // State 14 runs goals 32 to 43, and goal 43 completes the level and returns.
                if (SpriteManager.remainingEnemies == 0 && GameCanvas.dialogueIndex == 32) {
                    GameCanvas.cutsceneActive = true;
                }
                if (SpriteManager.sprites[6].posX >> 8 < 150 && GameCanvas.dialogueIndex == 33) {
                    SpriteManager.sprites[4].setFacing(true);
                    SpriteManager.sprites[5].setFacing(true);
                    GameCanvas.cutsceneActive = true;
                    for (int i = 0; i < 4; i++) {
                        SpriteManager.sprites[6 + i].setState(11, 1);
                    }
                }
                if (target.state == 0 && GameCanvas.dialogueIndex == 34) {
                    target.setState(1, 1);
                    GameCanvas.extraMode = false;
                }
                if (target.posX >> 8 > 115 && GameCanvas.dialogueIndex == 34) {
                    target.setState(0, 1);
                    GameCanvas.cutsceneActive = true;
                    SpriteManager.sprites[6].setState(3, 1);
                }
                if (target.posX >> 8 < 90 && GameCanvas.dialogueIndex == 35 && target.posX >> 8 > 80) {
                    target.setState(8, 1);
                    SpriteManager.sprites[6].setState(11, 1);
                }
                if (GameCanvas.dialogueIndex == 38 && SpriteManager.sprites[7].state == 11) {
                    GameCanvas.extraMode = false;
                    target.setState(0, 1);
                    for (int i = 0; i < 3; i++) {
                        SpriteManager.sprites[7 + i].setState(1, 1);
                    }
                }
                // Goal 39 needs eventTimer to be exactly 4, and resets it to 0 when it fires.
                if (GameCanvas.dialogueIndex == 39 && GameCanvas.eventTimer == 4 && target.state <= 1
                        && target.posX >> 8 > 100) {
                    GameCanvas.eventTimer = 0;
                    GameCanvas.cameraTarget = 14;
                    GameCanvas.scrollEnabled = true;
                    GameCanvas.cutsceneActive = true;
                    target.setState(25, 1);
                }
                if (GameCanvas.dialogueIndex == 40 && !GameCanvas.cameraMoved) {
                    GameCanvas.cameraTarget = 0;
                    GameCanvas.cutsceneActive = true;
                    GameCanvas.scrollEnabled = true;
                    SpriteManager.sprites[14].setState(2, 1);
                    SpriteManager.sprites[14].setFacing(true);
                }
                if (GameCanvas.dialogueIndex == 41 && target.state == 25) {
                    SpriteManager.sprites[0].setState(1, 1);
                    SpriteManager.sprites[0].setFacing(false);
                }
                if (target.posX >> 8 > 400 && GameCanvas.dialogueIndex == 41 && target.state == 1) {
                    SpriteManager.sprites[0].setState(25, 1);
                    GameCanvas.cameraTarget = 14;
                }
                if (SpriteManager.sprites[14].posX >> 8 > 490 && GameCanvas.dialogueIndex == 41) {
                    SpriteManager.sprites[14].setState(11, 1);
                    GameCanvas.cutsceneActive = true;
                }
                if (GameCanvas.dialogueIndex == 42 && SpriteManager.sprites[14].state == 11) {
                    SpriteManager.sprites[14].setState(5, 1);
                    SpriteManager.sprites[15].setState(3, 1);
                }
                if (GameCanvas.dialogueIndex == 43) {
                    GameCanvas.levelComplete = true;
                    return;
                }
                break;
            case 15:
                // State 15 runs goals 43 to 45.
                if (SpriteManager.sprites[6].posX >> 8 < 120 && GameCanvas.dialogueIndex == 43) {
                    SpriteManager.sprites[4].setFacing(true);
                    SpriteManager.sprites[5].setFacing(true);
                    SpriteManager.sprites[6].setState(15, 1);
                    GameCanvas.cutsceneActive = true;
                }
                if (GameCanvas.dialogueIndex == 44 && GameCanvas.cameraTarget == 0) {
                    GameCanvas.cameraTarget = 7;
                    SpriteManager.sprites[6].setState(2, 1);
                    SpriteManager.sprites[6].setFacing(true);
                    SpriteManager.sprites[0].setState(1, 1);
                    GameCanvas.extraMode = false;
                }
                if (GameCanvas.dialogueIndex == 44 && target.posX >> 8 > 400 && SpriteManager.sprites[8].state == 10) {
                    SpriteManager.sprites[6].flags[3] = false;
                    target.setState(0, 1);
                    GameCanvas.extraMode = true;
                    for (int i = 0; i < 3; i++) {
                        SpriteManager.sprites[8 + i].setState(2, 1);
                        SpriteManager.sprites[8 + i].setFacing(true);
                    }
                }
                if (GameCanvas.dialogueIndex == 44 && SpriteManager.sprites[8].posX >> 8 > 250) {
                    for (int i = 0; i < 3; i++) {
                        SpriteManager.sprites[8 + i].setState(1, 1);
                    }
                    GameCanvas.cutsceneActive = true;
                    GameCanvas.extraMode = false;
                    GameCanvas.levelComplete = true;
                }
                if (GameCanvas.dialogueIndex == 45 && SpriteManager.sprites[8].state == 0) {
                    for (int i = 0; i < 3; i++) {
                        SpriteManager.sprites[8 + i].setState(2, 1);
                    }
                    return;
                }
                break;
            case 16:
                // State 16 handles goal 46. sprites[4] leaves on patrol and is hidden once before
                // pixel 20, with the go banner shown. At camera X 1264 the level completes.
                if (GameCanvas.dialogueIndex == 46 && SpriteManager.sprites[4].state == 15) {
                    SpriteManager.sprites[4].setState(2, 1);
                }
                if (SpriteManager.sprites[4].posX >> 8 < 20 && SpriteManager.sprites[4].flags[3]) {
                    SpriteManager.sprites[4].flags[3] = false;
                    GameCanvas.extraMode = false;
                    GameCanvas.showGoBanner(true, false, 1);
                }
                if (SpriteManager.cameraX == 1264 && GameCanvas.dialogueIndex == 46 && target.state <= 1) {
                    target.setState(0, 1);
                    target.setFacing(false);
                    GameCanvas.cutsceneActive = true;
                    SpriteManager.sprites[11].flags[3] = false;
                    GameCanvas.levelComplete = true;
                    GameCanvas.extraMode = true;
                    return;
                }
                break;
            case 17:
                // State 17 runs goals 48 to 52.
                if (SpriteManager.sprites[8].posX >> 8 > 220 && SpriteManager.sprites[8].flags[3]) {
                    SpriteManager.sprites[8].flags[3] = false;
                    GameCanvas.extraMode = false;
                    GameCanvas.showGoBanner(true, false, 1);
                }
                if (target.posX >> 8 > 2300 && target.state == 0 && GameCanvas.dialogueIndex == 48) {
                    target.setState(1, 1);
                }
                if (SpriteManager.cameraX >= 2303 && GameCanvas.dialogueIndex == 48) {
                    GameCanvas.scrollEnabled = false;
                    if (target.state <= 1) {
                        GameCanvas.cutsceneActive = true;
                        target.setState(0, 1);
                        GameCanvas.extraMode = true;
                        SpriteManager.startShake(3);
                        SpriteManager.sprites[26].setState(2, 1);
                        SpriteManager.sprites[27].setState(2, 1);
                        GameCanvas.scrollEnabled = true;
                    }
                }
                if (GameCanvas.dialogueIndex == 49 && !GameCanvas.cameraMoved) {
                    SpriteManager.sprites[26].setState(1, 1);
                    SpriteManager.sprites[27].setState(1, 1);
                    GameCanvas.cutsceneActive = true;
                    GameCanvas.cameraTarget = 24;
                }
                if (GameCanvas.dialogueIndex == 50) {
                    posX = SpriteManager.sprites[21].posX;
                }
                if (GameCanvas.dialogueIndex == 50 && !GameCanvas.cameraMoved) {
                    GameCanvas.cutsceneActive = true;
                    GameCanvas.cameraTarget = 0;
                }
                if (GameCanvas.dialogueIndex == 51 && !GameCanvas.cameraMoved && GameCanvas.sceneId == 17) {
                    GameCanvas.extraMode = false;
                    GameCanvas.scrollEnabled = false;
                }
                if (GameCanvas.dialogueIndex == 51 && SpriteManager.cameraX < 1260) {
                    if (target.state <= 1) {
                        // For the goal 51 ambush the camera is clamped to 1260 while the player is
                        // stopped, and sprites 36 to 39 start patrolling.
                        SpriteManager.cameraX = 1260;
                        target.setState(0, 1);
                        GameCanvas.scrollEnabled = false;
                        GameCanvas.cutsceneActive = true;
                        for (int i = 0; i < 4; i++) {
                            SpriteManager.sprites[36 + i].setState(2, 1);
                        }
                    }
                    GameCanvas.scrollEnabled = false;
                }
                // Goal 52 needs the player's pixel Y to be exactly 335 and the camera at 0.
                if (GameCanvas.dialogueIndex == 52 && target.posY >> 8 == 335 && SpriteManager.cameraX == 0) {
                    if (target.state <= 1) {
                        target.setState(0, 1);
                        target.setFacing(true);
                        GameCanvas.cutsceneActive = true;
                        GameCanvas.scrollEnabled = false;
                        GameCanvas.levelComplete = true;
                    }
                    return;
                }
                break;
            case 18:
                // State 18 runs goals 54 to 61.
                if (GameCanvas.dialogueIndex == 54 && SpriteManager.sprites[4].posX >> 8 > 320) {
                    SpriteManager.sprites[4].flags[3] = false;
                    GameCanvas.cutsceneActive = true;
                    GameCanvas.extraMode = false;
                }
                if (GameCanvas.dialogueIndex == 55 && SpriteManager.cameraX == 1056 && target.state <= 1) {
                    GameCanvas.cutsceneActive = true;
                    SpriteManager.sprites[5].setState(0, 1);
                    SpriteManager.sprites[12].flags[3] = false;
                    target.setState(0, 1);
                    target.setFacing(false);
                    GameCanvas.scrollEnabled = false;
                }
                if (GameCanvas.dialogueIndex == 57 && SpriteManager.sprites[5].state == 15) {
                    SpriteManager.sprites[5].setState(2, 1);
                    SpriteManager.sprites[5].setFacing(true);
                }
                if (GameCanvas.dialogueIndex == 57 && SpriteManager.sprites[5].posX >> 8 > 1214) {
                    GameCanvas.cutsceneActive = true;
                    SpriteManager.sprites[5].flags[3] = false;
                    target.setState(1, 1);
                    GameCanvas.levelComplete = true;
                    GameCanvas.extraMode = false;
                }
                if (GameCanvas.dialogueIndex == 58 && GameCanvas.levelIndex == 11 && target.posX >> 8 > 186) {
                    GameCanvas.cutsceneActive = true;
                    target.setState(0, 1);
                    GameCanvas.extraMode = true;
                }
                if (GameCanvas.dialogueIndex == 59 && SpriteManager.sprites[4].state == 11) {
                    SpriteManager.sprites[4].setState(2, 1);
                    SpriteManager.sprites[4].setFacing(true);
                }
                if (GameCanvas.extraMode && GameCanvas.dialogueIndex == 59 && SpriteManager.sprites[4].posX >> 8 > 420) {
                    GameCanvas.extraMode = false;
                    SpriteManager.sprites[4].flags[3] = false;
                    GameCanvas.showGoBanner(true, false, 1);
                }
                if (GameCanvas.dialogueIndex == 59 && SpriteManager.cameraX == 1056 && target.state <= 1) {
                    GameCanvas.cutsceneActive = true;
                    SpriteManager.sprites[11].flags[3] = false;
                    SpriteManager.sprites[13].setState(0, 1);
                    target.setState(0, 1);
                    target.setFacing(false);
                    GameCanvas.scrollEnabled = false;
                }
                if (GameCanvas.dialogueIndex == 61 && SpriteManager.sprites[13].state == 11) {
                    SpriteManager.sprites[13].setState(2, 1);
                    SpriteManager.sprites[13].setFacing(true);
                }
                if (GameCanvas.dialogueIndex == 61 && SpriteManager.sprites[13].posX >> 8 > 1214) {
                    GameCanvas.cutsceneActive = true;
                    SpriteManager.sprites[13].flags[3] = false;
                    GameCanvas.levelComplete = true;
                    GameCanvas.extraMode = false;
                    return;
                }
                break;
            case 19:
                // State 19 runs goals 63 to 68 and scene 19.
                if (GameCanvas.dialogueIndex == 63 && SpriteManager.cameraX > 240 && GameCanvas.levelIndex == 13) {
                    if (target.state <= 1) {
                        target.setState(0, 1);
                        GameCanvas.cutsceneActive = true;
                        GameCanvas.extraMode = true;
                    }
                    GameCanvas.scrollEnabled = false;
                }
                if (GameCanvas.dialogueIndex == 64 && SpriteManager.sprites[4].state == 11) {
                    SpriteManager.sprites[4].setState(1, 1);
                    SpriteManager.sprites[4].setFacing(true);
                }
                if (GameCanvas.dialogueIndex == 64 && SpriteManager.sprites[4].posX >> 8 > 500
                        && SpriteManager.sprites[4].flags[3]) {
                    SpriteManager.sprites[4].flags[3] = false;
                    SpriteManager.sprites[5].setState(1, 1);
                    SpriteManager.sprites[6].setState(1, 1);
                    GameCanvas.extraMode = false;
                    GameCanvas.scrollEnabled = true;
                    GameCanvas.showGoBanner(true, false, 1);
                }
                if (GameCanvas.sceneId == 19 && SpriteManager.cameraX < 124 && SpriteManager.cameraY > 200
                        && GameCanvas.scrollEnabled) {
                    if (target.state <= 1) {
                        target.setState(0, 1);
                        GameCanvas.cutsceneActive = true;
                        for (int i = 0; i < 4; i++) {
                            SpriteManager.sprites[35 + i].setState(2, 1);
                        }
                        SpriteManager.cameraX = 124;
                        GameCanvas.scrollEnabled = false;
                    }
                    // cameraX is set to 124 whenever the scene 19 condition holds, whether or not
                    // the player was stopped.
                    SpriteManager.cameraX = 124;
                }
                if (GameCanvas.dialogueIndex == 65 && SpriteManager.cameraX == 1264
                        && SpriteManager.sprites[0].posY >> 8 > 600) {
                    GameCanvas.scrollEnabled = false;
                    if (target.state <= 1) {
                        target.setState(0, 1);
                        GameCanvas.cutsceneActive = true;
                        SpriteManager.sprites[34].setState(1, 1);
                        for (int i = 0; i < 3; i++) {
                            SpriteManager.sprites[41 + i].setState(2, 1);
                        }
                    }
                }
                if (GameCanvas.dialogueIndex == 68 && target.state == 0) {
                    target.setState(1, 1);
                    target.setFacing(true);
                    GameCanvas.levelComplete = true;
                }
                // Independent of goals: reaching pixel X above 1410 with Y below 160 while idle or
                // walking completes the level.
                if (target.posX >> 8 > 1410 && target.posY >> 8 < 160 && target.state <= 1) {
                    GameCanvas.levelComplete = true;
                    return;
                }
                break;
            case 20:
                // State 20 runs goals 69 to 74 and the level 15 exit.
                if (target.posX >> 8 > 880 && GameCanvas.dialogueIndex == 69 && target.state <= 1) {
                    target.setState(0, 1);
                    GameCanvas.cutsceneActive = true;
                    SpriteManager.sprites[16].setState(1, 1);
                    SpriteManager.sprites[17].setState(1, 1);
                }
                if (target.posX >> 8 > 1380 && target.posY >> 8 > 800 && target.state <= 1) {
                    GameCanvas.levelComplete = true;
                }
                if (GameCanvas.dialogueIndex == 73 && !GameCanvas.cameraMoved) {
                    GameCanvas.cutsceneActive = true;
                }
                if (GameCanvas.dialogueIndex == 74 && SpriteManager.sprites[6].state == 11) {
                    for (int i = 0; i < 3; i++) {
                        SpriteManager.sprites[6 + i].setState(2, 1);
                        SpriteManager.sprites[6 + i].setFacing(true);
                    }
                }
                if (GameCanvas.levelIndex == 15) {
                    if (SpriteManager.sprites[6].posX >> 8 > 510 && GameCanvas.cameraTarget == 5) {
                        for (int i = 0; i < 3; i++) {
                            SpriteManager.sprites[6 + i].flags[3] = false;
                        }
                        SpriteManager.sprites[6].setState(10, 1);
                        SpriteManager.sprites[7].setState(7, 1);
                        SpriteManager.sprites[8].setState(10, 1);
                        GameCanvas.cameraTarget = 11;
                    }
                    if (GameCanvas.dialogueIndex == 74 && !GameCanvas.cameraMoved && GameCanvas.cameraTarget == 11
                            && GameCanvas.scrollEnabled && SpriteManager.cameraX <= 112) {
                        GameCanvas.cutsceneActive = true;
                        GameCanvas.scrollEnabled = false;
                        GameCanvas.cameraTarget = 0;
                        GameCanvas.extraMode = false;
                        SpriteManager.sprites[4].setState(1, 1);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Type 27 actor. In state 0 it moves sprites[0] from state 2 to 4 when the player is inside
     * its 16-pixel box, or whenever the player's pixel Y is less than its own plus 16. In state 1,
     * on goal 24, it starts a cutscene once sprites[5] passes pixel 500.
     */
    private void updateZoneTrigger() {
        Actor target = SpriteManager.sprites[GameCanvas.playerIndex];
        switch (state) {
            case 0:
                if ((target.posX >> 8) + 16 > posX >> 8 && target.posX >> 8 < (posX >> 8) + 16
                        && (target.posY >> 8) + 16 > posY >> 8 && target.posY >> 8 < (posY >> 8) + 16
                        && SpriteManager.sprites[0].state == 2) {
                    SpriteManager.sprites[0].setState(4, 1);
                }
                if (target.posY >> 8 < (posY >> 8) + 16) {
                    if (SpriteManager.sprites[0].state == 2) {
                        SpriteManager.sprites[0].setState(4, 1);
                    }
                    return;
                }
                break;
            case 1:
                if (SpriteManager.sprites[5].posX >> 8 > 500 && GameCanvas.dialogueIndex == 24) {
                    GameCanvas.cutsceneActive = true;
                    SpriteManager.sprites[4].setState(11, 1);
                    SpriteManager.sprites[5].setState(11, 1);
                    GameCanvas.cameraTarget = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Type 26 actor. State 0 shows the prompt while the player is within 16 pixels each way, and
     * an up press then sends an idle main player with flags[0] clear into state 2. State 2 does
     * the same for flags[0] set. State 1 starts a cutscene and moves to 3 when an idle or walking
     * player enters a box.
     */
    private void updateExitZone() {
        Actor target = SpriteManager.sprites[GameCanvas.playerIndex];
        switch (state) {
            case 0:
                if ((target.posX >> 8) + 16 > posX >> 8 && target.posX >> 8 < (posX >> 8) + 16
                        && (target.posY >> 8) + 16 > posY >> 8 && target.posY >> 8 < (posY >> 8) + 16) {
                    // On level 2 the prompt needs the player past pixel 380. On level 15 the
                    // prompt is not shown and the up press is ignored.
                    if (GameCanvas.levelIndex != 2 || target.posX >> 8 > 380) {
                        if (GameCanvas.levelIndex != 15) {
                            GameCanvas.showPrompt(true);
                        }
                        if (isUpPressed(true) && SpriteManager.sprites[0].state == 0
                                && !SpriteManager.sprites[0].flags[0] && GameCanvas.levelIndex != 15) {
                            SpriteManager.sprites[0].setState(2, 1);
                        }
                    }
                    return;
                }
                break;
            case 1:
                // On goal 16 the state 1 box reaches 80 pixels before this actor instead of 16,
                // and 46 pixels past it in both cases.
                if (GameCanvas.dialogueIndex == 16) {
                    if ((target.posX >> 8) + 80 > posX >> 8 && target.posX >> 8 < (posX >> 8) + 46
                            && (target.posY >> 8) + 16 > posY >> 8 && target.posY >> 8 < (posY >> 8) + 16
                            && target.state <= 1) {
                        setState(3, 1);
                        target.setState(0, 1);
                        GameCanvas.cutsceneActive = true;
                    }
                    return;
                }
                if ((target.posX >> 8) + 16 > posX >> 8 && target.posX >> 8 < (posX >> 8) + 46
                        && (target.posY >> 8) + 16 > posY >> 8 && target.posY >> 8 < (posY >> 8) + 16) {
                    if (target.state <= 1) {
                        setState(3, 1);
                        target.setState(0, 1);
                        GameCanvas.cutsceneActive = true;
                    }
                    return;
                }
                break;
            case 2:
                if ((target.posX >> 8) + 16 > posX >> 8 && target.posX >> 8 < (posX >> 8) + 16
                        && (target.posY >> 8) + 16 > posY >> 8 && target.posY >> 8 < (posY >> 8) + 16) {
                    GameCanvas.showPrompt(true);
                    // State 2 needs flags[0] set on the main player, where state 0 needs it clear.
                    if (isUpPressed(true) && SpriteManager.sprites[0].state == 0 && SpriteManager.sprites[0].flags[0]) {
                        SpriteManager.sprites[0].setState(2, 1);
                    }
                }
                break;
            default:
                break;
        }
    }

    private boolean isNearPlayer() {
        // 67584 is 264 pixels; the test is on X only, with a strict limit.
        if (Math.abs(posX - SpriteManager.sprites[GameCanvas.playerIndex].posX) < 67584) {
            return true;
        }
        return false;
    }

    /**
     * range is in fixed point, and the limit is inclusive; the callers' 2560 is 10 pixels.
     */
    private boolean isWithinRangeY(int range) {
        if (Math.abs(posY - SpriteManager.sprites[GameCanvas.playerIndex].posY) <= range) {
            return true;
        }
        return false;
    }

    /**
     * 检查是否被攻击命中，命中时扣除生命值并切换到受击状态。
     *
     * @return 本帧被命中时为true
     */
    private boolean checkHitByPlayer(Actor target) {
        // Applies at most one hit per frame, from the attacker SpriteManager.findCollidingSprite()
        // returns. Only types 0, 21 and 25 (and negatives) do damage. A nonzero cooldown blocks
        // the hit completely.
        if (GameCanvas.suspended) {
            // While GameCanvas.suspended is set, no actor takes hits.
            return false;
        }
        // Only the single sprite returned for this actor is considered, so two overlapping
        // attackers still give one hit per frame.
        Actor attacker = SpriteManager.findCollidingSprite(this);
        // While the main player has control, a negative player state blocks all hits.
        if (target.state < 0 && GameCanvas.playerIndex == 0) {
            return false;
        }
        if (attacker == null) {
            return false;
        }
        // A negative attacker type passes this filter but matches no damage case below, so it only
        // triggers the state change.
        if (attacker.type > 0 && attacker.type != 21 && attacker.type != 25) {
            return false;
        }
        if (cooldown != 0) {
            return false;
        }
        switch (attacker.type) {
            case 0:
                if (target.state == 15) {
                    // update() counts cooldown down before behaviour runs, so a cooldown of 3
                    // rejects hits on the next two frames and accepts them on the third.
                    cooldown = 3;
                }
                // The hit effect appears 8 pixels to one side, chosen by the player's flags[0],
                // and 36 pixels above this actor's origin.
                cMIDlet.instance.spawnHitEffect((posX >> 8) + (target.flags[0] ? 8 : -8), (posY >> 8) - 36);
                // A fire or attack press on the frame the hit lands queues the next combo link for
                // the player.
                if (isFirePressed(true) || isAttackPressed(true)) {
                    target.hitPending = true;
                }
                // Refreshing comboTimer to 20 keeps player states 10 and 27 chaining.
                GameCanvas.comboTimer = 20;
                // Later combo states do more: each state above 8 adds 10% of playerStats[1].
                // Example: playerStats[1] 10, attacker state 10, defense 5, no boost gives 12 - 5 +
                // 20 = 27, plus a random -9..9.
                int damage = (GameCanvas.playerStats[1] * (100 + 10 * (attacker.state - 8)) / 100
                        - GameCanvas.levelDefense[GameCanvas.levelIndex] + GameCanvas.playerStats[1] * 2
                        + GameCanvas.random.nextInt() % 10) * (1 + GameCanvas.attackUpgrades);
                health -= damage;
                showDamage(damage, 1);
                break;
            case 21:
                cMIDlet.instance.spawnHitEffect((posX >> 8) + (target.flags[0] ? 8 : -8), (posY >> 8) - 36);
                // When sprites[1] is in state 1 the skill does a flat 300 per boost level.
                // Otherwise it does 4 × playerStats[1].
                if (SpriteManager.sprites[1].state == 1) {
                    // Example: no upgrades and a level defence of 50 give 250.
                    health -= 300 * (1 + GameCanvas.magicUpgrades) - GameCanvas.levelDefense[GameCanvas.levelIndex];
                    showDamage(300 * (1 + GameCanvas.magicUpgrades) - GameCanvas.levelDefense[GameCanvas.levelIndex], 1);
                    break;
                }
                health -= GameCanvas.playerStats[1] * 4 * (1 + GameCanvas.magicUpgrades)
                        - GameCanvas.levelDefense[GameCanvas.levelIndex];
                showDamage(GameCanvas.playerStats[1] * 4 * (1 + GameCanvas.magicUpgrades)
                        - GameCanvas.levelDefense[GameCanvas.levelIndex], 1);
                break;
            case 25:
                cMIDlet.instance.spawnHitEffect((posX >> 8) + (target.flags[0] ? 8 : -8), (posY >> 8) - 36);
                // Example: one upgrade and a defence of 100 give 1300.
                health -= 700 * (1 + GameCanvas.magicUpgrades) - GameCanvas.levelDefense[GameCanvas.levelIndex];
                showDamage(700 * (1 + GameCanvas.magicUpgrades) - GameCanvas.levelDefense[GameCanvas.levelIndex], 1);
                break;
            default:
                break;
        }
        // For the listed types the hit also copies the player's flags[0] and sends the actor to
        // hurt state 4, or to 5 when the player was in a last combo link (16 or 35). Types 13 and
        // 15 have their own hit states, and any other type only loses health.
        switch (type) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 10:
            case 20:
            case 23:
            case 28:
            case 29:
            case 31:
            case 32:
                setFacing(target.flags[0]);
                if (target.state != 16 && target.state != 35) {
                    setState(4, 1);
                    break;
                }
                setState(5, 1);
                break;
            case 13:
                setState(2, 1);
                break;
            case 15:
                setFacing(target.flags[0]);
                setState(3, 1);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Tests box, given as offsets around the other actor, against this actor's collision box, both
     * in pixels, with margin widening the test on every side. Touching edges count as an overlap
     * because the comparisons are inclusive.
     */
    private boolean boxOverlaps(int otherX, int otherY, int[] box, int margin) {
        // A box with equal left and right, such as the all-zero box, never overlaps.
        if (box[0] == box[2]) {
            return false;
        }
        int[] own = getCollisionBox();
        // The difference is taken in fixed point and then shifted, so it rounds down; a difference
        // of -1 unit becomes -1 pixel.
        int dx = otherX - posX >> 8;
        int dy = otherY - posY >> 8;
        // Example: own box -8..8, other offset dx 10 with box -4..4: 10 - 4 = 6 <= 8 and 10 + 4 =
        // 14 >= -8, so the X ranges overlap.
        if (dx + box[0] <= own[2] + margin && dy + box[1] <= own[3] + margin) {
            if (dx + box[2] >= own[0] - margin && dy + box[3] >= own[1] - margin) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * 检查 other 的攻击判定框是否与本角色的碰撞箱相交。
     */
    final boolean isHitBy(Actor other) {
        // Tests the other actor's attack box (not its body) against this actor's collision box.
        // With target.isHitBy(this), the enemy's attack box is tested against the player's body.
        int[] box = other.getAttackBox();
        // A margin of 0 means the boxes must meet exactly.
        return boxOverlaps(other.posX, other.posY, box, 0);
    }

    /**
     * Scans slots 1 to spriteCount - 1, skipping the main player in slot 0, and stops at the first
     * active type 9 actor.
     */
    private static boolean hasActiveTrigger() {
        for (int i = 1; i < SpriteManager.spriteCount; i++) {
            if (SpriteManager.sprites[i] != null && SpriteManager.sprites[i].type == 9
                    && SpriteManager.sprites[i].active) {
                return true;
            }
        }
        return false;
    }

    /**
     * 把与本角色水平重叠的玩家推出碰撞箱。
     *
     * @return 发生推动时为true
     */
    private boolean applyPush() {
        // A hidden actor does not push.
        if (!flags[3]) {
            return false;
        }
        Actor target = SpriteManager.sprites[GameCanvas.playerIndex];
        // The boxes must overlap vertically, compared in fixed point with edges included.
        if (posY + (collisionBox[1] << 8) > target.posY + (target.collisionBox[3] << 8)) {
            return false;
        }
        if (posY + (collisionBox[3] << 8) < target.posY + (target.collisionBox[1] << 8)) {
            return false;
        }
        if (posX > target.posX) {
            // edge is the player posX at which the player's right box edge meets this actor's left
            // edge. Example: this actor at pixel 200 with a left offset of -10 and a player right
            // offset of 8 gives pixel 182.
            int edge = posX + (collisionBox[0] - target.getCollisionBox()[2] << 8);
            if (target.posX > edge) {
                // A deep overlap moves the player out 8 pixels (2048) a frame, less its own
                // velocity; a shallow one snaps it to the edge.
                if (target.posX - edge > 2048) {
                    target.posX -= 2048 + target.velocityX;
                } else {
                    target.posX = edge;
                }
                // The wall probe afterwards snaps the player back out of any solid tile the push
                // moved it into.
                target.probeHorizontal(-1, false);
                return true;
            }
        } else {
            // Mirror case: edge is the player posX at which its left box edge meets this actor's
            // right edge.
            int edge = posX + (collisionBox[2] - target.getCollisionBox()[0] << 8);
            if (target.posX < edge) {
                if (edge - target.posX > 2048) {
                    target.posX += 2048 - target.velocityX;
                } else {
                    target.posX = edge;
                }
                target.probeHorizontal(1, false);
                return true;
            }
        }
        return false;
    }

    /**
     * Each frame record in sprite.frameBoxes is 8 bytes: 0..3 is the body box and 4..7 the attack
     * box (left, top, right, bottom). A frameId of -1 or no box data gives an all-zero box, which
     * boxOverlaps() treats as empty.
     */
    private int[] getAttackBox() {
        byte[] boxes = sprite.frameBoxes;
        for (int i = 0; i < 4; i++) {
            attackBox[i] = 0;
        }
        if (frameId != -1 && boxes != null) {
            boxes[frameId * 8 + 4 + 1] &= 0xff;
            boxes[frameId * 8 + 4 + 3] &= 0xff;
            if (boxes[frameId * 8 + 4 + 2] > 0) {
                boxes[frameId * 8 + 4 + 2] &= 0xff;
            }
            if (boxes[frameId * 8 + 4 + 0] > 0) {
                boxes[frameId * 8 + 4 + 0] &= 0xff;
            }
            attackBox[1] = boxes[frameId * 8 + 4 + 1];
            attackBox[3] = boxes[frameId * 8 + 4 + 3];
            // Mirroring swaps the sides and negates them so left stays below right. Example: 4..20
            // becomes -20..-4.
            if (flags[0]) {
                attackBox[0] = -boxes[frameId * 8 + 4 + 2];
                attackBox[2] = -boxes[frameId * 8 + 4 + 0];
            } else {
                attackBox[0] = boxes[frameId * 8 + 4 + 0];
                attackBox[2] = boxes[frameId * 8 + 4 + 2];
            }
        }
        return attackBox;
    }

    /**
     * Type 102 actor. States 0 to 2 push the player and take hits, and state 3 hides it once its
     * animation ends. checkHitByPlayer() has no state case for this type, so hits only lower
     * health here.
     */
    private void updateBreakable() {
        Actor target = SpriteManager.sprites[GameCanvas.playerIndex];
        switch (state) {
            case 0:
                applyPush();
                checkHitByPlayer(target);
                return;
            case 1:
                applyPush();
                checkHitByPlayer(target);
                return;
            case 2:
                applyPush();
                checkHitByPlayer(target);
                return;
            case 3:
                if (animFinished) {
                    flags[3] = false;
                }
                break;
            default:
                break;
        }
    }

    /**
     * 每帧更新：移动、碰撞并根据 type 执行行为逻辑。
     *
     * @return 本帧执行了更新时为true
     */
    public final boolean update() {
        // In extraMode the main player (type 0) is updated only in state 20, and negative types
        // are not updated at all.
        if (GameCanvas.extraMode && type < 1 && (type != 0 || state != 20)) {
            return false;
        }
        // Actors with flags[3] clear, or with frameId -1, are skipped entirely, including the
        // cooldown countdown.
        if (!flags[3]) {
            return false;
        }
        if (frameId == -1) {
            return false;
        }
        // Types above 1, apart from 4, 11, 12, 15 and 16, are updated only while isOnScreen()
        // holds.
        if (type > 1 && type != 4 && type != 11 && type != 12 && type != 15 && type != 16 && !isOnScreen(this)) {
            return false;
        }
        // Setting cutsceneActive from behaviour code pauses every actor processed after it, from
        // that point on.
        if (GameCanvas.cutsceneActive) {
            return false;
        }
        // Counting down before behaviour is what gives takeDamage() and checkHitByPlayer() their
        // invulnerable frames.
        if (cooldown > 0) {
            cooldown--;
        }
        // Only these types move by their velocity; the others keep their position unless behaviour
        // code sets it.
        switch (type) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 9:
            case 10:
            case 14:
            case 15:
            case 17:
            case 18:
            case 20:
            case 21:
            case 23:
            case 25:
            case 28:
            case 29:
            case 31:
            case 32:
                move(false);
                break;
            default:
                break;
        }
        // Acceleration is applied after move(), so each frame's movement uses the previous frame's
        // velocity.
        velocityX += accelX;
        velocityY += accelY;
        if (velocityY > 4096) {
            velocityY = 4096;
        }
        // Types with no case here, such as 15 and 20, only move.
        switch (type) {
            case 0:
                updatePlayerControl();
                break;
            case 1:
                updateChaser();
                break;
            case 2:
                updateSwimmer();
                break;
            case 3:
                updateShooter();
                break;
            case 4:
                updateCrawler();
                break;
            case 5:
                updateWalker();
                break;
            case 6:
                updateSentry();
                break;
            case 8:
                updateLatch();
                break;
            case 9:
                updateCollidable();
                break;
            case 10:
                updateScene();
                break;
            case 13:
                updateLever();
                break;
            case 14:
                updateFaller();
                break;
            case 16:
                updateDoor();
                break;
            case 17:
                updateRunner();
                break;
            case 18:
                updateScript();
                break;
            case 21:
                updateSkillActor();
                break;
            case 22:
                updateCollect();
                break;
            case 23:
                updateFlyer();
                break;
            case 24:
                updateEventScript();
                break;
            case 28:
                updateSkirmisher();
                // 没有break，继续执行 updateBounds
            case 25:
                updateBounds();
                break;
            case 26:
                updateExitZone();
                break;
            case 27:
                updateZoneTrigger();
                break;
            case 29:
                updateGuard();
                break;
            case 31:
                updateDasher();
                break;
            case 32:
                updateTurret();
                break;
            case 102:
                updateBreakable();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Returns the box as last rebuilt by updateCollisionBox(), rebuilding only when the array is
     * missing.
     */
    private int[] getCollisionBox() {
        if (collisionBox == null) {
            updateCollisionBox();
        }
        return collisionBox;
    }

    private int[] updateCollisionBox() {
        for (int i = 0; i < 4; i++) {
            collisionBox[i] = 0;
        }
        byte[] boxes = sprite.frameBoxes;
        if (frameId != -1 && boxes != null) {
            // Masks frameId into 0..255 and stores it back, so a negative byte from getCellFrame()
            // becomes its unsigned value.
            frameId &= 0xff;
            collisionBox[1] = boxes[frameId * 8 + 1];
            collisionBox[3] = boxes[frameId * 8 + 3];
            // Mirroring works as in getAttackBox(). The (byte) cast keeps the negated value in
            // signed byte range.
            if (flags[0]) {
                collisionBox[0] = (byte) -boxes[frameId * 8 + 2];
                collisionBox[2] = (byte) -boxes[frameId * 8 + 0];
            } else {
                collisionBox[0] = boxes[frameId * 8 + 0];
                collisionBox[2] = boxes[frameId * 8 + 2];
            }
        }
        return collisionBox;
    }

    /**
     * 重置角色的运行时数据。
     */
    public final void initActor() {
        // initActor() leaves the actor unusable until load() sets sprite again.
        sprite = null;
        posX = 0;
        posY = 0;
        velocityX = 0;
        velocityY = 0;
        accelX = 0;
        accelY = 0;
        moveHoldFrames = 0;
        for (int i = 0; i < 4; i++) {
            flags[i] = false;
            collisionBox[i] = 0;
            attackBox[i] = 0;
        }
        // frameId becomes 0 rather than -1; the cleared flags[3] is what keeps update() from
        // running the actor.
        frameId = 0;
        frameTimer = 0;
        // state -1 and stateTicks -1 mark the slot as empty.
        state = -1;
        frameIndex = 0;
        type = 0;
        stateTicks = -1;
        holdLastFrame = false;
        animFinished = false;
        cooldown = 0;
    }

    /**
     * 从关卡数据中读取角色属性。
     */
    public final void load(byte[] data, int offset) {
        // Record layout, 15 bytes: type, state, flag bits, health, lives, two move parameters,
        // then pixel X, pixel Y, rangeMinX and rangeMaxX as unsigned 16-bit values.
        type = data[offset++];
        // The sheet is chosen by type, so type must be a valid index into SpriteManager.sheets.
        sprite = SpriteManager.sheets[type];
        state = data[offset++];
        byte b = data[offset++];
        // Same bit order that writeFlags() writes back: 1, 2, 4, 8.
        flags[0] = (b & 1) != 0;
        flags[1] = (b & 2) != 0;
        flags[2] = (b & 4) != 0;
        flags[3] = (b & 8) != 0;
        // Makes cameraOffsetX agree with flags[0] before setState() loads motion.
        cameraOffsetX = flags[0] ? -44 : 44;
        health = data[offset++] & 0xff;
        // Health in the record is in units of 50, or units of 500 once playerStats[1] reaches 200.
        // Example: 4 gives 200, or 2000.
        if (GameCanvas.playerStats[1] >= 200) {
            health *= 500;
        } else {
            health *= 50;
        }
        // lives and the two move parameters are read as signed bytes, unlike health.
        lives = data[offset++];
        moveParams[0] = data[offset++];
        moveParams[1] = data[offset++];
        // Each stored pixel value is shifted into fixed point.
        posX = GameCanvas.readUnsignedShort(data, offset) << 8;
        offset += 2;
        posY = GameCanvas.readUnsignedShort(data, offset) << 8;
        offset += 2;
        rangeMinX = GameCanvas.readUnsignedShort(data, offset) << 8;
        offset += 2;
        rangeMaxX = GameCanvas.readUnsignedShort(data, offset) << 8;
        // setState() runs last, once sprite and flags are in place, to load the first frame, the
        // box and the signed motion.
        setState(state, 1);
    }

    /**
     * 检查角色是否在摄像机周围（含半屏余量）的范围内。
     */
    private static boolean isOnScreen(Actor actor) {
        // Type 24 is always treated as visible.
        if (actor.type == 24) {
            return true;
        }
        // The window reaches half a screen beyond each camera edge. Example with a 176-pixel-wide
        // screen: X from cameraX - 88 to cameraX + 264, tested against the box edges.
        if ((actor.posX >> 8) + actor.collisionBox[0] <= SpriteManager.cameraX + GameCanvas.screenWidth
                + (GameCanvas.screenWidth >> 1)
                && (actor.posX >> 8) + actor.collisionBox[2] >= SpriteManager.cameraX - (GameCanvas.screenWidth >> 1)
                && (actor.posY >> 8) + actor.collisionBox[1] <= SpriteManager.cameraY + GameCanvas.screenHeight
                        + (GameCanvas.screenHeight >> 1)
                && (actor.posY >> 8) + actor.collisionBox[3] >= SpriteManager.cameraY
                        - (GameCanvas.screenHeight >> 1)) {
            return true;
        }
        return false;
    }

    /**
     * All the key helpers return false while playerStats[3] is negative or cutsceneActive is set.
     */
    private static boolean isFirePressed(boolean pressed) {
        if (GameCanvas.playerStats[3] < 0 || GameCanvas.cutsceneActive) {
            return false;
        }
        int input = pressed ? GameCanvas.inputFlags : GameCanvas.rawHeldKeys;
        return (input & 0x4020) != 0;
    }

    private static boolean isMovePressed(boolean held) {
        if (GameCanvas.playerStats[3] < 0 || GameCanvas.cutsceneActive) {
            return false;
        }
        int input = held ? GameCanvas.rawHeldKeys : GameCanvas.inputFlags;
        // 0x3050 is the union of the left mask (0x1010) and the right mask (0x2040).
        return (input & 0x3050) != 0;
    }

    /**
     * The same mask as the left test in turnAndSetState().
     */
    private static boolean isLeftPressed(boolean pressed) {
        if (GameCanvas.playerStats[3] < 0 || GameCanvas.cutsceneActive) {
            return false;
        }
        int input = pressed ? GameCanvas.inputFlags : GameCanvas.rawHeldKeys;
        return (input & 0x1010) != 0;
    }

    private static boolean isRightPressed(boolean pressed) {
        if (GameCanvas.playerStats[3] < 0 || GameCanvas.cutsceneActive) {
            return false;
        }
        int input = pressed ? GameCanvas.inputFlags : GameCanvas.rawHeldKeys;
        return (input & 0x2040) != 0;
    }

    private static boolean isUpPressed(boolean pressed) {
        if (GameCanvas.playerStats[3] < 0 || GameCanvas.cutsceneActive) {
            return false;
        }
        int input = pressed ? GameCanvas.inputFlags : GameCanvas.rawHeldKeys;
        return (input & 0x404) != 0;
    }

    /**
     * The same mask as hasAttackFlag().
     */
    private static boolean isAttackPressed(boolean pressed) {
        if (GameCanvas.playerStats[3] < 0 || GameCanvas.cutsceneActive) {
            return false;
        }
        int input = pressed ? GameCanvas.inputFlags : GameCanvas.rawHeldKeys;
        return (input & 0x200) != 0;
    }

    /**
     * 按当前速度分步移动，并处理与地块的碰撞。
     *
     * @param force 速度为0时也执行碰撞检测
     */
    private boolean move(boolean force) {
        // With zero velocity and no force nothing moves, and the collide fields keep last frame's
        // values.
        if (!force && velocityX == 0 && velocityY == 0) {
            return false;
        }
        // 按格子大小拆分步数，避免穿墙
        int steps = Math.max(Math.abs(velocityX / GameCanvas.cellSize) >> 8,
                Math.abs(velocityY / GameCanvas.cellHeight) >> 8) + 1;
        // Example with a cellSize of 16: a velocityX of 8192 gives 8192 / 16 = 512, shifted to 2,
        // plus 1 makes 3 steps. The division drops the remainder, so 8192 / 3 moves 8190 in total.
        int stepX = velocityX / steps;
        int stepY = velocityY / steps;
        // -1 marks "not yet probed"; the near probes after the loop fill any field still at -1.
        collideLeft = -1;
        collideRight = -1;
        collideUp = -1;
        collideDown = -1;
        // Enemies that are not engaged stop a step that would push into a wall they already touch,
        // and do not step further outside their patrol range.
        if (type != 0 && !engaged) {
            if (flags[0]) {
                if (probeHorizontal(-1, false) && stepX < 0) {
                    stepX = 0;
                }
                if (probeHorizontal(1, false) && stepX > 0) {
                    stepX = 0;
                }
                // The clamp only stops outward motion once past a bound; it does not pull the
                // actor back.
                if (rangeMinX > 0 && rangeMaxX > 0) {
                    if (posX > rangeMaxX && stepX > 0) {
                        stepX = 0;
                    }
                    if (posX < rangeMinX && stepX < 0) {
                        stepX = 0;
                    }
                }
            } else {
                if (probeHorizontal(1, false) && stepX > 0) {
                    stepX = 0;
                }
                if (probeHorizontal(-1, false) && stepX < 0) {
                    stepX = 0;
                }
                if (rangeMinX > 0 && rangeMaxX > 0) {
                    if (posX < rangeMinX && stepX < 0) {
                        stepX = 0;
                    }
                    if (posX > rangeMaxX && stepX > 0) {
                        stepX = 0;
                    }
                }
            }
        }
        // Each sub-step moves and probes X, then Y. A blocked axis gets a zero step for the
        // remaining sub-steps.
        for (int step = 0; step < steps; step++) {
            posX += stepX;
            if (velocityX != 0) {
                boolean blocked;
                if (velocityX > 0) {
                    blocked = probeHorizontal(1, false);
                } else {
                    blocked = probeHorizontal(-1, false);
                }
                if (blocked) {
                    stepX = 0;
                }
            }
            posY += stepY;
            if (velocityY != 0) {
                boolean blocked;
                if (velocityY > 0) {
                    blocked = probeVertical(1, false);
                } else {
                    blocked = probeVertical(-1, false);
                }
                if (blocked) {
                    stepY = 0;
                }
            }
        }
        // A zero stepY after the loop means the vertical move was blocked or was smaller than
        // steps. Either way vertical speed is cleared, and a downward velocity also clears accelY.
        if (stepY == 0) {
            if (velocityY > 0) {
                accelY = 0;
            }
            velocityY = 0;
        }
        // Unset sides get a one-pixel look-ahead probe, so standing still on ground still reports
        // collideDown.
        if (collideLeft == -1) {
            probeHorizontal(-1, true);
        }
        if (collideRight == -1) {
            probeHorizontal(1, true);
        }
        if (collideUp == -1) {
            probeVertical(-1, true);
        }
        if (collideDown == -1) {
            probeVertical(1, true);
        }
        return true;
    }

    /**
     * Steps the animation: frameTimer counts up to the current cell's duration, then the next cell
     * is taken. skipDelay advances at once. Returns the new frameId, or -1 while hidden or paused.
     */
    private int advanceFrame(boolean skipDelay) {
        if (frameId == -1) {
            return -1;
        }
        if (frameTimer < 0) {
            return -1;
        }
        // Example: with a cell duration of 3 the cell changes on the third call.
        if (!skipDelay) {
            frameTimer++;
            if (frameTimer < sprite.getCellDuration(state, frameIndex)) {
                return frameId;
            }
        }
        frameIndex++;
        // Running past the last cell sets animFinished whether the index wraps or holds.
        if (frameIndex >= sprite.cellCounts[state]) {
            if (holdLastFrame) {
                frameIndex--;
            } else {
                frameIndex = 0;
            }
            animFinished = true;
        }
        // The mask keeps frameId within 0..255.
        frameId = sprite.getCellFrame(state, frameIndex) & 0xff;
        frameTimer = 0;
        return frameId;
    }

    /**
     * 切换状态并重置动画；mode 的最低位为1时同时载入该状态的速度和加速度。
     */
    final void setState(int newState, int mode) {
        // Any state change clears animFinished, which the behaviour methods rely on.
        animFinished = false;
        state = newState;
        // -1 empties the actor: no frame, and updateCollisionBox() then leaves an all-zero box.
        if (state == -1) {
            frameId = -1;
            frameIndex = -1;
            updateCollisionBox();
            return;
        }
        frameIndex = 0;
        frameTimer = 0;
        // The raw cell value is stored here; updateCollisionBox() below masks it.
        frameId = sprite.getCellFrame(state, frameIndex);
        holdLastFrame = false;
        updateCollisionBox();
        // motionTable holds four values per state: velocity X, velocity Y, acceleration X and
        // acceleration Y. Example: state 3 reads entries 12 to 15. Every call shown passes mode 1.
        if ((mode & 1) > 0) {
            velocityX = sprite.motionTable[state * 4 + 0];
            if (flags[0]) {
                velocityX = -velocityX;
            }
            velocityY = sprite.motionTable[state * 4 + 1];
            if (flags[1]) {
                velocityY = -velocityY;
            }
            accelX = sprite.motionTable[state * 4 + 2];
            if (flags[0]) {
                accelX = -accelX;
            }
            accelY = sprite.motionTable[state * 4 + 3];
            if (flags[1]) {
                accelY = -accelY;
            }
        }
    }

    /**
     * 设置朝向（true为朝左），同时翻转水平速度和加速度。
     */
    public final void setFacing(boolean facingLeft) {
        // Calling with the current facing changes nothing.
        if (flags[0] == facingLeft) {
            return;
        }
        flags[0] = facingLeft;
        velocityX = -velocityX;
        accelX = -accelX;
        cameraOffsetX = -cameraOffsetX;
        // Only states whose number is a multiple of 10 rebuild the box now; others keep the old
        // box until the next setState().
        if (state % 10 == 0) {
            updateCollisionBox();
        }
    }

    /**
     * 玩家受到伤害：扣除 playerStats[3]，并切换到受击或死亡状态。
     */
    private void takeDamage(int amount, boolean fromRight, boolean sameFacing) {
        // A hit of zero or less still does a small random amount, 0..2.
        if (amount <= 0) {
            amount = Math.abs(GameCanvas.random.nextInt()) % 3;
        }
        // The cooldown test comes after the amount is fixed, so a blocked hit changes nothing.
        if (cooldown != 0) {
            return;
        }
        // On goals 6, 9 and 35 health is not reduced, but the effect, the number and the state
        // change still happen.
        if (GameCanvas.dialogueIndex != 6 && GameCanvas.dialogueIndex != 9 && GameCanvas.dialogueIndex != 35) {
            GameCanvas.playerStats[3] -= amount;
        }
        // The hit effect uses this actor's own flags[0] to pick its side.
        cMIDlet.instance.spawnHitEffect((posX >> 8) + (flags[0] ? 8 : -8), (posY >> 8) - 36);
        showDamage(amount, 1);
        // The state choice does not depend on fromRight: level 0 and goals 35 and 51 give state
        // 39, and every other case gives state 7. fromRight and flags[0] only decide whether the
        // facing flips when sameFacing is false.
        if (GameCanvas.playerStats[3] > 0) {
            if (fromRight) {
                if (GameCanvas.levelIndex != 0 && GameCanvas.dialogueIndex != 35 && GameCanvas.dialogueIndex != 51) {
                    if (!flags[0]) {}
                    // With the main player in control this only sets its own state. When the skill
                    // actor is hit, control returns to sprites[0] in state 1 at the skill actor's
                    // position.
                    switchToActor(0, 7, 1, true);
                    if (!sameFacing) {
                        setFacing(!flags[0]);
                    }
                    // cooldown 6 blocks further damage while update() counts it down.
                    cooldown = 6;
                    return;
                }
                if (!flags[0]) {}
                switchToActor(0, 39, 1, true);
                if (!sameFacing) {
                    setFacing(!flags[0]);
                }
                cooldown = 6;
            } else {
                if (GameCanvas.levelIndex == 0 || GameCanvas.dialogueIndex == 35 || GameCanvas.dialogueIndex == 51) {
                    if (!flags[0]) {}
                    switchToActor(0, 39, 1, true);
                    if (!sameFacing) {
                        setFacing(!flags[0]);
                    }
                    cooldown = 6;
                    return;
                }
                if (flags[0]) {
                    switchToActor(0, 7, 1, true);
                } else {
                    switchToActor(0, 7, 1, true);
                    if (!sameFacing) {
                        setFacing(!flags[0]);
                    }
                }
                cooldown = 6;
            }
            return;
        }
        // At zero or below, the hurt actor goes to state 20, and so does sprites[0] when a skill
        // actor had control. State 20 leads to 21, which shows game over.
        switchToActor(0, 20, 20, true);
    }

    /**
     * 把 flags 打包成一个字节写入 data[offset + 2]。
     */
    public final void writeFlags(byte[] data, int offset) {
        // Skips the type and state bytes and writes the same flag byte that load() reads third.
        // Example: flags[0] and flags[3] set give 9.
        offset++;
        offset++;
        byte b = 0;
        if (flags[0]) {
            b = 1;
        }
        if (flags[1]) {
            b += 2;
        }
        if (flags[2]) {
            b += 4;
        }
        if (flags[3]) {
            b += 8;
        }
        data[offset] = b;
    }

    /**
     * 相对摄像机位置绘制角色，并推进动画帧。
     */
    public final void render(int cameraX, int cameraY) {
        // This uses type > 0 where update() uses type > 1, so type 1 is updated everywhere but
        // drawn only near the camera.
        if (type > 0 && type != 4 && type != 11 && type != 12 && type != 15 && type != 16 && !isOnScreen(this)) {
            return;
        }
        // Converts fixed point to pixels relative to the camera.
        int x = (posX >> 8) - cameraX;
        int y = (this.posY >> 8) - cameraY;
        sprite.drawFrame(x, y, flags[0], flags[1], frameId);
        sprite.drawNumber(numberOffsetY);
        // Offset decay: 20 → 10 → 5 → 2 → 1, then it holds at 1 while numberHoldFrames counts down
        // one per frame. At 0 the number is hidden. showDamage() therefore holds it for 8 frames at
        // the end.
        if (numberOffsetY >= 4) {
            numberOffsetY /= 2;
        } else if (numberOffsetY > 1 && numberOffsetY <= 4) {
            numberOffsetY--;
        } else if (numberOffsetY == 1) {
            numberHoldFrames--;
        }
        if (numberHoldFrames == 0) {
            numberOffsetY = 0;
        }
        // Halving moves a positive shake toward 0: 8, 4, 2, 1, 0.
        if (shakeOffset >= 0) {
            shakeOffset /= 2;
        }
        // Animation advances only while gameState is 7 and no cutscene is running. Otherwise
        // animFinished does not change, and behaviour code waiting on it waits too.
        if (GameCanvas.gameState == 7 && !GameCanvas.cutsceneActive) {
            advanceFrame(false);
        }
    }

    /**
     * true：停止推进动画帧；false：动画播放完后停在最后一帧。
     */
    private void stopAnimation(boolean stop) {
        // true pauses through a negative frameTimer until setState() resets the timer to 0; false
        // only takes effect at the end of the current cell list.
        if (stop) {
            frameTimer = -1;
            return;
        }
        holdLastFrame = true;
    }

    /**
     * 根据按住的方向键设置朝向，然后切换状态。
     */
    private void turnAndSetState(int newState, int offset) {
        int keys = GameCanvas.rawHeldKeys;
        // Left wins when both directions are held, and with neither held the facing is kept.
        // flags[0] is set directly, but setState() below reloads motion with the new sign.
        if ((keys & 0x1010) != 0) {
            flags[0] = true;
            cameraOffsetX = -offset;
        } else if ((keys & 0x2040) != 0) {
            cameraOffsetX = offset;
            flags[0] = false;
        }
        moveHoldFrames = 0;
        setState(newState, 1);
    }
}
