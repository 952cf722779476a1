/*
 * Checks that the photo viewer opens on the requested page of a photo list and shows only the
 * photos that download. A local HTTP server answers one path with a small PNG and every other path
 * with 404. The activity is started with a title, a start position and both URLs.
 */
package talvizo.facebook.messenger.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhotoViewerActivityTest {

    @Test
    public void pagesThroughThePhotosThatLoad() throws Exception {
        // AsyncTask work runs inline on the calling thread, so the downloads have finished before
        // the main looper is drained below.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        final Buffer png = new Buffer();
        // A 4x4 bitmap encoded as PNG gives the server a real image body to return.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png.outputStream());
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Each request gets a clone because reading a Buffer consumes it.
                return request.getPath().equals("/a.png") ? new MockResponse().setBody(png.clone()) : new MockResponse().setResponseCode(404);
            }
        });
        Intent intent = new Intent().putExtra("title_key", "Trip").putExtra("position", 1).putExtra("photo_url",
                new ArrayList<>(Arrays.asList(server.url("/a.png").toString(), server.url("/gone.png").toString())));
        PhotoViewerActivity activity = Robolectric.buildActivity(PhotoViewerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Trip", activity.getTitle().toString());
        assertEquals(1, activity.pager.getCurrentItem());
        assertEquals(2, activity.pager.getChildCount());
        int shown = 0;
        for (int i = 0; i < 2; i++) {
            // Counts the pages whose ImageView received a drawable. The 404 page stays empty, so
            // exactly one of the two pages is set.
            shown += ((ImageView) activity.pager.getChildAt(i)).getDrawable() == null ? 0 : 1;
        }
        assertEquals(1, shown);
        server.shutdown();
    }
}
