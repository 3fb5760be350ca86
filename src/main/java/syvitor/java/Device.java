/*
 * Device record with public string fields; whether the concrete subclass is Hub decides hub
 * status.
 */
package syvitor.java;

public abstract class Device {

    public boolean isHub() {
        return this instanceof Hub;
    }

    @Override
    public String toString() {
        // Any subclass other than Hub, not only Function, prints as Function.
        return isHub() ? "Hub" : "Function";
    }

    public String manufacturer;
    public String product;
    public String serialNumber;
}
