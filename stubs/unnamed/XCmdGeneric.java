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
     * Whether the program is in the remote folder (EgInstallInfo.getXCmdRemoteDirectory()); here,
     * in that folder on this machine or among the stand-in programs.
     */
    public boolean checkForExeOnRemote(String exe) {
        return new java.io.File(EgInstallInfo.getXCmdRemoteDirectory(), exe).isFile()
                || new java.io.File(EgUtilities.findProgram(exe)).isFile();
    }

    /**
     * Copies the program into the remote folder, replacing one already there when overwrite is set.
     */
    public void copyExeToRemote(String path, boolean overwrite) {
        try {
            java.io.File source = new java.io.File(path);
            java.io.File target = new java.io.File(EgInstallInfo.getXCmdRemoteDirectory(), source.getName());
            target.getParentFile().mkdirs();
            if (overwrite || !target.exists()) {
                java.nio.file.Files.copy(source.toPath(), target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception e) {
            System.err.println("[XCmdGeneric] could not copy " + path + ": " + e);
        }
    }
}
