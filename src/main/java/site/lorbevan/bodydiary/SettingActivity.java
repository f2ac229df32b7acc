/*
 * Lets the user edit the limits and the two warning colors held by the static Setting class,
 * spread over five swipeable pages. onCreate inflates the five page layouts once and hands them to
 * a ViewPager through an inline adapter. It then finds every input on those pages and fills it
 * from the matching Setting getter. Tapping a color swatch opens a ColorPickerDialog that recolors
 * only the swatch. OK checks each field in page order and passes each accepted value to its
 * Setting setter, then saves everything to the "setting" SharedPreferences file and closes; the
 * first rejected field stops it before that save, and Cancel closes without reading any field.
 */
package site.lorbevan.bodydiary;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

/**
 * Holds a reference to every input so that the OK handler, which runs long after onCreate, can
 * read them. Each of these fields is assigned exactly once, in onCreate.
 */
public class SettingActivity extends AppCompatActivity {
    /**
     * Page titles indexed by pager position. The order must match the order in which the layouts
     * are added to viewList in onCreate, because getPageTitle uses the same index.
     */
    private final String TAB_NAMES[] = {"身高/体重", "血压", "血糖", "血脂", "警告颜色"};
    /**
     * The five inflated pages, kept for the life of the activity. The adapter reuses these views
     * instead of inflating new ones, so text typed on a page survives when the pager detaches that
     * page.
     */
    private final ArrayList<View> viewList = new ArrayList<View>(5);
    /**
     * Each metric has three inputs, Max, Upper and Lower, which are read from and written to the
     * Setting getter and setter with the same stem. etHeight and the GaoYa, DiYa and XinLv inputs
     * hold ints; all the others hold floats.
     */
    EditText etHeight;
    EditText etMaxTiZhong;
    EditText etUpperTiZhong;
    EditText etLowerTiZhong;
    EditText etMaxBMI;
    EditText etUpperBMI;
    EditText etLowerBMI;
    EditText etMaxGaoYa;
    EditText etUpperGaoYa;
    EditText etLowerGaoYa;
    EditText etMaxDiYa;
    EditText etUpperDiYa;
    EditText etLowerDiYa;
    EditText etMaxXinLv;
    EditText etUpperXinLv;
    EditText etLowerXinLv;
    EditText etMaxKongFu;
    EditText etUpperKongFu;
    EditText etLowerKongFu;
    EditText etMaxCanHou1H;
    EditText etUpperCanHou1H;
    EditText etLowerCanHou1H;
    EditText etMaxCanHou2H;
    EditText etUpperCanHou2H;
    EditText etLowerCanHou2H;
    EditText etMaxCanHou3H;
    EditText etUpperCanHou3H;
    EditText etLowerCanHou3H;
    EditText etMaxXueTangQiTa;
    EditText etUpperXueTangQiTa;
    EditText etLowerXueTangQiTa;
    EditText etMaxDanGuChun;
    EditText etUpperDanGuChun;
    EditText etLowerDanGuChun;
    EditText etMaxGanYouSanZhi;
    EditText etUpperGanYouSanZhi;
    EditText etLowerGanYouSanZhi;
    EditText etMaxGaoMiDu;
    EditText etUpperGaoMiDu;
    EditText etLowerGaoMiDu;
    EditText etMaxDiMiDu;
    EditText etUpperDiMiDu;
    EditText etLowerDiMiDu;
    /**
     * Color swatches on the fifth page. Each background color is the pending value until OK reads
     * it back.
     */
    ImageView imgWarningTextColor;
    ImageView imgWarningAreaColor;

