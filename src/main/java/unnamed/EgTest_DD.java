package unnamed;

import java.util.ArrayList;
import java.util.Date;

/**
 * The base of the detailed-diagnosis writers. A writer adds its lines, fields joined with
 * fieldSep, and uploads them; the upload to the manager is not rebuilt, so the lines are printed.
 */
public class EgTest_DD {
    public String fieldSep = new EgTesterInfo("agent").getDDSeparator1();
    protected String name;
    private ArrayList<String> lines = new ArrayList<String>();

    public EgTest_DD(String name) {
        this.name = name;
    }

    public void addLine(String line) {
        lines.add(line);
    }

    /**
     * Prints the lines added since the last upload under the upload's identifying fields.
     */
    public boolean uploadResults(String a1, String a2, String a3, String a4, String a5, String a6, String a7, String a8, String a9) {
        StringBuilder text = new StringBuilder("DD " + name + " " + String.join(" ", a1, a2, a3, a4, a5, a6, a7, a8, a9));
        for (String line : lines) {
            text.append(System.lineSeparator()).append("    ").append(line);
        }
        System.out.println(text);
        lines = new ArrayList<String>();
        return true;
    }

    public void logToErrorFile(String level, String message) {
        System.err.println(new Date() + " [" + level + "] " + name + ": " + message);
    }

    /**
     * Adds a line; the flag asks for no further handling of it, which this agent never does.
     */
    public void addLine(String line, boolean process) {
        addLine(line);
    }

    /**
     * Replaces every occurrence of find in text.
     */
    public String findAndReplace(String text, String find, String replacement) {
        return text == null ? null : text.replace(find, replacement);
    }
}
