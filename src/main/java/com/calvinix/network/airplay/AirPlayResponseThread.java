/*
 * Joins the mDNS multicast group on the Wi-Fi interface and listens on its own thread, logging the
 * sender of any packet whose text mentions both _device-info and _airplay. run sets up the
 * interface, a Wi-Fi multicast lock and the socket, then blocks in receive. Commands reach the
 * loop through a concurrent queue and are noticed when receive fails or before it is entered.
 * submitQuit queues a quit and closes the socket so a blocked receive throws, after which the loop
 * closes the socket, releases the lock and ends.
 */
package com.calvinix.network.airplay;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.calvinix.activities.CalviNixActivity;
import com.calvinix.utils.LoggerWrap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class AirPlayResponseThread extends Thread{

	private static final int BUFFER_SIZE = 4096;
    private final static int MDNS_PORT = 5353;
    private final static byte[] MDNS_ADDR = new byte[] {(byte) 224,0,0,(byte) 251};
    static final Class<?> clazz=AirPlayResponseThread.class;

    private NetworkInterface networkInterface;
    private InetAddress groupAddress;
    private volatile MulticastSocket multicastSocket;
    /**
     * Filled by other threads through submitQuit and drained by the receive loop, hence the
     * concurrent queue.
     */
    private Queue<Command> commandQueue = new ConcurrentLinkedQueue<Command>();

    public AirPlayResponseThread() {
        super("AirPlayResponseThread");
    }

    private void openSocket() throws IOException {
        multicastSocket = new MulticastSocket(MDNS_PORT);
        multicastSocket.setTimeToLive(2);
        multicastSocket.setReuseAddress(true);
        multicastSocket.setNetworkInterface(networkInterface);
        multicastSocket.joinGroup(groupAddress);
    }

    @Override
    public void run() {
        WifiManager.MulticastLock multicastLock = null;
        try {
        	// the interface that holds the Wi-Fi address; null when no interface has it
        	int ip = ((WifiManager) CalviNixActivity.instance.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getIpAddress();
        	// getIpAddress packs the first octet into the lowest byte, so the bytes are taken low
        	// first: 0x0101A8C0 gives 192.168.1.1.
        	networkInterface = NetworkInterface.getByInetAddress(InetAddress.getByAddress(new byte[] {(byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24)}));
            if (networkInterface == null) {
                throw new IOException("Your WiFi is not enabled.");
            }

            groupAddress = InetAddress.getByAddress(MDNS_ADDR);

            WifiManager wifiMgr = (WifiManager) CalviNixActivity.instance.getSystemService(Context.WIFI_SERVICE);
            // Android drops multicast packets on Wi-Fi unless such a lock is held; it is released
            // when the receive loop ends.
            multicastLock = wifiMgr.createMulticastLock("unmote");
            multicastLock.acquire();

            openSocket();
        } catch (IOException e) {
            // Release what was taken, report the failure, and finish the thread.
            if (multicastLock != null && multicastLock.isHeld()) {
                multicastLock.release();
            }
            if (multicastSocket != null) {
                multicastSocket.close();
            }
            LoggerWrap.getLogger(clazz).info("AirPlay response socket could not be opened: " + e);
            return;
        }

        byte[] buf = new byte[BUFFER_SIZE];
        DatagramPacket packet = new DatagramPacket(buf, BUFFER_SIZE);

        while (true) {
            // Clearing the buffer keeps bytes of a longer earlier packet out of the text decoded
            // below, which reads the whole buffer.
            Arrays.fill(buf, (byte) 0);

            try {
                // A pending command skips the blocking receive and goes straight to the command
                // handling in the catch block.
                if (commandQueue.peek() != null) {
                    throw new IOException("Command pending.");
                }
                multicastSocket.receive(packet);
            } catch (Exception e) {
                Command command = commandQueue.poll();
                if (command instanceof QuitCommand) {
                    multicastSocket.close();
                    multicastLock.release();
                    break;
                }
                // Any command other than quit reopens the socket and resumes listening; if
                // reopening fails the thread ends.
                if (command != null) {
                    try {
                        openSocket();
                    } catch (IOException e1) {
                        multicastSocket.close();
                        multicastLock.release();
                        break;
                    }
                    continue;
                } else {
                    multicastSocket.close();
                    multicastLock.release();
                    break;
                }
            }

            byte [] bytes = packet.getData();
            // The full 4096-byte buffer is decoded, so the text ends in NUL characters after the
            // datagram; the contains test below is unaffected.
            InputStreamReader isr = new InputStreamReader(new ByteArrayInputStream(bytes), Charset.forName("UTF-8"));
            StringBuilder sb = new StringBuilder();

            try {
				for (int chr = isr.read(); chr != -1; chr = isr.read()) {
					sb.append((char) chr);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

            AirPlayResponseThread.Packet pkt = new AirPlayResponseThread.Packet(packet, multicastSocket);
            if(sb.toString().contains("_device-info") && sb.toString().contains("_airplay")){
            	LoggerWrap.getLogger(clazz).info("Received from Apple TV: "+pkt.src.toString());
            }
        }
    }
    
    /**
     * Closing the socket unblocks receive with an exception, and the queued quit then makes the
     * loop release its resources. If run never opened a socket, only the quit is queued.
     */
    public void submitQuit() {
        commandQueue.offer(new QuitCommand());
        if (multicastSocket != null) {
            multicastSocket.close();
        }
    }
    
    /**
     * Source and local endpoints of one received datagram, taken from the packet and the receiving
     * socket.
     */
    public class Packet {
        public InetAddress src;
        public int srcPort;
        public InetAddress dst;
        public int dstPort;
        public String description;

        public Packet() {}

        public Packet(DatagramPacket dp, DatagramSocket socket) {
            this.src = dp.getAddress();
            this.srcPort = dp.getPort();
            this.dst = socket.getLocalAddress();
            this.dstPort = socket.getLocalPort();
        }
    }

    private static abstract class Command {
    }

    private static class QuitCommand extends Command {
    }
    
}
