/*
 * Renders a line-based markup script, one command per line with optional HTML fragments, into a
 * PDF file through PDFjet. The constructor wraps the string in a reader and calls render, which
 * sets up fonts and then passes each line through normalizeHtml, parseLine and applyCommand.
 * applyCommand changes shared state that later commands depend on: the current page, the cursor,
 * the default cell format, the table being built, column visibility and the sizes of the two
 * shared fonts. A LAYOUT or PAGE command has to create a page before anything is drawn. Pages are
 * collected and only added to the PDF once every line has run, so each page number can show the
 * final total.
 */
package app.html;

import android.annotation.SuppressLint;

import com.garrotix.activities.SendByEmailActivity;
import com.pdfjet.A4;
import com.pdfjet.Cell;
import com.pdfjet.CompositeTextLine;
import com.pdfjet.CoreFont;
import com.pdfjet.Font;
import com.pdfjet.Image;
import com.pdfjet.PDF;
import com.pdfjet.Page;
import com.pdfjet.Point;
import com.pdfjet.Table;
import com.pdfjet.TextBox;
import com.pdfjet.TextLine;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.insulin.PreferenceHelper;

import app.listeners.DispatchingCallback;

import app.callback.CallbackDispatcher;

/**
 * Converts line based report markup (commands with HTML fragments) into a PDF document using PDFjet.
 */
public final class PdfReport {
    /**
     * When set, fonts are loaded from the held activity's assets instead of the PDF core fonts,
     * and normalizeHtml reads the language preference. The field is static, so every instance
     * shares it.
     */
    @SuppressLint("StaticFieldLeak")
    public static DispatchingCallback activityHolder;
    /**
     * Only tested for null, to decide whether progress and error messages are printed to standard
     * output.
     */
    public static CallbackDispatcher activityRef;

    /**
     * Both fonts are shared by every text line, cell, box and measurement. Their size is mutable
     * state, so a size change affects everything measured or drawn afterwards.
     */
    public Font regularFont;
    public Font boldFont;
    public PDF pdf;
    public Page page;
    public Table table;
    /**
     * Rows of the table being built, each a list of Cell objects. It exists only between TABLE and
     * ENDTABLE and is null at other times.
     */
    public ArrayList tableRows;
    /**
     * One Boolean per column index, filled in from header rows. An empty list means no header has
     * been seen yet, and then every cell is kept and shown.
     */
    public ArrayList columnVisible = null;
    /**
     * Every page created by newPage, in creation order. They are numbered and added to the PDF
     * only at the end of render.
     */
    public final ArrayList pages = new ArrayList();
    /**
     * Next drawing position. Y grows down the page, as the fit checks against page height minus
     * the bottom margin show.
     */
    public Point cursor;
    /**
     * Incremented by newPage and used as the total in the "n/total" page numbers.
     */
    public int pageCount = 0;
    /**
     * Default style for table cells. FORMAT replaces it, and leading [..] blocks in a cell refine
     * it for that cell only.
     */
    public CellStyle2 cellFormat = new CellStyle2();
    /**
     * Header and footer text are four '|'-separated cells. Each stays set until replaced and is
     * redrawn on every new page.
     */
    public String footerText = null;
    public String headerText = null;

    /**
     * newPage overwrites these sizes on every page, so the constructor defaults only apply until
     * the first page exists.
     */
    public float fontSize;
    public float tableFontSize;
    public float titleFontSize;
    public float footerFontSize;
    public boolean landscape = false;
    /**
     * Only NEW_LINE reads this flag. TABLE clears it and ENDTABLE sets it again.
     */
    public boolean flowEnabled = true; // set it to false if drawing out of normal flow
    public String regularFontFile;
    public String boldFontFile;
    /**
     * Set by a TABLE command containing NOFORMATTING. normalizeHtml then strips styling from the
     * following lines. ENDTABLE clears it.
     */
    public boolean noFormatting = false;
    /**
     * Only the first non-empty TITLE is written to the document metadata. Later titles are just
     * drawn.
     */
    public boolean titleSet = false;
    // page layout
    public float marginLeft = 50f;
    public float marginBottom = 30f;
    public float marginTop = 30f;
    public float marginRight = 50f;
    /**
     * These sums stay in step with the four margins: the defaults are 50+50 and 30+30, and LAYOUT
     * recomputes them.
     */
    public float horizontalMargin = 100f;
    public float verticalMargin = 60f;
    // number of header rows for table
    public int tableRowCount = 0;
    /**
     * Font size for the table in progress, chosen by TABLE. newPage applies it again when a table
     * continues onto another page.
     */
    public float currentTableFontSize;

    /**
     * Constructor
     * @param html HTML string to parse
     * @param toFileName target filename
     * @throws IOException
     */
    public PdfReport(String html, String toFileName) throws IOException {
        BufferedReader reader = null;
        // default font sizes
        fontSize = 8f;
        // Default sizes. newPage replaces them as soon as a page is created.
        titleFontSize = 16f;
        tableFontSize = 6f;
        footerFontSize = 6f;
        regularFontFile = "DroidSerif-Regular.ttf";
        boldFontFile = "DroidSerif-Bold.ttf";
        currentTableFontSize = tableFontSize;

        if (activityRef == null) {
            System.out.println("Started PDF creation ...");
        } else {
            ((SendByEmailActivity) activityRef.target).getClass();
        }

        // Start time, used only for the duration message.
        long startTime = System.currentTimeMillis();
        // Parse HTML
        try {
            // initialize reader
            reader = new BufferedReader(new StringReader(html));
            // Parse and create PDF
            render(reader, toFileName);
        } finally {
            // The reader is closed even when render fails. render wraps any failure in an
            // IOException, which then propagates to the caller.
            if (reader != null) {
                reader.close();
            }
        }

        String msg = "PDF creation completed in " + (System.currentTimeMillis() - startTime) + "ms";
        if (activityRef == null) {
            System.out.println(msg);
        } else {
            ((SendByEmailActivity) activityRef.target).getClass();
        }
    }

