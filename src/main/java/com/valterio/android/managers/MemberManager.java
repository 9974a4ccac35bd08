/*
 * Talks to the member web service for sign-in, registration, favourite-list management and review
 * submission, and keeps the signed-in user's id, name and chosen favourite list in memory. Each
 * public request checks its arguments and starts an AsyncTask. The task's background step posts a
 * signed form and reads the JSON status, and its post-execute step reports the outcome to the
 * delegate on the UI thread. A successful login fills the user id that the list, item and review
 * tasks sign with. Saving to and loading from WPData preferences happens only through
 * readUserDetails, storeUserDetails, storeFavoriteList and resetUserDetails, which callers must
 * invoke themselves.
 */
package com.valterio.android.managers;

import android.content.Context;
import android.os.AsyncTask;

import com.valterio.android.data.GlobalVariables;
import com.valterio.android.interfaces.MemberServiceDelegate;
import com.valterio.android.objects.FavoriteList;
import com.valterio.android.objects.ProductData;
import com.valterio.android.wordpress.WPData;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemberManager {

    private static MemberManager _sharedManager;

    /**
     * Receives every task result; a task that finishes while this is null reports nothing.
     */
    private MemberServiceDelegate _delegate;

    /**
     * Set by a successful login or by readUserDetails, and cleared by logout.
     */
    private boolean _loggedIn = false;
    private String _userId = null;
    private String _userName = null;
    private String _favoriteListId = null;
    private String _favoriteListName = null;

    public boolean loggedIn(){
        return _loggedIn;
    }

    public String userId(){
        return _userId;
    }

    public String userName(){
        return _userName;
    }

    public String favoriteListId(){
        return _favoriteListId;
    }

    public String favoriteListName(){
        return _favoriteListName;
    }

    /**
     * Updates the in-memory favourite list and saves both of its values; the list must not be
     * null. storeUserDetails does not write these two keys, so this is the only method that saves
     * them.
     */
    public void storeFavoriteList(Context context, FavoriteList list){
        _favoriteListId = list.id;
        _favoriteListName = list.name;
        WPData.setPreferenceForKey(context, _loginFileName, "favorite-list-id", _favoriteListId);
        WPData.setPreferenceForKey(context, _loginFileName, "favorite-list-name", _favoriteListName);

    }

    public void setDelegate(MemberServiceDelegate delegate){
        _delegate = delegate;
    }

    /**
     * Mixed into every request signature but never sent as a form field.
     */
    private final String _securityKey = "SECURITY_KEY_PLACEHOLDER";
    /**
     * Preferences file that holds all five user keys.
     */
    private final String _loginFileName = "member-service.dat";

    public static MemberManager sharedManager(){
        if(_sharedManager == null){
            _sharedManager = new MemberManager();
        }

        return _sharedManager;
    }

    public MemberManager(){

    }

    /**
     * Does nothing when no delegate is set or either credential is null or empty, so the caller
     * gets no callback in those cases.
     */
    public void login(String email, String password){
        if(_delegate == null || email == null || email.length() <= 0 || password == null || password.length() <= 0){
            return;
        }
        new LoginTask().execute(email, password);
    }

    /**
     * Clears memory only. Stored preferences keep their values until resetUserDetails runs, and a
     * later readUserDetails would bring the session back.
     */
    public void logout(){
        _loggedIn = false;
        _userId = null;
        _userName = null;
        _favoriteListId = null;
        _favoriteListName = null;
    }

    public void readUserDetails(Context context){
        // Boolean.parseBoolean gives false for a missing key, so a first run reads as signed out.
        _loggedIn = Boolean.parseBoolean(WPData.getPreferenceForKey(context, _loginFileName, "loggedIn"));
        _userId = WPData.getPreferenceForKey(context, _loginFileName, "userId");
        _userName = WPData.getPreferenceForKey(context, _loginFileName, "userName");
        _favoriteListId = WPData.getPreferenceForKey(context, _loginFileName, "favorite-list-id");
        _favoriteListName = WPData.getPreferenceForKey(context, _loginFileName, "favorite-list-name");
    }

    public void storeUserDetails(Context context){
        WPData.setPreferenceForKey(context, _loginFileName, "loggedIn", _loggedIn ? "true" : "false");
        WPData.setPreferenceForKey(context, _loginFileName, "userId", _userId);
        WPData.setPreferenceForKey(context, _loginFileName, "userName", _userName);
    }

    /**
     * Erases the stored keys without touching the in-memory fields; pair it with logout for a full
     * sign-out.
     */
    public void resetUserDetails(Context context){
        WPData.setPreferenceForKey(context, _loginFileName, "loggedIn", null);
        WPData.setPreferenceForKey(context, _loginFileName, "userId", null);
        WPData.setPreferenceForKey(context, _loginFileName, "userName", null);
        WPData.setPreferenceForKey(context, _loginFileName, "favorite-list-id", null);
        WPData.setPreferenceForKey(context, _loginFileName, "favorite-list-name", null);
    }

    /**
     * Unlike login, this needs no delegate up front, but the outcome is reported only if one is
     * set when the task finishes.
     */
    public void createAccount(String email, String password, String username){
        if(email == null || password == null || username == null || email.length() <= 0 || password.length() <= 0 || username.length() <= 0){
            return;
        }
        new CreateAccountTask().execute(email, password, username);
    }

    /**
     * Nothing is checked here; the task returns before any request when no user id is set, and the
     * delegate then gets false with null lists.
     */
    public void fetchFavoriteLists(){
        new AllListsTask().execute();
    }

    public void createListWithName(String listName){
        if(listName == null || listName.length() <= 0){
            return;
        }
        new CreateListTask().execute(listName);
    }

    public void removeListWithId(String listId){
        if(listId == null || listId.length() <= 0){
            return;
        }
        new RemoveListTask().execute(listId);
    }

    /**
     * The list id is sent as given. A null product id or category id throws NullPointerException
     * on toString.
     */
    public void addProductToList(ProductData productData, String listId){
        if(productData == null){
            return;
        }
        new AddProductTask().execute(productData.getId().toString(), productData.getCategoryId().toString(), listId);
    }

    public void removeProductFromList(ProductData productData, String listId){
        if(productData == null){
            return;
        }
        new RemoveProductTask().execute(productData.getId().toString(), listId);
    }

    /**
     * Rating must not be null, since the comparison unboxes it. A rating of zero or less, or a
     * null title or summary, drops the request without a callback. Null strengths or weaknesses
     * become empty strings, so neither the signature nor the form carries null.
     */
    public void submitReview(ProductData product, Integer rating, String title, String summary, String positive, String negative){
        if(product == null || rating <= 0 || title == null || summary == null){
            return;
        }
        String pos = (positive == null ? "" : positive);
        String neg = (negative == null ? "" : negative);
        new SubmitReviewTask().execute(product.getCategoryId().toString(), product.getId().toString(), rating.toString(), title, summary, pos, neg);
    }

    private class LoginTask extends AsyncTask<String, Void, Void> {

        /**
         * Set in doInBackground and read in onPostExecute on the UI thread once the background
         * step has finished.
         */
        boolean success = false;

        @Override
        protected Void doInBackground(String... strings) {
            String email = strings[0];
            String password = strings[1];

            if(email == null || password == null)
                return null;

            // Whole seconds: integer division turns 5,250 ms into 5.
            Long timestamp = System.currentTimeMillis();
            timestamp = timestamp / 1000;
            String ts = timestamp.toString();

            String baseUrl = GlobalVariables.globalMember + "login";
            // The signature input joins each parameter as key=value with ampersands, in
            // alphabetical order of key, and includes the security key. Its WPData.md5 digest goes
            // out as the ss field, so any change to the keys, their order or their values gives a
            // different digest.
            String signatureText = String.format(Locale.US, "email=%s&password=%s&securityKey=%s&ts=%s", email, password, _securityKey, ts);
            String signature = WPData.md5(signatureText);

            JSONObject jo = WPData.jsonObjectFromPostFormRequest(baseUrl,
                    new String[]{"ss", "email", "password", "ts"},
                    new String[]{signature, email, password, ts});

            // Null means no usable JSON came back, which leaves success false.
            if(jo == null) {
                return null;
            }

            // Defaults to 0, so a response without a readable status counts as failure; only 100
            // counts as success.
            int status = 0;
            try {
                status = jo.getInt("status");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if(status == 100){
                try {
                    // Both fields are required. If either is missing, the catch resets all three
                    // so no half-filled session remains.
                    _userId = jo.getString("userId");
                    _userName = jo.getString("userName");
                    success = true;
                    // These values stay in memory only; storeUserDetails must be called afterwards
                    // to keep the session.
                    _loggedIn = success;
                } catch (JSONException e) {
                    e.printStackTrace();
                    _userId = null;
                    _userName = null;
                    _loggedIn = false;
                }

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if(_delegate != null){
                // Receives false on every failure path, including network and parse failures.
                _delegate.didLogin(success);
            }
        }
    }

    private class CreateAccountTask extends AsyncTask<String, Void, Void> {

        boolean success = false;

        @Override
        protected Void doInBackground(String... strings) {
            String email = strings[0];
            String password = strings[1];
            String username = strings[2];

            if(email == null || password == null || username == null)
                return null;

            Long timestamp = System.currentTimeMillis();
            timestamp = timestamp / 1000;
            String ts = timestamp.toString();

            String baseUrl = GlobalVariables.globalMember + "registration";
            // Same scheme as login, with username last to keep the keys in alphabetical order.
            String signatureText = String.format(Locale.US, "email=%s&password=%s&securityKey=%s&ts=%s&username=%s", email, password, _securityKey, ts, username);
            String signature = WPData.md5(signatureText);

            JSONObject jo = WPData.jsonObjectFromPostFormRequest(baseUrl,
                    new String[]{"ss", "email", "password", "username", "ts"},
                    new String[]{signature, email, password, username, ts});

            if(jo == null) {
                return null;
            }

            int status = 0;
            try {
                status = jo.getInt("status");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Only the status is checked; registering does not sign the user in.
            if(status == 100){
                success = true;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if(_delegate != null){
                _delegate.didCreateAccount(success);
            }
        }
    }

    private class AllListsTask extends AsyncTask<Void, Void, Void> {

        boolean success = false;
        ArrayList<FavoriteList> lists = null;

        @Override
        protected Void doInBackground(Void... voids) {
            // Without a signed-in user the task ends early, and the delegate sees false with null
            // lists.
            if(_userId == null)
                return null;

            Long timestamp = System.currentTimeMillis();
            timestamp = timestamp / 1000;
            String ts = timestamp.toString();

            String baseUrl = GlobalVariables.globalMember + "get-my-lists";
            // The country value is GlobalVariables.globalAbbreviation, both in the signature and
            // in the form.
            String signatureText = String.format(Locale.US, "country=%s&securityKey=%s&ts=%s&userId=%s", GlobalVariables.globalAbbreviation, _securityKey, ts, _userId);
            String signature = WPData.md5(signatureText);

            JSONObject jo = WPData.jsonObjectFromPostFormRequest(baseUrl,
                    new String[]{"ss", "userId", "country", "ts"},
                    new String[]{signature, _userId, GlobalVariables.globalAbbreviation, ts});

            if(jo == null) {
                return null;
            }

            int status = 0;
            try {
                status = jo.getInt("status");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if(status == 100){
                // Success is set before parsing, so a status of 100 with a missing or unreadable
                // lists array still reports success, with null or partly filled lists.
                success = true;

                try {
                    JSONArray jlists = jo.getJSONArray("lists");
                    if(jlists != null){
                        lists = new ArrayList<FavoriteList>();
                        for(int i=0;i<jlists.length();i++){
                            FavoriteList list = new FavoriteList(jlists.getJSONObject(i));
                            // Entries whose name is null are dropped.
                            if(list.name != null) {
                                lists.add(list);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if(_delegate != null){
                _delegate.didGetLists(success, lists);
            }
        }
    }

    private class CreateListTask extends AsyncTask<String, Void, Void> {

        boolean success = false;
        String responseListId = null;

        @Override
        protected Void doInBackground(String... strings) {
            String listName = strings[0];

            if(listName == null)
                return null;

            Long timestamp = System.currentTimeMillis();
            timestamp = timestamp / 1000;
            String ts = timestamp.toString();

            String baseUrl = GlobalVariables.globalMember + "create-my-list";
            // The new list is always created empty: productCount is 0 in both the signature and
            // the form, and pid[] is sent as the literal text [].
            String signatureText = String.format(Locale.US, "country=%s&listName=%s&productCount=%d&securityKey=%s&ts=%s&userId=%s", GlobalVariables.globalAbbreviation, listName, 0, _securityKey, ts, _userId);
            String signature = WPData.md5(signatureText);

            JSONObject jo = WPData.jsonObjectFromPostFormRequest(baseUrl,
                    new String[]{"ss", "userId", "country", "listName", "productCount", "pid[]", "ts"},
                    new String[]{signature, _userId, GlobalVariables.globalAbbreviation, listName, "0", "[]", ts});

            if(jo == null) {
                return null;
            }

            int status = 0;
            try {
                status = jo.getInt("status");
                // Read in the same try block as the status, so a missing status skips this read
                // and leaves the id null. A status of 100 without a listId gives the delegate
                // success with a null id.
                responseListId = jo.getString("listId");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if(status == 100){
                success = true;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if(_delegate != null){
                _delegate.didCreateList(success, responseListId);
            }
        }
    }

    private class RemoveListTask extends AsyncTask<String, Void, Void> {

        boolean success = false;

        @Override
        protected Void doInBackground(String... strings) {
            String listId = strings[0];

            // Unlike the item and review tasks, this one sends without first checking for a
            // signed-in user.
            if(listId == null)
                return null;

            Long timestamp = System.currentTimeMillis();
            timestamp = timestamp / 1000;
            String ts = timestamp.toString();

            String baseUrl = GlobalVariables.globalMember + "delete-my-list";
            String signatureText = String.format(Locale.US, "listId=%s&securityKey=%s&ts=%s&userId=%s", listId, _securityKey, ts, _userId);
            String signature = WPData.md5(signatureText);

            JSONObject jo = WPData.jsonObjectFromPostFormRequest(baseUrl,
                    new String[]{"ss", "userId", "listId", "ts"},
                    new String[]{signature, _userId, listId, ts});

            if(jo == null) {
                return null;
            }

            int status = 0;
            try {
                status = jo.getInt("status");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if(status == 100){
                success = true;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if(_delegate != null){
                _delegate.didRemoveList(success);
            }
        }
    }

    private class AddProductTask extends AsyncTask<String, Void, Void> {

        boolean success = false;

        @Override
        protected Void doInBackground(String... strings) {
            String pid = strings[0];
            String cid = strings[1];
            String listId = strings[2];

            // Only the user id is checked; pid, cid and listId go into the signature and the form
            // as given.
            if(_userId == null)
                return null;

            Long timestamp = System.currentTimeMillis();
            timestamp = timestamp / 1000;
            String ts = timestamp.toString();

            String baseUrl = GlobalVariables.globalMember + "insert-my-list-item";
            String signatureText = String.format(Locale.US, "cid=%s&listId=%s&pid=%s&securityKey=%s&ts=%s&userId=%s", cid, listId, pid, _securityKey, ts, _userId);
            String signature = WPData.md5(signatureText);

            // The form lists ss last, while the signature text keeps alphabetical key order; the
            // two orders are independent.
            JSONObject jo = WPData.jsonObjectFromPostFormRequest(baseUrl,
                    new String[]{"userId", "pid", "cid", "listId", "ts", "ss"},
                    new String[]{_userId, pid, cid, listId, ts, signature});

            if(jo == null) {
                return null;
            }

            int status = 0;
            try {
                status = jo.getInt("status");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if(status == 100){
                success = true;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if(_delegate != null){
                _delegate.didAddProduct(success);
            }
        }
    }

    private class RemoveProductTask extends AsyncTask<String, Void, Void> {

        boolean success = false;

        @Override
        protected Void doInBackground(String... strings) {
            String pid = strings[0];
            String listId = strings[1];

            if(_userId == null)
                return null;

            Long timestamp = System.currentTimeMillis();
            timestamp = timestamp / 1000;
            String ts = timestamp.toString();

            String baseUrl = GlobalVariables.globalMember + "delete-my-list-item";
            // Here the product id is keyed productId rather than pid, in both the signature and
            // the form.
            String signatureText = String.format(Locale.US, "listId=%s&productId=%s&securityKey=%s&ts=%s&userId=%s", listId,pid, _securityKey, ts, _userId);
            String signature = WPData.md5(signatureText);

            JSONObject jo = WPData.jsonObjectFromPostFormRequest(baseUrl,
                    new String[]{"userId", "productId", "listId", "ts", "ss"},
                    new String[]{_userId, pid, listId, ts, signature});

            if(jo == null) {
                return null;
            }

            int status = 0;
            try {
                status = jo.getInt("status");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if(status == 100){
                success = true;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if(_delegate != null){
                _delegate.didRemoveProduct(success);
            }
        }
    }

    private class SubmitReviewTask extends AsyncTask<String, Void, Void> {

        boolean success = false;

        @Override
        protected Void doInBackground(String... strings) {
            String cid = strings[0];
            String pid = strings[1];
            String rating = strings[2];
            String title = strings[3];
            String summary = strings[4];
            String pro = strings[5];
            String con = strings[6];

            if(_userId == null)
                return null;

            Long timestamp = System.currentTimeMillis();
            timestamp = timestamp / 1000;
            String ts = timestamp.toString();

            String baseUrl = GlobalVariables.globalMember + "review";
            // Strengths and weaknesses carry the pro and con text, and uid rather than userId
            // names the user; the keys stay in alphabetical order.
            String signatureText = String.format(Locale.US, "cid=%s&pid=%s&rating=%s&securityKey=%s&strengths=%s&summary=%s&title=%s&ts=%s&uid=%s&weaknesses=%s", cid, pid, rating,_securityKey, pro, summary, title, ts, _userId, con);
            String signature = WPData.md5(signatureText);

            JSONObject jo = WPData.jsonObjectFromPostFormRequest(baseUrl,
                    new String[]{"uid", "pid", "cid", "rating", "title", "summary", "strengths", "weaknesses", "ts", "ss"},
                    new String[]{_userId, pid, cid, rating, title, summary, pro, con, ts, signature});

            if(jo == null) {
                return null;
            }

            int status = 0;
            try {
                status = jo.getInt("status");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Only the remote submission is reported; nothing is written to local storage here.
            if(status == 100){
                success = true;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if(_delegate != null){
                _delegate.didSubmitReviewWithSuccess(success);
            }
        }
    }
}
