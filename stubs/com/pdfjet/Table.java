/*
 * Stand-in for com.pdfjet.Table from the PDFjet library (com.pdfjet:pdfjet), which no registry
 * here serves. Only the members the app calls are present.
 */
package com.pdfjet;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of cells drawn page by page. The leading header rows are repeated at the top of every
 * page the table continues on.
 */
public class Table {
    private List<List<Cell>> rows = new ArrayList<>();
    private int headerRows = 0;
    private float x;
    private float y;
    private float bottomMargin = 30.0f;
    private boolean wrap = false;
    private int nextRow = 0;
    private boolean moreData = false;

    public Table() {
    }

    public void setLocation(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public void setBottomMargin(float bottomMargin) {
        this.bottomMargin = bottomMargin;
    }

    /**
     * headerLines counts text lines: the header is as many leading rows as fit in that many
     * lines at the cells' current widths.
     */
    public void setData(List<List<Cell>> data, int headerLines) {
        rows = data;
        nextRow = 0;
        headerRows = 0;
        int lines = 0;
        for (List<Cell> row : rows) {
            int rowLines = 1;
            for (Cell cell : row) {
                rowLines = Math.max(rowLines, cell.getNumVerCells());
            }
            if (lines + rowLines > headerLines) {
                break;
            }
            lines += rowLines;
            headerRows++;
        }
        moreData = !rows.isEmpty();
    }

    public void setCellBordersWidth(float width) {
        for (List<Cell> row : rows) {
            for (Cell cell : row) {
                cell.setLineWidth(width);
            }
        }
    }

    public void setNoCellBorders() {
        for (List<Cell> row : rows) {
            for (Cell cell : row) {
                cell.setNoBorders();
            }
        }
    }

    /** Gives each column the width of its widest single-column cell text plus paddings. */
    public void autoAdjustColumnWidths() {
        int columns = 0;
        for (List<Cell> row : rows) {
            columns = Math.max(columns, row.size());
        }
        float[] widths = new float[columns];
        for (List<Cell> row : rows) {
            for (int i = 0; i < row.size(); i++) {
                Cell cell = row.get(i);
                if (cell.getColSpan() <= 1) {
                    widths[i] = Math.max(widths[i], cell.font.stringWidth(cell.getText()) + 4.0f);
                }
            }
        }
        for (int i = 0; i < columns; i++) {
            setColumnWidth(i, widths[i]);
        }
    }

    public void setColumnWidth(int column, float width) {
        for (List<Cell> row : rows) {
            if (column < row.size()) {
                row.get(column).setWidth(width);
            }
        }
    }

    /** Lets cell text wrap onto more lines within the column width. */
    public void wrapAroundCellText() {
        wrap = true;
    }

    public boolean hasMoreData() {
        return moreData;
    }

    private float rowHeight(List<Cell> row) {
        float height = 0.0f;
        for (int i = 0; i < row.size(); i++) {
            Cell cell = row.get(i);
            float w = spanWidth(row, i);
            if (w > 0) {
                height = Math.max(height, cell.height(w, wrap));
            }
            i += Math.max(1, cell.getColSpan()) - 1;
        }
        return height;
    }

    private static float spanWidth(List<Cell> row, int start) {
        int span = Math.max(1, row.get(start).getColSpan());
        float w = 0.0f;
        for (int i = start; i < start + span && i < row.size(); i++) {
            w += row.get(i).getWidth();
        }
        return w;
    }

    private void drawRow(Page page, List<Cell> row, float top, float height) {
        float left = x;
        for (int i = 0; i < row.size(); i++) {
            Cell cell = row.get(i);
            float w = spanWidth(row, i);
            if (w > 0) {
                cell.paint(page, left, top, w, height, wrap);
            }
            left += w;
            i += Math.max(1, cell.getColSpan()) - 1;
        }
    }

    /**
     * Draws rows until the page's bottom margin; hasMoreData then tells whether another page is
     * needed. At least one row is drawn per call. Returns the point below the last row.
     */
    public Point drawOn(Page page) {
        float top = y;
        if (nextRow > 0 && nextRow >= headerRows) {
            for (int r = 0; r < headerRows; r++) {
                float h = rowHeight(rows.get(r));
                drawRow(page, rows.get(r), top, h);
                top += h;
            }
        }
        int first = nextRow;
        for (int r = nextRow; r < rows.size(); r++) {
            float h = rowHeight(rows.get(r));
            if (r > first && top + h > page.getHeight() - bottomMargin) {
                nextRow = r;
                moreData = true;
                return new Point(x, top);
            }
            drawRow(page, rows.get(r), top, h);
            top += h;
        }
        nextRow = rows.size();
        moreData = false;
        return new Point(x, top);
    }
}
