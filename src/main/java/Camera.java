/*
 * Moves one object through the map in fixed point with 10 fractional bits. Each kick sets a
 * heading, a speed and a vertical velocity. planPath then simulates the whole flight with
 * advance(true) into pathBuffer as (x, y, height) triples and restores the live state, so later
 * live advance calls replay those triples and findPathPoint and getCheckpoint can look ahead along
 * them. Live advance applies each game mode's boundary rules, which bounce and re-plan, call
 * crash, finishRace or retire. setTarget settles contact with a RaceCar, which either holds the
 * object or knocks it into a new path. paintShadow computes the screen position that paint draws
 * at, so it must run first in each frame.
 */
import javax.microedition.lcdui.Graphics;

public final class Camera implements SpriteConstants {

    /**
     * Fixed-point position; tileX and tileY hold these shifted right by 10.
     */
    int   posX;
    int   posY;
    int   height;
    /**
     * Origin of the current path; advance measures offset along heading from this point.
     */
    int   startX;
    int   startY;
    private int   startHeight;
    int   tileX;
    int   tileY;
    int   heading;
    /**
     * Distance travelled along heading since the origin: speed*step - deceleration*step*step/2.
     */
    private int   offset;
    int   speed;
    int   deceleration;
    /**
     * Current step of the path. stepCount = speed/deceleration is the step where the formula's
     * velocity reaches zero; after it the ground position stops changing.
     */
    int   step;
    int   stepCount;
    int   jumpVelocity;
    private int   gravity;
    private int   airTime;
    /**
     * Frame index 0..3, stepped by turn as x crosses two-tile bands; paint draws the car tile
     * group it selects.
     */
    private int   facing;
    RaceCar      target;
    RaceCar      lastTarget;
    Team         zone;
    /**
     * Up to 100 (x, y, height) triples, where triple i is step i of the latest plan.
     */
    private int[] pathBuffer = new int[300];
    private int   pathLength = 0;
    int   landX;
    int   landY;
    /**
     * landTicks, midStep and hitStep stay -1 when the latest plan never reached that event.
     */
    int   landTicks;
    int   midX;
    int   midY;
    int   midStep;
    int   hitX;
    int   hitY;
    int   hitZ;
    int   hitStep;
    boolean hidden = false;
    /**
     * Set by a high hit in setTarget and cleared on landing, so a second high hit needs a landing
     * in between.
     */
    private boolean attacked = false;
    /**
     * Shared by every instance; each findPathPoint or getCheckpoint call overwrites the array the
     * last call returned.
     */
    private static int[] resultBuffer = new int[4];
    private int   screenX;
    private int   screenY;

    /**
     * Resets to rest on the ground at (x, y) with stepCount 0, so advance leaves the ground
     * position alone until a path is planned.
     */
    final void startAt(int x, int y, int z) {
        startX = x;
        posX = x;
        startY = y;
        posY = y;
        stepCount = 0;
        step = 0;
        height = startHeight = 0;
        jumpVelocity = 0;
        airTime = 0;
        gravity = 1024;
        tileX = posX >> 10;
        tileY = posY >> 10;
    }

