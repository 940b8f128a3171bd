package LorbeVel;

/**
 * The events of a file-share client: transfer progress (cancel[0] = true stops the transfer), one
 * file or directory listed or read (type 0 file, 1 directory), and the properties of a share.
 */
interface FileShareEventListener {
  void onProgress(int current, int total, boolean[] cancel);

  void onFileEntry(String name, String path, String shareName, int type, String lastModified, long size, String etag);

  void onShareInfo(String name, String lastModified, String etag, int quota);
}
