package com.jalralia.inputmethod;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalralia.inputmethod.core.Preferences;

import android.inputmethodservice.InputMethodService;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import org.robolectric.Robolectric;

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

    /** A started IsotopeIme and its input view. */
    record Bound(IsotopeIme ime, View keyboard) {}

    /** Binds a new IsotopeIme to a text field as the system does, and starts its input view. */
    static Bound bind(EditText field) throws ReflectiveOperationException {
        EditorInfo editor = new EditorInfo();
        editor.inputType = InputType.TYPE_CLASS_TEXT;
        editor.packageName = field.getContext().getPackageName();
        IsotopeIme ime = Robolectric.buildService(IsotopeIme.class).create().get();
        Method start = InputMethodService.class.getDeclaredMethod("doStartInput",
                InputConnection.class, EditorInfo.class, boolean.class);
        start.setAccessible(true);
        start.invoke(ime, field.onCreateInputConnection(editor), editor, false);
        View keyboard = ime.onCreateInputView();
        ime.onStartInputView(editor, false);
        return new Bound(ime, keyboard);
    }

    static void pair(Context context, String input, String translation) {
        pair(context, "", input, translation);
    }

    /** The guide's choices with a native language, which the keyboard's own labels follow. */
    static void pair(Context context, String native_, String input, String translation) {
        SharedPreferences store = context.getSharedPreferences("keyboard", Context.MODE_PRIVATE);
        store.edit().putBoolean("setup_started", true).commit();
        PreferenceStore.saveSetup(context, Preferences.create(native_, input, translation), null);
        store.edit().putBoolean("setup_complete", true).commit();
    }
}
