/*
 * Holds the visual settings for one spreadsheet cell and derives them from a comma-separated spec
 * string of flags and KEY=value pairs. Any setting the spec leaves out is inherited from a parent
 * format, or from DEFAULT when there is no parent. XlsWriter turns each format into a workbook
 * cell style and uses cacheKey so that formats with equal settings share one style.
 */
package report.excel;

public final class CellFormat {
    public static final CellFormat DEFAULT = new CellFormat();
    
    public boolean bold = false;
    public boolean superscript = false;
    public boolean wrapText = true;
    // 1 = left, 2 = center, 3 = right
    public short align = 1;
    public int fontColor = 0;
    public int bgColor = 0xffffff;
    public int fgColor = 0x1C1C1C;
    /**
     * A value of -1 means no merge, because applyStyle merges only when this is above zero.
     */
    public int colspan = -1;
    public boolean borderTop = false;
    public boolean borderBottom = false;
    public boolean borderLeft = false;
    public boolean borderRight = false;
    /**
     * Raw spec this format was built from; parseNumber needs it non-null, so it works only on
     * formats made by the two-argument constructor.
     */
    public String spec;
    public String dataFormat;
    
    public CellFormat() { }
    
    public CellFormat(final CellFormat table, final String spec) {
        this.spec = spec;
        final CellFormat parent = (table == null) ? DEFAULT : table;
        // A parent's bold is always kept; FONT_NORMAL only cancels a FONT_BOLD in this same spec.
        this.bold = ((spec.contains("FONT_BOLD") && !spec.contains("FONT_NORMAL")) || parent.bold);
        // Keywords are tested in the order left, center, right, so a spec naming two of them takes
        // the first in that order.
        if (spec.contains("ALIGN_LEFT")) {
            this.align = 1;
        } else if (spec.contains("ALIGN_CENTER")) {
            this.align = 2;
        } else if (spec.contains("ALIGN_RIGHT")) {
            this.align = 3;
        } else {
            this.align = parent.align;
        }
        this.fontColor = parseColor(parent.fontColor, spec, "COLOR");
        this.bgColor = parseColor(parent.bgColor, spec, "BG");
        this.fgColor = parseColor(parent.fgColor, spec, "FG");
        this.colspan = (int)this.parseNumber("COLSPAN");
        // An explicit =true wins and an explicit =false clears; otherwise the parent's border is
        // kept.
        this.borderTop = (spec.contains("BORDER_TOP=true") || (!spec.contains("BORDER_TOP=false") && parent.borderTop));
        this.borderBottom = (spec.contains("BORDER_BOTTOM=true") || (!spec.contains("BORDER_BOTTOM=false") && parent.borderBottom));
        this.borderLeft = (spec.contains("BORDER_LEFT=true") || (!spec.contains("BORDER_LEFT=false") && parent.borderLeft));
        this.borderRight = (spec.contains("BORDER_RIGHT=true") || (!spec.contains("BORDER_RIGHT=false") && parent.borderRight));
        this.parseNumber("WIDTH");
    }
    
    /**
     * Reads six hex digits right after attribute=, skipping a leading '#', so BG=#FFEECC and
     * BG=FFEECC both give 0xFFEECC. A missing attribute returns oldColor, and a value shorter than
     * six digits throws.
     */
    public static int parseColor(final int oldColor, final String s, final String attribute) {
        final int start = s.indexOf(attribute.concat("="));
        if (start != -1) {
            final boolean hasAlpha = s.charAt(start + attribute.length() + 1) == '#';
            final String col = s.substring(start + attribute.length() + 1, start + attribute.length() + (hasAlpha ? 8 : 7));
            return Integer.parseInt(hasAlpha ? col.substring(1) : col, 16);
        }
        return oldColor;
    }
    
    /**
     * Takes the text after attribute= up to the next comma or the end, so COLSPAN=3,ALIGN_RIGHT
     * gives 3.0; an absent attribute gives -1.0.
     */
    public final float parseNumber(final String attribute) {
        final int startFlag = this.spec.indexOf(attribute.concat("="));
        if (startFlag == -1) {
            return -1.0f;
        }
        int endFlag = this.spec.indexOf(",", startFlag);
        if (endFlag == -1) {
            endFlag = this.spec.length();
        }
        return Float.parseFloat(this.spec.substring(startFlag + attribute.length() + 1, endFlag));
    }
    
    /**
     * Joins every field except spec, so applyStyle reuses one cached cell style for all formats
     * with equal keys.
     */
    public final String cacheKey() {
        return "style:" + this.bold + "," + this.superscript + "," + false + "," + this.wrapText + "," + this.align + "," + this.fontColor + "," + this.bgColor + "," + this.fgColor + "," + this.colspan + "," + this.borderTop + "," + this.borderBottom + "," + this.borderLeft + "," + this.borderRight + "," + this.dataFormat;
    }
}
