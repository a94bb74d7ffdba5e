package unnamed;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.cloudwatch.AmazonCloudWatch;
import com.amazonaws.services.cloudwatch.AmazonCloudWatchClientBuilder;
import com.amazonaws.services.cloudwatch.model.Datapoint;
import com.amazonaws.services.cloudwatch.model.Dimension;
import com.amazonaws.services.cloudwatch.model.DimensionFilter;
import com.amazonaws.services.cloudwatch.model.GetMetricStatisticsRequest;
import com.amazonaws.services.cloudwatch.model.ListMetricsRequest;
import com.amazonaws.services.cloudwatch.model.ListMetricsResult;
import com.amazonaws.services.cloudwatch.model.Metric;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.AmazonEC2ClientBuilder;
import com.amazonaws.services.ec2.model.DescribeVolumesRequest;
import com.amazonaws.services.ec2.model.DescribeVolumesResult;
import com.amazonaws.services.ec2.model.Region;
import com.amazonaws.services.ec2.model.Volume;
import com.amazonaws.services.ec2.model.VolumeAttachment;
import com.amazonaws.services.elasticfilesystem.AmazonElasticFileSystem;
import com.amazonaws.services.elasticfilesystem.AmazonElasticFileSystemClientBuilder;
import com.amazonaws.services.elasticfilesystem.model.DescribeFileSystemsRequest;
import com.amazonaws.services.elasticfilesystem.model.DescribeFileSystemsResult;
import com.amazonaws.services.elasticfilesystem.model.FileSystemDescription;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The AWS calls the cloud tests share (AWS SDK for Java v1): the account's regions from EC2, the
 * EBS volumes of each region, the EFS file systems, and CloudWatch statistics. Each client goes to
 * the endpoint the connection info names, else to AWS's endpoint for its region.
 */
public class CloudEc2Helper {
    /** The region asked for the list of regions. */
    static final String HOME_REGION = "us-east-1";
    /** The CloudWatch period in seconds; the EBS test turns 5-minute op counts into rates with it. */
    static final int PERIOD = 300;

    private static CloudEc2Helper helper;

    static {
        // The SDK otherwise prints its maintenance notice with a stack trace at the first client.
        if (System.getProperty("aws.java.v1.disableDeprecationAnnouncement") == null) {
            System.setProperty("aws.java.v1.disableDeprecationAnnouncement", "true");
        }
    }

    public static synchronized CloudEc2Helper getCloudEc2Helper() {
        if (helper == null) {
            helper = new CloudEc2Helper();
        }
        return helper;
    }

