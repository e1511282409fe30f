/*
 * Stand-in for Unity's UnityPlayerNativeActivity: an activity whose content is the UnityPlayer
 * stand-in view. The scene's calls back into the app (PluginActivity.next/back) are played by a run
 * or a test.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerNativeActivity extends Activity {
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
    }
}
