/*
 * Shows a native popup menu for React Native, anchored to a view given by its tag. show runs on
 * the bridge thread, copies the item maps into the parallel arrays of Rows, and posts
 * showOnUiThread, which closes any open menu, resolves the anchor, measures the item texts to size
 * the popup and installs a RowAdapter. The single popup field is only read and written on the UI
 * thread, and lifecycle pause, destroy and invalidate all close it there. A click on a non-title
 * row closes the menu and passes the row's index to the JS callback.
 */
package com.valdano.bangumi.popmenu;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.valdano.bangumi.R;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.uimanager.UIManagerModule;

public class PopMenuModule extends ReactContextBaseJavaModule implements LifecycleEventListener {
    private static final String NAME = "PopMenuModule";
    /**
     * Text size in sp shared by width measurement and row labels, so the measured width matches
     * the drawn text.
     */
    private static final float TEXT_SIZE_SP = 16f;
    private static final float ROW_HEIGHT_DIP = 48f;
    private static final float ROW_PADDING_H_DIP = 16f;
    private static final float CHECK_SIZE_DIP = 18f;
    private static final float CHECK_GAP_DIP = 12f;
    private static final float MIN_WIDTH_DIP = 196f;
    private static final float SCREEN_MARGIN_DIP = 16f;

    /**
     * Grey used for title rows and as the fallback when the theme gives no primary text color.
     */
    private static final int GREY_LIGHT = 0x8A000000;
    private static final int GREY_DARK = 0x8AFFFFFF;

    /**
     * The currently shown popup, or null; cleared by dismiss(), by its own dismiss listener and by
     * a failed show.
     */
    private ListPopupWindow popup;

    public PopMenuModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void initialize() {
        super.initialize();
        // Registers for host lifecycle events so pausing or destroying the host closes the menu.
        getReactApplicationContext().addLifecycleEventListener(this);
    }

    @Override
    public void invalidate() {
        getReactApplicationContext().removeLifecycleEventListener(this);
        UiThreadUtil.runOnUiThread(this::dismiss);
    }

    @Override
    public void onHostResume() {
    }

    @Override
    public void onHostPause() {
        UiThreadUtil.runOnUiThread(this::dismiss);
    }

    @Override
    public void onHostDestroy() {
        UiThreadUtil.runOnUiThread(this::dismiss);
    }

    @ReactMethod
    public void show(final int anchorTag, final boolean dark, final ReadableArray items, final Callback onSelected) {
        Activity activity = getCurrentActivity();
        // With no activity or no items, any open menu is closed instead of showing an empty one.
        if (activity == null || activity.isFinishing() || items == null || items.size() == 0) {
            UiThreadUtil.runOnUiThread(this::dismiss);
            return;
        }

        // Rows are built here on the calling thread so the UI thread works only on plain arrays.
        final Rows rows = buildRows(items);
        UiThreadUtil.runOnUiThread(() -> showOnUiThread(activity, anchorTag, dark, rows, onSelected));
    }

    /**
     * Copies item maps into Rows; a null entry is skipped and keeps array defaults: null text, no
     * color, no check and index 0. A missing index defaults to the item's position.
     */
    private Rows buildRows(ReadableArray items) {
        int len = items.size();
        Rows rows = new Rows(len);
        for (int i = 0; i < len; i++) {
            ReadableMap item = items.getMap(i);
            if (item == null) continue;

            rows.titles[i] = item.hasKey("isTitle") && item.getBoolean("isTitle");
            rows.texts[i] = item.hasKey("text") && !item.isNull("text") ? item.getString("text") : "";
            // Title rows never show a check mark, whatever "checked" says.
            rows.checkeds[i] = !rows.titles[i]
                    && item.hasKey("checked") && !item.isNull("checked")
                    && item.getBoolean("checked");
            rows.indexes[i] = item.hasKey("index") && !item.isNull("index") ? item.getInt("index") : i;
            rows.hasColors[i] = item.hasKey("color") && !item.isNull("color");
            if (rows.hasColors[i]) {
                // ARGB colors arrive as numbers that may exceed the int range.
                // For example, 0xFF112233 arrives as 4279312947.0. The long-to-int cast keeps the low
                // 32 bits, giving a negative int with the same ARGB bits.
                rows.colors[i] = (int) (long) item.getDouble("color");
            }
        }
        return rows;
    }

    private void showOnUiThread(Activity activity, int anchorTag, boolean dark, Rows rows, Callback onSelected) {
        // Closes any earlier popup before the activity and anchor checks, so a failed show still
        // leaves no stale menu open.
        dismiss();
        if (activity.isFinishing() || activity.isDestroyed()) return;

        UIManagerModule uiManager = getReactApplicationContext().getNativeModule(UIManagerModule.class);
        View anchor = uiManager != null ? uiManager.resolveView(anchorTag) : null;
        if (anchor == null) return;

        int theme = dark ? android.R.style.Theme_Material : android.R.style.Theme_Material_Light;
        final ContextThemeWrapper menuContext = new ContextThemeWrapper(activity, theme);
        TextView measurementText = new TextView(menuContext);
        measurementText.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP);
        Paint paint = measurementText.getPaint();
        float textWidth = 0;
        boolean hasCheckableItem = false;
        // Finds the widest text and whether any row is checked; the check column is reserved only
        // when at least one row needs it.
        for (int i = 0; i < rows.texts.length; i++) {
            if (rows.texts[i] != null) {
                textWidth = Math.max(textWidth, paint.measureText(rows.texts[i].toString()));
            }
            hasCheckableItem = hasCheckableItem || rows.checkeds[i];
        }

