/*
 * Feeds a RecyclerView with xuetang records followed by a single footer row, so it always reports
 * one more position than there are items. Tapping an item row starts EditorActivity in modify mode
 * for result, using request code 1, with the record's fields as extras. The footer shows loading,
 * empty or end text depending on hasMore and the list size. The list is held by reference and
 * changed in place by appendItems, insertItems and reset, each followed by a full
 * notifyDataSetChanged.
 */
package site.lorbevan.bodydiary.xuetang;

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

import site.lorbevan.bodydiary.Common;
import site.lorbevan.bodydiary.R;
import site.lorbevan.bodydiary.Setting;

// 显示血糖数据的列表适配器
public class ListAdapter extends RecyclerView.Adapter {

    /**
     * Captured from the first parent in onCreateViewHolder, which runs before any bind. The click
     * handler casts it to Activity, and the footer text reads resources from it.
     */
    private Context context;

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_TIP = 1;

    /**
     * The constructor keeps the caller's list object, so changes made here are also seen by the
     * caller.
     */
    private ArrayList<XueTangItem> item_list;
    /**
     * This decides whether the footer says loading or end.
     */
    private boolean hasMore;

    public ListAdapter(ArrayList<XueTangItem> list, boolean hasMore) {
        super();
        item_list = list;
        this.hasMore = hasMore;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (null == context) {
            this.context = parent.getContext();
        }

        // viewType comes from getItemViewType, so only the last position gets the footer layout.
        if (viewType == TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.xuetang_list_item,
                    parent, false);
            final ItemHolder holder = new ItemHolder(view);
            holder.layoutItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at click time rather than at bind time, so it stays
                    // correct after insertItems shifts rows.
                    int position = holder.getAdapterPosition();
                    // A tap between a data change and the next layout has no row to open.
                    if (position == RecyclerView.NO_POSITION) return;
                    // Only item rows get this listener, so the position always indexes item_list
                    // and never the footer slot.
                    XueTangItem item = ListAdapter.this.item_list.get(position);
                    // 启动记录编辑界面
                    Intent intent = new Intent(ListAdapter.this.context, EditorActivity.class);
                    // "modify" is the exact string EditorActivity compares to choose edit mode.
                    intent.putExtra(EditorActivity.EXTRA_MODE, "modify"); // 修改模式
                    intent.putExtra(EditorActivity.EXTRA_DATE, item.getRecordDate());
                    intent.putExtra(EditorActivity.EXTRA_TIME, item.getRecordTime());
                    intent.putExtra(EditorActivity.EXTRA_XUETANG, item.getXueTang());
                    intent.putExtra(EditorActivity.EXTRA_TIMETYPE, item.getTimeType());
                    intent.putExtra(EditorActivity.EXTRA_MEMO, item.getMemo());
                    ((Activity)ListAdapter.this.context).startActivityForResult(intent, 1);
                }
            });
            return holder;
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_footer,
                    parent, false);
            return new FootHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder type, not the position, decides how the row is bound.
        if (holder instanceof ItemHolder) {
            XueTangItem item = this.item_list.get(position);
            ItemHolder itemHolder = (ItemHolder)holder;
            // 日期时间
            itemHolder.txtRecordDateTime.setText(item.getRecordDateTime());
            // 默认颜色
            int defaultColor = itemHolder.txtRecordDateTime.getCurrentTextColor();
            // 血糖值
            Float xuetang = item.getXueTang();
            if (xuetang != null) {
                itemHolder.txtXueTang.setText(Float.toString(xuetang));
                // Readings that item.outOfRange() flags are drawn in Setting's warning color.
                if (item.outOfRange()) {
                    itemHolder.txtXueTang.setTextColor(Setting.getWarningTextColor());
                } else {
                    itemHolder.txtXueTang.setTextColor(defaultColor);
                }
            } else {
                itemHolder.txtXueTang.setText("-");
                itemHolder.txtXueTang.setTextColor(defaultColor);
            }
            // The code is compared against each Common.XueTangTime code in turn; a code matching
            // none leaves txtTimeType showing whatever the holder already had.
            int timeType = item.getTimeType();
            // 时间类型
            if (timeType == Common.XueTangTime.KONGFU.getCode()) {
                itemHolder.txtTimeType.setText(Common.XueTangTime.KONGFU.getName());
            } else if (timeType == Common.XueTangTime.CANHOU1H.getCode()) {
                itemHolder.txtTimeType.setText(Common.XueTangTime.CANHOU1H.getName());
            } else if (timeType == Common.XueTangTime.CANHOU2H.getCode()) {
                itemHolder.txtTimeType.setText(Common.XueTangTime.CANHOU2H.getName());
            } else if (timeType == Common.XueTangTime.CANHOU3H.getCode()) {
                itemHolder.txtTimeType.setText(Common.XueTangTime.CANHOU3H.getName());
            } else if (timeType == Common.XueTangTime.QITA.getCode()) {
                itemHolder.txtTimeType.setText(Common.XueTangTime.QITA.getName());
            }

            // 备注
            String memo = item.getMemo();
            // A null memo is cleared to "" so a reused row does not keep an earlier memo.
            if (memo != null) {
                itemHolder.txtMemo.setText(memo);
            } else {
                itemHolder.txtMemo.setText("");
            }

        } else {
            // hasMore is checked first, so an empty list after reset() shows the loading text
            // rather than the empty text.
            if (this.hasMore) {
                ((FootHolder)holder).tip.setText(context.getResources().getText(R.string.list_loading));
            } else  if (this.item_list.size() == 0){
                ((FootHolder)holder).tip.setText(context.getResources().getText(R.string.list_empty));
            } else {
                ((FootHolder)holder).tip.setText(context.getResources().getText(R.string.list_end));
            }
        }
    }

    @Override
    public int getItemCount() {
        // The extra slot is the footer; an empty list still gives 1, so the footer always shows.
        return item_list.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // With 3 items, positions 0 to 2 are records and position 3 is the footer.
        if (position == getItemCount() - 1) {
            // 最后一条，显示页脚
            return TYPE_TIP;
        }
        // 一般条目
        return TYPE_ITEM;
    }

    /**
     * 追加条目并刷新界面
     * @param newList 条目列表
     * @param hasMore 是否还有更多
     */
    public void appendItems(ArrayList<XueTangItem> newList, boolean hasMore) {
        // New items go to the end in their given order, and hasMore is replaced by the caller's
        // value.
        this.item_list.addAll(newList);
        this.hasMore = hasMore;
        notifyDataSetChanged();
    }

    /**
     * 开头插入条目并刷新界面
     * @param newList 条目列表
     */
    public void insertItems(ArrayList<XueTangItem> newList) {
        // Items are placed at the front in newList's order, shifting existing rows down; hasMore
        // is not changed.
        this.item_list.addAll(0, newList);
        notifyDataSetChanged();
    }

    /**
     * 重置条目列表
     */
    public void reset() {
        // Clearing also empties the caller's list, since both share it. hasMore becomes true so
        // the footer shows loading until the next append.
        this.item_list.clear();
        this.hasMore = true;
        notifyDataSetChanged();
    }

    // 获取指定条目
    public XueTangItem getItem(int position) {
        // The position must be below item_list.size(); the footer's position is out of range and
        // ArrayList throws IndexOutOfBoundsException.
        return this.item_list.get(position);
    }

    static class ItemHolder extends RecyclerView.ViewHolder {

        // 条目布局
        LinearLayout layoutItem;
        // 记录日期时间
        TextView txtRecordDateTime;
        // 血糖值
        TextView txtXueTang;
        // 时间类型
        TextView  txtTimeType;
        // 备注
        TextView txtMemo;

        public ItemHolder(View itemView) {
            super(itemView);
            // These ids must exist in xuetang_list_item; layoutItem receives the click listener in
            // onCreateViewHolder.
            layoutItem = itemView.findViewById(R.id.layoutXueTangItem);
            txtRecordDateTime = itemView.findViewById(R.id.txtXueTangRecordDateTime);
            txtXueTang = itemView.findViewById(R.id.txtXueTangValue);
            txtTimeType = itemView.findViewById(R.id.txtXueTangTimeType);
            txtMemo = itemView.findViewById(R.id.txtXueTangMemo);
        }
    }

    static class FootHolder extends RecyclerView.ViewHolder {
        // 提示
        TextView tip;

        public FootHolder(View itemView) {
            super(itemView);
            // txtTip in list_footer is the only view the footer binding sets.
            tip = itemView.findViewById(R.id.txtTip);
        }
    }
}
