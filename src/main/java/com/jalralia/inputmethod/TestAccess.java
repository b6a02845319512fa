/*
 * Holds test-access hooks that grant nothing: available, active and login return false, revision
 * returns 0, and logout and addControls do nothing. active also deletes the phone_test_access
 * preferences the first time it runs.
 */
package com.jalralia.inputmethod;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

final class TestAccess {
    static boolean available(Context context) {
        return false;
    }
    // Removes leftover test-access data once per process.
    static boolean active(Context context) {
        // Locking on the class keeps two threads from both running the deletion.
        synchronized (TestAccess.class) {
            if (!retired) {
                context.deleteSharedPreferences("phone_test_access");
                retired = true;
            }
        }
        return false;
    }

    private static boolean retired;

    static long revision(Context context) {
        return 0;
    }

    static boolean login(Context context, String account, String secret) {
        return false;
    }

    static void logout(Context context) {}

    static void addControls(Activity owner, LinearLayout content, Runnable refresh) {
    }
}
