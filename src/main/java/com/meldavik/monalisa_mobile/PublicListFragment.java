/*
 * Shows the locally stored public presentations in a single-choice list, optionally narrowed to
 * presentations carrying chosen tags, and drives the toolbar buttons that MainActivity owns while
 * this page is active. The tag filter lives in shared preferences as two keys: "regexSearch", the
 * tag names joined by "|", and "savedCheckedPresTags", the chosen tag positions as strings.
 * makeTags, searchByTag, clearAllTags and onResume read or rewrite both keys. Server data arrives
 * through a Volley request whose response rewrites the database and then broadcasts
 * ACTION_REFRESH_PUBLIC, and the receiver registered in onCreateView rebuilds the list from the
 * database. Row selection is mirrored in the adapter's isChecked array and in the ListView's
 * checked position, so every list rebuild must resize and clear that array before clicks index
 * into it. Most list reloads also re-apply the default star and switch the autostart preferences
 * off when no usable default presentation remains.
 */
package com.meldavik.monalisa_mobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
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
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The list contents, the tag selection and the UI references are all mutable fields. The lifecycle
 * callbacks, the dialog listeners, the Volley callbacks and the broadcast receiver rewrite them,
 * and all of these run on the main thread.
 */
public class PublicListFragment extends Fragment {
    private ListView listViewPanelPublic;
    private List<Presentation> presentationList;
    /**
     * One flag per entry of tags, at the same index. The array is handed to the multi-choice
     * dialog as its backing array, so ticking a box writes straight into it. The OK handler later
     * reads it to save the chosen positions.
     */
    private boolean[] checkedTags;
    /**
     * A snapshot of checkedTags taken when the dialog opens or after OK is pressed. The cancel
     * listener copies it back so that cancelling undoes any ticks made in the dialog.
     */
    private boolean[] tempCheckedTags;
    private MainActivity mainActivity;
    /**
     * Row count of presentationList. clearChecked uses it to size both selection arrays, so it
     * must be updated whenever the list is replaced and before clearChecked runs.
     */
    private int size = 0;
    /**
     * Every tag name known to the database. Positions in this array are what checkedTags,
     * mUserTags and the saved preference set refer to, so they are only meaningful against the
     * same tag load.
     */
    private String[] tags;
    /**
     * These views belong to MainActivity and are shared with its other pages. This fragment only
     * changes their enabled state and colour and attaches its own click listeners to them.
     */
    private TextView playButton, addButton, deleteButton, refreshButton, shareButton, defaultStarAdd, settingsButton;
    private TextView searchTextView;
    private TextView hiddenPresTextView;
    /**
     * The non-cancelable loading dialog. buildAlert creates it and displayAlert(false) dismisses
     * it and sets it back to null, so it must be rebuilt before each show.
     */
    private AlertDialog alert;
    private Context context;
    private ListViewAdapter listViewAdapter;
    /**
     * The tag-picker dialog. searchByTag builds a new one on every call without showing it, and
     * the click listeners in onCreateView show it right after.
     */
    private AlertDialog alertDialog;
    /**
     * Per-row selection flags kept alongside the adapter's own isChecked array. The entries are
     * Boolean objects and start as null until clearChecked fills them with false.
     */
    private Boolean[] isChecked;
    /**
     * Selection order matters: the OK handler joins tag names in this order, so picking position 2
     * and then position 0 yields "tags[2]|tags[0]".
     */
    ArrayList<Integer> mUserTags = new ArrayList<>();  //user current tags position
    /**
     * Empty means no filter. For example, with the tags "art" and "music" chosen, the value is
     * "art|music". It is passed to ParseJsonToDB for filtering and is split on "|" to draw the tag
     * pills.
     */
    private String regexSearch = "";
    private SharedPreferences prefs;
    /**
     * The copy of mUserTags made when the dialog opens. The cancel listener adds it back to
     * mUserTags.
     */
    private ArrayList<Integer> tempUserTags = new ArrayList<>();


    /**
     * Both this fragment and the receiver use this action. Its extras are
     * POST_REFRESH_PUBLIC_LIST, ID_BEFORE_PRES, NO_PRES and ID_TO_UNSTAR.
     */
    protected static final String ACTION_REFRESH_PUBLIC = "com.meldavik.monalisa_mobile.REFRESH_PUBLIC";
    private static final String MONALISA = "MONALISA";



    /**
     * Inflates the page, registers the refresh receiver (onDestroyView unregisters it), copies the
     * shared toolbar buttons, sizes the tag flag arrays to the current tag count, reads the saved
     * filter and wires the two search views to the tag dialog.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_public_list, container, false);

        // The cast requires the host activity to be MainActivity, otherwise it throws
        // ClassCastException. Every later use of mainActivity relies on this assignment.
        mainActivity = (MainActivity) getActivity();

        IntentFilter intentFilterRefresh = new IntentFilter(ACTION_REFRESH_PUBLIC);
        // The registerReceiver overload that takes export flags exists only from API 33. There,
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps away from this receiver. Older
        // versions use the plain overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mainActivity.registerReceiver(myRefreshPublicReceiver, intentFilterRefresh, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mainActivity.registerReceiver(myRefreshPublicReceiver, intentFilterRefresh);
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        listViewPanelPublic = rootView.findViewById(R.id.listViewPanelPublic);
        playButton = mainActivity.playButton;
        addButton = mainActivity.addButton;
        deleteButton = mainActivity.deleteButton;
        refreshButton = mainActivity.refreshButton;
        shareButton = mainActivity.shareButton;
        defaultStarAdd = mainActivity.defaultStarAdd;
        settingsButton = mainActivity.settingsButton;
        ImageButton searchButton = rootView.findViewById(R.id.searchTagButton);
        searchTextView = rootView.findViewById(R.id.searchTagEditText);
        hiddenPresTextView = rootView.findViewById(R.id.hiddenPresTextView);
        ParseJsonToDB parseJsonToDB = new ParseJsonToDB(getActivity());
        // Both flag arrays are sized from this tag load. If the tag count changes later, the
        // arrays must be reallocated before makeTags indexes into them, which searchByTag,
        // refreshList and onResume all do.
        tags = parseJsonToDB.getAllTags();
        checkedTags = new boolean[tags.length];
        tempCheckedTags = new boolean[tags.length];
        for (int i = 0; i < checkedTags.length; i++) {
            checkedTags[i] = false;
            tempCheckedTags[i] = false;
        }
        /* get regex from preference */
        regexSearch = prefs.getString("regexSearch", "");
        Log.v(MONALISA, "TAG TAG 1->" + regexSearch);

        // On this page play, refresh, share, default-star and settings are enabled, while add and
        // delete are disabled and greyed out. reloadBar repeats this exact set.
        playButton.setEnabled(true);
        playButton.setTextColor(ContextCompat.getColor(mainActivity, R.color.colorPrimary));
        addButton.setEnabled(false);
        addButton.setTextColor(ContextCompat.getColor(mainActivity, R.color.disableOff));
        deleteButton.setEnabled(false);
        deleteButton.setTextColor(ContextCompat.getColor(mainActivity, R.color.disableOff));
        refreshButton.setEnabled(true);
        refreshButton.setTextColor(ContextCompat.getColor(mainActivity, R.color.colorPrimary));
        shareButton.setEnabled(true);
        shareButton.setTextColor(ContextCompat.getColor(mainActivity, R.color.colorPrimary));
        defaultStarAdd.setEnabled(true);
        defaultStarAdd.setTextColor(ContextCompat.getColor(mainActivity, R.color.colorPrimary));
        settingsButton.setEnabled(true);
        settingsButton.setTextColor(ContextCompat.getColor(mainActivity, R.color.colorPrimary));

