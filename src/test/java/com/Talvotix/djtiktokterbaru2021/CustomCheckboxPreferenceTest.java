/*
 * Checks that binding the preference makes its row title wrap over several lines, and that a row
 * without a title view is bound without error or change. The context wraps the application in
 * PreferenceThemeOverlay so that inflating the preference's layout can resolve the preference
 * theme attributes.
 */
package com.Talvotix.djtiktokterbaru2021;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {
    private final Context context =
            new ContextThemeWrapper(RuntimeEnvironment.getApplication(), android.support.v7.preference.R.style.PreferenceThemeOverlay);
    private final CustomCheckboxPreference preference = new CustomCheckboxPreference(context);

    @Test
    public void theTitleOfItsRowWraps() {
        View row = LayoutInflater.from(context).inflate(preference.getLayoutResource(), null);
        TextView title = row.findViewById(android.R.id.title);
        // The inflated title starts single-line, so the later assert shows that the bind step
        // changed it.
        assertTrue(title.isSingleLine());

        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));

        assertFalse(title.isSingleLine());
    }

    @Test
    public void aRowWithoutATitleIsLeftAlone() {
        // An empty FrameLayout has no android.R.id.title view; binding must not throw or add
        // children.
        FrameLayout row = new FrameLayout(context);

        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));

        assertEquals(0, row.getChildCount());
    }
}
