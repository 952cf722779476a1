/*
 * Runs the first-launch tutorial: a three-page pager with dot indicators and a skip button, ending
 * on a page that shows the Facebook login button. A successful login stores the user id, picks a
 * notification host and hands off to switch2MainActivity, which starts background services and
 * posts a delayed launch of MainActivity; returning users are sent there straight from onCreate.
 * IntroPageTransformer animates each page's views during swipes, and DownloadCssTask fetches a
 * stylesheet from Firebase Storage when the last download failed or is stale. Most state is read
 * from and written to the AppPreferences singleton.
 */
package talvizo.facebook.messenger.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.login.LoginResult;
import com.facebook.login.LoginBehavior;
import com.facebook.login.widget.LoginButton;
import com.facebook.FacebookCallback;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;

import talvizo.facebook.messenger.FacebookLightApplication;
import talvizo.facebook.messenger.R;
import talvizo.facebook.messenger.custome.Utils;
import talvizo.facebook.messenger.fragment.TutorialFragment;
import talvizo.facebook.messenger.service.LiteServerConnectionService;
import talvizo.facebook.messenger.service.TestMessageUrlService;
import talvizo.facebook.messenger.util.AppPreferences;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Calendar;

public class TutorialActivity extends AppCompatActivity {
	ViewPager pager;
	ImageButton indicator1, indicator2, indicator3;
	LinearLayout viewPagerCountDots;
	LoginButton loginButton;
	Button skipButton;
	private CallbackManager callbackManager;
	/**
	 * Title and description resource ids indexed by page; the adapter reads both arrays with the
	 * same index and sizes the pager from textIds, so the two arrays must keep the same length.
	 */
	public static final int[] titleIds = {R.string.title1, R.string.title2, R.string.title3};

	public static final int[] textIds = {R.string.description1, R.string.description2, R.string.description3};

