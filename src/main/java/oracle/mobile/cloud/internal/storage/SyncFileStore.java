/*
 * Stores cached file content in a folder on disk and keeps that folder within a size limit. The
 * folder comes from the synchronizer settings, which are fetched again on every call, so a setting
 * change applies to the next call. checkCacheSize measures the folder and asks the SyncStore for
 * file rows, oldest sync first, deleting rows and files until the total fits. With encryption on,
 * openOutputStream writes a random 16-byte salt, then a 16-byte IV, then the AES ciphertext.
 * openInputStream reads that same layout back, so the two must stay in step.
 */
package oracle.mobile.cloud.internal.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import oracle.mobile.cloud.SynchronizerSettings;
import oracle.mobile.cloud.internal.ResourceFile;
import oracle.mobile.cloud.internal.SynchronizerWorkerManager;
import oracle.mobile.cloud.internal.concrete.Logger;
import oracle.mobile.cloud.internal.concrete.Platform;

/**
 * The folder of cached files. With encryption on, each file starts with a random salt and IV,
 * followed by its content encrypted with AES under a key derived from the platform's password.
 */
@SuppressWarnings("rawtypes")
public class SyncFileStore {

    /**
     * Strips the package prefix and its dot from the class name:
     * "oracle.mobile.cloud.internal.storage.SyncFileStore" becomes "SyncFileStore".
     */
    private static final String TAG = SyncFileStore.class.getName()
        .substring(SyncFileStore.class.getPackage().getName().length() + 1);

    // the settings' default, used before initialize
    private static final long DEFAULT_MAX_CACHE_SIZE = 500 * 1024 * 1024;
    /**
     * Both lengths are written by openOutputStream and read back by openInputStream at the same
     * sizes; 16 bytes of IV is the AES block size that CBC mode requires.
     */
    private static final int SALT_LENGTH = 16;
    private static final int IV_LENGTH = 16;

    /**
     * Can return null; each caller treats null as the defaults, meaning the default cache size,
     * the app folder path and no encryption.
     */
    private SynchronizerSettings getSettings() {
        return SynchronizerWorkerManager.getManager().getSynchronizerWorker().getSettings();
    }

    /** @return the settings' file storage folder, else the app folder plus /SyncFiles, ending in / */
    public String getFileCacheFolderPath() throws IOException {
        // An empty or missing settings path falls back to the app folder; for example "/data/app"
        // gives "/data/app/SyncFiles/".
        SynchronizerSettings settings = getSettings();
        String path = null;
        if (settings != null) {
            path = settings.getFileStorageFolderPath();
        }
        if (path == null || path.length() == 0) {
            path = Platform.getInstance().getAppFolderPath() + "/SyncFiles";
        }
        if (!path.endsWith("/")) {
            path += "/";
        }
        return path;
    }

    /** Evicts file resources, least recently synced first, until the files fit the max cache size. */
    public void checkCacheSize() {
        try {
            SynchronizerSettings settings = getSettings();
            long maxCacheSize = (settings != null) ? settings.getMaxCacheSize() : DEFAULT_MAX_CACHE_SIZE;
            // Counts every file under the folder recursively, including any file that has no row
            // in the store.
            long size = getSize(new File(getFileCacheFolderPath()));
            if (Logger.isLoaggable(0)) {
                Logger.debug(TAG, "Cache size " + size + " of " + maxCacheSize);
            }
            if (size <= maxCacheSize) {
                return;
            }
            SyncStore store = SyncStoreManager.getManager().getSyncStore();
            // File rows come sorted by ascending lastSyncTime, so the least recently synced files
            // are evicted first.
            List files = store.getFileResourcesBySyncTime();
            for (int i = 0; i < files.size() && size > maxCacheSize; i++) {
                ResourceFile resourceFile = (ResourceFile) files.get(i);
                File file = new File(resourceFile.getFilePath());
                // The length is read before the delete, because a deleted file reports a length of
                // 0.
                long length = file.length();
                // The row goes even if the file delete below fails; size shrinks only on a
                // successful delete, so a failed delete moves the loop on to the next file.
                store.deleteFileResource(resourceFile.getUri());
                if (file.delete()) {
                    // Example: with a limit of 100, a size of 150 and files of 30 then 40, the
                    // size drops to 120 and then to 80, and the loop stops.
                    size -= length;
                }
                if (Logger.isLoaggable(1)) {
                    Logger.info(TAG, "Cache size exceeded, evicted " + resourceFile.getUri());
                }
            }
        } catch (Exception e) {
            // Any failure is logged and swallowed, so the cache may stay over the limit until the
            // next call.
            if (Logger.isLoaggable(2)) {
                Logger.error(TAG, "Unable to check the cache size", e);
            }
        }
    }

    /**
     * Creates or truncates the file. The returned stream must be closed so the cipher writes its
     * final padded block.
     */
    public OutputStream openOutputStream(String path) throws IOException {
        OutputStream out = new FileOutputStream(path);
        if (!isEncrypted()) {
            return out;
        }
        try {
            SecureRandom random = new SecureRandom();
            byte[] salt = new byte[SALT_LENGTH];
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(salt);
            random.nextBytes(iv);
            // The salt and IV are written in the clear ahead of the ciphertext; each file gets
            // fresh random values.
            out.write(salt);
            out.write(iv);
            return new CipherOutputStream(out, getCipher(Cipher.ENCRYPT_MODE, salt, iv));
        } catch (GeneralSecurityException e) {
            // Closes the file handle before rethrowing; the file stays on disk with whatever bytes
            // were already written.
            out.close();
            throw new IOException(e);
        }
    }

    /**
     * Reads the current encryption setting, not a marker in the file, so that setting must match
     * the one used when the file was written.
     */
    public InputStream openInputStream(String path) throws IOException {
        InputStream in = new FileInputStream(path);
        if (!isEncrypted()) {
            return in;
        }
        try {
            // A file shorter than 32 bytes makes readFully close the stream and throw.
            byte[] salt = readFully(in, SALT_LENGTH);
            byte[] iv = readFully(in, IV_LENGTH);
            return new CipherInputStream(in, getCipher(Cipher.DECRYPT_MODE, salt, iv));
        } catch (GeneralSecurityException e) {
            in.close();
            throw new IOException(e);
        }
    }

    private boolean isEncrypted() {
        SynchronizerSettings settings = getSettings();
        return settings != null && settings.isEnableEncryption();
    }

    private static Cipher getCipher(int mode, byte[] salt, byte[] iv) throws GeneralSecurityException {
        Platform platform = Platform.getInstance();
        // The key is derived per file from the platform password and that file's salt, using
        // PBKDF2 with 1000 iterations into a 256-bit key for AES in CBC mode with PKCS5 padding.
        PBEKeySpec keySpec = new PBEKeySpec(platform.getGeneratedPassword(platform.getFileEncryptedKey()), salt, 1000, 256);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(keySpec).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    private static byte[] readFully(InputStream in, int length) throws IOException {
        byte[] bytes = new byte[length];
        int read = 0;
        // Loops because a single read may return fewer bytes than asked for; -1 before all bytes
        // arrive means the file is truncated.
        while (read < length) {
            int count = in.read(bytes, read, length - read);
            if (count < 0) {
                in.close();
                throw new IOException("Encrypted file is too short");
            }
            read += count;
        }
        return bytes;
    }

    private static long getSize(File file) {
        // listFiles returns null for a non-directory, so a plain file adds its length; File.length
        // gives 0 for a path that does not exist.
        File[] children = file.listFiles();
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += getSize(child);
        }
        return size;
    }
}
