/*
 * Turns three JSON listings of a Kubernetes cluster (nodes, pods and deployments) into one row of
 * 32 numeric measures, plus detail lists and hashes. computeMeasures clears the per-run state,
 * calls collectMeasures, reads the three outputs from measureHashTable under keys ending in
 * reportingName, and hands each output to its parsing method. The node and pod parsers also fill
 * instance fields that computeMeasures reads afterwards: role lists, ready-status lists, per-pod
 * request and limit hashes, and pod phases. For that reason the parsers must run before the
 * aggregation loops. Node-name snapshots kept across runs let it report nodes added or removed
 * since the previous run.
 */
package unnamed;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This test is used to monitor kubernetes cluster
 */
public class KuberClusterTest extends KubernetTestBase
{
	/**
	 * Maps a pod name to [cpu limit, cpu request, request as a percentage of cluster CPU], rebuilt
	 * on each run from cluster_CPU_Hash and cpu_Limit_Hash.
	 */
	public Hashtable cluster_CPU_DDHash = new Hashtable ();
	/**
	 * Maps a pod name to [memory limit, memory request, request as a percentage of total node
	 * memory], rebuilt on each run from cluster_Memory_Hash and memory_LimitsHash.
	 */
	public Hashtable cluster_Memory_DDHash = new Hashtable ();
	/**
	 * Points at the previous run's node snapshot after the nodes still present were removed from
	 * it, so it holds the nodes that disappeared. It is that same Hashtable object, not a copy.
	 */
	public Hashtable removed_node_DDHash = new Hashtable ();
	
	/**
	 * The key is the pod name, a colon and the pod uid; the value is [status phase, node name].
	 * parsingJsonPodValues fills it only for pods that report a phase.
	 */
	private Hashtable pod_Detail_Hash = new Hashtable ();
	/**
	 * Maps a pod name to a one-element list holding the pod's memory request summed over its
	 * containers. Pods sharing a name add into one entry.
	 */
	private Hashtable cluster_Memory_Hash = new Hashtable ();
	/**
	 * Maps a pod name to a one-element list holding the pod's CPU request summed over its
	 * containers, in the units getCPUValue returns, which computeMeasures treats as millicores.
	 * Pods sharing a name add into one entry.
	 */
	private Hashtable cluster_CPU_Hash = new Hashtable ();
	/**
	 * Holds the node names seen on the previous run that reached the snapshot step. Neither
	 * freeTest nor computeMeasures resets it; it is replaced with a copy of the current nodes at
	 * the end of each run. On the first run it is empty, so no node counts as added.
	 */
	private Hashtable node_Added_Hash = new Hashtable ();
	/**
	 * Also a copy of the previous run's node names. During a run each node still present is
	 * removed from it, leaving only those that vanished. It is kept across runs like
	 * node_Added_Hash.
	 */
	private Hashtable node_Removed_Hash = new Hashtable ();
	/**
	 * Maps a pod name to a one-element list with the pod's CPU limit summed over its containers.
	 */
	private Hashtable cpu_Limit_Hash = new Hashtable ();
	/**
	 * Maps a pod name to a one-element list with the pod's memory limit summed over its
	 * containers.
	 */
	private Hashtable memory_LimitsHash = new Hashtable ();
	
	/**
	 * Each entry is the pod name, then ~!~, then the node name, for pods whose phase is Running.
	 */
	public ArrayList running_Pod_DDList = new ArrayList ();
	/**
	 * Same format as the running list, for pods whose phase is Pending.
	 */
	public ArrayList pending_Pod_DDList = new ArrayList ();
	/**
	 * Same format as the running list, for pods whose phase is Failed.
	 */
	public ArrayList failed_Pod_DDList = new ArrayList ();
	/**
	 * Holds the names of nodes present now but absent from the previous snapshot.
	 */
	public ArrayList added_Node_DDList = new ArrayList ();
	/**
	 * Entries are node name ~!~ label summary ~!~ systemUUID, for nodes that carry the master-role
	 * label.
	 */
	public ArrayList master_Node_DDList = new ArrayList ();
	/**
	 * Same format as the master list, for nodes that have a labels object but no master-role
	 * label.
	 */
	public ArrayList worker_Node_DDList = new ArrayList ();
	/**
	 * Entries are node name ~!~ reason ~!~ message, for nodes whose Ready condition has status
	 * False.
	 */
	public ArrayList notrunning_node_DDList = new ArrayList ();
	/**
	 * Same format as the not-running list, for nodes whose Ready condition has status Unknown.
	 */
	public ArrayList unknown_node_DDList = new ArrayList ();
	
	public KuberClusterTest(String[] args)
	{
		super(args);
		setMeasureCount(measureCount);
		isNewDynamicInfoTest = true;
	}
	
	/*
	 * Resets the details collected in the previous execution of the test.
	 * The added/removed node history is kept.
	 */
	@Override
	public void freeTest()
	{
		// computeMeasures resets exactly the same fields at its start, so a new per-run field has
		// to be added to both places.
		running_Pod_DDList = new ArrayList ();
		 cluster_CPU_DDHash = new Hashtable ();
		 cluster_Memory_DDHash = new Hashtable ();
		 removed_node_DDHash = new Hashtable ();
		
		 pod_Detail_Hash = new Hashtable ();
		 cluster_Memory_Hash = new Hashtable ();
		 cluster_CPU_Hash = new Hashtable ();
		 cpu_Limit_Hash = new Hashtable ();
		 memory_LimitsHash = new Hashtable ();
		 added_Node_DDList = new ArrayList ();
		 master_Node_DDList = new ArrayList ();
		 worker_Node_DDList = new ArrayList ();
		 pending_Pod_DDList = new ArrayList ();
		 failed_Pod_DDList = new ArrayList ();
		 notrunning_node_DDList = new ArrayList ();
		 unknown_node_DDList = new ArrayList ();
	}	
	
