/*
 * Runs one fixed system binary, t2l_hit, with caller-supplied arguments and logs what it prints.
 * runCommand builds the command line, logs it on userdebug builds and hands it to execShell.
 * execShell refuses empty text or anything not starting with the binary name, runs the rest,
 * gathers its standard output into one log line and waits for it to exit. isCommandInstalled only
 * checks that the binary exists under /system/bin.
 */
package com.teltario.visualmaster;

import android.text.TextUtils;
import android.util.Log;

import com.teltario.visualmaster.config.BuildFlags;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public final class VisualMasterCommand {

    /**
     * Only index 0 is read; both the command prefix and the guard in execShell depend on it being
     * "t2l_hit".
     */
    public static final String[] commands = {"t2l_hit"};

    private static final String TAG = "VisualMasterCommand";

    public static boolean isCommandInstalled() {
        File file = new File("/system/bin/" + commands[0]);

        return file.exists();
    }

    public static void runCommand(int id, String command) {
        String execCmd = commands[0];
        // Because command is a String, the char joins as text: command "on 3" gives "t2l_hit on
        // 3".
        execCmd += ' ' + command;

        if (BuildFlags.DEBUG) {
            Log.i(TAG, "command: " + execCmd);
        }

        try {
            execShell(execCmd);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void execShell(String cmd) {

        if (TextUtils.isEmpty(cmd)) {
            return;
        }

        // Any other program name is dropped silently, so only t2l_hit can ever be started.
        if (!cmd.startsWith("t2l_hit")) {
            return;
        }

        Runtime runtime = Runtime.getRuntime();
        Process process = null;
        try {
            // Run Shell command
            process = runtime.exec(cmd);

            // Runtime.exec(String) splits the text on whitespace and starts it without a shell, so
            // quotes or pipes pass through literally. Stdout is drained before waitFor, so the
            // child cannot stall on a full pipe.
            BufferedInputStream bis = new BufferedInputStream(process.getInputStream());
            BufferedReader br = new BufferedReader(new InputStreamReader(bis));

            StringBuilder strBuilder = new StringBuilder();
            String line = "";
            while ((line = br.readLine()) != null) {
                // Lines are joined with no separator between them.
                strBuilder.append(line);
            }
            Log.i(TAG, "result :" + strBuilder.toString());

            // abnormally exit
            if (process.waitFor() != 0) {
                if (process.exitValue() == 1) {
                    Log.w(TAG, "abnormally exit!");
                }
            }

            br.close();
            bis.close();

        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            if (process != null) {
                // Runs even when reading throws, so the child process is always released.
                process.destroy();
            }
        }
    }
}
