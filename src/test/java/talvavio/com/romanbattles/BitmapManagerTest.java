/*
 * Checks fighting and unit pictures. Two melee commanders placed close together trade blows until
 * one falls and lies down. An archer held at a fixed distance wounds a swordsman with an arrow
 * inside a Battle activity whose panel the test steps by hand. The manual army creation dialog
 * shows a distinct picture for each unit it lists. Each test starts from the main menu that
 * GameHost opens.
 */
package talvavio.com.romanbattles;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import talvavio.com.romanbattles.activities.Battle;
import talvavio.com.romanbattles.model.Army;
import talvavio.com.romanbattles.model.CoordinateMap;
import talvavio.com.romanbattles.model.CoordinateThread;
import talvavio.com.romanbattles.model.DeathUnit;
import talvavio.com.romanbattles.model.MeleeBase;
import talvavio.com.romanbattles.model.RangeBase;
import talvavio.com.romanbattles.model.RangeProjectile;
import talvavio.com.romanbattles.model.SoldierBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BitmapManagerTest {

    private MainActivity main;

    @Before
    public void start() {
        main = GameHost.startMainMenu();
    }

    @Test
    public void soldiersInContactLandBlows() {
        Army romans = new Army("Romans"), gauls = new Army("Gauls");
        romans.createArmyCommander(new MeleeBase(MeleeBase.MELEE_TYPES.ROMAN_LEGIONARY));
        gauls.createArmyCommander(new MeleeBase(MeleeBase.MELEE_TYPES.GAUL_SWORDSMAN));
        SoldierBase roman = romans.getArmyCommander(), gaul = gauls.getArmyCommander();
        roman.setUserArmy(true);
        // The two honour guards are placed 30 apart on the line y = 100, with only the Romans on
        // the user's side.
        Utils.assignInitialManualCoordinatesToCompany(100, 100, romans.getHonourGuardCompany(), true, true);
        Utils.assignInitialManualCoordinatesToCompany(130, 100, gauls.getHonourGuardCompany(), true, false);
        short romanHealth = roman.health;
        // At 40 health the Gaul can fall within the eight ticks.
        gaul.setHealth((short) 40);

        CoordinateMap<SoldierBase> map = new CoordinateMap<>();
        // The map is filled once with each army first before any update.
        new CoordinateThread(map, romans, gauls).updateMap(romans, gauls);
        new CoordinateThread(map, gauls, romans).updateMap(gauls, romans);
        List<DeathUnit> deaths = new ArrayList<>();
        List<RangeProjectile> arrows = new ArrayList<>();
        // Eight ticks, each updating the Romans first and then the Gauls.
        for (int tick = 0; tick < 8; tick++) {
            romans.update(true, map, 2000, 2000, gauls, deaths, arrows);
            gauls.update(false, map, 2000, 2000, romans, deaths, arrows);
        }

        // The Roman loses exactly 20 health over the eight ticks while the Gaul dies.
        assertEquals(romanHealth - 20, roman.health);
        assertTrue(gaul.dead);
        assertEquals(1, deaths.size());
        // The fallen soldier's picture is wider than it is tall.
        assertTrue("a fallen soldier lies down", gaul.bitmap.getWidth() > gaul.bitmap.getHeight());
        // Melee leaves no projectiles behind.
        assertTrue(arrows.isEmpty());
    }

    @Test
    public void archerOutOfReachHitsWithAnArrow() {
        Army archers = new Army("Archers"), gauls = new Army("Gauls");
        archers.createArmyCommander(new RangeBase(RangeBase.RANGE_TYPES.ROMAN_AUX_ARCHER));
        gauls.createArmyCommander(new MeleeBase(MeleeBase.MELEE_TYPES.GAUL_SWORDSMAN));
        // The intent carries the extras the options dialog would send: map 0, both armies and
        // automatic deployment.
        Intent intent = new Intent(main, Battle.class).putExtra("mapChoice", (byte) 0)
                .putExtra("userArmy", archers).putExtra("enemyArmy", gauls).putExtra("automaticDeployment", true);
        Battle battle = Robolectric.buildActivity(Battle.class, intent).setup().get();
        BattlePanel panel = (BattlePanel) ((ViewGroup) ((ViewGroup) battle.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        // Creating and at once destroying the surface leaves the panel stopped, so the test steps
        // it itself.
        for (SurfaceHolder.Callback callback : shadowOf(panel).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(panel.getHolder());
            callback.surfaceDestroyed(panel.getHolder());
        }
        SoldierBase archer = archers.getArmyCommander(), gaul = gauls.getArmyCommander();
        // Archer and Gaul stand 170 apart on the line y = 300.
        archer.x = 100;
        archer.y = 300;
        gaul.x = 270;
        gaul.y = 300;
        short health = gaul.health;
        // Frames are rendered onto a canvas with no bitmap.
        Canvas canvas = new Canvas();

        // Stops at the first loss of health or after 60 ticks.
        for (int tick = 0; tick < 60 && gaul.health == health; tick++) {
            panel.coordinateThread.updateMap(archers, gauls);
            panel.coordinateThread.updateMap(gauls, archers);
            panel.update();
            panel.render(canvas);
        }

        // A single arrow takes 18 health.
        assertEquals(health - 18, gaul.health);
        // Neither soldier moved: they are still 170 apart.
        assertEquals(170, gaul.x - archer.x, 0);
    }

    @Test
    public void unitPickListShowsAPictureForEachUnit() {
        // Opens manual army creation as a player would, naming the army Legio.
        main.findViewById(R.id.createArmyButton).performClick();
        GameHost.idle();
        main.getFragmentManager().findFragmentByTag("CREATE_OPTIONS").getView().findViewById(R.id.manualCreate).performClick();
        GameHost.idle();
        Dialog name = ShadowDialog.getLatestDialog();
        GameHost.find(name.getWindow().getDecorView(), EditText.class).setText("Legio");
        name.findViewById(android.R.id.button1).performClick();
        GameHost.idle();
        Dialog manual = ((DialogFragment) main.getFragmentManager().findFragmentByTag("MANUAL_CREATE")).getDialog();

        Set<Bitmap> pictures = new HashSet<>();
        // Both side choices are pressed in turn, and each fills the unit list again.
        for (int side : new int[]{R.id.templarCreateChoice, R.id.jerusalemCreateChoice}) {
            manual.findViewById(side).performClick();
            ListView units = manual.findViewById(R.id.unitSelectList);
            for (int i = 0; i < units.getAdapter().getCount(); i++) {
                // Each row is built fresh from the adapter with no view to reuse.
                ImageView image = units.getAdapter().getView(i, null, units).findViewById(R.id.displayImage);
                Bitmap picture = ((BitmapDrawable) image.getDrawable()).getBitmap();
                assertNotNull(picture);
                assertFalse(picture.getWidth() == 0);
                pictures.add(picture);
            }
        }
        // Distinct Bitmap objects across both lists must come to 15.
        assertEquals("one picture for each of the 15 units", 15, pictures.size());
    }
}
