/*
 * Shows a company's soldiers as rows of up to five images in a dialog, letting the user select
 * soldiers to retire, recruit more, exchange the leader and rename the company. newInstance passes
 * the CampaignHolder and the recruit flag through the arguments bundle, while the army, company
 * and change callback are set directly on fields. Tapping a soldier flips its entry in selectedMap
 * and adds it to or removes it from selectionBuffer, and whether that buffer is empty decides
 * whether the retire or the recruit button shows. Retiring, recruiting and renaming change the
 * company and then call the callback with null. Recruiting and leader exchange are delegated to a
 * PurchaseSoldierSelection dialog.
 */
package talvavio.com.romanbattles.Dialogs;

import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import talvavio.com.romanbattles.R;
import talvavio.com.romanbattles.UiHelper;
import talvavio.com.romanbattles.model.Army;
import talvavio.com.romanbattles.model.CampaignHolder;
import talvavio.com.romanbattles.model.Company;
import talvavio.com.romanbattles.model.GeneralCallback;
import talvavio.com.romanbattles.model.SerializableGeneralCallback;
import talvavio.com.romanbattles.model.SoldierBase;

public class CompanyPurchaseScreen extends DialogFragment{
    Company company;
    Army army;
    CampaignHolder holder;
    TextView recruitCommand, retireCommand;
    BaseAdapter adapter;
    TextView companyName;
    /**
     * Soldiers currently selected for retirement, in the order they were tapped.
     */
    List<SoldierBase> selectionBuffer = new ArrayList<>();
    /**
     * Selection flags keyed by row position and then by index within the row (0 to 4); a value of
     * true means the cell is highlighted, and toggled-off entries stay in the map as false.
     */
    Map<Integer, Map<Integer, Boolean>> selectedMap = new HashMap<>();
    GeneralCallback<Void> callback;

    public static CompanyPurchaseScreen newInstance(Army army, Company company, GeneralCallback<Void> callback, CampaignHolder holder, boolean recruit){
        Bundle args = new Bundle();
        args.putSerializable("holder", holder);
        args.putBoolean("recruit",recruit);
        CompanyPurchaseScreen screen = new CompanyPurchaseScreen();
        screen.setArguments(args);
        screen.setCompany(company);
        screen.setArmy(army);
        screen.setCallback(callback);
        return screen;
    }

    public void setCallback(GeneralCallback<Void> callback) {
        this.callback = callback;
    }

    public void setCompany(Company company) {
        this.company = company;
    }

