package com.valdano.bangumi.popmenu;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import android.app.Activity;
import android.widget.Button;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.uimanager.UIManagerModule;

import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowLooper;

/**
 * Does React Native's part for PopMenuModule under Robolectric. Stand-ins: the activity is
 * Robolectric's, and UIManagerModule is a Mockito mock that resolves ANCHOR_TAG to a real view.
 * BridgeReactContext, the lifecycle calls and the JavaOnly* items are React Native's own.
 */
final class ReactHost {
    static final int ANCHOR_TAG = 11;

    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final BridgeReactContext context;
    final PopMenuModule module;

    ReactHost() {
        Button anchor = new Button(activity);
        activity.setContentView(anchor);
        UIManagerModule uiManager = mock(UIManagerModule.class);
        when(uiManager.resolveView(ANCHOR_TAG)).thenReturn(anchor);
        context = new BridgeReactContext(activity) {
            @Override
            public <T extends NativeModule> T getNativeModule(Class<T> type) {
                return type.isInstance(uiManager) ? type.cast(uiManager) : null;
            }
        };
        context.onHostResume(activity);
        module = (PopMenuModule) new PopMenuPackage().createNativeModules(context).get(0);
        module.initialize();
    }

    /** Calls show as JS does and lets the UI thread run; onSelected adds its argument to selected. */
    ListPopupWindow show(boolean dark, JavaOnlyArray items, List<Object> selected) {
        module.show(ANCHOR_TAG, dark, items, args -> selected.add(args[0]));
        ShadowLooper.idleMainLooper();
        return ShadowListPopupWindow.getLatestListPopupWindow();
    }

    /** Chooses a row as a tap on it does. */
    static void choose(ListView list, int position) {
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
        ShadowLooper.idleMainLooper();
    }
}
