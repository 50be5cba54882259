/*
 * Holds an army as a commander, an honour guard company and an ordered list of other companies,
 * and gives every company a logical number with the guard at 0. Constructors build a full or sized
 * army of one side's units, or rebuild one from JSON written by toJSON. Lookups, per-soldier
 * callbacks, the living count and update all walk the guard first, then the companies in list
 * order. reinitializeAfterCampaignBattle removes the dead and repairs commanders after a battle.
 * The commander is set from the guard by createArmyCommander, the JSON constructor and
 * reinitialization, though setArmyCommander can change it alone.
 */
package talvavio.com.romanbattles.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An army commander with his honour guard, and the other companies. Logical company 0 is the
 * honour guard and logical company i is getArmyCompanies().get(i - 1).
 */
public class Army implements Serializable {
    /**
     * Army travels in Intent extras as a Serializable, as Battle and Campaign pass it.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The builder tops the guard list up to this size and then adds one more soldier after it.
     */
    private static final int HONOUR_GUARD_SIZE = 5;
    /**
     * Company count for the two-argument constructor.
     */
    private static final int FULL_ARMY_COMPANIES = 10;

    public enum ARMY_TYPES {
        ROMAN, GAUL
    }

    public String armyName;
    private short armyFileNum;
    private SoldierBase armyCommander;
    private Company honourGuard;
    private List<Company> companies = new ArrayList<>();

    /**
     * An empty army, filled by hand.
     */
    public Army(String armyName) {
        this.armyName = armyName;
    }

    /**
     * A full army: a commander, his honour guard and ten companies of the given type.
     */
    public Army(String armyName, ARMY_TYPES armyType) {
        this(armyName, armyType, FULL_ARMY_COMPANIES);
    }

    /**
     * Builds the guard first, then companyCount companies of the same type. 0 gives the guard
     * alone, as emptyArmy uses.
     */
    private Army(String armyName, ARMY_TYPES armyType, int companyCount) {
        this(armyName);
        // Any type other than ROMAN gets the Gaul units, including for the extra guard soldier.
        boolean roman = armyType == ARMY_TYPES.ROMAN;
        List<SoldierBase> guard = new ArrayList<>();
        createArmyCommander(new MeleeBase(roman ? MeleeBase.MELEE_TYPES.ROMAN_LEGATE : MeleeBase.MELEE_TYPES.GAUL_CHEIF), guard);
        while (guard.size() < HONOUR_GUARD_SIZE) {
            guard.add(new MeleeBase(roman ? MeleeBase.MELEE_TYPES.ROMAN_PRAETORIAN : MeleeBase.MELEE_TYPES.GAUL_BESERKER));
        }
        guard.add(new MeleeBase(roman ? MeleeBase.MELEE_TYPES.ROMAN_AQUALIFIER : MeleeBase.MELEE_TYPES.GAUL_BESERKER));
        for (int i = 0; i < companyCount; i++) {
            companies.add(new Company(armyType));
        }
    }

    /**
     * A missing "name" leaves armyName null, and a missing "file_num" reads as 0. Without
     * "honour_guard", the guard and commander stay null. "companies" must be present, or
     * getJSONArray throws.
     */
    public Army(JSONObject data) throws JSONException {
        this(data.optString("name", null));
        armyFileNum = (short) data.optInt("file_num");
        if (data.has("honour_guard")) {
            honourGuard = Company.fromJSON(data.getJSONObject("honour_guard"));
            armyCommander = honourGuard.getCompanyCommander();
        }
        companies = Company.fromJSON(data.getJSONArray("companies"));
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject data = new JSONObject();
        data.putOpt("name", armyName);
        data.put("file_num", armyFileNum);
        // putOpt skips a null value, so an army without a guard writes no "honour_guard" key and
        // reloads without one.
        data.putOpt("honour_guard", honourGuard == null ? null : honourGuard.toJSON());
        JSONArray array = new JSONArray();
        for (Company company : companies) {
            array.put(company.toJSON());
        }
        data.put("companies", array);
        return data;
    }

    /**
     * Public entry to the private sized constructor. The tests use it for small armies.
     */
    public static Army buildArmyOfSize(String armyName, ARMY_TYPES armyType, int companyCount) {
        return new Army(armyName, armyType, companyCount);
    }

    /**
     * A new army with its commander and honour guard and no companies yet.
     */
    public static Army emptyArmy(ARMY_TYPES armyType) {
        return new Army(armyType == ARMY_TYPES.ROMAN ? "Roman Legion" : "Gaul Horde", armyType, 0);
    }

    public void setArmyFileNum(short armyFileNum) {
        this.armyFileNum = armyFileNum;
    }

    public SoldierBase getArmyCommander() {
        return armyCommander;
    }

    public void setArmyCommander(SoldierBase armyCommander) {
        this.armyCommander = armyCommander;
    }

    /**
     * The commander leads a new honour guard company.
     */
    public void createArmyCommander(SoldierBase commander) {
        // The commander starts a guard with an empty list of other soldiers.
        createArmyCommander(commander, new ArrayList<SoldierBase>());
    }

    private void createArmyCommander(SoldierBase commander, List<SoldierBase> guard) {
        armyCommander = commander;
        honourGuard = new Company(commander, guard);
    }

    public Company getHonourGuardCompany() {
        return honourGuard;
    }

    /**
     * The live list of companies, without the honour guard.
     */
    public List<Company> getArmyCompanies() {
        return companies;
    }

