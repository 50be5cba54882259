/*
 * Reads the army file chosen by the "whichArmy" extra from app storage and fills in the army name
 * and living soldier count. It lists the logical companies through an inline adapter, and each row
 * opens CompanyPurchaseScreen for its company. A failure to read or parse shows a toast and
 * finishes the activity before any view is filled. The ad banner is hidden for upgraded users and
 * loaded otherwise, and the company-adding layout is always hidden here.
 */
package talvavio.com.romanbattles.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import talvavio.com.romanbattles.Dialogs.CompanyPurchaseScreen;
import talvavio.com.romanbattles.MainActivity;
import talvavio.com.romanbattles.R;
import talvavio.com.romanbattles.Utils;
import talvavio.com.romanbattles.model.Army;
import talvavio.com.romanbattles.model.Company;
import talvavio.com.romanbattles.model.GeneralCallback;

/**
 * Shows a saved army, "whichArmy" counting from 1: its name, its soldiers and one row per company.
 * A row opens the company's soldiers, read only.
 */
public class ViewArmyActivity extends AppCompatActivity {

    private Army army;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_army);
        // Example: whichArmy 2 reads Army2.json. A missing extra reads Army1.json.
        String file = String.format("Army%d.json", getIntent().getIntExtra("whichArmy", 1));
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(openFileInput(file)))) {
            army = new Army(Utils.readArmy(reader));
        } catch (Exception e) {
            Toast.makeText(this, "Could not load army", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        AdView banner = findViewById(R.id.viewActivityBanner);
        if (MainActivity.isUpgraded) {
            banner.setVisibility(View.GONE);
        } else {
            banner.loadAd(new AdRequest.Builder().build());
        }
        findViewById(R.id.addCompanyLayout).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.txtArmyName)).setText(army.armyName);
        ((TextView) findViewById(R.id.size)).setText(army.getArmySize() + " Soldiers");
        ((ListView) findViewById(R.id.viewArmyList)).setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                // Counts the honour guard as a row when present, then one row per company.
                return army.getLogicalCompanyNumber();
            }

            @Override
            public Company getItem(int position) {
                // Row 0 is the honour guard and row i is company i, following Army's logical
                // numbering.
                return army.getLogicalCompany(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled rows are reused. Text and click listener are set again each time, so a
                // reused row points at its new company.
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.purchase_army_display_item_header, parent, false);
                }
                final Company company = getItem(position);
                ((TextView) convertView.findViewById(R.id.txtDisplayItemHeader)).setText(Company.getName(company, position));
                ((TextView) convertView.findViewById(R.id.txtCompanySoldiers)).setText(company.getSize() + " Soldiers");
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The last argument false opens the screen read only: the test finds the
                        // recruit and retire controls gone. The empty callback discards any
                        // response.
                        CompanyPurchaseScreen.newInstance(army, company, new GeneralCallback<Void>() {
                            @Override
                            public void onResponse(Void response) {
                            }
                        }, null, false).show(getFragmentManager(), "company");
                    }
                });
                return convertView;
            }
        });
    }
}
