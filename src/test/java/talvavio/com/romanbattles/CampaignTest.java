/*
 * Drives the campaign screen the way a player would, under Robolectric. Each test starts
 * MainActivity, presses its Campaign button and opens the started Campaign through open(). open()
 * records the CampaignMap, sends it surfaceCreated and renders one frame. Tap helpers turn map
 * coordinates into screen touches using the holder's pan offsets and scale factor. They then idle
 * the main looper so dialog fragments can be found by tag. The static timers in CampaignHolder and
 * CampaignAI are pinned by reflection in setUp and restored in tearDown, so gold and AI turns
 * happen only when a test sets them to 0. Battles and loads send their Intent through a Parcel and
 * open a new Campaign, so checks after them read the holder that came across.
 */
package talvavio.com.romanbattles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static talvavio.com.romanbattles.GameHost.find;
import static talvavio.com.romanbattles.GameHost.idle;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import talvavio.com.romanbattles.Dialogs.PurchaseSoldierSelection;
import talvavio.com.romanbattles.activities.Battle;
import talvavio.com.romanbattles.activities.Campaign;
import talvavio.com.romanbattles.model.Army;
import talvavio.com.romanbattles.model.CampaignHolder;
import talvavio.com.romanbattles.model.Company;
import talvavio.com.romanbattles.model.Fortification;
import talvavio.com.romanbattles.view_model.MapArmy;

