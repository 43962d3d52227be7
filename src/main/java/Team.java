//  CONTENTS:
//  ---------
//  Team class to store stats for a single team.


public final class Team implements SpriteConstants
{
    //  MEMBER VARIABLES  ===============================
    
    int seat;
    /**
     * Team stats from one input record, filled by parsePieces as unsigned values 0 to 255.
     */
    int hp;
    int attack;
    int defense;
    int speed;
    int agility;
    int stamina;
    int rating;
    
    /**
     * Created by parsePieces, one per piece count in the input; linkPieces and the AI methods
     * index it from 0 to 5, so it must hold at least six cars.
     */
    RaceCar[]    pieces;
    
    int row;
    int tier;
    int side;
    /**
     * Base index of this team's six cars in Game.cars: 0 for side 0 and 6 for side 1.
     */
    int pieceOffset;
    int pieceLimit;
    int minColumn;
    int maxColumn;
    boolean         isHome;
    boolean         canCapture;
    boolean         passAssigned;
    int             colorIndex;
    
    Team  opponent;
    /**
     * Set by updatePriority from how far this team's row is from the other team's row.
     */
    int priority;
    

    private int cooldown;
    /**
     * Refreshed by updateTarget from the camera position.
     */
    RaceCar target;
    boolean canAttack;
    
    //  Plan moves.
    int pendingFlags;
    int defaultRange;
    int moveFlags;
    int targetX;
    int targetY;
    int targetZ;
    
    
    //  MEMBER FUNCTIONS  ===============================

    public Team(int side, int seat)
    {
        this.seat = seat;
        this.side = side;
        // Side 0 uses car slots 0 to 5 and side 1 uses slots 6 to 11, so the two teams never share
        // entries in Game.cars.
        if (side == 0)
        {
            pieceOffset = 0;
            pieceLimit = 5;
        }
        else
        {
            pieceOffset = 6;
            pieceLimit = 11;
        }
        
        cooldown = 0;
        //  Attacking etc.
        priority = 0;
        // Copied from Game once, so a later change to Game.defaultRange does not reach a team that
        // already exists.
        defaultRange = Game.defaultRange;
        moveFlags = 0;
    }
    //  end constructor.


    //  Create player pieces.  ----------------------  START

    final void parsePieces(byte[] input, int offset)
    {
        //  Team stats are read from fixed positions; the pieces follow from [offset + 11].
        offset += 2;
        // The offset only advances here; the stats are read from absolute indices 3 to 10 of
        // input, and the total step of 11 moves offset to the first piece record.
        ++offset;
        ++offset;
        int pieceCount = input[3] & 0xFF;
        ++offset;
        hp = input[4] & 0xFF;
        ++offset;
        // Defense and attack both take the same byte.
        defense = attack = input[5] & 0xFF;
        ++offset;
        speed = input[6] & 0xFF;
        ++offset;
        agility = input[7] & 0xFF;
        ++offset;
        stamina = input[8] & 0xFF;
        //  Reserved.
        ++offset;
        ++offset;
        rating = input[10] & 0xFF;

        //  Load pieces.
        pieces = new RaceCar[pieceCount];

        // Each piece record is 9 bytes: with offset 0 the loop loads pieces from bytes 11, 20, 29
        // and on.
        for (int j = 0; j < pieces.length; ++j)
        {
            pieces[j] = new RaceCar(this);
            pieces[j].load(input, offset);
            pieces[j].lane = j;

            offset += 9;
        }
        //  end for loop.
    }
    //  end parsePieces().

    final void linkPieces()
    {
        //  6 pieces.
        for (int j = 0; j < 6; j++)
        {
            // Exactly six cars are linked whatever the piece count, so fewer than six parsed
            // pieces throws ArrayIndexOutOfBoundsException.
            Game.cars[j + pieceOffset] = pieces[j];
            pieces[j].controlType = j;
            //////  Link to cars[], etc.
            pieces[j].camera = Game.camera;

            //  Group by the table entry for this piece and the team's attack value.
            int attk = RaceCar.offsetTable[2*(j + 6*attack)];
            // The table index steps by 12 per attack point; for example, attack 3 and j 2 read
            // entry 2*(2+18) = 40. A value of 0 gives group 0, other values below 30 give group 1,
            // 30 to 59 give group 2, and the rest give group 3.
            if (attk == 0)
                pieces[j].group = 0;
            else if (attk < 30)
                pieces[j].group = 1;
            else if (attk < 60)
                pieces[j].group = 2;
            else
                pieces[j].group = 3;
        }
        //  end for loop.
    }
    //  end linkPieces().

    //  Create player pieces.  ----------------------  FINISH


    //  Target lead car/respond.
    final void updateTarget()
    {
        if (Game.phase != 7)
            return;

        // For side 0 the mask test always passes; for side 1 it passes only on odd ticks, so the
        // second team searches half as often.
        if ((Game.tick & side) == side)
            target = Game.findCar(Game.camera.posX, Game.camera.posY, this, null);

        // 15 >> side gives 15 for side 0 and 7 for side 1, so each team responds once every 16
        // ticks, eight ticks apart from the other.
        if (Game.tick % 16 == (15 >> side))
        {
            //  Check whether to respond to target move.
            applyMove(-1, false);
        }

        //  Take over any pending move flags.
        if ((targetY & 0x3fde) != 0)
            moveFlags = targetY;
    }

