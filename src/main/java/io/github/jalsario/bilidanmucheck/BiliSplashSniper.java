/*
 * Suppresses the host app's splash screen in two independent ways, installed at most once per
 * process by hook. The first adds a dynamic-proxy OkHttp interceptor to every client built through
 * OkHttpClient.Builder.build. That interceptor answers GET requests for the two splash endpoints
 * with a synthetic 200 JSON response, so no network call is made. The second hooks a splash-ready
 * callback whose class and method names come from DexKitHelper, and after it runs it calls a skip
 * method on the splash object. Both paths share two atomic counters: the interceptor increments
 * them and the fallback hook logs them. Every install failure is logged rather than thrown.
 */
package io.github.jalsario.bilidanmucheck;

import android.util.Log;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public final class BiliSplashSniper {
    private static final String TAG = "BiliSplashSniper";
    private static final boolean DEBUG_INTERVAL = false;
    /**
     * Seconds that hookInterval substitutes for the show-interval and update-interval getters
     * respectively.
     */
    private static final int DEBUG_SHOW_SECONDS = 1;
    private static final int DEBUG_PULL_SECONDS = 5;
    /**
     * The first hook call flips this from false to true; any later call returns at once, so
     * neither hook set is installed twice.
     */
    private static final AtomicBoolean INSTALLED = new AtomicBoolean();
    /**
     * Number of synthetic responses served for the list path and for the show path, read only for
     * logging by the display fallback.
     */
    private static final AtomicLong LIST_BLOCKED = new AtomicLong();
    private static final AtomicLong SHOW_BLOCKED = new AtomicLong();

    private BiliSplashSniper() {
    }

    public static void hook(ClassLoader classLoader, DexKitHelper dexKitHelper) {
        if (!INSTALLED.compareAndSet(false, true)) {
            return;
        }
        installRequestBlock(classLoader);
        installDisplayFallback(classLoader, dexKitHelper);
    }

    /**
     * All OkHttp types are resolved by name in the app's class loader. The Interceptor and Chain
     * interfaces are found by the shape of their methods instead. Any exception before the build
     * hook is placed aborts the whole install and reaches the outer catch.
     */
    private static void installRequestBlock(ClassLoader classLoader) {
        try {
            Class<?> request = XposedHelpers.findClass("okhttp3.Request", classLoader);
            Class<?> response = XposedHelpers.findClass("okhttp3.Response", classLoader);
            Class<?> responseBuilder = XposedHelpers.findClass("okhttp3.Response$Builder", classLoader);
            Class<?> mediaType = XposedHelpers.findClass("okhttp3.MediaType", classLoader);
            Class<?> responseBody = XposedHelpers.findClass("okhttp3.ResponseBody", classLoader);
            Class<?> protocol = XposedHelpers.findClass("okhttp3.Protocol", classLoader);
            Method parseMediaType = mediaType.getMethod("parse", String.class);
            Method createBody = responseBody.getMethod("create", mediaType, String.class);
            Object jsonMediaType = parseMediaType.invoke(null, "application/json; charset=utf-8");
            Object http11 = protocol.getField("HTTP_1_1").get(null);
            // These lookups only prove that every Response.Builder member used later exists; a
            // missing one throws here and aborts the install, instead of failing inside each
            // intercepted request.
            responseBuilder.getConstructor();
            responseBuilder.getMethod("request", request);
            responseBuilder.getMethod("protocol", protocol);
            responseBuilder.getMethod("code", int.class);
            responseBuilder.getMethod("message", String.class);
            responseBuilder.getMethod("body", responseBody);
            responseBuilder.getMethod("build");
            Class<?> builderClass = XposedHelpers.findClass("okhttp3.OkHttpClient$Builder", classLoader);
            Method addInterceptor = null;
            // Takes the first public addInterceptor overload whose single parameter is an
            // interface, and treats that parameter type as the interceptor interface.
            for (Method method : builderClass.getMethods()) {
                if ("addInterceptor".equals(method.getName())
                        && method.getParameterTypes().length == 1
                        && method.getParameterTypes()[0].isInterface()) {
                    addInterceptor = method;
                    break;
                }
            }
            if (addInterceptor == null) {
                throw new NoSuchMethodException("Builder.addInterceptor");
            }
            Class<?> interceptorInterface = addInterceptor.getParameterTypes()[0];
            Method intercept = null;
            // The intercept method is the first interface method that returns Response and takes
            // one parameter; that parameter's type is taken as the chain interface.
            for (Method method : interceptorInterface.getMethods()) {
                if (method.getReturnType() == response
                        && method.getParameterTypes().length == 1) {
                    intercept = method;
                    break;
                }
            }
            if (intercept == null) {
                throw new NoSuchMethodException("Interceptor method returning Response");
            }
            final Method targetIntercept = intercept;
            Class<?> chainInterface = intercept.getParameterTypes()[0];
            // request() is matched as the no-argument method returning Request, and proceed as the
            // one taking exactly a Request and returning Response; findMethod throws if either is
            // absent.
            Method chainRequest = findMethod(chainInterface, request);
            Method chainProceed = findMethod(chainInterface, response, request);
            Object interceptor = Proxy.newProxyInstance(interceptorInterface.getClassLoader(),
                    new Class<?>[]{interceptorInterface},
                    (proxy, method, args) -> {
                        // Object methods reaching the proxy are answered by identity, so the proxy
                        // behaves like a plain object in lists and log output.
                        if (method.getDeclaringClass() == Object.class) {
                            if ("equals".equals(method.getName())) {
                                return args != null && args.length == 1 && proxy == args[0];
                            }
                            if ("hashCode".equals(method.getName())) {
                                return System.identityHashCode(proxy);
                            }
                            if ("toString".equals(method.getName())) {
                                return "BiliSplashRequestBlocker";
                            }
                        }
                        // Any other interface method is rejected with
                        // UnsupportedOperationException rather than returning null.
                        if (!method.equals(targetIntercept)) {
                            throw new UnsupportedOperationException(method.toString());
                        }
                        Object chainObject = args[0];
                        Object requestObject = invoke(chainRequest, chainObject);
                        Object targetUrl;
                        String host;
                        String path;
                        String requestMethod;
                        boolean target;
                        // If reading the URL, host, encoded path or HTTP method throws, the
                        // request proceeds unchanged, so an inspection error never blocks
                        // unrelated traffic.
                        try {
                            targetUrl = XposedHelpers.callMethod(requestObject, "url");
                            host = (String) XposedHelpers.callMethod(targetUrl, "host");
                            path = (String) XposedHelpers.callMethod(targetUrl, "encodedPath");
                            requestMethod = (String) XposedHelpers.callMethod(requestObject, "method");
                            target = isTarget(host, path, requestMethod);
                        } catch (Throwable inspectError) {
                            Log.d(TAG, "[SplashBlock] request inspection failed: " + inspectError);
                            return invoke(chainProceed, chainObject, requestObject);
                        }
                        if (!target) {
                            return invoke(chainProceed, chainObject, requestObject);
                        }
                        // For a target, proceed is never called. The response is assembled from
                        // the original request, HTTP/1.1, code 200 and the stub JSON body, plus a
                        // marker header.
                        try {
                            String content = emptyResponse(path);
                            Object body = createBody.invoke(null, jsonMediaType, content);
                            Object builder = responseBuilder.getConstructor().newInstance();
                            XposedHelpers.callMethod(builder, "request", requestObject);
                            XposedHelpers.callMethod(builder, "protocol", http11);
                            XposedHelpers.callMethod(builder, "code", 200);
                            XposedHelpers.callMethod(builder, "message", "OK");
                            XposedHelpers.callMethod(builder, "header", "Content-Type",
                                    "application/json; charset=utf-8");
                            XposedHelpers.callMethod(builder, "header", "X-BiliSplashSniper", "blocked");
                            XposedHelpers.callMethod(builder, "body", body);
                            Object blocked = XposedHelpers.callMethod(builder, "build");
                            // A path ending in /list counts as a list block; the only other target
                            // path, /x/v2/splash/show, counts as a show block.
                            AtomicLong counter = path.endsWith("/list") ? LIST_BLOCKED : SHOW_BLOCKED;
                            long count = counter.incrementAndGet();
                            Log.d(TAG, "[SplashBlock] BLOCKED " + path
                                    + ", count=" + count
                                    + ", HTTP=200, emptyResponse=true, networkSkipped=true");
                            return blocked;
                        } catch (Throwable blockError) {
                            Log.d(TAG, "[SplashBlock] BLOCKED_WITH_ERROR " + path
                                    + ", networkSkipped=true, error=" + blockError);
                            // The network is still skipped here; the caller sees the failure as an
                            // IOException with the build error as its cause.
                            throw new IOException("Splash request blocked", blockError);
                        }
                    });
            Method interceptors = builderClass.getMethod("interceptors");
            // Before each client is built, the proxy is put at index 0 of the builder's
            // interceptor list, so it runs ahead of the app's own interceptors. It is only added
            // if that exact instance is not already there, so building the same builder twice adds
            // it once. This relies on interceptors() returning the builder's live, mutable list;
            // if adding fails, that client is built without the blocker and only a log line
            // records it.
            XposedHelpers.findAndHookMethod(builderClass, "build", new XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(MethodHookParam param) {
                    try {
                        List<?> current = (List<?>) interceptors.invoke(param.thisObject);
                        boolean exists = false;
                        for (Object item : current) {
                            if (item == interceptor) {
                                exists = true;
                                break;
                            }
                        }
                        if (!exists) {
                            @SuppressWarnings("unchecked")
                            List<Object> mutable = (List<Object>) current;
                            mutable.add(0, interceptor);
                        }
                    } catch (Throwable error) {
                        Log.d(TAG, "[SplashClient] FAILED to attach interceptor: " + error);
                    }
                }
            });
            Log.d(TAG, "[SplashBlockInstall] installed via OkHttpClient.Builder.build"
                    + ", interface=" + interceptorInterface.getName()
                    + ", chainInterface=" + chainInterface.getName()
                    + ", targets=/x/v2/splash/list,/x/v2/splash/show"
                    + ", debugInterval=" + DEBUG_INTERVAL);
        } catch (Throwable error) {
            Log.d(TAG, "[SplashBlockInstall] FAILED: " + Log.getStackTraceString(error));
        }
    }

    /**
     * Returns the first public method with exactly this return type and these parameter types in
     * order. For example, (chain, Request) with no params finds request(), and (chain, Response,
     * Request) finds proceed(Request).
     */
    private static Method findMethod(Class<?> owner, Class<?> returnType, Class<?>... params)
            throws NoSuchMethodException {
        for (Method method : owner.getMethods()) {
            if (method.getReturnType() == returnType
                    && Arrays.equals(method.getParameterTypes(), params)) {
                return method;
            }
        }
        throw new NoSuchMethodException(owner.getName() + " -> " + returnType.getName());
    }

    /**
     * Unwraps InvocationTargetException so the proxy rethrows the real exception, for example an
     * IOException from proceed, instead of the reflective wrapper.
     */
    private static Object invoke(Method method, Object target, Object... args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException wrapper) {
            throw wrapper.getCause();
        }
    }

    /**
     * Host and HTTP method compare case-insensitively and the encoded path compares exactly. A GET
     * to the splash host for /x/v2/splash/list matches; /x/v2/splash/list/ or a POST does not.
     */
    private static boolean isTarget(String host, String path, String method) {
        return "app.bilibili.com".equalsIgnoreCase(host)
                && "GET".equalsIgnoreCase(method)
                && ("/x/v2/splash/list".equals(path) || "/x/v2/splash/show".equals(path));
    }

    /**
     * Every stub has code 0 and an empty data payload. The show path gets only an empty show
     * array; any other path gets empty list, show and keep_ids arrays with fixed interval fields.
     */
    private static String emptyResponse(String path) {
        if ("/x/v2/splash/show".equals(path)) {
            return "{\"code\":0,\"message\":\"OK\",\"ttl\":1,"
                    + "\"data\":{\"show\":[],\"splash_request_id\":\"\"}}";
        }
        return "{\"code\":0,\"message\":\"OK\",\"ttl\":1,"
                + "\"data\":{\"max_time\":0,\"min_interval\":900,\"pull_interval\":900,"
                + "\"disperse_interval\":0,\"list\":[],\"show\":[],"
                + "\"keep_ids\":[],\"splash_request_id\":\"\"}}";
    }

    private static void installDebugIntervals(ClassLoader classLoader) {
        hookInterval(classLoader, "getIntervalForShow", DEBUG_SHOW_SECONDS);
        hookInterval(classLoader, "getIntervalForUpdate", DEBUG_PULL_SECONDS);
    }

    /**
     * After the named SplashListResponse getter returns normally, its result is replaced by
     * seconds and the old value is logged; a getter that threw is left alone. A missing class or
     * method is only logged.
     */
    private static void hookInterval(ClassLoader classLoader, String method, int seconds) {
        try {
            XposedHelpers.findAndHookMethod("tv.danmaku.bili.splash.ad.model.SplashListResponse",
                    classLoader, method, new XC_MethodHook() {
                        @Override
                        protected void afterHookedMethod(MethodHookParam param) {
                            if (param.hasThrowable()) {
                                return;
                            }
                            Object original = param.getResult();
                            param.setResult(seconds);
                            Log.d(TAG, "[SplashInterval] DEBUG " + method
                                    + ": " + original + " -> " + seconds + " seconds");
                        }
                    });
            Log.d(TAG, "[SplashIntervalInstall] DEBUG " + method + "=" + seconds + " seconds");
        } catch (Throwable error) {
            Log.d(TAG, "[SplashIntervalInstall] FAILED " + method + ": " + error);
        }
    }

    private static void installDisplayFallback(ClassLoader classLoader, DexKitHelper dexKitHelper) {
        try {
            // Hooks the one-boolean ready method whose class and name DexKitHelper supplies. After
            // each call the skip is attempted, whatever the value of the ready flag.
            XposedHelpers.findAndHookMethod(dexKitHelper.BASE_SPLASH_CLASS_NAME, classLoader,
                    dexKitHelper.SPLASH_READY_METHOD_NAME, boolean.class, new XC_MethodHook() {
                        @Override
                        protected void afterHookedMethod(MethodHookParam param) {
                            Object target = param.thisObject;
                            Log.d(TAG, "[SplashFallback] ready=" + param.args[0]
                                    + ", class=" + target.getClass().getName()
                                    + ", listBlocked=" + LIST_BLOCKED.get()
                                    + ", showBlocked=" + SHOW_BLOCKED.get());
                            try {
                                XposedHelpers.callMethod(target, dexKitHelper.SPLASH_SKIP_METHOD_NAME);
                                Log.d(TAG, "[SplashSkip] success: "
                                        + dexKitHelper.SPLASH_SKIP_METHOD_NAME);
                            } catch (Throwable first) {
                                try {
                                    // Second attempt: a method named Nf, called with the arguments
                                    // null and false. The failure is logged, with both errors,
                                    // only if both attempts throw.
                                    XposedHelpers.callMethod(target, "Nf", (Object) null, false);
                                    Log.d(TAG, "[SplashSkip] success: Nf fallback");
                                } catch (Throwable second) {
                                    Log.d(TAG, "[SplashSkip] FAILED: " + first
                                            + "; fallback=" + second);
                                }
                            }
                        }
                    });
            Log.d(TAG, "[SplashFallbackInstall] installed: "
                    + dexKitHelper.BASE_SPLASH_CLASS_NAME + "."
                    + dexKitHelper.SPLASH_READY_METHOD_NAME);
        } catch (Throwable error) {
            Log.d(TAG, "[SplashFallbackInstall] FAILED: " + error);
        }
    }
}
