/*
 * Writes one text entry into an in-memory zip and reads it back through JarInflater and
 * StringUtil.readLines, including what a missing entry returns.
 */
package ralrarex.android.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Test;

public class JarInflaterTest {

  @Test
  public void readsEntriesAndTheirLines() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      zip.putNextEntry(new ZipEntry("text.txt"));
      zip.write("a\tb\r\n\tc\n".getBytes(StandardCharsets.UTF_8));
    }
    JarInflater jar = new JarInflater(bytes.toByteArray());
    // The bytes are a, tab, b, CR, LF, tab, c, LF, which makes 8.
    assertEquals(8, jar.getSize("text.txt"));
    // A missing entry gives size -1 and data null, rather than throwing.
    assertEquals(-1, jar.getSize("softkey.txt"));
    assertNull(jar.getData("softkey.txt"));
    // Lines split at both CRLF and LF, keep their leading tab, and leave no empty last line.
    assertArrayEquals(new String[] {"a\tb", "\tc"}, StringUtil.readLines(jar, "text.txt"));
  }
}
