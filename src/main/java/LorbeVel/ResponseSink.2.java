package LorbeVel;

public interface ResponseSink {

    public void onError(int error, String message);

    public void onData(byte[] data);

    public void onRecord(int type, String name, int length, String data, String charset, String value, int filePosition);
}
