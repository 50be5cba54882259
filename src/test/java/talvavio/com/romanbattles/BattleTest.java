/*
 * Drives battles end to end under Robolectric. Each job test saves two armies through GameHost,
 * presses the main menu's Battle button, fills in the BattleOptions dialog, builds the Battle
 * activity from the started intent and takes the BattlePanel out of its layout. startBattle fires
 * surfaceCreated on the panel's fake holder and then halts its threads, so the battle advances
 * only through tick, which refreshes the coordinate map once with each army first and then updates
 * the panel. Touches go straight to panel.onTouchEvent, timed from one clock field, and frames
 * rendered onto bitmaps refresh tap boxes or are compared pixel by pixel. The rule tests skip the
 * activity and drive CoordinateMap, CoordinateThread and soldiers directly.
 */
package talvavio.com.romanbattles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static talvavio.com.romanbattles.GameHost.idle;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import talvavio.com.romanbattles.activities.Battle;
import talvavio.com.romanbattles.model.Army;
import talvavio.com.romanbattles.model.Company;
import talvavio.com.romanbattles.model.Company.CompanyOrder;
import talvavio.com.romanbattles.model.CoordinateMap;
import talvavio.com.romanbattles.model.CoordinateThread;
import talvavio.com.romanbattles.model.RangeBase;
import talvavio.com.romanbattles.model.SoldierBase;

