/*
 * Wraps one shared Jackson ObjectMapper that ignores unknown JSON properties and uses the
 * yyyy-MM-dd HH:mm:ss pattern for dates. Each method rethrows any failure as a KDBizException that
 * carries only the original message.
 */
package kd.di.aiqia.common.utils;

import java.text.SimpleDateFormat;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.exception.KDBizException;

/** JSON (de)serialization by Jackson. */
public class JsonUtils {
    /**
     * Every call shares this mapper; setDateFormat also makes Date fields serialize as formatted
     * text rather than epoch milliseconds.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        .setDateFormat(new SimpleDateFormat(DateUtil.DATE_TIME_PATTERN));

    public static String serializeObject(Object obj) {
        try {
            return MAPPER.writeValueAsString(obj);
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
    }

    public static <T> T deserializeObject(String json, Class<T> clazz) {
        try {
            return MAPPER.readValue(json, clazz);
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * The TypeReference form keeps generic types such as a List of a DTO, which a Class argument
     * cannot express.
     */
    public static <T> T deserializeObject(String json, TypeReference<T> type) {
        try {
            return MAPPER.readValue(json, type);
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
