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
     * Whether the file is in the remote script folder, here the local folder
     * EgInstallInfo.getXCmdRemoteDirectory().
     */
    public boolean checkForExeOnRemote(String fileName) {
        return new java.io.File(EgInstallInfo.getXCmdRemoteDirectory(), fileName).isFile();
    }

    /**
     * Copies the local file into the remote script folder, replacing a copy there when overwrite
     * is set.
     */
    public void copyExeToRemote(String localPath, boolean overwrite) throws java.io.IOException {
        java.nio.file.Path source = java.nio.file.Paths.get(localPath);
        java.nio.file.Path folder = java.nio.file.Paths.get(EgInstallInfo.getXCmdRemoteDirectory());
        java.nio.file.Files.createDirectories(folder);
        java.nio.file.Path target = folder.resolve(source.getFileName());
        if (overwrite) {
            java.nio.file.Files.copy(source, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } else if (!java.nio.file.Files.exists(target)) {
            java.nio.file.Files.copy(source, target);
        }
    }
}
