/*
 * Holds the printer list, current printer, comma-separated menu and every_one flag, and turns them
 * into one JSON string for the server.
 */
package org.rennora;

import org.json.JSONObject;

public class Data {
    public String[] printers;
    public String curPrinter;
    public String[] menu;
    public String every_one;

    public String getJson() {
        JSONObject obj = new JSONObject();
        obj.put("curPrinter", curPrinter);
        obj.put("printers", printers);
        obj.put("menu", menu);
        obj.put("every_one", every_one);
        return obj.toString();
    }

    /**
     * A null value leaves the earlier menu in place. For example, "a,b" becomes two entries.
     */
    public void setMenu(String menu) {
        if (menu == null) {
            return;
        }
        this.menu = menu.split(",");
    }
}
