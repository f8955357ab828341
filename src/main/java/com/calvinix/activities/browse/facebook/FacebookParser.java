/*
 * Builds FQL query strings, sends them through queryFacebook to the fql.query endpoint with the
 * shared static access token, and copies named columns from each JSON row into album, video,
 * friend or photo model objects. Each public method completes its query by string concatenation,
 * runs it, and maps the rows. getFriendsWithItems runs two queries, the second through getUsers.
 * Any exception during the fetch or the mapping is logged and swallowed: list methods return what
 * they built before the failure, and getPhoto returns null. accessToken has to hold a token before
 * any call, since queryFacebook reads it on every request.
 */
package com.calvinix.activities.browse.facebook;

import android.os.Bundle;

import com.google.code.microlog4android.Level;
import com.calvinix.model.facebook.FacebookAlbum;
import com.calvinix.model.facebook.FacebookFriend;
import com.calvinix.model.facebook.FacebookPhoto;
import com.calvinix.model.facebook.FacebookVideo;
import com.calvinix.utils.CommonUtils;
import com.calvinix.utils.LoggerWrap;
import com.calvinix.utils.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookParser {

	/**
	 * Prefixes ending in "= " or "IN " are completed by their callers with a quoted id or a
	 * parenthesised id list. The others are whole queries that use me() for the token's user.
	 */
	private static final String GET_USERS = "SELECT uid, name, pic_square FROM user WHERE uid IN ";
	private static final String GET_USER_ALBUMS = "SELECT aid, cover_pid, owner, name, created, modified, description, location, size, type FROM album WHERE owner = ";
	private static final String GET_USER_VIDEOS = "SELECT vid, title, description, thumbnail_link, created_time, updated_time, src, src_hq FROM video WHERE owner = ";
	private static final String GET_MY_TAGGED_VIDEOS = "SELECT vid, title, description, thumbnail_link, created_time, updated_time, src, src_hq FROM video WHERE vid IN (SELECT vid FROM video_tag WHERE subject=me())";
	private static final String GET_FRIENDS_WITH_PHOTOS = "SELECT owner FROM album WHERE owner IN (SELECT uid2 FROM friend WHERE uid1 = me()) AND size > 0";
	private static final String GET_FRIENDS_WITH_VIDEOS = "SELECT owner FROM video WHERE owner IN (SELECT uid2 FROM friend WHERE uid1 = me())";
	private static final String GET_PHOTOS_IN_ALBUM = "SELECT aid, pid, src, src_small, src_big, caption, created FROM photo WHERE aid = ";
	private static final String GET_MY_TAGGED_PHOTOS = "SELECT aid, pid, src, src_small, src_big, caption, created FROM photo WHERE pid IN (SELECT pid FROM photo_tag WHERE subject=me())";
	private static final String GET_PHOTO = "SELECT aid, pid, src, src_small, src_big, caption, created FROM photo WHERE pid = ";

	private static final String API_URL = "https://api.facebook.com/method/fql.query";
	
	/**
	 * Read by queryFacebook on every request and sent as the access_token parameter; it is shared
	 * by all callers and is not assigned in this class.
	 */
	public static String accessToken;
	
	private final static Class<?> clazz = FacebookParser.class;

	/**
	 * A null owner selects the token user's own albums and leaves out the 'profile' album.
	 * Otherwise the owner's string form is quoted, e.g. owner 42 yields owner = "42". Results are
	 * sorted by FacebookAlbum's natural ordering.
	 */
	public static List<FacebookAlbum> getUserAlbums(Object owner) {
		String query = GET_USER_ALBUMS + (owner != null ? "\"" + owner + "\"" : "me() AND type != 'profile'") + "ORDER BY name";
		List<FacebookAlbum> result = new ArrayList<FacebookAlbum>();
		try {
			JSONArray json = queryFacebook(query);
			for (int i = 0; i < json.length(); i++) {
				JSONObject o = json.getJSONObject(i);
				FacebookAlbum a = new FacebookAlbum();
				a.setAid(o.getString("aid"));
				a.setCoverPid(o.getString("cover_pid"));
				a.setOwner(o.getLong("owner"));
				a.setName(o.getString("name"));
				a.setCreated(o.getLong("created"));
				a.setModified(o.getLong("modified"));
				a.setDescription(o.getString("description"));
				a.setLocation(o.getString("location"));
				a.setSize(o.getInt("size"));
				a.setType(o.getString("type"));
				result.add(a);
			}
			Collections.sort(result);
		} catch (Exception e) {
			LoggerWrap.getLogger(clazz).error("Error: " + e.getMessage());
			CommonUtils.logException((LoggerWrap.getLogger(clazz)), e, Level.ERROR);
		}
		return result;
	}

	/**
	 * A null owner means the token user (me()). Rows map exactly as in getMyTaggedVideos, then
	 * sort by FacebookVideo's natural ordering.
	 */
	public static List<FacebookVideo> getUserVideos(Object owner) {
		String query = GET_USER_VIDEOS + (owner != null ? "\"" + owner + "\"" : "me()") + "ORDER BY title";
		List<FacebookVideo> result = new ArrayList<FacebookVideo>();;
		try {
			JSONArray json = queryFacebook(query);
			for (int i = 0; i < json.length(); i++) {
				JSONObject o = json.getJSONObject(i);
				FacebookVideo v = new FacebookVideo();
				v.setVid(o.getString("vid"));
				v.setTitle(o.getString("title"));
				v.setDescription(o.getString("description"));
				v.setThumbnailLink(o.getString("thumbnail_link"));
				v.setCreatedTime(o.getLong("created_time"));
				v.setUpdatedTime(o.getLong("updated_time"));
				v.setSrc(o.getString("src"));
				v.setSrcHq(o.getString("src_hq"));
				result.add(v);
			}
			Collections.sort(result);
		} catch (Exception e) {
			LoggerWrap.getLogger(clazz).error("Error: " + e.getMessage());
			CommonUtils.logException((LoggerWrap.getLogger(clazz)), e, Level.ERROR);
		}
		return result;
	}
	
	/**
	 * Selects videos in which the token user is tagged, via the video_tag subquery.
	 */
	public static List<FacebookVideo> getMyTaggedVideos() {
		String query = GET_MY_TAGGED_VIDEOS;
		List<FacebookVideo> result = new ArrayList<FacebookVideo>();;
		try {
			JSONArray json = queryFacebook(query);
			for (int i = 0; i < json.length(); i++) {
				JSONObject o = json.getJSONObject(i);
				FacebookVideo v = new FacebookVideo();
				v.setVid(o.getString("vid"));
				v.setTitle(o.getString("title"));
				v.setDescription(o.getString("description"));
				v.setThumbnailLink(o.getString("thumbnail_link"));
				v.setCreatedTime(o.getLong("created_time"));
				v.setUpdatedTime(o.getLong("updated_time"));
				v.setSrc(o.getString("src"));
				v.setSrcHq(o.getString("src_hq"));
				result.add(v);
			}
			Collections.sort(result);
		} catch (Exception e) {
			LoggerWrap.getLogger(clazz).error("Error: " + e.getMessage());
			CommonUtils.logException((LoggerWrap.getLogger(clazz)), e, Level.ERROR);
		}
		return result;
	}
	
	/**
	 * what is expected to be "photo" or "video". It must not be null, because equals is called
	 * before the try block.
	 */
	public static List<FacebookFriend> getFriendsWithItems(String what) {
		String query = null;
		List<FacebookFriend> friends = null;
		if (what.equals("photo")) {
			query = GET_FRIENDS_WITH_PHOTOS;
		}
		else if (what.equals("video")) {
			query = GET_FRIENDS_WITH_VIDEOS;
		}
		try {
			JSONArray json = queryFacebook(query);
			// A set, so a friend owning several albums or videos is looked up only once by
			// getUsers.
			Set<Long> f = new HashSet<Long>();
			for (int i = 0; i < json.length(); i++) {
				JSONObject o = json.getJSONObject(i);
				f.add(o.getLong("owner"));
			}
			friends = getUsers(f);
		} catch (Exception e) {
			LoggerWrap.getLogger(clazz).error("Error: " + e.getMessage());
			CommonUtils.logException((LoggerWrap.getLogger(clazz)), e, Level.ERROR);
			// On failure this method returns a fresh empty list rather than null.
			friends = new ArrayList<FacebookFriend>();
		}
		return friends;
	}
	
	/**
	 * Builds a comma-separated list of quoted ids, e.g. {7, 9} gives IN ("7","9"). The set's
	 * iteration order does not matter, because the result is re-sorted below.
	 */
	public static List<FacebookFriend> getUsers(Set<Long> uids) {
		String query = GET_USERS + "(";
		// Puts a comma before every id except the first.
		boolean first = true;
		for (long uid : uids) {
			if (first) {
				first = false;
			}
			else {
				query += ",";
			}
			query += "\"" + uid + "\"";
		}
		query += ") ORDER BY name";
		List<FacebookFriend> result = new ArrayList<FacebookFriend>();;
		try {
			JSONArray json = queryFacebook(query);
			for (int i = 0; i < json.length(); i++) {
				JSONObject o = json.getJSONObject(i);
				FacebookFriend f = new FacebookFriend();
				f.setUid(o.getLong("uid"));
				f.setName(o.getString("name"));
				f.setIcon(o.getString("pic_square"));
				result.add(f);
			}
		} catch (Exception e) {
			LoggerWrap.getLogger(clazz).error("Error: " + e.getMessage());
			CommonUtils.logException((LoggerWrap.getLogger(clazz)), e, Level.ERROR);
		}
		// Outside the try, so a partial result after a failure is sorted as well.
		Collections.sort(result);
		return result;
	}
	
	/**
	 * The album id is quoted into the query. Photos are returned in the order the server sends
	 * them, with no sort.
	 */
	public static List<FacebookPhoto> getPhotosInAlbum(String aid) {
		String query = GET_PHOTOS_IN_ALBUM + "\"" + aid + "\"";
		List<FacebookPhoto> result = new ArrayList<FacebookPhoto>();
		try {
			JSONArray json = queryFacebook(query);
			for (int i = 0; i < json.length(); i++) {
				JSONObject o = json.getJSONObject(i);
				FacebookPhoto p = new FacebookPhoto();
				p.setAid(o.getString("aid"));
				p.setPid(o.getString("pid"));
				p.setSrc(o.getString("src"));
				p.setSrcSmall(o.getString("src_small"));
				p.setSrcBig(o.getString("src_big"));
				p.setCaption(o.getString("caption"));
				p.setCreated(o.getLong("created"));
				result.add(p);
			}
		} catch (Exception e) {
			LoggerWrap.getLogger(clazz).error("Error: " + e.getMessage());
			CommonUtils.logException((LoggerWrap.getLogger(clazz)), e, Level.ERROR);
		}
		return result;
	}
	
	/**
	 * Selects photos in which the token user is tagged, via the photo_tag subquery, using the same
	 * row mapping as getPhotosInAlbum.
	 */
	public static List<FacebookPhoto> getUserTaggedPhotos() {
		String query = GET_MY_TAGGED_PHOTOS;
		List<FacebookPhoto> result = new ArrayList<FacebookPhoto>();
		try {
			JSONArray json = queryFacebook(query);
			for (int i = 0; i < json.length(); i++) {
				JSONObject o = json.getJSONObject(i);
				FacebookPhoto p = new FacebookPhoto();
				p.setAid(o.getString("aid"));
				p.setPid(o.getString("pid"));
				p.setSrc(o.getString("src"));
				p.setSrcSmall(o.getString("src_small"));
				p.setSrcBig(o.getString("src_big"));
				p.setCaption(o.getString("caption"));
				p.setCreated(o.getLong("created"));
				result.add(p);
			}
		} catch (Exception e) {
			LoggerWrap.getLogger(clazz).error("Error: " + e.getMessage());
			CommonUtils.logException((LoggerWrap.getLogger(clazz)), e, Level.ERROR);
		}
		return result;
	}
	
	/**
	 * Only the first row is used. Null is returned when there is no row, when queryFacebook
	 * returns null, or when parsing fails.
	 */
	public static FacebookPhoto getPhoto(String pid) {
		String query = GET_PHOTO + "\"" + pid + "\"";
		try {
			JSONArray json = queryFacebook(query);
			if (json.length() > 0) {
				JSONObject o = json.getJSONObject(0);
				FacebookPhoto result = new FacebookPhoto();
				result.setAid(o.getString("aid"));
				result.setPid(o.getString("pid"));
				result.setSrc(o.getString("src"));
				result.setSrcSmall(o.getString("src_small"));
				result.setSrcBig(o.getString("src_big"));
				result.setCaption(o.getString("caption"));
				result.setCreated(o.getLong("created"));
				return result;
			}
			else {
				LoggerWrap.getLogger(clazz).warn("Empty photo json: " + json.toString());
			}
		} catch (Exception e) {
			LoggerWrap.getLogger(clazz).error("Error: " + e.getMessage());
			CommonUtils.logException((LoggerWrap.getLogger(clazz)), e, Level.ERROR);
		}
		return null;
	}
	
	/* Private methods */

	private static JSONArray queryFacebook(String query) {
		// Sends the query up to three times. It retries only when the body does not parse as a
		// JSON array, for instance a JSON object. An exception from openUrl ends all attempts at
		// once. Null is returned after three unparsable bodies or any such exception, and callers
		// depend on their own catch blocks to cope with it.
		try {
			// Built once and reused unchanged for every attempt.
			Bundle parameters = new Bundle();
			parameters.putString("access_token", accessToken);
			parameters.putString("query", query);
			parameters.putString("format", "JSON");
			for (int i = 0; i < 3; i++) {
				String json = Util.openUrl(API_URL, "GET", parameters);
				JSONArray ret;
				try {
					ret = new JSONArray(json);
					return ret;
				}
				catch (JSONException e) {
					LoggerWrap.getLogger(clazz).warn("Bad facebook load no " + (i+1));
				}
			}
		} catch (Exception e) {
			LoggerWrap.getLogger(clazz).error("Error: " + e.getMessage());
			CommonUtils.logException((LoggerWrap.getLogger(clazz)), e, Level.ERROR);
		}
		return null;
	}
}
