// Stand-in for the platform core: what the application does when it takes a death pill and when it applies it.
package com.dorsadex.spa.core.execution.control.deathpill;

public interface DeathPillActionClientCallback {

    void onDeathPillRetrieved();

    void onDeathPillApplied();
}
