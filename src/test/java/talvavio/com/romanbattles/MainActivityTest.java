/*
 * Checks MainActivity's menu with no saved armies, its store links and Upgrade button, and the
 * tutorial dialog's text and colours, each test starting from the main menu as a player starts it.
 */
package talvavio.com.romanbattles;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * A fresh main menu for each test, built before it runs.
     */
    private MainActivity main;

    @Before
    public void start() {
        main = GameHost.startMainMenu();
    }

    @Test
    public void mainMenuWithoutArmiesStoreLinksAndUpgrade() {
        // With no armies, View Army and Battle only toast, so two toasts appear in all and neither
        // the VIEW nor the BATTLE_OPTIONS fragment is shown.
        main.findViewById(R.id.viewArmyButton).performClick();
        assertEquals("No Armies", ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.battleButton).performClick();
        GameHost.idle();
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(main.getFragmentManager().findFragmentByTag("VIEW"));
        assertNull(main.getFragmentManager().findFragmentByTag("BATTLE_OPTIONS"));

        // Each store icon starts a VIEW intent for the Play Store package with a play.google.com
        // details link.
        for (int icon : new int[]{R.id.crusaderIcon, R.id.fantasyIcon, R.id.greekIcon}) {
            main.findViewById(icon).performClick();
            Intent store = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("com.android.vending", store.getPackage());
            assertTrue(store.getDataString().startsWith("https://play.google.com/store/apps/details?id="));
        }

        // Pressing Upgrade here leaves both isUpgraded and the "upgraded" record false, so the
        // button and the banner stay visible.
        main.findViewById(R.id.upgradeButton).performClick();
        GameHost.idle();
        assertFalse(MainActivity.isUpgraded);
        assertFalse(main.records.getBoolean("upgraded", false));
        assertEquals(View.VISIBLE, main.findViewById(R.id.upgradeButton).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.mainActivityBanner).getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tutorialShowsHowToPlay() {
        main.findViewById(R.id.tutorialButton).performClick();
        GameHost.idle();
        AlertDialog tutorial = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(tutorial.isShowing());
        TextView text = tutorial.findViewById(android.R.id.message);
        assertEquals(main.getString(R.string.tutorial_text), text.getText().toString());

        // light text on a dark box: the window drawn, read beside the text's first line
        View window = tutorial.getWindow().getDecorView();
        Bitmap box = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(box));
        int[] at = new int[2];
        text.getLocationInWindow(at);
        // The pixel at the top-left of the message's position in the window is the box background;
        // luminance below 0.2 means dark, and a text colour above 0.7 means light.
        assertTrue(Color.luminance(box.getPixel(at[0], at[1])) < 0.2f);
        assertTrue(Color.luminance(text.getCurrentTextColor()) > 0.7f);
    }
}
