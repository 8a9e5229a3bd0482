/*
 * Shows the live camera image on a SurfaceView whose holder callbacks drive the camera's life.
 * surfaceCreated opens the camera and binds it to the surface. surfaceChanged sets the preview
 * size to the surface size and starts the preview. surfaceDestroyed or forceStop stops and
 * releases the camera. mCamera is the shared state: null means no camera is held, and every step
 * checks it first. If opening fails, a dialog ends the Activity; if binding fails, the camera is
 * released and the later steps do nothing.
 */
package com.norvatix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Full-screen camera preview behind Main's waiting screen and the AR view. The Context must be the
 * Activity, which is finished when the camera cannot be opened.
 * parametersSet limits configuration to the first successful surfaceChanged with an open camera.
 */
public class Preview extends SurfaceView implements SurfaceHolder.Callback {
	Camera mCamera;

	SurfaceHolder mHolder;

	/**
	 * Set only after startPreview succeeds, so a failed attempt is tried again on the next
	 * surfaceChanged.
	 */
	boolean parametersSet;

	public Preview(Context context) {
		super(context);

		// Install a SurfaceHolder.Callback so we get notified when the
		// underlying surface is created and destroyed.
		mHolder = getHolder();
		mHolder.addCallback(this);
		// Push-buffer surfaces are what camera preview needs on older Android versions.
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	/**
	 * Stops the preview and releases the camera now. Does nothing when it is already released.
	 */
	public void forceStop() {
		if (mCamera != null) {
			// The preview is stopped before the release, and the field is cleared afterwards so
			// later callbacks see no camera.
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		if (mCamera != null && !parametersSet) {
			try {
				Camera.Parameters parameters = mCamera.getParameters();
				// w and h are the surface's size in pixels. A size the camera does not support can
				// make setParameters throw; the catch shows a toast and leaves parametersSet
				// false.
				parameters.setPreviewSize(w, h);
				mCamera.setParameters(parameters);
				mCamera.startPreview();
				parametersSet = true;
			} catch (Exception e) {
				Toast.makeText(getContext(), R.string.camera_failed, Toast.LENGTH_SHORT).show();
			}
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// The Surface has been created, acquire the camera and tell it where
		// to draw.
		try {
			// Camera.open throws RuntimeException when the camera is unavailable. The dialog
			// cannot be cancelled, so OK, which finishes, is the only way out.
			mCamera = Camera.open();
		} catch (RuntimeException e) {
			// Camera could not be opened, report and close the activity
			new AlertDialog.Builder(getContext()).setMessage(R.string.error_out_of_memory).setCancelable(false)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							((Activity) getContext()).finish();
						}
					}).create().show();
			// Returns with mCamera null, so surfaceChanged and forceStop skip the camera.
			return;
		}

		try {
			// Binds the camera to this surface, which must happen before startPreview in
			// surfaceChanged.
			mCamera.setPreviewDisplay(holder);
		} catch (IOException e) {
			// Without a preview display the camera is released and set to null, so
			// surfaceChanged skips configuration.
			mCamera.release();
			mCamera = null;
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// Surface will be destroyed when we return, so stop the preview
		// and release the camera.
		forceStop();
	}
}
