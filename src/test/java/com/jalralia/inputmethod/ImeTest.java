package com.jalralia.inputmethod;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** IsotopeIme typing into a text field, as the system binds it. */
@RunWith(RobolectricTestRunner.class)
public class ImeTest {
    private EditText field;
    private IsotopeIme ime;

    @Before
    public void start() throws ReflectiveOperationException {
        Setup.freshProcess();
        Context context = RuntimeEnvironment.getApplication();
        Setup.pair(context, "ja-JP", "zh-CN");
        field = new EditText(Robolectric.buildActivity(Activity.class).setup().get());
        ime = Setup.bind(field).ime();
    }

    private void type(String... keys) throws InterruptedException {
        for (String key : keys) ime.key(key);
        // Candidates are computed on the dictionary's worker and delivered on the main looper.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void kanaFlickKeysConvertToKanji() throws InterruptedException {
        type("JA:は", "JA:し", "JA_CONVERT");
        type("JA_CONVERT", "ENTER");
        assertEquals("箸", field.getText().toString());
    }

    @Test
    public void katakanaKeyCommitsTheReadingInKatakana() throws InterruptedException {
        type("JA:は", "JA:し", "JA_KATAKANA");
        assertEquals("ハシ", field.getText().toString());
    }
}
