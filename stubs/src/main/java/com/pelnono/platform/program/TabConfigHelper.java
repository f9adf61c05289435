// Stand-in for the host platform's tab configuration of a program: a file in the program's
// design folder, <tabs background="#rrggbb"><tab placement="north" textColor="#rrggbb"/></tabs>.
package com.pelnono.platform.program;

import java.awt.Color;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingConstants;

import org.jdom.Element;

import com.pelnono.guiutils.TabConfig;
import com.pelnono.platform.xml.JDOMUtils;

public class TabConfigHelper {
    private Color background;
    private final Map<Integer, TabConfig> configs = new HashMap<>();

    public void loadConfig(AbstractPepperProgram program, String fileName) throws Exception {
        Element root = JDOMUtils.parse(new File(program.getBaseDirPath(), "design/" + fileName)).getRootElement();
        String bg = root.getAttributeValue("background");
        background = bg == null ? null : Color.decode(bg);
        for (Object o : root.getChildren("tab")) {
            Element tab = (Element) o;
            int placement = "south".equals(tab.getAttributeValue("placement")) ? SwingConstants.SOUTH : SwingConstants.NORTH;
            configs.put(placement, new TabConfig(Color.decode(tab.getAttributeValue("textColor", "#000000"))));
        }
    }
    public Color getBackgroundColor() { return background; }
    public TabConfig getTabConfigAt(int placement) { return configs.get(placement); }
}
