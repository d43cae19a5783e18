package com.nokia.mid.ui;

/**
 * Stand-in for the phone's Nokia UI API. The vibrator is a device, so this only accepts the call.
 */
public class DeviceControl {
   public static void startVibra(int frequency, long duration) {
   }
}
