package org.garranix.garranix;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

// Plain stand-in for the emulator screen that plays the game (not part of this source):
// it shows the path of the game file it was handed.
public class GarranixActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri game = getIntent().getData();
        TextView view = new TextView(this);
        view.setText("Game file: " + (game == null ? "none" : game.getPath()));
        setContentView(view);
    }
}
