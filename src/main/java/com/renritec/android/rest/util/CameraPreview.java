/*
 * Hosts a camera preview: a ViewGroup holding one SurfaceView, fitted to a preview size chosen
 * from the camera's supported sizes. setCamera reads those sizes and requests layout. onMeasure
 * then picks the size nearest the view, and onLayout centres the surface with that aspect ratio.
 * The surface callbacks drive the camera: creation binds the display; a change sets orientation
 * and preview size, then starts preview and autofocus; destruction stops them.
 */
package com.renritec.android.rest.util;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.renritec.android.R;
import com.renritec.android.rest.log.Logger;

import java.io.IOException;
import java.util.List;

/** A basic Camera preview class */
public final class CameraPreview extends ViewGroup implements SurfaceHolder.Callback {
	
	private final String tag = "CameraPreview";
	
	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	private List<Size> supportedSizes;  
    private Size optimalSize;  
    private Camera camera;
    private Context context;
    private PreviewCallback previewCallback;
    private AutoFocusCallback autoFocusCallback;
    
    public CameraPreview(Context context, PreviewCallback previewCallback, Camera camera, AutoFocusCallback autoFocusCallback) {
        super(context);
        
        Logger.debug(tag, "CameraPreview constructor initialized.");
        
        this.context = context;
        this.camera = camera;
        this.previewCallback = previewCallback;
        this.autoFocusCallback = autoFocusCallback;
        
        // Create the surface view and add it as the only child.
        surfaceView = new SurfaceView(context);
        addView(surfaceView);

        
        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);

        // deprecated setting
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        
    }
    
    /**
     * A null camera is stored without touching the size list, so a later surface change finds no
     * camera and does nothing.
     */
    public final void setCamera(Camera camera) {
    	Logger.debug(tag, "setCamera()");
    	this.camera = camera;   
        if (camera != null) {
            supportedSizes = camera.getParameters().getSupportedPreviewSizes(); 
            requestLayout();
        }
    }
    
	@Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	Logger.debug(tag, " onMeasure()");
        // The view takes whatever size its parent allows, and the preview size is then chosen for
        // those pixels.
        final int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);  
        final int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);  
        setMeasuredDimension(width, height);  
          
        if (supportedSizes != null) {  
            optimalSize = getOptimalPreviewSize(supportedSizes, width, height);  
        }  
    }
	
	 /**
	  * The first pass keeps sizes whose width to height ratio is within 0.1 of the view's and
	  * takes the one whose height is nearest. If none qualifies, the second pass ignores ratio,
	  * and ties keep the earlier size. For example, a 1080 x 1920 view with sizes 1920 x 1080 and
	  * 1280 x 720 matches neither ratio, and the fallback picks 1920 x 1080 because its height is
	  * 840 off rather than 1200.
	  */
	 private Size getOptimalPreviewSize(List<Size> sizes, int w, int h) {  
	        final double aspectTolerance = 0.1;
	        
	        Logger.debug(tag, " getOptimalPreviewSize()");
	        
	        if (sizes == null){
	        	return null;
	        }
	        
	        Size optimalSize = null;  
	        double minDiff = Double.MAX_VALUE;  

	        int targetHeight = h;  

	        // Try to find an size match aspect ratio and size  
	        for (Size size : sizes) {  
	            double ratio = (double) size.width / size.height;  
	            if (Math.abs(ratio - (double) w/h) > aspectTolerance) continue;  
	            if (Math.abs(size.height - targetHeight) < minDiff) {  
	                optimalSize = size;  
	                minDiff = Math.abs(size.height - targetHeight);  
	            }  
	        }  
	        
	        // Cannot find the one match the aspect ratio, ignore the requirement  
	        if (optimalSize == null) {  
	            minDiff = Double.MAX_VALUE;  
	            for (Size size : sizes) {  
	                if (Math.abs(size.height - targetHeight) < minDiff) {  
	                    optimalSize = size;  
	                    minDiff = Math.abs(size.height - targetHeight);  
	                }  
	            }  
	        }  
	        
	        return optimalSize;  
	    } 
    
    @Override
    protected final void onLayout(boolean changed, int l, int t, int r, int b) {
    	// Child 0 is the surface view added in the constructor, and it is repositioned only when
    	// the bounds change.
    	if (changed && getChildCount() > 0) {
    		Logger.debug(tag, " onLayout()");
    		final View child = getChildAt(0);  
  
            final int width = r - l;  
            final int height = b - t;  
      
            int previewWidth = width;  
            int previewHeight = height;  
            // Without a chosen size the surface keeps the view's own shape.
            if (optimalSize != null) {  
                previewWidth = optimalSize.width;  
                previewHeight = optimalSize.height;  
            }  
      
            // Center the child SurfaceView within the parent.  
            if (width * previewHeight > height * previewWidth) {  
                final int scaledChildWidth = previewWidth * height / previewHeight;  
                child.layout((width - scaledChildWidth) / 2, 0,  
                        (width + scaledChildWidth) / 2, height);  
            } else {  
                final int scaledChildHeight = previewHeight * width / previewWidth;  
                child.layout(0, (height - scaledChildHeight) / 2,  
                        width, (height + scaledChildHeight) / 2);  
            }  
    	}	
     }
    
    public final void hideSurface() {
    	Logger.debug(tag, " hideSurfaceView()");
    	surfaceView.setVisibility(View.INVISIBLE);
	}
    
    public final void showSurface() {
    	Logger.debug(tag, " showSurfaceView()");
    	surfaceView.setVisibility(View.VISIBLE);
	}
	    
    /**
     * Binding needs a camera; without one a toast is shown and the preview stays unbound.
     */
    public final void surfaceCreated(SurfaceHolder holder) {
    	Logger.debug(tag, " surfaceCreated()");
        try {
        	if (camera != null) {
        		camera.setPreviewDisplay(holder);
        	}else{
        		ToastUtils.show(R.string.camera_not_init_msg, context, true);
        	}
        } catch (IOException e) {
        	Logger.debug(tag, "IOException caused by setPreviewDisplay()", e);
        }
    }
    
    /**
     * The camera itself is not released here.
     */
    public final void surfaceDestroyed(SurfaceHolder holder) {
    	Logger.debug(tag, " surfaceDestroyed()");
    	if (camera != null) {
    		camera.cancelAutoFocus();
    		camera.stopPreview();
    	}
        
    }
    
    // Configures the camera for the surface and starts the preview.
	public final void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {        
        Logger.debug(tag, " surfaceChanged() : mcamera = " + camera);

        if (holder.getSurface() == null){
          // preview surface does not exist
          return;
        }

        try {
        	if (camera != null) {
        		Logger.debug(tag, " mcamera != null");
        		//fix orientation of camera
        		camera.setDisplayOrientation(90);
        		
		        // set preview size and start preview with new settings
		        Camera.Parameters parameters = camera.getParameters();  
	            parameters.setPreviewSize(optimalSize.width, optimalSize.height);
	            requestLayout();
	            camera.setParameters(parameters);
	            
	            // Frames reach previewCallback once startPreview runs, and autofocus is requested
	            // straight after.
	            camera.setPreviewCallback(previewCallback);
	            camera.startPreview();
	
	            //start autofocus
	            camera.autoFocus(autoFocusCallback);
        	}

        } catch(Exception e) {
        	// Any failure while configuring or starting is only logged, so the preview may stay
        	// stopped.
        	Logger.error(tag, "Error in surfaceChanged " + e);
        }

     }
  }
