/*
 * Runs the game's main menu: onCreate loads the saved upgrade flag from shared preferences, binds
 * to the Play in-app billing service, wires every menu button and, only when not upgraded, loads a
 * banner and three interstitial ads. Each menu action shows its interstitial if one is loaded and
 * the user has not upgraded, then opens a dialog or activity. Viewing armies reads numbered army
 * JSON files whose count is kept in preferences. The static isUpgraded flag is shared with the
 * nested dialog and is set from preferences, from the billing service's owned purchases, or by the
 * relaunch after a purchase; the billing connection lives from onCreate to onDestroy.
 */
package talvavio.com.romanbattles;

import android.app.DialogFragment;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import talvavio.com.romanbattles.Dialogs.BattleOptions;
import talvavio.com.romanbattles.Dialogs.CreateOptions;
import talvavio.com.romanbattles.Dialogs.TutorialDialog;
import talvavio.com.romanbattles.activities.Campaign;
import talvavio.com.romanbattles.activities.ViewArmyActivity;
import talvavio.com.romanbattles.model.Army;
import talvavio.com.romanbattles.model.BitmapManager;

public class MainActivity extends AppCompatActivity {

    /**
     * Kept as a field so the billing callback can hide it once an owned full version is found.
     */
    private Button upgradeButton;
    /**
     * Static so ViewArmiesDialog can read it; it mirrors the "upgraded" preference but the billing
     * callback can also set it while the activity runs.
     */
    public static boolean isUpgraded;
    public SharedPreferences records;
    /**
     * Null until the billing service connects and again after it disconnects; upgrade calls
     * through it directly.
     */
    private IInAppBillingService mService;
    ServiceConnection mServiceConn;
    private AdView banner;
    /**
     * The three interstitials are created only when not upgraded at onCreate, so they stay null
     * otherwise, and every caller checks for null before showing one.
     */
    private InterstitialAd viewArmyInterstitialAd;
    MediaPlayer player;
    private InterstitialAd campaignInterstitialAd;
    private InterstitialAd battleInterstitialAd;
    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the intro music through the shared helper whenever the menu leaves the
        // foreground.
        Utils.playerPause(player, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The helper's return value replaces the field because it may hand back a different player
        // than the one passed in.
        player = Utils.playerResume(player, this, R.raw.roman_intro);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        BitmapManager.setContext(this);
        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
        // This preference file holds both the "upgraded" flag and the ROMAN_ARMIES count that the
        // menu actions read.
        records = getSharedPreferences("ROMAN1", 0);
        player = MediaPlayer.create(this, R.raw.roman_intro);
        // Read before binding billing, because the connection callback skips the owned-purchases
        // query when this is already true.
        isUpgraded = records.getBoolean("upgraded", false);
        setInAppBillingSettings();
        Button createArmyButton, viewArmyButton, battleButton, tutorialButton;
        createArmyButton = findViewById(R.id.createArmyButton);
        viewArmyButton = findViewById(R.id.viewArmyButton);
        battleButton = findViewById(R.id.battleButton);
        Button campaignButton = findViewById(R.id.campaignButton);
        upgradeButton = (Button) findViewById(R.id.upgradeButton);
        tutorialButton = findViewById(R.id.tutorialButton);
        banner = findViewById(R.id.mainActivityBanner);
        // Each of the three icon listeners opens a store listing restricted to the Play Store
        // package; if no activity can handle it, the exception is caught and a toast is shown
        // instead of crashing.
        findViewById(R.id.crusaderIcon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("https://play.google.com/store/apps/details?id=talvavio.com.crusaderbattlesimulator"));
                    i.setPackage("com.android.vending");
                    startActivity(i);

                } catch (Exception e) {
                    Toast.makeText(MainActivity.this, "Could not open play store", Toast.LENGTH_LONG).show();
                }
            }
        });
        findViewById(R.id.fantasyIcon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("https://play.google.com/store/apps/details?id=talvavio.com.fantasybattles"));
                    i.setPackage("com.android.vending");
                    startActivity(i);

                } catch (Exception e) {
                    Toast.makeText(MainActivity.this, "Could not open play store", Toast.LENGTH_LONG).show();
                }
            }
        });
        findViewById(R.id.greekIcon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("https://play.google.com/store/apps/details?id=talvavio.com.greekbattles"));
                    i.setPackage("com.android.vending");
                    startActivity(i);

                } catch (Exception e) {
                    Toast.makeText(MainActivity.this, "Could not open play store", Toast.LENGTH_LONG).show();
                }
            }
        });
        // Only non-upgraded users get ads and the upgrade button; otherwise both views are set to
        // GONE so they take no space.
        if (!isUpgraded) {
            upgradeButton.setVisibility(View.VISIBLE);

            // Every ad request in this class registers the same two test devices.
            AdRequest request = new AdRequest.Builder()
                    .addTestDevice("YOUR_TEST_DEVICE_ID_1")
                    .addTestDevice("YOUR_TEST_DEVICE_ID_2")
                    .build();
            banner.loadAd(request);
            viewArmyInterstitialAd = new InterstitialAd(this);
            viewArmyInterstitialAd.setAdUnitId("YOUR_VIEW_ARMY_AD_UNIT_ID");
            viewArmyInterstitialAd.loadAd(new AdRequest.Builder()
                    .addTestDevice("YOUR_TEST_DEVICE_ID_1")
                    .addTestDevice("YOUR_TEST_DEVICE_ID_2").build());
            battleInterstitialAd = new InterstitialAd(this);
            battleInterstitialAd.setAdUnitId("YOUR_BATTLE_AD_UNIT_ID");
            battleInterstitialAd.loadAd(new AdRequest.Builder()
                    .addTestDevice("YOUR_TEST_DEVICE_ID_1")
                    .addTestDevice("YOUR_TEST_DEVICE_ID_2").build());
            campaignInterstitialAd = new InterstitialAd(this);
            campaignInterstitialAd.setAdUnitId("YOUR_CAMPAIGN_AD_UNIT_ID");
            campaignInterstitialAd.loadAd(new AdRequest.Builder()
                    .addTestDevice("YOUR_TEST_DEVICE_ID_1")
                    .addTestDevice("YOUR_TEST_DEVICE_ID_2").build());
        } else {
            banner.setVisibility(View.GONE);
            upgradeButton.setVisibility(View.GONE);
        }
        upgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upgrade();
            }
        });

        viewArmyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewArmies();
            }
        });

        createArmyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createArmy();
            }
        });
        battleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                battle();
            }
        });
        tutorialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchTutorial();
            }
        });
        campaignButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                campaign();
            }
        });

    }

    private void campaign() {
        // The ad is only shown, not waited on; the campaign activity starts right after in every
        // case.
        if (campaignInterstitialAd != null && campaignInterstitialAd.isLoaded() && !isUpgraded) {
            campaignInterstitialAd.show();
        }
        // The bundle is empty, so Campaign receives no extras from this launch.
        Intent intent = new Intent(this, Campaign.class);
        Bundle bundle = new Bundle();
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void battle() {
        // The interstitial can appear even when there are no armies, because the army check runs
        // after it.
        if(battleInterstitialAd!=null && battleInterstitialAd.isLoaded()&& !isUpgraded) {
            battleInterstitialAd.show();
        }
        // ROMAN_ARMIES is the number of saved armies; a missing key reads as 0 and stops here with
        // a toast.
        int numArmies = records.getInt("ROMAN_ARMIES", 0);
        if (!hasArmies(numArmies)) return;
        BattleOptions.newInstance().show(this.getFragmentManager(), "BATTLE_OPTIONS");
    }

    private void launchTutorial() {
        TutorialDialog.newInstance().show(this.getFragmentManager(), "TUTORIAL");
    }

    private void createArmy() {
        CreateOptions.newInstance().show(this.getFragmentManager
                (), "CREATE_OPTIONS");
    }

    /**
     * Asks billing API version 3 for a buy intent for the "full_version" in-app product; response
     * code 0 means success, and the purchase screen is then launched with request code 1001, which
     * onActivityResult matches. Any failure, including a call made before the service has
     * connected, is only logged and the click does nothing.
     */
    private void upgrade() {
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(),
                    "full_version", "inapp", null);
            Log.i("reponse", "RESPONSE CODE " + buyIntentBundle.getInt("RESPONSE_CODE"));
            if (buyIntentBundle.getInt("RESPONSE_CODE") == 0) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                startIntentSenderForResult(pendingIntent.getIntentSender(),
                        1001, new Intent(), Integer.valueOf(0),
                        Integer.valueOf(0), Integer.valueOf(0));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean hasArmies(int numArmies) {
        // Only an exact zero counts as "no armies"; any other count is treated as having armies.
        if (numArmies == 0) {
            Toast.makeText(this, "No Armies", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private void viewArmies() {

        // Army files are numbered from 1, so with ROMAN_ARMIES = 3 the loop reads Army1.json,
        // Army2.json and Army3.json into slots 0 to 2.
        int numArmies = records.getInt("ROMAN_ARMIES", 0);
        String[] armyNames = new String[numArmies];
        if (!hasArmies(numArmies)) return;
        Army[] myArmies = new Army[numArmies];
        for (int i = 0; i < myArmies.length; ++i) {
            // Try-with-resources closes both the reader and the file stream after each army, on
            // success or failure.
            try (FileInputStream fis = openFileInput(String.format("Army%d.json", i + 1));
                 BufferedReader br = new BufferedReader(new InputStreamReader(fis));
            ) {
                myArmies[i] = new Army(Utils.readArmy(br));
                // Each parsed army's armyName becomes the label at the same index in the list
                // dialog; slots after a failed read keep their default null.
                armyNames[i] = myArmies[i].armyName;

            } catch (Exception e) {
                // stop reading at the first army that fails to load
                break;
            }
        }
        // The names travel through the arguments bundle, while the ad object is set directly on a
        // field of the dialog.
        ViewArmiesDialog.newInstance(armyNames, viewArmyInterstitialAd).show(this.getFragmentManager(), "VIEW");

    }

    /**
     * Shows the army names in a list; tapping row i opens ViewArmyActivity for army i + 1,
     * matching the 1-based file numbering used when the names were read.
     */
    public static class ViewArmiesDialog extends DialogFragment {
        String[] armies;
        InterstitialAd viewArmyInterstitialAd=null;
        public static ViewArmiesDialog newInstance(String[] armyNames, InterstitialAd interstitialAd) {
            ViewArmiesDialog dialog = new ViewArmiesDialog();
            Bundle bundle = new Bundle();
            bundle.putStringArray("armies", armyNames);
            dialog.setArguments(bundle);
            dialog.setAd(interstitialAd);
            return dialog;
        }

        public void setAd(InterstitialAd interstitialAd) {
            this.viewArmyInterstitialAd = interstitialAd;

        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Read in onCreate so the array is ready before onCreateView builds the adapter over
            // it.
            armies = getArguments().getStringArray("armies");
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.generic_list_layout, container, false);
            ListView list = rootView.findViewById(R.id.genericList);
            // A hand-built adapter over a fixed array: the data never changes, so observer
            // registration is ignored, and each row's id is its position, which keeps ids stable.
            ListAdapter adapter = new ListAdapter() {
                private Context context = getActivity();

                @Override
                public boolean areAllItemsEnabled() {
                    return true;
                }

                @Override
                public boolean isEnabled(int i) {
                    return true;
                }

                @Override
                public void registerDataSetObserver(DataSetObserver dataSetObserver) {
                }

                @Override
                public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
                }

                @Override
                public int getCount() {
                    return armies.length;
                }

                @Override
                public Object getItem(int i) {
                    return armies[i];
                }

                @Override
                public long getItemId(int i) {
                    return i;
                }

                @Override
                public boolean hasStableIds() {
                    return true;
                }

                @Override
                public View getView(int i, View view, ViewGroup viewGroup) {
                    LayoutInflater vi;
                    // The inflater comes from the activity captured when the adapter was created.
                    vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    // A recycled row is reused as is; the themed item layout is inflated only when
                    // no view is passed in.
                    if (view == null) {
                        view = vi.inflate(R.layout.themed_textview_layout_item, null);
                    }

                    TextView text = view.findViewById(R.id.themedTextName);


                    text.setText((String) getItem(i));

                    return view;
                }

                @Override
                public int getItemViewType(int i) {
                    return 0;
                }

                @Override
                public int getViewTypeCount() {
                    return 1;
                }

                @Override
                public boolean isEmpty() {
                    // Reporting non-empty holds because viewArmies returns before opening this
                    // dialog whenever the count is zero.
                    return false;
                }
            };

            list.setAdapter(adapter);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Same gating as the menu actions: show the ad only if it exists, has loaded
                    // and the user has not upgraded, then navigate regardless.
                    if(viewArmyInterstitialAd!=null && viewArmyInterstitialAd.isLoaded() && !isUpgraded) {
                        viewArmyInterstitialAd.show();
                    }
                    launchView(position);
                }
            });


            return rootView;
        }

        private void launchView(int whichArmy) {
            Intent intent = new Intent(getActivity(), ViewArmyActivity.class);
            Bundle bundle = new Bundle();
            // Position 0 maps to army 1, the same numbering as the Army%d.json files.
            bundle.putInt("whichArmy", whichArmy + 1);
            intent.putExtras(bundle);
            startActivity(intent);


        }
    }


    /**
     * Binds to the billing service through the application context. Once connected, and only if
     * not already upgraded, it queries owned in-app purchases with API version 3; if the
     * "full_version" product is among them it saves upgraded = true, sets the static flag and
     * hides the banner and upgrade button. This restores the upgrade when the purchase is owned
     * but the preference is not yet set.
     */
    private void setInAppBillingSettings() {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Clearing the reference on disconnect means upgrade fails until the service
                // connects again.
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                if (!isUpgraded) {
                    try {
                        Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
                        int response = ownedItems.getInt("RESPONSE_CODE");
                        // Only response code 0 is trusted; any other code leaves the upgrade state
                        // unchanged.
                        if (response == 0) {
                            List<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                            for (String sku : ownedSkus) {
                                if (sku.equals("full_version")) {
                                    SharedPreferences.Editor editor = records.edit();
                                    editor.putBoolean("upgraded", true);
                                    // commit writes the flag synchronously, so it is already
                                    // stored when the views are hidden.
                                    editor.commit();
                                    isUpgraded = true;
                                    if (banner != null) {
                                        banner.setVisibility(View.GONE);
                                    }
                                    if (upgradeButton != null) {
                                        upgradeButton.setVisibility(View.GONE);
                                    }

                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        };
        Intent serviceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // Bound on the application context, so onDestroy must unbind with that same context.
        getApplicationContext().bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mServiceConn != null) {
            // mServiceConn is assigned in onCreate, so this normally unbinds the connection made
            // there.
            getApplicationContext().unbindService(mServiceConn);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1001 is the request code passed to startIntentSenderForResult in upgrade.
        if (requestCode == 1001) {
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            // The purchase data is parsed only to check that it is valid JSON; the parsed object
            // is not read further, and a JSONException skips saving and shows an error toast.
            if (resultCode == RESULT_OK) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    SharedPreferences.Editor editor = records.edit();
                    editor.putBoolean("upgraded", true);
                    // isUpgraded is not set here; the relaunch below brings the flag back from
                    // this saved preference when onCreate runs again.
                    editor.commit();

                    Toast.makeText(this, "App Upgraded!", Toast.LENGTH_SHORT).show();
                    // Restarts the app's launch activity with CLEAR_TOP, which clears the
                    // activities above it so the menu is rebuilt with the new upgrade state.
                    Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                    mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(mStartActivity);


                } catch (JSONException e) {
                    Toast.makeText(this, "Error upgrading app!", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        }
    }


}
