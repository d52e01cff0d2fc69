// Stand-in for OpenCV's Android loader: loads the native library that org.openpnp:opencv carries
// for this machine.
package org.opencv.android;

public class OpenCVLoader {
    /**
     * Never false, unlike OpenCV's.
     */
    public static boolean initLocal() {
        nu.pattern.OpenCV.loadLocally();
        return true;
    }
}
