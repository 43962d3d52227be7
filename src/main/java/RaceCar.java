/*
 * Simulates one field sprite per frame and draws it. load fills its stats from a byte record, and
 * updateTarget computes its formation anchor. Each tick, update runs the movement mode in mode
 * (0..10). While mode is 4 or less it then also runs the AI state in subMode (0..8), and it
 * finishes with jump physics, position clamping and an animation step. Helpers such as setTarget,
 * startJump and startAction prepare mode, params and the animation, and the setMode* methods set
 * subMode and stateData, so what each params or stateData slot means depends on the current mode
 * or subMode. paintShadow must run before paint each frame, because it computes the screen
 * position that paint reads.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Animated field sprite with its own movement and AI state machine.
 */
public final class RaceCar implements SpriteConstants {
    /** Formation offsets (x%, y%), six slots per attack setting */
    static final int[] offsetTable = 
    {   0,  50, 15,  35, 15,  65, 50, 50,  90, 32,  90, 68,
        0,  50, 15,  35, 15,  65, 50, 35,  50, 65,  90, 50,
        0,  50, 15,  50, 50,  35, 50, 65,  90, 32,  90, 68,
        0,  50, 15,  50, 50,  30, 50, 50,  50, 70,  90, 50,
        0,  50, 18,  32, 12,  50, 18, 68,  50, 50,  90, 50,
        0,  50, 15,  50, 50,  50, 85, 30,  90, 50,  85, 70,
        0,  50, 25,  32, 15,  50, 25, 68,  50, 40,  50, 60,
        0,  50, 50,  40, 50,  60, 70, 30,  80, 50,  70, 70,
    };
    /** Pairs of (fatigue percent, speed percent) */
    private static int[] speedSteps = 
    {   60, 100, 40, 95, 20, 90, 0, 80 };
    /** Pairs of (fatigue percent, knock-down repeat count) */
    private static int[] gearThresholds = {   60, 0, 50, 10, 40, 20, 30, 40, 20, 60, 0, 80 };
    int kind;
    int level;
    int rank;
    /**
     * Speed used by computeSpeed before fatigue scaling. load maps a stat byte of 100 to 6144,
     * that is 6 px per tick.
     */
    private int baseSpeed;
    /**
     * Upper bound that adjustSpeed keeps fatigue under. It is also the divisor that computeSpeed
     * and knockDown use to turn fatigue into a percentage.
     */
    int maxSpeed;
    /**
     * Percent stat that raises shot power in shoot: at 100 it adds 8 px to a shot aimed at a point
     * and 4 px to a shot at a fixed angle.
     */
    private int aggression;
    /**
     * Percent stat. startTackle's slide speed is skill percent of 6 px per tick, and
     * setModeRecover stores 100 - skill as the range of the chase tackle roll.
     */
    private int skill;
    /**
     * Enters many rolls and timings. Heavier sprites get shorter AI wind-ups in planShot and
     * planPass. It also feeds the flag roll in shoot, the lead roll in passTo, the launch roll
     * when tackled and randomTurnFactor.
     */
    int weight;
    /**
     * Tens digit of the last stat byte. planIntercept uses it as the crouch delay before a dive.
     */
    private int behaviorHigh;
    /**
     * Units digit of the last stat byte. tryCatch deflects a fast camera only when a roll from
     * 0..10 exceeds it.
     */
    private int behaviorLow;
    /**
     * Slot index within the team: it selects the offset pair in offsetTable, and planPass uses
     * slot numbers as receiver indexes. Slot 0 is handled apart in many places; for example
     * setModeCheck sends it to subMode 7, and paint draws it with the next palette.
     */
    int controlType;
    int lane;
    /**
     * Movement or action mode, 0..10, handled by the first switch in update. Only modes 0..4 let
     * the subMode AI run.
     */
    int mode;
    /**
     * AI state, 0..8, set by the setMode* methods and handled by the second switch in update.
     */
    int subMode;
    /**
     * Kept in 0..maxSpeed by adjustSpeed. Modes 1 and 2 and moving ticks in mode 0 subtract one,
     * some subMode 1 ticks add one, and a higher value keeps computeSpeed nearer to baseSpeed.
     */
    private int fatigue;
    int group;
    /**
     * 0 or 1; 1 points toward larger X, and placeCamera puts the camera on that side. startShot,
     * quickShot and holdBall set the team's forward facing: 1 for home, 0 for away.
     */
    int facing;
    /**
     * Fixed-point position with 1024 units per pixel, so shifting right by 10 gives pixels; every
     * distance constant below follows this scale.
     */
    int posX;
    int posY;
    /** Current height above the ground */
    private int jumpHeight;
    /** Initial vertical velocity of the current jump */
    private int jumpVelocity;
    /** Gravity of the current jump */
    private int gravity;
    /** Ticks since the current jump started */
    private int airTime;
    /**
     * Formation anchor computed by updateTarget. subMode 1 walks back to it.
     */
    int targetX;
    int targetY;
    int priority;
    /**
     * Scratch slots for the current mode. The helper that starts each mode writes the slots that
     * mode reads, and the layout differs from mode to mode.
     */
    int[] params;
    /**
     * Scratch slots for the current subMode, written by the setMode* methods, planIntercept and
     * jumpAtBall. Slot 1 is mostly a countdown or a stage number.
     */
    int[] stateData;
    Team track;
    AnimationPlayer animator;
    Camera camera;
    /**
     * Screen position computed by paintShadow. screenX is Integer.MAX_VALUE when the sprite was
     * off screen, and paint then draws nothing.
     */
    private int screenX;
    private int screenY;

    public RaceCar(Team track) {
        this.track = track;
        animator = new AnimationPlayer(Game.tileSet);
        // The code reads params[0..5] and stateData[1..6], so these sizes are the minimum it
        // needs.
        params = new int[6];
        stateData = new int[7];
        // A jumpVelocity of 0 marks the sprite as on the ground; the jump physics at the end of
        // update only run while it is positive.
        jumpVelocity = 0;
        priority = 257;
    }

    /**
     * Reads the stat bytes: type, level, rank, base speed, max fatigue,
     * aggression, skill, weight and a packed pair of behavior digits.
     */
    final void load(byte[] data, int offset) {
        // Each byte is masked with 255 so it reads as 0..255. The nine bytes from offset are
        // consumed in this fixed order.
        kind = data[offset++] & 255;
        level = data[offset++] & 255;
        rank = data[offset++] & 255;
        // Example: a byte of 50 gives 50 * 6144 / 100 = 3072, that is 3 px per tick.
        baseSpeed = ((data[offset++] & 255) * 6144) / 100;
        maxSpeed = ((data[offset++] & 255) * Game.powerScale) / 100;
        aggression = data[offset++] & 255;
        skill = data[offset++] & 255;
        weight = data[offset++] & 255;
        // The last byte packs two digits: 37 gives behaviorHigh 3 and behaviorLow 7.
        int value = data[offset] & 255;
        behaviorHigh = value / 10;
        behaviorLow = value % 10;
    }

    /**
     * Recomputes the formation anchor from the offset table; optionally
     * places the sprite there directly.
     */
    final void updateTarget(int scale, boolean snap) {
        // Each attack setting owns twelve ints, an (x%, y%) pair for each of six slots. Example:
        // attack 1 and controlType 3 give (6 + 3) * 2 = 18, which selects x 50% and y 35%.
        int idx = (track.attack * 6 + controlType) << 1;
        if (track.isHome) {
            // Home sprites measure from leftEdge and away sprites from rightEdge, so one table
            // mirrors for both sides. scale stretches only the X share: offset 50 at scale 80 puts
            // the anchor 40% of laneWidth in.
            targetX = (Game.leftEdge + (((Game.laneWidth * offsetTable[idx]) / 100) * scale) / 100);
            // In phase 9 the anchor is held at or past the team's column limit: maxColumn for
            // home, minColumn for away.
            if (((Game.phase == 9) && (targetX < track.maxColumn))) {
                targetX = track.maxColumn;
            }
        } else {
            targetX = (Game.rightEdge - (((Game.laneWidth * offsetTable[idx]) / 100) * scale) / 100);
            if (((Game.phase == 9) && (targetX > track.minColumn))) {
                targetX = track.minColumn;
            }
        }
        // Group 2 moves two thirds of the way toward the camera in phase 7. With the anchor at 100
        // px and the camera at 40 px, the result is 100 + (-60 * 2 / 3) = 60 px.
        if (((group == 2) && (Game.phase == 7))) {
            targetX += ((camera.posX - targetX) << 1) / 3;
        }
        targetY = (Game.topEdge + (((Game.trackDepth * offsetTable[idx + 1]) / 100)));
        // An anchor within 100 px of the camera on both axes gets a random offset of up to 10 px
        // in X and 5 px in Y.
        if ((((Math.abs(camera.posX - targetX) < 102400) && (Math.abs(camera.posY - targetY) < 102400)))) {
            targetX = targetX + ((Game.randomInt(-10240, 10240)));
            targetY = targetY + ((Game.randomInt(-5120, 5120)));
        }
        // With snap the sprite is placed on the anchor at once; otherwise subMode 1 walks it
        // there.
        if (snap) {
            posX = targetX;
            posY = targetY;
        }
    }

