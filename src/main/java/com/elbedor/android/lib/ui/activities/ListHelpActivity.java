/*
 * Scans the help directory for the device's help language once at creation and reads each page's
 * title for its row. It keeps the file names in a parallel list, so a row's position picks its
 * file. getHelpDirectory is shared with ViewHelpActivity, which builds the page's asset URL from
 * it.
 */
package com.elbedor.android.lib.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.common.helpers.FileHelper;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lists the help topics, the pages in assets/help/&lt;language&gt;/ in the order of their file
 * names, each by its title; a topic opens in ViewHelpActivity.
 */
public class ListHelpActivity extends ElbedorActivity implements AdapterView.OnItemClickListener {

    /**
     * DOTALL lets a title span lines; the reluctant group stops at the first closing tag.
     */
    private static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL);

    /**
     * Same order and length as the titles, so a list position indexes both.
     */
    private final List<String> files = new ArrayList<>();

    static String getHelpDirectory() {
        // Ends with a slash so a file name can be appended directly.
        return "help/" + DeviceHelper.getHelpAndCopyrightLanguage().getLang() + "/";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_help);
        setTitle(R.string.help);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        List<String> titles = new ArrayList<>();
        try {
            String dir = getHelpDirectory();
            // AssetManager.list takes the directory without its trailing slash, so "help/<lang>/"
            // becomes "help/<lang>".
            for (String file : getAssets().list(dir.substring(0, dir.length() - 1))) {
                Matcher title = TITLE.matcher(FileHelper.getAssetsFileAsString(this, dir + file));
                files.add(file);
                // A page without a title tag is listed by its file name.
                titles.add(title.find() ? title.group(1).trim() : file);
            }
        } catch (IOException e) {
            Logger.e("ListHelpActivity.onCreate", e);
        }
        ListView list = (ListView) findViewById(R.id.list_help_list);
        // Moves the first row below the top inset reported by the tint manager's config.
        list.setPadding(0, tintManager.getConfig().getPixelInsetTop(true), 0, 0);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, ViewHelpActivity.class);
        intent.putExtra(ViewHelpActivity.EXTRA_HELPFILE, files.get(position));
        startActivity(intent);
    }
}