    /**
     * Moves one step. With presim it evaluates the formulas and only cuts the path short at the
     * map edge; live, it replays recorded triples and then applies the game-mode rules.
     */
    final void advance(boolean presim) {
        step++;
        // Replay stops at step 99 because pathBuffer holds only 100 triples; later steps fall back
        // to the formulas.
        boolean usePath = !presim && step <= stepCount && step < 100;
        int pi = usePath ? step * 3 : -1;
        if (target == null) {
            if (step <= stepCount) {
                if (pi < 0) {
                    // With speed 5120 and deceleration 170, step 30 gives 153600 - 76500 = 77100,
                    // about 75 tiles along the heading.
                    offset = speed * step - (deceleration * step * step >> 1);
                    posX = startX + (offset * Game.dxTable[heading] >> 10);
                    posY = startY + (offset * Game.dyTable[heading] >> 10);
                } else {
                    posX = pathBuffer[pi];
                    posY = pathBuffer[pi + 1];
                }
                // delta has the opposite sign to the x movement across two-tile bands, so
                // turn(-delta) steps facing up when x grows and down when it shrinks. turn reads
                // only the sign, so crossing several bands in one step still turns once.
                int delta = (tileX >> 1) - (posX >> 10 >> 1);
                tileX = posX >> 10;
                tileY = posY >> 10;
                turn(-delta);
            }
        } else {
            // While held by a target the position is not advanced here; only the tile coordinates
            // are refreshed.
            tileX = posX >> 10;
            tileY = posY >> 10;
        }
        // Parabolic height: jumpVelocity 5120 and gravity 1024 give 5120t - 512t², which returns
        // to zero at t = 10.
        if (height > 0 || jumpVelocity != 0) {
            airTime++;
            if (pi < 0)
                height = startHeight + jumpVelocity * airTime - (gravity * airTime * airTime >> 1);
            else
                height = pathBuffer[pi + 2];
            if (height <= 0) {
                height = 0;
                startHeight = height;
                airTime = 0;
                // On landing the upward speed loses a third until its integer part drops below 3.
                // From 5120 that gives 3414, then 2276, and then 0, so the object bounces twice
                // more.
                if (Math.abs(jumpVelocity) >> 10 < 3) jumpVelocity = 0;
                else jumpVelocity -= jumpVelocity / 3;
                attacked = false;
            }
        }
        // The presim branch skips the rules below because they call bounce and planPath, and
        // planPath itself calls advance(true). Leaving the map sets step to stepCount, which ends
        // the simulation loop.
        if (presim) {
            if (step > 0)
                if (posX < 0 || posY < 0 || posX > (Game.mapWidth << 10) || posY > (Game.mapHeight << 10)) step = stepCount;
        } else {
            int railH = Game.heightAt(posX, posY, 0);
            if (Game.gameMode == 7) {
                if (railH >= 0) {
                    // Mode 7 tests nested bands: past the zone by more than 5120 or at least 54272
                    // high calls crash; past the zone or above 49152 with no target puts the
                    // object back against a limit and bounces; any other case calls finishRace.
                    if (posY < Game.zoneTop - 5120 || posY > Game.zoneBottom + 5120 || height >= 54272) {
                        Game.crash();
                    } else if (posY < Game.zoneTop || posY > Game.zoneBottom || height > 49152) {
                        if (target == null) {
                            if (posX < Game.midX) {
                                posX = Game.leftLimit - railH + 6144 + 1;
                                bounce(1, 1);
                            } else {
                                posX = Game.rightLimit + railH - 6144 - 1;
                                bounce(2, 1);
                            }
                        } else {
                            Game.finishRace();
                        }
                    } else {
                        Game.finishRace();
                    }
                } else if (posY - 4096 <= Game.topLimit || posY + 4096 >= Game.bottomLimit) {
                    Game.retire();
                }
            } else if (Game.gameMode == 3 && railH >= 0 && step <= stepCount) {
                if (posX < Game.leftLimit - railH - 35840) {
                    posX = Game.leftLimit - railH - 35840;
                    bounce(1, 2);
                } else if (posX > Game.rightLimit + railH + 35840) {
                    posX = Game.rightLimit + railH + 35840;
                    bounce(2, 2);
                } else if (posY < Game.centerY - 33792) {
                    posY = Game.centerY - 33792;
                    bounce(4, 2);
                } else if (posY > Game.centerY + 33792) {
                    posY = Game.centerY + 33792;
                    bounce(8, 2);
                }
            } else if (step <= stepCount) {
                if (posX < 0) {
                    posX = 0;
                    bounce(1, 0);
                }
                if (posY < (Game.minTileY << 10)) {
                    posY = Game.minTileY << 10;
                    bounce(4, 0);
                }
                if (posX > (Game.mapWidth << 10)) {
                    posX = Game.mapWidth << 10;
                    bounce(2, 0);
                }
                if (posY > (Game.maxTileY << 10)) {
                    posY = Game.maxTileY << 10;
                    bounce(8, 0);
                }
                if (railH >= 0 && height < 54272) {
                    int half = 43008;
                    // Heading 45 snaps to 90. If posX < midX, newH becomes 90 minus 1..30, for
                    // example 78.
                    int snap = (heading >= 0 && heading < 180) ? 90 : 270;
                    int newH;
                    if ((snap == 90 && posX < Game.midX) || (snap == 270 && posX > Game.midX))
                        newH = snap - Game.randomInt(1, 30);
                    else
                        newH = snap + Game.randomInt(1, 30);
                    // Re-plans only within 43008 of centerY. Speed 5120 gives a path of 5120/170 =
                    // 30 steps.
                    if (posY > Game.centerY - half && posY < Game.centerY + half) planPath(newH, 5120, 170, 5120, 1024, 100);
                }
            }
        }
    }

