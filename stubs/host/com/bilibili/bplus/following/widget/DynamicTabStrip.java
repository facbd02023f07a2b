/* Stand-in for the host's tab strip on the following page's toolbar. */
package com.bilibili.bplus.following.widget;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DynamicTabStrip extends LinearLayout {
    public DynamicTabStrip(Context context, String... tabs) {
        super(context);
        for (String tab : tabs) {
            TextView view = new TextView(context);
            view.setText(tab);
            addView(view);
        }
    }
}
