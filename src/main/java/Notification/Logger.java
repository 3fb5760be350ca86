/*
 * Writes reported text to a rolling log file through the log4j root logger. On construction each
 * instance asks getCustomLogger for the root logger, which gets the named file appender added once
 * and reused afterwards; report logs at debug level, which the ALL threshold passes.
 */
package Notification;

import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

public class Logger implements Notifier{
    
    //Path of the file you want to write your log
    String logFilePath = logFile;
    Level logLevel = Level.ALL;
    String loggerName = "FileLogger";
    /**
     * Field initializers run in order, so this sees the path, level and name already assigned
     * above.
     */
    org.apache.log4j.Logger rootLogger = getCustomLogger(logFilePath, logLevel, loggerName);
    
    //Controlling variable to control the path of the log.
    private static final String logFile = "C:/temp/logs/mylog.log";

    public static String getLogFilePath()
    {
        return logFile;
    }
    
    @Override
    public void report(String data) {
        rootLogger.debug(data);
    }

    //method to add appender.
    public static org.apache.log4j.Logger getCustomLogger(String logFilePath, Level logLevel, 
                                           String loggerName) {
        org.apache.log4j.Logger rootLogger = org.apache.log4j.Logger.getRootLogger();
 
        RollingFileAppender appender = (RollingFileAppender)rootLogger
                                             .getAppender(loggerName);
        // A later call, such as from a second Logger instance, finds the appender by name and adds
        // no duplicate, so lines are not written twice.
        if (appender != null) 
            return rootLogger;

        //Create the RollingFileAppender
        RollingFileAppender fileAppender = new RollingFileAppender();
        fileAppender.setName(loggerName);
        fileAppender.setFile(logFilePath);
        fileAppender.setLayout(new PatternLayout("%d [%2F:%t:%L] - %m%n"));
        fileAppender.setThreshold(logLevel);
        fileAppender.setAppend(true);
        fileAppender.activateOptions();
        fileAppender.setImmediateFlush(true);
        // Rolls over near 100,000,000 bytes, keeping one backup file.
        fileAppender.setMaximumFileSize(100000000);
        fileAppender.setMaxBackupIndex(1);
            
            
        //Add the fileappender to root logger.
        rootLogger.addAppender(fileAppender);
        
        return rootLogger;
    }
}
