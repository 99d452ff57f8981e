/*
 * Static list helpers: one parses a comma-separated id string into Long values, the other cuts a
 * list into consecutive chunks of at most a given size.
 */
package com.calnetor.paas.message.model.util;

import java.util.ArrayList;
import java.util.List;

public class ArrayUtil {

    public static List<Long> getLongList(String ids){
        // split drops trailing empty pieces, so "1,2," gives [1, 2]; an empty piece as in "1,,2",
        // or a piece with spaces, makes parseLong throw NumberFormatException.
        String[] idList = ids.split(",");
        List<Long> idLongList = new ArrayList<>();
        for(String e : idList){
            Long i = Long.parseLong(e);
            idLongList.add(i);
        }
        return idLongList;
    }

    // Splits the list into consecutive chunks of at most limit elements; the last chunk holds the rest.
    public static <T> List<ArrayList<T>>  getSubTaskListFromList(List<T> subtaskList, Integer limit){
        List<ArrayList<T>> taskLists = new ArrayList<>();
        int start = 0;
        int offset = limit;
        // Size 5 with limit 2 adds [0,2) and [2,4), then stops because 5 is not above 6. A null
        // limit throws NullPointerException when unboxed above.
        while (subtaskList.size() > offset) {
            // Copying the subList view gives each chunk its own backing list.
            taskLists.add(new ArrayList<>(subtaskList.subList(start, offset)));
            start += limit;
            offset += limit;
        }
        // Runs unconditionally, so size 4 with limit 2 ends with chunk [2,4), and an empty input
        // yields one empty chunk.
        taskLists.add(new ArrayList<>(subtaskList.subList(start, subtaskList.size())));
        return taskLists;
    }
}
