/*
 * Fills a plain list with the titles of the radio screens and starts the matching screen when a
 * row is tapped. SCREENS and TITLES are parallel arrays, so one row position picks both.
 */
package com.zenrino.onlinemusdic2018;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the radio screens by title and opens the one tapped.
 */
public class MainActivity extends ListActivity {
    /**
     * Must keep the same order and length as TITLES: row i shows TITLES[i] and opens SCREENS[i].
     */
    private static final Class<?>[] SCREENS = {Radio242700.class, Radio242701.class, Radio242702.class,
            Radio242703.class, Radio242704.class, Radio242705.class, Radio242706.class};
    private static final int[] TITLES = {R.string.Radio242700_activity_title, R.string.Radio242701_activity_title,
            R.string.Radio242702_activity_title, R.string.Radio242703_activity_title,
            R.string.Radio242704_activity_title, R.string.Radio242705_activity_title,
            R.string.Radio242706_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View row, int position, long id) {
        // position indexes SCREENS directly, which holds because the adapter was built from TITLES
        // in the same order.
        startActivity(new Intent(this, SCREENS[position]));
    }
}
