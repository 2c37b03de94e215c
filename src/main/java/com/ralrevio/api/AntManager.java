/*
 * Manages one connection to the ANT radio service through the static AntInterface. startAnt
 * obtains the interface, builds intent filters for status and received-message broadcasts, and
 * registers only the status receiver. AntStatusReceiver and the other helpers built in the
 * two-argument constructor then read and write this manager's package-visible flags (antConnected,
 * interfaceClaimed, resetPending, rxReceiverRegistered) and register rxReceiver with rxFilter.
 * stopAnt undoes all of this and posts message code 2 to the handler. Callers must pair startAnt
 * with stopAnt or shutdown; a second startAnt without a stop does nothing.
 */
package com.ralrevio.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;

import com.dsi.ant.AntInterface;
import com.dsi.ant.exception.AntInterfaceException;
import com.ralrevio.api.comm.rx.AntRxCallback;

public class AntManager  {
  private boolean initialized;
  private boolean statusReceiverRegistered;
  /**
   * Set by AntStatusReceiver when it registers rxReceiver; stopAnt checks it because Android
   * throws IllegalArgumentException when unregistering a receiver that is not registered.
   */
  boolean rxReceiverRegistered; // to know whether it's safe to unregister

  boolean antEnabled = false;
  /**
   * Set true by the first ANT_ENABLED broadcast or successful claim, false on ANT_DISABLED and in
   * stopAnt.
   */
  boolean antConnected;  // lazy sticky state for connection
  boolean interfaceClaimed;

  // when a reset request occurs, this flag will
  // be set to indicate that the receiving of the ANT_RESET
  // is expected for internally requested resets
  boolean resetPending = false;
  /**
   * Static, so forceClaim and getAntInterface reach it without an instance; all AntManager objects
   * share this one value, replaced by each startAnt and nulled by each stopAnt.
   */
  static AntInterface antInterface;
  private Context context;
  AntManagerListener listener;
  
  AntRxCallback rxCallback;
  IntentFilter rxFilter;
  private IntentFilter statusFilter;// filters for registering broadcast receivers
  
  // ANT
  private AntInterface.ServiceListener serviceListener;
  Handler handler;

  static AntInterface getAntInterface()
  {
    return antInterface;
  }

  boolean isAntConnected()
  {
    return antConnected;
  }

  /**
   * Returns false without touching the interface when antEnabled is false; otherwise it calls
   * enable() only if the interface reports disabled. Example: antEnabled true, isEnabled() false,
   * enable() succeeds, result true; enable() throws, result false.
   */
  boolean enableAnt()
  {
	  boolean result = true;
	  
    if (antEnabled) {
	      // is this redundant?
    	try {
    		
    		if (!antInterface.isEnabled())
    		{
    			antInterface.enable();
    		}
    	} catch (AntInterfaceException ex) {
    		result = false;
    	}

    }
    else {
    	result = false;
    }

    return result;
  }
  
  /**
   * This is the callback for received Ant messages.
   * @param newRxCallback
   */
  void setRxCallback(AntRxCallback newRxCallback)
  {
    rxCallback = newRxCallback;
  }
  
  /**
   * Returns true only on the first call after construction or after stopAnt. If getInstance
   * returns null, the exception leaves initialized false, so a later call tries again.
   */
  boolean startAnt() throws WFAntException
  {
    boolean retValue = !initialized;

    if (retValue) {
    	
      // Obtain ANT Interface
    	antInterface = AntInterface.getInstance(this.context, this.serviceListener);
    	if (antInterface == null)
    	{
    		throw new WFAntServiceNotInstalledException();
    	}
    	
      initialized = true;
      
        // Create status intent filter
      statusFilter = new IntentFilter();
      statusFilter.addAction("com.dsi.ant.intent.action.ANT_ENABLED");
      statusFilter.addAction("com.dsi.ant.intent.action.ANT_DISABLED");
      statusFilter.addAction("com.dsi.ant.intent.action.ANT_RESET");
      statusFilter.addAction("com.dsi.ant.intent.action.ANT_INTERFACE_CLAIMED_ACTION");
      
      // Create receive message intent filter
      rxFilter = new IntentFilter();
      rxFilter.addAction("com.dsi.ant.intent.action.ANT_RX_MESSAGE_ACTION");
      
      // First, register for ANT status related events
      context.registerReceiver(statusReceiver, statusFilter);
      statusReceiverRegistered = true;
      // Runs the listener's connect handling directly when the service is already connected at
      // this point, so that case is handled too.
      if (antInterface.isServiceConnected()) {
        serviceListener.onServiceConnected();
      }
    }

    return retValue;
  }

  /**
   * Returns false when not initialized or when any teardown step throws. Receivers are
   * unregistered before the interface is destroyed and nulled because the status receiver reads
   * antManager.antInterface.
   */
  boolean stopAnt()
  {
    boolean retValue = initialized;

    if (initialized) {
      try {
    	  if (rxReceiverRegistered) {
    		  context.unregisterReceiver(rxReceiver);
    		  rxReceiverRegistered = false;
    	  }
    	  if (statusReceiverRegistered) {
    		  context.unregisterReceiver(statusReceiver);
    		  statusReceiverRegistered = false;
    	  }
    	  antConnected = false;
    	  if (interfaceClaimed) {
    		  antInterface.releaseInterface();
    	  }
    	  antInterface.stopRequestForceClaimInterface();
    	  antInterface.destroy();
    	  antInterface = null;
    	  initialized = false;
    	  antEnabled = false;
    	  rxFilter = null;
    	  statusFilter = null;
      } catch (Exception e) {
    	  retValue = false;
      }
      // Posted on every stop of an initialized manager, even when teardown threw.
      handler.sendMessage(handler.obtainMessage(2, Integer.valueOf(0)));
    }

    return retValue;
  }
  
  private BroadcastReceiver statusReceiver;

  BroadcastReceiver rxReceiver;
  
  /**
   * Returns true only when the request call returns normally; an AntInterfaceException yields
   * false.
   */
  static boolean forceClaim(String pkg) {
	  boolean retValue = false;
	  try {
		  antInterface.requestForceClaimInterface(pkg);
		  retValue = true;
	  } catch (AntInterfaceException e) {
	  }
	  return retValue;
  }
  
  

  void shutdown() {
    stopAnt();
  }

  /**
   * Leaves context, handler, listener and both receivers null, so startAnt and stopAnt need an
   * instance built by the two-argument constructor.
   */
  public AntManager() {
  }
  
  /**
   * Constructor, all the members are initialized here
   *
   * @param c the context
   */
  AntManager(Context c, AntManagerListener listener) {
  	antEnabled = false;
  	resetPending = false;
  	// Each helper receives this manager and works directly on its fields.
  	serviceListener = new AntServiceListener(this);

  	handler = new AntMessageHandler(this);
  	statusReceiver = new AntStatusReceiver(this);
  	rxReceiver = new AntRxReceiver(this);

	  // Receivers are registered and unregistered against the application context, not the one
	  // passed in.
	  context = c.getApplicationContext();
	  this.listener = listener;
	  antConnected = false;
	  interfaceClaimed = false;
	  initialized = false;
	  statusReceiverRegistered = false;
	  rxReceiverRegistered = false;
  }
}
