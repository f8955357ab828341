package com.calvinix.network.proxy;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * Klasa reprezentujaca pola naglowka HTTP w zapytaniu i odpowiedzi.
 * 
 */
public class ProxyHeader {
    
    /**
     * Sizes headerFields and bounds both loops over it; the constructors fill exactly 20 rows, so
     * a smaller value would make them index past the array.
     */
    private int ROWS = 20;
    
    /**
     * Request target from the request line, for example /a.mp4 from GET /a.mp4 HTTP/1.1.
     */
    private String contentName;
    
    /**
     * Protocol version token; taken from the request line, then overwritten if a status line also
     * matches.
     */
    private String http;
    private String httpCodeNo;
    private String httpCodeText;
    
    // 2 wymiar w tablicy 0 to nazwa pola, 1 to wartosc
    private String [][] headerFields = new String[ROWS][2]; 
    
    private ArrayList<String> pragma;
    
    /**
     * requestHeader makes toString write a request line instead of a status line, and getRequest
     * picks GET over HEAD; both start as true.
     */
    private boolean requestHeader;
    private boolean getRequest;

    /**
     * Builds a header with all known names and no values, for headers composed through setters as
     * in generateNotFound.
     */
    public ProxyHeader() {
	headerFields[0][0] = "Host";                     headerFields[0][1] = null;
	headerFields[1][0] = "Range";                    headerFields[1][1] = null;
	headerFields[2][0] = "User-Agent";               headerFields[2][1] = null;
	headerFields[3][0] = "Cache-Control";            headerFields[3][1] = null;
	headerFields[4][0] = "Accept";                   headerFields[4][1] = null;
	headerFields[5][0] = "Accept-Encoding";          headerFields[5][1] = null;
	headerFields[6][0] = "Connection";               headerFields[6][1] = null;
	headerFields[7][0] = "GetContentFeatures.DLNA.ORG"; headerFields[7][1] = null;
	headerFields[8][0] = "DLNA-ProtocolInfo";        headerFields[8][1] = null;
	headerFields[9][0] = "ContentFeatures.DLNA.ORG"; headerFields[9][1] = null;
	headerFields[10][0] = "TransferMode.DLNA.ORG";   headerFields[10][1] = null;
	headerFields[11][0] = "Last-Modified";           headerFields[11][1] = null;
	headerFields[12][0] = "Content-Type";            headerFields[12][1] = null;
	headerFields[13][0] = "Date";                    headerFields[13][1] = null;
	headerFields[14][0] = "Expires";                 headerFields[14][1] = null;
	headerFields[15][0] = "Accept-Ranges";           headerFields[15][1] = null;
	headerFields[16][0] = "Content-Length";          headerFields[16][1] = null;
	headerFields[17][0] = "Server";                  headerFields[17][1] = null;
	headerFields[18][0] = "mime-version";            headerFields[18][1] = null;
	headerFields[19][0] = "Content-Range";           headerFields[19][1] = null;
	
	pragma = new ArrayList<String>();
	requestHeader = true;
	getRequest = true;
    }

    /**
     * Sets up the same table as the no-argument constructor, then parses the text. Parsing never
     * changes requestHeader, so a parsed response still prints as a request until
     * setRequestHeader(false) is called.
     */
    public ProxyHeader(String headerString) {
	
	// inicjalizacja pol - ponizej umieszczone aktualnie obslugiwane pola! 
	headerFields[0][0] = "Host";                     headerFields[0][1] = null;
	headerFields[1][0] = "Range";                    headerFields[1][1] = null;
	headerFields[2][0] = "User-Agent";               headerFields[2][1] = null;
	headerFields[3][0] = "Cache-Control";            headerFields[3][1] = null;
	headerFields[4][0] = "Accept";                   headerFields[4][1] = null;
	headerFields[5][0] = "Accept-Encoding";          headerFields[5][1] = null;
	headerFields[6][0] = "Connection";               headerFields[6][1] = null;
	headerFields[7][0] = "GetContentFeatures.DLNA.ORG"; headerFields[7][1] = null;
	headerFields[8][0] = "DLNA-ProtocolInfo";        headerFields[8][1] = null;
	headerFields[9][0] = "ContentFeatures.DLNA.ORG"; headerFields[9][1] = null;
	headerFields[10][0] = "TransferMode.DLNA.ORG";   headerFields[10][1] = null;
	headerFields[11][0] = "Last-Modified";           headerFields[11][1] = null;
	headerFields[12][0] = "Content-Type";            headerFields[12][1] = null;
	headerFields[13][0] = "Date";                    headerFields[13][1] = null;
	headerFields[14][0] = "Expires";                 headerFields[14][1] = null;
	headerFields[15][0] = "Accept-Ranges";           headerFields[15][1] = null;
	headerFields[16][0] = "Content-Length";          headerFields[16][1] = null;
	headerFields[17][0] = "Server";                  headerFields[17][1] = null;
	headerFields[18][0] = "mime-version";            headerFields[18][1] = null;
	headerFields[19][0] = "Content-Range";           headerFields[19][1] = null;
	
	pragma = new ArrayList<String>();
	requestHeader = true;
	getRequest = true;
	
	parseHeader(headerString);
    }
    
