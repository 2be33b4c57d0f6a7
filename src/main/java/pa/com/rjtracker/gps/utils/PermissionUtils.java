/*
 * Asks for a runtime permission through the platform, so the answer reaches the activity's
 * onRequestPermissionsResult, and tells the user when the location permission is missing.
 */
package pa.com.rjtracker.gps.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

public abstract class PermissionUtils {

    public static void requestPermission(FragmentActivity activity, int requestId, String permission, boolean finishActivity) {
        // Asks for a single permission. The platform later answers on the activity's
        // onRequestPermissionsResult with the same requestId, so the caller must match on that id.
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestId);
    }

    /**
     * Looks up the first entry equal to permission and reports whether its result at the same
     * index is PERMISSION_GRANTED. For example, {A, FINE} with {0, -1} stops at index 1, and -1 is
     * not granted, so it returns false. A permission that is absent, or empty arrays, also give
     * false.
     */
    public static boolean isPermissionGranted(String[] grantPermissions, int[] grantResults, String permission) {
        for (int i = 0; i < grantPermissions.length; i++) {
            if (permission.equals(grantPermissions[i])) {
                return grantResults[i] == PackageManager.PERMISSION_GRANTED;
            }
        }
        return false;
    }

    public static class PermissionDeniedDialog extends DialogFragment {

        private static final String ARGUMENT_FINISH_ACTIVITY = "finish";

        private boolean mFinishActivity = false;

        /**
         * The finish flag travels in the arguments bundle, so it survives the dialog being
         * recreated by the fragment manager.
         */
        public static PermissionDeniedDialog newInstance(boolean finishActivity) {
            Bundle arguments = new Bundle();
            arguments.putBoolean(ARGUMENT_FINISH_ACTIVITY, finishActivity);
            PermissionDeniedDialog dialog = new PermissionDeniedDialog();
            dialog.setArguments(arguments);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            mFinishActivity = getArguments().getBoolean(ARGUMENT_FINISH_ACTIVITY);
            // The OK button has no listener; tapping it just dismisses the dialog, which leads to
            // onDismiss.
            return new AlertDialog.Builder(getActivity())
                    .setMessage("Se necesita el permiso de ubicación para mostrar su posición en el mapa.")
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            // Every dismissal, whether by OK, Back or outside touch, finishes the host activity
            // when the flag is set. The null check covers a dialog dismissed after being detached.
            if (mFinishActivity && getActivity() != null) {
                getActivity().finish();
            }
        }
    }
}
