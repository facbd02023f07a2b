package io.github.jalsario.bilidanmucheck.chronos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DanmuRulesTest {
    @Test
    public void timePointsAreParsedFromDanmakuText() throws Exception {
        Context rhino = Context.enter();
        try {
            Scriptable scope = rhino.initStandardObjects();
            rhino.evaluateString(scope, asset("assets/danmu/time-parser.js"), "time-parser.js", 1, null);
            Object found = rhino.evaluateString(scope,
                    "JSON.stringify(__djParseTimes('3:20 和 1:02:03，不是 12:345、7:61 或 1:2'))", "probe", 1, null);
            assertEquals("[200000,3723000]", Context.toString(found));
        } finally {
            Context.exit();
        }
    }

    @Test
    public void demandInfoNeedsTheNameAndADemandDescriptionOrScripts() throws Exception {
        assertTrue(DanmuScriptPatcher.isDemandInfo(info("danmaku-flame-master", " Bilibili-Demand "), false));
        assertTrue(DanmuScriptPatcher.isDemandInfo(info("danmaku-flame-master", "other"), true));
        assertFalse(DanmuScriptPatcher.isDemandInfo(info("danmaku-flame-master", "other"), false));
        assertFalse(DanmuScriptPatcher.isDemandInfo(info("danmaku-flame-master", "bilibili-live"), true));
        assertFalse(DanmuScriptPatcher.isDemandInfo(info("other", "bilibili-demand"), true));
    }

    @Test
    public void anchorsFoundTwiceOrNeverAreRefused() throws Exception {
        String main = asset("chronos-demand/index_main.js");
        String worker = asset("chronos-demand/worker.js");
        assertTrue(DanmuScriptPatcher.patch(RuntimeEnvironment.getApplication(), main, worker, new JSONObject())
                .worker.contains("__djParseTimes(item.text)"));
        expectMismatch(main + main, worker, "main-helpers: expected 1 match, got 2");
        expectMismatch(main, worker.replace("danmaku.push(item);", ""), "worker-decoder: expected 1 match, got 0");
    }

    private static void expectMismatch(String main, String worker, String message) throws Exception {
        try {
            DanmuScriptPatcher.patch(RuntimeEnvironment.getApplication(), main, worker, new JSONObject());
            fail("patched");
        } catch (DanmuScriptPatcher.ScriptMismatchException mismatch) {
            assertEquals(message, mismatch.getMessage());
        }
    }

    private static JSONObject info(String name, String description) throws Exception {
        return new JSONObject().put("name", name).put("description", description);
    }

    private static String asset(String name) throws Exception {
        try (InputStream input = DanmuRulesTest.class.getClassLoader().getResourceAsStream(name)) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
