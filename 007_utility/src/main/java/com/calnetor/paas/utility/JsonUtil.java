/*
 * Wraps one shared, lenient Jackson ObjectMapper for writing objects as JSON and for parsing JSON
 * into maps, trees, typed objects, lists and Page results. The static block configures the mapper
 * once at class load. Every method here, and any caller of getMapper, works with the same instance
 * and settings.
 */
package com.calnetor.paas.utility;

import com.calnetor.paas.utility.model.Page;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class JsonUtil {
    private final static ObjectMapper mapper = new ObjectMapper();

    static {
        // Unknown fields are ignored instead of failing. A lone value where a collection is
        // expected is wrapped as a one-element list, so {"data":5} binds a list field to [5].
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
    }

    public static String toJson(Object obj) throws IOException {
        return mapper.writeValueAsString(obj);
    }

    public static Map toMap(InputStream is) throws IOException {
        return mapper.readValue(is, Map.class);
    }

    public static <T> T toObject(String json, Class<T> type) throws IOException {
        return mapper.readValue(json, type);
    }

    public static <T> T toObject(String json, JavaType type) throws IOException {
        return mapper.readValue(json, type);
    }

    public static JsonNode getNode(String json, String nodeName) throws IOException {
        JsonNode node = mapper.readTree(json);
        return node.get(nodeName);
    }

    public static JsonNode readTree(String json) throws IOException {
        return mapper.readTree(json);
    }

    public static <T> T toObject(JsonNode jsonNode, Class<T> type) {
        return mapper.convertValue(jsonNode, type);
    }

    public static <T> List<T> toObjects(JsonNode jsonNode, Class<T> type) {
        // Converts array elements by index, keeping their order; an empty array gives an empty
        // list.
        List<T> result = new ArrayList<T>(jsonNode.size());
        for (int i = 0; i < jsonNode.size(); i++) {
            result.add(mapper.convertValue(jsonNode.get(i), type));
        }
        return result;
    }

    /**
     * Hands out the shared instance itself, so changing its configuration affects every method of
     * this class.
     */
    public static ObjectMapper getMapper() {
        return mapper;
    }

    public static <T> List<T> toList(String json, Class<T> t) throws IOException {
        // Builds List<t> as a JavaType so Jackson creates elements of t instead of maps; the cast
        // only satisfies generics.
        return (List<T>) toObject(json, mapper.getTypeFactory().constructParametricType(List.class, t));
    }

    public static <T> Page<T> toPage(String json, Class<T> t) throws IOException {
        Page<T> page = new Page<T>();
        // Expects a wrapper such as {"data":[...],"totalcount":42,"pageSize":10,"pageIndex":3}. A
        // missing count field makes get return null, and the intValue call then throws.
        JsonNode node = mapper.readTree(json);
        JsonNode dataInPage = node.get("data");
        List<T> list = mapper.convertValue(dataInPage, mapper.getTypeFactory().constructParametricType(List.class, t));
        page.setData(list);
        page.setTotalcount(node.get("totalcount").intValue());
        page.setPageSize(node.get("pageSize").intValue());
        page.setPageIndex(node.get("pageIndex").intValue());
        return page;
    }
}