    /**
     * Starts a new path from the current position and records it in pathBuffer together with the
     * landing, mid-height and hit markers.
     */
    private void planPath(int newH, int startSpeed, int accel, int jumpVel, int gravVal,
                          int quality) {
        // Quality 100 gives no spread; quality 60 gives (40 >> 2) = 10, so the heading varies by
        // up to ±10 degrees.
        int maxDelta = (100 - quality) >> 2;
        int varied = newH + Game.randomInt(-maxDelta, maxDelta);
        if (varied >= 360) varied -= 360;
        if (varied < 0) varied += 360;
        heading = varied;
        offset = 0;
        speed = startSpeed;
        deceleration = 170;
        startX = posX;
        startY = posY;
        step = 0;
        stepCount = speed / deceleration;
        // A negative jumpVel keeps the current vertical motion; any other value restarts the arc
        // from the current height.
        if (jumpVel >= 0) {
            jumpVelocity = jumpVel;
            gravity = gravVal;
            startHeight = height;
            airTime = 0;
        }
        // Simulate the whole trajectory into pathBuffer, then restore the current state.
        int origStep = step;
        int origOffset = offset;
        int origPx = posX;
        int origPy = posY;
        int origAir = airTime;
        int origHeight = height;
        int origStartH = startHeight;
        int origJump = jumpVelocity;
        int origFacing = facing;
        boolean origAttacked = attacked;
        landTicks = -1;
        midStep = -1;
        hitStep = -1;
        pathLength = 0;
        // advance increments step first, so starting at -1 makes the first recorded triple step 0.
        step = -1;
        do {
            int prevHeight = height;
            advance(true);
            if (height <= 0 && landTicks < 0) {
                landX = posX;
                landY = posY;
                landTicks = step;
            }
            // First step that descends through height 36864.
            if (prevHeight >= 36864 && height <= 36864 && midStep < 0) {
                midX = posX;
                midY = posY;
                midStep = step;
            }
            // Only the first step within 6144 of a height hit, within 20480 of the zone and at
            // most 69632 high counts.
            if (hitStep < 0 && Game.heightAt(posX, posY, 6144) >= 0 && posY >= Game.zoneTop - 20480 && posY <= Game.zoneBottom + 20480 && height <= 69632) {
                // Takes the triple from the step before the hit. At step 0, with nothing of this
                // plan recorded yet, it is step 0 itself.
                int hp = pathLength - 3;
                hitX = hp < 0 ? posX : pathBuffer[hp];
                hitY = hp < 0 ? posY : pathBuffer[hp + 1];
                hitZ = hp < 0 ? height : pathBuffer[hp + 2];
                hitStep = step - 1;
            }
            pathBuffer[pathLength] = posX;
            pathBuffer[pathLength + 1] = posY;
            pathBuffer[pathLength + 2] = height;
            pathLength += 3;
        } while (step < stepCount && pathLength < 300);
        // The live state is restored to step 0 of the new path, so the next live advance replays
        // triple 1.
        step = origStep;
        offset = origOffset;
        posX = origPx;
        posY = origPy;
        airTime = origAir;
        height = origHeight;
        startHeight = origStartH;
        jumpVelocity = origJump;
        facing = origFacing;
        attacked = origAttacked;
        tileX = posX >> 10;
        tileY = posY >> 10;
        Game.playerCars[0].setModeIdle();
        Game.playerCars[1].setModeIdle();
    }

