/*
 * Walks the player through a battle setup dialog: pick a map, pick two saved armies, choose
 * automatic or manual deployment, set AI checkboxes, then start. onCreateView reads the saved army
 * count from the ROMAN1 preferences and loads each ArmyN.json file only to list its name. Steps
 * advance by hiding one layout section and showing the next in onClick and the list click
 * listener. The choices accumulate in the fields army1, army2, mapOption and automaticDeployment.
 * Only the options_battle button launches the Battle activity with those choices as extras, and
 * any army file that fails to read resets the saved count to zero.
 */
package talvavio.com.romanbattles.Dialogs;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Arrays;

import talvavio.com.romanbattles.R;
import talvavio.com.romanbattles.Utils;
import talvavio.com.romanbattles.activities.Battle;
import talvavio.com.romanbattles.model.Army;

public class BattleOptions extends DialogFragment implements View.OnClickListener {

    private static final long serialVersionUID = 1L;

    /**
     * army1 being null marks that the first list pick is still pending; both are set by the list
     * click listener.
     */
    private Army army1, army2;
    private LinearLayout aiLayout, deploymentOptions, mapOptions, armySelectionLayout;
    /**
     * Set to 0 through 5 by the map buttons; stays 0 if no map button was tapped.
     */
    private byte mapOption;
    /**
     * Overwritten by whichever deployment button is tapped; true is only the starting value.
     */
    private boolean automaticDeployment = true;
    private TextView chooseArmyText;
    private CheckBox army1AICheck, army2AICheck;
    private TextView army1Label, army2Label;

    public static BattleOptions newInstance() {
        return new BattleOptions();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // File names are one-based while the loop index is zero-based: i = 0 reads Army1.json, and
        // a count of 0 gives an empty list.
        int armyCount = getActivity().getSharedPreferences("ROMAN1", Context.MODE_PRIVATE).getInt("ROMAN_ARMIES", 0);
        String[] armies = new String[armyCount];
        for (int i = 0; i < armyCount; i++) {
            Army army;
            // Both streams are closed by try-with-resources whether parsing succeeds or fails.
            try (FileInputStream fis = getActivity().openFileInput(String.format("Army%d.json", i + 1));
                 BufferedReader reader = new BufferedReader(new InputStreamReader(fis))) {
                army = new Army(Utils.readArmy(reader));
            } catch (Exception e) {
                // A broken army file resets the saved army count
                SharedPreferences sp = getActivity().getSharedPreferences("ROMAN1", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putInt("ROMAN_ARMIES", 0);
                editor.commit();
                // No further files are read after the first failure, and the list ends there.
                armies = Arrays.copyOf(armies, i);
                break;
            }
            // Reached only when the file parsed, so every kept slot has a name.
            armies[i] = army.armyName;
        }

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.battle_options_layout, container, false);
        // Kept in fields because onClick and the list listener switch these sections' visibility
        // to move between steps.
        deploymentOptions = view.findViewById(R.id.deploymentOptions);
        mapOptions = view.findViewById(R.id.mapOptions);
        armySelectionLayout = view.findViewById(R.id.armySelectionLayout);
        chooseArmyText = view.findViewById(R.id.chooseArmyText);
        aiLayout = view.findViewById(R.id.ai_options);
        army1AICheck = view.findViewById(R.id.army1check);
        army2AICheck = view.findViewById(R.id.army2check);
        army1Label = view.findViewById(R.id.army1Label);
        army2Label = view.findViewById(R.id.army2Label);
        // Checkbox taps also go to onClick, which updates the label and returns without launching.
        army1AICheck.setOnClickListener(this);
        army2AICheck.setOnClickListener(this);

        view.findViewById(R.id.manualDeployment).setOnClickListener(this);
        view.findViewById(R.id.automaticDeployment).setOnClickListener(this);
        // The map section container itself is clickable; it falls to the default case and does
        // nothing.
        view.findViewById(R.id.mapOptions).setOnClickListener(this);
        view.findViewById(R.id.map01).setOnClickListener(this);
        view.findViewById(R.id.map02).setOnClickListener(this);
        view.findViewById(R.id.map03).setOnClickListener(this);
        view.findViewById(R.id.map04).setOnClickListener(this);
        view.findViewById(R.id.swampMap).setOnClickListener(this);
        view.findViewById(R.id.forestMap).setOnClickListener(this);
        view.findViewById(R.id.options_battle).setOnClickListener(this);

        // List position maps straight back to a file name in the click listener, so the order here
        // must match the file numbering.
        setupArmyChoiceList(view, armies);
        return view;
    }

