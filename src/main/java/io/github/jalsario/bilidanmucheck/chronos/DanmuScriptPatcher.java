/*
 * Rewrites the main and worker scripts of a demand danmaku package using the manifest latest.json
 * and JavaScript snippets bundled with the module, and checks packages for compatibility. Each
 * mainPatches entry has a find string that must occur exactly once in the main script and a
 * replace template whose placeholders are filled with the config JSON and asset text. The worker
 * gets a single anchor replacement plus a prefix holding the time parser and the config. Anchors
 * are validated before anything is replaced, so a mismatching package fails with
 * ScriptMismatchException before any Result is built.
 */
package io.github.jalsario.bilidanmucheck.chronos;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

final class DanmuScriptPatcher {
    private static final String MODULE_PACKAGE = "io.github.jalsario.bilidanmucheck";
    private static final String TAG = "DanmuJump";

    static final String DEMAND_MAIN =
        "res/src/danmaku/business/demand/entry_point/index_main.js";
    static final String DEMAND_WORKER =
        "res/src/danmaku/business/demand/entry_point/@cronc.worker.dfm_script.js";

    static final class Result {
        final String main;
        final String worker;

        Result(String main, String worker) {
            this.main = main;
            this.worker = worker;
        }
    }

    /**
     * Every find is validated against the unpatched main script, while the loop applies each one
     * to the text left by the earlier patches; String.replace substitutes every occurrence it
     * finds.
     */
    static Result patch(Context context, String main, String worker, JSONObject config)
        throws Exception {
        JSONObject manifest = new JSONObject(asset(context, "latest.json"));
        validateAnchors(manifest, main, worker);
        JSONArray mainPatches = manifest.getJSONArray("mainPatches");
        String workerAnchor = manifest.getString("workerAnchor");
        String bridge = asset(context, "jump-bridge.js");
        String adGateBridge = asset(context, "ad-prompt.js");
        String timeParser = asset(context, "time-parser.js");
        String workerBody = asset(context, "worker-candidates.js");
        String configJson = config.toString();
        for (int index = 0; index < mainPatches.length(); index++) {
            JSONObject patch = mainPatches.getJSONObject(index);
            String replacement = patch.getString("replace")
                .replace("{{CONFIG}}", configJson)
                .replace("{{BRIDGE}}", bridge)
                .replace("{{PROMPT}}", adGateBridge)
                .replace("{{PARSER}}", timeParser)
                .replace("{{FULLSCAN}}", asset(context, "full-scan.js"));
            main = main.replace(patch.getString("find"), replacement);
        }
        // Worker output order is the time parser, the __DJ_CONFIG constant, then the worker with
        // its anchor replaced by workerReplacement carrying worker-candidates.js.
        String patchedWorker = timeParser
            + "\nconst __DJ_CONFIG=" + configJson + ";\n"
            + worker.replace(workerAnchor,
            manifest.getString("workerReplacement").replace("{{WORKER}}", workerBody));
        // The prepended log call is wrapped in try/catch so the script still runs when cron.log is
        // unavailable.
        main = "try{cron.log('[DanmuJumpJS] main script entered " + manifest.getString("id")
            + "');}catch(error){}\n" + main;
        Log.d(TAG, "[ChronosPatch] adapter=" + manifest.getString("id"));
        return new Result(main, patchedWorker);
    }

    /**
     * Name must match; any description containing live is rejected; otherwise the exact demand
     * description or the presence of both scripts qualifies.
     */
    static boolean isDemandInfo(JSONObject info, boolean hasScripts) {
        if (!"danmaku-flame-master".equals(info.optString("name"))) return false;
        String description = info.optString("description", "").trim().toLowerCase(Locale.ROOT);
        if (description.contains("live")) return false;
        return "bilibili-demand".equals(description) || hasScripts;
    }

    /**
     * Returns false for a missing file or an archive without info.json; info.json is capped at 1
     * MiB and malformed archives or JSON throw.
     */
    static boolean isDemandPackage(File dfm) throws Exception {
        if (dfm == null || !dfm.isFile()) return false;
        try (ZipFile archive = new ZipFile(dfm)) {
            ZipEntry info = archive.getEntry("info.json");
            if (info == null) return false;
            JSONObject json;
            try (InputStream stream = archive.getInputStream(info)) {
                json = new JSONObject(new String(read(stream, 1 << 20), StandardCharsets.UTF_8));
            }
            boolean hasMain = archive.getEntry(DEMAND_MAIN) != null;
            boolean hasWorker = archive.getEntry(DEMAND_WORKER) != null;
            return isDemandInfo(json, hasMain && hasWorker);
        }
    }

