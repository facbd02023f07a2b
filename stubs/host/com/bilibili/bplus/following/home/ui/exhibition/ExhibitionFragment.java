/*
 * Stand-in for the host's following page: a toolbar holding a ConstraintLayout with the tab strip,
 * the title and the publish menu, under the host's resource ids.
 */
package com.bilibili.bplus.following.home.ui.exhibition;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toolbar;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.bilibili.bplus.following.widget.DynamicTabStrip;

public class ExhibitionFragment extends Fragment {
    public static final int NAV_TOP_BAR = 2131304944;
    public static final int TOOLBAR_TABS = 2131314577;
    public static final int TITLE = 2131308958;
    public static final int PUBLISH_MENU = 2131302279;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        Toolbar toolbar = new Toolbar(context);
        toolbar.setId(NAV_TOP_BAR);
        ConstraintLayout bar = new ConstraintLayout(context);
        DynamicTabStrip tabs = new DynamicTabStrip(context, "综合", "视频");
        tabs.setId(TOOLBAR_TABS);
        bar.addView(tabs, new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView title = new TextView(context);
        title.setId(TITLE);
        title.setText("动态");
        bar.addView(title, new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView publish = new TextView(context);
        publish.setId(PUBLISH_MENU);
        publish.setText("发布");
        bar.addView(publish, new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        toolbar.addView(bar, new Toolbar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(toolbar);
        return root;
    }
}
