package com.pelnono.programs.remoteControl;

import com.pelnono.platform.util.StringUtils;
import com.pelnono.platform.xml.JDOMUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Holds the parsed rules file. Until load() succeeds, every lookup passes its input through or
 * returns null or an empty result.
 */
public class RemoteControlRules
    {
    private final static int DEBUG = 0;

    private Document dictionaryDoc;
    private Element rootEl;
    private ArrayList deviceTypesList = null;
    private List synonymList = null;

    private URL rulesFile;
    private boolean loaded = false;

    /**
     * Create the rules object and specify the rules file.  The load() method needs to be called
     * in order to load the rules data, but this only needs to be done once.  Other methods are
     * used repeatedly to apply rules to the acquired data.
     *
     * @param rulesFile the URL of the XML rules file
     */
    public RemoteControlRules(URL rulesFile)
        {
        this.rulesFile = rulesFile;
        }

    /**
     * Load and parse the rules file.  This will read and DOMify the rules file into memory
     * for use in the methods of this class.
     *
     * @throws Exception if error reading the rules file
     */
    public void load() throws Exception
        {
        Element el;

        dictionaryDoc = JDOMUtils.parse(rulesFile.openStream());
        rootEl = dictionaryDoc.getRootElement();
        el = rootEl.getChild("synonyms");
        // The synonyms section is optional; without it, names are only recased.
        if (el != null)
            synonymList = el.getChildren("synonym");
        loaded = true;
        }

    /**
     * Called to normalize the button name by determining if it is not a synonym.
     * This method will find the 'refname' that matches the input button name, in which case the
     * 'refname' is returned to indicate an exact match.  Otherwise it searches for the name in
     * the 'altname' to find the synonym to which it corresponds.  In this case the 'refname' is
     * returned.  If a match is not found in the synonyms, then the first letter is changed to a
     * capital and the remaining characters are changed to lower case to be consistent with the naming
     * convention of the rules file.
     *
     * @param name the button name to check
     * @return either the exact match (i.e. 'refname') or a synonym matched to the name
     */
    public String normalizeButtonName(String name)
        {
        Element synEl;
        String refName;

        if (!loaded)
            return name;

        if (synonymList != null)
            {
            Iterator itr = synonymList.iterator();
            while (itr.hasNext())
                {
                synEl = (Element) itr.next();
                // Synonyms are checked in file order, and the first whose refname or altname
                // matches fuzzily wins. The refname is returned as written in the file, not as
                // passed in.
                refName = synEl.getAttributeValue("refname", "");
                if (fuzzyEquals(refName, name))
                    return refName;
                if (fuzzyEquals(synEl.getAttributeValue("altname", ""), name))
                    return refName;
                }
            }

        // Fallback recasing, e.g. "VOL UP" becomes "Vol up". An empty name throws
        // StringIndexOutOfBoundsException here.
        name = name.substring(0, 1).toUpperCase() + name.substring(1).toLowerCase();
        return name;
        }

    /**
     * Find all the devices in the rules file.  Returns a list of Strings of all the device types
     * that are supported the rules.
     */
    public List getDeviceTypes()
        {
        Element devEl;

        // Built once and cached. A call made before load() caches an empty list that later calls
        // keep returning.
        if (deviceTypesList == null)
            {
            deviceTypesList = new ArrayList();

            if (!loaded) return deviceTypesList;

            if ((devEl = rootEl.getChild("devicetypes")) != null)
                {
                Iterator itr = devEl.getChildren("device").iterator();
                while (itr.hasNext())
                    {
                    String type = ((Element) itr.next()).getAttributeValue("type");
                    if (type != null)
                        deviceTypesList.add(type);
                    }
                }
            }

        return deviceTypesList;
        }

    /**
     * Get the name of the device file that is associated with the specified device type.  If this
     * device type is not supported, then 'null' is returned.
     *
     * @param deviceType the type of the device to get the filename of
     * @return the filename (or null)
     */
    public String getDeviceFilename(String deviceType)
        {
        Element devEl;
        List deviceTypesList = new ArrayList();

        if (!loaded) return null;

        if ((devEl = rootEl.getChild("devicetypes")) != null)
            {
            Iterator itr = devEl.getChildren("device").iterator();
            while (itr.hasNext())
                {
                devEl = (Element) itr.next();
                // Types match exactly, case included, and the first matching device wins.
                if (devEl.getAttributeValue("type") != null && devEl.getAttributeValue("type").equals(deviceType))
                    return devEl.getAttributeValue("filename");
                }
            }

        return null;
        }

    /**
     * Get the reference value that most closely matches the input value. This is intended to be
     * for a reference value of a keyword. It will first find the manufacturer element in the rules
     * and then follow the elements for the supplied keyword.  Each reference value is widened by its
     * tolerance percentage and if this range contains the input value the reference value is returned.
     * If none of the keyword references match the input value, then the input value is returned -
     * meaning there is not a close match.
     *
     * @param brand        the brand or manufacturer (if this brand has the attribute
     *                     sameas then that manufacturer reference values will be used)
     * @param keyword      the keyword
     * @param inputValue   the value to match
     * @param defaultTolerance the default tolerance percentage (e.g. '20' would be +/- 20%)
     */
    public String getReferenceValue(String brand, String keyword, String inputValue, String defaultTolerance)
        {
        Element refValEl, brandEl, keywordEl;
        String altBrand;
        String referenceValue;
        int inputVal, refValue, tolerance, tolerancePct;

        if (!loaded) return inputValue;

        try
            {
            inputVal = Integer.parseInt(inputValue);
            refValEl = rootEl.getChild("referencevalues");
            // Brand and keyword are element names. A 'sameas' brand is followed one step only; the
            // target's own 'sameas' is not read.
            brandEl = refValEl.getChild(brand);
            if ((altBrand = brandEl.getAttributeValue("sameas")) != null)
                brandEl = rootEl.getChild("referencevalues").getChild(altBrand);
            Iterator itr = brandEl.getChildren(keyword).iterator();
            while (itr.hasNext())
                {
                keywordEl = (Element) itr.next();
                referenceValue = keywordEl.getAttributeValue("refvalue");
                refValue = Integer.parseInt(referenceValue);
                tolerancePct = Integer.parseInt(keywordEl.getAttributeValue("tolerance", defaultTolerance));
                // Integer arithmetic: refvalue 560 with tolerance 20 gives 112, accepting 448 to
                // 672 inclusive. Fractions are truncated.
                tolerance = (refValue * tolerancePct) / 100;
                // The first keyword element whose range contains the input wins, not the nearest
                // one.
                if (inputVal >= (refValue - tolerance) && inputVal <= (refValue + tolerance))
                    return referenceValue;
                }
            }
        catch (Exception e)
            { // just means no better reference match is found
            }
        return inputValue;
        }

    /**
     * Looks up the symbol list in the current rules file to try and find a "lock-on". This occurs
     * when there is a sufficient match between a rules file reference and the acquired symbols. If
     * a match is found then the reference values in the symbol list are replaced by the data in the
     * reference to "normalize" the data.
     *
     * @param symList    the symbol list to search for a lock-on
     * @param lockonPct  the lock-on threshold the best score must exceed
     */
    public void normalizeSymbols(SymbolList symList, int lockonPct)
        {
        Element refSetEl, sym, refValEl;
        int[] symbols;
        String brand;
        List symbolList;
        int score;
        String[] types;
        int bestScore = 0;
        Element bestEl = null;
        String bestBrand = null;
        int[] bestSymbols = null;
        String[] bestTypes = null;
        int freq, repeat;

        if (!loaded) return;

        refValEl = rootEl.getChild("referencevalues");

        // Search all the refsets in the list and for each one calculate the score
        Iterator itr = refValEl.getChildren("refset").iterator();
        while (itr.hasNext())
            {
            refSetEl = (Element) itr.next();
            brand = refSetEl.getAttributeValue("brand");
            symbolList = refSetEl.getChildren("symbol");
            // Pulse and space are interleaved: symbol i sits at index 2i (pulse) and 2i+1 (space).
            symbols = new int[symbolList.size() * 2];
            types = new String[symbolList.size()];
            for (int i = 0; i < symbolList.size(); i++)
                {
                sym = (Element) symbolList.get(i);
                symbols[i * 2] = Integer.parseInt(sym.getAttributeValue("pulse"));
                symbols[i * 2 + 1] = Integer.parseInt(sym.getAttributeValue("space"));
                types[i] = sym.getAttributeValue("type", "unknown");
                }
            score = symList.score(symbols);
            // Strictly greater, so on equal scores the earlier refset is kept, and a refset
            // scoring 0 is never chosen.
            if (score > bestScore)
                {
                bestScore = score;
                bestEl = refSetEl;
                bestSymbols = symbols;
                bestTypes = types;
                bestBrand = brand;
                }
            }
        // The best score must exceed lockonPct. A missing frequency or repeat attribute is passed
        // on as -1.
        if (bestScore > lockonPct)
            {
            freq = Integer.parseInt(bestEl.getAttributeValue("frequency","-1"));
            repeat = Integer.parseInt(bestEl.getAttributeValue("repeat","-1"));
            symList.setReferenceValues(freq, repeat, bestSymbols, bestTypes);
            }
        }

    /**
     * Compares two strings and returns true if they match disregarding all spaces, underscores,
     * and slash characters.
     *
     * @param first  the first string
     * @param second the second string
     */
    private boolean fuzzyEquals(String first, String second)
        {
        // Underscores, spaces and slashes are dropped before a case-insensitive compare, so
        // "Ch_Up", "ch up" and "CH/UP" are all equal.
        first = StringUtils.replace(StringUtils.replace(StringUtils.replace(first, "_", ""), " ", ""), "/", "");
        second = StringUtils.replace(StringUtils.replace(StringUtils.replace(second, "_", ""), " ", ""), "/", "");
        return first.equalsIgnoreCase(second);
        }
    }
