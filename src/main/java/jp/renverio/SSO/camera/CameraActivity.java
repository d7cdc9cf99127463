/*
 * Activity that previews the front camera on a SurfaceView. When the shutter is tapped, it returns
 * the photo scaled down and rotated by the angle computed when the camera opened. The camera opens
 * in onResume or once the permission is granted, and is released in onPause. The preview starts
 * only when both the camera and the surface holder exist, whichever comes second. A denied
 * permission or a camera that fails to open ends the activity with RESULT_CANCELED.
 */
package jp.renverio.SSO.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import jp.renverio.SSO.R;

/**
 * 顔認証用にフロントカメラで撮影し、縮小した Bitmap を extra "BitmapImage" で返す。
 * Intent の上限に収まるよう長辺 MAX_SIZE px に縮小する。
 */
public class CameraActivity extends Activity implements SurfaceHolder.Callback {
	private static final int PERMISSION_REQUEST_CODE = 1;
	private static final int MAX_SIZE = 400;
	private Camera camera;
	/**
	 * Stays -1 when no front camera is found, and that value is passed to Camera.open as is.
	 */
	private int cameraId = -1;
	/**
	 * Degrees to rotate the captured image; set in openCamera and applied in decode.
	 */
	private int rotation = 0;
	private SurfaceHolder holder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_activity);
		SurfaceView surfaceView = new SurfaceView(this);
		((FrameLayout) findViewById(R.id.camera_preview)).addView(surfaceView);
		surfaceView.getHolder().addCallback(this);
		findViewById(R.id.camera_shutter).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (camera == null) {
					return;
				}
				// The shutter is disabled so a second tap cannot start another capture before the
				// result returns.
				v.setEnabled(false);
				camera.takePicture(null, null, new Camera.PictureCallback() {
					@Override
					public void onPictureTaken(byte[] data, Camera cam) {
						Intent intent = new Intent();
						// decode returns null when the bytes cannot be decoded, and that null is
						// then put in the extra.
						intent.putExtra("BitmapImage", decode(data));
						setResult(RESULT_OK, intent);
						finish();
					}
				});
			}
		});
		// On M and above, the camera is opened in onRequestPermissionsResult once access is
		// granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CODE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// On a first launch without the permission, nothing opens here; the permission result
		// opens the camera instead.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
				|| checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
			openCamera();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Releasing the camera here frees it for other apps, and onResume opens it again.
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode != PERMISSION_REQUEST_CODE) {
			return;
		}
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			openCamera();
		} else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	private void openCamera() {
		// Prevents opening the camera twice, since onResume and a granted permission can both call
		// this method.
		if (camera != null) {
			return;
		}
		try {
			Camera.CameraInfo info = new Camera.CameraInfo();
			for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
				Camera.getCameraInfo(i, info);
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					cameraId = i;
					break;
				}
			}
			camera = Camera.open(cameraId);
			int[] degreesOf = {0, 90, 180, 270};
			// The display rotation constants 0 to 3 map to 0, 90, 180 and 270 degrees, and & 3
			// keeps the index in range.
			int degrees = degreesOf[getWindowManager().getDefaultDisplay().getRotation() & 3];
			// フロントカメラはプレビューが鏡像になるため向きを補正
			camera.setDisplayOrientation((360 - (info.orientation + degrees) % 360) % 360);
			// Example: sensor orientation 270 with display rotation 90 gives a preview orientation
			// of (360 - 0) % 360 = 0 and an image rotation of (270 - 90 + 360) % 360 = 180.
			rotation = (info.orientation - degrees + 360) % 360;
			startPreview();
		} catch (RuntimeException e) {
			Log.e("CameraActivity", "camera open error:" + e.getMessage());
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	private void startPreview() {
		// Called from both openCamera and surfaceCreated; whichever runs second finds both values
		// set and starts the preview.
		if (camera == null || holder == null) {
			return;
		}
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (Exception e) {
			Log.e("CameraActivity", "preview error:" + e.getMessage());
		}
	}

	private Bitmap decode(byte[] data) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		// This first pass reads only the dimensions and allocates no pixels.
		BitmapFactory.decodeByteArray(data, 0, data.length, opt);
		int sample = 1;
		// Finds the largest power-of-two sample that still leaves the long side at MAX_SIZE or
		// more. For 3000 px: 1500 and 750 pass, 375 is below 400 and stops the loop, so the sample
		// is 4 and the decode gives 750 px.
		while (Math.max(opt.outWidth, opt.outHeight) / (sample * 2) >= MAX_SIZE) {
			sample *= 2;
		}
		opt = new BitmapFactory.Options();
		opt.inSampleSize = sample;
		Bitmap src = BitmapFactory.decodeByteArray(data, 0, data.length, opt);
		if (src == null) {
			return null;
		}
		// Scales exactly to MAX_SIZE and never enlarges. A 750 px long side gives 400/750, about
		// 0.533, for a 400 px result.
		float scale = Math.min(1f, (float) MAX_SIZE / Math.max(src.getWidth(), src.getHeight()));
		Matrix m = new Matrix();
		m.postScale(scale, scale);
		// Scaling and rotation share one matrix, and createBitmap with filter true smooths the
		// scaling.
		m.postRotate(rotation);
		return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
	}

	@Override
	public void surfaceCreated(SurfaceHolder h) {
		holder = h;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder h, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder h) {
		// Cleared so that startPreview does not use a destroyed surface.
		holder = null;
	}
}
