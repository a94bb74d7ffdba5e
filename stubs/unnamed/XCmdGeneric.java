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

    /**
     * Whether the program is in the remote folder: here, whether this machine has it (a stand-in
     * program, or a file in the remote folder).
     */
    public boolean checkForExeOnRemote(String exe) {
        String path = com.eg.EgInstallInfo.getXCmdRemoteDirectory() + exe;
        return new java.io.File(path).isFile() || new java.io.File(EgUtilities.findProgram(path)).isFile();
    }

    /**
     * Copies the program into the remote folder, replacing an older copy when asked.
     */
    public void copyExeToRemote(String path, boolean overwrite) {
        java.io.File source = new java.io.File(path);
        java.io.File target = new java.io.File(com.eg.EgInstallInfo.getXCmdRemoteDirectory(), source.getName());
        try {
            if (overwrite || !target.exists()) {
                target.getParentFile().mkdirs();
                java.nio.file.Files.copy(source.toPath(), target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception e) {
            System.err.println("[XCmdGeneric] Could not copy " + path + ": " + e);
        }
    }
}
