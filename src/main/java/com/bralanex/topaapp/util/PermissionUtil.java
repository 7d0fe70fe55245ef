/*
 * Checks, requests and explains Android runtime permissions through ActivityCompat.
 * requestPermissionWithExplanation decides whether to show a rationale dialog first; that dialog's
 * OK button then issues the same request. The user's answer arrives in the activity's permission
 * result callback with the given request code.
 */
package com.bralanex.topaapp.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;

public class PermissionUtil {

	/**
	 * Returns true only if every permission is granted, because once one check fails the flag
	 * stays false. With no permissions passed it returns true.
	 */
	public static boolean checkPermission(Activity activity, String... permissions){
		boolean tienePermisos = true;

		for(String permission : permissions){
			if(tienePermisos && ActivityCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED){
				tienePermisos = true;
			} else {
				tienePermisos = false;
			}
		}

		return tienePermisos;
	}

	public static void requestPermission(Activity activity, int requestCode, String... permissions) {
		ActivityCompat.requestPermissions(activity, permissions, requestCode);
	}

	/**
	 * OK is the only button; dismissing the dialog any other way sends no request.
	 */
	public static void showExplanation(final Activity activity, String title, String message, final int permissionRequestCode, final String... permissions) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						requestPermission(activity, permissionRequestCode, permissions);
					}
				});
		final AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * shouldShowRequestPermissionRationale is true after an earlier denial in which the user did
	 * not opt out of further prompts; then the explanation comes first, otherwise the system
	 * prompt is shown directly.
	 */
	public static void requestPermissionWithExplanation(final Activity activity, int requestCode, String title, String message, final String permission){
		boolean showRequestPermission = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);

		if(showRequestPermission){
			showExplanation(activity, title, message, requestCode, permission);
		} else {
			requestPermission(activity, requestCode, permission);
		}
	}


}
