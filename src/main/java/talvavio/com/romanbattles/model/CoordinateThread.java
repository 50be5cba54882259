/*
 * Background worker that keeps CoordinateMap's per-soldier caches up to date. Every 400 ms, while
 * running holds, it scans both armies in full and builds, for each living soldier, a short queue
 * of successively nearer enemies and friends, which it stores in closestLookup. Only after that
 * does it set each soldier's collisionMap flag from those queues, so the flags use the same pass.
 * The static getClosestSoldierForSoldier methods answer later lookups from the cached queues, so
 * their distances can lag current positions by one pass.
 */
package talvavio.com.romanbattles.model;

public class CoordinateThread extends MyThread {

    public CoordinateMap coordinateMap;
    public Army userArmy, enemyArmy;
    /**
     * Radius used for the collision flags.
     */
    public static final int CLOSEST_CONSTANT = 8;


    public CoordinateThread(CoordinateMap coordinateMap, Army userArmy, Army enemyArmy) {
        this.coordinateMap = coordinateMap;
        this.userArmy = userArmy;
        this.enemyArmy = enemyArmy;
    }


    @Override
    public void run() {

        // The whole loop holds this object's monitor, so any other code synchronizing on this
        // thread waits until the loop ends.
        synchronized (this) {

            while (running) {
                updateClosest();
                updateCollisionMap();
                try {
                    Thread.sleep(400);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void updateCollisionMap() {
        updateCollisionMap(userArmy);
        updateCollisionMap(enemyArmy);
    }

    private void updateCollisionMap(Army army) {

        for (SoldierBase soldierBase : army.getWholeArmy()) {
            // Stores true when a cached enemy, or else a cached friend, stands within 8 of the
            // soldier's current position.
            coordinateMap.collisionMap.put(soldierBase, getClosestSoldierForSoldierIncludingFriendly(soldierBase, coordinateMap, CLOSEST_CONSTANT) != null);
        }
    }

    private void updateClosest() {
        updateMap(userArmy, enemyArmy);
        updateMap(enemyArmy, userArmy);
    }

    /**
     * For each living soldier in army, scans all of enemyArmy and then all of army. Each enemy
     * strictly nearer than the best so far is appended, so the tail of closestBuffer holds the
     * nearest: enemies met at 30, 20, 25 and 10 give entries 30, 20 and 10. The queue keeps only
     * the last five such improvements. Friends are handled the same way, excluding the soldier
     * itself.
     */
    public void updateMap(Army army, Army enemyArmy) {
        for (SoldierBase soldierBase : army.getWholeArmy()) {
            if (!soldierBase.dead) {
                // The buffers are shared across soldiers, so they are emptied before each one.
                closestBuffer.clear();
                closestFriendlyBuffer.clear();
                Float soldierClosest = null;
                Float soldierClosestFriendly = null;
                for (SoldierBase enemySoldier : enemyArmy.getWholeArmy()) {
                    if (enemySoldier.userArmy != soldierBase.userArmy && !enemySoldier.dead) {
                        float dist = coordinateMap.distance(enemySoldier, soldierBase);
                        if (soldierClosest == null || dist < soldierClosest) {
                            soldierClosest = dist;
                            closestBuffer.add(new Closest(soldierClosest, enemySoldier));
                        }
                    }
                }

                for (SoldierBase friendly : army.getWholeArmy()) {
                    if (friendly.userArmy == soldierBase.userArmy && !friendly.dead && friendly != soldierBase) {
                        float dist = coordinateMap.distance(friendly, soldierBase);
                        if (soldierClosestFriendly == null || dist < soldierClosestFriendly) {
                            soldierClosestFriendly = dist;
                            closestFriendlyBuffer.add(new Closest(soldierClosestFriendly, friendly));
                        }
                    }
                }

                updateClosestUnitContainer(soldierBase);

            }
        }
    }

    /**
     * Pairs the distance measured during the pass with the unit it was measured to.
     */
    public static class Closest {
        float distance;
        SoldierBase soldierBase;

        public Closest(float distance, SoldierBase soldierBase) {
            this.distance = distance;
            this.soldierBase = soldierBase;
        }
    }

    /* Successively closer enemy and friendly units found in the last pass, at most 5 each */
    CoordinateMap.LimitedQueue<Closest> closestBuffer = new CoordinateMap.LimitedQueue<Closest>();
    CoordinateMap.LimitedQueue<Closest> closestFriendlyBuffer = new CoordinateMap.LimitedQueue<Closest>();

    /**
     * A soldier's first pass creates its container; later passes append through reset, which trims
     * each queue back to five entries.
     */
    public void updateClosestUnitContainer(SoldierBase soldierBase) {
        if (closestBuffer != null && closestFriendlyBuffer != null) {
            CoordinateMap.ClosestLookupContainer container = (CoordinateMap.ClosestLookupContainer) coordinateMap.closestLookup.get(soldierBase);
            if (container == null) {
                container = new CoordinateMap.ClosestLookupContainer(closestBuffer, closestFriendlyBuffer);
                coordinateMap.closestLookup.put(soldierBase, container);
            } else {
                container.reset(closestBuffer, closestFriendlyBuffer);
            }
        }
    }

    /**
     * Returns the living cached enemy with the smallest stored distance, with the earlier entry
     * winning ties. It returns null when there is no container or no living entry.
     */
    public static SoldierBase getClosestSoldierForSoldier(SoldierBase soldierBase, CoordinateMap coordinateMap) {
        CoordinateMap.ClosestLookupContainer container;
        container = (CoordinateMap.ClosestLookupContainer) coordinateMap.closestLookup.get(soldierBase);
        Float distance = null;
        SoldierBase closestSoldierBase = null;
        if (container != null) {
            for (Closest closest : container.closestSoldiers) {
                if (!closest.soldierBase.dead) {
                    if (distance == null) {
                        closestSoldierBase = closest.soldierBase;
                        distance = closest.distance;
                    } else {
                        if (closest.distance < distance) {
                            closestSoldierBase = closest.soldierBase;
                            distance = closest.distance;
                        }
                    }
                }
            }
        }
        return closestSoldierBase;
    }



    /**
     * Returns the first living entry in queue order, oldest first, whose stored distance is at
     * most maxDistance, which need not be the nearest. For example, entries 30, 20 and 10 with
     * maxDistance 25 give the unit at 20.
     */
    public static SoldierBase getClosestSoldierForSoldier(SoldierBase soldierBase, CoordinateMap coordinateMap, float maxDistance) {
        CoordinateMap.ClosestLookupContainer container;
        container = (CoordinateMap.ClosestLookupContainer) coordinateMap.closestLookup.get(soldierBase);
        if (container != null) {
            for (CoordinateThread.Closest closest : container.closestSoldiers) {
                if (!closest.soldierBase.dead && closest.distance <= maxDistance) {
                    return closest.soldierBase;
                }
            }
        }
        return null;
    }

    /**
     * Checks enemies first and falls back to friendly units, using the same first-match order as
     * the overload above, but measures the cached units from where both stand now.
     */
    public static SoldierBase getClosestSoldierForSoldierIncludingFriendly(SoldierBase soldierBase, CoordinateMap coordinateMap, float maxDistance) {
        CoordinateMap.ClosestLookupContainer container;
        container = (CoordinateMap.ClosestLookupContainer) coordinateMap.closestLookup.get(soldierBase);
        if (container != null) {
            for (CoordinateThread.Closest closest : container.closestSoldiers) {
                if (!closest.soldierBase.dead && CoordinateMap.distance(closest.soldierBase, soldierBase) <= maxDistance) {
                    return closest.soldierBase;
                }
            }

            for (CoordinateThread.Closest closest : container.closestFriendlySoldiers) {
                if (!closest.soldierBase.dead && CoordinateMap.distance(closest.soldierBase, soldierBase) <= maxDistance) {
                    return closest.soldierBase;
                }
            }
        }
        return null;
    }
}
