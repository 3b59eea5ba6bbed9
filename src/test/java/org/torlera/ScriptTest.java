/*
 * Checks how scripts reach the WhatsApp view and how UrlDownloader fetches text. The injection
 * test fires onPageFinished by hand and reads back the last script evaluated in the view. It
 * follows the loop that keeps injecting that script until the page calls stopJsLoop, and the
 * hourly check that downloads the config and scripts again only when the stored day has changed.
 * The downloader test counts the requests ContentServer logs to see how many fetches each download
 * makes.
 */
package org.torlera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import contentserver.ContentServer;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ScriptTest extends AppTest {
    private static final String SERVER1 = "http://localhost:8765/server1/";

    /**
     * Joins the stub's lines with nothing between them, so the result equals the text the
     * downloader delivers.
     */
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
        // After a finished page load, main_es.js is the script evaluated in the view.
        shadowOf(whatsapp).getWebViewClient().onPageFinished(whatsapp, loaded(whatsapp));
        assertEquals(scriptEs, lastScript());

        // The test evaluates mark only to see whether the loop still runs: a second later
        // main_es.js has been injected over it again.
        whatsapp.evaluateJavascript("mark", null);
        idle(1000);
        assertEquals(scriptEs, lastScript());

        // After stopJsLoop, three seconds pass and mark is still the last script.
        bridge.stopJsLoop();
        whatsapp.evaluateJavascript("mark", null);
        idle(3000);
        assertEquals("mark", lastScript());

        // refreshJS injects the script once more, straight away.
        bridge.refreshJS();
        assertEquals(scriptEs, lastScript());

        // on a new day the hourly check loads the config and the scripts again
        prefs.edit().putInt("saved_day", 0).commit();
        // saved_day was just set to 0, so the next hourly check sees a new day.
        int mark = ContentServer.requests().size();
        // An hour of idle lets the hourly check run, and the test waits for two downloads: main.js
        // and main_es.js.
        idle(3600 * 1000);
        Start.awaitDownloads(mark, 2);
        List<String> requests = ContentServer.requests().subList(mark, ContentServer.requests().size());
        assertTrue(requests.toString(), requests.stream().anyMatch(r -> r.endsWith("APP/js/en/main.js")));
        assertTrue(requests.stream().anyMatch(r -> r.endsWith("APP/js/en/main_es.js")));
        // and not again on the same day
        int refreshed = ContentServer.requests().size();
        // A second hour on the same stored day makes no new requests.
        idle(3600 * 1000);
        Start.awaitDownloads(refreshed, 0);
        assertEquals(refreshed, ContentServer.requests().size());
    }

    /**
     * The test only ever constructs the downloader, so the fetch starts from the constructor; each
     * finished text is added to finished.
     */
    UrlDownloader download(String path, List<String> finished) {
        return new UrlDownloader(SERVER1 + path) {
            @Override
            public void onDownLoadFinished(String text) {
                finished.add(text);
            }
        };
    }

    @Test
    public void urlDownloaderFetchesTwiceUnlessTheMarkerCameAndNotFinishedOnError() throws Exception {
        ContentServer.start();
        int mark = ContentServer.requests().size();
        List<String> finished = new CopyOnWriteArrayList<>();
        download("APP/config.json", finished);
        Start.waitFor(() -> finished.size() == 1, false);
        assertTrue(finished.get(0).startsWith("{  \"send_by_enabled\": true,"));
        // config.json took two requests, while main.js below takes only one.
        assertEquals(2, ContentServer.requests().size() - mark);

        download("APP/js/en/main.js", finished);
        Start.waitFor(() -> finished.size() == 2, false);
        assertEquals(script("main.js"), finished.get(1));
        assertEquals(3, ContentServer.requests().size() - mark);

        // A missing file takes one request, never calls onDownLoadFinished and leaves the content
        // empty.
        UrlDownloader missing = download("APP/missing.js", finished);
        Start.waitFor(() -> ContentServer.requests().size() - mark == 4, false);
        // Nothing signals that onDownLoadFinished stayed uncalled, so a short sleep comes before
        // the count is checked.
        Thread.sleep(200);
        assertEquals(2, finished.size());
        assertEquals("", missing.getUrlContent());
    }
}
