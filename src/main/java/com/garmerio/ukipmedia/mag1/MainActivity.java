/*
 * Runs the main magazine screen: a horizontal gallery of issues, the selected issue's cover, blurb
 * and read/download/delete buttons, and magazine-level text, adverts and news links. Issue data
 * comes from JSON cached in preferences or fetched by DownloadJSONTask, is loaded into the shared
 * static magazine by ClientServer, and is then drawn by updateUI. A change of selection makes
 * updateUI fade a whiteout panel out, and the animation listeners call updateUI again to refresh
 * before fading back in and re-enabling gallery clicks. Broadcast receivers react to finished
 * downloads and refresh requests, and progressHandler polls DownloadManager every 300 ms while an
 * issue downloads. onCreate must inflate the gallery items, register the receivers and run
 * attachViews before anything touches the views.
 */
package com.garmerio.ukipmedia.mag1;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.DownloadManager.Query;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bugsense.trace.BugSenseHandler;
import com.google.android.gcm.GCMRegistrar;
import com.garmerio.ukipmedia.mag1.Magazine.Issue;
import com.garmerio.ukipmedia.mag1.util.CommonUtilities;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.List;

public class MainActivity extends BaseActivity {

	/**
	 * Duration in milliseconds of each half of the fade (out, then back in) and of the fade-in
	 * after an instant blank.
	 */
	private static final int ANIM_TIME = 150;

	private static final int GALLERYMODE_DOWNLOADED = 1;
	private static final int GALLERYMODE_NOTDOWNLOADED = 2;
	/**
	 * Static, so it survives the activity being recreated; updateGallery shows only downloaded
	 * issues in one mode and only not-downloaded issues in the other.
	 */
	private static int galleryMode = GALLERYMODE_NOTDOWNLOADED;

	// number of gallery item views created up front
	private static int NUMBER_OF_MAGAZINES = 64;

	/**
	 * Used as the layout width of every gallery item and in all pointer arithmetic, so the pointer
	 * lines up with item centres only while both use this one value.
	 */
	final private int GALLERY_ITEM_WIDTH = 195;

	/**
	 * Static so other classes can reach the loaded issues through MainActivity.magazine; it is
	 * replaced with a fresh instance in onCreate.
	 */
	static Magazine magazine;

	/**
	 * Index into magazine.issues of the selected issue, or -1 when none is selected and the
	 * instructions are showing.
	 */
	static int currentIssue = 0;

	/**
	 * Blurb last loaded into the WebView; updateIssue skips reloading while issue.blurb is this
	 * same object.
	 */
	private String blurbSave = null;
	AlphaAnimation turnWhiteAnimation;

	private ClientServer clientServer;

	// Gallery item views, indexed by issue offset
	private LinearLayout[] galleryItem = new LinearLayout[NUMBER_OF_MAGAZINES];

	/**
	 * True while the pointer is raised out of view; setCurrentIssue only lifts the old pointer via
	 * pointer2 when this is false.
	 */
	private boolean pointerHidden = true;

	/**
	 * Ids passed to showDialog and built in onCreateDialog.
	 */
	private static final int DIALOG_JSON_NETWORK_ERROR = 1;
	private static final int DIALOG_JSON_CONTENT_ERROR = 2;
	private static final int DIALOG_CONFIRM_DELETE = 3;
	private static final int DIALOG_DOWNLOAD_PDF = 4;
	private static final int DIALOG_MOBILE_WARNING = 5;
	private static final int DIALOG_FOLLOW_CONFIRM = 6;

	// Data from JSON
	String JSONData;
	/**
	 * Written by DownloadJSONTask on its background thread and read in onPostExecute; stays null
	 * when the fetch fails.
	 */
	String newJSONData;

	private AsyncTask<Void, Void, Void> mRegisterTask;

	/**
	 * True while there is no usable feed: the wait dialog is up, and network errors are reported
	 * by dialog instead of being ignored.
	 */
	private boolean loadBlocking = false;
	/**
	 * Set when a parse fails, so onPostExecute sends the next fetched data to parseJSON instead of
	 * merging it with checkJSONUpdates.
	 */
	private boolean JSONbroken = false;
	/**
	 * Counts parseJSON calls; it is incremented before the parse result is checked.
	 */
	private int tries = 0;

	ImageView pointer;
	ImageView pointer2;
	ImageView magazinePic;
	TextView magazineText;
	HorizontalScrollView gallery;
	LinearLayout galleryBox;
	List<LinearLayout> galleryItems;
	TextView libText;
	TextView dowText;
	TextView downloadText;

	ImageView view1;
	ImageView view2;

	ImageView issuePic;
	TextView issueTitle;
	TextView issueSubTitle;
	WebView issueBlurb;
	LinearLayout whiteout;
	ProgressDialog prog;
	KRelativeLayout galleryContainer;
	RelativeLayout galleryFrame;
	RelativeLayout scrollButton;
	RelativeLayout buttonDelete;
	RelativeLayout whiteout2;
	RelativeLayout midFrame;
	LinearLayout instructions;
	LayoutInflater vi;
	ImageView advertImage;
	LinearLayout libraryText;

	Button newsButton;
	Button buttonRead;
	Button buttonDownload;
	Button buttonCancel;
	Button galleryModeButton;
	Button galleryHelpButton;

	private boolean firstLoaded = true;
	private boolean firstUIupdate = true;

