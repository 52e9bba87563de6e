/*
 * Android crowdsourcing manager, kept as a process-wide singleton. Init binds it to a Context, an
 * optional state callback and an optional incentive type, opens a local CSDatabase and then runs
 * the core init. Init and terminate coordinate through the pendingOperation lock and the
 * terminateWaiting flag, so a new init can cancel a terminate that is waiting for a flush. A
 * connectivity broadcast receiver updates isNetworkActive and wakes threads blocked waiting for
 * the network.
 */
package com.dalrebex.crowdsource.core;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;

import com.dalrebex.crowdsource.storage.CSDatabase;
import com.dalrebex.incentive.core.FunIncentiveManager;
import com.dalrebex.incentive.core.IncentiveCallback;
import com.dalrebex.incentive.core.IncentiveException;
import com.dalrebex.platform.PlatformInfo;
import com.dalrebex.revent.client.EventClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Properties;

import javax.net.ssl.TrustManagerFactory;

public class GoFlowManager extends GoFlowManagerCore implements NetworkStateReceiver.NetworkStateReceiverListener
{

	private static GoFlowManager singleton = null ;
	private Context context ;
	private NetworkStateReceiver networkStateReceiver ;
	public CSDatabase entryDB = null ;
	
	private GoFlowManager()
	{
		
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance; the private
	 * constructor leaves this as the only way to get one.
	 */
	public static synchronized GoFlowManager getSingleton()
	{
		if (singleton == null) singleton = new GoFlowManager() ;
		return singleton ;
	}
	
	
	public boolean initCrowdsourcing(Object [] initParams, boolean isP2P) throws GoFlowException 
	{
		
		System.out.println("XXX PGR initCrowdsourcing 1") ;
		
		// Only the length is checked; the callback at index 1 may be left out.
		if ((initParams== null) || (initParams.length==0) || (initParams.length > 3))
		{
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS,"Invalid number of parameters") ;

		}
		
		// Checking and setting isInitDone under the lock makes a second caller return true at
		// once. The failure branches below clear the flag so that a later call can retry.
		synchronized(pendingOperation)
		{
			// A terminate call may be blocked on a flush. Clearing terminateWaiting and waking
			// barrierTerminate cancels it, and terminateCrowdsourcing then returns true without
			// shutting down.
			if (terminateWaiting)
			{
				terminateWaiting = false ;
				synchronized(barrierTerminate)
				{
					barrierTerminate.notifyAll() ;
				}
			}
			
			if (isInitDone)
			{
				return true ;
			}
			else
			{
				isInitDone = true ;
			}
		}

		System.out.println("XXX PGR initCrowdsourcing 2") ;

		this.context = (Context ) initParams[0] ;
		// Without a second parameter, a no-op callback is used, and its getIncentiveCallback
		// returns null.
		GoFlowManagerCallback callback = (initParams.length > 1) ? (GoFlowManagerCallback ) initParams[1] : new GoFlowManagerCallback()
		{
			public void crowdsourcingNetworkPending() {}
			public void crowdsourcingEnabled() {}
			public void crowdsourcingDisabled() {}
			public IncentiveCallback getIncentiveCallback() { return null ; }
		} ;
		deviceInfo = new PlatformInfo(context) ;

		
		System.out.println("XXX PGR initCrowdsourcing 3") ;
		
		try
		{
			// Failures here are printed and ignored; they never stop initialization.
			setSSLCiphers() ;
		}
		catch (Exception e)
		{
			e.printStackTrace() ;
		}
		
		try
		{
			// Index 2 must be an Integer equal to the FUN type. Any other value, or a non-Integer,
			// reaches the catch below, which clears isInitDone and reports "Invalid incentive
			// parameter", replacing the message thrown inside.
			if (initParams.length==3)
			{
				Integer iMt = (Integer) initParams[2] ;
				if (iMt == Incentives.FUN)
				{
					this.mIncentiveManager = new FunIncentiveManager(context) ;
					// If the incentive manager fails to initialize, it is set to null and
					// crowdsourcing still starts without incentives.
					try
					{
						mIncentiveManager.initialize(callback.getIncentiveCallback()) ;			
					}
					catch (IncentiveException e) { mIncentiveManager = null ;  }
				}
				else
				{
					isInitDone = false;
					throw new GoFlowException(GoFlowException.OTHER_ERROR, "No incentive manager found for incentiveType"+iMt) ;
				}
			}
		}
		catch (Exception e)
		{
			isInitDone = false;
			throw new GoFlowException(GoFlowException.OTHER_ERROR, "Invalid incentive parameter") ;
		}
		
		try
		{
			// The database is created and opened only while persistencyDB is null; otherwise the
			// existing one is reused.
			if (persistencyDB == null)
			{
				entryDB = new CSDatabase(context) ;
				entryDB.open() ;
				persistencyDB = entryDB;
			}
		}
		catch (Exception e)
		{
			isInitDone = false;
			throw new GoFlowException(GoFlowException.OTHER_ERROR, "Cannot initialize local database") ;
		}
				
		
		System.out.println("XXX PGR initCrowdsourcing 4") ;

		try
		{
			return super.init(callback,isP2P) ;
		}
		catch (Exception e)
		{
			isInitDone = false;
			throw new GoFlowException(GoFlowException.OTHER_ERROR, "Cannot initialize crowdsourcing : "+e.getMessage()) ;
		}
	}
	
	

