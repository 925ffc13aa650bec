/*
 * Turns presentation JSON from QR scans, manual entry and a public feed into rows of the
 * presentations table, builds JSON and Base64 text for QR codes, and wraps the table and tag
 * queries the screens use. Each method that touches the database first stores a new
 * DatabaseHandler in the shared databaseHandler field, does its work through it and then closes
 * it. Although the class extends DatabaseHandler, its overrides delegate to that separate handler
 * rather than to super. Filtered queries are built by appending a condition to SELECTWHERE.
 */
package com.meldavik.monalisa_mobile;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class responsible for JSON adding to SQLite
 *
 */
class ParseJsonToDB extends DatabaseHandler {


    /**
     * Log tag shared by every log line in this class.
     */
    private static final String MONALISA = "MONALISA";
    /**
     * Callers append a bare condition such as "mode=1", so the trailing space after WHERE must
     * stay.
     */
    private final static String SELECTWHERE = "SELECT * FROM " +
            "presentations WHERE ";
    /**
     * Reassigned to a fresh handler at the start of each database method, so it is not meant to
     * stay open between calls.
     */
    private DatabaseHandler databaseHandler;
    /**
     * Used both to open handlers and to show Toast messages.
     */
    private Context context;

    /**
     * The superclass gets the same context, which lets inherited methods such as
     * checkIfRowExistsInTableFav run on this object.
     */
    ParseJsonToDB(Context attachActivityContext) {
        super(attachActivityContext);
        context = attachActivityContext;
    }

