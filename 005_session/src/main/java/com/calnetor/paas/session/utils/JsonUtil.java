/*
 * Wraps a single Jackson ObjectMapper, configured once in the static initializer, to convert
 * between JSON and Java objects, maps, lists and tree nodes. Every method delegates to that shared
 * mapper, so its settings apply everywhere: unknown JSON fields are ignored, and a lone value is
 * accepted where an array is expected. Parse and write failures reach the caller as IOException.
 */
package com.calnetor.paas.session.utils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

public class JsonUtil {
    /**
     * Used by all threads; Jackson mappers may be shared concurrently once configuration is
     * finished, which is why every configure call sits in the static block.
     */
    private static final ObjectMapper mapper;
    static {
        mapper = new ObjectMapper();
        // Lets JSON carry fields the target class lacks, e.g. {"id":1,"extra":2} bound to a class
        // with only id, instead of throwing.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Makes a non-array value bind to a collection target as a one-element collection, so
        // toList with a single JSON object yields a list of size one.
        mapper.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
    }

    /**
     * Transform an object to JSON string.
     * @param obj The object (dto, po, etc.) to be transformed.
     * @return The generated JSON string.
     * @throws IOException Failed to generate the JSON string.
     */
    public static String toJson(Object obj) throws IOException{
        return mapper.writeValueAsString(obj);
    }

    /**
     * Transform a JSON stream to a map.
     * @param is The JSON input stream to be transformed.
     * @return The map that bounds attribute names to values.
     * @throws IOException Failed to generate the map.
     */
    public static Map toMap(InputStream is) throws IOException{
        return mapper.readValue(is, Map.class);
    }

    /**
     * Transform a JSON stream to an object.
     * @param is The JSON input stream to be transformed.
     * @param typeReference The type of the object.
     * @return The transformed object.
     * @throws IOException Failed to generate the object.
     */
    public static <T> T toObject(InputStream is, TypeReference<T> typeReference) throws IOException {
        return mapper.readValue(is, typeReference);
    }

    /**
     * Transform a JSON stream to an object.
     * @param is The JSON input stream to be transformed.
     * @param javaType The type of the object, can be composite.
     * @return The transformed object.
     * @throws IOException Failed to generate the object.
     */
    public static <T> T toObject(InputStream is, JavaType javaType) throws IOException {
        return mapper.readValue(is, javaType);
    }

    /**
     * Transform a JSON string to an object.
     * @param json The JSON string to be transformed.
     * @param type The type of the object.
     * @return The transformed object.
     * @throws IOException Failed to generate the object.
     */
    public static <T> T toObject(String json, Class<T> type) throws IOException{
        return mapper.readValue(json, type);
    }

    /**
     * Transform a JSON string to an object.
     * @param json The JSON string to be transformed.
     * @param type The type of the object, can be composite.
     * @return The transformed object.
     * @throws IOException Failed to generate the object.
     */
    public static <T> T toObject(String json, JavaType type) throws IOException{
        return mapper.readValue(json, type);
    }

    /**
     * Get a named child node of the root of a JSON string.
     * @param json The JSON string.
     * @param nodeName The name of the child node.
     * @return The child node, or null if the root has no such field.
     * @throws IOException Failed to generate the JSON tree structure.
     */
    public static JsonNode getNode(String json, String nodeName) throws IOException{
        JsonNode node = mapper.readTree(json);
        // get also returns null when the root is an array or a plain value rather than an object.
        return node.get(nodeName);
    }

    /**
     * Parses the whole string into a JsonNode tree for navigation without binding to a class.
     */
    public static JsonNode readTree(String json) throws IOException {
        return mapper.readTree(json);
    }

    /**
     * Get the object mapper.
     * @return The object mapper.
     */
    public static ObjectMapper getMapper(){
        // Hands out the shared instance itself, so configuring it through this reference changes
        // behaviour for every method here and for every other caller.
        return mapper;
    }

    /**
     * Transform a JSON string to a list.
     * @param json The JSON string to be transformed.
     * @param t The type of the object in list.
     * @return The transformed list.
     * @throws IOException Failed to generate the list.
     */
    public static <T> List<T> toList(String json, Class<T> t) throws IOException{
        // Builds the runtime type List<t> from the type factory because a Class object cannot
        // carry the element type; without it the elements would bind as maps. The cast is
        // unchecked but matches the constructed type.
        return (List<T>) toObject(json, mapper.getTypeFactory().constructParametricType(List.class, t));
    }
}
