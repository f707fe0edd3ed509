/*
 * Wraps a WebView so that each page load can pick its cache mode from a per-URL expiry record and
 * show a progress dialog until the page finishes. Callers set the options first (enableCache,
 * showLoadingDialog, setLoadingDialogM) and then call startLoad, which reads them at call time.
 * With caching on and a network available, startLoad looks up the URL's cache file and expiry in
 * webviewCache.db, checks the file's age under the app cache directory, and picks LOAD_NO_CACHE or
 * LOAD_CACHE_ELSE_NETWORK. The inner client hides the dialog on the first finish that is not a
 * redirect, and clearCache removes both the cache directory and the database.
 */
package com.jalviro.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.util.AttributeSet;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalviro.data.LogManager;
import com.jalviro.data.NetworkManager;

import java.io.File;
import java.util.Date;

public class G4WebView extends WebView {

	/**
	 * Default expires is 12 hours
	 */
	private static final long DEFAULT_EXPIRES = 12 * 60 * 60 * 1000;
	/**
	 * Subdirectory of the app cache directory used by two methods: WebCache.isExpired looks up
	 * cache files in it, and clearCache deletes it.
	 */
	private static final String WEB_VIEW_CACHE_PATH = "webviewCache";

	/**
	 * Off by default; while false, startLoad leaves the WebView's current cache mode untouched.
	 */
	private boolean cacheEnabled = false;
	private boolean showLoadingDialog;
	private String loadingDialogTitle;
	private String loadingDialogMessage;
	/**
	 * Holds the dialog of the current load, or null when none is showing, so hideLoadingDialog can
	 * tell whether there is anything to close.
	 */
	private ProgressDialog dialog;

	public G4WebView(Context context) {
		super(context);
	}

	public G4WebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public G4WebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void enableCache(boolean enabled) {
		this.cacheEnabled = enabled;
	}

	/**
	 * Does nothing unless showLoadingDialog(true) was called. The Back key can dismiss the dialog
	 * but a touch outside it cannot, and a null title is simply not set.
	 */
	private void showLoadingDialog() {
		if (showLoadingDialog) {
			dialog = new ProgressDialog(getContext());
			if (loadingDialogTitle != null) {
				dialog.setTitle(loadingDialogTitle);
			}
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(false);

			dialog.setMessage(loadingDialogMessage);
			dialog.show();
		}
	}

	/**
	 * Clears the field after cancelling, so a second call, or a call when no dialog was shown,
	 * does nothing.
	 */
	private void hideLoadingDialog() {
		if (dialog != null) {
			dialog.cancel();
			dialog = null;
		}
	}

	public void showLoadingDialog(boolean show) {
		this.showLoadingDialog = show;
	}

	/**
	 * Title and Message string
	 * 
	 * @param title
	 * @param message
	 */
	public void setLoadingDialogM(String title, String message) {
		this.loadingDialogTitle = title;
		this.loadingDialogMessage = message;
	}

	public void setLoadingDialogM(String message) {
		setLoadingDialogM(null, message);
	}

	/**
	 * Title and Message resource id
	 * 
	 * @param titleId
	 * @param messageId
	 */
	public void setLoadingDialogM(int titleId, int messageId) {
		// A title id of zero or below clears any earlier title, which is how
		// setLoadingDialogM(int) removes the title.
		if (titleId > 0) {
			this.loadingDialogTitle = getContext().getString(titleId);
		} else {
			this.loadingDialogTitle = null;
		}
		// A message id of zero or below keeps the previous message rather than clearing it.
		if (messageId > 0) {
			this.loadingDialogMessage = getContext().getString(messageId);
		}
	}

