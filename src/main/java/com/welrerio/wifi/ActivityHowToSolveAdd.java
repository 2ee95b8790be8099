/*
 * Shows the activity_how_to_solve_add layout under a toolbar. The toolbar's up arrow is enabled,
 * and tapping it simply finishes the activity through onNavigationClicked.
 */
package com.welrerio.wifi;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class ActivityHowToSolveAdd extends AppCompatActivity {
    private void onNavigationClicked(View v){
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_how_to_solve_add);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because setSupportActionBar ran on the line before.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> {
            onNavigationClicked(v);
        });
    }
}
