/*
 * Stand-in for the host's Chronos script engine. runPackage opens the package zip, reads the main
 * and worker script paths from its info.json and runs both with Rhino; the scripts see a `cron`
 * object with log (to the engine's logger), callWorker (main to worker) and onMessage /
 * onWorkerMessage handlers that they set. sendMessageAsync hands native bytes to the main script's
 * onMessage and answers with what it replies.
 */
package com.bilibili.lib.chronos;

import android.content.Context;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class ChronosEngine {
    public interface Logger {
        void log(String message);
    }

    public interface LoadCallback {
        void onLoaded(boolean success);
    }

    public interface ReplyCallback {
        void onReply(byte[] reply);
    }

    /** The engine's side of `cron`, reached from the scripts as __native. */
    public final class Native {
        public void log(String message) {
            if (logger != null) logger.log(message);
        }

        public String callWorker(String message) {
            return call(worker, "onWorkerMessage", message);
        }
    }

    private static final String PRELUDE = "var cron = {"
            + "log: function (text) { __native.log(String(text)); },"
            + "callWorker: function (text) { return String(__native.callWorker(String(text))); }};";

    private final Context context;
    private Logger logger;
    private Scriptable main;
    private Scriptable worker;
    private String loadedPath;

    public ChronosEngine(Context context) {
        this.context = context;
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public void runPackage(PackageRequest request, String path, LoadCallback callback) {
        try (ZipFile archive = new ZipFile(path)) {
            JSONObject info = new JSONObject(entry(archive, "info.json"));
            worker = start(entry(archive, info.getString("worker")), "worker");
            main = start(entry(archive, info.getString("main")), "main");
            loadedPath = path;
            callback.onLoaded(true);
        } catch (Exception error) {
            if (logger != null) logger.log("runPackage failed: " + error);
            callback.onLoaded(false);
        }
    }

    public void sendMessageAsync(byte[] message, ReplyCallback reply) {
        String answer = call(main, "onMessage", new String(message, StandardCharsets.UTF_8));
        reply.onReply(answer.getBytes(StandardCharsets.UTF_8));
    }

    /** The file the last successful runPackage loaded. */
    public String loadedPath() {
        return loadedPath;
    }

    public Context getContext() {
        return context;
    }

    private Scriptable start(String source, String name) {
        org.mozilla.javascript.Context rhino = enter();
        try {
            ScriptableObject scope = rhino.initStandardObjects();
            ScriptableObject.putProperty(scope, "__native",
                    org.mozilla.javascript.Context.javaToJS(new Native(), scope));
            rhino.evaluateString(scope, PRELUDE, "prelude", 1, null);
            rhino.evaluateString(scope, source, name, 1, null);
            return scope;
        } finally {
            org.mozilla.javascript.Context.exit();
        }
    }

    private String call(Scriptable scope, String handler, String message) {
        org.mozilla.javascript.Context rhino = enter();
        try {
            Object cron = ScriptableObject.getProperty(scope, "cron");
            Object function = ScriptableObject.getProperty((Scriptable) cron, handler);
            if (!(function instanceof Function)) return "";
            Object result = ((Function) function).call(rhino, scope, (Scriptable) cron, new Object[]{message});
            return org.mozilla.javascript.Context.toString(result);
        } finally {
            org.mozilla.javascript.Context.exit();
        }
    }

    private static org.mozilla.javascript.Context enter() {
        org.mozilla.javascript.Context rhino = org.mozilla.javascript.Context.enter();
        rhino.setLanguageVersion(org.mozilla.javascript.Context.VERSION_ES6);
        rhino.setOptimizationLevel(-1);
        return rhino;
    }

    private static String entry(ZipFile archive, String name) throws Exception {
        ZipEntry entry = archive.getEntry(name);
        if (entry == null) throw new IllegalStateException("missing " + name);
        try (InputStream input = archive.getInputStream(entry)) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
