/*
 * List adapter for saved SealRecord rows that shows a single placeholder card when the list is
 * empty. The items list is filled from outside and must hold SealRecord objects, since getView
 * casts each one. Row views are built fresh each time through the activity's ViewFactory and
 * buildProofRow.
 */
package app.proof;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.galmerio.hcproof.MainActivity;
import ch.galmerio.hcproof.R;

import java.util.ArrayList;

public final class HistoryAdapter extends BaseAdapter {

    public final MainActivity activity;
    public ArrayList items = new ArrayList();

    public HistoryAdapter(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final int getCount() {
        // An empty list still reports one row, so the placeholder card is displayed.
        return this.items.isEmpty() ? 1 : this.items.size();
    }

    @Override
    public final Object getItem(int position) {
        // The placeholder row has no backing item, so it yields null.
        return this.items.isEmpty() ? null : this.items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return (long) position;
    }

    @Override
    public final int getItemViewType(int position) {
        // Type 1 marks the placeholder and type 0 a record row, which is why getViewTypeCount
        // returns 2.
        return this.items.isEmpty() ? 1 : 0;
    }

    @Override
    public final int getViewTypeCount() {
        return 2;
    }

    @Override
    public final View getView(int position, View view, ViewGroup parent) {
        // The recycled view passed in is never reused; both branches build new views on each call.
        boolean empty = this.items.isEmpty();
        if (empty) {
            LinearLayout card = activity.ui.verticalLayout();
            card.setGravity(Gravity.CENTER_HORIZONTAL);
            card.setPadding(activity.ui.dp(24), activity.ui.dp(36), activity.ui.dp(24), activity.ui.dp(28));
            card.setBackground(activity.ui.strokedBackground(0xFF14171F, 0x17FFFFFF, 22));
            card.addView(activity.ui.fileIconBadge(Icon.LOGO, -1, 0xFF1C2029, 64));
            TextView title = activity.ui.createText(activity.getString(R.string.empty_title), 18, 0xFFF5F6F8, ViewFactory.boldTypeface);
            title.setPadding(0, activity.ui.dp(16), 0, activity.ui.dp(6));
            card.addView(title);
            TextView message = activity.ui.bodyText(activity.getString(R.string.empty_body));
            message.setGravity(Gravity.CENTER);
            card.addView(message);
            // The placeholder's button hands code 19 to ActivityClickListener.
            View buttonRow = activity.ui.actionRow(activity.getString(R.string.src_files), Icon.FILES, 0, new ActivityClickListener(activity, 19));
            card.addView(buttonRow, ViewFactory.fullWidthParams(activity.ui.dp(52), activity.ui.dp(20)));
            FrameLayout wrapper = new FrameLayout(activity);
            wrapper.setPadding(activity.ui.dp(18), activity.ui.dp(6), activity.ui.dp(18), activity.ui.dp(6));
            wrapper.addView(card);
            // AbsListView.LayoutParams of -1 by -2 mean match parent width and wrap content
            // height, the parameter type a list's children need.
            wrapper.setLayoutParams(new AbsListView.LayoutParams(-1, -2));
            return wrapper;
        }
        FrameLayout wrapper = new FrameLayout(activity);
        wrapper.setPadding(activity.ui.dp(18), activity.ui.dp(4), activity.ui.dp(18), activity.ui.dp(4));
        View row = activity.buildProofRow((SealRecord) this.items.get(position));
        wrapper.addView(row, new FrameLayout.LayoutParams(-1, -2));
        wrapper.setLayoutParams(new AbsListView.LayoutParams(-1, -2));
        return wrapper;
    }
}