    /**
     * The observer methods do nothing, so the list never reports changes; the names array is fixed
     * once onCreateView has built it.
     */
    private void setupArmyChoiceList(View view, final String[] armies) {
        ListView list = view.findViewById(R.id.genericList);
        list.setAdapter(new ListAdapter() {

            private Context context = getActivity();

            @Override
            public boolean areAllItemsEnabled() {
                return true;
            }

            @Override
            public boolean isEnabled(int position) {
                return true;
            }

            @Override
            public void registerDataSetObserver(DataSetObserver observer) {
            }

            @Override
            public void unregisterDataSetObserver(DataSetObserver observer) {
            }

            @Override
            public int getCount() {
                return armies.length;
            }

            @Override
            public Object getItem(int position) {
                return armies[position];
            }

            @Override
            public long getItemId(int position) {
                // Ids are the positions themselves, which is why hasStableIds can report true.
                return position;
            }

            @Override
            public boolean hasStableIds() {
                return true;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // A recycled row is reused as is and only gets its text replaced; a new row is
                // inflated only when none is offered.
                if (convertView == null)
                    convertView = inflater.inflate(R.layout.themed_textview_layout_item, null);
                ((TextView) convertView.findViewById(R.id.themedTextName)).setText((String) getItem(position));
                return convertView;
            }

            @Override
            public int getItemViewType(int position) {
                return 0;
            }

            @Override
            public int getViewTypeCount() {
                return 1;
            }

            @Override
            public boolean isEmpty() {
                return false;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // The army is parsed again from its file on each tap rather than reused from the
                // name list built earlier.
                try (FileInputStream fis = getActivity().openFileInput(String.format("Army%d.json", position + 1));
                     BufferedReader reader = new BufferedReader(new InputStreamReader(fis))) {
                    // The first tap fills army1 and changes the prompt; any later tap fills army2
                    // and moves on to deployment. Tapping the same row twice loads the same file
                    // into both armies.
                    if (army1 == null) {
                        army1 = new Army(Utils.readArmy(reader));
                        army1.getArmySize();
                        chooseArmyText.setText("Choose Army 2");
                    } else {
                        army2 = new Army(Utils.readArmy(reader));
                        army2.getArmySize();
                        armySelectionLayout.setVisibility(View.GONE);
                        deploymentOptions.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    // A failed read clears the saved army count, tells the user, and closes the
                    // whole dialog, discarding choices made so far.
                    SharedPreferences sp = getActivity().getSharedPreferences("ROMAN1", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putInt("ROMAN_ARMIES", 0);
                    editor.commit();
                    Toast.makeText(getActivity(), "Sorry, there was an unforseen issue with this army, please recreate", Toast.LENGTH_LONG)
                            .show();
                    dismiss();
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Starts true so that only a case that leaves it untouched launches the battle; every case
        // except options_battle sets it false.
        boolean navigate = true;
        switch (view.getId()) {
            case R.id.army1check:
                // INVISIBLE rather than GONE keeps the label's space, so the layout does not shift
                // as the box is toggled.
                if (army1AICheck.isChecked())
                    army1Label.setVisibility(View.VISIBLE);
                else
                    army1Label.setVisibility(View.INVISIBLE);
                navigate = false;
                break;
            case R.id.army2check:
                if (army2AICheck.isChecked())
                    army2Label.setVisibility(View.VISIBLE);
                else
                    army2Label.setVisibility(View.INVISIBLE);
                navigate = false;
                break;
            // Map buttons set mapOption as map01 to 0, map02 to 1, map03 to 2, map04 to 3,
            // swampMap to 4 and forestMap to 5, and each moves on to army selection.
            case R.id.forestMap:
                navigate = false;
                mapOption = 5;
                armySelectionLayout.setVisibility(View.VISIBLE);
                mapOptions.setVisibility(View.GONE);
                break;
            case R.id.swampMap:
                navigate = false;
                mapOption = 4;
                armySelectionLayout.setVisibility(View.VISIBLE);
                mapOptions.setVisibility(View.GONE);
                break;
            case R.id.map04:
                navigate = false;
                mapOption = 3;
                armySelectionLayout.setVisibility(View.VISIBLE);
                mapOptions.setVisibility(View.GONE);
                break;
            // The only case that keeps navigate true, so this button alone launches the battle.
            case R.id.options_battle:
                break;
            case R.id.map03:
                navigate = false;
                mapOption = 2;
                armySelectionLayout.setVisibility(View.VISIBLE);
                mapOptions.setVisibility(View.GONE);
                break;
            case R.id.map02:
                navigate = false;
                mapOption = 1;
                armySelectionLayout.setVisibility(View.VISIBLE);
                mapOptions.setVisibility(View.GONE);
                break;
            case R.id.map01:
                navigate = false;
                mapOption = 0;
                armySelectionLayout.setVisibility(View.VISIBLE);
                mapOptions.setVisibility(View.GONE);
                break;
            // Both deployment buttons open the AI section; they differ only in the flag they
            // store.
            case R.id.automaticDeployment:
                deploymentOptions.setVisibility(View.GONE);
                aiLayout.setVisibility(View.VISIBLE);
                automaticDeployment = true;
                navigate = false;
                break;
            case R.id.manualDeployment:
                deploymentOptions.setVisibility(View.GONE);
                aiLayout.setVisibility(View.VISIBLE);
                automaticDeployment = false;
                navigate = false;
                break;
            default:
                navigate = false;
                break;
        }
        if (navigate) {
            // The dialog is closed before the Battle activity starts, so it is gone when the
            // player returns.
            dismiss();
            Intent i = new Intent(getActivity(), Battle.class);
            i.putExtra("mapChoice", mapOption);
            i.putExtra("userArmy", army1);
            i.putExtra("enemyArmy", army2);
            i.putExtra("automaticDeployment", automaticDeployment);
            // The AI choices are read from the checkboxes at launch time rather than stored in
            // fields.
            i.putExtra("userAI", army1AICheck.isChecked());
            i.putExtra("enemyAI", army2AICheck.isChecked());
            startActivity(i);
        }

    }

    /**
     * Shows an alert whose Ok listener is empty, so tapping it only closes the alert.
     */
    private void upgradeGate() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyDialogTheme);
        builder.setTitle("Upgrade").setMessage("Upgrade to deploy soldiers manually. (Map is made larger)")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.show();
    }

}
