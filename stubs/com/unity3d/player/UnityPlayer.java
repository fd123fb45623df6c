// Stand-in for the Unity engine's player class. The SDK reads its static currentActivity field
// by reflection; the game (here the example or a test) sets it to the activity it runs in.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
