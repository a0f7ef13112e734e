/*
 * Builds a cell style from a comma-separated spec of KEY or KEY=value tokens, inheriting from a
 * base style whatever the spec leaves out. Keys are found by substring search, so token order does
 * not matter.
 */
package app.html;

public final class CellStyle2 {
  public final static CellStyle2 DEFAULT = new CellStyle2();

  public boolean bold = false;             // bold text
  public int     align = 0;                // align constant
  public int     color = 0;
  public int     background = -1;
  public int     foreground = 0xD3D3D3;
  public int     colspan = -1;
  public boolean borderTop = false;
  public boolean borderBottom = false;
  public boolean borderLeft = false;
  public boolean borderRight = false;
  public float   width = -1f;

  public String spec;

  public CellStyle2() {}

  public CellStyle2(String spec, CellStyle2 base) {
    // Must be set before the parse calls below, since parseFloatAttribute reads this field; a null
    // spec fails at the first contains call.
    this.spec = spec;
    if (base == null) base = DEFAULT;

    this.bold = spec.contains("FONT_BOLD") && !spec.contains("FONT_NORMAL") || base.bold;

    // The tokens are tried left, center, right, so a spec naming several gets the first one in
    // that order.
    if (spec.contains("ALIGN_LEFT"))        this.align = 0x00000000;
    else if (spec.contains("ALIGN_CENTER")) this.align = 0x00100000;
    else if (spec.contains("ALIGN_RIGHT"))  this.align = 0x00200000;
    else                                    this.align = base.align;

    this.color = parseHexAttr(base.color, spec, "COLOR");
    this.background = parseHexAttr(base.background, spec, "BG");
    this.foreground = parseHexAttr(base.foreground, spec, "FG");
    // Unlike the other attributes, colspan and width are not inherited: they become -1 when
    // absent.
    this.colspan = (int)parseFloatAttribute("COLSPAN");

    // An explicit true wins, an explicit false clears the inherited value, and otherwise the base
    // value is kept.
    this.borderTop = spec.contains("BORDER_TOP=true") ||
      !spec.contains("BORDER_TOP=false") && base.borderTop;

    this.borderBottom = spec.contains("BORDER_BOTTOM=true") ||
      !spec.contains("BORDER_BOTTOM=false") && base.borderBottom;

    this.borderLeft = spec.contains("BORDER_LEFT=true") ||
      !spec.contains("BORDER_LEFT=false") && base.borderLeft;

    this.borderRight = spec.contains("BORDER_RIGHT=true") ||
      !spec.contains("BORDER_RIGHT=false") && base.borderRight;

    this.width = parseFloatAttribute("WIDTH");
  }

  public final float parseFloatAttribute(String name) {
    name += "=";
    int startIndex = spec.indexOf(name);
    if (startIndex != -1) {
      int endIndex = spec.indexOf(",", startIndex);
      if (endIndex == -1) endIndex = spec.length();
      String colWidth = spec.substring(startIndex + name.length(), endIndex);
      return Float.parseFloat(colWidth);
    }
    return -1f;
  }

  public static int parseHexAttr(int def, String spec, String name) {
    int index = spec.indexOf(name + "=");
    if (index != -1) {
      // Reads exactly six hex digits after NAME=, skipping an optional '#': for BG=#FF0000 start
      // is index+3 and end is index+10, giving #FF0000, trimmed to FF0000, which parses to
      // 0xFF0000.
      boolean hasHash = spec.charAt(index + name.length() + 1) == '#';

      int start = index + name.length() + 1;
      int end   = index + name.length() + (hasHash ? 8 : 7);

      String num = spec.substring(start, end);
      if (hasHash) num = num.substring(1);
      return Integer.parseInt(num, 16);
    }
    return def;
  }
}
