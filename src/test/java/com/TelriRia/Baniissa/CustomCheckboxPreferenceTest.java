/*
 * Checks under Robolectric that binding a CustomCheckboxPreference's view lets its title wrap: the
 * title of the inflated layout starts single-line and is multi-line once onBindViewHolder has run.
 */
package com.TelriRia.Baniissa;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

    @Test
    public void theBoundTitleWraps() {
        // Themed as PreferenceFragmentCompat themes a preference screen.
        final Context cxt = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                android.support.v7.preference.R.style.PreferenceThemeOverlay);
        final CustomCheckboxPreference preference = new CustomCheckboxPreference(cxt);
        preference.setTitle("A title long enough to need a second line on a narrow screen");
        final View view = LayoutInflater.from(cxt).inflate(preference.getLayoutResource(), null);
        final TextView title = view.findViewById(android.R.id.title);
        // The layout alone leaves the title single-line, so the later assertion shows that binding
        // makes the change.
        assertTrue(title.isSingleLine());
        // The holder wraps the inflated view, so the binding acts on the same title checked above.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
        assertFalse(title.isSingleLine());
    }
}
