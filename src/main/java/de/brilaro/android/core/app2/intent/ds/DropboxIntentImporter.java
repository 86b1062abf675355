/*
 * Downloads content from Dropbox share links into a local folder and returns DTOs for the
 * downloaded files that decode as images. Folder links containing dropbox.com/sc are rewritten to
 * a zip download, and the archive is fetched, extracted entry by entry and then deleted. Other
 * links are turned into direct downloads and saved as one .jpg named by the MD5 of the final url.
 * Short db.tt links are first resolved by reading the redirect or by scanning the page in
 * analyzeDropboxHack. The returned DTOs have no parent set, and the caller re-parents them.
 */
package de.brilaro.android.core.app2.intent.ds;

import android.net.Uri;

import de.brilaro.core.io.UtilFile;
import de.brilaro.core.io.UtilHash;
import de.brilaro.core.io.UtilIO;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.Id;
import std.datasource.implementations.VFSUnix;

class DropboxIntentImporter {

    static boolean isDropboxUri(String uriString) {
        // A plain substring test, so any url with "dropbox" anywhere in it, including its query,
        // counts as a match.
        return uriString.contains("dropbox") || uriString.contains("db.tt");
    }

    static Result<List<DTO>, DSErr> importDropboxData(DataSource mDsUnix, Uri uri, File destFolder) {
        String urlString = uri.toString();
        List<DTO> dtoList = new ArrayList<>();

        if(urlString.contains("dropbox.com/sc")) {
            // dropbox folder share link

            // replace the share link with a zip download link of the collection
            Uri.Builder dropboxUriBuilder = uri.buildUpon();
            dropboxUriBuilder.authority("dl-web.dropbox.com");
            // String.replace swaps every "sc" in the encoded path, e.g. /sc/abc/def becomes
            // /zip_collection/abc/def.
            dropboxUriBuilder.encodedPath(uri.getEncodedPath().replace("sc", "zip_collection"));
            Uri dropboxUri = dropboxUriBuilder.build();
            String tmpUriString = dropboxUri.toString();

            File zipFile;
            ZipFile file;
            // download the zip data locally
            try {
                InputStream inputStream = openURLInputStream(tmpUriString);

                // The archive is named by the MD5 of the rewritten url and stored in destFolder
                // next to the extracted files.
                zipFile = new File(destFolder, UtilHash.getMD5(tmpUriString) + ".zip");
                UtilIO.transfer(inputStream, zipFile);

                file = new ZipFile(zipFile);
            } catch (IOException e) {
                e.printStackTrace();
                // A failed download or an unreadable archive ends the import with an error and no
                // DTOs.
                return Result.err(DSErr.auto(e));
            }

            try {
                try {
                    // extract zipped data
                    Enumeration<ZipEntry> entries = (Enumeration<ZipEntry>) file.entries();
                    while (entries.hasMoreElements()) {
                        ZipEntry entry = entries.nextElement();
                        // Entry names are resolved relative to destFolder, keeping any directory
                        // parts they contain.
                        File destFile = new File(destFolder, entry.getName());

                        // skip entries that would be written outside of the target folder
                        if (destFolder != null
                                && !destFile.getCanonicalPath().startsWith(destFolder.getCanonicalPath() + File.separator)) {
                            continue;
                        }

                        InputStream inputStream = null;
                        try {
                            inputStream = file.getInputStream(entry);
                            UtilIO.transfer(inputStream, new FileOutputStream(destFile));
                        } catch (IOException e) {
                            e.printStackTrace();
                            // An entry that cannot be copied is skipped without being reported.
                            continue;
                        } finally {
                            if (inputStream != null) {
                                inputStream.close();
                            }
                        }

                        // Each extracted file is resolved and image-checked; non-image entries
                        // stay on disk but are not returned.
                        Id sourceId = VFSUnix.createFromFile(mDsUnix.getId(), destFile);
                        DS.get(mDsUnix, sourceId).ifOk(dto -> DataSourceIntentContent.dtoIsImage(mDsUnix, sourceId)
                                .ifOk(imageInfo -> {
                                    dtoList.add(dto);
                                    return Result.none();
                                }));
                    }
                } finally {
                    // The archive is closed before it is deleted; an IOException after this point
                    // returns an error and drops the DTOs collected so far.
                    file.close();
                }

                // delete the zip data
                UtilFile.delete(zipFile);
            } catch (IOException e) {
                e.printStackTrace();
                return Result.err(DSErr.auto(e));
            }
            return Result.ok(dtoList);
        } else if (urlString.startsWith("http://db.tt/")) {
            // forwarded dropbox share link
            urlString = getDropboxDownloadLink(urlString);
        } else if(urlString.endsWith("dl=0")) {
            // Switches the share link to its direct-download form, e.g. ...?dl=0 becomes ...?dl=1;
            // only urls ending in dl=0 are changed.
            urlString = urlString.replace("dl=0", "dl=1");
        }

        try {
            // Same naming rule as for folder archives: the MD5 of the final url plus .jpg.
            File destFile = new File(destFolder, UtilHash.getMD5(urlString) + ".jpg");
            InputStream inputStream = openURLInputStream(urlString);
            UtilIO.transfer(inputStream, destFile);

            Id sourceId = VFSUnix.createFromFile(mDsUnix.getId(), destFile);
            DS.get(mDsUnix, sourceId).ifOk(dto -> DataSourceIntentContent.dtoIsImage(mDsUnix, sourceId)
                    .ifOk(imageInfo -> {
                        dtoList.add(dto);
                        return Result.none();
                    }));

        } catch (IOException e) {
            e.printStackTrace();
            return Result.err(DSErr.auto(e));
        }

        return Result.ok(dtoList);
    }

