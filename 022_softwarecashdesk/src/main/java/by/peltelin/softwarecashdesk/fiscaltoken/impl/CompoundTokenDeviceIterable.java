/*
 * Joins several device lists, each tagged with the manager it came from, into one iterable. Every
 * iterator call pairs a new iterator from each list with that list's manager. It hands these
 * pairs, together with the adapter factory, to a CompoundTokenDeviceIterator, which walks them and
 * wraps each element.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.impl;

import by.peltelin.softwarecashdesk.fiscaltoken.FiscalTokenManager;
import by.peltelin.softwarecashdesk.fiscaltoken.TokenDeviceInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class CompoundTokenDeviceIterable implements Iterable<TokenDeviceInfo> {

    private List<TokenDeviceIterableHolder> tokenDeviceIterables;
    private TokenDeviceInfoAdapterFactory tokenDeviceInfoAdapterFactory;

    public CompoundTokenDeviceIterable(List<TokenDeviceIterableHolder> tokenDeviceIterables, TokenDeviceInfoAdapterFactory tokenDeviceInfoAdapterFactory) {
        this.tokenDeviceIterables = tokenDeviceIterables;
        this.tokenDeviceInfoAdapterFactory = tokenDeviceInfoAdapterFactory;
    }

    /**
     * Every call asks each underlying iterable for a new iterator, so repeated iteration starts
     * each list afresh. The order of the holder list sets the order of the output.
     */
    public Iterator<TokenDeviceInfo> iterator() {
        List<CompoundTokenDeviceIterator.TokenDeviceIteratorHolder> tokenDeviceIterators =
                new ArrayList<CompoundTokenDeviceIterator.TokenDeviceIteratorHolder>();
        for (TokenDeviceIterableHolder tokenDeviceIterableHolder : tokenDeviceIterables) {
            tokenDeviceIterators.add(new CompoundTokenDeviceIterator.TokenDeviceIteratorHolder
                    (tokenDeviceIterableHolder.getTokenDeviceIterable().iterator(), tokenDeviceIterableHolder.getFiscalTokenManager()));
        }
        return new CompoundTokenDeviceIterator(tokenDeviceIterators, tokenDeviceInfoAdapterFactory);
    }

    /**
     * Pairs one backend's device iterable with the manager that will open the devices it lists.
     */
    static class TokenDeviceIterableHolder {
        private final Iterable<TokenDeviceInfo> tokenDeviceIterable;

        private final FiscalTokenManager fiscalTokenManager;

        public TokenDeviceIterableHolder(Iterable<TokenDeviceInfo> tokenDeviceIterable, FiscalTokenManager fiscalTokenManager) {
            this.tokenDeviceIterable = tokenDeviceIterable;
            this.fiscalTokenManager = fiscalTokenManager;
        }

        public Iterable<TokenDeviceInfo> getTokenDeviceIterable() {
            return tokenDeviceIterable;
        }

        public FiscalTokenManager getFiscalTokenManager() {
            return fiscalTokenManager;
        }
    }
}
