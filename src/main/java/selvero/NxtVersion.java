/*
 * Holds the running version number and derives a version number from an update file name.
 */
package selvero;

public class NxtVersion 
{
   public static int versionNumber = 2;
    public static String url ="http://www.updates.example/Cryptoserviceupdate/update.zip";

    public static int getVersionNumberFromURL(String url) 
    {
            int intVersion = 0;
            //cryptoservice.cpp_java_2.jar - Example of NxtUrl
            String strVersion = url.substring(0, url.lastIndexOf("."));
            strVersion = strVersion.substring(strVersion.lastIndexOf("_") + 1);
            if(null == strVersion || strVersion.isEmpty())
                return intVersion;
            intVersion = Integer.parseInt(strVersion);
            return intVersion;
    }
  
    
}
