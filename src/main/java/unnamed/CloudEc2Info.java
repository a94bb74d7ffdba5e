package unnamed;

/**
 * How to reach an AWS account: its access key and, when the test names one, the endpoint that
 * every AWS API is called at instead of AWS's own regional endpoints.
 */
public class CloudEc2Info {
    public String accessKey;
    public String secretKey;
    /** An endpoint URL such as http://127.0.0.1:18082/, or null for AWS's own endpoints. */
    public String endpoint;

    public CloudEc2Info(String accessKey, String secretKey, String endpoint) {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.endpoint = endpoint;
    }
}
