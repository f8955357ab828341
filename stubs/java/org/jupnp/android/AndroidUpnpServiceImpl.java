// Stand-in for org.jupnp.android.AndroidUpnpServiceImpl (jUPnP's Android module, which needs Jetty and a servlet
// container): a bound Service that starts a jUPnP control point (SSDP over jUPnP's own datagram and multicast
// transports, HTTP requests through HttpURLConnection) and offers it through an AndroidUpnpService binder.
// No HTTP stream server is started: the app only controls remote devices and subscribes to no events.
package org.jupnp.android;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.message.StreamRequestMessage;
import org.jupnp.model.message.StreamResponseMessage;
import org.jupnp.model.message.UpnpHeaders;
import org.jupnp.model.message.UpnpMessage;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.registry.Registry;
import org.jupnp.transport.spi.AbstractStreamClient;
import org.jupnp.transport.spi.AbstractStreamClientConfiguration;
import org.jupnp.transport.spi.NetworkAddressFactory;
import org.jupnp.transport.spi.StreamClient;
import org.jupnp.transport.spi.StreamClientConfiguration;
import org.jupnp.transport.spi.StreamServer;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Starts a jUPnP UpnpServiceImpl with the Configuration below in onCreate and shuts it down in
 * onDestroy, and the Binder getters read upnpService on each call. jUPnP sends each of its HTTP
 * requests through UrlStreamClient. createRequest opens an HttpURLConnection and sets the method,
 * the timeouts and the headers, adding a User-Agent only when the message has none. The Callable
 * then sends any body, copies the status, headers and body into a StreamResponseMessage, and
 * disconnects whether or not the call succeeds.
 */
public class AndroidUpnpServiceImpl extends Service {

    protected UpnpService upnpService;
    protected Binder binder = new Binder();

    @Override
    public void onCreate() {
        super.onCreate();
        upnpService = new UpnpServiceImpl(new Configuration());
        upnpService.startup();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        upnpService.shutdown();
        super.onDestroy();
    }

    protected class Binder extends android.os.Binder implements AndroidUpnpService {

        public UpnpService get() {
            return upnpService;
        }

        public Registry getRegistry() {
            return upnpService.getRegistry();
        }

        public ControlPoint getControlPoint() {
            return upnpService.getControlPoint();
        }
    }

    /** jUPnP's defaults with the HTTP client below in place of the Jetty one, and no stream server. */
    static class Configuration extends DefaultUpnpServiceConfiguration {

        Configuration() {
            // the public constructors refuse to run where android.os.Build exists
            super(0, 0, false);
        }

        @Override
        public StreamClient createStreamClient() {
            return new UrlStreamClient(new AbstractStreamClientConfiguration(getSyncProtocolExecutorService()) {
            });
        }

        @Override
        public StreamServer createStreamServer(NetworkAddressFactory networkAddressFactory) {
            return null;
        }
    }

    /** Sends jUPnP's HTTP requests (descriptors, SOAP actions) with HttpURLConnection. */
    static class UrlStreamClient extends AbstractStreamClient<StreamClientConfiguration, HttpURLConnection> {

        private final StreamClientConfiguration configuration;

        UrlStreamClient(StreamClientConfiguration configuration) {
            this.configuration = configuration;
        }

        public StreamClientConfiguration getConfiguration() {
            return configuration;
        }

        public void stop() {
            // each request opens and closes its own connection; the executor belongs to the configuration
        }

        @Override
        protected HttpURLConnection createRequest(StreamRequestMessage requestMessage) {
            try {
                HttpURLConnection connection = (HttpURLConnection) requestMessage.getUri().toURL().openConnection();
                connection.setRequestMethod(requestMessage.getOperation().getHttpMethodName());
                connection.setConnectTimeout(configuration.getTimeoutSeconds() * 1000);
                connection.setReadTimeout(configuration.getTimeoutSeconds() * 1000);
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                UpnpHeaders headers = requestMessage.getHeaders();
                if (!headers.containsKey("User-Agent"))
                    connection.setRequestProperty("User-Agent", configuration.getUserAgentValue(
                            requestMessage.getUdaMajorVersion(), requestMessage.getUdaMinorVersion()));
                for (Map.Entry<String, List<String>> header : headers.entrySet())
                    for (String value : header.getValue())
                        connection.addRequestProperty(header.getKey(), value);
                return connection;
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        protected Callable<StreamResponseMessage> createCallable(final StreamRequestMessage requestMessage,
                final HttpURLConnection connection) {
            return new Callable<StreamResponseMessage>() {
                public StreamResponseMessage call() throws Exception {
                    try {
                        if (requestMessage.hasBody()) {
                            byte[] body = requestMessage.getBodyBytes();
                            connection.setDoOutput(true);
                            connection.setFixedLengthStreamingMode(body.length);
                            OutputStream out = connection.getOutputStream();
                            out.write(body);
                            out.close();
                        }
                        int code = connection.getResponseCode();
                        StreamResponseMessage response = new StreamResponseMessage(
                                new UpnpResponse(code, connection.getResponseMessage()));
                        Map<String, List<String>> headers = new HashMap<String, List<String>>();
                        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet())
                            if (header.getKey() != null)   // the status line
                                headers.put(header.getKey(), new ArrayList<String>(header.getValue()));
                        response.setHeaders(new UpnpHeaders(headers));
                        // HttpURLConnection throws from getInputStream when the status is 400 or
                        // above, so error bodies, such as SOAP faults sent with a 500, are read
                        // from getErrorStream instead, which may give null.
                        InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
                        if (in != null) {
                            byte[] body = readAll(in);
                            if (body.length > 0) {
                                if (response.isContentTypeMissingOrText())
                                    response.setBodyCharacters(body);
                                else
                                    response.setBody(UpnpMessage.BodyType.BYTES, body);
                            }
                        }
                        return response;
                    } finally {
                        connection.disconnect();
                    }
                }
            };
        }

        @Override
        protected void abort(HttpURLConnection connection) {
            connection.disconnect();
        }

        @Override
        protected boolean logExecutionException(Throwable t) {
            return false;
        }

        private static byte[] readAll(InputStream in) throws IOException {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1)
                    out.write(buffer, 0, n);
                return out.toByteArray();
            } finally {
                in.close();
            }
        }
    }
}
