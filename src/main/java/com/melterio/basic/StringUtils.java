package com.melterio.basic;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {
    /**
     * Returns the input unchanged if decoding fails, for example on a malformed % escape. A '+'
     * decodes to a space.
     */
    public static String decodeString(String encodedString) {
        try {
            encodedString = URLDecoder.decode(encodedString,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.log(Log.DEBUG, StringUtils.class.getSimpleName(), "Failed decode " + encodedString);
        } catch (IllegalArgumentException e) {
            Logger.log(Log.DEBUG, StringUtils.class.getSimpleName(), "Failed decode " + encodedString);
        }

        return encodedString;
    }

    /**
     * Percent-encodes the string as a URI path. '&' and '$' are legal in a path, so they are
     * escaped afterwards: "a b&c" becomes "a%20b%26c".
     */
    public static String getEncodedHref(String baseHref) {
        String encodedHref = null;
        URI uri = null;
        try {
            uri = new URI(null, null, baseHref, null,null);
            encodedHref = uri.toASCIIString();
        } catch (URISyntaxException e) {
            // A first segment with a colon, as in "10:30.txt", reads as a bad scheme name; behind
            // "./" it is a plain path.
            encodedHref = getEncodedHref("./" + baseHref).substring(2);
        }

        encodedHref = encodedHref.replace("&","%26");
        encodedHref = encodedHref.replace("$","%24");

        return encodedHref;
    }

    public static String replaceLast(String stringToUpdate, String valueToReplace, String valueToReplaceWith) {
        // Both values are taken literally, so '.', '$' and '\' in them match and stay themselves.
        // The greedy (.*) makes the last match win: ("a.txt.txt","txt","TXT") gives "a.txt.TXT".
        String regex = "(?s)(.*)" + Pattern.quote(valueToReplace);
        String replacement = "$1" + Matcher.quoteReplacement(valueToReplaceWith);

        return stringToUpdate.replaceFirst(regex, replacement);
    }

    /**
     * Returns null when there is no dot, or when the only dot is at index 0 as in ".profile".
     */
    public static String getFileExtension(String fileHref) {
        String fileExtension = null;

        int lastDot = fileHref.lastIndexOf('.');
        if(lastDot > 0) {
            fileExtension = fileHref.substring(lastDot + 1);
        }

        return fileExtension;
    }

    /**
     * Lowercases only the text after the last dot: "Photo.JPG" becomes "Photo.jpg".
     */
    public static String toLowerFileExtension(String fileHref) {
        int lastDot = fileHref.lastIndexOf('.');
        if(lastDot > 0) {
            String fileExtension = fileHref.substring(lastDot + 1);
            fileHref = replaceLast(fileHref,fileExtension,fileExtension.toLowerCase());
        }

        return fileHref;
    }

    /**
     * Ellipsize the input string by removing any characters in between and
     * replacing them with an ellipsis so that the ellipsized string length
     * is at most maxCharacters characters.
     * @param input
     * @param maxCharacters Maximum number of characters that the return value may be
     * @param charactersAfterEllipsis Maximum number of characters to place after the ellipsis
     * @return Ellipsized string if longer than maxCharacters
     */
    public static String naiveEllipsize(String input, int maxCharacters, int charactersAfterEllipsis) {
        if (maxCharacters < 3)
        {
            throw new IllegalArgumentException("maxCharacters must be at least 3 because the ellipsis already take up 3 characters");
        }

        if (maxCharacters < charactersAfterEllipsis + 3)
        {
            throw new IllegalArgumentException("charactersAfterEllipsis must be less than maxCharacters");
        }

        // Example: maxCharacters 10 and charactersAfterEllipsis 3 turn "abcdefghijkl" into
        // "abcd...jkl", exactly 10 characters. Input of exactly maxCharacters is shortened too.
        if(input != null && input.length() >= maxCharacters) {
            return input.substring(0, maxCharacters - 3 - charactersAfterEllipsis) + "..." + input.substring(input.length() - charactersAfterEllipsis);
        }
        else {
            return input;
        }
    }

    /**
     * Gives the last path segment, decoded. Trailing slashes are dropped by split, so "a/b%20c/"
     * gives "b c". A null href gives null.
     */
    public static String hrefToFileName(String href) {
        String fileName = href;
        if(null != href) {
            String[] splitResult = href.split("/");
            int splitLength = splitResult.length;
            if(splitLength > 0) {
                fileName = StringUtils.decodeString(splitResult[splitLength - 1]);
            }
        }

        return fileName;
    }

    /**
     * Gives the segment before the last, decoded: "a/b/c" gives "b". A single segment gives "".
     */
    public static String getParentFolder(String fileHref) {
        String folderName = null;

        String[] splitResult = fileHref.split("/");
        int splitLength = splitResult.length;
        if(splitLength < 2 ) {
            folderName = "";
        } else {
            String path = splitResult[splitLength - 2];
            folderName = StringUtils.decodeString(path);

        }

        return folderName;
    }

    /**
     * Removes one trailing slash, then the last segment. "a/b/" and "a/b" both give "a", while "/"
     * and a path with no slash give "".
     */
    public static String getParentPath(String pathHref) {
        String parentPath = "";

        int lastIndex = pathHref.lastIndexOf("/");
        if(lastIndex >= 0) {
            if(pathHref.length() > 1 && lastIndex == pathHref.length() -1 ) {
                pathHref = pathHref.substring(0,pathHref.lastIndexOf("/"));
            }

            // "a/" has no slash left once its trailing one is gone, so it gives "".
            parentPath = pathHref.substring(0,Math.max(0, pathHref.lastIndexOf("/")));
        }


        return parentPath;
    }
}
