/*
 * Splits an AI-controlled army's companies into a vanguard, two main bodies and a rearguard, and
 * splits the opposing army's companies into a main body and a fringe, all once at construction.
 * Each call to execute then gives orders to every group. The vanguard heads for the opposing main
 * body, both main bodies head for the fringe from opposite ends of its list, and the rearguard
 * stays near the army commander. A company with a dead commander, no living target or a target
 * within range switches to ATTACK_NEAREST; otherwise it is moved to its target's position.
 */
package talvavio.com.romanbattles;

import java.util.ArrayList;
import java.util.List;

import talvavio.com.romanbattles.model.Army;
import talvavio.com.romanbattles.model.Company;
import talvavio.com.romanbattles.model.CoordinateMap;
import talvavio.com.romanbattles.model.SoldierBase;

public class ArtificialIntelligence {

    /**
     * Distance from a company commander to its chosen target below which the company stops
     * marching and attacks the nearest enemy instead; a target 1200 away triggers the attack, one
     * 2000 away a move.
     */
    private static final int SWITCH_TO_ATTACK_NEAREST_DISTANCE = 1700;

    private Army aiArmy;
    private Army opposingArmy;

    /**
     * Companies sent against opposingMain: company 0, or companies 4 and 5 (plus 6 with ten or
     * more companies), or the honour guard when the army has no other companies.
     */
    private List<Company> vanguard = new ArrayList<>();

    /**
     * Companies 1 to 3, sent at the first living target found in opposingFringe.
     */
    private List<Company> main1 = new ArrayList<>();

    /**
     * Companies 6 to 8, or 7 to 9 with ten or more companies, sent at the last living target found
     * in opposingFringe.
     */
    private List<Company> main2 = new ArrayList<Company>();

    /**
     * Honour guard plus either company 4 or company 0, kept close to the army commander.
     */
    private List<Company> rearguard = new ArrayList<>();


    /**
     * Opposing companies clustered around the best-scored enemy commander; stays empty when the
     * opposing army has three or fewer companies.
     */
    private List<Company> opposingMain = new ArrayList<>();

    /**
     * Every other opposing company; also empty with three or fewer opposing companies, which sends
     * main1 and main2 straight to ATTACK_NEAREST.
     */
    private List<Company> opposingFringe = new ArrayList<>();

    /**
     * All grouping happens here and is never redone, so mapSoldiers is only read during this call
     * and is not kept.
     */
    public ArtificialIntelligence(Army aiArmy, Army opposingArmy,CoordinateMap<SoldierBase> mapSoldiers) {
        this.aiArmy = aiArmy;
        this.opposingArmy = opposingArmy;
        divideArmy(mapSoldiers);
    }

    /**
     * Each company sits in one group, so each call sets its order from just one of these three
     * steps.
     */
    public void execute() {
        sendOutTheVanguard();
        attackWithMain();
        holdRearGuard();
    }

    /**
     * The rearguard list also holds the honour guard company, so that company passes through the
     * loop below as well. A rearguard company whose commander is dead attacks the nearest enemy, as
     * execute promises.
     */
    private void holdRearGuard() {
        // Empty only when the army had no companies besides the honour guard, which then sits in
        // the vanguard instead.
        if (!rearguard.isEmpty()) {
            //if the old dude is dead attack with his group
            if (aiArmy.getHonourGuardCompany().getCompanyCommander().dead) {
                // Once the honour guard's commander is down, the whole rearguard drops the hold,
                // even companies whose own commanders live.
                aiArmy.getHonourGuardCompany().setCurrentOrder(Company.CompanyOrder.ATTACK_NEAREST);
                for (Company c : rearguard) {
                    c.setCurrentOrder(Company.CompanyOrder.ATTACK_NEAREST);
                }
            } else {
                //stay close
                aiArmy.getHonourGuardCompany().setCurrentOrder(Company.CompanyOrder.HOLD);
                // The HOLD just given to the honour guard can be replaced by a move order here,
                // because the honour guard is also in this list.
                for (Company c : rearguard) {
                    if (!c.getCompanyCommander().dead) {
                        // A commander more than 200 units away is marched to the army commander's
                        // current spot; within 200 the company holds, so the rearguard regathers
                        // on each call as the army commander moves.
                        if (CoordinateMap.distance(c.getCompanyCommander(), aiArmy.getArmyCommander())>200) {
                            c.setMove(aiArmy.getArmyCommander().getX(), aiArmy.getArmyCommander().getY());
                        } else {
                            c.setCurrentOrder(Company.CompanyOrder.HOLD);
                        }
                    } else {
                        c.setCurrentOrder(Company.CompanyOrder.ATTACK_NEAREST);
                    }
                }
            }
        }
    }

