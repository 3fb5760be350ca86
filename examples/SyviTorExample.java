/*
 * Prints the name and root hub of host controller 0, then one line per attached device with its
 * manufacturer, product and serial number, adding the hub name for hubs. It stops with a message
 * when init fails or there is no controller 0.
 */
import syvitor.java.Device;
import syvitor.java.HCInfo;
import syvitor.java.Hub;
import syvitor.java.SyviTor;

/**
 * Lists the USB devices of host controller 0 through SyviTor (see README for the command).
 */
public class SyviTorExample {

    public static void main(String[] args) {
        if (!SyviTor.init()) {
            System.out.println("The syvitor library is not on java.library.path.");
            return;
        }
        HCInfo controller = SyviTor.getHostControllerInfo(0);
        if (controller == null) {
            System.out.println("No host controller 0.");
            return;
        }
        System.out.println(controller.name + ": " + controller.rootHubName);
        for (Device device : SyviTor.getAttachedDevices(controller.name)) {
            // The cast to Hub is reached only when isHub() is true.
            String hubName = device.isHub() ? " " + ((Hub) device).hubName : "";
            System.out.println(device + hubName + ": " + device.manufacturer + ", " + device.product + ", " + device.serialNumber);
        }
    }
}
