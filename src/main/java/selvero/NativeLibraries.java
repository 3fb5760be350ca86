package selvero;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Lists the native libraries loaded in this JVM, from the JDK's own list. Reading it needs
 * java.base/jdk.internal.loader opened to this code (Add-Opens in the jar's manifest).
 */
public class NativeLibraries {

    private final Field loadedLibraryNames;

    public NativeLibraries() throws NoSuchFieldException {
        try {
            loadedLibraryNames = Class.forName("jdk.internal.loader.NativeLibraries").getDeclaredField("loadedLibraryNames");
        } catch (ClassNotFoundException e) {
            throw new NoSuchFieldException(e.getMessage());
        }
        loadedLibraryNames.setAccessible(true);
    }

    public List<String> getLoadedLibraries() {
        try {
            Collection<String> names = (Collection<String>) loadedLibraryNames.get(null);
            synchronized (names) {
                return new ArrayList<String>(names);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
