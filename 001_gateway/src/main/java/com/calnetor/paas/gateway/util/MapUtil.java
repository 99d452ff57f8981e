/*
 * Converts between property maps and beans with one shared Dozer mapper; ConfigManager uses it to
 * turn Redis hashes into AppInfo objects.
 */
package com.calnetor.paas.gateway.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dozer.DozerBeanMapper;
import org.dozer.Mapper;

public class MapUtil {

    private static final Mapper mapper = new DozerBeanMapper();

    public static <T> T toObject(Map map, Class<T> type) {

        return mapper.map(map, type);

    }

    public static <T> List<T> toObjects(List<Map> list, Class<T> type) {

        List<T> objList = new ArrayList<>();
        // Keeps the list order, with one bean per map.
        for(Map map : list) {
            objList.add(toObject(map, type));
        }

        return objList;
    }

    public static <T> Map toMap(T object) {

        return mapper.map(object, Map.class);

    }

}
