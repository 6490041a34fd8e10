/*
 * Renders text on a print service through Java2D. print sets up a full-page PageFormat with zero
 * margins and hands a TextPrintable to a PrinterJob, which calls TextPrintable.print for each page
 * index until it answers NO_SUCH_PAGE. On page 0 the text is split at newlines and wrapped to the
 * imageable width with truncateToWidth, and the wrapped lines are kept for the later pages. Each
 * page then draws its own slice of those lines at the font's line height.
 */
package org.rennora;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.ArrayList;

import javax.print.PrintService;

public class Printer {
    /**
     * Printing runs on the caller's thread. A PrinterException is printed and not rethrown.
     */
    public static void print(PrintService printService, String text) {
        try {
            PrinterJob printerJob = PrinterJob.getPrinterJob();
            // 指定选择的打印机
            printerJob.setPrintService(printService);
            // 创建PageFormat并设置纸张大小
            PageFormat pageFormat = printerJob.defaultPage();
            Paper paper = pageFormat.getPaper();
            double margin = 0;
            // With margin 0, the imageable area covers the whole default page, so the wrapping
            // width is the full paper width.
            paper.setImageableArea(margin, margin, pageFormat.getWidth() - 2 * margin, pageFormat.getHeight() - 2 * margin);  // 纸张宽高
            pageFormat.setPaper(paper);

            Printable printable = new TextPrintable(text);
            printerJob.setPrintable(printable, pageFormat);
            printerJob.print();
            System.out.println("printer finished.");
        } catch (PrinterException e) {
            System.err.println("error: " + e.getMessage());
        }
    }

    /**
     * lines is built when page 0 is requested; each call draws the lines of its own pageIndex, so
     * the print system may ask for a page more than once.
     */
    public static class TextPrintable implements Printable {
        String text;
        String[] lines;
        public  TextPrintable(String data) {
            text = data;
        }

        // 返回在宽度内可放下的截断位置，整行放得下时返回 -1
        private int truncateToWidth(String text, FontMetrics metrics, double maxWidth) {
            if( metrics.stringWidth(text) <= maxWidth) {
                return -1;
            }
            int low = 0;
            int high = text.length();
            int mid = 0;
            // Binary search for the shortest prefix whose width reaches maxWidth, since widths
            // grow with length. For example, if 20 chars are narrower than maxWidth and 21 are
            // not, low ends at 21 and low - 1 is 20.
            while (low < high) {
                mid = (low + high) / 2;
                String substring = text.substring(0, mid);
                int width = metrics.stringWidth(substring);
                if (width < maxWidth) {
                    low = mid + 1;
                } else {
                    high = mid;
                }
            }
            if( low > 0 ) {
                // Without whitespace it cuts at low - 1, the longest prefix that fits.
                int breakPoint = low - 1;
                // Scans back from the cut for whitespace. breakPoint = i + 1 leaves the space at
                // the end of the first part, and index 0 is never checked.
                for(int i = Math.min(low-1, text.length() - 1); i > 0; i--) {
                    if(Character.isWhitespace(text.charAt(i))) {
                        breakPoint = i + 1;
                        break;
                    }
                }

                // Breaks at the width limit when the space would leave a part under 10 chars. For
                // example, "ab cdef…" has its space at 2, giving breakPoint 3, so it cuts at low - 1,
                // the longest prefix that fits.
                if(breakPoint < 10){
                    return low - 1;
                } else {
                    return breakPoint;
                }
            }
            // Reached only when low is 0, which needs even the empty prefix to be no narrower than
            // maxWidth.
            return low;
        }

        @Override
        public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
            double pageHeight = pageFormat.getImageableHeight();
            double pageWidth = pageFormat.getImageableWidth();

            Graphics2D g2d = (Graphics2D) graphics;
            FontMetrics fontMetrics = g2d.getFontMetrics();
            int lineHeight = fontMetrics.getHeight();

            // 第一页的时候 处理一下数据。
            if( pageIndex == 0){
                String[] temps  = this.text.split("\n");
                ArrayList<String> linedatas = new ArrayList<>();

                for(int i=0; i< temps.length;i++){
                    String str = temps[i];
                    boolean hasTab = false;
                    // A leading tab is dropped and replaced by four spaces, which are put in front
                    // of every piece the line is wrapped into.
                    if(str.startsWith("\t")){
                        hasTab = true;
                        str = str.substring(1);
                    }

                    while (true) {
                        if(hasTab){
                            str = "    " + str;
                        }

                        int pos = truncateToWidth(str, fontMetrics, pageWidth);
                        // A cut of 0 would never shorten str, so 0 or -1 keeps the remainder
                        // whole. Otherwise the fitting head is stored and the tail is wrapped
                        // again.
                        if (pos <= 0 ) {
                            linedatas.add(str);
                            break;
                        } else {
                            linedatas.add(str.substring(0, pos));
                            str = str.substring(pos);
                        }
                    }
                }
                lines = linedatas.toArray(new String[linedatas.size()]);
            }

            int linesPerPage = Math.max(1, (int) (pageHeight / lineHeight));
            int curLine = pageIndex * linesPerPage;
            // An empty text still splits into one empty line, so page 0 always exists and page 1
            // reports no page.
            if(curLine >= lines.length) {
                return Printable.NO_SUCH_PAGE;
            }
            // Moves the origin to the imageable area's corner so drawing starts there.
            g2d.translate(pageFormat.getImageableX(), pageFormat.getImageableY());

            // The baseline sits one ascent below the line's top, so the first line is wholly inside.
            int y = fontMetrics.getAscent();
            // 打印文本内容
            while(curLine < lines.length && curLine < (pageIndex + 1) * linesPerPage){
                String line = lines[curLine];
                // 绘制文本
                g2d.drawString(line, 0, y);
                y += lineHeight; // 行间距
                curLine += 1;
            }
            return Printable.PAGE_EXISTS;
        }
    }
}
