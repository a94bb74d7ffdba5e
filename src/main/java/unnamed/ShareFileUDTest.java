/*
 * Runs a timed upload, download and delete round trip against a file-sharing REST API and reports
 * the status and duration of each step. The constructor reads the test parameters, derives the
 * base URLs, loads the OAuth client id and secret from an ini file and creates a local sample file
 * if none exists. computeMeasures then gets a password-grant token and resolves the target
 * folder's item id from the configured path. It uploads the sample file into that folder,
 * downloads the folder, finds the uploaded file's id among the folder's children and deletes it.
 * Most request methods store their open connection in the shared connection field and use the
 * shared proxy, so calls must run one at a time, after the constructor and after a token has been
 * obtained.
 */
package unnamed;

import com.eg.IniFile;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.UUID;

public class ShareFileUDTest extends GenericTest 
{
	public String subdomain = "";
	public String subdomainStr = "";
	public String username = "";
	public String password = "";
	public String clientId = ""; 
	public String clientSecret = "";
	public String hostname = ""; 
	String ssl = "true";
	String pathToUpload = "";
	String uploadFrom = "";
	String downloadPath = "";
	String fileName = "";
	/**
	 * Shared by most request methods; each new request overwrites it, and disconnect() closes
	 * whatever it last held.
	 */
	private HttpURLConnection connection = null;
	/**
	 * Only getFileNameAndIdHash assigns this reader; disconnect() closes it and sets it back to
	 * null.
	 */
	private BufferedReader reader = null; 
	private Proxy proxy = null;
	
	/**
	 * Expects a token-endpoint reply that carries an access_token member; a null reply yields the
	 * empty string, which computeMeasures treats as a failed login.
	 */
	public String getToken(JsonObject response) 
	{ 
		String accessToken = "";
		if (response != null) 
		{
			accessToken = (response.get("access_token")).getAsString();
		}
		return accessToken;
	} 
	
