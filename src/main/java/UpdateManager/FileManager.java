package UpdateManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File work of the update: temp folders, the download and the extraction of the package.
 */
public class FileManager {

    public File createTmpDir() {
        try {
            return Files.createTempDirectory("nxtupdate").toFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Saves the content of the URL to the file.
     */
    public boolean downloadFromUrl(URL url, String fileName) throws IOException {
        try (InputStream in = url.openStream()) {
            Files.copy(in, new File(fileName).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return true;
    }

    /**
     * Unpacks the zip file into the folder.
     */
    public void extractFile(String zipPath, String destDir) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(new File(zipPath).toPath()))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                File file = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    file.getParentFile().mkdirs();
                    Files.copy(zip, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
