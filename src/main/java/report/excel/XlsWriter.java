/*
 * Converts a line-based markup text into a single-sheet .xls workbook with Apache POI and writes
 * it to a file, all from the constructor. readAll sets up print settings and base styles, then
 * passes each line through cleanHtml, which decodes entities and collapses superscript wrappers,
 * and through parseLine, which splits it into head, body and tail. handleCommand then acts on the
 * head. Commands share the writer's mutable state: the current row and its index, a page row
 * counter, the current cell format and the table's header flags. Styles, fonts and palette colors
 * are cached by key, so repeated formats reuse the same workbook objects.
 */
package report.excel;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFPatriarch;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.usermodel.HeaderFooter;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Footer;
import org.apache.poi.ss.usermodel.Header;
import org.apache.poi.ss.usermodel.PrintSetup;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.util.IOUtils;

import app.html.HtmlText;
import text.StringBuilders;

public final class XlsWriter {
    public PrintSetup printSetup;
    public Sheet sheet;
    public Row row;
    /**
     * Index of the next row to create; after newRow, rowIndex - 1 is the row being filled, which
     * applyStyle and writeRow rely on.
     */
    public int rowIndex;
    /**
     * Per-column visibility taken from header rows; it is null outside a TABLE to ENDTABLE block,
     * and header rows need it non-null.
     */
    public ArrayList headerFlags;
    public HSSFWorkbook workbook;
    public CellStyle titleStyle;
    public CellStyle sectionStyle;
    /**
     * Palette slot of the section fill; readAll overwrites it with the slot that getColorIndex
     * hands out.
     */
    public short sectionColor;
    public CellStyle rowStyle;
    public final HashMap styleCache;
    public final HashMap colorCache;
    public final HashMap fontCache;
    /**
     * IMAGE compares against this row count to decide whether a picture still fits before it
     * forces a page break; rowsOnPage counts the rows since the last break.
     */
    public final int rowsPerPage;
    public int rowsOnPage;
    public String headerSpec;
    public String footerSpec;
    /**
     * 0-based index of the first data row in the document. It is set once, by the first non-header
     * table row, and ENDTABLE uses it for the freeze pane and the repeating rows.
     */
    public int headerEnd;
    public CellFormat currentFormat;
    /**
     * Custom palette slots not yet assigned; readAll fills the list and getColorIndex consumes it
     * from the front.
     */
    public final ArrayList freeColorIndices;
    /**
     * Set by XLS_LOCK_HEADER and never cleared, so it applies at every later ENDTABLE.
     */
    public boolean lockHeader;
    
