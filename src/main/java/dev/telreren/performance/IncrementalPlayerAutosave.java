package dev.telreren.performance;

/** Automatic player saves spread over ticks, added to PlayerList by PlayerAutosaveMixin. */
public interface IncrementalPlayerAutosave {
    void telreRen$queueAutosave();

    int telreRen$pendingAutosaves();

    void telreRen$tickAutosave();
}