	SharedPreferences prefs;
	/**
	 * Handles this package's DOWNLOAD_COMPLETE broadcast. A FAILED extra restarts the feed fetch
	 * with the failed issue id, so onPostExecute can retry that PDF. Otherwise PATH, minus its
	 * first seven characters, is compared with the file name derived from an issue's PDF URL for
	 * the current PDF type.
	 */
	BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {

				if (intent.getBooleanExtra("FAILED", false)) {
					int id = intent.getIntExtra("FAILED_ID", -1);
					startDataLoad(id);
				} else {
					String recFile = intent.getStringExtra("PATH");
					// With nothing selected, a finished file belonging to the first issue offers
					// to show that issue.
					if (currentIssue == -1 && magazine.issues.get(0).PDFs.size() > Build.getPDFType()
							&& recFile.substring(7).equals(Magazine.getPDFFilenameFromUrl(magazine.issues.get(0).PDFs.get(Build.getPDFType()).payload_url, false))) {
						followIssue(0);
					}
					// With an issue selected, read mode is shown if its own file finished, then
					// the issue named by the ID extra is followed. An unknown ID gives index -1,
					// so followIssue shows the confirm dialog with the generic title.
					if (currentIssue != -1) {
						if (magazine.issues.get(currentIssue).PDFs.size() > Build.getPDFType()
								&& recFile.substring(7).equals(Magazine.getPDFFilenameFromUrl(magazine.issues.get(currentIssue).PDFs.get(Build.getPDFType()).payload_url, false))) {
							setReadButtonMode();
						}
						updateUI(true);
						followIssue(getIssuenumFromId(intent.getIntExtra("ID", -1)));
					} else {
						updateUI(true);
					}
				}
			} catch (Exception e) {
				// A missing PATH extra or an index beyond the issue list ends up here and is only
				// logged.
				Log.e("UKIPMedia", "Failed in onReceive", e);
			}
		}
	};

	/**
	 * Any UPDATE_UI broadcast for this package simply re-runs updateUI with pictures.
	 */
	BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateUI(true);
		}
	};

	/**
	 * Keeps networkDown in step with CommonUtilities.isNetworkAvailable on each connectivity
	 * change; the flag is also seeded in onCreate.
	 */
	BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (networkDown) {
				if (CommonUtilities.isNetworkAvailable(context)) {
					networkDown = false;

				}
			}

			if (!CommonUtilities.isNetworkAvailable(context)) {
				if (!networkDown) {
					networkDown = true;

				}

			}
		}
	};

	boolean networkDown = false;

	int PDF_failed_count = 0;
	/**
	 * Issue index to select once the fade-out ends, set by checkJSONUpdates; -1 means there is
	 * nothing pending.
	 */
	int newCurrentIssue = -1;
	/**
	 * blankUI asks the next updateUI to fade; blankingUI is true while a fade runs, and updateUI
	 * returns early during that time.
	 */
	boolean blankUI = false;
	boolean blankingUI = false;

	/**
	 * Selection seen by the previous updateUI; a difference from currentIssue is what triggers a
	 * fade.
	 */
	int oldIssue = currentIssue;
	/**
	 * Drives the fade of whiteout2, used when the selection changes but magazine_id stays the
	 * same.
	 */
	Animation.AnimationListener animListener_small = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// The fade-out has finished, so blankingUI is cleared to let updateUI refresh fully
			// before the panel is faded back in with a new animation.
			if (animation == turnWhiteAnimation) {
				blankingUI = false;

				updateUI(true);
				// A selection queued by checkJSONUpdates is applied while the panel is blank, with
				// no pointer animation.
				if (newCurrentIssue > -1) {
					setCurrentIssue(newCurrentIssue, true);
				}
				newCurrentIssue = -1;

				// now go white -> clear
				blankingUI = true;
				// This fade-in reuses the listener, but since it is not turnWhiteAnimation its end
				// takes the else branch and turns gallery clicks back on.
				AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
				anim.setAnimationListener(animListener_small);
				anim.setDuration(ANIM_TIME);
				anim.setFillAfter(true);
				// The instructions are hidden while the panel is blank, so they disappear without
				// a visible jump.
				if (helpBlank)
					showInstructions(false);
				helpBlank = false;

				whiteout2.startAnimation(anim);
			} else {
				blankingUI = false;

				startGalleryClicks();
			}

		}
	};
	/**
	 * Same two-step fade as animListener_small, but on the larger whiteout panel, used when
	 * magazine_id changes; it does not apply newCurrentIssue.
	 */
	Animation.AnimationListener animListener_large = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if (animation == turnWhiteAnimation) {
				blankingUI = false;

				updateUI(true);

				blankingUI = true;
				AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
				anim.setAnimationListener(animListener_large);
				anim.setDuration(ANIM_TIME);
				if (helpBlank)
					showInstructions(false);
				helpBlank = false;

				anim.setFillAfter(true);
				whiteout.startAnimation(anim);
			} else {
				blankingUI = false;

				startGalleryClicks();
			}

		}
	};

	/**
	 * Set by checkJSONUpdates around repopulation so that updateUI, called in between, can re-find
	 * the selection by ID after indexes shift; it is reset to -1 afterwards.
	 */
	int currentIssueId = -1;
	/**
	 * 0 unless the selected issue carries its own mag_name, in which case it is that issue's id; a
	 * change against old_magazine_id picks the large fade over the small one.
	 */
	int magazine_id = 0;
	int old_magazine_id = 0;
	/**
	 * Measured once from the first gallery child, while it is still non-zero in width.
	 */
	private int galleryViewWidth = 0;

	/**
	 * Gallery item views have their issue index as view id (set in updateGallery), so the id is
	 * what galClick selects. Clicks are ignored while the scroll view is disabled during a fade.
	 */
	OnClickListener galleryClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (gallery.isEnabled()) {
				galClick(v.getId());
			}
		}
	};
	/**
	 * True while the instructions are showing; it makes the next fade-out instant and hides the
	 * instructions when the panel is blank.
	 */
	boolean helpBlank = false;
	/**
	 * The first successful load applies ISSUE_ID from the launching intent once.
	 */
	private boolean yetToSetIssue = true;

	/**
	 * Re-posts itself every 300 ms to refresh the progress bar. Only removeMessages(0), in the
	 * button-mode setters, galClick and onDestroy, ends the loop.
	 */
	Handler progressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			setProgressBarPosition();
			this.sendEmptyMessageDelayed(0, 300);
		}
	};

	/**
	 * Reset to -1 whenever the instructions are shown.
	 */
	int storedIssue1 = -1;
	int storedIssue2 = -1;
	ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");

		setContentView(R.layout.activity_main);
		clientServer = new ClientServer();

		firstUIupdate = true;
		networkDown = !CommonUtilities.isNetworkAvailable(this);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// All 64 item views are inflated here and reused by every updateGallery; issues beyond
		// that count get no gallery entry.
		for (int k = 0; k < NUMBER_OF_MAGAZINES; k++) {
			galleryItem[k] = (LinearLayout) vi.inflate(R.layout.gallery_item, null);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(GALLERY_ITEM_WIDTH, LayoutParams.MATCH_PARENT);
			galleryItem[k].setLayoutParams(lp);
			((ImageView) galleryItem[k].findViewById(R.id.image)).setImageResource(R.drawable.gallery_default);
		}

		Magazine.init(this);

		Downloader.cleanDownloadList(this);

		String downloadAction = getPackageName() + ".DOWNLOAD_COMPLETE";
		IntentFilter downloadFilter = new IntentFilter(downloadAction);
		// Each receiver registered here is unregistered in onDestroy.
		registerReceiver(downloadReceiver, downloadFilter);

		String updateAction = getPackageName() + ".UPDATE_UI";
		IntentFilter updateFilter = new IntentFilter(updateAction);
		registerReceiver(updateReceiver, updateFilter);

		IntentFilter connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(connectivityReceiver, connectivityFilter);

		magazine = new Magazine();

		// Must run before showInstructions below, since that method changes the visibility of
		// views bound here.
		attachViews();

		// FIRST_LOADED stays true until the first gallery click (galClick writes false). On first
		// run nothing is selected and the instructions are shown.
		firstLoaded = prefs.getBoolean("FIRST_LOADED", true);

		if (firstLoaded) {
			currentIssue = -1;
			oldIssue = -1;
		} else {
			currentIssue = 0;
			oldIssue = 0;
		}

		if (firstLoaded)
			showInstructions(true);

		// An empty registration id starts GCM registration; an existing id not yet recorded on the
		// server is sent by RegisterGCMTask in the background.
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);
		String regId = GCMRegistrar.getRegistrationId(this);
		if (regId.equals("")) {
			GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
		} else {
			if (!GCMRegistrar.isRegisteredOnServer(this)) {
				RegisterGCMTask reg = new RegisterGCMTask();
				reg.setContext(this);
				reg.execute(regId);
			}
		}

		// The feed cached under "JSON" lets the gallery fill without network access. With no
		// cache, the fetch blocks behind the wait dialog.
		JSONData = prefs.getString("JSON", "");

		if (JSONData.length() > 0) {
			parseJSON(JSONData);
		} else {
			loadBlocking = true;
			checkForUpdates();
		}

		if (loadBlocking)
			showWaitDialog();

	}

	// This method is called by the system when a new intent is launched
	// with this activity already running - e.g. A notification is activated
	// whilst the activity is running
	@Override
	protected void onNewIntent(Intent intent) {

		// A new intent's ISSUE_ID selects the matching issue, and updateUI then fades to it.
		super.onNewIntent(intent);

		setIssueFromIntent(intent);
		updateUI(true);
	}

	@Override
	protected void onDestroy() {
		// The pending progress poll is removed so the handler does not keep querying
		// DownloadManager after the activity is gone.
		if (mRegisterTask != null) {
			mRegisterTask.cancel(true);
		}
		BugSenseHandler.closeSession(this);
		unregisterReceiver(downloadReceiver);
		unregisterReceiver(updateReceiver);
		unregisterReceiver(connectivityReceiver);
		progressHandler.removeMessages(0);
		super.onDestroy();

	}

	/**
	 * Returns the index of the issue with this id, or -1 when there is none or magazine is null.
	 */
	int getIssuenumFromId(int id) {
		if (magazine != null) {
			for (int i = 0; i < magazine.issues.size(); i++) {
				if (magazine.issues.get(i).id == id)
					return i;
			}
			return -1;
		} else
			return -1;

	}

	/**
	 * Stores the issue whose PDF should be downloaded once the feed has loaded (-1 for a plain
	 * refresh), plus the time, then starts the fetch; onPostExecute reads the id back.
	 */
	void startDataLoad(int id) {
		SharedPreferences.Editor ed = prefs.edit();
		ed.putInt("PDF_DOWNLOAD_ISSUE", id);
		ed.putLong("Date", new Date().getTime());
		ed.commit();

		new DownloadJSONTask().execute(Build.getUrl(MainActivity.this));
	}

	/**
	 * Fetches the feed off the UI thread; onPostExecute then decides, on the UI thread, whether to
	 * parse it fresh, merge it, or report an error.
	 */
	private class DownloadJSONTask extends AsyncTask<String, Void, Void> {
		private boolean networkError = false;

		@Override
		protected Void doInBackground(String... urlString) {
			newJSONData = null;
			try {
				URL url = new URL(urlString[0]);
				URLConnection connection = url.openConnection();
				HttpURLConnection httpConnection = (HttpURLConnection) connection;
				httpConnection.setConnectTimeout(10000);
				int responseCode = httpConnection.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					InputStream input = httpConnection.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(input));
					StringBuilder total = new StringBuilder();
					// Lines are joined without separators, which JSON tolerates because line
					// breaks only ever fall between tokens.
					String line = reader.readLine();
					while (line != null) {
						total.append(line);
						line = reader.readLine();
					}
					reader.close();
					newJSONData = total.toString();

					if (loadBlocking)
						hideWaitDialog();
					loadBlocking = false;

				} else {
					if (loadBlocking) {
						// A non-200 reply while the wait dialog is up shows the network dialog,
						// whose Retry starts the next load.
						networkError = true;
					}
				}
			} catch (MalformedURLException e) {
				Log.e("UKIPMedia", "Malformed url", e);
			} catch (UnknownHostException e) {
				networkError = true;
				Log.e("UKIPMedia", "Unknown host", e);
			} catch (IOException e) {
				networkError = true;
				Log.e("UKIPMedia", "IO Exception", e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// A network error only shows a dialog during a blocking load. If a good feed is
			// already loaded, the new data is merged; otherwise it is parsed from scratch. On a
			// fresh install JSONData is "", so the fetched text goes to parseJSON.
			if (networkError) {
				if (loadBlocking) {
					showDialog(DIALOG_JSON_NETWORK_ERROR);
				}
			} else if (JSONData != null && JSONData.length() != 0 && !JSONbroken) {
				// A non-negative id means a PDF download failed and should be retried now.
				// PDF_failed_count limits this to four retries per activity: on the fifth failure
				// the count reaches 5, no download starts, and the stored id is left in place.
				int id = prefs.getInt("PDF_DOWNLOAD_ISSUE", -1);

				if (id != -1) {
					checkJSONUpdates(newJSONData, false);

					PDF_failed_count++;

					if (PDF_failed_count <= 4) {
						Downloader.startDownload(
								MainActivity.this,
								MainActivity.magazine.getIssueById(id).PDFs.get(Build.getPDFType()).payload_url,
								Magazine.name + ": " + MainActivity.magazine.getIssueById(id).date_line, id, false, false);
						SharedPreferences.Editor ed = prefs.edit();
						ed.putInt("PDF_DOWNLOAD_ISSUE", -1);
						ed.commit();
					}
				} else
					checkJSONUpdates(newJSONData, false);
			} else
				parseJSON(newJSONData);
		}
	}

	/**
	 * Remembers the selected issue's ID, then lets ClientServer update the existing magazine. If
	 * anything changed, it saves the feed, queues Wi-Fi downloads and re-finds the selection by
	 * ID. A vanished selection brings back the instructions, and the refreshed index is applied
	 * when the fade-out ends.
	 */
	private void checkJSONUpdates(String data, boolean update_UI) {
		boolean updated = false;

		int id = -1;
		// The range check comes first, because get with -1 would throw.
		if (currentIssue >= 0 && magazine.issues.get(currentIssue) != null)
			id = magazine.issues.get(currentIssue).id;
		currentIssueId = id;

		try {
			updated = clientServer.repopulateMagazine(this, data, magazine);
		} catch (Exception e) {
			Log.e("UKIPMedia", "Failed to repopulate magazine", e);
		}
		if (updated) {
			if (yetToSetIssue) {
				setIssueFromIntent(getIntent());
				yetToSetIssue = false;
			}

			JSONData = data;

			downloadLatestIssues();

			SharedPreferences.Editor ed = prefs.edit();
			ed.putString("JSON", data);
			ed.commit();

			int issue = currentIssue;
			boolean foundIssue = false;

			// Every issue is scanned, and the last one with a matching id wins.
			for (int i = 0; i < magazine.issues.size(); i++) {
				if (magazine.issues.get(i).id == id) {
					issue = i;
					foundIssue = true;
				}
			}
			// The selected issue is no longer in the feed: showInstructions sets currentIssue to
			// -1.
			if (!foundIssue) {
				showInstructions(true);
				currentIssueId = -1;
			}
			// currentIssueId is still set here, so updateUI maps the selection to its new index
			// before comparing it with oldIssue.
			updateUI(true);
			newCurrentIssue = issue;
			currentIssueId = -1;

		}
		currentIssueId = -1;
	}

	private int getIssueFromId(int id) {
		for (int i = 0; i < magazine.issues.size(); i++) {
			if (magazine.issues.get(i).id == id) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Loads the whole feed into magazine. Success caches it and opens the downloaded view if any
	 * issue is on the device, otherwise the download view. Failure clears the cache, sets
	 * JSONbroken and loadBlocking, and shows the content-error dialog, whose Retry fetches again.
	 */
	private void parseJSON(String data) {
		try {
			boolean isOk = false;

			tries++;

			if (clientServer.populateMagazine(this, data, magazine)) {
				if (yetToSetIssue) {
					setIssueFromIntent(getIntent());
					yetToSetIssue = false;
				}

				isOk = true;
				JSONData = data;

				SharedPreferences.Editor ed = prefs.edit();
				ed.putString("JSON", data);
				ed.commit();
			} else {
				SharedPreferences.Editor ed = prefs.edit();
				ed.putString("JSON", "");
				ed.commit();

				JSONbroken = true;
				loadBlocking = true;
			}

			if (isOk) {

				if (magazine != null && magazine.hasAnIssueDownloaded()) {
					setGalleryDownloadedView(true);
				} else {
					setGalleryDownloadedView(false);
				}

				downloadLatestIssues();

				updateUI(true);
			} else {
				if (tries > 0)
					showDialog(DIALOG_JSON_CONTENT_ERROR);
			}
		} catch (Exception e) {
			Log.e("UKIPMedia", "Failed whilst parsing JSON", e);
		}
	}

	/**
	 * The PDF is chosen from the issue's PDF list by Build.getPDFType, so callers must make sure
	 * that index exists. No download starts if Downloader already knows of one for this issue id.
	 */
	void startDownload(int issueOffset, boolean updateUI, boolean wifiOnly) {
		Issue issue = magazine.issues.get(issueOffset);

		if (!Downloader.hasPreviouslyStartedDownload(this, issue.id)) {
			Downloader.startDownload(this, issue.PDFs.get(Build.getPDFType()).payload_url, Magazine.name + ": " + issue.date_line, issue.id, false, wifiOnly);
		}
		if (updateUI)
			setDownloadingButtonMode();
	}

	// start downloading latest issues
	void downloadLatestIssues() {
		// Does nothing unless there are issues to download and the active connection is Wi-Fi.
		if (magazine == null || magazine.issues == null || magazine.issues.size() == 0)
			return;

		if (CommonUtilities.isActiveWifiConnection(this)) {

			// Issue 0 is always tried, and the loop moves on only while the issue just tried has a
			// mag_name. For example, with issues A (no mag_name) and B, only A is downloaded.
			int current = -1;
			do {
				current++;

				if (current >= magazine.issues.size())
					return;

				if (magazine.issues.get(current).PDFs.size() > Build.getPDFType())
					downloadLatestIssue(current);
			} while (magazine.issues.get(current) != null && magazine.issues.get(current).mag_name != null);
		}
	}

	/**
	 * Downloads started here are Wi-Fi only; the buttons switch to downloading mode when this is
	 * the selected issue.
	 */
	void downloadLatestIssue(int num) {
		// update the UI as well if this is the issue
		if (!Downloader.hasPreviouslyStartedDownload(this, magazine.issues.get(num).id)) {
			startDownload(num, false, true);
			if (currentIssue == num)
				setDownloadingButtonMode();
		}
	}

	/**
	 * Disabling the scroll view also makes galleryClickListener ignore clicks; startGalleryClicks
	 * undoes both when a fade-in ends.
	 */
	void stopGalleryClicks() {

		gallery.setEnabled(false);
		int num = galleryBox.getChildCount();

		for (int i = 0; i < num; i++) {

			galleryBox.getChildAt(i).setOnClickListener(null);
		}

	}

	void startGalleryClicks() {

		gallery.setEnabled(true);
		int num = galleryBox.getChildCount();

		for (int i = 0; i < num; i++) {
			View v = galleryBox.getChildAt(i);
			// The selected issue's item gets no listener, so tapping it again does nothing.
			if (v.getId() != currentIssue) {
				v.setOnClickListener(galleryClickListener);
			}
		}

	}

	// make sure that controls match the currently expected magazine
	void updateUI(boolean doPics) {

		// Runs in two passes around a selection change. The first pass maps the ID to an index,
		// notices the change, starts a fade-out and returns. When that fade ends, the listener
		// calls back with blankUI cleared, so the refresh code below runs while the panel is
		// blank.
		if (currentIssueId >= 0) {
			currentIssue = getIssueFromId(currentIssueId);
		}

		if (oldIssue != currentIssue)
			blankUI = true;

		oldIssue = currentIssue;
		if (blankingUI)
			return;

		if (blankUI) {
			blankUI = false;

			// fade out, the listener refreshes the UI and fades back in
			blankingUI = true;
			AlphaAnimation anim = new AlphaAnimation(1.00f, 0.0f);

			// The larger whiteout panel fades when the magazine identity changed; otherwise only
			// whiteout2 does.
			if (magazine_id != old_magazine_id) {
				anim.setAnimationListener(animListener_large);
			} else {
				anim.setAnimationListener(animListener_small);
			}

			// With instructions up, the fade-out takes zero time and is handled inline below
			// instead of in the listener.
			if (helpBlank)
				anim.setDuration(0);
			else
				anim.setDuration(ANIM_TIME);
			anim.setFillAfter(true);
			turnWhiteAnimation = anim;

			// Mirrors the listener's onAnimationEnd: the recursive call sees blankUI false and
			// refreshes at once, then only the fade-in plays.
			if (anim.getDuration() == 0) {
				blankingUI = false;
				updateUI(true);
				blankingUI = true;
				AlphaAnimation anim2 = new AlphaAnimation(0.0f, 1.0f);

				anim2.setAnimationListener(animListener_small);

				anim2.setDuration(ANIM_TIME);
				anim2.setFillAfter(true);
				if (helpBlank)
					showInstructions(false);
				helpBlank = false;

				if (magazine_id != old_magazine_id) {
					whiteout.startAnimation(anim2);
				} else {
					whiteout2.startAnimation(anim2);
				}

			} else {
				if (magazine_id != old_magazine_id) {
					whiteout.startAnimation(anim);
					whiteout.invalidate();

				} else {
					whiteout2.startAnimation(anim);
					whiteout2.invalidate();
				}
			}
			return;
		}

		Issue issue = null;

		// An index of -1 or one past the list leaves issue null, so only magazine-level text,
		// images and links are shown.
		if (currentIssue >= 0 && currentIssue < magazine.issues.size()) {
			issue = magazine.issues.get(currentIssue);
		}

		// Decide whether issue specific or solely magazine related info is shown
		String blurb = getBlurb(issue);

		magazineText.setText(blurb);

		String advert_image_url = getAdvertImageUrl(issue);
		String image_url = getMagazineImageUrl(issue);
		if (doPics) {
			// We're in control of when to update the bitmaps
			Picasso.with(getApplicationContext()).load(image_url).into(magazinePic);
			Picasso.with(getApplicationContext()).load(advert_image_url).into(advertImage);

			updateGallery();
		}

		// The selected issue's cover falls back to the placeholder both while loading and on
		// error.
		if (doPics && currentIssue >= 0) {
			Picasso.with(getApplicationContext()).load(magazine.issues.get(currentIssue).image_url).placeholder(R.drawable.magazine_placeholder)
					.error(R.drawable.magazine_placeholder).into(issuePic);

		}

		if (issue != null) {
			/*
			 * The following information is all Issue specific: date line, blurb
			 */
			updateIssue(issue);

		}

		// The news button is bound again on every refresh to the URL for the current issue or
		// magazine.
		String news_url = getNewsUrl(issue);
		initialiseLatestNewsButton(news_url);

	}

	private void initialiseLatestNewsButton(String latest_news_url) {
		final String final_news_url = latest_news_url;
		newsButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse(final_news_url);

				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				MainActivity.this.startActivity(intent);
			}
		});
	}

	private void updateIssue(Issue issue) {

		issueTitle.setText(issue.date_line);

		issueBlurb.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView wView, String url) {
				if (url.substring(0, 7).equals("page://")) {
					String num = url.substring(7);
					int page = Integer.parseInt(num);
					loadPDF(page);
				} else {
					wView.loadUrl(url);
				}
				return true;

			}

		});
		// LOAD BLURB HERE...
		if (issue.blurb == null) {
			issueBlurb.loadDataWithBaseURL("", "", "text/html", Xml.Encoding.UTF_8.toString(), "");
			blurbSave = null;
		} else if (issue.blurb != blurbSave) {
			// Extra-large screens get font size 16 and others 14, each with black links.
			if ((this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
				issueBlurb.loadDataWithBaseURL(
						"",
						"<style media=\"screen\" type=\"text/css\">* {font-family: Helvetica Neue;font-size: 16;}a {color: black;}</style>" + issue.blurb,
						"text/html", Xml.Encoding.UTF_8.toString(), "");
			} else
				issueBlurb.loadDataWithBaseURL(
						"",
						"<style media=\"screen\" type=\"text/css\">* {font-family: Helvetica Neue;font-size: 14;}a {color: black;}</style>" + issue.blurb,
						"text/html", Xml.Encoding.UTF_8.toString(), "");

			blurbSave = issue.blurb;
		}
		// Priority: an issue already on the device shows Read, one being downloaded shows progress
		// and Cancel, and any other shows Download.
		if (magazine.isDownloaded(issue)) {
			setReadButtonMode();
		} else if (magazine.isDownloading(issue)) {
			setDownloadingButtonMode();
		} else {
			setDownloadButtonMode();
		}
	}

	/**
	 * Rebuilds the gallery from the cached item views, keeping only issues that match galleryMode,
	 * and gives each child its issue index as id. Box position and index therefore differ: with
	 * issues 0–3 and 1 and 3 downloaded, the downloaded view holds ids 1 and 3 at positions 0 and
	 * 1.
	 */
	private void updateGallery() {
		if (galleryViewWidth == 0)
			if (galleryBox.getChildCount() > 0)
				galleryViewWidth = galleryBox.getChildAt(0).getWidth();

		galleryBox.removeAllViews();
		// Only the first NUMBER_OF_MAGAZINES issues have item views.
		for (int i = 0; i < magazine.issues.size() && i < NUMBER_OF_MAGAZINES; i++) {

			if (galleryMode == GALLERYMODE_DOWNLOADED) {
				if (!magazine.isDownloaded(i))
					continue;
			} else if (galleryMode == GALLERYMODE_NOTDOWNLOADED) {
				if (magazine.isDownloaded(i))
					continue;
			}

			galleryBox.addView(galleryItem[i]);
			galleryItem[i].setId(i);

			// Add our click event for the element, unless it's the current issue.
			if (i != currentIssue) {
				// While a fade disables the gallery, listeners are added later by
				// startGalleryClicks instead.
				if (gallery.isEnabled())
					galleryItem[i].setOnClickListener(galleryClickListener);
			}

			ImageView imageView = (ImageView) galleryItem[i].findViewById(R.id.image);
			TextView textView = (TextView) galleryItem[i].findViewById(R.id.text);

			textView.setText(magazine.issues.get(i).date_line);

			Picasso.with(getApplicationContext()).load(magazine.issues.get(i).image_url).into(imageView);
		}
	}

	/**
	 * An issue's own mag_blurb overrides the magazine blurb; the three helpers below follow the
	 * same issue-then-magazine fallback for the news URL, image and advert.
	 */
	private String getBlurb(Issue issue) {
		String blurb;
		if (issue != null) {
			if (issue.mag_blurb != null) {
				blurb = issue.mag_blurb;
			} else {
				blurb = magazine.blurb;
			}
		} else {
			blurb = magazine.blurb;
		}
		return blurb;
	}

	private String getNewsUrl(Issue issue) {
		String news_url;
		if (issue != null) {
			if (issue.mag_latest_news_url != null) {
				news_url = issue.mag_latest_news_url;
			} else {
				news_url = magazine.latest_news_url;
			}
		} else {
			news_url = magazine.latest_news_url;
		}
		return news_url;
	}

	private String getMagazineImageUrl(Issue issue) {
		String image_url;
		if (issue != null) {
			if (issue.mag_image_url != null) {
				image_url = issue.mag_image_url;
			} else {
				image_url = magazine.image_url;
			}
		} else {
			image_url = magazine.image_url;
		}
		return image_url;
	}

	private String getAdvertImageUrl(Issue issue) {
		String advert_image_url;
		if (issue != null) {
			if (issue.mag_advert_image_url != null) {
				advert_image_url = issue.mag_advert_image_url;
			} else {
				advert_image_url = magazine.advert_image_url;
			}
		} else {
			advert_image_url = magazine.advert_image_url;
		}
		return advert_image_url;
	}

	/**
	 * Places the pointer on the restored selection only once per activity, and never on the first
	 * run, when nothing is selected.
	 */
	public void showPointer() {

		if (!firstLoaded && firstUIupdate) {
			firstUIupdate = false;
			setCurrentIssue(currentIssue, false);
		}
	}

	// setup the pointer with the correct animations
	public void setCurrentIssue(int num, boolean noAnimate) {

		// don't set currentIssue if it hasn't been initialised to something valid
		if (magazine.issues == null || num >= magazine.issues.size())
			return;

		old_magazine_id = magazine_id;

		if (num < 0)
			return;

		// magazine_id is 0 unless the issue carries its own magazine details
		magazine_id = 0;
		if (magazine.issues != null && num < magazine.issues.size() && num >= 0) {
			if (magazine.issues.get(num).mag_name != null)
				magazine_id = magazine.issues.get(num).id;
			else
				magazine_id = 0;
		} else
			Log.e("UKIPMedia", "ISSUES=NULL setcurrentissue");

		// The blurb is scrolled back to the top only when the selection actually changes.
		if (currentIssue != num)
			issueBlurb.scrollTo(0, 0);

		currentIssue = num;

		View v = null;
		int offset = -1;
		// The item is found by its id (the issue index); offset is its position in the box, which
		// sets the pointer's x.
		for (int i = 0; i < galleryBox.getChildCount(); i++) {
			if (galleryBox.getChildAt(i).getId() == num) {
				v = galleryBox.getChildAt(i);
				offset = i;
			}
		}

		// the issue is not shown in the current gallery mode
		if (v == null) {
			Log.e("UKIPMedia", "Current view is null");
		} else {

			v.setOnClickListener(null);

			// Centres the pointer on the item: with offset 2 and a 40 px pointer, 2×195 + 97 − 20
			// = 467.
			int dist = (offset * GALLERY_ITEM_WIDTH) + (GALLERY_ITEM_WIDTH / 2);
			dist -= (pointer.getWidth() / 2);

			RelativeLayout.LayoutParams lay = (RelativeLayout.LayoutParams) pointer.getLayoutParams();

			// The old pointer is copied to pointer2 and raised while the main pointer drops onto
			// the new item.
			if (!pointerHidden) {
				// move pointer2 to the old pointer position and raise it
				setPointer(1, lay.leftMargin);
				pointerAnim(1, false, noAnimate);
			}

			setPointer(0, dist);
			pointerAnim(0, true, noAnimate);
			pointerHidden = false;
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Re-inflates the layout in place and rebinds every field. The gallery item views are
		// detached from the old box first, because Android rejects adding a view that still has a
		// parent to the new box.
		super.onConfigurationChanged(newConfig);

		// Rebuild the layout on rotation, keeping the pointer position
		int pointerLeft = pointer.getLeft();

		galleryBox.removeAllViews();
		setContentView(R.layout.activity_main);

		attachViews();

		setPointer(0, pointerLeft);

		if (helpBlank)
			showInstructions(true);

		// Forces updateIssue to load the blurb into the newly inflated WebView.
		blurbSave = "";
		if (galleryMode == GALLERYMODE_NOTDOWNLOADED) {
			libText.setVisibility(View.INVISIBLE);
			dowText.setVisibility(View.VISIBLE);
			galleryModeButton.setText("Library");
		} else {
			libText.setVisibility(View.VISIBLE);
			dowText.setVisibility(View.INVISIBLE);
			galleryModeButton.setText("Download Issues");
		}

		// Reapplies the collapsed layout weights to the new views.
		if (scrolledDown) {
			setScroll(true);
		}
		updateUI(true);

	}

	// num 0 for pointer, 1 for pointer2
	void pointerAnim(int num, boolean goDown) {
		TranslateAnimation anim;
		if (goDown)
			anim = new TranslateAnimation(0, 0, -20, 0);
		else
			anim = new TranslateAnimation(0, 0, 0, -20);

		anim.setDuration(300);
		anim.setFillBefore(true);
		anim.setFillAfter(true);

		if (num == 0)
			pointer.startAnimation(anim);
		if (num == 1)
			pointer2.startAnimation(anim);

	}

	// num 0 for pointer, 1 for pointer2
	void pointerAnim(int num, boolean goDown, boolean instant) {
		TranslateAnimation anim;
		if (goDown)
			anim = new TranslateAnimation(0, 0, -20, 0);
		else
			anim = new TranslateAnimation(0, 0, 0, -20);

		if (instant)
			anim.setDuration(0);
		else
			anim.setDuration(300);

		anim.setFillBefore(true);
		anim.setFillAfter(true);

		if (num == 0)
			pointer.startAnimation(anim);
		if (num == 1)
			pointer2.startAnimation(anim);

	}

	/**
	 * The left margin sets the pointer's x; callers park it off-screen with -50 or -100.
	 */
	void setPointer(int num, int pos) {

		if (num == 1) {
			RelativeLayout.LayoutParams lay = (RelativeLayout.LayoutParams) pointer2.getLayoutParams();
			lay.setMargins(pos, 0, 0, 0);
			pointer2.setLayoutParams(lay);
			pointer2.setVisibility(View.VISIBLE);
		}
		if (num == 0) {
			RelativeLayout.LayoutParams lay = (RelativeLayout.LayoutParams) pointer.getLayoutParams();
			lay.setMargins(pos, 0, 0, 0);
			pointer.setLayoutParams(lay);
			pointer.setVisibility(View.VISIBLE);
		}
	}

	// Handles the click of issue.
	void galClick(int id) {

		progressHandler.removeMessages(0);

		if (firstLoaded) {
			SharedPreferences.Editor ed = prefs.edit();

			ed.putBoolean("FIRST_LOADED", false);
			ed.commit();
			firstLoaded = false;
		}

		stopGalleryClicks();

		setCurrentIssue(id, false);
		updateUI(true);

	}

	OnClickListener readButtonListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			loadPDF(0);
		}
	};

	/**
	 * The DownloadManager id is stored under DOWNLOAD_ID_ followed by the issue id; -1 is used
	 * when no id was stored.
	 */
	OnClickListener cancelDownload = new OnClickListener() {

		@Override
		public void onClick(View v) {
			long id = prefs.getLong("DOWNLOAD_ID_" + MainActivity.magazine.issues.get(currentIssue).id, -1);
			DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
			dm.remove(id);
			setDownloadButtonMode();

		}
	};

	/**
	 * Turning the instructions on hides every issue control, raises the pointer and clears the
	 * selection. Turning them off restores the views, and updateIssue then decides which buttons
	 * show.
	 */
	void showInstructions(boolean on) {
		if (on) {
			storedIssue1 = -1;
			storedIssue2 = -1;

			buttonDownload.setVisibility(View.INVISIBLE);
			downloadText.setVisibility(View.INVISIBLE);
			buttonRead.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
			helpBlank = true;
			whiteout2.setVisibility(View.GONE);
			instructions.setVisibility(View.VISIBLE);
			issueBlurb.setVisibility(View.GONE);

			issuePic.setVisibility(View.INVISIBLE);

			buttonDelete.setVisibility(View.INVISIBLE);
			findViewById(R.id.delete_button).setVisibility(View.INVISIBLE);

			findViewById(R.id.button_image).setVisibility(View.INVISIBLE);

			if (!pointerHidden)
				pointerAnim(0, false);
			pointerHidden = true;

			// oldIssue is cleared too, so the next updateUI sees no change and does not fade.
			oldIssue = -1;
			currentIssue = -1;

			startGalleryClicks();

		} else {
			helpBlank = false;
			whiteout2.setVisibility(View.VISIBLE);
			instructions.setVisibility(View.GONE);
			issueBlurb.setVisibility(View.VISIBLE);
			issuePic.setVisibility(View.VISIBLE);

			findViewById(R.id.button_image).setVisibility(View.VISIBLE);

		}
	}

	/**
	 * Read mode ends progress polling.
	 */
	void setReadButtonMode() {
		buttonRead.setVisibility(View.VISIBLE);
		buttonDownload.setVisibility(View.INVISIBLE);
		downloadText.setVisibility(View.GONE);
		buttonDelete.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);

		progressHandler.removeMessages(0);
	}

	void setDownloadButtonMode() {
		buttonRead.setVisibility(View.GONE);
		buttonDownload.setVisibility(View.VISIBLE);
		downloadText.setVisibility(View.VISIBLE);
		buttonDownload.setVisibility(View.VISIBLE);
		buttonCancel.setVisibility(View.GONE);
		buttonDelete.setVisibility(View.INVISIBLE);

		progressBar.setVisibility(View.GONE);

		progressHandler.removeMessages(0);

	}

	/**
	 * Starts the progress loop. Removing first keeps a single pending message however often this
	 * is called.
	 */
	void setDownloadingButtonMode() {

		buttonRead.setVisibility(View.GONE);
		buttonDownload.setVisibility(View.INVISIBLE);
		downloadText.setVisibility(View.GONE);
		buttonCancel.setVisibility(View.VISIBLE);
		buttonDelete.setVisibility(View.INVISIBLE);

		progressBar.setVisibility(View.VISIBLE);
		setProgressBarPosition();

		progressHandler.removeMessages(0);
		progressHandler.sendEmptyMessageDelayed(0, 300);

	}

	/**
	 * Queries DownloadManager for the selected issue's stored download id and scales the byte
	 * ratio to the bar's maximum: 2,500,000 of 10,000,000 with max 100 gives 25. An empty cursor
	 * throws in getInt and is only logged.
	 */
	void setProgressBarPosition() {
		if (currentIssue == -1)
			return;
		if (currentIssue >= magazine.issues.size())
			return;

		long id = prefs.getLong("DOWNLOAD_ID_" + MainActivity.magazine.issues.get(currentIssue).id, -1);

		DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

		Query q = new Query();
		q.setFilterById(id);
		Cursor cursor = dm.query(q);

		try {
			cursor.moveToFirst();
			int bytes_downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
			int total_bytes = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

			progressBar.setProgress((int) (progressBar.getMax() * ((float) bytes_downloaded / (float) total_bytes)));
		} catch (Exception e) {
			Log.e("UKIPMedia", "Failed to set progress bar position, currentissue: " + currentIssue, e);

		} finally {
			cursor.close();
		}

	}

	/**
	 * ISSUE_ID defaults to 0 when absent; each issue with a matching id is selected.
	 */
	void setIssueFromIntent(Intent intent) {

		if (magazine == null || magazine.issues == null)
			return;

		int id = intent.getIntExtra("ISSUE_ID", 0);
		for (int i = 0; i < magazine.issues.size(); i++) {
			if (magazine.issues.get(i).id == id) {
				setCurrentIssue(i, false);
			}
		}
	}

	// Attach views from the current layout
	void attachViews() {
		view1 = (ImageView) findViewById(R.id.ins_view1);
		view2 = (ImageView) findViewById(R.id.ins_view2);
		view1.setOnTouchListener(new CustomTouchListener());
		view2.setOnTouchListener(new CustomTouchListener());

		magazinePic = (ImageView) findViewById(R.id.magazine_image);
		magazineText = (TextView) findViewById(R.id.magazine_name);

		galleryBox = (LinearLayout) findViewById(R.id.galleryBox);

		instructions = (LinearLayout) findViewById(R.id.instructions);
		galleryFrame = (RelativeLayout) findViewById(R.id.galleryFrame);
		issuePic = (ImageView) findViewById(R.id.issue_image);
		issueTitle = (TextView) findViewById(R.id.issue_title_text);
		issueSubTitle = (TextView) findViewById(R.id.issue_subtitle_text);
		issueBlurb = (WebView) findViewById(R.id.issue_blurb_text);
		issueBlurb.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		pointer = (ImageView) findViewById(R.id.pointer);
		pointer2 = (ImageView) findViewById(R.id.pointer2);

		setPointer(0, -50);
		setPointer(1, -50);

		galleryContainer = (KRelativeLayout) findViewById(R.id.galleryContainer);
		galleryContainer.setParentActivity(this);

		whiteout = (LinearLayout) findViewById(R.id.snow);
		whiteout2 = (RelativeLayout) findViewById(R.id.whiteout2);
		midFrame = (RelativeLayout) findViewById(R.id.midFrame);

		gallery = (HorizontalScrollView) findViewById(R.id.gallery);

		buttonRead = (Button) findViewById(R.id.read_button);
		buttonDelete = (RelativeLayout) findViewById(R.id.delete_button);
		buttonDownload = (Button) findViewById(R.id.download_button);
		downloadText = (TextView) findViewById(R.id.download_text);

		newsButton = (Button) findViewById(R.id.latest_news_image);

		buttonCancel = (Button) findViewById(R.id.download_cancel_button);
		buttonCancel.setOnClickListener(cancelDownload);
		buttonRead.setOnClickListener(readButtonListener);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressBar.setIndeterminate(false);

		issuePic.setOnClickListener(readButtonListener);

		advertImage = (ImageView) findViewById(R.id.advert);
		advertImage.setOnClickListener(advertClick);

		libraryText = (LinearLayout) findViewById(R.id.text);
		libText = (TextView) findViewById(R.id.libraryText);

		dowText = (TextView) findViewById(R.id.downloadissuesText);

		scrollButton = (RelativeLayout) findViewById(R.id.scroll_button);
		scrollButton.setOnClickListener(scrollClickListener);

		galleryModeButton = (Button) findViewById(R.id.galleryButton1);
		galleryHelpButton = (Button) findViewById(R.id.galleryButton2);
		galleryHelpButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showInstructions(true);
			}
		});

		galleryModeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (galleryMode == GALLERYMODE_DOWNLOADED) {
					setGalleryDownloadedView(false);
					updateUI(true);
				} else {
					setGalleryDownloadedView(true);
					updateUI(true);
				}
			}
		});
		// The button is labelled with the mode it switches to, not the current one.
		if (galleryMode == GALLERYMODE_DOWNLOADED)
			galleryModeButton.setText("Library");
		else
			galleryModeButton.setText("Download Issues");

		buttonDelete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_CONFIRM_DELETE);
			}
		});

		buttonDownload.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// On mobile data the user chooses between downloading now and waiting for Wi-Fi.
				if (CommonUtilities.isActiveMobileConnection(MainActivity.this))
					showDialog(DIALOG_MOBILE_WARNING);
				else {
					startManualDownload(false);
				}
			}
		});

	}

	/**
	 * A mode switch first parks the pointer off-screen, since the selection may not appear in the
	 * new list. The pointer then goes to the selection's position among issues in that state; for
	 * example, with a 40 px pointer, position 1 gives −20 + 97 + 195 = 272, and a missing issue
	 * (−1) gives −118.
	 */
	void setGalleryDownloadedView(boolean isDownloaded) {

		if ((isDownloaded && galleryMode == GALLERYMODE_NOTDOWNLOADED) || (!isDownloaded && galleryMode == GALLERYMODE_DOWNLOADED)) {
			setPointer(0, -100);
		}

		if (!isDownloaded) {
			galleryMode = GALLERYMODE_NOTDOWNLOADED;
			libText.setVisibility(View.INVISIBLE);
			dowText.setVisibility(View.VISIBLE);
			galleryModeButton.setText("Library");
		} else {
			galleryMode = GALLERYMODE_DOWNLOADED;
			libText.setVisibility(View.VISIBLE);
			dowText.setVisibility(View.INVISIBLE);
			galleryModeButton.setText("Download Issues");
		}
		if (currentIssue >= 0) {
			int i = (-(pointer.getWidth() / 2)) + (GALLERY_ITEM_WIDTH / 2);
			setPointer(0, i + getGalleryPos(magazine.issues.get(currentIssue).id, isDownloaded) * GALLERY_ITEM_WIDTH);
		}
	}

	/**
	 * The issue's advert URL falls back to the magazine's when it is null, empty or the literal
	 * text "null".
	 */
	OnClickListener advertClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			String advert_url;

			if (currentIssue == -1) {
				advert_url = magazine.advert_url;
			} else {
				advert_url = magazine.issues.get(currentIssue).mag_advert_url;
			}

			if (advert_url == null || advert_url.length() == 0 || advert_url.equalsIgnoreCase("null"))
				advert_url = magazine.advert_url;

			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(advert_url));
			startActivity(browserIntent);

		}
	};

	/**
	 * Unlike startDownload, this does not check for an earlier download of the issue, and it shows
	 * a toast when the issue has no PDF of the current type.
	 */
	void startManualDownload(boolean WIFIonly) {
		if (magazine.issues.get(currentIssue).PDFs.size() <= Build.getPDFType())
			Toast.makeText(this, "Issue not available.", Toast.LENGTH_SHORT).show();
		else {
			Downloader.startDownload(this, magazine.issues.get(currentIssue).PDFs.get(Build.getPDFType()).payload_url,
					Magazine.name + ": " + magazine.issues.get(currentIssue).date_line, magazine.issues.get(currentIssue).id, false, WIFIonly);
			setDownloadingButtonMode();
		}
	}

	/**
	 * Collapses the gallery to enlarge the issue area, or restores it, using weights that differ
	 * between portrait and landscape; the collapsed form adds a 30 dp bottom margin under
	 * whiteout2.
	 */
	void setScroll(boolean on) {

		LinearLayout snowTop = (LinearLayout) findViewById(R.id.snow);

		boolean portrait = false;
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			portrait = true;
		}

		if (on) {

			((LinearLayout.LayoutParams) snowTop.getLayoutParams()).weight = 1f;

			snowTop.setWeightSum(1f);

			int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());

			((RelativeLayout.LayoutParams) whiteout2.getLayoutParams()).bottomMargin = px;
			if (portrait) {
				((LinearLayout.LayoutParams) midFrame.getLayoutParams()).weight = 0.750f;
			} else {
				((LinearLayout.LayoutParams) midFrame.getLayoutParams()).weight = 0.880f;
			}

			galleryFrame.setVisibility(View.GONE);

			findViewById(R.id.button_image).setBackgroundResource(R.drawable.arrow_up);

		} else {

			if (portrait) {
				((LinearLayout.LayoutParams) snowTop.getLayoutParams()).weight = 0.755f;
				snowTop.setWeightSum(0.755f);
			} else {
				((LinearLayout.LayoutParams) snowTop.getLayoutParams()).weight = 0.785f;
				snowTop.setWeightSum(0.785f);
			}

			if (portrait)
				((LinearLayout.LayoutParams) midFrame.getLayoutParams()).weight = 0.625f;
			else
				((LinearLayout.LayoutParams) midFrame.getLayoutParams()).weight = 0.605f;

			if (portrait)
				((LinearLayout.LayoutParams) galleryFrame.getLayoutParams()).weight = 0.130f;
			else
				((LinearLayout.LayoutParams) galleryFrame.getLayoutParams()).weight = 0.215f;

			((RelativeLayout.LayoutParams) whiteout2.getLayoutParams()).bottomMargin = 0;

			galleryFrame.setVisibility(View.VISIBLE);

			findViewById(R.id.button_image).setBackgroundResource(R.drawable.arrow_down);
		}

	}

	/**
	 * Toggles the collapsed state; scrolledDown is also read by onConfigurationChanged to reapply
	 * it.
	 */
	OnClickListener scrollClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!scrolledDown) {
				setScroll(true);
				scrolledDown = true;
			} else {
				setScroll(false);
				scrolledDown = false;
			}
			LinearLayout topLayout = (LinearLayout) findViewById(R.id.top);
			topLayout.invalidate();

			updateUI(true);

		}
	};

	boolean scrolledDown = false;

	// loads a pdf into the read pdf activity
	void loadPDF(int page) {

		if (currentIssue >= 0 && magazine.issues.get(currentIssue).PDFs.size() <= Build.getPDFType())
			showDialog(DIALOG_DOWNLOAD_PDF);
		else if (currentIssue >= 0) {
			String payloadUrl = magazine.issues.get(currentIssue).PDFs.get(Build.getPDFType()).payload_url;
			File file = new File(Magazine.getPDFFilenameFromUrl(payloadUrl, true));
			if (!file.exists()) {
				showDialog(DIALOG_DOWNLOAD_PDF);
			} else {
				Intent intent = new Intent(this, ShowPDF.class);
				intent.putExtra("FILE", Magazine.getPDFFilenameFromUrl(payloadUrl, true));
				intent.putExtra("PAGE", page);
				startActivity(intent);
			}

		}

	}

	/**
	 * Only one wait dialog exists at a time, and the user cannot dismiss it.
	 */
	void showWaitDialog() {
		if (prog == null) {
			prog = new ProgressDialog(this);
			prog.setCanceledOnTouchOutside(false);
			prog.setCancelable(false);

			prog.setTitle("Loading");
			prog.setMessage("Please wait...");
			prog.show();
		}
	}

	void hideWaitDialog() {
		if (prog != null)
			prog.cancel();
		prog = null;
	}

	/**
	 * Retry for network errors just fetches again.
	 */
	DialogInterface.OnClickListener retryJSONlistener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			startDataLoad(-1);
		}
	};

	/**
	 * Retry for content errors also clears JSONbroken, so onPostExecute again chooses between
	 * parseJSON and checkJSONUpdates by whether JSONData holds a feed.
	 */
	DialogInterface.OnClickListener retry2JSONlistener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			loadBlocking = true;
			JSONbroken = false;
			startDataLoad(-1);
		}
	};

	DialogInterface.OnClickListener quitJSONlistener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			finish();
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;
		AlertDialog.Builder builder;

		switch (id) {
		case DIALOG_JSON_NETWORK_ERROR:
			builder = new AlertDialog.Builder(this).setPositiveButton("Retry", retryJSONlistener).setNegativeButton("Quit", quitJSONlistener).setTitle("Sorry")
					.setCancelable(false).setMessage("Unable to connect to the network right now. Please make sure your connection is working.");
			dialog = builder.create();
			break;

		case DIALOG_JSON_CONTENT_ERROR:
			builder = new AlertDialog.Builder(this).setPositiveButton("Retry", retry2JSONlistener).setNegativeButton("Quit", quitJSONlistener).setTitle("Sorry")
					.setCancelable(false).setMessage("There is a problem communicating with the server right now, please try again later.");
			dialog = builder.create();
			break;

		case DIALOG_MOBILE_WARNING:
			builder = new AlertDialog.Builder(this).setPositiveButton("Download Now", downloadMobileListener)
					.setNegativeButton("Download WIFI only", downloadMobileWIFIListener).setTitle("Warning")
					.setMessage("Downloading Issues over a cellular connection may incur data charges from your network operator").setCancelable(false);
			dialog = builder.create();
			break;

		case DIALOG_CONFIRM_DELETE:
			builder = new AlertDialog.Builder(this).setPositiveButton("Yes", deleteClickListener).setNegativeButton("No", null).setTitle("Delete issue?")
					.setCancelable(false);
			dialog = builder.create();
			break;

		case DIALOG_DOWNLOAD_PDF:
			builder = new AlertDialog.Builder(this).setPositiveButton("OK", null).setTitle("Please download the issue before viewing");
			dialog = builder.create();
			break;

		case DIALOG_FOLLOW_CONFIRM:

			builder = new AlertDialog.Builder(this).setPositiveButton("Yes", followClickListener).setNegativeButton("No", null).setMessage("Do you wish to view it now?")
					.setCancelable(false);

			// The title is built when the dialog is created. followIssue removes the previous
			// dialog first, so each one names the issue that has just finished.
			if (followIssue >= 0)
				builder.setTitle("Issue " + MainActivity.magazine.issues.get(followIssue).date_line + " has finished downloading.");
			else
				builder.setTitle("Issue has finished downloading.");
			dialog = builder.create();

			break;
		}
		return dialog;
	}

	DialogInterface.OnClickListener downloadMobileListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			startManualDownload(false);
		}
	};
	DialogInterface.OnClickListener downloadMobileWIFIListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			startManualDownload(true);
		}
	};

	/**
	 * After deleting the file, following the selected issue switches the gallery to the
	 * not-downloaded view, where the issue now belongs.
	 */
	DialogInterface.OnClickListener deleteClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			File f = new File(Magazine.getPDFFilenameFromUrl(magazine.issues.get(currentIssue).PDFs.get(Build.getPDFType()).payload_url, true));
			f.delete();
			buttonDownload.setText("Download");
			setDownloadButtonMode();

			followIssue(currentIssue);

			updateUI(true);

		}
	};

	/**
	 * Returns the issue's position among issues in the same downloaded state, matching the box
	 * order in that mode, or -1 when it is not in that set. For example, with issues 0–3 and 1 and
	 * 3 downloaded, the id of issue 3 gives position 1.
	 */
	int getGalleryPos(int id, boolean downloaded) {
		int galleryPos = 0;
		for (int i = 0; i < magazine.issues.size(); i++) {
			if (magazine.issues.get(i).id == id) {
			}
		}

		if (downloaded) {
			for (int i = 0; i < magazine.issues.size(); i++) {
				if (magazine.isDownloaded(i)) {
					if (magazine.issues.get(i).id == id)
						return galleryPos;
					galleryPos++;
				}
			}
		} else {
			for (int i = 0; i < magazine.issues.size(); i++) {
				if (!magazine.isDownloaded(i)) {
					if (magazine.issues.get(i).id == id)
						return galleryPos;
					galleryPos++;
				}
			}
		}

		return -1;
	}

	/**
	 * Switches the gallery to the mode that contains the issue, first placing the pointer
	 * instantly at the issue's slot in that mode.
	 */
	void doFollowIssue(int issueNum) {

		if (issueNum < 0 || issueNum >= magazine.issues.size()) {
			Log.e("UKIPMedia", "FOLLOW:followIssue issuenum out of range " + issueNum);
			return;
		}

		if (magazine.isDownloaded(issueNum)) {

			if (galleryMode == GALLERYMODE_NOTDOWNLOADED) {

				int i = (-(pointer.getWidth() / 2)) + (GALLERY_ITEM_WIDTH / 2);
				setPointer(0, i + getGalleryPos(magazine.issues.get(issueNum).id, true) * GALLERY_ITEM_WIDTH);

				pointerAnim(0, true, true);

			}
			setGalleryDownloadedView(true);
			updateUI(true);
		} else {
			if (galleryMode == GALLERYMODE_DOWNLOADED) {

				int i = (-(pointer.getWidth() / 2)) + (GALLERY_ITEM_WIDTH / 2);
				setPointer(0, i + getGalleryPos(magazine.issues.get(issueNum).id, false) * GALLERY_ITEM_WIDTH);
				pointerAnim(0, true, true);

			}
			setGalleryDownloadedView(false);
			updateUI(true);
		}

	}

	int followIssue = -1;

	/**
	 * Another issue gets a freshly built confirm dialog, and the current selection's pointer is
	 * set again; the same issue is followed at once.
	 */
	void followIssue(int issueNum) {

		if (issueNum != currentIssue) {
			followIssue = issueNum;
			removeDialog(DIALOG_FOLLOW_CONFIRM);
			showDialog(DIALOG_FOLLOW_CONFIRM);
			if (currentIssue >= 0)
				setCurrentIssue(currentIssue, false);
		} else {

			doFollowIssue(issueNum);
		}

	}

	/**
	 * Yes switches the gallery mode, then selects the finished issue as if it had been tapped.
	 */
	DialogInterface.OnClickListener followClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			doFollowIssue(followIssue);
			galClick(followIssue);
		}
	};

	/**
	 * Tints the instruction image grey on press. Release, cancel and hover-exit each clear the
	 * tint, play a click and act: the first image shows the download view and selects its first
	 * item, while the second opens the news URL.
	 */
	public class CustomTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View view, MotionEvent motion) {
			switch (motion.getAction()) {
			case MotionEvent.ACTION_DOWN:

				ImageView v1 = (ImageView) view;
				v1.getDrawable().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_HOVER_EXIT:
			case MotionEvent.ACTION_UP:
				view.playSoundEffect(SoundEffectConstants.CLICK);
				ImageView v = (ImageView) view;
				v.getDrawable().setColorFilter(null);
				if (view.getId() == R.id.ins_view1) {
					if (galleryMode == GALLERYMODE_DOWNLOADED) {
						setGalleryDownloadedView(false);
						clickFirstIssue();
					} else {
						clickFirstIssue();
					}
				}
				if (view.getId() == R.id.ins_view2) {
					Issue issue = null;

					if (currentIssue >= 0) {
						issue = magazine.issues.get(currentIssue);
					}

					String news_url;
					if (issue != null) {
						if (issue.mag_latest_news_url != null) {
							news_url = issue.mag_latest_news_url;
						} else {
							news_url = magazine.latest_news_url;
						}
					} else {
						news_url = magazine.latest_news_url;
					}
					Uri uri = Uri.parse(news_url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					MainActivity.this.startActivity(intent);
				}
				break;
			}
			return true;

		}

	}

	/**
	 * Stores the id in postLayoutId.
	 */
	void postLayoutSelectGalleryIssueId(int id) {
		postLayoutId = id;

	}

	/**
	 * Puts the pointer over the gallery child whose id equals the issue index and drops it into
	 * place.
	 */
	void setSelectedIssue(int issueOffset) {

		for (int i = 0; i < galleryBox.getChildCount(); i++) {
			if (galleryBox.getChildAt(i).getId() == issueOffset) {
				View v = galleryBox.getChildAt(i);
				int pos = v.getLeft() + (v.getWidth() / 2) + (pointer.getWidth() / 2);
				setPointer(0, pos);
				pointerAnim(0, true);
			}
		}

	}

	int postLayoutId = -1;
	int galleryStartX = -1;

	/**
	 * With an empty gallery nothing happens; otherwise the first item is handled as if it had been
	 * tapped.
	 */
	void clickFirstIssue() {
		View v = galleryBox.getChildAt(0);
		if (v != null) {
			int id = v.getId();
			galClick(id);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The feed is rechecked every five minutes while the activity is resumed; onPause stops it.
		updateCheckHandler.removeMessages(0);
		updateCheckHandler.sendEmptyMessageDelayed(0, Build.JSON_UPDATE_PERIOD);
	}

	@Override
	protected void onPause() {
		super.onPause();
		updateCheckHandler.removeMessages(0);
	}

	/**
	 * Each check re-posts the next one, so checks continue until onPause removes the message.
	 */
	Handler updateCheckHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			checkForUpdates();
			sendEmptyMessageDelayed(0, Build.JSON_UPDATE_PERIOD);
		}
	};

	/**
	 * Passes -1, so the fetched feed is only merged and no PDF retry starts.
	 */
	void checkForUpdates() {
		startDataLoad(-1);
	}

}
