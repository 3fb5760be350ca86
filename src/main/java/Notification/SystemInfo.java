/*
 * Collects OS name, architecture, version, processor count, physical memory, local IP and MAC
 * address in two forms: text that getMessage joins and show displays in a Swing dialog, or JSON
 * objects from getSystemInfo and getNetworkInfo. The text and JSON paths repeat the same lookups
 * separately and share no state. Missing values are dropped or left blank, and the network lookups
 * also print to standard output.
 */
package Notification;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Map;

import javax.swing.JOptionPane;

import org.json.simple.JSONObject;

public class SystemInfo {

    /**
     * Method to show the system and network info to user.
     */
    public static void show() {
        // A null parent gives the dialog no owner frame; the modal call blocks until the user
        // closes it.
        JOptionPane.showMessageDialog(null, getMessage());
    }

    /**
     * Method to get the system info as message.
     *
     * @return system info
     */
    public static String getMessage() {

        // Network info is fetched first, printing its console lines, yet the message places system
        // lines before network lines.
        String networkMessage = _getNetworkInfo();
        String systemMessage = _getSystemInfo();

        String message = "Following is system and network information:\n"
                + systemMessage
                + networkMessage;
        return message;
    }

    /**
     * Method to get the system information.
     *
     * @return String : system info
     */
    private static String _getSystemInfo() {
        RuntimeMXBean runtimeBean = ManagementFactory.getRuntimeMXBean();

        Map<String, String> systemProperties = runtimeBean.getSystemProperties();
        String message = "";
        // Each line is added only when its key exists, so a missing property drops the line rather
        // than printing null.
        if (systemProperties.containsKey("os.name")) {
            message += "OS Name: " + systemProperties.get("os.name") + "\n";
        }

        if (systemProperties.containsKey("os.arch")) {
            message += "OS Architecture: " + systemProperties.get("os.arch") + "\n";
        }

        if (systemProperties.containsKey("os.version")) {
            message += "OS Version: " + systemProperties.get("os.version") + "\n";
        }

        // Read from the process environment, not the JVM; an unset or empty variable omits the
        // line.
        String noOfProcessors = System.getenv("NUMBER_OF_PROCESSORS");
        if (noOfProcessors != null && !"".equals(noOfProcessors)) {
            message += "Number of processors: " + noOfProcessors + "\n";
        }

        // The cast to the com.sun.management interface exposes the total physical memory in bytes;
        // zero or less takes the fallback line.
        long memorySize = ((OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getTotalPhysicalMemorySize();
        if (memorySize > 0) {
            message += "RAM size: " + memorySize + "\n";
        } else {
            message += "RAM size: Cant compute the RAM size\n";
        }

        return message;
    }

    /**
     * Method to get the system information.
     *
     * @return JSONObject : system info
     */
    public static JSONObject getSystemInfo() {
        RuntimeMXBean runtimeBean = ManagementFactory.getRuntimeMXBean();

        JSONObject retObj = new JSONObject();
        Map<String, String> systemProperties = runtimeBean.getSystemProperties();
        if (systemProperties.containsKey("os.name")) {
            // Keys differ from the text labels, e.g. osArc and numProc, so readers of this object
            // must use these exact names.
            retObj.put("osName", systemProperties.get("os.name"));
        }

        if (systemProperties.containsKey("os.arch")) {
            retObj.put("osArc", systemProperties.get("os.arch"));
        }

        if (systemProperties.containsKey("os.version")) {
            retObj.put("osVersion", systemProperties.get("os.version"));
        }

        String noOfProcessors = System.getenv("NUMBER_OF_PROCESSORS");
        if (noOfProcessors != null && !"".equals(noOfProcessors)) {
            retObj.put("numProc", noOfProcessors);
        }

        long memorySize = ((OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getTotalPhysicalMemorySize();
        if (memorySize > 0) {
            // Stored as a long rather than a string, and left out when not positive.
            retObj.put("RAM", memorySize);
        }
        return retObj;
    }

    /**
     * Method to get the network information : IP address and MAC address.
     *
     * @return string : IP address and MAC address
     */
    private static String _getNetworkInfo() {
        // Start empty so that, if a lookup throws, the message still carries both lines with blank
        // values.
        InetAddress ip = null;
        String ipAddress = "";
        String macAddress = "";
        try {

            ip = InetAddress.getLocalHost();
            ipAddress = ip.getHostAddress();
            System.out.println("Current IP address : " + ipAddress);

            NetworkInterface network = NetworkInterface.getByInetAddress(ip);

            // With no matching interface, or no hardware address returned, mac stays null and the
            // loop condition yields an empty string.
            byte[] mac = network == null ? null : network.getHardwareAddress();

            System.out.print("Current MAC address : ");

            StringBuilder sb = new StringBuilder();
            for (int i = 0; mac != null && i < mac.length; i++) {
                // Each byte becomes two uppercase hex digits with a dash after all but the last; a
                // byte of -1 prints as FF, since hex formatting of a byte is unsigned.
                sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : ""));
            }
            macAddress = sb.toString();
            System.out.println(macAddress);

        } catch (UnknownHostException e) {

            // Failures are only printed; whatever was set before the exception is still returned.
            e.printStackTrace();

        } catch (SocketException e) {

            e.printStackTrace();

        }

        String message = "Current IP address : " + ipAddress + "\n"
                + "Current MAC address : " + macAddress + "\n";

        return message;
    }

    /**
     * Method to get the network information : IP address and MAC address.
     *
     * @return JSONObject : IP address and MAC address
     */
    public static JSONObject getNetworkInfo() {
        InetAddress ip = null;
        String ipAddress = "";
        String macAddress = "";
        JSONObject retObj = new JSONObject();
        try {

            ip = InetAddress.getLocalHost();
            ipAddress = ip.getHostAddress();
            System.out.println("Current IP address : " + ipAddress);
            // Put at once, so the IP stays in the result even if the interface query then throws.
            retObj.put("ipAddress", ipAddress);
            NetworkInterface network = NetworkInterface.getByInetAddress(ip);

            byte[] mac = network == null ? null : network.getHardwareAddress();

            System.out.print("Current MAC address : ");

            StringBuilder sb = new StringBuilder();
            for (int i = 0; mac != null && i < mac.length; i++) {
                sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : ""));
            }
            macAddress = sb.toString();
            // An absent hardware address still stores an empty string; only an earlier exception
            // leaves this key out.
            retObj.put("macAddress", macAddress);
            System.out.println(macAddress);

        } catch (UnknownHostException e) {

            e.printStackTrace();

        } catch (SocketException e) {

            e.printStackTrace();

        }

        // Empty if getLocalHost failed.
        return retObj;
    }
}
