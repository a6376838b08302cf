// Stand-in for Brigadier's SuggestionsBuilder: collects what is offered for the word being typed.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

public final class SuggestionsBuilder {
    private final String remaining;
    private final List<String> texts = new ArrayList<>();

    public SuggestionsBuilder(String remaining) {
        this.remaining = remaining;
    }

    /** Only texts that start with what is typed so far, ignoring case, are kept. */
    public SuggestionsBuilder suggest(String text) {
        if (text.toLowerCase(Locale.ROOT).startsWith(remaining.toLowerCase(Locale.ROOT))) {
            texts.add(text);
        }
        return this;
    }

    public CompletableFuture<Suggestions> buildFuture() {
        return CompletableFuture.completedFuture(new Suggestions(List.copyOf(texts)));
    }
}
