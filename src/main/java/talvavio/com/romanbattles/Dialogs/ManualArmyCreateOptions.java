/*
 * Builds an army by hand, company by company, and saves it as a numbered JSON file. The dialog
 * starts by asking for a commander. Picking ROMAN or GAUL fills a list of soldier types, and
 * tapping an entry adds clones to the Army held by this fragment. The flags selectCommander,
 * companyNum, createAmount and currentCompany are shared between the button handlers, the list
 * adapter's click listener and update(). Their order matters: the first tap sets the army
 * commander, "next company" makes the following tap found a new company, and the soldier-count
 * slider sets how many clones the next tap adds.
 */
package talvavio.com.romanbattles.Dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import talvavio.com.romanbattles.R;
import talvavio.com.romanbattles.Utils;
import talvavio.com.romanbattles.model.Army;
import talvavio.com.romanbattles.model.Company;
import talvavio.com.romanbattles.model.SoldierBase;

public class ManualArmyCreateOptions extends DialogFragment implements View.OnClickListener, Serializable {

    private Army army;
    private TextView manualCreateText;
    private LinearLayout createChoiceLayout, nextCompany, armyUnitCreateLayout;
    private ListView unitSelectList;
    /**
     * True while the next list tap should supply a leader, either the army commander or a new
     * company's leader. It is cleared after any tap and set again by "next company".
     */
    private boolean selectCommander = true;
    /**
     * Filled by update() from army.getLogicalCompany(companyNum); getRemainingSoldier() reads it,
     * so update() must have run first.
     */
    private Company currentCompany = null;
    /**
     * Index of the company being filled. Index 0 is the "Honour Guard", capped at 5 soldiers;
     * later indices are capped at 100.
     */
    private byte companyNum = 0;

    /**
     * Number of clones the next unit tap adds. It is set by the slider and reset to 1 by "next
     * company".
     */
    private int createAmount = 1;


