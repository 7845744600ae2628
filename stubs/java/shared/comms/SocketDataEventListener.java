// Stand-in for the maker's shared comms library (not served): the socket events a connection fires to its listener.
package shared.comms;

import java.util.EventListener;

public interface SocketDataEventListener extends EventListener
{
   void receiveDataOccurred(SocketDataEvent e);

   void sendDataOccurred(SocketDataEvent e);

   void progressOccurred(String progDesc, int progValue);

   void writeOccured(String data);

   void connectOccured();

   void connectingOccured();

   void disconnectOccured();

   void disconnectingOccured();

   Object[] getSocketListeners();
}