    /**
     * Adds new presentation from JSON
     *
     * @param json JSON content from QR Code
     */
    void addPresentation(String json) {

        Log.v(MONALISA, "JSON 0 length = " + json.length());
        // The first three characters are dropped before parsing, so json must be at least three
        // characters long or substring throws; createFullJsonToQrCode prepends a prefix of exactly
        // that length.
        String subJson = json.substring(3);
        Log.v(MONALISA, "ADD length = " + subJson.length());
        // A parse failure is only logged; jsonObj stays null and the else branch asks the user to
        // scan again.
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject(subJson);
        } catch (JSONException e) {
            Log.e(MONALISA, "JSONException", e);
        }
        // "desc" is not checked here, yet getString("desc") below throws when it is absent, which
        // lands in the catch and skips the insert.
        if (jsonObj != null && jsonObj.has("url") && jsonObj.has("title") &&
                jsonObj.has("user") && jsonObj.has("passwd")) {
            String title = null;
            try {

                title = jsonObj.getString("title");
                String url = jsonObj.getString("url");
                String user = jsonObj.getString("user");
                String passwd = jsonObj.getString("passwd");
                String desc = jsonObj.getString("desc");
                // Scanned entries get mode 1, are neither starred nor default, have presentationId
                // 0 and keep the re-serialised JSON.
                Presentation aPresentation = new Presentation(user, passwd, 1, 0, 0,
                        title, url, desc, jsonObj.toString(), 0);

                Log.v(MONALISA, "ADD new entry item = " + aPresentation.getUrl() + " " + aPresentation.getMode());
                databaseHandler = new DatabaseHandler(context);
                // Duplicates are decided by checkIfExists; a duplicate only produces a Toast and
                // nothing is written.
                if (!databaseHandler.checkIfExists(aPresentation)) {
                    databaseHandler.addPresentation(aPresentation);
                } else {
                    Toast.makeText(context, "Presentation already added", Toast.LENGTH_LONG).show();
                }

            } catch (JSONException e) {
                Log.e(MONALISA, "JSONException", e);
            }
            // The handler is not created yet if parsing failed before it
            if (databaseHandler != null) {
                Log.v(MONALISA, "ADD pres " + title + " " + databaseHandler.getPresentationsCount());
                databaseHandler.close();
            }
        } else {
            Toast.makeText(context, "Try one more time to scan", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Adds presentation entered manually
     *
     * @param presentation new entry in SQLite
     * @return false - if username is duplicated
     */
    boolean addPresentationManual(Presentation presentation) {

        // Stays true unless the duplicate check rejects the entry.
        boolean isEveryMethodOK = true;

        // A duplicate is reported both by the Toast and by the false return value.
        databaseHandler = new DatabaseHandler(context);
        if (!databaseHandler.checkIfExists(presentation)) {
            databaseHandler.addPresentation(presentation);
        } else {
            isEveryMethodOK = false;
            Toast.makeText(context, "Username is already used in another " +
                    "presentation", Toast.LENGTH_LONG).show();
        }
        databaseHandler.close();
        return isEveryMethodOK;

    }


    /**
     * Creating full JSON for QR
     * Each JSON is converted to Base64, which helps
     * in QR scaning by our app
     *
     * @param encodedJSON JSON which will be encoded
     * @return Base64 of encodeJSON
     */
    String createFullJsonToQrCode(String encodedJSON) {

        // Three-character prefix placed before the JSON; its length matches the three characters
        // addPresentation strips from its input.
        String name = ";}]";
        encodedJSON = name + encodedJSON;
        // Empty default means that if UTF-8 were unavailable the result would encode zero bytes
        // instead of failing.
        byte[] data = {};
        try {
            data = encodedJSON.getBytes("UTF-8");
        } catch (UnsupportedEncodingException ex) {
            Log.e(MONALISA, "createFullJsonToQrCode", ex);
        }
        // DEFAULT flags wrap long output with line breaks; the returned text is what goes into the
        // QR code.
        String base64Json = Base64.encodeToString(data, Base64.DEFAULT);
        return base64Json;
    }

    /**
     * Creating partial JSON for QR
     *
     * @param title  Title of QR
     * @param url    URL of QR
     * @param user   Username of QR
     * @param passwd Password of QR
     * @param desc   Description of QR
     * @return Partial JSOn
     */
    String createJsonToPres(String title, String url, String user,
                            String passwd,
                            String desc) {

        // Uses the same five keys addPresentation reads; the result is plain JSON without the
        // prefix or Base64 step, and a failed put is only logged, so that field may be missing.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("title", title);
            jsonObject.put("url", url);
            jsonObject.put("user", user);
            jsonObject.put("passwd", passwd);
            jsonObject.put("desc", desc);
        } catch (JSONException exc) {
            Log.e(MONALISA, "JSONException", exc);
        }
        return jsonObject.toString();
    }

    /**
     * Method to add public presentations from JSON
     *
     * @param json JSON with list of presentation in string FORMAT
     * @throws JSONException Raise, if JSON invalid
     */
    void addPresentationsToPublic(String json) throws JSONException {
        // Opened before parsing, so a JSONException thrown below leaves this handler unclosed.
        databaseHandler = new DatabaseHandler(context);

        // Expected shape is {"monalisa":{"channel":{"item":[...]}}}; each level is re-parsed from
        // its toString, and a missing key throws JSONException to the caller.
        JSONObject mainObject = new JSONObject(json);
        JSONObject mainJSONObject = new JSONObject(mainObject.get("monalisa").toString());
        JSONObject mainJSONObject2 = new JSONObject(mainJSONObject.get("channel").toString());
        JSONArray items = new JSONArray(mainJSONObject2.get("item").toString());

        Log.v(MONALISA, "ADD JSON items count = " + items.length());
        // Tag mappings are cleared before the loop, so after a full run the tag table holds only
        // the tags of this feed's items.
        databaseHandler.deleteTagTab();
        for (int i = 0; i < items.length(); i++) {
            JSONObject jsonObject = items.getJSONObject(i);
            // An item missing any required key shows a Toast and stops the loop; items inserted
            // before it stay. "desc" is read but not checked, so its absence throws out of the
            // method.
            if (jsonObject.has("url") && jsonObject.has("title") &&
                    jsonObject.has("user") && jsonObject.has("passwd") && jsonObject.has("id")) {
                String title = jsonObject.getString("title");
                String url = jsonObject.getString("url");
                String user = jsonObject.getString("user");
                String passwd = jsonObject.getString("passwd");
                String desc = jsonObject.getString("desc");
                String presentationId = jsonObject.getString("id");
                String tag = "";
                if (jsonObject.has("tag")) {
                    tag = jsonObject.getString("tag");
                }
                // Feed entries get mode 0, are neither starred nor default, and carry the feed id;
                // Long.parseLong throws NumberFormatException if "id" is not a whole number.
                Presentation aPresentation = new Presentation(user, passwd, 0, 0, 0,
                        title, url, desc, jsonObject.toString(), Long.parseLong(presentationId));
                databaseHandler.addPresentation(aPresentation);
                Log.v(MONALISA, "ADD pres " + title + " " + databaseHandler.getPresentationsCount());
                // Items without a "tag" key keep the empty string and get no tag mapping.
                if (!"".equals(tag)) {
                    Log.v(MONALISA, "TAG MAP pres " + presentationId + " tag->" + tag);
                    databaseHandler.addTagToTab(presentationId, tag);
                }
            } else {
                Toast.makeText(context, "Try one more time to scan", Toast.LENGTH_LONG).show();
                break;
            }
        }
        databaseHandler.close();
    }

    /**
     * Get all presentations marked in app as favourite
     */
    List<Presentation> getAllStarredPresentations() {
        databaseHandler = new DatabaseHandler(context);
        Log.v(MONALISA, "ADD pres all starred");
        // Starred rows are those whose isStarred flag is 1.
        String selectQuery = SELECTWHERE + "isStarred=1";
        List<Presentation> presentationList = databaseHandler.getAllPresentations(selectQuery);
        databaseHandler.close();
        return presentationList;
    }

    /**
     * Get all presentations base on their source -> private ones
     */
    List<Presentation> getAllPrivatePresentations() {
        databaseHandler = new DatabaseHandler(context);
        Log.v(MONALISA, "ADD pres all private");
        // mode 1 is the value addPresentation gives to scanned entries.
        String selectQuery = SELECTWHERE + "mode=1";
        List<Presentation> presentationList = databaseHandler.getAllPresentations(selectQuery);
        databaseHandler.close();
        return presentationList;
    }

    /**
     * Get all presentations base on their source -> public ones
     */
    List<Presentation> getAllPublicPresentations() {
        databaseHandler = new DatabaseHandler(context);
        Log.v(MONALISA, "ADD pres all public");
        // mode 0 is the value addPresentationsToPublic gives to feed entries.
        String selectQuery = SELECTWHERE + "mode=0";
        List<Presentation> presentationList = databaseHandler.getAllPresentations(selectQuery);
        databaseHandler.close();
        return presentationList;
    }

    /**
     * Get all presentations base with star
     */
    List<Presentation> getAllPresentations() {
        databaseHandler = new DatabaseHandler(context);
        Log.v(MONALISA, "ADD pres all");
        String selectQuery = SELECTWHERE + "isStarred=1";
        List<Presentation> presentationList = databaseHandler.getAllPresentations(selectQuery);
        databaseHandler.close();
        return presentationList;
    }

    /**
     * Get all tags.
     */
    String[] getAllTags() {
        databaseHandler = new DatabaseHandler(context);
        Log.v(MONALISA, "ADD pres all tags 1");
        String selectQuery = "SELECT * FROM " +
                "presentationsPublicTag";
        // Reads the whole presentationsPublicTag table; how rows become strings is up to
        // DatabaseHandler.getAllTags.
        String[] tags = databaseHandler.getAllTags(selectQuery);
        databaseHandler.close();
        return tags;
    }

    /**
     * Get all tags as a list.
     */
    private List<String> getAllTagsList() {
        databaseHandler = new DatabaseHandler(context);
        Log.v(MONALISA, "ADD pres all tags 2");
        String selectQuery = "SELECT * FROM " +
                "presentationsPublicTag";
        // List form lets checkTags and filterTags use contains and indexOf.
        List<String> tags = databaseHandler.getAllTagsList(selectQuery);
        databaseHandler.close();
        return tags;
    }

    /**
     * Updates the star state of a presentation
     *
     * @param presentation presentation that should be marked with star
     */
    void setStarredPresentation(Presentation presentation) {
        databaseHandler = new DatabaseHandler(context);
        // Only persists what the caller already set on presentation; this method changes no field
        // itself.
        databaseHandler.updatePresentation(presentation);
        databaseHandler.close(); // Closing database connection
        Log.v(MONALISA, "ADD pres update " + presentation.getTitle());
    }

    /**
     * Adds presentation to favourite table, or removes it if it is already there
     *
     * @param presentation presentation which need to be updated
     */
    void updateFavTable(Presentation presentation) {
        databaseHandler = new DatabaseHandler(context);
        // Toggle: the check runs through the inherited method on this object, and any result other
        // than -1 counts as present, so the row is deleted; otherwise it is added.
        if (checkIfRowExistsInTableFav(Long.valueOf(presentation.getPresentationId())) != -1) {
            databaseHandler.deletePresentationFav(presentation.getPresentationId());

        } else {
            databaseHandler.addPresentationToFavTab(presentation);
        }
        databaseHandler.close();
    }

    /**
     * Sets presentation as default.
     *
     * @param presentation presentation marked as default
     */
    void setDefaultStarredPresentation(Presentation presentation) {
        databaseHandler = new DatabaseHandler(context);
        // The update result is only logged, not returned.
        int isCorrect = databaseHandler.updatePresentation(presentation);
        databaseHandler.close(); // Closing database connection
        Log.v(MONALISA, "ADD pres update with default star -> " + presentation.getTitle() +
                " >>" + presentation.getDefaultStar() + " >>" + isCorrect);
    }

    /**
     * Delete all presentation from app base on one source
     *
     * @param mode source of presentations to delete
     */
    void deleteModePresentations(int mode) {

        databaseHandler = new DatabaseHandler(context);
        databaseHandler.deleteModePresentation(mode);
        databaseHandler.close(); // Closing database connection
        Log.v(MONALISA, "ADD pres delete mode " + " " + mode);

    }

    //get next presentation Id
    int getNextPresentationStarredId(int presentationId) {
        databaseHandler = new DatabaseHandler(context);
        // The next, previous, first and last helpers all pass this same isStarred = 1 query, so
        // navigation moves only through starred presentations.
        String selectQuery = SELECTWHERE + "isStarred = 1";
        int id = databaseHandler.getNextPresentationId(presentationId, selectQuery);
        databaseHandler.close();
        return id;
    }

    //get default presentation Id
    int getDefaultPresentationStarredId() {
        databaseHandler = new DatabaseHandler(context);
        // The default is the starred row whose defaultStar is also 1; this variant returns an int,
        // while the two below return a long.
        String selectQuery = SELECTWHERE + "isStarred = 1 AND defaultStar = 1";
        int id = databaseHandler.getDefaultPresentationId(selectQuery);
        databaseHandler.close();
        return id;
    }

    //get default presentation Id
    long getDefaultPresentationStarredIdPres() {
        databaseHandler = new DatabaseHandler(context);
        // The readable database is opened here and passed in; closing the handler afterwards also
        // closes it.
        SQLiteDatabase sqLiteDatabase = databaseHandler.getReadableDatabase();
        String selectQuery = SELECTWHERE + "isStarred = 1 AND defaultStar = 1";
        long id = databaseHandler.getDefaultPresentationIdPres(selectQuery, sqLiteDatabase);
        databaseHandler.close();
        return id;
    }

    //get default presentation Id public
    long getDefaultPresentationPublicStarredId() {
        databaseHandler = new DatabaseHandler(context);
        SQLiteDatabase sqLiteDatabase = databaseHandler.getReadableDatabase();
        // Same default lookup, narrowed to mode 0 feed entries.
        String selectQuery = SELECTWHERE +
                "isStarred = 1 AND defaultStar = 1 AND mode = 0";
        long id = databaseHandler.getDefaultPresentationIdPres(selectQuery, sqLiteDatabase);
        databaseHandler.close();
        return id;
    }

    //get previous presentation Id
    int getPrevPresentationStarredId(int presentationId) {
        databaseHandler = new DatabaseHandler(context);
        String selectQuery = SELECTWHERE + "isStarred = 1";
        int id = databaseHandler.getPrevPresentationId(presentationId, selectQuery);
        databaseHandler.close();
        return id;
    }

    //get first presentation Id
    int getFirstPresentationStarredId() {
        databaseHandler = new DatabaseHandler(context);
        String selectQuery = SELECTWHERE + "isStarred = 1";
        int id = databaseHandler.getFirstPresentationId(selectQuery);
        databaseHandler.close();
        return id;
    }

    //get last presentation Id
    int getLastPresentationStarredId() {
        databaseHandler = new DatabaseHandler(context);
        String selectQuery = SELECTWHERE + "isStarred = 1";
        int id = databaseHandler.getLastPresentationId(selectQuery);
        databaseHandler.close();
        return id;
    }

    /**
     * Update PublicTag Tab with FAV.
     */
    @Override
    void updatePublicWithFavTable() {
        Log.v(MONALISA, "MONAMONA 33 update");
        databaseHandler = new DatabaseHandler(context);
        // Runs the separate handler's version, not the inherited one.
        databaseHandler.updatePublicWithFavTable();
        databaseHandler.close();
    }

    Boolean checkTags(String tags) {
        Log.v(MONALISA, "MONAMONA 1 " + tags);
        // split takes a regex, so the bar is escaped to split on a literal "|"; for example
        // "art|tech" gives ["art", "tech"].
        String[] tTags = tags.split("\\|");
        // true only if every piece is a known tag: with known tags [art, news], "art|tech" stops
        // at "tech" and returns false. An empty input splits to one "" piece, which must itself be
        // a known tag.
        Boolean ok = true;
        List<String> realTags = getAllTagsList();
        for (String tOne : tTags) {
            Log.v(MONALISA, "MONAMONA " + tOne + " " + realTags.contains(tOne));
            if (!realTags.contains(tOne)) {
                ok = false;
                break;
            }
        }
        return ok;
    }

    List<String> filterTags(String tags) {
        Log.v(MONALISA, "MONAMONA 2 " + tags);
        String[] tTags = tags.split("\\|");
        List<String> filTags = new ArrayList<>();
        List<String> realTags = getAllTagsList();
        for (String tOne : tTags) {
            Log.v(MONALISA, "MONAMONA " + tOne + " " + realTags.contains(tOne));
            if (realTags.contains(tOne)) {
                // Keeps the position of each known tag in realTags, as text and in input order,
                // dropping unknown pieces: with known tags [art, news, tech], "tech|x|art" gives
                // ["2", "0"]. With repeated tags indexOf gives the first position.
                filTags.add(String.valueOf(realTags.indexOf(tOne)));
            }
        }
        return filTags;
    }

    @Override
    List<Presentation> getPresentationsWithTag(String tag) {
        Log.v(MONALISA, "MONAMONA 2 " + tag);
        databaseHandler = new DatabaseHandler(context);
        // Filtering by tag is done entirely by the handler's getPresentationsWithTag.
        List<Presentation> presentationList = databaseHandler.getPresentationsWithTag(tag);
        databaseHandler.close();
        return presentationList;
    }

    @Override
    Presentation getPresentationPublic(long idPres) {
        databaseHandler = new DatabaseHandler(context);
        // Looks the entry up by the long id it is stored under.
        Presentation presentation = databaseHandler.getPresentationPublic(idPres);
        databaseHandler.close();
        return presentation;
    }

    @Override
    int updatePresentation(Presentation presentation) {
        databaseHandler = new DatabaseHandler(context);
        // Returns whatever count or status the handler's updatePresentation reports.
        int ans = databaseHandler.updatePresentation(presentation);
        databaseHandler.close();
        return ans;
    }

}
