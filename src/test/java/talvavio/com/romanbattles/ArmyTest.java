/*
 * Robolectric tests that drive the main menu's army screens through their views and dialogs, then
 * read the saved army files back to check what was stored. Alongside these, they check Army's JSON
 * round trip, logical numbering and post-battle cleanup, and campaign saving. Each test starts
 * from a main menu given by GameHost. Helpers open the create options, answer the name prompt,
 * pick units, add soldiers through the slider, and read the saved-army count and files.
 * GameHost.idle is called after clicks that open dialogs and before those dialogs are looked up.
 */
package talvavio.com.romanbattles;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import talvavio.com.romanbattles.activities.ViewArmyActivity;
import talvavio.com.romanbattles.model.Army;
import talvavio.com.romanbattles.model.CampaignHolder;
import talvavio.com.romanbattles.model.Company;
import talvavio.com.romanbattles.model.Fortification;
import talvavio.com.romanbattles.model.MeleeBase;
import talvavio.com.romanbattles.model.SoldierBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ArmyTest {

    private MainActivity main;

    @Before
    public void start() {
        // A fresh main menu per test, so the saved army count checked below starts from this
        // test's own saves.
        main = GameHost.startMainMenu();
    }

    @Test
    public void createArmyAutomatically() throws Exception {
        View options = openCreateOptions();
        options.findViewById(R.id.automaticCreate).performClick();
        options.findViewById(R.id.templarCreateChoice).performClick();
        // An empty name is refused: nothing is counted and no Army1.json is written.
        answerName("");
        assertEquals(0, savedArmies());
        assertFalse(main.getFileStreamPath("Army1.json").exists());

        // The choice is clicked again on the same options view, this time answered with a real
        // name.
        options.findViewById(R.id.templarCreateChoice).performClick();
        answerName("Legio X");
        options = openCreateOptions();
        options.findViewById(R.id.automaticCreate).performClick();
        // The templar choice gives the Roman army and the jerusalem choice the Gaul one, as the
        // commanders checked below show.
        options.findViewById(R.id.jerusalemCreateChoice).performClick();
        answerName("Arverni");

        assertEquals(2, savedArmies());
        // Files are numbered in save order from 1, so the Roman army is Army1.json and the Gaul
        // army Army2.json.
        Army roman = saved(1), gaul = saved(2);
        assertEquals("Legio X", roman.armyName);
        assertEquals(MeleeBase.MELEE_TYPES.ROMAN_LEGATE, roman.getArmyCommander().subType);
        // A full automatic army has ten companies besides the guard.
        assertEquals(10, roman.getArmyCompanies().size());
        assertEquals("Arverni", gaul.armyName);
        assertEquals(MeleeBase.MELEE_TYPES.GAUL_CHEIF, gaul.getArmyCommander().subType);
    }

    @Test
    public void createArmyByHand() throws Exception {
        View options = openCreateOptions();
        options.findViewById(R.id.manualCreate).performClick();
        answerName("Hand Picked");
        // The hand-building dialog is found by its fragment tag after the name is accepted.
        DialogFragment manual = (DialogFragment) main.getFragmentManager().findFragmentByTag("MANUAL_CREATE");
        Dialog dialog = manual.getDialog();
        TextView header = dialog.findViewById(R.id.manualCreateHeader);

        dialog.findViewById(R.id.templarCreateChoice).performClick();
        pickUnit(dialog, 1); // the commander, a legate
        addSoldiers(dialog, 5, 0); // praetorians for the honour guard
        assertEquals("Honour Guard soldiers: 5 of 5", header.getText().toString());
        // Pressing create on a full company gives a toast instead of opening the slider.
        dialog.findViewById(R.id.createSoldiers).performClick();
        assertEquals("Company Full", ShadowToast.getTextOfLatestToast());

        // nextCompany moves the header from the guard to company 1.
        dialog.findViewById(R.id.nextCompany).performClick();
        pickUnit(dialog, 3); // a centurion leads company 1
        addSoldiers(dialog, 100, 4); // legionaries
        assertEquals("Company 1 soldiers: 100 of 100", header.getText().toString());
        dialog.findViewById(R.id.createSoldiers).performClick();
        // Two toasts by now: the guard's "Company Full" and the one from full company 1.
        assertEquals(2, ShadowToast.shownToastCount());
        // button1 is the positive button, which saves the army.
        dialog.findViewById(android.R.id.button1).performClick();
        GameHost.idle();

        assertEquals(1, savedArmies());
        Army army = saved(1);
        assertEquals("Hand Picked", army.armyName);
        assertEquals(MeleeBase.MELEE_TYPES.ROMAN_LEGATE, army.getArmyCommander().subType);
        // The header counted 5, but the saved guard holds 6: the commander plus five praetorians,
        // the last at index 5.
        assertEquals(6, army.getHonourGuardCompany().getSize());
        assertEquals(MeleeBase.MELEE_TYPES.ROMAN_PRAETORIAN, army.getHonourGuardCompany().getCompanySoldiers().get(5).subType);
        Company company = army.getLogicalCompany(1);
        assertEquals(MeleeBase.MELEE_TYPES.ROMAN_CENTURION, company.getCompanyCommander().subType);
        // 101 is the centurion plus 100 legionaries.
        assertEquals(101, company.getSize());
        assertEquals(MeleeBase.MELEE_TYPES.ROMAN_LEGIONARY, company.getCompanySoldiers().get(100).subType);
        // 107 = 6 in the guard + 101 in company 1.
        assertEquals(107, army.getArmySize());
    }

    @Test
    public void viewSavedArmy() throws Exception {
        // Saved straight to storage: a Gaul army with 1 company, then a Roman army with 2.
        GameHost.saveArmy(main, Army.buildArmyOfSize("First", Army.ARMY_TYPES.GAUL, 1));
        GameHost.saveArmy(main, Army.buildArmyOfSize("Second", Army.ARMY_TYPES.ROMAN, 2));
        main.findViewById(R.id.viewArmyButton).performClick();
        GameHost.idle();
        DialogFragment armies = (DialogFragment) main.getFragmentManager().findFragmentByTag("VIEW");
        ListView list = armies.getView().findViewById(R.id.genericList);
        assertEquals("Second", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.themedTextName)).getText().toString());
        // Clicking row 1 starts ViewArmyActivity with whichArmy 2, since numbering starts at 1.
        list.performItemClick(null, 1, 1);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(2, intent.getIntExtra("whichArmy", 0));

        // Built from the captured intent, so the activity reads Army2.json.
        ViewArmyActivity view = Robolectric.buildActivity(ViewArmyActivity.class, intent).setup().get();
        Army army = saved(2);
        assertEquals("Second", ((TextView) view.findViewById(R.id.txtArmyName)).getText().toString());
        assertEquals(army.getArmySize() + " Soldiers", ((TextView) view.findViewById(R.id.size)).getText().toString());
        assertEquals(View.GONE, view.findViewById(R.id.addCompanyLayout).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.viewActivityBanner).getVisibility());
        ListView companies = view.findViewById(R.id.viewArmyList);
        // Three rows: the guard plus two companies.
        assertEquals(3, companies.getAdapter().getCount());
        View row = companies.getAdapter().getView(2, null, companies);
        // Row 2 is logical company 2.
        assertEquals("Company 2", ((TextView) row.findViewById(R.id.txtDisplayItemHeader)).getText().toString());
        assertEquals(army.getLogicalCompany(2).getSize() + " Soldiers", ((TextView) row.findViewById(R.id.txtCompanySoldiers)).getText().toString());

        row.performClick();
        GameHost.idle();
        View company = view.getFragmentManager().findFragmentByTag("company").getView();
        assertEquals("Company 2", ((TextView) company.findViewById(R.id.txtCompanyName)).getText().toString());
        // Opened read only, so the recruit and retire controls are gone.
        assertEquals(View.GONE, company.findViewById(R.id.recruitCommand).getVisibility());
        assertEquals(View.GONE, company.findViewById(R.id.retireCommand).getVisibility());
        // The company list shows five soldiers per row, rounded up. Example: 101 soldiers give
        // (101 + 4) / 5 = 21 rows.
        assertEquals((army.getLogicalCompany(2).getSize() + 4) / 5, ((ListView) company.findViewById(R.id.companyList)).getAdapter().getCount());
    }

    @Test
    public void jsonRoundTripKeepsEverySoldier() throws Exception {
        Army army = new Army("Legio X", Army.ARMY_TYPES.ROMAN);
        // Soldier 7 of company 2 is marked dead with negative health, to check that both survive
        // the round trip.
        SoldierBase fallen = army.getLogicalCompany(2).getCompanySoldiers().get(7);
        fallen.dead = true;
        fallen.setHealth((short) -40);

        // Goes through a string, as a saved file would.
        Army copy = new Army(new JSONObject(army.toJSON().toString()));
        assertEquals("Legio X", copy.armyName);
        // The reloaded commander is the same object as the guard's commander, not a separate copy.
        assertSame(copy.getHonourGuardCompany().getCompanyCommander(), copy.getArmyCommander());
        assertEquals(army.getLogicalCompanyNumber(), copy.getLogicalCompanyNumber());
        for (int i = 0; i < army.getLogicalCompanyNumber(); i++) {
            List<SoldierBase> before = army.getLogicalCompany(i).getCompanySoldiers();
            List<SoldierBase> after = copy.getLogicalCompany(i).getCompanySoldiers();
            assertEquals(before.size(), after.size());
            // Each company's commander is stored as its first soldier.
            assertSame(copy.getLogicalCompany(i).getCompanyCommander(), after.get(0));
            for (int j = 0; j < before.size(); j++) {
                assertEquals(before.get(j).subType, after.get(j).subType);
                assertEquals(before.get(j).baseType, after.get(j).baseType);
                assertEquals(before.get(j).health, after.get(j).health);
                assertEquals(before.get(j).dead, after.get(j).dead);
            }
        }
        assertEquals(army.getArmySize(), copy.getArmySize());

        // a company that has lost its commander comes back with its soldiers alone
        Company leaderless = army.getLogicalCompany(1);
        // Removing and clearing the commander checks that a missing commander is not written back
        // as a null soldier.
        leaderless.getCompanySoldiers().remove(leaderless.getCompanyCommander());
        leaderless.setCompanyCommander(null);
        List<SoldierBase> reloaded = Company.fromJSON(leaderless.toJSON()).getCompanySoldiers();
        assertEquals(leaderless.getSize(), reloaded.size());
        assertFalse(reloaded.contains(null));
    }

    @Test
    public void logicalCompanyNumbering() {
        Army army = Army.buildArmyOfSize("Legio", Army.ARMY_TYPES.ROMAN, 2);
        Company guard = army.getHonourGuardCompany(), second = army.getArmyCompanies().get(1);
        assertEquals(3, army.getLogicalCompanyNumber());
        assertSame(guard, army.getLogicalCompany(0));
        assertSame(second, army.getLogicalCompany(2));
        // One past the last company gives null.
        assertNull(army.getLogicalCompany(3));
        assertEquals(0, army.getLogicalArmyCompanyNum(guard));
        assertEquals(2, army.getLogicalArmyCompanyNum(second));
        assertSame(guard, Army.getCommanderCompany(army.getArmyCommander(), army));
        assertSame(second, Army.getCommanderCompany(second.getCompanyCommander(), army));
        // An ordinary soldier leads no company.
        assertNull(Army.getCommanderCompany(second.getCompanySoldiers().get(1), army));

        List<SoldierBase> commanders = new ArrayList<>();
        army.forEveryCommanderExecute(commanders::add);
        // Three: the army commander and the two company commanders.
        assertEquals(3, commanders.size());
        assertTrue(commanders.contains(second.getCompanyCommander()));
        // 6 in the guard plus each company's soldiers.
        assertEquals(6 + army.getArmyCompanies().get(0).getSize() + second.getSize(), army.getWholeArmy().size());
    }

    @Test
    public void reinitializeAfterCampaignBattleDropsTheDead() {
        Army army = Army.buildArmyOfSize("Legio", Army.ARMY_TYPES.ROMAN, 3);
        Company first = army.getLogicalCompany(1), second = army.getLogicalCompany(2), third = army.getLogicalCompany(3);
        // The whole guard and company 2 die. In company 1, the commander and soldier 1 die.
        army.getHonourGuardCompany().forEverySoldierExecute(soldier -> soldier.dead = true);
        first.getCompanyCommander().dead = true;
        first.getCompanySoldiers().get(1).dead = true;
        SoldierBase heir = first.getCompanySoldiers().get(2);
        second.forEverySoldierExecute(soldier -> soldier.dead = true);
        third.setCurrentOrder(Company.CompanyOrder.ATTACK_NEAREST);

        army.reinitializeAfterCampaignBattle();
        // Company 2 is dropped, so company 1 is the first remaining company and replaces the
        // emptied guard.
        assertSame(first, army.getHonourGuardCompany());
        assertSame(heir, first.getCompanyCommander());
        assertSame(heir, army.getArmyCommander());
        // The heir was soldier 2. With soldiers 0 and 1 removed, it moves to index 0.
        assertSame(heir, first.getCompanySoldiers().get(0));
        assertEquals(1, army.getArmyCompanies().size());
        // Only company 3 is left in the list, and its ATTACK_NEAREST order is reset to HOLD.
        assertSame(third, army.getArmyCompanies().get(0));
        assertEquals(Company.CompanyOrder.HOLD, third.getCurrentOrder());
        for (SoldierBase soldier : army.getWholeArmy()) {
            assertFalse(soldier.dead);
        }

        // An emptyArmy has a Gaul guard and no companies, so the guard cannot be replaced.
        Army legion = Army.emptyArmy(Army.ARMY_TYPES.GAUL);
        SoldierBase guard = legion.getHonourGuardCompany().getCompanySoldiers().get(1);
        legion.getArmyCommander().dead = true;
        legion.reinitializeAfterCampaignBattle();
        // With the commander removed, guard soldier 1 is now first and leads. 5 of the 6 remain.
        assertSame(guard, legion.getArmyCommander());
        assertSame(guard, legion.getHonourGuardCompany().getCompanyCommander());
        assertEquals(5, legion.getArmySize());
    }

    @Test
    public void savedCampaignKeepsEachGarrison() throws Exception {
        CampaignHolder holder = new CampaignHolder();
        holder.fortifications = Fortification.getMapFortifications();
        // One dead soldier in fortification 3 checks that the saved living count matches, not just
        // the soldier total.
        holder.fortifications.get(3).army.getArmyCompanies().get(1).getCompanySoldiers().get(9).dead = true;
        Utils.saveCampaign(holder, main);

        CampaignHolder loaded = Utils.loadCampaign(main);
        assertEquals(holder.fortifications.size(), loaded.fortifications.size());
        for (int i = 0; i < holder.fortifications.size(); i++) {
            Army garrison = holder.fortifications.get(i).army, kept = loaded.fortifications.get(i).army;
            // Each garrison is named after its fortification plus " Garrison", and each has two
            // companies.
            assertEquals(holder.fortifications.get(i).name + " Garrison", kept.armyName);
            assertEquals(holder.fortifications.get(i).state, loaded.fortifications.get(i).state);
            assertEquals(garrison.getArmyCommander().subType, kept.getArmyCommander().subType);
            assertEquals(2, kept.getArmyCompanies().size());
            assertEquals(garrison.getArmySize(), kept.getArmySize());
        }
    }

    /**
     * Opens the create options by tag and returns its view, so the tests can click its choices.
     */
    private View openCreateOptions() {
        main.findViewById(R.id.createArmyButton).performClick();
        GameHost.idle();
        return main.getFragmentManager().findFragmentByTag("CREATE_OPTIONS").getView();
    }

    /**
     * Types the name into the EditText that GameHost.find returns from the latest dialog and
     * presses its positive button.
     */
    private void answerName(String name) {
        GameHost.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        GameHost.find(dialog.getWindow().getDecorView(), EditText.class).setText(name);
        dialog.findViewById(android.R.id.button1).performClick();
        GameHost.idle();
    }

    /**
     * Clicks the row view the adapter builds for that position, so the row's own click listener
     * runs. The list must be visible first.
     */
    private static void pickUnit(Dialog dialog, int position) {
        ListView units = dialog.findViewById(R.id.unitSelectList);
        assertEquals(View.VISIBLE, units.getVisibility());
        units.getAdapter().getView(position, null, units).performClick();
    }

    /**
     * The slider counts from zero, so progress amount - 1 asks for amount soldiers. For example,
     * 100 sets progress 99. The unit is picked after the slider closes.
     */
    private static void addSoldiers(Dialog dialog, int amount, int unit) {
        dialog.findViewById(R.id.createSoldiers).performClick();
        GameHost.idle();
        Dialog slider = ShadowDialog.getLatestDialog();
        ((SeekBar) slider.findViewById(R.id.seekBar)).setProgress(amount - 1);
        slider.findViewById(android.R.id.button1).performClick();
        GameHost.idle();
        pickUnit(dialog, unit);
    }

    private int savedArmies() {
        // The saved army count is kept in the ROMAN1 preferences under ROMAN_ARMIES, 0 when none.
        return main.getSharedPreferences("ROMAN1", Context.MODE_PRIVATE).getInt("ROMAN_ARMIES", 0);
    }

    private Army saved(int number) throws Exception {
        // Reads ArmyN.json the same way ViewArmyActivity does.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(main.openFileInput("Army" + number + ".json")))) {
            return new Army(Utils.readArmy(reader));
        }
    }
}
