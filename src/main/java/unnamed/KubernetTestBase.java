/*
 * Polls a Kubernetes API server over HTTP or HTTPS and caches the raw responses so that measuring
 * code can parse them into values. The constructor reads the configuration once: comma-separated
 * master addresses, scheme, port, bearer token, proxy settings and a namespace flag.
 * collectMeasures throttles runs per reportingName and calls connectHttpClientAndExecuteCmd, which
 * fetches the namespace list first and fetches the other resource lists only when that request
 * returns HTTP 200. Responses go into the static measureHashTable under keys such as
 * "PodsOutput:<reportingName>", shared by every instance in the process. The remaining helpers
 * parse JSON text and turn Kubernetes quantities, statuses and timestamps into numbers or display
 * strings.
 */
package unnamed;

import com.eg.EgLangInfo;
import com.eg.EgSSL;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContextBuilder;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

public class KubernetTestBase extends GenericTest {

	/**
	 * Raw comma-separated value of the master/load balancer parameter, trimmed; the constructor
	 * splits it into kuber_IpList.
	 */
	String kuber_ip = null;
	
	/**
	 * Bearer token for the Authorization header, trimmed when it is not blank.
	 */
	String AutherizationToken = null;
	
	/**
	 * Scheme passed to every HttpHost: "https" when the ssl parameter is true or yes, otherwise
	 * "http".
	 */
	String isKuberSslBased = "";
	
	/**
	 * A distinct String object used only as a class-wide lock while the per-reportingName lock is
	 * looked up or created; new String keeps it apart from the interned literal of the same text.
	 */
	private static String globalSync = new String("KuberServer");
	
	/**
	 * Lock for this instance's polling. The constructor replaces it with the object shared by all
	 * instances with the same reportingName, so those instances serialise on one monitor.
	 */
	public String sync = new String("Kuber");
	
	//For each reportingName we keep a separate object
	public static Hashtable syncHash = new Hashtable();
	
	/**
	 * Maps "ApiAccessOutput:<reportingName>" to the Integer HTTP status of the latest namespace
	 * request; connectHttpClientAndExecuteCmd continues past the first request only when this is
	 * 200.
	 */
	public static Hashtable apiConnectivity_Hash = new Hashtable();
	
	/**
	 * Process-wide cache of fetched responses keyed by "<Kind>Output:<reportingName>". Values are
	 * trimmed body strings, except MetricsOutput, which is an ArrayList of lines.
	 */
	public static Hashtable measureHashTable = new Hashtable();

	/**
	 * Maps reportingName to a Long holding the time of the last completed poll, so instances that
	 * share a reportingName also share the throttle.
	 */
	private static Hashtable lastTimeHash = new Hashtable();
		
	/**
	 * Per-instance cache from reportingName to the address that last answered with a body. Only
	 * getValidIp fills it; executeCommands and executeCommandsMetrics read it.
	 */
	private Hashtable kubernetIp_Hash = new Hashtable();
	
	/**
	 * Candidate addresses in configured order, trimmed, with blank entries dropped; getValidIp
	 * tries them in this order.
	 */
	private ArrayList kuber_IpList = new ArrayList();
	
	/**
	 * Port parsed from portNo. It stays 0 when portNo is missing, "none", "null" or not a number.
	 */
	int kuberPortNo;
	
	/**
	 * Epoch milliseconds of the last poll, loaded from lastTimeHash and saved back to it around
	 * each run.
	 */
	private long lastTime = 0;
	
	public boolean isDebugOn = false;
	
	private boolean isAutherizationMode = false;
	
	private static boolean isSslDone = false;
	
	public boolean isSystemNameSpace = false;
	
	/**
	 * True only when proxyHost and proxyPort are both non-blank and not "none"; it selects the
	 * proxy branch in each request method.
	 */
	private boolean isProxyEnabled = false;
	
	private String strProxyHost = "";
		
	private String strProxyPort = "";
	
	private String strProxyUser = "";
	
	private String strProxyPass = "";
	
