/*
 * Groups soldiers under a commander and moves them as one unit according to a standing order. A
 * company can be generated for an army type, built from a given commander and list, or read from
 * JSON; the generated and JSON forms put the commander at index 0 as the same object as
 * companyCommander. update turns the order and move target into a position for each living
 * soldier, laying them out in columns of 20 for MOVE_TO and REGROUP, and then calls each soldier's
 * update and correction. The static performUpdate flag pauses every company at once.
 */
package talvavio.com.romanbattles.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import talvavio.com.romanbattles.model.Army.ARMY_TYPES;
import talvavio.com.romanbattles.model.SoldierBase.SOLDIER_TYPE;

public class Company implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<SoldierBase> companySoldiers = new ArrayList<>();
    private SoldierBase companyCommander;
    private CompanyOrder currentOrder = CompanyOrder.HOLD;
    private float moveX, moveY;
    private String name = null;

    /**
     * Static and so shared by every Company; while it is false, update moves and corrects no
     * soldier.
     */
    public static transient boolean performUpdate = true;

    public enum CompanyOrder {
        HOLD, ADVANCE, RETREAT, ATTACK_NEAREST, MOVE_TO, REGROUP
    }

    private Company() {

    }

    public Company(ARMY_TYPES armyType) {
        // createCommander adds the commander to the list first, so it sits at index 0 ahead of the
        // generated soldiers.
        this.companyCommander = createCommander(armyType, this.companySoldiers);
        createCompanyAuto(armyType, this.companySoldiers);
    }

    public Company(SoldierBase companyCommander, List<SoldierBase> companySoldiers) {
        this.companyCommander = companyCommander;
        this.companySoldiers = companySoldiers;
        // The list is stored as given, not copied. The commander is added only when the list is
        // empty, so a non-empty list must already contain it.
        if (companySoldiers.isEmpty()) {
            companySoldiers.add(companyCommander);
        }
    }

    /**
     * Only the commander, name and soldiers are written, so a restored company starts in HOLD with
     * a move target of (0, 0).
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject data = new JSONObject();
        // putOpt skips null values, so a missing commander or name leaves its key out, and
        // fromJSON then reads it back as null.
        data.putOpt("comp_commander", companyCommander == null ? null : companyCommander.toJSON());

        JSONArray soldiers = new JSONArray();
        for (SoldierBase base : companySoldiers) {
            // The identity check writes the commander once under comp_commander and keeps it out
            // of the soldiers array.
            if (base != companyCommander) {
                soldiers.put(base.toJSON());
            }
        }
        data.putOpt("comp_name", name);
        data.put("soldiers", soldiers);

        return data;
    }

    public static Company fromJSON(JSONObject data) throws JSONException {
        Company comp = new Company();
        comp.name = data.optString("comp_name", null);
        comp.companyCommander = data.has("comp_commander") ? SoldierBase.fromJSON(data.getJSONObject("comp_commander")) : null;
        JSONArray soldiers = data.getJSONArray("soldiers");
        for (int i = 0; i < soldiers.length(); i++) {
            comp.companySoldiers.add(SoldierBase.fromJSON(soldiers.getJSONObject(i)));
        }

        // Restores the constructor layout with the commander at index 0, when there is one.
        if (comp.companyCommander != null) {
            comp.companySoldiers.add(0, comp.companyCommander);
        }
        return comp;
    }

    public static List<Company> fromJSON(JSONArray arr) throws JSONException {
        List<Company> list = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            list.add(fromJSON(arr.getJSONObject(i)));
        }
        return list;
    }

    public void forEverySoldierExecute(SoldierCallback callback) {
        for (SoldierBase base : getCompanySoldiers()) {
            callback.execute(base);
        }
    }

    private static SoldierBase createCommander(ARMY_TYPES armyType, List<SoldierBase> team) {
        SoldierBase base = null;
        switch (armyType) {
            case ROMAN:
                base = createSoldier(SOLDIER_TYPE.MELEE, MeleeBase.MELEE_TYPES.ROMAN_CENTURION);
                break;
            case GAUL:
                base = createSoldier(SOLDIER_TYPE.MELEE, MeleeBase.MELEE_TYPES.GAUL_BESERKER);
                break;
        }
        team.add(base);

        return base;
    }

    private static void createCompanyAuto(ARMY_TYPES armyType, List<SoldierBase> team) {
        byte count = 0;

        switch (armyType) {
            case ROMAN:
                // A single draw picks the kind of the whole company: above 0.6 (40%) legionaries,
                // above 0.4 (20%) spearmen, above 0.2 (20%) archers, above 0.1 (10%) equites, and
                // otherwise (10%) praetorians. Each kind gets 100 soldiers and all but the equites
                // also get a signifier, so with the commander a company holds 102 soldiers, or 101
                // for equites.
                double d = Math.random();
                if (d > 0.6) {
                    while (count < 100) {
                        team.add(createSoldier(SOLDIER_TYPE.MELEE, MeleeBase.MELEE_TYPES.ROMAN_LEGIONARY));
                        count++;
                    }
                    team.add(createSoldier(SOLDIER_TYPE.MELEE, MeleeBase.MELEE_TYPES.ROMAN_SIGNIFIER));
                } else if (d > .40) {
                    while (count < 100) {
                        team.add(createSoldier(SOLDIER_TYPE.SPEAR, SpearBase.SPEAR_TYPES.ROMAN_AUX_SPEARMAN));
                        count++;
                    }
                    team.add(createSoldier(SOLDIER_TYPE.MELEE, MeleeBase.MELEE_TYPES.ROMAN_SIGNIFIER));
                } else if (d > .20) {
                    while (count < 100) {
                        team.add(createSoldier(SOLDIER_TYPE.RANGE, RangeBase.RANGE_TYPES.ROMAN_AUX_ARCHER));
                        count++;
                    }
                    team.add(createSoldier(SOLDIER_TYPE.MELEE, MeleeBase.MELEE_TYPES.ROMAN_SIGNIFIER));
                } else if (d > .10) {
                    while (count < 100) {
                        team.add(createSoldier(SOLDIER_TYPE.CAV, CavBase.CAV_TYPES.ROMAN_EQUITE));
                        count++;
                    }
                } else {
                    while (count < 100) {
                        team.add(createSoldier(SOLDIER_TYPE.MELEE, MeleeBase.MELEE_TYPES.ROMAN_PRAETORIAN));
                        count++;
                    }
                    team.add(createSoldier(SOLDIER_TYPE.MELEE, MeleeBase.MELEE_TYPES.ROMAN_SIGNIFIER));
                }

                break;
            case GAUL:
                // Unlike the Roman case, each of the 100 soldiers gets its own random base type
                // and then a random sub-type from that type's Gaul set, so the company holds 101
                // with the commander.
                while (count < 100) {
                    // The cast truncates the product to an index from 0 to length - 1, and the + 1
                    // - 1 cancels out; any type other than RANGE, CAV and SPEAR falls to the melee
                    // default.
                    SOLDIER_TYPE type = SOLDIER_TYPE.values()[(byte) (Math.random() * SOLDIER_TYPE.values().length) + 1 - 1];
                    switch (type) {
                        case RANGE:
                            team.add(createSoldier(SOLDIER_TYPE.RANGE, new ArrayList<>(RangeBase.GAUL_TYPES).get((byte) (Math.random() * RangeBase.GAUL_TYPES.size()) + 1 - 1)));
                            break;
                        case CAV:
                            team.add(createSoldier(SOLDIER_TYPE.CAV, new ArrayList<>(CavBase.GAUL_TYPES).get((byte) (Math.random() * CavBase.GAUL_TYPES.size()) + 1 - 1)));
                            break;
                        case SPEAR:
                            team.add(createSoldier(SOLDIER_TYPE.SPEAR, new ArrayList<>(SpearBase.GAUL_TYPES).get((byte) (Math.random() * SpearBase.GAUL_TYPES.size()) + 1 - 1)));
                            break;
                        default:
                            team.add(createSoldier(SOLDIER_TYPE.MELEE, new ArrayList<>(MeleeBase.GAUL_MELEE_TYPES).get((byte) (Math.random() * MeleeBase.GAUL_MELEE_TYPES.size()) + 1 - 1)));
                            break;
                    }
                    count++;
                }
                break;
        }
    }

    protected static SoldierBase createSoldier(SOLDIER_TYPE baseType, SubSoldierType subType) {
        switch (baseType) {
            case RANGE:
                return new RangeBase(subType);
            case MELEE:
                return new MeleeBase(subType);
            case SPEAR:
                return new SpearBase(subType);
            case CAV:
                return new CavBase(subType);
        }

        return new MeleeBase(subType);
    }

    public int getSize() {
        return companySoldiers.size();
    }

    public List<SoldierBase> getCompanySoldiers() {
        return companySoldiers;
    }

    public SoldierBase getCompanyCommander() {
        return companyCommander;
    }

    public void setCompanyCommander(SoldierBase companyCommander) {
        this.companyCommander = companyCommander;
    }

    public CompanyOrder getCurrentOrder() {
        return currentOrder;
    }

    public void setCurrentOrder(CompanyOrder currentOrder) {
        this.currentOrder = currentOrder;
    }

    public float getMoveX() {
        return moveX;
    }

    public void setMove(float moveX, float moveY) {
        this.moveX = moveX;
        this.moveY = moveY;
        this.currentOrder = CompanyOrder.MOVE_TO;
    }

    public float getMoveY() {
        return moveY;
    }

    public void update(boolean userCompany, CoordinateMap<SoldierBase> enemyCoords, int mapWidth, int mapHeight, Army enemyArmy,
                       List<DeathUnit> units, List<RangeProjectile> projectiles) {
        // For HOLD, ADVANCE, RETREAT and MOVE_TO the columns start at the stored move target;
        // REGROUP replaces these values below.
        float nextX = moveX;
        float nextY = moveY;

        if (currentOrder == CompanyOrder.REGROUP) {
            // REGROUP anchors the columns on the commander and uses the full list size, counting
            // the dead and the commander. With 101 soldiers, nextY is commander.y - 150 and nextX
            // is commander.x + 5 * 30.
            nextY = companyCommander.y - (companySoldiers.size() > 20 ? 150 : (companySoldiers.size() - 1) * 15);
            nextX = companyCommander.x + (companySoldiers.size() / 20) * 30;
        }

        // max records the largest nextY reached, so the commander can be centred on the columns
        // afterwards; indexCount counts the soldiers in the current column.
        float max = 0;
        int indexCount = 0;

        move_loop:
        for (SoldierBase soldier : companySoldiers) {
            // Dead soldiers take no slot, so the living soldiers close up the formation.
            if (soldier.dead) {
                continue;
            }

            if (!performUpdate) {
                continue;
            }

            switch (currentOrder) {
                case MOVE_TO:
                    if (soldier == companyCommander) {
                        continue move_loop;
                    }

                    // Each column holds 20 soldiers. With a target of (500, 100), soldiers 1 to 20
                    // go to x 500 at y 100 to 385, and soldier 21 goes to (470, 100).
                    if (indexCount == 20) {
                        nextX -= 30;
                        nextY = moveY;
                        indexCount = 0;
                    }

                    soldier.attackMove = false;
                    soldier.update(currentOrder, userCompany, nextX, nextY, enemyCoords, mapWidth, mapHeight, enemyArmy, units, projectiles);
                    nextY += 15;
                    if (nextY > max) {
                        max = nextY;
                    }
                    indexCount++;
                    break;
                case REGROUP: {
                    CompanyOrder order;
                    // The switch re-reads currentOrder for each soldier, so the soldiers after
                    // this one in the same pass take the default branch with HOLD.
                    if (companyCommander.dead) {
                        order = currentOrder = CompanyOrder.HOLD;
                    } else {
                        if (soldier == companyCommander) {
                            continue move_loop;
                        }

                        // With 100 living soldiers and the commander at (cx, cy), this fills 5
                        // columns from cx + 150 down to cx + 30, each spanning cy - 135 to cy +
                        // 150.
                        if (indexCount == 20) {
                            nextY = companyCommander.y - (companySoldiers.size() > 20 ? 150 : (companySoldiers.size() - 1) * 15);
                            nextX -= 30;
                            indexCount = 0;
                        }

                        soldier.attackMove = false;
                        // Soldiers move with MOVE_TO while the company keeps REGROUP, so later
                        // calls go on re-forming around the commander.
                        order = CompanyOrder.MOVE_TO;
                        nextY += 15;
                        indexCount++;
                    }
                    soldier.update(order, userCompany, nextX, nextY, enemyCoords, mapWidth, mapHeight, enemyArmy, units, projectiles);
                    break;
                }
                case ATTACK_NEAREST:
                    // Each soldier, the commander included, heads for its own nearest enemy; when
                    // there is none it is given HOLD with the target 0, 0.
                    SoldierBase enemySoldier = enemyCoords.getClosestEnemyUnit(soldier);
                    soldier.attackMove = true;
                    if (enemySoldier != null) {
                        soldier.update(CompanyOrder.MOVE_TO, userCompany, enemySoldier.x, enemySoldier.y, enemyCoords, mapWidth, mapHeight, enemyArmy, units, projectiles);
                    } else {
                        soldier.update(CompanyOrder.HOLD, userCompany, 0, 0, enemyCoords, mapWidth, mapHeight, enemyArmy, units, projectiles);
                    }
                    break;
                default:
                    soldier.update(currentOrder, userCompany, nextX, nextY, enemyCoords, mapWidth, mapHeight, enemyArmy, units, projectiles);
            }

            // The commander gets no correction here in MOVE_TO and REGROUP, because it is skipped
            // above in those cases.
            soldier.correction(mapWidth, mapHeight);
        }

        if (currentOrder == CompanyOrder.MOVE_TO && companyCommander != null && !companyCommander.dead && performUpdate) {
            // Centres the commander on the column height, one column-width left of the last
            // column: with 41 soldiers from (500, 100), max is 400, so the commander goes to (410,
            // 250).
            nextY = moveY + (max - moveY) / 2;
            nextX -= 30;

            companyCommander.attackMove = false;
            companyCommander.update(currentOrder, userCompany, nextX, nextY, enemyCoords, mapWidth, mapHeight, enemyArmy, units, projectiles);
        }
    }


    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * The stored name wins when it is set; otherwise index 0 becomes Honour Guard and any other
     * index i becomes Company i.
     */
    public static String getName(Company c, int i) {
        String s = c.name;
        if (s == null) {
            if (i == 0) {
                s = "Honour Guard";
            } else {
                s = "Company " + i;
            }
        }
        return s;
    }
}
