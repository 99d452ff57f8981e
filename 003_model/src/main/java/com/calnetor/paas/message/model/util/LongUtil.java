/*
 * Parses comma-separated ids into Longs exactly as ArrayUtil.getLongList does, with the same
 * handling of trailing commas, empty pieces and spaces.
 */
package com.calnetor.paas.message.model.util;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * 将"1,2,5" 这种字符串转换为List.class
 * </p>
 */
public class LongUtil {

    public static List<Long> getLongList(String ids){
        String[] idList = ids.split(",");
        List<Long> idLongList = new ArrayList<>();
        for(String e : idList){
            Long i = Long.parseLong(e);
            idLongList.add(i);
        }
        return idLongList;
    }
}
