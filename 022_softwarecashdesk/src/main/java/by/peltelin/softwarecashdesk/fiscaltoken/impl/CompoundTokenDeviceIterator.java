/*
 * Walks a list of per-backend iterators one after another and wraps each element with the manager
 * of the iterator that produced it. hasNext moves an index past exhausted iterators, next depends
 * on that index, and remove goes to whichever iterator produced the last element.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.impl;

import by.peltelin.softwarecashdesk.fiscaltoken.FiscalTokenManager;
import by.peltelin.softwarecashdesk.fiscaltoken.TokenDeviceInfo;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

final class CompoundTokenDeviceIterator implements Iterator<TokenDeviceInfo> {

    private List<TokenDeviceIteratorHolder> tokenDeviceIterators;
    /**
     * Index of the inner iterator being drained. It only grows, and it equals the list size once
     * every iterator is exhausted.
     */
    private int currentIteratorIndex;
    private TokenDeviceIteratorHolder lastValueSource;
    private TokenDeviceInfoAdapterFactory tokenDeviceInfoAdapterFactory;

    public CompoundTokenDeviceIterator(List<TokenDeviceIteratorHolder> tokenDeviceIterators, TokenDeviceInfoAdapterFactory tokenDeviceInfoAdapterFactory) {
        this.tokenDeviceIterators = tokenDeviceIterators;
        this.currentIteratorIndex = 0;
        this.tokenDeviceInfoAdapterFactory = tokenDeviceInfoAdapterFactory;
    }

    @Override
    public boolean hasNext() {
        // This has a side effect. With inner sizes 0 and 2, the first call moves the index from 0
        // to 1 and returns true, so next reads from the right iterator.
        while (currentIteratorIndex < this.tokenDeviceIterators.size()) {
            if (this.tokenDeviceIterators.get(currentIteratorIndex).getTokenDeviceIterator().hasNext()) {
                return true;
            } else {
                currentIteratorIndex++;
            }
        }
        return false;
    }

    @Override
    public TokenDeviceInfo next() {
        if (this.hasNext()) {
            // Remembered because a later hasNext may move the index past this element's iterator
            // before remove is called.
            this.lastValueSource = this.tokenDeviceIterators.get(this.currentIteratorIndex);
            return tokenDeviceInfoAdapterFactory.create(this.tokenDeviceIterators.get(this.currentIteratorIndex).getTokenDeviceIterator().next(), this.tokenDeviceIterators.get(currentIteratorIndex).getFiscalTokenManager());
        }
        throw new NoSuchElementException();
    }

    @Override
    public void remove() {
        // Before the first next there is no source, so remove fails as the Iterator contract
        // requires.
        if (this.lastValueSource == null) {
            throw new IllegalStateException();
        }
        this.lastValueSource.getTokenDeviceIterator().remove();
    }

    static class TokenDeviceIteratorHolder {
        private final Iterator<TokenDeviceInfo> tokenDeviceIterator;

        private final FiscalTokenManager fiscalTokenManager;

        public TokenDeviceIteratorHolder(Iterator<TokenDeviceInfo> deviceIterator, FiscalTokenManager fiscalTokenManager) {
            tokenDeviceIterator = deviceIterator;
            this.fiscalTokenManager = fiscalTokenManager;
        }

        public Iterator<TokenDeviceInfo> getTokenDeviceIterator() {
            return tokenDeviceIterator;
        }

        public FiscalTokenManager getFiscalTokenManager() {
            return fiscalTokenManager;
        }
    }
}
