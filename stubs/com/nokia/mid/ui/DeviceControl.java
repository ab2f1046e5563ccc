// Stand-in for the phone's own API (no registry serves it): the emulator has no vibrator, so
// starting and stopping it does nothing.
package com.nokia.mid.ui;

public class DeviceControl {

    public static void startVibra(int frequency, long duration) {
    }

    public static void stopVibra() {
    }
}
