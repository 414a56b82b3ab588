/*
 * Shows a live camera preview on this surface, rotated to match the display. Surface callbacks
 * drive the camera: surfaceCreated reopens it only when none is held, surfaceChanged starts the
 * preview, and surfaceDestroyed stops and releases it. The constructor already opens the camera,
 * so the first surfaceCreated finds it held and does nothing. The first TRY_PREVIEW preview frames
 * after each open each request an autofocus.
 */
package com.pellavan.mygpsdistance;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

public class Preview extends SurfaceView implements SurfaceHolder.Callback {
	private final String CLASSNAME= Preview.class.getSimpleName();
	/**
	 * How many preview frames after each camera open trigger an autofocus request.
	 */
	private static final int TRY_PREVIEW= 15;

	private Context       m_context;
	private SurfaceHolder m_holder;
	private Camera        m_camera;
	
	private int           m_previewCount;
	
	/**
	 * When a focus finishes and the camera is still held, it requests one more focus with no
	 * callback, so the chain stops there.
	 */
	private final Camera.AutoFocusCallback autoFocusCallback= new Camera.AutoFocusCallback() {
	  @Override
      public void onAutoFocus(boolean success, Camera camera) {
 	    Log.i(Constants.LOG_TAG, CLASSNAME + ": " + Constants.getMethodName() );

 	    if( m_camera!= null ){
	      camera.autoFocus(null);
 	    }
      }
	};

	public Preview(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	    Log.i(Constants.LOG_TAG, CLASSNAME + ": " + Constants.getMethodName() );

		m_context= context;
		startSurface();
	}
	
	@Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    Log.i(Constants.LOG_TAG, CLASSNAME + ": " + Constants.getMethodName() );

        final int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        final int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);

        setMeasuredDimension(width, height);
	  }
	
	public void startSurface(){
	      // Install a surface holder.  A callback
	      // informs of the surface's readiness.
	      m_holder = getHolder();
	      m_holder.addCallback(this);
	      m_holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	      
	      // The context must be an Activity; the cast fails for any other context.
	      int rotation= ((Activity) m_context).getWindowManager().getDefaultDisplay().getRotation();
	      int degrees= 0;
	      switch (rotation) {
	          case Surface.ROTATION_0:  degrees= 0;   break;
	          case Surface.ROTATION_90: degrees= 90;   break;
	          case Surface.ROTATION_180:degrees= 180; break;
	          case Surface.ROTATION_270:degrees= 270; break;
	      }
	      // Examples: ROTATION_0 gives (90-0+360)%360=90, ROTATION_90 gives 0, ROTATION_270 gives
	      // (90-270+360)%360=180.
	      int result= (90 - degrees + 360) % 360;
	      
	      // If Camera.open throws, m_camera stays null and only a log entry is written, which is
	      // why callers test it for null.
	      try {
	    	  m_camera= Camera.open();

	    	  // rotate the camera preview image
	    	  m_camera.setDisplayOrientation(result);
	      } catch (Exception exception) {
	    	  Log.e("Error", ""+exception);
	      }
	      // The reset gives each newly opened camera a fresh set of autofocus attempts.
	      m_previewCount= 0;
	}
	
	/**
	 * The caller must ensure m_camera is non-null; every shown caller checks it first.
	 */
	public void startPreview(){
        Camera.Parameters parameters= m_camera.getParameters();

        m_camera.setPreviewCallback(new Camera.PreviewCallback() {
          @Override
        	public void onPreviewFrame(byte[] data, Camera camera) {
        	// Once fifteen frames have requested autofocus, later frames do nothing.
        	if( m_previewCount< TRY_PREVIEW ){
        		m_previewCount++;
        		m_camera.autoFocus(autoFocusCallback);
        	}
          }
	    });
		
		m_camera.setParameters(parameters);

		try {
			m_camera.setPreviewDisplay(m_holder);
		} catch (IOException e) {
			// TODO: Not handled error(s)
		}
		m_camera.startPreview();		
	}
	
	public void resumeSurface(){
	
        Log.i(Constants.LOG_TAG, CLASSNAME + ": " + Constants.getMethodName() );

		// This also makes the first surfaceCreated a no-op, since the constructor already opened
		// the camera.
		if( m_camera== null ){   // open the camera only once
			startSurface();
			
			if( m_camera!= null ){
				startPreview();
			}
		}
	}
	
	public void pauseSurface(){
	      Log.i(Constants.LOG_TAG, CLASSNAME + ": " + Constants.getMethodName() );

		if( m_camera!= null ){	
			// Removing the callback stops further surface events from reaching this view until
			// startSurface adds it back.
			m_holder.removeCallback(this);
			
			m_camera.stopPreview();
			m_camera.setPreviewCallback(null);
			m_camera.release();
			// Clearing the field lets resumeSurface open the camera again later.
			m_camera= null;
		}
	}
	
	///
	/// for callback
	///
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	      Log.i(Constants.LOG_TAG, CLASSNAME + ": " + Constants.getMethodName() );
	      
		resumeSurface();
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	      Log.i(Constants.LOG_TAG, CLASSNAME + ": " + Constants.getMethodName() );
	      
	      pauseSurface();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
	      Log.i(Constants.LOG_TAG, CLASSNAME + ": " + Constants.getMethodName() );
		if( m_camera!= null ){
			startPreview();
		}
	}

}
