package com.valdano.bangumi.popmenu;

import static com.facebook.react.bridge.JavaOnlyMap.of;

import android.widget.ListAdapter;
import android.widget.ListPopupWindow;

import com.facebook.react.bridge.JavaOnlyArray;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Shows a menu as JS does. React Native's host is stood in for by ReactHost: a Robolectric activity,
 * a BridgeReactContext without a JS engine, and a Mockito UIManagerModule resolving the anchor.
 * Run with: mvn -q test -Dtest=PopMenuExample
 */
@RunWith(RobolectricTestRunner.class)
public class PopMenuExample {
    @Test
    public void showAndChoose() {
        ReactHost host = new ReactHost();
        List<Object> selected = new ArrayList<>();
        ListPopupWindow popup = host.show(false, JavaOnlyArray.of(
                of("text", "Sort by", "isTitle", true),
                of("text", "Newest first", "checked", true),
                of("text", "Delete", "color", 4294198070.0, "index", 9.0)), selected);
        ListAdapter rows = popup.getListView().getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            System.out.println("row " + i + ": " + rows.getItem(i) + (rows.isEnabled(i) ? "" : " (title)"));
        }
        ReactHost.choose(popup.getListView(), 2);
        System.out.println("chose row 2, onSelected received " + selected + ", menu showing: " + popup.isShowing());

        popup = host.show(false, JavaOnlyArray.of(of("text", "Newest first")), selected);
        host.show(false, new JavaOnlyArray(), selected);
        System.out.println("empty list shown, menu showing: " + popup.isShowing());
    }
}
