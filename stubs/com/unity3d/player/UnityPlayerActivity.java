/*
 * Stand-in for Unity's player activity: the game engine is not rebuilt here. A plain view stands
 * for the game's surface, so that the SDK's overlays have something to show over.
 */
package com.unity3d.player;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.FrameLayout;

/**
 * No mUnityPlayer or lifecycle forwarding, unlike Unity's activity.
 */
public class UnityPlayerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout gameSurface = new FrameLayout(this);
		gameSurface.setBackgroundColor(Color.rgb(16, 48, 32));
		setContentView(gameSurface);
	}
}
