package unnamed;

import com.eg.apm.NodeInfra;

import java.util.ArrayList;

/**
 * CPU use of the workers of a Node.js application, with the CPU profile dumps it wrote.
 */
public class NodeCPUTest extends NodeTestBase {
    public NodeCPUTest(String[] args) {
        super(args);
    }

    protected void takeSample(NodeInfra reported, NodeInfra kept) {
        kept.setCpuUsage(reported.getCpuUsage());
    }

    public ArrayList getCpuDumpFilesList() {
        return feedList("cpuDumpFiles");
    }
}
