/*
 * Shows the user's starred presentations from the local database in a single-choice list and
 * drives the action bar buttons that MainActivity owns. Selection is tracked in two places: the
 * ListView's checked position, and the boolean arrays in the fragment and its adapter. Play, share
 * and default-star actions all read the checked position. Playing a mode-0 presentation first
 * re-downloads the public channel with Volley, waits two seconds, and confirms the entry still
 * exists before launching the fullscreen web view. A download that succeeds sends
 * ACTION_REFRESH_FAV to the receiver registered in onCreateView. That receiver restores the
 * default star and rebuilds the list, and the registration is undone in onDestroyView.
 */
package com.meldavik.monalisa_mobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteListFragment extends Fragment {

    /**
     * Replaced as a whole on each reload from getAllStarredPresentations. ListView positions index
     * into the current list.
     */
    private List<Presentation> presentationList;
    /**
     * Mirrors presentationList.size() as of the last reload and bounds the loop in clearChecked.
     */
    private int size = 0;
    private ListView listViewPanelFav;
    private ListViewAdapter listViewAdapter;
    /**
     * Per-row selection flags kept beside the adapter's own isChecked array. They are sized in
     * onCreateView and only grown in onResume.
     */
    private Boolean[] isChecked;
    /**
     * Cached in onCreateView. It supplies the shared bar buttons and the current page index
     * checked before the bar is touched.
     */
    private MainActivity mainActivity;
    /**
     * These button fields point at views held by MainActivity, not at views inflated here.
     * reloadBar sets their state and listeners again whenever this page is current.
     */
    private TextView playButton;
    private TextView addButton;
    private TextView deleteButton;
    private TextView refreshButton;
    private TextView shareButton;
    private TextView defaultStarAdd;
    private TextView settingsButton;
    /**
     * Loading dialog built by buildAlert for a refresh. displayAlert(false) always sets it back to
     * null.
     */
    private AlertDialog alert;
    private SharedPreferences prefs;
    private Context context;

    /**
     * The same action string registers the receiver and is used by downloadUrl to send the refresh
     * broadcast.
     */
    protected static final String ACTION_REFRESH_FAV = "com.meldavik.monalisa_mobile.REFRESH_FAV";
    private static final String MONALISA = "MONALISA";

    private BroadcastReceiver myRefreshFavReceiver = new BroadcastReceiver() {
        // These fields live as long as the receiver. An intent with no extras reuses the values
        // from the previous broadcast, so a repeated postRefresh would run setDef again with the
        // old id.
        private long idBef;
        private long idToUnstar;
        private boolean postRefresh;
        private boolean noPres;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Loaded here because the fallback branch in setDef writes autostart flags through
            // prefs.
            prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

            // An id of -1 means no id was supplied; both id checks below test for it.
            if(intent != null && intent.getExtras() != null && !intent.getExtras().isEmpty()) {
                postRefresh = intent.getBooleanExtra("POST_REFRESH_PUBLIC_LIST", false);
                noPres = intent.getBooleanExtra("NO_PRES", false);
                idToUnstar = intent.getLongExtra("ID_TO_UNSTAR", -1);
                idBef = intent.getLongExtra("ID_BEFORE_PRES", -1);
            }

            // After the public table has been replaced, this puts the default star back on the
            // presentation that held it before the download.
            if(postRefresh) {
                Log.v(MONALISA, "wonderred 1" + idBef);
                setDef(idBef);
            }

            if(noPres){
                Toast.makeText(context, "Wrong login or presentation was deleted on server", Toast.LENGTH_LONG).show();
                Log.v(MONALISA, "ASD =1=" + idToUnstar );
                // getActivity() is null while the fragment is detached, and the receiver can still
                // fire then because it is registered on the activity.
                if(idToUnstar > -1 && getActivity() != null) {
                    ParseJsonToDB parseJsonToDB = new ParseJsonToDB(getActivity());
                    Presentation presentation = parseJsonToDB.getPresentationPublic(idToUnstar);
                    if(presentation != null) {
                        // Clearing both flags and saving through DatabaseHandler and ParseJsonToDB
                        // removes the entry from the starred set before the list is reloaded.
                        presentation.setDefaultStar(0);
                        presentation.setStarred(0);
                        DatabaseHandler databaseHandler = new DatabaseHandler(getActivity());
                        databaseHandler.updatePresentation(presentation);
                        databaseHandler.close();
                        Log.v(MONALISA, "CHECK - Refresh button - in1 " + idBef);
                        parseJsonToDB.setStarredPresentation(presentation);
                        parseJsonToDB.updateFavTable(presentation);
                        presentationList = parseJsonToDB.getAllStarredPresentations();
                        size = presentationList.size();
                        // The adapter is rebuilt on the new list, so any row selection made before
                        // this broadcast is dropped.
                        listViewAdapter = new ListViewAdapter(mainActivity, presentationList, false);
                        listViewPanelFav.setAdapter(listViewAdapter);
                        listViewPanelFav.invalidate();
                        Toast.makeText(context, "Presentation has been unstarred", Toast.LENGTH_LONG).show();
                    }
                }
                Log.v(MONALISA, "Back To Menu presentation does not exists11");
            }
        }
    };

    /**
     * Syncs the public table with the favourites table, then looks up idBef there. When the
     * presentation is found, it is marked starred and default again. Otherwise the autostart
     * preferences are switched off. Example: the download delivered idBef = -1 because nothing was
     * default, so the id check fails and both autostart flags become false. The list is reloaded
     * in both branches.
     */
    private void setDef(long idBef) {
        if(getActivity() != null) {
            DatabaseHandler databaseHandler = new DatabaseHandler(getActivity());
            databaseHandler.updatePublicWithFavTable();
            databaseHandler.close();
            ParseJsonToDB parseJsonToDB = new ParseJsonToDB(getActivity());
            Presentation presentation = parseJsonToDB.getPresentationPublic(idBef);
            if (idBef > -1 && presentation != null) {
                Log.v(MONALISA, "wonderred wonderred " + presentation.getTitle());
                presentation.setDefaultStar(1);
                presentation.setStarred(1);
                DatabaseHandler db5 = new DatabaseHandler(getActivity());
                db5.updatePresentation(presentation);
                db5.close();
                Log.v(MONALISA, "CHECK - Refresh button - in1 " + idBef);
            } else {
                Log.v(MONALISA, "AUTOPRES AUTOSTART OFF 144f");
                Log.v(MONALISA, "Autopresentation change to false");
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(getString(R.string.settingsPresAutostart), false);
                editor.putBoolean("START_WITH_PRES", false);
                // commit writes synchronously, so the flags are already stored when the list is
                // rebuilt below.
                editor.commit();
            }
            presentationList = parseJsonToDB.getAllStarredPresentations();
            size = presentationList.size();
            listViewAdapter = new ListViewAdapter((MainActivity)getActivity(), presentationList, false);
            listViewPanelFav.setAdapter(listViewAdapter);
            listViewPanelFav.invalidate();
        }
    }

    /**
     * Order matters here. The receiver is registered first, then listViewPanelFav is looked up
     * before getPres, which calls setAdapter on it. The bar buttons come from mainActivity, so
     * they must be read after it is cached.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_favorite_list, container, false);

        mainActivity = (MainActivity)getActivity();

        context = getActivity();

        IntentFilter intentFilterRefresh = new IntentFilter(ACTION_REFRESH_FAV);
        // Registered on the activity rather than the fragment. onDestroyView unregisters it, so
        // these two calls must stay paired.
        mainActivity.registerReceiver(myRefreshFavReceiver, intentFilterRefresh);

        listViewPanelFav = rootView.findViewById(R.id.listViewPanelFav);
        getPres();

        playButton = mainActivity.playButton;
        addButton = mainActivity.addButton;
        deleteButton = mainActivity.deleteButton;
        refreshButton = mainActivity.refreshButton;
        shareButton = mainActivity.shareButton;
        defaultStarAdd = mainActivity.defaultStarAdd;
        settingsButton = mainActivity.settingsButton;

        // Play, share, default star and settings are enabled; add, delete and refresh are greyed
        // out. reloadBar repeats exactly this pattern.
        playButton.setEnabled(true);
        playButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
        addButton.setEnabled(false);
        addButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.disableOff));
        deleteButton.setEnabled(false);
        deleteButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.disableOff));
        refreshButton.setEnabled(false);
        refreshButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.disableOff));
        shareButton.setEnabled(true);
        shareButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
        defaultStarAdd.setEnabled(true);
        defaultStarAdd.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
        settingsButton.setEnabled(true);
        settingsButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));

        setOnClickButtons();

        if(presentationList.size() > -1){

            size = presentationList.size();

            listViewPanelFav.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            // Sized to the list loaded by getPres. clearChecked then resets this array and the
            // adapter's array over the same range.
            isChecked = new Boolean[size];
            clearChecked();

            listViewPanelFav.invalidate();

            // A tap on the selected row deselects it. A tap on any other row first clears every
            // flag and then selects that row. Example: with row 2 selected, a tap on row 5 resets
            // all flags, and row 5 alone gets the highlight colour and the checked state.
            listViewPanelFav.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                    if(listViewAdapter.isChecked[i] == true){

                        // getChildAt counts only visible rows, so the adapter position is shifted
                        // by the first visible position. Example: i = 7 with row 4 at the top
                        // gives child 3.
                        adapterView.getChildAt(i-adapterView.getFirstVisiblePosition()).setBackgroundColor(Color.TRANSPARENT);

                        view.setBackgroundColor(Color.TRANSPARENT);

                        listViewAdapter.isChecked[i] = false;
                        listViewPanelFav.setItemChecked(i, false);

                    } else {

                        clearChecked();

                        adapterView.getChildAt(i-adapterView.getFirstVisiblePosition()).setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.selectedListView));

                        view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.selectedListView));

                        listViewAdapter.isChecked[i] = true;
                        listViewPanelFav.setItemChecked(i, true);

                        listViewPanelFav.setSelection(i);

                    }
                    // Redraws the rows so their backgrounds follow the adapter's isChecked flags.
                    listViewAdapter.notifyDataSetChanged();
                    adapterView.invalidate();
                }

            });

            // A long press plays the pressed row directly, whatever row is selected. It vibrates
            // for 100 ms when a vibrator exists. Returning true consumes the gesture, so the item
            // click listener does not also run.
            listViewPanelFav.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                    Presentation p = (Presentation) listViewPanelFav.getAdapter().getItem(i);
                    Log.v("VCCTEST", "Pres "+p.getTitle() + i);
                    Vibrator vb=(Vibrator)getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                    if (vb!=null){vb.vibrate(100);}
                    playAction(p);
                    return true;
                }

            });

        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        context = getActivity();
        // The bar buttons are shared, so they are only reset while page 0, this list, is the
        // current page.
        if(mainActivity.getCurrentPageView() == 0){
            reloadBar();
        }
    }

    /**
     * Puts the shared bar back into this page's state, reattaches the listeners and redraws each
     * button.
     */
    public void reloadBar(){

        playButton.setEnabled(true);
        playButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
        addButton.setEnabled(false);
        addButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.disableOff));
        deleteButton.setEnabled(false);
        deleteButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.disableOff));
        refreshButton.setEnabled(false);
        refreshButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.disableOff));
        shareButton.setEnabled(true);
        shareButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
        defaultStarAdd.setEnabled(true);
        defaultStarAdd.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
        settingsButton.setEnabled(true);
        settingsButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));

        setOnClickButtons();
        playButton.invalidate();
        addButton.invalidate();
        deleteButton.invalidate();
        refreshButton.invalidate();
        shareButton.invalidate();
        defaultStarAdd.invalidate();
        settingsButton.invalidate();
    }

    /**
     * A mode-0 presentation refreshes the public list without a toast and checks two seconds later
     * that its presentationId is still in the public table. Other modes launch at once. The check
     * reads whatever the table holds at that moment, whether or not the response has already been
     * stored.
     */
    private void playAction(final Presentation p) {
        Log.v(MONALISA, "PRESENTATION => " + p.getMode() + " " + p.getPresentationId());
        if(p.getMode() == 0 && getActivity() != null){
            final long id = p.getPresentationId();
            onRefreshButtonClicked(false);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The fragment may have been detached during the two-second delay.
                    if (getActivity() == null) return;
                    DatabaseHandler databaseHandler2 = new DatabaseHandler(getActivity());
                    databaseHandler2.updatePublicWithFavTable();
                    databaseHandler2.close();
                    ParseJsonToDB parseJsonToDB = new ParseJsonToDB(getActivity());
                    Presentation presentation = parseJsonToDB.getPresentationPublic(id);
                    Log.v(MONALISA, "CHECK -this a-> " + id + "  :->" + presentation);
                    if(id > -1 && presentation != null) {
                        final String temp = presentation.getTitle();
                        Log.v(MONALISA, "CHECK - Refresh button - in " + temp + "  s");
                        Log.v(MONALISA, "APLIKACJA " + p.getUrl() + " " + p.getId());
                        // The original object p is launched; the lookup above only decides whether
                        // launching is allowed.
                        turnOnPresentation(p);
                    } else{
                        Toast.makeText(getActivity(), "Presentation was deleted on server", Toast.LENGTH_SHORT).show();
                        Log.v(MONALISA, "CHECK - Refresh button - in  empty");
                    }
                }
            }, 2000);
        } else {
            turnOnPresentation(p);
        }
    }

    /**
     * Dismisses any loading dialog, then finishes the host activity. The fullscreen viewer is
     * started from a separate thread through the application context. Starting from a non-activity
     * context needs FLAG_ACTIVITY_NEW_TASK. The cached mainActivity field is still used for its
     * application context after finish.
     */
    private void turnOnPresentation(final Presentation p) {
        if(alert != null && alert.isShowing()){
            alert.dismiss();
        }
        getActivity().finish();
        Thread t = new Thread() {
            @Override
            public void run() {
                Intent intent = new Intent(mainActivity.getApplicationContext(), FullscreenWebViewActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("url",p.getUrl());
                intent.putExtra("json",p.getJson());
                intent.putExtra("id",p.getId());
                intent.putExtra("isStarred", p.getStarred());
                intent.putExtra("defaultStar", p.getDefaultStar());
                intent.putExtra("startFrag", 0);
                intent.putExtra("fromMain", true);
                intent.putExtra("presId", p.getPresentationId());
                mainActivity.getApplicationContext().startActivity(intent);
            }
        };
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
    }

    /**
     * Play, share and default star act on getCheckedItemPosition, which is -1 when no row is
     * checked. In that case they show a toast instead.
     */
    private void setOnClickButtons(){
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listViewPanelFav.getCheckedItemPosition() > -1){
                    Presentation p = (Presentation) listViewPanelFav.getAdapter().getItem(listViewPanelFav.getCheckedItemPosition());
                    playAction(p);
                } else {
                    Toast.makeText(getActivity().getApplicationContext(), "Select presentation to play it", Toast.LENGTH_LONG).show();
                }
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setShareButtonClick();
            }
        });

        defaultStarAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Default star only reacts while this page is current, because the same button
                // exists across pages.
                if(mainActivity.getCurrentPageView() == 0){
                    setDefaultStarAddClick();
                }
            }
        });

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                intent.putExtra("startFrag", 0);
                startActivity(intent);
            }
        });
    }

    /**
     * The selected presentation's JSON is expanded by createFullJsonToQrCode and drawn as a square
     * QR code. Its side is half the smaller screen dimension. Example: a 1080 by 1920 screen gives
     * 540.
     */
    private void setShareButtonClick() {
        final Dialog dialog = new Dialog(getContext());
        if(listViewPanelFav.getCheckedItemPosition() > -1){

            Presentation presentation = (Presentation) listViewPanelFav.getAdapter().getItem(listViewPanelFav.getCheckedItemPosition());
            String subJson = presentation.getJson();
            Log.v(MONALISA, "JSON 0 =" + subJson);
            ParseJsonToDB parseJsonToDB = new ParseJsonToDB(getActivity());
            String json = parseJsonToDB.createFullJsonToQrCode(subJson);
            dialog.setContentView(R.layout.qrcode_alert);

            // get device dimension
            WindowManager manager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            Display display = manager.getDefaultDisplay();
            Point point = new Point();
            display.getSize(point);
            int width = point.x;
            int height = point.y;
            int sizeQRCode;
            // Comparing width and height picks the smaller side in both orientations.
            if (width > height) {
                sizeQRCode = height /2;
            } else {
                sizeQRCode = width /2;
            }

            QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(json,
                    BarcodeFormat.QR_CODE.toString(),
                    sizeQRCode);
            // If encoding fails, the error is only logged and the dialog is still shown without an
            // image.
            try {
                Bitmap bitmap = qrCodeEncoder.encodeAsBitmap();
                ImageView qrcodeImageView = dialog.findViewById(R.id.qrcodeImageView);
                qrcodeImageView.setImageBitmap(bitmap);
            } catch (WriterException e) {
                Log.v(MONALISA, "WriterException ",e);
                e.printStackTrace();
            }

            Button closeQrcodeButton = dialog.findViewById(R.id.closeQrcodeButton);
            closeQrcodeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            //Now set width and height
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(dialog.getWindow().getAttributes());
            lp.width= WindowManager.LayoutParams.WRAP_CONTENT;
            lp.height=WindowManager.LayoutParams.WRAP_CONTENT;

            // A transparent window background leaves only the layout's own content visible;
            // WRAP_CONTENT sizes the window to that content.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            dialog.getWindow().setAttributes(lp);

            dialog.show();

        } else {
            Toast.makeText(getActivity().getApplicationContext(), "Select presentation to create qr code to share", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Three cases are handled. Selecting the current default (compared by getId) clears it and
     * calls changeSettings. Example: the default is 12 and the user selects a starred 7, so 12
     * loses the flag and 7 gains it. With no default (-1) and a starred selection, the selection
     * simply becomes default. Otherwise a toast explains the rule.
     */
    private void setDefaultStarAddClick() {
        if(listViewPanelFav.getCheckedItemPosition() > -1){
            final int checkedId = listViewPanelFav.getCheckedItemPosition();
            Presentation p = (Presentation)listViewPanelFav.getAdapter().getItem(listViewPanelFav.getCheckedItemPosition());
            final ParseJsonToDB parseJsonToDB = new ParseJsonToDB(getActivity());
            int id = parseJsonToDB.getDefaultPresentationStarredId();
            if( id == p.getId() && parseJsonToDB.checkIfStarredDefault(p)) {
                p.setDefaultStar(0);
                mainActivity.changeSettings();
                parseJsonToDB.setDefaultStarredPresentation(p);
            } else if(id > -1 && p.getStarred() == 1) {
                Presentation presentation = parseJsonToDB.getPresentation(id);
                presentation.setDefaultStar(0);
                parseJsonToDB.setDefaultStarredPresentation(presentation);
                p.setDefaultStar(1);
                parseJsonToDB.setDefaultStarredPresentation(p);
            } else if(p.getStarred() == 1) {
                p.setDefaultStar(1);
                parseJsonToDB.setDefaultStarredPresentation(p);
            } else {
                Toast.makeText(getActivity().getApplicationContext(), "Presentation must be favorite before is set as default", Toast.LENGTH_LONG).show();
            }

            // The list is reloaded and checkedId is re-selected so the row stays highlighted. This
            // relies on the reloaded list and both isChecked arrays having at least checkedId + 1
            // entries.
            presentationList = parseJsonToDB.getAllStarredPresentations();
            listViewAdapter = new ListViewAdapter((MainActivity)getActivity(), presentationList, true);
            listViewAdapter.notifyDataSetChanged();
            listViewPanelFav.setAdapter(listViewAdapter);
            size = presentationList.size();
            listViewAdapter.isChecked[checkedId] = true;
            isChecked[checkedId] = true;
            listViewPanelFav.invalidate();
            listViewPanelFav.setItemChecked(checkedId, true);
            listViewPanelFav.setSelection(checkedId);
        } else {
            Toast.makeText(getActivity().getApplicationContext(), "Select presentation to set it as default", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows a loading dialog that cannot be cancelled and queues the download. After a fixed 2000
     * ms it reloads the list and closes the dialog, without waiting for the request to finish.
     */
    private void onRefreshButtonClicked(final boolean showToast) {
        buildAlert();
        displayAlert(true);
        downloadFromServer(showToast);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) return;
                getPres();
                if (alert != null) {
                    displayAlert(false);
                }
            }
        }, 2000);
    }

    /**
     * Merges favourite state into the public table before reading the starred list, so the list
     * reflects the latest download.
     */
    private void getPres() {
        ParseJsonToDB parseJsonToDB = new ParseJsonToDB(getActivity());
        parseJsonToDB.updatePublicWithFavTable();
        presentationList = parseJsonToDB.getAllStarredPresentations();

        Log.v(MONALISA, "Back To Menu - " + presentationList.size());

        if(presentationList.size() > -1){

            size = presentationList.size();

            listViewAdapter = new ListViewAdapter(mainActivity, presentationList, true);
            listViewPanelFav.setAdapter(listViewAdapter);
            listViewPanelFav.invalidate();

        }
    }

    /**
     * Requires isChecked, and the adapter's array, to hold at least size entries. The adapter is
     * notified once per index.
     */
    private void clearChecked() {
        for(int k = 0; k < size; k++){
            isChecked[k] = false;
            if(listViewAdapter != null) {
                listViewAdapter.isChecked[k] = false;
                listViewAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v(MONALISA, "OnResume FavListFrag ");
        // Only runs while this page is current. The array grows but never shrinks. Example: length
        // 3 and a list of 5 gives a new array of 5, filled with false by clearChecked.
        if(mainActivity.getCurrentPageView() == 0){
            getPres();
            if(isChecked.length < presentationList.size()){
                isChecked = new Boolean[presentationList.size()];
            }
            clearChecked();
            reloadBar();
        }
    }

    /**
     * A new dialog is built on each call. It ignores Back and outside touches, so only
     * displayAlert(false) or turnOnPresentation closes it.
     */
    protected void buildAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyTheme);
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.alert_loading, null);
        builder.setView(dialogView);
        alert = builder.create();
        alert.setCancelable(false);
        alert.setCanceledOnTouchOutside(false);
    }

    /**
     * display = true needs buildAlert to have run first. The false path tolerates a dialog whose
     * window is gone and always clears alert in finally.
     */
    protected void displayAlert(boolean display) {
        if (display) {
            alert.show();
        } else {
            try{
                if (alert != null && alert.isShowing()) {
                    alert.dismiss();
                }
            } catch (IllegalArgumentException e){
                Log.v(MONALISA, "IllegalArgumentException ", e);
            } catch (Exception e){
                Log.v(MONALISA, "EXCEPTION ", e);

            }
            finally{
                alert = null;
            }
        }
    }

    private void downloadFromServer(final boolean showToast) {
        // Fixed endpoint for the public channel list.
        String presentationUrl = "https://www.presentations.example/channel.json";
        try {
            downloadUrl(presentationUrl, showToast);
        } catch (IOException e) {
            Log.e("MONALISA","JSONException in PublicFrag = ", e);
        } catch (SQLiteException sqe){
            Log.e("MONALISA","SQLiteException in PublicFrag = ", sqe);
        }
    }

    // Queues a request for the public channel JSON and stores the result in the
    // public table, then broadcasts a favorites refresh.
    private void downloadUrl(String myUrl, final boolean showToast) throws IOException, SQLiteException {
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                myUrl, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("MONALISA", response.toString());
                        ParseJsonToDB parseJsonToDB = new ParseJsonToDB(getActivity());
                        // The current public default id is captured before the mode-0 rows are
                        // replaced. The broadcast passes it on, so setDef can restore it.
                        long idBef = parseJsonToDB.getDefaultPresentationPublicStarredId();
                        Log.v(MONALISA, "wonderred 2 " + idBef);
                        try {
                            // Mode-0 rows are deleted first, so the rows parsed from the response
                            // replace them instead of being added alongside them.
                            parseJsonToDB.deleteModePresentations(0);
                            parseJsonToDB.addPresentationsToPublic(response.toString());
                            if(showToast){
                                Toast.makeText(getActivity(), R.string.publicPresUpdated, Toast.LENGTH_SHORT).show();
                            }
                            Log.v(MONALISA, "wonderred 4 " + idBef);
                            Intent intent2 = new Intent(ACTION_REFRESH_FAV);
                            intent2.putExtra("POST_REFRESH_PUBLIC_LIST", true);
                            intent2.putExtra("ID_BEFORE_PRES", idBef);
                            // The receiver picks this up, runs setDef with idBef and rebuilds the
                            // list.
                            context.sendBroadcast(intent2);
                        } catch (JSONException e) {
                            Log.e("MONALISA","JSONException in PublicFrag = ", e);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors only show a toast. No broadcast is sent, so the list keeps its current
                // content.
                Toast.makeText(mainActivity, "Cannot update public list. Please try again later.", Toast.LENGTH_SHORT).show();
                Log.e("MONALISA", "Error: " + error.getMessage(), error);
            }
        });
        // Each attempt times out after 3000 ms; retry count and backoff use Volley's defaults.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                3000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        Monalisa.getInstance().addToRequestQueue(jsonObjReq);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Balances the registerReceiver call in onCreateView; without it the activity would keep
        // delivering broadcasts to a fragment whose views are gone.
        getActivity().unregisterReceiver(myRefreshFavReceiver);
    }
}
