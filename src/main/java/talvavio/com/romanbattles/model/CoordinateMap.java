/*
 * Spatial index for units on a battle map. put files each unit in a set for its 100-by-100 cell,
 * keyed by a string, and keeps a reverse map from the unit to that same set, so a move drops the
 * unit from its old cell without knowing the old coordinates. The cell queries read a coordinate's
 * own cell plus its four side neighbours to find living units of the opposite army, while
 * listOfEnemiesClosestTo scans every cell. closestLookup and collisionMap are filled by
 * CoordinateThread on its own thread and read back through getClosestEnemyUnit, so those answers
 * reflect its last completed pass. Static helpers compute distances, angles and the nearest target
 * for a map army.
 */
package talvavio.com.romanbattles.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import talvavio.com.romanbattles.model.interfaces.AttackableByMapArmy;
import talvavio.com.romanbattles.model.interfaces.MappableCoordinate;
import talvavio.com.romanbattles.view_model.MapArmy;

/**
 * T must also be a SoldierBase at run time, because the queries cast the stored sets and their
 * entries to SoldierBase.
 */
public class CoordinateMap <T extends MappableCoordinate> {


    public int maxMapX;
    public int maxMapY;
    private static final int xLengthCheck = 22;
    /**
     * Maps a cell key from getKey to the set of units whose last put fell in that cell; a cell
     * stays in the map after it empties.
     */
    Map<String, Set<T>> generalLocationMap = new ConcurrentHashMap<String, Set<T>>();
    /**
     * Maps each unit to the very set object it sits in inside generalLocationMap, so removing the
     * unit from this set also removes it from the forward map's cell.
     */
    Map<T, Set<T>> generalLocationReverseMap = new ConcurrentHashMap<T, Set<T>>();
    /**
     * Width and height of a cell; getKey and the neighbour lookups both depend on these values.
     */
    private static final int MAX_X_BUCKET = 100;
    private static final int MAX_Y_BUCKET = 100;

    /**
     * Holds true for a soldier when CoordinateThread found a cached enemy, or else a friend,
     * within CLOSEST_CONSTANT of it on its last pass.
     */
    Map<SoldierBase, Boolean> collisionMap = new ConcurrentHashMap<SoldierBase, Boolean>();

    /**
     * Holds each soldier's nearest-unit queues, written by
     * CoordinateThread.updateClosestUnitContainer and read by its getClosestSoldierFor methods.
     */
    Map<SoldierBase, ClosestLookupContainer> closestLookup = new ConcurrentHashMap<SoldierBase, ClosestLookupContainer>();



    /**
     * Rounds each coordinate down to a multiple of 100 and joins the two, so (250, 99) gives
     * "x200y0" and every unit inside one cell shares a key.
     */
    private String getKey(int x, int y) {
        return "x" + (x - (x % MAX_X_BUCKET)) + "y" + (y - (y % MAX_Y_BUCKET));
    }

