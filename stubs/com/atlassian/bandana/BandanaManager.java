// Stand-in for Atlassian Bandana, which no registry serves: keeps values under a context and a key.
package com.atlassian.bandana;

public interface BandanaManager {
    void setValue(BandanaContext context, String key, Object value);

    Object getValue(BandanaContext context, String key);
}
