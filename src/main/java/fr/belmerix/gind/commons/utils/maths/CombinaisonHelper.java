/*
 * Builds every non-empty subset of a list, 2^n - 1 in all, by doubling. Each new element is
 * appended to a copy of every subset made so far and is then added on its own.
 */
package fr.belmerix.gind.commons.utils.maths;

import java.util.ArrayList;
import java.util.List;

public class CombinaisonHelper {

    /**
     * Every non-empty subset of the list, each once, its elements in the list's order.
     */
    public static <T> List<List<T>> combinations(List<T> list) {
        List<List<T>> combinations = new ArrayList<>();
        for (T element : list) {
            // The size is read before the loop, so subsets added in this pass are not extended
            // again. For example, [a, b] gives [a], then [a, b], then [b].
            int size = combinations.size();
            for (int i = 0; i < size; i++) {
                List<T> combination = new ArrayList<>(combinations.get(i));
                combination.add(element);
                combinations.add(combination);
            }
            List<T> single = new ArrayList<>();
            single.add(element);
            combinations.add(single);
        }
        return combinations;
    }
}
