// Example: does the Impact host's part for the XML DSA. It creates the mediator,
// lets it register its types, queries the type named on the command line with
// the filter given, and prints each item and the tree of its element items.
package com.velvedex.dsa.XmlDsa;

import com.velvedex.response.dsamediator.AbstractMediatorBag;
import com.velvedex.response.dsamediator.AbstractMediatorWrapper;

import java.util.Iterator;
import java.util.Map;

public class XmlDsaExample {

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.out.println("Usage: XmlDsaExample typeName [filter]");
            System.exit(1);
        }
        XmlDsaMediator mediator = new XmlDsaMediator();
        mediator.initializeMediatorBags();
        AbstractMediatorBag bag = mediator.getMediatorBag(args[0]);
        if (bag == null) {
            System.out.println("No type " + args[0]);
            System.exit(1);
        }
        AbstractMediatorWrapper[] items = bag.getWrappersFromFilter(args.length > 1 ? args[1] : "", null);
        for (int i = 0; i < items.length; i++)
            print(items[i], "");
    }

    private static void print(AbstractMediatorWrapper item, String indent) throws Exception {
        item.populate();
        StringBuffer line = new StringBuffer(indent).append(item.getCorbaTypeName());
        for (Iterator i = item.getVars().entrySet().iterator(); i.hasNext(); ) {
            Map.Entry field = (Map.Entry)i.next();
            line.append(" ").append(field.getKey()).append("=").append(String.valueOf(field.getValue()).trim());
        }
        System.out.println(line);
        String[] linkTypes = item.getMediatorBag().getPotentialLinkTypes();
        for (int i = 0; i < linkTypes.length; i++) {
            AbstractMediatorWrapper[] links = item.getWrapperLinks(linkTypes[i], null, null);
            for (int j = 0; j < links.length; j++)
                print(links[j], indent + "  ");
        }
    }
}