	public void setLoadingDialogM(int messageId) {
		setLoadingDialogM(0, messageId);
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void enableJavaScript(boolean enable) {
		getSettings().setJavaScriptEnabled(enable);
	}

	/**
	 * Web cache container
	 *
	 */
	private static class WebCache {
		String url;
		String cacheFile;
		String expireString;

		/**
		 * Compares the milliseconds elapsed since lastModified with expires. For example, with the
		 * 12-hour default of 43,200,000 ms, a file modified 13 hours ago gives e = 46,800,000 and
		 * counts as expired; equality does not count.
		 */
		private static boolean isExpired(long expires, long lastModified) {
			long now = new Date().getTime();
			long e = now - lastModified;
			LogManager.i("HTTP",
					"expires:%d,now:%d,modified:%d,e:%d", expires, now,
					lastModified, e);
			return e > expires;
		}

		/**
		 * Treats a missing record (null cacheFile) or a missing file as expired, so the caller
		 * bypasses the cache.
		 */
		public boolean isExpired(Context context) {
			if (cacheFile == null) {
				LogManager.i("HTTP", "No cache file");
			} else {
				String path = context.getCacheDir().getPath();
				StringBuffer buffer = new StringBuffer();
				buffer.append(path).append(File.separator)
						.append(WEB_VIEW_CACHE_PATH).append(File.separator)
						.append(cacheFile);
				File cache = new File(buffer.toString());
				LogManager.i("HTTP", "Cache File:%s,expiresString:%s",cache.getPath(),expireString);

				if (!cache.exists()) {
					LogManager.i("HTTP",
							"Cache file:%s not exist", cache.getPath());
				} else {
					// expireString holds minutes, so "30" becomes 30 * 60 * 1000 = 1,800,000 ms; a
					// value that does not parse as a long leaves the 12-hour default.
					long exp = DEFAULT_EXPIRES;
					try {
						if (expireString != null) {
							exp = Long.parseLong(expireString) * 60 * 1000;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					return isExpired(exp, cache.lastModified());
				}
			}
			return true;
		}
	}

	private void closeDB(SQLiteDatabase db) {
		if (db != null) {
			try {
				db.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fills cacheFile and expireString for cache.url. If several rows match, the last one read
	 * wins; if none match, the fields stay null. A failure is printed, the database is closed in
	 * finally, and the result is true on every path.
	 */
	private boolean getWebCache(WebCache cache) {
		SQLiteDatabase db = null;
		try {
			db = getContext().openOrCreateDatabase("webviewCache.db",
					Context.MODE_PRIVATE, null);
			if (db != null) {
				Cursor cursor = db
						.rawQuery(
								"select filepath,expires,expiresstring from cache where url=?",
								new String[] { cache.url });
				while (cursor.moveToNext()) {
					cache.cacheFile = cursor.getString(cursor
							.getColumnIndex("filepath"));
					cache.expireString = cursor.getString(cursor
							.getColumnIndex("expiresstring"));
				}
				cursor.close();
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDB(db);
		}
		return true;
	}

	/**
	 * A cache mode is chosen only when caching is enabled. With no valid network, any stored copy
	 * is preferred; otherwise the expiry record decides between bypassing the cache and preferring
	 * it.
	 */
	public void startLoad(String url) {
		LogManager.i("HTTP", "webview load url:%s", url);
		if (cacheEnabled) {
			if (!NetworkManager.isNetworkValid(getContext())) {// no network
				getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
				LogManager
						.i("HTTP",
								"CacheEnabled,No network,load cache else network");
			} else {
				WebCache webCache = new WebCache();
				webCache.url = url;
				getWebCache(webCache);
				if (webCache.isExpired(getContext())) {
					LogManager.i("HTTP",
							"CacheEnabled,Cache is expires,load no cache");
					getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
				} else {
					LogManager
							.i("HTTP",
									"CacheEnabled,has cache,load cache else network");
					getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
				}
			}
		}
		setVisibility(VISIBLE);
		// A fresh client for each load starts with its loadingFinished and redirect flags reset.
		setWebViewClient(new G4WebClient());
		// The dialog is shown before loadUrl so that the client's onPageFinished has a dialog to
		// hide.
		showLoadingDialog();
		loadUrl(url);
	}

	/**
	 * Tracks finishes and redirects so that the loading dialog is hidden only on the final
	 * onPageFinished of a load.
	 */
	public class G4WebClient extends WebViewClient {
		/**
		 * Indicates if the page has finished loading (loading a page sometimes
		 * yields several events)
		 */
		private boolean loadingFinished = true;
		/**
		 * Indicates if there was a redirect or just a new Page that was
		 * started.
		 */
		private boolean redirect = false;

		/**
		 * Logs the url and loads it in the given view.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			LogManager.i("HTTP", "Loading:%s", url);

			/**
			 * If there is a new page started a redirect will not happen. So the
			 * redirect will happen only when a page is already loaded.
			 */
			if (!loadingFinished) {
				// A URL change before the current page has finished counts as a redirect, and its
				// onPageFinished must not hide the dialog.
				redirect = true;
			}

			view.loadUrl(url);
			// The view loads it above, so the WebView must not load it a second time.
			return true;
		}

		/**
		 * Listening the beginning of loading the page.It might be redirected.
		 */
		@Override
		public void onPageStarted(WebView view, String urlNewPage, Bitmap favicon) {
			loadingFinished = false;
			LogManager.i("HTTP", "Starting loading:%s", urlNewPage);
		}

		/**
		 * Listening the end of page loading.It might be redirected.
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			// For a redirect only the flag is reset; loadingFinished stays false and the dialog
			// stays up until the next finish.
			if (!redirect) {
				loadingFinished = true;
				hideLoadingDialog();
				LogManager.i("HTTP", "Finished loading:%s", url);
			} else {
				redirect = false;
			}

		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// Any SSL certificate error cancels the load rather than letting it proceed.
			handler.cancel();
		}

	}

	/**
	 * Deletes each file in the cache directory, then the directory itself, then the expiry
	 * database, so later lookups find neither records nor files. Exceptions are printed and
	 * swallowed.
	 */
	public static void clearCache(Context context) {
		try {
			File f = context.getCacheDir();
			if (f != null) {
				File webViewCache = new File(f.getPath() + File.separator
						+ WEB_VIEW_CACHE_PATH);
				LogManager.i("HTTP", "ClearCache,dir:%s", webViewCache.getPath());
				if (webViewCache != null && webViewCache.isDirectory()) {
					File[] files = webViewCache.listFiles();
					for (int i = 0; i < files.length; i++) {
						LogManager.d("HTTP", "Delete cache file:%s", files[i].getPath());
						files[i].delete();
					}
				}
				// The directory is deleted only after its files, because File.delete cannot remove
				// a non-empty directory.
				webViewCache.delete();
				context.deleteDatabase("webviewCache.db");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
