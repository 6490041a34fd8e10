/*
 * Sends text to a print service as raw UTF-8 plain-text bytes on a new thread. The caller returns
 * at once, and failures are only printed as stack traces.
 */
package org.rennora;

import java.nio.charset.StandardCharsets;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;

public class PrinterDoc {
    public static void print(PrintService printService, String text) {
        // Each call starts its own thread, so two quick calls may submit their jobs in either
        // order.
        new Thread(() -> {
            try {
                if (printService == null) {
                    return;
                }
                System.out.println("start printing...");
                StringBuilder content = new StringBuilder();
                // Three newlines and an escape sequence go ahead of the text in every job.
                content.append("\n\n\n");

                content.append("\u001Bi");
                content.append(text);

                DocPrintJob job = printService.createPrintJob();
                HashPrintRequestAttributeSet attr = new HashPrintRequestAttributeSet();
                // The bytes are encoded as UTF-8 to match the TEXT_PLAIN_UTF_8 flavor, and the
                // attribute set stays empty.
                byte[] bytes = content.toString().getBytes(StandardCharsets.UTF_8);
                DocFlavor flavor = DocFlavor.BYTE_ARRAY.TEXT_PLAIN_UTF_8;
                Doc doc = new SimpleDoc(bytes, flavor, null);
                job.print(doc, attr);
                System.out.println("print ok.");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }
}
