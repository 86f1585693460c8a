/*
 * A dialog button listener that, on any click, asks for READ_PHONE_STATE on the given activity,
 * tagging the request with the supplied code.
 */
package com.galvivo.app

import android.Manifest
import android.app.Activity
import android.content.DialogInterface

import androidx.core.app.ActivityCompat

class PermissionDialogListener(private val activity: Activity, private val requestCode: Int) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        ActivityCompat.requestPermissions(
            activity, arrayOf(Manifest.permission.READ_PHONE_STATE),
            requestCode)
    }
}
