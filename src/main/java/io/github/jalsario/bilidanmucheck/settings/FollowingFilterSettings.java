package io.github.jalsario.bilidanmucheck.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import io.github.jalsario.bilidanmucheck.chronos.ChronosPackageOverride;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.PatternSyntaxException;

public final class FollowingFilterSettings {
    public static void show(Context context) {
        // Registers the application context so later load and save calls made from listeners can
        // reach the preferences.
        FollowingFilterConfig.init(context);
        LinearLayout content = column(context);
        int padding = dp(context, 20);
        content.setPadding(padding, dp(context, 8), padding, dp(context, 12));

        // Danmaku engine replacement and restore entry
        Button chronosButton = new Button(context);
        chronosButton.setText("\u5f39\u5e55\u5f15\u64ce / \u6062\u590d\u539f\u7248");
        content.addView(chronosButton, rowParams());
        chronosButton.setOnClickListener(v -> ChronosPackageOverride.showSettings(context));

        Switch upRecommend = new Switch(context);
        upRecommend.setText("过滤 UP主的推荐");
        upRecommend.setPadding(0, dp(context, 12), 0, dp(context, 12));
        upRecommend.setChecked(FollowingFilterConfig.load().blockUpRecommend);
        content.addView(upRecommend, rowParams());
        upRecommend.setOnCheckedChangeListener((button, checked) -> {
            FollowingFilterConfig.Snapshot current = FollowingFilterConfig.load();
            // Rules are reloaded at toggle time rather than captured when the dialog opened, so
            // edits made since then are not overwritten.
            if (!FollowingFilterConfig.save(checked, current.rules)) toast(context, "保存失败，请检查存储空间");
        });

        Switch forwardLottery = new Switch(context);
        forwardLottery.setText("屏蔽被转发的抽奖（原抽奖动态保留）");
        forwardLottery.setPadding(0, dp(context, 12), 0, dp(context, 12));
        forwardLottery.setChecked(FollowingFilterConfig.load().blockForwardLottery);
        content.addView(forwardLottery, rowParams());
        forwardLottery.setOnCheckedChangeListener((button, checked) -> {
            FollowingFilterConfig.Snapshot current = FollowingFilterConfig.load();
            if (!FollowingFilterConfig.save(current.blockUpRecommend, checked, current.rules)) toast(context, "保存失败，请检查存储空间");
        });

        TextView hint = new TextView(context);
        hint.setText("转发抽奖开关只检查转发原文是否含“抽奖”，不屏蔽独立发布的原动态。\n关键词规则独立生效：如添加“抽奖”，原抽奖动态也会被关键词屏蔽。\n任一规则命中即隐藏整条动态。匹配动态正文、Opus摘要和视频标题（含转发原文）。\n关键词区分大小写；正则使用查找匹配，可用 (?i) 忽略大小写、(?s) 跨行匹配。\n配置自动保存，修改后下拉刷新关注列表生效。");
        hint.setTextSize(13);
        content.addView(hint, rowParams());

        Button add = new Button(context);
        add.setText("添加关键词 / 正则");
        content.addView(add, rowParams());

        ScrollView scroll = new ScrollView(context);
        LinearLayout rules = column(context);
        scroll.addView(rules);
        // The list height is the smaller of 220dp and a quarter of the screen. For example,
        // density 3 and heightPixels 2400 give min(660, 600) = 600px.
        int maxHeight = Math.min(dp(context, 220), context.getResources().getDisplayMetrics().heightPixels / 4);
        content.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, maxHeight));
        // Re-renders the list from stored config, so it reflects what was saved rather than local
        // state.
        Runnable refresh = () -> renderRules(context, rules);
        add.setOnClickListener(v -> editRule(context, -1, refresh));
        refresh.run();

        new AlertDialog.Builder(context)
                .setTitle("关注页设置")
                .setView(content)
                .setPositiveButton("完成", null)
                .show();
    }

    /**
     * Clears and rebuilds all rows from a fresh load. An empty rule list shows a placeholder row
     * instead.
     */
    private static void renderRules(Context context, LinearLayout rules) {
        rules.removeAllViews();
        List<FollowingFilterConfig.Rule> current = FollowingFilterConfig.load().rules;
        if (current.isEmpty()) {
            TextView empty = new TextView(context);
            empty.setText("暂无规则，点击上方按钮添加。");
            empty.setPadding(0, dp(context, 16), 0, dp(context, 16));
            rules.addView(empty);
            return;
        }
        for (int index = 0; index < current.size(); index++) {
            final int ruleIndex = index;
            final FollowingFilterConfig.Rule rule = current.get(index);
            TextView row = new TextView(context);
            row.setText((index + 1) + ". [" + (rule.regex ? "正则" : "关键词") + "] " + rule.text);
            row.setTextSize(15);
            row.setPadding(0, dp(context, 14), 0, dp(context, 14));
            if (rule.regex) row.setTypeface(Typeface.MONOSPACE);
            row.setContentDescription("规则 " + (index + 1) + "，点击编辑或删除");
            row.setOnClickListener(v -> new AlertDialog.Builder(context)
                    .setTitle("规则 " + (ruleIndex + 1))
                    .setItems(new String[]{"编辑", "删除"}, (dialog, action) -> {
                        // The edit callback re-renders this same container after a successful
                        // save.
                        if (action == 0) editRule(context, ruleIndex, () -> renderRules(context, rules));
                        else new AlertDialog.Builder(context)
                                .setTitle("删除这条规则？")
                                .setMessage(rule.text)
                                .setNegativeButton("取消", null)
                                .setPositiveButton("删除", (confirm, which) -> {
                                    FollowingFilterConfig.Snapshot snapshot = FollowingFilterConfig.load();
                                    List<FollowingFilterConfig.Rule> updated = new ArrayList<>(snapshot.rules);
                                    // ruleIndex is the position at render time. The list may have
                                    // shrunk since then, so an out-of-range index deletes nothing.
                                    if (ruleIndex < updated.size()) updated.remove(ruleIndex);
                                    // The two-argument save keeps the stored forward-lottery flag.
                                    if (!FollowingFilterConfig.save(snapshot.blockUpRecommend, updated)) toast(context, "保存失败");
                                    renderRules(context, rules);
                                }).show();
                    }).show());
            rules.addView(row, rowParams());
        }
    }

    private static void editRule(Context context, int index, Runnable refresh) {
        LinearLayout form = column(context);
        int padding = dp(context, 20);
        form.setPadding(padding, dp(context, 8), padding, 0);
        EditText text = new EditText(context);
        text.setHint("输入关键词或正则表达式");
        text.setMinLines(2);
        text.setMaxLines(6);
        text.setSingleLine(false);
        form.addView(text, rowParams());
        CheckBox regex = new CheckBox(context);
        regex.setText("使用正则表达式");
        form.addView(regex, rowParams());
        FollowingFilterConfig.Snapshot current = FollowingFilterConfig.load();
        if (index >= 0 && index < current.rules.size()) {
            FollowingFilterConfig.Rule existing = current.rules.get(index);
            text.setText(existing.text);
            regex.setChecked(existing.regex);
        }
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(index < 0 ? "添加规则" : "编辑规则")
                .setView(form)
                .setNegativeButton("取消", null)
                .setPositiveButton("保存", null)
                .create();
        // The click listener is installed after the dialog is shown, replacing the default one. A
        // validation error therefore leaves the dialog open instead of dismissing it, and
        // getButton is non-null only once shown.
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            try {
                FollowingFilterConfig.Rule rule = new FollowingFilterConfig.Rule(text.getText().toString(), regex.isChecked());
                FollowingFilterConfig.Snapshot snapshot = FollowingFilterConfig.load();
                List<FollowingFilterConfig.Rule> updated = new ArrayList<>(snapshot.rules);
                // Index -1 means add. An index past the current list means the rules shrank since
                // the dialog opened, so the edit is refused and the dialog stays open.
                if (index < 0) updated.add(rule);
                else if (index < updated.size()) updated.set(index, rule);
                else { text.setError("规则已变化，请重新打开编辑"); return; }
                if (!FollowingFilterConfig.save(snapshot.blockUpRecommend, updated)) { toast(context, "保存失败"); return; }
                dialog.dismiss();
                refresh.run();
            } catch (PatternSyntaxException exception) {
                text.setError("正则错误：" + exception.getDescription());
            } catch (IllegalArgumentException exception) {
                text.setError(exception.getMessage());
            }
        }));
        dialog.show();
    }

    private static LinearLayout column(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }
    private static LinearLayout.LayoutParams rowParams() { return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); }
    /**
     * Converts dp to pixels with rounding. For example, 20dp at density 2.75 is 55px.
     */
    private static int dp(Context context, int value) { return Math.round(value * context.getResources().getDisplayMetrics().density); }
    private static void toast(Context context, String message) { Toast.makeText(context, message, Toast.LENGTH_SHORT).show(); }
    private FollowingFilterSettings() {}
}
