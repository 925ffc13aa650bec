/*
 * Plays one presentation URL in a full-screen WebView and answers its HTTP login with the user and
 * passwd parsed from the JSON it was given. show() loads a page, clears loginSent and, for a
 * starred presentation with a positive changing time, schedules nextPresentation; that runnable
 * and the left and right keys both call move(), which finds the neighbouring starred row through
 * ParseJsonToDB and passes it back into show(). A refused login, or a load error while a network
 * is up, goes through presentationFailed(). refreshViewReceiver and the pending timer both live
 * from onCreate to onDestroy.
 */
package com.meldavik.monalisa_mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The player: shows a presentation's page full screen and answers its HTTP login. A starred one
 * gives way to the next starred one after the changing time; the remote's left and right keys
 * move to the previous and next one. A presentation that can't be shown is reported to the lists
 * (NO_PRES) once MainActivity is back.
 */
public class FullscreenWebViewActivity extends BaseActivity {

    private static final String MONALISA = "MONALISA";
    private static final String ACTION_REFRESH_VIEW = "com.meldavik.monalisa.ACTION_REFRESH_VIEW";

    private WebView webView;
    /**
     * Row id that move() starts from when it looks for the neighbouring starred presentation; -1
     * if the intent had none.
     */
    private int id;
    /**
     * Only the value 1 counts as starred: it enables the changing timer in show() and the remote
     * keys in dispatchKeyEvent.
     */
    private int isStarred;
    /**
     * Sent as ID_TO_UNSTAR when the presentation fails.
     */
    private long presId;
    /**
     * Tab MainActivity reopens on back; the value 2 also routes the failure broadcast to the
     * public list instead of the favourites.
     */
    private int startFrag;
    private String user, passwd;
    /**
     * Reset by every show(), so each page gets exactly one login attempt.
     */
    private boolean loginSent;
    private final Handler handler = new Handler();
    /**
     * Kept as one instance so removeCallbacks in show() and onDestroy can cancel the pending
     * change.
     */
    private final Runnable nextPresentation = new Runnable() {
        @Override
        public void run() {
            move(true);
        }
    };

    private final BroadcastReceiver refreshViewReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast carrying neither extra does nothing.
            if (intent.getBooleanExtra("NET_ON", false)) {
                webView.reload();
            } else if (intent.getBooleanExtra("NET_OFF", false)) {
                Toast.makeText(context, "Internet connection lost", Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Missing extras fall back to -1 for the ids and 0 for isStarred and startFrag, so such a
        // presentation counts as not starred.
        id = intent.getIntExtra("id", -1);
        isStarred = intent.getIntExtra("isStarred", 0);
        presId = intent.getLongExtra("presId", -1);
        startFrag = intent.getIntExtra("startFrag", 0);

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler authHandler,
                                                  String host, String realm) {
                // The login is sent once; asked for it again, the server refused it.
                if (!loginSent) {
                    loginSent = true;
                    authHandler.proceed(user, passwd);
                } else {
                    authHandler.cancel();
                    presentationFailed();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.v(MONALISA, "Player error " + errorCode + " " + description + " " + failingUrl);
                // Without a network the page comes back with NET_ON.
                if (checkConnection(FullscreenWebViewActivity.this)) {
                    presentationFailed();
                }
            }
        });
        setContentView(webView);
        // Unregistered in onDestroy; without that the finished activity would leak the receiver.
        registerReceiver(refreshViewReceiver, new IntentFilter(ACTION_REFRESH_VIEW));

        show(intent.getStringExtra("url"), intent.getStringExtra("json"));
    }

    /**
     * True when the device has a connected network.
     */
    public static boolean checkConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    private void show(String url, String json) {
        try {
            // Malformed JSON is only logged, so user and passwd keep the values from the previous
            // presentation; missing keys give empty strings through optString.
            JSONObject login = new JSONObject(json);
            user = login.optString("user");
            passwd = login.optString("passwd");
        } catch (JSONException e) {
            Log.e(MONALISA, "Player JSONException", e);
        }
        loginSent = false;
        webView.loadUrl(url);

        // Cancels any timer still pending from the previous page, so only one change is ever
        // queued.
        handler.removeCallbacks(nextPresentation);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Seconds; "0" is never.
        long changingTime = Long.parseLong(prefs.getString(getString(R.string.settingsChangingTimeValue), "0"));
        if (isStarred == 1 && changingTime > 0) {
            handler.postDelayed(nextPresentation, changingTime * 1000);
        }
    }

    /**
     * Plays the next (or previous) starred presentation, wrapping to the first (or last).
     */
    private void move(boolean next) {
        ParseJsonToDB parseJsonToDB = new ParseJsonToDB(this);
        int nextId = next ? parseJsonToDB.getNextPresentationStarredId(id)
                : parseJsonToDB.getPrevPresentationStarredId(id);
        // -1 means there is no neighbour in that direction, so the search wraps: with starred
        // lobby and hall, next from hall falls back to the first starred one, lobby.
        if (nextId == -1) {
            nextId = next ? parseJsonToDB.getFirstPresentationStarredId()
                    : parseJsonToDB.getLastPresentationStarredId();
        }
        // The fields are updated before show() so that the timer and the keys follow the starred
        // flag of the new presentation.
        Presentation p = parseJsonToDB.getPresentation(nextId);
        id = p.getId();
        isStarred = p.getStarred();
        presId = p.getPresentationId();
        show(p.getUrl(), p.getJson());
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Both the down and the up event are consumed so the WebView never sees these keys, but
        // only the down event moves; on a presentation that isn't starred the keys pass through.
        if (isStarred == 1 && (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_LEFT)) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                move(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT);
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Back to MainActivity, then NO_PRES to the list of the page it came from, once that page is
     * up again.
     */
    private void presentationFailed() {
        // onBackPressed already starts MainActivity and finishes this activity, so the broadcast
        // below must outlive it.
        onBackPressed();
        final Intent noPres = new Intent(startFrag == 2 ? PublicListFragment.ACTION_REFRESH_PUBLIC
                : FavoriteListFragment.ACTION_REFRESH_FAV);
        noPres.putExtra("NO_PRES", true);
        noPres.putExtra("ID_TO_UNSTAR", presId);
        // The application context stays valid after this activity finishes; the delayed runnable
        // is not removed in onDestroy, so it still runs 2000 ms later.
        final Context context = getApplicationContext();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                context.sendBroadcast(noPres);
            }
        }, 2000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        int rot = getWindowManager().getDefaultDisplay().getRotation();
        setOrientation(this, rot, getString(R.string.orientVal));
    }

    @Override
    public void onBackPressed() {
        // startFrag travels back so MainActivity can reopen the tab the presentation was played
        // from.
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_FROM_BACKGROUND);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("startFrag", startFrag);
        getApplicationContext().startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a queued change from calling move() on a destroyed activity.
        handler.removeCallbacks(nextPresentation);
        unregisterReceiver(refreshViewReceiver);
    }
}
