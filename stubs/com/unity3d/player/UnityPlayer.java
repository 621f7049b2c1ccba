// Stand-in for Unity's player class, which the Unity engine supplies in a built game. It holds
// only the current activity that the plug-in reads; Unity itself is not rebuilt here.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
