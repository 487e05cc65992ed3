/*
 * Scans QR codes from the camera preview and returns the first decoded text to the caller as the
 * result extra, with RESULT_OK. The camera is opened in onResume and released in onPause, and the
 * surface callbacks track whether the preview surface exists. The preview needs both the camera
 * and the surface, so it starts from whichever of onResume or surfaceCreated happens second. Each
 * preview frame is decoded with ZXing, and frames without a code are ignored.
 */
package com.e5e.xiaoyuan123;

import java.io.IOException;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.e5e.weijiaxyfq123.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/** 二维码扫描：预览帧中的二维码内容以 "result" 返回 */
@SuppressWarnings("deprecation")
public class MipcaActivityCapture extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private final QRCodeReader reader = new QRCodeReader();
	private SurfaceHolder holder = null;
	private boolean hasSurface = false;
	private Camera camera = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		holder = ((SurfaceView)findViewById(R.id.preview_view)).getHolder();
		holder.addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		camera = Camera.open();
		camera.setPreviewCallback(this);
		if(hasSurface){
			startPreview();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		camera.stopPreview();
		camera.release();
		camera = null;
	}

	private void startPreview() {
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		//NV21：前 width x height 字节为亮度
		Camera.Size size = cam.getParameters().getPreviewSize();
		// The crop covers the whole frame from (0,0) and false leaves it unmirrored; for a 640x480
		// preview, the first 307200 bytes are read.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
		try {
			String text = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
			setResult(RESULT_OK, new Intent().putExtra("result", text));
			// Scanning ends on the first decoded frame; finishing leads to onPause, which releases
			// the camera.
			finish();
		} catch (ReaderException ex) {
			//此帧没有二维码
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder sh) {
		hasSurface = true;
		if(camera != null){
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder sh, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder sh) {
		hasSurface = false;
	}
}
