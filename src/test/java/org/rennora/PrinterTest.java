/*
 * Checks how Printer.TextPrintable splits text into pages and wraps lines by drawing onto a mocked
 * Graphics2D that returns real font metrics and records each drawn string. The page is 200 by 100
 * with the whole area imageable. The text mixes twelve short lines, a spaced line, a long unbroken
 * word and a tab-led line. Pages are drawn in turn until NO_SUCH_PAGE, each twice.
 */
package org.rennora;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class PrinterTest {
    static final int WIDTH = 200, HEIGHT = 100;
    /**
     * Default-font metrics from a 1x1 image; the mock hands the same object to the printable, so
     * widths measured here match its own.
     */
    final FontMetrics metrics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics().getFontMetrics();

    // the lines one print call draws, each checked to lie wholly inside the page
    List<String> draw(Printer.TextPrintable printable, PageFormat format, int pageIndex) throws Exception {
        List<String> lines = new ArrayList<>();
        Graphics2D graphics = mock(Graphics2D.class);
        when(graphics.getFontMetrics()).thenReturn(metrics);
        doAnswer(call -> {
            // Argument 2 is the baseline y; ascent above it and descent below it must stay within
            // 0 to HEIGHT, while x is not checked.
            int y = call.getArgument(2);
            assertTrue(y - metrics.getAscent() >= 0 && y + metrics.getDescent() <= HEIGHT, "line at " + y);
            return lines.add(call.getArgument(0));
        }).when(graphics).drawString(anyString(), anyInt(), anyInt());
        // Null marks the end of pages; otherwise the lines come back in drawing order.
        if (printable.print(graphics, format, pageIndex) == Printable.NO_SUCH_PAGE) {
            return null;
        }
        return lines;
    }

    @Test
    void drawsEachPageWholeAndWrapsWithinWidth() throws Exception {
        Paper paper = new Paper();
        paper.setSize(WIDTH, HEIGHT);
        paper.setImageableArea(0, 0, WIDTH, HEIGHT);
        PageFormat format = new PageFormat();
        format.setPaper(paper);
        // Ten words of ten characters each, 100 in all, wider than the page.
        String spaced = "long text ".repeat(10);
        // The only space is after the first 3 characters, too early for a space break under the 10
        // character rule, so it must break at the width.
        String word = "ab " + "cdefghij".repeat(8);
        StringBuilder text = new StringBuilder();
        for (int i = 1; i <= 12; i++) {
            text.append("dish ").append(i).append('\n');
        }
        text.append(spaced).append('\n').append(word).append("\n\t").append("tab text ".repeat(8));

        Printer.TextPrintable printable = new Printer.TextPrintable(text.toString());
        List<String> pieces = new ArrayList<>();
        List<String> page;
        int pages = 0;
        for (int i = 0; (page = draw(printable, format, i)) != null; i++, pages++) {
            // Drawing a page index again must give the same lines.
            assertEquals(page, draw(printable, format, i), "page " + i + " drawn again");
            pieces.addAll(page);
        }
        assertTrue(pages > 2);
        // every line once, in order: the pieces rebuild the text without its newlines and tab
        assertEquals(text.toString().replace("\n", "").replace("\t", ""), String.join("", pieces).replace("    ", ""));

        for (String piece : pieces) {
            // Trailing spaces left at a break are not counted toward the width.
            assertTrue(metrics.stringWidth(piece.stripTrailing()) <= WIDTH, piece);
        }
        // after a space when that leaves at least 10 characters
        List<String> spacedPieces = pieces.stream().filter(p -> p.startsWith("long")).toList();
        assertTrue(spacedPieces.size() > 1 && spacedPieces.stream().allMatch(p -> p.endsWith(" ") && p.length() >= 10),
                spacedPieces.toString());
        // else at the width: the longest part that fits
        String first = pieces.stream().filter(p -> p.startsWith("ab ")).findFirst().orElseThrow();
        // Adding the next character of word would overflow, so the break falls as late as it fits.
        assertTrue(metrics.stringWidth(first + word.charAt(first.length())) > WIDTH, first);
        // each piece of a tab-led line gets the indent
        List<String> tabbed = pieces.stream().filter(p -> p.contains("tab")).toList();
        assertTrue(tabbed.size() > 1 && tabbed.stream().allMatch(p -> p.startsWith("    t")), tabbed.toString());
    }
}
