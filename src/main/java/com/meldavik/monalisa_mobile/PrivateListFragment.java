/*
 * Shows the user's private presentations from the local database in a single-choice list and
 * drives the action bar buttons that belong to MainActivity. onCreateView loads the rows through
 * ParseJsonToDB, builds a ListViewAdapter, and wires tap-to-select and long-press-to-play.
 * setOnClickButtons then attaches play, add, delete, share, default-star and settings handlers,
 * and those that act on a presentation use the list's checked position. Selection is kept both in
 * the adapter's isChecked array and in this fragment's own array, and clearChecked resets both.
 * onResume reloads the list and resets the selection and the bar, and the delete handler calls it
 * directly to refresh after a removal.
 */
package com.meldavik.monalisa_mobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Vibrator;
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

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.integration.android.IntentIntegrator;

import java.util.List;

//fragment private presentation list
public class PrivateListFragment extends Fragment {
    /**
     * List that shows the rows; its checked item position is what the play, delete, share and
     * default-star handlers read.
     */
    private ListView listViewPanelPrivate;
    /**
     * Rows most recently read from the database; it is replaced, never edited in place, on every
     * reload.
     */
    private List<Presentation> presentationList;
    /**
     * Row count of the last loaded list; clearChecked uses it as its loop bound over both
     * selection arrays.
     */
    private int size;
    private static final String MONALISA = "MONALISA";

    /**
     * These hold references to the bar views owned by MainActivity, so enabling them, recoloring
     * them or setting their listeners here changes the shared bar itself.
     */
    private TextView playButton;
    private TextView addButton;
    private TextView deleteButton;
    private TextView refreshButton;
    private TextView shareButton;
    private TextView defaultStarAdd;
    private TextView settingsButton;

    /**
     * Labels for the add dialog; index 0 (QR code) and index 1 (manual) match the selectedPosition
     * branches in the add handler.
     */
    private String[] list = new String[2];
    private ListViewAdapter listViewPrivateAdapter;
    private MainActivity mainActivity;
    /**
     * Builders are kept as fields and reconfigured on every click; each show() call creates a new
     * dialog from the same builder.
     */
    private AlertDialog.Builder builderAdd;
    private AlertDialog.Builder builderDelete;

    /**
     * Fragment-side copy of the selection flags, kept in step with the adapter's own isChecked
     * array.
     */
    private Boolean[] isChecked;
    private Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The last argument is false so the layout is not attached to the container here; the
        // fragment manager attaches the returned view.
        View rootView = inflater.inflate(R.layout.fragment_private_list, container, false);
        mainActivity = (MainActivity) getActivity();
        listViewPanelPrivate = rootView.findViewById(R.id.listViewPanelPrivate);

        // Strings are read here because getString needs the fragment to be attached to its
        // activity.
        list[0] = getString(R.string.name_add_qr_code);
        list[1] = getString(R.string.name_add_manual);

        Log.v(MONALISA, "oncreate PrivateListFrag ");
        // At this point size still holds the count from any earlier load, which is 0 on first
        // creation; the array is allocated again below once the real count is known.
        isChecked = new Boolean[size];
//buttons
        playButton = mainActivity.playButton;
        addButton = mainActivity.addButton;
        deleteButton = mainActivity.deleteButton;
        refreshButton = mainActivity.refreshButton;
        shareButton = mainActivity.shareButton;
        defaultStarAdd = mainActivity.defaultStarAdd;
        settingsButton = mainActivity.settingsButton;
        playButton.setEnabled(true);
        playButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
        addButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
        deleteButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
        refreshButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.disableOff));
        shareButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
        defaultStarAdd.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
        settingsButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));

        addButton.setEnabled(true);
        deleteButton.setEnabled(true);
        refreshButton.setEnabled(false);
        shareButton.setEnabled(true);
        defaultStarAdd.setEnabled(true);
        settingsButton.setEnabled(true);

        //buttons

        final ParseJsonToDB parseJsonToDB = new ParseJsonToDB(getActivity());
        // The rows must be loaded before the adapter is built, and size is taken from this list.
        presentationList = parseJsonToDB.getAllPrivatePresentations();
        setOnClickButtons();

        if (presentationList.size() > -1) {
            //presentations list
            listViewPrivateAdapter = new ListViewAdapter((MainActivity) getActivity(), presentationList, false);
            listViewPanelPrivate.setAdapter(listViewPrivateAdapter);
            listViewPanelPrivate.invalidate();
            size = presentationList.size();
            listViewPanelPrivate.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // Both selection arrays are sized to the new row count, and clearChecked then starts
            // with no row selected.
            isChecked = new Boolean[size];
            clearChecked();
            listViewPanelPrivate.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                // A tap toggles a row: tapping the selected row clears it, and tapping any other
                // row clears all flags first, so at most one row is highlighted.
                public void onItemClick(AdapterView<?> a, View v, int i, long id) {
                    a.invalidate();
                    if (listViewPrivateAdapter.isChecked[i]) {
                        // getChildAt takes an index among visible children, so the adapter
                        // position is shifted by the first visible position; for example, with row
                        // 5 at the top and row 7 tapped, child 2 is recolored.
                        a.getChildAt(i - a.getFirstVisiblePosition()).setBackgroundColor(Color.TRANSPARENT);
                        v.setBackgroundColor(Color.TRANSPARENT);
                        listViewPrivateAdapter.isChecked[i] = false;
                        // setItemChecked keeps getCheckedItemPosition in step with the highlight,
                        // and the bar handlers depend on that position.
                        listViewPanelPrivate.setItemChecked(i, false);
                    } else {
                        clearChecked();
                        a.getChildAt(i - a.getFirstVisiblePosition()).setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.selectedListView));
                        v.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.selectedListView));
                        listViewPrivateAdapter.isChecked[i] = true;
                        listViewPanelPrivate.setItemChecked(i, true);
                        listViewPanelPrivate.setSelection(i);
                    }
                    listViewPrivateAdapter.notifyDataSetChanged();
                    a.invalidate();
                }
            });
            listViewPrivateAdapter.notifyDataSetChanged();
            listViewPanelPrivate.invalidate();
        }

