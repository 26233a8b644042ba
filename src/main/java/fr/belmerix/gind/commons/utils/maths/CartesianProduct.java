package fr.belmerix.gind.commons.utils.maths;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

public class CartesianProduct<T> {

    /**
     * The number of combinations of one element per list: 0 when there is no list.
     */
    public long productNumber(List<List<T>> lists) {
        long number = lists.isEmpty() ? 0 : 1;
        for (List<T> list : lists) {
            number *= list.size();
        }
        return number;
    }

    /**
     * Makes at most max combinations of one element per list, the last list varying fastest. Each
     * combination is put into the queue as soon as it is made.
     */
    public List<List<T>> product(List<List<T>> lists, int max, Queue<List<T>> queue) {
        List<List<T>> combinations = new ArrayList<>();
        int[] indexes = new int[lists.size()];
        int i = productNumber(lists) > 0 ? 0 : -1;
        while (i >= 0 && combinations.size() < max) {
            List<T> combination = new ArrayList<>();
            for (int j = 0; j < indexes.length; j++) {
                combination.add(lists.get(j).get(indexes[j]));
            }
            combinations.add(combination);
            queue.add(combination);
            i = indexes.length - 1;
            while (i >= 0 && ++indexes[i] == lists.get(i).size()) {
                indexes[i--] = 0;
            }
        }
        return combinations;
    }
}
