/*
 * Holds the connection settings for one vCloud Director (host, admin user and password, SSL flag,
 * API URL), shared by all tests with one reporting name.
 */
package unnamed;

public class vCloudInfo {
	private String reportingName = "";
	
	public vCloudInfo(String r){
		reportingName = r;
	}
	public String getReportingName(){
		return reportingName;
	}
	
	private String strvCloudDirIp = "";
	public void setvCloudDirectorIp(String str){
		strvCloudDirIp = str;
	}
	public String getvCloudDirectorIp(){
		return strvCloudDirIp;
	}
	
	private String strAdminUser = "";
	public void setAdminUser(String str){
		strAdminUser = str;
	}
	public String getAdminUser(){
		return strAdminUser;
	}
	
	
	private String strAdminUserPwd = "";
	public void setAdminPassword(String str){
		strAdminUserPwd = str;
	}
	public String getAdminPassword(){
		return strAdminUserPwd;
	}
	
	private boolean bIsSsl = false;
	/**
	 * Only 'yes' or 'true', in any case, turn SSL on; null or any other value turns it off, so a
	 * later call can clear it.
	 */
	public void setSsl(String str){
		if(str == null){
			bIsSsl = false;
		}else if(str.equalsIgnoreCase("yes") || str.equalsIgnoreCase("true")){
			bIsSsl = true;
		}else{
			bIsSsl = false;
		}
	}
	public boolean isSsl(){
		return bIsSsl;
	}
	
	private String strvCloudApiURL = "";
	public void setApiURL(String str){
		strvCloudApiURL = str;
	}
	public String getApiURL(){
		return strvCloudApiURL;
	}
	
	public static void main(String[] args) {

	}
}
