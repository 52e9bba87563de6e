package fr.inria.mimove.quantifiedself.commons.utils;

import java.util.Collections;
import java.util.List;

public class ArrayUtils {

    /**
     * Despite the name, this returns the median. It sorts the passed list in place, and an empty
     * list throws.
     */
    public static float meanArray (List<Float> numArray) {
        // Get the count of numbers in the list.
        int count = numArray.size();
        // sort to find median
        Collections.sort(numArray);

        if (count % 2 == 1)
            return numArray.get(count / 2);
        // Even count: average the middle two values.
        return (numArray.get((count / 2) - 1) + numArray.get(count / 2)) / 2;
    }


}
