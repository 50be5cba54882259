/*
 * Reads both armies and the battle options from the launching intent, builds a BattlePanel on
 * them, and stacks it above an ad banner unless the user has upgraded. Living soldier counts are
 * taken at start and lowered in onUnitKilled. When either count reaches zero, or autoResolve
 * compares strengths, endBattle runs once. It stops the panel's threads and then, on the UI
 * thread, either shows the winner and finishes or hands the result back to Campaign. The intent
 * must carry serializable "userArmy" and "enemyArmy" extras, and a campaign battle also needs the
 * holder and indexes that returnToCampaign copies.
 */
package talvavio.com.romanbattles.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import talvavio.com.romanbattles.BattlePanel;
import talvavio.com.romanbattles.MainActivity;
import talvavio.com.romanbattles.UiHelper;
import talvavio.com.romanbattles.model.Army;
import talvavio.com.romanbattles.model.GameEvent;
import talvavio.com.romanbattles.model.SoldierBase;

/**
 * Hosts a BattlePanel between the user's army and the enemy's. A custom battle closes back to the
 * menu when it ends; a campaign battle goes back to the campaign with its result.
 */
public class Battle extends AppCompatActivity implements GameEvent.UnitKilledEvent.UnitKilledEventHandler {

    public boolean campaignBattle;
    /**
     * Living soldiers per side, from getArmySize at start, so soldiers already dead are not
     * counted.
     */
    public int userArmySize, enemyArmySize;
    private Army userArmy, enemyArmy;
    private BattlePanel panel;
    /**
     * Guards endBattle so its end sequence runs once, even when a last kill and an auto-resolve
     * both reach it.
     */
    private boolean battleOver = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        campaignBattle = intent.getBooleanExtra("campaign", false);
        userArmy = (Army) intent.getSerializableExtra("userArmy");
        enemyArmy = (Army) intent.getSerializableExtra("enemyArmy");
        userArmySize = userArmy.getArmySize();
        enemyArmySize = enemyArmy.getArmySize();

        // Missing extras mean map 0, automatic deployment on, and neither side run by AI.
        panel = new BattlePanel(this, intent.getByteExtra("mapChoice", (byte) 0), userArmy, enemyArmy,
                intent.getBooleanExtra("automaticDeployment", true), intent.getBooleanExtra("userAI", false), intent.getBooleanExtra("enemyAI", false));

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Height 0 with weight 1 gives the panel all the height the banner leaves.
        layout.addView(panel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        if (!MainActivity.isUpgraded) {
            AdView banner = new AdView(this);
            layout.addView(banner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AdSize.SMART_BANNER.getHeightInPixels(this)));
            banner.loadAd(new AdRequest.Builder().build());
        }
        setContentView(layout);
    }

    @Override
    public void onUnitKilled(SoldierBase soldierBase) {
        // Example: with userArmySize 1 and enemyArmySize 40, a user death makes it 0 and calls
        // endBattle(false), so the enemy wins.
        if (soldierBase.isUserArmy()) {
            userArmySize--;
        } else {
            enemyArmySize--;
        }
        if (userArmySize <= 0 || enemyArmySize <= 0) {
            endBattle(userArmySize > 0);
        }
    }

    /**
     * The side with more living strength, health times attack, wins at once.
     */
    public void autoResolve() {
        // The comparison is strict, so equal strength counts as a user loss.
        endBattle(strength(userArmy) > strength(enemyArmy));
    }

    /**
     * Example: living soldiers with health 50 and 30 and attack 4 give 50*4 + 30*4 = 320. The dead
     * add nothing.
     */
    private static long strength(Army army) {
        long strength = 0;
        for (SoldierBase soldier : army.getWholeArmy()) {
            if (!soldier.dead) {
                strength += soldier.health * SoldierBase.getAttack(soldier.baseType);
            }
        }
        return strength;
    }

    /**
     * Synchronized so that two threads cannot both pass the battleOver check. The first call
     * decides the winner and later calls return at once.
     */
    private synchronized void endBattle(final boolean userWon) {
        if (battleOver) {
            return;
        }
        battleOver = true;
        panel.setAllThreadsRunning(false);
        // A dialog or an activity start must happen on the UI thread, and endBattle is reached
        // from whichever thread calls onUnitKilled.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (campaignBattle) {
                    returnToCampaign(userWon);
                } else {
                    // The user's army is named "Army 1" here. Pressing OK finishes the activity
                    // and returns to the menu.
                    UiHelper.showMessageDialogWithCallbackWithPOSCallback(Battle.this, false, (userWon ? "Army 1" : "Army 2") + " has won the battle", "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                }
            }
        });
    }

    private void returnToCampaign(boolean userWon) {
        // The campaign's state travels through the battle intent: holder, indexes, siege flag and
        // request code are copied back unchanged, along with the winner and both armies as they
        // ended, dead soldiers still marked.
        Intent battle = getIntent();
        Intent intent = new Intent(this, Campaign.class);
        intent.putExtra("holder", battle.getSerializableExtra("holder"));
        intent.putExtra("winner", userWon);
        intent.putExtra("userArmyIndex", battle.getIntExtra("userArmyIndex", -1));
        intent.putExtra("enemyArmyIndex", battle.getIntExtra("enemyArmyIndex", -1));
        intent.putExtra("userSieging", battle.getBooleanExtra("userSieging", false));
        // Campaign.onCreate picks siegeResult for 1 and regBattleResult for 2.
        intent.putExtra("requestCode", battle.getIntExtra("requestCode", 0));
        intent.putExtra("userArmy", userArmy);
        intent.putExtra("enemyArmy", enemyArmy);
        startActivity(intent);
        // Finishing keeps the ended battle off the back stack below the new Campaign.
        finish();
    }
}
