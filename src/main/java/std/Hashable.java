package std;

/**
 * A value that feeds its content into a HashCalculator.
 */
public interface Hashable {
    void hash(HashCalculator hashCalculator);
}
