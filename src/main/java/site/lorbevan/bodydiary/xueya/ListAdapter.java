/*
 * Feeds a RecyclerView with one row per record plus one footer row at the end, whose text says
 * whether more rows are loading, the list is empty or the end is reached. Tapping a row opens
 * EditorActivity in modify mode with that record's date, time and readings, started for a result
 * so the hosting activity can refresh. Readings outside the Setting limits are drawn in the
 * warning color. Callers page data in with appendItems, add rows at the top with insertItems and
 * start over with reset, each of which redraws the whole list.
 */
package site.lorbevan.bodydiary.xueya;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import site.lorbevan.bodydiary.R;
import site.lorbevan.bodydiary.Setting;

public class ListAdapter extends RecyclerView.Adapter {
    /**
     * Whether more pages are expected; chooses the footer text between loading and the empty or
     * end message.
     */
    private boolean hasMore;

    /**
     * Taken from the first parent seen in onCreateViewHolder and reused for footer strings and for
     * starting the editor, which casts it to Activity.
     */
    private Context context;
    /**
     * The list passed in is kept as is, so the caller's list and this adapter share the same
     * items.
     */
    private ArrayList<XueYaItem> item_list;

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_TIP = 1;

    public ListAdapter(ArrayList<XueYaItem> list, boolean hasMore) {
        this.item_list = list;
        this.hasMore = hasMore;
    }

    static class ItemHolder extends RecyclerView.ViewHolder {
        LinearLayout layoutItem;
        TextView txtRecordDateTime, txtHigh, txtLow, txtRate;

        public ItemHolder(View itemView) {
            super(itemView);
            layoutItem = itemView.findViewById(R.id.layoutXueYaItem);
            txtRecordDateTime = itemView.findViewById(R.id.txtXueYaRecordDateTime);
            txtHigh = itemView.findViewById(R.id.txtXueYaHigh);
            txtLow = itemView.findViewById(R.id.txtXueYaLow);
            txtRate = itemView.findViewById(R.id.txtXueYaRate);
        }
    }

    static class FootHolder extends RecyclerView.ViewHolder {
        TextView tip;

        public FootHolder(View itemView) {
            super(itemView);
            tip = itemView.findViewById(R.id.txtTip);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (context == null) {
            context = parent.getContext();
        }
        if (viewType == TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.xueya_list_item, parent, false);
            ItemHolder holder = new ItemHolder(view);
            holder.layoutItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = holder.getAdapterPosition();
                    // A tap between a data change and the next layout has no row to open.
                    if (pos == RecyclerView.NO_POSITION) return;
                    XueYaItem item = item_list.get(pos);
                    Intent intent = new Intent(context, EditorActivity.class);
                    intent.putExtra(EditorActivity.EXTRA_MODE, "modify");
                    intent.putExtra(EditorActivity.EXTRA_DATE, item.getRecordDate());
                    intent.putExtra(EditorActivity.EXTRA_TIME, item.getRecordTime());
                    intent.putExtra(EditorActivity.EXTRA_GAOYA, item.getHigh());
                    intent.putExtra(EditorActivity.EXTRA_DIYA, item.getLow());
                    intent.putExtra(EditorActivity.EXTRA_XINLV, item.getRate());
                    ((Activity) context).startActivityForResult(intent, 1);
                }
            });
            return holder;
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_footer, parent, false);
            return new FootHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemHolder) {
            XueYaItem item = item_list.get(position);
            ItemHolder itemHolder = (ItemHolder) holder;
            itemHolder.txtRecordDateTime.setText(item.getRecordDateTime());

            // Each field's color is set on every bind, because a recycled holder may still carry
            // the warning color from an earlier row.
            int defaultColor = itemHolder.txtRecordDateTime.getCurrentTextColor();
            Integer high = item.getHigh();
            if (high != null) {
                itemHolder.txtHigh.setText(Integer.toString(high));
                // The normal range excludes both limits: with limits of 90 and 140, 139 shows in
                // the default color while 140 or 90 shows as a warning.
                if (high < Setting.getUpperLimGaoYa() && high > Setting.getLowerLimGaoYa()) {
                    itemHolder.txtHigh.setTextColor(defaultColor);
                } else {
                    itemHolder.txtHigh.setTextColor(Setting.getWarningTextColor());
                }
            } else {
                // A missing reading shows "-" in the default color.
                itemHolder.txtHigh.setText("-");
                itemHolder.txtHigh.setTextColor(defaultColor);
            }

            Integer low = item.getLow();
            if (low != null) {
                itemHolder.txtLow.setText(Integer.toString(low));
                if (low < Setting.getUpperLimDiYa() && low > Setting.getLowerLimDiYa()) {
                    itemHolder.txtLow.setTextColor(defaultColor);
                } else {
                    itemHolder.txtLow.setTextColor(Setting.getWarningTextColor());
                }
            } else {
                itemHolder.txtLow.setText("-");
                itemHolder.txtLow.setTextColor(defaultColor);
            }

            Integer rate = item.getRate();
            if (rate != null) {
                itemHolder.txtRate.setText(Integer.toString(rate));
                if (rate < Setting.getUpperLimXinLv() && rate > Setting.getLowerLimXinLv()) {
                    itemHolder.txtRate.setTextColor(defaultColor);
                } else {
                    itemHolder.txtRate.setTextColor(Setting.getWarningTextColor());
                }
            } else {
                itemHolder.txtRate.setText("-");
                itemHolder.txtRate.setTextColor(defaultColor);
            }
        } else {
            // Footer: loading while more pages are expected, otherwise the empty text when there
            // are no items or the end text.
            if (hasMore) {
                ((FootHolder) holder).tip.setText(context.getResources().getText(R.string.list_loading));
            } else {
                if (item_list.size() == 0) {
                    ((FootHolder) holder).tip.setText(context.getResources().getText(R.string.list_empty));
                } else {
                    ((FootHolder) holder).tip.setText(context.getResources().getText(R.string.list_end));
                }
            }
        }
    }

    // One extra row for the footer that shows the loading state.
    @Override
    public int getItemCount() {
        return item_list.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the last position, equal to item_list.size(), is the footer; positions 0 to
        // size()-1 map straight to item_list.
        return position == (getItemCount() - 1) ? TYPE_TIP : TYPE_ITEM;
    }

    /**
     * The new hasMore from the latest page decides the footer text after the redraw.
     */
    public void appendItems(ArrayList<XueYaItem> items, boolean hasMore) {
        item_list.addAll(items);
        this.hasMore = hasMore;
        notifyDataSetChanged();
    }

    /**
     * New items go before all existing ones, in the order given.
     */
    public void insertItems(ArrayList<XueYaItem> items) {
        item_list.addAll(0, items);
        notifyDataSetChanged();
    }

    public void reset() {
        item_list.clear();
        // Set to true so the cleared list shows the loading footer rather than the empty message.
        hasMore = true;
        notifyDataSetChanged();
    }

    /**
     * Indexes item_list directly, so the footer position is not a valid argument.
     */
    public XueYaItem getItem(int position) {
        return item_list.get(position);
    }


}
