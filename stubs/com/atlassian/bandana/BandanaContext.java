// Stand-in for Atlassian Bandana, which no registry serves: the context that a value is kept under.
package com.atlassian.bandana;

public interface BandanaContext {
}
