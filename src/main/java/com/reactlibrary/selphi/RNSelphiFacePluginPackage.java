/*
 * Registers the plugin with React Native: each call to createNativeModules builds a new
 * RNSelphiFacePluginModule bound to the given context and returns it as the only element; the
 * plugin adds no view managers.
 */
package com.reactlibrary.selphi;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * What the app registers with React Native: the module, and no views.
 */
public class RNSelphiFacePluginPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.<NativeModule>singletonList(new RNSelphiFacePluginModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