    /**
     * Picks a speed so that decelerating at 170 covers the straight distance to (tx, ty) in ticks
     * steps. Returns false when already there.
     */
    final boolean moveToward(int tx, int ty, int ticks, int lift, int quality) {
        if (tx == posX && ty == posY) return false;
        // ticks, the number of steps to reach the target, is clamped to 1..50.
        if (ticks <= 0) ticks = 1;
        if (ticks > 50) ticks = 50;
        int targetH = Game.angleTo(posX, posY, tx, ty);
        // Solves distance = speed*ticks - 170*ticks²/2. For distance 20480 over 10 ticks: (20480 +
        // 8500)/10 = 2898.
        int speed = (int) ((Game.distance(posX, posY, tx, ty) + (ticks * 170 * ticks >> 1)) / ticks);
        // A negative result, for example from int overflow, is also replaced by the 12288 cap.
        if (speed < 0 || speed > 12288) speed = 12288;
        planPath(targetH, speed, 170, computeLift(speed, lift), 1024, 100);
        return true;
    }

    /**
     * Heads toward (tx, ty) at maxSpeed without fitting the speed to the distance.
     */
    final boolean moveTowardPoint(int tx, int ty, int maxSpeed, int lift, int quality) {
        if (tx == posX && ty == posY) return false;
        return moveToPoint(Game.angleTo(posX, posY, tx, ty), maxSpeed, lift, quality);
    }

    final boolean moveToPoint(int newH, int speedArg, int lift, int quality) {
        planPath(newH, speedArg, 170, computeLift(speedArg, lift), 1024, quality);
        return true;
    }

    /**
     * Reflects the heading off the walls given by the dir bits, takes the current speed, scales it
     * by kind and re-plans from here.
     */
    final void bounce(int dir, int kind) {
        int oldHeading = heading;
        if ((dir & 1) != 0 && heading > 90 && heading < 270
                || (dir & 2) != 0 && (heading > 270 || heading < 90)) {
            // Bits 1 and 2 mirror about the 90/270 axis. Heading 120 with bit 1 becomes 60;
            // heading 300 with bit 2 gives -120, which wraps to 240.
            heading = 180 - heading;
            if (heading < 0) heading += 360;
        }
        if ((dir & 4) != 0 && heading > 180 && heading < 360
                || (dir & 8) != 0 && heading > 0 && heading < 180) heading = 360 - heading;
        // speed - deceleration*step is the velocity the path has reached at this step.
        speed -= deceleration * step;
        // -1 tells planPath to keep the current vertical motion unless kind 4 picks a new jump.
        int jV = -1;
        int gV = -1;
        if (kind == 1) {
            heading += Game.randomInt(-15, 15);
            if (heading < 0) heading += 360;
            if (heading >= 360) heading -= 360;
            speed >>= 1;
            Game.addDelay(1000);
        } else if (kind == 2) {
            speed /= 3;
        } else if (kind == 0) {
            speed >>= 1;
        } else if (kind == 4) {
            speed >>= 1;
            if (speed > 4096) speed = 4096;
            if (lastTarget != null && lastTarget.mode == 5) {
                if (Game.randomInt(0, 2) == 0) {
                    heading = oldHeading + Game.randomInt(-15, 15);
                    if (heading < 0) heading += 360;
                    if (heading >= 360) heading -= 360;
                }
                if (Game.randomInt(0, 2) == 0) {
                    jV = 5120;
                    gV = 1024;
                }
                if (lastTarget.params[2] == 0) {
                    if (Game.randomInt(0, 2) == 0) {
                        jV = 5120;
                    } else {
                        jV = 8192;
                        speed = 6144;
                    }
                    gV = 1024;
                }
            }
        }
        planPath(heading, speed, 170, jV, gV, 100);
    }