	/**
	 * Resetting every per-run field first is required because the parsers append to these lists
	 * and add into these hashes. Without the reset, values from earlier runs would be summed
	 * again.
	 */
	@Override
	public void computeMeasures(Hashtable measures)
	{
		running_Pod_DDList = new ArrayList ();
		 cluster_CPU_DDHash = new Hashtable ();
		 cluster_Memory_DDHash = new Hashtable ();
		 removed_node_DDHash = new Hashtable ();
		
		 pod_Detail_Hash = new Hashtable ();
		 cluster_Memory_Hash = new Hashtable ();
		 cluster_CPU_Hash = new Hashtable ();
		 cpu_Limit_Hash = new Hashtable ();
		 memory_LimitsHash = new Hashtable ();
		 added_Node_DDList = new ArrayList ();
		 master_Node_DDList = new ArrayList ();
		 worker_Node_DDList = new ArrayList ();
		 pending_Pod_DDList = new ArrayList ();
		 failed_Pod_DDList = new ArrayList ();
		 notrunning_node_DDList = new ArrayList ();
		 unknown_node_DDList = new ArrayList ();
		try
		{
			Hashtable nodesHash = new Hashtable ();
			Hashtable podsHash = new Hashtable ();
			Hashtable deploymentsHash = new Hashtable ();
			
			double node_Count = 0;
			double cluster_Master_Count = 0;
			double cluster_Worker_Count = 0;
			double node_Added_Count = 0;
			double node_Removed_Count = 0;
			double total_CPU = 0;
			double pod_Ratio_Req = -5;
			double total_Memory = 0;
			double total_Pod = 0;
			double total_Pod_Count = 0;
			double running_Pod_Count = 0;
			double pending_Pod_Count = 0;
			double success_Pod_Count = 0;
			double failed_Pod_Count = 0;
			double unknown_Pod_Count = 0;
			// This ratio and the four ratio_ values below keep -5 when their denominator (pod
			// capacity, total CPU or total memory) is zero.
			double pod_Ratio = -5;
			double cluster_CPU_Limit = 0;
			double cluster_CPU_Req = 0;
			double cluster_Memory_Limit = 0;
			double cluster_Memory_Req = 0;
			double ratio_CPU_Limit = -5;
			double ratio_CPU_Req = -5;
			double ratio_Memory_Limit = -5;
			double ratio_Memory_Req = -5;
			double total_Replica_Count = 0;
			double total_UpdatedReplica_Count = 0;
			double total_Ready_Replica_Count =0;
			double total_Available_Replica_Count = 0;
			double total_Unavailable_Replica_Count = 0;
			double node_Ready_Status_True_Count = 0;
			double node_Ready_Status_False_Count = 0;
			double node_Ready_Status_Unknown_Count = 0;
			
			collectMeasures();
			
			// Returns before any counting when none of the three outputs is present. The per-run
			// fields are already cleared, but the node snapshots are left alone, so the next run
			// compares against the last run that got past this point.
			if(measureHashTable==null || measureHashTable.size()==0 || (!measureHashTable.containsKey("NodesOutput:"+reportingName) && !measureHashTable.containsKey("PodsOutput:"+reportingName) && 
					!measureHashTable.containsKey("DeploymentOutput:"+reportingName))){
				System.out.println("[KuberClusterTest] measureHashTable is null so it will return !!!");
				return;
			}
			
			String nodes_Out= (String)measureHashTable.get("NodesOutput:"+reportingName);
			String pods_Out= (String)measureHashTable.get("PodsOutput:"+reportingName);
			String deployment_Out= (String)measureHashTable.get("DeploymentOutput:"+reportingName);
			
			
			// A missing or blank output leaves the matching hash empty, so its loop below adds
			// nothing and the related totals stay 0.
			if(nodes_Out!=null && nodes_Out.trim().length() > 0)
			{
				// Besides returning the hash, this call fills master_Node_DDList,
				// worker_Node_DDList, notrunning_node_DDList and unknown_node_DDList.
				nodesHash = parsingJsonNodeValues(nodes_Out.trim());
			}
			
			if(pods_Out!=null && pods_Out.trim().length() > 0)
			{
				// This call also fills pod_Detail_Hash, cluster_CPU_Hash, cluster_Memory_Hash,
				// cpu_Limit_Hash and memory_LimitsHash, which the loops below read. Moving it
				// after those loops would leave them with empty hashes.
				podsHash = parsingJsonPodValues(pods_Out.trim());
			}
			
			if(deployment_Out!=null && deployment_Out.trim().length() > 0)
			{
				deploymentsHash = parsingJsonDeploymentValues(deployment_Out.trim());
			}
			
			/* If we get null Hash,we will assign as empty hash.so that we can not get null pointer exception in further calculation */
			if(nodesHash == null)
			{
				nodesHash = new Hashtable ();
			}
			if(podsHash == null)
			{
				podsHash = new Hashtable ();
			}
			if(deploymentsHash == null)
			{
				deploymentsHash = new Hashtable ();
			}
			
			/*
			 * In this,we are calculating the details of nodes
			 * ex:- total number of nodes
			 * 		master,worker
			 * 		added,removed
			 * 		capacity of cpu,memory,pods
			 * 		requested and limit of cpu,memory
			 * 		node ready status
			 */
			
			Enumeration enum_nodes = nodesHash.keys();
			// Hashtable enumeration order is unspecified, so the order of added_Node_DDList can
			// vary between runs.
			while(enum_nodes.hasMoreElements())
			{
				  double cpu_Core = 0;
				  double memory_Total = 0;
				  double pod_Capacity = 0;
				  double cpuRatio = 0;
				  
				  double cpu_Limit = 0;
				  double cpu_Request = 0;
				  double memory_Limit = 0;
				  double memory_Request = 0;
				
				String nodeName = (String)enum_nodes.nextElement();
				if(nodeName == null || nodeName.trim().length()==0)
				{
					continue;
				}
				// This check runs only once a previous snapshot exists and time has passed since
				// the last test. Example: a previous snapshot {n1, n2} and current nodes {n1, n3}
				// count n3 as added.
				if(node_Added_Hash!=null && node_Added_Hash.size()>0)
				{
					if(!node_Added_Hash.containsKey(nodeName) && timeSinceLastTest>0)
					{
					     node_Added_Count = node_Added_Count + 1;
					     added_Node_DDList.add(nodeName);
					}
				}
				if(node_Removed_Hash!=null && node_Removed_Hash.size()>0)
				{
					// In the same example, n1 is removed from the old snapshot here. Once every
					// node has been seen only n2 remains, and it becomes the removed count.
					if(node_Removed_Hash.containsKey(nodeName) && timeSinceLastTest>0)
					      node_Removed_Hash.remove(nodeName);
				}
				// Counts every node with a non-blank name, even one whose detail list is too short
				// to read.
				node_Count = node_Count + 1;
				
				ArrayList nodeDetailsList = (ArrayList)nodesHash.get(nodeName);
				ArrayList nodePodDetailsList = (ArrayList)podsHash.get(nodeName);
				
				// The node parser always stores five entries, so a node from it always passes this
				// size check.
				if(nodeDetailsList!=null && nodeDetailsList.size() >= 5)
				{
					String nodeType = (String)nodeDetailsList.get(0);
					String cpu = (String)nodeDetailsList.get(1);
					String memory =(String)nodeDetailsList.get(2);
					String pods = (String)nodeDetailsList.get(3);
					String readayStatus = (String)nodeDetailsList.get(4);
					
					// A node without a labels object has an empty type and is counted as neither
					// master nor worker.
					if(nodeType != null && nodeType.trim().length() > 0)
					{
						if(nodeType.equalsIgnoreCase("Master"))
						{
							cluster_Master_Count = cluster_Master_Count + 1;
						}
						else if(nodeType.equalsIgnoreCase("Worker"))
						{
							cluster_Worker_Count = cluster_Worker_Count + 1;
						}
					}
					
					/* Counting the nodes by their ready status (True, False, Unknown) */
					if(readayStatus != null && readayStatus.trim().length() > 0)
					{
						if(readayStatus.equalsIgnoreCase("True"))
						{
							node_Ready_Status_True_Count = node_Ready_Status_True_Count + 1;
						}
						else if(readayStatus.equalsIgnoreCase("False"))
						{
							node_Ready_Status_False_Count = node_Ready_Status_False_Count + 1;
						}
						else if(readayStatus.equalsIgnoreCase("Unknown"))
						{
							node_Ready_Status_Unknown_Count = node_Ready_Status_Unknown_Count + 1;
						}
					}
					
					// total_CPU is later treated as cores: it is multiplied by 1000 to compare
					// with the pod CPU figures, which are treated as millicores.
					cpu_Core = getDoubleValue(cpu);
					pod_Capacity = getDoubleValue(pods);
					memory_Total = getMemoryValue(memory);
				}
				
				/* Limits and requests of all the pods running in the node: cpu limit, cpu request, memory limit, memory request */
				if( nodePodDetailsList != null && nodePodDetailsList.size() >= 4)
				{
					// These are the pod parser's per-node totals. A node with no scheduled pods
					// keeps all four at 0, and pods on a node missing from the node listing are
					// never added.
					cpu_Limit = (Double) nodePodDetailsList.get(0);
					cpu_Request = (Double) nodePodDetailsList.get(1);
					memory_Limit = (Double) nodePodDetailsList.get(2);
					memory_Request = (Double) nodePodDetailsList.get(3);
				}
				total_CPU = total_CPU + cpu_Core;
				total_Memory = total_Memory + memory_Total;
				total_Pod = total_Pod + pod_Capacity;
				// Cluster limit and request totals are summed only through nodes that appear in
				// the node listing.
				cluster_CPU_Limit = cluster_CPU_Limit + cpu_Limit;
				cluster_CPU_Req = cluster_CPU_Req + cpu_Request;
				cluster_Memory_Limit = cluster_Memory_Limit + memory_Limit;
				cluster_Memory_Req = cluster_Memory_Req + memory_Request;
			}
			
			/* Totals of the replicas of all the deployments */
			Enumeration enum_deployments = deploymentsHash.keys();
			while(enum_deployments.hasMoreElements())
			{
				double replica_Count = 0;
				double updated_Count = 0;
				double ready_Count = 0;
				double available_Count = 0;
				double unavailable_Count = 0;
				
				String deploymentName = (String)enum_deployments.nextElement();
				if(deploymentName == null || deploymentName.trim().length()==0)
				{
					continue;
				}
				ArrayList deploymentsList= (ArrayList)deploymentsHash.get(deploymentName);
				// The deployment parser always stores five strings. Fields absent from a
				// deployment's status stay empty strings and are passed as such to getDoubleValue.
				if(deploymentsList != null && deploymentsList.size() >= 5 )
				{
					String noOfReplicas = (String)deploymentsList.get(0);
					String noOfUpdatedReplicas = (String)deploymentsList.get(1);
					String noOfReadyReplicas = (String)deploymentsList.get(2);
					String noOfAvailableReplicas = (String)deploymentsList.get(3);
					String noOfUnavailableReplicas = (String)deploymentsList.get(4);
					
					double noOfReplicas1 = getDoubleValue(noOfReplicas);
					double noOfUpdatedReplicas1 = getDoubleValue(noOfUpdatedReplicas);
					double noOfReadyReplicas1 = getDoubleValue(noOfReadyReplicas);
					double noOfAvailableReplicas1 = getDoubleValue(noOfAvailableReplicas);
					double noOfUnavailableReplicas1 = getDoubleValue(noOfUnavailableReplicas);
					
					total_Replica_Count = total_Replica_Count + noOfReplicas1;
					total_UpdatedReplica_Count = total_UpdatedReplica_Count + noOfUpdatedReplicas1; 
					total_Ready_Replica_Count = total_Ready_Replica_Count + noOfReadyReplicas1; 
					total_Available_Replica_Count = total_Available_Replica_Count + noOfAvailableReplicas1; 
					total_Unavailable_Replica_Count = total_Unavailable_Replica_Count + noOfUnavailableReplicas1; 
				}
			}
			
			/*
			 * In this,we are counting the pods by their status phase
			 * and collecting the details (name and node) of pending, running and failed pods
			 */
			
			
			Enumeration enum_pods = pod_Detail_Hash.keys();
			// A pod with no phase never entered pod_Detail_Hash, so it is counted in no phase.
			while(enum_pods.hasMoreElements())
			{
				String podName = (String)enum_pods.nextElement();
				if(podName == null || podName.trim().length()==0)
				{
					continue;
				}
				ArrayList pod_Status = (ArrayList)pod_Detail_Hash.get(podName);
				if(pod_Status != null && pod_Status.size() >= 2)
				{
					// The key was built as name, colon, uid, so it always contains a colon; this
					// keeps the part before the first colon. Example: key web-1:abc with node n1
					// yields the detail web-1~!~n1.
					String parent = podName.substring(0, podName.indexOf(":"));
					String status = (String)pod_Status.get(0);
					// Index 1 holds the pod's spec nodeName, which is empty for a pod that has
					// none.
					String startFrom = (String)pod_Status.get(1);
					    String pod_Detail = parent + "~!~" + startFrom;
					if(status != null && status.trim().length() > 0)
					{
						if(status.equalsIgnoreCase("Pending"))
						{
							pending_Pod_Count = pending_Pod_Count + 1;
							pending_Pod_DDList.add(pod_Detail);
						}
						else if(status.equalsIgnoreCase("Running"))
						{
							running_Pod_Count = running_Pod_Count + 1;
							running_Pod_DDList.add(pod_Detail);
						}
						else if(status.equalsIgnoreCase("Succeeded"))
						{
							// Succeeded and Unknown pods are counted but not listed.
							success_Pod_Count = success_Pod_Count + 1;
						}
						else if(status.equalsIgnoreCase("Failed"))
						{
							failed_Pod_Count = failed_Pod_Count + 1;
							failed_Pod_DDList.add(pod_Detail);
						}
						else if(status.equalsIgnoreCase("Unknown"))
						{
							unknown_Pod_Count = unknown_Pod_Count + 1;
						}
					}
				}
			}
			
			if(cluster_CPU_Hash != null && cluster_CPU_Hash.size() >0)
			{
				// cluster_CPU_Hash holds only pods with at least one CPU request, so a pod with
				// only a CPU limit gets no entry in cluster_CPU_DDHash.
				Enumeration enum_Pods = cluster_CPU_Hash.keys();
				while(enum_Pods.hasMoreElements())
				{
					double limit = 0;
					String podName =(String)enum_Pods.nextElement();
					if(podName == null || podName.trim().length() == 0)
					{
						continue;
					}
					ArrayList cpu_Req_Details = (ArrayList)cluster_CPU_Hash.get(podName);
					if(cpu_Req_Details != null && cpu_Req_Details.size() >= 1)
					{
						
						if(cpu_Limit_Hash != null)
						{
							ArrayList cpu_Limit_Details = (ArrayList)cpu_Limit_Hash.get(podName);
							if(cpu_Limit_Details != null && cpu_Limit_Details.size() > 0)
							{
								// The limit stays 0 when the pod set no CPU limit.
								limit = (Double)cpu_Limit_Details.get(0);
							}
						}
						
						String pod_Name = podName.trim();
						double cpu_Req = (Double)cpu_Req_Details.get(0);
						// Example: a request of 250 with total_CPU 4 gives 250 / 4000 * 100 =
						// 6.25. There is no zero check here; with total_CPU 0, double division
						// yields Infinity (or NaN for a zero request) rather than an exception.
						double cpu_Ratio = (cpu_Req / (total_CPU * 1000)) * 100;
						ArrayList cpuReqList = new ArrayList ();
						cpuReqList.add(new Double(limit));
						cpuReqList.add(new Double(cpu_Req));
						cpuReqList.add(new Double(cpu_Ratio));
						// Keyed by the trimmed pod name. Same-named pods were already merged into
						// one sum by the pod parser.
						cluster_CPU_DDHash.put(pod_Name,cpuReqList );
					}
				}
			}
			
			if(cluster_Memory_Hash != null)
			{
				Enumeration enum_Pods = cluster_Memory_Hash.keys();
				while(enum_Pods.hasMoreElements())
				{
					double limit = 0;
					String podName =(String)enum_Pods.nextElement();
					if(podName == null || podName.trim().length() == 0)
					{
						continue;
					}
					ArrayList memory_Req_Details = (ArrayList)cluster_Memory_Hash.get(podName);
					if(memory_Req_Details != null && memory_Req_Details.size() >= 1)
					{
						
						if(memory_LimitsHash != null)
						{
							ArrayList memory_Limit_Details = (ArrayList)memory_LimitsHash.get(podName);
							if(memory_Limit_Details != null && memory_Limit_Details.size() >= 1)
							{
								limit = (Double)memory_Limit_Details.get(0);
							}
						}
						
						double memory_Req = (Double)memory_Req_Details.get(0);
						// Both values come from getMemoryValue, so the units cancel. As with CPU,
						// a total_Memory of 0 gives Infinity or NaN instead of throwing.
						double memory_Ratio = (memory_Req / total_Memory) * 100;
						ArrayList memoryReqList = new ArrayList ();
						memoryReqList.add(new Double(limit));
						memoryReqList.add(new Double(memory_Req));
						memoryReqList.add(new Double(memory_Ratio));
						cluster_Memory_DDHash.put(podName,memoryReqList);
					}
				}
			}
			
			/* Total no of nodes removed */
			if(node_Removed_Hash != null)
			{
				// In the earlier example this is 1 (n2). On the first run the old snapshot is
				// empty, so this is 0.
				node_Removed_Count = node_Removed_Hash.size();
				// removed_node_DDHash keeps pointing at this old snapshot object after
				// node_Removed_Hash is reassigned to a fresh copy below.
				removed_node_DDHash = node_Removed_Hash;
			}
			
			// Example: pod CPU limits summing to 6000 and requests to 1500, with total_CPU 4, give
			// 6 and 1.5 cores. That makes ratio_CPU_Limit 150 and ratio_CPU_Req 37.5, so limit
			// ratios can exceed 100.
			double cpu_Limit_Cores = cluster_CPU_Limit / 1000;
			double cpu_Req_Cores = cluster_CPU_Req / 1000;
			double total_CPU_Millicores = total_CPU * 1000;
			
			if(total_CPU > 0)
			{
				ratio_CPU_Limit = (cpu_Limit_Cores / total_CPU) * 100;
				ratio_CPU_Req = (cpu_Req_Cores / total_CPU) * 100;
			}
			if(total_Memory > 0)
			{
				ratio_Memory_Limit = (cluster_Memory_Limit / total_Memory) * 100;
				ratio_Memory_Req = (cluster_Memory_Req / total_Memory) * 100;
			}
			if(total_Pod > 0)
			{
				// Running pods as a share of summed node pod capacity: 30 running pods against a
				// capacity of 110 gives about 27.3.
				pod_Ratio = (running_Pod_Count / total_Pod) * 100;
			}
			// Pods with a phase outside these five appear in no count.
			double total_Pod_Status = pending_Pod_Count + running_Pod_Count + success_Pod_Count + failed_Pod_Count + unknown_Pod_Count;
			// Two separate shallow copies are taken, so deleting from node_Removed_Hash on the
			// next run does not alter node_Added_Hash. They are taken only when a run reaches this
			// point; an early return or an exception keeps the older snapshot.
			node_Added_Hash = (Hashtable)nodesHash.clone();
			node_Removed_Hash = (Hashtable)nodesHash.clone();
			
			ArrayList  measureList = new ArrayList ();
			
			// The position of each value is its only label: addNewMeasure receives 32 values in
			// this fixed order. Inserting or reordering a value shifts every later measure.
			measureList.add(new Double(node_Count));
			measureList.add(new Double(cluster_Master_Count));
			measureList.add(new Double(cluster_Worker_Count));
			measureList.add(new Double(node_Added_Count));
			measureList.add(new Double(node_Removed_Count));
			measureList.add(new Double(total_CPU));
			measureList.add(new Double(total_CPU_Millicores));
			measureList.add(new Double(total_Memory));
			measureList.add(new Double(total_Pod));
			measureList.add(new Double(total_Pod_Status));
			measureList.add(new Double(running_Pod_Count));
			measureList.add(new Double(pending_Pod_Count));
			measureList.add(new Double(success_Pod_Count));
			measureList.add(new Double(failed_Pod_Count));
			measureList.add(new Double(unknown_Pod_Count));
			measureList.add(new Double(pod_Ratio));
			measureList.add(new Double(cluster_CPU_Limit));
			measureList.add(new Double(cluster_CPU_Req));
			measureList.add(new Double(cluster_Memory_Limit));
			measureList.add(new Double(cluster_Memory_Req));
			measureList.add(new Double(ratio_CPU_Limit));
			measureList.add(new Double(ratio_CPU_Req));
			measureList.add(new Double(ratio_Memory_Limit));
			measureList.add(new Double(ratio_Memory_Req));
			measureList.add(new Double(total_Replica_Count));
			measureList.add(new Double(total_UpdatedReplica_Count));
			measureList.add(new Double(total_Ready_Replica_Count));
			measureList.add(new Double(total_Available_Replica_Count));
			measureList.add(new Double(total_Unavailable_Replica_Count));
			measureList.add(new Double(node_Ready_Status_True_Count));
			measureList.add(new Double(node_Ready_Status_False_Count));
			measureList.add(new Double(node_Ready_Status_Unknown_Count));
			
			if(isDebugOn) System.out.println("[KuberClusterTest] measureList ==> "+measureList);
			addNewMeasure(measureList);
		} 
		catch(Exception e)
		{
			// Any failure skips addNewMeasure for this run, though the detail lists may already be
			// partly filled.
			e.printStackTrace();
		}
	}
	
