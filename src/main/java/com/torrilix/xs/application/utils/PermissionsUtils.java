/*
 * Checks runtime permissions for an activity and reports the outcome through a callback.
 * chekPermissions asks the system only for the permissions not yet granted. If none are missing it
 * calls passPermissons at once. Otherwise the answer comes later: the activity must pass it on to
 * onRequestPermissionsResult, which reports to the listener stored by the last check. One shared
 * instance holds that listener between the two calls.
 */
package com.torrilix.xs.application.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionsUtils {
    /**
     * The same code is used to ask and to filter answers, so results that carry any other request
     * code are ignored.
     */
    private static final int REQUEST_CODE = 100;
    private static PermissionsUtils permissionsUtils;
    private IPermissionsResult mPermissionsResult;

    /**
     * Created lazily on first use; every caller shares this one instance and therefore its stored
     * listener.
     */
    public static PermissionsUtils getInstance() {
        if (permissionsUtils == null) {
            permissionsUtils = new PermissionsUtils();
        }
        return permissionsUtils;
    }

    public void chekPermissions(Activity context, String[] permissions, IPermissionsResult permissionsResult) {
        // Stored before asking so that onRequestPermissionsResult can reach it later; each new
        // check replaces it.
        mPermissionsResult = permissionsResult;
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            permissionsResult.passPermissons();
        } else {
            // Only the missing ones are requested: if two of four are already granted, the system
            // is asked for the other two.
            ActivityCompat.requestPermissions(context, missing.toArray(new String[0]), REQUEST_CODE);
        }
    }

    public void onRequestPermissionsResult(Activity context, int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE || mPermissionsResult == null) {
            return;
        }
        // Starts false for an empty result array, so zero results count as a refusal; any single
        // denial below also makes it false.
        boolean granted = grantResults.length > 0;
        for (int grantResult : grantResults) {
            granted &= grantResult == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            mPermissionsResult.passPermissons();
        } else {
            mPermissionsResult.forbitPermissons();
        }
    }

    public interface IPermissionsResult {
        void passPermissons();

        void forbitPermissons();
    }
}
