/*
 * Stand-in for the Play expansion downloader's Helpers, which is not to be had here: names and
 * locates the expansion (.obb) files of the running package.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Helpers
{
    /** "main.<version>.<package>.obb" or "patch.<version>.<package>.obb". */
    public static String getExpansionAPKFileName (Context c, boolean mainFile, int versionCode)
    {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName () + ".obb";
    }

    /** <external storage>/Android/obb/<package>. */
    public static String getSaveFilePath (Context c)
    {
        return Environment.getExternalStorageDirectory ().toString () + File.separator + "Android"
                + File.separator + "obb" + File.separator + c.getPackageName ();
    }

    /**
     * True when fileName exists in the save path with exactly fileSize bytes; a file of another
     * size is deleted when deleteFileOnMismatch is set.
     */
    public static boolean doesFileExist (Context c, String fileName, long fileSize, boolean deleteFileOnMismatch)
    {
        File file = new File (getSaveFilePath (c) + File.separator + fileName);
        if (file.exists ())
        {
            if (file.length () == fileSize)
            {
                return true;
            }
            if (deleteFileOnMismatch)
            {
                file.delete ();
            }
        }
        return false;
    }
}
