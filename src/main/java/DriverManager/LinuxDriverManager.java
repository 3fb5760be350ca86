/*
 * Holds a main method and a static execute method, both with empty bodies.
 */
package DriverManager;

public class LinuxDriverManager {

	public static void main(String[] args) {
	}
	public static void execute(){
	}
}
