/*
 * Converts between maps and beans through one shared Dozer mapper. toMap replaces each non-null
 * value with its toString text and leaves nulls as they are, so the map holds only strings or
 * null.
 */
package com.calnetor.paas.utility;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dozer.DozerBeanMapper;
import org.dozer.Mapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapUtil {

    private static final Mapper mapper = new DozerBeanMapper();
    private static final Logger log = LoggerFactory.getLogger(MapUtil.class);


    public static <T> T toObject(Map map, Class<T> type) {
        return mapper.map(map, type);
    }

    /**
     * Maps the entries in list order; an empty list gives an empty list, and a null list throws.
     */
    public static <T> List<T> toObjects(List<Map> list, Class<T> type) {
        List<T> objList = new ArrayList<T>();
        for (Map map : list) {
            objList.add(toObject(map, type));
        }
        return objList;
    }

    public static <T> Map toMap(T object) {
        Map map = mapper.map(object, Map.class);
        for (Object key : map.keySet()) {
            Object value = map.get(key);
            if (value != null) {
                map.put(key, value.toString());
            }
        }
        return map;
    }



}