    /**
     * Each pattern is case-insensitive and used with find, so it can match anywhere in the text.
     * Parts that do not match keep their current values, so a second call only adds or replaces
     * values.
     */
    public void parseHeader(String headerString) { 	
	// For GET /a.mp4 HTTP/1.1 the groups are "GET ", "/a.mp4 " and "HTTP/1.1", each trimmed below;
	// the greedy middle group backs off to the last HTTP on the line.
	String contentNamePatternString = "(GET |HEAD )(.+)(HTTP.+)";
	// For HTTP/1.1 206 Partial Content the groups give HTTP/1.1, 206 and Partial Content; a space
	// must come right before the three digits.
	String httpPatternString = "(HTTP.+ )([0-9]{3})( .+)"; 	
	String pragmaPatternString = "^Pragma: (.+$)";
	
	Pattern pattern = Pattern.compile(contentNamePatternString, Pattern.CASE_INSENSITIVE);
	Matcher matcher = pattern.matcher(headerString);
	
	if (matcher.find()) {
	    setContentName(matcher.group(2).trim());
	    // The pattern admits only GET or HEAD, so any value that is not GET means HEAD.
	    setGetRequest(matcher.group(1).trim().equalsIgnoreCase("GET")?true:false);
	    http = matcher.group(3).trim();
	}
	
	pattern = Pattern.compile(httpPatternString, Pattern.CASE_INSENSITIVE);
	matcher = pattern.matcher(headerString);
	
	// Runs after the request-line match, so a status line takes precedence for http.
	if (matcher.find()) {
	    http = matcher.group(1).trim();
	    httpCodeNo = matcher.group(2).trim();
	    httpCodeText = matcher.group(3).trim();
	}
	
	pattern = Pattern.compile(pragmaPatternString, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
	matcher = pattern.matcher(headerString);
	
	// Values are appended, so parsing the same text twice duplicates them.
	while (matcher.find()) {
	    pragma.add(matcher.group(1).trim());
	}
	
	for (int i=0; i < ROWS; i++) {
	    // Builds a line-anchored pattern per known name, such as (^Host:)(.+$); MULTILINE lets ^
	    // and $ match at each line. Host: a:8080 yields a:8080 after the trim, and only the first
	    // matching line per name is kept.
	    String patternString =  "(^" + headerFields[i][0] + ":)(.+$)";
	    pattern = Pattern.compile(patternString, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
	    matcher = pattern.matcher(headerString);
	    if (matcher.find()) {
		headerFields[i][1] = matcher.group(2).trim();
	    }
	}
    }
    
    
    public String toString() {
	StringBuilder sb = new StringBuilder("");
	
	if (requestHeader) {
	    if (getRequest)
		sb.append("GET");
	    else
		sb.append("HEAD");
	    sb.append(" " + contentName + " " + http + "\r\n" );
	} else {
	    sb.append(http + " " + httpCodeNo + " " + httpCodeText + "\r\n" );
	}
	
	for (int i=0; i < ROWS; i++) {
	    String name = headerFields[i][0];
	    String value = headerFields[i][1];
	    if (value != null) {
		sb.append(name + ": " + value + "\r\n");
	    }
	}
	
	for (String prg : pragma) {
	    sb.append("Pragma: " + prg + "\r\n");
	}
	
	sb.append("\r\n");
	
	return sb.toString();
    }
    
    /**
     * Builds a status line HTTP/1.1 404 Not Found with Content-Type, Connection, User-Agent and
     * Server rows; every other row stays null and is left out of toString.
     */
    public static ProxyHeader generateNotFound(){
	ProxyHeader header404 = new ProxyHeader();
	header404.setRequestHeader(false);
	header404.setHttp("HTTP/1.1");
	header404.setHttpCodeNo("404");
	header404.setHttpCodeText("Not Found");
	header404.setContentType("text/html");
	header404.setConnectionType("close");
	header404.setUserAgent("CalviNix");
	header404.setServer("CalviNix Server/0.92v9p");
	return header404;
    }
    
    /**
     * Encodes with the platform default charset.
     */
    public byte [] getBytes() {
	return this.toString().getBytes();
    }

    public void setContentName(String contentName) {
	this.contentName = contentName;
    }
    
    public String getContentName() {
	return contentName;
    }
    
    /**
     * Accessors from here on use fixed rows from the constructor order: 0 Host, 1 Range, 2
     * User-Agent, 6 Connection, 7, 9 and 10 the DLNA fields, 12 Content-Type, 15 Accept-Ranges, 16
     * Content-Length, 17 Server, 19 Content-Range.
     */
    public void setHost(String host) {
	headerFields[0][1] = host;
    }
    
    public String getHost() {
	return headerFields[0][1];
    }
   
    public boolean isRequestHeader() {
        return requestHeader;
    }

    public void setRequestHeader(boolean requestHeader) {
        this.requestHeader = requestHeader;
    }

    public void setGetRequest(boolean getRequest) {
        this.getRequest = getRequest;
    }

    public boolean isGetRequest() {
        return getRequest;
    }
    
    public void setContentType(String contentType) {
	headerFields[12][1] = contentType;
    }
    
    public String getConnectionType() {
	return headerFields[6][1];
    }

    public void setConnectionType(String connectionType) {
	headerFields[6][1] = connectionType;
    }
    
    /**
     * Lengths and ranges stay as the text they came in; no number parsing happens here.
     */
    public String getContentLength() {
	return headerFields[16][1];
    }
    
    public void setContentLength(String contentLength) {
	headerFields[16][1] = contentLength;
    }

    public String getContentRange() {
        return headerFields[19][1];
    }

    public void setContentRange(String contentRange) {
	headerFields[19][1] = contentRange;
    }

    public String getDlnaContentFeatures() {
	return headerFields[9][1];
    }

    public void setDlnaContentFeatures(String dlnaContentFeatures) {
	headerFields[9][1] = dlnaContentFeatures;
    }

    public String getDlnaTransferMode() {
	return headerFields[10][1];
    }

    public void setDlnaTransferMode(String dlnaTransferMode) {
	headerFields[10][1] = dlnaTransferMode;
    }    

    public String getContentType() {
	return headerFields[12][1];
    }

    public String getDlnaGetContentFeatures() {
	return headerFields[7][1];
    }

    public String getHttp() {
	return http;
    }
    
    public void setHttp(String http) {
        this.http = http;
    }  

    public String getHttpCodeNo() {
	return httpCodeNo;
    }

    public void setHttpCodeNo(String httpCodeNo) {
	this.httpCodeNo = httpCodeNo;
    }

    public String getHttpCodeText() {
	return httpCodeText;
    }
    
    public void setHttpCodeText(String httpCodeText) {
        this.httpCodeText = httpCodeText;
    }

    /**
     * Range has only a getter, so its value comes from parseHeader alone.
     */
    public String getRange() {
	return headerFields[1][1];
    }
    
    public void setAcceptRanges(String acceptRanges) {
	headerFields[15][1] = acceptRanges;
    }
    
    public String getAcceptRanges() {
	return headerFields[15][1];
    }
    
    public void setUserAgent(String userAgent) {
	headerFields[2][1] = userAgent;
    }
    
    public String getUserAgent() {
	return headerFields[2][1];
    }
    
    public void setServer(String server) {
	headerFields[17][1] = server;
    }
    
    public String getServer() {
	return headerFields[17][1];
    }
}
