/*
 * Runs a print agent. It loads config.properties, lists the local print services, restores the
 * chosen printer, menu and every_one flag, prints a test page, then connects to a Socket.IO
 * server. On connect it sends the Data JSON as add_printer, and the server then drives it with
 * print, print_test and select_printer events. select_printer updates both the shared Data and the
 * Properties, then writes them back to the file. The static fields are shared between main and the
 * socket callbacks.
 */
package org.rennora;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.awt.print.PrinterJob;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.print.PrintService;

public class Main {
    static boolean running = true;

    static Data data = new Data();
    static Socket socket;

    /**
     * Null means no printer is chosen, and print then drops every job.
     */
    static PrintService selectedPrinter;

    public static void main(String[] args) {

        // 注册JVM关闭钩子，关闭时断开Socket.IO连接
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            System.out.println("Shutting down");
            if (socket != null) {
                socket.disconnect();
            }
        }));

        // 读取设置
        LoadConfig();

        // 列出打印机
        ListPrinters();

        // Config must be loaded first. A missing curPrinter key gives null, which SelectPrinter
        // turns into no printer.
        data.curPrinter = prop.getProperty("curPrinter");
        SelectPrinter(data.curPrinter);
        // A missing menu key leaves data.menu null. every_one falls back to the string "false".
        data.setMenu(prop.getProperty("menu"));
        data.every_one = prop.getProperty("every_one", "false");

        // The test page goes out only if the stored printer name matched a service.
        print_test();

        try {
            IO.Options options = new IO.Options();
            options.timeout = 5000; //超时 5秒

            // 连接到服务器
            String addr = prop.getProperty("addr","http://localhost");
            System.out.println("connect to: "+ addr);
            // Listeners are registered before socket.connect() below so the first connect event is
            // not missed.
            socket = IO.socket(addr, options);

            socket.on("connect", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    System.out.println("connected!");
                    // The JSON is rebuilt on each connect, so it carries the latest printer and
                    // menu.
                    String ret = data.getJson();
                    System.out.println(ret);
                    // 通知服务器
                    socket.emit("add_printer", ret);
                }
            });
            // 连接错误时的回调
            socket.on("connect_error", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    // Only the string form of the first argument is logged.
                    System.err.println("error: " + args[0]);
                }
            });

            // 打印
            socket.on("print", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    // The first argument's string form is the whole text to print.
                    print(args[0].toString());
                }
            });

            // 设置打印机和menu
            socket.on("select_printer", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    // first arg is printer name.
                    SelectPrinter(args[0].toString());
                    // Arguments are read by position: printer name, comma-separated menu, then
                    // every_one. Fewer than three makes this listener throw.
                    data.curPrinter = args[0].toString();
                    data.setMenu(args[1].toString());
                    data.every_one = args[2].toString();
                    // The same three values go into prop, and SaveConfig rewrites
                    // config.properties, so the choice survives a restart.
                    prop.setProperty("curPrinter", args[0].toString());
                    prop.setProperty("menu", args[1].toString());
                    prop.setProperty("every_one", data.every_one);
                    SaveConfig();
                }
            });


            // 打印测试页
            socket.on("print_test", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    print_test();
                }
            });

            socket.connect();

            // The socket works on its own threads; this loop only keeps main from returning.
            while (running) {
                Thread.sleep(5000);
            }
        } catch (Exception e) {
            // Only setup failures such as a bad address or an interrupted sleep end here. Listener
            // errors happen on other threads.
            System.err.println("exception: " + e.getMessage());
            e.printStackTrace();
        }
    }

    // 测试打印
    public static void print_test() {
        String text = "-- test page\n" +
                "-- --------------------\n" +
                "-- dish x 1 \n" +
                "-- long text long text long text long text long text long text long text long text long text long text long text long text long text long text long text long text \n";
        print(text);
    }

    public static void ListPrinters() {
        // Only names are kept; SelectPrinter looks the services up again by name.
        PrintService[] printServices = PrinterJob.lookupPrintServices();
        data.printers = new String[printServices.length];
        for (int i = 0; i < printServices.length; i++) {
            data.printers[i] = printServices[i].getName();

        }
    }

    public static void SelectPrinter(String name) {
        System.out.println("SelectPrinter: " + name);
        if ((name == null) || name.isEmpty()) {
            selectedPrinter = null;
            return;
        }
        PrintService[] printServices = PrinterJob.lookupPrintServices();
        // With no match, selectedPrinter keeps its previous value. If two services share the name,
        // the last one wins.
        for (int i = 0; i < printServices.length; i++) {
            if (name.equals(printServices[i].getName())) {
                System.out.println("SelectPrinter: " + name + " ok.");
                selectedPrinter = printServices[i];
            }
        }
    }

    // 打印数据
    public static void print(String line) {
        // 如果没选中打印机，则不打印
        if (selectedPrinter == null) {
            return;
        }

        // Type "common" draws the text through Java2D with wrapping. Any other or missing type
        // sends the raw text bytes.
        if(prop.getProperty("type", "").equals("common")) {
            Printer.print(selectedPrinter, line);
        } else {
            PrinterDoc.print(selectedPrinter, line);
        }
    }

    /**
     * Shared by main, the listeners and print. LoadConfig fills it from config.properties in the
     * working directory.
     */
    static Properties prop = new Properties();
    static  void LoadConfig() {
        try (FileInputStream fis = new FileInputStream("config.properties");
             InputStreamReader reader = new InputStreamReader(fis, StandardCharsets.UTF_8)) {
            // A missing or unreadable file is only logged, leaving prop empty so every getProperty
            // default applies.
            prop.load(reader);
        } catch (IOException e) {
            System.err.println("loading config error: " + e.getMessage());
        }
    }

    static  void SaveConfig() {
        // Overwrites the whole file with the current prop contents.
        try (FileOutputStream fos = new FileOutputStream("config.properties");
             OutputStreamWriter writer = new OutputStreamWriter(fos, StandardCharsets.UTF_8)) {
            prop.store(writer, "Database Configuration");
            System.out.println("Save successful!");
        } catch (IOException e) {
            System.err.println("Load error: " + e.getMessage());
        }
    }

}