    private void attackWithMain() {
        // With an empty fringe, main one simply attacks the nearest enemy.
        if (!main1.isEmpty()) {
            if (!opposingFringe.isEmpty()) {
                for (Company c : main1) {
                    if (c.getCompanyCommander().dead) {
                        c.setCurrentOrder(Company.CompanyOrder.ATTACK_NEAREST);
                    } else {
                        //find a one guy to go for
                        SoldierBase s = null;
                        // Walks the fringe from the front: a living commander becomes the target;
                        // if the commander is dead, a living soldier is taken; a company with
                        // nobody alive is skipped. s is always null on entry to each pass because
                        // the loop breaks as soon as it is set.
                        for (int x = 0; x < opposingFringe.size(); x++) {
                            Company opposingCompany = opposingFringe.get(x);
                            if (!opposingCompany.getCompanyCommander().dead) {
                                s = opposingCompany.getCompanyCommander();
                            }
                            if (s == null) {
                                // No break here, so the last living soldier in the list becomes
                                // the target.
                                for (SoldierBase sb : opposingCompany.getCompanySoldiers()) {
                                    if (!sb.dead) {
                                        s = sb;
                                    }
                                }
                            }
                            if (s != null) {
                                break;
                            }
                        }

                        if (s != null) {
                            // The distance is taken from this company's own commander, who is
                            // alive on this branch.
                            if (CoordinateMap.distance(c.getCompanyCommander(), s) < SWITCH_TO_ATTACK_NEAREST_DISTANCE) {
                                c.setCurrentOrder(Company.CompanyOrder.ATTACK_NEAREST);
                            } else {
                                c.setMove(s.getX(), s.getY());
                            }
                        } else {
                            // Nobody in the fringe is alive, so fall back to the nearest enemy.
                            c.setCurrentOrder(Company.CompanyOrder.ATTACK_NEAREST);
                        }
                    }
                }
            } else {
                //just attack all
                for (Company c : main1) {
                    c.setCurrentOrder(Company.CompanyOrder.ATTACK_NEAREST);
                }
            }
        }

        if (!main2.isEmpty()) {
            if (!opposingFringe.isEmpty()) {
                for (Company c : main2) {
                    if (c.getCompanyCommander().dead) {
                        c.setCurrentOrder(Company.CompanyOrder.ATTACK_NEAREST);
                    } else {
                        //find a one guy to go for, searching the fringe from the back
                        SoldierBase s = null;
                        // Same search as main one but walking from the last fringe company back to
                        // the first (index x - 1), so with two or more fringe companies that still
                        // have someone alive the two main bodies head for different companies.
                        for (int x = opposingFringe.size(); x > 0; x--) {
                            Company opposingCompany = opposingFringe.get(x - 1);
                            if (!opposingCompany.getCompanyCommander().dead) {
                                s = opposingCompany.getCompanyCommander();
                            }
                            if (s == null) {
                                for (SoldierBase sb : opposingCompany.getCompanySoldiers()) {
                                    if (!sb.dead) {
                                        s = sb;
                                    }
                                }
                            }
                            if (s != null) {
                                break;
                            }
                        }

                        if (s != null) {
                            if (CoordinateMap.distance(c.getCompanyCommander(), s) < SWITCH_TO_ATTACK_NEAREST_DISTANCE) {
                                c.setCurrentOrder(Company.CompanyOrder.ATTACK_NEAREST);
                            } else {
                                c.setMove(s.getX(), s.getY());
                            }
                        } else {
                            c.setCurrentOrder(Company.CompanyOrder.ATTACK_NEAREST);
                        }
                    }
                }
            } else {
                //just attack all
                for (Company c : main2) {
                    c.setCurrentOrder(Company.CompanyOrder.ATTACK_NEAREST);
                }
            }
        }
    }

    private void sendOutTheVanguard() {
        if (!vanguard.isEmpty()) {
            // The vanguard walks opposingMain from its first entry, which divideArmy set to the
            // best-scored opposing company.
            if (!opposingMain.isEmpty()) {
                for (Company c : vanguard) {
                    if (c.getCompanyCommander().dead) {
                        c.setCurrentOrder(Company.CompanyOrder.ATTACK_NEAREST);
                    } else {
                        //find a one guy to go for
                        SoldierBase s = null;
                        for (Company opposingCompany : opposingMain) {
                            if (!opposingCompany.getCompanyCommander().dead) {
                                s = opposingCompany.getCompanyCommander();
                            }
                            if (s == null) {
                                for (SoldierBase sb : opposingCompany.getCompanySoldiers()) {
                                    if (!sb.dead) {
                                        s = sb;
                                    }
                                }
                            }
                            if (s != null) {
                                break;
                            }
                        }

                        if (s != null) {
                            if (CoordinateMap.distance(c.getCompanyCommander(), s) < SWITCH_TO_ATTACK_NEAREST_DISTANCE) {
                                c.setCurrentOrder(Company.CompanyOrder.ATTACK_NEAREST);
                            } else {
                                c.setMove(s.getX(), s.getY());
                            }
                        } else {
                            c.setCurrentOrder(Company.CompanyOrder.ATTACK_NEAREST);
                        }
                    }
                }
            } else {
                //just attack all
                for (Company c : vanguard) {
                    c.setCurrentOrder(Company.CompanyOrder.ATTACK_NEAREST);
                }
            }
        }
    }


