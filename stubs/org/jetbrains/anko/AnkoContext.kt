// Stand-in for Anko's AnkoContext, which no registry here serves: the context and owner a view is built for.
package org.jetbrains.anko

import android.content.Context

/**
 * Holds only ctx and owner; Anko's AnkoContext is a ViewManager that also keeps the built view,
 * and its create takes a setContentView flag.
 */
class AnkoContext<out T> private constructor(val ctx: Context, val owner: T) {
    companion object {
        fun <T> create(ctx: Context, owner: T) = AnkoContext(ctx, owner)
    }
}