	/**
	 * Reads every parameter once at construction; after that, only lastTime and the shared static
	 * tables change.
	 */
	public KubernetTestBase(String[] args) {
		super(args);
		needAgentlessDD = true;
		
		// Lookup and creation happen under globalSync so that two instances built at the same
		// moment for one reportingName cannot each create a lock and end up on different monitors.
		synchronized (globalSync)
		{

			// The first instance for a reportingName registers a fresh lock object and seeds the
			// last-poll time with 0, so the first collectMeasures call for that name fetches at
			// once.
			if((String)syncHash.get(reportingName) == null) {
				String syncName = new String(reportingName);
				syncHash.put(reportingName, syncName);
				lastTimeHash.put(reportingName, new Long(lastTime));
			}
			
			sync = (String)syncHash.get(reportingName);
		}

		kuber_ip = getValueForParam("Load_balancer/Master_node_ip");
		
		// Splits on commas and trims each piece; "hostA, ,hostB" yields [hostA, hostB] because
		// blank pieces are skipped.
		if(kuber_ip != null && kuber_ip.trim().length() > 0){
			kuber_ip = kuber_ip.trim();
			StringTokenizer kuberTk = new StringTokenizer(kuber_ip, ",");
			while(kuberTk.hasMoreTokens()){
				String kuberStr = kuberTk.nextToken();
				if(kuberStr != null && kuberStr.trim().length() != 0){
					String kuber_Ip = kuberStr.trim();
					kuber_IpList.add(kuber_Ip);
				}
			}
		}
		
		String ssl = getValueForParam("ssl");
		// Only "true" or "yes", in any letter case, select https; any other value, including blank
		// or missing, means http.
		if(ssl != null && ssl.trim().length() > 0 && (ssl.equalsIgnoreCase("true") || ssl.equalsIgnoreCase("yes"))){
			isKuberSslBased = "https";
			if(!isSslDone){
				installSSL();
			}
		}else{
			isKuberSslBased = "http";
		}
		
		// Uses the same true/yes rule as ssl; each request method checks this flag before it sets
		// the Authorization header.
		String autherizationMode = getValueForParam("Authentication_mode");
		if(autherizationMode != null && autherizationMode.trim().length() > 0 && (autherizationMode.equalsIgnoreCase("true") || autherizationMode.equalsIgnoreCase("yes"))){
			isAutherizationMode = true;
		}else{
			isAutherizationMode = false;
		}
		
		AutherizationToken = getValueForParam("Authentication_token");
		
		if(AutherizationToken != null && AutherizationToken.trim().length() > 0){
			AutherizationToken = AutherizationToken.trim();
		}
		
		// "none" and "null" count as unset. That case and a parse failure are both logged, and
		// both leave kuberPortNo at 0.
		if(portNo != null && portNo.trim().length() > 0 && !portNo.equalsIgnoreCase("none") && !portNo.equalsIgnoreCase("null")){
			portNo = portNo.trim();
			try{
				kuberPortNo = Integer.parseInt(portNo);
			}catch(Exception e){
				String stackInfo = EgInstallInfo.getStackTraceAsString(e);
				logToErrorFile("ERROR", entity, stackInfo);
			}
		}else{
			String errorMsg = "You are not giving correct port number for Kubernetes. Please give correct port number..";
			System.err.println("You have given the port number ["+portNo+"] for Kubernetes in ["+entity+"]");
			logToErrorFile("Error", entity, errorMsg);
		}
		
		// Only "true" or "yes" set the flag; this class stores isSystemNameSpace but does not read
		// it itself.
		String nameSpace = getValueForParam("Report_system_namespace");
		if(nameSpace != null && nameSpace.trim().length() > 0 && (nameSpace.equalsIgnoreCase("true") || nameSpace.equalsIgnoreCase("yes"))){
			isSystemNameSpace = true;
		}else{
			isSystemNameSpace = false;
		}
		
		strProxyHost = getValueForParam("proxyHost");
		strProxyPort = getValueForParam("proxyPort");
		strProxyUser = getValueForParam("proxyUsername");
		strProxyPass = getValueForParam("proxyPassword");
		
		// Only host and port are checked here. The port is parsed again in each request, so a
		// non-numeric proxyPort makes every request attempt throw.
		if(strProxyHost != null && strProxyHost.trim().length() > 0 && !strProxyHost.equalsIgnoreCase("none") && 
				strProxyPort != null && strProxyPort.trim().length() > 0 && !strProxyPort.equalsIgnoreCase("none")){
			isProxyEnabled = true;
		}else{
			isProxyEnabled = false;
		}
	}

	/**
	 * Writes this instance's lastTime back to the shared table so the next instance with the same
	 * reportingName sees it.
	 */
	private void fillObjects(){
		lastTimeHash.put(reportingName, new Long(lastTime));
	}
	
	/**
	 * Reloads lastTime and sync from the shared tables before each poll, because another instance
	 * with the same reportingName may have polled since this one last ran.
	 */
	private void getObjects(){
		Long lastTimeObj =  (Long)lastTimeHash.get(reportingName);
		if(lastTimeObj != null){
		 	lastTime = lastTimeObj.longValue();
		}
		sync = (String)syncHash.get(reportingName);
	}
	
	/**
	 * Runs one measurement cycle; it fetches only when enough time has passed since the last fetch
	 * for this reportingName.
	 */
	public void collectMeasures(){

		// Holding the per-reportingName lock stops two instances from fetching the same cluster at
		// once and from interleaving their writes for that name in measureHashTable.
		synchronized(sync)
		{
			try
			{
				getObjects();
				//	set currentTime to now
				long currentTime = System.currentTimeMillis();
				// Fetches only when at least 90% of measurePeriod has passed, compared against
				// millisecond clock values. For example, with measurePeriod 300000 and a stored
				// lastTime of 0 the first call runs, and the next one runs once 270000 ms have
				// passed, so a call that arrives slightly early still fetches.
				if((currentTime - lastTime) >= (long)(measurePeriod * 0.9)){

					if(isDebugOn){
						System.err.println("["+reportingName+"] [KubernetTestBase] connectHttpClientAndExecuteCmd start time ->"+new Date());
					}
					
					connectHttpClientAndExecuteCmd();
					
					if(isDebugOn){
						System.err.println("["+reportingName+"] [KubernetTestBase] connectHttpClientAndExecuteCmd end time ->"+new Date());
					}

					// lastTime moves forward only after a completed fetch. The catch path saves
					// the old value, so a failed run is retried on the next call.
					lastTime = currentTime;
					fillObjects();
				}

			}
			catch(Exception e)
			{
				logToErrorFile("ERROR", "KubernetTestBase", EgInstallInfo.getStackTraceAsString(e));
				fillObjects();
			}
		}

	}
	
