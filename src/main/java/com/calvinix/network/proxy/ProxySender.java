/*
 * Runs one proxy connection on its own thread: it reads a client request, looks up a target that
 * rememberUri stored in the shared static map under the key in the request path, and relays the
 * data back to the client. The target is reached either by forwarding the rewritten request over a
 * plain or TLS socket, or by streaming an SMB file with optional byte-range support. When the
 * client asks for DLNA content features, or the source is SMB, a rebuilt response header with DLNA
 * fields is written before the body. rememberUri must register a key before a request carrying it
 * arrives. At the end, the thread reports its number to MainTabActivity.sendToServers.
 */
package com.calvinix.network.proxy;

import android.os.SystemClock;

import com.calvinix.activities.MainTabActivity;
import com.calvinix.model.MediaItem;
import com.calvinix.utils.CommonUtils;
import com.calvinix.utils.IOUtils;
import com.calvinix.utils.LoggerWrap;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.Calendar;
import java.util.HashMap;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.conn.ssl.StrictHostnameVerifier;

import jcifs.smb.SmbFile;

public class ProxySender extends Thread {

    public static final String URL_FOR_INIT_WITH_MP4 = "mp4init.mp4";

    /**
     * Entry in rememberedUrls: url is the form parsed for host, port and path (or opened as an SMB
     * file), realUrl is the caller's original address, and isSSL selects a TLS socket.
     */
    public static class ProxyUrl {
        public boolean isSSL = false;
        public String url;
        public String realUrl;
    }

    /**
     * Shared by every sender thread and keyed by the string that rememberUri returns; registering
     * the same key again replaces the earlier entry.
     */
    public static HashMap<String, ProxyUrl> rememberedUrls = new HashMap<String, ProxyUrl>();

    private Socket socketLocal = null;
    private Socket socketRemote = null;
    /**
     * Identifies this sender in every log line and in the final sendToServers call.
     */
    private int num = -1;
    private int CHUNK_SIZE = 8336;
    private String suffix;
    /**
     * Set only on the SMB path, from the file length, and read later for range checks and
     * Content-Length.
     */
    private String contentLength = null;
    /**
     * Assigned only on the SMB path; run closes it after relaying whether or not an error
     * occurred.
     */
    InputStream remoteIS;
    String urlKey = "";
    String targetURL = "";

    public int getNum() {
        return num;
    }

    private static final Class<?> clazz = ProxySender.class;

    public ProxySender(Socket socketLocal, int num) {
        super();
        this.socketLocal = socketLocal;
        this.num = num;
        setName("ProxySender | Thread");
    }

    public String getSuffix() {
        return suffix;
    }

    public static String rememberUri(String orgUri, String uri, String key) {
        boolean isSSL = orgUri.startsWith("https://");

        ProxyUrl proxyUrl = new ProxyUrl();
        proxyUrl.isSSL = isSSL;
        proxyUrl.url = uri;
        proxyUrl.realUrl = orgUri;

        rememberedUrls.put(key, proxyUrl);

        return key;
    }

    Long startTime;

