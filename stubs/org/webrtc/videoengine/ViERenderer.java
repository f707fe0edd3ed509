package org.webrtc.videoengine;

import android.content.Context;
import android.view.SurfaceView;

/**
 * Plain stand-in for the native video engine's renderer factory: it hands back a plain
 * SurfaceView that nothing draws on.
 */
public class ViERenderer
{
	public static SurfaceView CreateLocalRenderer(Context context)
	{
		// WebRTC's version also keeps this view's holder as the camera preview surface; this one
		// keeps nothing.
		return new SurfaceView(context);
	}
}