	/**
	 * Starts MainActivity, closes the tutorial and only then records that the first run is over,
	 * so the flag is set only once the launch has been issued.
	 */
	private Runnable mLaunchTask = new Runnable() {
		public void run() {
			Intent intent = new Intent(TutorialActivity.this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			finish();
			AppPreferences.INSTANCE.setPassedTheFirstTime();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The launch is posted through a Handler, so for returning users the rest of onCreate
		// still runs before MainActivity starts; first-time users get their first-run timestamp
		// stored instead.
		if (!AppPreferences.INSTANCE.isThisTheFirstTime()) {
			switch2MainActivity();
		} else {
			AppPreferences.INSTANCE.setWhenFirstTime(Calendar.getInstance().getTimeInMillis());
		}
		setContentView(R.layout.tutorial_layout1);
		pager = findViewById(R.id.viewpager_tutorial);
		indicator1 = findViewById(R.id.indicator1);
		indicator2 = findViewById(R.id.indicator2);
		indicator3 = findViewById(R.id.indicator3);
		viewPagerCountDots = findViewById(R.id.viewPagerCountDots);
		callbackManager = CallbackManager.Factory.create();
		loginButton = findViewById(R.id.login_button);
		skipButton = findViewById(R.id.skip_tutorial_btn);
		TutorialFragmentAdapter adapter = new TutorialFragmentAdapter(getSupportFragmentManager());
		pager.setAdapter(adapter);
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				Log.e("onPageSelected", "position: " + position);

				// Pages 0 and 1 show the dots and the skip button and keep the login button
				// hidden, moving the filled dot to the current page.
				if (position == 0) {
					viewPagerCountDots.setVisibility(View.VISIBLE);
					skipButton.setVisibility(View.VISIBLE);
					loginButton.setVisibility(View.GONE);
					indicator1.setImageResource(R.drawable.selected_dot);
					indicator2.setImageResource(R.drawable.non_selected_dot);
					indicator3.setImageResource(R.drawable.non_selected_dot);
				} else if (position == 1) {
					viewPagerCountDots.setVisibility(View.VISIBLE);
					skipButton.setVisibility(View.VISIBLE);
					loginButton.setVisibility(View.GONE);
					indicator1.setImageResource(R.drawable.non_selected_dot);
					indicator2.setImageResource(R.drawable.selected_dot);
					indicator3.setImageResource(R.drawable.non_selected_dot);
				} else if (position == 2) {
					// The last page hides the dots and skip button and shows only the login
					// button; the dot images are left unchanged because they are not visible.
					viewPagerCountDots.setVisibility(View.GONE);
					skipButton.setVisibility(View.GONE);
					loginButton.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
		pager.setPageTransformer(false, new IntroPageTransformer());
		// Checked before setShowedTutorial(true) further down, so the first run starts on page 0
		// and any later visit jumps straight to the login page.
		if (AppPreferences.INSTANCE.isShowedTutorial()) {
			pager.setCurrentItem(2);
		}
		skipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pager.setCurrentItem(2);
			}
		});
		// Only the public profile permission is requested, and login runs in a web view rather
		// than through an installed app.
		loginButton.setReadPermissions(Arrays.asList("public_profile"));
		loginButton.setLoginBehavior(LoginBehavior.WEB_VIEW_ONLY);
		loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				// The user id is saved and the token made current before leaving, and the
				// message-URL service is started right away.
				AppPreferences.INSTANCE.setUserId(loginResult.getAccessToken().getUserId());
				AccessToken.setCurrentAccessToken(loginResult.getAccessToken());
				startService(new Intent(TutorialActivity.this, TestMessageUrlService.class));
				if (!Utils.isEmpty(loginResult.getAccessToken().getUserId())) {
					String userId = loginResult.getAccessToken().getUserId();
					// Character.getNumericValue returns a negative value for a non-digit, and that
					// yields a nonzero remainder, so such ids use the second host. For an id
					// ending in 7, 7 % 2 = 1 also selects the second host, while an id ending in 4
					// selects the first.
					char lastNumberUserId = userId.charAt(userId.length() - 1);
					if (FacebookLightApplication.isDebugging) {
						Log.e("TutorialActivity", "last digit: " + lastNumberUserId);
					}
					// the notification server is picked by the parity of the user id's last digit
					if (Character.getNumericValue(lastNumberUserId) % 2 == 0) {
						AppPreferences.INSTANCE.setNotificationHost("http://203.0.113.10:8282");
					} else {
						AppPreferences.INSTANCE.setNotificationHost("http://203.0.113.11:8282");
					}
				}
				switch2MainActivity();
			}

			@Override
			public void onCancel() {
				Toast.makeText(TutorialActivity.this, "Login Facebook to continue", Toast.LENGTH_LONG).show();
			}

