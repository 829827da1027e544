// Stand-in for the game engine's activity, which is not rebuilt here: it only shows the "unity"
// extra that it was started with.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        TextView text = new TextView(this);
        text.setText(getIntent().getStringExtra("unity"));
        setContentView(text);
    }
}
