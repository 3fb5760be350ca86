package DriverManager;

public class TestClass {

	/**
	 * @param args the command line arguments
	 */
	public static void main(String[] args) {
	}
}
