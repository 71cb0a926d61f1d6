// Stand-in for the speech service's progress callback (com.hiservice.aidl), which no registry
// serves here.
package com.hiservice.aidl

interface UtteranceProgressCallback {
    fun onStart(s: String?)
    fun onDone(s: String?)
    fun onError(s: String?)

    /**
     * This Stub is an empty abstract class, unlike an AIDL-generated Stub, which extends Binder
     * and provides asInterface.
     */
    abstract class Stub : UtteranceProgressCallback
}
