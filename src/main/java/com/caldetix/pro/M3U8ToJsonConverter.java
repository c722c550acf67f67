/*
 * Reads a whole M3U playlist as text, parses it into entries and writes them as pretty-printed
 * JSON. parseM3U8 works line by line as a small state machine. KODIPROP and EXTVLCOPT lines
 * collect in pending buffers, and an EXTINF line opens a new entry. The next line starting with
 * "http" completes that entry, attaches the buffered options and clears the buffers, so option
 * lines placed before or after an EXTINF line both belong to the following URL.
 */
package com.caldetix.pro;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class M3U8ToJsonConverter {

    public static void convertToJson(File m3u8File, File jsonFile) throws IOException {

        // new String(bytes) decodes with the platform default charset.
        String m3u8Content = new String(Files.readAllBytes(Paths.get(m3u8File.getPath())));
        List<M3U8Entry> m3u8Entries = parseM3U8(m3u8Content);
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        try (FileWriter writer = new FileWriter(jsonFile)) {
            gson.toJson(m3u8Entries, writer);
        }
    }

    public static List<M3U8Entry> parseM3U8(String content) {
        List<M3U8Entry> entries = new ArrayList<>();
        // Splits on \n only; the trim below strips a trailing \r from CRLF files.
        String[] lines = content.split("\n");

        M3U8Entry currentEntry = null;
        Map<String, String> kodiPropData = new HashMap<>();
        List<M3U8Entry.ExtVlcOpt> extVlcOpts = new ArrayList<>();

        for (String line : lines) {
            line = line.trim();
            if (line.startsWith("#KODIPROP:")) {
                // Skips the 10-character "#KODIPROP:" prefix and splits at the first '=' only, so
                // "inputstream.adaptive.license_key=a=b" keeps the value "a=b"; lines without '='
                // are ignored.
                String[] parts = line.substring(10).trim().split("=", 2);
                if (parts.length == 2) {
                    // Widevine takes priority within one entry: after "com.widevine.alpha" is
                    // recorded, a later "clearkey" line does not overwrite it, but a later
                    // widevine line always does.
                    if (parts[0].equals("inputstream.adaptive.license_type")) {

                        if (parts[1].equals("com.widevine.alpha")) {
                            kodiPropData.put(parts[0], parts[1]);
                        } else {

                            if (!kodiPropData.containsKey(parts[0]) || !kodiPropData.get(parts[0]).equals("com.widevine.alpha")) {
                                kodiPropData.put(parts[0], parts[1]);
                            }
                        }
                    } else {
                        kodiPropData.put(parts[0], parts[1]);
                    }
                }
            }
            // parse EXTVLCOPT
            else if (line.startsWith("#EXTVLCOPT:")) {
                // Removes the 11-character "#EXTVLCOPT:" prefix; the offsets 14 and 16 are the
                // lengths of "http-referrer=" and "http-user-agent=".
                String vlcOptData = line.substring(11).trim();
                M3U8Entry.ExtVlcOpt extVlcOpt = new M3U8Entry.ExtVlcOpt();
                if (vlcOptData.startsWith("http-referrer=")) {
                    extVlcOpt.httpReferrer = vlcOptData.substring(14);
                } else if (vlcOptData.startsWith("http-user-agent=")) {
                    extVlcOpt.httpUserAgent = vlcOptData.substring(16);
                }
                // Every EXTVLCOPT line adds an object, so an unrecognised option adds one whose
                // fields are both null.
                extVlcOpts.add(extVlcOpt);
            }
            // เจอ #EXTINF
            else if (line.startsWith("#EXTINF:")) {
                // An earlier entry that never got a URL line is still kept, with url null.
                if (currentEntry != null) {
                    entries.add(currentEntry);
                }
                currentEntry = new M3U8Entry();
                M3U8Entry.ExtInf extInf = new M3U8Entry.ExtInf();

                // Example: '#EXTINF:-1 tvg-id="x" group-title="News",Channel One' gives tokens
                // "-1", 'tvg-id="x"' and 'group-title="News"', duration -1 and title "Channel
                // One"; everything after the first comma is the title.
                String[] parts = line.split(",", 2);
                String[] extInfParts = parts[0].substring(8).split(" ");
                String title = parts.length > 1 ? parts[1].trim() : "";

                try {
                    // The first token is the duration; any '=' is removed, and a non-numeric value
                    // gives 0.
                    extInf.duration = Float.parseFloat(extInfParts[0].replace("=", "").trim());
                } catch (NumberFormatException e) {
                    extInf.duration = 0;
                }
                extInf.title = title;

                for (String part : extInfParts) {
                    if (part.startsWith("tvg-logo=")) {
                        // Quote marks are stripped, so "News" is stored without quotes.
                        extInf.tvgLogo = part.split("=", 2)[1].replace("\"", "");
                    } else if (part.startsWith("group-title=")) {
                        extInf.groupTitle = part.split("=", 2)[1].replace("\"", "");
                    } else if (part.startsWith("tvg-id=")) {
                        extInf.tvgId = part.split("=", 2)[1].replace("\"", "");
                    }
                }

                currentEntry.EXTINF = extInf;
                currentEntry.url = null;
            }
            // เจอ URL
            else if (line.startsWith("http") && currentEntry != null) {
                // Lines starting with "http" when no entry is open, such as a second URL, are
                // ignored.
                currentEntry.url = line;

                if (!kodiPropData.isEmpty()) {
                    M3U8Entry.KodiProp kodiProp = new M3U8Entry.KodiProp();
                    // Keys absent from the buffer leave their fields null.
                    kodiProp.licenseType = kodiPropData.get("inputstream.adaptive.license_type");

                    kodiProp.licenseKey = kodiPropData.get("inputstream.adaptive.license_key");

                    kodiProp.inputstreamaddon = kodiPropData.get("inputstreamaddon");
                    kodiProp.manifestType = kodiPropData.get("inputstream.adaptive.manifestType");
                    currentEntry.KODIPROP = kodiProp;
                }
                if (!extVlcOpts.isEmpty()) {

                    // Only the last buffered option is kept: a referrer line followed by a
                    // user-agent line leaves only the user agent.
                    currentEntry.EXTVLCOPT = extVlcOpts.get(extVlcOpts.size() - 1);
                }
                entries.add(currentEntry);
                // Clearing here stops options from one entry carrying over to the next.
                kodiPropData.clear();
                extVlcOpts.clear();
                currentEntry = null;
            }
        }

        // Keeps a final EXTINF that had no URL line after it.
        if (currentEntry != null) {
            entries.add(currentEntry);
        }

        return entries;
    }

    public static void main(String[] args) {
        // Converts between two fixed paths and reports failures only as a stack trace.
        File m3u8File = new File("path/to/your/file.m3u8");
        File jsonFile = new File("path/to/your/output.json");

        try {
            convertToJson(m3u8File, jsonFile);
            System.out.println("M3U8 file has been converted to JSON.");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
