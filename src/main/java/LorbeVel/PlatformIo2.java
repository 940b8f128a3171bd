package LorbeVel;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class PlatformIo2 extends IoFactory implements PlatformIoApi {
   @Override
   public boolean supportsBroadcast(DatagramSocket socket) {
      try {
         // Address reuse is used as the broadcast support flag. Any failure counts as no support.
         return socket.getReuseAddress();
      }
      catch (Throwable t) {
         return false;
      }
   }

   @Override
   public DatagramSocket openDatagramSocket(InetAddress address, int port, boolean supportsBroadcast) throws IOException {
      try {
         // Created unbound so reuse-address can be set before bind; once bound, that setting may
         // have no effect.
         DatagramSocket socket = new DatagramSocket(null);
         socket.setReuseAddress(supportsBroadcast);
         socket.bind(new InetSocketAddress(address, port));
         return socket;
      }
      catch (Throwable t) {
         // On any failure, falls back to a plain socket on the same address and port without the
         // reuse setting.
         return new DatagramSocket(port, address);
      }
   }

   @Override
   public File[] listRoots() {
      return File.listRoots();
   }
   
   @Override
   public RandomAccessFile createSizedFile(String filename, long fileSize) throws IOException {
      RandomAccessFile file;
      file = new RandomAccessFile(filename, "rw");
      // setLength fixes the file at exactly fileSize bytes. The pointer is left at the end.
      file.seek(fileSize);
      file.setLength(fileSize);
      return file;
   }

}
