/*
 * Base for the app's activities: it asks for read and write access to external storage and keeps
 * the answer in permissionGranted for subclasses to read. Only the first result, the read
 * permission, decides the flag.
 */
package com.ixbevel.jfmud.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

public abstract class BaseActivity extends AppCompatActivity {

    private Vibrator vibrator=null;
    protected boolean permissionGranted = false;

    private String permissions[] = {
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    protected void askStoragePermission() {
        // The answer arrives later in onRequestPermissionsResult under this same request code 200,
        // so permissionGranted stays false until then.
        ActivityCompat.requestPermissions(this, permissions, 200);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 200) {
            // A lista de resultados vem vazia quando o pedido é cancelado
            permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        }
    }
}