    public static ManualArmyCreateOptions newInstance(String armyName) {

        ManualArmyCreateOptions frag = new ManualArmyCreateOptions();

        Bundle bundle = new Bundle();

        bundle.putString("armyName", armyName);

        frag.setArguments(bundle);

        return frag;

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyDialogTheme);

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.create_manual_army_layout, null, false);

        view.findViewById(R.id.templarCreateChoice).setOnClickListener(this);
        view.findViewById(R.id.jerusalemCreateChoice).setOnClickListener(this);

        view.findViewById(R.id.createSoldiers).setOnClickListener(this);

        view.findViewById(R.id.nextCompany).setOnClickListener(this);

        nextCompany = view.findViewById(R.id.nextCompany);

        unitSelectList = view.findViewById(R.id.unitSelectList);
        manualCreateText = view.findViewById(R.id.manualCreateHeader);
        createChoiceLayout = view.findViewById(R.id.armyCreateSelectLayout);
        armyUnitCreateLayout = view.findViewById(R.id.armyUnitCreateLayout);

        manualCreateText.setText("Select Commander");

        builder.setView(view);

        builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Saves whatever has been built so far, even if no commander was chosen.
                saveArmy(army);
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });


        return builder.create();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The army is created from the name passed through the arguments bundle by newInstance().
        army = new Army(getArguments().getString("armyName"));
    }


    private void saveArmy(Army army) {

        SharedPreferences.Editor editor = getActivity().getSharedPreferences("ROMAN1", Context.MODE_PRIVATE).edit();

        // Same numbering as the automatic save: the stored count plus one names the file, and the
        // count is committed only after the write and sync succeed.
        int armyID = getActivity().getSharedPreferences("ROMAN1", Context.MODE_PRIVATE).getInt("ROMAN_ARMIES", 0) + 1;

        army.setArmyFileNum((short) armyID);

        try (FileOutputStream fileOutputStream = getActivity().openFileOutput(String.format("Army%d.json", armyID), Context.MODE_PRIVATE)) {
            try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new BufferedOutputStream(fileOutputStream)))) {

                army.getArmySize();

                writer.write(army.toJSON().toString());
                // The writers still hold the text; it goes to the file before the sync.
                writer.flush();

                fileOutputStream.getFD().sync();

                editor.putInt("ROMAN_ARMIES", armyID);
                editor.commit();
            }

        } catch (Exception e) {
            Toast.makeText(getActivity(), R.string.army_error_save, Toast.LENGTH_SHORT).show();
        }


    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.templarCreateChoice:

                // Each type tap swaps in a fresh adapter over a new soldier list, so the list
                // never needs change notifications.
                unitSelectList.setAdapter(new ViewListAdapter(getActivity(), Utils.createFullTypedSoldierList(Army.ARMY_TYPES.ROMAN)));
                unitSelectList.setVisibility(View.VISIBLE);

                break;
            case R.id.jerusalemCreateChoice:
                unitSelectList.setAdapter(new ViewListAdapter(getActivity(), Utils.createFullTypedSoldierList(Army.ARMY_TYPES.GAUL)));
                unitSelectList.setVisibility(View.VISIBLE);

                break;

            case R.id.createSoldiers:

                // The soldier-count button works only while the current company still has room.
                if (getRemainingSoldier() > 0) {

                    // The slider runs from 1 to the remaining capacity. For example, a company
                    // with 30 soldiers has 70 places left, so the slider allows 1 to 70.
                    showSlider(getRemainingSoldier(), 1, new SliderCallback() {
                                @Override
                                public void execute(int number) {

                                    // Only records the count and brings the type list back; the
                                    // soldiers are added by the next list tap.
                                    createAmount = number;

                                    manualCreateText.setText("Select Unit Type");
                                    armyUnitCreateLayout.setVisibility(View.GONE);
                                    createChoiceLayout.setVisibility(View.VISIBLE);
                                    unitSelectList.setVisibility(View.VISIBLE);

                                }


                            }

                    );

                } else
                    Toast.makeText(getActivity(), "Company Full", Toast.LENGTH_SHORT).show();

                break;

            case R.id.nextCompany:
                // Starts the next company: the next tap will create it with the tapped soldier as
                // leader.
                createAmount = 1;
                companyNum++;
                selectCommander = true;

                manualCreateText.setText("Select Commander");
                armyUnitCreateLayout.setVisibility(View.GONE);
                createChoiceLayout.setVisibility(View.VISIBLE);
                unitSelectList.setVisibility(View.VISIBLE);

                break;

        }
    }

    /**
     * Runs after every list tap. Once no leader is pending, it switches to the unit-count panel,
     * refreshes currentCompany and shows the soldier count.
     */
    public void update() {

        if (!selectCommander) {

            armyUnitCreateLayout.setVisibility(View.VISIBLE);
            createChoiceLayout.setVisibility(View.GONE);
            unitSelectList.setVisibility(View.GONE);

            currentCompany = army.getLogicalCompany(companyNum);

            // The count subtracts one because the company's soldier list also holds its leader, as
            // the adapter's new-company branch shows. A fresh company with only its leader reads
            // "0 of 100".
            if (companyNum == 0)
                manualCreateText.setText("Honour Guard soldiers: " + (currentCompany.getCompanySoldiers().size() - 1) + " of 5");
            else
                manualCreateText.setText("Company " + companyNum + " soldiers: " + (currentCompany.getCompanySoldiers().size() - 1) + " of 100");

        }


        // When companyNum reaches 10, the "next company" button is hidden, so no company index
        // above 10 is started.
        if (companyNum == 10) {

            nextCompany.setVisibility(View.GONE);

        }


    }

    /**
     * Free places in the current company, again not counting the leader. For example, Honour Guard
     * with 3 entries gives 5 - 2 = 3.
     */
    private int getRemainingSoldier() {

        if (companyNum == 0)
            return 5 - (currentCompany.getCompanySoldiers().size() - 1);
        else
            return 100 - (currentCompany.getCompanySoldiers().size() - 1);
    }


    /**
     * Minimal ListAdapter over a fixed soldier list. Its row click listener is where soldiers are
     * actually added to the army.
     */
    public class ViewListAdapter implements Serializable, ListAdapter {

        private Context _context;

        private List<SoldierBase> _listDataChild;

        public ViewListAdapter(Context context, List<SoldierBase> listChildData) {
            this._context = context;
            this._listDataChild = listChildData;

        }


        @Override
        public boolean isEnabled(int i) {
            return true;
        }

        /**
         * Observers are ignored because the data never changes; a new adapter replaces this one
         * instead.
         */
        @Override
        public void registerDataSetObserver(DataSetObserver dataSetObserver) {

        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {

        }

        @Override
        public int getCount() {
            return this._listDataChild.size();
        }

        @Override
        public Object getItem(int i) {
            return this._listDataChild.get(i);
        }


        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {

            final SoldierBase child = (SoldierBase) getItem(position);

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) this._context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.view_army_display_item, null);

            }

            TextView txtListChild = convertView.findViewById(R.id.txtDisplayItem);

            txtListChild.setText(child.getName());

            // Row images are created lazily: a standing animation frame is assigned only to
            // soldiers without a bitmap.
            if (child.bitmap == null)
                SoldierBase.assignAnimation(child, false, SoldierBase.ANIMATION_STATE.STANDING);

            ((ImageView) convertView.findViewById(R.id.displayImage)).setImageBitmap(child.bitmap);

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The army receives the result of clone(), never the list's own item, so the
                    // same row can be tapped again.
                    SoldierBase currSoldier = child.clone();

                    // The very first tap always becomes the army commander, whatever the flags
                    // say.
                    if (army.getArmyCommander() == null) {

                        army.createArmyCommander(currSoldier);

                        selectCommander = false;
                    } else {

                        List<SoldierBase> temp = new ArrayList<>(createAmount);

                        // A pending leader starts a new Company, with that soldier as both leader
                        // and first list entry, and appends it to the army.
                        if (selectCommander) {

                            temp.add(currSoldier);
                            Company company = new Company(currSoldier, temp);
                            army.getArmyCompanies().add(company);
                        } else {

                            // Otherwise createAmount separate clones are added to the company
                            // being filled.
                            for (int i = 0; i < createAmount; i++) {

                                temp.add(currSoldier.clone());
                            }

                            currentCompany.getCompanySoldiers().addAll(temp);
                        }

                        selectCommander = false;

                    }

                    // Refreshes panels, header and currentCompany so the next tap and capacity
                    // check see the new state.
                    update();

                }
            });

            return convertView;
        }

        @Override
        public int getItemViewType(int i) {
            return 1;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }
    }


    private void showSlider(int max, int min, final SliderCallback callback) {

        View sliderView = LayoutInflater.from(getActivity()).inflate(R.layout.number_seekbar, null, false);
        final TextView text = sliderView.findViewById(R.id.seekText);
        final SeekBar seek = sliderView.findViewById(R.id.seekBar);

        // A SeekBar counts from 0, so the range is shifted down by one. For max 5 and min 1,
        // progress runs 0–4 and is shown as 1–5.
        seek.setMax(max - 1);
        seek.setProgress(min - 1);
        text.setText(String.valueOf(min));

        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Adds back the offset so the label shows the actual count.
                text.setText(String.valueOf(i + 1));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyDialogTheme);


        builder.setView(sliderView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                // Passes progress plus one, so the callback receives a value between min and max.
                // Cancelling the dialog leaves the callback uncalled.
                if (callback != null)
                    callback.execute(seek.getProgress() + 1);

            }
        });

        builder.show();

    }

    /**
     * Receives the number chosen on the slider when OK is pressed.
     */
    public interface SliderCallback {
        void execute(int val);
    }

}
