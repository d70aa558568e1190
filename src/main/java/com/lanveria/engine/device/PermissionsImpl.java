/*
 * Lets callers check and request four runtime permissions: camera, photo library, contacts and
 * phone state. Each answer is reported back asynchronously through nativeEvent on the render
 * thread. init gives each type a request code. request checks the current status and either
 * answers at once, or stores the caller's id against the request code and starts the system prompt
 * on the UI thread. requestReason first shows a dialog whose positive button starts the same
 * prompt and whose negative button reports a refusal. The host must forward results to
 * onRequestPermissionsResult, which matches the request code back to the stored id.
 */
package com.lanveria.engine.device;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import java.util.HashMap;
import java.util.Map;

public class PermissionsImpl {

    /**
     * Every request code is 0 until init assigns distinct ones, so init must run before any
     * request.
     */
    private static int REQ_ID_CAMERA = 0;
    private static int REQ_ID_PHOTO_LIBRARY = 0;
    private static int REQ_ID_CONTACTS = 0;
    private static int REQ_ID_PHONE_STATE = 0;
    private static final int PERMISSION_ID_START = 0;

    /**
     * Permission types as passed by callers. TYPE_START and TYPE_END mark the range 1 to 4.
     */
    private static final int TYPE_START = 1;
    private static final int TYPE_CAMERA = 1;
    private static final int TYPE_PHOTO_LIBRARY = 2;
    private static final int TYPE_CONTACTS = 3;
    private static final int TYPE_PHONE_STATE = 4;
    private static final int TYPE_END = 4;

    /**
     * Status codes returned by getStatus and compared against in request.
     */
    private static final int STATUS_NOT_DETERMINED = 0;
    private static final int STATUS_DENIED = 2;
    private static final int STATUS_GRANTED = 1;
    private static final int STATUS_RESTRICTED = 3;

    /**
     * Maps each caller id to the request code of its pending prompt. Every read and write of this
     * map is done while holding syncParams.
     */
    private static Map<Integer, Integer> params = new HashMap<Integer, Integer>();
    private static Object syncParams = new Object();

