/*
 * Takes a photo through the system camera app and optionally crops it, then reports the outcome to
 * native code. open() stores this instance in the static pending field, creates a randomly named
 * .jpg target under path, and starts the capture intent. The activity later routes results to
 * onActivityResult, which dispatches by request code to the camera or crop handler. Without edit,
 * the capture is scaled to width by height and saved in the chosen format and quality; with edit,
 * the crop activity writes the output. Outcomes end in onResultSuccess or onResultFailed, which
 * delete the temporary capture file and post nativeEvent on the render thread.
 */
package com.lanveria.engine.device;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.File;

public class CameraImpl {
	/**
	 * Values for format: only IMAGE_PNG selects PNG, and any other value, IMAGE_JPG included,
	 * gives JPEG.
	 */
	private static final int IMAGE_PNG = 0;
	private static final int IMAGE_JPG = 1;
	private static final int DEFAULT_CAMERA = 0;
	private static final int FRONT_CAMERA = 1;
	/**
	 * State codes passed as the first argument of nativeEvent: success 1, cancel 0, error -1, no
	 * permission -2.
	 */
	private static final int CAMERA_OPEN_ERROR = -1;
	private static final int CAMERA_OPEN_NO_PERMISSION = -2;
	private static final int CAMERA_OPEN_SUCCESS = 1;
	private static final int CAMERA_OPEN_CANCEL = 0;
	
	/**
	 * Request codes given to startActivityForResult and compared in onActivityResult; they are
	 * public and non-final, so they can be assigned from outside.
	 */
	public static int REQ_ID_CAMERA = 0;
	public static int REQ_ID_CROP = 0;
	/**
	 * The capture that open() started last; the activity hands its results to it.
	 */
	public static CameraImpl pending = null;
	
	/**
	 * Output directory. open() and crop() append a trailing separator if one is missing, so "a/b"
	 * becomes "a/b/".
	 */
	public String path;
	public int id;
	/**
	 * Requested size, handed to Utils.scaleAndSaveBitmap on the direct path or to
	 * Utils.calcScaleSize before cropping.
	 */
	public int width;
	public int height;
	public int format;
	public int quality;
	/**
	 * When true, a successful capture goes to the crop activity instead of being scaled and saved
	 * directly.
	 */
	public boolean edit;
	private String cameraImageName;
	private String cropImageName;
	/**
	 * Temporary capture target created by open(). The result handlers delete it and set it to
	 * null, so it is null once an outcome has been reported.
	 */
	private File cameraImageFile = null;
	
	/**
	 * Implemented in native code; here it is only called from render-thread Runnables, with an
	 * empty path on failure.
	 */
	static native void nativeEvent(int state, String imagePath);
	
	private void crop() {
		try {
			Uri source = Uri.fromFile(cameraImageFile);
			cropImageName = Utils.randomFileName(format == IMAGE_PNG ? ".png" : ".jpg");
			if (path.lastIndexOf(File.separator) != path.length() - 1) {
				path += File.separator;
			}
			// Output size derived from the captured file and the requested width and height; it
			// becomes the outputX/outputY extras.
			Point s = Utils.calcScaleSize(cameraImageFile.getAbsolutePath(), width, height);
			Uri output = Uri.parse("file://" + path + cropImageName);
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(source, "image/*");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", s.x);
			intent.putExtra("outputY", s.y);
			intent.putExtra("scale", true);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
			// return-data false asks the crop activity to write to EXTRA_OUTPUT rather than return
			// a bitmap inside the result Intent.
			intent.putExtra("return-data", false);
			intent.putExtra("outputFormat", format == IMAGE_PNG ? Bitmap.CompressFormat.PNG.toString() : Bitmap.CompressFormat.JPEG.toString());
			Device.getActivity().startActivityForResult(intent, REQ_ID_CROP);
		} catch (Exception e) {
			e.printStackTrace();
			// If cropping cannot be started, native code still receives an error event.
			onResultFailed(CAMERA_OPEN_ERROR);
		}
	}
	
	private void onResultCamera(int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			if (edit) {
				crop();
			} else {
				// The file's existence is checked before scaling; a missing capture is reported as
				// an error rather than passed to Utils.
				if (cameraImageFile.exists()) {
					// On success the saved path is reported, not the temporary capture, which
					// onResultSuccess then deletes.
					String savedPath = Utils.scaleAndSaveBitmap(cameraImageFile.getAbsolutePath(), width, height, path, format == IMAGE_PNG ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, quality);
					if (savedPath != null) {
						onResultSuccess(savedPath);
					} else {
						onResultFailed(CAMERA_OPEN_ERROR);
					}
				} else {
					onResultFailed(CAMERA_OPEN_ERROR);
				}
			}
		} else {
			onResultFailed(CAMERA_OPEN_CANCEL);
		}
	}
	
	private void onResultCrop(int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			// A null result Intent counts as an error even with RESULT_OK. Success reports
			// cropImageName, a bare file name relative to path.
			if (data == null) {
				onResultFailed(CAMERA_OPEN_ERROR);
			} else {
				onResultSuccess(cropImageName);
			}
		} else {
			onResultFailed(CAMERA_OPEN_CANCEL);
		}
	}

	/**
	 * Removes the temporary capture before posting the event; flag is one of the CAMERA_OPEN_*
	 * codes.
	 */
	private void onResultFailed(final int flag) {
		if (cameraImageFile != null) {
			cameraImageFile.delete();
			cameraImageFile = null;
		}
		Device.getInstance().runOnRenderThread(new Runnable() {
			public void run() {
				nativeEvent(flag, "");
			}			
		});
	}

	private void onResultSuccess(final String path) {
		if (cameraImageFile != null) {
			cameraImageFile.delete();
			cameraImageFile = null;
		}
		Device.getInstance().runOnRenderThread(new Runnable() {
			public void run() {
				nativeEvent(CAMERA_OPEN_SUCCESS, path);
			}			
		});
	}

	/**
	 * Returns false for request codes it does not own, so the caller can pass the result on to
	 * other handlers.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean handled = true;
		if (requestCode == REQ_ID_CAMERA) {
			onResultCamera(resultCode, data);
		} else if (requestCode == REQ_ID_CROP) {
			onResultCrop(resultCode, data);
		} else {
			handled = false;
		}
		return handled;
	}
	
	public void open() {
		// Assigned first, so the activity can route results to this instance; this still holds if
		// starting the intent fails afterwards.
		pending = this;
		cameraImageName = Utils.randomFileName(".jpg");
		if (path.lastIndexOf(File.separator) != path.length() - 1) {
			path += File.separator;
		}
		cameraImageFile = new File(path, cameraImageName);
		Intent intent = new Intent();
		intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraImageFile));
		// From Lollipop on, the intent is resolved first, and a missing camera app is reported as
		// NO_PERMISSION. On older versions, ActivityNotFoundException maps to ERROR instead.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (intent.resolveActivity(Device.getActivity().getPackageManager()) != null) {
			    try {
			        Device.getActivity().startActivityForResult(intent, REQ_ID_CAMERA);
			    } catch (SecurityException e) {
			        e.printStackTrace();
			        onResultFailed(CAMERA_OPEN_NO_PERMISSION);
			    }
			} else {
				onResultFailed(CAMERA_OPEN_NO_PERMISSION);
			}
		}else{
			try {
				Device.getActivity().startActivityForResult(intent, REQ_ID_CAMERA);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
				onResultFailed(CAMERA_OPEN_ERROR);
			} catch (SecurityException e) {
				e.printStackTrace();
				onResultFailed(CAMERA_OPEN_NO_PERMISSION);
			}
		}
	}
}
