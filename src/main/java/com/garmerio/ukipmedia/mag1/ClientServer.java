/*
 * Turns the magazine feed JSON into Magazine, Issue and PDF objects and decides whether a fresh
 * feed differs from what is held. repopulateMagazine parses the feed into a scratch Magazine and
 * compares issues by id and PDFs by name and timestamp against the current one. It deletes or
 * re-downloads stale PDFs through Magazine and Downloader, and only then calls populateMagazine to
 * overwrite the current Magazine from the same JSON. Both paths share addIssues for parsing,
 * imageStandard for image links and beginImageDownloading for Picasso prefetching. Top-level
 * issues carry null magazine fields, while issues under "magazines" carry that entry's name, blurb
 * and links.
 */
package com.garmerio.ukipmedia.mag1;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.garmerio.ukipmedia.mag1.Magazine.Issue;
import com.garmerio.ukipmedia.mag1.Magazine.Issue.PDF;
import com.garmerio.ukipmedia.mag1.util.CommonUtilities;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientServer {
    /**
     * Returns true when the feed has something new: a newer magazine timestamp, an unseen or newer
     * issue, a held issue that vanished, or an unseen or newer PDF. Returns false if a JSON read
     * fails. The Magazine object is rewritten only after every comparison has run.
     */
    boolean repopulateMagazine(Context c, String json, Magazine magazine) throws Exception {
        boolean isNew = false;
        try {
            JSONObject jo = new JSONObject(json);

            String updated_at = jo.getString("updated_at");
            long updated = CommonUtilities.dateStringToNumber(updated_at);

            if (updated > magazine.updated_at)
                isNew = true;

            // This is a scratch copy, so the current magazine stays intact and its old issues and
            // PDFs can still be looked up during the comparisons.
            Magazine m = new Magazine();

            JSONArray jsonIssues = jo.getJSONArray("issues");
            m.issues = new ArrayList<Issue>();
            addIssues(m, jsonIssues, null, null, null, null, null, null);

            // optJSONArray returns null when the key is absent, so a feed without sub-magazines
            // skips this block.
            JSONArray magazines = jo.optJSONArray("magazines");
            if (magazines != null) {
                for (int i = 0; i < magazines.length(); i++) {
                    JSONObject mag = magazines.getJSONObject(i);
                    String image_url = imageStandard(mag.optString("image_url"));
                    String advert_url = mag.optString("advert_click_url");
                    String latest_news_url = mag.optString("latest_news_url");
                    String name = mag.optString("name");
                    String advert_image_url = imageStandard(mag.optString("advert_url"));
                    String blurb = mag.getString("blurb");

                    jsonIssues = mag.getJSONArray("issues");
                    // Image prefetching runs on every poll, before it is known whether anything is
                    // new.
                    beginImageDownloading(c, image_url, advert_image_url, advert_url, latest_news_url);
                    addIssues(m, jsonIssues, image_url, advert_url, blurb, advert_image_url,
                            latest_news_url, name);
                }
            }

            // An issue id missing from the current magazine, or one with a later updated_at, marks
            // the feed as new.
            for (int z = 0; z < m.issues.size(); z++) {
                Issue issue = m.issues.get(z);
                int id = issue.id;
                Issue old_issue = magazine.getIssueById(id);
                long ua = issue.updated_at;
                if (old_issue == null) {
                    isNew = true;
                    continue;
                }
                if (ua > old_issue.updated_at) {
                    isNew = true;
                    continue;
                }
            }

            // Issues held now but absent from the feed mark it new. Their PDF at index
            // Build.getPDFType() is deleted only when the issue has more PDFs than that index;
            // with type 1, an issue needs at least two.
            for (int x = 0; x < magazine.issues.size(); x++) {
                boolean found = false;
                for (int y = 0; y < m.issues.size(); y++) {
                    Issue issue = m.issues.get(y);
                    int id = issue.id;
                    if (id == magazine.issues.get(x).id) {
                        found = true;
                    }
                }
                if (false == found) {
                    if (magazine.issues.get(x).PDFs.size() > Build.getPDFType())
                        Magazine.deletePDFFileFromUrl(
                            magazine.issues.get(x).PDFs.get(Build.getPDFType()).payload_url,
                            true);
                    isNew = true;
                }
            }

            // PDFs are matched by name within the held issue of the same id. A newer PDF whose
            // file is already on the device is deleted, re-queued over Wi-Fi only and announced
            // with UPDATE_UI. A newer PDF that was never downloaded only sets isNew.
            for (int z = 0; z < m.issues.size(); z++) {
                Issue issue = m.issues.get(z);
                ArrayList<PDF> PDFs = issue.PDFs;
                int id = issue.id;
                for (int x = 0; x < PDFs.size(); x++) {
                    PDF pdf = PDFs.get(x);
                    long ua = pdf.updated_at;
                    Issue old_issue = magazine.getIssueById(id);
                    if (old_issue == null)
                        Log.e("UKIPMedia", "Can't find issue with id=" + id);
                    String old_name = pdf.name;
                    boolean found = false;
                    if (old_issue != null && old_issue.PDFs != null) {
                        for (int y = 0; y < old_issue.PDFs.size(); y++) {
                            if (old_name.equals(old_issue.PDFs.get(y).name)) {
                                found = true;
                                if (ua > old_issue.PDFs.get(y).updated_at) {
                                    isNew = true;

                                    // delete pdf from internal storage so we don't get confused and show old business.
                                    // only delete if exists....
                                    if (Magazine.doesPDFExist(old_issue.PDFs.get(y).payload_url,
                                            true)) {
                                        Magazine.deletePDF(old_issue.PDFs.get(y).payload_url);

                                        // Builds the download title. For example, name "Weekly"
                                        // and date line "Issue 4" give "Weekly: Issue 4".
                                        String date_from_to = Magazine.name + ": "
                                                + issue.date_line;
                                        Downloader.startDownload(c,
                                                pdf.payload_url,
                                                date_from_to,
                                                issue.id,
                                                true, // isUpdate
                                                true); // wifi only
                                        // The action string is the package name followed by
                                        // ".UPDATE_UI".
                                        Intent in = new Intent(c.getPackageName() + ".UPDATE_UI");
                                        c.sendBroadcast(in);
                                    }
                                }
                            }
                        }
                    }
                    // A PDF name the old issue lacks counts as new; this includes every PDF of an
                    // issue that was not held before.
                    if (false == found)
                        isNew = true;
                }
            }

        } catch (JSONException j) {
            Log.e("UKIPMedia", "Failed to parse json", j);
            return false;
        }

        // populateMagazine reparses the same JSON into the live magazine, and its boolean result
        // is ignored here.
        if (isNew == true)
            populateMagazine(c, json, magazine);
        return isNew;
    }

    /**
     * Appends one Issue per JSON object to m.issues and tags each with the given magazine fields.
     * id, title, date_line, blurb, image_url and the three timestamps are required, or
     * getInt/getString throw JSONException. Each issue is added before its PDFs are read, so a
     * failing PDF entry leaves the issue in the list with only the PDFs read so far.
     */
    void addIssues(Magazine m, JSONArray jsonIssues, String mag_image_url, String mag_advert_url,
            String mag_blurb, String mag_advert_image_url, String mag_latest_news_url,
            String mag_name) throws JSONException {
        for (int x = 0; x < jsonIssues.length(); x++) {
            // Issue is an inner class of Magazine, and PDF is an inner class of Issue, so each is
            // created through its enclosing instance.
            Issue issue = m.new Issue();
            JSONObject oi = jsonIssues.getJSONObject(x);

            issue.id = oi.getInt("id");
            issue.title = oi.getString("title");
            issue.date_line = oi.getString("date_line");
            issue.blurb = oi.getString("blurb");
            issue.image_url = imageStandard(oi.getString("image_url"));

            issue.mag_image_url = mag_image_url;
            issue.mag_advert_image_url = mag_advert_image_url;
            issue.mag_advert_url = mag_advert_url;
            issue.mag_latest_news_url = mag_latest_news_url;
            issue.mag_name = mag_name;
            issue.mag_blurb = mag_blurb;

            String created_at = oi.getString("created_at");
            issue.created_at = CommonUtilities.dateStringToNumber(created_at);

            String updated_at = oi.getString("updated_at");
            issue.updated_at = CommonUtilities.dateStringToNumber(updated_at);

            String published_at = oi.getString("published_at");
            issue.published_at = CommonUtilities.dateStringToNumber(published_at);
            m.issues.add(issue);

            // "pdfs" is optional. When it is absent the issue gets an empty list rather than null,
            // which lets the comparison loops call size() safely.
            JSONArray PDFs = oi.optJSONArray("pdfs");
            issue.PDFs = new ArrayList<PDF>();
            for (int y = 0; PDFs != null && y < PDFs.length(); y++) {
                PDF pdf = issue.new PDF();
                JSONObject op = PDFs.getJSONObject(y);
                pdf.name = op.getString("name");
                pdf.payload_url = op.getString("payload_url");
                String pdfCreated = op.getString("created_at");
                pdf.created_at = CommonUtilities.dateStringToNumber(pdfCreated);

                String pdfUpdated_at = op.getString("updated_at");
                pdf.updated_at = CommonUtilities.dateStringToNumber(pdfUpdated_at);

                issue.PDFs.add(pdf);
            }
        }
    }

    String imageStandard(String url) {
        String output = null;

        int pos = url.length() - 1;
        if (url.equalsIgnoreCase("null"))
            return null;
        else {
            // Scans back to the last '/', stopping at index 0 at the latest.
            while (pos > 0 && url.charAt(pos) != '/') {
                pos--;
            }

            output = url;

            output = output.substring(0, pos + 1) + "standard_" + output.substring(pos + 1);
        }
        return output;
    }

    /**
     * Overwrites the magazine's fields and issue list from the JSON, then sorts the issues by
     * their natural ordering. Returns true only when at least one issue was loaded. On a
     * JSONException or NullPointerException it logs and returns false, and fields assigned before
     * the failure keep their new values.
     */
    boolean populateMagazine(Context c, String json, Magazine magazine) {
        try {
            JSONObject jo = new JSONObject(json);

            magazine.id = jo.getInt("id");
            magazine.name = jo.getString("name");
            magazine.blurb = jo.getString("blurb");

            String created_at = jo.getString("created_at");
            magazine.created_at = CommonUtilities.dateStringToNumber(created_at);

            String updated_at = jo.getString("updated_at");
            magazine.updated_at = CommonUtilities.dateStringToNumber(updated_at);

            magazine.image_url = imageStandard(jo.optString("image_url"));
            magazine.advert_url = jo.optString("advert_click_url");
            magazine.latest_news_url = jo.optString("latest_news_url");
            magazine.advert_image_url = imageStandard(jo.optString("advert_url"));

            JSONArray jsonIssues = jo.getJSONArray("issues");
            magazine.issues = new ArrayList<Issue>();
            addIssues(magazine, jsonIssues, null, null, null,
                    null, null, null);


            // A missing "magazines" key is logged and treated as an empty array, so only top-level
            // issues are loaded.
            JSONArray magazines = new JSONArray();
            try {
                magazines = jo.getJSONArray("magazines");
            } catch (JSONException j) {
                Log.e("UKIPMedia", "Failed to get json array to populate magazine", j);
            }

            for (int i = 0; i < magazines.length(); i++) {
                JSONObject mag = magazines.getJSONObject(i);
                String image_url = imageStandard(mag.optString("image_url"));
                String advert_image_url = imageStandard(mag.optString("advert_url"));
                String latest_news_url = mag.optString("latest_news_url");
                String name = mag.optString("name");
                String advert_url = mag.optString("advert_click_url");
                String blurb = mag.getString("blurb");

                jsonIssues = mag.getJSONArray("issues");
                beginImageDownloading(c, image_url, advert_image_url, advert_url, latest_news_url);
                addIssues(magazine, jsonIssues, image_url, advert_url, blurb, advert_image_url,
                        latest_news_url, name);
            }

            // Sorting runs after the sub-magazine issues are appended, so top-level and
            // sub-magazine issues share one order.
            Collections.sort(magazine.issues);

        } catch (JSONException j) {
            Log.e("UKIPMedia", "Failed to populate magazine", j);
            return false;
        } catch (NullPointerException j) {
            Log.e("UKIPMedia", "Failed to populate magazine", j);
            return false;
        }

        return magazine.issues.size() > 0;
    }

    /**
     * Queues Picasso fetches with no target so the images are cached before they are displayed.
     */
    private void beginImageDownloading(Context c, String image_url, String advert_image_url,
            String advert_url, String latest_news_url) {
        Picasso.with(c).load(image_url).fetch();
        Picasso.with(c).load(advert_image_url).fetch();
        // Picasso refuses an empty path, and a magazine may leave these links empty.
        if (advert_url.length() > 0)
            Picasso.with(c).load(advert_url).fetch();
        if (latest_news_url.length() > 0)
            Picasso.with(c).load(latest_news_url).fetch();
    }
}
