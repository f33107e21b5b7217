/*
 * Extends the support-library checkbox preference so that, after the base class binds its row, the
 * title view is switched to multi-line and long titles wrap; each constructor only passes its
 * arguments to the matching base constructor.
 */
package com.pridarex.blackpink.songlyrics;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        // get the title
        super.onBindViewHolder(holder);
        // The lookup returns null when the row layout has no view with this id, so the check below
        // skips the change.
        TextView titleView = (TextView) holder.findViewById(android.R.id.title);

        // allow the title to wrap onto multiple lines
        if (titleView != null) {
            titleView.setSingleLine(false);
        }
    }
}
