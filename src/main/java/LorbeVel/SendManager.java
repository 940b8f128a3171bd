package LorbeVel;

import java.util.Vector;

// Tracks sent packets per packet number space and drives the loss detection
// and probe timeout (PTO) timer. Index 2 is the application packet number space.
class SendManager {
    private SentPacketSpace[] packetSpaces = new SentPacketSpace[3];
	
    public long lastAckTimeInitial = 0;
    public long lastAckTimeHandshake = 0;
    public long lastAckTimeApp = 0;
    
    QuicConnection connection = null;
    RttStats rttStats = null;
    int ptoCount = 0;
    long lossDetectionDeadline = 0;
    
	public SendManager(QuicConnection connection) {
		this.connection = connection;
		this.rttStats = this.connection.getRttStats();
		
	    packetSpaces[0] = new SentPacketSpace(this);
	    packetSpaces[1] = new SentPacketSpace(this);
	    packetSpaces[2] = new SentPacketSpace(this);
	}
	
    public void onPacket(QuicPacket packet) {
        // Only ack-eliciting packets are tracked; the payload length is used as the packet number
        // space index, so values outside 0..2 are dropped.
        if(!packet.hasAckEliciting() || packet.getPayloadLength() < 0 || packet.getPayloadLength() >= packetSpaces.length) {
            return; 
        }
        packetSpaces[packet.getPayloadLength()].onPacket(packet);
        // The timer is re-armed only for packets carrying application frames.
        if(packet.hasAppFrames()) {
            updateLossDetectionTimer();
        }
	}

	public void onPacketSent(int packetNumberSpace, OutgoingPacket  packet, long timeSent) {
	    // A false result means the space did not record the packet, so the timer and security
	    // state stay untouched.
	    if(packetSpaces[packetNumberSpace].onPacketSent(packet, timeSent) == false) {
	        return;
	    }
        connection.getSecurity().onPacketSent(packetNumberSpace, true, packetSpaces[packetNumberSpace].sentBytes);
        // The PTO backoff resets on send only once the peer's address is validated.
        if(connection.isPeerAddressValidated()) {
            ptoCount = 0;
        }
        updateLossDetectionTimer();
	}
	
    public PacketSpaceState getPacketNumberSpace(int packetNumberSpace) {
        return packetSpaces[packetNumberSpace].getState();
    }

	public void updateLossDetectionTimer() {
	    long[] ls = getEarliestLossTime();
	    long lossTime = ls[0];
	    // A pending time-threshold loss always takes priority over the probe timeout.
	    if(lossTime != 0) {
	        // Time threshold loss detection
	        lossDetectionDeadline = lossTime;
	        if(connection.isDebugEnabled())	log("Update the LossDetectionTimer to " + lossDetectionDeadline + "(Time Threshold Loss Detection)");                    
	        return;
	    }
	    // Before address validation the timer stays armed even with nothing in flight, so the
	    // sender can keep probing.
	    if(!hasAckElicitingInFlight() && connection.isPeerAddressValidated()) {
	        // Nothing to probe for: the timer is cancelled
	        lossDetectionDeadline = 0;
	        return;
	    }
	    ls = getPtoTimeAndSpace();
	    lossDetectionDeadline = ls[0];
	    if(connection.isDebugEnabled()) {
	        log("Update the LossDetectionTimer to " + lossDetectionDeadline + "(PTO count(" + ptoCount + "))");
	    }	    
	    return;
	}

	public void onLossDetectionTimeout() {
	    long[] earliestLossSpace = getEarliestLossTime();             
	    long lossTime = earliestLossSpace[0];
	    int spaceNumber = (int)earliestLossSpace[1];
        // Time Threshold Loss Detection
        if(lossTime != 0) {
            // A non-zero loss time implies at least one packet in that space has passed the
            // threshold, so an empty result is treated as an internal error.
            Vector lossPackets = packetSpaces[spaceNumber].detectLostPackets();
            if(lossPackets.size() == 0)	{
                throw new SshException("BUG: lossPackets.size() == 0");
            }
            connection.onPacketsLost(lossPackets);
            if(connection.isDebugEnabled())	{
                log("Packets lost detected, Reason: Time threshold exceed.");
            }
            updateLossDetectionTimer();
            return;
        }
        // Probe timeout
        if(!hasAckElicitingInFlight() ) {
            if(connection.isPeerAddressValidated()) {
                throw new SshException("BUG: peerCompletedAddressValidation");
            }
            // Handshake keys still present means probing goes to space 1, otherwise to space 0.
            if(hasPendingCryptoKeys())  {
                connection.sendProbePackets(1, false);
            }
            else {
                connection.sendProbePackets(0, false);
            }
        } else {
            if(connection.isDebugEnabled())	{
                log("PTO timeout, Try to send one/two more packets");
            }
            long[] ls = getPtoTimeAndSpace();
            connection.sendProbePackets((int)ls[1], true);
        }
        
        // Each timeout doubles the next PTO duration through ptoCount.
        ptoCount++;
        updateLossDetectionTimer();
	}
	
