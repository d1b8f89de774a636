// Stand-in for Atlassian Bandana, which no registry serves: hands each value on to its persister.
package com.atlassian.bandana;

import com.atlassian.bandana.impl.MemoryBandanaPersister;

public class DefaultBandanaManager implements BandanaManager {
    private final MemoryBandanaPersister persister;

    public DefaultBandanaManager(MemoryBandanaPersister persister) {
        this.persister = persister;
    }

    @Override
    public void setValue(BandanaContext context, String key, Object value) {
        persister.store(context, key, value);
    }

    @Override
    public Object getValue(BandanaContext context, String key) {
        return persister.retrieve(context, key);
    }
}