	/**
	 * Marks a terminate as waiting. If a flush was ongoing, it rechecks on each wake-up until
	 * isFlushOngoing is false or an init has cleared terminateWaiting. Example: terminate starts
	 * during a flush and init runs meanwhile, so this returns true and the core keeps running.
	 * Otherwise isInitDone is cleared and the core terminate's result is returned.
	 */
	public boolean terminateCrowdsourcing() 
	{

		boolean flushOngoing ;
		synchronized(pendingOperation)
		{
			
			terminateWaiting = true ;
			flushOngoing = isFlushOngoing ;
		}
			
		if (flushOngoing) 
		{
			try 
			{
				synchronized(barrierTerminate)
				{
					while (terminateWaiting && isFlushOngoing) barrierTerminate.wait() ;
				}
			}
			catch (InterruptedException e) {}
		}
		
		// An interrupted wait also ends up here, and termination goes ahead unless an init
		// cancelled it.
		synchronized(pendingOperation)
		{
			if (terminateWaiting == false) return true ;
			
			terminateWaiting = false ;
			isInitDone = false;
		}
		
		return super.terminate();
		
	}

	@Override
	public void getMonitoredDataAsync(String stationId, boolean isServerTS, int minFreshness,
			Class<?> returnValueClass, GoFlowServerCallback<?> callback)
	{
		// Returns at once; the query runs on a worker thread and reports to the callback when it
		// finishes.
		new QueryServer(stationId, isServerTS, minFreshness, returnValueClass, callback).execute() ;
	}
	
	@Override
	public void getMonitoredDataAsync(String stationId, Class<?> returnValueClass,
			GoFlowServerCallback<?> callback)
	{
		this.getMonitoredDataAsync(stationId, false, -1, returnValueClass, callback);
	}
	
	
	/**
	 * One-shot AsyncTask: doInBackground runs the synchronous getMonitoredData through the factory
	 * singleton, and onPostExecute reports on the UI thread.
	 */
	private class QueryServer extends AsyncTask<Void, Void, Void>
	{

		String stationId ;
		int minFreshness ;
		boolean isServerTS ;
		Class<?> clazz ;
		GoFlowServerCallback<?> callback ;
		Object[] items ;
		
		public QueryServer(String stationId, boolean isServerTS,
				int minFreshness, Class<?> returnValueClass,
				GoFlowServerCallback<?> callback)
		{

			this.stationId = stationId ;
			this.minFreshness = minFreshness ;
			this.isServerTS = isServerTS ;
			this.clazz = returnValueClass ;
			this.callback = callback ;
					
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				// A GoFlowException leaves items null, which onPostExecute turns into
				// failedServer.
				items  = GoFlowFactory.getSingleton().getMonitoredData(stationId, isServerTS, minFreshness, clazz);				
			}
			catch (GoFlowException ex) 
			{
				
			}
			
			return null ;
		}

		@Override
		protected void onProgressUpdate(Void... values) {}
		
		@Override
		protected void onPreExecute() {}
		