    /**
     * Request authorization to access resources.
     * @param type The type of permission
     * @param id the caller's id, reported back with the result
     */
    private static void doRequest(int type, int id) {
        final String permission = getPermissionString(type);
        final int reqId = getRequestId(type);

        // The id is stored before the prompt is posted, so the mapping exists before any result
        // for reqId can come back. The map is keyed by caller id, so a second pending request with
        // the same id replaces the earlier entry.
        storeParam(id, reqId);

        Device.getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The system prompt is started on the UI thread. Its result returns through
                // onRequestPermissionsResult, with reqId as the request code.
                ActivityCompat.requestPermissions(Device.getActivity(), new String[] { permission }, reqId);
            }
        });
    }

    /**
     * Extract the id associated with the requestCode.
     * @param reqId requestCode
     * @return returns the id associated with the requestCode, or -1 if this requestCode is not in our list
     */
    private static int extractParam(int reqId) {
        // The search goes by value because the map is keyed by caller id. If several ids wait on
        // the same code, only the first one found in HashMap iteration order is returned and
        // removed.
        synchronized (syncParams) {
            int retId = -1;
            for (Map.Entry<Integer, Integer> entry : params.entrySet()) {
                if (reqId == entry.getValue()) {
                    retId = entry.getKey();
                    break;
                }
            }

            // Caller ids must be zero or greater, because a stored negative id cannot be told
            // apart from the not-found result -1.
            if (retId >= 0) {
                params.remove(retId);
            }

            return retId;
        }
    }

    /**
     * Convert permission type to permission string
     * @param type The type of permission
     * @return permission string
     */
    private static String getPermissionString(int type) {
        // Types outside 1 to 4 fall to default and return the initial string.
        String ps = "";
        switch (type) {
            case TYPE_CAMERA:
                ps = "android.permission.CAMERA";
                break;
            case TYPE_PHOTO_LIBRARY:
                ps = "android.permission.READ_EXTERNAL_STORAGE";
                break;
            case TYPE_CONTACTS:
                ps = "android.permission.READ_CONTACTS";
                break;
            case TYPE_PHONE_STATE:
                ps = "android.permission.READ_PHONE_STATE";
                break;
            default:
                break;
        }
        return ps;
    }

    /**
     * Gets the request code based on type parameters
     * @param type The type of permission
     * @return requestCode
     */
    private static int getRequestId(int type) {
        // Types outside 1 to 4 give request code 0, which is also every type's code before init.
        int reqId = 0;
        switch (type) {
            case TYPE_CAMERA:
                reqId = REQ_ID_CAMERA;
                break;
            case TYPE_PHOTO_LIBRARY:
                reqId = REQ_ID_PHOTO_LIBRARY;
                break;
            case TYPE_CONTACTS:
                reqId = REQ_ID_CONTACTS;
                break;
            case TYPE_PHONE_STATE:
                reqId = REQ_ID_PHONE_STATE;
                break;
            default:
                break;
        }
        return reqId;
    }

    /**
     * Obtain the status of the specified type of authorization to access resources.
     * @param type The type of permission
     * @return authorization status
     */
    public static int getStatus(int type) {
        int retStatus = STATUS_NOT_DETERMINED;
        String permission = getPermissionString(type);

        // A granted permission wins first. Otherwise, if the platform says a rationale should be
        // shown, the result is STATUS_DENIED; in every other case it is STATUS_NOT_DETERMINED.
        if (PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(Device.getActivity(), permission)) {
            retStatus = STATUS_GRANTED;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(Device.getActivity(), permission)) {
            retStatus = STATUS_DENIED;
        }

        return retStatus;
    }

    public interface Listener {

        void onGranted(boolean valid);
    }

    /**
     * Assigns consecutive request codes starting at startId.
     */
    public static void init(int startId) {
        // Example: startId 100 gives camera 100, photo library 101, contacts 102 and phone state
        // 103.
        int nextId = startId;
        REQ_ID_CAMERA = nextId++;
        REQ_ID_PHOTO_LIBRARY = nextId++;
        REQ_ID_CONTACTS = nextId++;
        REQ_ID_PHONE_STATE = nextId;
    }

    static native void nativeEvent(int handle, boolean valid);

    public static boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean isMatch = false;
        // Extracting removes the stored entry. A second result for the same code therefore finds
        // no entry and is reported as no match.
        int id = extractParam(requestCode);

        if (id >= 0) {
            isMatch = true;

            boolean isGranted = false;
            // Only the first permission's result counts, since each prompt asks for exactly one
            // permission. A null or empty array counts as not granted.
            if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                isGranted = true;
            }

            onResult(id, isGranted);
        }

        // false means the code matched no pending request stored here.
        return isMatch;
    }

    private static void onResult(final int id, final boolean valid) {
        // nativeEvent always runs on the render thread, with the caller's id passed as the handle.
        Device.getInstance().runOnRenderThread(new Runnable() {

            @Override
            public void run() {
                nativeEvent(id, valid);
            }
        });
    }

    public static void request(int type, int id) {
        int status = getStatus(type);

        // Only STATUS_NOT_DETERMINED leads to the system permission prompt; a granted one is
        // reported as granted at once.
        if (status == STATUS_NOT_DETERMINED) {
            doRequest(type, id);
        } else {
            onResult(id, status == STATUS_GRANTED);
        }
    }

    /**
     * Choosing ok runs doRequest whatever the current status is. Choosing cancel reports not
     * granted without any system prompt.
     */
    public static void requestReason(final int type, final int id, final String message, final String ok, String cancel) {
        showDialog(message, ok, cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                doRequest(type, id);
            }
        }, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                onResult(id, false);
            }
        });
    }

    private static void showDialog(final String message, final String ok, final String cancel,
            final DialogInterface.OnClickListener okListener, final DialogInterface.OnClickListener cancelListener) {
        // The dialog is built and shown on the UI thread, and its listeners run there when a
        // button is clicked.
        Device.getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                new AlertDialog.Builder(Device.getActivity())
                    .setMessage(message)
                    .setPositiveButton(ok, okListener)
                    .setNegativeButton(cancel, cancelListener)
                    .create()
                    .show();
            }
        });
    }

    private static void storeParam(int id, int reqId) {
        synchronized (syncParams) {
            params.put(id, reqId);
        }
    }
}
