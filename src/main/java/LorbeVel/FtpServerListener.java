package LorbeVel;

/**
 * The events of an FtpServer: log lines, errors and warnings of a session, the commands and file
 * operations clients ask for (which the listener may change or refuse through the array
 * parameters), sign-ins, connection requests and transfers.
 */
interface FtpServerListener {
    void onError(String connectionId, int code, String text);

    void onLog(String connectionId, int level, String message, String category);

    void onWarning(String connectionId, int code, String text);

    void onCommand(String connectionId, String command, String verb, String[] reply);

    void onRename(String connectionId, String path, String newPath, boolean isDirectory, int[] errorCode, String[] errorMessage);

    void onDirCreate(String connectionId, String path, boolean isDirectory, int[] errorCode, String[] errorMessage);

    void onDirList(String connectionId, String command, String path, boolean isDirectory, String[] names, String[] entries, int[] errorCode, String[] errorMessage);

    void onDirRemove(String connectionId, String path, boolean isDirectory, int[] errorCode, String[] errorMessage);

    void onFileDelete(String connectionId, String path, boolean isDirectory, int[] errorCode, String[] errorMessage);

    void onFileRead(String connectionId, String path, long offset, boolean isText, String[] localPath, int[] errorCode, String[] errorMessage);

    void onFileInfo(String connectionId, String path, boolean isDirectory, String[] info, int[] errorCode, String[] errorMessage);

    void onFileSize(String connectionId, String path, boolean isDirectory, String[] size, int[] errorCode, String[] errorMessage);

    void onFileCopy(String connectionId, String path, String newPath, boolean isDirectory, int[] errorCode, String[] errorMessage);

    void onFileWrite(String connectionId, String path, long offset, boolean isText, boolean append, boolean unique, String[] localPath, int[] errorCode, String[] errorMessage);

    void onUserAuthRequest(String connectionId, String address, int port, String user, String password, String[] rootDir, String[] path, boolean[] accept);

    void onUserLogon(String connectionId);

    void onUserLogoff(String connectionId);

    void onConnectionRequest(String address, int port, boolean[] accept);

    void onCommandStatus(String connectionId, String command, int status);

    void onTransfer(String connectionId, String path, int percentDone, long bytesTransferred, byte[] data);

    void onTransferComplete(String connectionId, String path, int direction, int errorCode, String errorMessage);
}