//after longclick; play pres
        listViewPanelPrivate.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int i, long l) {
                Presentation p = (Presentation) listViewPanelPrivate.getAdapter().getItem(i);
                Log.v("VCCTEST", "Pres " + p.getTitle() + i);
                playAction(p);
                Vibrator vb = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                if (vb != null)
                    vb.vibrate(100);
                // Returning true consumes the event, so the ordinary item click (the selection
                // toggle) does not also fire.
                return true;
            }
        });

        return rootView;
    }

//context
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        context = getActivity();
    }

    /**
     * Restores the shared bar to this fragment's state and binds its listeners again; onResume
     * calls it so the bar acts on this list once this page is showing again.
     */
    public void reloadBar() {
        playButton.setEnabled(true);
        playButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
        addButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
        deleteButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
        refreshButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.disableOff));
        shareButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
        defaultStarAdd.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
        settingsButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));

        addButton.setEnabled(true);
        deleteButton.setEnabled(true);
        refreshButton.setEnabled(false);
        shareButton.setEnabled(true);
        defaultStarAdd.setEnabled(true);
        settingsButton.setEnabled(true);

        // Calling setOnClickButtons again also replaces the add and delete builders with new ones
        // tied to the current activity.
        setOnClickButtons();
    }

    /**
     * Finishes the hosting activity, then starts FullscreenWebViewActivity from a new thread using
     * the application context. The presentation's url, json, id and starred flag go along as
     * extras, together with startFrag 1 and fromMain true.
     */
    private void playAction(final Presentation p) {
        Log.v(MONALISA, "APLIKACJA " + p.getUrl() + " " + p.getId());
        getActivity().finish();
        Log.v(MONALISA, "Load another pres" + Thread.activeCount());
        Thread t = new Thread() {
            public void run() {
                Intent intent = new Intent(mainActivity.getApplicationContext(), FullscreenWebViewActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
                // application context rather than from an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_FROM_BACKGROUND);
                intent.putExtra("url", p.getUrl());
                intent.putExtra("json", p.getJson());
                intent.putExtra("id", p.getId());
                intent.putExtra("isStarred", p.getStarred());
                intent.putExtra("startFrag", 1);
                intent.putExtra("fromMain", true);
                mainActivity.getApplicationContext().startActivity(intent);
            }
        };
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
    }

    /**
     * Every handler that works on a presentation reads getCheckedItemPosition at click time and
     * shows a toast when it is -1, meaning no row is checked.
     */
    private void setOnClickButtons() {
        // One database helper is shared by the delete, share and default-star handlers that are
        // created below.
        final ParseJsonToDB parseJsonToDB = new ParseJsonToDB(getActivity());
        //        Handle play button action
        playButton.setOnClickListener(new TextView.OnClickListener() {
            @Override
            public void onClick(View view) {
                Presentation p;
                if (listViewPanelPrivate.getCheckedItemPosition() > -1) {
                    p = (Presentation) listViewPanelPrivate.getAdapter().getItem(listViewPanelPrivate.getCheckedItemPosition());
                    playAction(p);
                } else {
                    Toast.makeText(getActivity().getApplicationContext(), "Select presentation to play it", Toast.LENGTH_LONG).show();
                }
            }
        });

//        addButton
        builderAdd = new AlertDialog.Builder(getActivity());
        addButton.setOnClickListener(new TextView.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Item 0 is preselected and the list has no click listener, so the choice is read
                // from the dialog's list view only when OK is pressed.
                builderAdd.setIcon(R.mipmap.main_icon)
                        .setTitle("How do you want to add a new presentation?")
                        .setSingleChoiceItems(list, 0, null)
                        .setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                        // User clicked OK so do some stuff
                                        final int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                                        Log.v(MONALISA, "SELECTED POS " + selectedPosition);
                                        if (selectedPosition == 0) {
                                            // Starts a QR-only scan with camera 0 and a custom
                                            // capture activity; the integrator is built on the
                                            // activity, so the scan result is returned to the
                                            // activity and not to this fragment.
                                            IntentIntegrator integrator = new IntentIntegrator(getActivity());
                                            integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
                                            integrator.setPrompt("QR Code of presentation");
                                            //back camera == 0
                                            integrator.setCameraId(0);
                                            integrator.setCaptureActivity(CaptureActivityAnyOrientation.class);
                                            integrator.initiateScan();
                                        } else if (selectedPosition == 1) {
                                            Intent intent = new Intent(getActivity().getApplicationContext(), AddNewEntryActivity.class);
                                            getActivity().startActivity(intent);
                                        }
                                    }
                                }).show();
            }
        });

        //        deleteButton
        builderDelete = new AlertDialog.Builder(getActivity());
        deleteButton.setOnClickListener(new TextView.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listViewPanelPrivate.getCheckedItemPosition() > -1) {

                    builderDelete.setIcon(R.mipmap.main_icon)
                            .setTitle("Do you want to delete presentation?")
                            .setNegativeButton("Cancel",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                            .setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();
                                            // User clicked OK so do some stuff
                                            Presentation p = (Presentation) listViewPanelPrivate.getAdapter().getItem(listViewPanelPrivate.getCheckedItemPosition());

                                            Log.v(MONALISA, "LIST DELETE - " + listViewPanelPrivate.getCheckedItemPosition() + "  // " + listViewPanelPrivate.getAdapter().getItem(listViewPanelPrivate.getCheckedItemPosition()));
                                            parseJsonToDB.deletePresentation(p);

                                            // onResume is called directly to reload the list from
                                            // the database, clear the selection and reset the bar
                                            // after the deletion.
                                            onResume();
                                        }
                                    }).show();

                } else {
                    Toast.makeText(getActivity().getApplicationContext(), "Select presentation to delete it", Toast.LENGTH_LONG).show();
                }
            }
        });

        shareButton.setOnClickListener(new TextView.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is created before the selection check, and it is only set up and
                // shown when a row is checked.
                final Dialog dialog = new Dialog(getContext());
                if (listViewPanelPrivate.getCheckedItemPosition() > -1) {

                    Presentation p = (Presentation) listViewPanelPrivate.getAdapter().getItem(listViewPanelPrivate.getCheckedItemPosition());

                    String subJson = p.getJson();
                    Log.v(MONALISA, "JSON 0 =" + subJson);
                    // Turns the presentation's stored json into the full json string that becomes
                    // the QR code content.
                    String json = parseJsonToDB.createFullJsonToQrCode(subJson);

                    dialog.setContentView(R.layout.qrcode_alert);

                    WindowManager manager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
                    Display display = manager.getDefaultDisplay();
                    Point point = new Point();
                    display.getSize(point);
                    int width = point.x;
                    int height = point.y;
                    int sizeQRCode;

                    // The QR side is half the shorter screen side: 1080x1920 in portrait and
                    // 1920x1080 in landscape both give 540.
                    if (width > height) {
                        sizeQRCode = height / 2;
                    } else {
                        //vertical
                        sizeQRCode = width / 2;
                    }
                    QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(json, BarcodeFormat.QR_CODE.toString(), sizeQRCode);
                    try {
                        // If encoding fails, the error is logged and the dialog still opens,
                        // without an image.
                        Bitmap bitmap = qrCodeEncoder.encodeAsBitmap();
                        ImageView qrcodeImageView = dialog.findViewById(R.id.qrcodeImageView);
                        qrcodeImageView.setImageBitmap(bitmap);
                    } catch (WriterException e) {
                        Log.e(MONALISA, "WriterException privateListFrag ", e);
                    }

                    Button closeQrcodeButton = dialog.findViewById(R.id.closeQrcodeButton);
                    closeQrcodeButton.setOnClickListener(new Button.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                    // The window attributes are copied, then set to wrap content with a
                    // transparent background so the dialog fits the QR layout.
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    lp.copyFrom(dialog.getWindow().getAttributes());
                    lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
                    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.getWindow().setAttributes(lp);
                    dialog.show();

                } else {
                    Toast.makeText(getActivity().getApplicationContext(), "Select presentation to create qr code to share", Toast.LENGTH_LONG).show();
                }
            }
        });

        defaultStarAdd.setOnClickListener(new TextView.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listViewPanelPrivate.getCheckedItemPosition() > -1) {

                    // The position is saved before the list is rebuilt so the same row can be
                    // selected again afterwards.
                    int checkedId = listViewPanelPrivate.getCheckedItemPosition();
                    Presentation p = (Presentation) listViewPanelPrivate.getAdapter().getItem(listViewPanelPrivate.getCheckedItemPosition());
                    int id = parseJsonToDB.getDefaultPresentationStarredId();
                    Log.v(MONALISA, "parseJsonToDB.check id " + id + " p.id " + p.getId());

                    // There are three cases. If this row is already the stored default, its
                    // default star is cleared and MainActivity's settings are updated. If some
                    // other default exists and this row is starred, the star moves from the old
                    // default to this row. If there is no default and this row is starred, it
                    // becomes the default. An unstarred row only gets a warning toast.
                    if (id == p.getId() && parseJsonToDB.checkIfStarredDefault(p)
                            ) {
                        p.setDefaultStar(0);
                        mainActivity.changeSettings();
                        parseJsonToDB.setDefaultStarredPresentation(p);
                    } else if (id > -1 && p.getStarred() == 1
                            ) {
                        // The previous default is loaded by its id and saved with its flag set to
                        // 0 before the new default is saved, so only one default is kept.
                        Presentation presentation = parseJsonToDB.getPresentation(id);
                        presentation.setDefaultStar(0);
                        parseJsonToDB.setDefaultStarredPresentation(presentation);
                        p.setDefaultStar(1);
                        parseJsonToDB.setDefaultStarredPresentation(p);
                    } else if (p.getStarred() == 1) {
                        p.setDefaultStar(1);
                        parseJsonToDB.setDefaultStarredPresentation(p);
                    } else {
                        Toast.makeText(getActivity().getApplicationContext(), R.string.warningPresFav, Toast.LENGTH_LONG).show();
                    }
                    // The list is reloaded so the row changes are shown, and a new adapter is
                    // created for it.
                    presentationList = parseJsonToDB.getAllPrivatePresentations();
                    size = presentationList.size();
                    listViewPrivateAdapter = new ListViewAdapter((MainActivity) getActivity(), presentationList, false);
                    listViewPrivateAdapter.notifyDataSetChanged();
                    listViewPrivateAdapter.notifyDataSetInvalidated();
                    listViewPanelPrivate.setAdapter(listViewPrivateAdapter);
                    listViewPanelPrivate.invalidate();
                    // The checked flag is restored at the saved position on the new adapter, and
                    // the list check, so the same row stays highlighted and other actions still
                    // find it.
                    listViewPrivateAdapter.isChecked[checkedId] = true;
                    isChecked[checkedId] = true;
                    listViewPrivateAdapter.notifyDataSetChanged();
                    listViewPanelPrivate.invalidate();
                    listViewPanelPrivate.setItemChecked(checkedId, true);
                    listViewPanelPrivate.setSelection(checkedId);
                } else {
                    Toast.makeText(getActivity().getApplicationContext(), R.string.presDefMsg, Toast.LENGTH_LONG).show();
                }
                listViewPrivateAdapter.notifyDataSetChanged();
            }
        });

        settingsButton.setOnClickListener(new TextView.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                // startFrag 1 is passed so that SettingsActivity can send it back to MainActivity
                // when the user returns.
                intent.putExtra("startFrag", 1);
                startActivity(intent);
            }
        });
    }

    /**
     * Resets the first size flags in both arrays, then notifies the adapter so the row highlights
     * are redrawn.
     */
    private void clearChecked() {
        for (int k = 0; k < size; k++) {
            isChecked[k] = false;
            listViewPrivateAdapter.isChecked[k] = false;
        }
        listViewPrivateAdapter.notifyDataSetChanged();
    }

    //        onResume
    @Override
    public void onResume() {
        super.onResume();
        // The list is rebuilt only when the main activity reports page 1 as the current page;
        // otherwise this call only runs the superclass.
        if (mainActivity.getCurrentPageView() == 1) {
            Log.v(MONALISA, "OnResume PrivateListFrag ");
            ParseJsonToDB parseJsonToDB = new ParseJsonToDB(getActivity());
            presentationList = parseJsonToDB.getAllPrivatePresentations();
            if (presentationList.size() > -1) {
                //presentations list
                listViewPrivateAdapter = new ListViewAdapter(mainActivity, presentationList, false);
                listViewPanelPrivate.setAdapter(listViewPrivateAdapter);
                size = presentationList.size();
                listViewPanelPrivate.invalidate();
            }
            // The array is only reallocated when the list has grown, for example from 5 to 7 rows;
            // a larger old array is kept, since clearChecked only touches the first size entries.
            if (isChecked.length < presentationList.size()) {
                isChecked = new Boolean[presentationList.size()];
            }
            clearChecked();
            reloadBar();
        }
    }
}