		@Override
		protected void onPostExecute(Void result) 
		{
			// Only null means failure; an empty array still goes to successServer.
			if (items != null) callback.successServer(items) ;
			else callback.failedServer() ;
		}
		
		
		

	}
	
	

	public Context getContext()
	{
		return this.context ;
	}

	/**
	 * Reads goflow.properties from the app assets, so context must already be set by init. An
	 * IOException yields null instead of an exception.
	 */
	@Override
	protected Properties loadProperties()
	{
		
		Properties properties = new Properties() ;
		InputStream inputStream ;
		
		try
		{
			inputStream = context.getAssets().open("goflow.properties");
			properties.load(inputStream) ;
			inputStream.close();
			return properties ;
		}
		catch (IOException e)
		{
			return null ;
		}
		
	}

	/**
	 * Blocks until networkAvailable sets isNetworkActive and notifies this lock. Interrupts are
	 * ignored and the flag is checked again, so this can wait indefinitely while offline.
	 */
	public void waitNetworkConnectivity()
	{
		synchronized (waitConnectivityLock)
		{
			while (isNetworkActive == false) 
			{
				try
				{
					waitConnectivityLock.wait();
				}
				catch (InterruptedException e)
				{}
			}
		}
	}

	/*
	 * Is platform/device connected to network ? 
	 */
	@Override
	public boolean hasNetworkConnectivity()
	{
		return isNetworkActive;
	}


	@Override
	public void networkAvailable()
	{
		// The flag is set before notifying, so woken waiters see true when they check it again.
		isNetworkActive = true ;
		System.out.println("XXX PGR networkAvailable 1") ;
		synchronized(this.isNetworkActiveLock)
		{
			this.isNetworkActiveLock.notifyAll() ;
		}
		synchronized (this.waitConnectivityLock) 
		{
			waitConnectivityLock.notifyAll() ;      			
		}
	}
	
	@Override
	public void networkUnavailable()
	{
		// Only clears the flag; no one is notified, and later waits block again.
		isNetworkActive = false ;
	}	

private void setSSLCiphers() throws UnknownHostException, IOException
{
	System.out.println("XXX PGR setSSLCiphers") ;
	
	// amqp-client 4 has no default cipher list to restrict: the TLS context's defaults apply.
}
	
	
	/**
	 * Builds trust managers from the single CA certificate in the assets file startssl_ca.crt,
	 * placed in an empty in-memory keystore (load with nulls), and passes them to
	 * EventClient.setTrustManagers.
	 */
	private void prepareCert() throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException, KeyManagementException
	{
		// load CA certificate
		CertificateFactory cf;
		
		cf = CertificateFactory.getInstance("X.509");		
		InputStream caInput = context.getAssets().open("startssl_ca.crt");
		Certificate ca;
		
		try {
		    ca = cf.generateCertificate(caInput); 
		} finally {
		    caInput.close();
		}
		
		// Create a KeyStore containing our trusted CAs
		String keyStoreType = KeyStore.getDefaultType();
		KeyStore keyStore = KeyStore.getInstance(keyStoreType);
		keyStore.load(null, null);
		keyStore.setCertificateEntry("ca", ca);

		// Create a TrustManager that trusts the CAs in our KeyStore
		String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
		tmf.init(keyStore);

		EventClient.setTrustManagers(tmf.getTrustManagers()) ;
	}

	/**
	 * Does nothing until init has set the context. Otherwise it registers a receiver for
	 * connectivity-change broadcasts that reports to networkAvailable and networkUnavailable.
	 */
	@Override
	protected synchronized void registerNetworkReceiver()
	{
		System.out.println("XXX PGR registerNetworkReceiver") ;
		if (context == null) return ;
		networkStateReceiver = new NetworkStateReceiver() ;
		networkStateReceiver.addListener(this);
		context.registerReceiver(networkStateReceiver,
				new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

	}

	/**
	 * Returns early when no receiver is registered. An error from unregisterReceiver is printed,
	 * the field is still cleared, and so a repeated call does nothing.
	 */
	@Override
	protected synchronized void unregisterNetworkReceiver()
	{
		if (networkStateReceiver == null) return ;
		networkStateReceiver.removeListener(this);
		try
		{
			context.unregisterReceiver(networkStateReceiver);
		}
		catch (Exception e)
		{
			e.printStackTrace(); 
		}
		networkStateReceiver = null ;
	}

	
	
}