    /**
     * Splits "CODE:PARAM~TEXT" into three parts. The first '~' ends the command, and ':' is
     * searched only within the command, so colons in the text are kept. Example:
     * "TABLE:NOBORDER~x" gives code "TABLE", param "NOBORDER", text "x". "TEXT~a:b" gives code
     * "TEXT", no param, text "a:b". A line without '~' has null text.
     */
    public static HtmlText parseLine(String line) {
        // skip comment style commands
        if (line.startsWith("#")) {
            return null;
        }
        // This check comes after the '#' test. render only ever passes non-null lines here.
        if (line.isEmpty()) {
            // empty lines can be used to trigger NEW_LINE
            return new HtmlText("NEW_LINE", null, null);
        }
        // get start,end otherwise set to length
        int separatorPos = line.indexOf("~");
        String command = line.substring(0, separatorPos == -1 ? line.length() : separatorPos);
        int splitPos = command.indexOf(":");
        // get command, otherwise set to length
        String code = command.substring(0, splitPos == -1 ? command.length() : splitPos);
        String param = null;
        if (splitPos != -1) {
            param = command.substring(splitPos + 1);
        }
        String text = null;
        if (separatorPos != -1) {
            text = line.substring(separatorPos + 1);
        }

        return new HtmlText(code, param, text);
    }

    /**
     * Adds a page number
     * @param page target page
     * @param currentPageNumber 1 to n
     * @param pageCount total of pages
     * @throws Exception
     */
    public final void drawPageNumber(Page page, int currentPageNumber, int pageCount) throws Exception {
        // The number is centred in the printable width: x = marginLeft + (page width -
        // horizontalMargin - text width) / 2. Example: portrait A4 is 595 wide with 40+40 margins,
        // so the printable width is 515; a 15-point-wide label gives x = 40 + 250 = 290. The y
        // position puts it one text height below the bottom rule.
        TextLine pageFooter = new TextLine(this.regularFont, currentPageNumber + "/" + pageCount);
        pageFooter.setFontSize(footerFontSize);
        pageFooter.setLocation(marginLeft + (this.page.getWidth() - horizontalMargin - pageFooter.getWidth()) / 2f, page.getHeight() - marginBottom + pageFooter.getHeight());
        pageFooter.drawOn(page);
        // reset font size
        pageFooter.setFontSize(fontSize);
    }

    /**
     * HTML add table row
     * @param html parsed command whose text holds the cells
     * @param isHeader true for a header row
     */
    public final void addTableRow(HtmlText html, boolean isHeader) {
        // Header rows are counted so ENDTABLE can apply column widths and count lines for the
        // first tableRowCount rows.
        if (isHeader) {
            tableRowCount++;
        }
        ArrayList<Cell> rowCells = new ArrayList<Cell>();
        // | separates cells, negative limit keeps empty cells at the end
        String[] cells = html.tail.split("\\|", -1); // \\| -> regex pipe
        for (int cellIndex = 0; cellIndex < cells.length; cellIndex++) {
            String cellHtml = cells[cellIndex];
            // Every cell starts from the current default format. A block such as "[..]" builds a
            // new style on top of the previous one.
            CellStyle2 cellFormat = this.cellFormat;
            // a cell may start with several [format] blocks, each one refines the previous
            int closingBracketPos = -1;
            String rest = cellHtml;
            // Blocks are consumed while the text starts with '['. An unclosed '[' stops the loop,
            // and the bracket stays in the cell text.
            while (rest.startsWith("[")) {
                closingBracketPos = rest.indexOf("]", 1); // skip opening bracket
                // bracket not found
                if (closingBracketPos == -1) {
                    break;
                }
                cellFormat = new CellStyle2(rest.substring(1, closingBracketPos), cellFormat);
                // add one to skip closed bracket
                rest = rest.substring(closingBracketPos + 1);
            }
            // assign values
            Cell cell = new Cell(cellFormat.bold ? boldFont : regularFont);
            // Fixed 2-point padding on every side of every cell.
            cell.setTopPadding(2f);
            cell.setBottomPadding(2f);
            cell.setLeftPadding(2f);
            cell.setRightPadding(2f);
            cell.setTextAlignment(cellFormat.align);
            // A value of -1 means not set, and the library default is kept.
            if (cellFormat.foreground != -1) {
                cell.setFgColor(cellFormat.foreground);
            }
            // set brush (text) color
            cell.setBrushColor(cellFormat.color);
            // set background
            if (cellFormat.background != -1) {
                cell.setBgColor(cellFormat.background);
            }
            if (cellFormat.colspan != -1) {
                cell.setColSpan(cellFormat.colspan);
            }
            // set borders (top, bottom, left, right)
            cell.setBorder(65536, cellFormat.borderTop);
            cell.setBorder(131072, cellFormat.borderBottom);
            cell.setBorder(262144, cellFormat.borderLeft);
            cell.setBorder(524288, cellFormat.borderRight);
            if (cellFormat.width != -1) {
                cell.setWidth(cellFormat.width);
            }
            // set default border width if it's forced
            if (cellFormat.borderTop || cellFormat.borderBottom || cellFormat.borderLeft || cellFormat.borderRight) {
                cell.setLineWidth(0.5f);
            }
            // hides column (header | empty text cell)
            if (isHeader) {
                // A header cell whose raw text starts with '#' hides its column.
                boolean visible = !cellHtml.startsWith("#");
                // Visibility is ANDed across header rows, so a column hidden by any header row
                // stays hidden.
                if (cellIndex < this.columnVisible.size()) {
                    // visible if current visible is true and this header visible is true
                    this.columnVisible.set(cellIndex, (Boolean)this.columnVisible.get(cellIndex) && visible);
                } else {
                    // Here cellIndex equals the current list size, so this add appends to the end.
                    this.columnVisible.add(cellIndex, visible);
                }
            }
            // skip cells beyond the known columns - some rows have more cells than the header
            if (this.columnVisible.size() > 0 && cellIndex >= this.columnVisible.size()) continue;

            // A hidden cell stays in the row with empty text, which keeps later cells in their
            // column positions.
            if (this.columnVisible.size() != 0 && !(Boolean)this.columnVisible.get(cellIndex)) {
                // hidden column gets an empty cell
                cell.setText("");
            } else {
                // straightLine = "|"
                String text = HtmlText.htmlToText(rest).replaceAll("=straightLine=", "\\|");
                cell.setText(text);
                // try to build composite text line
                CompositeTextLine composite = buildCompositeLine(text, currentTableFontSize);
                // Plain text path. This sets the shared regular font to the table size, which
                // later cells and measurements also see.
                if (composite == null) {
                    // restore to normal text size
                    this.regularFont.setSize(currentTableFontSize);
                    cell.setText(text);
                } else {
                    // add text required to create cell result
                    cell.setText(" ");
                    cell.setCompositeTextLine(composite);
                }
            }
            rowCells.add(cell);
        }
        // The row is only collected here. ENDTABLE passes all rows to the table at once.
        this.tableRows.add(rowCells);
    }

