/*
 * Runs the enemy side of the campaign map at most once every 45 seconds. A pass may spawn a new
 * Gaul army at a random enemy fort, then spends leftover gold topping up small enemy armies, then
 * gives attack orders to enemy armies that are holding. Enemy gold on map.campaignHolder is the
 * budget shared by these steps. All state is static, so every caller shares one timer.
 */
package talvavio.com.romanbattles;

import java.util.ArrayList;
import java.util.List;

import talvavio.com.romanbattles.model.Army;
import talvavio.com.romanbattles.model.Company;
import talvavio.com.romanbattles.model.CoordinateMap;
import talvavio.com.romanbattles.model.Fortification;
import talvavio.com.romanbattles.model.interfaces.AttackableByMapArmy;
import talvavio.com.romanbattles.view_model.MapArmy;

public class CampaignAI {

    /**
     * Set when the class is initialised, so the first pass comes 45000 ms after that.
     */
    private static long lastEnemyThink = System.currentTimeMillis();

    public static void execute(CampaignMap map) {
        // Calls within 45000 ms of the last pass do nothing.
        if ((System.currentTimeMillis() - lastEnemyThink) >= 45000L) {
            lastEnemyThink = System.currentTimeMillis();

            //send out a force from a random enemy fort towards the player
            Fortification spawnFort = null;

            List<Fortification> enemyForts = new ArrayList<>();
            for (Fortification fort : map.campaignHolder.fortifications) {
                if (fort.state == Fortification.FortState.ENEMY) {
                    enemyForts.add(fort);
                }
            }

            //select an enemy fort to spawn from
            if (!enemyForts.isEmpty()) {
                spawnFort = enemyForts.get(Utils.random( 0, enemyForts.size()-1));
            }

            if (spawnFort != null) {
                // A spawn needs at most 8 existing enemy armies and at least 150 gold; 100 is a
                // flat charge and the rest buys companies.
                if (map.campaignHolder.enemyArmies.size() <= 8 && map.campaignHolder.enemyGold >= 150L) {
                    //send a force
                    map.campaignHolder.enemyGold -= 100L;

                    MapArmy mapArmy = new MapArmy();
                    // The new army appears 100 units from the fort along y.
                    mapArmy.y = spawnFort.y + 100;
                    mapArmy.x = spawnFort.x;
                    // Buys as many 50-gold companies as the remaining gold allows: 430 gold drops
                    // to 330, buys 6 companies for 300 and leaves 30. Gold is always under 50
                    // after a spawn, so the reinforcement loop below does not run in the same
                    // pass.
                    int comps = companiesFromGold(map);
                    mapArmy.army = Army.buildArmyOfSize("Gaul Horde", Army.ARMY_TYPES.GAUL, comps);
                    map.campaignHolder.enemyGold -= comps * 50;

                    map.campaignHolder.enemyArmies.add(mapArmy);
                    // The new army is ordered at once against the closest user army or
                    // fortification.
                    mapArmy.attack(CoordinateMap.getClosestAttackable(mapArmy, map.campaignHolder.userArmies, map.campaignHolder.fortifications, false));
                }
            }


            //iterate over existing gaul forces
            //reinforce small forces while there is gold
            for (int x = 0; x < map.campaignHolder.enemyArmies.size() && map.campaignHolder.enemyGold > 100L; x++) {
                // The outer condition stops visiting armies once gold falls to 100 or less.
                MapArmy army = map.campaignHolder.enemyArmies.get(x);
                if (army.stillValid()) {
                    // Only armies under 5 companies are topped up, toward 8, at 50 gold each while
                    // more than 50 remains. An army of 3 with 260 gold gains 5 companies and
                    // leaves 10.
                    if (army.army.getArmyCompanies().size() < 5) {
                        while(army.army.getArmyCompanies().size() < 8 && map.campaignHolder.enemyGold > 50L) {
                            army.army.getArmyCompanies().add(new Company(Army.ARMY_TYPES.GAUL));
                            map.campaignHolder.enemyGold -= 50L;
                        }
                    }
                }
            }

            //find targets
            List<AttackableByMapArmy> attackableTargets = new ArrayList<>();
            attackableTargets.addAll(map.campaignHolder.userArmies);
            attackableTargets.addAll(Fortification.getFortificationType(map.campaignHolder.fortifications, Fortification.FortState.USER));

            //orders
            for (MapArmy army : map.campaignHolder.enemyArmies) {
                // In both branches only valid armies holding position get a new order, so armies
                // already under way keep their target.
                if (Utils.random(1, 10) >= 8) {
                    //simple
                    if (army.valid && army.order == MapArmy.MapArmyOrder.HOLD) {
                        army.attack( CoordinateMap.getClosestAttackable(army, map.campaignHolder.userArmies, map.campaignHolder.fortifications, false));
                    }
                } else {
                    //random target
                    if (army.valid && army.order == MapArmy.MapArmyOrder.HOLD) {
                        if (!attackableTargets.isEmpty()) {
                            // stillValid is checked because the random pick may no longer be
                            // attackable; then the closest target is used instead.
                            AttackableByMapArmy target = attackableTargets.get(Utils.random(0, attackableTargets.size()-1));
                            //attack the random target if it is still valid, otherwise the closest one
                            if (target != null && target.stillValid()) {
                                army.attack(target);
                            } else {
                                army.attack(CoordinateMap.getClosestAttackable(army, map.campaignHolder.userArmies, map.campaignHolder.fortifications, false));
                            }
                        } else {
                            army.attack(CoordinateMap.getClosestAttackable(army, map.campaignHolder.userArmies, map.campaignHolder.fortifications, false));
                        }
                    }
                }
            }
        }
    }

    public static int companiesFromGold(CampaignMap map) {
        // The cast applies to enemyGold before the division, so this is whole companies at 50 gold
        // each; 330 gives 6.
        return (int) map.campaignHolder.enemyGold / 50;
    }
}
