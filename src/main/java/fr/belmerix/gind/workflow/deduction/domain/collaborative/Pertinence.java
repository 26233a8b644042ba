package fr.belmerix.gind.workflow.deduction.domain.collaborative;

/**
 * How well a function satisfies an objective: higher first.
 */
public class Pertinence implements Comparable<Pertinence> {

    private final int value;

    public Pertinence(int value) {
        this.value = value;
    }

    @Override
    public int compareTo(Pertinence other) {
        return Integer.compare(other.value, value);
    }
}