    /**
     * Runs the whole conversion, so the output file is written before the constructor returns; the
     * reader is closed even if the conversion throws.
     */
    public XlsWriter(final String html, final String outputPath) throws IOException {
        this.sectionColor = 49;
        this.headerFlags = null;
        this.styleCache = new HashMap();
        this.colorCache = new HashMap();
        this.fontCache = new HashMap();
        this.footerSpec = null;
        this.headerSpec = null;
        this.headerEnd = 0;
        this.rowsPerPage = 94;
        this.rowsOnPage = 0;
        this.currentFormat = new CellFormat();
        this.rowIndex = 0;
        this.lockHeader = false;
        this.freeColorIndices = new ArrayList();
        System.out.println("Started XLS creation ...");
        final long t = System.currentTimeMillis();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new StringReader(html));
            this.readAll(reader, outputPath);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        System.out.println("XLS creation completed in " + (System.currentTimeMillis() - t) + "ms");
    }
    
    /**
     * Fixes the text before parsing. A display:none style attribute becomes a '#' marker, which
     * parseLine and writeRow test for at the start of a line or header column. &nbsp; becomes a
     * space, superscript small-font wrappers collapse to plain <sup> tags, and wrappers with empty
     * content are removed.
     */
    public static String cleanHtml(final String line) {
        final String temp = line.replaceAll("style=\"display: none;*\"", "#").replaceAll("&nbsp;", " ").replaceAll("<sup><small><font color=\"#.+?\">(.+?)</font></small></sup>", "<sup>$1</sup>").replaceAll("<sup><small><font color=\"#.+?\">(.*?)</font></small></sup>", "");
        // Decodes numeric character references one at a time while copying the text between
        // matches: &#65; and &#x41; both yield 'A'. A reference that is not a number throws
        // NumberFormatException, and code points above 0xFFFF are cut down to a char.
        final Matcher m = Pattern.compile("&#(.+?);").matcher(temp);
        int last = 0;
        final StringBuilder sb = new StringBuilder();
        while (m.find()) {
            sb.append(temp.substring(last, m.start()));
            final String code = m.group(1);
            sb.append((char)(code.startsWith("x") || code.startsWith("X") ? Integer.parseInt(code.substring(1), 16) : Integer.parseInt(code)));
            last = m.end();
        }
        // Appends the text after the last reference, or the whole line when there was none.
        sb.append(temp.substring(last, temp.length()));
        return sb.toString();
    }
    
    /**
     * Splits HEAD:BODY~TAIL, so TEXT:x~Hello gives TEXT, x and Hello. Only the first '~' splits,
     * so the tail may contain more of them, and a third ':' part before the '~' is dropped. A
     * missing ':' or '~' leaves the body or tail null. Lines starting with '#' return null and
     * readAll skips them; an empty line becomes NEW_LINE.
     */
    public static HtmlText parseLine(final String string) {
        if (string.startsWith("#")) {
            return null;
        }
        if (string.isEmpty()) {
            return new HtmlText("NEW_LINE", null, null);
        }
        final int bar = string.indexOf("~");
        final String[] fst = string.substring(0, (bar != -1) ? bar : string.length()).split(":");
        final String name = fst[0];
        final String subName = (fst.length > 1) ? fst[1] : null;
        final String rest = (bar != -1) ? string.substring(bar + 1) : null;
        return new HtmlText(name, subName, rest);
    }
    
    /**
     * Stores the value as a number when it parses as an int, a double or a float, tried in that
     * order, and as text otherwise; forInt(0) and forInt(1) are POI's numeric and string cell
     * types. 42 gives 42.0, 3.5 gives 3.5, and abc stays text.
     */
    public static void setCellValueAuto(final Cell cell, final String value) {
        try {
            cell.setCellValue((double)Integer.parseInt(value));
            cell.setCellType(CellType.forInt(0));
        } catch (Exception e) {
            try {
                cell.setCellValue(Double.parseDouble(value));
                cell.setCellType(CellType.forInt(0));
            } catch (Exception e2) {
                try {
                    cell.setCellValue((double)Float.parseFloat(value));
                    cell.setCellType(CellType.forInt(0));
                } catch (Exception e3) {
                    cell.setCellValue(value);
                    cell.setCellType(CellType.forInt(1));
                }
            }
        }
    }
    
    /**
     * Picks an Excel number format from the value. An int gives 0, and a float or double gives
     * 0.0##, which shows one to three decimals. Text leaves dataFormat unchanged, so any format
     * set earlier stays.
     */
    public static void detectFormat(final CellFormat f, final String value) {
        try {
            Integer.parseInt(value);
            f.dataFormat = "0";
        } catch (Exception e) {
            try {
                Float.parseFloat(value);
                f.dataFormat = "0.0##";
            } catch (Exception e2) {
                try {
                    Double.parseDouble(value);
                    f.dataFormat = "0.0##";
                } catch (Exception ex) {}
            }
        }
    }
    
    /**
     * Gives the cell the workbook style that matches f, building and caching it on first use. When
     * colspan is positive it also merges the cell across that many columns of the current row.
     * Each call with a positive colspan adds another merge region, which is why callers zero
     * colspan before interim calls.
     */
    public final void applyStyle(final Cell cell, final CellFormat f) {
        CellStyle style = (CellStyle)this.styleCache.get(f.cacheKey());
        if (style == null) {
            (style = this.workbook.createCellStyle()).setFont(this.getFont(f.bold, f.superscript, false, f.fontColor));
            // The fill is solid in the background color's palette slot. Alignment values 1 to 3
            // map to POI's left, center and right, and vertical alignment 0 maps to top.
            style.setFillForegroundColor(this.getColorIndex(f.bgColor));
            style.setFillPattern(FillPatternType.forInt(1));
            style.setAlignment(HorizontalAlignment.forInt(f.align));
            style.setVerticalAlignment(VerticalAlignment.forInt(0));
            // Each requested side gets a thin border; sides not requested keep the new style's
            // default.
            if (f.borderLeft) {
                style.setBorderLeft(BorderStyle.valueOf((short) 1));
                style.setLeftBorderColor((short)23);
            }
            if (f.borderRight) {
                style.setBorderRight(BorderStyle.valueOf((short) 1));
                style.setRightBorderColor((short)23);
            }
            if (f.borderTop) {
                style.setBorderTop(BorderStyle.valueOf((short) 1));
                style.setTopBorderColor((short)23);
            }
            if (f.borderBottom) {
                style.setBorderBottom(BorderStyle.valueOf((short) 1));
                style.setBottomBorderColor((short)23);
            }
            if (f.dataFormat != null) {
                style.setDataFormat(this.workbook.createDataFormat().getFormat(f.dataFormat));
            }
            style.setWrapText(f.wrapText);
            this.styleCache.put(f.cacheKey(), style);
        }
        // Merges on row rowIndex - 1, the row newRow last created; a cell in column 2 with colspan
        // 3 covers columns 2 to 4.
        if (f.colspan > 0) {
            this.sheet.addMergedRegion(new CellRangeAddress(this.rowIndex - 1, this.rowIndex - 1, cell.getColumnIndex(), cell.getColumnIndex() + f.colspan - 1));
        }
        cell.setCellStyle(style);
    }
    
    /**
     * Writes one table row, splitting the tail on '|' into one cell per column, each styled from
     * currentFormat plus that column's own tags. Header rows also update headerFlags, so TABLE
     * must come before any TABLEHEADER.
     */
    public final void writeRow(final HtmlText data, final boolean isHeader) {
        this.newRow();
        // The -1 limit keeps trailing empty columns, so a|| makes three cells.
        final String[] columns = data.tail.split("\\|", -1);
        for (int i = 0; i < columns.length; ++i) {
            final String col = columns[i];
            final CellFormat f = HtmlText.cloneWithTags(this.currentFormat, col);
            // =straightLine= stands for a literal '|' inside a cell; it is restored only after the
            // split, so it cannot split a column.
            final String text = HtmlText.htmlToTextOptionalTags(col, false).replaceAll("=straightLine=", "\\|");
            final int span = f.colspan;
            // Colspan is zeroed while createRichCell styles the cell, so the merge happens only
            // once, in the final applyStyle below.
            f.colspan = 0;
            Cell cell = this.createRichCell(i, text, f);
            f.colspan = span;
            // No tagged pair was found, so a plain cell is built: headers are centered and
            // wrapped, multi-line text is wrapped, and a number format is chosen from the text.
            if (cell == null) {
                if (isHeader) {
                    f.align = 2;
                }
                if (isHeader || text.contains("\n")) {
                    f.wrapText = true;
                }
                final String textClean = HtmlText.htmlToTextOptionalTags(text, false);
                detectFormat(f, textClean);
                cell = this.row.createCell(i);
                this.applyStyle(cell, f);
                cell.setCellType(CellType.forInt(1));
                cell.setCellType(CellType.forInt(1));
                // Empty text leaves a styled blank cell.
                if (!textClean.isEmpty()) {
                    setCellValueAuto(cell, HtmlText.htmlToTextOptionalTags(text, false));
                }
            } else {
                this.applyStyle(cell, f);
            }
            if (isHeader) {
                // A column whose text starts with '#' is hidden. Flags are AND-ed over all header
                // rows, so a column hidden in any of them stays hidden. add(i, ...) relies on the
                // columns of the first header row arriving in order.
                final boolean show = !col.startsWith("#");
                if (i < this.headerFlags.size()) {
                    this.headerFlags.set(i, (Boolean)this.headerFlags.get(i) && show);
                } else {
                    this.headerFlags.add(i, show);
                }
            } else if (this.headerEnd == 0) {
                this.headerEnd = this.rowIndex - 1;
            }
        }
    }
    
    /**
     * Dispatches one parsed line on its head, and heads not listed here are ignored. Most cases
     * create rows through newRow, so each command's output lands below what came before.
     */
    public final void handleCommand(final HtmlText data) throws IOException {
        final String head = data.head;
        final String body = data.body;
        final String tail = data.tail;
        switch (head) {
            case "XLS_LOCK_HEADER": {
                this.lockHeader = true;
                break;
            }
            case "XLS_SCALE": {
                this.printSetup.setScale((short)Integer.parseInt(body));
                break;
            }
            // The body is width,height,path, and width must be nonzero. The file is read in full
            // and added as picture type 6, POI's PNG type. The row count is scaled from the aspect
            // ratio: 800x600 gives round(7*600/800) = 5, times 8 = 40 rows, so step is 41.
            case "IMAGE": {
                final String[] fst = body.split(",");
                final int oWidth = Integer.parseInt(fst[0]);
                final int oHeight = Integer.parseInt(fst[1]);
                final String imgPath = fst[2];
                final InputStream inputStream = new FileInputStream(imgPath);
                final byte[] bytes;
                try {
                    bytes = IOUtils.toByteArray(inputStream);
                } finally {
                    inputStream.close();
                }
                final int pictureIndex = this.workbook.addPicture(bytes, 6);
                final int imgHeight = Math.round((float)7 * oHeight / oWidth) * 8;
                final int step = imgHeight + 1;
                // Breaks the page before the image when the picture rows, one spare row and a
                // caption row would pass rowsPerPage; the caption row is counted whenever tail is
                // non-null.
                if (this.rowsOnPage + step + ((tail != null) ? 1 : 0) > this.rowsPerPage) {
                    this.sheet.setRowBreak(this.rowIndex - 1);
                    this.rowsOnPage = 0;
                }
                if (tail != null && !tail.isEmpty()) {
                    this.newRow();
                    this.createStyledCell(0, this.sectionStyle).setCellValue(HtmlText.htmlToTextOptionalTags(tail, false));
                    for (int j = 1; j < 7; ++j) {
                        this.createStyledCell(j, this.sectionStyle);
                    }
                }
                final HSSFPatriarch patriarch = (HSSFPatriarch)this.sheet.createDrawingPatriarch();
                // The picture spans columns 0 to 7, starting at the next row to be created and
                // ending step - 1 rows later. The empty rows created below push later content
                // under the picture.
                final HSSFClientAnchor anchor = new HSSFClientAnchor(0, 0, 0, 0, (short)0, this.rowIndex, (short)7, step + this.rowIndex - 1);
                patriarch.createPicture(anchor, pictureIndex);
                anchor.setAnchorType(ClientAnchor.AnchorType.MOVE_DONT_RESIZE);
                for (int k = 0; k < imgHeight; ++k) {
                    this.newRow();
                }
                break;
            }
            // Widths are comma-separated and multiplied by 100 in POI's units of 1/256 character,
            // so 30 gives 3000 units, about 11.7 characters.
            case "XLS_CELL_WIDTHS": {
                if (body != null) {
                    final String[] widths = body.split(",");
                    for (int l = 0; l < widths.length; ++l) {
                        this.sheet.setColumnWidth(l, Integer.parseInt(widths[l]) * 100);
                    }
                    break;
                }
                break;
            }
            case "LAYOUT": {
                // Any body other than LANDSCAPE sets portrait; the body must be present.
                final boolean landscape = body.equals("LANDSCAPE");
                this.printSetup.setLandscape(landscape);
                break;
            }
            case "TITLE": {
                // A title row is written only when the tail has text, using the 20-point bold
                // title style.
                if (tail != null && !tail.isEmpty()) {
                    this.newRow();
                    this.createStyledCell(0, this.titleStyle).setCellValue(tail);
                    break;
                }
                break;
            }
            // Section banner: the text goes in column 0, and the same fill covers columns 1 to 6,
            // so the band spans seven columns.
            case "SECTION": {
                this.newRow();
                this.createStyledCell(0, this.sectionStyle).setCellValue(HtmlText.htmlToTextOptionalTags(data.tail, false));
                for (int i = 1; i < 7; ++i) {
                    this.createStyledCell(i, this.sectionStyle);
                }
                break;
            }
            // Writes one paragraph cell in column 0. It is styled first without merging, then
            // restyled from a second clone that has the saved colspan, no top or bottom border and
            // no wrapping. As a result the merge happens once and the last style wins.
            case "TEXT": {
                this.newRow();
                final CellFormat textFormat = HtmlText.cloneWithTags(this.currentFormat, tail);
                final int colspan = textFormat.colspan;
                textFormat.colspan = 0;
                Cell cell = this.createRichCell(0, tail, textFormat);
                if (cell == null) {
                    cell = this.row.createCell(0);
                    this.applyStyle(cell, textFormat);
                    cell.setCellType(CellType.forInt(1));
                    cell.setCellValue(HtmlText.htmlToTextOptionalTags(tail, false));
                }
                final CellFormat spanFormat = HtmlText.cloneWithTags(textFormat, tail);
                spanFormat.colspan = colspan;
                spanFormat.borderBottom = false;
                spanFormat.borderTop = false;
                spanFormat.wrapText = false;
                this.applyStyle(cell, spanFormat);
                break;
            }
            case "PAGE": {
                // Breaks after the last written row and restarts the page row count.
                this.sheet.setRowBreak(this.rowIndex - 1);
                this.rowsOnPage = 0;
                break;
            }
            case "FOOTER": {
                this.footerSpec = tail;
                if (this.footerSpec == null) {
                    break;
                }
                final Footer footer = this.sheet.getFooter();
                footer.setCenter(HeaderFooter.page() + "/" + HeaderFooter.numPages());
                final String[] footerParts = this.footerSpec.split("\\|", -1);
                if (!footerParts[0].isEmpty()) {
                    final String line1 = HtmlText.htmlToTextOptionalTags(footerParts[0], true);
                    final String line2 = HtmlText.htmlToTextOptionalTags(footerParts[1], true);
                    footer.setLeft(StringBuilders.of(line1).append(line2.isEmpty() ? "" : ("\n" + line2)).toString());
                }
                if (!footerParts[2].isEmpty()) {
                    final String line1 = HtmlText.htmlToTextOptionalTags(footerParts[2], true);
                    final String line2 = HtmlText.htmlToTextOptionalTags(footerParts[3], true);
                    footer.setRight(StringBuilders.of(line1).append(line2.isEmpty() ? "" : ("\n" + line2)).toString());
                    break;
                }
                break;
            }
            // Uses the same four-part layout as FOOTER, without the center page number.
            case "HEADER": {
                this.headerSpec = tail;
                if (this.headerSpec == null) {
                    break;
                }
                final Header header = this.sheet.getHeader();
                final String[] headerParts = this.headerSpec.split("\\|", -1);
                if (!headerParts[0].isEmpty()) {
                    final String line1 = HtmlText.htmlToTextOptionalTags(headerParts[0], true);
                    final String line2 = HtmlText.htmlToTextOptionalTags(headerParts[1], true);
                    header.setLeft(StringBuilders.of(line1).append(line2.isEmpty() ? "" : ("\n" + line2)).toString());
                }
                if (!headerParts[2].isEmpty()) {
                    final String line1 = HtmlText.htmlToTextOptionalTags(headerParts[2], true);
                    final String line2 = HtmlText.htmlToTextOptionalTags(headerParts[3], true);
                    header.setRight(StringBuilders.of(line1).append(line2.isEmpty() ? "" : ("\n" + line2)).toString());
                    break;
                }
                break;
            }
            case "FORMAT": {
                // Replaces the current format outright: the new spec inherits from DEFAULT, not
                // from the previous format.
                this.currentFormat = new CellFormat(null, body);
                break;
            }
            case "TABLE": {
                // Starts header flag tracking for a new table.
                this.headerFlags = new ArrayList();
                break;
            }
            case "NEW_LINE": {
                this.newRow();
                break;
            }
            case "TABLEROW": {
                this.writeRow(data, false);
                break;
            }
            case "TABLEHEADER": {
                this.writeRow(data, true);
                break;
            }
            case "ENDTABLE": {
                this.headerFlags = null;
                // With the lock set, rows above headerEnd are frozen, and the 1-based rows 2 to
                // headerEnd repeat on each printed page; a headerEnd of 5 gives 2:5.
                if (this.lockHeader) {
                    this.sheet.createFreezePane(0, this.headerEnd);
                    this.sheet.setRepeatingRows(CellRangeAddress.valueOf("2:" + this.headerEnd));
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Builds the workbook and the base styles, processes every line, then writes the workbook to
     * outputPath. The palette slots below are handed out in this order, so the section color, the
     * first color requested, takes slot 49.
     */
    public final void readAll(final BufferedReader reader, final String outputPath) throws IOException {
        this.freeColorIndices.add((short)49);
        this.freeColorIndices.add((short)54);
        this.freeColorIndices.add((short)29);
        this.freeColorIndices.add((short)62);
        this.freeColorIndices.add((short)26);
        this.freeColorIndices.add((short)50);
        this.freeColorIndices.add((short)61);
        this.freeColorIndices.add((short)14);
        this.freeColorIndices.add((short)15);
        this.freeColorIndices.add((short)51);
        OutputStream fileOut = null;
        try {
            fileOut = new BufferedOutputStream(new FileOutputStream(outputPath));
            this.workbook = new HSSFWorkbook();
            this.sheet = this.workbook.createSheet();
            (this.printSetup = this.sheet.getPrintSetup()).setFitWidth((short)1);
            // Fit width 1 with fit height 0 keeps the sheet one page wide while letting it run to
            // as many pages as it needs; a later XLS_SCALE can still set a scale.
            this.printSetup.setFitHeight((short)0);
            this.printSetup.setScale((short)0);
            this.sheet.setFitToPage(true);
            this.sheet.setAutobreaks(true);
            (this.rowStyle = this.workbook.createCellStyle()).setBorderLeft(BorderStyle.valueOf((short) 0));
            this.rowStyle.setBorderRight(BorderStyle.valueOf((short) 0));
            this.rowStyle.setBorderTop(BorderStyle.valueOf((short) 0));
            this.rowStyle.setBorderBottom(BorderStyle.valueOf((short) 0));
            this.rowStyle.setVerticalAlignment(VerticalAlignment.forInt(0));
            this.rowStyle.setAlignment(HorizontalAlignment.forInt(1));
            // newRow applies this default row style to every row it creates: no borders, top and
            // left alignment, and a solid fill.
            this.rowStyle.setFillForegroundColor((short)9);
            this.rowStyle.setFillPattern(FillPatternType.forInt(1));
            this.titleStyle = this.workbook.createCellStyle();
            final Font titleFont = this.workbook.createFont();
            titleFont.setFontHeightInPoints((short)20);
            titleFont.setBold(true);
            this.titleStyle.setFont(titleFont);
            // This is the first getColorIndex call, so the section fill takes the first free slot.
            this.sectionColor = this.getColorIndex(3121857);
            (this.sectionStyle = this.workbook.createCellStyle()).setFillForegroundColor(this.sectionColor);
            this.sectionStyle.setFillPattern(FillPatternType.forInt(1));
            this.sectionStyle.setBorderRight(BorderStyle.valueOf((short) 0));
            this.sectionStyle.setVerticalAlignment(VerticalAlignment.forInt(1));
            String line;
            // Each line is cleaned before it is parsed, so a '#' that cleanHtml places at the
            // start of a line makes parseLine skip it.
            while ((line = reader.readLine()) != null) {
                line = cleanHtml(line);
                final HtmlText data = parseLine(line);
                if (data == null) {
                    continue;
                }
                this.handleCommand(data);
            }
            // A write failure is printed and rethrown as an IOException that keeps the cause.
            try {
                final FileOutputStream out = new FileOutputStream(outputPath);
                try {
                    this.workbook.write(out);
                } finally {
                    out.close();
                }
                this.workbook.close();
            } catch (Exception ex) {
                final String msg = ex.getMessage();
                System.out.println(msg);
                throw new IOException(msg, ex);
            }
            // Drops the workbook, sheet and footer references once the file is written.
            this.workbook = null;
            this.sheet = null;
            this.footerSpec = null;
        } finally {
            if (fileOut != null) {
                fileOut.close();
            }
        }
    }
    
    /**
     * Creates a string cell in the current row with a fixed style, bypassing the format cache;
     * newRow must have run first.
     */
    public final Cell createStyledCell(final int column, final CellStyle style) {
        final Cell cell = this.row.createCell(column);
        cell.setCellStyle(style);
        cell.setCellType(CellType.forInt(1));
        return cell;
    }
    
    /**
     * Strips simple <tag>content</tag> pairs from the text and records where each content starts
     * and ends in the stripped text: a<b>x</b>c gives axc, with <b> covering 1 to 2. The lazy
     * match ends at the first closing tag, so pairs cannot nest. Returns null when no pair
     * matches, leaving the caller to build a plain cell.
     */
    public final Cell createRichCell(final int i, final String text, final CellFormat f) {
        final Matcher m = Pattern.compile("(<.+?>)(.+?)</.+?>").matcher(text);
        boolean hasSpecial = false;
        final int textLen = text.length();
        final StringBuilder sBuilder = new StringBuilder();
        int last = 0;
        final ArrayList<Object[]> formats = new ArrayList<>();
        while (m.find()) {
            hasSpecial = true;
            final String tag = m.group(1);
            final String content = m.group(2);
            if (m.start() > last) {
                sBuilder.append(text.substring(last, m.start()));
            }
            final Integer begin = sBuilder.length();
            formats.add(new Object[] { tag, begin, sBuilder.length() + content.length() });
            sBuilder.append(content);
            last = m.end();
        }
        if (!hasSpecial) {
            return null;
        }
        sBuilder.append(text.substring(last, textLen));
        final Cell cell = this.row.createCell(i);
        // With a single pair, the tag's effect goes on f and on the whole cell, not just the
        // tagged part. f belongs to the caller, so the caller's later applyStyle keeps the change.
        if (formats.size() == 1) {
            final String tag = formats.get(0)[0].toString();
            final String content = sBuilder.toString();
            setCellValueAuto(cell, content);
            detectFormat(f, content);
            if (tag.startsWith("<b>")) {
                f.bold = true;
                this.applyStyle(cell, f);
            } else if (tag.startsWith("<font")) {
                // <font color="#FF0000"> leaves FF0000, which is read as 0xFF0000.
                final String color = tag.replaceAll("<font color=\"?#(.+?)\"?>", "$1");
                f.fontColor = Integer.parseInt(color, 16);
                this.applyStyle(cell, f);
            } else if (tag.startsWith("<span")) {
                // The optional font-weight part is matched only to remove it from the color text.
                final String color = tag.replaceAll("<span style=\"color:#(.+?)(; font-weight: bold)?\">", "$1");
                f.fontColor = Integer.parseInt(color, 16);
                this.applyStyle(cell, f);
            } else if (tag.startsWith("<sup")) {
                f.superscript = true;
                this.applyStyle(cell, f);
            }
        } else {
            // With several pairs, each range gets its own cached font and the rest of the text
            // keeps the style's font. Unrecognized tags leave their range as it is. No style is
            // applied here; the caller does that.
            final RichTextString richString = (RichTextString)new HSSFRichTextString(sBuilder.toString());
            for (final Object[] format : formats) {
                final String tag = format[0].toString();
                final int start = (int)format[1];
                final int end = (int)format[2];
                if (tag.startsWith("<b>")) {
                    richString.applyFont(start, end, this.getFont(true, f.superscript, false, f.fontColor));
                } else if (tag.startsWith("<font")) {
                    final String color = tag.replaceAll("<font color=\"?#(.+?)\"?>", "$1");
                    richString.applyFont(start, end, this.getFont(f.bold, f.superscript, false, Integer.parseInt(color, 16)));
                } else if (tag.startsWith("<span")) {
                    final String color = tag.replaceAll("<span style=\"color:#(.+?)(; font-weight: bold)?\">", "$1");
                    richString.applyFont(start, end, this.getFont(false, f.superscript, false, Integer.parseInt(color, 16)));
                } else if (tag.startsWith("<sup")) {
                    richString.applyFont(start, end, this.getFont(false, true, false, f.fontColor));
                } else if (tag.startsWith("<u>")) {
                    richString.applyFont(start, end, this.getFont(false, f.superscript, true, f.fontColor));
                } else if (tag.startsWith("<a")) {
                    final Font font = this.getFont(false, f.superscript, true, f.fontColor);
                    font.setUnderline((byte)1);
                    richString.applyFont(start, end, font);
                }
            }
            // The auto-typed value is then replaced by the rich string, so the cell ends up as
            // text.
            setCellValueAuto(cell, sBuilder.toString());
            cell.setCellValue(richString);
        }
        return cell;
    }
    
    // Maps an RGB value to a custom palette slot; falls back to index 18 once all slots are used.
    public final short getColorIndex(final int rgb) {
        // The same RGB always returns the same slot. A new color takes the next free slot and
        // overwrites that palette entry with its red, green and blue bytes, so 0x1C1C1C gives 28,
        // 28, 28. Colors that arrive after the ten slots run out are not cached.
        Short index = (Short)this.colorCache.get(rgb);
        if (index == null) {
            if (this.freeColorIndices.size() == 0) {
                return 18;
            }
            index = (Short)this.freeColorIndices.remove(0);
            this.workbook.getCustomPalette().setColorAtIndex((short)index, (byte)((rgb & 0xFF0000) >> 16), (byte)((rgb & 0xFF00) >> 8), (byte)(rgb & 0xFF));
            this.colorCache.put(rgb, index);
        }
        return (short)index;
    }
    
    /**
     * Fonts are cached per bold, superscript, underline and color, with italic always off. The
     * font color takes a palette slot through getColorIndex, so font colors and fill colors share
     * the same ten slots.
     */
    public final Font getFont(final boolean bold, final boolean sup, final boolean underline, final int color) {
        final String key = "font:" + bold + "," + false + "," + sup + "," + false + "," + underline + "," + color;
        Font font = (Font)this.fontCache.get(key);
        if (font == null) {
            font = this.workbook.createFont();
            // A type offset of 1 is POI's superscript.
            if (sup) {
                font.setTypeOffset((short)1);
            }
            font.setBold(bold);
            font.setItalic(false);
            if (underline) {
                font.setUnderline((byte)1);
            }
            font.setColor(this.getColorIndex(color));
            this.fontCache.put(key, font);
        }
        return font;
    }
    
    /**
     * Creates the row at rowIndex with the default row style, then advances rowIndex and the page
     * row counter, so callers use rowIndex - 1 for the row just made.
     */
    public final void newRow() {
        this.row = this.sheet.createRow(this.rowIndex);
        this.row.setRowStyle(this.rowStyle);
        ++this.rowIndex;
        ++this.rowsOnPage;
    }
}
