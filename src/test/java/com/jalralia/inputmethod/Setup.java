package com.jalralia.inputmethod;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalralia.inputmethod.core.Preferences;

import android.inputmethodservice.InputMethodService;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.lang.reflect.Field;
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
        Field started = InputMethodService.class.getDeclaredField("mStartedInputConnection");
        started.setAccessible(true);
        started.set(ime, field.onCreateInputConnection(editor));
        ime.onStartInput(editor, false);
        View keyboard = ime.onCreateInputView();
        ime.onStartInputView(editor, false);
        return new Bound(ime, keyboard);
    }

    static void pair(Context context, String input, String translation) {
        SharedPreferences store = context.getSharedPreferences("keyboard", Context.MODE_PRIVATE);
        store.edit().putBoolean("setup_started", true).commit();
        PreferenceStore.saveSetup(context, Preferences.create("", input, translation), null);
        store.edit().putBoolean("setup_complete", true).commit();
    }
}
