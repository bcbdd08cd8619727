/*
 * Produces a per-host identifier by computing HMAC-SHA256 over the subscription's normalized
 * origin. The key is 32 random bytes, generated on first use and kept in a no-backup AtomicFile.
 * The same key and host always give the same 64-hex-digit value, while different hosts or a
 * different key give unrelated values.
 */
package com.rentatix.mywall;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Derives a stable provider-facing identity from a per-install key.
 */
final class SubscriptionDevice {
    private static final String HMAC = "HmacSHA256";
    private static final int KEY_BYTES = 32;

    private final AtomicFile file;

    SubscriptionDevice(Context context) {
        file = new AtomicFile(new File(context.getNoBackupFilesDir(), "subscription-device"));
    }

    String identifier(URI address) throws Subscription.Failure {
        String origin = "https://" + address.getHost().toLowerCase(Locale.ROOT)
                + ":" + (address.getPort() == -1 ? 443 : address.getPort());
        try {
            Mac mac = Mac.getInstance(HMAC);
            mac.init(new SecretKeySpec(identityKey(), HMAC));
            byte[] digest = mac.doFinal(origin.getBytes(StandardCharsets.UTF_8));
            // Each byte becomes two lowercase hex digits, high nibble first; for example 0xA7
            // gives "a7", so the 32-byte digest yields 64 characters.
            StringBuilder value = new StringBuilder(digest.length * 2);
            for (byte next : digest) {
                int unsigned = next & 0xff;
                value.append(Character.forDigit(unsigned >>> 4, 16));
                value.append(Character.forDigit(unsigned & 0x0f, 16));
            }
            return value.toString();
        } catch (IOException | GeneralSecurityException error) {
            throw new Subscription.Failure(Subscription.Problem.DEVICE_IDENTITY);
        }
    }

    /**
     * Synchronized so that two first-time callers cannot each generate and write a different key.
     */
    private synchronized byte[] identityKey() throws IOException {
        try (FileInputStream input = file.openRead()) {
            byte[] key = new byte[KEY_BYTES];
            int offset = 0;
            // Loops because read may return fewer bytes than asked for. A file shorter or longer
            // than 32 bytes is rejected rather than used.
            while (offset < key.length) {
                int read = input.read(key, offset, key.length - offset);
                if (read < 0) {
                    throw new IOException("Invalid subscription device key");
                }
                offset += read;
            }
            if (input.read() != -1) {
                throw new IOException("Invalid subscription device key");
            }
            return key;
        } catch (FileNotFoundException missing) {
            // A key is generated only when no file exists. If the base file exists, the error is
            // rethrown and the stored key is not replaced.
            if (file.getBaseFile().exists()) {
                throw missing;
            }
            byte[] key = new byte[KEY_BYTES];
            new SecureRandom().nextBytes(key);
            // The key is returned only after finishWrite commits it, so a caller never receives a
            // key that was not stored.
            FileOutputStream output = file.startWrite();
            try {
                output.write(key);
                file.finishWrite(output);
                return key;
            } catch (IOException error) {
                file.failWrite(output);
                throw error;
            }
        }
    }
}
