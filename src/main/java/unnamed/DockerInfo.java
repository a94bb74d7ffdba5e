/*
 * Holds the settings of one Docker host; only the reporting name is fixed at construction, and
 * every other value can be changed through its setter. Defaults are Engine API port 2375 and SSH
 * port 22, while itAgentLessComp starts false, so DockerHelper runs commands locally until that
 * flag is set.
 */
package unnamed;

/**
 * How to reach one Docker host: its Engine API (address, port, optional basic credentials) and,
 * for an agentless host, the SSH login used to run commands on it.
 */
public class DockerInfo {
    private final String reportingName;
    private String dockerUser;
    private String dockerPass;
    /**
     * 2375 is Docker's customary unencrypted Engine API port; DockerHelper builds plain http URLs
     * with it.
     */
    private int dockerWebPort = 2375;
    private String dockerIp;
    private boolean itAgentLessComp;
    private int sshPort = 22;
    private String sshUser;
    private String sshPass;
    private String encryptionType;
    private String keyFile;
    /**
     * Stays 0 until setTimeout is called; DockerHelper passes it to both the SSH session connect
     * and the channel connect.
     */
    private long timeout;
    private boolean sudo;

    public DockerInfo(String reportingName) {
        this.reportingName = reportingName;
    }

    public String getReportingName() { return reportingName; }
    public void setDockerUser(String dockerUser) { this.dockerUser = dockerUser; }
    public String getDockerUser() { return dockerUser; }
    public void setDockerPass(String dockerPass) { this.dockerPass = dockerPass; }
    public String getDockerPass() { return dockerPass; }
    public void setDockerWebPort(int dockerWebPort) { this.dockerWebPort = dockerWebPort; }
    public int getDockerWebPort() { return dockerWebPort; }
    public void setDockerIp(String dockerIp) { this.dockerIp = dockerIp; }
    public String getDockerIp() { return dockerIp; }
    public void setItAgentLessComp(boolean itAgentLessComp) { this.itAgentLessComp = itAgentLessComp; }
    public boolean isItAgentLessComp() { return itAgentLessComp; }
    public void setSshPort(int sshPort) { this.sshPort = sshPort; }
    public int getSshPort() { return sshPort; }
    public void setSshUser(String sshUser) { this.sshUser = sshUser; }
    public String getSshUser() { return sshUser; }
    public void setSshPass(String sshPass) { this.sshPass = sshPass; }
    public String getSshPass() { return sshPass; }
    public void setEncryptionType(String encryptionType) { this.encryptionType = encryptionType; }
    public String getEncryptionType() { return encryptionType; }
    /**
     * A path handed to JSch's addIdentity; it can be used together with an SSH password.
     */
    public void setKeyFile(String keyFile) { this.keyFile = keyFile; }
    public String getKeyFile() { return keyFile; }
    /** Milliseconds an SSH connection may take. */
    public void setTimeout(long timeout) { this.timeout = timeout; }
    public long getTimeout() { return timeout; }
    public void setSudo(boolean sudo) { this.sudo = sudo; }
    public boolean isSudo() { return sudo; }
}