    /**
     * Renders output
     * @param source HTML source as text
     * @param filename target filename
     */
    public final void render(BufferedReader source, String filename) throws IOException {
        BufferedOutputStream outputStream = null;
        try {
            // init PDF
            outputStream = new BufferedOutputStream(new FileOutputStream(filename));
            pdf = new PDF(outputStream, 1);
            pdf.setSubject("Diabetes:M report");
            pdf.setAuthor("Diabetes:M for Android");
            // initialize fonts
            if (activityHolder == null) {
                // Without an activity, the built-in Helvetica core fonts are used and no font
                // files are read.
                regularFont = new Font(pdf, CoreFont.HELVETICA);
                regularFont.setSize(fontSize);
                boldFont = new Font(pdf, CoreFont.HELVETICA_BOLD);
                boldFont.setSize(fontSize);
            } else {
                switch (PreferenceHelper.getLanguage2()) {
                    case "ko":
                        regularFontFile = "DroidSerif-Regular.ttf";
                        boldFontFile = "DroidSerif-Bold.ttf";
                        break;
                    default:
                        regularFontFile = "DroidSerif-Regular.ttf";
                        boldFontFile = "DroidSerif-Bold.ttf";
                        break;
                }
                BufferedInputStream regularStream = new BufferedInputStream(((SendByEmailActivity) activityHolder.target).getAssets().open(regularFontFile));
                // Each asset stream is closed right after its font has been built from it.
                try {
                    regularFont = new Font(pdf, regularStream, -1, true);
                } finally {
                    regularStream.close();
                }
                regularFont.setSize(fontSize);
                BufferedInputStream boldStream = new BufferedInputStream(((SendByEmailActivity) activityHolder.target).getAssets().open(boldFontFile));
                try {
                    boldFont = new Font(pdf, boldStream, -1, true);
                } finally {
                    boldStream.close();
                }
                boldFont.setSize(fontSize);
            }
            String line;
            // Parse document
            while ((line = source.readLine()) != null) {
                // parse line to HTML
                HtmlText html = parseLine(normalizeHtml(line));
                // comment lines are ignored
                if (html == null) {
                    continue;
                }
                // execute command
                applyCommand(html);
            }
            // add page number
            int counter = 0;
            for (Object o : pages) {
                Page page = (Page)o;
                drawPageNumber(page, ++counter, pageCount);
                pdf.addPage(page);
            }

            // flush writes the document, then reset drops references. The pages list, header text,
            // margins and sizes are not cleared.
            pdf.flush();
            reset();
        } catch (Exception e) {
            e.printStackTrace();
            e.getMessage();
            if (activityRef == null) {
                System.out.println(e.getMessage());
            } else {
                ((SendByEmailActivity) activityRef.target).getClass();
            }
            throw new IOException(e);
        } finally {
            if (outputStream != null) {
                outputStream.close();
            }
        }
    }

    /**
     * Releases references held after export
     */
    public final void reset() {
        // Clears the document, fonts, page, table data, cursor, cell format and footer text once
        // output is written.
        regularFont = null;
        boldFont = null;
        pdf = null;
        page = null;
        table = null;
        tableRowCount = 0;
        tableRows = null;
        columnVisible = null;

        pageCount = 0;
        cursor = null;
        cellFormat = null;
        footerText = null;
    }

