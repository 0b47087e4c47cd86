import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import javax.imageio.ImageIO;

// Writes the game's resource files into src/main/resources from the readable input in res/:
//   main.tmr    ints {number of languages}, the language names, back image, logo, then the
//               string table of each language (res/strings-<language>.txt, line 1 its name)
//   data.tmr    19 MIDI files, then 20 PNG sprite sheets
//   levels.tmr  maps A, maps B, waves of round 1, waves of round 2, events (res/levels.txt)
// Art and music are missing: the images are flat placeholders of one colour a sheet (the digit
// frames show their digit) and every track is one note of its own pitch.
// Run from the project's top folder: java res/MakeTmr.java
public class MakeTmr {
   static final String[] LANGUAGES = {"en", "de"};
   static final int[] SHEET_COLORS = {
      0xFFE040, 0xFFFFFF, 0xFF8000, 0x40A040, 0x806040, 0xFF4040, 0xA040C0, 0xC0C0C0, 0xE02020, 0xFFFF80,
      0xFFD700, 0x40A0A0, 0x6060C0, 0xA0A040, 0x808080, 0x40C080, 0x40E0FF, 0xFF60FF, 0xC08040, 0x4080FF};
   // the tracks that loop or last (music and jingles) play for two seconds, effects for a fifth
   static final boolean[] LONG_TRACK = {
      true, true, true, false, false, false, true, true, true, false,
      false, true, true, true, false, false, false, true, false};

   public static void main(String[] args) throws IOException {
      DataOutputStream main = open("main.tmr");
      writeInts(main, new int[] {LANGUAGES.length});
      String[][] tables = new String[LANGUAGES.length][];
      String[] names = new String[LANGUAGES.length];
      for (int i = 0; i < LANGUAGES.length; i++) {
         List<String> lines = Files.readAllLines(Paths.get("res/strings-" + LANGUAGES[i] + ".txt"), StandardCharsets.UTF_8);
         names[i] = lines.get(0);
         tables[i] = lines.subList(1, lines.size()).toArray(new String[0]);
         for (int line = 0; line < tables[i].length; line++) {
            tables[i][line] = tables[i][line].replace("\\n", "\n");
         }
      }
      writeStrings(main, names);
      writeBytes(main, png(240, 240, 0x102040, false));
      writeBytes(main, png(200, 60, 0x2060C0, false));
      for (String[] table : tables) {
         writeStrings(main, table);
      }
      main.close();

      DataOutputStream data = open("data.tmr");
      for (int track = 0; track < 19; track++) {
         writeBytes(data, midi(48 + 2 * track, LONG_TRACK[track] ? 384 : 38));
      }
      for (int sheet = 0; sheet < 20; sheet++) {
         writeBytes(data, png(240, 160, SHEET_COLORS[sheet], sheet == 1));
      }
      data.close();

      writeLevels(Files.readAllLines(Paths.get("res/levels.txt"), StandardCharsets.UTF_8));
   }

   static DataOutputStream open(String name) throws IOException {
      return new DataOutputStream(new FileOutputStream("src/main/resources/" + name));
   }

   static void writeInts(DataOutputStream out, int[] values) throws IOException {
      out.writeInt(values.length);
      for (int value : values) {
         out.writeInt(value);
      }
   }

   static void writeStrings(DataOutputStream out, String[] values) throws IOException {
      out.writeInt(values.length);
      for (String value : values) {
         out.writeUTF(value);
      }
   }

   static void writeBytes(DataOutputStream out, byte[] values) throws IOException {
      out.writeInt(values.length);
      out.write(values);
   }

   // a flat sheet; the digit sheet shows 0-9 in its first row of 8 x 10 frames
   static byte[] png(int width, int height, int rgb, boolean digits) throws IOException {
      BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = image.createGraphics();
      g.setColor(new Color(rgb));
      g.fillRect(0, 0, width, height);
      if (digits) {
         g.setColor(Color.BLACK);
         g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 11));
         for (int digit = 0; digit < 10; digit++) {
            g.drawString(String.valueOf(digit), digit * 8 + 1, 9);
         }
      }
      g.dispose();
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ImageIO.write(image, "png", bytes);
      return bytes.toByteArray();
   }

   // a standard MIDI file of one track: one note of the given pitch, ticks long (96 a beat)
   static byte[] midi(int note, int ticks) {
      byte[] track = {
         0, (byte) 0x90, (byte) note, 100,
         (byte) (0x80 | ticks >> 7), (byte) (ticks & 0x7F), (byte) 0x80, (byte) note, 0,
         0, (byte) 0xFF, 0x2F, 0};
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      bytes.writeBytes(new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96});
      bytes.writeBytes(new byte[] {'M', 'T', 'r', 'k', 0, 0, 0, (byte) track.length});
      bytes.writeBytes(track);
      return bytes.toByteArray();
   }

   // levels.txt: see its head for the format
   static void writeLevels(List<String> lines) throws IOException {
      byte[][] maps = {new byte[7 * 180], new byte[7 * 180]};
      byte[][] waves = {new byte[8 * 288], new byte[8 * 288]};
      byte[] events = new byte[8 * 840];
      for (int i = 0; i < lines.size(); i++) {
         String[] words = lines.get(i).trim().split("\\s+");
         if (words[0].equals("map")) {
            byte[] map = maps[words[1].equals("A") ? 0 : 1];
            int level = Integer.parseInt(words[2]);
            for (int row = 0; row < 6; row++) {
               String cells = lines.get(++i).trim();
               for (int col = 0; col < 30; col++) {
                  map[180 * (level - 1) + 30 * row + col] = (byte) cell(cells.charAt(col));
               }
            }
         } else if (words[0].equals("waves")) {
            byte[] table = waves[Integer.parseInt(words[1]) - 1];
            int base = 288 * (Integer.parseInt(words[2]) - 1) + 32 * Integer.parseInt(words[3].replace(":", ""));
            for (int wave = 4; wave < words.length; wave++) {
               String[] parts = words[wave].split("[/@]");
               for (int part = 0; part < 3; part++) {
                  table[base + 4 * (wave - 4) + part] = (byte) Integer.parseInt(parts[part]);
               }
               table[base + 4 * (wave - 4) + 3] = (byte) (Integer.parseInt(parts[3]) / 2);
            }
         } else if (words[0].equals("events")) {
            int base = 840 * (Integer.parseInt(words[1]) - 1) + 40 * Integer.parseInt(words[2].replace(":", ""));
            for (int entry = 3; entry < words.length; entry++) {
               String[] parts = words[entry].split("@");
               int value = Integer.parseInt(parts[0]) << 16 | Integer.parseInt(parts[1]);
               for (int shift = 0; shift < 4; shift++) {
                  events[base + 4 * (entry - 3) + shift] = (byte) (value >> 8 * shift);
               }
            }
         }
      }
      DataOutputStream out = open("levels.tmr");
      writeBytes(out, maps[0]);
      writeBytes(out, maps[1]);
      writeBytes(out, waves[0]);
      writeBytes(out, waves[1]);
      writeBytes(out, events);
      out.close();
   }

   static int cell(char c) {
      switch (c) {
         case '.': return 0;
         case '=': return 1;
         case '-': return 2;
         case '#': return 3;
         case '%': return 4;
         case '&': return 5;
         case 'B': return 128;
         case 'S': return 129;
         default:
            if (c >= 'a' && c <= 'i') {
               return 100 + c - 'a';
            }
            if (c >= '0' && c <= '9') {
               return 200 + c - '0';
            }
            throw new IllegalArgumentException("unknown map cell " + c);
      }
   }
}