			@Override
			public void onError(com.facebook.FacebookException exception) {
				Toast.makeText(TutorialActivity.this, "Please check your Internet connection", Toast.LENGTH_LONG).show();
			}
		});
		// Marked only after the start-page check above has been made.
		AppPreferences.INSTANCE.setShowedTutorial(true);
		// A new download is started when the last one failed or when more than 6,000,000 ms have
		// passed since the stored last download time.
		if (!AppPreferences.INSTANCE.isDownloadRemoteCssSuccess()
			|| Calendar.getInstance().getTimeInMillis() - AppPreferences.INSTANCE.getLastTimeDownloadCss()
			> 6_000_000L) {
			Utils.executeAsyncTask(new DownloadCssTask());
		}
	}

	protected void switch2MainActivity() {
		try {
			// Each registration service is started only while its success flag in AppPreferences
			// is still false.
			if (!AppPreferences.INSTANCE.isRegisterLiteNotificationSucceed()) {
				Intent registerNotificationService = new Intent(this, LiteServerConnectionService.class);
				registerNotificationService.setAction("create_lite_notification");
				startService(registerNotificationService);
			}
			if (AppPreferences.INSTANCE.isUpgraded() && !AppPreferences.INSTANCE.isRegisterUpgradedUserSucceed()) {
				Intent updateUpgradedUserService = new Intent(this, LiteServerConnectionService.class);
				updateUpgradedUserService.setAction("update_upgrade_actions");
				startService(updateUpgradedUserService);
			}
			// A missing stored user name is treated as a first login.
			boolean isFirstTimeLogin = AppPreferences.INSTANCE.getUserName() == null;
			if (isFirstTimeLogin) {
				startService(new Intent(this, TestMessageUrlService.class));
			}
		} catch (Exception ex) {
			// A failure to start a service is only printed, so the launch below is still
			// scheduled.
			ex.printStackTrace();
		}
		// First-time users get an 800 ms delay before MainActivity opens; others launch on the
		// next main-loop pass.
		new Handler().postDelayed(mLaunchTask, AppPreferences.INSTANCE.getUserName() == null ? 800L : 0L);
	}


	/**
	 * Logs the Base64 SHA-1 digest of each signing certificate of the named package, with each
	 * failure logged under its own tag.
	 */
	public void getKeyHash() {
		try {
			PackageInfo info = getPackageManager().getPackageInfo(
				"talvizo.facebook.messenger",
				PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				Log.e("hash key", new String(Base64.encode(md.digest(), Base64.DEFAULT)));
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("name not found", e.toString());
		} catch (NoSuchAlgorithmException e) {
			Log.e("no such an algorithm", e.toString());
		} catch (Exception e) {
			Log.e("exception", e.toString());

		}
	}

	public static class TutorialFragmentAdapter extends FragmentPagerAdapter {

		public TutorialFragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Each page fragment gets its description id, title id and index; the index is read
			// back by the transformer from the view tag.
			return TutorialFragment.instantiate(textIds[position], titleIds[position], position);
		}

		@Override
		public int getCount() {
			return textIds.length;
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards results to the login CallbackManager; without this the login button's success,
		// cancel and error callbacks would not run.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Caches child views of the page being dragged in fields and clears them when a page settles,
	 * so findViewById runs once per swipe and not on every frame.
	 */
	public static class IntroPageTransformer implements ViewPager.PageTransformer {
		private View title1, description1, hand, wifi, memory;
		private View title2, description2, umbrella, roomDivider;
		private View title3, description3, newsfeed, share,
			videos, like, camera, messenger, events, friends;

		@Override
		public void transformPage(View view, float position) {
			// Each page's root view must carry its index as an Integer tag; a missing tag fails on
			// unboxing.
			int pagePosition = (Integer) view.getTag();
			float pageWidth = view.getWidth();
			// Example: on a 1080-pixel page at position 0.5, translationX is 540 and alpha is 0.5,
			// so the descriptions shift up 270 and the first page's hand image moves 810 to the
			// left.
			float translationX = pageWidth * position;
			float alpha = 1 - Math.abs(position);
			// Positions outside (-1, 1) belong to pages that are fully off screen.
			if (position <= -1.0f || position >= 1.0f) {
				// page is fully off screen, nothing to animate
			} else if (position == 0.0f) {
				// A page at exactly 0 has finished settling, so every cached view is dropped; the
				// next swipe looks the views up again in whatever page it then transforms.
				title1 = description1 = hand = wifi =
					memory = title2 = description2 = umbrella =
						roomDivider = title3 = description3 = newsfeed =
							share = videos = like = camera = messenger = events = friends = null;
			} else {
				// Each page index animates its own set of views: page 0 fades and moves both ways,
				// page 1 only moves its images vertically in opposite directions, and page 2
				// slides its icons horizontally in two opposite groups.
				switch (pagePosition) {
					case 0: {
						if (title1 == null) {
							title1 = view.findViewById(R.id.tutorial_title);
						}
						if (title1 != null) {
							title1.setAlpha(alpha);
						}

						if (description1 == null) {
							description1 = view.findViewById(R.id.text_view_tutorial);
						}
						description1.setTranslationY(-translationX / 2);
						description1.setAlpha(alpha);
						if (hand == null) {
							hand = view.findViewById(R.id.imageView);
						}
						hand.setAlpha(alpha);
						hand.setTranslationX(-1.5f * translationX);
						if (wifi == null) {
							wifi = view.findViewById(R.id.imageView3);
						}
						wifi.setAlpha(alpha);
						wifi.setTranslationY(-translationX / 2);
						wifi.setTranslationX(1.5f * translationX);
						if (memory == null) {
							memory = view.findViewById(R.id.imageView2);
						}
						memory.setAlpha(alpha);
						memory.setTranslationY(-translationX / 2);
						memory.setTranslationX(-1.5f * translationX);

						break;
					}
					case 1: {
						if (title2 == null) {
							title2 = view.findViewById(R.id.tutorial_title);
						}
						if (title2 != null) {
							title2.setAlpha(alpha);
						}
						if (description2 == null) {
							description2 = view.findViewById(R.id.text_view_tutorial);
						}
						description2.setTranslationY(-translationX / 2);
						description2.setAlpha(alpha);
						// umbrella
						if (umbrella == null) {
							umbrella = view.findViewById(R.id.imageView2);
						}
						umbrella.setTranslationY(translationX / 2);
						// room divider
						if (roomDivider == null) {
							roomDivider = view.findViewById(R.id.imageView1);
						}
						roomDivider.setTranslationY(-translationX / 2);
						break;
					}
					case 2: {
						if (title3 == null) {
							title3 = view.findViewById(R.id.tutorial_title);
						}
						if (title3 != null) {
							title3.setAlpha(alpha);
						}
						if (description3 == null) {
							description3 = view.findViewById(R.id.text_view_tutorial);
						}
						description3.setTranslationY(-translationX / 2);
						description3.setAlpha(alpha);
						if (newsfeed == null) {
							newsfeed = view.findViewById(R.id.imageView7);
						}

						// These four icons move at half speed against the swipe, while the next
						// four below move at half speed with it.
						newsfeed.setTranslationX(-translationX / 2);
						if (share == null) {
							share = view.findViewById(R.id.imageView12);
						}

						share.setTranslationX(-translationX / 2);
						if (videos == null) {
							videos = view.findViewById(R.id.imageView11);
						}

						videos.setTranslationX(-translationX / 2);
						if (like == null) {
							like = view.findViewById(R.id.imageView10);
						}

						like.setTranslationX(-translationX / 2);
						if (camera == null) {
							camera = view.findViewById(R.id.imageView8);
						}

						camera.setTranslationX(translationX / 2);
						if (messenger == null) {
							messenger = view.findViewById(R.id.imageView5);
						}

						messenger.setTranslationX(translationX / 2);
						// events
						if (events == null) {
							events = view.findViewById(R.id.tutorial3_event);
						}

						events.setTranslationX(translationX / 2);
						// friends
						if (friends == null) {
							friends = view.findViewById(R.id.imageView9);
						}
						friends.setTranslationX(translationX / 2);


						break;
					}
				}
			}
		}
	}

	/**
	 * The background thread only starts the download; Firebase's getFile runs on its own and
	 * reports through the listeners after doInBackground has already returned.
	 */
	public static class DownloadCssTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... voids) {
			try {
				// Saves the stylesheet into the app's files directory under the same name,
				// overwriting any earlier copy, and records success or failure for the staleness
				// check in onCreate.
				FirebaseStorage.getInstance().getReferenceFromUrl("gs://storage-bucket.example").child("all_others_style_notop.css")
					.getFile(new File(Utils.applicationContext.getFilesDir(), "all_others_style_notop.css"))
					.addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
						@Override
						public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
							AppPreferences.INSTANCE.setDownloadRemoteCssSuccess(true);
						}
					}).addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(Exception exception) {
						AppPreferences.INSTANCE.setDownloadRemoteCssSuccess(false);
					}
				});
			} catch (Exception ex) {
				// Errors raised while setting up the request are only printed and leave the stored
				// success flag unchanged.
				ex.printStackTrace();
			}
			return null;
		}
	}
}