	/*
	 * Parsing Node Details from the "items" array:
	 *  metadata: name and labels (arch, os, hostname, node, master role)
	 *  status: nodeInfo.systemUUID, capacity (cpu, memory, pods)
	 *          and the "Ready" entry of conditions (status, reason, message)
	 * Returns node name -> [node type, cpu, memory, pods, ready status]
	 */
	private Hashtable parsingJsonNodeValues(String nodesOut)
	{
		Hashtable nodeHash = new Hashtable ();
	try
	{
		// Gson's parse returns a JsonElement. A top-level value that is not an object throws
		// ClassCastException here, which is caught below, and the empty hash is returned.
		JsonObject json= (JsonObject)new JsonParser().parse(nodesOut);
		if(json != null && json.has("items"))
		{
			JsonArray jsonArr = (JsonArray) json.get("items");
			if (jsonArr != null && jsonArr.size() != 0) 
			{
				ArrayList nodeDetails = new ArrayList();
				// An exception on one item ends the loop; the nodes already stored are returned,
				// and the detail lists keep what was added to them.
				for (int j=0;j<jsonArr.size();j++) 
				{
					String metaData_Name ="";
					String metaData_NodeType ="";
					String metaData_JSONString = "";
					String metaData_Os = "";
					String metaData_Arch = "";
					String metaData_Host = "";
					String metaData_node = "";
					String metaData_node_role = "";
					
					String status_Conditions_Ready ="";
					String status_Conditions_Reason = "";
					String status_Conditions_Message = "";
					
					String status_Capacity_Cpu ="";
					String status_Capacity_Memory ="";
					String status_Capacity_Pod ="";
					
					ArrayList nodeStatsList = new ArrayList ();
					JsonObject currentEntry = (JsonObject) jsonArr.get(j);
					/* Fetching metadata details of nodes */
					if(currentEntry.has("metadata"))
					{
						JsonObject metadataObject = (JsonObject) currentEntry.get("metadata");
						if(metadataObject.has("name"))
						{
							// toString on a Gson string primitive yields the JSON text with its
							// surrounding quotes, which is why the quote character is passed to
							// replace. The same pattern is used for every field below.
							metaData_Name = replace(metadataObject.get("name").toString(),"\"","");
						}
						if(metadataObject.has("labels") )
						{
							JsonObject metadataLabels = (JsonObject) metadataObject.get("labels");
							// The arch, os, hostname and node labels are read before the role
							// check so that the summary string built next can include them.
							if(metadataLabels.has("beta.kubernetes.io/arch") )
							{
								metaData_Arch = replace(metadataLabels.get("beta.kubernetes.io/arch").toString(),"\"","");
							}
							if(metadataLabels.has("beta.kubernetes.io/os") )
							{
								metaData_Os = replace(metadataLabels.get("beta.kubernetes.io/os").toString(),"\"","");
							}
							if(metadataLabels.has("kubernetes.io/hostname") )
							{
								metaData_Host = replace(metadataLabels.get("kubernetes.io/hostname").toString(),"\"","");
							}
							if(metadataLabels.has("node") )
							{
								metaData_node = replace(metadataLabels.get("node").toString(),"\"","");
							}
							// This label's presence alone makes the node Master; any node with a
							// labels object but without this label becomes Worker.
							if(metadataLabels.has("node-role.kubernetes.io/master") )
							{
								 metaData_NodeType="Master";
								 String metaData_node_Master = replace(metadataLabels.get("node-role.kubernetes.io/master").toString(),"\"","");
								 // The master summary lists arch, os, hostname, the node label and
								 // the master label's value, each after its label name and a
								 // colon. The worker summary stops after hostname.
								 metaData_node_role = "\" beta.kubernetes.io/arch : " +"\""+metaData_Arch+"\""+" beta.kubernetes.io/os : " +"\""+metaData_Os+"\""+" kubernetes.io/hostname : " +"\""+metaData_Host+"\""+" node : " +"\""+metaData_node+"\""+" node-role.kubernetes.io/master : "+"\""+metaData_node_Master;
							}
							else
							{
								metaData_NodeType="Worker";
								metaData_node_role = "\" beta.kubernetes.io/arch : " +"\""+metaData_Arch+"\""+" beta.kubernetes.io/os : " +"\""+metaData_Os+"\""+" kubernetes.io/hostname : " +"\""+metaData_Host;
							}
						}
					}
					/* Fetching Status details of nodes */
					if(currentEntry.has("status"))
					{
						JsonObject statusObject = (JsonObject) currentEntry.get("status");
						if(statusObject.has("nodeInfo"))
						{
							JsonObject statusNodeInfo = (JsonObject) statusObject.get("nodeInfo");
							if(statusNodeInfo.has("systemUUID") )
							{
								// The systemUUID is kept in metaData_JSONString and becomes the
								// third field of the master or worker detail.
								metaData_JSONString = replace(statusNodeInfo.get("systemUUID").toString(),"\"","");
							}
						}
						if(statusObject.has("capacity"))
						{
							JsonObject statusCapacity = (JsonObject) statusObject.get("capacity");
							if(statusCapacity.has("cpu") )
							{
								status_Capacity_Cpu = replace(statusCapacity.get("cpu").toString(),"\"","");
							}
							if(statusCapacity.has("memory") )
							{
								status_Capacity_Memory = replace(statusCapacity.get("memory").toString(),"\"","");
							}
							if(statusCapacity.has("pods") )
							{
								status_Capacity_Pod = replace(statusCapacity.get("pods").toString(),"\"","");
							}
						}
						if(statusObject.has("conditions"))
						{
							JsonArray conditionsArray = (JsonArray) statusObject.get("conditions");
							if(conditionsArray != null && conditionsArray.size() != 0)
							{
								for (int i=0;i<conditionsArray.size(); i++) 
								{
									JsonObject conditionIndex = (JsonObject) conditionsArray.get(i);
									if(conditionIndex.has("type"))
									{
										String status_Type = replace(conditionIndex.get("type").toString(),"\"","");
										// Only the condition whose type is Ready is used; all
										// other conditions are skipped.
										if(status_Type != null && status_Type.trim().length() > 0 && status_Type.equalsIgnoreCase("Ready"))
										{
											if(conditionIndex.has("status") )
											{
												status_Conditions_Ready = replace(conditionIndex.get("status").toString(),"\"","");
											}
											if(conditionIndex.has("reason") )
											{
												status_Conditions_Reason = replace(conditionIndex.get("reason").toString(),"\"","");
											}
											if(conditionIndex.has("message") )
											{
												status_Conditions_Message = replace(conditionIndex.get("message").toString(),"\"","");
											}
											
											// A node whose Ready status is True goes in neither
											// list. False and Unknown nodes are listed with their
											// reason and message.
											if(status_Conditions_Ready!=null && status_Conditions_Ready.trim().length() > 0)
											{
												String readyAttr = metaData_Name+"~!~"+status_Conditions_Reason+"~!~"+status_Conditions_Message;
												if(status_Conditions_Ready.equalsIgnoreCase("False"))
												{
													notrunning_node_DDList.add(readyAttr);
												}
												else if(status_Conditions_Ready.equalsIgnoreCase("Unknown"))
												{
													unknown_node_DDList.add(readyAttr);
												}
											}
										}
									}
								}
							}
						}
					}
					// Example: node n1 yields n1~!~summary~!~uuid, added to master_Node_DDList or
					// worker_Node_DDList by its type.
					String worker_master_attribute = metaData_Name+"~!~"+metaData_node_role+"~!~"+metaData_JSONString;
					if(metaData_NodeType!=null && metaData_NodeType.trim().length() > 0)
					{
						if(metaData_NodeType.equalsIgnoreCase("Master"))
						{
							master_Node_DDList.add(worker_master_attribute);
						}
						else if(metaData_NodeType.equalsIgnoreCase("Worker"))
						{
							worker_Node_DDList.add(worker_master_attribute);
						}
					}
					// computeMeasures reads these by index: 0 type, 1 cpu, 2 memory, 3 pods, 4
					// ready status.
					nodeStatsList.add(metaData_NodeType);
					nodeStatsList.add(status_Capacity_Cpu);
					nodeStatsList.add(status_Capacity_Memory);
					nodeStatsList.add(status_Capacity_Pod);
					nodeStatsList.add(status_Conditions_Ready);
					// A node without a name is stored under the empty string, which
					// computeMeasures skips. A later node with the same name replaces the earlier
					// entry.
					nodeHash.put(metaData_Name, nodeStatsList);
				}
			}
			else
			{
				if(isDebugOn)
				    System.out.println("["+entity+"] parseJsonOut(-) Nodes jsonArr object is null. So it will return empty hash");
			}
		}
	}
	catch(Exception e)
	{
		e.printStackTrace();
	}
	return nodeHash;
	}
	
