/*
 * Wraps a set of SOAP web-service operations in static methods. Each method builds a ksoap2
 * request, sends it and turns the raw reply into model objects. Every public method creates a
 * SoapObject under NAMESPACE with an operation name, adds its arguments as properties, and passes
 * it to callWebMethod with one of four directory suffixes that select the endpoint. callWebMethod
 * delegates to WebServiceCallUIWrapper, and callWebMethodStep2 performs the actual HTTP transport.
 * Each result is a Pair of value and CallStatus: a RECEIVED reply is parsed into OK or
 * BAD_RESPONSE, and any other status passes through with a null value. Many user and device calls
 * read the session token in CommonUtils.token, which loginUser assigns, so they depend on a
 * successful login first.
 */
package com.calvinix.network.ws;

import android.os.Build;
import android.util.Log;

import com.calvinix.common.Pair;
import com.calvinix.model.ZappoDevice;
import com.calvinix.model.myzappotv.UserData;
import com.calvinix.model.videopodcast.Category;
import com.calvinix.model.videopodcast.Channel;
import com.calvinix.model.videopodcast.Content;
import com.calvinix.model.videopodcast.ContentFile;
import com.calvinix.model.videopodcast.ContentFull;
import com.calvinix.model.videopodcast.Network;
import com.calvinix.utils.CommonUtils;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class WebServiceCall {
	/**
	 * Namespace of every request element built in this class; changing it changes the qualified
	 * name the server receives for each operation.
	 */
	private static final String NAMESPACE = "http://services.zappo";
	/**
	 * Base endpoint address; callWebMethodStep2 appends a directory suffix to it directly, with no
	 * separator added in code.
	 */
	private static final String URL = "http://webservices.service.example:8042/axis2/services/";
	private static final String SOAP_ACTION = "";
	
	
	/**
	 * Operation names sent as the request element name. The endpoint is chosen separately by the
	 * directory passed to callWebMethod, so one name can reach two services: U_GET_LIST_METHOD
	 * goes to ContentDirectory from getContentList and to UserDirectory from getUserListData.
	 */
	private static final String U_GET_LIST_METHOD = "getList";
	private static final String U_LOGIN_USER_METHOD = "loginUser3";
	private static final String U_CHECK_AVAILABILITY_METHOD = "checkAvailability";
	private static final String U_CREATE_ACCOUNT_METHOD = "createAccount2";
	private static final String U_GET_SALT_METHOD = "getSalt";
	private static final String U_GET_YT_TOKENS_METHOD = "getYTTokens";
	private static final String U_ADD_USER_DATA_METHOD = "addUserData";
	private static final String U_ADD_FAVORITES_METHOD = "addFavorites";
	private static final String U_REMOVE_FAVORITES_METHOD = "removeFavorites";
	private static final String U_GET_USER_DATA_METHOD = "getUserData";
	private static final String U_ADD_HISTORY_ITEMS_METHOD = "addHistoryItems";
	private static final String U_REMOVE_USER_DATA_METHOD = "removeUserData";
	private static final String U_UNLOCK_MEDIA_SERVERS_METHOD = "unlockMediaServers";
	private static final String U_HAS_MEDIA_SERVERS_UNLOCKED_METHOD = "hasMediaServersUnlocked";
	private static final String U_GET_PLIST = "getPlist";
	
	private static final String C_GET_LIST_METHOD = "getList";
	private static final String C_GET_FEATURED_METHOD = "getRandom";
	private static final String C_GET_SUBCATEGORIES_METHOD = "getSubcategories";
	private static final String C_GET_SEARCH_METHOD = "searchContentGlobal";
	private static final String C_GET_CATEGORIES_METHOD = "getCategories";
	private static final String C_GET_VIDEOS_METHOD = "getVideos";
	private static final String C_GET_VIDEO_METHOD = "getVideo";
	private static final String C_GET_CHANNEL_VIDEOS_METHOD = "getChannelVideos";
	private static final String C_GET_CATEGORY_CHANNELS_METHOD = "getCategoryChannels";
	private static final String C_GET_NETWORK_CHANNELS_METHOD = "getNetworkChannels2";
	private static final String C_GET_NETWORKS_METHOD = "getNetworks2";
	private static final String C_EXTRACT_BEST_URL_METHOD = "extractBestURL";
	
	
	private static final String D_ADD_DEVICE_METHOD = "addDevice4";
	private static final String D_GET_DEVICE_METHOD = "getDevice";
	
	
	private static final String M_TIMEOUT_METHOD = "timeout";
	
	
	/**
	 * Path suffixes appended to URL in callWebMethodStep2; each public method passes exactly one
	 * of them for its call.
	 */
	private static final String USER_DIRECTORY = "UserDirectory/";
	private static final String DEVICE_DIRECTORY = "DeviceDirectory/";
	private static final String CONTENT_DIRECTORY = "ContentDirectory/";
	private static final String MAINTENANCE = "Maintenance/";
	
	/**
	 * Outcome of a call. callWebMethodStep2 yields RECEIVED, TIMEOUT or OTHER. The parsing methods
	 * turn RECEIVED into OK when the reply decodes and into BAD_RESPONSE when decoding throws, so
	 * the public methods never hand RECEIVED back to their callers.
	 */
	public static enum CallStatus {
		OK, RECEIVED, TIMEOUT, BAD_RESPONSE, OTHER
	}
	
	/**
	 * Sends the getList operation to the content service with the single string argument s and
	 * expects a flat list of integer ids. Each child property is read with toString and parsed, so
	 * children "12" and "7" give [12, 7]. One non-numeric child makes parseInt throw, and the
	 * whole result becomes BAD_RESPONSE with a null list rather than a partial one.
	 */
	public static Pair<List<Integer>, CallStatus> getContentList(String s, AtomicBoolean keepGoing) {
		Pair<SoapObject, CallStatus> responseFromWebService = null;
		
		// The content service is reached with the user-side operation name constant; only the
		// directory argument below decides which service runs it.
		SoapObject request = new SoapObject(NAMESPACE, U_GET_LIST_METHOD);
        request.addProperty("s", s);

        responseFromWebService = callWebMethod(request, CONTENT_DIRECTORY, keepGoing);
        
        Pair<List<Integer>, CallStatus> toReturn = new Pair<List<Integer>, CallStatus>(null, responseFromWebService.second);
        // Only a RECEIVED reply is parsed; TIMEOUT and OTHER are returned unchanged with a null
        // list.
        if (responseFromWebService.second == CallStatus.RECEIVED) {
			try {
				int propertyCount = responseFromWebService.first.getPropertyCount();
				List<Integer> idsList = new ArrayList<Integer>();
				for (int i = 0; i < propertyCount; i++) {
					String response = responseFromWebService.first.getProperty(i).toString();
					int id = Integer.parseInt(response);
					idsList.add(id);
				}
				// The list is published only after every child has parsed, which is why a failure
				// part-way leaves first null.
				toReturn.first = idsList;
				toReturn.second = CallStatus.OK;
			} catch (Exception e) {
				toReturn.second = CallStatus.BAD_RESPONSE;
			}
        }
		
        return toReturn;
	}
	
	
	/**
	 * Parses the reply the same way as getContentList, but the getRandom operation takes no
	 * arguments; ids come back in the order the server lists them.
	 */
	public static Pair<List<Integer>, CallStatus> getFeatured(AtomicBoolean keepGoing) {
		SoapObject request = new SoapObject(NAMESPACE, C_GET_FEATURED_METHOD);

		Pair<SoapObject, CallStatus> responseFromWebService = callWebMethod(request, CONTENT_DIRECTORY, keepGoing);

		Pair<List<Integer>, CallStatus> toReturn = new Pair<List<Integer>, CallStatus>(null, responseFromWebService.second);
        if (responseFromWebService.second == CallStatus.RECEIVED) {
			try {
				int propertyCount = responseFromWebService.first.getPropertyCount();
				List<Integer> idsList = new ArrayList<Integer>();
				for (int i = 0; i < propertyCount; i++) {
					String response = responseFromWebService.first.getProperty(i).toString();
					int id = Integer.parseInt(response);
					idsList.add(id);
				}
				toReturn.first = idsList;
				toReturn.second = CallStatus.OK;
			} catch (Exception e) {
				toReturn.second = CallStatus.BAD_RESPONSE;
			}
        }
		
        return toReturn;
	}
	
	/**
	 * Builds a searchContentGlobal request whose first four arguments carry explicit ksoap2 types,
	 * so they serialize as string, boolean, boolean and integer. The title and desc flags are
	 * always true, so the caller controls only the search string, the range and the order. The
	 * reply is parsed like getContentList into a list of ids, and any unparsable child turns the
	 * result into BAD_RESPONSE.
	 */
	public static Pair<List<Integer>, CallStatus> getSearchResults(String s, AtomicBoolean keepGoing, int range, String order) {
		SoapObject request = new SoapObject(NAMESPACE, C_GET_SEARCH_METHOD);

		PropertyInfo pi0 = new PropertyInfo();
		pi0.setName("string");
		pi0.setType(PropertyInfo.STRING_CLASS);
		pi0.setValue(s);
		
		PropertyInfo pi1 = new PropertyInfo();
		pi1.setName("title");
		pi1.setType(PropertyInfo.BOOLEAN_CLASS);
		pi1.setValue(true);
		
		PropertyInfo pi2 = new PropertyInfo();
		pi2.setName("desc");
		pi2.setType(PropertyInfo.BOOLEAN_CLASS);
		pi2.setValue(true);
		
		PropertyInfo pi3 = new PropertyInfo();
		pi3.setName("range");
		pi3.setType(PropertyInfo.INTEGER_CLASS);
		pi3.setValue(range);

        // Properties are serialized in the order they are added, so this sequence fixes the
        // argument order string, title, desc, range, order; order itself goes as a plain
        // name/value pair without an explicit type.
        request.addProperty(pi0);
        request.addProperty(pi1);
        request.addProperty(pi2);
        request.addProperty(pi3);
        request.addProperty("order", order);
        

        Pair<SoapObject, CallStatus> responseFromWebService = callWebMethod(request, CONTENT_DIRECTORY, keepGoing);
        
        Pair<List<Integer>, CallStatus> toReturn = new Pair<List<Integer>, CallStatus>(null, responseFromWebService.second);
        if (responseFromWebService.second == CallStatus.RECEIVED) {
			try {
				int propertyCount = responseFromWebService.first.getPropertyCount();
				List<Integer> idsList = new ArrayList<Integer>();
				for (int i = 0; i < propertyCount; i++) {
					String response = responseFromWebService.first.getProperty(i).toString();
					int id = Integer.parseInt(response);
					idsList.add(id);
				}
				toReturn.first = idsList;
				toReturn.second = CallStatus.OK;
			} catch (Exception e) {
				toReturn.second = CallStatus.BAD_RESPONSE;
			}
        }
		
        return toReturn;
	}
	
	
	/**
	 * Requests the video ids of one channel, sending the channel id as an int.
	 */
	public static Pair<List<Integer>, CallStatus> getChannelVideos(int channelId,  AtomicBoolean keepGoing) {
		SoapObject request = new SoapObject(NAMESPACE, C_GET_CHANNEL_VIDEOS_METHOD);
        request.addProperty("id", channelId);
		// range is always sent as zero; no parameter of this method changes it.
		request.addProperty("range", 0);

        Pair<SoapObject, CallStatus> responseFromWebService = callWebMethod(request, CONTENT_DIRECTORY, keepGoing);
        
        Pair<List<Integer>, CallStatus> toReturn = new Pair<List<Integer>, CallStatus>(null, responseFromWebService.second);
        if (responseFromWebService.second == CallStatus.RECEIVED) {
			try {
				int propertyCount = responseFromWebService.first.getPropertyCount();
				// With a reply of four children, indexes 1 to 3 are parsed and three ids are
				// returned; a reply with a single child yields an empty list with status OK.
				List<Integer> idsList = new ArrayList<Integer>();
				// the first property is not a video id
				for (int i = 1; i < propertyCount; i++) {
					String response = responseFromWebService.first.getProperty(i).toString();
					int id = Integer.parseInt(response);
					idsList.add(id);
				}
				toReturn.first = idsList;
				toReturn.second = CallStatus.OK;
			} catch (Exception e) {
				toReturn.second = CallStatus.BAD_RESPONSE;
			}
        }
        
        return toReturn;
	}

	
	/**
	 * Turns each child of the getCategoryChannels reply into a Channel holding id, title and
	 * codecs. Each child is cast to SoapObject, so a primitive child throws ClassCastException and
	 * the whole call becomes BAD_RESPONSE.
	 */
	public static Pair<List<Channel>, CallStatus> getCategoryChannels(String categoryId,  AtomicBoolean keepGoing) {
		SoapObject request = new SoapObject(NAMESPACE, C_GET_CATEGORY_CHANNELS_METHOD);
        request.addProperty("id", categoryId);

        Pair<SoapObject, CallStatus> responseFromWebService = callWebMethod(request, CONTENT_DIRECTORY, keepGoing);
        
        Pair<List<Channel>, CallStatus> toReturn = new Pair<List<Channel>, CallStatus>(null, responseFromWebService.second);
        if (responseFromWebService.second == CallStatus.RECEIVED) {
			try {
				int propertyCount = responseFromWebService.first.getPropertyCount();
				List<Channel> categories = new ArrayList<Channel>();
				for (int i = 0; i < propertyCount; i++) {
					SoapObject so = (SoapObject)responseFromWebService.first.getProperty(i);
					Channel c = new Channel();
					Object data = null;
					
					data = so.getProperty("id");
					// A null property is stored as null on the model; without the check, toString
					// would throw and fail the whole call.
					c.setId(data != null ? data.toString() : null);
					
					data = so.getProperty("title");
					c.setTitle(data != null ? data.toString() : null);
					
					data = so.getProperty("codecs");
					c.setCodecs(data != null ? data.toString() : null);
					
					categories.add(c);
				}
				toReturn.first = categories;
				toReturn.second = CallStatus.OK;
			} catch (Exception e) {
				toReturn.second = CallStatus.BAD_RESPONSE;
			}
        }
        
        return toReturn;
	}
	
	/**
	 * Parses the reply the same way as getCategoryChannels, but the getNetworkChannels2 operation
	 * is keyed by a network id sent as a string.
	 */
	public static Pair<List<Channel>, CallStatus> getNetworkChannels(String networkId,  AtomicBoolean keepGoing) {
		SoapObject request = new SoapObject(NAMESPACE, C_GET_NETWORK_CHANNELS_METHOD);
        request.addProperty("id", networkId);

        Pair<SoapObject, CallStatus> responseFromWebService = callWebMethod(request, CONTENT_DIRECTORY, keepGoing);
        
        Pair<List<Channel>, CallStatus> toReturn = new Pair<List<Channel>, CallStatus>(null, responseFromWebService.second);
        if (responseFromWebService.second == CallStatus.RECEIVED) {
			try {
				int propertyCount = responseFromWebService.first.getPropertyCount();
				List<Channel> categories = new ArrayList<Channel>();
				for (int i = 0; i < propertyCount; i++) {
					SoapObject so = (SoapObject)responseFromWebService.first.getProperty(i);
					Channel c = new Channel();
					Object data = null;
					
					data = so.getProperty("id");
					c.setId(data != null ? data.toString() : null);
					
					data = so.getProperty("title");
					c.setTitle(data != null ? data.toString() : null);
					
					data = so.getProperty("codecs");
					c.setCodecs(data != null ? data.toString() : null);
					
					categories.add(c);
				}
				toReturn.first = categories;
				toReturn.second = CallStatus.OK;
			} catch (Exception e) {
				toReturn.second = CallStatus.BAD_RESPONSE;
			}
        }
        
        return toReturn;
	}
	
	
	/**
	 * Maps each child of the getSubcategories reply to a Category with id, name, codecs and
	 * hasChildren, all kept as strings; it differs from getCategories only in sending the parent
	 * id.
	 */
	public static Pair<List<Category>, CallStatus> getSubCategories(String categoryId,  AtomicBoolean keepGoing) {
		SoapObject request = new SoapObject(NAMESPACE, C_GET_SUBCATEGORIES_METHOD);
        request.addProperty("id", categoryId);

        Pair<SoapObject, CallStatus> responseFromWebService = callWebMethod(request, CONTENT_DIRECTORY, keepGoing);
        
        Pair<List<Category>, CallStatus> toReturn = new Pair<List<Category>, CallStatus>(null, responseFromWebService.second);
        if (responseFromWebService.second == CallStatus.RECEIVED) {
			try {
				int propertyCount = responseFromWebService.first.getPropertyCount();
				List<Category> categories = new ArrayList<Category>();
				for (int i = 0; i < propertyCount; i++) {
					SoapObject so = (SoapObject)responseFromWebService.first.getProperty(i);
					Category c = new Category();
					Object data = null;
					
					data = so.getProperty("id");
					c.setId(data != null ? data.toString() : null);
					
					data = so.getProperty("name");
					c.setName(data != null ? data.toString() : null);
					
					data = so.getProperty("codecs");
					c.setCodecs(data != null ? data.toString() : null);
					
					// hasChildren is stored as its text form and is not converted to a boolean
					// here.
					data = so.getProperty("hasChildren");
					c.setHasChildren(data != null ? data.toString() : null);
					
					categories.add(c);
				}
				toReturn.first = categories;
				toReturn.second = CallStatus.OK;
			} catch (Exception e) {
				toReturn.second = CallStatus.BAD_RESPONSE;
			}
        }
        
        return toReturn;
	}

	
	/**
	 * Fetches the top-level category list with no arguments and parses it the same way as
	 * getSubCategories.
	 */
	public static Pair<List<Category>, CallStatus> getCategories(AtomicBoolean keepGoing) {
		SoapObject request = new SoapObject(NAMESPACE, C_GET_CATEGORIES_METHOD);

        Pair<SoapObject, CallStatus> responseFromWebService = callWebMethod(request, CONTENT_DIRECTORY, keepGoing);
        
        Pair<List<Category>, CallStatus> toReturn = new Pair<List<Category>, CallStatus>(null, responseFromWebService.second);
        if (responseFromWebService.second == CallStatus.RECEIVED) {
			try {
				int propertyCount = responseFromWebService.first.getPropertyCount();
				List<Category> categories = new ArrayList<Category>();
				for (int i = 0; i < propertyCount; i++) {
					SoapObject so = (SoapObject)responseFromWebService.first.getProperty(i);
					Category c = new Category();
					Object data = null;
					
					data = so.getProperty("id");
					c.setId(data != null ? data.toString() : null);
					
					data = so.getProperty("name");
					c.setName(data != null ? data.toString() : null);
					
					data = so.getProperty("codecs");
					c.setCodecs(data != null ? data.toString() : null);
					
					data = so.getProperty("hasChildren");
					c.setHasChildren(data != null ? data.toString() : null);
					
					categories.add(c);
				}
				toReturn.first = categories;
				toReturn.second = CallStatus.OK;
			} catch (Exception e) {
				toReturn.second = CallStatus.BAD_RESPONSE;
			}
        }
        
        return toReturn;
	}
	
	
	
	/**
	 * Parses the getNetworks2 reply into Network objects with id, name and codecs; a null field
	 * value leaves that field null instead of failing the call.
	 */
	public static Pair<List<Network>, CallStatus> getNetworks(AtomicBoolean keepGoing) {
		SoapObject request = new SoapObject(NAMESPACE, C_GET_NETWORKS_METHOD);

        Pair<SoapObject, CallStatus> responseFromWebService = callWebMethod(request, CONTENT_DIRECTORY, keepGoing);
        
        Pair<List<Network>, CallStatus> toReturn = new Pair<List<Network>, CallStatus>(null, responseFromWebService.second);
        if (responseFromWebService.second == CallStatus.RECEIVED) {
			try {
				int propertyCount = responseFromWebService.first.getPropertyCount();
				List<Network> networks = new ArrayList<Network>();
				for (int i = 0; i < propertyCount; i++) {
					SoapObject so = (SoapObject)responseFromWebService.first.getProperty(i);
					Network n = new Network();
					Object data = null;
					
					data = so.getProperty("id");
					n.setId(data != null ? data.toString() : null);
					
					data = so.getProperty("name");
					n.setName(data != null ? data.toString() : null);
					
					data = so.getProperty("codecs");
					n.setCodecs(data != null ? data.toString() : null);
					
					networks.add(n);
				}
				toReturn.first = networks;
				toReturn.second = CallStatus.OK;
			} catch (Exception e) {
				toReturn.second = CallStatus.BAD_RESPONSE;
			}
        }
        
        return toReturn;
	}
	

	/**
	 * Fetches one video in full. The first child of the reply holds the video's fields:
	 * getContentFromSoap fills the shared Content part, the id is copied from it, and description,
	 * which getContentFromSoap does not read, is taken from the same child separately.
	 */
	public static Pair<ContentFull, CallStatus> getVideo(int contentId, AtomicBoolean keepGoing) {
		SoapObject request = new SoapObject(NAMESPACE, C_GET_VIDEO_METHOD);
        request.addProperty("id", contentId);
        // The ContentFull is built before the call but is returned only when parsing succeeds; on
        // every other path first stays null.
        ContentFull cf = new ContentFull();
        
        Pair<SoapObject, CallStatus> responseFromWebService = callWebMethod(request, CONTENT_DIRECTORY, keepGoing);
        
        Pair<ContentFull, CallStatus> toReturn = new Pair<ContentFull, CallStatus>(null, responseFromWebService.second);
        if (responseFromWebService.second == CallStatus.RECEIVED) {
			try {
				// Only property 0 is read; any further children of the reply are ignored.
				SoapObject so = (SoapObject)responseFromWebService.first.getProperty(0);
				Object data = null;
				
				Content c = getContentFromSoap(so);
				cf.setContent(c);
				cf.setId(c.getId());
				
				data = so.getProperty("description");
				cf.setDescription(data != null ? data.toString() : null);
				
				
				toReturn.first = cf;
				toReturn.second = CallStatus.OK;
			} catch (Exception e) {
				toReturn.second = CallStatus.BAD_RESPONSE;
			}
        }
        
        return toReturn;
	}
	
	/**
	 * Looks up several videos in one request. Each id is added as another property named ids, so
	 * [5, 9] sends two ids elements, and an empty list still sends a request with none. The reply
	 * children are decoded one by one with getContentFromSoap, in reply order.
	 */
	public static Pair<List<Content>, CallStatus> getVideos(List<Integer> idList, AtomicBoolean keepGoing) {
        SoapObject request = new SoapObject(NAMESPACE, C_GET_VIDEOS_METHOD);
        
        // Each Integer is unboxed here, so a null element in idList throws NullPointerException
        // before any request is sent.
        for (int id : idList) {
        	request.addProperty("ids", id);
        }
        
        Pair<SoapObject, CallStatus> responseFromWebService = callWebMethod(request, CONTENT_DIRECTORY, keepGoing);
        
        Pair<List<Content>, CallStatus> toReturn = new Pair<List<Content>, CallStatus>(null, responseFromWebService.second);
        if (responseFromWebService.second == CallStatus.RECEIVED) {
			try {
				int propertyCount = responseFromWebService.first.getPropertyCount();
				List<Content> contentList = new ArrayList<Content>();
				for (int i = 0; i < propertyCount; i++) {
					SoapObject so = (SoapObject)responseFromWebService.first.getProperty(i);
					Content c = getContentFromSoap(so);
					contentList.add(c);
				}
				toReturn.first = contentList;
				toReturn.second = CallStatus.OK;
			} catch (Exception e) {
				toReturn.second = CallStatus.BAD_RESPONSE;
			}
        }
        
        return toReturn;
	}
	
	/**
	 * Sends a page address as videoPage to the extractBestURL operation and returns the first
	 * reply property as text.
	 */
	public static Pair<String, CallStatus> extractBestURL(String pageUrl) {
        SoapObject request = new SoapObject(NAMESPACE, C_EXTRACT_BEST_URL_METHOD);
        request.addProperty("videoPage", pageUrl);
        
        // No cancellation flag is taken, so the call goes through the overload that supplies a
        // flag which stays true.
        Pair<SoapObject, CallStatus> responseFromWebService = callWebMethod(request, CONTENT_DIRECTORY);
        
        Pair<String, CallStatus> toReturn = new Pair<String, CallStatus>(null, responseFromWebService.second);
        if (responseFromWebService.second == CallStatus.RECEIVED) {
			try {
				toReturn.first = responseFromWebService.first.getProperty(0).toString();
				toReturn.second = CallStatus.OK;
			} catch (Exception e) {
				toReturn.second = CallStatus.BAD_RESPONSE;
			}
        }
        
        return toReturn;
	}
	

	/**
	 * Decodes a video record by walking the properties by index and matching each property's name,
	 * rather than looking fields up by name. This lets a repeated files element add one
	 * ContentFile per occurrence, so three files children give three files. For single-valued
	 * names, a later duplicate overwrites the earlier value, and unknown names are skipped.
	 */
	private static Content getContentFromSoap(SoapObject so) {
		Content c = new Content();
		Object data = null;
		
		int dataSize = so.getPropertyCount();
		for (int k = 0; k < dataSize; k++) {
			PropertyInfo pi = new PropertyInfo();
			data = so.getProperty(k);
			// getPropertyInfo copies the property's metadata into pi, which is how its name is
			// learned; the second argument is passed as null.
			so.getPropertyInfo(k, null, pi);
			if (pi.name.equals("id")) {
				c.setId(data != null ? data.toString() : null);
			}
			
			if (pi.name.equals("title")) {
				c.setTitle(data != null ? data.toString() : null);
			}
			
			if (pi.name.equals("channel")) {
				c.setChannel(data != null ? data.toString() : null);
			}
			
			if (pi.name.equals("channelId")) {
				c.setChannelId(data != null ? data.toString() : null);
			}
			
			if (pi.name.equals("date")) {
				c.setDate(data != null ? data.toString() : null);
			}
			
			if (pi.name.equals("image")) {
				c.setImage(data != null ? data.toString() : null);
			}
			
			if (pi.name.equals("channelImage")) {
				c.setChannelImage(data != null ? data.toString() : null);
			}
			
			// A null files entry is skipped rather than added as an empty ContentFile.
			if (pi.name.equals("files")) {
				if (data != null) {
					c.addFile(new ContentFile(data.toString()));
				}
			}
		}
		return c;
	}
	

	
	/**
	 * Registers a device with the server. Scalar details go as named properties, each string in
	 * srvcs as a repeated srvcs property, and the session token from CommonUtils.token is
	 * attached. The reply is a list of one/two pairs decoded into a ZappoDevice.
	 */
	public static Pair<ZappoDevice, CallStatus> addDevice(String name, String version,
			String type, String mfc, String url, String desc,
			String[] srvcs, String caps, String friendlyName) {
        SoapObject request = new SoapObject(NAMESPACE, D_ADD_DEVICE_METHOD);
        request.addProperty("name", name);
        request.addProperty("version", version);
        request.addProperty("type", type);
        request.addProperty("mfc", mfc);
        request.addProperty("url", url);
        request.addProperty("desc", desc);
        // A null srvcs array throws NullPointerException here, before any request is sent and
        // outside the try block, so it reaches the caller.
        for (String s : srvcs) {
        	request.addProperty("srvcs", s);
        }
        request.addProperty("caps", caps);
        // CommonUtils.token is read at call time, so whatever it holds at that moment is sent,
        // including before any login has run.
        request.addProperty("token", CommonUtils.token);
        request.addProperty("friendlyName", friendlyName);
        
        Pair<SoapObject, CallStatus> responseFromWebService = callWebMethod(request, DEVICE_DIRECTORY);
        
        Pair<ZappoDevice, CallStatus> toReturn = new Pair<ZappoDevice, CallStatus>(null, responseFromWebService.second);
        if (responseFromWebService.second == CallStatus.RECEIVED) {
			try {
				int propertyCount = responseFromWebService.first.getPropertyCount();
				ZappoDevice zappoDevice = new ZappoDevice();
				for (int i = 0; i < propertyCount; i++) {
					// Each child is a pair with fields one and two; a child without a usable one
					// or two value makes toString or the cast fail, and the whole call becomes
					// BAD_RESPONSE.
					SoapObject so = (SoapObject)responseFromWebService.first.getProperty(i);
					
					Object one = so.getProperty("one");
					Object two = so.getProperty("two");;
					
					// The flags become true only for the exact text "true"; any other value,
					// including "TRUE", sets them false.
					if (one.toString().equals("proxy")) {
						zappoDevice.setUseProxy(two.toString().equals("true"));
					}
					
					if (one.toString().equals("useRenderingControl")) {
						zappoDevice.setUseRenderingControl(two.toString().equals("true"));
					}
					
					// Codec pairs are reversed: the marker "codec" is in two and the codec name in
					// one, so one="mp3", two="codec" adds "mp3". The checks are independent, so
					// one pair can match more than one branch.
					if (two.toString().equals("codec")) {
						zappoDevice.addCodec(one.toString());
					}
					
					if (one.toString().equals("containers")) {
						zappoDevice.setContainers(two.toString());
					}
				}
				toReturn.first = zappoDevice;
				toReturn.second = CallStatus.OK;
			} catch (Exception e) {
				toReturn.second = CallStatus.BAD_RESPONSE;
			}
        }
        
        return toReturn;	
	}
	
	
	/**
	 * Looks up a device by name and version without sending the token, so it does not depend on a
	 * prior login, and decodes the same one/two pair format as addDevice.
	 */
	public static Pair<ZappoDevice, CallStatus> getDevice(String name, String version) {
        SoapObject request = new SoapObject(NAMESPACE, D_GET_DEVICE_METHOD);
        request.addProperty("name", name);
        request.addProperty("version", version);
        
        Pair<SoapObject, CallStatus> responseFromWebService = callWebMethod(request, DEVICE_DIRECTORY);
        
        Pair<ZappoDevice, CallStatus> toReturn = new Pair<ZappoDevice, CallStatus>(null, responseFromWebService.second);
        if (responseFromWebService.second == CallStatus.RECEIVED) {
			try {
				int propertyCount = responseFromWebService.first.getPropertyCount();
				ZappoDevice zappoDevice = new ZappoDevice();
				for (int i = 0; i < propertyCount; i++) {
					SoapObject so = (SoapObject)responseFromWebService.first.getProperty(i);
					
					Object one = so.getProperty("one");
					Object two = so.getProperty("two");;
					
					if (one.toString().equals("proxy")) {
						zappoDevice.setUseProxy(two.toString().equals("true"));
					}
					
					if (one.toString().equals("useRenderingControl")) {
						zappoDevice.setUseRenderingControl(two.toString().equals("true"));
					}
					
					if (two.toString().equals("codec")) {
						zappoDevice.addCodec(one.toString());
					}
					

					if (one.toString().equals("containers")) {
						zappoDevice.setContainers(two.toString());
					}
				}
				toReturn.first = zappoDevice;
				toReturn.second = CallStatus.OK;
			} catch (Exception e) {
				toReturn.second = CallStatus.BAD_RESPONSE;
			}
        }
        
        return toReturn;
	}
	
	
	/**
	 * Fetches token strings from the user service with no arguments. Each child is split on
	 * semicolons and only the second field is kept, so "a;b;c" yields "b". A child with no
	 * semicolon throws ArrayIndexOutOfBoundsException, and the whole result becomes BAD_RESPONSE.
	 */
	public static Pair<List<String>, CallStatus> getYTTokens() {
        SoapObject request = new SoapObject(NAMESPACE, U_GET_YT_TOKENS_METHOD);
        
        Pair<SoapObject, CallStatus> responseFromWebService = callWebMethod(request, USER_DIRECTORY);
        
        Pair<List<String>, CallStatus> toReturn = new Pair<List<String>, CallStatus>(null, responseFromWebService.second);
        if (responseFromWebService.second == CallStatus.RECEIVED) {
			try {
				int propertyCount = responseFromWebService.first.getPropertyCount();
				List<String> idsList = new ArrayList<String>();
				for (int i = 0; i < propertyCount; i++) {
					String response = responseFromWebService.first.getProperty(i).toString();
					idsList.add(response.split(";")[1]);
				}
				toReturn.first = idsList;
				toReturn.second = CallStatus.OK;
			} catch (Exception e) {
				toReturn.second = CallStatus.BAD_RESPONSE;
			}
        }
        
        return toReturn;
	}
	
	/**
	 * Returns the first reply property of getSalt as text; no arguments are sent.
	 */
	public static Pair<String, CallStatus> getSalt() {
        SoapObject request = new SoapObject(NAMESPACE, U_GET_SALT_METHOD);
        
        Pair<SoapObject, CallStatus> responseFromWebService = callWebMethod(request, USER_DIRECTORY);
        
        Pair<String, CallStatus> toReturn = new Pair<String, CallStatus>(null, responseFromWebService.second);
        if (responseFromWebService.second == CallStatus.RECEIVED) {
			try {
				toReturn.first = responseFromWebService.first.getProperty(0).toString();
				toReturn.second = CallStatus.OK;
			} catch (Exception e) {
				toReturn.second = CallStatus.BAD_RESPONSE;
			}
        }
        
        return toReturn;
	}
	
	
	/**
	 * Logs in with email, password and client version. It also sends an os string made by
	 * appending Build.VERSION.RELEASE to "Android" with no space, for example "Android4.4". On
	 * success the token is returned and stored in CommonUtils.token, which the favorites, history,
	 * user-data, device and media-server calls read.
	 */
	public static Pair<String, CallStatus> loginUser(String email, String password, String version) {
		SoapObject request = new SoapObject(NAMESPACE, U_LOGIN_USER_METHOD);
        request.addProperty("e", email);
        request.addProperty("p", password);
        request.addProperty("version", version);
        request.addProperty("os", "Android" + Build.VERSION.RELEASE);
        
        Pair<SoapObject, CallStatus> responseFromWebService = callWebMethod(request, USER_DIRECTORY);
        
        Pair<String, CallStatus> toReturn = new Pair<String, CallStatus>(null, responseFromWebService.second);
        if (responseFromWebService.second == CallStatus.RECEIVED) {
			try {
				// first property is the token, last one the plist
				int propertyCount = responseFromWebService.first.getPropertyCount();
				List<String> idsList = new ArrayList<String>();
				String token = responseFromWebService.first.getProperty(0).toString();
				// The loop runs from index 1 to propertyCount - 2, so with five children it reads
				// 1, 2 and 3. Each of these middle children must contain a semicolon, or the call
				// fails as BAD_RESPONSE.
				for (int i = 1; i < propertyCount - 1; i++) {
					String response = responseFromWebService.first.getProperty(i).toString();
					idsList.add(response.split(";")[1]);
				}
				// The last child is the plist text; with a single child this index is 0, and the
				// token itself is passed to readPlist.
				String plistString = responseFromWebService.first.getProperty(propertyCount - 1).toString();
				CommonUtils.readPlist(plistString);
				toReturn.first = token;
				toReturn.second = CallStatus.OK;
				// The token is stored only after readPlist returns, so a plist that makes
				// readPlist throw leaves CommonUtils.token unchanged and the status BAD_RESPONSE.
				CommonUtils.token = token;
			} catch (Exception ex) {
				toReturn.second = CallStatus.BAD_RESPONSE;
			}
        }
        
        return toReturn;	
	}
	
	/**
	 * Fetches the plist for a client version, hands it to CommonUtils.readPlist and also returns
	 * the raw text. If readPlist throws, the text is dropped and BAD_RESPONSE is returned.
	 */
	public static Pair<String, CallStatus> getPlist(String version) {
		SoapObject request = new SoapObject(NAMESPACE, U_GET_PLIST);
        request.addProperty("version", version);
        
        Pair<SoapObject, CallStatus> responseFromWebService = callWebMethod(request, USER_DIRECTORY);
        
        Pair<String, CallStatus> toReturn = new Pair<String, CallStatus>(null, responseFromWebService.second);
        if (responseFromWebService.second == CallStatus.RECEIVED) {
			try {
				String plistString = responseFromWebService.first.getProperty(0).toString();
				CommonUtils.readPlist(plistString);
				toReturn.first = plistString;
				toReturn.second = CallStatus.OK;
			} catch (Exception ex) {
				toReturn.second = CallStatus.BAD_RESPONSE;
			}
        }
        
        return toReturn;	
	}
	
	/**
	 * Checks whether an email can be used. The reply "0" maps to true and any other text to false;
	 * hasMediaServersUnlocked uses "1" for true instead.
	 */
	public static Pair<Boolean, CallStatus> isAvailable(String email) {
		SoapObject request = new SoapObject(NAMESPACE, U_CHECK_AVAILABILITY_METHOD);
        request.addProperty("email", email);
        
        Pair<SoapObject, CallStatus> responseFromWebService = callWebMethod(request, USER_DIRECTORY);
        
        Pair<Boolean, CallStatus> toReturn = new Pair<Boolean, CallStatus>(null, responseFromWebService.second);
        if (responseFromWebService.second == CallStatus.RECEIVED) {
			try {
				toReturn.first = responseFromWebService.first.getProperty(0).toString().equals("0");
				toReturn.second = CallStatus.OK;
			} catch (Exception e) {
				toReturn.second = CallStatus.BAD_RESPONSE;
			}
        }
        
        return toReturn;
	}
	
	
	/**
	 * Creates an account and decodes the reply in the same layout as loginUser: token first,
	 * semicolon-separated entries in the middle, plist last. Unlike loginUser, it returns the
	 * token without storing it in CommonUtils.token and sends no os string.
	 */
	public static Pair<String, CallStatus> createAccount(String email, String password, String newsletter, String version) {
		SoapObject request = new SoapObject(NAMESPACE, U_CREATE_ACCOUNT_METHOD);
        request.addProperty("email", email);
        request.addProperty("password", password);
        request.addProperty("newsletter", newsletter);
        request.addProperty("version", version);
        
        Pair<SoapObject, CallStatus> responseFromWebService = callWebMethod(request, USER_DIRECTORY);
        
        Pair<String, CallStatus> toReturn = new Pair<String, CallStatus>(null, responseFromWebService.second);
        if (responseFromWebService.second == CallStatus.RECEIVED) {
			try {
				int propertyCount = responseFromWebService.first.getPropertyCount();
				List<String> idsList = new ArrayList<String>();
				String token = responseFromWebService.first.getProperty(0).toString();
				for (int i = 1; i < propertyCount - 1; i++) {
					String response = responseFromWebService.first.getProperty(i).toString();
					idsList.add(response.split(";")[1]);
				}
				String plistString = responseFromWebService.first.getProperty(propertyCount - 1).toString();
				CommonUtils.readPlist(plistString);
				toReturn.first = token;
				toReturn.second = CallStatus.OK;
			} catch (Exception e) {
				toReturn.second = CallStatus.BAD_RESPONSE;
			}
        }
        
        return toReturn;	
	}
	
	
	/**
	 * Adds content URIs to the user's favorites. An empty list returns true with OK without
	 * contacting the server. Otherwise each URI becomes a repeated items property, and a reply of
	 * "0" means success.
	 */
	public static Pair<Boolean, CallStatus> addFavorites(List<String> uriList) {
		Pair<Boolean, CallStatus> toReturn = null;
		if (uriList.isEmpty()) {
			toReturn = new Pair<Boolean, CallStatus>(true, CallStatus.OK);
		} else {
			SoapObject request = new SoapObject(NAMESPACE, U_ADD_FAVORITES_METHOD);
			// The token goes in the property named id, not token as in the device and media-server
			// calls.
			request.addProperty("id", CommonUtils.token);
			for (String uri : uriList) {
				request.addProperty("items", uri);
			}
	        
	        Pair<SoapObject, CallStatus> responseFromWebService = callWebMethod(request, USER_DIRECTORY);
	        
	        toReturn = new Pair<Boolean, CallStatus>(null, responseFromWebService.second);
	        if (responseFromWebService.second == CallStatus.RECEIVED) {
				try {
					toReturn.first = responseFromWebService.first.getProperty(0).toString().equals("0");
					toReturn.second = CallStatus.OK;
				} catch (Exception e) {
					// On a parse failure first is set to false rather than left null, unlike most
					// other methods here.
					toReturn.first = false;
					toReturn.second = CallStatus.BAD_RESPONSE;
				}
	        }
		}
        
        return toReturn;	
	}
	
	
	/**
	 * Same shape as addFavorites but calls addHistoryItems; an empty list likewise short-circuits
	 * to true and OK without a request.
	 */
	public static Pair<Boolean, CallStatus> addHistoryItems(List<String> uriList) {
		Pair<Boolean, CallStatus> toReturn = null;
		if (uriList.isEmpty()) {
			toReturn = new Pair<Boolean, CallStatus>(true, CallStatus.OK);
		} else {
			SoapObject request = new SoapObject(NAMESPACE, U_ADD_HISTORY_ITEMS_METHOD);
			request.addProperty("id", CommonUtils.token);
			for (String uri : uriList) {
				request.addProperty("items", uri);
			}
	        
	        Pair<SoapObject, CallStatus> responseFromWebService = callWebMethod(request, USER_DIRECTORY);
	        
	        toReturn = new Pair<Boolean, CallStatus>(null, responseFromWebService.second);
	        if (responseFromWebService.second == CallStatus.RECEIVED) {
				try {
					toReturn.first = responseFromWebService.first.getProperty(0).toString().equals("0");
					toReturn.second = CallStatus.OK;
				} catch (Exception e) {
					toReturn.first = false;
					toReturn.second = CallStatus.BAD_RESPONSE;
				}
	        }
		}
        
        return toReturn;	
	}
	
	
	/**
	 * Reads one of the user's lists, chosen by listType. Each child must be a pair with one and
	 * two values: one becomes the key and two the value, so duplicate keys keep the last pair. A
	 * null value anywhere fails the whole call, since toString on null throws and Hashtable
	 * rejects null keys and values.
	 */
	public static Pair<Hashtable<String, String>, CallStatus> getUserListData(String listType) {
        SoapObject request = new SoapObject(NAMESPACE, U_GET_LIST_METHOD);
        request.addProperty("id", CommonUtils.token);
        request.addProperty("s", listType);
        
        // Same operation name as getContentList, but routed to UserDirectory and sent with the
        // token, so it reaches a different service.
        Pair<SoapObject, CallStatus> responseFromWebService = callWebMethod(request, USER_DIRECTORY);
        
        Pair<Hashtable<String, String>, CallStatus> toReturn = new Pair<Hashtable<String, String>, CallStatus>(null, responseFromWebService.second);
        if (responseFromWebService.second == CallStatus.RECEIVED) {
			try {
				int propertyCount = responseFromWebService.first.getPropertyCount();
				Hashtable<String,String> ht = new Hashtable<String, String>();
				for (int i = 0; i < propertyCount; i++) {
					SoapObject so = (SoapObject)responseFromWebService.first.getProperty(i);
					ht.put(so.getProperty("one").toString(), so.getProperty("two").toString());
				}
				toReturn.first = ht;
				toReturn.second = CallStatus.OK;
			} catch (Exception e) {
				toReturn.first = null;
				toReturn.second = CallStatus.BAD_RESPONSE;
			}
        }
        
        return toReturn;	
	}
	
	
	/**
	 * Same shape as addFavorites, for removal. A reply of "0" means success, and the first reply
	 * property is also written to the verbose log before it is checked.
	 */
	public static Pair<Boolean, CallStatus> removeFavorites(List<String> uriList) {
		Pair<Boolean, CallStatus> toReturn = null;
		if (uriList.isEmpty()) {
			toReturn = new Pair<Boolean, CallStatus>(true, CallStatus.OK);
		} else {
			SoapObject request = new SoapObject(NAMESPACE, U_REMOVE_FAVORITES_METHOD);
			request.addProperty("id", CommonUtils.token);
			for (String uri : uriList) {
				request.addProperty("items", uri);
			}
	        
	        Pair<SoapObject, CallStatus> responseFromWebService = callWebMethod(request, USER_DIRECTORY);
	        
	        toReturn = new Pair<Boolean, CallStatus>(null, responseFromWebService.second);
	        if (responseFromWebService.second == CallStatus.RECEIVED) {
				try {
					Log.v("", ""+responseFromWebService.first.getProperty(0));
					toReturn.first = responseFromWebService.first.getProperty(0).toString().equals("0");
					toReturn.second = CallStatus.OK;
				} catch (Exception e) {
					toReturn.first = false;
					toReturn.second = CallStatus.BAD_RESPONSE;
				}
	        }
		}
        
        return toReturn;	
	}
	
	
	/**
	 * Stores one item in a user list. All descriptive fields are sent as strings in a fixed order
	 * after the token and list type. The reply's first property is parsed as an int and returned.
	 */
	public static Pair<Integer, CallStatus> addUserData(String listType, String uri, String appType,
			String mediaType, String objectId, String title, String duration,
			String date, String size, String creator, String restricted,
			String bitrate, String contentType, String isStream,
			String description, String channel, String codec, String iconUri,
			String extras) {
        SoapObject request = new SoapObject(NAMESPACE, U_ADD_USER_DATA_METHOD);
        request.addProperty("id", CommonUtils.token);
        request.addProperty("type", listType);
        request.addProperty("uri", uri);
        request.addProperty("appType", appType);
        request.addProperty("mediaType", mediaType);
        request.addProperty("objectId", objectId);
        request.addProperty("title", title);
        request.addProperty("duration", duration);
        request.addProperty("date", date);
        request.addProperty("size", size);
        request.addProperty("creator", creator);
        request.addProperty("restricted", restricted);
        request.addProperty("bitrate", bitrate);
        request.addProperty("contentType", contentType);
        request.addProperty("isStream", isStream);
        request.addProperty("description", description);
        request.addProperty("channel", channel);
        request.addProperty("codec", codec);
        request.addProperty("iconUri", iconUri);
        request.addProperty("extras", extras);
        
        Pair<SoapObject, CallStatus> responseFromWebService = callWebMethod(request, USER_DIRECTORY);
        
        Pair<Integer, CallStatus> toReturn = new Pair<Integer, CallStatus>(null, responseFromWebService.second);
        if (responseFromWebService.second == CallStatus.RECEIVED) {
			try {
				// Integer.parseInt accepts an optional sign, so "-1" parses to -1 and is returned
				// with OK, while "abc" or "1.0" fall into BAD_RESPONSE with a null value.
				toReturn.first = Integer.parseInt(responseFromWebService.first.getProperty(0).toString());
				toReturn.second = CallStatus.OK;
			} catch (Exception e) {
				toReturn.first = null;
				toReturn.second = CallStatus.BAD_RESPONSE;
			}
        }
        
        return toReturn;	
	}
	
	/**
	 * Loads the items of a user list and maps each child to a UserData, reading every field by
	 * name. A null id becomes "-1", while every other null field stays null.
	 */
	public static Pair<HashMap<String, UserData>, CallStatus> getUserData(String listType) {
        SoapObject request = new SoapObject(NAMESPACE, U_GET_USER_DATA_METHOD);
        request.addProperty("id", CommonUtils.token);
        request.addProperty("type", listType);
        
        Pair<SoapObject, CallStatus> responseFromWebService = callWebMethod(request, USER_DIRECTORY);
        
        Pair<HashMap<String, UserData>, CallStatus> toReturn = new Pair<HashMap<String, UserData>, CallStatus>(null, responseFromWebService.second);
        if (responseFromWebService.second == CallStatus.RECEIVED) {
			try {
				int propertyCount = responseFromWebService.first.getPropertyCount();
				HashMap<String, UserData> rtbcUser = new HashMap<String, UserData>();
				for (int i = 0; i < propertyCount; i++) {
					SoapObject so = (SoapObject)responseFromWebService.first.getProperty(i);
					UserData r = new UserData();
					Object data = null;
					
					data = so.getProperty("id");
					r.setId(data != null ? data.toString() : "-1");
					
					data = so.getProperty("listType");
					r.setListType(data != null ? data.toString() : null);
					
					data = so.getProperty("userId");
					r.setUserId(data != null ? data.toString() : null);
					
					data = so.getProperty("uri");
					r.setUri(data != null ? data.toString() : null);
					
					data = so.getProperty("appType");
					r.setAppType(data != null ? data.toString() : null);
					
					data = so.getProperty("mediaType");
					r.setMediaType(data != null ? data.toString() : null);
					
					data = so.getProperty("objectId");
					r.setObjectId(data != null ? data.toString() : null);
					
					data = so.getProperty("title");
					r.setTitle(data != null ? data.toString() : null);
					
					data = so.getProperty("duration");
					r.setDuration(data != null ? data.toString() : null);
					
					data = so.getProperty("date");
					r.setDate(data != null ? data.toString() : null);
					
					data = so.getProperty("size");
					r.setSize(data != null ? data.toString() : null);
					
					data = so.getProperty("creator");
					r.setCreator(data != null ? data.toString() : null);
					
					data = so.getProperty("restricted");
					r.setRestricted(data != null ? data.toString() : null);
					
					data = so.getProperty("bitrate");
					r.setBitrate(data != null ? data.toString() : null);
					
					data = so.getProperty("contentType");
					r.setContentType(data != null ? data.toString() : null);
					
					data = so.getProperty("isStream");
					r.setIsStream(data != null ? data.toString() : null);
					
					data = so.getProperty("description");
					r.setDescription(data != null ? data.toString() : null);
					
					data = so.getProperty("channel");
					r.setChannel(data != null ? data.toString() : null);
					
					data = so.getProperty("codec");
					r.setCodec(data != null ? data.toString() : null);
					
					data = so.getProperty("iconUri");
					r.setIconUri(data != null ? data.toString() : null);
					
					data = so.getProperty("addedTime");
					r.setAddedTime(data != null ? data.toString() : null);
					
					data = so.getProperty("extras");
					r.setExtras(data != null ? data.toString() : null);
					
					// Items are keyed by title, so two items with the same title leave only the
					// later one in the map, and items with a null title share the single null key.
					rtbcUser.put(r.getTitle(), r);
				}
				toReturn.first = rtbcUser;
				toReturn.second = CallStatus.OK;
			} catch (Exception e) {
				toReturn.first = null;
				toReturn.second = CallStatus.BAD_RESPONSE;
			}
        }
        
        return toReturn;	
	}
	
	
	/**
	 * Deletes a user-list item by its numeric id, sent as itemId next to the token. A reply of "0"
	 * means success, and a parse failure returns null with BAD_RESPONSE.
	 */
	public static Pair<Boolean, CallStatus> removeUserData(int itemId) {
        SoapObject request = new SoapObject(NAMESPACE, U_REMOVE_USER_DATA_METHOD);
        request.addProperty("id", CommonUtils.token);
        request.addProperty("itemId", itemId);
        
        Pair<SoapObject, CallStatus> responseFromWebService = callWebMethod(request, USER_DIRECTORY);
        
        Pair<Boolean, CallStatus> toReturn = new Pair<Boolean, CallStatus>(null, responseFromWebService.second);
        if (responseFromWebService.second == CallStatus.RECEIVED) {
			try {
				toReturn.first = responseFromWebService.first.getProperty(0).toString().equals("0");
				toReturn.second = CallStatus.OK;
			} catch (Exception e) {
				toReturn.first = null;
				toReturn.second = CallStatus.BAD_RESPONSE;
			}
        }
        
        return toReturn;	
	}
	
	/**
	 * Asks whether the account behind CommonUtils.token has media servers unlocked, sending the
	 * token under the name token.
	 */
	public static Pair<Boolean, CallStatus> hasMediaServersUnlocked() {
        SoapObject request = new SoapObject(NAMESPACE, U_HAS_MEDIA_SERVERS_UNLOCKED_METHOD);
        request.addProperty("token", CommonUtils.token);
        
        Pair<SoapObject, CallStatus> responseFromWebService = callWebMethod(request, USER_DIRECTORY);
        
        Pair<Boolean, CallStatus> toReturn = new Pair<Boolean, CallStatus>(null, responseFromWebService.second);
        if (responseFromWebService.second == CallStatus.RECEIVED) {
			try {
				// Here the reply "1" maps to true, the opposite digit from the "0" success
				// convention of the list calls.
				toReturn.first = responseFromWebService.first.getProperty(0).toString().equals("1");
				toReturn.second = CallStatus.OK;
			} catch (Exception e) {
				toReturn.first = null;
				toReturn.second = CallStatus.BAD_RESPONSE;
			}
        }
        
        return toReturn;	
	}
	
	
	/**
	 * Sends the token with a public key, a signature and the signed data, and returns the server's
	 * first reply property unchanged as text, leaving its meaning to the caller.
	 */
	public static Pair<String, CallStatus> unlockMediaServers(String publicKey, String signature, String signedData) {
        SoapObject request = new SoapObject(NAMESPACE, U_UNLOCK_MEDIA_SERVERS_METHOD);
        request.addProperty("token", CommonUtils.token);
        request.addProperty("publicKey", publicKey);
        request.addProperty("signature", signature);
        request.addProperty("signedData", signedData);
        
        Pair<SoapObject, CallStatus> responseFromWebService = callWebMethod(request, USER_DIRECTORY);
        
        Pair<String, CallStatus> toReturn = new Pair<String, CallStatus>(null, responseFromWebService.second);
        if (responseFromWebService.second == CallStatus.RECEIVED) {
			try {
				toReturn.first = responseFromWebService.first.getProperty(0).toString();
				toReturn.second = CallStatus.OK;
			} catch (Exception e) {
				toReturn.first = null;
				toReturn.second = CallStatus.BAD_RESPONSE;
			}
        }
        
        return toReturn;	
	}
	
	
	/**
	 * Sends the integer timeout as argument s to the Maintenance service and returns its first
	 * reply property as text; keepGoing is passed through to callWebMethod.
	 */
	public static Pair<String, CallStatus> timeout(int timeout, AtomicBoolean keepGoing) {
        SoapObject request = new SoapObject(NAMESPACE, M_TIMEOUT_METHOD);
        request.addProperty("s", timeout);
        
        Pair<SoapObject, CallStatus> responseFromWebService = callWebMethod(request, MAINTENANCE, keepGoing);
        
        Pair<String, CallStatus> toReturn = new Pair<String, CallStatus>(null, responseFromWebService.second);
        if (responseFromWebService.second == CallStatus.RECEIVED) {
			try {
				toReturn.first = responseFromWebService.first.getProperty(0).toString();
				toReturn.second = CallStatus.OK;
			} catch (Exception e) {
				toReturn.second = CallStatus.BAD_RESPONSE;
			}
        }
        
        return toReturn;	
	}
	
	


//////////////////////////////////////////////////
//CALL WEB METHOD
//////////////////////////////////////////////////
	
	static Pair<SoapObject, CallStatus> callWebMethod(SoapObject request, String directory) {
		// Overload for calls that take no cancellation flag: a new flag set to true is supplied,
		// and no other code holds a reference to it.
		return callWebMethod(request, directory, new AtomicBoolean(true));
	}
	
	
    static Pair<SoapObject, CallStatus> callWebMethod(SoapObject request, String directory, AtomicBoolean keepGoing) {
        // Each call gets a new wrapper built with 15 * 1000, that is 15000. The wrapper's result
        // is returned unchanged, so its status is what the parsing methods test for RECEIVED.
        WebServiceCallUIWrapper wapper = new WebServiceCallUIWrapper(15*1000);
        return wapper.callWebMethod(request, directory, keepGoing);
    } 
	
    
    /**
     * Performs one SOAP 1.1 request synchronously and reports how it ended. The transport targets
     * URL plus directory, for example URL + "UserDirectory/", with the given timeout in
     * milliseconds. Success yields the body as a SoapObject with RECEIVED, a socket timeout yields
     * TIMEOUT, and every other exception yields OTHER with a null body.
     */
    static Pair<SoapObject, CallStatus> callWebMethodStep2(SoapObject request, String directory, int timeout, AtomicBoolean keepGoing) {
		// Starting from OTHER means that any path out of the try that does not reach the RECEIVED
		// assignment reports OTHER.
		Pair<SoapObject, CallStatus> response = new Pair<SoapObject, CallStatus>(null, CallStatus.OTHER);
		
        try {
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
 
                envelope.setOutputSoapObject(request);                  
                HttpTransportSE androidHttpTransport = new HttpTransportSE(URL + directory, timeout);                   
                
                androidHttpTransport.call(SOAP_ACTION, envelope);                       
                // bodyIn is cast to SoapObject; if the body has another type, the
                // ClassCastException is caught below and reported as OTHER.
                SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;
                response.first = resultsRequestSOAP;
                response.second = CallStatus.RECEIVED;
        } catch (SocketTimeoutException e) {
        	response.second = CallStatus.TIMEOUT;
        } catch (Exception e) {
            response.second = CallStatus.OTHER;
        } 
        return response;
    }
	
}
