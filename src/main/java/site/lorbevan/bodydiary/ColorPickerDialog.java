/*
 * Builds an AlertDialog whose view is a colour swatch above three sliders (red, green, blue), each
 * running 0 to 255 and seeded from the initial colour's channels. Every slider change repaints the
 * swatch from the three current progress values. The positive button hands that same composed
 * colour to the listener; the negative button has no handler of its own.
 */
package site.lorbevan.bodydiary;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.view.View;

/**
 * Picks an opaque colour with a red, a green and a blue slider, starting at the given colour.
 * The new colour goes to the listener when the user confirms.
 */
public class ColorPickerDialog extends AlertDialog {

    public interface OnColorChangedListener {
        void colorChanged(int color);
    }

    /**
     * Index 0 is red, 1 green and 2 blue, and getColor reads them in that order.
     */
    private final SeekBar[] bars = new SeekBar[3];
    private final View swatch;

    public ColorPickerDialog(Context context, final OnColorChangedListener listener, int initialColor) {
        super(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        swatch = new View(context);
        layout.addView(swatch, LinearLayout.LayoutParams.MATCH_PARENT, 120);
        // Alpha is dropped here: 0x80FF8000 seeds the bars with 255, 128 and 0, and getColor then
        // yields 0xFFFF8000.
        int[] start = {Color.red(initialColor), Color.green(initialColor), Color.blue(initialColor)};
        for (int i = 0; i < bars.length; i++) {
            bars[i] = new SeekBar(context);
            bars[i].setMax(255);
            bars[i].setProgress(start[i]);
            bars[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    swatch.setBackgroundColor(getColor());
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            layout.addView(bars[i]);
        }
        swatch.setBackgroundColor(getColor());
        setTitle("选择颜色");
        setView(layout);
        setButton(BUTTON_POSITIVE, "确定", new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.colorChanged(getColor());
            }
        });
        setButton(BUTTON_NEGATIVE, "取消", (OnClickListener) null);
    }

    /**
     * Needs all three bars to exist, which holds for every call after the constructor's loop.
     */
    private int getColor() {
        return Color.rgb(bars[0].getProgress(), bars[1].getProgress(), bars[2].getProgress());
    }
}
