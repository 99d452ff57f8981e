/*
 * Converts between maps and beans with one shared Dozer mapper. toObject and toObjects fill a new
 * instance of the target class from map entries, and toMap turns a bean into a map whose non-null
 * values are made strings.
 */
package com.calnetor.paas.session.utils;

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

    /**
     * Transform a map to an object.
     * @param map
     * @param type the class of the object.
     * @return The transformed object.
     */
    public static <T> T toObject(Map map, Class<T> type){
        return mapper.map(map, type);
    }

    /**
     * Transform a list of maps to a list of objects.
     * @param list
     * @param type the class of the object.
     * @return The transformed objects.
     */
    public static <T> List<T> toObjects(List<Map> list, Class<T> type){
        List<T> objList = new ArrayList<>();
        // An empty list gives an empty result, a null list throws NullPointerException, and the
        // output keeps the input order.
        for(Map map : list){
            objList.add(toObject(map, type));
        }
        return objList;
    }

    /**
     * Transform an object to a map. The values of the map should be string objects.
     * @param t The object.
     * @return The transformed map.
     */
    public static <T> Map toMap(T t){
        Map map = mapper.map(t, Map.class);
        // Only values of keys already present are replaced, so no key is added or removed while
        // the key set is iterated; null values stay null.
        for(Object key : map.keySet()){
            Object value = map.get(key);
            if(value != null)
                map.put(key, value.toString());
        }
        return map;
    }
}
