/*
 * Lists the stations named in a string array of activity class names, titling each row by a string
 * resource named "<name>_activity_title", and starts the tapped station's activity by class name.
 */
package com.galravik.usanycradio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

// The launcher: lists the stations by title and opens the one tapped
public class MainActivity extends Activity implements AdapterView.OnItemClickListener {

    private String[] stations;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Row positions match indexes of this array, which onItemClick relies on.
        stations = getResources().getStringArray(R.array.activity_000_classes);
        String[] titles = new String[stations.length];
        for (int i = 0; i < stations.length; i++) {
            // The title is looked up by resource name at run time, so each entry needs a string
            // named after it.
            titles[i] = getString(getResources().getIdentifier(stations[i] + "_activity_title", "string", getPackageName()));
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Example: entry "Foo" starts the class named by the app's package name, a dot and "Foo".
        startActivity(new Intent().setClassName(this, getPackageName() + "." + stations[position]));
    }
}
