package dormerix.table;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class RecordTable {
   public static int LEVEL_LOW = 0;
   public static int LEVEL_MID = 1;
   public static int LEVEL_HIGH = 2;
   private Vector items;
   public int kind;
   public int serial;
   public int bonus;
   public int weight;
   public int offset;

   public RecordTable() {
      this.items = new Vector();
   }

   public final void clear() {
      this.items.removeAllElements();
   }

   public final int count() {
      return this.items.size();
   }

   public final Entry itemAt(int index) {
      return (Entry)this.items.elementAt(index);
   }

   // Keeps the list ordered by ascending sort key; equal keys go after existing ones.
   public final void insertSorted(Entry entry) {
      int size = this.items.size();

      for(int i = 0; i < size; ++i) {
         Entry current = this.itemAt(i);
         if(current.sortKey > entry.sortKey) {
            this.items.insertElementAt(entry, i);
            return;
         }
      }

      this.items.addElement(entry);
   }

   public final void readFrom(DataInputStream stream) throws IOException {
      this.kind = stream.readByte();
      this.serial = stream.readInt();
      // Negated and scaled: a stored 3 gives a bonus of -15.
      this.bonus = -stream.readByte() * 5;
      // The int is still read so the following fields stay aligned in the stream.
      this.weight = stream.readInt();
      this.weight /= 10;
      this.weight = 0;
      this.offset = stream.readByte() * 10;
      byte entryCount;
      // The count is a signed byte, so stored values above 127 read as negative and, like zero,
      // load no entries.
      if((entryCount = stream.readByte()) > 0) {
         for(int i = 0; i < entryCount; ++i) {
            Entry entry;
            (entry = new Entry()).readFrom(stream);
            // Entries are appended in stream order without clearing, not via insertSorted.
            this.items.addElement(entry);
         }

      }
   }
}
