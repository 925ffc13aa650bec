/*
 * Binds MainActivity's list of Presentation rows, showing the title, the description, a star
 * toggle and a marker for the default starred presentation. Tapping a star reloads that
 * presentation from the database and flips its starred flag. The change is written back through
 * ParseJsonToDB, and for mode 0 the favourites table is also updated. Unstarring also clears the
 * default flag and, when the adapter shows favourites, removes the row. isChecked runs in parallel
 * with data by position and marks the highlighted rows.
 */
package com.meldavik.monalisa_mobile;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

class ListViewAdapter extends BaseAdapter {

    private MainActivity activity;
    private List<Presentation> data;
    private LayoutInflater inflater = null;
    private Boolean fav;
    private static final String MONALISA = "MONALISA";

    /**
     * Created all false, and only when the list is non-null. It is sized once in the constructor
     * and is not shrunk when rows are removed, so getView checks its length before reading it.
     */
    public Boolean[] isChecked;

    ListViewAdapter(MainActivity a, List<Presentation> d, Boolean fav) {
        activity = a;
        data = d;
        this.fav = fav;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (d != null) {
            isChecked = new Boolean[d.size()];
            for (int k = 0; k < d.size(); k++)
                isChecked[k] = false;
        }

    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return data.get(position);
    }

    /**
     * The row id is simply its position.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (inflater == null)
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A recycled row view is reused; otherwise one is inflated with no parent.
        if (vi == null)
            vi = inflater.inflate(R.layout.listview_basic_adapter, null);

        // The icon font is loaded on each bind so the fa_star strings render as star glyphs.
        Typeface font = Typeface.createFromAsset(activity.getAssets(), "fonts/fontawesome-webfont.ttf");

        TextView titleTextView = vi.findViewById(R.id.titleTextView);
        TextView descTextView = vi.findViewById(R.id.descTextView);
        final TextView starTextView = vi.findViewById(R.id.starTextView);
        final TextView defaultStarAddTextView = vi.findViewById(R.id.defaultStarAddTextView);

        starTextView.setTypeface(font);
        defaultStarAddTextView.setTypeface(font);

        final Presentation oneRow = data.get(position);

        titleTextView.setText(oneRow.getTitle());

        // An empty description shows the placeholder "Presentation".
        if (oneRow.getDesc().isEmpty()) {
            descTextView.setText("Presentation");
        } else {
            descTextView.setText(oneRow.getDesc());
        }

        // Only a starred value of 1 shows the filled gold star; any other value shows the grey
        // outline.
        if (oneRow.getStarred() == 1) {
            starTextView.setText(R.string.fa_star);
            starTextView.setTextColor(ContextCompat.getColor(activity, R.color.star));
        } else {
            starTextView.setText(R.string.fa_star_o);
            starTextView.setTextColor(ContextCompat.getColor(activity, R.color.greyStar));
        }

        starTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final ParseJsonToDB parseJsonToDB = new ParseJsonToDB(view.getContext());
                // The stored record is looked up by mode, user and password, so the toggle acts on
                // the database state rather than on this row's copy.
                int id = parseJsonToDB.getPresentationId(oneRow.getMode(), oneRow.getUser(), oneRow.getPasswd());
                Log.v(MONALISA, "ID star " + id);
                Presentation tempPres = parseJsonToDB.getPresentation(id);

                if (tempPres.getStarred() == 0) {
                    tempPres.setStarred(1);
                    parseJsonToDB.setStarredPresentation(tempPres);
                    if (tempPres.getMode() == 0) {
                        parseJsonToDB.updateFavTable(tempPres);
                    }
                    starTextView.setText(R.string.fa_star);
                    starTextView.setTextColor(ContextCompat.getColor(activity, R.color.star));
                    data.get(position).setStarred(1);
                    notifyDataSetChanged();
                } else {
                    // Unstarring the default presentation warns the user and calls changeSettings
                    // before the flags are cleared.
                    if (tempPres.getDefaultStar() == 1) {
                        Toast.makeText(activity, "Your default presentation has been turn off. Select one from fav presentations.", Toast.LENGTH_LONG).show();
                        activity.changeSettings();
                    }
                    // The in-memory row is changed first so the list redraws at once, and then the
                    // same change is written to the database.
                    data.get(position).setStarred(0);
                    data.get(position).setDefaultStar(0);
                    notifyDataSetChanged();
                    tempPres.setStarred(0);
                    tempPres.setDefaultStar(0);
                    parseJsonToDB.setStarredPresentation(tempPres);
                    if (tempPres.getMode() == 0) {
                        parseJsonToDB.updateFavTable(tempPres);
                    }
                    defaultStarAddTextView.setVisibility(View.INVISIBLE);
                    starTextView.setText(R.string.fa_star_o);
                    starTextView.setTextColor(ContextCompat.getColor(activity, R.color.greyStar));
                    // In the favourites view an unstarred row is removed. For example, unstarring
                    // position 1 of three rows leaves two rows, and the redraw rebinds their
                    // positions.
                    if (fav) {
                        data.remove(position);
                        notifyDataSetChanged();
                    }
                }
            }
        });
        
        // The default marker comes from a fresh DatabaseHandler query on every bind, and the
        // handler is closed straight after.
        DatabaseHandler databaseHandler = new DatabaseHandler(activity);
        boolean isDefault = databaseHandler.checkIfStarredDefault(oneRow);
        databaseHandler.close();
        if (isDefault) {
            defaultStarAddTextView.setVisibility(View.VISIBLE);
        } else {
            defaultStarAddTextView.setVisibility(View.INVISIBLE);
        }

        // A row is highlighted only when its index is within isChecked and marked true; otherwise
        // its background is made transparent, which also clears any highlight left on a recycled
        // view.
        if (isChecked != null && isChecked.length > position && isChecked[position])
            vi.setBackgroundColor(ContextCompat.getColor(activity, R.color.selectedListView));
        else
            vi.setBackgroundColor(Color.TRANSPARENT);

        return vi;
    }
}