	/**
	 * Requests each resource path in a fixed order and publishes the bodies. The namespace request
	 * acts as a connectivity check for everything after it.
	 */
	public void connectHttpClientAndExecuteCmd(){
		 try{

				//namespace
				String nameSpace = "/api/v1/namespaces";

				//LimitRanges
				String limitRangesPath = "/api/v1/limitranges";

				//ResourceQuotas
				String resourceQuotasPath = "/api/v1/resourcequotas";

				//Nodes
				String nodesPath = "/api/v1/nodes";

				//PersistentVolumes
				String persistentVolumes = "/api/v1/persistentvolumes";

				//Pods
				String pods = "/api/v1/pods";

				//DaemonSets
				String daemonsets = "/apis/apps/v1/daemonsets";

				//Deployments
				String deployments = "/apis/apps/v1/deployments";

				//Services
				String services = "/api/v1/services";

				//Events
				String Events = "/api/v1/events";

				//ComponentStatses
				String componentStatuses = "/api/v1/componentstatuses";
				
				//Metrics
				String Metrics = "/metrics";

				//Nodes Usage
				String NodesUsage = "/apis/metrics.k8s.io/v1beta1/nodes";

				//PodsUsage
				String PodsUsage = "/apis/metrics.k8s.io/v1beta1/pods";

				//Jobs
				String jobs = "/apis/batch/v1/jobs";
				
				//CronJobs
				String cron_jobs = "/apis/batch/v1beta1/cronjobs";
				
				//Hpa
				String hpa = "/apis/autoscaling/v1/horizontalpodautoscalers";


				//execute all commands one by one
				String nameSpaceStr = executeCommands(nameSpace);
				
				
				// The gate that decides anything is the status code read on the next lines, not
				// this null check.
				if(apiConnectivity_Hash != null){
					
					// The namespace request just above recorded this status as a side effect:
					// executeCommands or getValidIp stores the code of any path that contains
					// "namespaces".
					Integer apiConnectivityInt = (Integer)apiConnectivity_Hash.get("ApiAccessOutput:" +reportingName);
					
					// Any status other than 200, or no recorded status, skips every other request
					// and removes this reportingName's cached outputs, so readers do not get data
					// from an earlier cycle.
					if(apiConnectivityInt != null && apiConnectivityInt.intValue() == 200){
						
						String limitRangeStr = executeCommands(limitRangesPath);
					
						String resourceQuotsStr = executeCommands(resourceQuotasPath);

						String nodesStr = executeCommands(nodesPath);

						String persisVolStr = executeCommands(persistentVolumes);
					
						String podsStr = executeCommands(pods);

						String daemonsetStr = executeCommands(daemonsets);

						String deploymentStr = executeCommands(deployments);

						String servicesStr = executeCommands(services);
					
						String eventsStr = executeCommands(Events);
					
						String componentStatusStr = executeCommands(componentStatuses);
					
						String nodesUsageStr = executeCommands(NodesUsage);
					
						String podsUsageStr = executeCommands(PodsUsage);
					
						String jobsStr = executeCommands(jobs);
						
						String cronJobsStr = executeCommands(cron_jobs);
						
						String hpaStr = executeCommands(hpa);
						
						// /metrics is kept as one list element per line, unlike the JSON
						// endpoints, which are each joined into one string.
						ArrayList metricsList = executeCommandsMetrics(Metrics);
					
						// Each key ends with reportingName so that several monitored clusters can
						// share the static table without overwriting each other.
						measureHashTable.put("NameSpaceOutput:" +reportingName, nameSpaceStr);
					
						measureHashTable.put("LimitRangeOutput:" +reportingName, limitRangeStr);
					
						measureHashTable.put("ResourceQuotaOutput:"+ reportingName, resourceQuotsStr);
					
						measureHashTable.put("NodesOutput:" +reportingName, nodesStr);
					
						measureHashTable.put("PersisVolumeOutput:" +reportingName, persisVolStr);
					
						measureHashTable.put("PodsOutput:" +reportingName, podsStr);
					
						measureHashTable.put("ComponentStatusesOutput:" +reportingName, componentStatusStr);
					
						measureHashTable.put("DaemonsOutput:" +reportingName, daemonsetStr);
					
						measureHashTable.put("DeploymentOutput:" +reportingName, deploymentStr);
					
						measureHashTable.put("ServicesOutput:" +reportingName, servicesStr);
					
						measureHashTable.put("EventsOutput:" +reportingName, eventsStr);
					
						measureHashTable.put("MetricsOutput:" +reportingName, metricsList);
					
						measureHashTable.put("NodesUsageOutput:" +reportingName, nodesUsageStr);
					
						measureHashTable.put("PodsUsageOutput:" +reportingName, podsUsageStr);
					
						measureHashTable.put("JobsOutput:" +reportingName, jobsStr);
						
						measureHashTable.put("CronJobsOutput:" +reportingName, cronJobsStr);
						
						measureHashTable.put("HPAOutput:" +reportingName, hpaStr);
						
						if(isDebugOn){
							//print
							System.out.println("[KubernetTestBase] reportingName ==> "+reportingName+" measureHashTable ==> "+measureHashTable);
						}
					}else{
						//Clear all object 
						clear();
					}
					
				}

		 }catch(Exception e){
			 String stackInfo = EgInstallInfo.getStackTraceAsString(e);
			 logToErrorFile("Error", entity, stackInfo);
		 }
	}
	
	/**
	 * Removes every output key that connectHttpClientAndExecuteCmd writes, plus the status entry,
	 * so the next cycle must record a fresh 200 before anything is published again.
	 */
	private void clear(){
		 try{
			 measureHashTable.remove("NameSpaceOutput:" + reportingName);
			  measureHashTable.remove("LimitRangeOutput:" + reportingName);
			  measureHashTable.remove("ResourceQuotaOutput:" + reportingName);
			  measureHashTable.remove("NodesOutput:" + reportingName);
			  measureHashTable.remove("PersisVolumeOutput:" + reportingName);
			  measureHashTable.remove("PodsOutput:" + reportingName);
			  measureHashTable.remove("ComponentStatusesOutput:" + reportingName);
			  measureHashTable.remove("DaemonsOutput:" + reportingName);
			  measureHashTable.remove("DeploymentOutput:" + reportingName);
			  measureHashTable.remove("ServicesOutput:" + reportingName);
			  measureHashTable.remove("EventsOutput:" + reportingName);
			  measureHashTable.remove("MetricsOutput:" + reportingName);
			  measureHashTable.remove("NodesUsageOutput:" + reportingName);
			  measureHashTable.remove("PodsUsageOutput:" + reportingName);
			  measureHashTable.remove("JobsOutput:" + reportingName);
			  measureHashTable.remove("CronJobsOutput:" + reportingName);
			  measureHashTable.remove("HPAOutput:" + reportingName);
			 
			apiConnectivity_Hash.remove("ApiAccessOutput:" + reportingName);
		 }catch(Exception e){
			 e.printStackTrace();
		 }
	}
	
