package unnamed;

import com.eg.apm.NodeBlockedAt;
import com.eg.apm.NodeInfra;

/**
 * Event loops of the workers of a Node.js application, with where the loop was blocked.
 */
public class NodeELTest extends NodeTestBase {
    public NodeELTest(String[] args) {
        super(args);
    }

    protected void takeSample(NodeInfra reported, NodeInfra kept) {
        kept.setEventloop(reported.getEventloop());
    }

    public NodeBlockedAt[] getBlockedAtData() {
        return feedBlockedAt();
    }
}
