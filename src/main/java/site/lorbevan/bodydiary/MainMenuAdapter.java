/*
 * Binds a list of MainMenuItem objects to the cards of a RecyclerView grid, each showing an image
 * and a title. onCreateViewHolder adds the click listener once per holder. At click time the
 * listener reads the holder's current adapter position and starts one of four activities for
 * positions 0 to 3. That mapping relies on the list order built by MainActivity.initMainMenu.
 */
package site.lorbevan.bodydiary;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import site.lorbevan.bodydiary.tizhong.TiZhongActivity;
import site.lorbevan.bodydiary.xuetang.XueTangActivity;
import site.lorbevan.bodydiary.xueya.XueYaActivity;
import site.lorbevan.bodydiary.xuezhi.XueZhiActivity;

/**
 * The adapter is declared with the raw RecyclerView.Adapter type, so onBindViewHolder has to cast
 * the holder to ViewHolder.
 */
public class MainMenuAdapter extends RecyclerView.Adapter {
    private ArrayList<MainMenuItem> menuList;

    /**
     * Looks up the card and its image and title once per inflated view, so binding only sets
     * values.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        ImageView image;
        TextView title;

        public ViewHolder(View view) {
            super(view);
            cardView = view.findViewById(R.id.main_menu_item);
            image = view.findViewById(R.id.main_menu_image);
            title = view.findViewById(R.id.main_menu_title);
        }
    }

    public MainMenuAdapter(ArrayList<MainMenuItem> list) {
        // The list is kept by reference, and its size drives getItemCount.
        this.menuList = list;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final Context context = parent.getContext();
        // attachToRoot is false because RecyclerView attaches item views itself; passing the
        // parent still applies its layout parameters.
        View view = LayoutInflater.from(context).inflate(R.layout.main_menu_item, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the click happens, because holders are recycled across
                // positions. RecyclerView.NO_POSITION (-1), or any position above 3, matches no
                // case, so the click does nothing.
                int position = holder.getAdapterPosition();
                switch (position) {
                    case 0:
                        // The Intent uses the parent's Context, which is the hosting activity's
                        // Context.
                        context.startActivity(new Intent(context, TiZhongActivity.class));
                        break;
                    case 1:
                        context.startActivity(new Intent(context, XueYaActivity.class));
                        break;
                    case 2:
                        context.startActivity(new Intent(context, XueTangActivity.class));
                        break;
                    case 3:
                        context.startActivity(new Intent(context, XueZhiActivity.class));
                        break;
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // position stays below getItemCount, so get() stays within the list.
        MainMenuItem menuItem = menuList.get(position);
        ViewHolder viewHolder = (ViewHolder) holder;
        viewHolder.image.setImageResource(menuItem.getImageId());
        viewHolder.title.setText(menuItem.getName());
    }

    @Override
    public int getItemCount() {
        return menuList.size();
    }
}
