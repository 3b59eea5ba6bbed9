package org.torlera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import contentserver.ContentServer;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class ScriptTest extends AppTest {
    private static final String SERVER1 = "http://localhost:8765/server1/";

    static String script(String name) throws Exception {
        // UrlDownloader drops the line breaks
        return String.join("", Files.readAllLines(Paths.get("stubs/content/APP/js/en", name)));
    }

    String lastScript() {
        return shadowOf(whatsapp).getLastEvaluatedJavascript();
    }

    @Test
    public void scriptsAreInjectedAfterLoadUntilThePageStopsTheLoop() throws Exception {
        launch();
        String scriptEs = script("main_es.js");
        shadowOf(whatsapp).getWebViewClient().onPageFinished(whatsapp, loaded(whatsapp));
        assertEquals(scriptEs, lastScript());

        whatsapp.evaluateJavascript("mark", null);
        idle(1000);
        assertEquals(scriptEs, lastScript());

        bridge.stopJsLoop();
        whatsapp.evaluateJavascript("mark", null);
        idle(3000);
        assertEquals("mark", lastScript());

        bridge.refreshJS();
        assertEquals(scriptEs, lastScript());

        // on a new day the hourly check loads the config and the scripts again
        prefs.edit().putInt("saved_day", 0).commit();
        int mark = ContentServer.requests().size();
        idle(3600 * 1000);
        Start.awaitDownloads(mark, 2);
        List<String> requests = ContentServer.requests().subList(mark, ContentServer.requests().size());
        assertTrue(requests.toString(), requests.stream().anyMatch(r -> r.endsWith("APP/js/en/main.js")));
        assertTrue(requests.stream().anyMatch(r -> r.endsWith("APP/js/en/main_es.js")));
    }

    @Test
    public void urlDownloaderFetchesTwiceUnlessTheMarkerCameAndNotFinishedOnError() throws Exception {
        ContentServer.start();
        int mark = ContentServer.requests().size();
        AtomicReference<String> config = new AtomicReference<>();
        new UrlDownloader(SERVER1 + "APP/config.json") {
            @Override
            public void onDownLoadFinished(String text) {
                config.set(text);
            }
        };
        Start.waitFor(() -> config.get() != null, false);
        assertTrue(config.get().startsWith("{  \"send_by_enabled\": true,"));
        assertEquals(2, ContentServer.requests().size() - mark);

        AtomicReference<String> js = new AtomicReference<>();
        new UrlDownloader(SERVER1 + "APP/js/en/main.js") {
            @Override
            public void onDownLoadFinished(String text) {
                js.set(text);
            }
        };
        Start.waitFor(() -> js.get() != null, false);
        assertEquals(script("main.js"), js.get());
        assertEquals(3, ContentServer.requests().size() - mark);

        AtomicReference<String> missing = new AtomicReference<>();
        UrlDownloader downloader = new UrlDownloader(SERVER1 + "APP/missing.js") {
            @Override
            public void onDownLoadFinished(String text) {
                missing.set(text);
            }
        };
        Start.waitFor(() -> ContentServer.requests().size() - mark == 4, false);
        Thread.sleep(200);
        assertEquals(null, missing.get());
        assertEquals("", downloader.getUrlContent());
    }
}
