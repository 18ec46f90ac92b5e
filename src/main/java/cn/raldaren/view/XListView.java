package cn.raldaren.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.raldaren.util.DensityUtil;

/**
 * A ListView that always carries one header row, so adapter item n sits at list position n + 1.
 * The header shows a pull-to-refresh hint while pull refresh is enabled, and a "加载更多" footer is
 * added while pull load is enabled. Neither row can be clicked as an item.
 */
public class XListView extends ListView {

    private static final int HINT_COLOR = Color.parseColor("#888888");

    private TextView mHeaderHint;
    private LinearLayout mFooterView;
    private boolean mEnablePullRefresh = true;
    private boolean mEnablePullLoad = false;

    public XListView(Context context) {
        super(context);
        initHeader(context);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHeader(context);
    }

    public XListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initHeader(context);
    }

    private void initHeader(Context context) {
        // The container stays in the list; only the hint inside it is shown or hidden, so the
        // header row count never changes.
        LinearLayout headerView = new LinearLayout(context);
        headerView.setGravity(Gravity.CENTER);
        mHeaderHint = createHint(context, "下拉刷新");
        headerView.addView(mHeaderHint);
        addHeaderView(headerView, null, false);
        mHeaderHint.setVisibility(mEnablePullRefresh ? View.VISIBLE : View.GONE);
    }

    private TextView createHint(Context context, String text) {
        TextView hint = new TextView(context);
        int padding = DensityUtil.dip2px(context, 10);
        hint.setPadding(0, padding, 0, padding);
        hint.setGravity(Gravity.CENTER);
        hint.setTextColor(HINT_COLOR);
        hint.setTextSize(14);
        hint.setText(text);
        return hint;
    }

    /**
     * Shows or hides the pull-to-refresh hint in the header row.
     */
    public void setPullRefreshEnable(boolean enable) {
        mEnablePullRefresh = enable;
        mHeaderHint.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    /**
     * Adds the "加载更多" footer row when enabled and removes it when disabled.
     */
    public void setPullLoadEnable(boolean enable) {
        if (enable == mEnablePullLoad) {
            return;
        }
        mEnablePullLoad = enable;
        if (enable) {
            if (mFooterView == null) {
                mFooterView = new LinearLayout(getContext());
                mFooterView.setGravity(Gravity.CENTER);
                mFooterView.addView(createHint(getContext(), "加载更多"));
            }
            addFooterView(mFooterView, null, false);
        } else if (mFooterView != null) {
            removeFooterView(mFooterView);
        }
    }
}
