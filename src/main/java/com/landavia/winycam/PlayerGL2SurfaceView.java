package com.landavia.winycam;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The main video view of the player: an OpenGL ES 2 view whose renderer clears the frame. It keeps
 * the video size for the aspect of the picture area and whether the view is shown.
 */
public class PlayerGL2SurfaceView extends GLSurfaceView {
	private static final String LOG_TAG = PlayerGL2SurfaceView.class.getSimpleName();
	
	private boolean mRendererSet = false;
	private volatile int mVideoWidth;
	private volatile int mVideoHeight;
	private volatile boolean mShow = true;
	
	private final Renderer mRenderer = new Renderer() {
		private int mViewWidth;
		private int mViewHeight;
		
		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		}
		
		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			GLES20.glViewport(0, 0, width, height);
			mViewWidth = width;
			mViewHeight = height;
		}
		
		@Override
		public void onDrawFrame(GL10 gl) {
			// The view is cleared to black; when shown, the picture area, which keeps the video's
			// aspect, is cleared to dark grey.
			GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
			GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
			if (mShow && mVideoWidth > 0 && mVideoHeight > 0) {
				int width = mViewWidth;
				int height = mViewWidth * mVideoHeight / mVideoWidth;
				if (height > mViewHeight) {
					height = mViewHeight;
					width = mViewHeight * mVideoWidth / mVideoHeight;
				}
				GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
				GLES20.glScissor((mViewWidth - width) / 2, (mViewHeight - height) / 2, width, height);
				GLES20.glClearColor(0.1f, 0.1f, 0.1f, 1.0f);
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
			}
		}
	};
	
	public PlayerGL2SurfaceView(Context context) {
		super(context);
	}
	
	public PlayerGL2SurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * The renderer is set on the first call; later calls resume rendering after gl2DeInit.
	 */
	public void gl2Init() {
		Log.d(LOG_TAG, "gl2Init");
		if (!mRendererSet) {
			setEGLContextClientVersion(2);
			setRenderer(mRenderer);
			setRenderMode(RENDERMODE_WHEN_DIRTY);
			mRendererSet = true;
		} else {
			onResume();
		}
	}
	
	public void gl2DeInit() {
		Log.d(LOG_TAG, "gl2DeInit");
		if (mRendererSet) {
			onPause();
		}
	}
	
	public void setSize(int width, int height) {
		Log.d(LOG_TAG, "setSize " + width + "x" + height);
		mVideoWidth = width;
		mVideoHeight = height;
		if (mRendererSet) {
			requestRender();
		}
	}
	
	public void setShow(boolean show) {
		mShow = show;
		if (mRendererSet) {
			requestRender();
		}
	}
}
