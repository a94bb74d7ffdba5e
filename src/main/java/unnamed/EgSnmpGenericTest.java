package unnamed;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.DefaultPDUFactory;
import org.snmp4j.util.TreeEvent;
import org.snmp4j.util.TreeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The base of the tests that read an SNMP agent on the target. The test's arguments give the
 * agent's port (-snmpPort, 161 when absent), version (-snmpVersion: v1, else v2c) and community
 * (-snmpCommunity, "public" when absent). {@link #runSnmpCmdForOid(String)} walks a subtree.
 */
public class EgSnmpGenericTest extends GenericTest {
    private static final long TIMEOUT_MS = 2000;

    public String snmpPortNo;
    public String snmpVersion;
    public String community;
    /** After a walk: the instance part of each row's OID after the walked OID, such as "36". */
    public String[] lhs = new String[0];
    /** After a walk: each row's value as text; an OID value in dotted form. */
    public String[] rhs = new String[0];

    public EgSnmpGenericTest(String[] args) {
        super(args);
        snmpPortNo = getValueForParam("snmpPort");
        snmpVersion = getValueForParam("snmpVersion");
        community = getValueForParam("snmpCommunity");
    }

    /**
     * Walks the subtree under oid on the target's agent and fills lhs and rhs with its rows, in
     * order. False, with both empty, when the agent does not answer, reports an error, or the
     * subtree has no rows.
     */
    public boolean runSnmpCmdForOid(String oid) {
        lhs = new String[0];
        rhs = new String[0];
        OID root = new OID(oid.startsWith(".") ? oid.substring(1) : oid);
        String port = snmpPortNo == null || snmpPortNo.trim().length() == 0 ? "161" : snmpPortNo.trim();
        Address address = GenericAddress.parse("udp:" + targetHost + "/" + port);
        CommunityTarget<Address> target = new CommunityTarget<Address>(address, new OctetString(community == null ? "public" : community));
        boolean v1 = snmpVersion != null && (snmpVersion.equalsIgnoreCase("v1") || snmpVersion.equals("1"));
        target.setVersion(v1 ? SnmpConstants.version1 : SnmpConstants.version2c);
        target.setTimeout(TIMEOUT_MS);
        target.setRetries(1);
        try (Snmp snmp = new Snmp(new DefaultUdpTransportMapping())) {
            snmp.listen();
            TreeUtils walker = new TreeUtils(snmp, new DefaultPDUFactory(v1 ? PDU.GETNEXT : PDU.GETBULK));
            List<TreeEvent> events = walker.getSubtree(target, root);
            ArrayList<String> names = new ArrayList<String>();
            ArrayList<String> values = new ArrayList<String>();
            for (TreeEvent event : events) {
                if (event == null) {
                    continue;
                }
                if (event.isError()) {
                    logToErrorFile("ERROR", entity, "SNMP walk of " + oid + " failed: " + event.getErrorMessage());
                    return false;
                }
                VariableBinding[] bindings = event.getVariableBindings();
                for (int i = 0; bindings != null && i < bindings.length; i++) {
                    if (bindings[i] == null || !bindings[i].getOid().startsWith(root) || bindings[i].isException()) {
                        continue;
                    }
                    int[] instance = bindings[i].getOid().getValue();
                    names.add(new OID(java.util.Arrays.copyOfRange(instance, root.size(), instance.length)).toDottedString());
                    values.add(bindings[i].getVariable().toString());
                }
            }
            lhs = names.toArray(new String[0]);
            rhs = values.toArray(new String[0]);
            return lhs.length > 0;
        } catch (Exception e) {
            logToErrorFile("ERROR", entity, "SNMP walk of " + oid + " failed: " + e);
            return false;
        }
    }

    /**
     * The text with every occurrence of find replaced.
     */
    public String replace(String text, String find, String replacement) {
        return text == null ? null : text.replace(find, replacement);
    }
}
