// Stand-in for the unpublished nl.zenvaro library: only the members that DocstoreFilter calls.
package nl.zenvaro.util;

import java.util.Enumeration;
import java.util.Iterator;

/** An Enumeration over the Iterator it is given. */
public class IteratorToEnumerationAdapter<T> implements Enumeration<T> {
    private final Iterator<T> iIterator;

    public IteratorToEnumerationAdapter(Iterator<T> lIterator) {
        iIterator = lIterator;
    }

    public boolean hasMoreElements() {
        return iIterator.hasNext();
    }

    public T nextElement() {
        return iIterator.next();
    }
}
