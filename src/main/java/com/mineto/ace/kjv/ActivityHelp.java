/*
 * Shows a help screen of expandable question-and-answer items read from a bundled JSON asset, with
 * buttons that check or uncheck every item and one that opens an email app chooser for sending
 * suggestions. onCreate builds the list once through loadHelpItems and keeps the adapter in a
 * field, so both check buttons act on the list shown on screen. The email body is built by
 * buildEmailBody at click time, so it reflects the installed version and device when the button is
 * pressed.
 */
package com.mineto.ace.kjv;

import app.bible.ExpandableItem;
import app.bible.ItemListAdapter;
import app.bible.ZoomableActivity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityHelp extends ZoomableActivity {

    private ItemListAdapter adapter;

    /**
     * Expects help.json to be an array of objects, each with a "question" string and an "answer"
     * array of strings; for example [{"question":"Q","answer":["a","b"]}] yields one item with
     * question "Q" and two answer lines, in file order. Any exception while opening or parsing is
     * printed and the items built so far are returned, so a bad third entry leaves a list of the
     * first two and a missing file gives an empty list.
     */
    private List<ExpandableItem> loadHelpItems() {
        List<ExpandableItem> helpList = new ArrayList<>();
        try {
            InputStream is = getAssets().open("help.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            String json = new String(buffer, StandardCharsets.UTF_8);
            JSONArray jsonArray = new JSONArray(json);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                String question = obj.getString("question");
                JSONArray answerArray = obj.getJSONArray("answer");
                List<String> answers = new ArrayList<>();
                for (int j = 0; j < answerArray.length(); j++) {
                    answers.add(answerArray.getString(j));
                }
                helpList.add(new ExpandableItem(question, answers));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return helpList;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        // getSupportActionBar() is called three times here with true as the only argument.
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ListView listView = findViewById(R.id.active_versions_list);
        Button buttonSelectAll = findViewById(R.id.button_select_all);
        Button buttonDeSelectAll = findViewById(R.id.button_de_select_all);

        List<ExpandableItem> helpItems = loadHelpItems();

        // Kept as a field because the select and deselect listeners below call setAllChecked on
        // this same instance.
        adapter = new ItemListAdapter(this, helpItems);
        listView.setAdapter(adapter);

        buttonSelectAll.setOnClickListener(v -> {
            adapter.setAllChecked(true);
        });
        buttonDeSelectAll.setOnClickListener(v -> {
            adapter.setAllChecked(false);
        });

        Button button = findViewById(R.id.buttonSubmitEmailSuggestions);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("plain/text");
                // EXTRA_EMAIL takes an array of recipients; here it holds the single address from
                // resources.
                emailIntent.putExtra(Intent.EXTRA_EMAIL,
                        new String[]{getString(R.string.email_address)});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.my_suggestions_title));
                emailIntent.putExtra(Intent.EXTRA_TEXT, buildEmailBody());

                // This second setType replaces the "plain/text" type set above, so only
                // "message/rfc822" is sent with the intent.
                emailIntent.setType("message/rfc822");
                // The chooser lets the user pick the mail app and is titled from resources;
                // request code 0 is passed with the launch.
                startActivityForResult(Intent.createChooser(emailIntent, getResources()
                        .getString(R.string.choose_mail_app)), 0);
            }
        });


    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button, shown as up in the action bar, closes this screen; the call still falls
        // through to the superclass, whose result is returned.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Produces lines such as "versionName : x" and "versionCode : n", then Build.MODEL, SDK_INT
     * and RELEASE, a blank line, then the suggestions text from resources and another blank line.
     * If the package lookup throws, the two version lines are left out and the exception is
     * logged, but the device lines and text are still added.
     */
    String buildEmailBody(){
        StringBuilder builder = new StringBuilder();

        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionName = info.versionName;
            int versionCode = info.versionCode;
            builder.append("versionName : " + versionName);
            builder.append("\n");
            builder.append("versionCode : " + versionCode);
            builder.append("\n");
        } catch (Exception e) {
            Log.e("VersionInfo", "Exception", e);
        }

        builder.append("Build.MODEL: " + android.os.Build.MODEL).append("\n");
        builder.append("Build.VERSION.SDK_INT : " + android.os.Build.VERSION.SDK_INT).append("\n");
        builder.append("Build.VERSION.RELEASE : " + android.os.Build.VERSION.RELEASE).append("\n").append("\n");


        builder.append(getString(R.string.suggestions_email_body)).append("\n").append("\n");

        return builder.toString();
    }

}