    public void run() {
        Long startTime = Calendar.getInstance().getTimeInMillis();

        try {
            LoggerWrap.getLogger(clazz).info("(S" + num + ") Thread");

            // The whole request header must arrive in this single read of at most 800 bytes;
            // anything beyond that is not seen.
            byte[] requestInput = new byte[800];
            InputStream localInput = null;
            localInput = socketLocal.getInputStream();

            localInput.read(requestInput);

            ProxyHeader requestHeader = new ProxyHeader(new String(requestInput).trim());

            LoggerWrap.getLogger(clazz).info(
                    "(S" + num + ") Parsed request header");

            // The query is dropped and the slashes removed to form the map key. For example,
            // "/abc__1?x=2" gives key "abc__1" and prefix "abc". A key without "__" makes
            // substring throw, which the outer catch logs.
            String content = requestHeader.getContentName().split("\\?")[0];
            String key = content.replaceAll("/", "");
            String keyPrefix = key.substring(0, key.indexOf("__"));

            boolean isSSL = false;
            String contentType = null;

            ProxyUrl proxyUrl = rememberedUrls.get(key);
            boolean isShoutcast = false;
            isSSL = proxyUrl.isSSL;
            content = proxyUrl.url;

            // If the entry has no url yet, it is re-read once after 500 ms. If it is still
            // missing, the thread ends without writing any response, though it still closes
            // streams and notifies sendToServers below.
            if (content == null) {
                SystemClock.sleep(500);
                content = proxyUrl.url;
                if (content == null) {
                    LoggerWrap.getLogger(clazz).info(
                            "(S" + num + ") Url not found.");
                    return;
                }
            }

            isShoutcast = content.endsWith(";whatever.mp3");

            boolean isSamba = keyPrefix.equals(MediaItem.AppType.SAMBA.toString());

            boolean isGet = requestHeader.isGetRequest();

            contentType = CommonUtils.getMimeType(content, false);

            // The stored url is expected to look like "/example.com:8080/a/b.mp3". Split on "/",
            // this gives host "example.com:8080" at index 1, path "/a/b.mp3", then port 8080 and
            // host "example.com".
            String[] splitContent = content.split("/");
            String host = splitContent[1];
            String contentName = "";

            for (int i = 2; i < splitContent.length; i++) {
                contentName += "/" + splitContent[i];
            }

            int colonPosition = host.indexOf(":");
            // Without an explicit port, 80 is used for plain connections and 443 for TLS.
            int port = !isSSL ? 80 : 443;
            if (colonPosition != -1) {
                port = new Integer(host.substring(colonPosition + 1));
                host = host.substring(0, colonPosition);
            }

            // The client's request is forwarded with its path and Host replaced, so the remote
            // server sees a normal request for the target resource.
            requestHeader.setContentName(contentName);
            requestHeader.setHost(host);

            String requestHeaderChangedString = requestHeader.toString();

            LoggerWrap.getLogger(clazz).info("(S" + num + ") Relay request");

            Long range = null;
            Long rangeTo = null;

            OutputStream remoteOutput = null;
            InputStream remoteIS;
            PrintStream remotePrintStream = null;
            if (!isSamba) {
                if (!isSSL) {
                    this.socketRemote = new Socket(host, port);
                } else {
                    SSLSocketFactory sslSocketFactory = (SSLSocketFactory) SSLSocketFactory
                            .getDefault();
                    SSLSocket sslSocket = (SSLSocket) sslSocketFactory
                            .createSocket(host, port);
                    // The handshake runs before hostname verification so the peer certificate is
                    // available to StrictHostnameVerifier. On a mismatch the socket is closed and
                    // the IOException goes to the outer catch.
                    sslSocket.startHandshake();
                    try {
                        new StrictHostnameVerifier().verify(host, sslSocket);
                    } catch (IOException e) {
                        sslSocket.close();
                        throw e;
                    }

                    this.socketRemote = sslSocket;
                }

                LoggerWrap.getLogger(clazz).info("(S" + num + ") Relay request");

                remoteOutput = socketRemote.getOutputStream();
                remotePrintStream = new PrintStream(remoteOutput);
                remotePrintStream.write(requestHeaderChangedString.getBytes());
                remotePrintStream.flush();
                remoteIS = socketRemote.getInputStream();
            } else {
                // content is opened as an SMB url; its length feeds Content-Length and closes
                // open-ended ranges.
                SmbFile tempSmbFile = new SmbFile(content);
                long lenght = tempSmbFile.length();
                contentLength = Long.toString(lenght);

                String requestHeaderRange = requestHeader.getRange();

                // "bytes=100-199" gives range 100 and rangeTo 199; an open "bytes=100-" sets
                // rangeTo to the last byte.
                if (requestHeaderRange != null) {
                    int indexBegin = requestHeaderRange.indexOf('=');
                    int indexEnd = requestHeaderRange.indexOf('-');

                    range = Long.parseLong(requestHeaderRange.substring(
                            indexBegin + 1, indexEnd));

                    if (requestHeaderRange.length() > indexEnd + 1) {
                        rangeTo = Long
                                .parseLong(requestHeaderRange.substring(
                                        indexEnd + 1,
                                        requestHeaderRange.length()));
                    } else {
                        rangeTo = lenght - 1;
                    }

                }
                remoteIS = tempSmbFile.getInputStream();
                this.remoteIS = remoteIS;
            }

            if (isSamba) {
                if (range != null) {
                    // Skipping to the range start before wrapping means every later read,
                    // including the header read in injectDlnaHeaderFields, starts at the requested
                    // offset.
                    remoteIS.skip(range);
                }

                remoteIS = IOUtils.fileStreamMissingBytes(remoteIS);

            }

            DataInputStream remoteDataInput = new DataInputStream(remoteIS);

            OutputStream localOutput = socketLocal.getOutputStream();
            PrintStream localPrintStream = new PrintStream(localOutput, true);

            boolean wasHeadInjected = false;

            boolean containsContentFeatures = requestHeader
                    .getDlnaGetContentFeatures() != null;
            try {
                // Without injection, the remote response, including its own header, is copied to
                // the client byte for byte by the loop below.
                if (containsContentFeatures || isSamba) {
                    injectDlnaHeaderFields(remoteIS, localPrintStream,
                            isShoutcast, range, rangeTo, isSamba, contentType);
                    wasHeadInjected = true;
                }

                // Equivalent to "!wasHeadInjected || isGet": the body is withheld only when a
                // rebuilt header was sent for a non-GET request.
                if (!wasHeadInjected || wasHeadInjected && isGet) {
                    LoggerWrap.getLogger(clazz).info(
                            "(S" + num + ") Get request - relay response data");

                    startTime = Calendar.getInstance().getTimeInMillis();

                    byte[] buffer = new byte[CHUNK_SIZE];
                    int total = 0;

                    // rangeTo is set only on the SMB path, so socket relays always take this
                    // unbounded copy and never parse a null contentLength. It is also used when
                    // rangeTo lies past the file length.
                    if (rangeTo == null
                            || rangeTo > Long.parseLong(contentLength)) {
                        while (true) {
                            int length = remoteDataInput.read(buffer);
                            if (length == -1) {
                                break; // No more data available
                            }
                            localPrintStream.write(buffer, 0, length);
                            total += length;
                        }
                    } else {
                        // Example: range 100 and rangeTo 199 give rangeLen 100. A first read of
                        // 8336 bytes is cut to 100, and the next pass stops because total has
                        // reached rangeLen.
                        long rangeLen = rangeTo - range + 1;
                        while (true) {
                            int count = remoteDataInput.read(buffer);
                            if (count == -1 || total >= rangeLen) {
                                break; // No more data available
                            }
                            Long remnant = rangeLen - total;
                            if (count > remnant) {
                                count = remnant.intValue();
                            }
                            localPrintStream.write(buffer, 0, count);
                            total += count;
                        }
                    }
                    localPrintStream.flush();
                    LoggerWrap.getLogger(clazz).info(
                            "(S" + num + ") Transmitted total of " + total
                                    + " bytes");

                } else {
                    LoggerWrap.getLogger(clazz).info(
                            "(S" + num + ") Head request");
                }
            } catch (SocketException e) {
                // Only a SocketException during relaying produces the not-found reply; other
                // exceptions reach the outer catch and close nothing on the client side here.
                LoggerWrap.getLogger(clazz).info(
                        "(S" + num + ") Socket Exception, relaying 404");
                localPrintStream.write(ProxyHeader.generateNotFound()
                        .getBytes());
                e.printStackTrace();
            }

            Long endTime = Calendar.getInstance().getTimeInMillis();

            LoggerWrap.getLogger(clazz).info(
                    "(S" + num + ") Send time: "
                            + (new Double(endTime - startTime)).doubleValue()
                            / 1000.0 + "s");
            // Remote output streams exist only on the socket path; on the SMB path they are still
            // null.
            if (!isSamba) {
                remotePrintStream.close();
                remoteOutput.close();
            }

            localPrintStream.close();
            localOutput.close();

        } catch (Exception ex) {
            LoggerWrap.getLogger(clazz).error("(S" + num + ") Error: " + ex.getMessage());
        }

        // Runs after success or failure; on the socket path the field is still null, so nothing is
        // closed here.
        if (remoteIS != null) {
            try {
                remoteIS.close();
            } catch (IOException e) {
                LoggerWrap.getLogger(clazz).error("(S" + num + ") Error: " + e.getMessage());
            }
        }

        MainTabActivity.sendToServers(1, num);
    }

