/*
 * Lets the player pick a unit type, then either installs it as a company commander or buys copies
 * of it as soldiers for that company. newInstance stores the mode, campaign holder, army, company
 * number and callback as arguments. onCreate restores the mode, army, callback and company, and
 * onCreateDialog restores the holder. The two army-type buttons fill the list with a
 * ViewListAdapter, and tapping a row calls update. In COMMANDER mode, update swaps or creates the
 * commander at once. In COMPANY mode, it opens a slider limited by getRemainingSoldier, and the
 * slider's OK button takes one gold per soldier before the copies are added. Each completed change
 * reports true to the callback and dismisses the dialog.
 */
package talvavio.com.romanbattles.Dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import talvavio.com.romanbattles.R;
import talvavio.com.romanbattles.Utils;
import talvavio.com.romanbattles.model.Army;
import talvavio.com.romanbattles.model.CampaignHolder;
import talvavio.com.romanbattles.model.Company;
import talvavio.com.romanbattles.model.SerializableGeneralCallback;
import talvavio.com.romanbattles.model.SoldierBase;

/**
 * Dialog that lets the player pick a Roman or Gaul unit and add it to a company of the army,
 * either as the company commander or as a number of soldiers.
 * The layout used is R.layout.create_manual_army_layout.
 *
 */
public class PurchaseSoldierSelection extends DialogFragment implements View.OnClickListener, Serializable {

    private TextView manualCreateText;
    private Army army;
    private ListView unitSelectList;
    private MODE mode;
    /**
     * Stays null when the company number points past the existing companies; update treats that as
     * a request for a new company.
     */
    private Company currentCompany = null;
    /**
     * 0 means the honour guard; other values are logical company numbers passed to
     * Army.getLogicalCompany.
     */
    private byte companyNum = 0;
    /**
     * The amount last confirmed on the slider.
     */
    private int createAmount = 1;
    private SerializableGeneralCallback<Boolean> completeCallback;
    /**
     * Its userGold is what the slider's OK button checks and reduces.
     */
    CampaignHolder holder;

    public PurchaseSoldierSelection(){

    }

    /**
     * The mode is stored by name and rebuilt with MODE.valueOf in onCreate.
     */
    public static PurchaseSoldierSelection newInstance (MODE mode, CampaignHolder holder, Army army , byte companyNumber,
                                             SerializableGeneralCallback callback){
        PurchaseSoldierSelection dialog = new PurchaseSoldierSelection();
        Bundle bundle = new Bundle();
        bundle.putString("mode" , mode.name());
        bundle.putSerializable("holder",holder);
        bundle.putSerializable("army",army);
        bundle.putByte("companyNum" , companyNumber);
        bundle.putSerializable("callback" , callback);

        dialog.setArguments(bundle);
        return dialog;
    }

    /***
     * Selects the company to edit; 0 is the honour guard.
     * @param companyNum
     */
    private void selectCompany(byte companyNum){
        this.companyNum = companyNum;
        // Example: with 3 companies, numbers 1 to 3 resolve through getLogicalCompany, while 4
        // (one past the end) changes nothing, so currentCompany keeps its initial null.
        if (companyNum != 0 && companyNum-1 < army.getArmyCompanies().size()) {
            currentCompany = army.getLogicalCompany(companyNum);
        }else if (companyNum == 0){
                currentCompany = army.getHonourGuardCompany();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The holder is read here rather than in onCreate; the other arguments were already
        // restored by onCreate, which runs before onCreateDialog.
        holder = (CampaignHolder) getArguments().getSerializable("holder");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyDialogTheme);
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        View view = layoutInflater.inflate(R.layout.create_manual_army_layout, null, false);

        view.findViewById(R.id.templarCreateChoice).setOnClickListener(this);
        view.findViewById(R.id.jerusalemCreateChoice).setOnClickListener(this);
        view.findViewById(R.id.createSoldiers).setOnClickListener(this);
        view.findViewById(R.id.nextCompany).setOnClickListener(this);

        unitSelectList = view.findViewById(R.id.unitSelectList);
        manualCreateText = view.findViewById(R.id.manualCreateHeader);
        // mode was set in onCreate, so the header text matches the mode the dialog was created
        // with.
        if (mode == MODE.COMMANDER){
            manualCreateText.setText("Select Commander");
        }else {
            manualCreateText.setText("Select Unit");
        }
        builder.setView(view);

        // Cancelling only closes the dialog; the completion callback is not called.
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

        this.mode = MODE.valueOf(getArguments().getString("mode"));
        this.army = (Army) getArguments().getSerializable("army");
        selectCompany(getArguments().getByte("companyNum"));
        this.completeCallback = (SerializableGeneralCallback<Boolean>) getArguments().getSerializable("callback");
    }


