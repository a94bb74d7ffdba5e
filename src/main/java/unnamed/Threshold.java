package unnamed;

/**
 * A threshold the manager set for one measure of a reported row: its upper bounds.
 */
public class Threshold {
    private final double[] upperBound;

    public Threshold(double[] upperBound) {
        this.upperBound = upperBound;
    }

    public double[] getUpperBound() {
        return upperBound;
    }
}