	/**
	 * Returns the trimmed body of a GET on the given path, or "" on failure. It uses the address
	 * cached for reportingName; when none is cached, or the request to it throws, it falls back to
	 * getValidIp, which tries the configured list and caches the first address that answers.
	 */
	public String executeCommands(String command){

		String responseOutput = "";
		try {
			HttpResponse response = null;
			HttpClient httpclient = null;
			HttpGet getRequest = null;
			
			// The cache starts empty, so the first request of an instance goes to the else branch
			// and getValidIp.
			if(kubernetIp_Hash != null && kubernetIp_Hash.size() > 0){
				
				String kubernetIp = (String)kubernetIp_Hash.get(reportingName);
				
				if(kubernetIp != null && kubernetIp.trim().length() != 0){

					try{
						
						HttpHost target = null;
						
						// With a proxy, the client is built through HttpClients.custom with
						// credentials scoped to the proxy host and port, and the proxy is attached
						// to each request through RequestConfig.
						if(isProxyEnabled){
							SSLContextBuilder builder = new SSLContextBuilder();
							builder.loadTrustMaterial(null, new TrustStrategy() {
			                   public boolean isTrusted(X509Certificate[] chain, String authType) {    
			                       return true;    
			                   }    
			            	});
			        
					        X509HostnameVerifier x509 = SSLConnectionSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER;	//REQUIRED
							SSLConnectionSocketFactory sslsfFactory = new SSLConnectionSocketFactory(builder.build(), x509);

							CredentialsProvider credsProvider = new BasicCredentialsProvider();
							// Integer.parseInt throws NumberFormatException on a non-numeric
							// proxyPort; the catch below turns that into the getValidIp fallback.
							credsProvider.setCredentials(new AuthScope(strProxyHost, Integer.parseInt(strProxyPort)),
									         new UsernamePasswordCredentials(strProxyUser, strProxyPass));

							httpclient = HttpClients.custom().setDefaultCredentialsProvider(credsProvider).setSSLSocketFactory(sslsfFactory).build();			         
							HttpHost proxy = new HttpHost(strProxyHost, Integer.parseInt(strProxyPort));
							
							target = new HttpHost(kubernetIp, kuberPortNo, isKuberSslBased);

							RequestConfig config = RequestConfig.custom().setProxy(proxy).build();
	
							getRequest = new HttpGet(command);
							getRequest.setConfig(config);
						}else{
							target = new HttpHost(kubernetIp, kuberPortNo, isKuberSslBased);

							HttpClientBuilder b = HttpClientBuilder.create();

							// setup a Trust Strategy that allows all certificates.
							SSLContext sslContext = new SSLContextBuilder().loadTrustMaterial(null, new TrustStrategy() {
				                   public boolean isTrusted(X509Certificate[] chain, String authType) {    
				                       return true;    
				                   }    
				            }).build();
							
							b.setSslcontext( sslContext);

							// don't check Hostnames, either.
							//      -- use SSLConnectionSocketFactory.getDefaultHostnameVerifier(), if you don't want to weaken
							X509HostnameVerifier x509 = SSLConnectionSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER;	//REQUIRED

							// here's the special part:
							//      -- need to create an SSL Socket Factory, to use our weakened "trust strategy";
							//      -- and create a Registry, to register it.
							SSLConnectionSocketFactory sslSocketFactory = new SSLConnectionSocketFactory(sslContext, x509);
							// Registers both schemes so the same client works whether
							// isKuberSslBased is "http" or "https".
							Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory> create()
							        .register("http", PlainConnectionSocketFactory.getSocketFactory())
							        .register("https", sslSocketFactory)
							        .build();

							// now, we create connection-manager using our Registry.
							//      -- allows multi-threaded use
							PoolingHttpClientConnectionManager connMgr = new PoolingHttpClientConnectionManager( socketFactoryRegistry);
							// The pooling manager owns the connections; shutting it down after the
							// body is read closes them.
							b.setConnectionManager( connMgr);

							// finally, build the HttpClient;
							//      -- done!
							httpclient = b.build();

							getRequest = new HttpGet(command);
						}
						
						if(!isAutherizationMode){
							// add request headers
							getRequest.setHeader("Authorization", "Bearer "+AutherizationToken);
						}

						// The target supplies the scheme, host and port, and the HttpGet carries
						// only the path, so the same path can be sent to any candidate address.
						response = httpclient.execute(target, getRequest);
						
						// Only a path containing "namespaces" records its status code;
						// connectHttpClientAndExecuteCmd uses that code to decide whether to fetch
						// the rest.
						if(command != null && command.trim().length() > 0 && command.indexOf("namespaces") > -1){
							
							int code = response.getStatusLine().getStatusCode();
							
							apiConnectivity_Hash.put("ApiAccessOutput:" +reportingName, new Integer(code));
						}
						
						HttpEntity input = response.getEntity();
						if(input != null){
							InputStream instr = input.getContent();
							BufferedReader reader = null;
							try {
							    reader = new BufferedReader(new InputStreamReader(instr));
								String tempStr = "";
								// Lines are trimmed and joined with no separator. JSON bodies
								// still parse, because an unescaped line break in JSON can only
								// appear between tokens.
								while ( (tempStr = reader.readLine()) != null ) {
									tempStr = tempStr.trim();
									responseOutput = responseOutput + "" + tempStr;
								}
							} catch (IOException ex) {
								throw ex;
							} catch (RuntimeException ex) {
								getRequest.abort();
								throw ex;
							} finally {
								reader.close();
								instr.close();
								httpclient.getConnectionManager().shutdown();
							}
						}
					}catch (Exception e) {
						// Any exception against the cached address, such as a refused connection,
						// retries across the whole configured list; if that also fails, the result
						// is "".
						responseOutput = getValidIp(kuber_IpList, command);
					}finally {
						if(httpclient != null){
							httpclient.getConnectionManager().shutdown();
						}
					}
				}
			}else{
				responseOutput = getValidIp(kuber_IpList, command);
			}
		} catch (Exception e) {
			String errorMsg = "You are not giving correct Ip address for Kubernetes. Please give correct Ip address..";
			System.err.println("You have given the Ip address ["+kuber_IpList+"] for Kubernetes in ["+this.entity+"]");
			logToErrorFile("Error", this.entity, errorMsg);
			e.printStackTrace();
		}
		// Turns null or whitespace-only output into "", so callers never get null.
		if(responseOutput == null || responseOutput.trim().length() == 0){
			responseOutput = "";
		}
		return responseOutput.trim();
	}
	
