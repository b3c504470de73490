/*
 * Gives the app a per-installation identifier. On first use it writes a random UUID to a file
 * named INSTALLATION in the app's files directory, then reads it back and caches it in a static
 * field for later calls.
 */
package jp.prilafen.tlc.tlcPointApplication.model;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class DeviceInfoBuilder {

    private static String installationId;
    private static final String iInstallationFileName = "INSTALLATION";

    /**
     * Synchronized so that two first calls cannot both create the file. Any I/O error is rethrown
     * as RuntimeException.
     */
    public synchronized static String getInstallationId(Context context) {
        if (installationId == null) {
            File installationFile = new File(context.getFilesDir(), iInstallationFileName);
            try {
                if (!installationFile.exists())
                    writeFile(installationFile);
                installationId = readFile(installationFile);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return installationId;
    }

    private static String readFile(File installationFile) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installationFile, "r");
        // The buffer is sized from the file length, so the whole file is read in one call.
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        return new String(bytes);
    }

    private static void writeFile(File installationFile) throws IOException {
        FileOutputStream out = new FileOutputStream(installationFile);
        String id = UUID.randomUUID().toString();
        out.write(id.getBytes());
        out.close();
    }
}
