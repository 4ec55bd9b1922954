/*
 * Writes timestamped INFO and ERROR lines to a per-day file in the logs folder, named
 * day.month.year.log without zero padding. A repeating task started by the constructor deletes
 * logs more than 7 days old. Once the current file's day has passed, the same task closes the
 * writer and opens a file for today. log and logError return silently while no writer exists.
 */
package de.pritenia.trash;

import cn.nukkit.Server;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Calendar;

public class Logger {

    //ATTRIBUTES
    private File file;
    private PrintWriter writer;
    private static Logger instance;
    private Calendar cal = Calendar.getInstance();

    //CONSTRUCTORS
    public Logger() {
        // Set before anything else because logError calls getInstance, which would otherwise build
        // another Logger recursively.
        instance = this;

        File folder = new File(GarbagePlugin.getInstance().getDataFolder(),"logs");
        if (!folder.exists()){
            folder.mkdir();
        }

        String name = LocalDateTime.now().getDayOfMonth() + "." + LocalDateTime.now().getMonthValue() + "." + LocalDateTime.now().getYear() + ".log";

        file = new File(folder, name);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                logError(e.getMessage());
                e.printStackTrace();
            }
        }
        try {
            // Append mode keeps the lines written by earlier starts on the same day; the second
            // argument turns on auto-flush for println.
            writer = new PrintWriter(new FileWriter(file, true), true);
            writer.println();
            writer.println(" - - - - - - - - - - - - - - - - - - - ");
            writer.println(" - - - Log of the Garbage Plugin - - - ");
            writer.println(" - - - - - Started at " + getTime() + " - - - -");
            writer.println(" - - - - - - - - - - - - - - - - - - - ");
            writer.println();
            writer.flush();
        } catch (IOException e) {
            logError(e.getMessage());
            e.printStackTrace();
        }

        //Log File Ticker: deletes logs older than 7 days and switches to a new file when the day changes
        Server.getInstance().getScheduler().scheduleRepeatingTask(GarbagePlugin.getInstance(), new Runnable(){

            @Override
            public void run() {
                // Every file in the folder is parsed by name: splitting on dots yields day, month,
                // year and log, so d[0], d[1] and d[2] feed LocalDateTime.of, and a name of any
                // other shape makes the parsing throw.
                for (File f: folder.listFiles()){

                    String[] d = f.getName().split("\\.");
                    // The span from now back to that file's midnight is negative, so negating it
                    // gives whole elapsed days, truncated; a file 8 days and some hours old yields
                    // 8 and is deleted, while one 7 days and some hours old yields 7 and stays.
                    long duration = Duration.between(LocalDateTime.now(), LocalDateTime.of(Integer.parseInt(d[2]), Integer.parseInt(d[1]), Integer.parseInt(d[0]), 0, 0)).toDays() * -1;
                    if (duration > 7){
                        f.delete();
                    }
                }

                String[] d = file.getName().split("\\.");
                long duration = Duration.between(LocalDateTime.now(), LocalDateTime.of(Integer.parseInt(d[2]), Integer.parseInt(d[1]), Integer.parseInt(d[0]), 0, 0)).toDays() * -1;
                // The value stays 0 throughout the file's own day and reaches 1 after the next
                // midnight, so the switch happens at the first run after that midnight.
                if (duration > 0){
                    log("Day is over switching to new Log File");
                    // The message above is written into the old file before it is closed.
                    writer.close();

                    String name = LocalDateTime.now().getDayOfMonth() + "." + LocalDateTime.now().getMonthValue() + "." + LocalDateTime.now().getYear() + ".log";
                    file = new File(folder, name);
                    if (!file.exists()) {
                        try {
                            file.createNewFile();
                        } catch (IOException e) {
                            logError(e.getMessage());
                            e.printStackTrace();
                        }
                    }
                    try {
                        writer = new PrintWriter(new FileWriter(file, true), true);
                    } catch (IOException e) {
                        logError(e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
        },1200);
    }

    //Methods
    public static void log(String log) {
        if (getInstance().getWriter() == null) {
            return;
        }
        getInstance().getWriter().println("[" + getTime() + "]" + " [INFO] " + log);
        getInstance().getWriter().flush();
    }

    public static void logError(String error) {
        if (getInstance().getWriter() == null) {
            return;
        }
        getInstance().getWriter().println("[" + getTime() + "]" + " [ERROR] " + error);
        getInstance().getWriter().flush();
    }

    public static String getTime() {
        // A new formatter is built on every call and gives the current wall-clock time as
        // HH:mm:ss.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        return sdf.format(Calendar.getInstance().getTime());
    }

    //GETTER || SETTER
    public static Logger getInstance() {
        if (instance == null) {
            instance = new Logger();
        }
        return instance;
    }

    public Calendar getCal() {
        return cal;
    }

    public void setCal(Calendar cal) {
        this.cal = cal;
    }

    public PrintWriter getWriter() {
        return writer;
    }

    public void setWriter(PrintWriter writer) {
        this.writer = writer;
    }
}