        // The views may be absent from the layout, so the listeners are attached only when both
        // exist.
        if (searchButton != null && searchTextView != null) {
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // searchByTag has to run first because it assigns alertDialog. It rebuilds the
                    // dialog from the current preferences and tag list each time, so the ticks
                    // shown match the saved filter.
                    searchByTag();
                    alertDialog.show();
                }
            });
            searchTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchByTag();
                    alertDialog.show();
                }
            });
        }
        return rootView;
    }

    /**
     * Refresh search text with regexSearch
     */
    private void refreshSearchText() {
        // "|" is escaped because split takes a regular expression. Note that an empty regexSearch
        // would still split into one empty string, which is why the empty check follows.
        final String[] tAll = regexSearch.split("\\|");
        Log.v(MONALISA, "QAZ TAG TAG ()->" + regexSearch + " !" + tAll.length + " >");
        if (!regexSearch.isEmpty()) {
            SpannableStringBuilder sb = new SpannableStringBuilder();
            // Each tag's text is appended and then overlaid with its pill image. For "art|music":
            // after "art " the length is 4, so the span covers 0 to 3; after "music " the length
            // is 10, so the span covers 4 to 9, leaving each trailing space unspanned.
            for (String oneTag : tAll) {
                TextView textView = createTagPill(oneTag);
                BitmapDrawable icon = convertViewToDrawable(textView);
                // An ImageSpan draws its drawable within these bounds, so the bounds are set to
                // the rendered pill's own pixel size.
                icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());

                sb.append(oneTag).append(" "); // space added before the image to prevent
                // run away text after the span ends
                sb.setSpan(new ImageSpan(icon), sb.length() - (oneTag.length() + 1), sb.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            searchTextView.setText(sb);
            Log.v(MONALISA, "QAZ Search by tag " + regexSearch);
        }
    }

    /**
     * Picks the initial list, either filtered by the saved tags or all public presentations, and
     * starts a download when the list is empty. It then syncs favourites, installs the adapter and
     * the click handlers, and reconciles the default star with the autostart preferences.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Log.v(MONALISA, "ONVIEWCREATED");
        context = getActivity();
        DatabaseHandler databaseHandler;
        // size is still 0 on the first call, so this array starts empty. It is resized once the
        // list is known.
        isChecked = new Boolean[size];
        ParseJsonToDB parseJsonToDB = new ParseJsonToDB(getActivity());

        // The shared buttons get this fragment's listeners here, and reloadBar attaches them again
        // on each resume of this page.
        setOnClickButtons();

        /**
         * Search by tag from memory or search all presentation
         */
        if (!regexSearch.isEmpty()) {
            /* if regexSearch containts empty position of tag - fix it */
            if (!parseJsonToDB.checkTags(regexSearch)) {
                // checkTags rejected the saved filter, so it is dropped for this view and the full
                // list is shown. The stored preference itself is not rewritten here.
                regexSearch = "";
                presentationList = parseJsonToDB.getAllPublicPresentations();
            } else {
                presentationList = parseJsonToDB.getPresentationsWithTag(regexSearch);
            }
            refreshSearchText();
        } else {
            presentationList = parseJsonToDB.getAllPublicPresentations();
        }

        if (presentationList.isEmpty()) {
            // The download is asynchronous. The list built below is still the empty local one, and
            // it is replaced when the response's broadcast reaches the receiver.
            downloadFromServer(true);
        }

        /* update favourite attribute */
        databaseHandler = new DatabaseHandler(getActivity());
        // The handler is opened only for this sync and closed right after it.
        databaseHandler.updatePublicWithFavTable();
        databaseHandler.close();

        size = presentationList.size();

        listViewAdapter = new ListViewAdapter(mainActivity, presentationList, false);
        listViewAdapter.notifyDataSetChanged();
        listViewPanelPublic.setAdapter(listViewAdapter);
        listViewPanelPublic.invalidate();


        // A list size is never negative, so this block runs on every call.
        if (presentationList.size() > -1) {
            listViewPanelPublic.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            size = presentationList.size();
            // The array is sized to the new list before clearChecked, which rebuilds both this
            // array and the adapter's array with every entry set to false.
            isChecked = new Boolean[size];
            clearChecked();

            // Tapping a row toggles it as the single selection. Adapter position i maps to visible
            // child i minus the first visible position: for example, position 12 with row 10 at
            // the top is child 2.
            listViewPanelPublic.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    adapterView.invalidate();

                    /* if has background color then clear background color */
                    if (listViewAdapter.isChecked[i]) {
                        // The row was already selected, so the tap deselects it: the highlight and
                        // the adapter flag are cleared and the ListView's checked position is
                        // dropped.
                        adapterView.getChildAt(i - adapterView.getFirstVisiblePosition()).setBackgroundColor(Color.TRANSPARENT);
                        view.setBackgroundColor(Color.TRANSPARENT);
                        listViewAdapter.isChecked[i] = false;
                        listViewPanelPublic.setItemChecked(i, false);
                    } else {
                        // Clearing every flag first keeps at most one row flagged before the
                        // tapped row is marked.
                        clearChecked();
                        adapterView.getChildAt(i - adapterView.getFirstVisiblePosition()).setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.selectedListView));
                        view.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.selectedListView));
                        listViewAdapter.isChecked[i] = true;
                        // The ListView's checked position is what the play, share and default-star
                        // buttons read, so it must follow the adapter flag.
                        listViewPanelPublic.setItemChecked(i, true);
                        listViewPanelPublic.setSelection(i);
                    }
                    listViewAdapter.notifyDataSetChanged();
                    adapterView.invalidate();
                }
            });

            /* play pres when long click pressed */
            listViewPanelPublic.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // A long press plays the row directly. The item comes from the adapter at the
                    // pressed position.
                    Presentation p = (Presentation) listViewPanelPublic.getAdapter().getItem(i);
                    Log.v("VCCTEST", "CHECK Pres " + p.getTitle() + i);
                    playAction(p);
                    // A 100 ms vibration confirms the long press. getSystemService may return
                    // null, hence the check. Returning true consumes the event so no click
                    // follows.
                    Vibrator vb = (Vibrator) mainActivity.getSystemService(Context.VIBRATOR_SERVICE);
                    if (vb != null)
                        vb.vibrate(100);
                    return true;
                }
            });

            // A value of -1 or lower means no public presentation is marked as the default. If one
            // is found with mode 0, its default star is set and written to both the presentation
            // and favourite tables.
            long presId = parseJsonToDB.getDefaultPresentationStarredIdPres();
            if (presId > -1) {
                Presentation p = parseJsonToDB.getPresentationPublic(presId);
                if (p!= null && p.getMode() == 0) {
                    p.setDefaultStar(1);
                    parseJsonToDB.updatePresentation(p);
                    parseJsonToDB.updateFavTable(p);
                } else {
                    // The public default is missing or not in mode 0, so the default starred
                    // presentation is looked up by its other id. Autostart is switched off if that
                    // presentation is missing or is in mode 0.
                    int id = parseJsonToDB.getDefaultPresentationStarredId();
                    Presentation pp = parseJsonToDB.getPresentation(id);
                    Log.v(MONALISA, "AUTOPRES AUTOSTART OFF 352p");
                    if (pp == null || pp.getMode() == 0) {
                        Log.v(MONALISA, "Autopresentation change to false");
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean(getString(R.string.settingsPresAutostart), false);
                        editor.putBoolean("START_WITH_PRES", false);
                        // commit writes synchronously, so later reads of these keys in this run
                        // see false.
                        editor.commit();
                    }
                }
            } else {
                // With no public default id, the same check runs on the default starred
                // presentation alone.
                int id = parseJsonToDB.getDefaultPresentationStarredId();
                Presentation pp = parseJsonToDB.getPresentation(id);
                if (pp == null || pp.getMode() == 0) {
                    Log.v(MONALISA, "AUTOPRES AUTOSTART OFF 360p");
                    Log.v(MONALISA, "Autopresentation change to false");
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean(getString(R.string.settingsPresAutostart), false);
                    editor.putBoolean("START_WITH_PRES", false);
                    editor.commit();
                }
            }
            listViewAdapter.notifyDataSetChanged();
            listViewPanelPublic.invalidate();
        }
        // This runs whether or not the block above ran. The new adapter is notified and the list
        // is redrawn once more.
        listViewAdapter.notifyDataSetChanged();
        listViewPanelPublic.invalidate();
    }

    /**
     * Renew user current tag position based on regexSearch;
     */
    private void makeTags() {
        // This uses the context field assigned in onViewCreated, so it must not run before that
        // callback.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        regexSearch = prefs.getString("regexSearch", "");
        /* get all checked position */
        Set<String> set = prefs.getStringSet("savedCheckedPresTags", null);

        ParseJsonToDB parseJsonToDB = new ParseJsonToDB(getActivity());
        List<String> listFilter = parseJsonToDB.filterTags(regexSearch);
        Log.v(MONALISA, "TAG MAG =" + set + listFilter);

        if (set != null) {
            List<String> list = new ArrayList<>();
            list.addAll(listFilter);
            Log.v(MONALISA, "TAG TAG aaq-> " + list.size());

            for (int i = 0; i < list.size(); i++) {
                Log.v(MONALISA, "TAG TAG aa-> " + list.get(i));
                // Each entry must be a decimal integer, otherwise parseInt throws
                // NumberFormatException, which is not caught here.
                int in = Integer.parseInt(list.get(i));
                // Positions outside the current tag array are skipped. For example, if the saved
                // positions came from a load of 5 tags and only 3 exist now, position 4 is ignored
                // instead of overflowing checkedTags.
                if (checkedTags.length <= 0 || in <= -1 || in >= checkedTags.length) {
                    continue;
                }
                /* get all checked tags position */
                checkedTags[Integer.parseInt(list.get(i))] = true;
                tempCheckedTags[Integer.parseInt(list.get(i))] = true;
                /* add all position to user curent tag position */
                mUserTags.add(Integer.parseInt(list.get(i)));
            }
        }
    }

    /**
     * search by tag function -> create alertDialog with tag list to choose
     */
    private void searchByTag() {
        prefs = PreferenceManager.getDefaultSharedPreferences(mainActivity);
        /* get regex from preference */
        regexSearch = prefs.getString("regexSearch", "");
        Log.v(MONALISA, "TAG TAG searchbytag()->" + regexSearch);

        ParseJsonToDB parseJsonToDB = new ParseJsonToDB(getActivity());
        tags = parseJsonToDB.getAllTags();

        // will be filled with tag if there are in presentation;
        checkedTags = new boolean[tags.length];
        tempCheckedTags = new boolean[tags.length];
        // A fresh list, so makeTags does not append positions on top of picks from an earlier
        // opening.
        mUserTags = new ArrayList<>();
        /* creates user tag by preference - regexSearch */
        makeTags();


        Log.v(MONALISA, "TAG TAG 6-> muserTags1 =>" + mUserTags.size() + "   ");
        // tempUserTags is a snapshot of the picks at opening, which the cancel listener reads.
        tempUserTags.clear();
        tempUserTags.addAll(mUserTags);

        AlertDialog.Builder searchDialogBuilder = new AlertDialog.Builder(getContext());
        // With no tags, the else branch builds a one-button dialog instead of a checkbox list.
        if (tags != null && tags.length > 0) {
            searchDialogBuilder.setTitle("Search by Tags");
            // checkedTags is the backing array, so the dialog updates it as boxes change. The
            // listener keeps mUserTags in step and in tick order.
            searchDialogBuilder.setMultiChoiceItems(tags, checkedTags, new DialogInterface.OnMultiChoiceClickListener() {
                public void onClick(DialogInterface dialog, int position, boolean isChecked) {
                    // User checked or unchecked a box
                    if (isChecked) {
                        mUserTags.add(position);
                    } else if (mUserTags.contains(position)) {
                        // indexOf finds where the tag position sits in the list, and remove(int)
                        // removes that entry. Passing position to remove directly would treat it
                        // as a list index.
                        mUserTags.remove(mUserTags.indexOf(position));
                    }
                }
            });
            // This restores the ticks that were present when the dialog opened. Because the dialog
            // is not cancelable, it only fires through the Cancel button's dialog.cancel().
            searchDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    System.arraycopy(tempCheckedTags, 0, checkedTags, 0, checkedTags.length);
                    mUserTags.addAll(tempUserTags);
                }
            });
            // Back and outside taps do not close the dialog, so only the three buttons end it.
            searchDialogBuilder.setCancelable(false);

            // Rebuilds regexSearch from mUserTags in tick order. For example, with tags
            // {"art","music","news"} and mUserTags [2,0], the result is "news|art". The handler
            // then reloads the list, redraws the pills and the hidden count, and saves the filter.
            searchDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    regexSearch = "";
                    if (tags != null && tags.length > 0) {
                        for (int i = 0; i < mUserTags.size(); i++) {
                            Log.v(MONALISA, "TAG MAG 2 =" + mUserTags);
                            if (regexSearch.isEmpty())
                                regexSearch = tags[mUserTags.get(i)];
                            else
                                regexSearch += "|" + tags[mUserTags.get(i)];
                        }
                        // Both counts stay 0 when no filter is chosen, which makes the
                        // hidden-count label empty.
                        int allPresCount = 0;
                        int tagPresCount = 0;
                        if (!regexSearch.isEmpty()) {
                            List<Presentation> allPresList = parseJsonToDB.getAllPublicPresentations();
                            allPresCount = allPresList.size();
                            /* if regexSearch containts empty position of tag - fix it */
                            if (!parseJsonToDB.checkTags(regexSearch)) {
                                regexSearch = "";
                            } else {
                                presentationList = parseJsonToDB.getPresentationsWithTag(regexSearch);
                            }
                            // The broadcast makes the receiver sync favourites, re-check the
                            // filter and rebuild the adapter after this handler returns.
                            Intent intent = new Intent(ACTION_REFRESH_PUBLIC);
                            intent.putExtra("POST_REFRESH_PUBLIC_LIST", true);
                            mainActivity.sendBroadcast(intent);

                            /* refresh search text with regexSearch */
                            refreshSearchText();
                            tagPresCount = presentationList.size();
                        } else {
                            presentationList = parseJsonToDB.getAllPublicPresentations();
                        }

                        // The row selection is reset because row indexes from the previous list no
                        // longer apply.
                        size = presentationList.size();
                        isChecked = new Boolean[size];
                        clearChecked();
                        Log.v(MONALISA, "TAG TAG 7-> " + presentationList.size());

                        // Unlike onViewCreated, any public default that is found keeps its star
                        // here whatever its mode. When no public default id exists, autostart is
                        // switched off without checking the other default.
                        long presId = parseJsonToDB.getDefaultPresentationStarredIdPres();
                        if (presId > -1) {
                            Presentation p = parseJsonToDB.getPresentationPublic(presId);
                            if (p != null) {
                                p.setDefaultStar(1);
                                parseJsonToDB.updatePresentation(p);
                                parseJsonToDB.updateFavTable(p);
                            } else {
                                int id = parseJsonToDB.getDefaultPresentationStarredId();
                                Presentation pp = parseJsonToDB.getPresentation(id);
                                Log.v(MONALISA, "AUTOPRES AUTOSTART OFF 488p");
                                if (pp == null || pp.getMode() == 0) {
                                    Log.v(MONALISA, "Autopresentation change to false");
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putBoolean(getString(R.string.settingsPresAutostart), false);
                                    editor.putBoolean("START_WITH_PRES", false);
                                    editor.commit();
                                }
                            }
                        } else {
                            Log.v(MONALISA, "AUTOPRES AUTOSTART OFF 495p");
                            Log.v(MONALISA, "Autopresentation change to false");
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean(getString(R.string.settingsPresAutostart), false);
                            editor.putBoolean("START_WITH_PRES", false);
                            editor.commit();
                        }

                        // A new adapter is created for the new list. Setting it on the ListView
                        // also clears the ListView's checked position.
                        listViewAdapter = new ListViewAdapter(mainActivity, presentationList, false);
                        listViewAdapter.notifyDataSetChanged();
                        listViewAdapter.notifyDataSetInvalidated();
                        listViewPanelPublic.setAdapter(listViewAdapter);
                        listViewPanelPublic.invalidate();

                        // The same pill rendering as refreshSearchText, applied here to the
                        // regexSearch just built.
                        SpannableStringBuilder sb = new SpannableStringBuilder();

                        String[] tAll = regexSearch.split("\\|");
                        for (String oneTag : tAll) {
                            TextView textView = createTagPill(oneTag);
                            BitmapDrawable icon = convertViewToDrawable(textView);
                            icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());

                            sb.append(oneTag).append(" "); // space added before the image to prevent
                            // run away text after the span ends
                            sb.setSpan(new ImageSpan(icon), sb.length() - (oneTag.length() + 1), sb.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        searchTextView.setText(sb);
                        Log.v(MONALISA, "TAG TAG 8-> " + regexSearch + "  123->" + sb.toString());

                        // For example, 10 public presentations with 3 matching gives "Hidden 7
                        // more presentations", while exactly 1 hidden gives the singular form.
                        // Zero or less clears the label.
                        int hiddenCount = allPresCount - tagPresCount;
                        if (hiddenCount > 0) {
                            String text = "Hidden " + hiddenCount + " more presentation";
                            if (hiddenCount == 1) {
                                hiddenPresTextView.setText(text);
                            } else {
                                text += "s";
                                hiddenPresTextView.setText(text);
                            }
                        } else {
                            hiddenPresTextView.setText("");
                        }

                        /* add all user position to list */
                        List<String> list = new ArrayList<>();
                        // checkedTags already reflects the dialog's ticks. Positions are saved as
                        // strings because SharedPreferences stores only sets of strings.
                        for (int i = 0; i < checkedTags.length; i++) {
                            if (checkedTags[i])
                                list.add(String.valueOf(i));
                        }
                        Set<String> set = new HashSet<>();
                        set.addAll(list);

                        /* save all position to preference and regex search*/
                        SharedPreferences.Editor editor = prefs.edit();
                        // makeTags and onResume read these two keys back the next time the filter
                        // is restored.
                        editor.putString("regexSearch", regexSearch);
                        editor.putStringSet("savedCheckedPresTags", set);
                        editor.commit();

                        /* save tempCheckedTags to compare when cancel a dialog */
                        tempCheckedTags = new boolean[tags.length];
                        // This becomes the state that a later Cancel returns to.
                        System.arraycopy(checkedTags, 0, tempCheckedTags, 0, checkedTags.length);
                    }
                }
            });

            searchDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // cancel() fires the OnCancelListener above, which restores the earlier ticks.
                    dialog.cancel();
                }
            });

            searchDialogBuilder.setNeutralButton("Clear All", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // AlertDialog buttons close the dialog after their handler runs, so the
                    // cleared list is visible at once.
                    clearAllTags();
                }
            });
        } else {
            searchDialogBuilder.setTitle("There is no tags to choose");
            searchDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
        }

        // Create AlertDialog
        alertDialog = searchDialogBuilder.create();
    }

    /**
     * Clear all tags from search -> remove all tags from regexSearch
     */
    private void clearAllTags() {
        for (int i = 0; i < checkedTags.length; i++) {
            checkedTags[i] = false;
        }
        mUserTags.clear();
        searchTextView.setText("");
        hiddenPresTextView.setText("");
        ParseJsonToDB parseJsonToDB = new ParseJsonToDB(getActivity());
        presentationList = parseJsonToDB.getAllPublicPresentations();
        size = presentationList.size();
        // The entries start as null. Nothing here fills them, so a later clearChecked or onResume
        // is what sets them to false.
        isChecked = new Boolean[size];

        Log.v(MONALISA, "TAG TAG 8-> " + presentationList.size());
        // The same default-star rule as the OK handler: a public default that is found keeps its
        // star, and no public id turns autostart off.
        long presId = parseJsonToDB.getDefaultPresentationStarredIdPres();
        if (presId > -1) {
            Presentation p = parseJsonToDB.getPresentationPublic(presId);
            if (p != null) {
                p.setDefaultStar(1);
                parseJsonToDB.updatePresentation(p);
                parseJsonToDB.updateFavTable(p);
            } else {
                int id = parseJsonToDB.getDefaultPresentationStarredId();
                Presentation pp = parseJsonToDB.getPresentation(id);
                Log.v(MONALISA, "AUTOPRES AUTOSTART OFF 594p");
                if (pp == null || pp.getMode() == 0) {
                    Log.v(MONALISA, "Autopresentation change to false");
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean(getString(R.string.settingsPresAutostart), false);
                    editor.putBoolean("START_WITH_PRES", false);
                    editor.commit();
                }
            }
        } else {
            Log.v(MONALISA, "AUTOPRES AUTOSTART OFF 601p");
            Log.v(MONALISA, "Autopresentation change to false");
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(getString(R.string.settingsPresAutostart), false);
                editor.putBoolean("START_WITH_PRES", false);
                editor.commit();
        }

        // The ListView's checked position is dropped when the new adapter is set.
        listViewAdapter = new ListViewAdapter(mainActivity, presentationList, false);
        listViewAdapter.notifyDataSetChanged();
        listViewPanelPublic.setAdapter(listViewAdapter);
        listViewPanelPublic.invalidate();

        /* clear regex search */
        regexSearch = "";

        SharedPreferences.Editor editor = prefs.edit();
        // Putting a null set removes the key, so makeTags then finds no saved set and marks no
        // tags.
        editor.putStringSet("savedCheckedPresTags", null);
        editor.putString("regexSearch", regexSearch);
        editor.commit();
    }

    /**
     * Create TextView to show on search text
     *
     * @param text tag text
     * @return textview
     */
    private TextView createTagPill(String text) {
        TextView textView = new TextView(getContext());
        textView.setText(text);
        textView.setTextSize(30F);
        textView.setBackgroundResource(R.drawable.oval);
        textView.setTextColor(getResources().getColor(R.color.background));
        return textView;
    }

    /**
     * Convert TextView to Drawable (BitmapDrawable)
     *
     * @param view TextView
     * @return BitmapDrawable with the rendered view
     */
    private static BitmapDrawable convertViewToDrawable(View view) {
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(spec, spec);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        // The view is also drawn onto this separate bitmap, offset by its scroll position. The
        // returned image comes from the drawing cache below.
        Bitmap b = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.translate(-view.getScrollX(), -view.getScrollY());
        view.draw(c);

        view.setDrawingCacheEnabled(true);
        Bitmap cacheBmp = view.getDrawingCache();
        // The cache bitmap is copied because destroyDrawingCache releases it. The mutable copy
        // stays valid after that call.
        Bitmap viewBmp = cacheBmp.copy(Bitmap.Config.ARGB_8888, true);
        view.destroyDrawingCache();

        return new BitmapDrawable(viewBmp);
    }

    /**
     * Reloads bar (buttons)
     */
    public void reloadBar() {
        playButton.setEnabled(true);
        playButton.setTextColor(ContextCompat.getColor(mainActivity, R.color.colorPrimary));
        addButton.setEnabled(false);
        addButton.setTextColor(ContextCompat.getColor(mainActivity, R.color.disableOff));
        deleteButton.setEnabled(false);
        deleteButton.setTextColor(ContextCompat.getColor(mainActivity, R.color.disableOff));
        refreshButton.setEnabled(true);
        refreshButton.setTextColor(ContextCompat.getColor(mainActivity, R.color.colorPrimary));
        shareButton.setEnabled(true);
        shareButton.setTextColor(ContextCompat.getColor(mainActivity, R.color.colorPrimary));
        defaultStarAdd.setEnabled(true);
        defaultStarAdd.setTextColor(ContextCompat.getColor(mainActivity, R.color.colorPrimary));
        settingsButton.setEnabled(true);
        settingsButton.setTextColor(ContextCompat.getColor(mainActivity, R.color.colorPrimary));
        setOnClickButtons();
    }

    /**
     * Refreshes the list and, if the presentation still exists, starts it fullscreen.
     *
     * @param p - presentation
     */
    private void playAction(final Presentation p) {
        // Refreshes the list without a toast, which also shows the loading alert and disables
        // refresh until its own delayed step.
        onRefreshButtonClicked(false);

        Handler handler = new Handler();
        // The check runs 1000 ms later. Whether the download has rewritten the table by then
        // depends on the network; the lookup reads whatever the database holds at that moment.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The fragment may have been detached during the delay. Without an activity, the
                // database helpers and views below cannot be used.
                if (getActivity() == null) return;
                /* update favourite attribute */
                DatabaseHandler databaseHandler = new DatabaseHandler(getActivity());
                databaseHandler.updatePublicWithFavTable();
                databaseHandler.close();

                long id = p.getPresentationId();
                ParseJsonToDB parseJsonToDB = new ParseJsonToDB(getActivity());
                Presentation presentation = parseJsonToDB.getPresentationPublic(id);
                Log.v(MONALISA,"CHECK -this a-> " + id + "  :->" + presentation);
                // The presentation must still exist in the public table. The intent extras,
                // however, come from p as it was passed in, not from the reloaded row.
                if (id > -1 && presentation != null) {
                    String temp = presentation.getTitle();
                    Log.v(MONALISA,"CHECK - Refresh button - in " + temp + "  s");
                    Log.v(MONALISA, "APLIKACJA " + p.getUrl() + " " + p.getId());
                    if (alert != null && alert.isShowing())
                        alert.dismiss();
                    // MainActivity finishes before the new screen starts. The start goes through
                    // the application context, which remains usable after finish.
                    mainActivity.finish();
                    Log.v(MONALISA, "Load another pres" + Thread.activeCount());
                    Thread t = new Thread() {

                        @Override
                        public void run() {
                            Intent intent = new Intent(mainActivity.getApplicationContext(), FullscreenWebViewActivity.class);
                            // Starting an activity from a non-activity context requires
                            // FLAG_ACTIVITY_NEW_TASK.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_FROM_BACKGROUND);
                            intent.putExtra("url", p.getUrl());
                            intent.putExtra("json", p.getJson());
                            intent.putExtra("id", p.getId());
                            intent.putExtra("isStarred", p.getStarred());
                            // startFrag 2 is also what the settings button passes, and fromMain
                            // marks that the start came from the main screen.
                            intent.putExtra("startFrag", 2);
                            intent.putExtra("fromMain", true);
                            mainActivity.getApplicationContext().startActivity(intent);


                        }

                    };
                    t.setPriority(Thread.MAX_PRIORITY);
                    t.start();
                } else {
                    // The presentation is gone, so refresh is re-enabled and a message is shown.
                    // The loading alert is left for the refresh's delayed step to dismiss.
                    refreshButton.setEnabled(true);
                    refreshButton.setTextColor(ContextCompat.getColor(mainActivity, R.color.colorPrimary));

                    Toast.makeText(mainActivity, "Presentation was deleted on server", Toast.LENGTH_SHORT).show();
                    Log.v(MONALISA,"CHECK - Refresh button - in  empty");
                }
            }
        }, 1000);
    }

    /**
     * Set all buttons oClicks
     */
    private void setOnClickButtons() {
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listViewPanelPublic.getCheckedItemPosition() > -1) {
                    Presentation p = (Presentation) listViewPanelPublic.getAdapter().getItem(listViewPanelPublic.getCheckedItemPosition());
                    playAction(p);
                } else {
                    Toast.makeText(mainActivity.getApplicationContext(), R.string.warningPlayPresMsg, Toast.LENGTH_LONG).show();
                }
            }
        });

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRefreshButtonClicked(true);
            }
        });

        // One helper instance is captured by both the share and default-star listeners and reused
        // on every click.
        final ParseJsonToDB parseJsonToDB = new ParseJsonToDB(getActivity());

        shareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                final Dialog dialog = new Dialog(mainActivity);
                if (listViewPanelPublic.getCheckedItemPosition() > -1) {
                    //get json
                    Presentation p = (Presentation) listViewPanelPublic.getAdapter().getItem(listViewPanelPublic.getCheckedItemPosition());

                    String subJson = p.getJson();
                    Log.v(MONALISA, "JSON 0 =" + subJson);

                    // The presentation's stored JSON is expanded into the full payload that the QR
                    // code carries.
                    String json = parseJsonToDB.createFullJsonToQrCode(subJson);
                    dialog.setContentView(R.layout.qrcode_alert);

                    WindowManager manager = (WindowManager) mainActivity.getSystemService(Context.WINDOW_SERVICE);
                    Display display = null;
                    if (manager != null) {
                        display = manager.getDefaultDisplay();
                    }
                    Point point = new Point();
                    if (display != null) {
                        display.getSize(point);
                    }
                    // The QR side is half the shorter screen side: for example, 1080×1920 gives
                    // 540. With no display, the point stays 0×0 and the size is 0.
                    int width = point.x;
                    int height = point.y;
                    int sizeQRCode;
                    if (width > height) {
                        sizeQRCode = height / 2;
                    } else {
                        sizeQRCode = width / 2;
                    }
                    //create qrcodeencoder
                    QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(json,
                            BarcodeFormat.QR_CODE.toString(), sizeQRCode);
                    try {
                        Bitmap bitmap = qrCodeEncoder.encodeAsBitmap();
                        ImageView qrcodeImageView = dialog.findViewById(R.id.qrcodeImageView);
                        qrcodeImageView.setImageBitmap(bitmap);
                    } catch (WriterException e) {
                        Log.e(MONALISA, "WriterException publicListFrag ", e);
                    }
                    //create button to close qrcode
                    Button closeQrcodeButton = dialog.findViewById(R.id.closeQrcodeButton);
                    closeQrcodeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                    // The dialog is shown only when it has a window. It wraps its content, and a
                    // transparent background leaves only the layout's own shape visible.
                    if (dialog.getWindow() != null) {
                        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                        lp.copyFrom(dialog.getWindow().getAttributes());
                        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
                        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        dialog.getWindow().setAttributes(lp);
                        dialog.show();
                    }
                } else {
                    Toast.makeText(mainActivity.getApplicationContext(), R.string.warningShareMsg, Toast.LENGTH_LONG).show();
                }
            }
        });

        defaultStarAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // There are three cases. If the selected row is already the default, the star is
                // removed. If another default exists and this row is a favourite, the star moves.
                // If no default exists and this row is a favourite, it becomes the default.
                // Otherwise the row must first be a favourite.
                if (listViewPanelPublic.getCheckedItemPosition() > -1) {
                    int checkedId = listViewPanelPublic.getCheckedItemPosition();
                    Presentation p = (Presentation) listViewPanelPublic.getAdapter().getItem(listViewPanelPublic.getCheckedItemPosition());

                    int id = parseJsonToDB.getDefaultPresentationStarredId();
                    Log.v(MONALISA, "parseJsonToDB.check id " + id + " p.id " + p.getId());
                    if (id == p.getId() && parseJsonToDB.checkIfStarredDefault(p)) {
                        p.setDefaultStar(0);
                        // changeSettings runs before the database update that clears the default
                        // star.
                        mainActivity.changeSettings();
                        parseJsonToDB.setDefaultStarredPresentation(p);
                    } else if (id > -1 && p.getStarred() == 1) {
                        Presentation presentation = parseJsonToDB.getPresentation(id);
                        // getPresentation is expected to find the current default for a
                        // non-negative id. A null result would throw here, since it is not
                        // checked.
                        presentation.setDefaultStar(0);
                        parseJsonToDB.setDefaultStarredPresentation(presentation);
                        p.setDefaultStar(1);
                        parseJsonToDB.setDefaultStarredPresentation(p);
                    } else if (p.getStarred() == 1){
                        p.setDefaultStar(1);
                        parseJsonToDB.setDefaultStarredPresentation(p);
                    } else {
                        Toast.makeText(mainActivity.getApplicationContext(), R.string.warningPresFav, Toast.LENGTH_LONG).show();
                    }

                    /* make reggex search refresh */
                    int allPresCount = 0;
                    int tagPresCount = 0;
                    // The search field's text, not regexSearch, decides whether a filter is
                    // re-applied. Both are set together by refreshSearchText and the OK handler.
                    if (searchTextView.getText().length() > 0) {
                        List<Presentation> allPresList = parseJsonToDB.getAllPublicPresentations();
                        allPresCount = allPresList.size();
                        /* if regexSearch containts empty position of tag - fix it */
                        if (!parseJsonToDB.checkTags(regexSearch)) {
                            regexSearch = "";
                        } else {
                            presentationList = parseJsonToDB.getPresentationsWithTag(regexSearch);
                        }
                        refreshSearchText();
                        tagPresCount = presentationList.size();
                    } else {
                        presentationList = parseJsonToDB.getAllPublicPresentations();
                    }

                    // The list is rebuilt so the row's new star state shows. size is updated, but
                    // isChecked is not resized here.
                    listViewAdapter = new ListViewAdapter(mainActivity, presentationList, false);
                    listViewAdapter.notifyDataSetChanged();
                    listViewPanelPublic.setAdapter(listViewAdapter);
                    size = presentationList.size();

                    // The same position is re-selected in the new list. It must be below both the
                    // new adapter's array length and isChecked's length, otherwise
                    // ArrayIndexOutOfBoundsException is thrown.
                    listViewAdapter.isChecked[checkedId] = true;
                    isChecked[checkedId] = true;
                    listViewPanelPublic.invalidate();
                    Log.v(MONALISA, "TAG MAP -" + presentationList.size());

                    // The same hidden-count label as after a search. Without an active filter,
                    // both counts are 0 and the label is cleared.
                    int hiddenCount = allPresCount - tagPresCount;
                    if (hiddenCount > 0) {
                        String text = "Hidden " + hiddenCount + " more presentation";
                        if (hiddenCount == 1) {
                            hiddenPresTextView.setText(text);
                        } else {
                            text += "s";
                            hiddenPresTextView.setText(text);
                        }
                    } else {
                        hiddenPresTextView.setText("");
                    }
                    // Setting the new adapter dropped the checked position, so it is restored here
                    // for the play and share buttons.
                    listViewPanelPublic.setItemChecked(checkedId, true);
                    listViewPanelPublic.setSelection(checkedId);
                } else {
                    Toast.makeText(mainActivity.getApplicationContext(), R.string.presDefMsg, Toast.LENGTH_LONG).show();
                }
            }
        });
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same startFrag value that playAction passes to the fullscreen activity.
                Intent intent = new Intent(mainActivity, SettingsActivity.class);
                intent.putExtra("startFrag", 2);
                startActivity(intent);
            }
        });
    }

    /**
     * helper to pull full list from the server. (It will download from channel json)
     *
     * @param showToast whether to show a toast after a successful update
     */
    private void downloadFromServer(boolean showToast) {
        try {
            downloadUrl("http://channel-host.example/channel.json", showToast);
        } catch (IOException e) {
            Log.e(MONALISA, "JSONException in PublicFrag = ", e);
        } catch (SQLiteException sqe) {
            Log.e(MONALISA, "SQLiteException in PublicFrag = ", sqe);
        }
    }

    /**
     * Download json from url and parse index to DB
     *
     * @param myurl
     * @throws IOException
     * @throws SQLiteException
     */
    private void downloadUrl(String myurl, final boolean showToast) throws IOException, SQLiteException {
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                myurl, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(MONALISA, response.toString());
                        ParseJsonToDB parseJsonToDB = new ParseJsonToDB(getActivity());
                        // This must be read before deleteModePresentations, since the row it
                        // points to is removed by that call.
                        long idBef = parseJsonToDB.getDefaultPresentationPublicStarredId();
                        try {
                            // Clearing first means the table then holds the mode-0 rows from this
                            // response and no earlier ones.
                            parseJsonToDB.deleteModePresentations(0);
                            parseJsonToDB.addPresentationsToPublic(response.toString());
                            if (showToast) {
                                // showToast is true for the first-load download and the refresh
                                // button, and false for the refresh started by playAction.
                                Toast.makeText(mainActivity, R.string.publicPresUpdated, Toast.LENGTH_SHORT).show();
                            }
                            Intent intent = new Intent(ACTION_REFRESH_PUBLIC);
                            intent.putExtra("POST_REFRESH_PUBLIC_LIST", true);
                            intent.putExtra("ID_BEFORE_PRES", idBef);
                            mainActivity.sendBroadcast(intent);
                        } catch (JSONException e) {
                            Log.e(MONALISA, "JSONException in PublicFrag = ", e);
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure, nothing is deleted or broadcast, so the list keeps its
                        // current database contents.
                        Toast.makeText(mainActivity, "Cannot update public list. Please try again later.", Toast.LENGTH_SHORT).show();
                        Log.e(MONALISA, "Error: " + error.getMessage(), error);
                    }
                });
        // Each attempt times out after 3000 ms. The retry count and backoff multiplier are
        // Volley's defaults.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(3000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        Monalisa.getInstance().addToRequestQueue(jsonObjReq);
    }

    /**
     * Helper to refresh the presentation list. It disables the refresh button, shows the alert, get data from server,
     * and after 2s re-enables the button, refreshes the list and dismisses the alert
     */
    private void onRefreshButtonClicked(final boolean showToast) {
        ParseJsonToDB parseJsonToDB = new ParseJsonToDB(getActivity());
        final long idBef = parseJsonToDB.getDefaultPresentationPublicStarredId();
        // Refresh stays disabled and grey until the delayed step below re-enables it.
        refreshButton.setEnabled(false);
        refreshButton.setTextColor(ContextCompat.getColor(mainActivity, R.color.disableOff));
        // buildAlert must come before displayAlert(true), because a previous hide set alert to
        // null.
        buildAlert();
        displayAlert(true);
        Log.v(MONALISA,"Refresh -> " + idBef);
        downloadFromServer(showToast);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // If the fragment is detached, the views and context used below are not touched.
                if (getActivity() == null) return;
                refreshButton.setEnabled(true);
                refreshButton.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
                refreshList();
            }
        }, 2000);
    }

    /**
     * Reloads the tags, reallocates the flag arrays and restores the saved picks. It then shows
     * either the filtered or the full list, dismisses the loading alert and installs a new
     * adapter. This is the last step of onRefreshButtonClicked.
     */
    private void refreshList() {

        ParseJsonToDB parseJsonToDB = new ParseJsonToDB(getActivity());
        tags = parseJsonToDB.getAllTags();
        checkedTags = new boolean[tags.length];
        tempCheckedTags = new boolean[tags.length];

        // size here still counts the list from before the reload below.
        size = presentationList.size();
        isChecked = new Boolean[size];

        /* creates user tag by preference - regexSearch */
        makeTags();

        // The filter is applied without checkTags here. With no tags or no filter, clearAllTags
        // resets the saved filter and the labels as well.
        if (tags != null && tags.length > 0 && !regexSearch.isEmpty()) {
            presentationList = parseJsonToDB.getPresentationsWithTag(regexSearch);
        } else {
            presentationList = parseJsonToDB.getAllPublicPresentations();
            // clearAllTags already sets its own adapter, and the lines below set another one for
            // the same list.
            clearAllTags();
        }

        // This dismisses the loading alert and sets it to null.
        displayAlert(false);
        // context is the activity assigned in onViewCreated, so the cast holds there.
        listViewAdapter = new ListViewAdapter((MainActivity) context, presentationList, false);
        listViewAdapter.notifyDataSetChanged();
        listViewPanelPublic.setAdapter(listViewAdapter);
        listViewPanelPublic.invalidate();
    }

    /**
     * Receiver refreshing the public list
     */

    private BroadcastReceiver myRefreshPublicReceiver = new BroadcastReceiver() {
        // These fields persist between broadcasts. An intent without extras reuses the previous
        // values, so an earlier POST_REFRESH_PUBLIC_LIST of true repeats the refresh.
        private boolean postRefresh;
        private boolean noPres;
        private long idBef;
        private long idToUnstar;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing or empty extras leave the fields unchanged. Missing ids default to -1.
            if (intent != null && intent.getExtras() != null
                    && !intent.getExtras().isEmpty()) {
                postRefresh = intent.getBooleanExtra("POST_REFRESH_PUBLIC_LIST", false);
                noPres = intent.getBooleanExtra("NO_PRES", false);
                idToUnstar = intent.getLongExtra("ID_TO_UNSTAR", -1);
                idBef = intent.getLongExtra("ID_BEFORE_PRES", -1);
            }

            ParseJsonToDB parseJsonToDB = new ParseJsonToDB(getActivity());

            // After a download or a search, favourites are synced and the public default from
            // before the download is restored as both default and favourite. When it cannot be
            // found, autostart is switched off if the other default is also unusable.
            if (postRefresh) {
                Log.v(MONALISA,"wonderr " + idBef);
                DatabaseHandler databaseHandler = new DatabaseHandler(getActivity());
                databaseHandler.updatePublicWithFavTable();
                databaseHandler.close();


                Log.v(MONALISA,"CHECK - count ina " + idBef);
                Presentation presentation = parseJsonToDB.getPresentationPublic(idBef);
                if (idBef > -1 && presentation != null) {
                    Log.v(MONALISA,"AUTOPRES AUTOSTART -1-1- " + presentation.getTitle());
                    presentation.setDefaultStar(1);
                    presentation.setStarred(1);

                    DatabaseHandler databaseHandler1 = new DatabaseHandler(getActivity());
                    // The presentation row is written through a short-lived handler. The favourite
                    // table is then updated to match.
                    databaseHandler1.updatePresentation(presentation);
                    databaseHandler1.close();
                    parseJsonToDB.updateFavTable(presentation);
                    Log.v(MONALISA,"CHECK - Refresh button - in");
                } else {
                    int id = parseJsonToDB.getDefaultPresentationStarredId();
                    Presentation pp = parseJsonToDB.getPresentation(id);
                    Log.v(MONALISA, "AUTOPRES AUTOSTART OFF 123p");
                    if (pp == null || pp.getMode() == 0) {
                        Log.v(MONALISA, "Autopresentation change to false");
                        // This uses the prefs field assigned in onCreateView.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean(getString(R.string.settingsPresAutostart), false);
                        editor.putBoolean("START_WITH_PRES", false);
                        editor.commit();
                    }
                }

                // The saved filter is re-applied only when tags exist and a filter is set. An
                // invalid filter is dropped, and the pill text is redrawn either way.
                if (tags != null && tags.length > 0 && !regexSearch.isEmpty()) {
                    /* if regexSearch containts empty position of tag - fix it */
                    if (!parseJsonToDB.checkTags(regexSearch)) {
                        regexSearch = "";
                    } else {
                        presentationList = parseJsonToDB.getPresentationsWithTag(regexSearch);
                    }
                    refreshSearchText();
                }

                // The view falls back to the full list and persists an empty filter when there are
                // no tags, the filter is empty, or it matches nothing. For example, a filter "art"
                // with zero matches after a download is cleared.
                if (tags == null || regexSearch.isEmpty() || presentationList.isEmpty()) {
                    regexSearch = "";
                    presentationList = parseJsonToDB.getAllPublicPresentations();
                    clearAllTags();
                }
                size = presentationList.size();
                listViewAdapter = new ListViewAdapter(mainActivity, presentationList, false);
                listViewAdapter.notifyDataSetChanged();
                listViewPanelPublic.setAdapter(listViewAdapter);
                listViewPanelPublic.invalidate();
            }

            // NO_PRES marks a presentation that could not be loaded. If ID_TO_UNSTAR points to a
            // public row, that row loses its default and favourite marks, and the list then shows
            // the starred presentations.
            if (noPres) {
                Toast.makeText(getContext(), "Wrong login or presentation was deleted on server", Toast.LENGTH_LONG).show();

                Log.v(MONALISA, "ASD =1=" + idToUnstar);
                if (idToUnstar > -1) {
                    Presentation presentation = parseJsonToDB.getPresentationPublic(idToUnstar);
                    if (presentation != null) {
                        presentation.setDefaultStar(0);
                        presentation.setStarred(0);
                        DatabaseHandler databaseHandler = new DatabaseHandler(getActivity());
                        databaseHandler.updatePresentation(presentation);
                        databaseHandler.close();

                        Log.v(MONALISA,"CHECK - Refresh button - in1 " + idBef);
                        parseJsonToDB.setStarredPresentation(presentation);
                        parseJsonToDB.updateFavTable(presentation);
                        presentationList = parseJsonToDB.getAllStarredPresentations();

                        size = presentationList.size();
                        listViewAdapter = new ListViewAdapter(mainActivity, presentationList, false);
                        listViewAdapter.notifyDataSetChanged();
                        listViewPanelPublic.setAdapter(listViewAdapter);
                        listViewPanelPublic.invalidate();
                        // Here context is the receiver's parameter, which shadows the fragment's
                        // field.
                        Toast.makeText(context, "Presentation has been unstarred", Toast.LENGTH_LONG).show();
                    }
                }

                Log.v(MONALISA, "Back To Menu presentation does not exists1");
            }
        }
    };

    /**
     * Replaces both selection arrays with size entries, all false. listViewAdapter must already be
     * set, because a null adapter throws NullPointerException, which is not caught here.
     */
    private void clearChecked() {
        try {
            isChecked = new Boolean[size];
            listViewAdapter.isChecked = new Boolean[size];
            for (int k = 0; k < size; k++) {
                isChecked[k] = false;
                listViewAdapter.isChecked[k] = false;
            }
            listViewAdapter.notifyDataSetChanged();
        } catch (ArrayIndexOutOfBoundsException e) {
            Log.v(MONALISA, "ArrayIndexOutOfBoundsException PublicListFragment ", e);
        }
    }

    /**
     * Runs only when MainActivity reports page 2 as current. It reloads the tags and restores the
     * saved picks, rebuilds the list and the hidden-count label, and resets the selection. It then
     * reconciles the default star with autostart and restores this page's toolbar state.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (mainActivity.getCurrentPageView() == 2) {

            ParseJsonToDB parseJsonToDB = new ParseJsonToDB(getActivity());
            // Read first, before anything on this page rewrites the default star.
            long idBef = parseJsonToDB.getDefaultPresentationPublicStarredId();

            tags = parseJsonToDB.getAllTags();
            checkedTags = new boolean[tags.length];
            tempCheckedTags = new boolean[tags.length];
            /* clear checked selected tag position after starting search even when cancel pressed */
            for (int i = 0; i < checkedTags.length; i++) {
                checkedTags[i] = false;
                tempCheckedTags[i] = false;
            }

            /* get regex from preference */
            regexSearch = prefs.getString("regexSearch", "");

            /* creates user tag by preference - regexSearch */
            makeTags();
            Log.v(MONALISA, "OnResume PublicListFrag ");
            int allPresCount = 0;
            int tagPresCount = 0;
            if (!regexSearch.isEmpty()) {
                List<Presentation> allPresList = parseJsonToDB.getAllPublicPresentations();
                allPresCount = allPresList.size();
                /* if regexSearch containts empty position of tag - fix it */
                if (!parseJsonToDB.checkTags(regexSearch)) {
                    regexSearch = "";
                } else {
                    presentationList = parseJsonToDB.getPresentationsWithTag(regexSearch);
                }
                refreshSearchText();
                tagPresCount = presentationList.size();
            } else {
                presentationList = parseJsonToDB.getAllPublicPresentations();
            }
            int hiddenCount = allPresCount - tagPresCount;
            if (hiddenCount > 0) {
                String text = "Hidden " + hiddenCount + " more presentation";
                if (hiddenCount == 1) {
                    hiddenPresTextView.setText(text);
                } else {
                    text += "s";
                    hiddenPresTextView.setText(text);
                }
            } else {
                hiddenPresTextView.setText("");
            }


            // A list size is never negative, so the adapter is replaced on every resume of this
            // page.
            if (presentationList.size() > -1) {
                listViewAdapter = new ListViewAdapter(mainActivity, presentationList, false);
                listViewPanelPublic.setAdapter(listViewAdapter);
                size = presentationList.size();
            }

            // Grows the array when the list is longer. clearChecked below replaces it with one of
            // exactly size entries anyway.
            if (isChecked.length < presentationList.size()) {
                isChecked = new Boolean[presentationList.size()];
            }
            /* update favourite attribute */
            DatabaseHandler databaseHandler = new DatabaseHandler(getActivity());
            databaseHandler.updatePublicWithFavTable();
            databaseHandler.close();
            clearChecked();

            // A public default that is found is marked both default and favourite, as the receiver
            // does after a download.
            if (idBef > -1) {
                Presentation p = parseJsonToDB.getPresentationPublic(idBef);
                if (p != null) {
                    p.setDefaultStar(1);
                    p.setStarred(1);
                    parseJsonToDB.updatePresentation(p);
                    parseJsonToDB.updateFavTable(p);
                } else {
                    int id = parseJsonToDB.getDefaultPresentationStarredId();
                    Presentation pp = parseJsonToDB.getPresentation(id);
                    Log.v(MONALISA, "AUTOPRES AUTOSTART OFF 1072p");
                    if (pp == null || pp.getMode() == 0) {
                        Log.v(MONALISA, "Autopresentation change to false");
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean(getString(R.string.settingsPresAutostart), false);
                        editor.putBoolean("START_WITH_PRES", false);
                        editor.commit();
                    }
                }
            } else {
                int id = parseJsonToDB.getDefaultPresentationStarredId();
                Presentation pp = parseJsonToDB.getPresentation(id);
                Log.v(MONALISA, "AUTOPRES AUTOSTART OFF 1082p");
                if (pp == null || pp.getMode() == 0) {
                    Log.v(MONALISA, "Autopresentation change to false");
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean(getString(R.string.settingsPresAutostart), false);
                    editor.putBoolean("START_WITH_PRES", false);
                    editor.commit();
                }
            }
            // Restores this page's button states and listeners on the shared toolbar.
            reloadBar();
        }
    }

    /**
     * Pairs with the registration in onCreateView. Unregistering a receiver that is not registered
     * throws IllegalArgumentException.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mainActivity.unregisterReceiver(myRefreshPublicReceiver);
    }

    /**
     * Helper method to build an alert.
     */
    protected void buildAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity, R.style.MyTheme);
        LayoutInflater inflater = mainActivity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.alert_loading, null);

        builder.setView(dialogView);
        alert = builder.create();
        alert.setCancelable(false);
        alert.setCanceledOnTouchOutside(false);
    }

    /**
     * Helper method to display the previously built alert.
     */
    protected void displayAlert(boolean show) {
        if (show) {
            alert.show();
        } else {
            try {
                if (alert != null && alert.isShowing()) {
                    alert.dismiss();
                }
            }   catch (IllegalArgumentException e) {
                Log.v("MONALISA", "IllegalArgumentException ", e);
            }  catch (Exception e) {
                Log.v("MONALISA", "EXCEPTION ", e);
            } finally {
                alert = null;
            }
        }
    }
}
