/*
 * Handles the ANT status broadcasts that AntManager.startAnt registers for, writing results back
 * into the manager's fields. ANT_ENABLED marks the manager connected on its first arrival and
 * requests a system reset, marking it as expected; ANT_DISABLED clears the connected flag.
 * ANT_RESET is forwarded to the handler as message code 3 only when no reset was requested here. A
 * claimed-interface broadcast compares the earlier claim state with the current one to stop ANT,
 * try a claim, or connect by registering rxReceiver and posting message code 1.
 */
package com.ralrevio.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dsi.ant.exception.AntInterfaceException;

final class AntStatusReceiver extends BroadcastReceiver {
	
	private Context context;
    private AntManager antManager;
	
	AntStatusReceiver(AntManager am){
		antManager = am;
	}
	
  	// The onReceive() method does something different based on the Intent that it received.
	@Override
	public final void onReceive(Context context, Intent intent) {
	    // Kept so the claim branch below registers rxReceiver with this receiver's context.
	    this.context = context;

	    // Retrieve the Intent's action.
	    String action = intent.getAction();

	    if (action.equals("com.dsi.ant.intent.action.ANT_ENABLED")) {
	      if (!antManager.antConnected)
	      {
	        antManager.antConnected = true;
	        try {
	        	// Set before the reset call so the ANT_RESET it causes is consumed below rather
	        	// than forwarded; cleared on failure because no such broadcast is then expected.
	        	antManager.resetPending = true;
	        	antManager.antInterface.ANTResetSystem();
	        } catch (AntInterfaceException e2) {
	        	antManager.resetPending = false;
	        }
	      }
	    }
	    else if (action.equals("com.dsi.ant.intent.action.ANT_DISABLED")) {
	      antManager.antConnected = false;
	    }
	    else if (action.equals("com.dsi.ant.intent.action.ANT_RESET")) {
	      // Example: ANT_ENABLED requests a reset and sets the flag; the next ANT_RESET only
	      // clears it; a further ANT_RESET posts message code 3.
	      if (!antManager.resetPending) {
	        antManager.handler.sendMessage(antManager.handler.obtainMessage(3, Integer.valueOf(0)));
	      }
	      else {
	        antManager.resetPending = false;
	      }
	    }
		else if (action.equals("com.dsi.ant.intent.action.ANT_INTERFACE_CLAIMED_ACTION")) {
	      // Four cases: false then true connects; true then false stops ANT; unchanged and
	      // unclaimed tries claimInterface and connects only if that succeeds, else posts message
	      // code 4 with a claim-failed error; unchanged and claimed does nothing.
	      final boolean wasClaimed = antManager.interfaceClaimed;
	      // whether the interface is now held and ANT should be connected
	      boolean shouldConnect = true;
	      // An AntInterfaceException anywhere in this block is swallowed, leaving interfaceClaimed
	      // at its last assigned value and skipping the connect steps.
	      try {
	        antManager.interfaceClaimed = antManager.antInterface.hasClaimedInterface();

	        if (wasClaimed != antManager.interfaceClaimed) {
	          if (!antManager.interfaceClaimed) {
	            antManager.stopAnt();
	            shouldConnect = false;
	          }
	        }
	        else if (!antManager.interfaceClaimed){
	          antManager.antInterface.claimInterface();
	          antManager.interfaceClaimed = antManager.antInterface.hasClaimedInterface();
	          shouldConnect = antManager.interfaceClaimed;

	          if (!antManager.interfaceClaimed) {
	            AntErrorEvent aie = new AntErrorEvent(antManager, WFHardwareConnectorTypes.WFAntError.WF_ANT_ERROR_CLAIM_FAILED);
	            antManager.handler.sendMessage(antManager.handler.obtainMessage(4, aie));
	          }
	        }
	        else
	        {
	          shouldConnect = false;
	        }

	        if (shouldConnect)
	        {
	          if (!antManager.antConnected)
	          {
	            antManager.antConnected = true;
	            try {
	              antManager.resetPending = true;
	              antManager.antInterface.ANTResetSystem();
	            } catch (AntInterfaceException e) {
	              antManager.resetPending = false;
	            }
	          }
	          // Guards against registering rxReceiver twice across repeated claim broadcasts.
	          if (!antManager.rxReceiverRegistered)
	          {
	            this.context.registerReceiver(antManager.rxReceiver, antManager.rxFilter);
	            antManager.rxReceiverRegistered = true;
	          }
	          // Posted each time a connect case completes, even when already connected and
	          // registered.
	          antManager.handler.sendMessage(antManager.handler.obtainMessage(1, Integer.valueOf(0)));
	        }
	      }
	      catch (AntInterfaceException e1)
	      {
	      }
	    }
	  }
}
