package unnamed;

import com.eg.apm.NodeInfra;

import java.util.ArrayList;

/**
 * Memory of the workers of a Node.js application, with the heap dumps it wrote.
 */
public class NodeMemoryTest extends NodeTestBase {
    public NodeMemoryTest(String[] args) {
        super(args);
    }

    protected void takeSample(NodeInfra reported, NodeInfra kept) {
        kept.setMemoryUsage(reported.getMemoryUsage());
    }

    public ArrayList getMemeoryDumpFilesList() {
        return feedList("heapDumpFiles");
    }
}
