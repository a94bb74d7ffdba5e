/*
 * Takes the directory audit event strings queued for this reporting name in
 * SecurityLogTest.repADGPAuditTest and empties that queue. It parses each event into a
 * "~!~"-joined record and files it by event ID into the modify, creation or delete list. Each
 * record is enriched with Group Policy details (display name, owner, computer version) fetched
 * through the PowerShell get-gpo command. Those details are cached per GUID in Check_Guid_Hash for
 * the rest of the call. The reported measures are the creation count, the number of GUIDs whose
 * details were fetched, and the delete count.
 */
package unnamed;

import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class ADGPAuditTest
extends GenericTest {
    /**
     * These record lists are rebuilt at the start of every computeMeasures and stay filled until
     * the next call or freeTest.
     */
    public ArrayList Creation_list_DD = new ArrayList();
    public ArrayList Modify_list_DD = new ArrayList();
    public ArrayList Delete_list_DD = new ArrayList();
    /**
     * Maps a GUID to a one-element list holding "displayName~!~owner~!~computerVersion". Its size
     * becomes the second measure.
     */
    Hashtable Check_Guid_Hash = new Hashtable();
    private boolean isDebugOn = false;

    public ADGPAuditTest(String[] args) {
        super(args);
        this.setMeasureCount(this.measureCount);
        this.isNewDynamicInfoTest = true;
    }

    @Override
    public void freeTest() {
        this.Creation_list_DD = new ArrayList();
        this.Modify_list_DD = new ArrayList();
        this.Delete_list_DD = new ArrayList();
        this.Check_Guid_Hash = new Hashtable();
    }

    @Override
    public void computeMeasures(Hashtable hashtable) {
        this.Creation_list_DD = new ArrayList();
        this.Modify_list_DD = new ArrayList();
        this.Delete_list_DD = new ArrayList();
        this.Check_Guid_Hash = new Hashtable();
        ArrayList eventList = null;
        String lock = this.reportingName;
        synchronized (lock) {
            Hashtable eventTable = SecurityLogTest.repADGPAuditTest;
            if (this.isDebugOn) {
                System.out.println("[ADGPAuditTest] Event Table ===> " + eventTable);
            }
            if (eventTable != null && eventTable.size() > 0 && eventTable.containsKey(this.reportingName)) {
                // The list is cloned and then replaced with an empty one, so the events taken here
                // are not read again on the next call.
                ArrayList pendingEvents = (ArrayList)eventTable.get(this.reportingName);
                if (pendingEvents != null && pendingEvents.size() > 0) {
                    eventList = (ArrayList)pendingEvents.clone();
                }
                SecurityLogTest.repADGPAuditTest.put(this.reportingName, new ArrayList());
            }
        }
        try {
            double createdCount = 0.0;
            double gpoCount = 0.0;
            double deletedCount = 0.0;
            if (this.isDebugOn) {
                System.out.println("[ADGPAuditTest] eventList ===> " + eventList);
            }
            // When nothing is queued, the method returns before addNewMeasure, so no measure row
            // is added this cycle.
            if (eventList == null || eventList.size() == 0) {
                System.out.println("[ADGPAuditTest] eventList is empty so it will return !!!");
                return;
            }
            int eventCount = eventList.size();
            for (int i = 0; i < eventCount; ++i) {
                try {
                String command = "";
                String guid = "";
                String objectName = "-";
                String displayName = "-";
                String messageHeader = "-";
                String owner = "-";
                String computerVersion = "-";
                String correlationId = "-";
                String event = (String)eventList.get(i);
                if (event == null || event.trim().length() == 0) continue;
                event = event.trim();
                // StringTokenizer treats '~' and '*' each as a separate delimiter, not the
                // three-character sequence, and it skips empty fields. A field containing either
                // character is therefore split and shifts the later fields.
                StringTokenizer fieldTokenizer = new StringTokenizer(event, "~*~");
                // Fields in order are four values copied into the record, the event ID, the
                // message text, one more copied value, and an eighth that is discarded. Any
                // further tokens are ignored.
                if (fieldTokenizer.countTokens() >= 8) {
                    String token1 = fieldTokenizer.nextToken().trim();
                    String token2 = fieldTokenizer.nextToken().trim();
                    String token3 = fieldTokenizer.nextToken().trim();
                    String token4 = fieldTokenizer.nextToken().trim();
                    String eventId = fieldTokenizer.nextToken().trim();
                    String message = fieldTokenizer.nextToken().trim();
                    String token7 = fieldTokenizer.nextToken().trim();
                    fieldTokenizer.nextToken().trim();
                    if (message.indexOf("Subject:") > -1) {
                        // The header is the text before "Subject:", minus the one character just
                        // before that label.
                        messageHeader = message.substring(0, message.indexOf("Subject:") - 1);
                    }
                    int objectIndex = message.indexOf("Object:");
                    int attributeIndex = message.indexOf("Attribute:");
                    int operationIndex = message.indexOf("Operation:");
                    String objectText = null;
                    if (objectIndex > -1 && attributeIndex > -1) {
                        // The offset of 7 skips "Object:", and the -1 drops the character before
                        // the next label.
                        objectText = message.substring(objectIndex + 7, attributeIndex - 1);
                    } else if (objectIndex > -1 && operationIndex > 0) {
                        objectText = message.substring(objectIndex + 7, operationIndex - 1);
                    }
                    if (objectText != null && objectText.trim().length() > 0) {
                        String trimmedObject = objectText.trim();
                        if (trimmedObject.indexOf("DN:") > -1) {
                            String distinguishedName = trimmedObject.substring(trimmedObject.indexOf("DN:") + 3);
                            if (distinguishedName != null && distinguishedName.trim().length() > 0) {
                                distinguishedName = distinguishedName.trim();
                                if (distinguishedName.startsWith("OU")) {
                                    // For an OU the GPO GUID is taken from the linked LDAP path in the attribute value
                                    if (attributeIndex > -1 && operationIndex > -1) {
                                        // The offset of 10 skips "Attribute:". On the next line,
                                        // the offset of 10 from "LDAP:" drops that label and the
                                        // five characters after it.
                                        String attributeText = message.substring(attributeIndex + 10, operationIndex - 1);
                                        if (attributeText.indexOf("LDAP:") > -1) {
                                            String ldapPath = attributeText.substring(attributeText.indexOf("LDAP:") + 10);
                                            if (ldapPath != null && ldapPath.trim().length() > 0) {
                                                ldapPath = ldapPath.trim();
                                                StringTokenizer pathTokenizer = new StringTokenizer(ldapPath, ",");
                                                // The first comma-separated part, minus its first
                                                // and last characters, becomes the GUID.
                                                objectName = pathTokenizer.nextToken();
                                                guid = objectName.substring(1, objectName.length() - 1);
                                                command = "get-gpo -Guid " + guid;
                                            }
                                        }
                                    }
                                } else {
                                    StringTokenizer nameTokenizer = new StringTokenizer(distinguishedName, ",");
                                    String firstPart = nameTokenizer.nextToken();
                                    // For a first part such as "CN={G}", objectName is "{G}"
                                    // (after the three-character prefix) and guid is "G" (dropping
                                    // the brace pair).
                                    objectName = firstPart.substring(3);
                                    guid = firstPart.substring(4, firstPart.length() - 1);
                                    command = "get-gpo -Guid " + guid;
                                }
                            }
                        }
                        // isGuid rejects text that is not in 8-4-4-4-12 hex form, so get-gpo never
                        // runs for a malformed value.
                        if (command != null && command.trim().length() > 0 && this.isGuid(guid)) {
                            // GPO details are fetched once per GUID and cached for the rest of this run
                            if (this.Check_Guid_Hash != null && this.Check_Guid_Hash.containsKey(guid)) {
                                ArrayList cachedDetails = (ArrayList)this.Check_Guid_Hash.get(guid);
                                if (cachedDetails == null) {
                                    cachedDetails = new ArrayList();
                                }
                                String details = (String)cachedDetails.get(0);
                                // The "~!~" delimiters act as single characters and empty fields
                                // are skipped. With fewer than three tokens, the "-" defaults are
                                // kept.
                                StringTokenizer detailTokenizer = new StringTokenizer(details, "~!~");
                                if (detailTokenizer.countTokens() >= 3) {
                                    displayName = detailTokenizer.nextToken();
                                    owner = detailTokenizer.nextToken();
                                    computerVersion = detailTokenizer.nextToken();
                                }
                            } else {
                                ArrayList commandOutput = EgUtilities.createInstance().getExecOutputLinesForPSCommand(command.trim());
                                // Output is used only when both the output element and the error
                                // element are present.
                                if (commandOutput != null && commandOutput.size() >= 2) {
                                    ArrayList outList = (ArrayList)commandOutput.get(0);
                                    if (this.isDebugOn) {
                                        System.out.println("[ADGPAuditTest] Powershell command outList  : " + outList);
                                    }
                                    if (outList != null && outList.size() > 0) {
                                        int lineCount = outList.size();
                                        for (int j = 0; j < lineCount; ++j) {
                                            String line = (String)outList.get(j);
                                            if (line == null || line.trim().length() == 0) continue;
                                            line = line.trim();
                                            if (line.startsWith("DisplayName")) {
                                                // The value is the text after the first colon, left
                                                // untrimmed.
                                                displayName = line.substring(line.indexOf(":") + 1);
                                            }
                                            if (line.startsWith("Owner")) {
                                                owner = line.substring(line.indexOf(":") + 1);
                                            }
                                            if (!line.startsWith("ComputerVersion")) continue;
                                            computerVersion = line.substring(line.indexOf(":") + 1);
                                        }
                                        // Details are cached only when get-gpo printed at least
                                        // one line. Otherwise, the GUID is queried again for later
                                        // events and is not counted.
                                        String details = displayName + "~!~" + owner + "~!~" + computerVersion;
                                        ArrayList<String> detailList = new ArrayList<String>();
                                        detailList.add(details);
                                        this.Check_Guid_Hash.put(guid, detailList);
                                    }
                                }
                            }
                        }
                    }
                    if (message.indexOf("Correlation ID:") > -1) {
                        // The offset of 15 skips "Correlation ID:". The first whitespace-separated
                        // word, minus its first and last characters, becomes the ID; for example,
                        // "{abc}" gives "abc".
                        String correlationText = message.substring(message.indexOf("Correlation ID:") + 15);
                        if (correlationText != null && correlationText.trim().length() > 0) {
                            correlationText = correlationText.trim();
                            StringTokenizer correlationTokenizer = new StringTokenizer(correlationText);
                            String correlationToken = correlationTokenizer.nextToken();
                            correlationId = correlationToken.substring(1, correlationToken.length() - 1);
                        }
                    }
                    // Record layout: event ID, the first four fields, header, the seventh field,
                    // display name, object name, owner, computer version and correlation ID.
                    String record = eventId + "~!~" + token1 + "~!~" + token2 + "~!~" + token3 + "~!~" + token4 + "~!~" + messageHeader + "~!~" + token7 + "~!~" + displayName + "~!~" + objectName + "~!~" + owner + "~!~" + computerVersion + "~!~" + correlationId;
                    if (eventId.equalsIgnoreCase("5136")) {
                        this.Modify_list_DD.add(record);
                        continue;
                    }
                    if (eventId.equalsIgnoreCase("5137")) {
                        this.Creation_list_DD.add(record);
                        continue;
                    }
                    // Events with any other ID are parsed but not recorded.
                    if (!eventId.equalsIgnoreCase("5141")) continue;
                    this.Delete_list_DD.add(record);
                }
                }
                catch (Exception eventException) {
                    eventException.printStackTrace();
                }
            }
            // Because the hash is reset at the start of each call, this counts the distinct GUIDs
            // fetched during this call only.
            if (this.Check_Guid_Hash != null && this.Check_Guid_Hash.size() > 0) {
                gpoCount = this.Check_Guid_Hash.size();
            }
            if (this.Creation_list_DD != null && this.Creation_list_DD.size() > 0) {
                createdCount = this.Creation_list_DD.size();
            }
            if (this.Delete_list_DD != null && this.Delete_list_DD.size() > 0) {
                deletedCount = this.Delete_list_DD.size();
            }
            // The measure order is creations, fetched GPO count, and deletions. The modify list is
            // filled but not counted here.
            ArrayList<Double> measureList = new ArrayList<Double>();
            measureList.add(new Double(createdCount));
            measureList.add(new Double(gpoCount));
            measureList.add(new Double(deletedCount));
            if (this.isDebugOn) {
                System.out.println("[ADGPAuditTest] measureList  ===> " + measureList);
            }
            this.addNewMeasure(measureList);
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Braces must already be stripped, because the pattern allows only hex digits and hyphens.
     */
    private boolean isGuid(String value) {
        return value != null && value.matches("[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}");
    }
}