    public void setArmy(Army army) {
        this.army = army;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The holder comes from the arguments, unlike company and army, which must be set by
        // newInstance before the view is built.
        holder = (CampaignHolder) getArguments().getSerializable("holder");
        View view = inflater.inflate(R.layout.company_purchase,null,false);
        ListView companyList = view.findViewById(R.id.companyList);
        adapter = new BaseAdapter() {
            @Override
            public void registerDataSetObserver(DataSetObserver observer) {
                super.registerDataSetObserver(observer);
            }

            @Override
            public void unregisterDataSetObserver(DataSetObserver observer) {
                super.unregisterDataSetObserver(observer);
            }

            @Override
            public boolean hasStableIds() {
                return true;
            }

            @Override
            public int getCount() {
                // Rounds size/5 up. For example, 12 soldiers gives 2 + 1 = 3 rows, 10 gives 2 rows
                // and 0 gives 0 rows.
                return company.getSize() / 5 + (company.getSize() % 5 > 0 ? 1 : 0);
            }

            // each row holds up to five soldiers
            @Override
            public List<SoldierBase> getItem(int i) {
                // Row i covers soldiers i*5 through i*5+4, clamped to the last soldier and then
                // made exclusive for subList. For example, with 12 soldiers row 2 gives start 10
                // and end 14, which is clamped to 11 and then becomes 12, so the row holds
                // soldiers 10 and 11.
                int start, end;
                start = i == 0 ? 0 : i * 5;
                end = i*5+4;
                if(end > company.getSize()-1)
                    end = company.getSize()-1;
                end ++;
                return company.getCompanySoldiers().subList(start, end);
            }

            @Override
            public long getItemId(int i) {
                return i;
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
            public boolean areAllItemsEnabled() {
                return true;
            }

            @Override
            public boolean isEnabled(int i) {
                return true;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // A recycled row is reused, but its container is emptied first so that images from
                // the row it showed before do not remain.
                if(convertView == null) {
                    convertView = inflater.inflate(R.layout.company_soldier_display_row, null);
                }
                ((LinearLayout) convertView.findViewById(R.id.container)).removeAllViews();
                // Index of the soldier within this row; finalCount captures it so each click
                // listener knows its own cell.
                int count=0;
                for(final SoldierBase soldierBase: getItem(position)){
                    View soldierView = inflater.inflate(R.layout.company_soldier_display_soldier, null);
                    // A soldier without a bitmap gets the standing animation first, so the image
                    // view has something to show.
                    if(soldierBase.bitmap == null)
                        SoldierBase.assignAnimation(soldierBase, false, SoldierBase.ANIMATION_STATE.STANDING);
                    ImageView img = soldierView.findViewById(R.id.soldierImage);
                    img.setImageBitmap(soldierBase.bitmap);
                    final int finalCount = count;
                    img.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The first soldier of the first row is treated as the leader: tapping
                            // it never selects it, and instead asks whether to exchange it. On YES
                            // it opens PurchaseSoldierSelection in COMMANDER mode for this
                            // company's logical number, cast to byte, and refreshes the list when
                            // that dialog answers.
                            if(position == 0 && finalCount == 0){
                                UiHelper.showMessageDialogWithCallbackWithPOSCallback(getActivity(), true, "Exchange this leader?", "YES", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        PurchaseSoldierSelection.newInstance(PurchaseSoldierSelection.MODE.COMMANDER, holder, army, (byte) army.getLogicalArmyCompanyNum(company), new SerializableGeneralCallback<Boolean>() {
                                            @Override
                                            public void onResponse(Boolean response) {
                                                adapter.notifyDataSetChanged();
                                            }
                                        }).show(getActivity().getFragmentManager(), "PURCHASE_COMPANY");
                                    }
                                });
                            return;
                            }
                            // The first tap on a cell stores true, and each later tap flips the
                            // stored value, so the cell alternates between selected and not
                            // selected.
                            if(!selectedMap.containsKey(position)) {
                                Map<Integer, Boolean> row = new HashMap<>();
                                row.put(finalCount, true);
                                selectedMap.put(position, row);
                            }
                            else {
                                if(selectedMap.get(position).containsKey(finalCount)){
                                    selectedMap.get(position).put(finalCount,!selectedMap.get(position).get(finalCount));
                                }
                                else
                                    selectedMap.get(position).put(finalCount,true);
                            }
                            // The buffer follows the new flag: the soldier is added on select and
                            // removed on deselect.
                            if(selectedMap.get(position).get(finalCount)){
                                selectionBuffer.add(soldierBase);
                            }
                            else
                                selectionBuffer.remove(soldierBase);
                            // Retire is offered while anything is selected and recruit while
                            // nothing is, so only one of the two buttons is visible at a time.
                            if(!selectionBuffer.isEmpty()){
                                retireCommand.setVisibility(View.VISIBLE);
                                recruitCommand.setVisibility(View.GONE);
                            }
                            else {
                                recruitCommand.setVisibility(View.VISIBLE);
                                retireCommand.setVisibility(View.GONE);
                            }
                            // Redrawing the rows is what applies or clears the grey highlight on
                            // the tapped cell.
                            adapter.notifyDataSetChanged();
                        }
                    });
                    // A fresh soldier view is inflated for every cell, so only cells currently
                    // flagged true get the highlight and nothing carries over.
                    if(selectedMap.containsKey(position) && selectedMap.get(position).containsKey(count) &&
                    selectedMap.get(position).get(count))
                        img.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.transGrey));
                    ((LinearLayout) convertView.findViewById(R.id.container)).addView(soldierView);
                    count++;

                }
                return convertView;
            }

            @Override
            public boolean isEmpty() {
                return false;
            }
        };
        companyList.setAdapter(adapter);

        recruitCommand = view.findViewById(R.id.recruitCommand);
        retireCommand = view.findViewById(R.id.retireCommand);
        // Without the recruit flag, which defaults to false, neither command is wired and both are
        // hidden, so the screen only views soldiers and renames the company.
        boolean recruit = getArguments().getBoolean("recruit", false);
        if(recruit){
            retireCommand.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UiHelper.showMessageDialogWithCallbackWithPOSCallback(getActivity(), true, "Are you sure you want to retire?", "YES", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Each selected soldier is removed from the company's own list.
                            for(SoldierBase soldier : selectionBuffer){
                                company.getCompanySoldiers().remove(soldier);
                            }
                            selectionBuffer.clear();
                            // The flags are keyed by position, not by soldier, so they must be
                            // cleared once removals shift later soldiers into new cells; otherwise
                            // the wrong cells would stay highlighted.
                            selectedMap.clear();
                            recruitCommand.setVisibility(View.VISIBLE);
                            retireCommand.setVisibility(View.GONE);
                            adapter.notifyDataSetChanged();
                            callback.onResponse(null);
                        }
                    });
                }
            });
            recruitCommand.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // COMPANY mode lets the user buy soldiers into this company; when that dialog
                    // answers, the rows are redrawn and the callback is told of the change.
                    PurchaseSoldierSelection.newInstance(PurchaseSoldierSelection.MODE.COMPANY, holder, army, (byte) army.getLogicalArmyCompanyNum(company),
                            new SerializableGeneralCallback() {
                                @Override
                                public void onResponse(Object response) {
                                    adapter.notifyDataSetChanged();
                                    callback.onResponse(null);
                                }
                            }).show(getActivity().getFragmentManager(), "PURCHASE_COMPANY");
                }
            });
        }
        else {
            recruitCommand.setVisibility(View.GONE);
            retireCommand.setVisibility(View.GONE);
        }

        //fill in company name
        companyName = view.findViewById(R.id.txtCompanyName);
        companyName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The army's honour guard company, compared by reference, cannot be renamed; the
                // user gets a toast instead.
                if(company != army.getHonourGuardCompany())
                    UiHelper.showMessageWithName(getActivity(), Company.getName(company, army.getLogicalArmyCompanyNum(company)), new GeneralCallback<String>() {
                        @Override
                        public void onResponse(String response) {
                            // A null answer from the prompt is ignored, so the name stays
                            // unchanged; otherwise the title is rebuilt through Company.getName
                            // with the logical company number.
                            if (response != null) {
                                company.setName(response);
                                companyName.setText(Company.getName(company, army.getLogicalArmyCompanyNum(company)));
                                callback.onResponse(null);
                            }
                        }
                    });
                else
                    Toast.makeText(getActivity(), "Can't change honour guard name", Toast.LENGTH_LONG).show();
            }
        });
        // Sets the initial title in the same way that a rename later updates it.
        companyName.setText(Company.getName(company, army.getLogicalArmyCompanyNum(company)));
        return view;
    }

}
