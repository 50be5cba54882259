/*
 * Shows an in-battle menu for two armies, restoring both armies, a panel callback and the pause
 * state from its argument bundle in onCreate. onCreateView wires three buttons and labels the
 * pause button from the stored state. Every tap goes through onClick, which shows an upgrade alert
 * unless MainActivity.isUpgraded is set. Otherwise it toggles the panel's UI or pause and
 * dismisses, or swaps the top menu for a jump-to list. That list is built from the living
 * commanders of both armies, and each entry moves the panel's mPosX and mPosY to centre that
 * commander, then dismisses.
 */
package talvavio.com.romanbattles.Dialogs;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import talvavio.com.romanbattles.MainActivity;
import talvavio.com.romanbattles.R;
import talvavio.com.romanbattles.model.Army;
import talvavio.com.romanbattles.model.interfaces.BattlePanelCallback;

public class BattleMenu extends DialogFragment implements View.OnClickListener {

    /**
     * Filled only in onCreate from the argument bundle, so they are ready before onCreateView and
     * any tap.
     */
    private Army userArmy, enemyArmy;
    /**
     * topLayout holds the first-level buttons; jumpToLayout starts out hidden and receives one row
     * per living commander when the jump list is built.
     */
    private LinearLayout topLayout, jumpToLayout;
    private BattlePanelCallback callback;
    private boolean isPaused;

    /**
     * All four values travel in the argument bundle rather than fields, so onCreate must read them
     * back with exactly these keys.
     */
    public static BattleMenu newInstance(Army userArmy, Army enemyArmy, BattlePanelCallback callback, boolean isPaused) {
        BattleMenu m = new BattleMenu();
        Bundle bundle = new Bundle();
        bundle.putSerializable("userArmy", userArmy);
        bundle.putSerializable("enemyArmy", enemyArmy);
        bundle.putSerializable("callback", callback);
        bundle.putBoolean("isPaused", isPaused);
        m.setArguments(bundle);
        return m;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userArmy = (Army) getArguments().getSerializable("userArmy");
        enemyArmy = (Army) getArguments().getSerializable("enemyArmy");
        callback = (BattlePanelCallback) getArguments().getSerializable("callback");
        isPaused = getArguments().getBoolean("isPaused");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.battle_menu_layout, container, false);
        topLayout = view.findViewById(R.id.battle_top_menu);
        jumpToLayout = view.findViewById(R.id.jumpto_layout);
        view.findViewById(R.id.jumpTo).setOnClickListener(this);
        view.findViewById(R.id.toggleUI).setOnClickListener(this);
        view.findViewById(R.id.pause).setOnClickListener(this);
        // The label reflects the pause state at creation only; a pause tap toggles the panel and
        // dismisses, so the label never needs refreshing while shown.
        if (isPaused)
            ((TextView) view.findViewById(R.id.pauseText)).setText("Resume");
        else
            ((TextView) view.findViewById(R.id.pauseText)).setText("Pause");
        return view;
    }

    @Override
    public void onClick(View view) {
        // The upgrade flag is checked on every tap; without it no button acts and the menu stays
        // open behind the alert.
        if (MainActivity.isUpgraded) {
            switch (view.getId()) {
                case R.id.jumpTo:
                    // The jump list replaces the top menu inside the same dialog, so this case
                    // does not dismiss; the dialog closes later when a row is tapped.
                    topLayout.setVisibility(View.GONE);
                    buildJumpTo();
                    break;
                case R.id.toggleUI:
                    callback.getPanel().toggleUI();
                    dismiss();
                    break;
                case R.id.pause:
                    callback.getPanel().togglePause();
                    dismiss();
                    break;
            }
        } else {
            upgradeGate();
        }
    }

    /**
     * The Ok listener is empty, so the alert only closes itself and leaves the battle menu as it
     * was.
     */
    private void upgradeGate() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyDialogTheme);
        builder.setTitle("Upgrade")
                .setMessage("Upgrade to gain access to in battle options.")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.show();
    }

    /**
     * User army rows are added before enemy rows, and the list is made visible only after both
     * passes have filled it.
     */
    public void buildJumpTo() {
        buildJumpTo(userArmy);
        buildJumpTo(enemyArmy);
        jumpToLayout.setVisibility(View.VISIBLE);
    }

    private void buildJumpTo(final Army army) {
        // Whether a commander is dead is checked once, when the list is built; a row stays even if
        // the commander dies before it is tapped.
        if (!army.getHonourGuardCompany().getCompanyCommander().dead) {
            LinearLayout item = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.jumpto_layout_item, null);
            ((TextView) item.findViewById(R.id.jumpto_layout_item_txt)).setText("Jump to " + (army == userArmy ? "Army 1" : "Army 2") + " Commander");
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Coordinates are read at tap time, so the jump follows the commander's
                    // current position. The half panel is in map units: a commander at x = 1000
                    // on a panel 800 wide at zoom 4 gives mPosX = -(1000 - 100) = -900.
                    callback.getPanel().mPosX = (army.getHonourGuardCompany().getCompanyCommander().x - (callback.getPanel().width / 2 / callback.getPanel().getScaleFactor())) * -1;
                    callback.getPanel().mPosY = (army.getHonourGuardCompany().getCompanyCommander().y - (callback.getPanel().height / 2 / callback.getPanel().getScaleFactor())) * -1;
                    dismiss();
                }
            });
            jumpToLayout.addView(item);
        }
        // Rows are labelled with the one-based index, and dead companies are skipped without
        // renumbering: if company index 1 is dead, the list shows Company 1 then Company 3.
        for (int i = 0; i < army.getArmyCompanies().size(); i++) {
            if (!army.getArmyCompanies().get(i).getCompanyCommander().dead) {
                LinearLayout item = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.jumpto_layout_item, null);
                ((TextView) item.findViewById(R.id.jumpto_layout_item_txt)).setText("Jump to " + (army == userArmy ? "Army 1" : "Army 2") + " Company " + (i + 1));
                // Final copy of the loop index so the listener can look the company up again at
                // tap time.
                final int companyIndex = i;
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Same centring as the honour guard row, but the commander is fetched by
                        // the captured index when tapped, so the jump uses its current position.
                        callback.getPanel().mPosX = (army.getArmyCompanies().get(companyIndex).getCompanyCommander().x - (callback.getPanel().width / 2 / callback.getPanel().getScaleFactor())) * -1;
                        callback.getPanel().mPosY = (army.getArmyCompanies().get(companyIndex).getCompanyCommander().y - (callback.getPanel().height / 2 / callback.getPanel().getScaleFactor())) * -1;
                        dismiss();
                    }
                });
                jumpToLayout.addView(item);
            }
        }
    }
}
