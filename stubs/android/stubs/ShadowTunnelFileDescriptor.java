// Robolectric stand-in for the Android host's ParcelFileDescriptor.detachFd(), which dies on a
// libcore method Robolectric lacks: it hands over the descriptor's int, read out of its
// FileDescriptor.
package stubs;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.lang.reflect.Field;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class ShadowTunnelFileDescriptor extends ShadowParcelFileDescriptor {
    @Implementation
    protected int detachFd() throws ReflectiveOperationException {
        Field fd = FileDescriptor.class.getDeclaredField("fd");
        fd.setAccessible(true);
        return fd.getInt(getFileDescriptor());
    }
}
