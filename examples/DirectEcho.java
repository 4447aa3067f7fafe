/*
 * Opens a listener, connects a caller endpoint to it over loopback, and accepts the connection. It
 * then writes one newline-terminated line on the caller side and prints the line read on the
 * accepted side. Both endpoints and the listener are closed at the end.
 */
import com.dormelio.net.Endpoint;
import com.dormelio.net.EndpointCaller;
import com.dormelio.net.EndpointListener;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * Listens on a free port, connects to it directly, sends a line and prints what the
 * accepted endpoint received.
 */
public class DirectEcho
{
    public static void main(String[] args) throws Exception
    {
        // Port 0 is passed, and the port actually used is read back from the listener for the
        // connect below.
        EndpointListener listener = new EndpointListener("Direct", 0);
        System.out.println("Listening on port " + listener.getLocalPort());

        Endpoint caller = EndpointCaller.direct(InetAddress.getLoopbackAddress(), listener.getLocalPort());
        Endpoint accepted = listener.accept();

        OutputStream out = caller.getOutputStream();
        out.write("Hello through an Endpoint\n".getBytes(StandardCharsets.UTF_8));
        // Flushed so the line's bytes are sent before the accepted side waits in readLine.
        out.flush();

        BufferedReader in = new BufferedReader(
            new InputStreamReader(accepted.getInputStream(), StandardCharsets.UTF_8));
        // readLine returns at the trailing newline sent above and leaves the newline out of the
        // printed text.
        System.out.println("Received: " + in.readLine());

        caller.close();
        accepted.close();
        listener.close();
    }
}