    /**
     * Cuts a line at simple "<tag>text</tag>" pairs into one composite line. Each pair becomes a
     * styled TextLine, and text between pairs uses the regular font. It returns null when no pair
     * is found, so callers fall back to a plain TextLine. Example: "Dose <b>5</b> units" becomes
     * "Dose " regular, "5" bold, " units" regular.
     */
    public final CompositeTextLine buildCompositeLine(String line, float fontSize) {
        CompositeTextLine composite = new CompositeTextLine(0f, 0f);
        composite.setFontSize(fontSize);
        // The pattern is non-greedy and does not nest. In "<b><u>x</u></b>" the marker is "<b>"
        // and the text is "<u>x", so the inner tag is kept as literal text.
        Pattern pattern = Pattern.compile("(<.+?>)(.+?)</.+?>");
        Matcher matcher = pattern.matcher(line);
        int endPos = 0;
        boolean found = false;
        int iLength = line.length();
        while (matcher.find()) {
            // Any plain text between the previous match and this one is added first.
            if (matcher.start() > endPos) {
                composite.addComponent(new TextLine(regularFont, line.substring(endPos, matcher.start())));
            }
            found = true;
            String marker = matcher.group(1);
            String current = matcher.group(2);
            TextLine newLine;
            if (marker.startsWith("<b>")) {
                newLine = new TextLine(boldFont, current);
            } else if (marker.startsWith("<font")) {
                // Keeps only the hex digits of the colour, parsed in base 16. For example "<font
                // color=\"#FF0000\">" gives 0xFF0000. Digits that are not hex throw
                // NumberFormatException, which propagates.
                String param = marker.replaceAll("<font color=\"?#(.+?)\"?>", "$1");
                newLine = new TextLine(regularFont, current);
                // convert RGB text into int
                newLine.setColor(Integer.parseInt(param, 16));
            } else if (marker.startsWith("<span")) {
                // The optional bold style is matched only so it is removed from the colour digits.
                // The text itself uses the regular font.
                String param = marker.replaceAll("<span style=\"color:#(.+?)(; font-weight: bold)?\">", "$1");
                newLine = new TextLine(regularFont, current);
                // convert RGB text into int
                newLine.setColor(Integer.parseInt(param, 16));
            } else if (marker.startsWith("<sup")) {
                newLine = new TextLine(boldFont, current);
                // superscript
                newLine.setTextEffect(2);
            } else if (marker.startsWith("<u>")) {
                newLine = new TextLine(regularFont, current);
                newLine.setUnderline(true);
            } else if (marker.startsWith("<a")) {
                // For links, the visible text is the href value, not the enclosed text.
                String param = marker.replaceAll("<a href=\"?(.+?)\"?>", "$1");
                newLine = new TextLine(regularFont, param);
                newLine.setURIAction(param);
                // default color for links (HTML)
                newLine.setColor(0x0000FF);
            } else {
                newLine = new TextLine(regularFont, current);
            }
            composite.addComponent(newLine);
            // keep last position
            endPos = matcher.end();
        }
        // no markup found
        if (!found) {
            return null;
        }
        // add last part or line
        composite.addComponent(new TextLine(regularFont, line.substring(endPos, iLength)));

        return composite;
    }

