/*
 * Runs a VPN service that builds a tunnel through a native library loaded when the class loads.
 * init configures a VpnService.Builder, resolves the server and calls native init; startEventLoop
 * then starts a thread whose loop polls native connect, gets tunnel addresses, establishes the
 * interface and hands its descriptor to the native event loop. Results go to a static
 * TunnelConnectionInterface listener that init sets. The listener, descriptor, loop runnable and
 * server settings are static, so every instance shares them, and stop tears down the loop, the
 * descriptor and the native process.
 */
package com.syneren.tunneling.api;

import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.system.OsConstants;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.syneren.tunneling.util.Constants;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class TunnelConnection extends VpnService {

	/**
	 * Created by init and given addresses later by the event-loop thread, so init must run before
	 * startEventLoop.
	 */
	private Builder builder = null;
	/**
	 * Stored native init result: -1 means not initialised and 0 means running; stop resets it to
	 * -1 only when the native kill returns 0.
	 */
	private int isInit = -1;
	/**
	 * Read on every loop pass and sent to native setEstimatedGaugeLoss.
	 */
	public double gaugeValue;
    private static ManualServerSelectionInterface signalStrengthListener;
	private static TunnelConnectionInterface mListener = null;

	static {
		System.loadLibrary("apsinative");
	}

	private static TunnelEventLoop eventLoopThread = null;
	private static String mApsiLogLevel;
	private static ParcelFileDescriptor pFd;
	public Thread tunnelEventThread;
	private static String mHost;
	private static int mPort;
	public static String tunnelIP;
	public TunnelConnection() { // default constructor
		this.gaugeValue = 0.0;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}


	@Override
	public void onTaskRemoved(Intent rootIntent) {
		Log.e("ClearFromRecentService", "END");
		stopSelf();
	}

	/**
	 * Returns START_SUCCESS, UNKNOWN_HOST if the host cannot be resolved, and START_FAILED on other
	 * failures.
	 */
	public int init(String host, int port, String apsiLogLevel,TunnelConnectionInterface listener) {
		mListener = listener;
		mHost = host;
		mPort = port;
		mApsiLogLevel = apsiLogLevel;

		String internalPrivatePort = String.valueOf(mPort);
		builder = new Builder();
		builder.setMtu(1500);
		builder.allowFamily(OsConstants.AF_INET);
		builder.allowFamily(OsConstants.AF_INET6);
		builder.addDnsServer("8.8.8.8");
		builder.addDnsServer("2001:4860:4860::8888");

		try {
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
				Thread.sleep(1000);
			}
			// A resolution failure goes to the UnknownHostException branch and returns
			// UNKNOWN_HOST without touching isInit.
			InetAddress inetAddress = InetAddress.getByName(mHost);
			String ipAddress = inetAddress.getHostAddress();
			if (inetAddress instanceof Inet6Address) {
				// An IPv6 server routes all IPv4 traffic, and each native IPv6 route gets prefix
				// i+1, so three routes become /1, /2 and /3.
				builder.addRoute("0.0.0.0", 0);
				String[] ipv6Routes = TunnelService.getIpv6IncludedRoutes(ipAddress);
				for (int i = 0 , len = ipv6Routes.length; i < len; ++i)
					builder.addRoute(ipv6Routes[i], i+1);
			} else if (inetAddress instanceof Inet4Address) {
				// An IPv4 server routes all IPv6 traffic, and each native IPv4 route gets prefix
				// 32-i, so three routes become /32, /31 and /30.
				builder.addRoute("::", 0);
				String[] ipv4Routes = TunnelService.getIpv4IncludedRoutes(ipAddress);
				for (int i = 0 , len = ipv4Routes.length; i < len; ++i)
					builder.addRoute(ipv4Routes[i], (32-i));
			}
			// Native init runs only while isInit is -1. A nonzero result, from this call or stored by
			// an earlier one, stops the tunnel and reports that result.
			if( isInit == -1 )
			isInit = TunnelService.init(ipAddress, internalPrivatePort, mApsiLogLevel);
			if (isInit != 0) {
				Log.e("apsi", "failed running atp client");
				// stop runs before the listener hears of the failure; if the native kill returns 0
				// it also resets isInit, so a later init retries native init.
				stop();
				mListener.onTunnelConnectionFailed(isInit);
				return StatusCodes.TUNNEL_CONNECTION_START_FAILED;
			}
		} catch (UnknownHostException uhe) {
			Log.e("APSI", uhe.getMessage());
			FirebaseCrashlytics.getInstance().recordException(uhe);
			return StatusCodes.TUNNEL_CONNECTION_UNKNOWN_HOST;
		} catch (Exception e) {
			Log.e("APSI", e.getMessage());
			FirebaseCrashlytics.getInstance().recordException(e);
			return StatusCodes.TUNNEL_CONNECTION_START_FAILED;

		}

		return StatusCodes.TUNNEL_CONNECTION_START_SUCCESS;
	}

    /**
     * Only stores the listener in the shared static field and returns; no ping is measured here.
     */
    public static void getPingSpeed(ManualServerSelectionInterface signalStrengthListener){
        TunnelConnection.signalStrengthListener=signalStrengthListener;
    }


	/**
	 * Must follow a successful init, since the loop uses the builder and the listener that init
	 * sets.
	 */
	public void startEventLoop() {
		eventLoopThread = new TunnelEventLoop();
		tunnelEventThread = new Thread(eventLoopThread);
		tunnelEventThread.start();
	}

	public boolean isProxyAlive() {
		return isInit == 0;
	}

	public String getNativeReadBytes() {
		return TunnelService.getBytesRead();
	}

	public String getNativeWrittenBytes() {
		return TunnelService.getBytesWritten();
	}

	/**
	 * res is passed to processKill as its background-processing flag; the loop flag, descriptor
	 * close and native loop stop all come before the kill.
	 */
	public void stop(boolean res) {
		try {
			if (eventLoopThread != null) {

				eventLoopThread.stop();
			}
			if (pFd != null) {
				pFd.close();
				pFd = null;
			}
			TunnelService.stopEventLoop();
			int retCode = TunnelService.processKill(res);
			if (retCode == 0) {
				isInit = -1;
			}
		} catch (Exception e) {
			Log.e("APSI", e.getMessage());
			FirebaseCrashlytics.getInstance().recordException(e);
		}

	}
	public void stop() {
		stop(true);
	}

	/**
	 * Runs when the system revokes VPN permission; the listener hears of it before teardown and
	 * before the service ends.
	 */
	public void onRevoke() {
		mListener.onTunnelConnectionRevoked();
		stop();
		stopSelf();
	}

	/**
	 * Closes the tunnel descriptor after an interrupt in the loop; if the close fails it is logged
	 * and recorded, and pFd stays set.
	 */
	public void receivedInterruptProcessing() {
		if (pFd != null) {
			try {
				pFd.close();
				pFd = null;
			} catch (IOException ioe) {
				Log.e("APSI", ioe.getMessage());
				FirebaseCrashlytics.getInstance().recordException(ioe);
			}
		}
	}

	public void setGaugeValue(double gaugeValue)
	{
		this.gaugeValue    = gaugeValue;
	}

	public static String getTunnelIP()
	{
		return tunnelIP;
	}

	public static void setTunnelIP(String tunnelIP_)
	{
		tunnelIP = tunnelIP_;
	}

	/**
	 * Runs the connection sequence on its own thread, retrying on each pass until a result ends
	 * the loop or the stop flag is set.
	 */
	public class TunnelEventLoop implements Runnable {
		String[] ip;
		private int isDataSent;
		private volatile boolean stop = false;
		private int isConnect = 0;
		private int errorCode = 0;
		private int isEventLoopOk = 0;

		@Override
		public void run() {
			// This handles a timeout to make sure we actually connect in the first place
			long interval = System.currentTimeMillis();
			while (!stop) {
				try {
					// Each pass sleeps first, so the first connect attempt comes about two seconds
					// after start.
					Thread.sleep(2000);
					if (stop) {
						return;
					}
					// Thread.interrupted clears the flag as it reads it; the throw sends the
					// interrupt to the catch, which closes the descriptor.
					if (Thread.interrupted()) {
						throw new InterruptedException();
					}
					isConnect = TunnelService.connect();
					// -1 ends the loop and reports UNKNOWN_HOST, while -2 ends it with no
					// callback.
					if (isConnect == -1) {
						if (Thread.interrupted()) {
							throw new InterruptedException();
						}
						Log.e("apsi", "failed connecting");
						errorCode = StatusCodes.TUNNEL_CONNECTION_UNKNOWN_HOST;
						TunnelConnection.this.stop();
						mListener.onTunnelConnectionFailed(errorCode);
						break;
					} else if (isConnect == -2) {
						if (Thread.interrupted()) {
							throw new InterruptedException();
						}
						Log.e("apsi", "APSI connection stopped");
						break;
					}
					if (Thread.interrupted()) {
						throw new InterruptedException();
					}
					isDataSent = TunnelService.setEstimatedGaugeLoss(gaugeValue);
					if (isDataSent == -1) {
						Log.e("apsi", "Error sending Gauge Value");
					}
					ip = TunnelService.getIp();
					// Both addresses empty means they are not ready yet: checks near 2, 4, 6 and 8
					// s retry, and the first check at or after 10000 ms from loop start stops and
					// reports the native error status.
					if (ip[0].isEmpty() && ip[1].isEmpty()) {
						errorCode = TunnelService.getErrorStatus();
						if (Thread.interrupted()) {
							throw new InterruptedException();
						}
						long currentTime = System.currentTimeMillis();
						if (currentTime < interval + 10000) {
							continue;
						}
						TunnelConnection.this.stop();
						mListener.onTunnelConnectionFailed(errorCode);
						break;
					}
					setTunnelIP(ip[0]);
					// Index 0 is added with prefix 32 and index 1 with prefix 96.
					builder.addAddress(ip[0],32);
					builder.addAddress(ip[1],96);
					if (Thread.interrupted()) {
						throw new InterruptedException();
					}
					pFd = builder.establish();
					if (pFd == null) {
						if (Thread.interrupted()) {
							throw new InterruptedException();
						}
						errorCode = Constants.error_createtunfailed;
						TunnelConnection.this.stop();
						mListener.onTunnelConnectionFailed(errorCode);
					} else {
						if (Thread.interrupted()) {
							throw new InterruptedException();
						}
						errorCode = Constants.no_error;

						mListener.onTunnelConnectionSuccess();
						if (Thread.interrupted()) {
							throw new InterruptedException();
						}
						// A nonzero native result goes to setErrorCode and the descriptor is
						// closed; errorCode keeps no_error unless the result is -17, so -5 gives
						// setErrorCode(-5) and then onTunnelConnectionClosed(no_error).
						isEventLoopOk = TunnelService.runEventLoop(pFd.getFd());
						if (isEventLoopOk != 0) {
							Log.e("apsi", "event loop failed: " + isEventLoopOk);
							mListener.setErrorCode(isEventLoopOk);
							pFd.close();
						}

						// Native result -17 is reported to the listener as a close with
						// error_connectionIdle.
						if (isEventLoopOk == -17) {
							errorCode = Constants.error_connectionIdle;
						}
					}
					// Only no_error or error_connectionIdle counts as a close after an established
					// tunnel.
					if (errorCode == Constants.no_error || errorCode == Constants.error_connectionIdle) {
						// When this runnable is the one in eventLoopThread, this stop also sets
						// its stop flag, so the while loop exits after the callback.
						TunnelConnection.this.stop();
						mListener.onTunnelConnectionClosed(errorCode);
					}
				} catch (Exception e) {
					// Any exception is recorded and the loop goes on unless the stop flag is set;
					// only an interrupt also closes the descriptor.
					if (e instanceof InterruptedException) {
						receivedInterruptProcessing();
					}
					FirebaseCrashlytics.getInstance().recordException(e);
				}
			}
		}

		/**
		 * Only sets the volatile flag, which the loop checks after its sleep and at the top of
		 * each pass.
		 */
		public void stop() {
			stop = true;
		}
	}


}
