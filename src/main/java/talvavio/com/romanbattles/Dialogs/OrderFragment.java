/*
 * Shows a set of order buttons and applies the tapped order to the companies passed in.
 * newInstance packs the companies, callback, honour flag and name into the fragment arguments, and
 * onCreate reads them back. onCreateView wires the army order buttons and, only when the honour
 * flag is set, also wires and shows a second row for the honour guard. onClick turns the tapped
 * button into a CompanyOrder and sets it on either companies[0] or every company from index 1. It
 * then calls the callback and dismisses, except for a move, which hands MOVE_TO to the callback
 * without changing any company.
 */
package talvavio.com.romanbattles.Dialogs;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import talvavio.com.romanbattles.R;
import talvavio.com.romanbattles.model.Company;
import talvavio.com.romanbattles.model.OrderCallback;

public class OrderFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Starts as the flag from the arguments, which decides whether honour-guard buttons appear;
     * onClick then reuses it to record whether the tapped button was an honour-guard one.
     */
    private boolean honour;
    private String name;
    Company[] companies;
    OrderCallback callback;

    /**
     * The list is turned into an array so it can go into the bundle as a Serializable; the
     * callback goes in the same way, so OrderCallback has to be Serializable.
     */
    public static OrderFragment newInstance(List<Company> companies, OrderCallback onCompleteCallback, boolean honour, String name){
        OrderFragment fragment = new OrderFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("companies" , companies.toArray(new Company[0]));
        bundle.putSerializable("callback" , onCompleteCallback);
        bundle.putBoolean("honour",honour);
        bundle.putString("name", name);
        fragment.setArguments(bundle);

        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.companies = (Company[]) getArguments().getSerializable("companies");
        this.callback = (OrderCallback) getArguments().getSerializable("callback");
        this.honour = getArguments().getBoolean("honour");
        this.name = getArguments().getString("name");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.order_layout,container,false);

        view.findViewById(R.id.orderAdvance).setOnClickListener(this);
        view.findViewById(R.id.orderHold).setOnClickListener(this);
        view.findViewById(R.id.orderRetreat).setOnClickListener(this);
        view.findViewById(R.id.orderMove).setOnClickListener(this);
        view.findViewById(R.id.orderRegroup).setOnClickListener(this);
        view.findViewById(R.id.orderAttackNearest).setOnClickListener(this);


        // With honour set, the name labels the honour-guard row and the main row reads "Army
        // Orders"; without it, the name labels the main row and the honour buttons keep the
        // layout's own visibility.
        if (honour) {
            view.findViewById(R.id.orderHonourAdvance).setOnClickListener(this);
            view.findViewById(R.id.orderHonourHold).setOnClickListener(this);
            view.findViewById(R.id.orderHonourRetreat).setOnClickListener(this);
            view.findViewById(R.id.orderHonourMove).setOnClickListener(this);
            view.findViewById(R.id.orderHonourRegroup).setOnClickListener(this);
            view.findViewById(R.id.orderHonourAttackNearest).setOnClickListener(this);

            view.findViewById(R.id.honourLayout).setVisibility(View.VISIBLE);
            ((TextView)view.findViewById(R.id.honourLabel)).setText(name);
            view.findViewById(R.id.orderHonourAdvance).setVisibility(View.VISIBLE);
            view.findViewById(R.id.orderHonourHold).setVisibility(View.VISIBLE);
            view.findViewById(R.id.orderHonourRetreat).setVisibility(View.VISIBLE);
            view.findViewById(R.id.orderHonourMove).setVisibility(View.VISIBLE);
            view.findViewById(R.id.orderHonourRegroup).setVisibility(View.VISIBLE);
            view.findViewById(R.id.orderHonourAttackNearest).setVisibility(View.VISIBLE);
            ((TextView)view.findViewById(R.id.orderLabel)).setText("Army Orders");
        }else{
            ((TextView)view.findViewById(R.id.orderLabel)).setText(name);
        }

        return view;
    }

    @Override
    public void onClick(View v) {
        Company.CompanyOrder order = Company.CompanyOrder.HOLD;
        // Reset before the switch so the flag now means "the tapped button is an honour-guard
        // button", not "honour buttons are shown".
        honour = false;

        // Each honour case sets the flag and falls through into its army case, so both share one
        // order assignment; an unmatched id leaves the default HOLD.
        switch (v.getId()){
            case R.id.orderHonourAdvance:
                honour = true;
            case R.id.orderAdvance:
                order = Company.CompanyOrder.ADVANCE;
                break;
            case R.id.orderHonourAttackNearest:
                honour = true;
            case R.id.orderAttackNearest:
                order = Company.CompanyOrder.ATTACK_NEAREST;
                break;
            case R.id.orderHonourHold:
                honour = true;
            case R.id.orderHold:
                order = Company.CompanyOrder.HOLD;
                break;
            case R.id.orderHonourMove:
                honour = true;
            case R.id.orderMove:
                // Move returns before the loop below, so no company's current order is changed for
                // it.
                callback.execute(Company.CompanyOrder.MOVE_TO);
                dismiss();
                return;
            case R.id.orderHonourRegroup:
                honour = true;
            case R.id.orderRegroup:
                order = Company.CompanyOrder.REGROUP;
                break;
            case R.id.orderHonourRetreat:
                honour = true;
            case R.id.orderRetreat:
                order = Company.CompanyOrder.RETREAT;
                break;
        }

        if (companies != null){
            // Example: an honour tap with 4 companies sets only companies[0]; an army tap with 4
            // sets indices 1 to 3; an army tap with 1 company sets companies[0], since a loop from
            // 1 would touch nothing.
            if (honour || companies.length == 1) {
                companies[0].setCurrentOrder(order);
            }else{
                // army orders skip the honour guard at index 0
                for (int i = 1; i < companies.length;i++){
                    companies[i].setCurrentOrder(order);
                }
            }
        }
        // Ordinary orders report null here, while a move reports MOVE_TO, so the callback can tell
        // the two outcomes apart.
        callback.execute(null);
        dismiss();
    }
}
