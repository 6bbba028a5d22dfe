/*
 * Shows one drug's usage as a flat list of year header rows and month rows, and opens
 * StatistikaActivity for a tapped month. onCreate picks the drug by the "cisloLeku" extra and
 * builds usageItems once. The adapter and the click listener both index that same list by
 * position, so a list row and its item always line up. Year rows ignore clicks. Leaving for a
 * month finishes this screen, and back can restart LekActivity.
 */
package com.ralvavan.rskompas;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

/**
 * Years and months of one drug's usage list; a month opens StatistikaActivity for it.
 */
public class MonthlyStatisticsActivity extends BaseActivity {

    private int cisloLeku;
    private int cisloVarianty;
    private List<UsageItem> usageItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lecba);

        Intent intent = getIntent();
        // A missing extra gives 0, the first drug, and an index past the end of the drug list
        // throws here.
        cisloLeku = intent.getIntExtra("cisloLeku", 0);
        cisloVarianty = intent.getIntExtra("cisloVarianty", 0);
        // The adapter and listener keep reading this list, so replacing it later would need a new
        // adapter as well.
        usageItems = nactiLeky(this).get(cisloLeku).getYearMonthListUzivani(this);

        TextView text_nadpis = (TextView) findViewById(R.id.text_nadpis);
        text_nadpis.setText(getString(R.string.text_statistics_capital));
        // The activity_lecba edit icon is hidden because nothing on this screen handles it.
        findViewById(R.id.image_edit).setVisibility(View.GONE);

        ListView listView = (ListView) findViewById(R.id.list_view);
        listView.setBackgroundResource(R.color.row_color);
        listView.setDivider(new ColorDrawable(Color.WHITE));
        listView.setDividerHeight(1);
        listView.setAdapter(new UsageAdapter());
        listView.setOnItemClickListener(itemClickListener);
    }

    /**
     * Back returns to the treatment settings when they opened this screen, as LekActivity's own
     * back returns to MainActivity; otherwise it only closes.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // A missing "came_from" extra gives null, and equals then returns false, so only the exact
        // value "came_from_denik" restarts LekActivity.
        if ("came_from_denik".equals(getIntent().getStringExtra("came_from"))) {
            startActivity(new Intent(this, LekActivity.class));
        }
        finish();
    }

    /**
     * StatistikaActivity's back starts this screen again, so this one finishes.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Positions map straight onto usageItems because the adapter was built on this same
            // list.
            UsageItem item = usageItems.get(position);
            if (item.type == UsageItem.TYPE_MONTH) {
                Intent intent = new Intent(MonthlyStatisticsActivity.this, StatistikaActivity.class);
                intent.putExtra("cisloLeku", cisloLeku);
                intent.putExtra("cisloVarianty", cisloVarianty);
                // The month row's own date is passed on, and StatistikaActivity shows that month.
                intent.putExtra("monthOfUsageInMillis", item.date.getTimeInMillis());
                startActivity(intent);
                finish();
            }
        }
    };

    /**
     * A year row shows the year alone; a month row its name and usage summary.
     */
    private class UsageAdapter extends ArrayAdapter<UsageItem> {

        UsageAdapter() {
            super(MonthlyStatisticsActivity.this, R.layout.row_universal, usageItems);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is never reused. This means the
            // icons hidden on a year row can never carry over into a month row.
            View v = getLayoutInflater().inflate(R.layout.row_universal, parent, false);
            UsageItem item = usageItems.get(position);
            TextView label = (TextView) v.findViewById(R.id.treatmentNameLabelText);
            TextView text = (TextView) v.findViewById(R.id.treatmentNameText);
            if (item.type == UsageItem.TYPE_YEAR) {
                label.setText(String.valueOf(item.year));
                text.setText("");
                // Year rows are headers, so both icons are hidden while still keeping their space.
                v.findViewById(R.id.imageView).setVisibility(View.INVISIBLE);
                v.findViewById(R.id.imageView2).setVisibility(View.INVISIBLE);
            } else {
                label.setText(item.month);
                text.setText(item.usageInfo);
            }
            return v;
        }
    }
}
