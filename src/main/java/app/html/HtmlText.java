/*
 * Turns cell markup into plain text or cell formatting: leading bracketed tags such as "[...]" are
 * stripped or, in cloneWithTags, applied to a copied CellFormat, and <br> or <br/> become
 * newlines. The head, body and tail fields only hold three strings given at construction.
 */
package app.html;

import report.excel.CellFormat;

public final class HtmlText {
  public final String head;
  public final String body;
  public final String tail;

  public HtmlText(String head, String body, String tail) {
    this.head = head;
    this.body = body;
    this.tail = tail;
  }

  public static String htmlToText(String html) {
    while (html.startsWith("[")) {
      int index = html.indexOf("]", 1);
      // A '[' without a closing ']' stops stripping, and the text from that point is returned as
      // is, without the line-break replacement.
      if (index == -1) return html;
      html = html.substring(index + 1);
    }

    return html.replaceAll("<br/>|<br>", "\n");
  }

  public static String htmlToTextOptionalTags(String html, boolean removeHtmlTags) {
    while (html.startsWith("[")) {
      int index = html.indexOf("]", 1);
      if (index == -1) return html;
      html = html.substring(index + 1);
    }

    html = html.replaceAll("<br/>|<br>", "\n");
    if (removeHtmlTags) {
      String previous;
      do {
        previous = html;
        // Unwraps one element per match and repeats until nothing changes, so nesting peels
        // outward: <b><i>x</i></b> becomes <i>x</b>, then x.
        html = html.replaceAll("<.+?>(.+?)</.+?>", "$1");
      } while (!html.equals(previous));
    }
    return html;
  }

  // Copies every field of the format, then applies each leading "[...]" tag of the text on top of it
  public static CellFormat cloneWithTags(CellFormat cellFormat, String html) {
    CellFormat result = new CellFormat();
    result.dataFormat = cellFormat.dataFormat;
    result.colspan = cellFormat.colspan;
    result.bold = cellFormat.bold;
    result.superscript = cellFormat.superscript;
    result.fgColor = cellFormat.fgColor;
    result.fontColor = cellFormat.fontColor;
    result.bgColor = cellFormat.bgColor;
    result.align = cellFormat.align;
    result.spec = cellFormat.spec;
    result.wrapText = cellFormat.wrapText;
    result.borderTop = cellFormat.borderTop;
    result.borderBottom = cellFormat.borderBottom;
    result.borderLeft = cellFormat.borderLeft;
    result.borderRight = cellFormat.borderRight;
    while (html.startsWith("[")) {
      int index = html.indexOf("]", 1);
      // An unclosed '[' ends tag parsing and keeps the format built so far.
      if (index == -1) break;
      result = new CellFormat(result, html.substring(1, index));
      html = html.substring(index + 1);
    }
    return result;
  }
}