        float density = activity.getResources().getDisplayMetrics().density;
        int padding = Math.round(ROW_PADDING_H_DIP * density);
        int checkSpace = hasCheckableItem ? Math.round((CHECK_SIZE_DIP + CHECK_GAP_DIP) * density) : 0;
        int minWidth = Math.round(MIN_WIDTH_DIP * density);
        int maxWidth = Math.round(activity.getResources().getDisplayMetrics().widthPixels - SCREEN_MARGIN_DIP * density * 2);
        // Width is text plus both paddings plus check space, at least the minimum and at most the
        // screen minus margins; with density 2, 300px of text and a checked row this is 300 + 64 +
        // 60 = 424, above the minimum of 392.
        int contentWidth = Math.max(Math.round(textWidth) + padding * 2 + checkSpace, minWidth);
        contentWidth = Math.min(contentWidth, maxWidth);

        ListPopupWindow listPopup = new ListPopupWindow(menuContext);
        listPopup.setAnchorView(anchor);
        listPopup.setAdapter(new RowAdapter(menuContext, rows, dark));
        listPopup.setWidth(contentWidth);
        listPopup.setModal(true);
        // id is the row's index from getItemId; negative ids and clicks after the popup was
        // cleared are ignored, and the menu closes before the callback runs.
        listPopup.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
            if (popup == null || id < 0) return;
            dismiss();
            if (onSelected != null) onSelected.invoke((int) id);
        });
        listPopup.setOnDismissListener(() -> {
            // Clears the field only if it still holds this popup, so dismissal of an older popup
            // cannot clear a newer one.
            if (popup == listPopup) popup = null;
        });

        popup = listPopup;
        try {
            listPopup.show();
        } catch (RuntimeException error) {
            popup = null;
        }
    }

    private void dismiss() {
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
    }

    private static int grey(boolean dark) {
        return dark ? GREY_DARK : GREY_LIGHT;
    }

    /**
     * Parallel arrays indexed by row position, all sized to the item count.
     */
    private static final class Rows {
        final CharSequence[] texts;
        final int[] colors;
        final boolean[] hasColors;
        final int[] indexes;
        final boolean[] checkeds;
        final boolean[] titles;

        Rows(int length) {
            texts = new CharSequence[length];
            colors = new int[length];
            hasColors = new boolean[length];
            indexes = new int[length];
            checkeds = new boolean[length];
            titles = new boolean[length];
        }
    }

    /**
     * Builds each row as a horizontal layout with a label at child 0 and a check image at child 1;
     * getView relies on that order when reusing views.
     */
    private static final class RowAdapter extends BaseAdapter {
        private final Context context;
        private final Rows rows;
        private final boolean dark;
        private final int defaultTextColor;
        private final int rowHeight;
        private final int padH;
        private final int checkSize;
        private final int checkGap;

        RowAdapter(Context context, Rows rows, boolean dark) {
            this.context = context;
            this.rows = rows;
            this.dark = dark;
            TypedArray array = context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
            ColorStateList colors = array.getColorStateList(0);
            array.recycle();
            // Takes the default color of the theme's primary text, falling back to the grey for
            // the chosen theme.
            defaultTextColor = colors != null ? colors.getDefaultColor() : grey(dark);

            float density = context.getResources().getDisplayMetrics().density;
            rowHeight = Math.round(ROW_HEIGHT_DIP * density);
            padH = Math.round(ROW_PADDING_H_DIP * density);
            checkSize = Math.round(CHECK_SIZE_DIP * density);
            checkGap = Math.round(CHECK_GAP_DIP * density);
        }

        @Override
        public int getCount() {
            return rows.texts.length;
        }

        @Override
        public Object getItem(int position) {
            return rows.texts[position];
        }

        @Override
        public long getItemId(int position) {
            // Returning the caller's index makes it the id passed to the click listener.
            return rows.indexes[position];
        }

        @Override
        public boolean isEnabled(int position) {
            // Title rows are disabled so they cannot be clicked.
            return !rows.titles[position];
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout row;
            TextView label;
            ImageView check;
            // Reuses a recycled row, assuming it was built by the branch below.
            if (convertView instanceof LinearLayout) {
                row = (LinearLayout) convertView;
                label = (TextView) row.getChildAt(0);
                check = (ImageView) row.getChildAt(1);
            } else {
                row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setMinimumHeight(rowHeight);
                row.setPadding(padH, 0, padH, 0);

                label = new TextView(context);
                label.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP);
                label.setSingleLine(true);
                label.setEllipsize(TextUtils.TruncateAt.END);
                // Weight 1 with zero width lets the label take the remaining space and ellipsize,
                // keeping the check at the right edge.
                row.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

                check = new ImageView(context);
                check.setImageResource(dark ? R.drawable.ic_popmenu_check_dark : R.drawable.ic_popmenu_check_light);
                LinearLayout.LayoutParams checkParams = new LinearLayout.LayoutParams(checkSize, checkSize);
                checkParams.leftMargin = checkGap;
                row.addView(check, checkParams);
            }

            label.setText(rows.texts[position]);
            if (rows.titles[position]) {
                label.setTextColor(grey(dark));
            } else {
                label.setTextColor(rows.hasColors[position] ? rows.colors[position] : defaultTextColor);
            }
            // The check is shown only for checked rows that are not titles.
            check.setVisibility(rows.titles[position] || !rows.checkeds[position] ? View.GONE : View.VISIBLE);
            return row;
        }
    }
}
