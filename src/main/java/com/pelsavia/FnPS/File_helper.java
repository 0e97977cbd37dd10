/*
 * Reports whether anything exists at the given file system path.
 */
package com.pelsavia.FnPS;

import java.io.File;

public class File_helper {
    public static boolean doesFileExist(String filename) {
        File f = new File(filename);
        return f.exists();
    }
}