    /**
     * Walks the recorded triples in step order and returns the first one Game.inRange accepts as
     * {x, y, z, step}. It returns null once a triple is farther than the one before on both axes,
     * or when the scan runs out.
     */
    final int[] findPathPoint(int targetX, int targetY, int targetZ) {
        int stepLimit = Math.min(stepCount, 100) * 3;
        int bestDx = Integer.MAX_VALUE;
        int bestDy = Integer.MAX_VALUE;
        for (int i = 0; i < stepLimit; i += 3) {
            int x = pathBuffer[i];
            int y = pathBuffer[i + 1];
            int z = pathBuffer[i + 2];
            if (Game.inRange(targetX, targetY, z, x, y, z)) {
                resultBuffer[0] = x;
                resultBuffer[1] = y;
                resultBuffer[2] = z;
                resultBuffer[3] = i / 3;
                return resultBuffer;
            }
            int ddx = Math.abs(x - targetX);
            int ddy = Math.abs(y - targetY);
            // bestDx and bestDy hold the previous triple's distances, not the smallest seen.
            if (ddx > bestDx && ddy > bestDy) return null;
            bestDx = ddx;
            bestDy = ddy;
        }
        return null;
    }

    /**
     * Returns triple 30 only when the path runs past step 30.
     */
    final int[] getCheckpoint(int idx) {
        if (30 >= stepCount) return null;
        resultBuffer[0] = pathBuffer[90];
        resultBuffer[1] = pathBuffer[91];
        resultBuffer[2] = pathBuffer[92];
        resultBuffer[3] = 30;
        return resultBuffer;
    }

    /**
     * The upward speed of a kick at baseSpeed: lift 0 keeps full speed, 1 keeps two thirds capped
     * at 10240, 2 keeps a third, and any other value keeps a fifth. Each adds a random 0..2048.
     */
    private static int computeLift(int baseSpeed, int lift) {
        int boost = Game.randomInt(0, 2048);
        int finalSpeed;
        if (lift == 0) {
            finalSpeed = baseSpeed + boost;
        } else if (lift == 1) {
            finalSpeed = (baseSpeed << 1) / 3 + boost;
            if (finalSpeed > 10240) finalSpeed = 10240;
        } else if (lift == 2) {
            finalSpeed = baseSpeed / 3 + boost;
        } else {
            finalSpeed = baseSpeed / 5 + boost;
        }
        // Clamping to zero keeps the result a jump request for planPath, where a negative value
        // would mean keeping the current vertical motion.
        if (finalSpeed < 0) finalSpeed = 0;
        return finalSpeed;
    }

