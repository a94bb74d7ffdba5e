package unnamed;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * The guest lists of a virtualization server and the commands run in its guests (as VmHelper:
 * the guests reached are this machine, so commands run locally).
 */
public class EsxHelper {
    private static final EsxHelper helper = new EsxHelper();

    public static EsxHelper getEsxHelper() {
        return helper;
    }

    public ArrayList getCommandOutput(String command) {
        return VmHelper.run(new CommandInfo(command, false));
    }

    public ArrayList getCommandOutput(ESX3iInfo esxi, VmGuest vmg, CommandInfo command) {
        return VmHelper.run(command);
    }

    /**
     * Every guest the server listed at its last discovery, templates included.
     */
    public ArrayList getAllVmGuests(EsxInfo esx) {
        return esx == null ? null : new ArrayList(esx.getVmGuests());
    }

    /**
     * The guests that are not templates and not excluded by the server's exclude patterns.
     */
    public ArrayList getRegisteredVmGuests(EsxInfo esx) {
        if (esx == null) {
            return null;
        }
        ArrayList guests = new ArrayList();
        for (Object o : esx.getVmGuests()) {
            VmGuest guest = (VmGuest) o;
            if (guest.getVmName().equalsIgnoreCase(guest.getTemplateVmName()) || isExcluded(esx, guest.getVmName())) {
                continue;
            }
            guests.add(guest);
        }
        return guests;
    }

    /**
     * User name to the names of the guests the user is logged on to, from the guests' inside
     * views.
     */
    public Hashtable getLoggedOnUsers(ArrayList vmGuests, String reportingName) {
        Hashtable users = new Hashtable();
        for (Object o : vmGuests) {
            VmGuest guest = (VmGuest) o;
            for (Object user : guest.getLoggedOnUsers()) {
                ArrayList vms = (ArrayList) users.get(user);
                if (vms == null) {
                    users.put(user, vms = new ArrayList());
                }
                vms.add(guest.getVmName());
            }
        }
        return users;
    }

    private static boolean isExcluded(EsxInfo esx, String vmName) {
        for (Object pattern : esx.getExcludeVms()) {
            if (vmName.toLowerCase().matches(("\\Q" + pattern + "\\E").replace("*", "\\E.*\\Q"))) {
                return true;
            }
        }
        return false;
    }
}
