/*
 * A checkbox preference whose title can wrap onto several lines. Each constructor just passes its
 * arguments on to CheckBoxPreference.
 */
package com.TelriRia.Baniissa;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // The bound layout may not have a view with android.R.id.title, so the result is checked
        // for null before use.
        TextView titleView = (TextView) holder.findViewById(android.R.id.title);
        if (titleView != null) {
            // Turns off single-line mode each time the view is bound, so long titles wrap instead
            // of being cut off.
            titleView.setSingleLine(false);
        }
    }
}
