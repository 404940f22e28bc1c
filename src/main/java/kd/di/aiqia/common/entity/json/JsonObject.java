package kd.di.aiqia.common.entity.json;

import java.util.LinkedHashMap;

import kd.di.aiqia.common.utils.JsonUtils;

/** A JSON object handed in by the H5 page. */
public class JsonObject extends LinkedHashMap<String, Object> {

    public String toJsonString() {
        return JsonUtils.serializeObject(this);
    }

    @Override
    public String toString() {
        return toJsonString();
    }
}
