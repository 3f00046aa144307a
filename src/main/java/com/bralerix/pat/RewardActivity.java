/*
 * Shows the rewards screen by inflating its layout and making the toolbar inside that layout the
 * action bar. It adds no input handling of its own.
 */
package com.bralerix.pat;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class RewardActivity extends AppCompatActivity {

    private static final String TAG = "Reward";
    private  String CustomerCareNumber = "915550100000";
    private  String defaultMsg = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rewards);

        // The lookup must come after setContentView, since findViewById searches only the layout
        // already inflated.
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        // Sets the Toolbar to act as the ActionBar for this Activity window.
        setSupportActionBar(myToolbar);
    }
}
