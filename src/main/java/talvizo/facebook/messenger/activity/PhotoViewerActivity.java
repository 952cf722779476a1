/*
 * Shows a list of photo URLs as swipeable pages, with one ImageView per page. The adapter creates
 * each page's view on demand and hands its URL to a PhotoLoadTask, which downloads and decodes the
 * bitmap off the main thread with the shared OkHttp client and sets it on the view when done.
 * Pages the pager drops are removed from the container, and coming back to one starts a new
 * download.
 */
package talvizo.facebook.messenger.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.InputStream;
import java.util.ArrayList;

import okhttp3.Request;
import okhttp3.Response;
import talvizo.facebook.messenger.custome.Utils;

/**
 * Pages through the "photo_url" photos, starting at "position", under the title "title_key".
 */
public class PhotoViewerActivity extends AppCompatActivity {
	ViewPager pager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final ArrayList<String> photoUrls = getIntent().getStringArrayListExtra("photo_url");
		setTitle(getIntent().getStringExtra("title_key"));
		pager = new ViewPager(this);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return photoUrls.size();
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView imageView = new ImageView(PhotoViewerActivity.this);
				// PagerAdapter needs the page view in the container before instantiateItem returns
				// it.
				container.addView(imageView);
				// Each page starts its own download, so nothing is cached between visits.
				Utils.executeAsyncTask(new PhotoLoadTask(imageView), photoUrls.get(position));
				return imageView;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// The ImageView itself serves as the page key that instantiateItem returns.
				return view == object;
			}
		});
		// The adapter is already set, so the starting position applies to the pager's first
		// layout.
		pager.setCurrentItem(getIntent().getIntExtra("position", 0));
		setContentView(pager);
	}

	// A photo that fails to load leaves its page empty.
	class PhotoLoadTask extends AsyncTask<String, Void, Bitmap> {
		private final ImageView imageView;

		PhotoLoadTask(ImageView imageView) {
			this.imageView = imageView;
		}

		@Override
		protected Bitmap doInBackground(String... urls) {
			// Both the response and its stream are closed when the block ends, on success or
			// failure.
			try (Response response = Utils.httpClient.newCall(new Request.Builder().url(urls[0]).build()).execute();
				 InputStream in = response.body().byteStream()) {
				// A non-2xx answer gives null, and so do bytes that BitmapFactory cannot decode.
				return response.isSuccessful() ? BitmapFactory.decodeStream(in) : null;
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			}
		}
	}
}