    /**
     * Runs one parsed command against the shared state. Unknown codes fall through the switch and
     * are ignored. Most commands need page and cursor to exist already.
     */
    public final void applyCommand(HtmlText html) throws Exception {
        String param = html.head;
        String result = html.body;
        String text = html.tail;
        switch (param) {
            case "FORMAT":
                // FORMAT builds a fresh style with no base, fully replacing the previous default.
                cellFormat = new CellStyle2(result, null);
                break;
            case "TITLE":
                // A TITLE with no text is ignored completely.
                if (text == null || text.isEmpty())
                    break;

                if (!titleSet) {
                    titleSet = true;
                    pdf.setTitle(text);
                }

                TextLine title = new TextLine(boldFont, HtmlText.htmlToText(text));
                title.setFontSize(titleFontSize);
                // The title is placed at a fixed spot just below the top margin, not at the
                // cursor. The cursor still moves down by the title height.
                title.setLocation(marginLeft, marginTop + title.getHeight());
                title.drawOn(page);
                cursor.setY(cursor.getY() + title.getHeight());
                // back to normal font size
                title.setFontSize(fontSize);
                break;
            case "LAYOUT":
                // Only an exact "LANDSCAPE" selects landscape; any other parameter gives portrait.
                // A LAYOUT line without a parameter throws here.
                landscape = result.equals("LANDSCAPE");
                if (landscape) {
                    marginLeft = 50f;
                    marginRight = 50f;
                    marginTop = 40f;
                    marginBottom = 50f;
                } else {
                    marginLeft = 40f;
                    marginRight = 40f;
                    marginTop = 40f;
                    marginBottom = 50f;
                }
                // Example for portrait: 40+40 gives 80 horizontally and 40+50 gives 90 vertically.
                // The fit checks and page-number centring use these sums.
                horizontalMargin = marginLeft + marginRight;
                verticalMargin = marginTop + marginBottom;
                // Every LAYOUT starts a new page in the chosen orientation.
                newPage();
                break;
            case "PAGE":
                newPage();
                break;
            case "HEADER":
                // The header is stored so newPage can redraw it, and it is also drawn on the
                // current page straight away.
                headerText = text;
                drawHeader();
                break;
            case "FOOTER":
                footerText = text;
                drawFooter();
                break;
            case "SECTION":
                // A full-width heading bar is drawn at the cursor, and the cursor moves down by
                // its height.
                TextBox box = createSectionBox(text);
                box.setLocation(cursor.getX(), cursor.getY());
                box.drawOn(page);
                cursor.setY(cursor.getY() + box.getHeight());
                break;
            case "TEXT":
                // try to build composite text line
                CompositeTextLine composite = buildCompositeLine(HtmlText.htmlToText(text), fontSize);
                if (composite == null) {
                    TextLine textLine = new TextLine(regularFont, HtmlText.htmlToText(text));
                    textLine.setFontSize(fontSize);
                    // check if line fits page
                    if (cursor.getY() + textLine.getHeight() >= page.getHeight() - marginBottom - 10) {
                        newPage();
                    }
                    // move cursor position to text origin
                    textLine.setLocation(cursor.getX(), cursor.getY() + textLine.getHeight());
                    textLine.drawOn(page);
                    // set new cursor location
                    cursor.setLocation(cursor.getX(), cursor.getY() + textLine.getHeight());
                } else {
                    // check if line fits page
                    if (cursor.getY() + composite.getHeight() >= page.getHeight() - marginBottom - 10) {
                        newPage();
                    }
                    // move cursor position to text origin
                    composite.setLocation(cursor.getX(), cursor.getY() + composite.getHeight());
                    composite.drawOn(page);
                    // set new cursor location
                    cursor.setLocation(cursor.getX(), cursor.getY() + composite.getHeight());
                }

                break;
            case "TABLE":
                // restore table font size
                currentTableFontSize = tableFontSize;
                if (result != null) {
                    // Parameters are tested with contains, so "NOFORMATTING,FONT_PAGE" turns on
                    // both.
                    if (result.contains("NOFORMATTING")) {
                        noFormatting = true;
                    }
                    if (result.contains("FONT_PAGE")) {
                        currentTableFontSize = fontSize;
                    }
                }

                // The fonts are resized before any rows are added, because cells are built and
                // measured with these shared fonts.
                regularFont.setSize(currentTableFontSize);
                boldFont.setSize(currentTableFontSize);
                tableRowCount = 0;

                Table newTable = new Table();
                newTable.setCellBordersWidth(0.5f);
                newTable.setLocation(cursor.getX(), cursor.getY());
                // The bottom margin makes the table stop 10 points above the bottom margin before
                // it breaks to the next page.
                newTable.setBottomMargin(marginBottom + 10f);

                table = newTable;
                tableRows = new ArrayList();
                columnVisible = new ArrayList();
                flowEnabled = false;
                break;
            case "TABLEHEADER":
            case "TABLEROW":
                addTableRow(html, param.equals("TABLEHEADER"));
                break;
            case "ENDTABLE":
                Table pdfTable = table; // set pointer for faster access
                // WIDTH=5,10,15 - percent of the printable width per column
                float width = page.getWidth() - horizontalMargin;
                boolean noRuling = false;
                String[] tableColumnWidth = null;
                float freeWidth = 0f;
                if (result != null) {
                    // NOBORDER renders table without borders and lines
                    noRuling = result.contains("NOBORDER");
                    // WIDTH parsing
                    int pos = result.indexOf("WIDTH=");
                    // width of hidden columns is shared among the visible columns
                    if (pos != -1) {
                        // The WIDTH list runs to the end of the parameter string, so it has to be
                        // the last parameter.
                        tableColumnWidth = result.substring(pos + 6).split(",");
                        // count hidden columns and their width
                        int hiddenCount = 0;
                        float hiddenWidth = 0f;
                        // Width of hidden columns is shared out evenly among the visible ones.
                        // Example: WIDTH=20,30,50 on 515 points with column 1 hidden gives
                        // hiddenWidth 154.5 and freeWidth 77.25. Column 0 then gets 103+77.25 and
                        // column 2 gets 257.5+77.25, which together make 515. If there are more
                        // WIDTH values than header columns, get throws IndexOutOfBoundsException.
                        if (columnVisible.size() > 0) {
                            for (int i = 0; i < tableColumnWidth.length; i++) {
                                float percent = Float.parseFloat(tableColumnWidth[i]);
                                hiddenWidth += !(Boolean)columnVisible.get(i) ? percent * width / 100f : 0f;
                                if (!(Boolean)columnVisible.get(i)) {
                                    hiddenCount++;
                                }
                            }
                        }
                        if (hiddenCount > 0) {
                            freeWidth = hiddenWidth / (tableColumnWidth.length - hiddenCount);
                        }
                    }
                }

                // set rows, number of columns is calculated on data set
                int maxLinesCount = 0;

                // Only the first tableRowCount rows, the header rows, are walked here. Their total
                // line count is passed to setData as its header-row count.
                for (int rowIndex = 0; rowIndex < tableRowCount; rowIndex++) {
                    // number of lines inside row
                    int linesCount = 1;
                    for (int columnIndex = 0; columnIndex < ((List)tableRows.get(rowIndex)).size(); columnIndex++) {
                        Cell cell = (Cell)((List)tableRows.get(rowIndex)).get(columnIndex);
                        // set width
                        if (tableColumnWidth != null) {
                            int spanCount = 1;
                            // A spanning cell adds the percentages of the columns it covers, as
                            // long as its starting column is visible. Example: widths 20,30 and
                            // colspan 2 give 50 percent, plus 2 * freeWidth.
                            float cWidth = Float.parseFloat(tableColumnWidth[columnIndex]);
                            for (int s = 1; s < cell.getColSpan(); s++) {
                                // only get width if column is not hidden
                                if (columnVisible.size() == 0 || (Boolean)columnVisible.get(columnIndex)) {
                                    cWidth = cWidth + Float.parseFloat(tableColumnWidth[columnIndex + s]);
                                    spanCount++;
                                }
                            }

                            if (columnVisible.size() != 0 && !(Boolean)columnVisible.get(columnIndex)) {
                                // hidden column takes no space
                                cWidth = 0f;
                            } else {
                                cWidth = cWidth * width / 100f + spanCount * freeWidth;
                            }

                            cell.setWidth(cWidth);
                        }
                        // highest cell defines the number of lines in the row
                        linesCount = Math.max(linesCount, cell.getNumVerCells());
                    }
                    // add row count
                    maxLinesCount += linesCount;
                }
                // set data
                pdfTable.setData(tableRows, maxLinesCount);

                pdfTable.autoAdjustColumnWidths();

                // NOBORDER removes every cell border and sets the line width to zero.
                if (noRuling) {
                    pdfTable.setCellBordersWidth(0f);
                    pdfTable.setNoCellBorders();
                } else {
                    // avoid double borders between neighbouring cells
                    for (int rowIndex = 0; rowIndex < tableRows.size(); rowIndex++) {
                        List cells = (List)tableRows.get(rowIndex);
                        for (int colIndex = 0; colIndex < cells.size(); colIndex++) {
                            Cell cell = (Cell)cells.get(colIndex);
                            // next cell draws a left border, so drop the right one
                            if (colIndex < cells.size() - 1 && ((Cell)cells.get(colIndex + 1)).getBorder(262144)
                                    && cell.getColSpan() + colIndex < cells.size() - 1) {
                                cell.setBorder(524288, false);
                            }
                            // cell below draws a top border, so drop the bottom one
                            if (rowIndex < tableRows.size() - 1 && ((Cell)((List)tableRows.get(rowIndex + 1)).get(colIndex)).getBorder(65536)) {
                                cell.setBorder(131072, false);
                            }
                        }
                    }

                    for (Object tableRow : tableRows) {
                        for (Object o : (List)tableRow) {
                            Cell cell = (Cell)o;
                            // if no border is defined, draw all borders in the background color
                            if (!cell.getBorder(65536) && !cell.getBorder(131072) && !cell.getBorder(262144) && !cell.getBorder(524288)) {
                                cell.setBorder(65536, true);
                                cell.setBorder(131072, true);
                                cell.setBorder(262144, true);
                                cell.setBorder(524288, true);
                                cell.setLineWidth(0.5f);
                                cell.setPenColor(cell.getBgColor());
                            }
                        }
                    }
                }

                // set column widths (after setData)
                if (tableColumnWidth != null) {
                    for (int i = 0; i < tableColumnWidth.length; i++) {
                        float cWidth = Float.parseFloat(tableColumnWidth[i]);
                        // Hidden columns are given zero width. Visible ones get their percentage
                        // of the printable width plus the shared freeWidth.
                        pdfTable.setColumnWidth(i, (columnVisible.size() == 0 || (Boolean)columnVisible.get(i)) ? cWidth * width / 100f + freeWidth : 0f);
                    }
                }

                // Text is wrapped only after the final widths are known.
                pdfTable.wrapAroundCellText();

                // start a new page if there is no room left for the table
                if (cursor.getY() >= page.getHeight() - verticalMargin - 20) {
                    newPage();
                }
                // draw table
                pdfTable.setLocation(cursor.getX(), cursor.getY());
                // drawOn returns the point below the drawn part, and that point becomes the new
                // cursor.
                cursor = pdfTable.drawOn(page);
                // table may span multiple pages
                while (pdfTable.hasMoreData()) {
                    newPage();
                    cursor = pdfTable.drawOn(page);
                }
                // reset table
                table = null;
                tableRows = null;
                columnVisible = null;
                flowEnabled = true;
                noFormatting = false;
                // restore font size
                regularFont.setSize(fontSize);
                boldFont.setSize(fontSize);
                break;
            case "IMAGE":
                float hImage = 0f;
                TextBox imageTitle = null;
                // An optional title bar is drawn above the image, and its height counts toward the
                // fit check.
                if (text != null && !text.isEmpty()) {
                    imageTitle = createSectionBox(text);
                    hImage = imageTitle.getHeight();
                }
                // The file path is the third comma-separated parameter, as in "a,b,/path/img.png".
                // Fewer than three parts throws ArrayIndexOutOfBoundsException.
                String filename = result.split(",")[2];
                // read image to put into pdf
                BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(filename));
                Image image;
                try {
                    image = new Image(pdf, inputStream, 1);
                } finally {
                    inputStream.close();
                }
                // The image is drawn at half size, and its height after scaling is what the fit
                // check uses.
                image.scaleBy(0.5d);
                // The title and the image go to a new page together when both do not fit.
                if (cursor.getY() + hImage + image.getHeight() > page.getHeight() - marginBottom) {
                    newPage();
                }
                // set coords and write image
                if (imageTitle != null) {
                    imageTitle.setLocation(cursor.getX(), cursor.getY());
                    imageTitle.drawOn(page);
                    cursor.setY(cursor.getY() + imageTitle.getHeight());
                }
                image.setPosition(cursor.getX(), cursor.getY());
                image.drawOn(page);
                cursor.setY(cursor.getY() + image.getHeight());
                break;
            case "NEW_LINE":
                if (!flowEnabled)
                    break;

                // The line advance is the regular font height at its current size, so it is
                // smaller while table sizes are active.
                cursor.setY(cursor.getY() + regularFont.getHeight());
                break;
        }
    }

    /**
     * Creates a new page and puts X/Y out of margins
     * @throws Exception
     */
    public final void newPage() throws Exception {
        // Each page is created in the current orientation and kept in pages for numbering later.
        pageCount++;
        page = new Page(pdf, landscape ? A4.LANDSCAPE : A4.PORTRAIT, false);
        pages.add(page);

        // These sizes are reset on every page, overriding whatever the constructor or earlier
        // pages set.
        fontSize = 9f;
        tableFontSize = landscape ? 6.5f : 7f;
        titleFontSize = 18f;
        footerFontSize = 7f;

        // The cursor starts at the left margin, 10 points below the top margin where the header
        // rule sits.
        cursor = new Point(marginLeft, marginTop + 10f);

        drawHeader();
        drawFooter();
        // While a table is open, it continues from the top of the new page with the table font
        // size.
        if (table != null) {
            table.setLocation(marginLeft, marginTop + 10f);

            // reset back fonts used in table
            regularFont.setSize(currentTableFontSize);
            boldFont.setSize(currentTableFontSize);
        } else {
            regularFont.setSize(fontSize);
            boldFont.setSize(fontSize);
        }
    }

    /**
     * Builds a one-line heading bar: the font height plus 4 points tall, the printable width wide,
     * with bold text and no border. It needs an existing page to get its width.
     */
    public final TextBox createSectionBox(String text) {
        TextBox textBox = new TextBox(this.regularFont);
        textBox.setWidth(page.getWidth() - horizontalMargin);
        textBox.setHeight(regularFont.getHeight() + 4f);
        textBox.setVerticalAlignment(1048576);
        textBox.setBgColor(0x2FA2C1);
        textBox.setFgColor(0xFFFFFF);
        textBox.setFont(boldFont);
        textBox.setText(text);
        textBox.setNoBorders();
        return textBox;
    }

    /**
     * Draws footer on page
     * @throws Exception
     */
    public final void drawFooter() throws Exception {
        // The footer text must have at least four '|'-separated cells, even empty ones, as in
        // "a||c|"; fewer throws ArrayIndexOutOfBoundsException.
        if (footerText == null) {
            return;
        }

        float oldFontSize = setFontSizes(footerFontSize);
        // The rule sits at page height minus marginBottom. The first text row is one line below it
        // and the second row two lines below.
        float posY = page.getHeight() - marginBottom;

        // text starts one line below the footer rule
        posY += regularFont.getHeight();
        page.setPenColor(0x7FB0CE);
        page.drawLine(marginLeft, page.getHeight() - marginBottom, page.getWidth() - marginRight, page.getHeight() - marginBottom);

        String[] cells = footerText.split("\\|", -1);
        // col 1, row 1
        if (!cells[0].isEmpty()) {
            setFontSizes(footerFontSize);
            String string = HtmlText.htmlToText(cells[0]);
            drawText(page, string, marginLeft, posY, footerFontSize);
        }
        // col 1, row 2
        if (!cells[1].isEmpty()) {
            setFontSizes(footerFontSize);
            String string = HtmlText.htmlToText(cells[1]);
            drawText(page, string, marginLeft, posY + regularFont.getHeight(), footerFontSize);
        }
        // col 2, row 1
        if (!cells[2].isEmpty()) {
            setFontSizes(footerFontSize);
            String string = HtmlText.htmlToText(cells[2]);
            // Right-hand cells are right-aligned by subtracting their measured width from the
            // right edge.
            float w = measureText(string, footerFontSize);
            drawText(page, string, page.getWidth() - marginRight - w, posY, footerFontSize);
        }
        // col 2, row 2
        if (!cells[3].isEmpty()) {
            setFontSizes(footerFontSize);
            String string = HtmlText.htmlToText(cells[3]);
            float w = measureText(string, footerFontSize);
            drawText(page, string, page.getWidth() - marginRight - w, posY + regularFont.getHeight(), footerFontSize);
        }
        // Sizes are restored so the caller's text or table sizes are unaffected.
        setFontSizes(oldFontSize);
    }

    /**
     * Draws header on page
     * @throws Exception
     */
    public final void drawHeader() throws Exception {
        // Works like drawFooter but above the top rule. It also needs four '|'-separated cells.
        if (headerText == null) {
            return;
        }

        float oldFontSize = setFontSizes(footerFontSize);
        // The first row sits one line plus 5 points above the rule, and the second row one line
        // lower.
        float y = marginTop - regularFont.getHeight() - 5f; // small offset above the header rule

        page.setPenColor(0x7FB0CE);
        page.drawLine(marginLeft, marginTop, page.getWidth() - marginRight, marginTop);

        // col 1, row 1
        String[] cells = headerText.split("\\|", -1);
        if (!cells[0].isEmpty()) {
            String string = HtmlText.htmlToText(cells[0]);
            drawText(page, string, marginLeft, y, footerFontSize);
        }
        // col 1, row 2
        if (!cells[1].isEmpty()) {
            setFontSizes(footerFontSize);
            String string = HtmlText.htmlToText(cells[1]);
            drawText(page, string, marginLeft, y + regularFont.getHeight(), footerFontSize);
        }
        // col 2, row 1
        if (!cells[2].isEmpty()) {
            setFontSizes(footerFontSize);
            String string = HtmlText.htmlToText(cells[2]);
            float w = measureText(string, footerFontSize);
            drawText(page, string, page.getWidth() - marginRight - w, y, footerFontSize);
        }
        // col 2, row 2
        if (!cells[3].isEmpty()) {
            setFontSizes(footerFontSize);
            String string = HtmlText.htmlToText(cells[3]);
            float w = measureText(string, footerFontSize);
            drawText(page, string, page.getWidth() - marginRight - w, y + regularFont.getHeight(), footerFontSize);
        }
        setFontSizes(oldFontSize);
    }

    /**
     * Draws text
     * @param page page to draw text on
     * @param text text line to draw in composite or simple text
     * @param marginLeft left position
     * @param posY top starting position
     * @param fontSize font size to use to draw text
     * @throws Exception
     */
    public final void drawText(Page page, String text, float marginLeft, float posY, float fontSize) throws Exception {
        // Both fonts are switched to the given size and restored in finally, even when drawing
        // throws.
        float oldFontSize = setFontSizes(fontSize);
        try {
            // try to build composite text line
            CompositeTextLine composite = buildCompositeLine(text, fontSize);
            if (composite != null) {
                composite.setLocation(marginLeft, posY);
                composite.drawOn(page);
                composite.getHeight();
            } else {
                // Plain fallback when the text has no tag pairs.
                TextLine line = new TextLine(regularFont, HtmlText.htmlToText(text));
                line.setLocation(marginLeft, posY);
                line.drawOn(page);
                line.getHeight();
            }
        } finally {
            // restore font sizes
            setFontSizes(oldFontSize);
        }
    }

    /**
     * Measures text width at the given size, with or without tag pairs. drawHeader and drawFooter
     * use it to right-align. It does not change the shared font sizes itself.
     */
    public final float measureText(String text, float fontSize) {
        CompositeTextLine composite = buildCompositeLine(text, fontSize);
        if (composite != null) {
            float compositeWidth = composite.getWidth();
            composite.setFontSize(this.fontSize);
            return compositeWidth;
        }

        TextLine textLine = new TextLine(regularFont, HtmlText.htmlToText(text));
        textLine.setFontSize(fontSize);
        float width = textLine.getWidth();
        // restore font size back
        textLine.setFontSize(this.fontSize);
        return width;
    }

    /**
     * Sets both fonts to the same size and returns only the regular font's old size, which assumes
     * both fonts had matching sizes.
     */
    public final float setFontSizes(float size) {
        float oldSize = regularFont.getSize();
        regularFont.setSize(size);
        boldFont.setSize(size);
        return oldSize;
    }

    /**
     * Converts HTML code to PDFJet readable format
     * @param html input line
     * @return transformed line
     */
    public final String normalizeHtml(String html) {
        // Basic methods
        html = html.replaceAll("style=\"display: none;*\"", "#");
        html = html.replaceAll("&nbsp;", " ");
        // replace markers
        if (activityHolder != null && PreferenceHelper.getLanguage2().equals("ko")) {
            html = html.replaceAll("&#8593;|\u0432\u2020\u2019", "\u2192");
        } else {
            html = html.replaceAll("&#8593;|\u0432\u2020\u2019", "\u2013\u203a");
            html = html.replaceAll("\u2192", "\u2013\u203a");
        }
        // Two forms of the same marker are mapped to one character.
        html = html.replaceAll("&#9679;|\u25cf", "\u2022");
        if (noFormatting) {
            // In NOFORMATTING mode, bold tags are removed and colour tags become "[COLOR=hex]"
            // prefixes. A table cell starting with such a prefix has it read as a [..] format
            // block by addTableRow.
            html = html.replaceAll("<b>(.*?)</b>", "$1"); // remove bold
            // A non-empty superscript becomes " (x)". For example "<sup><small><font
            // color=\"#888\">2</font></small></sup>" becomes " (2)". The next pattern then removes
            // the remaining empty ones.
            html = html.replaceAll("<sup><small><font color=\"#.+?\">(.+?)</font></small></sup>", " ($1)");
            html = html.replaceAll("<sup><small><font color=\"#.+?\">(.*?)</font></small></sup>", "");
            html = html.replaceAll("<font color=\"*#(.+?)\"*>(.+?)</font>", "[COLOR=$1]$2");
            html = html.replaceAll("<span style=\"color:#(.+?)\">(.+?)</span>", "[COLOR=$1]$2");
        } else {
            // remove tags for superscript & convert to original
            html = html.replaceAll("<sup><small><font color=\"#.+?\">(.+?)</font></small></sup>", "<sup>$1</sup>");
            html = html.replaceAll("<sup><small><font color=\"#.+?\">(.*?)</font></small></sup>", "");
        }
        // replace numeric character references (&#NNN;) by the characters
        Pattern pattern = Pattern.compile("&#(.+?);");
        // Decimal and hexadecimal references are handled: "&#65;" and "&#x41;" become "A". Values
        // above 0xFFFF are cut down by the char cast.
        Matcher matcher = pattern.matcher(html);
        StringBuilder builder = new StringBuilder();
        int i = 0;
        while (matcher.find()) {
            builder.append(html.substring(i, matcher.start()));
            final String code = matcher.group(1);
            // A reference that is not numeric, such as "&#abc;", throws NumberFormatException out
            // of render.
            builder.append((char)(code.startsWith("x") || code.startsWith("X") ? Integer.parseInt(code.substring(1), 16) : Integer.parseInt(code)));
            i = matcher.end();
        }

        // append the rest of the sequence
        builder.append(html.substring(i, html.length()));

        return builder.toString();
    }
}
