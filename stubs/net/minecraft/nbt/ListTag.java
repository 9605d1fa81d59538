// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.nbt;

import java.io.*;
import java.util.*;

/** Elements share one tag type when written (the first element's). */
public final class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();

    public Tag get(int i) { return list.get(i); }
    public int size() { return list.size(); }
    @Override public Tag set(int i, Tag tag) { return list.set(i, tag); }
    @Override public void add(int i, Tag tag) { list.add(i, tag); }
    @Override public Tag remove(int i) { return list.remove(i); }
    public byte getId() { return 9; }
    public ListTag copy() {
        ListTag copy = new ListTag();
        for (Tag tag : list) copy.add(tag.copy());
        return copy;
    }
    public void write(DataOutput output) throws IOException {
        output.writeByte(list.isEmpty() ? 0 : list.getFirst().getId());
        output.writeInt(list.size());
        for (Tag tag : list) tag.write(output);
    }
    public int sizeInBytes() { return 36 + 4 * list.size() + list.stream().mapToInt(Tag::sizeInBytes).sum(); }
}
