/*
 * Tests SyviTor's USB enumeration against a sysfs-like tree built in a temporary folder and named
 * by the syvitor.usb.devices property, and checks that the example program reports a missing
 * native library.
 */
package syvitor.java;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * SyviTor over the syvitor stand-in, on a folder laid out as Linux's /sys/bus/usb/devices.
 */
public class SyviTorTest {

    @Rule
    public TemporaryFolder usbDevices = new TemporaryFolder();

    /**
     * Writes one attribute file in an entry folder, ending in a newline as sysfs files do; mkdirs
     * lets several attributes share one entry.
     */
    private void attribute(String entry, String file, String value) throws Exception {
        File folder = new File(usbDevices.getRoot(), entry);
        folder.mkdirs();
        Files.write(new File(folder, file).toPath(), (value + "\n").getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void controllerZeroListsItsHubsAndFunctions() throws Exception {
        // usb1 is controller 0's root hub, 1-1 a hub (class 09) on it, 1-1.2 a function (class 00)
        // behind that hub, 1-1:1.0 an interface entry, and 10-1 a device of another controller;
        // only the hub and the function are expected under usb1.
        attribute("usb1", "product", "xHCI Host Controller");
        attribute("1-1", "bDeviceClass", "09");
        attribute("1-1", "product", "USB2.0 Hub");
        attribute("1-1.2", "bDeviceClass", "00");
        attribute("1-1.2", "manufacturer", "SafeNet");
        attribute("1-1.2", "product", "Token JC");
        attribute("1-1.2", "serial", "0F1E2D");
        attribute("1-1:1.0", "bInterfaceClass", "09");
        attribute("10-1", "product", "On controller 9");
        // Set before init so it reads this folder.
        System.setProperty("syvitor.usb.devices", usbDevices.getRoot().getPath());

        assertTrue(SyviTor.init());
        HCInfo controller = SyviTor.getHostControllerInfo(0);
        assertEquals("usb1", controller.name);
        assertEquals("xHCI Host Controller", controller.rootHubName);
        Device[] devices = SyviTor.getAttachedDevices("usb1");
        // Order and count both matter: the hub first, then the function, nothing else.
        assertEquals("[Hub, Function]", java.util.Arrays.toString(devices));
        assertEquals("1-1", ((Hub) devices[0]).hubName);
        assertEquals("USB2.0 Hub", devices[0].product);
        assertArrayEquals(new String[] {"SafeNet", "Token JC", "0F1E2D"},
                new String[] {devices[1].manufacturer, devices[1].product, devices[1].serialNumber});
        // With only one controller present, index 1 and usb2 both give null.
        assertNull(SyviTor.getHostControllerInfo(1));
        assertNull(SyviTor.getAttachedDevices("usb2"));
    }

    @Test
    public void initAnswersFalseWhereTheLibraryIsNotOnThePath() throws Exception {
        // The README's example, in a JVM whose java.library.path lacks the library.
        Process example = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.library.path=" + usbDevices.getRoot(),
                "-cp", "target/classes", "examples/SyviTorExample.java").redirectErrorStream(true).start();
        // Runs the example as a source file in a new JVM whose library path is this folder, which
        // holds no native library; reading to the end waits for that JVM to close its output.
        String output = new String(example.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The whole merged output must be exactly this line, so a stack trace or any extra text
        // fails the test.
        assertEquals("The syvitor library is not on java.library.path.\n", output);
    }
}
