package com.landavia.winycam;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The second (rear camera) video view of the player; it draws like the main view.
 */
public class PlayerGL2SubSurfaceView extends PlayerGL2SurfaceView {
	
	public PlayerGL2SubSurfaceView(Context context) {
		super(context);
	}
	
	public PlayerGL2SubSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