    /**
     * Reports whether some other unit in cell key, for which canCountCoordinates holds, lies
     * within valDistance of (x, y). That unit must be at or left of x when
     * includeSmallerXLessThanParamX is set, and at or right of x otherwise. The soldier passed in
     * is skipped by identity.
     */
    private boolean contains(String key, int x, int y, int valDistance, boolean includeSmallerXLessThanParamX, SoldierBase soldierBase) {
        Set<SoldierBase> locationList = (Set<SoldierBase>) generalLocationMap.get(key);
        if (locationList != null) {
            for (Iterator<SoldierBase> iterator = locationList.iterator(); iterator.hasNext();) {
                SoldierBase other = iterator.next();
                if (other.canCountCoordinates() && soldierBase != other) {

                    if (includeSmallerXLessThanParamX) {
                        if (other.getMappableX() <= x && distance(other, x, y) <= valDistance) {
                            return true;
                        }
                    } else {
                        if (other.getMappableX() >= x && distance(other, x, y) <= valDistance) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }


    /**
     * Inserts or moves a unit. The reverse map gives the unit's current set, and the unit is
     * removed from it. The unit is then added to the set for the new cell, which is created as a
     * concurrent set on first use.
     */
    public void put(T soldierBase, int x, int y) {
        // This is null on a unit's first put, so nothing is removed.
        Set<T> oldBucket = generalLocationReverseMap.get(soldierBase);
        if (oldBucket != null) {
            /*Remove the soldier from previous x and y */
            oldBucket.remove(soldierBase);
        }

        String key = getKey(x, y);

        Set<T> bucket = null;
        if (generalLocationMap.containsKey(key)) {
            bucket = generalLocationMap.get(key);
        } else {
            bucket = Collections.newSetFromMap(new ConcurrentHashMap<T, Boolean>());
        }
        bucket.add(soldierBase);
        // The set is stored again even when it already existed; this changes nothing, because it
        // is the same set object.
        generalLocationMap.put(key, bucket);
        // Storing the set itself, not its key, lets the next put remove the unit without
        // recomputing the old cell.
        generalLocationReverseMap.put(soldierBase, bucket);
    }

    /**
     * Finds the nearest living unit of the opposite army. It scans the coordinate's own cell
     * first. It moves on to the +x, -x, +y and -y neighbour cells only while nothing within
     * rangeToSearch has been found, and the best candidate carries over between cells. Diagonal
     * cells are not read. For example, a point at (250, 150) reads x200y100, then x300y100,
     * x100y100, x200y200 and x200y0.
     */
    public SoldierBase getClosestUnitWithinGeneralLocation(final MappableCoordinate mappableCoordinate, int rangeToSearch) {

        String key = getKey(mappableCoordinate.getMappableX(), mappableCoordinate.getMappableY());
        Float closestDistance = null;
        MappableCoordinate resultMappable = null;

        Set<SoldierBase> locationList = (Set<SoldierBase>) generalLocationMap.get(key);
        float valDistance;

        if (locationList != null) {

            for (Iterator<SoldierBase> iterator = locationList.iterator(); iterator.hasNext();) {
                SoldierBase soldierBase = iterator.next();
                // A unit counts as the opposite army when its userArmy flag differs from the
                // coordinate's isUserArmyForMappable.
                if (!soldierBase.dead && soldierBase.userArmy != mappableCoordinate.isUserArmyForMappable()) {
                    valDistance = distance(soldierBase, mappableCoordinate);
                    if (closestDistance == null || valDistance < closestDistance) {
                        closestDistance = valDistance;
                        resultMappable = soldierBase;
                    }
                }
            }
        }

        /* Search surrounding regions */
        if (closestDistance == null || closestDistance > rangeToSearch) {
            // Adding one cell width to x always lands in the next cell, whatever the offset inside
            // the current one.
            locationList = (Set<SoldierBase>) generalLocationMap.get(getKey(mappableCoordinate.getMappableX() + MAX_X_BUCKET, mappableCoordinate.getMappableY()));
            if (locationList != null) {
                for (Iterator<SoldierBase> iterator = locationList.iterator(); iterator.hasNext();) {
                    SoldierBase soldierBase = iterator.next();
                    if (!soldierBase.dead && soldierBase.userArmy != mappableCoordinate.isUserArmyForMappable()) {
                        valDistance = distance(soldierBase, mappableCoordinate);
                        if (closestDistance == null || valDistance < closestDistance) {
                            closestDistance = valDistance;
                            resultMappable = soldierBase;
                        }

                    }
                }
            }
        }

            if (closestDistance == null || closestDistance > rangeToSearch) {
            locationList = (Set<SoldierBase>) generalLocationMap.get(getKey(mappableCoordinate.getMappableX() - MAX_X_BUCKET, mappableCoordinate.getMappableY()));
            if (locationList != null) {
                for (Iterator<SoldierBase> iterator = locationList.iterator(); iterator.hasNext();) {
                  SoldierBase soldierBase = iterator.next();
                    if (!soldierBase.dead && soldierBase.userArmy != mappableCoordinate.isUserArmyForMappable()) {
                        valDistance = distance(soldierBase, mappableCoordinate);
                        if (closestDistance == null || valDistance < closestDistance) {
                            closestDistance = valDistance;
                            resultMappable = soldierBase;
                        }

                    }
                }
            }
        }

            if (closestDistance == null || closestDistance > rangeToSearch) {
            locationList = (Set<SoldierBase>) generalLocationMap.get(getKey(mappableCoordinate.getMappableX(), mappableCoordinate.getMappableY() + MAX_Y_BUCKET));
            if (locationList != null) {
                for (Iterator<SoldierBase> iterator = locationList.iterator(); iterator.hasNext();) {
                   SoldierBase soldierBase = iterator.next();
                    if (!soldierBase.dead && soldierBase.userArmy != mappableCoordinate.isUserArmyForMappable()) {
                        valDistance = distance(soldierBase, mappableCoordinate);
                        if (closestDistance == null || valDistance < closestDistance) {
                            closestDistance = valDistance;
                            resultMappable = soldierBase;
                        }

                    }
                }
            }
        }

            if (closestDistance == null || closestDistance > rangeToSearch) {
            locationList = (Set<SoldierBase>) generalLocationMap.get(getKey(mappableCoordinate.getMappableX(), mappableCoordinate.getMappableY() - MAX_Y_BUCKET));
            if (locationList != null) {
                for (Iterator<SoldierBase> iterator = locationList.iterator(); iterator.hasNext();) {
                    SoldierBase soldierBase = iterator.next();
                    if (!soldierBase.dead && soldierBase.userArmy != mappableCoordinate.isUserArmyForMappable()) {
                        valDistance = distance(soldierBase, mappableCoordinate);
                        if (closestDistance == null || valDistance < closestDistance) {
                            closestDistance = valDistance;
                            resultMappable = soldierBase;
                        }

                    }
                }
            }
        }

        // A nearest unit beyond rangeToSearch is discarded, so null means nothing lies within
        // range in the cells read.
        if (closestDistance == null || closestDistance > rangeToSearch) {
            return null;
        }

        return (SoldierBase) resultMappable;
    }

    /**
     * Appends soldierBase when it is alive, belongs to the opposite army and lies within
     * rangeToSearch. The list is created on the first match, so callers must keep the returned
     * list, which stays null until something qualifies.
     */
    private List<SoldierBase> addUnitToListIfApplicable(SoldierBase soldierBase, int rangeToSearch, MappableCoordinate mappableCoordinate, List<SoldierBase> soldierBaseList) {
        if (!soldierBase.dead && soldierBase.userArmy != mappableCoordinate.isUserArmyForMappable()) {
            if (distance(soldierBase, mappableCoordinate) <= rangeToSearch) {
                if (soldierBaseList  == null) {
                    soldierBaseList = new ArrayList<SoldierBase>();
                }
                soldierBaseList.add(soldierBase);
            }
        }
        return soldierBaseList;
    }


    /**
     * Collects every qualifying unit from the own cell and its four side neighbours, without
     * stopping early. Units come grouped by cell in the order own, +x, -x, +y, -y, not sorted by
     * distance. The result is null rather than an empty list when none qualify.
     */
    public List<SoldierBase> getClosestUnitsWithinGeneralLocation(final MappableCoordinate mappableCoordinate, int rangeToSearch) {

        String key = getKey(mappableCoordinate.getMappableX(), mappableCoordinate.getMappableY());
        List<SoldierBase> soldierBaseList = null;

        Set<SoldierBase> locationList = (Set<SoldierBase>) generalLocationMap.get(key);
        if (locationList != null) {

            for (Iterator<SoldierBase> iterator = locationList.iterator(); iterator.hasNext();) {
                SoldierBase soldierBase = iterator.next();
                soldierBaseList = addUnitToListIfApplicable(soldierBase, rangeToSearch, mappableCoordinate, soldierBaseList);
            }
        }

        /* Search surrounding regions */

        locationList = (Set<SoldierBase>) generalLocationMap.get(getKey(mappableCoordinate.getMappableX() + MAX_X_BUCKET, mappableCoordinate.getMappableY()));
        if (locationList != null) {
            for (Iterator<SoldierBase> iterator = locationList.iterator(); iterator.hasNext();) {
                SoldierBase soldierBase = iterator.next();
                soldierBaseList = addUnitToListIfApplicable(soldierBase, rangeToSearch, mappableCoordinate, soldierBaseList);
            }
        }


        locationList = (Set<SoldierBase>) generalLocationMap.get(getKey(mappableCoordinate.getMappableX() - MAX_X_BUCKET, mappableCoordinate.getMappableY()));
        if (locationList != null) {
            for (Iterator<SoldierBase> iterator = locationList.iterator(); iterator.hasNext();) {
                SoldierBase soldierBase = iterator.next();
                soldierBaseList = addUnitToListIfApplicable(soldierBase, rangeToSearch, mappableCoordinate, soldierBaseList);
            }
        }

        locationList = (Set<SoldierBase>) generalLocationMap.get(getKey(mappableCoordinate.getMappableX(), mappableCoordinate.getMappableY() + MAX_Y_BUCKET));
        if (locationList != null) {
            for (Iterator<SoldierBase> iterator = locationList.iterator(); iterator.hasNext();) {
                SoldierBase soldierBase = iterator.next();
                soldierBaseList = addUnitToListIfApplicable(soldierBase, rangeToSearch, mappableCoordinate, soldierBaseList);
            }
        }

        locationList = (Set<SoldierBase>) generalLocationMap.get(getKey(mappableCoordinate.getMappableX(), mappableCoordinate.getMappableY() - MAX_Y_BUCKET));
        if (locationList != null) {
            for (Iterator<SoldierBase> iterator = locationList.iterator(); iterator.hasNext();) {
                SoldierBase soldierBase = iterator.next();
                soldierBaseList = addUnitToListIfApplicable(soldierBase, rangeToSearch, mappableCoordinate, soldierBaseList);
            }
        }


        return soldierBaseList;
    }


    /**
     * Answers from the cache CoordinateThread built, so the result reflects positions at its last
     * pass.
     */
    public SoldierBase getClosestEnemyUnit(SoldierBase soldierBase) {
        return CoordinateThread.getClosestSoldierForSoldier(soldierBase, this);
    }

    /**
     * Uses the same cache, but returns the oldest cached living enemy whose stored distance is
     * within radius.
     */
    public SoldierBase getClosestEnemyUnit(SoldierBase soldierBase, float radius) {
        return CoordinateThread.getClosestSoldierForSoldier(soldierBase, this, radius);
    }



    /**
     * Computes the Euclidean distance after truncating each coordinate difference to a short.
     */
    public static float distance(SoldierBase soldierBase, SoldierBase other) {

        short xd = (short) (soldierBase.getMappableX() - other.getMappableX());
        short yd = (short) (soldierBase.getMappableY() - other.getMappableY());


        return (float) Math.sqrt((xd * xd) + (yd * yd));
    }

    public static float distance(MappableCoordinate soldierBase, MappableCoordinate other) {

        short xd = (short) (soldierBase.getMappableX() - other.getMappableX());
        short yd = (short) (soldierBase.getMappableY() - other.getMappableY());


        return (float) Math.sqrt((xd * xd) + (yd * yd));
    }

    /**
     * Works like the coordinate form, with (x, y) measured from soldierBase.
     */
    public static float distance(SoldierBase soldierBase, float x, float y) {

        short xd = (short) (x - soldierBase.getMappableX());
        short yd = (short) (y - soldierBase.getMappableY());


        return (float) Math.sqrt((xd * xd) + (yd * yd));
    }

    /**
     * Float differences are truncated toward zero before squaring: distance(0, 0, 3.7, 4.9) uses 3
     * and 4 and returns 5.
     */
    public static float distance(float x, float y, float x1, float y1) {

        short xd = (short) (x1 - x);
        short yd = (short) (y1 - y);


        return (float) Math.sqrt((xd * xd) + (yd * yd));
    }

    /**
     * This offset lifts any coordinate from -1,000,000,000 upward to a non-negative int before
     * packing.
     */
    private static final int SHIFT = 1_000_000_000;

    /**
     * Packs y+SHIFT into the high 32 bits and x+SHIFT into the low 32 bits; for example, (5, 7)
     * gives (1,000,000,007 << 32) | 1,000,000,005.
     */
    private Long keyFor(int x, int y) {
        return (long) (y+SHIFT) << 32 | (x+SHIFT);
    }

    /**
     * Reverses keyFor: the low word minus SHIFT is x and the high word minus SHIFT is y, so
     * coordsFor(keyFor(5, 7)) is {5, 7}.
     */
    private int[] coordsFor(long key) {
        int x = (int) ((key>>>0)&0xFFFFFFFFL)-SHIFT;
        int y = (int) ((key>>>32)&0xFFFFFFFFL)-SHIFT;
        return new int[]{x,y};
    }

    /**
     * Gives the direction from p1 to p2 in whole degrees from 0 to 359, with y flipped. A p2
     * straight to the right of p1 gives 0, and a p2 with the same x and a smaller y gives 90.
     */
    public static short angleOf(SoldierBase p1, SoldierBase p2){
        double deltaY = p1.y - p2.y;
        double deltaX = p2.x - p1.x;
        double angleInDegrees = Math.toDegrees(Math.atan2(deltaY, deltaX));
        // atan2 returns values from -180 to 180, so negative angles are shifted into 0 to 360
        // before truncation.
        if (angleInDegrees < 0){
            angleInDegrees += 360.0;
        }
        return (short) angleInDegrees;
    }


    /**
     * Holds a per-soldier copy of CoordinateThread's buffers, at most five enemy and five friendly
     * Closest entries. The copy matters because the thread clears its buffers for the next
     * soldier.
     */
    public static class ClosestLookupContainer {
        LimitedQueue<CoordinateThread.Closest> closestSoldiers = new LimitedQueue<CoordinateThread.Closest>();
        LimitedQueue<CoordinateThread.Closest> closestFriendlySoldiers = new LimitedQueue<CoordinateThread.Closest>();

        public ClosestLookupContainer(LimitedQueue<CoordinateThread.Closest> closestSoldiers, LimitedQueue<CoordinateThread.Closest> closestFriendlySoldiers) {
            for (CoordinateThread.Closest closest : closestSoldiers) {
                this.closestSoldiers.addAndTrim(closest);
            }
            for (CoordinateThread.Closest closest : closestFriendlySoldiers) {
                this.closestFriendlySoldiers.addAndTrim(closest);
            }
        }


        /**
         * Does not clear first: new entries are appended after the old ones, and each queue is
         * trimmed from the head. For example, four kept entries plus three new ones leave the last
         * old entry and the three new ones.
         */
        public void reset(LimitedQueue<CoordinateThread.Closest> closestSoldiers, LimitedQueue<CoordinateThread.Closest> closestFriendlySoldiers) {
            for (CoordinateThread.Closest closest : closestSoldiers) {
                this.closestSoldiers.addAndTrim(closest);
            }
            for (CoordinateThread.Closest closest : closestFriendlySoldiers) {
                this.closestFriendlySoldiers.addAndTrim(closest);
            }
        }
    }

    /**
     * Scans every cell, not only nearby ones, and returns all living units of the other army
     * within range, in map iteration order. The list is empty, not null, when nothing qualifies.
     */
    public  List<SoldierBase> listOfEnemiesClosestTo(SoldierBase base, double range) {
        ArrayList<SoldierBase> candidates = new ArrayList<SoldierBase>();
        for (Set<T> bucket : generalLocationMap.values()) {
            for (Iterator<T> it = bucket.iterator(); it.hasNext(); ) {
                SoldierBase unit = (SoldierBase) it.next();
                if (unit.userArmy != base.userArmy && !unit.dead) {
                    if (distance(unit, base) <= range) {
                        candidates.add(unit);
                    }
                }
            }
        }
        return candidates;
    }

    /**
     * Picks whichever is nearer: the closest enemy horde or the closest fortification this side
     * may attack. A user army skips USER forts and a non-user army skips ENEMY forts, so NEUTRAL
     * forts are always candidates. Hordes are not filtered. On equal distance the fortification
     * wins, because the army is returned only when strictly closer. The result is null when both
     * lists yield nothing.
     */
    public static AttackableByMapArmy getClosestAttackable(MapArmy mapArmy, List<MapArmy> enemyArmyHordes, List<Fortification> fortificationList, boolean userArmy) {
        MapArmy closestMapArmy = null;
        float closestMapArmyDistance = 0;

        Fortification closestFortification = null;
        float closestFortificationDistance = 0;

        for (MapArmy currentHorde : enemyArmyHordes) {
            // The first horde seeds the minimum, so later hordes have a distance to beat.
            if (closestMapArmy == null) {
                closestMapArmyDistance = distance(mapArmy.x, mapArmy.y, currentHorde.x, currentHorde.y);
                closestMapArmy = currentHorde;
            }
            float currentDistance = distance(mapArmy.x, mapArmy.y, currentHorde.x, currentHorde.y);
            if (currentDistance < closestMapArmyDistance) {
                // Enemy army is closer than currently closest army.
                closestMapArmy = currentHorde;
                closestMapArmyDistance = currentDistance;
            }
        }


        for (Fortification currentFortification : fortificationList) {
            if (!userArmy && currentFortification.state == Fortification.FortState.ENEMY) {
                // This fortification may not be attacked, enemy AI owns it.
            } else if (userArmy && currentFortification.state == Fortification.FortState.USER) {
                // This fortification may not be attacked, user already owns it.
            } else {
                if (closestFortification == null) {
                    // First attackable fortification found.
                    closestFortificationDistance = distance(mapArmy.x, mapArmy.y, currentFortification.x, currentFortification.y);
                    closestFortification = currentFortification;
                }
                float currentDistance = distance(mapArmy.x, mapArmy.y, currentFortification.x, currentFortification.y);
                if (currentDistance < closestFortificationDistance) {
                    // Fortification is closer than currently closest fortification.
                    closestFortification = currentFortification;
                    closestFortificationDistance = currentDistance;
                }
            }
        }

        if (closestMapArmy == null && closestFortification == null) {
            return null;
        } else if (closestMapArmy == null) {
            return closestFortification;
        } else if (closestFortification == null) {
            return closestMapArmy;
        } else if (closestMapArmyDistance < closestFortificationDistance) {
            return closestMapArmy;
        } else {
            return closestFortification;
        }
    }


    /**
     * Bounded queue: addAndTrim appends at the tail, then drops head entries while more than LIMIT
     * (5) remain. The head is therefore the oldest entry kept.
     */
    public static class LimitedQueue<E> extends ConcurrentLinkedQueue<E> {
        private static final int LIMIT = 5;

        public void addAndTrim(E e) {
            super.add(e);
            while (size() > LIMIT) {
                super.remove();
            }
        }
    }
}
