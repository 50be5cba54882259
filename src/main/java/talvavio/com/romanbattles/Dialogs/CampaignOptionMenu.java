/*
 * Offers save and load for a campaign passed in through the argument bundle. Each button opens a
 * confirmation through UiHelper, and the action runs only in its positive callback. Confirming
 * save writes the held campaign with Utils.saveCampaign. Confirming load restarts the host
 * activity from its own launching intent with a load flag added.
 */
package talvavio.com.romanbattles.Dialogs;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import talvavio.com.romanbattles.R;
import talvavio.com.romanbattles.UiHelper;
import talvavio.com.romanbattles.Utils;
import talvavio.com.romanbattles.model.CampaignHolder;

public class CampaignOptionMenu extends DialogFragment implements View.OnClickListener {

    private CampaignHolder campaign;

    /**
     * The campaign travels in the argument bundle under campaign_holder, and onCreate reads it
     * back with that key.
     */
    public static CampaignOptionMenu newInstance(CampaignHolder c) {
        CampaignOptionMenu m = new CampaignOptionMenu();
        Bundle bundle = new Bundle();
        bundle.putSerializable("campaign_holder", c);
        m.setArguments(bundle);
        return m;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        campaign = (CampaignHolder) getArguments().getSerializable("campaign_holder");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.campaign_option_menu_layout, container, false);
        view.findViewById(R.id.save).setOnClickListener(this);
        view.findViewById(R.id.load).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.save:
                // Saving happens only after the user confirms; the menu itself is not dismissed
                // here.
                UiHelper.showMessageDialogWithCallbackWithPOSCallback(getActivity(), true, "Confirm Save", "OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Utils.saveCampaign(campaign, getActivity());
                            }
                        });
                break;
            case R.id.load:
                UiHelper.showMessageDialogWithCallbackWithPOSCallback(getActivity(), true, "Confirm Load", "OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The activity's launching intent is reused, so its existing
                                // extras come along with load set to true; finishing and then
                                // starting it recreates the activity in load mode.
                                Intent intent = getActivity().getIntent();
                                intent.putExtra("load", true);
                                getActivity().finish();
                                getActivity().startActivity(intent);
                            }
                        });
                break;
        }

    }
}
