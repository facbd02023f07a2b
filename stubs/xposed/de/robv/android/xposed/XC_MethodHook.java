/*
 * Stand-in for the Xposed framework's XC_MethodHook (the real API is served by no registry): the
 * callback type and the MethodHookParam that XposedBridge hands to it.
 */
package de.robv.android.xposed;

import java.lang.reflect.Member;
import java.util.HashMap;
import java.util.Map;

public abstract class XC_MethodHook {
    protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
    }

    protected void afterHookedMethod(MethodHookParam param) throws Throwable {
    }

    void callBefore(MethodHookParam param) throws Throwable {
        beforeHookedMethod(param);
    }

    void callAfter(MethodHookParam param) throws Throwable {
        afterHookedMethod(param);
    }

    public static final class MethodHookParam {
        public Member method;
        public Object thisObject;
        public Object[] args;
        private Object result;
        private Throwable throwable;
        boolean returnEarly;
        private Map<String, Object> extra;

        public Object getResult() {
            return result;
        }

        /** Setting a result in a before-callback skips the original method. */
        public void setResult(Object result) {
            this.result = result;
            this.throwable = null;
            this.returnEarly = true;
        }

        public Throwable getThrowable() {
            return throwable;
        }

        public boolean hasThrowable() {
            return throwable != null;
        }

        public void setThrowable(Throwable throwable) {
            this.throwable = throwable;
            this.result = null;
            this.returnEarly = true;
        }

        public Object getObjectExtra(String key) {
            return extra == null ? null : extra.get(key);
        }

        public void setObjectExtra(String key, Object value) {
            if (extra == null) extra = new HashMap<>();
            extra.put(key, value);
        }
    }

    /** Handle of a placed hook, as the real API returns it. */
    public final class Unhook {
        private final Member hookedMethod;

        Unhook(Member hookedMethod) {
            this.hookedMethod = hookedMethod;
        }

        public Member getHookedMethod() {
            return hookedMethod;
        }
    }
}