    /**
     * Non-demand packages pass silently; a demand package throws ScriptMismatchException when a
     * script is missing or an anchor does not match exactly once.
     */
    static void checkCompatibility(Context context, File dfm) throws Exception {
        if (!isDemandPackage(dfm)) return;
        try (ZipFile archive = new ZipFile(dfm)) {
            String main = script(archive, DEMAND_MAIN);
            String worker = script(archive, DEMAND_WORKER);
            JSONObject manifest = new JSONObject(asset(context, "latest.json"));
            validateAnchors(manifest, main, worker);
        }
    }

    private static String script(ZipFile archive, String path) throws Exception {
        ZipEntry entry = archive.getEntry(path);
        if (entry == null) throw new ScriptMismatchException("Script missing: " + path);
        try (InputStream stream = archive.getInputStream(entry)) {
            // Scripts are capped at 4 MiB.
            return new String(read(stream, 4 << 20), StandardCharsets.UTF_8);
        }
    }

    private static void validateAnchors(
        JSONObject manifest, String main, String worker) throws Exception {
        JSONArray mainPatches = manifest.getJSONArray("mainPatches");
        for (int index = 0; index < mainPatches.length(); index++) {
            JSONObject patch = mainPatches.getJSONObject(index);
            requireUnique(main, patch.getString("find"), patch.getString("name"));
        }
        requireUnique(worker, manifest.getString("workerAnchor"), "worker-decoder");
    }

    /**
     * Counts non-overlapping matches, so anchor aa in aaaa counts 2; an empty anchor is rejected
     * first because the loop would never advance.
     */
    private static void requireUnique(String source, String anchor, String name)
        throws ScriptMismatchException {
        if (anchor.isEmpty()) throw new ScriptMismatchException(name + ": empty anchor");
        int count = 0;
        for (int index = 0; (index = source.indexOf(anchor, index)) >= 0; index += anchor.length()) {
            count++;
        }
        if (count != 1) {
            throw new ScriptMismatchException(name + ": expected 1 match, got " + count);
        }
    }

    /**
     * The bundled package may be up to 32 MiB.
     */
    static byte[] bundledPackage(Context context) throws Exception {
        return moduleBytes(context, "chronos-3.12.0.zip", 32 << 20);
    }

    private static String asset(Context context, String name) throws Exception {
        return new String(moduleBytes(context, name, 1 << 20), StandardCharsets.UTF_8);
    }

    /**
     * Tries the module class loader first, then opens the module's installed APK found through the
     * package manager; a resource absent from the APK throws IOException.
     */
    private static byte[] moduleBytes(Context context, String name, int limitBytes)
        throws Exception {
        String resource = "assets/danmu/" + name;
        ClassLoader loader = DanmuScriptPatcher.class.getClassLoader();
        try (InputStream asset = loader == null ? null : loader.getResourceAsStream(resource)) {
            if (asset != null) return read(asset, limitBytes);
        }
        // Fall back to reading the module's own APK.
        String apk = context.getPackageManager().getApplicationInfo(MODULE_PACKAGE, 0).sourceDir;
        try (ZipFile archive = new ZipFile(apk)) {
            ZipEntry entry = archive.getEntry(resource);
            if (entry == null) throw new IOException("Module resource missing: " + resource);
            try (InputStream stream = archive.getInputStream(entry)) {
                return read(stream, limitBytes);
            }
        }
    }

    /**
     * Throws once the total would exceed the limit, so a stream of exactly limitBytes bytes is
     * still accepted.
     */
    private static byte[] read(InputStream input, int limitBytes) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8 * 1024];
        int count;
        while ((count = input.read(buffer)) != -1) {
            if (output.size() + count > limitBytes) throw new IOException("Module resource too large");
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    /**
     * An IOException subtype, so callers can tell a script or anchor mismatch apart from other
     * read failures.
     */
    static final class ScriptMismatchException extends IOException {
        ScriptMismatchException(String message) {
            super(message);
        }
    }
}
