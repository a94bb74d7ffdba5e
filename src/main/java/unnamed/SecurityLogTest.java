package unnamed;

import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Reads the Group Policy change events (5136, 5137, 5141) that the Security log received in the
 * last measure period, with wevtutil, and queues them per reporting name in repADGPAuditTest for
 * ADGPAuditTest. Each queued event holds eight fields joined by "~*~": log name, source, date,
 * task, event id, description, keyword and computer.
 */
public class SecurityLogTest extends GenericTest {
    public static Hashtable repADGPAuditTest = new Hashtable();
    private static final String[] FIELDS = {"Log Name:", "Source:", "Date:", "Task:", "Event ID:", "Description:", "Keyword:", "Computer:"};
    private static final int DESCRIPTION = 5;

    public SecurityLogTest(String[] args) {
        super(args);
    }

    @Override
    public void computeMeasures(Hashtable hashtable) {
        String cmd = "wevtutil.exe qe Security /f:text /q:\"*[System[(EventID=5136 or EventID=5137 or EventID=5141) and TimeCreated[timediff(@SystemTime) <= " + measurePeriod + "]]]\"";
        ArrayList output = EgUtilities.createInstance().getExecOutputLines(cmd);
        ArrayList errors = (ArrayList) output.get(1);
        if (errors.size() > 0) {
            logToErrorFile("ERROR", entity, "Could not read the Security log: " + errors);
            return;
        }
        ArrayList events = new ArrayList();
        String[] values = null;
        int field = -1;
        for (Object item : (ArrayList) output.get(0)) {
            String line = ((String) item).trim();
            if (line.matches("Event\\[\\d+\\]:")) {
                addEvent(events, values);
                values = new String[FIELDS.length];
                field = -1;
                continue;
            }
            if (values == null) {
                continue;
            }
            // The description is the last field of an event and runs over several lines.
            if (field == DESCRIPTION) {
                values[DESCRIPTION] = values[DESCRIPTION] == null ? line : values[DESCRIPTION] + " " + line;
                continue;
            }
            for (int i = 0; i < FIELDS.length; i++) {
                if (line.startsWith(FIELDS[i])) {
                    values[i] = line.substring(FIELDS[i].length()).trim();
                    field = i;
                }
            }
        }
        addEvent(events, values);
        synchronized (reportingName) {
            ArrayList queued = (ArrayList) repADGPAuditTest.get(reportingName);
            if (queued == null) {
                repADGPAuditTest.put(reportingName, events);
            } else {
                queued.addAll(events);
            }
        }
    }

    /**
     * Joins an event's fields; "~" and "*" inside a field become spaces and an empty field is
     * "-", so that every field stays one token for the reader.
     */
    private static void addEvent(ArrayList events, String[] values) {
        if (values == null) {
            return;
        }
        StringBuilder event = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            String value = values[i] == null ? "" : values[i].replaceAll("[~*]", " ").trim();
            event.append(i == 0 ? "" : "~*~").append(value.length() == 0 ? "-" : value);
        }
        events.add(event.toString());
    }
}