    /**
     * Per-frame tick: runs the current movement mode, then the behavior
     * sub-mode, then jump physics and animation.
     */
    final void update() {
        switch (mode) {
            case 0: {
                int dx = 0;
                int dy = 0;
                // The masks group bits of track.targetX. When both horizontal masks match, the
                // second test wins because it overwrites dx and facing; the same holds for dy.
                if (((track.targetX & 4242) != 0)) {
                    dx = -params[1];
                    facing = 0;
                }
                if (((track.targetX & 8776) != 0)) {
                    dx = params[1];
                    facing = 1;
                }
                if (((track.targetX & 1038) != 0)) {
                    dy = -params[1];
                }
                if (((track.targetX & 2944) != 0)) {
                    dy = params[1];
                }
                posX = posX + (dx);
                posY = posY + (dy);
                // Standing plays sequence 1. Moving plays the sequence that resetSpeed stored in
                // params[2] and costs one point of fatigue.
                if (((dx == 0) && (dy == 0))) {
                    if (animator.sequence != 1) {
                        animator.start(1, true);
                    }
                } else {
                    if (animator.sequence != params[2]) {
                        animator.start(params[2], true);
                    }
                    adjustSpeed(-1, false);
                }
                // While this sprite is camera.target, it keeps the camera just ahead and reads the
                // shot and pass masks from track.targetY. Otherwise it takes the target when
                // ballInReach and nobody holds it, or turns the shot mask into a tackle.
                if (camera.target == this) {
                    placeCamera(dx, dy);
                    if (((track.targetY & 16416) != 0)) {
                        startShot();
                    }
                    if (((track.targetY & 1) != 0)) {
                        startPass();
                    }
                } else {
                    if ((((ballInReach()) && (camera.target == null)))) {
                        camera.setTarget(this);
                    } else if (((track.targetY & 16416) != 0)) {
                        startTackle(facing);
                    }
                }
                break;
            }
            // Mode 1 walks with the velocity in params[1..2] toward the point in params[3..4],
            // both set by setTarget.
            case 1:
                posX = posX + (params[1]);
                posY = posY + (params[2]);
                // Each axis stops and snaps once it reaches or passes its goal. At 10 px heading
                // for 12 px at 3 px per tick, the next tick gives 13 px, so posX becomes 12 px and
                // params[1] becomes 0.
                if (((((((params[1] > 0) && (posX >= params[3]))) || (((params[1] < 0) && (posX <= params[3]))))))) {
                    params[1] = 0;
                    posX = params[3];
                }
                if (((((((params[2] > 0) && (posY >= params[4]))) || (((params[2] < 0) && (posY <= params[4]))))))) {
                    params[2] = 0;
                    posY = params[4];
                }
                // With both velocities at zero the walk is over and the sprite idles.
                if (((params[1] == 0) && (params[2] == 0))) {
                    idle();
                }
                adjustSpeed(-1, false);
                break;
            case 2: {
                int gap;
                // X is kept within 12 px of camera.posX on either side, and Y between 6 px above
                // camera.posY and camera.posY. Each axis moves by the smaller of its gap and the
                // step, so it never overshoots.
                if ((gap = (camera.posX - 12288) - (posX)) > 0) {
                    posX = posX + (Math.min(gap, params[1]));
                }
                if ((gap = (posX - camera.posX) - (12288)) > 0) {
                    posX = posX - (Math.min(gap, params[1]));
                }
                if ((gap = (camera.posY - 6144) - (posY)) > 0) {
                    posY = posY + (Math.min(gap, params[1]));
                }
                if ((gap = (posY - camera.posY)) > 0) {
                    posY = posY - (Math.min(gap, params[1]));
                }
                facing = ((camera.posX > posX) ? 1 : 0);
                adjustSpeed(-1, false);
                break;
            }
            // Mode 3 waits params[1] ticks, then drops into mode 4 on the same tick through the
            // fall-through.
            case 3:
                if ((--params[1] <= 0)) {
                    mode = 4;
                }
                // falls through
            case 4:
                // Within 100 px of the camera on both axes, or for slot 0, the idle pose is
                // sequence 1; otherwise it is sequence 0.
                if ((((Math.abs(posX - camera.posX) < 102400) && (Math.abs(posY - camera.posY) < 102400)) || controlType == 0)) {
                    if (animator.sequence != 1) {
                        animator.start(1, true);
                    }
                } else {
                    if (animator.sequence != 0) {
                        animator.start(0, true);
                    }
                }
                facing = ((camera.posX > posX) ? 1 : 0);
                break;
            // Mode 5 is a jump started by startJump; params[1..2] are the drift per tick.
            case 5:
                posX = posX + (params[1]);
                posY = posY + (params[2]);
                // The jump physics zero jumpVelocity on landing, so this branch runs on the
                // ground. Drift decays until the animation ends. Then sequences 26 and 29 go on to
                // action 23, and any other sequence idles.
                if (jumpVelocity == 0) {
                    if (animator.finished) {
                        if (animator.sequence != 26 && animator.sequence != 29) {
                            animator.start(0, true);
                            idle();
                        } else {
                            startAction(23, false, Integer.MAX_VALUE);
                        }
                    } else {
                        params[1] = Game.decay(params[1], 1024);
                        params[2] = Game.decay(params[2], 1024);
                    }
                } else if (subMode == 2) {
                    if ((((ballInReach()) && (camera.target == null)))) {
                        // Switching sequence 4 to 5 here makes the test below choose quickShot on
                        // the same tick.
                        if (animator.sequence == 4) {
                            animator.start(5, false);
                        }
                        if ((((animator.sequence != 5) && (animator.sequence != 26) && (animator.sequence != 29)))) {
                            camera.setTarget(this);
                        } else {
                            quickShot();
                        }
                    } else {
                        // gravity * airTime exceeding jumpVelocity means g*t > v, so the
                        // vertical speed has turned negative and the sprite is past the top of its
                        // arc.
                        if ((((animator.sequence == 4) && (jumpVelocity < gravity * airTime)))) {
                            animator.start(5, false);
                        }
                    }
                }
                // In subMode 7 or 8 a catch is tested on every jump tick. Mode is 4 here only if
                // the landing branch above called idle this tick; the following action then
                // depends on whether this sprite holds the camera.
                if (((subMode == 7) || (subMode == 8))) {
                    tryCatch();
                    if (mode == 4) {
                        startAction(((camera.target == this) ? 47 : 23), false, Integer.MAX_VALUE);
                    }
                }
                // For slot 0 waiting in phase 3, a landing also ends in action 23.
                if (((((controlType == 0) && (Game.phase == 3))) && (subMode == 4)) && (mode == 4)) {
                    startAction(23, false, Integer.MAX_VALUE);
                }
                break;
            // Mode 6 is a tackle: sequence 10 is the slide started by startTackle, and sequence 11
            // is the standing version, which does not move.
            case 6:
                if (animator.sequence == 10) {
                    // The slide loses params[3] per tick and stops at zero. Skill 50 starts at
                    // 3072 and loses 256 per tick, so it lasts twelve ticks.
                    if (params[1] > 0) {
                        params[1] = params[1] - (params[3]);
                        if (params[1] < 0) {
                            params[1] = 0;
                        }
                    }
                    posX = posX + (((facing == 0) ? -params[1] : params[1]));
                    posY = posY + (params[2]);
                }
                // params[4] limits a tackle to one hit; startTackle clears it.
                if (params[4] == 0) {
                    if (tackleConnects()) {
                        params[4] = 1;
                        // On a hit the holder loses the camera, and this sprite becomes
                        // camera.lastTarget.
                        RaceCar holder = camera.target;
                        camera.setTarget(null);
                        camera.lastTarget = this;
                        if (holder != null) {
                            // Lighter holders are launched more often: weight 80 gives
                            // randomInt(0, 4). A 0 there, outside the standing tackle (sequence
                            // 11), makes the holder jump in its own facing and sends the camera
                            // along this sprite's facing. Any other result knocks the holder down.
                            if (Game.randomInt(0, (120 - holder.weight) / 10) <= 0 && animator.sequence != 11) {
                                holder.setModeCheck();
                                holder.startJump(((holder.facing == 0) ? -4096 : 4096), 0, 4096, 27, true);
                                camera.moveToPoint((facing == 0) ? 180 : 0, (Game.randomInt(2048, 4096)), 3, 80);
                            } else {
                                holder.setModeCheck();
                                holder.knockDown(4096, holder.facing);
                            }
                        } else {
                            // A slide that connects while nobody holds the camera sends it along
                            // this sprite's facing with random power.
                            if (animator.sequence == 10) {
                                camera.moveToPoint((facing == 0) ? 180 : 0, (Game.randomInt(4096, 8192)), 3, 80);
                            }
                        }
                    }
                }
                if (animator.finished) {
                    idle();
                }
                break;
            // Mode 7 is the shot wind-up (sequence 6). subMode 0 reads input bits; other subModes
            // count down using the values planShot stored.
            case 7:
                if (animator.sequence == 6) {
                    if (subMode == 0) {
                        if (track.targetY != 0) {
                            // Each press of the shot mask flips the flag in params[3] between 2,
                            // startShot's value, and 1.
                            if (((track.targetY & 16416) != 0)) {
                                params[3] = (params[3] == 1) ? 2 : 1;
                            }
                            // params[1] counts charge presses; shoot adds one pixel of power for
                            // every two.
                            if (((track.targetY & 32768) != 0)) {
                                params[1] = params[1] + (1);
                            }
                            // The masks differ by facing so that one direction input gives the
                            // same shot type for both sides; later masks overwrite earlier ones.
                            if (facing == 0) {
                                if (((track.targetY & 1030) != 0)) {
                                    params[2] = 2;
                                }
                                if (((track.targetY & 4112) != 0)) {
                                    params[2] = 1;
                                }
                                if (((track.targetY & 2432) != 0)) {
                                    params[2] = 3;
                                }
                            } else {
                                if (((track.targetY & 1036) != 0)) {
                                    params[2] = 2;
                                }
                                if (((track.targetY & 8256) != 0)) {
                                    params[2] = 1;
                                }
                                if (((track.targetY & 2816) != 0)) {
                                    params[2] = 3;
                                }
                            }
                        }
                        // With track.defaultRange 0, the shot aims itself on the third wind-up
                        // tick through autoAimShot, which always leaves a nonzero type.
                        if (track.defaultRange == 0 && ++params[0] >= 3) {
                            autoAimShot();
                        }
                        // A nonzero params[2] means a type has been chosen; until then the wind-up
                        // keeps waiting for input.
                        if (params[2] != 0) {
                            shoot(params[2], params[3]);
                            animator.start(7, false);
                        }
                    } else {
                        if (shotCountdown()) {
                            animator.start(7, false);
                        }
                    }
                }
                if (animator.finished) {
                    idle();
                }
                break;
            // Mode 8 is the pass wind-up (sequence 8), with the same split: input in subMode 0,
            // planPass's countdown elsewhere.
            case 8:
                if (animator.sequence == 8) {
                    if (subMode == 0) {
                        if (track.targetY != 0) {
                            // params[4] starts at 3 from startPass; the first press sets 1, and
                            // later presses alternate 1 and 2.
                            if (((track.targetY & 1) != 0)) {
                                params[4] = (params[4] == 1) ? 2 : 1;
                            }
                            // Each press raises the pass kind in params[1]: 1 gives a leading pass
                            // in passTo, and 2 gives the nearest-teammate pass.
                            if (((track.targetY & 32768) != 0)) {
                                params[1] = params[1] + (1);
                            }
                            if (((track.targetY & 8256) != 0)) {
                                // These angle ranges are read by passWithin. Angle 0 points toward
                                // facing 1 and 180 toward facing 0 (see shoot). params[5] is
                                // set when the chosen range points against the current facing.
                                params[2] = 330;
                                params[3] = 30;
                                if (facing == 0) {
                                    params[5] = 1;
                                }
                            }
                            if (((track.targetY & 512) != 0)) {
                                params[2] = 15;
                                params[3] = 75;
                                if (facing == 0) {
                                    params[5] = 1;
                                }
                            }
                            if (((track.targetY & 2304) != 0)) {
                                params[2] = 60;
                                params[3] = 120;
                            }
                            if (((track.targetY & 128) != 0)) {
                                params[2] = 105;
                                params[3] = 165;
                                if (facing == 1) {
                                    params[5] = 1;
                                }
                            }
                            if (((track.targetY & 4112) != 0)) {
                                params[2] = 150;
                                params[3] = 210;
                                if (facing == 1) {
                                    params[5] = 1;
                                }
                            }
                            if (((track.targetY & 2) != 0)) {
                                params[2] = 195;
                                params[3] = 255;
                                if (facing == 1) {
                                    params[5] = 1;
                                }
                            }
                            if (((track.targetY & 1028) != 0)) {
                                params[2] = 240;
                                params[3] = 300;
                            }
                            if (((track.targetY & 8) != 0)) {
                                params[2] = 285;
                                params[3] = 345;
                                if (facing == 0) {
                                    params[5] = 1;
                                }
                            }
                        }
                        // Without a default range, auto-aim runs on the first wind-up tick.
                        if (track.defaultRange == 0 && ++params[0] >= 1) {
                            autoAimPass();
                        }
                        // params[2] starts at -1 from startPass, so a pass is started only once a
                        // direction key has chosen a range, or when passKind 2 picks the nearest
                        // car.
                        if (((params[2] >= 0) || (params[1] == 2))) {
                            passWithin(params[1], params[2], params[3], params[4]);
                            // passTo may set params[5] during the call above, so the backward
                            // sequence 43 is chosen after the pass is made.
                            animator.start(((params[5] != 0) ? 43 : 9), false);
                        }
                    } else {
                        if (passCountdown()) {
                            animator.start(((params[5] != 0) ? 43 : 9), false);
                        }
                    }
                }
                if (animator.finished) {
                    idle();
                }
                break;
            // Mode 9 is a timed action started by startAction.
            case 9:
                // The post-decrement compares the old value, so a duration of 1 lasts two ticks
                // unless the animation finishes first.
                if ((((animator.finished) || (params[1]--) <= 0))) {
                    idle();
                }
                {
                    // During an action, subMode 7 always tests a catch, and subMode 8 only when
                    // stateData[1] is 1. Both breaks leave the switch, so mode 10 is not reached.
                    if (((subMode != 7) && ((subMode != 8) || (stateData[1] != 1)))) {
                        break;
                    }
                    tryCatch();
                    break;
                }
            // Mode 10 is a knock-down from knockDown: a decaying slide like the tackle's, then
            // sequence 22 until params[4] runs out, then sequence 23 and idle.
            case 10:
                if ((params[1]) > 0) {
                    params[1] -= params[3];
                    if ((params[1]) < 0) {
                        params[1] = 0;
                    }
                    posX = posX + (((facing == 0) ? -params[1] : params[1]));
                    posY = posY + (params[2]);
                }
                // params[4] drops on each tick that sequence 22 reports finished, so a count of 0
                // moves to sequence 23 at once.
                if ((((animator.sequence == 22) && (animator.finished)) && (--params[4]) <= 0)) {
                    animator.start(23, false);
                }
                if (((animator.sequence == 23) && (animator.finished))) {
                    idle();
                }
                break;
            default:
                break;
        }
        // The AI runs only while no jump, tackle, shot, pass, timed action or knock-down is in
        // progress.
        if ((mode) <= 4) {
            state:
            switch (subMode) {
                // subMode 0 is direct input control through mode 0.
                case 0:
                    // A sprite that ended back in modes 1..4, for example idle after a shot, is
                    // returned to mode 0.
                    if (mode != 0) {
                        resetSpeed();
                    }
                    // Control returns to the AI when this team's zone holds the camera while
                    // another sprite is its target, or when the sprite is more than 80 px from the
                    // camera on an axis and is not track.target.
                    if (camera.zone != null && camera.zone == track && camera.target != this
                            || (Math.abs(posX - camera.posX) > 81920 || Math.abs(posY - camera.posY) > 81920) && track.target != this) {
                        setModeCheck();
                    }
                    break;
                // subMode 1 walks back to the formation anchor.
                case 1:
                    // Below thresholdA a rest may start instead. Action 25 runs for 50 ticks when
                    // fatigue is also below thresholdB and randomInt(0, 3) gives 0; otherwise
                    // action 24 runs for 30 ticks when randomInt(0, 6) gives 0.
                    if ((fatigue < Game.thresholdA)) {
                        if (((fatigue < Game.thresholdB) && (Game.randomInt(0, 3) == 0))) {
                            startAction(25, true, 50);
                            break;
                        }
                        if ((Game.randomInt(0, 6) == 0)) {
                            startAction(24, true, 30);
                            break;
                        }
                    }
                    // At the anchor only modes below 4 are ended, so a sprite that is already idle
                    // stays as it is.
                    if (((posX == targetX) && (posY == targetY))) {
                        if (mode < 4) {
                            idle();
                        }
                    } else {
                        // A walk starts only when one is not already under way. It is quick when
                        // fatigue is above half of maxSpeed and the anchor is more than
                        // laneWidth/8 away in X, or when randomInt(0, 5) gives 0.
                        if (mode != 1) {
                            if (((((fatigue > maxSpeed >> 1) && (Math.abs(posX - targetX) > Game.laneWidth >> 3))) || (Game.randomInt(0, 5) == 0))) {
                                setTarget(targetX, targetY, true);
                            } else {
                                setTarget(targetX, targetY, false);
                            }
                        }
                    }
                    // For a team without canCapture, when the zone is not its own team, a sprite
                    // near the camera (within 80 px on both axes) or named track.target switches
                    // to direct control, facing the camera.
                    if ((((!track.canCapture) && ((((camera.zone == null) || (camera.zone != track))) && (((((Math.abs(posX - camera.posX) < 81920) && (Math.abs(posY - camera.posY) < 81920))) || (track.target == this))))))) {
                        facing = ((camera.posX > posX) ? 1 : 0);
                        setModeIdle();
                    }
                    // For a team with canCapture, the same situation for track.target starts the
                    // chase in subMode 3.
                    if (track.canCapture && track.target == this && (camera.zone == null || camera.zone != track)) {
                        setModeRecover();
                    }
                    break;
                // subMode 2 waits to receive at the point chosen by setTargetMode. stateData[4]
                // holds the receive type (0 plain, 1..3 jumps, 4 quick shot, 5 pass on, 6 run, 7
                // tackle), and stateData[1] holds the countdown.
                case 2:
                    if (((ballInReach()) && (camera.target == null))) {
                        // Type 5 plays a leading pass back to camera.lastTarget when there is one.
                        // Type 4 shoots at once, slot 0 clears, and any other sprite takes hold.
                        if (stateData[4] == 5) {
                            if (camera.lastTarget != null) {
                                passTo(1, camera.lastTarget, 2);
                                animator.start(9, false);
                                camera.lastTarget = this;
                                mode = 8;
                                setModeCheck();
                            } else {
                                camera.setTarget(this);
                            }
                        } else if (stateData[4] == 4) {
                            quickShot();
                            animator.start(7, false);
                            mode = 7;
                            setModeCheck();
                        } else if (controlType == 0) {
                            clearBall();
                        } else {
                            camera.setTarget(this);
                        }
                        break;
                    }
                    // Mode 4 here means the run or the wait has ended. params[0] is 1 after a run
                    // set up by setTargetMode, so the sprite then waits in place, or tackles for
                    // type 7. Any other value, such as 5 after a jump, ends the reception.
                    if (mode == 4) {
                        if (params[0] != 1) {
                            setModeCheck();
                            break;
                        }
                        if (stateData[4] == 7) {
                            startTackle(facing);
                            setModeCheck();
                            break;
                        }
                        waitFor(Integer.MAX_VALUE);
                    }
                    // When the countdown reaches zero, a sprite still walking and more than 50 px
                    // from its point gives up. Otherwise types 0..3 jump with a sequence and push
                    // chosen by type; types 1..3 first face forward.
                    if ((--stateData[1]) == 0) {
                        if (((mode == 1) && (((Math.abs(posX - params[3]) > 51200) || (Math.abs(posY - params[4]) > 51200))))) {
                            setModeCheck();
                            break;
                        }
                        if (stateData[4] < 4) {
                            int pushX = 0;
                            int nAction;
                            if (stateData[4] == 0) {
                                nAction = 42;
                            } else if (stateData[4] == 1) {
                                nAction = 4;
                                facing = (track.isHome ? 1 : 0);
                            } else if (stateData[4] == 2) {
                                nAction = 26;
                                pushX = (track.isHome ? 5120 : -5120);
                                facing = (track.isHome ? 1 : 0);
                            } else {
                                nAction = 29;
                                facing = (track.isHome ? 1 : 0);
                            }
                            // params[0] is set to 5 so that the idle after landing ends the
                            // reception at the mode 4 check above.
                            startJump(pushX, 0, 4096, nAction, true);
                            params[0] = 5;
                        }
                    } else if (stateData[1] < 0) {
                        int dx = Math.abs(posX - camera.posX);
                        int dy = Math.abs(posY - camera.posY);
                        // The camera's speed falls by deceleration per step and counts as 0 once
                        // its steps are used up.
                        int delta = (((camera.step < camera.stepCount)) ? (camera.speed - (camera.deceleration * camera.step)) : 0);
                        if (((dx > stateData[2]) && (dy > stateData[3])) || delta <= 8192) {
                            if (controlType == 0) {
                                setModeFree();
                            } else {
                                if (track.canCapture) {
                                    setModeRecover();
                                } else {
                                    setModeCheck();
                                }
                            }
                        }
                        stateData[2] = dx;
                        stateData[3] = dy;
                    }
                    // For a plain reception, an input value held on two ticks in a row takes
                    // effect. The pass bit turns the reception into a pass-on and sends lastTarget
                    // running forward with type 6. The shot mask chooses a jump at the camera's
                    // mid point when that point lies inside either team's columns and lanes, and a
                    // quick shot otherwise.
                    if (track.targetY != 0 && stateData[4] == 0) {
                        if (track.targetY == stateData[5]) {
                            stateData[6] = stateData[6] + (1);
                            if ((stateData[6]) >= 2) {
                                if (((track.targetY & 1) != 0)) {
                                    stateData[4] = 5;
                                    if ((camera.lastTarget) != null) {
                                        camera.lastTarget.setTargetMode(-1, -1, 6);
                                    }
                                }
                                if (((track.targetY & 16416) != 0)) {
                                    if (camera.midStep > 0 && (camera.midX >= track.minColumn && camera.midX <= track.maxColumn && camera.midY >= Game.laneMin && camera.midY <= Game.laneMax
                                            || camera.midX >= track.opponent.minColumn && camera.midX <= track.opponent.maxColumn && camera.midY >= Game.laneMin && camera.midY <= Game.laneMax)) {
                                        setTargetMode(posX, posY, randomTurnFactor());
                                    } else {
                                        stateData[4] = 4;
                                    }
                                }
                            }
                        } else {
                            stateData[6] = 1;
                            stateData[5] = track.targetY;
                        }
                    }
                    // An AI receiver still running while the camera was last touched by the other
                    // team, or by nobody, stops within 30 px of its own piece 0 or within 15 px of
                    // an opposing receiver. The loop checks opposing pieces 1..5 and leaves the
                    // state switch when none is close.
                    if (((mode == 1) && (controlType != 0)) && (((camera.lastTarget) == null || (camera.lastTarget.track != track)))) {
                        if (((Math.abs(track.pieces[0].posX - posX) < 30720) && (Math.abs(track.pieces[0].posY - posY) < 30720))) {
                            idle();
                            break;
                        }
                        int index = 0;
                        RaceCar other;
                        do {
                            if (++index >= 6) {
                                break state;
                            }
                            other = track.opponent.pieces[index];
                        } while (other.subMode != 2 || Math.abs(other.posX - posX) >= 15360
                                || Math.abs(other.posY - posY) >= 15360);
                        idle();
                    }
                    break;
                // subMode 3 chases the camera and tries to tackle its holder.
                case 3:
                    if (mode != 2) {
                        followBall(-1);
                    }
                    if (((ballInReach()) && (camera.target == null))) {
                        camera.setTarget(this);
                        break;
                    }
                    // A tackle starts while the other team's zone holds the camera, in either of
                    // two cases. In the first, the sprite is within 30 px in X and between 9 px
                    // above and 3 px below the camera in Y, and randomInt(0, 100 - skill) gives 0.
                    // In the second, it is in reach, and either the camera is inside this team's
                    // columns and lanes, or the holder stands in sequence 1 or is busy in a mode
                    // above 4.
                    if (camera.zone != null && camera.zone != track
                            && (Math.abs(posX - camera.posX) < 30720 && posY >= camera.posY - 9216
                                    && posY <= camera.posY + 3072 && Game.randomInt(0, stateData[2]) == 0
                                || ballInReach() && (camera.posX >= track.minColumn && camera.posX <= track.maxColumn
                                    && camera.posY >= Game.laneMin && camera.posY <= Game.laneMax
                                    || camera.target.animator.sequence == 1 || camera.target.mode > 4))) {
                        startTackle(((posX > camera.posX) ? 0 : 1));
                    }
                    if (((camera.zone != null) && (camera.zone == track))) {
                        setModeCheck();
                    }
                    // stateData[1] is the bit mask from setModeRecover. On values of Game.keys
                    // with all those bits set, this sprite leaves the chase to another chasing
                    // teammate that is track.target.
                    if ((((Game.keys & stateData[1]) == stateData[1]) && (track.target != null)) && (((track.target != this) && (track.target.subMode == 3)))) {
                        setModeCheck();
                    }
                    break;
                // subMode 4 plays set-piece waits that depend on Game.phase.
                case 4:
                    if (Game.phase <= 1) {
                        // In phases 0 and 1, piece 5 of the team whose side equals the phase
                        // passes to piece 4 and switches play to phase 7.
                        if (((((mode == 4) && (Game.phase == track.side))) && (this == track.pieces[5]))) {
                            startAction(9, false, Integer.MAX_VALUE);
                            passTo(0, track.pieces[4], 3);
                            Game.phase = 7;
                        }
                    } else if ((Game.phase == 8 || Game.phase == 9 || Game.phase == 10) && Game.variant != 2) {
                        if ((mode == 4) || (mode == 0)) {
                            if (((posX == targetX) && (posY == targetY))) {
                                if (fatigue < Game.thresholdA && (Game.randomInt(0, 2) == 0)) {
                                    startAction(24, true, 30);
                                }
                            } else {
                                setTarget(targetX, targetY, false);
                            }
                        }
                    } else if ((Game.phase == 3) && (mode != 3)) {
                        if (stateData[1] >= 0) {
                            if ((stateData[1]) == track.side) {
                                startAction(Game.randomInt(17, 21), true, 50);
                            } else {
                                startAction(Game.randomInt(12, 16), true, 50);
                            }
                            stateData[1] = -1;
                        } else {
                            Game.nextRound();
                        }
                    } else if ((((Game.phase == 7) && (Game.variant != 2)))) {
                        setModeCheck();
                    } else if ((Game.phase == 4) && (mode != 3)) {
                        if ((Game.variant == 1 || Game.variant == 2) && track.row != track.opponent.row && (stateData[1] >= 0)) {
                            if ((track.row) > track.opponent.row) {
                                startAction(Game.randomInt(17, 21), true, 50);
                            } else {
                                startAction(Game.randomInt(12, 16), true, 50);
                            }
                            stateData[1] = -1;
                        } else {
                            stateData[1]--;
                            if ((stateData[1]) < 0) {
                                Game.endRound();
                            }
                        }
                    }
                    break;
                // subMode 5 leads a set piece step by step. stateData[1] is the receiver's index
                // in Game.cars, and stateData[2] is the step, starting at -1 from setModeLead.
                case 5:
                    // A following sprite that reaches a free camera stops, so the next step can
                    // begin.
                    if (((mode == 2) && (ballInReach())) && ((camera.target == null))) {
                        mode = 4;
                    }
                    // A step advances each time the sprite is idle and the camera has used up its
                    // steps, or on every idle tick in phase 8.
                    if (((mode == 4) && ((camera.step >= camera.stepCount || Game.phase == 8)))) {
                        stateData[2] = stateData[2] + (1);
                        // Phase 8 steps: 0 follows; 1 hides the camera and plays 31; 2 walks to
                        // the focus point; 3 and 4 face the receiver with optional or timed
                        // actions; 5 is an optional 20 px advance for priority-2 teams; 6 is
                        // another action 44; 7 is the pass that starts phase 7.
                        if (Game.phase == 8) {
                            switch (stateData[2]) {
                                case 0:
                                    followBall(track.priority);
                                    break state;
                                case 1:
                                    camera.step = camera.stepCount;
                                    camera.hidden = true;
                                    camera.lastTarget = this;
                                    startAction(31, false, Integer.MAX_VALUE);
                                    break state;
                                case 2:
                                    setTarget(Game.focusX, Game.focusY, false);
                                    break state;
                                case 3:
                                    if (Game.randomInt(0, 2) == 0) {
                                        startAction(41, true, 25);
                                    }
                                    facing = Game.cars[stateData[1]].posX > posX ? 1 : 0;
                                    break state;
                                case 4:
                                    startAction(44, true, pickDelay());
                                    facing = Game.cars[stateData[1]].posX > posX ? 1 : 0;
                                    break state;
                                case 5: {
                                    boolean moved = false;
                                    if (track.priority == 2) {
                                        if (Game.randomInt(0, 2) == 0) {
                                            int lNext = posX + (((track.isHome) ? 20480 : -20480));
                                            if (((lNext > Game.leftEdge) && (lNext <= Game.rightEdge))) {
                                                setTarget(lNext, posY, false);
                                                moved = true;
                                            }
                                        }
                                    }
                                    // Without the advance, step 6 runs on the same tick: the
                                    // increment is followed by the inner break into the action 44
                                    // code below.
                                    if (!moved) {
                                        stateData[2]++;
                                        break;
                                    }
                                    break state;
                                }
                                case 6:
                                    break;
                                case 7:
                                    startAction(45, false, Integer.MAX_VALUE);
                                    setModeCheck();
                                    camera.setTarget(null);
                                    camera.posX = posX;
                                    camera.posY = posY;
                                    camera.height = 32768;
                                    camera.hidden = false;
                                    passTo(0, Game.cars[stateData[1]], 3);
                                    Game.phase = 7;
                                    break state;
                                default:
                                    break state;
                            }
                            startAction(44, true, ((track.priority == 2) ? Game.randomInt(15, 30) : 5));
                            facing = Game.cars[stateData[1]].posX > posX ? 1 : 0;
                            break;
                        }
                        // Other phases: 0 sets the focus corner and reaches the lane line, 1
                        // follows, 2 and 4 hide the camera and act, 3 walks to the focus, 5 shows
                        // the camera there and walks off, 6..9 wait, face and reposition, and 10
                        // passes and starts phase 7.
                        switch (stateData[2]) {
                            case 0: {
                                // The focus point moves to the camera's side only when focusY and
                                // camera.posY lie on opposite sides of midY and Game.heightAt is
                                // not negative. Phase 9 uses points 48 px from midY and 48 px in
                                // from the edge; other phases use the top or bottom edge and 3 px
                                // in.
                                if ((Game.focusY < Game.midY && camera.posY > Game.midY || Game.focusY > Game.midY && camera.posY < Game.midY)
                                        && Game.heightAt(camera.posX, camera.posY, 6144) >= 0) {
                                    if (Game.phase == 9) {
                                        if (camera.posY <= Game.midY) {
                                            Game.focusY = Game.midY - 49152;
                                        } else {
                                            Game.focusY = Game.midY + 49152;
                                        }
                                        int lean = Game.sideOffset(Game.focusY);
                                        if (camera.posX <= Game.midX) {
                                            Game.focusX = ((Game.leftEdge - lean) + 49152);
                                        } else {
                                            Game.focusX = ((Game.rightEdge + lean) - 49152);
                                        }
                                    } else {
                                        if (camera.posY <= Game.midY) {
                                            Game.focusY = Game.topEdge;
                                        } else {
                                            Game.focusY = Game.bottomEdge;
                                        }
                                        int lean = Game.sideOffset(Game.focusY);
                                        if (camera.posX <= Game.midX) {
                                            Game.focusX = ((Game.leftEdge - lean) + 3072);
                                        } else {
                                            Game.focusX = ((Game.rightEdge + lean) - 3072);
                                        }
                                    }
                                }
                                if ((camera.posY < Game.laneTop && posY > Game.laneTop || camera.posY > Game.laneBottom && posY < Game.laneBottom)
                                        && (camera.posX >= posX && camera.posX >= Game.midX || camera.posX <= posX && camera.posX <= Game.midX)) {
                                    int lineY = ((camera.posY < Game.midY) ? Game.laneTop : Game.laneBottom);
                                    setTarget((posX + (((camera.posX > posX) ? 1 : -1) << 10)), lineY, (track.priority != 2));
                                    break state;
                                }
                                // Advances to step 1 and falls to followBall below.
                                stateData[2]++;
                                break;
                            }
                            case 1:
                                break;
                            case 2:
                                camera.step = camera.stepCount;
                                camera.hidden = true;
                                camera.lastTarget = this;
                                startAction(31, false, Integer.MAX_VALUE);
                                break state;
                            case 3:
                                setTarget(Game.focusX, Game.focusY, false);
                                break state;
                            case 4:
                                startAction(31, false, Integer.MAX_VALUE);
                                break state;
                            case 5: {
                                camera.hidden = false;
                                camera.posX = Game.focusX;
                                camera.posY = Game.focusY;
                                // Tile coordinates are kept equal to the pixel position, posX >>
                                // 10.
                                camera.tileX = camera.posX >> 10;
                                camera.tileY = camera.posY >> 10;
                                // After the camera appears at the focus point, the sprite walks 36
                                // px beyond it, away from midX.
                                setTarget(Game.focusX + (camera.posX < Game.midX ? -36864 : 36864), Game.focusY, false);
                                break state;
                            }
                            case 6:
                            case 8:
                                waitFor(pickDelay() / 2);
                                facing = camera.posX < Game.midX ? 1 : 0;
                                break state;
                            case 7:
                                if (Game.randomInt(0, 2) == 0) {
                                    startAction(46, true, 25);
                                }
                                facing = camera.posX < Game.midX ? 1 : 0;
                                break state;
                            case 9:
                                // The target is 12 px past focusX, to the right when camera.posX
                                // is right of midX and to the left otherwise.
                                setTarget((Game.focusX + (((camera.posX > Game.midX) ? 12288 : -12288))), Game.focusY, true);
                                break state;
                            case 10: {
                                startAction(7, false, Integer.MAX_VALUE);
                                camera.setTarget(null);
                                camera.posX = Game.focusX;
                                // The camera starts 4 px from focusY, on the midY side.
                                camera.posY = (Game.focusY) + (((Game.focusY >= Game.midY) ? -4096 : 4096));
                                camera.jumpVelocity = 0;
                                camera.height = 0;
                                int carIndex = stateData[1];
                                int passType;
                                // In phase 9 the pass type follows the receiver's group: 3 for
                                // group 1, 1 for group 2 and 0 otherwise. Other phases use 1.
                                if (Game.phase == 9) {
                                    int carGroup;
                                    if ((carGroup = Game.cars[carIndex].group) == 1) {
                                        passType = 3;
                                    } else if (carGroup != 2) {
                                        passType = 0;
                                    } else {
                                        passType = 1;
                                    }
                                } else {
                                    passType = 1;
                                }
                                Game.phase = 7;
                                passTo(0, Game.cars[carIndex], passType);
                                setModeCheck();
                                break state;
                            }
                            default:
                                break state;
                        }
                        followBall(track.priority);
                        break;
                    }
                    // Runs only on ticks when no step was taken. While hidden, the camera rides on
                    // the sprite, 1 unit toward midY, with its tile coordinates kept in step.
                    if (camera.hidden) {
                        camera.posX = posX;
                        camera.posY = posY + (posY < Game.midY ? 1 : -1);
                        camera.jumpVelocity = 0;
                        camera.height = 0;
                        camera.tileX = camera.posX >> 10;
                        camera.tileY = camera.posY >> 10;
                    }
                    break;
                // subMode 6 carries the camera toward the point setModeSeek planned in
                // stateData[1..2], with the intent in stateData[3].
                case 6: {
                    if (mode == 1) {
                        // The camera is kept just ahead, shifted further while walking.
                        placeCamera(params[1], params[2]);
                    } else {
                        placeCamera(0, 0);
                    }
                    // Decisions are made only when the low three bits of Game.keys are all set, or
                    // when idle.
                    if ((Game.keys & 7) != 7 && mode != 4) {
                        break;
                    }
                    if (hasClearShot()) {
                        planShot(0, -1);
                        break;
                    }
                    // At the planned point: intent 2 shoots (planShot type 1 in the own half, type
                    // 0 elsewhere). Group 1 passes to a slot from controlType + 1 to 5, unless
                    // randomInt(0, 4) gives 0 or it is slot 5. Others pass to the nearest teammate
                    // if it is more than 50 px away, and shoot otherwise.
                    if (((((posX << 10) == (stateData[1] << 10)) && ((posY << 10) == (stateData[2] << 10))))) {
                        if (stateData[3] == 2) {
                            if (((track.isHome && (posX <= Game.midX))) || (((!track.isHome && (posX >= Game.midX))))) {
                                planShot(1, -1);
                                break;
                            }
                            planShot(0, -1);
                            break;
                        }
                        if ((group) == 1) {
                            if (Game.randomInt(0, 4) != 0 && controlType < 5) {
                                planPass(0, Game.randomInt(controlType + 1, 5), 3);
                                break;
                            }
                            planShot(0, -1);
                            break;
                        }
                        RaceCar r;
                        if ((r = Game.findCar(posX, posY, track, this)) != null
                                && (Math.abs(r.posX - posX) > 51200 || Math.abs(r.posY - posY) > 51200)) {
                            int passType = ((stateData[3] == 1) ? 3 : 1);
                            planPass(0, r.controlType, passType);
                            break;
                        }
                        planShot(0, -1);
                        break;
                    }
                    // s is the opponent team's track.target; it counts only while not busy in a
                    // mode above 4.
                    RaceCar s = track.opponent.target;
                    RaceCar lNearest;
                    if (s != null && s.mode <= 4) {
                        // Pressed by s within 50 px on both axes, and after a rating roll, the
                        // sprite may shoot, pass to a distant teammate or sidestep.
                        if (Math.abs(posX - s.posX) < 51200 && Math.abs(posY - s.posY) < 51200 && Game.randomInt(0, 100) < track.rating) {
                            if (((Game.randomInt(0, 3) == 0) && ((group) == 1))) {
                                planShot(1, -1);
                                break;
                            }
                            if (((posX >= track.minColumn) && (posX <= track.maxColumn)) && (((posY >= Game.laneMin) && (posY <= Game.laneMax)))) {
                                lNearest = Game.findCar(posX, posY, track, this);
                                if (Game.randomInt(0, 100) >= track.rating
                                        && (Math.abs(lNearest.posX - posX) > 51200 || Math.abs(lNearest.posY - posY) > 51200)) {
                                    planPass(2, -1, 3);
                                    break;
                                }
                                planShot(1, -1);
                                break;
                            }
                            if (Game.randomInt(0, 3) == 0) {
                                if (((Math.abs((lNearest = Game.findCar(posX, posY, track, this)).posX - posX) > 51200) || (Math.abs(lNearest.posY - posY) > 51200))) {
                                    planPass(2, -1, 3);
                                    break;
                                }
                            } else if (((Game.randomInt(0, 100) < track.rating) && (Game.randomInt(0, 2) != 0)) && ((((s.posX >= stateData[1] && s.posX < posX)) || (((s.posX >= posX && s.posX < stateData[1])))))) {
                                int runY;
                                // The new Y moves away from s by the X gap to it, plus up to 20 px
                                // of jitter, and is pulled 10 px inside any edge it crosses. At
                                // 100 px, with s at 90 px and an X gap of 30 px, the base is 130
                                // px.
                                if (posY > s.posY) {
                                    runY = (posY) + (Math.abs(posX - s.posX));
                                } else {
                                    runY = (posY) - (Math.abs(posX - s.posX));
                                }
                                runY += (Game.randomInt(-20, 20) << 10);
                                if (runY > Game.bottomEdge) {
                                    runY = Game.bottomEdge - 10240;
                                }
                                if (runY < Game.topEdge) {
                                    runY = Game.topEdge + 10240;
                                }
                                int runX;
                                // The run usually goes to s's X. When randomInt(0, 3) gives 0 and
                                // s is ahead in the facing direction, it steps 35 px back instead.
                                if (Game.randomInt(0, 3) == 0) {
                                    if (((facing == 0) && (s.posX < posX))) {
                                        runX = posX + 35840;
                                    } else if (((facing == 1) && (s.posX > posX))) {
                                        runX = posX - 35840;
                                    } else {
                                        runX = s.posX;
                                    }
                                } else {
                                    runX = s.posX;
                                }
                                runX += (Game.randomInt(-20, 20) << 10);
                                setTarget(runX, runY, false);
                                break;
                            }
                        } else if (((((track.priority == 2) && (Game.randomInt(0, 2) > 0))) || (Game.randomInt(0, 5) == 0))) {
                            lNearest = Game.findCar(posX, posY, track, this);
                            if (((Game.randomInt(0, 1) == 0) && ((((Math.abs(lNearest.posX - posX) > 51200) || (Math.abs(lNearest.posY - posY) > 51200)))))) {
                                planPass(2, -1, 3);
                                break;
                            }
                            followBall(Game.randomInt(2, 5));
                            break;
                        }
                    }
                    // An idle sprite, for example after the wait set by setModeSeek, resumes its
                    // run to the planned point.
                    if (mode == 4) {
                        setTarget(stateData[1], stateData[2], false);
                    }
                    break;
                }
                // subMode 7 is the free role, entered from setModeCheck for slot 0 and from
                // clearBall. Stage 0 in stateData[1] tracks the camera; planIntercept and
                // jumpAtBall set stages 1 or 2; later stages hold and then pass.
                case 7:
                    if (stateData[1] == 0 && (mode <= 4)) {
                        // In phase 7, a camera in the other team's zone, within 12 px in X and 60
                        // px in Y of the sprite and no more than 20 px outside the lane lines,
                        // triggers an immediate dive.
                        if (Math.abs(camera.posX - posX) < 12288 && camera.zone == track.opponent
                                && Math.abs(camera.posY - posY) < 61440 && camera.posY >= Game.laneTop - 20480
                                && camera.posY <= Game.laneBottom + 20480 && Game.phase == 7) {
                            jumpAtBall();
                        } else if (track.target == this && (camera.zone == null && camera.midStep < 0 || camera.zone == track.opponent
                                && camera.posY > Game.midY - 81920 && camera.posY < Game.midY + 81920
                                && (track.isHome && camera.posX < Game.limitHigh + 87040 || !track.isHome && camera.posX > Game.limitLow - 87040))
                                && Game.phase == 7) {
                            if (mode != 2) {
                                followBall(-1);
                            } else {
                                tryCatch();
                            }
                        } else if ((Game.keys & 7) == 7) {
                            // Otherwise the sprite matches the camera's Y as a percentage of the
                            // zone. camera.posY of 50 px with zoneScale 100 gives 50, so the
                            // target is laneTop plus 33 px; X stays on the team's edge, and
                            // offsets under 5 px are ignored.
                            int nTargetY = camera.posY * 100 / (Game.zoneScale << 10);
                            nTargetY = Game.laneTop + ((nTargetY * 67584 / 100));
                            int nTargetX = Game.clampX((((track.isHome) ? (Game.leftEdge - 1) : (Game.rightEdge + 1))), nTargetY, 6144);
                            if (((Math.abs(nTargetX - posX) > 5120) || (Math.abs(nTargetY - posY) > 5120))) {
                                setTarget(nTargetX, nTargetY, false);
                            }
                        }
                        // Clearing stateData[5] here re-arms the single catch attempt in tryCatch.
                        stateData[5] = 0;
                    } else {
                        // Later stages advance only once the previous step has gone idle.
                        if (mode == 4) {
                            // Stage 1 crouches (action 33) for the delay that planIntercept
                            // stored, then moves to stage 2.
                            if (stateData[1] == 1) {
                                stateData[1] = 2;
                                startAction(33, true, stateData[2]);
                            } else if (stateData[1] == 2) {
                                if (camera.target == this) {
                                    holdBall();
                                } else {
                                    // Stage 2 with no dive speed jumps straight up when
                                    // camera.hitZ is 28 px or more, and otherwise returns to stage
                                    // 0. With a dive speed it dives, as 39 for positive Y speed
                                    // and 37 otherwise, and higher when hitZ is above 28 px.
                                    if (stateData[4] == 0) {
                                        if (camera.hitZ < 28672) {
                                            stateData[1] = 0;
                                        } else {
                                            startJump(0, 0, 6144, 35, true);
                                            stateData[1] = 3;
                                        }
                                    } else {
                                        int dive = (((stateData[4] > 0)) ? 39 : 37);
                                        startJump(stateData[3], stateData[4], (((camera.hitZ > 28672)) ? 6144 : 4096), dive, true);
                                        stateData[1] = 3;
                                    }
                                }
                            } else if (stateData[1] == 3) {
                                if (camera.target == this) {
                                    holdBall();
                                } else {
                                    stateData[1] = 0;
                                }
                            } else if (stateData[1] == 4) {
                                stateData[1] = 5;
                                if (Game.randomInt(0, 2) == 0) {
                                    startAction(41, true, 25);
                                } else {
                                    startAction(34, true, 1);
                                }
                            } else if (stateData[1] == 5) {
                                stateData[1] = 6;
                                if (Game.randomInt(0, 2) == 0) {
                                    int nLeft;
                                    if (track.isHome) {
                                        nLeft = posX + 51200;
                                        if (nLeft > Game.limitHigh + 87040) {
                                            nLeft = Game.limitHigh + 87040;
                                        }
                                    } else {
                                        nLeft = posX - 51200;
                                        if (nLeft < Game.limitLow - 87040) {
                                            nLeft = Game.limitLow - 87040;
                                        }
                                    }
                                    setTarget(nLeft, posY, false);
                                } else {
                                    startAction(34, true, 1);
                                }
                            } else if (stateData[1] == 6) {
                                stateData[1] = 7;
                                startAction(34, true, pickDelay() >> 1);
                            } else if (stateData[1] == 7) {
                                stateData[1] = 8;
                                startAction(7, false, Integer.MAX_VALUE);
                                placeCamera(0, 0);
                                camera.setTarget(null);
                                camera.height = (16384);
                                camera.jumpVelocity = (0);
                                camera.hidden = false;
                                // The kick goes to the piece that Game.randomInt(4, 5) picks, with
                                // a pass type from that piece's group, and starts phase 7.
                                int receiver = Game.randomInt(4, 5);
                                int carGroup;
                                int passType;
                                if ((carGroup = track.pieces[receiver].group) == 1) {
                                    passType = 3;
                                } else if (carGroup == 2) {
                                    passType = 1;
                                } else {
                                    passType = 0;
                                }
                                Game.phase = 7;
                                passTo(0, track.pieces[receiver], passType);
                            } else {
                                // Stage 8 returns to 0 once the kick action has ended.
                                if (stateData[1] == 8) {
                                    stateData[1] = 0;
                                }
                            }
                        }
                    }
                    break;
                // subMode 8 runs a two-sided kick. stateData[1] is 0 for the kicker, stateData[2]
                // is the stage, and stateData[3] and stateData[4] are the chosen type and flag, -1
                // until chosen.
                case 8:
                    if (stateData[2] == 0) {
                        if (!track.canCapture) {
                            if (((stateData[3] >= 0) && (stateData[4] >= 0))) {
                                // The kicker pairs with opponent piece 0; other sprites pick a
                                // piece from 1..5 by Game.tick.
                                int idx = ((stateData[1] == 0) ? 0 : (Game.tick >> 1) % 5 + 1);
                                RaceCar t = track.opponent.pieces[idx];
                                // With Game.skipFlag set, the start waits until that opponent has
                                // chosen too. Both then wait 20 ticks at stage 1, and play
                                // switches to phase 7.
                                if (!((Game.skipFlag) && (((t.stateData[3] < 0) || (t.stateData[4] < 0))))) {
                                    stateData[2] = 1;
                                    waitFor(20);
                                    t.stateData[2] = 1;
                                    t.waitFor(20);
                                    Game.phase = 7;
                                }
                            } else {
                                // Each bit picks a (type, flag) pair for the later shoot.
                                // Later bits override earlier ones.
                                if (((track.targetY & 2) != 0)) {
                                    stateData[3] = 2;
                                    stateData[4] = 1;
                                }
                                if (((track.targetY & 4) != 0)) {
                                    stateData[3] = 1;
                                    stateData[4] = 1;
                                }
                                if (((track.targetY & 8) != 0)) {
                                    stateData[3] = 3;
                                    stateData[4] = 1;
                                }
                                if (((track.targetY & 16) != 0)) {
                                    stateData[3] = 2;
                                    stateData[4] = 3;
                                }
                                if (((track.targetY & 32) != 0)) {
                                    stateData[3] = 1;
                                    stateData[4] = 3;
                                }
                                if (((track.targetY & 64) != 0)) {
                                    stateData[3] = 3;
                                    stateData[4] = 3;
                                }
                            }
                        }
                    } else {
                        // At stage 1 the kicker walks quickly to 6 px left of the camera, then
                        // moves to stage 2.
                        if (stateData[2] == 1) {
                            if (((mode == 4) && (stateData[1] == 0))) {
                                setTarget((camera.posX - 6144), camera.posY, true);
                                stateData[2] = 2;
                            }
                        } else {
                            // At stage 2 the kicker shoots with its chosen type and flag and ends
                            // at stage 4.
                            if (stateData[2] == 2) {
                                if (((mode == 4) && (stateData[1] == 0))) {
                                    startAction(7, false, Integer.MAX_VALUE);
                                    stateData[2] = 4;
                                    shoot(stateData[3], stateData[4]);
                                    // Opponent piece 0 waits 3 ticks and then runs stage 3
                                    // (diveAtPenalty).
                                    RaceCar t = track.opponent.pieces[0];
                                    t.waitFor(3);
                                    t.stateData[2] = 3;
                                }
                            } else {
                                // At stage 3, opponent piece 0 dives according to its own choice.
                                if (stateData[2] == 3) {
                                    if ((mode == 4)) {
                                        diveAtPenalty();
                                        stateData[2] = 4;
                                    }
                                } else {
                                    // Stage 4 restarts the race once the camera has used its
                                    // steps, unless the phase is 3.
                                    if (stateData[2] == 4 && ((camera.step >= camera.stepCount)) && ((Game.phase != 3))) {
                                        Game.restartRace();
                                    }
                                }
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        // jump arc: height = v * t - g * t^2 / 2
        if (jumpVelocity > 0) {
            // With velocity 4096 and gravity 1024, the height is 3584 after one tick and 8192 (8
            // px) at tick 4. It reaches 0 at tick 8, when the sprite lands and the jump state
            // resets.
            airTime++;
            jumpHeight = jumpVelocity * airTime - (gravity * airTime * airTime >> 1);
            if (jumpHeight <= 0) {
                jumpHeight = 0;
                jumpVelocity = 0;
                airTime = 0;
            }
        }
        // During subMode 5 set pieces the sprite may stand outside the clamped field.
        if (subMode != 5) {
            // Y is clamped first because clampX takes the clamped Y when limiting X.
            posY = Game.clampY(posY);
            posX = Game.clampX(posX, posY, 6144);
        }
        // In subMode 1, fatigue grows by one on values of Game.keys whose low four bits are all
        // set.
        if (((subMode == 1) && ((Game.keys & 15) == 15))) {
            adjustSpeed(1, false);
        }
        animator.advance();
    }

    /**
     * Counts down params[1] from planShot's wait. When it passes zero, the slot is refilled with
     * Game.randomInt(0, 6), and shoot reads that value as the charge.
     */
    private boolean shotCountdown() {
        params[1]--;
        if (params[1] < 0) {
            params[1] = (Game.randomInt(0, 6));
            shoot(params[2], params[3]);
            return true;
        }
        return false;
    }

    /**
     * Kicks the camera with a direction type (1 middle, 2 and 3 to either side) and a flag handed
     * on to the camera. In this team's own half (X on its side of midX) it kicks at a fixed angle;
     * elsewhere it aims at a point on the far limit line.
     */
    private void shoot(int type, int flag) {
        // Does nothing while another sprite holds the camera target. passWithin and passTo
        // follow the same rule.
        if ((((camera.target != null) && (camera.target != this)))) {
            return;
        }
        camera.setTarget(null);
        camera.lastTarget = this;
        // In the own half outside variant 2, flag 1 becomes 0. In every other case the flag
        // becomes 0 when Game.randomInt(0, weight / 4) returns 0.
        if ((track.isHome && posX <= Game.midX || !track.isHome && posX >= Game.midX) && flag == 1 && Game.variant != 2) {
            flag = 0;
        } else {
            if ((Game.randomInt(0, weight / 4)) == 0) {
                flag = 0;
            }
        }
        if ((track.isHome && posX <= Game.midX || !track.isHome && posX >= Game.midX) && Game.variant != 2) {
            int angle;
            if (facing == 1) {
                angle = 0;
                if (type == 2) {
                    angle = 315;
                }
                if (type == 3) {
                    angle = 45;
                }
            } else {
                angle = 180;
                if (type == 2) {
                    angle = 225;
                }
                if (type == 3) {
                    angle = 135;
                }
            }
            // Power is 8 px plus half of aggression percent of 8 px: aggression 50 gives 8192 +
            // 2048 = 10240.
            camera.moveToPoint(angle, 8192 + ((aggression << 13) / 100) / 2, flag, weight);
        } else {
            // Facing 1 aims at limitLow and facing 0 at limitHigh. Types 2 and 3 move the aim 22
            // px above or below midY.
            int goalX = ((facing == 1) ? Game.limitLow : Game.limitHigh);
            int goalY = Game.midY;
            // Example: aggression 50 and a charge of 4 give 8192 + 4096 + 2048 = 14336.
            int power = 8192 + ((aggression << 13) / 100) + ((params[1] >> 1) << 10);
            if ((type) == 2) {
                goalY -= 22528;
            }
            if ((type) == 3) {
                goalY += 22528;
            }
            camera.moveTowardPoint(goalX, goalY, power, flag, weight);
        }
    }

    /**
     * Shoots at once, facing forward, with a random charge.
     */
    private void quickShot() {
        facing = ((track.isHome) ? 1 : 0);
        // params[1] is borrowed as the charge read by shoot's power term. A value of 6..12
        // adds 3..6 pixels' worth. The saved value is restored afterwards because params[1] holds
        // mode state.
        int save = params[1];
        params[1] = Game.randomInt(6, 12);
        int type = 1;
        // The flag is 3 or 2 at random, or 1 in the own half, where shoot turns 1 into 0 outside
        // variant 2.
        int flag = ((Game.randomInt(0, 1) == 0)) ? 3 : 2;
        if (track.isHome && posX <= Game.midX || !track.isHome && posX >= Game.midX) {
            flag = 1;
        }
        int rand;
        // A team with canCapture, outside its own half, picks type 2 or 3 from randomInt(0, 2) and
        // keeps type 1 on any other result. Other teams take the type from the targetX bits, the
        // later mask winning.
        if (track.canCapture) {
            if ((!track.isHome || posX > Game.midX) && (track.isHome || posX < Game.midX)) {
                if ((rand = Game.randomInt(0, 2)) == 0) {
                    type = 2;
                }
                if (rand == 1) {
                    type = 3;
                }
            }
        } else {
            if (((track.targetX & 1028) != 0)) {
                type = 2;
            }
            if (((track.targetX & 2304) != 0)) {
                type = 3;
            }
        }
        shoot(type, flag);
        params[1] = save;
    }

    /**
     * Counts down params[2] from planPass, then passes. Kind 2 uses passWithin, which takes the
     * nearest teammate; any other kind passes to track.pieces[params[3]].
     */
    private boolean passCountdown() {
        params[2]--;
        if (params[2] < 0) {
            // params[5] is cleared so that only passTo's backward test decides which sequence mode
            // 8 starts next.
            params[5] = 0;
            if (params[1] == 2) {
                int dir = ((facing == 0) ? 180 : 0);
                // Both angle ends are equal, so if findCar returns nobody the camera goes straight
                // along the facing direction.
                passWithin(2, dir, dir, params[4]);
            } else {
                RaceCar t = track.pieces[params[3]];
                passTo(params[1], t, params[4]);
            }
            return true;
        }
        return false;
    }

    /**
     * Picks the nearest teammate inside the angle range and passes to it,
     * or sends the ball along the middle of the range if none is found.
     */
    private void passWithin(int passKind, int fromAngle, int toAngle, int passType) {
        if (camera.target != null && camera.target != this) {
            return;
        }
        RaceCar best = null;
        long bestDistance = Long.MAX_VALUE;
        if (passKind == 2) {
            best = Game.findCar(posX, posY, track, this);
        } else {
            // Scans the team's range of Game.cars, pieceOffset to pieceLimit inclusive, skipping
            // this sprite.
            int index = track.pieceOffset;
            int last = track.pieceLimit;
            for (; index <= last; index++) {
                RaceCar other;
                if ((other = Game.cars[index]) != this) {
                    int angle = Game.angleTo(posX, posY, other.posX, other.posY);
                    long distance;
                    // A range whose fromAngle is greater than toAngle wraps through 0: 330..30
                    // matches 350 and 10. Equal ends match nothing, and the closest match wins.
                    if ((fromAngle < toAngle && angle >= fromAngle && angle <= toAngle
                            || fromAngle > toAngle && (angle >= fromAngle || angle <= toAngle))
                            && (distance = Game.distance(posX, posY, other.posX, other.posY)) < bestDistance) {
                        bestDistance = distance;
                        best = other;
                    }
                }
            }
        }
        if (best != null) {
            passTo(passKind, best, passType);
            return;
        }
        camera.setTarget(null);
        camera.lastTarget = this;
        // With no receiver, the camera is sent along the middle of the range at 8 px: 60..120
        // gives 90, and a wrapping range gives angle 0.
        camera.moveToPoint(toAngle < fromAngle ? 0 : fromAngle + toAngle >> 1, 8192, passType, 100);
    }

    private void passTo(int passKind, RaceCar receiver, int passType) {
        if (camera.target != null && camera.target != this) {
            return;
        }
        camera.setTarget(null);
        camera.lastTarget = this;
        int destX = receiver.posX;
        int destY = receiver.posY;
        int ticks = 1;
        int lead = 0;
        // A kind 1 pass leads the receiver. ticks is Game.distance from the camera to the receiver
        // divided by 12288, and the aim moves forward by that many steps of 1.5 times
        // computeSpeed. A distance of 61440 at speed 4096 gives 5 ticks and 30 px of lead.
        if (passKind == 1) {
            long distance = Game.distance(camera.posX, camera.posY, destX, destY);
            int speed;
            int step = (speed = computeSpeed()) + (speed >> 1);
            ticks = (int) (distance / 12288L);
            destX += track.isHome ? ticks * step : -ticks * step;
            // When randomInt(0, weight >> 4) gives 0, an extra 30..80 px is added in the forward
            // direction, which also makes the receiver's type 7 below.
            if (Game.randomInt(0, weight >> 4) == 0) {
                lead = Game.randomInt(30, 80) << 10;
                if (!track.isHome) {
                    lead = -lead;
                }
            }
        }
        // passAssigned is set before moveToward for capturing teams with pass types 0 or 1. The
        // receiver is then not redirected below. Every other case redirects the receiver and then
        // sets the flag.
        if (track.canCapture && (passType == 1 || passType == 0)) {
            track.passAssigned = true;
        } else {
            track.passAssigned = false;
        }
        camera.moveToward(destX + lead, destY, ticks, passType, 100);
        if (!track.passAssigned) {
            // The receiver is handed the aimed point without the extra lead; setTargetMode may
            // still swap it for a point on the camera's path.
            receiver.setTargetMode(destX, destY, lead == 0 ? 0 : 7);
            track.passAssigned = true;
        }
        // A pass counts as backward when the receiver is behind this sprite's facing, and either
        // the type is not 0 or 1 or the receiver is more than 100 px away. Mode 8 then plays
        // sequence 43.
        if ((facing == 1 && receiver.posX < posX || facing == 0 && receiver.posX > posX)
                && (passType != 1 && passType != 0 || Math.abs(posX - receiver.posX) > 102400)) {
            params[5] = 1;
        }
    }

    /**
     * Plans how to meet the ball at its predicted landing point: either
     * runs there or schedules a jump toward it.
     */
    final void planIntercept() {
        if (Game.variant == 2) {
            return;
        }
        // Runs for a subMode 7 sprite before its dive stage, when the camera was last touched by
        // another sprite and is predicted to land in this team's half.
        if (subMode == 7 && stateData[1] < 3 && camera.lastTarget != this) {
            if (camera.landTicks > 0 && (track.isHome && camera.landX < Game.midX || !track.isHome && camera.landX > Game.midX)) {
                int landX = camera.landX;
                int landY = camera.landY;
                int hitZ = camera.hitZ;
                int landTicks = camera.landTicks;
                int currentY = this.posY;
                int gap = Math.abs(landY - currentY);
                int margin = 0;
                // When hitZ is above 28 px, a 4-tick margin is kept before landing.
                if (hitZ > 28672) {
                    margin = 4;
                }
                // If walking at 2 px per tick cannot cover the Y gap in time, a dive is planned.
                // Example: a 50 px gap and 20 landing ticks give 51200 > 40960. With behaviorHigh
                // 3 the window is 17, 51200 / 17 = 3011 is raised to 4096, and the delay becomes 3
                // + 17 - 12 = 8.
                if (gap > 2048 * (landTicks - margin)) {
                    int delay = this.behaviorHigh;
                    int window;
                    if ((window = landTicks - delay) <= 0) {
                        window = 1;
                    }
                    int speedY;
                    if ((speedY = gap / window) < 4096) {
                        speedY = 4096;
                        delay += window - gap / 4096;
                    }
                    if (speedY > 5120) {
                        speedY = 5120;
                    }
                    if (hitZ > 28672 && speedY > 4096) {
                        speedY = 4096;
                    }
                    // Sideways speed is the Y speed in whole pixels times 24 over trackDepth in
                    // whole pixels. 4 px with a 48 px depth gives 2 px.
                    int speedX = (speedY >> 10) * 24 / (Game.trackDepth >> 10) << 10;
                    if (track.isHome && landY > currentY || !track.isHome && landY < currentY) {
                        speedX = -speedX;
                    }
                    if (landY < currentY) {
                        speedY = -speedY;
                    }
                    // Stage 2, with the delay as crouch time; the dive itself starts from subMode
                    // 7's stage 2 code.
                    stateData[1] = 2;
                    stateData[2] = delay;
                    stateData[3] = speedX;
                    stateData[4] = speedY;
                    startAction(33, true, stateData[2]);
                    return;
                }
                // Otherwise the sprite walks to the landing point and crouches on arrival for
                // landTicks - margin - gap/2048 ticks, plus 5 with no margin, and at least 1. 20
                // ticks and a 30 px gap give 20 - 15 + 5 = 10.
                setTarget(landX, landY, false);
                stateData[1] = 1;
                stateData[2] = landTicks - margin - gap / 2048 + (margin == 0 ? 5 : 0);
                if (stateData[2] < 1) {
                    stateData[2] = 1;
                }
                stateData[3] = 0;
                stateData[4] = 0;
                return;
            }
            // With no usable landing point, the sprite stops and returns to stage 0.
            if (stateData[1] < 3) {
                mode = 4;
            }
            stateData[1] = 0;
        }
    }

    /**
     * Sets up an immediate dive toward the camera: 1.5 px sideways when more than 6 px off in X, 4
     * px toward its Y, and one crouch tick before the stage 2 dive.
     */
    private void jumpAtBall() {
        int dx = 0;
        if (camera.posX - posX > 6144) {
            dx = 1536;
        }
        if (camera.posX - posX < -6144) {
            dx = -1536;
        }
        int dy = 4096;
        if (camera.posY < posY) {
            dy = -4096;
        }
        stateData[1] = 2;
        stateData[2] = 1;
        stateData[3] = dx;
        stateData[4] = dy;
        startAction(33, true, stateData[2]);
    }

    /**
     * Turns this sprite's subMode 8 choice into a dive. Type 2 goes toward smaller Y and type 3
     * toward larger Y; flag 2 gives a flatter, faster dive (5 px, height 4096) and other flags a
     * higher one. Other types with flag 3 crouch for 10 ticks, and the rest jump straight up.
     */
    private void diveAtPenalty() {
        int dy;
        int height;
        if (stateData[3] == 2) {
            if (stateData[4] == 2) {
                dy = -5120;
                height = 4096;
            } else {
                dy = -4096;
                height = 6144;
            }
        } else if (stateData[3] == 3) {
            if (stateData[4] == 2) {
                dy = 5120;
                height = 4096;
            } else {
                dy = 4096;
                height = 6144;
            }
        } else if (stateData[4] == 3) {
            dy = 0;
            height = 0;
        } else {
            dy = 0;
            height = 6144;
        }
        // dx is computed as in planIntercept and negated for negative dy, so it comes out zero or
        // positive either way.
        int dx = (dy >> 10) * 24 / (Game.trackDepth >> 10) << 10;
        if (dy < 0) {
            dx = -dx;
        }
        if (dy == 0 && height == 0) {
            startAction(33, true, 10);
        } else {
            startJump(dx, dy, height, dy > 0 ? 39 : dy < 0 ? 37 : 35, true);
        }
        stateData[5] = 0;
    }

    /**
     * If any teammate is ahead in the facing direction, aims at the half-circle of angles on that
     * side: 90..270 for facing 0, the wrapping 270..90 for facing 1. Otherwise it switches to a
     * nearest-teammate pass.
     */
    private void autoAimPass() {
        boolean carNearby = false;
        for (int i = 0; i < 6; i++) {
            if ((track.pieces[i]) == this) {
                continue;
            }
            int x = (track.pieces[i]).posX;
            if ((((facing == 0) && (x < posX))) || (((facing == 1) && (x > posX)))) {
                carNearby = true;
                break;
            }
        }
        if (carNearby) {
            if (facing == 0) {
                params[2] = 90;
                params[3] = 270;
            } else {
                params[2] = 270;
                params[3] = 90;
            }
        } else {
            params[1] = 2;
        }
    }

    /**
     * Applies mode 7's direction masks to track.moveFlags. With no match, or in the own half, the
     * type is 1.
     */
    private void autoAimShot() {
        int lMoveFlags = track.moveFlags;
        if (facing == 0) {
            if (((lMoveFlags & 1030) != 0)) {
                params[2] = 2;
            }
            if (((lMoveFlags & 4112) != 0)) {
                params[2] = 1;
            }
            if (((lMoveFlags & 2432) != 0)) {
                params[2] = 3;
            }
        } else {
            if (((lMoveFlags & 1036) != 0)) {
                params[2] = 2;
            }
            if (((lMoveFlags & 8256) != 0)) {
                params[2] = 1;
            }
            if (((lMoveFlags & 2816) != 0)) {
                params[2] = 3;
            }
        }
        if (params[2] == 0 || track.isHome && posX <= Game.midX || !track.isHome && posX >= Game.midX) {
            params[2] = 1;
        }
    }

    final void idle() {
        mode = 4;
    }

    final void waitFor(int ticks) {
        params[1] = ticks;
        mode = 3;
    }

    /**
     * In phase 7 the target is clamped into the field first.
     */
    private void setTarget(int newX, int newY, boolean quick) {
        if ((Game.phase == 7)) {
            newY = Game.clampY(newY);
            newX = Game.clampX(newX, newY, 6144);
        }
        // An axis already within the target's pixel snaps to it exactly, so a sub-pixel difference
        // does not start a walk on that axis.
        if ((newX >> 10) == (posX >> 10)) {
            posX = newX;
        }
        if ((newY >> 10) == (posY >> 10)) {
            posY = newY;
        }
        if (newX == posX && newY == posY) {
            mode = 4;
        } else {
            // Outside phase 7 the speed is fixed: 4608 for quick and 3584 otherwise. quick then
            // adds a quarter, capped at 6 px, so 4608 becomes 5760.
            int speed = (Game.phase == 7) ? computeSpeed() : 4608 - (quick ? 0 : 1024);
            if (quick) {
                speed += (speed >> 2);
                if (speed > 6144) {
                    speed = 6144;
                }
            }
            int dx = Math.abs(newX - posX);
            int dy = Math.abs(newY - posY);
            // The longer axis moves at full speed and the other at a proportional share, so
            // diagonal walks cover more than the speed value. 40 px by 10 px at 4096 gives 4096
            // and 1024 per tick.
            if (dx == 0) {
                params[1] = 0;
                params[2] = (newY > posY) ? speed : -speed;
            } else {
                if (dy == 0) {
                    params[2] = 0;
                    params[1] = (newX > posX) ? speed : -speed;
                } else {
                    if (dx > dy) {
                        int share = speed * dy / dx;
                        params[1] = (newX > posX) ? speed : -speed;
                        params[2] = (newY > posY) ? share : -share;
                    } else {
                        int share = speed * dx / dy;
                        params[1] = (newX > posX) ? share : -share;
                        params[2] = (newY > posY) ? speed : -speed;
                    }
                }
            }
            params[3] = newX;
            params[4] = newY;
            // Sequence 30 is used for subMode 5 walks in phase 8 or at its step 3, and for the
            // walk at subMode 7 stage 6.
            if ((subMode == 5) && ((Game.phase == 8) || (stateData[2] == 3)) || (subMode == 7) && (stateData[1] == 6)) {
                animator.start(30, true);
            } else {
                // Sequence 3 is used from 4608 upward, otherwise 2. The same split appears in
                // followBall and resetSpeed.
                animator.start(((speed >= 4608) ? 3 : 2), true);
            }
            // Slot 0 in subMode 7 keeps its facing while walking.
            if (controlType != 0 || subMode != 7) {
                facing = newX > posX ? 1 : 0;
            }
            mode = 1;
        }
    }

    /**
     * Puts the sprite into follow mode: -1 or 0 use the computed speed,
     * 1 a fixed fast speed, anything else a fixed slow speed.
     */
    private void followBall(int kind) {
        if (kind == -1 || kind == 0) {
            params[1] = computeSpeed();
        } else if (kind == 1) {
            params[1] = 4608;
        } else {
            params[1] = 3072;
        }
        animator.start(((params[1] >= 4608) ? 3 : 2), true);
        mode = 2;
    }

    /**
     * Gravity is always 1024 and airTime restarts, so the arc depends only on velocity. Mode 5
     * adds dx and dy each tick, and an action of -1 means sequence 27.
     */
    private void startJump(int dx, int dy, int velocity, int action, boolean flag) {
        params[1] = dx;
        params[2] = dy;
        jumpVelocity = velocity;

        gravity = 1024;
        airTime = 0;
        animator.start((action == -1 ? 27 : action), false);
        mode = 5;
    }

    /**
     * Prepares mode 0: params[1] is the step per tick, and params[2] the walking sequence mode 0
     * plays.
     */
    private void resetSpeed() {
        params[1] = computeSpeed();
        params[2] = ((params[1] >= 4608) ? 3 : 2);
        animator.start(1, true);
        mode = 0;
    }

    /**
     * Starts an input-driven shot. params[0] counts ticks for auto-aim, params[1] holds the
     * charge, params[2] the type (0 until chosen) and params[3] the flag. The camera is placed 12
     * px ahead, facing forward.
     */
    private void startShot() {
        params[0] = 0;
        params[1] = 0;
        params[2] = 0;
        params[3] = 2;
        animator.start(6, false);
        facing = (track.isHome ? 1 : 0);
        if (facing == 0) {
            camera.posX = (posX - 6144) - 6144;
        } else {
            camera.posX = (posX + 6144) + 6144;
        }
        mode = 7;
    }

    private void planShot(int type, int lift) {
        if (type == 0) {
            // The incoming lift is always overwritten. With a rating roll, type 2 or 3 is chosen
            // from which half opponent piece 0 is on.
            if ((Game.randomInt(0, 100)) < track.rating) {
                type = ((track.opponent.pieces[0].posY) > Game.midY) ? 2 : 3;
            } else {
                type = Game.randomInt(1, 3);
            }
        }
        if ((Game.randomInt(0, 100)) < track.rating) {
            lift = 1;
        } else {
            lift = Game.randomInt(1, 3);
        }
        // The wind-up lasts Game.randomInt(2, ticks) ticks, where ticks is 12 - weight/10 capped
        // at 5. Weight 40 gives 8, capped to 5, and weight 100 gives 2. The callers run in subMode
        // 6, so mode 7 counts down through shotCountdown.
        int ticks = 12 - (weight / 10);
        if (ticks > 5) {
            ticks = 5;
        }
        int wait = Game.randomInt(2, ticks);
        params[2] = type;
        params[3] = lift;
        params[1] = wait;
        animator.start(6, false);
        facing = (track.isHome ? 1 : 0);
        if (facing == 0) {
            camera.posX = (posX - 6144) - 6144;
        } else {
            camera.posX = (posX + 6144) + 6144;
        }
        mode = 7;
    }

    /**
     * Starts an input-driven pass: no range chosen yet (params[2] and params[3] are -1), pass type
     * 3, and the backward flag clear.
     */
    private void startPass() {
        params[0] = 0;
        params[1] = 0;
        params[2] = -1;
        params[3] = -1;
        params[4] = 3;
        params[5] = 0;
        animator.start(8, false);
        mode = 8;
    }

    private void planPass(int passKind, int receiver, int passType) {
        // Same wind-up length rule as planShot.
        int ticks = 12 - (weight / 10);
        if (ticks > 5) {
            ticks = 5;
        }
        int wait = Game.randomInt(2, ticks);
        // params layout for the mode 8 countdown: [1] passKind, [2] ticks to wait, [3] receiver
        // index, [4] passType, [5] backward flag. passCountdown consumes it.
        params[1] = passKind;
        params[3] = receiver;
        params[4] = passType;
        params[2] = wait;
        params[5] = 0;
        animator.start(8, false);
        mode = 8;
    }

    /**
     * params[1] is the tick limit that mode 9 counts down; Integer.MAX_VALUE leaves the end to the
     * animation.
     */
    final void startAction(int action, boolean loop, int duration) {
        animator.start(action, loop);
        params[1] = duration;
        mode = 9;
    }

    private void startTackle(int dir) {
        // Slot 0 never tackles.
        if ((controlType == 0)) {
            return;
        }
        // Against a holder, the tackle is the standing one (sequence 11) when the camera has no
        // zone, lies in this team's zone, or is close and the rating roll succeeds. Any other case
        // slides (sequence 10).
        if (camera.target != null && (camera.zone == null || camera.zone == track
                || inTackleReach(camera.target) && Game.randomInt(0, 100) < track.rating)) {
            animator.start(11, false);
        } else {
            // The slide starts at 6 px per tick for a receiver, otherwise at skill percent of
            // that, and loses a twelfth of its start speed per tick.
            if (subMode == 2) {
                params[1] = 6144;
            } else {
                params[1] = skill * 6144 / 100;
            }
            params[2] = 0;
            params[3] = params[1] / 12;
            animator.start(10, false);
        }
        params[4] = 0;
        facing = dir;
        mode = 6;
    }

    /**
     * Knocks the sprite down; the number of repeated falls depends on fatigue.
     */
    final void knockDown(int ignored, int dir) {
        // The knock-down slide starts at 4 px per tick and loses a twentieth of that each tick.
        params[1] = 4096;
        params[2] = 0;
        params[3] = params[1] / 20;
        // The first pair whose fatigue percent is reached gives the count: 45% skips 60 and 50 and
        // matches 40, giving 20.
        int pct = fatigue * 100 / maxSpeed;
        int len = gearThresholds.length;
        int idx = 0;
        int repeats;
        while (true) {
            if (idx >= len) {
                repeats = 0;
                break;
            }
            if (pct >= gearThresholds[idx]) {
                repeats = gearThresholds[idx + 1];
                break;
            }
            idx += 2;
        }
        params[4] = repeats;
        animator.start(22, false);
        facing = dir;
        mode = 10;
        // Vibration happens only when track.side equals Game.playerSide.
        if (track.side == Game.playerSide) {
            Game.vibrate(1000);
        }
    }

    final void setModeIdle() {
        // mode 0 starts only when no action is running. Otherwise subMode 0's own check starts it
        // once the action ends.
        if ((mode) <= 4) {
            resetSpeed();
        }
        subMode = 0;
    }

    final void setModeCheck() {
        // Slot 0 goes to the free role instead.
        if ((controlType) == 0) {
            setModeFree();
            return;
        }
        subMode = 1;
    }

    final void setModeRecover() {
        if ((controlType) == 0) {
            setModeFree();
            return;
        }
        // stateData[1] is the Game.keys bit mask that subMode 3 uses to drop out of the chase: 63
        // for seat 6 or more, 31 for 3..5 and 15 otherwise. stateData[2] is the tackle roll range.
        if ((track.seat) >= 6) {
            stateData[1] = 63;
        } else if ((track.seat) >= 3) {
            stateData[1] = 31;
        } else {
            stateData[1] = 15;
        }
        stateData[2] = 100 - skill;
        subMode = 3;
    }

    final void setTargetMode(int tx, int ty, int type) {
        // Sprites busy in a mode above 4 ignore the call.
        if (mode > 4) {
            return;
        }
        // Type 6 runs straight forward at the current Y, with a countdown that does not end.
        if ((type == 6)) {
            tx = ((track.isHome) ? Integer.MAX_VALUE : -Integer.MAX_VALUE);
            ty = posY;
            stateData[1] = Integer.MAX_VALUE;
            stateData[4] = 6;
        } else if ((type >= 1 && type <= 3 && (camera.midStep >= 0))) {
            tx = camera.midX;
            ty = camera.midY;
            if ((type) == 2) {
                if ((track.isHome)) {
                    tx = tx - 25600;
                } else {
                    tx = tx + 25600;
                }
            }
            stateData[1] = camera.midStep - camera.step - 4;
            stateData[4] = type;
            if ((stateData[1]) < 1) {
                stateData[1] = 1;
            }
        } else {
            // After a kick by piece 0, the rating roll picks the mid point; otherwise the camera's
            // start point is used with no countdown.
            if (camera.lastTarget == track.pieces[0] && camera.midStep > 0) {
                if ((Game.randomInt(0, 100)) < track.rating) {
                    tx = camera.midX;
                    ty = camera.midY;
                    stateData[1] = camera.midStep - camera.step - 4;
                } else {
                    tx = camera.startX;
                    ty = camera.startY;
                    stateData[1] = 0;
                }
                stateData[4] = 0;
            } else {
                int[] found;
                // Otherwise, a path point from camera.findPathPoint higher than 28 px sends the
                // sprite to the mid point. If not, it goes to the found point, or to tx, ty when
                // none is found, and watches with no countdown.
                if ((found = camera.findPathPoint(tx, ty, -1)) != null && ((found[2]) > 28672)) {
                    tx = camera.midX;
                    ty = camera.midY;
                    stateData[1] = camera.midStep - camera.step - 4;
                } else {
                    stateData[1] = 0;
                    if ((found) != null) {
                        tx = found[0];
                        ty = found[1];
                    }
                }
                // Only type 7 is kept; every other type becomes a plain reception.
                stateData[4] = (type == 7) ? type : 0;
            }
        }
        // params[0] records whether the sprite waits in place (3) or runs (1); subMode 2 reads it
        // when mode 4 is reached.
        if (tx == posX && ty == posY) {
            waitFor(Integer.MAX_VALUE);
            params[0] = 3;
        } else {
            setTarget(tx, ty, true);
            params[0] = 1;
        }
        // The starting distances get an extra 6 px so that subMode 2's moving-away test does not
        // fire on the first tick.
        stateData[2] = (Math.abs(posX - camera.posX)) + (6144);
        stateData[3] = (Math.abs(posY - camera.posY)) + (6144);
        stateData[5] = (0);
        stateData[6] = (0);
        subMode = 2;
    }

    final void setModeWait() {
        // Phases 0 and 1 always wait 30 ticks. Phase 3 waits 5..10 and phase 4 waits 10..20 ticks
        // when not busy, and any other phase just idles a sprite that is not busy.
        if ((Game.phase) <= 1) {
            waitFor(30);
        } else if ((Game.phase == 3) && (mode <= 4)) {
            waitFor(Game.randomInt(5, 10));
        } else if ((Game.phase == 4) && (mode <= 4)) {
            waitFor(Game.randomInt(10, 20));
        } else if (mode <= 4) {
            mode = 4;
        }
        // Slot 0 goes to the free role, except in phases 3 and 4 or in variant 2.
        if (((controlType == 0) && (Game.phase != 3)) && (Game.phase != 4) && (Game.variant != 2)) {
            setModeFree();
            return;
        }
        subMode = 4;
    }

    final void setModeLead(int receiver) {
        if (mode <= 4) {
            mode = 4;
        }
        // stateData[1] is the receiver's index in Game.cars; a step of -1 makes the first advance
        // reach step 0.
        stateData[1] = receiver;
        stateData[2] = -1;
        subMode = 5;
    }

    /**
     * Chooses a point on the opponent's side to move to, or starts an
     * overtake right away when already deep enough or blocked too often.
     */
    final void setModeSeek() {
        subMode = 6;
        // An overtake starts at once when the sprite is within 75 px of the opponent's near
        // column, after two consecutive intent-1 picks, or when hasClearShot passes.
        if (((track.opponent.isHome && (posX < track.opponent.minColumn + 76800))) || (((!track.opponent.isHome && (posX > track.opponent.maxColumn - 76800)))) || (track.pendingFlags >= 2) || hasClearShot()) {
            planShot(0, -1);
            track.pendingFlags = (0);
            return;
        }
        int i1;
        int lTarget;
        int i2;
        // Group 1 aims at the last quarter of laneWidth before midX, on its own side.
        if ((group) == 1) {
            i1 = 1;
            int i3 = Game.laneWidth >> 2;
            if ((track.isHome)) {
                lTarget = Game.randomInt(Game.midX - i3, Game.midX);
            } else {
                lTarget = Game.randomInt(Game.midX, Game.midX + i3);
            }
            i2 = (targetY) + (((Game.randomInt(-30, 30) << 10)));
        } else {
            Team c = track;
            // The intent is drawn in proportion to the team's speed, agility and stamina. With 30,
            // 20 and 50, rolls below 30 give 0, rolls of 30..49 give 1 and the rest give 2.
            int lInitiative = Game.randomInt(0, c.speed + c.agility + c.stamina);
            if (lInitiative < c.speed) {
                i1 = 0;
            } else if (lInitiative < c.speed + c.agility) {
                i1 = 1;
            } else {
                i1 = 2;
            }
            // Intent 2 aims between midX and the opponent's near column, never behind the current
            // X.
            if (i1 == 2) {
                if ((c.isHome)) {
                    lTarget = Game.randomInt(Game.midX, c.opponent.minColumn);
                    if ((lTarget) < posX) {
                        lTarget = posX;
                    }
                } else {
                    lTarget = Game.randomInt(c.opponent.maxColumn, Game.midX);
                    if ((lTarget) > posX) {
                        lTarget = posX;
                    }
                }
                i2 = (targetY) + (((Game.randomInt(-30, 30) << 10)));
                c.pendingFlags = 0;
            } else {
                // Intent 0 runs down a wing: X inside the opponent's columns but 50 px short of
                // their far end, and Y 15..65 px from the nearer edge.
                if (i1 == 0) {
                    int i3;
                    i3 = 51200;
                    if ((c.isHome)) {
                        lTarget = Game.randomInt(c.opponent.minColumn, c.opponent.maxColumn - i3);
                    } else {
                        lTarget = Game.randomInt(c.opponent.minColumn + i3, c.opponent.maxColumn);
                    }
                    if ((posY) > Game.midY) {
                        i2 = (Game.bottomEdge) - (((Game.randomInt(15, 65) << 10)));
                    } else {
                        i2 = (Game.topEdge) + (((Game.randomInt(15, 65) << 10)));
                    }
                    c.pendingFlags = 0;
                } else {
                    int i3;
                    i3 = 51200;
                    if ((c.isHome)) {
                        lTarget = Game.randomInt(c.opponent.minColumn, c.opponent.maxColumn - i3);
                    } else {
                        lTarget = Game.randomInt(c.opponent.minColumn + i3, c.opponent.maxColumn);
                    }
                    i2 = (targetY) + (((Game.randomInt(-30, 30) << 10)));
                    c.pendingFlags = (c.pendingFlags) + (1);
                }
            }
        }
        // Y is pulled 10 px inside the edge it crosses.
        if ((i2) < Game.topEdge) {
            i2 = Game.topEdge + 10240;
        }
        if ((i2) > Game.bottomEdge) {
            i2 = Game.bottomEdge - 10240;
        }
        // subMode 6 reads the planned point and the intent from these slots.
        stateData[1] = lTarget;
        stateData[2] = i2;
        stateData[3] = i1;
        // When randomInt(0, 4) gives 0, the run starts after a short wait, and subMode 6 resumes
        // it once the sprite is idle.
        if (Game.randomInt(0, 4) == 0) {
            waitFor(Game.randomInt(2, 5));
        } else {
            setTarget(lTarget, i2, false);
        }
    }

    private void setModeFree() {
        // Stage 0 of the free role, which tracks the camera.
        subMode = 7;
        stateData[1] = 0;
    }

    final void setModeDrive(boolean immediate) {
        subMode = 8;
        // immediate makes this sprite the kicker (stateData[1] 0). A team with canCapture picks
        // its type and flag at random now; other teams leave -1 until input bits set them at stage
        // 0.
        stateData[1] = ((immediate) ? 0 : 1);
        stateData[2] = 0;
        if (track.canCapture) {
            stateData[3] = Game.randomInt(1, 3);
            stateData[4] = ((Game.randomInt(0, 1) == 0)) ? 2 : 1;
        } else {
            stateData[3] = -1;
            stateData[4] = -1;
        }
    }

    /** Speed scaled down by fatigue, using the speedSteps table */
    private int computeSpeed() {
        // Example: fatigue 50 of maxSpeed 100 is 50%, which skips 60 and matches 40, so the speed
        // is 95% of baseSpeed; 4096 gives 3891.
        int pct = fatigue * 100 / maxSpeed;
        int len = speedSteps.length;
        for (int i = 0; i < len; i += 2) {
            if (pct >= speedSteps[i])
                return baseSpeed * speedSteps[i + 1] / 100;
        }
        return (baseSpeed >> 1);
    }

    final int randomTurnFactor() {
        int type = 1;
        // Returns 1 unless randomInt(0, 15 - weight/10) gives 0, then 2 or 3 at random. Weight 100
        // narrows the roll to 0..5.
        if (Game.randomInt(0, 15 - (weight / 10)) == 0) {
            type = ((Game.randomInt(0, 1) == 0)) ? 2 : 3;
        }
        return type;
    }

    final void adjustSpeed(int amount, boolean absolute) {
        if (absolute) {
            // An absolute amount replaces fatigue, otherwise it is added. Either way the result
            // stays within 0..maxSpeed.
            fatigue = amount;
        } else {
            fatigue = fatigue + (amount);
        }
        if ((fatigue) < 0) {
            fatigue = 0;
        }
        if ((fatigue) > maxSpeed) {
            fatigue = maxSpeed;
        }
    }

    private boolean ballInReach() {
        // Compares ground position and jump height with the camera's position and height through
        // Game.inRange.
        return Game.inRange(posX, posY, jumpHeight, camera.posX, camera.posY, camera.height);
    }

    private boolean inTackleReach(RaceCar other) {
        return Game.closeEnough(posX, posY, other.posX, other.posY);
    }

    private boolean tackleConnects() {
        // A holder in slot 0 cannot be tackled.
        if (((camera.target != null) && ((camera.target.controlType == 0)))) {
            return false;
        }
        if ((animator.sequence) == 10) {
            int reachFrom;
            int reachTo;
            if (facing == 0) {
                reachFrom = posX - 20480;
                reachTo = posX;
            } else {
                reachFrom = posX;
                reachTo = posX + 20480;
            }
            // Hit window for the slide: frame 1 only, speed at least 2048, 20 px reach in the
            // facing direction, and camera height between jumpHeight and 8 px above it.
            if ((animator.frame == 1) && (params[1] >= 2048) && (reachTo >= camera.posX - 6144) && (reachFrom <= camera.posX + 6144) && (posY >= camera.posY - 12288) && (posY <= camera.posY + 6144) && (camera.height <= jumpHeight + 8192) && (camera.height >= jumpHeight))
                return true;
            return false;
        }
        // A standing tackle connects whenever Game.closeEnough finds the holder near.
        if ((camera.target != null)) {
            return inTackleReach(camera.target);
        }
        return false;
    }

    private void placeCamera(int dx, int dy) {
        // Puts the camera 12 px ahead in the facing direction and 2 px below the sprite; while
        // moving it goes 2 px further and is turned that way.
        if (facing == 0) {
            if (dx == 0 && dy == 0) {
                camera.posX = posX - 12288;
            } else {
                camera.posX = posX - 12288 - 2048;
                camera.turn(-1);
            }
        } else {
            if (dx == 0 && dy == 0) {
                camera.posX = posX + 12288;
            } else {
                camera.posX = posX + 12288 + 2048;
                camera.turn(1);
            }
        }
        camera.posY = posY + 2048;
    }

    private void tryCatch() {
        // A holder just keeps the camera in front.
        if (camera.target == this) {
            placeCamera(0, 0);
            return;
        }
        int bandTop;
        int bandBottom;
        if (animator.sequence == 37) {
            bandTop = posY - 28672;
            bandBottom = posY;
        } else if (animator.sequence == 39) {
            bandTop = posY;
            bandBottom = posY + 28672;
        } else {
            bandTop = posY - 12288;
            bandBottom = posY + 12288;
        }
        int heightMargin;
        // A straight jump (no dive speed in stateData[4]) reaches 32 px above jumpHeight, and a
        // dive reaches 28 px.
        if (stateData[4] == 0) {
            heightMargin = 32768;
        } else {
            heightMargin = 28672;
        }
        // Catch window: within 12 px in X, a Y band that depends on the dive sequence (37 upper,
        // 39 lower, otherwise ±12 px), and a height from 12 px below to a margin above jumpHeight.
        // It also needs either five camera steps or a heading that faces the sprite.
        if (posX >= camera.posX - 12288 && posX <= camera.posX + 12288 && camera.posY >= bandTop && camera.posY <= bandBottom
                && camera.height <= jumpHeight + heightMargin && camera.height >= jumpHeight - 12288
                && (camera.step >= 5 || facing == 1 && camera.heading >= 90 && camera.heading <= 270
                        || facing == 0 && (camera.heading >= 270 || camera.heading <= 90))
                && animator.sequence != 7 && animator.sequence != 23) {
            // A following sprite keeps the camera only within 80 px of midY and short of 85 px
            // past the limit line; elsewhere it clears.
            if ((mode == 2)) {
                if (((posY > Game.midY - 81920) && (posY < Game.midY + 81920)) && (((track.isHome && (posX < Game.limitHigh + 87040))) || ((!track.isHome && (posX > Game.limitLow - 87040))))) {
                    holdBall();
                } else {
                    clearBall();
                    return;
                }
            } else {
                // stateData[5] allows one attempt per approach. It is cleared in subMode 7 idle
                // ticks, diveAtPenalty and setTargetMode.
                if ((stateData[5]) != 0) {
                    return;
                }
                stateData[5] = 1;
                int lSpeed = (((camera.step < camera.stepCount)) ? (camera.speed - (camera.deceleration * camera.step)) : 0);
                // A camera moving at 10 px or more is deflected when a roll from 0..10 exceeds
                // behaviorLow (7 needs 8 or more), and always in subMode 8. A crouching sprite
                // then restarts its crouch for 7 ticks, as sequence 49 when the camera is at 16 px
                // or higher.
                if (((lSpeed >= 10240) && (Game.randomInt(0, 10) > behaviorLow)) || (subMode == 8)) {
                    camera.lastTarget = this;
                    camera.bounce((facing == 0) ? 2 : 1, 4);
                    if (((mode == 9) && (animator.sequence == 33))) {
                        startAction(((camera.height >= 16384) ? 49 : 33), true, 7);
                        if (subMode == 7) {
                            stateData[1] = 0;
                        }
                    }
                    return;
                } else if (((animator.sequence == 33) || (animator.sequence == 49)) && ((camera.height >= 16384))) {
                    animator.start(48, false);
                    params[1] = Integer.MAX_VALUE;
                } else {
                    // Other catches play the sequence numbered one above the current one.
                    animator.start(animator.sequence + 1, false);
                }
            }
            // The catcher takes hold, and Game.markDone receives the team's side.
            camera.setTarget(this);
            Game.markDone(track.side);
        }
    }

    private void holdBall() {
        // Faces forward, waits pickDelay ticks holding the camera, and enters stage 4 of subMode
        // 7.
        facing = ((track.isHome) ? 1 : 0);
        startAction(34, true, pickDelay());
        stateData[1] = 4;
        placeCamera(0, 0);
    }

    private void clearBall() {
        facing = track.isHome ? 1 : 0;
        // shoot reads params[1] as the wind-up's charge; a clearance has none.
        params[1] = 0;
        // The flag is 0 on a successful rating roll and random 0..3 otherwise; the sprite then
        // enters subMode 7 at stage 0.
        shoot(0, (Game.randomInt(0, 100) < track.rating) ? 0 : Game.randomInt(0, 3));
        startAction(7, false, Integer.MAX_VALUE);
        subMode = 7;
        stateData[1] = 0;
    }

    /** Random wait length depending on the team's priority setting */
    private int pickDelay() {
        if (track.priority == 2)
            return Game.randomInt(30, 50);
        else if (track.priority == 1)
            return Game.randomInt(0, 2);
        else
            return Game.randomInt(15, 30);
    }

    private boolean hasClearShot() {
        // Needs a rating roll, then a position inside the opponent's columns and lanes.
        if (Game.randomInt(0, 100) >= track.rating) {
            return false;
        } else {
            if ((posX >= track.opponent.minColumn) && (posX <= track.opponent.maxColumn) && (posY >= Game.laneMin) && (posY <= Game.laneMax)) {
                int fromX;
                int toX;
                // fromX..toX spans the X range between this sprite and opponent piece 0, ordered
                // by side.
                if (track.isHome) {
                    fromX = posX;
                    toX = track.opponent.pieces[0].posX;
                } else {
                    fromX = track.opponent.pieces[0].posX;
                    toX = posX;
                }
                for (int i = 1; i <= 3; i++) {
                    int x = (track.opponent.pieces[i]).posX;
                    // Any of opponent pieces 1..3 standing between the sprite and piece 0 in X,
                    // within 50 px in Y, blocks the shot.
                    if (((x >= fromX) && (x <= toX)) && (Math.abs(posY - (track.opponent.pieces[i]).posY) < 51200)) {
                        return false;
                    }
                }
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Draws the sprite at the screen position computed by paintShadow and
     * records it in the shared render buffer.
     */
    final void paint(Graphics graphics) {
        if (screenX != Integer.MAX_VALUE) {
            // lift is the jump height in pixels and raises the drawn sprite; flip 2 is the
            // transform passed for facing 1.
            int lift = jumpHeight >> 10;
            int flip = facing == 1 ? 2 : 0;
            TileSet.currentCar = this;
            // Slot 0 uses the team's next palette.
            animator.tiles.paletteIndex = controlType == 0 ? track.colorIndex + 1 : track.colorIndex;
            animator.draw(graphics, screenX, screenY - lift, flip);
            // Each sprite records five shorts at Game.spriteIndex: x, y, lift, the flip ORed into
            // slot 3 so other bits there stay, and sequence << 8 | frame.
            Game.spriteData[Game.spriteIndex] = (short) screenX;
            Game.spriteData[Game.spriteIndex + 1] = (short) screenY;
            Game.spriteData[Game.spriteIndex + 2] = (short) lift;
            Game.spriteData[Game.spriteIndex + 3] |= flip;
            Game.spriteData[Game.spriteIndex + 4] = (short) (animator.sequence << 8 | animator.frame);
            return;
        }
        // Off screen, only x (set to 0) and the frame word (set to -1) are written.
        Game.spriteData[Game.spriteIndex] = 0;
        Game.spriteData[Game.spriteIndex + 4] = -1;
    }

    final void paintAt(Graphics graphics, int x, int y, int lift, int sequence, int frame, int transform) {
        // Draws a given sequence frame instead of the animator's current one, with the same
        // palette rule as paint.
        TileSet.currentCar = this;
        animator.tiles.paletteIndex = controlType == 0 ? track.colorIndex + 1 : track.colorIndex;
        animator.tiles.drawSequenceFrame(graphics, sequence, frame, x, y - lift, transform);
    }

    /** Computes the screen position and draws the shadow if on screen. */
    final void paintShadow(Graphics graphics, int offsetX, int offsetY) {
        // The sprite counts as on screen while its pixel X lies within 6 px of 0..240; only then
        // is screenY updated and the shadow drawn.
        screenX = (posX >> 10) + offsetX;
        if (screenX + 6 > 0 && screenX - 6 < 240) {
            screenY = (posY >> 10) + offsetY;
            Game.shadowTiles.drawGroup(graphics, 0, screenX, screenY, 0);
            return;
        }
        screenX = Integer.MAX_VALUE;
    }

    static void drawShadow(Graphics graphics, int x, int y) {
        // Draws the same shadow group at a given screen point without touching any sprite state.
        Game.shadowTiles.drawGroup(graphics, 0, x, y, 0);
    }
}
