// Stand-in for the platform core: the threads that keep the application active.
package com.dorsadex.spa.core.execution.control.state;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

@Service
public class AppStateService {

    private final Set<Long> activeThreads = ConcurrentHashMap.newKeySet();

    public void markThreadAsActive(long threadId) {
        activeThreads.add(threadId);
    }

    public void releaseThread(long threadId) {
        activeThreads.remove(threadId);
    }
}
