// Robolectric stand-in for the Android host's Network.openConnection(URL, Proxy): Android's
// internal HTTP stack dies on InetAddress.getAllByNameOnNet, so the JDK opens the connection.
package stubs;

import android.net.Network;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

@Implements(Network.class)
public class ShadowPhysicalNetwork extends ShadowNetwork {
    @Implementation
    protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
        // Unlike Android, the connection is not bound to this Network.
        return url.openConnection(proxy);
    }
}
