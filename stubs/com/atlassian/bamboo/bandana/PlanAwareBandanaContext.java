// Stand-in for Bamboo's Bandana context, which no registry serves: the global context alone.
package com.atlassian.bamboo.bandana;

import com.atlassian.bandana.BandanaContext;

public class PlanAwareBandanaContext implements BandanaContext {
    public static final PlanAwareBandanaContext GLOBAL_CONTEXT = new PlanAwareBandanaContext();
}
