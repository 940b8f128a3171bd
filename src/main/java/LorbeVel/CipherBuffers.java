package LorbeVel;

import java.util.Vector;

/**
 * Holds the current send and receive keys, the key replaced by the last rotation, and incoming
 * entries kept in sequence order.
 */
class CipherBuffers
{
	private Vector outgoing = new Vector();
	private Vector incoming = new Vector();
	
	private KeyEntry currentOut = null;
	private KeyEntry currentIn = null;
	
	private long currentOffset = 0L;
	
	private byte[] previousKey = ByteConstants.EMPTY;
	
	public CipherBuffers(){
		currentOut = newBuffer();
		currentIn = newBuffer();
		outgoing.add(currentOut);
		incoming.add(currentIn);
	}
	
	public byte[] getSendKey(){
		return currentOut.key;
	}
	
	public byte[] getRecvKey(){
		return currentIn.key;
	}
	
	public byte[] getPreviousKey(){
		return previousKey;
	}
	
	/**
	 * Rotating to the same key does nothing, so previousKey is not overwritten with the current
	 * one.
	 */
	public void rotateKey(byte[] nextKey){
		if ( !ByteBuffer2.areEqual(nextKey,currentIn.key) ){
			previousKey = currentIn.key;
			currentIn.key = nextKey;
		}
	}
	
	/**
	 * Inserts before the first entry with a higher sequence; equal sequences go after the existing
	 * ones.
	 */
	public void addBuffer(byte[] buf,long seqNum){
		for ( int i=0; i < incoming.size(); i++ ){
			KeyEntry buffer = (KeyEntry)incoming.get(i);
			if ( buffer.sequence > seqNum ){
				incoming.insertElementAt(new KeyEntry(buf,seqNum),i);
				return;
			}
		}
		incoming.add(new KeyEntry(buf,seqNum));
	}
	
	private KeyEntry newBuffer()
	{
		// Each new entry starts with 8 random bytes as its key.
		return new KeyEntry(CryptoUtil.randomBytes(8)); // 64 bit key
	}
	
}