/**
 * The campaign (issue 6) as the player meets it: MainActivity's Campaign button, taps on the map,
 * its menus and dialogs, the game thread's update() and render(), battles and save/load.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class CampaignTest {

    /**
     * Every map opened during a test, including the ones opened after a battle or a load, so
     * tearDown can send surfaceDestroyed to each.
     */
    private final List<CampaignMap> maps = new ArrayList<>();
    /**
     * Controller of the most recently opened Campaign; open() replaces it, so turn() acts on the
     * latest activity.
     */
    private ActivityController<Campaign> controller;
    /**
     * Values as they stood before setUp: the static upgrade flag and the two static timers,
     * written back in tearDown.
     */
    private boolean upgraded;
    private long money, think;

    @Before
    public void setUp() throws Exception {
        // isUpgraded is a static field that tests can change, so its value is kept and restored
        // after each test.
        upgraded = MainActivity.isUpgraded;
        // Gold and the AI wait on the wall clock: held still here, fired by setting them to 0.
        money = clock(CampaignHolder.class, "lastMoneyDeposit", Long.MAX_VALUE);
        // clock() returns the field's previous value, which is what tearDown writes back.
        think = clock(CampaignAI.class, "lastEnemyThink", Long.MAX_VALUE);
    }

    @After
    public void tearDown() throws Exception {
        // The fake surface holder keeps the callbacks the map registered; calling surfaceDestroyed
        // on each gives every map the same shutdown a device would.
        for (CampaignMap m : maps) {
            for (SurfaceHolder.Callback cb : shadowOf(m).getFakeSurfaceHolder().getCallbacks()) {
                cb.surfaceDestroyed(m.getHolder());
            }
        }
        MainActivity.isUpgraded = upgraded;
        clock(CampaignHolder.class, "lastMoneyDeposit", money);
        clock(CampaignAI.class, "lastEnemyThink", think);
    }

    // 1. New campaign; select, Move To, Hold, rename.
    @Test
    public void newCampaignArmyMovesHoldsAndIsRenamed() {
        Campaign c = startCampaign();
        CampaignMap m = map(c);
        CampaignHolder h = m.campaignHolder;
        List<Fortification> forts = Fortification.getMapFortifications();
        // The new campaign's forts must match getMapFortifications() in count and in order; each
        // pair is compared as one name+x+y+state string, so a mismatch shows both sides.
        assertEquals(forts.size(), h.fortifications.size());
        for (int i = 0; i < forts.size(); i++) {
            Fortification f = h.fortifications.get(i);
            assertEquals(forts.get(i).name + forts.get(i).x + forts.get(i).y + forts.get(i).state, f.name + f.x + f.y + f.state);
        }
        Fortification ocelum = Fortification.getFortification(h.fortifications, Fortification.OCELUM);
        // A fresh campaign has exactly one user army, the "Roman Legion", placed 50 map units
        // below Ocelum.
        assertEquals(1, h.userArmies.size());
        MapArmy legion = h.userArmies.get(0);
        assertEquals("Roman Legion", legion.army.armyName);
        assertEquals(ocelum.x, legion.x, 0f);
        assertEquals(ocelum.y + 50, legion.y, 0f);

        // Centring the legion on screen keeps the following taps inside the surface.
        look(m, legion.x, legion.y);
        // The first tap on the legion only selects it; no menu opens yet.
        tap(m, legion.x, legion.y + 5);
        assertNull(fragment(c, "CAMPAIGN_SELECT_MENU"));
        // With the legion selected, a tap on open ground 20 right and 60 below opens the select
        // menu, whose Move To sends the army there.
        tap(m, legion.x + 20, legion.y + 60);
        click(fragment(c, "CAMPAIGN_SELECT_MENU"), R.id.move_to);
        assertEquals(MapArmy.MapArmyOrder.MOVE, legion.order);
        Bitmap icon = legion.army.getArmyCommander().getBitmapForViewing();
        // Each update() moves the army one step; the loop stops as soon as the order leaves MOVE,
        // with a cap of 100 steps.
        for (int i = 0; i < 100 && legion.order == MapArmy.MapArmyOrder.MOVE; i++) m.update();
        assertEquals(MapArmy.MapArmyOrder.HOLD, legion.order);
        // The target is the tapped point (ocelum.x + 20, ocelum.y + 110) less half the commander
        // icon's size; with a 40x40 icon the army must end within 5 units of 20 left and 20 up
        // from that point.
        assertTrue(MapArmy.distance(legion.x, legion.y, ocelum.x + 20 - icon.getWidth() / 2, ocelum.y + 110 - icon.getHeight() / 2) <= 5);

        // A second move is started and given two steps so the army is in motion when Hold is
        // chosen.
        tap(m, legion.x - 40, legion.y - 40);
        click(fragment(c, "CAMPAIGN_SELECT_MENU"), R.id.move_to);
        m.update();
        m.update();
        tap(m, legion.x, legion.y);
        click(fragment(c, "CAMPAIGN_SELECT_MENU"), R.id.hold);
        float x = legion.x, y = legion.y;
        // After Hold, one more update must leave the order HOLD and the position unchanged,
        // compared as one "x,y" string.
        m.update();
        assertEquals(MapArmy.MapArmyOrder.HOLD, legion.order);
        assertEquals(x + "," + y, legion.x + "," + legion.y);

        tap(m, legion.x, legion.y);
        // The title text of the select menu opens a rename dialog; its EditText sets army.armyName
        // when OK is pressed.
        click(fragment(c, "CAMPAIGN_SELECT_MENU"), R.id.select_menu_army_title_text);
        Dialog name = ShadowDialog.getLatestDialog();
        find(name.getWindow().getDecorView(), EditText.class).setText("Legio X");
        ok(name);
        assertEquals("Legio X", legion.army.armyName);
    }

    // 2. A neutral fort taken on contact; income for held forts less upkeep, every 10 s.
    @Test
    public void userArmyCapturesNeutralFortAndFortsPayGold() throws Exception {
        Campaign c = startCampaign();
        CampaignMap m = map(c);
        CampaignHolder h = m.campaignHolder;
        MapArmy legion = h.userArmies.get(0);
        Fortification genava = Fortification.getFortification(h.fortifications, Fortification.GENEVA);
        // The legion is placed 40 to the right of Genava at the same height, close enough to take
        // it on contact.
        legion.x = genava.x + 40;
        legion.y = genava.y;
        m.update();
        assertEquals(Fortification.FortState.NEUTRAL, genava.state); // checks start after 1 s
        // Zeroing lastFortCheck lets the next update run the fort check at once instead of
        // waiting.
        m.lastFortCheck = 0;
        m.update();
        // Idling lets the capture dialog posted to the main looper show before it is read.
        idle();
        assertEquals(Fortification.FortState.USER, genava.state);
        // The captured fort gets a Roman garrison.
        assertEquals(Army.ARMY_TYPES.ROMAN, genava.army.getArmyCommander().subType.getArmyType());
        assertEquals("You have captured Genava", message(ShadowDialog.getLatestDialog()));
        // No gold has been paid yet, because the deposit timer is still pinned.
        assertEquals(0, h.userGold);

        // Setting the deposit time to 0 makes the next update pay: the user gets 2 × 100 less 10
        // upkeep for the one legion, which is 190, and the enemy, with no armies, gets 200.
        clock(CampaignHolder.class, "lastMoneyDeposit", 0);
        m.update();
        assertEquals(2 * 100 - 10, h.userGold);
        assertEquals(2 * 100, h.enemyGold);
        // The payout resets the deposit timer, so a second update straight after pays nothing and
        // gold stays at 190.
        m.update();
        assertEquals(190, h.userGold);
    }

    // 3. Create Army, View Garrison / View Army, Add Century, Recruit by slider.
    @Test
    public void userFortBuysLegionCenturyAndSoldiers() {
        Campaign c = startCampaign();
        CampaignMap m = map(c);
        CampaignHolder h = m.campaignHolder;
        Fortification ocelum = Fortification.getFortification(h.fortifications, Fortification.OCELUM);
        look(m, ocelum.x, ocelum.y);
        tap(m, ocelum.x, ocelum.y - 5);
        // With 0 gold, Create Army only shows the price in a toast, and the army count stays at 1.
        click(fragment(c, "CAMPAIGN_SELECT_MENU"), R.id.createArmy);
        assertEquals("Legion - 100 Denari", ShadowToast.getTextOfLatestToast());
        assertEquals(1, h.userArmies.size());

        // 160 gold covers the 100-denari legion and leaves 60.
        h.userGold = 160;
        tap(m, ocelum.x, ocelum.y - 5);
        click(fragment(c, "CAMPAIGN_SELECT_MENU"), R.id.createArmy);
        assertEquals(2, h.userArmies.size());
        assertEquals(60, h.userGold);
        MapArmy bought = h.userArmies.get(1);
        // The bought legion stands exactly on the fort, compared as truncated ints, and starts
        // with no companies.
        assertEquals(ocelum.x + "," + ocelum.y, (int) bought.x + "," + (int) bought.y);
        assertEquals(0, bought.army.getArmyCompanies().size());

        tap(m, ocelum.x, ocelum.y - 5); // selects the new legion standing on the fort
        // The second tap opens the menu for the selected legion, which offers both View Garrison
        // and View Army.
        tap(m, ocelum.x, ocelum.y - 5);
        click(fragment(c, "CAMPAIGN_SELECT_MENU"), R.id.viewGarrison);
        DialogFragment garrison = fragment(c, "VIEW_PURCHASE");
        assertEquals("Ocelum Garrison", ((TextView) garrison.getView().findViewById(R.id.txtArmyName)).getText().toString());
        // Dismissing and idling closes the garrison view before the next tap opens a new menu.
        garrison.dismiss();
        idle();

        tap(m, ocelum.x, ocelum.y - 5);
        click(fragment(c, "CAMPAIGN_SELECT_MENU"), R.id.viewArmy);
        DialogFragment view = fragment(c, "VIEW_PURCHASE");
        // Add Century opens PURCHASE_COMPANY; buying the first unit adds one company and takes
        // gold from 60 to 10.
        click(view, R.id.addCompanyLayout);
        DialogFragment pick = fragment(c, "PURCHASE_COMPANY");
        pickUnit(pick);
        assertEquals(1, bought.army.getArmyCompanies().size());
        assertEquals(10, h.userGold);

        // Clicking row 1 of the army list opens the "company" dialog for that company.
        ListView rows = view.getView().findViewById(R.id.viewArmyList);
        rows.getChildAt(1).performClick();
        idle();
        DialogFragment company = fragment(c, "company");
        // Recruit shows the unit picker and then a slider dialog; the slider is an
        // android.app.AlertDialog, not the support dialog that ok() handles.
        click(company, R.id.recruitCommand);
        pickUnit(fragment(c, "PURCHASE_COMPANY"));
        Dialog slider = ShadowDialog.getLatestDialog();
        // A progress of 4 recruits progress + 1 = 5 soldiers: the company grows from 1 to 6, and
        // gold drops from 10 to 5.
        find(slider.getWindow().getDecorView(), SeekBar.class).setProgress(4);
        ((android.app.AlertDialog) slider).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1 + 5, bought.army.getArmyCompanies().get(0).getSize());
        assertEquals(10 - 5, h.userGold); // a denarius a soldier
        List<String> texts = new ArrayList<>();
        // This Canvas subclass records every drawText string instead of drawing it, so the gold
        // line of the HUD can be checked as text.
        m.render(new Canvas(Bitmap.createBitmap(m.width, m.height, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        assertTrue(texts.toString(), texts.contains("Denari: 5"));
    }

    // 4. Every 45 s the AI sends a horde from an enemy fort when it has the gold.
    @Test
    public void enemyAiSpawnsHordeWhenItHasGoldAndSendsIt() throws Exception {
        Campaign c = startCampaign();
        CampaignMap m = map(c);
        CampaignHolder h = m.campaignHolder;
        // With the think timer fired but no enemy gold, the AI sends nothing.
        clock(CampaignAI.class, "lastEnemyThink", 0);
        m.update();
        assertEquals(0, h.enemyArmies.size());

        // 270 gold is enough for a horde; after buying one, 20 is left, so the horde costs 250.
        h.enemyGold = 150 + 120;
        m.update();
        // The first think has reset the timer, so this update comes before the 45 s are up.
        assertEquals(0, h.enemyArmies.size()); // 45 s not yet passed

        clock(CampaignAI.class, "lastEnemyThink", 0);
        m.update();
        assertEquals(1, h.enemyArmies.size());
        MapArmy horde = h.enemyArmies.get(0);
        assertEquals(3, horde.army.getArmyCompanies().size());
        assertEquals(20, h.enemyGold);
        // The horde must appear exactly 100 below one of the enemy forts and be sent to attack,
        // and its target may not be an enemy fort.
        boolean belowEnemyFort = false;
        for (Fortification f : Fortification.getFortificationType(h.fortifications, Fortification.FortState.ENEMY)) {
            belowEnemyFort |= horde.x == f.x && horde.y == f.y + 100;
        }
        assertTrue(belowEnemyFort);
        assertEquals(MapArmy.MapArmyOrder.ATTACK, horde.order);
        assertTrue(!(horde.attackable instanceof Fortification)
                || ((Fortification) horde.attackable).state != Fortification.FortState.ENEMY);
    }

    // 5. The legion ordered to attack a horde meets it: battle; back in the campaign the horde is gone.
    @Test
    public void attackedHordeIsFoughtAndRemoved() {
        Campaign c = startCampaign();
        CampaignMap m = map(c);
        CampaignHolder h = m.campaignHolder;
        MapArmy legion = h.userArmies.get(0);
        // Adds a Gaul horde of size 2 to enemyArmies, 30 right of and 60 below the legion.
        MapArmy horde = horde(h, legion.x + 30, legion.y + 60);
        look(m, legion.x, legion.y);
        tap(m, legion.x, legion.y + 5);
        // With the legion selected, tapping the horde opens the select menu, whose Attack sets the
        // legion's target to that horde.
        tap(m, horde.x, horde.y);
        click(fragment(c, "CAMPAIGN_SELECT_MENU"), R.id.attack);
        assertSame(horde, legion.attackable);
        m.lastFortCheck = 0;
        // Updates run until the two armies meet and attackMode is set, with a cap of 100 steps.
        for (int i = 0; i < 100 && !m.attackMode; i++) m.update();
        idle();
        Dialog battle = ShadowDialog.getLatestDialog();
        assertEquals("Battle between Roman Legion and Gaul Horde", message(battle));
        // OK on the battle dialog finishes the Campaign and starts a Battle with the extra
        // requestCode 2.
        ok(battle);
        assertTrue(c.isFinishing());
        Intent sent = shadowOf(c).getNextStartedActivity();
        assertEquals(2, sent.getIntExtra("requestCode", 0));

        // fight() plays out the battle and opens the Campaign that comes back; its holder must no
        // longer hold the horde but still hold the legion.
        CampaignHolder after = map(fight(sent)).campaignHolder;
        assertEquals(0, after.enemyArmies.size());
        assertEquals(1, after.userArmies.size());
        assertEquals("Roman Legion", after.userArmies.get(0).army.armyName);
    }

    // 5. A user army at an enemy fort: siege; a won siege turns the fort.
    @Test
    public void wonSiegeTurnsEnemyFortToUser() {
        Campaign c = startCampaign();
        CampaignMap m = map(c);
        CampaignHolder h = m.campaignHolder;
        MapArmy legion = h.userArmies.get(0);
        Fortification fort = Fortification.getFortification(h.fortifications, Fortification.NOVIODUNUM);
        // The legion is placed 30,30 from Noviodunum, so the next fort check finds it at the fort
        // and offers a siege.
        legion.x = fort.x + 30;
        legion.y = fort.y + 30;
        m.lastFortCheck = 0;
        m.update();
        idle();
        Dialog siege = ShadowDialog.getLatestDialog();
        assertEquals("Battle at Noviodunum", message(siege));
        ok(siege);
        Intent sent = shadowOf(c).getNextStartedActivity();
        // The userSieging extra tells the Battle this is a siege of a fort, not a field battle.
        assertTrue(sent.getBooleanExtra("userSieging", false));

        CampaignHolder after = map(fight(sent)).campaignHolder;
        Fortification won = Fortification.getFortification(after.fortifications, Fortification.NOVIODUNUM);
        // After the siege is won, the fort belongs to the user and carries a Roman garrison named
        // after the fort.
        assertEquals(Fortification.FortState.USER, won.state);
        assertEquals("Noviodunum Garrison", won.army.armyName);
        assertEquals(Army.ARMY_TYPES.ROMAN, won.army.getArmyCommander().subType.getArmyType());
        assertEquals(1, after.userArmies.size());
    }

    // 6. Save and Load from the options menu.
    @Test
    public void savedCampaignLoadsBack() throws Exception {
        Campaign c = startCampaign();
        CampaignMap m = map(c);
        CampaignHolder h = m.campaignHolder;
        Fortification genava = Fortification.getFortification(h.fortifications, Fortification.GENEVA);
        // Genava is turned to the user by hand and reinit() is run, so the saved state holds a
        // user fort other than the starting one.
        genava.state = Fortification.FortState.USER;
        genava.reinit();
        h.userGold = 345;
        MapArmy legion = h.userArmies.get(0);
        legion.x = 700;
        legion.y = 1900;
        // Firing the AI with 270 gold adds a horde, so an enemy army is saved as well.
        clock(CampaignAI.class, "lastEnemyThink", 0);
        h.enemyGold = 270;
        m.update();
        // describe() turns gold, armies and forts into one string, compared after the load.
        String before = describe(h);

        // A tap at the screen origin, with the pan offsets passed as 0, opens the options menu
        // with Save and Load.
        tap(m, 0, 0, 0, 0);
        click(fragment(c, "CAMPAGIN_OPTION"), R.id.save);
        ok(ShadowDialog.getLatestDialog());
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());

        // The state is wiped after saving, so matching it after the load can only come from the
        // saved data.
        h.userGold = 0;
        h.userArmies.clear();
        tap(m, 0, 0, 0, 0);
        click(fragment(c, "CAMPAGIN_OPTION"), R.id.load);
        ok(ShadowDialog.getLatestDialog());
        assertTrue(c.isFinishing());
        // The Load intent goes through a Parcel as it would between activities on a device.
        Intent load = parcel(shadowOf(c).getNextStartedActivity());
        assertTrue(load.getBooleanExtra("load", false));
        assertEquals(before, describe(map(open(load)).campaignHolder));
    }

    // ---- faults found in the rules these jobs rest on ----

    // 1. After the map was dragged, taps never opened the menu again: dragging stayed true.
    @Test
    public void tapAfterPanningOpensMenu() {
        Campaign c = startCampaign();
        CampaignMap m = map(c);
        MapArmy legion = m.campaignHolder.userArmies.get(0);
        look(m, legion.x, legion.y);
        long t = SystemClock.uptimeMillis();
        // Down, move and up events drag the map by 60,60 pixels; idling 400 ms then lets any
        // pending gesture timeouts run.
        m.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 300, 0));
        m.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 260, 360, 0));
        m.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 260, 360, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        render(m);
        // After the drag, one tap selects the legion and the next must still open the select menu.
        tap(m, legion.x, legion.y + 5);
        tap(m, legion.x, legion.y + 5);
        assertNotNull(fragment(c, "CAMPAIGN_SELECT_MENU"));
    }

    // 1. The game thread's stop flag was not volatile: after surfaceDestroyed the compiled loop
    // never saw it and spun on.
    @Test
    public void destroyedSurfaceStopsGameThread() throws Exception {
        CampaignMap m = map(startCampaign());
        // The thread reference is taken before shutdown, so its liveness can be checked
        // afterwards.
        Thread t = m.thread;
        Thread.sleep(1000); // the loop runs long enough to be compiled, as in a game
        for (SurfaceHolder.Callback cb : shadowOf(m).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceDestroyed(m.getHolder());
        }
        // Polls up to 200 × 10 ms, about 2 s, for the game thread to end.
        for (int i = 0; i < 200 && t.isAlive(); i++) Thread.sleep(10);
        assertFalse(t.isAlive());
    }

    // 6. A legion sent against the horde that attacks it: Save wrote the two into each other
    // until StackOverflowError.
    @Test
    public void savesLegionAndHordeAttackingEachOther() {
        Campaign c = startCampaign();
        CampaignMap m = map(c);
        CampaignHolder h = m.campaignHolder;
        MapArmy legion = h.userArmies.get(0);
        MapArmy horde = horde(h, legion.x + 30, legion.y + 60);
        horde.attack(legion); // as CampaignAI sends a horde at the closest army
        legion.attack(horde); // as the Attack entry of the select menu does
        // Save must finish and show "Saved" while the legion and the horde each have the other as
        // their target.
        tap(m, 0, 0, 0, 0);
        click(fragment(c, "CAMPAGIN_OPTION"), R.id.save);
        ok(ShadowDialog.getLatestDialog());
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    // 1, 3. Turning the phone rebuilt the campaign, and its menus came back without their army,
    // company or callback.
    @Test
    public void turningThePhoneKeepsTheCampaignAndItsMenus() {
        Campaign c = startCampaign();
        CampaignMap m = map(c);
        MapArmy legion = m.campaignHolder.userArmies.get(0);
        look(m, legion.x, legion.y);
        // The first tap selects the legion and the second opens its select menu, so the menu is
        // open when the phone turns.
        tap(m, legion.x, legion.y + 5);
        tap(m, legion.x, legion.y + 5);
        turn("+land");
        // The controller must still return the same activity, so the configuration change reaches
        // the running Campaign instead of building a new one.
        assertSame(c, controller.get());
        click(fragment(c, "CAMPAIGN_SELECT_MENU"), R.id.viewArmy);
        ListView rows = fragment(c, "VIEW_PURCHASE").getView().findViewById(R.id.viewArmyList);
        rows.getChildAt(1).performClick();
        turn("+port");
        // After turning back with the company dialog open, the map must be the same object and the
        // list must show one row per 5 soldiers, rounded up: for 11 soldiers, (11 + 4) / 5 = 3
        // rows.
        assertSame(m, map(c));
        ListView soldiers = fragment(c, "company").getView().findViewById(R.id.companyList);
        assertEquals((legion.army.getLogicalCompany(1).getSize() + 4) / 5, soldiers.getAdapter().getCount());
    }

    // 3. A leader bought for a company without one also set up a second, empty company.
    @Test
    public void leaderBoughtForALeaderlessCompanyJoinsIt() {
        Campaign c = startCampaign();
        CampaignHolder h = map(c).campaignHolder;
        Army army = h.userArmies.get(0).army;
        Company company = army.getLogicalCompany(1);
        // Makes company 1 leaderless by taking its commander out of the soldier list and clearing
        // the commander field.
        company.getCompanySoldiers().remove(company.getCompanyCommander());
        company.setCompanyCommander(null);
        int companies = army.getArmyCompanies().size(), size = company.getSize();
        // Opens the unit picker straight in COMMANDER mode for company 1, with a callback that
        // does nothing.
        PurchaseSoldierSelection.newInstance(PurchaseSoldierSelection.MODE.COMMANDER, h, army, (byte) 1, response -> { })
                .show(c.getFragmentManager(), "PURCHASE_COMPANY");
        pickUnit(fragment(c, "PURCHASE_COMPANY"));
        // Buying the leader must add one soldier to that same company, make it the first soldier
        // and the commander, and leave the number of companies unchanged.
        assertEquals(companies, army.getArmyCompanies().size());
        assertEquals(size + 1, company.getSize());
        assertSame(company.getCompanySoldiers().get(0), company.getCompanyCommander());
    }

    // 5. Two legions at one enemy fort in the same update each opened a siege.
    @Test
    public void twoLegionsAtAnEnemyFortStartOneSiege() {
        Campaign c = startCampaign();
        CampaignMap m = map(c);
        CampaignHolder h = m.campaignHolder;
        // A second, empty Roman army is added so that two user armies stand at the same fort.
        MapArmy second = new MapArmy();
        second.army = Army.emptyArmy(Army.ARMY_TYPES.ROMAN);
        h.userArmies.add(second);
        Fortification fort = Fortification.getFortification(h.fortifications, Fortification.NOVIODUNUM);
        for (MapArmy legion : h.userArmies) {
            legion.x = fort.x + 30;
            legion.y = fort.y + 30;
        }
        // One update with the fort check due must show exactly one dialog, not one per army.
        m.lastFortCheck = 0;
        m.update();
        idle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    // ---- helpers ----

    private Campaign startCampaign() {
        MainActivity main = GameHost.startMainMenu();
        main.findViewById(R.id.campaignButton).performClick();
        idle();
        // The intent that MainActivity started must be the Campaign, and it is opened like any
        // other.
        return open(shadowOf(main).getNextStartedActivity());
    }

    private Campaign open(Intent intent) {
        assertEquals(Campaign.class.getName(), intent.getComponent().getClassName());
        // setup() runs the activity through create, start and resume with the given intent.
        controller = Robolectric.buildActivity(Campaign.class, intent).setup();
        Campaign c = controller.get();
        CampaignMap m = map(c);
        maps.add(m);
        // The fake holder does not announce a surface by itself, so surfaceCreated is sent by
        // hand, as a device would send it; the map's game thread is in place once this returns.
        for (SurfaceHolder.Callback cb : shadowOf(m).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(m.getHolder());
        }
        render(m);
        return c;
    }

    /** Turns the phone to the given orientation qualifier. */
    private void turn(String orientation) {
        // A qualifier starting with "+" is added to the current ones, such as the fixed
        // w360dp-h640dp.
        RuntimeEnvironment.setQualifiers(orientation);
        // Sends the new configuration to the running activity, as rotating a device does.
        controller.configurationChange();
        idle();
    }

    private static MapArmy horde(CampaignHolder h, float x, float y) {
        MapArmy horde = new MapArmy();
        // A Gaul army built with size 2 and added straight to the enemy side.
        horde.army = Army.buildArmyOfSize("Gaul Horde", Army.ARMY_TYPES.GAUL, 2);
        horde.x = x;
        horde.y = y;
        h.enemyArmies.add(horde);
        return horde;
    }

    /** The Battle the campaign started, auto-resolved, and the Campaign it starts in turn. */
    private Campaign fight(Intent sent) {
        assertEquals(Battle.class.getName(), sent.getComponent().getClassName());
        assertTrue(sent.getBooleanExtra("campaign", false));
        // The Battle is built from the parcelled intent, so it receives a copy of the holder.
        Battle b = Robolectric.buildActivity(Battle.class, parcel(sent)).setup().get();
        // autoResolve() settles the battle without play; the Battle then finishes and starts the
        // next activity, which is opened as a Campaign.
        b.autoResolve();
        idle();
        assertTrue(b.isFinishing());
        return open(parcel(shadowOf(b).getNextStartedActivity()));
    }

    /** Extras cross between activities as a parcel, as on a device: the holder comes back a copy. */
    private static Intent parcel(Intent i) {
        // The intent is written to a Parcel, rewound to position 0 so createFromParcel reads from
        // the start, then read back and recycled.
        Parcel p = Parcel.obtain();
        i.writeToParcel(p, 0);
        p.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(p);
        p.recycle();
        return copy;
    }

    private static CampaignMap map(Activity a) {
        // The CampaignMap is taken as the first child of the activity's content view.
        return (CampaignMap) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static void render(CampaignMap m) {
        // Draws one frame into an offscreen bitmap of the map's size.
        m.render(new Canvas(Bitmap.createBitmap(m.width, m.height, Bitmap.Config.ARGB_8888)));
    }

    /** Pans as the player's drag would, so the map point sits mid-screen. */
    private static void look(CampaignMap m, float mapX, float mapY) {
        // A map point appears on screen at (map + pos) × scale, so putting it at mid-width needs
        // pos = width / scale / 2 − map. With width 720, scale 2 and mapX 500, pos is −320 and
        // (500 − 320) × 2 = 360.
        m.campaignHolder.mPosX = -(mapX - m.width / m.campaignHolder.scaleFactor / 2);
        m.campaignHolder.mPosY = -(mapY - m.height / m.campaignHolder.scaleFactor / 2);
        render(m);
    }

    private static void tap(CampaignMap m, float mapX, float mapY) {
        CampaignHolder h = m.campaignHolder;
        tap(m, mapX, mapY, h.mPosX, h.mPosY);
    }

    private static void tap(CampaignMap m, float mapX, float mapY, float posX, float posY) {
        float s = m.campaignHolder.scaleFactor;
        // The same formula turns the map point into screen pixels for the touch events.
        float x = (mapX + posX) * s, y = (mapY + posY) * s;
        long t = SystemClock.uptimeMillis();
        // Down and up share the same down time, and the up comes only 50 ms later, so the gesture
        // is a tap rather than a long press.
        m.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        m.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); // past the double-tap wait
    }

    private static DialogFragment fragment(Activity a, String tag) {
        // Idling first commits pending fragment transactions, so a fragment shown by the last
        // click can be found.
        idle();
        return (DialogFragment) a.getFragmentManager().findFragmentByTag(tag);
    }

    private static void click(DialogFragment f, int id) {
        assertNotNull(f);
        // A fragment's layout is either its view or only its dialog's content, so the view is
        // searched first and then the dialog.
        View v = f.getView() != null ? f.getView().findViewById(id) : null;
        if (v == null) v = f.getDialog().findViewById(id);
        // A hidden entry fails the test instead of being clicked.
        assertEquals(View.VISIBLE, v.getVisibility());
        v.performClick();
        idle();
    }

    /** Roman units in PurchaseSoldierSelection, then the first one. */
    private static void pickUnit(DialogFragment pick) {
        // The unit rows exist only after this choice is clicked and the looper has idled.
        click(pick, R.id.templarCreateChoice);
        ListView units = pick.getDialog().findViewById(R.id.unitSelectList);
        units.getChildAt(0).performClick();
        idle();
    }

    private static void ok(Dialog d) {
        ((android.support.v7.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String message(Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private static String describe(CampaignHolder h) {
        // Positions are truncated to int, so the comparison uses whole map units.
        StringBuilder s = new StringBuilder("gold " + h.userGold + "/" + h.enemyGold);
        for (List<MapArmy> side : List.of(h.userArmies, h.enemyArmies)) {
            for (MapArmy a : side) {
                s.append("; ").append(a.army.armyName).append(" at ").append((int) a.x).append(',').append((int) a.y)
                        .append(' ').append(a.order).append(" size ").append(a.army.getArmySize());
            }
        }
        for (Fortification f : h.fortifications) {
            s.append("; ").append(f.name).append(' ').append(f.state).append(' ').append(f.army.getArmySize());
        }
        return s.toString();
    }

    private static long clock(Class<?> owner, String name, long value) throws Exception {
        // The timer fields are static, so reading and writing them with a null target reaches the
        // class itself.
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        long old = f.getLong(null);
        f.setLong(null, value);
        return old;
    }
}
