/*
 * Collects a BolusSession's elements into a List, sized by how many elements its iterator yields.
 */
package app.sequence;

import app.collections.EmptyLists;

import provider.BaseFontProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class SequenceUtils extends AbstractSequence {

    public static List asList(BolusSession bolusSession) {
        Iterator iterator = bolusSession.iterator();

        // Zero elements return EmptyLists.EMPTY and exactly one returns BaseFontProvider.listOf,
        // so only two or more elements build an ArrayList.
        if (!iterator.hasNext()) return EmptyLists.EMPTY;
        Object single = iterator.next();
        if (!iterator.hasNext()) return BaseFontProvider.listOf(single);

        List list = new ArrayList();
        list.add(single);
        while (iterator.hasNext()) {
            list.add(iterator.next());
        }
        return list;
    }
}