    /**
     * Can be called from another thread to abort a transfer; socketRemote stays null on the SMB
     * path or before a connection is made.
     */
    public void closeSockets() throws IOException {
        if (this.socketRemote != null) {
            this.socketRemote.close();
        }
        this.socketLocal.close();
    }

    private void injectDlnaHeaderFields(InputStream remoteInput,
            PrintStream localPrintStream, boolean isShoutcast, Long range,
            Long rangeTo,
            boolean isSamba, String contentType) throws IOException {

        // The response header is expected within one read of at most 1000 bytes. Bytes after the
        // blank line are kept so the body continues seamlessly after the rebuilt header.
        byte[] responseInputBytes = new byte[1000];

        int count = remoteInput.read(responseInputBytes);

        byte[] endString = "\r\n\r\n".getBytes();

        // Example: "HTTP/1.1 200 OK\r\n\r\nabc" puts the terminator at 15, so endIndex is 19 and,
        // with count 22, remaining is 3 body bytes.
        int endIndex = indexOf(responseInputBytes, endString)
                + endString.length;
        int remaining = count - endIndex;

        byte[] headerBytes = new byte[endIndex];
        System.arraycopy(responseInputBytes, 0, headerBytes, 0, endIndex);
        byte[] restBytes = null;
        if (remaining > 0) {
            restBytes = new byte[remaining];
            System.arraycopy(responseInputBytes, endIndex, restBytes, 0,
                    remaining);
        }

        String headerString = new String(headerBytes).trim();

        LoggerWrap.getLogger(clazz).info(
                "(S" + num + ") Response: " + count + " bytes, header:"
                        + endIndex + " bytes, rest: " + remaining + " bytes");

        ProxyHeader responseHeader = new ProxyHeader(headerString);

        responseHeader.setRequestHeader(false);

        // Status line parts are filled only when missing, so a real remote status is kept.
        if (responseHeader.getHttp() == null) {
            responseHeader.setHttp("HTTP/1.1");
        }

        if (contentType != null) {
            responseHeader.setContentType(contentType);
        }

        // Remote responses only get a default 200 status; the extra fields below apply to SMB
        // sources.
        if (!isSamba) {
            if (responseHeader.getHttpCodeNo() == null) {
                responseHeader.setHttpCodeNo("200");
            }
            if (responseHeader.getHttpCodeText() == null) {
                responseHeader.setHttpCodeText("OK");
            }
        } else {// Samba
            if (range != null) {
                if (responseHeader.getHttpCodeNo() == null) {
                    responseHeader
                            .setHttpCodeNo("206");
                }
                if (responseHeader.getHttpCodeText() == null) {
                    responseHeader
                            .setHttpCodeText("Partial Content");
                }

                // Type
                if (responseHeader.getContentType() == null
                        && contentType != null) {
                    responseHeader.setContentType(contentType);
                }

                // Connection
                if (responseHeader.getConnectionType() == null) {
                    responseHeader
                            .setConnectionType("keep-alive");
                }

                // With range 100, rangeTo 199 and length 1000, this gives "bytes 100-199/1000" and
                // Content-Length 100. Content-Length is overwritten here, while Content-Range is
                // set only if absent.
                if (contentLength != null) {
                    // Content Length
                    if (responseHeader.getContentLength() == null) {
                        responseHeader.setContentLength(contentLength);
                    }

                    String contentRange;
                    // Range
                    long contentLengthLong = Long.parseLong(contentLength);
                    if (rangeTo == null) {
                        contentRange = "bytes " + range + "-"
                                + Long.toString(contentLengthLong - 1) + "/"
                                + Long.toString(contentLengthLong);
                        responseHeader
                                .setContentLength(Long
                                        .toString((contentLengthLong - range)));
                    } else {
                        contentRange = "bytes " + range + "-" + rangeTo + "/"
                                + Long.toString(contentLengthLong);
                        responseHeader
                                .setContentLength(Long
                                        .toString((rangeTo - range + 1)));
                    }

                    if (responseHeader.getContentRange() == null) {
                        responseHeader.setContentRange(contentRange);
                    }
                }
            } else {
                if (responseHeader.getHttpCodeNo() == null) {
                    responseHeader.setHttpCodeNo("200");
                }
                if (responseHeader.getHttpCodeText() == null) {
                    responseHeader
                            .setHttpCodeText("OK");
                }

                // Type
                if (responseHeader.getContentType() == null
                        && contentType != null) {
                    responseHeader.setContentType(contentType);
                }

                // Connection
                if (responseHeader.getConnectionType() == null) {
                    // Full SMB responses ask for the connection to close, while ranged ones above
                    // use keep-alive.
                    responseHeader
                            .setConnectionType("close");
                }

                // Content Length
                if (responseHeader.getContentLength() == null
                        && contentLength != null) {
                    responseHeader.setContentLength(contentLength);
                }

            }

            // Accept Ranges
            if (responseHeader.getAcceptRanges() == null) {
                responseHeader.setAcceptRanges("bytes");
            }
            // User Agent
            if (responseHeader.getUserAgent() == null) {
                responseHeader.setUserAgent("CalviNix");
            }

            // Server
            if (responseHeader.getServer() == null) {
                responseHeader.setServer("CalviNix Server/0.92v9p");
            }

        }
        LoggerWrap.getLogger(clazz).info(
                "(S" + num + ") Relay header with injected dlna fields");

        // Inject features
        if (!isSamba) {
            responseHeader.setDlnaContentFeatures(CommonUtils
                    .getContentFeatures(responseHeader.getContentType()));
        } else {
            responseHeader.setDlnaContentFeatures(CommonUtils
                    .getContentFeatures(contentType));
        }
        // Inject transfer mode
        responseHeader
                .setDlnaTransferMode("Streaming");

        // This is applied after the features were computed, so the features keep the earlier type.
        if (isShoutcast) {
            responseHeader.setContentType("audio/mpeg");
        }

        String newHeader = responseHeader.toString();
        localPrintStream.write(newHeader.getBytes());

        if (isShoutcast) {
            LoggerWrap.getLogger(clazz).info(
                    "(S" + num + ") Shoutcast: relay full");
            // For Shoutcast, all bytes of the first read, header included, follow the rebuilt
            // header. Math.max guards against read returning -1 at end of stream.
            localPrintStream.write(responseInputBytes, 0, Math.max(count, 0));
        } else if (remaining > 0) {
            LoggerWrap.getLogger(clazz).info(
                    "(S" + num + ") Relay rest, bytes: " + remaining);
            localPrintStream.write(restBytes);
        }
    }

