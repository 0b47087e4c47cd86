import java.io.DataInputStream;
import java.io.IOException;

// Reads the game's .tmr files from the class path. A file is a plain sequence of blocks, each an
// int count followed by that many ints, UTF strings or bytes (res/MakeTmr.java writes them).
final class ResourceReader {
   private DataInputStream in;

   void open(String name) {
      this.close();
      this.in = new DataInputStream(this.getClass().getResourceAsStream(name));
   }

   int[] readInts() {
      try {
         int[] values = new int[this.in.readInt()];

         for(int index = 0; index < values.length; ++index) {
            values[index] = this.in.readInt();
         }

         return values;
      } catch (IOException e) {
         throw new RuntimeException(e.toString());
      }
   }

   String[] readStrings() {
      try {
         String[] values = new String[this.in.readInt()];

         for(int index = 0; index < values.length; ++index) {
            values[index] = this.in.readUTF();
         }

         return values;
      } catch (IOException e) {
         throw new RuntimeException(e.toString());
      }
   }

   byte[] readBytes() {
      try {
         byte[] values = new byte[this.in.readInt()];
         this.in.readFully(values);
         return values;
      } catch (IOException e) {
         throw new RuntimeException(e.toString());
      }
   }

   void close() {
      try {
         if (this.in != null) {
            this.in.close();
         }
      } catch (IOException e) {
      }

      this.in = null;
   }
}