    /**
     * Example: with two companies, 0 is the guard, 1 and 2 are list entries 0 and 1, and 3 or -1
     * give null. With no guard, 0 gives null.
     */
    public Company getLogicalCompany(int logicalNumber) {
        if (logicalNumber == 0) {
            return honourGuard;
        }
        if (logicalNumber < 0 || logicalNumber > companies.size()) {
            return null;
        }
        return companies.get(logicalNumber - 1);
    }

    public int getLogicalCompanyNumber() {
        return companies.size() + (honourGuard == null ? 0 : 1);
    }

    public int getLogicalArmyCompanyNum(Company company) {
        // The guard is matched by identity. Other companies take their list position plus one from
        // indexOf.
        return company == honourGuard ? 0 : companies.indexOf(company) + 1;
    }

    /**
     * Matches commanders by identity, checking the guard first. A soldier who leads no company
     * gives null.
     */
    public static Company getCommanderCompany(SoldierBase leader, Army army) {
        for (int i = 0; i < army.getLogicalCompanyNumber(); i++) {
            Company company = army.getLogicalCompany(i);
            if (company != null && company.getCompanyCommander() == leader) {
                return company;
            }
        }
        return null;
    }

    /**
     * Loops over the fresh list from getWholeArmy, so a callback that edits company lists does not
     * disturb this loop.
     */
    public void forEverySoldierExecute(SoldierCallback callback) {
        for (SoldierBase soldier : getWholeArmy()) {
            callback.execute(soldier);
        }
    }

    public void forEveryHonourGuardExecute(SoldierCallback callback) {
        if (honourGuard != null) {
            honourGuard.forEverySoldierExecute(callback);
        }
    }

    public void forEveryCompanyExecute(CompanyCallback callback) {
        for (Company company : companies) {
            callback.execute(company);
        }
    }

    /**
     * The army commander, then every company commander.
     */
    public void forEveryCommanderExecute(SoldierCallback callback) {
        // The guard's leader is reached through armyCommander only, since the loop covers just the
        // companies list, so the guard commander is visited once.
        if (armyCommander != null) {
            callback.execute(armyCommander);
        }
        for (Company company : companies) {
            if (company.getCompanyCommander() != null) {
                callback.execute(company.getCompanyCommander());
            }
        }
    }

    /**
     * Every soldier, the honour guard included, in a new list.
     */
    public List<SoldierBase> getWholeArmy() {
        // Guard soldiers come first, then each company in list order. The entries are the army's
        // own soldier objects, so changing one changes the army.
        List<SoldierBase> soldiers = new ArrayList<>();
        if (honourGuard != null) {
            soldiers.addAll(honourGuard.getCompanySoldiers());
        }
        for (Company company : companies) {
            soldiers.addAll(company.getCompanySoldiers());
        }
        return soldiers;
    }

    /**
     * The living soldiers.
     */
    public int getArmySize() {
        // Example: 107 soldiers with 2 marked dead gives 105. Dead soldiers stay in the lists
        // until reinitializeAfterCampaignBattle removes them.
        int size = 0;
        for (SoldierBase soldier : getWholeArmy()) {
            if (!soldier.dead) {
                size++;
            }
        }
        return size;
    }

    /**
     * One battle tick for the honour guard and every company.
     */
    public void update(boolean userArmy, CoordinateMap<SoldierBase> coordinateMap, int mapWidth, int mapHeight, Army enemyArmy,
                       List<DeathUnit> deathUnits, List<RangeProjectile> rangeProjectiles) {
        if (honourGuard != null) {
            honourGuard.update(userArmy, coordinateMap, mapWidth, mapHeight, enemyArmy, deathUnits, rangeProjectiles);
        }
        for (Company company : companies) {
            company.update(userArmy, coordinateMap, mapWidth, mapHeight, enemyArmy, deathUnits, rangeProjectiles);
        }
    }

    /**
     * Drops the dead after a campaign battle. A company whose commander fell is led by its first
     * living soldier, an empty company is dropped, and an empty honour guard is replaced by the
     * first remaining company. Every company goes back to HOLD.
     */
    public void reinitializeAfterCampaignBattle() {
        // Companies are pruned first, so that a wiped-out guard is replaced by the first company
        // that still has soldiers. The iterator's remove drops entries safely while looping.
        Iterator<Company> iterator = companies.iterator();
        while (iterator.hasNext()) {
            if (!reinitializeCompany(iterator.next())) {
                iterator.remove();
            }
        }
        // When the guard is empty and no company is left, the emptied guard is kept.
        if (honourGuard != null && !reinitializeCompany(honourGuard) && !companies.isEmpty()) {
            honourGuard = companies.remove(0);
        }
        // Brings armyCommander back in line with the guard, whose commander or whole company may
        // have just changed.
        if (honourGuard != null) {
            armyCommander = honourGuard.getCompanyCommander();
        }
    }

    /**
     * Returns false when nobody in the company is left alive.
     */
    private static boolean reinitializeCompany(Company company) {
        // Edits the list that getCompanySoldiers returns, through its iterator.
        Iterator<SoldierBase> iterator = company.getCompanySoldiers().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().dead) {
                iterator.remove();
            }
        }
        // The order is reset before the empty check, so a company about to be dropped is reset as
        // well.
        company.setCurrentOrder(Company.CompanyOrder.HOLD);
        if (company.getCompanySoldiers().isEmpty()) {
            return false;
        }
        // Example: if a company's commander and soldier 1 died, old soldier 2 is now first and
        // becomes commander.
        if (!company.getCompanySoldiers().contains(company.getCompanyCommander())) {
            company.setCompanyCommander(company.getCompanySoldiers().get(0));
        }
        return true;
    }
}
