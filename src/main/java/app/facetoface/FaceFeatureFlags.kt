/*
 * Fixed switches for the face-to-face features; playback is always reported as supported.
 */
package app.facetoface

/** Switches of the face-to-face features. */
object FaceFeatureFlags {
    object Playback {
        /** Results can be read out. */
        fun isSupported() = true
    }
}
