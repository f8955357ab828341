package com.calvinix.model.picasa;

import android.app.Activity;

import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.xml.XmlNamespaceDictionary;
import com.google.api.client.xml.XmlObjectParser;
import com.calvinix.common.Accounts;
import com.calvinix.model.picasa.model.AlbumEntry;
import com.calvinix.model.picasa.model.Feed;
import com.calvinix.model.picasa.model.PicasaUrl;
import com.calvinix.model.picasa.model.UserFeed;

import java.io.IOException;
import java.util.List;

/**
 * Reads the Picasa Web Albums data API (GData Atom feeds) for an activity. Requests carry the
 * Picasa token that Accounts obtained, when there is one, and the answers are mapped onto the
 * model/picasa/model classes by their @Key names.
 */
public class PicasaModule {

    public enum PicasaStates {
        INITIAL, MY_CONTACTS, MY_PHOTOS
    }

    public interface PicasaClientListener {
        void onAlbumLoaded(List<AlbumEntry> photosItemList);
    }

    /**
     * Namespaces of the Picasa feeds; the Atom namespace is the default one.
     */
    private static final XmlNamespaceDictionary DICTIONARY = new XmlNamespaceDictionary()
            .set("", "http://www.w3.org/2005/Atom")
            .set("app", "http://www.w3.org/2007/app")
            .set("exif", "http://schemas.google.com/photos/exif/2007")
            .set("gd", "http://schemas.google.com/g/2005")
            .set("georss", "http://www.georss.org/georss")
            .set("gml", "http://www.opengis.net/gml")
            .set("gphoto", "http://schemas.google.com/photos/2007")
            .set("media", "http://search.yahoo.com/mrss/")
            .set("openSearch", "http://a9.com/-/spec/opensearch/1.1/")
            .set("xml", "http://www.w3.org/XML/1998/namespace");

    /**
     * Tasks of this module still running; CommonAsyncTask counts them.
     */
    public int numAsyncTasks;

    private final Activity activity;
    private final PicasaClientListener listener;
    private final HttpRequestFactory requestFactory;

    public PicasaModule(Activity activity, PicasaClientListener listener) {
        this.activity = activity;
        this.listener = listener;
        this.requestFactory = new NetHttpTransport().createRequestFactory(new HttpRequestInitializer() {
            @Override
            public void initialize(HttpRequest request) {
                HttpHeaders headers = new HttpHeaders();
                headers.set("GData-Version", "2");
                String token = Accounts.Service.Picasa.authToken;
                if (token != null) {
                    headers.setAuthorization("GoogleLogin auth=" + token);
                }
                request.setHeaders(headers);
                request.setParser(new XmlObjectParser(DICTIONARY));
            }
        });
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * The albums of a user; "default" is the signed-in user. Runs on a background thread.
     */
    public List<AlbumEntry> showAlbums(String userId) throws IOException {
        PicasaUrl url = PicasaUrl.relativeToRoot("feed/api/user/" + userId);
        url.kinds = "album";
        UserFeed feed = requestFactory.buildGetRequest(url).execute().parseAs(UserFeed.class);
        return feed.albums;
    }

    /**
     * One page of a photo feed (featured, search, tag or album) as feedClass. Runs on a background
     * thread.
     */
    public <T extends Feed> T getFeed(PicasaUrl url, Class<T> feedClass) throws IOException {
        return requestFactory.buildGetRequest(url).execute().parseAs(feedClass);
    }

    /**
     * Runs on the UI thread when a load ends; albums is null when nothing was loaded.
     */
    public void onTaskComplete(List<AlbumEntry> albums) {
        listener.onAlbumLoaded(albums);
    }
}
