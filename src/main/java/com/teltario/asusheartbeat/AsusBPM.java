package com.teltario.asusheartbeat;

/**
 * Static wrappers that pass mNativeObj as the first argument of each native call. Every call uses
 * whatever handle the field holds at that moment.
 */
public class AsusBPM {

    /**
     * Passed as the handle to every native method. Nothing in this class assigns it, so it must be
     * set before any wrapper is used.
     */
    public static long mNativeObj;

    private static native void nativeCascadePath(long name, String arg1, String arg2, String arg3);
    private static native double[] nativeBPMCalculate(long name);
    private static native double nativeBPMTotal(long name);
    private static native double nativeHRVMeasurement(long name);
    private static native double[] nativeFaceDetection(long name, byte[] arg1);
    private static native int nativeBPM(long name, byte[] arg1);
    private static native int nativeHRVAnalysis(long name, byte[] arg1);
    private static native int nativeFingerBPM(long name, byte[] arg1);
    private static native void nativeDataRelease(long name);
    private static native void nativeSetParameters(long name, int arg1, int arg2, String arg3, boolean arg4, boolean arg5, double sample_length, double forgettingFactor, int method, boolean arg8, boolean arg9);
    private static native void nativeSetFaceFrameSize(long name, int arg1, int arg2);
    private static native void nativeSetFingerFrameSize(long name, int arg1, int arg2);

    public static double[] FaceDetection(byte[] buffer) {
        return nativeFaceDetection(mNativeObj, buffer);
    }

    public static int BPM(byte[] arg1) {
        return nativeBPM(mNativeObj, arg1);
    }

    public static int HRVAnalysis(byte[] arg1) {
        return nativeHRVAnalysis(mNativeObj,arg1);
    }

    public static int FingerBPM(byte[] arg1) {
        return nativeFingerBPM(mNativeObj, arg1);
    }

    public static void DataRelease() {
        nativeDataRelease(mNativeObj);
    }

    public static void CascadePath(String arg1, String arg2, String arg3) {
        nativeCascadePath(mNativeObj, arg1, arg2, arg3);
    }

    /**
     * The arguments go to the native side unchanged and in this order, so the two signatures must
     * stay aligned.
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
