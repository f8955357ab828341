/*
 * Fetches SHOUTcast directory data over HTTP and turns it into lists of genre and station models;
 * it also resolves a station's tune-in response into a stream address. Each public list call
 * builds a query URL from the base address, the API key and the audio/mpeg media type. getListNode
 * then downloads and parses that URL through getXmlDocument, retrying up to ten times, and returns
 * the first element with the requested tag. getGenresFromXml and getStationsFromXML map that
 * element's matching children to model objects using their attributes. When every attempt fails,
 * getListNode shows an error dialog through UIUtils and returns null.
 */
package com.calvinix.activities.browse.shoutcast;

import com.google.code.microlog4android.Level;
import com.calvinix.model.shoutcast.ShoutcastGenre;
import com.calvinix.model.shoutcast.ShoutcastStation;
import com.calvinix.utils.CommonUtils;
import com.calvinix.utils.LoggerWrap;
import com.calvinix.utils.UIUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ShoutcastParser {
    public static final String API_KEY = "YOUR_SHOUTCAST_API_KEY";

    /**
     * Sent as the mt parameter on every directory query.
     */
    public static final String MIME = "audio/mpeg";

    private static final String BASE_URL = "http://api.shoutcast.com/";

    /**
     * Used as the logger key for every log line this class writes.
     */
    private static final Class<?> clazz = ShoutcastParser.class;

    public static List<ShoutcastStation> getTop500Stations() {
        // Requests the Top500 listing with limit=100; returns null when no stationlist element
        // could be fetched.
        Node list = ShoutcastParser.getListNode(BASE_URL + "legacy/Top500?k="
                + API_KEY + "&limit=100&mt=" + MIME, "stationlist");

        return list != null ? getStationsFromXML(list) : null;
    }

    public static List<ShoutcastStation> getGenreStations(String genre) {
        // The genre goes through encode, so spaces, ampersands and other reserved characters stay
        // inside the genre value.
        Node list = ShoutcastParser.getListNode(BASE_URL + "legacy/genresearch?k=" + API_KEY
                + "&genre=" + encode(genre) + "&mt=" + MIME, "stationlist");

        return list != null ? getStationsFromXML(list) : null;
    }

    public static List<ShoutcastStation> getSearchStations(String keyword) {
        Node list = ShoutcastParser.getListNode(BASE_URL + "legacy/stationsearch?k="
                + API_KEY + "&search=" + encode(keyword) + "&mt=" + MIME, "stationlist");

        return list != null ? getStationsFromXML(list) : null;
    }

    public static List<ShoutcastGenre> getPrimaryGenres() {
        Node list = ShoutcastParser.getListNode(BASE_URL + "genre/primary?k="
                + API_KEY + "&f=xml" + "&mt=" + MIME, "genrelist");

        return list != null ? getGenresFromXml(list) : null;
    }

    public static List<ShoutcastGenre> getSecondaryGenres(String parent) {
        return ShoutcastParser.getGenresFromXml(ShoutcastParser.getListNode(BASE_URL
                + "genre/secondary?k=" + API_KEY + "&parentid=" + parent + "&f=xml" + "&mt=" +
                MIME, "genrelist"));
    }

    // encode a query parameter value so it cannot alter the rest of the query
    private static String encode(String value) {
        try {
            // String.valueOf turns a null value into the text "null" before encoding; for example,
            // "rock & roll" becomes "rock+%26+roll". UTF-8 is a charset every Java platform must
            // support, and the catch would return the raw text unencoded.
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return String.valueOf(value);
        }
    }

    private static Node getListNode(String url, String type) {
        Node ListNode = null;

        int tries = 0;
        // tries++ < 10 compares before it increments, so the body runs at most ten times, with
        // tries 0 to 9.
        while (ListNode == null && tries++ < 10) {
            try {
                // item(0) returns null when the document has no element with this tag; that does
                // not throw, so the loop retries at once without sleeping.
                ListNode = ShoutcastParser.getXmlDocument(url).getElementsByTagName(type).item(
                        0);
            } catch (Exception e) {
                LoggerWrap.getLogger(clazz).error("Error: " + e.getMessage());
                CommonUtils.logException(LoggerWrap.getLogger(clazz), e, Level.ERROR);

                // sleep for a while before we attempt loading again
                try {
                    // Each failed fetch or parse waits 1.5 s, so ten failures block the calling
                    // thread for about 15 s of sleep alone, and this belongs off the UI thread.
                    Thread.sleep(1500);
                } catch (InterruptedException e1) {
                }
            }
        }

        if (ListNode == null) {
            // The dialog appears once per failed lookup, after all retries, not once per attempt.
            UIUtils.showDialog(null, "Error communicating with SHOUTcast server");
        }

        return ListNode;
    }

    private static List<ShoutcastGenre> getGenresFromXml(Node genreList) {
        // Children include the whitespace text nodes between elements; the name check below skips
        // them along with any other child that is not a genre.
        NodeList genresList = genreList.getChildNodes();
        List<ShoutcastGenre> genres = new ArrayList<ShoutcastGenre>();
        for (int i = 0; i < genresList.getLength(); i++) {
            Node element = genresList.item(i);
            if (element.getNodeName().equalsIgnoreCase("genre")) {
                NamedNodeMap attributes = element.getAttributes();
                ShoutcastGenre g = new ShoutcastGenre();
                // Each genre element needs name, id, parentid and haschildren attributes; if one
                // is missing, getNamedItem returns null and a NullPointerException reaches the
                // caller.
                g.setName(attributes.getNamedItem("name").getNodeValue());
                g.setId(attributes.getNamedItem("id").getNodeValue());
                g.setParentId(attributes.getNamedItem("parentid").getNodeValue());
                // Only the exact lowercase "true" counts, so "True" or "1" give false.
                g.setHasChildren(attributes.getNamedItem("haschildren").getNodeValue().equals(
                        "true"));

                genres.add(g);
            }
        }

        return genres;
    }

    private static List<ShoutcastStation> getStationsFromXML(Node stationList) {
        NodeList stationsList = stationList.getChildNodes();
        List<ShoutcastStation> stations = new ArrayList<ShoutcastStation>();
        for (int i = 0; i < stationsList.getLength(); i++) {
            Node element = stationsList.item(i);
            if (element.getNodeName().equalsIgnoreCase("station")) {
                NamedNodeMap attributes = element.getAttributes();
                ShoutcastStation s = new ShoutcastStation();
                s.setName(attributes.getNamedItem("name").getNodeValue());
                s.setMediaType(attributes.getNamedItem("mt").getNodeValue());
                // id, br and lc must be decimal integers, for example br "128" becomes 128; any
                // other text makes Integer.parseInt throw NumberFormatException out of the public
                // call.
                s.setId(Integer.parseInt(attributes.getNamedItem("id").getNodeValue()));
                s.setBitrate(Integer.parseInt(attributes.getNamedItem("br").getNodeValue()));
                s.setGenre(attributes.getNamedItem("genre").getNodeValue());
                s.setCurrentTrack(attributes.getNamedItem("ct").getNodeValue());
                s.setListenerCount(Integer.parseInt(attributes.getNamedItem("lc").getNodeValue()));

                stations.add(s);
            }
        }

        return stations;
    }

    public static String getStationAddress(String urlString) {
        String addr = "";
        BufferedReader buf = null;
        try {
            URL url = new URL(urlString);

            int tries = 0;
            // Up to ten opens are tried back to back with no delay, and every Throwable is
            // swallowed; if all of them fail, buf stays null, readLine below throws, and the catch
            // returns an empty address.
            while (buf == null && tries++ < 10) {
                try {
                    buf = new BufferedReader(new InputStreamReader(url.openStream()));
                } catch (Throwable e) {
                }
            }

            String str = null;
            // Reads lines until the first one containing File1= followed by at least one
            // character; group 2 holds everything after it, so a line File1=X gives X before the
            // suffix below is added.
            while ((str = buf.readLine()) != null) {
                Pattern pattern = Pattern.compile("(File1=)(.+)");

                Matcher matcher = pattern.matcher(str);
                if (matcher.find()) {
                    addr = matcher.group(2);
                    break;
                }
            }

            if (addr.length() > 0) {
                // The suffix is added only when an address was found, so a response without a
                // File1 line yields an empty string and no dialog.
                addr += "/;whatever.mp3";
            }
        } catch (Exception e) {
            // Every failure resets the result to empty, so callers test for length zero rather
            // than for null.
            addr = "";
            UIUtils.showDialog(null, "Error communicating with SHOUTcast server");
            LoggerWrap.getLogger(clazz).error("Error: " + e.getMessage());
            CommonUtils.logException(LoggerWrap.getLogger(clazz), e, Level.ERROR);
        } finally {
            if (buf != null) {
                try {
                    buf.close();
                } catch (IOException e) {
                }
            }
        }

        return addr;
    }

    private static Document getXmlDocument(String urlString) throws ParserConfigurationException,
            SAXException,
            IOException {
        // retrieve XML from server
        URL url = new URL(urlString.replace(" ", "%20"));
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // refuse doctype declarations so no external entities get resolved
        try {
            // A document that carries a doctype then fails to parse; a parser that does not know
            // this feature throws ParserConfigurationException, and the code falls back to not
            // expanding entity references.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            dbf.setExpandEntityReferences(false);
        }
        DocumentBuilder db = dbf.newDocumentBuilder();
        Document doc;
        InputStream in = url.openStream();
        try {
            doc = db.parse(in);
        } finally {
            // Closing in finally means a parse error does not leave the stream open.
            in.close();
        }
        // normalize merges adjacent text nodes and drops empty ones before the tag lookup.
        doc.getDocumentElement().normalize();
        return doc;
    }
}
