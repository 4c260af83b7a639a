/*
 * Opens the front camera behind a SurfaceView and uses its preview frames to decide whether the
 * camera is covered, reporting the result through JavaScriptController.program().setPhysicalToy.
 * surfaceCreated opens the camera and installs the preview callback; each frame, unless paused or
 * an analysis is running, is skipped while _discardCount is positive, otherwise handed to a single
 * worker thread. The worker decodes a downscaled RGB frame, testOutputFromBuffer measures
 * brightness and uniformity, updates the toy state, sleeps two seconds and clears _inProgress,
 * which keeps at most one analysis running. init must run before frames arrive, since it creates
 * the executor.
 */
package com.draletix;

import android.content.Context;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.draletix.android.SmartToyApplication;
import com.draletix.jsactivities.JavaScriptController;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SmartToyPhotoHandler implements SurfaceHolder.Callback {
	private static SmartToyPhotoHandler _sharedInstance = null;
	private static ExecutorService _threadExecutorService = null;
    /**
     * Set to true by init when the current user's AppMode value is non-zero; frames are ignored
     * while it is true.
     */
    private static boolean _isPaused = false;
	
	/**
	 * Set on the preview callback before the work is submitted and cleared by the worker, so
	 * frames arriving in between are dropped.
	 */
	public static boolean _inProgress = false;
	
	/**
	 * Each analysis sleeps this long before allowing the next, so checks happen at most about
	 * every two seconds plus processing time.
	 */
	static final int kTakePhotoDelayMillis = 2000;
	
	/* Singleton */
	public static SmartToyPhotoHandler sharedSmartToyPhotoHandler() {
		if (_sharedInstance == null)
			_sharedInstance = new SmartToyPhotoHandler();
		return _sharedInstance;
	}
	
	public void init(Context context, SurfaceView sv) {		
		try {
	        _surfaceHolder = sv.getHolder();
	        _surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	        _surfaceHolder.addCallback(this);

	        // A single thread keeps analyses one at a time and in submission order.
	        _threadExecutorService = Executors.newFixedThreadPool(1);
	        
	        int appMode = SmartToyUserDefaults.getIntValue(String.format("AppMode-%s", SmartToyAccounts.getUserID()));
	        if (appMode != 0) 
	        	_isPaused = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private Camera _camera;
	private SurfaceHolder _surfaceHolder;
    private int _switchCount = 0;
    Handler _handler = new Handler();

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	    if (_camera != null) {
	    	Camera.Parameters parameters = _camera.getParameters();

	        // The parameters are written back unchanged before the preview starts.
	        _camera.setParameters(parameters);
	        
	        _camera.startPreview();
	    }
	}

    public void onResume() {
        // After a resume, the next three frames that pass the pause and progress checks are
        // skipped before any is analysed.
        _discardCount = 3;
    }

    public void pauseCamera() {
    	_isPaused = true;
    }
    
    public void resumeCamera() {
    	if (_isPaused) {
    		_isPaused = false;
    	}
    }
    
	Camera.PreviewCallback _previewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) { 
			if (!_isPaused && !_inProgress) {
				if (_discardCount > 0) {
					_discardCount--;
				} else {
					_inProgress = true;
					_threadExecutorService.execute(new Runnable() {
						@Override
						public void run() {
							try {
	                   		// Size and scale are read once from the camera and cached for all
	                   		// later frames.
	                   		if (_frameHeight == 0 || _frameWidth == 0 || _frameScale == 0) {
	                   			int height = camera.getParameters().getPreviewSize().height;
	                   			int width = camera.getParameters().getPreviewSize().width;
	                   			_frameWidth = width;
	                   			_frameHeight = height;
	                   			// Downscale by powers of two while both sides stay above the target size
	                   			int dimensionTarget = SmartToyApplication.getInstance().isHD() ? 240 : 120;
	                   			_frameScale = 1;
	                   			// For 640x480 with target 240: 320 and 240 both reach 240, so
	                   			// scale becomes 2; next 160 is below, so it stops at 2. With
	                   			// target 120 it reaches 4 (160x120).
	                   			while (width / 2 >= dimensionTarget && height / 2 >= dimensionTarget) {
	                   				_frameScale *= 2;
	                   				width /= 2;
	                   				height /= 2;
	                   			}
	                   		}
							// One int per downscaled pixel, e.g. 640*480/(4*4) = 19200 for scale
							// 4.
							int[] rgb = new int[(_frameWidth * _frameHeight) / (_frameScale * _frameScale)];
							SmartToy.decodeYUV420SP(rgb, data, _frameWidth, _frameHeight, _frameScale);
							// The sizes passed are the integer quotients, matching the division
							// used for the buffer length.
							testOutputFromBuffer(rgb, (int)Math.ceil(_frameWidth / _frameScale), (int)Math.ceil(_frameHeight / _frameScale));
							} catch (Exception ex) {
								ex.printStackTrace();
								// On success, testOutputFromBuffer clears this flag instead.
								_inProgress = false;
							}
						}
					});
				}
			}
		}
	};
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	    try {
	    	// If no front camera opens, this is null and the next call throws, so the catch leaves
	    	// _camera null.
	    	_camera = openFrontFacingCamera();
	    	
	        _camera.setPreviewDisplay(holder);
	        _camera.setPreviewCallback(_previewCallback);
	    } catch (Exception ex) {
	    	ex.printStackTrace();
	        if (_camera != null) _camera.release();
	        _camera = null;
	    }
	}



	private Camera openFrontFacingCamera()
	{
	    int cameraCount = 0;
	    Camera cam = null;
	    Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
	    cameraCount = Camera.getNumberOfCameras();
	    // The loop keeps going after a successful open, so the last front camera that opens is the
	    // one returned.
	    for ( int camIdx = 0; camIdx < cameraCount; camIdx++ ) {
	        Camera.getCameraInfo( camIdx, cameraInfo );
	        if ( cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ) {
	            try {
	                cam = Camera.open( camIdx );
	            } catch (Exception e) {
	            	e.printStackTrace();
	            }
	        }
	    }

	    return cam;
	}


	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	    if(_camera != null) {
	    	_camera.stopPreview();
	    	// The callback is removed before release so no frame is delivered for a released
	    	// camera.
	    	_camera.setPreviewCallback(null);
	    	_camera.release();
	    	_camera = null;
	    }
	}
	
    private int _discardCount = 0;
	int _frameHeight = 0;
	int _frameWidth = 0;
	int _frameScale = 0;
	
	/**
	 * Treats a dark, uniform frame as the camera being covered by the physical toy
	 * and updates the program's physical toy state accordingly.
	 */
	public void testOutputFromBuffer(int[] rgb, int width, int height) {
		int error = 0;
		try {
			int red = 0;
			int green = 0;
			int blue = 0;
			
			for (int i = 0; i < rgb.length; i++) {
				int intValue = rgb[i];
				red += Color.red(intValue);
				green += Color.green(intValue);
				blue += Color.blue(intValue);
			}
			
			// Mean of each channel over width*height, which equals rgb.length for buffers built by
			// the preview callback; a zero size throws, skips the state update, but still sleeps
			// and clears _inProgress.
			red /= width * height;
			green /= width * height;
			blue /= width * height;
			
			double luma = 0;
			int errorTolerance = 20;
			
			for (int i = 0; i < rgb.length; i++) {
				int intValue = rgb[i];
				// Each pixel adds up to 3 to error, one per channel that differs from its mean by
				// more than 20.
				if (Math.abs(red - Color.red(intValue)) > errorTolerance)
					error += 1;
				if (Math.abs(green - Color.green(intValue)) > errorTolerance)
					error += 1;
				if (Math.abs(blue - Color.blue(intValue)) > errorTolerance)
					error += 1;
				
				// Standard Rec. 601 luma weights; after dividing by 255 and the pixel count, luma
				// is the average brightness from 0 to 1.
				luma += Color.red(intValue) * 0.299;
				luma += Color.green(intValue) * 0.587;
				luma += Color.blue(intValue) * 0.114;
			}
			
			luma /= 255;
			if (width > 0 && height > 0)
				luma /= width * height;
			else
				luma = 0;
			
			boolean newToyState = false;
			
			boolean switchedOn = JavaScriptController.program().isPhysicalToy();
			
			// Covered means average luma below 0.1 and fewer than 50 channel deviations in the
			// whole frame, so the frame must be both dark and nearly uniform.
			if (luma < 0.1 && error < 50)
				newToyState = true;
			else
				newToyState = false;
			
			// _switchCount counts consecutive frames judged uncovered.
			if (!newToyState) {
				_switchCount++;
			} else {
				_switchCount = 0;
			}
			
			// Switching on happens at once, switching off only after several frames in a row
			if (newToyState != switchedOn) {
				// With the state on, three uncovered frames in a row raise the count to 1, 2, 3
				// and switch it off on the third; a covered frame switches it on at once and
				// resets the count.
				if (_switchCount >= 3 || newToyState) {
					switchedOn = newToyState;
					_switchCount = 0;
				}
			}
			
	        // Written on every analysis, even when the state is unchanged.
	        JavaScriptController.program().setPhysicalToy(switchedOn);
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		try {
			// The sleep runs on the worker thread while _inProgress is still true, which holds off
			// the next analysis.
			Thread.sleep(kTakePhotoDelayMillis);
		} catch (Exception ex) { 
			
		}
		
		_inProgress = false;
	}
}
