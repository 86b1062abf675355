/*
 * Installs an ffmpeg binary shipped in the app's assets and runs it. The constructor copies the
 * asset into the app's files directory, marks it executable and keeps its path. execute then
 * starts it with no arguments, logs its combined output line by line, and logs the exit code. Any
 * IOException or other failure is rethrown as a RuntimeException.
 */
package de.brilaro.wdg.android;

import android.content.Context;

import de.brilaro.core.io.UtilFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.slf4j.LoggerFactory;

public class AndroidFFMPEG {
    private final File mBin;

    public AndroidFFMPEG(Context context) {
        File targetDir = context.getFilesDir();
        try {
            File out = new File(targetDir, "ffmpeg");
            InputStream in = context.getAssets().open("ffmpeg");
            try {
                UtilFile.transfer(in, out);
            }finally {
                in.close();
            }

            out.setExecutable(true);
            mBin = out;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }


    }

    public void execute(){
        try {
            ProcessBuilder pb = new ProcessBuilder(mBin.getAbsolutePath());

            // Merging stderr into stdout lets one reader drain all output. Reading it fully before
            // waitFor keeps the process from blocking on a full pipe.
            pb.redirectErrorStream(true);
            Process process = pb.start();
            InputStream in = process.getInputStream();
            InputStreamReader reader = new InputStreamReader(in);
            BufferedReader lin = new BufferedReader(reader);
            try {
                String l;
                while((l = lin.readLine()) != null){
                    LoggerFactory.getLogger(getClass()).info(l);
                }
            }finally {
                lin.close();
            }
            int result = process.waitFor();
            LoggerFactory.getLogger(getClass()).info("ffmpeg is done: {}", result);


        } catch (Exception e) {
           throw new RuntimeException(e);
        }
    }
}
