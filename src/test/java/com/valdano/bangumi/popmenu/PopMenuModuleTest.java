/*
 * Drives PopMenuModule through ReactHost, which calls show as JS would and runs the UI thread,
 * then inspects the ListPopupWindow that Robolectric recorded. The tests cover which rows appear
 * and how they look, what a tap reports through onSelected, what closes an open menu, and the
 * popup's width bounds. JUnit makes a new instance per test, so each test starts with its own host
 * and an empty selected list.
 */
package com.valdano.bangumi.popmenu;

import static com.facebook.react.bridge.JavaOnlyMap.of;
import static com.valdano.bangumi.popmenu.ReactHost.choose;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.react.bridge.JavaOnlyArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PopMenuModuleTest {
    private final ReactHost host = new ReactHost();
    private final List<Object> selected = new ArrayList<>();

    /**
     * Four rows: a title, a checked row, a row with a colour and explicit index 42, and a plain
     * row.
     */
    private static JavaOnlyArray menu() {
        return JavaOnlyArray.of(
                of("text", "Sort", "isTitle", true),
                of("text", "Newest", "checked", true),
                of("text", "Oldest", "color", 4279312947.0, "index", 42.0),
                of("text", "Rating"));
    }

    private static LinearLayout row(ListPopupWindow popup, int position) {
        // A null convertView makes the adapter build a fresh row. Child 0 is its text and child 1
        // its check image.
        return (LinearLayout) popup.getListView().getAdapter().getView(position, null, popup.getListView());
    }

    @Test
    public void showsEveryRowAndChoosingOneClosesAndReportsItsIndexOnce() {
        ListPopupWindow popup = host.show(false, menu(), selected);
        assertTrue(popup.isShowing());
        ListAdapter adapter = popup.getListView().getAdapter();
        assertEquals(4, adapter.getCount());
        for (int i = 0; i < 4; i++) {
            assertEquals(menu().getMap(i).getString("text"), ((TextView) row(popup, i).getChildAt(0)).getText().toString());
        }
        // The title row is disabled, so it cannot be chosen.
        assertFalse(adapter.isEnabled(0));

        ListView list = popup.getListView();
        // Row 2 reports its index 42, not its position, and closes the menu. The later tap on the
        // closed menu's list adds nothing.
        choose(list, 2);
        choose(list, 3);
        assertFalse(popup.isShowing());
        assertEquals(Arrays.asList(42), selected);

        // A row without an index reports its position, here 3.
        choose(host.show(false, menu(), selected).getListView(), 3);
        assertEquals(Arrays.asList(42, 3), selected);

        // An index of -1 makes a row inert: tapping it neither closes the menu nor reports
        // anything.
        popup = host.show(false, JavaOnlyArray.of(of("text", "Inert", "index", -1.0)), selected);
        choose(popup.getListView(), 0);
        assertTrue(popup.isShowing());
        assertEquals(2, selected.size());
    }

    @Test
    public void emptyListHostPauseDestroyInvalidateAndANewShowCloseTheOpenMenu() {
        ListPopupWindow first = host.show(false, menu(), selected);
        // Showing a second menu, here dark, closes the first.
        ListPopupWindow second = host.show(true, menu(), selected);
        assertFalse(first.isShowing());
        assertTrue(second.isShowing());

        // An empty list leaves no menu showing.
        assertFalse(host.show(false, new JavaOnlyArray(), selected).isShowing());
        Runnable[] closers = {
                host.context::onHostPause, host.context::onHostDestroy, host.module::invalidate};
        for (Runnable close : closers) {
            // The host is resumed first, because the previous round may have paused or destroyed
            // it.
            host.context.onHostResume(host.activity);
            ListPopupWindow popup = host.show(false, menu(), selected);
            close.run();
            // Runs the UI thread so any posted dismissal has happened before the check.
            ShadowLooper.idleMainLooper();
            assertFalse(popup.isShowing());
        }
        // None of these closing routes reports a selection.
        assertTrue(selected.isEmpty());
    }

    @Test
    public void titlesAreGreyColorsAreUsedAsGivenAndOnlyCheckedRowsShowTheCheck() {
        ListPopupWindow popup = host.show(false, JavaOnlyArray.of(
                of("text", "Sort", "isTitle", true, "checked", true),
                of("text", "Newest", "checked", true),
                of("text", "Oldest", "color", 4279312947.0)), selected);
        // A title is grey even when checked. 4279312947.0 equals 0xFF112233 and is used unchanged
        // as ARGB.
        assertEquals(0x8A000000, ((TextView) row(popup, 0).getChildAt(0)).getCurrentTextColor());
        assertEquals(0xFF112233, ((TextView) row(popup, 2).getChildAt(0)).getCurrentTextColor());
        // Only the checked, non-title row shows its check.
        int[] checks = {View.GONE, View.VISIBLE, View.GONE};
        for (int i = 0; i < 3; i++) {
            assertEquals(checks[i], ((ImageView) row(popup, i).getChildAt(1)).getVisibility());
        }
    }

    @Test
    public void widthIsRaisedToTheMinimumAndCappedByTheScreen() {
        float density = host.activity.getResources().getDisplayMetrics().density;
        int screen = host.activity.getResources().getDisplayMetrics().widthPixels;
        // At density 2.0 a short row is raised to 392 px (196 dp). On a 1080 px screen a long row
        // is capped at 1080 − 64 = 1016 px.
        assertEquals(Math.round(196 * density), host.show(false, JavaOnlyArray.of(of("text", "A")), selected).getWidth());
        String longText = "W".repeat(1000);
        assertEquals(Math.round(screen - 32 * density), host.show(false, JavaOnlyArray.of(of("text", longText)), selected).getWidth());
    }
}
