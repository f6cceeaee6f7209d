// Stand-in for Unity's UnityPlayerActivity: the engine is not rebuilt here. A plain activity that
// makes itself the UnityPlayer's current activity, as the engine does.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike Unity, no engine or player view starts here.
        UnityPlayer.currentActivity = this;
    }
}