    @Override
    public void onClick(View v) {

        // Each army-type button builds a new adapter over the full soldier list for that type and
        // reveals the list.
        switch (v.getId()){
            case R.id.templarCreateChoice:
                unitSelectList.setAdapter(new ViewListAdapter(getActivity(),Utils.createFullTypedSoldierList(Army.ARMY_TYPES.ROMAN)));
                unitSelectList.setVisibility(View.VISIBLE);
                break;
            case R.id.jerusalemCreateChoice:
                unitSelectList.setAdapter(new ViewListAdapter(getActivity(),Utils.createFullTypedSoldierList(Army.ARMY_TYPES.GAUL)));
                unitSelectList.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Receives the amount confirmed on the slider, which ranges from min to max.
     */
    public interface SliderCallback{
        public void execute(int value);
    }

    /**
     * Works on soldierBase.clone(), so the army receives the object that clone returns rather than
     * the row's own soldier.
     */
    public void update(final SoldierBase soldierBase){
        final SoldierBase base = soldierBase.clone();
        if (mode == MODE.COMMANDER){
            // All changes to the army's companies here happen while holding the army's lock.
            synchronized (army) {
                if (currentCompany == null) {
                    // create a new company led by the new commander
                    Company company = new Company(base, new ArrayList<SoldierBase>());
                    army.getArmyCompanies().add(company);
                }else{
                    // replace the old commander, who is the first soldier of the company
                    Iterator<SoldierBase> iterator = currentCompany.getCompanySoldiers().iterator();
                    while (iterator.hasNext()){
                        if (iterator.next() == currentCompany.getCompanyCommander()){
                            iterator.remove();
                        }
                        break;
                    }
                }
                // The new commander is inserted at index 0, so the commander stays the first
                // soldier, as the removal above expects.
                if (currentCompany != null) {
                    currentCompany.getCompanySoldiers().add(0,base);
                    currentCompany.setCompanyCommander(base);
                }
                // Company 0 is the honour guard, so its commander also becomes the army commander.
                if (companyNum == 0){
                    army.setArmyCommander(base);
                }
            }

            completeCallback.onResponse(true);
            dismiss();
        }else {
            // In COMPANY mode, the slider's upper bound is the room left in the company; a full
            // company gets a toast and no slider.
            if (getRemainingSoldier() > 0) {
                showSlider(getRemainingSoldier(), 1, new SliderCallback() {
                    @Override
                    public void execute(int amount) {
                        createAmount = amount;
                        // With no army commander yet, the chosen unit becomes the commander
                        // through createArmyCommander, and no clones are added for the amount.
                        if (army.getArmyCommander() == null){
                            army.createArmyCommander(base);
                        }else {
                            // Example: an amount of 3 adds three separate clones of the chosen
                            // unit after the company's existing soldiers.
                            List<SoldierBase> list = new ArrayList<>(createAmount);
                            for (int i = 0; i < createAmount; i++) {
                                list.add(base.clone());
                            }
                            currentCompany.getCompanySoldiers().addAll(list);
                        }
                        completeCallback.onResponse(true);
                        dismiss();
                    }
                });
            } else {
                Toast.makeText(getActivity(), "Company Full", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Appends the soldier to the logical company selected by companyNum while holding the army's
     * lock, then closes the dialog.
     */
    private void saveArmy(SoldierBase base){
        synchronized(army){
            army.getLogicalCompany(companyNum).getCompanySoldiers().add(base);
        }
        dismiss();
    }

    public enum MODE{
        COMPANY,COMMANDER
    }

    /**
     * Implements ListAdapter directly; observer registration does nothing, so the list shows the
     * data it was constructed with.
     */
    public class ViewListAdapter implements Serializable, ListAdapter {

        private Context _context;
        private List<SoldierBase> _listDataChild;

        public ViewListAdapter(Context context, List<SoldierBase> listChildData) {
            this._context = context;
            this._listDataChild = listChildData;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {

        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {

        }

        @Override
        public int getCount() {
            return _listDataChild.size();
        }

        @Override
        public Object getItem(int position) {
            return this._listDataChild.get(position);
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
        public View getView(int position, View convertView, ViewGroup parent) {
            final SoldierBase soldier = (SoldierBase) getItem(position);

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) this._context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.view_army_display_item, null);
            }

            TextView txtListChild = convertView
                    .findViewById(R.id.txtDisplayItem);

            txtListChild.setText(soldier.getName());

            // The bitmap is assigned on first display, using the standing animation.
            if (soldier.bitmap == null) {
                SoldierBase.assignAnimation(soldier,false, SoldierBase.ANIMATION_STATE.STANDING);
            }
            ((ImageView) convertView
                    .findViewById(R.id.displayImage)).setImageBitmap(soldier.bitmap);

            // The listener is attached on every call because row views are recycled, so each row
            // stays bound to the soldier now shown in it.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    update(soldier);
                }
            });
            return convertView;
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

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public int getItemViewType(int position) {
            return 1;
        }
    }

    /**
     * The count excludes the commander, who is the first soldier. Example: an honour guard of
     * commander plus 3 soldiers has size 4, giving 5 - 3 = 2; a new company with only a commander
     * gives 100 - 0 = 100. currentCompany must be non-null here.
     */
    private int getRemainingSoldier(){
        if (companyNum == 0){
            return 5 - (currentCompany.getCompanySoldiers().size()-1);
        }
        return 100 - (currentCompany.getCompanySoldiers().size()-1);
    }

    private void showSlider(int max , int min , final SliderCallback callback){

        View amountView = LayoutInflater.from(getActivity()).inflate(R.layout.number_seekbar,null);
        final TextView text = amountView.findViewById(R.id.seekText);
        final SeekBar seek = amountView.findViewById(R.id.seekBar);
        // SeekBar progress starts at 0, so values are shifted by one: a max of 5 gives setMax(4),
        // and progress 0 to 4 is shown as 1 to 5.
        seek.setMax(max-1);
        seek.setProgress(min-1);
        text.setText(String.valueOf(min));
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                text.setText(String.valueOf(progress+1));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.MyDialogTheme);
        builder.setView(amountView)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The amount is progress + 1 at one gold per soldier. Example: with 30
                        // gold, choosing 40 shows the toast and changes nothing; choosing 20
                        // leaves 10 gold and passes 20 to the callback. Either way the slider
                        // dialog closes on OK.
                        if (callback != null) {
                            // Each soldier costs 1 gold, taken as the soldiers are added.
                            if (holder.userGold >= seek.getProgress()+1) {
                               holder.userGold -= seek.getProgress()+1;
                               callback.execute(seek.getProgress()+1);
                            }else{
                                Toast.makeText(getActivity(),"Soldier 1 Denari - Not enough Denari for " + (seek.getProgress()+1),Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
        builder.show();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }
}
