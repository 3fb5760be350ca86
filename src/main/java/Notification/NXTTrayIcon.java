/*
 * Puts an icon with a one-item menu into the system tray; choosing System Info calls
 * SystemInfo.show(). Where the tray is unsupported or refuses the icon, a message is printed and
 * the method returns without an icon.
 */
package Notification;

import java.awt.AWTException;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.image.BufferedImage;

/**
 * The running service's icon in the system tray; its menu shows the system information.
 */
public class NXTTrayIcon {

    public static void showTrayIcon() {
        if (!SystemTray.isSupported()) {
            System.out.println("System tray is not supported.");
            return;
        }
        PopupMenu menu = new PopupMenu();
        MenuItem systemInfoItem = new MenuItem("System Info");
        // The listener runs on the AWT event thread when the item is chosen.
        systemInfoItem.addActionListener(e -> SystemInfo.show());
        menu.add(systemInfoItem);
        // Blank placeholder image.
        TrayIcon trayIcon = new TrayIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "Nxtcrypto service", menu);
        try {
            SystemTray.getSystemTray().add(trayIcon);
        } catch (AWTException e) {
            System.out.println("Tray icon could not be added: " + e.getMessage());
        }
    }
}
