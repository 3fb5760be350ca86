/*
 * The only Device subclass for which isHub returns true; it adds a public hubName string.
 */
package syvitor.java;

public class Hub extends Device {
    public String hubName;
}
