package unnamed;

import com.amazonaws.services.cloudwatch.AmazonCloudWatch;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;

/**
 * The base of the AWS CloudWatch tests. A test names its namespace, service, metrics (metric name
 * to statistic) and dimension; getAWSMonitor then reads each metric for every resource of every
 * region. Arguments: -AWSAccessKey, -AWSSecretKey, and -AWSEndpoint (optional) for an endpoint
 * that every AWS API is called at.
 */
public class AWSEc2CloudBase extends GenericTest {
    protected CloudEc2Info cInfo;
    protected String nameSpace;
    protected String serviceName;
    protected Hashtable metrics = new Hashtable();
    protected String dimensionName;

    public AWSEc2CloudBase(String[] args) {
        super(args);
        cInfo = new CloudEc2Info(getValueForParam("AWSAccessKey"), getValueForParam("AWSSecretKey"), getValueForParam("AWSEndpoint"));
    }

    public void setTestMetrics(String nameSpace, String serviceName, Hashtable metrics, String dimensionName) {
        this.nameSpace = nameSpace;
        this.serviceName = serviceName;
        this.metrics = metrics;
        this.dimensionName = dimensionName;
    }

    /**
     * Region to dimension value to metric name to value, for the latest period that has one. The
     * resources are the EFS file systems for the EFS service, else the dimension values of the
     * namespace's metrics. A region that cannot be read is left out, and logged.
     */
    public Hashtable getAWSMonitor() {
        Hashtable values = new Hashtable();
        CloudEc2Helper helper = CloudEc2Helper.getCloudEc2Helper();
        for (Object regionName : helper.getRegionDetails(cInfo)) {
            String region = (String) regionName;
            try {
                Set<String> resources = "EFS".equalsIgnoreCase(serviceName) ? helper.getFileSystemIds(cInfo, region)
                        : helper.getDimensionValues(cInfo, region, nameSpace, dimensionName);
                AmazonCloudWatch cloudWatch = helper.cloudWatch(cInfo, region);
                Hashtable regionValues = new Hashtable();
                for (String resource : resources) {
                    Hashtable resourceValues = new Hashtable();
                    for (Enumeration e = metrics.keys(); e.hasMoreElements();) {
                        String metric = (String) e.nextElement();
                        Double value = helper.getMetricStatistic(cloudWatch, nameSpace, metric, dimensionName, resource, (String) metrics.get(metric));
                        if (value != null) {
                            resourceValues.put(metric, value);
                        }
                    }
                    regionValues.put(resource, resourceValues);
                }
                if (regionValues.size() > 0) {
                    values.put(region, regionValues);
                }
            } catch (Exception e) {
                logToErrorFile(reportingName, "ERROR", "[" + serviceName + "] reading " + nameSpace + " in " + region + " failed: " + e.getMessage());
            }
        }
        return values;
    }
}
