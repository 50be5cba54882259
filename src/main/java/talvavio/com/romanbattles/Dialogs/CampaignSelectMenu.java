/*
 * Shows a popup menu of actions for a tapped point on the campaign map and reports the chosen
 * action to the hosting activity. newInstance puts the tap coordinates, army flag and name,
 * fortification and enemy army into the arguments bundle, and onCreate reads them back into
 * fields. onCreateView then shows only the options that this state allows. Each click casts
 * getActivity() to Campaign and calls onDialogResult with a request code, Activity.RESULT_OK and
 * an optional Intent, so the host must be a Campaign. onDismiss then hands dismissSelection to the
 * callback given to newInstance, which is kept in a field rather than in the bundle.
 */
package talvavio.com.romanbattles.Dialogs;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import talvavio.com.romanbattles.R;
import talvavio.com.romanbattles.UiHelper;
import talvavio.com.romanbattles.activities.Campaign;
import talvavio.com.romanbattles.model.Fortification;
import talvavio.com.romanbattles.model.GeneralCallback;
import talvavio.com.romanbattles.view_model.MapArmy;

public class CampaignSelectMenu extends DialogFragment implements View.OnClickListener {
    /**
     * Request codes for onDialogResult; each handled click reports exactly one of these seven
     * values.
     */
    public static final int CAMPAIGN_SELECT_MENU_MOVE_TO = 1000;
    public static final int CAMPAIGN_SELECT_MENU_HALT = 1001;
    public static final int CAMPAIGN_SELECT_MENU_VIEW_ARMY = 1002;
    public static final int CAMPAIGN_SELECT_MENU_VIEW_GARRISON = 1003;
    public static final int CAMPAIGN_SELECT_MENU_CREATE_ARMY = 1004;
    public static final int CAMPAIGN_SELECT_MENU_SET_NAME = 1005;
    public static final int CAMPAIGN_SELECT_MENU_ATTACK = 1006;

    /**
     * Coordinates of the tap that opened the menu; only the move-to option sends them back, as "x"
     * and "y" extras.
     */
    float x, y;
    boolean armySelected;
    private String armyName;
    private TextView textView;
    private GeneralCallback<Integer> onDismissOrCancel;
    /**
     * Stays null unless view army or view garrison was chosen, so the dismiss callback can tell
     * those two choices from every other way the menu closes.
     */
    Integer dismissSelection = null;
    private MapArmy enemyArmy;
    Fortification fortification;

    /**
     * The fortification is stored only when non-null, but enemyArmy is stored even when null; in
     * both cases getSerializable in onCreate then yields null, which hides the matching options.
     */
    public static CampaignSelectMenu newInstance(float x, float y, boolean armySelected, String armyName, Fortification fortification, GeneralCallback<Integer> onDismissOrCancel, MapArmy enemyArmy) {
        CampaignSelectMenu menu = new CampaignSelectMenu();
        Bundle args = new Bundle();
        args.putFloat("x",x);
        args.putFloat("y",y);
        if(fortification != null)
            args.putSerializable("fort", fortification);
        args.putBoolean("armySelected",armySelected);
        args.putString("armyName",armyName);
        args.putSerializable("enemySelected", enemyArmy);
        menu.onDismissOrCancel = onDismissOrCancel;
        menu.setArguments(args);
        return menu;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        x = getArguments().getFloat("x");
        y = getArguments().getFloat("y");
        enemyArmy = (MapArmy) getArguments().getSerializable("enemySelected");
        fortification = (Fortification) getArguments().getSerializable("fort");
        armySelected = getArguments().getBoolean("armySelected");
        armyName = getArguments().getString("armyName");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.campaign_select_menu_layout,container, false);

