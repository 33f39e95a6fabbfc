// Stand-in for the Impact platform's AndSearchConstraint: the terms of a filter
// "Name = 'value' AND Other = value", in order; '' stands for a quote inside quotes.
package com.velvedex.response.dsamediator;

import com.velvedex.response.common.RespException;

import java.util.Enumeration;
import java.util.Vector;

public class AndSearchConstraint {
    private Vector constraints_ = new Vector();

    public void SetSearchConstraints(String filter) throws Exception {
        constraints_ = new Vector();
        int n = filter.length();
        int i = 0;
        while (true) {
            int eq = filter.indexOf('=', i);
            if (eq == -1)
                throw new RespException("Invalid filter, no '=' after: " + filter.substring(i));
            String name = filter.substring(i, eq).trim();
            i = skipSpaces(filter, eq + 1);
            StringBuffer value = new StringBuffer();
            if (i < n && filter.charAt(i) == '\'') {
                for (i++; ; i++) {
                    if (i >= n)
                        throw new RespException("Invalid filter, unclosed quote: " + filter);
                    if (filter.charAt(i) == '\'') {
                        if (i + 1 < n && filter.charAt(i + 1) == '\'')
                            i++;
                        else
                            break;
                    }
                    value.append(filter.charAt(i));
                }
                i++;
            } else {
                while (i < n && !Character.isWhitespace(filter.charAt(i)))
                    value.append(filter.charAt(i++));
            }
            constraints_.add(new SearchConstraint(name, value.toString()));
            i = skipSpaces(filter, i);
            if (i >= n)
                return;
            if (!filter.regionMatches(true, i, "AND", 0, 3))
                throw new RespException("Invalid filter, AND expected: " + filter.substring(i));
            i += 3;
        }
    }

    private static int skipSpaces(String s, int i) {
        while (i < s.length() && Character.isWhitespace(s.charAt(i)))
            i++;
        return i;
    }

    public Vector GetSearchConstraintsByName(String name) {
        Vector found = new Vector();
        for (int i = 0; i < constraints_.size(); i++) {
            SearchConstraint sc = (SearchConstraint)constraints_.get(i);
            if (sc.getVariable().equalsIgnoreCase(name))
                found.add(sc);
        }
        return found.isEmpty() ? null : found;
    }

    public Enumeration enumerateSearchConstraints() {
        return constraints_.elements();
    }
}