    /**
     * Builds the pages, fills them and wires the handlers. Nothing is written to Setting or to
     * storage here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // Dereferences the action bar without a check, so the activity theme must provide one.
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.mipmap.mintitle));

        View layout;

        // Pages are inflated without a parent because the adapter attaches them later. The order
        // of these five adds fixes each page's position, 0 to 4, which must stay in step with
        // TAB_NAMES and with the viewList.get indexes below.
        layout = getLayoutInflater().inflate(R.layout.setting_height, null);
        viewList.add(layout);
        layout = getLayoutInflater().inflate(R.layout.setting_xueya, null);
        viewList.add(layout);
        layout = getLayoutInflater().inflate(R.layout.setting_xuetang, null);
        viewList.add(layout);
        layout = getLayoutInflater().inflate(R.layout.setting_xuezhi, null);
        viewList.add(layout);
        layout = getLayoutInflater().inflate(R.layout.setting_color, null);
        viewList.add(layout);

        ViewPager viewPager = findViewById(R.id.viewPager);

        // Adapter over the pages built above. The object the pager keys each position by is the
        // page View itself, so isViewFromObject is a plain identity check.
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return viewList.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }

            // Attaches the stored page rather than a new one, so its fields keep their text and
            // the field references stay valid. destroyItem detaches the page again, so the same
            // view can be added the next time this position is shown.
            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                View view = viewList.get(position);
                container.addView(view);
                return view;
            }

            // Only detaches the view. It stays in viewList, together with the field references
            // into it.
            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }

            // position runs from 0 to 4, because getCount returns viewList.size(), which is five
            // once onCreate has added the pages.
            @Nullable
            @Override
            public CharSequence getPageTitle(int position) {
                return TAB_NAMES[position];
            }
        });

        // Inputs are looked up on each page view rather than through the activity, because the
        // pages are not yet attached to the window when this runs. Float.toString always shows a
        // decimal part; for example, a stored 65f appears as "65.0".
        layout = viewList.get(0);
        etHeight = layout.findViewById(R.id.etHeight);
        etHeight.setText(Integer.toString(Setting.getHeight()));
        etMaxTiZhong = layout.findViewById(R.id.etMaxTiZhong);
        etMaxTiZhong.setText(Float.toString(Setting.getMaxTiZhong()));
        etUpperTiZhong = layout.findViewById(R.id.etUpperTiZhong);
        etUpperTiZhong.setText(Float.toString(Setting.getUpperLimTiZhong()));
        etLowerTiZhong = layout.findViewById(R.id.etLowerTiZhong);
        etLowerTiZhong.setText(Float.toString(Setting.getLowerLimTiZhong()));
        etMaxBMI = layout.findViewById(R.id.etMaxBMI);
        etMaxBMI.setText(Float.toString(Setting.getMaxBMI()));
        etUpperBMI = layout.findViewById(R.id.etUpperBMI);
        etUpperBMI.setText(Float.toString(Setting.getUpperLimBMI()));
        etLowerBMI = layout.findViewById(R.id.etLowerBMI);
        etLowerBMI.setText(Float.toString(Setting.getLowerLimBMI()));

        // Second page: every value here is an int and is shown without a decimal part.
        layout = viewList.get(1);
        etMaxGaoYa = layout.findViewById(R.id.etMaxGaoYa);
        etMaxGaoYa.setText(Integer.toString(Setting.getMaxGaoYa()));
        etUpperGaoYa = layout.findViewById(R.id.etUpperGaoYa);
        etUpperGaoYa.setText(Integer.toString(Setting.getUpperLimGaoYa()));
        etLowerGaoYa = layout.findViewById(R.id.etLowerGaoYa);
        etLowerGaoYa.setText(Integer.toString(Setting.getLowerLimGaoYa()));
        etMaxDiYa = layout.findViewById(R.id.etMaxDiYa);
        etMaxDiYa.setText(Integer.toString(Setting.getMaxDiYa()));
        etUpperDiYa = layout.findViewById(R.id.etUpperDiYa);
        etUpperDiYa.setText(Integer.toString(Setting.getUpperLimDiYa()));
        etLowerDiYa = layout.findViewById(R.id.etLowerDiYa);
        etLowerDiYa.setText(Integer.toString(Setting.getLowerLimDiYa()));
        etMaxXinLv = layout.findViewById(R.id.etMaxXinLv);
        etMaxXinLv.setText(Integer.toString(Setting.getMaxXinLv()));
        etUpperXinLv = layout.findViewById(R.id.etUpperXinLv);
        etUpperXinLv.setText(Integer.toString(Setting.getUpperLimXinLv()));
        etLowerXinLv = layout.findViewById(R.id.etLowerXinLv);
        etLowerXinLv.setText(Integer.toString(Setting.getLowerLimXinLv()));

        // Third page: float values for the KongFu, CanHou1H, CanHou2H, CanHou3H and XueTangQiTa
        // groups.
        layout = viewList.get(2);
        etMaxKongFu = layout.findViewById(R.id.etMaxKongFu);
        etMaxKongFu.setText(Float.toString(Setting.getMaxKongFu()));
        etUpperKongFu = layout.findViewById(R.id.etUpperKongFu);
        etUpperKongFu.setText(Float.toString(Setting.getUpperLimKongFu()));
        etLowerKongFu = layout.findViewById(R.id.etLowerKongFu);
        etLowerKongFu.setText(Float.toString(Setting.getLowerLimKongFu()));
        etMaxCanHou1H = layout.findViewById(R.id.etMaxCanHou1H);
        etMaxCanHou1H.setText(Float.toString(Setting.getMaxCanHou1H()));
        etUpperCanHou1H = layout.findViewById(R.id.etUpperCanHou1H);
        etUpperCanHou1H.setText(Float.toString(Setting.getUpperLimCanHou1H()));
        etLowerCanHou1H = layout.findViewById(R.id.etLowerCanHou1H);
        etLowerCanHou1H.setText(Float.toString(Setting.getLowerLimCanHou1H()));
        etMaxCanHou2H = layout.findViewById(R.id.etMaxCanHou2H);
        etMaxCanHou2H.setText(Float.toString(Setting.getMaxCanHou2H()));
        etUpperCanHou2H = layout.findViewById(R.id.etUpperCanHou2H);
        etUpperCanHou2H.setText(Float.toString(Setting.getUpperLimCanHou2H()));
        etLowerCanHou2H = layout.findViewById(R.id.etLowerCanHou2H);
        etLowerCanHou2H.setText(Float.toString(Setting.getLowerLimCanHou2H()));
        etMaxCanHou3H = layout.findViewById(R.id.etMaxCanHou3H);
        etMaxCanHou3H.setText(Float.toString(Setting.getMaxCanHou3H()));
        etUpperCanHou3H = layout.findViewById(R.id.etUpperCanHou3H);
        etUpperCanHou3H.setText(Float.toString(Setting.getUpperLimCanHou3H()));
        etLowerCanHou3H = layout.findViewById(R.id.etLowerCanHou3H);
        etLowerCanHou3H.setText(Float.toString(Setting.getLowerLimCanHou3H()));
        etMaxXueTangQiTa = layout.findViewById(R.id.etMaxXueTangQiTa);
        etMaxXueTangQiTa.setText(Float.toString(Setting.getMaxXueTangQiTa()));
        etUpperXueTangQiTa = layout.findViewById(R.id.etUpperXueTangQiTa);
        etUpperXueTangQiTa.setText(Float.toString(Setting.getUpperLimXueTangQiTa()));
        etLowerXueTangQiTa = layout.findViewById(R.id.etLowerXueTangQiTa);
        etLowerXueTangQiTa.setText(Float.toString(Setting.getLowerLimXueTangQiTa()));

        // Fourth page: float values for the DanGuChun, GanYouSanZhi, GaoMiDu and DiMiDu groups.
        layout = viewList.get(3);
        etMaxDanGuChun = layout.findViewById(R.id.etMaxDanGuChun);
        etMaxDanGuChun.setText(Float.toString(Setting.getMaxDanGuChun()));
        etUpperDanGuChun = layout.findViewById(R.id.etUpperDanGuChun);
        etUpperDanGuChun.setText(Float.toString(Setting.getUpperLimDanGuChun()));
        etLowerDanGuChun = layout.findViewById(R.id.etLowerDanGuChun);
        etLowerDanGuChun.setText(Float.toString(Setting.getLowerLimDanGuChun()));
        etMaxGanYouSanZhi = layout.findViewById(R.id.etMaxGanYouSanZhi);
        etMaxGanYouSanZhi.setText(Float.toString(Setting.getMaxGanYouSanZhi()));
        etUpperGanYouSanZhi = layout.findViewById(R.id.etUpperGanYouSanZhi);
        etUpperGanYouSanZhi.setText(Float.toString(Setting.getUpperLimGanYouSanZhi()));
        etLowerGanYouSanZhi = layout.findViewById(R.id.etLowerGanYouSanZhi);
        etLowerGanYouSanZhi.setText(Float.toString(Setting.getLowerLimGanYouSanZhi()));
        etMaxGaoMiDu = layout.findViewById(R.id.etMaxGaoMiDu);
        etMaxGaoMiDu.setText(Float.toString(Setting.getMaxGaoMiDu()));
        etUpperGaoMiDu = layout.findViewById(R.id.etUpperGaoMiDu);
        etUpperGaoMiDu.setText(Float.toString(Setting.getUpperLimGaoMiDu()));
        etLowerGaoMiDu = layout.findViewById(R.id.etLowerGaoMiDu);
        etLowerGaoMiDu.setText(Float.toString(Setting.getLowerLimGaoMiDu()));
        etMaxDiMiDu = layout.findViewById(R.id.etMaxDiMiDu);
        etMaxDiMiDu.setText(Float.toString(Setting.getMaxDiMiDu()));
        etUpperDiMiDu = layout.findViewById(R.id.etUpperDiMiDu);
        etUpperDiMiDu.setText(Float.toString(Setting.getUpperLimDiMiDu()));
        etLowerDiMiDu = layout.findViewById(R.id.etLowerDiMiDu);
        etLowerDiMiDu.setText(Float.toString(Setting.getLowerLimDiMiDu()));

        // Giving the swatches their stored colors with setBackgroundColor also makes each
        // background a ColorDrawable, which the OK handler relies on when it casts them.
        layout = viewList.get(4);
        imgWarningTextColor = layout.findViewById(R.id.imgWarningText);
        imgWarningTextColor.setBackgroundColor(Setting.getWarningTextColor());
        // The picker starts from the color stored in Setting, not from the swatch's current color.
        // Reopening it after an unsaved pick therefore starts from the saved value again.
        imgWarningTextColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ColorPickerDialog dlg = new ColorPickerDialog(SettingActivity.this,
                        new ColorPickerDialog.OnColorChangedListener() {
                            // Only recolors the swatch. Setting is untouched until OK, so Cancel
                            // discards the pick.
                            @Override
                            public void colorChanged(int color) {
                                imgWarningTextColor.setBackgroundColor(color);
                            }
                        }, Setting.getWarningTextColor());
                dlg.show();
            }
        });
        // Same flow as the text color swatch above, for the area color and its own Setting value.
        imgWarningAreaColor = layout.findViewById(R.id.imgWarningArea);
        imgWarningAreaColor.setBackgroundColor(Setting.getWarningAreaColor());
        imgWarningAreaColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ColorPickerDialog dlg = new ColorPickerDialog(SettingActivity.this,
                        new ColorPickerDialog.OnColorChangedListener() {
                            @Override
                            public void colorChanged(int color) {
                                imgWarningAreaColor.setBackgroundColor(color);
                            }
                        }, Setting.getWarningAreaColor());
                dlg.show();
            }
        });

        // OK and Cancel are in the activity layout, not on a page, so they are found through the
        // activity.
        Button btn = findViewById(R.id.btnOK);
        // Checks and stores the fields in a fixed order. Each field is parsed; a result below zero
        // ends the handler at once, with the error already shown on that field and focus moved to
        // it. Otherwise the value goes to its Setting setter. Only when all 43 fields pass does
        // the handler reach the colors, the SharedPreferences write and finish().
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int height = checkIntValue(etHeight);
                // Any result below zero stops here, so no negative setting is ever stored; 0 is
                // accepted.
                if (height < 0) {
                    return;
                }
                Setting.setHeight(height);

                float maxTiZhong = checkFloatValue(etMaxTiZhong);
                if (maxTiZhong < 0) {
                    return;
                }
                Setting.setMaxTiZhong(maxTiZhong);

                float upperTiZhong = checkFloatValue(etUpperTiZhong);
                if (upperTiZhong < 0) {
                    return;
                }
                Setting.setUpperLimTiZhong(upperTiZhong);

                float lowerTiZhong = checkFloatValue(etLowerTiZhong);
                if (lowerTiZhong < 0) {
                    return;
                }
                Setting.setLowerLimTiZhong(lowerTiZhong);

                float maxBMI = checkFloatValue(etMaxBMI);
                if (maxBMI < 0) {
                    return;
                }
                Setting.setMaxBMI(maxBMI);

                float upperBMI = checkFloatValue(etUpperBMI);
                if (upperBMI < 0) {
                    return;
                }
                Setting.setUpperLimBMI(upperBMI);

                float lowerBMI = checkFloatValue(etLowerBMI);
                if (lowerBMI < 0) {
                    return;
                }
                Setting.setLowerLimBMI(lowerBMI);

                // From here to the lower XinLv check the fields are parsed as ints, which matches
                // the putInt calls used to save them below.
                int maxGaoYa = checkIntValue(etMaxGaoYa);
                if (maxGaoYa < 0) {
                    return;
                }
                Setting.setMaxGaoYa(maxGaoYa);

                int upperGaoYa = checkIntValue(etUpperGaoYa);
                if (upperGaoYa < 0) {
                    return;
                }
                Setting.setUpperLimGaoYa(upperGaoYa);

                int lowerGaoYa = checkIntValue(etLowerGaoYa);
                if (lowerGaoYa < 0) {
                    return;
                }
                Setting.setLowerLimGaoYa(lowerGaoYa);

                int maxDiYa = checkIntValue(etMaxDiYa);
                if (maxDiYa < 0) {
                    return;
                }
                Setting.setMaxDiYa(maxDiYa);

                int upperDiYa = checkIntValue(etUpperDiYa);
                if (upperDiYa < 0) {
                    return;
                }
                Setting.setUpperLimDiYa(upperDiYa);

                int lowerDiYa = checkIntValue(etLowerDiYa);
                if (lowerDiYa < 0) {
                    return;
                }
                Setting.setLowerLimDiYa(lowerDiYa);

                int maxXinLv = checkIntValue(etMaxXinLv);
                if (maxXinLv < 0) {
                    return;
                }
                Setting.setMaxXinLv(maxXinLv);

                int upperXinLv = checkIntValue(etUpperXinLv);
                if (upperXinLv < 0) {
                    return;
                }
                Setting.setUpperLimXinLv(upperXinLv);

                int lowerXinLv = checkIntValue(etLowerXinLv);
                if (lowerXinLv < 0) {
                    return;
                }
                Setting.setLowerLimXinLv(lowerXinLv);

                // All remaining fields are parsed as floats and saved with putFloat.
                float maxKongFu = checkFloatValue(etMaxKongFu);
                if (maxKongFu < 0) {
                    return;
                }
                Setting.setMaxKongFu(maxKongFu);

                float upperKongFu = checkFloatValue(etUpperKongFu);
                if (upperKongFu < 0) {
                    return;
                }
                Setting.setUpperLimKongFu(upperKongFu);

                float lowerKongFu = checkFloatValue(etLowerKongFu);
                if (lowerKongFu < 0) {
                    return;
                }
                Setting.setLowerLimKongFu(lowerKongFu);

                float maxCanHou1H = checkFloatValue(etMaxCanHou1H);
                if (maxCanHou1H < 0) {
                    return;
                }
                Setting.setMaxCanHou1H(maxCanHou1H);

                float upperCanHou1H = checkFloatValue(etUpperCanHou1H);
                if (upperCanHou1H < 0) {
                    return;
                }
                Setting.setUpperLimCanHou1H(upperCanHou1H);

                float lowerCanHou1H = checkFloatValue(etLowerCanHou1H);
                if (lowerCanHou1H < 0) {
                    return;
                }
                Setting.setLowerLimCanHou1H(lowerCanHou1H);

                float maxCanHou2H = checkFloatValue(etMaxCanHou2H);
                if (maxCanHou2H < 0) {
                    return;
                }
                Setting.setMaxCanHou2H(maxCanHou2H);

                float upperCanHou2H = checkFloatValue(etUpperCanHou2H);
                if (upperCanHou2H < 0) {
                    return;
                }
                Setting.setUpperLimCanHou2H(upperCanHou2H);

                float lowerCanHou2H = checkFloatValue(etLowerCanHou2H);
                if (lowerCanHou2H < 0) {
                    return;
                }
                Setting.setLowerLimCanHou2H(lowerCanHou2H);

                float maxCanHou3H = checkFloatValue(etMaxCanHou3H);
                if (maxCanHou3H < 0) {
                    return;
                }
                Setting.setMaxCanHou3H(maxCanHou3H);

                float upperCanHou3H = checkFloatValue(etUpperCanHou3H);
                if (upperCanHou3H < 0) {
                    return;
                }
                Setting.setUpperLimCanHou3H(upperCanHou3H);

                float lowerCanHou3H = checkFloatValue(etLowerCanHou3H);
                if (lowerCanHou3H < 0) {
                    return;
                }
                Setting.setLowerLimCanHou3H(lowerCanHou3H);

                float maxXueTangQiTa = checkFloatValue(etMaxXueTangQiTa);
                if (maxXueTangQiTa < 0) {
                    return;
                }
                Setting.setMaxXueTangQiTa(maxXueTangQiTa);

                float upperXueTangQiTa = checkFloatValue(etUpperXueTangQiTa);
                if (upperXueTangQiTa < 0) {
                    return;
                }
                Setting.setUpperLimXueTangQiTa(upperXueTangQiTa);

                float lowerXueTangQiTa = checkFloatValue(etLowerXueTangQiTa);
                if (lowerXueTangQiTa < 0) {
                    return;
                }
                Setting.setLowerLimXueTangQiTa(lowerXueTangQiTa);

                float maxDanGuChun = checkFloatValue(etMaxDanGuChun);
                if (maxDanGuChun < 0) {
                    return;
                }
                Setting.setMaxDanGuChun(maxDanGuChun);

                float upperDanGuChun = checkFloatValue(etUpperDanGuChun);
                if (upperDanGuChun < 0) {
                    return;
                }
                Setting.setUpperLimDanGuChun(upperDanGuChun);

                float lowerDanGuChun = checkFloatValue(etLowerDanGuChun);
                if (lowerDanGuChun < 0) {
                    return;
                }
                Setting.setLowerLimDanGuChun(lowerDanGuChun);

                float maxGanYouSanZhi = checkFloatValue(etMaxGanYouSanZhi);
                if (maxGanYouSanZhi < 0) {
                    return;
                }
                Setting.setMaxGanYouSanZhi(maxGanYouSanZhi);

                float upperGanYouSanZhi = checkFloatValue(etUpperGanYouSanZhi);
                if (upperGanYouSanZhi < 0) {
                    return;
                }
                Setting.setUpperLimGanYouSanZhi(upperGanYouSanZhi);

                float lowerGanYouSanZhi = checkFloatValue(etLowerGanYouSanZhi);
                if (lowerGanYouSanZhi < 0) {
                    return;
                }
                Setting.setLowerLimGanYouSanZhi(lowerGanYouSanZhi);

                float maxGaoMiDu = checkFloatValue(etMaxGaoMiDu);
                if (maxGaoMiDu < 0) {
                    return;
                }
                Setting.setMaxGaoMiDu(maxGaoMiDu);

                float upperGaoMiDu = checkFloatValue(etUpperGaoMiDu);
                if (upperGaoMiDu < 0) {
                    return;
                }
                Setting.setUpperLimGaoMiDu(upperGaoMiDu);

                float lowerGaoMiDu = checkFloatValue(etLowerGaoMiDu);
                if (lowerGaoMiDu < 0) {
                    return;
                }
                Setting.setLowerLimGaoMiDu(lowerGaoMiDu);

                float maxDiMiDu = checkFloatValue(etMaxDiMiDu);
                if (maxDiMiDu < 0) {
                    return;
                }
                Setting.setMaxDiMiDu(maxDiMiDu);

                float upperDiMiDu = checkFloatValue(etUpperDiMiDu);
                if (upperDiMiDu < 0) {
                    return;
                }
                Setting.setUpperLimDiMiDu(upperDiMiDu);

                float lowerDiMiDu = checkFloatValue(etLowerDiMiDu);
                if (lowerDiMiDu < 0) {
                    return;
                }
                Setting.setLowerLimDiMiDu(lowerDiMiDu);

                // Reads the pending colors back from the swatch backgrounds. The cast holds
                // because onCreate gave each swatch a ColorDrawable through setBackgroundColor,
                // and colorChanged only calls setBackgroundColor again.
                Setting.setWarningTextColor(((ColorDrawable) imgWarningTextColor.getBackground()).getColor());
                Setting.setWarningAreaColor(((ColorDrawable) imgWarningAreaColor.getBackground()).getColor());

                // Every value is read back from Setting rather than from the locals above, so the
                // file holds exactly what Setting now holds. MODE_PRIVATE keeps the "setting" file
                // to this app.
                SharedPreferences sp = getSharedPreferences("setting", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                // SharedPreferences ties each key to the type it was stored with, and reading a
                // key with another type's getter throws ClassCastException. Keep the putInt or
                // putFloat choice for each key as it is, and keep the key strings unchanged, or
                // values will be saved under a new name.
                editor.putInt("height", Setting.getHeight());
                editor.putFloat("max_tizhong", Setting.getMaxTiZhong());
                editor.putFloat("upper_tizhong", Setting.getUpperLimTiZhong());
                editor.putFloat("lower_tizhong", Setting.getLowerLimTiZhong());
                editor.putFloat("max_bmi", Setting.getMaxBMI());
                editor.putFloat("upper_bmi", Setting.getUpperLimBMI());
                editor.putFloat("lower_bmi", Setting.getLowerLimBMI());
                editor.putInt("max_gaoya", Setting.getMaxGaoYa());
                editor.putInt("upper_gaoya", Setting.getUpperLimGaoYa());
                editor.putInt("lower_gaoya", Setting.getLowerLimGaoYa());
                editor.putInt("max_diya", Setting.getMaxDiYa());
                editor.putInt("upper_diya", Setting.getUpperLimDiYa());
                editor.putInt("lower_diya", Setting.getLowerLimDiYa());
                editor.putInt("max_xinlv", Setting.getMaxXinLv());
                editor.putInt("upper_xinlv", Setting.getUpperLimXinLv());
                editor.putInt("lower_xinlv", Setting.getLowerLimXinLv());
                editor.putFloat("max_kongfu", Setting.getMaxKongFu());
                editor.putFloat("upper_kongfu", Setting.getUpperLimKongFu());
                editor.putFloat("lower_kongfu", Setting.getLowerLimKongFu());
                editor.putFloat("max_canhou1h", Setting.getMaxCanHou1H());
                editor.putFloat("upper_canhou1h", Setting.getUpperLimCanHou1H());
                editor.putFloat("lower_canhou1h", Setting.getLowerLimCanHou1H());
                editor.putFloat("max_canhou2h", Setting.getMaxCanHou2H());
                editor.putFloat("upper_canhou2h", Setting.getUpperLimCanHou2H());
                editor.putFloat("lower_canhou2h", Setting.getLowerLimCanHou2H());
                editor.putFloat("max_canhou3h", Setting.getMaxCanHou3H());
                editor.putFloat("upper_canhou3h", Setting.getUpperLimCanHou3H());
                editor.putFloat("lower_canhou3h", Setting.getLowerLimCanHou3H());
                editor.putFloat("max_xuetangqita", Setting.getMaxXueTangQiTa());
                editor.putFloat("upper_xuetangqita", Setting.getUpperLimXueTangQiTa());
                editor.putFloat("lower_xuetangqita", Setting.getLowerLimXueTangQiTa());
                editor.putFloat("max_danguchun", Setting.getMaxDanGuChun());
                editor.putFloat("upper_danguchun", Setting.getUpperLimDanGuChun());
                editor.putFloat("lower_danguchun", Setting.getLowerLimDanGuChun());
                editor.putFloat("max_ganyousanzhi", Setting.getMaxGanYouSanZhi());
                editor.putFloat("upper_ganyousanzhi", Setting.getUpperLimGanYouSanZhi());
                editor.putFloat("lower_ganyousanzhi", Setting.getLowerLimGanYouSanZhi());
                editor.putFloat("max_gaomidu", Setting.getMaxGaoMiDu());
                editor.putFloat("upper_gaomidu", Setting.getUpperLimGaoMiDu());
                editor.putFloat("lower_gaomidu", Setting.getLowerLimGaoMiDu());
                editor.putFloat("max_dimidu", Setting.getMaxDiMiDu());
                editor.putFloat("upper_dimidu", Setting.getUpperLimDiMiDu());
                editor.putFloat("lower_dimidu", Setting.getLowerLimDiMiDu());
                // Colors are packed ARGB ints, so they are saved with putInt just like the other
                // int settings.
                editor.putInt("warning_text_color", Setting.getWarningTextColor());
                editor.putInt("warning_area_color", Setting.getWarningAreaColor());
                // apply() updates the in-memory preferences at once and writes the file in the
                // background, so finish() can follow without waiting for the disk.
                editor.apply();
                // Reached only after every field has passed. When any field is rejected, the
                // activity stays open and shows the error on that field.
                finish();
            }
        });

        // Cancel never reads the fields or the swatches, so Setting and the stored preferences
        // keep their previous values.
        btn = findViewById(R.id.btnCancel);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Returns the field's text parsed as a decimal int, or -1 after setting an error on the field
     * and moving focus to it. Empty text gets one message and unparseable text gets another. For
     * example, "170" gives 170, while "17a", "1.5" and "99999999999" (beyond int range) all throw
     * NumberFormatException and give -1.
     */
    private int checkIntValue(EditText et) {
        int value;
        try {
            String s = et.getText().toString();
            if (s == null || s.length() == 0) {
                et.setError("请输入");
                et.requestFocus();
                return -1;
            }
            // Integer.parseInt accepts an optional leading sign and digits only, so surrounding
            // spaces also make it throw.
            value = Integer.parseInt(s);
        } catch (NumberFormatException e) {
            et.setError("数据错误");
            et.requestFocus();
            return -1;
        }
        return value;
    }

    /**
     * Float version of checkIntValue, with the same -1 result and the same two messages.
     * Float.parseFloat trims surrounding whitespace and accepts exponent forms, so " 5.5 " gives
     * 5.5 and "1e2" gives 100.0, while "abc" gives -1.
     */
    private float checkFloatValue(EditText et) {
        float value;
        try {
            String s = et.getText().toString();
            if (s == null || s.length() == 0) {
                et.setError("请输入");
                et.requestFocus();
                return -1;
            }
            value = Float.parseFloat(s);
        } catch (NumberFormatException e) {
            // Reached only when the text is not empty but cannot be parsed; empty text returned
            // earlier with its own message.
            et.setError("数据错误");
            et.requestFocus();
            return -1;
        }
        return value;
    }
}
