/*
 * Stores one media item entry as a flat record and keeps nearly every value as text, including
 * numbers and flags. The MediaItem constructor turns an item into this text form, and
 * generateMediaItem turns it back, translating type codes and parsing duration and bitrate. The
 * setters also take text: setId and setAddedTime parse their input, and setCodec maps one literal
 * to null. Equality and hashing depend on title alone, so two entries with the same title count as
 * duplicates in hashed collections.
 */
package com.calvinix.model.myzappotv;

import com.calvinix.model.MediaItem;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class UserData {

    /**
     * The MediaItem constructor does not set this, so it stays 0 there; setId fills it from text.
     */
    private int id;
    private String listType;
    private String userId;
    private String uri;
    private String appType;
    private String mediaType;
    private String objectId;
    private String title;
    private String duration;
    private String date;
    private String size;
    private String creator;
    private String restricted;
    private String bitrate;
    private String contentType;
    private String isStream;
    private String description;
    private String channel;
    private String codec;
    private String iconUri;
    /**
     * Filled only by the full constructor or by setAddedTime; stays null if the first parse fails.
     */
    private Date addedTime;
    private String extras;

    
    /**
     * Stores every value exactly as given, with no parsing and without the codec rule that
     * setCodec applies.
     */
    public UserData(int id, String listType, String userId, String uri,
			String appType, String mediaType, String objectId, String title,
			String duration, String date, String size, String creator,
			String restricted, String bitrate, String contentType,
			String isStream, String description, String channel, String codec,
			String iconUri, Date addedTime, String extras) 
    {
		
    	this.id = id;
		this.listType = listType;
		this.userId = userId;
		this.uri = uri;
		this.appType = appType;
		this.mediaType = mediaType;
		this.objectId = objectId;
		this.title = title;
		this.duration = duration;
		this.date = date;
		this.size = size;
		this.creator = creator;
		this.restricted = restricted;
		this.bitrate = bitrate;
		this.contentType = contentType;
		this.isStream = isStream;
		this.description = description;
		this.channel = channel;
		this.codec = codec;
		this.iconUri = iconUri;
		this.addedTime = addedTime;
		this.extras = extras;
	}
    
    /**
     * Leaves every field at null or 0, to be filled through the setters.
     */
    public UserData()
    {
    	
    }
    
    /**
     * Copies a MediaItem into text fields and tags the entry as favoriteitems; id, userId and
     * addedTime stay unset.
     */
    public UserData(MediaItem mi)
    {
    	listType = "favoriteitems";
    	uri = mi.getBaseURI();
    	appType = mi.getAppType().getNo();
    	// Maps the item type to a code: VIDEO to 1, AUDIO to 2, IMAGE to 4. Any other type leaves
    	// mediaType null, which generateMediaItem later reads as AUDIO.
    	switch (mi.getType())
        {

            case VIDEO:
                mediaType = "1";
                break;
            case AUDIO:
                mediaType = "2";
                break;
            case IMAGE:
                mediaType = "4";
                break;
        }
    	objectId = mi.getObjectId();
    	title = mi.getTitle();
    	// Numbers become text by concatenation, so a duration of 125 becomes the text 125;
    	// generateMediaItem parses duration and bitrate back with Integer.parseInt.
    	duration = "" + mi.getDuration();
    	date = mi.getDate();
    	size = "" + mi.getSize();
    	creator = mi.getCreator();
    	restricted = mi.getRestricted();
    	bitrate = "" + mi.getBitrate();
    	contentType = mi.getContentType();
    	isStream = "" + mi.getIsStream();
    	description = mi.getDescription();
    	channel = mi.getChannel();
    	codec = mi.getCodec();
    	iconUri = mi.getIconURI();
    	extras = "";
    }

    /**
     * Rebuilds a MediaItem from the stored text; id, listType, userId, addedTime and extras are
     * not carried over.
     */
    public MediaItem generateMediaItem()
    {
    	MediaItem mi = new MediaItem();
    	
    	mi.setURI(uri);
    	
    	// Reverses the constructor's code table. A null or unknown code falls back to AUDIO, while
    	// the raw code is still passed to setMediaType.
    	if("1".equals(mediaType))
    			mi.setType(MediaItem.Type.VIDEO);
    	else if("2".equals(mediaType))
			mi.setType(MediaItem.Type.AUDIO);
    	else if("4".equals(mediaType))
			mi.setType(MediaItem.Type.IMAGE);
    	else
    		mi.setType(MediaItem.Type.AUDIO);
    	
    	mi.setAppType(MediaItem.AppType.getByNo(appType));
    	mi.setMediaType(mediaType);
    	mi.setObjectId(objectId);
    	mi.setTitle(title);
    	// Integer.parseInt throws NumberFormatException if duration or bitrate is null or not a
    	// whole number, so a record from the no-argument constructor cannot be converted until
    	// both are set.
    	mi.setDuration(Integer.parseInt(duration));
    	mi.setDate(date);
    	mi.setSize(size);
    	mi.setCreator(creator);
    	mi.setRestricted(restricted);
    	mi.setBitrate(Integer.parseInt(bitrate));
    	mi.setContentType(contentType);
    	// Only the exact text true gives a streaming item; anything else, including null, gives
    	// false.
    	mi.setIsStream("true".equals(isStream));
    	mi.setDescription(description);
    	mi.setChannel(channel);
    	mi.setCodec(codec);
    	mi.setIconURI(iconUri);
    
    	return mi;
    }
    
    public int getId() {
        return id;
    }

    /**
     * Parses the text it receives, so a non-numeric value throws NumberFormatException and the old
     * id is kept.
     */
    public void setId(String id) {
        this.id = Integer.parseInt(id);
    }

    public String getListType() {
        return listType;
    }

    public void setListType(String listType) {
        this.listType = listType;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getAppType()
    {
        return appType;
    }

    public void setAppType(String appType)
    {
        this.appType = appType;
    }

    public String getMediaType()
    {
        return mediaType;
    }

    public void setMediaType(String mediaType)
    {
        this.mediaType = mediaType;
    }

    public String getObjectId()
    {
        return objectId;
    }

    public void setObjectId(String objectId)
    {
        this.objectId = objectId;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getDuration()
    {
        return duration;
    }

    public void setDuration(String duration)
    {
        this.duration = duration;
    }

    public String getDate()
    {
        return date;
    }

    public void setDate(String date)
    {
        this.date = date;
    }

    public String getSize()
    {
        return size;
    }

    public void setSize(String size)
    {
        this.size = size;
    }

    public String getCreator() { return creator; }

    public void setCreator(String creator) { this.creator = creator; }

    public String getRestricted() { return restricted; }

    public void setRestricted(String restricted) { this.restricted = restricted; }

    public String getBitrate() { return bitrate; }

    public void setBitrate(String bitrate) { this.bitrate = bitrate; }

    public String getContentType() { return contentType; }

    public void setContentType(String contentType) { this.contentType = contentType; }

    public String getIsStream()
    {
        return isStream;
    }

    public void setIsStream(String isStream)
    {
        this.isStream = isStream;
    }

    public String getDescription() { return description; }

    public void setDescription(String description) { this.description = description; }

    public String getChannel() { return channel; }

    public void setChannel(String channel) { this.channel = channel; }

    public String getCodec() { return codec; }

    public void setCodec(String codec)
    {
        // The literal text anyType{} is stored as null; any other value, including null, is kept
        // as given.
        if("anyType{}".equals(codec))
            this.codec = null;
        else
            this.codec = codec;
    }

    public String getIconUri() { return iconUri; }

    public void setIconUri(String iconUri) { this.iconUri = iconUri; }

    public Date getAddedTime()
    {
        return addedTime;
    }

    /**
     * Expects yyyy-MM-dd'T'HH:mm:ss.SSS with a quoted literal Z. The Z is not read as a zone, so
     * the formatter is set to parse the text in UTC.
     */
    public void setAddedTime(String addedTime)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        try
        {
            // Any parse failure, including null input, is swallowed, so addedTime keeps its
            // previous value.
            this.addedTime = sdf.parse(addedTime);
        }
        catch (Exception e)
        {
        }
    }

    public String getExtras()
    {
        return extras;
    }

    public void setExtras(String extras)
    {
        this.extras = extras;
    }

    /**
     * Equality rests on title alone. When the title is null the result is false, except that an
     * instance always equals itself.
     */
    @Override
    public boolean equals(Object o)
    {
        if(o instanceof UserData)
            return equals((UserData)o);
        else
            return false;
    }

    private boolean equals(UserData userData)
    {
        if(userData == this)
            return true;
        if(title != null && userData.getTitle() != null)
            return title.equals(userData.getTitle());
        else
            return false;
    }

    @Override
    public int hashCode()
    {
        // Hashes the title only, to match equals; a null title hashes to 0, and instances with
        // equal titles always get equal hashes.
        return title != null ? title.hashCode() : 0;
    }

}