/**
 * Battles started as a player starts them: saved armies, the Battle button, BattleOptions, then
 * the Battle activity. The panel's threads are stopped at once and the test ticks it itself.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class BattleTest {

    /**
     * A screen point equals (world + pan) * SCALE, which is why the tests divide tap positions by
     * it.
     */
    private static final float SCALE = 4f; // the panel's starting zoom

    private MainActivity main;
    private Battle battle;
    private BattlePanel panel;
    private Army user, enemy;
    /**
     * Event time in milliseconds; each tap moves it on by 1000, so separate taps sit a second
     * apart while a double tap's second touch follows 100 ms after the first.
     */
    private long clock = 10_000;

    @Before
    public void startMainMenu() {
        main = GameHost.startMainMenu();
    }

    @After
    public void stop() {
        // Destroying the surface through every registered callback undoes what surfaceCreated set
        // up; tests that never built a panel leave it null and skip this.
        if (panel != null) {
            for (SurfaceHolder.Callback callback : shadowOf(panel).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceDestroyed(shadowOf(panel).getFakeSurfaceHolder());
            }
        }
        // The flag is static and outlives a test, so it is reset for the tests that set it.
        MainActivity.isUpgraded = false;
    }

    @Test
    public void customBattleIsFoughtUntilOneSideIsGoneAndNamesTheWinner() throws Exception {
        // No extra companies on either side, automatic deployment, and the AI only for army two.
        startBattle(0, 0, false, false, true);
        float gap = gap();
        assertTrue("armies start apart, got " + gap, gap > 50);

        // The loop ends when a side is empty or after 20,000 ticks. On each tick the counts the
        // activity keeps must match the armies' own sizes.
        for (int tick = 0; tick < 20_000 && battle.userArmySize > 0 && battle.enemyArmySize > 0; tick++) {
            tick(1);
            // The gap is tracked as a running minimum, so closing to contact is caught even if the
            // soldiers then die or move apart.
            gap = Math.min(gap, gap());
            assertEquals(user.getArmySize(), battle.userArmySize);
            assertEquals(enemy.getArmySize(), battle.enemyArmySize);
        }
        assertTrue("soldiers closed to blow range", gap <= 50);
        assertTrue("one side is gone", battle.userArmySize == 0 || battle.enemyArmySize == 0);

        // The end-of-battle alert is expected to be the latest dialog once idle has run.
        idle();
        AlertDialog end = (AlertDialog) ShadowDialog.getLatestDialog();
        // The winner is the side with soldiers left: Army 1 for the user's army, Army 2 for the
        // enemy.
        assertEquals((battle.userArmySize > 0 ? "Army 1" : "Army 2") + " has won the battle",
                ((TextView) end.findViewById(android.R.id.message)).getText().toString());
        // Pressing the positive button is expected to finish the activity.
        end.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(battle.isFinishing());
    }

    @Test
    public void manualDeploymentPlacesEachCompanyOfArmyOneThenArmyTwoAndStartsTheBattle() throws Exception {
        // Manual deployment with two user companies and one enemy company.
        startBattle(2, 1, true, false, false);
        // Setup places the user's honour guard, then each user company, then the enemy's honour
        // guard and company: five placements in all.
        Company[] order = {user.getHonourGuardCompany(), user.getArmyCompanies().get(0), user.getArmyCompanies().get(1),
                enemy.getHonourGuardCompany(), enemy.getArmyCompanies().get(0)};
        for (int i = 0; i < order.length; i++) {
            assertTrue(panel.inSetup);
            // Each company gets its own point. For i = 2 this is (160, 280), which at zoom 4 is
            // world (40, 70); the assertions expect no pan during setup.
            float x = 40 + 60 * i, y = 120 + 80 * i;
            doubleTap(x, y);
            // an honour guard is placed by its commander, a company by its first soldier
            SoldierBase placed = i % 3 == 0 ? order[i].getCompanyCommander() : order[i].getCompanySoldiers().get(1);
            assertEquals("company " + i + " x", x / SCALE, placed.x, 0.01);
            assertEquals("company " + i + " y", y / SCALE, placed.y, 0.01);
        }
        panel.setAllThreadsRunning(false); // the end of setup starts them again
        // After the fifth placement setup is over.
        assertFalse(panel.inSetup);
    }

    @Test
    public void tappedCompanyCommanderTakesOrdersUnlessItsSideHasTheAi() throws Exception {
        // Army one has no AI, so its commanders take orders when tapped.
        startBattle(2, 1, false, false, true);
        Company company = user.getArmyCompanies().get(1);
        // Buttons and orders are parallel arrays: button i must set order i.
        int[] buttons = {R.id.orderAdvance, R.id.orderRetreat, R.id.orderRegroup, R.id.orderAttackNearest, R.id.orderHold};
        CompanyOrder[] orders = {CompanyOrder.ADVANCE, CompanyOrder.RETREAT, CompanyOrder.REGROUP, CompanyOrder.ATTACK_NEAREST, CompanyOrder.HOLD};
        for (int i = 0; i < buttons.length; i++) {
            // The commander is tapped again on each pass so that each button is pressed in a newly
            // opened order dialog.
            View orderView = tapCommander(company.getCompanyCommander());
            // Company index 1 is labelled Company 2.
            assertEquals("Company 2", ((TextView) orderView.findViewById(R.id.orderLabel)).getText().toString());
            orderView.findViewById(buttons[i]).performClick();
            idle();
            assertEquals(orders[i], company.getCurrentOrder());
        }

        // Move asks for a point instead of setting the order at once.
        tapCommander(company.getCompanyCommander()).findViewById(R.id.orderMove).performClick();
        idle();
        assertEquals("Double Tap To Move Point", ShadowToast.getTextOfLatestToast());
        doubleTap(320, 540); // clear of every commander's tap box
        assertEquals("Move Point Selected", ShadowToast.getTextOfLatestToast());
        assertEquals(CompanyOrder.MOVE_TO, company.getCurrentOrder());
        // The move point is the tap divided by the zoom, less the pan: 320 / 4 - mPosX = 80 -
        // mPosX.
        assertEquals(320 / SCALE - panel.mPosX, company.getMoveX(), 0.01);
        // the panel's documented shift of the move point: -(panel height / 2) + 175
        assertEquals(540 / SCALE - panel.height / 2 - panel.mPosY + 175, company.getMoveY(), 0.01);

        // Army two has the AI, so tapping its commander gives a toast and no order dialog.
        tapOn(enemy.getArmyCompanies().get(0).getCompanyCommander());
        assertEquals("Orders disabled, AI enabled", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void battleMenuIsGatedUntilUpgradedThenPausesAndJumpsToACommander() throws Exception {
        startBattle(2, 1, false, false, true);
        // An enemy soldier driven by the AI, expected to move on every tick that is not paused.
        SoldierBase runner = enemy.getArmyCompanies().get(0).getCompanySoldiers().get(1);

        View menu = tapMenu();
        menu.findViewById(R.id.pause).performClick();
        idle();
        // Without the upgrade, pause shows an alert instead of pausing.
        assertEquals("Upgrade to gain access to in battle options.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        float x = runner.x;
        tick(1);
        // A single tick must move the runner, proving the battle still runs.
        assertNotEquals("not paused", x, runner.x, 0.01);

        MainActivity.isUpgraded = true;
        // The same menu view is pressed again, now with the upgrade.
        menu.findViewById(R.id.pause).performClick();
        idle();
        x = runner.x;
        tick(3);
        // Three ticks must leave the runner exactly where it was.
        assertEquals("paused", x, runner.x, 0);

        menu = tapMenu();
        // While paused, the pause entry reads Resume.
        assertEquals("Resume", ((TextView) menu.findViewById(R.id.pauseText)).getText().toString());
        menu.findViewById(R.id.jumpTo).performClick();
        ViewGroup jumps = menu.findViewById(R.id.jumpto_layout);
        // Child 3 of the jump list is the entry for Army 2's commander.
        View armyTwo = jumps.getChildAt(3);
        assertEquals("Jump to Army 2 Commander", ((TextView) armyTwo.findViewById(R.id.jumpto_layout_item_txt)).getText().toString());
        armyTwo.performClick();
        idle();
        SoldierBase general = enemy.getArmyCommander(); // now drawn at the middle of the panel
        // Jumping centres the general: (world + pan) * SCALE should be half the panel's width and
        // height, within one zoom step of 4 pixels.
        assertEquals(panel.width / 2f, (general.x + panel.mPosX) * SCALE, SCALE);
        assertEquals(panel.height / 2f, (general.y + panel.mPosY) * SCALE, SCALE);
    }

    @Test
    public void hiddenUiKeepsTheMenuIconWhoseToggleBringsTheUiBack() throws Exception {
        startBattle(0, 0, false, false, false);
        // The upgrade is set after startBattle, so the menu options open.
        MainActivity.isUpgraded = true;
        Bitmap shown = frame();
        tapMenu().findViewById(R.id.toggleUI).performClick();
        idle();
        Bitmap hidden = frame();
        // Pixel (5, 5) lies under the counters, so it changes when the UI is hidden.
        assertNotEquals("counters hidden", shown.getPixel(5, 5), hidden.getPixel(5, 5));
        // The menu icon, panel.settings, is drawn from x 130, y 0, and every pixel of its
        // rectangle must stay the same while the UI is hidden.
        for (int x = 0; x < panel.settings.getWidth(); x++) {
            for (int y = 0; y < panel.settings.getHeight(); y++) {
                assertEquals("menu icon at " + x + "," + y, shown.getPixel(130 + x, y), hidden.getPixel(130 + x, y));
            }
        }
        tapMenu().findViewById(R.id.toggleUI).performClick();
        idle();
        // Toggling again must give back the first frame exactly.
        assertTrue("counters and mini map back", shown.sameAs(frame()));
    }

    @Test
    public void autoResolveGivesTheBattleToTheStrongerSide() throws Exception {
        // The enemy has one company more than the user, so it is the stronger side.
        startBattle(0, 1, false, false, false);
        tap(250, 60); // the left end of the drawn button
        idle();
        AlertDialog end = (AlertDialog) ShadowDialog.getLatestDialog();
        // Auto resolve ends the battle at once with the stronger side as winner.
        assertEquals("Army 2 has won the battle", ((TextView) end.findViewById(android.R.id.message)).getText().toString());
    }

    // ---- rules the jobs rest on ----

    @Test
    public void armyCommanderOrdersHisCompaniesAndHisHonourGuardApart() throws Exception {
        // Army one has no AI here, so its army commander takes orders.
        startBattle(2, 1, false, false, false);
        // Tapping the army commander opens army orders with their own honour guard section.
        View orders = tapCommander(user.getArmyCommander());
        assertEquals("Army Orders", ((TextView) orders.findViewById(R.id.orderLabel)).getText().toString());
        assertEquals("Honour Guard", ((TextView) orders.findViewById(R.id.honourLabel)).getText().toString());
        orders.findViewById(R.id.orderHonourRetreat).performClick();
        idle();
        // Advance from the army orders is pressed after the honour guard was sent back.
        tapCommander(user.getArmyCommander()).findViewById(R.id.orderAdvance).performClick();
        idle();
        // The honour guard keeps its retreat, so army orders reach only the army's companies.
        assertEquals(CompanyOrder.RETREAT, user.getHonourGuardCompany().getCurrentOrder());
        for (Company company : user.getArmyCompanies()) {
            assertEquals(CompanyOrder.ADVANCE, company.getCurrentOrder());
        }
    }

    @Test
    public void aiOfArmyOneKeepsARearguardAndSendsVanguardAndMainBodiesAtTheEnemy() throws Exception {
        // Ten user companies against four, with the AI for army one only.
        startBattle(10, 4, false, true, false);
        List<Company> ai = user.getArmyCompanies();
        float[] general = at(user.getArmyCommander());      // where the targets stand when orders go out
        float[] enemyMain = at(enemy.getArmyCompanies().get(0).getCompanyCommander());
        float[] enemyFringeEnd = at(enemy.getArmyCompanies().get(3).getCompanyCommander());
        // One tick is enough for the AI to give every order checked below.
        tick(1);
        // The honour guard is left holding.
        assertEquals(CompanyOrder.HOLD, user.getHonourGuardCompany().getCurrentOrder());
        assertMovingTo(ai.get(0), general);                 // rearguard, far from the general
        for (int i : new int[]{1, 2, 3, 4, 7}) {            // main one, vanguard and main two in reach
            assertEquals("company " + i, CompanyOrder.ATTACK_NEAREST, ai.get(i).getCurrentOrder());
        }
        assertMovingTo(ai.get(5), enemyMain);               // vanguard hunts the enemy's main body
        assertMovingTo(ai.get(6), enemyMain);
        assertMovingTo(ai.get(8), enemyFringeEnd);          // main two takes the far end of the fringe
        assertMovingTo(ai.get(9), enemyFringeEnd);
        for (Company company : enemy.getArmyCompanies()) { // no AI: no orders
            assertEquals(CompanyOrder.HOLD, company.getCurrentOrder());
        }
    }

    // Coming back to the app mid-battle made a new surface, which set every unit back at its
    // starting place.
    @Test
    public void battleGoesOnWhereItStoodWhenThePlayerComesBack() throws Exception {
        // The AI on army two keeps soldiers moving between snapshots.
        startBattle(0, 0, false, false, true);
        String start = positions();
        // Thirty ticks move the soldiers away from their starting places.
        tick(30);
        String fought = positions();
        assertNotEquals(start, fought);
        SurfaceHolder holder = shadowOf(panel).getFakeSurfaceHolder();
        // Each callback sees the surface destroyed and then created again, as when the player
        // leaves the app and comes back.
        for (SurfaceHolder.Callback callback : shadowOf(panel).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceDestroyed(holder);
            callback.surfaceCreated(holder);
        }
        // Creating the surface starts the threads again, so they are halted before positions are
        // read.
        panel.setAllThreadsRunning(false);
        assertEquals(fought, positions());
    }

    // The enemies listed around a unit were dropped by the helper, so the list was null.
    @Test
    public void enemiesWithinRangeOfAUnitAreListed() {
        SoldierBase roman = Army.emptyArmy(Army.ARMY_TYPES.ROMAN).getArmyCommander();
        // The commander goes on the user's side, so the Gauls count as his enemies.
        roman.setUserArmy(true);
        List<SoldierBase> gauls = Army.emptyArmy(Army.ARMY_TYPES.GAUL).getHonourGuardCompany().getCompanySoldiers();
        // All three stand on the line y = 250, so only x separates them.
        for (SoldierBase soldier : List.of(roman, gauls.get(1), gauls.get(2))) {
            soldier.y = 250;
        }
        roman.x = 250;
        // One Gaul stands 30 to the right and the other 90.
        gauls.get(1).x = roman.x + 30;
        gauls.get(2).x = roman.x + 90;
        CoordinateMap<SoldierBase> map = new CoordinateMap<>();
        for (SoldierBase soldier : List.of(roman, gauls.get(1), gauls.get(2))) {
            // Each soldier gets a standing picture before his mappable position is read and put in
            // the map.
            SoldierBase.assignAnimation(soldier, false, SoldierBase.ANIMATION_STATE.STANDING);
            map.put(soldier, soldier.getMappableX(), soldier.getMappableY());
        }
        // With range 50 the Gaul 30 away is expected, the one 90 away is left out, and the Roman
        // himself is not listed.
        assertEquals(List.of(gauls.get(1)), map.getClosestUnitsWithinGeneralLocation(roman, 50));
    }

    // An archer whose nearest enemy stayed out of range for some hundred updates overflowed
    // its wait counter and stopped looking for targets.
    @Test
    public void archerKeepsLookingForTargetsWhileNoneIsInRange() {
        Army romans = Army.emptyArmy(Army.ARMY_TYPES.ROMAN), gauls = Army.emptyArmy(Army.ARMY_TYPES.GAUL);
        // The archer joins the Roman honour guard.
        RangeBase archer = new RangeBase(RangeBase.RANGE_TYPES.ROMAN_AUX_ARCHER);
        romans.getHonourGuardCompany().getCompanySoldiers().add(archer);
        takeTheField(romans, gauls);
        CoordinateMap<SoldierBase> map = new CoordinateMap<>();
        CoordinateThread lookup = new CoordinateThread(map, romans, gauls);
        for (int distance : new int[]{500, 300}) { // 150 updates out of range, then one in range
            // Every Gaul moves to the same distance to the archer's right.
            gauls.forEverySoldierExecute(gaul -> gaul.x = archer.x + distance);
            lookup.updateMap(romans, gauls);
            // At 500 the loop makes 150 attack calls; at 300 it starts at 149 and makes only one.
            for (int i = distance > 400 ? 0 : 149; i < 150; i++) {
                archer.attack(romans, map, new ArrayList<>(), new ArrayList<>());
            }
        }
        // The one call with targets in range must set attacking.
        assertTrue(archer.attacking);
    }

    // A soldier halted by an enemy kept its correction step only next to another soldier, so
    // once the enemy fell it turned down the free spot and stood there.
    @Test
    public void haltedSoldierStepsOnOnceTheEnemyBlockingItFalls() throws Exception {
        Army romans = Army.emptyArmy(Army.ARMY_TYPES.ROMAN), gauls = Army.emptyArmy(Army.ARMY_TYPES.GAUL);
        takeTheField(romans, gauls);
        SoldierBase roman = romans.getArmyCommander(), gaul = gauls.getArmyCommander();
        // Roman and Gaul commanders stand 5 apart on the line y = 200.
        roman.x = 200;
        gaul.x = 205;
        roman.y = gaul.y = 200;
        CoordinateMap<SoldierBase> map = new CoordinateMap<>();
        CoordinateThread lookup = new CoordinateThread(map, romans, gauls);
        // The thread runs one real pass: it is stopped once it reaches TIMED_WAITING, taken as its
        // sleep after a pass, and joined so the map is filled before any update.
        lookup.running = true;
        lookup.start();
        while (lookup.getState() != Thread.State.TIMED_WAITING) { // one pass, then its sleep
            Thread.yield();
        }
        lookup.running = false;
        lookup.join();

        gaul.setDead(false);
        for (int tick = 0; tick < 20; tick++) {
            // Twenty updates order the Roman to move to (400, 200), with the Gauls as enemies.
            roman.update(CompanyOrder.MOVE_TO, true, 400, 200, map, 2000, 2000, gauls, new ArrayList<>(), new ArrayList<>());
        }
        // Any step past 200 shows the Roman moved on.
        assertTrue("moved on from 200 to " + roman.x, roman.x > 200);
    }

    /** The Romans become the player's side, and every soldier gets his standing picture. */
    private static void takeTheField(Army romans, Army gauls) {
        romans.forEverySoldierExecute(soldier -> soldier.setUserArmy(true));
        for (Army army : List.of(romans, gauls)) {
            army.forEverySoldierExecute(soldier -> SoldierBase.assignAnimation(soldier, false, SoldierBase.ANIMATION_STATE.STANDING));
        }
    }

    /** Where every soldier of both armies stands. */
    private String positions() {
        // One string of every position gives a single value to compare before and after.
        StringBuilder s = new StringBuilder();
        for (Army army : List.of(user, enemy)) {
            for (SoldierBase soldier : army.getWholeArmy()) {
                s.append(soldier.x).append(',').append(soldier.y).append(' ');
            }
        }
        return s.toString();
    }

    /**
     * Copies the coordinates now, so later moves by the soldier do not shift the expected target.
     */
    private static float[] at(SoldierBase soldier) {
        return new float[]{soldier.x, soldier.y};
    }

    /**
     * Checks the company is on MOVE_TO with its move point at the target, within 0.01.
     */
    private static void assertMovingTo(Company company, float[] target) {
        assertEquals(CompanyOrder.MOVE_TO, company.getCurrentOrder());
        assertEquals(target[0], company.getMoveX(), 0.01);
        assertEquals(target[1], company.getMoveY(), 0.01);
    }

    // ---- helpers ----

    /** Saves two armies as the create-army flow does and starts a battle through BattleOptions. */
    private void startBattle(int companies1, int companies2, boolean manual, boolean ai1, boolean ai2) throws Exception {
        // Each army is saved with the given number of companies beyond its commander and honour
        // guard.
        GameHost.saveArmy(main, Army.buildArmyOfSize("Romans", Army.ARMY_TYPES.ROMAN, companies1));
        GameHost.saveArmy(main, Army.buildArmyOfSize("Gauls", Army.ARMY_TYPES.GAUL, companies2));

        main.findViewById(R.id.battleButton).performClick();
        idle();
        // The options dialog is found by its fragment tag once the button's work has run.
        View options = ((DialogFragment) main.getFragmentManager().findFragmentByTag("BATTLE_OPTIONS")).getView();
        options.findViewById(R.id.map02).performClick();
        ListView armies = options.findViewById(R.id.genericList);
        // Row 0 is clicked first and row 1 second; the tests take these as armies one and two.
        armies.performItemClick(null, 0, 0);
        armies.performItemClick(null, 1, 1);
        options.findViewById(manual ? R.id.manualDeployment : R.id.automaticDeployment).performClick();
        // Each checkbox turns the AI on for its army.
        if (ai1) options.findViewById(R.id.army1check).performClick();
        if (ai2) options.findViewById(R.id.army2check).performClick();
        options.findViewById(R.id.options_battle).performClick();
        idle();

        // The battle is started from the intent the options dialog sent, so its extras carry the
        // two armies.
        Intent intent = shadowOf(main).getNextStartedActivity();
        battle = Robolectric.buildActivity(Battle.class, intent).setup().get();
        user = (Army) battle.getIntent().getSerializableExtra("userArmy");
        enemy = (Army) battle.getIntent().getSerializableExtra("enemyArmy");
        // The panel is the first child of the activity's top layout.
        ViewGroup layout = (ViewGroup) ((ViewGroup) battle.findViewById(android.R.id.content)).getChildAt(0);
        panel = (BattlePanel) layout.getChildAt(0);
        SurfaceHolder holder = shadowOf(panel).getFakeSurfaceHolder();
        // Creating the surface sets the panel up as a real surface would.
        for (SurfaceHolder.Callback callback : shadowOf(panel).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        panel.setAllThreadsRunning(false); // the test ticks the panel itself
    }

    /** One tick as the running threads would give it: nearest enemies refreshed, then update. */
    private void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            // The map is refreshed once with each army first, both before the panel moves anyone.
            panel.coordinateThread.updateMap(user, enemy);
            panel.coordinateThread.updateMap(enemy, user);
            panel.update();
        }
    }

    /** The smallest distance between two living soldiers of opposite sides. */
    private float gap() {
        // Stays at Float.MAX_VALUE when no pair of living soldiers exists.
        float gap = Float.MAX_VALUE;
        for (SoldierBase a : user.getWholeArmy()) {
            for (SoldierBase b : enemy.getWholeArmy()) {
                if (!a.dead && !b.dead) {
                    // Distance uses mappable coordinates, the same points the map stores.
                    gap = Math.min(gap, (float) Math.hypot(a.getMappableX() - b.getMappableX(), a.getMappableY() - b.getMappableY()));
                }
            }
        }
        return gap;
    }

    /**
     * The player pans the soldier to the middle of the panel and taps him. A frame drawn onto a
     * plain bitmap refreshes the commanders' tap boxes, as the game thread's frames would.
     */
    private void tapOn(SoldierBase soldier) {
        // Pan so the soldier sits mid-panel: with mPosX = -(x - width / 2 / SCALE), (x + mPosX) *
        // SCALE comes to width / 2.
        panel.mPosX = -(soldier.x - panel.width / 2f / SCALE);
        panel.mPosY = -(soldier.y - panel.height / 2f / SCALE);
        frame();
        tap((soldier.x + panel.mPosX) * SCALE, (soldier.y + panel.mPosY) * SCALE);
    }

    private Bitmap frame() {
        // A bitmap the size of the panel, so pixel positions match screen positions.
        Bitmap frame = Bitmap.createBitmap(panel.width, panel.height, Bitmap.Config.ARGB_8888);
        panel.render(new Canvas(frame));
        return frame;
    }

    private View tapCommander(SoldierBase commander) {
        tapOn(commander);
        // A tapped commander is expected to open the dialog tagged ORDER.
        return ((DialogFragment) battle.getFragmentManager().findFragmentByTag("ORDER")).getView();
    }

    private View tapMenu() {
        // The menu icon is drawn from x 130 at the top of the panel.
        tap(130, 10);
        return ((DialogFragment) battle.getFragmentManager().findFragmentByTag("BATTLE_MENU")).getView();
    }

    private void tap(float x, float y) {
        // Each tap starts a second after the last event.
        clock += 1000;
        touch(clock, clock, MotionEvent.ACTION_DOWN, x, y);
        // Down and up at the same point 10 ms apart make a tap.
        touch(clock, clock + 10, MotionEvent.ACTION_UP, x, y);
        idle();
    }

    private void doubleTap(float x, float y) {
        tap(x, y);
        // The second tap comes 100 ms after the first one's down time, close enough to count as a
        // double tap.
        touch(clock + 100, clock + 100, MotionEvent.ACTION_DOWN, x, y);
        touch(clock + 100, clock + 110, MotionEvent.ACTION_UP, x, y);
        idle();
    }

    private void touch(long down, long at, int action, float x, float y) {
        // Meta state 0; the event is recycled once the panel has handled it.
        MotionEvent event = MotionEvent.obtain(down, at, action, x, y, 0);
        panel.onTouchEvent(event);
        event.recycle();
    }
}