    /**
     * Attaches to car or deflects off it, then sets the modes of the target and of the cars in its
     * zone.
     */
    final void setTarget(RaceCar car) {
        if (target != null && target.subMode == 6) target.setModeCheck();
        target = null;
        zone = null;
        if (car != null) {
            // controlType 0 attaches at once and hides the object, returning before the zone
            // handling below.
            if (car.controlType == 0) {
                target = car;
                zone = car.track;
                lastTarget = car;
                hidden = true;
                return;
            }
            // Ignores cars in mode 4 or above, except mode 5 with subMode 2.
            if (car.mode >= 4 && (car.subMode != 2 || car.mode != 5)) return;
            int remaining = 0;
            if (step < stepCount) remaining = speed - deceleration * step;
            // For weight 60 and remaining 8192: 2048 + (40 << 10 >> 4) = 2048 + 2560 = 4608, plus
            // -1024, 0 or 1024; the result is never below 3072.
            int newSpeed = (remaining >> 2) + (100 - car.weight << 10 >> 4)
                    + (Game.randomInt(-1, 1) << 10);
            int newH = (car.facing == 0 ? 180 : 0);
            if (newSpeed < 3072) newSpeed = 3072;
            // Ends the current path, so advance stops moving the object until a new plan starts.
            step = stepCount;
            // A high hit, at most once per flight, knocks the object back toward the side given by
            // car.facing with a 2048 jump.
            if (height >= 16384 && !attacked) {
                if (car.track.canCapture) car.setModeRecover();
                else car.setModeCheck();
                if (car.mode <= 4) {
                    if (remaining >= 14336 && Game.randomInt(0, 4) == 0)
                        car.knockDown(4096, car.facing ^ 1);
                    else car.startAction(42, false, Integer.MAX_VALUE);
                }
                planPath(newH, newSpeed, 170, 2048, 1024, 100);
                attacked = true;
            } else if (remaining < 12289 && jumpVelocity < 6144
                    || (car.track.isHome && car.posX < car.track.minColumn + 76800)
                    || (!car.track.isHome && car.posX > car.track.maxColumn - 76800)) {
                // Held when slow and low enough, or when the car is within 76800 of the track
                // column limit that isHome selects.
                target = car;
                zone = car.track;
                Game.playerCars[0].setModeCheck();
                Game.playerCars[1].setModeCheck();
            } else {
                if (car.track.canCapture) car.setModeRecover();
                else car.setModeCheck();
                car.startAction(28, false, Integer.MAX_VALUE);
                // jumpVel 0 restarts the vertical arc with no lift, so the deflection stays low.
                planPath(newH, newSpeed, 170, 0, 1024, 100);
            }
            lastTarget = car;
        }
        // In a zone without canCapture, every other car in the pieceOffset..pieceLimit range with
        // subMode 0 is switched to check.
        if (target != null && !zone.canCapture) {
            target.setModeIdle();
            int offset = zone.pieceOffset;
            int limit = zone.pieceLimit;
            for (int i = offset; i <= limit; i++)
                if (Game.cars[i] != target && Game.cars[i].subMode == 0) Game.cars[i].setModeCheck();
        }
        if (target != null && zone.canCapture) target.setModeSeek();
    }

    /**
     * Steps facing around 0..3 by the sign of dir only; zero leaves it unchanged.
     */
    final void turn(int dir) {
        if (dir > 0) {
            facing++;
            if (facing >= 4) facing = 0;
        } else if (dir < 0) {
            facing--;
            if (facing < 0) facing = 3;
        }
    }

    /**
     * Uses the screenX and screenY computed by paintShadow. It draws the body raised by height in
     * whole tiles and writes position, height and facing into the current spriteData slot; when
     * hidden it only marks the slot with 0xFF00.
     */
    final void paint(Graphics g) {
        if (hidden) {
            Game.spriteData[Game.spriteIndex + 2] |= 0xFF00;
        } else {
            int h = height >> 10;
            Game.carTiles.drawGroup(g, facing, screenX, screenY - h, 0);
            Game.spriteData[Game.spriteIndex + 3] = (short) screenX;
            Game.spriteData[Game.spriteIndex + 4] = (short) screenY;
            Game.spriteData[Game.spriteIndex + 5] = (short) h;
            Game.spriteData[Game.spriteIndex + 2] |= facing << 8;
        }
    }

    /**
     * Draws a frame group at given screen coordinates without any instance state.
     */
    static void paintSprite(Graphics g, int sx, int sy, int h, int dir) {
        Game.carTiles.drawGroup(g, dir, sx, sy - h, 0);
    }

    /**
     * Sets the screen position from the tile coordinates and the Game offsets.
     */
    final void paintShadow(Graphics g) {
        if (hidden) return;
        screenX = tileX + Game.offsetX;
        screenY = tileY + Game.offsetY;
        // While the target plays animation sequence 2 or 3, the screen x shakes by frame & 3
        // toward the target's facing.
        if (target != null && (target.animator.sequence == 2 || target.animator.sequence == 3)) {
            int f = target.animator.frame & 3;
            // Starts a small hop, which the next advance carries out, when the shake frame is 0
            // and the object rests on the ground.
            if (f == 0 && height == 0 && jumpVelocity == 0) jumpVelocity = 2048;
            screenX += target.facing == 0 ? -f : f;
        }
        Game.shadowTiles.drawGroup(g, 1, screenX, screenY, 0);
    }

    /**
     * Draws the shadow group at given screen coordinates.
     */
    static void paintShadowAt(Graphics g, int sx, int sy) {
        Game.shadowTiles.drawGroup(g, 1, sx, sy, 0);
    }
}