	/*
	 * Parsing Pod Details from the "items" array:
	 *  metadata: name and uid
	 *  spec: nodeName and the resources (limits and requests of cpu and memory) of each container,
	 *        summed per pod into the cpu/memory limit and request hashes
	 *  status: phase, saved with the node name in the pod detail hash
	 * Returns node name -> [cpu limit, cpu request, memory limit, memory request] of its pods
	 */
	private Hashtable parsingJsonPodValues(String podsOut)
	{
		// The per-node totals start empty on each call. The per-pod hashes on the instance are not
		// cleared here, which is why computeMeasures resets them before calling.
		Hashtable podHash = new Hashtable ();
		try
		{
			double pod_Requested_cpu = 0;
			double pod_Requested_Memory = 0;
			double node_Cpu_Requested_Ratio = 0;
			double node_Memory_Requested_Ratio = 0;
			
			/* Parsing pod details */
			JsonObject json= (JsonObject)new JsonParser().parse(podsOut);
			if(json != null && json.has("items"))
			{
				JsonArray jsonArr = (JsonArray) json.get("items");
				if (jsonArr != null && jsonArr.size() != 0) 
				{
					ArrayList nodeDetails = new ArrayList();
					for (int j=0;j<jsonArr.size();j++) 
					{
						String pod_Name = "";
						String pod_Uid = "";
						String pod_nodeName = "";
						String pod_status_Phase = "";
						double pod_Limit_Cpu = 0;
						double pod_Limit_Memory = 0;
						double pod_Request_Cpu = 0;
						double pod_Request_Memory = 0;
						
						ArrayList pod_Details = new ArrayList ();
						JsonObject currentEntry = (JsonObject) jsonArr.get(j);
						/* Fetching metadata details of pods */
						if(currentEntry.has("metadata"))
						{
							JsonObject metadataObject = (JsonObject) currentEntry.get("metadata");
							if(metadataObject.has("name"))
							{
								pod_Name = replace(metadataObject.get("name").toString(),"\"","");
							}
							if(metadataObject.has("uid"))
							{
								pod_Uid = replace(metadataObject.get("uid").toString(),"\"","");
							}
						}
						if(currentEntry.has("spec"))
						{
							JsonObject specObject = (JsonObject) currentEntry.get("spec");
							if(specObject.has("nodeName"))
							{
								pod_nodeName = replace(specObject.get("nodeName").toString(),"\"","");
							}
							if(specObject.has("containers"))
							{
								JsonArray container_Array = (JsonArray) specObject.get("containers");
								if(container_Array != null )
								{
									// Only the containers array is read. Each container's limits
									// and requests add into the pod's entries.
									for(int itr = 0; itr < container_Array.size(); itr++)
									{
										JsonObject containerIndex = (JsonObject)container_Array.get(itr);
										if(containerIndex.has("resources"))
										{
											JsonObject resourceObject = (JsonObject) containerIndex.get("resources");
											if(resourceObject.has("limits"))
											{
												JsonObject limitObject = (JsonObject) resourceObject.get("limits");
												if(limitObject.has("cpu"))
												{
													String pod_Limit_Cpu_Start1 = replace(limitObject.get("cpu").toString(),"\"","");
													// Example: containers with CPU limits 500 and 250
													// leave 750 in cpu_Limit_Hash for this pod name, and
													// pod_Limit_Cpu also ends at 750.
													double cpuValue = getCPUValue(pod_Limit_Cpu_Start1);
													
													if(cpu_Limit_Hash != null)
													{
														ArrayList limit_Cpu_List = (ArrayList)cpu_Limit_Hash.get(pod_Name);
														if(limit_Cpu_List == null)
														{
															// After the container loop, this local holds this
															// pod's own sum over its containers, not just the
															// last container's. The same holds for the other
															// three below. Each is 0 when no container set
															// that resource.
															pod_Limit_Cpu = cpuValue; 
														}
														else
														{
															pod_Limit_Cpu = pod_Limit_Cpu + cpuValue;
														    cpuValue = (Double)limit_Cpu_List.get(0) + cpuValue;
														}
														ArrayList limit_Cpu_List1 = new ArrayList ();
														limit_Cpu_List1.add(new Double(cpuValue));
														// A new one-element list replaces the old one and
														// carries the running sum for this pod name.
														cpu_Limit_Hash.put(pod_Name, limit_Cpu_List1);
													}
												}
												if(limitObject.has("memory"))
												{
													String pod_Limit_Memory_Start1= replace(limitObject.get("memory").toString(),"\"","");
													double memoryValue = getMemoryValue(pod_Limit_Memory_Start1);
													
													if(memory_LimitsHash != null)
													{
														ArrayList limit_Memory_List = (ArrayList)memory_LimitsHash.get(pod_Name);
														if(limit_Memory_List == null)
														{
															pod_Limit_Memory = memoryValue;
														}
														else
														{
															pod_Limit_Memory = pod_Limit_Memory + memoryValue;
														    memoryValue = (Double)limit_Memory_List.get(0) + memoryValue;
														}
														ArrayList limit_Memory_List1 = new ArrayList ();
														limit_Memory_List1.add(new Double(memoryValue));
														memory_LimitsHash.put(pod_Name, limit_Memory_List1);
													}
												}
											}
											if(resourceObject.has("requests"))
											{
												JsonObject requestObject = (JsonObject) resourceObject.get("requests");
												if(requestObject.has("cpu"))
												{
													String pod_Request_Cpu_start = replace(requestObject.get("cpu").toString(),"\"","");
													double cpuValue = getCPUValue(pod_Request_Cpu_start);
													
													if(cluster_CPU_Hash != null)
													{
														ArrayList cpu_Request_List = (ArrayList)cluster_CPU_Hash.get(pod_Name);
														if(cpu_Request_List == null)
														{
															pod_Request_Cpu = cpuValue; 
														}
														else
														{
															pod_Request_Cpu = pod_Request_Cpu + cpuValue;
														    // If an earlier pod had the same name, the hash
														    // keeps adding into that entry, while the local
														    // variable starts from this pod's own values.
														    cpuValue = (Double)cpu_Request_List.get(0) + cpuValue;
														}
														ArrayList cpu_Request_List1 = new ArrayList ();
														cpu_Request_List1.add(new Double(cpuValue));
														cluster_CPU_Hash.put(pod_Name, cpu_Request_List1);
													}
												}
												if(requestObject.has("memory"))
												{
													String pod_Request_Memory_Start = replace(requestObject.get("memory").toString(),"\"","");
													double memoryValue = getMemoryValue(pod_Request_Memory_Start);
													
													if(cluster_Memory_Hash != null)
													{
														ArrayList Memory_Request_List = (ArrayList)cluster_Memory_Hash.get(pod_Name);
														if(Memory_Request_List == null)
														{
															pod_Request_Memory = memoryValue;
														}
														else
														{
															pod_Request_Memory = pod_Request_Memory + memoryValue;
														    memoryValue = (Double)Memory_Request_List.get(0) + memoryValue;
														}
														ArrayList memory_Request_List1 = new ArrayList ();
														memory_Request_List1.add(new Double(memoryValue));
														cluster_Memory_Hash.put(pod_Name, memory_Request_List1);
													}
												}
											}
										}
									}
								}
							}
						}
						if(currentEntry.has("status"))
						{
							JsonObject statusObject = (JsonObject) currentEntry.get("status");
							if(statusObject.has("phase"))
							{
								// Only pods with a phase get an entry in pod_Detail_Hash. The key
								// adds the uid so that entries with the same name but different
								// uids are kept apart.
								pod_status_Phase = replace(statusObject.get("phase").toString(),"\"","");
								pod_Details.add(pod_status_Phase);
								pod_Details.add(pod_nodeName);
								String podDetail_name = pod_Name+":"+pod_Uid;
								pod_Detail_Hash.put(podDetail_name, pod_Details);
							}
						}
		        		
					    /* Adding the limits and requests of this pod to the totals of its node */
					    if(pod_nodeName!=null && pod_nodeName.trim().length() > 0 && podHash!=null)
		        		{
		        			// A pod without a nodeName adds nothing to the node totals but may
		        			// still be counted by phase. Example: pods on n1 with CPU requests 250
		        			// and 500 leave 750 at index 1 of n1's list.
		        			ArrayList podList = (ArrayList) podHash.get(pod_nodeName);
		        			double req_Cpu_Limit=0;
		        			double req_Cpu_Request=0;
		        			double req_Memory_Limit=0;
		        			double req_Memory_Request=0;
		        			// The first pod on a node seeds the list; later pods add to each of
		        			// the four sums. The order is always cpu limit, cpu request, memory
		        			// limit, memory request.
		        			if(podList == null)
		        			{
		        				req_Cpu_Limit=pod_Limit_Cpu;
			        			req_Cpu_Request=pod_Request_Cpu;
			        			req_Memory_Limit=pod_Limit_Memory;
			        			req_Memory_Request=pod_Request_Memory;
		        			}
		        			else
		        			{
		        				Double aggregateCpuRatioLimit = (Double) podList.get(0);
		        				Double aggregateCpuRatioRequest = (Double) podList.get(1);
		        				Double aggregateMemoryRatioLimit = (Double) podList.get(2);
		        				Double aggregateMemoryRatioRequest = (Double) podList.get(3);
		        				
		        				req_Cpu_Limit=aggregateCpuRatioLimit + pod_Limit_Cpu;
		        				req_Cpu_Request=aggregateCpuRatioRequest + pod_Request_Cpu;
		        				req_Memory_Limit = aggregateMemoryRatioLimit + pod_Limit_Memory;
		        				req_Memory_Request = aggregateMemoryRatioRequest + pod_Request_Memory;
		        			}
		        			ArrayList podListReplace = new ArrayList ();
		        			podListReplace.add(new Double(req_Cpu_Limit));
		        			podListReplace.add(new Double(req_Cpu_Request));
		        			podListReplace.add(new Double(req_Memory_Limit));
		        			podListReplace.add(new Double(req_Memory_Request));
		        			podHash.put(pod_nodeName,podListReplace);
		        		}
					}
				}
				else
				{
					if(isDebugOn)
					    System.out.println("["+entity+"] parseJsonOut(-) Pods jsonArr object is null. So it will return empty hash");
				}
			}	
		}
		catch(Exception e)
		{
			// Pods processed before the failing item are still returned.
			e.printStackTrace();
		}
		return podHash;
	}
	
