/*
 * Shows a three-row list where the row position picks the action: rows 0 and 1 open the two audio
 * activities, and any other row runs Market42319's intent. MarketLinks is initialised first so its
 * store settings can be read.
 */
package fr.norvivan.paradisislam1;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The start screen: opens each audio screen, and the store page. */
public class MainActivity extends ListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MarketLinks.init(this);
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new String[] {
                getString(R.string.Audio30776_activity_title),
                getString(R.string.Audio30779_activity_title),
                getString(R.string.Market42319_title)}));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // Positions follow the order of the adapter's string array, so reordering those strings
        // means changing these checks.
        if (position == 0) startActivity(new Intent(this, Audio30776.class));
        else if (position == 1) startActivity(new Intent(this, Audio30779.class));
        else new Market42319().runIntent(this);
    }
}