    /**
     * Groups depend only on the company count, by index into getArmyCompanies. With 4 companies:
     * vanguard {0}, main1 {1,2,3}. With 5: rearguard also takes 4. With 7: vanguard {4,5}, main1
     * {1,2,3}, main2 {6}, rearguard {honour guard, 0}.
     */
    private void divideArmy(CoordinateMap<SoldierBase> mapSoldiers) {
        int aiArmyCounter = aiArmy.getArmyCompanies().size();

        if (aiArmyCounter > 0) {
            //setup defence
            rearguard.add(aiArmy.getHonourGuardCompany());

            //send the first company out to probe
            vanguard.add(aiArmy.getArmyCompanies().get(0));
            // aiArmyCounter counts companies not yet placed and gates each later step.
            aiArmyCounter--;

            //then main one as follows
            for (int x = 0; x < 3; x++) {
                // Stops early when fewer than three companies remain; with 3 companies in total,
                // main1 gets only 1 and 2.
                if (aiArmyCounter > 0) {
                    main1.add(aiArmy.getArmyCompanies().get(x + 1));
                    aiArmyCounter--;
                } else {
                    break;
                }
            }
            //Create a second lines of defence
            if (aiArmyCounter > 0) {
                rearguard.add(aiArmy.getArmyCompanies().get(4));
                aiArmyCounter--;
                if (aiArmyCounter > 0) {
                    //swap: the first company guards, companies 4 and 5 probe
                    rearguard.remove(aiArmy.getArmyCompanies().get(4));
                    vanguard.remove(aiArmy.getArmyCompanies().get(0));

                    rearguard.add(aiArmy.getArmyCompanies().get(0));
                    vanguard.add(aiArmy.getArmyCompanies().get(4));
                    vanguard.add(aiArmy.getArmyCompanies().get(5));

                    // Accounts for company 5; company 4 was counted before the swap.
                    aiArmyCounter--;
                    //then main one II
                    for (int x = 0; x < 3; x++) {
                        if (aiArmyCounter > 0) {
                            // Indices 6 to 8; with 8 companies in total main2 is {6,7}.
                            main2.add(aiArmy.getArmyCompanies().get(x + 6));
                            aiArmyCounter--;
                        } else {
                            break;
                        }
                    }

                    // Reached only with ten or more companies, leaving main2 as {7,8,9}.
                    if (aiArmyCounter > 0) {
                        //company 6 joins the vanguard, company 9 takes its place in main two
                        main2.remove(aiArmy.getArmyCompanies().get(6));

                        vanguard.add(aiArmy.getArmyCompanies().get(6));
                        main2.add(aiArmy.getArmyCompanies().get(9));
                    }
                }
            }
        } else {
            //no other companies, the honour guard goes forward
            vanguard.add(aiArmy.getHonourGuardCompany());
        }

        //test for opposing group
        if (opposingArmy.getArmyCompanies().size() > 3) {

            //the opposing company with the most soldiers around it is the main body
            Company bestCompany = null;
            // closestEnemies is read only after bestCompany is set, since the null check
            // short-circuits. Only a strictly larger list replaces the best, so ties keep the
            // earlier company.
            List<SoldierBase> closestEnemies = null;
            for (Company e : opposingArmy.getArmyCompanies()) {
                // Each opposing company is scored by the size of the list the soldier map returns
                // for its commander within radius 1000.0.
                List<SoldierBase> l = mapSoldiers.listOfEnemiesClosestTo(e.getCompanyCommander(), 1000.0);
                if (bestCompany == null || l.size() > closestEnemies.size()) {
                    bestCompany = e;
                    closestEnemies = l;
                }
            }

            opposingMain.add(bestCompany);
            // Any opposing company whose commander is in the winning list joins the main body. The
            // contains check keeps bestCompany and others from being added twice.
            for (SoldierBase s : closestEnemies) {
                for (Company enCom : opposingArmy.getArmyCompanies()) {
                    if (s == enCom.getCompanyCommander() && !opposingMain.contains(enCom)) {
                        opposingMain.add(enCom);
                    }
                }
            }

            //rest are fringe
            for (Company company : opposingArmy.getArmyCompanies()) {
                if (!opposingMain.contains(company)) {
                    opposingFringe.add(company);
                }
            }
        }
    }
}