    /**
     * Knuth-Morris-Pratt search: it returns the start of the first match in data or -1 and scans
     * data once. The pattern must be non-empty, because pattern[0] is read on the first byte.
     */
    public int indexOf(byte[] data, byte[] pattern) {
        int[] failure = computeFailure(pattern);

        int j = 0;

        for (int i = 0; i < data.length; i++) {
            // On a mismatch, j falls back to the longest border of the partial match instead of
            // restarting, so i never moves backwards.
            while (j > 0 && pattern[j] != data[i]) {
                j = failure[j - 1];
            }
            if (pattern[j] == data[i]) {
                j++;
            }
            if (j == pattern.length) {
                return i - pattern.length + 1;
            }
        }
        return -1;
    }

    /**
     * Computes the failure function using a boot-strapping process, where the
     * pattern is matched against itself.
     */
    private int[] computeFailure(byte[] pattern) {
        // failure[i] is the length of the longest proper prefix of pattern[0..i] that is also its
        // suffix. For "\r\n\r\n" this gives 0, 0, 1, 2.
        int[] failure = new int[pattern.length];

        int j = 0;
        for (int i = 1; i < pattern.length; i++) {
            while (j > 0 && pattern[j] != pattern[i]) {
                j = failure[j - 1];
            }
            if (pattern[j] == pattern[i]) {
                j++;
            }
            failure[i] = j;
        }

        return failure;
    }
}
