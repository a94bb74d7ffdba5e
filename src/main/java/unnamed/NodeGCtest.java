package unnamed;

import com.eg.apm.NodeInfra;

/**
 * Garbage collection in the workers of a Node.js application.
 */
public class NodeGCtest extends NodeTestBase {
    public NodeGCtest(String[] args) {
        super(args);
    }

    protected void takeSample(NodeInfra reported, NodeInfra kept) {
        kept.setGc(reported.getGc());
    }
}
