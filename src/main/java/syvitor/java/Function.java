/*
 * Non-hub device: it adds no members, so isHub returns false.
 */
package syvitor.java;

public class Function extends Device {

}
