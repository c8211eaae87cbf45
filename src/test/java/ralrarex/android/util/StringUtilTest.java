/*
 * Checks that StringUtil.split keeps empty columns, leading and trailing ones included, and that
 * format replaces each <n> with the n-th tab-separated argument.
 */
package ralrarex.android.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringUtilTest {

  @Test
  public void splitKeepsEmptyColumns() {
    assertArrayEquals(new String[] {"Ticket", "", "Ticket"}, StringUtil.split("Ticket||Ticket", "|"));
    assertArrayEquals(new String[] {"", "x", ""}, StringUtil.split("\tx\t", "\t"));
  }

  @Test
  public void formatFillsTabSeparatedArguments() {
    assertEquals("2時間05分", StringUtil.format("<0>時間<1>分", "2\t05"));
  }
}
