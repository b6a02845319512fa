package com.jalralia.inputmethod;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalralia.inputmethod.core.Preferences;

import java.lang.reflect.Field;

/** Test helper: a fresh process's singletons, and a language pair saved as the guide saves it. */
final class Setup {
    private Setup() {}

    /** Robolectric keeps static fields between tests; each test starts like a new process. */
    static void freshProcess() throws ReflectiveOperationException {
        for (Class<?> owner : new Class<?>[]{Dictionary.class, UserLexicon.class}) {
            Field instance = owner.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    static void pair(Context context, String input, String translation) {
        SharedPreferences store = context.getSharedPreferences("keyboard", Context.MODE_PRIVATE);
        store.edit().putBoolean("setup_started", true).commit();
        PreferenceStore.saveSetup(context, Preferences.create("", input, translation), null);
        store.edit().putBoolean("setup_complete", true).commit();
    }
}
