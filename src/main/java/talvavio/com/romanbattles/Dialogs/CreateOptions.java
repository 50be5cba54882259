/*
 * Asks how a new army should be built and, in automatic mode, saves it straight to storage.
 * Tapping automatic reveals the army-type choices, and tapping a type opens the name prompt for
 * that type. Tapping manual opens the name prompt at once. Once a non-empty name is confirmed,
 * this dialog closes and either writes an Army of the chosen type to a numbered JSON file or
 * passes the name to ManualArmyCreateOptions. The shared-preferences counter "ROMAN_ARMIES"
 * supplies each new file number.
 */
package talvavio.com.romanbattles.Dialogs;

import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

import talvavio.com.romanbattles.R;
import talvavio.com.romanbattles.UiHelper;
import talvavio.com.romanbattles.model.Army;
import talvavio.com.romanbattles.model.GeneralCallback;

public class CreateOptions extends DialogFragment implements View.OnClickListener {


    private LinearLayout createManualOrAutomaticArmyLayout, automaticCreate, manualCreate;
    private LinearLayout armySelectLayout, romanCreateChoice, gaulCreateChoice;
    private String armyName;
    /**
     * Set by the two mode buttons. It decides whether army-type taps do anything, and whether a
     * confirmed name saves at once or opens the manual dialog.
     */
    private boolean auto = false;

    public static CreateOptions newInstance() {

        return new CreateOptions();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.create_army_layout, container, false);

        createManualOrAutomaticArmyLayout = view.findViewById(R.id.createManualOrAuomaticArmyLayout);
        armySelectLayout = view.findViewById(R.id.armyCreateSelectLayout);

        romanCreateChoice = view.findViewById(R.id.templarCreateChoice);
        gaulCreateChoice = view.findViewById(R.id.jerusalemCreateChoice);
        automaticCreate = view.findViewById(R.id.automaticCreate);
        manualCreate = view.findViewById(R.id.manualCreate);

        automaticCreate.setOnClickListener(this);
        manualCreate.setOnClickListener(this);

        romanCreateChoice.setOnClickListener(this);
        gaulCreateChoice.setOnClickListener(this);

        armySelectLayout.setOnClickListener(this);

        return view;

    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.automaticCreate:
                auto = true;

                createManualOrAutomaticArmyLayout.setVisibility(View.GONE);
                // Automatic mode needs a type before a name, so the name prompt is opened later,
                // from the type tap.
                armySelectLayout.setVisibility(View.VISIBLE);

                break;
            case R.id.manualCreate:
                auto = false;
                // Manual mode asks for the name first and passes a null type; units are picked
                // later in the manual dialog.
                getArmyName(null);

                break;
            case R.id.templarCreateChoice:

                // Type taps are ignored unless automatic mode has been chosen.
                if (auto)
                    getArmyName(Army.ARMY_TYPES.ROMAN);

                break;
            case R.id.jerusalemCreateChoice:

                if (auto)
                    getArmyName(Army.ARMY_TYPES.GAUL);

                break;

        }
    }


    private void getArmyName(final Army.ARMY_TYPES type) {

        UiHelper.showMessageWithName(getActivity(), "Army Name", new GeneralCallback<String>() {

            @Override
            public void onResponse(String name) {


                // A null or empty name closes nothing and creates nothing.
                if (name != null && !name.isEmpty()) {

                    dismiss();

                    if (auto)
                        saveArmy(new Army(name, type));
                    else {
                        armyName = name;
                        launchManualFlow();
                    }

                }
            }


        });

    }

    private void launchManualFlow() {

        ManualArmyCreateOptions.newInstance(armyName).show(getFragmentManager(), "MANUAL_CREATE");
    }


    private void saveArmy(Army army) {

        SharedPreferences.Editor editor = getActivity().getSharedPreferences("ROMAN1", Context.MODE_PRIVATE).edit();

        // Next file number is the stored count plus one, with 0 when the key is absent. For
        // example, a stored 3 gives file Army4.json and a new stored count of 4.
        int armyID = getActivity().getSharedPreferences("ROMAN1", Context.MODE_PRIVATE).getInt("ROMAN_ARMIES", 0) + 1;

        army.setArmyFileNum((short) armyID);

        try (FileOutputStream fileOutputStream = getActivity().openFileOutput(String.format("Army%d.json", armyID), Context.MODE_PRIVATE)) {
            try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new BufferedOutputStream(fileOutputStream)))) {

                writer.write(army.toJSON().toString());
                // The writers still hold the text; it goes to the file before the sync.
                writer.flush();

                fileOutputStream.getFD().sync();

                // The counter is committed only after the file is written and synced. If any step
                // throws, the count stays the same, so the next save reuses the number and
                // MODE_PRIVATE overwrites that file.
                editor.putInt("ROMAN_ARMIES", armyID);
                editor.commit();
            }

        } catch (Exception e) {
            // Any failure while opening, writing or syncing ends up here; the army is not
            // recorded.
            Toast.makeText(getActivity(), R.string.army_error_save, Toast.LENGTH_SHORT).show();
        }


    }


}
