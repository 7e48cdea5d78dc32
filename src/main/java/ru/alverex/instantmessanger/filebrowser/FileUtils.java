package ru.alverex.instantmessanger.filebrowser;

import android.net.Uri;

import java.io.File;

public class FileUtils {

    static final String TAG = "FileUtils";
    

        /**
         * Returns the extension of the file including the ".".
         *
         * If there is no extension, returns "".
         */
        public static String getExtension(String filename) {
            // A null name gives null, not "".
            if (filename == null) {
                return null;
            } else {
                // Only the last dot counts: "a.tar.gz" gives ".gz", and ".hidden" gives the whole
                // name.
                int dot = filename.lastIndexOf(".");
                return (dot >= 0 ? filename.substring(dot) : "");
            }
        }
        
        /**
         * @param uri filesystem uri Returns a File object from the URI
         *
         */
        public static File getFile(Uri uri) {
            // Returns null for a null uri or for one without a path.
            if(uri != null) {
                String filepath = uri.getPath();
                if(filepath != null) {
                    return new File(filepath);
                }
            }
            return null;
        }
        
        /**
         * @param parent parent path
         * @param dir a directory name
         * Concatenates a filename to a parent path and returns a File
         *
         */
        public static File getFile(String parent, String dir) {
            // A slash is added only if parent lacks one: "/sdcard" and "/sdcard/" plus "a" both
            // give "/sdcard/a". parent must not be null.
            String path = parent.endsWith("/") ? "" : "/";
            String newParent = parent;
            return new File(newParent + path + dir);
        }
        
        /**
         * @param parent parent File object
         * @param dir a file name
         * Concatenates a filename to a parent path and returns a File
         *
         */
        public static File getFile(File parent, String dir) {
            return getFile(parent.getAbsolutePath(), dir);
        }

        
        /**
         * Removes the file name from the path
         */
        public static File getPathWithoutFilename(File file) {
            if (file != null) {
                // A path that does not exist is not a directory, so its last segment is cut off as
                // well.
                if (file.isDirectory()) {
                    // no file to be split off. Return everything
                    return file;
                } else {
                    String filename = file.getName();
                    String filepath = file.getAbsolutePath();
                    // Construct path without file name.
                    String pathwithoutname = filepath.substring(0,
                            filepath.length() - filename.length());
                    // Drops the separator left after cutting the name: "/sdcard/dir/a.txt" becomes
                    // "/sdcard/dir/" and then "/sdcard/dir".
                    if (pathwithoutname.endsWith("/")) {
                        pathwithoutname = pathwithoutname.substring(0, pathwithoutname.length() - 1);
                    }
                    return new File(pathwithoutname);
                }
            }
            return null;
        }
        
        

        public static Uri getUri(File file) {
            if (file != null) {
                return Uri.fromFile(file);
            }
            return null;
        }
        
        public static boolean isLocal(String url) {
            if (url != null && !url.startsWith("http://") && !url.startsWith("https://")) {
                return true;
            }
            return false;
        }
        
        public static boolean isMediaUri(String uri) {
            // uri must not be null. Only the four audio and video content URI prefixes match.
            if ( uri.startsWith(android.provider.MediaStore.Audio.Media.INTERNAL_CONTENT_URI.toString()) ||
                    uri.startsWith(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()) ||
                    uri.startsWith(android.provider.MediaStore.Video.Media.INTERNAL_CONTENT_URI.toString()) ||
                    uri.startsWith(android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString())) {
                    
                return true;
            }
            return false;
        }

    }
