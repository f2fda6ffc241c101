/*
 * Builds a Promise from a JDK dynamic proxy so tests can see each resolve or reject call without
 * React Native's runtime.
 */
package com.cybenia.proiptv

import com.facebook.react.bridge.Promise
import java.lang.reflect.Proxy

/**
 * The promise that React Native's host would hand in: each call is passed to [onCall] with the
 * method's name (`resolve` or `reject`) and its arguments. React Native's own PromiseImpl needs
 * its native runtime, which the JVM can't load.
 */
fun recordingPromise(onCall: (String, List<Any?>) -> Unit): Promise =
    Proxy.newProxyInstance(Promise::class.java.classLoader, arrayOf(Promise::class.java)) { _, method, args ->
        onCall(method.name, args?.toList() ?: emptyList())
        // Every Promise method returns void, so null is the only value the handler may give back.
        null
    } as Promise
