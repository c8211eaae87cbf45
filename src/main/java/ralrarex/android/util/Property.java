/*
 * Maps a fixed-layout byte record onto indexed values. The constructor fills every value from its
 * default text. load stores the record and reads the numbers, and decode reads the strings from
 * that stored record, so decode must run after load.
 */
package ralrarex.android.util;

import java.nio.charset.StandardCharsets;

/**
 * A save record of fixed layout: property i takes sizes[i] bytes at offsets[i], as a big-endian
 * signed number (type 0, 1 to 4 bytes) or a zero-padded UTF-8 string (type 1). Values are kept by
 * property index; defaults[i] is the text of the default value.
 */
public class Property {

  public static final int NUMBER = 0;
  public static final int STRING = 1;

  private final String[] keys;
  private final int[] types;
  private final int[] sizes;
  private final int[] offsets;
  private final String[] defaults;
  private byte[] record;
  public int[] numbers;
  public String[] strings;

  public Property(String[] keys, int[] types, int[] sizes, int[] offsets, String[] defaults) {
    this.keys = keys;
    this.types = types;
    this.sizes = sizes;
    this.offsets = offsets;
    this.defaults = defaults;
    numbers = new int[keys.length];
    strings = new String[keys.length];
    for (int i = 0; i < keys.length; i++) {
      if (types[i] == NUMBER) {
        // A number's default must be integer text, or parseInt throws.
        numbers[i] = Integer.parseInt(defaults[i]);
      } else {
        strings[i] = defaults[i];
      }
    }
  }

  /** Reads the numbers of a record; a property past its end keeps its default. */
  public void load(byte[] record) {
    this.record = record;
    for (int i = 0; i < keys.length; i++) {
      if (types[i] == NUMBER && offsets[i] + sizes[i] <= record.length) {
        // The first byte is sign-extended and the rest are added unsigned: the two bytes 0xFF 0x38
        // start at -1, then -256 | 0x38 gives -200.
        int v = record[offsets[i]];
        for (int j = 1; j < sizes[i]; j++) {
          v = (v << 8) | (record[offsets[i] + j] & 0xFF);
        }
        numbers[i] = v;
      }
    }
  }

  /** Reads the strings of the loaded record. */
  public void decode() {
    for (int i = 0; i < keys.length; i++) {
      if (types[i] == STRING && offsets[i] + sizes[i] <= record.length) {
        int end = offsets[i];
        // Stops at the first zero byte or at the field's end, so an 8-byte field holding "abc" and
        // then zeros gives "abc".
        while (end < offsets[i] + sizes[i] && record[end] != 0) {
          end++;
        }
        strings[i] = new String(record, offsets[i], end - offsets[i], StandardCharsets.UTF_8);
      }
    }
  }
}
