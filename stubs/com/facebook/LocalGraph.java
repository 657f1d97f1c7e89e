// Stand-in for the Facebook Android SDK 3.x (sign-in service): the service's side, kept on the
// device. The graph of the one local user (tables user, friend, stream, apprequest as FQL names
// them) lives in the app's preferences; graph requests and FQL queries answer from it, and feed
// posts and app requests are added to it. Friends on the service are added by the host (example
// or test) with addFriend(), in their place.
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LocalGraph {
    private static final List<String> TABLES = Arrays.asList("user", "friend", "stream", "apprequest");
    /**
     * Only SELECT columns FROM table with an optional WHERE is accepted here; clauses that FQL
     * also takes, such as ORDER BY, LIMIT or OR, end up in the WHERE text and fail the condition
     * pattern with a parser error.
     */
    private static final Pattern SELECT = Pattern.compile("(?is)\\s*SELECT\\s+(.+?)\\s+FROM\\s+(\\w+)(?:\\s+WHERE\\s+(.+?))?\\s*");
    private static final Pattern CONDITION = Pattern.compile("(?is)\\s*(\\w+)\\s*(?:=\\s*(.+?)|\\s+IN\\s*\\((.+)\\))\\s*");

    private LocalGraph() {
    }

    /** The machine's user is the one local user; an app user once logged in to the app. */
    static void addUser(Context context) {
        try {
            if (table(context, "user").length() == 0) {
                String name = System.getProperty("user.name");
                JSONObject user = new JSONObject().put("uid", String.valueOf(android.os.Process.myUid())).put("name", name)
                        .put("username", name).put("is_app_user", 1);
                store(context, "user", table(context, "user").put(user));
            }
        } catch (JSONException e) {
            throw new FacebookException(e.toString());
        }
    }

    /** In the service's place (called by the host): a friend of the local user, who uses this app or not. */
    public static void addFriend(Context context, String uid, String name, boolean usesApp) {
        addUser(context);
        try {
            JSONObject friend = new JSONObject().put("uid", uid).put("name", name).put("is_app_user", usesApp ? 1 : 0);
            store(context, "user", table(context, "user").put(friend));
            String me = table(context, "user").getJSONObject(0).getString("uid");
            store(context, "friend", table(context, "friend").put(new JSONObject().put("uid1", me).put("uid2", uid)));
        } catch (JSONException e) {
            throw new FacebookException(e.toString());
        }
    }

    /** Answers a graph request: "me", "/fql" with q, a POST to "me/feed". */
    static Response answer(Request request) {
        Session session = request.mSession;
        try {
            if (session == null || !session.isOpened()) {
                throw new FacebookException("An active access token must be used to query information about the current user.");
            }
            if ("me".equals(request.mGraphPath) && request.mHttpMethod == HttpMethod.GET) {
                JSONObject user = table(session.mContext, "user").getJSONObject(0);
                // The service answers "me" with many more fields of the user; this stub returns
                // only id, name and username, read from the first stored user row.
                return new Response(new JsonGraphObject(new JSONObject().put("id", user.get("uid")).put("name", user.get("name"))
                        .put("username", user.get("username"))), null);
            }
            if ("/fql".equals(request.mGraphPath) && request.mHttpMethod == HttpMethod.GET && request.mParameters != null) {
                return new Response(new JsonGraphObject(new JSONObject().put("data", select(session, request.mParameters.getString("q")))), null);
            }
            if ("me/feed".equals(request.mGraphPath) && request.mHttpMethod == HttpMethod.POST) {
                if (!session.getPermissions().contains("publish_actions")) {
                    throw new FacebookException("(#200) The user hasn't authorized the application to perform this action");
                }
                return new Response(new JsonGraphObject(new JSONObject().put("id", insert(session, "stream", "post_id", "actor_id", request.mParameters))), null);
            }
            throw new FacebookException("Unknown path components: " + request.mGraphPath);
        } catch (JSONException e) {
            return new Response(null, new FacebookRequestError(e.toString()));
        } catch (RuntimeException e) {
            return new Response(null, new FacebookRequestError(e.getMessage()));
        }
    }

    /** What a dialog sends: a post to the local user's feed ("feed") or an app request; returns its id. */
    public static String send(Session session, String dialog, Bundle params) {
        if (session == null || !session.isOpened()) {
            throw new FacebookException("Attempted to use a session that was not open.");
        }
        try {
            return "feed".equals(dialog) ? insert(session, "stream", "post_id", "actor_id", params)
                    : insert(session, "apprequest", "request_id", "sender_uid", params);
        } catch (JSONException e) {
            throw new FacebookException(e.toString());
        }
    }

    private static String insert(Session session, String name, String idColumn, String userColumn, Bundle params) throws JSONException {
        if (params == null || params.isEmpty()) {
            throw new FacebookException("(#100) Missing message or attachment");
        }
        JSONArray rows = table(session.mContext, name);
        String uid = table(session.mContext, "user").getJSONObject(0).getString("uid");
        String id = uid + "_" + (rows.length() + 1);
        JSONObject row = new JSONObject().put(idColumn, id).put("app_id", session.getApplicationId()).put(userColumn, uid);
        for (String key : params.keySet()) {
            row.put(key, String.valueOf(params.get(key)));
        }
        store(session.mContext, name, rows.put(row));
        return id;
    }

    /** FQL: SELECT columns FROM table [WHERE conditions joined by AND: col = value, col IN (values or a SELECT)]. */
    private static JSONArray select(Session session, String fql) throws JSONException {
        Matcher query = SELECT.matcher(fql == null ? "" : fql);
        if (!query.matches() || !TABLES.contains(query.group(2).toLowerCase())) {
            throw new FacebookException("(#601) Parser error: " + fql);
        }
        JSONArray rows = table(session.mContext, query.group(2).toLowerCase());
        JSONArray result = new JSONArray();
        nextRow:
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            for (String condition : query.group(3) == null ? new ArrayList<String>() : splitAnd(query.group(3))) {
                if (!holds(session, row, condition)) {
                    continue nextRow;
                }
            }
            JSONObject selected = new JSONObject();
            for (String column : query.group(1).split(",")) {
                selected.put(column.trim(), row.opt(column.trim()));
            }
            result.put(selected);
        }
        return result;
    }

    private static boolean holds(Session session, JSONObject row, String condition) throws JSONException {
        Matcher match = CONDITION.matcher(condition);
        if (!match.matches()) {
            throw new FacebookException("(#601) Parser error: " + condition);
        }
        String value = row.optString(match.group(1), null);
        if (match.group(2) != null) {
            return literal(session, match.group(2)).equals(value);
        }
        Set<String> values = new HashSet<String>();
        if (match.group(3).trim().regionMatches(true, 0, "SELECT", 0, 6)) {
            JSONArray inner = select(session, match.group(3));
            for (int i = 0; i < inner.length(); i++) {
                values.add(inner.getJSONObject(i).optString(inner.getJSONObject(i).keys().next()));
            }
        } else {
            for (String literal : match.group(3).split(",")) {
                values.add(literal(session, literal));
            }
        }
        return values.contains(value);
    }

    private static String literal(Session session, String text) throws JSONException {
        String value = text.trim();
        if (value.equalsIgnoreCase("me()")) {
            return table(session.mContext, "user").getJSONObject(0).getString("uid");
        }
        return value.replaceAll("^(['\"])(.*)\\1$", "$2");
    }

    /** Splits at the ANDs outside parentheses. */
    private static List<String> splitAnd(String conditions) {
        List<String> parts = new ArrayList<String>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < conditions.length(); i++) {
            char c = conditions.charAt(i);
            if (c == '(' || c == ')') {
                depth += c == '(' ? 1 : -1;
            } else if (depth == 0 && conditions.regionMatches(true, i, " and ", 0, 5)) {
                parts.add(conditions.substring(start, i));
                start = i + 5;
            }
        }
        parts.add(conditions.substring(start));
        return parts;
    }

    private static JSONArray table(Context context, String name) throws JSONException {
        return new JSONArray(prefs(context).getString(name, "[]"));
    }

    private static void store(Context context, String name, JSONArray rows) {
        prefs(context).edit().putString(name, rows.toString()).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("com.facebook.LocalGraph", Context.MODE_PRIVATE);
    }

    /** Every graph object the stand-in answers with; "me" answers a user. */
    static final class JsonGraphObject implements GraphUser {
        private final JSONObject mJson;

        JsonGraphObject(JSONObject json) {
            mJson = json;
        }

        public JSONObject getInnerJSONObject() {
            return mJson;
        }

        public String getId() {
            return mJson.optString("id", null);
        }

        public String getName() {
            return mJson.optString("name", null);
        }

        public String getUsername() {
            return mJson.optString("username", null);
        }

        @Override
        public String toString() {
            return mJson.toString();
        }
    }
}
