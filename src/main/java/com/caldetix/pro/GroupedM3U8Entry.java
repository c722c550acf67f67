package com.caldetix.pro;

import java.util.List;

/** One group of playlist entries, as built by M3U8Utils.groupM3U8Entries. */
public class GroupedM3U8Entry {
    public String groupTitle;
    public List<M3U8Entry> entries;
    public int listSize;
}
