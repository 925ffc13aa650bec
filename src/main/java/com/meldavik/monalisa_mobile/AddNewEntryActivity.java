/*
 * Shows a form for a new presentation entry and saves it through ParseJsonToDB when the add button
 * is pressed. onCreate finds the five fields, blanks them and gives each a watcher that removes
 * its error once text is typed. The add button saves only after checkIfFilledEditText passes; it
 * then builds a JSON string and a Presentation from the same field values. Both cancel and a
 * successful save go through onBackPressed, which closes this screen and brings MainActivity
 * forward with a "startFrag" extra of 1.
 */
package com.meldavik.monalisa_mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class AddNewEntryActivity extends Activity {

    private EditText editTextTitle, editTextDesc, editTextURL, editTextUsername, editTextPass;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new_entry);

        editTextTitle = findViewById(R.id.editTextTitle);
        editTextDesc = findViewById(R.id.editTextDesc);
        editTextURL = findViewById(R.id.editTextURL);
        editTextUsername = findViewById(R.id.editTextUsername);
        editTextPass = findViewById(R.id.editTextPass);

        // Blanking runs before the watchers are attached, and the watchers act only on non-empty
        // text, so this step never touches error state.
        clearEditText();
        clearError(editTextTitle);
        clearError(editTextDesc);
        clearError(editTextURL);
        clearError(editTextUsername);
        clearError(editTextPass);

        Button buttonCancelNewEntry = findViewById(R.id.buttonCancelNewEntry);
        Button buttonAddNewEntry = findViewById(R.id.buttonAddNewEntry);

        buttonCancelNewEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        buttonAddNewEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ParseJsonToDB parseJsonToDB = new ParseJsonToDB(getApplicationContext());
                if (checkIfFilledEditText()) {
                    // The JSON gets the values in the order title, URL, username, password,
                    // description, while the Presentation constructor takes username and password
                    // first and also stores the JSON.
                    String json = parseJsonToDB.createJsonToPres(editTextTitle.getText().toString(), editTextURL.getText().toString(),
                            editTextUsername.getText().toString(), editTextPass.getText().toString(), editTextDesc.getText().toString());
                    Presentation p = new Presentation(editTextUsername.getText().toString(), editTextPass.getText().toString(), 1, 0, 0,
                            editTextTitle.getText().toString(), editTextURL.getText().toString(), editTextDesc.getText().toString(), json, 0);
                    Log.v("MONALISA", "ADDNEW " + p.getTitle());
                    // Only a true result shows the toast and leaves the screen; on false the form
                    // stays filled and no message is shown.
                    if (parseJsonToDB.addPresentationManual(p)) {
                        Toast.makeText(getApplicationContext(), "Presentation added", Toast.LENGTH_LONG).show();
                        onBackPressed();
                    }
                }
            }
        });
    }

    private void clearEditText() {
        editTextTitle.setText("");
        editTextDesc.setText("");
        editTextURL.setText("");
        editTextUsername.setText("");
        editTextPass.setText("");
    }


    /**
     * Only title, URL and username are required; description and password may be left empty.
     */
    private boolean checkIfEmptyEditText() {
        return editTextTitle.getText().toString().isEmpty() ||
                editTextURL.getText().toString().isEmpty() ||
                editTextUsername.getText().toString().isEmpty();
    }

    /**
     * Every empty required field gets its own error in one pass, so the user sees all of them at
     * once. The URL format is checked only when none are empty, and true is returned only when
     * that check passes. For example, a URL typed as "example.org" has no scheme, so it gets
     * "Invalid URL" and false is returned.
     */
    private boolean checkIfFilledEditText() {
        boolean result = false;
        if (checkIfEmptyEditText()) {
            if (TextUtils.isEmpty(editTextURL.getText())) {
                editTextURL.setError("URL can not be empty");
            }
            if (TextUtils.isEmpty(editTextTitle.getText())) {
                editTextTitle.setError("Title can not be empty");
            }
            if (TextUtils.isEmpty(editTextUsername.getText())) {
                editTextUsername.setError("Username can not be empty");
            }
        } else {
            if (!URLUtil.isValidUrl(editTextURL.getText().toString())){
                editTextURL.setError("Invalid URL");
            } else {
                result = true;
            }
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The application context is not an activity, so FLAG_ACTIVITY_NEW_TASK is needed to start
        // from it. CLEAR_TOP brings back a MainActivity already on the stack and removes the
        // activities above it.
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_FROM_BACKGROUND);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("startFrag", 1);
        getApplicationContext().startActivity(intent);
    }

    /**
     * The error is removed only when the field holds text, so deleting back to empty does not
     * bring the error back until the next failed check.
     */
    private void clearError(final EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s != null && s.length() > 0) {
                    if (editText.getError() != null) {
                        editText.setError(null);
                    }
                }
            }
        });
    }
}