    private static <T extends AwsClientBuilder<T, ?>> T configure(T builder, CloudEc2Info cInfo, String region) {
        builder.withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(String.valueOf(cInfo.accessKey), String.valueOf(cInfo.secretKey))));
        if (cInfo.endpoint != null && cInfo.endpoint.trim().length() > 0) {
            return builder.withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(cInfo.endpoint.trim(), region));
        }
        return builder.withRegion(region);
    }

    AmazonEC2 ec2(CloudEc2Info cInfo, String region) {
        return configure(AmazonEC2ClientBuilder.standard(), cInfo, region).build();
    }

    AmazonCloudWatch cloudWatch(CloudEc2Info cInfo, String region) {
        return configure(AmazonCloudWatchClientBuilder.standard(), cInfo, region).build();
    }

    AmazonElasticFileSystem efs(CloudEc2Info cInfo, String region) {
        return configure(AmazonElasticFileSystemClientBuilder.standard(), cInfo, region).build();
    }

    /**
     * The names of the regions the account can use; empty when EC2 cannot be reached.
     */
    public ArrayList getRegionDetails(CloudEc2Info cInfo) {
        ArrayList regions = new ArrayList();
        try {
            for (Region region : ec2(cInfo, HOME_REGION).describeRegions().getRegions()) {
                regions.add(region.getRegionName());
            }
        } catch (Exception e) {
            System.err.println("[CloudEc2Helper] DescribeRegions failed: " + e.getMessage());
        }
        return regions;
    }

    /**
     * The EBS volumes per region: region to volume ID to [numeric info, string info]. The numeric
     * info is [type code (gp2 0, io1 1, st1 2, sc1 3, other 4), size in GiB, 1 when the type is
     * provisioned-IOPS (io1/io2) else 0, IOPS or null, attached instance IDs, encrypted]; the
     * string info is [type, size, state].
     */
    public Hashtable getEBSVolumeData(CloudEc2Info cInfo, ArrayList regions) {
        Hashtable data = new Hashtable();
        for (Object regionName : regions == null ? new ArrayList() : regions) {
            String region = (String) regionName;
            try {
                AmazonEC2 ec2 = ec2(cInfo, region);
                Hashtable volumes = new Hashtable();
                DescribeVolumesRequest request = new DescribeVolumesRequest();
                do {
                    DescribeVolumesResult result = ec2.describeVolumes(request);
                    for (Volume volume : result.getVolumes()) {
                        volumes.put(volume.getVolumeId(), volumeInfo(volume));
                    }
                    request.setNextToken(result.getNextToken());
                } while (request.getNextToken() != null && request.getNextToken().length() > 0);
                if (volumes.size() > 0) {
                    data.put(region, volumes);
                }
            } catch (Exception e) {
                System.err.println("[CloudEc2Helper] DescribeVolumes in " + region + " failed: " + e.getMessage());
            }
        }
        return data;
    }

    private static ArrayList volumeInfo(Volume volume) {
        String type = volume.getVolumeType() == null ? "" : volume.getVolumeType();
        int code = Arrays.asList("gp2", "io1", "st1", "sc1").indexOf(type);
        ArrayList instances = new ArrayList();
        for (VolumeAttachment attachment : volume.getAttachments()) {
            instances.add(attachment.getInstanceId());
        }
        ArrayList numeric = new ArrayList();
        numeric.add(Double.valueOf(code < 0 ? 4 : code));
        numeric.add(volume.getSize() == null ? null : Double.valueOf(volume.getSize()));
        numeric.add(Double.valueOf(type.startsWith("io") ? 1 : 0));
        numeric.add(volume.getIops() == null ? null : Double.valueOf(volume.getIops()));
        numeric.add(instances);
        numeric.add(Boolean.TRUE.equals(volume.getEncrypted()));
        ArrayList strings = new ArrayList();
        strings.add(type);
        strings.add(volume.getSize() == null ? "-" : volume.getSize());
        strings.add(volume.getState() == null ? "-" : volume.getState());
        ArrayList entry = new ArrayList();
        entry.add(numeric);
        entry.add(strings);
        return entry;
    }

    /**
     * The IDs of the region's EFS file systems.
     */
    public Set<String> getFileSystemIds(CloudEc2Info cInfo, String region) {
        Set<String> ids = new LinkedHashSet<String>();
        AmazonElasticFileSystem efs = efs(cInfo, region);
        DescribeFileSystemsRequest request = new DescribeFileSystemsRequest();
        do {
            DescribeFileSystemsResult result = efs.describeFileSystems(request);
            for (FileSystemDescription fileSystem : result.getFileSystems()) {
                ids.add(fileSystem.getFileSystemId());
            }
            request.setMarker(result.getNextMarker());
        } while (request.getMarker() != null && request.getMarker().length() > 0);
        return ids;
    }

    /**
     * The values of the dimension that the namespace's metrics in the region carry.
     */
    public Set<String> getDimensionValues(CloudEc2Info cInfo, String region, String nameSpace, String dimensionName) {
        Set<String> values = new LinkedHashSet<String>();
        AmazonCloudWatch cloudWatch = cloudWatch(cInfo, region);
        ListMetricsRequest request = new ListMetricsRequest().withNamespace(nameSpace).withDimensions(new DimensionFilter().withName(dimensionName));
        do {
            ListMetricsResult result = cloudWatch.listMetrics(request);
            for (Metric metric : result.getMetrics()) {
                for (Dimension dimension : metric.getDimensions()) {
                    if (dimensionName.equals(dimension.getName())) {
                        values.add(dimension.getValue());
                    }
                }
            }
            request.setNextToken(result.getNextToken());
        } while (request.getNextToken() != null && request.getNextToken().length() > 0);
        return values;
    }

    /**
     * The statistic of the metric over the last two periods, from the latest data point; null when
     * CloudWatch has none.
     */
    public Double getMetricStatistic(AmazonCloudWatch cloudWatch, String nameSpace, String metricName, String dimensionName, String dimensionValue, String statistic) {
        long now = System.currentTimeMillis();
        GetMetricStatisticsRequest request = new GetMetricStatisticsRequest().withNamespace(nameSpace).withMetricName(metricName)
                .withDimensions(new Dimension().withName(dimensionName).withValue(dimensionValue))
                .withStartTime(new Date(now - 2000L * PERIOD)).withEndTime(new Date(now)).withPeriod(PERIOD).withStatistics(statistic);
        Datapoint latest = null;
        for (Datapoint point : cloudWatch.getMetricStatistics(request).getDatapoints()) {
            if (latest == null || (point.getTimestamp() != null && point.getTimestamp().after(latest.getTimestamp()))) {
                latest = point;
            }
        }
        if (latest == null) {
            return null;
        }
        switch (statistic) {
            case "Sum": return latest.getSum();
            case "Maximum": return latest.getMaximum();
            case "Minimum": return latest.getMinimum();
            case "SampleCount": return latest.getSampleCount();
            default: return latest.getAverage();
        }
    }
}
