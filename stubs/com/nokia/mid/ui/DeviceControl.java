// Stand-in for the Nokia UI API's DeviceControl, which MicroEmulator lacks: a device (the
// backlight), so the call is taken and nothing is lit.
package com.nokia.mid.ui;

public class DeviceControl {
    public static void setLights(int num, int level) {
    }
}
