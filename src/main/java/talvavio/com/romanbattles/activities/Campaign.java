/*
 * Chooses the campaign state from the starting intent. It is one of three: a saved campaign read
 * from storage, a holder returned by a battle whose result is then applied, or a fresh map built
 * from null. The CampaignMap view becomes the content and takes orders routed from onDialogResult
 * by request code. executeWithAd shows a loaded interstitial before running an action. resume sets
 * the map running again.
 */
package talvavio.com.romanbattles.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import org.json.JSONException;

import talvavio.com.romanbattles.CampaignMap;
import talvavio.com.romanbattles.Dialogs.CampaignSelectMenu;
import talvavio.com.romanbattles.MainActivity;
import talvavio.com.romanbattles.Utils;
import talvavio.com.romanbattles.model.CampaignHolder;
import talvavio.com.romanbattles.view_model.MapArmy;

/**
 * Hosts the campaign map: a new campaign, a loaded one, or the one coming back from a battle.
 */
public class Campaign extends AppCompatActivity {

    private CampaignMap campaignMap;
    private InterstitialAd campaignInterstitialAd;

    public interface ExecuteWithAd {
        void execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent.getBooleanExtra("load", false)) {
            CampaignHolder holder;
            try {
                // A JSON error falls back to null, the same holder a new campaign is built from.
                holder = Utils.loadCampaign(this);
            } catch (JSONException e) {
                holder = null;
            }
            campaignMap = new CampaignMap(this, holder);
        } else if (intent.hasExtra("holder")) {
            campaignMap = new CampaignMap(this, (CampaignHolder) intent.getSerializableExtra("holder"));
            // The battle result is applied only after the map is rebuilt from the returned holder.
            // A code other than 1 or 2 applies no result.
            int requestCode = intent.getIntExtra("requestCode", 0);
            if (requestCode == 1) {
                campaignMap.siegeResult(intent);
            } else if (requestCode == 2) {
                campaignMap.regBattleResult(intent);
            }
        } else {
            campaignMap = new CampaignMap(this, null);
        }
        setContentView(campaignMap);

        // The interstitial is created and loaded only for users who have not upgraded. Otherwise
        // it stays null.
        if (!MainActivity.isUpgraded) {
            campaignInterstitialAd = new InterstitialAd(this);
            campaignInterstitialAd.setAdUnitId("YOUR_CAMPAIGN_AD_UNIT_ID");
            campaignInterstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * The ad is shown only when it is loaded and the user has not upgraded. The action runs in the
     * same call either way, without waiting for the ad to be dismissed.
     */
    public void executeWithAd(ExecuteWithAd action) {
        if (campaignInterstitialAd != null && campaignInterstitialAd.isLoaded() && !MainActivity.isUpgraded) {
            campaignInterstitialAd.show();
        }
        action.execute();
    }

    /**
     * Only the request code picks the order, and resultCode is not read. An unknown code does
     * nothing. Codes that read extras need a non-null data intent.
     */
    public void onDialogResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case CampaignSelectMenu.CAMPAIGN_SELECT_MENU_MOVE_TO:
                // A missing x or y reads as 0.
                campaignMap.setSelectedArmyOrder(data.getFloatExtra("x", 0), data.getFloatExtra("y", 0), MapArmy.MapArmyOrder.MOVE);
                break;
            case CampaignSelectMenu.CAMPAIGN_SELECT_MENU_HALT:
                // HOLD needs no target, so 0,0 is passed.
                campaignMap.setSelectedArmyOrder(0, 0, MapArmy.MapArmyOrder.HOLD);
                break;
            case CampaignSelectMenu.CAMPAIGN_SELECT_MENU_VIEW_ARMY:
                campaignMap.viewSelectedArmy();
                break;
            case CampaignSelectMenu.CAMPAIGN_SELECT_MENU_VIEW_GARRISON:
                campaignMap.viewSelectedGarrison();
                break;
            case CampaignSelectMenu.CAMPAIGN_SELECT_MENU_CREATE_ARMY:
                campaignMap.createArmy();
                break;
            case CampaignSelectMenu.CAMPAIGN_SELECT_MENU_SET_NAME:
                campaignMap.updateArmyName(data.getStringExtra("name"));
                break;
            case CampaignSelectMenu.CAMPAIGN_SELECT_MENU_ATTACK:
                campaignMap.attackArmy((MapArmy) data.getSerializableExtra("enemyArmy"));
                break;
        }
    }

    /**
     * The map runs again once a menu over it closes.
     */
    public void resume() {
        campaignMap.setRunning(true);
    }
}