	/*
	 * Parsing Deployment Details from the "items" array:
	 *  metadata: name
	 *  status: replicas, updatedReplicas, readyReplicas, availableReplicas, unavailableReplicas
	 * Returns deployment name -> [replicas, updated, ready, available, unavailable]
	 */
   private Hashtable parsingJsonDeploymentValues(String deploymentsOut)
   {
	   // Only metadata.name forms the key, so a later deployment with the same name replaces the
	   // earlier one.
	   Hashtable deploymenHash = new Hashtable ();
	   try
	   {
		   /* Parsing Deployment Details */
		   JsonObject json= (JsonObject)new JsonParser().parse(deploymentsOut);
		   if (json != null && json.has("items"))
		   {
			   JsonArray jsonArr = (JsonArray) json.get("items");
			   if (jsonArr != null && jsonArr.size() != 0)
			   {
				   ArrayList newDeploymentHash = new ArrayList ();
				   for (int j=0; j<jsonArr.size(); j++)
				   {
					   String deployment_Name="";
					   String deployment_Replicas="";
					   String deployment_UpdatedReplicas="";
					   String deployment_ReadyReplicas="";
					   String deployment_AvailableReplicas="";
					   String deployment_UnavailableReplicas="";
					   ArrayList replicaList = new ArrayList();
					   JsonObject currentEntry = (JsonObject) jsonArr.get(j);
					   if(currentEntry.has("metadata"))
					   {
						   JsonObject metadataObject = (JsonObject) currentEntry.get("metadata");
						   if(metadataObject.has("name"))
						   {
							   deployment_Name = replace(metadataObject.get("name").toString(),"\"","");
						   }
					   }
					   if(currentEntry.has("status"))
					   {
						   // This object is the deployment's status, read for the replica counts.
						   JsonObject metadataObject = (JsonObject) currentEntry.get("status");
						   
						   if(metadataObject.has("replicas"))
						   {
							   // Replica counts arrive as JSON numbers. toString gives their text,
							   // which is kept as a string and parsed later by getDoubleValue.
							   deployment_Replicas = replace(metadataObject.get("replicas").toString(),"\"","");
						   }
						   if(metadataObject.has("updatedReplicas"))
						   {
							   deployment_UpdatedReplicas = replace(metadataObject.get("updatedReplicas").toString(),"\"","");
						   }
						   if(metadataObject.has("readyReplicas"))
						   {
							   deployment_ReadyReplicas = replace(metadataObject.get("readyReplicas").toString(),"\"","");
						   }
						   if(metadataObject.has("availableReplicas"))
						   {
							   deployment_AvailableReplicas = replace(metadataObject.get("availableReplicas").toString(),"\"","");
						   }
						   if(metadataObject.has("unavailableReplicas"))
						   {
							   deployment_UnavailableReplicas = replace(metadataObject.get("unavailableReplicas").toString(),"\"","");
						   }
					   }
					   // computeMeasures reads these by index: replicas, updated, ready,
					   // available, unavailable. Missing fields stay empty strings.
					   replicaList.add(deployment_Replicas);
					   replicaList.add(deployment_UpdatedReplicas);
					   replicaList.add(deployment_ReadyReplicas);
					   replicaList.add(deployment_AvailableReplicas);
					   replicaList.add(deployment_UnavailableReplicas);
					   deploymenHash.put(deployment_Name, replicaList);
				   }
			   }
			   else
			   {
				   if(isDebugOn)
				      System.out.println("["+entity+"] parseJsonOut(-) Deployment jsonArr object is null. So return empty hash");
			   }
		   }
	   }
	   catch(Exception e)
	   {
		   // Errors print a stack trace, and the hash built so far is returned.
		   e.printStackTrace();
	   }
	   return deploymenHash;
   }
}
