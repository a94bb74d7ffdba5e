package com.egurkha.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Runs command lines as processes. A command line is split the Windows way: double quotes group
 * text with spaces, and an unbalanced quote runs to the end of the line. The program is looked up
 * first, by its file name, in the folder named by the setting EG_STANDIN_BIN (a system property or
 * an environment variable), then on the PATH. Every call returns [stdout lines, stderr lines]; a
 * program that cannot be started gives no output and the reason as its error line.
 */
public class EgUtilities {
    private static final long TIMEOUT_SECONDS = 300;

    public static EgUtilities createInstance() {
        return new EgUtilities();
    }

    public ArrayList getExecOutputLines(String cmd) {
        return getExecOutputLines(cmd, null);
    }

    public ArrayList getExecOutputLines(String cmd, String encoding) {
        return getExecOutputLines(cmd, encoding, TIMEOUT_SECONDS * 1000L);
    }

    /**
     * The same, stopping a program that runs longer than timeoutMillis; its lines so far are kept.
     */
    public ArrayList getExecOutputLines(String cmd, String encoding, long timeoutMillis) {
        List<String> words = splitCommandLine(cmd);
        ArrayList result = new ArrayList();
        ArrayList<String> out = new ArrayList<String>();
        ArrayList<String> err = new ArrayList<String>();
        result.add(out);
        result.add(err);
        if (words.isEmpty()) {
            err.add("No command given");
            return result;
        }
        words.set(0, findProgram(words.get(0)));
        Charset charset = encoding == null || encoding.length() == 0 ? Charset.defaultCharset() : Charset.forName(encoding);
        try {
            Process process = new ProcessBuilder(words).start();
            process.getOutputStream().close();
            FutureTask<List<String>> outLines = readInBackground(process.getInputStream(), charset);
            FutureTask<List<String>> errLines = readInBackground(process.getErrorStream(), charset);
            boolean finished = process.waitFor(timeoutMillis, TimeUnit.MILLISECONDS);
            if (!finished) {
                process.destroyForcibly();
            }
            out.addAll(outLines.get());
            err.addAll(errLines.get());
            if (!finished) {
                err.add("Timed out: " + cmd);
            }
        } catch (Exception e) {
            err.add(e.getMessage() == null ? e.toString() : e.getMessage());
        }
        return result;
    }

    /**
     * Runs a PowerShell command or script path through powershell.exe.
     */
    public ArrayList getExecOutputLinesForPSCommand(String cmd) {
        return getExecOutputLines("powershell.exe -NoProfile -ExecutionPolicy Bypass -Command \"" + cmd + "\"");
    }

    public static List<String> splitCommandLine(String cmd) {
        ArrayList<String> words = new ArrayList<String>();
        if (cmd == null) {
            return words;
        }
        StringBuilder word = new StringBuilder();
        boolean quoted = false;
        boolean inWord = false;
        for (char c : cmd.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                inWord = true;
            } else if (Character.isWhitespace(c) && !quoted) {
                if (inWord) {
                    words.add(word.toString());
                    word.setLength(0);
                    inWord = false;
                }
            } else {
                word.append(c);
                inWord = true;
            }
        }
        if (inWord) {
            words.add(word.toString());
        }
        return words;
    }

    /**
     * The stand-in of the program's file name when the stand-in folder holds one, else the
     * program as given.
     */
    public static String findProgram(String program) {
        String bin = com.eg.EgInstallInfo.getSetting("EG_STANDIN_BIN");
        if (bin != null) {
            String name = program.substring(Math.max(program.lastIndexOf('/'), program.lastIndexOf('\\')) + 1);
            File standIn = new File(bin, name);
            if (standIn.isFile()) {
                return standIn.getAbsolutePath();
            }
        }
        return program;
    }

    private static FutureTask<List<String>> readInBackground(InputStream stream, Charset charset) {
        FutureTask<List<String>> task = new FutureTask<List<String>>(() -> readLines(stream, charset));
        Thread thread = new Thread(task, "exec-reader");
        thread.setDaemon(true);
        thread.start();
        return task;
    }

    private static List<String> readLines(InputStream stream, Charset charset) {
        ArrayList<String> lines = new ArrayList<String>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, charset))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } catch (IOException e) {
            lines.add(e.getMessage());
        }
        return lines;
    }

    /**
     * Runs a command line as it is given, whether it starts with powershell.exe or with eGRunAS.exe
     * (which runs the rest of the line as another Windows user); [stdout lines, stderr lines].
     */
    public ArrayList getExecOutputLinesFromeGRunas(String cmdLine) {
        return getExecOutputLines(cmdLine);
    }

    /**
     * Runs a PowerShell command in the shell that the console file sets up (snap-ins such as the
     * Exchange Management Shell's).
     */
    public ArrayList getExecOutputLinesForPSCommand(String psConsoleFile, String cmd) {
        return getExecOutputLines("powershell.exe -NoProfile -PSConsoleFile \"" + psConsoleFile + "\" -Command \"" + cmd + "\"");
    }
}
