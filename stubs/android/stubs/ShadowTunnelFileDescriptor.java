// Robolectric stand-in for the Android host's ParcelFileDescriptor.detachFd(), which dies on a
// libcore method Robolectric lacks: it hands over the descriptor's int, read out of its
// FileDescriptor, and, as Android does, leaves closing it to the new owner.
package stubs;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.lang.reflect.Field;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

@Implements(ParcelFileDescriptor.class)
public class ShadowTunnelFileDescriptor extends ShadowParcelFileDescriptor {
    @RealObject
    private ParcelFileDescriptor descriptor;

    @Implementation
    protected int detachFd() throws ReflectiveOperationException {
        Field fd = FileDescriptor.class.getDeclaredField("fd");
        fd.setAccessible(true);
        // Unlike Android, this neither checks for an already closed descriptor nor clears the
        // FileDescriptor's int.
        int detached = fd.getInt(getFileDescriptor());
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(descriptor, "mGuard"), "close");
        return detached;
    }
}
