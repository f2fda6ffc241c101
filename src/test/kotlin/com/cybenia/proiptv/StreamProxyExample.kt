/*
 * Runs the real module under Robolectric, printing its promise results and Android log output to
 * the console while it serves.
 */
package com.cybenia.proiptv

import com.facebook.react.bridge.BridgeReactContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/**
 * Starts the proxy as React Native would, with Robolectric standing in for Android and this class
 * for React Native's runtime: `mvn -q test -Dtest=StreamProxyExample -Dserve.seconds=300`.
 */
@RunWith(RobolectricTestRunner::class)
class StreamProxyExample {

    @Test
    fun serve() {
        // Routes Android Log calls, including the module's, to standard output.
        ShadowLog.stream = System.out
        val context = BridgeReactContext(RuntimeEnvironment.getApplication())
        // Looks the module up by the name React Native would use, so a renamed module fails here.
        val module = StreamProxyPackage().createNativeModules(context)
            .single { it.name == "StreamProxy" } as StreamProxyModule
        val printing = recordingPromise { method, args -> println("StreamProxy $method ${args.joinToString()}") }

        module.getLocalIp(printing)
        module.start(printing)
        // With no serve.seconds property the proxy stays up for 60 seconds.
        Thread.sleep(System.getProperty("serve.seconds", "60").toLong() * 1_000)
        module.stop(printing)
    }
}
