package com.calvinix.network.airplay;

import com.calvinix.activities.MainTabActivity;
import com.calvinix.utils.CommonUtils;
import com.calvinix.utils.LoggerWrap;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.security.MessageDigest;

/**
 * The Class AirPlayCommands.
 * This class does all the HTTP communications with the airplay device.
 */
public class AirPlayCommands {

	 /** The socket. */
 	private static Socket socket;

	 /** The Constant clazz. */
 	private static final Class<?> clazz = AirPlayCommands.class;

	 /** The realm. */
 	private static String realm = null;

	 /** The nonce. */
 	private static String nonce = null;

	 /**
	  * Close socket.
	  */
 	public static void closeSocket() {
		if (socket != null) {
			try {
				// Both directions are shut before closing, and failures are ignored. The field
				// stays set, but isClosed() then makes the next command reconnect.
				socket.shutdownInput();
				socket.shutdownOutput();
			} catch (IOException e) {
			}
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Play command.
	 *
	 * @param uri the uri
	 * @return the air device response
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public static AirDeviceResponse playCommand(final String uri)
			throws IOException {
		return executeCommand("POST", AirPlayController.AirPlayAction.Play.value, uri);
	}

	 /**
	  * Play photo command.
	  *
	  * @param uri the uri
	  * @param local the local
	  * @return the air device response
	  * @throws IOException Signals that an I/O exception has occurred.
	  */
	 public static AirDeviceResponse playPhotoCommand(final String uri, boolean local) throws IOException {
	        return executePhotoCommand(uri, local);
	    }
	 
	 /**
 	 * Rate command.
 	 *
 	 * @param rate the rate
 	 * @return the air device response
 	 * @throws IOException Signals that an I/O exception has occurred.
 	 */
 	public static AirDeviceResponse rateCommand(final double rate)
			throws IOException {
		// The rate is appended with Java's double formatting, so 0.5 becomes "0.5" and 1 becomes
		// "1.0".
		return executeCommand("POST", AirPlayController.AirPlayAction.Rate.value + rate);
	}

	/**
	 * Seek command.
	 *
	 * @param position the position
	 * @return the air device response
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public static AirDeviceResponse seekCommand(final double position)
			throws IOException {
		// The position uses the same formatting, so 12 is sent as "12.0".
		return executeCommand("POST", AirPlayController.AirPlayAction.Seek.value + position);
	}

	/**
	 * Status command.
	 *
	 * @return the air device response
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public static AirDeviceResponse statusCommand() throws IOException {
		return executeCommand("GET", AirPlayController.AirPlayAction.State.value);
	}

	/**
	 * Stop command.
	 *
	 * @return the air device response
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public static AirDeviceResponse stopCommand() throws IOException {
		return executeCommand("POST", AirPlayController.AirPlayAction.Stop.value);
	}

	/**
	 * Execute command.
	 *
	 * @param method the method
	 * @param command the command
	 * @return the air device response
	 */
	public static AirDeviceResponse executeCommand(final String method,
			final String command) {
		return executeCommand(method, command, null);
	}

	/**
	 * Change volume command.
	 *
	 * @param volume the volume
	 * @return the air device response
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public static AirDeviceResponse changeVolumeCommand(final String volume)
			throws IOException {
		return executeVolumeCommand(volume);
	}

	/**
	 * Execute command.
	 *
	 * @param method the method
	 * @param command the command
	 * @param uri the uri
	 * @return the air device response
	 */
	public static AirDeviceResponse executeCommand(final String method,
			final String command, final String uri) {
		AirDevice device = AirPlayController.getSelectedDevice();

		// One socket is shared by every command and reopened only when null or closed locally.
		// isClosed() does not notice a peer close, so such a failure shows up on the write below.
		if (socket == null || socket.isClosed()) {
			try {
				socket = new Socket(device.getInetAddress(), device.getPort());
			} catch (IOException e) {
				// Connect errors surface as an unchecked RuntimeException, not as IOException.
				throw new RuntimeException(e.getMessage(), e);
			}
		}

		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(
					socket.getInputStream()));
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(
					socket.getOutputStream()));

			// Lines end with LF only. Without a uri this yields, for example, "GET cmd
			// HTTP/1.1\nUser-Agent: MediaControl/1.0\n\n", where the trailing blank line ends the
			// headers.
			String commandString = constructHeader(method, command, uri) + "\n";
			bw.write(commandString);
			bw.flush();

			return getResponse(br);

		} catch (IOException e) {
			CommonUtils.logException(LoggerWrap.getLogger(clazz), e);
			LoggerWrap.getLogger(clazz).warn(
					"Error executing command: " + e.getMessage());
			// The socket is closed and the reference dropped, so the next command opens a fresh
			// connection.
			closeSocket();
			socket = null;
			throw new RuntimeException(e.getMessage(), e);
		}
	}
	
	
	/**
	 * Execute photo command.
	 *
	 * @param uri the uri of the photo
	 * @param local whether the photo is a local file served by the app
	 * @return the air device response, or null on failure
	 */
	private static AirDeviceResponse executePhotoCommand(final String uri, boolean local) {
        AirDeviceResponse resp;
        int timeoutSocket = 10000;
        int timeoutConnection = 3000;
        final int CHUNK_SIZE = 133376;

        final String method = "PUT";

        AirDevice device = AirPlayController.getSelectedDevice();


        final String urlString = "http://" + device.getInetAddress().getHostAddress() + ":" + device.getPort() + AirPlayController.AirPlayAction.Photo.value;
        InputStream in = null;
        HttpURLConnection imageConn = null;
        HttpURLConnection airPlayConn = null;
        long pictureLenght;
        
        try {
        	if (!local)
    		{
    			/*
    			 * Open a Connection to the Photo URL
    			 */
    			imageConn = (HttpURLConnection)new URL(uri).openConnection();
    			imageConn.setConnectTimeout(timeoutConnection);
    			imageConn.setReadTimeout(timeoutSocket);
    			imageConn.connect();
            
    			// getContentLength() returns -1 when the server sends no length; the image is then
    			// buffered to measure it.
    			pictureLenght = imageConn.getContentLength();
    			in = imageConn.getInputStream();
    			if (pictureLenght < 0) {
    				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    				byte[] chunk = new byte[CHUNK_SIZE];
    				int n;
    				while ((n = in.read(chunk)) != -1) {
    					bytes.write(chunk, 0, n);
    				}
    				in.close();
    				pictureLenght = bytes.size();
    				in = new ByteArrayInputStream(bytes.toByteArray());
    			}
    		}
    		else
    		{
    			/*
    			 * Open a Connection to the Photo file
    			 */
    			String localUrl = URLDecoder.decode(uri.split(":" + MainTabActivity.HTTP_PORT + "/" )[1]);
    			// localUrl is the part of uri after ":" + HTTP_PORT + "/", URL-decoded into a file
    			// path. A missing file makes FileInputStream throw, and null is returned.
    			LoggerWrap.getLogger(clazz).info("local: " + localUrl);
    			
    			File file = new File(localUrl);
    			pictureLenght = file.length();
    			in = new FileInputStream(file);
    		}
        	
        	
        	/*
        	 * Open connection to the Photo "player"
        	 */
            airPlayConn = (HttpURLConnection)new URL(urlString).openConnection();
            airPlayConn.setUseCaches(false);
            airPlayConn.setDoOutput(true);
            airPlayConn.setRequestMethod(method);
            airPlayConn.setConnectTimeout(timeoutConnection);
            airPlayConn.setReadTimeout(timeoutSocket);
            airPlayConn.setRequestProperty("User-Agent", "MediaControl/1.0");
            airPlayConn.setRequestProperty("X-Apple-Transition", "None");
            // The body streamed below must be exactly pictureLenght bytes long.
            airPlayConn.setRequestProperty("Content-Length", "" + pictureLenght);
            // The digest uses "/photo" and the realm and nonce last stored by getResponse.
            if (AirPlayController.appleTVPassword != null)
    			airPlayConn.setRequestProperty("Authorization", makeAuthorization(AirPlayController.appleTVPassword, method, "/photo"));
            airPlayConn.connect();

            
            OutputStream out = airPlayConn.getOutputStream();
            byte[] buffer = new byte[CHUNK_SIZE];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                out.flush();
            }
            out.flush();
            out.close();


            // The response lines are only logged. An HTTP error status makes getInputStream()
            // throw, so the method returns null.
            BufferedReader br = new BufferedReader(new InputStreamReader(airPlayConn.getInputStream()));
            String l;
            while((l = br.readLine()) != null){
            	LoggerWrap.getLogger(clazz).info("l: " + l);
            }
            br.close();
            
            resp = new AirDeviceResponse();

        } catch (Exception e) {
            CommonUtils.logException(LoggerWrap.getLogger(clazz), e);
			LoggerWrap.getLogger(clazz).warn("Error playing photo: " + e.getMessage());
            resp = null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (imageConn != null)
                imageConn.disconnect();
            if (airPlayConn != null)
                airPlayConn.disconnect();
        }

        return resp;
    }

	/**
	 * Execute volume command.
	 *
	 * @param volume the volume
	 * @return the air device response
	 */
	public static AirDeviceResponse executeVolumeCommand(final String volume) {
		AirDevice device = AirPlayController.getSelectedDevice();

		if (socket == null || socket.isClosed()) {
			try {
				socket = new Socket(device.getInetAddress(), device.getPort());
			} catch (IOException e) {
				throw new RuntimeException(e.getMessage(), e);
			}
		}

		String s = "POST rtsp://" + device.getInetAddress()
				+ "/5067609036050130411" + "/audio";

		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(
					socket.getInputStream()));
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(
					socket.getOutputStream()));

			String commandString = "POST /fp-setup RSTP/1.0\nContent-Type: text/octet-stream\nUser-Agent: MediaControl/1.0\n\nDACP-ID: 42B24BB4CB242244\nActive-Remote: 1234567890\n\n";
			bw.write(commandString);
			bw.flush();

			return getResponse(br);

		} catch (IOException e) {
			CommonUtils.logException(LoggerWrap.getLogger(clazz), e);
			LoggerWrap.getLogger(clazz).warn(
					"Error changing volume: " + e.getMessage());
			closeSocket();
			socket = null;
			throw new RuntimeException(e.getMessage(), e);
		}
	}

 	/**
	 * Construct header.
	 *
	 * @param method the method
	 * @param command the command
	 * @param uri the uri
	 * @return the string
	 */
	public static String constructHeader(final String method,
			final String command, final String uri) {
		// The digest uri is the command, the request's own target.
		String header = String.format("%s %s HTTP/1.1\nUser-Agent: MediaControl/1.0\n", method, command);
		if(AirPlayController.appleTVPassword != null) {
			header += "Authorization: ";
			header += makeAuthorization(AirPlayController.appleTVPassword,
					method, command);
			header += "\n";
		}

		if (uri != null) {
			String aHeader = "Content-Location: " + uri + "\n";
			aHeader += "Start-Position: 0,000000\n";
			int lenght = aHeader.length();
			header += "Content-Length: " + lenght + "\n\n";
			header += aHeader;
		}
		
		return header;
	}

	/**
	 * Gets the response.
	 *
	 * @param br the br
	 * @return the response
	 */
	private static AirDeviceResponse getResponse(BufferedReader br) {
		try {
			StringBuffer fullResponse = new StringBuffer();

			while (true) {
				String partialResponse = br.readLine();

				// When partialResponse is empty - this is either end of line
				// sequence or end of stream.
				if (partialResponse == null || partialResponse.trim().equals("")) {
					break;
				}

				fullResponse.append(partialResponse);
				fullResponse.append("\n");
			}

			int contentLength = 0;

			// Only the first Content-Length is used. Without one, no body is read.
			if (fullResponse.indexOf("Content-Length:") != -1) {
				String cls = "Content-Length:";

				int si = fullResponse.indexOf(cls);
				int ei = fullResponse.indexOf("\n", si + cls.length());

				// A non-numeric value throws here, and the catch below returns null.
				contentLength = Integer.parseInt(
						fullResponse.substring(si + cls.length(), ei).trim());

			}

			if (fullResponse.indexOf("WWW-Authenticate:") != -1) {
				String realmStr = "realm=";
				String nonceStr = "nonce=";

				int srealm = fullResponse.indexOf(realmStr);
				int snonce = fullResponse.indexOf(nonceStr);

				// The realm runs to the next comma and the nonce to the end of the line, with
				// quotes removed. For example, realm="r1", nonce="n1" gives r1 and n1.
				String realmValue = fullResponse
						.substring(srealm + realmStr.length(),
								fullResponse.indexOf(",", srealm)).trim();
				realmValue = realmValue.replace("\"", "");

				String nonceValue = fullResponse
						.substring(snonce + nonceStr.length(), fullResponse
								.indexOf("\n", snonce + nonceStr.length()))
						.trim();
				nonceValue = nonceValue.replace("\"", "");

				// These static values are used by every later makeAuthorization call.
				realm = realmValue;
				nonce = nonceValue;
			}

			StringBuffer content = null;
			// Read content now (if any)
			if (contentLength > 0) {
				content = new StringBuffer(contentLength);
				char[] buffer = new char[1024];
				int read;
				int totalRead = 0;
				// Reading stops once contentLength characters have arrived or the stream ends.
				do {
					read = br.read(buffer);
					if (read != -1) {
						totalRead += read;
						content.append(buffer, 0, read);
					}
				} while (read != -1 && totalRead < contentLength);
			}

			return new AirDeviceResponse(fullResponse.toString(), content == null ? null
					: content.toString());

		} catch (Exception e) {
			LoggerWrap.getLogger(clazz).warn(
					"Error parsing response: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Make authorization.
	 *
	 * @param password the password
	 * @param method the method
	 * @param uri the uri
	 * @return the string
	 */
	private static String makeAuthorization(String password, String method,
			String uri) {
		String uriString;

		if (uri != null) {
			uriString = "uri=" + "\"" + uri + "\"" + ", ";
		} else
			uriString = "";

		// This is HTTP Digest without qop: HA1 = MD5("AirPlay:realm:password"), HA2 =
		// MD5(method:uri), and response = MD5(HA1:nonce:HA2).
		String ha1 = md5Digest("AirPlay" + ":" + realm + ":" + password);
		String ha2 = md5Digest(method + ":" + uri);
		String response = md5Digest(ha1 + ":" + nonce + ":" + ha2);
		String authorization = "Digest username=\"" + "AirPlay"
				+ "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", "
				+ uriString + "response=\"" + response + "\"";

		return authorization;
	}

	/**
	 * Md5 digest.
	 *
	 * @param input the input
	 * @return the string
	 */
	protected static String md5Digest(String input) {
		byte[] source;

		try {
			// Every Java platform supports UTF-8. The fallback uses the default charset.
			source = input.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			source = input.getBytes();
		}

		String result = null;
		char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'a', 'b', 'c', 'd', 'e', 'f' };

		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(source);
			byte[] temp = md.digest();
			char str[] = new char[16 * 2];
			int k = 0;
			for (int i = 0; i < 16; i++) {
				byte byte0 = temp[i];
				// Each byte becomes two lowercase hex digits, high nibble first. The mask removes
				// sign extension, so (byte)0xA5 gives "a5".
				str[k++] = hexDigits[byte0 >>> 4 & 0xf];
				str[k++] = hexDigits[byte0 & 0xf];
			}
			result = new String(str);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The result is null if MD5 is unavailable.
		return result;
	}
}
