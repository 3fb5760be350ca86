package UpdateManager;

import selvero.NxtVersion;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NxtUpdateManager {

    //Save the update package with this name.
    private final String fileName = "update.zip";

    //I am depending on this file, dont modify it if your are unaware about it.
    private final String statusFileName = "status";

    //Installation path, where the files are to be updated.
    private String installationPath = "";

    //URL from where the file has to be downloaded.
    private URL url = null;

    private String processPath = "";

    public NxtUpdateManager() {
    }

    public NxtUpdateManager(String data) {
        try {
            url = new URL(data);
        } catch (MalformedURLException ex) {
            Logger.getLogger(NxtUpdateManager.class.getName()).log(Level.SEVERE, null, ex);
            url = null;
        }
    }

    private void initialize() {
        try {
            String path = NxtUpdateManager.class.getProtectionDomain().getCodeSource().getLocation().getPath();
            path = URLDecoder.decode(path, "UTF-8");
            Logger.getLogger(NxtUpdateManager.class.getName()).log(Level.SEVERE, "Path : " + path);
            int index = path.lastIndexOf("/");
            installationPath = path.substring(1, index);

            processPath = "ExecuteInBackground.vbs";

            installationPath = installationPath + File.separator + "../";
            System.out.println("Installation path : " + installationPath);
            if (null == url) {
                url = new URL(NxtVersion.url);
            }
            System.out.println("url : " + url);
        } catch (IOException ex) {
            Logger.getLogger(NxtUpdateManager.class.getName()).log(Level.SEVERE, null, ex);
            try {
                url = new URL(NxtVersion.url);
            } catch (MalformedURLException ex1) {
                Logger.getLogger(NxtUpdateManager.class.getName()).log(Level.SEVERE, null, ex1);
                url = null;
            }
        }
    }

    /**
     * This function will start the update process.
     */
    public void startUpdate() {
        initialize();
        if (null == url) // Checking if file download url is available or not.
        {
            return;
        }

        /* 
        * FileManager is used to do the file operations like create temp dir, create temp files
        * extracting the files etc.
         */
        FileManager fManager = new FileManager();

        /*
        * This will create a temp dir to save the files. 
        * Later this directory should be deleted.
         */
        File tempDir = fManager.createTmpDir();

        File unzipDir = fManager.createTmpDir();

        //Creating a zip file in previously created temp dir.
        String tempFileName = tempDir + File.separator + fileName;
        boolean bDownload = false;
        try {
            //Downloading the server update package and saving it in the temp location.
            bDownload = fManager.downloadFromUrl(url, tempFileName);
        } catch (IOException ex) {
            Logger.getLogger(NxtUpdateManager.class.getName()).log(Level.SEVERE, null, ex);
        }

        if (bDownload) {
            try {
                //Extract the server update package in a separate temp location.
                fManager.extractFile(tempFileName, unzipDir.toString());
                // Calculate the installation directory. 
                String path = NxtUpdateManager.class.getProtectionDomain().getCodeSource().getLocation().getPath();
                String decodedPath = URLDecoder.decode(path, "UTF-8");
                int index = decodedPath.lastIndexOf("SelveRo");
                installationPath = decodedPath.substring(1, index);
                try {
                    String fullPath = null;
                    File[] listFiles = unzipDir.listFiles();
                    for (File listFile : listFiles) {
                        if (listFile.isDirectory()) {
                            fullPath = listFile.getAbsolutePath() + File.separator;
                        }
                    }
                    Runtime.getRuntime().exec(new String[] {"cmd", "/c", "start", "/B", "update.bat", fullPath, "."}, null, new File(installationPath));
                    Thread.sleep(1000);
                } catch (Exception e) {
                    System.out.println(e);
                }

            } catch (IOException ex) {
                Logger.getLogger(NxtUpdateManager.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        // The package goes; its extracted files are left to update.bat.
        new File(tempFileName).delete();
        tempDir.delete();
    }

    public boolean isUpdatedRecently() {
        boolean bRet = false;
        initialize();
        File statusFile = new File(installationPath + File.separator + statusFileName);
        if (statusFile.exists()) {
            bRet = true;
            statusFile.delete();
        }
        return bRet;
    }

    private void log(String message) {
        Logger.getLogger(NxtUpdateManager.class.getName()).log(Level.SEVERE, message);
    }
}
