/*
 * Feeds a RecyclerView with one row per lipid record plus a single footer row at the end. Item
 * rows show the date and four values, with any value on or beyond its Setting limits drawn in the
 * warning color. Tapping a row opens EditorActivity in modify mode with that row's data. The
 * footer text depends on hasMore and on whether the list is empty. appendItems, insertItems and
 * reset change the list and hasMore and then redraw every row.
 */
package site.lorbevan.bodydiary.xuezhi;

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
     * The caller's list object is kept, and appendItems, insertItems and reset change it in place.
     */
    private ArrayList<XueZhiItem> item_list;
    /**
     * Taken from the first parent that creates a view; the click handler casts it to Activity, so
     * the RecyclerView must live in an Activity.
     */
    private Context context;
    /**
     * When true, the footer shows the loading text; when false, it shows the empty or end text.
     */
    private boolean hasMore;

    // RecyclerView的Item有两种 Item类型与提示类型
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_TIP = 1;

    public ListAdapter(ArrayList<XueZhiItem> item_list, boolean hasMore) {
        this.item_list = item_list;
        this.hasMore = hasMore;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (context == null) {
            context = parent.getContext();
        }

        if(viewType==TYPE_ITEM) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.xuezhi_list_item, parent, false);
            final ItemHolder holder = new ItemHolder(v);
            // The listener is attached once per holder, not per bind, so the row it opens is
            // looked up from the holder's current position at tap time.
            holder.layoutItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = holder.getAdapterPosition();
                    // A tap between a data change and the next layout has no row to open.
                    if (pos == RecyclerView.NO_POSITION) return;
                    XueZhiItem item = item_list.get(pos);

                    // Request code 1 sends the editor's RESULT_OK and need_refresh result back to
                    // the hosting activity's onActivityResult.
                    Intent it = new Intent(context, EditorActivity.class);
                    it.putExtra(EditorActivity.EXTRA_MODE, "modify");
                    it.putExtra(EditorActivity.EXTRA_DATE, item.getRecordDate());
                    it.putExtra(EditorActivity.EXTRA_DANGUCHUN, item.getDanGuChun());
                    it.putExtra(EditorActivity.EXTRA_GANYOUSANZHI, item.getGanYouSanZhi());
                    it.putExtra(EditorActivity.EXTRA_GAOMIDU, item.getGaoMiDu());
                    it.putExtra(EditorActivity.EXTRA_DIMIDU, item.getDiMiDu());
                    ((Activity) context).startActivityForResult(it, 1);
                }
            });
            return holder;
        }else{
            // Any view type other than TYPE_ITEM gets the footer layout.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_footer, parent, false);
            return new FootHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ItemHolder) {
            XueZhiItem item = item_list.get(position);
            ItemHolder itemHolder = (ItemHolder) holder;
            itemHolder.txtRecordDate.setText(item.getRecordDate());

            // The date text's color is used as the normal color; every branch below sets a color,
            // because a recycled holder may still carry the warning color from an earlier row.
            int textColor = itemHolder.txtRecordDate.getCurrentTextColor();

            Float danguchun = item.getDanGuChun();
            if(danguchun!=null) {
                itemHolder.txtDanGuChun.setText(Float.toString(danguchun));
                // Both bounds count as out of range: with an upper limit of 5.2, a value of 5.2 is
                // already drawn in the warning color.
                if( danguchun>=Setting.getUpperLimDanGuChun()
                    || danguchun<=Setting.getLowerLimDanGuChun()){
                    itemHolder.txtDanGuChun.setTextColor(Setting.getWarningTextColor());
                }else{
                    itemHolder.txtDanGuChun.setTextColor(textColor);
                }
            }else{
                // A value that was never entered shows "-" in the normal color.
                itemHolder.txtDanGuChun.setText("-");
                itemHolder.txtDanGuChun.setTextColor(textColor);
            }

            Float ganyousanzhi = item.getGanYouSanZhi();
            if(ganyousanzhi!=null) {
                itemHolder.txtGanYouSanZhi.setText(Float.toString(ganyousanzhi));
                if( ganyousanzhi>=Setting.getUpperLimGanYouSanZhi()
                    || ganyousanzhi<=Setting.getLowerLimGanYouSanZhi()){
                    itemHolder.txtGanYouSanZhi.setTextColor(Setting.getWarningTextColor());
                }else{
                    itemHolder.txtGanYouSanZhi.setTextColor(textColor);
                }
            }else{
                itemHolder.txtGanYouSanZhi.setText("-");
                itemHolder.txtGanYouSanZhi.setTextColor(textColor);
            }

            Float gaomidu = item.getGaoMiDu();
            if(gaomidu!=null) {
                itemHolder.txtGaoMiDu.setText(Float.toString(gaomidu));
                if( gaomidu>=Setting.getUpperLimGaoMiDu()
                    || gaomidu<=Setting.getLowerLimGaoMiDu()){
                    itemHolder.txtGaoMiDu.setTextColor(Setting.getWarningTextColor());
                }else{
                    itemHolder.txtGaoMiDu.setTextColor(textColor);
                }
            }else{
                itemHolder.txtGaoMiDu.setText("-");
                itemHolder.txtGaoMiDu.setTextColor(textColor);
            }

            Float dimidu = item.getDiMiDu();
            if(dimidu!=null) {
                itemHolder.txtDiMiDu.setText(Float.toString(dimidu));
                if( dimidu>=Setting.getUpperLimDiMiDu()
                    || dimidu<=Setting.getLowerLimDiMiDu()){
                    itemHolder.txtDiMiDu.setTextColor(Setting.getWarningTextColor());
                }else{
                    itemHolder.txtDiMiDu.setTextColor(textColor);
                }
            }else{
                itemHolder.txtDiMiDu.setText("-");
                itemHolder.txtDiMiDu.setTextColor(textColor);
            }
        } else {
            // The footer shows loading while more may come; with nothing more, it shows the empty
            // text for zero items and the end text otherwise.
            if(hasMore) {
                FootHolder footHolder = (FootHolder) holder;
                footHolder.tip.setText(context.getResources().getText(R.string.list_loading));
            }else{
                if(item_list.size()==0){
                    FootHolder footHolder = (FootHolder) holder;
                    footHolder.tip.setText(context.getResources().getText(R.string.list_empty));
                }else {
                    FootHolder footHolder = (FootHolder) holder;
                    footHolder.tip.setText(context.getResources().getText(R.string.list_end));
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // The extra row is the footer, so an empty list still has one row, the footer.
        return item_list.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the last position is the footer; for 3 items, positions 0 to 2 are items and 3 is
        // the footer.
        if (position == getItemCount()-1){
            return TYPE_TIP;
        }else
            return TYPE_ITEM;
    }

    /**
     * Adds to the end and updates hasMore, so the next footer bind shows loading or the end text.
     */
    public void appendItems(ArrayList<XueZhiItem> list, boolean hasMore){
        item_list.addAll(list);
        this.hasMore = hasMore;
        notifyDataSetChanged();
    }

    /**
     * Adds to the front and leaves hasMore unchanged.
     */
    public void insertItems(ArrayList<XueZhiItem> list){
        item_list.addAll(0, list);
        notifyDataSetChanged();
    }

    /**
     * Setting hasMore to true makes the footer show loading until the next appendItems.
     */
    public void reset(){
        item_list.clear();
        hasMore = true;
        notifyDataSetChanged();
    }

    /**
     * Valid only for item positions; the footer position equals item_list.size() and throws
     * IndexOutOfBoundsException.
     */
    public XueZhiItem getItem(int position){
        return this.item_list.get(position);
    }

    /**
     * 主列表显示项
     */
    static class ItemHolder extends RecyclerView.ViewHolder{
        LinearLayout layoutItem;
        TextView txtRecordDate;
        TextView txtDanGuChun, txtGanYouSanZhi, txtGaoMiDu, txtDiMiDu;

        public ItemHolder(View itemView) {
            super(itemView);
            // The IDs belong to the xuezhi_list_item layout that onCreateViewHolder inflates for
            // TYPE_ITEM.
            layoutItem = itemView.findViewById(R.id.layoutXueTangItem);
            txtRecordDate = itemView.findViewById(R.id.txtXueZhiRecordDate);
            txtDanGuChun = itemView.findViewById(R.id.txtXueZhiDanGuChun);
            txtGanYouSanZhi = itemView.findViewById(R.id.txtXueZhiGanYouSanZhi);
            txtGaoMiDu = itemView.findViewById(R.id.txtXueZhiGaoMiDu);
            txtDiMiDu = itemView.findViewById(R.id.txtXueZhiDiMiDu);
        }
    }

    /**
     * 底部提示信息
     */
    static class FootHolder extends RecyclerView.ViewHolder{
        TextView tip;

        public FootHolder(View itemView) {
            super(itemView);
            // The single text view whose text onBindViewHolder sets to the loading, empty or end
            // string.
            tip = itemView.findViewById(R.id.txtTip);
        }
    }
}
