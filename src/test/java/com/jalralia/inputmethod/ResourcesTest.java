package com.jalralia.inputmethod;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void packagedStringsLoad() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("首页", context.getString(R.string.tab_home));
        assertEquals("同位素", context.getString(R.string.app_name));
    }
}
