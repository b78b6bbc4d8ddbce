/*
 * Lists the activities named in R.array.activity_000_classes under their manifest labels, and
 * starts the one that is tapped. Row positions match indexes into classNames, because the labels
 * are built in the same order.
 */
package com.norterio.mckekeleutozen;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start ("activity 000"): lists the audio screens named in R.array.activity_000_classes by
 * their manifest labels and opens the one tapped. It is the screens' parent.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Kept as a field because onItemClick maps a tapped position back to its class name.
     */
    private String[] classNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        classNames = getResources().getStringArray(R.array.activity_000_classes);
        String[] labels = new String[classNames.length];
        for (int i = 0; i < classNames.length; i++) {
            try {
                labels[i] = getPackageManager().getActivityInfo(new ComponentName(this, classNames[i]), 0)
                    .loadLabel(getPackageManager()).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // If the name is not a declared activity of this package, the raw class name is
                // shown, so every entry still gets one row.
                labels[i] = classNames[i];
            }
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes classNames directly, because the adapter's labels array is built in
        // the same order.
        startActivity(new Intent().setClassName(this, classNames[position]));
    }
}