	/**
	 * Sends the same kind of request as executeCommands but returns each trimmed response line as
	 * a separate element. It has no getValidIp fallback, so with no cached address it returns an
	 * empty list; connectHttpClientAndExecuteCmd calls it after the other requests, once any
	 * successful getValidIp call has cached an address.
	 */
	public ArrayList executeCommandsMetrics(String command){

		ArrayList responseOutput = new ArrayList();
		try {
			HttpResponse response = null;
			HttpClient httpclient = null;
			HttpGet getRequest = null;
			
			if(kubernetIp_Hash != null && kubernetIp_Hash.size() > 0){
				
				String kubernetIp = (String)kubernetIp_Hash.get(reportingName);
				
				if(kubernetIp != null && kubernetIp.trim().length() != 0){

					try{
						
						HttpHost target = null;
						
						if(isProxyEnabled){
							SSLContextBuilder builder = new SSLContextBuilder();
							builder.loadTrustMaterial(null, new TrustStrategy() {
			                   public boolean isTrusted(X509Certificate[] chain, String authType) {    
			                       return true;    
			                   }    
			            	});
			        
					        X509HostnameVerifier x509 = SSLConnectionSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER;	//REQUIRED
							SSLConnectionSocketFactory sslsfFactory = new SSLConnectionSocketFactory(builder.build(), x509);

							CredentialsProvider credsProvider = new BasicCredentialsProvider();
							credsProvider.setCredentials(new AuthScope(strProxyHost, Integer.parseInt(strProxyPort)),
									         new UsernamePasswordCredentials(strProxyUser, strProxyPass));

							httpclient = HttpClients.custom().setDefaultCredentialsProvider(credsProvider).setSSLSocketFactory(sslsfFactory).build();			         
							HttpHost proxy = new HttpHost(strProxyHost, Integer.parseInt(strProxyPort));
							
							target = new HttpHost(kubernetIp, kuberPortNo, isKuberSslBased);

							RequestConfig config = RequestConfig.custom().setProxy(proxy).build();
	
							getRequest = new HttpGet(command);
							getRequest.setConfig(config);
						}else{
		
							target = new HttpHost(kubernetIp, kuberPortNo, isKuberSslBased);
		
							HttpClientBuilder b = HttpClientBuilder.create();
		
							// setup a Trust Strategy that allows all certificates.
							SSLContext sslContext = new SSLContextBuilder().loadTrustMaterial(null, new TrustStrategy() {
					                   public boolean isTrusted(X509Certificate[] chain, String authType) {    
					                       return true;    
					                   }    
					            }).build();
							
							b.setSslcontext( sslContext);
		
							// don't check Hostnames, either.
							//      -- use SSLConnectionSocketFactory.getDefaultHostnameVerifier(), if you don't want to weaken
							X509HostnameVerifier x509 = SSLConnectionSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER;	//REQUIRED
		
							// here's the special part:
							//      -- need to create an SSL Socket Factory, to use our weakened "trust strategy";
							//      -- and create a Registry, to register it.
							SSLConnectionSocketFactory sslSocketFactory = new SSLConnectionSocketFactory(sslContext, x509);
							Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory> create()
							        .register("http", PlainConnectionSocketFactory.getSocketFactory())
							        .register("https", sslSocketFactory)
							        .build();
		
							// now, we create connection-manager using our Registry.
							//      -- allows multi-threaded use
							PoolingHttpClientConnectionManager connMgr = new PoolingHttpClientConnectionManager( socketFactoryRegistry);
							b.setConnectionManager( connMgr);
		
							// finally, build the HttpClient;
							//      -- done!
							httpclient = b.build();
		
							getRequest = new HttpGet(command);
						}

						
						if(!isAutherizationMode){
							// add request headers
							getRequest.setHeader("Authorization", "Bearer "+AutherizationToken);
						}
						
						response = httpclient.execute(target, getRequest);
					}catch (Exception e) {
						e.printStackTrace();
					}
					
					// A null response or a null entity means there are no lines; a client that was
					// built is still shut down.
					HttpEntity input = (response != null) ? response.getEntity() : null;
					if(input != null){
						InputStream instr = input.getContent();
						BufferedReader reader = null;
						try {
						    reader = new BufferedReader(new InputStreamReader(instr));
							String tempStr = "";
							while ( (tempStr = reader.readLine()) != null ) {
								responseOutput.add(tempStr.trim());
							}
						} catch (IOException ex) {
							throw ex;
						} catch (RuntimeException ex) {
							getRequest.abort();
							throw ex;
						} finally {
							reader.close();
							instr.close();
							httpclient.getConnectionManager().shutdown();
						}
					}else if(httpclient != null){
						httpclient.getConnectionManager().shutdown();
					}
				}
			}
		} catch (Exception e) {
			String errorMsg = "You are not giving correct Ip address for Kubernetes. Please give correct Ip address..";
			System.err.println("You have given the Ip address ["+kuber_IpList+"] for Kubernetes in ["+this.entity+"]");
			logToErrorFile("Error", this.entity, errorMsg);
			e.printStackTrace();
		}
		if(responseOutput == null){
			responseOutput = new ArrayList();
		}
		return responseOutput;
	}
	