    final void updatePriority()
    {
        if (Game.raceState == 0)
        {
            priority = 0;
            return;
        }
        
        int enemyRow = Game.teams[side ^ 1].row;
        // With enemyRow 5, rows 6 and 7 give priority 2, rows 2 to 4 give 1, and row 5 or any row
        // outside 2 to 7 gives 0.
        if (row > enemyRow + 2 || row == enemyRow || row < (enemyRow - 3))
        {
            priority = 0;
        }
        else if (row > enemyRow)
        {
            priority = 2;
        }
        else
        {
            priority = 1;
        }
    }
    //  end updatePriority().
    

    //  AI behaviour.
    final void decideMove()
    {
        if (Game.phase != 7)
            return;

        if (Game.raceState == 2)
            return;

        // Runs before the canAttack and hitStep checks, so the lead piece plans its intercept even
        // when the team cannot act.
        pieces[0].planIntercept();
        
        Camera camera = Game.camera;
        RaceCar car;
        
        if (canAttack  ==  false)
            return;

        if (camera.hitStep >= 0  &&  camera.hitStep <= 15)
            return;

        //  Group.
        for (int i = 1; i < 6; ++i)
        {
            // Starts at index 1, so the lead piece is not reset here.
            if (pieces[i].subMode == 3)
            {
                pieces[i].setModeCheck();
            }
        }

        if (camera.midStep >= 0)
        {
            if (!canCapture)
            {
                car = Game.findCar(camera.landX, camera.landY, this, pieces[0]);
                if (car != null)
                {
                    car.setTargetMode(camera.landX, camera.landY, 0);
                }
                return;
            }
            else if (camera.midX >= minColumn  &&  camera.midX <= maxColumn  &&
                     camera.midY >= Game.laneMin  &&  camera.midY <= Game.laneMax)
            {
                car = Game.findCar(camera.midX, camera.midY, this, pieces[0]);
                if (car != null)
                {
                    boolean attack = false;
                    RaceCar rival = Game.findCar(camera.midX, camera.midY, opponent, null);
                    if (rival != null)
                    {
                        // The distance is scaled down by 6144 to compare it with midStep.
                        if (Game.distance(rival.posX, rival.posY, camera.midX, camera.midY) / 6144 < camera.midStep)
                            attack = true;
                    }

                    // Chases the mid point when a close rival passes the rating roll, or on a
                    // separate random roll; otherwise the car heads for the landing point with no
                    // turn factor.
                    if ((attack  &&  Game.randomInt(0, 100) < rating)  ||  Game.randomInt(0, 2) == 0)
                    {
                        car.setTargetMode(camera.midX, camera.midY, car.randomTurnFactor());
                    }
                    else
                    {
                        car.setTargetMode(camera.landX, camera.landY, 0);
                    }
                }
            }
            else if ((camera.midX >= opponent.minColumn  &&  camera.midX <= opponent.maxColumn  &&
                      camera.midY >= Game.laneMin  &&  camera.midY <= Game.laneMax  &&
                      Game.randomInt(0, 100) < rating  &&  Game.randomInt(0, 4) != 0)  ||
                     Game.randomInt(0, 8) == 0)
            {
                car = Game.findCar(camera.midX, camera.midY, this, pieces[0]);
                if (car != null)
                {
                    car.setTargetMode(camera.midX, camera.midY, car.randomTurnFactor());
                }
            }
            else
            {
                car = Game.findCar(camera.landX, camera.landY, this, pieces[0]);
                if (car != null)
                {
                    car.setTargetMode(camera.landX, camera.landY, 0);
                }
            }
            return;
        }
        else if (canCapture  &&  Game.randomInt(0, 100) < rating)
        {
            // getCheckpoint may return null, so no car is sent then.
            int[] next = camera.getCheckpoint(30);
            if (next != null)
            {
                car = Game.findCar(next[0], next[1], this, pieces[0]);
                if (car != null)
                    car.setTargetMode(next[0], next[1], 0);
            }
        }
    }
    //  end decideMove().

    final void clearStall()
    {
        if (pieces[0].subMode == 7)
        {
            // A stall counter below 3 makes the lead piece idle; the counter is then cleared in
            // either case.
            if (pieces[0].stateData[1] < 3)
                pieces[0].idle();

            pieces[0].stateData[1] = 0;
        }
    }

    //  Cue players to move.
    final void applyMove(int move, boolean touch)
    {
        //  -1: derive the move from the camera position.
        if (move == -1)
        {
            //  Move section = depth * 100/[trackWidth].
            move = (Game.camera.posX - Game.startX) * 100 / Game.trackWidth;
            // With posX - startX = 300 and trackWidth 1000, move is 30; a home team gets 15 + 50 =
            // 65 and an away team 70, giving 35 + 50 = 85. trackWidth must not be zero.
            if (!isHome)
                move = 100 - move;
            //  Get 50%-100% range.
            move = (move >> 1) + 50;
        }

        //  Move team members.
        for (int i = 0; i < 6; ++i)
        {
            pieces[i].updateTarget(move, false);
        }
    }
    //  end applyMove().

    final void setTarget(int range, int action, int lane)
    {
        // targetY doubles as the action flags that updateTarget copies into moveFlags when they
        // have any of its masked bits set.
        targetX = range;
        targetY = action;
        targetZ = lane;
    }
}
