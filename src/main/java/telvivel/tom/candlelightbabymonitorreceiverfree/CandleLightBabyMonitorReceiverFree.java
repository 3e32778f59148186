/*
 * Keeps a process-wide list of baby monitors found on the local network and plays audio from the
 * ones the user connects to. A background thread listens on UDP port LISTENERPORT for JSON
 * announcements. It adds or refreshes entries under a lock on the shared list, and drops or marks
 * entries that have gone quiet. Each visible change is reported by posting updateUi to handler,
 * but only while an activity has set one. Connecting a BabyMonitor creates a receive-only RTP
 * AudioStream, joins it to the shared AudioGroup and sends a CONNECT message back from a
 * background task.
 */
package telvivel.tom.candlelightbabymonitorreceiverfree;

import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.rtp.AudioCodec;
import android.net.rtp.AudioGroup;
import android.net.rtp.AudioStream;
import android.net.rtp.RtpStream;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CandleLightBabyMonitorReceiverFree extends Application 
{
	/**
	 * Shared between the listener thread and the UI thread; additions, removals and the adapter's
	 * copy all happen while holding this list's own lock.
	 */
	List<BabyMonitor> babyMonitors;
	/**
	 * Set by the activity on resume and cleared on destroy; while it is null, list changes are not
	 * posted anywhere.
	 */
	Handler handler;
	Thread listenerThread;
	ListenerRunnable listenerRunnable;
	DatagramSocket listenSocket;
	DatagramPacket receiveDatagram;
	/**
	 * Supplied by the activity and only run through handler, so it executes on the thread that
	 * created handler.
	 */
	Runnable updateUi;
	/**
	 * Created by the first ConnectAsyncTask and reused for every later CONNECT message.
	 */
	DatagramSocket sendSocket;
	/**
	 * One group mixes the audio of every connected monitor's stream.
	 */
	AudioGroup audioGroup;
	String receiverName;
	PowerManager.WakeLock wakeLock;
	WifiManager.WifiLock wifiLock;
	
	public static final int LISTENERPORT = 23342;
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		receiverName = "Baby monitor receiver Free";
				
		//Initialize audio
		setupAudioGroup();
		
		//Initialize babyMonitors list
		babyMonitors = new ArrayList<BabyMonitor>();
		    
	    //Start listening
		listenerThread = new Thread(listenerRunnable = new ListenerRunnable());
	    // Started only after babyMonitors is assigned, because the listener loop locks and
	    // iterates that list straight away.
	    listenerThread.start();
	    
	    //Wakelock
	   	PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
	   	wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Candle light baby monitor receiver");
	   	
	   	// wifi lock
	   	WifiManager wm = (WifiManager)getSystemService(Context.WIFI_SERVICE);
    	wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "Candle light baby monitor receiver");

	   	// Both locks are held for the whole life of the application, so packets keep arriving and
	   	// audio keeps playing with the screen off; they are released only in onTerminate.
	   	wakeLock.acquire();
	   	wifiLock.acquire();
	}
	
	@Override 
	public void onTerminate()
	{
		if(audioGroup != null)
			audioGroup.clear();
		AudioManager audiomanager = (AudioManager) getSystemService(AUDIO_SERVICE);
	   	audiomanager.setMode(AudioManager.MODE_NORMAL);
	   	
	   	wakeLock.release();
	   	wifiLock.release();
	   	// The listener notices this within about one receive timeout, a second, and then leaves
	   	// its loop.
	   	listenerRunnable.terminate();
		
		super.onTerminate();
	}
	
	private void setupAudioGroup()
	{		
		//Start audiomanager
        AudioManager audiomanager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Communication mode with the speakerphone sends the call-style audio that the AudioGroup
        // plays to the loudspeaker rather than the earpiece.
        audiomanager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audiomanager.setSpeakerphoneOn(true);
        audiomanager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL,
        		AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
        
        audioGroup = new AudioGroup();
	    // MODE_MUTED plays incoming streams while sending nothing from the microphone.
	    audioGroup.setMode(AudioGroup.MODE_MUTED);
	}
	
	private class ListenerRunnable implements Runnable
	{
		/**
		 * Volatile so that a terminate() call from another thread is seen by run() without
		 * locking.
		 */
		private volatile boolean running = true;
		
		public void terminate()
		{
			running = false;
		}
	
		public void run()
		{
		    try {
				listenSocket = new DatagramSocket(LISTENERPORT);
				byte[] receiveData = new byte[1024];
				
				receiveDatagram = new DatagramPacket(receiveData, receiveData.length);
				// The one-second timeout makes receive return regularly, so the inner loop can
				// sweep timed-out monitors and recheck running even when no packet arrives.
				listenSocket.setSoTimeout(1000);
				
			    while(running)
			    {
			    	boolean received = false;
			    	// Any receive failure, including a timeout, just retries; only a successful
			    	// packet leaves this loop.
			    	while(!received && running)
			    	{
			    		//Check if previously observed baby monitors still active
			    		removeTimedoutBabyMonitors();
			    		
				    	try
				    	{
				    		listenSocket.receive(receiveDatagram);
				    		received = true;
				    	}
				    	catch(Exception e)
				    	{
				    		
				    	}
			    	}
			    	
			    	// The packet buffer is reused for every receive, so only the length received
			    	// this time belongs to the message.
			    	String payload = new String(receiveDatagram.getData()).substring(0, receiveDatagram.getLength());
			    	try {
					    // An announcement carries babyPhoneName and port, for example
					    // {"babyPhoneName":"Nursery","port":50000}; the sender's address comes
					    // from the packet. Messages without these fields are logged and skipped.
					    JSONObject json = new JSONObject(payload);
					    String babyPhoneName = json.getString("babyPhoneName");
					    int port = json.getInt("port");
					    addOrUpdateBabyMonitor(babyPhoneName, receiveDatagram.getAddress(), port);
					} catch (JSONException e) {
						System.out.println("Error parsing JSON: " + payload);
					}
			    }
			    
			} catch (IOException e) {
				// Only a failure to open or configure the socket reaches here, and that ends the
				// listener thread.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the first IPv4 address of the interface named wlan0 while it is up, or null when
	 * there is none or the interfaces cannot be listed; connect does nothing on null.
	 */
	public InetAddress getLocalWlanIpAddress() {
	    try {
	        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
	            NetworkInterface intf = en.nextElement();
	            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
	                InetAddress inetAddress = enumIpAddr.nextElement();
	                if (intf.getName().equals("wlan0") && intf.isUp() && inetAddress instanceof Inet4Address) {
	                    return inetAddress;
	                }
	            }
	        }
	    } catch (SocketException e)
	    {
	        
	    }
	    return null;
	}
	
	/**
	 * A monitor is identified by name and address together. The same name from two devices gives
	 * two entries, while a new port from the same device updates the existing entry.
	 */
	private void addOrUpdateBabyMonitor(String babyMonitorName, InetAddress ipAddress, int port)
	{
		synchronized(babyMonitors)
		{
			boolean found = false;
			Iterator<BabyMonitor> babyMonitorIterator = babyMonitors.iterator();
			while(babyMonitorIterator.hasNext() && !found)
			{
				BabyMonitor b = babyMonitorIterator.next();
				if(b.babyMonitorName.equals(babyMonitorName) && b.ipAddress.equals(ipAddress))
				{
					b.setAlive();
					b.port = port;
					found = true;
					
					//It may be that the baby monitor closed and reopened, while we don't know.
					//We try to connect. If the ip/port combination is the same, it is no problem, otherwise
					//the baby monitor needs to know about the new port.
					if(b.getState() == State.CONNECTIONLOST || b.getState() == State.CONNECTED)
						b.connect();
				}
			}
			//BabyMonitor not in list. Add it now.
			if(!found)
			{
					// Only new entries trigger a refresh here; a refreshed entry changes what is
					// shown only if connect changes its state.
					babyMonitors.add(new BabyMonitor(babyMonitorName, ipAddress, port));
					if(this.handler!=null)
					{
						this.handler.post(updateUi);
					}
			}
		}
	}
	
	/**
	 * A monitor times out 10 seconds after its last announcement. A timed-out AVAILABLE entry is
	 * dropped. A CONNECTED one becomes CONNECTIONLOST and stays listed until the user disconnects
	 * it.
	 */
	private void removeTimedoutBabyMonitors()
	{
		synchronized(babyMonitors)
		{
			Iterator<BabyMonitor> babyMonitorIterator = babyMonitors.iterator();
			while(babyMonitorIterator.hasNext())
			{
				BabyMonitor b = babyMonitorIterator.next();
				if(b.isTimedOut())
				{
					if(b.state == State.AVAILABLE) //If not connected anymore, remove from list
					{
						babyMonitors.remove(b);
						// Removing through the list rather than the iterator invalidates the
						// iterator, so iteration restarts from the first entry.
						babyMonitorIterator = babyMonitors.iterator();
					}
					else if(b.state == State.CONNECTED) //If still connected, set to state CONNECTIONLOST
					{
						b.state = State.CONNECTIONLOST;
					}
					// This is posted for every timed-out entry on every sweep, including
					// CONNECTIONLOST entries left as they are. The list therefore refreshes about
					// once a second while such an entry remains.
					if(this.handler!=null)
					{
						this.handler.post(updateUi);
					}
				}
			}
		}
	}
	
	/**
	 * Sends the CONNECT message off the UI thread, since connect is called from item clicks; only
	 * the first argument is used.
	 */
	class ConnectAsyncTask extends AsyncTask<BabyMonitor, Integer, Long>
	{
		@Override
		protected Long doInBackground(BabyMonitor ... babyMonitors)
		{
			try {
				if(sendSocket == null)
					sendSocket = new DatagramSocket();
			} catch (SocketException e) {
				e.printStackTrace();
			}
			
			//Prepare connect statement
			JSONObject json = new JSONObject();
			try {
				json.put("babyPhoneName", babyMonitors[0].babyMonitorName);
				json.put("command", "CONNECT");
				// The local RTP port of this monitor's stream tells the monitor where to send its
				// audio.
				json.put("port", babyMonitors[0].stream.getLocalPort());
				json.put("receiverName", receiverName);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			//Send connect statement
			try {
				String payload = json.toString();
				// Sent to the port the monitor announced.
				DatagramPacket datagram = new DatagramPacket(payload.getBytes(), payload.getBytes().length, babyMonitors[0].ipAddress, babyMonitors[0].port);
				sendSocket.send(datagram);
			} catch (UnknownHostException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}
	}
	
	public enum State {
		AVAILABLE,
		UNAVAILABLE,
		CONNECTED,
		CONNECTIONLOST
	}
	
	/**
	 * One discovered device. Its state goes AVAILABLE to CONNECTED on connect, CONNECTED to
	 * CONNECTIONLOST on timeout, back to CONNECTED when heard again, and to AVAILABLE on
	 * disconnect.
	 */
	public class BabyMonitor
	{
		private String babyMonitorName;
		private int port;
		private InetAddress ipAddress;
		private State state;
		/**
		 * Refreshed by each announcement and compared against by isTimedOut.
		 */
		long lastAliveTime;
		
		private AudioStream stream;
		
		public BabyMonitor(String babyMonitorName, InetAddress ipAddress, int port)
		{
			this.babyMonitorName = babyMonitorName;
			this.ipAddress = ipAddress;
			this.port = port;
			this.lastAliveTime = System.currentTimeMillis();
			this.setState(State.AVAILABLE);
		}
		
		@Override
		public String toString()
		{
			return babyMonitorName; 
		}
		
		public void connect()
		{
			InetAddress myIp = getLocalWlanIpAddress();
			if(myIp != null)
			{
				// The stream is built once and kept across repeated connect calls, so a
				// re-announcement only resends CONNECT.
				if(stream == null)
				{
					try {
						stream = new AudioStream(myIp);
					} catch (SocketException e) {
						e.printStackTrace();
					}
					stream.setCodec(AudioCodec.PCMU);
					stream.setMode(RtpStream.MODE_RECEIVE_ONLY);
					stream.associate(ipAddress, port);
					stream.join(audioGroup);
				}
				if(this.getState() == State.AVAILABLE || this.getState() == State.CONNECTIONLOST)
				{
					this.setState(State.CONNECTED);
					if(handler != null)
					{
						handler.post(updateUi);
					}
				}
				
				// Sent on every connect, even when already connected, so a monitor that restarted
				// learns this receiver's port again.
				new ConnectAsyncTask().execute(this);
			}
		}
		
		public void disconnect()
		{
			if(stream != null)
			{
				// Leaving the group before release stops playback; clearing the field lets a later
				// connect build a fresh stream.
				stream.join(null);
				stream.release();
				stream = null;
			}
			
			// A lost entry that has also timed out is removed at once by the sweep, which posts
			// its own refresh; otherwise the entry stays AVAILABLE and the list is refreshed here.
			if(this.getState() == State.CONNECTIONLOST)
			{
				this.setState(State.AVAILABLE);
				removeTimedoutBabyMonitors();
			}
			else
			{
				this.setState(State.AVAILABLE);
				if(handler != null)
				{
					handler.post(updateUi);
				}
			}
		}
		
		boolean isTimedOut()
		{
			// Strictly more than 10000 ms: a monitor last alive at 0 has not timed out at 10000
			// but has at 10001.
			if(System.currentTimeMillis() - this.lastAliveTime > 10000)
				return true;
			else
				return false;
		}
		
		void setAlive()
		{
			lastAliveTime = System.currentTimeMillis();
		}

		public State getState() {
			return state;
		}

		public void setState(State state) {
			this.state = state;
		}
	}
	
	/**
	 * Shows the copy taken at the last notifyDataSetChanged, so counts and positions stay
	 * consistent between refreshes even while the listener thread changes the shared list.
	 */
	public class BabyMonitorListAdapter extends BaseAdapter implements ListAdapter
	{
		Context context;
		List<BabyMonitor> babyMonitors;
		List<BabyMonitor> listedBabyMonitors;
		
		public BabyMonitorListAdapter(Context c, List<BabyMonitor> babyMonitors)
		{
			this.context = c;
			this.babyMonitors = babyMonitors;
			notifyDataSetChanged();
		}
		
		//The listener thread changes babyMonitors: list a copy, taken on the UI thread
		@Override
		public void notifyDataSetChanged()
		{
			synchronized(babyMonitors)
			{
				listedBabyMonitors = new ArrayList<BabyMonitor>(babyMonitors);
			}
			super.notifyDataSetChanged();
		}

		@Override
		public int getCount()
		{
			return listedBabyMonitors.size();
		}

		@Override
		public Object getItem(int position)
		{
			return listedBabyMonitors.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			// Reuses a recycled row when one is given; the name and status are set again below for
			// this position.
			if(convertView != null)
				v = convertView;
			else
			{
				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.babymonitorlistview, null);
			}
			
			TextView tvName = v.findViewById(R.id.tvName);
			TextView tvStatus = v.findViewById(R.id.tvStatus);
			
			BabyMonitor babymonitor = listedBabyMonitors.get(position);
			tvName.setText(babymonitor.babyMonitorName);
			if(babymonitor.getState() == State.AVAILABLE)
			{
				tvStatus.setTextColor(Color.GRAY);
				tvStatus.setText(R.string.stateAvailable);
			}
			else if(babymonitor.getState() == State.CONNECTED)
			{
				tvStatus.setTextColor(Color.GREEN);
				tvStatus.setText(R.string.stateConnected);
			}
			else if(babymonitor.getState() == State.CONNECTIONLOST)
			{
				tvStatus.setTextColor(Color.RED);
				tvStatus.setText(R.string.stateConnectionLost);
			}

			
			return v;
		}
	}
}
