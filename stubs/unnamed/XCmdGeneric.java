package unnamed;

import com.egurkha.util.EgUtilities;

import java.util.ArrayList;

/**
 * Stand-in for remote command execution on a Windows host over NetBIOS, which cannot be had
 * here. The command runs on this machine through the same stand-in bin folder as local commands.
 */
public class XCmdGeneric {
    /**
     * The host is the target's NetBIOS name; the stand-in runs everything on this machine.
     */
    public XCmdGeneric(String host) {
    }

    /**
     * Returns [stdout lines, stderr lines].
     */
    public ArrayList executeRemoteCommand(String cmd) {
        return EgUtilities.createInstance().getExecOutputLines(cmd);
    }
}
