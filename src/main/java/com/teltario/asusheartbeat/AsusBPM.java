/*
 * Static Java front end to a native measurement library. Each public method forwards its arguments
 * to the matching native method, with the shared handle mNativeObj passed first, and returns that
 * method's result unchanged. Every call therefore acts on whichever native object the handle
 * holds. The Java side keeps no other state and checks nothing.
 */
package com.teltario.asusheartbeat;

public class AsusBPM {

    /**
     * Public static handle passed as the first argument of every native call; this class never
     * assigns it, so every call receives whatever value callers store here.
     */
    public static long mNativeObj;

    private static native void nativeCascadePath(long nativeObj, String faceCascade, String leftEyeCascade, String rightEyeCascade);
    private static native double[] nativeBPMCalculate(long nativeObj);
    private static native double nativeBPMTotal(long nativeObj);
    private static native double nativeHRVMeasurement(long nativeObj);
    private static native double[] nativeFaceDetection(long nativeObj, byte[] buffer);
    private static native int nativeBPM(long nativeObj, byte[] buffer);
    private static native int nativeHRVAnalysis(long nativeObj, byte[] buffer);
    private static native int nativeFingerBPM(long nativeObj, byte[] buffer);
    private static native void nativeDataRelease(long nativeObj);
    private static native void nativeSetParameters(long nativeObj, int frame_Width, int frame_Height, String savePath, boolean useMax, boolean isNIR, double sample_length, double forgettingFactor, int method, boolean isPPGLong, boolean isPPGOddEven);
    private static native void nativeSetFaceFrameSize(long nativeObj, int frame_Width, int frame_Height);
    private static native void nativeSetFingerFrameSize(long nativeObj, int frame_Width, int frame_Height);

    /**
     * Sends one frame buffer to native face detection and returns the native array as is; its
     * layout is defined on the native side.
     */
    public static double[] FaceDetection(byte[] buffer) {
        return nativeFaceDetection(mNativeObj, buffer);
    }

    /**
     * Hands a frame buffer to native code and passes back its int result; HRVAnalysis and
     * FingerBPM follow the same pattern.
     */
    public static int BPM(byte[] buffer) {
        return nativeBPM(mNativeObj, buffer);
    }

    public static int HRVAnalysis(byte[] buffer) {
        return nativeHRVAnalysis(mNativeObj,buffer);
    }

    public static int FingerBPM(byte[] buffer) {
        return nativeFingerBPM(mNativeObj, buffer);
    }

    public static void DataRelease() {
        nativeDataRelease(mNativeObj);
    }

    public static void CascadePath(String faceCascade, String leftEyeCascade, String rightEyeCascade) {
        nativeCascadePath(mNativeObj, faceCascade, leftEyeCascade, rightEyeCascade);
    }

    /**
     * Forwards all settings in one call, in the native signature's order, so the arguments cannot
     * be reordered here without changing the native side.
     */
    public static void SetParameters(int frame_Width, int frame_Height, String savePath, boolean useMax, boolean isNIR, double sample_length, double forgettingFactor, int method, boolean isPPGLong, boolean isPPGOddEven) {
        nativeSetParameters(mNativeObj, frame_Width, frame_Height, savePath, useMax, isNIR, sample_length, forgettingFactor, method, isPPGLong, isPPGOddEven);
    }

    public static void SetFingerFrameSize(int frame_Width, int frame_Height) {
        nativeSetFingerFrameSize(mNativeObj, frame_Width, frame_Height);
    }

    public static void SetFaceFrameSize(int frame_Width, int frame_Height) {
        nativeSetFaceFrameSize(mNativeObj, frame_Width, frame_Height);
    }

    public static double[] BPMCalculate() {
        return nativeBPMCalculate(mNativeObj);
    }

    public static double BPMTotal() {
        return nativeBPMTotal(mNativeObj);
    }

    public static double HRVMeasurement() {
        return nativeHRVMeasurement(mNativeObj);
    }
}
