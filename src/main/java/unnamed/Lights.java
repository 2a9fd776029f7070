/*
 * Switches device light 0 to level 100 through DeviceControl.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;

final class Lights {
    static void flash() {
        DeviceControl.setLights(0, 100);
    }
}
