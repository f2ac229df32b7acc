/*
 * Backs a RecyclerView of tizhong records with one footer row after the data rows, so the view
 * always has at least one row. getItemViewType places the footer at the last position,
 * onCreateViewHolder inflates a row or footer layout to match, and onBindViewHolder fills each row
 * with its date-time, value and a BMI computed from the height in Setting. The footer reports
 * loading, empty or end from hasMore and the list size, which appendItems, insertItems and reset
 * change before a full notifyDataSetChanged. Tapping a row starts EditorActivity in "modify" mode
 * for that record.
 */
package site.lorbevan.bodydiary.tizhong;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DecimalFormat;
import java.util.ArrayList;

import site.lorbevan.bodydiary.R;
import site.lorbevan.bodydiary.Setting;

public class ListAdapter extends RecyclerView.Adapter {

    /**
     * Taken from the first parent passed to onCreateViewHolder; row taps cast it to Activity to
     * call startActivityForResult, so the RecyclerView must sit in an Activity context.
     */
    private Context context;

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_TIP = 1;

    private ArrayList<TiZhongItem> item_list;
    private final DecimalFormat bmiFmt = new DecimalFormat("##.#");
    /**
     * Read once at construction, so a height changed later in Setting shows in BMI only after a
     * new adapter is made; Setting.getHeight() is divided by 100, so 170 becomes 1.7.
     */
    private final float heightInMetres = Setting.getHeight()/100.0f;
    /**
     * True while older records may still exist; the footer then shows the loading text instead of
     * empty or end.
     */
    private boolean hasMore;

    public ListAdapter(ArrayList<TiZhongItem> item_list, boolean hasMore) {
        this.item_list = item_list;
        this.hasMore = hasMore;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (context == null) {
            context = parent.getContext();
        }

        switch (viewType) {
            case TYPE_ITEM:
                ItemHolder holder = new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.tizhong_list_item, parent, false));
                // The listener is attached once per holder and reads the position at tap time,
                // because a recycled holder shows different rows over its life.
                holder.layoutItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = holder.getAdapterPosition();
                        // A tap between a data change and the next layout has no row to open.
                        if (position == RecyclerView.NO_POSITION) return;
                        TiZhongItem item = item_list.get(position);
                        Intent intent = new Intent(context, EditorActivity.class);
                        intent.putExtra(EditorActivity.EXTRA_MODE, "modify");
                        intent.putExtra(EditorActivity.EXTRA_DATE, item.getRecordDate());
                        intent.putExtra(EditorActivity.EXTRA_TIME, item.getRecordTime());
                        intent.putExtra(EditorActivity.EXTRA_TIZHONG, item.getTiZhong());
                        ((Activity)context).startActivityForResult(intent, 1);
                    }
                });
                return holder;

            case TYPE_TIP:
            default:
                return new FootHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_footer, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemHolder) {
            TiZhongItem item = item_list.get(position);
            ItemHolder itemHolder = (ItemHolder)holder;
            itemHolder.txtRecordDateTime.setText(item.getRecordDateTime());

            Float tiZhong = item.getTiZhong();
            if (tiZhong != null) {
                itemHolder.txtTiZhong.setText(Float.toString(tiZhong));
                // BMI is the value over the height squared: 65 with a height of 170 gives 65 /
                // 2.89 ≈ 22.49, printed as "22.5" by the "##.#" pattern, which also drops a
                // trailing zero (22.0 prints as "22").
                itemHolder.txtBMI.setText(bmiFmt.format(tiZhong / (heightInMetres*heightInMetres)));
            }
            else {
                itemHolder.txtTiZhong.setText("-");
                itemHolder.txtBMI.setText("-");
            }
        }
        else {
            // hasMore takes precedence; otherwise an empty list gives the empty text and a
            // non-empty list the end text.
            if (hasMore) {
                ((FootHolder)holder).tip.setText(context.getResources().getText(R.string.list_loading));
            }
            else {
                if (item_list.size() == 0) {
                    ((FootHolder)holder).tip.setText(context.getResources().getText(R.string.list_empty));
                }
                else {
                    ((FootHolder)holder).tip.setText(context.getResources().getText(R.string.list_end));
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // The +1 is the footer row, so data positions run from 0 to size-1 and match item_list
        // indices.
        return item_list.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == getItemCount()-1) {
            return TYPE_TIP;
        }
        else {
            return TYPE_ITEM;
        }
    }

    /**
     * Adds older records at the end and replaces hasMore, which decides the footer text.
     */
    public void appendItems(ArrayList<TiZhongItem> items, boolean hasMore) {
        item_list.addAll(items);
        this.hasMore = hasMore;
        notifyDataSetChanged();
    }

    /**
     * Puts records ahead of the current first row; hasMore stays as it is.
     */
    public void insertItems(ArrayList<TiZhongItem> items) {
        item_list.addAll(0, items);
        notifyDataSetChanged();
    }

    /**
     * Empties the list and sets hasMore back to true, so the footer reads loading until the next
     * append.
     */
    public void reset() {
        item_list.clear();
        this.hasMore = true;
        notifyDataSetChanged();
    }

    /**
     * There is no footer check, so callers pass positions below getItemCount()-1.
     */
    public TiZhongItem getItem(int position) {
        return item_list.get(position);
    }

    static class ItemHolder extends RecyclerView.ViewHolder {
        LinearLayout layoutItem;
        TextView txtRecordDateTime;
        TextView txtTiZhong;
        TextView txtBMI;

        public ItemHolder(View itemView) {
            super(itemView);
            layoutItem = itemView.findViewById(R.id.layoutTiZhongItem);
            txtRecordDateTime = itemView.findViewById(R.id.txtTiZhongRecordDateTime);
            txtTiZhong = itemView.findViewById(R.id.txtTiZhong);
            txtBMI = itemView.findViewById(R.id.txtBMI);
        }
    }

    static class FootHolder extends RecyclerView.ViewHolder {
        TextView tip;
        public FootHolder(View itemView) {
            super(itemView);
            tip = itemView.findViewById(R.id.txtTip);
        }
    }
}
