/*
 * Holds one presentation: login, title, URL, description, the JSON it was built from, its feed id
 * and the mode, isStarred and defaultStar flags that the queries in ParseJsonToDB filter on. It
 * has no logic beyond field access, and both full constructors fill the fields through init.
 */
package com.meldavik.monalisa_mobile;

/**
 *  Presentation domain object
 *
 */
class Presentation {

    /**
     * Row id; the constructor without it leaves it at 0.
     */
    private int id;

    /**
     * Id taken from the public feed; entries built from a QR scan use 0.
     */
    private long presentationId;

    private String title;

    private String url;

    private String user;

    private String passwd;

    /**
     * 1 for scanned entries and 0 for feed entries, matching the mode filters in ParseJsonToDB.
     */
    private int mode;

    /**
     * Stored as int because queries compare it with 1, so it acts as a 0/1 flag.
     */
    private int isStarred;

    /**
     * Combined with isStarred = 1 to pick the default presentation.
     */
    private int defaultStar;

    /**
     * JSON text of the object the entry was built from.
     */
    private String json;

    private String desc;

    /**
     * Leaves every field at its default: null strings and zero numbers.
     */
    Presentation() {
    }

    /**
     * Same as the constructor below, but also sets the row id.
     */
    Presentation(int idD, String userA, String passwdA, int modeA, int isStarredA,
                 int defaultStarA, String titleA, String urlA, String descA, String jsonA,
                 long presentationIdA) {
        this.id = idD;
        init(userA, passwdA, modeA, isStarredA, defaultStarA, titleA, urlA, descA, jsonA,
                presentationIdA);
    }

    Presentation(String userA, String passwdA, int modeA, int isStarredA,
                 int defaultStarA, String titleA, String urlA, String descA, String jsonA,
                 long presentationIdA) {
        init(userA, passwdA, modeA, isStarredA, defaultStarA, titleA, urlA, descA, jsonA,
                presentationIdA);
    }

    /**
     * Shared by both constructors so they assign the same ten fields; parameter order differs from
     * field order, with user first and presentationId last.
     */
    private void init(String userA, String passwdA, int modeA, int isStarredA,
                      int defaultStarA, String titleA, String urlA, String descA, String jsonA,
                      long presentationIdA) {
        this.user = userA;
        this.passwd = passwdA;
        this.mode = modeA;
        this.isStarred = isStarredA;
        this.defaultStar = defaultStarA;
        this.title = titleA;
        this.url = urlA;
        this.desc = descA;
        this.json = jsonA;
        this.presentationId = presentationIdA;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    String getUrl() {
        return url;
    }

    void setUrl(String url) {
        this.url = url;
    }

    String getUser() {
        return user;
    }

    void setUser(String user) {
        this.user = user;
    }

    String getPasswd() {
        return passwd;
    }

    void setPasswd(String passwd) {
        this.passwd = passwd;
    }

    int getStarred() {
        return isStarred;
    }

    void setStarred(int isStarred) {
        this.isStarred = isStarred;
    }

    int getMode() {
        return mode;
    }

    void setMode(int mode) {
        this.mode = mode;
    }

    String getJson() {
        return json;
    }

    void setJson(String json) {
        this.json = json;
    }

    String getDesc() {
        return desc;
    }

    void setDesc(String desc) {
        this.desc = desc;
    }

    int getDefaultStar() {
        return defaultStar;
    }

    void setDefaultStar(int defaultStar) {
        this.defaultStar = defaultStar;
    }

    long getPresentationId() {
        return presentationId;
    }

    void setPresentationId(long presentationId) {
        this.presentationId = presentationId;
    }

}
