/*
 * Shows the army's companies with their soldier counts, under a header with the army name and
 * total size. Tapping the add-company row checks a limit of 10 companies and a price of 50 gold.
 * It then opens PurchaseSoldierSelection in COMMANDER mode with a company number one past the
 * last, which makes that dialog create a new company. Gold is taken only when that dialog reports
 * success. Tapping a company row opens CompanyPurchaseScreen for that company, and its callback
 * refreshes the row count, the list and the total. Dismissing or cancelling calls Campaign.resume,
 * so the host activity must be a Campaign.
 */
package talvavio.com.romanbattles.Dialogs;

import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.Serializable;

import talvavio.com.romanbattles.R;
import talvavio.com.romanbattles.activities.Campaign;
import talvavio.com.romanbattles.model.Army;
import talvavio.com.romanbattles.model.CampaignHolder;
import talvavio.com.romanbattles.model.Company;
import talvavio.com.romanbattles.model.GeneralCallback;
import talvavio.com.romanbattles.model.SerializableGeneralCallback;

/**
 * Army Formation - Add Soldiers
 *
 * Shows the companies of the army, lets the player buy a new century and open a company
 * to buy soldiers for it.
 *
 */
public class ViewArmyAndPurchaseMenu extends DialogFragment implements View.OnClickListener{


    private ListView armyListView;
    private CampaignHolder campaignHolder;
    /**
     * Also reached from the purchase callbacks to refresh the list after a change.
     */
    ViewListAdapter adapter;
    private Army army;
    private TextView armySizeHeader;

    public static ViewArmyAndPurchaseMenu newInstance(Army army , CampaignHolder holder){
        ViewArmyAndPurchaseMenu dialog = new ViewArmyAndPurchaseMenu();
        Bundle bundle = new Bundle();
        bundle.putSerializable("holder",holder);
        bundle.putSerializable("army",army);

        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_view_army, container, false);

        view.findViewById(R.id.viewActivityBanner).setVisibility(View.GONE);


        // The arguments are read here rather than in onCreate, so the fields are only set once the
        // view has been created.
        campaignHolder = (CampaignHolder) getArguments().getSerializable("holder");
        army = (Army) getArguments().getSerializable("army");

        armyListView = view.findViewById(R.id.viewArmyList);
        armySizeHeader = view.findViewById(R.id.size);
        ((TextView)view.findViewById(R.id.txtArmyName)).setText(army.armyName == null ? "None" : army.armyName);
        armySizeHeader.setText(army.getArmySize() + " Soldiers");

        view.findViewById(R.id.addCompanyLayout).setOnClickListener(this);
        adapter = new ViewListAdapter();
        armyListView.setAdapter(adapter);

        armyListView.setTextFilterEnabled(true);
        return view;
    }


    @Override
    public void onClick(View v) {

        switch (v.getId()){
            case R.id.addCompanyLayout:
                // Example: with 10 companies already, the toast is shown and no purchase dialog
                // opens, whatever the gold.
                if (army.getArmyCompanies().size() >= 10){
                    Toast.makeText(getActivity(),"Max centuries reached",Toast.LENGTH_LONG).show();
                }else if (campaignHolder.userGold >= 50){
                    // Number size + 1 is one past the last company, so PurchaseSoldierSelection
                    // leaves its current company null and creates a new company with the chosen
                    // commander.
                    PurchaseSoldierSelection.newInstance(PurchaseSoldierSelection.MODE.COMMANDER, campaignHolder,army,(byte) (army.getArmyCompanies().size() + 1),new SerializableGeneralCallback<Boolean>() {
                        @Override
                        public void onResponse(Boolean response) {
                            if (response){
                                // The 50 gold is taken only when the purchase dialog reports true;
                                // cancelling that dialog never calls this callback.
                                campaignHolder.userGold -= 50;
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }).show(getFragmentManager(),"PURCHASE_COMPANY");
                }else{
                    Toast.makeText(getActivity(),"Century - 50 Denari",Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    public class ViewListAdapter extends BaseAdapter implements Serializable {


        @Override
        public int getCount() {
            // Rows map one to one onto logical companies, and position is passed straight to
            // getLogicalCompany.
            return army.getLogicalCompanyNumber();
        }

        @Override
        public Object getItem(int i) {
            // Rows look their company up by position, so no item object is exposed.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // The header comes from Company.getName, given the company and its logical number in
            // the army.
            String headerText = Company.getName(army.getLogicalCompany(position), army.getLogicalArmyCompanyNum(army.getLogicalCompany(position)));
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.purchase_army_display_item_header, null);
            }

            TextView lblListHeader = convertView.findViewById(R.id.txtDisplayItemHeader);
            lblListHeader.setText(headerText);

            final TextView companySoldiersText = convertView.findViewById(R.id.txtCompanySoldiers);
            // The listener is set on every call because row views are recycled, so a tap opens the
            // company now at this position.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The callback refreshes the list, this row's soldier count and the army total
                    // after purchases in the company screen.
                    CompanyPurchaseScreen.newInstance(army,army.getLogicalCompany(position), new GeneralCallback<Void>() {
                        @Override
                        public void onResponse(Void response) {
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            companySoldiersText.setText(army.getLogicalCompany(position).getSize()+" Soldiers");
                            armySizeHeader.setText(army.getArmySize() + " Soldiers");
                        }
                    }, campaignHolder,true).show(getActivity().getFragmentManager(),"company");
                }
            });

            companySoldiersText.setText(army.getLogicalCompany(position).getSize()+" Soldiers");

            return convertView;
        }
    }

    /**
     * After closing, control goes back to the Campaign activity through resume; any other host
     * activity would fail the cast.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        ((Campaign) getActivity()).resume();
    }

    /**
     * Cancelling the dialog does not go through the dismiss() override above, so resume is called
     * here as well.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        ((Campaign) getActivity()).resume();
    }
}
