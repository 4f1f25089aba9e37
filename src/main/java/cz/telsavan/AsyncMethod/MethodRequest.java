package cz.telsavan.AsyncMethod;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * <b>MethodRequest</b>
 * <p/>
 * Class which representate method. Than you can run method by some thread -
 * {@link MethodRequest#run(ReturnListener)} run method on single thread executor,
 * {@link MethodRequest#runInOwnThread(ReturnListener)} run method in its own thread.
 */
public class MethodRequest<T> {

    private String className = null;
    private String methodName = null;
    private Object instance = null;

    private Object[] args;
    private Class<?>[] argsClass;


    /**
     * Usually created by {@link Builder}.
     */
    public MethodRequest(final String className, final String methodName, final Object instance, final Class<?>[] argsClass,
                          final Object[] args) {

        this.className = className;
        this.methodName = methodName;
        this.instance = instance;
        this.args = args;
        this.argsClass = argsClass;
    }

    @SuppressWarnings("unchecked")
    T invoke() throws Exception {

        // The class is resolved by name on every invoke, so a class name that cannot be loaded
        // shows up only here, as a ClassNotFoundException.
        Class<?> clazz = Class.forName(className);
        // getMethod finds only public methods, inherited ones included, and matches parameter
        // types exactly. A method taking int is not found when Integer.class was registered, and
        // the reverse is also true. This is why the Builder has both primitive and boxed
        // overloads.
        final Method method = clazz.getMethod(methodName, argsClass);

        try {
            // For a static method the instance is null and ignored. The cast to T is unchecked and
            // erased, so a wrong T fails only where the caller uses the result. Primitive return
            // values arrive boxed.
            return (T) method.invoke(instance, args);

        } catch (InvocationTargetException ex) {

            /* Get exception thrown by method. */
            final Throwable cause = ex.getTargetException();
            // Only Exceptions thrown by the target are unwrapped, so the caller sees the method's
            // own exception. Errors stay wrapped in the InvocationTargetException.
            if (cause == null || !(cause instanceof Exception)) {
                throw ex;
            }

            throw (Exception) cause;
        }
    }

    /**
     * volatile so that a cancel() from one thread is seen by the thread running the task. This
     * class only stores the flag and never interrupts an invocation itself.
     */
    private volatile boolean isCancelled = false;

    public void cancel() {
        isCancelled = true;
    }

    public boolean isCancelled() {
        return isCancelled;
    }

    /**
     * Run method on {@link SingleThreadExecutor}. Returns value in handler in
     * {@link ReturnListener}.
     *
     * @param l
     *            listener to get return value
     */
    public void run(ReturnListener<T> l) {
        MethodInvocationTask<T> task = getInvocationTask(l);
        // All requests share one worker thread and run one after another in submission order, so a
        // slow method delays every later request.
        SingleThreadExecutor.getInstance().enqueue(task);
    }

    /**
     * Run method in its own thread without single thread executor. Returns
     * value on the main thread - in handler in {@link ReturnListener}.
     *
     * @param l
     *            listener to get return value
     */
    public void runInOwnThread(ReturnListener<T> l) {
        // Bypasses the shared queue, so this request neither waits for nor delays requests sent
        // through run().
        getInvocationTask(l).start();
    }

    /**
     * Create task which runs the method and delivers the result on the main thread.
     *
     * @param l
     *            listener
     * @return task to run method
     */
    public MethodInvocationTask<T> getInvocationTask(ReturnListener<T> l) {
        // Bound to the main looper, so the listener is called on the UI thread whichever thread
        // calls this.
        Handler h = new Handler(Looper.getMainLooper());
        return new MethodInvocationTask<>(this, l, h);
    }


    /**
     * Class just for creating {@link MethodRequest}.
     *
     * <pre>
     * new MethodRequest.Builder<MyObject>().setInstance(myInstance).setMethod(&quot;methodName&quot;)
     * 		.addArgument(MyArgument.class, myArgument).build();
     * </pre>
     *
     */
    public static class Builder<T> {

        private String className = null;
        private String methodName = null;
        private Object instance = null;

        private List<Class<?>> argsClassList = new ArrayList<>();
        private List<Object> argsList = new ArrayList<>();

        /**
         * Create new Request.
         *
         * @return valid request
         */
        public MethodRequest<T> build() {

            // className is set by either setClass or setInstance.
            if (className == null) {
                throw new RuntimeException("You MUST set class!");
            }

            if (methodName == null || methodName.isEmpty()) {
                throw new RuntimeException("You MUST set method name!");
            }


            // Every addArgument appends to both lists in pairs, so index i of both arrays
            // describes the same parameter. With no arguments both arrays are empty, which matches
            // a no-argument method.
            Object[] arguments = argsList.toArray();

            Class<?>[] argsClasses = new Class<?>[argsClassList.size()];
            for (int i = 0; i < argsClasses.length; i++) {
                argsClasses[i] = argsClassList.get(i);
            }

            return new MethodRequest<>(className, methodName, instance, argsClasses, arguments);
        }

        /**
         * Whichever of setClass and setInstance is called last decides the class name. setInstance
         * replaces it with the instance's runtime class.
         */
        public Builder setClass(final Class<?> clazz) {
            className = clazz.getName();
            return this;
        }

        public Builder setMethod(final String methodName) {
            this.methodName = methodName;
            return this;
        }

        /**
         * You need instance for non-static methods. If you want call static method
         * just call {@link #setClass(Class)} and do not call {@link #setInstance(Object)}.
         *
         * @param object instance of the class where method is
         * @return this builder
         */
        public Builder setInstance(Object object) {
            instance = object;
            // Uses the runtime class, so the method is looked up on the subclass. Public inherited
            // methods are still found there. A null object throws NullPointerException here.
            className = object.getClass().getName();
            return this;
        }


        /**
         * Add argument of specific class.
         *
         * @param clazz class of the object
         * @param object object of the class
         * @return this builder
         */
        public Builder addArgument(final Class<?> clazz, final Object object) {
            // clazz must equal the declared parameter type. For example, pass List.class for a
            // List parameter even when the value is an ArrayList.
            argsClassList.add(clazz);
            argsList.add(object);
            return this;
        }

        /**
         * Registers the primitive type, so this only matches a char parameter. The value is boxed
         * here, and Method.invoke unboxes it.
         */
        public Builder addArgument(final char arg) {
            argsClassList.add(Character.TYPE);
            argsList.add(Character.valueOf(arg));
            return this;
        }

        /**
         * Registers the wrapper type, so this only matches a parameter declared as Character. A
         * null value is passed through as null.
         */
        public Builder addArgument(final Character arg) {
            argsClassList.add(Character.class);
            argsList.add(arg);
            return this;
        }

        public Builder addArgument(final CharSequence arg) {
            argsClassList.add(CharSequence.class);
            argsList.add(arg);
            return this;
        }

        /**
         * A String literal selects this overload at compile time. A method declared with a
         * CharSequence parameter therefore needs the value cast to CharSequence.
         */
        public Builder addArgument(final String arg) {
            argsClassList.add(String.class);
            argsList.add(arg);
            return this;
        }

        public Builder addArgument(final byte arg) {
            argsClassList.add(Byte.TYPE);
            argsList.add(Byte.valueOf(arg));
            return this;
        }

        public Builder addArgument(final Byte arg) {
            argsClassList.add(Byte.class);
            argsList.add(arg);
            return this;
        }

        public Builder addArgument(final int arg) {
            argsClassList.add(Integer.TYPE);
            argsList.add(Integer.valueOf(arg));
            return this;
        }

        public Builder addArgument(final Integer arg) {
            argsClassList.add(Integer.class);
            argsList.add(arg);
            return this;
        }

        public Builder addArgument(final long arg) {
            argsClassList.add(Long.TYPE);
            argsList.add(Long.valueOf(arg));
            return this;
        }

        public Builder addArgument(final Long arg) {
            argsClassList.add(Long.class);
            argsList.add(arg);
            return this;
        }

        public Builder addArgument(final float arg) {
            argsClassList.add(Float.TYPE);
            argsList.add(Float.valueOf(arg));
            return this;
        }

        public Builder addArgument(final Float arg) {
            argsClassList.add(Float.class);
            argsList.add(arg);
            return this;
        }

        public Builder addArgument(final double arg) {
            argsClassList.add(Double.TYPE);
            argsList.add(Double.valueOf(arg));
            return this;
        }

        public Builder addArgument(final Double arg) {
            argsClassList.add(Double.class);
            argsList.add(arg);
            return this;
        }

        public Builder addArgument(final boolean arg) {
            argsClassList.add(Boolean.TYPE);
            argsList.add(Boolean.valueOf(arg));
            return this;
        }

        public Builder addArgument(final Boolean arg) {
            argsClassList.add(Boolean.class);
            argsList.add(arg);
            return this;
        }
    }
}
