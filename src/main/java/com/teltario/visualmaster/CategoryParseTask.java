package com.teltario.visualmaster;

import android.os.AsyncTask;
import android.os.Bundle;

import java.io.IOException;
import java.util.ArrayList;

import org.jsoup.helper.b;
import org.jsoup.nodes.Document;
import org.jsoup.select.a;
import org.jsoup.select.r;

public final class CategoryParseTask extends AsyncTask<String, Void, ArrayList<Bundle>> {
    private final CategoryParseCallback callback;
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
                doc = b.d(strUrl).g();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (doc == null) {
                android.util.Log.e("VisualMasterParseTask", "[doInBackground] fail to retrieve url: " + strUrl);
                Bundle data = new Bundle();
                data.putBoolean("is_successful", false);
                data.putString("package_name", pkgName);
                results.add(data);
            } else {
                a.Z("category");
                org.jsoup.nodes.f el = a
                        .a(new r("category"), doc)
                        .cb();
                if (el != null) {
                    String link = el.u("href");
                    String catId = link.substring(21, link.length());
                    String trans = el.U();
                    Bundle data = new Bundle();
                    data.putBoolean("is_successful", true);
                    data.putString("package_name", pkgName);
                    data.putString("category_id", catId);
                    data.putString("translation", trans);
                    data.putString("language_id", "en-US");
                    results.add(data);
                }
            }
        }
        return results;
    }
}
