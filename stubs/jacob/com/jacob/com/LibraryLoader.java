/*
 * Stand-in for jacob's LibraryLoader, off Windows (see README): the stand-in objects are plain
 * Java, so there is no native jacob library to load.
 */
package com.jacob.com;

public class LibraryLoader {

    public static void loadJacobLibrary() {
    }
}
