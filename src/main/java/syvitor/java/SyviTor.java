package syvitor.java;

public class SyviTor {

    /** Loads the native library; returns false if it cannot be found or linked. */
    public static boolean init() {
        try {
            System.loadLibrary("syvitor");
            return true;
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }

    /**
     * Both natives need the syvitor library loaded first, else calls throw UnsatisfiedLinkError.
     */
    public static native HCInfo getHostControllerInfo(int hcIdx);
    public static native Device[] getAttachedDevices(String hcServiceName);
}
