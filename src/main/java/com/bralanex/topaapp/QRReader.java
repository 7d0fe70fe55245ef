/*
 * Full-screen QR scanner that makes sure the camera permission is granted, then returns the
 * scanned text to the calling activity. Without the permission it shows no scanner and asks for
 * it; once the permission is granted it opens MenuLectorQR and closes. A scan that is a valid URL
 * comes back as a null qr_code and, for http or https links, is opened in a viewer; any other text
 * comes back as qr_code.
 */
package com.bralanex.topaapp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.google.zxing.Result;
import com.bralanex.topaapp.util.PermissionUtil;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class QRReader extends AppCompatActivity implements ZXingScannerView.ResultHandler
{
	/**
	 * Stays null when the permission was missing at creation, which is why the lifecycle methods
	 * check it.
	 */
	private ZXingScannerView mScannerView;
	private static final int REQUEST_PERMISSION_CAMERA = 101;

	public void onCreate(Bundle state)
	{
		super.onCreate(state);
		if (!PermissionUtil.checkPermission(this, android.Manifest.permission.CAMERA))
		{
			PermissionUtil.requestPermissionWithExplanation(this, REQUEST_PERMISSION_CAMERA,
					"Permiso de cámara",
					"BusMap requiere este permiso para poder scanear los códigos QR",
					android.Manifest.permission.CAMERA);
		}
		else
		{
			mScannerView = new ZXingScannerView(this);
			setContentView(mScannerView);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_PERMISSION_CAMERA:
			{
				// Checks the permission again rather than reading grantResults.
				if (PermissionUtil.checkPermission(this, android.Manifest.permission.CAMERA))
				{
					Intent returnIntent = new Intent(QRReader.this, MenuLectorQR.class);
					startActivity(returnIntent);
					finish();
				}
				else
				{
					Toast.makeText(this, "No se puede utilizar la cámara para escanear el código QR", Toast.LENGTH_LONG).show();
				}
			}
			break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}


	public void onResume()
	{
		super.onResume();
		if (mScannerView != null)
		{
			mScannerView.setResultHandler(this);
			mScannerView.startCamera();
		}
	}

	public void onPause()
	{
		super.onPause();
		if (mScannerView != null)
			mScannerView.stopCamera();
	}

	public void handleResult(Result rawResult)
	{
		final String result = rawResult.getText();
		// The camera is stopped before leaving, so the scanner does not keep running once a result
		// is in.
		mScannerView.stopCamera();
		Intent returnIntent = new Intent();
		if (URLUtil.isValidUrl(result))
		{
			// For URL scans the caller receives null instead of the text.
			returnIntent.putExtra("qr_code", (String) null);
			// Only web links are opened; other schemes (file, content, javascript...) are not launched.
			if (URLUtil.isNetworkUrl(result))
			{
				try
				{
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(result)));
				}
				catch (ActivityNotFoundException e)
				{
					Toast.makeText(this, "No hay una aplicación para abrir el enlace", Toast.LENGTH_LONG).show();
				}
			}
		}
		else
			returnIntent.putExtra("qr_code", result);
		// Always RESULT_OK; callers tell the outcome apart by whether qr_code is null.
		setResult(Activity.RESULT_OK, returnIntent);
		finish();
	}

	@Override
	public void onBackPressed()
	{
		if (mScannerView != null)
			mScannerView.stopCamera();
		Intent returnIntent = new Intent();
		// Back returns the same null qr_code as a URL scan, with RESULT_OK.
		returnIntent.putExtra("qr_code",(String)null);
		setResult(Activity.RESULT_OK,returnIntent);
		finish();
	}
}
