/*
 * Hands React Native one PopMenuModule and no view managers, so the menu is reachable only as a
 * native module.
 */
package com.valdano.bangumi.popmenu;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Registers PopMenuModule with React Native. The app lists this package in its ReactNativeHost.
 */
public class PopMenuPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A new module is built on each call and bound to the context passed in.
        return Collections.singletonList(new PopMenuModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // No native UI components, so the menu has no JS view component.
        return Collections.emptyList();
    }
}