        // Without a selected army the army options are hidden and get no listeners, and the attack
        // row keeps its layout default.
        if(!armySelected) {
            view.findViewById(R.id.move_to).setVisibility(View.GONE);
            view.findViewById(R.id.hold).setVisibility(View.GONE);
            view.findViewById(R.id.viewArmy).setVisibility(View.GONE);
        }
        else {
            view.findViewById(R.id.select_menu_army_title).setVisibility(View.VISIBLE);
            textView = view.findViewById(R.id.select_menu_army_title_text);
            textView.setText(armyName);
            // Tapping the army name opens a rename prompt instead of closing the menu.
            view.findViewById(R.id.select_menu_army_title_text).setOnClickListener(this);
            view.findViewById(R.id.move_to).setOnClickListener(this);
            view.findViewById(R.id.hold).setOnClickListener(this);
            view.findViewById(R.id.viewArmy).setOnClickListener(this);
            // Attack is offered only when there is both a selected army and an enemy army, and its
            // label is built from the enemy's armyName.
            if(enemyArmy != null) {
                view.findViewById(R.id.attack).setVisibility(View.VISIBLE);
                view.findViewById(R.id.attackLine).setVisibility(View.VISIBLE);
                ((TextView)view.findViewById(R.id.attackText)).setText("Attack "+enemyArmy.army.armyName);
                view.findViewById(R.id.attack).setOnClickListener(this);
            }
        }

        if(fortification != null){
            // Only a fortification in the USER state offers create army and view garrison; any
            // other state, or no fortification, hides both.
            switch (fortification.state){
                case USER:
                    view.findViewById(R.id.select_menu_garrison_title).setVisibility(View.VISIBLE);
                    ((TextView) view.findViewById(R.id.select_menu_garrison_title_text)).setText(fortification.name);
                    view.findViewById(R.id.createArmy).setOnClickListener(this);
                    view.findViewById(R.id.viewGarrison).setOnClickListener(this);
                    break;
                default:
                    view.findViewById(R.id.createArmy).setVisibility(View.GONE);
                    view.findViewById(R.id.viewGarrison).setVisibility(View.GONE);
            }
        }
        else {
            view.findViewById(R.id.createArmy).setVisibility(View.GONE);
            view.findViewById(R.id.viewGarrison).setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.move_to:
                Intent i = new Intent();
                i.putExtra("x",x);
                i.putExtra("y",y);

                dismiss();
                ((Campaign)getActivity()).onDialogResult(CAMPAIGN_SELECT_MENU_MOVE_TO, Activity.RESULT_OK, i);
                break;
            case R.id.hold:
                dismiss();
                ((Campaign)getActivity()).onDialogResult(CAMPAIGN_SELECT_MENU_HALT, Activity.RESULT_OK, null);
                break;
            case R.id.viewArmy:
                // Set before dismiss so that onDismiss finds this choice when it calls the
                // callback.
                dismissSelection = CAMPAIGN_SELECT_MENU_VIEW_ARMY;
                dismiss();
                ((Campaign)getActivity()).onDialogResult(CAMPAIGN_SELECT_MENU_VIEW_ARMY, Activity.RESULT_OK, null);
                break;
            case R.id.viewGarrison:
                dismissSelection = CAMPAIGN_SELECT_MENU_VIEW_GARRISON;
                dismiss();
                ((Campaign)getActivity()).onDialogResult(CAMPAIGN_SELECT_MENU_VIEW_GARRISON, Activity.RESULT_OK, null);
                break;
            case R.id.createArmy:
                dismiss();
                ((Campaign)getActivity()).onDialogResult(CAMPAIGN_SELECT_MENU_CREATE_ARMY, Activity.RESULT_OK, null);
                break;
            case R.id.select_menu_army_title_text:
                // Renaming leaves the menu open, updates the title text at once and sends the new
                // name to the host under the "name" extra.
                UiHelper.showMessageWithName(getActivity(), "Army Name", new GeneralCallback<String>() {
                    @Override
                    public void onResponse(String response) {
                        textView.setText(response);
                        Intent i = new Intent();
                        i.putExtra("name",response);
                        ((Campaign)getActivity()).onDialogResult(CAMPAIGN_SELECT_MENU_SET_NAME, Activity.RESULT_OK, i);
                    }
                });
                break;
            case R.id.attack:
                dismiss();
                Intent intent = new Intent();
                // The enemy army goes back to the host as a Serializable extra under "enemyArmy".
                intent.putExtra("enemyArmy", enemyArmy);
                ((Campaign)getActivity()).onDialogResult(CAMPAIGN_SELECT_MENU_ATTACK, Activity.RESULT_OK, intent);
                break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Move-to, hold, create army, attack and closing without a choice all report null here.
        onDismissOrCancel.onResponse(dismissSelection);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // A cancelled dialog is also dismissed afterwards, and onDismiss tells the callback once.
    }
}
