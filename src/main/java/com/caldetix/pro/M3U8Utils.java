/*
 * Loads a playlist for the app: convert runs the file-to-JSON conversion on a background queue,
 * reads the JSON back, drops null elements and hands the list to a delegate. groupM3U8Entries then
 * splits a list into groups by group title, plus an "All" group, ordered by size.
 */
package com.caldetix.pro;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class M3U8Utils {

    /**
     * Only an IOException leads to onFailed; onSuccess receives the list after null elements are
     * removed.
     */
    public static interface RequestDelegate {
        public void onSuccess(List<M3U8Entry> m3u8Entries);
        public void onFailed(String err);
    }

    /**
     * Converts and reads back on Utilities.globalQueue. onSuccess is posted through runOnUIThread,
     * but onFailed is called directly from the queued task.
     */
    public static void convert(String m3u8FilePath, String jsonFilePath, RequestDelegate requestDelegate) {
        Utilities.globalQueue.postRunnable(() -> {
            File m3u8File = new File(m3u8FilePath);
            File jsonFile = new File(jsonFilePath);

            try {
                M3U8ToJsonConverter.convertToJson(m3u8File, jsonFile);
            } catch (IOException e) {
                e.printStackTrace();
                if (requestDelegate != null) {
                    requestDelegate.onFailed(e.toString());
                }
                // Returning here means the JSON file is not read after a failed conversion.
                return;
            }

            try {
                // The entries make a round trip through the JSON file before they are delivered.
                List<M3U8Entry> m3u8Entries = filterEmptyEntries(readJsonFile(jsonFile));

                AndroidUtilities.runOnUIThread(() -> {
                    M3U8Adapter m3u8Adapter = new M3U8Adapter(m3u8Entries);

                    if (requestDelegate != null) {
                        requestDelegate.onSuccess(m3u8Entries);
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
                if (requestDelegate != null) {
                    requestDelegate.onFailed(e.toString());
                }
            }
        });
    }

    private static List<M3U8Entry> readJsonFile(File jsonFile) throws IOException {
        try (FileReader reader = new FileReader(jsonFile)) {
            Type m3u8ListType = new TypeToken<List<M3U8Entry>>() {}.getType();
            List<M3U8Entry> entries = new Gson().fromJson(reader, m3u8ListType);
            // Gson returns null for empty input, and this turns that case into an IOException so
            // that it reaches onFailed.
            if (entries == null) throw new IOException("The playlist file is empty.");
            return entries;
        }
    }


    /**
     * Removes only null elements; entries without a URL or EXTINF are kept. Always returns a new
     * list.
     */
    public static List<M3U8Entry> filterEmptyEntries(List<M3U8Entry> m3u8Entries) {
        List<M3U8Entry> validEntries = new ArrayList<>();
        for (M3U8Entry entry : m3u8Entries) {
                if ((null != entry) 
                ) {
                validEntries.add(entry);
            }
        }
        return validEntries;
    }
    /**
     * Each entry must have a non-null EXTINF; a null groupTitle is grouped under "Undefined".
     */
    public static List<GroupedM3U8Entry> groupM3U8Entries(List<M3U8Entry> m3u8Entries) {
        Map<String, List<M3U8Entry>> groupedMap = m3u8Entries.stream()
                .collect(Collectors.groupingBy(entry -> {
                    if(entry.EXTINF.groupTitle != null){
                        return entry.EXTINF.groupTitle;
                    }else{
                        return "Undefined";

                    }
                }));

        List<GroupedM3U8Entry> groupedList = new ArrayList<>();

        for (Map.Entry<String, List<M3U8Entry>> entry : groupedMap.entrySet()) {
            GroupedM3U8Entry groupedEntry = new GroupedM3U8Entry();
            groupedEntry.groupTitle = entry.getKey();
            groupedEntry.entries = entry.getValue();
            groupedEntry.listSize = entry.getValue().size();
            groupedList.add(groupedEntry);
        }
        // "All" is added last with a copy of every entry, so no group is larger. List.sort is
        // stable, so on a tie "All" stays after the tied group: with five entries all in "News",
        // the order is "News", then "All".
        GroupedM3U8Entry groupAll = new GroupedM3U8Entry();
        groupAll.groupTitle = "All";
        groupAll.entries = new ArrayList<>(m3u8Entries);
        groupAll.listSize = m3u8Entries.size();
        groupedList.add(groupAll);
        groupedList.sort((g1, g2) -> Integer.compare(g2.listSize, g1.listSize));

        return groupedList;
    }
}