	// Drops everything tracked in the given space and returns the packets that were still pending
    public Vector discardPacketNumberSpace(int packetNumberSpace) {
        // The application space is never discarded; only Initial and Handshake can be dropped.
        if(packetNumberSpace == 2) {
            throw new SshException("BUG: discard APP Packet Number Space");
        }
        SentPacketSpace packetSpace =  packetSpaces[packetNumberSpace]; 
        
        // The remaining packets are handed back so the caller can handle them as lost.
        Vector lossPackets = packetSpace.sentPackets.toVector();
        packetSpace.sentPackets = new SentPacketList();
        packetSpace.lastAckElicitingTime = 0;
        packetSpace.lossTime = 0;
        // Dropping a space resets the backoff, as in the QUIC loss recovery rules.
        ptoCount = 0;
        updateLossDetectionTimer();
        return lossPackets;
	}
	
    // Returns {earliest non-zero loss time, packet number space}
    private long[] getEarliestLossTime()
    {
        // A zero loss time means "none"; zero is skipped so any set time wins over it.
        long earliestTime = packetSpaces[0].lossTime;
        long spaceNumber = 0;
        SentPacketSpace packetSpaceInfo = packetSpaces[1];
        if( earliestTime == 0 || (packetSpaceInfo.lossTime != 0 && packetSpaceInfo.lossTime < earliestTime )) {
            earliestTime = packetSpaceInfo.lossTime;
            spaceNumber = 1 ;
        }
        packetSpaceInfo = packetSpaces[2];
        
        if( earliestTime == 0 || (packetSpaceInfo.lossTime != 0 && packetSpaceInfo.lossTime < earliestTime)) {
            earliestTime = packetSpaceInfo.lossTime;
            spaceNumber = 2  ;
        }
        
        return new long[] {earliestTime, spaceNumber};
    }
    
    // Returns {PTO deadline, packet number space to probe}
	private long[] getPtoTimeAndSpace()
	{
	    SentPacketSpace initSpace = packetSpaces[0];
	    SentPacketSpace handshakeSpace = packetSpaces[1];
	    SentPacketSpace AppSpace = packetSpaces[2];
	    
	    long duration = rttStats.getPtoDuration(0);
	    
	    // Exponential backoff by the number of probe timeouts so far
	    long ptoCountUsed =  ( 1 << ptoCount);
	    duration *= ptoCountUsed;
	    if (!hasAckElicitingInFlight())  {
            // Arm the PTO from now when there are no packets in flight
            if(connection.isPeerAddressValidated()) {
                throw new SshException("BUG: peerCompletedAddressValidation");
            }
  	        // Same space choice as in onLossDetectionTimeout, so the deadline and the probe target
  	        // agree.
  	        if(hasPendingCryptoKeys()) {
  	            return new long[] {System.currentTimeMillis() + duration, 1} ;
  	        } else {
  	            return new long[] {System.currentTimeMillis() + duration, 0} ;
  	        }
  	    }
  	    
  	    int spaceNumber = 0;
  	    long pto_time = 0;
 	        
  	    if(initSpace.hasAckElicitingInFlight())	{
  	        long ptoTime = initSpace.lastAckElicitingTime + duration;
  	        // The first candidate always wins while pto_time is 0; later ones replace it only if
  	        // they are earlier and positive.
  	        if(pto_time == 0 || ptoTime > 0 && ptoTime < pto_time) {
  	            pto_time = ptoTime;
  	            spaceNumber = 0; 
  	        }
  	    }

  	    if(handshakeSpace.hasAckElicitingInFlight())	{
  	        long ptoTime =  handshakeSpace.lastAckElicitingTime + duration;
  	        if(pto_time == 0 || ptoTime > 0 && ptoTime < pto_time) {
  	            pto_time = ptoTime;
              	spaceNumber = 1;  
  	        }
  	    }

  	    // The application space also waits for the peer's maximum ack delay
  	    if (connection.isHandshakeConfirmed() && AppSpace.hasAckElicitingInFlight()) {
  	        // The peer's maxAckDelay is scaled by the same backoff as the base duration.
  	        long ptoTime = AppSpace.lastAckElicitingTime + duration + connection.getPeerParameters().maxAckDelay * (1 << ptoCount);
  	        if(pto_time == 0 || ptoTime > 0 && ptoTime < pto_time) {
  	            pto_time = ptoTime;
              	spaceNumber = 2;  
              }
  	    }
  	    
        return new long[] {pto_time, spaceNumber} ;
    }    
        
  	private boolean hasPendingCryptoKeys() {
  	    // Either handshake key still being held counts as pending.
  	    return (connection.getSecurity().getHandshakeReadKey() != null) || (connection.getSecurity().getHandshakeWriteKey() != null); 
  	}

	public boolean hasAckElicitingInFlight()
	{
		return packetSpaces[0].hasAckElicitingInFlight() || packetSpaces[1].hasAckElicitingInFlight() || packetSpaces[2].hasAckElicitingInFlight();
	}
	
	public Vector getAppPackets(long congestionThreshold)
	{
		return packetSpaces[2].getPackets(congestionThreshold);
	}
	
	public void log(String s) {
		connection.debug("[Send Manager] " + s);
	}

	}