	/**
	 * Set the default login credential to connect the proxy if the proxy required authentication to communicate the internet
	 * @param proxyHost      --- which ip(or)hostname run the proxy
	 * @param proxyPort      --- which port use to run the proxy
	 * @param proxyUserId    --- use to login to  connect proxy 
	 * @param proxyPassword  --- password to access proxy
	 */
	public void setProxyDetails(String proxyHost, String proxyPort, String proxyUserId, String proxyPassword)
	{
		try
		{
			// A blank host or the literal "none" leaves proxy null, so every request connects
			// directly.
			if((proxyHost != null) && !(proxyHost.equals("")) && !(proxyHost.equals("none")))
			{
				final String proxyUsr = proxyUserId;
				final String proxyPass = proxyPassword;
				// Credentials are installed only when both values are non-empty and not "none"; a
				// null user id throws here, so the catch logs it and proxy stays null.
				if((!proxyUserId.equals("") && !proxyUserId.equals("none")) && (!proxyPassword.equals("") && !proxyPassword.equals("none")))
		        {
		    	    Authenticator authenticator = new Authenticator() 
			    	{
		    	        public PasswordAuthentication getPasswordAuthentication() 
		    	        {
		    	            // Only proxy challenges get the credentials; a challenge from the
		    	            // target server gets null from this authenticator.
		    	            if (getRequestorType() == Authenticator.RequestorType.PROXY)
		    	            {
		    	                return (new PasswordAuthentication(proxyUsr, proxyPass.toCharArray()));
		    	            }
		    	            return null;
		    	        }
		    	    };
		    	    // Authenticator.setDefault is JVM-wide, so these proxy credentials answer every
		    	    // proxy challenge in the process.
		    	    Authenticator.setDefault(authenticator);
		        }
				// A port that does not parse as an int throws here, so the catch logs it and the
				// test runs without a proxy.
				this.proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, Integer.parseInt(proxyPort)));
			}
		}
		catch(Exception e)
		{
			logToErrorFile("Error", this.entity, "ShareFileUDTest - Exception Occured in setProxyDetails - "+e);
		}
	}
	
	public ShareFileUDTest(String[] arguments)
	{
		super(arguments);
        setMeasureCount(measureCount);
		isNewDynamicInfoTest = true;
		this.username = getValueForParam("emailID");
		this.password = getValueForParam("password");
		this.ssl = getValueForParam("ssl");
		setProxyDetails(getValueForParam("proxy_Host"),getValueForParam("proxy_Port"),getValueForParam("proxy_Username"),getValueForParam("proxy_Password"));
		// The subdomain is the host text up to the first dot, e.g. "corp.example.com" gives
		// "corp"; a host with no dot, or one that starts with a dot, is used whole.
		int pos = targetHost.indexOf(".");
		if(pos > 0)
		{
			subdomainStr = this.targetHost.substring(0, pos);
		}
		else
		{
			subdomainStr = this.targetHost;
		}
		if(this.targetHost != null && (this.targetHost.length() > 0))
		{
			if (this.ssl != null && (this.ssl.equalsIgnoreCase("true") || this.ssl.equalsIgnoreCase("yes"))) 
			{
				this.hostname = "https://"+targetHost;
				this.subdomain = "https://"+subdomainStr;;
			} 
			else 
			{
				this.hostname = "http://"+targetHost;
				this.subdomain = "http://"+subdomainStr;;
			}
		}
		
		// The client id and secret come from the SHAREFILEIDS section of the agent's test ini
		// file, not from the test parameters; missing values are only logged.
		IniFile iniFile1 = new IniFile(EgInstallInfo.getInstallDir() + "/agent/config/eg_tests.ini"); 
		this.clientId = iniFile1.getValue("SHAREFILEIDS", "clientID");
		this.clientSecret = iniFile1.getValue("SHAREFILEIDS", "secretID");
		if(this.clientId == null || this.clientId.length() == 0 || this.clientSecret == null || this.clientSecret.length() == 0)
		{
			logToErrorFile("Error", this.entity, "You are not give your client id and secreat in eg_tests file");
		}
		String libLocation = EgInstallInfo.getInstallDir() + "/lib";
		this.uploadFrom = libLocation + "/ShareFileUD.txt";
		this.downloadPath = libLocation + "/abc.zip";
		
		
		//This step is mandatory to create a default file in libLocation as it is used as default for upload and download operations
		File file = new File(this.uploadFrom);
        // The sample file is written only when absent, so an existing file keeps its content and
        // is uploaded as it is.
        if(!file.exists())
        {
        	try
        	{
        		//If file path doesn't exist, we are creating a temp file to measure the upload and download metrics
        		BufferedWriter br = new BufferedWriter(new FileWriter(new File(this.uploadFrom), true));
        		br.write("This temp file is used in ShareFile upload/ download operation");
        		br.newLine();
        		br.close();
        	}
        	catch(Exception e)
        	{
        		logToErrorFile("Error", this.entity, "we are unable to create file in the eGurkha lib directory");
        	}
        }
        
		if(this.username == null || this.username.length() == 0 || this.password == null || this.password.length() == 0)
		{
			logToErrorFile("Error", this.entity, "You are not enter username and password");
		}
		
		// path_to_upload is the folder path, relative to the account root, that getItemID resolves
		// to the upload target.
		this.pathToUpload = getValueForParam("path_to_upload");
		if(this.pathToUpload == null || this.pathToUpload.length() == 0)
		{
			logToErrorFile("Error", this.entity, "You didnt mention the proper file path to upload into sharefile account");
		}
		
		if(uploadFrom != null)
		{
			uploadFrom = uploadFrom.trim();
			if(uploadFrom.length() > 0)
			{
				// fileName must equal the name the upload stores on the server, because the delete
				// step looks the uploaded file up by it. For example ".../lib/ShareFileUD.txt"
				// gives "ShareFileUD.txt". A backslash is searched only when no forward slash
				// exists, and index 0 keeps the whole string.
				int index = uploadFrom.lastIndexOf('/');
				if(index < 0)
				{
					index = uploadFrom.lastIndexOf("\\");
				}
				if(index > 0)
				{
					this.fileName = uploadFrom.substring(index + 1);
				}
				else
				{
					this.fileName = uploadFrom;
				}
			}
		}
	}
	
	/**
	 * Records six values in a fixed order: upload status and seconds, then download status and
	 * seconds, then delete status and seconds. Status is 1.0 on success; a failed step records 2.0
	 * with duration -5.0. Nothing is recorded when login or folder resolution fails.
	 */
	public void computeMeasures(Hashtable hashTable)
	{
		try
		{
			String accessToken = authenticate(this.hostname, this.clientId, this.clientSecret, this.username, this.password);
			if(accessToken == null || accessToken.length() == 0)
			{
				logToErrorFile("Error", this.entity, "unable to validate your sharefile account");
				return;
			}
			
			String itemId = getItemID(accessToken);
			ArrayList list = new ArrayList();
			// An empty item id means the folder could not be resolved, so no step runs and no
			// measure is added.
			if(itemId != null && itemId.length() > 0)
			{
				//Upload operation
				long startTime = System.currentTimeMillis();
				boolean isUploaded = false;
				isUploaded = uploadToShareFile(accessToken, itemId, this.uploadFrom);
				if(isUploaded)
				{
					long endTime = System.currentTimeMillis();
					// Integer division truncates to whole seconds, e.g. 2999 ms becomes 2.
					long duresoin =(endTime - startTime)/1000;
					list.add(new Double(1.0));
					list.add(new Double(duresoin));
				}
				else
				{
					list.add(new Double(2.0));
					list.add(new Double(-5.0d));
				}
				
				//Download Operation
				long startTime1 = System.currentTimeMillis();
				boolean isDownloaded = false;
				// The download uses the folder's item id, so it fetches the whole folder and
				// writes it to the local downloadPath.
				isDownloaded = downloadItem(accessToken, itemId, this.downloadPath);
				if(isDownloaded)
				{
					long endTime1 = System.currentTimeMillis();
					long duresoin1 =(endTime1 - startTime1)/1000;
					list.add(new Double(1.0));
					list.add(new Double(duresoin1));
				}
				else
				{
					list.add(new Double(2.0));
					list.add(new Double(-5.0d));
				}
				
				//Delete Operation
				Hashtable fileNamesIdsHash = getFileNameAndIdHash(accessToken, itemId);
				String fileID = "";
				if(fileNamesIdsHash != null && fileNamesIdsHash.size() > 0)
				{
					fileID = (String)fileNamesIdsHash.get(this.fileName);
				}
				// The delete is attempted and timed even when no id was found for fileName, so its
				// outcome decides the third status.
				long startTime2 = System.currentTimeMillis();
				boolean isDeleted = false;
				isDeleted = deleteItem(accessToken, fileID);
				if(isDeleted)
				{
					long endTime2 = System.currentTimeMillis();
					long duresoin2 =(endTime2 - startTime2)/1000;
					list.add(new Double(1.0));
					list.add(new Double(duresoin2));
				}
				else
				{
					list.add(new Double(2.0));
					list.add(new Double(-5.0d));
				}
				addNewMeasure(list);
			}
		}
		catch(Exception e)
		{
			String exception = EgInstallInfo.getStackTraceAsString(e);
			logToErrorFile("Error", this.entity, exception);
		}
	} 
	
	private String authenticate(String subdomain, String clientId, String clientSecret,String username, String password) 
	{
		String accessToken = "";
		try 
		{
			String finalUrl = subdomain + "/oauth/token" ;
			URL url = new URL(finalUrl); 
			HashMap<String, String> params = new HashMap<String, String>();
			StringBuilder sb = new StringBuilder();
			params.put("grant_type", "password");
			params.put("client_id", clientId);
			params.put("client_secret", clientSecret);
			params.put("username", username);
			params.put("password", password);
			
			// Builds a form body such as "grant_type=password&username=..." with every value UTF-8
			// URL-encoded; HashMap order is unspecified, which form encoding allows. A null client
			// id or secret throws on toString, is caught below, and the method returns the empty
			// string.
			for (String key : params.keySet()) 
			{ 
				String value = params.get(key).toString();
				String finalValue = URLEncoder.encode(value,"UTF-8");
				String tempVal = key + "=" + finalValue;
				sb.append(tempVal + "&");
			}
			// Drops the trailing '&' left by the loop; the map always has five entries, so the
			// builder is never empty here.
			sb.deleteCharAt(sb.length()-1);
			try
			{
				if(this.proxy != null)
				{
					connection = (HttpURLConnection)url.openConnection(this.proxy);
				}
				else
				{ 
					connection = (HttpURLConnection)url.openConnection();
				}
				connection.setRequestMethod("POST");
				connection.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				connection.setDoOutput(true);
				connection.connect();
				connection.getOutputStream().write(sb.toString().getBytes());
			}
			catch(Exception e)
			{
			}
			// HttpURLConnection's getInputStream throws on an error status, so a rejected login
			// ends in the outer catch and returns the empty string rather than reaching the status
			// check.
			BufferedReader reader = new BufferedReader(new InputStreamReader((connection.getInputStream()))); String line = null; 
			StringBuilder builder = new StringBuilder(); 
			while ((line = reader.readLine()) != null) 
			{
				builder.append(line); 
			}
			try
			{
				reader.close();
			}
			catch(Exception e){}
			JsonObject result = null;
			if(connection.getResponseCode() == 200)
			{
				JsonParser parser = new JsonParser();
				result = (JsonObject) parser.parse(builder.toString());
				
				String token = getToken(result);
				if(token != null && token.length() > 0)
				{
					accessToken = token;
				}
			}
			else
			{
				accessToken = "";
			}
		} 
		catch (Exception exception) 
		{
			accessToken = "";
			String exceptionStr = EgInstallInfo.getStackTraceAsString(exception);
			logToErrorFile("Error", this.entity, exceptionStr);
		}
		return accessToken; 
	} 
	
	public static void addAuthorizationHeader(HttpURLConnection authConnection, String token) 
	{
		authConnection.addRequestProperty("Authorization", "Bearer " + token); 
	}
	
	private String getItemID(String accessToken) 
	{
		String itemId = "";
		try 
		{
			String finalUrl = this.subdomain + ".sf-api.com/sf/v3/Items";
			String url= getConnectionStringFromUrl(finalUrl, accessToken);
			JsonParser parser = new JsonParser();
			if(url != null && url.length() > 0)
			{
				JsonObject result = (JsonObject) parser.parse(url);
				if(result != null)
				{
					String myID = result.get("Id").getAsString();
					// The path is wrapped in slashes and encoded as a query value, e.g. "Reports"
					// becomes "%2FReports%2F".
					String relativePath = "/" + this.pathToUpload + "/";
					String url1 = this.subdomain + ".sf-api.com/sf/v3/Items(" + myID + ")/ByPath?path=" + URLEncoder.encode(relativePath, "UTF-8"); 
					JsonObject object1 = (JsonObject) parser.parse(getConnectionStringFromUrl(url1, accessToken));
					String url2 = object1.get("url").getAsString();
					// The folder id is the text between the first '(' and the last ')' of the
					// returned url, e.g. ".../Items(abc)" gives "abc".
					itemId = url2.substring(url2.indexOf("(")+1, url2.lastIndexOf(")"));
				}
			}
		} 
		catch (Exception exception) 
		{
			String exceptionStr = EgInstallInfo.getStackTraceAsString(exception);
			logToErrorFile("Error", this.entity, exceptionStr);
		}
		return itemId;
	} 
	
	private boolean uploadToShareFile(String accessToken, String itemId, String uploadFile) 
	{
		boolean isUploaded = false;
		try
		{
			// A GET on the folder's Upload endpoint does not send the file; its JSON reply
			// supplies the ChunkUri that multipartUploadFile posts the file to.
			String urlAsString = this.subdomain + ".sf-api.com/sf/v3/items(" + itemId + ")/Upload";
			try
			{
				URL endpoint = new URL(urlAsString); 
				if(this.proxy != null)
				{
					connection = (HttpURLConnection)endpoint.openConnection(this.proxy);
				}
				else
				{
					connection = (HttpURLConnection) endpoint.openConnection();
				}
				connection.setRequestMethod("GET");
				addAuthorizationHeader(connection, accessToken);
				connection.connect();
			}
			catch(Exception e)
			{
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader((connection.getInputStream()))); String line = null; 
			StringBuilder builder = new StringBuilder(); 
			while ((line = reader.readLine()) != null) 
			{
				builder.append(line);
			}
			try
			{
				reader.close();
			}
			catch(Exception e){}
			JsonObject result = null; 
			// A non-200 status leaves isUploaded false without logging; a missing ChunkUri is
			// logged.
			if(connection.getResponseCode() == 200) 
			{ 
				JsonParser parser = new JsonParser(); 
				result = (JsonObject) parser.parse(builder.toString()); 
				JsonElement uploadURLElement = result.get("ChunkUri");
				if(uploadURLElement != null)
				{
					String uploadUrl = uploadURLElement.getAsString();
					isUploaded = multipartUploadFile(uploadFile, uploadUrl); 
					
				}
				else
				{
					logToErrorFile("Error", this.entity, "Did not receive an Upload URL");
				}
			}
		} 
		catch (Exception e) 
		{ 
			isUploaded = false;
			String exceptionStr = EgInstallInfo.getStackTraceAsString(e);
			logToErrorFile("Error", this.entity, exceptionStr);
		}
		return isUploaded;
	}
	
	private boolean downloadItem(String accessToken, String itemId, String fileName) 
	{
		boolean isDownloaded = false;
		InputStream inputStream = null;
		FileOutputStream outputStream = null;
		try
		{
			String urlAsString = this.subdomain + ".sf-api.com/sf/v3/items(" + itemId + ")/Download";
			try
			{
				URL endpoint = new URL(urlAsString); 
				if(this.proxy != null)
				{
					connection = (HttpURLConnection)endpoint.openConnection(this.proxy);
				}
				else
				{
					connection = (HttpURLConnection) endpoint.openConnection();
				}
				connection.setRequestMethod("GET");
				addAuthorizationHeader(connection, accessToken);
				connection.connect();
			}
			catch(Exception e)
			{
			}
			inputStream = connection.getInputStream(); 
			outputStream = new FileOutputStream(fileName); 
			byte[] buffer = new byte[1048576]; 
			int bytesRead = -1; 
			// Copies the body in 1 MB chunks until read reports end of stream; success is set only
			// after the whole body has been written.
			while ((bytesRead = inputStream.read(buffer)) > 0) 
			{ 
				outputStream.write(buffer, 0, bytesRead); 
			} 
			connection.getResponseCode(); 
			connection.getResponseMessage(); 
			isDownloaded = true;
			inputStream.close(); 
			outputStream.close(); 
			connection.disconnect();
		} 
		catch (Exception e)
		{
			isDownloaded = false;
			String exceptionStr = EgInstallInfo.getStackTraceAsString(e);
			logToErrorFile("Error", this.entity, exceptionStr);
		}
		finally
		{
			closeQuietly(inputStream);
			closeQuietly(outputStream);
			if(connection != null)
			{
				connection.disconnect();
			}
		}
		return isDownloaded;
	} 
	
	/**
	 * Maps each child's FileName to its Id; when two children share a name, the later one wins.
	 * Any request or parse failure returns null. An empty body after a failed request fails the
	 * JSON cast, so it also ends in null.
	 */
	private Hashtable getFileNameAndIdHash(String accessToken, String itemId) 
	{
		StringBuilder builder = new StringBuilder(); 
		Hashtable hashtable = new Hashtable();
		try
		{
			
			// $expand=Children makes the server inline the folder's child items in the same
			// response.
			String urlAsString = subdomain + ".sf-api.com/sf/v3/Items(" + itemId + ")?$expand=Children";
				URL url = new URL(urlAsString);
				if(proxy != null)
				{
					connection = (HttpURLConnection)url.openConnection(proxy);
				}
				else
				{
					connection = (HttpURLConnection) url.openConnection();
				}
				connection.setRequestMethod("GET");
				addAuthorizationHeader(connection, accessToken); 
				connection.connect();
				
			reader = new BufferedReader(new InputStreamReader((connection.getInputStream()))); String line = null; 
			while ((line = reader.readLine()) != null) 
			{ 
				builder.append(line);
			}
			try
			{
				reader.close();
			}
			catch(Exception e){}
		} 
		catch (Exception e) 
		{
			hashtable = null;
			disconnect();
			String exceptionStr = EgInstallInfo.getStackTraceAsString(e);
			logToErrorFile("Error", this.entity, exceptionStr);
		}
		try
		{
			JsonParser parser = new JsonParser(); 
			JsonObject itemSummaryObject = (JsonObject) parser.parse(builder.toString());  
			JsonElement children= itemSummaryObject.get("Children");
			if(children != null)
			{
				JsonArray childrenArray= children.getAsJsonArray();
				for (int i=0; i< childrenArray.size(); i++) 
				{
					JsonObject temp= childrenArray.get(i).getAsJsonObject();
					hashtable.put(temp.get("FileName").getAsString(), temp.get("Id").getAsString());
				}
			}
		}
		catch(Exception e)
		{
			disconnect();
			String exceptionStr = EgInstallInfo.getStackTraceAsString(e);
			logToErrorFile("Error", this.entity, exceptionStr);
			hashtable = null;
		}
		return hashtable;
	}
	
	/**
	 * Returns true when the server answers the delete with a 2xx status.
	 */
	public boolean deleteItem(String accessToken, String itemId) 
	{
		boolean isDeleted = false;
		try
		{
			// The target is addressed as "items(<id>)" under the data API base; any status outside
			// 200–299, or any exception, counts as a failed delete.
			String urlAsString = subdomain + ".sf-api.com/sf/v3/items(" + itemId + ")"; 
			try
			{
				URL url = new URL(urlAsString);
				if(proxy != null)
				{
					connection = (HttpURLConnection)url.openConnection(proxy);
				}
				else
				{
					connection = (HttpURLConnection) url.openConnection();
				}
				connection.setRequestMethod("DELETE");
				addAuthorizationHeader(connection, accessToken);
				connection.connect();
				int responseCode = connection.getResponseCode();
				connection.getResponseMessage();
				isDeleted = responseCode >= 200 && responseCode < 300;
			}
			catch(Exception e)
			{
				isDeleted = false;
			}
			connection.disconnect();
		} 
		catch (Exception e) 
		{ 
			isDeleted = false;
			String exceptionStr = EgInstallInfo.getStackTraceAsString(e);
			logToErrorFile("Error", this.entity, exceptionStr);
		}
		return isDeleted;
	}
	
	private boolean multipartUploadFile(String uploadFile, String uploadUrl) 
	{	
		InputStream inputStream = null;
		OutputStream outputStream = null;
		try 
		{ 
			URL url = new URL(uploadUrl);
			if(this.proxy != null)
			{
				connection = (HttpURLConnection)url.openConnection(this.proxy);
			}
			else
			{
				connection = (HttpURLConnection) url.openConnection();
			}
			// Each upload gets a fresh random boundary. Every delimiter in the body is "--" plus
			// BOUNDARY, and the body ends with "--" BOUNDARY "--".
			String BOUNDARY = "--" + UUID.randomUUID().toString();
			// Enabling output with no method set makes HttpURLConnection send the body as a POST.
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);  
			File file = new File(uploadFile); 
			String filename = file.getName();
			inputStream = new FileInputStream(file); 
			outputStream = connection.getOutputStream();
			StringBuffer buffer = new StringBuffer();  
			buffer.append("--").append(BOUNDARY).append("\r\n"); 
			// The file goes in a single form part named File1; its content type is guessed from
			// the file name and falls back to application/octet-stream when unknown.
			buffer.append("Content-Disposition: form-data; name=File1; filename=\"").append(filename).append("\"\r\n");
			String contentType = HttpURLConnection.guessContentTypeFromName(filename); 
			if (contentType == null) 
			{ 
				contentType = "application/octet-stream"; 
			} 
			buffer.append("Content-Type: ").append(contentType).append("\r\n\r\n"); 
			outputStream.write(buffer.toString().getBytes()); 
			byte buff[] = new byte[1048576]; 
			int len = -1; 
			while ((len = inputStream.read(buff, 0, buff.length)) >= 0) 
			{ 
				outputStream.write(buff, 0, len); 
			} 
			outputStream.flush(); 
			// The closing delimiter must follow the file bytes on a new line, or the server cannot
			// find the end of the part.
			outputStream.write(new StringBuffer().append("\r\n").append("--").append(BOUNDARY).append("--\r\n").toString().getBytes()); 
			// retrieve the result.
			BufferedReader responseReader = new BufferedReader(new InputStreamReader(connection.getInputStream())); 
			StringBuffer responseBuffer = new StringBuffer(); 
			String line = null; 
			while ((line = responseReader.readLine()) != null) 
			{ 
				responseBuffer.append(line).append("\n"); 
			} 
			responseReader.close(); 
			outputStream.close(); 
			inputStream.close(); 
			connection.disconnect();
			return true;
		} 
		catch (Exception e) 
		{ 
			String exceptionStr = EgInstallInfo.getStackTraceAsString(e);
			logToErrorFile("Error", this.entity, exceptionStr);
		} 
		finally
		{
			closeQuietly(inputStream);
			closeQuietly(outputStream);
			if(connection != null)
			{
				connection.disconnect();
			}
		}
		return false;
	}
	
	/**
	 * Returns the response body only for status 200. It returns null when the URL is empty or the
	 * status is another success code. Any exception, including the one getInputStream throws on an
	 * error status, yields the empty string.
	 */
	private String getConnectionStringFromUrl(String urlString, String accessToken) 
	{
		String str = null;
		HttpURLConnection uconnection = null;
		BufferedReader bReader = null;
		try 
		{
			if(urlString != null && urlString.length() > 0)
			{
				URL url = new URL(urlString);
				if(this.proxy != null)
				{
					uconnection = (HttpURLConnection)url.openConnection(this.proxy);
				}
				else
				{
					uconnection = (HttpURLConnection) url.openConnection();
				}
				uconnection.setRequestMethod("GET");
				addAuthorizationHeader(uconnection, accessToken);
				uconnection.connect();
				bReader = new BufferedReader(new InputStreamReader(uconnection.getInputStream()));
				StringBuilder builder = new StringBuilder();
				String lineString = "";
				while ((lineString = bReader.readLine()) != null) 
				{
					builder.append(lineString);
				}
				if(uconnection.getResponseCode() == 200)
				{
					str = builder.toString();
				}
			}
		}
		catch (Exception e) 
		{
			str = "";
		}
		finally
		{
			closeQuietly(bReader);
			if(uconnection != null)
			{
				uconnection.disconnect();
			}
			// Also closes the shared connection and reader fields, in addition to this method's
			// own connection.
			disconnect();
		}
		return str;
	}
	
	/** Closes the stream or reader if there is one; errors from closing are ignored. */
	private static void closeQuietly(Closeable stream)
	{
		try
		{
			if(stream != null)
			{
				stream.close();
			}
		}
		catch(Exception e){}
	}
	
	/**
	 * Safe to call repeatedly: the reader is nulled after closing, and disconnecting an already
	 * closed connection has no effect. Failures are only logged.
	 */
	public void disconnect()
	{
		try
		{
			if(this.connection != null)
			{
				this.connection.disconnect();
			}			
			if(this.reader != null)
			{
				try
				{
					this.reader.close();
				}
				catch(Exception e)
				{
				}
				this.reader = null;
			}
		}
		catch(Exception e)
		{
			this.logToErrorFile("Error", this.entity, "unable to close the connection for the sharefile device base class");
		}
	}
}
