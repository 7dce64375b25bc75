/*
 * Fetches each given package's store details page in the background and reads its first category
 * link, producing one Bundle per package that onPostExecute hands to the callback on the main
 * thread. Every bundle carries is_successful and package_name. Only successful ones add
 * category_id, translation and language_id.
 */
package com.teltario.visualmaster;

import android.os.AsyncTask;
import android.os.Bundle;

import java.io.IOException;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public final class CategoryParseTask extends AsyncTask<String, Void, ArrayList<Bundle>> {
    private final CategoryParseCallback callback;
    /**
     * Bundles accumulate here, in input order, across all packages passed to one execution.
     */
    private final ArrayList<Bundle> results;

    public CategoryParseTask(CategoryParseCallback callback) {
        this.callback = callback;
        this.results = new ArrayList<Bundle>();
    }

    @Override
    protected final ArrayList<Bundle> doInBackground(String... params) {
        return parseCategories(params);
    }

    @Override
    protected final void onPostExecute(ArrayList<Bundle> result) {
        callback.onTaskCompleted(result);
    }

    private ArrayList<Bundle> parseCategories(String... params) {
        for (String pkgName : params) {
            String strUrl = "https://play.google.com/store/apps/details?id=" + pkgName + "&hl=en-US";
            android.util.Log.d("VisualMasterParseTask", "[doInBackground] parse url: " + strUrl);
            Document doc = null;
            try {
                doc = Jsoup.connect(strUrl).get();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A failed fetch still yields a bundle, so the callback hears about every requested
            // package.
            if (doc == null) {
                android.util.Log.e("VisualMasterParseTask", "[doInBackground] fail to retrieve url: " + strUrl);
                Bundle data = new Bundle();
                data.putBoolean("is_successful", false);
                data.putString("package_name", pkgName);
                results.add(data);
            } else {
                Element el = doc.getElementsByClass("category").first();
                if (el != null) {
                    String link = el.attr("href");
                    // The category id is whatever follows the first 21 characters of the link's
                    // href.
                    String catId = link.substring(21, link.length());
                    String trans = el.text();
                    Bundle data = new Bundle();
                    data.putBoolean("is_successful", true);
                    data.putString("package_name", pkgName);
                    data.putString("category_id", catId);
                    data.putString("translation", trans);
                    // Matches the language requested by the hl parameter in the URL.
                    data.putString("language_id", "en-US");
                    results.add(data);
                } else {
                    Bundle data = new Bundle();
                    data.putBoolean("is_successful", false);
                    data.putString("package_name", pkgName);
                    results.add(data);
                }
            }
        }
        return results;
    }
}
