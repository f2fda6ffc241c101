/*
 * Exposes StreamProxyModule to React Native as its package's only native module, and registers no
 * view managers.
 */
package com.cybenia.proiptv

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** Hands [StreamProxyModule] to React Native; the app lists it in its MainApplication's packages. */
class StreamProxyPackage : ReactPackage {

    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(StreamProxyModule(reactContext))

    /**
     * The proxy has no UI, so an empty list leaves React Native no views to create.
     */
    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
