package unnamed;

/**
 * The operating system a guest reports: its name and whether it is a server with the desktop
 * experience.
 */
public class VmGuestOsInfo {
    private final String osName;
    private final boolean desktopExperienceEnabled;

    public VmGuestOsInfo(String osName, boolean desktopExperienceEnabled) {
        this.osName = osName == null ? "" : osName;
        this.desktopExperienceEnabled = desktopExperienceEnabled;
    }

    public String getOsName() {
        return osName;
    }

    public boolean getDesktopExperienceEnabled() {
        return desktopExperienceEnabled;
    }
}
