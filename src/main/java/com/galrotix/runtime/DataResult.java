/*
 * Holds a sorted map of named values for DataResultSerializer to write.
 */
package com.galrotix.runtime;

import java.util.SortedMap;

public class DataResult<T> {

    public SortedMap<String, T> data;

    public DataResult(SortedMap<String, T> data) {
        this.data = data;
    }
}
