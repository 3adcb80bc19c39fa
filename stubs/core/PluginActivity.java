// Stand-in for the host app's SDK, which is not served anywhere: the activity that hosts the page
// and asks for runtime permissions on the plug-ins' behalf.
package core;

import android.app.Activity;
import android.content.pm.PackageManager;

public class PluginActivity extends Activity {

    public interface PermissionCallback {
        void onResult(boolean granted, boolean rationale);
    }

    private static final int PERMISSION_REQUEST = 1;

    private PermissionCallback permissionCallback;

    /**
     * Answers at once when every permission is granted. Otherwise asks the system and answers from
     * onRequestPermissionsResult; rationale tells whether a refused one should be explained.
     */
    public void checkPermissions(PermissionCallback callback, String[] permissions) {
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                permissionCallback = callback;
                requestPermissions(permissions, PERMISSION_REQUEST);
                return;
            }
        }
        callback.onResult(true, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != PERMISSION_REQUEST || permissionCallback == null) return;
        final PermissionCallback callback = permissionCallback;
        permissionCallback = null;
        boolean granted = grantResults.length > 0;
        boolean rationale = false;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                rationale |= shouldShowRequestPermissionRationale(permissions[i]);
            }
        }
        callback.onResult(granted, rationale);
    }
}
