// Stand-in for the page script window of an HTML view: page scripts are not run; each call is
// printed on the console, and query calls answer from the selection set with "select".
package com.pelnono.guiutils.browser;

import java.util.Arrays;

import netscape.javascript.JSObject;

public class PageScript extends JSObject {
    private String[] selection = new String[0];

    public synchronized void setSelection(String[] ids) { selection = ids; }
    public synchronized String[] getSelection() { return selection; }

    public Object call(String methodName, Object... args) {
        System.out.println("[script] " + methodName + (args == null ? "()" : Arrays.deepToString(args)));
        if (methodName.equals("findSelectedPages")) return new ScriptArray(getSelection());
        return null;
    }
    /** A script array: its string form joins the items with commas, as a script's does. */
    static class ScriptArray extends PageScript {
        private final String[] items;

        ScriptArray(String[] items) { this.items = items; }
        public Object getMember(String name) { return name.equals("length") ? Double.valueOf(items.length) : null; }
        public String toString() { return String.join(",", items); }
    }
    public Object eval(String s) {
        System.out.println("[script] eval " + s);
        return null;
    }
    public Object getMember(String name) { return null; }
    public void setMember(String name, Object value) { }
    public void removeMember(String name) { }
    public Object getSlot(int index) { return null; }
    public void setSlot(int index, Object value) { }
}
