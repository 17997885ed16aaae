// Stand-in for the host's EGL entry point. Robolectric loads javax.* from the class path as it is,
// uninstrumented, and has no native EGL library, so the real EGLContext fails with an
// UnsatisfiedLinkError. This one, ahead of it on the test class path, reports as a host without a
// display would that no EGL is to be had.
package javax.microedition.khronos.egl

abstract class EGLContext {
    companion object {
        @JvmStatic
        fun getEGL(): EGL = throw UnsupportedOperationException("no EGL on this host")
    }
}