	/**
	 * Tries each configured address in order and returns the trimmed body from the first one that
	 * answers. For example, with [hostA, hostB] and hostA refusing, hostB is used and cached in
	 * kubernetIp_Hash, so later requests go straight to it. Returns "" when the list is empty or
	 * no address answers.
	 */
	private String getValidIp(ArrayList kuber_IpList, String command){

		String responseOutput = "";
		
		try{
			
			if(kuber_IpList == null || kuber_IpList.size() == 0){
				return responseOutput;
			}
			
			HttpResponse response = null;
			HttpClient httpclient = null;
			HttpGet getRequest = null;
			HttpEntity entity = null;
					
			int size = kuber_IpList.size();
			
			for(int i=0;  i<size; i++){
				
				String kuber_Ip = (String)kuber_IpList.get(i);
				
				// Blank entries are skipped without sending a request.
				if(kuber_Ip != null && kuber_Ip.trim().length() != 0){
					
					kuber_Ip = kuber_Ip.trim();
					
					try{
						
						HttpHost target = null;
						
						if(isProxyEnabled){
							SSLContextBuilder builder = new SSLContextBuilder();
							builder.loadTrustMaterial(null, new TrustStrategy() {
			                   public boolean isTrusted(X509Certificate[] chain, String authType) {    
			                       return true;    
			                   }    
			            	});
			        
					        X509HostnameVerifier x509 = SSLConnectionSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER;	//REQUIRED
							SSLConnectionSocketFactory sslsfFactory = new SSLConnectionSocketFactory(builder.build(), x509);

							CredentialsProvider credsProvider = new BasicCredentialsProvider();
							credsProvider.setCredentials(new AuthScope(strProxyHost, Integer.parseInt(strProxyPort)),
									         new UsernamePasswordCredentials(strProxyUser, strProxyPass));

							httpclient = HttpClients.custom().setDefaultCredentialsProvider(credsProvider).setSSLSocketFactory(sslsfFactory).build();			         
							HttpHost proxy = new HttpHost(strProxyHost, Integer.parseInt(strProxyPort));
							
							target = new HttpHost(kuber_Ip, kuberPortNo, isKuberSslBased);

							RequestConfig config = RequestConfig.custom().setProxy(proxy).build();
	
							getRequest = new HttpGet(command);
							getRequest.setConfig(config);
						}else{
							
							target = new HttpHost(kuber_Ip, kuberPortNo, isKuberSslBased);
		
							HttpClientBuilder b = HttpClientBuilder.create();
		
							// setup a Trust Strategy that allows all certificates.
							SSLContext sslContext = new SSLContextBuilder().loadTrustMaterial(null, new TrustStrategy() {
					                   public boolean isTrusted(X509Certificate[] chain, String authType) {    
					                       return true;    
					                   }    
					            }).build();
							b.setSslcontext( sslContext);
		
							// don't check Hostnames, either.
							//      -- use SSLConnectionSocketFactory.getDefaultHostnameVerifier(), if you don't want to weaken
							X509HostnameVerifier x509 = SSLConnectionSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER;	//REQUIRED
		
							// here's the special part:
							//      -- need to create an SSL Socket Factory, to use our weakened "trust strategy";
							//      -- and create a Registry, to register it.
							SSLConnectionSocketFactory sslSocketFactory = new SSLConnectionSocketFactory(sslContext, x509);
							Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory> create()
							        .register("http", PlainConnectionSocketFactory.getSocketFactory())
							        .register("https", sslSocketFactory)
							        .build();
		
							// now, we create connection-manager using our Registry.
							//      -- allows multi-threaded use
							PoolingHttpClientConnectionManager connMgr = new PoolingHttpClientConnectionManager( socketFactoryRegistry);
							b.setConnectionManager( connMgr);
		
							// finally, build the HttpClient;
							//      -- done!
							httpclient = b.build();
		
							getRequest = new HttpGet(command);
						}
						
						if(!isAutherizationMode){
							// add request headers
							getRequest.setHeader("Authorization", "Bearer "+AutherizationToken);
						}
					
						response = httpclient.execute(target, getRequest);
						
						// On the first cycle the address cache is empty, so the namespace status
						// that feeds the 200 check is recorded here.
						if(command != null && command.trim().length() > 0 && command.indexOf("namespaces") > -1){
							
							int code = response.getStatusLine().getStatusCode();
							
							apiConnectivity_Hash.put("ApiAccessOutput:" +reportingName, new Integer(code));
						}
					}
					catch (Exception e) {
						// After an exception, this attempt's client is shut down and the loop
						// moves to the next address.
						e.printStackTrace();
						if(httpclient != null){
							httpclient.getConnectionManager().shutdown();
						}
						continue;
					}
					entity = response.getEntity();
					if(entity != null){
						
						// The address is cached only when the response has a body; it then serves
						// later executeCommands calls for this reportingName.
						kubernetIp_Hash.put(reportingName, kuber_Ip);
						
						InputStream instr = entity.getContent();
						BufferedReader reader = null;
						try {
						    reader = new BufferedReader(new InputStreamReader(instr));
							String tempStr = "";
							while ( (tempStr = reader.readLine()) != null ) {
								tempStr = tempStr.trim();
								responseOutput = responseOutput + "" + tempStr;
							}
						} catch (IOException ex) {
							throw ex;
						} catch (RuntimeException ex) {
							getRequest.abort();
							throw ex;
						} finally {
							reader.close();
							instr.close();
							httpclient.getConnectionManager().shutdown();
						}
					}else{
						httpclient.getConnectionManager().shutdown();
					}
					// The loop stops at the first address that produced any response, even one
					// with no body, so later addresses are not tried in that case.
					break;
				}
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
		if(responseOutput == null || responseOutput.trim().length() == 0){
			responseOutput = "";
		}
		return responseOutput.trim();
	}

	/**
	 * Sets the JVM-wide default socket factory and hostname verifier of HttpsURLConnection from an
	 * SSLContext built with MyX509TrustManager. The Apache clients in this class build their own
	 * SSL contexts and do not use these defaults.
	 */
	public void installSSL(){
		try{
			EgSSL.getInstance();
			EgSSL.enableSSL(); 

			SSLSocketFactory sslSocketFactory = (SSLSocketFactory)SSLSocketFactory.getDefault();

			MyX509TrustManager x509Mgr = new MyX509TrustManager();
			KeyManager[] km = null;
			TrustManager[] tm = { x509Mgr };
			SSLContext sslContext = SSLContext.getInstance( "SSL" );
			sslContext.init( km, tm, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory( sslContext.getSocketFactory());
			HttpsURLConnection.setDefaultHostnameVerifier(new MyHostnameVerifier());

		}catch(Exception e){
			e.printStackTrace();
		}
	}
		
	/**
	 * Replaces every non-overlapping occurrence, scanning left to right: replace("a--b--", "--",
	 * "+") first appends "a+" and leaves "b--", then appends "b+" and leaves "", giving "a+b+".
	 * searchString must be non-empty, because indexOf("") matches at 0 every time and the loop
	 * never ends.
	 */
	public static String replace(String source, String searchString, String replaceString){
		StringBuffer ret = new StringBuffer();
		while (source.indexOf(searchString) > -1){
			ret.append(source.substring(0, source.indexOf(searchString)) + replaceString);
			source = source.substring(source.indexOf(searchString) + searchString.length(), source.length());
		}
		if (source.length() > 0){
			ret.append(source);
		}
		return ret.toString();
	}
	
	
	
	/**
	 * Returns the age, in whole minutes, of a timestamp such as "...T10:01:11Z", or 0 when the
	 * text cannot be parsed.
	 */
	public long cvtDateToLong(String dateStr) {

		long returnTime = 0L;

		try{
			//Creation Time
			String creation_Time = dateStr;
			
			//2018-07-11T10:01:11Z
			SimpleDateFormat inputFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

			// The formatter uses the default time zone, so the literal Z is not read as UTC. In
			// UTC+2, "10:00:00Z" first parses as the instant 08:00 UTC, and adding the +2 h offset
			// below brings it back to 10:00 UTC.
			Date date = inputFormatter.parse(creation_Time);

			long creationTimeInMilliSeconds = date.getTime();

			//get currentTimeZone
			TimeZone timeZone = TimeZone.getDefault();
			int currentTimeZoneOffset = timeZone.getOffset(System.currentTimeMillis());

			creationTimeInMilliSeconds = creationTimeInMilliSeconds + currentTimeZoneOffset;

			long currentTimeInMilliSeconds = System.currentTimeMillis();

			long differenceTime = currentTimeInMilliSeconds - creationTimeInMilliSeconds;

			//Convert ms to minute
			returnTime = differenceTime/(1000*60);
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return returnTime;
	}
	
	/**
	 * Turns the same timestamp format into local 12-hour display text in the "dd/MM/yyyy hh:mm:ss
	 * a" pattern, or "" when parsing fails.
	 */
	public String dateFormatter(String dateStr) {

		String returnTime = "";

		try{
			//Creation Time
			String creation_Time = dateStr;
			
			//2018-07-11T10:01:11Z
			SimpleDateFormat inputFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

			Date date = inputFormatter.parse(creation_Time);

			long creationTimeInMilliSeconds = date.getTime();

			//get currentTimeZone
			TimeZone timeZone = TimeZone.getDefault();
			int currentTimeZoneOffset = timeZone.getOffset(System.currentTimeMillis());

			creationTimeInMilliSeconds = creationTimeInMilliSeconds + currentTimeZoneOffset;

			SimpleDateFormat sdf=new SimpleDateFormat("dd/MM/yyyy hh:mm:ss a");
			// After the offset correction the value is the true instant, so formatting in the
			// default zone shows local time: "10:01:11Z" in a UTC+5:30 default zone prints its
			// time as 03:31:11 PM.
			returnTime = sdf.format(new Date(creationTimeInMilliSeconds));
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return returnTime;
	}
	
	/**
	 * Treats a parse failure as 0, not as the -5.0 marker.
	 */
	public double getDoubleValue(String valueStr){
		return getDoubleValue(valueStr, false);
	}
	
	/**
	 * Returns 0 for null or blank input. On a parse failure it returns 0, or -5.0 when
	 * isMinusDouble is set, which lets callers tell unparseable text from a real zero.
	 */
	public double getDoubleValue(String valueStr, boolean isMinusDouble){
		double value = 0D;
		if(valueStr == null || valueStr.trim().length() == 0){
			return value;
		}
		valueStr = valueStr.trim();
		try{
			value = EgLangInfo.getDoubleValue(valueStr);
		}catch(Exception e){
			value = 0D;
			if(isMinusDouble){
				value = -5.0D;
			}
		}
		return value;
	}
	
	// Converts a Kubernetes memory quantity (Ki, Mi/M, Gi or plain bytes) to GiB
	public double getMemoryValue(String memory){
		double valueStr = 0D;
		if(memory == null || memory.trim().length() == 0){
			return valueStr;
		}
		memory = memory.trim();
		try{
			// "Ki" is tested first so it never reaches the M branch: "524288Ki" gives 524288 /
			// 1048576 = 0.5.
			if(memory.indexOf("Ki") > -1){
				String temp = memory.substring(0, memory.indexOf("Ki"));
				double kibiBytes = getDoubleValue(temp);

				double memoryMB = kibiBytes / (1024.0D * 1024.0D);
				valueStr = memoryMB;
			}else if(memory.indexOf("Mi") > -1 || memory.indexOf("M") > -1){
				int index = memory.indexOf("Mi");
				if(index < 0){
					index = memory.indexOf("M");
				}
				String temp = memory.substring(0, index);
				double mibiBytes = getDoubleValue(temp);

				double memoryMB = mibiBytes / (1024.0D);
				valueStr = memoryMB;
			}else if(memory.indexOf("Gi") > -1){
				String temp = memory.substring(0, memory.indexOf("Gi"));
				double gibiBytes = getDoubleValue(temp);

				double memoryMB = gibiBytes;
				valueStr = memoryMB;
			}else{
				// Text with no recognised suffix is read as bytes: "1073741824" gives 1.0.
				double byteBytes = getDoubleValue(memory);
				double memoryMB = byteBytes / ((1024.0D*1024.0D)*(1024.0D));
				valueStr = memoryMB;
			}
		}catch(Exception e){
			valueStr = 0D;
		}
		return valueStr;
	}
	
	/**
	 * Turns a Kubernetes CPU quantity into millicores; returns -5.0 for empty or unparseable
	 * input.
	 */
	public double getCPUValue(String cpu){
		double valueStr = -5.0D;
		if(cpu == null || cpu.trim().length() == 0){
			return valueStr;
		}
		cpu = cpu.trim();
		try{
			if(cpu.indexOf("m") > -1){
				// An "m" value is already in millicores: "250m" gives 250.
				String temp = cpu.substring(0, cpu.indexOf("m"));
				valueStr = getDoubleValue(temp, true);
			}else if(cpu.indexOf("n") > -1){
				// Nanocores are divided by 1e6: "250000000n" gives 250.
				String temp = cpu.substring(0, cpu.indexOf("n"));
				valueStr = getDoubleValue(temp, true);
				// These "> 0" guards stop the -5.0 marker, and 0, from being scaled.
				if(valueStr > 0){
					valueStr = valueStr/ 1000000.0D;
				}
			}else if(cpu.indexOf("u") > -1){
				// Microcores are divided by 1000: "250000u" gives 250.
				String temp = cpu.substring(0, cpu.indexOf("u"));
				valueStr = getDoubleValue(temp, true);
				if(valueStr > 0){
					valueStr = valueStr/ 1000.0D;
				}
			}else{
				// A bare number is whole cores: "0.5" gives 500.
				valueStr = getDoubleValue(cpu, true);
				if(valueStr > 0){
					valueStr = valueStr* 1000.0D;
				}
			}
		}catch(Exception e){
			valueStr = -5.0D;
		}
		
		return valueStr;
	}
	
	/**
	 * Maps a condition status: "true" gives 1 and "unknown" gives 2. "false", null, blank and any
	 * other text give 0. Matching ignores letter case and surrounding spaces.
	 */
	public double getStatusValue(String status){
		double valueStr = 0.0D;
		if(status == null || status.trim().length() == 0){
			return valueStr;
		}
		status = status.trim();
		try{
			if(status.equalsIgnoreCase("true")){
				valueStr = 1.0D;
			}else if(status.equalsIgnoreCase("false")){
				valueStr = 0.0D;
			}else if(status.equalsIgnoreCase("unknown")){
				valueStr = 2.0D;
			}
		}catch(Exception e){
			valueStr = 0.0D;
		}
		
		return valueStr;
	}
	
	/**
	 * Parses inputStr as a JSON object. It returns null for null or blank input, for a top-level
	 * value that is not an object, and after a logged parse error. Input that starts with "Error"
	 * is logged to the error file but still parsed, and the lenient reader accepts relaxed syntax
	 * such as unquoted names.
	 */
	public JsonObject  getParsedJsonObject(String inputStr){
		
		JsonObject jObj = null;
		
		if(inputStr == null || inputStr.trim().length() == 0){
			return jObj;
		}
		
		// Prints the whole input to standard output on every call.
		System.out.println("[entity]  ==> "+entity+" inputStr ==> "+inputStr);
		
		if(inputStr.startsWith("Error")){
			logToErrorFile("ERROR", entity, inputStr);
		}
		
		try {
			JsonReader reader = new JsonReader(new StringReader(inputStr));
			reader.setLenient(true);
			JsonParser parser = new JsonParser();
			JsonElement elem = parser.parse(reader);
			if(elem != null && elem.isJsonObject()){
				jObj = elem.getAsJsonObject();
			}
		}catch (Exception e) {
			String stackInfo = EgInstallInfo.getStackTraceAsString(e);
			logToErrorFile("ERROR", entity, stackInfo);
		}
		return jObj;
	}

	/**
	 * Works like getParsedJsonObject but returns a JsonArray, or null when the top-level value is
	 * not an array.
	 */
	public JsonArray  getParsedJsonArray(String inputStr){
		
		JsonArray jArr = null;
		
		if(inputStr == null || inputStr.trim().length() == 0){
			return jArr;
		}
		
		System.out.println("[entity]  ==> "+entity+" inputStr ==> "+inputStr);
		
		if(inputStr.startsWith("Error")){
			logToErrorFile("ERROR", entity, inputStr);
		}
		
		try {
			JsonReader reader = new JsonReader(new StringReader(inputStr));
			reader.setLenient(true);
			JsonParser parser = new JsonParser();
			JsonElement elem = parser.parse(reader);
			if(elem != null && elem.isJsonArray()){
				jArr = elem.getAsJsonArray();
			}
		}catch (Exception e) {
			String stackInfo = EgInstallInfo.getStackTraceAsString(e);
			logToErrorFile("ERROR", entity, stackInfo);
		}
		return jArr;
	}
}
