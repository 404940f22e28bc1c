/*
 * A generic holder for the data part of a service response.
 */
package kd.di.aiqia.common.entity.rag;

/** A web service answer. */
public class ServiceResult<T> {
    private T data;

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