    /**
     * Opens an input-only connection and returns its stream.
     */
    private static InputStream openURLInputStream(String url) throws IOException {
        URLConnection urlConnection = new URL(url).openConnection();
        urlConnection.setDoOutput(false);
        urlConnection.setDoInput(true);
        return urlConnection.getInputStream();
    }

    private static String getDropboxDownloadLink(String urlString) {
        String prevUrlString;
        if(urlString.startsWith("http://db.tt/")){
            prevUrlString = "";
            try {
                URL url = new URL(urlString);
                URLConnection urlConnection = url.openConnection();
                // Reading the headers sends the request, after which getURL reports the location
                // reached after any redirects the connection followed.
                urlConnection.getHeaderFields();
                urlString=urlConnection.getURL().toString();
                if(urlString.endsWith("dl=0"))
                {
                    // The resolved link is returned as is, still ending in dl=0.
                    return urlString;
                }
            } catch (MalformedURLException e) {
                // On failure the url becomes empty, so analyzeDropboxHack cannot build a URL, its
                // exception is caught below and null is returned.
                urlString = prevUrlString;
                e.printStackTrace();
            } catch (IOException e) {
                urlString = prevUrlString;
                e.printStackTrace();
            }
        }

        // Stays null when the page cannot be loaded or holds no usable link.
        String result = null;
        try {
            result = analyzeDropboxHack(urlString);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Loads the page behind the given dropbox link and returns the second direct
     * download link found in it.
     *
     * @param dropboxLink link of the dropbox page
     * @return the direct download link, or null if none was found
     * @throws IOException if the page could not be loaded
     */
    private static String analyzeDropboxHack(String dropboxLink) throws IOException {
        URL url;
        String fileURL = "";
        url = new URL(dropboxLink);

        HttpURLConnection conn = (HttpURLConnection) url
                .openConnection();
        InputStream is = new BufferedInputStream(
                conn.getInputStream());
        try {
            java.io.InputStreamReader isr;
            BufferedReader br;
            String line;

            isr = new java.io.InputStreamReader(is);
            br = new BufferedReader(isr);

            // Counts lines holding the download prefix; the first match is passed over and the
            // second one is returned.
            int b = 0;
            while ((line = br.readLine()) != null) {
                System.out.println(line);

                String searchstring = "https://dl.dropboxusercontent.com/";

                int ii = line.indexOf(searchstring);
                if (ii != -1) 		{
                    if (b > 0){
                        line = line.substring(ii,line.length());
                        line = line.substring(0, line.indexOf("\""));
                        line = line.replace("&amp;", "&");

                        fileURL = line;

                        isr.close();
                        br.close();

                        return fileURL;
                    }
                    b++;
                }
            }
        } finally {
            is.close();
        }

        // Reached when the page has fewer than two matching lines.
        return null;

    }
}
