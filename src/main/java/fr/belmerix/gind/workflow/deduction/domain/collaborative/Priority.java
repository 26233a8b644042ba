package fr.belmerix.gind.workflow.deduction.domain.collaborative;

/**
 * The rank at which objectives are treated: lower first.
 */
public class Priority implements Comparable<Priority> {

    private final int value;

    public Priority(int value) {
        this.value = value;
    }

    @Override
    public int compareTo(Priority other) {
        return Integer.compare(value, other.value);
    }
}
