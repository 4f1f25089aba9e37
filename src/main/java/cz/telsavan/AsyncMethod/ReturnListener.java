package cz.telsavan.AsyncMethod;

/** What a {@link MethodRequest} hands back on the main looper: the method's result, or what it threw. */
public interface ReturnListener<T> {
    void onReturn(T result);

    void onException(Exception e);
}
